/*
 * Drives the library screen through Compose semantics: the empty start state, adding audio through
 * the document picker, and selecting, deleting and undoing a track. Each test inherits AppScreen,
 * so the activity and the bound playback service start fresh for it. The database is filled
 * through the picker (pickAudio) or directly (insertTracks), then the screen is polled with
 * idleUntil until the expected card appears. Stored rows are read back with storedTracks to check
 * that the screen's actions reached the database.
 */
package com.norravia.chorusfit

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.norravia.chorusfit.data.TrackEntity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryScreenTest : AppScreen() {

    @Test
    fun startShowsTheEmptyLibrary() {
        compose.onNodeWithText("Chorus Fit").assertIsDisplayed()
        compose.onNodeWithContentDescription("Settings").assertIsDisplayed()
        compose.onNodeWithContentDescription("Add audio").assertIsDisplayed()
        compose.onNodeWithText("No audio. No ChorusFit.").assertIsDisplayed()
    }

    @Test
    fun addAudioStoresEachPickedFileAsATrack() {
        // Each file is a one-second silent WAV, and the app is expected to store its file URI as
        // given, in picking order.
        val uris = listOf(writeWav("Warm Up.wav", 1), writeWav("Sprint.wav", 1)).map { Uri.fromFile(it) }
        val picker = pickAudio(uris)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertArrayEquals(arrayOf("audio/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // Waiting for the last picked title means both inserts have reached the list before the
        // database is read.
        idleUntil(compose) { shows(hasText("Sprint.wav")) }
        assertEquals(listOf("Warm Up.wav", "Sprint.wav"), storedTracks().map { it.title })
        assertEquals(uris.map { it.toString() }, storedTracks().map { it.uri })
        card("Warm Up.wav").assertIsDisplayed()
        card("Sprint.wav").assertIsDisplayed()
    }

    @Test
    fun selectedTrackCanBeDeletedAndRestoredUnchanged() {
        // The non-default trim values let the final check prove that Undo restores every field,
        // not only the title.
        val hill = TrackEntity(id = 7, uri = "/music/hill.wav", title = "Hill Climb", trimStartMs = 1_000, trimEndMs = 3_000)
        insertTracks(hill, TrackEntity(id = 8, uri = "/music/cool.wav", title = "Cool Down"))
        idleUntil(compose) { shows(hasText("Cool Down")) }

        // A long press enters selection, and the card then carries the "Selected" description
        // along with its click action.
        card("Hill Climb").performTouchInput { longClick() }
        card("Hill Climb", hasContentDescription("Selected")).assertIsDisplayed()
        // While a track is selected a tap moves the selection, and a tap on it clears it.
        card("Cool Down").performClick()
        card("Cool Down", hasContentDescription("Selected")).assertIsDisplayed()
        card("Cool Down").performClick()
        // With nothing selected, the Delete action is not on screen.
        compose.onNodeWithContentDescription("Delete").assertDoesNotExist()

        card("Hill Climb").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Delete").performClick()
        idleUntil(compose) { !shows(hasText("Hill Climb")) }
        compose.onNodeWithText("Deleted Hill Climb").assertIsDisplayed()
        compose.onNodeWithText("Undo").performClick()
        idleUntil(compose) { shows(hasText("Hill Climb")) }
        // The restored row must equal the original entity, with its id and trim values included.
        assertEquals(hill, storedTracks().single { it.id == 7L })
    }
}
