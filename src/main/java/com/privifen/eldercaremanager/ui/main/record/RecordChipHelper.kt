/*
 * Builds styled, checkable chips into a ChipGroup from a list of labels and reads back which
 * labels are checked. Filling always clears the group first. Reading returns chip text rather than
 * ids, so callers get back the label strings they supplied.
 */
package com.privifen.eldercaremanager.ui.main.record

import android.content.Context
import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.privifen.eldercaremanager.R

object RecordChipHelper {

    fun fillSingleChoice(group: ChipGroup, labels: List<String>, context: Context) {
        // Removing the existing children first means a repeat call replaces the chips instead of
        // adding duplicates.
        group.removeAllViews()
        // Both are in pixels, as minimumHeight and chipCornerRadius expect.
        val controlHeightPx = context.resources.getDimensionPixelSize(R.dimen.rec_chip_height)
        val radiusPx = context.resources.getDimension(R.dimen.rec_chip_radius)
        labels.forEach { text ->
            group.addView(
                Chip(context).apply {
                    this.text = text
                    isCheckable = true
                    isCheckedIconVisible = false
                    chipBackgroundColor = context.resources.getColorStateList(
                        R.color.selector_record_chip_bg, context.theme
                    )
                    setTextColor(
                        context.resources.getColorStateList(R.color.selector_record_chip_text, context.theme)
                    )
                    chipStrokeWidth = context.resources.getDimension(R.dimen.card_stroke_width)
                    chipStrokeColor = context.resources.getColorStateList(
                        R.color.selector_record_chip_stroke, context.theme
                    )
                    // With the minimum touch target turned off, the chip is not enlarged to the
                    // default touch-target size, so minimumHeight from rec_chip_height decides its
                    // height.
                    setEnsureMinTouchTargetSize(false)
                    minimumHeight = controlHeightPx
                    chipCornerRadius = radiusPx
                }
            )
        }
    }

    fun fillMultiChoice(group: ChipGroup, labels: List<String>, context: Context) {
        // This is the only place the selection mode is set. fillSingleChoice never sets it, so
        // single-choice groups keep whatever mode they already have.
        group.isSingleSelection = false
        fillSingleChoice(group, labels, context)
    }

    fun selectedSingle(group: ChipGroup): String? {
        val id = group.checkedChipId
        // NO_ID means no chip is checked. A failed lookup by id also yields null, which is passed
        // on to the caller.
        if (id == View.NO_ID) return null
        return group.findViewById<Chip>(id)?.text?.toString()
    }

    fun selectedMulti(group: ChipGroup): List<String> {
        val out = mutableListOf<String>()
        for (i in 0 until group.childCount) {
            // Children that are not Chips are skipped. Checked chips are collected in child order,
            // so an empty list means none is checked.
            val chip = group.getChildAt(i) as? Chip ?: continue
            if (chip.isChecked) out.add(chip.text.toString())
        }
        return out
    }
}
