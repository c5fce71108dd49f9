/*
 * Persists the chosen PlaybackMode in the playback_settings DataStore as its enum name and exposes
 * it as a Flow. The Flow emits again each time setPlaybackMode commits a new value.
 */
package com.norravia.chorusfit.settings

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PlaybackSettingsRepository(
    private val context: Context,
) {
    /**
     * The stored string is PlaybackMode.name, so renaming an enum entry turns previously saved
     * values into unknown ones.
     */
    private val playbackModeKey = stringPreferencesKey("playback_mode")

    // Unknown or missing stored values fall back to PLAY_NEXT.
    val playbackMode: Flow<PlaybackMode> = context.playbackSettingsDataStore.data.map { preferences ->
        preferences[playbackModeKey]
            ?.let { storedValue -> PlaybackMode.entries.firstOrNull { mode -> mode.name == storedValue } }
            ?: PlaybackMode.PLAY_NEXT
    }

    suspend fun setPlaybackMode(mode: PlaybackMode) {
        // edit suspends until the write is committed; collectors of playbackMode then receive the
        // new mode.
        context.playbackSettingsDataStore.edit { preferences ->
            preferences[playbackModeKey] = mode.name
        }
    }
}
