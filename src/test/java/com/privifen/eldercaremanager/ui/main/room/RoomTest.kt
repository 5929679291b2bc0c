/*
 * Tests the room tab of MainActivity together with the room inspection checklist and the route
 * guide it opens. The main controller and the tab activity are lazy, so the first touch builds
 * MainActivity and switches to tab 4. follow() turns the intent the tab started into a running
 * activity and pauses the tab behind it. backToTab() resumes the tab so it can show what changed
 * while it was paused. Assertions read what the user sees by walking the view tree for visible
 * texts, and check RoomChecklistStore and RoomRouteStore directly.
 */
package com.privifen.eldercaremanager.ui.main.room

import android.app.Activity
import android.content.Intent
import android.view.*
import android.widget.*
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.MainActivity
import com.privifen.eldercaremanager.util.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RoomTest {

    /**
     * The controller is kept, not only the activity, so tests can pause and resume MainActivity.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val a by lazy { main.get().also { it.selectTab(4); ShadowLooper.idleMainLooper() } }

    /** Starts the activity the tab asked for, as the system would, with the tab paused behind it. */
    private fun <T : Activity> follow(cls: Class<T>): T {
        // Takes and removes the next started intent. A second call with no new start gets null and
        // fails on the component lookup.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        main.pause()
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun backToTab() { main.resume(); ShadowLooper.idleMainLooper() }

    /**
     * Opens the inspection for a room key directly, bypassing the tab, so a room can be completed
     * outside the route guide.
     */
    private fun inspect(room: String) = Robolectric.buildActivity(RoomInspectionActivity::class.java,
        Intent().putExtra(RoomInspectionActivity.EXTRA_ROOM, room)).setup().get()

    /**
     * Depth-first in child order. A hidden view drops its whole subtree, and TextView subclasses
     * such as buttons and edit fields count as text.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> v.kids().flatMap { texts(it) }
        else -> emptyList()
    }

    /**
     * Index of the card's position in the grid, which also fixes the room order used by the route
     * tests.
     */
    private fun card(i: Int) = a.findViewById<GridLayout>(R.id.room_grid).getChildAt(i)
    private fun hint() = a.findViewById<TextView>(R.id.room_route_hint).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Ids of checked items, in the order the store keeps them.
     */
    private fun done(room: String) = RoomChecklistStore.getItems(room).filter { it.done }.map { it.id }

    /** Rows of the grouped list, in order. */
    private fun groupRows(ri: Activity) = ri.findViewById<ViewGroup>(R.id.ri_groups).kids()
        .flatMap { it.findViewById<ViewGroup>(R.id.ig_body).kids() }

    private fun ViewGroup.kids() = (0 until childCount).map { getChildAt(it) }

    private fun swipeLeft(list: RecyclerView, position: Int) {
        ShadowLooper.idleMainLooper()
        // Idles first so the row at this position has a laid-out view holder. The gesture runs
        // along that row's vertical middle.
        val y = list.findViewHolderForAdapterPosition(position)!!.itemView.run { top + height / 2f }
        fun ev(action: Int, x: Int) = list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y, 0))
        ev(MotionEvent.ACTION_DOWN, list.width - 10)
        // For a 400 px wide list: down at 390, moves at 370, 330 … 10, then up at 0. That is a
        // full right-to-left drag.
        for (x in list.width - 30 downTo 0 step 40) ev(MotionEvent.ACTION_MOVE, x)
        ev(MotionEvent.ACTION_UP, 0)
        // One second of clock lets the swipe's settle animation finish before the store is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun gridCardOpensInspectionWhereTapTogglesAndSwipeOnlyMarksDone() {
        // Before any inspection, the second card shows three visible texts, ending with 0 of 3
        // checked.
        assertEquals(listOf("3", "卧室", "已查 0/3"), texts(card(1)))
        card(1).performClick()
        val ri = follow(RoomInspectionActivity::class.java)
        assertEquals("卧室", ri.text(R.id.ri_title))

        // A plain tap toggles: the second row becomes done, and a second tap clears it again.
        groupRows(ri)[1].performClick()
        assertEquals(listOf("b2"), done("bedroom"))
        groupRows(ri)[1].performClick()
        assertEquals(emptyList<String>(), done("bedroom"))

        val list = ri.findViewById<RecyclerView>(R.id.ri_swipe_list)
        swipeLeft(list, 2)
        // Two swipes on the third row still leave it done, so a swipe only marks done and never
        // undoes.
        swipeLeft(list, 2)
        assertEquals(listOf("b3"), done("bedroom"))
    }

    @Test
    fun longPressRowWritesTrimmedNoteShownUnderItsTitle() {
        val ctl = Robolectric.buildActivity(RoomInspectionActivity::class.java,
            Intent().putExtra(RoomInspectionActivity.EXTRA_ROOM, "bathroom")).setup()
        val ri = ctl.get()
        // Opened straight for "bathroom", the title is the generic inspect title rather than a
        // room name.
        assertEquals(ri.getString(R.string.room_inspect_title), ri.text(R.id.ri_title))
        // performLongClick returning true means the row consumed the long press. The note sheet is
        // then looked up by its "ri_note" tag.
        assertTrue(groupRows(ri)[0].performLongClick())
        ShadowLooper.idleMainLooper()
        val form = (ri.supportFragmentManager.findFragmentByTag("ri_note") as DialogFragment).requireView() as ViewGroup
        val views = form.kids()
        views.filterIsInstance<EditText>().single().setText("  防滑垫边角翘起 ")
        // Casting every direct child to TextView assumes the form holds only text views. single()
        // fails unless exactly one matches the confirm label.
        views.single { (it as TextView).text == ri.getString(R.string.record_confirm) }.performClick()
        ShadowLooper.idleMainLooper()

        // The note is stored trimmed and does not mark the item done. The row then shows its title
        // followed by the note.
        assertEquals("防滑垫边角翘起", RoomChecklistStore.getItems("bathroom")[0].note)
        assertEquals(emptyList<String>(), done("bathroom"))
        assertEquals(listOf("防滑垫就位", "防滑垫边角翘起"), texts(groupRows(ri)[0]))

        // Recreated (e.g. rotated) with the sheet open, the sheet has lost its callback and closes.
        groupRows(ri)[0].performLongClick()
        ShadowLooper.idleMainLooper()
        ctl.recreate()
        ShadowLooper.idleMainLooper()
        assertNull(ctl.get().supportFragmentManager.findFragmentByTag("ri_note"))
    }

    @Test
    fun completeMarksEveryItemAndTheRoomOnTheRoute() {
        a.findViewById<View>(R.id.room_open_checklist).performClick()
        val ri = follow(RoomInspectionActivity::class.java)
        assertEquals("客厅", ri.text(R.id.ri_title))
        // The first row is toggled on before completing, yet all three items end done, so
        // completing sets every item instead of toggling.
        groupRows(ri)[0].performClick()
        ri.findViewById<View>(R.id.ri_complete).performClick()

        assertEquals(listOf("l1", "l2", "l3"), done("living"))
        assertTrue(RoomChecklistStore.lastInspectAt("living") > 0)
        // Completing one of the four rooms gives 25.
        assertEquals(25, RoomRouteStore.progress())
        // Completing finishes the inspection, and the resumed tab shows the room fully checked.
        assertTrue(ri.isFinishing)
        backToTab()
        assertEquals(listOf("客厅", "已查 3/3"), texts(card(0)))
    }

    @Test
    fun routeGuideWalksRoomsInOrderAndClosesAtFullProgress() {
        a.findViewById<View>(R.id.room_mode_route).performClick()
        // In route mode the hint shows progress and the first room still to do.
        assertEquals("路线进度 0%，下一站：客厅", hint())
        // Route mode numbers the cards; the fourth card's second text carries its order prefix.
        assertEquals("4. 床边", texts(card(3))[1])
        val cta = a.findViewById<TextView>(R.id.room_open_checklist)
        assertEquals(a.getString(R.string.room_start_route), cta.text)
        cta.performClick()
        val guide = follow(RoomRouteGuideActivity::class.java)
        // The guide starts at the first room, so the next stop shown is the second room.
        assertEquals("下一站：卧室", guide.text(R.id.rr_next))

        // Each done adds 25 and moves the current room on. The guide finishes only after the
        // fourth room reaches 100.
        for ((room, progress) in listOf("客厅" to 25, "卧室" to 50, "卫生间" to 75, "床边" to 100)) {
            assertFalse(guide.isFinishing)
            assertEquals(room, guide.text(R.id.rr_current))
            guide.findViewById<View>(R.id.rr_done).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(progress, RoomRouteStore.progress())
        }
        assertTrue(guide.isFinishing)
        backToTab()
        // With every room done the next stop stays on the last room.
        assertEquals("路线进度 100%，下一站：床边", hint())
    }

    @Test
    fun routeCountsEachRoomOnceAndNextStopIsFirstUndoneRoom() {
        a.findViewById<View>(R.id.room_mode_route).performClick()
        // In route mode, a card opens the guide at that room instead of the inspection.
        card(2).performClick()
        val guide = follow(RoomRouteGuideActivity::class.java)
        assertEquals("卫生间", guide.text(R.id.rr_current))
        // The next stop is the first undone room in route order, not the room after the current
        // one.
        assertEquals("下一站：客厅", guide.text(R.id.rr_next))
        guide.findViewById<View>(R.id.rr_done).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(25, RoomRouteStore.progress())
        // After the bathroom is done, the guide moves to the first room still undone.
        assertEquals("客厅", guide.text(R.id.rr_current))

        // Completing the same room again does not move the route on.
        inspect("bathroom").findViewById<View>(R.id.ri_complete).performClick()
        assertEquals(25, RoomRouteStore.progress())
    }
}
