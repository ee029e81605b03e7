/*
 * Tests that the StackBlockedEvent generator turns a TLS request message carrying a stack-blocked
 * event into the expected bus events. setUp registers the generator and loads the yard and CHE
 * test data once, keeping it in a static field. Each check builds a StackBlockedEvent for a fixed
 * or dynamic stack and wraps it in a "tls_request" ECI message. The base class's
 * assertEventGeneration then compares the generated events with the expected MockBusEvents. Each
 * expected event carries a bin name built from the stack's position fields and an impediment char,
 * which depends on the blocked flag, the reason, the stack position and the reefer-mechanic
 * setting.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.DynamicStack;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.StackBase;
import com.talbero.control.beans.tls.StackBlockReasonEnum;
import com.talbero.control.beans.tls.StackBlockedEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StackBlockedEventGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

	public StackBlockedEventGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The generator is registered for each test run, before any message is built, so the base
		// class can route StackBlockedEvent payloads to it.
		registerEventGenerator(StackBlockedEvent.class, new StackBlockedEventGenerator());
		// _data is static, so the Hibernate session and yard/CHE setup run only on the first
		// setUp; later tests reuse the same data.
		if (_data == null) {
			startHibernateAtYard1111();
			_data = TlsVesselLoadJobTestData.getTestData();
			_data.initYardAndChes();
			endHibernate();
		}
	}

	public void testStackBlockedEventGeneration() {
		// With a null reason, a blocked interior stack expects impediment char 'X'.
		MetafieldValuePair stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'X');
		// concatPos orders area, lane, bay, so {"A09","08","C"} gives bin name "A09C08".
		MetafieldValuePair pos = new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, concatPos(TEST_TLS_ASC_POS_FIELDS_INTERIOR));
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_INTERIOR), true, null),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		// Unblocking the same stack expects a blank impediment char at the same bin.
		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, ' ');
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_INTERIOR), false, null),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));
		// The edge stack with reason DISCREPANCY expects the same 'X' and blank chars as the
		// interior stack with no reason.
		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'X');
		pos = new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, concatPos(TEST_TLS_ASC_POS_FIELDS_EDGE));
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_EDGE), true, StackBlockReasonEnum.DISCREPANCY),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, ' ');
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_EDGE), false, StackBlockReasonEnum.DISCREPANCY),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		// The assertions from here until the setting is turned off again depend on this setting
		// being on.
		sessionForYard1111().invokeRunnable(() -> setSetting(ControlConfig.CONTROL_REEFER_MECHANIC_STACK_STATUS_MEN_WORKING, true));

		// With the setting on, a blocked edge stack with reason REEFER_MECHANIC expects 'M';
		// unblocking it expects 'W' rather than a blank.
		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'M');
		pos = new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, concatPos(TEST_TLS_ASC_POS_FIELDS_EDGE));
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_EDGE), true, StackBlockReasonEnum.REEFER_MECHANIC),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'W');

		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_EDGE), false, StackBlockReasonEnum.REEFER_MECHANIC),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		// With the setting still on and the same reason, the interior stack still expects 'X' and
		// blank, so only the edge position gets 'M'/'W'.
		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'X');
		pos = new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, concatPos(TEST_TLS_ASC_POS_FIELDS_INTERIOR));
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_INTERIOR), true, StackBlockReasonEnum.REEFER_MECHANIC),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, ' ');
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_INTERIOR), false, StackBlockReasonEnum.REEFER_MECHANIC),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		// Turning the setting off restores the plain 'X'/blank chars for REEFER_MECHANIC stacks at
		// both edge and interior positions.
		sessionForYard1111().invokeRunnable(() -> setSetting(ControlConfig.CONTROL_REEFER_MECHANIC_STACK_STATUS_MEN_WORKING, false));

		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'X');
		pos = new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, concatPos(TEST_TLS_ASC_POS_FIELDS_EDGE));
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_EDGE), true, StackBlockReasonEnum.REEFER_MECHANIC),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, ' ');
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_EDGE), false, StackBlockReasonEnum.REEFER_MECHANIC),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'X');
		pos = new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, concatPos(TEST_TLS_ASC_POS_FIELDS_INTERIOR));
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_INTERIOR), true, StackBlockReasonEnum.REEFER_MECHANIC),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, ' ');
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_POS_FIELDS_INTERIOR), false, StackBlockReasonEnum.REEFER_MECHANIC),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		// The workstation position gives bin name "W09D02"; a blocked DISCREPANCY stack there
		// expects 'X'.
		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'X');
		pos = new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, concatPos(TEST_TLS_ASC_WS_POS_FIELDS));
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(TEST_TLS_ASC_WS_POS_FIELDS), true, StackBlockReasonEnum.DISCREPANCY),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		// No expected bus events are passed, so these position fields must produce no events.
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(new String[]{"XXX", "YY", "ZZZ"}), true, StackBlockReasonEnum.DISCREPANCY));

		// Only the area field matches the test positions here; the bay and lane do not.
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(new String[]{"A09", "YY", "ZZZ"}), true, StackBlockReasonEnum.DISCREPANCY));

		// Area and bay match TEST_TLS_ASC_POS_FIELDS_*, and only the lane differs, yet no events
		// are still expected.
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createFixedStack(new String[]{"A09", "08", "ZZZ"}), true, StackBlockReasonEnum.DISCREPANCY));

		// An event with no stack at all must also generate no bus events.
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(null, true, StackBlockReasonEnum.DISCREPANCY));

	}

	public void testDynamicStackBlockedEventGeneration() {
		sessionForYard1111().invokeRunnable(() -> {
			// The put CHE's point of work gets an offset equal to the offset field of
			// TEST_TLS_QC_POS_FIELDS, so the dynamic stack at that offset can be matched.
			// throwIfError makes a failure in this setup fail the test.
			PointOfWork pow = ControlTestUtils.findOrCreatePow(_data.getPutChe().getCheShortName(), null);
			pow.setPointofworkQclaneOffsetMm(185430L);
		}).throwIfError();
		MetafieldValuePair stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'X');
		// The expected bin name is given as a literal, because concatPos's area+lane+bay layout
		// does not apply to dynamic stacks.
		MetafieldValuePair pos = new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, "QCH011");
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createDynamicStack(TEST_TLS_QC_POS_FIELDS), true, null),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, ' ');
		assertStackBlockedEventGeneration(
				getStackBlockedEvent(createDynamicStack(TEST_TLS_QC_POS_FIELDS), false, null),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));
	}

	@NotNull
	private static StackBlockedEvent getStackBlockedEvent(@Nullable StackBase inStack, boolean inBlocked, StackBlockReasonEnum inStackBlockReasonEnum) {
		StackBlockedEvent event = new StackBlockedEvent();
		event.setStack(inStack);
		event.setBlocked(inBlocked);
		event.setReason(inStackBlockReasonEnum);
		return event;
	}

	/**
	 * Field order is area, bay, lane: index 2 goes to the lane and index 1 to the bay. A null
	 * array yields a FixedStack with no IDs set.
	 */
	private static StackBase createFixedStack(@Nullable String[] inPositionFields) {
		FixedStack fixedStack = new FixedStack();
		if (inPositionFields != null) {
			fixedStack.setAreaID(inPositionFields[0]);
			fixedStack.setLaneID(inPositionFields[2]);
			fixedStack.setBayID(inPositionFields[1]);
		}
		return fixedStack;
	}

	/**
	 * Field order is area, lane, offset. The offset string is parsed with Long.valueOf, so a
	 * non-numeric third field throws NumberFormatException.
	 */
	private static StackBase createDynamicStack(@Nullable String[] inPositionFields) {
		DynamicStack dynamicStack = new DynamicStack();
		if (inPositionFields != null) {
			dynamicStack.setAreaID(inPositionFields[0]);
			dynamicStack.setLaneID(inPositionFields[1]);
			dynamicStack.setOffset(Long.valueOf(inPositionFields[2]));
		}
		return dynamicStack;
	}

	/**
	 * A null array or one with fewer than 3 fields yields a null bin name. Otherwise the result is
	 * area+lane+bay, e.g. {"A09","08","A"} gives "A09A08".
	 */
	private static String concatPos(@Nullable String[] inPosFields) {
		if (inPosFields == null || inPosFields.length < 3) {
			return null;
		}
		return inPosFields[0] + inPosFields[2] + inPosFields[1];
	}

	private void assertStackBlockedEventGeneration(@NotNull StackBlockedEvent inEvent,
	                                               @NotNull MockBusEvent... inExpectedBusEvents) {
		// The message carries the mock adapter id and the event object itself as
		// "tls_request_message".
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request")
				.setEciMessageField("eciAdapterId", getMockEciAdapterId())
				.setEciMessageField("tls_request_message", inEvent);

		assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
	}

	/**
	 * Position arrays for fixed stacks are laid out as area, bay, lane; INTERIOR and EDGE differ
	 * only in the lane.
	 */
	private static final String[] TEST_TLS_ASC_POS_FIELDS_INTERIOR = new String[]{"A09", "08", "C"};
	private static final String[] TEST_TLS_ASC_POS_FIELDS_EDGE = new String[]{"A09", "08", "A"};
	private static final String[] TEST_TLS_ASC_WS_POS_FIELDS = new String[]{"W09", "02", "D"};
	private static final String[] TEST_TLS_QC_POS_FIELDS = new String[]{"QC01", "03", "185430"};
	/**
	 * Static so the loaded test data outlives each test instance; setUp fills it only while it is
	 * still null.
	 */
	private static TlsVesselLoadJobTestData _data = null;
}
