package com.talbero.framework.util;

import com.talbero.carina.diagnostic.business.NodeConfig;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.net.SocketException;

/** Stand-in for the host platform's facts about the cluster node this process runs on: only what this module calls. */
public final class ClusterNodeUtils {
    /** The system property that names this process's execution node, when one is defined. */
    public static final String EXECUTION_NODE_PROPERTY = "executionNode";

    private ClusterNodeUtils() {
    }

    /** @return the address of this host */
    public static String getHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /** @return the hardware address of this host's network interface, as hex pairs separated by "-", or "" when unknown */
    public static String getMacAddress() {
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
            }
            return sb.toString();
        } catch (UnknownHostException | SocketException e) {
            return "";
        }
    }

    /** @return the name of this node: the host name and the process id */
    public static String getUniqueNodeName() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        return host + ":" + ProcessHandle.current().pid();
    }

    /** @return the execution node defined for this process, or null when none is */
    public static String getDefinedExecutionNode() {
        return System.getProperty(EXECUTION_NODE_PROPERTY);
    }

    /** @return the defined execution node, or else this node's name */
    public static String getExecutionNode() {
        String defined = getDefinedExecutionNode();
        return defined != null ? defined : getUniqueNodeName();
    }

    /** @return the configuration of this node (its log folder is unknown here) */
    public static NodeConfig getNodeInfo() {
        return new NodeConfig();
    }
}
