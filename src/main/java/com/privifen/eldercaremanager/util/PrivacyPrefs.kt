/*
 * Privacy consent is an MMKV boolean defaulting to false, so a missing key reads as not agreed;
 * reset removes the key instead of writing false.
 */
package com.privifen.eldercaremanager.util

/**
 * 隐私声明同意状态持久化（使用MMKV）
 */
object PrivacyPrefs {

    private const val KEY_PRIVACY_AGREED = "is_privacy_agreed"

    /** 是否已同意隐私声明 */
    fun isAgreed(): Boolean = MMKVStore.getBoolean(KEY_PRIVACY_AGREED, false)

    /** 记录已同意隐私声明 */
    fun markAgreed() {
        MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true)
    }

    /** 重置同意状态 */
    fun reset() {
        MMKVStore.remove(KEY_PRIVACY_AGREED)
    }
}
