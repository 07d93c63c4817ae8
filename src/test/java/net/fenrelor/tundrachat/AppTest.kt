/*
 * Provides the shared harness for the UI tests. RawIrc is a bare socket client that acts as a
 * second user, both to drive the server and to watch it, while AppTest drives the app through its
 * composables and reads the service's state directly. Every wait goes through pump, which delivers
 * pending service starts from Host and lets Compose settle. Each test starts with Host.prepare,
 * and afterwards closeAll disconnects the service and every RawIrc made through raw.
 */
package net.fenrelor.tundrachat

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.io.File
import java.net.Socket
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Collections
import kotlin.concurrent.thread
import net.fenrelor.tundrachat.models.IrcServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An environment variable overrides each port, and a value that is not a number makes toInt throw
 * when the file's values are first used.
 */
val IRC_PORT = System.getenv("IRC_PORT")?.toInt() ?: 6667
val IRC_PASS_PORT = System.getenv("IRC_PASS_PORT")?.toInt() ?: 6668
val IRC_TLS_PORT = System.getenv("IRC_TLS_PORT")?.toInt() ?: 6697

/** A plain IRC client on the test IRC server: it registers, answers PING and keeps every line it reads. */
class RawIrc(nick: String, port: Int = IRC_PORT, private val charset: Charset = Charsets.UTF_8) {
    /**
     * The socket connects during construction, so the server must already be listening or the
     * constructor throws.
     */
    private val socket = Socket("127.0.0.1", port)
    /**
     * The list is synchronized because the reader thread adds lines while tests read them, and
     * cursor only moves under this same lock.
     */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    private var cursor = 0

    init {
        thread(isDaemon = true) {
            // A PING is answered before the line is stored, so "PING :abc" gets "PONG :abc".
            // runCatching ends the thread quietly once the socket closes.
            runCatching { socket.getInputStream().bufferedReader(charset).forEachLine { if (it.startsWith("PING")) send("PONG" + it.substring(4)); lines.add(it) } }
        }
        // Registration blocks until the 001 welcome arrives, so a constructed RawIrc is always
        // registered.
        send("NICK $nick"); send("USER raw 0 * :raw")
        await(" 001 ")
    }

    /**
     * Sends are serialized on the socket, so the reader thread's PONGs and the test's own lines
     * never mix inside one line.
     */
    fun send(line: String) = synchronized(socket) { socket.getOutputStream().write("$line\r\n".toByteArray(charset)) }

    /** The next line from the cursor on that contains part, or null; the cursor moves past it. */
    fun next(part: String): String? = synchronized(lines) {
        // The search starts at the cursor, so a line is never returned twice, and lines before a
        // match are skipped for good.
        val i = (cursor until lines.size).firstOrNull { lines[it].contains(part) } ?: return null
        cursor = i + 1; lines[i]
    }

    fun await(part: String): String {
        // It makes 750 tries with 20 ms sleeps, about 15 seconds, then fails and reports the last
        // 15 lines received.
        repeat(750) { next(part)?.let { return it }; Thread.sleep(20) }
        throw AssertionError("no line with '$part' in ${lines.takeLast(15)}")
    }

    fun close() = socket.close()
}

