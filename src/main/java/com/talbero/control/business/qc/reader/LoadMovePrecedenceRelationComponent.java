/*
 * Derives at most one precedence relation for each load move. For a load move with a usable vessel
 * position, doRun scans the load moves with the same getWqGkey() and collects swap candidates:
 * moves planned earlier but dated later, plus moves lower in the same bin. The highest of those
 * lower moves is kept in predMap as the physical predecessor. The candidates are then ordered by
 * getRelevantDate and walked until FlexiblePlanSwapUtils.coreSwapCheck allows a swap. The last
 * candidate that could not be swapped, or the physical predecessor when flex sequencing caps the
 * walk, is recorded with addPrecedenceRelation.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.candidate.QcCandidateMoveState;
import com.talbero.control.business.swap.FlexiblePlanSwapUtils;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoadMovePrecedenceRelationComponent extends AbstractPrecedenceRelationComponent {

    @Override
    protected void doRun(@NotNull final IQcModelReaderContext inContext) throws BizViolation {
        // Maps each successor to its physical predecessor so far, meaning the same-bin move with
        // the highest tier still below the successor's tier.
        Map<IQcCandidateMove, IQcCandidateMove> predMap = new HashMap<IQcCandidateMove, IQcCandidateMove>();

        boolean isFlexSequencingEnabled = _context.getConfigProvider().isFlexSequencingEnabled();
        for (IQcCandidateMove succ : inContext.filterMoves(IQcCandidateMove.LOAD)) {
            // A null position means the move cannot be a successor, so this component gives it no
            // relation at all.
            LocPosition succLoc = getValidatedPositionForPhysPredecessorCheck(succ);
            List<IQcCandidateMove> flexSwapCandidates = new ArrayList<IQcCandidateMove>();
            if (succLoc != null) {
                for (IQcCandidateMove prec : inContext.filterMoves(IQcCandidateMove.LOAD)) {
                    if (!prec.getQcMove().getWqGkey().equals(succ.getQcMove().getWqGkey())) {
                        continue;
                    }

                    LocPosition precLoc = getValidatedPositionForPhysPredecessorCheck(prec);
                    if (prec.equals(succ) || precLoc == null) {
                        continue;
                    }

                    // A move planned earlier but with a later relevant date becomes a candidate
                    // even when it sits in another bin.
                    if (prec.getQcMove().getPlannedSequence() < succ.getQcMove().getPlannedSequence() &&
                            getRelevantDate(prec).after(getRelevantDate(succ))) {
                        flexSwapCandidates.add(prec);
                    }

                    // Example: a successor at tier 6 has same-bin moves at tiers 2 and 4.
                    // Whichever is visited first, predMap ends with the tier 4 move, because a
                    // stored tier greater than the new one skips the put. On equal tiers, the
                    // later move replaces the stored one.
                    if (precLoc.getPosBin().equals(succLoc.getPosBin()) && precLoc.getPosTier() < succLoc.getPosTier()) {
                        if (!flexSwapCandidates.contains(prec)) {
                            flexSwapCandidates.add(prec);
                        }

                        IQcCandidateMove candidate = predMap.get(succ);
                        LocPosition candidatePos;
                        if (candidate != null) {
                            candidatePos = getValidatedPositionForPhysPredecessorCheck(candidate);
                            if (candidatePos != null && candidatePos.getPosTier() > precLoc.getPosTier()) {
                                continue;
                            }
                        }
                        predMap.put(succ, prec);
                    }
                }

                IQcCandidateMove physPred = predMap.get(succ);
                // With flex sequencing on, a successor with nothing below it in its bin gets no
                // relation, even if date-inverted candidates were collected.
                if (physPred == null && isFlexSequencingEnabled) {
                    //special case when FLEX_SEQ is ON.
                    //if there is no phys predecessor then it is independent and is always valid
                    continue;
                }

                // Sorts by relevant date in ascending order, so the walk below visits the
                // earliest-dated candidate first.
                Collections.sort(flexSwapCandidates, new Comparator<IQcCandidateMove>() {
                    @Override
                    public int compare(final IQcCandidateMove inMove1, final IQcCandidateMove inMove2) {
                        return getRelevantDate(inMove1).compareTo(getRelevantDate(inMove2));
                    }
                });

                IQcCandidateMove pred = null;
                // Example: take candidates A, B and C in date order. If none can be swapped, pred
                // ends as C. If B can be swapped, the walk stops there and pred stays A. If A can
                // be swapped, pred stays null and no relation is added.
                for (IQcCandidateMove prec : flexSwapCandidates) {
                    boolean canBeSwapped = FlexiblePlanSwapUtils.coreSwapCheck(succ.getWorkInstruction(),
                            prec.getWorkInstruction());
                    if (canBeSwapped) {
                        break;
                    }

                    pred = prec;
                    // Under flex sequencing, reaching a candidate dated no earlier than the
                    // physical predecessor makes the physical predecessor itself the result and
                    // ends the walk.
                    if (isFlexSequencingEnabled && physPred != null &&
                            !getRelevantDate(prec).before(getRelevantDate(physPred))) {
                        pred = physPred;
                        break;
                    }
                }

                if (pred != null) {
                    addPrecedenceRelation(succ, pred, false);
                }
            }
        }
    }

    @NotNull
    private Date getRelevantDate(IQcCandidateMove inMove) {
        // The transport arrival time is used first, then the EMT, then the create reference time.
        if (inMove.getQcMove().getTransportArrival() != null) {
            return inMove.getQcMove().getTransportArrival().getArrivalTime();
        }

        if (inMove.getQcMove().getEmt() != null) {
            return inMove.getQcMove().getEmt();
        }

        return inMove.getQcMove().getCreateReferenceTime();
    }

    @Nullable
    LocPosition getValidatedPositionForPhysPredecessorCheck(IQcCandidateMove inMove) {
        if (!inMove.getQcMove().getMoveFlow().contains(QcMoveState.MAIN)) {
            return null;
        }

        if (!QcCandidateMoveState.INCLUDED.equals(inMove.getState())) {
            return null;
        }

        if (inMove.getWorkInstruction() == null) {
            return null;
        }

        if (inMove.getQcMove().getCurrentMoveState() != null &&
                !QcMoveState.TZ.equals(inMove.getQcMove().getCurrentMoveState())) {
            return null;
        }

        LocPosition loc = inMove.getWorkInstruction().getWiPosition();
        // Only this last check writes a WARN audit message to the move; the earlier rejections
        // return null without any message.
        if (!loc.isVesselPosition() || loc.getPosBin() == null || loc.getPosTier() == null || loc.getPosTier().equals(0L)) {
            inMove.addAuditMessage(Level.WARN, "invalid wi position for predecessor check: " + loc);
            return null;
        }

        return loc;
    }

    private static final Logger LOGGER = Logger.getLogger(LoadMovePrecedenceRelationComponent.class);
}
