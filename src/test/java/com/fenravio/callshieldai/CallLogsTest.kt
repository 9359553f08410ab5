package com.fenravio.callshieldai

import android.content.Context
import android.media.MediaPlayer
import android.provider.ContactsContract
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fenravio.callshieldai.stubs.ContactsProviderStub
import com.fenravio.callshieldai.stubs.ServerStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CallLogsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val day = 24 * 60 * 60 * 1000L

    @Before
    fun setUp() {
        ServerStub.start()
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
    }

    @After
    fun tearDown() = ServerStub.stop()

    private fun openCallLogs() {
        rule.onNodeWithText("查看詐騙電話紀錄").performScrollTo().performClick()
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun recentSignedLogsAreListedPlayedAndAddedToTheWhitelist() {
        val context = rule.activity
        context.getSharedPreferences("CallShieldPrefs", Context.MODE_PRIVATE).edit().putString("user_phone", "0911000111").commit()
        JsonManager(context).saveWhitelist(emptyList())
        val now = System.currentTimeMillis()
        ServerStub.addCall(ServerStub.StoredCall("0911000111", "0933123456", now - day, "/rec/1.mp3", "冒充檢警", "8", "要求匯款的詐騙電話", "您好這裡是地檢署"))
        ServerStub.addCall(ServerStub.StoredCall("0911000111", "0922000000", now - 8 * day))
        ServerStub.addCall(ServerStub.StoredCall("0955000555", "0944000000", now))

        openCallLogs()
        rule.onNodeWithText("來電: 0933123456").assertExists()
        assertEquals(1, rule.onAllNodes(hasText("來電: ")).fetchSemanticsNodes().size)

        rule.onNodeWithText("來電: 0933123456").performClick()
        rule.onNodeWithText("要求匯款的詐騙電話").assertExists()
        rule.onNodeWithText("您好這裡是地檢署").assertExists()
        rule.onNodeWithText("關閉").performClick()

        val url = "https://www.audio-host.example/rec/1.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        rule.onNodeWithContentDescription("播放").performClick()
        rule.waitForIdle()
        assertEquals(DataSource.toDataSource(url), shadowOf(player).dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)

        // An empty name writes nothing; a name writes the contact and the whitelist entry.
        val whitelistFile = File(context.filesDir, "whitelist.json")
        rule.onNodeWithContentDescription("加入白名單").performClick()
        rule.onNodeWithText("確定新增").performClick()
        assertEquals("[]", whitelistFile.readText())
        assertTrue(ContactHelper(context).getDeviceContacts().isEmpty())
        rule.onNode(hasSetTextAction()).performTextInput("王先生")
        rule.onNodeWithText("確定新增").performClick()
        assertEquals(listOf(ContactData("王先生", "0933123456")), ContactHelper(context).getDeviceContacts())
        assertEquals(listOf("0933123456" to "王先生"), JsonManager(context).loadWhitelist().map { it.phoneNumber to it.name })
        assertTrue(whitelistFile.readText().contains("0933123456"))

        // With a key other than the app's the server refuses the signature, and the list stays empty.
        rule.onNodeWithContentDescription("返回").performClick()
        ServerStub.signKey = "ANOTHER_KEY"
        openCallLogs()
        assertTrue(rule.onAllNodes(hasText("來電: ")).fetchSemanticsNodes().isEmpty())
    }

    private fun hasText(text: String) = androidx.compose.ui.test.hasText(text, substring = true)
}
