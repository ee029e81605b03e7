/*
 * Delegates to UserContextUtils, ContextHelper or the UserContext constructor.
 * getSystemUserContextForScope ignores its bean factory, and resolveJobStepModel always throws.
 */
package com.talbero.argo.portal.context;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.IUserContextProvider;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.BeanFactory;

/** Stand-in for the host platform's user context provider: only what this module calls. */
public class ArgoUserContextProvider implements IUserContextProvider {
    /** The system user's context. */
    @Override
    @NotNull
    public UserContext getSystemUserContext() {
        return UserContextUtils.getSystemUserContext();
    }

    /** A user context of the user with the scope. */
    @NotNull
    public UserContext createUserContext(@Nullable final Long inUserGkey, @Nullable final String inUserId, @Nullable final ScopeCoordinates inScope) {
        return new UserContext(inUserGkey, inUserId, inScope);
    }

    /** The system user's context at the scope. */
    @Override
    @NotNull
    public UserContext getSystemUserContext(@Nullable final ScopeCoordinates inScope) {
        return UserContextUtils.getSystemUserContext(inScope);
    }

    /** The system user's context at the scope level and key. */
    @NotNull
    public UserContext getSystemUserContextForScope(@NotNull final ScopeEnum inScope, @NotNull final Serializable inScopeKey, @Nullable final BeanFactory inBeanFactory) {
        return ContextHelper.getSystemUserContextForScope(inScope, inScopeKey);
    }

    /**
     * Resolves the job step model of the work assignment; the host resolves it through the job step services
     * that this stand-in does not have.
     */
    @NotNull
    public <C> C resolveJobStepModel(@NotNull final WorkAssignment inWorkAssignment, @NotNull final Object inRevisionReason) {
        throw new UnsupportedOperationException("the host's job step services are not available in this stand-in");
    }
}
