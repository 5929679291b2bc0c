package com.privifen.eldercaremanager.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privifen.eldercaremanager.R

/**
 * 底部 Tab 项：图标 + 文字。
 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val iconView: ImageView
    private val textView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true

        val typed = TypedValue()
        // With resolveRefs set to true, the lookup yields a drawable resource id. If the theme
        // lacks the attribute, the view keeps no background.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typed, true)) {
            background = ContextCompat.getDrawable(context, typed.resourceId)
        }

        val iconSizePx = dp(24)
        val gapPx = dp(2)
        val verticalPaddingPx = dp(6)

        iconView = ImageView(context).apply {
            layoutParams = LayoutParams(iconSizePx, iconSizePx)
        }

        textView = TextView(context).apply {
            textSize = 11f
            includeFontPadding = false
            isSingleLine = true
        }

        setPadding(0, verticalPaddingPx, 0, verticalPaddingPx)
        addView(iconView)
        addView(
            textView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = gapPx
            }
        )
    }

    fun bind(iconRes: Int, label: CharSequence) {
        iconView.setImageResource(iconRes)
        textView.text = label
        applyState()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Recoloring here means a caller toggling selection needs no extra step to update the tint
        // and text color.
        applyState()
    }

    private fun applyState() {
        val currentColor = ContextCompat.getColor(
            context,
            if (isSelected) R.color.tab_selected else R.color.tab_unselected
        )
        iconView.setColorFilter(currentColor)
        textView.setTextColor(currentColor)
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. 24dp at density 2.75 gives 66px.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
