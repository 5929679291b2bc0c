/*
 * Reads family-circle members from MMKVStore as Gson-decoded JSON. A fixed three-member default
 * list is returned when the stored string is blank, malformed or decodes to null.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** 家庭圈成员及权限（本地 MMKV） */
object FamilyCircleStore {

    private const val KEY = "family_circle_list"
    private val gson = Gson()

    fun getAll(): List<FamilyMember> {
        val s = MMKVStore.getString(KEY, "")
        if (s.isBlank()) return defaults()
        return try {
            val type = object : TypeToken<List<FamilyMember>>() {}.type
            gson.fromJson<List<FamilyMember>>(s, type) ?: defaults()
        } catch (e: Exception) {
            defaults()
        }
    }

    /**
     * Builds a new list on every call.
     */
    private fun defaults(): List<FamilyMember> = listOf(
        FamilyMember("张女士", "主照护", "编辑档案·巡检"),
        FamilyMember("李先生", "家属", "只读"),
        FamilyMember("护工小刘", "护工", "记录·交接")
    )
}
