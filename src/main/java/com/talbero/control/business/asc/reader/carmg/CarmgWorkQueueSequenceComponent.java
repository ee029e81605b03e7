package com.talbero.control.business.asc.reader.carmg;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Reader component that adds work queue sequence constraints to accepted outbound candidate moves.
 * <p>
 * Moves are grouped by the point of work of their active work queue and numbered by estimated move time (emt), with
 * adjustments so that the moves of the same transport keep their transport order. Within a yard stack, loads that
 * are out of order by tier may have their sequences swapped when they fall within the configured out-of-sequence
 * tolerance. The resulting pow name and sequence are written to the "TRANSPORT_ID" and "TRANSPORT_SEQUENCE"
 * optional properties of each move.
 * </p>
 */
public class CarmgWorkQueueSequenceComponent extends AbstractAscModelReaderComponent implements Predicate<ICandidateMove> {

    //
    // See the class level javadoc for an overview of how this component operates.
    //
    private int _outOfSequenceTolerance;

    /**{@inheritDoc}*/
    @Override
    protected void beforeProcess(IAscModelReaderContext inContext){
        super.beforeProcess(inContext);
        // The tolerance is read again at the start of every run, so a configuration change takes
        // effect on the next run.
        _outOfSequenceTolerance = inContext.getConfigProvider().getWorkQueueSequenceTolerance();
    }

    /**{@inheritDoc}*/
    @Override
    public boolean isEnabled(IAscModelReaderContext inContext) {
        return inContext.getConfigProvider().isWorkQueueSequenceEnforced();
    }

    /**{@inheritDoc}*/
    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        //
        // First group by pow (taken from the work shift!) Note: pow is nullable!
        //
        Multimap<PointOfWork,ICandidateMove> multimapByPow = ArrayListMultimap.create();
        // filter(this) uses apply(): only accepted outbound non-gate moves whose own work
        // instruction has a work queue and an emt get here, so every emt below is non-null.
        for (ICandidateMove m : getContext().getCandidateMoves().filter(this)) {
            // The work queue is taken from the related UTR work instruction when there is one, and
            // from the move's own work instruction otherwise.
            WorkInstruction utrWi = m.getRelatedUtrWi();
            if (utrWi == null) {
                utrWi = m.getWorkInstruction();
            }
            WorkQueue wq = utrWi.getWiWorkQueue();
            // apply() only checked the move's own work instruction, so the queue found through the
            // UTR work instruction can still be null here.
            if (wq == null || !wq.getActive()) {
                // only moves with an active work queue are sequenced
                continue;
            }
            // A null pow is a valid key for ArrayListMultimap. All moves without a pow share one
            // sequence set, written out as "nullPow".
            PointOfWork pow = wq.getWqPowViaWorkShift();
            multimapByPow.put(pow,m);
        }

        Map<PointOfWork, Map<Serializable, Map<Integer, ICandidateMove>>> movesByPowStackAndTier = new HashMap();
        Map<PointOfWork, Map<ICandidateMove, Integer>> sequenceForMoveByPow = new HashMap<>();

