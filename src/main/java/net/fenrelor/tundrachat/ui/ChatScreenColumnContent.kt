/*
 * Lays out the top of the chat screen: an app bar whose title and actions come from other
 * composables, followed by a channel selector shown only once at least one channel is joined. The
 * selector takes one of two forms depending on how many channels are joined: a TabRow driven by
 * selectedIndex, or a full-width bar showing the active channel that opens a dropdown. The caller
 * owns the dropdown's open flag in channelDropdownExpanded. This code sets it true on a tap and
 * false on dismiss, and also passes it to the dropdown items.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All state is hoisted to the caller, and nothing here calls remember, so the layout is rebuilt
 * purely from the lists and states passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreenColumnContent(
    joinedChannels: SnapshotStateList<String>,
    selectedIndex: Int,
    users: SnapshotStateList<String>,
    activeChannel: State<String>,
    currentServerName: State<String>,
    viewModel: ChatViewModel,
    showManualJoinDialog: MutableState<Boolean>,
    showUserList: MutableState<Boolean>,
    channelDropdownExpanded: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The ExperimentalMaterial3Api opt-in above is what permits this TopAppBar; the dialog and
        // user-list flags are handed to the actions as MutableState rather than as plain values.
        TopAppBar(
            title = { ChatScreenTitle(users, activeChannel, currentServerName) },
            actions = {
                ChatScreenActions(
                    viewModel = viewModel,
                    showManualJoinDialog = showManualJoinDialog,
                    activeChannel = activeChannel,
                    showUserList = showUserList,
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MircPanelBg,
                titleContentColor = Color.White,
            ),
        )

        // When no channel is joined, the column holds only the app bar.
        if (joinedChannels.isNotEmpty()) {
            // Up to four channels fit as tabs; more are picked from a dropdown
            if (joinedChannels.size <= 4) {
                // The divider lambda is empty, so no divider is drawn. selectedIndex should fall
                // within 0 until joinedChannels.size, because it picks both the selected tab and
                // the indicator position. For example, with three channels and selectedIndex 1,
                // the second tab is selected.
                TabRow(
                    selectedTabIndex = selectedIndex,
                    containerColor = MircTabBg,
                    contentColor = Color.White,
                    indicator = { ChatScreenTabIndicator(selectedIndex, it) },
                    divider = {},
                    tabs = { ChannelTabs(joinedChannels, viewModel, activeChannel) },
                )
            } else {
                // With five or more channels the whole bar is the tap target. clickable is applied
                // before padding, so the padded area responds to taps as well.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MircTabBg)
                        .clickable { channelDropdownExpanded.value = true }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the text take the remaining width, which keeps the arrow
                        // icon at the right edge.
                        Text(
                            text = "Channel: ${activeChannel.value}",
                            modifier = Modifier.weight(1f),
                            style = TextStyle(
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            ),
                        )
                        // The null contentDescription makes accessibility services skip the icon,
                        // leaving the text to label the bar.
                        Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = Color.White)
                    }
                    // Placing the menu inside the Box anchors it to the bar. It is 90% of the
                    // available width.
                    DropdownMenu(
                        expanded = channelDropdownExpanded.value,
                        onDismissRequest = { channelDropdownExpanded.value = false },
                        modifier = Modifier.background(MircPanelBg).fillMaxWidth(0.9f),
                    ) {
                        // The items receive the expanded flag along with the channel list and the
                        // active channel.
                        ChannelDropdownItems(joinedChannels, viewModel, activeChannel, channelDropdownExpanded)
                    }
                }
            }
        }
    }
}
