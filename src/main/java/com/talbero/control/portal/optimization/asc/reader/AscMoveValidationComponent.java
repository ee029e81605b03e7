package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.ControlUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.IStackStatusProvider;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;

/**
 * This component is responsible for applying various validation rules to accepted moves, and blocks those
 * that cannot actually be performed.
 */
public class AscMoveValidationComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _candidateMoves = inContext.getCandidateMoves();
        _workers = inContext.getModel().getWorkers();
        // The men-working and stack-status rules call this provider directly, so the context has
        // to carry it under this key.
        _stackStatusProvider = (IStackStatusProvider) inContext.getOptionalProperty("STACK_STATUS_PROVIDER");
    }


    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Each rule fetches the accepted moves again when it starts, so the order here decides
        // which rules get to examine a move that an earlier rule has already handled.
        findAndBlockMovesInMenWorkingZones();
        findAndBlockMovesThatAreNotReachable();
        findAndBlockMovesWithBadStatus();
        findAndBlockMovesWithDisabledAgv();
        findAndBlockMovesThatStartAndEndInSameStack();
    }

    //
    // rules
    //

    /**
     * Blocks all moves whose bay range (from start to end waypoint) has men working in it.
     */
    protected void findAndBlockMovesInMenWorkingZones() {
        for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            // The whole bay range from start to end is checked, so men working in a bay between
            // the two endpoints also blocks the move.
            if (_stackStatusProvider.rangeHasMenWorking(move.getStartWaypoint().getCoordinates().getBayCoord(),
                    move.getEndWaypoint().getCoordinates().getBayCoord())) {
                move.setStateBlocked(
                        "Men working in/between move range (start=" +
                        move.getStartWaypoint().getCoordinates().getBayCoord() +
                        ", end=" +
                        move.getEndWaypoint().getCoordinates().getBayCoord() + ")",
                        move.getStartWaypoint());

            }
        }
    }

    /**
     * This rule searches for moves that are invalid, because no single worker can be found that could physically
     * reach both waypoints.
     */
    protected void findAndBlockMovesThatAreNotReachable() {
        for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            if (!AscSchedulerUtils.isAnySingleWorkerAbleToReachBothWaypoints(_workers,
                    move.getStartWaypoint(), move.getEndWaypoint())) {
                move.setStateBlocked(prependClassName(
                        "no single worker can reach both the start and end waypoint of this move"),
                        move.getStartWaypoint());
            }
        }
    }

    /**
     * Blocks moves that have container that needs to be moved to a blocked location, or moves that start at
     * such blocked location.
     */
    protected void findAndBlockMovesWithBadStatus() {
        for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            IAscWaypoint startWaypoint = move.getStartWaypoint();
            IAscWaypoint endWaypoint = move.getEndWaypoint();

            // Start and end are checked separately. A null status is never treated as blocked,
            // because both helpers return false for it.
            String startStackStatus = _stackStatusProvider.getStackStatus(startWaypoint.getBinGkey());
            if (isPhysicalObstruction(startStackStatus) || isTempBlocked(startStackStatus)) {
                move.setStateBlocked("start location is blocked with stack status: " + startStackStatus, startWaypoint);
            }

            String endStackStatus = _stackStatusProvider.getStackStatus(endWaypoint.getBinGkey());
            if (isPhysicalObstruction(endStackStatus) || isTempBlocked(endStackStatus)) {
                move.setStateBlocked("end location is blocked with stack stauts: " + endStackStatus, startWaypoint);
            }
        }
    }

    /**
     * Blocks outbound moves with a work instruction whose next work instruction, and inbound moves with one whose
     * previous work instruction, is assigned (through its ITV work assignment) to a CHE that is not online.
     */
    protected void findAndBlockMovesWithDisabledAgv() {
        // Only moves that carry a work instruction are examined, because the work instruction is
        // dereferenced below.
        for (ICandidateMove move : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED, ICandidateMove.HAS_WORK_INSTRUCTION))) {
            IAscWaypoint startWaypoint = move.getStartWaypoint();
            WorkInstruction wi = move.getWorkInstruction();
            AscMove ascMove = move.getAscMoveEntity();
            // If the next (outbound) or previous (inbound) work instruction, its ITV work assignment
            // or that assignment's CHE is missing, the move is left as it is.
            if (ascMove.isOutbound()) {
                WorkInstruction nextWi = wi.getNextWorkInstruction();
                if (nextWi != null) {
                    WorkAssignment nextWa = nextWi.getWiItvWorkAssignment();
                    if (nextWa != null) {
                        Che itv = nextWa.getWorkassignmentChe();

                        // Only a CHE whose status is outside the online set blocks the move.
                        if (itv != null && !ControlUtils.getOnlineCheStatusEnums().contains(itv.getCheStatusEnum())) {
                            move.setStateBlocked("Next WI assigned to disabled CHE", startWaypoint);
                        }
                    }
                }
            }
            // This is the same online check for inbound moves. Any missing link in the chain
            // leaves the move unchanged.
            if (ascMove.isInbound()) {
                WorkInstruction prevWi = wi.getPreviousWorkInstruction();
                if (prevWi != null) {
                    WorkAssignment prevWa = prevWi.getWiItvWorkAssignment();
                    if (prevWa != null) {
                        Che itv = prevWa.getWorkassignmentChe();
                        if (itv != null && !ControlUtils.getOnlineCheStatusEnums().contains(itv.getCheStatusEnum())) {
                            move.setStateBlocked("Previous WI assigned to disabled CHE", startWaypoint);
                        }
                    }
                }
            }
        }
    }

    /**
     * This rule finds moves that begin and end in the same stack. These are invalid moves and should be blocked from further processing.
     */
    protected void findAndBlockMovesThatStartAndEndInSameStack() {
        for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            IAscWaypoint startWaypoint = move.getStartWaypoint();
            IAscWaypoint endWaypoint = move.getEndWaypoint();
            if (startWaypoint.isSameStack(endWaypoint)) {
                blockMoveWithSameStartAndEndStack(move);
            }
        }
    }


    /**
     * Blocks the given move because its start and end stacks are the same, unless it is an ongoing move.
     * @param inMove The specified move.
     */
    protected void blockMoveWithSameStartAndEndStack(ICandidateMove inMove) {
        // Ongoing moves stay accepted even when their start and end are in the same stack.
        if (!inMove.isOngoingMove()) {
            inMove.setStateBlocked("Move " + inMove.getAscMoveEntity().getAscmoveGkey() + "  starts and ends in the same stack", inMove.getStartWaypoint());
        }
    }

    //
    // helpers
    //

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    //
    // utilities
    //

    /**
     * Whether the given stack status indicates a physical obstruction in the stack.
     */
    protected static boolean isPhysicalObstruction(String inStackStatus) {
        // An unknown status never counts as an obstruction.
        if (inStackStatus == null) {
            return false;
        }
        // Only the impediment character of the status is examined. Aisle, building, hydrant,
        // roadway and pole count as physical obstructions.
        char impedimentChar = StackStatusUtils.getImpedimentStatus(inStackStatus);
        return StackStatusUtils.isAisle(impedimentChar) ||
                StackStatusUtils.isBuilding(impedimentChar) ||
                StackStatusUtils.isHydrant(impedimentChar) ||
                StackStatusUtils.isRoadway(impedimentChar) ||
                StackStatusUtils.isPole(impedimentChar);
    }

    /**
     * Whether the stack status indicates that the given stack is temporarily blocked for any reason whatsoever.
     */
    protected static boolean isTempBlocked(String inStackStatus) {
        if (inStackStatus == null) {
            return false;
        }
        return StackStatusUtils.isTempBlocked(StackStatusUtils.getImpedimentStatus(inStackStatus));
    }

    //
    // fields
    //

    protected IStackStatusProvider _stackStatusProvider;
    protected ICandidateMoveCollection _candidateMoves;
    protected IndexSet<IAscWorker> _workers;
    private static final Logger LOGGER = Logger.getLogger(AscMoveValidationComponent.class);
}
