/*
 * Decides which of a truck's two pending moves is worked first. Outbound work assignments with two
 * WIs are paired into truck sequence moves and passed to findNextMove. findNextMove tries the
 * TRKDIR rule (traffic direction through a shared transfer zone) when it is enabled, and otherwise
 * falls back to the TRKSSQ rule (cab or rear slot against a lift or set order). Each instance
 * caches the lift and set orders and each transfer block's traffic direction, so repeated calls on
 * one instance reuse those queries.
 */
package com.talbero.control.business.trucksequencing;

import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.rtg.reader.TTCraneSeq;
import com.talbero.framework.util.Predicates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.model.StackBlock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TerminalTruckMoveSequencer {

    /**
     * A_* and B_* name the move that goes first and the rule that decided it; UNKNOWN means
     * neither rule could decide.
     */
    public enum MoveSequence {
        A_FIRST_TRKDIR, A_FIRST_TRKSSQ, B_FIRST_TRKDIR, B_FIRST_TRKSSQ, UNKNOWN
    }

    private final boolean _isTrkdirEnabled;
    /**
     * Selects the lift and set orders in mapTrkssqToLiftOrder and mapTrkssqToSetOrder; values
     * other than 1, 2 and 3 take the default branch.
     */
    private final int _trkssq;

    /**
     * Filled from _trkssq on first use and then reused; because _trkssq is final, the cached value
     * stays consistent.
     */
    private TTCraneSeq _liftSeq;
    private TTCraneSeq _setSeq;

    /**
     * Caches the traffic direction per transfer block, so each block is queried once per sequencer
     * instance.
     */
    private Map<StackBlock, TrafficDirectionEnum> _tzDriveDirs = new HashMap<>();

    public TerminalTruckMoveSequencer() {
        // Reads both settings once at construction; later changes to them are not seen by this
        // instance.
        _isTrkdirEnabled = ArgoXpsUtils.isFollowTRKDIR();
        _trkssq = ArgoXpsUtils.getTRKSSQ();
    }

    public TerminalTruckMoveSequencer(boolean inIsTrkdirEnabled, int inTrkssq) {
        _isTrkdirEnabled = inIsTrkdirEnabled;
        _trkssq = inTrkssq;
    }

    /**
     * Finds the next WI to work for an outbound WA.
     */
    @Nullable
    public WorkInstruction findNextWiForOutboundWa(@NotNull WorkAssignment inWorkAssignment) {
        // WIs already being carried are dropped, so only WIs still to be worked count toward the
        // one-WI and two-WI cases below.
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment).stream()
                .filter(Predicates.not(WorkInstruction::isBeingCarried))
                .collect(Collectors.toList());

        if(wis.isEmpty()) {
            // Nothing to do
            LOGGER.error("Cannot find any incomplete wis for WA " + inWorkAssignment);
            return null;
        }

        if(wis.size() == 1) {
            // Only one wi
            LOGGER.debug(inWorkAssignment + " only has one incomplete work instruction " + wis.get(0));
            return wis.get(0);
        }
        if(wis.size() > 2) {
            // More than two wis means double swap, and algorithm is undefined
            LOGGER.error("Cannot determine next move for a truck with more than two work instructions");
            return null;
        }

        // Two wis, use the TP truck moves sequencing logic to determine which is first
        WorkInstruction wiA = wis.get(0);
        WorkInstruction wiB = wis.get(1);

        // Both moves are built as outbound (false); moveB is taken from moveA's twin link, so the
        // two moves share one pairing.
        ITruckSequenceMove moveA = WiTruckSequenceMove.wiTruckSequenceMoveFactory(wiA ,wiB, false);
        ITruckSequenceMove moveB = moveA.getTwinMove();

        MoveSequence sequenceResult = findNextMove(moveA, moveB);

        // Either A result returns wiA and either B result returns wiB; UNKNOWN falls through to
        // null.
        if(MoveSequence.A_FIRST_TRKDIR == sequenceResult || MoveSequence.A_FIRST_TRKSSQ == sequenceResult) {
            return wiA;
        } else if(MoveSequence.B_FIRST_TRKDIR == sequenceResult || MoveSequence.B_FIRST_TRKSSQ == sequenceResult) {
            return wiB;
        }
        LOGGER.error("Unable to determine first move for WA " + inWorkAssignment +
                "sequence result: " + sequenceResult + ", returning null");
        return null;
    }

    /**
     * Determines which of the two moves goes first, by TRKDIR if enabled and otherwise by TRKSSQ
     */
    public MoveSequence findNextMove(ITruckSequenceMove inMoveA, ITruckSequenceMove inMoveB) {
        // An UNKNOWN from TRKDIR is not final: control falls through to TRKSSQ, which is also the
        // only rule used when TRKDIR is disabled.
        if(_isTrkdirEnabled) {
            MoveSequence trkdirSeqAttempt = sequenceByTrkdir(inMoveA, inMoveB);

            if(MoveSequence.A_FIRST_TRKDIR == trkdirSeqAttempt) {
                LOGGER.debug("Determined first move " + inMoveA + " based on TRKDIR");
                return MoveSequence.A_FIRST_TRKDIR;
            }
            if(MoveSequence.B_FIRST_TRKDIR == trkdirSeqAttempt) {
                LOGGER.debug("Determined first move " + inMoveB + " based on TRKDIR");
                return MoveSequence.B_FIRST_TRKDIR;
            }
        }

        MoveSequence trkssqSeqAttempt = sequenceByTrkssq(inMoveA, inMoveB);

        if(MoveSequence.A_FIRST_TRKSSQ == trkssqSeqAttempt) {
            LOGGER.debug("Determined first move " + inMoveA + " based on TRKSSQ");
            return MoveSequence.A_FIRST_TRKSSQ;
        }
        if(MoveSequence.B_FIRST_TRKSSQ == trkssqSeqAttempt) {
            LOGGER.debug("Determined first move " + inMoveB + " based on TRKSSQ");
            return MoveSequence.B_FIRST_TRKSSQ;
        }

        // We've made it here; Don't have information to give a sequence.
        LOGGER.debug("Could not determine precedence between moves " + inMoveA + " and " + inMoveB);
        return MoveSequence.UNKNOWN;
    }

    private MoveSequence sequenceByTrkdir(ITruckSequenceMove inMoveA, ITruckSequenceMove inMoveB) {
        // Can't sequence to different transfer zones
        if(!areMovesSameTz(inMoveA, inMoveB)) {
            return MoveSequence.UNKNOWN;
        }

        // If they aren't in different rows we can't sequence them
        Optional<Long> transferIndexA = inMoveA.getTransferBayIndex();
        Optional<Long> transferIndexB = inMoveB.getTransferBayIndex();

        if(!(transferIndexA.isPresent() && transferIndexB.isPresent())) {
            LOGGER.error("Cannot find transfer row index for at least one of moves " + inMoveA + " and " + inMoveB);
            return MoveSequence.UNKNOWN;
        }

        if(transferIndexA.get().equals(transferIndexB.get())) {
            LOGGER.debug("Cannot use TRKDIR to sequence two moves in same row");
            return MoveSequence.UNKNOWN;
        }

        Optional<StackBlock> tzBlock = inMoveA.getTzBlock();

        if(!tzBlock.isPresent()){
            LOGGER.error("Cannot find transfer block for move " + inMoveA);
            return MoveSequence.UNKNOWN;
        }

        // computeIfAbsent stores nothing when the query returns null, so a block without a
        // direction is queried again on later calls.
        TrafficDirectionEnum driveDir = _tzDriveDirs.computeIfAbsent(tzBlock.get(), StackBlock::queryTrafficDirection);

        LOGGER.debug("Traffic direction is :" + driveDir + " for " + tzBlock.get());

        // The lower bay goes first when ascending and the higher bay when descending; e.g. A at
        // bay 3 and B at bay 5 gives A first ascending and B first descending.
        if(TrafficDirectionEnum.ASCENDING.equals(driveDir)) {
            return transferIndexA.get() < transferIndexB.get() ?
                    MoveSequence.A_FIRST_TRKDIR : MoveSequence.B_FIRST_TRKDIR;
        } else if(TrafficDirectionEnum.DESCENDING.equals(driveDir)) {
            return transferIndexA.get() > transferIndexB.get() ?
                    MoveSequence.A_FIRST_TRKDIR : MoveSequence.B_FIRST_TRKDIR;
        }

        // Unknown traffic flow direction; e.g. one-way
        return MoveSequence.UNKNOWN;
    }

    private static boolean areMovesSameTz(ITruckSequenceMove inMoveA, ITruckSequenceMove inMoveB) {
        Optional<Long> tzGkeyA = inMoveA.getTzGkey();
        Optional<Long> tzGkeyB = inMoveB.getTzGkey();

        if(!(tzGkeyA.isPresent() && tzGkeyB.isPresent())) {
            LOGGER.error("Could not find tzGkey trying to sequence moves " + inMoveA + ", " + inMoveB);
            return false;
        }

        // Optional.equals compares the contained gkeys, so the moves match only when both transfer
        // zone gkeys are present and equal.
        return tzGkeyA.equals(tzGkeyB);
    }

    private MoveSequence sequenceByTrkssq(ITruckSequenceMove inMoveA, ITruckSequenceMove inMoveB) {
        // Inbound moves follow the lift order and outbound moves the set order, judged from move A
        // alone.
        TTCraneSeq slotSequence = inMoveA.isInbound() ? mapTrkssqToLiftOrder() : mapTrkssqToSetOrder();

        // Only move A's cab flag is read; if that flag is empty, the order stays UNKNOWN.
        if(!inMoveA.isCabMove().isPresent()) {
            LOGGER.debug("Could not determine slot on carriage for move " + inMoveA);
            return MoveSequence.UNKNOWN;
        }

        // FRONT_FIRST puts the cab move first: e.g. outbound with _trkssq 2 maps to FRONT_FIRST,
        // so a cab move A gives A_FIRST_TRKSSQ, while under REAR_FIRST the same A gives
        // B_FIRST_TRKSSQ.
        if(TTCraneSeq.FRONT_FIRST == slotSequence) {
            return inMoveA.isCabMove().get() ?
                    MoveSequence.A_FIRST_TRKSSQ : MoveSequence.B_FIRST_TRKSSQ;
        } else {
            return inMoveA.isCabMove().get() ?
                    MoveSequence.B_FIRST_TRKSSQ : MoveSequence.A_FIRST_TRKSSQ;
        }
    }

    private TTCraneSeq mapTrkssqToSetOrder() {
        if(_setSeq == null) {
            // Set order: 1 and 3 give REAR_FIRST; 2 and any other value give FRONT_FIRST.
            switch (_trkssq) {
                case 1:
                    _setSeq = TTCraneSeq.REAR_FIRST;
                    break;
                case 2:
                    _setSeq = TTCraneSeq.FRONT_FIRST;
                    break;
                case 3:
                    _setSeq = TTCraneSeq.REAR_FIRST;
                    break;
                default:
                    _setSeq = TTCraneSeq.FRONT_FIRST;
                    break;
            }
        }
        return _setSeq;
    }

    private TTCraneSeq mapTrkssqToLiftOrder() {
        if(_liftSeq == null) {
            // Lift order: 1 and 2 give FRONT_FIRST; 3 and any other value give REAR_FIRST.
            switch (_trkssq) {
                case 1:
                    _liftSeq = TTCraneSeq.FRONT_FIRST;
                    break;
                case 2:
                    _liftSeq = TTCraneSeq.FRONT_FIRST;
                    break;
                case 3:
                    _liftSeq = TTCraneSeq.REAR_FIRST;
                    break;
                default:
                    _liftSeq = TTCraneSeq.REAR_FIRST;
                    break;
            }
        }
        return _liftSeq;

    }


    private static final Logger LOGGER = Logger.getLogger(TerminalTruckMoveSequencer.class);
}
