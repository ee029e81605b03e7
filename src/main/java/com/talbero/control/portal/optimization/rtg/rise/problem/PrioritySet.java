package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Represents a set of applicable jobs and their priority
 *
 */
public class PrioritySet
  implements Serializable {

  final String _name;
  /**
   * Indexed by job index and fixed at construction.
   */
  final boolean[] _qualified;
  /**
   * Null until findAndSetIncludedMoves runs. Before that, getIncludedJobs returns null and the
   * count and sum methods throw NullPointerException.
   */
  int[] _included;

  public PrioritySet(String inName, Predicate<? super IRtgMove> inPredicate, YardCraneProblemData inData) {
    _name = inName;
    IRtgMove[] jobs = inData.getJobs();
    _qualified = new boolean[jobs.length];
    for (int i = 0 ; i < jobs.length ; i++) {
      // The predicate is evaluated once per job, here, not on each search.
      _qualified[i] = inPredicate.test(jobs[i]);
    }
  }

  /**
   * Given a list of potential moves, exclude any move that does not satisfy the predicate. Potential moves preceding an included move are included too.
   *
   * @param inPotentialMoves
   *          potential moves that are applicable to be assigned for crane
   * @param inData
   *          problem data
   * @see YardCraneProblemData#getAllPrecedingJobs(int)
   * @return the set of all moves that are included for this priority set
   */
  public final Set<IRtgMove> findAndSetIncludedMoves(Collection<IRtgMove> inPotentialMoves, YardCraneProblemData inData) {
    IRtgMove[] allJobs = inData.getJobs();
    Set<IRtgMove> includedForThisPrioritySet = new HashSet<>();
    for (IRtgMove m : inPotentialMoves) {
      // An unqualified move can still be included below as a predecessor of a qualified one.
      if (!_qualified[m.getIndex()]) {
        continue;
      }
      // add() returns false for a move already in the set, so the predecessors of each move are
      // expanded at most once.
      if (includedForThisPrioritySet.add(m)) {
        for (int p : inData.getAllPrecedingJobs(m.getIndex())) {
          IRtgMove precedingJob = allJobs[p];
          // Predecessors are added only if they are also potential moves, and they skip the
          // predicate check.
          if (inPotentialMoves.contains(precedingJob)) {
              includedForThisPrioritySet.add(precedingJob);
          }
        }
      }
    }

    // Sorting makes _included ascending by job index, independent of the HashSet's iteration
    // order.
    _included = includedForThisPrioritySet.stream().mapToInt(IIndexableObject::getIndex).sorted().toArray();
    return includedForThisPrioritySet;
  }

  public String getName() {
    return _name;
  }

  public int[] getIncludedJobs() {
    return _included;
  }

  public int getIncludedJobCount() {
    return _included.length;
  }

  public boolean isEmpty() {
    return _included.length == 0;
  }

  public int countAssignedJobsIncluded(CraneAssignmentDv inDv) {
    return countAssigned(inDv, _included);
  }

  /**
   * Find the sum of all time slot associated with all assigned jobs within this priority set
   *
   * @param inDv
   *          decision variable
   * @return sum of time slot
   */
  public int findSumOfTimeSlots(CraneAssignmentDv inDv) {
    int sum = 0;
    for (int i : _included) {
      int timeSlot = inDv.getAssignment(i).getAssignedTimeSlot();
      // Only positive slots are summed; a slot of 0 or below adds nothing.
      if (timeSlot > 0) {
        sum += timeSlot;
      }
    }
    return sum;
  }

  static int countAssigned(CraneAssignmentDv inDv, int[] inJobs) {
    int count = 0;
    for (int i : inJobs) {
      if (inDv.isAssigned(i)) {
        count++;
      }
    }
    return count;
  }
  
}
