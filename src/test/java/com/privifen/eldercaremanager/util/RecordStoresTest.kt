/*
 * Tests record stores that keep their data through MMKVStore, sometimes writing raw keys to fake
 * data from an earlier day. key() formats a timestamp as a yyyy-MM-dd day key in the default
 * locale and time zone. The tests write that form into stored values and expect it as the keys of
 * the seven-day map. now is read once per test instance, so every offset is measured from the same
 * instant.
 */
package com.privifen.eldercaremanager.util

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.*

@RunWith(RobolectricTestRunner::class)
class RecordStoresTest {

    private val day = 86_400_000L
    private val now = System.currentTimeMillis()
    private fun key(ts: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ts))

    @Test
    fun medicineAndWaterKeepToToday() {
        val a = MedicineStore.MedicineItem(name = "a", periodMorning = true, periodEvening = true)
        val b = MedicineStore.MedicineItem(name = "b", periodNight = true)
        MedicineStore.addMedicine(a); MedicineStore.addMedicine(b)
        // a takes two periods and b one, so today's total is 3.
        assertEquals(3, MedicineStore.getTodayTotalCount())

        // The counted result is 1: a's morning stays checked, a period a does not have is ignored,
        // and b's bedtime is checked then unchecked.
        MedicineStore.toggleCheckin(a.id, "早晨")
        MedicineStore.toggleCheckin(a.id, "午间")   // not a period of a
        MedicineStore.toggleCheckin(b.id, "睡前")
        MedicineStore.toggleCheckin(b.id, "睡前")   // second tap unchecks
        assertEquals(1, MedicineStore.getTodayCheckedCount())
        MedicineStore.toggleCheckin(a.id, "晚间")
        MedicineStore.deleteMedicine(b.id)
        // a now has both its periods checked, and deleting b drops its open period, so every
        // remaining period is checked.
        assertTrue(MedicineStore.isTodayAllChecked())
        // Check-ins and water saved on another day count as none today.
        MMKVStore.putString("medicine_checkin_date", key(now - day))
        assertEquals(0, MedicineStore.getTodayCheckedCount())
        // Water is a JSON map from day key to ml. Only yesterday's 900 is stored, so today reads
        // 0, and two adds give 200 + 250 = 450.
        MMKVStore.putString("water_intake_map", "{\"${key(now - day)}\":900}")
        assertEquals(0, WaterIntakeStore.getTodayWaterMl())
        WaterIntakeStore.addWater(200); WaterIntakeStore.addWater(250)
        assertEquals(450, WaterIntakeStore.getTodayWaterMl())
    }

    @Test
    fun vitalsLast7DaysHoldEachDaysLatest() {
        // Anchored at noon so shifts of a minute or of whole days stay inside the intended
        // calendar days.
        val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        fun bp(sys: Int, ts: Long) = VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = sys, diastolic = 80, createdAt = ts))
        // Seven days back is outside the window, which covers today and the six days before it.
        bp(150, noon - 7 * day)
        bp(140, noon - 6 * day)
        // Two readings on the same day: 122, taken a minute later, is the one kept.
        bp(121, noon - 2 * day - 60_000)
        bp(122, noon - 2 * day)
        VitalsStore.addVital(VitalsStore.VitalItem(type = "glucose", glucose = 5f, createdAt = noon - day))

        val map = VitalsStore.getLast7DaysByType("bp")
        assertEquals((6 downTo 0).map { key(now - it * day) }, map.keys.toList())
        // Traced oldest to newest: six days ago 140, two days ago 122, every other day null. The
        // glucose reading does not enter the bp map.
        assertEquals(listOf(140, null, null, null, 122, null, null), map.values.map { it?.systolic })
        // The only reading yesterday was glucose, so nothing counts for today until the bp added
        // next.
        assertFalse(VitalsStore.isAnyVitalRecordedToday())
        bp(118, now)
        assertEquals(listOf(118), VitalsStore.getTodayVitals().map { it.systolic })
    }

    @Test
    fun dietTodayIsMealsAndRecentIsMergedNewestFirst() {
        DietStore.addDietRecord(DietStore.DietRecord(mealType = "早餐", appetite = "正常", content = "", createdAt = now - day))
        DietStore.addPainRecord(DietStore.PainRecord(level = 1, part = "关节", createdAt = now))
        DietStore.addSleepRecord(DietStore.SleepRecord(quality = "好", hours = 8f, createdAt = now - 1))
        // Pain and sleep are from today and the meal from yesterday, yet this is false: only meals
        // count.
        assertFalse(DietStore.isAnyRecordedToday())   // the record tab counts only meals
        DietStore.addDietRecord(DietStore.DietRecord(mealType = "午餐", appetite = "偏少", content = "面条", createdAt = now - 2))
        assertTrue(DietStore.isAnyRecordedToday())

        // Merged across meals, pain and sleep by time, newest first: pain at now, sleep at now-1,
        // lunch at now-2. The limit of 3 drops yesterday's breakfast.
        val recent = DietStore.getRecentRecords(3)
        assertEquals(listOf("疼痛（关节）", "睡眠", "午餐"), recent.map { it.title })
        assertEquals(listOf("程度 1", "好，8.0 小时", "食欲偏少，面条"), recent.map { it.subtitle })
    }
}
