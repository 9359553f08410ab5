package com.fenravio.callshieldai

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Binds the user's phone number: saved as "user_phone", which the menu, the call-log page and both
 * services read.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginPage(onBack: () -> Unit) {
    val context = LocalContext.current
    var phoneInput by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("綁定手機號碼") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = phoneInput,
                onValueChange = { phoneInput = it },
                label = { Text("請輸入您的手機號碼") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            Button(
                onClick = {
                    val myPhone = phoneInput.trim()
                    if (myPhone.isEmpty()) {
                        Toast.makeText(context, "請輸入手機號碼", Toast.LENGTH_SHORT).show()
                        return@Button
                    }

                    context.getSharedPreferences("CallShieldPrefs", Context.MODE_PRIVATE)
                        .edit().putString("user_phone", myPhone).apply()

                    // 登入前更新的 Token 不會由 MyFirebaseMessagingService 上傳，所以登入時補傳目前的 Token
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            TokenApiHelper.updateToken(myPhone, task.result)
                        } else {
                            Log.e("FCM", "取得 Token 失敗: ${task.exception?.message}")
                        }
                    }

                    onBack()
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(50.dp)
            ) { Text("確認綁定") }
        }
    }
}
