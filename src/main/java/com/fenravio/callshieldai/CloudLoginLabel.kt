/*
 * Text label for the cloud-login entry; it extends RowScope, so it runs only inside a Row.
 */
package com.fenravio.callshieldai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 登入雲端帳號 (啟用轉接) Text
@Composable
private fun RowScope.CloudLoginLabel() {
    Text("登入雲端帳號 (啟用轉接)")
}
