package com.talbero.framework.zk.navigation;

import org.zkoss.zul.Tab;

/** Stand-in for the host's ZK navigation manager: only what this module calls. The stand-in opens no tabs. */
public class ZkNavigationManager {

    /** @return the open tab of the given id; null, as the stand-in opens no tabs */
    public Tab getTabById(final String inTabId) {
        return null;
    }
}
