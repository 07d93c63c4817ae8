/*
 * Tests for what happens when the app starts. They cover the theme, the notification permission
 * request and the binding between the view model and the service. They also check the startup
 * nickname persisted in preferences and the automatic connection to the last server flagged for
 * startup.
 */
package net.fenrelor.tundrachat

import android.Manifest
import net.fenrelor.tundrachat.ui.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartupTest : AppTest() {
    @Test fun launchShowsConnectScreenWithServiceBound() {
        launch()
        scenario.onActivity { activity ->
            assertEquals(R.style.Theme_TundraChat, shadowOf(activity).callGetThemeResId())
            assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
            // Reference identity shows the view model exposes the service's own channel
            // collection, not a copy.
            assertTrue(activity.viewModel.getJoinedChannels() === service.joinedChannels)
        }
        assertTrue(shows("Connect to Tundra") && shows("FrostNet"))
    }

    @Test fun firstLaunchSavesNickAndLaterLaunchesShowIt() {
        launch()
        val nick = prefs.getString("last_nick", null)!!
        assertTrue(nick.matches(Regex("Tundra_\\d{4}")))
        assertTrue(shows(nick))
        // A second launch must reuse the stored nick instead of generating a new one.
        scenario.close(); launch()
        assertTrue(shows(nick))
        assertEquals(nick, prefs.getString("last_nick", null))
    }

    @Test fun connectsAtLaunchToLastServerFlaggedForStartup() {
        val server = local().copy(connectOnStartup = true, defaultChannels = listOf("#startup"))
        // The watcher joins #startup first so it receives the app's JOIN. The ":StartNick!" prefix
        // confirms the app used the saved nick.
        val watcher = raw("StartWatch").apply { send("JOIN #startup") }
        saveCustom(server)
        prefs.edit().putString("last_server_id", server.id).putString("last_nick", "StartNick").commit()
        launch()
        awaitLine(watcher, ":StartNick!")
        awaitText("#startup")
    }
}
