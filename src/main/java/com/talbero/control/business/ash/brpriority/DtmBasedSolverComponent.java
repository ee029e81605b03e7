/*
 * Assigns workers to moves batch by batch. The move map's keys are visited in ascending order, and
 * for each batch the assignment provider builds candidate worker/move pairs from the workers still
 * free. The pairs are sorted by their natural order and walked greedily, so the first pair in that
 * order takes its worker and its move. Workers marked in a batch leave the free list before the
 * next batch, marked pairs pile up in the returned list, and the loop ends early once no free
 * worker is left.
 */
package com.talbero.control.business.ash.brpriority;

import com.google.common.collect.Multimap;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DtmBasedSolverComponent implements IDtmBasedSolverComponent {

  /**
   * The provider is kept for the component's lifetime and is called once per batch to build
   * candidate pairs.
   */
  public DtmBasedSolverComponent(IDtmBasedAssignmentProviderComponent inDtmBasedAssignmentProviderComponent) {
    _dtmBasedAssignmentProviderComponent = inDtmBasedAssignmentProviderComponent;
  }


  @Override
  public List<IWorkerJobAssignment> produceOptimalAssignment(@NotNull Multimap<Long, IAhtMove> inMoveMap,
                                                             @NotNull List<IAhtWorker> inWorkers) {
    // Now invoke the scheduling algorithm using the workers and moves
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    List<IWorkerJobAssignment> markedAssignments = new ArrayList<IWorkerJobAssignment>();
    // This is a working copy, so removing assigned workers never changes the caller's list.
    List<IAhtWorker> availableWorkers = new ArrayList<IAhtWorker>(inWorkers);
    // The keys are copied into a list so they can be sorted, because the key set's own order
    // depends on the multimap implementation.
    List<Long> sortedKeyList = new ArrayList<>(inMoveMap.keySet());
    // batches are processed in ascending key order
    Collections.sort(sortedKeyList);
    for (Long key : sortedKeyList) {
      // Once every worker is taken, the remaining batches are skipped and their moves get no pair
      // in the result.
      if (availableWorkers.isEmpty()) {
        LogUtils.forceLogAtInfo(LOGGER, "No more workers available");
        break;
      }
      Collection<IAhtMove> moves = inMoveMap.get(key);
      logWorkers(availableWorkers, "Workers considered for this batch...");
      logMoves(moves, "Moves considered for this batch...");

      // build the candidate worker/move pairs for this batch
      List<IWorkerJobAssignment> workerJobAssignments = _dtmBasedAssignmentProviderComponent.createDtmBasedJobAssignment(availableWorkers, moves);

      // This must run before markPairWithMinDriveTime, because its greedy walk relies on the
      // sorted order to decide which pair wins.
      sortWorkerJobAssignments(workerJobAssignments);
      logWorkerJobAssignments(workerJobAssignments);
      markPairWithMinDriveTime(workerJobAssignments);

      // assigned worker(s) are no longer available for the following batches.
      removeAssignedWorkersFromAvailableList(availableWorkers, workerJobAssignments);

      // Only marked pairs are kept, and this batch's unmarked candidates are discarded.
      collectMarkedAssignments(workerJobAssignments, markedAssignments);

      ct.reportInterval("produceOptimalAssignment:for one batch");
    }

    // Marked pairs come in batch order, and within a batch in sorted order. The list is empty when
    // the map is empty or no workers were given.
    return markedAssignments;
  }


  /**
   * Sorts in place, using the Comparable ordering that IWorkerJobAssignment defines.
   */
  protected void sortWorkerJobAssignments(@NotNull List<IWorkerJobAssignment> inAssignments) {
    Collections.sort(inAssignments);
  }

  protected void logWorkers(List<IAhtWorker> inAvailableWorkers, String inHeader) {
    if (LOGGER.isDebugEnabled()) {
      StringBuilder workers = new StringBuilder(inHeader);
      for (IAhtWorker worker : inAvailableWorkers) {
        workers.append(" ").append(worker.getNameKey());
      }
      LOGGER.debug(workers);
    }
  }

  protected void collectMarkedAssignments(@NotNull List<IWorkerJobAssignment> inAssignmentsToFilter, @NotNull List<IWorkerJobAssignment> inMarkedAssignments) {
    for (IWorkerJobAssignment pair : inAssignmentsToFilter) {
      if (pair.isJobAssigned()) {
        inMarkedAssignments.add(pair);
      }
    }
  }

  /**
   * Matches pair workers against the free list using equals. Only marked pairs remove their
   * worker.
   */
  protected void removeAssignedWorkersFromAvailableList(@NotNull List<IAhtWorker> inAvailableWorkers, @NotNull List<IWorkerJobAssignment> inCheJobPairs) {
    for (IWorkerJobAssignment pair : inCheJobPairs) {
      if (pair.isJobAssigned() && inAvailableWorkers.contains(pair.getWorker())) {
        inAvailableWorkers.remove(pair.getWorker());
      }
    }
  }


  /**
   * Walks the sorted pairs and marks each pair whose worker and move are both still unassigned.
   *
   * @param inCheJobPairs sorted worker/move pairs
   */
  protected void markPairWithMinDriveTime(@NotNull List<IWorkerJobAssignment> inCheJobPairs) {
    // Both sets are keyed by name key, so two objects with the same name key count as one worker
    // or one move.
    Set<String> assignedChes = new HashSet<String>();
    Set<String> assignedJobs = new HashSet<String>();
    // Example: the sorted pairs (W1,M1), (W1,M2), (W2,M1), (W2,M2) mark the first, skip the next
    // two because W1 or M1 is already taken, and mark the last.
    for (IWorkerJobAssignment pair : inCheJobPairs) {
      if (assignedChes.contains(pair.getWorker().getNameKey()) ||
              assignedJobs.contains(pair.getMove().getNameKey())) {
        continue;
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Mark assigned: " + pair);
      }
      pair.markAssigned();
      assignedChes.add(pair.getWorker().getNameKey());
      assignedJobs.add(pair.getMove().getNameKey());
    }

  }

  protected void logWorkerJobAssignments(@NotNull List<IWorkerJobAssignment> inCheJobPairs) {
    if (LOGGER.isDebugEnabled() && !inCheJobPairs.isEmpty()) {
      for (IWorkerJobAssignment pair : inCheJobPairs) {
        LOGGER.debug(pair);
      }
    }
  }

  /**
   * Puts each move on its own line after the header, whereas logWorkers joins worker name keys
   * with spaces on one line.
   */
  protected void logMoves(Collection<IAhtMove> inMoves, String inHeader) {
    if (LOGGER.isDebugEnabled()) {
      StringBuilder moves = new StringBuilder(inHeader);
      for (IAhtMove move : inMoves) {
        moves.append("\n").append(move);
      }
      LOGGER.debug(moves);
    }
  }


  private IDtmBasedAssignmentProviderComponent _dtmBasedAssignmentProviderComponent;
  protected static final Logger LOGGER = Logger.getLogger(DtmBasedSolverComponent.class);
}
