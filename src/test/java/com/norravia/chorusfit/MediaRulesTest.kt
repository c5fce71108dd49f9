/*
 * Checks the media helpers the app uses outside the UI: how stored track strings become URIs, how
 * a title falls back when the resolver knows nothing, time formatting, and sample sizes. It also
 * checks the loader that folds concurrent requests for one key into a single load. Robolectric
 * supplies Uri and a ContentResolver, so no activity or service is started here.
 */
package com.norravia.chorusfit

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.norravia.chorusfit.media.DeduplicatingLoader
import com.norravia.chorusfit.media.calculateInSampleSize
import com.norravia.chorusfit.media.formatTime
import com.norravia.chorusfit.media.parseTrackUri
import com.norravia.chorusfit.media.resolveDisplayName
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
    @Test
    fun trackUrisAreReadAsPathsMediaDocumentsOrAsGiven() {
        // A bare path becomes a file URI, with its space percent-encoded.
        assertEquals(Uri.parse("file:///music/a%20b.mp3"), parseTrackUri("/music/a b.mp3"))
        // An audio id from the media documents provider is rewritten to the MediaStore audio URI
        // that carries the same number, 42.
        assertEquals(
            Uri.parse("content://media/external/audio/media/42"),
            parseTrackUri("content://com.android.providers.media.documents/document/audio%3A42"),
        )
        // Not audio, or no numeric id: the URI stays as it is.
        listOf(
            "content://com.android.providers.media.documents/document/image%3A42",
            "content://com.android.providers.media.documents/document/audio%3Aabc",
            "content://com.android.externalstorage.documents/document/primary%3Arun.mp3",
        ).forEach { assertEquals(Uri.parse(it), parseTrackUri(it)) }
    }

    @Test
    fun aTitleFallsBackToTheLastPathSegment() {
        val resolver = ApplicationProvider.getApplicationContext<ChorusFitApp>().contentResolver
        // No provider serves this authority, so the name has to come from the URI's path.
        assertEquals("run.mp3", resolveDisplayName(resolver, Uri.parse("content://nowhere/tracks/run.mp3")))
    }

    @Test
    fun timesAndSampleSizes() {
        // 59 999 ms shows as 00:59, so parts of a second are dropped. 3 725 000 ms is 62 minutes 5
        // seconds, so minutes never roll over into hours.
        assertEquals("00:59", formatTime(59_999))
        assertEquals("62:05", formatTime(3_725_000))
        // With 2000 and 1500 against 512 the result is 2. A zero first argument gives 1, and so do
        // 300 and 300, which already fit.
        assertEquals(2, calculateInSampleSize(2000, 1500, 512))
        assertEquals(1, calculateInSampleSize(0, 1500, 512))
        assertEquals(1, calculateInSampleSize(300, 300, 512))
    }

    @Test
    fun concurrentLoadsOfOneKeyRunOnceAndMissesAreRetried() = runBlocking {
        val cache = mutableMapOf<String, String>()
        val loads = AtomicInteger()
        val loader = DeduplicatingLoader<String, String>(
            getCached = { cache[it] },
            putCached = { key, value -> cache[key] = value },
            load = { key ->
                loads.incrementAndGet()
                delay(10)
                key.takeIf { it != "missing" }?.uppercase()
            },
        )
        // Three coroutines ask for "a" at once. The 10 ms delay keeps the first load in flight
        // while the others arrive, and all three get its uppercase result.
        assertEquals(List(3) { "A" }, List(3) { async { loader.get("a") } }.awaitAll())
        assertEquals(1, loads.get())
        // load returns null for "missing", so each get loads again: one load for "a" plus two here
        // makes three.
        loader.get("missing")
        loader.get("missing")
        assertEquals(3, loads.get())
    }
}
