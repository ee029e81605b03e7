package com.talbero.control.business.rgc.harness;

import com.talbero.argo.testharness.N4TestMixin;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.optimization.rgc.RgcSchedulerSolveContext;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Mixin implementation for RGC Scheduler IT engine processing
 * <p>
 * This mixin presumes an existing data set that accommodates the
 * particulars demanded of each test.
 */
public interface RgcSchedulerMixin extends N4Resolver, N4TestMixin {

  Logger LOGGER = Logger.getLogger(RgcSchedulerMixin.class);
  /**
   * Limit in seconds on solver runtime. Going over it throws IllegalStateException after the
   * solver has returned.
   */
  int RGC_SCHEDULER_TIMEOUT = 300;

  /**
   * Run the RGC Scheduler with a specific track plan gkey
   */
  default ISolveStatusEvent runRgcScheduler(@NotNull final Long inTrackPlanGkey) throws ExecutionException, InterruptedException {
    return executeRgcScheduler(createSolveContext(inTrackPlanGkey));
  }

  /**
   * Creates a solve context based on the track plan gkey
   */
  default RgcSchedulerSolveContext createSolveContext(Long inTrackPlanGkey) {
    return new RgcSchedulerSolveContext(inTrackPlanGkey);
  }

  /**
   * Executes the scheduler and obtains its completion status
   */
  default ISolveStatusEvent executeRgcScheduler(@NotNull RgcSchedulerSolveContext inSolveContext) throws InterruptedException, ExecutionException {
    IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(harness().getUserForYard(),
        ControlProblemTypeEnum.RGC_SCHEDULER.getName(), inSolveContext).buildClientAndStart();
    LOGGER.info("wait indefinitely for the solver to complete");
    ISolveStatusEvent statusEvent = null;
    long mark = System.currentTimeMillis();
    try {
      // This blocks with no limit until the solver finishes. The timeout below is compared with
      // the elapsed time once a result is in, so a slow solve fails the test but is not cut short.
      statusEvent = client.get();
    } catch (InterruptedException e) {
      LOGGER.error("detects thread interrupt, but problem solver client is still running!");
      LOGGER.error("...issuing interrupt to problem solver client, and waiting 10 seconds before returning");
      // On interrupt the running solver client is cancelled with interruption, and the exception
      // is then rethrown to the caller.
      client.cancel(true);
      Thread.currentThread();
      throw e;
    }
    // Integer division truncates, so a 300.9 second run counts as 300 and still passes.
    long elapsedSeconds = (System.currentTimeMillis() - mark) / 1000;
    LOGGER.info("solver has completed, this thread will resume, elapsed seconds: " + elapsedSeconds);

    if (elapsedSeconds > RGC_SCHEDULER_TIMEOUT) {
      throw new IllegalStateException("RGC Scheduler should have finished in under " +  RGC_SCHEDULER_TIMEOUT +
              " seconds, elapsed time = " + elapsedSeconds + "s");
    }

    return statusEvent;
  }
}
