/*
 * UI tests for the connect screen and server list screens, run against local IRC servers and the
 * app's preferences. Each test launches the app through the server list, or seeds saved servers
 * first. It then drives fields, toggles and icons by label and checks two things: the JSON
 * persisted under "custom_servers" and what the service reports after connecting. Icon indices
 * count the three built-in networks first, so the first saved custom server is at index 3.
 */
package net.fenrelor.tundrachat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.text.TextLayoutResult
import com.google.gson.Gson
import net.fenrelor.tundrachat.models.IrcServer
import net.fenrelor.tundrachat.models.LoginMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupScreensTest : AppTest() {
    /**
     * Decodes the persisted custom server list, falling back to an empty JSON array when nothing
     * has been saved yet.
     */
    private fun stored(): List<IrcServer> = Gson().fromJson(prefs.getString("custom_servers", "[]"), Array<IrcServer>::class.java).toList()

    private fun openServerList() { launch(); click("FrostNet"); click("Manage Servers"); awaitText("Servers") }

    /**
     * The watcher already holds ConnNick, so the app must register under the alternative nick. The
     * 311 WHOIS reply to ConnNick about ConnAlt proves that user exists.
     */
    @Test fun connectScreenSendsNickAltNickAndNetworkPassword() {
        val watcher = raw("ConnNick")
        connect(local(port = IRC_PASS_PORT), "ConnNick", altNick = "ConnAlt", password = "netpass")
        awaitText("Join Channel")
        watcher.send("WHOIS ConnAlt")
        awaitLine(watcher, " 311 ConnNick ConnAlt ")
    }

    @Test fun serverListShowsAllAndConnectsWithSavedNick() {
        saveCustom(local()); prefs.edit().putString("last_nick", "ListNick").commit()
        openServerList()
        assertTrue(shows("FrostNet") && shows("Undernet") && shows("EvilNet") && shows("127.0.0.1:$IRC_PORT"))
        // Index 3 is the custom local server listed after the three built-in networks, and the
        // nick comes from "last_nick" rather than being typed.
        clickIcon("Connect", 3)
        until("connected") { service.isConnected.value }
        awaitText("Join Channel")
        assertEquals("ListNick", service.userNick.value)
    }

    @Test fun addServerWithEveryFieldByButtonAndByDone() {
        openServerList(); clickIcon("Add Server"); awaitText("New Server")
        listOf("Network Name" to "Added", "Hostname" to "irc.added.test", "Port" to "6697", "Default Nickname" to "AddNick",
            "Alternative Nickname" to "AddAlt", "Ident" to "addid", "Real Name" to "Add Real", "Default Channels" to "#a, #b",
            "Server Password" to "srvpw", "Username (SASL)" to "adduser", "SASL Password" to "saslpw").forEach { (label, value) -> type(label, value) }
        val toggles = rule.onAllNodes(isToggleable())
        // Reads the text actually laid out in the SASL Password field, so a masked value shows as
        // bullets rather than the stored string.
        val shown = { mutableListOf<TextLayoutResult>().also { rule.onNode(hasText("SASL Password") and hasSetTextAction()).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0].layoutInput.text.text }
        // Six bullets match the six characters of "saslpw" while hidden. Toggle 2 reveals the real
        // text.
        assertEquals("\u2022".repeat(6), shown()); tap(toggles[2]); assertEquals("saslpw", shown())
        tap(toggles[0]); tap(toggles[3]); tap(toggles[4])
        // Each dropdown is opened by clicking its current value, then the new value is chosen.
        click("NONE"); click("SASL_PLAIN"); click("UTF-8"); click("ISO-8859-1")
        click("Save")
        awaitText("Servers")
        val added = stored().single()
        // The id is taken from the stored entry because it is generated on save. The boolean
        // fields here reflect the toggle taps above.
        assertEquals(IrcServer(added.id, "Added", "irc.added.test", 6697, true, "AddNick", "AddAlt", "addid", "Add Real", listOf("#a", "#b"),
            "srvpw", "adduser", "saslpw", LoginMethod.SASL_PLAIN, true, false, "", "ISO-8859-1"), added)
        assertTrue(shows("irc.added.test:6697"))
        clickIcon("Add Server"); type("Network Name", "ByDone")
        // The IME action on the last field saves the server just as the Save button does. The new
        // entry is appended after the existing one.
        rule.onNode(hasText("SASL Password") and hasSetTextAction()).performImeAction(); pump()
        assertEquals(listOf("Added", "ByDone"), stored().map { it.name })
    }

    @Test fun editReplacesTheServerWithTheSameId() {
        val server = local("EditMe"); saveCustom(server)
        openServerList(); clickIcon("Edit", 3); awaitText("Edit Server")
        assertTrue(shows("127.0.0.1"))
        type("Network Name", "Edited"); click("Save")
        // Saving an edit keeps the id and other fields but stores the server password, username
        // and SASL password as empty.
        assertEquals(listOf(server.copy(name = "Edited", password = "", username = "", loginPassword = "")), stored())
        assertTrue(shows("Edited") && !shows("EditMe"))
        // Editing built-in FrostNet stores it as a custom entry pointed at the local server, and
        // it is listed ahead of the earlier custom one.
        clickIcon("Edit", 0); type("Network Name", "FrostEdited"); type("Hostname", "127.0.0.1"); type("Port", "$IRC_PORT"); click("Save")
        assertTrue(shows("FrostEdited"))
        clickIcon("Connect", 4)
        until("connected") { service.isConnected.value }
        assertEquals(listOf("FrostEdited", "Edited"), stored().map { it.name })
    }

    @Test fun deleteRemovesCustomServersOnly() {
        saveCustom(local("Doomed")); openServerList()
        // Deleting index 3 removes the custom server. Deleting index 0 then leaves storage empty
        // while FrostNet stays listed.
        clickIcon("Delete", 3); clickIcon("Delete", 0)
        assertTrue(stored().isEmpty())
        assertTrue(!shows("Doomed") && shows("FrostNet"))
    }

    @Test fun backFromEditorAndList() {
        openServerList(); clickIcon("Add Server"); awaitText("New Server")
        clickIcon("Back"); awaitText("Servers")
        clickIcon("Back"); awaitText("Connect to Tundra")
    }
}
