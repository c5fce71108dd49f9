package com.norravia.chorusfit.ui

/**
 * Private to this file; preferredTrackId is nullable, so a preferred track may be absent.
 */
private data class PendingActiveDeletion(
    val deletedTrackId: Long,
    val preferredTrackId: Long?,
    val shouldResume: Boolean
)
