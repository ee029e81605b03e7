/*
 * Contract for the in-memory snapshot the HT scheduler works on, for one CHE pool at one snapshot
 * time. Loaders fill it through add and set methods: CHEs, work instruction moves grouped by key
 * in stages (all, candidate, ready for scheduling), twin pairings, ongoing moves with their work
 * assignments and EC events, UFV links, POW data, pending work assignments and ITV moves. The
 * scheduler then reads it through queries such as isBusy or resolvePowForWi, and removes moves as
 * they are handled. Typed-key get and put come from the two inherited interfaces.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChePool;
import com.talbero.control.portal.optimization.htscheduler.model.IHtRailPow;
import com.talbero.control.portal.optimization.htscheduler.model.IItvMove;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * IHtSchedulerModel is the in-memory model holding the data used by the HT scheduler.
 */
public interface IHtSchedulerModel extends TypedKeyGetter, TypedKeyPutter {

    Serializable getChePoolGkey();

    Date getSnapshotTime();

    List<IHtChe> getCheList();

    List<IHtChe> getChesReadyForScheduling();

    List<Long> getAllPowGkeys();

    List<Long> getVesselPowGkeys();

    List<Long> getYardPowGkeys();

    List<Long> getRailPowGkeys();

    void addPowGkeys(@NotNull List<Long> powGkeys);
    void addYardPowGkeys (@NotNull List<Long> yardPowGkeys);
    void addRailPowGkeys (@NotNull List<Long> railPowGkeys);

    void addChes(@NotNull List<IHtChe> ches);

    void excludeChe(@NotNull IHtChe che, @NotNull String reason);

    void addChesReadyForScheduling(@NotNull List<IHtChe> ches);

    void addWorker(@NotNull Long workerGkey, @NotNull IAhtWorker worker);

    void addMove(@NotNull IAhtMove aMove, @NotNull Date snapshotTime);

    /**
     * A multimap, so one key can hold several moves; in the model test a move added here and
     * through addWisReadyForScheduling is dropped from the ready map by removeAcceptedMove.
     */
    void addWis(@NotNull Multimap<Long, IHtCandidateMove> wis);

    void addTwinWis(@NotNull Map<Long, Long> twinWis);

    void removeTwinWis(@NotNull Long firstWiGkey, @NotNull Long secondWiGkey);

    void addTwinWisToBeCollectedSeparately(@NotNull Set<Long> wiGkeys);

    void addCandidateWis(@NotNull Multimap<Long, IHtCandidateMove> wis);

    void addCandidateWi(@NotNull Long cheGkey, @NotNull IHtCandidateMove move);

    boolean removeCandidateWi(@NotNull IHtCandidateMove move);

    void addWisReadyForScheduling(@NotNull Multimap<Long, IHtCandidateMove> wis);

    ImmutableMultimap<Long, IHtCandidateMove> getWiMap();

    ImmutableMultimap<Long, IHtCandidateMove> getCandidateWiMap();

    ImmutableMultimap<Long, IHtCandidateMove> getWiReadyForScheduling();

    IHtCandidateMove getMove(@NotNull Long wiGkey);

    /**
     * May return null, so callers must check the result before using it.
     */
    @Nullable
    Long getTwinWiGkey(@NotNull Long wiGkey);

    /**
     * Answers false for an instruction never passed to addTwinWisToBeCollectedSeparately, and true
     * once it has been, as the model test checks.
     */
    boolean shouldItvCollectTwinSeparately(@NotNull Long wiGkey);

    Multimap<Long, IAhtMove> getAhtMovesForScheduling();

    List<IAhtWorker> getAhtWorkersForScheduling();

    Map<Long, IAhtWorker> getAhtWorkersMap();

    /**
     * An entry for the CHE in the ongoing move map makes it count as busy; an empty model answers
     * false.
     */
    boolean isBusy(@NotNull Serializable cheGkey);

    WorkAssignment getActiveDeliverWa(@NotNull Serializable cheGkey);

    IHtCandidateMove getOngoingWorkInstruction(@NotNull Serializable cheGkey);

    List<IHtCandidateMove> getOngoingWorkInstructions(@NotNull Serializable cheGkey);

    boolean isCarryingTwin(@NotNull Serializable cheGkey);

