package com.talbero.road.business;

import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's road facade (bean "roadFacade"): only what this module calls; the gate processing needs the host platform. */
public class RoadFacade {

    /** Creates the truck visit the request describes, reporting into the response. */
    public void createTruckVisit(@NotNull final BizRequest inRequest, @NotNull final BizResponse inResponse) {
        throw new UnsupportedOperationException("creating a truck visit needs the host platform's gate processing");
    }

    /** Submits the truck transaction the request describes, reporting into the response. */
    public void submitTransaction(@NotNull final BizRequest inRequest, @NotNull final BizResponse inResponse) {
        throw new UnsupportedOperationException("submitting a truck transaction needs the host platform's gate processing");
    }
}
