/*
 * Tests that an event-bus monitor with script filters hands back exactly the published events its
 * Groovy expressions accept. Each test builds events and creates a monitor from
 * "language:expression" filter strings. assertReceivePublishedEvents then starts the monitor,
 * publishes through the "eventBusPublisher" bean, and drains matches with a timeout on each wait
 * until every expected event is seen. It then checks that no extra match arrives and stops the
 * monitor. A missing match surfaces as TimeoutException and an unexpected one as a test failure,
 * while one test checks that the monitor cache returns one instance per key.
 */
package com.talbero.control.util;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.FieldValue;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.xpscache.EcEventBizMetafield;
import com.talbero.yard.YardBizMetafield;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;

/**
 * Unit tests for EventBusMessageMonitor.
 */
public class EventBusMessageMonitorTest extends BaseArgoTestCase {

	public EventBusMessageMonitorTest(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * The expression 1 is true under Groovy truth, so the filter accepts every event and the
	 * single published event must come back.
	 */
	public void testReceiveEverything() throws TimeoutException, InterruptedException, ScriptException {
		final Collection<IBusEvent> events =
				Arrays.asList(
					createEvent("test", "primaryEntity", getDummyMetaField()));

		assertReceivePublishedEvents(
			createEventBusMessageMonitor(
				"groovy:1"),
			events,
			events);
	}

	/**
	 * Under Groovy truth 0 is false, so nothing matches and the first wait for the expected event
	 * returns null after the full timeout. assertReceivePublishedEvents then throws
	 * TimeoutException, and fail is reached only if it returns normally.
	 */
	public void testReceiveNothing() throws TimeoutException, InterruptedException, ScriptException {
		final Collection<IBusEvent> events =
				Arrays.asList(
					createEvent("test", "primaryEntity", getDummyMetaField()));

		try {
			assertReceivePublishedEvents(
				createEventBusMessageMonitor(
					"groovy:0"),
				events,
				events);
			fail("should have generated a timeout");
		} catch (TimeoutException e) {
			// expected
		}
	}

	/**
	 * Only the event type decides the match, so "primaryEntity2" is still received while type
	 * "test2" is dropped. Arrival order does not matter because the checklist is a set.
	 */
	public void testReceiveByEventType() throws TimeoutException, InterruptedException, ScriptException {
		final MetafieldId primaryKeyField = getDummyMetaField();

		final IBusEvent eventToReceive1 = createEvent("test", "primaryEntity", primaryKeyField);
		final IBusEvent eventToReceive2 = createEvent("test", "primaryEntity2", primaryKeyField);
		final IBusEvent eventToNotReceive = createEvent("test2", "primaryEntity", primaryKeyField);

		assertReceivePublishedEvents(
			createEventBusMessageMonitor(
				"groovy:\"test\".equals(event.getEventType())"),
			Arrays.asList(eventToReceive1, eventToNotReceive, eventToReceive2),
			Arrays.asList(eventToReceive1, eventToReceive2));
	}

	/**
	 * The filter throws for the first event and returns true for the second. Passing requires the
	 * throw to count as no match and the monitor to keep filtering afterwards.
	 */
	public void testExceptionsThrownInMatcherAreSwallowed() throws TimeoutException, InterruptedException, ScriptException {
		final MetafieldId primaryKeyField = getDummyMetaField();

		final IBusEvent eventToThrow = createEvent("test", "primaryEntity", primaryKeyField);
		final IBusEvent eventToReceive = createEvent("test2", "primaryEntity2", primaryKeyField);

		assertReceivePublishedEvents(
			createEventBusMessageMonitor(
				"groovy:if (\"test\".equals(event.getEventType())) throw new RuntimeException(\"ignore me please\"); return true;"),
			Arrays.asList(eventToThrow, eventToReceive),
			Arrays.asList(eventToReceive));
	}

	/**
	 * The filter has the wanted unit id formatted into the expression, so only the event whose
	 * ECI_UNIT_ID value equals "testCtr" passes.
	 */
	public void testReceiveByEventValue() throws TimeoutException, InterruptedException, ScriptException {
		final String testCtrToReceiveId = "testCtr";
		final String testCtrToNotReceiveId = "testNotCtr";

		final FieldValue fieldValueToReceive = new FieldValue(EciBizMetafield.ECI_UNIT_ID, "testCtr", "testCtr");
		final FieldValue fieldValueToNotReceive = new FieldValue(EciBizMetafield.ECI_UNIT_ID, "testNotCtr", "testNotCtr");
		final MetafieldId primaryKeyField = getDummyMetaField();

		final IBusEvent eventToReceive1 = createEvent("test", "primaryEntity", primaryKeyField, fieldValueToReceive);
		final IBusEvent eventToNotReceive = createEvent("test", "primaryEntity", primaryKeyField, fieldValueToNotReceive);

		assertReceivePublishedEvents(
			createEventBusMessageMonitor(
				String.format("groovy:\"%s\".equals(event.getFieldValue(EciBizMetafield.ECI_UNIT_ID))", testCtrToReceiveId)),
			Arrays.asList(eventToReceive1, eventToNotReceive),
			Arrays.asList(eventToReceive1));
	}

	/**
	 * The filter names MovesField and WiMoveStageEnum without package prefixes, which works only
	 * because createEventBusMessageMonitor adds CLASS_IMPORTS_METAFIELDS to the monitor.
	 */
	public void testReceiveWiMoveComplete() throws TimeoutException, InterruptedException, ScriptException {
		final IBusEvent eventOfInterest = createEvent(
			BusEventTypeEnum.DB_ENTITY_UPDATED.getName(),
			"WorkInstruction",
			MovesField.WI_GKEY,
			new FieldValue(MovesField.WI_GKEY, 1L, null),
			new FieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE, null));

		assertReceivePublishedEvents(
			createEventBusMessageMonitor(
				"groovy:WiMoveStageEnum.COMPLETE.equals(event.getFieldValue(MovesField.WI_MOVE_STAGE))"),
			Arrays.asList(eventOfInterest),
			Arrays.asList(eventOfInterest));
	}

