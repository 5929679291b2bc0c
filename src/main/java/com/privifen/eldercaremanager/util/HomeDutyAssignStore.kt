/*
 * Stores duty assignments as one Gson-encoded JSON array under a single MMKVStore key. add puts
 * the new item first and rewrites the full list, and stored data that cannot be parsed reads back
 * as an empty list.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object HomeDutyAssignStore {
    private const val KEY = "home_duty_assign_list"
    private val gson = Gson()

    fun getAll(): List<DutyAssign> {
        val json = MMKVStore.getString(KEY, "[]")
        return try {
            val type = object : TypeToken<List<DutyAssign>>(){}.type
            gson.fromJson<List<DutyAssign>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun add(item: DutyAssign) {
        val list = getAll().toMutableList()
        list.add(0, item)
        MMKVStore.putString(KEY, gson.toJson(list))
    }
}
