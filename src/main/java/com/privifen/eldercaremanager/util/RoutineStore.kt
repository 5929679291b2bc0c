package com.privifen.eldercaremanager.util

object RoutineStore {
  private const val KEY_CFG = "routine_config"
  private const val KEY_LOG = "routine_log" // 逗号分隔日期

  fun getConfig(): RoutineConfig =
    MMKVStore.getString(KEY_CFG, "").ifBlank { return RoutineConfig() }.let {
      com.google.gson.Gson().fromJson(it, RoutineConfig::class.java)
    }

  fun saveConfig(cfg: RoutineConfig) {
    MMKVStore.putString(KEY_CFG, com.google.gson.Gson().toJson(cfg))
  }

  fun logHit(date: String) {
    // Each date is kept once, so repeated hits on one day count once.
    val set = MMKVStore.getString(KEY_LOG, "").split(",").filter { it.isNotBlank() }.toMutableSet()
    set.add(date)
    MMKVStore.putString(KEY_LOG, set.joinToString(","))
  }

  fun weekRate(): Int {
    val days = MMKVStore.getString(KEY_LOG, "").split(",").filter { it.isNotBlank() }.size
    // Counts every distinct logged date, e.g. 3 gives 42. Eight or more dates are capped at 100.
    return (days * 100 / 7).coerceIn(0,100)
  }
}
