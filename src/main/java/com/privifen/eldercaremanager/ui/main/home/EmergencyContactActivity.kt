/*
 * Shows a read-only emergency summary built from the profile and medicine stores. Views are filled
 * in onResume rather than onCreate, so values edited on the profile screen appear when the user
 * returns here. Blank profile fields fall back to placeholder strings. Each contact is joined into
 * one line by formatContact. Medicine names are cleaned and deduplicated before they are listed.
 */
package com.privifen.eldercaremanager.ui.main.home

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.profile.ProfileSetupActivity
import com.privifen.eldercaremanager.util.MedicineStore
import com.privifen.eldercaremanager.util.ProfileStore

class EmergencyContactActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<Button>(R.id.btn_profile).setOnClickListener {
            // Opens the profile setup screen with the edit-mode extra set. Any changes made there
            // show up because render runs again on resume.
            startActivity(Intent(this, ProfileSetupActivity::class.java).putExtra("extra_mode_edit", true))
        }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        findViewById<TextView>(R.id.tv_name).text = ProfileStore.getName().ifBlank { getString(R.string.profile_view_empty) }
        findViewById<TextView>(R.id.tv_age).text = ProfileStore.getAge().ifBlank { getString(R.string.profile_view_empty) }
        findViewById<TextView>(R.id.tv_blood).text = ProfileStore.getBloodType().ifBlank { getString(R.string.profile_view_empty) }
        findViewById<TextView>(R.id.tv_medical).text = ProfileStore.getMedicalHistory().ifBlank { getString(R.string.profile_view_empty_value) }
        findViewById<TextView>(R.id.tv_allergies).text = ProfileStore.getAllergies().ifBlank { getString(R.string.profile_view_empty_value) }

        findViewById<TextView>(R.id.tv_c1).text = formatContact(
            ProfileStore.getContact1Name(),
            ProfileStore.getContact1Relation(),
            ProfileStore.getContact1Phone()
        )
        findViewById<TextView>(R.id.tv_c2).text = formatContact(
            ProfileStore.getContact2Name(),
            ProfileStore.getContact2Relation(),
            ProfileStore.getContact2Phone()
        )

        // Keeps one entry per distinct non-blank name, in first-seen order. Two medicines with the
        // same name are therefore listed once.
        val drugNames = MedicineStore.getMedicineList()
            .map { it.name }
            .filter { it.isNotBlank() }
            .distinct()

        // An empty list shows a placeholder instead of a blank label. Otherwise names are joined
        // with the enumeration comma, e.g. A and B give "A、B".
        findViewById<TextView>(R.id.tv_drugs).text =
            if (drugNames.isEmpty()) getString(R.string.emergency_contact_no_drugs)
            else drugNames.joinToString("、")
    }

    /**
     * Each part is trimmed and left out when blank. For example, name "Ann", a blank relation and
     * phone "555" give "Ann 555". If all three are blank, the placeholder is returned. The final
     * trim drops the leading space that appears when only the relation or phone is present.
     */
    private fun formatContact(name: String, relation: String, phone: String): String {
        val n = name.trim()
        val r = relation.trim()
        val p = phone.trim()
        if (n.isBlank() && r.isBlank() && p.isBlank()) return getString(R.string.profile_view_empty)

        val sb = StringBuilder()
        if (n.isNotBlank()) sb.append(n)
        if (r.isNotBlank()) sb.append(" (").append(r).append(")")
        if (p.isNotBlank()) sb.append(" ").append(p)
        return sb.toString().trim()
    }
}
