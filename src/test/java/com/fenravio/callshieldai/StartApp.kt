package com.fenravio.callshieldai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.ContactsContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenravio.callshieldai.stubs.ContactsProviderStub
import com.fenravio.callshieldai.stubs.ServerStub
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * Initialises Firebase as a phone's Google services config does, with placeholder values: no real
 * project or key.
 */
fun initFirebase(context: Context = ApplicationProvider.getApplicationContext()) {
    if (FirebaseApp.getApps(context).isEmpty()) {
        FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder()
                .setApplicationId("1:000000000000:android:0000000000000000")
                .setApiKey("A" + "0".repeat(38))
                .setProjectId("callshieldai-local")
                .build()
        )
    }
}

/**
 * The app's start, not a test: Robolectric stands in for the phone. Run by the README's start
 * command, it brings up the stand-ins of the servers and the contacts provider (stubs/), launches
 * MainActivity, prints the text of the first screen and writes its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        ServerStub.start()
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        initFirebase()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        ServerStub.stop()
    }
}
