/*
 * Shows the latest result of three assessments on cards, opens the matching assessment screen when
 * a card is tapped, and copies a text report to the clipboard. onViewCreated binds the views,
 * wires the listeners and renders. onResume and onHiddenChanged render again, so results saved in
 * another screen appear when the user comes back. Each render step reads its store directly and
 * nothing is cached here. The two copy actions read the store again at click time and do not rely
 * on what is on screen.
 */
package com.privifen.eldercaremanager.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.home.CognitiveAssessmentActivity
import com.privifen.eldercaremanager.ui.main.home.FallAssessmentActivity
import com.privifen.eldercaremanager.ui.main.home.SafetyChecklistActivity
import com.privifen.eldercaremanager.ui.widget.TabFragmentShell
import com.privifen.eldercaremanager.util.ChecklistStore
import com.privifen.eldercaremanager.util.CognitiveAssessmentStore
import com.privifen.eldercaremanager.util.FallAssessmentStore
import com.privifen.eldercaremanager.util.MedicalSummaryBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 评估档案页。
 *
 * <p>汇总三项评估各自最近一次的结论与时间，并可复制评估报告：</p>
 *
 * <ul>
 *     <li>跌倒风险评估（FallAssessment）；</li>
 *     <li>认知能力评分（CognitiveAssessment）；</li>
 *     <li>居家安全隐患勾选（SafetyChecklist）。</li>
 * </ul>
 */
class AssessFragment : Fragment() {

    // ===== View =====
    // 三张评估 Card 的入口（点击直接 startActivity 到对应 Activity）
    private lateinit var fallCard: View
    private lateinit var cogCard: View
    private lateinit var checkCard: View
    // 跌倒评估 / 认知评估：等级徽章 + 上次评估时间
    private lateinit var fallBadge: TextView
    private lateinit var fallMeta: TextView
    private lateinit var cogBadge: TextView
    private lateinit var cogMeta: TextView
    /**
     * The checklist card shows a count badge instead of a level, so it has no level-to-color
     * mapping.
     */
    private lateinit var checkProgressBadge: TextView
    private lateinit var checkMeta: TextView

    /**
     * Each report button is enabled only when its store has a latest assessment; reportEmpty shows
     * only when neither store has one.
     */
    private lateinit var reportFallBtn: TextView
    private lateinit var reportCogBtn: TextView
    private lateinit var reportEmpty: TextView

