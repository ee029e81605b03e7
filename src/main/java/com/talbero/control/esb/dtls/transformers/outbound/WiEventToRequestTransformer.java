/*
 * Turns WorkInstruction create, update and delete bus events into lists of DTLS requests: add,
 * update, cancel and complete container moves, container removals and truck visit creation.
 * generateDtlsRequest reads the event type and the changed fields, then hands off to one private
 * builder. Each builder that loads the WI or work queue does so inside its own PersistenceTemplate
 * transaction, throws a BizViolation if the callable reported errors, and reads the result only
 * after the call returns. Most paths decide relevance from whether the WI or its work queue has a
 * valid POW for DTLS and, for queues, whether it is active. A null return means the event produces
 * no requests, and for updates it lets the dispatcher go on to its next field check.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CancelContainerMoveRequest;
import com.talbero.control.beans.dtls.CompleteContainerMoveRequest;
import com.talbero.control.beans.dtls.PositionBase;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.TruckVisitCreated;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.ArgoYardUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inherits the POW lookup for a WI, the field-change test, the shared container-move, remove and
 * truck-visit builders and the position factory used here; this class chooses which of them to
 * call and in what order.
 */
public class WiEventToRequestTransformer extends AbstractRequestTransformer {

    /**
     * Events for other entities, or without a WI gkey, yield null at once. For updates the checks
     * run in a fixed order and the first one that yields a result wins: a move-stage change, then
     * a work queue set without a WQ pkey (handled as a new WI), then a change between two non-null
     * WQ pkeys, then any target or non-target field change. Event types other than created,
     * updated and deleted fall through to null.
     */
    @Override
    @Nullable
    protected List<Request> generateDtlsRequest(
            @NotNull final IBusEvent inBusEvent,
            @NotNull final UserContext inUserContext,
            @NotNull final String inAdapterId,
            @NotNull final BusEventTypeEnum inEventType) throws BizViolation {

        if (!"WorkInstruction".equals(inBusEvent.getPrimaryEntityName())) {
            return null;
        }
        final Long wiGkey = (Long) inBusEvent.getFieldValue(MovesField.WI_GKEY);
        if (wiGkey == null) {
            return null;
        }

        // The creation path loads the WI by gkey, so what it sends comes from the database rather
        // than from the event's field values.
        if (BusEventTypeEnum.DB_ENTITY_CREATED.getKey().equals(inBusEvent.getEventType())) {
            return createRequestsOnWiCreation(inUserContext, inAdapterId, wiGkey, inBusEvent);

        } else if (BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(inBusEvent.getEventType())) {
            // Only a move to CARRY_UNDERWAY or COMPLETE that actually yields a list returns here.
            // A null result, such as a stage change to another value or a completion in a WI
            // without a valid POW, falls through so the same event can still report a WQ or
            // target-field change.
            if (containsRelevantFieldChanges(MOVE_STAGE_FIELDS, inBusEvent)) {
                final List<Request> requests = createRequestsOnWiMoveStageChange(inUserContext, inAdapterId, wiGkey, inBusEvent);
                if (requests != null) {
                    return requests; // else check other fields below
                }
            }
            // A work queue field in the event with no WQ pkey field is treated like a fresh WI, so
            // the full creation path runs, including a possible truck visit request.
            if (inBusEvent.isFieldPresent(MovesField.WI_WORK_QUEUE)
                    && !inBusEvent.isFieldPresent(MovesField.WI_WQ_PKEY)) {
                return createRequestsOnWiCreation(inUserContext, inAdapterId, wiGkey, inBusEvent);
            }
            if (inBusEvent.isFieldPresent(MovesField.WI_WQ_PKEY)) {
                Long priorWqPkey = (Long)inBusEvent.getFieldPriorValue(MovesField.WI_WQ_PKEY);
                Long newWqPkey = (Long)inBusEvent.getFieldValue(MovesField.WI_WQ_PKEY);
                // Both pkeys must be present and differ: a WI gaining its first queue (prior null)
                // or losing it (new null) is logged and goes on to the field check below. The WQ
                // change path returns even an empty list, so when neither queue is known to DTLS
                // the field check is skipped.
                if (priorWqPkey != null && newWqPkey != null && !newWqPkey.equals(priorWqPkey)) {
                    return createContainerMoveWqChangeRequest(inUserContext, inAdapterId,
                            wiGkey, priorWqPkey, newWqPkey, inBusEvent);
                }
                else {
                    LOGGER.debug("priorWqPkey=" + priorWqPkey + ", newWqPkey=" + newWqPkey + " -- ignoring");
                }
            }
            // RELEVANT_UPDATE_FIELDS joins TARGET_FIELDS and NON_TARGET_FIELDS, so a suspend-state
            // or move-number change alone still leads to a full UpdateContainerMove.
            if (containsRelevantFieldChanges(RELEVANT_UPDATE_FIELDS, inBusEvent)) {
                return createUpdateContainerMoveRequest(inUserContext, inAdapterId, wiGkey, inBusEvent);
            }
            // else: no relevant fields updated
            LOGGER.debug("No relevant fields updated, ignoring event");
            return null;

        } else if (BusEventTypeEnum.DB_ENTITY_DELETED.getKey().equals(inBusEvent.getEventType())) {
            // On deletion the move stage and WQ pkey are read from the event's values rather than
            // by loading the WI; both must be present or the event is dropped.
            WiMoveStageEnum wiMoveStage = (WiMoveStageEnum) inBusEvent.getFieldValue(MovesField.WI_MOVE_STAGE);
            if (wiMoveStage == null) {
                LOGGER.warn("Did not find WI_MOVE_STAGE on DB_ENTITY_DELETED, ignoring event");
                return null;
            }
            Long wqPkey = (Long) inBusEvent.getFieldValue(MovesField.WI_WQ_PKEY);
            if (wqPkey == null) {
                LOGGER.info("Did not find WI_WQ_PKEY on DB_ENTITY_DELETED, ignoring event");
                return null;
            }
            return createCancelContainerMoveRequest(inUserContext, inAdapterId, wiGkey, wiMoveStage, wqPkey, inBusEvent);

        } // End else if (BusEventTypeEnum.DB_ENTITY_DELETED.getKey().equals(inBusEvent.getEventType()))

        return null;
    }

