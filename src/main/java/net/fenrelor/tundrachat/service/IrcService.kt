/*
 * Runs one IRC connection inside an Android foreground service and publishes its state as Compose
 * snapshot state for the UI, which reaches the service through the binder. connect resets all
 * per-connection state, opens a plain or TLS socket on an IO coroutine, sends registration, then
 * passes each received line to handleLine until the stream ends. handleLine parses the prefix and
 * command, answers PING and CAP/SASL through saslResponse and scramSha256, and turns server events
 * into tab, user-list, nick and message changes. Changes to the UI lists are queued on the main
 * dispatcher, while outgoing lines go through sendRaw on a one-at-a-time writer. Channels joined
 * per server hostname are kept in shared preferences and rejoined after the next welcome.
 */
package net.fenrelor.tundrachat.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenrelor.tundrachat.MainActivity
import net.fenrelor.tundrachat.R
import net.fenrelor.tundrachat.models.ChatMessage
import net.fenrelor.tundrachat.models.IrcServer
import net.fenrelor.tundrachat.models.LoginMethod
import net.fenrelor.tundrachat.models.MessageType

class IrcService : Service() {
    private val binder = IrcBinder()
    private var socket: Socket? = null
    /**
     * Null until connect opens a socket, so sendRaw does nothing before the first connection.
     */
    var outputStream: OutputStream? = null
    
    private val channelIdString = "IrcServiceChannel"
    private val notificationId = 1
    /**
     * SupervisorJob keeps one failed coroutine, such as a single write, from cancelling the read
     * loop and the other queued UI updates.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // State
    val isConnected = mutableStateOf(false)
    val isConnecting = mutableStateOf(false)
    val nickInUse = mutableStateOf(false)
    val showJoinChannelDialog = mutableStateOf(false)
    /**
     * Keyed by tab name: "Status", a channel, or the peer's nick for a private conversation.
     */
    val channelMessages = mutableStateMapOf<String, SnapshotStateList<ChatMessage>>()
    val channelUsers = mutableStateMapOf<String, SnapshotStateList<String>>()
    var activeChannel = mutableStateOf("Status")
    /**
     * Tab order follows insertion, which closeChannelTab relies on to pick the neighbour tab.
     * "Status" takes one of the six slots that joinChannel, addMessage and /QUERY allow.
     */
    val joinedChannels = mutableStateListOf("Status") 
    /**
     * A tab missing from this map has no unread marker.
     */
    val channelActivity = mutableStateMapOf<String, ActivityType>()
    var userNick = mutableStateOf("")
    var currentServerName = mutableStateOf("")
    /**
     * Shared by the reader built in connect and by sendRaw, so both directions use the same
     * encoding.
     */
    var currentCharset: Charset = Charsets.UTF_8
    private var currentServer: IrcServer? = null
    /**
     * Limits the alternative nick to one try per connection; connect clears it.
     */
    private var triedAltNick = false
    /**
     * SCRAM-SHA-256 progress: the client-first-bare message, then the server signature expected
     * in the server-final message, then empty again.
     */
    private var saslState = ""
    
    /**
     * MENTION outranks MESSAGE: a later plain message does not downgrade it, and only
     * switchChannel resets a tab to NONE.
     */
    enum class ActivityType {
        NONE,
        MESSAGE,
        MENTION
    }
    
    inner class IrcBinder : Binder() { fun getService(): IrcService = this@IrcService }

