package com.talbero.extension.handler;

import com.talbero.framework.portal.UserContext;

/** Stand-in for the host platform's base of extension contexts: only what this module calls and extends. */
public abstract class AbstractExtensionContext implements IExtensionContext {

    private final UserContext _userContext;

    /** Creates a context for the given user context. */
    protected AbstractExtensionContext(final UserContext inUserContext) {
        _userContext = inUserContext;
    }

    @Override
    public UserContext getUserContext() {
        return _userContext;
    }
}
