/*
 * Exercises CheStatusEventGenerator end to end. Each test builds one CHEStatusEvent and changes
 * its CHEStatus step by step. After each change it passes the event to
 * assertCHEStatusEventGeneration, which does four things: installs a mock business facade
 * reporting a given CHE name and kind, wraps the event in a tls_request ECI message, runs
 * generation, and compares the result with the expected MockBusEvents. Every step reuses the same
 * mutated event, so each expectation depends on all the changes made before it. Yard test data is
 * loaded once into the static _data and shared by all tests. The ASH and failure tests first set a
 * point-of-work lane offset.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.beans.tls.CHEModeEnum;
import com.talbero.control.beans.tls.CHEParkPosition;
import com.talbero.control.beans.tls.CHEStatus;
import com.talbero.control.beans.tls.CHEStatusEnum;
import com.talbero.control.beans.tls.CHEStatusEvent;
import com.talbero.control.beans.tls.DynamicStack;
import com.talbero.control.beans.tls.FixedLane;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.LimpModeEnum;
import com.talbero.control.beans.tls.StackBase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class tests the create events for CHE status.
 */
public class CheStatusEventGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {
	/**
	 * Job id value used in both success tests to show that attaching a job alone leaves the
	 * expected status at WORKING.
	 */
	private static final String TEST_JOB_ID = "1";

