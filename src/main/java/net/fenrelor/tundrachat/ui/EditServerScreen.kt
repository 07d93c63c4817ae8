/*
 * Shows a form for creating or editing an IRC server entry and returns the result as a new
 * IrcServer through onSave. Each field lives in remembered Compose state, seeded from the given
 * server or from defaults when server is null. Edits change only that local state until a save. A
 * save can start from the Save button or from the Done key on the SASL password field, and both
 * parse the channels and port the same way. The back arrow calls onCancel and builds nothing.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import net.fenrelor.tundrachat.models.IrcServer
import net.fenrelor.tundrachat.models.LoginMethod

/**
 * A null server means a new entry: the title reads "New Server" and a fresh UUID becomes the id
 * when saving. onSave receives a complete IrcServer, and onCancel takes no data.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditServerScreen(server: IrcServer?, onSave: (IrcServer) -> Unit, onCancel: () -> Unit) {
    // remember has no key, so these initial values are read only when the screen first enters
    // composition. Passing a different server later, without the screen leaving composition, does
    // not reset the fields.
    var name by remember { mutableStateOf(server?.name ?: "") }
    var hostname by remember { mutableStateOf(server?.hostname ?: "") }
    // The port is held as text so the field can hold partial or non-numeric input. At save it goes
    // through toIntOrNull, so "6697" becomes 6697 and "abc" or "" falls back to 6667.
    var port by remember { mutableStateOf((server?.port ?: 6667).toString()) }
    var useSsl by remember { mutableStateOf(server?.useSsl ?: false) }
    var serverPassword by remember { mutableStateOf(server?.password ?: "") }
    var defaultNick by remember { mutableStateOf(server?.defaultNick ?: "TundraUser") }
    var alternativeNick by remember { mutableStateOf(server?.alternativeNick ?: "") }
    var ident by remember { mutableStateOf(server?.ident ?: "tundra") }
    var realName by remember { mutableStateOf(server?.realName ?: "Tundra App User") }
    // Stored channels are shown joined by ", ", so ["#a", "#b"] appears as "#a, #b". The save path
    // splits this text back into a list.
    var channelsStr by remember { mutableStateOf(server?.defaultChannels?.joinToString(", ") ?: "") }
    
    var loginMethod by remember { mutableStateOf(server?.loginMethod ?: LoginMethod.NONE) }
    var username by remember { mutableStateOf(server?.username ?: "") }
    var loginPassword by remember { mutableStateOf(server?.loginPassword ?: "") }
    var connectOnStartup by remember { mutableStateOf(server?.connectOnStartup ?: false) }
    // Unlike the other boolean options, this one starts checked for a new server.
    var disconnectOnSaslError by remember { mutableStateOf(server?.disconnectOnSaslError ?: true) }
    var charset by remember { mutableStateOf(server?.charset ?: "UTF-8") }
    
    // Each dropdown has its own open flag, so opening one menu never opens the other.
    var expandedMethod by remember { mutableStateOf(false) }
    var expandedCharset by remember { mutableStateOf(false) }

    // These visibility toggles are never saved. Both password fields start masked every time the
    // screen opens.
    var serverPasswordVisible by remember { mutableStateOf(false) }
    var loginPasswordVisible by remember { mutableStateOf(false) }


    // The Scaffold's inner padding is applied to the Column below so the form begins under the top
    // bar.
    Scaffold(
        containerColor = MircDarkBg,
        topBar = {
            TopAppBar(
                title = { Text(if (server == null) "New Server" else "Edit Server", color = Color.White, fontFamily = FontFamily.Monospace) },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        // The back arrow only calls onCancel, so any unsaved edits in local state
                        // are discarded with the screen.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MircPanelBg)
            )
        }
    ) { padding ->
        val fieldColors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MircPanelBg, unfocusedContainerColor = MircPanelBg,
            focusedBorderColor = MircBlue, unfocusedBorderColor = Color.DarkGray
        )

        // padding(padding) comes before verticalScroll, so the scrolling area stays below the top
        // bar. The later padding(16.dp) insets the scrolled content itself. Spacing of 12.dp is
        // placed between consecutive children.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MircDarkBg)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ImeAction.Next makes the keyboard's action key move focus to the next field instead
            // of submitting.
            OutlinedTextField(name, { name = it }, label = { Text("Network Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = fieldColors)
            OutlinedTextField(hostname, { hostname = it }, label = { Text("Hostname") }, modifier = Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = fieldColors)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) here and on the checkbox row split the row width equally between the
                // port field and the SSL option.
                OutlinedTextField(port, { port = it }, label = { Text("Port") }, modifier = Modifier.weight(1f), singleLine = true, textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = fieldColors)
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) { 
                // Toggling SSL does not change the port text, so a secure port such as 6697 has to
                // be typed by hand.
                Checkbox(useSsl, { useSsl = it }, colors = CheckboxDefaults.colors(checkedColor = MircBlue, uncheckedColor = Color.Gray))
                Text("Use SSL", color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace) 
                }
            }
            
            OutlinedTextField(defaultNick, { defaultNick = it }, label = { Text("Default Nickname") }, modifier = Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = fieldColors)
            OutlinedTextField(alternativeNick, { alternativeNick = it }, label = { Text("Alternative Nickname") }, modifier = Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = fieldColors)

            OutlinedTextField(ident, { ident = it }, label = { Text("Ident") }, modifier = Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = fieldColors)
            OutlinedTextField(realName, { realName = it }, label = { Text("Real Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = fieldColors)
            // The "up to 5" limit is enforced only at save time through take(5). Any extra entries
            // typed here are silently dropped.
            OutlinedTextField(channelsStr, { channelsStr = it }, label = { Text("Default Channels (up to 5)") }, placeholder = { Text("#channel1, #channel2") }, modifier = Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = fieldColors)

            // This value is passed through to IrcServer as its password argument. It is masked
            // unless serverPasswordVisible is true.
            OutlinedTextField(
                serverPassword, 
                { serverPassword = it }, 
                label = { Text("Server Password (PASS cmd)") }, 
                modifier = Modifier.fillMaxWidth(), 
                singleLine = true, 
                textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), 
                visualTransformation = if (serverPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(), 
                trailingIcon = {
                    IconToggleButton(checked = serverPasswordVisible, onCheckedChange = { serverPasswordVisible = it }) {
                        // The icon shows the action the toggle would perform, the crossed-out eye
                        // while the text is visible. It has no content description.
                        Icon(if (serverPasswordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility, null, tint = Color.Gray)
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), 
                colors = fieldColors
            )
            
            HorizontalDivider(color = Color.DarkGray)
            
            // Login Method Section
            ExposedDropdownMenuBox(expanded = expandedMethod, onExpandedChange = { expandedMethod = !expandedMethod }) {
                // The field is read-only and its onValueChange is a no-op, so loginMethod changes
                // only through the menu items. menuAnchor positions the menu against this field.
                OutlinedTextField(loginMethod.name, {}, readOnly = true, label = { Text("Login Method") }, modifier = Modifier.menuAnchor().fillMaxWidth(), trailingIcon = { Icon(Icons.Default.ArrowDropDown, null, tint = Color.Gray) }, colors = fieldColors)
                ExposedDropdownMenu(expanded = expandedMethod, onDismissRequest = { expandedMethod = false }, modifier = Modifier.background(MircPanelBg)) {
                    // entries covers every LoginMethod constant in declaration order. The menu
                    // shows each constant's name exactly as declared.
                    LoginMethod.entries.forEach { method -> DropdownMenuItem(text = { Text(method.name, color = Color.White) }, onClick = { loginMethod = method; expandedMethod = false }) }
                }
            }

            // The SASL fields are shown whatever login method is selected, and their values are
            // saved even when the method is NONE.
            OutlinedTextField(username, { username = it }, label = { Text("Username (SASL)") }, modifier = Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = fieldColors)
            // The Done key on this field saves with the same construction as the Save button. Any
            // change to how an IrcServer is built has to be made in both places, or the two save
            // paths will produce different results.
            OutlinedTextField(
                loginPassword, 
                { loginPassword = it }, 
                label = { Text("SASL Password") }, 
                modifier = Modifier.fillMaxWidth(), 
                singleLine = true, 
                textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace), 
                visualTransformation = if (loginPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(), 
                trailingIcon = {
                    IconToggleButton(checked = loginPasswordVisible, onCheckedChange = { loginPasswordVisible = it }) {
                        Icon(if (loginPasswordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility, null, tint = Color.Gray)
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), 
                keyboardActions = KeyboardActions(onDone = { 
                    val list = channelsStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }.take(5)
                    onSave(IrcServer(server?.id ?: UUID.randomUUID().toString(), name, hostname, port.toIntOrNull() ?: 6667, useSsl, defaultNick, alternativeNick, ident, realName, list, serverPassword, username, loginPassword, loginMethod, connectOnStartup, disconnectOnSaslError, charset = charset)) 
                }), 
                colors = fieldColors
            )
            
            // Encoding Section
            ExposedDropdownMenuBox(expanded = expandedCharset, onExpandedChange = { expandedCharset = !expandedCharset }) {
                // This field follows the same read-only anchor pattern as the login method field,
                // so charset changes only through the menu below.
                OutlinedTextField(charset, {}, readOnly = true, label = { Text("Encoding / Charset") }, modifier = Modifier.menuAnchor().fillMaxWidth(), trailingIcon = { Icon(Icons.Default.ArrowDropDown, null, tint = Color.Gray) }, colors = fieldColors)
                ExposedDropdownMenu(expanded = expandedCharset, onDismissRequest = { expandedCharset = false }, modifier = Modifier.background(MircPanelBg)) {
                    // Only these three encodings can be picked. A stored charset outside this list
                    // still shows and is saved unchanged unless another option is picked.
                    listOf("UTF-8", "windows-1252", "ISO-8859-1").forEach { enc -> DropdownMenuItem(text = { Text(enc, color = Color.White) }, onClick = { charset = enc; expandedCharset = false }) }
                }
            }

            // Booleans
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This checkbox only updates local state. Its value reaches IrcServer only when a
                // save builds it.
                Checkbox(connectOnStartup, { connectOnStartup = it }, colors = CheckboxDefaults.colors(checkedColor = MircBlue, uncheckedColor = Color.Gray))
                Text("Connect on Startup", color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
            }
            
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selecting this checkbox only updates the local disconnectOnSaslError state.
                Checkbox(disconnectOnSaslError, { disconnectOnSaslError = it }, colors = CheckboxDefaults.colors(checkedColor = MircBlue, uncheckedColor = Color.Gray))
                Text("Disconnect on SASL error", color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
            }

            // The spacer adds its 16.dp height on top of the Column's 12.dp gaps, separating the
            // Save button from the options.
            Spacer(modifier = Modifier.height(16.dp))
            // The channel text is split on commas, trimmed, stripped of empty entries and capped
            // at five. For example, "#a, ,#b,#c,#d,#e,#f" becomes [#a, #b, #c, #d, #e]. An edited
            // server keeps its id, so the result can replace the old entry, while a new one gets a
            // random UUID string. The arguments before charset are positional, so their order must
            // match IrcServer's constructor. No field is validated, so an empty name or hostname
            // is passed through unchanged.
            Button(onClick = { val list = channelsStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }.take(5); onSave(IrcServer(server?.id ?: UUID.randomUUID().toString(), name, hostname, port.toIntOrNull() ?: 6667, useSsl, defaultNick, alternativeNick, ident, realName, list, serverPassword, username, loginPassword, loginMethod, connectOnStartup, disconnectOnSaslError, charset = charset)) }, modifier = Modifier.fillMaxWidth().height(50.dp), shape = ShapeDefaults.Small, colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray, contentColor = Color.White)) { Text("Save", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
        }
    }
}
