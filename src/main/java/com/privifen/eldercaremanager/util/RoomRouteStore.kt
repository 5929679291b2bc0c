/*
 * Tracks which rooms of a fixed four-room route are done, as a comma-joined set of ids in
 * MMKVStore, and derives a percentage and the next room from it.
 */
package com.privifen.eldercaremanager.util

object RoomRouteStore {
  private const val KEY = "room_route_progress" // 逗号分隔 roomId
  private val rooms = listOf("living","bedroom","bathroom","bed")

  fun progress(): Int {
    val done = MMKVStore.getString(KEY, "").split(",").filter { it.isNotBlank() }.size
    // Integer division truncates: 3 of 4 gives 75. The clamp caps the result if ids outside the
    // route were stored.
    return (done * 100 / rooms.size).coerceIn(0,100)
  }
  fun markDone(roomId: String) {
    val set = MMKVStore.getString(KEY, "").split(",").filter { it.isNotBlank() }.toMutableSet()
    set.add(roomId); MMKVStore.putString(KEY, set.joinToString(","))
  }
  /** The first room not done, other than [current]. */
  fun nextRoom(current: String? = null): String {
    val done = MMKVStore.getString(KEY, "").split(",").filter { it.isNotBlank() }.toSet()
    return rooms.firstOrNull { it !in done && it != current } ?: rooms.last()
  }
}
