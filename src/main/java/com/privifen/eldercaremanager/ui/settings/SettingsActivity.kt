/*
 * Wires each settings row to its action: the About page, the privacy policy and user agreement in
 * WebViewActivity, the theme choice, the feedback dialog, the version label and logout. The theme
 * row reads and writes the mode through ThemePrefs and applies it with
 * AppCompatDelegate.setDefaultNightMode. Logout clears UserPrefs and finishes with RESULT_OK so
 * the calling screen can react.
 */
package com.privifen.eldercaremanager.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.webview.WebViewActivity
import com.privifen.eldercaremanager.util.ThemePrefs
import com.privifen.eldercaremanager.util.UserPrefs

/**
 * 设置：隐私政策、用户协议（WebView 展示）、意见反馈、当前版本。
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<View>(R.id.row_about_app).setOnClickListener {
            startActivity(Intent(this, AboutAppActivity::class.java))
        }

        findViewById<View>(R.id.row_privacy).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://docs.example/agreement/AGREEMENT_ID/privacy",
                getString(R.string.privacy_policy_title)
            )
        }

        findViewById<View>(R.id.row_agreement).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://docs.example/agreement/AGREEMENT_ID/user",
                getString(R.string.user_agreement_title)
            )
        }

        bindAppearanceRow()

        findViewById<View>(R.id.row_feedback).setOnClickListener { FeedbackDialogHelper.show(this) }

        // getAppVersion returns an empty string on failure, so the format always receives a
        // non-null argument.
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.settings_version_format, getAppVersion())

        findViewById<Button>(R.id.btn_logout).setOnClickListener {
            showLogoutConfirmDialog()
        }
    }

    private fun bindAppearanceRow() {
        val valueView = findViewById<TextView>(R.id.tv_appearance_value)
        // labels and modeValues are parallel arrays, so index i of one matches index i of the
        // other. labelFor depends on the same order: 0 is follow system, 1 is light, 2 is dark.
        val labels = arrayOf(
            getString(R.string.settings_appearance_value_follow_system),
            getString(R.string.settings_appearance_value_light),
            getString(R.string.settings_appearance_value_dark)
        )
        val modeValues = intArrayOf(
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_NO,
            AppCompatDelegate.MODE_NIGHT_YES
        )
        // 初始只恢复文案
        valueView.text = labelFor(labels, ThemePrefs.getThemeMode())
        findViewById<View>(R.id.row_appearance).setOnClickListener {
            // The mode is read again on each click, so the preselected item always matches the
            // latest stored mode.
            val current = ThemePrefs.getThemeMode()
            // A stored mode that is not in modeValues gives indexOf -1, which is coerced to 0. For
            // example, MODE_NIGHT_AUTO_BATTERY preselects follow system, which matches what
            // labelFor shows for it.
            val checked = modeValues.indexOf(current).coerceAtLeast(0)
            AlertDialog.Builder(this)
                .setTitle(R.string.settings_appearance_dialog_title)
                .setSingleChoiceItems(labels, checked) { dialog, which ->
                    val m = modeValues[which]
                    // Choosing the mode that is already active only closes the dialog, which
                    // avoids a redundant write and a night-mode change that could recreate
                    // activities.
                    if (m != current) {
                        ThemePrefs.setThemeMode(m)
                        // The mode is stored before it is applied, so any activity that
                        // setDefaultNightMode recreates already finds the new value in ThemePrefs.
                        AppCompatDelegate.setDefaultNightMode(m)
                        valueView.text = labelFor(labels, m)
                    }
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Any mode other than YES or NO, including FOLLOW_SYSTEM and unknown values, maps to
     * labels[0].
     */
    private fun labelFor(labels: Array<String>, mode: Int): String =
        when (mode) {
            AppCompatDelegate.MODE_NIGHT_YES -> labels[2]
            AppCompatDelegate.MODE_NIGHT_NO -> labels[1]
            else -> labels[0]
        }

    /**
     * 退出当前账号：清除用户信息后以 RESULT_OK 结束本页。
     */
    private fun showLogoutConfirmDialog() {
        // Nothing is cleared unless the positive button is pressed. Cancelling or dismissing the
        // dialog leaves the account as it is.
        AlertDialog.Builder(this)
            .setTitle(R.string.logout_confirm_title)
            .setMessage(R.string.logout_confirm_message)
            .setPositiveButton(R.string.login_exit_account) { _, _ ->
                UserPrefs.clear()
                Toast.makeText(this, R.string.login_logout_toast, Toast.LENGTH_SHORT).show()
                // setResult must come before finish, or the caller will not receive RESULT_OK.
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(R.string.logout_cancel, null)
            .show()
    }

    /**
     * This uses the same fallback as the About page: an exception or a null versionName both
     * become an empty string.
     */
    private fun getAppVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    } catch (e: Exception) {
        ""
    }
}
