/*
 * Shows a bottom sheet form built in code: a title, a label and an EditText for each Field, and a
 * confirm button. configure must run before the sheet is shown, because the title, fields and
 * callback are held only in plain properties and are not saved in arguments. The companion show
 * does both steps using the host's parentFragmentManager. On confirm, the callback receives the
 * trimmed text of every input in field order, and then the sheet closes.
 */
package com.privifen.eldercaremanager.ui.widget

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privifen.eldercaremanager.R

/**
 * 底部弹出表单（BottomSheetDialogFragment）。
 * [configure] 创建后需显式 `show(fragmentManager, "tag")` 展示。
 */
class BottomSheetForm : BottomSheetDialogFragment() {

    /**
     * One input row: the label text, an InputType constant for the EditText, and its prefilled
     * text.
     */
    data class Field(val label: String, val inputType: Int = InputType.TYPE_CLASS_TEXT, val initial: String = "")

    private var title: String = ""
    private var fields: List<Field> = emptyList()
    /**
     * Also marks whether configure ran; onCreate dismisses the sheet while this is still null.
     */
    private var onSubmit: ((List<String>) -> Unit)? = null

    companion object {
        private const val TAG = "bottom_sheet_form"

        fun show(
            host: Fragment,
            title: String,
            fields: List<Field>,
            onSubmit: (List<String>) -> Unit
        ) {
            BottomSheetForm().configure(title, fields, onSubmit)
                .show(host.parentFragmentManager, TAG)
        }
    }

    /**
     * Returns the same instance so it can be chained to show. It must run before the view is
     * created, since onCreateView reads these properties.
     */
    fun configure(
        title: String,
        fields: List<Field>,
        onSubmit: (List<String>) -> Unit
    ): BottomSheetForm = apply {
        this.title = title
        this.fields = fields
        this.onSubmit = onSubmit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without configure, the sheet has no fields or callback to
        // hand the input to, so it closes instead of showing empty.
        if (onSubmit == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values, like the ones on the labels, inputs and button below, are raw
            // pixels, not dp.
            setPadding(48, 40, 48, 48)
            background = ContextCompat.getDrawable(context, R.drawable.bg_dialog_rounded)
        }

        root.addView(TextView(requireContext()).apply {
            text = title
            textSize = 18f
            setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        })

        // Inputs are kept in the same order as fields, so index i of the submitted list matches
        // fields[i]; two fields give a two-element list.
        val inputs = mutableListOf<EditText>()
        fields.forEach { field ->
            root.addView(TextView(requireContext()).apply {
                text = field.label
                textSize = 13f
                setPadding(0, 24, 0, 8)
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            })
            val edit = EditText(requireContext()).apply {
                inputType = field.inputType
                setText(field.initial)
                setPadding(32, 24, 32, 24)
                background = ContextCompat.getDrawable(context, R.drawable.bg_dialog_rounded)
            }
            inputs.add(edit)
            root.addView(edit)
        }

        root.addView(TextView(requireContext()).apply {
            text = getString(R.string.record_confirm)
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.theme_segment_selected_text))
            setBackgroundResource(R.drawable.bg_primary_action_btn)
            setPadding(32, 28, 32, 28)
            // onSubmit runs before dismiss().
            setOnClickListener {
                // Blank or whitespace-only inputs arrive as empty strings, since no validation
                // happens before the callback.
                onSubmit?.invoke(inputs.map { it.text.toString().trim() })
                dismiss()
            }
        })

        return root
    }
}
