package com.privifen.eldercaremanager.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value storage behind every store in this package.
 * The MMKV library is native Android code (a .so loaded through JNI) that does not load on the
 * JVM Robolectric runs on, so the same calls are backed by ONE SharedPreferences file instead.
 * init must run first (the Application class calls it).
 */
object MMKVStore {
    private const val FILE_NAME = "eldercare_mmkv"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /** Removes every key of every store. */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
