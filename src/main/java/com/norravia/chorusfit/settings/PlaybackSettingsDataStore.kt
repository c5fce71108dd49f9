/*
 * Declares one preferences DataStore named playback_settings, reached from any Context through
 * this extension property.
 */
package com.norravia.chorusfit.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.playbackSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "playback_settings")
