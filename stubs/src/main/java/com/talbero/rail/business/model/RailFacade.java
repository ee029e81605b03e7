package com.talbero.rail.business.model;

import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's rail facade (bean "railFacade"): only what this module calls. Advising inbound rail
 * containers makes units, which needs the host platform.
 */
public class RailFacade {

    /** Creates the advised inbound rail containers of the request, reporting into the response. */
    public void createAdvancedInboundRailCtr(@NotNull final BizRequest inRequest, @NotNull final BizResponse inResponse) {
        throw new UnsupportedOperationException("advising inbound rail containers needs the host platform");
    }
}
