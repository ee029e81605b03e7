package com.talbero.host;

import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.ArgoLockProvider;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.util.rest.ArgoRestUtils;
import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Stands in for the host's binding of a REST request's user context: while a request runs, the thread's user
 * context is the system user's at the yard that the request's operatorId, complexId, facilityId and yardId (query or
 * form fields) name, the context the resource hands to the facades; it is cleared, and the locks the request took
 * are released (as the host's request transaction ends), when the answer is made.
 */
public final class RestUserContextFilter implements ContainerRequestFilter, ContainerResponseFilter {

    /**
     * Adds the filter to the resource configuration.
     *
     * @param inConfig the configuration
     * @return the configuration
     */
    @NotNull
    public static ResourceConfig configure(@NotNull final ResourceConfig inConfig) {
        final RestUserContextFilter filter = new RestUserContextFilter();
        inConfig.getContainerRequestFilters().add(filter);
        inConfig.getContainerResponseFilters().add(filter);
        return inConfig;
    }

    @Override
    public ContainerRequest filter(final ContainerRequest inRequest) {
        final MultivaluedMap<String, String> fields = new MultivaluedMapImpl();
        fields.putAll(inRequest.getQueryParameters());
        if (MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(inRequest.getMediaType())) {
            fields.putAll(inRequest.getFormParameters());
        }
        UserContext.setThreadUserContext(ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, ArgoRestUtils.getYardGkey(fields)));
        return inRequest;
    }

    @Override
    public ContainerResponse filter(final ContainerRequest inRequest, final ContainerResponse inResponse) {
        UserContext.setThreadUserContext(null);
        ArgoLockProvider.releaseLocks(0);
        return inResponse;
    }
}
