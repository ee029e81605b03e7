package com.talbero.control.business.ash.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.autoshuttle.IAutoShuttleSchedulerConfigurationProvider;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.yard.business.api.ICraneInventoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Component that prioritizes discharge moves, based on backreach occupancy and current unplanned state.
 * This class also excludes unscheduled discharge moves once the backreach lanes are used up.
 */
public class DischargeMoveBackreachPriorityComponent implements IDischargeMoveBackreachPriorityComponent, HasN4Resolver {

  protected N4Resolver _resolver = N4Resolver.SYSTEM;
  // Tracks whether a discharge job is ready. To reduce no. of sql queries
  protected Map<Long, Boolean> _dischargeWqReadinessMap;

  public DischargeMoveBackreachPriorityComponent() {
    _dischargeWqReadinessMap = new HashMap<>();
  }

  @Override
  public N4Resolver getN4Resolver() {
    return _resolver;
  }

  public void setN4Resolver(N4Resolver inResolver) {
    _resolver = inResolver;
  }

  @Override
  public void processDischargeMoves(@NotNull AhtProblemSnapshot inSnapshot, @NotNull Multimap<Long, IAhtMove> inMoveMap) {
    // With prefetch on, no move is prioritized or excluded, and no crane inventory is read.
    if (isPrefetchEnabled(inSnapshot)) {
      LOGGER.debug("Prefetch enabled, DischargeMoveBackreachPriorityComponent will NOT run!");
      return;
    }

    List<Long> powGkeys = new ArrayList<>();
    powGkeys.addAll(inMoveMap.keySet());
    // With no POWs, the crane inventory lookup is skipped entirely.
    if (powGkeys.isEmpty()) {
      return;
    }

    Map<Long, Integer> occupiedLaneMap = findBackreachOccupancy(inSnapshot, powGkeys);

    prioritizeAndExcludeMoves(inMoveMap, occupiedLaneMap);
  }

