/*
 * Tests small MMKV-backed stores and flags directly through their public calls. CareFlowStore
 * keeps a per-flow state for today, with checked indices and a note, plus a seven-day count map
 * that begins with today. CarePlanStore and HandoverStore add items newest first and delete by id.
 * ShiftTaskStore keeps checked task ids per date. The two prefs objects are plain flags.
 * FamilyCircleStore serves default members until a list is stored and falls back to them when the
 * stored JSON cannot be read.
 */
package com.privifen.eldercaremanager.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stores whose public calls no screen makes. */
@RunWith(RobolectricTestRunner::class)
class UnscreenedStoresTest {

    @Test
    fun careFlowChecksAndNoteKeepEachOtherAndCountTodayFirst() {
        // Checks 0 and 2, writes a note, then unchecks 0. Index 2 and the note must both survive
        // the later changes.
        CareFlowStore.toggleCheck("night", 0, true)
        CareFlowStore.toggleCheck("night", 2, true)
        CareFlowStore.saveNote("night", "夜里起身两次")
        CareFlowStore.toggleCheck("night", 0, false)
        val state = CareFlowStore.getTodayState("night")
        assertEquals(setOf(2), state.checkedIndices)
        assertEquals("夜里起身两次", state.note)
        // Flows are kept apart: marks on "night" leave "morning" at 0.
        assertEquals(0, CareFlowStore.getTodayCheckedCount("morning"))
        val week = CareFlowStore.getLast7DaysCheckedCount("night")
        // The map runs from today backwards, so today's single check is the first value and its
        // key equals the state's date.
        assertEquals(listOf(1, 0, 0, 0, 0, 0, 0), week.values.toList())
        assertEquals(state.date, week.keys.first())
    }

    @Test
    fun carePlanAndHandoverAddNewestFirstAndDeleteOnlyTheGivenId() {
        // Same name, different period, so deleteItem must remove by id, not by name.
        val a = CarePlanStore.CareItem(name = "翻身", period = "早晨")
        val b = CarePlanStore.CareItem(name = "翻身", period = "睡前")
        CarePlanStore.addItem(a); CarePlanStore.addItem(b)
        assertEquals(listOf(b, a), CarePlanStore.getAllItems())
        CarePlanStore.deleteItem(b.id)
        assertEquals(listOf(a), CarePlanStore.getAllItems())

        val h1 = HandoverStore.HandoverRecord(caregiverName = "小刘", keyPoints = "血压偏高")
        val h2 = HandoverStore.HandoverRecord(keyPoints = "午饭吃得少")
        HandoverStore.addRecord(h1); HandoverStore.addRecord(h2)
        assertEquals(listOf(h2, h1), HandoverStore.getAllRecords())
        HandoverStore.deleteRecord(h2.id)
        assertEquals(listOf(h1), HandoverStore.getAllRecords())
        assertEquals(1, HandoverStore.getCount())
    }

    @Test
    fun shiftTasksAreKeptPerDay() {
        // toggleChecked returns the new state: true when it checks an id, false when it unchecks
        // one.
        assertTrue(ShiftTaskStore.toggleChecked("2024-05-01", "medicine"))
        ShiftTaskStore.setChecked("2024-05-01", "diet", true)
        ShiftTaskStore.setChecked("2024-05-02", "vitals", true)
        assertFalse(ShiftTaskStore.toggleChecked("2024-05-01", "diet"))
        assertEquals(setOf("medicine"), ShiftTaskStore.getCheckedIds("2024-05-01"))
        // clearDate empties only that day; the other day's check stays.
        ShiftTaskStore.clearDate("2024-05-01")
        assertEquals(0, ShiftTaskStore.getCheckedCount("2024-05-01"))
        assertTrue(ShiftTaskStore.isChecked("2024-05-02", "vitals"))
    }

    @Test
    fun onboardingAndPrivacyFlags() {
        // Both flags start false in a fresh test, and reset() returns privacy to not agreed.
        assertFalse(OnboardingPrefs.isCompleted())
        OnboardingPrefs.markCompleted()
        assertTrue(OnboardingPrefs.isCompleted())
        assertFalse(PrivacyPrefs.isAgreed())
        PrivacyPrefs.markAgreed()
        assertTrue(PrivacyPrefs.isAgreed())
        PrivacyPrefs.reset()
        assertFalse(PrivacyPrefs.isAgreed())
    }

    @Test
    fun familyCircleReadsStoredMembersAndFallsBackOnBadData() {
        // With no stored list, getAll returns three default members.
        assertEquals(3, FamilyCircleStore.getAll().size)
        // A stored JSON array of name, role and permission objects replaces the defaults entirely.
        MMKVStore.putString("family_circle_list", "[{\"name\":\"王阿姨\",\"role\":\"护工\",\"permission\":\"只读\"}]")
        assertEquals(listOf(FamilyMember("王阿姨", "护工", "只读")), FamilyCircleStore.getAll())
        // Malformed JSON makes getAll fall back to the default list.
        MMKVStore.putString("family_circle_list", "{broken")
        assertEquals("张女士", FamilyCircleStore.getAll().first().name)
    }
}
