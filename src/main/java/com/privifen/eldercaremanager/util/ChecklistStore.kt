/*
 * Records which environment-check items are ticked as a set of "sectionId:itemId" strings, saved
 * as one JSON array in MMKVStore. Every query reloads the set from storage, and every change
 * loads, edits and saves the whole set, so no in-memory copy needs syncing. Per-section counts
 * test each of the three item ids, while the total is simply the stored set's size.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 環境檢查打卡資料儲存層
 * 使用 MMKV 持久化 5 區塊、每區 3 項 checklist 的打卡狀態。
 */
object ChecklistStore {

    /** 環境檢查 checklist 結構為 5 區塊 × 3 項 = 15 項 */
    val SECTION_IDS = listOf(
        "section_living",
        "section_bedroom",
        "section_bathroom",
        "section_corridor",
        "section_entrance"
    )
    val ITEM_IDS = listOf("item_1", "item_2", "item_3")
    /**
     * This is a fixed number, not computed from SECTION_IDS.size × ITEM_IDS.size, so resizing
     * those lists means updating it by hand.
     */
    const val TOTAL_ITEMS = 15

    /**
     * getTotalCheckedCount counts every string in this stored set, including any key not built
     * from the listed section and item ids.
     */
    private const val KEY_CHECKED_SET = "guidelines_checklist_checked_set"

    /** 已核對 key 集合：格式為 "{sectionId}:{itemId}" */
    private fun getCheckedSet(): MutableSet<String> {
        val json = MMKVStore.getString(KEY_CHECKED_SET, "[]")
        return try {
            // Unparsable data yields an empty set, and the next save overwrites it.
            Gson().fromJson(json, object : TypeToken<MutableSet<String>>() {}.type) ?: mutableSetOf()
        } catch (e: Exception) {
            mutableSetOf()
        }
    }

    private fun saveCheckedSet(set: Set<String>) {
        MMKVStore.putString(KEY_CHECKED_SET, Gson().toJson(set))
    }

    /**
     * keyOf("section_bedroom", "item_2") gives "section_bedroom:item_2".
     */
    private fun keyOf(sectionId: String, itemId: String) = "$sectionId:$itemId"

    fun isChecked(sectionId: String, itemId: String): Boolean =
        getCheckedSet().contains(keyOf(sectionId, itemId))

    /** 直接指定勾選狀態 */
    fun setChecked(sectionId: String, itemId: String, checked: Boolean) {
        val set = getCheckedSet()
        val k = keyOf(sectionId, itemId)
        if (checked) set.add(k) else set.remove(k)
        saveCheckedSet(set)
    }

    /** 切換勾選狀態。回傳切換後狀態（true=已勾，false=未勾） */
    fun toggleChecked(sectionId: String, itemId: String): Boolean {
        val set = getCheckedSet()
        val k = keyOf(sectionId, itemId)
        // The toggled state is the inverse of current membership; setChecked then reloads the set
        // itself before saving.
        val nowChecked = !set.contains(k)
        setChecked(sectionId, itemId, nowChecked)
        return nowChecked
    }

    /** 計算全環境已核對總數（0..TOTAL_ITEMS） */
    fun getTotalCheckedCount(): Int = getCheckedSet().size

    /** 單一區塊已核對數（0..3） */
    fun getSectionCheckedCount(sectionId: String): Int =
        ITEM_IDS.count { isChecked(sectionId, it) }
}
