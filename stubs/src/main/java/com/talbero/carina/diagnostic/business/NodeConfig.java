package com.talbero.carina.diagnostic.business;

/** Stand-in for the host platform's configuration of one cluster node: only what this module calls. */
public class NodeConfig {
    private String _nodecfgLogDirPath;

    /** @return the node's log folder */
    public String getNodecfgLogDirPath() {
        return _nodecfgLogDirPath;
    }
}
