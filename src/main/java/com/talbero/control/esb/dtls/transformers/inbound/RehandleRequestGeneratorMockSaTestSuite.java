/*
 * Drives RehandleRequestGenerator through the mock test base by feeding it rehandle-required
 * events from the test message factory and checking what it emits. An ISO container id with a
 * numeric move id should yield one ECI_REHANDLE_REQUEST work instruction event. A container given
 * by GUID, or a non-numeric move id, should yield nothing, because the generator logs and returns
 * early in both cases.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.esb.dtls.DtlsEventBusMessageGeneratorMockTestBase;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;

import org.jetbrains.annotations.NotNull;

/**
 * Test cases for {@code RehandleRequestGenerator}
 * <p/>
 *
 */

public class RehandleRequestGeneratorMockSaTestSuite extends DtlsEventBusMessageGeneratorMockTestBase {

	/**
	 * The generator parses this with Long.valueOf, so the expected gkey is 101L.
	 */
	private static final String TEST_WI_GKEY = "101";
	private static final String TEST_UNIT_ID = "TSTUREHBLCK";
	private static final String TEST_UNIT_GUID = "TSTU111GUID";
	/**
	 * Long.valueOf("ABC") throws NumberFormatException, which the generator catches before adding
	 * any event.
	 */
	private static final String TEST_WI_GKEY_NOT_A_NUMBER = "ABC";

	public RehandleRequestGeneratorMockSaTestSuite(@NotNull final String testName) {
		super(testName, new RehandleRequestGenerator());
	}

	public void testRehandleRequest() {
		MetafieldValuePair mfTimestamp;
		MetafieldValuePair mfUnitId;
		MetafieldValuePair mfWiGkey;

		// The created time is copied from the event timestamp, so a marker value is used here
		// instead of a fixed time.
		mfTimestamp = new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, "<<ignore-field-value>>");
		mfUnitId = new MetafieldValuePair(EciBizMetafield.ECI_UNIT_ID, TEST_UNIT_ID);
		mfWiGkey = new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, Long.valueOf(TEST_WI_GKEY));
		assertEventGeneration(DtlsInboundTestMessageFactory.createRehandleRequiredEvent(DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID), TEST_WI_GKEY),
				new MockBusEvent(BusEventTypeEnum.ECI_REHANDLE_REQUEST, "WorkInstruction", mfTimestamp, mfUnitId, mfWiGkey));

		// use unit GUID; no event is expected
		assertEventGeneration(DtlsInboundTestMessageFactory.createRehandleRequiredEvent(DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID), TEST_WI_GKEY));

		// a sample test for "no-good" data
		assertEventGeneration(DtlsInboundTestMessageFactory.createRehandleRequiredEvent(DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID), TEST_WI_GKEY_NOT_A_NUMBER));
	}
}
