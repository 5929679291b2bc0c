package com.privifen.eldercaremanager.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.CognitiveAssessmentStore

/**
 * 「认知能力评估」：八个问题逐项勾选，得分 = 勾选数，实时显示认知等级；
 * 提交后经 CognitiveAssessmentViewModel 保存，并在下方显示最近一次结果与建议。
 */
class CognitiveAssessmentActivity : AppCompatActivity() {

    private lateinit var viewModel: CognitiveAssessmentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cognitive_assessment)
        viewModel = ViewModelProvider(this).get(CognitiveAssessmentViewModel::class.java)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            viewModel.submit()
            Toast.makeText(this, R.string.cognitive_toast_submitted, Toast.LENGTH_SHORT).show()
            renderSaved()
        }

        renderQuestions()
        val tvScore = findViewById<TextView>(R.id.tv_score)
        val tvLevel = findViewById<TextView>(R.id.tv_level_badge)
        viewModel.totalScore.observe(this) { tvScore.text = getString(R.string.cognitive_score_label, it) }
        viewModel.level.observe(this) { applyBadge(tvLevel, it) }
        renderSaved()
    }

    private fun renderQuestions() {
        val container = findViewById<LinearLayout>(R.id.ll_questions_container)
        val inflater = LayoutInflater.from(this)
        // A recreated activity keeps the ViewModel, so the rows start from its checked set.
        val checked = viewModel.checkedIds.value.orEmpty()
        viewModel.questions.forEach { q ->
            val row = inflater.inflate(R.layout.item_cognitive_question, container, false)
            row.findViewById<TextView>(R.id.tv_q_title).setText(q.titleRes)
            val box = row.findViewById<CheckBox>(R.id.checkbox)
            box.isChecked = q.id in checked
            box.setOnCheckedChangeListener { _, isChecked -> viewModel.setChecked(q.id, isChecked) }
            row.setOnClickListener { box.toggle() }
            container.addView(row)
        }
    }

    /** 最近一次保存的结果卡片；还没有评估时隐藏。 */
    private fun renderSaved() {
        val latest = CognitiveAssessmentStore.getLatestAssessment()
        val card = findViewById<View>(R.id.card_saved_result)
        if (latest == null) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        applyBadge(findViewById(R.id.tv_saved_level), latest.level)
        findViewById<TextView>(R.id.tv_saved_score).text =
            getString(R.string.cognitive_saved_card_score, latest.totalScore)
        findViewById<TextView>(R.id.tv_saved_time).text =
            getString(R.string.cognitive_saved_card_time, CognitiveAssessmentStore.formatSavedTime(latest.createdAt))
        findViewById<TextView>(R.id.tv_saved_suggestion).setText(
            when (latest.level) {
                "明显下降" -> R.string.cognitive_suggestion_obvious
                "轻度下降" -> R.string.cognitive_suggestion_mild
                else -> R.string.cognitive_suggestion_good
            }
        )
    }

    /** 等级 → 徽章背景：明显下降 = high / 轻度下降 = mid / 认知良好 = low（同评估页）。 */
    private fun applyBadge(badge: TextView, level: String) {
        badge.text = level
        badge.setBackgroundResource(
            when (level) {
                "明显下降" -> R.drawable.bg_assess_badge_high
                "轻度下降" -> R.drawable.bg_assess_badge_mid
                else -> R.drawable.bg_assess_badge_low
            }
        )
    }
}
