/*
 * Tracks today's mood and a per-day mood history in MMKVStore. The current mood is held as a
 * date/value pair, so a value from an earlier day reads as unset. The history is a JSON map from
 * "yyyy-MM-dd" to mood that toggle keeps in step and that last7Scores turns into scores through
 * moodScore.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 当天心情与最近 7 天的心情记录
 */
object TodayMoodStore {
    private const val KEY_DATE = "today_mood_date"
    private const val KEY_MOOD = "today_mood_value"
    private const val KEY_HISTORY = "today_mood_history"

    private val moodScore = mapOf(
        "平静" to 3f, "愉快" to 5f, "疲累" to 2f, "焦虑" to 1f, "低落" to 1f, "亢奋" to 4f
    )

    fun getTodayMood(): String? {
        val today = todayKey()
        // A stored date other than today means an earlier day's mood is ignored rather than
        // cleared.
        if (MMKVStore.getString(KEY_DATE, "") != today) return null
        return MMKVStore.getString(KEY_MOOD, "").ifBlank { null }
    }

    fun toggle(mood: String) {
        val today = todayKey()
        val current = if (MMKVStore.getString(KEY_DATE, "") == today) MMKVStore.getString(KEY_MOOD, "") else ""
        // Choosing the current mood again clears it; the date is left as is, and the blank value
        // makes getTodayMood return null.
        if (current == mood) {
            MMKVStore.putString(KEY_MOOD, "")
            val map = historyMap().toMutableMap()
            map.remove(today)
            saveHistory(map)
        } else {
            MMKVStore.putString(KEY_DATE, today)
            MMKVStore.putString(KEY_MOOD, mood)
            val map = historyMap().toMutableMap()
            map[today] = mood
            saveHistory(map)
        }
    }

    /** 返回最近 7 天的心情分数 (score 1~5，按日期从早到晚，无记录为 null) */
    fun last7Scores(): List<Float?> {
        val map = historyMap()
        val cal = Calendar.getInstance()
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val list = mutableListOf<Float?>()
        // cal 从今天开始, 每次循环取当天日期后再往前推一天, 这样第 0 次就是今天
        repeat(7) {
            val key = df.format(cal.time)
            // Moods with no entry in moodScore give null, the same as days with no record.
            list.add(map[key]?.let { moodScore[it] })
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        // After reversing, index 0 is six days ago and index 6 is today.
        return list.reversed()
    }

    fun scoreOf(mood: String): Float? = moodScore[mood]

    private fun historyMap(): Map<String, String> {
        val str = MMKVStore.getString(KEY_HISTORY, "{}")
        return try {
            val type = object : TypeToken<Map<String, String>>() {}.type
            Gson().fromJson(str, type) ?: emptyMap()
        } catch (_: Exception) { emptyMap() }
    }

    private fun saveHistory(map: Map<String, String>) {
        MMKVStore.putString(KEY_HISTORY, Gson().toJson(map))
    }

    private fun todayKey() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
}
