/*
 * Cleanup for the effect that connects a media controller. It detaches the state listener from the
 * connected controller, if one is stored, and then releases the controller future.
 */
package com.norravia.chorusfit.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture

class MediaControllerDisposer(
    private val connectedController: MutableState<MediaController?>,
    private val listener: PlayerStateListener,
    private val controllerFuture: ListenableFuture<MediaController>,
) : DisposableEffectResult {
    override fun dispose() {
        connectedController.value?.removeListener(listener)
        // This runs after the removal, so the listener is detached before the connection is
        // released.
        MediaController.releaseFuture(controllerFuture)
    }
}
