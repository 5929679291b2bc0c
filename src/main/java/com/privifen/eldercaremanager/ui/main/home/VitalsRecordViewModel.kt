/*
 * Holds the vitals screen state as LiveData: a seven-day map for blood pressure, another for
 * glucose, and a history list for the selected type, all read from VitalsStore. loadAll fills all
 * three. setType reloads only the history. addVital and deleteVital write to the store and then
 * reload everything. buildChartDataJson turns one of the seven-day maps into a JSON array for a
 * chart. Updates go through LiveData.value, so these methods must be called on the main thread.
 */
package com.privifen.eldercaremanager.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.privifen.eldercaremanager.util.VitalsStore

//生命体征ViewModel，处理血压/血糖数据加载、切换类型、新增、删除
class VitalsRecordViewModel : ViewModel() {

    //当前选中的类型：bp=血压，glucose=血糖
    private val _currentType = MutableLiveData("bp")
    val currentType: LiveData<String> = _currentType

    //近7天血压数据
    private val _last7DaysBp = MutableLiveData<Map<String, VitalsStore.VitalItem?>>(emptyMap())
    val last7DaysBp: LiveData<Map<String, VitalsStore.VitalItem?>> = _last7DaysBp

    //近7天血糖数据
    private val _last7DaysGlucose = MutableLiveData<Map<String, VitalsStore.VitalItem?>>(emptyMap())
    val last7DaysGlucose: LiveData<Map<String, VitalsStore.VitalItem?>> = _last7DaysGlucose

    //当前类型的历史记录
    private val _history = MutableLiveData<List<VitalsStore.VitalItem>>(emptyList())
    val history: LiveData<List<VitalsStore.VitalItem>> = _history

    /** 加载全部数据：近7天 + 历史记录 */
    fun loadAll() {
        _last7DaysBp.value = VitalsStore.getLast7DaysByType("bp")
        _last7DaysGlucose.value = VitalsStore.getLast7DaysByType("glucose")
        loadHistory()
    }

    /** 按当前类型加载历史记录 */
    private fun loadHistory() {
        // The "bp" fallback only applies if the value were null, and setType cannot store null
        // because it takes a non-null String.
        val type = _currentType.value ?: "bp"
        _history.value = VitalsStore.getHistoryByType(type)
    }

    fun setType(type: String) {
        // Returning early for an unchanged type avoids notifying observers again and re-reading
        // the same history.
        if (_currentType.value == type) return
        _currentType.value = type
        loadHistory()
    }

    /** 新增记录 */
    fun addVital(item: VitalsStore.VitalItem) {
        VitalsStore.addVital(item)
        // Both seven-day maps and the history are reloaded, because a new reading may belong to
        // either map.
        loadAll()
    }

    /** 删除记录 */
    fun deleteVital(id: String) {
        VitalsStore.deleteVital(id)
        loadAll()
    }

    /**
     * Any type other than "bp" picks the glucose map. Each map entry becomes an object with date,
     * sys, dia and glucose keys. A null item gives null for all three readings, so the chart still
     * has a slot for that day. If the map LiveData holds null, the result is "[]". Entries follow
     * the map's own iteration order.
     */
    fun buildChartDataJson(type: String): String {
        val entries = if (type == "bp") {
            _last7DaysBp.value?.entries?.map { (date, item) ->
                val dateLabel = date.takeLast(5) // 取日期末尾5位作为标签
                if (item == null) {
                    mapOf<String, Any?>(
                        "date" to dateLabel,
                        "sys" to null,
                        "dia" to null,
                        "glucose" to null
                    )
                } else {
                    mapOf<String, Any?>(
                        "date" to dateLabel,
                        "sys" to item.systolic,
                        "dia" to item.diastolic,
                        "glucose" to item.glucose
                    )
                }
            } ?: emptyList<Map<String, Any?>>()
        } else {
            _last7DaysGlucose.value?.entries?.map { (date, item) ->
                val dateLabel = date.takeLast(5) // 取日期末尾5位作为标签
                if (item == null) {
                    mapOf<String, Any?>(
                        "date" to dateLabel,
                        "sys" to null,
                        "dia" to null,
                        "glucose" to null
                    )
                } else {
                    mapOf<String, Any?>(
                        "date" to dateLabel,
                        "sys" to item.systolic,
                        "dia" to item.diastolic,
                        "glucose" to item.glucose
                    )
                }
            } ?: emptyList<Map<String, Any?>>()
        }
        return Gson().toJson(entries)
    }
}
