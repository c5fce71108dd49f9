/*
 * Holds the track list for the UI and runs every database write for tracks. Reads go through
 * allTracks, a StateFlow built from the DAO's track query, while each write method launches its
 * DAO call on viewModelScope so callers never wait on the database and pending work is tied to
 * this ViewModel's lifetime.
 */
package com.norravia.chorusfit.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TrackViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.getDatabase(application)
    private val trackDao = db.trackDao()

    /**
     * Collectors see an empty list until the query first emits, and the upstream query stays
     * active for 5000 ms after the last collector leaves.
     */
    val allTracks: StateFlow<List<TrackEntity>> = trackDao.getAllTracks()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun addTrack(uri: String, title: String) {
        viewModelScope.launch {
            // The display name starts out as the URI.
            val entity = TrackEntity(uri = uri, title = title, displayName = uri)
            trackDao.insertTrack(entity)
        }
    }

    fun trimTrack(track: TrackEntity, startMs: Long, endMs: Long) {
        viewModelScope.launch {
            // Ensure endMs is actually beyond startMs; otherwise store -1L as the end.
            val actualStartMs = startMs.coerceAtLeast(0)
            // For example, startMs -200 with endMs 0 gives a start of 0 and an end of -1.
            val actualEndMs = if (endMs <= actualStartMs) -1L else endMs
            val updated = track.copy(trimStartMs = actualStartMs, trimEndMs = actualEndMs)
            trackDao.updateTrack(updated)
        }
    }

    fun deleteTrack(track: TrackEntity) {
        viewModelScope.launch {
            trackDao.deleteTrack(track)
        }
    }

    /**
     * Reinserts the given entity as passed, such as one earlier handed to deleteTrack.
     */
    fun restoreTrack(track: TrackEntity) {
        viewModelScope.launch {
            trackDao.insertTrack(track)
        }
    }

    fun updateTrack(track: TrackEntity) {
        viewModelScope.launch {
            trackDao.updateTrack(track)
        }
    }
}
