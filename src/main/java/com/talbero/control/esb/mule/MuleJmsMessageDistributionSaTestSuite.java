/*
 * Runs two end-to-end JUnit 3 scenarios against an embedded ActiveMQ broker. Messages carrying
 * group ids are sent through a Mule flow onto a queue, while several in-process polling consumers
 * drain that queue directly and sleep per message to simulate work. Each test starts the broker
 * with a policy entry that includes or omits a slow-consumer abort strategy, starts consumers
 * before producers, then polls broker statistics until every message is enqueued and the queue is
 * empty, or until a deadline passes. Consumers append receive and redistribution events to shared
 * synchronized collections, which the assertions then regroup by message and by group. Most
 * failures are gathered in an assertion collector and raised only at the end of tearDown, after
 * producers, consumers and the broker have been stopped.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.integration.jms.ESBActiveMQN4;
import com.talbero.control.esb.ForwardingJmsPollingTask;
import com.talbero.control.esb.api.IJmsBrokerAdapter;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.configuration.ESBActiveMQConfigGenerator;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.xml.FluentXmlMarkupBuilder;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.jmx.BrokerView;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;
import org.springframework.core.io.ClassPathResource;

/**
 * The {@link MuleJmsMessageDistributionSaTestSuite} class tests how grouped JMS messages sent through Mule are
 * distributed among consumers polling the AMQ broker directly.
 */
public class MuleJmsMessageDistributionSaTestSuite extends TestCase {

  /**
   * JUnit 3 passes the test method name here, and getName() later also labels the consumer
   * executor.
   */
  public MuleJmsMessageDistributionSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Starts the broker without the slow-consumer abort strategy and expects no redistribution
   * events. If the broker cannot start, the method returns early and the test passes without any
   * assertion.
   */
  public void testNoGroupRedistribution() throws Exception {
    if (!canStartTestJmsBroker(new ESBActiveMQN4SlowStrategy(false))) {
      return;
    }
    deliverStandardMessagesToConsumers();
    // Emptiness is checked again because the wait loop may have ended on its deadline rather than
    // on an empty queue.
    assertNoRemainingMessagesInQueue();

    //  assert that there WERE NO redistributions
    assertGroupsNotRedistributed();

    //  assert that all the messages were received
    assertAllMessagesProcessedExactlyOnce();

    //  assert that all same-group messages were processed in the correct order, that is, as sent
    assertAllMessagesProcessedInOrderForGroups(10);
  }

  /**
   * Same delivery as the plain scenario, but the broker policy includes the abort-slow-ack
   * strategy. Group "4" consumers sleep 10000 ms per message during its slow phase, far over the
   * 500 ms maximum slow duration, and at least one redistribution event must be recorded.
   */
  public void testSlowGroupRedistribution() throws Exception {
    if (!canStartTestJmsBroker(new ESBActiveMQN4SlowStrategy(true))) {
      return;
    }
    deliverStandardMessagesToConsumers();
    assertNoRemainingMessagesInQueue();

    //  assert that redistribution occurred
    assertGroupsRedistributed();

    //  assert that all the messages were received
    assertAllMessagesProcessedExactlyOnce();

    //  assert that all same-group messages were processed in the correct order, that is, as sent
    assertAllMessagesProcessedInOrderForGroups(10);
  }

  @Override
  protected void tearDown() throws Exception {
    // Cleanup runs producers, then consumers, then the broker, so Mule stops sending before the
    // polling tasks stop and the broker goes down last. super.tearDown runs even if a stop step
    // throws, but that exception then propagates and the collected assertions are never raised.
    try {
      stopJmsProducers();
      stopJmsConsumers();
      _muleTestJmsBrokerManager.stopBroker();
    } finally {
      super.tearDown();
    }
    // Collected failures are raised only after cleanup, so a failed check cannot leave threads or
    // the broker running.
    _assertionCollector.doAssert(LOGGER);
  }

  /**
   * Formats each integer from low to high inclusive with the template. For example, ("consumer%s",
   * 1, 4) yields consumer1 through consumer4. When high is below low, the result is an empty
   * array.
   */
  @NotNull
  private static String[] stringVector(
      @NotNull String inTemplate, int inLowValue, int inHighValue) {
    int len = inHighValue - inLowValue + 1;
    if (len <= 0) {
      return new String[0];
    }
    String[] stringVector = new String[len];
    for (int i = 0; i < len; i++) {
      stringVector[i] = String.format(inTemplate, inLowValue + i);
    }
    return stringVector;
  }

  /**
   * Buckets events under the key the mapping function extracts, appending to a LinkedList per key
   * so each bucket keeps the source collection's iteration order. The caller supplies the map, so
   * a LinkedHashMap also keeps keys in first-seen order.
   */
  private static <T> void splitMessageEvents(
      @NotNull Iterable<IMessageReceivalEvent> inMessageReceivalEvents,
      @NotNull Map<T, Collection<IMessageReceivalEvent>> inMessageEventsReceivedMap,
      @NotNull Function<IMessageReceivalEvent, T> inMappingFn) {
    for (IMessageReceivalEvent messageReceivalEvent : inMessageReceivalEvents) {
      T messageKey = inMappingFn.apply(messageReceivalEvent);
      Collection<IMessageReceivalEvent> eventsReceivedForMessage =
          inMessageEventsReceivedMap.get(messageKey);
      if (eventsReceivedForMessage == null) {
        eventsReceivedForMessage = new LinkedList<>();
        inMessageEventsReceivedMap.put(messageKey, eventsReceivedForMessage);
      }
      eventsReceivedForMessage.add(messageReceivalEvent);
    }
  }

