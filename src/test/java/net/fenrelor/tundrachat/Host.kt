/*
 * Gives each test one real IrcService and feeds it what Robolectric leaves out. prepare creates
 * the service and registers its binder for bindService, and deliverStarts passes queued service
 * starts to onStartCommand. prepare must run before the activity launches.
 */
package net.fenrelor.tundrachat

import android.app.Application
import android.content.ComponentName
import androidx.test.core.app.ApplicationProvider
import net.fenrelor.tundrachat.service.IrcService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The Android host's part that Robolectric leaves out: it creates the real IrcService, hands its
 * binder to bindService, and delivers each startForegroundService as a start command.
 */
object Host {
    lateinit var service: IrcService
    /**
     * The counter keeps rising across calls, so each start gets a new id.
     */
    private var startId = 0

    fun prepare() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        service = Robolectric.buildService(IrcService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IrcService::class.java), service.onBind(null))
    }

    fun deliverStarts() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The loop drains the queue until nextStartedService returns null, so starts queued while
        // earlier ones were handled are delivered too.
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, ++startId)
    }
}
