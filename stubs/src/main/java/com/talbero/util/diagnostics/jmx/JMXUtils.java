package com.talbero.util.diagnostics.jmx;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;

/** Stand-in for the host platform's registration of management beans with the platform's bean server. */
public final class JMXUtils {
    private JMXUtils() {
    }

    /** Registers the bean under the name, replacing a bean already registered under it. */
    public static void registerMBean(final String inName, final Object inBean) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(inName);
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(inBean, name);
        } catch (JMException e) {
            throw new IllegalStateException("cannot register MBean " + inName, e);
        }
    }

    /** Unregisters the bean of the name, if there is one. */
    public static void unregisterMBean(final String inName) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(inName);
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
        } catch (JMException e) {
            throw new IllegalStateException("cannot unregister MBean " + inName, e);
        }
    }
}
