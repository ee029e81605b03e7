package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionContributionToPMCount;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionStagingThroughPeriods;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvPenalty;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Snapshot of the horizontal transport sets used for scheduling. Lookup of workers and moves by gkey
 * is inherited from IAhtFinder.
 */
public interface IAhtModel extends IAhtFinder {

    /**
     * @return the move kinds
     */
    @NotNull
    IndexSet<IMoveKind> getMoveKinds();

    /**
     * @return the key of the pool the workers belong to
     */
    Serializable getAgvPoolKey();

    /**
     * @return the drive stages
     */
    @NotNull
    IndexSet<IAhtDriveStage> getAgvDriveStages();

    /**
     * @return the transfer types
     */
    @NotNull
    IndexSet<ITransferType> getTransferTypes();

    /**
     * @return the job step (LadenToOrig, etc) types
     */
    @NotNull
    IndexSet<IAhtJobStepType> getJobStepTypes();

    /**
     * @return the job step models
     */
    @NotNull
    IndexSet<IAhtJobStepModelContext> getJobStepModels();

    /**
     * @return the control action types
     */
    @NotNull
    IndexSet<IAhtControlActionType> getAgvControlActionTypes();

    /**
     * @return the zone types
     */
    @NotNull
    IndexSet<IZoneType> getZoneTypes();

    /**
     * @return the periods
     */
    @NotNull
    IndexSet<IPeriod> getPeriods();

    /**
     * @return the instruction types that are parking types
     */
    @NotNull
    IndexSet<IAhtInstructionType> getParkingTypes();

    /**
     * @return the deferral types, held as worker types
     */
    @NotNull
    IndexSet<IAhtWorkerType> getDeferralTypes();

    /**
     * @return the scheduler parameter profiles
     */
    @NotNull
    IndexSet<IAhtSchedulerParameterProfile> getProfileNames();

    /**
     * @return the traffic regimes
     */
    @NotNull
    IndexSet<IAhtTrafficRegime> getTrafficRegimeNames();

    /**
     * @return the parking centroids
     */
    @NotNull
    IndexSet<IAhtWaypoint> getParkingCentroidLocations();

    /**
     * @return the nodes and edges of the graph that describes the yard
     */
    IndexSet<IAhtWaypoint> getWaypoints();

    /**
     * @return the zones of interest to horizontal transport control, such as the quay and rail zones
     */
    IndexSet<IAhtZone> getZones();

    /**
     * @return the moves
     */
    IndexSet<IAhtMove> getMoves();

    /**
     * @return the workers
     */
    IndexSet<IAhtWorker> getWorkers();

    /**
     * @return the control actions
     */
    IndexSet<IAhtControlAction> getControlActions();

    /**
     * @param inMove the move to defer
     * @param inWorkerType the deferral type
     * @return the deferral worker of that type for the move
     */
    IAhtWorker findDeferralWorker(@NotNull IAhtMove inMove, @NotNull IAhtWorkerType inWorkerType);

    /**
     * Records a control action as assigned.
     */
    void addAssignedControlAction(IAhtControlAction inControlAction);

    /**
     * @return the control actions recorded as assigned
     */
    List<IAhtControlAction> getAssignedControlActions();

    /**
     * @return the first control action for the worker and move whose type is not excluded, or null
     */
    @Nullable
    IAhtControlAction findActionWithExclusiveFilter(@Nullable IAhtWorker inWorker, @NotNull IAhtMove inMove, @Nullable Collection<String> inExcludeKeys);

    /**
     * @return every control action for the worker and move whose type is not excluded
     */
    List<IAhtControlAction> findActionsWithExclusiveFilter(@Nullable IAhtWorker inWorker, @NotNull IAhtMove inMove, @Nullable Collection<String> inExcludeKeys);

    /**
     * @return the first control action for the worker and move whose type is included, or null
     */
    @Nullable
    IAhtControlAction findActionWithInclusiveFilter(@Nullable IAhtWorker inWorker, @NotNull IAhtMove inMove, @Nullable Collection<String> inIncludeKeys);

    /**
     * @return a new control action for the worker and move of an included type, or null
     */
    @Nullable
    IAhtControlAction createActionWithInclusiveFilter(@Nullable IAhtWorker inWorker, @NotNull IAhtMove inMove, @Nullable Collection<String> inIncludeKeys);

    /**
     * Creates actions for all combinations of the moves and workers given, of the action types whose keys are
     * included (all types if none are given).
     *
     * @return mapping of control action types to control actions
     */
    @NotNull
    Map<IAhtControlActionType, Collection<IAhtControlAction>> createActionsWithInclusiveFilter(@NotNull Collection<IAhtMove> inMoves, @NotNull Collection<IAhtWorker> inWorkers, @Nullable Collection<String> inIncludeKeys);

    /**
     * @return the control actions of the given type for all combinations of the moves and workers given
     */
    Collection<IAhtControlAction> buildControlActions(@NotNull Collection<IAhtMove> inMoves, @NotNull Collection<IAhtWorker> inWorkers, @NotNull IAhtControlActionType inActionType);

    /**
     * @return the empty maneuver characteristics, keyed by name
     */
    Map<String, Double> getEmptyManeuverCharacteristics();

    /**
     * @return the laden maneuver characteristics, keyed by name
     */
    Map<String, Double> getLadenManeuverCharacteristics();

    /**
     * @return the periods each action type stages through
     */
    IndexSet<IActionStagingThroughPeriods> getActionStagingThroughPeriods();

    /**
     * @return the contribution of each action type to the PM counts
     */
    IndexSet<IActionContributionToPMCount> getActionContributionToPMCount();

    /**
     * @return the move kind priority profiles
     */
    IndexSet<IAhtMoveKindPriorityProfile> getMoveKindPriorityProfiles();

    /**
     * @return the penalties for fetching early
     */
    IndexSet<IAgvPenalty> getEarlyFetchPenalties();

    /**
     * @return the penalties for fetching late
     */
    IndexSet<IAgvPenalty> getLateFetchPenalties();

    /**
     * @return the penalties on transition time
     */
    IndexSet<IAgvPenalty> getTransitionPenalties();

    /**
     * @return the zones of the given type
     */
    Collection<IAhtZone> findMatchingZones(IZoneType inZoneType);

    /**
     * @return the time this model was created
     */
    @NotNull
    Date getSnapshotTime();

    /**
     * @return whether the twins of a twin move may be fetched from different origins
     */
    boolean getCanFetchTwinsFromDiffOrigins();

    /**
     * @return the kind of scheduler the problem is solved for
     */
    AhtSchedulerTypeEnum getSchedulerType();

    /**
     * @return the scheduler configuration
     */
    IAhtSchedulerConfigurationProvider getConfigProvider();

    /**
     * Records the push rate offset of a point of work.
     */
    void updateFirstPushrateOffsetPerPow(Long inPowGkey, Long inPushrateOffset);

    /**
     * @return the push rate offset recorded for the point of work, or null
     */
    @Nullable
    Long getFirstPushrateOffsetForPow(Long inPowGkey);
}