  private boolean canStartTestJmsBroker(
      @NotNull ESBActiveMQConfigGenerator inOutESBActiveMQConfigGenerator) {
    inOutESBActiveMQConfigGenerator.setUseJmx(true);
    inOutESBActiveMQConfigGenerator.setBrokerName(LOCAL_AMQ_BROKER_NAME);
    try {
      _muleTestJmsBrokerManager.startBroker(
          new ClassPathResource(ESB_AMQ_ACTIVEMQ_XML_PATH), inOutESBActiveMQConfigGenerator);
    } catch (Exception inE) {
      LOGGER.warn("Unable to start broker : " + inE.getLocalizedMessage(), inE);
      return false;
    }
    return true;
  }

  /**
   * Checks that the timing constants keep their order, 100 < 500 < 10000: the leisurely time must
   * stay under the strategy's slow threshold and the slow time must exceed it. It then runs 40
   * messages over consumer1..consumer4 and groups "1".."4", with no extra per-consumer processing
   * time.
   */
  private void deliverStandardMessagesToConsumers() throws Exception {
    assertTrue(
        "Leisurely processing time should be less than the strategy max slow duration",
        LEISURELY_CONSUMER_PROCESSING_MILLIS < STRATEGY_MAX_SLOW_DURATION);
    assertTrue(
        "Slow processing time should be greater than the strategy max slow duration",
        STRATEGY_MAX_SLOW_DURATION < SLOW_CONSUMER_PROCESSING_MILLIS);

    deliverMessagesToConsumers(
        N_MESSAGES,
        stringVector("consumer%s", 1, N_CONSUMERS),
        stringVector("%s", 1, N_GROUPS),
        Collections.<String, Long>emptyMap());
  }

  /**
   * Consumers are started before producers so polling tasks are already waiting when Mule begins
   * sending. The deadline is a worst case that assumes every message is processed one after
   * another at the slowest per-message time found.
   */
  private void deliverMessagesToConsumers(
      int inNumberOfMessages,
      @NotNull String[] inConsumerNames,
      @NotNull String[] inGroupNames,
      @NotNull Map<String, Long> inConsumerNameToProcessingTimeMap)
      throws Exception {

    //  start the consumers
    startJmsConsumers(inConsumerNames, inGroupNames, inConsumerNameToProcessingTimeMap);

    //  start the producers
    startJmsProducers(inNumberOfMessages, inGroupNames.length);

    //  wait for the messages to be processed
    long maxConsumerGroupRunTimeMillis = 0;
    // Takes the largest configured per-consumer minimum time; a consumer absent from the map
    // counts as 0.
    for (String inConsumerName : inConsumerNames) {
      maxConsumerGroupRunTimeMillis =
          Math.max(
              maxConsumerGroupRunTimeMillis,
              longValue(inConsumerNameToProcessingTimeMap.get(inConsumerName), 0));
    }
    // Also considers each group's current simulated time. Each lookup of a slow group advances the
    // calculator's shared counter, so these calls shift what consumers see afterwards.
    for (String inGroupName : inGroupNames) {
      maxConsumerGroupRunTimeMillis =
          Math.max(
              maxConsumerGroupRunTimeMillis,
              _processintgTimesForGroupsCalculator.getCurrentProcessingTimeFor(inGroupName));
    }
    long maxExpectedConsumerRuntimeMillis =
        maxConsumerGroupRunTimeMillis + EXPECTED_CONSUMER_PROCESSING_OVERHEAD_TIME_MILLIS;
    // Example: while group "4" still yields 10000 ms, the bound is 40 * (10000 + 200) = 408000 ms.
    // Once its lookups have passed eight, the bound is 40 * (100 + 200) = 12000 ms.
    long longestExpectedTotalRuntimeMillis = inNumberOfMessages * maxExpectedConsumerRuntimeMillis;
    LogUtils.forceLogAtDebug(
        LOGGER,
        String.format(
            "waiting for messages to process (max expected run time is %s ms)",
            longestExpectedTotalRuntimeMillis));
    long maxTestWaitTime = ArgoUtils.timeNowMillis() + longestExpectedTotalRuntimeMillis;
    // Waits until the broker-wide enqueue count reaches the message count and the test queue
    // reports empty, checking every 5 seconds. Reaching the deadline only logs an error and stops
    // waiting; the later assertions then report whatever is missing.
    while (getNumberOfMessagesEnqueued() < inNumberOfMessages
        || !isJmsQueueEmpty(TEST_JMS_QUEUE_NAME)) {
      if (ArgoUtils.timeNowMillis() >= maxTestWaitTime) {
        LOGGER.error("maximum run time exceeded; test aborting");
        break;
      }
      Thread.sleep(5000);
    }
    LogUtils.forceLogAtDebug(LOGGER, "ending");
    // Final broker counters are logged for diagnosis whichever way the loop ended.
    logBrokerStatus();
  }

  /**
   * Unboxes an optional map value, substituting the default when the key was absent.
   */
  private static long longValue(@Nullable Long inLong, long inValueIfNull) {
    return inLong == null ? inValueIfNull : inLong;
  }

