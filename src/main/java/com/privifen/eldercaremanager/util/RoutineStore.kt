package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object RoutineStore {
  private const val KEY_CFG = "routine_config"
  private const val KEY_LOG = "routine_log" // 逗号分隔日期

  fun getConfig(): RoutineConfig =
    MMKVStore.getString(KEY_CFG, "").ifBlank { return RoutineConfig() }.let {
      Gson().fromJson(it, RoutineConfig::class.java)
    }

  fun saveConfig(cfg: RoutineConfig) {
    MMKVStore.putString(KEY_CFG, Gson().toJson(cfg))
  }

  fun logHit(date: String) {
    // Each date is kept once, so repeated hits on one day count once.
    val set = MMKVStore.getString(KEY_LOG, "").split(",").filter { it.isNotBlank() }.toMutableSet()
    set.add(date)
    MMKVStore.putString(KEY_LOG, set.joinToString(","))
  }

  fun weekRate(): Int {
    // The last seven days are today and the six before it; yyyy-MM-dd keys compare as text.
    val since = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -6) }
    val from = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(since.time)
    val days = MMKVStore.getString(KEY_LOG, "").split(",").filter { it.isNotBlank() && it >= from }.size
    // Counts the distinct logged dates of the last seven days, e.g. 3 gives 42.
    return (days * 100 / 7).coerceIn(0,100)
  }
}
