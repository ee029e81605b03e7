/*
 * Builds one transfer zone reservation per work instruction from the crane and transport wait job
 * step projections tied to its transfer, then adjusts that window to the current time and the
 * move's state. For each key, the work instruction is loaded and its validated crane and transport
 * work assignments are found, falling back to its twin companion. TzWaitStepData resolves their
 * projections, and composeReservationWindow merges them into one window.
 * validateAndCorrectTimeWindow then checks that window against the unit's move chain and the
 * current time. The window is wrapped in a TZDeckerJob whose urgency JobUrgencyResolver reads from
 * two fixed lookup tables.
 */
package com.talbero.control.business.jsm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.decking.TZDeckerJob;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds transfer zone reservation windows for work instructions from their TZ wait job step projections.
 */
public class TzWaitProjectionFinder {

    /**
     * Seconds given to every semi-open window from generateSemiOpenWindow, to the expired window,
     * and to an end pushed forward when a window ends in the past; 600 s is ten minutes.
     */
    public static final int DEFAULT_CONTAINER_DWELL_TIME_SEC = 600;
    /**
     * Cushions added to the end of a single non-ending step in
     * composeReservationWindow(JobStepProjection): 300 s for inbound and 450 s for outbound
     * transfers.
     */
    public static final int DEFAULT_INBOUND_CONTAINER_DWELL_TIME_SEC = 300;
    public static final int DEFAULT_OUTBOUND_CONTAINER_DWELL_TIME_SEC = 450;
    /**
     * Cutoff offset from now used by validation; 1800 s puts the cutoff 30 minutes ahead, and
     * windows reaching past it are replaced.
     */
    public static final int MAXIMUM_ALLOWED_RESERVATION_TIME_OFFSET_FOR_DISPATCHED_MOVES_SEC = 1800;

    /**
     * Returns a map holding only the keys whose work instruction got a window, each mapped to a
     * one-element job list; an empty key list yields an empty map.
     */
    @NotNull
    public Map<Serializable, List<QueueJob>> findReservations(List<Serializable> inWiGKeys, QueueTimeWindow.ValidationOption inTwValidationOption) {
        Map<Serializable, List<QueueJob>> reservations = new HashMap<Serializable, List<QueueJob>>();
        for (Serializable wiGKey : inWiGKeys) {
            WorkInstruction wi = WorkInstruction.hydrate(wiGKey);
            logDebug("Finding TZ reservation for WI=" + wi.describeWi());
            // The resolved step data is kept, not just the window, because urgency is later
            // derived from the same steps and work assignments.
            TzWaitStepData waitStepPair = resolveTzWaitStep(wi);
            QueueTimeWindow reservationWindow = composeReservationWindow(wi, waitStepPair, inTwValidationOption);
            if (reservationWindow != null) {

                // The job is built around the window and its duration; the other arguments are
                // fixed values with an undefined direction and transfer type request.
                QueueJob reservationJob = new TZDeckerJob(reservationWindow, reservationWindow.getDuration(), null, 1L, null,
                        QueueJob.JobDirection.UNDEFINED, QueueServerClass.getUndefinedTransferTypeRequest(), false, "");
                // Urgency is set after construction because the resolver reads the reservation
                // window back from the job.
                updateJobUrgency(reservationJob, waitStepPair);

                // Arrays.asList gives a fixed-size list, so callers can't add to it.
                reservations.put(wiGKey, Arrays.asList(reservationJob));
                logDebug("Reservation for WI=" + wi.describeWi() + "- window start=" + reservationWindow.getStart() +
                                ", window end=" + reservationWindow.getEnd());
            }
        }
        return reservations;
    }

    /**
     * A new resolver per call is enough, since its lookup tables are static and it keeps no other
     * state.
     */
    private void updateJobUrgency(QueueJob inQueueJob, TzWaitStepData inTzWaitStepData) {
        QueueJob.JobUrgency urgency = new JobUrgencyResolver().resolveJobUrgency(inQueueJob, inTzWaitStepData);
        inQueueJob.updateJobUrgency(urgency);
    }

    /**
     * The twin companion is consulted only when neither projection was found on the move itself,
     * and its data then replaces the move's data entirely, even if it is also empty.
     */
    private static TzWaitStepData resolveTzWaitStep(WorkInstruction inWi) {
        TzWaitStepData pair = populateTzWaitStepData(inWi);
        if (pair.getAscWaitStep() == null && pair.getAgvWaitStep() == null) {
            WorkInstruction twinWi = inWi.getTwinCompanion();
            if (twinWi != null) {
                logDebug("Using twin wi to compute reservation window for wi=" + inWi.describeWi() +
                        ", twinWi=" + twinWi.describeWi());
                pair = populateTzWaitStepData(twinWi);
            }
        }

        String ascMsg = pair.getAscWaitStep() != null ? ", Crane wait step is=" + pair.getAscWaitStep().describeJsp() : "";
        String agvMsg = pair.getAgvWaitStep() != null ? ", Transport wait step is=" + pair.getAgvWaitStep().describeJsp() : "";
        logDebug("For move=" + inWi.describeWi() + ascMsg + agvMsg);
        return pair;
    }

