/*
 * Room access to tracks: one observable query that emits the full list again after each change to
 * the table, plus suspend insert, update and delete matched by primary key.
 */
package com.norravia.chorusfit.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    // Tracks are listed in the order they were added.
    @Query("SELECT * FROM tracks ORDER BY id")
    fun getAllTracks(): Flow<List<TrackEntity>>

    @Insert
    suspend fun insertTrack(track: TrackEntity)

    @Update
    suspend fun updateTrack(track: TrackEntity)

    @Delete
    suspend fun deleteTrack(track: TrackEntity)
}
