/*
 * Builds an IRC-style chat screen in Jetpack Compose. parseMircText turns mIRC control characters
 * (bold, italic, underline, reset, color) into an AnnotatedString with one span per styled run,
 * and MircMessageRow uses it to render one message line with a type-specific prefix. ChatScreen
 * reads channel, message, user, nick and dialog state from ChatViewModel and sends user actions
 * back to it (sendMessage, joinChannel, changeNick, dismissJoinChannelDialog). Purely local UI
 * state, such as the input field, the send guard and the visibility of the user list and dialogs,
 * lives in remember blocks and is handed to the top bar and input row composables.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.withStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.fenrelor.tundrachat.models.ChatMessage
import net.fenrelor.tundrachat.models.MessageType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fixed UI colors. MircPanelBg fills the suggestion strip, the input bar and the user list panel.
 * MircPurple and MircBlue mark the user's own nick and other nicks in MircMessageRow.
 */
val MircGreen = Color(0xFF00BB00) // Green
val MircRed = Color(0xFFDD0000)   // Red
val MircBlue = Color(0xFF5555FF)  // Blue
val MircPurple = Color(0xFFFF55FF) // Purple
val MircDarkBg = Color(0xFF000000) // Pure Black
val MircPanelBg = Color(0xFF1A1A1A) // Dark grey panels
val MircTabBg = Color(0xFF2D2D2D)   // Slightly lighter for tabs

/**
 * Sixteen colors indexed by mIRC color code 0–15. parseMircText reduces every parsed code modulo
 * 16, so each index it produces falls inside this list.
 */
val MircColorPalette = listOf(
    Color(0xFFFFFFFF), // 0: White
    Color(0xFF000000), // 1: Black
    Color(0xFF00007F), // 2: Blue
    Color(0xFF009300), // 3: Green
    Color(0xFFFF0000), // 4: Red
    Color(0xFF7F0000), // 5: Brown
    Color(0xFF9C009C), // 6: Purple
    Color(0xFFFC7F00), // 7: Orange
    Color(0xFFFFFF00), // 8: Yellow
    Color(0xFF00FC00), // 9: Light Green
    Color(0xFF009393), // 10: Teal
    Color(0xFF00FFFF), // 11: Cyan
    Color(0xFF0000FC), // 12: Light Blue
    Color(0xFFFF00FF), // 13: Magenta
    Color(0xFF7F7F7F), // 14: Grey
    Color(0xFFD2D2D2)  // 15: Light Grey
)

/**
 * Walks the text once, appending ordinary characters and treating control characters as switches
 * on the current style. The control characters themselves are never appended. Styling is lazy:
 * just before any state change, the run appended since the previous change gets one SpanStyle that
 * reflects the state in force while that run was written.
 */
fun parseMircText(text: String, defaultColor: Color = Color.White): AnnotatedString {
    return buildAnnotatedString {
        var bold = false
        var italic = false
        var underline = false
        // Null means no explicit color. The foreground then falls back to defaultColor and the
        // background to transparent.
        var fgIndex: Int? = null
        var bgIndex: Int? = null
        
        // Output offset up to which spans have already been added. Every character past it was
        // appended under the current style state.
        var styledLength = 0
        
        // Closes the current run. If characters were appended since styledLength, one span over
        // [styledLength, length) records the present flags and colors, and the marker then moves
        // to the end. When codes come back to back, no new text exists, so no empty span is added.
        fun updateStyle() {
            if (this.length > styledLength) {
                // Foreground index 1, black in the palette, is drawn as light gray rather than
                // MircColorPalette[1]. Every other index is looked up directly.
                addStyle(
                    SpanStyle(
                        color = fgIndex?.let { if (it == 1) Color.LightGray else MircColorPalette[it] } ?: defaultColor,
                        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
                        textDecoration = if (underline) TextDecoration.Underline else TextDecoration.None,
                        background = bgIndex?.let { MircColorPalette[it] } ?: Color.Transparent
                    ),
                    styledLength,
                    this.length
                )
            }
            styledLength = this.length
        }

        var i = 0
        // The index is advanced by hand because a color code consumes a variable number of
        // characters, from one to six.
        while (i < text.length) {
            val char = text[i]
            when (char) {
                '\u0002' -> { // Bold
                    updateStyle()
                    bold = !bold
                    i++
                }
                '\u001d' -> { // Italic
                    updateStyle()
                    italic = !italic
                    i++
                }
                '\u001f' -> { // Underline
                    updateStyle()
                    underline = !underline
                    i++
                }
                '\u000f' -> { // Reset
                    // Reset clears every flag and both colors. Following text uses defaultColor
                    // with normal weight, style and decoration.
                    updateStyle()
                    bold = false
                    italic = false
                    underline = false
                    fgIndex = null
                    bgIndex = null
                    i++
                }
                '\u0003' -> { // Color
                    updateStyle()
                    var color = ""
                    i++
                    if (i < text.length && text[i].isDigit()) {
                        color += text[i]
                        i++
                        if (i < text.length && text[i].isDigit()) {
                            color += text[i]
                            i++
                        }
                    }
                    if (color.isNotEmpty()) {
                        // Modulo 16 folds two-digit codes above 15 back into the palette range;
                        // for example, 99 becomes 3.
                        fgIndex = color.toInt() % 16
                        if (i < text.length && text[i] == ',') {
                            i++
                            var bgColor = ""
                            if (i < text.length && text[i].isDigit()) {
                                bgColor += text[i]
                                i++
                                if (i < text.length && text[i].isDigit()) {
                                    bgColor += text[i]
                                    i++
                                }
                            }
                            if (bgColor.isNotEmpty()) {
                                bgIndex = bgColor.toInt() % 16
                            }
                        }
                    } else {
                        fgIndex = null
                        bgIndex = null
                    }
                }
                else -> {
                    // Any other character, including control characters not handled above, is
                    // appended unchanged.
                    append(char)
                    i++
                }
            }
        }
        // Final flush: styles the run after the last control code, or the whole text when it has
        // no codes at all.
        updateStyle()
    }
}

