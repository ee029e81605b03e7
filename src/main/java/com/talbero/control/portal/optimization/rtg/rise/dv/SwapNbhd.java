package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.optimization.rise.nbhd.AbstractNbhd;
import com.talbero.optimization.rise.nbhd.SingleDvNbhd;
import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Neighbourhood of swap moves on a single CraneAssignmentDv. Moves are built by isProductive and
 * handed out once by generateMoves.
 */
public class SwapNbhd extends AbstractNbhd implements SingleDvNbhd {

  final YardCraneProblemData _problemData;
  final int _dvIndex;
  final List<SwapMove> _moves = new ArrayList<>();
  /**
   * Per crane, 1 if it has a current assignment (slot 0 then holds that ongoing move), else 0;
   * e.g. cranes [busy, idle] give [1, 0].
   */
  final int[] _firstAssignableTimeslot;

  /**
   * Flag indicating if cached moves are up to date. Reset to false after each call to generateMoves. Must be true
   * to call generateMoves. Set true by calling isProductive().
   */
  boolean _cacheReady = false;
  //How many time slots ahead on the same crane to look for a swap candidate
  protected static final int MAX_SWAP_AHEAD = 3;

  public SwapNbhd(int dvIndex, YardCraneProblemData problemData) {
    super("swapNbhd-" + dvIndex);
    _problemData = problemData;
    _dvIndex = dvIndex;
    _firstAssignableTimeslot = Arrays.stream(problemData.getCranes()).mapToInt(crane ->
            crane.getCurrentAssignment() == null ? 0 : 1).toArray();
  }

  @Override
  public List<SwapMove> generateMoves(Solution inState) {
    // The returned list is the shared cache; the next isProductive clears and refills it, so
    // callers must finish with it first.
    Preconditions.checkState(_cacheReady, "Call isProductive() each time to cache moves");
    _cacheReady = false;
    return _moves;
  }

  protected void findSwaps(Solution inSolution, CraneAssignmentDv.Assignment[][] craneSlots, int maxTimeSlot) {


    // Time slots run up to maxTimeSlot inclusive, so each crane row must hold at least maxTimeSlot
    // + 1 entries.
    for (int i=0; i <= maxTimeSlot; i ++) {
      int timeSlot = i;
      for (int j =0; j < craneSlots.length; j++) {
        int c = j;
        findSwapsForJob(inSolution, craneSlots, maxTimeSlot, timeSlot, c);
      }
    }
  }

  /**
   * Collects the valid swap moves for the slot at the given crane and time slot.
   *
   * @param craneSlots assignments by crane and time slot
   * @param timeSlot time slot of the source slot
   * @param c crane index of the source slot
   */
  protected void findSwapsForJob(Solution inSolution, CraneAssignmentDv.Assignment[][] craneSlots, int maxTimeSlot, int timeSlot, int c) {
    if (isSlotOngoingMove(c, timeSlot)) {
      return;
    }
    //try swap 3 locations ahead, or to the end of the time line if that is closer
    int maxTargetSlot = Math.min(maxTimeSlot, timeSlot + MAX_SWAP_AHEAD);

    // Same-crane swaps look forward only, so each pair is generated once, from its earlier slot.
    // Targets are never ongoing, since only slot 0 can be. E.g. slot 2 with max 10 tries slots 3,
    // 4 and 5.
    for (int swapTimeSlot = timeSlot + 1; swapTimeSlot <= maxTargetSlot; swapTimeSlot++) {
      trySwap(inSolution, craneSlots, c, timeSlot, c, swapTimeSlot);
    }
    // A filled/empty pair in the same time slot is produced once, from the empty side; two filled
    // slots in the same time slot are never swapped.
    if (craneSlots[c][timeSlot] == null) {
      //only do crane to crane swaps in the same time slot if the source slot is empty
      if (c != 0 && !isSlotOngoingMove(c - 1, timeSlot)) {
        //crane to crane swap with lower crane number
        trySwap(inSolution, craneSlots, c, timeSlot, c - 1, timeSlot);
      }
      if (c < craneSlots.length - 1 && !isSlotOngoingMove(c + 1, timeSlot)) {
        //crane to crane swap with higher crane number
        trySwap(inSolution, craneSlots, c, timeSlot, c + 1, timeSlot);
      }
    }

    // also try swaps with the neighbouring cranes in the next time slot
    if (timeSlot != maxTimeSlot) {
      // timeSlot + 1 is at least 1, so the diagonal target can never be an ongoing move and needs
      // no check.
      if (c != 0) {
        trySwap(inSolution, craneSlots, c, timeSlot, c - 1, timeSlot + 1);
      }
      if (c < craneSlots.length - 1) {
        trySwap(inSolution, craneSlots, c, timeSlot, c + 1, timeSlot + 1);
      }
    }
  }


