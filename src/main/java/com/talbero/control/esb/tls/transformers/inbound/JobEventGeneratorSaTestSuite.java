/*
 * Tests that JobEventGenerator turns inbound job messages into the expected bus events for the ASC
 * and ASH CHE kinds. Each test builds a JobEvent with one of three private builders: a plain
 * status, a rejection reason or an interruption reason. It passes that event to
 * assertJobEventGeneration together with the work assignment state that the stubbed business
 * facade should report, meaning its status, CHE kind and move purpose. That helper installs a
 * TlsMockBizFacade through the static EciConfigurationHelper override, wraps the event in a
 * "tls_request" ECI message and hands it to the base class's assertEventGeneration. Every
 * assertion installs its own facade first, so cases within one test method do not inherit each
 * other's work assignment values.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.JobEvent;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobInformation;
import com.talbero.control.beans.tls.JobInterruptedInformation;
import com.talbero.control.beans.tls.JobInterruptionReasonEnum;
import com.talbero.control.beans.tls.JobRejectedInformation;
import com.talbero.control.beans.tls.JobRejectionReasonEnum;
import com.talbero.control.beans.tls.JobStatusEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.metafields.MetafieldId;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Test case for {@link JobEventGenerator}.
 *
 */
public class JobEventGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

	/**
	 * Parsed with Long.valueOf into 1L, both for the gkey the mock facade returns and for the gkey
	 * expected on every bus event, so the two always agree; a non-numeric value here would throw
	 * NumberFormatException in every test.
	 */
	private static final String TEST_JOB_ID = "1";
	private static final String TEST_ASC_ID = "09ASCW";
	private static final String TEST_ASH_ID = "SH01";

	public JobEventGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// setUp runs before each test method, so each test gets a fresh JobEventGenerator bound to
		// JobEvent messages, after the base class has done its own setup.
		registerEventGenerator(JobEvent.class, new JobEventGenerator());
	}

	public void testAscOkJobEventGeneration() {
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
		// With an ASC work assignment still in SENDING, a QUEUED job is expected to produce
		// ECI_ASC_ORDER_ENTERED carrying only the work assignment gkey.
		assertJobEventGeneration(getJobEvent(JobStatusEnum.QUEUED, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.SENDING, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment", mfWaGkey));
		assertJobEventGeneration(getJobEvent(JobStatusEnum.PROCESSING, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.SENT, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment", mfWaGkey));
		// Same PROCESSING job as the case above, but the work assignment is already ACCEPTED and
		// no expected bus events are passed, so the event chosen depends on the stored work
		// assignment status as well as on the job status.
		assertJobEventGeneration(getJobEvent(JobStatusEnum.PROCESSING, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.INTRASTACK);
		assertJobEventGeneration(getJobEvent(JobStatusEnum.COMPLETED, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment", mfWaGkey));
	}

	public void testAscCancelJobEventGeneration() {
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
		MetafieldValuePair mfErrorCode = new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORTED_BY_OPERATOR");
		MetafieldValuePair mfErrorDetail =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, JobStatusEnum.CANCELLED.value());
		// Three CANCELLED cases differ only in work assignment status: PENDING_REJECTION expects
		// CANCEL_ACCEPTED with just the gkey, REJECTED expects ORDER_REJECTED, and ACCEPTED
		// expects ORDER_ABORTED, the last two carrying problem code ABORTED_BY_OPERATOR and the
		// CANCELLED status value as detail.
		assertJobEventGeneration(getJobEvent(JobStatusEnum.CANCELLED, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.PENDING_REJECTION, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED, "WorkAssignment", mfWaGkey));
		assertJobEventGeneration(getJobEvent(JobStatusEnum.CANCELLED, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.REJECTED, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment", mfWaGkey, mfErrorCode, mfErrorDetail));
		assertJobEventGeneration(getJobEvent(JobStatusEnum.CANCELLED, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment", mfWaGkey, mfErrorCode, mfErrorDetail));
		// CANCELLING on an accepted ASC work assignment is expected to produce no bus event.
		assertJobEventGeneration(getJobEvent(JobStatusEnum.CANCELLING, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.INTRASTACK);
	}

	public void testAscInterruptedJobEventGeneration() {
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
		// The expected detail is the reason's value prefixed with "TLS-interrupted:", stored under
		// WORKASSIGNMENT_ERROR_DETAILS rather than the ECI problem code and detail fields that the
		// rejection cases use.
		MetafieldValuePair mfErrorDetail =
				new MetafieldValuePair(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, "TLS-interrupted:" + JobInterruptionReasonEnum.UNKNOWN_REASON.value());
		assertJobEventGeneration(getJobInterruptedEvent(JobInterruptionReasonEnum.UNKNOWN_REASON, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, "WorkAssignment", mfWaGkey, mfErrorDetail));
	}

	/**
	 * Each ASC rejection reason is paired with its expected problem code: CONTAINER_NOT_FOUND
	 * gives VALIDATION_ERROR and INVALID_TIER gives BLOCKMAP_ERROR; all three cases use a REJECTED
	 * work assignment and expect ECI_ASC_ORDER_REJECTED.
	 */
	public void testAscFailJobEventGeneration() {
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
		JobRejectionReasonEnum jobRejectionReasonEnum1 = JobRejectionReasonEnum.CONTAINER_NOT_FOUND;
		MetafieldValuePair mfErrorDetail1 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, jobRejectionReasonEnum1.value());
		MetafieldValuePair mfErrorCode1 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "VALIDATION_ERROR");
		assertJobEventGeneration(getJobRejectedEvent(jobRejectionReasonEnum1, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.REJECTED, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment", mfWaGkey, mfErrorCode1, mfErrorDetail1));

		JobRejectionReasonEnum jobRejectionReasonEnum2 = JobRejectionReasonEnum.INVALID_TIER;
		MetafieldValuePair mfErrorDetail2 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, jobRejectionReasonEnum2.value());
		MetafieldValuePair mfErrorCode2 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "BLOCKMAP_ERROR");
		assertJobEventGeneration(getJobRejectedEvent(jobRejectionReasonEnum2, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.REJECTED, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment", mfWaGkey, mfErrorCode2, mfErrorDetail2));

		JobRejectionReasonEnum jobRejectionReasonEnum3 = JobRejectionReasonEnum.INVALID_DOOR_DIRECTION;
		MetafieldValuePair mfErrorDetail3 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, jobRejectionReasonEnum3.value());
		MetafieldValuePair mfErrorCode3 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "VALIDATION_ERROR");
		// INVALID_DOOR_DIRECTION maps to the same VALIDATION_ERROR code as CONTAINER_NOT_FOUND,
		// but it is also expected to add an ECI_ABORT_TYPE of ABORT_ON_DOOR_DIRECTION, making this
		// the only case with a third extra field.
		MetafieldValuePair abortType =
				new MetafieldValuePair(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION);
		assertJobEventGeneration(getJobRejectedEvent(jobRejectionReasonEnum3, TEST_ASC_ID), CheKindEnum.ASC, WaStatusEnum.REJECTED, WaMovePurposeEnum.INTRASTACK,
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment", mfWaGkey, mfErrorCode3, mfErrorDetail3, abortType));

	}

	public void testAshOkJobEventGeneration() {
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
		// Mirrors the ASC success test, but an ASH CHE kind with move purpose ITV_RECEIVE is
		// expected to produce the ECI_AGV_* event types instead of ECI_ASC_*.
		assertJobEventGeneration(getJobEvent(JobStatusEnum.QUEUED, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, "WorkAssignment", mfWaGkey));
		assertJobEventGeneration(getJobEvent(JobStatusEnum.PROCESSING, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.SENT, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, "WorkAssignment", mfWaGkey));
		assertJobEventGeneration(getJobEvent(JobStatusEnum.PROCESSING, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE);
		assertJobEventGeneration(getJobEvent(JobStatusEnum.COMPLETED, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment", mfWaGkey));
	}

	public void testAshCancelJobEventGeneration() {
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
		MetafieldValuePair mfErrorCode1 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ECI_UNRECOGNIZED");
		MetafieldValuePair mfErrorDetail1 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, JobRejectionReasonEnum.UNKNOWN_REASON.value());
		// A rejection on a PENDING_REJECTION work assignment expects CANCEL_ACCEPTED carrying only
		// the gkey, with no problem code or detail.
		assertJobEventGeneration(getJobRejectedEvent(JobRejectionReasonEnum.UNKNOWN_REASON, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.PENDING_REJECTION, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED, "WorkAssignment", mfWaGkey));
		MetafieldValuePair mfErrorCode2 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_INVALID");
		MetafieldValuePair mfErrorDetail2 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, JobRejectionReasonEnum.CONTAINER_NOT_FOUND.value());
		// For ASH, CONTAINER_NOT_FOUND is expected to map to DESTINATION_INVALID, unlike the
		// VALIDATION_ERROR expected for ASC, so the problem code depends on the CHE kind as well
		// as the reason.
		assertJobEventGeneration(getJobRejectedEvent(JobRejectionReasonEnum.CONTAINER_NOT_FOUND, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.REJECTED, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, "WorkAssignment", mfWaGkey, mfErrorCode2, mfErrorDetail2));
		MetafieldValuePair mfErrorCode3 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_INVALID");
		MetafieldValuePair mfErrorDetail3 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, JobRejectionReasonEnum.FROM_UI_REJECTED.value());
		// A rejection arriving while the work assignment is ACCEPTED expects ORDER_ABORTED rather
		// than ORDER_REJECTED.
		assertJobEventGeneration(getJobRejectedEvent(JobRejectionReasonEnum.FROM_UI_REJECTED, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfWaGkey, mfErrorCode3, mfErrorDetail3));
		assertJobEventGeneration(getJobEvent(JobStatusEnum.CANCELLING, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE);

		MetafieldValuePair mfErrorCode4 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "NO_IDENTIFIED_CTR_AVAILABLE_AT_BR");
		MetafieldValuePair mfErrorDetail4 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, JobRejectionReasonEnum.NO_IDENTIFIED_CONTAINER_AVAILABLEIN_BACKREACH.value());
		// Expects the backreach reason to map to problem code NO_IDENTIFIED_CTR_AVAILABLE_AT_BR,
		// again as an abort because the work assignment is ACCEPTED.
		assertJobEventGeneration(getJobRejectedEvent(JobRejectionReasonEnum.NO_IDENTIFIED_CONTAINER_AVAILABLEIN_BACKREACH, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfWaGkey, mfErrorCode4, mfErrorDetail4));
	}

	public void testAshInterruptedJobEventGeneration() {
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
		MetafieldValuePair mfErrorDetail =
				new MetafieldValuePair(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, "TLS-interrupted:" + JobInterruptionReasonEnum.NOT_ALLOWED_TO_COMPLETE.value());
		// Same "TLS-interrupted:" prefix rule as the ASC interruption case, here with
		// NOT_ALLOWED_TO_COMPLETE and the AGV progress event.
		assertJobEventGeneration(getJobInterruptedEvent(JobInterruptionReasonEnum.NOT_ALLOWED_TO_COMPLETE, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment", mfWaGkey, mfErrorDetail));
	}

	public void testAshFailJobEventGeneration() {
		MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
		JobRejectionReasonEnum jobRejectionReasonEnum1 = JobRejectionReasonEnum.CONTAINER_NOT_FOUND;
		MetafieldValuePair mfErrorDetail1 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, jobRejectionReasonEnum1.value());
		MetafieldValuePair mfErrorCode1 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_INVALID");
		// Unlike ASC, an ASH rejection while the work assignment is still SENDING is expected to
		// produce ORDER_ABORTED, with DESTINATION_INVALID for CONTAINER_NOT_FOUND and
		// DESTINATION_UNREACHABLE for TRANSFER_AREA_NOT_AVAILABLE.
		assertJobEventGeneration(getJobRejectedEvent(jobRejectionReasonEnum1, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfWaGkey, mfErrorCode1, mfErrorDetail1));

		JobRejectionReasonEnum jobRejectionReasonEnum2 = JobRejectionReasonEnum.TRANSFER_AREA_NOT_AVAILABLE;
		MetafieldValuePair mfErrorDetail2 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, jobRejectionReasonEnum2.value());
		MetafieldValuePair mfErrorCode2 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_UNREACHABLE");
		assertJobEventGeneration(getJobRejectedEvent(jobRejectionReasonEnum2, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_RECEIVE,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfWaGkey, mfErrorCode2, mfErrorDetail2));

		JobRejectionReasonEnum jobRejectionReasonEnum3 = JobRejectionReasonEnum.INVALID_TIER;
		MetafieldValuePair mfErrorDetail3 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, jobRejectionReasonEnum3.value());
		MetafieldValuePair mfErrorCode3 =
				new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "INVALID_TIER");
		// The only case with move purpose ITV_DELIVER; INVALID_TIER is expected to keep its own
		// name as the problem code, instead of the BLOCKMAP_ERROR expected for ASC.
		assertJobEventGeneration(getJobRejectedEvent(jobRejectionReasonEnum3, TEST_ASH_ID), CheKindEnum.ASH, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER,
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfWaGkey, mfErrorCode3, mfErrorDetail3));
	}

	/**
	 * Builds a JobEvent whose JobInformation carries only a status, the fixed job id "WA-1" and
	 * the given CHE id; a new object graph is returned on every call, so cases never share a
	 * mutable event.
	 */
	@NotNull
	private static JobEvent getJobEvent(@NotNull JobStatusEnum inJobStatusEnum, @NotNull String inCheID) {
		JobIdentification jobIdentification = new JobIdentification();
		jobIdentification.setValue("WA-1");

		JobInformation jobInfo = new JobInformation();
		jobInfo.setJobID(jobIdentification);
		jobInfo.setStatus(inJobStatusEnum);
		jobInfo.setCHEID(inCheID);

		JobEvent jobEvent = new JobEvent();
		jobEvent.setJobInformation(jobInfo);
		return jobEvent;
	}

	/**
	 * Same shape as getJobEvent, but it sets a JobRejectedInformation with a rejection reason code
	 * and no status.
	 */
	@NotNull
	private static JobEvent getJobRejectedEvent(@NotNull JobRejectionReasonEnum inRejectReasonEnum, @NotNull String inCheID) {
		JobIdentification jobIdentification = new JobIdentification();
		jobIdentification.setValue("WA-1");

		JobRejectedInformation jobInfo = new JobRejectedInformation();
		jobInfo.setJobID(jobIdentification);
		jobInfo.setReasonCode(inRejectReasonEnum);
		jobInfo.setCHEID(inCheID);

		JobEvent jobEvent = new JobEvent();
		jobEvent.setJobInformation(jobInfo);
		return jobEvent;
	}

	/**
	 * Same shape again, with a JobInterruptedInformation holding an interruption reason code in
	 * place of a status.
	 */
	@NotNull
	private static JobEvent getJobInterruptedEvent(@NotNull JobInterruptionReasonEnum inReasonEnum, @NotNull String inCheID) {
		JobIdentification jobIdentification = new JobIdentification();
		jobIdentification.setValue("WA-1");

		JobInterruptedInformation jobInfo = new JobInterruptedInformation();
		jobInfo.setJobID(jobIdentification);
		jobInfo.setReasonCode(inReasonEnum);
		jobInfo.setCHEID(inCheID);

		JobEvent jobEvent = new JobEvent();
		jobEvent.setJobInformation(jobInfo);
		return jobEvent;
	}

	/**
	 * An empty inExpectedBusEvents array states that the message should yield no bus event. The
	 * helper replaces the global business facade override before building the message, so the
	 * generator reads inWaStatus, inCheKind and inWaMovePurpose rather than any earlier call's
	 * values.
	 */
	private void assertJobEventGeneration(@NotNull JobEvent inJobEvent,
										  @NotNull CheKindEnum inCheKind,
										  @NotNull WaStatusEnum inWaStatus,
										  @NotNull WaMovePurposeEnum inWaMovePurpose,
										  @NotNull MockBusEvent... inExpectedBusEvents) {
		// Guava's ImmutableMap builder throws on null values and on duplicate keys at build(), so
		// each of the four work assignment fields must be given exactly once and must be non-null.
		Map<MetafieldId, Object> waValues = new ImmutableMap.Builder<MetafieldId, Object>()
				.put(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID))
				.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inWaStatus)
				.put(ControlCompoundField.WA_CHE_KIND_ENUM, inCheKind)
				.put(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaMovePurpose)
				.build();

		TlsMockBizFacade mockBiz = new TlsMockBizFacade();
		mockBiz.setWaValuesToReturn(waValues);
		// The override is static state that the generator's facade lookup goes through; the shown
		// code never clears it, so it stays in place until the next call replaces it.
		EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

		// The adapter id and the job event are attached under the string keys "eciAdapterId" and
		// "tls_request_message", so a mistyped key would compile and only show up as a failed
		// assertion.
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request")
				.setEciMessageField("eciAdapterId", getMockEciAdapterId())
				.setEciMessageField("tls_request_message", inJobEvent);

		// Hands the built message and the expected events to the base class, which runs the
		// generator registered in setUp and compares what it produces.
		assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
	}
}
