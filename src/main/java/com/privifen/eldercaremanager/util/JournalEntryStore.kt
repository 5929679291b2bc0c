/*
 * Keeps journal entries in MMKVStore as a Gson JSON array, newest first. Each added entry is also
 * copied as text into the DayNoteStore note for its date. Reads decode the whole list and return
 * an empty list when the stored data cannot be parsed.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object JournalEntryStore {
    private const val KEY = "journal_entry_list"
    private val gson = Gson()
    /**
     * today() formats with this same pattern, so it produces the yyyy-MM-dd form that entry dates
     * use.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    fun today(): String = dayFmt.format(Date())

    fun getAll(): List<JournalEntry> {
        val json = MMKVStore.getString(KEY, "[]")
        return try {
            val type = object : TypeToken<List<JournalEntry>>() {}.type
            gson.fromJson<List<JournalEntry>>(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    fun add(entry: JournalEntry) {
        val list = getAll().toMutableList()
        list.add(0, entry)
        MMKVStore.putString(KEY, gson.toJson(list))

        // 同步到 DayNote 日记本
        val text = buildString {
            // With type "Meal", summary "Ate well", a blank detail and followUps ["Call", "Walk"],
            // the text is "【Meal】Ate well" followed by the line "待跟进：Call、Walk".
            append("【${entry.type}】${entry.summary}")
            if (entry.detail.isNotBlank()) append("\n").append(entry.detail)
            if (entry.followUps.isNotEmpty()) append("\n待跟进：").append(entry.followUps.joinToString("、"))
        }
        // Appended below the day's earlier note text, which stays.
        val earlier = DayNoteStore.get(entry.date)
        DayNoteStore.set(entry.date, if (earlier.isBlank()) text else "$earlier\n\n$text")
    }
}
