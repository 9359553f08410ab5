package com.fenravio.callshieldai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's theme: Material3's default colors and typography around the given content.
 */
@Composable
fun CallShieldAITheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