    override fun onCreate() { super.onCreate(); createNotificationChannel() }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { startForeground(notificationId, createNotification("TundraChat is active")); return START_STICKY }
    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Called from the UI thread: the state reset happens at once, and only the socket work moves
     * to the IO scope. Every earlier tab, message list and user list is dropped.
     */
    fun connect(server: IrcServer, nick: String, context: Context, password: String? = null) {
        val prefs = context.getSharedPreferences("tundrachat_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("last_nick", nick).apply()
        
        currentServer = server
        currentServerName.value = server.name
        userNick.value = nick
        isConnecting.value = true
        isConnected.value = false
        nickInUse.value = false
        triedAltNick = false 
        saslState = ""
        // An unknown or malformed charset name falls back to UTF-8 instead of failing the
        // connection.
        currentCharset = try { Charset.forName(server.charset) } catch (e: Exception) { Charsets.UTF_8 }
        channelMessages.clear(); channelUsers.clear(); joinedChannels.clear(); joinedChannels.add("Status"); channelActivity.clear()
        channelMessages["Status"] = mutableStateListOf()
        activeChannel.value = "Status"
        showJoinChannelDialog.value = false
        updateNotification("Connecting to ${server.name}...")

        serviceScope.launch {
            try {
                addMessage("Status", null, "*** Connecting to ${server.hostname}:${server.port}...", MessageType.SERVER)
                
                // Null key and trust managers make the context use the platform defaults for
                // certificate checking.
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, null, SecureRandom())
                
                val soc = if (server.useSsl) {
                    (sslContext.socketFactory.createSocket() as SSLSocket).apply {
                        // Connect times out after 15000 ms. With TLS, the handshake runs right
                        // after connect and fails unless the certificate names the hostname.
                        sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                        connect(InetSocketAddress(server.hostname, server.port), 15000)
                        startHandshake()
                    }
                } else {
                    Socket().apply {
                        connect(InetSocketAddress(server.hostname, server.port), 15000)
                    }
                }
                
                socket = soc
                outputStream = soc.getOutputStream()
                // Decoding uses the server's charset, so non-UTF-8 networks are read correctly.
                val input = BufferedReader(InputStreamReader(soc.getInputStream(), currentCharset))
                
                withContext(Dispatchers.Main) {
                    isConnected.value = true
                    isConnecting.value = false
                    updateNotification("Connected to ${server.name} as $nick")
                }
                
                // The IRC registration order matters: PASS must come before NICK and USER.
                // A password typed on the Connect screen wins over the server's stored one.
                val pass = if (!password.isNullOrEmpty()) password else server.password
                if (!pass.isNullOrEmpty()) sendRaw("PASS $pass")
                // Request modern IRCv3 capabilities
                sendRaw("CAP LS 302")
                sendRaw("NICK $nick")
                sendRaw("USER ${server.ident} 8 * :${server.realName}")
                
                // The loop ends when the server closes the stream (readLine returns null) or when
                // disconnect closes the socket and readLine throws. Lines are handled one at a
                // time on this IO thread.
                var line: String?
                while (input.readLine().also { line = it } != null) { handleLine(line!!, context) }
            } catch (e: Exception) {
                // Any exception from connecting, the handshake or handleLine ends the connection
                // and is shown in the Status tab.
                addMessage("Status", null, "Error: ${e.localizedMessage}", MessageType.ERROR)
            } finally {
                withContext(Dispatchers.Main) {
                    isConnected.value = false
                    isConnecting.value = false
                    updateNotification("Disconnected")
                }
            }
        }
    }

