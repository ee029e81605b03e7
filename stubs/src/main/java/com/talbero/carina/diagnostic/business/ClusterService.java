package com.talbero.carina.diagnostic.business;

import com.talbero.framework.util.ClusterNodeUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's cluster service entity; known nodes are kept in this process's memory. */
public class ClusterService implements Serializable {
    private static final Map<String, ClusterService> NODES = new ConcurrentHashMap<>();
    private String _clusterServiceKey;
    private Long _clusterServiceScopeLevel;
    private String _clusterServiceType;
    private String _clusterServiceName;

    /** Creates an empty service. */
    public ClusterService() {
    }

    /** @return the key of the node this process runs on */
    public static String getCurrentClusterNodeKey() {
        return ClusterNodeUtils.getUniqueNodeName();
    }

    /** @return the node known for the host and hardware address, made and kept when there is none yet */
    public static ClusterService findOrCreateClusterNode(final String inName, final String inHostAddress, final String inMacAddress,
                                                         final String inType) {
        return NODES.computeIfAbsent(inHostAddress + '/' + inMacAddress, k -> {
            ClusterService node = new ClusterService();
            node.setClusterServiceKey(getCurrentClusterNodeKey());
            node.setClusterServiceName(inName);
            node.setClusterServiceType(inType);
            return node;
        });
    }

    /** Sets the key. */
    public void setClusterServiceKey(final String inKey) {
        _clusterServiceKey = inKey;
    }

    /** Sets the scope level. */
    public void setClusterServiceScopeLevel(final Long inScopeLevel) {
        _clusterServiceScopeLevel = inScopeLevel;
    }

    /** Sets the type. */
    public void setClusterServiceType(final String inType) {
        _clusterServiceType = inType;
    }

    /** Sets the name. */
    public void setClusterServiceName(final String inName) {
        _clusterServiceName = inName;
    }

    @Override
    public String toString() {
        return "ClusterService[" + _clusterServiceKey + ", " + _clusterServiceName + ']';
    }
}
