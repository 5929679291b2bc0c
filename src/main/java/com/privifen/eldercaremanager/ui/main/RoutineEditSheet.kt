/*
 * Bottom sheet, built entirely in code, that edits the wake, nap and bedtime times. It reads the
 * current RoutineConfig from RoutineStore and preloads one RangeSliderView per time. On confirm it
 * saves a new config, logs today in RoutineStore, runs the caller's callback and closes. The
 * callback is set through onSaved before show, as the companion show does.
 */
package com.privifen.eldercaremanager.ui.main

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.RangeSliderView
import com.privifen.eldercaremanager.util.RoutineConfig
import com.privifen.eldercaremanager.util.RoutineStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 修改作息时间 */
class RoutineEditSheet : BottomSheetDialogFragment() {

    /**
     * Held only in this field, so a sheet the system re-creates starts with null and the safe call
     * at save skips it.
     */
    private var onSaved: (() -> Unit)? = null

    /**
     * Returns this so it can chain straight into show.
     */
    fun onSaved(block: () -> Unit): RoutineEditSheet {
        onSaved = block
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val cfg = RoutineStore.getConfig()
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 40, 48, 48)
            background = ContextCompat.getDrawable(context, R.drawable.bg_dialog_rounded)
        }
        TextView(requireContext()).apply {
            text = getString(R.string.routine_edit)
            textSize = 18f
            setTextColor(ContextCompat.getColor(context, R.color.text_dark))
            root.addView(this)
        }

        val wakeSlider = RangeSliderView(requireContext()).apply {
            setMinutesFromTime(cfg.wake)
        }
        val napSlider = RangeSliderView(requireContext()).apply {
            setMinutesFromTime(cfg.nap)
        }
        val sleepSlider = RangeSliderView(requireContext()).apply {
            setMinutesFromTime(cfg.sleep)
        }
        // Each label is added just above its slider, in wake, nap, bedtime order.
        listOf("起床" to wakeSlider, "午睡" to napSlider, "就寝" to sleepSlider).forEach { (label, slider) ->
            TextView(requireContext()).apply {
                text = label
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                setPadding(0, 24, 0, 8)
                root.addView(this)
            }
            root.addView(slider)
        }
        TextView(requireContext()).apply {
            text = getString(R.string.record_confirm)
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_primary_action_btn)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setPadding(32, 28, 32, 28)
            setOnClickListener {
                // Arguments go in the same wake, nap, sleep order the sliders were loaded from.
                RoutineStore.saveConfig(
                    RoutineConfig(
                        wakeSlider.formatHm(),
                        napSlider.formatHm(),
                        sleepSlider.formatHm()
                    )
                )
                // Date key as year-month-day with zero-padded month and day, taken at the moment
                // confirm is tapped.
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                RoutineStore.logHit(today)
                // The callback runs after both store writes, so the host reads the saved config.
                onSaved?.invoke()
                dismiss()
            }
            root.addView(this)
        }
        return root
    }

    companion object {
        /**
         * Uses the host's parentFragmentManager, so the sheet is shown by the manager that holds
         * ProfileFragment.
         */
        fun show(host: ProfileFragment, onSaved: () -> Unit) {
            RoutineEditSheet().onSaved(onSaved).show(host.parentFragmentManager, "routine_edit")
        }
    }
}
