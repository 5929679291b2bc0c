/*
 * Keeps a running water total for each day in one JSON map stored under a single MMKV key. Every
 * call reads the whole map, changes today's entry and writes the whole map back. Day keys use the
 * device's default locale and time zone, so a new date has no entry yet and reads as 0.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 每日饮水量（ml），按 yyyy-MM-dd 存在一个 JSON map 里，每天从 0 开始。
 */
object WaterIntakeStore {
    private const val KEY = "water_intake_map"
    private val gson = Gson()

    fun getTodayWaterMl(): Int = getAll()[today()] ?: 0

    fun addWater(ml: Int) {
        val map = getAll().toMutableMap()
        map[today()] = (map[today()] ?: 0) + ml
        MMKVStore.putString(KEY, gson.toJson(map))
    }

    fun resetToday() {
        val map = getAll().toMutableMap()
        map.remove(today())
        MMKVStore.putString(KEY, gson.toJson(map))
    }

    /**
     * Unreadable or null JSON gives an empty map instead of an exception, so every day then reads
     * as 0.
     */
    private fun getAll(): Map<String, Int> {
        val json = MMKVStore.getString(KEY, "{}")
        return try {
            val type = object : TypeToken<Map<String, Int>>() {}.type
            gson.fromJson<Map<String, Int>>(json, type) ?: emptyMap()
        } catch (e: Exception) { emptyMap() }
    }

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
}
