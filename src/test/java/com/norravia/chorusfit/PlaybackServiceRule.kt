package com.norravia.chorusfit

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.norravia.chorusfit.data.AppDatabase
import com.norravia.chorusfit.player.PlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Does Android's part before the activity starts: creates PlaybackService and answers the app's
 * bind with it. It also drops the process-wide database and DataStore, which would otherwise
 * outlive a test's application.
 */
class PlaybackServiceRule : ExternalResource() {
    private lateinit var controller: ServiceController<PlaybackService>
    val service: PlaybackService get() = controller.get()

    override fun before() {
        resetAppSingletons()
        val app = ApplicationProvider.getApplicationContext<ChorusFitApp>()
        controller = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    override fun after() {
        controller.destroy()
        resetAppSingletons()
    }

    private fun resetAppSingletons() {
        AppDatabase::class.java.getDeclaredField("instance").run {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
        Class.forName("com.norravia.chorusfit.settings.PlaybackSettingsRepositoryKt")
            .getDeclaredField("playbackSettingsDataStore\$delegate").run {
                isAccessible = true
                val delegate = get(null)
                delegate.javaClass.getDeclaredField("INSTANCE").run {
                    isAccessible = true
                    set(delegate, null)
                }
            }
    }
}
