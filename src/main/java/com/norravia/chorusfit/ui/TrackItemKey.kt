/*
 * Turns an index-and-track key function into an index-only one by looking up the track in the
 * captured list.
 */
package com.norravia.chorusfit.ui

import com.norravia.chorusfit.data.TrackEntity

class TrackItemKey(
    private val key: (Int, TrackEntity) -> Any,
    private val items: List<TrackEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
