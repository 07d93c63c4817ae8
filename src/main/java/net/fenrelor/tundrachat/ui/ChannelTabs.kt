/*
 * Renders one tab per joined channel, marked as selected when its name equals the active channel.
 * Tapping a tab switches the view model to it, and its label is ChannelTabLabel without any
 * dropdown state.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun ChannelTabs(
    joinedChannels: SnapshotStateList<String>,
    viewModel: ChatViewModel,
    activeChannel: State<String>
) {
    joinedChannels.forEach { channel ->
        val isSelected = activeChannel.value == channel
        // The click lambda is remembered per view model and channel, so recomposing the tabs
        // reuses it.
        Tab(
            selected = isSelected,
            onClick = remember(viewModel, channel) { { viewModel.switchChannel(channel) } },
            text = {
                ChannelTabLabel(channel, viewModel, activeChannel)
            }
        )
    }
}
