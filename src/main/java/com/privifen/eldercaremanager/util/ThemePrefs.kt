/*
 * Stores the night-mode preference in MMKVStore and pushes it to AppCompatDelegate; setThemeMode
 * only saves, so applyToDelegate must be called for the change to show.
 */
package com.privifen.eldercaremanager.util

import androidx.appcompat.app.AppCompatDelegate

/**
 * 深色/浅色主题偏好
 * 值对齐 AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM(-1) / MODE_NIGHT_NO(1) / MODE_NIGHT_YES(2)
 */
object ThemePrefs {
    private const val KEY_THEME_MODE = "theme_mode"

    const val MODE_FOLLOW_SYSTEM = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    const val MODE_NIGHT_NO = AppCompatDelegate.MODE_NIGHT_NO
    const val MODE_NIGHT_YES = AppCompatDelegate.MODE_NIGHT_YES

    fun getThemeMode(): Int = MMKVStore.getInt(KEY_THEME_MODE, MODE_FOLLOW_SYSTEM)

    fun setThemeMode(mode: Int) {
        // Any value other than the two explicit modes, for example 0 or 5, is stored as
        // follow-system.
        val stored = when (mode) {
            MODE_NIGHT_NO -> MODE_NIGHT_NO
            MODE_NIGHT_YES -> MODE_NIGHT_YES
            else -> MODE_FOLLOW_SYSTEM
        }
        MMKVStore.putInt(KEY_THEME_MODE, stored)
    }

    /** 同步主题到 AppCompatDelegate */
    fun applyToDelegate() {
        AppCompatDelegate.setDefaultNightMode(getThemeMode())
    }
}
