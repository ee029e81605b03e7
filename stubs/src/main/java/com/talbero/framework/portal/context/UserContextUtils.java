package com.talbero.framework.portal.context;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's user-context helpers: only what this module calls. */
public class UserContextUtils {

    private static final Long SYSTEM_USER_KEY = 0L;
    private static final String SYSTEM_USER_ID = "system";

    private UserContextUtils() {
    }

    /** @return a context of the system user at the global scope */
    @NotNull
    public static UserContext getSystemUserContext() {
        return getSystemUserContext(ScopeCoordinates.GLOBAL_SCOPE);
    }

    /** @return a context of the system user at the given scope */
    @NotNull
    public static UserContext getSystemUserContext(@Nullable final ScopeCoordinates inScope) {
        UserContext context = new UserContext(SYSTEM_USER_KEY, SYSTEM_USER_ID, inScope);
        context.setBroadestAllowedScope(inScope);
        return context;
    }

    /** @return a context of the given user at the given scope */
    @NotNull
    public static UserContext createUserContext(@Nullable final Long inUserKey, @Nullable final String inUserId,
                                                @Nullable final ScopeCoordinates inScope) {
        return new UserContext(inUserKey, inUserId, inScope);
    }
}
