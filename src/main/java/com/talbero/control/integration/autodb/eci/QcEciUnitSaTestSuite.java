package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ECI emulation tests for Quay Crane (QC) operations against autodb-type ECIs.
 * <p>
 *  <b>WARNING: State changes</b>
 *  <ul>
 *      <li>insert QC command in QC_COMMANDS (and corresponding update)</li>
 *      <li>register ec event</li>
 *      <li>set unit.transferAllowed</li>
 *  </ul>
 *
 */
public class QcEciUnitSaTestSuite extends AutomationEciEmulationTestCase {

	private static final Logger LOGGER = Logger.getLogger(QcEciUnitSaTestSuite.class);

	private static final String TIMEOUT_WHILE_WAITING_FOR_EVENT = "timeout while waiting for event";
	private static final String WRONG_MESSAGE_TYPE = "wrong message type";
	private static final String WRONG_ORIGIN_POSITION = "wrong origin position";
	/**
	 * This is in seconds for queue polls. MAX_TESTCOMPLETION_TIME_MILLIS is the same 20 s
	 * expressed in milliseconds for database polling.
	 */
	private static final int MAX_TEST_WAIT_TIME_SEC = 20;

	private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

	/**
	 * These are static so the expensive yard and CHE setup runs once for the class. Each test only
	 * calls resetTestData, which reinitialises the units.
	 */
	private static BasicVesselDschJobTestData _dischTestData;
	private static BasicVesselLoadJobTestData _loadTestData;

	/**
	 * The collecting order processor installed in setUp fills this queue with every qc_orders
	 * message. Tests consume it strictly in order, so each insert or ec event must yield exactly
	 * one order, or later polls will read a stale order.
	 */
	private final BlockingQueue<Map<String, Object>> _eciOrdersReceived = new LinkedBlockingQueue<Map<String, Object>>();

	private static final long MAX_TESTCOMPLETION_TIME_MILLIS = 20000;

