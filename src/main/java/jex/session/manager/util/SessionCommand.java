/*
 * Lists the session commands; sendCommand sends each constant's name as the command TYPE, so
 * renaming a constant changes the value sent.
 */
package jex.session.manager.util;

public enum SessionCommand {
	LOGOUT,
    /**
     * Sent by sendDupLogout, which addresses the session by login ID, not UUID.
     */
    DUP_LOGIN,
    MSG,
    URL,
}
