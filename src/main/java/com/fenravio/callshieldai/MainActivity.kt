/*
 * Hosts the Compose UI and draws the home menu, where the user switches call screening on or off
 * and reaches other screens through five callbacks supplied by the caller. The menu keeps in
 * Compose state whether the app holds the call-screening role. It refreshes that flag when the
 * role request returns, and uses it to pick the main button's colour and label and to decide
 * whether to ask for the phone-state permission. The saved phone number is read from shared
 * preferences during composition and chooses between a status card and a setup button.
 */
package com.fenravio.callshieldai

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // The activity hands its whole window to MainScreen and keeps no state of its own.
            MainScreen()
        }
    }
}

/**
 * Owns only UI state, namely the role flag and whether a permission denial was already reported;
 * every navigation action is delegated to a callback parameter.
 */
@Composable
fun MenuScreen(
    onGoToPick: () -> Unit,
    onGoToViewWhitelist: () -> Unit,
    onGoToViewBlacklist: () -> Unit,
    onGoToLogin: () -> Unit,
    onGoToCallLogs: () -> Unit
) {
    val context = LocalContext.current
    // getSystemService can return null, and every check below treats null as screening not being
    // supported.
    val roleManager = remember { context.getSystemService(RoleManager::class.java) }

    // Seeded once from isRoleHeld; after that it is re-read only when roleLauncher's result
    // arrives.
    val isInterceptionActive = remember {
        mutableStateOf(
            roleManager != null &&
                    roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        )
    }

    // rememberSaveable keeps this flag across configuration changes such as rotation, so the
    // denial toast is not repeated after one.
    val permissionAsked = rememberSaveable { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted && !permissionAsked.value) {
            Toast.makeText(context, "請允許電話權限，雲端轉接才能精準判斷接收號碼喔！", Toast.LENGTH_LONG).show()
            permissionAsked.value = true
        }
    }

    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored and the role is queried again, so the flag matches what the
        // system granted, including when the user cancels the dialog.
        isInterceptionActive.value =
            roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

        if (isInterceptionActive.value) {
            Toast.makeText(context, "成功！已啟動攔截功能", Toast.LENGTH_SHORT).show()
        }
    }

    // Keyed on the role flag, this runs on first composition and again whenever the flag changes.
    // It requests READ_PHONE_STATE only while screening is off and the permission is missing. For
    // example, with the role not held and the permission denied the request launches; once the
    // role is granted the effect reruns but does nothing.
    LaunchedEffect(isInterceptionActive.value) {
        if (!isInterceptionActive.value) {
            val hasPhoneStatePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            )

            if (hasPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
            }
        }
    }

    // Read directly during composition rather than held in state, so a changed number appears only
    // after the next recomposition.
    val prefs = context.getSharedPreferences("CallShieldPrefs", Context.MODE_PRIVATE)
    val userPhone = prefs.getString("user_phone", "")

    Scaffold(Modifier.fillMaxSize()) { innerPadding ->
        Column(
            Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Null and empty both count as no bound number, which shows the setup button instead
            // of the status card.
            if (!userPhone.isNullOrEmpty()) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .padding(top = 16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9))
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("目前門號：$userPhone", style = MaterialTheme.typography.bodyLarge)

                        Text(
                            "已啟用手機雲端轉接功能",
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall
                        )

                        OutlinedButton(
                            onClick = onGoToLogin,
                            modifier = Modifier.padding(top = 8.dp)
                        ) {
                            Text("重新設定手機號碼")
                        }
                    }
                }
            } else {
                Button(
                    onClick = onGoToLogin,
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .padding(top = 24.dp)
                        .height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                ) {
                    Text("初始設定：綁定手機與雲端轉接")
                }
            }

            Spacer(modifier = Modifier.height(48.dp))

            Text(
                text = "CallShieldAI",
                style = MaterialTheme.typography.displayMedium,
                modifier = Modifier.padding(bottom = 32.dp)
            )

            Button(
                onClick = {
                    if (roleManager == null) {
                        Toast.makeText(context, "您的 Android 版本不支援", Toast.LENGTH_LONG).show()
                        return@Button
                    }

                    if (!roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                        return@Button
                    }

                    if (!isInterceptionActive.value) {
                        val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
                        roleLauncher.launch(intent)
                    } else {
                        // startActivity throws when no activity handles this settings action; the
                        // catch then shows a short toast.
                        try {
                            context.startActivity(
                                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                            )

                            Toast.makeText(
                                context,
                                "請在「通話篩選」中更換為「無」，即可取消攔截",
                                Toast.LENGTH_LONG
                            ).show()
                        } catch (e: Exception) {
                            Toast.makeText(context, "無法開啟設定", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .height(60.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isInterceptionActive.value) {
                        Color(0xFF455A64)
                    } else {
                        Color(0xFFB71C1C)
                    }
                )
            ) {
                Text(
                    if (isInterceptionActive.value) "攔截功能：已啟動 (點此關閉)"
                    else "點此啟動攔截詐騙電話"
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            Button(
                onClick = onGoToPick,
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .height(50.dp)
            ) {
                Text("選定手機通訊錄白名單")
            }

            Spacer(modifier = Modifier.height(16.dp))

            Button(
                onClick = onGoToCallLogs,
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0288D1))
            ) {
                Text("查看詐騙電話紀錄")
            }

            Spacer(modifier = Modifier.height(24.dp))

            Row(
                modifier = Modifier.fillMaxWidth(0.8f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) on both buttons splits the row evenly, and the 4.dp paddings on the
                // inner sides leave an 8.dp gap between them.
                OutlinedButton(
                    onClick = onGoToViewWhitelist,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 4.dp)
                ) {
                    // maxLines = 2 lets a long label wrap onto a second line within its half of
                    // the row.
                    Text(
                        text = "檢視白名單",
                        maxLines = 2,
                        textAlign = TextAlign.Center
                    )
                }

                OutlinedButton(
                    onClick = onGoToViewBlacklist,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 4.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color.Red
                    )
                ) {
                    Text(
                        text = "檢視本地黑名單",
                        maxLines = 2,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