	/**
	 * Creates the test case.
	 * @param inTestName the name of the test to be executed
     */
	public QcEciUnitSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Created a discharge command and ensures transfer allowed flag is properly set/reset for subsequent eci orders.
	 * @throws BizViolation if test unit re-initialisation fails
	 * @throws InterruptedException if polling eci order for transfer allowed update is interrupted
	 */
	public void testDischargeTransferAllowedSaTestSuite() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		resetTestData(_dischTestData);
		insertQcDischCommand();
		// retrieve the next qc order built for the unit
		final Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
		final Serializable qcWaGkey = getFetchWa(orderMap);
		// A freshly inserted command always produces an order with transfer not allowed. Each ec
		// event below must produce one further order, polled in sequence.
		assertTransferAllowedStatus(false, orderMap);
		registerTransferAllowedUpdateEcEvent(true, qcWaGkey, _dischTestData.getQcRefId());
		assertTransferAllowedStatus(true, getNextEciOrderUpdateMessageMap());
		registerTransferAllowedUpdateEcEvent(false, qcWaGkey, _dischTestData.getQcRefId());
		assertTransferAllowedStatus(false, getNextEciOrderUpdateMessageMap());
	}

	/**
	 * Same as as {@link #testDischargeTransferAllowedSaTestSuite} except that load commands.
	 * @throws BizViolation if test unit re-initialisation fails
	 * @throws InterruptedException if polling eci order for transfer allowed update is interrupted
     */
	public void testLoadTransferAllowedSaTestSuite() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		resetTestData(_loadTestData);
		insertQcLoadCommand();
		// retrieve the next qc order built for the unit
		final Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
		assertTransferAllowedStatus(false, orderMap);
		final Serializable qcWaGkey = getFetchWa(orderMap);
		registerTransferAllowedUpdateEcEvent(true, qcWaGkey, _loadTestData.getQcRefId());
		assertTransferAllowedStatus(true, getNextEciOrderUpdateMessageMap());
		registerTransferAllowedUpdateEcEvent(false, qcWaGkey, _loadTestData.getQcRefId());
		assertTransferAllowedStatus(false, getNextEciOrderUpdateMessageMap());
	}

	/**
	 * Same flow as above except that it sets the transfer allowed flag via the control biz facade instead of registering the ec events.
	 * @throws BizViolation if test unit re-initialisation fails
	 * @throws InterruptedException if polling eci order for transfer allowed update is interrupted
	 */
	public void testTransferAllowedFromFacadeApi() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		resetTestData(_loadTestData);
		insertQcLoadCommand();
		// retrieve the next qc order built for the unit
		final Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
		assertTransferAllowedStatus(false, orderMap);
		// A null gkey is rejected before use, because fail() throws.
		final Long ufvGkey = (Long) _loadTestData.getUfvGkey();
		if (ufvGkey == null) {
			fail("UFV gkey is null");
		}

		final MessageCollector collector = MessageCollectorFactory.createMessageCollector() ;
		// This validates and records the transfer for a single lift and should return true with no
		// collected errors.
		Boolean transferAllowed = getControlBizFacade().validateAndRecordUnitTransferAllowed(
				getAdminUserContextAtYrd1111() , collector, _loadTestData.getQcRefId(), ufvGkey, EciCraneLiftMode.SINGLE);
		assertTrue("Transfer allowed should be true", transferAllowed);
		assertTrue("Message collector has errors", !collector.hasError());
		assertTransferAllowedStatus(true, getNextEciOrderUpdateMessageMap());

		startHibernateAtYard1111();
		// The QC_MOVE work assignment is found from the ec events so that a TRNO can reset the
		// flag. The facade setter below then has a NO to turn back into YES.
		final WorkAssignment workAssignment = getControlFinder().findWaFromEcEvents(_loadTestData.getQcRefId(), WaMovePurposeEnum.QC_MOVE);
		assert (workAssignment != null);
		registerEcEvent("TRNO", workAssignment.getWorkassignmentGkey(), _loadTestData.getQcRefId());
		endHibernate();

		// This order must read NO, so nothing between the TRNO event and this poll may queue
		// another order update.
		assertTransferAllowedStatus(false, getNextEciOrderUpdateMessageMap());
		// The same collector is reused, so errors from the first facade call would still count
		// here.
		transferAllowed = getControlBizFacade().setUnitTransferAllowedFlag(getAdminUserContextAtYrd1111() , collector,
					_loadTestData.getQcRefId(), ufvGkey);
		assertTrue("Transfer allowed should be true", transferAllowed);
		assertTrue("Message collector has errors", !collector.hasError());

		assertTransferAllowedStatus(true, getNextEciOrderUpdateMessageMap());

	}

	/**
	 * Test that, when QCCUs are idenfified during load jobs, current test container position in ECS position format is added to bus
	 * message ECI_QC_CONTAINER_IDENTIFIED. This should be the position of the QC trolley on the vessel.
	 * @throws BizViolation if test unit re-initialisation fails
	 * @throws InterruptedException if polling for bus messages is interrupted
	 */
	public void testLoadIdentifiedBusEventHasCurrentPos() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		// The queue is registered before the insert, so an event published while the command is
		// processed cannot be missed.
		final BlockingQueue<IBusEvent> busEventQueue =
				EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), new BusEventMatcher(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName()));
		resetTestData(_loadTestData);
		insertQcLoadCommand();
		// need to get that next order to assign the QCID to the test unit
		getNextEciOrderUpdateMessageMap();
		final IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker)PortalApplicationContext.getBean("eciServiceInvoker");

        eciServiceInvoker.enqueueQcasServiceRequest("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED",
				getEciUserContext(), String.valueOf(_loadTestData.getQcTransId()), _loadTestData.getQcRefId(),
				_loadTestData.getPutCheName(), _loadTestData.getUnitId(), Integer.valueOf(20), null);

		IBusEvent foundQcContainerIdentifiedEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);

		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, foundQcContainerIdentifiedEvent);
		assertEquals(WRONG_MESSAGE_TYPE, BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName(), foundQcContainerIdentifiedEvent
				.getEventType());
		final Object eciCurrentPositionEciPositionObject = foundQcContainerIdentifiedEvent.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
		assertTrue(eciCurrentPositionEciPositionObject instanceof EciPosition);

		// A load container being identified sits on the QC main trolley, so its current position
		// must equal the trolley position in ECS format.
		assertEquals("wrong current position", _loadTestData.getAutoDbPosQcMainTrolley(), ((EciPosition)eciCurrentPositionEciPositionObject).getFormattedPosition());
	}

	/**
	 * Test that both the insert and the later update of a QC command publish bus messages carrying the origin position.
	 * @throws BizViolation if unit test data re-initialisation fails.
	 * @throws InterruptedException if polling for bus messages is interrupted.
	 */
	public void testQcCommandInsertAndUpdatesContainsOriginPosition() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		AutomationTestUtils.disableWorkFlows();
		resetTestData(_dischTestData);
		final String expectedEventBusMessageType = BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName();
		final String qcContainerHandledBusMessageType = BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName();
		// The queue matches both event types and is created before the insert, so the insert event
		// and the later update event both land here.
		final BlockingQueue<IBusEvent> busEventQueue =
				EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), new BusEventMatcher(expectedEventBusMessageType, qcContainerHandledBusMessageType));

		final Long qcCommandGkey = insertQcDischCommand();
		assertNotNull(qcCommandGkey);

		// this is to verify that the intermediate "unidentified" row in the QC_COMMANDS table propagates as an 
		// ECI_QC_UNIDENTIFIED_HANDLED message
		final IBusEvent qcUnidentifiedHandledInsertEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcUnidentifiedHandledInsertEvent);
		assertEquals(WRONG_MESSAGE_TYPE, expectedEventBusMessageType, qcUnidentifiedHandledInsertEvent.getEventType());
		final Object eciUnitOriginPositionObject = qcUnidentifiedHandledInsertEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
		assertTrue(eciUnitOriginPositionObject instanceof EciPosition);
		// The origin position reported must match the ECS-format origin passed to the insert.
		assertEquals(WRONG_ORIGIN_POSITION, _dischTestData.getOriginPositionEcsFormat(), ((EciPosition)eciUnitOriginPositionObject).getFormattedPosition());

		// Leftover events are cleared so the poll after the update can only return an event caused
		// by that update.
		busEventQueue.clear();
		final Map<String, Object> fieldsToUpdate = new HashMap<String, Object>(2);
		fieldsToUpdate.put("QCCOM_CONTAINERLASTLOCATION", _dischTestData.getAutoDbPosQcMainTrolley());
		fieldsToUpdate.put("QCCOM_CONTAINERCURRLOCATION", _dischTestData.getOriginPositionEcsFormat());

		// sleep to allow insert to correctly finish
		sleep(5);

		updateQcCommand(qcCommandGkey, fieldsToUpdate);

		final IBusEvent qcContainerHandledUpdateEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcContainerHandledUpdateEvent);

		assertEquals(WRONG_MESSAGE_TYPE, qcContainerHandledBusMessageType, qcContainerHandledUpdateEvent.getEventType());
		final Object eciUnitOriginPositionObject2 = qcContainerHandledUpdateEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
		assertTrue(eciUnitOriginPositionObject2 instanceof EciPosition);
		// After the update the origin must still be the one given at insert time.
		assertEquals(WRONG_ORIGIN_POSITION, _dischTestData.getOriginPositionEcsFormat(), ((EciPosition)eciUnitOriginPositionObject2).getFormattedPosition());
	}

	/**
	 * Test that unidentified los yard cntr moves publish an order complete bus message.
	 * @throws BizViolation if unit test data re-initialisation fails.
	 * @throws InterruptedException if polling for bus messages is interrupted.
	 */
	public void testUnidentifiedCntrMovePublishesOrderComplMsg() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		AutomationTestUtils.disableWorkFlows();
		resetTestData(_dischTestData);
		// This overrides the apron position before the insert. The completing update below then
		// uses it as the container's current location.
		_dischTestData.setAutoDbPosApron("QCSTACK.QC102.C");

		MuleTestComponent eventBusTestComponent = getTestComponent();
		BlockingQueue<IBusEvent> qcUnidentifiedHandledEventQueue =
				EsbTestUtils.getFutureEventBlockingQueue(eventBusTestComponent, new BusEventMatcher(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName()));
		Long qcCommandGkey = insertQcDischCommand();
		assertNotNull(qcCommandGkey);

		IBusEvent qcUnidentifiedHandledEvent = qcUnidentifiedHandledEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		// remove the message callback as other messages will flow through as the retrieved message from the callback don't match
		eventBusTestComponent.setEventCallback(null);
		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcUnidentifiedHandledEvent);
		assertEquals(WRONG_MESSAGE_TYPE, BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName(), qcUnidentifiedHandledEvent.getEventType());
		Object eciUnitOriginPositionObject = qcUnidentifiedHandledEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
		assertTrue(eciUnitOriginPositionObject instanceof EciPosition);
		assertEquals(WRONG_ORIGIN_POSITION,	_dischTestData.getOriginPositionEcsFormat(), ((EciPosition)eciUnitOriginPositionObject).getFormattedPosition());

		// These queues are created after the callback is cleared and before the update, so they
		// only see events caused by the completing update.
		BlockingQueue<IBusEvent> qcContainerHandledEventQueue =
				EsbTestUtils.getFutureEventBlockingQueue(eventBusTestComponent, new BusEventMatcher(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName()));
		BlockingQueue<IBusEvent> qcOrderCompletedEventQueue =
				EsbTestUtils.getFutureEventBlockingQueue(eventBusTestComponent, new BusEventMatcher(BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName()));

		final Map<String, Object> fieldsToUpdate = new HashMap<String, Object>(3);
		fieldsToUpdate.put("QCCOM_CONTAINERLASTLOCATION", _dischTestData.getAutoDbPosQcMainTrolley());
		fieldsToUpdate.put("QCCOM_CONTAINERCURRLOCATION", _dischTestData.getAutoDbPosApron());
		// Setting COMPLETE is what should make the adapter publish ECI_QC_ORDER_COMPLETED
		// alongside ECI_QC_CONTAINER_HANDLED.
		fieldsToUpdate.put("QCCOM_STATUS", "COMPLETE");
		updateQcCommand(qcCommandGkey, fieldsToUpdate);

		// The two polls run one after the other, so a failing run can wait up to twice
		// MAX_TEST_WAIT_TIME_SEC, for example 40 s.
		IBusEvent qcContainerHandledEvent = qcContainerHandledEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		IBusEvent qcOrderCompletedEvent = qcOrderCompletedEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);

		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcContainerHandledEvent);
		assertEquals(WRONG_MESSAGE_TYPE, BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName(), qcContainerHandledEvent.getEventType());

		assertNotNull(TIMEOUT_WHILE_WAITING_FOR_EVENT, qcOrderCompletedEvent);
		assertEquals(WRONG_MESSAGE_TYPE, BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName(), qcOrderCompletedEvent.getEventType());
	}

	/**
	 * Test the autodb door direction sent to the QC for several work instruction and unit settings.
	 * @throws BizViolation if unit test data re-initialisation fails.
	 * @throws InterruptedException if polling eci order is interrupted.
	 */
	public void testDoorDirectionAtQC() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		resetTestData(_loadTestData);
		insertQcLoadCommand();
		final Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
		final Serializable qcWaGkey = getFetchWa(orderMap);
		assertTransferAllowedStatus(false, orderMap);
		startHibernateAtYard1111();

		final WorkInstruction wi1 = _loadTestData.getCarryWi();

		wi1.updateWiIsTandemWithNext(false);
		// get QC door direction
		String qcDoorDirection =
			  DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.ANY, CompassDirectionEnum.SOUTH, true, false);
		// Door direction ANY maps to "NA" even with a south compass direction.
		assertEquals("NA", qcDoorDirection);


		// single lift to QC.
		// get QC door direction
		qcDoorDirection =
			DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.FWD, CompassDirectionEnum.SOUTH, true, false);
		// FWD with a south compass direction maps to "HIGHBOLLARD".
		assertEquals("HIGHBOLLARD", qcDoorDirection);


		// TD single lift to QC from yard with AFT door direction vs for import work.
		wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		final UnitFacilityVisit ufv = wi1.getWiUfv();
		// findOrCreate can return an existing shared T20 type. Its ISO group change would then
		// apply to all equipment of that type, not only this unit.
		EquipType equipType = EquipType.findOrCreateEquipType("T20");
		equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
		Equipment equipment = ufv.getUfvUnit().getPrimaryEq();
		equipment.setFieldValue(ArgoRefField.EQ_EQUIP_TYPE, equipType);
		ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);

		// get QC door direction
		qcDoorDirection =
			DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.ANY, CompassDirectionEnum.SOUTH, true, true);
		// With the TD equipment and a NORTH unit door, ANY still maps to "NA".
		assertEquals("NA", qcDoorDirection);
		endHibernate();
	}

	/**
	 * Test that Door Direction is in place where required.
	 * @throws BizViolation From re-initialising the unit.
	 */
	public void testDoorDirectionEnumForLoad() throws BizViolation {
		//arrange
		failIfNoAutoDbOrTeamsEci();
		resetTestData(_loadTestData);
		startHibernateAtYard1111();
		final WorkInstruction wiLoad = _loadTestData.getCarryWi();
		assertNotNull("wi is null", wiLoad);

		final Serializable wiGkey = wiLoad.getWiGkey();
		final DoorDirectionEnum wiDoorDirEnum = wiLoad.getWiDoorDirection();
		assertNotNull("wiDoorDirEnum is null", wiDoorDirEnum);
		// The load test data is expected to give the carry WI a FWD door direction.
		assertEquals("wiDoorDirEnum is not " + DoorDirectionEnum.FWD.getName(), DoorDirectionEnum.FWD, wiDoorDirEnum);

		// The user context is taken while the session is open because the facade call runs after
		// endHibernate().
		UserContext threadUserContext = ContextHelper.getThreadUserContext();
		endHibernate();

		//act and assert
		asssertVesselPositionDoorDirection(wiGkey, threadUserContext, DoorDirectionEnum.FWD);
	}

	/**
	 * Test that Door Direction is in place where required.
	 * @throws BizViolation From re-initialising the unit.
	 */
	public void testDoorDirectionEnumForDisch() throws BizViolation {
		//arrange
		failIfNoAutoDbOrTeamsEci();
		resetTestData(_dischTestData);
		startHibernateAtYard1111();
		final WorkInstruction wiDisch = _dischTestData.getCarryWi();
		assertNotNull("wi is null", wiDisch);
		final Serializable wiDischGkey = wiDisch.getWiGkey();
		final UnitFacilityVisit ufv = wiDisch.getWiUfv();

		assertNotNull("ufv is null", ufv);
		final DoorDirectionEnum ufvDoorDirEnum = ufv.getUfvDoorDirection();
		assertNotNull("ufv DD is  null", ufvDoorDirEnum);
		// The discharge unit starts with AFT.
		assertEquals(DoorDirectionEnum.AFT, ufvDoorDirEnum);

		final UserContext threadUserContext = Preconditions.checkNotNull(ContextHelper.getThreadUserContext());
		// The unit's door is changed to FWD, and the vessel position check below must then report
		// FWD rather than the initial AFT.
		ufv.updateCurrentDoorDir(DoorDirectionEnum.FWD);

		endHibernate();

		//act and assert
		asssertVesselPositionDoorDirection(wiDischGkey, threadUserContext, DoorDirectionEnum.FWD);
	}

	/**
	 * Send QC Order with null values for certain fields and check Autodb can handle it
	 */
	public void testQcOrderNullFields() {
		// field definitions for QC_ORDERS table
		// QCORD_CONTAINERID (CONTAINER_ID), QCORD_CONTAINERWIREF (CONTAINER_WI_REF), QCORD_HEIGHT (HEIGHT)
		// QCORD_LENGTH (LENGTH), QCORD_WEIGHT (WEIGHT), QCORD_COMMANDGKEY (COMMAND_GKEY), QCORD_ORDERVERSION (TRACKTWIN_ID_PREFIX)
		// QCORD_REMARKS (REMARKS), QCORD_POS1 (POS 1), QCORD_POS2 (POS 2), QCORD_QCID (QC_ID)
		// QCORD_COMMANDVERSION (COMMAND_VERSION), QCORD_TRANSFERALLOWED (TRANSFER_ALLOWED)
		// QCORD_STATUS (STATUS), QCORD_DOORDIRECTIONATQC (DOOR_DIRECTION_AT_QC), QCORD_WAREF (WA_REF)
		// QCORD_BOOKING (BOOKING), QCORD_CO2ATQC (CO2_AT_QC), QCORD_FREECO2ATQC (FREECO2AT_QC)
		// QCORD_TEMPERATUREATQC  (TEMPERATURE_AT_QC), QCORD_VENTILATIONATQC (VENTILATION_AT_QC), QCORD_FREEVENTILATIONATQC (FREEVENTILATIONAT_QC)
		// QCORD_OHGVENTSETTINGATQC (OHGVENT_SETTING_AT_QC)

		failIfNoAutoDbOrTeamsEci();

		// Exactly one adapter of type autodb or teams must be configured, otherwise this lookup
		// fails.
		final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");

		// build data of current QC Order
		final Map<String, Object> qcOrderMap = new MapBuilder<String, Object>(16).put("eciAdapterId", eciAdapterId)
				.put("QCORD_COMMANDGKEY", 123)
				.put("QCORD_COMMANDVERSION", 1)
				.put("QCORD_TRANSFERALLOWED", "NO")
				.put("QCORD_ORDERVERSION", 1)
				.put("QCORD_STATUS", "WORKING")
				// leave Container ID blank
				.put("QCORD_CONTAINERID", null)
				// leave Door Direction blank
				.put("QCORD_DOORDIRECTIONATQC", null)
				// leave Container WIRF blank
				.put("QCORD_CONTAINERWIREF", null)
				.put("QCORD_QCID", _dischTestData.getFetchCheName())
				.put("WI_CONTAINER", new LinkedList<Void>())
				.put("QCWQ_CONTAINER", new LinkedList<Void>())
				.getMap();

		// send the QC Order
		sendSynchronousNotificationToAutoDb("jdbc://insertQcOrderStmtKey", "qc_orders", qcOrderMap);

		// query the resulting QC Order and verify fields
		final String query1 = String.format("select * from QC_ORDERS where QC_ID = '%s' and COMMAND_GKEY = '%s'",
				_dischTestData.getFetchCheName(),"123");
		// This queries the adapter database directly and polls until a row appears or
		// MAX_TESTCOMPLETION_TIME_MILLIS, 20000 ms, passes.
		final DbEcsTestMethods autodbEciTestMethods = new DbEcsTestMethods(eciAdapterId);
		final List<?> resultMapList1 =
				autodbEciTestMethods.waitForQueryResult(query1, MAX_TESTCOMPLETION_TIME_MILLIS);

		// Only the first matching row is checked.
		Map<String,Object> resultMap1 = (Map<String,Object>)resultMapList1.get(0);
		LOGGER.debug("the new QcOrder is : " + resultMap1);

		// verify each field
		assertEquals(null, resultMap1.get("CONTAINER_ID"));
		// The test expects these columns to be stored as null because the map sent null for
		// them.
		assertEquals(null, resultMap1.get("DOOR_DIRECTION_AT_QC"));
		assertEquals(null, resultMap1.get("CONTAINER_WI_REF"));
	}



	/**
	 * This sends a given message directly to AutoDB and waits for
	 * the value to be returned, NOT sending to the test emulator.
	 * @param inAutoDbMessageEndpoint          Endpoint for AutoDB Messages
	 * @param inEciMessageType                 MessageType to be sent
	 * @param inOutMapPayload                  MapPayload to be sent
	 * @return                                 Return Object
	 */
	@Nullable
	private static Object sendSynchronousNotificationToAutoDb(
			@NotNull String inAutoDbMessageEndpoint,
			@NotNull String inEciMessageType,
			@NotNull Map<String, Object> inOutMapPayload
	) {
		// TODO: generalize this block of code and relocate to an appropriate class
		new EciMessageMutator(inOutMapPayload).setEciMessageType(inEciMessageType);

		// The ESB client sends over the CONTROL configuration straight to the adapter, bypassing
		// the order-collecting emulator. The caller's map is changed to carry the message type.
		final IESBClient esbClient = (IESBClient)Roastery.getBean("esbClient");
		return esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
				inAutoDbMessageEndpoint,
				inOutMapPayload
		);
	}

	/**
	 * @throws Exception if anything goes wrong
	 */
	@Override
	protected void setUp() throws Exception {
		// When neither autodb nor teams is configured, this returns before super.setUp(), the
		// helper and the test data. Every test therefore calls failIfNoAutoDbOrTeamsEci() before
		// touching them.
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
			return;
		}

		final IEciEmulationOrderProcessor collectingEciEmulationOrderProcessor =
				EciEmulationTestHelper.createCollectingEciEmulationOrderProcessor(_eciOrdersReceived, "qc_orders");

		// The collecting processor is set on the emulation context before super.setUp() runs.
		final EciEmulationContext eciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();
		eciEmulationContext.setEciEmulationOrderProcessor(collectingEciEmulationOrderProcessor);

		super.setUp();

		// initialising units is VERY expensive
		if (_dischTestData == null || _loadTestData == null) {
			startHibernateAtYard1111();

			_dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
			_dischTestData.initYardAndChes();

			_loadTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
			_loadTestData.initYardAndChes();

			endHibernate();
		}

		// The ESB configuration type must be known before the command helper is built, because
		// every insert and update goes through that helper.
		final EsbConfigurationTypeEnum esbConfigurationTypeEnum = eciEmulationContext.getEsbConfigurationTypeEnum();
		assertNotNull(esbConfigurationTypeEnum);

		_autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(
				eciEmulationContext.getEsbConfigurationTypeEnum(),
				EciConfigurationHelper.getRequiredUniqueAdapterIdForType(getCandidateEciAdapterTypes()));

		// Some tests disable workflows, so they are re-enabled here. Each test then starts with
		// workflows on.
		AutomationTestUtils.enableWorkFlows();

		// This enables debug output for this class and for the transformer that turns WA events
		// into QC orders.
		LOGGER.setLevel(Level.DEBUG);
		Logger.getLogger(WaEventToAutoDbOrdersTransformer.class).setLevel(Level.DEBUG);
	}

	/**
	 * @return the {@link AutoDbEmulationTestHelper} class.
	 */
	@Override
	@NotNull
	protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		return AutoDbEmulationTestHelper.class;
	}

	/**
	 * Returns a list of autodb-type ECIs.
	 *
	 * @return list of autodb-type ECIs
	 */
	@NotNull
	@Override
	protected String[] getCandidateEciAdapterTypes() {
		return new String[]{"autodb", "teams"};
	}

	private static void assertTransferAllowedStatus(final boolean inIsTransferAllowedExpected, @NotNull final Map<String, Object> inQcOrderMap) {
		// The QC order carries transfer allowed as the strings "YES" and "NO", not as a Boolean.
		assertEquals("transfer allowed expected to be " + inIsTransferAllowedExpected, inIsTransferAllowedExpected ? "YES" : "NO", inQcOrderMap.get("QCORD_TRANSFERALLOWED"));
	}

	private static long getFetchWa(@NotNull final Map<String, Object> inQcOrderMap) {
		final Object waRefObj = inQcOrderMap.get("QCORD_WAREF");
		if (!(waRefObj instanceof Number)) {
			// fail() throws, so the cast below only runs on a Number. Callers get a long, which
			// boxes to Long when passed as a Serializable.
			fail(String.format("value(%s) for field(%s) is not a java.lang.Number as expected", waRefObj, "QCORD_WAREF"));
		}

		return ((Number)waRefObj).longValue();
	}

	private void registerTransferAllowedUpdateEcEvent(final boolean inIsTransferAllowed, @NotNull final Serializable inWaGkey, @NotNull final String inUnitRef) {
		// TROK marks the transfer as allowed and TRNO as not allowed. The next qc order should
		// then carry YES or NO.
		registerEcEvent(inIsTransferAllowed ? "TROK" : "TRNO", inWaGkey, inUnitRef);
	}

	private void registerEcEvent(@NotNull final String inEcEventType, @NotNull final Serializable inWaGkey, @NotNull final String inUnitRef) {
		startHibernateAtYard1111();
		// The work assignment is loaded inside its own session, and the event is stamped with the
		// current time.
		final WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		LOGGER.debug("Registering EcEvent " + inEcEventType + " for " + wa);
		getControlManager().registerEcEvent(inEcEventType, new Date(), wa , inUnitRef);
		endHibernate();
	}

	@NotNull
	private Map<String, Object> getNextEciOrderUpdateMessageMap() throws InterruptedException {
		final Map<String, Object> result = _eciOrdersReceived.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		if (result != null) {
			return result;
		}
		fail("test failed; timed out while waiting for the order");
		// fail() throws, so this line is never reached. It only lets the method end without
		// returning null, which keeps the @NotNull contract.
		throw new IllegalStateException();
	}

	private void resetTestData(@NotNull final BaseCntrMoveTestData inTestData) throws BizViolation {
		startHibernateAtYard1111();
		// Only the units are reinitialised. The yard and CHEs built once in setUp are kept.
		inTestData.initUnits();
		endHibernate();
	}

	@Nullable
	private Long insertQcDischCommand() {
		LOGGER.debug("Inserting QC discharge command for " + _dischTestData.getUnitId());
		// The discharge insert passes null where the load insert passes the unit id, so the new
		// QC_COMMANDS row starts unidentified. That is why the first bus event after this insert
		// is ECI_QC_UNIDENTIFIED_HANDLED rather than a container event.
		return _autodbCommandEmulationHelper.emulateQcCommandInsert(_dischTestData.getFetchCheName(), _dischTestData.getQcRefId(),
				_dischTestData.getQcTransId(), null, _dischTestData.getOriginPositionEcsFormat(),
				_dischTestData.getAutoDbPosQcMainTrolley(), _dischTestData.getContainerLength(), _dischTestData.getContainerMeasuredWeightKg());
	}

	@Nullable
	private Long insertQcLoadCommand() {
		LOGGER.debug("Inserting QC Load command for " + _loadTestData.getUnitId());
		// The load insert uses the put CHE, while the discharge insert uses the fetch CHE.
		return _autodbCommandEmulationHelper.emulateQcCommandInsert(_loadTestData.getPutCheName(),
				_loadTestData.getQcRefId(), _loadTestData.getQcTransId(), _loadTestData.getUnitId(),
				_loadTestData.getOriginPositionEcsFormat(), _loadTestData.getAutoDbPosQcMainTrolley(),
				_loadTestData.getContainerLength(), _loadTestData.getContainerMeasuredWeightKg());
	}

	private void updateQcCommand(@NotNull final Long inQcCommandGkey, @NotNull final Map<String, Object> inFieldsToUpdate) {
		if(LOGGER.isDebugEnabled()) {
			// This always logs the discharge unit id. All shown callers update discharge commands.
			LOGGER.debug(String.format("updating QC command for unit(%s) with fields(%s)", _dischTestData.getUnitId(), inFieldsToUpdate));
		}

		_autodbCommandEmulationHelper.updateQcCommand(inQcCommandGkey, inFieldsToUpdate);
	}


	/**
	 * The facade call runs outside a session, so it uses the user context captured earlier. It
	 * must report no errors and the expected door direction.
	 */
	private void asssertVesselPositionDoorDirection(
		  @NotNull final Serializable inWiGkey,
		  @NotNull final UserContext inThreadUserContext,
		  @NotNull final DoorDirectionEnum inExpectedDoorDirection) {
		// arrange
		final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

		// act
		DoorDirectionEnum doorDirectionEnumForVessel = getControlBizFacade().getDoorDirectionForVesselPosition(inThreadUserContext, messageCollector, inWiGkey);

		// assert
		assertFalse("messageCollector has error(s)", messageCollector.hasError());
		assertEquals("expected door direction is not " + inExpectedDoorDirection.getKey(), inExpectedDoorDirection, doorDirectionEnumForVessel);
	}
}
