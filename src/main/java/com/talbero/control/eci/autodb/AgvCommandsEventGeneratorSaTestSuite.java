/*
 * Tests that AgvCommandsEventGenerator turns "agv_commands" ECI messages into the expected bus
 * events and event fields. Each message is built as an EciMessageMutator, field by field. Most
 * tests start from the base class's standard response mutator, add status, time and location
 * fields, and pass it with the expected MockBusEvents to the inherited assertEventGeneration.
 * testDestDoorForRgc builds persistent rail-yard data inside Hibernate sessions, closes each
 * session, and then runs the generator directly to read the destination-door fields off the
 * returned events. The tests share only the constants below.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.transformers.AgvCommandsEventGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The Class AgvCommandsEventGeneratorSaTestSuite.
 */
public class AgvCommandsEventGeneratorSaTestSuite extends AutoDbCommandEventGeneratorTestBase {

	// yard slot
	private static final String YARD_SLOT = "R002001";
	/**
	 * Track plan and transfer-zone block names passed to
	 * ControlRailTestUtils.initializeTrackPlanAndTransferZone in testDestDoorForRgc.
	 */
	private static final String RAIL_TRACKPLAN_NAME = "T111";
	private static final String RAIL_TZ_BLOCK_NAME = "R101";
	/**
	 * QC reference id sent as AGVCOM_QCREFERENCEID1 in testOrderCompletionDelayed; both reason
	 * strings below embed it.
	 */
	private static final String AGV_COMMAND_QC_REFERENCE_ID_1 = "QC101-TEST0000001";
	/**
	 * Expected reason when the referenced QC order is still WORKING; it reads "incomplete QC order
	 * status(WORKING) for cntr1(QC101-TEST0000001)".
	 */
	private static final String COMPLETION_DELAYED_INCOMPLETE_ORDER = "incomplete QC order status(WORKING) for cntr1(" + AGV_COMMAND_QC_REFERENCE_ID_1 + ")";
	/**
	 * Expected reason when the QC order is COMPLETE but no container id came back; it reads
	 * "cntr1(QC101-TEST0000001) not yet identified".
	 */
	private static final String COMPLETION_DELAYED_CNTR_UNIDENTIFIED = "cntr1(" + AGV_COMMAND_QC_REFERENCE_ID_1 + ") not yet identified";