    /**
     * When the move has a transport work assignment, the crane assignment comes from the move or
     * its associated crane instruction. The transfer instruction is that crane instruction if it
     * is a work instruction; otherwise it is the next move for laden purposes and the previous one
     * for the rest. When there is no transport assignment, the transfer instruction is chosen by
     * the crane assignment's purpose. Failing that, the move itself is used, with the transport
     * assignment taken from its related transport move.
     */
    private static TzWaitStepData populateTzWaitStepData(WorkInstruction inWi) {
        WorkAssignment itvWa = inWi.getWiItvWorkAssignment();
        WorkAssignment agvWa = getValidatedAhtWa(inWi);
        WorkAssignment ascWa = getValidatedAscWa(inWi);
        WorkInstruction transferWi = null;
        if (itvWa != null) {
            if (ascWa == null) {
                // If the associated crane instruction is not a WorkInstruction, transferWi stays
                // null and is chosen below by move purpose instead.
                IJobStepModelInstruction ascIns = JsmUtils.getAssociatedAscInsturction(inWi);
                ascWa = getValidatedAscWa(ascIns);
                if (ascIns instanceof WorkInstruction) {
                    transferWi = (WorkInstruction) ascIns;
                }
            }
            if (transferWi == null) {
                // Laden purposes (deliver, transfer in) point forward to the next move; any other
                // purpose points back to the previous one.
                boolean isInbound = LADEN_TZ_MOVE_PURPOSES.contains(itvWa.getWorkassignmentMovePurposeEnum());
                transferWi = isInbound ? inWi.getNextWorkInstruction() : inWi.getPreviousWorkInstruction();
            }
        } else {
            if (ascWa == null) {
                IJobStepModelInstruction ascIns = JsmUtils.getAssociatedAscInsturction(inWi);
                ascWa = getValidatedAscWa(ascIns);
                // Here agvWa is already null, because the move has no transport assignment. If a
                // transfer move is found on this path, it also stays null, so only a crane step
                // can be projected.
                if (ascWa != null) {
                    boolean isInbound = LADEN_TZ_MOVE_PURPOSES.contains(ascWa.getWorkassignmentMovePurposeEnum());
                    transferWi = isInbound ? inWi.getNextWorkInstruction() : inWi.getPreviousWorkInstruction();
                }
            }
            // Reached when the crane assignment was on the move itself or none could be found;
            // only on this path is a transport assignment sought through the related transport
            // move.
            if (transferWi == null) {
                transferWi = inWi;
                WorkInstruction ahtWi = getControlFinder().findRelatedItvWi(inWi);
                agvWa = getValidatedAhtWa(ahtWi);
            }
        }
        return new TzWaitStepData(ascWa, agvWa, transferWi);
    }

    @Nullable
    private static WorkAssignment getValidatedAhtWa(@Nullable WorkInstruction inAhtWi) {
        WorkAssignment itvWa = inAhtWi != null ? inAhtWi.getWiItvWorkAssignment() : null;
        return isTzRelevantWa(itvWa) && isCheOfInterest(itvWa) ? itvWa : null;
    }

    @Nullable
    private static WorkAssignment getValidatedAscWa(@Nullable IJobStepModelInstruction inAscInstruction) {
        if (inAscInstruction == null) {
            return null;
        }
        WorkAssignment wa = JsmUtils.resolveAscWaFromAscInstruction(inAscInstruction);
        return isTzRelevantWa(wa) && isCheOfInterest(wa) ? wa : null;
    }

    /**
     * Looks the bean up by name on every call and casts it to the manager interface.
     */
    public static IAscMoveManager getAscMoveManager() {
        return (IAscMoveManager) Roastery.getBean("ascMoveManager");
    }

