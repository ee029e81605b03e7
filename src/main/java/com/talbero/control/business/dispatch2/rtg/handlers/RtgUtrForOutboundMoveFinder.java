/*
 * Chooses a replacement UTR to carry an outbound container from an RTG transfer point, adding
 * transfer-zone rules to the inherited ASC outbound finder. Both selectors start from a candidate
 * list and keep only UTRs whose trailer can take the work instruction's container and whose pool
 * matches the truck on the next work instruction's ITV work assignment. They then pick the UTR
 * with the earliest timestamp. findValidUtrParkedInTpOrAtTzForMove builds its candidate list by
 * querying work assignments over the bin keys of the transfer points past the from-row plus the
 * zone itself. As a side effect it also stores the from-row index and the stowage block in
 * inherited fields.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.google.common.collect.ObjectArrays;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheHbr;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.control.business.rtg.RtgUtils;
import com.talbero.control.business.trucksequencing.TerminalTruckMoveSequencer;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.Predicates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtgUtrForOutboundMoveFinder extends CandidateUtrForOutboundAscMoveFinder {
  public RtgUtrForOutboundMoveFinder(@NotNull WorkInstruction inWorkInstruction, CheJobStepStateEnum[] inExpectedJobStepStateEnums) {
    super(inWorkInstruction, inExpectedJobStepStateEnums);
  }

  /**
   * For AT RTG Terminal, we look for Items Itvs parked at TP that are:
   * 1. Assigned to a WorkAssignment for Outbound
   * 2. Available for their Assigned WorkAssignment (again) and
   * 3. In decking tolerance.
   * <p>
   * Outbound movement. Find the closest UTR that has arrived to the transfer point.
   *
   * @return See description
   */
  @Nullable
  @Override
  public Che selectCandidateItvParkedAtTpForOutboundMove() {
    // The ascdrt parameter doesn't really have any meaning at TransferZone, just TransferPoint
    if (ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL.isSetTo("TRANSFER_ZONE", ContextHelper.getThreadUserContext())) {
      int deckingToleranceParamValue = RtgUtils.getAscdrtParameter();
      // A nonzero tolerance under transfer-zone arrival is only logged; selection still goes ahead
      // with it.
      if (Integer.valueOf(deckingToleranceParamValue) != 0) {
        LOGGER.error("TZ Dispatching not intended for use with ASCDRT " + deckingToleranceParamValue);
      }
    }
    // The next work instruction, its ITV work assignment and that assignment's truck must all
    // exist, or this throws NullPointerException. The truck's pool is the one every candidate must
    // share.
    final Che tt = _wi.getNextWorkInstruction().getWiItvWorkAssignment().getWorkassignmentChe();

    // Drops UTRs already committed to a move, UTRs whose trailer cannot take the container and
    // UTRs from another pool. Of those left, it returns the one with the oldest last job-step
    // transition, or null if none remain.
    return findValidItvParkedAtTransferPointForMove().stream()
                                                     .filter(utr -> !isItvCommittedToAnyMove(utr))
                                                     .filter(this::canTrailerMarryContainer)
                                                     .filter(utr -> Objects.equals(utr.getChePool(), tt.getChePool()))
                                                     .sorted(Comparator.comparing(CheHbr::getCheLastJobstepTransition))
                                                     .findFirst()
                                                     .orElse(null);
  }

  /**
   * Decides which transporter to use atTransferZone. First preference is swapping with a UTR already sitting at the critical TP.
   * If none exists, carry swap to a valid UTR currently at TZ, most idle. No check on whether this is the correct UTR to enter the TZ itself
   */
  @Nullable
  public Che selectCandidateUtrParkedAtTpOrInTzForOutboundMove() {
    final Che tt = _wi.getNextWorkInstruction().getWiItvWorkAssignment().getWorkassignmentChe();
    // The work instruction's destination bin is the transfer point that a UTR must already occupy
    // to win first preference.
    final Long tpGkey = _wi.getWiToPosition().getPosBin().getAbnGkey();
    // Candidates still awaiting transfer are excluded before either preference is applied, so the
    // fallback never picks them.
    List<Che> validSwapUtrs =
        findValidUtrParkedInTpOrAtTzForMove().stream().filter(Predicates.not(CandidateUtrForOutboundAscMoveFinder::isUtrAwaitingTransfer)).filter(this::canTrailerMarryContainer).filter(utr -> Objects.equals(utr.getChePool(), tt.getChePool())).collect(Collectors.toList());
    // First preference: UTRs waiting to collect a container whose last known bin is exactly this
    // transfer point. UTRs with no known bin are dropped before the key comparison.
    List<Che> utrsInCorrectTp =
        validSwapUtrs.stream()
                     .filter(utr -> CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(utr.getCheJobStepStateEnum()))
                     .filter(utr -> utr.getCheLastKnownLocPos().getPosBin() != null)
                     .filter(utr -> tpGkey.equals(utr.getCheLastKnownLocPos().getPosBin().getAbnGkey()))
                     .sorted(Comparator.comparing(CheHbr::getCheLastJobstepTransition))
                     .collect(Collectors.toList());
    Che correctTpChe = utrsInCorrectTp.stream().findFirst().orElse(null);
    if (correctTpChe != null) {
      return correctTpChe;
    }
    // Fallback orders the remaining UTRs by getUtrArrivalTime, so the one that arrived earliest is
    // chosen. If validSwapUtrs is empty, the result is null.
    return validSwapUtrs.stream()
                                  .sorted(Comparator.comparing(RtgUtrForOutboundMoveFinder::getUtrArrivalTime))
                                  .findFirst()
                                  .orElse(null);
  }

  /**
   * Looks for UTRs to handle an outbound move to TP that are waiting at the TP, or are currently in its Transfer Zone.
   */
  @NotNull
  public List<Che> findValidUtrParkedInTpOrAtTzForMove() {
    // Each early return yields an empty list rather than null, so callers can stream the result
    // directly.
    if (_fromPosition == null) {
      LOGGER.debug("Cannot determine the UTR to dispatch the outbound move - position is null");
      return Collections.emptyList();
    }

    AbstractBin bin = _fromPosition.getPosBin();
    if (bin == null) {
      LOGGER.debug("Cannot determine the UTR to dispatch the outbound move - position " + _fromPosition + " does not have a valid bin");
      return Collections.emptyList();
    }

    // Stored in a field because the transfer-point lookup below searches past this row index.
    _wiFromPosRowIndex = getSectionRowIndex(_fromPosition.getPosBin());

    // The level-2 ancestor is kept in an inherited field; a missing one ends the search.
    _wiStowageBin = bin.findAncestorBinAtLevel(2L);
    if (_wiStowageBin == null) {
      LOGGER.debug("Cannot determine the UTR to dispatch the outbound move - Stowage Block is null");
      return Collections.emptyList();
    }

    // _toPosition is not null-checked; its level-2 ancestor is treated as the transfer-zone stack
    // block.
    final StackBlock tzBin = StackBlock.downcast(_toPosition.getPosBin().findAncestorBinAtLevel(2L));
    final Long tzGkey = tzBin.getAbnGkey();
    final Serializable[] tpGkeys = YardStack.findStackGkeysPastIndexByDriveDirectionInTransferZone(tzBin.getAbnGkey(), _wiFromPosRowIndex,
                                                                                                   tzBin.queryTrafficDirection());
    // The zone's own key is appended so that UTRs anywhere in the zone match as well as those at a
    // transfer point. For example, tpGkeys [a, b] become [a, b, tz].
    final Serializable[] binGkeys = ObjectArrays.concat(tpGkeys, tzGkey);

    WorkAssignment itvWa = getItvWorkAssignment();

    if (itvWa == null) {
      LOGGER.debug(ControlUtils.describeWi(_wi) + " is not dispatched to a UTR, cannot determine a UTR to swap");
      return Collections.emptyList();
    }

    // Twin swaps only allowed for unladen trucks
    final int wiCount = getExpectedWiCount(itvWa);

    final DomainQuery dq = buildSwapQuery(binGkeys, itvWa, wiCount);

    // A set, so a UTR reached through several work assignments appears once. The returned list
    // therefore has no defined order.
    Set<Che> swappableUtrs = new HashSet<>();
    List<WorkAssignment> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    Long tpGkey = _toPosition.getPosBin().getAbnGkey();
    // Keeps only assignments whose next outbound move starts at the destination transfer point.
    results.removeIf(wa -> !isSwappableWaGoingToTransferPoint(wa, tpGkey));
    for (WorkAssignment resultWa : results) {
      Che candidateUtr = resultWa.getWorkassignmentChe();
      // When a twin move is expected, a different UTR that already carries any container is
      // skipped. The current carry truck is exempt from this check.
      if (wiCount > 1
          && !itvWa.getWorkassignmentChe().equals(candidateUtr)
          && ControlUtils.listWisForWa(resultWa).stream().anyMatch(WorkInstruction::isBeingCarried)) {
        LOGGER.debug(String.format("Filtering (%s); dispatched to a twin, already carrying a container, twin swaps allowed only for unladen trucks", candidateUtr));
        continue;
      }
      swappableUtrs.add(candidateUtr);
    }

    return new ArrayList<>(swappableUtrs);
  }

  /**
   * Returns true only when the sequencer's next outbound work instruction for the assignment
   * starts in the bin with the given key. A missing instruction or from-position is logged and
   * counts as false.
   */
  protected boolean isSwappableWaGoingToTransferPoint(WorkAssignment inWa, Long inSlotGkey) {
    TerminalTruckMoveSequencer ttSequencer = new TerminalTruckMoveSequencer();
    WorkInstruction nextWiForTruck = ttSequencer.findNextWiForOutboundWa(inWa);
    if (nextWiForTruck == null || nextWiForTruck.getWiFromPosition() == null) {
      LOGGER.error("Could not determine next move for Wa " + inWa);
      return false;
    }
    return inSlotGkey.equals(nextWiForTruck.getWiFromPosition().getPosBin().getAbnGkey());
  }

  /**
   * Checks whether the UTR's trailer can carry the container of the work instruction.
   */
  protected boolean canTrailerMarryContainer(Che inChe) {
    // A BizViolation from the check is logged and treated as the trailer not fitting, so one bad
    // UTR does not abort the selection.
    try {
      if (!ControlUtils.canTrailerMarryContainer(inChe, _wi.getWiUfv())) {
        return false;
      }
    } catch (BizViolation inBizViolation) {
      LOGGER.error("canTrailerMarryContainer for : " + inChe, inBizViolation);
      return false;
    }
    return true;
  }

  /**
   * Uses the last job-step transition when the UTR's last known bin is at level 4, and the last
   * reported time for any other level.
   */
  protected static Date getUtrArrivalTime(Che inUtr) {
    return 4L == inUtr.getCheLastKnownLocPos().getPosBin().getBinLevel()
           ?
           inUtr.getCheLastJobstepTransition()
           :
           inUtr.getCheLastTime();
  }

  private static final Logger LOGGER = Logger.getLogger(RtgUtrForOutboundMoveFinder.class);
}
