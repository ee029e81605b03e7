package com.talbero.control.business.qc.reader;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.qc.QcModelHelper;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves <code> QcMoveFlow</code> for each move.
 * <p/>
 * <p/>
 * Matrix for resolving moveFlow(DirectLoad (DL), DirectDsch (DD), LoadWithPlatform (LP), DschWithPlatform (DP)):
 * isItv\wiDest  | Vessel | No Vessel |
 * --------------+--------+-----------+
 * ITV present   |  LP    |    DP     |
 * ITV absent    |  DL    |    DD     |
 *
 * ITV is treated as absent if:
 * - the move is not suitable for automated ITV
 * - the crane has a single trolley
 * </p>
 *
 * @see QcMoveFlow
 */
public class QcMoveFlowComponent extends AbstractQcModelReaderComponent {

    @Override
    protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
        for (IQcCandidateMove candidateMove : inContext) {
            resolveMoveFlow(candidateMove);
        }
    }

    /**
     * The matrix result is final unless the work instruction has no work assignment or a finished
     * one. In that case position checks below may override it.
     */
    protected void resolveMoveFlow(IQcCandidateMove inCandidateMove) {
        WorkInstruction wi = inCandidateMove.getWorkInstruction();
        inCandidateMove.getQcMove();

        boolean isLoad = isDestinationVessel(wi);
        // A single-trolley crane, or a move unsuitable for automated ITV, always takes a direct
        // flow in the matrix.
        boolean isDirect = _model.isSingleTrolleyCrane()
                || !QcModelHelper.isSuitableForAutomatedItv(inCandidateMove.getWorkInstruction());

        // First we apply matrix logic.
        QcMoveFlow flow;
        if (isDirect) {
            flow = isLoad ? QcMoveFlow.DIRECT_LOAD : QcMoveFlow.DIRECT_DSCH;
        } else {
            flow = isLoad ? QcMoveFlow.LOAD_THROUGH_PLATFORM : QcMoveFlow.DSCH_THROUGH_PLATFORM;
        }

        // Without an active work assignment, deduce the move source from the unit's last known position.
        if (wi.getWiCheWorkAssignment() == null || wi.getWiCheWorkAssignment().isWorkAssignmentFinished()) {
            // A last known position on the apron forces a direct flow, and one on the platform
            // gives a from-platform flow. Any other position, or none, keeps the matrix flow.
            LocPosition from = wi.getWiUfv().getUfvLastKnownPosition();
            if (from != null) {
                if (from.isApron()) {
                    flow = isLoad ? QcMoveFlow.DIRECT_LOAD : QcMoveFlow.DIRECT_DSCH;
                } else if (from.isQcPlatformPosition()) {
                    flow = isLoad ? QcMoveFlow.LOAD_FROM_PLATFORM : QcMoveFlow.DSCH_FROM_PLATFORM;
                }
            }
            // Then adjust by destination: discharge through platform to the apron becomes direct discharge,
            // a destination on the platform becomes discharge to platform.
            LocPosition to = wi.getWiToPosition();
            // The destination is checked after the source, so a platform destination overrides
            // whatever the source step chose, including load flows.
            if (to != null) {
                if (to.isApron() && QcMoveFlow.DSCH_THROUGH_PLATFORM.equals(flow)) {
                    flow = QcMoveFlow.DIRECT_DSCH;
                } else if (to.isQcPlatformPosition()) {
                    flow = QcMoveFlow.DSCH_TO_PLATFORM;
                }
            }
        }

        inCandidateMove.setMoveFlow(flow);
    }

    /**
     * A null work instruction or destination counts as not loading, so such moves resolve to
     * discharge flows.
     */
    protected boolean isDestinationVessel(WorkInstruction inWorkInstruction) {
        return inWorkInstruction != null
                && inWorkInstruction.getWiToPosition() != null
                && inWorkInstruction.getWiToPosition().isVesselPosition();
    }

    private static final Logger LOGGER = Logger.getLogger(QcMoveFlowComponent.class);
}
