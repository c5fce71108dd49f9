package com.norravia.chorusfit.media

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Caches loaded values by key and serializes concurrent loads for the same key.
 */
internal class DeduplicatingLoader<K : Any, V : Any>(
    private val getCached: (K) -> V?,
    private val putCached: (K, V) -> Unit,
    private val load: suspend (K) -> V?,
) {
    private val keyLocks = ConcurrentHashMap<K, Mutex>()

    suspend fun get(key: K): V? {
        getCached(key)?.let { return it }

        // One mutex per key, so loads for different keys run in parallel while same-key callers
        // wait.
        val mutex = keyLocks.getOrPut(key) { Mutex() }
        return mutex.withLock {
            // Another caller may have finished loading while we waited for the lock.
            getCached(key)?.let { return@withLock it }
            // A null result is not cached, so later calls try loading again.
            load(key)?.also { loaded -> putCached(key, loaded) }
        }
    }
}
