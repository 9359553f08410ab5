package com.fenravio.callshieldai

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun menuReachesEveryPageAndEachBackReturns() {
        rule.onNodeWithText("CallShieldAI").assertIsDisplayed()
        listOf(
            "初始設定：綁定手機與雲端轉接" to "綁定手機號碼",
            "選定手機通訊錄白名單" to "選取黑名單 (打勾 = 攔截)",
            "查看詐騙電話紀錄" to "歷史通話紀錄",
            "檢視白名單" to "白名單檢視",
            "檢視本地黑名單" to "黑名單管理"
        ).forEach { (button, title) ->
            rule.onNodeWithText(button).performScrollTo().performClick()
            rule.onNodeWithText(title).assertIsDisplayed()
            rule.onNodeWithContentDescription("返回").performClick()
            rule.onNodeWithText("CallShieldAI").assertExists()
        }
    }
}
