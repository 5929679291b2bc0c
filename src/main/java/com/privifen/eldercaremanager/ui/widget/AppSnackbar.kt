/*
 * Shows a long-duration Snackbar on the anchor view, with message text allowed up to three lines
 * and the app's card drawable as its background. An optional action button runs the optional
 * callback when it is clicked.
 */
package com.privifen.eldercaremanager.ui.widget

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar

/**
 * 全局统一的浮动提示 Snackbar。
 */
object AppSnackbar {
    fun show(
        anchor: View,
        message: String,
        action: String? = null,
        onAction: (() -> Unit)? = null
    ) {
        val snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG)
        val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        // The null check skips the line limit if the Snackbar layout has no text view with this
        // id.
        textView?.maxLines = 3
        snackbar.view.background = ContextCompat.getDrawable(
            anchor.context,
            com.privifen.eldercaremanager.R.drawable.bg_card
        )

        // Without an action label no button is added, so an onAction passed alone is ignored.
        if (action != null) {
            snackbar.setAction(action) { onAction?.invoke() }
        }
        snackbar.show()
    }
}
