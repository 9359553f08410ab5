package com.fenravio.callshieldai

import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.fenravio.callshieldai.stubs.ServerStub
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TokenRefreshTest {
    @Before
    fun setUp() = ServerStub.start()

    @After
    fun tearDown() = ServerStub.stop()

    @Test
    fun newTokenIsUploadedOnlyForABoundPhone() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-before-login")
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("CallShieldPrefs", Context.MODE_PRIVATE)
            .edit().putString("user_phone", "0911000111").commit()
        service.onNewToken("token-after-login")

        val deadline = System.currentTimeMillis() + 10_000
        while (ServerStub.tokens.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(mapOf("0911000111" to "token-after-login"), ServerStub.tokens.toMap())
    }

    @Test
    fun receivedMessageIsLogged() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "有新的可疑來電") }))
        assertEquals(listOf("收到訊息: 有新的可疑來電"), ShadowLog.getLogsForTag("FCM").map { it.msg })
    }
}