	@SuppressWarnings({"UnusedDeclaration"})
	public CheStatusEventGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Registered again on every setUp, before any data is loaded, so each test routes
		// CHEStatusEvent messages to a new generator instance.
		registerEventGenerator(CHEStatusEvent.class, new CheStatusEventGenerator());
		// The null check loads the yard test data only on the first setUp; later tests reuse the
		// same static object.
		if (_data == null) {
			startHibernateAtYard1111();
			_data = TlsVesselLoadJobTestData.getTestData();
			_data.reset();
			endHibernate();
		}
	}

	/**
	 * Tests event generation for a CHEStatusEvent.
	 */
	public void testAscCHEStatusEventGenerations() {
		// The status starts as NON_OPERATIONAL in AUTOMATIC mode, and the first expected status
		// for that starting point is OUTOFSERVICE.
		CHEStatusEvent inCHEStatusEvent = createCHEStatusEvent(_data.getFetchCheName(), CHEStatusEnum.NON_OPERATIONAL, CHEModeEnum.AUTOMATIC);
		CHEStatus cheStatusInfo = inCHEStatusEvent.getCHEStatus();

		MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, _data.getFetchCheName());
		// Captures the mode string now, while it is AUTOMATIC; the later MANUAL steps build a new
		// pair instead of reusing this one.
		MetafieldValuePair mfCheMode = new MetafieldValuePair(
				ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheStatusInfo.getMode().toString());

		// Verify the initial CheStatusEvent
		MockBusEvent outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OUTOFSERVICE));
		// ASC as the CHE kind is expected to yield ECI_ASC_STATUS_UPDATED events.
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC, outEventCheStatus);

		// Change operational to HIBERNATING and check status for WORKING
		cheStatusInfo.setOperational(CHEStatusEnum.HIBERNATING);
		// HIBERNATING is expected to map to WORKING, the same as OPERATIONAL in the next step.
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC, outEventCheStatus);

		// Change operational to OPERATIONAL and check status for WORKING
		cheStatusInfo.setOperational(CHEStatusEnum.OPERATIONAL);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC, outEventCheStatus);

		// Add a JobId and check status remains WORKING
		JobIdentification jobId = new JobIdentification();
		jobId.setValue(TEST_JOB_ID);
		cheStatusInfo.setJobID(jobId);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC, outEventCheStatus);

		// Remove JobId and add another limpmode to remain WORKING
		cheStatusInfo.setJobID(null);
		// The entry is appended to the list returned by getRestrictions, so it reaches the event
		// without any setter call.
		cheStatusInfo.getRestrictions().add(LimpModeEnum.NO_RESTRICTIONS);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC, outEventCheStatus);

		// Test the standard response for position and last known position
		CHEParkPosition parkPos = createParkPosition(createFixedStack(TEST_TLS_ASC_POS_FIELDS));
		cheStatusInfo.setParkPosition(parkPos);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		List<IBusEvent> cheStatusInitialEvents = assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC, outEventCheStatus);
		// The first generated event carries the last known position; the cast relies on that field
		// holding a LocPosition.
		LocPosition locPos = (LocPosition)cheStatusInitialEvents.get(0).getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		assertNotNull("CHE_LAST_KNOWN_LOC_POS not null", locPos);
		assertEquals("Fixed Stack position", "A09A01", locPos.getPosSlot());

		// Test the MANUAL/HIBERNATING response info for position and last known position
		cheStatusInfo.setMode(CHEModeEnum.MANUAL);
		cheStatusInfo.setOperational(CHEStatusEnum.HIBERNATING);
		// Replaces the stack inside the park position already attached to the status, so no
		// setParkPosition call is needed; the slot W09A is area W09 plus lane A, with the bay left
		// out.
		parkPos.setParkPosition(createFixedLane(TEST_TLS_ASC_WS_POS_FIELDS));
		// The mode is now MANUAL, so the mode pair is rebuilt from the current value rather than
		// taken from mfCheMode.
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				"Che", mfCheId,
				new MetafieldValuePair(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheStatusInfo.getMode().toString()),
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		cheStatusInitialEvents = assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC, outEventCheStatus);
		locPos = (LocPosition)cheStatusInitialEvents.get(0).getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		assertNotNull("CHE_LAST_KNOWN_LOC_POS not null", locPos);
		assertEquals("Fixed Lane position", "W09A", locPos.getPosSlot());

		// Test the MANUAL/OPERATIONAL response info for status with automatic movement restricted
		cheStatusInfo.setParkPosition(null);
		// Drops the entry at index 0 before appending AUTOMATIC_MOVEMENT_NOT_POSSIBLE; with MANUAL
		// mode and OPERATIONAL, this restriction is expected to give ONLINEREPAIR instead of
		// WORKING.
		cheStatusInfo.getRestrictions().remove(0);
		cheStatusInfo.getRestrictions().add(LimpModeEnum.AUTOMATIC_MOVEMENT_NOT_POSSIBLE);
		cheStatusInfo.setOperational(CHEStatusEnum.OPERATIONAL);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				"Che", mfCheId,
				new MetafieldValuePair(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheStatusInfo.getMode().toString()),
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.ONLINEREPAIR));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC, outEventCheStatus);
	}

	/**
	 * Tests event generation for a CHEStatusEvent.
	 */
	public void testAshCHEStatusEventGenerations() {
		CHEStatusEvent inCHEStatusEvent = createCHEStatusEvent(_data.getFetchCheName(), CHEStatusEnum.NON_OPERATIONAL, CHEModeEnum.AUTOMATIC);
		// The event timestamp as a Date, expected later as CHE_LAST_TIME once a dynamic stack park
		// position is set.
		Date timeStamp = inCHEStatusEvent.getTimestamp().toGregorianCalendar().getTime();

		CHEStatus cheStatusInfo = inCHEStatusEvent.getCHEStatus();

		MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, _data.getFetchCheName());
		MetafieldValuePair mfCheMode = new MetafieldValuePair(
				ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheStatusInfo.getMode().toString());
		// ASH events in AUTOMATIC mode are expected to carry lift status FULL; the MANUAL steps
		// either leave the field out or expect OUTOFSERVICE.
		MetafieldValuePair mfLiftStatus = new MetafieldValuePair(
				ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);

		// Set the QC lane offset used by the dynamic stack position
		sessionForYard1111().invokeRunnable(() -> {
			// Finds or creates the point of work named after the put CHE and sets its QC lane
			// offset to 185430 mm, the same offset given to the dynamic stack later; throwIfError
			// surfaces any failure from the session work.
			PointOfWork pow = ControlTestUtils.findOrCreatePow(_data.getPutChe().getCheShortName(), null);
			pow.setPointofworkQclaneOffsetMm(185430L);
		}).throwIfError();


		// Verify the initial CheStatusEvent
		MockBusEvent outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_AGV_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode, mfLiftStatus,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OUTOFSERVICE));
		// ASH as the CHE kind is expected to yield ECI_AGV_STATUS_UPDATED events rather than the
		// ASC event type.
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASH, outEventCheStatus);

		// Change operational to HIBERNATING and check status for WORKING
		cheStatusInfo.setOperational(CHEStatusEnum.HIBERNATING);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_AGV_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode, mfLiftStatus,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASH, outEventCheStatus);

		// Change operational to OPERATIONAL and check status for WORKING
		cheStatusInfo.setOperational(CHEStatusEnum.OPERATIONAL);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_AGV_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode, mfLiftStatus,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASH, outEventCheStatus);

		// Add a JobId and check status remains WORKING
		JobIdentification jobId = new JobIdentification();
		jobId.setValue(TEST_JOB_ID);
		cheStatusInfo.setJobID(jobId);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_AGV_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode, mfLiftStatus,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASH, outEventCheStatus);

		// Remove JobId and add another limpmode to remain WORKING
		cheStatusInfo.setJobID(null);
		cheStatusInfo.getRestrictions().add(LimpModeEnum.NO_RESTRICTIONS);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_AGV_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode, mfLiftStatus,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASH, outEventCheStatus);

		// Test the standard response for position and last known position
		CHEParkPosition parkPos = createParkPosition(createDynamicStack(TEST_TLS_QC_POS_FIELDS, 185430L));
		cheStatusInfo.setParkPosition(parkPos);
		// Unlike the fixed stack step in the ASC test, this expected event also carries
		// CHE_LAST_TIME equal to the event timestamp.
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_AGV_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode, mfLiftStatus,
				new MetafieldValuePair(ArgoField.CHE_LAST_TIME, timeStamp),
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		List<IBusEvent> cheStatusInitialEvents = assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASH, outEventCheStatus);
		LocPosition locPos = (LocPosition)cheStatusInitialEvents.get(0).getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		assertNotNull("CHE_LAST_KNOWN_LOC_POS not null", locPos);
		assertEquals("Dynamic Stack position", "QCH011", locPos.getPosSlot());
		
		// Test the MANUAL/HIBERNATING response info for position and last known position
		cheStatusInfo.setMode(CHEModeEnum.MANUAL);
		cheStatusInfo.setOperational(CHEStatusEnum.HIBERNATING);
		// Switches the same park position from the dynamic stack to a fixed lane; neither
		// CHE_LAST_TIME nor the lift status is expected in this step.
		parkPos.setParkPosition(createFixedLane(TEST_TLS_ASC_WS_POS_FIELDS));
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_AGV_STATUS_UPDATED,
				"Che", mfCheId,
				new MetafieldValuePair(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheStatusInfo.getMode().toString()),
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
		cheStatusInitialEvents = assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASH, outEventCheStatus);
		locPos = (LocPosition)cheStatusInitialEvents.get(0).getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		assertNotNull("CHE_LAST_KNOWN_LOC_POS not null", locPos);
		assertEquals("Fixed Lane position", "W09A", locPos.getPosSlot());

		// Test the MANUAL/OPERATIONAL response info for status with automatic movement restricted
		cheStatusInfo.setParkPosition(null);
		// The same restriction swap as in the ASC test; for ASH the expected event also adds lift
		// status OUTOFSERVICE.
		cheStatusInfo.getRestrictions().remove(0);
		cheStatusInfo.getRestrictions().add(LimpModeEnum.AUTOMATIC_MOVEMENT_NOT_POSSIBLE);
		cheStatusInfo.setOperational(CHEStatusEnum.OPERATIONAL);
		outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_AGV_STATUS_UPDATED,
				"Che", mfCheId,
				new MetafieldValuePair(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.OUTOFSERVICE),
				new MetafieldValuePair(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheStatusInfo.getMode().toString()),
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.ONLINEREPAIR));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASH, outEventCheStatus);
	}

	/**
	 * Tests event generation failures for a CHEStatusEvent.
	 */
	public void testFailingCHEStatusEventGenerations() {
		CHEStatusEvent inCHEStatusEvent = createCHEStatusEvent(_data.getFetchCheName(), CHEStatusEnum.NON_OPERATIONAL, CHEModeEnum.AUTOMATIC);
		inCHEStatusEvent.getTimestamp().toGregorianCalendar().getTime();
		CHEStatus cheStatusInfo = inCHEStatusEvent.getCHEStatus();

		// The point-of-work offset setup is repeated here so this test does not rely on the ASH
		// test having run first.
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow = ControlTestUtils.findOrCreatePow(_data.getPutChe().getCheShortName(), null);
			pow.setPointofworkQclaneOffsetMm(185430L);
		}).throwIfError();

		// Verify an unknown che short name fails
		assertCHEStatusEventGeneration(inCHEStatusEvent, "XXX", CheKindEnum.ASH);

		// Change CheKind in test to FLT and check to verify failure
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.FLT);

		// Verify StackBase failures with null value for LaneId
		DynamicStack dynStack = createDynamicStack(TEST_TLS_ASC_WS_POS_FIELDS, 0L);
		// A dynamic stack with no lane id and a zero offset, parked on an ASC, is expected to
		// produce no events.
		dynStack.setLaneID(null);
		CHEParkPosition parkPos = createParkPosition(dynStack);
		inCHEStatusEvent.getCHEStatus().setParkPosition(parkPos);
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC);

		// Verify StackBase with an invalid AreaId
		dynStack = createDynamicStack(TEST_TLS_QC_POS_FIELDS, 185430L);
		// Area id nullnull cannot be resolved, yet an OUTOFSERVICE event is still expected,
		// because the status is still NON_OPERATIONAL from creation.
		dynStack.setAreaID("nullnull");
		parkPos = createParkPosition(dynStack);
		inCHEStatusEvent.getCHEStatus().setParkPosition(parkPos);
		MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, _data.getFetchCheName());
		MetafieldValuePair mfCheMode = new MetafieldValuePair(
				ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheStatusInfo.getMode().toString());

		MockBusEvent outEventCheStatus = new MockBusEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				"Che", mfCheId, mfCheMode,
				new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OUTOFSERVICE));
		assertCHEStatusEventGeneration(inCHEStatusEvent, _data.getFetchCheName(), CheKindEnum.ASC, outEventCheStatus);
	}

	/**
	 * Builds an event stamped by BaseTlsTransformerUtils.getTimestamp() and holding a status for
	 * the given CHE, operational state and mode; the arguments are passed through unchecked.
	 */
	@NotNull
	private static CHEStatusEvent createCHEStatusEvent(@Nullable String inCheId, @Nullable CHEStatusEnum inOperational, @Nullable CHEModeEnum inMode) {
		CHEStatusEvent cheStatusEvent = new CHEStatusEvent();
		cheStatusEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());

		CHEStatus cheStatus = new CHEStatus();
		cheStatus.setCHEID(inCheId);
		cheStatus.setOperational(inOperational);
		cheStatus.setMode(inMode);

		cheStatusEvent.setCHEStatus(cheStatus);
		return cheStatusEvent;
	}

	@NotNull
	private static CHEParkPosition createParkPosition(@Nullable StackBase inStackBase) {
		CHEParkPosition parkPos = new CHEParkPosition();
		parkPos.setParkPosition(inStackBase);
		return parkPos;
	}

	/**
	 * The array order is area, bay, lane, so index 2 goes to the lane and index 1 to the bay.
	 */
	@NotNull
	private static FixedStack createFixedStack(@NotNull String[] inPosFields) {
		FixedStack stack = new FixedStack();
		stack.setAreaID(inPosFields[0]);
		stack.setLaneID(inPosFields[2]);
		stack.setBayID(inPosFields[1]);
		return stack;
	}

	/**
	 * Uses only area and lane; the bay entry at index 1 is ignored.
	 */
	@NotNull
	private static FixedLane createFixedLane(@NotNull String[] inPosFields) {
		FixedLane stack = new FixedLane();
		stack.setAreaID(inPosFields[0]);
		stack.setLaneID(inPosFields[2]);
		return stack;
	}

	/**
	 * A null offset leaves the offset unset instead of passing null to setOffset.
	 */
	@Nullable
	private static DynamicStack createDynamicStack(@NotNull String[] inPosFields, @Nullable Long inOffset) {
		DynamicStack stack = new DynamicStack();
		stack.setAreaID(inPosFields[0]);
		stack.setLaneID(inPosFields[2]);
		if (inOffset != null) {
			stack.setOffset(inOffset);
		}
		return stack;
	}

	/**
	 * Builds the values the mock facade returns for the work assignment (gkey 1) and for the CHE
	 * lookup, installs the facade as the ECI override, and wraps the event in a tls_request
	 * message for the mock adapter. Returns the events that assertEventGeneration produced, so
	 * callers can inspect fields such as the last known position.
	 */
	private List<IBusEvent> assertCHEStatusEventGeneration(@NotNull CHEStatusEvent inCHEStatusEvent, @NotNull String inCheShortName, @Nullable CheKindEnum inCheKind, @NotNull MockBusEvent... inExpectedBusEvents) {
		final Map<MetafieldId, Object> waValues = new ImmutableMap.Builder<MetafieldId, Object>()
				.put(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"))
				.put(ControlCompoundField.WA_CHE_KIND_ENUM, inCheKind).build();

		// The same kind goes into both maps so the work assignment and CHE lookups agree.
		final Map<MetafieldId, Object> cheValues = new ImmutableMap.Builder<MetafieldId, Object>()
				.put(ArgoField.CHE_SHORT_NAME, inCheShortName)
				.put(ArgoField.CHE_KIND_ENUM, inCheKind).build();


		TlsMockBizFacade mockBiz = new TlsMockBizFacade();
		mockBiz.setWaValuesToReturn(waValues);
		mockBiz.setCheValuesToReturn(cheValues);
		// The override is replaced on every call, so each assertion sees the name and kind it was
		// given.
		EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

		final EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request")
				.setEciMessageField("eciAdapterId", getMockEciAdapterId())
				.setEciMessageField("tls_request_message", inCHEStatusEvent);

		return assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
	}

	/**
	 * The fields are ordered area, bay, lane; the lane value of the QC entry matches the 185430 mm
	 * offset used for the dynamic stack.
	 */
	private static final String[] TEST_TLS_ASC_POS_FIELDS = new String[]{"A09", "01", "A"};
	private static final String[] TEST_TLS_ASC_WS_POS_FIELDS = new String[]{"W09", "01", "A"};
	private static final String[] TEST_TLS_QC_POS_FIELDS = new String[]{"QC01", "03", "185430"};
	/**
	 * Shared by all test instances; filled by the first setUp and never cleared in this class.
	 */
	private static TlsVesselLoadJobTestData _data = null;

}
