/*
 * Keeps the cognitive checklist state for the screen: the set of checked question ids, the score
 * and the level, all as LiveData. Toggling or setting a question changes the one shared set in
 * place, publishes it again, and then derives the score and level. submit takes a copy of the set
 * and saves it as a finished assessment.
 */
package com.privifen.eldercaremanager.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.privifen.eldercaremanager.util.CognitiveAssessmentStore

class CognitiveAssessmentViewModel : ViewModel() {

    private val _checkedIds = MutableLiveData<MutableSet<Int>>(mutableSetOf())
    val checkedIds: LiveData<MutableSet<Int>> = _checkedIds

    private val _totalScore = MutableLiveData<Int>(0)
    val totalScore: LiveData<Int> = _totalScore

    private val _level = MutableLiveData<String>("认知良好")
    val level: LiveData<String> = _level

    val questions: List<CognitiveAssessmentStore.Question> = CognitiveAssessmentStore.QUESTIONS

    fun toggleChecked(questionId: Int) {
        val checked = _checkedIds.value ?: mutableSetOf()
        if (checked.contains(questionId)) {
            checked.remove(questionId)
        } else {
            checked.add(questionId)
        }
        // Re-setting the same set instance is what notifies observers, because the set was changed
        // in place rather than replaced.
        _checkedIds.value = checked
        recalculateScore()
    }

    fun setChecked(questionId: Int, checked: Boolean) {
        val current = _checkedIds.value ?: mutableSetOf()
        if (checked) {
            current.add(questionId)
        } else {
            current.remove(questionId)
        }
        _checkedIds.value = current
        recalculateScore()
    }

    /**
     * The score is just the number of checked questions. For example, three checked ids give 3,
     * and the level is looked up from that count.
     */
    private fun recalculateScore() {
        val count = _checkedIds.value?.size ?: 0
        _totalScore.value = count
        _level.value = CognitiveAssessmentStore.computeLevel(count)
    }

    fun submit() {
        // toSet() makes a copy, so toggles made after submitting don't change the saved
        // assessment.
        val ids = _checkedIds.value?.toSet() ?: emptySet()
        val score = ids.size
        val lvl = CognitiveAssessmentStore.computeLevel(score)

        val assessment = CognitiveAssessmentStore.CognitiveAssessment(
            selectedQuestionIds = ids,
            totalScore = score,
            level = lvl
        )
        CognitiveAssessmentStore.saveAssessment(assessment)
    }

    fun isAssessedToday(): Boolean = CognitiveAssessmentStore.isAssessedToday()
}
