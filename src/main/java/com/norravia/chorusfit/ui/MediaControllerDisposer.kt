package com.norravia.chorusfit.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

class MediaControllerDisposer(
    private val connectedController: Ref.ObjectRef<MediaController?>,
    private val listener: PlayerStateListener,
    private val controllerFuture: ListenableFuture<MediaController>,
) : DisposableEffectResult {
    /**
     * Remove the listener first so no events reach UI state after disposal. releaseFuture cancels
     * a pending connection or releases a connected controller.
     */
    override fun dispose() {
        connectedController.element?.removeListener(listener)
        MediaController.releaseFuture(controllerFuture)
    }
}
