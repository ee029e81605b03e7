package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryCargoUtils;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.workflow.business.WorkflowCannotProceedException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles QC task events for a work assignment: identifying an unknown container, and a known
 * container arriving on or leaving the QC.
 */
public class QcTasks implements IQcTaskDelegate {

	private static final Logger LOGGER = Logger.getLogger(QcTasks.class);


    /**
     * Identifies the unit behind an unknown-container reference, then replays the earlier events
     * for that reference against the real unit, oldest gkey first. Steps run in this order so the
     * reference is checked as unused and recorded on the UFV before any event is reconciled
     * against it.
     */
    @Override
    public void processQcUnknownCntrIdentified(
        @NotNull final WorkAssignment inWorkAssignment,
        @NotNull final String inUnitRef,
        @NotNull final String inTransactionId,
        final String inCaptureRef,
        @Nullable final Integer inContainerLength,
        @Nullable final Double inMeasuredWeightKg,
        final EciCraneLiftMode inCraneLiftMode) throws BizViolation {

        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        LogUtils.forceLogAtDebug(LOGGER, "processQcUnknownCntrIdentified: " + inWorkAssignment.describeWa());

        // Ensure unit reference is not already used.
        ensureUnitRefNotYetIdentified(inWorkAssignment, inUnitRef);
        // The UFV is looked up by the capture reference, not by the unit reference.
        final UnitFacilityVisit ufv = getUnitManager().findActiveUfvForUnitDigits(inCaptureRef);
        ensureReferencesRecorded(ufv, inUnitRef, inTransactionId);

        reconcileIdentifiedUnitWithQcWa(inWorkAssignment, ufv);
        getControlManager().registerEcEvent("UCID", new Date(), inWorkAssignment, inUnitRef, inTransactionId, null, false, null);

        List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
        WorkInstruction wi = wiList == null || wiList.isEmpty() ? null : wiList.get(0);
        if (wi == null) {
            LOGGER.warn("found no WI in processQcUnknownCntrIdentified() for " + inWorkAssignment.describeWa());
        }

        // Find the earlier events of this unit reference (other than sub type 44) and reconcile them in order.
        DomainQuery dq = QueryUtils.createDomainQuery("EcEvent").addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
            .addDqPredicate(PredicateFactory.ne(ArgoField.ECEVENT_SUB_TYPE, 44L))
            .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, new Object[]{"QCPL", "QCFL", "DSPT", "FTCH", "CMPL"}))
            .addDqOrdering(Ordering.asc(ArgoField.ECEVENT_GKEY));
        final List<EcEvent> ecEvents = (List<EcEvent>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        // An explicit lift mode wins. Without one, the mode becomes TWIN if any earlier event was
        // a twin move, and otherwise stays null.
        EciCraneLiftMode liftMode = inCraneLiftMode;
        if (liftMode == null) {
            for (EcEvent ecEvent : ecEvents) {
                if (ecEvent.getEceventIsTwinMove()) {
                    liftMode = EciCraneLiftMode.TWIN;
                    break;
                }
            }
        }
        ct.report("Begin reconciliation of " + inWorkAssignment.describeWa() + ": " + ecEvents.size() + " EcEvents...");

        EcEvent finallyEcEventLoadOrDischarge = null;
        boolean processedTargetLocked = false;

        // Null when there are no earlier events. Otherwise it is the event with the highest gkey,
        // because of the ascending ordering.
        final EcEvent lastEcEventInChain = ecEvents.isEmpty() ? null : ecEvents.get(ecEvents.size() - 1);

        for (EcEvent ecEvent : ecEvents) {
            // Without a WI, a single space is passed as the move kind.
            EcEvent reconciledEvent = registerReconciledEcEvent(ecEvent, ufv.getUfvUnit().getUnitId(), (wi != null ? wi.getWiMoveKind().getKey() : " "));
            LOGGER.debug("reconciled " + ecEvent + " as " + reconciledEvent + " upon identifying UnitRef " + inUnitRef + " as " + inCaptureRef);

            // Type 9 has three cases. With a WA, the fetch for the whole transaction is
            // reconciled. With no WA gkey, it is a lift by a yard CHE before identification. With
            // a gkey that no longer hydrates, it is only logged.
            if (ecEvent.getEceventType().longValue() == 9L) {
                WorkAssignment ahtWa = WorkAssignment.hydrate(ecEvent.getEceventWorkAssignmentGkey());
                if(ahtWa != null) {
                    List<String> unitRefs = getControlFinder().findUnitRefsFromQcTranEcEvents(ecEvent.getEceventTransactionId(),
                        "FTCH");

                    List<UnitFacilityVisit> ufvs = getControlFinder().findUfvsWithUnitRefs(unitRefs.toArray(new String[unitRefs.size()]));
                    // The UFV list is used even when it lacks this UFV; that case is only logged.
                    if (isRefReadyToReconcileQcFetch(inUnitRef, unitRefs.toArray(new String[unitRefs.size()]))) {
                        if (!ufvs.contains(ufv)) {
                            LOGGER.warn("processQcTargetLockedByAht UFV list for transaction " + ecEvent.getEceventTransactionId() +
                                " does not include UFV for capture ref " + inCaptureRef);
                        }
                        handleAhtTargetLocked(ahtWa, ecEvent.getEceventTimestamp(), ufvs);
                        // Marks that a target lock was handled in this pass, which decides below
                        // whether a type 43 event is deferred.
                        processedTargetLocked = true;
                        List<EcEvent> ahtFetchCompleteEvnts = EcEvent.findByWaAndEventType(ahtWa.getWorkassignmentGkey(), "CMPL");
                        if (!ahtFetchCompleteEvnts.isEmpty()) {
                            getControlManager().advanceWorkAssignmentStatus(ahtWa, null, WaStatusEnum.COMPLETED);
                        }
                        // Flushed here so the changes for this event are written before later
                        // events in the loop are handled.
                        HibernateApi.getInstance().flush();
                    } else {
                        LOGGER.debug("processQcTargetLockedByAht not processing event because size UFV list for transaction "
                            + ecEvent.getEceventTransactionId() + " (" + ufvs.size() +
                            ") does not match size of Unit refs list " + inCaptureRef + " (" + unitRefs.size() + ")");
                    }
                } else if (ecEvent.getEceventWorkAssignmentGkey() == null){
                    reconcileUnknownCntrLiftedByYardCheEvent(ecEvent, wi);
                } else {
                    LOGGER.error("processQcTargetLockedByAht found no WA for event " + ecEvent + " AHT WA Gkey: "
                                         + ecEvent.getEceventWorkAssignmentGkey());
                }
            }

            // A type 43 event that is a discharge to the QC lane is held back only after a target
            // lock in this same pass. It then runs once, after the transfer-allowed check. If
            // several qualify, only the last one held is processed.
            if (ecEvent.getEceventType().longValue() == 43L) {
                // After a processed target lock, a discharge to the QC lane is processed only once all events are reconciled.
                if (processedTargetLocked &&
                    QcMoveKind.TO_QCLANE_DSCH.equals(determineQcMoveKind(ufv, ufv.getUfvLastKnownPosition(), resolveEcEventEciPosition(ufv, reconciledEvent)))) {
                    finallyEcEventLoadOrDischarge = reconciledEvent;
                } else {
                    processLoadOrDischarge(inWorkAssignment, ufv, reconciledEvent, liftMode, lastEcEventInChain);
                }
            }
            if (ecEvent.getEceventType().longValue() == 42L) {
                processLoadOrDischarge(inWorkAssignment, ufv, reconciledEvent, liftMode, lastEcEventInChain);
            }

            // Dispatch time goes to the fetch field for a vessel discharge and to the put field
            // for every other move kind.
            if ("DSPT".equals(ecEvent.getEceventTypeDescription()) && wi != null) {
                // Record the CHE dispatch time for containers that proceed into the carry stage without being identified first.
                if (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())) {
                    getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, ecEvent.getEceventTimestamp());
                } else {
                    getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, ecEvent.getEceventTimestamp());
                }
            }

            ct.report("Reconciliation finished for " + inWorkAssignment.describeWa() + ": " + ecEvent);
        }

        // This receives the lift mode as passed in, not the one inferred from twin events.
        handleUnitTransferAllowed(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY,
                                    inUnitRef, inWorkAssignment, ufv, InventoryCargoUtils.convertToEquipmentNominalLength(inContainerLength), inMeasuredWeightKg, inCraneLiftMode, null);

        if (finallyEcEventLoadOrDischarge != null) {
            ct.report("processQcUnknownCntrIdentified - processLoadOrDischarge " + inWorkAssignment.describeWa());
            processLoadOrDischarge(inWorkAssignment, ufv, finallyEcEventLoadOrDischarge, liftMode, lastEcEventInChain);
        }
        ct.reportTotalInterval("processQcUnknownCntrIdentified has completed execution without exception " + inWorkAssignment.describeWa());
    }

    /**
     * Moves the WI into CARRY_UNDERWAY for a lift that a yard CHE made before identification. The
     * CHE is looked up in the thread's yard. Nothing changes if the CHE or WI is missing, or if
     * carry or put is already complete.
     */
    private void reconcileUnknownCntrLiftedByYardCheEvent(@NotNull EcEvent inEcEvent, @Nullable WorkInstruction inWi) {
        Che che = Che.findChe(inEcEvent.getEceventCheId(), ContextHelper.getThreadYard());
        if (che == null) {
            LOGGER.error("found no CHE " + inEcEvent.getEceventCheId() + " for lift before identification, ignoring " + inEcEvent);
        } else if (inWi != null) {
            if (!inWi.isCarryOrPutComplete()) {
                getControlManager().advanceWiMoveStage(inWi, null, WiMoveStageEnum.CARRY_UNDERWAY);
                getControlDispatcher().updateWorkInstructionDispatchFields(inWi, che, null);
                getControlManager().updateHistoryChesForCarryOnly(inWi, che);
                getControlManager().updateWiMoveHistoryTimeField(Collections.singletonList(inWi), MovesField.MVHS_TIME_FETCH, WaMovePurposeEnum.UNKNOWN, inEcEvent.getEceventTimestamp());
            } else {
                LOGGER.error("unexpected move stage of " + inWi.describeWi() + " for lift before identification, ignoring " + inEcEvent);
            }
        } else {
            LOGGER.error("processQcUnknownCntrIdentified() found no WI for lift before identification , ignoring " + inEcEvent);
        }
    }

    /**
     * Overwrites any unit and transaction references already on the UFV.
     */
    private void ensureReferencesRecorded(
        final UnitFacilityVisit inUfv,
        final String inUnitRef,
        final String inTransactionId) {

            inUfv.setFieldValue(UnitField.UFV_CAS_UNIT_REFERENCE, inUnitRef);
            inUfv.setFieldValue(UnitField.UFV_CAS_TRANSACTION_REFERENCE, inTransactionId);
            HibernateApi.getInstance().saveOrUpdate(inUfv);
    }

    /**
     * True once any UCID event exists for the QC WA.
     */
    private static boolean isUnitIdentified(@NotNull Long inQcWaGkey) {
        return EcEvent.isAnyEventMatchingWaAndEventType(inQcWaGkey, "UCID");
    }

    /**
     * With one lift reference the fetch is ready at once. With a twin, it is ready only once the
     * other reference's QC WA has been identified. The exception is when no QC WA is found for the
     * other reference: that is logged and the fetch is treated as ready.
     */
    private boolean isRefReadyToReconcileQcFetch(String inTargetUnitRef, String[] inQcLiftRefsForTrans) {
        boolean hasTwin = inQcLiftRefsForTrans.length > 1;
        boolean isTwinIdentifiedAlready = false;
        if (hasTwin) {

            // Stays empty when every reference equals the target. No twin WA is then looked up, so
            // the not-found path above applies.
            String twinUnitRef = "";
            for (String aUnitRef : inQcLiftRefsForTrans) {
                if (!aUnitRef.equals(inTargetUnitRef)) {
                    twinUnitRef = aUnitRef;
                    break;
                }
            }

            WorkAssignment twinQcWa = twinUnitRef.isEmpty() ? null : getControlFinder().findWaFromEcEvents(twinUnitRef, WaMovePurposeEnum.QC_MOVE);
            WorkAssignment targetQcWa = inTargetUnitRef.isEmpty() ? null : getControlFinder().findWaFromEcEvents(inTargetUnitRef, WaMovePurposeEnum.QC_MOVE);

            if (twinQcWa == null) {
                LOGGER.error("isRefReadyToReconcileFTCH failed to find expected QC WA for other ref (" + twinUnitRef + ") to " + inTargetUnitRef + " in " + Arrays.toString(inQcLiftRefsForTrans));
                return true;
            }

            isTwinIdentifiedAlready = isUnitIdentified(twinQcWa.getWorkassignmentGkey());
            // Throws rather than returning false only when the target WA leads the twin and the
            // vessel-discharge setting applies, so the task waits for the twin.
            if (targetQcWa != null && targetQcWa.isWaTwinLeader(twinQcWa) &&
                !isTwinIdentifiedAlready &&
                getControlManager().shouldTaskHandlerSendVesselDischargeBento()) {
                LOGGER.warn ("isRefReadyToReconcileFTCH : Awaiting twin container " + twinUnitRef  + " identification.");
                throw new WorkflowCannotProceedException(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_CONTAINER_NOT_YET_IDENTIFIED, new Serializable[]{twinUnitRef});
            }
        }
        return !hasTwin || isTwinIdentifiedAlready;
    }

    /**
     * Refuses a unit reference that an earlier UCID or sub type 44 event, tied to a WA, already
     * used. Events with no WA gkey are skipped. The newest event with a WA decides whether the
     * message says "identified" or "reconciled".
     */
    private static void ensureUnitRefNotYetIdentified(@NotNull WorkAssignment inWorkAssignment,
                                                      @NotNull String inUnitRef) throws BizViolation {
        DomainQuery dqId = QueryUtils.createDomainQuery("EcEvent").addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
            .addDqPredicate(PredicateFactory.disjunction().add(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "UCID"))
                                .add(PredicateFactory.eq(ArgoField.ECEVENT_SUB_TYPE, 44L)))
            .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_GKEY));

        List<EcEvent> ecEvents = (List<EcEvent>)HibernateApi.getInstance().findEntitiesByDomainQuery(dqId);

        for (EcEvent ecEvent : ecEvents) {
            if (null == ecEvent.getEceventWorkAssignmentGkey()) {
                LOGGER.debug("allowing use of pre-existing " + ecEvent + " for identification of " + inWorkAssignment.describeWa());
            } else if ("UCID".equals(ecEvent.getEceventTypeDescription())) {
                throw new BizViolation(ControlPropertyKeys.WFTH_UNIT_REF_ALREADY_USED, null, null, null,
                                          new Object[]{inUnitRef, "identified", ecEvent.toString(), inWorkAssignment.describeWa()});
            } else {
                throw new BizViolation(ControlPropertyKeys.WFTH_UNIT_REF_ALREADY_USED, null, null, null,
                                          new Object[]{inUnitRef, "reconciled", ecEvent.toString(), inWorkAssignment.describeWa()});
            }
        }
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void processQcKnownCntrOnQc(
        @NotNull final WorkAssignment inWorkAssignment,
        final String inUnitRef,
        final String inTransactionId,
        @NotNull final Date inSourceTime) throws BizViolation {
        //nothing to do here really.
    }

    /**
     * Either throws so the task waits for identification, or rejects the WA from ACCEPTED and
     * returns normally. Callers must return after it.
     */
    private void throwToWaitForIdentificationOrCancelIfTimedOut(
        @NotNull final WorkAssignment inWorkAssignment,
        final String inUnitRef,
        final String inTransactionId,
        @NotNull final Date inSourceTime) throws BizViolation {

        final long timeoutSeconds = ControlConfig.CONTROL_QC_IDENTIFICATION_TIMEOUT.getValue(ContextHelper.getThreadUserContext());
        // The timeout applies only above 1 second; 0 or 1 means always wait. Example: with a
        // timeout of 120, the WA becomes a rejection candidate once now is at least source time +
        // 120000 ms.
        if (inSourceTime != null && timeoutSeconds > 1 && (new Date().getTime() >= (inSourceTime.getTime() + (timeoutSeconds * 1000)))) {
            final WorkInstruction wiOnQc = getWiOnQcWa(inWorkAssignment);
            // A WI already past PLANNED and not yet complete is never abandoned. The error is
            // shown and the task keeps waiting.
            if (wiOnQc != null && !wiOnQc.isWiMoveComplete() && (WiMoveStageEnum.PLANNED != wiOnQc.getWiMoveStage())) {
                LOGGER.warn("Not abandoning " + inWorkAssignment.getWorkassignmentStatusEnum().getName() + " " + ControlUtils.describeWaInclWi(inWorkAssignment) +
                    " unidentified within " + timeoutSeconds + " seconds, " + wiOnQc.describeWi() + " MoveStage = " + wiOnQc.getWiMoveStage().getName());
                // Not completing and alarming, but displaying error message.
                final String waErrorMsg =
                    ControlUtils.getMessage(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAIT_FOR_CONTAINER_IDENTIFICATION_TIMED_OUT, null);
                ControlUtils.setAsyncWaErrorDetails(inWorkAssignment.getWorkassignmentGkey(), waErrorMsg, ContextHelper.getThreadUserContext());
                throw new WorkflowCannotProceedException(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_CONTAINER_NOT_YET_IDENTIFIED, new Serializable[]{inUnitRef});
            }
            LOGGER.warn("Abandoning " + inWorkAssignment.getWorkassignmentStatusEnum().getName() + " " + ControlUtils.describeWaInclWi(inWorkAssignment) +
                " because it did not get identified within " + timeoutSeconds + " seconds");

            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.REJECTED);
            inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.QC_WA_IDENTIFICATION_TIMEOUT, null));
        } else {
            // Not completing and alarming, but displaying error message.
            final String waErrorMsg = ControlUtils.getMessage(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION, null);
            ControlUtils.setAsyncWaErrorDetails(inWorkAssignment.getWorkassignmentGkey(), waErrorMsg, ContextHelper.getThreadUserContext());
            throw new WorkflowCannotProceedException(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_CONTAINER_NOT_YET_IDENTIFIED, new Serializable[]{inUnitRef});
        }
    }

    /**
     * Completes the QC WA once the container leaves the QC. A WA without a WI is rejected rather
     * than completed.
     */
    @Override
    public void processQcKnownCntrOffQc(
        @NotNull final WorkAssignment inWorkAssignment,
        final String inUnitRef,
        final String inTransactionId,
        @NotNull final Date inSourceTime) throws BizViolation {

        final WorkInstruction wiOnQc = getWiOnQcWa(inWorkAssignment);
        if (wiOnQc == null) {
            LOGGER.error("processQcKnownCntrOffQc found no WIs for " + inWorkAssignment.getWorkassignmentStatusEnum().getName() + " " + inWorkAssignment.describeWa());
            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.REJECTED);
            inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.QC_WA_HAS_NO_WIS, null));
            return;
        }

        // Without identification, the task goes on only if the WI is in carry or later and the
        // last QCPL position is unknown or not on the vessel. Otherwise it waits, or rejects the
        // WA on timeout.
        if (!EcEvent.isAnyEventMatchingWaAndEventType(inWorkAssignment.getWorkassignmentGkey(), "UCID")) {
            final EciPosition currentPosition = getControlFinder().findLatestEcEventPosition(inWorkAssignment, "QCPL");
            if ((wiOnQc.getWiMoveStage() == WiMoveStageEnum.CARRY_READY) ||
                (wiOnQc.getWiMoveStage() == WiMoveStageEnum.CARRY_UNDERWAY) ||
                wiOnQc.isCarryOrPutComplete()) {
                if (currentPosition == null || !EciPosType.VESSEL.equals(currentPosition.getEciPosType())) {
                    LOGGER.warn("processQcKnownCntrOffQc proceeding with unidentified " + wiOnQc.getWiMoveStage().getName() + " " + wiOnQc.describeWi());
                } else {
                    throwToWaitForIdentificationOrCancelIfTimedOut(inWorkAssignment, inUnitRef, inTransactionId, inSourceTime);
                    return;
                }
            } else {
                throwToWaitForIdentificationOrCancelIfTimedOut(inWorkAssignment, inUnitRef, inTransactionId, inSourceTime);
                return;
            }
        }

        ensureQcWaWiOffQc(inWorkAssignment);

        // Completion uses ACCEPTED as the expected prior status.
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);
        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment, inUnitRef, inTransactionId, null, false, null, true);

        // Record the put time in the move history of a vessel load.
        if (WiMoveKindEnum.VeslLoad.equals(wiOnQc.getWiMoveKind())) {
            getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_PUT, inSourceTime);
        }
    }


}
