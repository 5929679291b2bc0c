/*
 * Tests AppointmentStore's date handling. isValidDate accepts only real calendar days written
 * strictly as four-digit year, two-digit month and two-digit day. daysDiff counts whole calendar
 * days from today, also across daylight-saving changes. pending keeps only valid dates from today
 * on, soonest first, while all still returns every stored item, valid or not.
 */
package com.privifen.eldercaremanager.util

import com.privifen.eldercaremanager.util.AppointmentStore.AppointmentItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ScheduleStoresTest {

    @Test
    fun isValidDateTakesOnlyRealDaysInStrictForm() {
        assertTrue(AppointmentStore.isValidDate("2028-02-29"))
        // Each rejected string breaks one rule: an impossible day, a month past 12, a missing
        // leading zero, a short year, a wrong separator, trailing text, a letter, or nothing at
        // all.
        for (bad in listOf("2027-02-29", "2026-13-01", "2026-04-31", "2026-1-05", "26-01-05",
                "2026/01/05", "2026-01-05 ", "2026-01-0a", "")) {
            assertFalse(bad, AppointmentStore.isValidDate(bad))
        }
    }

    @Test
    fun daysDiffCountsCalendarDaysAcrossDaylightSaving() {
        // The default zone is restored in finally, so later tests do not run under a changed zone.
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
            val today = LocalDate.now()
            // Under a zone with daylight saving, 200-day offsets cross a clock change. The day
            // count must still equal the offset.
            for (off in listOf(0L, 1L, -1L, -200L, 200L)) {
                assertEquals(off.toInt(), AppointmentStore.daysDiff(today.plusDays(off).toString()))
            }
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun pendingDropsPastAndUnreadableDatesAndSortsSoonestFirst() {
        val today = LocalDate.now()
        // Six dates: two far-future days, today, yesterday, an impossible day and plain text.
        for (d in listOf("2099-01-02", today.toString(), "2098-12-31", today.minusDays(1).toString(), "2099-02-30", "下周")) {
            AppointmentStore.addAppointment(AppointmentItem(date = d))
        }
        // Yesterday and the two unreadable dates are left out. Today counts as pending, and the
        // rest sort by ascending date.
        assertEquals(listOf(today.toString(), "2098-12-31", "2099-01-02"), AppointmentStore.pending.map { it.date })
        assertEquals(6, AppointmentStore.all.size)
    }
}
