package com.privifen.eldercaremanager.util

/** 巡检项：分类/标题/完成状态/备注 */
data class RoomInspectItem(
  val id: String,
  val category: String,     // 环境安全/卫生清洁/设备状态/助行设施
  val title: String,
  val done: Boolean = false,
  val note: String = ""     // 巡检备注（可留空）
)