  protected void prioritizeAndExcludeMoves(@NotNull Multimap<Long, IAhtMove> inMoveMap,
                                           @NotNull Map<Long, Integer> inLaneOccupancyMap) {
    Set<Long> twinCompanionGkeySet = new HashSet<>();
    // for all the POWs, go through the moves against the lanes occupied with identified containers
    for (Long powGkey : inMoveMap.keySet()) {
      Integer brLanesOccupiedWithContainers = inLaneOccupancyMap.get(powGkey);
      // Tracking the occupancy for the POW in above iteration
      logLaneOccupancy(powGkey, brLanesOccupiedWithContainers);

      // Moves draw down the lane count in the multimap's iteration order. Earlier moves claim
      // lanes first, and later unscheduled ones are the ones excluded. Example: 2 lanes,
      // unscheduled A, B (twin with C), C, D. A leaves 1, B leaves 0 and records C, C is kept
      // without consuming a lane, and D is excluded.
      for (IAhtMove move : inMoveMap.get(powGkey)) {
        WorkInstruction wi = getWi(move);

        // Prioritize only discharge moves. Not Restow
        WiMoveKindEnum moveKindEnum = InventoryUtil.getEffectiveMoveKind(wi.getWiMoveKind(), wi.getWiToPosition());
        // The effective kind depends on the to-position, so restows and other kinds are skipped
        // and never consume a lane.
        if (!WiMoveKindEnum.VeslDisch.equals(moveKindEnum)) {
          continue;
        }

        // See if dsch move to be considered for occupancy
        if (shouldNotConsiderForOccupancy(powGkey, wi)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Skipping move as its not in backreach: " + wi.describeWi());
          }
          continue;
        }

        // skip for the occupied lanes check
        if (brLanesOccupiedWithContainers > 0 && !isWorkQueueReady(wi)) {
          //This scenario shouldn't happen,
          // the relation of lane occupancy to the wi's WQ where the move belongs is lost
          // resetting it to zero so that all wis under that WQ can be inspected later
          LOGGER.warn("Encountered discrepancy in crane inventory for "
              + wi.getWiWorkQueue() + ", crane inventory=" + brLanesOccupiedWithContainers);
          brLanesOccupiedWithContainers = 0;
        }

        // drop only moves that are not yet scheduled and not twin companions already admitted
        if (brLanesOccupiedWithContainers <= 0 && isMoveNotYetScheduled(wi)
            && !isWiPartOfTwinPairAdmittedAtBackreachAlready(wi, twinCompanionGkeySet)) {
          move.excludeMove("Either backreach is empty or sufficient number of discharge moves scheduled already");
          continue;
        }

        // Track twin companion gkeys of earliest twins at backreach to avoid their twin companion being
        // dropped at the same time, wis at the same twin location should be dropped in the same solve
        if (!TwinWithEnum.NONE.equals(wi.getWiTwinWith()) && !isWiPartOfTwinPairAdmittedAtBackreachAlready(wi, twinCompanionGkeySet)) {
          trackTwinCompanion(wi, twinCompanionGkeySet);
        }

        // A companion admitted through its twin shares that twin's lane, so it is not counted
        // again.
        if (!isWiPartOfTwinPairAdmittedAtBackreachAlready(wi, twinCompanionGkeySet)) {
          brLanesOccupiedWithContainers -= 1;
        }
      }
    }
  }

  /**
   * Only a carry-underway move whose container is not at the backreach is skipped. Moves in every
   * other stage count toward occupancy.
   */
  protected boolean shouldNotConsiderForOccupancy(@NotNull Long inPowGkey, @NotNull WorkInstruction inWi) {
    return WiMoveStageEnum.CARRY_UNDERWAY.equals(inWi.getWiMoveStage()) && !isContainerInBackreach(inPowGkey, inWi);
  }

  /**
   * Given an identified or non tn-identified move, see if its container is in backreach or not
   */
  protected boolean isContainerInBackreach(@NotNull Long inPowGkey, @NotNull WorkInstruction inWi) {
    UnitFacilityVisit ufv = inWi.getWiUfv();
    // A missing unit facility visit is treated as not in the backreach.
    return ufv != null && getCraneInventoryProvider()
        .isContainerAtBackreach(ufv.getPrimaryEqId());
  }

  protected void logLaneOccupancy(@NotNull Long inPowGkey, int inBrLanesOccupiedWithContainers) {
    PointOfWork pow = getEntity(PointOfWork.class, inPowGkey);
    LOGGER.debug(pow.getPointofworkName() + " has " + inBrLanesOccupiedWithContainers + " lanes occupied with all identified containers");
  }

  protected void trackTwinCompanion(WorkInstruction inWi, Set<Long> inTwinCompanionGkeys) {
    WorkInstruction twinWi = inWi.getTwinCompanion();
    if (twinWi != null) {
      inTwinCompanionGkeys.add(twinWi.getWiGkey());
    }
  }

  protected WorkInstruction getWi(@NotNull IAhtMove inMove) {
    return WorkInstruction.hydrate(inMove.getMoveGkey());
  }

  protected boolean isMoveNotYetScheduled(@NotNull WorkInstruction inWi) {
    return inWi.getWiItvWorkAssignment() == null;
  }

  protected boolean isWiPartOfTwinPairAdmittedAtBackreachAlready(@NotNull WorkInstruction inWi,
                                                                 Set<Long> inTwinCompanionGkeySet) {
    return inTwinCompanionGkeySet.contains(inWi.getWiGkey());
  }

  protected Map<Long, Integer> findBackreachOccupancy(@NotNull AhtProblemSnapshot inSnapshot,
                                                       List<Long> inPowGkeys) {
    // When a default applies, every POW's entry is overwritten with it. The map returned by the
    // provider is written into, so it must accept put.
    Map<Long, Integer> occupancyMap = getCraneInventoryProvider().getBackreachLanesWithIdentifiedContainers(inPowGkeys);
    int defaultOccupiedLaneCount = getDefaultOccupiedLaneCount(inSnapshot);
    // A default of zero or less keeps the identified-container counts from crane inventory.
    if (defaultOccupiedLaneCount > 0) {
      LOGGER.warn("Using default number of backreach lanes: " + defaultOccupiedLaneCount);
      for (Long powGkey : inPowGkeys) {
        occupancyMap.put(powGkey, defaultOccupiedLaneCount);
      }
    }
    return occupancyMap;
  }


  protected int getDefaultOccupiedLaneCount(@NotNull AhtProblemSnapshot inSnapshot) {
    return getConfigProvider(inSnapshot).getDefaultOccupiedBackreachLaneCount();
  }

  protected boolean isWorkQueueReady(@NotNull WorkInstruction inWi) {
    WorkQueue wq = inWi.getWiWorkQueue();
    // Results are cached per work queue gkey and never cleared. A reused instance keeps earlier
    // answers across calls to processDischargeMoves.
    if(!_dischargeWqReadinessMap.containsKey(wq.getWqGkey())) {
      boolean hasIdentifiedContainerAtBr = hasMoveReadyAtBackreach(wq.getWqGkey());
      _dischargeWqReadinessMap.put(wq.getWqGkey(), hasIdentifiedContainerAtBr);
    }

    return _dischargeWqReadinessMap.get(wq.getWqGkey());
  }

  protected boolean hasMoveReadyAtBackreach(@NotNull Long inWqGkey) {
   // A queue is ready when at least one of its work instructions is in CARRY_READY.
   DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWqGkey))
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_READY));

    // This runs through the configured resolver, which is the system resolver unless setN4Resolver
    // replaced it.
    return _resolver.getHibernateApi().existsByDomainQuery(dq);
  }

  protected boolean isPrefetchEnabled(@NotNull AhtProblemSnapshot inSnapshot) {
    return getConfigProvider(inSnapshot).isPrefetchEnabled();
  }

  protected ICraneInventoryProvider getCraneInventoryProvider() {
    return (ICraneInventoryProvider) PortalApplicationContext.getBean("craneInventoryProvider");
  }

  protected IAutoShuttleSchedulerConfigurationProvider getConfigProvider(@NotNull AhtProblemSnapshot inSnapshot) {
    return (IAutoShuttleSchedulerConfigurationProvider) inSnapshot.getConfigProvider();
  }

  protected final static Logger LOGGER = Logger.getLogger(DischargeMoveBackreachPriorityComponent.class);

}
