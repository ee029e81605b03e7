package com.talbero.control.portal.optimization.asc.reader.shared;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AscRehandleFinderComponent;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;

import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * ASC rehandle finder component that takes its pre-existing rehandle moves from the ASC move entity provider,
 * filtered with the gkeys of the ongoing moves, and never treats a rehandle as scheduled before a move.
 */
public class ShortTermAscRehandleFinderComponent extends AscRehandleFinderComponent {

  private static final Logger LOGGER = Logger.getLogger(ShortTermAscRehandleFinderComponent.class);

  @Override
  protected void findPreExistingRehandles() {
    IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
    Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
    // Rehandles are added to whatever _preExistingRehandles already holds. They are limited to the
    // REHANDLE purpose and to the gkeys of the ongoing moves.
    _preExistingRehandles.addAll(moveEntityProvider.filterMovesForPurpose(WaMovePurposeEnum.REHANDLE, ongoingMoveGkeys));
  }

  @Override
  protected AscMove createAscMove() {
    // New rehandle moves come from the same entity provider that supplies the pre-existing ones.
    return getContext().getAscMoveEntityProvider().createAscMove();
  }

  @Override
  protected boolean isRehandleScheduledBeforeMove(ICandidateMove inExistingMove, Collection<ICandidateMove> inMovesBelow) {
    // Always false, so no existing rehandle is ever treated as scheduled before the moves below
    // it.
    return false;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

}