	/**
	 * Instances are keyed by monitor class and name: different names give different objects, and
	 * asking again for "one" must give the very same object.
	 */
	public void testMatchingEventMonitorCache() throws BizViolation {
		final MatchingEventMonitor matchingEventMonitorOne =
			MatchingEventMonitorCache.getInstance(EventBusMessageMonitor.class, "one");
		final MatchingEventMonitor matchingEventMonitorTwo =
			MatchingEventMonitorCache.getInstance(EventBusMessageMonitor.class, "two");
		assertNotSame("one not different than two", matchingEventMonitorOne, matchingEventMonitorTwo);
		final MatchingEventMonitor matchingEventMonitorOneAgain =
			MatchingEventMonitorCache.getInstance(EventBusMessageMonitor.class, "one");
		assertSame("one wasn't retrieved", matchingEventMonitorOne, matchingEventMonitorOneAgain);
	}


	/**
	 * Publishes with an empty properties map and a response handler that logs the outcome.
	 */
	private static void publishEvent(@NotNull final IBusEvent inBusEvent) {
		final IEventBusClient eventBusClient =
				(IEventBusClient)PortalApplicationContext.getBean("eventBusPublisher");
		eventBusClient.publish(
				inBusEvent,
				new HashMap<>(/*properties*/),
				ControlTestUtils.getLoggingEventBusResponseHandlerForTesting());
	}

	@NotNull
	private static EventBusMessageMonitor createEventBusMessageMonitor(
		@NotNull final String... inLanguagePrefixedScriptFilterExpressions) throws ScriptException {
		final EventBusMessageMonitor eventBusMessageMonitor;
		eventBusMessageMonitor = new EventBusMessageMonitor();
		// always add imports for event field lookups as additional test "ammunition"
		eventBusMessageMonitor.addImports(CLASS_IMPORTS_METAFIELDS);
		for (final String languagePrefixedScriptFilterExpression : inLanguagePrefixedScriptFilterExpressions) {
			// The limit of 2 splits only at the first colon, so colons inside the expression are
			// kept; "groovy:a:b" gives "groovy" and "a:b". A string with no colon yields one part,
			// and reading index 1 throws ArrayIndexOutOfBoundsException.
			final String[] scriptFilterExpressionParts = languagePrefixedScriptFilterExpression.split(":", 2);
			eventBusMessageMonitor.registerScriptExpressionFilters(scriptFilterExpressionParts[0], scriptFilterExpressionParts[1]);
		}
		return eventBusMessageMonitor;
	}

	@NotNull
	private static MetafieldId getDummyMetaField() {
		final MetafieldId metaField = MetafieldIdFactory.valueOf("metaField");
		// Java assert only runs when assertions are enabled, so without them an unknown name is
		// not caught here.
		assert(metaField != null); // only use known MetafieldId values
		return metaField;
	}