        //
        // The moves are grouped by pow and a separate set of sequences is created for each pow.
        //
        for (PointOfWork p : multimapByPow.keySet()) {

            // ArrayListMultimap returns a List view, so the cast holds and the sort reorders the
            // multimap's own values. A key only exists with at least one value, so get(0) below is
            // safe.
            List<ICandidateMove> sorted = (List<ICandidateMove>) multimapByPow.get(p);
            if (sorted.size() > 1) {
                Collections.sort(sorted, sortByEmt());
            }

            // Set a sequence number on each item as you iterate on the sorted list, increment after each time segment.
            // Note the sequence number will not always be unique: moves that share an emt share the base sequence.
            //
            Map<ICandidateMove, Integer> moveSeqMap = new HashMap<>();
            // Example: emts t1, t1, t2 with no transport increments give 1, 1, 2. If a move at t1
            // got increment 1 (sequence 2), the t2 moves get 1 + 1 + 1 = 3, so time slots never
            // reuse numbers taken by a transport increment.
            int sequence = 1;
            int seqOfFirstInTransaction = 1;
            int maxIncrement = 0;
            Date previousDate = sorted.get(0).getWiEstimatedMoveTime();
            for (ICandidateMove mv : sorted) {
                Date myDate = mv.getWiEstimatedMoveTime();
                // The list is sorted ascending, so equal emts fall through and share the base
                // sequence.
                if (previousDate.before(myDate)) {
                    sequence++;
                    sequence += maxIncrement;
                    previousDate = myDate;
                    maxIncrement = 0; //reset for the next set of time-slot moves
                }
                // When a ICandidateMove represents a single transport move, some of the moves will have a sequence
                // that's greater than 1 if there are other moves associated with the transport at the same emt
                // that have a lower transport sequence than this move.
                int incrementForTransport = 0;
                if (mv.containsOptionalProperty("TRANSPORT_SEQUENCE", Integer.class)) {
                    incrementForTransport = calculateSeqIncrement(mv, sorted);
                    if (incrementForTransport > maxIncrement) {
                        maxIncrement = incrementForTransport;
                    }
                }
                moveSeqMap.put(mv, sequence + incrementForTransport);
            }

            //After we've gone through the batch we have assigned our synthetic sequences.
            for (ICandidateMove mv : sorted){
                // If a move for a transport already has a transport sequence of 1, it represents the 1st move of the
                // twin-pair and we check that the other move of the pair is sequenced after it.
                if(mv.getOptionalProperty("TRANSPORT_SEQUENCE") != null
                && mv.getOptionalProperty("TRANSPORT_SEQUENCE").equals(1)){
                    LOGGER.debug("Found existing sequence " + mv.getOptionalProperty("TRANSPORT_SEQUENCE") + " for transport "
                                + mv.getOptionalProperty("TRANSPORT_ID") + "; move:" + mv);
                    sequenceTwinsForTransport(mv.getOptionalProperty("TRANSPORT_ID"), moveSeqMap);
                }
            }

            // The map is stored by reference. The stack swaps below update it in place.
            sequenceForMoveByPow.put(p, moveSeqMap);

            // TreeMap keys are tier indexes, so each stack is walked from the lowest tier upward.
            Map<Serializable, Map<Integer, ICandidateMove>> movesByStackAndTier = new HashMap(); //used to find in-block conflicts
            for (ICandidateMove m : sorted) {
                // Collect the vessel and rail loads from the main stowage block by stack and tier so that
                // out-of-order moves within a single stack can be found.
                IAscWaypoint startWaypoint = m.getStartWaypoint();

                if (m.getWorkInstruction() != null &&
                (WiMoveKindEnum.VeslLoad.equals(m.getWorkInstruction().getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(m.getWorkInstruction().getWiMoveKind()) ) &&
                startWaypoint.isInMainStowageBlock()
                ) {
                    Serializable yardStackGkey = startWaypoint.getBinGkey();
                    if(movesByStackAndTier.get(yardStackGkey) == null) {
                        movesByStackAndTier.put(yardStackGkey, new TreeMap<>());
                    }
                    movesByStackAndTier.get(yardStackGkey).put(startWaypoint.getCoordinates().getTierIndex(), m);
                }
            }
            movesByPowStackAndTier.put(p, movesByStackAndTier);
        }

        // This bound is absolute, not relative to the stack. With tolerance 2, only moves
        // sequenced 1 to 3 can be swapped in.
        int highestSeqToSwap = 1 + _outOfSequenceTolerance;

        for (Map.Entry powEntry : movesByPowStackAndTier.entrySet()) {
            for (Map.Entry<Serializable, Map<Integer, ICandidateMove>> stackEntry : ((Map<Serializable, Map<Integer, ICandidateMove>>)powEntry.getValue()).entrySet()) {
                // Zero means "not set yet". Sequences start at 1, so no real sequence is 0. The
                // value holds the sequence of the most recent move that was in order.
                int lowestSeqInStack = 0;
                List<Integer> seqToSwap = new ArrayList<Integer>();
                List<ICandidateMove> movesToSwap = new ArrayList<>();
                for (Map.Entry<Integer, ICandidateMove> tierEntry : stackEntry.getValue().entrySet()) {
                    ICandidateMove mv = tierEntry.getValue();
                    int mvSeq = sequenceForMoveByPow.get(powEntry.getKey()).get(mv);
                    // The lowest-tier move is always added to the swap list, whatever its
                    // sequence. Its own sequence then equals lowestSeqInStack, so it also takes
                    // the in-order branch below.
                    if (lowestSeqInStack == 0) {
                        //initial case
                        lowestSeqInStack = mvSeq;
                        movesToSwap.add(mv);
                        seqToSwap.add(mvSeq);
                    }
                    // A higher tier with a higher sequence than the move below it is out of order.
                    if (lowestSeqInStack < mvSeq){
                        if(mvSeq <= highestSeqToSwap){
                            LOGGER.debug("[low=" + lowestSeqInStack + "/this=" + mvSeq + "/tolerance=" + _outOfSequenceTolerance +
                                    "] move is out of order and falls within swappable range - do the swap if it wouldn't conflict with another move for the same transport!");

                            // A transport move is not swapped if the list already has a move for the same transport,
                            // or if re-ordering it would place one twin of the pair after the other.
                            if(mv.getOptionalProperty("TRANSPORT_SEQUENCE") != null &&
                                    (listContainsMoveForSameTransport(mv, movesToSwap) ||
                                    doesNewSequenceViolateTransportLoadOrder(mv, lowestSeqInStack, sequenceForMoveByPow.get(powEntry.getKey())))) {
                                LOGGER.debug("Do not swap moves for the same UTR within a stack, or those that would violate UTR load order");
                                // A skipped move leaves lowestSeqInStack unchanged, so later tiers
                                // are still compared against the last in-order move.
                                continue;
                            }
                            movesToSwap.add(mv);
                            seqToSwap.add(mvSeq);
                        }
                        else {
                            LOGGER.debug("[low=" + lowestSeqInStack + "/this=" + mvSeq + "/tolerance=" + _outOfSequenceTolerance +
                                                 "] move is out of order but falls outside of swappable range - do NOT swap");
                        }
                    }
                    else {
                        //good case - higher seq higher on the stack
                        lowestSeqInStack = mvSeq;
                    }
                }

                // Moves are in ascending tier order and sequences are sorted descending. Example:
                // tier 1 seq 1 and tier 2 seq 3 become tier 1 seq 3 and tier 2 seq 1, so the upper
                // move is moved first.
                if (movesToSwap.size() > 1){
                    Collections.sort(seqToSwap, Collections.reverseOrder());
                    int index = 0;
                    for (ICandidateMove move : movesToSwap){
                        sequenceForMoveByPow.get(powEntry.getKey()).put(move,seqToSwap.get(index));
                        index++;
                    }
                }
            }
        }

        // This is the last step on purpose. It replaces TRANSPORT_ID and TRANSPORT_SEQUENCE, which
        // every step above reads as the transport's own values.
        for (Map.Entry<PointOfWork, Map<ICandidateMove, Integer>> powEntry : sequenceForMoveByPow.entrySet()) {
            for (Map.Entry<ICandidateMove, Integer> mvEntry : powEntry.getValue().entrySet()) {
                String powName = powEntry.getKey() == null ? "nullPow" : powEntry.getKey().getPointofworkName();
                mvEntry.getKey().setOptionalProperty("TRANSPORT_ID", powName);
                mvEntry.getKey().setOptionalProperty("TRANSPORT_SEQUENCE", mvEntry.getValue());
                mvEntry.getKey().addAuditMessage("adding work queue sequence constraints for " + powName + ", move: "
                                                         + mvEntry.getKey().getWorkInstruction().describeWi() + ", seq=" + mvEntry.getValue());
            }
        }
    }

