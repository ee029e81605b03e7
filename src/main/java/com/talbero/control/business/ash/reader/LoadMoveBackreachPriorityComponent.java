/*
 * Limits which vessel-load moves the scheduler may admit at each quay point of work (POW), based
 * on its free backreach lanes. processLoadMoves takes the POWs keyed in the move multimap and gets
 * a lane count for each from the crane inventory provider, or from a configured default. It then
 * subtracts pending CARRY_COMPLETE load moves whose container has not yet reached the backreach.
 * Finally it walks each POW's moves in multimap order, spending a lane on each admitted single or
 * twin pair and excluding unscheduled moves once the lanes run out. Both the counting step and the
 * admission step charge a twin pair only one lane.
 */
package com.talbero.control.business.ash.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.autoshuttle.IAutoShuttleSchedulerConfigurationProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.yard.business.api.ICraneInventoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LoadMoveBackreachPriorityComponent implements ILoadMoveBackreachPriorityComponent, HasN4Resolver {

  /**
   * Initialize available backreach lanes for each POW serving to quay (load moves)
   * and tally how many moves are qualified to be assigned.
   */
  @Override
  public void processLoadMoves(@NotNull AhtProblemSnapshot inSnapshot, @NotNull Multimap<Long, IAhtMove> inMoveMap) {
    // Copies the multimap's key set into a List for the crane inventory provider; each key is a
    // POW gkey that has at least one move.
    List<Long> powGkeys = new ArrayList<>();
    powGkeys.addAll(inMoveMap.keySet());

    if (powGkeys.isEmpty()) {
       // No QC in the problem
      return;
    }

    // The order matters: the raw lane map is built first, then reduced in place by the PNR
    // CARRY_COMPLETE moves, and only the reduced counts decide admission.
    Map<Long, Long> availableLaneMap = findBackreachAvailability(inSnapshot, powGkeys);
    adjustBackreachAvailabilityByPnrCarryCompleteMoves(availableLaneMap);
    prioritizeAndExcludeMoves(inMoveMap, availableLaneMap);
  }

  public N4Resolver getN4Resolver() {
    return _resolver;
  }

  public void setN4Resolver(N4Resolver inResolver) {
    _resolver = inResolver;
  }

  /**
   * Walks POWs and their moves in the multimap's iteration order, so earlier moves take lanes
   * first, and one twin companion set is shared across all POWs. Example with 2 lanes and moves A
   * (single), B twinned with C, C, and D (single, no ITV work assignment): A takes 2→1, B records
   * C and takes 1→0, C is found in the set so it is neither excluded nor charged, and D is
   * excluded. A move that already has a work assignment is admitted even at 0 lanes and still
   * decrements, so the local count can go below zero.
   */
  protected void prioritizeAndExcludeMoves(@NotNull Multimap<Long, IAhtMove> inMoveMap, @NotNull Map<Long, Long> inAvailableLaneMap) {
    Set<Long> twinCompanionGkeySet = new HashSet<>();
    for(Long powGkey : inMoveMap.keySet()) {
      //Check if QC has a space in the backreach. Exclude move if the backreach is full
      //Reduce the available lane count every time an acceptable WI is admitted.
      Long availableBrLanes = inAvailableLaneMap.get(powGkey);
      logLaneAvailability(powGkey, availableBrLanes);

      for(IAhtMove move : inMoveMap.get(powGkey)) {
        // Each move is hydrated as a WorkInstruction by its move gkey, and its effective kind is
        // computed from the move kind and the to-position, so only moves that resolve to VeslLoad
        // are rationed.
        WorkInstruction wi = getWi(move);
        WiMoveKindEnum moveKindEnum = InventoryUtil.getEffectiveMoveKind(wi.getWiMoveKind(), wi.getWiToPosition());
        if (!WiMoveKindEnum.VeslLoad.equals(moveKindEnum)) {
          continue;
        }
        // A move is excluded only when all three hold: no lane is left, it has no ITV work
        // assignment yet, and it is not the companion of a twin already admitted, since that
        // companion shares its partner's lane.
        if(availableBrLanes <= 0
            && isMoveNotYetScheduled(wi)
            && !isWiPartOfTwinPairAdmittedAtBackreachAlready(wi, twinCompanionGkeySet) ) {
          move.excludeMove("no space in QC backreach");
          continue;
        }
        // When the first twin of a pair is admitted, its companion's gkey is recorded, so the
        // companion later skips both the exclusion and the lane charge.
        if (!TwinWithEnum.NONE.equals(wi.getWiTwinWith()) && !isWiPartOfTwinPairAdmittedAtBackreachAlready(wi, twinCompanionGkeySet)) {
          trackTwinCompanion(wi, twinCompanionGkeySet);
        }
        // Only the WI's own gkey is checked, so the first twin of a pair is charged one lane and
        // the companion it recorded is not.
        if (!isWiPartOfTwinPairAdmittedAtBackreachAlready(wi, twinCompanionGkeySet)) {
          // Decrements the local value only; the lane map itself is not updated.
          availableBrLanes--;
        }
      }
    }
  }

  /**
   * Uses getTwinCompanion() without the flag that handleTwinCarryCompleteMove passes; a null
   * companion leaves the set unchanged.
   */
  protected void trackTwinCompanion(WorkInstruction inWi, Set<Long> inTwinCompanionGkeys) {
    WorkInstruction twinWi = inWi.getTwinCompanion();
    if (twinWi != null) {
      inTwinCompanionGkeys.add(twinWi.getWiGkey());
    }
  }

  /**
   * Debug output only; the POW is loaded by its gkey just to get its name.
   */
  protected void logLaneAvailability(@NotNull Long inPowGkey, Long inAvailableBrLanes) {
    PointOfWork pow = (PointOfWork) getEntity(PointOfWork.class, inPowGkey);
    LOGGER.debug(pow.getPointofworkName() + " has " + inAvailableBrLanes + " empty lanes");
  }

  protected WorkInstruction getWi(@NotNull IAhtMove inMove) {
    return WorkInstruction.hydrate(inMove.getMoveGkey());
  }

  /**
   * A WI counts as scheduled once it has an ITV work assignment, and scheduled moves are never
   * excluded for lack of lanes.
   */
  protected boolean isMoveNotYetScheduled(@NotNull WorkInstruction inWi) {
    return inWi.getWiItvWorkAssignment() == null;
  }

  protected boolean isWiPartOfTwinPairAdmittedAtBackreachAlready(@NotNull WorkInstruction inWi,
                                                                 Set<Long> inTwinCompanionGkeySet) {
    return inTwinCompanionGkeySet.contains(inWi.getWiGkey());
  }

  /**
   * Starts from the crane inventory provider's count for each POW. A positive configured default
   * replaces the count for every requested POW; a default of zero or less keeps the provider's
   * numbers. Example: a default of 4 gives each POW 4 lanes, whatever the inventory says.
   */
  protected Map<Long, Long> findBackreachAvailability(@NotNull AhtProblemSnapshot inSnapshot, List<Long> inPowGkeys) {
    Map<Long, Long> brMap = getCraneInventoryProvider().getAvailableBackreachLaneCount(inPowGkeys, true, false);
    //Using the default availability number of backreach lanes when configured
    int defaultAvailableBrLanes = getDefaultAvailableLaneCount(inSnapshot);
    if (defaultAvailableBrLanes > 0) {
      LOGGER.warn("Using default number of backreach lanes: " + defaultAvailableBrLanes);
      for(Long powGkey : inPowGkeys) {
        brMap.put(powGkey, new Long(defaultAvailableBrLanes));
      }
    }
    return brMap;
  }

  /**
   * Subtracts, for each POW, the moves counted by countPnrCarryCompleteMoves and writes the result
   * back into the same map; a POW with no counted moves keeps its count through the 0 default.
   * Replacing the values of existing keys does not change the map's structure during iteration.
   * Example: 3 lanes with 2 counted moves leave 1, and the result may go negative.
   */
  protected void adjustBackreachAvailabilityByPnrCarryCompleteMoves(Map<Long, Long> inBackreachAvailabilityMap) {
    Map<Long, Long> pnrCarryCompleteMoveCountMap = countPnrCarryCompleteMoves(inBackreachAvailabilityMap.keySet());
    for (Map.Entry<Long, Long> entry : inBackreachAvailabilityMap.entrySet()) {
      Long availableLaneCount = entry.getValue(), pnrCarryCompleteMoveCount = pnrCarryCompleteMoveCountMap.getOrDefault(entry.getKey(), 0L);
      Long adjustedAvailableCount = availableLaneCount - pnrCarryCompleteMoveCount;
      if (pnrCarryCompleteMoveCount > 0) {
        LOGGER.debug("Available backreach lanes is adjusted, original crane inventory result=" + availableLaneCount
            + ", number of PNR CARRY_COMPLETE moves=" + pnrCarryCompleteMoveCount
            + ", adjusted available backreach lane=" + adjustedAvailableCount);
      }
      inBackreachAvailabilityMap.put(entry.getKey(), adjustedAvailableCount);
    }
  }

  /**
   * Counts, for each POW, the fetched moves whose container is not yet at the backreach. A single
   * move counts once; a twin goes to handleTwinCarryCompleteMove, which uses the shared companion
   * list so that a pair counts only once.
   */
  protected Map<Long, Long> countPnrCarryCompleteMoves (@NotNull Set<Long> inPowGkeys) {
    Map<Long, Long> pnrCarryCompleteMoveCountMap = new HashMap<>();
    List<WorkInstruction> carryCompleteWiList = fetchPendingCarryCompleteMoves(inPowGkeys);
    List<Long> twinCompanionGkeyList = new ArrayList<>();
    for (WorkInstruction wi : carryCompleteWiList) {
      if (!isContainerAtBackreach(wi)) {
        if (TwinWithEnum.NONE.equals(wi.getWiTwinWith())) {
          if (LOGGER.isDebugEnabled()) { LOGGER.debug("Encountered PNR CARRY_COMPLETE move, available backreach lane will be adjusted:" + wi.describeWi()); }
          incrementPnrCarryCompleteCountForPow(pnrCarryCompleteMoveCountMap, resolvePowGkey(wi));
        } else {
          handleTwinCarryCompleteMove(twinCompanionGkeyList, pnrCarryCompleteMoveCountMap, carryCompleteWiList, wi);
        }
      }
    }
    return pnrCarryCompleteMoveCountMap;
  }

  protected void handleTwinCarryCompleteMove(@NotNull List<Long> inTwinCompanionGkeyList,
                                             @NotNull Map<Long, Long> inPnrCarryCompleteMoveCountMap,
                                             @NotNull List<WorkInstruction> inPnrCarryCompleteMoveList,
                                             @NotNull WorkInstruction inWi) {
    // This WI was already recorded as the companion of a counted twin, so returning here keeps the
    // pair from being counted twice.
    if (inTwinCompanionGkeyList.contains(inWi.getWiGkey())) {
      return;
    }
    WorkInstruction twinWi = inWi.getTwinCompanion(true);
    if (twinWi == null) {
      return;
    }
    // The membership check runs against the whole fetched list, including moves already at the
    // backreach; the companion is recorded and the pair is counted once, for this WI's POW.
    if (inPnrCarryCompleteMoveList.contains(twinWi)) {
      if (LOGGER.isDebugEnabled()) { LOGGER.debug("Encountered PNR CARRY_COMPLETE twin move, available backreach lane will be adjusted:" + inWi.describeWi() + "<>" + twinWi.describeWi()); }
      inTwinCompanionGkeyList.add(twinWi.getWiGkey());
      incrementPnrCarryCompleteCountForPow(inPnrCarryCompleteMoveCountMap, resolvePowGkey(inWi));
    } else if (
        !ControlUtils.doesEnumValEqualOrComeBefore(twinWi.getWiMoveStage(), WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.getEnumList())
            && ControlUtils.doesEnumValEqualOrComeBefore(WiMoveStageEnum.CARRY_COMPLETE, twinWi.getWiMoveStage(), WiMoveStageEnum.getEnumList())) {
      // Reached when the companion is outside the fetched list but passes both stage checks
      // against WiMoveStageEnum.getEnumList(). In the test suite, a companion at CARRY_COMPLETE or
      // PUT_UNDERWAY counts, while one at PLANNED, CARRY_READY or CARRY_UNDERWAY does not.
      if (LOGGER.isDebugEnabled()) { LOGGER.debug("Encountered PNR CARRY_COMPLETE move part of twin, available backreach lane will be adjusted:" + inWi.describeWi() + "<>" + twinWi.describeWi()); }
      incrementPnrCarryCompleteCountForPow(inPnrCarryCompleteMoveCountMap, resolvePowGkey(inWi));
    }
  }

  /**
   * The POW comes from the WI's work queue through its work shift. A missing queue or POW returns
   * null, which incrementPnrCarryCompleteCountForPow ignores, so such a move reduces no lanes.
   */
  protected Long resolvePowGkey(@NotNull WorkInstruction inWi) {
    PointOfWork pow = inWi.getWiWorkQueue() != null ? inWi.getWiWorkQueue().getWqPowViaWorkShift() : null;
    if (pow != null) {
      return pow.getPointofworkGkey();
    } else {
      LOGGER.warn("Pow is null for " + inWi.describeWi());
      return null;
    }
  }

  protected List<WorkInstruction> fetchPendingCarryCompleteMoves(@NotNull Set<Long> inPowGkeys) {
    // An empty POW set returns early instead of running the query.
    if (inPowGkeys.isEmpty()) {
      return Collections.emptyList();
    }
    // Selects VeslLoad WIs at CARRY_COMPLETE whose ITV work assignment move status is
    // PENDING_COMPLETION, whose work queue has WI_WQ_IS_BLUE true and belongs through its shift to
    // one of the POWs, and whose suspend state is neither BYPASS nor SYSTEM_BYPASS.
    DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_IS_BLUE, Boolean.TRUE))
        .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_WQ_SHIFT_POW, inPowGkeys))
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad))
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_COMPLETE))
        .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, WaStatusEnum.PENDING_COMPLETION))
        .addDqPredicate(PredicateFactory.not(PredicateFactory.in(MovesField.WI_SUSPEND_STATE, Arrays.asList(WiSuspendStateEnum.BYPASS, WiSuspendStateEnum.SYSTEM_BYPASS))));

    return (List<WorkInstruction>)Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
  }

  /**
   * A null POW gkey is skipped; otherwise the POW's count starts at 0 and goes up by one.
   */
  protected void incrementPnrCarryCompleteCountForPow(@NotNull Map<Long, Long> inCountMap, Long inPowGkey) {
    if (inPowGkey != null) {
      Long oldValue = inCountMap.getOrDefault(inPowGkey, 0L);
      inCountMap.put(inPowGkey, ++oldValue);
    }
  }

  /**
   * A WI with no unit facility visit counts as not at the backreach, so it is still counted
   * against the lanes.
   */
  protected boolean isContainerAtBackreach(@NotNull WorkInstruction inWi) {
    UnitFacilityVisit ufv = inWi.getWiUfv();
    return ufv != null && getCraneInventoryProvider().isContainerAtBackreach(ufv.getPrimaryEqId());
  }

  /**
   * A value of zero or less means findBackreachAvailability keeps the inventory counts.
   */
  protected int getDefaultAvailableLaneCount(@NotNull AhtProblemSnapshot inSnapshot) {
    return getConfigProvider(inSnapshot).getDefaultAvailableBackreachLaneCount();
  }

  /**
   * Looked up by bean name on every call.
   */
  protected ICraneInventoryProvider getCraneInventoryProvider() {
    return (ICraneInventoryProvider)PortalApplicationContext.getBean("craneInventoryProvider");
  }

  protected IAutoShuttleSchedulerConfigurationProvider getConfigProvider(@NotNull AhtProblemSnapshot inSnapshot) {
    return (IAutoShuttleSchedulerConfigurationProvider)inSnapshot.getConfigProvider();
  }

  /**
   * Resolver used until setN4Resolver replaces it.
   */
  protected N4Resolver _resolver = N4Resolver.SYSTEM;
  protected static final Logger LOGGER = Logger.getLogger(LoadMoveBackreachPriorityComponent.class);
}
