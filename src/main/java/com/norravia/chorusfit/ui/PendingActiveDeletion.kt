package com.norravia.chorusfit.ui

/**
 * preferredTrackId is nullable, so a preferred track may be absent.
 */
data class PendingActiveDeletion(
    val deletedTrackId: Long,
    val preferredTrackId: Long?,
    val shouldResume: Boolean
)
