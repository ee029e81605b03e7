package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.rtg.reader.RtgReadyToExecuteComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

/**
 * Adds yard-shift handling on top of the base ready-to-execute marking.
 */
public class SingleWiReadyToExecuteComponent extends RtgReadyToExecuteComponent {

  @Override
  protected void doRun() {
    // The base marking runs first, so that yard-shift marking sees its results. This pass only
    // ever sets the flag to true and never clears it.
    super.doRun();
    markOutboundYardShiftMoves();
  }

  /**
   * Marks included outbound yard shift moves as ready to execute when some included outbound ITV move in the same
   * rows has its truck ready for transfer.
   */
  protected void markOutboundYardShiftMoves() {
    getCandidateMoves().stream()
            .filter(IRtgCandidateMove.State.INCLUDED)
            .filter(IRtgMoveCommon::isOutbound)
            .filter(m -> WiMoveKindEnum.YardShift.equals(m.getWiMoveKind()))
            .filter(m -> isAnyOutboundMoveInThisRowReadyForTransfer(m.getStowageBlockCoordinate()))
            .forEach(m -> m.setReadyToExecute(true));

  }

  /**
   * Determines whether any included outbound ITV move overlapping the rows of the given stowage coordinate has its
   * truck ready for transfer.
   */
  protected boolean isAnyOutboundMoveInThisRowReadyForTransfer(ICoordinate inStowageCoord) {
    // The lane comes from the data provider context. If the resource is absent, the rows call
    // below throws.
    final IBlockGroup rtgLane = findResource(IRtgDataProviderContext.RTG_LANE);
    // The rows span the block's bay indices from first to last of the stowage coordinate. Any
    // included, ready outbound ITV move overlapping them in 2D counts.
    final IBlockRange rows = rtgLane.rows(inStowageCoord.getBlockName(), inStowageCoord.getFirstBayIndex(), inStowageCoord.getLastBayIndex());

    return getCandidateMoves().stream()
            .filter(IRtgCandidateMove.State.INCLUDED)
            .filter(IRtgMoveCommon::isOutbound)
            .filter(IRtgMoveCommon::isItvMove)
            .filter(IRtgMoveCommon::isTruckReadyForTransfer)
            .anyMatch(m -> rows.isOverlap2D(m.getStowageBlockCoordinate()));
  }
}
