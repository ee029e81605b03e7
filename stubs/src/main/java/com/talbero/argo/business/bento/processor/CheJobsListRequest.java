package com.talbero.argo.business.bento.processor;

import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's CHE job list request to the equipment controller: only what this module calls. */
public class CheJobsListRequest {

    /**
     * Asks the equipment controller for the job lists of the given CHEs; not available outside the host platform.
     *
     * @param inCheShortNameGkeyMap CHE short names and their gkeys
     * @param inYardId the yard's id
     * @param inScopeName the yard's scope name
     * @return the job lists
     */
    public List<CheJobs> sendMessage(final Map<String, Long> inCheShortNameGkeyMap, final String inYardId, final String inScopeName) {
        throw new UnsupportedOperationException("sendMessage needs the host platform");
    }
}
