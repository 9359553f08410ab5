/*
 * Shows the blocked numbers that JsonManager loads, and lets the user remove one entry after
 * confirming. The list is read once into Compose state and drives both the total count and the
 * rows. Tapping a row's delete icon records that item and raises the dialog flag. Confirming
 * deletes it through JsonManager, reads the list back, and replaces the state, which recomposes
 * the count and the rows. Three state holders work together across these steps: the list, the
 * dialog flag and the pending item.
 */
package com.fenravio.callshieldai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlacklistViewerPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one JsonManager across recompositions, so the list below is loaded from it
    // only on first composition, not on every redraw.
    val jsonManager = remember { JsonManager(context) }

    // 狀態：儲存從 JSON 讀取的封鎖清單
    val blacklistItems = remember { mutableStateOf(jsonManager.loadBlacklist()) }
    // 狀態：控制刪除確認彈窗
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Holds the row the user picked for deletion. Neither confirm nor cancel clears it, so it
    // keeps the last picked row until the next delete tap replaces it.
    val itemToDelete = remember { mutableStateOf<BlacklistItem?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("黑名單管理") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // onBack comes from the caller, and this page does no navigation of its
                        // own.
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding).padding(16.dp)) {

            // 1. 說明標籤 (Header)
            Text(
                text = "這些是您在通話記錄中明確勾選封鎖的號碼。",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray
            )

            // Reads the state's current list, so the count changes as soon as a delete replaces
            // it. An empty list shows 0 and the LazyColumn below draws no rows.
            Text(
                text = "總筆數: ${blacklistItems.value.size}",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(vertical = 8.dp)
            )

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // 2. 號碼清單顯示 (Data Readout)
            LazyColumn {
                // Rows have no explicit key, so they are identified by position. After a delete,
                // every row after the removed one shifts up by one index.
                items(blacklistItems.value) { item ->
                    ListItem(
                        headlineContent = {
                            Text(
                                text = item.phoneNumber,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        },
                        supportingContent = {
                            Text(
                                text = "存檔時間: ${item.addedDate}",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.Gray
                            )
                        },
                        leadingContent = {
                            Icon(
                                imageVector = Icons.Default.Block,
                                contentDescription = "封鎖圖示",
                                tint = Color.Red
                            )
                        },
                        trailingContent = {
                            // 3. 點選後記下要刪除的項目並開啟確認彈窗
                            IconButton(onClick = {
                                itemToDelete.value = item
                                showDeleteDialog.value = true
                            }) {
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = "刪除",
                                    tint = Color.Gray
                                )
                            }
                        }
                    )
                    // Each row, including the last, is followed by this thin divider.
                    HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
                }
            }
        }

        // 4. 刪除確認彈窗
        if (showDeleteDialog.value && itemToDelete.value != null) {
            // The dialog appears only when the flag is set and an item is recorded, and that null
            // check is what lets confirm use !! on itemToDelete. On confirm, the delete runs
            // before the reload so the re-read list no longer contains the item, and the dialog
            // closes last.
            AlertDialog(
                onDismissRequest = { showDeleteDialog.value = false },
                title = { Text("確認移除紀錄") },
                text = { Text("確定要從 App 紀錄中移除號碼 ${itemToDelete.value?.phoneNumber} 嗎？這將不會影響您手機內建的封鎖名單。") },
                confirmButton = {
                    TextButton(onClick = {
                        // 執行刪除並即時刷新介面
                        jsonManager.deleteFromBlacklist(context, itemToDelete.value!!)
                        blacklistItems.value = jsonManager.loadBlacklist()
                        showDeleteDialog.value = false
                    }) {
                        // Confirm does both the file delete and the state refresh in a single
                        // click handler.
                        Text("確定移除")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteDialog.value = false }) {
                        // Cancel only hides the dialog. The list and the recorded item stay
                        // unchanged.
                        Text("取消")
                    }
                }
            )
        }
    }
}
