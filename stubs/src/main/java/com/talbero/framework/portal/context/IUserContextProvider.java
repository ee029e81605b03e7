package com.talbero.framework.portal.context;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;

/** Stand-in for the host platform's user-context provider: only what this module calls. */
public interface IUserContextProvider {

    /** @return a context of the system user */
    UserContext getSystemUserContext();

    /** @return a context of the system user at the given scope */
    UserContext getSystemUserContext(ScopeCoordinates inScope);
}
