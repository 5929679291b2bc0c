/*
 * Shows a bottom sheet of actions for one of today's care tasks: mark it done, delay it, hand it
 * to someone else, or edit its note, each applied through TodayCareTaskStore. Callers go through
 * show, which binds the task, host fragment and change callback before the sheet is displayed.
 * bind must run before onCreateView, or the sheet draws an empty view. Done and delay are applied
 * at once, then the callback fires and the sheet closes. Transfer and note close the sheet first,
 * then open a BottomSheetForm on the host and fire the callback only when that form returns
 * values.
 */
package com.privifen.eldercaremanager.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.BottomSheetForm
import com.privifen.eldercaremanager.util.TodayCareTask
import com.privifen.eldercaremanager.util.TodayCareTaskStore

class TodayCareTaskSheet : BottomSheetDialogFragment() {
    /**
     * Set only by bind, not through arguments or saved state, so a sheet that the system rebuilds
     * starts with all three fields null.
     */
    private var task: TodayCareTask? = null
    private var host: WorkbenchFragment? = null
    private var onChanged: (() -> Unit)? = null

    /**
     * Returns this so show can chain binding and display in one expression.
     */
    fun bind(task: TodayCareTask, host: WorkbenchFragment, onChanged: () -> Unit): TodayCareTaskSheet {
        this.task = task
        this.host = host
        this.onChanged = onChanged
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no bound task this returns a blank view instead of throwing, which leaves an empty
        // sheet.
        val task = task ?: return View(requireContext())
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 40, 48, 48)
            background = ContextCompat.getDrawable(context, R.drawable.bg_dialog_rounded)
        }
        val title = TextView(requireContext()).apply {
            text = task.title
            textSize = 18f
            setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        }
        layout.addView(title)

        // Local helper for actions that apply at once: it runs the store call, then onChanged so
        // the host can refresh, then dismisses.
        fun addAction(resId: Int, action: () -> Unit) {
            layout.addView(TextView(requireContext()).apply {
                text = getString(resId)
                textSize = 15f
                setPadding(0, 36, 0, 0)
                setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                setOnClickListener {
                    action()
                    onChanged?.invoke()
                    dismiss()
                }
            })
        }

        addAction(R.string.today_task_action_done) {
            TodayCareTaskStore.markDone(task.id)
        }
        addAction(R.string.today_task_action_delay) {
            // The value 15 is handed to the store as is; its unit is set by
            // TodayCareTaskStore.delay.
            TodayCareTaskStore.delay(task.id, 15)
        }
        layout.addView(TextView(requireContext()).apply {
            text = getString(R.string.today_task_action_transfer)
            textSize = 15f
            setPadding(0, 36, 0, 0)
            setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
            setOnClickListener {
                // The sheet closes before the form opens, and the form is shown on the captured
                // host, not on this sheet.
                dismiss()
                // The form's first value becomes the assignee; an empty values list gives an empty
                // string. onChanged runs only after the form returns values.
                host?.let { h ->
                    BottomSheetForm.show(
                        h,
                        getString(R.string.today_task_action_transfer),
                        listOf(BottomSheetForm.Field(getString(R.string.today_task_assignee_hint))),
                    ) { values ->
                        TodayCareTaskStore.transfer(task.id, values.firstOrNull().orEmpty())
                        onChanged?.invoke()
                    }
                }
            }
        })
        layout.addView(TextView(requireContext()).apply {
            text = getString(R.string.today_task_action_note)
            textSize = 15f
            setPadding(0, 36, 0, 0)
            setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
            setOnClickListener {
                dismiss()
                // Same flow as transfer, except the single field is filled in with the task's
                // current note.
                host?.let { h ->
                    BottomSheetForm.show(
                        h,
                        getString(R.string.today_task_action_note),
                        listOf(BottomSheetForm.Field(getString(R.string.rj_empty_note), initial = task.note)),
                    ) { values ->
                        TodayCareTaskStore.setNote(task.id, values.firstOrNull().orEmpty())
                        onChanged?.invoke()
                    }
                }
            }
        })
        return layout
    }

    companion object {
        fun show(host: WorkbenchFragment, task: TodayCareTask, onChanged: () -> Unit) {
            // Shown on the host's parentFragmentManager under the tag "today_task".
            TodayCareTaskSheet().bind(task, host, onChanged).show(host.parentFragmentManager, "today_task")
        }
    }
}
