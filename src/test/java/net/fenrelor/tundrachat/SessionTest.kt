/*
 * Tests login, connection and session handling against the test server. Accounts are registered
 * through a RawIrc talking to NickServ. The app then connects with one login method, and the
 * result is checked from outside with WHOIS, where a 330 line means the nick is logged in. Tests
 * that connect twice close the scenario in between, so connect can launch a fresh activity. The
 * SCRAM function is checked directly against fixed values.
 */
package net.fenrelor.tundrachat

import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.util.Base64
import net.fenrelor.tundrachat.models.IrcServer
import net.fenrelor.tundrachat.models.LoginMethod
import net.fenrelor.tundrachat.service.scramSha256
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SessionTest : AppTest() {
    /**
     * This id keeps nicks and account names distinct across runs.
     */
    private val id = (1000..9999).random()
    private val b64 = Base64.getEncoder()

    /** Registers a NickServ account; extra lines (SET PUBKEY, ...) follow while logged in. */
    private fun account(name: String, vararg extra: String) = raw(name).run {
        // Blocks until NickServ confirms the registration, and the client closes after the extra
        // commands are answered.
        send("PRIVMSG NickServ :REGISTER secretpw $name@example.com"); await("registered")
        // Each extra command waits for NickServ's NOTICE reply before the next one is sent.
        extra.forEach { send("PRIVMSG NickServ :$it"); await("NOTICE") }
        close()
    }

    private fun loggedIn(nick: String): Boolean {
        val whois = raw("W$nick"); whois.send("WHOIS $nick")
        // 318 ends the WHOIS reply, so every 330 line, if there is one, has arrived by then.
        awaitLine(whois, " 318 ")
        // 330 gives the account a nick is logged in as, and no such line means it is not logged
        // in.
        return whois.lines.any { it.contains(" 330 W$nick $nick ") }
    }

    /**
     * disconnectOnSaslError defaults to true here.
     */
    private fun sasl(method: LoginMethod, user: String, secret: String, disconnectOnError: Boolean = true) =
        local().copy(loginMethod = method, username = user, loginPassword = secret, disconnectOnSaslError = disconnectOnError)

    @Test fun saslPlainLogsIn() {
        account("plain$id")
        connect(sasl(LoginMethod.SASL_PLAIN, "plain$id", "secretpw"), "Pl$id")
        awaitText("Join Channel")
        assertTrue(loggedIn("Pl$id"))
    }

    @Test fun saslErrorDisconnectsOnlyWhenAsked() {
        // An EXTERNAL attempt with no user and no secret fails, and with disconnect on error the
        // app drops the link and goes back to setup.
        connect(sasl(LoginMethod.SASL_EXTERNAL, "", ""), "Ex$id")
        until("disconnected") { !service.isConnected.value }
        awaitText("Connect to Tundra")
        scenario.close()
        account("scram$id")
        // With disconnectOnError false the app stays connected after the login attempt, and the
        // test expects the nick not to be logged in.
        connect(sasl(LoginMethod.SASL_SCRAM, "scram$id", "secretpw", disconnectOnError = false), "Sc$id")
        awaitText("Join Channel")
        assertFalse(loggedIn("Sc$id"))
    }

    @Test fun scramSha256MatchesRfc7677() {
        val nonce = "rOprNGfwEbeRWgbNEkqO%hvYDpWUa2RaTCAfuxFIlj)hNlF\$k0"
        // The pair holds the client-final message and the expected server signature for the given
        // password, client-first message and server-first message.
        assertEquals("c=biws,r=$nonce,p=dHzbZapWIk4jUhN+Ute9ytag9zjfMHgsqmmiz7AndVQ=" to "6rriTRBi23WpRR/wtup+mMhUZUn/dB5nLTJRsjl95G4=",
            scramSha256("pencil", "n=user,r=rOprNGfwEbeRWgbNEkqO", "r=$nonce,s=W22ZaJ0SNY7soEsUEjb6gQ==,i=4096"))
    }

    @Test fun saslEcdsaLogsInWithRegisteredKey() {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val point = (keys.public as ECPublicKey).w
        // BigInteger.toByteArray can add a sign byte or come out shorter than 32 bytes.
        // takeLast(32) drops the sign byte and the padding restores 32 bytes, so a 31-byte value
        // gets one leading zero.
        val fixed = { n: java.math.BigInteger -> n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it } }
        // 0x04 followed by X and Y is the uncompressed point, 65 bytes in all, and it is
        // registered as the account's key.
        account("ecdsa$id", "SET PUBKEY ${b64.encodeToString(byteArrayOf(4) + fixed(point.affineX) + fixed(point.affineY))}")
        // The login secret is the Base64 of the private key's encoded form.
        connect(sasl(LoginMethod.SASL_ECDSA, "ecdsa$id", b64.encodeToString(keys.private.encoded)), "Ec$id")
        awaitText("Join Channel")
        assertTrue(loggedIn("Ec$id"))
    }

    @Test fun tlsConnectsOnlyToTheHostItsCertificateNames() {
        // The certificate is made for localhost, so this connection succeeds.
        connect(local().copy(hostname = "localhost", port = IRC_TLS_PORT, useSsl = true), "Tl$id")
        awaitText("Join Channel")
        // Cancel closes the join dialog, then Disconnect returns to setup.
        click("Cancel"); clickIcon("Disconnect"); awaitText("Connect to Tundra"); scenario.close()
        // This uses the same port but the numeric host from local(), which the certificate does
        // not name, so the handshake must fail and an "Error:" line must appear in Status.
        connect(local().copy(port = IRC_TLS_PORT, useSsl = true), "Ti$id")
        until("refused") { service.channelMessages["Status"]!!.any { it.content.startsWith("Error:") } }
        awaitText("Connect to Tundra")
    }

    @Test fun nickServMsgAndCmdIdentify() {
        account("ns$id")
        // Both NickServ methods run in one test and reuse the same account.
        listOf(LoginMethod.NICKSERV_MSG to "Nm$id", LoginMethod.NICKSERV_CMD to "Nc$id").forEach { (method, nick) ->
            connect(sasl(method, "ns$id", "secretpw"), nick)
            awaitText("You are now identified for")
            assertTrue(loggedIn(nick))
            click("Cancel"); clickIcon("Disconnect"); awaitText("Connect to Tundra"); scenario.close()
        }
    }

    @Test fun nickInUseTriesAltNickThenTakesTheNickChosenInTheDialog() {
        // Raw clients hold both nicks, so the primary and the alternative are both in use and the
        // nick dialog appears.
        raw("Taken$id"); raw("Alt$id")
        connect(local(), "Taken$id", altNick = "Alt$id")
        awaitText("Nickname already in use")
        type("New Nickname", "Fresh$id"); click("Change Nickname")
        awaitText("Join Channel")
        assertFalse(shows("Nickname already in use"))
        // The nick typed in the dialog becomes the service's nick.
        assertEquals("Fresh$id", service.userNick.value)
        type("Channel Name", "#fresh$id"); tap(rule.onNode(hasText("Join")))
        until("tab") { "#fresh$id" in service.joinedChannels }
    }

    @Test fun registrationMotdNoticesErrorsPingAndServerError() {
        val other = raw("No$id")
        connect(local(), "Rg$id")
        awaitText("Join Channel"); click("Cancel")
        awaitText("This is the message of the day.")
        other.send("NOTICE Rg$id :psst"); awaitText("psst")
        // A message to a nick that does not exist gets the server's "No such nick" reply, and the
        // app shows it.
        send("/raw PRIVMSG nobody$id :hi"); awaitText("No such nick")
        val start = System.currentTimeMillis()
        // Staying idle for more than 7 seconds lets the server send two PINGs, so still being
        // connected afterwards means they were answered.
        until("two server PINGs") { System.currentTimeMillis() - start > 7000 }
        assertTrue(service.isConnected.value)
        send("/quit bye")
        // After QUIT, the server's ERROR closing line is shown in Status.
        until("server ERROR") { service.channelMessages["Status"]!!.any { it.content.startsWith("Server Error: Closing link") } }
    }

    @Test fun welcomeJoinsDefaultChannelsAndRunsAutoPerform() {
        val watcher = raw("Wa$id")
        connect(local().copy(defaultChannels = listOf("#def$id"), autoPerform = "/msg Wa$id hello from auto"), "Au$id")
        // The auto-perform command runs after welcome and goes out as a real /msg.
        awaitLine(watcher, "PRIVMSG Wa$id :hello from auto")
        until("default channel") { "#def$id" in service.joinedChannels }
        // Default channels joined on welcome are saved as this server's channel set.
        assertEquals(setOf("#def$id"), prefs.getStringSet("channels_127.0.0.1", null))
    }

    @Test fun welcomeRejoinsSavedChannelsInsteadOfDefaults() {
        // A saved channel set for this server takes priority over defaultChannels.
        prefs.edit().putStringSet("channels_127.0.0.1", setOf("#saved$id")).commit()
        connect(local().copy(defaultChannels = listOf("#def$id")), "Sv$id")
        until("saved channel") { "#saved$id" in service.joinedChannels }
        assertFalse("#def$id" in service.joinedChannels)
    }

    @Test fun serverCharsetIsUsedForReadingAndWriting() {
        // The watcher reads and writes ISO-8859-1, like the server setting, so the accented text
        // must survive both directions.
        val watcher = raw("Cw$id", charset = Charsets.ISO_8859_1).apply { send("JOIN #cs$id") }
        connect(local().copy(charset = "ISO-8859-1", defaultChannels = listOf("#cs$id")), "Cs$id")
        until("joined") { "#cs$id" in service.joinedChannels }
        watcher.send("PRIVMSG #cs$id :café crème"); awaitText("café crème")
        send("über"); awaitLine(watcher, "PRIVMSG #cs$id :über")
    }

    @Test fun notificationTracksStateAndDisconnectReturnsToSetup() {
        val watcher = raw("Dw$id")
        connect(local(), "Dc$id"); awaitText("Join Channel"); click("Cancel")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Notification id 1 is the service's foreground notification.
        val text = { notifications.getNotification(1)?.extras?.getString("android.text") }
        assertEquals("Connected to Local as Dc$id", text())
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        clickIcon("Disconnect")
        awaitText("Connect to Tundra")
        assertEquals("Disconnected", text())
        // A 401 reply to WHOIS shows that the nick has left the server.
        watcher.send("WHOIS Dc$id"); awaitLine(watcher, " 401 Dw$id Dc$id ")
    }

    @Test fun destroyedServiceClosesItsConnection() {
        val watcher = raw("Yw$id").apply { send("JOIN #gone$id") }
        connect(local().copy(defaultChannels = listOf("#gone$id")), "Ys$id")
        // Waits for the app's JOIN echo, the first line that starts with its nick.
        awaitLine(watcher, ":Ys$id!")
        service.onDestroy()
        // The next line from the nick is its QUIT, so onDestroy sends QUIT with "Connection
        // closed".
        assertTrue(awaitLine(watcher, ":Ys$id!").contains("QUIT :Connection closed"))
    }
}
