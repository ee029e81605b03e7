/*
 * Tests UnknownRequestResponseGenerator end to end. Each case builds a response whose RequestID
 * has the form "WA-<id>-ADD" and loads WA values into a TlsMockBizFacade installed as the ECI biz
 * facade. It then wraps the response in an ECI message and hands that message, with the expected
 * bus events, to the base class's assertEventGeneration. When no events are passed, the case
 * expects none to be generated.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.UnknownRequestResponse;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.metafields.MetafieldId;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests for {@link UnknownRequestResponseGenerator}.
 *
 */
public class UnknownRequestResponseGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

	//@checkstyle:off ConstantName
	private static final String TEST_JOB_ID = "1";
	//@checkstyle:on ConstantName


	public UnknownRequestResponseGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
		LOGGER.setLevel(Level.INFO);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Registering the generator for UnknownRequestResponse is what lets assertEventGeneration
		// route these responses to the code under test.
		registerResponseGenerator(UnknownRequestResponse.class, new UnknownRequestResponseGenerator());
	}

	public void testUnknownRequestResponseGeneration() {
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
		// "WA-1-ADD" yields gkey 1, the text between the first and last dash; with CheKind ASC the
		// expected event is the ASC order-rejected one with the fixed problem code and DETAIL_MSG.
		assertUnknownRequestResponseGeneration(getUnknownRequestResponse(TEST_JOB_ID), CheKindEnum.ASC, WaMovePurposeEnum.INTRASTACK,
		    new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment", mfWaGkey,
		        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ECI_UNRECOGNIZED"),
		        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, UnknownRequestResponseGenerator.DETAIL_MSG)));
		// The same WA with CheKind ASH is expected to produce the AGV variant of the rejection
		// event instead.
		assertUnknownRequestResponseGeneration(getUnknownRequestResponse(TEST_JOB_ID), CheKindEnum.ASH, WaMovePurposeEnum.ITV_RECEIVE,
		   new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, "WorkAssignment", mfWaGkey,
		       new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ECI_UNRECOGNIZED"),
		       new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, UnknownRequestResponseGenerator.DETAIL_MSG)));
	}

	/**
	 * None of these calls passes expected events, so each case must produce no bus event.
	 */
	public void testFailingUnknownRequestResponseGeneration() {
		// The RequestID becomes "WA-TLS own request-id, so not a wa-gkey-ADD"; the text between
		// the first and last dash is not a number, so Long.valueOf fails and no gkey is found.
		assertUnknownRequestResponseGeneration(getUnknownRequestResponse("TLS own request-id, so not a wa-gkey"),
		                           CheKindEnum.ASH,
		                           WaMovePurposeEnum.ITV_RECEIVE);
		// The mock WA values carry gkey TEST_JOB_ID, not the 2 named in this request.
		assertUnknownRequestResponseGeneration(
		    getUnknownRequestResponse("2"),
		    CheKindEnum.ASH,
		    WaMovePurposeEnum.ITV_RECEIVE);
		// A null CheKind leaves WA_CHE_KIND_ENUM out of the mock values, so the missing-field
		// check in retrieveWaCheKind fails.
		assertUnknownRequestResponseGeneration(
				getUnknownRequestResponse(TEST_JOB_ID),
				null,
				WaMovePurposeEnum.ITV_RECEIVE);
	}

	@NotNull
	private static UnknownRequestResponse getUnknownRequestResponse(@NotNull String inJobID) {
		UnknownRequestResponse response = new UnknownRequestResponse();
		// Matches the layout getWaGkeyFromRequestId reads, with the gkey between the first and
		// last dash.
		response.setRequestID("WA-" + inJobID + "-ADD");
		return response;
	}

	private void assertUnknownRequestResponseGeneration(@NotNull UnknownRequestResponse inResponse,
	                                                    @Nullable CheKindEnum inCheKind,
	                                                    @NotNull WaMovePurposeEnum inWaMovePurpose,
	                                                    @NotNull MockBusEvent... inExpectedBusEvents) {
		// These are the values the mock facade returns for the WA lookup; the gkey is always
		// TEST_JOB_ID, whatever the request says.
		ImmutableMap.Builder<MetafieldId, Object> waValues = new ImmutableMap.Builder<MetafieldId, Object>();
		waValues.put(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID))
              .put(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaMovePurpose);
		if (inCheKind != null) {
			waValues.put(ControlCompoundField.WA_CHE_KIND_ENUM, inCheKind);
		}
		TlsMockBizFacade mockBiz = new TlsMockBizFacade();
  	  mockBiz.setWaValuesToReturn(waValues.build());
  	  // The override must be in place before assertEventGeneration runs, because retrieveWaCheKind
  	  // reaches the facade through EciConfigurationHelper.
  	  EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);
  	  EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request").setEciMessageField("eciAdapterId", getMockEciAdapterId()).
	                                                                                   setEciMessageField("tls_request_message", inResponse);
		assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
	}

	private static final Logger LOGGER = Logger.getLogger(UnknownRequestResponseGeneratorSaTestSuite.class);
}
