/*
 * Checks that the two work-assignment ECI event generators turn one ECI message into exactly one
 * bus event of the requested type. Each test first skips itself, logging at info, when no adapter
 * of type "autodb"/"teams" is configured. It then passes a message type, the message field that
 * carries the work assignment key, and the expected event type to one of two private helpers. Each
 * helper builds an EciMessageMutator holding the adapter id and the key WA_GKEY, runs the
 * generator into an empty list, and asserts on the single event it produced. The error-details
 * helper also checks that the event carries the error text and the key.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.transformers.WorkAssignmentEventGenerator;
import com.talbero.control.esb.mule.WaErrorDetailsUpdateEventGenerator;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * TestSuite to test the order event generators.
 */
public class OrdersEventGeneratorSaTestSuite extends BaseArgoTestCase {
	public OrdersEventGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testAgvOrderSentEventGenerator() throws BizViolation {
		// The skip check runs before any adapter lookup, because the helpers call
		// getRequiredUniqueAdapterIdForType for the same type pair and depend on that adapter
		// being configured.
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
			LogUtils.forceLogAtInfo(LOGGER, "test skipped");
			return;
		}
		assertOrderSentEventGenerator("agv_orders",
				"AGVORD_WAREF",
				BusEventTypeEnum.ECI_AGV_ORDER_ENTERED);
	}

	public void testAscOrderSentEventGenerator() throws BizViolation {
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
			LogUtils.forceLogAtInfo(LOGGER, "test skipped");
			return;
		}
		assertOrderSentEventGenerator("asc_orders",
				"ASCORD_WAREF",
				BusEventTypeEnum.ECI_ASC_ORDER_ENTERED);
	}

	public void testAscOrderPendingRejectedEventGenerator() throws BizViolation {
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
			LogUtils.forceLogAtInfo(LOGGER, "test skipped");
			return;
		}
		// A pending-rejection message is expected to produce the ECI_ASC_ORDER_CANCEL_ACCEPTED
		// event type, not an entered event.
		assertOrderSentEventGenerator("asc_orders_pending_rejection",
				"ASCORD_WAREF",
				BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED);
	}

	public void testAgvOrderPendingRejectedEventGenerator() throws BizViolation {
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
			LogUtils.forceLogAtInfo(LOGGER, "test skipped");
			return;
		}
		assertOrderSentEventGenerator("agv_orders_pending_rejection",
				"AGVORD_WAREF",
				BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED);
	}

	public void testOrderErrorDetailsEventGeneratedForAgv() throws BizViolation {
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
			LogUtils.forceLogAtInfo(LOGGER, "test skipped");
			return;
		}
		// Uses the error-details generator, which is expected to emit the AGV progress-updated
		// event type.
		assertOrderErrorDetailsUpdatedEventGenerator("agv_wa_update_error_details",
				"AGVORD_WAREF",
				BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED);
	}

	public void testOrderErrorDetailsEventGeneratedForAsc() throws BizViolation {
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
			LogUtils.forceLogAtInfo(LOGGER, "test skipped");
			return;
		}
		assertOrderErrorDetailsUpdatedEventGenerator("asc_wa_update_error_details",
				"ASCORD_WAREF",
				BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED);
	}

	private static void assertOrderSentEventGenerator(@NotNull String inMessageTypeOrders,
													  @NotNull String inOrdersFieldWaRef,
													  @NotNull BusEventTypeEnum inBusEventTypeEnum) {
		// The mutator stands in for an incoming ECI message. It carries the adapter id, the
		// message type, and the given reference field set to WA_GKEY (123).
		EciMessageMutator eciMessageMutator = new EciMessageMutator()
				.setEciMessageField(
						"eciAdapterId",
						EciConfigurationHelper.getRequiredUniqueAdapterIdForType( "autodb", "teams" ) )
				.setEciMessageType( inMessageTypeOrders ).setEciMessageField( inOrdersFieldWaRef, WA_GKEY );

		List<IBusEvent> busEvents = new ArrayList<IBusEvent>(1);
		// The generator is told which event type to emit and which message field holds the work
		// assignment reference, so one generator class serves both the AGV and ASC cases.
		IEciEventGenerator workAssignmentEventGenerator = new WorkAssignmentEventGenerator(inBusEventTypeEnum, inOrdersFieldWaRef);
		workAssignmentEventGenerator.generateEciEvents(busEvents, eciMessageMutator);

		// The list starts empty, so its size counts only the events this one call added. Exactly
		// one is required.
		assertFalse("there is not any event", busEvents.isEmpty());
		assertTrue("there should be only one event", busEvents.size() == 1);
		IBusEvent event = busEvents.get(0);
		assertNotNull("event is null", event);
		assertEquals("unexpected event created", inBusEventTypeEnum.getKey(), event.getEventType());
	}

	private static void assertOrderErrorDetailsUpdatedEventGenerator(@NotNull String inMessageTypeOrders,
																	 @NotNull String inEciMessageWaFieldName,
																	 @NotNull BusEventTypeEnum inBusEventTypeEnum) {

		// Here the message type goes to the constructor instead of setEciMessageType. The error
		// text is added as a third field so the generator can copy it onto the event.
		EciMessageMutator eciMessageMutator = new EciMessageMutator( inMessageTypeOrders )
				.setEciMessageField(
						"eciAdapterId",
						EciConfigurationHelper.getRequiredUniqueAdapterIdForType( "autodb", "teams" ) )
				.setEciMessageField( inEciMessageWaFieldName, WA_GKEY )
				.setEciMessageField("eciErrorDetails", ERROR_DETAILS);

		List<IBusEvent> busEvents = new ArrayList<IBusEvent>(1);
		IEciEventGenerator workAssignmentEventGenerator = new WaErrorDetailsUpdateEventGenerator(inBusEventTypeEnum, inEciMessageWaFieldName);
		workAssignmentEventGenerator.generateEciEvents(busEvents, eciMessageMutator);

		assertFalse("there is not any event", busEvents.isEmpty());
		assertTrue("there should be only one event", busEvents.size() == 1);
		// The cast to BaseBusEvent is needed to read individual fields through getFieldValue.
		BaseBusEvent event = (BaseBusEvent) busEvents.get(0);
		assertNotNull("event is null", event);
		assertEquals("unexpected event created", inBusEventTypeEnum.getKey(), event.getEventType());
		// The cast to Object makes the call resolve to assertEquals(Object, Object).
		assertEquals(ERROR_DETAILS, (Object) event.getFieldValue(ArgoField.WORKASSIGNMENT_ERROR_DETAILS));
		// The expected key is boxed as a Long, so the event field must hold a Long equal to 123. A
		// String or Integer with the same digits would fail.
		assertEquals(Long.valueOf(WA_GKEY), event.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY));
	}
	private static final Logger LOGGER = Logger.getLogger(OrdersEventGeneratorSaTestSuite.class);
	private static final String ERROR_DETAILS = "error details";
	/**
	 * This value is written into the message's reference field and read back from
	 * WORKASSIGNMENT_GKEY on the event.
	 */
	private static final long WA_GKEY = 123L;
}
