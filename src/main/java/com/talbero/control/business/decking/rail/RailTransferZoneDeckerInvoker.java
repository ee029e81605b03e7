/*
 * Runs the rail transfer zone decking problem through a problem solver client and turns its status
 * event into a typed completion event. The constructors funnel into one another: gkeys become a
 * solve context, the context becomes a client built from the database, and the last constructor
 * stores the client and the wait time. invoke starts the client, blocks up to the wait time for a
 * status event, and returns the completion event only when the status is successful and of the
 * expected type. Caught solver exceptions and unsuccessful statuses are logged and give null, and
 * the elapsed time is reported in every case.
 */
package com.talbero.control.business.decking.rail;

import com.talbero.argo.ContextHelper;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An invoker for Rail Transfer Zone Decking processing.
 */

public class RailTransferZoneDeckerInvoker implements IRailTransferZoneDeckerInvoker {

  public RailTransferZoneDeckerInvoker(@NotNull Long inTrackPlanGkey,
                                       @NotNull String inTbduOriginYardPosName,
                                       @NotNull List<Long> inWiGkeys) {
    // Uses the 45 second default wait.
    this(new DefaultRailTransferZoneDeckerSolveContext(inTrackPlanGkey, inTbduOriginYardPosName, inWiGkeys),
            DEFAULT_WAIT_TIME_IN_SECONDS);
  }

  public RailTransferZoneDeckerInvoker(@NotNull Long inTrackPlanGkey,
                                       @NotNull String inTbduOriginYardPosName,
                                       @NotNull List<Long> inWiGkeys,
                                       int inWaitTimeInSeconds) {

    this(new DefaultRailTransferZoneDeckerSolveContext(inTrackPlanGkey, inTbduOriginYardPosName, inWiGkeys),
            inWaitTimeInSeconds);
  }

  public RailTransferZoneDeckerInvoker(@NotNull IRailTransferZoneDeckerSolveContext inSolveContext,
                                       int inWaitTimeInSeconds) {
    // The client is built for the current thread's user context and the RAIL_TZ_DECKER problem
    // type, so this must run on a thread that has a user context.
    this(IProblemSolver.newBuilderFromDatabase(ContextHelper.getThreadUserContext(), PROBLEM_TYPE,
                    inSolveContext).buildClient(),
            inWaitTimeInSeconds);
  }

  /**
   * Takes a ready-made client, which lets tests supply a mock without touching the database.
   */
  public RailTransferZoneDeckerInvoker(@NotNull IProblemSolverClient inIProblemSolverClient,
                                       int inWaitTimeInSeconds) {

    _solverClient = inIProblemSolverClient;
    _waitTimeInSeconds = inWaitTimeInSeconds;
  }

  @Override
  public IRailTransferZoneDeckerCompletionEvent invoke() throws BizViolation {
    return performTzDecking();
  }

  /**
   * Executing the solver.
   */
  @Nullable
  protected IRailTransferZoneDeckerCompletionEvent performTzDecking() throws BizViolation {

    //Measure the processing time
    final CodeTimer timer = new CodeTimer(LOGGER, Level.WARN);

    try {

      IRailTransferZoneDeckerCompletionEvent completionEvent = null;
      ISolveStatusEvent statusEvent = null;

      try {
        _solverClient.start();
        // Blocks for at most _waitTimeInSeconds, for example 45 seconds with the default
        // constructors, and a timeout leaves statusEvent null.
        statusEvent = _solverClient.get(_waitTimeInSeconds, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        LOGGER.error("Interrupted while awaiting results", e);
        // Restores the interrupt flag that catching the exception cleared, so callers can still
        // see the interruption.
        Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
        LOGGER.error("problem solver client solve() method may have thrown" + e.getCause(), e);
      } catch (TimeoutException e) {
        LOGGER.error("No solvers finished before timeout", e);
      }

      // statusEvent is still null after any of the three caught exceptions, and null is then
      // returned.
      if (statusEvent != null) {

        if (statusEvent.isSuccess()) {
          // instanceof is also false for a null completion event, so a successful status with no
          // event logs an error and returns null.
          if (statusEvent.getCompletionEvent() instanceof IRailTransferZoneDeckerCompletionEvent) {
            completionEvent = (IRailTransferZoneDeckerCompletionEvent) statusEvent.getCompletionEvent();
          } else {
            LOGGER.error("Completion event is not of type IRailTransferZoneDeckerCompletionEvent");
          }
        } else {
          // The solver's messages go into the log line so the reason for the failure is kept.
          LOGGER.error("No solution returned from TZ Decker [" + statusEvent.getMessages().getMessages() + "]");
        }
      }

      return completionEvent;

    } finally {
      // Runs even when an unchecked exception escapes from start or get.
      timer.reportTotalInterval("Rail TZ Decker has completed execution");
    }

  }

  private static final Logger LOGGER = Logger.getLogger(RailTransferZoneDeckerInvoker.class);
  private static final int DEFAULT_WAIT_TIME_IN_SECONDS = 45;
  private static final String PROBLEM_TYPE = ControlProblemTypeEnum.RAIL_TZ_DECKER.getId();

  private final IProblemSolverClient _solverClient;
  private final int _waitTimeInSeconds;
}
