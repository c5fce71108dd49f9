/*
 * Binds one track to an edit callback so a button can invoke it without arguments.
 */
package com.norravia.chorusfit.ui

import com.norravia.chorusfit.data.TrackEntity

class TrackEditAction(
    private val onEditClick: (TrackEntity) -> Unit,
    private val track: TrackEntity,
) : () -> Unit {
    override fun invoke() {
        onEditClick(track)
    }
}