    /** 通过 [TabFragmentShell] 包装页面布局，并铺上本 Tab 的背景图。 */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = TabFragmentShell.inflateWrapped(inflater, container, R.layout.fragment_assess, R.drawable.bg_tab_assess)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 评估 Tab 宣传小卡
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_record,
            R.string.tab_promo_record_title,
            R.string.tab_promo_record_subtitle
        )
        // The order matters: wireListeners and refreshAll use the lateinit fields, which throw
        // UninitializedPropertyAccessException until bindViews assigns them.
        bindViews(view)
        wireListeners()
        refreshAll()
    }

    private fun bindViews(view: View) {
        fallCard = view.findViewById(R.id.as_fall_card)
        cogCard = view.findViewById(R.id.as_cog_card)
        checkCard = view.findViewById(R.id.as_check_card)

        fallBadge = view.findViewById(R.id.as_fall_badge)
        fallMeta = view.findViewById(R.id.as_fall_meta)

        cogBadge = view.findViewById(R.id.as_cog_badge)
        cogMeta = view.findViewById(R.id.as_cog_meta)

        checkProgressBadge = view.findViewById(R.id.as_check_progress_badge)
        checkMeta = view.findViewById(R.id.as_check_meta)

        reportFallBtn = view.findViewById(R.id.as_report_fall_btn)
        reportCogBtn = view.findViewById(R.id.as_report_cog_btn)
        reportEmpty = view.findViewById(R.id.as_report_empty)
    }

    private fun wireListeners() {
        // Each card starts its activity with a plain explicit Intent, with no extras and no result
        // request; new data is picked up by the refresh in onResume.
        fallCard.setOnClickListener {
            startActivity(Intent(requireContext(), FallAssessmentActivity::class.java))
        }
        cogCard.setOnClickListener {
            startActivity(Intent(requireContext(), CognitiveAssessmentActivity::class.java))
        }
        checkCard.setOnClickListener {
            startActivity(Intent(requireContext(), SafetyChecklistActivity::class.java))
        }
        reportFallBtn.setOnClickListener { copyFallReport() }
        reportCogBtn.setOnClickListener { copyCogReport() }
    }

    // ===== 生命周期：页面"显示"时刷新（Tab 第一次加载用 onViewCreated + onResume，
    // 用户从评估 Activity 返回也会经过 onResume，新结果立即可见）=====
    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    /**
     * Tab switches done with show/hide do not call onResume again, so this path re-renders the
     * page only when it becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshAll()
    }

    // ===== 渲染：三张卡片与报告按钮各自调用对应方法 =====
    private fun refreshAll() {
        // The four renders are independent and each reads its store fresh; renderReports calls
        // both getLatestAssessment methods again instead of reusing the values read by renderFall
        // and renderCognitive.
        renderFall()
        renderCognitive()
        renderChecklist()
        renderReports()
    }

    // ===== 1) 跌倒风险评估 =====
    /**
     * 上次评估时间 = FallAssessmentStore 最近一次评估的 createdAt。
     */
    private fun renderFall() {
        val latest = FallAssessmentStore.getLatestAssessment()
        // With no saved assessment, the badge and the meta line both show the never-done text, and
        // the badge takes the low background, the same look as a low-risk result.
        if (latest == null) {
            fallBadge.text = getString(R.string.assess_never_done)
            fallBadge.setBackgroundResource(R.drawable.bg_assess_badge_low)
            fallMeta.text = getString(R.string.assess_never_done)
        } else {
            fallBadge.text = latest.riskLevel
            applyBadgeByLevel(fallBadge, latest.riskLevel)
            // createdAt is read as epoch milliseconds and formatted as year-month-day hour:minute
            // in the device locale; the cognitive card hands its formatting to its store instead.
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(Date(latest.createdAt))
            fallMeta.text = getString(R.string.assess_last_time, time)
        }
    }

    /**
     * 复制"跌倒风险评估报告"到剪贴板：
     * - 内容为最近一次评估的风险等级、得分，以及 [MedicalSummaryBuilder] 生成的摘要；
     * - 如果还没做过跌倒评估，弹 Toast 提示。
     */
    private fun copyFallReport() {
        val latest = FallAssessmentStore.getLatestAssessment()
        // The button is disabled when no assessment exists, so this branch matters only if the
        // store changed after the last render.
        if (latest == null) {
            Toast.makeText(requireContext(), R.string.assess_never_done, Toast.LENGTH_SHORT).show()
            return
        }
        val medicalBlock = MedicalSummaryBuilder.build()
        val sb = StringBuilder("【跌倒风险评估报告】\n")
        // The generation time is the moment of copying, not the assessment's createdAt.
        sb.append("生成时间：").append(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()))
            .append("\n")
        // For example, level 中危 with totalScore 6 gives "风险等级：中危（6/10）" followed by a blank line
        // before the summary header.
        sb.append("风险等级：").append(latest.riskLevel)
            .append("（").append(latest.totalScore).append("/10）\n\n")
        sb.append("—— 摘要 ——\n")
        // The MedicalSummaryBuilder text is appended unchanged, and both reports end with this
        // same block.
        sb.append(medicalBlock)
        copyToClipboard(sb.toString())
        Toast.makeText(requireContext(), R.string.assess_report_copied, Toast.LENGTH_SHORT).show()
    }

    // ===== 2) 认知能力评估 =====
    /**
     * 上次评估时间 = CognitiveAssessmentStore 最近一次评估的 createdAt。
     * 徽章颜色随 level 切换。
     */
    private fun renderCognitive() {
        val latest = CognitiveAssessmentStore.getLatestAssessment()
        if (latest == null) {
            cogBadge.text = getString(R.string.assess_never_done)
            cogBadge.setBackgroundResource(R.drawable.bg_assess_badge_low)
            cogMeta.text = getString(R.string.assess_never_done)
        } else {
            cogBadge.text = latest.level
            applyBadgeByCogLevel(cogBadge, latest.level)
            // The time string is whatever CognitiveAssessmentStore.formatSavedTime returns for
            // createdAt, not the pattern used on the fall card.
            val time = CognitiveAssessmentStore.formatSavedTime(latest.createdAt)
            cogMeta.text = getString(R.string.assess_last_time, time)
        }
    }

    /**
     * 复制"认知能力评估报告"到剪贴板。基于最近一次本地评估结果生成。
     */
    private fun copyCogReport() {
        val latest = CognitiveAssessmentStore.getLatestAssessment()
        if (latest == null) {
            Toast.makeText(requireContext(), R.string.assess_never_done, Toast.LENGTH_SHORT).show()
            return
        }
        val medicalBlock = MedicalSummaryBuilder.build()
        val sb = StringBuilder("【认知能力评估报告】\n")
        sb.append("生成时间：").append(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()))
            .append("\n")
        // The layout matches the fall report, but the denominator is 8: level 轻度下降 with totalScore
        // 5 reads "评估等级：轻度下降（5/8）".
        sb.append("评估等级：").append(latest.level)
            .append("（").append(latest.totalScore).append("/8）\n\n")
        sb.append("—— 摘要 ——\n")
        sb.append(medicalBlock)
        copyToClipboard(sb.toString())
        Toast.makeText(requireContext(), R.string.assess_report_copied, Toast.LENGTH_SHORT).show()
    }

    // ===== 3) 居家安全隐患勾选 =====
    /**
     * 进度徽章：已勾选数 / 总数（共 15 项）。
     * 小字：没勾选过时提示未开始，否则显示已完成数量。
     */
    private fun renderChecklist() {
        val checked = ChecklistStore.getTotalCheckedCount()
        // Four checked items show as 4/15.
        val total = ChecklistStore.TOTAL_ITEMS
        checkProgressBadge.text = getString(R.string.assess_checklist_progress, checked, total)
        // The checklist badge always uses the low background, whatever the checked count.
        checkProgressBadge.setBackgroundResource(R.drawable.bg_assess_badge_low)

        // Zero checked shows the not-started text; any other count, for example 4, is passed with
        // total into the done_count string.
        checkMeta.text = if (checked == 0) {
            getString(R.string.assess_checklist_not_started)
        } else {
            getString(R.string.assess_checklist_done_count, checked, total)
        }
    }

    // ===== 报告按钮 enabled 状态 =====
    /** 跌倒 / 认知 报告没有时对应按钮置灰；两者都没有时显示空提示。 */
    private fun renderReports() {
        val fallDone = FallAssessmentStore.getLatestAssessment() != null
        val cogDone = CognitiveAssessmentStore.getLatestAssessment() != null

        reportFallBtn.isEnabled = fallDone
        // A disabled button is also dimmed to alpha 0.45, so the state is visible as well as
        // enforced.
        reportFallBtn.alpha = if (fallDone) 1f else 0.45f

        reportCogBtn.isEnabled = cogDone
        reportCogBtn.alpha = if (cogDone) 1f else 0.45f

        // For example, with the fall assessment done and the cognitive one never done, the fall
        // button is enabled, the cognitive button is dimmed, and the empty hint is hidden.
        reportEmpty.visibility = if (fallDone || cogDone) View.GONE else View.VISIBLE
    }

    // ===== 工具方法 =====
    /** 跌倒等级 → 徽章 background：高危 = high / 中危 = mid / 低危 = low。 */
    private fun applyBadgeByLevel(badge: TextView, level: String) {
        // A level outside the three listed strings matches no branch, so the badge keeps whatever
        // background it already had from the layout or an earlier render.
        when (level) {
            "高危" -> badge.setBackgroundResource(R.drawable.bg_assess_badge_high)
            "中危" -> badge.setBackgroundResource(R.drawable.bg_assess_badge_mid)
            "低危" -> badge.setBackgroundResource(R.drawable.bg_assess_badge_low)
        }
        badge.text = level
    }

    /** 认知等级 → 徽章 background：明显下降 = high / 轻度下降 = mid / 认知良好 = low。 */
    private fun applyBadgeByCogLevel(badge: TextView, level: String) {
        // The same rule applies to cognitive levels: unknown text leaves the previous background.
        // The cases are listed from low to high, unlike the fall mapping, but when compares by
        // equality, so the order does not change the result.
        when (level) {
            "认知良好" -> badge.setBackgroundResource(R.drawable.bg_assess_badge_low)
            "轻度下降" -> badge.setBackgroundResource(R.drawable.bg_assess_badge_mid)
            "明显下降" -> badge.setBackgroundResource(R.drawable.bg_assess_badge_high)
        }
        badge.text = level
    }

    /** 统一复制入口：把给定文本写入系统剪贴板（label = assess_report）。 */
    private fun copyToClipboard(text: String) {
        // requireContext throws IllegalStateException if the fragment is detached; this method is
        // reached only from click handlers on this fragment's own views.
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The new clip replaces the current primary clip, and "assess_report" is only the clip's
        // label.
        cm.setPrimaryClip(ClipData.newPlainText("assess_report", text))
    }
}
