package com.talbero.argo.util.rest;

import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;

import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's REST helpers: only what this module calls. */
public class ArgoRestUtils {
    private ArgoRestUtils() {
    }

    /** The key of the yard named by the form's operatorId, complexId, facilityId and yardId; null when not found. */
    @Nullable
    public static Serializable getYardGkey(@NotNull final MultivaluedMap<String, String> inFormParams) {
        return findYardGkey(inFormParams.getFirst("operatorId"), inFormParams.getFirst("complexId"), inFormParams.getFirst("facilityId"),
                            inFormParams.getFirst("yardId"));
    }

    /** The key of the yard with the ids, looked up through the host's business facade; null when not found. */
    @Nullable
    public static Serializable findYardGkey(@Nullable final String inOperatorId, @Nullable final String inComplexId, @Nullable final String inFacilityId,
                                            @Nullable final String inYardId) {
        final IArgoBizFacade facade = (IArgoBizFacade) PortalApplicationContext.getBean("argoBizFacade");
        final MessageCollector collector = MessageCollectorFactory.createMessageCollector();
        final ScopeCoordinates scope = facade.getScopeCoordinates(UserContextUtils.getSystemUserContext(), collector, inOperatorId, inComplexId, inFacilityId,
                                                                  inYardId);
        if (scope == null || collector.hasError()) {
            return null;
        }
        return scope.getScopeLevelCoord(ScopeCoordinates.SCOPE_LEVEL_4);
    }
}
