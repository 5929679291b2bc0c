/*
 * Builds the "Mine" tab: a header showing login state, a three-way light/dark theme selector, and
 * rows that open other screens, web pages, feedback and cache clearing. onViewCreated binds the
 * views first, then wires the click handlers, and then fills in the header and version text. Login
 * and settings are started through two result launchers, and both lead back to refreshLoginState.
 * The header and the theme selector read their state from UserPrefs and ThemePrefs, and they are
 * refreshed again in onResume and whenever the fragment is shown after being hidden.
 */
package com.privifen.eldercaremanager.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.login.LoginActivity
import com.privifen.eldercaremanager.ui.settings.AboutAppActivity
import com.privifen.eldercaremanager.ui.settings.FeedbackDialogHelper
import com.privifen.eldercaremanager.ui.settings.SettingsActivity
import com.privifen.eldercaremanager.ui.webview.WebViewActivity
import com.privifen.eldercaremanager.ui.widget.TabFragmentShell
import com.privifen.eldercaremanager.util.MMKVStore
import com.privifen.eldercaremanager.util.ThemePrefs
import com.privifen.eldercaremanager.util.UserPrefs

/**
 * 我的（底部 Tab）页面。
 *
 * - 顶部标题区：用户名 + 手机号/未登录态 + 右上角齿轮（设置入口）
 * - 外观切换：跟随系统 / 深色 / 浅色
 * - 功能卡片组：巡检模板 / 家庭圈 / 关于我们 / 隐私政策 / 用户协议 / 意见反馈 / 清除缓存
 * - 「隐私政策」「用户协议」均通过内置 [WebViewActivity] 加载 H5
 * - 设置页：已登录跳转 [SettingsActivity]；未登录点齿轮 → 跳登录页，登录成功后刷新登录态
 */
class MineFragment : Fragment() {

    private lateinit var userName: TextView
    private lateinit var loginStateText: TextView
    private lateinit var settingsBtn: ImageView

    private lateinit var versionValue: TextView

    private lateinit var segFollowSystem: TextView
    private lateinit var segDark: TextView
    private lateinit var segLight: TextView

