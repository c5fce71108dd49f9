/*
 * Runs the app once for a person to look at, with no assertions. Audio paths taken from the audio
 * system property are fed through the picker. The screen is then rendered to a PNG and its texts
 * are listed. NATIVE graphics mode makes Robolectric draw real pixels, so captureToImage yields an
 * actual image.
 */
package com.norravia.chorusfit

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start example (README): runs the app as Android would under Robolectric, adds the audio
 * files named in -Daudio through the document picker, saves target/start-screen.png and prints
 * the screen's texts. Not a test: `mvn test` leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample : AppScreen() {

    @Test
    fun start() {
        // The property is a comma-separated list. Blank entries are dropped, and a missing
        // property means no files.
        val files = System.getProperty("audio").orEmpty().split(',').filter { it.isNotBlank() }
        if (files.isNotEmpty()) {
            pickAudio(files.map { Uri.fromFile(File(it).absoluteFile) })
            // Waits up to 10 s until the name of any picked file appears among the screen's texts.
            compose.waitUntil(10_000) { compose.onRoot().fetchSemanticsNode().texts().any { it in files.map { f -> File(f).name } } }
        }
        compose.waitForIdle()
        File("target").mkdirs()
        // The quality value of 100 has no effect on lossless PNG output.
        File("target/start-screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Saved target/start-screen.png. On the screen:")
        compose.onRoot().fetchSemanticsNode().texts().forEach { println("  $it") }
    }

    /**
     * Collects texts and content descriptions depth-first, with each node's own entries before its
     * children's.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            children.flatMap { it.texts() }
}
