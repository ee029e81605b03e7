package com.talbero.xpscache.cache;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Stand-in for the host platform's network node helper: only what this module calls. */
public final class NetworkNode {

    private NetworkNode() {
    }

    /**
     * @return the IP address of this host
     */
    public static String getLocalHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("The local host address can't be found", e);
        }
    }
}
