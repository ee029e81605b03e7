/*
 * Tests how quay crane commands and orders pass between the emulated AutoDb side and the control
 * layer. Each test emulates QC command inserts or updates, sends EC events or facade calls, and
 * then checks either the qc_orders maps caught by the emulation or the bus events taken from
 * future-event queues. The order maps come through `_eciOrdersReceived`, which `setUp` connects to
 * a collecting order processor before the superclass setup runs. Most tests share one sequence:
 * skip check, test data reset inside a Hibernate session, command insert, then one queue poll for
 * each order expected.
 */
package com.talbero.control.esb.autodb;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.IEciEmulationOrderProcessor;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.esb.autodb.transformers.WaEventToAutoDbOrdersTransformer;
import com.talbero.control.esb.autodb.util.DoorDirectionUtil;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SA tests for quay crane ECI order and event handling
 *
 */
public class QcEciUnitSaTestSuite extends AutomationEciEmulationTestCase {

	/**
	 * Passed to every skip check, and set to DEBUG in setUp.
	 */
	private static final Logger LOGGER = Logger.getLogger(QcEciUnitSaTestSuite.class);
	/**
	 * Assertion messages shared by the bus-event checks below.
	 */
	private static final String TIMEOUT_WHILE_WAITING_FOR_EVENT = "timeout while waiting for event";
	private static final String WRONG_MESSAGE_TYPE = "wrong message type";
	private static final String WRONG_ORIGIN_POSITION = "wrong origin position";

	/**
	 * Timeout for every blocking poll, on both the order queue and the bus-event queues. A test
	 * that polls twice in a row can wait up to 600 seconds before it fails.
	 */
	private static final int MAX_WAIT_TIME = 300; //in Seconds

	/**
	 * Set only in setUp after the superclass setup, so it stays null when setUp returns early
	 * because no adapter types are configured.
	 */
	private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
	/**
	 * Unbounded FIFO that the collecting processor fills with each qc_orders message map. Each
	 * poll takes the oldest map, so an order a step leaves unread is returned to the next step's
	 * poll instead of the order that step expects.
	 */
	private final BlockingQueue<Map<String, Object>> _eciOrdersReceived = new LinkedBlockingQueue<Map<String, Object>>();
	/**
	 * Declared as the plain discharge data type but filled from the on-AGV variant's defaults;
	 * tests call reset on it before using it.
	 */
	private final BasicVesselDschJobTestData _dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
	/**
	 * Load-side data, reset through resetTestData before each test that uses it.
	 */
	private final BasicVesselLoadJobTestData _loadTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

	/**
	 * Passes the test name on to the emulation test case.
	 */
	public QcEciUnitSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Discharge command: the first order must carry NO, a TROK event must bring an order with YES,
	 * and a TRNO event must bring NO again. Each assert reads exactly one order, so the steps must
	 * stay in this order.
	 */
	public void testDischargeTransferAllowedSaTestSuite() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {return;}

		// The reset needs an open session, so resetTestData wraps it in start and end calls.
		resetTestData(_dischTestData);

		//Initial command
		insertQcDischCommand();
		// The order that answers the insert; blocks up to 300 seconds and fails the test if
		// nothing arrives.
		Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();

		// The work assignment key from QCORD_WAREF, which registerEcEvent later uses to rehydrate
		// the assignment for each event.
		Long qcWaGkey = getFetchWa(orderMap);

		// Transfer allowed is N
		assertTransferAllowedStatus(false, orderMap);

		// send event for YES
		registerTransferAllowedUpdateEcEvent(true, qcWaGkey, _dischTestData.getQcRefId());

		//verify Y transfer allowed automatic update event
		assertTransferAllowedStatus(true, getNextEciOrderUpdateMessageMap());

		// send event for NO (again)
		registerTransferAllowedUpdateEcEvent(false, qcWaGkey, _dischTestData.getQcRefId());

