/*
 * Orders outbound work within each work queue, and runs only when the configuration enforces work
 * queue sequencing. The component itself is the filter: it keeps accepted, outbound candidate
 * moves that have a work instruction, a work queue and an estimated move time. The kept moves are
 * grouped by work queue, and each group is sorted by estimated time. Each move then gets the queue
 * name and a sequence number as optional properties.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generates work queue sequences for all waiting outbound work
 */
public class AscWorkQueueSequenceComponent extends AbstractAscModelReaderComponent implements Predicate<ICandidateMove> {
    @Override
    public boolean isEnabled(IAscModelReaderContext inContext) {
        return inContext.getConfigProvider().isWorkQueueSequenceEnforced();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        Multimap<WorkQueue, ICandidateMove> multimap = ArrayListMultimap.create();
        for (ICandidateMove m : getContext().getCandidateMoves().filter(this)) {
            multimap.put(m.getWorkInstruction().getWiWorkQueue(), m);
        }
        for (WorkQueue wq : multimap.keySet()) {
            // The cast holds because ArrayListMultimap returns lists, and sorting the returned
            // list reorders the group before it is numbered.
            List<ICandidateMove> sorted = (List<ICandidateMove>) multimap.get(wq);
            // A queue with a single move gets no sequence properties.
            if (sorted.size() > 1) {
                Collections.sort(sorted, getPreferredSequence());
                // Moves with equal times share a number. For example, times 10:00, 10:00 and 10:05
                // give sequences 1, 1 and 2, because previousDate starts at the first move's time.
                int sequence = 1;
                Date previousDate = sorted.get(0).getWiEstimatedMoveTime();
                for (ICandidateMove m : sorted) {
                    Date myDate = m.getWiEstimatedMoveTime();
                    if (previousDate.before(myDate)) {
                        sequence++;
                        previousDate = myDate;
                    }
                    m.setOptionalProperty("TRANSPORT_ID", wq.getWqName());
                    m.setOptionalProperty("TRANSPORT_SEQUENCE", sequence);
                    m.addAuditMessage("adding work queue sequence constraints for " + wq.getWqName() +
                            ", seq=" + sequence);
                }
            }
        }
    }

    protected Comparator<ICandidateMove> getPreferredSequence() {
        return new Comparator<ICandidateMove>() {
            @Override
            public int compare(ICandidateMove inMoveOne, ICandidateMove inMoveTwo) {
                // Sorts by ascending estimated move time. apply has already excluded moves whose
                // time is null, so compareTo always receives a value.
                return inMoveOne.getWiEstimatedMoveTime().compareTo(inMoveTwo.getWiEstimatedMoveTime());
            }
        };
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    public boolean apply(ICandidateMove inCandidateMove) {
        // Moves that are not accepted, have no work instruction or are not outbound are never
        // sequenced.
        if (!inCandidateMove.isAccepted() || !inCandidateMove.hasWorkInstruction() || !inCandidateMove.isWiOutbound()) {
            return false;
        }
        WorkInstruction wi = inCandidateMove.getWorkInstruction();
        return wi.getWiWorkQueue() != null && inCandidateMove.getWiEstimatedMoveTime() != null;
    }

    private static final Logger LOGGER = Logger.getLogger(AscWorkQueueSequenceComponent.class);
}
