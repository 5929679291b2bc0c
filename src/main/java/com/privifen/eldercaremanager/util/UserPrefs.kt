package com.privifen.eldercaremanager.util

/**
 * 本机登录状态：只保存手机号，没有登录服务器
 */
object UserPrefs {
    private const val KEY_USER_PHONE = "user_phone"

    var userPhone: String
        get() = MMKVStore.getString(KEY_USER_PHONE, "")
        set(value) = MMKVStore.putString(KEY_USER_PHONE, value)

    /** A stored phone number means logged in. */
    val isLoggedIn: Boolean
        get() = userPhone.isNotBlank()

    /** Keeps the first 3 and last 4 digits, e.g. 13812345678 → 138****5678; shorter input is returned as is. */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)

    /** Clears only the login keys; all care data stays. */
    fun clear() {
        MMKVStore.remove(KEY_USER_PHONE)
    }
}
