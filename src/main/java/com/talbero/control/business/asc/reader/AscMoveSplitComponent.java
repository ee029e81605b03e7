/*
 * Splits candidate moves by asking the decker for a slot in the main stowage block, trying a
 * paired slot for twin-lift moves before a single slot. For each move, performMovesSplit gets a
 * range from findDeckingRange, tries twin decking and then single decking. It then either defers
 * the move with a reason and a service event, or creates split moves via manageMoveSplitCreation
 * and links twin results with twinUpCreatedCandidateMoves. Two lists persist across the loop:
 * stack keys already chosen, handed to each later decking call, and moves already handled, so a
 * twin pair is split only once.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.decking.ChosenSlot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscMoveSplitComponent extends AbstractAscMoveSplitComponent {

    @Override
    protected void performMovesSplit(@NotNull Collection<ICandidateMove> inMovesNeedSplit) throws BizViolation {
        // Stack keys of every slot chosen earlier in this pass, including twin stacks; the same
        // growing list is handed to each later decking call.
        List<Serializable> excludedStacks = new ArrayList<Serializable>();
        // Moves already handled, either split singly or decked as the companion of an earlier twin
        // decking. For twins A and B: if A's twin decking succeeds, B is added and skipped when
        // the loop reaches it; if it fails, A is added and decked singly, so B finds its companion
        // listed and goes straight to single decking.
        List<ICandidateMove> twinMovesAlreadySplit = new ArrayList<ICandidateMove>();
        for (ICandidateMove candidateMove : inMovesNeedSplit) {
            if (twinMovesAlreadySplit.contains(candidateMove)) {
                LOGGER.debug("Skipping twin " + candidateMove + " for split.");
                continue;
            }
            // When no range exists, the move is deferred at its start waypoint and gets no split
            // or service event.
            IAscBlockRange adjustedRange = findDeckingRange(candidateMove);

            if (adjustedRange == null) {
                candidateMove.setStateDeferred(prependClassName("cannot find adjusted decking range"), candidateMove.getStartWaypoint());
                continue;
            }

            // The twin attempt passes this flag as its last argument, while the single attempt
            // passes false in that position.
            boolean skipReeferValidation = true;

            ChosenSlot twinDeckingSlot = null;
            ChosenSlot singleDeckingSlot = null;
            boolean isSingleDeckingReqd = true;

            // Twin decking is tried only when a companion exists and was not already handled, so
            // the second move of a pair never starts a twin attempt of its own.
            if (candidateMove.getTwinLiftCompanion() != null && !twinMovesAlreadySplit.contains(candidateMove.getTwinLiftCompanion())) {
                LOGGER.debug("Invoke twin decking");
                twinDeckingSlot = findIntraBlockDeckingSolution(candidateMove, adjustedRange, _mainStowageBlock.getPrimaryKey(), excludedStacks, true, false,
                        skipReeferValidation);
                // On success the companion is marked handled and single decking is skipped; on
                // failure the code falls through to single decking for this move alone.
                if (!twinDeckingSlot.isFailToDeck()) {
                    isSingleDeckingReqd = false;
                    twinMovesAlreadySplit.add(candidateMove.getTwinLiftCompanion());
                } else {
                    LOGGER.debug("Twin decking failed. Attempt to invoke single decking");
                }
            }

            if (isSingleDeckingReqd) {
                LOGGER.debug("Invoke single decking");
                singleDeckingSlot = findIntraBlockDeckingSolution(candidateMove, adjustedRange, _mainStowageBlock.getPrimaryKey(), excludedStacks, true, false, false);
                twinMovesAlreadySplit.add(candidateMove);
            }

            // Picks the slot from the path actually taken: the single slot when single decking
            // ran, otherwise the successful twin slot.
            ChosenSlot chosenSlot = isSingleDeckingReqd ? singleDeckingSlot : twinDeckingSlot;
            candidateMove.addAuditMessage("the chosen slot returned from the decker is " + chosenSlot);
            // A null or failed slot defers the move with a reason naming container, work queue,
            // work assignment, block and the range's first and last bay index. The same reason,
            // without the class-name prefix, is recorded as a scheduler service event; the first
            // three may print as null when the work instruction or its parts are missing.
            if (chosenSlot == null || chosenSlot.isFailToDeck()) {
                // failed to find split
                String blockName = _mainStowageBlock.getBlockName();
                String containerId = null, wqName = null;
                WorkAssignment workAssignment = null;
                WorkInstruction workInstruction = candidateMove.getWorkInstruction();
                if (workInstruction != null) {
                    containerId = workInstruction.getContainer() == null ? null : workInstruction.getContainer().getEqIdFull();
                    wqName = workInstruction.getWiWorkQueue() == null ? null : workInstruction.getWiWorkQueue().getWqName();
                    workAssignment = workInstruction.getWiCheWorkAssignment() == null ? null : workInstruction.getWiCheWorkAssignment();
                }
                String reason = "SPLIT Decking Failure: Cannot Split move [WI= "
                        + containerId + "] in [WQ= " + wqName + "] from [WA= " + workAssignment +
                        "] going to Block = " + blockName + ". No stowage for container between Rows ["
                        + adjustedRange.getFirstBayIndex() + " to " + adjustedRange.getLastBayIndex() + "]";
                candidateMove.setStateDeferred(prependClassName(reason), candidateMove.getStartWaypoint());
                recordServiceEventsForSchedulerErrors(candidateMove.getEntityForServiceEvent(), reason);

            } else {
                ICandidateMove splitMove = manageMoveSplitCreation(candidateMove, chosenSlot);
                // The chosen stack is recorded before the next move is processed, so the next
                // decking calls receive it.
                excludedStacks.add(chosenSlot.getStackKey());
                // A twin slot name on the returned slot means a paired slot was found. A split is
                // then created for the companion to that slot, its stack is recorded too, and the
                // two new moves are linked as twins.
                if (chosenSlot.getTwinSlotName() != null) {
                    ICandidateMove twinSplitMove = manageMoveSplitCreation(candidateMove.getTwinLiftCompanion(), chosenSlot.getChosenTwinSlot());
                    excludedStacks.add(chosenSlot.getTwinStackKey());
                    twinUpCreatedCandidateMoves(splitMove, twinSplitMove, candidateMove);
                }
            }
        }
    }

    /**
     * Links the two split moves to each other as twin companions in both directions; if either is
     * null, no link is made and only a debug line is logged.
     */
    protected void twinUpCreatedCandidateMoves(@Nullable ICandidateMove inSplitMove, @Nullable ICandidateMove inTwinSplitMove, @NotNull ICandidateMove inMove) {
        if (inSplitMove != null && inTwinSplitMove != null) {
            inSplitMove.setTwinLiftCompanion(inTwinSplitMove);
            inTwinSplitMove.setTwinLiftCompanion(inSplitMove);
            LOGGER.debug(inSplitMove + " " + inTwinSplitMove + " are set as twin companions as the original move " + inMove + " " + inMove.getTwinLiftCompanion() + " were twins");
        } else {
            LOGGER.debug("No split move is created for the twins");
        }
    }

    /**
     * Ignores the move and returns the CHE zone overlap from the base class; a null result makes
     * the caller defer the move. Subclasses can override this to choose a range per move.
     */
    @Nullable
    protected IAscBlockRange findDeckingRange(@NotNull ICandidateMove inCandidateMove) {
        return getCheZoneOverlapMaybeNull();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(AscMoveSplitComponent.class);
}
