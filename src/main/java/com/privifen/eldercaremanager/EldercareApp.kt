package com.privifen.eldercaremanager

import android.app.Application
import com.privifen.eldercaremanager.util.MMKVStore
import com.privifen.eldercaremanager.util.ThemePrefs

/**
 * 应用入口：初始化本地存储，并按保存的偏好应用深浅色主题。
 */
class EldercareApp : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKVStore.init(this)
        ThemePrefs.applyToDelegate()
    }
}
