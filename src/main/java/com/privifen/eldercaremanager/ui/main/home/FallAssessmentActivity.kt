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
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.FallAssessmentStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 「跌倒风险评估」：十个问题逐项勾选，得分 = 勾选数，实时显示风险等级；
 * 提交后保存到 FallAssessmentStore，并在下方显示最近一次结果与建议。
 */
class FallAssessmentActivity : AppCompatActivity() {

    private val checkedIds = mutableSetOf<Int>()

    private lateinit var tvScore: TextView
    private lateinit var tvRiskBadge: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fall_assessment)

        tvScore = findViewById(R.id.tv_score)
        tvRiskBadge = findViewById(R.id.tv_risk_badge)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_submit).setOnClickListener { submit() }

        renderQuestions()
        renderScore()
        renderSaved()
        if (FallAssessmentStore.isAssessedToday()) {
            Toast.makeText(this, R.string.fall_already_done, Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderQuestions() {
        val container = findViewById<LinearLayout>(R.id.ll_questions_container)
        val inflater = LayoutInflater.from(this)
        FallAssessmentStore.QUESTIONS.forEach { q ->
            val row = inflater.inflate(R.layout.item_fall_question, container, false)
            row.findViewById<TextView>(R.id.tv_q_title).setText(q.titleRes)
            val box = row.findViewById<CheckBox>(R.id.checkbox)
            box.setOnCheckedChangeListener { _, checked ->
                if (checked) checkedIds.add(q.id) else checkedIds.remove(q.id)
                renderScore()
            }
            row.setOnClickListener { box.toggle() }
            container.addView(row)
        }
    }

    private fun renderScore() {
        val count = checkedIds.size
        tvScore.text = getString(R.string.fall_score_label, count)
        applyBadge(tvRiskBadge, FallAssessmentStore.computeRiskLevel(count))
    }

    private fun submit() {
        val ids = checkedIds.toSet()
        FallAssessmentStore.saveAssessment(
            FallAssessmentStore.FallAssessment(
                checkedIds = ids,
                totalScore = ids.size,
                riskLevel = FallAssessmentStore.computeRiskLevel(ids.size)
            )
        )
        Toast.makeText(this, R.string.fall_toast_submitted, Toast.LENGTH_SHORT).show()
        renderSaved()
    }

    /** 最近一次保存的结果卡片；还没有评估时隐藏。 */
    private fun renderSaved() {
        val latest = FallAssessmentStore.getLatestAssessment()
        val card = findViewById<View>(R.id.card_saved_result)
        if (latest == null) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        applyBadge(findViewById(R.id.tv_saved_level), latest.riskLevel)
        findViewById<TextView>(R.id.tv_saved_score).text =
            getString(R.string.fall_saved_card_score, latest.totalScore)
        findViewById<TextView>(R.id.tv_saved_time).text = getString(
            R.string.fall_saved_card_time,
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(latest.createdAt))
        )
        findViewById<TextView>(R.id.tv_saved_suggestion).setText(
            when (latest.riskLevel) {
                "高危" -> R.string.fall_suggestion_high
                "中危" -> R.string.fall_suggestion_mid
                else -> R.string.fall_suggestion_low
            }
        )
    }

    /** 等级 → 徽章背景：高危 = high / 中危 = mid / 低危 = low（同评估页）。 */
    private fun applyBadge(badge: TextView, level: String) {
        badge.text = level
        badge.setBackgroundResource(
            when (level) {
                "高危" -> R.drawable.bg_assess_badge_high
                "中危" -> R.drawable.bg_assess_badge_mid
                else -> R.drawable.bg_assess_badge_low
            }
        )
    }
}
