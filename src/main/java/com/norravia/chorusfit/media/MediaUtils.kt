/*
 * Turns stored track strings into Uris, reads display names, and loads a track's duration and
 * cover art. parseTrackUri treats absolute paths as files and rewrites media-documents audio URIs
 * into media-store URIs through resolveMediaDocumentUri. loadTrackMetadata reads the track with
 * MediaMetadataRetriever and decodes any embedded picture downsampled by decodeSampledBitmap and
 * calculateInSampleSize. If that gives no artwork, it asks the content resolver for a thumbnail on
 * API 29 and up, keeping the retriever's duration. Exceptions from either step end as null artwork
 * or zero duration instead of propagating.
 */
package com.norravia.chorusfit.media

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Size
import java.io.File
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

private const val MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents"

internal fun parseTrackUri(raw: String): Uri {
    // Absolute paths have no scheme, so they become file URIs instead of being parsed as relative
    // URI strings.
    if (raw.startsWith("/")) {
        return Uri.fromFile(File(raw))
    }

    val normalizedUri = resolveMediaDocumentUri(raw) ?: raw
    return Uri.parse(normalizedUri)
}

internal fun isMediaDocumentUri(raw: String): Boolean =
    raw.startsWith("content://$MEDIA_DOCUMENTS_AUTHORITY/")

// Maps `content://com.android.providers.media.documents/document/audio:<id>`
// back to the canonical `content://media/external/audio/media/<id>` URI.
// Returns null if [raw] is not a media-documents URI or does not encode an
// audio item.
internal fun resolveMediaDocumentUri(raw: String): String? {
    if (!isMediaDocumentUri(raw)) return null

    // For example, "…/document/audio%3A42" yields "audio%3A42", which is decoded below to
    // "audio:42" and split into type "audio" and id 42.
    val encodedDocumentId = raw.substringAfter("/document/", "")
    if (encodedDocumentId.isEmpty()) return null

    val documentId = URLDecoder.decode(encodedDocumentId, StandardCharsets.UTF_8.name())
    val parts = documentId.split(':', limit = 2)
    // A missing or non-numeric id returns null, so parseTrackUri falls back to parsing the raw
    // string unchanged.
    val mediaId = parts.getOrNull(1)?.toLongOrNull() ?: return null

    return when (parts.getOrNull(0)) {
        "audio" -> "content://media/external/audio/media/$mediaId"
        else -> null
    }
}

internal fun formatTime(milliseconds: Long): String {
    // Integer division drops partial seconds, and minutes never wrap into hours: 125999 gives
    // "02:05" and 3725000 gives "62:05".
    val totalSeconds = milliseconds / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60

    return "%02d:%02d".format(minutes, seconds)
}

internal fun resolveDisplayName(contentResolver: ContentResolver, uri: Uri): String {
    contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (displayNameIndex >= 0) {
                return cursor.getString(displayNameIndex)
            }
        }
    }

    // Reached when the query returns null, has no row, or lacks the column.
    return uri.lastPathSegment ?: "Unknown Track"
}

internal fun loadTrackMetadata(context: Context, uri: Uri, artworkSizePx: Int = 512): TrackMetadata {
    val retrieverMetadata = runCatching {
        MediaMetadataRetriever().useSafely { retriever ->
            retriever.setRetrieverDataSource(context, uri)

            val artworkBitmap = retriever.embeddedPicture?.let { bytes ->
                decodeSampledBitmap(bytes, artworkSizePx)
            }

            TrackMetadata(
                artwork = artworkBitmap,
                durationMs = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            )
        }
    }.getOrNull()

    // Embedded art wins, and a thumbnail is tried only when the retriever failed or produced no
    // bitmap.
    if (retrieverMetadata?.artwork != null) {
        return retrieverMetadata
    }

    // ContentResolver.loadThumbnail exists only from API 29, so older devices get null artwork
    // here.
    val loadedArtwork = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching {
            context.contentResolver.loadThumbnail(uri, Size(artworkSizePx, artworkSizePx), null)
        }.getOrNull()
    } else null

    return TrackMetadata(
        artwork = loadedArtwork,
        durationMs = retrieverMetadata?.durationMs ?: 0L
    )
}

internal fun calculateInSampleSize(width: Int, height: Int, requestedSizePx: Int): Int {
    if (width <= 0 || height <= 0 || requestedSizePx <= 0) return 1

    // The shorter side drives sampling so it stays at least requestedSizePx. For 3000x2000 and
    // 512, 2000 halves to 1000 (sample 2), then 500 is below 512, so it stops at 2.
    val minDimension = minOf(width, height)
    var inSampleSize = 1
    var sampledDimension = minDimension

    while ((sampledDimension / 2) >= requestedSizePx) {
        inSampleSize *= 2
        sampledDimension /= 2
    }

    return maxOf(1, inSampleSize)
}

private fun decodeSampledBitmap(data: ByteArray, requestedSizePx: Int): Bitmap? {
    // The first pass reads only the dimensions and allocates no pixels. Unreadable bytes leave
    // non-positive bounds, which give a sample size of 1.
    val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeByteArray(data, 0, data.size, bounds)

    val options = BitmapFactory.Options().apply {
        inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, requestedSizePx)
        // RGB_565 stores two bytes per pixel, half of ARGB_8888, and drops alpha.
        inPreferredConfig = Bitmap.Config.RGB_565
    }

    return BitmapFactory.decodeByteArray(data, 0, data.size, options)
}

private fun MediaMetadataRetriever.setRetrieverDataSource(context: Context, uri: Uri) {
    // A scheme-less Uri is passed as a plain path string. Otherwise the Context overload opens
    // content and file URIs.
    if (uri.scheme.isNullOrBlank()) {
        setDataSource(uri.toString())
    } else {
        setDataSource(context, uri)
    }
}

/**
 * release runs in finally, so the retriever is freed even when block throws. The exception still
 * reaches runCatching in loadTrackMetadata.
 */
private inline fun <T> MediaMetadataRetriever.useSafely(block: (MediaMetadataRetriever) -> T): T {
    return try {
        block(this)
    } finally {
        release()
    }
}