    /**
     * Filled with Long keys but read back through getOngoingMoveWaMap with Serializable keys; a
     * lookup with an Integer instead of a Long would miss, because boxed Integer and Long values
     * are never equal.
     */
    void addOngoingMoveWaMap(@NotNull Map<Long, Long> ongoingMoveWaMap);

    Map<Serializable, Long> getOngoingMoveWaMap();

    /**
     * isItvEnrouteOrAtDestination needs both this map and the ongoing move map: with an ongoing
     * work assignment but no event it answers false.
     */
    void addOngoingWaEcEventMap(@NotNull Map<Long, String> ongoingMoveWaEcMap);

    Map<Long, String> getOngoingWaEcEventMap();

    Collection<Long> getUfvList();

    Long getUfvGkey(@NotNull Long wiGkey);

    /**
     * The model test passes ValueObjects with WI_CHE_WORK_ASSIGNMENT and WI_UYV_UFV set; together
     * with addUfvMap, that makes isAscDispatched true for the UFV.
     */
    void addActiveAscInboundWiCollection(@NotNull Collection<ValueHolder> vhs);

    Map<Long, IWorkAssignment> getActiveOutboundAscWaMap();

    IWorkAssignment getOutboundAscWa(@NotNull Long wiGkey);

    Map<Long, IWorkAssignment> getOutboundAscWas(@NotNull Collection<Long> workInstructionGkeys);

    void addActiveAscOutboundWaMap(@NotNull Map<Long, IWorkAssignment> activeOutboundAscWas);

    /**
     * Takes a UFV gkey, not a work instruction gkey.
     */
    boolean isAscDispatched(@NotNull Long ufvGkey);

    boolean isItvEnrouteOrAtDestination(@NotNull Long cheGkey);

    /**
     * Declared NotNull, so implementations must return a number even for a CHE with no ongoing
     * move.
     */
    @NotNull
    Long getSecondsUntilCheCompletesOngoingMove(@NotNull Long cheGkey);

    void addCheToOngoingMoveCompletionTimeMap(@NotNull Map<Long, Long> cheTimeMap);

    void addUfvMap(@NotNull Map<Long, Long> wiUfvMap);

    IQcPowOccupancyStatus getPowStatus(@NotNull Long powGkey);

    IHtRailPow getRailPow(@NotNull Long powGkey);

    Integer getYardPowMaxPm(@NotNull Long powGkey);

    Map<Serializable, IQcPowOccupancyStatus> getPowStatusMap();

    Map<Serializable, IHtRailPow> getRailPowMap();

    Map<Serializable, Integer> getYardPowMap();

    /**
     * Unlike the add methods, these take whole maps keyed by Long, and the matching getters hand
     * them back with Serializable keys.
     */
    void setPowStatusMap(@NotNull Map<Long, IQcPowOccupancyStatus> map);

    void setRailPowMap(@NotNull Map<Long, IHtRailPow> map);

    void setYardPowMap(@NotNull Map<Long, Integer> map);

    Long resolvePowForWi(@NotNull Serializable wiGkey);

    void addNewPendingWorkAssignments(@NotNull List<WorkAssignment> pendingWas);

    void addNewRepositionWorkAssignments(@NotNull List<WorkAssignment> repositionWas);

    List<WorkAssignment> getNewPendingWaList();

    List<WorkAssignment> getNewRepositionWaList();

    IHtChe getChe(@NotNull Long cheGkey);

    /**
     * The model test checks that the move leaves the ready-for-scheduling map; the note is a
     * free-text reason.
     */
    void removeAcceptedMove(@NotNull IHtCandidateMove move, @NotNull String note);

    void setIsAutoTruckPool(boolean isAutoTruckPool);

    boolean isAutoTruckPool();

    Map<Long, IItvMove> getScheduledItvMoves();
    Map<Long, IItvMove> getScheduleToBusyItvMoves();
    void addAllScheduledItvMoves(Map<Long, IItvMove> moves);
    void addAllScheduleToBusyItvMoves(Map<Long, IItvMove> moves);

    IHtChe getHtChe(Long cheGkey);

    Collection<IAhtWorker> getEligibleWorkers(IAhtMove move);

    void setEligibleWorkerForMove(IAhtWorker worker, IAhtMove move, String note);

    IHtChePool getHtChePool();
}
