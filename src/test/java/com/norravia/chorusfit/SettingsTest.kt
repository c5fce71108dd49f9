/*
 * Checks the settings screen's playback-mode choice end to end. A tapped option is written to the
 * DataStore-backed repository, the service's player takes the matching repeat mode, and the mark
 * survives leaving and reopening the screen. A second test writes an unrecognised value straight
 * into the preferences to check the fallback.
 */
package com.norravia.chorusfit

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.media3.common.Player
import com.norravia.chorusfit.settings.PlaybackMode
import com.norravia.chorusfit.settings.playbackSettingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsTest : AppScreen() {

    private val settings get() = (compose.activity.application as ChorusFitApp).playbackSettingsRepository

    @Test
    fun choosingLoopOnceIsStoredAppliedAndStaysMarked() {
        compose.onNodeWithContentDescription("Settings").performClick()
        // Nothing is stored yet, so the default option shows as selected.
        compose.onNodeWithText("Play next").assertIsSelected()
        compose.onNodeWithText("Loop once").performClick()
        idleUntil(compose) { runBlocking { settings.playbackMode.first() } == PlaybackMode.LOOP_ONCE }
        // Loop once begins in REPEAT_MODE_ONE on the service's player.
        idleUntil(compose) { service.service.sessions.single().player.repeatMode == Player.REPEAT_MODE_ONE }

        // The back press runs on the UI thread, and the library's empty-state text confirms the
        // screen was left.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("No audio. No ChorusFit.").assertIsDisplayed()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Loop once").assertIsSelected()
    }

    @Test
    fun anUnknownStoredModeFallsBackToPlayNext() {
        runBlocking {
            // This is the key the repository reads, given a value that matches no PlaybackMode.
            compose.activity.playbackSettingsDataStore.edit { it[stringPreferencesKey("playback_mode")] = "SHUFFLE" }
            assertEquals(PlaybackMode.PLAY_NEXT, settings.playbackMode.first())
        }
    }
}
