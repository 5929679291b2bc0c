package com.privifen.eldercaremanager.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.home.EmergencyContactActivity
import com.privifen.eldercaremanager.ui.main.home.EmergencyContactEditActivity
import com.privifen.eldercaremanager.ui.main.home.WeeklyReportActivity
import com.privifen.eldercaremanager.ui.profile.ProfileViewActivity
import com.privifen.eldercaremanager.ui.widget.TabFragmentShell
import com.privifen.eldercaremanager.util.ProfileStore
import com.privifen.eldercaremanager.util.RoutineStore

/**
 * 长辈（底部 Tab）：长辈姓名与资料入口、紧急联系人、护理周报、作息卡片。
 */
class ProfileFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = TabFragmentShell.inflateWrapped(
        inflater,
        container,
        R.layout.fragment_profile,
        R.drawable.bg_tab_profile,
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.pf_edit).setOnClickListener {
            startActivity(Intent(requireContext(), ProfileViewActivity::class.java))
        }
        view.findViewById<View>(R.id.pf_sec_contacts).setOnClickListener {
            startActivity(Intent(requireContext(), EmergencyContactActivity::class.java))
        }
        view.findViewById<View>(R.id.pf_contacts_add).setOnClickListener {
            startActivity(Intent(requireContext(), EmergencyContactEditActivity::class.java))
        }
        view.findViewById<View>(R.id.pf_tool_weekly).setOnClickListener {
            startActivity(Intent(requireContext(), WeeklyReportActivity::class.java))
        }
        // The sheet saves the routine and logs today's hit; the card is re-read right after.
        view.findViewById<View>(R.id.pf_routine_edit).setOnClickListener {
            RoutineEditSheet.show(this) { refresh(view) }
        }
        refresh(view)
    }

    override fun onResume() {
        super.onResume()
        view?.let { refresh(it) }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing a hidden tab does not call onResume, so becoming visible refreshes too.
        if (!hidden) view?.let { refresh(it) }
    }

    private fun refresh(view: View) {
        val name = ProfileStore.getName()
        view.findViewById<TextView>(R.id.pf_name).text =
            if (name.isBlank()) getString(R.string.profile_empty_name) else name

        val cfg = RoutineStore.getConfig()
        view.findViewById<TextView>(R.id.pf_routine_summary).text =
            getString(R.string.routine_summary_fmt, cfg.wake, cfg.nap, cfg.sleep)
        view.findViewById<ProgressBar>(R.id.pf_routine_progress).progress = RoutineStore.weekRate()
    }
}
