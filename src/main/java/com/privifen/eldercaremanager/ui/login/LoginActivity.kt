package com.privifen.eldercaremanager.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.UserPrefs

/**
 * 登录：输入 11 位手机号即登录。没有登录服务器，登录状态只保存在本机（[UserPrefs]）。
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etPhone = findViewById<EditText>(R.id.et_phone)
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            val phone = etPhone.text.toString().trim()
            if (phone.length != 11 || !phone.all { it in '0'..'9' }) {
                Toast.makeText(this, R.string.login_phone_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            UserPrefs.userPhone = phone
            // MineFragment refreshes its header only for RESULT_OK with extra_login_success.
            setResult(RESULT_OK, Intent().putExtra("extra_login_success", true))
            finish()
        }
    }
}
