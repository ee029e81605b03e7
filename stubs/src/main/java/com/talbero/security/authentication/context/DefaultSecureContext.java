package com.talbero.security.authentication.context;

import com.talbero.security.apiobj.SecuritySessionID;
import org.jetbrains.annotations.NotNull;
import org.springframework.security.Authentication;

/** Stand-in for the host platform's secure context: keeps its session id and authentication. */
public class DefaultSecureContext {

    private final SecuritySessionID _securitySessionId;
    private Authentication _authentication;

    private DefaultSecureContext(@NotNull final SecuritySessionID inSessionId) {
        _securitySessionId = inSessionId;
    }

    /** @return a new context for the given session */
    @NotNull
    public static DefaultSecureContext create(@NotNull final SecuritySessionID inSessionId) {
        return new DefaultSecureContext(inSessionId);
    }

    /** @return the session's id */
    public SecuritySessionID getSecuritySessionId() {
        return _securitySessionId;
    }

    /** @param inAuthentication the authentication of the session's user */
    public void setAuthentication(final Authentication inAuthentication) {
        _authentication = inAuthentication;
    }
}
