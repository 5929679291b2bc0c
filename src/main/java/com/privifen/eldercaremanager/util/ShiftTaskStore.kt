/*
 * Persists shift-handover checklist ticks as one JSON string set of "date:itemId" keys in
 * MMKVStore. Every operation rereads the whole set through getSet, and each write serializes it
 * back through save, so state lives only in storage and past dates stay until clearDate removes
 * them.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 交接班清单的勾选记录
 * 以 "日期:条目id" 为单位记录打勾，每天都是空清单
 */
object ShiftTaskStore {
    private const val KEY_CHECKED_SET = "shift_task_checked_set"

    /** 交接班清单包含的条目 id */
    val ITEM_IDS = listOf("medicine", "vitals", "diet", "observation")

    private fun getSet(): MutableSet<String> {
        val str = MMKVStore.getString(KEY_CHECKED_SET, "[]")
        return try {
            val type = object : TypeToken<Set<String>>() {}.type
            // Unreadable or null JSON falls back to an empty mutable set, so a corrupt stored
            // value reads as nothing checked.
            Gson().fromJson<Set<String>>(str, type)?.toMutableSet() ?: mutableSetOf()
        } catch (_: Exception) { mutableSetOf() }
    }

    private fun save(set: Set<String>) {
        MMKVStore.putString(KEY_CHECKED_SET, Gson().toJson(set))
    }

    private fun keyOf(date: String, itemId: String) = "$date:$itemId"

    fun isChecked(date: String, itemId: String): Boolean = getSet().contains(keyOf(date, itemId))

    fun setChecked(date: String, itemId: String, checked: Boolean) {
        val set = getSet()
        val k = keyOf(date, itemId)
        if (checked) set.add(k) else set.remove(k)
        save(set)
    }

    /** 切换勾选状态，并返回切换之后的新状态 */
    fun toggleChecked(date: String, itemId: String): Boolean {
        val newState = !isChecked(date, itemId)
        setChecked(date, itemId, newState)
        return newState
    }

    /** 返回某天勾选的条目 id 集合 */
    fun getCheckedIds(date: String): Set<String> =
        getSet()
            .filter { it.startsWith("$date:") }
            .map { it.substringAfter(':') }
            .toSet()

    fun getCheckedCount(date: String): Int = getCheckedIds(date).size

    fun clearDate(date: String) {
        val set = getSet()
        set.removeAll { it.startsWith("$date:") }
        save(set)
    }
}
