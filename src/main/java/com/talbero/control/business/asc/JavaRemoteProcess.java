package com.talbero.control.business.asc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs the configured arguments in a child JVM taken from JAVA_HOME, waits for it within the
 * configured time and destroys it afterwards. Arguments accumulate in _jvmArgs and are never
 * cleared, so each instance serves one run.
 */
public class JavaRemoteProcess {

  public JavaRemoteProcess(IRemoteProcessConfiguration inConfiguration) {
    _config = inConfiguration;

  }
  /**
   * Runs the remote process and destroys it afterwards.
   */
  public void runAndWait() throws InterruptedException, IOException {
    try {
      runProcess();
    } finally {
      // Runs on success, timeout and failure alike, so the child is never left running after this
      // returns. It is also reached when the start failed and _process is null.
      killProcess();
    }
  }

  private void runProcess() throws InterruptedException, IOException {
      gatherArguments();
      _pb = new ProcessBuilder(_jvmArgs);
      // One stream carries both stdout and stderr, so the single gobbler below drains everything
      // the child writes.
      _pb.redirectErrorStream(true);
      LOGGER.debug("the invoker process has created a process builder with args");

      _process = _pb.start();
      assert (_process != null);

      waitForProcessToComplete();

      // Reached only after a zero-exit completion, so the pid is logged after the process has
      // ended.
      LOGGER.debug("the invoker process started the remote process, pid " + getProcessIdentifier());
  }

  private void waitForProcessToComplete() throws InterruptedException, IOException {
    // gobble on the input stream to prevent the pipe becoming full
    Thread gobbler = new InputGobbler(_process.getInputStream());
    gobbler.start();

    // A timeout surfaces as InterruptedException with a message, the same type as a real interrupt
    // of this thread.
    boolean result = _process.waitFor(_config.getTimeToWaitForProcessCompletion(), TimeUnit.SECONDS);
    LOGGER.debug("waiting resulted in " + result);
    if (!result) {
      final String errorMessage = "Remote solve did not complete within " + _config.getTimeToWaitForProcessCompletion() + " seconds";
      LOGGER.error(errorMessage);
      gobbler.interrupt();
      throw new InterruptedException(errorMessage);
    }

    // Waits until the stream closes, so all output is logged before the exit value is judged.
    gobbler.join();

    if (_process.exitValue() != 0) {
      final String errorMessage = "Process exited with value: " + _process.exitValue();
      LOGGER.error(errorMessage);
      throw new IllegalStateException(errorMessage);
    }
  }

  private void killProcess() {
    LOGGER.debug("about to destroy forcibly");
    if (_process != null) {
      _process.destroy();
    } else {
      LOGGER.error("Process was null");
    }
    LOGGER.debug("destroyed");

  }

  /**
   * Reads the private "handle" field of the platform Process class by reflection. Any failure,
   * including a missing field, is logged and yields -1.
   */
  private long getProcessIdentifier() {
    long pid = -1;
    try {
      Class<?> cProcessImpl = _process.getClass();
      Field fPid = cProcessImpl.getDeclaredField("handle");
      if (!fPid.isAccessible()) {
        fPid.setAccessible(true);
      }
      pid = fPid.getLong(_process);
    } catch (Exception e) {
      LOGGER.error("Could not retrieve pid", e);
    }
    return pid;
  }

  private void gatherArguments() {
    LOGGER.debug("Calling java at: " + JAVA_PATH);
    _jvmArgs.add(JAVA_PATH);
    _jvmArgs.addAll(_config.getArguments());
  }

  private final List<String> _jvmArgs = new ArrayList<String>();
  private ProcessBuilder _pb;
  private Process _process;
  private final IRemoteProcessConfiguration _config;
  /**
   * With JAVA_HOME unset this becomes "null/bin/java", and the process cannot start.
   */
  private static final String JAVA_PATH = System.getenv("JAVA_HOME") + "/bin/java";
  private static final Logger LOGGER = Logger.getLogger(JavaRemoteProcess.class);


  /**
   * Gobbler in charge of consuming the process' input stream.
   */
  static final class InputGobbler extends Thread {
    /**
     * true once a line mentioning an exception or error is found; from then on all lines are logged as errors
     */
    private boolean _severe;
    private final BufferedReader _reader;

    /**
     * Sets the stream to read output/error messages.
     *
     * @param inStream {@link InputStream}
     */
    InputGobbler(final InputStream inStream) {
      _reader = new BufferedReader(new InputStreamReader(inStream));
    }

    /**
     * Reads out data as it gets fed on the input stream.
     */
    @Override()
    public void run() {
      try {
        String myLine;

        while ((myLine = _reader.readLine()) != null) {
          // Matching is a case-sensitive substring test, so a line containing "error" in lowercase
          // stays at info level.
          if (!_severe && !myLine.contains("Exception") && !myLine.contains("Error")) {
            LOGGER.info(myLine);
          } else {
            _severe = true;
            LOGGER.error(myLine);
          }
        }
      }
      catch (Exception x) {
        // if the process dies, an exception due to the stream being closed may be thrown
        LOGGER.error("exception thrown while reading input stream on process", x);
      }
    }
  }

}
