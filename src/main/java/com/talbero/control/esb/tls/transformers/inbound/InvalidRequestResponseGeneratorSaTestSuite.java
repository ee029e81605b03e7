/*
 * Tests InvalidRequestResponseGenerator by wrapping an InvalidRequestResponse in a "tls_request"
 * ECI message and checking which mock bus events the base class sees generated. Each assert helper
 * builds a TlsMockBizFacade that returns fixed work-assignment or CHE values, installs it through
 * EciConfigurationHelper, then calls assertEventGeneration. Job errors use request IDs of the form
 * "WA-<id>-ADD", and CHE-status errors use "CHE_<name>-<millis>". The expected event type follows
 * the CHE kind (ASC or ASH) and the work-assignment status: SENDING expects an abort, while
 * ACCEPTED and the pending statuses expect a progress update.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.ContainerErrorReasonEnum;
import com.talbero.control.beans.tls.ErrorBase;
import com.talbero.control.beans.tls.ErrorContainer;
import com.talbero.control.beans.tls.ErrorGeneric;
import com.talbero.control.beans.tls.ErrorJob;
import com.talbero.control.beans.tls.InvalidJobReasonEnum;
import com.talbero.control.beans.tls.InvalidRequestResponse;
import com.talbero.control.business.ControlTestUtils;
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
 * Tests for InvalidRequestResponseGenerator.
 *
 */
