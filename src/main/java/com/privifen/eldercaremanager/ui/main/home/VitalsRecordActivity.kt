package com.privifen.eldercaremanager.ui.main.home

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.VitalsStore

/**
 * 界面：生命体征记录（血压 / 血糖）
 * 顶部切换类型，录入后保存；近 7 天折线图（本地 HTML + canvas）与历史记录（可删除）。
 */
class VitalsRecordActivity : AppCompatActivity() {

    private lateinit var viewModel: VitalsRecordViewModel
    private lateinit var adapter: VitalRecordAdapter

    private lateinit var tabBp: TextView
    private lateinit var tabGlucose: TextView
    private lateinit var inputBp: View
    private lateinit var inputGlucose: View
    private lateinit var etSystolic: EditText
    private lateinit var etDiastolic: EditText
    private lateinit var etNoteBp: EditText
    private lateinit var etGlucose: EditText
    private lateinit var etNoteGlucose: EditText
    private lateinit var tvEmpty: TextView
    private lateinit var chart: WebView

    // The page's render() only exists once the asset has loaded.
    private var chartReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitals_record)
        viewModel = ViewModelProvider(this).get(VitalsRecordViewModel::class.java)
        bindViews()
        setupList()
        setupChart()
        setupActions()
        observe()
        viewModel.loadAll()
    }

    private fun bindViews() {
        tabBp = findViewById(R.id.tab_bp)
        tabGlucose = findViewById(R.id.tab_glucose)
        inputBp = findViewById(R.id.input_bp)
        inputGlucose = findViewById(R.id.input_glucose)
        etSystolic = findViewById(R.id.et_systolic)
        etDiastolic = findViewById(R.id.et_diastolic)
        etNoteBp = findViewById(R.id.et_note_bp)
        etGlucose = findViewById(R.id.et_glucose)
        etNoteGlucose = findViewById(R.id.et_note_glucose)
        tvEmpty = findViewById(R.id.tv_empty)
        chart = findViewById(R.id.webview_chart)
    }

    private fun setupList() {
        adapter = VitalRecordAdapter { item -> confirmDelete(item) }
        findViewById<RecyclerView>(R.id.rv_history).apply {
            layoutManager = LinearLayoutManager(this@VitalsRecordActivity)
            adapter = this@VitalsRecordActivity.adapter
        }
    }

    private fun setupChart() {
        chart.settings.javaScriptEnabled = true
        chart.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                chartReady = true
                renderChart()
            }
        }
        chart.loadUrl("file:///android_asset/vitals_chart.html")
    }

    private fun setupActions() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        tabBp.setOnClickListener { viewModel.setType("bp") }
        tabGlucose.setOnClickListener { viewModel.setType("glucose") }
        findViewById<Button>(R.id.btn_save_bp).setOnClickListener { saveBp() }
        findViewById<Button>(R.id.btn_save_glucose).setOnClickListener { saveGlucose() }
    }

    private fun observe() {
        viewModel.currentType.observe(this) { type ->
            val bp = type == "bp"
            tabBp.setBackgroundResource(if (bp) R.drawable.bg_vitals_tab_selected else R.drawable.bg_vitals_tab_unselected)
            tabGlucose.setBackgroundResource(if (bp) R.drawable.bg_vitals_tab_unselected else R.drawable.bg_vitals_tab_selected)
            inputBp.visibility = if (bp) View.VISIBLE else View.GONE
            inputGlucose.visibility = if (bp) View.GONE else View.VISIBLE
            renderChart()
        }
        viewModel.history.observe(this) { list ->
            adapter.submitList(list)
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
        viewModel.last7DaysBp.observe(this) { renderChart() }
        viewModel.last7DaysGlucose.observe(this) { renderChart() }
    }

    private fun renderChart() {
        if (!chartReady) return
        val type = viewModel.currentType.value ?: "bp"
        // Gson's output is a valid JavaScript literal; the type is one of two fixed words.
        chart.evaluateJavascript("render(${viewModel.buildChartDataJson(type)}, '$type')", null)
    }

    /** Same ranges as the record tab's dialog: systolic 50..260, diastolic 30..200. */
    private fun saveBp() {
        val sys = etSystolic.text.toString().trim().toIntOrNull()
        val dia = etDiastolic.text.toString().trim().toIntOrNull()
        if (sys == null || dia == null || sys !in 50..260 || dia !in 30..200) {
            showInvalid()
            return
        }
        viewModel.addVital(
            VitalsStore.VitalItem(type = "bp", systolic = sys, diastolic = dia, note = etNoteBp.text.toString().trim())
        )
        etSystolic.text.clear()
        etDiastolic.text.clear()
        etNoteBp.text.clear()
        Toast.makeText(this, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
    }

    /** Same range as the record tab's dialog: 1..40 mmol/L. */
    private fun saveGlucose() {
        val value = etGlucose.text.toString().trim().toFloatOrNull()
        if (value == null || value !in 1f..40f) {
            showInvalid()
            return
        }
        viewModel.addVital(
            VitalsStore.VitalItem(type = "glucose", glucose = value, note = etNoteGlucose.text.toString().trim())
        )
        etGlucose.text.clear()
        etNoteGlucose.text.clear()
        Toast.makeText(this, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
    }

    private fun showInvalid() {
        Toast.makeText(this, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
    }

    private fun confirmDelete(item: VitalsStore.VitalItem) {
        AlertDialog.Builder(this)
            .setMessage(R.string.vitals_delete_confirm)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.record_confirm) { _, _ -> viewModel.deleteVital(item.id) }
            .show()
    }
}
