package com.fenravio.callshieldai

import android.content.Context
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import androidx.test.core.app.ApplicationProvider
import com.fenravio.callshieldai.stubs.ServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CallScreeningTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() = ServerStub.start()

    @After
    fun tearDown() = ServerStub.stop()

    private fun screen(number: String): CallScreeningService.CallResponse {
        val service = Robolectric.buildService(CallReceiverService::class.java).create().get()
        val details = Shadow.newInstanceOf(Call.Details::class.java)
        ReflectionHelpers.setField(details, "mHandle", Uri.fromParts("tel", number, null))
        service.onScreenCall(details)
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    private fun bindPhone(phone: String) =
        context.getSharedPreferences("CallShieldPrefs", Context.MODE_PRIVATE).edit().putString("user_phone", phone).commit()

    @Test
    fun everyCallRingsWithoutABoundPhone() {
        val response = screen("0987654321")
        assertFalse(response.disallowCall)
        assertFalse(response.rejectCall)
    }

    @Test
    fun whitelistRingsHiddenIsSilencedAndOthersAreRejectedAndReported() {
        bindPhone("0911000111")
        JsonManager(context).saveWhitelist(listOf(WhitelistItem("0912345678", "媽媽", 0)))

        val whitelisted = screen("0912-345-678")
        assertFalse(whitelisted.disallowCall)
        assertFalse(whitelisted.rejectCall)

        for (hidden in listOf("", "+")) {
            val response = screen(hidden)
            assertFalse(response.disallowCall)
            assertFalse(response.rejectCall)
            assertTrue(response.silenceCall)
        }

        val other = screen("+886 987-654-321")
        assertTrue(other.disallowCall)
        assertTrue(other.rejectCall)
        val deadline = System.currentTimeMillis() + 10_000
        while (ServerStub.calls.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf("0911000111" to "886987654321"), ServerStub.calls.map { it.userPhone to it.callerPhone })
    }
}
