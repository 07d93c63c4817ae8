/*
 * Small pieces of the chat screen: the nick suggestion list, the message input row, one message
 * row and one user-list row. The suggestion list and the input row share a FocusRequester, so a
 * picked nick sends the cursor back to the message field. The keyboard's send action and the send
 * button both call the same onSend. Message rows are drawn by MircMessageRow, and the active tab's
 * name decides whether they show timestamps.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.fenrelor.tundrachat.models.ChatMessage

/**
 * Matching nicks as shown in the user list. Picking one hands it on without its status prefix and
 * gives focus back to the input field.
 */
@Composable
fun suggestionList(suggestions: List<String>, focusRequester: FocusRequester, onPick: (String) -> Unit) {
    // Rows are laid out in the given order in a plain Column with no scrolling, so the caller
    // decides how many suggestions to pass.
    Column {
        suggestions.forEach { user ->
            Text(
                text = user,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // trimStart removes every leading character in the set, not just one:
                        // "@Bob" gives "Bob" and "~&x" gives "x".
                        onPick(user.trimStart('@', '+', '~', '&', '%'))
                        // Focus is requested after onPick, so the cursor and keyboard come back to
                        // the message field, which this FocusRequester is attached to in inputRow.
                        focusRequester.requestFocus()
                    }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                style = TextStyle(color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
            )
        }
    }
}

/**
 * The message field, sending on the keyboard's send action, and the send button.
 */
@Composable
fun inputRow(focusRequester: FocusRequester, textFieldValue: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, onSend: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // singleLine keeps Enter from adding a newline, so the keyboard offers the Send action,
        // and that action calls the same onSend as the button.
        OutlinedTextField(
            value = textFieldValue,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f).focusRequester(focusRequester),
            placeholder = { Text("Message", color = Color.Gray, fontFamily = FontFamily.Monospace) },
            textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onSend() }),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = MircBlue, unfocusedBorderColor = Color.DarkGray)
        )
        IconButton(onClick = onSend) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = MircBlue)
        }
    }
}

/**
 * Channel and query tabs show timestamps; Status, mostly server text, uses the compact row.
 */
@Composable
fun chatMessageItem(message: ChatMessage, myNick: String, activeChannel: String) {
    // This is an exact match on "Status", so every other tab name, channel or query, gets
    // timestamps.
    MircMessageRow(message, myNick, showTimestamp = activeChannel != "Status")
}

/**
 * The nick is shown as given, with its status prefix, unlike a picked suggestion, which has the
 * prefix trimmed.
 */
@Composable
fun userListItem(user: String) {
    Text(
        text = user,
        modifier = Modifier.padding(vertical = 2.dp),
        style = TextStyle(color = Color.White, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    )
}
