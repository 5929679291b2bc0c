/*
 * Tests the Mine tab (tab 7) and the screens it leads to: phone login, theme choice, rows that
 * start activities, the feedback dialog, clearing the cache and logging out through settings.
 * mine() builds a new MainActivity on every call, so a second call re-reads what the first one
 * stored. Started activities are built from the recorded intents, and their results are handed
 * back with receiveResult.
 */
package com.privifen.eldercaremanager.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.login.LoginActivity
import com.privifen.eldercaremanager.ui.settings.AboutAppActivity
import com.privifen.eldercaremanager.ui.settings.SettingsActivity
import com.privifen.eldercaremanager.ui.webview.WebViewActivity
import com.privifen.eldercaremanager.util.MMKVStore
import com.privifen.eldercaremanager.util.ThemePrefs
import com.privifen.eldercaremanager.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MineTest {

    private fun mine(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
            it.selectTab(7)
            ShadowLooper.idleMainLooper()
        }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the fill color of the tab page's GradientDrawable background; the !! calls fail the
     * test if the fragment or the color is missing.
     */
    private fun pageColor(a: MainActivity) = (a.supportFragmentManager.findFragmentByTag("tab_7")!!.requireView()
        .findViewById<ImageView>(R.id.tab_page_bg_image).drawable as GradientDrawable).color!!.defaultColor

    /**
     * The cast is to the androidx AlertDialog, so the dialogs under test must come from the
     * appcompat builder.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun loginFromMineStoresPhoneAndShowsItMasked() {
        val main = mine()
        assertEquals("未登录，点击登录", text(main, R.id.mine_login_state))
        click(main, R.id.mine_login_state)
        val request = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, request.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, request).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText("13812345678")
        click(login, R.id.btn_login)
        // A valid 11-digit phone is stored, finishes the login screen and returns RESULT_OK with
        // the success extra.
        assertTrue(login.isFinishing)
        assertEquals("13812345678", UserPrefs.userPhone)
        val result = shadowOf(login)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(result.resultIntent.getBooleanExtra("extra_login_success", false))

        // The result is passed to MainActivity by hand; the row then shows the phone masked as
        // 138****5678, and a toast appears.
        shadowOf(main).receiveResult(request, result.resultCode, result.resultIntent)
        ShadowLooper.idleMainLooper()
        assertEquals("已登录：138****5678", text(main, R.id.mine_login_state))
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginRejectsPhonesThatAreNotElevenAsciiDigits() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Empty, ten digits, a letter in place of a digit and eleven full-width digits are all
        // rejected, so only ASCII digits count.
        for (phone in listOf("", "1381234567", "1381234567a", "１３８１２３４５６７８")) {
            login.findViewById<EditText>(R.id.et_phone).setText(phone)
            click(login, R.id.btn_login)
            // The phone string is the assertion message.
            assertEquals(phone, "请输入正确的 11 位手机号", ShadowToast.getTextOfLatestToast())
            assertFalse(login.isFinishing)
            assertFalse(UserPrefs.isLoggedIn)
        }
    }

    @Test
    fun themeSegmentsStoreAndApplyTheChosenMode() {
        val main = mine()
        assertTrue(main.findViewById<View>(R.id.mine_theme_follow_system).isSelected)
        // Follow-system is selected by default. After dark is chosen, a new MainActivity shows
        // dark selected and a different page color.
        assertEquals(0xFFF5F5F9.toInt(), pageColor(main))
        click(main, R.id.mine_theme_dark)
        // The mode is both stored in ThemePrefs and applied as AppCompatDelegate's default night
        // mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, ThemePrefs.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val again = mine()
        assertTrue(again.findViewById<View>(R.id.mine_theme_dark).isSelected)
        assertFalse(again.findViewById<View>(R.id.mine_theme_follow_system).isSelected)
        assertEquals(0xFF15151A.toInt(), pageColor(again))
        click(again, R.id.mine_theme_light)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, ThemePrefs.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun mineRowsOpenTheirScreens() {
        val main = mine()
        click(main, R.id.mine_row_templates)
        val templates = Robolectric.buildActivity(InspectionTemplateActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(texts(templates.window.decorView).contains("bedroom · 3 项"))

        click(main, R.id.mine_row_family)
        val family = Robolectric.buildActivity(FamilyCircleActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        val list = family.findViewById<RecyclerView>(R.id.family_list)
        // A RecyclerView creates no rows until it is measured and laid out.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertTrue(texts(list).containsAll(listOf("张女士 · 主照护", "只读")))

        click(main, R.id.mine_row_about)
        val about = Robolectric.buildActivity(AboutAppActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("版本 1.0", text(about, R.id.tv_version))

        // Both rows open WebViewActivity with different titles, and the loaded URL must start with
        // https.
        for ((row, title) in listOf(R.id.mine_row_privacy to "隐私政策", R.id.mine_row_agreement to "用户协议")) {
            click(main, row)
            val web = Robolectric.buildActivity(WebViewActivity::class.java,
                shadowOf(main).nextStartedActivity).setup().get()
            assertEquals(title, text(web, R.id.tv_title))
            assertTrue(shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.startsWith("https://"))
        }
        // The version also appears on the Mine page.
        assertEquals("版本 1.0", text(main, R.id.mine_version_value))
    }

    @Test
    fun feedbackDialogShowsTitleAndCloses() {
        val main = mine()
        click(main, R.id.mine_row_feedback)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        val shown = texts(dialog.window!!.decorView)
        assertTrue(shown.contains("意见反馈"))
        // The email row exists in the dialog but is not shown.
        assertFalse(dialog.findViewById<View>(R.id.feedback_email_row)!!.isShown)
        dialog.findViewById<Button>(R.id.btn_feedback_dismiss)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun clearCacheRunsOnlyOnConfirmAndShowsGuest() {
        UserPrefs.userPhone = "13812345678"
        // A probe key checks that clearing the cache wipes more than the login. Cancelling leaves
        // the probe at 300; confirming resets it to the default 0 and logs out.
        MMKVStore.putInt("water_probe", 300)
        val main = mine()
        click(main, R.id.mine_row_clear_cache)
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(300, MMKVStore.getInt("water_probe", 0))

        click(main, R.id.mine_row_clear_cache)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, MMKVStore.getInt("water_probe", 0))
        assertFalse(UserPrefs.isLoggedIn)
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast())
        assertEquals("未登录，点击登录", text(main, R.id.mine_login_state))
    }

    @Test
    fun settingsAppearanceVersionAndLinks() {
        UserPrefs.userPhone = "13812345678"
        val main = mine()
        click(main, R.id.mine_settings)
        val request = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, request.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        assertEquals("版本 1.0", text(settings, R.id.tv_version))
        assertEquals("跟随系统", text(settings, R.id.tv_appearance_value))

        click(settings, R.id.row_appearance)
        val list = latestDialog().listView
        // Item 2 of the appearance list is dark; a new SettingsActivity then reads 深色 from the
        // stored mode.
        list.performItemClick(list.getChildAt(2), 2, 2L)
        ShadowLooper.idleMainLooper()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, ThemePrefs.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("深色", text(again, R.id.tv_appearance_value))
        click(again, R.id.row_about_app)
        assertEquals(AboutAppActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        click(again, R.id.row_agreement)
        val web = shadowOf(again).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        // The title reaches the web screen through the extra_title extra.
        assertEquals("用户协议", web.getStringExtra("extra_title"))
        click(again, R.id.row_feedback)
        assertTrue(texts(latestDialog().window!!.decorView).contains("意见反馈"))
    }

    @Test
    fun logoutClearsLoginAndMineShowsGuest() {
        UserPrefs.userPhone = "13812345678"
        val main = mine()
        assertEquals("已登录：138****5678", text(main, R.id.mine_login_state))
        click(main, R.id.mine_login_state)
        val request = shadowOf(main).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        // Logout asks first; the login survives until the positive button is clicked.
        click(settings, R.id.btn_logout)
        assertTrue(UserPrefs.isLoggedIn)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(UserPrefs.isLoggedIn)
        assertTrue(settings.isFinishing)
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast())
        // Only the result code is passed back, with no intent, and the row then returns to the
        // guest text.
        shadowOf(main).receiveResult(request, shadowOf(settings).resultCode, null)
        ShadowLooper.idleMainLooper()
        assertEquals("未登录，点击登录", text(main, R.id.mine_login_state))
    }

    /**
     * Collects the text of every TextView depth first, whatever its visibility.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
