/*
 * Runs end-to-end tests of the chat screen against the test IRC server. Each test connects through
 * the UI, uses RawIrc clients as the other users, and checks both what the screen shows and the
 * service's state. A random four-digit id goes into every nick and channel, so reruns against the
 * same server do not meet leftover users or channels. joinedChannels holds one entry besides the
 * channels, so four channels give a size of 5.
 */
package net.fenrelor.tundrachat

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.click
import androidx.compose.ui.text.font.FontWeight
import net.fenrelor.tundrachat.service.IrcService
import net.fenrelor.tundrachat.ui.MircColorPalette
import net.fenrelor.tundrachat.ui.MircPurple
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTest() {
    /**
     * One id is drawn per test instance, so 4821 gives nicks like Tb4821 and channels like
     * #top4821.
     */
    private val id = (1000..9999).random()

    /** Connected as nick with the channels joined at welcome, the last one active. */
    private fun chat(nick: String, vararg channels: String) {
        // The channels are joined on welcome, and the wait also requires the last one to be the
        // active tab.
        connect(local().copy(defaultChannels = channels.toList()), nick)
        until("joined") { service.joinedChannels.containsAll(channels.toList()) && service.activeChannel.value == channels.last() }
    }

    /**
     * The wait is for 366, the end of the NAMES reply, so the client is fully in the channel
     * before the test goes on.
     */
    private fun inChannel(nick: String, channel: String) = raw(nick).apply { send("JOIN $channel"); await(" 366 ") }

    @Test fun topBarShowsChannelUsersServerAndTogglesUserList() {
        chat("Tb$id", "#top$id"); inChannel("Tw$id", "#top$id")
        // The two users are this nick and Tw, and "Local" is the server name shown under the
        // title.
        awaitText("#top$id (2)"); assertTrue(shows("Local"))
        clickIcon("Show Users"); awaitText("Users in #top$id")
        // Waiting for "Users in" to disappear proves the panel closed, not only that the icon
        // changed.
        clickIcon("Hide Users"); until("list hidden") { !shows("Users in") }
        join("#top2$id")
        // A manual join makes the new channel the active one.
        assertEquals("#top2$id", service.activeChannel.value)
    }

    @Test fun channelSwitcherTabsDropdownAndClose() {
        chat("Sw$id", "#a$id", "#b$id", "#c$id")
        // The tap lands at 15% of the width and half the height, on the name part of the tab, away
        // from its right end.
        node("#a$id").performTouchInput { click(percentOffset(0.15f, 0.5f)) }; until("switched") { service.activeChannel.value == "#a$id" }
        // Three channels give three Close icons, one per channel tab.
        assertEquals(3, rule.onAllNodes(hasContentDescription("Close")).fetchSemanticsNodes().size)
        // Index 1 closes the second channel tab, #b, and the saved set then holds only the
        // channels that are left.
        clickIcon("Close", 1); until("parted") { "#b$id" !in service.joinedChannels }
        assertEquals(setOf("#a$id", "#c$id"), prefs.getStringSet("channels_127.0.0.1", null))
        // /join typed into the message field works the same as the dialog.
        send("/join #d$id"); send("/join #e$id")
        // Four channels plus the extra entry make 5.
        until("5 entries") { service.joinedChannels.size == 5 }
        // The first tap opens the switcher, which shows the active channel, and the second picks
        // #d from it.
        click("Channel: #e$id"); click("#d$id")
        until("switched") { service.activeChannel.value == "#d$id" }
    }

    @Test fun joinByDialogManualDialogAndCommandUpToFiveAndSaved() {
        connect(local(), "Jn$id")
        // Right after connecting the join dialog is already open, so its field can be typed into
        // directly.
        awaitText("Join Channel"); type("Channel Name", "#j1$id"); tap(rule.onNode(hasText("Join")))
        until("j1") { "#j1$id" in service.joinedChannels }
        join("#j2$id")
        // "j4" has no "#", yet the saved set below expects "#j4", so the app adds it. #j6 would be
        // a sixth channel.
        listOf("#j3$id", "j4$id", "#j5$id", "#j6$id").forEach { send("/join $it") }
        // Six entries mean five channels.
        until("five") { service.joinedChannels.size == 6 }
        // The extra pumps and the half-second pause give a sixth join time to show up if it were
        // going to happen.
        pump(); Thread.sleep(500); pump()
        assertFalse("#j6$id" in service.joinedChannels)
        assertEquals((1..5).map { "#j$it$id" }.toSet(), prefs.getStringSet("channels_127.0.0.1", null))
    }

    @Test fun sendByButtonAndKeyboardAndPlainTextInStatus() {
        chat("Se$id", "#se$id"); val watcher = inChannel("Sw$id", "#se$id")
        send("by button"); awaitLine(watcher, "PRIVMSG #se$id :by button")
        // The keyboard's IME send action must send the message just as the button does.
        type("Message", "by keyboard"); rule.onNode(hasSetTextAction()).performImeAction(); pump()
        awaitLine(watcher, "PRIVMSG #se$id :by keyboard")
        awaitText("by keyboard")
        click("Status"); send("hello status")
        // In Status, text without a leading slash is not sent anywhere, and this hint is shown
        // instead.
        awaitText("Unknown command. Use /join #channel to chat.")
    }

    @Test fun receivesMessagesActionsJoinsPartsQuitsNicksModesAndKicks() {
        // The raw client joins after the app, so the app's nick holds operator status and can use
        // /op and /voice.
        chat("Rc$id", "#rc$id"); val op = raw("Op$id").apply { send("JOIN #rc$id") }
        awaitText(">>> Op$id joined #rc$id")
        op.send("PRIVMSG #rc$id :hello there"); awaitText("hello there")
        op.send("PRIVMSG #rc$id :\u0001ACTION waves\u0001"); awaitText("* Op$id waves")
        val other = inChannel("Ot$id", "#rc$id")
        send("/op Ot$id"); until("+o") { "@Ot$id" in service.channelUsers["#rc$id"]!! }
        // substringAfter("] ") drops the "[hh:mm] " timestamp from the front of the line.
        assertEquals("* Rc$id sets mode: +o Ot$id", shownLine("sets mode: +o Ot$id").text.substringAfter("] "))
        send("/voice Op$id"); until("+v") { "+Op$id" in service.channelUsers["#rc$id"]!! }
        assertEquals("* Rc$id sets mode: +v Op$id", shownLine("sets mode: +v Op$id").text.substringAfter("] "))
        other.send("NICK Nw$id"); awaitText("-- Ot$id is now known as Nw$id")
        // The rename keeps the op prefix, so "@Ot" becomes "@Nw".
        until("renamed") { "@Nw$id" in service.channelUsers["#rc$id"]!! }
        op.send("PART #rc$id"); awaitText("<<< Op$id left #rc$id")
        other.send("QUIT :gone"); awaitText("<<< Nw$id quit (gone)")
        // After the part and the quit, only the app's own nick is left, still with @.
        assertEquals(listOf("@Rc$id"), service.channelUsers["#rc$id"]!!.toList())
        // Kicking needs op, so the kicker waits until its own MODE +o line arrives.
        val kicker = inChannel("Kk$id", "#rc$id"); send("/op Kk$id"); kicker.await("MODE #rc$id +o :Kk$id")
        // Being kicked closes the channel's tab.
        kicker.send("KICK #rc$id Rc$id :out"); until("tab closed") { "#rc$id" !in service.joinedChannels }
    }

    @Test fun commandsReachTheServer() {
        chat("Cm$id", "#cm$id"); val w = inChannel("Cw$id", "#cm$id")
        // Each command is sent from the channel tab and must arrive as exactly this raw line;
        // "/mode +m", for example, gains the active channel as "MODE #cm :+m".
        mapOf("/msg Cw$id hi" to "PRIVMSG Cw$id :hi", "/me waves" to "PRIVMSG #cm$id :\u0001ACTION waves\u0001",
            "/op Cw$id" to "MODE #cm$id +o :Cw$id", "/deop Cw$id" to "MODE #cm$id -o :Cw$id", "/voice Cw$id" to "MODE #cm$id +v :Cw$id",
            "/devoice Cw$id" to "MODE #cm$id -v :Cw$id", "/mode +m" to "MODE #cm$id :+m", "/topic new topic" to "TOPIC #cm$id :new topic",
            "/notice Cw$id psst" to "NOTICE Cw$id :psst", "/raw PRIVMSG Cw$id :raw" to "PRIVMSG Cw$id :raw",
            "/quote PRIVMSG Cw$id :quote" to "PRIVMSG Cw$id :quote", "/privmsg Cw$id :other" to "PRIVMSG Cw$id :other",
            "/nick Cn$id" to "NICK :Cn$id", "/kick Cw$id" to "KICK #cm$id Cw$id").forEach { (command, line) -> send(command); awaitLine(w, line) }
        // /whois is sent without checking the reply, and /query opens a tab named after the nick
        // and makes it active.
        send("/whois Cw$id"); send("/query Qn$id"); until("query tab") { service.activeChannel.value == "Qn$id" }
        send("/part #cm$id"); until("parted") { "#cm$id" !in service.joinedChannels }
        // /quit ends the connection, as isConnected shows.
        send("/quit bye"); until("quit") { !service.isConnected.value }
    }

    @Test fun userListIsSortedByPrefixAndShown() {
        // Zed joins first, so it gets op and can voice amy before the app joins.
        val zed = inChannel("Zed$id", "#ul$id"); inChannel("amy$id", "#ul$id"); inChannel("Bob$id", "#ul$id")
        zed.send("MODE #ul$id +v amy$id"); zed.await("MODE #ul$id +v")
        chat("Ul$id", "#ul$id")
        until("names") { service.channelUsers["#ul$id"]?.size == 4 }
        // The order is op first, then voice, then nicks without a prefix, with Bob before Ul.
        assertEquals(listOf("@Zed$id", "+amy$id", "Bob$id", "Ul$id"), service.channelUsers["#ul$id"]!!.toList())
        clickIcon("Show Users"); awaitText("+amy$id")
    }

    @Test fun nickCompletionInsertsPickedNick() {
        chat("Nc$id", "#nc$id"); inChannel("Completer$id", "#nc$id")
        until("user") { service.channelUsers["#nc$id"]!!.size == 2 }
        // Typing "Co" brings up the matching user as a suggestion, and tapping it completes the
        // nick.
        type("Message", "Co"); tap(rule.onNode(hasText("Completer$id")))
        // The picked nick is inserted followed by ": ".
        rule.onNode(hasSetTextAction()).assertTextContains("Completer$id: ")
    }

    @Test fun messagesRenderMircCodesTimestampOwnNickAndScroll() {
        chat("Mc$id", "#mc$id"); val w = inChannel("Mw$id", "#mc$id")
        w.send("PRIVMSG #mc$id :\u0002bold\u0002 \u000304red\u0003 plain")
        val text = shownLine("bold red plain")
        // The rendered line has the form "[hh:mm] <nick> text" with the codes removed.
        assertTrue(text.text.matches(Regex("\\[\\d\\d:\\d\\d] <Mw$id> bold red plain")))
        // Gathers the span styles that cover the first character of the given word.
        val styleAt = { word: String -> text.spanStyles.filter { it.start <= text.text.indexOf(word) && text.text.indexOf(word) < it.end }.map { it.item } }
        assertTrue(styleAt("bold").any { it.fontWeight == FontWeight.Bold })
        assertTrue(styleAt("red").any { it.color == MircColorPalette[4] })
        send("mine"); val own = shownLine("<Mc$id> mine")
        // The app's own nick in its own messages is coloured MircPurple.
        assertTrue(own.spanStyles.any { own.text.substring(it.start, it.end) == "Mc$id" && it.item.color == MircPurple })
        (1..40).forEach { w.send("PRIVMSG #mc$id :line $it") }
        // After 40 more lines the last one is on screen, so the list keeps following new messages.
        awaitText("line 40"); node("line 40").assertIsDisplayed()
    }

    @Test fun mentionInAnotherChannelMarksItAndNotifies() {
        // #m2 is the active tab, so the mention lands in a channel in the background.
        chat("Mn$id", "#m1$id", "#m2$id"); val w = inChannel("Mw$id", "#m1$id")
        w.send("PRIVMSG #m1$id :hey Mn$id look")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        until("notification") { notifications.allNotifications.any { it.extras.getString("android.title") == "Mention in #m1$id" } }
        // The background channel is marked MENTION.
        assertEquals(IrcService.ActivityType.MENTION, service.channelActivity["#m1$id"])
    }
}
