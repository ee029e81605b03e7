package com.talbero.control.portal.optimization.asc;

import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A base test suite that can be extended for all of the ASC scheduler tests. This extends the {@link
 * OptimizationBaseTestCase} and adds some utilities to keep track of the snapshot as well as expose some abstract
 * methods for template method patterns.
 */
public abstract class AscSchedulerBaseTestCase extends OptimizationBaseTestCase {
  /**
   * Debug level is forced for this logger in setUp, so its output is not governed by external log
   * configuration.
   */
  private static final Logger LOGGER = Logger.getLogger(AscSchedulerBaseTestCase.class);
  /**
   * Default problem type registered with the extension manager; subclasses change it by overriding
   * getProblemTypeString.
   */
  private static final String PROBLEM_TYPE_STRING = "TEST_DEFAULT_ASC_PROBLEM_TYPE";
  private IAscProblemSnapshot _snapshot;
  private UserContext _runtimeUserContext;

  /**
   * Basic constructor
   * @param inS - The name of the test
   */
  public AscSchedulerBaseTestCase(final String inS) {
    super(inS);

  }

  /**
   * Basic set up for the test. Sets the log level and loads the scheduler problem definition into the
   * extension manager
   * @throws Exception
   */
  @Override
  protected void setUp() throws Exception {
    // Must run first so the extension manager exists before the problem definition is loaded into
    // it.
    super.setUp();
    LOGGER.setLevel(Level.DEBUG);

    // and try to load the definition
    getExtensionManager().loadProblemDefinition(new File(getSolveStrategyExtPath()), new File(getDataProviderExtPath()), new File(getProblemConfigExtPath()),
        getProblemTypeString(), getSolveCompletionClassPath(), getSolveContextClassPath());
  }

  /**
   * The value is passed straight to loadProblemDefinition, so overrides must not return null.
   */
  @NotNull
  protected String getProblemTypeString() {
    return PROBLEM_TYPE_STRING;
  }

  /**
   * Get the problem snapshot. This can only be populated after the {@link SnapshotListener#onEvent(IAscProblemSnapshot)}
   * method is called for the snapshot event.
   * @return - The problem snapshot
   */
  protected IAscProblemSnapshot getProblemSnapshot() {
    // Read the field once so the null check and the return see the same value. It stays null until
    // a snapshot event stores one.
    IAscProblemSnapshot mySnapshot = _snapshot;
    if(mySnapshot == null) {
      throw new IllegalStateException("cannot access the snapshot until after DataProvider.initialize()");
    }
    return mySnapshot;
  }

  /**
   * The context class path for the solve context that is passed to the extension manager
   * @return - The class path of a custom solve context, or null for none
   */
  @SuppressWarnings("SameReturnValue")
  protected String getSolveContextClassPath() {
    // Null means the extension manager is given no custom solve context class.
    return null;
  }

  /**
   * Return the path to the solve strategy extension file. This will be handed off to the extension manager
   * @return - The path to the solve strategy extension file
   */
  protected abstract String getSolveStrategyExtPath();

  /**
   * Return the path to the data provider extension file. This will be handed off to the extension manager
   * @return - The path to the data provider extension file
   */
  protected abstract String getDataProviderExtPath();

  /**
   * Return the path to the problem configuration extension file. This will be handed off to the extension manager
   * @return - The path to the problem configuration extension file
   */
  protected abstract String getProblemConfigExtPath();

  /**
   * Return the class path of the solve completion event. This will be handed off to the extension manager
   * @return - The class path of the solve completion event
   */
  protected abstract String getSolveCompletionClassPath();

  /**
   * Called once the snapshot has been received
   */
  protected abstract void handleSnapshotEvent();

  /**
   * Handles a solve status event
   * @param inEvent - The solve status event
   */
  protected abstract void handleSolveStatusEvent(ISolveStatusEvent inEvent);

  /**
   * This is a simple class that makes it easier to pick up the snapshot asynchronously and populate the class
   */
  private class SnapshotListener extends ProblemSolverEventListener<IAscProblemSnapshot> {
    /**
     * The flag goes to the base listener and selects asynchronous delivery of the snapshot event.
     */
    public SnapshotListener(boolean inAsynchronous) {
      super(inAsynchronous);
    }

    @Override
    public void onEvent(final IAscProblemSnapshot inEvent) {
      // The snapshot is stored before handleSnapshotEvent runs, so the handler can call
      // getProblemSnapshot without an IllegalStateException.
      _snapshot = inEvent;
      LOGGER.info("Snapshot populated");
      handleSnapshotEvent();
    }
  }

}
