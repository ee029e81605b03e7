/*
 * Runs integration tests that publish a burst of numbered bus events through the configured event
 * bus publisher and check, on the receiving side, that each event arrives once and that events
 * sharing a group id arrive with consecutive group sequence numbers. publishTestEventBusMessages
 * tags each of MAX_EVENTS events with its index and its group id, size and sequence. A
 * BusEventCollector subclass, hooked in as a Mule test component callback or as a payload
 * predicate on a callback filter, checks each arrival and completes a future with the collected
 * error text. Each test activates its listener, publishes, then waits for that future and expects
 * an empty string; tearDown unhooks the listeners and restores shared state.
 */
package com.talbero.control.eventbus;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.mule.CallbackFilter;
import com.talbero.control.esb.standard.filters.EciEventBusFilter;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.EciOrderDispatchForwardingProcessor;
import com.talbero.control.eventbus.processors.LoggingEventBusResponseHandler;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.MuleEventBusRecipientListRouter;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusFilter;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HiberCache;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.metadata.ClassMetadata;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Simple event bus tests, mainly, sending and receiving messages to and from the event bus.
 */


public class ControlEventBusSaTestSuite extends BaseControlTestCase {

  public ControlEventBusSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Every event is a DB_ENTITY_UPDATED on WorkAssignment, because the map has one type with one
   * entity name, so the modulo picks in publishTestEventBusMessages always select index 0.
   */
  public void testWorkAssignmentUpdates() {
    // Have the eventBusTestComponent listen on the controlWorkflowEventBusTestComponent channel.
    _eventBusTestComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, "controlWorkflowEventBusTestComponent");
    // Set the callback on the test component to collect the messages from the callback
    final EventCollectorCallback eventCallback = new EventCollectorCallback();
    // The callback has to be in place and the component active before publishing starts, or early
    // events would reach the component with nothing to count them.
    _eventBusTestComponent.setEventCallback(eventCallback);
    _eventBusTestComponent.setActive(true);
    // Publish test messages to the event bus
    publishTestEventBusMessages(ImmutableMap.of(BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), ImmutableSet.of("WorkAssignment")));
    // The future holds the error text only once the collector has counted MAX_EVENTS arrivals, so
    // an empty string means all 1000 arrived without a duplicate or a sequence gap; the wait is
    // capped at MAX_WAIT_TIME_SECS seconds.
    assertEquals("errors", "", eventCallback.getFuture().getValue(MAX_WAIT_TIME_SECS, TimeUnit.SECONDS));
    // The test then waits for eventBusTestComponent to process all messages, then "stops" the test automatically.
  }


  /**
   * Uses the forwarder's own subscriptions as the event mix, so the published types and entity
   * names are exactly those the ECI gateway flow subscribes to.
   */
  public void testEventBusToEciGatewayForwarding() throws BizViolation {
    final EciOrderDispatchForwardingProcessor eciEventForwarder = (EciOrderDispatchForwardingProcessor) PortalApplicationContext.getBean("eciEventForwarder");
    final Map<String, Set<String>> eventTypesMap = eciEventForwarder.getEvents();
    // With no subscriptions publishTestEventBusMessages would divide by a zero-length array in its
    // modulo pick, so the test returns early instead.
    if ( eventTypesMap.isEmpty() ) {
      LogUtils.forceLogAtInfo(LOGGER, "no ECI event bus message subscriptions; test skipped" );
      return;
    }
    // set up the event bus context using the Automation Engine control flow entry
    EsbTestUtils.startEventBusContextForAutomationFeatures();
    final PayloadCollectorPredicate payloadCollector = new PayloadCollectorPredicate();
    // The payload predicate is set on the control flow entry filter, so the collector sees each
    // payload that reaches the start of the ECI gateway flow.
    _callbackFilter = ControlEsbUtil.getEsbBean(CallbackFilter.class, EsbConfigurationTypeEnum.CONTROL, EVENT_BUS_TO_ECI_GATEWAY_CONTROL_FLOW_ENTRY_FILTER);
    _callbackFilter.setPayloadPredicate(payloadCollector);
    _callbackFilter.setActive(true);
    // Clear the ECI event forwarding filter for the test; the original filter is restored in tearDown().
    _eciEventForwarder = eciEventForwarder;
    // The original filter is saved before it is replaced so tearDown can put it back; tearDown
    // only restores it when this saved value is non-null.
    _originalEciEventForwardingFilter = _eciEventForwarder.getForwardingFilter();
    _eciEventForwarder.setForwardingFilter(null);
    publishTestEventBusMessages(eventTypesMap);
    assertEquals("errors", "", payloadCollector.getFuture().getValue(MAX_WAIT_TIME_SECS, TimeUnit.SECONDS));
  }

  public void testEciEventBusFilterWhenBusEventTypeNull() throws BizViolation {
    try {
      Map<MetafieldId, Serializable> attributes = new HashMap<>();
      attributes.put(ArgoField.ECEVENT_GKEY, 300L);

      // Builds a DB_ENTITY_CREATED event for EcEvent whose primary key field ECEVENT_GKEY holds
      // 300, then expects the filter to reject it when given an empty properties map.
      IBusEvent busEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_CREATED.getKey(), "EcEvent", ArgoField.ECEVENT_GKEY, attributes);
      EciEventBusFilter filter = new EciEventBusFilter();
      assertFalse("Event bus processor filter returns true", filter.filter(busEvent, Collections.emptyMap()));
    } catch (Exception inEx) {
      // Any exception from building the event or filtering counts as a test failure rather than an
      // error.
      failOnException("Not expecting any exception ", inEx);
    }
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Every test in the suite starts with the workflow-only event bus context; the forwarding test
    // starts the automation context on top of it.
    EsbTestUtils.startEventBusContextForWorkflowsOnly();
  }

  @Override
  protected void tearDown() throws Exception {
    // Each field is non-null only if the test that ran set it, so these checks undo just the hooks
    // that test installed and leave shared beans inactive for the next test.
    if (_eventBusTestComponent != null) {
      _eventBusTestComponent.setActive(false);
      _eventBusTestComponent.setEventCallback(null);
    }
    if (_callbackFilter != null) {
      _callbackFilter.setActive(false);
      _callbackFilter.setPayloadPredicate(null);
    }
    if (_originalEciEventForwardingFilter != null) {
      _eciEventForwarder.setForwardingFilter(_originalEciEventForwardingFilter);
    }
    // Stopping the context after the hooks are removed means no further deliveries reach a
    // collector belonging to a finished test.
    EsbTestUtils.stopEsbContext(EsbConfigurationTypeEnum.EVENT_BUS);
    super.tearDown();
  }

  //
  // Private classes.
  //


  /**
   * Where the actual verification of the test happens.
   * Does a bunch of checks, records any errors, and completes its future with the error text once all events are received.
   */

  private static class BusEventCollector {

    public void accept(@NotNull ValueSource inBusEvent) {
      // Group id, size and sequence are required on every event; a missing one throws from
      // checkNotNull inside the listener instead of being logged as an error.
      final String groupId = Preconditions.checkNotNull(inBusEvent.getFieldValue(ArgoBizMetafield.EVENT_GROUP_ID)).toString();
      final long groupSize = ((Number) Preconditions.checkNotNull(inBusEvent.getFieldValue(ArgoBizMetafield.EVENT_GROUP_SIZE))).longValue();
      final long groupSequence = ((Number) Preconditions.checkNotNull(inBusEvent.getFieldValue(ArgoBizMetafield.EVENT_GROUP_SEQUENCE))).longValue();
      // These are test-related values
      final int publishedMessageSequence = ((Number) Preconditions.checkNotNull(inBusEvent.getFieldValue(MESSAGE_SEQUENCE))).intValue();
      // The index must fall within the _messagesSeen array, whose length is MAX_EVENTS, so valid
      // values are 0 to 999.
      Preconditions.checkState(publishedMessageSequence >= 0  &&  publishedMessageSequence < _messagesSeen.length);
      _receivedMessageSequence++;

      if ( LOGGER.isInfoEnabled() ) {
        LOGGER.info(String.format("receivedMessageSequence(%s), %s", _receivedMessageSequence, busEventToString(inBusEvent)));
      }

      // Counts arrivals per published index; a second arrival of, say, index 42 raises
      // _messagesSeen[42] to 2 and is reported as a duplicate.
      final boolean isDuplicate = ++_messagesSeen[publishedMessageSequence] > 1;
      if ( isDuplicate ) {
        raiseErrorMessage("duplicate publishedMessageSequence(%s), receivedMessageSequence(%s)",
            publishedMessageSequence, _receivedMessageSequence);
      }
      // Each group maps to {last published index, last group sequence, group size}; the first
      // arrival of a group just records these values.
      final long[] messageGroupValues = _messageMap.get(groupId);
      if ( messageGroupValues == null) {
        _messageMap.put(groupId, new long[] { publishedMessageSequence, groupSequence, groupSize } );
      } else {
        final long oldGroupSize = messageGroupValues[2];
        // Group size must match the size recorded for the group, and the sequence must not exceed
        // it; either violation throws instead of being collected.
        Preconditions.checkArgument(groupSize == oldGroupSize, "for(%s) groupSize(%s) != oldGroupSize(%s)", groupId, groupSize, oldGroupSize);
        Preconditions.checkArgument(groupSequence <= groupSize, "for(%s) groupSequence(%s) > groupSize(%s)", groupId, groupSequence, groupSize);
        final long oldGroupSequence = messageGroupValues[1];
        // For example, after sequence 3 the next arrival must be 4; receiving 5 records
        // "groupSequence(5) != oldGroupSequence(3) + 1" but still stores 5, so later arrivals are
        // compared against 5.
        if ( groupSequence != oldGroupSequence + 1) {
          raiseErrorMessage("for(%s) groupSequence(%s) != oldGroupSequence(%s) + 1", groupId, groupSequence, oldGroupSequence);
        }
        // group looks good; update mapped values with most recent info
        messageGroupValues[0] = publishedMessageSequence;
        messageGroupValues[1] = groupSequence;
      }

      // Completion depends only on the total number of arrivals, so a duplicate counts toward the
      // 1000 like any other arrival.
      if ( _receivedMessageSequence == MAX_EVENTS ) {
        // test has processed all messages; successful end of test conditions (no errors if the errorMessage is blank)
        _completionFuture.setValue(_errorMessageWriter.toString());
      }
    }

    @NotNull
    public SimpleFuture<String> getFuture() {
      return _completionFuture;
    }

    /**
     * Errors are collected rather than thrown because accept runs on the bus listener's thread;
     * the text reaches the test through the future.
     */
    private void raiseErrorMessage(@NotNull String inFormatString, @NotNull Object... inFormatArgs) {
      final String formattedMessage = String.format(inFormatString, inFormatArgs);
      _errorMessageWriter.write(formattedMessage);
      _errorMessageWriter.write("\n");
      LOGGER.error(formattedMessage);
    }


    //
    // Private instance members.
    //

    // These are indexed by publishedMessageSequence number
    private final byte[] _messagesSeen = new byte[MAX_EVENTS]; // number of times each event has been seen
    /**
     * Keyed by group id; the array layout is described where entries are created in accept.
     */
    private final Map<String, long[]> _messageMap = new HashMap<>(4);
    private final StringWriter _errorMessageWriter = new StringWriter();
    private final SimpleFuture<String> _completionFuture = new SimpleFuture<>();
    /**
     * Counts every call to accept, duplicates included; compared with MAX_EVENTS to decide
     * completion.
     */
    private long _receivedMessageSequence;
  }


  /**
   * a BusEventCollector that implements EventCallback, allowing it to be called back from an event bus test component listener
   */

  private static class EventCollectorCallback extends BusEventCollector implements EventCallback {

    private EventCollectorCallback() { }

    //
    // implements EventCallback
    //

    @Override
    public void eventReceived(@NotNull MuleEventContext inContext, @Nullable Object inComponent) {
      final MuleMessage message = inContext.getMessage();
      final Object payload = message.getPayload();
      // The payload must already be a ValueSource; anything else fails the assertion on the
      // listener thread.
      assertTrue(payload instanceof ValueSource);
      this.accept((ValueSource) payload);
    }
    
  }


  /**
   * a BusEventCollector that implements Predicate, allowing chaining off the back of the control flow automaton automation processor
   */

  private static class PayloadCollectorPredicate extends BusEventCollector implements Predicate<Object> {

    private PayloadCollectorPredicate() { }

    //
    // implements Predicate
    //

    @Override
    public boolean apply(@Nullable Object inPayload) {
      // The payload is cast to ValueSource without a type check, so any other type throws
      // ClassCastException here.
      assertNotNull(inPayload);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("received(%s)", inPayload));
      }
      this.accept((ValueSource) inPayload);
      // The result is false for every payload; the predicate is used only to observe payloads, and
      // CallbackFilter decides what to do with the answer.
      return false;
    }

  }


  //
  // Private methods.
  //

  @NotNull
  private static String busEventToString(@NotNull ValueSource inBusEvent) {
    // Prints the four test tags as stored on the event; a missing value is printed as null instead
    // of raising an error.
    return String.format("publishedMessageSequence(%s), groupId(%s), groupSize(%s), groupSequence(%s)",
        inBusEvent.getFieldValue(MESSAGE_SEQUENCE),
        inBusEvent.getFieldValue(ArgoBizMetafield.EVENT_GROUP_ID),
        inBusEvent.getFieldValue(ArgoBizMetafield.EVENT_GROUP_SIZE),
        inBusEvent.getFieldValue(ArgoBizMetafield.EVENT_GROUP_SEQUENCE));
  }

  @SuppressWarnings("ConstantConditions")
  private void publishTestEventBusMessages(@NotNull Map<String, Set<String>> inEventTypesMap) {
    final IEventBusClient client = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
    final UserContext userContext = getTestUserContextAtYrd1111();
    // A null group id means a new group starts on the next event; it is reset to null whenever a
    // group reaches its chosen size.
    String eventGroupId = null;
    long eventGroupSequence = 0;
    long eventGroupSize = 0;

    for(int i = 0; i < MAX_EVENTS; i++) {
      // Events cycle through types and entity names by index; with two types, even i get the first
      // type and odd i the second.
      final String[] eventTypes = inEventTypesMap.keySet().toArray(new String[inEventTypesMap.size()]);
      final String eventType = eventTypes[i % eventTypes.length];
      final Set<String> primaryEntityNameSet = inEventTypesMap.get(eventType);
      final String[] primaryEntityNames = primaryEntityNameSet.toArray(new String[primaryEntityNameSet.size()]);
      final String primaryEntityName = primaryEntityNames[i % primaryEntityNames.length];
      // The entity's Hibernate identifier property becomes the primary key field, so every
      // configured entity name must be a mapped entity.
      final ClassMetadata classMetadata = Preconditions.checkNotNull(HiberCache.getClassMetadata(primaryEntityName));
      final MetafieldId primaryKeyField =  Preconditions.checkNotNull(MetafieldIdFactory.valueOf(classMetadata.getIdentifierPropertyName()));
      if ( eventGroupId == null ) {
        eventGroupId = UUID.randomUUID().toString();
        eventGroupSequence = 0;
        // Math.random() * 10 rounds to 0..10, so groups hold 1 to 11 events; the last group can be
        // cut short when the loop reaches MAX_EVENTS.
        eventGroupSize = Math.round(Math.random() * 10) + 1; // 1 to 11
      }
      eventGroupSequence++;

      // The key value is i / 10, so events 0 to 9 share key 0, 10 to 19 share key 1, and so on.
      final Map<MetafieldId,Serializable> eventAttributes =
          MapBuilder.of(primaryKeyField,    Long.valueOf(i / 10),
                        ArgoBizMetafield.EVENT_GROUP_ID,       eventGroupId,
                        ArgoBizMetafield.EVENT_GROUP_SEQUENCE, eventGroupSequence, // must start at 1 and be sequential in each group of events received by a listener
                        ArgoBizMetafield.EVENT_GROUP_SIZE,     eventGroupSize,  // same in each message in a group
                        MESSAGE_SEQUENCE,                      Integer.valueOf(i));

      final IBusEvent event = new BaseBusEvent(userContext, eventType, primaryEntityName, primaryKeyField, eventAttributes);
      try {
        LOGGER.info(String.format("publishing(%s)", busEventToString(event)));
        // A failed publish is only logged at debug level, so that event is never received; the
        // arrival count then stays below MAX_EVENTS and the future is never set by accept.
        client.publish(event, null, RESPONSE_HANDLER);
      } catch (RuntimeException inException) {
        LogUtils.forceLogAtDebug(LOGGER, PUBLISH_EXCEPTION_ERROR_MESSAGE, inException);
      }
      // For example, with size 3 the sequences run 1, 2, 3; after 3 the id is cleared so the next
      // event opens a new group.
      if ( eventGroupSequence == eventGroupSize ) {
        eventGroupId = null;
      }
    }
  }


  //
  // Private Static Members.
  //

  private static final Logger LOGGER = Logger.getLogger(ControlEventBusSaTestSuite.class);
  /**
   * Sets both the number of events published and the length of the per-index arrival counts.
   */
  private static final int MAX_EVENTS = 1000;
  private static final int MAX_WAIT_TIME_SECS = 30;
  private static final IEventBusBaseResponseHandler RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);
  private static final String EVENT_BUS_TO_ECI_GATEWAY_CONTROL_FLOW_ENTRY_FILTER = "eventBusToEciGatewayControlFlowEntryFilter";
  /**
   * Test-only tag carrying each event's publish index, which the collector uses to spot
   * duplicates.
   */
  private static final MetafieldId MESSAGE_SEQUENCE = MetafieldIdFactory.valueOf("messageSequence");
  private static final String PUBLISH_EXCEPTION_ERROR_MESSAGE = "exception encountered while publishing event to event bus";


  //
  // Private Instance Members.
  //

  private MuleTestComponent _eventBusTestComponent;
  private CallbackFilter _callbackFilter;
  /**
   * Saved only by the forwarding test, so tearDown can restore the forwarder's filter.
   */
  private EciOrderDispatchForwardingProcessor _eciEventForwarder;
  private IEventBusFilter _originalEciEventForwardingFilter;

  static {
    // change log level here as desired.
    LOGGER.setLevel(Level.INFO);
    // Runs once when the class loads; with INFO enabled, accept logs every arrival, and the router
    // logs at DEBUG.
    Logger.getLogger(MuleEventBusRecipientListRouter.class).setLevel(Level.DEBUG);
  }
}