  /**
   * The detailed line appears only at debug level, while the remaining/enqueued/dequeued summary
   * is forced at info. Nothing is logged when no broker is available.
   */
  private void logBrokerStatus() throws Exception {
    BrokerView adminView = getBrokerView();
    if (adminView == null) {
      return;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(
          String.format(
              "producers(%s),consumers(%s),dequeued(%s),enqueued(%s),messages(%s),cached(%s)",
              adminView.getTotalProducerCount(),
              adminView.getTotalConsumerCount(),
              adminView.getTotalDequeueCount(),
              adminView.getTotalEnqueueCount(),
              adminView.getTotalMessageCount(),
              adminView.getTotalMessagesCached()));
    }
    long messagesRemainingInQueue = adminView.getTotalMessageCount();
    long messagesEnqueued = adminView.getTotalEnqueueCount();
    long messagesDequeued = adminView.getTotalDequeueCount();
    LogUtils.forceLogAtInfo(
        LOGGER,
        String.format(
            "messagesRemainingInQueue(%s),messagesEnqueued(%s),messagesDequeued(%s)",
            messagesRemainingInQueue, messagesEnqueued, messagesDequeued));
  }

  /**
   * Returns null when the manager holds no broker; callers then treat it as zero counts or skip
   * logging.
   */
  @Nullable
  private BrokerView getBrokerView() throws Exception {
    BrokerService broker = _muleTestJmsBrokerManager.getBroker();
    if (broker == null) {
      return null;
    }
    return broker.getAdminView();
  }

  /**
   * Records the failure instead of throwing, so the later checks still run and every problem is
   * reported together in tearDown.
   */
  private void assertNoRemainingMessagesInQueue() {
    if (!isJmsQueueEmpty(TEST_JMS_QUEUE_NAME)) {
      _assertionCollector.fail(
          String.format("JMS Queue(%s) has remaining message(s)", TEST_JMS_QUEUE_NAME));
    }
  }

  /**
   * The hard assertNotNull fails at once if consumers were never started, because the collection
   * is created only in startJmsConsumers.
   */
  private void assertGroupsNotRedistributed() {
    assertNotNull(TEST_INVARIANT_VIOLATED, _messageRedistributionEvents);
    _assertionCollector.assertTrue(
        "group reassignment to consumers was unexpectedly observed",
        _messageRedistributionEvents.isEmpty());
  }

  /**
   * Mirror of the no-redistribution check: at least one event must have been recorded.
   */
  private void assertGroupsRedistributed() {
    assertNotNull(TEST_INVARIANT_VIOLATED, _messageRedistributionEvents);
    _assertionCollector.assertFalse(
        "expected group reassignment to consumers was not observed",
        _messageRedistributionEvents.isEmpty());
  }

  /**
   * Regroups receive events by message, where Message equality compares group id and sequence
   * number. It then compares the result with the sent list: first by the number of distinct
   * messages received, and, only if that matches, by set equality. Messages received more than
   * once are checked against their redistribution history, and a copy counts as unsolicited when
   * its consumer is not in that message's chain.
   */
  private void assertAllMessagesProcessedExactlyOnce() {
    assertNotNull(TEST_INVARIANT_VIOLATED, _messagesSent);
    int expectedNumberOfMessagesProcessed = _messagesSent.size();
    Map<Message, Collection<IMessageReceivalEvent>> messageEventsReceivedMap =
        new LinkedHashMap<>(expectedNumberOfMessagesProcessed);
    splitMessageEvents(
        _messageReceivalEvents,
        messageEventsReceivedMap,
        new Function<IMessageReceivalEvent, Message>() {
          @Override
          public Message apply(
              @Nullable IMessageReceivalEvent inMessageReceivalEvent) // skipcq: JV-E1010
              {
            // Only checked with assertions enabled; consumers always add non-null event objects.
            assert inMessageReceivalEvent != null;
            return inMessageReceivalEvent.getMessage();
          }
        });
    int actualNumberOfMessagesProcessed = messageEventsReceivedMap.size();
    if (expectedNumberOfMessagesProcessed != actualNumberOfMessagesProcessed) {
      _assertionCollector.assertEquals(
          "wrong number of messages processed",
          expectedNumberOfMessagesProcessed,
          actualNumberOfMessagesProcessed);
    } else {
      _assertionCollector.assertEquals(
          "unexpected set of messages processed",
          new HashSet(_messagesSent),
          new HashSet(messageEventsReceivedMap.keySet()));
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Message, Collection<IMessageReceivalEvent>> messageEventsReceivedMapEntry :
        messageEventsReceivedMap.entrySet()) {
      Collection<IMessageReceivalEvent> eventsForMessage = messageEventsReceivedMapEntry.getValue();
      int size = eventsForMessage.size();
      Message message = messageEventsReceivedMapEntry.getKey();
      // A message received exactly once needs no further check.
      if (1 != size) {
        // The chain map is rebuilt here, for each repeated message, from the redistribution events
        // recorded so far.
        Map<Message, List<String>> redistributedMessagesToConsumers =
            mapRedistributedEventsByMessageToConsumers(_messageRedistributionEvents);
        Collection<String> consumers = new HashSet<>(size);
        int unsolicitedCopies = 0;
        for (IMessageReceivalEvent eventForMessage : eventsForMessage) {
          String consumerName = eventForMessage.getConsumerName();
          List<String> redistributedToTheseConsumers =
              redistributedMessagesToConsumers.get(eventForMessage.getMessage());
          // Example: if m(7,4) went from consumer2 to consumer3, receipts by consumer2 and
          // consumer3 are expected, but a receipt by consumer1 adds one unsolicited copy. With no
          // chain for the message, every receipt of it counts, including the first.
          if (null == redistributedToTheseConsumers
              || redistributedToTheseConsumers.isEmpty()
              || !redistributedToTheseConsumers.contains(consumerName)) {
            consumers.add(consumerName);
            unsolicitedCopies++;
          }
        }
        if (unsolicitedCopies > 0) {
          sb.append("[ ");
          sb.append(
              String.format("received(%s) copies of(%s) from(%s)", unsolicitedCopies, message, consumers));
          sb.append(" ]");
        }
      }
    }
    // All duplicate reports are combined into one collected failure.
    if (sb.length() > 0) {
      _assertionCollector.fail(sb.toString());
    }
  }