    private fun handleLine(line: String, context: Context) {
        if (line.isBlank()) return
        // Only a PING without a source prefix is answered. The token after "PING " is echoed back,
        // so "PING :abc" gets "PONG :abc".
        if (line.startsWith("PING")) { sendRaw("PONG " + line.substringAfter("PING ")); return }
        // Splitting is on single spaces. A line with fewer than two tokens carries no command and
        // is dropped.
        val parts = line.split(" "); if (parts.size < 2) return
        var source = ""; var command = ""; var offset = 0
        if (parts[0].startsWith(":")) { source = parts[0].substring(1); offset++ }
        if (offset < parts.size) { command = parts[offset]; offset++ }
        
        // content is the trailing parameter after the first " :", or empty when the line has none.
        // sender is the nick part of "nick!user@host".
        val sender = source.substringBefore("!"); var target = ""; var content = line.substringAfter(" :", "")
        
        if (command.isNotEmpty() && command.all { it.isDigit() }) { 
            val code = command.toInt()
            if (code == 433) { 
                val altNick = currentServer?.alternativeNick
                // Only the first 433 of a connection tries the alternative nick; a second one, or
                // a missing alternative, raises nickInUse for the UI.
                if (!altNick.isNullOrEmpty() && !triedAltNick) { 
                    triedAltNick = true
                    serviceScope.launch(Dispatchers.Main) { userNick.value = altNick; sendRaw("NICK $altNick"); addMessage("Status", null, "*** Nick in use, trying alternative: $altNick", MessageType.SERVER) } 
                } 
                else { serviceScope.launch(Dispatchers.Main) { nickInUse.value = true } } 
            } 
            // Covers MOTD replies and every error numeric, including 433, whose text is then shown
            // as well. Without a trailing part, the words after the first parameter are used.
            if (code in 372..376 || code in 400..599) { 
                // Server messages and Errors usually have the message after the parameters
                val msg = if (content.isNotEmpty()) content else if (parts.size > offset + 1) parts.drop(offset + 1).joinToString(" ") else ""
                if (msg.isNotEmpty()) addMessage("Status", null, msg, MessageType.SERVER) 
            } 
        }
        
        // Numerics reach this when as well, so "903", "904" and "001" below run after the numeric
        // handling above.
        when (command) {
            // A SASL login method asks for the sasl capability; without one, or when the server
            // refuses it, capability negotiation ends at once.
            "CAP" -> { val mechanism = saslMechanisms[currentServer?.loginMethod]; when (parts.getOrNull(offset + 1)) { "LS" -> sendRaw(if (mechanism != null) "CAP REQ :sasl" else "CAP END"); "ACK" -> if (mechanism != null) sendRaw("AUTHENTICATE $mechanism"); "NAK" -> sendRaw("CAP END") } }
            "AUTHENTICATE" -> { sendRaw("AUTHENTICATE " + saslResponse(if (content.isNotEmpty()) content else parts.getOrNull(offset) ?: "+")) }
            "903" -> sendRaw("CAP END")
            "904", "905" -> { if (currentServer?.disconnectOnSaslError == true) disconnect() else sendRaw("CAP END") }
            "NOTICE" -> { target = parts.getOrNull(offset) ?: target; if (target == "*" || target.equals(userNick.value, true) || target == "AUTH") { addMessage("Status", "Notice", content, MessageType.SERVER) } else { addMessage(target, "Notice", content, MessageType.SERVER) } }
            "001" -> { 
                val serverName = currentServer?.name
                // The nick the server welcomes is ours, also one taken during registration without a
                // NICK echo (after the nick-in-use dialog).
                userNick.value = parts.getOrNull(offset) ?: userNick.value; serviceScope.launch(Dispatchers.Main) { nickInUse.value = false }
                when (currentServer?.loginMethod) { LoginMethod.NICKSERV_MSG -> sendRaw("PRIVMSG NickServ :IDENTIFY ${currentServer?.username} ${currentServer?.loginPassword}"); LoginMethod.NICKSERV_CMD -> sendRaw("NICKSERV IDENTIFY ${currentServer?.username} ${currentServer?.loginPassword}"); else -> {} }
                addMessage("Status", null, "*** Connected to $serverName (${currentServer?.hostname})", MessageType.SERVER)
                val prefs = context.getSharedPreferences("tundrachat_prefs", Context.MODE_PRIVATE)
                // A stored empty set means every channel was left on purpose, so nothing is joined
                // and no dialog appears. Only a missing entry falls back to the server's default
                // channels or the join dialog.
                val savedChannels = prefs.getStringSet("channels_${currentServer?.hostname}", null)
                if (!savedChannels.isNullOrEmpty()) savedChannels.forEach { joinChannel(it) }
                else if (savedChannels == null) {
                    val defaultChannels = currentServer?.defaultChannels
                    if (!defaultChannels.isNullOrEmpty()) defaultChannels.forEach { joinChannel(it) }
                    else serviceScope.launch(Dispatchers.Main) { showJoinChannelDialog.value = true }
                }
                // Each non-blank line runs through sendMessage like typed input, so "/" commands
                // work. The target is normally "Status" here, because a joined tab becomes active
                // only when the server's JOIN echo arrives.
                currentServer?.autoPerform?.split("\n")?.forEach { if (it.isNotBlank()) sendMessage(activeChannel.value, it) } 
            }
            "JOIN" -> { 
                // Some servers send the channel as a trailing parameter and others as a plain one;
                // both forms are accepted.
                val channel = if(content.isNotEmpty()) content else parts.getOrNull(offset) ?: ""; val cleanChannel = channel.removePrefix(":").trim()
                // Our own JOIN creates the tab. Main-dispatcher launches run in the order they
                // were queued, so the tab exists before the user entry and join message below are
                // added.
                if (sender.equals(userNick.value, true)) { 
                    serviceScope.launch(Dispatchers.Main) { 
                        if (!joinedChannels.contains(cleanChannel)) { 
                            joinedChannels.add(cleanChannel); channelMessages[cleanChannel] = mutableStateListOf(); channelUsers[cleanChannel] = mutableStateListOf(); activeChannel.value = cleanChannel
                                                    saveCurrentChannels(context)
                                                }
                        }
                    }
                    addUserToChannel(cleanChannel, sender)
                    addMessage(cleanChannel, null, ">>> $sender joined $cleanChannel", MessageType.SERVER) 
                }
                "KICK" -> { 
                    // ":op KICK #chan bob :reason" gives channel "#chan", kickedUser "bob" and
                    // reason "reason".
                    val channel = parts.getOrNull(offset) ?: ""; val kickedUser = parts.getOrNull(offset + 1) ?: ""
                    removeUserFromChannel(channel, kickedUser); addMessage(channel, null, "!!! $kickedUser was kicked by $sender ($content)", MessageType.SERVER)
                    if (kickedUser.equals(userNick.value, true)) { closeChannelTab(channel); serviceScope.launch(Dispatchers.Main) { saveCurrentChannels(context) } } 
                }
                "MODE" -> {
                    val channel = parts.getOrNull(offset) ?: ""
                    // Only the first target (the third parameter) is applied to the user list.
                    val modeString = (parts.getOrNull(offset + 1) ?: "").removePrefix(":")
                    val user = (parts.getOrNull(offset + 2) ?: "").removePrefix(":")
                    // If the mode applies to a channel, show it
                    if (channel.startsWith("#")) {
                        addMessage(channel, sender, "sets mode: $modeString $user", MessageType.ACTION)
                        // If it looks like an op status change, update our list
                        if (modeString.contains("o") || modeString.contains("v")) {
                            // "+o bob" gives prefix "@" and isAdd true; "-v bob" gives "+" and
                            // false. A mode string containing both letters counts as an op change.
                            val prefix = if (modeString.contains("o")) "@" else "+"
                            val isAdd = modeString.startsWith("+")
                            updateUserPrefix(channel, user, isAdd, prefix)
                        }
                    }
                }
                "PART" -> { val channel = parts.getOrNull(offset) ?: target; val cleanChannel = channel.removePrefix(":").trim(); removeUserFromChannel(cleanChannel, sender); addMessage(cleanChannel, null, "<<< $sender left $cleanChannel", MessageType.SERVER); if (sender.equals(userNick.value, true)) { closeChannelTab(cleanChannel); serviceScope.launch(Dispatchers.Main) { saveCurrentChannels(context) } } }
                "QUIT" -> { for (channel in channelUsers.keys) { val userWithPrefix = channelUsers[channel]?.find { it.withoutStatusPrefix == sender }; if (userWithPrefix != null) { removeUserFromChannel(channel, userWithPrefix); addMessage(channel, null, "<<< $sender quit ($content)", MessageType.SERVER) } } }
                "353" -> { target = parts.getOrNull(offset + 2) ?: target; content.split(" ").forEach { if (it.isNotEmpty()) addUserToChannel(target, it) } }
                "NICK" -> { 
                    val newNick = if(content.isNotEmpty()) content else parts.getOrNull(offset) ?: ""; val cleanNewNick = newNick.removePrefix(":")
                    // The status prefix survives the rename: "@bob" renamed to "rob" becomes
                    // "@rob". A longer entry means one prefix character was present.
                    for (channel in channelUsers.keys) { val userWithPrefix = channelUsers[channel]?.find { it.withoutStatusPrefix == sender }; if (userWithPrefix != null) { val prefix = if (userWithPrefix.length > sender.length) userWithPrefix[0].toString() else ""; removeUserFromChannel(channel, userWithPrefix); addUserToChannel(channel, prefix + cleanNewNick); addMessage(channel, null, "-- $sender is now known as $cleanNewNick", MessageType.SERVER) } } 
                    if (sender.equals(userNick.value, true)) { userNick.value = cleanNewNick; serviceScope.launch(Dispatchers.Main) { nickInUse.value = false } } 
                }
                "PRIVMSG" -> { 
                    // A message addressed to our nick is a private one and goes to a tab named
                    // after the sender.
                    val target = parts.getOrNull(offset) ?: return; val chanTarget = if (target.equals(userNick.value, true)) sender else target
                    if (content.startsWith("\u0001ACTION ")) { val action = content.removePrefix("\u0001ACTION ").removeSuffix("\u0001"); addMessage(chanTarget, sender, action, MessageType.ACTION) } else { addMessage(chanTarget, sender, content, MessageType.NORMAL) }
                    if (chanTarget != activeChannel.value) {
                        // A mention is any case-insensitive occurrence of our nick in the text,
                        // even inside another word. Messages to the active tab never mark activity
                        // or notify.
                        if (content.contains(userNick.value, ignoreCase = true)) {
                            channelActivity[chanTarget] = ActivityType.MENTION
                            showMentionNotification(sender, chanTarget, content)
                        } else if (channelActivity[chanTarget] != ActivityType.MENTION) {
                            channelActivity[chanTarget] = ActivityType.MESSAGE
                        }
                    }
                }
                "ERROR" -> { addMessage("Status", null, "Server Error: $content", MessageType.ERROR) }
            }
    
    }