	private static void assertReceivePublishedEvents(
			@NotNull final EventBusMessageMonitor inOutEventBusMessageMonitor,
			@NotNull final Iterable<IBusEvent> inEventsToPublish,
			@NotNull final Collection<IBusEvent> inEventsToReceive)
			throws InterruptedException, TimeoutException {
		// The monitor is started before anything is published, so events published before start
		// are not part of the test.
		inOutEventBusMessageMonitor.start();
		try {
			for (final IBusEvent busEvent : inEventsToPublish) {
				publishEvent(busEvent);
			}
			// The set removes expected events through equals and hashCode, and duplicate entries
			// in inEventsToReceive collapse into one.
			final Collection<IBusEvent> receiptChecklist = new HashSet<IBusEvent>(inEventsToReceive);
			for (;;) {
				// After every expected event is seen, the method waits one more full MAXWAIT for a
				// surplus match. Each passing call therefore takes at least that long, 5000 ms
				// here.
				if (receiptChecklist.isEmpty()) {
					// verify additional event is not received
					final IBusEvent extraBusEvent = inOutEventBusMessageMonitor.getNextMatchingEvent(
						MAXWAIT_EVENTBUSMESSAGE_MILLIS, TimeUnit.MILLISECONDS);
					if (extraBusEvent != null) {
						failDueToReceiptOfUnexpectedEventBusMessage(extraBusEvent);
					}
					return;
				}
				final IBusEvent receivedBusEvent = inOutEventBusMessageMonitor.getNextMatchingEvent(
						MAXWAIT_EVENTBUSMESSAGE_MILLIS, TimeUnit.MILLISECONDS);
				// A null result means the wait ran out with no match, which is reported as
				// TimeoutException rather than a failure.
				if (receivedBusEvent == null) {
					throw new TimeoutException("expected event not retrieved");
				}
				// An event that matched the filter but is not, or is no longer, in the checklist
				// fails the test. A second delivery of an already seen event also fails this way.
				if (!receiptChecklist.remove(receivedBusEvent)) {
					failDueToReceiptOfUnexpectedEventBusMessage(receivedBusEvent);
					return;
				}
			}
		} finally {
			// Stopping in finally keeps the monitor from running on after a timeout or failed
			// assertion.
			inOutEventBusMessageMonitor.stop();
		}
	}

	private static void failDueToReceiptOfUnexpectedEventBusMessage(@NotNull final IBusEvent inReceivedBusEvent) {
		fail(String.format("received unexpected event bus message(%s)", inReceivedBusEvent));
	}


	@NotNull
	private IBusEvent createEvent(
			@NotNull final String inEventType,
			@NotNull final String inPrimaryEntityName,
			@NotNull final MetafieldId inPrimaryEntityKeyField,
			@NotNull final FieldValue... inFieldValues) {
		// A later FieldValue with the same field id overwrites an earlier one. A value that is not
		// Serializable throws ClassCastException at the cast.
		final Map<MetafieldId, Serializable> fieldValueMap = new HashMap<MetafieldId, Serializable>();
		for (final FieldValue fieldValue : inFieldValues) {
			fieldValueMap.put(fieldValue.getFieldId(), (Serializable)fieldValue.getValue());
		}
		return new BaseBusEvent(
			getTestUserContext(),
			inEventType,
			inPrimaryEntityName,
			inPrimaryEntityKeyField,
			fieldValueMap);
	}


	/** How long to wait for an event to show up.  May be generous as the await method will only wait as long as necessary.
	 * Is 5 seconds generous enough?  */
	private static final int MAXWAIT_EVENTBUSMESSAGE_MILLIS = 5000;

	/**
	 * Classes passed to addImports so filter scripts can name metafields and enums directly, such
	 * as MovesField.WI_MOVE_STAGE or WiMoveStageEnum.COMPLETE.
	 */
	@SuppressWarnings({"ArrayInitializerCanBeReplacedWithVarargs"})
	private static final Class<?>[] CLASS_IMPORTS_METAFIELDS = new Class<?>[] {
		EciBizMetafield.class,
		ControlBizMetafield.class,
		YardBizMetafield.class,
		InventoryBizMetafield.class,
		EcEventBizMetafield.class,
		MovesField.class,
		WiMoveStageEnum.class,
		WiMoveKindEnum.class,
		WiEcStateEnum.class,
		WaStatusEnum.class,
		WaMovePurposeEnum.class,
		WiMoveStageEnum.class};
}
