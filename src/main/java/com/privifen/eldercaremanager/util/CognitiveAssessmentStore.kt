package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privifen.eldercaremanager.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 认知能力评估本地存储（与 FallAssessmentStore 同样的方式）
 * - 八个问题，勾选数即得分
 * - 评估记录整张列表存为一个 JSON 数组，最新在前
 */
object CognitiveAssessmentStore {

    data class Question(
        val id: Int,
        val titleRes: Int
    )

    data class CognitiveAssessment(
        val id: String = UUID.randomUUID().toString(),
        val selectedQuestionIds: Set<Int>,
        val totalScore: Int,
        val level: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    /** 八个认知筛查问题（文案从字符串资源读取） */
    val QUESTIONS: List<Question> by lazy {
        listOf(
            Question(1, R.string.cognitive_q1_title),
            Question(2, R.string.cognitive_q2_title),
            Question(3, R.string.cognitive_q3_title),
            Question(4, R.string.cognitive_q4_title),
            Question(5, R.string.cognitive_q5_title),
            Question(6, R.string.cognitive_q6_title),
            Question(7, R.string.cognitive_q7_title),
            Question(8, R.string.cognitive_q8_title)
        )
    }

    private const val KEY_ASSESSMENT_LIST = "cognitive_assessment_list"

    private fun getAllAssessments(): List<CognitiveAssessment> {
        val json = MMKVStore.getString(KEY_ASSESSMENT_LIST, "[]")
        return try {
            val type = object : TypeToken<List<CognitiveAssessment>>() {}.type
            Gson().fromJson<List<CognitiveAssessment>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveAssessment(assessment: CognitiveAssessment) {
        val list = getAllAssessments().toMutableList()
        list.add(0, assessment)
        MMKVStore.putString(KEY_ASSESSMENT_LIST, Gson().toJson(list))
    }

    /** Picked by timestamp, not list position. */
    fun getLatestAssessment(): CognitiveAssessment? = getAllAssessments().maxByOrNull { it.createdAt }

    fun isAssessedToday(): Boolean {
        val today = dayKey(System.currentTimeMillis())
        return getAllAssessments().any { dayKey(it.createdAt) == today }
    }

    /**
     * 0–2 checked gives 认知良好, 3–5 gives 轻度下降, 6 or more gives 明显下降; AssessFragment matches
     * these exact labels for the badge colour.
     */
    fun computeLevel(count: Int): String =
        when {
            count >= 6 -> "明显下降"
            count >= 3 -> "轻度下降"
            else -> "认知良好"
        }

    fun formatSavedTime(ts: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ts))

    private fun dayKey(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ts))
}
