/*
 * Declares the data operations the HT scheduler needs. Query methods turn gkey collections into
 * maps, sets or multimaps of scheduler model objects. Factory methods build workers and waypoints,
 * and void calls update candidate moves or record service events about them. Results marked
 * @NotNull are to be non-null even when nothing matches. The @Nullable ones, the latest QC
 * activity time and worker creation, leave callers to handle null. The shared constants are a
 * zero-valued NULL_CHE_ID_VALUE and the set of Wa statuses treated as active.
 */
package com.talbero.control.business.htscheduler.access;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChePool;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCheSwap;
import com.talbero.control.portal.optimization.htscheduler.model.IItvMove;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IHtSchedulerDataAccessor {
    /**
     * Interface fields are implicitly public static final, so this boxed zero is one shared
     * constant for every implementation.
     */
    Long NULL_CHE_ID_VALUE = 0L;

    /**
     * Guava ImmutableSet, so any attempt to add or remove a status throws
     * UnsupportedOperationException; it holds exactly four statuses.
     */
    Set<WaStatusEnum> ACTIVE_WA_STATUS_SET = ImmutableSet.of(
            WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

    /**
     * Returns a Guava ImmutableMap from Wa gkey to a Long end time; callers cannot modify it. The
     * job step states and current time are the filters applied to the given Wa gkeys.
     */
    @NotNull
    public ImmutableMap<Long, Long> getWaGkeyToOngoingMoveEndTimeMap(@NotNull Collection<Long> inWaGkeys,
                                                                     @NotNull Collection<CheJobStepStateEnum> inJobStepStates,
                                                                     @NotNull Date inCurrentTime);

    /**
     * Keyed by Wa gkey; the event types list restricts which events count.
     */
    @NotNull
    public Map<Long, String> findEcEventByWa(@NotNull Collection<Long> inWaGkeys, @NotNull List<String> inEventTypes);

    /*
     * Find the time of the latest activity at a QC. Return null if there is none.
     */
    @Nullable
    public Date findLatestActivityTimeForQc(int inQcGkey, @NotNull String inActivityType, int inLookback);

    /**
     * Values come back as generic ValueHolder rows keyed by Long, so callers must know which
     * fields each holder carries.
     */
    @NotNull
    public Map<Long, ValueHolder> findQcChes();

    @NotNull
    public Map<Long, ValueHolder> findPows(@NotNull Serializable inYardGkey);

    /**
     * Find the list of active ITVs
     */
    @NotNull
    public List<IHtChe> findItvs(@NotNull Serializable inChePoolGkey, @NotNull List<CheKindEnum> inCheKinds, @NotNull Date inAsOfTime);

    /**
     * May return null, so callers must check the result before using the worker.
     */
    @Nullable
    public AhtWorker createWorker(@NotNull IHtChe inChe);

    @NotNull
    public IAhtWaypoint createAhtWaypoint(@NotNull Long inLocationGkey);

    @NotNull
    public Set<Long> findChesWithActiveSwap();

    /**
     * Find candidate moves for the given points of work.
     */
    @NotNull
    public ImmutableMultimap<Long, IHtCandidateMove> findMovesByPow(@NotNull List<Long> inPowGkeys, @NotNull List<Long> inItvGkeys, @NotNull List<Long> inUnitGkeys, @NotNull List<Long> inWorkQueueGkeys,
                                                                    @NotNull Date inCurrentTime, int inMaxMoves, int inMaxMovesPerPow, @NotNull List<CheKindEnum> inCheKinds,@NotNull IHtChePool inChePool);

    /**
     * The answer depends on the pair, so callers pass both moves of a candidate twin pair.
     */
    boolean shouldCollectTwinsSeparately(@NotNull IHtCandidateMove inFirstMove, @NotNull IHtCandidateMove inSecondMove);

    boolean mayTwinPositionsRequireHorizontalTransfer(@NotNull Long inFirstPositionGkey, @NotNull Long inSecondPositionGkey);

    /**
     * BizViolation is checked, so every caller must catch or declare it.
     */
    void updateAhtMoveWayPoints(@NotNull AhtMove inAhtMove, @NotNull IHtCandidateMove inCandidateMove) throws BizViolation;

    /**
     * Pairs with acknowledgeServiceEventForMoveCreation: this records a failure reason for a
     * candidate move, and the other acknowledges creation for one.
     */
    void recordServiceEventForMoveCreationFailure(@NotNull IHtCandidateMove inCandidateMove, @NotNull String inFailureReason);

    void acknowledgeServiceEventForMoveCreation(@NotNull IHtCandidateMove inCandidateMove);

    public Collection<ValueHolder> getActiveAscInboundWaForUnits(@NotNull Collection<Long> inUnitGkeys);

    public Map<Long, IWorkAssignment> getActiveAscOutboundWaForUnits(@NotNull Collection<Long> inUnitGkeys);

    public Map<Long, Long> getAscTravelTimeInSeconds(@NotNull Collection<Long> inWaGkeys);

    public Map<Long, Long> fetchAllActiveItvDeliveryWorkAssignments();

    /**
     * Takes the gkey of an ITV Wa and returns its candidate move; no nullability is declared, so
     * callers should not assume a non-null result.
     */
    public IHtCandidateMove findMoveForItvWa(@NotNull Long inItvWaGkey);

    public Set<IHtCheSwap> findActiveCheSwaps();

    public Set<Long> collectTempBlockedBins(@NotNull Collection<Long> inBinGkeys);

    public Set<Long> collectRechargeOrMaintenanceBinGkeys();


    public Map<Long, Long> findActiveAscOutboundWa(@NotNull Collection<Long> inUnitGkey);


    /**
     * The caller supplies the feasibility verdict for the ordered pair; the method returns
     * nothing.
     */
    void updateTwinDispatchOrderFeasibility(@NotNull IHtCandidateMove inFirstMove,
                                            @NotNull IHtCandidateMove inSecondMove, boolean inIsConcurrentTwinMoveFeasible);

    void populateHtChePool(@NotNull Long inChePoolGkey, @NotNull IHtChePool inChePool);

    Serializable getPbLocationKey(@NotNull Long inLocationGkey);

    public void populateCurrentWorkQueue(@NotNull Collection<IQcPowOccupancyStatus> inPowOccupancyStates);

    /**
     * Loads the QC work queue waypoints for the given pow occupancy statuses into the cache.
     */
    void loadQcWqWaypointsInCache(
            @NotNull Collection<IQcPowOccupancyStatus> inPowOccupancyStatuses);

    Map<Long, Long> fetchAllActiveStraddleWorkAssignments();

    /**
     * Returns moves keyed by Long. Only moves whose status is in inStatuses are meant to be
     * included, as seen from inCurrentTime for the given pool.
     */
    public Map<Long, IItvMove> collectItvMoves(@NotNull Serializable inChePoolGkey,
                                               @NotNull Date inCurrentTime,
                                               @NotNull Collection<ControlItvMoveStatusEnum> inStatuses);
}
