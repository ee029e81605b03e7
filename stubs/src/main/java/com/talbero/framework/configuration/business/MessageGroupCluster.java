package com.talbero.framework.configuration.business;

import com.talbero.carina.diagnostic.business.ClusterService;

/** Stand-in for the host platform's entity linking a message group to a cluster service: keeps what is set. */
public class MessageGroupCluster {

    private ClusterService _msggrpclsClusterService;

    /** @param inClusterService the cluster service */
    public void setMsggrpclsClusterService(final ClusterService inClusterService) {
        _msggrpclsClusterService = inClusterService;
    }
}
