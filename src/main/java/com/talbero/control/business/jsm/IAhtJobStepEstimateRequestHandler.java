package com.talbero.control.business.jsm;

import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepEstimationRequest;

import java.util.List;

/**
 * Fills in the start and end estimates of AHT job step estimation requests.
 */
public interface IAhtJobStepEstimateRequestHandler {

    /**
     * @param inDriveTimeManager the drive time manager to estimate with; may be null
     */
    void setDriveTimeManager(IDriveTimeManager inDriveTimeManager);

    /**
     * Updates each request with its start and end estimates.
     *
     * @param inRequests the requests to estimate
     */
    void updateJobStepEstimates(List<AhtJobStepEstimationRequest> inRequests);
}
