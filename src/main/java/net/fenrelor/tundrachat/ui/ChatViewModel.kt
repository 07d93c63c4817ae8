/*
 * Connects the Compose UI to an IrcService that it reaches through Android service binding. The
 * bound service is held in snapshot state, and each derived value reads through it. While no
 * service is bound, those values fall back to defaults: false, "Status" or an empty string. They
 * recompute once the binding arrives or is dropped. Commands are forwarded to the service and do
 * nothing while unbound, except connect. It starts the service, stores the request if no binding
 * exists yet, and binds; onServiceConnected then runs that request once.
 */
package net.fenrelor.tundrachat.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import net.fenrelor.tundrachat.models.ChatMessage
import net.fenrelor.tundrachat.models.IrcServer
import net.fenrelor.tundrachat.service.IrcService

class ChatViewModel : ViewModel() {
    /**
     * Takes bindService's return value, so it is true once a bind request is accepted, even before
     * onServiceConnected; unbindService acts only while it is true.
     */
    private var isBound = false

    /**
     * Keeping the service in snapshot state lets every derivedStateOf below re-evaluate when the
     * service is bound or lost.
     */
    private val _ircService: MutableState<IrcService?> = mutableStateOf(null)

    /**
     * A connect asked for before the binding arrived, run once it does.
     */
    private var pendingConnect: ((IrcService) -> Unit)? = null

    /**
     * Reads both this holder and the service's own state, so it follows changes to either; false
     * while unbound.
     */
    val isConnected: State<Boolean> = derivedStateOf { 
        _ircService.value?.isConnected?.value ?: false
    }
    
    val isConnecting: State<Boolean> = derivedStateOf { 
        _ircService.value?.isConnecting?.value ?: false
    }
    
    val nickInUse: State<Boolean> = derivedStateOf { 
        _ircService.value?.nickInUse?.value ?: false
    }
    
    val showJoinChannelDialog: State<Boolean> = derivedStateOf { 
        _ircService.value?.showJoinChannelDialog?.value ?: false
    }
    
    val activeChannel: State<String> = derivedStateOf { 
        // Uses the same "Status" fallback that getJoinedChannels returns by default.
        _ircService.value?.activeChannel?.value ?: "Status"
    }
    
    val userNick: State<String> = derivedStateOf { 
        _ircService.value?.userNick?.value ?: ""
    }
    
    val currentServerName: State<String> = derivedStateOf { 
        _ircService.value?.currentServerName?.value ?: ""
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as IrcService.IrcBinder
            _ircService.value = binder.getService()
            isBound = true
            // Hands the new service to the stored request, then clears it so it runs only once.
            pendingConnect?.invoke(binder.getService()); pendingConnect = null
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing the reference makes every forwarding command a no-op until a service is
            // bound again.
            isBound = false
            _ircService.value = null
        }
    }

    fun bindService(context: Context) {
        val intent = Intent(context, IrcService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not already running.
        isBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun unbindService(context: Context) {
        if (isBound) {
            context.unbindService(connection)
            isBound = false
            // Clears the reference so the derived values revert to their defaults.
            _ircService.value = null
        }
    }

    fun connect(server: IrcServer, nick: String, context: Context, password: String? = null) {
        val intent = Intent(context, IrcService::class.java)
        // Starts the service as a started service, so it keeps running apart from this binding.
        ContextCompat.startForegroundService(context, intent)
        
        // bindService returns before onServiceConnected runs, so without a service yet the connect
        // waits for the binding.
        val service = _ircService.value
        if (service == null) {
            // Overwrites any earlier stored request, so only the last connect made before binding
            // is run.
            pendingConnect = { it.connect(server, nick, context, password) }
            bindService(context)
        } else service.connect(server, nick, context, password)
    }

    fun changeNick(newNick: String, context: Context) {
        _ircService.value?.changeNick(newNick, context)
    }

    fun sendMessage(target: String, message: String) {
        _ircService.value?.sendMessage(target, message)
    }

    fun joinChannel(channel: String) {
        _ircService.value?.joinChannel(channel)
    }

    fun dismissJoinChannelDialog() {
        _ircService.value?.dismissJoinChannelDialog()
    }

    fun switchChannel(channel: String) {
        _ircService.value?.switchChannel(channel)
    }

    fun disconnect() {
        _ircService.value?.disconnect()
    }

    /**
     * While unbound, these return a fresh list that is not linked to the service, so it never
     * fills in and must be fetched again after binding.
     */
    fun getMessages(channel: String): SnapshotStateList<ChatMessage> = _ircService.value?.channelMessages?.get(channel) ?: mutableStateListOf()
    fun getUsers(channel: String): SnapshotStateList<String> = _ircService.value?.channelUsers?.get(channel) ?: mutableStateListOf()
    /**
     * The unbound default holds only "Status".
     */
    fun getJoinedChannels(): SnapshotStateList<String> = _ircService.value?.joinedChannels ?: mutableStateListOf("Status")
}
