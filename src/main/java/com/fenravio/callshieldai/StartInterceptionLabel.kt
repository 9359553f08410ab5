/*
 * Label for the start-interception entry, drawn in white with the theme's titleMedium style, so it
 * stays readable only on a dark or colored background behind it.
 */
package com.fenravio.callshieldai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 啟動攔截 (設為預設) Text
@Composable
private fun RowScope.StartInterceptionLabel() {
    Text(
        text = "🔴 啟動攔截 (設為預設)",
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}
