/*
 * Shows the saved personal profile from ProfileStore as read-only text, with a button that opens
 * ProfileSetupActivity for editing. onCreate binds the seven views once and then calls render to
 * fill them. onResume calls render again, so edits saved on the other screen show up when the user
 * comes back. A blank stored value is replaced by profile_view_empty, or, for the two labelled
 * fields, by profile_view_empty_value after the label.
 */
package com.privifen.eldercaremanager.ui.profile

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.ProfileStore

/**
 * 个人信息展示页：数据来自 [ProfileStore]。过敏史与既往病史分别展示。
 */
class ProfileViewActivity : AppCompatActivity() {

    /**
     * These seven fields are set in bindViews, and every one must be set before render runs,
     * because render writes to all of them.
     */
    private lateinit var tvName: TextView
    private lateinit var tvAgeGender: TextView
    private lateinit var tvMedical: TextView
    private lateinit var tvAllergies: TextView
    private lateinit var tvBlood: TextView
    private lateinit var tvAddress: TextView
    private lateinit var tvHospital: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_view)

        // bindViews must run before render, because render writes to the lateinit fields and would
        // throw if they were still unset.
        bindViews()
        // On first start, onResume calls render again right after this call, which is harmless
        // because render only overwrites text.
        render()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // This page stays in the back stack with extra_mode_edit set to true, so returning from
        // ProfileSetupActivity goes through onResume and re-renders the new values.
        findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            startActivity(
                Intent(this, ProfileSetupActivity::class.java)
                    .putExtra("extra_mode_edit", true)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun bindViews() {
        tvName = findViewById(R.id.tv_pv_name)
        tvAgeGender = findViewById(R.id.tv_pv_age_gender)
        tvMedical = findViewById(R.id.tv_pv_medical)
        tvAllergies = findViewById(R.id.tv_pv_allergies)
        tvBlood = findViewById(R.id.tv_pv_blood)
        tvAddress = findViewById(R.id.tv_pv_address)
        tvHospital = findViewById(R.id.tv_pv_hospital)
    }

    private fun render() {
        val name = ProfileStore.getName()
        val age = ProfileStore.getAge()
        val gender = ProfileStore.getGender()
        tvName.text = if (name.isBlank()) getString(R.string.profile_view_empty) else name
        tvAgeGender.text = buildAgeGender(age, gender)

        tvMedical.text = formatLabelValue(
            getString(R.string.profile_view_label_medical),
            ProfileStore.getMedicalHistory()
        )
        tvAllergies.text = formatLabelValue(
            getString(R.string.profile_view_label_allergies),
            ProfileStore.getAllergies()
        )
        tvBlood.text = ProfileStore.getBloodType().ifBlank { getString(R.string.profile_view_empty) }
        tvAddress.text = ProfileStore.getAddress().ifBlank { getString(R.string.profile_view_empty) }
        tvHospital.text = ProfileStore.getHospital().ifBlank { getString(R.string.profile_view_empty) }
    }

    /**
     * Joins the non-blank parts with a space. Age "78" and gender "女" give "78岁 女", gender alone
     * gives "女", and both blank give profile_view_empty.
     */
    private fun buildAgeGender(age: String, gender: String): String {
        val parts = listOfNotNull(
            age.takeIf { it.isNotBlank() }?.let { "${it}岁" },
            gender.takeIf { it.isNotBlank() }
        )
        return if (parts.isEmpty()) getString(R.string.profile_view_empty) else parts.joinToString(" ")
    }

    /** 标签与内容之间用中文冒号连接 */
    private fun formatLabelValue(label: String, value: String): String {
        // A value made only of spaces also counts as blank. The label is always kept, so the field
        // still reads as label, colon, placeholder.
        val v = if (value.isBlank()) getString(R.string.profile_view_empty_value) else value
        // For example, label "血型" with value "A" gives "血型：A".
        return label + "\uFF1A" + v
    }
}
