/*
 * Shows one step of the room route: the current room's label, the next room's label and a done
 * button. The button marks the room done in RoomRouteStore and asks the hosting
 * RoomRouteGuideActivity to move on. The room comes from the arguments that newInstance sets.
 */
package com.privifen.eldercaremanager.ui.main.room

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.RoomRouteStore

class RoomRouteFragment : Fragment() {

    companion object {
        const val ARG_ROOM = "room"

        fun newInstance(roomId: String) = RoomRouteFragment().apply {
            arguments = Bundle().apply { putString(ARG_ROOM, roomId) }
        }
    }

    /**
     * Maps room ids to labels. An unknown current room shows the living label, and an unknown next
     * room shows the bed label.
     */
    private val labels = mapOf(
        "living" to R.string.guidelines_section_living,
        "bedroom" to R.string.guidelines_section_bedroom,
        "bathroom" to R.string.guidelines_section_bathroom,
        "bed" to R.string.room_space_bed
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_room_route, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no argument, the route's next room is shown. nextRoom(roomId) then gives the room
        // after it.
        val roomId = arguments?.getString(ARG_ROOM) ?: RoomRouteStore.nextRoom()
        val nextRoom = RoomRouteStore.nextRoom(roomId)

        view.findViewById<TextView>(R.id.rr_current).text = getString(labels[roomId] ?: R.string.guidelines_section_living)
        view.findViewById<TextView>(R.id.rr_next).text =
            getString(R.string.room_route_next_step, getString(labels[nextRoom] ?: R.string.room_space_bed))
        view.findViewById<ImageView>(R.id.rr_hero).setImageResource(R.drawable.img_tab_promo_duty)

        view.findViewById<TextView>(R.id.rr_done).setOnClickListener {
            // The store is updated even when the host is another activity. Only
            // RoomRouteGuideActivity gets advance called.
            RoomRouteStore.markDone(roomId)
            (activity as? RoomRouteGuideActivity)?.advance()
        }
    }
}