    /**
     * The answer to the server's AUTHENTICATE line: "+" opens each exchange.
     */
    private fun saslResponse(data: String): String {
        // Without a current server, "*" aborts the exchange.
        val server = currentServer ?: return "*"; val user = server.username ?: ""; val secret = server.loginPassword ?: ""
        val b64 = Base64.getEncoder()
        return when (server.loginMethod) {
            // PLAIN sends the username as both the authorization and the authentication identity,
            // NUL-separated, then the password.
            LoginMethod.SASL_PLAIN -> b64.encodeToString("$user\u0000$user\u0000$secret".toByteArray())
            // The challenge's 32 bytes are signed as they are, as the digest itself.
            LoginMethod.SASL_ECDSA -> if (data == "+") b64.encodeToString(user.toByteArray()) else Signature.getInstance("NONEwithECDSA").run { initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(secret)))); update(Base64.getDecoder().decode(data)); b64.encodeToString(sign()) }
            LoginMethod.SASL_SCRAM -> when {
                // The client nonce is 18 random bytes, which base64-encode to 24 characters. The
                // "n,," header is sent but not stored, since the client-first-bare form is what
                // the auth message needs.
                data == "+" -> { saslState = "n=$user,r=" + b64.encodeToString(ByteArray(18).also { SecureRandom().nextBytes(it) }); b64.encodeToString("n,,$saslState".toByteArray()) }
                // The server signature stored next is base64 and cannot begin with "n=", so the
                // next challenge reaches the final branch. A challenge other than "+" that arrives
                // before the first step also lands there and is compared with "v=" alone.
                saslState.startsWith("n=") -> { val (clientFinal, serverSignature) = scramSha256(secret, saslState, String(Base64.getDecoder().decode(data))); saslState = serverSignature; b64.encodeToString(clientFinal.toByteArray()) }
                // The server-final message must prove the server knows the password; else abort.
                else -> if (String(Base64.getDecoder().decode(data)) == "v=$saslState") "+" else "*"
            }
            else -> "+"
        }
    }

    private fun showMentionNotification(sender: String, channel: String, message: String) {
        val intent = Intent(this, MainActivity::class.java)
        // Opening the notification brings up MainActivity, not the mentioned tab.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        
        val notification = NotificationCompat.Builder(this, channelIdString)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Mention in $channel")
            .setContentText("<$sender> $message")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        
        val manager = getSystemService(NotificationManager::class.java)
        // The id comes from the current time, so each mention gets its own notification instead of
        // replacing the previous one or the connection notification with id 1.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    /**
     * Only names starting with "#" are stored, so "Status" and private conversation tabs are never
     * rejoined. Each server hostname has its own key.
     */
    private fun saveCurrentChannels(context: Context) { currentServer?.hostname?.let { serverHost -> val channelsToSave = joinedChannels.filter { it.startsWith("#") }.toSet(); context.getSharedPreferences("tundrachat_prefs", Context.MODE_PRIVATE).edit().putStringSet("channels_$serverHost", channelsToSave).apply() } }

    private fun updateUserPrefix(channel: String, nick: String, isAdd: Boolean, prefix: String) {
        serviceScope.launch(Dispatchers.Main) {
            val users = channelUsers[channel] ?: return@launch
            val userWithPrefix = users.find { it.withoutStatusPrefix == nick }
            if (userWithPrefix != null) {
                // The entry is removed here and re-added by a further main-thread launch, so it is
                // absent from the list for one dispatch.
                users.remove(userWithPrefix)
                // Remove any existing prefix characters
                val cleanNick = userWithPrefix.removePrefix("@").removePrefix("+").removePrefix("~").removePrefix("&").removePrefix("%")
                val newNick = if (isAdd) "$prefix$cleanNick" else cleanNick
                addUserToChannel(channel, newNick)
            }
        }
    }

    /**
     * The active tab moves to the one before the closed tab: closing "#a" in [Status, #a, #b]
     * while "#a" is active selects "Status".
     */
    private fun closeChannelTab(channel: String) { serviceScope.launch(Dispatchers.Main) { if (joinedChannels.contains(channel)) { val index = joinedChannels.indexOf(channel); joinedChannels.remove(channel); channelMessages.remove(channel); channelUsers.remove(channel); channelActivity.remove(channel); if (activeChannel.value == channel) { val nextIndex = (index - 1).coerceAtLeast(0); activeChannel.value = joinedChannels[nextIndex] } } } }
    /**
     * A nick already listed, with or without a status prefix, is replaced, so the NAMES entry
     * "@nick" takes the place of the plain "nick" that our own JOIN added. Sorting puts ~, &, @, %
     * and + first, in that order, then the rest, each group case-insensitive.
     */
    private fun addUserToChannel(channel: String, nick: String) { serviceScope.launch(Dispatchers.Main) { val users = channelUsers.getOrPut(channel) { mutableStateListOf() }; users.removeAll { it.withoutStatusPrefix == nick.withoutStatusPrefix }; users.add(nick); users.sortWith(compareBy<String> { when { it.startsWith("~") -> "a"; it.startsWith("&") -> "b"; it.startsWith("@") -> "c"; it.startsWith("%") -> "d"; it.startsWith("+") -> "e"; else -> "z" } }.thenBy { it.lowercase() }) } }
    private fun removeUserFromChannel(channel: String, nick: String) { serviceScope.launch(Dispatchers.Main) { val users = channelUsers[channel] ?: return@launch; val userWithPrefix = users.find { it.withoutStatusPrefix == nick.withoutStatusPrefix } ?: return@launch; users.remove(userWithPrefix) } }
    /**
     * Six entries include "Status", which leaves five channels. A missing "#" is added: "kotlin"
     * joins "#kotlin". The tab appears only when the server echoes the JOIN.
     */
    fun joinChannel(channel: String) { if (joinedChannels.size >= 6) { serviceScope.launch(Dispatchers.Main) { Toast.makeText(this@IrcService, "Maximum 5 channels allowed", Toast.LENGTH_SHORT).show() }; return }; val ch = if (channel.startsWith("#")) channel else "#$channel"; sendRaw("JOIN $ch"); showJoinChannelDialog.value = false }
    fun dismissJoinChannelDialog() { showJoinChannelDialog.value = false }
    /**
     * Viewing a tab clears its unread or mention marker.
     */
    fun switchChannel(channel: String) { activeChannel.value = channel; channelActivity[channel] = ActivityType.NONE }
    /**
     * The nick is stored before the server accepts it. userNick changes only when the NICK echo
     * arrives.
     */
    fun changeNick(newNick: String, context: Context) { val prefs = context.getSharedPreferences("tundrachat_prefs", Context.MODE_PRIVATE); prefs.edit().putString("last_nick", newNick).apply(); sendRaw("NICK $newNick") }
    /**
     * After the slash, the first word is upper-cased to pick a command. The op commands and KICK
     * act on the current tab, and PART without arguments leaves it. /QUERY only opens a local tab,
     * and /MSG and /ME echo locally because the server does not return our own messages. Unknown
     * commands are sent raw without the slash. Plain text typed in "Status" is not sent.
     */
    fun sendMessage(target: String, message: String) { if (message.startsWith("/")) { val commandLine = message.removePrefix("/").split(" ", limit = 2); val command = commandLine[0].uppercase(); val args = if (commandLine.size > 1) commandLine[1] else ""; when (command) { "QUERY" -> { if (args.isNotEmpty()) { serviceScope.launch(Dispatchers.Main) { if (!joinedChannels.contains(args)) { if (joinedChannels.size < 6) { joinedChannels.add(args); channelMessages[args] = mutableStateListOf(); activeChannel.value = args } else { Toast.makeText(this@IrcService, "Maximum 5 tabs allowed", Toast.LENGTH_SHORT).show() } } } } }; "MSG" -> { val sub = args.split(" ", limit = 2); if (sub.size == 2) { sendRaw("PRIVMSG ${sub[0]} :${sub[1]}"); addMessage(sub[0], userNick.value, sub[1], MessageType.NORMAL) } }; "JOIN" -> joinChannel(args); "VOICE" -> sendRaw("MODE $target +v $args"); "DEVOICE" -> sendRaw("MODE $target -v $args"); "OP" -> sendRaw("MODE $target +o $args"); "DEOP" -> sendRaw("MODE $target -o $args"); "KICK" -> sendRaw("KICK $target $args"); "PART" -> sendRaw("PART ${if(args.isEmpty()) target else args}"); "QUIT" -> sendRaw("QUIT :$args"); "ME" -> { sendRaw("PRIVMSG $target :\u0001ACTION $args\u0001"); addMessage(target, userNick.value, args, MessageType.ACTION) }; "RAW", "QUOTE" -> sendRaw(args); "MODE" -> sendRaw("MODE $target $args"); "TOPIC" -> sendRaw("TOPIC $target :$args"); "NICK" -> sendRaw("NICK $args"); "NOTICE" -> { val sub = args.split(" ", limit = 2); if (sub.size == 2) sendRaw("NOTICE ${sub[0]} :${sub[1]}") }; "WHOIS" -> sendRaw("WHOIS $args"); else -> sendRaw(message.removePrefix("/")) } } else if (target != "Status") { sendRaw("PRIVMSG $target :$message"); addMessage(target, userNick.value, message, MessageType.NORMAL) } else { addMessage("Status", null, "Unknown command. Use /join #channel to chat.", MessageType.SERVER) } }

    /**
     * A message for an unknown target creates its list and a tab if fewer than six exist,
     * otherwise the list is kept without a tab. When the list holds more than 1000 entries, the
     * oldest is removed before adding, so it stays at 1001.
     */
    private fun addMessage(target: String, sender: String?, text: String, type: MessageType) { serviceScope.launch(Dispatchers.Main) { val messages = channelMessages.getOrPut(target) { mutableStateListOf<ChatMessage>().also { if (!joinedChannels.contains(target) && joinedChannels.size < 6) { joinedChannels.add(target) } } }; if (messages.size > 1000) messages.removeAt(0); messages.add(ChatMessage(sender, text, type)) } }
    /**
     * IRC lines end in CRLF and use the connection's charset. A failed write is only logged. Lines
     * are written one at a time, in the order they were sent.
     */
    private val writer = Dispatchers.IO.limitedParallelism(1)
    /**
     * Without an open stream the write is skipped. An exception is printed and does not stop later
     * writes.
     */
    private fun sendRaw(command: String) { serviceScope.launch(writer) { try { outputStream?.write("$command\r\n".toByteArray(currentCharset)); outputStream?.flush() } catch (e: Exception) { e.printStackTrace() } } }
    /**
     * Closing the socket makes the blocked readLine throw, so the connect loop also reaches its
     * finally block. The ATOMIC start closes it even when onDestroy has already cancelled the scope.
     */
    fun disconnect() { serviceScope.launch(start = CoroutineStart.ATOMIC) { socket?.close(); withContext(Dispatchers.Main) { isConnected.value = false; isConnecting.value = false; updateNotification("Disconnected") } } }
    /**
     * Reuses id 1, so it replaces the foreground notification text.
     */
    fun updateNotification(content: String) { val manager = getSystemService(NotificationManager::class.java); manager.notify(notificationId, createNotification(content)) }
    /**
     * The notification is ongoing, so the user cannot swipe it away while the service runs.
     */
    private fun createNotification(content: String): Notification { val intent = Intent(this, MainActivity::class.java); val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE); return NotificationCompat.Builder(this, channelIdString).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("TundraChat").setContentText(content).setOngoing(true).setContentIntent(pending).build() }
    /**
     * Notification channels exist from API 26 on. Low importance keeps the connection notification
     * silent.
     */
    private fun createNotificationChannel() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { val channel = NotificationChannel(channelIdString, "IRC Connection", NotificationManager.IMPORTANCE_LOW); getSystemService(NotificationManager::class.java).createNotificationChannel(channel) } }
    override fun onDestroy() { super.onDestroy(); serviceScope.cancel(); disconnect() }
}

