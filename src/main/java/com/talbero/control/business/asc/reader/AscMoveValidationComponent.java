/*
 * Runs a fixed series of checks over accepted candidate moves and blocks the ones that cannot be
 * carried out, attaching a reason and a waypoint to each blocked move. beforeProcess must run
 * first: it captures the candidate move collection, the workers and the stack status provider that
 * the checks read. doRun then stores the model and calls the six checks in a set order. Each check
 * re-filters the collection for ACCEPTED moves when it starts, so what a later check sees depends
 * on the states left by earlier ones. Four of the six checks also record a scheduler service
 * event.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * In this component, basic validations of candidate moves are performed and problematic moves are blocked.
 */
public class AscMoveValidationComponent extends AbstractAscModelReaderComponent {

    private static final Logger LOGGER = Logger.getLogger(AscMoveValidationComponent.class);

    /**
     * Read from the context under the key STACK_STATUS_PROVIDER; used for the men-working range
     * test, the block cache lookups and the per-stack status reads.
     */
    protected IStackStatusProvider _stackStatusProvider;
    protected ICandidateMoveCollection _candidateMoves;
    protected IndexSet<IAscWorker> _workers;

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _candidateMoves = inContext.getCandidateMoves();
        _workers = inContext.getModel().getWorkers();
        // The optional property is cast directly to the provider type, so whatever is stored under
        // that key must implement IStackStatusProvider.
        _stackStatusProvider = (IStackStatusProvider) inContext.getOptionalProperty("STACK_STATUS_PROVIDER");
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // The model is taken again here, so the checks use the model of the context being run.
        _ascModel = inContext.getModel();

