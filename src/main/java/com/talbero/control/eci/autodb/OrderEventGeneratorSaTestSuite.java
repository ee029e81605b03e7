/*
 * Tests two ECI event generators against messages built with EciMessageMutator. Messages cover AGV
 * and ASC order types, pending-rejection types and error-detail update types. Each test passes a
 * message type, the name of the work-assignment reference field and the expected bus event type to
 * one of two helper assertions. The helpers build the message with the mock adapter id from the
 * base test case, run the generator into a list, and require exactly one event of the expected
 * type. The error-details helper also checks that the error text and the work-assignment gkey
 * reach the event.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.transformers.WorkAssignmentEventGenerator;
import com.talbero.control.esb.mule.WaErrorDetailsUpdateEventGenerator;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class OrderEventGeneratorSaTestSuite extends BaseMockEciControlTestCase {

	public OrderEventGeneratorSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	public void testAgvOrderSentEventGenerator() throws BizViolation {
		assertOrderSentEventGenerator("agv_orders", "AGVORD_WAREF", BusEventTypeEnum.ECI_AGV_ORDER_ENTERED);
	}

	public void testAscOrderSentEventGenerator() throws BizViolation {
		assertOrderSentEventGenerator("asc_orders", "ASCORD_WAREF", BusEventTypeEnum.ECI_ASC_ORDER_ENTERED);
	}

	/**
	 * A pending-rejection message is expected to yield the cancel-accepted event type.
	 */
	public void testAscOrderPendingRejectedEventGenerator() throws BizViolation {
		assertOrderSentEventGenerator("asc_orders_pending_rejection", "ASCORD_WAREF", BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED);
	}

	public void testAgvOrderPendingRejectedEventGenerator() throws BizViolation {
		assertOrderSentEventGenerator("agv_orders_pending_rejection", "AGVORD_WAREF", BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED);
	}

	/**
	 * The progress-updated event type is what carries error details into the work assignment.
	 */
	public void testOrderErrorDetailsEventGeneratedForAgv() throws BizViolation {
		assertOrderErrorDetailsUpdatedEventGenerator("agv_wa_update_error_details", "AGVORD_WAREF", BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED);
	}

	public void testOrderErrorDetailsEventGeneratedForAsc() throws BizViolation {
		assertOrderErrorDetailsUpdatedEventGenerator("asc_wa_update_error_details", "ASCORD_WAREF", BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED);
	}

	private void assertOrderSentEventGenerator(@NotNull String inMessageTypeOrders, @NotNull String inOrdersFieldWaRef, @NotNull BusEventTypeEnum inBusEventTypeEnum) {
		// The message carries the adapter id, the message type and WA_GKEY boxed as a Long under
		// the given reference field name.
		final EciMessageMutator eciMessageMutator = new EciMessageMutator()
				.setEciMessageField("eciAdapterId", getMockEciAdapterId())
				.setEciMessageType(inMessageTypeOrders)
				.setEciMessageField(inOrdersFieldWaRef, Long.valueOf(WA_GKEY));
		final List<IBusEvent> busEvents = new ArrayList<>(1);
		// The generator gets the same event type the assertion expects, so the test checks that
		// the configured type is emitted for this message.
		final IEciEventGenerator workAssignmentEventGenerator = new WorkAssignmentEventGenerator(inBusEventTypeEnum, inOrdersFieldWaRef);
		workAssignmentEventGenerator.generateEciEvents(busEvents, eciMessageMutator);
		assertFalse("there is not any event", busEvents.isEmpty());
		// Together with the previous assertion this requires exactly one event; two events from
		// one message would fail here.
		assertTrue("there should be only one event", busEvents.size() == 1);

		final IBusEvent event = busEvents.get(0);
		assertNotNull("event is null", event);
		assertEquals("unexpected event created", inBusEventTypeEnum.getKey(), event.getEventType());
	}

	private void assertOrderErrorDetailsUpdatedEventGenerator(@NotNull String inMessageTypeOrders, @NotNull String inEciMessageWaFieldName, @NotNull BusEventTypeEnum inBusEventTypeEnum) {
		// Here the message type is passed to the mutator's constructor instead of being set with
		// setEciMessageType.
		final EciMessageMutator eciMessageMutator = new EciMessageMutator(inMessageTypeOrders)
				.setEciMessageField("eciAdapterId", getMockEciAdapterId())
				.setEciMessageField(inEciMessageWaFieldName, Long.valueOf(WA_GKEY))
				.setEciMessageField("eciErrorDetails", ERROR_DETAILS);
		final List<IBusEvent> busEvents = new ArrayList<>(1);
		final IEciEventGenerator workAssignmentEventGenerator = new WaErrorDetailsUpdateEventGenerator(inBusEventTypeEnum,
																									   inEciMessageWaFieldName);
		workAssignmentEventGenerator.generateEciEvents(busEvents, eciMessageMutator);
		assertFalse("there is not any event", busEvents.isEmpty());
		assertTrue("there should be only one event", busEvents.size() == 1);

		// The cast to BaseBusEvent is needed to read field values, and it throws
		// ClassCastException if the generator emits another IBusEvent implementation.
		final BaseBusEvent event = (BaseBusEvent) busEvents.get(0);
		assertNotNull("event is null", event);
		assertEquals("unexpected event created", inBusEventTypeEnum.getKey(), event.getEventType());
		assertEquals(ERROR_DETAILS, (Object) event.getFieldValue(ArgoField.WORKASSIGNMENT_ERROR_DETAILS));
		// Example: WA_GKEY 123 is put in the message as Long 123, and the event must expose that
		// same Long under the work-assignment gkey field.
		assertEquals(Long.valueOf(WA_GKEY), event.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY));
	}

	private static final Logger LOGGER = Logger.getLogger(OrderEventGeneratorSaTestSuite.class);

	private static final String ERROR_DETAILS = "error details";
	/**
	 * Boxed with Long.valueOf wherever it is used, so comparisons are Long against Long rather
	 * than against an Integer.
	 */
	private static final long WA_GKEY = 123L;

}
