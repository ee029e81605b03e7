package com.talbero.framework.portal;

import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.talbero.security.apiobj.SecuritySessionID;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/** Stand-in for the host platform's user context (who acts, and at which scope): only what this module calls. */
public class UserContext implements Serializable {

    private static final ThreadLocal<UserContext> THREAD_USER_CONTEXT = new ThreadLocal<>();

    private final Long _userKey;
    private final String _userId;
    private ScopeCoordinates _scopeCoordinate;
    private ScopeCoordinates _broadestAllowedScope;
    private final Locale _userLocale = Locale.getDefault();
    private final TimeZone _timeZone = TimeZone.getDefault();
    private String _securitySessionId;

    /** Creates a context for the given user. */
    public UserContext(@Nullable final Long inUserKey, @Nullable final String inUserId) {
        _userKey = inUserKey;
        _userId = inUserId;
    }

    /** Creates a context for the given user at the given scope. */
    public UserContext(@Nullable final Long inUserKey, @Nullable final String inUserId, @Nullable final ScopeCoordinates inScopeCoordinate) {
        this(inUserKey, inUserId);
        _scopeCoordinate = inScopeCoordinate;
    }

    /** @return the context that the current thread acts in, or null */
    @Nullable
    public static UserContext getThreadUserContext() {
        return THREAD_USER_CONTEXT.get();
    }

    /** Sets (or, with null, clears) the context that the current thread acts in. */
    public static void setThreadUserContext(@Nullable final UserContext inUserContext) {
        if (inUserContext == null) {
            THREAD_USER_CONTEXT.remove();
        } else {
            THREAD_USER_CONTEXT.set(inUserContext);
        }
    }

    /** @return the id of the user */
    @Nullable
    public String getUserId() {
        return _userId;
    }

    /** @return the scope the user acts at */
    @Nullable
    public ScopeCoordinates getScopeCoordinate() {
        return _scopeCoordinate;
    }

    /** @return the broadest scope the user may see */
    @Nullable
    public ScopeCoordinates getBroadestAllowedScope() {
        return _broadestAllowedScope;
    }

    /** Sets the broadest scope the user may see. */
    public void setBroadestAllowedScope(@Nullable final ScopeCoordinates inScope) {
        _broadestAllowedScope = inScope;
    }

    /** @return the locale of the user */
    @NotNull
    public Locale getUserLocale() {
        return _userLocale;
    }

    /** @return the time zone of the user */
    @NotNull
    public TimeZone getTimeZone() {
        return _timeZone;
    }

    /** @return the id of the user's security session, or null */
    @Nullable
    public String getSecuritySessionId() {
        return _securitySessionId;
    }

    /** Sets the id of the user's security session. */
    public void setSecuritySessionId(@Nullable final String inSecuritySessionId) {
        _securitySessionId = inSecuritySessionId;
    }

    /** Sets the id of the user's security session. */
    public void setSecuritySessionId(@Nullable final SecuritySessionID inSecuritySessionId) {
        _securitySessionId = inSecuritySessionId == null ? null : inSecuritySessionId.toString();
    }

    @Override
    public String toString() {
        return "UserContext[" + _userId + "@" + _scopeCoordinate + "]";
    }
}
