/*
 * Shows a contact picker where each checked contact is blocked and each unchecked one is kept on
 * the whitelist. On first composition it checks the contact permissions and either loads contacts
 * right away or asks for them and loads in the result callback. loadContacts marks each contact
 * whose digit-only number is already in the saved blacklist. mutableContacts is the single list
 * state: search only derives a filtered view of it, and toggles replace it with a new list. Saving
 * splits the whole list into whitelist and blacklist, writes both through JsonManager, then leaves
 * through onBack.
 */
package com.fenravio.callshieldai

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactPickPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one ContactHelper and one JsonManager across recompositions, so loading and
    // saving use the same instances.
    val contactHelper = remember { ContactHelper(context) }
    val jsonManager = remember { JsonManager(context) }

    // 1. 定義畫面內的聯絡人狀態
    var mutableContacts by remember { mutableStateOf<List<ContactData>>(emptyList()) }
    var searchText by remember { mutableStateOf("") }
    var hasPermission by remember { mutableStateOf(false) }

    // 權限請求器
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val readGranted = permissions[Manifest.permission.READ_CONTACTS] ?: false
        // Only the READ_CONTACTS result decides loading, so a denied WRITE_CONTACTS still lets the
        // list appear.
        hasPermission = readGranted
        if (readGranted) {
            loadContacts(contactHelper, jsonManager) { mutableContacts = it }
        }
    }

    // 初始化載入
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the screen enters composition, so this check and any
        // prompt happen once per visit, not on each recomposition.
        val readGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        val writeGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED

        // Both permissions must already be granted to skip the prompt; if only read is granted,
        // both are requested again and loading waits for the callback.
        if (readGranted && writeGranted) {
            hasPermission = true
            loadContacts(contactHelper, jsonManager) { mutableContacts = it }
        } else {
            requestPermissionLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))
        }
    }

    // The name is matched case-insensitively, but the number is matched as stored, so searching
    // "0912345" does not find "0912-345-678".
    val filteredList = if (searchText.isBlank()) mutableContacts else mutableContacts.filter {
        it.name.contains(searchText, ignoreCase = true) || it.phoneNumber.contains(searchText)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("選取黑名單 (打勾 = 攔截)") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.Black)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(16.dp)
                .fillMaxSize()
        ) {
            // 連絡人搜尋功能
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                label = { Text("🔍 搜尋連絡人名字或號碼...") },
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    if (searchText.isNotEmpty()) {
                        TextButton(onClick = { searchText = "" }) { Text("X") }
                    }
                },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            // 教學提示文字
            Text("勾選 = 加入黑名單 | 未勾選 = 留在白名單", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // 聯絡人勾選清單
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Rows come from the filtered view, but every change below edits mutableContacts,
                // so contacts hidden by the search keep their checked state.
                items(filteredList) { contact ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // A contact is found by phoneNumber, not by position, so every entry
                            // with that number flips its own flag on a row tap.
                            mutableContacts = mutableContacts.map { item ->
                                if (item.phoneNumber == contact.phoneNumber) {
                                    item.copy(isBlacklisted = !item.isBlacklisted)
                                } else {
                                    item
                                }
                            }
                        }.padding(vertical = 12.dp, horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The checkbox writes the explicit new state, so all entries sharing the
                        // number end up with the same value.
                        Checkbox(
                            checked = contact.isBlacklisted,
                            onCheckedChange = { newState ->
                                mutableContacts = mutableContacts.map { item ->
                                    if (item.phoneNumber == contact.phoneNumber) item.copy(isBlacklisted = newState) else item
                                }
                            }
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(contact.name, style = MaterialTheme.typography.titleMedium)
                            Text(contact.phoneNumber, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
                }
            }

            // 一鍵同步到白名單 / 黑名單的儲存按鈕
            Button(
                onClick = {
                    val timestamp = System.currentTimeMillis()

                    val whitelist = mutableContacts.filter { !it.isBlacklisted }.map {
                        // Both lists are built from the full mutableContacts, not filteredList, so
                        // every contact lands in exactly one list. Numbers keep only digits, e.g.
                        // "+886 912-345-678" becomes "886912345678", and all items share one
                        // timestamp.
                        WhitelistItem(it.phoneNumber.replace(Regex("[^0-9]"), ""), it.name, timestamp)
                    }

                    val blacklist = mutableContacts.filter { it.isBlacklisted }.map {
                        // The blacklist uses the same digit-only form that loadContacts compares
                        // against on the next visit.
                        BlacklistItem(it.phoneNumber.replace(Regex("[^0-9]"), ""), it.name, timestamp)
                    }

                    // 同時寫入白名單與黑名單
                    jsonManager.saveWhitelist(whitelist)
                    jsonManager.saveBlacklist(blacklist)

                    onBack()
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(50.dp)
            ) { Text("更新名單並儲存 (共 ${mutableContacts.size} 筆)") }
        }
    }
}

/**
 * This is not a suspend function, so the contact read and the file read both run on the caller's
 * thread before onLoaded is called.
 */
private fun loadContacts(
    helper: ContactHelper,
    jsonManager: JsonManager,
    onLoaded: (List<ContactData>) -> Unit
) {
    val raw = helper.getDeviceContacts()
    val saved = jsonManager.loadBlacklist()

    // 對照已儲存黑名單的號碼（儲存時只留數字，比對時同樣只取數字），標記已在黑名單中的聯絡人
    val markedContacts = raw.map { contact ->
        val cleanNumber = contact.phoneNumber.replace(Regex("[^0-9]"), "")
        // The saved numbers were stored digits-only, so the contact number is cleaned the same
        // way. For example, "0912-345-678" becomes "0912345678" and matches a saved "0912345678".
        val isInBlacklist = saved.any { it.phoneNumber == cleanNumber }
        contact.copy(isBlacklisted = isInBlacklist)
    }

    // The result replaces the whole state list, so any toggles made before this call are
    // discarded.
    onLoaded(markedContacts)
}