    /**
     * Builds up to two requests, in this order: a TruckVisitCreated progress request for a
     * qualifying gate move, then the AddContainerMove. A WI already past carry or put completion
     * yields null. If the WI has no valid POW for DTLS, the non-DTLS branch may instead return an
     * update for the follow-on WI.
     */
    @Nullable
    private List<Request> createRequestsOnWiCreation(@NotNull final UserContext inUserContext,
                                                     @NotNull final String inAdapterId,
                                                     @NotNull final Long inWiGkey,
                                                     @NotNull final IBusEvent inBusEvent) throws BizViolation {

        PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);

        if (pt.invokeCallable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            if (wi.isCarryOrPutComplete()) {
                LOGGER.debug("WI isCarryOrPutComplete() - irrelevant to createRequestsOnWiCreation()");
                return null;
            }
            List<Request> moveRequests = new ArrayList<>(2);
            // The POW check here is made on the WI through the inherited helper, whereas the
            // update and cancel paths check the work queue.
            if (getValidPowForDtls(wi) == null) {
                LOGGER.debug("getValidPowForDtls() == null inside createRequestsOnWiCreation()");
                return getRequestsForNewWiInNonDtlsPow(inUserContext, inAdapterId, inBusEvent, wi);
            }

            addTruckVisitRequestIfGateMove(wi, moveRequests);

            addAddContainerMoveRequest(inAdapterId, wi, moveRequests);

            return moveRequests;

        }).hasError()) {
            throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
        }

        // This must be called after the invokeCallable call above (i.e., commit must happen).
        return pt.getResult();
    }

    /**
     * Sends TruckVisitCreated at most once per truck visit. With a single gate-move WI on the
     * visit it is sent; with several, it is sent only when the first WI in the found list that has
     * a valid POW is this one. Example: WIs A (no POW), B (POW), C (POW): an event for B sends it,
     * events for A or C do not. If none has a valid POW nothing is sent.
     */
    private void addTruckVisitRequestIfGateMove(@NotNull final WorkInstruction inWi,
                                                @NotNull final List<Request> inRequests) {
        if (!inWi.isGateMove()) {
            return;
        }
        List<WorkInstruction> wisForTv = WorkInstruction.findGateMovesForTruckVisit(inWi.getWiTvGkey());
        if (wisForTv.isEmpty()) {
            LOGGER.debug("found no WIs for TV of " + inWi.describeWi() + " inside addTruckVisitRequestIfGateMove()");
            return;
        }
        boolean doSendCreated = wisForTv.size() == 1;
        if (!doSendCreated) {
            for (WorkInstruction tvWi : wisForTv) {
                if (getValidPowForDtls(tvWi) != null) {
                    doSendCreated = tvWi.getWiGkey().equals(inWi.getWiGkey());
                    break;
                }
            }
        }
        LOGGER.debug("found " + wisForTv.size() + " WIs for TV of " + inWi.describeWi()
                + " inside addTruckVisitRequestIfGateMove(); doSendCreated = " + doSendCreated);

        if (doSendCreated) {
            TruckVisitCreated tvCreated = new TruckVisitCreated();
            // The truck visit is loaded from the WI's truck visit gkey and its details are
            // downcast to TruckVisitDetails, whose own gkey keys the progress request.
            final CarrierVisit cv = CarrierVisit.hydrate(inWi.getWiTvGkey());
            assert cv != null : "CarrierVisit should be available";
            final TruckVisitDetails tvd = (TruckVisitDetails)HibernateApi.getInstance()
                    .downcast(cv.getCvCvd(), TruckVisitDetails.class);
            assert tvd != null : "CarrierVisit should contain TruckVisitDetails";
            populateTruckVisitBase(tvCreated, tvd);
            addRequestToList(inRequests, createProgressTruckVisitRequest(tvd.getCvdGkey(), tvCreated));
        }
    }

    /**
     * The basic request attributes carry "WI-" plus the WI gkey, e.g. "WI-4711" for gkey 4711. A
     * gate receive first updates the ECS unit reference for the WI's unit; a gate delivery gets a
     * truck position from the position factory, marked tentative, as the position override; any
     * other WI passes a null override. The request is appended to the caller's list.
     */
    private void addAddContainerMoveRequest(@NotNull final String inAdapterId,
                                            @NotNull final WorkInstruction inWi,
                                            @NotNull final List<Request> inRequests) throws BizViolation {
        final AddContainerMoveRequest addReq = new AddContainerMoveRequest();
        DtlsTransformerUtils.setBasicRequestAttributes(addReq, "WI-" + inWi.getWiGkey());
        PositionBase positionOverride = null;
        if (inWi.isGateReceive()) {
            // side effect to provide initial external unit reference to ECS for gate in
            DtlsTransformerUtils.updateEcsUnitReference(inWi.getWiUfv(), LOGGER);
        } else if (inWi.isGateDelivery()) {
            positionOverride = getPositionFactory().createTruckPosition(inWi);
            positionOverride.setTentative(true);
        }
        addReq.setContainerMove(createContainerMove(inAdapterId, inWi, null, positionOverride));
        addRequestToList(inRequests, addReq);
    }

    /**
     * Applies only to newly created WIs whose destination is an auto/manned exchange yard
     * position. A WI coming from the protected autostrad area is logged and ignored; otherwise the
     * update is built for the WI that follows this one, keyed by the follow-on WI's gkey but still
     * given this WI's creation event. Returns null when there is no follow-on WI.
     */
    @Nullable
    private List<Request> getRequestsForNewWiInNonDtlsPow(@NotNull final UserContext inUserContext,
                                                          @NotNull final String inAdapterId,
                                                          @NotNull final IBusEvent inBusEvent,
                                                          @NotNull final WorkInstruction inWi) throws BizViolation {
        // This method assumes that this is a completely new WI and getValidPowForDtls(wi) == null.

        if (!BusEventTypeEnum.DB_ENTITY_CREATED.getKey().equals(inBusEvent.getEventType())) {
            // This is also reached from the update branch when a work queue is set without a WQ
            // pkey; such updates get nothing here.
            return null;
        }
        final LocPosition toPos = inWi.getWiPosition();
        if (!toPos.isAutoMannedStradExchangeYardPosition()) {
            return null;
        }
        final LocPosition fromPos = inWi.getWiFromPosition();
        if (fromPos.isProtectedAutoStradYardPosition()) {
            LOGGER.warn("a new " + inWi.describeWi() + " is being created from the autostrad area to auto/manned exchange"
                    + ", but is ignored by createRequestsOnWiCreation() because getValidPowForDtls(wi) == null");
            return null;
        }

        final WorkInstruction nextWi = inWi.getNextWorkInstruction();
        if (nextWi == null) {
            LOGGER.info("a new " + inWi.describeWi() + " is being created into the autostrad area via auto/manned exchange"
                    + ", no follow-on move found to update");
            return null;
        }

        LOGGER.info("update for the follow-on " + nextWi.describeWi() + " will be sent on creation of the new " + inWi.describeWi()
                + " into auto/manned exchange");
        // The follow-on WI is loaded again by gkey in the separate PersistenceTemplate that
        // createUpdateContainerMoveRequest opens.
        return createUpdateContainerMoveRequest(inUserContext, inAdapterId, nextWi.getWiGkey(), inBusEvent);
    }

    /**
     * Filters in order: gate deliveries, WIs past carry or put completion, WIs without a work
     * queue and queues without a valid POW for DTLS all yield null. An inactive queue also yields
     * null, except for a vessel discharge event that passes isVesselDischargeBentoEvent, which
     * gets an AddContainerMove instead. Otherwise a single UpdateContainerMove built with
     * TARGET_FIELDS is returned.
     */
    private List<Request> createUpdateContainerMoveRequest(@NotNull final UserContext inUserContext,
                                                           @NotNull final String inAdapterId,
                                                           @NotNull final Long inWiGkey,
                                                           @NotNull final IBusEvent inBusEvent) throws BizViolation {

        PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);

        if (pt.invokeCallable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            if (wi.isGateDelivery()) {
                return null;
            }
            if (wi.isCarryOrPutComplete()) {
                LOGGER.debug("WI isCarryOrPutComplete() - irrelevant to createUpdateContainerMoveRequest()");
                return null;
            }
            WorkQueue wq = wi.getWiWorkQueue();
            if (wq == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found no WQ for " + wi.describeWi() + ", ignoring event");
                }
                return null;
            }
            if (DtlsTransformerUtils.getValidPowForDtls(wq) == null) {
                LOGGER.debug("getValidPowForDtls() == null - irrelevant to createUpdateContainerMoveRequest()");
                return null;
            }

            if (!Boolean.TRUE.equals(wq.getActive())) {
                // The WQ may have a valid POW for DTLS but not be active.
                // For a vessel discharge, an AddContainerMoveRequest is added in this case
                if (isVesselDischargeBentoEvent(inBusEvent, wi)) {
                    LOGGER.warn("Discharge from inactive WQ but ValidPowForDtls -- will proceed to create AddContainerMoveRequest");
                    List<Request> moveRequests = new ArrayList<>(1);
                    addAddContainerMoveRequest(inAdapterId, wi, moveRequests);
                    return moveRequests;
                }

                LOGGER.debug("WQ inactive - irrelevant to createUpdateContainerMoveRequest()");
                return null;
            }

            final Object newTwinWith = inBusEvent.getFieldValue(MovesField.WI_TWIN_WITH);
            final Object priorTwinWith = inBusEvent.getFieldPriorValue(MovesField.WI_TWIN_WITH);

            // A WI becoming untwinned (new value null) or twinned for the first time (prior null)
            // always proceeds; only a switch from one non-null partner to another is dropped when
            // the move kind is not in MOVE_KINDS_TWINNABLE_FOR_DTLS.
            if (newTwinWith != null) {
                // A change of twinning is ignored unless the move kind is twinnable for DTLS
                if (priorTwinWith != null && !newTwinWith.equals(priorTwinWith)
                        && !Arrays.asList(DtlsTargetFactory.MOVE_KINDS_TWINNABLE_FOR_DTLS).contains(wi.getWiMoveKind())) {
                    LOGGER.debug("change in WI twinning can only affect vessel loads -"
                            + " irrelevant to createUpdateContainerMoveRequest()");
                    return null;
                }
                LOGGER.debug("change in WI twinning from " + priorTwinWith + " to " + newTwinWith);
            }

            List<Request> moveRequests = new ArrayList<>(1);
            // The inherited four-argument overload gets the WI and the event; TARGET_FIELDS is
            // passed even when only a NON_TARGET_FIELDS change brought the event here.
            moveRequests.add(createUpdateContainerMoveRequest(inAdapterId, wi, inBusEvent, TARGET_FIELDS));
            return moveRequests;

        }).hasError()) {
            throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
        }

        // This must be called after the invokeCallable call above (i.e., commit must happen).
        return pt.getResult();
    }

    /**
     * Checks whether the event is a vessel discharge WI getting its first actual sequence
     * while its fetch QC has a QC transfer zone.
     */
    protected boolean isVesselDischargeBentoEvent(@NotNull final IBusEvent inBusEvent,
                                                  @NotNull final WorkInstruction inWi) throws BizViolation {
        // The method is protected and can be called on its own, so it checks the entity name again
        // instead of relying on generateDtlsRequest.
        if (!"WorkInstruction".equals(inBusEvent.getPrimaryEntityName())) {
            return false;
        }

        if (!inWi.isVesselDisch()) {
            return false;
        }

        // Check for new WiActualSequence
        if (inBusEvent.getFieldValue(MovesField.WI_ACTUAL_SEQUENCE) != null &&
                (
                        (inBusEvent.getFieldPriorValue(MovesField.WI_ACTUAL_SEQUENCE) == null)
                                || inBusEvent.getFieldPriorValue(MovesField.WI_ACTUAL_SEQUENCE).equals(0L))) {
            // Reached only when the actual sequence is new: a non-null value whose prior value was
            // null or 0L. For example prior 0, new 12 qualifies; prior 7, new 12 does not.
            String qcName = inWi.getMvhsFetchCheId();
            if (qcName == null) {
                LOGGER.info(String.format("No MvhsFetchCheId found for %s", inWi.describeWi()));
                return false;
            }

            // The yard utilities come from the Roastery bean registry. A null block key or a
            // BizViolation from the transfer zone lookup both count as no zone; the exception is
            // logged and the method returns false instead of throwing.
            ArgoYardUtils yardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
            try {
                // Check that a QC TZ exists for the qcName
                Serializable blockKey = yardUtils.getQcTransferZoneBlockGkey(qcName);
                if (blockKey != null) {
                    return true;
                }
            } catch (BizViolation inBizViolation) {
                // No QC TZ found
                LOGGER.info(String.format("No QC TZ found for %s: %s", qcName, inBizViolation));
            }
        }
        return false;
    }

    /**
     * Returns an empty list, without opening a transaction, when the stage taken from the deleted
     * event is already past carry or put. Otherwise the work queue named by the event's pkey must
     * exist, be active and have a valid POW for DTLS, else null. The cancel carries "WI-" plus the
     * gkey as its basic attribute and the bare gkey as the container move ID, e.g. "WI-4711" and
     * "4711".
     */
    private List<Request> createCancelContainerMoveRequest(@NotNull final UserContext inUserContext,
                                                           @NotNull final String inAdapterId,
                                                           @NotNull final Long inWiGkey,
                                                           @NotNull final WiMoveStageEnum inWiMoveStage,
                                                           @NotNull final Long inWqPkey,
                                                           @NotNull final ValueHolder inVh) throws BizViolation {
        // nothing to cancel once carry or put is complete,
        // but the work queue must be checked at run time

        if (WorkInstruction.isCarryOrPutCompleteStage(inWiMoveStage)) {
            return Collections.emptyList();
        }

        PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);

        if (pt.invokeCallable(() -> {
            // The yard key comes from the thread context, so the lookup uses the calling thread's
            // yard; the deleted WI itself is not loaded.
            WorkQueue wq = WorkQueue.findByPkey(ContextHelper.getThreadYardKey(), inWqPkey);
            if (wq == null) {
                LOGGER.warn("Could not find WQ with pkey " + inWqPkey + " inside createCancelContainerMoveRequest()");
                return null;
            }
            if (!Boolean.TRUE.equals(wq.getActive())) {
                LOGGER.debug(wq.toString() + " is inactive - irrelevant to createCancelContainerMoveRequest()");
                return null;
            }

            if (DtlsTransformerUtils.getValidPowForDtls(wq) == null) {
                LOGGER.debug("getValidPowForDtls() == null - irrelevant to createCancelContainerMoveRequest()");
                return null;
            }

            List<Request> moveRequests = new ArrayList<>(1);

            CancelContainerMoveRequest req = new CancelContainerMoveRequest();
            DtlsTransformerUtils.setBasicRequestAttributes(req, "WI-" + inWiGkey);
            req.setContainerMoveID(String.valueOf(inWiGkey));
            moveRequests.add(req);
            return moveRequests;

        }).hasError()) {
            throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
        }

        // This must be called after the invokeCallable call above (i.e., commit must happen).
        return pt.getResult();
    }

    /**
     * A queue counts as known to DTLS when it exists, is active and has a valid POW for DTLS.
     * Known to known gives an update, known to unknown a cancel, unknown to known an add, and
     * unknown to unknown an empty list rather than null. A WI past carry or put completion yields
     * null before either queue is looked up.
     */
    private List<Request> createContainerMoveWqChangeRequest(@NotNull final UserContext inUserContext,
                                                             @NotNull final String inAdapterId,
                                                             @NotNull final Long inWiGkey,
                                                             @NotNull final Long inPriorWqPkey,
                                                             @NotNull final Long inNewWqPkey,
                                                             @NotNull final ValueHolder inVh) throws BizViolation {

        PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);

        if (pt.invokeCallable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            if (wi.isCarryOrPutComplete()) {
                LOGGER.debug("WI isCarryOrPutComplete() - irrelevant to createContainerMoveWqChangeRequest()");
                return null;
            }
            WorkQueue priorWq = WorkQueue.findByPkey(ContextHelper.getThreadYardKey(), inPriorWqPkey);
            WorkQueue newWq = WorkQueue.findByPkey(ContextHelper.getThreadYardKey(), inNewWqPkey);

            boolean priorWqKnownToTls = priorWq != null && Boolean.TRUE.equals(priorWq.getActive())
                    && DtlsTransformerUtils.getValidPowForDtls(priorWq) != null;
            boolean newWqKnownToTls = newWq != null && Boolean.TRUE.equals(newWq.getActive())
                    && DtlsTransformerUtils.getValidPowForDtls(newWq) != null;
            LOGGER.info("createContainerMoveWqChangeRequest(): priorWqKnownToTls = " + priorWqKnownToTls
                    + ", newWqKnownToTls = " + newWqKnownToTls);

            List<Request> moveRequests = new ArrayList<>(1);

            if (priorWqKnownToTls) {
                if (newWqKnownToTls) {
                    moveRequests.add(createUpdateContainerMoveRequest(inAdapterId, wi, inVh, TARGET_FIELDS));
                } else {
                    // note: the new wq might be null
                    CancelContainerMoveRequest req = new CancelContainerMoveRequest();
                    DtlsTransformerUtils.setBasicRequestAttributes(req, "WI-" + inWiGkey);
                    // As on deletion, the cancel's move ID is the bare gkey while its basic
                    // attribute keeps the "WI-" prefix.
                    req.setContainerMoveID(String.valueOf(inWiGkey));
                    moveRequests.add(req);
                }
            } else if (newWqKnownToTls) {
                addAddContainerMoveRequest(inAdapterId, wi, moveRequests);
            }

            return moveRequests;

        }).hasError()) {
            throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
        }

        // This must be called after the invokeCallable call above (i.e., commit must happen).
        return pt.getResult();
    }

    /**
     * Reads the new move stage from the event without opening a transaction: CARRY_UNDERWAY goes
     * to the auto/manned exchange check and COMPLETE to the completion check. Any other stage
     * returns null so generateDtlsRequest continues with its remaining checks.
     */
    private List<Request> createRequestsOnWiMoveStageChange(@NotNull final UserContext inUserContext,
                                                            @NotNull final String inAdapterId,
                                                            @NotNull final Long inWiGkey,
                                                            @NotNull final ValueHolder inVh) throws BizViolation {

        WiMoveStageEnum vhMoveStage = (WiMoveStageEnum)inVh.getFieldValue(MovesField.WI_MOVE_STAGE);
        if (vhMoveStage == WiMoveStageEnum.CARRY_UNDERWAY) {
            return createAutoMannedExchangeContainerRequest(inUserContext, inAdapterId, inWiGkey, inVh);

        } else if (vhMoveStage == WiMoveStageEnum.COMPLETE) {
            return createCompleteContainerMoveRequest(inUserContext, inAdapterId, inWiGkey, inVh);
        }

        LOGGER.debug("WI is not becoming CARRY_UNDERWAY or COMPLETE - irrelevant to createRequestsOnWiMoveStageChange()");
        return null;
    }

    /**
     * Yields a container remove request for the WI's unit at its from position only when a manned
     * CHE lifts it from an auto/manned exchange yard position: the WI needs a CHE work assignment,
     * the assigned CHE must not be an autostrad, and the from position must be an exchange
     * position. Each failed check returns null.
     */
    private List<Request> createAutoMannedExchangeContainerRequest(@NotNull final UserContext inUserContext,
                                                                   @NotNull final String inAdapterId,
                                                                   @NotNull final Long inWiGkey,
                                                                   @NotNull final ValueHolder inVh) throws BizViolation {

        PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);

        if (pt.invokeCallable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            WiMoveStageEnum vhMoveStage = (WiMoveStageEnum)inVh.getFieldValue(MovesField.WI_MOVE_STAGE);

            if(wi.getWiCheWorkAssignment() == null){
                LOGGER.warn("WiCheWorkAssignment() null - irrelevant to createAutoMannedExchangeContainerRequest()");
                return null;
            }

            // The CHE tested here comes from the work assignment, unlike the completion path,
            // which tests the carry CHE.
            if (wi.getWiCheWorkAssignment().getWorkassignmentChe().isAutoStrad()) {
                LOGGER.debug("Lift by an autostrad - irrelevant to createAutoMannedExchangeContainerRequest()");
                return null;
            }

            if (!wi.getWiFromPosition().isAutoMannedStradExchangeYardPosition()) {
                LOGGER.debug("Not a lift from auto/manned exchange - irrelevant to createAutoMannedExchangeContainerRequest()");
                return null;
            }

            LOGGER.debug("Unit lifted from auto/manned exchange by a manned CHE");
            List<Request> moveRequests = new ArrayList<>(1);
            moveRequests.add(createContainerRemoveRequest(wi.getWiUfv(), wi.getWiFromPosition()));
            return moveRequests;

        }).hasError()) {
            throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
        }

        // This must be called after the invokeCallable call above (i.e., commit must happen).
        return pt.getResult();
    }

    /**
     * Requires a valid POW for DTLS on the WI and skips moves whose carry CHE is an autostrad. A
     * WI with no carry CHE also passes, matching the log's wording of completion by a manned CHE
     * or the user. The request carries "WI-" plus the gkey as its basic attribute and the bare
     * gkey as the container move ID.
     */
    private List<Request> createCompleteContainerMoveRequest(@NotNull final UserContext inUserContext,
                                                             @NotNull final String inAdapterId,
                                                             @NotNull final Long inWiGkey,
                                                             @NotNull final ValueHolder inVh) throws BizViolation {

        PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);

        if (pt.invokeCallable(() -> {

            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            if (getValidPowForDtls(wi) == null) {
                LOGGER.debug("getValidPowForDtls() == null - irrelevant to createCompleteContainerMoveRequest()");
                return null;
            }

            if (wi.getMvhsCarryChe() != null && wi.getMvhsCarryChe().isAutoStrad()) {
                LOGGER.debug("carry CHE is an autostrad - irrelevant to createCompleteContainerMoveRequest()");
                return null;
            }

            LOGGER.info(wi.describeWi() + " is being completed by a manned CHE or the user");

            List<Request> moveRequests = new ArrayList<>(1);
            CompleteContainerMoveRequest complReq = new CompleteContainerMoveRequest();
            DtlsTransformerUtils.setBasicRequestAttributes(complReq, "WI-" + wi.getWiGkey());
            complReq.setContainerMoveID(String.valueOf(inWiGkey));
            moveRequests.add(complReq);
            return moveRequests;

        }).hasError()) {
            throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
        }

        // This must be called after the invokeCallable call above (i.e., commit must happen).
        return pt.getResult();
    }

    /* =======
     * Fields
     * ====== */

    /** These fields on a DB_ENTITY_UPDATED WorkInstruction bus event have an effect on what is sent to ECS in an
     * UpdateContainerMove request.
     */
    private static final MetafieldId[] TARGET_FIELDS = {
            MovesField.WI_POSITION,
            MovesField.WI_DOOR_DIRECTION,
            MovesField.WI_ACTUAL_SEQUENCE,
            MovesField.WI_SEQUENCE,
            MovesField.WI_TWIN_WITH,
            MovesField.WI_NOMINATED_CHE,
    };

    /** A change of any of these fields also leads to an UpdateContainerMove request on a DB_ENTITY_UPDATED event.
     */
    private static final MetafieldId[] NON_TARGET_FIELDS = {
            MovesField.WI_SUSPEND_STATE,
            MovesField.WI_MOVE_NUMBER,
    };

    /**
     * A one-element array so the move-stage test can use the same containsRelevantFieldChanges
     * call as the wider field set.
     */
    private static final MetafieldId[] MOVE_STAGE_FIELDS = {
            MovesField.WI_MOVE_STAGE
    };

    /**
     * Static fields initialize in textual order, so this must stay below TARGET_FIELDS and
     * NON_TARGET_FIELDS; placed above them it would see both arrays still null.
     */
    private static final MetafieldId[] RELEVANT_UPDATE_FIELDS = MetafieldUtils.concatArrays(
            TARGET_FIELDS, NON_TARGET_FIELDS);

    /**
     * Declared last but only read inside methods, which run after class initialization has
     * assigned it.
     */
    private static final Logger LOGGER = Logger.getLogger(WiEventToRequestTransformer.class);

}
