/*
 * Shared harness for the screen tests. AppScreen starts MainActivity under Robolectric with
 * PlaybackService already bound. Top-level helpers poll fake time, write silent WAVs, and read or
 * write the tracks table. The RuleChain runs the service rule before the Compose rule launches the
 * activity and tears it down after. Tests wait with idleUntil, because playback and database work
 * finish on other threads and on the main looper's paused clock.
 */
package com.norravia.chorusfit

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.norravia.chorusfit.data.AppDatabase
import com.norravia.chorusfit.data.TrackEntity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs MainActivity as Android would, with PlaybackService bound for its MediaController. */
@RunWith(RobolectricTestRunner::class)
abstract class AppScreen {
    protected val service = PlaybackServiceRule()
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(service).around(compose)

    /** A track's card (the player bar shows the current title too, but not as a button). */
    protected fun card(title: String, also: SemanticsMatcher = hasClickAction()) =
        compose.onNode(hasText(title) and hasClickAction() and also)

    /**
     * Returns true when at least one node matches. Unlike assertExists it never throws, so it
     * suits polling.
     */
    protected fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Taps "Add audio" and answers the document picker with the files; returns the picker's intent. */
    protected fun pickAudio(uris: List<Uri>): Intent {
        compose.onNodeWithContentDescription("Add audio").performClick()
        // Robolectric records the picker's launch instead of opening anything, and this takes that
        // record.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        val result = Intent().apply {
            // Every URI goes into ClipData, with the first as the root item. uris must not be
            // empty, because first() throws on an empty list.
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // The result is delivered on the UI thread, so the activity's result callback runs as
        // Android would run it.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, result) }
        return picker.intent
    }
}

/**
 * Advances Robolectric's clock in small steps until the condition holds (at most 60 s of it),
 * with the screen's clock, when there is one, in step.
 */
fun idleUntil(compose: ComposeTestRule? = null, condition: () -> Boolean) {
    // 6 000 rounds, each advancing 10 ms, give the 60 s limit.
    repeat(6_000) {
        // Lets pending composition settle before the condition is checked.
        compose?.waitForIdle()
        if (condition()) return
        // Real time too, for the player's loading threads.
        Thread.sleep(1)
        // Runs the main-looper tasks that fall due in the next 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // Moves Compose frames and animations forward by the same 10 ms as the looper.
        compose?.mainClock?.advanceTimeBy(10)
    }
    fail("condition not met in 60 s of fake time")
}

/** A silent 8 kHz mono PCM WAV of the given length, in the app's cache folder. */
fun writeWav(name: String, seconds: Int = 120): File {
    // 8 000 samples a second at 2 bytes each. For the default 120 s, that is 1 920 000 bytes.
    val dataSize = 8_000 * 2 * seconds
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray())
        // The fmt chunk: size 16, PCM format 1, one channel, 8 000 Hz, 16 000 bytes a second,
        // block align 2, and 16 bits a sample.
        putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(dataSize)
    }
    val file = File(ApplicationProvider.getApplicationContext<ChorusFitApp>().cacheDir, name)
    // Zero bytes are silence in signed 16-bit PCM. A file of the same name is overwritten.
    file.outputStream().use { it.write(header.array()); it.write(ByteArray(dataSize)) }
    return file
}

/**
 * Goes through AppDatabase.getDatabase, whose singleton PlaybackServiceRule clears between tests.
 */
private fun trackDao() = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).trackDao()

/** Stores tracks as the app would have them. */
fun insertTracks(vararg tracks: TrackEntity) = runBlocking { tracks.forEach { trackDao().insertTrack(it) } }

/**
 * first() takes the flow's current list and then stops collecting.
 */
fun storedTracks(): List<TrackEntity> = runBlocking { trackDao().getAllTracks().first() }
