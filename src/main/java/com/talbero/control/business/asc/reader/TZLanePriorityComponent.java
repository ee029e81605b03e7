/*
 * Decides which accepted AGV move goes first through a shared exchange lane. The favoured move's
 * snapshot gets a TZLANE_PRIORITY list of the moves it outranks. doRun filters the candidates,
 * then compares every ordered pair of distinct moves that pass the inherited same-lane check. When
 * both moves share one AGV, a ready, non-async inbound move outranks an outbound one. Otherwise a
 * move whose horizontal transport is ready outranks one whose transport is not. addTZLanePriority
 * appends to any list already stored.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * sets an optional property TZLANE_PRIORITY to the 'important move'
 *
 */
public class TZLanePriorityComponent extends AbstractAscModelReaderComponent {

  private static final Logger LOGGER = Logger.getLogger(TZLanePriorityComponent.class);

  protected IAscLayout _ascLayout;
  /**
   * Returned by isEnabled. It stays false until setTZLanePriorityComponentEnabled(true) is called.
   */
  protected boolean _isEnabled;

  /**
   * sets the flag returned by isEnabled()
   *
   * @return this
   */
  public TZLanePriorityComponent setTZLanePriorityComponentEnabled(boolean inIsEnabled) {
    _isEnabled = inIsEnabled;
    return this;
  }

  @Override
  public boolean isEnabled(IAscModelReaderContext inContext) {
    super.isEnabled(inContext);
    return _isEnabled;
  }

  @Override
  protected void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
  }

  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    // Only accepted AGV moves whose WI is inbound or outbound take part. All other moves are
    // neither given nor denied priority.
    Predicate<ICandidateMove> movePredicate = candidateMove ->
      candidateMove.isTransportTypeAgv() &&
        (candidateMove.isWiInbound()
          || candidateMove.isWiOutbound())
        && candidateMove.isAccepted();

    List<ICandidateMove> filteredCandidateMoves = FluentIterable
      .from(inContext.getCandidateMoves())
      .filter(movePredicate).toList();

    // Both loops walk the same list, so each pair is seen twice with the roles swapped; 3 filtered
    // moves give 6 ordered pairs. In the different-AGV branch at most one direction adds priority,
    // since it needs m1 ready and m2 not ready.
    for (ICandidateMove m1 : filteredCandidateMoves) {
      for (ICandidateMove m2 : filteredCandidateMoves) {
        if (m1 == m2) { // skip identical candidate moves
          continue;
        }

        // apply method only to moves that use the same exchange lane
        if (areMovesUsingSameExchangeLane(m1.getSnapshotMove(), m2.getSnapshotMove())) {

          if (isSameAgvForBothMoves(m1, m2)) { // check dual cycle
            if (isPriorityRequiredForDualCycle(m1, m2)) { // m1 is inbound, m2 is outbound
              addTZLanePriority(m1, m2);
            }
          } else { // check if horizontal transport of m1 is ready
            if (isHorizontalTransportReadyForMove(m1)) {
              if (!isHorizontalTransportReadyForMove(m2)) {
                addTZLanePriority(m1, m2);
              }
            }
          }
        }
      }
    }
  }

  protected void addTZLanePriority(ICandidateMove inCandidateMoveOne, ICandidateMove inCandidateMoveTwo) {
    IAscMove moveOne = inCandidateMoveOne.getSnapshotMove();
    IAscMove moveTwo = inCandidateMoveTwo.getSnapshotMove();

    // Reuses and mutates a list already stored under TZLANE_PRIORITY, so one move can collect
    // several outranked moves from different pairs.
    List<IAscMove> moveList = moveOne.containsOptionalProperty("TZLANE_PRIORITY", List.class)
      ? (List<IAscMove>) moveOne.getOptionalProperty("TZLANE_PRIORITY")
      : new ArrayList<>();
    moveList.add(moveTwo);
    moveOne.setOptionalProperty("TZLANE_PRIORITY", moveList);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("addTZLanePriority(): adding TZLANE_PRIORITY for %s over %s", moveOne, moveTwo));
    }
  }

  protected boolean isPriorityRequiredForDualCycle(ICandidateMove inMoveOne, ICandidateMove inMoveTwo) {
    return inMoveOne.isWiInbound() && !inMoveOne.isTransferTypeAsync() && isHorizontalTransportReadyForMove(inMoveOne) && inMoveTwo.isWiOutbound();
  }

  protected boolean isSameAgvForBothMoves(ICandidateMove inMoveOne, ICandidateMove inMoveTwo) {
    // Without an ITV on either move there is no shared AGV to compare, so the method answers false
    // before calling getRelatedAgvWi.
    if (isItvNullForMove(inMoveOne) || isItvNullForMove(inMoveTwo)) {
      return false;
    }
    return inMoveOne.getRelatedAgvWi().getWiItv().equals(inMoveTwo.getRelatedAgvWi().getWiItv());
  }

  protected boolean isHorizontalTransportReadyForMove(ICandidateMove inCandidateMove) {
    Boolean isHorizontalTransportReady = (Boolean) inCandidateMove.getSnapshotMove().getOptionalProperty("HORIZONTAL_TRANSPORT_READY");
    // A move that lacks the HORIZONTAL_TRANSPORT_READY property counts as not ready.
    return isHorizontalTransportReady == null ? false : isHorizontalTransportReady;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }
}
