/*
 * Supplies the Grand Model's rehandle rules to the inherited rehandle finder. Pre-existing
 * rehandles are the ongoing moves whose purpose is REHANDLE, and new moves are created by the
 * context's move entity provider. A rehandle counts as scheduled before its move whenever the
 * existing move is not read-only. Decking sends each writable rehandle to tier 1 of an end-column
 * stack in the origin stack's section and records an audit message. The bulk path decks and then
 * accepts each move in list order.
 */
package com.talbero.control.portal.optimization.asc.reader.gm;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AscRehandleFinderComponent;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class GrandModelRehandleFinderComponent extends AscRehandleFinderComponent {
  private static final Logger LOGGER = Logger.getLogger(GrandModelRehandleFinderComponent.class);

  @Override
  protected void findPreExistingRehandles() {
    IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
    Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
    // Only moves that are both among the ongoing gkeys and of REHANDLE purpose join the inherited
    // set.
    _preExistingRehandles.addAll(moveEntityProvider.filterMovesForPurpose(WaMovePurposeEnum.REHANDLE, ongoingMoveGkeys));
  }

  @Override
  protected AscMove createAscMove() {
      return getContext().getAscMoveEntityProvider().createAscMove();
  }

  @Override
  protected boolean isRehandleScheduledBeforeMove(ICandidateMove inExistingMove, Collection<ICandidateMove> inMovesBelow) {
    // The moves below are not consulted.
    return !inExistingMove.isAscMoveReadOnly();
  }

  /**
   * Decks the rehandle onto tier 1 of the stack at the opposite end column of the origin stack's section.
   */
  @Override
  protected boolean assignRehandleDecking(ICandidateMove inCandidateMove) throws BizViolation {

    // Read-only moves are reported as decked without their destination being touched.
    if(inCandidateMove.isAscMoveReadOnly()) {
      return true;
    }

    AscMove ascMove = inCandidateMove.getAscMoveEntity();
    Long ufvGkey = inCandidateMove.getUfvGkey();
    YardStack originStack = YardStack.hydrate(inCandidateMove.getAscMoveEntity().getAscmoveOriginYardStackGkey());
    AbstractSection targetAbsSection = originStack.loadAndGetParentAbstractSection();
    // If the origin stack sits in the section's minimum column, the target is the maximum column;
    // any other column maps to the minimum. In a section of columns 1 to 10, origin 1 gives 10 and
    // origin 4 gives 1.
    long targetColIdx = (originStack.getAstColIndex().longValue() == targetAbsSection.getMinColumn())
            ? targetAbsSection.getMaxColumn()
            : targetAbsSection.getMinColumn();
    AbstractStack targetAbsStack = targetAbsSection.findStackFromColIndex(targetColIdx);

    //Choose tier 1
    ChosenSlot chosenSlot = new ChosenSlot(targetAbsStack.getAbnGkey(), targetAbsStack.getBinNameWithTier(BinNameTypeEnum.STANDARD, "1"), 1 , 0, targetAbsSection.getAsnRowIndex(), false);
    String deckingMessage = "Grand Model rehandle logic has decked ufv " + ufvGkey + " to tier : " + chosenSlot.getTier() + " in stack: " + chosenSlot.getSlotName();
    inCandidateMove.addAuditMessage(deckingMessage);
    ascMove.setAscmoveDestYardStackGkey((Long)chosenSlot.getStackKey());
    ascMove.setAscmoveDestTier(chosenSlot.getTier());
    return true;
  }

  /**
   * Assigns decking for each rehandle move and accepts it.
   * @throws BizViolation
   */
  @Override
  protected void bulkAssignRehandleDecking(List<ICandidateMove> inCandidateMoveList) throws BizViolation {
    // A BizViolation from either call ends the loop and leaves later moves unprocessed. The return
    // value of decking is ignored, so read-only moves are still accepted.
    for (ICandidateMove move : inCandidateMoveList) {
      assignRehandleDecking(move);
      acceptRehandleMove(move);
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

}
