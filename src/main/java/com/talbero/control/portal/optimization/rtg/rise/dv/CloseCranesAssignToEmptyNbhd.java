package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.LinearCraneMotion;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.optimization.rise.nbhd.AbstractNbhd;
import com.talbero.optimization.rise.nbhd.SingleDvNbhd;
import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.List;

/**
 * The goal of this neighborhood is to assign unassigned moves to empty time slots of a crane that is close to the
 * move at that time slot.  If no close crane has a free slot, any other crane that can work the move is tried.
 */
public class CloseCranesAssignToEmptyNbhd extends AbstractNbhd implements SingleDvNbhd {

  final int _dvIndex;
  final YardCraneProblemData _problemData;
  final List<AssignToEmptyMove> _moves = new ArrayList<>();
  /**
   * Holds the inclusive [low, high] crane range. Each findCloseCranes call overwrites it, and the
   * fallback pass reads the range left from the last time slot examined.
   */
  final int[] _closeCraneRange = new int[2];
  final int _closeCranesEachSide;

  public CloseCranesAssignToEmptyNbhd(int inDvIndex, YardCraneProblemData inProblemData) {
    super("closeCranesAssignToEmptyNbhd-" + inDvIndex);
    _problemData = inProblemData;
    _dvIndex = inDvIndex;
    // Close cranes per side. This defaults to 2 when the model has no such resource.
    _closeCranesEachSide = (Integer) _problemData.getModel().findResource(IRtgModel.CLOSE_CRANE_COUNT, 2);
  }

  @Override
  public int getDvIndex() {
    return _dvIndex;
  }

  @Override
  public List<AssignToEmptyMove> generateMoves(Solution inSolution) {
    // The list is reused, so a returned list is only valid until the next call.
    _moves.clear();
    YardCraneResults results = inSolution.getResults();
    CraneAssignmentDv dv = getDv(inSolution);

    // We look at time slots up through one past the last assigned time slot of all cranes.
    int maxTimeSlot = Math.min(results.getMaxAssignedTimeSlot() + 1, _problemData.getJobCount() - 1);

    for (CraneAssignmentDv.Assignment a : dv._assignments) {
      // The size is recorded so the fallback runs only if the close-crane pass added nothing for
      // this job.
      int moveCount = _moves.size();
      if (a.isAssigned()) {
        continue;
      }

      // The move can only go after all of its directly preceding jobs; -1 if one of them is unassigned.
      int minTimeSlot = findEarliestFeasibleTimeSlot(dv, a._jobIndex);
      if (minTimeSlot < 0) {
        continue;
      }
      LinearCraneMotion[][] craneMotions = results.getCranePositions().getCraneMotion();
      IRtgMove move = _problemData.getJobs()[a._jobIndex];

      for (int timeSlot = minTimeSlot; timeSlot <= maxTimeSlot; timeSlot++) {
        findCloseCranes(craneMotions, move, timeSlot);
        for (int craneIndex = _closeCraneRange[0]; craneIndex <= _closeCraneRange[1]; craneIndex++) {
          // Only empty slots are used; occupied slots are never displaced.
          if (_problemData.isAssignable(a._jobIndex, craneIndex) && dv._craneTimeSlots[craneIndex][timeSlot] == null) {
            createMove(a._jobIndex, craneIndex, timeSlot);
          }
        }
      }

      if (moveCount == _moves.size()) {
        // There were no moves for close cranes.  Try any crane that *can* work it.
        int n = _problemData.getCraneCount();
        for (int craneIndex = 0; craneIndex < n; craneIndex++) {
          // Cranes inside the close range were already tried, so they are skipped here.
          if (craneIndex < _closeCraneRange[0] || craneIndex > _closeCraneRange[1]) {
            if (_problemData.isAssignable(a._jobIndex, craneIndex)) {
              createMoves(dv, a._jobIndex, craneIndex, minTimeSlot, maxTimeSlot);
            }
          }
        }
      }
    }
    return _moves;
  }

