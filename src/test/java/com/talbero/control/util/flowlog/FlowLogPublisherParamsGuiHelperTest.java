/*
 * Drives the publisher's command-line entry point with the GUI option while a second thread stands
 * in for the user. That thread polls the open windows until the publisher's dialog form shows an
 * OK button, then clicks it on the event thread. The publisher writes the SVG diagram from the
 * dialog's values. The test checks that the two kept locations and the event appear, and that the
 * location excluded on the command line does not.
 */
package com.talbero.control.util.flowlog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the publisher with "-option gui", so the parameters go through the GUI dialog of
 * {@link FlowLogPublisherParamsGuiHelper}, accepts the dialog with OK and checks the diagram written from what it
 * returned, the command line's exclusion filter included. Needs a display (e.g. xvfb-run); skipped when headless.
 */
public class FlowLogPublisherParamsGuiHelperTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The timeout ends the test if the dialog never appears, since the presser would otherwise
     * poll without end.
     */
    @Test(timeout = 60000L)
    public void dialogAcceptedWithOkGivesTheParametersToThePublisher() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        final Path dir = _tmp.getRoot().toPath();
        // Four entries over three locations; the eventBus entry is the one the exclude filter must
        // drop.
        Files.write(dir.resolve("app.log"), Arrays.asList(
                "2013-06-19 10:33:21,730 INFO [worker-1] FLOWLOG:taskHandlers:FLOW1:100.1:JobStart",
                "2013-06-19 10:33:21,800 INFO [worker-2] FLOWLOG:workflow:FLOW1:100.1:JobStart",
                "2013-06-19 10:33:22,100 INFO [worker-2] FLOWLOG:workflow:FLOW1:100.2:JobDone",
                "2013-06-19 10:33:22,300 INFO [worker-1] FLOWLOG:eventBus:FLOW1:100.2:JobDone"), StandardCharsets.UTF_8);
        final Path output = dir.resolve("flow.svg");
        // Started before main so it is already polling when the dialog opens; as a daemon it does
        // not keep the JVM alive if it never finds the dialog.
        final Thread okPresser = new Thread(FlowLogPublisherParamsGuiHelperTest::pressOkOnTheDialog);
        okPresser.setDaemon(true);
        okPresser.start();

        FlowLogPublisher.main(new String[]{"-option", "gui", "-base", dir.toString(), "-files", "*.log",
                "-output", output.toString(), "-exclude", "locations=eventBus"});

        final String svg = new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
        assertTrue(svg, svg.contains("<svg"));
        assertTrue(svg, svg.contains("taskHandlers") && svg.contains("workflow") && svg.contains("JobStart"));
        assertFalse(svg, svg.contains("eventBus"));
    }

    /**
     * Checks every 50 ms and stops after scheduling a single click; an interrupt ends the loop and
     * leaves the interrupt flag set for the caller.
     */
    private static void pressOkOnTheDialog() {
        try {
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof FlowLogPublisherDialogForm && window.isShowing()) {
                        final AbstractButton ok = findButton(window, "OK");
                        if (ok != null) {
                            // The click is posted to the event thread, where Swing components are
                            // meant to be handled.
                            SwingUtilities.invokeLater(ok::doClick);
                            return;
                        }
                    }
                }
                Thread.sleep(50L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Depth-first search that returns the first button whose text equals the given text, or null,
     * in which case the poller tries again on its next pass.
     */
    private static AbstractButton findButton(final Container inContainer, final String inText) {
        for (Component component : inContainer.getComponents()) {
            if (component instanceof AbstractButton && inText.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            // A button is also a container, so the text test comes first and the recursion reaches
            // buttons nested in panels.
            if (component instanceof Container) {
                final AbstractButton found = findButton((Container) component, inText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
