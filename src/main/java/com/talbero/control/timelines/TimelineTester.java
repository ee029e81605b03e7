/*
 * Test subclass of TimelineController that runs the full analysis at most once per instance. A run
 * clears the output directory, reads the timeline properties and then runs TimelineAnalysisRunner
 * on itself. openBrowser opens the generated summary.html. The putValue overrides are public,
 * which lets the tester act as a TypedKeyPutter.
 */
package com.talbero.control.timelines;

import com.talbero.control.timelines.control.TimelineController;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.framework.util.typedkey.TypedMap;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class TimelineTester extends TimelineController implements TypedKeyPutter {

  public TimelineTester() {
    this(TypedMap.create());
  }

  public TimelineTester(TypedMap inProperties) {
    super(inProperties);
  }

  public TimelineTester openBrowser() throws IOException {
    // summary.html exists only when CREATE_OUTPUT_FILES is true, so otherwise this throws
    // IllegalArgumentException rather than opening a missing file.
    if (!findResource(CREATE_OUTPUT_FILES)) {
      throw new IllegalArgumentException("cannot open browser, output files were not created, see " + CREATE_OUTPUT_FILES);
    }
    File f = new File(getOutputDir(), "summary.html");
    Desktop.getDesktop().open(f);
    return this;
  }

  protected TimelineTester run() throws Exception {
    // compareAndSet lets only the first caller run, even when calls are concurrent. Later calls
    // return without rerunning. If innerRun throws, the flag stays set and a retry does nothing.
    if (_runFlag.compareAndSet(false, true)) {
      innerRun();
    }
    return this;
  }

  protected void innerRun() throws Exception {
    clearOutputDirectory();
    readTimelineProperties(null);
    new TimelineAnalysisRunner(this).runAnalysis();
  }

  protected void clearOutputDirectory() throws Exception {
    // Up to three attempts. A missing directory uses up an attempt without sleeping, and an
    // IOException is logged and followed by a one-second wait.
    for (int i = 0; i < 3; i++) {
      try {
        if (!getOutputDir().exists()) {
          continue;
        }
        FileUtils.cleanDirectory(getOutputDir());
        return;
      } catch (IOException e) {
        LOGGER.warn("unable to clear output directory: " + e.getMessage());
        Thread.sleep(1000);
      }
    }
    // After three failed attempts this throws only if the directory still exists. A directory that
    // was never there is accepted.
    if (getOutputDir().exists()) {
      throw new RuntimeException("unable to clear output directory: " + getOutputDir());
    }
  }

  @Override
  public <T> void putValue(TypedKey<T> inKey, T inValue) {
    super.putValue(inKey, inValue);
  }

  @Override
  public <T> boolean putValueIfAbsent(TypedKey<T> inKey, T inValue) {
    return super.putValueIfAbsent(inKey, inValue);
  }

  private static final Logger LOGGER = Logger.getLogger(TimelineTester.class);
  private final AtomicBoolean _runFlag = new AtomicBoolean();

}
