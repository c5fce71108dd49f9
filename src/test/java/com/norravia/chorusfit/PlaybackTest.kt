/*
 * Exercises playback from the library screen: a tapped card plays its clipped segment, the player
 * bar pauses, seeks and skips, the trim dialog blocks the bar, and deleting the playing track
 * moves playback on. Before each test the mode is stored as repeat-track and two tracks are
 * inserted. The test then waits until the service's player holds both items and repeats one, so
 * later checks see a stable current item. Assertions read the player directly rather than the UI.
 */
package com.norravia.chorusfit

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import com.norravia.chorusfit.data.TrackEntity
import com.norravia.chorusfit.settings.PlaybackMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PlaybackTest : AppScreen() {

    /** The service's own player, behind the app's MediaController. */
    private val player: Player get() = service.service.sessions.single().player

    /**
     * Gives null whenever the player is paused, so a wait on it also proves that playback is
     * running.
     */
    private fun playingId(): String? = player.currentMediaItem?.mediaId.takeIf { player.isPlaying }

    @Before
    fun addTracks() {
        // Robolectric's audio output runs through a segment at once: repeating the track keeps the
        // current one in place while the test looks.
        runBlocking { (compose.activity.application as ChorusFitApp).playbackSettingsRepository.setPlaybackMode(PlaybackMode.REPEAT_TRACK) }
        insertTracks(
            TrackEntity(id = 1, uri = writeWav("a.wav").path, title = "Warm Up"),
            TrackEntity(id = 2, uri = writeWav("b.wav").path, title = "Sprint", trimStartMs = 30_000, trimEndMs = 90_000),
        )
        // Both conditions must hold: the items reach the player from the database through the app,
        // and the repeat mode comes from the stored setting.
        idleUntil(compose) { player.mediaItemCount == 2 && player.repeatMode == Player.REPEAT_MODE_ONE }
    }

    @Test
    fun tappingACardPlaysItsSegmentAndTheBarControlsIt() {
        card("Sprint").performClick()
        idleUntil(compose) { playingId() == "2" }
        // Sprint's trim of 30 000 to 90 000 ms becomes the clipping bounds of its media item.
        val clipping = player.currentMediaItem!!.clippingConfiguration
        assertEquals(30_000L, clipping.startPositionMs)
        assertEquals(90_000L, clipping.endPositionMs)
        // Two nodes are expected, the card and the bar's title.
        compose.onAllNodesWithText("Sprint").assertCountEquals(2)
        // The bar shows the segment's length.
        idleUntil(compose) { compose.onAllNodesWithText("01:00").fetchSemanticsNodes().size == 1 }

        compose.onNodeWithContentDescription("Pause").performClick()
        idleUntil(compose) { !player.isPlaying }
        // The seek bar is the only node with a SetProgress action. The wait checks that the
        // player's position actually reached 20 000.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20_000f) }
        idleUntil(compose) { player.currentPosition >= 20_000L }
        // Previous lands on Warm Up and leaves it playing, even though the bar had paused
        // playback.
        compose.onNodeWithContentDescription("Previous").performClick()
        idleUntil(compose) { playingId() == "1" }
        compose.onNodeWithContentDescription("Next").performClick()
        idleUntil(compose) { playingId() == "2" }

        // While the trim dialog is open the bar's controls do nothing.
        compose.onAllNodesWithContentDescription("Edit")[0].performClick()
        // With the dialog open, the bar's Pause button is still found and tapped.
        compose.onNodeWithText("Trim").assertExists()
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.waitForIdle()
        // The player is still playing, so the tap never reached the pause control.
        assertTrue(player.isPlaying)
    }

    @Test
    fun deletingThePlayingTrackMovesPlaybackToTheNextOne() {
        card("Warm Up").performClick()
        idleUntil(compose) { playingId() == "1" }
        // A long press selects the playing card, which brings up Delete.
        card("Warm Up").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Delete").performClick()
        // The playlist drops to one item and playback continues on Sprint.
        idleUntil(compose) { playingId() == "2" && player.mediaItemCount == 1 }
    }
}
