/*
 * Enumerates seven login options, each paired with a fixed display string.
 */
package net.fenrelor.tundrachat.models

enum class LoginMethod(val displayName: String) {
    /**
     * NONE is the loginMethod an IrcServer gets when none is given.
     */
    NONE("None"),
    SASL_PLAIN("SASL (/CAP)"),
    SASL_EXTERNAL("SASL External (/CAP)"),
    SASL_ECDSA("SASL ECDSA (/CAP)"),
    SASL_SCRAM("SASL SCRAM (/CAP)"),
    NICKSERV_MSG("NickServ (/MSG NickServ)"),
    NICKSERV_CMD("NickServ (/NICKSERV)")
}
