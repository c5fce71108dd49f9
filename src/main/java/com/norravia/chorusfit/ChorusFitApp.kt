/*
 * Creates the settings and track-metadata repositories lazily, once per process, on first access;
 * callers reach them by casting the application context to ChorusFitApp.
 */
package com.norravia.chorusfit

import android.app.Application
import com.norravia.chorusfit.media.TrackMetadataRepository
import com.norravia.chorusfit.settings.PlaybackSettingsRepository

/**
 * Holds the app-wide repositories, so the screen and the playback service share one of each.
 */
class ChorusFitApp : Application() {
    val playbackSettingsRepository by lazy { PlaybackSettingsRepository(this) }
    val trackMetadataRepository by lazy { TrackMetadataRepository(this) }
}
