package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.google.common.collect.HashMultimap;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rtg.model.FlattenedPrecedence;
import com.talbero.control.portal.optimization.rtg.rise.dv.AssignToEmptyMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv.Assignment;
import com.talbero.control.portal.optimization.rtg.rise.dv.SwapMove;
import com.talbero.control.portal.optimization.rtg.rise.soln.SequenceMetrics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.ArrayUtils;

/**
 * Represents a set of applicable jobs and the positive or negative scores for all pairs indicating whether they should stay in a particular order or
 * sequence. Jobs do not need to be assigned.
 */
public class PreferredSequence
    implements Serializable { //TODO street turns heavily influence the order in which the jobs are processed so we could try integrating a cost term in the objective function
                              //for cost function consider penalty for non street turn storage block moves near the end of a street turn chain

  private final String _name;
  private final int _index;
  /**
   * Square matrix indexed by job index over all jobs. It is kept antisymmetric by setComparsion,
   * so [a][b] == -[b][a]. A negative entry means job a should come before job b, and zero means no
   * preference.
   */
  final int[][] _comparisons;
  /**
   * Job indexes that have a preference. evaluate() relies on this being ascending by job index,
   * because of the assert in checkAndRecordViolations. updateIncluded() rebuilds it in that order.
   */
  int[] _included;
  /**
   * Maps a job index to its position in _included, or -1 when the job is not included. Metrics are
   * keyed by these positions, not by job indexes.
   */
  final int[] _jobIndexToIncludedIndexMap;

  public <E extends IIndexableObject> PreferredSequence(String inName, int inIndex, Comparator<E> inComparator, Predicate<E> inPredicate, Collection<E> inJobs) {
    _name = inName;
    _index = inIndex;
    // Sized by all jobs, not by the filtered ones, because rows and columns are addressed by
    // getIndex(). Every job index must be below inJobs.size().
    _comparisons = new int[inJobs.size()][inJobs.size()];

    List<E> filtered = inJobs.stream().filter(inPredicate).collect(Collectors.toList());

    for (E e1 : filtered) {
      for (E e2 : filtered) {
        // Skipping self-pairs keeps the diagonal at zero. Each pair is written twice, and the
        // second write only agrees with the first if the comparator is antisymmetric.
        if (e1 != e2) {
          setComparsion(e1.getIndex(), e2.getIndex(), inComparator.compare(e1, e2));
        }
      }
    }
    // At first every filtered job is included, even one whose comparisons are all zero. The order
    // here follows inJobs; updateIncluded() later narrows the set and sorts it.
    _included = filtered.stream().mapToInt(E::getIndex).toArray();

    _jobIndexToIncludedIndexMap = new int[inJobs.size()];
    updateIndexMap();
  }

  /**
   * Update the index map for included jobs by setting the values not included within to -1, and the included jobs to the index where it can be found in the
   * _included array.
   */
  void updateIndexMap() {
    // Reset first, so that jobs dropped from _included no longer point at stale positions.
    Arrays.fill(_jobIndexToIncludedIndexMap, -1);
    for (int i = 0 ; i < _included.length ; i++) {
      // E.g. _included = {2, 5, 9} gives map[2]=0, map[5]=1, map[9]=2, and -1 everywhere else.
      _jobIndexToIncludedIndexMap[_included[i]] = i;
    }
  }

  /**
   * Update included jobs, either because we found that they have the same preference relationships with every other job, or they are not included
   * in any preference relationship.
   */
  void updateIncluded() {
    // A job stays included only if its row holds at least one non-zero preference. The range makes
    // the result ascending by job index.
    _included = IntStream.range(0, _jobIndexToIncludedIndexMap.length)
        .filter(i -> containsNonZeroComparison(i))
        .toArray();
    updateIndexMap();
  }

  /**
   * @return the name of this preferred sequence
   */
  public String getName() {
    return _name;
  }

  /**
   * @return index of this preferred sequence
   */
  public int getIndex() {
    return _index;
  }
  /**
   * @return zero-based index of this preferred sequence
   */
  public int getZeroBasedIndex() {
    return _index;
  }

  /**
   * @return array of included job indexes
   */
  public int[] getIncludedJobs() {
    return _included;
  }

  /**
   * Given a set of precedence constraints and the current set of preference relations, creates additional preference relations where none exist and
   * removes redundant pairwise preferred sequence information.
   * @param inPrecedence precedence constraints
   */
  public void updateWithPrecedenceConstraints(FlattenedPrecedence inPrecedence) {
    // For constraint A -> B, find jobs X that have X -> A in sequence preference.
    // Job B's sequence preferences with X should be set to B -> X, since specifying X -> B is dependent on the final time slot that A
    // is assigned, whereas B -> X is not.

    // It cannot be the case that a constraint A -> B exists where A or B is included in a recently moved assignment that has not yet been
    // updated for inclusion or exclusion. Thus during this time, there is no need to traverse to other precedence preferences C -> A
    // where C is not included.
    HashMultimap<Integer, Integer> newPreferencePairs = HashMultimap.create();

    // find preceding jobs where the preference is out of sequence and remove those entries
    for (int jobAfter = 0 ; jobAfter < _comparisons.length ; jobAfter++) {
      // compareByInt(before, after) > 0 means the preference puts jobAfter first, which the
      // precedence forbids. setComparsion clears both directions.
      for (int jobBefore : inPrecedence.getAllPreceding(jobAfter)) {
        if (compareByInt(jobBefore, jobAfter) > 0) { // Preferred sequence is opposite the precedence constraint, so remove the entry
          setComparsion(jobAfter, jobBefore, 0);
        }
      }
    }

    // _included still holds the membership from before this update until updateIncluded() runs at
    // the end.
    for (int jobA : _included) {

      int[] precedingA = inPrecedence.getAllPreceding(jobA);
      if (ArrayUtils.isEmpty(precedingA)) {
        continue; // No precedence constraints for job A. Move onto the next job.
      }

      for (int jobB : _included) { // job A -> job B
        for (int pa : precedingA) {
          // job C -> job A, job C is not currently included
          if (isIncludedInt(pa)) {
            continue;
          }
          // A -> B, C -> A, so B -> C OR B = C
          // We decide relationship of B and C later on to cover B = C case
          newPreferencePairs.put(pa, jobA);
          // When jobB == jobA the diagonal gives 0, so nothing beyond C -> A is recorded.
          int compare = compareByInt(jobA, jobB);
          if (compare < 0) { // B = C, explicitly state that C -> B even though we discover B -> A later
            newPreferencePairs.put(pa, jobB);
          } else if (compare > 0) { // B -> C, include this precedence constraint
            newPreferencePairs.put(jobB, pa);
          }
        }
      }
    }

    // Only pairs found in one direction are applied; pairs found in both directions stay
    // unspecified.
    for (Map.Entry<Integer, Integer> e : newPreferencePairs.entries()) {
      // If an entry is redundant, e.g. we have B -> C as well as C -> B, leave both unspecified.
      // If both exist but they were explicitly included in a preference relationship h -> C, h -> B, we should have already set pair(B, C) = 0.
      // (Any job B included in a preference relationship with any other job h is not included in newPreferencePairs as the pairwise relationship
      // B -> h or h -> B is validly specified already.)
      if (newPreferencePairs.containsEntry(e.getValue(), e.getKey())) {
        continue;
      }
      // -1 means the key job precedes the value job; the mirrored entry becomes +1.
      setComparsion(e.getKey(), e.getValue(), -1);
    }

    // This runs after the new pairs are written, so it also clears any C -> A entry just added. An
    // order already enforced by precedence carries no preference.
    for (int job = 0 ; job < _comparisons.length ; job++) {
      for (int preceding : inPrecedence.getAllPreceding(job)) {
        setComparsion(job,  preceding, 0);
      }
    }

    // Membership is recomputed last, after every change to the matrix.
    updateIncluded();
  }

  /**
   * Writes both cells so the matrix stays antisymmetric.
   */
  final void setComparsion(int inIndexA, int inIndexB, int inCompare) {
    _comparisons[inIndexA][inIndexB] = inCompare;
    _comparisons[inIndexB][inIndexA] = -inCompare;
  }

  boolean isIncludedInt(int inIndex) {
    return _jobIndexToIncludedIndexMap[inIndex] != -1;
  }

  boolean containsNonZeroComparison(int inRowIndex) {
    for (int a : _comparisons[inRowIndex]) {
      if (a != 0) {
        return true;
      }
    }
    return false;
  }

  int compareByInt(int inOne, int inTwo) {
    return _comparisons[inOne][inTwo];
  }

  /**
   * Evaluates the sequence violations in a full solution assessment (search by neighborhoods).
   *
   * @param inDv
   *          solution dv
   * @param inMetrics
   *          solution metrics
   */
  public void evaluate(CraneAssignmentDv inDv, SequenceMetrics inMetrics) {
    // Visits each unordered pair once, with the lower position first, so the lower job index comes
    // first.
    for (int first = 0 ; first < _included.length ; first++) {
      int indexA = _included[first];
      Assignment jobA = inDv.getAssignment(indexA);
      for (int second = first + 1 ; second < _included.length ; second++) {
        int indexB = _included[second];
        Assignment jobB = inDv.getAssignment(indexB);
        checkAndRecordViolations(inMetrics, jobA, jobB);
      }
    }
  }

  /**
   * Records a violation when the assigned slots reverse the preferred order. The record uses the
   * earlier slot and the slot distance. E.g. compareAB < 0 with the low job at slot 7 and the high
   * job at slot 4 gives diff = -3, recorded at slot 4 with size 3. Equal slots, or two unassigned
   * jobs, record nothing.
   */
  private void checkAndRecordViolations(SequenceMetrics inMetrics, Assignment inLowAssignment, Assignment inHighAssignment) {
    int lowJobIndex = inLowAssignment.getJobIndex();
    int highJobIndex = inHighAssignment.getJobIndex();
    // Callers must pass the lower job index first; the assert is checked only when assertions are
    // enabled.
    assert lowJobIndex < highJobIndex;
    int compareAB = _comparisons[lowJobIndex][highJobIndex];
    if (compareAB == 0) {
      return;
    }
    int includedIndexA = _jobIndexToIncludedIndexMap[lowJobIndex];
    int includedIndexB = _jobIndexToIncludedIndexMap[highJobIndex];

    // We found a sequence violation if the jobs are in reversed relative positions to the order specified
    // For equivalent order preferences, zero comparison can be specified

    if (inLowAssignment.isAssigned() && inHighAssignment.isAssigned()) {
      int diff = inHighAssignment.getAssignedTimeSlot() - inLowAssignment.getAssignedTimeSlot();
      if (diff > 0 && compareAB > 0) {
        inMetrics.recordSequenceViolation(includedIndexA, includedIndexB, inLowAssignment.getAssignedTimeSlot(), diff);
      } else if (diff < 0 && compareAB < 0) {
        inMetrics.recordSequenceViolation(includedIndexA, includedIndexB, inHighAssignment.getAssignedTimeSlot(), -diff);
      }
    } else if (inLowAssignment.isAssigned()) { // inHighAssignment is unassigned
      if (compareAB > 0) {
        // The assigned job should come after the unassigned one, so a fixed penalty is recorded at
        // its slot.
        inMetrics.recordSequenceViolation(includedIndexA, includedIndexB, inLowAssignment.getAssignedTimeSlot(), getMaxSequenceViolationForUnassignedJob());
      }
    } else if (inHighAssignment.isAssigned()) { // inLowAssignment is unassigned; inHighAssignment is assigned
      if (compareAB < 0) {//TODO change logic here for determining the correct penalty for sequence violations with at least one unassigned job - this is also about what time should be attributed to the unassigned job for time slot conflict penalty
        inMetrics.recordSequenceViolation(includedIndexA, includedIndexB, inHighAssignment.getAssignedTimeSlot(), getMaxSequenceViolationForUnassignedJob());
      }
    }
  }

  /**
   * Fast update for evaluating the metrics changes from assigning a previously unassigned move, and in turn the sequence violations
   *
   * @param inMove
   *          move that was recently assigned
   * @param inDv
   *          solution decision variable
   * @param inMetrics
   *          solution metrics
   */
  public void assignToEmptyFastUpdate(AssignToEmptyMove inMove, CraneAssignmentDv inDv, SequenceMetrics inMetrics) {//TODO sequence violation assumes every job needs to occur before any job whose ID is greater OR tie between job with same index and job should not be counted?
    int moveJobIndex = inMove.getJobIndex();
    int moveIncludedIndex = _jobIndexToIncludedIndexMap[moveJobIndex];
    if (moveIncludedIndex == -1) {
      // Nothing to update when the job has no preference in this sequence.
      return; // We can exit early if the move is not included in this preferred sequence info
    }
    Assignment moveAssignment = inDv.getAssignment(moveJobIndex);

    // The new job is paired with every other included job, assigned or not;
    // checkAndRecordViolations decides whether a pair counts.
    for (int testJobIndex : _included) {
      if (testJobIndex == inMove.getJobIndex()) {
        continue;
      }
      Assignment testAssignment = inDv.getAssignment(testJobIndex);
      updateSeqViolationForNewAssignment(inMetrics, moveAssignment, testAssignment);
    }
  }

  /**
   * Given a swap move, update the sequence violation of included jobs. For swap moves, either both jobs are assigned moves, or one of the jobs is empty.
   * Every pair of moves -- that of both jobs, and that of one job with a third party does not already have a sequence violation before the swap --
   * we must check the sequence priority for a potential violation.
   *
   * @param inMove
   *          assign swap move
   * @param inDv
   *          solution decision variable
   * @param inMetrics
   *          solution metrics
   */
  public void swapFastUpdate(SwapMove inMove, CraneAssignmentDv inDv, SequenceMetrics inMetrics) {
    // A job index of -1 marks the empty side of the swap.
    boolean isAEmpty = inMove._jobIndexA == -1;
    int aIncludedIndex = isAEmpty ? -1 :_jobIndexToIncludedIndexMap[inMove._jobIndexA];
    boolean isBEmpty = inMove._jobIndexB == -1;
    int bIncludedIndex = isBEmpty ? -1 : _jobIndexToIncludedIndexMap[inMove._jobIndexB];

    // The pair between the two swapped jobs is handled once here, and updateOneSwapJob skips it.
    if (aIncludedIndex != -1 && bIncludedIndex != -1) {
      updateViolationsBetweenSwappedMoves(aIncludedIndex, bIncludedIndex, inMove._timeSlotA, inMove._timeSlotB, inDv, inMetrics);
    }
    if (aIncludedIndex != -1) { // Need to recompute sequence preferences for move A swapping with all but B and empty position
      updateOneSwapJob(aIncludedIndex, bIncludedIndex, inMove._timeSlotA, inMove._timeSlotB, inDv, inMetrics);
    }
    if (bIncludedIndex != -1) { // Need to recompute sequence preferences for move B swapping with all but A and empty position
      // Arguments are mirrored, so B's old slot is _timeSlotB.
      updateOneSwapJob(bIncludedIndex, aIncludedIndex, inMove._timeSlotB, inMove._timeSlotA, inDv, inMetrics);
    }
  }

  /**
   * Given a swap move, there may already be an existing sequence violation involving the jobs that would change as a result of the swap.
   *
   * @param inMoveIncludedIndex
   *          included index of one move of the swapped move
   * @param inPartnerIncludedIndex
   *          included index of the second move of the swapped move
   * @param inOldTimeSlot
   *          old time slot of the swapped moves before the swap
   * @param inNewTimeSlot
   *          new time slot of both moves after the swap
   * @param inDv
   *          solution decision variable
   * @param inMetrics
   *          solution metrics
   */
  protected void updateViolationsBetweenSwappedMoves(int inMoveIncludedIndex, int inPartnerIncludedIndex, int inOldTimeSlot, int inNewTimeSlot, CraneAssignmentDv inDv, SequenceMetrics inMetrics) {
    // Check if B was used to violate A -> B in sequence with longer rest period between jobs than A. Remove this violation, as the min(old time, new time) slot
    // after the swap is dependent on the value of A after the swap.
    int lowIncludedIndex = Math.min(inMoveIncludedIndex, inPartnerIncludedIndex);
    int highIncludedIndex = Math.max(inMoveIncludedIndex, inPartnerIncludedIndex);

    if (inMetrics.doesSequenceViolationExist(lowIncludedIndex, highIncludedIndex)) {
      // A violation is recorded at the earlier of the pair's slots, and a swap exchanges the two
      // slots. So the old record sits at the minimum of the two, in either order.
      int violationTime = Math.min(inNewTimeSlot, inOldTimeSlot);
      inMetrics.removeSequenceViolation(lowIncludedIndex, highIncludedIndex, violationTime);
    }
    // Check if A -> B must now be a sequence violation. This check doesn't fulfill the function of updateSeqViolationForNewAssignment() because
    // both moves get assigned in some order together, so we need to evaluate both moves and check all time slot conditions again.
    checkAndRecordViolations(inMetrics, inDv.getAssignment(_included[lowIncludedIndex]), inDv.getAssignment(_included[highIncludedIndex]));
  }

  /**
   * Helper method for the swap use case to update violations of a swap move with moves that are not a part of the swap.
   *
   * @param inMoveIncludedIndex
   *          included index of the move being updated for sequence violations
   * @param inPartnerIncludedIndex
   *          included index of the partner move in the swap move
   * @param inOldTimeSlot
   *          old time slot of the move
   * @param inNewTimeSlot
   *          new time slot of the move after swap
   * @param inDv
   *          solution decision variable
   * @param inMetrics
   *          solution metrics
   */
  protected void updateOneSwapJob(int inMoveIncludedIndex, int inPartnerIncludedIndex, int inOldTimeSlot, int inNewTimeSlot, CraneAssignmentDv inDv, SequenceMetrics inMetrics) {
    for (int testIncludedIndex = 0 ; testIncludedIndex < _included.length ; testIncludedIndex++) {
      if (inMoveIncludedIndex == testIncludedIndex || testIncludedIndex == inPartnerIncludedIndex) {
        continue; // Skip the swapped job and the other job that we already handled the violation pairs for.
      }
      // Check if this move was used to violate another move violation. Unlike the swap case between two jobs, in this case, we can avoid
      // the check for minimum of old and new time slot, as they would both represent the same time slot and pass the condition regardless.
      int lowIncludedIndex = Math.min(inMoveIncludedIndex, testIncludedIndex);
      int highIncludedIndex = Math.max(inMoveIncludedIndex, testIncludedIndex);

      if (inMetrics.doesSequenceViolationExist(lowIncludedIndex, highIncludedIndex)) {
        // The old record was at the earlier of this job's old slot and the other job's slot, which
        // the swap leaves unchanged.
        int violationTime = Math.min(inOldTimeSlot, inDv.getAssignment(_included[testIncludedIndex]).getAssignedTimeSlot());
        inMetrics.removeSequenceViolation(lowIncludedIndex, highIncludedIndex, violationTime);
      }
      // Check if after the swap each move guaranteed of the two moves violates another move
      checkAndRecordViolations(inMetrics, inDv.getAssignment(_included[lowIncludedIndex]), inDv.getAssignment(_included[highIncludedIndex]));
    }
  }

  /**
   * Update the sequence violations associated with assignment to an empty move, that are different from the pattern of a generic assignment.
   *
   * @param inMetrics
   *          solution metrics
   * @param inJustAssigned
   *          just assigned move
   * @param inAlreadyAssigned
   *          already assigned neighbor
   */
  private void updateSeqViolationForNewAssignment(SequenceMetrics inMetrics, Assignment inJustAssigned, Assignment inAlreadyAssigned) {
    // Orders the pair by job index, as checkAndRecordViolations asserts.
    boolean isALowIndex = inJustAssigned.getJobIndex() < inAlreadyAssigned.getJobIndex();
    Assignment lowIndexAssignment = isALowIndex ? inJustAssigned : inAlreadyAssigned;
    Assignment highIndexAssignment = isALowIndex ? inAlreadyAssigned : inJustAssigned;
    int lowIncludedIndex = _jobIndexToIncludedIndexMap[lowIndexAssignment.getJobIndex()];
    int highIncludedIndex = _jobIndexToIncludedIndexMap[highIndexAssignment.getJobIndex()];

    // Check if this move was used to violate another move violation
    if (inMetrics.doesSequenceViolationExist(lowIncludedIndex, highIncludedIndex)) {
      // Before this assignment the partner was the only assigned job, so any existing record sits
      // at its slot.
      int violationTimeSlot = inAlreadyAssigned.getAssignedTimeSlot();
      inMetrics.removeSequenceViolation(lowIncludedIndex, highIncludedIndex, violationTimeSlot);
    }
    // Check if A -> B must now be a sequence violation
    checkAndRecordViolations(inMetrics, lowIndexAssignment, highIndexAssignment);
  }

  /*
   * @return the max sequence violation of any violation involving an unassigned job
   */
  private int getMaxSequenceViolationForUnassignedJob() {
    // Each pair involving an unassigned job costs a flat 1, whatever the slot distance.
    return 1;
  }

  /**
   * Gives the sequence preference value between two jobs. Assumes both are included in a sequence preference. Returns zero if no sequence
   * preference is necessary.
   *
   * @param inOne
   *          first job within this sequence preference
   * @param inTwo
   *          second job within this sequence preference
   * @return negative if first should come first, positive for reverse order, zero if no opinion.
   */
  public <E extends IIndexableObject> int compare(E inOne, E inTwo) {
    // No bounds or inclusion check: both indexes must be below the job count.
    return _comparisons[inOne.getIndex()][inTwo.getIndex()];
  }

  /**
   * @param inObject
   *          job
   * @return whether this job is included in this sequence preference (i.e. has sequence preference with another job in this set).
   */
  public <E extends IIndexableObject> boolean isIncluded(E inObject) {
    return _jobIndexToIncludedIndexMap[inObject.getIndex()] != -1;
  }

  /**
   * @param inObject
   *          job
   * @return position among included jobs (indexed from 0) if included, -1 if not included
   */
  public <E extends IIndexableObject> int getIncludedIndex(E inObject) {
    return _jobIndexToIncludedIndexMap[inObject.getIndex()];
  }

  /**
   * @return number of included jobs
   */
  public int size() {
    return _included.length;
  }
}
