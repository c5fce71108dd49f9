/*
 * Composable helpers that read a track's artwork and duration through one private helper backed by
 * the application's metadata repository. The helper first takes cached metadata synchronously, so
 * a cached track has its data on the first composition. When nothing is cached, it launches a load
 * keyed on the URI and writes the result into remembered state, which recomposes the callers.
 */
package com.norravia.chorusfit.ui

import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode

import com.norravia.chorusfit.ChorusFitApp
import com.norravia.chorusfit.media.TrackMetadata

@Composable
fun rememberAudioArtwork(uri: Uri): Bitmap? {
    return rememberTrackMetadata(uri.toString())?.artwork
}

@Composable
fun rememberTrackDuration(rawUri: String): Long {
    // Yields 0 in previews, while loading, or when no metadata is returned.
    return rememberTrackMetadata(rawUri)?.durationMs ?: 0L
}

@Composable
private fun rememberTrackMetadata(
    rawUri: String,
): TrackMetadata? {
    if (LocalInspectionMode.current) {
        return null
    }
    val context = LocalContext.current.applicationContext
    // The cast requires the application object to be ChorusFitApp; any other Application type
    // throws ClassCastException.
    val repository = remember(context) {
        (context as ChorusFitApp).trackMetadataRepository
    }
    // Keyed on rawUri, so a new URI re-reads that URI's cache entry instead of keeping the
    // previous track's metadata.
    val metadataState = remember(rawUri) { mutableStateOf(repository.getCachedSync(rawUri)) }

    // Load asynchronously only when nothing is cached yet.
    if (metadataState.value == null) {
        // Because the key is unchanged, a null result is not retried on later recompositions of
        // the same URI.
        LaunchedEffect(rawUri) {
            metadataState.value = repository.get(rawUri)
        }
    }

    return metadataState.value
}
