/*
 * Four categories a ChatMessage can carry; NORMAL is its default.
 */
package net.fenrelor.tundrachat.models

enum class MessageType {
    NORMAL, SERVER, ACTION, ERROR
}
