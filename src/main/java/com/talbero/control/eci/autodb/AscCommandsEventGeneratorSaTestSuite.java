package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each test starts from the standard ASC command response, overrides individual message fields,
 * and asserts which bus events are generated and with which metafield values.
 */
public class AscCommandsEventGeneratorSaTestSuite extends AutoDbCommandEventGeneratorTestBase {

	public AscCommandsEventGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * ECI_ASC_ORDER_ENTERED: YAS acknowledges an ASC order by setting the status to ENTERED
	 */
	public void testAscCommandEntered() {
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCCOM_STATUS", "ENTERED"));
	}

	/**
	 * ECI_ASC_ORDER_ACCEPTED: YAS emits an ASC work queue transaction at the point when it accepts the work queue
	 * order.
	 */
	public void testAscCommandWorking() {
		// A WORKING command also produces ECI_ASC_ORDER_ENTERED first, since the earlier ENTERED
		// state was never reported.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCCOM_STATUS", "WORKING"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"));
	}

	/**
	 * ECI_ASC_AT_TRANSFER_ZONE: YAS emits an ASC work queue transaction when the ASC arrives at the transfer zone.
	 */
	public void testAscCommandArrivedAtTz() {
		// The origin is a WSTP transfer point and a transfer point entry time is set, which adds
		// ECI_ASC_AT_TRANSFER_ZONE after the ENTERED/ACCEPTED events.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_ORIGIN", "WSTP.01WS.1")
						.setEciMessageField("ASCCOM_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_TRANSFERPOINTENTRY", getTestRunTime()),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment"));
	}

	/**
	 * ECI_ASC_AT_TRANSFER_ZONE: YAS emits an ASC work queue transaction when the ASC arrives at the transfer zone.
	 * <p>
	 * ECI_ASC_CONTAINER_LIFTED: The ASC container lifted transaction is used to set certain metafields on the ECI work
	 * instruction (since they are only available at the time of the ASC lift). The work queue order status is not
	 * affected.
	 */
	public void testAscCommandLiftedContainerForReceival() {
		// Each variant runs once with a transfer point entry time and once with null, so both
		// branches of the transfer zone check are covered.
		assertAscCommandLiftedContainerForReceivalWithTpEntry(getTestRunTime());
		assertAscCommandLiftedContainerForReceivalWithTpEntry(null);
	}

	/**
	 * ECI_ASC_AT_TRANSFER_ZONE: YAS emits an ASC work queue transaction when the ASC arrives at the transfer zone.
	 * <p>
	 * ECI_ASC_CONTAINER_LIFTED: The ASC container lifted transaction is used to set certain metafields on the ECI work
	 * instruction (since they are only available at the time of the ASC lift). The work queue order status is not
	 * affected.
	 */
	public void testAscCommandLiftedContainerForDelivery() {
		// Run with and without a transfer point entry time. Only the run with a time expects
		// ECI_ASC_AT_TRANSFER_ZONE.
		assertAscCommandLiftedContainerForDeliveryWithTpEntry(getTestRunTime());
		assertAscCommandLiftedContainerForDeliveryWithTpEntry(null);
	}

	/**
	 * ECI_ASC_AT_TRANSFER_ZONE: YAS emits an ASC work queue transaction when the ASC sets for a RECV move
	 * (from TP to ASC)
	 */
	public void testAscCommandSetContainerForReceival() {
		// Run with and without a transfer point entry time. Only the run with a time expects
		// ECI_ASC_AT_TRANSFER_ZONE.
		assertAscCommandSetContainerForReceivalWithTpEntry(getTestRunTime());
		assertAscCommandSetContainerForReceivalWithTpEntry(null);
	}

	/**
	 * ECI_ASC_AT_TRANSFER_ZONE: YAS emits an ASC work queue transaction when the ASC sets for a DLVR move
	 * (from ASC to TP).
	 */
	public void testAscCommandSetContainerForDelivery() {
		// Run with and without a transfer point entry time. Both runs expect the same events.
		assertAscCommandSetContainerForDeliveryWithTpEntry(getTestRunTime());
		assertAscCommandSetContainerForDeliveryWithTpEntry(null);
	}

