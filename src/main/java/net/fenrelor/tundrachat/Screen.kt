/*
 * Names the three screens as enum constants, with no other data.
 */
package net.fenrelor.tundrachat

enum class Screen {
    Connect, ServerList, EditServer
}
