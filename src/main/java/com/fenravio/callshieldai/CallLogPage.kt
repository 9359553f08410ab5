/*
 * Shows the user's recent screened calls, fetched from a remote endpoint, as a list in which each
 * row can open an analysis dialog, play the call recording, or add the caller to both the device
 * contacts and the app's whitelist. CallLogPage requests seven days of logs when it enters
 * composition, using fetchCallLogs. That function signs the request with a SHA-256 hash and passes
 * either the parsed list or null back through a callback that updates Compose state. Row actions
 * only set state flags in CallLogPage, and those flags decide whether CallDetailDialog or
 * AddContactDialog is shown. Playback goes through the file-level mediaPlayer, which playAudio
 * replaces and the page releases when it leaves composition.
 */
package com.fenravio.callshieldai

import android.content.ContentProviderOperation
import android.content.Context
import android.media.MediaPlayer
import android.provider.ContactsContract
import android.widget.Toast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.IOException
import java.security.MessageDigest

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray

// 目前播放中的錄音，播放新錄音前會先釋放
private var mediaPlayer: MediaPlayer? = null

/**
 * Holds all page state in remembered variables. Rows and dialogs only flip these flags, and
 * recomposition then decides what is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallLogPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("CallShieldPrefs", Context.MODE_PRIVATE)
    // A missing "user_phone" entry becomes an empty string, which is still sent and signed as the
    // cu field.
    val userPhone = prefs.getString("user_phone", "") ?: ""

    // 狀態管理
    var logs by remember { mutableStateOf<List<CallLog>>(emptyList()) }
    // Starts true so the spinner shows until the fetch callback runs, whether the fetch succeeded
    // or not.
    var isLoading by remember { mutableStateOf(true) }

    // 詳細資訊彈窗用的狀態
    var selectedLog by remember { mutableStateOf<CallLog?>(null) }
    var showDetail by remember { mutableStateOf(false) }

    // 加入白名單用的狀態
    var showAddDialog by remember { mutableStateOf(false) }
    var targetPhone by remember { mutableStateOf("") }

    // 初始化：讀取資料
    LaunchedEffect(Unit) {
        // Asks for the last 7 days. The key Unit makes this run once when the page enters
        // composition, not on every recomposition.
        fetchCallLogs(userPhone, 7) { fetchedLogs ->
            if (fetchedLogs != null) logs = fetchedLogs
            // On a null result, logs keeps its previous value, which is empty on first load, so a
            // failed fetch shows an empty list with no message.
            isLoading = false
        }
    }

    // 離開頁面時釋放錄音播放器
    DisposableEffect(Unit) {
        // Releases the player shared with playAudio so audio stops when the page is left. Setting
        // it to null means the next playAudio starts from a fresh player.
        onDispose { mediaPlayer?.release(); mediaPlayer = null }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("歷史通話紀錄") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Each row reports taps upward, and the tapped log or phone is stored here so
                    // the dialogs below can read it.
                    items(logs) { log ->
                        CallLogItem(
                            log = log,
                            onClick = {
                                selectedLog = log
                                showDetail = true
                            },
                            onAddClick = { phone ->
                                targetPhone = phone
                                showAddDialog = true
                            }
                        )
                    }
                }
            }
        }

        // --- 彈窗 1: 詳細分析結果 ---
        if (showDetail && selectedLog != null) {
            // The !! is needed because delegated state properties cannot be smart-cast, even after
            // the null check above.
            CallDetailDialog(log = selectedLog!!, onDismiss = { showDetail = false })
        }

        // --- 彈窗 2: 加入白名單 ---
        if (showAddDialog) {
            // The dialog closes itself through onDismiss only after a successful save. A failed
            // contact write keeps it open.
            AddContactDialog(
                phoneNumber = targetPhone,
                onDismiss = { showAddDialog = false }
            )
        }
    }
}

// --- 列表單項元件 ---
@Composable
fun CallLogItem(log: CallLog, onClick: () -> Unit, onAddClick: (String) -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable { onClick() },
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "來電: ${log.CallerPhone}", fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.width(8.dp))
                    // Passes the raw caller number; AddContactDialog strips non-digits before
                    // saving.
                    IconButton(onClick = { onAddClick(log.CallerPhone) }, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Default.PersonAdd, contentDescription = "加入白名單")
                    }
                }
                Text(text = "時間: ${log.CallStartTime}", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                // AiSafetyLevel is text, and a value that is not an integer counts as 0. For
                // example, "8" shows red, while "6", "" or "high" show green.
                Text(
                    text = "AI 判定: ${log.AiCallType}",
                    color = if ((log.AiSafetyLevel.toIntOrNull() ?: 0) >= 7) Color.Red else Color(0xFF2E7D32)
                )
            }
            // Playing a row replaces any recording that is already playing.
            IconButton(onClick = { playAudio(log.AudioUrl) }) {
                Icon(Icons.Default.PlayArrow, contentDescription = "播放", tint = Color(0xFF4CAF50))
            }
        }
    }
}

// --- 元件: 加入白名單對話框 ---
@Composable
fun AddContactDialog(phoneNumber: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Remembered per dialog instance, so the name field starts empty each time the dialog is
    // opened anew.
    var inputName by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("加入白名單") },
        text = {
            Column {
                Text("號碼: $phoneNumber", modifier = Modifier.padding(bottom = 8.dp), color = Color.Gray)
                OutlinedTextField(
                    value = inputName,
                    onValueChange = { inputName = it },
                    label = { Text("請輸入聯絡人姓名") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                if (inputName.isNotBlank()) {
                    // A blank name makes the button do nothing. Otherwise only digits are kept,
                    // e.g. "(02) 1234-5678" becomes "0212345678", and that same cleaned number
                    // goes to both the contacts and the whitelist.
                    val cleanPhone = phoneNumber.replace(Regex("[^0-9]"), "")
                    // 1. 寫入系統通訊錄
                    val success = addToSystemContacts(context, inputName, cleanPhone)

                    // The whitelist is only updated after the contact write succeeds, so a failed
                    // write leaves both stores unchanged.
                    if (success) {
                        // 2. 寫入 App 內建資料庫 (JSON)
                        val jsonManager = JsonManager(context)
                        val currentWhitelist = jsonManager.loadWhitelist().toMutableList()
                        // Keeps one whitelist entry per cleaned number. An existing entry keeps
                        // its first name and time, while a new system contact is still added
                        // above.
                        if (currentWhitelist.none { it.phoneNumber == cleanPhone }) {
                            currentWhitelist.add(
                                WhitelistItem(cleanPhone, inputName, System.currentTimeMillis())
                            )
                            // Writes the whole list back, so the load, change and save steps
                            // belong together.
                            jsonManager.saveWhitelist(currentWhitelist)
                        }

                        Toast.makeText(context, "成功加入白名單與通訊錄", Toast.LENGTH_SHORT).show()
                        onDismiss()
                    } else {
                        Toast.makeText(context, "儲存失敗，請檢查權限", Toast.LENGTH_SHORT).show()
                    }
                }
            }) { Text("確定新增") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * Paths that do not start with "http" (a test that also matches "https") are appended as is to a
 * fixed base address, with no separator added.
 */