/**
 * Top-level chat screen. It recomposes from ChatViewModel state and rebuilds messages, users and
 * joined channels for the active channel on each pass.
 */
@Composable
fun ChatScreen(
    viewModel: ChatViewModel
) {
    // Kept as a TextFieldValue rather than a String so autocomplete can place the cursor after the
    // inserted nick.
    var textFieldValue by remember { mutableStateOf(TextFieldValue("")) }
    // Guard read and set only by performSend, which blocks a second send within 50 ms of the
    // first.
    var isSending by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val showUserList = remember { mutableStateOf(false) }
    val channelDropdownExpanded = remember { mutableStateOf(false) }
    // These are delegated State reads, so a change in the view model recomposes this screen and
    // re-fetches the lists below for the new channel.
    val activeChannel by viewModel.activeChannel
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val messages = viewModel.getMessages(activeChannel)
    val users = viewModel.getUsers(activeChannel)
    val joinedChannels = viewModel.getJoinedChannels()
    val myNick by viewModel.userNick
    val currentServerName by viewModel.currentServerName
    val nickInUse by viewModel.nickInUse
    val showJoinChannelDialog by viewModel.showJoinChannelDialog
    
    // Autocomplete logic
    val suggestions = remember(textFieldValue.text, users.size) {
        // Takes the last space-separated word of the input. Once it has at least two characters,
        // it is matched case-insensitively against each nick with the mode prefixes @ + ~ & %
        // removed. For example, "hi al" matches "@alice" and "Alex", but "hi a" matches nothing.
        // The result is recomputed only when the text or the user count changes.
        val lastWord = textFieldValue.text.substringAfterLast(" ")
        if (lastWord.length >= 2) {
            users.filter { it.removePrefix("@").removePrefix("+").removePrefix("~").removePrefix("&").removePrefix("%").startsWith(lastWord, ignoreCase = true) }
        } else {
            emptyList()
        }
    }

    val selectedIndex = remember(activeChannel, joinedChannels.size) {
        // indexOf returns -1 when the active channel is not in the joined list. coerceAtLeast(0)
        // then selects the first entry instead.
        joinedChannels.indexOf(activeChannel).coerceAtLeast(0)
    }

    val listState = rememberLazyListState()
    // Keyed on the message count, so each new message scrolls to the last item. A change in count
    // while an animation is running restarts the effect and cancels the old animation.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // This dialog's onDismissRequest does nothing, so it stays until nickInUse turns false. A
    // blank entry is ignored by the confirm button.
    if (nickInUse) {
        // Remembered inside the if block, so the typed text is dropped when the dialog leaves
        // composition and starts empty the next time it opens.
        var newNick by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { /* Don't allow dismissing without changing nick */ },
            confirmButton = {
                TextButton(onClick = { 
                    if (newNick.isNotBlank()) {
                        viewModel.changeNick(newNick, context)
                    }
                }) {
                    Text("Change Nickname")
                }
            },
            title = { Text("Nickname already in use") },
            text = {
                Column {
                    Text("The nickname '${myNick}' is already taken. Please choose another one:")
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newNick,
                        onValueChange = { newNick = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("New Nickname") },
                        singleLine = true
                    )
                }
            }
        )
    }

    // Join Channel Dialog
    if (showJoinChannelDialog) {
        // Prefilled with "#", which already passes isNotBlank. Confirming changes no local flag,
        // so the dialog stays visible for as long as viewModel.showJoinChannelDialog is true.
        var channelToJoin by remember { mutableStateOf("#") }
        AlertDialog(
            onDismissRequest = { viewModel.dismissJoinChannelDialog() },
            confirmButton = {
                TextButton(onClick = { 
                    if (channelToJoin.isNotBlank()) {
                        viewModel.joinChannel(channelToJoin)
                    }
                }) {
                    Text("Join")
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissJoinChannelDialog() }) {
                    Text("Cancel")
                }
            },
            title = { Text("Join Channel") },
            text = {
                OutlinedTextField(
                    value = channelToJoin,
                    onValueChange = { channelToJoin = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Channel Name") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (channelToJoin.isNotBlank()) {
                            viewModel.joinChannel(channelToJoin)
                        }
                    }),
                    singleLine = true
                )
            }
        )
    }

    // Visibility of the manual join dialog is held locally. The MutableState itself is passed to
    // ChatScreenColumnContent so the top bar can open the dialog, while the delegated var lets
    // this composable close it.
    val manualJoinDialogState = remember { mutableStateOf(false) }
    var showManualJoinDialog by manualJoinDialogState

    // Manual join dialog
    if (showManualJoinDialog) {
        var channelToJoin by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showManualJoinDialog = false },
            confirmButton = {
                TextButton(onClick = { 
                    if (channelToJoin.isNotBlank()) {
                        viewModel.joinChannel(channelToJoin)
                        showManualJoinDialog = false
                    }
                }) {
                    Text("Join")
                }
            },
            dismissButton = {
                TextButton(onClick = { showManualJoinDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Join Channel") },
            text = {
                OutlinedTextField(
                    value = channelToJoin,
                    onValueChange = { channelToJoin = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Channel Name") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (channelToJoin.isNotBlank()) {
                            viewModel.joinChannel(channelToJoin)
                            showManualJoinDialog = false
                        }
                    }),
                    singleLine = true
                )
            }
        )
    }

    // Send message helper
    fun performSend() {
        if (isSending) return
        val textToSend = textFieldValue.text
        if (textToSend.isNotBlank()) {
            // The flag is set before sending and clearing the field, so a repeated trigger in the
            // same frame returns early. The coroutine runs in this screen's scope and clears the
            // flag after 50 ms.
            isSending = true
            viewModel.sendMessage(activeChannel, textToSend)
            // Clearing uses TextRange.Zero so the cursor rests at the start of the empty field.
            textFieldValue = TextFieldValue("", TextRange.Zero)
            scope.launch {
                // Debounce to prevent double-send
                delay(50)
                isSending = false
            }
        }
    }

    Scaffold(
        topBar = {
            Surface(
                tonalElevation = 2.dp,
                shadowElevation = 4.dp
            ) {
                // The top bar receives the State objects themselves (activeChannel,
                // currentServerName) and the mutable states for the manual join dialog, user list
                // and dropdown, so it can both read and flip them.
                ChatScreenColumnContent(
                    joinedChannels,
                    selectedIndex,
                    users,
                    viewModel.activeChannel,
                    viewModel.currentServerName,
                    viewModel,
                    manualJoinDialogState,
                    showUserList,
                    channelDropdownExpanded
                )
            }
        },
        bottomBar = {
            Column(modifier = Modifier.navigationBarsPadding()) {
                // The suggestion strip sits above the input row and appears only while at least
                // one nick matches.
                if (suggestions.isNotEmpty()) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp),
                        color = MircPanelBg,
                        border = BorderStroke(1.dp, Color.DarkGray)
                    ) {
                        // Picking a nick replaces the last word with "nick: " and keeps everything
                        // up to the last space. For example, "hi al" with "alice" becomes "hi
                        // alice: ", and "al" with no space becomes "alice: ". The cursor then
                        // moves to the end.
                        suggestionList(suggestions, focusRequester) { nick ->
                            val text = textFieldValue.text
                            val lastSpace = text.lastIndexOf(" ")
                            val newText = if (lastSpace == -1) {
                                "$nick: "
                            } else {
                                text.substring(0, lastSpace + 1) + "$nick: "
                            }
                            textFieldValue = TextFieldValue(newText, selection = TextRange(newText.length))
                        }
                    }
                }
                Surface(
                    color = MircPanelBg,
                    tonalElevation = 2.dp,
                    border = BorderStroke(1.dp, Color.DarkGray)
                ) {
                    // Text edits write straight back to textFieldValue. Sending always goes
                    // through performSend, so the isSending guard applies to every trigger
                    // inputRow offers.
                    inputRow(
                        focusRequester,
                        textFieldValue,
                        { textFieldValue = it },
                        { performSend() }
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MircDarkBg)
        ) {
            Row(modifier = Modifier.fillMaxSize()) {
                // Messages
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    state = listState,
                    contentPadding = PaddingValues(4.dp)
                ) {
                    // Each message is drawn by chatMessageItem with the user's own nick and the
                    // active channel.
                    items(messages) { message ->
                        chatMessageItem(message, myNick, activeChannel)
                    }
                }

                // User list panel (togglable)
                if (showUserList.value && activeChannel != "Status") {
                    // Shown only when toggled on and the active channel is not "Status". The
                    // weighted message list is measured last, so this panel takes 60% of the row
                    // width and the messages get the rest.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(0.6f)
                            .background(MircPanelBg)
                            .padding(8.dp)
                    ) {
                        Column {
                            Text(
                                text = "Users in $activeChannel",
                                style = TextStyle(color = MircBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            )
                            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color.DarkGray)
                            LazyColumn {
                                items(users) { user ->
                                    userListItem(user)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one message as a single annotated line: an optional "[HH:mm] " prefix, then a prefix
 * chosen by message type, then the parsed content. showTimestamp also switches between 13 sp
 * wrapping text and 9 sp text that does not wrap.
 */
@Composable
fun MircMessageRow(
    message: ChatMessage,
    myNick: String,
    showTimestamp: Boolean
) {
    // The formatter is remembered for the life of this row and uses 24-hour time in the default
    // locale. Date treats message.timestamp as epoch milliseconds.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val timestamp = timeFormat.format(Date(message.timestamp))

    val fontSize = if (showTimestamp) 13.sp else 9.sp

    val annotatedText = buildAnnotatedString {
        if (showTimestamp) {
            withStyle(SpanStyle(color = Color.DarkGray)) {
                append("[$timestamp] ")
            }
        }

        when (message.type) {
            MessageType.NORMAL -> {
                // The user's own messages are shown in purple and all others in blue. The
                // comparison with myNick is exact and case-sensitive.
                val color = if (message.sender == myNick) MircPurple else MircBlue
                append("<")
                withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
                    // A null sender is shown as "system".
                    append(message.sender ?: "system")
                }
                append("> ")
                // Content is parsed with the default white, so text without a color code appears
                // white.
                append(parseMircText(message.content))
            }
            MessageType.ACTION -> {
                // Content is parsed with MircPurple as its default, so uncolored action text
                // matches the purple "* sender " prefix.
                withStyle(SpanStyle(color = MircPurple, fontWeight = FontWeight.Bold)) {
                    append("* ${message.sender} ")
                    append(parseMircText(message.content, MircPurple))
                }
            }
            MessageType.SERVER -> {
                withStyle(SpanStyle(color = Color.LightGray)) {
                    // The "-!- " marker is added only in the timestamped layout.
                    if (showTimestamp) append("-!- ")
                    append(parseMircText(message.content, Color.LightGray))
                }
            }
            MessageType.ERROR -> {
                withStyle(SpanStyle(color = MircRed, fontWeight = FontWeight.Bold)) {
                    append("!! Error: ")
                    append(parseMircText(message.content, MircRed))
                }
            }
            else -> {
                // Any other message type shows only its parsed content, with no prefix.
                append(parseMircText(message.content))
            }
        }
    }

    // softWrap follows showTimestamp, so without timestamps long lines are clipped at the row's
    // width instead of wrapping. Line height is 1.2 times the font size: 15.6 sp at 13 sp, and
    // 10.8 sp at 9 sp.
    Text(
        text = annotatedText,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp),
        overflow = TextOverflow.Clip,
        softWrap = showTimestamp,
        style = TextStyle(
            color = Color.White,
            fontSize = fontSize,
            fontFamily = FontFamily.Monospace,
            lineHeight = (fontSize.value * 1.2).sp
        )
    )
}
