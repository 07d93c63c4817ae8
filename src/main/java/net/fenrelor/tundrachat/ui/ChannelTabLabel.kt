/*
 * Draws a channel name, highlighted when it matches the active channel, with a close icon for
 * every channel except "Status". Tapping the icon sends a part command through the view model.
 * When the dropdown's expanded state is passed in, tapping the icon also collapses the menu. The
 * tab row calls this without that state, so nothing else changes there.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ChannelTabLabel(
    channel: String,
    viewModel: ChatViewModel,
    activeChannel: State<String>,
    channelDropdownExpanded: MutableState<Boolean>? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection is a plain string comparison. With "#kotlin" active, only the "#kotlin" label
        // turns bold and MircBlue, and all others stay white and normal weight.
        val isSelected = activeChannel.value == channel
        // The weight of 1f lets the name take all the width left over. This pushes the close icon
        // to the end of the row.
        Text(
            text = channel,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = if (isSelected) MircBlue else Color.White,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = FontFamily.Monospace
            )
        )
        // The status window cannot be parted
        if (channel != "Status") {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier
                    .size(18.dp)
                    .clickable {
                        // The part is sent as the text "/PART" addressed to this channel. Removing
                        // the channel from the joined list is left to the view model.
                        viewModel.sendMessage(channel, "/PART")
                        // The state is null when the label sits in a tab, so nothing is collapsed
                        // there. In the dropdown, the menu closes once the part has been sent.
                        channelDropdownExpanded?.let { it.value = false }
                    },
                tint = Color.Gray
            )
        }
    }
}
