/*
 * Submits a zone use planner solve for a yard user context through a ProblemSolverClient and
 * blocks until the solve status event arrives, wrapping it in ZoneUsePlannerTestResults. The call
 * fails if the wait took more than 120 seconds. If the waiting thread is interrupted, it cancels
 * the client, waits up to 10 seconds for it to stop, restores the interrupt flag and rethrows.
 */
package com.talbero.control.portal.optimization.zup;

import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ZoneUsePlannerCallable implements Callable<ZoneUsePlannerTestResults> {

    public ZoneUsePlannerCallable(UserContext inYardContext, ZoneUsePlannerSolveContext inSolveContext) {
        _yardContext = inYardContext;
        _solveContext = inSolveContext;
    }

    @Override
    public ZoneUsePlannerTestResults call() throws Exception {
        // holds the solve status event once the results arrive
        ZoneUsePlannerTestResults results = new ZoneUsePlannerTestResults(_yardContext);

        // initialize the client
        ProblemSolverClient client = new ProblemSolverClient(_yardContext, ControlProblemTypeEnum.ZONE_USE_PLANNER.getName());

        // solve
        client.solve(_solveContext);

        // wait for results
        LOGGER.info("this thread will now wait indefinitely for the results of the zone use planner...");
        long mark = System.currentTimeMillis();
        try {
            // Blocks with no timeout; the 120 second limit is checked only after this returns.
            ISolveStatusEvent solveStatusEvent = client.get();
            results.setSolveStatusEvent(solveStatusEvent);
        } catch (InterruptedException e) {
            LOGGER.error("detects thread interrupt, but problem solver client is still running!");

            // cancel the solve and wait a few seconds for it to shut down cleanly
            LOGGER.error("...issuing interrupt to problem solver client, and waiting 10 seconds before returning");
            // cancel(true) asks the client to interrupt its running work; awaitTermination then
            // waits at most 10 seconds, and its result only decides which message is logged.
            client.cancel(true);
            if (client.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.error("...problem solver client has responded to interrupt and we have a clean shutdown");
            } else {
                LOGGER.error("...problem solver client does not respond to the interrupt within 10 seconds");
                LOGGER.error("PROBLEM SOLVER CLIENT THREADS MAY STILL BE RUNNING");
            }
            // do our part to continue interrupt
            Thread.currentThread().interrupt();
            // throw the exception so we don't run the rest of this test method.
            throw e;
        }
        // Integer division truncates to whole seconds, so 120999 ms gives 120 and passes, while
        // 121000 ms gives 121 and throws below.
        long elapsedSeconds = (System.currentTimeMillis() - mark) / 1000;

        LOGGER.info("solver has completed, this thread will resume, elapsed seconds: " + elapsedSeconds);

        int allowedSeconds = 120;
        if (elapsedSeconds > allowedSeconds) {
            throw new IllegalStateException(
                    "Zone Use Planner should have finished in under " +
                            allowedSeconds +
                            " seconds, elapsed time = " + elapsedSeconds +
                            "s");
        }

        // Returned only when the client delivered an event within the allowed time; the event
        // itself is not checked here, and callers use assertSuccess for that.
        return results;
    }

    private final UserContext _yardContext;
    private final ZoneUsePlannerSolveContext _solveContext;
    private static final Logger LOGGER = Logger.getLogger(ZoneUsePlannerCallable.class);
}
