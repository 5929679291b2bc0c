/*
 * Hosts RoomRouteFragment in rr_host and swaps in a new one for each room until RoomRouteStore
 * reports progress of 100 or more, then closes.
 */
package com.privifen.eldercaremanager.ui.main.room

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.RoomRouteStore

class RoomRouteGuideActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ROOM = "room_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_route_guide)
        // Only on first creation; after recreation the fragment manager restores the current
        // fragment.
        if (savedInstanceState == null) {
            showRoom(intent.getStringExtra(EXTRA_ROOM))
        }
    }

    fun advance() {
        // The fragment calls markDone before advance, so this reads the store after the room is
        // marked.
        val next = RoomRouteStore.nextRoom()
        if (RoomRouteStore.progress() >= 100) {
            finish()
        } else {
            showRoom(next)
        }
    }

    private fun showRoom(roomId: String?) {
        // A null id falls back to the route's next room.
        val route = roomId ?: RoomRouteStore.nextRoom()
        supportFragmentManager.beginTransaction()
            .replace(R.id.rr_host, RoomRouteFragment.newInstance(route))
            .commit()
    }
}
