/*
 * Main runs on its own daemon thread, because it does not return until the dialog closes.
 * Meanwhile the test thread polls Window.getWindows for the windows it needs and makes every click
 * and read on the event dispatch thread. Of the three bundles, two share the picked bundle's batch
 * stamp 20260101T1000 and are merged; the third, stamped 20260101T1100, must be left out. The
 * finally block disposes the dialog and restores the look and feel, so a failed run leaves neither
 * behind for later tests in the same JVM.
 */
package com.talbero.control.util.log;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the dialog through its main, picks one zipped log bundle of a batch with "Select File", goes Next, Next,
 * Run and checks the coalesced file written beside the bundles: the batch's zips merged in time order, the other
 * batch left out. Needs a display (e.g. xvfb-run); skipped when headless.
 */
public class LogfileCoalescerSwingDialogTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test(timeout = 60000L)
    public void quickSelectNextNextRunCoalescesTheBatch() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        final File base = _tmp.getRoot();
        final File picked = zip(base, "node1_logs_20260101T1000_1.zip", "a.log",
                "2026-01-01 10:00:01,000 INFO a1\n2026-01-01 10:00:03,000 INFO a3\n");
        zip(base, "node2_logs_20260101T1000_2.zip", "b.log",
                "2026-01-01 10:00:00,500 INFO b0\n2026-01-01 10:00:02,000 INFO b2\n");
        zip(base, "node1_logs_20260101T1100_1.zip", "c.log", "2026-01-01 11:00:00,000 INFO other batch\n");
        final LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
        // A throwable on main's thread would not fail the test by itself, so it is kept here and
        // checked after main has been joined.
        final AtomicReference<Throwable> mainFailure = new AtomicReference<>();
        final Thread mainThread = new Thread(() -> {
            try {
                LogfileCoalescerSwingDialog.main(new String[0]);
            } catch (Throwable t) {
                mainFailure.set(t);
            }
        });
        // Daemon, so a main that never returns cannot keep the JVM alive after the test times out.
        mainThread.setDaemon(true);
        mainThread.start();
        final Window dialog = awaitWindow(LogfileCoalescerSwingDialog.class);
        try {
            // invokeLater, so this thread is not held by the click, which opens the file chooser
            // that the next line waits for.
            SwingUtilities.invokeLater(find(dialog, AbstractButton.class, "Select File")::doClick);
            // awaitWindow also accepts a window that only holds a JFileChooser, so the chooser
            // itself is then looked up inside that window.
            final JFileChooser chooser = find(awaitWindow(JFileChooser.class), JFileChooser.class, null);
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(picked);
                chooser.approveSelection();
            });
            final AbstractButton ok = find(dialog, AbstractButton.class, "Next");
            final AbstractButton done = find(dialog, AbstractButton.class, "Quit");
            // One button serves all three steps; checking its label before each click shows that
            // the dialog reached the expected step, Next twice and then Run.
            for (String label : Arrays.asList("Next", "Next", "Run")) {
                SwingUtilities.invokeAndWait(() -> assertEquals(label, ok.getText()));
                SwingUtilities.invokeAndWait(ok::doClick);
            }
            final JTextArea processingLog = find(dialog, JTextArea.class, null);
            final String[] doneLabel = new String[1];
            final String[] logText = new String[1];
            // Polls every 50 ms until the Quit button reads Done; only the test's 60 s timeout
            // ends a run that never finishes.
            do {
                Thread.sleep(50L);
                SwingUtilities.invokeAndWait(() -> {
                    doneLabel[0] = done.getText();
                    logText[0] = processingLog.getText();
                });
            } while (!"Done".equals(doneLabel[0]));
            assertTrue(logText[0], logText[0].startsWith("job started\n") && logText[0].endsWith("job completed\n"));
            // Clicking Done closes the dialog, which lets main return; the join waits at most 10
            // s.
            SwingUtilities.invokeAndWait(done::doClick);
            mainThread.join(10000L);
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                dialog.dispose();
                try {
                    UIManager.setLookAndFeel(lookAndFeel);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        assertTrue("main returned once the dialog was closed", !mainThread.isAlive() && mainFailure.get() == null);

        // The legend numbers the batch's two bundles (1) and (2) and names each entry as
        // zip!entry. The lines interleave by timestamp, so b0 at 10:00:00,500 comes before a1 at
        // 10:00:01,000. The output file's name carries the batch stamp.
        assertEquals(Arrays.asList(
                "File Reference Legend:",
                " (1) node1_logs_20260101T1000_1.zip!a.log",
                " (2) node2_logs_20260101T1000_2.zip!b.log",
                "",
                "2026-01-01 10:00:00,500 (2) INFO b0",
                "2026-01-01 10:00:01,000 (1) INFO a1",
                "2026-01-01 10:00:02,000 (2) INFO b2",
                "2026-01-01 10:00:03,000 (1) INFO a3"),
                Files.readAllLines(new File(base, "coalesced_20260101T1000.log").toPath(), StandardCharsets.UTF_8));
    }

    /** Waits for a showing window that is of the given type or holds a component of it. */
    private static Window awaitWindow(final Class<? extends Component> inType) throws InterruptedException {
        // Loops until a match is showing, with no limit of its own; the test's timeout bounds it.
        while (true) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && (inType.isInstance(window) || find(window, inType, null) != null)) {
                    return window;
                }
            }
            Thread.sleep(50L);
        }
    }

    /** Walks the component tree for a component of the type (a button also by its text). */
    private static <T extends Component> T find(final Container inContainer, final Class<T> inType, final String inText) {
        // Searches depth-first and returns the first match; a non-null text only works with button
        // types, because the component is then cast to AbstractButton.
        for (Component component : inContainer.getComponents()) {
            if (inType.isInstance(component)
                    && (inText == null || inText.equals(((AbstractButton) component).getText()))) {
                return inType.cast(component);
            }
            if (component instanceof Container) {
                final T found = find((Container) component, inType, inText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File zip(final File inFolder, final String inZipName, final String inEntryName, final String inText)
            throws IOException {
        final File zipFile = new File(inFolder, inZipName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry(inEntryName));
            zip.write(inText.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return zipFile;
    }
}
