package com.privifen.eldercaremanager.ui.profile

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.ProfileStore

/**
 * 填写 / 编辑长辈资料。以 extra_mode_edit 启动时预填已保存的内容。
 */
class ProfileSetupActivity : AppCompatActivity() {

    /** Each field with its stored getter and setter in [ProfileStore]. */
    private class Field(val input: EditText, val get: () -> String, val set: (String) -> Unit)

    private lateinit var fields: List<Field>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)

        fields = listOf(
            Field(findViewById(R.id.et_name), ProfileStore::getName, ProfileStore::setName),
            Field(findViewById(R.id.et_age), ProfileStore::getAge, ProfileStore::setAge),
            Field(findViewById(R.id.et_gender), ProfileStore::getGender, ProfileStore::setGender),
            Field(findViewById(R.id.et_medical_history), ProfileStore::getMedicalHistory, ProfileStore::setMedicalHistory),
            Field(findViewById(R.id.et_allergies), ProfileStore::getAllergies, ProfileStore::setAllergies),
            Field(findViewById(R.id.et_blood_type), ProfileStore::getBloodType, ProfileStore::setBloodType),
            Field(findViewById(R.id.et_address), ProfileStore::getAddress, ProfileStore::setAddress),
            Field(findViewById(R.id.et_hospital), ProfileStore::getHospital, ProfileStore::setHospital),
            Field(findViewById(R.id.et_c1_name), ProfileStore::getContact1Name, ProfileStore::setContact1Name),
            Field(findViewById(R.id.et_c1_relation), ProfileStore::getContact1Relation, ProfileStore::setContact1Relation),
            Field(findViewById(R.id.et_c1_phone), ProfileStore::getContact1Phone, ProfileStore::setContact1Phone),
            Field(findViewById(R.id.et_c2_name), ProfileStore::getContact2Name, ProfileStore::setContact2Name),
            Field(findViewById(R.id.et_c2_relation), ProfileStore::getContact2Relation, ProfileStore::setContact2Relation),
            Field(findViewById(R.id.et_c2_phone), ProfileStore::getContact2Phone, ProfileStore::setContact2Phone),
        )

        if (intent.getBooleanExtra("extra_mode_edit", false)) {
            fields.forEach { it.input.setText(it.get()) }
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener { save() }
    }

    private fun save() {
        // The first field is the name, the only required one.
        if (fields[0].input.text.toString().isBlank()) {
            Toast.makeText(this, R.string.profile_toast_name_required, Toast.LENGTH_SHORT).show()
            return
        }
        fields.forEach { it.set(it.input.text.toString().trim()) }
        ProfileStore.markProfileFilled()
        Toast.makeText(this, R.string.profile_toast_saved, Toast.LENGTH_SHORT).show()
        finish()
    }
}
