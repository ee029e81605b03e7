/*
 * Looks at each included inbound move whose truck is ready for transfer. It collects the included
 * outbound moves whose start coordinate overlaps that move's end coordinate in 2D. When any exist,
 * it asks the control manager for an intra-block decking solution within the same bays, with the
 * outbound moves' stacks excluded, and rewrites the inbound end coordinate to the chosen slot. If
 * no usable slot is found, or the decker raises a BizViolation, the move is blocked at debug level
 * and its lift WI is planned to the FTD logical block. The coordinate provider field is set at the
 * start of doRun, and the helper methods read it afterwards.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finds cases of overstow deadlocking and corrects the stowage position
 * of incoming moves in case of deadlocks.
 */
public class RtgOverstowDeadlockComponent extends AbstractRtgDataProviderComponent {

  protected static final Logger LOGGER = Logger.getLogger(RtgOverstowDeadlockComponent.class);
  protected IBinCoordinateProvider _coordinateProvider;

  @Override
  protected void doRun() {
    // Has to be assigned before any helper runs, because correctTheEndPosition, getExcludedStacks
    // and getRtgCoordinatesFor all read this field.
    _coordinateProvider = findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
    for (IRtgCandidateMove inboundMove : getCandidateMoves(this::isInboundMoveLikelyToCauseOverstowDeadlock)) {
      List<IRtgCandidateMove> deadlockCandidates = findDeadlockCandidates(inboundMove);
      // No included outbound move starts under the planned end position, so there is no deadlock
      // and the move keeps its position.
      if (deadlockCandidates.isEmpty()) {
        continue;
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("possible overstow deadlock: " + inboundMove + " with " + deadlockCandidates);
      }
      // The exclusion list covers every included outbound move in the inbound move's bays, not
      // only the overlapping ones just found; those only decide whether a correction happens.
      List<Serializable> excludedStacks = getExcludedStacks(inboundMove);
      correctTheEndPosition(inboundMove, excludedStacks);
    }
  }

  protected boolean isInboundMoveLikelyToCauseOverstowDeadlock(IRtgCandidateMove inMove) {
    return inMove.getState() == IRtgCandidateMove.State.INCLUDED
        && inMove.isInbound() && inMove.isTruckReadyForTransfer();
  }

  protected List<IRtgCandidateMove> findDeadlockCandidates(IRtgCandidateMove inInboundMove) {
    ICoordinate inboundMoveCoordinate = inInboundMove.getEndCoordinate();
    List<IRtgCandidateMove> overstowedMoves = new ArrayList<>();
    for (IRtgCandidateMove otherMove : getCandidateMoves(IRtgCandidateMove.State.INCLUDED.and(IRtgMoveCommon::isOutbound))) {
      if (otherMove.getStartCoordinate().isOverlap2D(inboundMoveCoordinate)) {
        overstowedMoves.add(otherMove);
      }
    }
    return overstowedMoves;
  }

  protected void correctTheEndPosition(IRtgCandidateMove inMove, List<Serializable> inExcludedStacks) {
    try {
      Long ufvGkey = inMove.getUfvGkey();
      List<Serializable> ufvKeyList = Collections.singletonList(ufvGkey);
      IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
      IBlock block = _coordinateProvider.findBlockContaining(inMove.getEndCoordinate());
      // Limits the decker's cell range to the joined CHE ranges that contain the end coordinate,
      // and falls back to the whole block when there are none.
      IBlockRange cheRange = joinCheRangesContaining(inMove.getEndCoordinate())
          .orElse(block);
      // The bay span stays that of the current end coordinate, so the refinement only moves the
      // container within the same bays.
      long firstBayIndex = inMove.getEndCoordinate().getFirstBayIndex();
      long lastBayIndex = inMove.getEndCoordinate().getLastBayIndex();
      Map<Serializable, List<ChosenSlot>> cSlotMap = controlManager.findIntraBlockDeckingSolution(
          ufvKeyList, block.getBlockGkey(), firstBayIndex, lastBayIndex,
          cheRange.getFirstCellIndex(), cheRange.getLastCellIndex(), inExcludedStacks,
          TimeFrame.IMMINENT, false, false, false,
          false, 0, -1.0, false, false, false);
      // A null map, a missing entry or an empty list all count as no solution and lead to the
      // blocked branch.
      List<ChosenSlot> slots = (cSlotMap != null) ? cSlotMap.get(ufvGkey) : null;
      ChosenSlot chosenSlot = (slots != null && !slots.isEmpty()) ?
          slots.get(0) : null;
      // Only the first slot is used; a slot flagged as fail-to-deck is treated the same as no slot
      // at all.
      if (chosenSlot != null && !ControlUtils.isFailToDeck(chosenSlot)) {
        LOGGER.debug(inMove + " decker returns chosenSlot=" + chosenSlot);
        // The full slot list is recorded on the chosen slot as penalties and alternatives, and the
        // slot is tagged as an intra-block refinement.
        chosenSlot.addPenaltiesAndAlternativeSlotsToDeckingDetails(slots);
        chosenSlot.setDeckingType(DeckingTypeEnum.INTRABLOCK_REFINEMENT);
        EquipType equipType = inMove.getEquipType();
        ICoordinate endCoord = getRtgCoordinatesFor(chosenSlot, equipType);
        inMove.setEndCoordinate(endCoord);
      } else {
        inMove.setStateBlocked(Level.DEBUG,
            createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_UNABLE_TO_CORRECT_PLANNED_STOWAGE_POSITION));
        planLiftWiToFtdLogicalBlock(inMove);
      }
    } catch (BizViolation inBizViolation) {
      inMove.setStateBlocked(Level.DEBUG, inBizViolation);
      planLiftWiToFtdLogicalBlock(inMove);
    }
  }


  /**
   * Make list of exclude slots.
   * We do not allow intra-block overstow for the current bay.
   * Creates a list of slots that is overlap in the current bay and is used to exclude
   * positions from consideration in intra-block refinement.
   *
   * @param inInboundMove Current candidate for intra-block refinement
   * @return List of slots that is overlap in the current bay(not allow overstow)
   */
  protected List<Serializable> getExcludedStacks(IRtgCandidateMove inInboundMove) {
    // Uses the stowage block coordinate and builds a range over its bays. For example, a
    // coordinate spanning bays 3 to 4 gives rows 3 through 4 of that block.
    ICoordinate coord = inInboundMove.getStowageBlockCoordinate();
    IBlockRange rows = _coordinateProvider.rows(coord.getBlockName(),
        coord.getFirstBayIndex(), coord.getLastBayIndex());
    // Bin gkeys are de-duplicated, so two outbound moves in the same stack produce one excluded
    // entry.
    return getCandidateMoves().stream()
        .filter(IRtgCandidateMove.State.INCLUDED)
        .filter(IRtgMoveCommon::isOutbound)
        .map(IRtgMoveCommon::getStowageBlockCoordinate)
        .filter(rows::isOverlap2D)
        .map(ICoordinate::getBinGkey)
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * The chosen slot's stack key is cast to Long and its tier to int. The overhang is sized by the
   * equipment type's nominal length.
   */
  protected ICoordinate getRtgCoordinatesFor(ChosenSlot inChosenSlot, EquipType inEquipType) {
    return _coordinateProvider.getStackCoordinateWithOverhang((Long) inChosenSlot.getStackKey(),
        inEquipType.getEqtypNominalLength())
        .withTier((int) inChosenSlot.getTier());
  }
}
