/*
 * Keeps per-room inspection checklists as one JSON map in MMKVStore, seeding a room from the
 * built-in templates on its first read and saving that seed at once. toggle and setNote read the
 * list through getItems, change one item by id, and write the whole map back through saveItems.
 * After any save where every item of a room is done, a second JSON map stores the current time for
 * that room, which lastInspectAt reads.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 房间巡检存储
 * - templates：默认模板
 * - progress：按房间持久化最近一次进度
 */
object RoomChecklistStore {
  private const val KEY = "room_checklist_map"
  private const val KEY_TS = "room_checklist_ts"
  private val gson = Gson()

  /** 默认模板 */
  private val templates: Map<String, List<RoomInspectItem>> = mapOf(
    "living" to listOf(
      RoomInspectItem("l1","环境安全","通道无杂物"),
      RoomInspectItem("l2","卫生清洁","地面干燥"),
      RoomInspectItem("l3","设备状态","插座无破损")
    ),
    "bedroom" to listOf(
      RoomInspectItem("b1","环境安全","床挡牢固"),
      RoomInspectItem("b2","助行设施","床边扶手可用"),
      RoomInspectItem("b3","卫生清洁","床铺整洁")
    ),
    "bathroom" to listOf(
      RoomInspectItem("ba1","环境安全","防滑垫就位"),
      RoomInspectItem("ba2","卫生清洁","地面无水渍"),
      RoomInspectItem("ba3","助行设施","马桶扶手牢固")
    ),
    "bed" to listOf(
      RoomInspectItem("bd1","环境安全","呼叫器触手可及"),
      RoomInspectItem("bd2","设备状态","护理灯正常"),
      RoomInspectItem("bd3","卫生清洁","床品更换记录")
    )
  )

  /** 获取本地进度；没有则返回模板（无模板时为空列表） */
  fun getItems(roomId: String): List<RoomInspectItem> {
    val saved = loadItems().toMutableMap()
    // A room with no template gets an empty list stored under its id, so later reads take the
    // saved branch.
    return if (!saved.containsKey(roomId)) {
      val base = templates[roomId] ?: emptyList()
      saved[roomId] = base
      saveItems(saved)
      base
    } else saved[roomId] ?: emptyList()
  }

  /** 保存进度 */
  fun saveItems(roomId: String, items: List<RoomInspectItem>) {
    val saved = loadItems().toMutableMap()
    saved[roomId] = items
    saveItems(saved)
    // all() is true for an empty list, so saving no items also stamps the time.
    if (items.all { it.done }) touchTs(roomId)
  }

  /** 切换某一项完成状态 */
  fun toggle(roomId: String, itemId: String, done: Boolean) {
    // An itemId that matches nothing leaves the list as it was, but it is still written back.
    val list = getItems(roomId).map { if (it.id == itemId) it.copy(done = done) else it }
    saveItems(roomId, list)
  }

  /** 写入巡检备注 */
  fun setNote(roomId: String, itemId: String, note: String) {
    val list = getItems(roomId).map { if (it.id == itemId) it.copy(note = note) else it }
    saveItems(roomId, list)
  }

  /** 返回进度 (done, total) */
  fun getProgress(roomId: String): Pair<Int, Int> {
    val items = getItems(roomId)
    val done = items.count { it.done }
    // The total is floored at 1 so callers can divide by it; an empty room gives 0 to 1.
    return done to items.size.coerceAtLeast(1)
  }

  /** 上一次完成的时间戳（无记录返回0） */
  fun lastInspectAt(roomId: String): Long {
    val tsMap = loadTs()
    return tsMap[roomId] ?: 0L
  }

  /** 更新完成时间 */
  private fun touchTs(roomId: String) {
    val tsMap = loadTs().toMutableMap()
    tsMap[roomId] = System.currentTimeMillis()
    MMKVStore.putString(KEY_TS, gson.toJson(tsMap))
  }

  private fun loadTs(): Map<String, Long> {
    val json = MMKVStore.getString(KEY_TS, "{}")
    return try {
      // The TypeToken subclass keeps the generic type, so Gson builds a map of Long values.
      val type = object : TypeToken<Map<String, Long>>() {}.type
      // Unparseable JSON, or a null parse result, falls back to an empty map, so corrupt data
      // reads as no timestamps.
      gson.fromJson<Map<String, Long>?>(json, type) ?: LinkedHashMap()
    } catch (e: Exception) {
      LinkedHashMap()
    }
  }

  private fun loadItems(): Map<String, List<RoomInspectItem>> {
    val json = MMKVStore.getString(KEY, "{}")
    return try {
      val type = object : TypeToken<Map<String, List<RoomInspectItem>>>() {}.type
      // The same fallback applies here: a corrupt store reads as no saved progress, and rooms are
      // reseeded from the templates.
      gson.fromJson<Map<String, List<RoomInspectItem>>?>(json, type) ?: LinkedHashMap()
    } catch (e: Exception) {
      LinkedHashMap()
    }
  }

  /** 统一写回 */
  private fun saveItems(map: Map<String, List<RoomInspectItem>>) {
    MMKVStore.putString(KEY, gson.toJson(map))
  }
}
