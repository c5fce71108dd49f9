/*
 * Tests the trim dialog and the view model's trim rules on a two-minute silent track. Its duration
 * is registered with Robolectric's metadata retriever. Taps are placed using geometry from the
 * dialog's Start and End labels. Results are checked both as label text and as stored rows. The
 * stored rows are awaited with idleUntil, because saving goes through the database.
 */
package com.norravia.chorusfit

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.norravia.chorusfit.data.TrackEntity
import com.norravia.chorusfit.data.TrackViewModel
import com.norravia.chorusfit.ui.TrimDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class TrimTest : AppScreen() {

    /** A two-minute track whose probed duration is two minutes. */
    private fun twoMinuteTrack(trimStartMs: Long = 0L, trimEndMs: Long = -1L): TrackEntity {
        // A 120 s WAV, the length writeWav uses by default.
        val file = writeWav("run.wav")
        // Registers 120 000 ms as the duration that Robolectric's retriever reports for this
        // file's URI.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(compose.activity, Uri.fromFile(file)),
            MediaMetadataRetriever.METADATA_KEY_DURATION,
            "120000",
        )
        val track = TrackEntity(id = 1, uri = file.path, title = "Run", trimStartMs = trimStartMs, trimEndMs = trimEndMs)
        insertTracks(track)
        // The Edit button appears on the card once the row reaches the screen.
        idleUntil(compose) { shows(hasContentDescription("Edit")) }
        return track
    }

    @Test
    fun savingAMovedStartStoresTheSegmentAndCancelStoresNothing() {
        val track = twoMinuteTrack()
        compose.onAllNodesWithContentDescription("Edit")[0].performClick()
        // With no stored end (-1), the dialog shows the probed length, 120 000 ms, as 02:00.
        idleUntil(compose) { shows(hasText("End: 02:00")) }
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        // Cancel leaves the row exactly as it was inserted.
        assertEquals(track, storedTracks().single())

        compose.onAllNodesWithContentDescription("Edit")[0].performClick()
        // A tap at about 40% of the track moves the nearer thumb, the start.
        tapTrimAreaAt(0.4f)
        compose.onNodeWithText("Save").performClick()
        // The database is polled because saving completes asynchronously.
        idleUntil(compose) { storedTracks().single().trimStartMs > 0L }
        val saved = storedTracks().single()
        // 40% of 120 s is about 48 s, and the range allows for where the tap's pixel falls. The
        // end is stored as the full 120 000 ms rather than -1.
        assertTrue(saved.trimStartMs in 30_000L..60_000L)
        assertEquals(120_000L, saved.trimEndMs)
    }

    /** Taps the trim area at the given fraction of its width, on its thumbs' line. */
    private fun tapTrimAreaAt(fraction: Float) {
        val dialog = compose.onNode(isDialog()).fetchSemanticsNode().boundsInRoot
        val start = compose.onNode(hasText("Start: ", substring = true)).fetchSemanticsNode().boundsInRoot
        val end = compose.onNode(hasText("End: ", substring = true)).fetchSemanticsNode().boundsInRoot
        // x spans from the Start label's left edge to the End label's right edge. It is shifted
        // into dialog coordinates, because performTouchInput works within the dialog node's
        // bounds.
        val x = start.left + (end.right - start.left) * fraction - dialog.left
        // The y position sits 29 dp below the Start label's bottom, converted to pixels.
        val y = start.bottom + 29 * compose.density.density - dialog.top
        compose.onNode(isDialog()).performTouchInput { click(Offset(x, y)) }
    }

    @Test
    fun tapsStillMoveTheRangeAfterTheStoredTrimChangesUnderTheOpenDialog() {
        // The track is held in Compose state, so the open dialog can be handed a changed track.
        val track = mutableStateOf(twoMinuteTrack())
        compose.runOnUiThread {
            // Replaces the activity's content with the dialog alone. Its callbacks do nothing, so
            // nothing is saved.
            compose.activity.setContent { TrimDialog(track.value, R.drawable.track_bg_0, {}, {}, { _, _ -> }) }
        }
        idleUntil(compose) { shows(hasText("End: 02:00")) }
        // The first tap, at about 40%, starts the dialog's gesture handling.
        tapTrimAreaAt(0.4f)
        // About 40% of 120 s is 48 s, so the label reads 00:4 followed by a digit.
        idleUntil(compose) { shows(hasText("Start: 00:4", substring = true)) }
        // The track changes under the open dialog, and its start label follows to 01:00.
        track.value = track.value.copy(trimStartMs = 60_000)
        idleUntil(compose) { shows(hasText("Start: 01:00")) }
        // At about 20% the start thumb is nearer, so it moves back from the minute.
        tapTrimAreaAt(0.2f)
        idleUntil(compose) { shows(hasText("Start: 00:", substring = true)) }
    }

    @Test
    fun aStoredEndBeyondTheTrackShowsAsItsEnd() {
        // The stored end of 500 000 ms lies past the 120 000 ms track.
        twoMinuteTrack(trimStartMs = 10_000, trimEndMs = 500_000)
        compose.onAllNodesWithContentDescription("Edit")[0].performClick()
        idleUntil(compose) { shows(hasText("End: 02:00")) }
        compose.onNodeWithText("Start: 00:10").assertIsDisplayed()
    }

    @Test
    fun trimTrackKeepsTheSegmentInBounds() {
        val track = twoMinuteTrack()
        // Built on the activity's application, it writes to the same database that storedTracks
        // reads.
        val viewModel = TrackViewModel(compose.activity.application)
        fun trimmed(startMs: Long, endMs: Long): Pair<Long, Long> {
            viewModel.trimTrack(track, startMs, endMs)
            // The wait compares against the start clamped at zero, since a negative start is
            // stored as 0.
            idleUntil(compose) { storedTracks().single().let { it.trimStartMs == startMs.coerceAtLeast(0) } }
            return storedTracks().single().let { it.trimStartMs to it.trimEndMs }
        }
        // A valid range is stored as given.
        assertEquals(1_000L to 5_000L, trimmed(1_000, 5_000))
        // A negative start is stored as 0, and an end of 0 is stored as -1.
        assertEquals(0L to -1L, trimmed(-200, 0))
        // An end before the start is stored as -1, while the start is kept.
        assertEquals(5_000L to -1L, trimmed(5_000, 4_000))
    }
}
