package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Groups accepted outbound work instruction moves by the work queue to which they are allocated and
 * sequences them together in the asc model by their estimated move time.
 */
public class AscWorkQueueSequenceComponent extends AbstractAscModelReaderComponent
    implements Predicate<ICandidateMove>
{

  @Override
  public boolean isEnabled(final IAscModelReaderContext inContext) {
    // The component only runs when work queue sequencing is enforced by configuration.
    return inContext.getConfigProvider().isWorkQueueSequenceEnforced();
  }

  /**
   * For each work queue assign a transport sequence to its moves, ordered by estimated move time.
   *
   * @param inContext IAscModelReaderContext
   */
  @Override
  protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {

    Multimap<WorkQueue, ICandidateMove> wqMap = ArrayListMultimap.create();
    // The filter guarantees a non-null work queue and estimated move time, so the grouping and
    // date comparisons below never see null.
    for (ICandidateMove m : getContext().getCandidateMoves().filter(this)) {
      wqMap.put(m.getWorkInstruction().getWiWorkQueue(), m);
    }

    // now loop through the moves, and sequence them
    for (WorkQueue wq : wqMap.keySet()) {
      // The cast holds because ArrayListMultimap returns a List for each key.
      List<ICandidateMove> sorted = (List<ICandidateMove>) wqMap.get(wq);
      // A queue with one move gets no transport id or sequence.
      if (sorted.size() > 1) {
        Collections.sort(sorted, getPreferredSequence());
        // moves with the same estimated move time share a sequence number
        int sequence = 1;
        // Example: times 10:00, 10:00, 10:05 give sequences 1, 1, 2.
        Date previousDate = sorted.get(0).getWiEstimatedMoveTime();
        for (ICandidateMove m : sorted) {
          Date myDate = m.getWiEstimatedMoveTime();
          // The list is sorted ascending, so this is true only on reaching a later distinct time.
          if (previousDate.before(myDate)) {
            sequence++;
            previousDate = myDate;
          }
          // Every move in a queue shares the queue name as its transport id.
          m.setOptionalProperty("TRANSPORT_ID", wq.getWqName());
          m.setOptionalProperty("TRANSPORT_SEQUENCE", sequence);
          m.addAuditMessage("adding work queue sequence constraints for " + wq.getWqName() + ", seq=" + sequence);
        }
      }
    }

  }

  /**
   * @return Used for sorting the moves in sequence.
   */
  public Comparator<ICandidateMove> getPreferredSequence() {
    return new Comparator<ICandidateMove>() {
      @Override
      public int compare(final ICandidateMove inMoveOne, final ICandidateMove inMoveTwo) {
        return inMoveOne.getWiEstimatedMoveTime().compareTo(inMoveTwo.getWiEstimatedMoveTime());
      }
    };
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Override
  public boolean apply(final ICandidateMove inCandidateMove) {
    // Only accepted outbound non-gate moves with a work instruction qualify.
    if (inCandidateMove.isAccepted() && inCandidateMove.hasWorkInstruction() && inCandidateMove.isWiOutbound()
        && !inCandidateMove.getWorkInstruction().isGateMove()) {
      WorkInstruction wi = inCandidateMove.getWorkInstruction();
      return wi.getWiWorkQueue() != null && inCandidateMove.getWiEstimatedMoveTime() != null;
    } else {
      return false;
    }

  }

  private static final Logger LOGGER = Logger.getLogger(AscWorkQueueSequenceComponent.class);

}
