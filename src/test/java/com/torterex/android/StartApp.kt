package com.torterex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.torterex.android.ui.MainActivity
import com.torterex.stubs.phone.PhoneKeyStore
import com.torterex.stubs.phone.PhoneMediaStore
import com.torterex.stubs.server.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (build/start.sh), not a test: its name keeps it out of the test run. Starts the server
 * stand-in, installs the phone stand-ins with a few pictures in two albums, launches MainActivity as a
 * fresh install and prints what the screen shows; saves a picture of it where native graphics load.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer.start(port = 0)
        PhoneKeyStore.install()
        PhoneMediaStore.install().apply {
            seedPicture("DCIM/Camera", "beach.jpg")
            seedPicture("DCIM/Camera", "dunes.jpg")
            seedPicture("Pictures/Trip", "bridge.jpg")
        }
        println("server stand-in: ${server.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { texts().isNotEmpty() }
            compose.waitForIdle()
            println("MainActivity shows:")
            texts().forEach { println("  $it") }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/start/screen.png").apply { parentFile?.mkdirs() }
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("picture: ${file.absolutePath}")
                }
            }
        }
        server.stop()
    }

    private fun texts(): List<String> =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { walk(it) }

    private fun walk(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { walk(it) }
}
