/*
 * Shows a centered gray message with an optional action button below it. The button stays hidden
 * until bind is given an action label. bind can be called repeatedly, and passing a null action
 * hides the button again.
 */
package com.privifen.eldercaremanager.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privifen.eldercaremanager.R

/**
 * 空状态：提示文案 + 可选的操作按钮。
 */
class EmptyStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val titleView: TextView
    private val actionView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(32, 48, 32, 48)

        titleView = TextView(context).apply {
            textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.text_gray))
            gravity = Gravity.CENTER
        }
        actionView = TextView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // A 16dp top margin, converted with the screen density and truncated.
                topMargin = (16 * resources.displayMetrics.density).toInt()
            }
            setPadding(32, 20, 32, 20)
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.theme_segment_selected_text))
            setBackgroundResource(R.drawable.bg_primary_action_btn)
            visibility = GONE
        }
        addView(titleView)
        addView(actionView)
    }

    fun bind(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
        titleView.text = title
        // The earlier click listener stays attached while the button is hidden, but a view that is
        // GONE receives no clicks.
        if (action == null) {
            actionView.visibility = GONE
        } else {
            actionView.visibility = VISIBLE
            actionView.text = action
            // A null onAction still shows the button, but clicking it does nothing.
            actionView.setOnClickListener { onAction?.invoke() }
        }
    }
}
