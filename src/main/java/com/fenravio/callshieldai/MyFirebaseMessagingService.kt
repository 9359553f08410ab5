/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token goes to TokenApiHelper only
 * when a phone number is saved in shared preferences, and incoming messages are only logged.
 */
package com.fenravio.callshieldai

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "偵測到 Token 變動: $token")

        // 嘗試讀取本地端暫存的手機號碼
        val prefs = getSharedPreferences("CallShieldPrefs", Context.MODE_PRIVATE)
        val myPhone = prefs.getString("user_phone", "")

        // Uses the same preference key as the menu screen; a token that arrives before any number
        // is saved is not sent from here.
        if (!myPhone.isNullOrEmpty()) {
            // 背景默默把新 Token 傳到後端
            Log.d("FCM", "自動為號碼 $myPhone 更新 Token")
            TokenApiHelper.updateToken(myPhone, token)
        } else {
            Log.d("FCM", "使用者尚未登入，僅產生 Token 不更新伺服器")
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // 當 App 在前景時收到訊息會進到這裡
        Log.d("FCM", "收到訊息: ${remoteMessage.notification?.body}")
    }
}
