package com.fenravio.callshieldai

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Uploads the device's Firebase token for the bound phone number, so the server can reach it.
 */
object TokenApiHelper {
    private val client = OkHttpClient()

    fun updateToken(phone: String, token: String) {
        val formBody = FormBody.Builder().add("phone", phone).add("token", token).build()
        val request = Request.Builder().url("https://www.api-host.example/PhoneApi/TokenUpdate.aspx").post(formBody).build()

        // 背景上傳，結果只寫入 Log
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("TokenApi", "⚠️ Token 上傳失敗: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { Log.d("TokenApi", "Token 上傳結果 ${it.code}: ${it.body?.string()}") }
            }
        })
    }
}
