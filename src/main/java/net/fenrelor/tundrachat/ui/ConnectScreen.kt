/*
 * A Compose form where the user picks an IRC server from a dropdown, types a primary nickname, an
 * alternative nickname and a password, and hands the result back through onConnect. All form
 * values live in remembered local state, filled once from initialNick and servers. The dropdown
 * writes selectedServer and expanded, and each text field writes its own string. The button copies
 * the selected server with the typed nicknames and passes it, with nick and password, to the
 * caller, while the Manage Servers entry closes the menu and calls onManageServers; the screen
 * itself only invokes these callbacks.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.fenrelor.tundrachat.models.IrcServer

/**
 * Renders the connect form from initialNick and servers and reports user actions through the two
 * callbacks; it returns nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScreen(
    initialNick: String,
    servers: List<IrcServer>,
    onConnect: (server: IrcServer, nick: String, password: String) -> Unit,
    onManageServers: () -> Unit
) {
  // Prefers the server named "FenreLor", then the first in the list. With an empty list, a
  // placeholder named "No Servers" keeps the field populated, and that placeholder is what Connect
  // would send.
  val defaultServer =
      servers.find { it.name == "FenreLor" } ?: servers.firstOrNull() ?: IrcServer(name = "No Servers")
  // remember has no key, so the server chosen on first composition is kept across recompositions,
  // and a later change to servers does not reset it, e.g. the "No Servers" placeholder from an
  // empty first list stays selected until the user picks an item.
  var selectedServer by remember { mutableStateOf(defaultServer) }
  // Seeded from initialNick only on first composition; later changes to initialNick are not picked
  // up.
  var nick by remember { mutableStateOf(initialNick) }
  // Starts empty and is only written onto the server copy when Connect is pressed.
  var altNick by remember { mutableStateOf("") }
  // Unlike the nicknames, the password is not stored on the server copy; it reaches the caller
  // only as the third onConnect argument.
  var password by remember { mutableStateOf("") }
  // Shared by the dropdown box, its trailing icon and the menu, so all three agree on whether the
  // list is open.
  var expanded by remember { mutableStateOf(false) }


  // The Scaffold's paddingValues are applied before verticalScroll so content starts below the top
  // bar, and the 16dp padding after it sits inside the scrolling area and scrolls with the
  // content.
  Scaffold(
      topBar = {
        TopAppBar(
            title = { Text("Connect to Tundra", fontFamily = FontFamily.Monospace) },
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = MircPanelBg, titleContentColor = Color.White))
      },
      containerColor = MircDarkBg) { paddingValues ->
        Column(
            modifier =
                Modifier.fillMaxSize()
                    .padding(paddingValues)
                    .background(MircDarkBg)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
          // The 40dp vertical padding spaces the title block apart from the form on top of the
          // outer 16dp item spacing.
          Column(
              modifier = Modifier.padding(vertical = 40.dp),
              horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text =
                        buildAnnotatedString {
                          // Two spans render "Tundra" and "IRC" as one bold word with the suffix
                          // in MircBlue.
                          withStyle(
                              style = SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)) {
                                append("Tundra")
                              }
                          withStyle(
                              style = SpanStyle(color = MircBlue, fontWeight = FontWeight.Bold)) {
                                append("IRC")
                              }
                        },
                    style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 60.sp))
                // Fixed subtitle text; it does not follow the selected server.
                Text(
                    text = "chatnetwork.example",
                    style =
                        TextStyle(
                            color = Color.Gray,
                            fontSize = 16.sp,
                            fontFamily = FontFamily.Monospace))
              }

          // Each tap on the anchor flips expanded, so the same tap both opens and closes the list.
          ExposedDropdownMenuBox(
              expanded = expanded,
              onExpandedChange = { expanded = !expanded }) {
                // readOnly with a no-op onValueChange makes the field a label for
                // selectedServer.name, and changes happen only through menu items. The
                // PrimaryNotEditable anchor type tells the box that tapping opens the menu rather
                // than starting text input.
                OutlinedTextField(
                    value = selectedServer.name,
                    onValueChange = {},
                    readOnly = true,
                    textStyle =
                        LocalTextStyle.current.copy(
                            color = Color.White, fontFamily = FontFamily.Monospace),
                    label = {
                      Text("Select Server", color = Color.Gray, fontFamily = FontFamily.Monospace)
                    },
                    trailingIcon = {
                      ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                    },
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MircPanelBg,
                            unfocusedContainerColor = MircPanelBg,
                            focusedBorderColor = MircBlue,
                            unfocusedBorderColor = Color.DarkGray),
                    modifier =
                        Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth())

                // onDismissRequest covers taps outside the menu and back presses and only closes
                // it, leaving selectedServer unchanged.
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.background(MircPanelBg)) {
                      // Lists only the real servers, so the "No Servers" placeholder is never
                      // offered. Picking an entry replaces selectedServer and closes the menu in
                      // the same click.
                      servers.forEach { server ->
                        DropdownMenuItem(
                            text = {
                              Text(
                                  server.name,
                                  color = Color.White,
                                  fontFamily = FontFamily.Monospace)
                            },
                            onClick = {
                              selectedServer = server
                              expanded = false
                            },
                            modifier = Modifier.background(MircPanelBg))
                      }
                      // Always appended after the servers, so it is present even when the list is
                      // empty. The menu is closed before onManageServers runs so it is not left
                      // open if this screen stays visible.
                      DropdownMenuItem(
                          text = {
                            Text(
                                "Manage Servers",
                                color = MircBlue,
                                fontFamily = FontFamily.Monospace)
                          },
                          onClick = {
                            expanded = false
                            onManageServers()
                          },
                          modifier = Modifier.background(MircPanelBg))
                    }
              }

          // Accepts any text, including an empty string; nothing here checks the nickname before
          // Connect.
          OutlinedTextField(
              value = nick,
              onValueChange = { nick = it },
              label = {
                Text("Primary Nickname", color = Color.Gray, fontFamily = FontFamily.Monospace)
              },
              textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace),
              singleLine = true,
              colors =
                  OutlinedTextFieldDefaults.colors(
                      focusedContainerColor = MircPanelBg,
                      unfocusedContainerColor = MircPanelBg,
                      focusedBorderColor = MircBlue,
                      unfocusedBorderColor = Color.DarkGray),
              modifier = Modifier.fillMaxWidth())

          // Optional by label only, and an empty value is still copied into alternativeNick on
          // connect.
          OutlinedTextField(
              value = altNick,
              onValueChange = { altNick = it },
              label = {
                Text(
                    "Alternative Nickname (Optional)",
                    color = Color.Gray,
                    fontFamily = FontFamily.Monospace)
              },
              textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace),
              singleLine = true,
              colors =
                  OutlinedTextFieldDefaults.colors(
                      focusedContainerColor = MircPanelBg,
                      unfocusedContainerColor = MircPanelBg,
                      focusedBorderColor = MircBlue,
                      unfocusedBorderColor = Color.DarkGray),
              modifier = Modifier.fillMaxWidth())

          // The value is handed unchanged to onConnect.
          OutlinedTextField(
              value = password,
              onValueChange = { password = it },
              label = {
                Text("Network Password", color = Color.Gray, fontFamily = FontFamily.Monospace)
              },
              textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace),
              singleLine = true,
              colors =
                  OutlinedTextFieldDefaults.colors(
                      focusedContainerColor = MircPanelBg,
                      unfocusedContainerColor = MircPanelBg,
                      focusedBorderColor = MircBlue,
                      unfocusedBorderColor = Color.DarkGray),
              modifier = Modifier.fillMaxWidth())

          // Adds to the 16dp spacedBy gaps, so the password field and the button sit 16 + 16 + 16
          // = 48dp apart.
          Spacer(modifier = Modifier.height(16.dp))

          // The button is always enabled. With nick "n1", altNick "" and password "p", the caller
          // receives selectedServer.copy(defaultNick = "n1", alternativeNick = "") and also "n1"
          // and "p" as separate arguments, so the nickname arrives twice.
          Button(
              onClick = {
                val updatedServer = selectedServer.copy(defaultNick = nick, alternativeNick = altNick)
                onConnect(updatedServer, nick, password)
              },
              modifier = Modifier.fillMaxWidth().height(50.dp),
              colors =
                  ButtonDefaults.buttonColors(
                      containerColor = Color.DarkGray, contentColor = Color.White),
              shape = ShapeDefaults.Small) {
                // The label text is fixed and does not change with the selected server.
                Text(
                    "Join FenreLor",
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleMedium)
              }
        }
      }
}
