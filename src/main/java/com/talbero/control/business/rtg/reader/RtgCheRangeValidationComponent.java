/*
 * Checks every included candidate move against every crane in the model. A crane that cannot reach
 * the move is recorded as an illegal assignment with reason OUTSIDE_CHE_RANGE. If no crane can
 * reach it, the move is blocked. The message comes from a second check with each crane's
 * ORIGINAL_CHE_RANGE swapped in: reachable that way means an obstacle, otherwise no single crane
 * covers both ends.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.List;

import org.apache.log4j.Level;

public class RtgCheRangeValidationComponent extends AbstractRtgDataProviderComponent {

    /**
     * Per-crane slot that holds the current ranges while the original ranges are swapped in.
     */
    private static final TypedKey<List<IBlockRange>> TEMP_RANGE_SWAP = TypedKey.create("TEMP_RANGE_SWAP", List.class);

    // ---- instance fields ----
    protected IllegalAssignments<IRtgCandidateMove, IRtgCrane> _illegalAssignments;


    // ---- method implementations ----

    @Override
    protected void doRun() {
        // Shared with the context, so illegal assignments added here are visible to later
        // consumers of ILLEGAL_ASSIGNMENTS.
        _illegalAssignments = (IllegalAssignments<IRtgCandidateMove, IRtgCrane>) findResource(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS);
        getCandidateMoves(IRtgCandidateMove.State.INCLUDED).forEach(this::blockMoveForCheRanges);
    }

    protected void blockMoveForCheRanges(IRtgCandidateMove inMove) {
        boolean isAssignmentPossible = false;
        // Does not stop at the first reachable crane, so every unreachable crane is recorded, even
        // for a move that stays assignable.
        for(IRtgCrane crane : getRtgModel().getCranes()) {
            if(isMoveAssignableToCrane(inMove, crane)) {
                isAssignmentPossible = true;
            } else {
                _illegalAssignments.addIllegalAssignment(inMove, crane, "OUTSIDE_CHE_RANGE");
            }
        }

        if(!isAssignmentPossible) {
            if (isMoveAccessibleWithOriginalCheRanges(inMove)) {
                inMove.setStateBlocked(Level.WARN, createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_MOVE_BLOCKED_OBSTACLE));
            } else {
                inMove.setStateBlocked(Level.WARN, createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_NO_SINGLE_CRANE_CAN_REACH_START_AND_END_COORDINATES));
            }
        }
    }

    /**
     * A crane without ORIGINAL_CHE_RANGE keeps its current ranges during the check. The restore
     * loop must follow the check so that later moves are tested against the current ranges.
     */
    protected boolean isMoveAccessibleWithOriginalCheRanges(IRtgCandidateMove inMove) {
        // temporarily set all cranes to their original ranges to determine which reason to block the move with,
        // so that we can tell the difference between if the ranges were temporarily removed by the modeler vs
        // the case where the cranes simply do not have the ranges to get to the move
        for(IRtgCrane crane : getRtgModel().getCranes()) {
            List<IBlockRange> currentRanges = crane.getCheRanges();
            crane.putValue(TEMP_RANGE_SWAP, currentRanges);
            crane.setCheRanges(crane.findResourceOptional(IRtgCrane.ORIGINAL_CHE_RANGE).orElse(currentRanges));
        }

        boolean response = isAnySingleCraneAbleToPerformMove(inMove);

        for(IRtgCrane crane : getRtgModel().getCranes()) {
            crane.setCheRanges(crane.getValue(TEMP_RANGE_SWAP));
        }

        return response;
    }

    protected boolean isAnySingleCraneAbleToPerformMove(IRtgCandidateMove inMove) {
        for(IRtgCrane crane : getRtgModel().getCranes()) {
            if(isMoveAssignableToCrane(inMove, crane)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Intrastack moves defer to the move's own accessibility test. Any other move needs its
     * stowage block coordinate to be accessible to the crane, while the transfer zone only needs
     * its block to appear by name in any of the crane's ranges.
     */
    protected boolean isMoveAssignableToCrane(IRtgCandidateMove inMove, IRtgCrane inCrane) {
        if(inMove.isIntrastack()) {
            if (inMove.isMoveAccessibleToCrane(inCrane)) {
                return true;
            }
        } else {
            ICoordinate tzPosition = inMove.getTransferZoneCoordinate();
            ICoordinate mainStowageBlockPosition = inMove.getStowageBlockCoordinate();
            if (inCrane.isAccessible(mainStowageBlockPosition) && isAnyPartOfBlockAccessible(inCrane, tzPosition.getBlockName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares block names only, with case-sensitive equals, so the exact row and column of the
     * transfer zone are not checked.
     */
    protected boolean isAnyPartOfBlockAccessible(IRtgCrane inCrane, String inBlockName) {
        return inCrane.getCheRanges().stream().map(IBlockRange::getBlockName).anyMatch((bname) -> bname.equals(inBlockName));
    }


}
