/*
 * Builds per-unit chains of candidate moves from their work instructions, then deletes whole
 * chains whose first move does not start where the unit was last known to be. Moves with a work
 * instruction in the accepted, excluded or included state are grouped by the work instruction's
 * yard visit. Each group is sorted with this class's own compare, by move number, and each move is
 * linked to the next through setSucceedingMoveForSameUnit. The deletion pass depends on those
 * links, so the chaining must run first.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Identifies the WorkInstruction sequence of moves for a container and links/chains them.
 */
public class AscWorkInstructionSequenceComponent extends AbstractAscModelReaderComponent
    implements Comparator<ICandidateMove>
{

  @Override
  protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
    // Must run before the deletion pass, which follows the succeeding-move links built here to
    // reach every later move of a unit.
    sequenceMovesByWorkInstruction();
    deleteMovesWithInconsistentStartLocation();
  }


  /**
   * For each container chain the moves in sequence, based on the underlying WorkInstructions.
   */
  protected void sequenceMovesByWorkInstruction() {
    Predicate<ICandidateMove> movesOfInterest = new Predicate<ICandidateMove>() {
      @Override
      public boolean apply(final ICandidateMove inMove) {
        // Moves without a work instruction, or in any other state, are never chained and never
        // deleted by this component.
        return inMove.hasWorkInstruction() &&
            (inMove.isAccepted() || inMove.isExcluded() || inMove.isIncluded());
      }

    };

    // A linked multimap keeps each yard visit's moves in one list, so a group can be sorted and
    // then walked in order.
    ListMultimap<UnitYardVisit, ICandidateMove> moveMapByUyv = LinkedListMultimap.create();
    for (ICandidateMove m : getContext().getCandidateMoves().filter(movesOfInterest)) {
      WorkInstruction wi = m.getWorkInstruction();
      UnitYardVisit uyv = wi.getWiUyv();
      // Moves whose work instruction has no yard visit are left out and stay unchained.
      if (uyv != null) {
        moveMapByUyv.put(uyv, m);
      }
    }

    // now loop through the moves, and sequence them
    for (UnitYardVisit uyv : moveMapByUyv.keySet()) {
      List<ICandidateMove> movesForUyv = moveMapByUyv.get(uyv);
      // A single move has nothing to link to.
      if (movesForUyv.size() > 1) {

        // Example: move numbers 3.0, null and 1.5 sort as null (read as 0.0), 1.5, 3.0, giving the
        // chain null -> 1.5 -> 3.0. List.sort is stable, so moves with equal numbers keep their
        // collected order.
        movesForUyv.sort(this);
        Iterator<ICandidateMove> it = movesForUyv.iterator();
        // Calling next here is safe because the group holds at least two moves.
        ICandidateMove previous = it.next();
        while (it.hasNext()) {
          ICandidateMove next = it.next();
          previous.setSucceedingMoveForSameUnit(next);
          previous = next;
        }
      }
    }
  }

  /**
   * Deletes the first move of a unit (and its succeeding moves) when the from position of its work instruction
   * does not match the last known position of the unit facility visit.
   */
  protected void deleteMovesWithInconsistentStartLocation() {
    Predicate<ICandidateMove> movesOfInterest = new Predicate<ICandidateMove>() {
      @Override
      public boolean apply(final ICandidateMove inMove) {
        // Picks only chain heads that are not already ongoing and whose work instruction starts in
        // the stowage block; their later moves are handled through the chain.
        return inMove.hasWorkInstruction() &&
            inMove.getPrecedingMoveForSameUnit() == null &&
            !inMove.isOngoingMove() &&
            (inMove.isAccepted() || inMove.isExcluded() || inMove.isIncluded()) &&
            inMove.isWiOriginInStowageBlock();
      }

    };

    for (ICandidateMove m : getContext().getCandidateMoves().filter(movesOfInterest)) {
      UnitFacilityVisit ufv = m.getUfv();
      // Moves with no unit facility visit cannot be compared and are kept.
      if (ufv != null) {
        LocPosition ufvPos = ufv.getUfvLastKnownPosition();
        LocPosition wiFromPos = m.getWiFromPositionCached();
        if (!wiFromPos.isSamePosition(ufvPos)) {
          // found violation
          String message =
              "the wiFromPos on the first work instruction does not match the last known location on the ufv " +
                  ":wiFromPosition=" + wiFromPos + ", ufvPos=" + ufvPos;
          // The same message is recorded as the delete reason on the head and on each succeeding
          // move.
          deleteMoveAndSucceedingMoves(m, message);
        }
      }
    }

  }

  /**
   * Walks the succeeding-move links from inMove and marks each move deleted. The counter caps the
   * walk at 100 moves, so a longer chain is only partly deleted and a cyclic chain cannot loop
   * forever.
   */
  protected void deleteMoveAndSucceedingMoves(ICandidateMove inMove, String inReason) {
    int safety = 0;
    ICandidateMove nextMove = inMove;
    while (nextMove != null && safety++ < 100) {
      nextMove.setStateDeleted(inReason);
      nextMove = nextMove.getSucceedingMoveForSameUnit();
    }
  }

  /**
   * Used for sorting the moves in sequence.
   */
  public int compare(final ICandidateMove inMoveOne, final ICandidateMove inMoveTwo) {
    // A null move number counts as 0.0, so such moves sort before any positive move number.
    double d1 = MoreObjects.firstNonNull(inMoveOne.getWorkInstruction().getWiMoveNumber(), 0.0);
    double d2 = MoreObjects.firstNonNull(inMoveTwo.getWorkInstruction().getWiMoveNumber(), 0.0);
    return Double.compare(d1, d2);
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(AscWorkInstructionSequenceComponent.class);

}