    @Nullable
    private QueueTimeWindow composeReservationWindow(WorkInstruction inWorkInstruction,
                                                     TzWaitStepData inWaitStepPair, QueueTimeWindow.ValidationOption inTwValidationOption) {
        QueueTimeWindow reservationWindow = null;
        JobStepProjection ascWaitStep = inWaitStepPair.getAscWaitStep();
        JobStepProjection agvWaitStep = inWaitStepPair.getAgvWaitStep();

        UnitYardVisit uyv = inWorkInstruction.getWiUyv();
        if (uyv == null) { /*some WIs don't have any UYV*/
            return null;
        }
        // The transfer direction from the unit visit is the reference that each projection's own
        // direction must match.
        boolean isInboundTransfer = TransferZoneDeckerUtils.isItvInboundTransfer(uyv);
        if (ascWaitStep != null && agvWaitStep != null) {
            boolean isJobStepPairConsistent = isInboundTransfer == JsmUtils.isInboundTransfer(ascWaitStep)
                    && isInboundTransfer == JsmUtils.isInboundTransfer(agvWaitStep);
            // Dates agree when the transport step's being an ending step matches whether it ends
            // after the crane step. So an ending transport step must finish last, and a non-ending
            // one must not.
            boolean areJobStepDatesConsistent = isEndingStep(agvWaitStep) == agvWaitStep.endsAfter(ascWaitStep.getEndTime());
            // The tolerance is 10 s, or 10,000 ms; for example, end times 4 s apart count as
            // consistent whatever the ending rule says.
            if(Math.abs(agvWaitStep.getEndTime().getTime() - ascWaitStep.getEndTime().getTime()) < MAX_JSP_TIME_DIFF_TOLERANCE_SEC * 1000L){// end times within the tolerance
                areJobStepDatesConsistent = true;//ignore this time difference and mark this as consistent
            }
            Date startTime;
            Date endTime;
            // The window is the hull of both steps: transport from minute 0 to 8 and crane from
            // minute 3 to 12 give minute 0 to 12.
            startTime = agvWaitStep.startsBefore(ascWaitStep.getStartTime()) ? agvWaitStep.getStartTime() : ascWaitStep.getStartTime();
            endTime = agvWaitStep.endsAfter(ascWaitStep.getEndTime()) ? agvWaitStep.getEndTime() : ascWaitStep.getEndTime();
            if (isJobStepPairConsistent && areJobStepDatesConsistent) {
                logDebug("For move=" + inWorkInstruction + " composing reservation window using both Crane & Transport wait step projections");
                reservationWindow = new QueueTimeWindow(startTime, endTime);
            } else {
                LOGGER.warn("Found inconsistent TZ wait job step projections for move" + inWorkInstruction.describeWi() + ": " + inWaitStepPair.describe());
                Date now = ArgoUtils.timeNow();
                // With directions agreeing but dates not, a future hull start is kept as the start
                // of a 600 s window. Otherwise the window starts now.
                if (isJobStepPairConsistent && startTime.after(now)) {
                    reservationWindow = generateSemiOpenWindow(startTime, true);
                } else {
                    reservationWindow = generateSemiOpenWindow(now, true);
                }
            }
        } else if (agvWaitStep != null) {
            // A single transport step needs only its direction to match; the window then gets the
            // dwell cushion if the step is not an ending one.
            boolean isJobStepPairConsistent = isInboundTransfer == JsmUtils.isInboundTransfer(agvWaitStep);
            if (isJobStepPairConsistent) {
                logDebug("For move=" + inWorkInstruction + " composing reservation window using Transport wait step projection");
                reservationWindow = composeReservationWindow(agvWaitStep);
            } else {
                LOGGER.warn("Found inconsistent TZ wait job step projections for move" + inWorkInstruction.describeWi() + ": " + inWaitStepPair.describe());
                reservationWindow = generateSemiOpenWindow(ArgoUtils.timeNow(), true);
            }
        } else if (ascWaitStep != null) {
            boolean isJobStepPairConsistent = isInboundTransfer == JsmUtils.isInboundTransfer(ascWaitStep);
            if (isJobStepPairConsistent) {
                logDebug("For move=" + inWorkInstruction + " composing reservation window using Crane wait step projection");
                reservationWindow = composeReservationWindow(ascWaitStep);
            } else {
                LOGGER.warn("Found inconsistent TZ wait job step projections for move" + inWorkInstruction.describeWi() + ": " + inWaitStepPair.describe());
                reservationWindow = generateSemiOpenWindow(ArgoUtils.timeNow(), true);
            }
        } else {
            LOGGER.warn("Neither Crane nor Transport wait step is projected for WI=" + inWorkInstruction.describeWi());
            // Null here lets validation substitute a default window, unless validation is off.
            reservationWindow = null;
        }

        return validateAndCorrectTimeWindow(reservationWindow, inWorkInstruction, inTwValidationOption);
    }

    private static QueueTimeWindow generateSemiOpenWindow(@NotNull Date inDate, boolean inWarn) {
        // Always 600 s long from the given date; every caller in this class passes true, so each
        // such window is logged.
        QueueTimeWindow window = new QueueTimeWindow(inDate, DateUtils.addSeconds(inDate, DEFAULT_CONTAINER_DWELL_TIME_SEC));

        if (inWarn) {
            LOGGER.warn("Returning a semi-open reservation time window[" + window.getStart() + ";" + window.getEnd() + "]");
        }

        return window;
    }

    private static QueueTimeWindow composeReservationWindow(@NotNull JobStepProjection inWaitStep) {
        // Example: an outbound non-ending step ending at minute 20 gets an end of minute 27.5,
        // after 450 s are added; an ending step keeps its own end.
        Date startTime = inWaitStep.getStartTime();
        Date endTime = inWaitStep.getEndTime();
        // a non-ending step gets a dwell time cushion added to its end
        if (!isEndingStep(inWaitStep)) {
            int offset = JsmUtils.isInboundTransfer(inWaitStep) ? DEFAULT_INBOUND_CONTAINER_DWELL_TIME_SEC : DEFAULT_OUTBOUND_CONTAINER_DWELL_TIME_SEC;
            endTime = DateUtils.addSeconds(inWaitStep.getEndTime(), offset);
        }
        return new QueueTimeWindow(startTime, endTime);
    }


    /**
     * Scans the unit's sorted move chain and skips moves whose assignments and move are complete.
     * It returns true at the first remaining move with either its transport or CHE dispatch flag
     * set; an empty chain gives false.
     */
    private static boolean isAnyOfUyvIncompleteInstructionsDispatched(@NotNull UnitYardVisit inUyv) {
        List<WorkInstruction> moveChain = inUyv.getSortedMoveChain();
        if (moveChain.isEmpty()) {
            return false;
        }

        for (WorkInstruction wi : moveChain) {
            if (isWiAssignmentsComplete(wi)) {
                continue;
            }

            boolean isWiDispatched = wi.getWiEcStateItvDispatch() || wi.getWiEcStateDispatch();
            if (isWiDispatched) {
                return true;
            }
        }

        return false;
    }


