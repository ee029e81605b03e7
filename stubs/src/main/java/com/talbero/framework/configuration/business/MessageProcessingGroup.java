package com.talbero.framework.configuration.business;

import com.talbero.framework.business.atoms.InboundMessageTypeEnum;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the host platform's message processing group entity: keeps what is set. */
public class MessageProcessingGroup {

    private String _msgprocgrpName;
    private InboundMessageTypeEnum _msgprocgrpMessageType;
    private final Set<MessageGroupCluster> _msgprocgrpMessageGroupClusters = new HashSet<>();

    /** @param inName the group's name */
    public void setMsgprocgrpName(final String inName) {
        _msgprocgrpName = inName;
    }

    /** @param inType the type of messages the group processes */
    public void setMsgprocgrpMessageType(final InboundMessageTypeEnum inType) {
        _msgprocgrpMessageType = inType;
    }

    /** @param inClusters the clusters of the group */
    public void setMsgprocgrpMessageGroupClusters(final Set<MessageGroupCluster> inClusters) {
        _msgprocgrpMessageGroupClusters.clear();
        _msgprocgrpMessageGroupClusters.addAll(inClusters);
    }
}
