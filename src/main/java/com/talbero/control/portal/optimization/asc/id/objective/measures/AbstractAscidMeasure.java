package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.objective.Measure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Some common code for some of our measures.  And a bit of a dumping ground for helper methods that may
 * be needed after the fact.
 */
public abstract class AbstractAscidMeasure implements Measure {

	/**
	 * Nominal time for one move, in seconds. Every measure's upper bound is derived from it.
	 */
	protected static final int AVG_SECONDS_PER_MOVE = 180;

	@Override
	public String getName() {
		// Returns the simple class name, so every subclass reports its own name without overriding
		// this.
		return getClass().getSimpleName();
	}

	/**
	 * Returns a new list holding the moves that are not in progress, in the model's order. An
	 * empty model gives an empty list.
	 */
	protected static Collection<IAscMove> getMovesNotOngoing(IAscModel inModel) {
		List<IAscMove> moveList = new ArrayList<IAscMove>(inModel.getMoves().size());
		for (IAscMove m : inModel.getMoves()) {
			if (!m.isMoveInProgress())
				moveList.add(m);
		}
		return moveList;
	}

  /**
   * @param inMove to check
   * @return true if the move may make an AGV wait at the transfer zone
   */
  protected static boolean isAgvWaitPossible(IAscMove inMove) {
    // In-progress and intra-stack moves are excluded before the direction is checked, so they
    // never count even when outbound or synchronous.
    if (inMove.isMoveInProgress() || inMove.isIntraStackMove())
      return false;
    if (inMove.isOutboundMove())
      return true;
    // For a move that is not outbound, a missing transfer type means no AGV wait is possible.
    ITransferType transferType = inMove.getTransferType();
    // synchronous transfers may make the AGV wait
    if (transferType != null && transferType.isSync())
      return true;
    return false;
  }

  /**
   * @param inMove to check
   * @return true if the move may make an ASC wait at the transfer zone
   */
  protected static boolean isAscWaitPossible(IAscMove inMove) {
    // Same exclusions as the AGV check. Here inbound moves always qualify; other moves qualify
    // only with a synchronous transfer.
    if (inMove.isMoveInProgress() || inMove.isIntraStackMove())
      return false;
    if (inMove.isInboundMove())
      return true;
    ITransferType transferType = inMove.getTransferType();
    // synchronous transfers may make the ASC wait
    if (transferType != null && transferType.isSync())
      return true;
    return false;
  }

}