/**
 * Runs MainActivity as its users do, under Robolectric with the host's part, against the test IRC
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The compose rule is empty because launch starts the activity through ActivityScenario, not
     * through the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("tundrachat_prefs", Context.MODE_PRIVATE)
    val service get() = Host.service
    private val raws = mutableListOf<RawIrc>()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun host() = Host.prepare()

    companion object {
        /** The test network's self-signed certificate (start.sh makes it for localhost) is trusted, as a CA installed on a device. */
        init {
            // The certificate is read from the directory named in IRC_RUN_DIR, or from
            // target/irc-run when that is unset.
            val cert = File(System.getenv("IRC_RUN_DIR") ?: "target/irc-run", "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            val store = File.createTempFile("irc-trust", ".p12").apply { deleteOnExit() }
            // A PKCS12 store holding only this certificate is written to a temp file that is
            // deleted on exit.
            store.outputStream().use { KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("irc", cert) }.store(it, "changeit".toCharArray()) }
            // JSSE reads these properties when it builds the default SSL context, so they are set
            // in the companion's init, before any test connects.
            System.setProperty("javax.net.ssl.trustStore", store.path); System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
    }

    @After fun closeAll() {
        // The service disconnects first and the raw clients close after; pump then lets the
        // resulting service starts and UI changes settle.
        service.disconnect(); raws.forEach { it.close() }
        pump()
    }

    fun raw(nick: String, port: Int = IRC_PORT, charset: Charset = Charsets.UTF_8) = RawIrc(nick, port, charset).also { raws += it }

    fun local(name: String = "Local", port: Int = IRC_PORT) = IrcServer(name = name, hostname = "127.0.0.1", port = port)

    /**
     * commit writes synchronously, so the list is stored before launch reads it, and it replaces
     * any custom servers saved earlier.
     */
    fun saveCustom(vararg servers: IrcServer) = prefs.edit().putString("custom_servers", Gson().toJson(servers.toList())).commit()

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java); pump() }

    /**
     * Robolectric does not run started services by itself, so deliverStarts hands them to the
     * service before the rule waits for Compose to go idle.
     */
    fun pump() { Host.deliverStarts(); rule.waitForIdle() }

    fun until(what: String = "condition", condition: () -> Boolean) {
        // Each try pumps before it checks, so the condition sees state after the service and the
        // UI have caught up. The whole wait lasts at least 15 seconds.
        repeat(750) { pump(); if (condition()) return; Thread.sleep(20) }
        throw AssertionError("timed out waiting for $what")
    }

    fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    fun awaitText(text: String) = until(text) { shows(text) }
    /** The whole rendered text, with its styles, of the row that shows part. */
    fun shownLine(part: String): AnnotatedString { awaitText(part); return rule.onNode(hasText(part, substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].first() }
    /**
     * The line is read through the RawIrc cursor between pumps, so the app keeps working while the
     * line is awaited.
     */
    fun awaitLine(irc: RawIrc, part: String): String { var line: String? = null; until(part) { line = irc.next(part); line != null }; return line!! }

    fun node(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text, substring = true))
    /**
     * performScrollTo throws for a node outside a scrollable container; that failure is ignored
     * and the click still goes ahead.
     */
    fun tap(node: SemanticsNodeInteraction) { runCatching { node.performScrollTo() }; node.performClick(); pump() }
    fun click(text: String) = tap(node(text))
    fun clickIcon(description: String, index: Int = 0) = tap(rule.onAllNodes(hasContentDescription(description))[index])
    /**
     * Requiring a set-text action picks the field itself, not a label or other text that contains
     * the same words.
     */
    fun type(label: String, value: String) = rule.onNode(hasText(label, substring = true) and hasSetTextAction()).performTextReplacement(value)

    /** Through the Connect screen: server picked from the list, nick typed, Join pressed. */
    fun connect(server: IrcServer, nick: String, altNick: String = "", password: String = "") {
        saveCustom(server); launch()
        // The first tap is on the entry showing FrostNet, the first predefined network, and the
        // second is on the saved server's name.
        click("FrostNet"); click(server.name)
        type("Primary Nickname", nick); type("Alternative Nickname", altNick); type("Network Password", password)
        click("Join FenreLor")
    }

    /** Joins through the chat screen's manual dialog, and waits for the channel's tab. */
    fun join(channel: String) {
        clickIcon("Join Channel")
        // hasText without substring matches "Join" exactly, so the tap hits the dialog's button
        // and not text such as "Join Channel".
        type("Channel Name", channel); tap(rule.onNode(hasText("Join")))
        // The wait checks service state rather than the screen.
        until("tab $channel") { service.joinedChannels.contains(channel) }
    }

    fun send(message: String) { type("Message", message); clickIcon("Send") }
}