    /**
     * This method is necessary so that a move for a transport that has multiple moves can be assigned a sequence that can place
     * the move in a batch that lines up in the planning order in which the transport's moves are planned.
     * The increment is the difference between the move's transport sequence and the lowest transport sequence of the
     * moves for the same transport at the same emt.
     *
     * @param inMove                move that represents the transport part that's currently being considered
     * @param inMoveListSortedByEmt moves that are in this planning batch sorted by their emt
     * @return sequence increment applicable to the move
     */
    protected int calculateSeqIncrement(ICandidateMove inMove, List<ICandidateMove> inMoveListSortedByEmt) {
        // Returns 0 for a move without a transport id. Such a move keeps the base sequence of its
        // emt.
        String transportId = (String) inMove.getOptionalProperty("TRANSPORT_ID");
        if (transportId == null) {
            return 0;
        }
        int transportSeq = inMove.containsOptionalProperty("TRANSPORT_SEQUENCE", Integer.class) ?
                (int) inMove.getOptionalProperty("TRANSPORT_SEQUENCE") : 0;
        int sequenceIncrement = 0;
        int numContainersForTransportAtEmt = 0;
        int minTransportSeqForTransport = Integer.MAX_VALUE;

        // If inMoveListSortedByEmt is sorted by emt then moves with a matching transport id at that emt will be right next to one
        // another in the list. A move without an emt gets no increment.
        Date mvEmt = inMove.getWiEstimatedMoveTime();
        if (mvEmt == null) {
            return 0;
        }
        // This relies on the list being sorted ascending by emt. Earlier emts are skipped and the
        // loop stops at the first later one.
        for (ICandidateMove mv : inMoveListSortedByEmt) {
            // No need to iterate over every item in the list, just need to iterate over ones that are at the same emt.
            if (mvEmt.after(mv.getWiEstimatedMoveTime())) {
                continue;
            }
            if (mvEmt.before(mv.getWiEstimatedMoveTime())) {
                break;
            }

            // Now we're iterating over moves that occur at the same emt.
            if (transportId.equals(mv.getOptionalProperty("TRANSPORT_ID"))) {
                // Move mv is for the same transport.
                numContainersForTransportAtEmt++;
                // A same-transport move without a transport sequence counts as MAX_VALUE, so it
                // never lowers the minimum.
                int mvTransSeq = Integer.MAX_VALUE;
                if (mv.containsOptionalProperty("TRANSPORT_SEQUENCE", Integer.class)) {
                    mvTransSeq = (int) mv.getOptionalProperty("TRANSPORT_SEQUENCE");
                }
                if (mvTransSeq < minTransportSeqForTransport) {
                    minTransportSeqForTransport = mvTransSeq;
                }
            }
        }
        if (numContainersForTransportAtEmt > 0) {
            // Example: a transport with sequences 1 and 2 at one emt gives increments 0 and 1. If
            // only its sequence-2 move is at that emt, the minimum is 2 and the increment is 0.
            sequenceIncrement = transportSeq - minTransportSeqForTransport;
        }
        return sequenceIncrement;
    }

