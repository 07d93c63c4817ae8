/*
 * Renders one dropdown menu entry per joined channel, each labelled by ChannelTabLabel. Choosing
 * an entry asks the view model to switch to that channel and then collapses the menu by writing
 * false into the shared expanded state.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun ColumnScope.ChannelDropdownItems(
    joinedChannels: SnapshotStateList<String>,
    viewModel: ChatViewModel,
    activeChannel: State<String>,
    channelDropdownExpanded: MutableState<Boolean>
) {
    // Reading the snapshot list here makes the entries redraw when channels are added or removed.
    // Each click lambda is remembered per view model and channel name.
    joinedChannels.forEach { channel ->
        DropdownMenuItem(
            text = {
                ChannelTabLabel(channel, viewModel, activeChannel, channelDropdownExpanded)
            },
            onClick = remember(viewModel, channel) {
                {
                    viewModel.switchChannel(channel)
                    // This runs after the switch, so the menu closes only once a channel has been
                    // picked.
                    channelDropdownExpanded.value = false
                }
            }
        )
    }
}