    /**
     * A missing assignment doesn't block completion; only an existing incomplete assignment or an
     * incomplete move does.
     */
    private static boolean isWiAssignmentsComplete(@NotNull WorkInstruction inWi) {
        WorkAssignment itvWa = inWi.getWiItvWorkAssignment();
        if (itvWa != null && itvWa.isWorkAssignmentIncomplete()) {
            return false;
        }
        WorkAssignment cheWa = inWi.getWiCheWorkAssignment();
        if (cheWa != null && cheWa.isWorkAssignmentIncomplete()) {
            return false;
        }

        return inWi.isWiMoveComplete();
    }

    /**
     * True when any move still incomplete in the chain has a transport or CHE assignment in
     * PENDING_DISPATCH; an empty chain gives false.
     */
    private static boolean hasAnyPendingDispatchPlans(@NotNull UnitYardVisit inUyv) {
        List<WorkInstruction> moveChain = inUyv.getSortedMoveChain();
        if (moveChain.isEmpty()) {
            return false;
        }
        for (WorkInstruction wi : moveChain) {
            if (isWiAssignmentsComplete(wi)) {
                continue;
            }
            if (hasAnyPendingDispatchPlans(wi)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasAnyPendingDispatchPlans(@NotNull WorkInstruction inWi) {
        // Only the PENDING_DISPATCH status counts; a null assignment on either side is skipped.
        WorkAssignment itvWa = inWi.getWiItvWorkAssignment();
        if (itvWa != null) {
            if (WaStatusEnum.PENDING_DISPATCH.equals(itvWa.getWorkassignmentStatusEnum())) {
                return true;
            }
        }
        WorkAssignment cheWa = inWi.getWiCheWorkAssignment();
        if (cheWa != null) {
            if (WaStatusEnum.PENDING_DISPATCH.equals(cheWa.getWorkassignmentStatusEnum())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For inbound transfers a step counts as ending when its CHE is an ASC; for outbound, when its
     * CHE is an automated ITV. Ending steps get no dwell cushion and decide the date check for
     * paired steps.
     */
    private static boolean isEndingStep(@NotNull JobStepProjection inWaitStep) {
        if (JsmUtils.isInboundTransfer(inWaitStep)) {
            return CheKindEnum.ASC.equals(inWaitStep.getJspWorkAssignment().getWorkassignmentChe().getCheKindEnum());
        } else {
            return inWaitStep.getJspWorkAssignment().getWorkassignmentChe().isAutomatedItv();
        }
    }


    /**
     * Looks only at the last move of the sorted chain: the transfer counts as finished once that
     * move's stage is no longer an unladen stage. An empty chain counts as not finished.
     */
    private static boolean isNextTransferFinished(@NotNull UnitYardVisit inUyv) {
        List<WorkInstruction> plans = inUyv.getSortedMoveChain();
        if (plans.isEmpty()) {
            return false;
        }
        WorkInstruction lastWi = plans.get(plans.size() - 1);
        return !TransferZoneDeckerUtils.getUnladenWiStages().contains(lastWi.getWiMoveStage());

    }

    /**
     * The checks run in order and stop at the first hit. The unit may sit at a transfer zone
     * position equal to the last move's from position. The previous move's carrier may be in a
     * laden wait state at a transfer stage. The next carrier may be in an unladen wait state and
     * dispatched.
     */
    private static boolean isNextTransferOngoing(@NotNull UnitYardVisit inUyv) {
        if (isNextTransferFinished(inUyv)) {
            return false;
        }

        LocPosition ufvLastPosition = inUyv.getUyvUfv().getUfvLastKnownPosition();
        if (ufvLastPosition == null) {
            return false;
        }

        List<WorkInstruction> plans = inUyv.getSortedMoveChain();
        if (plans.isEmpty()) {
            return false;
        }
        WorkInstruction lastWi = plans.get(plans.size() - 1);
        if (ufvLastPosition.isTransferZone() && ufvLastPosition.equals(lastWi.getWiFromPosition())) {
            return true;
        }

        WorkInstruction prevWi = lastWi.getPreviousWorkInstruction();
        if (prevWi == null) {
            return false;
        }

        Che prevCarryChe = prevWi.getMvhsCarryChe();
        if (prevCarryChe != null) {
            boolean doesInstructionStageIndicateTransfer =
                    prevCarryChe.isItv() ? WiMoveStageEnum.CARRY_COMPLETE.equals(prevWi.getWiMoveStage()) : !prevWi.isWiMoveComplete();
            if (LADEN_TZ_WAIT_STEPS.contains(prevCarryChe.getCheJobStepStateEnum()) && doesInstructionStageIndicateTransfer) {
                return true;
            }
        }

        // Inbound transfers are picked up by the move's CHE and outbound ones by its transport
        // vehicle, so the carrier checked depends on direction.
        Che nextCarryChe = TransferZoneDeckerUtils.isItvInboundTransfer(inUyv) ? lastWi.getWiChe() : lastWi.getWiItv();
        if (nextCarryChe != null) {
            boolean doesInstructionStageIndicateTransfer =
                    nextCarryChe.isItv() ? lastWi.getWiEcStateItvDispatch() : lastWi.getWiEcStateDispatch();
            if (UNLADEN_TZ_WAIT_STEPS.contains(nextCarryChe.getCheJobStepStateEnum()) && doesInstructionStageIndicateTransfer) {
                return true;
            }
        }

        return false;
    }

    /**
     * Validates the reservation time window against the state of the move and corrects missing or inconsistent windows.
     */
    @Nullable
    protected QueueTimeWindow validateAndCorrectTimeWindow(@Nullable QueueTimeWindow inTimeWindow,
                                                           @NotNull WorkInstruction inWorkInstruction, QueueTimeWindow.ValidationOption inValidationOption) {
        // NONE returns the window untouched, even null. SANITY only replaces windows that reach
        // past the cutoff. Any other option runs the temporal-model and full consistency checks
        // below.
        QueueTimeWindow result = inTimeWindow;
        if (QueueTimeWindow.ValidationOption.NONE.equals(inValidationOption)) {
            return result;
        }

        UnitYardVisit uyv = inWorkInstruction.getWiUyv();
        // Without a unit visit or a last known position no check can be made, so the window is
        // returned as given, possibly null.
        if (uyv == null || uyv.getUyvUfv().getUfvLastKnownPosition() == null) {   /*some WIs don't have a UYV*/
            return result;
        }
        Date now = ArgoUtils.timeNow();
        Date dispatchCutoff = DateUtils.addSeconds(now, MAXIMUM_ALLOWED_RESERVATION_TIME_OFFSET_FOR_DISPATCHED_MOVES_SEC);

        if (QueueTimeWindow.ValidationOption.SANITY.equals(inValidationOption)) {
            if (result != null) {
                // Example: a window starting 40 minutes ahead is past the 30-minute cutoff, so it
                // becomes a 600 s window starting now.
                if (result.getStart().after(dispatchCutoff) || result.getEnd().after(dispatchCutoff)) {
                    result = correctTimeWindowIfStartsOrEndsFarAhead(result, inWorkInstruction, dispatchCutoff);
                }
            }
            return result;
        }

        // When the temporal model is on and no transfer plan is active, the window is moved into
        // the past. It starts 900 s ago and ends 300 s ago, so it never reserves future capacity.
        if (ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL.isOn(ContextHelper.getThreadUserContext())) {// Temporal model
            // the move has to have either one of its work assignment dispatched, or has pending crane work instruction
            boolean activeTransferPlanExists = !isNextTransferFinished(uyv) &&
                    (isAnyOfUyvIncompleteInstructionsDispatched(uyv) ||
                            hasAnyPendingDispatchPlans(uyv) ||
                            uyv.getUyvUfv().getUfvLastKnownPosition().isTransferZone());
            if (!activeTransferPlanExists) {
                LOGGER.error("Returning expired time window reservation for (undispatched) WI=" + inWorkInstruction.describeWi());
                Date expired = DateUtils.addSeconds(ArgoUtils.timeNow(), -15 * 60);
                result = new QueueTimeWindow(expired, DateUtils.addSeconds(expired, DEFAULT_CONTAINER_DWELL_TIME_SEC));
                return result;
            }
        }

        // A missing window is replaced by a default 600 s window starting now.
        if (result == null) {
            LOGGER.warn("Could not find persisted reservation time window for move" + inWorkInstruction.describeWi() +
                    ": returning a default one");
            result = generateSemiOpenWindow(ArgoUtils.timeNow(), true);

        } else {
            // Unlike the SANITY branch, only the end is compared with the cutoff here.
            if (result.getEnd().after(dispatchCutoff)) {
                result = correctTimeWindowIfStartsOrEndsFarAhead(result, inWorkInstruction, dispatchCutoff);
            }

            // Sometime Different wa or JSP are in different stages or End time is not defined
            boolean hasNextTransferBeenStarted = isNextTransferFinished(inWorkInstruction.getWiUyv()) || isNextTransferOngoing(inWorkInstruction.getWiUyv());
            // These checks run in sequence on the updated window, so each sees the corrections
            // before it. A window moved to start 10 s ago while the transfer has started cannot
            // trigger the next check.
            if (result.getStart().after(now) && hasNextTransferBeenStarted) {
                LOGGER.warn("Found inconsistent (start in future, transfer ongoing) " +
                        "reservation time window for move" + inWorkInstruction.describeWi() +
                        ": [" + result.getStart() + ";" + result.getEnd() + "]");
                result = generateSemiOpenWindow(DateUtils.addSeconds(now, -10), true);
            }
            // A window starting in the past before the transfer has begun is moved to start 30 s
            // ahead and last 600 s.
            if (result.getStart().before(now) && !hasNextTransferBeenStarted) {
                LOGGER.warn("Found inconsistent (start in past, transfer not started) " +
                        "reservation time window for move" + inWorkInstruction.describeWi() +
                        ": [" + result.getStart() + ";" + result.getEnd() + "]");
                result = generateSemiOpenWindow(DateUtils.addSeconds(now, 30), true);
            }
            boolean isNextTransferFinished = isNextTransferFinished(inWorkInstruction.getWiUyv());// TODO : possibly avoid recompute
            // The start is kept and the end becomes now plus 600 s; for example, a window ending 2
            // minutes ago grows to end 10 minutes ahead.
            if (result.getEnd().before(now) && !isNextTransferFinished) {
                LOGGER.warn("Found inconsistent (end time in the past, transfer still not finished)" +
                        " reservation time window for move" + inWorkInstruction.describeWi() +
                        ": [" + result.getStart() + ";" + result.getEnd() + "]");
                // Patch temporally as well
                result = new QueueTimeWindow(result.getStart(), DateUtils.addSeconds(now, DEFAULT_CONTAINER_DWELL_TIME_SEC));
            }
            // A finished transfer leaves a window of just 1 s after its start, so it no longer
            // holds the zone.
            if (result.getEnd().after(now) && isNextTransferFinished) {
                LOGGER.warn("Found inconsistent (end time in the future, transfer finished)" +
                        " reservation time window for move" + inWorkInstruction.describeWi() +
                        ": [" + result.getStart() + ";" + result.getEnd() + "]");
                // Patch temporally as well
                result = new QueueTimeWindow(result.getStart(), DateUtils.addSeconds(result.getStart(), 1));
            }
        }

        return result;
    }

    /**
     * Example, with the cutoff 30 minutes ahead: a window from minute 10 to minute 45 ahead
     * becomes minute 10 to 20. One starting 40 minutes ahead becomes a 600 s window from now.
     */
    private static QueueTimeWindow correctTimeWindowIfStartsOrEndsFarAhead(QueueTimeWindow inExistingTimeWindow, WorkInstruction inWorkInstruction, Date inDispatchCutOff) {
        LOGGER.warn("Found inconsistent (exceeding maximum allowed time threshold)" +
                "reservation time window for move" + inWorkInstruction.describeWi() +
                ": [" + inExistingTimeWindow.getStart() + ";" + inExistingTimeWindow.getEnd() + "]");
        // semi-open window at the existing start, or now if the existing start is beyond the cutoff
        Date start = inExistingTimeWindow.getStart().before(inDispatchCutOff) ? inExistingTimeWindow.getStart() : ArgoUtils.timeNow();
        return generateSemiOpenWindow(start, true);
    }

    /**
     * An assignment is relevant only if it exists, is not aborted or rejected, and has a purpose
     * in either the laden or the unladen list.
     */
    private static boolean isTzRelevantWa(@Nullable WorkAssignment inWa) {
        return inWa != null
                && !inWa.isWorkAssignmentAbortedOrRejected()
                && (UNLADEN_TZ_MOVE_PURPOSES.contains(inWa.getWorkassignmentMovePurposeEnum())
                || LADEN_TZ_MOVE_PURPOSES.contains(inWa.getWorkassignmentMovePurposeEnum()));
    }

    private static boolean isCheOfInterest(WorkAssignment inWa) {
        // Only assignments whose CHE is automated are considered.
        return inWa != null && inWa.getWorkassignmentChe().isAutomatedChe();
    }

    /**
     * Writes only when debug logging is enabled.
     */
    private static void logDebug(String inMessage) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(inMessage);
        }
    }

    /**
     * Writes only when info logging is enabled.
     */
    private static void logInfo(String inMessage) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inMessage);
        }
    }

    /**
     * Looks the bean up by name on every call.
     */
    public static IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    /**
     * CHE job step states that mark a laden carrier waiting at the zone, checked against the
     * previous move's carrier.
     */
    private static List<CheJobStepStateEnum> LADEN_TZ_WAIT_STEPS =
            Arrays.asList(CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.ATROWTODROPCNTR,
                    CheJobStepStateEnum.ATRAILTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR);
    /**
     * CHE job step states that mark an empty carrier waiting to collect, checked against the next
     * move's carrier.
     */
    private static List<CheJobStepStateEnum> UNLADEN_TZ_WAIT_STEPS =
            Arrays.asList(CheJobStepStateEnum.EMPTYATROW, CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
                    CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
    /**
     * Together with the laden list these define transfer-zone relevance; membership here marks the
     * outbound side.
     */
    private static List<WaMovePurposeEnum> UNLADEN_TZ_MOVE_PURPOSES =
            Arrays.asList(WaMovePurposeEnum.ITV_RECEIVE, WaMovePurposeEnum.TRANSFER_OUT, WaMovePurposeEnum.SPLIT_TRANSFER_OUT);
    /**
     * Membership here makes a transfer inbound for choosing the next rather than the previous
     * move.
     */
    private static List<WaMovePurposeEnum> LADEN_TZ_MOVE_PURPOSES =
            Arrays.asList(WaMovePurposeEnum.ITV_DELIVER, WaMovePurposeEnum.TRANSFER_IN, WaMovePurposeEnum.SPLIT_TRANSFER_IN);
    /**
     * Seconds; multiplied by 1000 where compared with millisecond end times.
     */
    private static final int MAX_JSP_TIME_DIFF_TOLERANCE_SEC = 10;



    private static final Logger LOGGER = Logger.getLogger(TzWaitProjectionFinder.class);

    /**
     * Holds the validated crane and transport assignments, their wait projections and the transfer
     * move for one work instruction. The constructor resolves the projections from the
     * assignments. If both exist but point in opposite directions, the inbound step is kept and
     * the other dropped. The assignments themselves are always kept, so urgency still sees both.
     */
    private static class TzWaitStepData {
        private JobStepProjection _ascWaitStep;
        private JobStepProjection _agvWaitStep;

        private WorkInstruction _transferWi;
        private WorkAssignment _ascWa;
        private WorkAssignment _ahtWa;

        TzWaitStepData(@Nullable WorkAssignment inAscWa, @Nullable WorkAssignment inAgvWa,
                       @Nullable WorkInstruction inTransferWi) {
            this._transferWi = inTransferWi;
            this._ascWa = inAscWa;
            this._ahtWa = inAgvWa;
            // A null assignment gives a null projection without calling JsmUtils.
            this._ascWaitStep = inAscWa != null ? JsmUtils.resolveTzWaitProjection(inAscWa) : null;
            this._agvWaitStep = inAgvWa != null ? JsmUtils.resolveTzWaitProjection(inAgvWa) : null;

            if (_ascWaitStep != null && _agvWaitStep != null) {
                boolean isJobStepPairConsistent = JsmUtils.isInboundTransfer(_ascWaitStep) == JsmUtils.isInboundTransfer(_agvWaitStep);
                if (!isJobStepPairConsistent) {
                    // An inbound transport step wins and the crane step is dropped; otherwise the
                    // crane step is the inbound one and the transport step is dropped.
                    if (JsmUtils.isInboundTransfer(_agvWaitStep)) {
                        _ascWaitStep = null;
                    } else {
                        _agvWaitStep = null;
                    }
                }
            }
        }

        /**
         * Lists only the steps that are present, for log messages.
         */
        public String describe() {
            StringBuilder logMsg = new StringBuilder("TZ steps:");
            if (_ascWaitStep != null) {
                logMsg.append("Crane = " + _ascWaitStep.describeJsp() + ",");
            }
            if (_agvWaitStep != null) {
                logMsg.append("Transport = " + _agvWaitStep.describeJsp());

            }
            return logMsg.toString();
        }

        public JobStepProjection getAscWaitStep() {
            return _ascWaitStep;
        }

        public JobStepProjection getAgvWaitStep() {
            return _agvWaitStep;
        }

        public WorkInstruction getTransferWi() {
            return _transferWi;
        }

        public WorkAssignment getAscWa() {
            return _ascWa;
        }

        public WorkAssignment getAhtWa() {
            return _ahtWa;
        }
    }

    /**
     * Urgency matrix by dispatch frame, reservation composition and reservation time frame.
     *
     * Just in time dispatch:
     * Composition     |  now          | future
     * only ASC           NON-URGENT      NON-URGENT
     * only AGV           URGENT          SEMI-URGENT
     * both ASC & AGV     URGENT          SEMI-URGENT
     *
     * Delayed dispatch (pending dispatch, created before the dispatch frame cutoff):
     * any composition    URGENT          SEMI-URGENT
     */
    private static class JobUrgencyResolver {

        private static final int RESERVATION_CUTOFF = 5;// 5 mins from current time stamp to dispatch reservations
        private static final int DISPATCH_FRAME_CUTOFF = -5; // 5 mins in the past

        /**
         * A job without a window is always URGENT. Otherwise the dispatch frame picks a table,
         * keyed by composition and time frame. The NONE composition has no entry, so it gives
         * UNDEFINED. Example: transport only, just in time, ending within 5 minutes gives URGENT.
         */
        public QueueJob.JobUrgency resolveJobUrgency(QueueJob inJob, TzWaitStepData inTzWaitStepData) {
            QueueJob.JobUrgency jobUrgency = null;
            if (inJob.getReservationWindow() == null) {
                return QueueJob.JobUrgency.URGENT;
            }
            DispatchFrame dispatchFrame = resolveDispatchFrame(inTzWaitStepData);
            ReservationComposition reservationComposition = resolveReservationComposition(inTzWaitStepData);
            ReservationTimeFrame reservationTimeFrame = resolveReservationTimeFrame(inJob.getReservationWindow());

            if (DispatchFrame.JUST_IN_TIME == dispatchFrame) {
                jobUrgency = (QueueJob.JobUrgency) DISPATCH_MAP.get(reservationComposition, reservationTimeFrame);
            } else if (DispatchFrame.DELAYED == dispatchFrame) {
                jobUrgency = (QueueJob.JobUrgency) DELAYED_DISPATCH_MAP.get(reservationComposition, reservationTimeFrame);
            }

            return jobUrgency != null ? jobUrgency : QueueJob.JobUrgency.UNDEFINED;
        }

        /**
         * Just in time when there is no transfer move or either assignment is already dispatched.
         * Delayed needs the latest creation time of the move and assignments to be over 5 minutes
         * old and an assignment pending dispatch. Example: move made 12 minutes ago and a crane
         * assignment pending since 8 minutes ago give DELAYED; a transport assignment made 3
         * minutes ago gives JUST_IN_TIME.
         */
        private DispatchFrame resolveDispatchFrame(TzWaitStepData inTzWaitStepData) {
            WorkInstruction transferWi = inTzWaitStepData.getTransferWi();
            WorkAssignment ascWa = inTzWaitStepData.getAscWa();
            WorkAssignment ahtWa = inTzWaitStepData.getAhtWa();

            if (transferWi == null || hasBeenSuccessfullyDispatched(ascWa) || hasBeenSuccessfullyDispatched(ahtWa)) {
                return DispatchFrame.JUST_IN_TIME;
            }
            Date ascWaCreated = ascWa != null ? ascWa.getWorkassignmentCreated() : null;
            Date ahtWaCreated = ahtWa != null ? ahtWa.getWorkassignmentCreated() : null;
            Date nomineeDate = getMaximum(transferWi.getWiTimeCreated(), ascWaCreated);
            nomineeDate = getMaximum(nomineeDate, ahtWaCreated);
            // The cutoff is read from the system clock through Calendar, not from
            // ArgoUtils.timeNow.
            Calendar cutoff = Calendar.getInstance();
            cutoff.add(Calendar.MINUTE, DISPATCH_FRAME_CUTOFF);
            return nomineeDate != null && nomineeDate.before(cutoff.getTime()) &&
                    (isPendingDispatch(ascWa) || isPendingDispatch(ahtWa)) //status should be pending dispatch
                    ? DispatchFrame.DELAYED : DispatchFrame.JUST_IN_TIME;
        }

        /**
         * Dispatched means present, out of PENDING_DISPATCH, and not aborted or rejected; a null
         * assignment gives false.
         */
        private boolean hasBeenSuccessfullyDispatched(WorkAssignment inWorkAssignment) {
            return inWorkAssignment != null
                    && !WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum())
                    && !inWorkAssignment.isWorkAssignmentAbortedOrRejected();
        }

        private boolean isPendingDispatch(WorkAssignment inWorkAssignment) {
            return inWorkAssignment != null
                    && WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum());
        }

        /**
         * Tolerates nulls: a single non-null date wins, and two nulls give null, which keeps the
         * frame just in time.
         */
        private Date getMaximum(Date inDate1, Date inDate2) {
            if (inDate1 != null && inDate2 != null) {
                return inDate1.after(inDate2) ? inDate1 : inDate2;
            } else {
                return inDate1 != null ? inDate1 : inDate2;
            }
        }

        /**
         * Reflects the steps left after TzWaitStepData dropped any step with a conflicting
         * direction.
         */
        private ReservationComposition resolveReservationComposition(TzWaitStepData inTzWaitStepData) {
            if (inTzWaitStepData.getAgvWaitStep() != null && inTzWaitStepData.getAscWaitStep() != null) {
                return ReservationComposition.BOTH_ASC_AGV;
            } else if (inTzWaitStepData.getAgvWaitStep() != null) {
                return ReservationComposition.ONLY_AGV;
            } else if (inTzWaitStepData.getAscWaitStep() != null) {
                return ReservationComposition.ONLY_ASC;
            } else {
                return ReservationComposition.NONE;
            }
        }

        /**
         * Classified by the window's end: one ending before now plus 5 minutes is NOW, otherwise
         * FUTURE.
         */
        private ReservationTimeFrame resolveReservationTimeFrame(QueueTimeWindow inReservationWindow) {
            Date reservationEndTime = inReservationWindow.getEnd();
            Calendar cutoff = Calendar.getInstance();
            cutoff.add(Calendar.MINUTE, RESERVATION_CUTOFF);
            return reservationEndTime.before(cutoff.getTime()) ? ReservationTimeFrame.NOW : ReservationTimeFrame.FUTURE;
        }

        public static enum ReservationTimeFrame {
            NOW, FUTURE
        }

        public static enum DispatchFrame {
            JUST_IN_TIME, DELAYED
        }

        public static enum ReservationComposition {
            ONLY_ASC, ONLY_AGV, BOTH_ASC_AGV, NONE
        }

        /**
         * Both tables are keyed by composition and time frame; neither has a NONE row, so lookups
         * for it return null.
         */
        private static final MultiKeyMap DISPATCH_MAP = new MultiKeyMap();
        private static final MultiKeyMap DELAYED_DISPATCH_MAP = new MultiKeyMap();

        static {
            DISPATCH_MAP.put(ReservationComposition.ONLY_ASC, ReservationTimeFrame.NOW, QueueJob.JobUrgency.NON_URGENT);
            DISPATCH_MAP.put(ReservationComposition.ONLY_AGV, ReservationTimeFrame.NOW, QueueJob.JobUrgency.URGENT);
            DISPATCH_MAP.put(ReservationComposition.BOTH_ASC_AGV, ReservationTimeFrame.NOW, QueueJob.JobUrgency.URGENT);

            DISPATCH_MAP.put(ReservationComposition.ONLY_ASC, ReservationTimeFrame.FUTURE, QueueJob.JobUrgency.NON_URGENT);
            DISPATCH_MAP.put(ReservationComposition.ONLY_AGV, ReservationTimeFrame.FUTURE, QueueJob.JobUrgency.SEMI_URGENT);
            DISPATCH_MAP.put(ReservationComposition.BOTH_ASC_AGV, ReservationTimeFrame.FUTURE, QueueJob.JobUrgency.SEMI_URGENT);

            DELAYED_DISPATCH_MAP.put(ReservationComposition.ONLY_ASC, ReservationTimeFrame.NOW, QueueJob.JobUrgency.URGENT);
            DELAYED_DISPATCH_MAP.put(ReservationComposition.ONLY_AGV, ReservationTimeFrame.NOW, QueueJob.JobUrgency.URGENT);
            DELAYED_DISPATCH_MAP.put(ReservationComposition.BOTH_ASC_AGV, ReservationTimeFrame.NOW, QueueJob.JobUrgency.URGENT);

            DELAYED_DISPATCH_MAP.put(ReservationComposition.ONLY_ASC, ReservationTimeFrame.FUTURE, QueueJob.JobUrgency.SEMI_URGENT);
            DELAYED_DISPATCH_MAP.put(ReservationComposition.ONLY_AGV, ReservationTimeFrame.FUTURE, QueueJob.JobUrgency.SEMI_URGENT);
            DELAYED_DISPATCH_MAP.put(ReservationComposition.BOTH_ASC_AGV, ReservationTimeFrame.FUTURE, QueueJob.JobUrgency.SEMI_URGENT);
        }
    }
}