		//verify N transfer allowed automatic update event (again)
		assertTransferAllowedStatus(false, getNextEciOrderUpdateMessageMap());
	}



	/**
	 * Same YES/NO round trip as the discharge test, but for a load command, which carries the unit
	 * id and uses the put CHE.
	 */
	public void testLoadTransferAllowedSaTestSuite() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
			return;
		}

		// Load data must be reset before the insert, because the command is built from its fields.
		resetTestData(_loadTestData);

		// Initial command
		insertQcLoadCommand();

		// The initial order is checked for NO before the work assignment ref is read from it.
		Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();

		// verify N transfer allowed
		assertTransferAllowedStatus(false, orderMap);

		// Fails here if QCORD_WAREF is not a Number.
		Long qcWaGkey = getFetchWa(orderMap);

		// send event for YES
		registerTransferAllowedUpdateEcEvent(true, qcWaGkey, _loadTestData.getQcRefId());

		// verify Y transfer allowed automatic update event
		assertTransferAllowedStatus(true, getNextEciOrderUpdateMessageMap());

		// send event for NO
		registerTransferAllowedUpdateEcEvent(false, qcWaGkey, _loadTestData.getQcRefId());

		// verify N transfer allowed automatic update event
		assertTransferAllowedStatus(false, getNextEciOrderUpdateMessageMap());
	}

	/**
	 * Switches transfer allowed through three routes in turn: validateAndRecordUnitTransferAllowed
	 * for YES, a direct TRNO EC event for NO, then setUnitTransferAllowedFlag for YES again. Each
	 * route must publish one new order.
	 */
	public void testTransferAllowedFromFacadeApi() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
			return;
		}

		// Reset before the insert so the order maps start from the initial NO state.
		resetTestData(_loadTestData);

		// Initial command
		insertQcLoadCommand();

		// The first order comes from the insert itself, not from any transfer-allowed change.
		Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();

		// verify N transfer allowed
		assertTransferAllowedStatus(false, orderMap);

		// The facade calls take the unit facility visit key, so a null key ends the test here.
		Long ufvGkey = (Long)_loadTestData.getUfvGkey();
		if (ufvGkey == null) {
			fail("UFV gkey is null");
		}
		// This one collector serves both facade calls, so the second hasError check also counts
		// errors left from the first call.
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		// Uses single lift mode and the admin context at the yard; the return value must be TRUE
		// and must also show as YES in the next order.
		Boolean transferAllowed = getControlBizFacade().validateAndRecordUnitTransferAllowed(
				getAdminUserContextAtYrd1111(), mc, _loadTestData.getQcRefId(), ufvGkey, EciCraneLiftMode.SINGLE);
		assertTrue("Transfer allowed should be true", transferAllowed);
		assertTrue("Message collector has errors", !mc.hasError());
		// The facade call alone must publish a new order carrying YES.
		assertTransferAllowedStatus(true, getNextEciOrderUpdateMessageMap());

		//Get the work assignment gkey for the qcRefId
		startHibernateAtYard1111();
		// Looks up the work assignment by the QC ref id instead of reading QCORD_WAREF as the
		// other tests do.
		WorkAssignment workAssignment = getControlFinder().findWorkAssignment(_loadTestData.getQcRefId());
		assert(workAssignment != null);

		// send event for NO
		registerEcEvent("TRNO", workAssignment.getWorkassignmentGkey(), _loadTestData.getQcRefId());
		// Closes the session opened for the finder lookup.
		endHibernate();

		// verify N transfer allowed automatic update event
		assertTransferAllowedStatus(false, getNextEciOrderUpdateMessageMap());

		// set transfer allowed flag
		transferAllowed = getControlBizFacade().setUnitTransferAllowedFlag(getAdminUserContextAtYrd1111(), mc,
				_loadTestData.getQcRefId(), ufvGkey);
		// The return of setUnitTransferAllowedFlag must be TRUE, and the next order must switch
		// back to YES.
		assertTrue("Transfer allowed should be true", transferAllowed);
		assertTrue("Message collector has errors", !mc.hasError());

		// verify Y transfer allowed
		assertTransferAllowedStatus(true, getNextEciOrderUpdateMessageMap());
	}


	/**
	 * Checks that the container-identified bus event for a load carries the main trolley position
	 * as the unit's current position.
	 */
	public void testLoadIdentifiedBusEventHasCurrentPos() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
			return;
		}

		// Registered before the command insert, so a matching event published at any later point
		// is queued instead of missed.
		final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
				getTestComponent(),
				new BusEventMatcher(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName()));

		// Load data is reset after the bus-event queue is registered.
		resetTestData(_loadTestData);

		//insert a "load" command
		insertQcLoadCommand();
		// The insert's order is taken and dropped so it does not stay queued in
		// `_eciOrdersReceived`.
		getNextEciOrderUpdateMessageMap();

		//send qcas message: container identified
		IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker)PortalApplicationContext.getBean("eciServiceInvoker");
		// Arguments in order: request type, ECI user context, QC transaction id as a string, QC
		// ref id, put CHE name, unit id, then 20 and null.
		eciServiceInvoker.enqueueQcasServiceRequest(
				"ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED",
				getEciUserContext(),
				String.valueOf(_loadTestData.getQcTransId()),
				_loadTestData.getQcRefId(),
				_loadTestData.getPutCheName(),
				_loadTestData.getUnitId(),
				20,
				null);

		//wait for event and check id geometry
		final IBusEvent foundQcContainerIdentifiedEvent = busEventQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, foundQcContainerIdentifiedEvent);
		assertEquals(WRONG_MESSAGE_TYPE,  BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName(), foundQcContainerIdentifiedEvent.getEventType());

		// The field must hold an EciPosition whose formatted text equals the test data's main
		// trolley position.
		final Object eciCurrentPositionEciPositionObject = foundQcContainerIdentifiedEvent.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
		assertTrue(eciCurrentPositionEciPositionObject instanceof EciPosition);
		assertEquals("wrong current position", _loadTestData.getAutoDbPosQcMainTrolley(), ((EciPosition)eciCurrentPositionEciPositionObject).getFormattedPosition());
	}

	/**
	 * Checks that the origin position appears both on the insert event (unidentified handled) and
	 * on the update event (container handled).
	 */
	public void testQcCommandInsertAndUpdatesContainsOriginPosition() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
			return;
		}

		// setUp enables workflows before every test, so this test turns them off again.
		AutomationTestUtils.disableWorkFlows();
		resetTestData(_dischTestData);
		// The bus-event message types this test expects, kept in variables for the matcher and the
		// assertions.
		final String expectedEventBusMessageType = BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName();
		final String qcContainerHandledBusMessageType = BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName();
		// One queue matches both event types, so the first poll is expected to return the
		// unidentified-handled event and not the container-handled one.
		final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
				getTestComponent(),
				new BusEventMatcher(expectedEventBusMessageType, qcContainerHandledBusMessageType));

		// The helper may return null, which the next assert rejects; the key is needed for the
		// later update.
		final Long qcCommandGkey = insertQcDischCommand();
		assertNotNull(qcCommandGkey);

		// The first matching event must be the insert's unidentified-handled event.
		IBusEvent qcUnidentifiedHandledInsertEvent = busEventQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcUnidentifiedHandledInsertEvent);
		assertEquals(WRONG_MESSAGE_TYPE,  expectedEventBusMessageType, qcUnidentifiedHandledInsertEvent.getEventType());

		// The origin position on the insert event must match the test data's ECS-format origin.
		Object eciUnitOriginPositionObject = qcUnidentifiedHandledInsertEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
		assertTrue(eciUnitOriginPositionObject instanceof EciPosition);
		assertEquals(WRONG_ORIGIN_POSITION, _dischTestData.getOriginPositionEcsFormat(), ((EciPosition)eciUnitOriginPositionObject).getFormattedPosition());

		// Drops any events still queued from the insert, so the next poll sees only events that
		// arrive later.
		busEventQueue.clear();

		//emulate that the QC starts working on the command
		final Map<String, Object> fieldsToUpdate = new HashMap<String, Object>(2);
		// Main trolley as the last location and the origin as the current location.
		fieldsToUpdate.put("QCCOM_CONTAINERLASTLOCATION", _dischTestData.getAutoDbPosQcMainTrolley());
		fieldsToUpdate.put("QCCOM_CONTAINERCURRLOCATION", _dischTestData.getOriginPositionEcsFormat());
		sleep(5); //short pause before updating the command
		updateQcCommand(qcCommandGkey, fieldsToUpdate);

		// The first event after the clear must be the update's container-handled event.
		IBusEvent qcContainerHandledUpdateEvent = busEventQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcContainerHandledUpdateEvent);
		assertEquals(WRONG_MESSAGE_TYPE,  qcContainerHandledBusMessageType, qcContainerHandledUpdateEvent.getEventType());

		// After the update, the event must still report the same ECS-format origin as the insert
		// did.
		Object eciUnitOriginPositionObject2 = qcContainerHandledUpdateEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
		assertTrue(eciUnitOriginPositionObject2 instanceof EciPosition);
		assertEquals(WRONG_ORIGIN_POSITION, _dischTestData.getOriginPositionEcsFormat(), ((EciPosition)eciUnitOriginPositionObject2).getFormattedPosition());
	}


	/**
	 * Checks that completing an unidentified discharge command publishes both a container-handled
	 * event and an order-completed event.
	 */
	public void testUnidentifiedCntrMovePublishesOrderComplMsg() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
			return;
		}

		// setUp turns workflows on for every test, so this test turns them off again.
		AutomationTestUtils.disableWorkFlows();
		resetTestData(_dischTestData);
		// Overrides the apron position before the insert; the completion update below sends it as
		// the container's current location.
		_dischTestData.setAutoDbPosApron("QCSTACK.QC102.C");

		// One test component provides all three event queues created in this test.
		final MuleTestComponent eventBusTestComponent = getTestComponent();
		final BlockingQueue<IBusEvent> qcUnidentifiedHandledEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
				eventBusTestComponent,
				new BusEventMatcher(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName()));

		// Insert the discharge command; the key it returns is needed for the completion update.
		final Long qcCommandGkey = insertQcDischCommand();

		assertNotNull(qcCommandGkey);

		// The unidentified-handled event from the insert, waited for up to 300 seconds.
		IBusEvent qcUnidentifiedHandledEvent = qcUnidentifiedHandledEventQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
		// The two later queues are created from the same component only after this detach.
		eventBusTestComponent.setEventCallback(null); //detach the callback right after the first event
		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcUnidentifiedHandledEvent);
		assertEquals(WRONG_MESSAGE_TYPE,  BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName(), qcUnidentifiedHandledEvent.getEventType());

		// Like the previous test, the insert event must carry the ECS-format origin.
		Object eciUnitOriginPositionObject = qcUnidentifiedHandledEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
		assertTrue(eciUnitOriginPositionObject instanceof EciPosition);
		assertEquals(WRONG_ORIGIN_POSITION, _dischTestData.getOriginPositionEcsFormat(), ((EciPosition)eciUnitOriginPositionObject).getFormattedPosition());

		// Registered before the completion update so its events are caught.
		final BlockingQueue<IBusEvent> qcContainerHandledEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
				eventBusTestComponent,
				new BusEventMatcher(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName())
		);
		// A separate queue for order completion, so the two events can be checked independently of
		// their arrival order.
		final BlockingQueue<IBusEvent> qcOrderCompletedEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
				eventBusTestComponent,
				new BusEventMatcher(BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName())
		);

		//emulate that the QC finished the command
		final Map<String, Object> fieldsToUpdate = new HashMap<String, Object>(3);
		// Completion update: main trolley as the last location, the overridden apron as the
		// current location, and status COMPLETE.
		fieldsToUpdate.put("QCCOM_CONTAINERLASTLOCATION", _dischTestData.getAutoDbPosQcMainTrolley());
		fieldsToUpdate.put("QCCOM_CONTAINERCURRLOCATION", _dischTestData.getAutoDbPosApron());
		fieldsToUpdate.put("QCCOM_STATUS", "COMPLETE");
		// Sends the completion update through the emulation helper.
		updateQcCommand(qcCommandGkey, fieldsToUpdate);

		// The two polls run one after another, each for up to 300 seconds. The order-completed
		// event stays queued while the first poll waits, and both results are asserted only after
		// both polls.
		final IBusEvent qcContainerHandledEvent = qcContainerHandledEventQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
		final IBusEvent qcOrderCompletedEvent = qcOrderCompletedEventQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);

		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcContainerHandledEvent);
		assertEquals(WRONG_MESSAGE_TYPE,  BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName(), qcContainerHandledEvent.getEventType());

		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcOrderCompletedEvent);
		assertEquals(WRONG_MESSAGE_TYPE,  BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName(), qcOrderCompletedEvent.getEventType());
	}


	/**
	 * Sets door-direction data on the load work instruction and its unit, and calls
	 * DoorDirectionUtil directly. Expected results: ANY/SOUTH/true/false gives NA,
	 * FWD/SOUTH/true/false gives HIGHBOLLARD, and ANY/SOUTH/true/true gives NA.
	 */
	public void testDoorDirectionAtQC() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
			return;
		}
		resetTestData(_loadTestData);

		//Initial command
	    insertQcLoadCommand();

	    // The insert's order, read to check QCORD_WAREF and the initial NO.
	    Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();

	    //verify the order carries a work assignment ref
	    getFetchWa(orderMap);


	    // Transfer allowed is N
		assertTransferAllowedStatus(false, orderMap);

		//Get wi , turn off wi is tandem with next(Trolley can not match requested door direction -> NA will be returned )
		startHibernateAtYard1111();
		//get test data wi
		WorkInstruction wi1 = _loadTestData.getCarryWi();
		// Changes to the work instruction are made inside the session opened just above.
		wi1.updateWiIsTandemWithNext(false);

		//get door direction for mocked wi(NA expected)
		String qcDoorDirection = DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.ANY, CompassDirectionEnum.SOUTH, true,  false);
		// None of the arguments passed refer to wi1; the only difference from the next call is ANY
		// in place of FWD.
		assertEquals("NA", qcDoorDirection);

		//get door direction for the same door(HB expected)
		qcDoorDirection = DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.FWD, CompassDirectionEnum.SOUTH, true, false);
		// With FWD as the requested door, the result changes to HIGHBOLLARD.
		assertEquals("HIGHBOLLARD", qcDoorDirection);

		//changed door to AFT
		wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);

		//get UFV for wi
		UnitFacilityVisit ufv = wi1.getWiUfv();
		//find or create equip type T20
		EquipType equipType = EquipType.findOrCreateEquipType("T20");
		//set iso group TD
		equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
		// The primary equipment of the unit behind the WI's facility visit gets the T20 type set
		// just above.
		Equipment equipment = ufv.getUfvUnit().getPrimaryEq();
		//update the unit's primary equipment with that type
		equipment.setFieldValue(ArgoRefField.EQ_EQUIP_TYPE, equipType);
		//set current door direction NORTH for ufv
		ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);

		//get door direction for mocked qc direction and mocked wi(NA expected)
		qcDoorDirection = DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.ANY, CompassDirectionEnum.SOUTH, true, true);
		// Only the last boolean argument differs from the first call, and the result is still NA.
		assertEquals("NA", qcDoorDirection);

		// Closes the session opened for the work-instruction and equipment changes.
		endHibernate();
	}

	/**
	 * Expects the load work instruction's door direction to be FWD, and the facade's
	 * vessel-position door direction for that WI to be FWD as well.
	 */
	public void testDoorDirectionEnumForLoad()
			throws BizViolation {

		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
			return;
		}
		resetTestData(_loadTestData);

		// Stays open until the WI data and the thread user context have been read.
		startHibernateAtYard1111();

		//get Load WI
		WorkInstruction wiLoad = _loadTestData.getCarryWi();
		assertNotNull("wi is null" , wiLoad);
		// The key is kept so the facade can be asked about the same WI after the session ends.
		Serializable wiGkey = wiLoad.getWiGkey();
		//get the doorDir Of Wi
		DoorDirectionEnum wiDoorDirEnum = wiLoad.getWiDoorDirection();
        assertNotNull("wiDoorDirEnum is null" , wiDoorDirEnum);
		//validate door door is forward
		assertEquals("wiDoorDirEnum is not " + DoorDirectionEnum.FWD.getName() ,DoorDirectionEnum.FWD , wiDoorDirEnum);
        // Captured while the session is open and then passed explicitly to the facade call made
        // after endHibernate.
        UserContext threadUserContext = ContextHelper.getThreadUserContext();
        endHibernate();

	    //Validate door direction for ufv
		asssertVesselPositionDoorDirection(wiGkey, threadUserContext, DoorDirectionEnum.FWD);
	}


	/**
	 * The discharge UFV's door direction starts as AFT; the test sets the current door direction
	 * to FWD and then expects the vessel-position lookup to return FWD.
	 */
	public void testDoorDirectionEnumForDisch()
			throws BizViolation {

		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
			return;
		}

		resetTestData(_dischTestData);
		// Reset and reads happen in separate steps; the reads below need this session.
		startHibernateAtYard1111();

		//get Discharge WI
		WorkInstruction wiDisch = _dischTestData.getCarryWi();
		assertNotNull("wi is null", wiDisch);
		Serializable wiDischGkey = wiDisch.getWiGkey();

		// The UFV behind the WI is the object whose door direction is checked and then changed.
		UnitFacilityVisit ufv = wiDisch.getWiUfv();

		assertNotNull("ufv is null", ufv);
		//get ufv Door Direction
		DoorDirectionEnum ufvDoorDirEnum = ufv.getUfvDoorDirection();
		assertNotNull("ufv DD is  null", ufvDoorDirEnum);
		//validate door door is aft
		assertEquals(DoorDirectionEnum.AFT, ufvDoorDirEnum);
		// Throws NullPointerException if there is no thread user context, before any update is
		// made.
		UserContext threadUserContext = Preconditions.checkNotNull(ContextHelper.getThreadUserContext());
		// The only change made before the facade call; the test expects the facade result to
		// follow it and not the initial AFT.
		ufv.updateCurrentDoorDir(DoorDirectionEnum.FWD);
		endHibernate();

		// Uses the captured context, since the session has already ended.
		asssertVesselPositionDoorDirection(wiDischGkey, threadUserContext, DoorDirectionEnum.FWD);
	}

	/**
	 * Sends a QC order with no container id, door direction or work instruction ref; those columns
	 * must be stored as nulls in QC_ORDERS.
	 */
	public void testQcOrderNullFields() {

		// Skip check shared by every test.
		if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
			return;
		}
		// Requires exactly one adapter id for the autodb or teams types; the id goes into the
		// payload and into the database query helper.
		final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb",
				"teams");
		// Builds a qc_orders payload by hand: command key 123, versions 1, NO, WORKING, the QC id
		// from the fetch CHE, three fields set explicitly to null, and two empty container lists.
		final Map<String, Object> qcOrderMap = new MapBuilder<String, Object>(16)
				.put("eciAdapterId", eciAdapterId).put("QCORD_COMMANDGKEY", 123)
				.put("QCORD_COMMANDVERSION", 1).put("QCORD_TRANSFERALLOWED", "NO")
				.put("QCORD_ORDERVERSION", 1).put("QCORD_STATUS", "WORKING")
				.put("QCORD_CONTAINERID", null).put("QCORD_DOORDIRECTIONATQC", null)
				.put("QCORD_CONTAINERWIREF", null)
				.put("QCORD_QCID", _dischTestData.getFetchCheName())
				.put("WI_CONTAINER", new LinkedList<Map<String, Object>>())
				.put("QCWQ_CONTAINER", new LinkedList<Map<String, Object>>()).getMap();

		// Sent synchronously, so the insert has been handed over by the time the polling query
		// below starts.
		sendSynchronousNotificationToAutoDb("jdbc://insertQcOrderStmtKey", "qc_orders", qcOrderMap);

		// Finds the row by QC id and command key; the integer 123 sent above is matched here as
		// the string literal '123'.
		final String query = String.format("select * from QC_ORDERS where QC_ID = '%s' and COMMAND_GKEY = '%s'",
				_dischTestData.getFetchCheName(), "123");
		// Queries the database belonging to the same adapter id that the payload was sent to.
		final DbEcsTestMethods autodbEciTestMethods = new DbEcsTestMethods(eciAdapterId);

		// Waits up to one minute for the query to return rows and takes the first one.
		final Map orderEntry = (Map)autodbEciTestMethods.waitForQueryResult(query, MAX_TESTCOMPLETION_TIME_MILLIS).get(0);
		LOGGER.debug("the new QcOrder is : " + orderEntry);
		// The null fields sent in the payload must be stored as null columns.
		assertEquals(null, orderEntry.get("CONTAINER_ID"));
		assertEquals(null, orderEntry.get("DOOR_DIRECTION_AT_QC"));
		assertEquals(null, orderEntry.get("CONTAINER_WI_REF"));
	}

	/**
	 * Writes the ECI message type into the caller's map and sends that same map synchronously to
	 * the given endpoint, using the esbClient bean with the CONTROL configuration. Returns
	 * whatever the client returns.
	 */
	@Nullable
	private static Object sendSynchronousNotificationToAutoDb(@NotNull final String inAutoDbMessageEndpoint,
															  @NotNull final String inEciMessageType,
															  @NotNull final Map<String, Object> inOutMapPayload) {
		new EciMessageMutator(inOutMapPayload).setEciMessageType(inEciMessageType);
		return ((IESBClient)Roastery.getBean("esbClient")).sendSynchronousNotification(
				EsbConfigurationTypeEnum.CONTROL,
				inAutoDbMessageEndpoint,
				inOutMapPayload
		);
	}

	/**
	 * Returns without calling the superclass setup when the adapter types are not configured.
	 * Otherwise it installs the collecting order processor, runs the superclass setup, builds the
	 * command helper, turns workflows on and raises log levels.
	 */
	@Override
	protected void setUp() throws Exception {
		// Shares the adapter-type list used for the adapter id lookup below.
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
			return;
		}

		//Prepare to capture the sent order
		IEciEmulationOrderProcessor collectingEciEmulationOrderProcessor = EciEmulationTestHelper.createCollectingEciEmulationOrderProcessor(
				_eciOrdersReceived, "qc_orders");

		// The same context object is changed before the superclass setup and read after it.
		final EciEmulationContext eciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();

		//IMPORTANT override default EciEmulationOrderProcessor before invoking super.setUp()
		eciEmulationContext.setEciEmulationOrderProcessor(collectingEciEmulationOrderProcessor);

		// Runs only after the collecting processor is installed; the emulation set up here must
		// send its qc_orders maps into `_eciOrdersReceived`.
		super.setUp();

		// The helper below needs the ESB configuration type, so setup stops here if the superclass
		// setup left it null.
		final EsbConfigurationTypeEnum esbConfigurationTypeEnum = eciEmulationContext.getEsbConfigurationTypeEnum();
		assertNotNull(esbConfigurationTypeEnum);

		// Built from the context's ESB configuration type and the one adapter id found for the
		// candidate types.
		_autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(
				eciEmulationContext.getEsbConfigurationTypeEnum(),
				EciConfigurationHelper.getRequiredUniqueAdapterIdForType(getCandidateEciAdapterTypes()));


		// Turned on for every test; tests that need workflows off turn them off afterwards.
		AutomationTestUtils.enableWorkFlows();
		//Enable this if required
		LOGGER.setLevel(Level.DEBUG);
		// Also raises the order transformer's logging, so the order building is visible in test
		// logs.
		Logger.getLogger(WaEventToAutoDbOrdersTransformer.class).setLevel(Level.DEBUG);
	}

    /**
     * Chooses the AutoDb emulation helper for this suite.
     */
    @Override
    @NotNull
	protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		return AutoDbEmulationTestHelper.class;
	}

	/**
	 * Read in setUp both for the configured-types check and for the unique adapter id lookup.
	 */
	@Override
	@NotNull
	protected String[] getCandidateEciAdapterTypes() {
		return new String[] {"autodb", "teams"};
	}

	/**
	 * Maps the expected flag to its text form and compares it with QCORD_TRANSFERALLOWED. For
	 * example, true expects "YES"; a missing field gives null and fails either way.
	 */
	private static void assertTransferAllowedStatus(
			final boolean inIsTransferAllowedExpected,
			@NotNull final Map<String, Object> inQcOrderMap) {
		assertEquals(
				"transfer allowed expected to be " + inIsTransferAllowedExpected,
				inIsTransferAllowedExpected ? "YES" : "NO",
				inQcOrderMap.get("QCORD_TRANSFERALLOWED"));
	}

	/**
	 * Reads QCORD_WAREF as a long. An Integer 42 gives 42L; null or a String fails the test before
	 * the cast, because fail throws.
	 */
	private static long getFetchWa(@NotNull final Map<String, Object> inQcOrderMap) {
		final Object waRefObj = inQcOrderMap.get("QCORD_WAREF");
		if (!(waRefObj instanceof Number)) {
			fail(String.format(
					"value(%s) for field(%s) is not a java.lang.Number as expected",
					waRefObj,
					"QCORD_WAREF"));
		}
		return ((Number) waRefObj).longValue();
	}

	/**
	 * true sends TROK and false sends TRNO.
	 */
	private void registerTransferAllowedUpdateEcEvent(
			final boolean inIsTransferAllowed,
			@NotNull final Serializable inWaGkey,
			@NotNull final String inUnitRef) {
		registerEcEvent(inIsTransferAllowed ? "TROK" : "TRNO", inWaGkey, inUnitRef);
	}

	/**
	 * Opens its own session, rehydrates the work assignment from its key, registers the event
	 * stamped with the current time, and closes the session.
	 */
	private void registerEcEvent(
			@NotNull final String inEcEventType,
			@NotNull final Serializable inWaGkey,
			@NotNull final String inUnitRef) {
		startHibernateAtYard1111();
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		LOGGER.debug("Registering EcEvent " + inEcEventType + " for " + wa);
		getControlManager().registerEcEvent(inEcEventType, new Date(), wa, inUnitRef);
		endHibernate();
	}

	/**
	 * Takes the oldest order, waiting up to 300 seconds. Because fail throws an
	 * AssertionFailedError, the IllegalStateException is never reached; it only lets the method
	 * compile without a return on that path.
	 */
	@NotNull
	private Map<String, Object> getNextEciOrderUpdateMessageMap() throws InterruptedException {
		Map<String,Object> result = _eciOrdersReceived.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
		if (result != null) {
			return result;
		}
		fail("test failed; timed out while waiting for the order");
		throw new IllegalStateException();
	}


	/**
	 * Wraps the reset in a session at yard 1111.
	 */
	private void resetTestData(@NotNull final BaseCntrMoveTestData inTestData) throws BizViolation {
		startHibernateAtYard1111();
		inTestData.reset();
		endHibernate();
	}

	/**
	 * Discharge command from the fetch CHE with null where the load command passes the unit id.
	 * The returned command key is nullable.
	 */
	@Nullable
	private Long insertQcDischCommand() {
		LOGGER.debug("Inserting QC discharge command for " + _dischTestData.getUnitId());
		return _autodbCommandEmulationHelper.emulateQcCommandInsert(
				_dischTestData.getFetchCheName(),
				_dischTestData.getQcRefId(),
				_dischTestData.getQcTransId(),
				null,
				_dischTestData.getOriginPositionEcsFormat(),
				_dischTestData.getAutoDbPosQcMainTrolley(),
				_dischTestData.getContainerLength(),
				_dischTestData.getContainerMeasuredWeightKg()
		);
	}

	/**
	 * Load command from the put CHE, carrying the unit id.
	 */
	@Nullable
	private Long insertQcLoadCommand() {
		LOGGER.debug("Inserting QC Load command for " + _loadTestData.getUnitId());
		return _autodbCommandEmulationHelper.emulateQcCommandInsert(
				_loadTestData.getPutCheName(),
				_loadTestData.getQcRefId(),
				_loadTestData.getQcTransId(),
				_loadTestData.getUnitId(),
				_loadTestData.getOriginPositionEcsFormat(),
				_loadTestData.getAutoDbPosQcMainTrolley(),
				_loadTestData.getContainerLength(),
				_loadTestData.getContainerMeasuredWeightKg()
		);
	}

	/**
	 * The log line always names the discharge data's unit, whichever command key is passed.
	 */
	private void updateQcCommand(
			@NotNull final Long inQcCommandGkey,
			@NotNull final Map<String, Object> inFieldsToUpdate) {
		// Skips building the formatted string unless debug logging is on.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(
					"updating QC command for unit(%s) with fields(%s)",
					_dischTestData.getUnitId(),
					inFieldsToUpdate));
		}
		_autodbCommandEmulationHelper.updateQcCommand(inQcCommandGkey, inFieldsToUpdate);
	}

	/**
	 * Uses a new collector on every call, so its hasError check only sees errors from this one
	 * facade lookup of the WI's vessel-position door direction.
	 */
	private void asssertVesselPositionDoorDirection(@NotNull final Serializable inWiGkey, @NotNull final UserContext inThreadUserContext,
													@NotNull final DoorDirectionEnum inExpectedDoorDirection) {

		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		DoorDirectionEnum doorDirectionEnumForVessel = getControlBizFacade()
				.getDoorDirectionForVesselPosition(inThreadUserContext, messageCollector, inWiGkey);
		assertFalse("messageCollector has error(s)", messageCollector.hasError());
		assertEquals("expected door direction is not " + inExpectedDoorDirection.getKey(), inExpectedDoorDirection, doorDirectionEnumForVessel);
	}

	/**
	 * One minute, or 60000 ms; used as the wait for the QC_ORDERS query in testQcOrderNullFields.
	 */
	private static final long MAX_TESTCOMPLETION_TIME_MILLIS = TimeUnit.MINUTES.toMillis(1);

}