    /**
     * Looks for the 2 moves for a transport. If the move with transport sequence 1 has a higher sequence than the move
     * with transport sequence 2, their sequences are swapped.
     *
     * @param inTransportId transport id of the twin moves
     * @param inMoveSeqMap  sequence for each move, updated in place
     */
    protected void sequenceTwinsForTransport(Object inTransportId, Map<ICandidateMove, Integer> inMoveSeqMap) {
        if (inTransportId == null) {
            return;
        }
        int seq1 = 0;
        int seq2 = 0;
        ICandidateMove mv1 = null;
        ICandidateMove mv2 = null;
        // Find the moves with transport sequence 1 and 2 for this transport id.
        for (Map.Entry<ICandidateMove, Integer> entry : inMoveSeqMap.entrySet()) {
            if (inTransportId.equals(entry.getKey().getOptionalProperty("TRANSPORT_ID"))) {
                // new Integer(1).equals matches only an Integer property equal to 1. If several
                // moves share a transport sequence, the one seen last in HashMap order wins.
                if (new Integer(1).equals(entry.getKey().getOptionalProperty("TRANSPORT_SEQUENCE"))) {
                    seq1 = entry.getValue();
                    mv1 = entry.getKey();
                }
                else if (new Integer(2).equals(entry.getKey().getOptionalProperty("TRANSPORT_SEQUENCE"))) {
                    seq2 = entry.getValue();
                    mv2 = entry.getKey();
                }
            }
        }
        // Zero is treated as missing. doRun never assigns 0 because its sequences start at 1.
        if (mv1 == null || mv2 == null || seq1 == 0 || seq2 == 0) {
            LOGGER.debug("Twin moves or appropriate sequences for each could not be found while analyzing " +
                         "transport: "+ inTransportId);
            return;
        }
        if(seq1 > seq2) {
            // Re-sequence the moves so that mv1 gets the smaller of the 2 numbers and mv2 gets the larger.
            inMoveSeqMap.put(mv1, seq2);
            inMoveSeqMap.put(mv2, seq1);
        }
        else if(seq1 == seq2) {
            // Equal sequences are left as they are and only logged.
            LOGGER.debug("Shouldn't have this condition");
        }
    }

