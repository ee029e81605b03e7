/*
 * Wraps another IRtgSequencerConfigProvider so tests can change selected solver settings. Each
 * overridable getter looks up its TypedKey in the shared _overrides map and asks the backing
 * provider only when no override was set, while the matching setters write into that map. Members
 * with no override key, such as the configuration lookups, problem solver, component name and
 * strategy or profile names, go straight to the backing provider. The data provider component list
 * is fetched once at construction, and the replace, remove and insert helpers edit that list in
 * place, so later getDataProviderComponents calls see the edits. CHE pool names and the two
 * arrival thresholds never come from the backing provider, and setProblemSolver may be called at
 * most once per instance.
 */
package com.talbero.control.portal.optimization.rtg.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.control.business.rtg.reader.IRtgDataProviderComponent;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test-friendly config provider which delegates to a backing provider, and exposes setter methods to allow
 * overriding a limited set of config parameters.
 */
public class RtgSequencerTestConfigProvider implements IRtgSequencerConfigProvider {

	/**
	 * Used only by replaceComponent to log each swap.
	 */
	private static final Logger LOGGER = Logger.getLogger(RtgSequencerTestConfigProvider.class);

	/**
	 * Keys into _overrides, one per overridable setting; a getter whose key has no entry falls
	 * back to the backing provider.
	 */
	private static final TypedKey<Integer> ASCDRT = TypedKey.integerKey("ASCDRT").avoidKeyCollisions();
	private static final TypedKey<Boolean> LADEN_ALLOWED = TypedKey.booleanKey("LADEN_ALLOWED").avoidKeyCollisions();
	private static final TypedKey<Boolean> ASYNC_SPLITTING_IN_USE = TypedKey.booleanKey("ASYNC_SPLITTING_IN_USE")
			.avoidKeyCollisions();
	private static final TypedKey<Boolean> MIXED_SEQUENCING = TypedKey.booleanKey("MIXED_SEQUENCING").avoidKeyCollisions();
	private static final TypedKey<Long> MINIMUM_CRANE_SAFETY_DISTANCE_CM = TypedKey.longKey("MINIMUM_CRANE_SAFETY_DISTANCE_CM")
			.avoidKeyCollisions();
	private static final TypedKey<Long> TIME_HORIZON_SECS = TypedKey.longKey("TIME_HORIZON_SECS").avoidKeyCollisions();
	private static final TypedKey<Long> ROADTRUCK_DELAY_HORIZON_MINS = TypedKey.longKey("ROADTRUCK_DELAY_HORIZON_MINS").avoidKeyCollisions();
	private static final TypedKey<Long> MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT = TypedKey.longKey("MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT").avoidKeyCollisions();
	private static final TypedKey<Long> MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT = TypedKey.longKey("MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT").avoidKeyCollisions();
	/**
	 * Built with TypedKey.create and the raw Map class because a class literal cannot carry the
	 * String and Double type arguments.
	 */
	private static final TypedKey<Map<String, Double>> OBJECTIVE_OVERRIDE_MAP = TypedKey.create("OBJECTIVE_OVERRIDE_MAP", Map.class);
	private static final TypedKey<Boolean> WI_QUERY_RESTRICTED_BY_CHE_ZONE = TypedKey.booleanKey("WI_QUERY_RESTRICTED_BY_CHE_ZONE")
			.avoidKeyCollisions();
	private static final TypedKey<Long> SEARCH_RUNTIME_MILLIS = TypedKey.longKey("SEARCH_RUNTIME_MILLIS")
			.avoidKeyCollisions();
	private static final TypedKey<Integer> MAX_ECN4_JOBS = TypedKey.integerKey("MAX_ECN4_JOBS").avoidKeyCollisions();
	private static final TypedKey<Integer> SEARCH_THREAD_COUNT = TypedKey.integerKey("SEARCH_THREAD_COUNT")
			.avoidKeyCollisions();
	private static final TypedKey<Boolean> PERSISTENT_ORDERING_ENABLED = TypedKey.booleanKey("PERSISTENT_ORDERING_ENABLED")
			.avoidKeyCollisions();
	private static final TypedKey<Boolean> OFFLINE_CRANE_OBSTACLES = TypedKey.booleanKey("OFFLINE_CRANE_OBSTACLES")
			.avoidKeyCollisions();
	private static final TypedKey<Boolean> SEND_LANE_CHANGE_PLAN_DISPATCH_MESSAGE = TypedKey.booleanKey("SEND_LANE_CHANGE_PLAN_DISPATCH_MESSAGE")
			.avoidKeyCollisions();
	private static final TypedKey<Boolean> CHE_LIVE_POSITION_CACHE_ENABLED = TypedKey.booleanKey("CHE_LIVE_POSITION_CACHE_ENABLED")
			.avoidKeyCollisions();
	private static final TypedKey<Long> VESSEL_LOAD_EMT_DIFFERENCE_THRESHOLD = TypedKey.longKey("VESSEL_LOAD_EMT_DIFFERENCE_THRESHOLD")
			.avoidKeyCollisions();
	private static final TypedKey<Long> VESSEL_DISCHARGE_EMT_DIFFERENCE_THRESHOLD = TypedKey.longKey("VESSEL_DISCHARGE_EMT_DIFFERENCE_THRESHOLD")
			.avoidKeyCollisions();
	/**
	 * Flips from false to true on the first setProblemSolver call; compareAndSet makes the check
	 * and the flip one atomic step, so two racing calls cannot both pass.
	 */
	final AtomicBoolean _alreadyUsed = new AtomicBoolean();
	final IRtgSequencerConfigProvider _backing;
	/**
	 * The list object the backing provider returned when this wrapper was built; the component
	 * helpers mutate it in place, so it must be modifiable for them to work, and the backing
	 * provider is not asked for it again.
	 */
	private final List<IRtgDataProviderComponent> _dataProviderComponents;
	/**
	 * Starts empty and is replaced wholesale by setRtgChePoolNames; the backing provider's pool
	 * names are never consulted.
	 */
	private Set<String> _rtgChePoolNames;
	/**
	 * Override values keyed by the TypedKey constants above; a key has an entry only after its
	 * setter has been called.
	 */
	private final TypedMap _overrides = TypedMap.create();

