/*
 * Checks that the playback mode stored in settings sets the repeat mode of the service's own
 * player, and so decides what plays after each segment. The rule creates the service, and a
 * controller connects before each test so the service builds its session. playOrder then writes
 * the mode, waits for the repeat mode to follow, loads two trimmed WAV tracks and records the ids
 * of the first five transitions. LOOP_ONCE is checked through PlaybackRepeatPolicy alone.
 */
package com.norravia.chorusfit

import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.norravia.chorusfit.data.TrackEntity
import com.norravia.chorusfit.player.PlaybackRepeatPolicy
import com.norravia.chorusfit.player.PlaybackService
import com.norravia.chorusfit.settings.PlaybackMode
import com.norravia.chorusfit.ui.trackMediaItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @get:Rule
    val service = PlaybackServiceRule()

    /** The service hands its session out once a controller connects, as the app's screen does. */
    @Before
    fun connectController() {
        val app = ApplicationProvider.getApplicationContext<ChorusFitApp>()
        // Until this future completes, the service has no session for playOrder to take with
        // single().
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idleUntil { future.isDone }
    }

    /** The ids of the first five items the service's player plays, with two ten-second segments. */
    private fun playOrder(mode: PlaybackMode, repeatMode: Int): List<String> {
        // The mode is written through the repository, as the settings screen would write it, and
        // the service must pick it up from there.
        runBlocking { ApplicationProvider.getApplicationContext<ChorusFitApp>().playbackSettingsRepository.setPlaybackMode(mode) }
        val player = service.service.sessions.single().player
        // Waiting for the repeat mode confirms the service applied the setting before any media is
        // loaded.
        idleUntil { player.repeatMode == repeatMode }
        val played = mutableListOf<String>()
        val listener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // The transition into the first item is recorded too, so the list starts with
                // where playback began.
                played += mediaItem!!.mediaId
            }
        }
        player.addListener(listener)
        player.setMediaItems(
            listOf(1L, 2L).map { id -> trackMediaItem(TrackEntity(id = id, uri = writeWav("$id.wav", 12).path, title = "$id", trimEndMs = 10_000)) }
        )
        player.prepare()
        player.play()
        idleUntil { played.size >= 5 }
        player.removeListener(listener)
        // Playback keeps running after the wait, so only the first five entries are compared.
        return played.take(5)
    }

    @Test
    fun theChosenModeDecidesWhatFollowsASegment() {
        // REPEAT_MODE_ALL alternates the two items, while REPEAT_MODE_ONE keeps replaying item 1.
        assertEquals(listOf("1", "2", "1", "2", "1"), playOrder(PlaybackMode.PLAY_NEXT, Player.REPEAT_MODE_ALL))
        assertEquals(listOf("1", "1", "1", "1", "1"), playOrder(PlaybackMode.REPEAT_TRACK, Player.REPEAT_MODE_ONE))
        // Loop once switches the repeat mode at each transition. Robolectric's audio output plays a
        // segment before the service hears of the transition, so its steps are checked directly.
        val policy = PlaybackRepeatPolicy()
        // Loop once starts by repeating the current segment.
        assertEquals(Player.REPEAT_MODE_ONE, policy.repeatModeFor(PlaybackMode.LOOP_ONCE))
        // After a repeat, the policy switches to repeat-all so the next segment follows.
        assertEquals(
            Player.REPEAT_MODE_ALL,
            policy.repeatModeAfterTransition(PlaybackMode.LOOP_ONCE, Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT),
        )
        // After an automatic advance, it switches back to repeat-one, so each segment plays twice:
        // once, then its repeat.
        assertEquals(
            Player.REPEAT_MODE_ONE,
            policy.repeatModeAfterTransition(PlaybackMode.LOOP_ONCE, Player.MEDIA_ITEM_TRANSITION_REASON_AUTO),
        )
    }
}