	/**
	 * ECI_ASC_ORDER_ABORTED: An ASC order is successfully aborted if the work queue status = ABORTED
	 * <pre>
	 * YAS emits an ASC work queue transaction when an ASC move fails.
	 * <p>
	 * - ECI_ASC_ORDER_ABORTED will cause GENERAL_EXCEPTION to be set on the ASC move
	 * - ECI_ASC_AT_TRANSFER_ZONE will not be fired because ASCCOM_TRANSFERPOINTENTRY is empty
	 * - ECI_ASC_CONTAINER_LIFTED will not be fired because ASCCOM_LIFTTIME is empty
	 * </pre>
	 */
	public void testAscCommandAbortedOnLift() {
		// Move status = ASC_LIFT_FAILED
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "ABORTED")
						.setEciMessageField("ASCCOM_LIFTTIME", null),
				new MockBusEvent(
						BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
						"WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, null)));
	}

	/**
	 * ECI_ASC_ORDER_ABORTED: An ASC order is successfully aborted if the work queue status = ABORTED
	 * <pre>
	 * YAS emits an ASC work queue transaction when an ASC move fails.
	 * <p>
	 * - ECI_ASC_ORDER_ABORTED will cause GENERAL_EXCEPTION to be set on the ASC move
	 * - ECI_ASC_AT_TRANSFER_ZONE will not be fired because ASCCOM_TRANSFERPOINTENTRY is empty
	 * </pre>
	 */
	public void testAscCommandAbortedOnSet() {
		// Move status = ASC_SET_FAILED
		Date liftTime = new Date();
		// The lift time is set and the set time is null. ECI_ASC_CONTAINER_LIFTED is expected
		// before the abort, and the abort carries that same lift time and a null set time.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "ABORTED")
						.setEciMessageField("ASCCOM_LIFTTIME", liftTime)
						.setEciMessageField("ASCCOM_SETTIME", null),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment", new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime)),
				new MockBusEvent(
						BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
						"WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
						new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, null)));
	}

	/**
	 * ECI_ASC_AT_TRANSFER_ZONE: YAS emits an ASC work queue transaction when the ASC arrives at the transfer zone.
	 * <p>
	 * ECI_ASC_ORDER_ABORTED: An ASC order is successfully aborted if the work queue status = ABORTED.
	 * <p>
	 * YAS emits an ASC work queue transaction when an ASC move fails.
	 * <p>
	 * ECI_ASC_CONTAINER_LIFTED: The ASC container lifted transaction is used to set certain metafields on the ECI work
	 * instruction (since they are only available at the time of the ASC lift). The work queue order status is not
	 * affected.
	 */
	public void testAscCommandAbortedDueToBlockmapError() {
		// Fixed millisecond dates keep the expected metafield values deterministic. 1234 ms and
		// 4567 ms after the epoch are distinct, so swapping lift and set time would fail the
		// assertion.
		Date liftTime = new Date(1234L);
		Date setTime = new Date(4567L);
		String problemDetail = "A blockmap error occurred";
		// The lifted event is expected here without metafields. The abort carries lift and set
		// time, and the problem type and description pass through unchanged as problem code and
		// detail.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "ABORTED")
						.setEciMessageField("ASCCOM_LIFTTIME", liftTime)
						.setEciMessageField("ASCCOM_SETTIME", setTime)
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "BLOCKMAP_ERROR")
						.setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", "A blockmap error occurred"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
						"WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
						new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, setTime),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "BLOCKMAP_ERROR"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "A blockmap error occurred")));
	}

	/**
	 * ECI_ASC_AT_TRANSFER_ZONE: YAS emits an ASC work queue transaction when the ASC arrives at the transfer zone.
	 * <p>
	 * ECI_ASC_ORDER_ABORTED: An ASC order is successfully aborted if the work queue status = ABORTED.
	 * <p>
	 * YAS emits an ASC work queue transaction when an ASC move fails.
	 * <p>
	 * ECI_ASC_CONTAINER_LIFTED: The ASC container lifted transaction is used to set certain metafields on the ECI work
	 * instruction (since they are only available at the time of the ASC lift). The work queue order status is not
	 * affected.
	 */
	public void testAscCommandAbortedByOperator() {
		// Fixed distinct dates, 123 ms and 456 ms after the epoch, make any mix-up of lift and set
		// time visible in the expected metafields.
		Date liftTime = new Date(123L);
		Date setTime = new Date(456L);
		// The crane abort code is sent as the Integer 789 but expected on the event as the String
		// "789", hence String.valueOf.
		Integer craneAbortCode = 789;
		String craneAbortDetail = "Free text description of error passed to AutoDb by the ABB system";
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "ABORTED")
						.setEciMessageField("ASCCOM_LIFTTIME", liftTime)
						.setEciMessageField("ASCCOM_SETTIME", setTime)
						.setEciMessageField("ASCCOM_CRANEABORTCODE", craneAbortCode)
						.setEciMessageField("ASCCOM_CRANEABORTDESC", "Free text description of error passed to AutoDb by the ABB system")
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "ABORTED_BY_OPERATOR"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
						"WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
						new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, setTime),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORTED_BY_OPERATOR"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Free text description of error passed to AutoDb by the ABB system"),
						new MetafieldValuePair(EciBizMetafield.ECI_CRANE_ABORT_CODE, String.valueOf(craneAbortCode))));
	}

	/**
	 * Test that an ASC order is successfully cancelled if the work queue status = CANCELED
	 */
	public void testAscCommandCancelAccepted() {
		// Both the order and the command are CANCELED. The expected list also contains the ENTERED
		// and ACCEPTED catch-up events before the cancel acceptance.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "CANCELED")
						.setEciMessageField("ASCCOM_STATUS", "CANCELED"),
				// Note: ECI_ASC_ORDER_ENTERED and ECI_ASC_ORDER_ACCEPTED events are generated because they
				// were not generated in response to earlier MVTs
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED, "WorkAssignment"));
	}

	/**
	 * A CANCELED command for an order that is still WORKING only generates the cancel accepted event.
	 */
	public void testAscCommandUncanceledOrderCancelAccepted() {
		// When the order is still WORKING, a CANCELED command yields only
		// ECI_ASC_ORDER_CANCEL_ACCEPTED. Compared with the previous test, the order status alone
		// decides whether the ENTERED/ACCEPTED catch-up events appear.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "CANCELED"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED, "WorkAssignment"));
	}

	/**
	 * The ASC may go on to execute a cancelled order if it was in the process of executing the order when the
	 * cancellation request was received, so a COMPLETE command can come in while the order status is CANCELED.
	 * The landing and the completion are still reported.
	 */
	public void testAscCommandCanceledOrderCompleted() {
		// An actual destination on a COMPLETE command adds ECI_ASC_CONTAINER_LANDED ahead of
		// ECI_ASC_ORDER_COMPLETED, even though the order is CANCELED.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "CANCELED")
						.setEciMessageField("ASCCOM_ACTUALDESTINATION", "WSTP.01WS.2.041.1")
						.setEciMessageField("ASCCOM_STATUS", "COMPLETE"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment"));
	}

	/**
	 * A lift by the ASC on an order that is already CANCELED is still reported.
	 */
	public void testAscCommandLiftsContainerAfterCancellation() {
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "CANCELED")
						.setEciMessageField("ASCCOM_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_LIFTTIME", new Date()),
				// Note: ECI_ASC_ORDER_ENTERED and ECI_ASC_ORDER_ACCEPTED events are generated because they
				// were not generated in response to earlier MVTs.
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment"));
	}

	public void testAscCommandRejected() {
		// A REJECTED command against a WORKING order yields only ECI_ASC_ORDER_REJECTED, with no
		// ENTERED/ACCEPTED catch-up events.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "REJECTED")
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "BLOCKMAP_ERROR"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment"));
	}

	/**
	 * The lift time is present, so ECI_ASC_CONTAINER_LIFTED precedes the abort. EXECUTION_FAILED
	 * is kept verbatim as the problem code.
	 */
	public void testAscCommandAbortedDueToExecutionFailed() {
		// The set time is exactly one minute after the lift time, so the two are distinct and
		// ordered. For example, a lift at 10:00:00.000 gives a set at 10:01:00.000.
		Calendar calendar = Calendar.getInstance();
		Date liftTime = calendar.getTime();
		calendar.add(Calendar.MINUTE, 1);
		Date setTime = calendar.getTime();
		String problemDescription = "Free text description of error passed to AutoDb by the ABB system";
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "ABORTED")
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "EXECUTION_FAILED")
						.setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", "Free text description of error passed to AutoDb by the ABB system")
						.setEciMessageField("ASCCOM_LIFTTIME", liftTime)
						.setEciMessageField("ASCCOM_SETTIME", setTime),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "EXECUTION_FAILED"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Free text description of error passed to AutoDb by the ABB system"),
						new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
						new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, setTime)));
	}

	/**
	 * For a rejection, the problem type and description are carried through verbatim as problem
	 * code and detail.
	 */
	public void testAscCommandRejectedDueToValidationError() {
		String problemDescription = "Free text description of error passed to AutoDb by the ABB system";
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "REJECTED")
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "VALIDATION_ERROR")
						.setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", "Free text description of error passed to AutoDb by the ABB system"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "VALIDATION_ERROR"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Free text description of error passed to AutoDb by the ABB system")));
	}

	/**
	 * ASC_NOT_AVAILABLE is passed through as the problem code with no translation.
	 */
	public void testAscCommandRejectedDueToUnavaliableASC() {
		String problemDescription = "Free text description of error passed to AutoDb by the ABB system";
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "REJECTED")
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "ASC_NOT_AVAILABLE")
						.setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", "Free text description of error passed to AutoDb by the ABB system"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ASC_NOT_AVAILABLE"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Free text description of error passed to AutoDb by the ABB system")));
	}

	/**
	 * A completed ASC command without an order is reported as ECI_ASC_UNORDERED_ENTERED on the CHE.
	 */
	public void testCompletedUncommandedAscCommand() {
		// With both order gkeys null the command has no order. It is reported on the "Che" entity
		// rather than on a WorkAssignment, and no ENTERED/ACCEPTED catch-up events are expected.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCCOM_ACTUALDESTINATION", "YARD.01ASC.1.006.1")
						.setEciMessageField("ASCCOM_ORIGIN", "YARD.01ASC.1.008.1")
						.setEciMessageField("ASCCOM_CHEID", "ASC01")
						.setEciMessageField("ASCCOM_ORDERGKEY", null)
						.setEciMessageField("ASCORD_ORDERGKEY", null)
						.setEciMessageField("ASCCOM_STATUS", "COMPLETE"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, "Che"));
	}

	public void testAbortedUncommandedAscCommand() {
		// An ABORTED command without an order produces ECI_ASC_UNORDERED_ENTERED on the Che, not
		// ECI_ASC_ORDER_ABORTED.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCCOM_CHEID", "ASC01")
						.setEciMessageField("ASCCOM_ORDERGKEY", null)
						.setEciMessageField("ASCORD_ORDERGKEY", null)
						.setEciMessageField("ASCCOM_STATUS", "ABORTED"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, "Che"));
	}

	/**
	 * A TEAMS_RESTART problem after the lift time has been set is reported as ECI_ASC_ORDER_ABORTED with the
	 * problem code ECS_RESTART.
	 */
	public void testAscCommandAbortedDueToTeamsRestart() {
		// Move status = ASC_LIFT_FAILED
		Calendar calendar = Calendar.getInstance();
		// As in the execution-failed case, the set time is the lift time plus one minute, keeping
		// the two values distinct.
		Date liftTime = calendar.getTime();
		calendar.add(Calendar.MINUTE, 1);
		Date setTime = calendar.getTime();
		String problemDescription = "Free text description of error passed to TEAMS by the ABB system";
		// The incoming problem type TEAMS_RESTART is expected to come out as problem code
		// ECS_RESTART. This is the one problem type here that is translated rather than passed
		// through verbatim.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "ABORTED")
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "TEAMS_RESTART")
						.setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", "Free text description of error passed to TEAMS by the ABB system")
						.setEciMessageField("ASCCOM_LIFTTIME", liftTime)
						.setEciMessageField("ASCCOM_SETTIME", setTime),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ECS_RESTART"),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Free text description of error passed to TEAMS by the ABB system"),
						new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
						new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, setTime)));
	}

	public void testAscCommandAbortedAsCannotLiftAsTwin() {
		// Move status = ASC_LIFT_FAILED
		String problemDescription = "cannot lift as twin";
		// With the lift time null, no ECI_ASC_CONTAINER_LIFTED is expected. Problem type
		// CANNOT_LIFT_AS_TWIN is passed through as the problem code and also sets abort type
		// ABORT_CANNOT_LIFT_AS_TWIN. The crane abort code is expected to be null because none is
		// sent.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "ABORTED")
						.setEciMessageField("ASCCOM_LIFTTIME", null)
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "CANNOT_LIFT_AS_TWIN")
						.setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", problemDescription),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, null),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "CANNOT_LIFT_AS_TWIN"),
						new MetafieldValuePair(EciBizMetafield.ECI_CRANE_ABORT_CODE, null),
						new MetafieldValuePair(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_CANNOT_LIFT_AS_TWIN),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, problemDescription)));
	}

	public void testAscCommandAbortWrongTruck() {
		// Move status = ASC_LIFT_FAILED
		String problemDescription = "wrong truck";
		// ABORT_WRONG_TRUCK stays verbatim as the problem code but maps to abort type
		// ABORT_ON_WRONG_TRUCK, a different name. The crane abort code is null because none is
		// sent.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "ABORTED")
						.setEciMessageField("ASCCOM_LIFTTIME", null)
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "ABORT_WRONG_TRUCK")
						.setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", problemDescription),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, null),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORT_WRONG_TRUCK"),
						new MetafieldValuePair(EciBizMetafield.ECI_CRANE_ABORT_CODE, null),
						new MetafieldValuePair(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, problemDescription)));
	}

	public void testAscCommandAbortNoTruck() {
		// Move status = ASC_LIFT_FAILED
		String problemDescription = "no truck";
		// ABORT_NO_TRUCK stays verbatim as the problem code but maps to abort type
		// ABORT_ON_NO_TRUCK. The lift time and crane abort code are expected to be null.
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_STATUS", "ABORTED")
						.setEciMessageField("ASCCOM_LIFTTIME", null)
						.setEciMessageField("ASCCOM_PROBLEMTYPE", "ABORT_NO_TRUCK")
						.setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", problemDescription),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
						new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, null),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORT_NO_TRUCK"),
						new MetafieldValuePair(EciBizMetafield.ECI_CRANE_ABORT_CODE, null),
						new MetafieldValuePair(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_ON_NO_TRUCK),
						new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, problemDescription)));
	}

	/**
	 * Delivery set: the order goes from a yard slot to the transfer point (WSTP destination).
	 * ECI_ASC_AT_TRANSFER_ZONE is expected even when the transfer point entry time is null, so the
	 * null branch asserts the same three events.
	 */
	private void assertAscCommandSetContainerForDeliveryWithTpEntry(@Nullable Date inTpEntryDate) {
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_ORIGIN", "YARD.01ASC.1.006.1")
						.setEciMessageField("ASCORD_PLANNEDDESTINATION", "WSTP.01WS.1")
						.setEciMessageField("ASCCOM_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_TRANSFERPOINTENTRY", inTpEntryDate)
						.setEciMessageField("ASCCOM_SETTIME", new Date()),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment"));
	}

	/**
	 * Receival set: the order starts at the transfer point (WSTP origin) and goes to a yard slot.
	 * ECI_ASC_AT_TRANSFER_ZONE is expected only when a transfer point entry time is present,
	 * unlike the delivery set case.
	 */
	private void assertAscCommandSetContainerForReceivalWithTpEntry(@Nullable Date inTpEntryDate) {
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
		// optional add. Adding to the Arrays.asList result directly would throw
		// UnsupportedOperationException.
		Collection<MockBusEvent> expectedEventsCollection = new ArrayList<>(
				Arrays.asList(
						new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
						new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment")));
		if (inTpEntryDate != null) {
			expectedEventsCollection.add(new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment"));
		}
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_ORIGIN", "WSTP.01WS.1")
						.setEciMessageField("ASCORD_PLANNEDDESTINATION", "YARD.01ASC.1.006.1")
						.setEciMessageField("ASCCOM_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_TRANSFERPOINTENTRY", inTpEntryDate)
						.setEciMessageField("ASCCOM_SETTIME", new Date()),
				expectedEventsCollection.toArray(new MockBusEvent[expectedEventsCollection.size()]));
	}

	/**
	 * Lifted for receival: WSTP origin. ECI_ASC_AT_TRANSFER_ZONE is expected both with and without
	 * a transfer point entry time, together with ECI_ASC_CONTAINER_LIFTED.
	 */
	private void assertAscCommandLiftedContainerForReceivalWithTpEntry(@Nullable Date inTpEntryDate) {
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_ORIGIN", "WSTP.01WS.1")
						.setEciMessageField("ASCORD_PLANNEDDESTINATION", "YARD.01ASC.1.006.1")
						.setEciMessageField("ASCCOM_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_TRANSFERPOINTENTRY", inTpEntryDate)
						.setEciMessageField("ASCCOM_LIFTTIME", new Date()),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment"),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment"));
	}

	/**
	 * Lifted for delivery: yard origin and WSTP destination. ECI_ASC_AT_TRANSFER_ZONE is expected
	 * only when a transfer point entry time is given, and it is listed after
	 * ECI_ASC_CONTAINER_LIFTED.
	 */
	private void assertAscCommandLiftedContainerForDeliveryWithTpEntry(@Nullable Date inTpEntryDate) {
		// Arrays.asList is copied into a mutable ArrayList so that the add below cannot throw
		// UnsupportedOperationException.
		Collection<MockBusEvent> expectedEventsCollection = new ArrayList<>(
				Arrays.asList(
						new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
						new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
						new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment")));
		if (inTpEntryDate != null) {
			expectedEventsCollection.add(new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment"));
		}
		assertEventGeneration(
				getStandardAscCommandsResponseMutator()
						.setEciMessageField("ASCCOM_CREATED", new Date())
						.setEciMessageField("ASCCOM_UPDATED", new Date())
						.setEciMessageField("ASCORD_ORIGIN", "YARD.01ASC.1.006.1")
						.setEciMessageField("ASCORD_PLANNEDDESTINATION", "WSTP.01WS.1")
						.setEciMessageField("ASCCOM_STATUS", "WORKING")
						.setEciMessageField("ASCCOM_TRANSFERPOINTENTRY", inTpEntryDate)
						.setEciMessageField("ASCCOM_LIFTTIME", new Date()),
				expectedEventsCollection.toArray(new MockBusEvent[expectedEventsCollection.size()]));
	}
}
