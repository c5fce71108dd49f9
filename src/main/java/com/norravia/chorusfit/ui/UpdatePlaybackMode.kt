/*
 * Suspending helper that saves the chosen playback mode through the settings repository. It must
 * be called from a coroutine.
 */
package com.norravia.chorusfit.ui

import com.norravia.chorusfit.settings.PlaybackMode
import com.norravia.chorusfit.settings.PlaybackSettingsRepository

suspend fun updatePlaybackMode(
    repository: PlaybackSettingsRepository,
    mode: PlaybackMode,
) {
    repository.setPlaybackMode(mode)
}
