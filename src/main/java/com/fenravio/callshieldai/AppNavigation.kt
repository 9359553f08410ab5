/*
 * Switches pages by holding one remembered screen value. Menu callbacks set it to a target page,
 * and each page's onBack sets it back to MENU, so every page returns through the menu.
 */
package com.fenravio.callshieldai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun AppNavigation() {
    // 建立導航狀態
    var currentScreen by remember { mutableStateOf(AppScreen.MENU) }

    // 根據狀態顯示對應頁面
    when (currentScreen) {
        // Each callback only writes the state, and that write triggers a recomposition that shows
        // the chosen page.
        AppScreen.MENU -> MenuScreen(
            onGoToPick = { currentScreen = AppScreen.CONTACT_PICK },
            onGoToViewWhitelist = { currentScreen = AppScreen.VIEW_WHITELIST },
            onGoToViewBlacklist = { currentScreen = AppScreen.VIEW_BLACKLIST },
            onGoToLogin = { currentScreen = AppScreen.LOGIN },
            onGoToCallLogs = { currentScreen = AppScreen.CALL_LOGS }
        )

        AppScreen.CONTACT_PICK -> ContactPickPage(
            onBack = { currentScreen = AppScreen.MENU }
        )

        AppScreen.VIEW_WHITELIST -> WhitelistViewerPage(
            onBack = { currentScreen = AppScreen.MENU }
        )

        AppScreen.VIEW_BLACKLIST -> BlacklistViewerPage(
            onBack = { currentScreen = AppScreen.MENU }
        )

        AppScreen.LOGIN -> LoginPage(
            onBack = { currentScreen = AppScreen.MENU }
        )
        AppScreen.CALL_LOGS -> CallLogPage(
            onBack = { currentScreen = AppScreen.MENU }
        )
    }
}