    /** 登录页结果：登录成功后刷新登录态并提示 */
    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK
                && result.data?.getBooleanExtra("extra_login_success", false) == true
            ) {
                // The header refreshes only when the result code is RESULT_OK and the returned
                // intent carries a true "extra_login_success" flag; a cancelled login or a missing
                // extra leaves the header unchanged.
                refreshLoginState()
                Toast.makeText(requireContext(), R.string.login_success_toast, Toast.LENGTH_SHORT)
                    .show()
            }
        }

    /** 设置页返回后刷新登录态 */
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) refreshLoginState()
        }

    /**
     * TabFragmentShell wraps the tab's own layout with a tab background drawable, and the returned
     * root is the view later searched by the findViewById calls.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = TabFragmentShell.inflateWrapped(
        inflater,
        container,
        R.layout.fragment_mine,
        R.drawable.bg_tab_mine,
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_mine_title,
            R.string.tab_promo_mine_subtitle,
        )
        // bindViews has to run before versionValue is written further down and before
        // refreshLoginState, because those lateinit fields are only assigned here.
        bindViews(view)
        bindAppearanceSegments(view)

        // 顶栏右上角齿轮：未登录先登录，已登录直接进入系统设置
        view.findViewById<View>(R.id.mine_settings).setOnClickListener { handleSettingsClick() }
        // 登录态文字也可点：引导登录（未登录）/ 进入系统设置（已登录）
        view.findViewById<View>(R.id.mine_login_state).setOnClickListener { handleSettingsClick() }

        // 功能卡片点击
        // 巡检模板管理：跳转模板列表页
        view.findViewById<View>(R.id.mine_row_templates).setOnClickListener {
            startActivity(Intent(requireContext(), InspectionTemplateActivity::class.java))
        }
        view.findViewById<View>(R.id.mine_row_family).setOnClickListener {
            startActivity(Intent(requireContext(), FamilyCircleActivity::class.java))
        }
        view.findViewById<View>(R.id.mine_row_about).setOnClickListener {
            startActivity(Intent(requireContext(), AboutAppActivity::class.java))
        }
        // 隐私政策：内置 WebView 加载 H5
        view.findViewById<View>(R.id.mine_row_privacy).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                "https://api.company.example/agreement/APP_ID/privacy",
                getString(R.string.privacy_policy_title),
            )
        }
        // 用户协议：同样内置 WebView 加载 H5
        view.findViewById<View>(R.id.mine_row_agreement).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                "https://api.company.example/agreement/APP_ID/user",
                getString(R.string.user_agreement_title),
            )
        }
        view.findViewById<View>(R.id.mine_row_feedback).setOnClickListener { showFeedback() }
        // 清除缓存：二次确认
        view.findViewById<View>(R.id.mine_row_clear_cache).setOnClickListener { confirmClearCache() }

        // If the version name cannot be read, an empty string is passed to the version format
        // string.
        versionValue.text = getString(R.string.settings_version_format, currentVersionName())

        // The initial header fill happens only after all views are bound; later refreshes come
        // from onResume, onHiddenChanged and the activity results.
        refreshLoginState()
    }

    private fun bindViews(view: View) {
        userName = view.findViewById(R.id.mine_user_name)
        loginStateText = view.findViewById(R.id.mine_login_state)
        settingsBtn = view.findViewById(R.id.mine_settings)
        versionValue = view.findViewById(R.id.mine_version_value)
    }

    /** 读取当前应用版本名，失败时返回空串 */
    private fun currentVersionName(): String {
        // PackageManager.getPackageInfo throws NameNotFoundException when the package is not
        // found, and versionName may be null, so both cases fall back to an empty string.
        return try {
            val pm = requireContext().packageManager
            val pkg = requireContext().packageName
            val info = pm.getPackageInfo(pkg, 0)
            info.versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Each segment maps to one AppCompatDelegate night mode, and the final refresh marks the
     * currently stored mode as selected.
     */
    private fun bindAppearanceSegments(root: View) {
        segFollowSystem = root.findViewById(R.id.mine_theme_follow_system)
        segDark = root.findViewById(R.id.mine_theme_dark)
        segLight = root.findViewById(R.id.mine_theme_light)

        segFollowSystem.setOnClickListener {
            applyThemeMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
        segDark.setOnClickListener {
            applyThemeMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        segLight.setOnClickListener {
            applyThemeMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        refreshAppearanceSegments()
    }

    private fun applyThemeMode(mode: Int) {
        // Tapping the segment that is already active returns early, so nothing is written and
        // setDefaultNightMode is not called again with the same mode.
        if (ThemePrefs.getThemeMode() == mode) return
        // The mode is saved before it is applied, so the refresh below and later reads of
        // ThemePrefs see the new value.
        ThemePrefs.setThemeMode(mode)
        // Changing the default night mode can recreate running AppCompat activities, so this
        // fragment's views may be rebuilt after this call.
        AppCompatDelegate.setDefaultNightMode(mode)
        refreshAppearanceSegments()
    }

    private fun refreshAppearanceSegments() {
        // This guard lets onResume and onHiddenChanged call the refresh safely before
        // bindAppearanceSegments has assigned the segment fields.
        if (!::segFollowSystem.isInitialized) return
        val mode = ThemePrefs.getThemeMode()
        // Exactly one segment matches the stored mode; for example, with MODE_NIGHT_YES only
        // segDark gets the selected background and text color, and the other two are reset to
        // unselected.
        listOf(
            segFollowSystem to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            segDark to AppCompatDelegate.MODE_NIGHT_YES,
            segLight to AppCompatDelegate.MODE_NIGHT_NO,
        ).forEach { (view, itemMode) ->
            val selected = mode == itemMode
            view.isSelected = selected
            view.setBackgroundResource(
                if (selected) R.drawable.bg_theme_segment_selected
                else R.drawable.bg_theme_segment_unselected,
            )
            view.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (selected) {
                        R.color.theme_segment_selected_text
                    } else {
                        R.color.theme_segment_unselected_text
                    },
                ),
            )
        }
    }

    /** 设置入口：未登录 → 登录页；已登录 → 系统设置 */
    private fun handleSettingsClick() {
        // The login check is made at tap time, so the same gear icon or state text opens settings
        // or login depending on the current value.
        if (UserPrefs.isLoggedIn) {
            settingsLauncher.launch(Intent(requireContext(), SettingsActivity::class.java))
        } else {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
        }
    }

    /** 根据当前登录态刷新头部 UI */
    private fun refreshLoginState() {
        // Both launchers and the lifecycle callbacks can call this method, so it does nothing
        // until the views have been bound.
        if (!::loginStateText.isInitialized) return
        if (UserPrefs.isLoggedIn) {
            // In the logged-in state, the stored phone number goes through UserPrefs.maskPhone
            // before it is placed into the mine_logged format string.
            val masked = UserPrefs.maskPhone(UserPrefs.userPhone)
            loginStateText.text = getString(R.string.mine_logged, masked)
            userName.text = getString(R.string.mine_title)
        } else {
            loginStateText.text = getString(R.string.mine_guest)
            userName.text = getString(R.string.mine_title)
        }
    }

    /** 意见反馈：使用共享 FeedbackDialogHelper */
    private fun showFeedback() {
        FeedbackDialogHelper.show(requireContext())
    }

    /** 清除缓存二次确认 */
    private fun confirmClearCache() {
        // The negative button has a null listener, so it only dismisses the dialog; the store is
        // cleared only after the positive button is confirmed.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mine_cache_confirm_title)
            .setMessage(R.string.mine_cache_confirm_msg)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.record_confirm) { _, _ ->
                MMKVStore.clear()
                // The header is redrawn right after MMKVStore.clear(), so it shows whatever login
                // state UserPrefs reports once the store has been cleared.
                refreshLoginState()
                Toast.makeText(requireContext(), R.string.mine_cache_done, Toast.LENGTH_SHORT)
                    .show()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // This refresh runs on every return to the fragment, including coming back from settings
        // with a non-OK result, which settingsLauncher ignores.
        refreshLoginState()
        refreshAppearanceSegments()
    }

    // ---- hide/show：重新可见时刷新登录态与外观选择 ----

    override fun onHiddenChanged(hidden: Boolean) {
        // Fragments switched with hide/show transactions are not paused or resumed, so this
        // callback covers tab switches that onResume does not.
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshLoginState()
            refreshAppearanceSegments()
        }
    }
}
