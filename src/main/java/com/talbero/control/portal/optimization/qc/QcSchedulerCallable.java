/*
 * Runs one QC scheduler solve as the given user through the problem solver client, waits for it to
 * finish, and then checks the result, including the database records. solve starts the work and
 * get blocks until a status event arrives. The logged elapsed time covers only that wait.
 */
package com.talbero.control.portal.optimization.qc;

import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class QcSchedulerCallable implements Callable<QcSchedulerTestResults> {

    public QcSchedulerCallable(UserContext inUserContext, QcSchedulerSolveContext inSolveContext) {
        _userContext = inUserContext;
        _solveContext = inSolveContext;
    }

    @Override
    public QcSchedulerTestResults call() throws Exception {
        LOGGER.info("prepare to run solver for " + _solveContext);
        ProblemSolverClient client = new ProblemSolverClient(_userContext, ControlProblemTypeEnum.QC_SCHEDULER.getName());
        client.solve(_solveContext);
        long mark = System.currentTimeMillis();
        try {
            ISolveStatusEvent e = client.get();
            long elapsedSeconds = (System.currentTimeMillis() - mark) / 1000;
            LOGGER.info("solver has completed, elapsed seconds: " + elapsedSeconds);
            return new QcSchedulerTestResults(_userContext, _solveContext, e).assertSuccess(true);
        } catch (InterruptedException e) {
            LOGGER.error("detects thread interrupt, but problem solver client is still running!  issuing interrupt");
            client.cancel(true);
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    @Override
    public String toString() {
        return "QcSchedulerCallable{" +
               "_solveContext=" + _solveContext +
               '}';
    }

    private static final Logger LOGGER = Logger.getLogger(QcSchedulerCallable.class);

    private final UserContext _userContext;
    private final QcSchedulerSolveContext _solveContext;
}
