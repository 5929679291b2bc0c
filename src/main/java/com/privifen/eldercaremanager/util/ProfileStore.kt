/*
 * Stores a profile as separate MMKV string entries, one key per field, with plain getters and
 * setters that read an empty string for any field never written. Two contacts use parallel key
 * sets. Two boolean flags record whether the profile was filled and whether the guide was
 * dismissed. Those flags are set apart from the field setters and are never cleared here.
 */
package com.privifen.eldercaremanager.util

object ProfileStore {

    /**
     * Each constant is its own storage key, so renaming one leaves values saved under the old key
     * unread.
     */
    private const val KEY_NAME         = "profile_name"
    private const val KEY_AGE          = "profile_age"
    private const val KEY_GENDER       = "profile_gender"
    private const val KEY_MEDICAL_HISTORY = "profile_medical_history"
    private const val KEY_ALLERGIES    = "profile_allergies"
    private const val KEY_BLOOD_TYPE   = "profile_blood_type"
    private const val KEY_ADDRESS      = "profile_address"
    private const val KEY_HOSPITAL     = "profile_hospital"
    /**
     * Keys for the first contact slot; the C2 keys below mirror them for the second slot.
     */
    private const val KEY_C1_NAME      = "profile_c1_name"
    private const val KEY_C1_RELATION  = "profile_c1_relation"
    private const val KEY_C1_PHONE     = "profile_c1_phone"
    private const val KEY_C2_NAME      = "profile_c2_name"
    private const val KEY_C2_RELATION  = "profile_c2_relation"
    private const val KEY_C2_PHONE     = "profile_c2_phone"
    private const val KEY_PROFILE_FILLED = "profile_filled"
    private const val KEY_GUIDE_DISMISSED = "profile_guide_dismissed"

    /**
     * Stays false until markGuideDismissed runs; nothing here resets it.
     */
    fun isGuideDismissed(): Boolean = MMKVStore.getBoolean(KEY_GUIDE_DISMISSED, false)

    fun markGuideDismissed() {
        MMKVStore.putBoolean(KEY_GUIDE_DISMISSED, true)
    }

    /**
     * Only markProfileFilled sets this; saving fields through the setters does not, so callers
     * must mark it after saving.
     */
    fun isProfileFilled(): Boolean = MMKVStore.getBoolean(KEY_PROFILE_FILLED, false)

    fun markProfileFilled() {
        MMKVStore.putBoolean(KEY_PROFILE_FILLED, true)
    }

    /**
     * An empty-string default means callers cannot tell an unset field from one saved as empty.
     */
    fun getName(): String        = MMKVStore.getString(KEY_NAME, "")
    /**
     * Age is kept as text; any numeric parsing is left to callers.
     */
    fun getAge(): String         = MMKVStore.getString(KEY_AGE, "")
    fun getGender(): String      = MMKVStore.getString(KEY_GENDER, "")
    fun getMedicalHistory(): String = MMKVStore.getString(KEY_MEDICAL_HISTORY, "")
    fun getAllergies(): String   = MMKVStore.getString(KEY_ALLERGIES, "")
    fun getBloodType(): String   = MMKVStore.getString(KEY_BLOOD_TYPE, "")
    fun getAddress(): String     = MMKVStore.getString(KEY_ADDRESS, "")
    fun getHospital(): String    = MMKVStore.getString(KEY_HOSPITAL, "")
    fun getContact1Name(): String      = MMKVStore.getString(KEY_C1_NAME, "")
    fun getContact1Relation(): String  = MMKVStore.getString(KEY_C1_RELATION, "")
    fun getContact1Phone(): String     = MMKVStore.getString(KEY_C1_PHONE, "")
    fun getContact2Name(): String      = MMKVStore.getString(KEY_C2_NAME, "")
    fun getContact2Relation(): String  = MMKVStore.getString(KEY_C2_RELATION, "")
    fun getContact2Phone(): String     = MMKVStore.getString(KEY_C2_PHONE, "")

    /**
     * Each setter writes its key at once, without validation or trimming, and an empty value is
     * stored as is rather than removing the key.
     */
    fun setName(value: String)               { MMKVStore.putString(KEY_NAME, value) }
    fun setAge(value: String)                { MMKVStore.putString(KEY_AGE, value) }
    fun setGender(value: String)             { MMKVStore.putString(KEY_GENDER, value) }
    fun setMedicalHistory(value: String)     { MMKVStore.putString(KEY_MEDICAL_HISTORY, value) }
    fun setAllergies(value: String)          { MMKVStore.putString(KEY_ALLERGIES, value) }
    fun setBloodType(value: String)          { MMKVStore.putString(KEY_BLOOD_TYPE, value) }
    fun setAddress(value: String)            { MMKVStore.putString(KEY_ADDRESS, value) }
    fun setHospital(value: String)           { MMKVStore.putString(KEY_HOSPITAL, value) }
    fun setContact1Name(value: String)       { MMKVStore.putString(KEY_C1_NAME, value) }
    fun setContact1Relation(value: String)   { MMKVStore.putString(KEY_C1_RELATION, value) }
    fun setContact1Phone(value: String)      { MMKVStore.putString(KEY_C1_PHONE, value) }
    fun setContact2Name(value: String)       { MMKVStore.putString(KEY_C2_NAME, value) }
    fun setContact2Relation(value: String)   { MMKVStore.putString(KEY_C2_RELATION, value) }
    fun setContact2Phone(value: String)      { MMKVStore.putString(KEY_C2_PHONE, value) }
}