	public RtgSequencerTestConfigProvider(IRtgSequencerConfigProvider inBacking) {
		_backing = inBacking;
		_dataProviderComponents = inBacking.getDataProviderComponents();
		_rtgChePoolNames = Sets.newHashSet();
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
	public boolean isTransactionRequired() {
		return _backing.isTransactionRequired();
	}

	@Override
	public void setProblemSolver(final IProblemSolver inProblemSolver) {
		// A second call throws IllegalStateException before reaching the backing provider, so one
		// wrapper can be handed to only one problem solver.
		Preconditions.checkState(_alreadyUsed.compareAndSet(false, true), "cannot use config provider twice");
		_backing.setProblemSolver(inProblemSolver);
	}

	@Override
	public IProblemSolver getProblemSolver() {
		return _backing.getProblemSolver();
	}

	@Nullable
	@Override
	public String getComponentName() {
		return _backing.getComponentName();
	}

	@Override
	public List<IRtgDataProviderComponent> getDataProviderComponents() {
		// Returns the field itself rather than a copy, so callers see edits made by
		// replaceComponent, removeComponent and the insert helpers.
		return _dataProviderComponents;
	}

	@NotNull
	@Override
	public Set<String> getChePoolNames() {
		return _rtgChePoolNames;
	}

	public void setRtgChePoolNames(final Set<String> inRtgChePoolNames) {
		// Stores the caller's set reference, so later changes the caller makes to that set show
		// through getChePoolNames.
		_rtgChePoolNames = inRtgChePoolNames;
	}

	@Override
	public int getAscdrtParameter() {
		// orElseGet takes a supplier, so the backing provider is called only when no override
		// exists; for example, after setAscdrtParameter(3) this returns 3 without touching the
		// backing value.
		return _overrides.findResourceOptional(ASCDRT).orElseGet(_backing::getAscdrtParameter);
	}

	@Override
	public boolean isLadenGantryAllowed() {
		return _overrides.findResourceOptional(LADEN_ALLOWED).orElseGet(_backing::isLadenGantryAllowed);
	}

	public void setAscdrtParameter(final int inValue) {
		_overrides.putValue(ASCDRT, inValue);
	}

	public void setIsLadenGantryAllowed(final boolean inValue) {
		_overrides.putValue(LADEN_ALLOWED, inValue);
	}

	@Override
	public boolean isAsyncSplittingUsedInbound() {
		return _overrides.findResourceOptional(ASYNC_SPLITTING_IN_USE).orElseGet(_backing::isAsyncSplittingUsedInbound);
	}

	public void setAsyncSplittingUsedInbound(final boolean inValue) {
		_overrides.putValue(ASYNC_SPLITTING_IN_USE, inValue);
	}

	/**
	 * No override key exists for this flag, so it always reflects the backing provider.
	 */
	@Override
	public boolean isDispatchAllowedForTruckInTz() {
		return _backing.isDispatchAllowedForTruckInTz();
	}

	@Override
	public boolean isPersistentOrderingEnabled() {
		return _overrides.findResourceOptional(PERSISTENT_ORDERING_ENABLED).orElseGet(_backing::isPersistentOrderingEnabled);
	}

	@Override
	public String getActiveStrategyName() {
		return _backing.getActiveStrategyName();
	}

	@Override
	public String getActiveProfileName() {
		return _backing.getActiveProfileName();
	}

	public void setPersistentOrderingEnabled(final boolean inEnabled) {
		_overrides.putValue(PERSISTENT_ORDERING_ENABLED, inEnabled);
	}

	@Override
	public boolean isOfflineCraneAnObstacle() {
		return _overrides.findResourceOptional(OFFLINE_CRANE_OBSTACLES).orElseGet(_backing::isOfflineCraneAnObstacle);
	}

	public void setOfflineCranesAsObstacles(final boolean inOfflineCranesAsObstacles) {
		_overrides.putValue(OFFLINE_CRANE_OBSTACLES, inOfflineCranesAsObstacles);
	}

	public void setMixedSequencingEnabled(final boolean inEnabled) {
		_overrides.putValue(MIXED_SEQUENCING, inEnabled);
	}

	@Override
	public boolean isMixedSequencingEnabled() {
		return _overrides.findResourceOptional(MIXED_SEQUENCING).orElseGet(_backing::isMixedSequencingEnabled);
	}

	public void setMinimumCraneSafetyDistance(final long inMinimumCraneSafetyDistance) {
		_overrides.putValue(MINIMUM_CRANE_SAFETY_DISTANCE_CM, inMinimumCraneSafetyDistance);
	}

	@Override
	public long getCraneMinimumSeparationDistanceCm() {
		// Like the other getters, this one asks the backing provider when there is no override.
		return _overrides.findResourceOptional(MINIMUM_CRANE_SAFETY_DISTANCE_CM).orElseGet(_backing::getCraneMinimumSeparationDistanceCm);
	}

	@Override
	public long getTimeHorizonSeconds() {
		return _overrides.findResourceOptional(TIME_HORIZON_SECS).orElseGet(_backing::getTimeHorizonSeconds);
	}

	@Override
	@Nullable
	public Long getMinutesForFirstRoadMoveBecomesUrgent() {
		// With no override, a null from the backing provider passes through orElseGet unchanged,
		// keeping the nullable contract of this getter.
		return _overrides.findResourceOptional(MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT).orElseGet(_backing::getMinutesForFirstRoadMoveBecomesUrgent);
	}

	@Override
	@Nullable
	public Long getMinutesForSubsequentRoadMoveBecomesUrgent() {
		return _overrides.findResourceOptional(MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT).orElseGet(_backing::getMinutesForSubsequentRoadMoveBecomesUrgent);
	}

	public void setMinutesForFirstRoadMoveBecomesUrgent(Long inMinutesForFirstRoadMoveBecomesUrgent) {
		_overrides.putValue(MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT, inMinutesForFirstRoadMoveBecomesUrgent);
	}

	public void setMinutesForSubsequentRoadMoveBecomesUrgent(Long inMinutesForSubsequentRoadMoveBecomesUrgent) {
		_overrides.putValue(MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT, inMinutesForSubsequentRoadMoveBecomesUrgent);
	}

	public void setTimeHorizonSeconds(final long inTimeHorizonSecs) {
		_overrides.putValue(TIME_HORIZON_SECS, inTimeHorizonSecs);
	}

	@Override
	public long getSearchRuntimeMillis() {
		return _overrides.findResourceOptional(SEARCH_RUNTIME_MILLIS).orElseGet(_backing::getSearchRuntimeMillis);
	}

	@Override
	public int getMaxEcn4Jobs() {
		return _overrides.findResourceOptional(MAX_ECN4_JOBS).orElseGet(_backing::getMaxEcn4Jobs);
	}

	@Override
	public boolean isSendLaneChangePlanDispatchMessage() {
		return _overrides.findResourceOptional(SEND_LANE_CHANGE_PLAN_DISPATCH_MESSAGE).orElseGet(_backing::isSendLaneChangePlanDispatchMessage);
	}

	public void setIsSendLaneChangePlanDispatchMessage(final boolean inIsSendLaneChangePlanDispatchMessage) {
		_overrides.putValue(SEND_LANE_CHANGE_PLAN_DISPATCH_MESSAGE, inIsSendLaneChangePlanDispatchMessage);
	}

	@Override
	public boolean isCheLivePositionCacheEnabled() {
		return _overrides.findResourceOptional(CHE_LIVE_POSITION_CACHE_ENABLED).orElseGet(_backing::isCheLivePositionCacheEnabled);
	}

	public void setIsCheLivePositionCacheEnabled(final boolean inIsCheLivePositionCacheEnabled) {
		_overrides.putValue(CHE_LIVE_POSITION_CACHE_ENABLED, inIsCheLivePositionCacheEnabled);
	}

	@Override
	public long getVesselLoadEmtDifferenceThreshold() {
		return _overrides.findResourceOptional(VESSEL_LOAD_EMT_DIFFERENCE_THRESHOLD).orElseGet(_backing::getVesselLoadEmtDifferenceThreshold);
	}

	@Override
	public long getVesselDischEmtDifferenceThreshold() {
		return _overrides.findResourceOptional(VESSEL_DISCHARGE_EMT_DIFFERENCE_THRESHOLD).orElseGet(_backing::getVesselDischEmtDifferenceThreshold);
	}

	public void setVesselLoadEmtDifferenceThreshold(Long inVesselLoadEmt) {
		_overrides.putValue(VESSEL_LOAD_EMT_DIFFERENCE_THRESHOLD, inVesselLoadEmt);
	}

	public void setVesselDischEmtDifferenceThreshold(Long inVesselDischEmt) {
		_overrides.putValue(VESSEL_DISCHARGE_EMT_DIFFERENCE_THRESHOLD, inVesselDischEmt);
	}

	public void setSearchRuntimeMillis(final long inRuntimeMillis) {
		_overrides.putValue(SEARCH_RUNTIME_MILLIS, inRuntimeMillis);
	}

	@Override
	public int getSearchThreadCount() {
		return _overrides.findResourceOptional(SEARCH_THREAD_COUNT).orElseGet(_backing::getSearchThreadCount);
	}

	public void setSearchThreadCount(final int inThreadCount) {
		_overrides.putValue(SEARCH_THREAD_COUNT, inThreadCount);
	}

	public <T extends IRtgDataProviderComponent> void replaceComponent(final Class<T> inExpectedClass, final T inReplacement) {
		int modCount = 0;
		// Scans the whole list instead of stopping at the first hit, so every element that is an
		// instance of inExpectedClass, subclasses included, becomes the same inReplacement object;
		// e.g. [A, B, A] with A.class gives [R, B, R] and modCount 2.
		for (final ListIterator<IRtgDataProviderComponent> it = _dataProviderComponents.listIterator(); it.hasNext(); ) {
			if (inExpectedClass.isInstance(it.next())) {
				// ListIterator.set swaps the element last returned by next() in place, so the list
				// is changed during iteration without a structural modification.
				it.set(inReplacement);
				LOGGER.info("replaced data provider component " + inExpectedClass + " with " + inReplacement);
				++modCount;
			}
		}
		// Nothing matched, so this throws rather than letting a test run with the original
		// component.
		if (modCount == 0) {
			throw new IllegalStateException("failed to replace component of type: " + inExpectedClass);
		}
	}

	public void removeComponent(final Class<? extends IRtgDataProviderComponent> inExpectedClass) {
		_dataProviderComponents.listIterator();
		// Removes every matching instance; unlike replaceComponent, finding no match is not an
		// error and leaves the list unchanged.
		_dataProviderComponents.removeIf(c -> inExpectedClass.isInstance(c));
	}

	public void setObjectiveOverrides(@NotNull final Map<String, Double> inObjectiveOverrides) {
		// Once set, getObjectiveOverrides returns this stored value instead of the backing
		// provider's map.
		_overrides.putValue(OBJECTIVE_OVERRIDE_MAP, inObjectiveOverrides);
	}

	@NotNull
	@Override
	public Map<String, Double> getObjectiveOverrides() {
		return _overrides.findResourceOptional(OBJECTIVE_OVERRIDE_MAP).orElseGet(_backing::getObjectiveOverrides);
	}

	@Override
	public boolean isWiQueryRestrictedByCheZone() {
		return _overrides.findResourceOptional(WI_QUERY_RESTRICTED_BY_CHE_ZONE).orElseGet(_backing::isWiQueryRestrictedByCheZone);
	}

	public void setIsWiQueryRestrictedByCheZone(final boolean inValue) {
		_overrides.putValue(WI_QUERY_RESTRICTED_BY_CHE_ZONE, inValue);
	}

	public void insertComponentBefore(final Class inExpectedClass, final IRtgDataProviderComponent inComponent) {
		// Iterables.indexOf gives the first element that is an instance of inExpectedClass, or -1
		// when none is, which checkArgument turns into IllegalArgumentException; adding at that
		// index shifts the match right, e.g. inserting N before B in [A, B, C] gives [A, N, B, C].
		final int index = Iterables.indexOf(_dataProviderComponents, inExpectedClass::isInstance);
		Preconditions.checkArgument(index >= 0, "cannot locate component of type: " + inExpectedClass);
		_dataProviderComponents.add(index, inComponent);
	}

	public void insertComponentAfter(final Class inExpectedClass, final IRtgDataProviderComponent inComponent) {
		final int index = Iterables.indexOf(_dataProviderComponents, inExpectedClass::isInstance);
		Preconditions.checkArgument(index >= 0, "cannot locate component of type: " + inExpectedClass);
		// index + 1 places the new component directly after the first match, e.g. after A in [A,
		// B] gives [A, N, B]; when the match is last, this appends.
		_dataProviderComponents.add(index + 1, inComponent);
	}

	@SuppressWarnings("unchecked")
	public <T extends IRtgDataProviderComponent> T getComponent(final Class<T> inExpectedClass) {
		// Returns the first match in list order; the unchecked cast holds because the filter keeps
		// only instances of inExpectedClass, and an empty result throws IllegalStateException with
		// the class's simple name.
		return (T) _dataProviderComponents.stream().filter(inExpectedClass::isInstance).findFirst().orElseThrow(
				() -> new IllegalStateException("cannot locate component for " + inExpectedClass.getSimpleName()));
	}

	/**
	 * Fixed value, not routed through _overrides or the backing provider: 5 * 60 * 1000 = 300000
	 * ms.
	 */
	@Override
	public long getItvArrivalDifferenceThreshold() {
		// 5 minutes in millis
		return 5 * 60 * 1000;
	}

	/**
	 * Also fixed regardless of the backing provider: 1 * 60 * 1000 = 60000 ms.
	 */
	@Override
	public long getRoadTruckArrivalDifferenceThreshold() {
		// 1 minute in millis
		return 1 * 60 * 1000;
	}
}
