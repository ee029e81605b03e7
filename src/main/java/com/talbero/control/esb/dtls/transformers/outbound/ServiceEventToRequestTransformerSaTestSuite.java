/*
 * Tests whether recorded service events make ServiceEventToRequestTransformer emit outbound
 * requests, and which request type it emits. Each test builds or resets yard test data inside
 * sessionForYard1111() calls. It records or edits an event, then calls generateEciMessages, which
 * runs the transformer and asserts how many messages came out. Values produced inside a session,
 * such as gkeys, positions and notes, are carried out through AtomicReference holders. That is
 * needed because the lambdas can only capture effectively final locals. Steps must run in the
 * order written, since later expectations depend on state that earlier sessions left in the data
 * and on the event.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.beans.dtls.ContainerAddRequest;
import com.talbero.control.beans.dtls.ContainerRemoveRequest;
import com.talbero.control.beans.dtls.RemoveSingleContainerInfo;
import com.talbero.control.beans.dtls.SingleContainerInfo;
import com.talbero.control.beans.dtls.TruckVisitCompleted;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsAutoMannedExchangeTestData;
import com.talbero.control.data.dtls.DtlsTruckDeliveryWithTvAndTranTestData;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.ServiceTestUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test cases for ServiceEventToRequestTransformer
 */
public class ServiceEventToRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {

    static {
        // Enable debug logging for the transformers under test
        Logger.getLogger(ServiceEventToRequestTransformer.class).setLevel(Level.DEBUG);
        // Runs once when the class loads, so debug output from both transformer classes is on
        // before any test method runs.
        Logger.getLogger(AbstractRequestTransformer.class).setLevel(Level.DEBUG);
    }

    /**
     * Constructor.
     */
    public ServiceEventToRequestTransformerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Test Arrive & Done Requests are sent and orderly.
     *
     * @throws BizViolation
     *      for data verification exception
     */
    public void testEventToTruckVisitCompleted() throws BizViolation {
        // The lambdas cannot assign these locals directly, so each holder is filled inside a
        // session and read afterwards when building the attribute map.
        final AtomicReference<Long> tvGkey = new AtomicReference<Long>();
        final AtomicReference<Long> evtGkey = new AtomicReference<Long>();
        final AtomicReference<LocPosition> tvPos = new AtomicReference<LocPosition>();
        // One map is reused for every generateEciMessages call in this test, and entries are
        // overwritten in place. The applied-to primary key set once below stays in the map for
        // every later call, including the done event.
        Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>(5);

        // The test data is fetched and reset inside its own session, and the instance is returned
        // so later sessions and assertions share the same object.
        DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) sessionForYard1111().invokeCallable(() -> {
            DtlsTruckDeliveryWithTvAndTranTestData testData = DtlsTruckDeliveryWithTvAndTranTestData.getTestData();
            testData.reset(); // We want a clean slate to start with
            return testData;
        }).throwIfError().getResult();

        sessionForYard1111().invokeRunnable(() -> {

            // The gate and its task setup come before the truck visit is created, and they are
            // committed in a separate session first.
            Gate gate = data.createTestGate();
            DtlsTruckDeliveryWithTvAndTranTestData.includeExcludeNecessaryTasks(gate);
            data.createTruckVisit();

        }).throwIfError();

        // Needs the truck visit from the previous session. One transaction is created and
        // submitted as done for the gate, and an ECS unit reference is set on the unit facility
        // visit.
        sessionForYard1111().invokeRunnable(() -> {
            TruckVisitDetails tvdtls = data.getTvdtls();
            TruckTransaction tran = data.createTransaction(tvdtls, 1);
            data.submitTransactionDoneForGate(tvdtls, tran);
            // set ecs Unit reference.
            data.getUfv().updateEcsUnitReference("set-by-other-event");
        }).throwIfError();

