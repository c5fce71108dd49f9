/*
 * Room database of the tracks table alone; getDatabase builds it lazily and trackDao reaches its
 * queries.
 */
package com.norravia.chorusfit.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TrackEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * One database per process, so every view model sees the same tracks.
         */
        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock, so two threads that both saw null build only one;
                // the application context avoids holding on to an activity.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "chorusfit.db")
                    .build()
                    .also { instance = it }
            }
    }
}
