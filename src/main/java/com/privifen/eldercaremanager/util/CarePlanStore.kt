/*
 * Holds personal care items as one JSON list in MMKVStore. Each add or delete loads the whole
 * list, changes it and rewrites it. If stored data cannot be parsed, reads return an empty list,
 * and the next write replaces the stored data.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 個人照護計畫事項儲存層
 * 使用 MMKV 持久化個人照護項目
 */
object CarePlanStore {

    private const val KEY_CARE_PLAN_LIST = "care_plan_list"

    /**
     * deleteItem matches items by id, and each new instance built without an explicit id gets a
     * fresh random UUID.
     */
    data class CareItem(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val period: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllItems(): List<CareItem> {
        val json = MMKVStore.getString(KEY_CARE_PLAN_LIST, "[]")
        return try {
            Gson().fromJson(json, object : TypeToken<List<CareItem>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<CareItem>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_CARE_PLAN_LIST, json)
    }

    fun addItem(item: CareItem) {
        val list = getAllItems().toMutableList()
        // Inserting at index 0 keeps the list ordered newest first.
        list.add(0, item) // Add to top
        saveList(list)
    }

    fun deleteItem(id: String) {
        val list = getAllItems().toMutableList()
        // Every item with that id is removed; an unknown id rewrites the list unchanged.
        list.removeAll { it.id == id }
        saveList(list)
    }
}
