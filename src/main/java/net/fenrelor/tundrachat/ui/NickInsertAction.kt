/*
 * Wraps a nick insertion into a function object that fits any () -> Unit callback slot. On each
 * call it reads the current field text and rebuilds it around the nick, then requests focus for
 * the field.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// Replaces the last word of the input with the nick and moves the cursor to the end
private class NickInsertAction(
    private val cleanNick: String,
    private val focusRequester: FocusRequester,
    private val textFieldValue: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val currentText = textFieldValue.value.text
        val lastSpaceIndex = currentText.lastIndexOf(" ")
        // For "hi bo", lastIndexOf returns 2, take(3) keeps "hi ", and the result is "hi " + nick
        // + " ". Text with no space is replaced entirely.
        val newText = if (lastSpaceIndex == -1) {
            "$cleanNick "
        } else {
            "${currentText.take(lastSpaceIndex + 1)}$cleanNick "
        }
        // The new TextFieldValue has a collapsed selection at the text's length, which places the
        // cursor after the trailing space.
        textFieldValue.value = TextFieldValue(
            text = newText,
            selection = TextRange(newText.length),
        )
        focusRequester.requestFocus()
    }
}
