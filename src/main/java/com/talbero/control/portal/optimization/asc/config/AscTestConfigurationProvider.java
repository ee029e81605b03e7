/*
 * Wraps another ASC configuration provider and lets callers override single settings without
 * changing it. Most getters first look in a private store of override values, keyed by the string
 * constants near the end of the class, and fall back to the backing provider when no value of the
 * expected type is there; the public setters write into that store and log each write. The model
 * reader component list, the calculators, both crane kinematic constant sets and the promotion and
 * rate penalty tables are captured once at construction and served from fields, so components and
 * calculators can be replaced in place. A few getters return fixed numbers and some pass straight
 * through with no override. The instance is single use: `setProblemSolver` may be called only
 * once, and any output path or append-thread setting must be made before that call for the
 * thread-name suffix to be applied.
 */
package com.talbero.control.portal.optimization.asc.config;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Table;
import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.calculators.BasicAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.snapshot.move.MoveCategoryPredicate;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.framework.configuration.Config;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class AscTestConfigurationProvider implements IAscConfigurationProvider {

  /**
   * Reads six values from the backing provider once: the model reader list, calculators, both
   * kinematic sets and the promotion and rate penalty tables. Later changes the backing makes to
   * those values are not seen here, while the other getters ask the backing on every call. The
   * list is kept by reference, not copied, so `addModelReaderComponent` and `replaceComponent`
   * change the list object the backing returned.
   */
  public AscTestConfigurationProvider(IAscConfigurationProvider inBacking) {
    _backing = inBacking;
    _modelReaderComponents = inBacking.getModelReaderComponents();
    // Wrapping the backing calculators in `BasicAscCalculators` gives this class a concrete object
    // whose `replaceCalculator` method can be called later.
    _calculators = new BasicAscCalculators(inBacking.getCalculators());
    _kinematicEndLoadingConstants = _backing.getKinematicsForEndLoadingCrane();
    _kinematicSideLoadingConstants = _backing.getKinematicsForSideLoadingCrane();
    _promotionPenalties = _backing.getPromotionPenalties();
    _ratePenalties = _backing.getRatePenalties();
  }

  /**
   * Passes straight through with no override lookup, so none of the setters in this class affect
   * values read by key or by `Config`.
   */
  @Override
  public String getConfigValue(String inKey) {
    return _backing.getConfigValue(inKey);
  }

  @Override
  public String getConfigValue(Config inConfig) {
    return _backing.getConfigValue(inConfig);
  }

  /**
   * The used flag is set before delegating, so a backing call that throws still leaves this
   * instance marked as used. The thread-name step runs last. For example, with output path
   * "/tmp/out", append true and thread "worker-3", the override becomes "/tmp/out/worker-3". A
   * second call throws before reaching that step, so the suffix can never be appended twice.
   */
  @Override
  public void setProblemSolver(IProblemSolver inProblemSolver) {
    if (_alreadyBeenUsed) {
      throw new IllegalStateException(getClass().getSimpleName() + " is only designed for one time use, a new one should be created each time we run the scheduler");
    }
    _alreadyBeenUsed = true;
    _backing.setProblemSolver(inProblemSolver);
    setThreadName(Thread.currentThread().getName());
  }

  /**
   * Acts only when an OUTPUT_PATH override of type String exists and the append flag is exactly
   * `Boolean.TRUE`; an absent or false flag, or a path that comes only from the backing provider,
   * leaves everything unchanged. The new path is written back through `setOverrideProperty`, so
   * the change is logged and the append flag stays stored as true.
   */
  private void setThreadName(String inThreadName) {
    // Append the thread name, if it's been set to do so.
    if (_overrideProperties.containsOptionalProperty(OUTPUT_PATH,String.class) && Boolean.TRUE.equals(_overrideProperties.getOptionalProperty(OUTPUT_PATH_APPEND_THREAD))) {
      String path = _overrideProperties.getOptionalProperty(OUTPUT_PATH) + "/" + inThreadName;
      setOverrideProperty(OUTPUT_PATH, path);
    }

  }


  @Override
  public IProblemSolver getProblemSolver() {
    return _backing.getProblemSolver();
  }

  @Override
  @Nullable
  public String getComponentName() {
    return _backing.getComponentName();
  }

  /**
   * Returns the held list itself, so changes a caller makes to it act on the same list that the
   * find and replace methods search.
   */
  @Override
  public List<IAscModelReaderComponent> getModelReaderComponents() {
    return _modelReaderComponents;
  }

  /**
   * Appends at the end; because `findComponent` and `getModelReaderComponent` return the first
   * match in list order, an added component is found by type only if no earlier entry is an
   * instance of that type.
   */
  public void addModelReaderComponent(IAscModelReaderComponent inComponent) {
    _modelReaderComponents.add(inComponent);
  }

  @Override
  public IAscCalculators getCalculators() {
    return _calculators;
  }

  /**
   * Replaces the calculator registered under the given name key and logs the replacement.
   *
   * @param inNameKey name key of the calculator to replace
   * @param inExpectedClass expected class of the calculator being replaced
   * @param inReplacement replacement for found calculator
   * @throws IllegalStateException if the calculator could not be replaced
   */
  public <T extends IAscCalculator> void replaceCalculator(String inNameKey, Class<T> inExpectedClass, T inReplacement) {
    if (!_calculators.replaceCalculator(inNameKey, inExpectedClass, inReplacement)) {
      throw new IllegalStateException("failed to replace calculator " + inNameKey);
    }
    LOGGER.info("replaced calculator " + inNameKey + ": " + inReplacement);
  }

  /**
   * Replaces every model reader component that's an instance of inExpectedClass with the inReplacement.
   *
   * @param inExpectedClass class to search for
   * @param inReplacement replacement for found model reader components
   * @throws IllegalStateException if no component was replaced
   */
  public <T extends IAscModelReaderComponent> void replaceComponent(Class<T> inExpectedClass, T inReplacement) {
    ListIterator<IAscModelReaderComponent> it = _modelReaderComponents.listIterator();
    int modCount = 0;
    while (it.hasNext()) {
      if (inExpectedClass.isInstance(it.next())) {
        it.set(inReplacement);
        LOGGER.info("replaced model reader component " + inExpectedClass + " with " + inReplacement);
        modCount++;
      }
    }
    if(modCount == 0) {
      throw new IllegalStateException("failed to replace component of type: " + inExpectedClass);
    }
  }

  /**
   * Finds the first {@link IAscModelReaderComponent} of the given class.
   *
   * @param inClass class of desired component
   * @return found component or null if not found.
   */
  public <T extends IAscModelReaderComponent> T findComponent(Class<T> inClass) {
    // Guava's `find` with a default of null walks the list in order and returns the first instance
    // of the class, or null when none matches; the unchecked cast holds because the predicate has
    // already tested the type.
    return (T) Iterables.find(_modelReaderComponents, Predicates.instanceOf(inClass), null);
  }

  /**
   * Gets the first model reader component with the given class.
   *
   * NOTE: same as find but throws exception if not found.
   *
   * @param inExpectedClass expected class type.
   * @return instance which is never null.
   */

  public <T extends IAscModelReaderComponent> T getModelReaderComponent(Class<T> inExpectedClass) {
    // Without a default argument, Guava's `find` throws `NoSuchElementException` when no component
    // is an instance of the class, so this never returns null for a missing type.
    return (T) Iterables.find(_modelReaderComponents, Predicates.instanceOf(inExpectedClass));
  }

  public <T extends IAscCalculator> T findCalculator(Class<T> inClass) {
    // Walks the calculators with Guava's `find` and returns the first one that is an instance of
    // the class, or null when none is.
    return (T) Iterables.find(_calculators, Predicates.instanceOf(inClass), null);
  }

  /**
   * Shows the pattern the override getters below repeat: a stored override whose value has the
   * expected type wins, and otherwise the backing provider is asked on each call. The int setters
   * box their argument to `Integer`, which matches the `Integer.class` check here.
   */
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
  public int getMaximumOpportunisticMoveCount() {
    if (_overrideProperties.containsOptionalProperty(OPPORTUNISTIC_MOVE_COUNT, Integer.class)) {
      return _overrideProperties.getOptionalProperty(OPPORTUNISTIC_MOVE_COUNT);
    }
    return _backing.getMaximumOpportunisticMoveCount();
  }

  @Override
  public int getAscInitiatedMoveTimeFrame() {
    // The key read here is OPPORTUNISTIC_TIME_FRAME, so the override for this getter is set
    // through `setOpportunisticTimeFrame`.
    if (_overrideProperties.containsOptionalProperty(OPPORTUNISTIC_TIME_FRAME, Integer.class)) {
      return _overrideProperties.getOptionalProperty(OPPORTUNISTIC_TIME_FRAME);
    }
    return _backing.getAscInitiatedMoveTimeFrame();
  }

  @Override
  public String getIlogClassPath() {
    // This getter and the next two have no override key and always return the backing provider's
    // value.
    return _backing.getIlogClassPath();
  }

  @Override
  public String getJavaLibraryPath() {
    return _backing.getJavaLibraryPath();
  }

  @Override
  public String getTemporaryFileDirectory() {
    return _backing.getTemporaryFileDirectory();
  }

  @Override
  public boolean useJMS() {
    // Overridden through `setUseJms`, which stores a boxed `Boolean` under USE_JMS.
    if (_overrideProperties.containsOptionalProperty(USE_JMS, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(USE_JMS);
    }
    return _backing.useJMS();
  }
  @Override
  public boolean isAgvLoadSwapAtAscAllowed() {
    // The override key constant holds the string "ASC_LOAD_SWAP_ENABLED", and that string, not the
    // constant's name, appears in log lines and in `toString`.
    if (_overrideProperties.containsOptionalProperty(AGV_LOAD_SWAP_AT_ASC_ENABLED, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(AGV_LOAD_SWAP_AT_ASC_ENABLED);
    }
    return _backing.isAgvLoadSwapAtAscAllowed();
  }


  @Override
  public int getPrepositionTimeFrameStart() {
    if (_overrideProperties.containsOptionalProperty(PREPOSITION_START_TIME, Integer.class)) {
      return _overrideProperties.getOptionalProperty(PREPOSITION_START_TIME);
    }
    return _backing.getPrepositionTimeFrameStart();

  }

  @Override
  public int getPrepositionTimeFrameEnd() {
    if (_overrideProperties.containsOptionalProperty(PREPOSITION_END_TIME, Integer.class)) {
      return _overrideProperties.getOptionalProperty(PREPOSITION_END_TIME);
    }
    return _backing.getPrepositionTimeFrameEnd();
  }

  @Override
  public int getGrandModelTimeFrameEnd() {
    // The value comes from `setGrandModelTimeFrame`, which stores seconds under
    // GRAND_MODEL_TIME_FRAME.
    if (_overrideProperties.containsOptionalProperty(GRAND_MODEL_TIME_FRAME, Integer.class)) {
      return _overrideProperties.getOptionalProperty(GRAND_MODEL_TIME_FRAME);
    }
    return _backing.getGrandModelTimeFrameEnd();
  }

  @Override
  public boolean isHousekeepingEnabled() {
    if (_overrideProperties.containsOptionalProperty(HOUSEKEEPING_ENABLED, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(HOUSEKEEPING_ENABLED);
    }
    return _backing.isHousekeepingEnabled();
  }

  @Override
  public boolean isPrepositionEnabled() {
    if (_overrideProperties.containsOptionalProperty(PREPOSITION_ENABLED, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(PREPOSITION_ENABLED);
    }
    return _backing.isPrepositionEnabled();
  }

  @Override
  public int getPrepositionEndBaysForDecking() {
    if (_overrideProperties.containsOptionalProperty(PREPOSITION_END_BAYS, Integer.class)) {
      return _overrideProperties.getOptionalProperty(PREPOSITION_END_BAYS);
    }
    return _backing.getPrepositionEndBaysForDecking();
  }

  @Override
  public int getPrepositionMinBaysForMove() {
    if (_overrideProperties.containsOptionalProperty(PREPOSITION_MIN_BAYS_FOR_MOVE, Integer.class)) {
      return _overrideProperties.getOptionalProperty(PREPOSITION_MIN_BAYS_FOR_MOVE);
    }
    return _backing.getPrepositionMinBaysForMove();
  }

  @Override
  public int getHousekeepingStalenessTimeFrame() {
    if (_overrideProperties.containsOptionalProperty(HOUSEKEEPING_STALENESS_TIME, Integer.class)) {
      return _overrideProperties.getOptionalProperty(HOUSEKEEPING_STALENESS_TIME);
    }
    return _backing.getHousekeepingStalenessTimeFrame();
  }

  @Override
  public int getRevisionMinBaysForMove() {
    if (_overrideProperties.containsOptionalProperty(REVISION_MIN_BAYS_FOR_MOVE, Integer.class)) {
      return _overrideProperties.getOptionalProperty(REVISION_MIN_BAYS_FOR_MOVE);
    }
    return _backing.getRevisionMinBaysForMove();
  }

  @Override
  public int getRevisionMinWorkload() {
    if (_overrideProperties.containsOptionalProperty(REVISION_MIN_WORKLOAD, Integer.class)) {
      return _overrideProperties.getOptionalProperty(REVISION_MIN_WORKLOAD);
    }
    return _backing.getRevisionMinWorkload();
  }

  @Override
  public int getPreferredDeckingRangeForMoveRevision() {
    if (_overrideProperties.containsOptionalProperty(PREFERRED_DECKING_RANGE_FOR_MOVE_REVISION, Integer.class)) {
      return _overrideProperties.getOptionalProperty(PREFERRED_DECKING_RANGE_FOR_MOVE_REVISION);
    }
    return _backing.getPreferredDeckingRangeForMoveRevision();
  }

  @Override
  public int getMoveRevisionDeckingInset() {
    // This getter reads DECKING_INSET_FOR_MOVE_REVISION, which is written by
    // `setPreferredStartBayIndexForMoveRevision`, not by a setter of matching name.
    if (_overrideProperties.containsOptionalProperty(DECKING_INSET_FOR_MOVE_REVISION, Integer.class)) {
      return _overrideProperties.getOptionalProperty(DECKING_INSET_FOR_MOVE_REVISION);
    }
    return _backing.getMoveRevisionDeckingInset();
  }

  @Override
  public boolean isMoveRevisionEnabled() {
    if (_overrideProperties.containsOptionalProperty(REVISION_ENABLED, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(REVISION_ENABLED);
    }
    return _backing.isMoveRevisionEnabled();
  }

  @Override
  public int getMaximumPrepositionCount() {
    if (_overrideProperties.containsOptionalProperty(MAX_PREPOSITION_MOVES, Integer.class)) {
      return _overrideProperties.getOptionalProperty(MAX_PREPOSITION_MOVES);
    }
    return _backing.getMaximumPrepositionCount();
  }

  @Override
  public int getMaximumHousekeepingCount() {
    if (_overrideProperties.containsOptionalProperty(MAX_HOUSEKEEPING_MOVES, Integer.class)) {
      return _overrideProperties.getOptionalProperty(MAX_HOUSEKEEPING_MOVES);
    }
    return _backing.getMaximumHousekeepingCount();
  }

  @Override
  public int getCandidateBucketDurationSeconds() {
    if (_overrideProperties.containsOptionalProperty(CANDIDATE_BUCKET_DURATION, Integer.class)) {
      return _overrideProperties.getOptionalProperty(CANDIDATE_BUCKET_DURATION);
    }
    return _backing.getCandidateBucketDurationSeconds();
  }

  @Override
  public int getCandidateBucketCount() {
    if (_overrideProperties.containsOptionalProperty(CANDIDATE_BUCKET_COUNT, Integer.class)) {
      return _overrideProperties.getOptionalProperty(CANDIDATE_BUCKET_COUNT);
    }
    return _backing.getCandidateBucketCount();
  }

  @Override
  public int getImminentBucketDurationSeconds() {
    if (_overrideProperties.containsOptionalProperty(IMMINENT_BUCKET_DURATION, Integer.class)) {
        return _overrideProperties.getOptionalProperty(IMMINENT_BUCKET_DURATION);
    }
    return _backing.getImminentBucketDurationSeconds();
  }

  @Override
  public int getUtrAutoAcceptMoveTimeFrame() {
    if (_overrideProperties.containsOptionalProperty(UTR_AUTOACCEPT_TIMEFRAME, Integer.class)) {
      return _overrideProperties.getOptionalProperty(UTR_AUTOACCEPT_TIMEFRAME);
    }
    return _backing.getUtrAutoAcceptMoveTimeFrame();
  }

  @Override
  public String getOutputPath() {
    // After `setProblemSolver` with the append flag set, this returns the path with "/" and the
    // calling thread's name added.
    if (_overrideProperties.containsOptionalProperty(OUTPUT_PATH, String.class)) {
      return _overrideProperties.getOptionalProperty(OUTPUT_PATH);
    }
    return _backing.getOutputPath();
  }

  @Override
  public boolean isModelLoggingEnabled() {
    if (_overrideProperties.containsOptionalProperty(MODEL_LOGGING, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(MODEL_LOGGING);
    }
    return _backing.isModelLoggingEnabled();
  }

  @Override
  public boolean isWorkQueueSequenceEnforced() {
    if (_overrideProperties.containsOptionalProperty(WORK_QUEUE_SEQUENCE_ENFORCED, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(WORK_QUEUE_SEQUENCE_ENFORCED);
    }
    return _backing.isWorkQueueSequenceEnforced();
  }

  @Override
  public List<MoveCategoryPredicate> getMoveCategoryDefinitions() {
    // The check is against raw `List`, so the element type is not verified; whatever list was
    // stored is returned through an unchecked conversion.
    if (_overrideProperties.containsOptionalProperty(MOVE_CATEGORY_DEFINITIONS, List.class)) {
      return _overrideProperties.getOptionalProperty(MOVE_CATEGORY_DEFINITIONS);
    }
    return _backing.getMoveCategoryDefinitions();
  }

  @Override
  public Table<String, ControlHorizTransferTypeEnum, Number> getLatenessPenalties() {
    // As with the category list, only the raw `Table` type is checked, so the row, column and
    // value types rest on what `setLatenessPenalties` stored.
    if (_overrideProperties.containsOptionalProperty(LATENESS_PENALTIES, Table.class)) {
      return _overrideProperties.getOptionalProperty(LATENESS_PENALTIES);
    }
    return _backing.getLatenessPenalties();
  }

  @Override
  public Table<String, String, Number> getTimingPenalties() {
    if (_overrideProperties.containsOptionalProperty(TIMING_PENALTIES, Table.class)) {
      return _overrideProperties.getOptionalProperty(TIMING_PENALTIES);
    }
    return _backing.getTimingPenalties();
  }

  @Override
  public Map<String, Number> getLatenessOffsets() {
    if (_overrideProperties.containsOptionalProperty(LATENESS_OFFSETS, Map.class)) {
      return _overrideProperties.getOptionalProperty(LATENESS_OFFSETS);
    }
    return _backing.getLatenessOffsets();
  }

  @Override
  public String getPenaltyProfile() {
    if (_overrideProperties.containsOptionalProperty(PENALTY_PROFILE, String.class)) {
      return _overrideProperties.getOptionalProperty(PENALTY_PROFILE);
    }
    return _backing.getPenaltyProfile();
  }

  @Override
  public int getAhtArrivalTimeOffsetFromMoveTime() {
    // Always 360; the backing provider is not consulted and no override key or setter exists for
    // this value.
    return 360;
  }

  @Override
  public IAscKinematicConstants getKinematicsForEndLoadingCrane() {
    // Served from a field rather than the override store, so a replacement made with
    // `setEndLoadingKinematicConstants` takes effect immediately but is neither logged nor shown
    // by `toString`.
    return _kinematicEndLoadingConstants;
  }

  @Override
  public IAscKinematicConstants getKinematicsForSideLoadingCrane() {
    return _kinematicSideLoadingConstants;
  }

  @Override
  public double getMinimumOperationalDistance() {
    if (_overrideProperties.containsOptionalProperty(MINIMUM_OPERATIONAL_DISTANCE, Double.class)) {
      return _overrideProperties.getOptionalProperty(MINIMUM_OPERATIONAL_DISTANCE);
    }
    return _backing.getMinimumOperationalDistance();
  }

  @Override
  public Table<String, String, Number> getPromotionPenalties() {
    // Returns the table captured at construction; this class has no setter for it, so it stays as
    // the backing provider gave it.
    return _promotionPenalties;
  }

  @Override
  public Table<String, String, Number> getRatePenalties() {
    return _ratePenalties;
  }

  @Override
  public int getWorkQueueSequenceTolerance() {
    if (_overrideProperties.containsOptionalProperty(WQ_WI_SEQUENCE_TOLERANCE, Integer.class)) {
      return _overrideProperties.getOptionalProperty(WQ_WI_SEQUENCE_TOLERANCE);
    }
    return _backing.getWorkQueueSequenceTolerance();
  }

  @Override
  public long getSearchRuntimeMillis() {
    // Always 1500 milliseconds, regardless of the backing provider; this value has no override.
    return 1500L;
  }

  @Override
  public boolean shouldBypassMoveBlockedByReeferOrHazard() {
    if (_overrideProperties.containsOptionalProperty(SHOULD_BYPASS_MOVE_BLOCKED_BY_REEFER_OR_HAZARD, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(SHOULD_BYPASS_MOVE_BLOCKED_BY_REEFER_OR_HAZARD);
    }
    return _backing.shouldBypassMoveBlockedByReeferOrHazard();
  }

  @Override
  public boolean disableAscInitiatedTwinMovesFromDifferentBlocks() {
    if (_overrideProperties.containsOptionalProperty(SHOULD_EXCLUDE_TWIN_FOM_DIFFERENT_BLOCK, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(SHOULD_EXCLUDE_TWIN_FOM_DIFFERENT_BLOCK);
    }
    return _backing.disableAscInitiatedTwinMovesFromDifferentBlocks();
  }

  @Override
  public boolean isStrictSequencingForRoadMovesEnabled() {
    if (_overrideProperties.containsOptionalProperty(STRICT_SEQUENCING_FOR_ROAD_MOVES, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(STRICT_SEQUENCING_FOR_ROAD_MOVES);
    }
    return _backing.isStrictSequencingForRoadMovesEnabled();
  }

  @Override
  public boolean isSchedulingOverweightTwinsInSequenceEnabled () {
    // The key read here is written by `setSequenceTwinButSingleCarryMovesEnabled`, whose name
    // differs from this getter's.
    if (_overrideProperties.containsOptionalProperty(SCHEDULE_OVERWEIGHT_TWINS_IN_SEQUENCE, Boolean.class)) {
      return _overrideProperties.getOptionalProperty(SCHEDULE_OVERWEIGHT_TWINS_IN_SEQUENCE);
    }
    return _backing.isSchedulingOverweightTwinsInSequenceEnabled();
  }


  @Override
  public boolean isTransactionRequired() {
    // Passes through with no override lookup.
    return _backing.isTransactionRequired();
  }

  @Override
  public double getLadenTravelTimeConstantInSecs() {
    // The override is checked as `Double`; the double setters box their argument, so a stored
    // value matches this check.
    if (_overrideProperties.containsOptionalProperty(LADEN_CARRY_TIME, Double.class)) {
      return _overrideProperties.getOptionalProperty(LADEN_CARRY_TIME);
    }
    return _backing.getLadenTravelTimeConstantInSecs();
  }

  @Override
  public double getUnladenTravelTimeConstantInSecs() {
    if (_overrideProperties.containsOptionalProperty(UNLADEN_TRAVEL_TIME, Double.class)) {
      return _overrideProperties.getOptionalProperty(UNLADEN_TRAVEL_TIME);
    }
    return _backing.getUnladenTravelTimeConstantInSecs();
  }

  @Override
  public double getLiftTimeConstantInSecs() {
    if (_overrideProperties.containsOptionalProperty(LIFT_TIME, Double.class)) {
      return _overrideProperties.getOptionalProperty(LIFT_TIME);
    }
    return _backing.getLiftTimeConstantInSecs();
  }

  @Override
  public double getSetTimeConstantInSecs() {
    if (_overrideProperties.containsOptionalProperty(SET_TIME, Double.class)) {
      return _overrideProperties.getOptionalProperty(SET_TIME);
    }
    return _backing.getSetTimeConstantInSecs();
  }

  /**
   * Each setter from here on only writes the override store; because the getters read the store on
   * every call, a setter called even after `setProblemSolver` still changes what later reads
   * return.
   */
  public void setHousekeepingEnabled(boolean inEnabled) {
    setOverrideProperty(HOUSEKEEPING_ENABLED, inEnabled);
  }

  public void setPrepositionEnabled(boolean inEnabled) {
    setOverrideProperty(PREPOSITION_ENABLED, inEnabled);
  }

  public void setPrepositionTimeFrameStart(int inSeconds) {
    setOverrideProperty(PREPOSITION_START_TIME, inSeconds);
  }

  public void setAgvLoadSwapAtAscEnabled(boolean inIsAgvLoadSwapEnabled) {
    setOverrideProperty(AGV_LOAD_SWAP_AT_ASC_ENABLED, inIsAgvLoadSwapEnabled);
  }

  public void setPrepositionTimeFrameEnd(int inSeconds) {
    setOverrideProperty(PREPOSITION_END_TIME, inSeconds);
  }

  public void setOpportunisticTimeFrame(int inSeconds) {
    setOverrideProperty(OPPORTUNISTIC_TIME_FRAME, inSeconds);
  }

  public void setMaximumOpportunisticMoveCount(int inMaxCount) {
    setOverrideProperty(OPPORTUNISTIC_MOVE_COUNT, inMaxCount);
  }

  public void setPrepositionEndBaysForDecking(int inEndBays) {
    setOverrideProperty(PREPOSITION_END_BAYS, inEndBays);
  }

  public void setPrepositionMinimumBaysForMove(int inMinBays) {
    setOverrideProperty(PREPOSITION_MIN_BAYS_FOR_MOVE, inMinBays);
  }

  public void setHousekeepingStalenessTime(int inStalenessTime) {
    setOverrideProperty(HOUSEKEEPING_STALENESS_TIME, inStalenessTime);
  }

  public void setSearchEngineTimeLimit(int inTimeLimitSeconds) {
    setOverrideProperty(SEARCH_ENGINE_TIME_LIMIT, inTimeLimitSeconds);
  }

  public void setSearchEngineNumWorkerThreads(int inNumWorkerThreads) {
    setOverrideProperty(SOLVER_NUM_WORKER_THREADS, inNumWorkerThreads);
  }

  public void setRevisionEnabled(boolean inEnabled) {
    setOverrideProperty(REVISION_ENABLED, inEnabled);
  }

  public void setRevisionMinimumBaysForMove(int inMinBays) {
    setOverrideProperty(REVISION_MIN_BAYS_FOR_MOVE, inMinBays);
  }

  public void setRevisionMinWorkload(int inMinWorkload) {
    setOverrideProperty(REVISION_MIN_WORKLOAD, inMinWorkload);
  }

  public void setPreferredDeckingRangeForMoveRevision(int inNoBays) {
    setOverrideProperty(PREFERRED_DECKING_RANGE_FOR_MOVE_REVISION, inNoBays);
  }

  public void setPreferredStartBayIndexForMoveRevision(int inNoBays) {
    setOverrideProperty(DECKING_INSET_FOR_MOVE_REVISION, inNoBays);
  }

  public void setGrandModelTimeFrame(int inSeconds) {
    setOverrideProperty(GRAND_MODEL_TIME_FRAME, inSeconds);
  }

  public void setMaxHousekeepingMoves(int inMaxCount) {
    setOverrideProperty(MAX_HOUSEKEEPING_MOVES, inMaxCount);
  }

  public void setMaxPrepositionMoves(int inMaxCount) {
    setOverrideProperty(MAX_PREPOSITION_MOVES, inMaxCount);
  }

  public void setCandidateBucketDurationSeconds(int inSeconds) {
    setOverrideProperty(CANDIDATE_BUCKET_DURATION, inSeconds);
  }

  public void setImminentBucketDuration(int inSeconds) {
    setOverrideProperty(IMMINENT_BUCKET_DURATION, inSeconds);
  }

  public void setUtrAutoacceptTimeframe(int inSeconds) {
    setOverrideProperty(UTR_AUTOACCEPT_TIMEFRAME, inSeconds);
  }

  public void setCandidateBucketCount(int inCount) {
    setOverrideProperty(CANDIDATE_BUCKET_COUNT, inCount);
  }

  public void setOutputPath(String inPath) {
    // Passing false here also overwrites an earlier true append flag, so this call cancels a
    // previously requested thread-name suffix.
    setOutputPath(inPath, false);
  }

  public void setOutputPath(String inPath, boolean inAppendThreadName) {
    // The path and flag are only stored here; the thread name is added later in
    // `setProblemSolver`, so calling this after that point leaves the path without a suffix.
    setOverrideProperty(OUTPUT_PATH, inPath);
    setOverrideProperty(OUTPUT_PATH_APPEND_THREAD, inAppendThreadName);
  }

  public void setMoveCategoryDefinitions(List<MoveCategoryPredicate> inMoveCategoryPredicates) {
    setOverrideProperty(MOVE_CATEGORY_DEFINITIONS, inMoveCategoryPredicates);
  }

  public void setLatenessPenalties(Table<String, ControlHorizTransferTypeEnum, Number> inLatenessPenalties) {
    setOverrideProperty(LATENESS_PENALTIES, inLatenessPenalties);
  }

  public void setTimingPenalties(Table<String, String, Number> inTimingPenalties) {
    setOverrideProperty(TIMING_PENALTIES, inTimingPenalties);
  }

  public void setWorkQueueSequenceEnforced(boolean inEnforced) {
    setOverrideProperty(WORK_QUEUE_SEQUENCE_ENFORCED, inEnforced);
  }

  public void setLatenessOffsets(Map<String, Number> inLatenessOffsets) {
    setOverrideProperty(LATENESS_OFFSETS, inLatenessOffsets);
  }

  public void setPenaltyProfile(String inProfile) {
    setOverrideProperty(PENALTY_PROFILE, inProfile);
  }

  public void setSideLoadingKinematicConstants(IAscKinematicConstants inKinematicConstants) {
    // Replaces the field directly, bypassing `setOverrideProperty`, so no log line is written for
    // kinematic changes.
    _kinematicSideLoadingConstants = inKinematicConstants;
  }

  public void setEndLoadingKinematicConstants(IAscKinematicConstants inKinematicConstants) {
    _kinematicEndLoadingConstants = inKinematicConstants;
  }

  public void setMinimumOperationalDistance(double inMinimumOperationalDistance) {
    setOverrideProperty(MINIMUM_OPERATIONAL_DISTANCE, inMinimumOperationalDistance);
  }

  public void setWqWiSequenceTolerance(int inWqWiSequenceTolerance) {
    setOverrideProperty(WQ_WI_SEQUENCE_TOLERANCE, inWqWiSequenceTolerance);
  }

  public void setModelLoggingEnabled(boolean inLogging) {
    setOverrideProperty(MODEL_LOGGING, inLogging);
  }

  public void setShouldBypassMoveBlockedByReeferOrHazard(boolean inShouldBypass) {
    setOverrideProperty(SHOULD_BYPASS_MOVE_BLOCKED_BY_REEFER_OR_HAZARD, inShouldBypass);
  }

  public void setShouldExcludeTwinFromDifferentBlock(boolean inShouldExcludeTwinFromDifferentBlock) {
    setOverrideProperty(SHOULD_EXCLUDE_TWIN_FOM_DIFFERENT_BLOCK, inShouldExcludeTwinFromDifferentBlock);
  }

  public void setStrictSequencingForRoadMoves(boolean inStrictSequencingForRoadMoves) {
    setOverrideProperty(STRICT_SEQUENCING_FOR_ROAD_MOVES, inStrictSequencingForRoadMoves);
  }

  public void setSequenceTwinButSingleCarryMovesEnabled (boolean inIsEnabled) {
    // Stores under SCHEDULE_OVERWEIGHT_TWINS_IN_SEQUENCE, the key read by
    // `isSchedulingOverweightTwinsInSequenceEnabled`.
    setOverrideProperty(SCHEDULE_OVERWEIGHT_TWINS_IN_SEQUENCE, inIsEnabled);
  }

  public void setUseJms(boolean inUseJms) {
    setOverrideProperty(USE_JMS, inUseJms);
  }

  public void setLadenCarryTimeConstantInSecs(double inLadenCarryTimeInSecs) {
    setOverrideProperty(LADEN_CARRY_TIME, inLadenCarryTimeInSecs);
  }

  public void setUnladenTravelTimeConstantInSecs(double inUnladenTravelTimeInSecs) {
    setOverrideProperty(UNLADEN_TRAVEL_TIME, inUnladenTravelTimeInSecs);
  }

  public void setLiftTimeConstantInSecs(double inLiftTimeInSecs) {
    setOverrideProperty(LIFT_TIME, inLiftTimeInSecs);
  }

  public void setSetTimeConstantInSecs(double inSetTimeInSecs) {
    setOverrideProperty(SET_TIME, inSetTimeInSecs);
  }

  /**
   * Every override write goes through here, so each one produces an info log line with the key
   * string and the value's `toString`.
   */
  private void setOverrideProperty(String inKey, Object inValue) {
    _overrideProperties.setOptionalProperty(inKey, inValue);
    LOGGER.info("override property " + inKey + ": " + inValue);
  }

  @Override
  public String toString() {
    // Only the override store is printed; the backing provider, kinematic constants, penalty
    // tables, components and calculators are left out.
    return "AscTestConfigurationProvider{" +
           "_overrideProperties=" + _overrideProperties +
           '}';
  }


  /**
   * The source for any value without an override, and the target of the solver and config-value
   * calls.
   */
  private final IAscConfigurationProvider _backing;

  /**
   * Override values keyed by property name; when present they take precedence over the backing provider.
   */
  private final IOptionalProperties _overrideProperties = new BasicOptionalProperties();
  /**
   * The same list object the backing provider returned at construction; this class mutates it in
   * place.
   */
  private final List<IAscModelReaderComponent> _modelReaderComponents;
  /**
   * Declared with the concrete type so that `replaceCalculator` is available, which the
   * `IAscCalculators` interface returned by the getter may not offer.
   */
  private final BasicAscCalculators _calculators;

  /**
   * Set once a problem solver has been assigned; this provider may only be used for a single scheduler run.
   */
  private boolean _alreadyBeenUsed;

  /**
   * These strings are the keys of the override store and also the names printed in override log
   * lines and `toString`; two constants sharing a value would share one override slot.
   */
  private static final String HOUSEKEEPING_STALENESS_TIME = "HOUSEKEEPING_STALENESS_TIME";
  private static final String HOUSEKEEPING_ENABLED = "HOUSEKEEPING_ENABLED";
  private static final String PREPOSITION_ENABLED = "PREPOSITION_ENABLED";
  private static final String REVISION_ENABLED = "REVISION_ENABLED";
  private static final String PREPOSITION_START_TIME = "PREPOSITION_START_TIME";
  private static final String PREPOSITION_END_TIME = "PREPOSITION_END_TIME";
  private static final String OPPORTUNISTIC_TIME_FRAME = "OPPORTUNISTIC_TIME_FRAME";
  private static final String OPPORTUNISTIC_MOVE_COUNT = "OPPORTUNISTIC_MOVE_COUNT";
  private static final String PREPOSITION_END_BAYS = "PREPOSITION_END_BAYS";
  private static final String PREPOSITION_MIN_BAYS_FOR_MOVE = "PREPOSITION_MIN_BAYS_FOR_MOVE";
  private static final String SEARCH_ENGINE_TIME_LIMIT = "SEARCH_ENGINE_TIME_LIMIT";
  private static final String SOLVER_NUM_WORKER_THREADS = "SOLVER_NUM_WORKER_THREADS";
  private static final String REVISION_MIN_BAYS_FOR_MOVE = "REVISION_MIN_BAYS_FOR_MOVE";
  private static final String REVISION_MIN_WORKLOAD = "REVISION_MIN_WORKLOAD";
  private static final String PREFERRED_DECKING_RANGE_FOR_MOVE_REVISION = "PREFERRED_DECKING_RANGE_FOR_MOVE_REVISION";
  private static final String DECKING_INSET_FOR_MOVE_REVISION = "DECKING_INSET_FOR_MOVE_REVISION";
  private static final String GRAND_MODEL_TIME_FRAME = "GRAND_MODEL_TIME_FRAME";
  private static final String MAX_PREPOSITION_MOVES = "MAX_PREPOSITION_MOVES";
  private static final String MAX_HOUSEKEEPING_MOVES = "MAX_HOUSEKEEPING_MOVES";
  private static final String CANDIDATE_BUCKET_DURATION = "CANDIDATE_BUCKET_DURATION";
  private static final String IMMINENT_BUCKET_DURATION = "IMMINENT_BUCKET_DURATION";
  private static final String UTR_AUTOACCEPT_TIMEFRAME = "UTR_AUTOACCEPT_TIMEFRAME";
  private static final String CANDIDATE_BUCKET_COUNT = "CANDIDATE_BUCKET_COUNT";
  private static final String OUTPUT_PATH = "OUTPUT_PATH";
  private static final String OUTPUT_PATH_APPEND_THREAD = "OUTPUT_PATH_APPEND_THREAD";
  private static final String WORK_QUEUE_SEQUENCE_ENFORCED = "WORK_QUEUE_SEQUENCE_ENFORCED";
  private static final String MOVE_CATEGORY_DEFINITIONS = "MOVE_CATEGORY_DEFINITIONS";
  private static final String LATENESS_PENALTIES = "LATENESS_PENALTIES";
  private static final String TIMING_PENALTIES = "TIMING_PENALTIES";
  private static final String LATENESS_OFFSETS = "LATENESS_OFFSETS";
  private static final String PENALTY_PROFILE = "PENALTY_PROFILE";
  private static final String MODEL_LOGGING = "MODEL_LOGGING";
  private static final String MINIMUM_OPERATIONAL_DISTANCE = "MINIMUM_OPERATIONAL_DISTANCE";
  private static final String WQ_WI_SEQUENCE_TOLERANCE = "WQ_WI_SEQUENCE_TOLERANCE";
  private static final String SHOULD_BYPASS_MOVE_BLOCKED_BY_REEFER_OR_HAZARD = "SHOULD_BYPASS_MOVE_BLOCKED_BY_REEFER_OR_HAZARD";
  private static final String SHOULD_EXCLUDE_TWIN_FOM_DIFFERENT_BLOCK = "SHOULD_EXCLUDE_TWIN_FOM_DIFFERENT_BLOCK";
  private static final String STRICT_SEQUENCING_FOR_ROAD_MOVES = "STRICT_SEQUENCING_FOR_ROAD_MOVES";
  private static final String SCHEDULE_OVERWEIGHT_TWINS_IN_SEQUENCE = "SCHEDULE_OVERWEIGHT_TWINS_IN_SEQUENCE";
  /**
   * The constant's name and its string value differ, so logs show "ASC_LOAD_SWAP_ENABLED" for this
   * override.
   */
  private static final String AGV_LOAD_SWAP_AT_ASC_ENABLED = "ASC_LOAD_SWAP_ENABLED";
  private static final String USE_JMS = "USE_JMS";
  private static final String UNLADEN_TRAVEL_TIME = "UNLADEN_TRAVEL_TIME";
  private static final String LADEN_CARRY_TIME = "LADEN_CARRY_TIME";
  private static final String LIFT_TIME = "LIFT_TIME";
  private static final String SET_TIME = "SET_TIME";

  /**
   * Not final, so the two kinematic setters can swap these after construction.
   */
  private IAscKinematicConstants _kinematicEndLoadingConstants;
  private IAscKinematicConstants _kinematicSideLoadingConstants;
  /**
   * Both penalty tables are assigned only in the constructor and read by their getters.
   */
  private Table<String, String, Number> _promotionPenalties;
  private Table<String, String, Number> _ratePenalties;

  /**
   * Receives the info lines for calculator, component and override changes.
   */
  private static final Logger LOGGER = Logger.getLogger(AscTestConfigurationProvider.class);
}
