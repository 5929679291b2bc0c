/*
 * Builds the weekly care text from ObservationStore, TodayMoodStore, VitalsStore,
 * JournalEntryStore and the fall and cognitive assessment stores, limiting each to the same seven
 * day keys. Sections are appended to one StringBuilder in a fixed order. A section with no data
 * writes a fallback line instead. Nothing is stored, so every call recomputes the report from the
 * stores.
 */
package com.privifen.eldercaremanager.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 护理周报：最近 7 天（六天前到今天，按设备默认时区的日历日）从各 store 统计出的纯文本。
 */
object WeeklyReportBuilder {

    fun build(): String {
        val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -6)
        // The keys run from six days ago to today. toSet keeps insertion order, so first() and
        // last() below give the period's start and end.
        val days = (0 until 7).map {
            dayFmt.format(cal.time).also { cal.add(Calendar.DAY_OF_YEAR, 1) }
        }.toSet()
        // A timestamp counts when its local date is one of the seven keys, so 23:59 six days ago
        // counts but any time the day before does not.
        fun inWeek(ts: Long) = dayFmt.format(Date(ts)) in days

        val sb = StringBuilder("【护理周报】\n")
        sb.append("统计周期：").append(days.first()).append(" 至 ").append(days.last()).append("\n")
        sb.append("生成时间：").append(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())).append("\n")
        ProfileStore.getName().takeIf { it.isNotBlank() }?.let { sb.append("长辈：").append(it).append("\n") }

        val obs = ObservationStore.getAll().filter { inWeek(it.createdAt) }
        sb.append("\n—— 日常观察 ——\n")
        if (obs.isEmpty()) {
            sb.append("本周无观察记录\n")
        } else {
            // Counts distinct dates that have at least one observation, e.g. 4 observations on 3
            // dates give 4 次（3/7 天）.
            val obsDays = obs.map { dayFmt.format(Date(it.createdAt)) }.toSet().size
            sb.append("观察记录：").append(obs.size).append(" 次（").append(obsDays).append("/7 天）\n")
            sb.append("心情分布：").append(countText(obs.map { it.mood })).append("\n")
            val tags = obs.flatMap { it.focusTags }
            if (tags.isNotEmpty()) sb.append("重点关注：").append(countText(tags)).append("\n")
            // Negative pain levels are dropped before the maximum is taken; if none remain, no
            // line is written.
            obs.map { it.painLevel }.filter { it >= 0 }.maxOrNull()?.let { sb.append("最高疼痛：").append(it).append("\n") }
        }

        // Null entries are dropped and the count of the rest is printed against 7.
        val scores = TodayMoodStore.last7Scores().filterNotNull()
        sb.append("\n—— 心情打卡 ——\n")
        if (scores.isEmpty()) {
            sb.append("本周未打卡\n")
        } else {
            sb.append("打卡 ").append(scores.size).append("/7 天，平均 ")
                .append(oneDecimal(scores.average())).append(" 分（满分 5）\n")
        }

        val bp = VitalsStore.getHistoryByType("bp").filter { inWeek(it.createdAt) }
        val glu = VitalsStore.getHistoryByType("glucose").filter { inWeek(it.createdAt) }
        sb.append("\n—— 生命体征 ——\n")
        val sys = bp.mapNotNull { it.systolic }
        val dia = bp.mapNotNull { it.diastolic }
        // Both pressure lists must be non-empty. Averages are truncated by toInt, e.g. systolic
        // 125 and 130 average 127.5 and print as 127. The count is bp.size, which includes items
        // missing a value.
        sb.append("血压：").append(
            if (sys.isEmpty() || dia.isEmpty()) "本周无记录"
            else "${bp.size} 次，平均 ${sys.average().toInt()}/${dia.average().toInt()} mmHg，最高收缩压 ${sys.maxOrNull()}"
        ).append("\n")
        val g = glu.mapNotNull { it.glucose }
        sb.append("血糖：").append(
            if (g.isEmpty()) "本周无记录" else "${glu.size} 次，平均 ${oneDecimal(g.average())} mmol/L"
        ).append("\n")

        // Diary entries are matched on their stored date string, not a timestamp, so that string
        // must use the same yyyy-MM-dd form as the keys.
        val diary = JournalEntryStore.getAll().filter { it.date in days }
        sb.append("\n—— 护理日记 ——\n")
        sb.append("日记：").append(diary.size).append(" 篇\n")
        if (diary.isNotEmpty()) sb.append("类型：").append(countText(diary.map { it.type })).append("\n")
        // Follow-ups from all entries are merged and de-duplicated, keeping first-seen order.
        val follow = diary.flatMap { it.followUps }.distinct()
        if (follow.isNotEmpty()) sb.append("待跟进：").append(follow.joinToString("、")).append("\n")

        sb.append("\n—— 评估 ——\n")
        // Assessments are not limited to the week: the latest one ever is shown with its own date.
        val fall = FallAssessmentStore.getLatestAssessment()
        sb.append("跌倒风险：").append(
            if (fall == null) "尚未评估"
            else "${fall.riskLevel}（${fall.totalScore}/10，${dayFmt.format(Date(fall.createdAt))}）"
        ).append("\n")
        val cog = CognitiveAssessmentStore.getLatestAssessment()
        sb.append("认知能力：").append(
            if (cog == null) "尚未评估"
            else "${cog.level}（${cog.totalScore}/8，${dayFmt.format(Date(cog.createdAt))}）"
        ).append("\n")
        return sb.toString()
    }

    /** e.g. [平静, 平静, 愉快] → "平静×2、愉快×1", most frequent first. */
    private fun countText(values: List<String>): String =
        values.filter { it.isNotBlank() }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .joinToString("、") { "${it.key}×${it.value}" }

    /**
     * Formats with the default locale, so the decimal separator follows that locale.
     */
    private fun oneDecimal(v: Double): String = String.format(Locale.getDefault(), "%.1f", v)
}
