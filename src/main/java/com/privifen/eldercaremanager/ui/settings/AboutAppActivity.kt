/*
 * Fills the About page once in onCreate with the app name, the version from the package manager,
 * the publisher, the intro and the highlights text. It also adds an optional ICP filing line.
 * Nothing is refreshed after creation.
 */
package com.privifen.eldercaremanager.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.privifen.eldercaremanager.R

/**
 * 设置页「关于本应用」：展示版本号、发行方、简介。
 */
class AboutAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_app_name).text = getString(R.string.app_name)
        // If the version lookup fails, the format still receives an empty string, so the line
        // shows only the template's own text.
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.about_app_version_fmt, getAppVersion())
        findViewById<TextView>(R.id.tv_publisher).text = getString(
            R.string.about_app_publisher_fmt,
            // 注意名称末尾有一个空格
            "示例发行方 "
        )
        findViewById<TextView>(R.id.tv_intro).text = getString(R.string.about_app_intro)
        findViewById<TextView>(R.id.tv_highlights).text =
            getString(R.string.about_app_highlights)

        // ICP 备案号：留空时保持隐藏
        val tvIcp = findViewById<TextView>(R.id.tv_icp)
        val icpNumber = ""
        // The row is made visible and filled only when the number is non-blank. Otherwise it keeps
        // whatever visibility the layout gives it.
        if (icpNumber.isNotBlank()) {
            tvIcp.visibility = View.VISIBLE
            tvIcp.text = getString(R.string.about_app_icp_fmt, icpNumber)
        }
    }

    /**
     * 取版本名，异常时返回空字符串。
     */
    private fun getAppVersion(): String {
        // Any exception, such as NameNotFoundException, and a null versionName both yield an empty
        // string, so callers never receive null.
        return try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            pi.versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
