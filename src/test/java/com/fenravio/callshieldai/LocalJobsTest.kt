package com.fenravio.callshieldai

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenravio.callshieldai.stubs.ContactsProviderStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocalJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val prefs get() = rule.activity.getSharedPreferences("CallShieldPrefs", Context.MODE_PRIVATE)

    private fun open(button: String) = rule.onNodeWithText(button).performScrollTo().performClick()

    @Test
    fun bindPhoneRefusesAnEmptyNumberAndSavesOne() {
        initFirebase()
        open("初始設定：綁定手機與雲端轉接")
        rule.onNodeWithText("確認綁定").performClick()
        assertEquals("請輸入手機號碼", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("user_phone"))

        rule.onNode(hasSetTextAction()).performTextInput("0911000111")
        rule.onNodeWithText("確認綁定").performClick()
        rule.onNodeWithText("目前門號：0911000111").assertExists()
        assertEquals("0911000111", prefs.getString("user_phone", null))
    }

    @Test
    fun interceptionSwitchRequestsTheRoleThenOpensDefaultAppsSettings() {
        val activity = rule.activity
        val roles = shadowOf(activity.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)

        open("點此啟動攔截詐騙電話")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)

        open("攔截功能：已啟動 (點此關閉)")
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    private fun addContact(name: String, number: String) {
        val resolver = rule.activity.contentResolver
        val id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, ContentValues())!!)
        resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, id); put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); put(StructuredName.DISPLAY_NAME, name)
        })
        resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, id); put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); put(Phone.NUMBER, number)
        })
    }

    private fun tick(number: String) = rule.onNode(isToggleable() and hasParent(hasText(number)))

    @Test
    @Config(qualifiers = "h800dp")
    fun pickContactsSavesTicksToTheBlacklistAndShowsThemAgain() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        addContact("陳阿姨", "0912-345-678")
        addContact("林先生", "0922 333 444")
        addContact("Mom", "+886955111222")

        open("選定手機通訊錄白名單")
        rule.onAllNodes(isToggleable()).assertCountEquals(3)
        rule.onNode(hasSetTextAction()).performTextInput("mom")
        rule.onAllNodes(isToggleable()).assertCountEquals(1)
        rule.onNode(hasSetTextAction()).performTextReplacement("0922")
        rule.onAllNodes(isToggleable()).assertCountEquals(1)
        rule.onNodeWithText("0922 333 444").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("")

        tick("0912-345-678").performClick()
        rule.onNodeWithText("更新名單並儲存 (共 3 筆)").performClick()
        assertEquals(listOf("0912345678"), JsonManager(rule.activity).loadBlacklist().map { it.phoneNumber })
        assertEquals(setOf("0922333444", "886955111222"), JsonManager(rule.activity).loadWhitelist().map { it.phoneNumber }.toSet())
        assertTrue(File(rule.activity.filesDir, "blacklist.json").readText().contains("\"0912345678\""))

        open("選定手機通訊錄白名單")
        tick("0912-345-678").assertIsOn()
        tick("0922 333 444").assertIsOff()
    }

    @Test
    fun whitelistViewerListsTheSavedEntries() {
        JsonManager(rule.activity).saveWhitelist(listOf(WhitelistItem("0922333444", "林先生", 1), WhitelistItem("886955111222", "Mom", 1)))
        open("檢視白名單")
        rule.onNodeWithText("0922333444").assertExists()
        rule.onNodeWithText("886955111222").assertExists()
    }

    @Test
    fun blacklistViewerDeletesAnEntryOnlyAfterConfirmation() {
        JsonManager(rule.activity).saveBlacklist(listOf(BlacklistItem("0912345678", "陳阿姨", 1), BlacklistItem("0933000999", "推銷", 2)))
        open("檢視本地黑名單")
        rule.onNodeWithText("總筆數: 2").assertExists()

        rule.onAllNodesWithContentDescription("刪除")[0].performClick()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("總筆數: 2").assertExists()

        rule.onAllNodesWithContentDescription("刪除")[0].performClick()
        rule.onNodeWithText("確定移除").performClick()
        rule.onNodeWithText("總筆數: 1").assertExists()
        rule.onAllNodesWithText("0912345678").assertCountEquals(0)
        val saved = File(rule.activity.filesDir, "blacklist.json").readText()
        assertFalse(saved.contains("0912345678"))
        assertTrue(saved.contains("0933000999"))
    }
}
