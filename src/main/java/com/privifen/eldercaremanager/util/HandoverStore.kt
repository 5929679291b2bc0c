/*
 * Keeps handover records as one JSON array under a single MMKVStore key, decoded with Gson on
 * every read. Each add or delete reads the whole list, changes it and writes all of it back. New
 * records are inserted at index 0, so the list is stored newest first.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object HandoverStore {
    data class HandoverRecord(
        val id: String = UUID.randomUUID().toString(),
        val caregiverName: String = "",
        val keyPoints: String,
        val followup: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    private const val KEY_HANDOVER_LIST = "handover_record_list"

    fun getAllRecords(): List<HandoverRecord> {
        val json = MMKVStore.getString(KEY_HANDOVER_LIST, "[]")
        return try {
            val type = object : TypeToken<List<HandoverRecord>>() {}.type
            Gson().fromJson<List<HandoverRecord>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            // Stored JSON that cannot be parsed reads back as an empty list. The next add then
            // replaces the old data with a list holding only the new record.
            emptyList()
        }
    }

    private fun saveList(list: List<HandoverRecord>) {
        MMKVStore.putString(KEY_HANDOVER_LIST, Gson().toJson(list))
    }

    fun addRecord(record: HandoverRecord) {
        val list = getAllRecords().toMutableList()
        list.add(0, record)
        saveList(list)
    }

    fun deleteRecord(id: String) {
        val list = getAllRecords().toMutableList()
        // Removes every record with this id. An id that is not found leaves the list unchanged,
        // but the list is still rewritten.
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun getCount(): Int = getAllRecords().size
}
