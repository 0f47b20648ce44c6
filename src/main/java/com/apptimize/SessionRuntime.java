/*
 * Holds a session's info and its own Diagnostics, which the session tests read to count type
 * mismatches; controlState is one static shared by every runtime.
 */
package com.apptimize;

public class SessionRuntime {
    static int controlState;

    private final SessionInfo sessionInfo;
    private final Diagnostics diagnostics = new Diagnostics();

    public SessionRuntime(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    Diagnostics getDiagnostics() {
        return diagnostics;
    }
}
