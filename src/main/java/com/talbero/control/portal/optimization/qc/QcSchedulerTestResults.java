/*
 * Wraps a solve status event and exposes the completion event's models, calculators and score, but
 * only after checking that the solve did not fail. assertSuccess runs its checks in a fixed order:
 * solve status first, then logging and results-model assertions, then optionally database
 * assertions inside a persistence transaction. It returns this object, so callers can chain it
 * straight from construction.
 */
package com.talbero.control.portal.optimization.qc;

import com.talbero.control.business.qc.QcSchedulerTestUtils;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import org.apache.log4j.Logger;

/**
 * Responsible for assertions related to the finished solve.  For example, that the solve has completed
 * as expected and a result object exists; that the results model satisfies the result model assertions;
 * that the database contains results correctly reflecting the solution.
 */
public class QcSchedulerTestResults implements IQcSchedulerSolveCompletionEvent {

    public QcSchedulerTestResults(UserContext inUserContext, QcSchedulerSolveContext inSolveContext, ISolveStatusEvent inSolveStatusEvent) {
        _userContext = inUserContext;
        _solveContext = inSolveContext;
        _solveStatusEvent = inSolveStatusEvent;
    }

    protected QcSchedulerTestResults assertSuccess(final boolean inDatabase) throws Exception {
        assertSolveStatus();
        QcSchedulerTestUtils.printModelToLog(getResultsModel(), LOGGER);
        // The results model comes through the checked getters, which throw on a failed solve;
        // assertSolveStatus runs first so the solver's own messages are reported instead.
        new QcResultsModelAssertions(getResultsModel(), getCalculators()).doAssert();
        if(inDatabase) {
            assertResultsInDatabase();
        }
        return this;
    }

    protected void assertSolveStatus() throws Exception {
        if(_solveStatusEvent.isFailure()) {
            throw CarinaUtils.convertToBizViolation(_solveStatusEvent.getMessages());
        }
    }

    protected void assertResultsInDatabase() throws AssertionCollectorException {
        LOGGER.debug("performing database assertions...");
        PersistenceTemplate pt = new PersistenceTemplate(_userContext);
        final QcResultsDatabaseAssertions assertions = new QcResultsDatabaseAssertions(getResultsModel());
        // A failure is recorded up front so that if the callback never runs,
        // checkForErrorsAndThrow still reports an error; the callback clears it before asserting.
        assertions.fail("database assertions were not performed");
        pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    assertions.clearErrors();
                    assertions.doAssert();
                } catch (AssertionCollectorException ignored) {
                    //invoked below
                }
            }
        });
        assertions.checkForErrorsAndThrow();
    }

    @Override
    public IQcModel getInputModel() {
        return checkSuccessfulSolve().getInputModel();
    }

    @Override
    public IQcModel getResultsModel() {
        return checkSuccessfulSolve().getResultsModel();
    }

    @Override
    public double getObjectiveScore() {
        return checkSuccessfulSolve().getObjectiveScore();
    }

    @Override
    public ICalculators<IQcCalculator> getCalculators() {
        return checkSuccessfulSolve().getCalculators();
    }

    /**
     * Throws IllegalStateException carrying the status messages when the solve failed. Otherwise
     * it casts the completion event, which assumes the solver produced an
     * IQcSchedulerSolveCompletionEvent.
     */
    protected IQcSchedulerSolveCompletionEvent checkSuccessfulSolve() {
        if(_solveStatusEvent.isFailure()) {
            throw new IllegalStateException("solve status indicates failure: " + _solveStatusEvent.getMessages());
        }
        return (IQcSchedulerSolveCompletionEvent) _solveStatusEvent.getCompletionEvent();
    }

    @Override
    public String toString() {
        return "QcSchedulerTestResults{" +
               "_solveContext=" + _solveContext +
               '}';
    }

    private static final Logger LOGGER = Logger.getLogger(QcSchedulerTestResults.class);

    private final UserContext _userContext;
    private final QcSchedulerSolveContext _solveContext;
    private final ISolveStatusEvent _solveStatusEvent;
}
