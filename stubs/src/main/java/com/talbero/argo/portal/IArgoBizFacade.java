package com.talbero.argo.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's business facade: only what this module calls. Problems go to the message collector. */
public interface IArgoBizFacade {
    /** The scope coordinates of the operator, complex, facility and yard ids. */
    @Nullable
    ScopeCoordinates getScopeCoordinates(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable String inOperatorId,
                                         @Nullable String inComplexId, @Nullable String inFacilityId, @Nullable String inYardId);

    /** The key of the facility's active yard. */
    @Nullable
    Serializable getActiveYardForFacility(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable Serializable inFacilityGkey);

    /** The ids of the user context's operator, complex, facility and yard. */
    @Nullable
    String[] resolveBusinessCoordinates(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector);
}
