/*
 * Keeps fall-risk assessments as one JSON array in MMKVStore under a single key. Each save reads
 * the whole list, prepends the new record and rewrites the array. Reads decode it with Gson and
 * return an empty list if the JSON is malformed. The day check compares records by local date
 * string, and the risk level maps a checked count to one of three bands.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privifen.eldercaremanager.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 跌倒风险评估本地存储
 * - 使用 MMKV 持久化评估记录
 * - 提供保存/加载/每日是否已评估的判断
 */
object FallAssessmentStore {

    data class Question(
        val id: Int,
        val titleRes: Int
    )

    data class FallAssessment(
        val id: String = UUID.randomUUID().toString(),
        val checkedIds: Set<Int>,
        val totalScore: Int,
        val riskLevel: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    /** 十个跌倒风险筛查问题（文案从字符串资源读取） */
    val QUESTIONS: List<Question> by lazy {
        /**
         * Holds string resource ids rather than text, so callers must resolve each title against
         * resources.
         */
        listOf(
            Question(1, R.string.fall_q1_title),
            Question(2, R.string.fall_q2_title),
            Question(3, R.string.fall_q3_title),
            Question(4, R.string.fall_q4_title),
            Question(5, R.string.fall_q5_title),
            Question(6, R.string.fall_q6_title),
            Question(7, R.string.fall_q7_title),
            Question(8, R.string.fall_q8_title),
            Question(9, R.string.fall_q9_title),
            Question(10, R.string.fall_q10_title)
        )
    }

    private const val KEY_ASSESSMENT_LIST = "fall_assessment_list"

    /**
     * Overwrites the whole stored array, and every write below goes through here.
     */
    private fun saveList(list: List<FallAssessment>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_ASSESSMENT_LIST, json)
    }

    fun getAllAssessments(): List<FallAssessment> {
        // "[]" is passed as the default. A malformed value or a null decode yields an empty list
        // instead of an exception.
        val json = MMKVStore.getString(KEY_ASSESSMENT_LIST, "[]")
        return try {
            val type = object : TypeToken<List<FallAssessment>>() {}.type
            Gson().fromJson<List<FallAssessment>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveAssessment(assessment: FallAssessment) {
        val list = getAllAssessments().toMutableList()
        // Inserting at index 0 keeps the newest save first. There is no check by id, so saving the
        // same record twice stores two entries.
        list.add(0, assessment)
        saveList(list)
    }

    fun clearAssessments() {
        // Stores an empty JSON array rather than removing the key.
        saveList(emptyList())
    }

    private fun getTodayDateString(): String {
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    private fun getDateString(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    /**
     * 今日是否已完成跌倒风险评估
     */
    fun isAssessedToday(): Boolean {
        val today = getTodayDateString()
        // Both dates use the default time zone. For example, a record made at 23:30 yesterday does
        // not count for today.
        return getAllAssessments().any { getDateString(it.createdAt) == today }
    }

    /**
     * Picks by createdAt instead of taking the first element. It returns null when no records
     * exist.
     */
    fun getLatestAssessment(): FallAssessment? = getAllAssessments().maxByOrNull { it.createdAt }

    /**
     * Counts of 6 or more give 高危, 3 to 5 give 中危, and anything lower gives 低危. For example, a
     * count of 4 returns 中危.
     */
    fun computeRiskLevel(checkedCount: Int): String =
        when {
            checkedCount >= 6 -> "高危"
            checkedCount >= 3 -> "中危"
            else -> "低危"
        }
}
