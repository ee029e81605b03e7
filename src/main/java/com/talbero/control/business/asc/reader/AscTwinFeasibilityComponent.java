/*
 * When the twin lift feature is licensed, checks each pair of candidate moves linked as twin lift
 * companions and unlinks pairs that cannot be scheduled together. beforeProcess caches the
 * candidate moves and other context state into fields, so it must run before doRun walks those
 * moves. Each pair is visited once through one of its moves. A pair is unlinked on both sides when
 * either move is not accepted, or when YcTwinLiftFeasibilityValidator rejects its origin and
 * destination.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.YcTwinLiftFeasibilityValidator;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.ControlLicenseUtils;
import com.talbero.control.portal.IYcTwinLiftFeasibilityRequest;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.StackBlock;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscTwinFeasibilityComponent extends AbstractAscModelReaderComponent {

    protected StackBlock _mainStowageBlock;
    protected IndexSet<IAscWorker> _registeredWorkers;
    private ICandidateMoveCollection _candidateMoves;

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);

        // The cast throws ClassCastException if the property holds a value that is not a
        // StackBlock.
        _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        _registeredWorkers = inContext.getModel().getWorkers();
        _candidateMoves = inContext.getCandidateMoves();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        this.validateAndUnlinkInfeasibleTwinLiftCompanions();
    }

    /**
     * Gated only by the license flag; the context argument is not consulted.
     */
    @Override
    public boolean isEnabled(IAscModelReaderContext inContext) {
        if (ControlLicenseUtils.isTwinLiftByAutomatedYcFeatureEnabled()) {
            return true;
        }

        LOGGER.debug("ASC twin lift feature is not enabled");

        return false;
    }

    protected void validateAndUnlinkInfeasibleTwinLiftCompanions() {

        List<ICandidateMove> finalTwinCandidatesList = new ArrayList<>();

        // Loop through all the candidate moves in the snapshot and add the filtered moves to finalTwinCandidatesList
        // Here : finalTwinCandidatesList would contain only one copy of twin companion move and the other move wouldnt be in list
        for (ICandidateMove move : _candidateMoves) {
            ICandidateMove twinCompanion = move.getTwinLiftCompanion();
            // Example: if A and B name each other, A is listed first, then B is skipped because
            // its companion A is already listed. A move with no companion is never listed.
            if (twinCompanion != null && !finalTwinCandidatesList.contains(twinCompanion) && !finalTwinCandidatesList.contains(move)) {
                finalTwinCandidatesList.add(move);
            }
        }


        for (ICandidateMove move : finalTwinCandidatesList) {
            ICandidateMove twinMove = move.getTwinLiftCompanion();
            // Both moves must be accepted; otherwise the pair is unlinked without calling the
            // validator.
            if (move.isAccepted() && twinMove.isAccepted()) {
                IYcTwinLiftFeasibilityRequest validateMoveRequest = this.getTwinLiftFeasibilityRequest(move, twinMove);
                // An infeasible pair is unlinked, while a feasible pair keeps its companions and
                // is only logged.
                if (!this.isTwinLiftFeasibleMove(validateMoveRequest)) {
                    LOGGER.debug("Twin lift companion cleared for: " + move + " and " + twinMove);
                    this.clearTwinLiftCompanions(move, twinMove);
                } else {
                    LOGGER.debug("TwinLift ASC move is created: " + move + " with " + twinMove);
                }
            } else {
                LOGGER.debug("Twin lift companion cleared for: " + move + " and " + twinMove + " as both moves must be in ACCEPTED state");
                this.clearTwinLiftCompanions(move, twinMove);
            }
        }
    }

    /**
     * Checks if the twin lift move is feasible or not
     *
     * @param inFeasibilityRequest - FeasibilityRequest
     * @return true or false
     */
    protected boolean isTwinLiftFeasibleMove(@NotNull IYcTwinLiftFeasibilityRequest inFeasibilityRequest) {

        // Builds a new validator for each request and returns its origin/destination scheduling
        // verdict.
        YcTwinLiftFeasibilityValidator feasibilityValidator = new YcTwinLiftFeasibilityValidator(inFeasibilityRequest);

        return feasibilityValidator.isOriginDestTwinLiftFeasibleForScheduling();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Sets twin companion to null for both the moves
     */
    private void clearTwinLiftCompanions(@NotNull ICandidateMove inMove, @NotNull ICandidateMove inTwinCompanionMove) {
        // Clears both sides so that neither move keeps pointing at a companion that no longer
        // points back.
        inMove.setTwinLiftCompanion(null);
        inTwinCompanionMove.setTwinLiftCompanion(null);
    }

    private static final Logger LOGGER = Logger.getLogger(AscTwinFeasibilityComponent.class);
}
