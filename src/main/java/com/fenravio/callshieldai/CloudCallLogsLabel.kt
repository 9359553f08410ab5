/*
 * Draws the cloud call-log entry's label inside a Row: a list icon, an 8 dp gap, then the text,
 * laid out left to right.
 */
package com.fenravio.callshieldai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 查看雲端通話紀錄 Row
@Composable
private fun RowScope.CloudCallLogsLabel() {
        // A null description marks the icon as decorative, since the text beside it names the
        // entry.
        Icon(Icons.Default.List, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("查看雲端通話紀錄")
}
