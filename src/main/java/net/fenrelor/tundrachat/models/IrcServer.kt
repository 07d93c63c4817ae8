/*
 * Describes one IRC server profile as an immutable data class whose defaults give a plaintext
 * connection on port 6667 with UTF-8 text.
 */
package net.fenrelor.tundrachat.models

import java.util.UUID

/**
 * Each new instance gets a random UUID string id unless one is passed, so copy() keeps the id
 * while two default-built instances never share one.
 */
data class IrcServer(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val hostname: String = "",
    val port: Int = 6667,
    val useSsl: Boolean = false,
    val defaultNick: String = "TundraUser",
    val alternativeNick: String = "",
    val ident: String = "tundra",
    val realName: String = "Tundra App User",
    val defaultChannels: List<String> = emptyList(),
    val password: String? = null,
    val username: String? = null,
    val loginPassword: String? = null,
    val loginMethod: LoginMethod = LoginMethod.NONE,
    val connectOnStartup: Boolean = false,
    val disconnectOnSaslError: Boolean = true,
    val autoPerform: String = "",
    val charset: String = "UTF-8"
)
