package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionContributionToPMCount;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionStagingThroughPeriods;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvPenalty;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Snapshot of the AGV sets used for scheduling. Lookup of workers and moves by gkey is inherited
 * from IAgvFinder.
 */
public interface IAgvModel extends IAgvFinder {
     String MOVE_KINDS_SET_NAME = "move_kinds";
     String DRIVE_STAGES_SET_NAME = "drive_stages";
    String TRANSFER_TYPES_SET_NAME = "transfer_types";
    String JOB_STEP_TYPES_SET_NAME = "job_step_types";
    String CONTROL_ACTION_TYPES_SET_NAME = "control_action_types";
    String ZONE_TYPES_SET_NAME = "zone_types";
    String PERIODS_SET_NAME = "periods";
    /**
     * This name is the singular "parameter_profile", while the other set names are plural.
     */
    String PARAMETER_PROFILES_SET_NAME = "parameter_profile";
    String TRAFFIC_REGIMES_SET_NAME = "traffic_regimes";
    String PARKING_TYPES_SET_NAME = "parking_types";
    String DEFERRAL_TYPES_SET_NAME = "deferral_types";
    String JOB_STEP_MODELS_SET_NAME = "job_step_models";
    String WAYPOINTS_SET_NAME = "waypoints";
    String CONTROL_ACTIONS_SET_NAME = "control_actions";
    String ZONES_SET_NAME = "zones";
    String MOVES_SET_NAME = "moves";
    String WORKERS_SET_NAME = "workers";


    @NotNull
    IndexSet<IMoveKind> getMoveKinds();

    Serializable getAgvPoolKey();

    @NotNull
    IndexSet<IAgvDriveStage> getAgvDriveStages();

    @NotNull
    IndexSet<ITransferType> getTransferTypes();

    /**
     * Get the set of job step (LadenToOrig, etc) types.
     *
     * @return Get a set of the agv job step types
     */
    @NotNull
    IndexSet<IAgvJobStepType> getJobStepTypes();

    @NotNull
    IndexSet<IAgvJobStepModelContext> getJobStepModels();

    @NotNull
    IndexSet<IAgvControlActionType> getAgvControlActionTypes();

    @NotNull
    IndexSet<IZoneType> getZoneTypes();

    @NotNull
    IndexSet<IPeriod> getPeriods();
        /** Parking types are unusual is that they carry the same
         * attributes as other instruction types, so they are not adaptors but
         * rather, the instruction type that is a parking type has a flag so that
         * this can be used as an index.
         */

    @NotNull
        IndexSet<IAgvInstructionType> getParkingTypes();

    /**
     * Deferral types are held as IAgvWorkerType entries, not as a separate deferral type.
     */
    @NotNull
    IndexSet<IAgvWorkerType> getDeferralTypes();

    @NotNull
    IndexSet<IAgvSchedulerParameterProfile> getProfileNames();

    @NotNull
    IndexSet<IAgvTrafficRegime> getTrafficRegimeNames();

    /**
     * Parking centroids are plain waypoints, the same type as the entries of getWaypoints.
     */
    @NotNull
    IndexSet<IAgvWaypoint> getParkingCentroidLocations();

    /**
     * Get the list of the node and edges in the AGV graph that describes the yard
     *
     * @return get all edges and vertices
     */
    @NotNull
    IndexSet<IAgvWaypoint> getWaypoints();

    /**
     * Get the zones of interest to AGV control, such as the quay and rail zone.  The
     * model on the AGV side should be responsible for giving a list of zones that is understandable to the
     * host system.  They should be applicable and only contain zones housing waypoints used in AGV moves.  Also to be
     * considered is that the list of zones here should be kept in sync with the list of zones (and any associated metadata
     * is attached to zones at the site).
     *
     * @return the agv zones
     */
    @NotNull
    IndexSet<IAgvZone> getZones();

    @NotNull
    IndexSet<IAgvMove> getMoves();