  protected void trySwap(Solution inSolution, CraneAssignmentDv.Assignment[][] craneSlots, int craneA, int timeSlotA, int craneB, int timeSlotB) {
    CraneAssignmentDv.Assignment assignA = craneSlots[craneA][timeSlotA];
    CraneAssignmentDv.Assignment assignB = craneSlots[craneB][timeSlotB];
    // Swapping two empty slots would change nothing.
    if (assignA == null && assignB == null) {
      return;
    }
    int jobA = assignA == null ? -1 : assignA._jobIndex;
    int jobB = assignB == null ? -1 : assignB._jobIndex;
    if (isSwapValid(inSolution, jobA, craneA, timeSlotA, jobB, craneB, timeSlotB)) {
      _moves.add(new SwapMove(_dvIndex, jobA, craneA, timeSlotA, jobB, craneB, timeSlotB));
    }
  }

  /**
   * The ongoing move on each crane should not be swapped.
   * @param craneIndex of the crane to check
   * @param timeSlot of the move
   * @return if the move is the ongoing move
   */
  protected boolean isSlotOngoingMove(int craneIndex, int timeSlot) {
    return _firstAssignableTimeslot[craneIndex] > timeSlot;
  }

  protected boolean isSwapValid(Solution inSolution, int jobA, int craneA, int timeSlotA, int jobB, int craneB, int timeSlotB) {
    // Job A would move to crane B and job B to crane A; an empty side (-1) is always assignable.
    boolean inverseAssignableA = isSwapHalfAssignable(craneB, jobA);
    boolean inverseAssignableB = isSwapHalfAssignable(craneA, jobB);
    if (inverseAssignableA && inverseAssignableB) {
      // Equal slots leave every job's time unchanged, so precedence cannot break.
      if (timeSlotA == timeSlotB) {
        return true;
      }
      boolean existingOrderA = doesSwapHalfObeyPrecedence(inSolution, timeSlotB, jobA, jobB);
      boolean existingOrderB =doesSwapHalfObeyPrecedence(inSolution, timeSlotA, jobB, jobA);
      return existingOrderA && existingOrderB;
    }
    return false;
  }

  /**
   * Checks that the inverse of the swap column is valid
   * @param newCraneIndex the index of the crane of this column of the swap
   * @param checkJobIndex of the checked move
   * @return if the inverse of the swap is still assignible
   */
  protected boolean isSwapHalfAssignable(int newCraneIndex, int checkJobIndex) {
    if (checkJobIndex >= 0) {
      //Check that checkJobIndex is still assignable to this column's crane
      return _problemData.isAssignable(checkJobIndex, newCraneIndex);
    }

    return true;
  }

  /**
   * Make sure that the precedence constraints are satisfied if the new job is placed in inNewTimeSlot
   *
   * @param inNewTimeSlot time slot the checked job would move to
   * @param inCheckJobIndex job being moved, or a negative index for an empty slot
   * @param inPairJobIndex job it is swapped with
   * @return true if no preceding or following job conflicts with the new time slot
   */
  protected boolean doesSwapHalfObeyPrecedence(Solution inSolution, int inNewTimeSlot, int inCheckJobIndex, int inPairJobIndex) {
    CraneAssignmentDv dv = getDv(inSolution);
    if (inCheckJobIndex >= 0) {
      int[] isPrecededby = _problemData.getDirectlyPrecedingJobs(inCheckJobIndex);
      for (int p : isPrecededby) {
        // Other jobs are read at their current slots, so a swap between directly linked jobs is
        // rejected outright. A predecessor must sit strictly before the new slot.
        if (inPairJobIndex == p || dv.getAssignment(p)._assignedTimeSlot >= inNewTimeSlot) {
          return false;
        }
      }
      int[] isFollowedby = _problemData.getDirectlyFollowingJobs(inCheckJobIndex);
      for (int f : isFollowedby) {
        // A follower must sit strictly after the new slot.
        if (inPairJobIndex == f || dv.getAssignment(f)._assignedTimeSlot <= inNewTimeSlot) {
          return false;
        }
      }

    }
    return true;
  }


  public int getDvIndex() {
    return _dvIndex;
  }

  @Override
  public boolean isProductive(Solution inSolution) {
    cacheMoves(inSolution);
    return !_moves.isEmpty();
  }

  protected void cacheMoves(Solution inSolution) {
    _moves.clear();
    YardCraneResults results = (YardCraneResults) inSolution.getResults();
    CraneAssignmentDv.Assignment[][] craneSlots = getDv(inSolution).getCraneTimeSlots();
    // Swaps are only proposed up to the last assigned time slot from the solution's results, which
    // must be YardCraneResults.
    int maxTimeSlot = results.getMaxAssignedTimeSlot();
    findSwaps(inSolution, craneSlots, maxTimeSlot);
    // Set only after the cache is fully rebuilt.
    _cacheReady = true;
  }

  CraneAssignmentDv getDv(Solution inSolution) {
    return (CraneAssignmentDv) inSolution.getDecisionState().get(_dvIndex);
  }

}
