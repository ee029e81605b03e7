package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.atoms.TwinWithEnum;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class picks only the candidate vessel moves that are actually relevant to
 * the scheduling of this run.
 */
// TODO write a test suite for this class
public class VesselCandidateMovesComponent extends AbstractHtSchedulerDataProviderComponent {
  private static final Logger LOGGER = Logger.getLogger(VesselCandidateMovesComponent.class);

  /** {@inheritDoc} */
  @Override
  protected void doRun() {
    IHtSchedulerModel model = getModel();

    findCandidateVesselMoves(model.getWiMap());

    logWis(model.getCandidateWiMap(), VesselCandidateMovesComponent.class.getSimpleName());
  }

  @Override
  public boolean shouldRun() {
    // Nothing is scheduled unless there are both moves and CHEs ready for scheduling.
    return (!getModel().getWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty());
  }

  /**
   * Does two majors jobs: prioritizes jobs (within moves), and excludes moves that aren't schedulable.
   */
  protected void findCandidateVesselMoves(@NotNull Multimap<Long, IHtCandidateMove> inAllMovesMap) {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG); // TODO estimate the number of moves and set TimeWarningLevel accordingly

    prioritizeAndExcludeMoves(inAllMovesMap);

    ct.reportInterval("VesselCandidateMovesComponent:prioritizeAndExcludeMoves");
  }

  /**
   * Walks each vessel POW's moves in iteration order and keeps not-yet-scheduled discharge or load
   * moves, at most maxPm jobs per POW, with a twin pair counting as one job. Example: maxPm 2 with
   * unscheduled loads A (twinned with B), B, C, D keeps A, B and C; D hits the limit.
   */
  protected void prioritizeAndExcludeMoves(@NotNull Multimap<Long,IHtCandidateMove> inMoveMap) {
    // Gkeys of companions whose twin was already counted; shared across all POWs of this run.
    Set<Long> twinCompanionGkeySet = new HashSet<Long>();
    Multimap<Long, IHtCandidateMove> feasibleMoves = ArrayListMultimap.create();

    for (Long powGkey : getModel().getVesselPowGkeys()) {
      IQcPowOccupancyStatus qcPowStatus = getModel().getPowStatus(powGkey);
      int maxJobCount = getMaxJobCount(powGkey, qcPowStatus);
      int maxPmCount = getMaxPmForPow(powGkey, qcPowStatus);
      logMaxJobCount(maxJobCount, maxPmCount, qcPowStatus);
      boolean loadsFound = false;
      boolean unDispatchedDischargeFound = false;

      for (IHtCandidateMove wi : inMoveMap.get(powGkey)) {
        WiMoveKindEnum moveKindEnum = wi.getWiEffectiveMoveKind();

        if (!isMoveOfInterest(moveKindEnum)) continue;

        if (WiMoveKindEnum.VeslLoad.equals(moveKindEnum)) { // If we find one load move, and a prior discharge move that has not yet been dispatched, we filter all loads for this QC
          loadsFound = true;
          if (unDispatchedDischargeFound) {
            LOGGER.debug("Filtering all subsequent load moves as there is an un-dispatched discharge move before it: " + wi.getPrimaryEqId());
            // The break drops this load and every later move of this POW.
            break;
          }
        }
        if (WiMoveKindEnum.VeslDisch.equals(moveKindEnum) && loadsFound) {  // if we find a load move, we filter all discharge moves for the POW
          LOGGER.debug("Filtering discharge move as there is a load move before it: " + wi.getPrimaryEqId());
          // Once a load has been seen, this discharge and every later move of the POW are dropped.
          break;
        }

        // Loads already being put or put are skipped without counting. This check uses the plain
        // move kind, not the effective kind used above.
        if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) &&
            (WiMoveStageEnum.PUT_UNDERWAY.equals(wi.getWiMoveStage()) || WiMoveStageEnum.PUT_COMPLETE.equals(wi.getWiMoveStage())))
          continue;


        if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) && isLoadContainerInBackreach(wi)) {
          LOGGER.trace("Filtering Load move as the container is in the backreach: " + wi.getPrimaryEqId());
          continue; // TODO resolve problems with this filter: it potentially prevents continuity if we consider that a CHE can only collect singles at this point, and the twins might remain as candidates although the other wi is not a candidate. Same goes for unavailable flags
        }

        boolean isMoveNotYetScheduled = isMoveNotYetScheduled(wi);

        // Set before the max-PM check, so a discharge skipped for the limit still blocks later
        // loads.
        if (WiMoveKindEnum.VeslDisch.equals(moveKindEnum) && (isMoveNotYetScheduled || isDischargeMoveNotYetDispatched(wi)))
          unDispatchedDischargeFound = true;

        // Add moves that are not already allocated to Load max pm.
        if (isMaxPmLimitReached(maxJobCount, maxPmCount, isMoveNotYetScheduled, wi, twinCompanionGkeySet)) {
          LOGGER.debug("Max PM limit reached for PoW gkey " + powGkey);
          continue;
        }

        // Already-scheduled moves are not added, but they still fall through to twin tracking and
        // counting.
        if (isMoveNotYetScheduled) {
          LOGGER.debug("Considering move for scheduling " + wi.describeWi());
          feasibleMoves.put(powGkey, wi);
        }

        // Only the first-seen half of a pair records its companion, so the second half is neither
        // blocked nor counted.
        if (!TwinWithEnum.NONE.equals(wi.getWiTwinWith()) && !isPartOfJobAccountedForMaxPmAlready(wi, twinCompanionGkeySet)) {
          trackTwinCompanion(wi, twinCompanionGkeySet);
        }

        if (!isPartOfJobAccountedForMaxPmAlready(wi, twinCompanionGkeySet) && shouldBeCountedForMaxPm(wi)) {  // don't double count in the case of twins
          // The counters may go below zero; the limit test uses <= 0.
          maxJobCount--;
          maxPmCount--;
        }
      }
    }
    this.getModel().addCandidateWis(feasibleMoves);
  }

  public boolean isDischargeMoveNotYetDispatched(@NotNull IHtCandidateMove inMove) {
    return WaStatusEnum.PENDING_DISPATCH.equals(inMove.getWiItvWorkAssignmentStatus());
  }

  public Boolean isMoveOfInterest(WiMoveKindEnum inMoveKindEnum) {
    return (WiMoveKindEnum.VeslDisch.equals(inMoveKindEnum) || WiMoveKindEnum.VeslLoad.equals(inMoveKindEnum));
  }

  protected int getMaxJobCount(Long inPowGkey, IQcPowOccupancyStatus inQcPowStatus) {
    return getMaxPmForPow(inPowGkey, inQcPowStatus);
  }

  /**
   * This is a bit of a kludge pending getting the PM boxing to happen. We simply get the maxPm from the PoW.
   *
   * @param inQcPowStatus
   * @return - Int - the 'maxPM' for the POW.
   */
  public int getMaxPmForPow(Long inPowGkey, IQcPowOccupancyStatus inQcPowStatus) {
    Integer maxPm = null;
    if (inQcPowStatus != null) {
      maxPm = inQcPowStatus.getQcMaxPm();
    }

    // A zero maxPm is kept and blocks every unscheduled move on the POW except companions of
    // counted twins.
    if (maxPm == null || maxPm < 0) { // If we find nulls, we currently default it to the configured max PM limit per pow. Eventually we should die in a hole instead.
      int defaultMaxPm = getDefaultMaxPmPerPow();
      LOGGER.error("Found the model containing null MaxPM for POW key " + inPowGkey + " using default value: " + defaultMaxPm); // TODO eliminate this hacky code
      return defaultMaxPm;
    }

    return maxPm;
  }

  protected void trackTwinCompanion(IHtCandidateMove inMove, Set<Long> inTwinCompanionGkeys) {
    Long twinWiGkey = inMove.getTwinCompanionWiGkey();
    // Moves with no companion gkey add nothing.
    if (twinWiGkey != null)
      inTwinCompanionGkeys.add(twinWiGkey);
  }

  protected boolean isMaxPmLimitReached(int inMaxJobCount,
                                        int inMaxPmCount,
                                        boolean inIsMoveNotYetScheduled,
                                        @NotNull IHtCandidateMove inMove,
                                        Set<Long> inTwinCompanionGkeySet) {//  TODO test cases!!
    return inMaxJobCount <= 0 && inIsMoveNotYetScheduled
        && !isPartOfJobAccountedForMaxPmAlready(inMove, inTwinCompanionGkeySet);
  }

  protected boolean shouldBeCountedForMaxPm(@NotNull IHtCandidateMove inMove) {
    if (!WiMoveKindEnum.VeslDisch.equals(inMove.getWiEffectiveMoveKind()))
      return true;
    // discharge moves can still be filtered at UNLIFTED stage, so they don't count for max-pm until they become CARRY-READY // TODO clean up this discharge move counting business
    return ControlUtils.doesEnumValEqualOrComeBefore(inMove.getWiMoveStage(), WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.getEnumList());
  }

  protected boolean isPartOfJobAccountedForMaxPmAlready(@NotNull IHtCandidateMove inMove,
                                                        Set<Long> inTwinCompanionGkeySet) {//  TODO test cases!!
    return inTwinCompanionGkeySet.contains(inMove.getWiGkey());
  }

  protected boolean isLoadContainerInBackreach(@NotNull IHtCandidateMove inMove) {
    // An unknown position counts as not in the backreach, so the load stays a candidate.
    return inMove.getUfvLastKnownPosition() == null ? false : inMove.getUfvLastKnownPosition().isBackreach();
  }

  protected void logMaxJobCount(int inMaxJobCount, int inMaxPmCount, IQcPowOccupancyStatus inQcPowStatus) {
    LOGGER.debug((inQcPowStatus == null ? null : inQcPowStatus.getQcName()) + " has max pm config set to: " + inMaxJobCount);
  }
}