  /**
   * Builds, for each message, the ordered list of consumers it passed through. The first event
   * contributes both the prior and the new consumer; each later event adds its prior consumer only
   * when that differs from the last entry, then adds the new one. Example: A->B then B->C gives
   * [A, B, C]; A->B then C->D gives [A, B, C, D].
   */
  private Map<Message, List<String>> mapRedistributedEventsByMessageToConsumers(
      Collection<IMessageRedistributionEvent> inMessageRedistributionEvents) {
    Map<Message, List<String>> redistributedMessagesToConsumers =
        new LinkedHashMap<>(inMessageRedistributionEvents.size());
    for (IMessageRedistributionEvent event : inMessageRedistributionEvents) {
      List<String> consumers = redistributedMessagesToConsumers.get(event.getMessage());
      if (consumers == null) {
        consumers = new ArrayList<>();
        consumers.add(event.getPriorConsumerName());
      } else if (!consumers.get(consumers.size() - 1).equals(event.getPriorConsumerName())) {
        consumers.add(event.getPriorConsumerName());
      }
      consumers.add(event.getConsumerName());
      redistributedMessagesToConsumers.put(event.getMessage(), consumers);
    }
    return redistributedMessagesToConsumers;
  }

  /**
   * Groups receive events by group id, keeping within each group the order in which events were
   * appended. Receive events are added after the simulated work, so that is the order in which
   * consumers finished. The argument only sizes the map and does not limit how many groups are
   * checked.
   */
  private void assertAllMessagesProcessedInOrderForGroups(int inExpectedNumberOfGroups) {
    Map<String, Collection<IMessageReceivalEvent>> messageGroupEventsReceivedMap =
        new LinkedHashMap<>(inExpectedNumberOfGroups);
    splitMessageEvents(
        _messageReceivalEvents,
        messageGroupEventsReceivedMap,
        new Function<IMessageReceivalEvent, String>() {
          @Override
          public String apply(
              @Nullable IMessageReceivalEvent inMessageReceivalEvent) // skipcq: JV-E1010
              {
            assert inMessageReceivalEvent != null;
            return inMessageReceivalEvent.getMessage().getGroupId();
          }
        });
    for (Map.Entry<String, Collection<IMessageReceivalEvent>> messageGroupEventsReceivedEntry :
        messageGroupEventsReceivedMap.entrySet()) {
      Collection<IMessageReceivalEvent> messageGroupEventsReceived = messageGroupEventsReceivedEntry.getValue();
      int numberOfEventsForGroup = messageGroupEventsReceived.size();
      if (numberOfEventsForGroup == 0) {
        continue;
      }
      int[] receivedSequenceNumbers = new int[numberOfEventsForGroup];
      int i = 0;
      for (IMessageReceivalEvent messageGroupEventReceived : messageGroupEventsReceived) {
        receivedSequenceNumbers[i++] = messageGroupEventReceived.getMessage().getSequenceNumber();
      }
      // Starting at 0 never flags the first entry, because sequence numbers are send indexes
      // counting up from 0. Any decrease flags the group, while equal neighbours do not; for
      // example, group "4" receiving [3, 7, 11, 7] fails at the final 7.
      int lastSequenceNumber = 0;
      boolean isSequenceProblem = false;
      for (int receivedSequenceNumber : receivedSequenceNumbers) {
        if (receivedSequenceNumber < lastSequenceNumber) {
          isSequenceProblem = true;
        }
        lastSequenceNumber = receivedSequenceNumber;
      }
      if (isSequenceProblem) {
        _assertionCollector.fail(
            String.format(
                "group(%s) received sequence number(s) out of order(%s)",
                messageGroupEventsReceivedEntry.getKey(),
                Arrays.toString(receivedSequenceNumbers)));
      }
    }
  }

  /**
   * Fails hard if no broker is running. Otherwise it returns the broker's checkQueueSize answer
   * for the named queue, which this test uses as its emptiness flag.
   */
  private boolean isJmsQueueEmpty(@NotNull String inTestJmsQueueName) {
    BrokerService broker = _muleTestJmsBrokerManager.getBroker();
    assertNotNull("no broker available", broker);
    return broker.checkQueueSize(inTestJmsQueueName);
  }

  /**
   * Broker-wide total enqueue count, or 0 when no broker exists, which keeps the wait loop going.
   */
  private long getNumberOfMessagesEnqueued() throws Exception {
    BrokerView brokerView = getBrokerView();
    if (brokerView == null) {
      return 0;
    }
    return brokerView.getTotalEnqueueCount();
  }