    @NotNull
    IndexSet<IAgvWorker> getWorkers();

    /**
     * Unlike the core sets above, this may be null, so callers must check before iterating.
     */
    @Nullable
    IndexSet<IAgvControlAction> getControlActions();

    /**
     * Worker and exclude keys may be null; only the move is required. The result may also be null.
     */
    @Nullable
    IAgvControlAction findActionWithExclusiveFilter(@Nullable IAgvWorker inWorker, @NotNull IAgvMove inMove, @Nullable final Collection<String> inExcludeKeys);

    /**
     * Worker and include keys may be null; the move may not. The result must be checked for null.
     */
    @Nullable
    IAgvControlAction findActionWithInclusiveFilter(@Nullable IAgvWorker inWorker, @NotNull IAgvMove inMove, @Nullable final Collection<String> inIncludeKeys);

    /**
     * Creates rather than finds, but may still return null, so the result must be checked.
     */
    @Nullable
    IAgvControlAction createActionWithInclusiveFilter(@Nullable IAgvWorker inWorker, @NotNull IAgvMove inMove, @Nullable final Collection<String> inIncludeKeys);

    /**
     * Creates actions for all combinations of worker and move that are .  If the inWorkers list is empty,
     * then control actions for all workers of the type indicated business filter specified by acceptable keys.
     *
     * @param inMoves               the moves: must include at least one or only of logic is asking for a move of a particular kind
     * @param inWorkers             the workers: leave empty to get control actions for all workers (if the caller is examining all possibilities they do not have to loop and find them as well and can simply pass in an empty collection)
     * @param inAcceptableMoveKinds the acceptable move kinds: leave empty to get control actions for all move kinds
     * @return mapping of control action types to control actions
     */
    @NotNull
    Map<IAgvControlActionType, Collection<IAgvControlAction>> createActionsWithInclusiveFilter(@NotNull final Collection<IAgvMove> inMoves, @NotNull final Collection<IAgvWorker> inWorkers, @Nullable final Collection<String> inAcceptableMoveKinds);

    /**
     * Never null, keyed by characteristic name. Empty and laden values are kept in separate maps.
     */
    @NotNull
    Map<String, Double> getEmptyManeuverCharacteristics();

    @NotNull
    Map<String, Double> getLadenManeuverCharacteristics();

    /**
     * This set and the next two may be null, unlike the core sets above.
     */
    @Nullable
    IndexSet<IActionStagingThroughPeriods> getActionStagingThroughPeriods();

    @Nullable
    IndexSet<IActionContributionToPMCount> getActionContributionToPMCount();

    @Nullable
    IndexSet<IAgvMoveKindPriorityProfile> getMoveKindPriorityProfiles();

    /**
     * the PenaltyWeight and PrenaltyCoefficient are used to maintain this slope of penalty function.
     * This penalty resolve the problem caused by Job Routing start late
     *
     * @return set of Early Fetch Penalties
     */
    IndexSet<IAgvPenalty> getEarlyFetchPenalties();

    /**
     * the PenaltyWeight and PrenaltyCoefficient are used to maintain this slope of penalty function.
     * This penalty resolve the problem caused by Job Start late
     *
     * @return set of Late Fetch Penalties
     */
    IndexSet<IAgvPenalty> getLateFetchPenalties();

    /**
     * the PenaltyWeight and PrenaltyCoefficient are used to maintain this slope of penalty function.
     * This penalty resolve the problem caused by TranstionTime.
     * @return set of Transition Penalties
     */
    IndexSet<IAgvPenalty> getTransitionPenalties();

    /**
     * The parameter is named for the quay but takes any zone type.
     */
    Collection<IAgvZone> findMatchingZones(IZoneType inQuay);

    /**
     * Gets snapshot time that this model was created.
     *
     * @return the snapshot time
     */
    @Nullable
    Date getSnapshotTime();

}
