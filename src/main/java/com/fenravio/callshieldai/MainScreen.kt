/*
 * Wraps all navigation in the app theme so every page inherits its styling.
 */
package com.fenravio.callshieldai

import androidx.compose.runtime.Composable
import com.fenravio.callshieldai.ui.theme.CallShieldAITheme

@Composable
fun MainScreen() {
    // 以 App 主題包住導航內容
    CallShieldAITheme {
        AppNavigation()
    }
}
