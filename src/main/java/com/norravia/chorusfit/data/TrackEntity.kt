package com.norravia.chorusfit.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One track of the library. Its segment runs from trimStartMs to trimEndMs; an end of -1 means to
 * the end of the file.
 */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uri: String,
    val title: String,
    val displayName: String = uri,
    val trimStartMs: Long = 0L,
    val trimEndMs: Long = -1L,
)
