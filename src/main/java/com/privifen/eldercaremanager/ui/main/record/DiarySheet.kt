/*
 * Bottom sheet for writing one diary entry. It fills the type, mood and follow-up chip groups and
 * tracks a local sync toggle. On save it validates the choices and text, optionally passes the
 * mood to TodayMoodStore, and stores a JournalEntry dated JournalEntryStore.today(). It then
 * notifies the caller and dismisses itself. The save callback is attached through onSaved before
 * showing, as the companion show does.
 */
package com.privifen.eldercaremanager.ui.main.record

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.ChipGroup
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.AppSnackbar
import com.privifen.eldercaremanager.util.JournalEntry
import com.privifen.eldercaremanager.util.JournalEntryStore
import com.privifen.eldercaremanager.util.TodayMoodStore

class DiarySheet : BottomSheetDialogFragment() {

    /**
     * Callback run after a successful save; when null, nobody is notified.
     */
    private var onSaved: (() -> Unit)? = null
    /**
     * Flipped by each tap on the sync label and starts off for every new sheet instance.
     */
    private var syncMood = false

    /**
     * Returns this so the callback can be chained between construction and show.
     */
    fun onSaved(block: () -> Unit): DiarySheet { onSaved = block; return this }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val v = inflater.inflate(R.layout.bottom_sheet_diary, container, false)
        val ctx = requireContext()

        val typeChips = v.findViewById<ChipGroup>(R.id.bs_diary_type)
        val moodChips = v.findViewById<ChipGroup>(R.id.bs_diary_mood)
        val followChips = v.findViewById<ChipGroup>(R.id.bs_diary_follow)
        RecordChipHelper.fillSingleChoice(typeChips, typeLabels(ctx), ctx)
        RecordChipHelper.fillSingleChoice(moodChips, moodLabels(ctx), ctx)
        RecordChipHelper.fillMultiChoice(followChips, followLabels(ctx), ctx)

        val summary = v.findViewById<EditText>(R.id.bs_diary_summary)
        val detail = v.findViewById<EditText>(R.id.bs_diary_detail)
        val syncTv = v.findViewById<TextView>(R.id.bs_diary_sync_mood)

        // Keeps the label background in step with syncMood; it runs once at setup and again after
        // each tap.
        fun refreshSyncUi() {
            syncTv.setBackgroundResource(
                if (syncMood) R.drawable.bg_theme_segment_selected else R.drawable.bg_theme_segment_unselected,
            )
        }

        syncTv.setOnClickListener {
            syncMood = !syncMood
            refreshSyncUi()
        }
        refreshSyncUi()

        v.findViewById<View>(R.id.bs_diary_save).setOnClickListener {
            val type = RecordChipHelper.selectedSingle(typeChips)
            val mood = RecordChipHelper.selectedSingle(moodChips)
            val s = summary.text.toString().trim()
            val d = detail.text.toString().trim()
            // A type and a mood must both be picked before any text length is checked.
            if (type == null || mood == null) {
                AppSnackbar.show(v, getString(R.string.rj_diary_require_type_mood))
                return@setOnClickListener
            }
            // Content passes if either trimmed field is long enough. A 4-character summary with an
            // empty detail passes, as does an empty summary with an 8-character detail. A
            // 3-character summary with a 7-character detail fails.
            if (s.length < 4 && d.length < 8) {
                AppSnackbar.show(v, getString(R.string.rj_diary_require_content))
                return@setOnClickListener
            }
            val follow = RecordChipHelper.selectedMulti(followChips)
            // Only when sync is on is the mood passed to TodayMoodStore.toggle, before the entry
            // is stored. The entry records the sync state in syncMood.
            if (syncMood) TodayMoodStore.toggle(mood)
            JournalEntryStore.add(
                JournalEntry(
                    date = JournalEntryStore.today(),
                    type = type,
                    mood = mood,
                    summary = s,
                    detail = d,
                    followUps = follow,
                    syncMood = syncMood,
                ),
            )
            // The snackbar is shown on the sheet view before dismiss. The caller's callback runs
            // only after the entry is stored, so it can reload the saved data.
            AppSnackbar.show(v, getString(R.string.rj_diary_saved))
            onSaved?.invoke()
            dismiss()
        }

        return v
    }

    companion object {
        fun show(host: Fragment, onSaved: () -> Unit) {
            // Uses the host's parent fragment manager under the tag "diary_sheet".
            DiarySheet().onSaved(onSaved).show(host.parentFragmentManager, "diary_sheet")
        }

        private fun typeLabels(ctx: Context) = listOf(
            ctx.getString(R.string.rj_diary_type_daily),
            ctx.getString(R.string.rj_diary_type_care),
            ctx.getString(R.string.rj_diary_type_incident),
            ctx.getString(R.string.rj_diary_type_family),
        )

        /**
         * Unlike the other two label lists, the mood labels are literal strings rather than string
         * resources.
         */
        private fun moodLabels(ctx: Context) = listOf("平静", "愉快", "疲累", "焦虑", "低落", "亢奋")

        private fun followLabels(ctx: Context) = listOf(
            ctx.getString(R.string.rj_diary_follow_meds),
            ctx.getString(R.string.rj_diary_follow_vitals),
            ctx.getString(R.string.rj_diary_follow_visit),
            ctx.getString(R.string.rj_diary_follow_supply),
        )
    }
}
