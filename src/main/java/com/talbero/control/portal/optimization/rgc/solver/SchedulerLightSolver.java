/*
 * Runs one problem solve on its own single-thread executor and waits up to TIMEOUT seconds for the
 * resulting status event. The data provider, strategy, config provider and problem type come from
 * the constructor; any left null are read from the solve context's properties. solve starts a
 * SolveTask, which reads each named resource's bytes, wraps them as extensions, builds an
 * IProblemSolver under the system user context and runs it. The resolved names stay in fields, so
 * later solve calls on the same instance reuse the values from the first call.
 */
package com.talbero.control.portal.optimization.rgc.solver;

import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.optimization.OptimizationPropertyKeys;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ProblemSolverExtensionBean;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.io.Resource;

public class SchedulerLightSolver implements ISchedulerSolver {

    public SchedulerLightSolver() {

    }

    /**
     * Constructor that receives specific data/strategy/config providers and problem to solve.
     */
    public SchedulerLightSolver(final String inDataProvider, final String inStrategy,
                               final String inConfigurationProvider, final String inProblemType) {

        // The delegated no-argument constructor does nothing, so the four fields hold exactly the
        // given arguments.
        this();
        _dataProvider = inDataProvider;
        _strategy = inStrategy;
        _configurationProvider = inConfigurationProvider;
        _problemToSolve = inProblemType;
    }

    @Override
    @Nullable
    public ISolveStatusEvent solve(final ISolveContext inSolveContext) throws BizViolation {
        // Only null names are filled from the context, so names passed to the constructor win.
        // These casts run outside the try block, so a non-String property throws
        // ClassCastException directly instead of being wrapped in a BizViolation.
        if (_dataProvider == null) {
            _dataProvider = (String) inSolveContext.getProperty("DATA_PROVIDER");
        }
        if (_strategy == null) {
            _strategy = (String) inSolveContext.getProperty("SOLVE_STRATEGY");
        }
        if (_configurationProvider == null) {
            _configurationProvider = (String) inSolveContext.getProperty("CONFIG_PROVIDER");
        }
        if (_problemToSolve == null) {
            _problemToSolve = (String) inSolveContext.getProperty("PROBLEM_TO_SOLVE");
        }
        ISolveStatusEvent statusEvent = null;
        try {
            solveInternal(inSolveContext);
            // get blocks for at most TIMEOUT seconds. A timeout, an interruption, or an
            // ExecutionException wrapping a task failure such as UncheckedIOException from a
            // resource read all reach the catch below. On timeout nothing cancels the task, so it
            // keeps running on its thread after solve has thrown.
            statusEvent = _futureSolution.get(TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            // This also wraps a NullPointerException from solveInternal when the problem type is
            // null in both the constructor and the context.
            throw BizViolation.create(OptimizationPropertyKeys.ERROR_SOLVE_FAILURE_WITH_MESSAGE, e, null, null, null);
        }
        return statusEvent;
    }

    /**
     * An IOException while reading is rethrown unchecked, so a missing or unreadable file fails
     * the solve instead of building the extension with no content.
     */
    private static byte[] readFromFile(String inFile) {
        LOGGER.debug("Loading Resource File " + inFile);
        try {
            Resource resource = ResourceUtils.loadResource(inFile);
            try (InputStream stream = resource.getInputStream()) {
                // The whole resource is read into memory, and try-with-resources closes the stream
                // even when reading fails.
                return IOUtils.toByteArray(stream);
            }
        } catch (IOException ioe) {
            throw new UncheckedIOException("Unable to read resource file " + inFile, ioe);
        }
    }

    private void solveInternal(@Nullable ISolveContext inSolveContext) {

        Callable<ISolveStatusEvent> solveTaskCallable = new SolveTask(inSolveContext);

        // Worker threads are named from the lowercased problem type.
        ThreadFactory threadFactory = new NamedThreadFactory(Executors.defaultThreadFactory(), _problemToSolve.toLowerCase());
        // A new executor with exactly one thread and an unbounded queue is created for every
        // solve, so each solve gets its own thread.
        ExecutorService executor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                threadFactory);
        // The Future is kept in a field that solve reads right after this method returns.
        _futureSolution = executor.submit(solveTaskCallable);
        // shutdown still lets the submitted task run to completion and then lets the thread end,
        // so no executor outlives the solve; it does not cancel the task.
        executor.shutdown();
    }

    private class SolveTask implements Callable<ISolveStatusEvent> {

        SolveTask(ISolveContext inSolveContext) {
            this._solveContext = inSolveContext;
        }

        @Override
        public ISolveStatusEvent call() throws BizViolation {
            // The solve runs under the system user context, not under the calling user's context.
            UserContext userContext = UserContextUtils.getSystemUserContext();

            // Each name is used both as the extension name and as the resource path read for its
            // content. Reads happen in order, so the first failing read stops the task before the
            // solver is built.
            IExtension dataProviderExtension = new ProblemSolverExtensionBean(_dataProvider, readFromFile(_dataProvider), ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum.DATA_PROVIDER);
            IExtension solveStrategyExtension = new ProblemSolverExtensionBean(_strategy, readFromFile(_strategy), ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum.SOLVE_STRATEGY);
            IExtension configProviderExtension = new ProblemSolverExtensionBean(_configurationProvider, readFromFile(_configurationProvider), ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum.CONFIG_PROVIDER);

            IProblemSolver solver = IProblemSolver.newBuilder()
                    .setUserContext(userContext)
                    .setProblemType(_problemToSolve)
                    .setDataProviderFromExtension(dataProviderExtension)
                    .setSolveStrategyFromExtension(solveStrategyExtension)
                    .setConfigProviderFromExtension(configProviderExtension)
                    .setSolveContext(_solveContext)
                    .buildProblemSolver();

            // The solver runs synchronously on the worker thread, and its return value becomes the
            // result of the Future that solve waits on.
            return solver.call();
        }

        private final ISolveContext _solveContext;
    }

    /**
     * Protected, so subclasses can preset these names before solve reads them; once set, solve no
     * longer takes the matching values from the context.
     */
    protected String _dataProvider;
    protected String _strategy;
    protected String _configurationProvider;
    protected String _problemToSolve;

    private volatile Future<ISolveStatusEvent> _futureSolution;

    private static final Logger LOGGER = Logger.getLogger(SchedulerLightSolver.class);
    private static final int TIMEOUT = 300; // seconds
}