        // Order matters: men working, reachability, stack status, disabled AHT, same stack, then
        // waypoint definition. A move blocked early may not be considered by later checks, so it
        // carries the earliest matching reason.
        findAndBlockMovesInMenWorkingZones();
        findAndBlockMovesThatAreNotReachable();
        findAndBlockMovesWithBadStatus();
        findAndBlockMovesWithDisabledAht();
        findAndBlockMovesThatStartAndEndInSameStack();
        findAndBlockMovesWithoutFullyDefinedWaypoints();
    }

    /**
     * Find all accepted moves that have an undefined start or end waypoint, and block these moves.
     */
    protected void findAndBlockMovesWithoutFullyDefinedWaypoints() {
        for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {

            IAscWaypoint startWaypoint = move.getStartWaypoint();
            IAscWaypoint endWaypoint = move.getEndWaypoint();

            boolean startValid = isWaypointValid(startWaypoint);
            boolean endValid = isWaypointValid(endWaypoint);

            // Only a move with at least one invalid waypoint reaches the reason-building code
            // below.
            if (startValid && endValid) {
                // No invalid waypoint; skip this move
                continue;
            }

            // Each invalid end adds its own clause. With both invalid, the reason reads "Blocked
            // move X; Start waypoint not fully defined (...); End waypoint not fully defined
            // (...)". No service event is recorded for this check.
            StringBuilder sb = new StringBuilder("Blocked move " + move.getDisplayName());
            if (!startValid) {
                sb.append("; Start waypoint not fully defined (" + startWaypoint + ")");
            }
            if (!endValid) {
                sb.append("; End waypoint not fully defined (" + endWaypoint + ")");
            }

            String reason = sb.toString();
            // The move is blocked at the start waypoint even when only the end waypoint is
            // invalid.
            move.setStateBlocked(reason, startWaypoint);
        }
    }

    /**
     * Determines whether an {@link IAscWaypoint} is "valid".
     * <p/>
     * For a {@link IAscWaypoint} in the main stowage block, this is checked via {@link IAscWaypoint#isFullyDefined()}.
     * For a {@link IAscWaypoint} NOT in the main stowage block, its coordinates must not span multiple bays or cells.
     *
     * @param inWaypoint The waypoint to validate.
     * @return <code>true</code> if the input waypoint is valid.
     */
    protected boolean isWaypointValid(IAscWaypoint inWaypoint) {
        if (inWaypoint.isInMainStowageBlock()) {
            return inWaypoint.isFullyDefined();
        } else {
            IAscCoordinates coordinate = inWaypoint.getCoordinates();
            // Both conditions must hold, so a coordinate spanning two bays is invalid even when it
            // covers a single cell.
            return (!coordinate.spansMultipleBays() && !coordinate.spansMultipleCells());
        }
    }

    /**
     * Find all accepted moves that require stops in men working zones and block these moves.
     */
    protected void findAndBlockMovesInMenWorkingZones() {
        for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            // The provider tests the whole range between the two waypoints, not just the end
            // stacks; the reason still names only the start and end stacks.
            if (_stackStatusProvider.rangeHasMenWorking(move.getStartWaypoint(), move.getEndWaypoint())) {
                IAscBlockCache blockCache = _stackStatusProvider.getAscBlockCache();
                Serializable startBinGKey = move.getStartWaypoint().getBinGkey();
                Serializable endBinGKey = move.getEndWaypoint().getBinGkey();

                // Stack names come from the block cache by each waypoint's bin key.
                String reason = "Men working in/between move range (" +
                        "start=" + blockCache.getYardStack(startBinGKey).getAbnName() + ", " +
                        "end=" + blockCache.getYardStack(endBinGKey).getAbnName() + ")";
                move.setStateBlocked(reason, move.getStartWaypoint());
                recordServiceEventsForSchedulerErrors(move.getEntityForServiceEvent(), reason);
            }
        }
    }

    /**
     * Find all accepted moves that cannot be reached by a single worker and block these moves.
     */
    protected void findAndBlockMovesThatAreNotReachable() {
        for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            // Blocks the move when no single worker in the captured worker set can reach both its
            // start and end waypoints.
            if (!isAnySingleWorkerAbleToReachBothWaypoints(_workers, move.getStartWaypoint(), move.getEndWaypoint())) {
                String containerId = move.getUfv().getPrimaryEqId();
                WorkInstruction workInstruction = move.getWorkInstruction();
                IAscCoordinates coordinates = move.getEndWaypoint().getCoordinates();
                String wqName = null;
                Long wiSequence = null;
                // Without a work instruction, the work queue name and sequence stay null and print
                // as "null" in the reason.
                if (workInstruction != null) {
                    wqName = workInstruction.getWiWorkQueue().getWqName();
                    wiSequence = workInstruction.getWiSequence();

                }
                String reason = "Container [" + containerId + "] " +
                        "in work queue [" + wqName + "] " +
                        "Sequence [" + wiSequence + "] " +
                        "planned to [" + coordinates.getBlockName() + "]" +
                        "[" + coordinates.getBayIndex() + "]; " +
                        "no single CHE can reach both the start and end waypoint for this move";
                // The move's reason carries the class-name prefix, but the service event gets the
                // bare reason.
                move.setStateBlocked(prependClassName(reason), move.getStartWaypoint());
                recordServiceEventsForSchedulerErrors(move.getEntityForServiceEvent(), reason);
            }
        }
    }

    /**
     * Find all accepted moves with start or end stacks in Temp Block or Physical Obstruction stack statuses and
     * block these moves.
     */
    protected void findAndBlockMovesWithBadStatus() {
        for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {

            IAscWaypoint startWaypoint = move.getStartWaypoint();
            IAscWaypoint endWaypoint = move.getEndWaypoint();

            // Start and end are checked independently, so one move can collect two reasons.
            UserMessage startReason = null;
            UserMessage endReason = null;
            boolean isBlocked = false;

            StringBuilder serviceEventBuilder = new StringBuilder();

            String startStackStatus = _stackStatusProvider.getStackStatus(startWaypoint.getBinGkey());
            startReason = checkStartPositionBlocked(move, startStackStatus);
            // A start hit blocks the move at the start waypoint and seeds the service-event text.
            if (startReason != null) {
                setMoveBlockedAndAppend(move, startReason, serviceEventBuilder, startWaypoint);
                isBlocked = true;
            }

            String endStackStatus = _stackStatusProvider.getStackStatus(endWaypoint.getBinGkey());
            endReason = checkEndPositionBlocked(move, endStackStatus);
            // An end hit calls setStateBlocked again, now with the end waypoint. When both stacks
            // are bad, the end reason is the last one set, and the event text joins both reasons
            // as "start; end".
            if (endReason != null) {
                setMoveBlockedAndAppend(move, endReason, serviceEventBuilder, endWaypoint);
                isBlocked = true;
            }

            // A single service event is recorded per move, only if at least one end was blocked.
            if (isBlocked) {
                recordServiceEventsForSchedulerErrors(move.getEntityForServiceEvent(), serviceEventBuilder.toString());
            }


        }
    }

    @Nullable
    protected UserMessage checkStartPositionBlocked(ICandidateMove inMove, String inStartStackStatus) {
        UserMessage reason = null;
        IAscWaypoint startWaypoint = inMove.getStartWaypoint();

        // A non-null key means the stack status is blocking; the key's default format text is
        // inserted into the start-position message.
        PropertyKey key = checkStackStatusMaybeNull(inStartStackStatus);
        if (key != null) {
            LocPosition fromPosition = inMove.getStartPosition();
            reason = BasicUserMessage.create(
                    ControlPropertyKeys.ASC_SCHEDULER__START_POSITION_BLOCKED_BY_STACK_STATUS,
                    fromPosition, key.getDefaultFormat());
        }
        return reason;
    }

    @Nullable
    protected PropertyKey checkStackStatusMaybeNull(String inStackStatus) {
        // Temp block is tested before physical obstruction, so a status matching both yields the
        // temp block key. Any other status gives null, meaning not blocked.
        if (StackStatusUtils.isTempBlocked(inStackStatus)) {
            return ControlPropertyKeys.TEMP_BLOCK_STACK_STATUS;
        } else if (StackStatusUtils.isPhysicalObstruction(inStackStatus)) {
            return ControlPropertyKeys.PHYSICAL_OBSTRUCTION_STACK_STATUS;
        }
        return null;
    }

    @Nullable
    protected UserMessage checkEndPositionBlocked(ICandidateMove inMove, String inEndStackStatus) {
        UserMessage reason = null;

        // Mirrors the start check, but builds the end-position message from the end position.
        PropertyKey key = checkStackStatusMaybeNull(inEndStackStatus);
        IAscWaypoint endWaypoint = inMove.getEndWaypoint();
        if (key != null) {
            LocPosition toPosition = inMove.getEndPosition();
            reason = BasicUserMessage.create(
                    ControlPropertyKeys.ASC_SCHEDULER__END_POSITION_BLOCKED_BY_STACK_STATUS,
                    toPosition, key.getDefaultFormat());
        }
        return reason;
    }

    protected void setMoveBlockedAndAppend(ICandidateMove inMove, UserMessage inReason, StringBuilder inBuilder, IAscWaypoint inWaypoint) {
        // The message is rendered to a plain string once and used both as the block reason and in
        // the event text.
        String reason = ControlUtils.getMessage(inReason);
        inMove.setStateBlocked(reason, inWaypoint);
        // The "; " separator is added only after the first reason, so the first reason has no
        // leading separator.
        if (inBuilder.length() != 0) {
            inBuilder = inBuilder.append("; " + reason);
        } else {
            inBuilder.append(reason);
        }
    }

    /**
     * Find all accepted moves with a work instruction whose related AGV work instruction is assigned to a disabled
     * AHT and block these moves. Inbound moves whose unit is in the transfer zone but no longer at the AHT's
     * position, and outbound moves on an autoshuttle, are not blocked.
     */
    protected void findAndBlockMovesWithDisabledAht() {
        // Only accepted moves that have their own work instruction are considered; the vehicle
        // check then uses the related AGV work instruction, not the move's own.
        for (ICandidateMove move : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED, ICandidateMove.HAS_WORK_INSTRUCTION))) {

            IAscWaypoint startWaypoint = move.getStartWaypoint();
            WorkInstruction wi = move.getRelatedAgvWi();
            if (wi != null) {
                WorkAssignment itvWa = wi.getWiItvWorkAssignment();
                if (itvWa != null) {
                    Che itv = itvWa.getWorkassignmentChe();
                    // Only AGV transport moves whose assigned vehicle is not online are candidates for blocking
                    if (itv != null && move.isTransportTypeAgv() && !(ControlUtils.getOnlineCheStatusEnums().contains(itv.getCheStatusEnum()))) {
                        if (move.isWiInbound()) {
                            // For inbound moves, a unit already in the transfer zone at a
                            // different position from the vehicle has left it, so the disabled
                            // vehicle no longer matters and the move stays accepted.
                            if (isUfvInTransferZone(move.getUfv()) && !itv.getCheLastKnownLocPos().isSamePosition(move.getUfv().getUfvLastKnownPosition())) {
                                LOGGER.debug(itv + " is disabled but no longer in transfer zone " + move.getUfv().getUfvLastKnownPosition());
                                continue;
                            }
                        } else if (itv.isAutoShuttle()) {
                            LOGGER.debug(itv + " is an autoshuttle and not present at the TZ, Considering the outbound move: " + move);
                            continue;
                        }
                        String moveKey = move.getDisplayName();
                        String itvCheShortName = itv.getCheShortName();
                        // The reason combines the move display name, the vehicle short name and
                        // the localized description of its status; the move is blocked at its
                        // start waypoint and a service event is recorded.
                        String cheStatusDescription = ControlUtils.getMessage(itv.getCheStatusEnum().getDescriptionPropertyKey(), null);
                        BasicUserMessage blockedMessage = BasicUserMessage.create(ControlPropertyKeys.ASC_SCHEDULER__BLOCK_MOVES_WITH_DISABLED_AHT, moveKey, itvCheShortName, cheStatusDescription);
                        String reason = ControlUtils.getMessage(blockedMessage);
                        move.setStateBlocked(reason, startWaypoint);
                        recordServiceEventsForSchedulerErrors(move.getEntityForServiceEvent(), reason);
                    }
                }

            }
        }
    }

    /**
     * Block moves that begin and end in the same stack, except for ongoing moves and moves without a work instruction.
     */
    protected void findAndBlockMovesThatStartAndEndInSameStack() {
        for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            IAscWaypoint startWaypoint = move.getStartWaypoint();
            IAscWaypoint endWaypoint = move.getEndWaypoint();

            // Only the stack comparison is done here; whether the move is actually blocked is
            // decided by blockMoveWithSameStartAndEndStack.
            if (startWaypoint.isSameStack(endWaypoint)) {
                blockMoveWithSameStartAndEndStack(move);
            }
        }
    }

    protected void blockMoveWithSameStartAndEndStack(ICandidateMove inMove) {

        // Ongoing moves and moves without a work instruction stay accepted even when start and end
        // share a stack. Blocked ones get a reason describing the work instruction, and no service
        // event is recorded.
        if (!inMove.isOngoingMove()) {
            WorkInstruction workInstruction = inMove.getWorkInstruction();
            if (workInstruction != null) {

                String reason = "Origin and destination are in same stack: " + ControlUtils.describeWi(workInstruction);
                inMove.setStateBlocked(reason, inMove.getStartWaypoint());
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }


    /**
     * Whether to block moves initiated by a twin lift that was forced to single lift.
     */
    protected boolean _blockSingleInitiatedTwinMove = true;

}
