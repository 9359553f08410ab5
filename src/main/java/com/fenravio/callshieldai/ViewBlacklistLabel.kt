/*
 * Text label for the blacklist-viewer entry; it extends RowScope, so it runs only inside a Row.
 */
package com.fenravio.callshieldai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 查閱黑名單 Text
@Composable
private fun RowScope.ViewBlacklistLabel() {
    Text("查閱黑名單")
}
