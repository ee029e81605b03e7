package com.talbero.optimization.portal.solver;

import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.api.IConfigurationProvider;
import com.talbero.optimization.portal.api.IDataProvider;
import com.talbero.optimization.portal.api.ISolveStrategy;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.portal.solver.events.SolveStatusEvent;
import org.apache.log4j.Logger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the optimisation library's problem solver: holds its parts and hands events to its listeners.
 * Solving a problem type needs the host's licence of that problem type and its code extensions; this stand-in's
 * licence check answers "not licensed", so a solve ends in {@link ISolveStatusEvent.SolveStatusCode#FAILURE} with
 * the licence error among the solver's messages, and no part is run.
 */
public class BasicProblemSolver implements IProblemSolver {

    /** The key of the message telling that a problem type or one of its code extensions is not licensed. */
    private static final PropertyKey ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT =
            PropertyKeyFactory.valueOf("ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT");

    private static final Logger LOGGER = Logger.getLogger(BasicProblemSolver.class);

    BasicProblemSolver(final String inProblemTypeId, final boolean inFromDatabase, final UserContext inUserContext,
                       final ISolveContext inSolveContext, final IConfigurationProvider inConfigProvider,
                       final IDataProvider inDataProvider, final String inDataProviderName,
                       final ISolveStrategy inSolveStrategy, final String inSolveStrategyName,
                       final AbstractSolveStatusHandler inStatusHandler, final String inStatusHandlerName) {
        _problemTypeId = inProblemTypeId;
        _fromDatabase = inFromDatabase;
        _userContext = inUserContext;
        _solveContext = inSolveContext;
        _configProvider = inConfigProvider;
        _dataProvider = inDataProvider;
        _dataProviderName = inDataProviderName;
        _solveStrategy = inSolveStrategy;
        _solveStrategyName = inSolveStrategyName;
        _statusHandler = inStatusHandler;
        _statusHandlerName = inStatusHandlerName;
    }

    /**
     * @param inProblemSolutionGkey the key of the problem solution in the database the solver was built of, or null
     */
    void setProblemSolutionGkey(final Long inProblemSolutionGkey) {
        _problemSolutionGkey = inProblemSolutionGkey;
    }

    /** {@inheritDoc} */
    @Override
    public ISolveStatusEvent call() {
        return solve();
    }

    /** {@inheritDoc} */
    @Override
    public ISolveStatusEvent solve() {
        try {
            return solve(_solveContext);
        } catch (BizViolation e) {
            throw BizFailure.wrap(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public ISolveStatusEvent solve(final ISolveContext inSolveContext) throws BizViolation {
        final long startMillis = System.currentTimeMillis();
        if (inSolveContext != null) {
            _solveContext = inSolveContext;
        }
        // The licence check answers "not licensed": the solve fails and none of the parts is run.
        checkLicence();
        final SolveStatusEvent statusEvent = new SolveStatusEvent(_messages, ISolveStatusEvent.SolveStatusCode.FAILURE, null);
        statusEvent.setRuntimeMillis(System.currentTimeMillis() - startMillis);
        postEvent(statusEvent);
        return statusEvent;
    }

    /** {@inheritDoc} */
    @Override
    public void wireComponents() {
        if (_configProvider != null) {
            _configProvider.setProblemSolver(this);
        }
        if (_dataProvider != null) {
            _dataProvider.setProblemSolver(this);
        }
        if (_solveStrategy != null) {
            _solveStrategy.setProblemSolver(this);
        }
        if (_statusHandler != null) {
            _statusHandler.setProblemSolver(this);
        }
    }

    /**
     * Runs the data provider alone, once the licence check lets it.
     *
     * @throws BizFailure as the licence check answers "not licensed"
     */
    @Override
    public void callDataProvider() {
        if (!checkLicence()) {
            throw BizFailure.create(ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT, null, _problemTypeId);
        }
        _dataProvider.initialize();
    }

    /** {@inheritDoc} */
    @Override
    public void postEvent(final Object inEvent) {
        for (ProblemSolverEventListener<?> listener : _listeners) {
            if (accepts(listener, inEvent)) {
                deliver(listener, inEvent);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addEventListener(final ProblemSolverEventListener<?> inListener) {
        _listeners.add(inListener);
    }

    /** {@inheritDoc} */
    @Override
    public String getProblemTypeId() {
        return _problemTypeId;
    }

    /** {@inheritDoc} */
    @Override
    public UserContext getUserContext() {
        return _userContext;
    }

    /** {@inheritDoc} */
    @Override
    public ISolveContext getSolveContext() {
        return _solveContext;
    }

    /** {@inheritDoc} */
    @Override
    public MessageCollector getMessageCollector() {
        return _messages;
    }

    /** {@inheritDoc} */
    @Override
    public IConfigurationProvider getConfigurationProvider() {
        return _configProvider;
    }

    /** {@inheritDoc} */
    @Override
    public IDataProvider getDataProvider() {
        return _dataProvider;
    }

    /** {@inheritDoc} */
    @Override
    public String getDataProviderName() {
        return _dataProviderName;
    }

    /** {@inheritDoc} */
    @Override
    public ISolveStrategy getSolveStrategy() {
        return _solveStrategy;
    }

    /** {@inheritDoc} */
    @Override
    public String getSolveStrategyName() {
        return _solveStrategyName;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractSolveStatusHandler getSolveStatusHandler() {
        return _statusHandler;
    }

    /** {@inheritDoc} */
    @Override
    public String getSolveStatusHandlerName() {
        return _statusHandlerName;
    }

    /**
     * The licence check of the problem type and its code extensions. It answers "not licensed" and records the
     * licence error among the solver's messages.
     *
     * @return false
     */
    private boolean checkLicence() {
        LOGGER.error("problem type " + _problemTypeId + (_problemSolutionGkey != null ? " of problem solution " + _problemSolutionGkey : "")
                + (_fromDatabase ? " (from the database)" : "") + " is not licensed");
        if (!_messages.containsMessage(ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT)) {
            _messages.appendMessage(MessageLevel.SEVERE, ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT,
                    "problem type {0} or one of its code extensions is not licensed", _problemTypeId);
        }
        return false;
    }

    /**
     * @return true if the type argument the listener's class gives {@link ProblemSolverEventListener} admits the
     * event; a listener whose class names no such argument gets every event
     */
    private static boolean accepts(final ProblemSolverEventListener<?> inListener, final Object inEvent) {
        Class<?> type = inListener.getClass();
        while (type != null && type != ProblemSolverEventListener.class) {
            final Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == ProblemSolverEventListener.class) {
                final Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    return ((Class<?>) argument).isInstance(inEvent);
                }
                if (argument instanceof ParameterizedType && ((ParameterizedType) argument).getRawType() instanceof Class) {
                    return ((Class<?>) ((ParameterizedType) argument).getRawType()).isInstance(inEvent);
                }
                return true;
            }
            type = type.getSuperclass();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(final ProblemSolverEventListener<?> inListener, final Object inEvent) {
        final ProblemSolverEventListener<Object> listener = (ProblemSolverEventListener<Object>) inListener;
        if (listener.isAsynchronous()) {
            CompletableFuture.runAsync(() -> listener.onEvent(inEvent));
        } else {
            listener.onEvent(inEvent);
        }
    }

    private final String _problemTypeId;
    private final boolean _fromDatabase;
    private Long _problemSolutionGkey;
    private final UserContext _userContext;
    private ISolveContext _solveContext;
    private final IConfigurationProvider _configProvider;
    private final IDataProvider _dataProvider;
    private final String _dataProviderName;
    private final ISolveStrategy _solveStrategy;
    private final String _solveStrategyName;
    private final AbstractSolveStatusHandler _statusHandler;
    private final String _statusHandlerName;
    private final MessageCollector _messages = MessageCollectorFactory.createMessageCollector();
    private final List<ProblemSolverEventListener<?>> _listeners = new CopyOnWriteArrayList<>();
}
