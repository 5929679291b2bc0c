package com.privifen.eldercaremanager.util

/** 作息配置 */
data class RoutineConfig(
  val wake: String = "07:00",
  val nap: String = "13:00",
  val sleep: String = "21:00"
)