        // The fetch work instruction is marked as an imminent move and saved before the arrival
        // event is recorded, so that state exists when the event is generated.
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = data.getFetchWi();
            wi.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.IMMINENT_MOVE);
            HibernateApi.getInstance().save(wi);

            // The yard position is built from the origin lane position and stored in tvPos. The
            // later done event is then recorded at the same bin as the arrival.
            LocPosition yardPos = LocPosition.createYardPosition(data.getUyv().getUyvYard(), data.getOriginLsTzPos(), null, data.getUfv().getBasicLength(), true);
            tvPos.set(yardPos);

            TruckVisitDetails tvdtls = data.getTvdtls();
            tvdtls.setTvdtlsPosition(yardPos);
            // The exchange lane is looked up by the same id used for the position, and it must
            // have a yard stack before being attached to the truck visit.
            ExchangeLane lane = ExchangeLane.findById(data.getOriginLsTzPos());
            assertNotNull("Expect lane to be defined", lane);
            assertNotNull("Expect lane.yardStack to be defined", lane.getYardStack());
            tvdtls.setTvdtlsExchangeLane(lane);

            // The truck visit gkey goes into the attribute map as the applied-to primary key. The
            // recorded event's gkey is what the transformer is pointed at.
            tvGkey.set((Long) data.getTvGkey());
            ServicesManager serviceMgr = (ServicesManager) Roastery.getBean("servicesManager");
            // ##### Generate the Event #####
            evtGkey.set((Long) serviceMgr.recordEvent(EventType.resolveIEventType(EventEnum.TV_ITZ_LANE_ARRIVAL), "", null, null, tvdtls, null, null, yardPos.getPosBin()).getEventGKey());
        }).throwIfError();

        // #### Validate Request Generation ####
        // Direct test of the ECI message generator
        eventMap.put(ServicesField.EVNT_APPLIED_TO_CLASS, LogicalEntityEnum.TV);
        // With the attributes set to a truck visit arrival, the transformer is expected to produce
        // no requests at this point.
        eventMap.put(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, tvGkey.get());
        eventMap.put(ServicesField.EVNT_EVENT_TYPE, EventEnum.TV_ITZ_LANE_ARRIVAL);
        generateEciMessages(evtGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        sessionForYard1111().invokeRunnable(() -> {
            ServicesManager serviceMgr = (ServicesManager) Roastery.getBean("servicesManager");
            // ##### Generate the Event #####
            evtGkey.set((Long) serviceMgr.recordEvent(EventType.resolveIEventType(EventEnum.TV_ITZ_DONE), "", null, null, data.getTvdtls(), null, null, tvPos.get().getPosBin()).getEventGKey());
        }).throwIfError();

        // #### Validate Request Generation ####
        // Direct test of the ECI message generator
        eventMap.put(ServicesField.EVNT_APPLIED_TO_CLASS, LogicalEntityEnum.UNIT);
        // Only the class and event type change here, and the primary key from the arrival call is
        // still in the map. Applied to UNIT, the done event yields no request.
        eventMap.put(ServicesField.EVNT_EVENT_TYPE, EventEnum.TV_ITZ_DONE);
        generateEciMessages(evtGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        // The same done event applied to TV still yields no request, because the truck visit still
        // has an unhandled transaction.
        eventMap.put(ServicesField.EVNT_APPLIED_TO_CLASS, LogicalEntityEnum.TV);
        generateEciMessages(evtGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        // Marks the next unhandled transaction as handled, with next stage "outgate". That is the
        // change that lets the identical call below produce a request.
        sessionForYard1111().invokeRunnable(() -> {
            TruckTransaction toBeHandled = data.getTvdtls().getNextTransactionToBeHandled();
            assertNotNull("There should be an unhandled tran", toBeHandled);
            toBeHandled.setTranNextStageId("outgate");
            toBeHandled.setTranHandled(new Date());
        }).throwIfError();

        Collection<Map<String, Object>> reqList = generateEciMessages(evtGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 1);
        // The single request must be a TruckVisitCompleted carrying the truck id or license number
        // and the truck visit gkey.
        assertTruckVisitBase(assertProgressTruckVisitRequest(reqList.iterator().next(), TruckVisitCompleted.class),
                data.getTruckIdOrLicenseNbr(),
                tvGkey.get()
        );

        // Turning off automation for the origin block is the only change before the repeat call.
        // The same event is then expected to produce zero requests.
        sessionForYard1111().invokeRunnable(() -> DtlsControlTestUtils.setBlockAutomated(data.getOriginAscLsTzName(), false)).throwIfError();

        // Redo the event, show now there is 0 requests
        generateEciMessages(evtGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);
    }

    /**
     * Simulate a Position change from Manned Exchange to Auto Exchange, and make sure a request is generated
     *
     * @throws BizViolation
     *      for data verification exception
     */
    public void testMannedToAutoExchange() throws BizViolation {
        // These holders keep the gkey, applied-to class, applied-to key and note of the event
        // returned by the check-tool step, for use in the attribute maps.
        final AtomicReference<Long> checkToolEventGkey = new AtomicReference<Long>();
        final AtomicReference<LogicalEntityEnum> checkToolEventAppliesToClass = new AtomicReference<LogicalEntityEnum>();
        final AtomicReference<Long> checkToolEventAppliesToGkey = new AtomicReference<Long>();
        final AtomicReference<String> checkToolEventNote = new AtomicReference<String>();

        final DtlsAutoMannedExchangeTestData data = (DtlsAutoMannedExchangeTestData) sessionForYard1111().invokeCallable(() -> {
            // Moves, history and work queues are purged before the reset, so leftovers from other
            // tests cannot add work that changes the message count.
            ControlTestUtils.purgeMovesAndHistory();
            ControlTestUtils.purgeAllWorkQueues();
            DtlsAutoMannedExchangeTestData testData = DtlsAutoMannedExchangeTestData.getMannedToAutoTestData();
            testData.reset(); // We want a clean slate to start with
            // The work instruction is split at the exchange, then the unit is check-tooled to the
            // exchange position and door direction. The resulting event is the one fed to the
            // transformer.
            testData.splitWiAtExchange();
            Event event = testData.checkToolUfv(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR);
            assertNotNull(event);
            checkToolEventGkey.set(event.getEvntGkey());
            checkToolEventAppliesToClass.set(event.getEventAppliedToClass());
            checkToolEventAppliesToGkey.set(event.getEvntAppliedToPrimaryKey());
            checkToolEventNote.set(event.getEventNote());
            return testData;
        }).throwIfError().getResult();

        // #### Validate Request Generation ####
        // Direct test of the ECI message generator, before update
        Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>(2);
        // The first map has the gkey, class and key but no note, and it is expected to produce no
        // request.
        eventMap.put(ServicesField.EVNT_GKEY, checkToolEventGkey.get());
        eventMap.put(ServicesField.EVNT_APPLIED_TO_CLASS, checkToolEventAppliesToClass.get());
        eventMap.put(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, checkToolEventAppliesToGkey.get());
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        // Adding the event note is the only change from the previous call, and now exactly one
        // ContainerAddRequest is expected.
        eventMap.put(ServicesField.EVNT_NOTE, checkToolEventNote.get());
        Collection<Map<String, Object>> reqList = generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 1);
        ContainerAddRequest addReq = assertContainerAddRequest(reqList.iterator().next());
        List<SingleContainerInfo> sciList = assertContainerInfo(addReq.getContainerInformation(), 1);
        // The position must be a fixed stack slot at the exchange position parts. Its direction is
        // the exchange door converted to a cardinal direction.
        assertFixedStackSlotPosition(sciList.get(0).getPosition(), data.getUnitId(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null), false);
        // The container is identified by both the ECS unit reference and the unit id.
        assertContainerIdentification(sciList.get(0).getContainer(), data.getN4EcsUnitRef(), data.getUnitId());

        // Now with a non-auto-exchange
        sessionForYard1111().invokeRunnable(() -> {
            // Each block from here rewrites the prior value of the POS_NAME field change on the
            // same event, then re-runs the transformer with the note-bearing map. An alternate
            // exchange yard position yields 0 requests, a vessel position 1, null 0, a truck
            // position 1, "XYZ" 0, a generic yard position 1 and "Y-A-B-C-D" 0.
            assertTrue(ServiceTestUtils.updateEventFieldChangePriorValue(checkToolEventGkey.get(), UnitField.POS_NAME, LocPosition.createYardPosition(ContextHelper.getThreadYard(), DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS.format(), DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR.getKey(), data.getUfv().getBasicLength(), true).buildPosName()) );
        }).throwIfError();
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        // Now change it to be vessel
        sessionForYard1111().invokeRunnable(() -> {
            // A vessel position on a generic vessel visit is used as the prior value, and one add
            // request is expected.
            assertTrue(ServiceTestUtils.updateEventFieldChangePriorValue(checkToolEventGkey.get(), UnitField.POS_NAME, LocPosition.createVesselPosition(CarrierVisit.findOrCreateGenericCv(ContextHelper.getThreadComplex(), LocTypeEnum.VESSEL), "111111", null).buildPosName()));
        }).throwIfError();
        reqList = generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 1);
        assertContainerAddRequest(reqList.iterator().next());

        // Now change it to null
        sessionForYard1111().invokeRunnable(() -> {
            // A null prior position must produce no request.
            assertTrue(ServiceTestUtils.updateEventFieldChangePriorValue(checkToolEventGkey.get(), UnitField.POS_NAME, null));
        }).throwIfError();
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        // Now change it to Truck
        sessionForYard1111().invokeRunnable(() -> {
            // A truck position on a generic truck visit is used as the prior value, and one add
            // request is expected.
            assertTrue(ServiceTestUtils.updateEventFieldChangePriorValue(checkToolEventGkey.get(), UnitField.POS_NAME, LocPosition.createTruckPosition(CarrierVisit.findOrCreateGenericCv(ContextHelper.getThreadComplex(), LocTypeEnum.TRUCK), null, null).buildPosName()));
        }).throwIfError();
        reqList = generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 1);
        assertContainerAddRequest(reqList.iterator().next());

        // Now a bogus
        sessionForYard1111().invokeRunnable(() -> {
            // An arbitrary string as the prior position must produce no request.
            assertTrue(ServiceTestUtils.updateEventFieldChangePriorValue(checkToolEventGkey.get(), UnitField.POS_NAME, "XYZ"));
        }).throwIfError();
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        // Generic Yard Posn.
        sessionForYard1111().invokeRunnable(() -> {
            // A yard position with no slot or direction is used as the prior value, and one add
            // request is expected.
            assertTrue(ServiceTestUtils.updateEventFieldChangePriorValue(checkToolEventGkey.get(), UnitField.POS_NAME, LocPosition.createYardPosition(ContextHelper.getThreadYard(), null, null, data.getUfv().getBasicLength(), true).buildPosName()) );
        }).throwIfError();
        reqList = generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 1);
        assertContainerAddRequest(reqList.iterator().next());

        // Now a bogus
        sessionForYard1111().invokeRunnable(() -> {
            // A dash-separated string as the prior position must produce no request.
            assertTrue(ServiceTestUtils.updateEventFieldChangePriorValue(checkToolEventGkey.get(), UnitField.POS_NAME, "Y-A-B-C-D"));
        }).throwIfError();
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

    }


    /**
     * Simulate a Position change from Auto Exchange to Manned Exchange, and make sure a request is generated
     *
     * @throws BizViolation
     *      for data verification exception
     */
    public void testAutoToMannedExchange() throws BizViolation {
        // These holders keep the same four event values as in the manned-to-auto test.
        final AtomicReference<Long> checkToolEventGkey = new AtomicReference<Long>();
        final AtomicReference<LogicalEntityEnum> checkToolEventAppliesToClass = new AtomicReference<LogicalEntityEnum>();
        final AtomicReference<Long> checkToolEventAppliesToGkey = new AtomicReference<Long>();
        final AtomicReference<String> checkToolEventNote = new AtomicReference<String>();

        final DtlsAutoMannedExchangeTestData data = (DtlsAutoMannedExchangeTestData) sessionForYard1111().invokeCallable(() -> {
            // Moves, history and work queues are purged before the reset, as in the manned-to-auto
            // test.
            ControlTestUtils.purgeMovesAndHistory();
            ControlTestUtils.purgeAllWorkQueues();
            DtlsAutoMannedExchangeTestData testData = DtlsAutoMannedExchangeTestData.getAutoToMannedTestData();
            testData.reset(); // We want a clean slate to start with
            testData.splitWiAtExchange();
            // The unit is first moved manually onto the exchange position, then check-tooled to
            // the master position with the planned door. The event's prior position is therefore
            // the exchange and its new position is not.
            testData.moveUfvManually(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR);
            Event event = testData.checkToolUfv(DtlsAutoMannedExchangeTestData.MSTR_POS_PARTS, DtlsAutoMannedExchangeTestData.PLANNED_DOOR_DIR);
            assertNotNull(event);
            checkToolEventGkey.set(event.getEvntGkey());
            checkToolEventAppliesToClass.set(event.getEventAppliedToClass());
            checkToolEventAppliesToGkey.set(event.getEvntAppliedToPrimaryKey());
            checkToolEventNote.set(event.getEventNote());
            return testData;
        }).throwIfError().getResult();

        // #### Validate Request Generation ####
        // Direct test of the ECI message generator, before update
        Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>(2);
        // As in the other test, the map without the note is expected to yield no request.
        eventMap.put(ServicesField.EVNT_GKEY, checkToolEventGkey.get());
        eventMap.put(ServicesField.EVNT_APPLIED_TO_CLASS, checkToolEventAppliesToClass.get());
        eventMap.put(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, checkToolEventAppliesToGkey.get());
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        eventMap.put(ServicesField.EVNT_NOTE, checkToolEventNote.get());
        // With the note added, exactly one request is expected, and here it must be a
        // ContainerRemoveRequest.
        Collection<Map<String, Object>> reqList = generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 1);
        ContainerRemoveRequest removeReq = assertContainerRemoveRequest(reqList.iterator().next());
        List<RemoveSingleContainerInfo> rsciList = assertRemoveContainerInfo(removeReq.getContainerInfo(), 1);
        // The removed container's position is the exchange slot it left, with the exchange door
        // converted to a cardinal direction.
        assertFixedStackSlotPosition(rsciList.get(0).getPosition(), data.getUnitId(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null), false);
        // The ECS unit reference is passed as null and only the unit id is given, unlike the add
        // case.
        assertContainerIdentification(rsciList.get(0).getContainerID(), null, data.getUnitId());

        // Now with a non-auto-exchange
        sessionForYard1111().invokeRunnable(() -> {
            // Mirrors the manned-to-auto sequence, but rewrites the new value of the POS_NAME
            // field change. The expected counts are the same: alternate exchange 0, vessel 1, null
            // 0, truck 1, "XYZ" 0, generic yard 1 and "Y-A-B-C-D" 0.
            assertTrue(ServiceTestUtils.updateEventFieldChangeNewValue(checkToolEventGkey.get(), UnitField.POS_NAME, LocPosition.createYardPosition(ContextHelper.getThreadYard(), DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS.format(), DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR.getKey(), data.getUfv().getBasicLength(), true).buildPosName()) );
        }).throwIfError();
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        // Now change it to be vessel
        sessionForYard1111().invokeRunnable(() -> {
            // A vessel position is used as the new value, and one remove request is expected.
            assertTrue(ServiceTestUtils.updateEventFieldChangeNewValue(checkToolEventGkey.get(), UnitField.POS_NAME, LocPosition.createVesselPosition(CarrierVisit.findOrCreateGenericCv(ContextHelper.getThreadComplex(), LocTypeEnum.VESSEL), "111111", null).buildPosName()));
        }).throwIfError();
        reqList = generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 1);
        assertContainerRemoveRequest(reqList.iterator().next());

        // Now change it to null
        sessionForYard1111().invokeRunnable(() -> {
            // A null new position must produce no request.
            assertTrue(ServiceTestUtils.updateEventFieldChangeNewValue(checkToolEventGkey.get(), UnitField.POS_NAME, null));
        }).throwIfError();
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        // Now change it to Truck
        sessionForYard1111().invokeRunnable(() -> {
            // A truck position is used as the new value, and one remove request is expected.
            assertTrue(ServiceTestUtils.updateEventFieldChangeNewValue(checkToolEventGkey.get(), UnitField.POS_NAME, LocPosition.createTruckPosition(CarrierVisit.findOrCreateGenericCv(ContextHelper.getThreadComplex(), LocTypeEnum.TRUCK), null, null).buildPosName()));
        }).throwIfError();
        reqList = generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 1);
        assertContainerRemoveRequest(reqList.iterator().next());

        // Now a bogus
        sessionForYard1111().invokeRunnable(() -> {
            // An arbitrary string as the new position must produce no request.
            assertTrue(ServiceTestUtils.updateEventFieldChangeNewValue(checkToolEventGkey.get(), UnitField.POS_NAME, "XYZ"));
        }).throwIfError();
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

        // Generic Yard Posn.
        sessionForYard1111().invokeRunnable(() -> {
            // A generic yard position is used as the new value, and one remove request is
            // expected.
            assertTrue(ServiceTestUtils.updateEventFieldChangeNewValue(checkToolEventGkey.get(), UnitField.POS_NAME, LocPosition.createYardPosition(ContextHelper.getThreadYard(), null, null, data.getUfv().getBasicLength(), true).buildPosName()) );
        }).throwIfError();
        reqList = generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 1);
        assertContainerRemoveRequest(reqList.iterator().next());

        // Now a bogus
        sessionForYard1111().invokeRunnable(() -> {
            // A dash-separated string as the new position must produce no request.
            assertTrue(ServiceTestUtils.updateEventFieldChangeNewValue(checkToolEventGkey.get(), UnitField.POS_NAME, "Y-A-B-C-D"));
        }).throwIfError();

        // The final check expects zero requests after the dash-separated new value.
        generateEciMessages(checkToolEventGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, 0);

    }

    /*
     * Helper method for generating ECI messages based on input configuration. Validates that the expected result matches
     * with number of generated messages.
     */
    @Nullable
    protected Collection<Map<String, Object>> generateEciMessages(
            @NotNull Serializable inEventGkey, @NotNull BusEventTypeEnum inBusEventType,
            @Nullable Map<MetafieldId, Serializable> inAttributes, int inExpectedMsgCount) throws BizViolation {

        // Run transformation with Callback
        Collection<Map<String, Object>> generatedEciMessages =
                DtlsControlTestUtils.executeBusEventTransformer(
                        getTestUserContextAtYrd1111(),
                        new ServiceEventToRequestTransformer(),
                        inBusEventType,
                        "Event", ServicesField.EVNT_GKEY, inEventGkey,
                        inAttributes
                );

        // Assert message list is as expected
        assertEquals(inExpectedMsgCount, generatedEciMessages.size());
        // A new transformer is built on every call and run against the "Event" entity keyed by
        // EVNT_GKEY, and the count is asserted before anything is returned. When zero messages are
        // expected the method returns null, not an empty collection. Callers that iterate the
        // result therefore only do so after asking for at least one message.
        if (!generatedEciMessages.isEmpty()) {
            return generatedEciMessages;
        }
        // No messages generated
        return null;
    }
}
