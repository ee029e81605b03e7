package com.talbero.security.test;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's test login helper. The host's authentication is not part of this build, so it logs no one in. */
public final class AuthenticationUtils {

    private AuthenticationUtils() {
    }

    /** Would log the user in and return the user's context; refused. */
    public static UserContext getAuthenticatedUserContext(@NotNull final String inUserId, @NotNull final String inPassword,
                                                          @NotNull final ScopeCoordinates inScope) {
        throw new UnsupportedOperationException("host authentication is not available");
    }
}
