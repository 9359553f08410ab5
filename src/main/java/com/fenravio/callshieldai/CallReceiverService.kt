/*
 * Screens each incoming call and decides whether the phone rings, is silenced or is rejected. If
 * no user phone is stored in CallShieldPrefs, the call passes untouched. A number with no digits
 * is silenced but still logged and notified. Any other caller is matched against the whitelist
 * from JsonManager using system number comparison. A whitelisted caller rings normally, while any
 * other caller is rejected without a notification and reported in the background, with the user's
 * number, to a remote endpoint; the reply to Android does not wait for that report.
 */
package com.fenravio.callshieldai

import android.content.Context
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.PhoneNumberUtils
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class CallReceiverService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        // 1. 取得使用者本機號碼
        val prefs = getSharedPreferences("CallShieldPrefs", Context.MODE_PRIVATE)
        val myPhone = prefs.getString("user_phone", "") ?: ""

        // 沒登入就放行
        if (myPhone.isEmpty()) {
            // A response with no flags set lets the call proceed as usual.
            respondToCall(callDetails, CallScreeningService.CallResponse.Builder().build())
            return
        }

        // 2. 提取來電號碼
        val incomingNumber = callDetails.handle?.schemeSpecificPart ?: ""

        // 🌟 檢查是否為「無法辨識」的號碼 (被藏起來的號碼)
        if (isUnidentifiable(incomingNumber)) {
            Log.d("CallShield", "㊙️ 偵測到隱藏號碼 ($incomingNumber)，執行無痕冷處理")

            // 執行無感處理：
            // 靜音響鈴、保留系統通話紀錄 (靜音只對未攔截的來電有效，略過通知則只限被攔截的來電)
            respondToCall(
                callDetails,
                CallScreeningService.CallResponse.Builder()
                    .setDisallowCall(false)     // 不攔截，靜音才會生效
                    .setRejectCall(false)       // 不拒接，改用靜音處理
                    .setSilenceCall(true)       // 關鍵：直接靜音不響鈴
                    .setSkipCallLog(false)      // 仍在手機通話紀錄記下這通隱藏電話
                    .setSkipNotification(false) // 放行的來電不可略過通知
                    .build()
            )
            return // 執行完畢，直接結束此函式即可，不需要往下進行 API 查詢
        }

        // 提取出乾淨的數字以供比對顯示與 API 使用
        val cleanIncomingNumber = incomingNumber.replace(Regex("[^0-9]"), "")
        Log.d("CallShield", "📞 收到來電偵測: $cleanIncomingNumber")

        // 3. 讀取白名單進行比對
        val jsonManager = JsonManager(this)
        val whitelist = jsonManager.loadWhitelist()

        // --- 執行號碼比對 (核心邏輯) ---
        var isAllowed = false
        // Stops at the first match; an empty whitelist leaves isAllowed false, so every
        // identifiable caller is then rejected.
        for (item in whitelist) {
            // 將白名單內現存的「有帶符號」的歷史號碼在比對瞬間拔除符號
            val cleanSaved = item.phoneNumber.replace(Regex("[^0-9]"), "")

            // 排除空號碼，確保安全
            if (cleanSaved.isNotEmpty()) {
                // 💡 核心比對邏輯：
                // 交由系統電話號碼比對判斷是否為同一號碼 (容許國碼等前綴差異)
                if (PhoneNumberUtils.compare(incomingNumber, item.phoneNumber)) {
                    isAllowed = true
                    break
                }
            }
        }

        // 4. 制定防禦與放行策略
        val responseBuilder = CallScreeningService.CallResponse.Builder()

        if (isAllowed) {
            // 🟢 [白名單放行]：不攔截、不干擾、手機照常響鈴
            Log.d("CallShield", "✅ 白名單匹配: $cleanIncomingNumber")
            responseBuilder.setDisallowCall(false)
            responseBuilder.setRejectCall(false)
        } else {
            // 🛡️ [非白名單]：通報 Server 並攔截
            Log.d("CallShield", "⛔ 非白名單，執行攔截並通報 Server: $cleanIncomingNumber")
            // Only starts the background request, so respondToCall below is not delayed by the
            // network.
            sendCallInfoToApi(cleanIncomingNumber, myPhone)

            // 執行攔截防禦
            responseBuilder.setDisallowCall(true)         // 攔截電話
            // Rejected here, while hidden numbers are only silenced. Both stay in the call log; only
            // this one shows no notification.
            responseBuilder.setRejectCall(true)          // 同樣拒絕手機響鈴

            responseBuilder.setSkipCallLog(false)         // 🌟將此攔截寫入系統通話紀錄留存
            responseBuilder.setSkipNotification(true)     // 🌟不顯示通知
        }

        // 回傳給 Android 系統執行
        respondToCall(callDetails, responseBuilder.build())
    }

    // 判斷號碼是否為「無法辨識」(空白、藏號碼)
    private fun isUnidentifiable(number: String): Boolean {
        if (number.isBlank()) return true // 完全空白
        // For example "+-" strips to empty and counts as unidentifiable, while "+886 912" keeps
        // digits and does not.
        val cleanNumber = number.replace(Regex("[^0-9]"), "")
        if (cleanNumber.isEmpty()) return true // 這串號碼剔除符號後根本沒數字，判定為無法辨識
        return false
    }

    // 🌟 發送 POST 到 ASHX
    private fun sendCallInfoToApi(incomingNumber: String, myPhone: String) {
        // The request runs on a new thread so onScreenCall is not blocked; failures are only
        // logged and never retried.
        thread(start = true) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://service.example/phoneapi/getphone1.ashx")
                connection = url.openConnection() as HttpURLConnection

                // 🌟 設定為 POST 請求
                connection.requestMethod = "POST"
                // Connecting and each read wait at most 5000 ms before throwing, which lands in
                // the catch below.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.doOutput = true
                connection.doInput = true

                // 🌟 設定 Header 宣告傳送格式為 JSON
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")

                // 🌟 將 JSON 字串寫入請求體 (Request Body)，本機號碼需跳脫
                val jsonInputString = """
                {
                    "userphone": ${JSONObject.quote(myPhone)},
                    "callingphone": "$incomingNumber"
                }
            """.trimIndent()

                connection.outputStream.use { os ->
                    val input = jsonInputString.toByteArray(charset("UTF-8"))
                    os.write(input, 0, input.size)
                }

                val responseCode = connection.responseCode

                // The body is read only on HTTP 200; other codes are just logged.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = connection.inputStream.bufferedReader().readText()
                    Log.d("CallShield", "✅ ASHX 接收成功: $responseText")
                } else {
                    Log.e("CallShield", "❌ ASHX 報錯代碼: $responseCode")
                }
            } catch (e: Exception) {
                Log.e("CallShield", "⚠️ 傳送失敗: ${e.message}")
            } finally {
                // Runs on success and failure alike; connection is null only if building the URL
                // or opening it threw.
                connection?.disconnect()
            }
        }
    }

}