/**
 * A user list entry's nick without its status prefix: "@bob" gives "bob".
 */
private val String.withoutStatusPrefix get() = trimStart('~', '&', '@', '%', '+')

/**
 * SASL mechanism names of the login methods that authenticate over CAP.
 */
private val saslMechanisms = mapOf(
    LoginMethod.SASL_PLAIN to "PLAIN",
    LoginMethod.SASL_EXTERNAL to "EXTERNAL",
    LoginMethod.SASL_ECDSA to "ECDSA-NIST256P-CHALLENGE",
    LoginMethod.SASL_SCRAM to "SCRAM-SHA-256"
)

/**
 * SCRAM-SHA-256 (RFC 5802, RFC 7677): from the client-first-bare and server-first messages, the
 * client-final message and the base64 server signature that the server-final message must carry.
 */
internal fun scramSha256(password: String, clientFirstBare: String, serverFirst: String): Pair<String, String> {
    // "r=abc,s=c2FsdA==,i=4096" gives the keys r, s and i. Only the first "=" splits, so base64
    // padding in the salt is kept. A message without "i" throws, which ends the connection through
    // the read loop's catch.
    val attributes = serverFirst.split(",").associate { it.substringBefore("=") to it.substringAfter("=") }
    // Each call builds a fresh HmacSHA256 instance keyed with the given bytes.
    val hmac = { key: ByteArray, text: String -> Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, algorithm)); doFinal(text.toByteArray()) } }
    // PBKDF2 with a 256-bit output gives the salted password from the server's salt and iteration
    // count.
    val salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(attributes["s"]), attributes["i"]!!.toInt(), 256)).encoded
    val clientKey = hmac(salted, "Client Key")
    // The server's combined nonce is echoed back unchanged.
    val withoutProof = "c=biws,r=${attributes["r"]}"
    val authMessage = "$clientFirstBare,$serverFirst,$withoutProof"
    val clientSignature = hmac(MessageDigest.getInstance("SHA-256").digest(clientKey), authMessage)
    // Each byte of the client key is XORed with the client signature; both are 32 bytes.
    val proof = ByteArray(clientKey.size) { (clientKey[it].toInt() xor clientSignature[it].toInt()).toByte() }
    val b64 = Base64.getEncoder()
    // The server key is HMAC(salted password, "Server Key"). Its HMAC over the same auth message
    // is what the server-final "v=" must match.
    return "$withoutProof,p=${b64.encodeToString(proof)}" to b64.encodeToString(hmac(hmac(salted, "Server Key"), authMessage))
}
