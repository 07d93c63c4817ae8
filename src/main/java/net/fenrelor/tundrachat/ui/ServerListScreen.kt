/*
 * Shows every saved server in a full-screen list under a top bar. The screen keeps no state of its
 * own: each row hands its IrcServer to onConnect, onEdit or onDelete. The add action calls
 * onEdit(null) to stand for a new server, and the back arrow is left to onBack. The caller owns
 * the list and redraws the screen when the list changes.
 */
package net.fenrelor.tundrachat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.fenrelor.tundrachat.models.IrcServer

/**
 * Every server with connect, edit and delete; the add action opens the editor with no server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerListScreen(
    servers: List<IrcServer>,
    onConnect: (IrcServer) -> Unit,
    onEdit: (IrcServer?) -> Unit,
    onDelete: (IrcServer) -> Unit,
    onBack: () -> Unit
) {
    // The Scaffold's padding is applied to the list below, so the rows start under the top bar.
    Scaffold(
        containerColor = MircDarkBg,
        topBar = {
            TopAppBar(
                title = { Text("Servers", color = Color.White, fontFamily = FontFamily.Monospace) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Back goes to onBack untouched, so the screen does not navigate by
                        // itself.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                actions = {
                    IconButton(onClick = { onEdit(null) }) {
                        Icon(Icons.Default.Add, contentDescription = "Add Server", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MircPanelBg)
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).background(MircDarkBg)) {
            // items gets no key, so rows are tracked by position, and deleting a server shifts
            // every row after it.
            items(servers) { server ->
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The name column takes the leftover width, which leaves room for the three
                    // icon buttons on the right.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(server.name, color = Color.White, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        // Only host and port appear, so a TLS server and a plain one look the same
                        // in the list.
                        Text("${server.hostname}:${server.port}", color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                    // Each button passes the server captured for its row, so every callback gets
                    // the same object that is in servers.
                    IconButton(onClick = { onConnect(server) }) { Icon(Icons.Default.PlayArrow, contentDescription = "Connect", tint = MircBlue) }
                    IconButton(onClick = { onEdit(server) }) { Icon(Icons.Default.Edit, contentDescription = "Edit", tint = Color.White) }
                    IconButton(onClick = { onDelete(server) }) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color.Gray) }
                }
                // A divider follows every row, the last one included.
                HorizontalDivider(color = Color.DarkGray)
            }
        }
    }
}