  /**
   * Finds the second crane whose start position is beyond the move's x and sets low two below it.
   * For example, with cranes at 10, 20, 30, 40, 50, a move at x=25 and 2 per side: crane 3 is the
   * second crane beyond, so low=1 and the range is 0..3. If no crane starts beyond the move, low
   * stays at the highest index.
   */
  private void findCloseCranes(LinearCraneMotion[][] inCraneMotions, IRtgMove inMove, int inTimeSlot) {
    boolean pastPreviousCrane = false;
    long moveStartPosition = (long) inMove.getStartCoordinate().getXCoord();

    // This assumes that crane start positions ascend with the crane index.

    int lowCraneIndex = _problemData.getCraneCount() - 1; // default to highest
    for (int craneIndex = 0; craneIndex < _problemData.getCraneCount(); craneIndex++) {
      LinearCraneMotion motion = inCraneMotions[craneIndex][inTimeSlot];
      if (moveStartPosition < motion.getStartPosition()) {
        // The start coordinate is somewhere before this crane's motion.
        // So, back up 2, since the start position should be > prior crane position
        if (pastPreviousCrane) {
          lowCraneIndex = (craneIndex - 1) - 1;
          break;
        }
        // At the last crane, the range starts at the crane before it.
        if (craneIndex == _problemData.getCraneCount() - 1) {
          lowCraneIndex = craneIndex - 1;
          break;
        }
        // The first crane beyond the start position does not end the search; carry on.
        pastPreviousCrane = true;
      }
    }
    // The range spans eachSide-1 cranes below low and eachSide above it, up to 2*eachSide cranes,
    // clamped to valid indices.
    _closeCraneRange[0] = Math.max(0, lowCraneIndex - (_closeCranesEachSide - 1));
    _closeCraneRange[1] = Math.min(_problemData.getCraneCount() - 1, lowCraneIndex + _closeCranesEachSide);
  }

  /**
   * Returns 0 with no predecessors and -1 if any predecessor is unassigned. Otherwise it returns
   * one past the latest predecessor slot; for example, predecessors at slots 3 and 5 give 6.
   */
  final int findEarliestFeasibleTimeSlot(CraneAssignmentDv inDv, int inUnassignedJob) {
    int[] precedingJobs = _problemData.getDirectlyPrecedingJobs(inUnassignedJob);
    if (precedingJobs.length == 0) {
      return 0;
    }
    int earliestTimeSlot = -1;
    for (int p : precedingJobs) {
      CraneAssignmentDv.Assignment a = inDv.getAssignment(p);
      if (!a.isAssigned()) {
        return -1;
      }
      if (earliestTimeSlot < a.getAssignedTimeSlot()) {
        earliestTimeSlot = a.getAssignedTimeSlot();
      }
    }
    return earliestTimeSlot + 1;
  }

  /**
   * Adds one move for every empty slot of this crane in the inclusive slot range.
   */
  void createMoves(CraneAssignmentDv inDv, int inJobIndex, int inCraneIndex, int inMinTimeSlot, int inMaxTimeSlot) {
    CraneAssignmentDv.Assignment[] craneSlots = inDv._craneTimeSlots[inCraneIndex];
    for (int timeSlot = inMinTimeSlot; timeSlot <= inMaxTimeSlot; timeSlot++) {
      if (craneSlots[timeSlot] == null) {
        createMove(inJobIndex, inCraneIndex, timeSlot);
      }
    }
  }

  void createMove(int inJobIndex, int inCraneIndex, int inTimeSlot) {
    AssignToEmptyMove move = new AssignToEmptyMove(_dvIndex);
    move._jobIndex = inJobIndex;
    move._craneIndex = inCraneIndex;
    move._timeSlot = inTimeSlot;

    _moves.add(move);
  }

  @Override
  public boolean isProductive(Solution inSolution) {
    CraneAssignmentDv dv = getDv(inSolution);
    // Productive while any job is unassigned, even if every unassigned job is blocked by an
    // unassigned predecessor and no move results.
    return dv.getUnassignedCount() > 0;
  }

  CraneAssignmentDv getDv(Solution inSolution) {
    return inSolution.getDecisionState().get(_dvIndex);
  }
}
