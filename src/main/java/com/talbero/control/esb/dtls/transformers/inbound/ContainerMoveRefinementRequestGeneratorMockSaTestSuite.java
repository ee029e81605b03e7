/*
 * Exercises ContainerMoveRefinementRequestGenerator through the shared mock test base. The
 * constructor hands a new generator to the base class, and the single test feeds refinement
 * requests built by DtlsInboundTestMessageFactory into assertEventGeneration along with the bus
 * events expected back. Requests with a null or non-numeric work instruction key, or with three
 * keys, are passed with no expected event. One or two numeric keys, with or without a CHE id, each
 * expect one ECI_REFINEMENT_REQUEST event on "WorkInstruction".
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.esb.dtls.DtlsEventBusMessageGeneratorMockTestBase;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;

import org.jetbrains.annotations.NotNull;

public class ContainerMoveRefinementRequestGeneratorMockSaTestSuite extends DtlsEventBusMessageGeneratorMockTestBase
{
  public ContainerMoveRefinementRequestGeneratorMockSaTestSuite(@NotNull String inTestName)
  {
    super(inTestName, new ContainerMoveRefinementRequestGenerator());
  }

  public void testRefinementRequest()
  {
    // Expected metafield values shared by the cases below. Each case lists only the pairs it
    // expects, so a case that leaves out mfCheId expects an event without the CHE id pair.
    MetafieldValuePair mfEcsRequestId = new MetafieldValuePair(EciBizMetafield.ECI_COMMAND_IDENTIFIER, REFINEMENT_REQ_ID);
    // The created time is given as the marker literal rather than as a real time value.
    MetafieldValuePair mfTimestamp = new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, "<<ignore-field-value>>");
    MetafieldValuePair mfCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, TEST_CHE_NAME);
    // The keys are sent as strings but expected as Long values, so "1" is expected as 1L and "2"
    // as 2L.
    MetafieldValuePair mfWiGkey1 = new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, Long.valueOf(TEST_WI_GKEY1));
    MetafieldValuePair mfWiGkey2 = new MetafieldValuePair(EciBizMetafield.ECI_WI2_GKEY, Long.valueOf(TEST_WI_GKEY2));

    // Incorrect work instruction
    assertEventGeneration(DtlsInboundTestMessageFactory.createMoveRefinementRequest(REFINEMENT_REQ_ID, TEST_CHE_NAME, null));
    assertEventGeneration(DtlsInboundTestMessageFactory.createMoveRefinementRequest(REFINEMENT_REQ_ID, TEST_CHE_NAME, "ABC"));
    // The second key "ABC" cannot be parsed as a number, so this case also passes no expected
    // event even though the first key "1" is numeric.
    assertEventGeneration(DtlsInboundTestMessageFactory.createMoveRefinementRequest(REFINEMENT_REQ_ID, TEST_CHE_NAME, "1", "ABC"));

    // With CHE Id, single work instruction
    assertEventGeneration(DtlsInboundTestMessageFactory.createMoveRefinementRequest(REFINEMENT_REQ_ID, TEST_CHE_NAME, TEST_WI_GKEY1),
            new MockBusEvent(BusEventTypeEnum.ECI_REFINEMENT_REQUEST, "WorkInstruction", mfEcsRequestId, mfTimestamp,
                    mfCheId, mfWiGkey1));

    // Without CHE Id
    assertEventGeneration(DtlsInboundTestMessageFactory.createMoveRefinementRequest(REFINEMENT_REQ_ID, null, TEST_WI_GKEY1),
            new MockBusEvent(BusEventTypeEnum.ECI_REFINEMENT_REQUEST, "WorkInstruction", mfEcsRequestId, mfTimestamp,
                    mfWiGkey1));

    // With CHE id
    assertEventGeneration(DtlsInboundTestMessageFactory.createMoveRefinementRequest(REFINEMENT_REQ_ID, TEST_CHE_NAME, TEST_WI_GKEY1, TEST_WI_GKEY2),
            new MockBusEvent(BusEventTypeEnum.ECI_REFINEMENT_REQUEST, "WorkInstruction", mfEcsRequestId, mfTimestamp,
                    mfCheId, mfWiGkey1, mfWiGkey2));

    // Without CHE id
    assertEventGeneration(DtlsInboundTestMessageFactory.createMoveRefinementRequest(REFINEMENT_REQ_ID, null, TEST_WI_GKEY1, TEST_WI_GKEY2),
            new MockBusEvent(BusEventTypeEnum.ECI_REFINEMENT_REQUEST, "WorkInstruction", mfEcsRequestId, mfTimestamp,
                    mfWiGkey1, mfWiGkey2));

    // Too many
    assertEventGeneration(DtlsInboundTestMessageFactory.createMoveRefinementRequest(REFINEMENT_REQ_ID, TEST_CHE_NAME, TEST_WI_GKEY1, TEST_WI_GKEY2, TEST_WI_GKEY3));
  }

  private static final String TEST_CHE_NAME = "ASTR001";
  private static final String TEST_WI_GKEY1 = "1";
  private static final String TEST_WI_GKEY2 = "2";
  private static final String TEST_WI_GKEY3 = "3";
  private static final String TEST_WI_GKEY_NOT_A_NUMBER = "ABC";
  private static String REFINEMENT_REQ_ID = "ECS_REF_REQ_ID";
}
