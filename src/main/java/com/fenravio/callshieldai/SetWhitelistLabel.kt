/*
 * Label for the whitelist-setup entry, usable only inside a Row's content because it extends
 * RowScope.
 */
package com.fenravio.callshieldai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 設定白名單 (通訊錄) Text
@Composable
private fun RowScope.SetWhitelistLabel() {
    Text(text = "設定白名單 (通訊錄)")
}
