package com.talbero.workflow.portal.util;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Objects;

/** Stand-in for the host platform's workflow and rule helpers: only what this module calls. */
public final class WorkflowAndBusinessRuleUtils {

    private WorkflowAndBusinessRuleUtils() {
    }

    /**
     * @return the stored group with the resources' group name that applies at the user's scope: the one kept at the
     * most specific level of the user's scope, else at the levels above it; null if there is none
     */
    @Nullable
    public static ResourceGroup findEffectiveScopedResourceGroup(@NotNull final UserContext inUserContext, @NotNull final IResources inResources) {
        ScopeCoordinates scope = inUserContext.getScopeCoordinate() == null ? ScopeCoordinates.GLOBAL_SCOPE : inUserContext.getScopeCoordinate();
        for (long level = scope.getMostSpecificScopeLevel(); level >= 0; level--) {
            Serializable key = level == 0 ? null : scope.getScopeLevelCoord(level);
            for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ResourceGroup"))) {
                ResourceGroup group = (ResourceGroup) candidate;
                if (Objects.equals(inResources.getResourceGroupName(), group.getResgrpName()) && group.getScopeLevel() == level
                    && (level == 0 || Objects.equals(key == null ? null : key.toString(), group.getResgrpScopeGkey()))) {
                    return group;
                }
            }
        }
        return null;
    }
}
