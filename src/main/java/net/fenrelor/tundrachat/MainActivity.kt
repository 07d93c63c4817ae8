/*
 * Sets up the app's single activity: it asks for notification permission on Android 13+, binds the
 * ChatViewModel's service, makes sure a nickname is stored and may reconnect to the last chosen
 * server before drawing any UI. The Compose content shows ChatScreen while the view model is
 * connected, connecting or showing its join dialog, and otherwise moves between the connect,
 * server list and edit screens using local state. Custom servers are kept as a Gson JSON list
 * under "custom_servers" in "tundrachat_prefs", and the last chosen server's id is kept under
 * "last_server_id". Predefined networks are never stored; they are prepended each time the list is
 * read.
 */
package net.fenrelor.tundrachat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.random.Random
import net.fenrelor.tundrachat.models.IrcServer
import net.fenrelor.tundrachat.models.PREDEFINED_NETWORKS
import net.fenrelor.tundrachat.ui.ChatScreen
import net.fenrelor.tundrachat.ui.ChatViewModel
import net.fenrelor.tundrachat.ui.ConnectScreen
import net.fenrelor.tundrachat.ui.EditServerScreen
import net.fenrelor.tundrachat.ui.ServerListScreen
import net.fenrelor.tundrachat.ui.theme.TundraChatTheme

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same ChatViewModel instance outlives configuration
     * changes of this activity.
     */
    val viewModel: ChatViewModel by viewModels()
    private val gson = Gson()

    // Lanzador para la solicitud de permiso de notificaciones; el resultado se ignora
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs installSplashScreen before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Pedir permiso de notificaciones en Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        viewModel.bindService(this)

        // Asegurar nick guardado
        val prefs = getSharedPreferences("tundrachat_prefs", MODE_PRIVATE)
        // A nickname is generated only when none is stored yet. nextInt(1000, 9999) excludes the
        // upper bound, so this gives names from "Tundra_1000" to "Tundra_9998", for example
        // "Tundra_4821". The nickname is saved at once so later reads find it.
        val lastNick = prefs.getString("last_nick", null) ?: run {
            val nick = "Tundra_${Random.nextInt(1000, 9999)}"
            prefs.edit().putString("last_nick", nick).apply()
            nick
        }

        val allServers = PREDEFINED_NETWORKS + loadServers()
        val lastServer = loadLastServer(allServers)
        // loadLastServer returns null when no id is saved or the saved id is in neither list, so
        // in those cases nothing connects at startup.
        if (lastServer != null && lastServer.connectOnStartup) {
            val nickToUse = prefs.getString("last_nick", lastNick) ?: lastNick
            viewModel.connect(lastServer, nickToUse, this)
        }

        enableEdgeToEdge()
        setContent {
            TundraChatTheme {
                val isConnected by viewModel.isConnected
                val isConnecting by viewModel.isConnecting
                val showJoinDialog by viewModel.showJoinChannelDialog

                // Held with remember rather than rememberSaveable, so it falls back to Connect
                // whenever the activity is recreated.
                var screen by remember { mutableStateOf(Screen.Connect) }
                var editingServer by remember { mutableStateOf<IrcServer?>(null) }
                // Loaded once, then kept in step with preferences by onDelete and onSave, which
                // change this state and persist it together.
                var customServers by remember { mutableStateOf(loadServers()) }
                val allServersList = PREDEFINED_NETWORKS + customServers

                when {
                    // The chat screen takes priority. The local screen value is left untouched, so
                    // after a disconnect the user returns to the screen they last had open.
                    isConnected || isConnecting || showJoinDialog -> {
                        ChatScreen(viewModel = viewModel)
                    }
                    else -> {
                        // Read again on each recomposition, so a nickname stored elsewhere is
                        // shown here, with lastNick as the fallback.
                        val currentNick = prefs.getString("last_nick", lastNick) ?: lastNick

                        when (screen) {
                            Screen.Connect -> ConnectScreen(
                                initialNick = currentNick,
                                servers = allServersList,
                                onConnect = { server, nick, password ->
                                    saveLastServer(server)
                                    viewModel.connect(server, nick, this, password)
                                },
                                onManageServers = { screen = Screen.ServerList }
                            )
                            // Connecting from the list uses the stored nickname and no password.
                            // Deleting only affects the custom list, because predefined networks
                            // are added back each time the list is built.
                            Screen.ServerList -> ServerListScreen(
                                servers = allServersList,
                                onConnect = { server ->
                                    saveLastServer(server)
                                    val nickToUse = prefs.getString("last_nick", lastNick) ?: lastNick
                                    viewModel.connect(server, nickToUse, this)
                                },
                                onEdit = { server ->
                                    editingServer = server
                                    screen = Screen.EditServer
                                },
                                onDelete = { server ->
                                    customServers = customServers.filter { it.id != server.id }
                                    saveServers(customServers)
                                },
                                onBack = { screen = Screen.Connect }
                            )
                            Screen.EditServer -> {
                                // A server not in the custom list yet (a new one, or an edited
                                // predefined network) is appended; otherwise the entry with the same
                                // id is replaced.
                                EditServerScreen(
                                    server = editingServer,
                                    onSave = { newServer ->
                                        customServers = if (customServers.none { it.id == newServer.id }) customServers + newServer
                                        else customServers.map { if (it.id == newServer.id) newServer else it }
                                        saveServers(customServers)
                                        screen = Screen.ServerList
                                    },
                                    onCancel = { screen = Screen.ServerList }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole stored list. apply() writes asynchronously, but later reads in this
     * process already see the new value.
     */
    fun saveServers(servers: List<IrcServer>) {
        val prefs = getSharedPreferences("tundrachat_prefs", MODE_PRIVATE)
        val json = gson.toJson(servers)
        prefs.edit().putString("custom_servers", json).apply()
    }

    fun loadServers(): List<IrcServer> {
        val prefs = getSharedPreferences("tundrachat_prefs", MODE_PRIVATE)
        // A missing key means no custom servers yet, so an empty list is returned.
        val json = prefs.getString("custom_servers", null) ?: return emptyList()
        // The TypeToken keeps the List<IrcServer> element type, which generic type erasure would
        // otherwise lose, so Gson can build IrcServer objects.
        val type = object : TypeToken<List<IrcServer>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Picking an unchanged predefined network leaves the custom list as it was, because the
     * replaced entry still equals the predefined one and the filter drops it. Picking an edited or
     * custom server writes it back in place of the stored entry with its id.
     */
    fun saveLastServer(server: IrcServer) {
        val prefs = getSharedPreferences("tundrachat_prefs", MODE_PRIVATE)
        prefs.edit().putString("last_server_id", server.id).apply()

        // Each entry with this id is swapped for the given server and kept once, then anything
        // equal to a predefined network is dropped, so only custom or changed entries are stored
        // under "custom_servers".
        val updatedAll = (PREDEFINED_NETWORKS + loadServers())
            .map { if (it.id == server.id) server else it }
            .distinct()
            .filter { it !in PREDEFINED_NETWORKS }

        saveServers(updatedAll)
    }

    private fun loadLastServer(allServers: List<IrcServer>): IrcServer? {
        val prefs = getSharedPreferences("tundrachat_prefs", MODE_PRIVATE)
        // Returns null when no server was ever chosen. Otherwise the first server in the given
        // list with a matching id is returned.
        val id = prefs.getString("last_server_id", null) ?: return null
        return allServers.find { it.id == id }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the bindService call in onCreate.
        viewModel.unbindService(this)
    }
}
