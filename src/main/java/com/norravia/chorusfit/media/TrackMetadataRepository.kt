/*
 * Caches track metadata by raw URI string in an LruCache whose size is counted in kilobytes of
 * artwork memory, and sends cache misses to a DeduplicatingLoader. The loader reads and writes the
 * cache through lambdas that lock on the cache object, and it loads on an IO dispatcher that
 * allows at most MAX_PARALLEL_LOADS loads at once.
 */
package com.norravia.chorusfit.media

import android.content.Context
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrackMetadataRepository(context: Context) {
    private val appContext = context.applicationContext
    private val cache = object : LruCache<String, TrackMetadata>(cacheSizeKb()) {
        override fun sizeOf(key: String, value: TrackMetadata): Int {
            // An entry without artwork costs 1 KB, and a bitmap with allocationByteCount 65,536
            // counts as 64, so no entry ever weighs 0.
            val bytes = value.artwork?.allocationByteCount ?: 1
            return (bytes / 1024).coerceAtLeast(1)
        }
    }
    private val metadataDispatcher = Dispatchers.IO.limitedParallelism(MAX_PARALLEL_LOADS)
    private val loader = DeduplicatingLoader<String, TrackMetadata>(
        getCached = { key ->
            synchronized(cache) {
                cache.get(key)
            }
        },
        putCached = { key, value ->
            synchronized(cache) {
                cache.put(key, value)
            }
        },
        load = { key ->
            withContext(metadataDispatcher) {
                loadTrackMetadata(appContext, parseTrackUri(key), ARTWORK_SIZE_PX)
            }
        }
    )

    /**
     * A null from the loader becomes an empty TrackMetadata, so callers never receive null.
     */
    suspend fun get(rawUri: String): TrackMetadata =
        loader.get(rawUri) ?: TrackMetadata(null, 0L)

    /**
     * Only reads the cache and never starts a load, so it returns null on a miss.
     */
    fun getCachedSync(rawUri: String): TrackMetadata? = synchronized(cache) { cache.get(rawUri) }

    private companion object {
        const val ARTWORK_SIZE_PX = 128

        const val MAX_PARALLEL_LOADS = 1

        fun cacheSizeKb(): Int {
            val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
            // A 256 MB heap gives 262,144 KB / 8 = 32,768, the upper bound, while a 32 MB heap
            // gives 4,096, which is raised to 8,192.
            return (maxMemoryKb / 8).coerceIn(8 * 1024, 32 * 1024)
        }
    }
}
