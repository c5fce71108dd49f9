/*
 * Adapts a span function that takes a scope, an index and a track into the scope-and-index form a
 * lazy grid expects. The track is fetched from the captured list.
 */
package com.norravia.chorusfit.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.norravia.chorusfit.data.TrackEntity

class TrackItemSpan(
    private val span: (LazyGridItemSpanScope, Int, TrackEntity) -> GridItemSpan,
    private val items: List<TrackEntity>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
