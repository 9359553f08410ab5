/*
 * Text label for the whitelist-viewer entry; it extends RowScope, so it runs only inside a Row.
 */
package com.fenravio.callshieldai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 查閱白名單 Text
@Composable
private fun RowScope.ViewWhitelistLabel() {
    Text("查閱白名單")
}
