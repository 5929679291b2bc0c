/*
 * Edits the two emergency contact slots kept in ProfileStore. onCreate binds the six fields,
 * prefills them from the store and wires the save action. save trims the input and checks it in a
 * fixed order: at least one contact must be started, any started contact needs a name and a phone,
 * and then each phone must pass the format check. The first failed check shows a toast and returns
 * without writing anything; on success all six values are stored and the screen closes.
 */
package com.privifen.eldercaremanager.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.ProfileStore

class EmergencyContactEditActivity : AppCompatActivity() {

    private lateinit var name1: EditText
    private lateinit var relation1: EditText
    private lateinit var phone1: EditText
    private lateinit var name2: EditText
    private lateinit var relation2: EditText
    private lateinit var phone2: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact_edit)

        name1 = findViewById(R.id.ece_name1)
        relation1 = findViewById(R.id.ece_relation1)
        phone1 = findViewById(R.id.ece_phone1)
        name2 = findViewById(R.id.ece_name2)
        relation2 = findViewById(R.id.ece_relation2)
        phone2 = findViewById(R.id.ece_phone2)

        findViewById<View>(R.id.ece_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.ece_save).setOnClickListener { save() }

        prefill()
    }

    private fun prefill() {
        name1.setText(ProfileStore.getContact1Name())
        relation1.setText(ProfileStore.getContact1Relation())
        phone1.setText(ProfileStore.getContact1Phone())
        name2.setText(ProfileStore.getContact2Name())
        relation2.setText(ProfileStore.getContact2Relation())
        phone2.setText(ProfileStore.getContact2Phone())
    }

    private fun save() {
        val n1 = name1.text.toString().trim()
        val r1 = relation1.text.toString().trim()
        val p1 = phone1.text.toString().trim()
        val n2 = name2.text.toString().trim()
        val r2 = relation2.text.toString().trim()
        val p2 = phone2.text.toString().trim()

        // A contact counts as started if any of its three trimmed fields is non-empty. Filling in
        // only a relation, for example, still requires a name and phone in the checks below.
        val anyC1 = n1.isNotEmpty() || r1.isNotEmpty() || p1.isNotEmpty()
        val anyC2 = n2.isNotEmpty() || r2.isNotEmpty() || p2.isNotEmpty()
        if (!anyC1 && !anyC2) {
            Toast.makeText(this, R.string.emergency_contact_need_one, Toast.LENGTH_SHORT).show()
            return
        }

        if (anyC1 && (n1.isEmpty() || p1.isEmpty())) {
            Toast.makeText(this, R.string.emergency_contact_need_one, Toast.LENGTH_SHORT).show()
            return
        }
        if (anyC2 && (n2.isEmpty() || p2.isEmpty())) {
            Toast.makeText(this, R.string.emergency_contact_need_one, Toast.LENGTH_SHORT).show()
            return
        }

        // Both slots are checked. An empty phone passes here, so a slot left completely empty is
        // still allowed.
        if (!isValidPhone(p1) || !isValidPhone(p2)) {
            Toast.makeText(this, R.string.emergency_contact_phone_invalid, Toast.LENGTH_SHORT).show()
            return
        }

        // All six values are written, including empty ones, so clearing a slot in the form also
        // clears it in the store.
        ProfileStore.setContact1Name(n1)
        ProfileStore.setContact1Relation(r1)
        ProfileStore.setContact1Phone(p1)
        ProfileStore.setContact2Name(n2)
        ProfileStore.setContact2Relation(r2)
        ProfileStore.setContact2Phone(p2)

        Toast.makeText(this, R.string.emergency_contact_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    // An empty number is accepted; otherwise exactly 11 digits are required.
    private fun isValidPhone(phone: String): Boolean = phone.isEmpty() || (phone.length == 11 && phone.all { it.isDigit() })
}
