/*
 * Provides what Android would before MainActivity starts in a Robolectric test: a created
 * PlaybackService whose binder answers the app's bind request. It also clears process-wide
 * singletons on both sides of each test. AppScreen chains this rule outside the Compose rule, so
 * the service exists before the activity binds and is destroyed only after the activity finishes.
 */
package com.norravia.chorusfit

import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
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
 * bind with it.
 */
class PlaybackServiceRule : ExternalResource() {
    /**
     * Set in before(); reading service earlier throws, because the property is lateinit.
     */
    private lateinit var controller: ServiceController<PlaybackService>
    val service: PlaybackService get() = controller.get()

    override fun before() {
        resetAppSingletons()
        val app = ApplicationProvider.getApplicationContext<ChorusFitApp>()
        // create() runs onCreate only, so the service is never started with an intent.
        controller = Robolectric.buildService(PlaybackService::class.java).create()
        // Robolectric hands this binder to any bindService call for the component, so the app's
        // MediaController connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    override fun after() {
        controller.destroy()
        resetAppSingletons()
    }

    /** Android starts one application a process, Robolectric one a test: drop what the last one left. */
    private fun resetAppSingletons() {
        // The database singleton is closed before it is dropped, so its connection does not
        // outlive the test.
        field(AppDatabase::class.java, "instance").run {
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
        // Dropping the shared AndroidViewModelFactory makes the next test build one for its own
        // Application.
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        // This reads the delegate object behind the top-level playbackSettingsDataStore property.
        // Clearing its INSTANCE field makes the next access build a new DataStore.
        val dataStore = field(Class.forName("com.norravia.chorusfit.settings.PlaybackSettingsDataStoreKt"), "playbackSettingsDataStore\$delegate").get(null)
        field(dataStore.javaClass, "INSTANCE").set(dataStore, null)
    }

    /**
     * Private fields are made accessible. A wrong name throws NoSuchFieldException and fails the
     * test.
     */
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}