    /**
     * Checks if move list has another container that is for the same transport that inMove represents
     *
     * @param inMove     move
     * @param inMoveList move list
     * @return true if list has another move for the same transport, false otherwise
     */
    protected boolean listContainsMoveForSameTransport(@NotNull ICandidateMove inMove, @NotNull List<ICandidateMove> inMoveList) {
        String transportId = (String) inMove.getOptionalProperty("TRANSPORT_ID");

        if (transportId == null) {
            return false;
        }

        for (ICandidateMove mv : inMoveList) {
            if (transportId.equals(mv.getOptionalProperty("TRANSPORT_ID"))) {
                LOGGER.debug("Found move for the same transport " + transportId + " in the list");
                return true;
            }
        }

        LOGGER.debug("Did not find move for the same transport " + transportId + " in the list");
        return false;
    }

    /**
     * This function checks if re-ordering the selected move to the new sequence number will violate the "order" in
     * which the moves for that transport are planned. The planning order is established by TRANSPORT_SEQUENCE where
     * move A with TRANSPORT_SEQUENCE x must be loaded before move B with TRANSPORT_SEQUENCE y, where x < y.
     *
     * @param inMove            move to be re-sequenced
     * @param inNewSequence     new sequence for the move
     * @param inMoveSequenceMap sequence for each move
     * @return true if the new sequence would put the move on the wrong side of its twin, false otherwise
     */
    protected boolean doesNewSequenceViolateTransportLoadOrder(ICandidateMove inMove, int inNewSequence,
                                                               Map<ICandidateMove, Integer> inMoveSequenceMap) {
        String transportId = (String) inMove.getOptionalProperty("TRANSPORT_ID");
        if (transportId == null) {
            return false;
        }

        ICandidateMove twinMove = null;
        // The first other move found with the same transport id is taken as the twin. With more
        // than two such moves, HashMap order decides which one.
        for (ICandidateMove mv : inMoveSequenceMap.keySet()) {
            if (mv != inMove && transportId.equals(mv.getOptionalProperty("TRANSPORT_ID"))) {
                twinMove = mv;
                break;
            }
        }

        if (twinMove == null) {
            //if the transport is not a twin-pair any move cannot violate the rule
            return false;
        }

        int moveOrder = inMove.containsOptionalProperty("TRANSPORT_SEQUENCE", Integer.class) ? (int)inMove.getOptionalProperty("TRANSPORT_SEQUENCE") : 0;
        int twinOrder = twinMove.containsOptionalProperty("TRANSPORT_SEQUENCE", Integer.class) ? (int)twinMove.getOptionalProperty("TRANSPORT_SEQUENCE") : 0;
        if (moveOrder == 0 || twinOrder == 0){
            return false;
        }

        int twinSequence = inMoveSequenceMap.get(twinMove);
        // Example: move order 1, twin order 2, twin sequence 4. A new sequence of 4 or more would
        // load the move after its twin.
        if (moveOrder < twinOrder) {
            //the selected move must be sequenced lower to maintain order; violation when not!
            return inNewSequence >= twinSequence;
        }
        else if (moveOrder > twinOrder) {
            //the selected move must be sequenced higher to maintain order; violation when not!
            return inNewSequence <= twinSequence;
        }

        return false;
    }

    /**
     * @return comparator to sort by estimated move time
     */
    protected Comparator<ICandidateMove> sortByEmt() {
        return new Comparator<ICandidateMove>() {
            @Override
            public int compare(ICandidateMove inMoveOne, ICandidateMove inMoveTwo) {
                // Date.compareTo throws on a null emt. apply() keeps moves without an emt out of
                // this sort.
                return inMoveOne.getWiEstimatedMoveTime().compareTo(inMoveTwo.getWiEstimatedMoveTime());
            }
        };
    }

    /**
     * @return the log4j logger
     */
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**{@inheritDoc}*/
    @Override
    public boolean apply(ICandidateMove inCandidateMove) {
        if(inCandidateMove.isAccepted() && inCandidateMove.hasWorkInstruction()
        && inCandidateMove.isWiOutbound() && !inCandidateMove.getWorkInstruction().isGateMove()){
            WorkInstruction wi = inCandidateMove.getWorkInstruction();
            // Only the move's own work queue is checked here. doRun may use the queue of the
            // related UTR work instruction instead.
            return wi.getWiWorkQueue() != null &&
                    inCandidateMove.getWiEstimatedMoveTime() != null;
        }
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(CarmgWorkQueueSequenceComponent.class);
}
