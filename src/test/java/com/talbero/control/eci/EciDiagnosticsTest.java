/*
 * Starts the module, overrides the ECI configuration with two adapters of which only one is
 * enabled, and reads the EnabledAdapterIds attribute of the diagnostics MBean on the platform
 * MBean server. After the stop the MBean must be gone, so start registers it and stop unregisters
 * it.
 */
package com.talbero.control.eci;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.host.ModuleStart;
import org.junit.Test;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The ECI diagnostics the module's start registers on the platform MBean server, read as the module's JMX tools read them. */
public class EciDiagnosticsTest {

    /** Of the configured adapters, the MBean answers those enabled; the stop unregisters it. */
    @Test
    public void startRegistersTheDiagnosticsWhichAnswerTheEnabledAdapters() throws Exception {
        final Properties properties = new Properties();
        // autodb1 is listed but disabled and teams1 is enabled, so the answer shows whether the
        // enabled flag filters the list.
        properties.setProperty(EciConfiguration.PROPERTY_ECI_ADAPTERS, "autodb1,teams1");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("autodb1", "enabled"), "false");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("teams1", "enabled"), "true");
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        final ObjectName name = new ObjectName("com.talbero:name=EciDiagnostics");
        final ModuleStart start = ModuleStart.start();
        try {
            // The override is set after the start yet still shows in the answer, so the MBean
            // reads the configuration when asked.
            EciConfigurationHelper.setEciConfigurationOverride(
                    new EciConfiguration(EciConfiguration.getCalculatedEciNodeType(), properties));
            assertEquals(Collections.singletonList("teams1"), server.getAttribute(name, "EnabledAdapterIds"));
        } finally {
            // The override is cleared before the stop, and even when the assertion fails, so later
            // code sees the usual configuration.
            EciConfigurationHelper.tearDownOverride();
            start.stop();
        }
        // This runs after finally, so it checks that the stop unregistered the name.
        assertFalse(server.isRegistered(name));
    }
}
