package com.talbero.workflow.business;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host platform's loader of resource beans into stored resource groups: only what this module calls. */
public class ResourceGroupLoader {

    /**
     * Stores the resources as the system-provided group of their name at the global scope (created or updated), each
     * resource stored by its file path, and compiles the group.
     */
    public void saveResourceGroup(@NotNull final UserContext inUserContext, @NotNull final IResources inResources) {
        ResourceGroup group = ResourceGroup.getSystemResourceGroupByName(inResources.getResourceGroupName());
        if (group == null) {
            group = new ResourceGroup(inResources.getResourceGroupName(), inResources.getResourceGroupName(), true, inUserContext.getUserId(),
                                      ScopeCoordinates.GLOBAL_LEVEL);
        }
        Set<Resource> resources = new HashSet<>();
        for (Map.Entry<String, String> entry : inResources.getResources().entrySet()) {
            List<Resource> found = Resource.getResourceByName(entry.getKey());
            Resource resource = found.isEmpty() ? new Resource() : found.get(0);
            resource.setResName(entry.getKey());
            resource.setResFileName(entry.getKey());
            resource.setResType(entry.getValue());
            resource.setResSystemProvided(Boolean.TRUE);
            HibernateApi.getInstance().saveOrUpdate(resource);
            resources.add(resource);
        }
        group.setResgrpResourcesToGroups(resources);
        HibernateApi.getInstance().saveOrUpdate(group);
        group.compileResources(inUserContext.getUserId());
    }
}
