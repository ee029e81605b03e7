/*
 * Wraps another scheduler configuration provider and overrides selected settings through named
 * entries in a per-instance optional-properties store. Each overridable getter checks for an entry
 * of the expected type and otherwise delegates to the backing provider; the remaining getters
 * always delegate. The reader component list and the calculators are taken from the backing
 * provider once, and the replace methods change those held objects. setProblemSolver may be called
 * once per instance, and that call appends the current thread's name to the output path when
 * requested, so output-path setters should run before it.
 */
package com.talbero.control.portal.optimization.qc.config;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.reader.IQcModelReaderComponent;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.configuration.Config;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * QC overrides for injecting parameters.
 * Not for production use.
 */
public class QcSchedulerTestConfigurationProvider implements IQcSchedulerConfigurationProvider {

    /**
     * The list and the calculators are captured once. With a backing provider that builds new
     * calculators on each call, this keeps one stable instance, so replacements persist across
     * getCalculators calls.
     */
    public QcSchedulerTestConfigurationProvider(IQcSchedulerConfigurationProvider inDefaults) {
        _backing = inDefaults;
        _modelReaderComponents = inDefaults.getModelReaderComponents();
        _calculators = inDefaults.getCalculators();
    }

    @Override
    public IQcCandidateMove createCandidateMove() {
        return _backing.createCandidateMove();
    }

    @Override
    public List<IQcModelReaderComponent> getModelReaderComponents() {
        return _modelReaderComponents;
    }

    @Override
    public ICalculators<IQcCalculator> getCalculators() {
        return _calculators;
    }

    @Override
    public String getConfigValue(String inKey) {
        return _backing.getConfigValue(inKey);
    }

    @Override
    public String getConfigValue(Config inConfig) {
        return _backing.getConfigValue(inConfig);
    }

    @Override
    public IProblemSolver getProblemSolver() {
        return _backing.getProblemSolver();
    }

    @Override
    public int getSyntheticCraneActivityDurationForStuckMoves(@NotNull QcMoveState inMoveState, int inTimeSpentStuck) {
        // Only an Integer-typed entry counts. When present, it replaces the whole tiered
        // computation and ignores both the move state and the time spent stuck.
        if (_overrideProperties.containsOptionalProperty(SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_STUCK_MOVES, Integer.class)) {
            return _overrideProperties.getOptionalProperty(SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_STUCK_MOVES);
        }
        return _backing.getSyntheticCraneActivityDurationForStuckMoves(inMoveState, inTimeSpentStuck);
    }

    @Override
    public int getThresholdTimeForInactiveTrolley(boolean inIsPortalTrolley) {
        // An override applies to both portal and main trolleys alike.
        if (_overrideProperties.containsOptionalProperty(THRESHOLD_TIME_FOR_INACTIVE_TROLLEYS, Integer.class)) {
            return _overrideProperties.getOptionalProperty(THRESHOLD_TIME_FOR_INACTIVE_TROLLEYS);
        }
        return _backing.getThresholdTimeForInactiveTrolley(inIsPortalTrolley);
    }

    @Override
    public int getSyntheticCraneActivityDurationForInactiveCrane() {
        if (_overrideProperties.containsOptionalProperty(SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_INACTIVE_CRANE, Integer.class)) {
            return _overrideProperties.getOptionalProperty(SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_INACTIVE_CRANE);
        }
        return _backing.getSyntheticCraneActivityDurationForInactiveCrane();
    }

    @Override
    public int getSyntheticCraneActivityDurationForWqTransition() {
        if (_overrideProperties.containsOptionalProperty(SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_WQ_TRANSITION, Integer.class)) {
            return _overrideProperties.getOptionalProperty(SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_WQ_TRANSITION);
        }
        return _backing.getSyntheticCraneActivityDurationForWqTransition();
    }

    @Override
    public boolean isFlexSequencingEnabled() {
        // Only a Boolean-typed entry is honoured; entries of any other type fall through to the
        // backing provider.
        if (_overrideProperties.containsOptionalProperty(FLEX_SEQUENCING_ENABLED, Boolean.class)) {
            return _overrideProperties.getOptionalProperty(FLEX_SEQUENCING_ENABLED);
        }
        return _backing.isFlexSequencingEnabled();
    }

    @Nullable
    @Override
    public String getProviderName() {
        return _backing.getProviderName();
    }

