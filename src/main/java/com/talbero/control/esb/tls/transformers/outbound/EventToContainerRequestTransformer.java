/*
 * Turns entity-created bus events about a truck visit or a unit into lists of container add and
 * remove requests for an adapter. generateTlsRequest filters the event and passes its keys to
 * createContainerRequests. That method reloads the stored event inside a persistence transaction
 * and branches on its event kind: lane arrival, ITZ done, or bring-to-community. The static
 * helpers look up an earlier lane-arrival note, a related bin, a transfer position and the control
 * dispatcher. A BizViolation raised for one transaction is registered on the thread message
 * collector so the loop can go on, and any collected error is rethrown once the transaction ends.
 */
package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.SystemEventType;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.Request;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.atoms.TranStatusEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.NonStackBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base class calls generateTlsRequest; a null result means the event yields no requests.
 */
public class EventToContainerRequestTransformer extends AbstractRequestTransformer {

    @Override
    protected List<Request> generateTlsRequest(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext,
                                               @NotNull String inAdapterId,
                                               @NotNull BusEventTypeEnum inEventType) throws BizViolation {

        // Only creation events are handled; updates, deletes and other bus event types yield no
        // requests.
        if (!BusEventTypeEnum.DB_ENTITY_CREATED.equals(inEventType)) {
            return null;
        }
        //by default event is not tv related
        Long tvGkey = null;
        // At most one of tvGkey and unitGkey is set, chosen by the class the event applies to;
        // createContainerRequests asserts on the TV key only in the truck-visit branches.
        Long unitGkey = null;
        LogicalEntityEnum evtAppliedToClass = (LogicalEntityEnum) inBusEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS);
        if (LogicalEntityEnum.TV.equals((evtAppliedToClass))) {
            tvGkey = (Long) inBusEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY);
        } else if (LogicalEntityEnum.UNIT.equals(evtAppliedToClass)) {
            unitGkey = (Long) inBusEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY);
        } else {
            // Events on any class other than a truck visit or a unit are ignored.
            return null;
        }

        //main event
        Long evtGkey = ((Long) inBusEvent.getFieldValue(ServicesField.EVNT_GKEY));
        // The event's own gkey is needed because the event is reloaded inside the transaction to
        // find its event kind.
        assert evtGkey != null : "null Event gkey";
        return createContainerRequests(inUserContext, inAdapterId, evtGkey, tvGkey, unitGkey);

    }

    @Nullable
    private List<Request> createContainerRequests(@NotNull final UserContext inUserContext, @NotNull final String inAdapterId,
                                                  @NotNull final Long inEventGkey, @Nullable final Long inTvGkey, @Nullable final Long inUnitGkey) throws BizViolation {

        // All lookups and request building run in this callback so entities are hydrated within
        // one transaction. An event kind outside the three handled branches still leaves an empty
        // list as the result.
        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Event event = Event.hydrate(inEventGkey);
                assert event != null : "no Event details found for gkey " + inEventGkey;
                // Maps the stored event's external type id back to an EventEnum, which picks the
                // branch below.
                EventEnum eventEnum = SystemEventType.getEventEnumByExternalId(event.getEventTypeExternalId());
                assert eventEnum != null : "no EventEnum found for event gkey " + inEventGkey;
                List<Request> requests = new ArrayList<Request>();
                // The list is set as the result before any early return, so those returns still
                // produce an empty list rather than no result.
                setResult(requests);
                if (EventEnum.TV_ITZ_LANE_ARRIVAL.equals(eventEnum)) {
                    assert inTvGkey != null : "null TV gkey";
                    TruckVisitDetails tvDtls = TruckVisitDetails.hydrate(inTvGkey);
                    assert tvDtls != null : "no TV details found for gkey " + inTvGkey;
                    AbstractBin eventBin = getRelatedBinFromEvent(event);
                    //adding all receivals that are either not yet dropped with exchange area id matching
                    //or are not fetched or not picked by ITO.
                    Set<TruckTransaction> trans = tvDtls.getTvdtlsTruckTrans();
                    // A visit with no transactions produces no requests.
                    if (trans == null) {
                        return;
                    }
                    for (TruckTransaction tran : trans) {
                        // Each transaction gets its own try block, so a BizViolation on one
                        // container is recorded and the others are still processed.
                        try {
                            // doHere is true only when the transaction's exchange area equals the
                            // visit's next exchange area; a null area on the transaction makes it
                            // false.
                            boolean doHere = (tran.getTranExchangeAreaId() != null && tran.getTranExchangeAreaId().equals(tvDtls.getTvdtlsNextExchangeAreaId()));
                            boolean recvHere = (tran.isReceival() && doHere && tran.isUnderway() && !tran.wasHandled());
                            // Grouped as (receival not yet processed at the yard) or (delivery
                            // already handled), because && binds tighter than ||.
                            boolean onTruck = (tran.isReceival() && !tran.isTransactionProcessedAtYard() || (tran.isDelivery() && tran.wasHandled()));
                            if (recvHere || onTruck) {
                                UnitFacilityVisit ufv = tran.getTranUfv();
                                if(ufv != null){

                                    // For a container on this truck, any work assignment from
                                    // earlier work is cancelled and a remove request for its
                                    // earlier lane position is queued before the add request.
                                    // Without that, both the old and the new position could be
                                    // reported for the same container.
                                    LocPosition oldUnitPosition = null;
                                    // The earlier position comes from the note on the visit's
                                    // second-newest lane-arrival event; it may be null or empty.
                                    String oldUnitOpsPositionString = EventToContainerRequestTransformer.getPreviousArrivalExchangeLanePosition(tran);
                                    WorkInstruction wi = ufv.getNextWorkInstruction();
                                    if (wi != null ){
                                        WorkAssignment wa = wi.getWiCheWorkAssignment();
                                        if( null != wa ){
                                            LOGGER.debug("Found WA for a container on a redirected truck: " + wa.describeWa() + ". Attempting to cancel.");
                                            // Queues a cancel of the crane work assignment on the
                                            // next work instruction, passing Boolean.TRUE and a
                                            // fixed reason text.
                                            getControlDispatcher().enqueueCancelRequest(wa, Boolean.TRUE, "CHE hard-reset by the user");
                                        }
                                    }

                                    if(null != oldUnitOpsPositionString && !oldUnitOpsPositionString.isEmpty()){
                                        LOGGER.debug("Found an old position for container:" + oldUnitOpsPositionString);
                                        // TODO - would be best to get rid of magic string '-':
                                        if( oldUnitOpsPositionString.contains("-")){
                                            LOGGER.debug("Stripping position of prefixes");
                                            oldUnitOpsPositionString = oldUnitOpsPositionString.substring(oldUnitOpsPositionString.lastIndexOf('-') + 1);
                                        }

                                        String doorDirection = tran.getTranCtrDoorDirection() != null ? tran.getTranCtrDoorDirection().getKey() : null;
                                        // Builds a yard position in the thread's yard from the
                                        // stripped text, the container door direction if set, and
                                        // the unit's basic length. If the result is null, no
                                        // remove request is made.
                                        oldUnitPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), oldUnitOpsPositionString,
                                               doorDirection,
                                                ufv.getBasicLength(), true);

                                        if(null != oldUnitPosition){
                                            LOGGER.debug("Attempting to remove the container "  + ufv.getPrimaryEqId() + " from TLS if it was already sent.");
                                            addRemoveContainerRequest(inAdapterId, tvDtls, tran, requests, oldUnitPosition);
                                        }
                                    }


                                }

                                // The add request uses the truck visit's current position. It is
                                // made for each matching transaction, even when the transaction
                                // has no facility visit and the block above is skipped.
                                requests.add(createAddContainerRequest(tran.getTranUfv(), tvDtls.getTvdtlsPosition(), inAdapterId));
                            }
                        } catch (BizViolation inBizViolation) {
                            LOGGER.info(ExceptionUtils.getCaughtThrowableMessage(inBizViolation, "caught"));
                            // The violation is stored on the thread's collector; after the
                            // callback, hasError on the returned collector turns it into a thrown
                            // BizViolation.
                            MessageCollector ctxMC = ContextHelper.getThreadMessageCollector();
                            ctxMC.registerExceptions(inBizViolation);
                        }
                    }
                    if (!requests.isEmpty()) {
                        TlsTransformerUtils.logAtDebug(LOGGER, "Created %s for TV-gkey(%s)", Arrays.toString(requests.toArray()), inTvGkey);
                    }
                } else if (EventEnum.TV_ITZ_DONE.equals(eventEnum)) {
                    assert inTvGkey != null : "null TV gkey";
                    TruckVisitDetails tvDtls = TruckVisitDetails.hydrate(inTvGkey);
                    assert tvDtls != null : "no TV details found for gkey " + inTvGkey;
                    Set<TruckTransaction> trans = tvDtls.getTvdtlsTruckTrans();
                    // The bin related to the event, if any, decides the position used for each
                    // remove request in getTransferPosition.
                    AbstractBin eventBin = getRelatedBinFromEvent(event);
                    //adding all receivals that are not fetched or not picked by ITO.
                    if (trans == null) {
                        return;
                    }

                    for (TruckTransaction tran : trans) {
                        boolean doHere = (tran.getTranExchangeAreaId() != null && tran.getTranExchangeAreaId().equals(tvDtls.getTvdtlsNextExchangeAreaId()));
                        // A receival still underway and not handled, or a delivery already handled
                        // whose exchange area is not the visit's next one, means the container is
                        // still on the truck and must be removed from its transfer position.
                        boolean rcvlOnTruck = tran.isReceival() && tran.isUnderway() && !tran.wasHandled();
                        boolean dlvryOnTruck = tran.isDelivery() && tran.wasHandled() && !doHere;
                        if (rcvlOnTruck || dlvryOnTruck) {
                            UnitFacilityVisit ufv = tran.getTranUfv();
                            LocPosition position = getTransferPosition(tvDtls, eventBin, ufv);
                            addRemoveContainerRequest(inAdapterId, tvDtls, tran, requests, position);

                        }
                    }
                    if (!requests.isEmpty()) {
                        TlsTransformerUtils.logAtDebug(LOGGER, "Created %s for TV-gkey(%s)", Arrays.toString(requests.toArray()), inTvGkey);
                    }
                } else if (EventEnum.UNIT_BRING_TO_COMMUNITY.equals(eventEnum)) {
                    String cntrId = event.getEventAppliedToNaturalKey();
                    // Takes the latest truck transaction for the container number, passing CANCEL
                    // in the status array and null for the second argument.
                    TruckTransaction tran = TruckTransaction.findLatestTruckTransactionByCtrNbr(cntrId, null,
                            new TranStatusEnum[]{TranStatusEnum.CANCEL});
                    if (tran == null) {
                        LOGGER.info("UNIT_BRING_TO_COMMUNITY not processed due to missing TruckTransaction");
                        return;
                    }
                    // Only a receival that has not been handled is removed; deliveries and handled
                    // receivals end the callback with no requests.
                    boolean rcvlOnTruck = tran.isReceival() && !tran.wasHandled();
                    if (!rcvlOnTruck) {
                        LOGGER.info("UNIT_BRING_TO_COMMUNITY not processed because not a receival or already handled");
                        return;
                    }
                    TruckVisitDetails tvdtls = tran.getTranTruckVisit();
                    LOGGER.debug("UNIT_BRING_TO_COMMUNITY processing with tran = " + tran);
                    // The remove request uses the truck visit's own position, not a transfer
                    // position.
                    addRemoveContainerRequest(inAdapterId, tvdtls, tran, requests, tvdtls.getTvdtlsPosition());
                    if (!requests.isEmpty()) {
                        TlsTransformerUtils.logAtDebug(LOGGER, "Created %s for eqId(%s)", Arrays.toString(requests.toArray()), cntrId);
                    }
                }
            }
        };
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        // Errors registered in the callback, including those caught per transaction, surface here
        // as one BizViolation. Any requests built for other transactions are then discarded.
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        return (List<Request>) persistenceTemplate.getResult();
    }

    @Nullable
    private static String getPreviousArrivalExchangeLanePosition(@NotNull final TruckTransaction inTruckTransaction) {
        if (inTruckTransaction == null || inTruckTransaction.getTranTruckVisit() == null) {
            return null;
        }
        TruckVisitDetails truckVisitDetails = inTruckTransaction.getTranTruckVisit();

        Event event = getPreviousEvent(LogicalEntityEnum.TV.getKey(),truckVisitDetails.getCvdGkey(),EventEnum.TV_ITZ_LANE_ARRIVAL);
        if (event != null) {
            String eventNote = event.getEventNote();
            LOGGER.debug(String.format("Found a previous %s event with note: [%s].", EventEnum.TV_ITZ_LANE_ARRIVAL.getKey(), eventNote));
            return eventNote;
        }
        return null;
    }

    @Nullable
    private static Event getPreviousEvent(String inAppliedToClass, Long inAppliedToGkey, EventEnum inEventEnum) {

        EventType eventType = EventType.findEventType(inEventEnum.getId());
        if (eventType == null)
            return null;

        DomainQuery dqEvents = QueryUtils.createDomainQuery("Event")
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_CLASS, inAppliedToClass))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, inAppliedToGkey))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, eventType.getEvnttypeGkey()))
                .addDqOrdering(Ordering.desc(ServicesField.EVNT_GKEY));


        // SQL display is turned on only around this query and turned off right after it.
        LogUtils.setShowSql(true);
        List<Event> events = HibernateApi.getInstance().findEntitiesByDomainQuery(dqEvents);
        LogUtils.setShowSql(false);
        if (!events.isEmpty() && events.size() >= 2) {
            return events.get(1);
        }
        return null;
    }

    /**
     * Adds one remove request for the transaction's facility visit to the caller's list at the
     * given position. A BizViolation is registered on the thread collector instead of being
     * thrown, so the caller keeps going.
     */
    private void addRemoveContainerRequest(@NotNull String inAdapterId, @NotNull TruckVisitDetails inTvDtls,
                                           @NotNull TruckTransaction inTran, @NotNull List<Request> inOutRequests, @NotNull LocPosition inPosition) {
        try {
            UnitFacilityVisit ufv = inTran.getTranUfv();
            assert ufv != null : "UFV should always be on TruckTransaction";
            inOutRequests.add(createRemoveContainerRequest(ufv, inPosition, inTran, inAdapterId));
        } catch (BizViolation inBizViolation) {
            LOGGER.info(ExceptionUtils.getCaughtThrowableMessage(inBizViolation, "caught"));
            MessageCollector mc = ContextHelper.getThreadMessageCollector();
            assert mc != null : "Unexpected null for MessageCollector";
            mc.registerExceptions(inBizViolation);
        }
        // The debug line lists every request in the shared list so far, not only the one just
        // added.
        if (!inOutRequests.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Created %s for TV(%s), eqId(%s)", Arrays.toString(inOutRequests.toArray()), inTvDtls, inTran.getEqNbr()));
        }
    }

    /**
     * Picks where a container leaves the truck. With a related bin that is a non-stack block, or
     * with no thread yard, the unit's last yard position is used. With another bin and a yard, a
     * yard position is built from that bin with the truck position's orientation, the unit's basic
     * length and 1L. With no bin, the truck visit position is used.
     */
    private static LocPosition getTransferPosition(TruckVisitDetails inTvDtls, AbstractBin inEventBin, UnitFacilityVisit inUfv) {
        LocPosition position;
        Yard yard = ContextHelper.getThreadYard();
        if (yard == null) {
            TlsTransformerUtils.logAtWarn(LOGGER, "ContextHelper.getThreadYard resulted in null, taking TvdtlsPosition for transferPosition");
        }
        if (inEventBin != null) {
            // A missing yard only changes the result when a bin is present; with no bin the truck
            // visit position is returned either way.
            if (AbstractBin.isBinInstanceOf(inEventBin, NonStackBlock.class) || yard == null) {
                position = inUfv.getLastYardPosition();
            } else {
                position = LocPosition.createYardPosition(yard, inEventBin, inTvDtls.getTvdtlsPosition().getPosOrientation(), inUfv.getBasicLength(), 1L);
            }
        } else {
            position = inTvDtls.getTvdtlsPosition();
        }
        return position;
    }

    @Nullable
    private static AbstractBin getRelatedBinFromEvent(@NotNull Event inEvent){
        // Loads the related entity as an AbstractBin by the event's related gkey, or returns null
        // when the event has no related entity.
        return inEvent.getEvntRelatedEntityGkey() != null ? ((AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inEvent.getEvntRelatedEntityGkey())) : null;
    }


    @NotNull
    private static IControlDispatcher getControlDispatcher() {
        // The dispatcher is fetched from the bean registry by name on each call, not cached.
        return (IControlDispatcher) Roastery.getBean("controlDispatcher");
    }

    private static final Logger LOGGER = Logger.getLogger(EventToContainerRequestTransformer.class);
}
