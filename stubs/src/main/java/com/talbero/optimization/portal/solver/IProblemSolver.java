package com.talbero.optimization.portal.solver;

import com.talbero.framework.util.BizViolation;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.api.IConfigurationProvider;
import com.talbero.optimization.portal.api.IDataProvider;
import com.talbero.optimization.portal.api.ISolveStrategy;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.Callable;

/**
 * Stand-in for the optimisation library's problem solver: only what this module calls. A solver is made of a
 * data provider, a solve strategy, a configuration provider and an optional status handler.
 */
public interface IProblemSolver extends Callable<ISolveStatusEvent> {

    /**
     * @return a builder of a solver whose parts the caller sets
     */
    static IProblemSolverBuilder newBuilder() {
        return new ProblemSolverBuilder();
    }

    /**
     * @param inDataProvider the data provider
     * @param inSolveStrategy the solve strategy
     * @param inConfigurationProvider the configuration provider
     * @return a builder of a solver of the given parts
     */
    static IProblemSolverBuilder newBuilder(final IDataProvider inDataProvider, final ISolveStrategy inSolveStrategy,
                                            final IConfigurationProvider inConfigurationProvider) {
        return new ProblemSolverBuilder()
                .setDataProvider(inDataProvider)
                .setSolveStrategy(inSolveStrategy)
                .setConfigProvider(inConfigurationProvider);
    }

    /**
     * @param inUserContext the user context to solve in
     * @param inProblemTypeId the id of a problem type defined in the database
     * @return a builder of a solver of that problem type
     */
    static IProblemSolverBuilder newBuilderFromDatabase(@Nullable final UserContext inUserContext, @NotNull final String inProblemTypeId) {
        final ProblemSolverBuilder builder = new ProblemSolverBuilder();
        builder.setProblemTypeFromDatabase(inProblemTypeId);
        builder.setUserContext(inUserContext);
        return builder;
    }

    /**
     * @param inUserContext the user context to solve in
     * @param inProblemTypeId the id of a problem type defined in the database
     * @param inSolveContext the solve context
     * @return a builder of a solver of that problem type
     */
    static IProblemSolverBuilder newBuilderFromDatabase(@Nullable final UserContext inUserContext, @NotNull final String inProblemTypeId,
                                                        @Nullable final ISolveContext inSolveContext) {
        return newBuilderFromDatabase(inUserContext, inProblemTypeId).setSolveContext(inSolveContext);
    }

    /**
     * @param inUserContext the user context to solve in
     * @param inProblemSolutionGkey the key of a problem solution defined in the database
     * @param inSolveContext the solve context
     * @return a builder of a solver of that problem solution
     */
    static IProblemSolverBuilder newBuilderFromDatabase(@Nullable final UserContext inUserContext, @NotNull final Long inProblemSolutionGkey,
                                                        @Nullable final ISolveContext inSolveContext) {
        final ProblemSolverBuilder builder = new ProblemSolverBuilder();
        builder.setProblemSolutionFromDatabase(inProblemSolutionGkey);
        builder.setUserContext(inUserContext);
        return builder.setSolveContext(inSolveContext);
    }

    /**
     * Solves in the solve context the solver was built with.
     *
     * @return the status the solve ended with
     */
    @Override
    ISolveStatusEvent call();

    /**
     * @return the status the solve ended with, in the solve context the solver was built with
     */
    ISolveStatusEvent solve();

    /**
     * @param inSolveContext the solve context
     * @return the status the solve ended with
     * @throws BizViolation if the solve cannot be started in the context
     */
    ISolveStatusEvent solve(ISolveContext inSolveContext) throws BizViolation;

    /**
     * Hands this solver to each of its parts.
     */
    void wireComponents();

    /**
     * Runs the data provider alone.
     */
    void callDataProvider();

    /**
     * Hands an event to the listeners of its type.
     *
     * @param inEvent the event
     */
    void postEvent(Object inEvent);

    /**
     * @param inListener a listener of the events this solver posts
     */
    void addEventListener(ProblemSolverEventListener<?> inListener);

    /**
     * @return the id of the problem type
     */
    String getProblemTypeId();

    /**
     * @return the user context the solver runs in
     */
    UserContext getUserContext();

    /**
     * @return the solve context
     */
    ISolveContext getSolveContext();

    /**
     * @return the messages gathered by the solver
     */
    MessageCollector getMessageCollector();

    /**
     * @return the configuration provider
     */
    IConfigurationProvider getConfigurationProvider();

    /**
     * @return the data provider
     */
    IDataProvider getDataProvider();

    /**
     * @return the name of the data provider
     */
    String getDataProviderName();

    /**
     * @return the solve strategy
     */
    ISolveStrategy getSolveStrategy();

    /**
     * @return the name of the solve strategy
     */
    String getSolveStrategyName();

    /**
     * @return the status handler, or null
     */
    AbstractSolveStatusHandler getSolveStatusHandler();

    /**
     * @return the name of the status handler, or null
     */
    String getSolveStatusHandlerName();
}
