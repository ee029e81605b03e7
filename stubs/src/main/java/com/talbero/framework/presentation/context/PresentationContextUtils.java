package com.talbero.framework.presentation.context;

import com.talbero.framework.portal.context.PortalApplicationContext;

/** Stand-in for the host's request context access: only what this module calls. */
public class PresentationContextUtils {

    private PresentationContextUtils() {
    }

    /** @return the current request context, kept by the "requestContextManager" bean, or null without one */
    public static RequestContext getRequestContext() {
        if (!PortalApplicationContext.containsBean("requestContextManager")) {
            return null;
        }
        return ((IRequestContextManager) PortalApplicationContext.getBean("requestContextManager")).getContext();
    }
}