fun playAudio(urlPath: String) {
    val fullUrl = if (urlPath.startsWith("http")) urlPath else "https://www.audio-host.example$urlPath"
    try {
        // Releasing the old player first means only one recording plays at a time.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        mediaPlayer?.apply {
            setDataSource(fullUrl)
            // prepareAsync returns before the stream is ready, so playback starts only in this
            // callback.
            setOnPreparedListener { start() }
            // A finished or failed player is released at once. Returning true marks the error as
            // handled, so no completion callback follows.
            setOnCompletionListener { it.release() }
            setOnErrorListener { mp, _, _ -> mp.release(); true }
            // Exceptions thrown while setting up, such as from setDataSource, fall to the catch
            // below, which drops the player.
            prepareAsync()
        }
    } catch (e: Exception) { mediaPlayer?.release(); mediaPlayer = null }
}

/**
 * Posts the user's phone, the day range, a Unix-seconds timestamp and a signature. It then calls
 * callback exactly once, with either a parsed list or null for any network, status or parse
 * failure.
 */
fun fetchCallLogs(userPhone: String, rangeDays: Int, callback: (List<CallLog>?) -> Unit) {
    val ts = (System.currentTimeMillis() / 1000).toString()
    val rangeStr = rangeDays.toString()
    val apiKey = "YOUR_SIGN_KEY"
    // The signature input joins these four values in a fixed order with no separator; changing the
    // order or adding separators changes the hash.
    val rawStr = "$userPhone$rangeStr$ts$apiKey"

    // 簽章：SHA-256 十六進位字串
    val sn = try {
        val bytes = MessageDigest.getInstance("SHA-256").digest(rawStr.toByteArray())
        // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"), so
        // the 32-byte digest yields 64 characters. If hashing throws, sn is sent empty.
        bytes.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { "" }

    // A new client is built for each fetch.
    val client = OkHttpClient()
    val formBody = FormBody.Builder()
        .add("cu", userPhone).add("range", rangeStr).add("ts", ts).add("sn", sn).build()
    val request = Request.Builder().url("https://www.api-host.example/PhoneApi/CallLogsGet.aspx").post(formBody).build()

    // enqueue returns at once; the caller learns the result only through callback.
    client.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = callback(null)
        override fun onResponse(call: Call, response: Response) {
            // use closes the response on every path once the body has been read.
            response.use {
                val body = it.body?.string()
                // A non-2xx status, a missing body, or a body that is not a JSON array of logs (such
                // as an error reply) all report null.
                if (!it.isSuccessful || body == null) {
                    callback(null); return
                }
                try {
                    val list = ArrayList<CallLog>()
                    val jsonArray = JSONArray(body)
                    // Each element must be an object. A non-object element throws, and the whole
                    // result becomes null rather than a partial list.
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        // Arguments are positional, so their order must match CallLog's
                        // constructor. Absent keys become empty strings.
                        list.add(CallLog(
                            obj.optString("CallStartTime", ""),
                            obj.optString("CallerPhone", ""),
                            obj.optString("AudioUrl", ""),
                            obj.optString("AiCallType", ""),
                            obj.optString("AiSafetyLevel", ""),
                            obj.optString("AiSummary", ""),
                            obj.optString("Transcript", ""),
                            obj.optString("ConvertStr", "")
                        ))
                    }
                    callback(list)
                } catch (e: Exception) { callback(null) }
            }
        }
    })
}

