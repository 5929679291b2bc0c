/*
 * Builds and shows a dialog with a custom layout that offers the feedback email address. When the
 * address is empty, the email row is hidden. When it is not, the copy button puts the address on
 * the clipboard and confirms this with a toast. The close button dismisses the dialog in both
 * cases.
 */
package com.privifen.eldercaremanager.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.privifen.eldercaremanager.R

/**
 * 设置页「意见反馈」复制邮件对话框，邮箱为空时仅展示「关闭」。
 */
object FeedbackDialogHelper {
    fun show(context: Context) {
        // The view is inflated with a null parent because AlertDialog provides the container
        // through setView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null, false)
        val emailRow = view.findViewById<View>(R.id.feedback_email_row)
        val tvEmail = view.findViewById<TextView>(R.id.tv_feedback_email)
        val btnCopy = view.findViewById<Button>(R.id.btn_feedback_copy)
        val btnClose = view.findViewById<Button>(R.id.btn_feedback_dismiss)
        val email = ""

        // In this branch no copy listener is attached and tvEmail keeps its layout text.
        if (email.isEmpty()) emailRow.visibility = View.GONE
        else {
            tvEmail.text = email
            btnCopy.setOnClickListener {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("feedback_email", email))
                Toast.makeText(context, R.string.feedback_email_copied, Toast.LENGTH_SHORT).show()
            }
        }
        val dlg = AlertDialog.Builder(context)
            .setView(view)
            .create()
        dlg.show()
        // The listener is attached after create so the lambda can capture dlg. Attaching it after
        // show still works, because clicks can only come later.
        btnClose.setOnClickListener { dlg.dismiss() }
    }
}
