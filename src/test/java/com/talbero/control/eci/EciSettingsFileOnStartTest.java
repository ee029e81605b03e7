/*
 * Starts the module with system properties naming an ECI settings file and the example terminal
 * data, captures root-logger output in memory, and checks the diagnostics MBean, the ECI client
 * lifecycle service and the log. One test uses the example file as it is. The other writes a copy
 * without its DBUSERNAME lines and expects the client not to start and the missing user to be
 * logged. Each test calls start, which adds the appender and sets the properties, and tearDown
 * removes the appender and the settings file property.
 */
package com.talbero.control.eci;

import com.talbero.control.portal.service.EciClientLifecycleService;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.host.ModuleStart;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.io.File;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The module's start with the ECI settings file (-Desb.settings.file), on the example terminal data: the ECI
 * diagnostics answer the file's adapters and the lifecycle service starts the ECI client, which the stop destroys.
 */
public class EciSettingsFileOnStartTest {

    private static final String SETTINGS = "src/test/resources/eci-settings.xml";

    private final StringWriter _log = new StringWriter();
    /**
     * SimpleLayout writes plain text into _log, which the assertions search for message fragments.
     */
    private final WriterAppender _appender = new WriterAppender(new SimpleLayout(), _log);

    @After
    public void tearDown() {
        // The root logger is shared across tests, so the appender must be removed or it would keep
        // collecting later output.
        Logger.getRootLogger().removeAppender(_appender);
        System.clearProperty("esb.settings.file");
    }

    /** The example file's enabled adapters and properties over JMX; the client is started, then destroyed at stop. */
    @Test
    public void startWithTheSettingsFileStartsTheEciClient() throws Exception {
        final ModuleStart start = start(SETTINGS);
        // The service is fetched before the stop so that its state can still be checked after it.
        final EciClientLifecycleService service = PortalApplicationContext.getBean(EciClientLifecycleService.BEAN_ID);
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        final ObjectName name = new ObjectName(ModuleStart.ECI_DIAGNOSTICS_NAME);
        try {
            // The list is compared in order, so base must come before yc1.
            assertEquals(Arrays.asList("base", "yc1"), server.getAttribute(name, "EnabledAdapterIds"));
            final Map<?, ?> raw = (Map<?, ?>) server.getAttribute(name, "RawEciProperties");
            assertEquals("OPR1/CPX1/FCY1/YRD1", raw.get("com.talbero.eci.instances.yc1.coordinate"));
            // The raw property keeps the file's text exactly, including the space after the comma.
            assertEquals("base, yc1", raw.get("com.talbero.eci.adapters"));
            assertTrue(service.hasInitialized());
            // invoke needs the parameter type names alongside the arguments; "ACTIVE" is the
            // status expected for yc1.
            assertEquals("ACTIVE", server.invoke(name, "getEciConnectionStatus", new Object[]{"yc1"},
                    new String[]{String.class.getName()}));
        } finally {
            start.stop();
        }
        // The false flag and the destroy log line, both checked after the stop, show that the stop
        // destroyed the client.
        assertFalse(service.hasInitialized());
        assertTrue(_log.toString(), _log.toString().contains("destroy: initialized(false)"));
    }

    /** An adapter without its database user: the module's own check names it and the client is not started. */
    @Test
    public void anAdapterLackingARequiredPropertyIsReported() throws Exception {
        final File settings = File.createTempFile("eci-settings", ".xml");
        // The copy is removed only when the JVM exits.
        settings.deleteOnExit();
        // The regex removes each line that contains "DBUSERNAME" in quotes, together with its
        // newline; .* does not cross lines, so nothing else is removed.
        Files.write(settings.toPath(), new String(Files.readAllBytes(Paths.get(SETTINGS)), StandardCharsets.UTF_8)
                .replaceAll(".*\"DBUSERNAME\".*\n", "").getBytes(StandardCharsets.UTF_8));
        final ModuleStart start = start(settings.getPath());
        try {
            assertFalse(((EciClientLifecycleService) PortalApplicationContext.getBean(EciClientLifecycleService.BEAN_ID)).hasInitialized());
            // The module's own check reports the missing user as "username = null".
            assertTrue(_log.toString(), _log.toString().contains("Missing required properties: username = null"));
        } finally {
            start.stop();
        }
    }

    private ModuleStart start(final String inSettingsFile) throws Exception {
        // The appender is added before the start so that messages logged during start-up are
        // captured.
        Logger.getRootLogger().addAppender(_appender);
        // The settings file, terminal data and port are all set before ModuleStart.start() so that
        // the start can use them.
        System.setProperty("esb.settings.file", inSettingsFile);
        System.setProperty(ModuleStart.DATA_PROPERTY, "src/test/resources/terminal-data.groovy");
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        return ModuleStart.start();
    }
}