// 輔助函式：寫入系統通訊錄
private fun addToSystemContacts(context: Context, name: String, phone: String): Boolean {
    // Builds one batch of three inserts: a raw contact with no account, then its name row and its
    // mobile number row.
    val ops = ArrayList<ContentProviderOperation>()
    // The name and phone rows use this back reference to take the ID produced by the operation at
    // index 0, so the raw contact insert must stay first.
    val rawContactInsertIndex = 0

    // 新建 RawContact
    ops.add(
        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .build()
    )

    // 寫入姓名
    ops.add(
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
            .build()
    )

    // 寫入電話
    ops.add(
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            .build()
    )

    return try {
        // Runs the whole batch. Any exception, such as a SecurityException when contact write
        // permission is missing, turns into false.
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Shows every analysis field of one log in a scrolling column, since the summary and transcript
 * can be long.
 */
@Composable
fun CallDetailDialog(log: CallLog, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("詳細通話分析") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                DetailRow(label = "來電號碼", value = log.CallerPhone)
                DetailRow(label = "來電性質", value = log.AiCallType)
                // Uses the same 7-or-above rule as the list row: "7" shows "7 / 10" in red, while
                // a non-numeric level still appears as text followed by "/ 10", in black.
                DetailRow(
                    label = "危險程度",
                    value = "${log.AiSafetyLevel} / 10",
                    valueColor = if ((log.AiSafetyLevel.toIntOrNull() ?: 0) >= 7) Color.Red else Color.Black
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                DetailRow(label = "摘要分析", value = log.AiSummary)
                DetailRow(label = "逐字音譯", value = log.Transcript)
                Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = Color(0xFFF0F7FF)) {
                    DetailRow(label = "轉換字串 (ConvertStr)", value = log.ConvertStr)
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("關閉") } }
    )
}

/**
 * Shows the label above the value. An empty value shows the placeholder "(無內容)" instead of a blank
 * line.
 */
@Composable
fun DetailRow(label: String, value: String, valueColor: Color = Color.Unspecified) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = label, color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(text = value.ifEmpty { "(無內容)" }, color = valueColor, fontSize = 16.sp, lineHeight = 22.sp)
    }
}
