package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日记本：每天一条文字，按 yyyy-MM-dd 存在一个 JSON map 里；再次 set 同一天会覆盖。
 */
object DayNoteStore {
    private const val KEY = "day_note_map"
    private val gson = Gson()

    fun todayString(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    private fun getAll(): Map<String, String> {
        val json = MMKVStore.getString(KEY, "{}")
        return try {
            val type = object : TypeToken<Map<String, String>>() {}.type
            gson.fromJson<Map<String, String>>(json, type) ?: emptyMap()
        } catch (e: Exception) { emptyMap() }
    }

    fun set(date: String, text: String) {
        val map = getAll().toMutableMap()
        map[date] = text
        MMKVStore.putString(KEY, gson.toJson(map))
    }

    fun get(date: String): String = getAll()[date].orEmpty()

    /** A blank note counts as none. */
    fun hasNoteOn(date: String): Boolean = !getAll()[date].isNullOrBlank()
}
