/*
 * Shows a bottom sheet that collects one care observation from chip groups, a pain slider and two
 * text fields, then saves it to ObservationStore. RecordChipHelper builds the chips from localized
 * labels when the view is created. On save, the same helper reads back the checked chip texts, so
 * the stored values are the display strings. Mood, appetite, activity and at least one focus tag
 * must be chosen before anything is saved. After a save the caller's callback runs and the sheet
 * dismisses itself.
 */
package com.privifen.eldercaremanager.ui.main.record

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.ChipGroup
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.AppSnackbar
import com.privifen.eldercaremanager.util.ObservationStore

class ObservationSheet : BottomSheetDialogFragment() {

    /**
     * Callback run after a successful save. It is kept in a plain field, not in fragment
     * arguments, so it is set only through onSaved on the instance that the companion's show
     * creates.
     */
    private var onSaved: (() -> Unit)? = null

    /**
     * Stores the callback and returns this, so it can be chained before show.
     */
    fun onSaved(block: () -> Unit): ObservationSheet {
        onSaved = block
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_observation, container, false).also { v ->
        val ctx = requireContext()
        val cgMood        = v.findViewById<ChipGroup>(R.id.bs_obs_mood)
        val cgAppetite    = v.findViewById<ChipGroup>(R.id.bs_obs_appetite)
        val cgActivity    = v.findViewById<ChipGroup>(R.id.bs_obs_activity)
        val cgFocus       = v.findViewById<ChipGroup>(R.id.bs_obs_focus)
        val cgSleep       = v.findViewById<ChipGroup>(R.id.bs_obs_sleep)
        val cgConscious   = v.findViewById<ChipGroup>(R.id.bs_obs_conscious)
        val cgExcretion   = v.findViewById<ChipGroup>(R.id.bs_obs_excretion)
        // Each group is cleared and refilled with one checkable chip per label, in list order.
        // Only focus is filled in multi-choice mode, so several tags can be checked there.
        RecordChipHelper.fillSingleChoice(cgMood,     moodLabels(ctx),     ctx)
        RecordChipHelper.fillSingleChoice(cgAppetite, appetiteLabels(ctx), ctx)
        RecordChipHelper.fillSingleChoice(cgActivity, activityLabels(ctx), ctx)
        RecordChipHelper.fillMultiChoice (cgFocus,    focusLabels(ctx),    ctx)
        RecordChipHelper.fillSingleChoice(cgSleep,    sleepLabels(ctx),    ctx)
        RecordChipHelper.fillSingleChoice(cgConscious, consciousLabels(ctx), ctx)
        RecordChipHelper.fillSingleChoice(cgExcretion, excretionLabels(ctx), ctx)
        val seekPain   = v.findViewById<SeekBar>(R.id.bs_obs_pain_seek)
        val tvPainVal  = v.findViewById<TextView>(R.id.bs_obs_pain_label)
        // Starts the slider at zero and writes the label directly, because the listener below
        // fires only on later changes.
        seekPain.progress = 0
        tvPainVal.text = getString(R.string.rj_obs_pain_fmt, 0)
        seekPain.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Updates the label for both drags and programmatic changes, since the fromUser flag u
            // is ignored.
            override fun onProgressChanged(seek: SeekBar, p: Int, u: Boolean) {
                tvPainVal.text = getString(R.string.rj_obs_pain_fmt, p)
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        val etNote = v.findViewById<EditText>(R.id.bs_obs_note)
        val etSkin = v.findViewById<EditText>(R.id.bs_obs_skin)
        // Validates in two stages: the three core single choices first, then the focus tags. Each
        // stage shows its own snackbar and returns early, without saving or dismissing.
        v.findViewById<View>(R.id.bs_obs_save).setOnClickListener {
            val mood     = RecordChipHelper.selectedSingle(cgMood)
            val appetite = RecordChipHelper.selectedSingle(cgAppetite)
            val activity = RecordChipHelper.selectedSingle(cgActivity)
            if (mood == null || appetite == null || activity == null) {
                AppSnackbar.show(v, getString(R.string.rj_obs_require_core)); return@setOnClickListener
            }
            val focus = RecordChipHelper.selectedMulti(cgFocus)
            if (focus.isEmpty()) {
                AppSnackbar.show(v, getString(R.string.rj_obs_require_focus)); return@setOnClickListener
            }
            // An optional single choice that is left unchecked becomes an empty string, and both
            // text fields are trimmed. painLevel is the raw slider progress, so 0 is saved if the
            // slider was never moved.
            ObservationStore.add(ObservationStore.Observation(
                mood            = mood,
                appetite        = appetite,
                activity        = activity,
                note            = etNote.text.toString().trim(),
                focusTags       = focus,
                sleepQuality    = RecordChipHelper.selectedSingle(cgSleep).orEmpty(),
                painLevel       = seekPain.progress,
                consciousness   = RecordChipHelper.selectedSingle(cgConscious).orEmpty(),
                excretion       = RecordChipHelper.selectedSingle(cgExcretion).orEmpty(),
                skinNote        = etSkin.text.toString().trim()
            ))
            // The snackbar is shown on the sheet's own view, then the callback runs, then dismiss,
            // so the host is notified before the sheet closes.
            AppSnackbar.show(v, getString(R.string.record_observation_saved))
            onSaved?.invoke()
            dismiss()
        }
    }

    companion object {
        fun show(host: Fragment, onSaved: () -> Unit) {
            // Each call builds a new sheet and shows it on the host's parentFragmentManager under
            // the tag obs_sheet.
            ObservationSheet().onSaved(onSaved).show(host.parentFragmentManager, "obs_sheet")
        }
        /**
         * The order of labels in these lists is the chip order on screen. The label strings
         * themselves are what selectedSingle and selectedMulti return and what gets stored.
         */
        private fun moodLabels(ctx: Context) = listOf(
            ctx.getString(R.string.records_observation_chip_mood_calm),
            ctx.getString(R.string.records_observation_chip_mood_happy),
            ctx.getString(R.string.records_observation_chip_mood_tired),
            ctx.getString(R.string.records_observation_chip_mood_anxious),
            ctx.getString(R.string.records_observation_chip_mood_low)
        )
        private fun appetiteLabels(ctx: Context) = listOf(
            ctx.getString(R.string.records_observation_chip_appetite_normal),
            ctx.getString(R.string.records_observation_chip_appetite_low),
            ctx.getString(R.string.records_observation_chip_appetite_good),
            ctx.getString(R.string.records_observation_chip_appetite_refuse)
        )
        private fun activityLabels(ctx: Context) = listOf(
            ctx.getString(R.string.records_observation_chip_activity_self),
            ctx.getString(R.string.records_observation_chip_activity_assist),
            ctx.getString(R.string.records_observation_chip_activity_sedentary),
            ctx.getString(R.string.records_observation_chip_activity_bed)
        )
        private fun focusLabels(ctx: Context) = listOf(
            ctx.getString(R.string.rj_obs_focus_sleep),
            ctx.getString(R.string.rj_obs_focus_pain),
            ctx.getString(R.string.rj_obs_focus_excretion),
            ctx.getString(R.string.rj_obs_focus_skin),
            ctx.getString(R.string.rj_obs_focus_cognition),
            ctx.getString(R.string.rj_obs_focus_social)
        )
        private fun sleepLabels(ctx: Context) = listOf(
            ctx.getString(R.string.diet_sleep_quality_good),
            ctx.getString(R.string.diet_sleep_quality_normal),
            ctx.getString(R.string.diet_sleep_quality_poor),
            ctx.getString(R.string.diet_sleep_quality_insomnia)
        )
        private fun consciousLabels(ctx: Context) = listOf(
            ctx.getString(R.string.rj_obs_conscious_clear),
            ctx.getString(R.string.rj_obs_conscious_drowsy),
            ctx.getString(R.string.rj_obs_conscious_confused)
        )
        private fun excretionLabels(ctx: Context) = listOf(
            ctx.getString(R.string.rj_obs_excretion_normal),
            ctx.getString(R.string.rj_obs_excretion_constipation),
            ctx.getString(R.string.rj_obs_excretion_incontinence)
        )
    }
}