public class InvalidRequestResponseGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

	private static final Logger LOGGER = Logger.getLogger(InvalidRequestResponseGeneratorSaTestSuite.class);


	public InvalidRequestResponseGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
		// Sets DEBUG on the logger of this class's package, which also holds the generator under
		// test, so its debug output shows during the tests.
		Logger.getLogger(this.getClass().getPackage().getName()).setLevel(Level.DEBUG);
	}


	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Registered after super.setUp() so the base setup runs first; each test gets a fresh
		// generator for InvalidRequestResponse payloads.
		registerResponseGenerator(InvalidRequestResponse.class, new InvalidRequestResponseGenerator());
	}

	/**
	 * The mock facade always reports work-assignment gkey 1 (this value parsed as a Long), so a
	 * request built with "2" is expected to produce no event.
	 */
	private static final String TEST_JOB_ID = "1";
	/**
	 * Short names of the ASC and ASH CHE rows that the CHE-status test creates in the database.
	 */
	private static final String TEST_ASC_ID = "AS55W";
	private static final String TEST_ASH_ID = "SH01";

	/**
	 * The same CHE_NOT_AVAILABLE job error is expected to abort the order, coded ASC_NOT_AVAILABLE
	 * for an ASC and AGV_NOT_AVAILABLE for an ASH, with the enum's text as detail.
	 */
	public void testJobErrorInvalidRequestResponseGeneration() {

		// Expected gkey pair; it must be a Long to match the value the helper puts in the mock
		// work-assignment map.
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));

		ErrorJob errorJob = new ErrorJob();
		errorJob.setReasonCode(InvalidJobReasonEnum.CHE_NOT_AVAILABLE);

		// CHE_NOT_AVAILABLE is "general" reason, so should be added with ECI Error code for ASC / AGV
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorJob),
				CheKindEnum.ASC,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(
						BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
						"WorkAssignment",
						mfWaGkey,
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ASC_NOT_AVAILABLE"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, InvalidJobReasonEnum.CHE_NOT_AVAILABLE.value())));
		// An ASH kind is expected to produce the AGV-named abort event and code.
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorJob),
				CheKindEnum.ASH,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(
						BusEventTypeEnum.ECI_AGV_ORDER_ABORTED,
						"WorkAssignment",
						mfWaGkey,
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "AGV_NOT_AVAILABLE"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, InvalidJobReasonEnum.CHE_NOT_AVAILABLE.value())));

	}

	/**
	 * A container error is expected to map to a CHE-kind-specific problem code, while its reason
	 * text passes through unchanged as detail.
	 */
	public void testContainerErrorInvalidRequestResponseGeneration() {

		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));

		ErrorContainer errorCtr = new ErrorContainer();
		errorCtr.setReasonCode(ContainerErrorReasonEnum.CONTAINER_ALREADY_KNOWN);

		// CONTAINER_ALREADY_KNOWN maps to BLOCKMAP_ERROR for ASC and DESTINATION_INVALID for AGV;
		// the text reason is passed on as detail.
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorCtr),
				CheKindEnum.ASC,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(
						BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
						"WorkAssignment",
						mfWaGkey,
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "BLOCKMAP_ERROR"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, ContainerErrorReasonEnum.CONTAINER_ALREADY_KNOWN.value())));
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorCtr),
				CheKindEnum.ASH,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(
						BusEventTypeEnum.ECI_AGV_ORDER_ABORTED,
						"WorkAssignment",
						mfWaGkey,
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_INVALID"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, ContainerErrorReasonEnum.CONTAINER_ALREADY_KNOWN.value())));

	}

	/**
	 * A generic error has no reason code, so both CHE kinds expect ECI_UNRECOGNIZED with the free
	 * text as detail.
	 */
	public void testGenericErrorInvalidRequestResponseGeneration() {

		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));

		ErrorGeneric errorGen = new ErrorGeneric();
		errorGen.setMessage("any free text describing the error");

		// A generic error carries only a text description, so it is mapped as ECI_UNRECOGNIZED
		// with the text as detail.
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorGen),
				CheKindEnum.ASC,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(
						BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
						"WorkAssignment",
						mfWaGkey,
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ECI_UNRECOGNIZED"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, errorGen.getMessage())));
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorGen),
				CheKindEnum.ASH,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(
						BusEventTypeEnum.ECI_AGV_ORDER_ABORTED,
						"WorkAssignment",
						mfWaGkey,
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ECI_UNRECOGNIZED"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, errorGen.getMessage())));

	}

	/**
	 * Once the work assignment is past SENDING, the same error is expected as a progress update
	 * rather than an abort, with details of "TLS:" plus the reason value.
	 */
	public void testJobErrorInvalidUpdateRequestResponseGeneration() {

		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));

		ErrorJob errorJob = new ErrorJob();
		errorJob.setReasonCode(InvalidJobReasonEnum.CHE_NOT_AVAILABLE);

		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorJob),
				CheKindEnum.ASC,
				WaStatusEnum.ACCEPTED,
				WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(
						BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED,
						"WorkAssignment",
						mfWaGkey,
						new MetafieldValuePair(ArgoField.WORKASSIGNMENT_ERROR_DETAILS,
								"TLS:" + InvalidJobReasonEnum.CHE_NOT_AVAILABLE.value())));
		// ASH with an INTRASTACK purpose still expects the AGV event, so the event type follows
		// the CHE kind, not the move purpose.
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorJob),
				CheKindEnum.ASH,
				WaStatusEnum.PENDING_REJECTION,
				WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(
						BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED,
						"WorkAssignment",
						mfWaGkey,
						new MetafieldValuePair(ArgoField.WORKASSIGNMENT_ERROR_DETAILS,
								"TLS:" + InvalidJobReasonEnum.CHE_NOT_AVAILABLE.value())));

		
		// The shared ErrorJob is changed only after the earlier responses were asserted, so only
		// the next response carries the new reason.
		errorJob.setReasonCode(InvalidJobReasonEnum.TARGET_REACHED_UPDATE_NOT_POSSIBLE);

		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorJob),
				CheKindEnum.ASH,
				WaStatusEnum.PENDING_COMPLETION,
				WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(
						BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED,
						"WorkAssignment",
						mfWaGkey,
						new MetafieldValuePair(ArgoField.WORKASSIGNMENT_ERROR_DETAILS,
								"TLS:" + InvalidJobReasonEnum.TARGET_REACHED_UPDATE_NOT_POSSIBLE.value())));


	}

	/**
	 * None of these calls passes expected events, so each one asserts that nothing is generated.
	 */
	public void testFailingInvalidRequestResponseGeneration() {

		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));

		ErrorJob errorJob = new ErrorJob();
		errorJob.setReasonCode(InvalidJobReasonEnum.CHE_NOT_AVAILABLE);

		// test with a request-id that is not a work-assignment gkey
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse("TLS own request-id, so not a wa-gkey", errorJob),
				CheKindEnum.ASH,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.ITV_RECEIVE);

		// test with unknown job-id, should ignore
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse("2", errorJob),
				CheKindEnum.ASH,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.ITV_RECEIVE);

		// test with null che-kind, should ignore ...
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorJob),
				null,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.ITV_RECEIVE);

		// test with missing reason-code
		errorJob.setReasonCode(null);
		// The reason code was cleared on the shared ErrorJob, so this response carries a job error
		// with no reason.
		assertInvalidRequestResponseGeneration(
				getInvalidRequestResponse(TEST_JOB_ID, errorJob),
				CheKindEnum.ASH,
				WaStatusEnum.SENDING,
				WaMovePurposeEnum.ITV_RECEIVE);

	}

	/**
	 * Creates real ASC and ASH rows so their gkeys can be read back. A generic error on a CHE_
	 * request ID is expected to mark the CHE UNAVAIL, even though the mock reports status UNKNOWN.
	 */
	public void testCHEStatusRequestErrorInvalidRequestResponseGeneration() {


		// Purges any rows with these short names so the init calls below start from none; purge,
		// create and lookup each run in their own session.
		startHibernateAtYard1111();
		ControlTestUtils.purgeChe(TEST_ASC_ID);
		ControlTestUtils.purgeChe(TEST_ASH_ID);
		endHibernate();

		// Prepare XPS AHT/ASC equipment in DB
		startHibernateAtYard1111();
		ControlTestUtils.initAscChe(TEST_ASC_ID);
		ControlTestUtils.initAhtChe(TEST_ASH_ID, CheKindEnum.ASH);
		endHibernate();

		ErrorGeneric errorGen = new ErrorGeneric();
		errorGen.setMessage("CHEStatusRequest caused InvalidRequestResponse");

		// extract CHE gkeys
		startHibernateAtYard1111();
		// The yard comes from the thread context set up by startHibernateAtYard1111, and the CHE
		// lookups need it.
		Yard yard = ContextHelper.getThreadYard();
		assertNotNull(yard);
		Che testAsc = Che.findCheByShortName(TEST_ASC_ID, yard);
		assertNotNull(testAsc);
		Che testAsh = Che.findCheByShortName(TEST_ASH_ID, yard);
		assertNotNull(testAsh);
		endHibernate();

		// An ASC is expected to raise ECI_ASC_UNAVAILABLE, and an ASH is expected to raise
		// ECI_AHT_UNAVAILABLE.
		assertNonJobInvalidRequestResponseGeneration(
				getNonJobInvalidRequestResponse(TEST_ASC_ID, errorGen),
				CheKindEnum.ASC,
				CheStatusEnum.UNKNOWN,
				testAsc.getCheGkey(),
				TEST_ASC_ID,
				new MockBusEvent(
						BusEventTypeEnum.ECI_ASC_UNAVAILABLE,
						"Che",
						new MetafieldValuePair(ArgoField.CHE_GKEY, testAsc.getCheGkey()),
						new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, TEST_ASC_ID),
						new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL)));
		assertNonJobInvalidRequestResponseGeneration(
				getNonJobInvalidRequestResponse(TEST_ASH_ID, errorGen),
				CheKindEnum.ASH,
				CheStatusEnum.UNKNOWN,
				testAsh.getCheGkey(),
				TEST_ASH_ID,
				new MockBusEvent(
						BusEventTypeEnum.ECI_AHT_UNAVAILABLE,
						"Che",
						new MetafieldValuePair(ArgoField.CHE_GKEY, testAsh.getCheGkey()),
						new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, TEST_ASH_ID),
						new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL)));

	}


	/**
	 * Builds a job-style request ID, for example job "1" gives "WA-1-ADD".
	 */
	@NotNull
	private static InvalidRequestResponse getInvalidRequestResponse(@NotNull String inJobID, @NotNull ErrorBase inError) {
		InvalidRequestResponse response = new InvalidRequestResponse();
		response.setRequestID("WA-" + inJobID + "-ADD");
		response.setError(inError);
		return response;
	}

	/**
	 * Builds a CHE-style request ID with the current time appended, for example "CHE_AS55W-"
	 * followed by the millis, so each call gets a distinct ID.
	 */
	@NotNull
	private static InvalidRequestResponse getNonJobInvalidRequestResponse(@NotNull String inCheID, @NotNull ErrorBase inError) {
		InvalidRequestResponse response = new InvalidRequestResponse();
		response.setRequestID("CHE_" + inCheID + "-" + ArgoUtils.timeNowMillis());
		response.setError(inError);
		return response;
	}

	/**
	 * Sets up a single mock work assignment (gkey from TEST_JOB_ID, the given status, purpose and
	 * optional CHE kind). It then runs the response through the generator and compares the result
	 * with the expected events. The mock gkey does not depend on the ID inside inResponse.
	 */
	private void assertInvalidRequestResponseGeneration(@NotNull InvalidRequestResponse inResponse,
														@Nullable CheKindEnum inCheKind,
														@Nullable WaStatusEnum inWaStatus,
														@NotNull WaMovePurposeEnum inWaMovePurpose,
														@NotNull final MockBusEvent... inExpectedBusEvents) {
		ImmutableMap.Builder<MetafieldId, Object> waValues = new ImmutableMap.Builder<MetafieldId, Object>();
		waValues
				.put(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID))
				.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inWaStatus)
				.put(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaMovePurpose);
		// Guava's ImmutableMap.Builder rejects null values, so the CHE kind is put only when
		// given; the null-kind case leaves the key absent.
		if (inCheKind != null) {
			waValues.put(ControlCompoundField.WA_CHE_KIND_ENUM, inCheKind);
		}
		TlsMockBizFacade mockBiz = new TlsMockBizFacade();
		mockBiz.setWaValuesToReturn(waValues.build());
		// The override is global and stays installed, so every helper call installs its own facade
		// before building the message.
		EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

		// The response goes under "tls_request_message" next to the mock adapter ID, the two
		// fields this message type is built with here.
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request")
				.setEciMessageField("eciAdapterId", getMockEciAdapterId())
				.setEciMessageField("tls_request_message", inResponse);

		// Base-class check of generated events; an empty expected list is how the failing cases
		// assert that nothing is produced.
		assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
	}

	/**
	 * Same flow as the job helper, but the mock facade answers CHE lookups with the given gkey,
	 * status, kind and short name.
	 */
	private void assertNonJobInvalidRequestResponseGeneration(@NotNull InvalidRequestResponse inResponse,
													@Nullable CheKindEnum inCheKind,
													@Nullable CheStatusEnum inCheStatus,
													@NotNull Long inCheGkey,
													@NotNull String inCheName,
													@NotNull final MockBusEvent... inExpectedBusEvents) {
		// All four values are put unconditionally, and the shown callers pass non-null ones.
		ImmutableMap.Builder<MetafieldId, Object> cheValues = new ImmutableMap.Builder<MetafieldId, Object>();
		cheValues
			.put(ArgoField.CHE_GKEY, inCheGkey)
			.put(ArgoField.CHE_STATUS_ENUM, inCheStatus)
			.put(ArgoField.CHE_KIND_ENUM, inCheKind)
			.put(ArgoField.CHE_SHORT_NAME, inCheName);

		TlsMockBizFacade mockBiz = new TlsMockBizFacade();
		mockBiz.setCheValuesToReturn(cheValues.build());
		EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request")
				.setEciMessageField("eciAdapterId", getMockEciAdapterId())
				.setEciMessageField("tls_request_message", inResponse);

		assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
	}

}
