/*
 * Drives a daily care-record screen. It binds the views of one inflated layout, fills the
 * single-choice chip groups with localized labels, and routes each button or seek bar to a
 * handler. Each handler writes to one of the stores (observation, medicine, water, vitals, diet)
 * and then re-renders the affected section. Every render reads the stores fresh and rebuilds its
 * views, so the stores hold the only shared state and the fragment keeps no copy of the records.
 * Chip selections are saved and restored by their visible text. refreshAll runs after view
 * creation, on every resume and whenever the fragment is shown again, and most handlers re-run
 * renderCounter after a change so the completed-section tally stays in step.
 */
package com.privifen.eldercaremanager.ui.main

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.record.RecordChipHelper
import com.privifen.eldercaremanager.ui.widget.TabFragmentShell
import com.privifen.eldercaremanager.util.DietStore
import com.privifen.eldercaremanager.util.MedicineStore
import com.privifen.eldercaremanager.util.ObservationStore
import com.privifen.eldercaremanager.util.VitalsStore
import com.privifen.eldercaremanager.util.WaterIntakeStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordFragment : Fragment() {

    /**
     * Every view field below is assigned only in bindViews, which onViewCreated calls before
     * anything else touches them; reading one earlier throws UninitializedPropertyAccessException
     * because they are lateinit.
     */
    private lateinit var counter: TextView
    private lateinit var moodGroup: ChipGroup
    private lateinit var appetiteGroup: ChipGroup
    private lateinit var activityGroup: ChipGroup
    private lateinit var obsNote: EditText
    private lateinit var obsSave: TextView
    private lateinit var medContainer: LinearLayout
    private lateinit var medProgress: TextView
    private lateinit var medEmpty: TextView
    private lateinit var medAdd: TextView
    private lateinit var waterValue: TextView
    private lateinit var waterGoal: TextView
    private lateinit var waterProgress: ProgressBar
    private lateinit var waterReset: TextView
    private lateinit var waterAdd100: TextView
    private lateinit var waterAdd200: TextView
    private lateinit var waterAdd300: TextView
    private lateinit var waterAddCustom: TextView
    private lateinit var vitalsBp: View
    private lateinit var vitalsBpValue: TextView
    private lateinit var vitalsGlucose: View
    private lateinit var vitalsGlucoseValue: TextView
    private lateinit var dietMealGroup: ChipGroup
    private lateinit var dietAppetiteGroup: ChipGroup
    private lateinit var dietContent: EditText
    private lateinit var dietSave: TextView
    private lateinit var painLevel: TextView
    private lateinit var painSeek: SeekBar
    private lateinit var painPartGroup: ChipGroup
    private lateinit var painSave: TextView
    private lateinit var sleepQualityGroup: ChipGroup
    private lateinit var sleepHours: TextView
    private lateinit var sleepSeek: SeekBar
    private lateinit var sleepSave: TextView
    private lateinit var historyContainer: LinearLayout
    private lateinit var historyEmpty: TextView

    /**
     * Inflation is handed to TabFragmentShell with this tab's layout and background drawable;
     * bindViews looks up all of its IDs inside whatever view this returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TabFragmentShell.inflateWrapped(inflater, container, R.layout.fragment_record, R.drawable.bg_tab_record)

    /**
     * The order matters: views are bound before chips are built into their groups, listeners need
     * the bound views, and refreshAll comes last because restoring chip selections needs the chips
     * to exist. onResume calls refreshAll again right after this, so the first display renders
     * twice.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(view, R.drawable.img_tab_promo_med, R.string.tab_promo_med_title, R.string.tab_promo_med_subtitle)
        bindViews(view)
        buildStaticChips()
        wireListeners()
        refreshAll()
    }

    /**
     * Pure lookups with no side effects; a new section needs its field assigned here before any
     * render or listener uses it.
     */
    private fun bindViews(root: View) {
        counter = root.findViewById(R.id.rec_counter)

        moodGroup = root.findViewById(R.id.rec_mood_group)
        appetiteGroup = root.findViewById(R.id.rec_appetite_group)
        activityGroup = root.findViewById(R.id.rec_activity_group)
        obsNote = root.findViewById(R.id.rec_obs_note)
        obsSave = root.findViewById(R.id.rec_obs_save)

        medContainer = root.findViewById(R.id.rec_med_container)
        medProgress = root.findViewById(R.id.rec_med_progress)
        medEmpty = root.findViewById(R.id.rec_med_empty)
        medAdd = root.findViewById(R.id.rec_med_add)

        waterValue = root.findViewById(R.id.rec_water_value)
        waterGoal = root.findViewById(R.id.rec_water_goal)
        waterProgress = root.findViewById(R.id.rec_water_progress)
        waterReset = root.findViewById(R.id.rec_water_reset)
        waterAdd100 = root.findViewById(R.id.rec_water_add_100)
        waterAdd200 = root.findViewById(R.id.rec_water_add_200)
        waterAdd300 = root.findViewById(R.id.rec_water_add_300)
        waterAddCustom = root.findViewById(R.id.rec_water_add_custom)

        vitalsBp = root.findViewById(R.id.rec_vitals_bp)
        vitalsGlucose = root.findViewById(R.id.rec_vitals_glucose)
        vitalsBpValue = root.findViewById(R.id.rec_vitals_bp_value)
        vitalsGlucoseValue = root.findViewById(R.id.rec_vitals_glucose_value)

        dietMealGroup = root.findViewById(R.id.rec_meal_group)
        dietAppetiteGroup = root.findViewById(R.id.rec_diet_appetite_group)
        dietContent = root.findViewById(R.id.rec_diet_content)
        dietSave = root.findViewById(R.id.rec_diet_save)

        painLevel = root.findViewById(R.id.rec_pain_level)
        painSeek = root.findViewById(R.id.rec_pain_seek)
        painPartGroup = root.findViewById(R.id.rec_pain_part_group)
        painSave = root.findViewById(R.id.rec_pain_save)

        sleepQualityGroup = root.findViewById(R.id.rec_sleep_quality_group)
        sleepHours = root.findViewById(R.id.rec_sleep_hours)
        sleepSeek = root.findViewById(R.id.rec_sleep_seek)
        sleepSave = root.findViewById(R.id.rec_sleep_save)

        historyContainer = root.findViewById(R.id.rec_history_container)
        historyEmpty = root.findViewById(R.id.rec_history_empty)
    }

    /**
     * Chip labels come from string resources, and renderObservation later matches stored values
     * against these same labels by text. A value stored under another language, or under a string
     * that has since changed, finds no matching chip.
     */
    private fun buildStaticChips() {
        buildSingleGroup(
            moodGroup,
            listOf(
                R.string.records_observation_chip_mood_calm,
                R.string.records_observation_chip_mood_happy,
                R.string.records_observation_chip_mood_tired,
                R.string.records_observation_chip_mood_anxious,
                R.string.records_observation_chip_mood_low
            )
        )
        buildSingleGroup(
            appetiteGroup,
            listOf(
                R.string.records_observation_chip_appetite_normal,
                R.string.records_observation_chip_appetite_low,
                R.string.records_observation_chip_appetite_good,
                R.string.records_observation_chip_appetite_refuse
            )
        )
        buildSingleGroup(
            activityGroup,
            listOf(
                R.string.records_observation_chip_activity_self,
                R.string.records_observation_chip_activity_assist,
                R.string.records_observation_chip_activity_sedentary,
                R.string.records_observation_chip_activity_bed
            )
        )
        buildSingleGroup(
            dietMealGroup,
            listOf(R.string.record_meal_breakfast, R.string.record_meal_lunch, R.string.record_meal_dinner, R.string.record_meal_snack)
        )
        buildSingleGroup(
            dietAppetiteGroup,
            listOf(R.string.record_appetite_normal, R.string.record_appetite_low, R.string.record_appetite_good, R.string.record_appetite_refuse)
        )
        buildSingleGroup(
            painPartGroup,
            listOf(
                R.string.diet_pain_part_head,
                R.string.diet_pain_part_neck,
                R.string.diet_pain_part_back,
                R.string.diet_pain_part_joint,
                R.string.diet_pain_part_abdomen,
                R.string.diet_pain_part_other
            )
        )
        buildSingleGroup(
            sleepQualityGroup,
            listOf(
                R.string.diet_sleep_quality_good,
                R.string.diet_sleep_quality_normal,
                R.string.diet_sleep_quality_poor,
                R.string.diet_sleep_quality_insomnia
            )
        )
    }

    private fun buildSingleGroup(group: ChipGroup, options: List<Int>) {
        // The chip's visible text is also the value later saved to the stores.
        RecordChipHelper.fillSingleChoice(group, options.map { getString(it) }, requireContext())
    }

    /**
     * Connects each control to its handler; the handlers read the chip groups and seek bars at
     * click time, not at wiring time.
     */
    private fun wireListeners() {
        obsSave.setOnClickListener { saveObservation() }
        medAdd.setOnClickListener { showAddMedicineDialog() }
        waterReset.setOnClickListener { confirmResetWater() }
        waterAdd100.setOnClickListener { addWater(100) }
        waterAdd200.setOnClickListener { addWater(200) }
        waterAdd300.setOnClickListener { addWater(300) }
        waterAddCustom.setOnClickListener { promptCustomWater() }
        vitalsBp.setOnClickListener { showBpDialog() }
        vitalsGlucose.setOnClickListener { showGlucoseDialog() }
        dietSave.setOnClickListener { saveDiet() }
        painSave.setOnClickListener { savePain() }
        sleepSave.setOnClickListener { saveSleep() }

        // Shows the pain seek bar's value as it moves; progress goes straight into the format
        // string, so progress 4 shows as level 4.
        painSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                painLevel.text = getString(R.string.record_pain_level, progress)
            }
            override fun onStartTrackingTouch(seek: SeekBar?) {}
            override fun onStopTrackingTouch(seek: SeekBar?) {}
        })
        // Set by hand because the listener only fires on later changes; the label reads 0 until
        // the bar first moves.
        painLevel.text = getString(R.string.record_pain_level, 0)

        // Sleep progress counts whole hours and is converted to Float for the string's format
        // argument, e.g. progress 7 is passed as 7.0.
        sleepSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                sleepHours.text = getString(R.string.record_sleep_hours, progress.toFloat())
            }
            override fun onStartTrackingTouch(seek: SeekBar?) {}
            override fun onStopTrackingTouch(seek: SeekBar?) {}
        })
        sleepHours.text = getString(R.string.record_sleep_hours, 0f)
    }

    /**
     * Re-reads every store each time the fragment resumes so records changed elsewhere appear; it
     * also overwrites any unsaved chip choices and observation note with what is stored.
     */
    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    /**
     * Fragments switched with hide and show receive no onResume, so a tab that becomes visible
     * again refreshes here; hiding does nothing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshAll()
    }

    /**
     * Renders every section from the stores; the counter goes last but reads the stores itself, so
     * it does not depend on the other renders.
     */
    private fun refreshAll() {
        renderObservation()
        renderMedicine()
        renderWater()
        renderVitals()
        renderHistory()
        renderCounter()
    }

    /**
     * Counts how many of five daily sections are done, each through its own store query. Medicine
     * counts only when at least one medicine exists and all of today's check-ins are done; water
     * counts on any positive amount. The total of 5 is a literal, so a new section needs both a
     * new test here and a new total. Example: observation saved and 300 ml of water, nothing else,
     * gives 2 shown against 5.
     */
    private fun renderCounter() {
        var count = 0
        if (ObservationStore.isRecordedToday()) count++
        if (MedicineStore.hasMedicines() && MedicineStore.isTodayAllChecked()) count++
        if (WaterIntakeStore.getTodayWaterMl() > 0) count++
        if (VitalsStore.isAnyVitalRecordedToday()) count++
        if (DietStore.isAnyRecordedToday()) count++
        counter.text = getString(R.string.record_counter, count, 5)
    }

    /**
     * All three observation chip groups must have a selection; if any is missing, a toast is shown
     * and nothing is saved. The note is optional and trimmed, and a null text becomes an empty
     * string. After saving, refreshAll loads today's observation from the store back into the
     * form.
     */
    private fun saveObservation() {
        val mood = selectedChipText(moodGroup)
        val appetite = selectedChipText(appetiteGroup)
        val activity = selectedChipText(activityGroup)
        if (mood == null || appetite == null || activity == null) {
            Toast.makeText(requireContext(), R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        ObservationStore.add(
            ObservationStore.Observation(
                mood = mood,
                appetite = appetite,
                activity = activity,
                note = obsNote.text?.toString()?.trim().orEmpty()
            )
        )
        Toast.makeText(requireContext(), R.string.record_observation_saved, Toast.LENGTH_SHORT).show()
        refreshAll()
    }

    /**
     * Fills the form from today's stored observation, or clears every group and the note when
     * there is none. A stored value that matches no chip label leaves that group's current check
     * unchanged, since selectChipByText only checks a chip on a match.
     */
    private fun renderObservation() {
        val todayItem = ObservationStore.todayObservation()
        if (todayItem != null) {
            selectChipByText(moodGroup, todayItem.mood)
            selectChipByText(appetiteGroup, todayItem.appetite)
            selectChipByText(activityGroup, todayItem.activity)
            obsNote.setText(todayItem.note)
        } else {
            moodGroup.clearCheck()
            appetiteGroup.clearCheck()
            activityGroup.clearCheck()
            obsNote.setText("")
        }
    }

    /**
     * Builds the add-medicine form in code: name, dosage and four toggleable period pills. Their
     * state lives in selectedPeriods, which both the pill listeners and the save callback capture.
     */
    private fun showAddMedicineDialog() {
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        val nameInput = EditText(requireContext()).apply {
            hint = getString(R.string.medication_add_name_hint)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val dosageInput = EditText(requireContext()).apply {
            hint = getString(R.string.medication_add_dosage_hint)
            inputType = InputType.TYPE_CLASS_TEXT
        }

        val periodRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Indices 0 to 3 line up with periodLabels and with the four period fields set on save;
        // reordering one list without the others would store the wrong periods.
        val selectedPeriods = booleanArrayOf(false, false, false, false)
        val periodLabels = listOf(
            getString(R.string.medication_period_morning),
            getString(R.string.medication_period_noon),
            getString(R.string.medication_period_evening),
            getString(R.string.medication_period_night)
        )
        val pills = periodLabels.mapIndexed { index, label ->
            TextView(requireContext()).apply {
                text = label
                setPadding(dp(12), dp(6), dp(12), dp(6))
                setBackgroundResource(R.drawable.bg_med_pill_unchecked)
                setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
                textSize = 13f
                gravity = Gravity.CENTER
                isClickable = true
                // Each tap flips that period's flag and repaints the pill from the new value, so
                // background and text colour always follow selectedPeriods.
                setOnClickListener {
                    selectedPeriods[index] = !selectedPeriods[index]
                    setBackgroundResource(
                        if (selectedPeriods[index]) R.drawable.bg_med_pill_checked
                        else R.drawable.bg_med_pill_unchecked
                    )
                    setTextColor(
                        resources.getColor(
                            if (selectedPeriods[index]) R.color.theme_segment_selected_text
                            else R.color.text_gray,
                            requireContext().theme
                        )
                    )
                }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(6) }
            }
        }
        pills.forEach { periodRow.addView(it) }

        val periodLabel = TextView(requireContext()).apply {
            text = getString(R.string.medication_add_periods_label)
            setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        }

        container.addView(nameInput)
        container.addView(dosageInput)
        container.addView(periodLabel)
        container.addView(periodRow)

        // A name is required and at least one period must be picked; dosage may be empty. An
        // AlertDialog button dismisses the dialog after its listener runs, so on a failed check
        // the entered values are lost and the dialog must be reopened.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.medication_add_btn)
            .setView(container)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.medication_add_save) { _, _ ->
                val name = nameInput.text.toString().trim()
                if (name.isBlank()) {
                    Toast.makeText(requireContext(), R.string.medication_toast_name_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (selectedPeriods.none { it }) {
                    Toast.makeText(requireContext(), R.string.medication_toast_period_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                MedicineStore.addMedicine(
                    MedicineStore.MedicineItem(
                        name = name,
                        dosage = dosageInput.text.toString().trim(),
                        periodMorning = selectedPeriods[0],
                        periodNoon = selectedPeriods[1],
                        periodEvening = selectedPeriods[2],
                        periodNight = selectedPeriods[3]
                    )
                )
                Toast.makeText(requireContext(), R.string.medication_toast_saved, Toast.LENGTH_SHORT).show()
                // Only the medicine list and the counter are refreshed, because no other section
                // reads the medicine store.
                renderMedicine()
                renderCounter()
            }
            .show()
    }

    /**
     * Rebuilds the whole list from the store on every call, removing old rows first so repeated
     * renders never duplicate them. An empty list hides the container and the progress line and
     * shows the empty message instead. The progress text uses the store's own checked and total
     * counts for today.
     */
    private fun renderMedicine() {
        val medicines = MedicineStore.getMedicineList()
        medContainer.removeAllViews()
        if (medicines.isEmpty()) {
            medEmpty.visibility = View.VISIBLE
            medContainer.visibility = View.GONE
            medProgress.visibility = View.GONE
            return
        }
        medEmpty.visibility = View.GONE
        medContainer.visibility = View.VISIBLE
        medProgress.visibility = View.VISIBLE
        val checked = MedicineStore.getTodayCheckedCount()
        val total = MedicineStore.getTodayTotalCount()
        medProgress.text = getString(R.string.record_medicine_progress, checked, total)

        medicines.forEach { item ->
            val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_record_medicine_row, medContainer, false)
            row.findViewById<TextView>(R.id.rec_med_name).text = item.name
            val dosageView = row.findViewById<TextView>(R.id.rec_med_dosage)
            // A blank dosage hides its view rather than leaving an empty line in the row.
            dosageView.text = if (item.dosage.isBlank()) "" else item.dosage
            dosageView.visibility = if (item.dosage.isBlank()) View.GONE else View.VISIBLE
            // Deleting asks for confirmation; item is captured from this iteration, so the dialog
            // acts on this row's own id and then rebuilds the list without it.
            row.findViewById<View>(R.id.rec_med_delete).setOnClickListener {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.record_medicine_delete_title)
                    .setMessage(getString(R.string.record_medicine_delete_msg, item.name))
                    .setNegativeButton(R.string.record_cancel, null)
                    .setPositiveButton(R.string.record_confirm) { _, _ ->
                        MedicineStore.deleteMedicine(item.id)
                        Toast.makeText(requireContext(), R.string.record_medicine_deleted, Toast.LENGTH_SHORT).show()
                        renderMedicine()
                        renderCounter()
                    }
                    .show()
            }
            // Cleared before adding so that only the pills built below remain in the row.
            val periodRow = row.findViewById<LinearLayout>(R.id.rec_med_periods)
            periodRow.removeAllViews()
            // The second value is the period key the medicine store checks in under.
            val periods = listOf(
                R.string.record_period_morning to "早晨",
                R.string.record_period_noon to "午间",
                R.string.record_period_evening to "晚间",
                R.string.record_period_night to "睡前"
            )
            // Each key is matched to its period flag. The literals in this when must equal those
            // in the list above, or the period falls through to false and is never shown. Only
            // enabled periods get a pill, so a medicine with only the first and last flags set
            // shows two pills.
            periods.forEach { (labelRes, key) ->
                val enabled = when (key) {
                    "早晨" -> item.periodMorning
                    "午间" -> item.periodNoon
                    "晚间" -> item.periodEvening
                    "睡前" -> item.periodNight
                    else -> false
                }
                if (!enabled) return@forEach
                // The checked state comes from the store for this medicine id and period key, and
                // it picks both the pill's background and its text colour.
                val periodChecked = MedicineStore.isPeriodChecked(item.id, key)
                val pill = TextView(requireContext()).apply {
                    val padH = resources.getDimensionPixelSize(R.dimen.rec_period_padding_h)
                    val padV = resources.getDimensionPixelSize(R.dimen.rec_period_padding_v)
                    setPadding(padH, padV, padH, padV)
                    setBackgroundResource(
                        if (periodChecked) R.drawable.bg_med_pill_checked else R.drawable.bg_med_pill_unchecked
                    )
                    setTextColor(
                        resources.getColor(
                            if (periodChecked) R.color.theme_segment_selected_text else R.color.text_gray,
                            requireContext().theme
                        )
                    )
                    text = getString(labelRes)
                    textSize = 11f
                    gravity = Gravity.CENTER
                    isClickable = true
                    // A tap toggles the check-in in the store and rebuilds the entire list,
                    // replacing this pill instead of repainting it in place; the counter is
                    // refreshed because it depends on all check-ins being done.
                    setOnClickListener {
                        MedicineStore.toggleCheckin(item.id, key)
                        renderMedicine()
                        renderCounter()
                    }
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = dp(6) }
                }
                periodRow.addView(pill)
            }
            medContainer.addView(row)
        }
    }

    /**
     * The quick-add buttons pass 100, 200 or 300 ml; the store keeps the running total that
     * renderWater reads back.
     */
    private fun addWater(amountMl: Int) {
        WaterIntakeStore.addWater(amountMl)
        renderWater()
        renderCounter()
    }

    /**
     * Clearing today's water needs confirmation; cancel does nothing.
     */
    private fun confirmResetWater() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.record_water_reset_title)
            .setMessage(R.string.record_water_reset_msg)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.record_confirm) { _, _ ->
                WaterIntakeStore.resetToday()
                Toast.makeText(requireContext(), R.string.record_water_reset_done, Toast.LENGTH_SHORT).show()
                renderWater()
                renderCounter()
            }
            .show()
    }

    /**
     * Empty, non-numeric, zero or too-large-for-Int input all become 0 through toIntOrNull and the
     * fallback, and are rejected with a toast; for example, typing 250 adds 250 ml.
     */
    private fun promptCustomWater() {
        val input = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "ml"
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.workbench_quick_water)
            .setView(input)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.record_confirm) { _, _ ->
                val amount = input.text?.toString()?.trim()?.toIntOrNull() ?: 0
                if (amount > 0) {
                    WaterIntakeStore.addWater(amount)
                    renderWater()
                    renderCounter()
                } else {
                    Toast.makeText(requireContext(), R.string.record_vitals_invalid, Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    /**
     * The goal is a fixed 1500 ml. Percent is ml divided by goal times 100, capped at 100 and then
     * truncated: 600 ml gives 40, 1000 ml gives 66 (66.67 truncated), and 2000 ml gives 133,
     * capped to 100. The bar's progress takes this number directly.
     */
    private fun renderWater() {
        val ml = WaterIntakeStore.getTodayWaterMl()
        waterValue.text = getString(R.string.record_water_value, ml)
        val goal = 1500
        waterGoal.text = getString(R.string.record_water_goal, goal)
        val percent = ((ml.toFloat() / goal) * 100f).coerceAtMost(100f).toInt()
        waterProgress.progress = percent
    }

    /**
     * Both fields must parse as integers, with systolic in 50..260 and diastolic in 30..200
     * inclusive. For example, 120 and 80 are saved, while 300 and 80 show the invalid toast. Any
     * failed check goes to showInvalid and stores nothing.
     */
    private fun showBpDialog() {
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(8), dp(32), 0)
        }
        val systolicInput = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.record_vitals_hint_systolic)
        }
        val diastolicInput = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.record_vitals_hint_diastolic)
        }
        container.addView(systolicInput)
        container.addView(diastolicInput)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.record_vitals_dialog_bp)
            .setView(container)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.record_confirm) { _, _ ->
                val sys = systolicInput.text.toString().toIntOrNull()
                val dia = diastolicInput.text.toString().toIntOrNull()
                if (sys != null && dia != null && sys in 50..260 && dia in 30..200) {
                    VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = sys, diastolic = dia))
                    Toast.makeText(requireContext(), R.string.record_vitals_saved, Toast.LENGTH_SHORT).show()
                    renderVitals()
                    renderCounter()
                } else {
                    showInvalid()
                }
            }
            .show()
    }

    /**
     * The decimal flag allows input such as 5.6; toFloatOrNull parses it, and only values from 1
     * to 40 inclusive are saved. An entry of 0.5 or an empty field shows the invalid toast.
     */
    private fun showGlucoseDialog() {
        val input = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = getString(R.string.record_vitals_hint_glucose)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.record_vitals_dialog_glucose)
            .setView(input)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.record_confirm) { _, _ ->
                val value = input.text.toString().toFloatOrNull()
                if (value != null && value in 1f..40f) {
                    VitalsStore.addVital(VitalsStore.VitalItem(type = "glucose", glucose = value))
                    Toast.makeText(requireContext(), R.string.record_vitals_saved, Toast.LENGTH_SHORT).show()
                    renderVitals()
                    renderCounter()
                } else {
                    showInvalid()
                }
            }
            .show()
    }

    /**
     * Shared by both vitals dialogs; promptCustomWater shows the same message through its own
     * Toast call.
     */
    private fun showInvalid() {
        Toast.makeText(requireContext(), R.string.record_vitals_invalid, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows one blood pressure reading and one glucose reading for today, each the first of its
     * type in the list the store returns, so which reading appears depends on the store's order.
     * The list is fetched twice, once per type. A null field in a stored reading is shown as 0.
     */
    private fun renderVitals() {
        val todayBp = VitalsStore.getTodayVitals().filter { it.type == "bp" }
        if (todayBp.isEmpty()) {
            vitalsBpValue.text = getString(R.string.record_vitals_bp_empty)
        } else {
            val v = todayBp.first()
            vitalsBpValue.text = getString(R.string.record_vitals_bp_value, v.systolic ?: 0, v.diastolic ?: 0)
        }
        val todayGlucose = VitalsStore.getTodayVitals().filter { it.type == "glucose" }
        if (todayGlucose.isEmpty()) {
            vitalsGlucoseValue.text = getString(R.string.record_vitals_glucose_empty)
        } else {
            val v = todayGlucose.first()
            vitalsGlucoseValue.text = getString(R.string.record_vitals_glucose_value, v.glucose ?: 0f)
        }
    }

    /**
     * Meal and appetite chips are required and the content text is optional. Unlike the
     * observation form, only the content field is cleared after saving, and the chip selections
     * stay checked.
     */
    private fun saveDiet() {
        val meal = selectedChipText(dietMealGroup)
        val appetite = selectedChipText(dietAppetiteGroup)
        if (meal == null || appetite == null) {
            Toast.makeText(requireContext(), R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        DietStore.addDietRecord(
            DietStore.DietRecord(
                mealType = meal,
                appetite = appetite,
                content = dietContent.text?.toString()?.trim().orEmpty()
            )
        )
        Toast.makeText(requireContext(), R.string.record_diet_saved, Toast.LENGTH_SHORT).show()
        dietContent.setText("")
        renderHistory()
        renderCounter()
    }

    /**
     * The pain level is the seek bar's raw progress and the body part is its checked chip; without
     * a part, nothing is saved. Afterwards only the history list is re-rendered.
     */
    private fun savePain() {
        val part = selectedChipText(painPartGroup)
        if (part == null) {
            Toast.makeText(requireContext(), R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        DietStore.addPainRecord(
            DietStore.PainRecord(
                level = painSeek.progress,
                part = part
            )
        )
        Toast.makeText(requireContext(), R.string.record_pain_saved, Toast.LENGTH_SHORT).show()
        renderHistory()
    }

    /**
     * Sleep hours are the seek bar's whole-number progress stored as a Float, so progress 6 saves
     * 6.0; a quality chip is required.
     */
    private fun saveSleep() {
        val quality = selectedChipText(sleepQualityGroup)
        if (quality == null) {
            Toast.makeText(requireContext(), R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        DietStore.addSleepRecord(
            DietStore.SleepRecord(
                quality = quality,
                hours = sleepSeek.progress.toFloat()
            )
        )
        Toast.makeText(requireContext(), R.string.record_sleep_saved, Toast.LENGTH_SHORT).show()
        renderHistory()
    }

    /**
     * Lists whatever DietStore.getRecentRecords(12) returns, rebuilt from scratch on each call.
     * Each row shows createdAt, read as epoch milliseconds, formatted as month-day hour:minute in
     * the device locale, followed by title and subtitle. A one-pixel divider goes between rows but
     * not after the last, so 3 records give 3 rows and 2 dividers.
     */
    private fun renderHistory() {
        val records = DietStore.getRecentRecords(12)
        historyContainer.removeAllViews()
        if (records.isEmpty()) {
            historyEmpty.visibility = View.VISIBLE
            historyContainer.visibility = View.GONE
            return
        }
        historyEmpty.visibility = View.GONE
        historyContainer.visibility = View.VISIBLE
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        records.forEachIndexed { index, item ->
            val row = TextView(requireContext()).apply {
                text = "${fmt.format(Date(item.createdAt))}  ${item.title} · ${item.subtitle}"
                textSize = 13f
                setTextColor(resources.getColor(R.color.text_dark, requireContext().theme))
                val pad = resources.getDimensionPixelSize(R.dimen.as_item_padding_v)
                setPadding(0, pad, 0, pad)
            }
            historyContainer.addView(row)
            if (index < records.lastIndex) {
                val divider = View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    setBackgroundColor(resources.getColor(R.color.hairline_divider, requireContext().theme))
                }
                historyContainer.addView(divider)
            }
        }
    }

    /**
     * Returns the checked chip's text, or null when nothing is checked; this label text is exactly
     * the value the save methods store.
     */
    private fun selectedChipText(group: ChipGroup): String? {
        val id = group.checkedChipId
        if (id == View.NO_ID) return null
        return group.findViewById<Chip>(id)?.text?.toString()
    }

    /**
     * Checks the first chip whose text equals the stored value, then stops. A null or blank value
     * clears the group, a value that matches no chip changes nothing, and children that are not
     * chips are skipped.
     */
    private fun selectChipByText(group: ChipGroup, text: String?) {
        if (text.isNullOrBlank()) {
            group.clearCheck()
            return
        }
        for (i in 0 until group.childCount) {
            val chip = group.getChildAt(i) as? Chip ?: continue
            if (chip.text?.toString() == text) {
                chip.isChecked = true
                return
            }
        }
    }

    /**
     * Converts dp to pixels by the screen density and truncates the result; 24 dp at density 2.75
     * gives 66 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
