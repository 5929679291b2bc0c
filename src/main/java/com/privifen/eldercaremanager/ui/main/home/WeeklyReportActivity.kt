/*
 * Shows the care weekly report and lets the user copy it. onCreate binds the text view, wires the
 * back and copy buttons, then fills the text once from WeeklyReportBuilder.build(). The copy
 * handler reads back whatever the view shows rather than rebuilding the report.
 */
package com.privifen.eldercaremanager.ui.main.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.WeeklyReportBuilder

/**
 * 界面：护理周报（展示 + 复制）
 * 展示护理周报内容，支持一键复制周报文本
 */
class WeeklyReportActivity : AppCompatActivity() {

    private lateinit var tvReportContent: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_report)
        // bindViews must run before renderReport and before any copy tap, because tvReportContent
        // is lateinit and reading it earlier throws.
        bindViews()
        setupBack()
        setupCopyButton()
        renderReport()
    }

    private fun bindViews() {
        tvReportContent = findViewById(R.id.tv_report_content)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupCopyButton() {
        findViewById<Button>(R.id.btn_copy_report).setOnClickListener {
            onCopyReport()
        }
    }

    private fun renderReport() {
        tvReportContent.text = WeeklyReportBuilder.build()
    }

    private fun onCopyReport() {
        val text = tvReportContent.text?.toString().orEmpty()
        // An empty or whitespace-only report puts nothing on the clipboard and shows no toast.
        if (text.isBlank()) return
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("weekly_report", text))
        Toast.makeText(this, R.string.weekly_report_copied, Toast.LENGTH_SHORT).show()
    }
}
