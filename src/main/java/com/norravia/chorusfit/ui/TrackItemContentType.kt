/*
 * Gives the lazy grid a content type for each index; every index yields null.
 */
package com.norravia.chorusfit.ui

import com.norravia.chorusfit.data.TrackEntity

class TrackItemContentType(
    private val items: List<TrackEntity>
) : (Int) -> Any? {
    // Grid items use no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
