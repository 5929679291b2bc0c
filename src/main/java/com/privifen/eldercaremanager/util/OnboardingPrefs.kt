/*
 * Persists a one-way MMKV flag that the feature introduction finished; nothing here clears it.
 */
package com.privifen.eldercaremanager.util

/**
 * 功能介绍引导完成状态
 */
object OnboardingPrefs {
    private const val KEY_DONE = "feature_onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_DONE, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_DONE, true)
    }
}
