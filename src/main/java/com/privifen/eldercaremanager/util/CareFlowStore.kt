/*
 * Keeps each care flow's ticked item indices and a one-line note for the current day, stored as
 * Gson JSON in MMKVStore under a key that combines the flow id and the local date. getTodayState
 * is the single read path. It falls back to an empty FlowState when nothing is stored or parsing
 * fails. toggleCheck and saveNote each read today's state, copy it with one field changed and
 * write it back. Because the date is part of the key, a new day starts empty while earlier days
 * stay readable for getLast7DaysCheckedCount.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 照护流程檢核狀態
 * 儲存每個流程的當日已核對項目、以及「一句話記錄」。
 */
object CareFlowStore {

    /** 流程 key 清單 */
    val FLOW_KEYS = listOf("morning", "medication", "night", "visit")

    /**
     * The date default is filled in when the object is built, but saveTodayState always keys by
     * the current date rather than by this field.
     */
    data class FlowState(
        val flowId: String,
        val checkedIndices: Set<Int> = emptySet(),
        val note: String = "",
        /** 狀態所屬日期 yyyy-MM-dd */
        val date: String = todayKey()
    )

    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /**
     * Calendar subtraction rolls over month and year ends, so daysAgo 1 on the first of a month
     * gives the previous month's last day.
     */
    private fun getDateKey(daysAgo: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
    }

    /**
     * Each flow and day gets its own entry, so states never overwrite each other across days.
     */
    private fun stateKey(flowId: String, date: String) = "care_flow_state::${flowId}::${date}"

    /** 取得今日某流程狀態（若日期已過則視為空） */
    fun getTodayState(flowId: String): FlowState {
        val today = todayKey()
        val json = MMKVStore.getString(stateKey(flowId, today), "")
        if (json.isBlank()) return FlowState(flowId)
        return try {
            // Gson returns null for stored JSON "null"; that case and malformed JSON both yield an
            // empty state.
            Gson().fromJson(json, FlowState::class.java) ?: FlowState(flowId)
        } catch (e: Exception) { FlowState(flowId) }
    }

    fun saveTodayState(state: FlowState) {
        val today = todayKey()
        MMKVStore.putString(stateKey(state.flowId, today), Gson().toJson(state))
    }

    fun toggleCheck(flowId: String, index: Int, checked: Boolean) {
        val current = getTodayState(flowId)
        val set = current.checkedIndices.toMutableSet()
        // Adding an index that is already present or removing an absent one leaves the set
        // unchanged, but the state is still rewritten.
        if (checked) set.add(index) else set.remove(index)
        saveTodayState(current.copy(checkedIndices = set))
    }

    fun saveNote(flowId: String, note: String) {
        val current = getTodayState(flowId)
        saveTodayState(current.copy(note = note))
    }

    fun getTodayCheckedCount(flowId: String): Int =
        getTodayState(flowId).checkedIndices.size

    /** 最近 7 日（含今天）的核對完成數（由新→舊）；無當日資料視為 0 */
    fun getLast7DaysCheckedCount(flowId: String): LinkedHashMap<String, Int> {
        val out = LinkedHashMap<String, Int>()
        // i = 0 is today and i = 6 is six days ago; LinkedHashMap keeps that newest-to-oldest
        // insertion order for callers.
        for (i in 0 until 7) {
            val d = getDateKey(i)
            val json = MMKVStore.getString(stateKey(flowId, d), "")
            val count = if (json.isBlank()) 0 else try {
                Gson().fromJson(json, FlowState::class.java)?.checkedIndices?.size ?: 0
            } catch (e: Exception) { 0 }
            out[d] = count
        }
        return out
    }

    /** 流程 key 常數 */
    object FlowKey {
        /**
         * These values match FLOW_KEYS entry for entry, so stored keys built from either source
         * agree.
         */
        const val MORNING = "morning"
        const val MEDICATION = "medication"
        const val NIGHT = "night"
        const val VISIT = "visit"
    }
}
