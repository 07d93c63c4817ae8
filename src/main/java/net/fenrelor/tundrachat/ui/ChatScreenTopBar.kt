/*
 * Builds the chat screen's top bar: a two-line title, the action icons and the indicator under the
 * selected tab. Each part reads Compose state passed in by the caller, so it redraws when the
 * active channel, the user list or the server name changes. The actions only flip MutableState
 * flags or call the view model, and the caller shows the join dialog and the user panel.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The active channel with its user count (channels only), and the server name below it.
 */
@Composable
internal fun ChatScreenTitle(users: SnapshotStateList<String>, activeChannel: State<String>, currentServerName: State<String>) {
    Column {
        // Only names starting with "#" count as channels, so "#lobby" with 12 users reads "#lobby
        // (12)", while a query tab shows only the nick.
        Text(
            text = if (activeChannel.value.startsWith("#")) "${activeChannel.value} (${users.size})" else activeChannel.value,
            style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace),
            maxLines = 1
        )
        Text(currentServerName.value, style = TextStyle(color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace))
    }
}

/**
 * Join a channel, show/hide the user list (not in Status, which has no users) and disconnect.
 */
@Composable
internal fun ChatScreenActions(
    viewModel: ChatViewModel,
    showManualJoinDialog: MutableState<Boolean>,
    activeChannel: State<String>,
    showUserList: MutableState<Boolean>,
) {
    // This only sets the flag, and the caller shows the join dialog while it is true.
    IconButton(onClick = { showManualJoinDialog.value = true }) {
        Icon(Icons.Default.Add, contentDescription = "Join Channel", tint = Color.White)
    }
    // The toggle is left out only when the tab name is exactly "Status".
    if (activeChannel.value != "Status") {
        IconButton(onClick = { showUserList.value = !showUserList.value }) {
            // A blue tint and the "Hide Users" description mark the list as open, and the test
            // helpers find the icon by these descriptions.
            Icon(Icons.Default.Person, contentDescription = if (showUserList.value) "Hide Users" else "Show Users", tint = if (showUserList.value) MircBlue else Color.White)
        }
    }
    // Disconnect goes straight to the view model, with no confirmation step.
    IconButton(onClick = { viewModel.disconnect() }) {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Disconnect", tint = MircRed)
    }
}

/**
 * A mIRC blue line under the selected tab.
 */
@Composable
internal fun ChatScreenTabIndicator(selectedIndex: Int, tabPositions: List<TabPosition>) {
    // When no tab exists at selectedIndex, for example with an empty list, nothing is drawn
    // instead of throwing.
    val position = tabPositions.getOrNull(selectedIndex) ?: return
    with(TabRowDefaults) { SecondaryIndicator(Modifier.tabIndicatorOffset(position), color = MircBlue) }
}
