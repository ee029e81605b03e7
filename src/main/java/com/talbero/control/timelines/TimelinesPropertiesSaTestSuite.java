/*
 * Writes small properties files to disk, loads them through
 * TimelineController.readTimelineProperties and checks the outcome. The cases are an overridden
 * fleet-stop threshold, a key that must be present after a null load, a file name that does not
 * exist, a deprecated key and an unknown key. Each test that writes a file deletes it in a finally
 * block and asserts that the delete succeeded, so a leftover config/timelines.properties or
 * custom.properties does not carry over into a later test.
 */
package com.talbero.control.timelines;

import com.talbero.control.timelines.analysis.AgvFleetStopCalculator;
import com.talbero.control.timelines.control.TimelineController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

public class TimelinesPropertiesSaTestSuite extends BaseTimelineTest {
    public void testReadDefaultPropertiesFile() throws Exception {
        Properties properties = new Properties();
        // The value differs from the 0.75 fallback used by AgvFleetStopCalculator, so a match
        // proves it came from the file rather than from the default.
        final double val = 0.51561682;
        // The property name is the fully qualified class name followed by the constant name; the
        // assertion below expects it to be mapped onto the FLEET_STOP_THRESHOLD typed key.
        properties.setProperty("com.talbero.control.timelines.analysis.AgvFleetStopCalculator.FLEET_STOP_THRESHOLD",
                String.valueOf(val));

        final File configDir = new File("config");
        final File propFile = new File(configDir, "timelines.properties");
        //noinspection ResultOfMethodCallIgnored
        configDir.mkdir();
        try (OutputStream fileOut = new FileOutputStream(propFile)) {
            properties.store(fileOut, "test timelines.properties file");
            // Closing here flushes the written bytes before the controller opens the file; the
            // later close from try-with-resources has no further effect.
            fileOut.close();
            TimelineController controller = new TimelineController();
            // With a null name, the test expects the file just written under
            // config/timelines.properties to be read.
            controller.readTimelineProperties(null);
            assertEquals("value for the constant not overridden AgvFleetStopCalculator.FLEET_STOP_THRESHOLD ",
                    Double.valueOf(val), controller.findResource(AgvFleetStopCalculator.FLEET_STOP_THRESHOLD));
        } finally {
            assertTrue(propFile.delete());
        }
    }

    public void testReadPropertiesFile() throws Exception {
        Properties properties = new Properties();
        final double val = 0.586512;
        properties.setProperty("com.talbero.control.timelines.analysis.AgvFleetStopCalculator.FLEET_STOP_THRESHOLD",
                String.valueOf(val));

        final File propFile = new File("custom.properties");
        try (OutputStream fileOut = new FileOutputStream(propFile)) {
            properties.store(fileOut, "test timelines.properties file");
            fileOut.close();
            TimelineController controller = new TimelineController();
            // The name is given explicitly, so the file in the working directory is read instead
            // of the one in the config directory.
            controller.readTimelineProperties("custom.properties");
            assertEquals("value for the constant not overridden AgvFleetStopCalculator.FLEET_STOP_THRESHOLD ",
                    Double.valueOf(val), controller.findResource(AgvFleetStopCalculator.FLEET_STOP_THRESHOLD));
        } finally {
            assertTrue(propFile.delete());
        }
    }

     public void testReadPropertiesNull() throws IOException {
        TimelineController controller = new TimelineTester();
        controller.readTimelineProperties(null);
        // Even when no file is named, the test expects the threshold key to be set afterwards.
        assertTrue(controller.containsKey(AgvFleetStopCalculator.FLEET_STOP_THRESHOLD));
    }


    @Test(expected = FileNotFoundException.class)
    public void testReadPropertiesDoNotExist() throws IOException {
        TimelineController controller = new TimelineTester();
        try {
            controller.readTimelineProperties("doesNotExist");
            fail("should have thrown exception");
        } catch (FileNotFoundException e) {
            // The message must contain the requested name, so that a wrong path can be traced from
            // the exception alone.
            assertTrue(e.getMessage().contains("doesNotExist"));
        }
    }

    /**
     * Loading a deprecated AgvPowCounter key only has to complete without throwing; nothing is
     * asserted about the value it carries.
     */
    public void testDeprecatedProperties() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("com.talbero.control.timelines.analysis.AgvPowCounter.AGV_POW_IMBALANCE_MIN_DURATION_MS", "120000");

        final File propFile = new File("custom.properties");
        try (OutputStream fileOut = new FileOutputStream(propFile)) {
            properties.store(fileOut, "test timelines.properties file");
            fileOut.close();
            TimelineController controller = new TimelineController();
            controller.readTimelineProperties("custom.properties");
        } finally {
            assertTrue(propFile.delete());
        }
    }

    public void testReadIllegalProperty() throws Exception {
        Properties properties = new Properties();
        // This key matches no known constant, so loading must fail with an
        // IllegalArgumentException whose message names it.
        properties.setProperty("foo.does.not.exist", "120000");
        final File propFile = new File("custom.properties");
        try (OutputStream fileOut = new FileOutputStream(propFile)) {
            properties.store(fileOut, "test timelines.properties file");
            fileOut.close();
            TimelineController controller = new TimelineController();
            controller.readTimelineProperties("custom.properties");
            fail("should have thrown exception");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("foo.does.not.exist"));
        } finally {
            assertTrue(propFile.delete());
        }
    }
}
