/*
 * Holds one chat line; sender may be null, and timestamp defaults to creation time in epoch
 * milliseconds.
 */
package net.fenrelor.tundrachat.models

data class ChatMessage(
    val sender: String?,
    val content: String,
    val type: MessageType = MessageType.NORMAL,
    val timestamp: Long = System.currentTimeMillis()
)
