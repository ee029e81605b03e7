/*
 * Collects usage examples that assemble a problem solver or a solver client through the
 * IProblemSolver builders. Some load the stored problem solution for a problem type id, and others
 * build it in memory from a solve strategy and data provider given as objects, script paths or
 * mocks. Client examples start the client and wait on it as a Future through awaitFuture, which
 * bounds the wait and cancels on timeout or interrupt. Solver examples invoke the solver directly
 * or through a PersistenceTemplate. getUserContext returns null, so the examples that use it pass
 * a null context to the builders.
 */
package com.talbero.control.portal.optimization;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.ICheDispatchDataProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.optimization.portal.api.IDataProvider;
import com.talbero.optimization.portal.api.ISolveStrategy;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;

/**
 * This example class shows how to build {@link com.talbero.optimization.portal.solver.IProblemSolver} and
 * {@link com.talbero.optimization.portal.solver.IProblemSolverClient}.
 */

public class ProblemSolverExamples {



    /**
     * Shows how to reconstruct a client from database. Uses the system-provided problem solution
     * for the ASC_IDR_SCHEDULER problem type.
     *
     * @throws Exception
     */
    public void testCreateClientFromDatabase() throws Exception {
        // Loads the system-provided problem solutions before the builder looks up the stored
        // solution for the ASC_IDR_SCHEDULER type id.
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        final UserContext userContext = getUserContext();
        final AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(0L);
        final IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(
                userContext, ControlProblemTypeEnum.ASC_IDR_SCHEDULER.getId(), solveContext).buildClient();
        client.start();
        // Waits at most 10 seconds for the client's result; on timeout the client is cancelled and
        // the TimeoutException is rethrown.
        final ISolveStatusEvent e = awaitFuture(client, 10, TimeUnit.SECONDS);
    }

    private void testCreateSolverFromDatabase() throws Exception {
        final UserContext userContext = getUserContext();
        IProblemSolver solver = IProblemSolver.newBuilderFromDatabase(userContext, ControlProblemTypeEnum.CHE_DISPATCHER.getId()).buildProblemSolver();
        // The solver is a callable; here it runs through a PersistenceTemplate for the user
        // context rather than being called directly as in testInMemoryProblemSolver.
        final ISolveStatusEvent e = new PersistenceTemplate<>(userContext).invokeCallable(solver).throwIfError().getResult();
    }

    private void testCreateSolverWithGroovy() {
        // The strategy and the data provider come from Groovy script paths instead of the
        // database, and the problem type is free text.
        IProblemSolver.newBuilder().
                setProblemType("my problem").
                setSolveStrategyFromPath("extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy").
                setDataProviderFromPath("extension/system/asc/id/AscidSchedulerDataProvider.groovy").
                setUserContext(getUserContext()).
                setSolveContext(new AscSchedulerSolveContext(0L)).
                buildProblemSolver();
    }

    private void testOverrideConfigProvider() {
        final ICheDispatchConfigurationProvider configProvider = new TestCheDispatchConfigurationProvider();
        // 60 * 1000L is 60000 milliseconds, one minute, set on the test provider before it is
        // handed to the builder.
        configProvider.setWaitTimeForOutboundMovesToCoupledCarryChe(60 * 1000L); //1 min
        IProblemSolver.newBuilderFromDatabase(getUserContext(), ControlProblemTypeEnum.CHE_DISPATCHER.getId()).
                setConfigProvider(configProvider).
                buildProblemSolver();
    }

    private void testProblemSolverWithMocks() throws Exception {
        final ICheDispatchDataProvider dataProvider = EasyMock.createMock(ICheDispatchDataProvider.class);
        // The mock expects getWorkQueueName to be called at least once with any AscMove and
        // answers myWorkQueue; verify at the end fails if the solve never called it.
        EasyMock.expect(dataProvider.getWorkQueueName((AscMove) EasyMock.anyObject())).andReturn("myWorkQueue").atLeastOnce();
        // Replay switches the mock from recording expectations to answering calls, so it must come
        // before the client is built and started.
        EasyMock.replay(dataProvider);
        final IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(getUserContext(), ControlProblemTypeEnum.CHE_DISPATCHER.getId()).setDataProvider(dataProvider).buildClientAndStart();
        final ISolveStatusEvent e = awaitFuture(client, 10, TimeUnit.SECONDS);
        EasyMock.verify(dataProvider);
    }

    /**
     * This method sets up a "partially mocked" instance of {@link com.talbero.optimization.portal.api.IDataProvider} so that
     * the tests narrowly focus on just one simple thing they need to test, while the rest of methods are automatically
     * "exempt" from the testing. Or, in other words, remain "mock expectation-free"
     *
     * In this test we only check if shouldAscRepositionForOutboundMove is called and return false only once.
     * The rest of external communication works via the implementation provided by the groovy script.
     *
     * @throws Exception
     */
    private void testProblemSolverPartialMock() throws Exception {
        final GroovyHelper dataProvider = GroovyHelper.create(
                "extension/system/dispatch/CheDispatchDataProvider.groovy", new String[]{"shouldAscRepositionForOutboundMove"});
        // The expectation accepts any two arguments, returns false, and allows exactly one call,
        // which verify later checks.
        dataProvider.expect("shouldAscRepositionForOutboundMove", new Object[]{EasyMock.anyObject(), EasyMock.anyObject()}).andReturn(false).once();
        dataProvider.replay();
        // The helper is exposed as ICheDispatchDataProvider so the builder can take it like any
        // other data provider.
        final IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(getUserContext(), ControlProblemTypeEnum.CHE_DISPATCHER.getId()).setDataProvider(dataProvider.as(ICheDispatchDataProvider.class)).buildClientAndStart();
        final ISolveStatusEvent e = awaitFuture(client, 10, TimeUnit.SECONDS);
        dataProvider.verify();
    }

    private void testInMemoryProblemSolver() {
        // Nice mocks return default values such as null, 0 or false for calls without
        // expectations, so no expectations are recorded here.
        final ISolveStrategy solveStrategy = EasyMock.createNiceMock(ISolveStrategy.class);
        final IDataProvider dataProvider = EasyMock.createNiceMock(IDataProvider.class);
        EasyMock.replay(solveStrategy, dataProvider);
        final IProblemSolver solver = IProblemSolver.newBuilder().setProblemType("my problem").setSolveStrategy(solveStrategy).setDataProvider(dataProvider).buildProblemSolver();
        // Runs the solve on the calling thread; no client or future is involved.
        solver.call();
    }

    /**
     * Returns the future's result, or rethrows its failure after logging it.
     */
    private <T> T awaitFuture(final Future<T> inFuture, final long inTimeout, final TimeUnit inTimeUnit) throws TimeoutException, InterruptedException {
        try {
            return inFuture.get(inTimeout, inTimeUnit);
        } catch (ExecutionException e) {
            // The ExecutionException only wraps the failure thrown by the task, so its cause is
            // logged before being rethrown unchecked.
            LOGGER.error("ProblemSolverClient terminated in exception", e.getCause());
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            // Cancelling with true interrupts the task if it is running, so the solve does not
            // keep going after the caller gives up.
            inFuture.cancel(true);
            LOGGER.error("timed out, issuing cancel request", e);
            throw e;
        } catch (InterruptedException e) {
            inFuture.cancel(true);
            // Restores the interrupt flag that throwing InterruptedException cleared, so callers
            // further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    private UserContext getUserContext() {
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(ProblemSolverExamples.class);

}
