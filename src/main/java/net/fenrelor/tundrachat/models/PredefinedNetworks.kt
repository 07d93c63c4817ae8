/*
 * Supplies a fixed list of three ready-made IrcServer entries, all on plaintext port 6667 and none
 * connecting on startup.
 */
package net.fenrelor.tundrachat.models

/**
 * As a top-level val this list is built once, so each entry keeps the same random id for the whole
 * process.
 */
val PREDEFINED_NETWORKS = listOf(
    IrcServer(
        name = "FrostNet",
        hostname = "irc.frostnet.example",
        port = 6667,
        useSsl = false,
        defaultChannels = listOf("#lobby"),
        connectOnStartup = false,
        charset = "UTF-8"
    ),
    IrcServer(
        name = "Undernet",
        hostname = "irc.undernet.org",
        port = 6667,
        useSsl = false,
        defaultChannels = emptyList(),
        connectOnStartup = false,
        charset = "ISO-8859-1"
    ),
    IrcServer(
        name = "EvilNet",
        hostname = "irc.evilnet.net",
        port = 6667,
        useSsl = false,
        defaultChannels = emptyList(),
        connectOnStartup = false,
        charset = "UTF-8"
    )
)
