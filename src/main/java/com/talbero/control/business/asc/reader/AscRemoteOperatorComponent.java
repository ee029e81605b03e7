/*
 * Flags accepted candidate moves that need a remote operator at a gate: inbound gate moves get a
 * remote lift, outbound gate moves get a remote set. Each flag is stored as an optional property
 * on the move, next to an extension in seconds. beforeProcess caches the context's candidate
 * moves, and doRun then reads that cache, so beforeProcess must run first. The per-move extension
 * methods and their 60-second defaults are protected, so a subclass can override them.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscRemoteOperatorComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        // doRun works on this cached collection, so skipping this step leaves the field null when
        // moves are filtered.
        _candidateMoves = inContext.getCandidateMoves();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        findAndUpdateMovesRequiringRemoteOperator();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    protected void findAndUpdateMovesRequiringRemoteOperator() {
        // Only ACCEPTED moves are checked, and the lift and set tests run on their own.
        for (ICandidateMove candidateMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            if (doesMoveRequireRemoteOperatorLift(candidateMove)) {
                candidateMove.setOptionalProperty("REMOTE_OPERATOR_LIFT", true);
                // With the default hook, an inbound gate move ends up with REMOTE_OPERATOR_LIFT
                // true and REMOTE_OPERATOR_LIFT_SECONDS 60.0.
                candidateMove.setOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS", getRemoteLiftExtensionForMove(candidateMove));
            }
            if (doesMoveRequireRemoteOperatorSet(candidateMove)) {
                candidateMove.setOptionalProperty("REMOTE_OPERATOR_SET", true);
                candidateMove.setOptionalProperty("REMOTE_OPERATOR_SET_SECONDS", getRemoteSetExtensionForMove(candidateMove));
            }
        }
    }

    /**
     * The move argument is ignored here, so every flagged move gets the same default.
     */
    protected double getRemoteLiftExtensionForMove(ICandidateMove inMove) {
        return getDefaultRemoteLiftExtension();
    }

    protected double getRemoteSetExtensionForMove(ICandidateMove inMove) {
        return getDefaultRemoteSetExtension();
    }

    protected boolean doesMoveRequireRemoteOperatorLift(@NotNull ICandidateMove inCandidateMove) {
        WorkInstruction wi = inCandidateMove.getWorkInstruction();
        // A missing work instruction or a non-gate move never needs a remote lift, so the move
        // purpose is not consulted.
        if (wi!= null && wi.isGateMove()) {
            return AscMove.isInbound(inCandidateMove.getMovePurpose());
        } else {
            return false;
        }
    }

    protected boolean doesMoveRequireRemoteOperatorSet(@NotNull ICandidateMove inCandidateMove) {
        WorkInstruction wi = inCandidateMove.getWorkInstruction();
        if (wi != null && wi.isGateMove()) {
            return AscMove.isOutbound(inCandidateMove.getMovePurpose());
        } else {
            return false;
        }
    }

    protected double getDefaultRemoteLiftExtension() {
        return 60d;
    }

    protected double getDefaultRemoteSetExtension() {
        return 60d;
    }

    private ICandidateMoveCollection _candidateMoves;
    private static final Logger LOGGER = Logger.getLogger(AscRemoteOperatorComponent.class);

}