	/**
	 * The test name goes straight to the base class, which supplies the Hibernate session helpers,
	 * the mock adapter id and assertEventGeneration.
	 */
	public AgvCommandsEventGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	// test cases to verify the agv command completed events gets genarated when the Cntr DoorDirection is changing
	public void testDestDoorForRgc() throws BizViolation {
		// The default rail discharge data is reset inside its own session, and that session is
		// closed before the scenario setup opens a new one.
		BasicRailDschJobTestData testData = BasicRailDschJobTestData.getDefaultData();
		startHibernateAtYard1111();
		testData.reset(true);
		endHibernate();

		startHibernateAtYard1111();
		// The track plan and transfer zone are created and then flushed, so their pending changes
		// reach the database before the yard position and unit updates below.
		ControlRailTestUtils.initializeTrackPlanAndTransferZone(RAIL_TRACKPLAN_NAME, RAIL_TZ_BLOCK_NAME);
		HibernateApi.getInstance().flush();

		UnitYardVisit uyv = testData.getUyv();
		// Yard position at YARD_SLOT in the unit's yard, sized by the unit's basic length; it
		// becomes the unit's last known position further down.
		LocPosition tzPos =
				LocPosition.createYardPosition(uyv.getUyvYard(), YARD_SLOT, null, uyv.getUyvUfv().getBasicLength(), true);

		// Prepare work assignment
		WorkAssignment workAssignment = WorkAssignment.create(testData.getCarryChe());
		workAssignment.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull("wa is null", workAssignment);
		workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
		// The gkey is read while the session is open and kept as a plain Long, so the later
		// messages can still use it after endHibernate.
		Long waGkey = workAssignment.getWorkassignmentGkey();

		// The carry work instruction is linked to the new work assignment and to CHE AGV01, which
		// is found or created in yard 1111.
		WorkInstruction wi = testData.getCarryWi();
		Che itvChe = Che.findOrCreateChe("AGV01", getYrd1111(), true);
		wi.updateWiItvWorkAssignment(workAssignment);
		assertNotNull(itvChe);
		wi.updateWiItv(itvChe);

		UnitFacilityVisit ufv = wi.getWiUfv();
		// The visit gkey is kept so that later sessions can hydrate the same UnitFacilityVisit and
		// change its door direction.
		Serializable ufvGkey = ufv.getUfvGkey();

		// Ensure the door direction set as Any for this unit
		ufv.updateCurrentDoorDir(DoorDirectionEnum.ANY);
		// Door direction ANY with the transfer-zone position gives the first expected door value,
		// "UNKNOWN".
		ufv.updateLastKnownPositionForCargo(tzPos);
		// The work instruction's primary equipment id is the container id the messages carry.
		String containerId = wi.getPrimaryEqId();

		assertNotNull("containerId is null", containerId);

		// The setup session is closed before the generator runs, and no session is open while it
		// does.
		endHibernate();

		// Construct the base message mutator.
		EciMessageMutator eciMessageMutator = new EciMessageMutator("agv_commands").setEciMessageField
				("eciAdapterId", getMockEciAdapterId()).setEciMessageField(
				"AGVCOM_STATUS", "COMPLETE").setEciMessageField(
				"AGVORD_AGVORDERTYPE", "RECEIVE").setEciMessageField(
				"AGVORD_PLANNEDDESTINATION", "WSTP.01WS.1").setEciMessageField(
				"AGVCOM_CREATED", new Date()).setEciMessageField(
				"AGVCOM_UPDATED", new Date()).setEciMessageField(
				"AGVCOM_ETA", new Date()).setEciMessageField(
				"COMPLETE", WaStatusEnum.COMPLETED.getKey()).setEciMessageField(
				"AGVORD_WAREF", waGkey).setEciMessageField(
				"AGVORD_CONTAINERID1", containerId);

		// The generator appends its events to this list; the initial capacity of 4 only sizes the
		// backing array.
		List<IBusEvent> busEvents = new ArrayList<IBusEvent>(4);
		IEciEventGenerator agvOrderCommandsGenerator = new AgvCommandsEventGenerator();
		agvOrderCommandsGenerator.generateEciEvents(busEvents, eciMessageMutator);

		// Exactly two events are expected here. The door fields are read from the second one, at
		// index 1.
		assertEquals(2, busEvents.size());

		ValueSource valueSource1 = (ValueSource)busEvents.get(1);
		assertNotNull("null result returned", valueSource1);
		// With door direction ANY, DEST_DOOR1 is expected to be "UNKNOWN" and DEST_DOOR2 to be
		// null.
		assertEquals("UNKNOWN", (Object)valueSource1.getFieldValue(EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR1));
		assertNull(valueSource1.getFieldValue(EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR2));

		//Update the door direction to AFT
		startHibernateAtYard1111();
		// A new session hydrates the same visit by gkey and sets AFT. The rail yard is laid out in
		// the same session before it closes.
		UnitFacilityVisit.hydrate(ufvGkey).updateCurrentDoorDir(DoorDirectionEnum.AFT);
		ControlRailTestUtils.layoutRailYard();
		endHibernate();

		// A fresh list and a fresh generator instance process the unchanged first message, so only
		// the stored door direction differs from the first run.
		List<IBusEvent> busEvents1 = new ArrayList<IBusEvent>(4);
		IEciEventGenerator agvOrderCommandsGenerator1 = new AgvCommandsEventGenerator();
		agvOrderCommandsGenerator1.generateEciEvents(busEvents1, eciMessageMutator);

		// The same message is also checked through assertEventGeneration, which expects
		// progress-updated followed by completed.
		assertEventGeneration(eciMessageMutator,
							  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
							  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment"));

		ValueSource valueSource2 = (ValueSource) busEvents1.get(1);
		assertNotNull(valueSource2);
		// After AFT and the rail-yard layout, DEST_DOOR1 is expected to be "YARDSIDE", and
		// DEST_DOOR2 is still null.
		assertEquals("YARDSIDE",
					 (Object) valueSource2.getFieldValue(EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR1));
		assertNull(valueSource2.getFieldValue(EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR2));

		// Identical to the first message except that the container id is in slot 2
		// (AGVORD_CONTAINERID2). This moves the expected door value from DEST_DOOR1 to DEST_DOOR2.
		EciMessageMutator eciMessageMutator2 = new EciMessageMutator("agv_commands").setEciMessageField
				("eciAdapterId", getMockEciAdapterId()).setEciMessageField(
				"AGVCOM_STATUS", "COMPLETE").setEciMessageField(
				"AGVORD_AGVORDERTYPE", "RECEIVE").setEciMessageField(
				"AGVORD_PLANNEDDESTINATION", "WSTP.01WS.1").setEciMessageField(
				"AGVCOM_CREATED", new Date()).setEciMessageField(
				"AGVCOM_UPDATED", new Date()).setEciMessageField(
				"AGVCOM_ETA", new Date()).setEciMessageField(
				"COMPLETE", WaStatusEnum.COMPLETED.getKey()).setEciMessageField(
				"AGVORD_WAREF", waGkey).setEciMessageField(
				"AGVORD_CONTAINERID2", containerId);

		startHibernateAtYard1111();
		// The door direction is changed to FWD in its own session, which is closed before
		// generation.
		UnitFacilityVisit.hydrate(ufvGkey).updateCurrentDoorDir(DoorDirectionEnum.FWD);
		endHibernate();

		// The second message is generated into a new list with a new generator instance.
		List<IBusEvent> busEvents2 = new ArrayList<IBusEvent>(4);
		IEciEventGenerator agvOrderCommandsGenerator2 = new AgvCommandsEventGenerator();
		agvOrderCommandsGenerator2.generateEciEvents(busEvents2, eciMessageMutator2);

		assertEventGeneration(eciMessageMutator2,
							  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
							  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment"));
		// The second event is read again; the size check that follows confirms there are two.
		ValueSource valueSource3 = (ValueSource) busEvents2.get(1);
		//2 bus events one for ECI_AGV_ORDER_PROGRESS_UPDATED and another one for ECI_AGV_ORDER_COMPLETED
		assertEquals(2, busEvents2.size());
		assertNotNull(valueSource3);
		// With FWD and the container in slot 2, DEST_DOOR1 is null and DEST_DOOR2 is "TRACKSIDE".
		// Across the three runs, ANY gave UNKNOWN, AFT gave YARDSIDE and FWD gave TRACKSIDE.
		assertNull(valueSource3.getFieldValue(EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR1));
		assertEquals("TRACKSIDE",
					 (Object) valueSource3.getFieldValue(EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR2));

	}

	/**
	 * Command status ENTERED with CHE id AGV01; the call lists no expected events at all.
	 */
	public void testOrderEntered() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_STATUS", "ENTERED").setEciMessageField(
						"AGVCOM_CHEID", "AGV01")
		);
	}

	/**
	 * Command status WORKING with no ETA expects only the entered and accepted events.
	 */
	public void testOrderAccepted() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_STATUS", "WORKING"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, "WorkAssignment")
		);
	}

	/**
	 * Adding AGVCOM_ETA to the accepted case adds a progress-updated event after entered and
	 * accepted.
	 */
	public void testAgvProgressUpdatedEventGenerationUponEtaUpdate() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_ETA", new Date()),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment")
		);
	}

	/**
	 * Order and command both CANCELED expect only the cancel-accepted event.
	 */
	public void testOrderCancelAccepted() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVORD_STATUS", "CANCELED").setEciMessageField(
						"AGVCOM_STATUS", "CANCELED"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED, "WorkAssignment")
		);
	}

	/**
	 * The order is still WORKING while the command is CANCELED, and cancel-accepted is still the
	 * only expected event.
	 */
	public void testUncanceledOrderCancelAccepted() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_STATUS", "CANCELED"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED, "WorkAssignment")
		);
	}

	/**
	 * The order is CANCELED but the command is COMPLETE with an ETA. The full sequence is
	 * expected: entered, accepted, progress-updated, then completed.
	 */
	public void testOrderCompletedAfterCanceled() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_ETA", new Date()).setEciMessageField(
						"AGVORD_STATUS", "CANCELED").setEciMessageField(
						"AGVCOM_STATUS", "COMPLETE"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment")
		);
	}

	/**
	 * With the order WORKING and the command COMPLETE, only progress-updated and completed are
	 * expected. With no QCCOM_CONTAINER_LAST_LOCATION fields sent, the completed event carries
	 * lift mode UNKNOWN.
	 */
	public void testLiftModeSentInAgvOrderCompletedEciEvent() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_ETA", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_STATUS", "COMPLETE"),

				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_CONTAINER_LIFT_MODE,
											   EciCraneLiftMode.UNKNOWN)
				)
		);
	}

	/**
	 * QC CHE QC102 is created in a separate, closed session. Generation then runs inside a second
	 * open session, which is closed after the assertion.
	 */
	public void testLiftModeWithSecondPositionOnly() {
		startHibernateAtYard1111();
		ControlTestUtils.initQcChe("QC102", "QC102T");
		endHibernate();

		startHibernateAtYard1111();
		// Only the second last-location field names a spreader position on QC102, and the
		// completed event is expected to carry lift mode SINGLE.
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_ETA", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_STATUS", "COMPLETE").setEciMessageField(
						"QCCOM_CONTAINER_LAST_LOCATION2", "QCSPREADER.QC102.P.C.C"),

				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_CONTAINER_LIFT_MODE,
											   EciCraneLiftMode.SINGLE)
				)
		);
		endHibernate();
	}

	/**
	 * Same QC102 setup, in two sessions as in the previous test.
	 */
	public void testLiftModeWithUnequalPositionTypes() {
		startHibernateAtYard1111();
		ControlTestUtils.initQcChe("QC102", "QC102T");
		endHibernate();

		startHibernateAtYard1111();
		// Location 1 is a spreader position and location 2 is a platform position on QC102, and
		// lift mode TWIN is expected.
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_ETA", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_STATUS", "COMPLETE").setEciMessageField(
						"QCCOM_CONTAINER_LAST_LOCATION1", "QCSPREADER.QC102.P.C.H").setEciMessageField(
						"QCCOM_CONTAINER_LAST_LOCATION2", "QCPLATFORM.QC102.WS.C"),

				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_CONTAINER_LIFT_MODE,
											   EciCraneLiftMode.TWIN)
				)
		);
		endHibernate();
	}

	/**
	 * Same QC102 setup as the two tests before it.
	 */
	public void testLiftModeTwinForSingleContainerInSpreader() {
		startHibernateAtYard1111();
		ControlTestUtils.initQcChe("QC102", "QC102T");
		endHibernate();

		startHibernateAtYard1111();
		// Only location 1 is sent, as a spreader position, and TWIN is still expected. The
		// previous test sent only location 2 and expected SINGLE.
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_ETA", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_STATUS", "COMPLETE").setEciMessageField(
						"QCCOM_CONTAINER_LAST_LOCATION1", "QCSPREADER.QC102.P.C.H"),

				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_CONTAINER_LIFT_MODE,
											   EciCraneLiftMode.TWIN)
				)
		);
		endHibernate();
	}

	/**
	 * The order is CANCELED, the command is WORKING and a parallel-buffer entry time is set.
	 * Entered, accepted and progress-updated are expected, followed by buffer-entered.
	 */
	public void testAgvArrivedAtParallelBufferAfterOrderCanceled() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_ETA", new Date()).setEciMessageField(
						"AGVORD_STATUS", "CANCELED").setEciMessageField(
						"AGVCOM_STATUS", "WORKING").setEciMessageField(
						"AGVORD_PLANNEDDESTINATION", "WSTP.01WS.1").setEciMessageField(
						"AGVCOM_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_PARALLELBUFENTRY", new Date()),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, "WorkAssignment"));
	}

	/**
	 * A REJECTED command carries its AGVCOM_PROBLEMCODE into ECI_ORDER_PROBLEM_CODE on the
	 * rejected event, and no other event is expected.
	 */
	public void testOrderRejected() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVORD_STATUS", "ENTERED").setEciMessageField(
						"AGVCOM_STATUS", "REJECTED").setEciMessageField(
						"AGVCOM_PROBLEMCODE", "DESTINATION_INVALID"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, "WorkAssignment",
					new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_INVALID"))
		);
	}

	/**
	 * An ABORTED command works the same way: the problem code DESTINATION_UNREACHABLE is expected
	 * on the aborted event.
	 */
	public void testOrderAborted() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_STATUS", "ABORTED").setEciMessageField(
						"AGVCOM_PROBLEMCODE", "DESTINATION_UNREACHABLE"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_UNREACHABLE"))
		);
	}

	/**
	 * Time at destination plus actual destination expect only the at-destination event, since no
	 * ETA is sent and so no progress-updated event. Its actual-position field is given the literal
	 * marker string as its expected value.
	 */
	public void testAgvArrivedAtDestination() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVORD_PLANNEDDESTINATION", "WSTP.01WS.1").setEciMessageField(
						"AGVCOM_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_TIMEATDESTINATION", new Date()).setEciMessageField(
						"AGVCOM_ACTUALDESTINATION", "WSTP.01WS.2.041.1"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "<<ignore-field-value>>"))
		);
	}

	/**
	 * Origin-exit time with an ETA expects progress-updated followed by exited-origin.
	 */
	public void testAgvExitedOrigin() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_ETA", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVORD_PLANNEDDESTINATION", "WSTP.01WS.1").setEciMessageField(
						"AGVCOM_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_TIMEOFORIGINEXIT", new Date()),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, "WorkAssignment")
		);
	}

	/**
	 * A parallel-buffer entry time alone expects progress-updated and buffer-entered.
	 */
	public void testAgvEnteredParallelBuffer() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_ETA", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVORD_PLANNEDDESTINATION", "WSTP.01WS.1").setEciMessageField(
						"AGVCOM_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_PARALLELBUFENTRY", new Date()),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, "WorkAssignment")
		);
	}

	/**
	 * Both entry and exit times expect buffer-entered and then buffer-exited after
	 * progress-updated.
	 */
	public void testAgvDepartedFromParallelBuffer() {
		assertEventGeneration(
				getStandardAgvCommandsResponseMutator().setEciMessageField(
						"AGVCOM_CREATED", new Date()).setEciMessageField(
						"AGVCOM_UPDATED", new Date()).setEciMessageField(
						"AGVCOM_ETA", new Date()).setEciMessageField(
						"AGVORD_STATUS", "WORKING").setEciMessageField(
						"AGVORD_PLANNEDDESTINATION", "WSTP.01WS.1").setEciMessageField(
						"AGVCOM_STATUS", "WORKING").setEciMessageField(
						"AGVCOM_PARALLELBUFENTRY", new Date()).setEciMessageField(
						"AGVCOM_PARALLELBUFEXIT", new Date()),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, "WorkAssignment")
		);
	}

  /**
   * Four completion scenarios for a RECEIVE order to QCTP.QC101 that refers to QC order
   * AGV_COMMAND_QC_REFERENCE_ID_1, each passing through assertEventGeneration in turn. The last
   * two, which have a container id "cntr1" or a CANCELED order, expect normal completion.
   */
  public void testOrderCompletionDelayed() {

	  // QC order status WORKING with no container id expects a single completion-delayed event
	  // whose reason is the incomplete-order text.
	  assertEventGeneration(
			  getStandardAgvCommandsResponseMutator().setEciMessageField(
					  "AGVCOM_CREATED", new Date()).setEciMessageField(
					  "AGVCOM_UPDATED", new Date()).setEciMessageField(
					  "AGVORD_STATUS", "WORKING").setEciMessageField(
					  "AGVORD_AGVORDERTYPE", "RECEIVE").setEciMessageField(
					  "AGVORD_PLANNEDDESTINATION", "QCTP.QC101").setEciMessageField(
					  "AGVCOM_STATUS", "COMPLETE").setEciMessageField(
					  "AGVCOM_QCREFERENCEID1", AGV_COMMAND_QC_REFERENCE_ID_1).setEciMessageField(
					  "QCORDERS1_STATUS", "WORKING").setEciMessageField(
					  "QCORDERS1_CONTAINERID", null),
			  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETION_DELAYED, "WorkAssignment",
					  new MetafieldValuePair(EciBizMetafield.ECI_NOT_ACKNOWLEDGED_REASON, COMPLETION_DELAYED_INCOMPLETE_ORDER)));

	  // QC order COMPLETE but container id still null expects completion-delayed with the
	  // not-yet-identified reason instead.
	  assertEventGeneration(
			  getStandardAgvCommandsResponseMutator().setEciMessageField(
					  "AGVCOM_CREATED", new Date()).setEciMessageField(
					  "AGVCOM_UPDATED", new Date()).setEciMessageField(
					  "AGVORD_STATUS", "WORKING").setEciMessageField(
					  "AGVORD_AGVORDERTYPE", "RECEIVE").setEciMessageField(
					  "AGVORD_PLANNEDDESTINATION", "QCTP.QC101").setEciMessageField(
					  "AGVCOM_STATUS", "COMPLETE").setEciMessageField(
					  "AGVCOM_QCREFERENCEID1", AGV_COMMAND_QC_REFERENCE_ID_1).setEciMessageField(
					  "QCORDERS1_STATUS", "COMPLETE").setEciMessageField(
					  "QCORDERS1_CONTAINERID", null),
			  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETION_DELAYED, "WorkAssignment",
					  new MetafieldValuePair(EciBizMetafield.ECI_NOT_ACKNOWLEDGED_REASON, COMPLETION_DELAYED_CNTR_UNIDENTIFIED)));

	  // Then complete success scenario when the candidate completes successfuly.
	  assertEventGeneration(
			  getStandardAgvCommandsResponseMutator().setEciMessageField(
					  "AGVCOM_CREATED", new Date()).setEciMessageField(
					  "AGVCOM_UPDATED", new Date()).setEciMessageField(
					  "AGVCOM_ETA", new Date()).setEciMessageField(
					  "AGVORD_STATUS", "WORKING").setEciMessageField(
					  "AGVORD_AGVORDERTYPE", "RECEIVE").setEciMessageField(
					  "AGVORD_PLANNEDDESTINATION", "QCTP.QC101").setEciMessageField(
					  "AGVCOM_STATUS", "COMPLETE").setEciMessageField(
					  "AGVCOM_QCREFERENCEID1", AGV_COMMAND_QC_REFERENCE_ID_1).setEciMessageField(
					  "QCORDERS1_STATUS", "COMPLETE").setEciMessageField(
					  "QCORDERS1_CONTAINERID", "cntr1"),
			  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
			  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment"));

	  // Same as above, but the AGV-order is canceled. We still try to identify the container, though.
	  // But we should not complain about that failing.
	  assertEventGeneration(
			  getStandardAgvCommandsResponseMutator().setEciMessageField("AGVCOM_CREATED", new Date())
					  .setEciMessageField("AGVCOM_UPDATED", new Date())
					  .setEciMessageField("AGVCOM_ETA", new Date())
					  .setEciMessageField("AGVORD_STATUS", "CANCELED")
					  .setEciMessageField("AGVORD_AGVORDERTYPE", "RECEIVE")
					  .setEciMessageField("AGVORD_PLANNEDDESTINATION", "QCTP.QC101")
					  .setEciMessageField("AGVCOM_STATUS", "COMPLETE")
					  .setEciMessageField("AGVCOM_QCREFERENCEID1",
										  AGV_COMMAND_QC_REFERENCE_ID_1)
					  .setEciMessageField("QCORDERS1_CONTAINERID", null)
					  .setEciMessageField("QCORDERS1_STATUS", "COMPLETE"),
			  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, "WorkAssignment"),
			  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, "WorkAssignment"),
			  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment"),
			  new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment"));
  }
}