    @Override
    public void setProblemSolver(IProblemSolver inProblemSolver) {
        // A second call throws before the backing provider or the output path is touched.
        if (_alreadyBeenUsed) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " is only designed for one time use, a new one should be created " +
                    "each time we run the scheduler");
        }

        // The flag is set before delegating, so the instance counts as used even if the backing
        // call throws.
        _alreadyBeenUsed = true;
        _backing.setProblemSolver(inProblemSolver);

        // The thread name is applied here, so a path set after this call never gets the suffix.
        setThreadName(Thread.currentThread().getName());
    }

    public <T extends IQcCalculator> void replaceCalculator(String inNameKey, Class<T> inExpectedClass, T inReplacement) {
        // A false result from the container is turned into an IllegalStateException, so a name or
        // class that does not match fails loudly instead of being ignored.
        if (!_calculators.replaceCalculator(inNameKey, inExpectedClass, inReplacement)) {
            throw new IllegalStateException("failed to replace calculator " + inNameKey);
        }
        LOGGER.info("replaced calculator " + inNameKey + ": " + inReplacement);
    }

    /**
     * Every element that is an instance of the expected class is replaced, not just the first: two
     * matches mean two replacements. ListIterator.set needs a modifiable list, and an empty list
     * (as the base provider returns) has no matches, so the call throws.
     */
    public <T extends IQcModelReaderComponent> void replaceComponent(Class<T> inExpectedClass, T inReplacement) {
        int modCount = 0;
        ListIterator<IQcModelReaderComponent> it = _modelReaderComponents.listIterator();
        while (it.hasNext()) {
            if (inExpectedClass.isInstance(it.next())) {
                // replace if we find a match
                it.set(inReplacement);
                LOGGER.info("replaced model reader component " + inExpectedClass + " with " + inReplacement);
                modCount++;
            }
        }
        if (modCount == 0) {
            throw new IllegalStateException("failed to replace component of type: " + inExpectedClass);
        }
    }

    @Override
    public <T> T getComponent(Class<T> inClass) {
        // Searches the held list, so components swapped in by replaceComponent are found here.
        return (T) Iterables.getFirst(Iterables.filter(getModelReaderComponents(), Predicates.instanceOf(inClass)), null);
    }

    @Override
    public String getOutputPath() {
            // Only a String-typed entry is used; otherwise the backing provider's path, possibly
            // null, is returned.
            if (_overrideProperties.containsOptionalProperty(OUTPUT_PATH, String.class)) {
                return _overrideProperties.getOptionalProperty(OUTPUT_PATH);
            }
        return _backing.getOutputPath();
    }

    public void setOutputPath(String inPath) {
        setOutputPath(inPath, false);
    }

    /**
     * Both entries are stored now, but the thread-name suffix is applied only later, in
     * setProblemSolver.
     */
    public void setOutputPath(String inPath, boolean inAppendThreadName) {
        setOverrideProperty(OUTPUT_PATH, inPath);
        setOverrideProperty(OUTPUT_PATH_APPEND_THREAD, inAppendThreadName);
    }

    private void setThreadName(String inThreadName) {
        // Appends only when a String path exists and the append flag is exactly Boolean.TRUE. For
        // example, "out" on thread "worker-1" becomes "out/worker-1", and the once-only guard on
        // setProblemSolver stops it from being appended twice.
        if (_overrideProperties.containsOptionalProperty(OUTPUT_PATH, String.class) &&
                Boolean.TRUE.equals(_overrideProperties.getOptionalProperty(OUTPUT_PATH_APPEND_THREAD))) {
            String path = _overrideProperties.getOptionalProperty(OUTPUT_PATH) + "/" + inThreadName;
            setOverrideProperty(OUTPUT_PATH, path);
        }
    }

    /**
     * Every override that goes through here is also logged.
     */
    private void setOverrideProperty(String inKey, Object inValue) {
        _overrideProperties.setOptionalProperty(inKey, inValue);
        LOGGER.info("override property " + inKey + ": " + inValue);
    }

    /**
     * Writes the store directly, so unlike the other setters this override is not logged.
     */
    public void setFlexSequecing(boolean inIsFlexSequencingEnabled) {
        _overrideProperties.setOptionalProperty(FLEX_SEQUENCING_ENABLED, inIsFlexSequencingEnabled);
    }

    @Override
    public String toString() {
        // Shows only the override entries, not the backing provider.
        return "QcSchedulerTestConfigurationProvider{" +
                "_overrideProperties=" + _overrideProperties +
                '}';
    }

    @Override
    public int getSearchEngineTimeLimitSeconds() {
        if (_overrideProperties.containsOptionalProperty(SEARCH_ENGINE_TIME_LIMIT, Integer.class)) {
            return _overrideProperties.getOptionalProperty(SEARCH_ENGINE_TIME_LIMIT);
        }
        return _backing.getSearchEngineTimeLimitSeconds();
    }

    @Override
    public int getSearchEngineNumWorkers() {
        if (_overrideProperties.containsOptionalProperty(SOLVER_NUM_WORKER_THREADS, Integer.class)) {
            return _overrideProperties.getOptionalProperty(SOLVER_NUM_WORKER_THREADS);
        }
        return _backing.getSearchEngineNumWorkers();
    }

    @Override
    public int getMaxNumberOfVisibleMoves() {
        if (_overrideProperties.containsOptionalProperty(VISIBLE_MOVES, Integer.class)) {
            return _overrideProperties.getOptionalProperty(VISIBLE_MOVES);
        }
        return _backing.getMaxNumberOfVisibleMoves();
    }

    @Override
    public int getMinPlatformTransitionTime() {
        if (_overrideProperties.containsOptionalProperty(MIN_PLATFORM_TRANSITION_TIME, Integer.class)) {
            return _overrideProperties.getOptionalProperty(MIN_PLATFORM_TRANSITION_TIME);
        }
        return _backing.getMinPlatformTransitionTime();
    }

    @Override
    public int getSyntheticCraneActivityDurationForBypassedMoves() {
        if (_overrideProperties.containsOptionalProperty(SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_BYPASSED_MOVES, Integer.class)) {
            return _overrideProperties.getOptionalProperty(SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_BYPASSED_MOVES);
        }
        return _backing.getSyntheticCraneActivityDurationForBypassedMoves();
    }

    @Override
    public int getThresholdTimeForStuckMoves(@NotNull QcMoveState inMoveState) {
        // When the backing provider is the base class, overriding this threshold does not move the
        // first tier of the stuck-move duration, because the base calls its own threshold method
        // rather than this wrapper's.
        if (_overrideProperties.containsOptionalProperty(THRESHOLD_TIME_FOR_STUCK_MOVES, Integer.class)) {
            return _overrideProperties.getOptionalProperty(THRESHOLD_TIME_FOR_STUCK_MOVES);
        }
        return _backing.getThresholdTimeForStuckMoves(inMoveState);
    }

    @Override
    public int getModelHorizon() {
        // This and the getters below have no override keys and always return the backing
        // provider's values.
        return _backing.getModelHorizon();
    }

    @Override
    public boolean ignoreEstimatedMoveTimes(boolean inIsDoubleBankingMode) {
        return _backing.ignoreEstimatedMoveTimes(inIsDoubleBankingMode);
    }

    @Override
    public int getDefaultIdleQueueStartTime(boolean inIsDoubleBankingMode) {
        return _backing.getDefaultIdleQueueStartTime(inIsDoubleBankingMode);
    }

    @Override
    public int getDefaultDispatchedTransportArrivalTime(ITransportArrival.ArrivalState inArrivalState, boolean inIsDischarge) {
        return _backing.getDefaultDispatchedTransportArrivalTime(inArrivalState, inIsDischarge);
    }

    @Override
    public int getDefaultUndispatchedTransportArrivalTime(boolean inIsDischarge) {
        return _backing.getDefaultUndispatchedTransportArrivalTime(inIsDischarge);
    }

    @Override
    public int getDefaultTransportArrivalTimeForStuckMoves(boolean inIsDischarge) {
        return _backing.getDefaultTransportArrivalTimeForStuckMoves(inIsDischarge);
    }

    /**
     * Stored under the same key that getSearchEngineTimeLimitSeconds checks, as an Integer through
     * autoboxing.
     */
    public void setSearchEngineTimeLimit(int inTimeLimitSeconds) {
        setOverrideProperty(SEARCH_ENGINE_TIME_LIMIT, inTimeLimitSeconds);
    }

    public void setSearchEngineNumWorkerThreads(int inNumWorkerThreads) {
        setOverrideProperty(SOLVER_NUM_WORKER_THREADS, inNumWorkerThreads);
    }

    public void setMaxNumberOfVisibleMoves(int inVisibleMoves) {
        setOverrideProperty(VISIBLE_MOVES, inVisibleMoves);
    }

    private static final Logger LOGGER = Logger.getLogger(QcSchedulerTestConfigurationProvider.class);

    /**
     * These keys exist only inside this class, so overrides can come only from the setters shown
     * here.
     */
    private static final String OUTPUT_PATH_APPEND_THREAD = "OUTPUT_PATH_APPEND_THREAD";
    private static final String OUTPUT_PATH = "OUTPUT_PATH";

    private static final String SEARCH_ENGINE_TIME_LIMIT = "SEARCH_ENGINE_TIME_LIMIT";
    private static final String SOLVER_NUM_WORKER_THREADS = "SOLVER_NUM_WORKER_THREADS";
    private static final String VISIBLE_MOVES = "VISIBLE_MOVES";
    private static final String MIN_PLATFORM_TRANSITION_TIME = "MIN_PLATFORM_TRANSITION_TIME";
    private static final String SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_BYPASSED_MOVES = "SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_BYPASSED_MOVES";
    private static final String SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_STUCK_MOVES = "SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_STUCK_MOVES";
    private static final String THRESHOLD_TIME_FOR_STUCK_MOVES = "THRESHOLD_TIME_FOR_STUCK_MOVES";
    private static final String THRESHOLD_TIME_FOR_INACTIVE_TROLLEYS = "THRESHOLD_TIME_FOR_INACTIVE_TROLLEYS";
    private static final String SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_INACTIVE_CRANE = "SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_INACTIVE_CRANE";
    private static final String SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_WQ_TRANSITION = "SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_WQ_TRANSITION";
    private static final String FLEX_SEQUENCING_ENABLED = "FLEX_SEQUENCING_ENABLED";

    private final IQcSchedulerConfigurationProvider _backing;
    private final List<IQcModelReaderComponent> _modelReaderComponents;
    private final ICalculators<IQcCalculator> _calculators;

    /**
     * Set by the first setProblemSolver call and never cleared, which makes each instance
     * single-use.
     */
    private boolean _alreadyBeenUsed;

    /**
     * Each wrapper has its own store, so overrides never leak between instances.
     */
    private final IOptionalProperties _overrideProperties = new BasicOptionalProperties();
}