  /**
   * Resets all shared per-run state before any consumer thread starts and records the base time
   * that consumer offsets are measured from. It then submits one polling task per consumer name,
   * each holding its own JmsConsumer as the function for received messages. All tasks share one
   * broker adapter that reaches the in-VM broker by name, and each consumer's minimum processing
   * time comes from the map, defaulting to 0.
   */
  private void startJmsConsumers(
      @NotNull String[] inConsumerNames,
      @NotNull String[] inGroupNames,
      @NotNull Map<String, Long> inConsumerNameToProcessingTimeMap) {

    //  note the time (for tracking tasks)
    _consumerStartTimeMillis = ArgoUtils.timeNowMillis();

    _groupIdToProcessingConsumerMap = new ConcurrentHashMap<>(inGroupNames.length);
    // Synchronized because consumer threads append to these collections concurrently.
    _messageRedistributionEvents = Collections.synchronizedCollection(new ArrayList<>(10));
    _messageReceivalEvents = Collections.synchronizedCollection(new ArrayList<>(10));
    _executorTestHelper = new ExecutorTestHelper(inConsumerNames.length, getName());

    IJmsBrokerAdapter jmsBrokerAdapter =
        new ActiveMqJmsBrokerAdapter("vm://" + LOCAL_AMQ_BROKER_NAME);
    _jmsConsumers = new JmsConsumer[inConsumerNames.length];
    _runningTasks = new ForwardingJmsPollingTask[inConsumerNames.length];
    for (int i = 0; i < inConsumerNames.length; i++) {
      String consumerName = inConsumerNames[i];
      Long minimumConsumerProcessingTimeMillisLong =
          inConsumerNameToProcessingTimeMap.get(consumerName);
      JmsConsumer jmsConsumer =
          new JmsConsumer(consumerName, longValue(minimumConsumerProcessingTimeMillisLong, 0));
      ForwardingJmsPollingTask task =
          new ForwardingJmsPollingTask(
              jmsConsumer,
              consumerName,
              TEST_JMS_QUEUE_NAME,
              jmsBrokerAdapter,
              true,
              1,
              false
              );
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("created(%s)", task));
      }
      // Both arrays are filled as tasks are submitted, so stopJmsConsumers can stop whatever was
      // started.
      _jmsConsumers[i] = jmsConsumer;
      _runningTasks[i] = task;
      _executorTestHelper.submit(task, null);
    }
  }

  /**
   * Stops every task, logs each consumer's final summary and waits up to 20 seconds for the pool
   * to finish. It tolerates consumers never having been started, as happens in tearDown after a
   * failed broker start, because the null checks skip those steps.
   */
  private void stopJmsConsumers() {

    //  note the time (for tracking tasks)
    LogUtils.forceLogAtInfo(
        LOGGER,
        String.format(
            "shutting down JMS consumers at(%s ms)",
            ArgoUtils.timeNowMillis() - _consumerStartTimeMillis));

    if (_runningTasks != null) {
      LOGGER.debug("stopping JMS consumers");
      for (ForwardingJmsPollingTask task : _runningTasks) {
        if (task != null) {
          LOGGER.debug(String.format("stopping(%s)", task));
          task.stop();
        }
      }
      // Clearing the arrays makes a repeated call skip stopping and reporting the tasks.
      _runningTasks = null;
      LOGGER.debug("reporting on the state of JMS consumers");
      for (JmsConsumer jmsConsumer : _jmsConsumers) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("finalState(%s)", jmsConsumer));
      }
      _jmsConsumers = null;
    }

    if (_executorTestHelper != null) {
      LOGGER.debug("shutting down JMS consumer thread pool");
      _executorTestHelper.shutdownAndAwaitTermination(20, TimeUnit.SECONDS);
    }
    LogUtils.forceLogAtInfo(
        LOGGER, String.format("finalGroupIdToConsumerMap(%s)", _groupIdToProcessingConsumerMap));
    LogUtils.forceLogAtInfo(
        LOGGER,
        String.format("_messageRedistributionEvents(%s)", _messageRedistributionEvents));
  }

  /**
   * Loads and starts a Mule context from the test configuration, passing the in-VM broker URL as a
   * property, then sends the messages one by one through the VM send endpoint. Message i belongs
   * to group i % groups + 1 and has sequence number i. With 4 groups, message 6 is m(6,3), and
   * each group receives every fourth sequence number.
   */
  private void startJmsProducers(int inNumberOfMessages, int inNumberOfGroups)
      throws MuleException, InterruptedException, TimeoutException {
    //  set up the Mule context
    Properties muleContextProperties = new Properties();
    muleContextProperties.setProperty("esbBrokerUrl", ESBServerHelper.getESBVmBrokerURL());
    _muleTestContextManager = new MuleTestContextManager();
    _muleTestContextManager.loadMuleContextWithContext(
        null,
        muleContextProperties,
        "testdata/esb/jms/mule-message-distribution-tests-jms.xml");

    //  start Mule
    _muleTestContextManager.startMuleContext();

    //  send the messages through Mule
    _messagesSent = new ArrayList<>(inNumberOfMessages);
    for (int i = 0; i < inNumberOfMessages; i++) {
      Message message = new Message(String.valueOf(i % inNumberOfGroups + 1), i);
      // Recorded before sending, so the list holds every message attempted even if a later send
      // throws.
      _messagesSent.add(message);
      _muleTestContextManager.getMuleClient().send(VM_SEND_FLOW_ENDPOINT, message, null);
    }
  }

  /**
   * Does nothing if producers were never started; clearing the manager stops a repeated call from
   * stopping the context twice.
   */
  private void stopJmsProducers() throws InterruptedException, TimeoutException, MuleException {
    if (_muleTestContextManager == null) {
      return;
    }
    _muleTestContextManager.stopMuleContext();
    _muleTestContextManager = null;
  }

  /**
   * One completed processing of a message by a consumer, created only after its simulated work
   * finishes.
   */
  private interface IMessageReceivalEvent {
    @NotNull
    Message getMessage();

    @NotNull
    String getConsumerName(); // the consumer that received the message
  }

  /**
   * Serializable as the payload carried through Mule and JMS to the consumers.
   */
  private static class Message implements Serializable {
    private static final long serialVersionUID = 8387567645464826219L;

    Message(@NotNull String inGroupId, int inSequenceNumber) {
      _groupId = inGroupId;
      _sequenceNumber = inSequenceNumber;
    }

    @Override
    @NotNull
    public String toString() {
      // The text form, for example m(7,4), is also the key of the processing-consumer map.
      return String.format("m(%s,%s)", _sequenceNumber, _groupId);
    }

    @Override
    public int hashCode() {
      // Consistent with equals: equal messages share group id and sequence number, and so produce
      // the same sum.
      return _groupId.hashCode() + _sequenceNumber;
    }

    @Override
    public boolean equals(@Nullable Object inOther) {
      if (inOther == this) {
        return true;
      } else if (inOther == null) {
        return false;
      } else if (!(inOther instanceof Message)) {
        return false;
      }
      Message otherMessage = (Message) inOther;
      return _sequenceNumber == otherMessage._sequenceNumber
          && _groupId.equals(otherMessage._groupId);
    }

    int getSequenceNumber() {
      return _sequenceNumber;
    }

    @NotNull
    String getGroupId() {
      return _groupId;
    }

    @NotNull
    private final String _groupId; //  the message's group
    private final int _sequenceNumber; //  the sequence number of the message
  }

  /**
   * A message that one consumer started after a different consumer had started it earlier, as
   * detected in JmsConsumer.apply. The time is the offset in ms from consumer start.
   */
  private interface IMessageRedistributionEvent {
    @NotNull
    Message getMessage();

    @NotNull
    String getPriorConsumerName(); // the consumer that previously had the message

    @NotNull
    String getConsumerName(); // the consumer that now has the message

    long getTime();

    @NotNull
    String getGroupId();
  }

  private static final Logger LOGGER =
      Logger.getLogger(MuleJmsMessageDistributionSaTestSuite.class);
  /**
   * Message for hard failures meaning the test's own setup did not run, as opposed to collected
   * assertion failures.
   */
  private static final String TEST_INVARIANT_VIOLATED = "test invariant violated";
  /**
   * Endpoint the producers send to; the flow behind it comes from the loaded Mule configuration.
   */
  private static final String VM_SEND_FLOW_ENDPOINT = "vm://send-flow-endpoint";
  //  the consumers connect to the broker through a VM URL built from this name
  private static final String LOCAL_AMQ_BROKER_NAME = ESBServerHelper.getESBBrokerName();
  //  the queue into which send flow messages are delivered and from which consumers receive them
  private static final String TEST_JMS_QUEUE_NAME = "send-queue";
  /**
   * Classpath ActiveMQ configuration passed, with the generator, when starting the broker.
   */
  private static final String ESB_AMQ_ACTIVEMQ_XML_PATH = "esb/amq/activemq.xml";
  /**
   * Per-message time for group "2", and for group "4" once its slow phase ends; kept below the 500
   * ms slow threshold.
   */
  private static final long LEISURELY_CONSUMER_PROCESSING_MILLIS = 100;
  /**
   * Per-message time for group "4" during its slow phase; well above the 500 ms threshold.
   */
  private static final long SLOW_CONSUMER_PROCESSING_MILLIS = 10 * 1000; // 10 seconds
  /**
   * Allowance added per message when computing the wait deadline.
   */
  private static final long EXPECTED_CONSUMER_PROCESSING_OVERHEAD_TIME_MILLIS = 200;

  /**
   * 40 messages over 4 groups gives each group 10 messages, which matches the 10 passed to the
   * ordering check.
   */
  private static final int N_MESSAGES = 40;
  private static final int N_CONSUMERS = 4;
  private static final int N_GROUPS = 4;

  /**
   * Written as attributes of abortSlowAckConsumerStrategy. maxSlowDuration is the value that
   * deliverStandardMessagesToConsumers checks lies between the leisurely and slow processing
   * times.
   */
  private static final int STRATEGY_MAX_SLOW_DURATION = 500;
  private static final int STRATEGY_MAX_TIME_SINCE_LAST_ACK = 500;
  private static final int STRATEGY_MAX_SLOW_COUNT = 1;
  private static final int STRATEGY_CHECK_PERIOD = 100;
  private static final boolean STRATEGY_ABORT_CONNECTION = true;

  /**
   * Keys follow the ActiveMQ abortSlowAckConsumerStrategy property names; values are stringified
   * for XML attributes.
   */
  private static final Map<String, String> STRATEGY_MAP =
      ImmutableMap.of(
          "maxSlowDuration", String.valueOf(STRATEGY_MAX_SLOW_DURATION),
          "maxTimeSinceLastAck", String.valueOf(STRATEGY_MAX_TIME_SINCE_LAST_ACK),
          "maxSlowCount", String.valueOf(STRATEGY_MAX_SLOW_COUNT),
          "checkPeriod", String.valueOf(STRATEGY_CHECK_PERIOD),
          "abortConnection", String.valueOf(STRATEGY_ABORT_CONNECTION));

  /**
   * Broker configuration generator that appends a policy entry for the test queue, optionally with
   * the abort strategy.
   */
  private static class ESBActiveMQN4SlowStrategy extends ESBActiveMQN4 {
    ESBActiveMQN4SlowStrategy(boolean inUseSlowConsumerAckStrategy) {
      _useSlowConsumerAckStrategy = inUseSlowConsumerAckStrategy;
    }

    /**
     * Returns the superclass's policy entries followed by one for the test queue with producer
     * flow control and caching turned off, joined with CRLF. When the slow strategy is enabled,
     * slowConsumerStrategy and abortSlowAckConsumerStrategy elements, the latter carrying
     * STRATEGY_MAP as attributes, are begun inside that entry.
     */
    @Override
    protected String injectPolicyEntry() {
      final FluentXmlMarkupBuilder fluentXmlMarkupBuilder =
          new FluentXmlMarkupBuilder()
              .withValueOption("indent", "4")
              .begin(
                  "policyEntry",
                  ImmutableMap.of(
                      "queue", TEST_JMS_QUEUE_NAME,
                      "producerFlowControl", "false",
                      "useCache", "false"));
      if (_useSlowConsumerAckStrategy) {
        fluentXmlMarkupBuilder
            .begin("slowConsumerStrategy")
            .begin("abortSlowAckConsumerStrategy", STRATEGY_MAP );
      }
      Collection<String> amqA4PolicyConfiguration = new ArrayList<>(10);
      amqA4PolicyConfiguration.add(super.injectPolicyEntry());
      amqA4PolicyConfiguration.add(fluentXmlMarkupBuilder.toString());
      return StringUtils.join(amqA4PolicyConfiguration, "\r\n");
    }

    private final boolean _useSlowConsumerAckStrategy;
  }

  /**
   * Simulated worker invoked per received JMS message. It is an inner class because it writes to
   * the suite's shared map, its event collections and its calculator.
   */
  private class JmsConsumer implements Function<IJmsMessageData, Void> {

    JmsConsumer(@NotNull String inConsumerName, long inMinimumProcessingTimeMillis) {
      _consumerName = inConsumerName;
      _minimumProcessingTimeMillis = inMinimumProcessingTimeMillis;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("created(%s) for(%s)", super.toString(), _consumerName));
      }
    }

    @Override
    @NotNull
    public String toString() {
      // Summarizes distinct groups in first-seen order plus the raw per-message log, for the
      // final-state report.
      Collection<String> groupsProcessed = new LinkedHashSet<>(16);
      for (Map<String, Object> processedTaskInfo : _processedTasksInfo) {
        Object taskGroupId = processedTaskInfo.get(PROCESSED_TASK_INFO_ITEM_GROUPID);
        if (taskGroupId == null) {
          continue;
        }
        groupsProcessed.add(taskGroupId.toString());
      }
      return String.format(
          "%s processed(%s) groups(%s) across(%s) tasks(%s)",
          _consumerName,
          groupsProcessed.size(),
          groupsProcessed,
          _processedTasksInfo.size(),
          _processedTasksInfo);
    }

    /**
     * Records what was received and detects a message already started by another consumer. It then
     * sleeps for the simulated time and records a receive event, and always returns null.
     */
    @Override
    @Nullable
    public Void apply(@Nullable IJmsMessageData inJmsMessageData) {
      assert inJmsMessageData != null;
      long startProcessingTimeMillis = ArgoUtils.timeNowMillis();

      //  get the message payload
      Object payload = null;
      try {
        payload = inJmsMessageData.getPayload();
      } catch (IOException | JMSException e) {
        LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(e, "ignored"), e);
      }
      assert payload instanceof Message : String.format("received non-message payload(%s)", payload);
      Message message = (Message) payload;

      //  track the fact that we saw the message
      long startProcessingTimeOffsetMillis =
          startProcessingTimeMillis - _consumerStartTimeMillis;
      // The group id comes from the JMS data rather than the payload. It keys both the
      // processing-time lookup and the recorded events.
      String groupId = inJmsMessageData.getGroupId();
      assert groupId != null;
      _processedTasksInfo.add(
          ImmutableMap.of(
              PROCESSED_TASK_INFO_ITEM_GROUPID,
              groupId,
              PROCESSED_TASK_INFO_ITEM_TIME_OFFSET,
              startProcessingTimeOffsetMillis));

      // Atomically makes this consumer the latest processor of the message's text key. A different
      // prior value is recorded as a redistribution event; a repeat by the same consumer is not.
      String priorProcessingConsumer =
          _groupIdToProcessingConsumerMap.put(message.toString(), _consumerName);
      if (priorProcessingConsumer != null && !_consumerName.equals(priorProcessingConsumer)) {
        final String redistributionEventMessage =
            String.format(
                "at(%s) message(%s) redistributed from(%s) to(%s)",
                startProcessingTimeOffsetMillis,
                message,
                priorProcessingConsumer,
                _consumerName);
        LogUtils.forceLogAtInfo(LOGGER, redistributionEventMessage);
        _messageRedistributionEvents.add(
            new MuleJmsMessageDistributionSaTestSuite.IMessageRedistributionEvent() {
              @Override
              @NotNull
              public Message getMessage() {
                return message;
              }

              @Override
              @NotNull
              public String getPriorConsumerName() {
                return priorProcessingConsumer;
              }

              @Override
              @NotNull
              public String getConsumerName() {
                return _consumerName;
              }

              @Override
              public long getTime() {
                return startProcessingTimeOffsetMillis;
              }

              @Override
              @NotNull
              public String getGroupId() {
                return groupId;
              }

              @NotNull
              @Override
              public String toString() {
                return redistributionEventMessage;
              }
            });
      }

      //  process the message

      long groupIdProcessingTimeLong =
          _processintgTimesForGroupsCalculator.getCurrentProcessingTimeFor(groupId);
      // Example: group "4" early on gives 0 + 10000 ms, while group "1" gives 0 ms and is not
      // delayed at all.
      long totalConsumerProcessingTime = _minimumProcessingTimeMillis + groupIdProcessingTimeLong;
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(
            String.format(
                "%s waiting(%sms) for(%s)", _consumerName, totalConsumerProcessingTime, groupId));
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(
            String.format(
                "at(%s) %s start processing(groupId(%s), message(%s))",
                startProcessingTimeOffsetMillis, _consumerName, groupId, message));
      }
      try {
        // An interrupt cuts the sleep short and is only traced; the message still counts as
        // processed.
        Thread.sleep(totalConsumerProcessingTime);
      } catch (InterruptedException interruptedException) {
        ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
      }
      long endProcessingTimeMillis = ArgoUtils.timeNowMillis();
      long endProcessingTimeOffsetMillis =
          endProcessingTimeMillis - _consumerStartTimeMillis;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(
            String.format(
                "at(%s) %s end processing(groupId(%s), message(%s))",
                endProcessingTimeOffsetMillis, _consumerName, groupId, message));
      }

      // Added only after the sleep, so receive order reflects completion order, which the ordering
      // check relies on.
      _messageReceivalEvents.add(
          new MuleJmsMessageDistributionSaTestSuite.IMessageReceivalEvent() {
            @Override
            @NotNull
            public Message getMessage() {
              return message;
            }

            @Override
            @NotNull
            public String getConsumerName() {
              return _consumerName;
            }
          });
      return null;
    }

    private final String _consumerName;
    /**
     * Synchronized because apply and toString may run on different threads.
     */
    private final Collection<Map<String, Object>> _processedTasksInfo =
        Collections.synchronizedCollection(new ArrayList<>(4096));
    /**
     * Short keys keep the logged per-message maps compact.
     */
    private static final String PROCESSED_TASK_INFO_ITEM_GROUPID = "g";
    private static final String PROCESSED_TASK_INFO_ITEM_TIME_OFFSET = "t";
    private final long _minimumProcessingTimeMillis;
  }

  /**
   * Supplies each group's simulated processing time: groups "1" and "3" get 0, group "2" gets 100
   * ms and group "4" gets 10000 ms. Every lookup of a time above 500 ms advances a counter shared
   * by all callers. From the ninth such lookup on, group "4" drops to 100 ms, so its slow phase
   * covers eight lookups in total, from consumers and from the wait calculation.
   */
  static class ProcessintgTimesForGroupsCalculator {
    long getCurrentProcessingTimeFor(@NotNull String inGroupId) {
      Long time = _groupidToProcessingTimes.get(inGroupId);
      if (time == null) {
        return 0;
      } else if (time > STRATEGY_MAX_SLOW_DURATION) {
        if (_counter.incrementAndGet() > 8) {
          return LEISURELY_CONSUMER_PROCESSING_MILLIS;
        }
      }
      return time;
    }

    private final Map<String, Long> _groupidToProcessingTimes =
        ImmutableMap.of(
            "2", LEISURELY_CONSUMER_PROCESSING_MILLIS,
            "4", SLOW_CONSUMER_PROCESSING_MILLIS);
    private final AtomicInteger _counter = new AtomicInteger();
  }

  /**
   * One calculator per test instance, and JUnit 3 creates a new instance per test method, so the
   * counter restarts for each test.
   */
  private final ProcessintgTimesForGroupsCalculator _processintgTimesForGroupsCalculator =
      new ProcessintgTimesForGroupsCalculator();
  private final MuleTestJmsBrokerManager _muleTestJmsBrokerManager =
      new MuleTestJmsBrokerManager();
  /**
   * Gathers failures during a test without throwing; they are raised in tearDown.
   */
  private final AssertionCollector _assertionCollector = new AssertionCollector();
  private ForwardingJmsPollingTask[] _runningTasks;
  private JmsConsumer[] _jmsConsumers;
  private ExecutorTestHelper _executorTestHelper;
  private MuleTestContextManager _muleTestContextManager;
  /**
   * Base for every offset that consumers log and record.
   */
  private long _consumerStartTimeMillis;
  /**
   * Maps a message's text, for example m(7,4), to the consumer that most recently started it.
   */
  private ConcurrentMap<String, String> _groupIdToProcessingConsumerMap;
  /**
   * Appended by consumer threads; the redistribution assertions and the exactly-once check read
   * it.
   */
  private Collection<MuleJmsMessageDistributionSaTestSuite.IMessageRedistributionEvent>
      _messageRedistributionEvents;
  private Collection<MuleJmsMessageDistributionSaTestSuite.IMessageReceivalEvent>
      _messageReceivalEvents;
  /**
   * Every message the producers sent, in send order; the expected set for the exactly-once check.
   */
  private Collection<MuleJmsMessageDistributionSaTestSuite.Message> _messagesSent;
}
