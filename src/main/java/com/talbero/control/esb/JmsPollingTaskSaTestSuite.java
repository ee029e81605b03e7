/*
 * Runs a JmsPollingTask on its own thread against a mock broker whose queues live in an in-memory
 * map keyed by name, then offers mocked JMS messages and checks how the session ends. Each test
 * builds the task through a getTestJmsPollingTask overload, starts a Thread, sends messages with
 * sendMessageToQueue, and finishes by calling stop and then joining. The test and the broker
 * adapter see the same queue because both resolve names through _mockJmsBlockingQueueFunction. A
 * session callback completes a SimpleFuture on COMMIT or ROLLBACK. In the ACCEPT and REJECT cases
 * the test also completes the "txSuccess" future that the mocked ESB client captured.
 */
package com.talbero.control.esb;

import com.google.common.base.Function;
import com.talbero.control.business.atoms.TestEsbConfigurationTypeEnum;
import com.talbero.control.esb.api.IJmsBrokerAdapter;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.control.esb.jms.MockJmsBlockingQueue;
import com.talbero.control.esb.jms.MockJmsBrokerAdapter;
import com.talbero.control.esb.jms.MockJmsSession;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.listeners.callback.EventCallback;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests for {@link JmsPollingTask}.
 */
public class JmsPollingTaskSaTestSuite extends BaseTestCase {

  /**
   * Constructor
   *
   * @param inTestName a label for the test.
   */
  public JmsPollingTaskSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * The task is stopped right after it starts, so it must react to stop even when no message has
   * arrived; join with a timeout returns after at most MAX_WAIT_FOR_STOP_MILLIS whether or not the
   * thread has ended.
   */
  public void testStartAndStop() throws InterruptedException {
    final JmsPollingTask jmsPollingTask = getTestJmsPollingTask(
        new MockJmsBrokerAdapter(_mockJmsBlockingQueueFunction),
        new MockEsbClient(),
        false);
    final Thread jmsPollingThread = new Thread(jmsPollingTask);
    jmsPollingThread.start();
    jmsPollingTask.stop();
    jmsPollingThread.join(MAX_WAIT_FOR_STOP_MILLIS);
  }

  public void testSendMessage() throws InterruptedException, JMSException {
    final MockJmsBrokerAdapter jmsBrokerAdapter = new MockJmsBrokerAdapter(_mockJmsBlockingQueueFunction);
    final JmsPollingTask jmsPollingTask = getTestJmsPollingTask(
        jmsBrokerAdapter,
        new MockEsbClient(),
        false);
    final Thread jmsPollingThread = new Thread(jmsPollingTask);
    jmsPollingThread.start();
    // Each of the five rounds offers one text and one object message, none txAware, so ten
    // messages reach JMS_QUEUE_NAME.
    for (int i = 0; i < 5; i++) {
      LogUtils.forceLogAtDebug(LOGGER, "sending message");
      final TextMessage textMessage = getMockTextMessage("hello there", false);
      sendMessageToQueue(textMessage, JMS_QUEUE_NAME);
      final ObjectMessage objectMessage = getMockObjectMessage("hello hi", false);
      sendMessageToQueue(objectMessage, JMS_QUEUE_NAME);
    }

    // This gives the polling thread up to five seconds to drain the queue before stop; nothing
    // here asserts on what was processed.
    Thread.sleep(MAX_PROGRESSION_STEP_DELAY_MILLIS);

    //TODO verify messages processed
    jmsPollingTask.stop();
    jmsPollingThread.join(MAX_WAIT_FOR_STOP_MILLIS);
  }

  /**
   * controls->rm TX unaware case
   */
  public void testSendMessageTxUnaware() throws JMSException, InterruptedException {
    // Set only by the session callback below when the mock session reports COMMIT; getValue later
    // waits up to five seconds for it.
    final SimpleFuture<Boolean> expected = new SimpleFuture<Boolean>();
    final MockJmsBrokerAdapter jmsBrokerAdapter = new MockJmsBrokerAdapter(_mockJmsBlockingQueueFunction);
    jmsBrokerAdapter.setSessionCallback(new EventCallback() {
      @Override
      public void eventReceived(Object inEvent) throws Exception {
        if (MockJmsSession.SessionEvent.COMMIT.equals(inEvent)) {
          expected.setValue(Boolean.TRUE);
        }
      }
    });
    // The task is transacted, but the message below is not txAware, so the commit is expected
    // without completing any ESB future.
    final JmsPollingTask jmsPollingTask = getTestJmsPollingTask(
        jmsBrokerAdapter,
        new MockEsbClient(),
        true
    );
    final Thread jmsPollingThread = new Thread(jmsPollingTask);
    jmsPollingThread.start();

    LogUtils.forceLogAtDebug(LOGGER, "sending message");
    final TextMessage textMessage = getMockTextMessage("hello there", false);
    sendMessageToQueue(textMessage, JMS_QUEUE_NAME);
    assertTrue("Expected commit", expected.getValue(5L, TimeUnit.SECONDS));

    //TODO verify messages processed
    jmsPollingTask.stop();
    jmsPollingThread.join(MAX_WAIT_FOR_STOP_MILLIS);
  }

  // controls->n4 TX-aware REJECT case

  public void testSendMessageTxAwareTimeout() throws JMSException, InterruptedException {
    final SimpleFuture<Boolean> expected = new SimpleFuture<Boolean>();
    final MockJmsBrokerAdapter jmsBrokerAdapter = new MockJmsBrokerAdapter(_mockJmsBlockingQueueFunction);
    jmsBrokerAdapter.setSessionCallback(new EventCallback() {
      @Override
      public void eventReceived(Object inEvent) throws Exception {
        if (MockJmsSession.SessionEvent.ROLLBACK.equals(inEvent)) {
          expected.setValue(Boolean.TRUE);
        }
      }
    });
    final JmsPollingTask jmsPollingTask = getTestJmsPollingTask(
        jmsBrokerAdapter,
        new MockEsbClient(),
        true
    );
    final Thread jmsPollingThread = new Thread(jmsPollingTask);
    jmsPollingThread.start();

    LogUtils.forceLogAtDebug(LOGGER, "sending message");
    // This message is txAware, but no test code completes its outcome, so the test passes only if
    // the mock session reports ROLLBACK within 30 seconds.
    final TextMessage textMessage = getMockTextMessage("hello there", true);
    sendMessageToQueue(textMessage, JMS_QUEUE_NAME);
    assertTrue("Expected rollback", expected.getValue(30, TimeUnit.SECONDS));

    jmsPollingTask.stop();
    jmsPollingThread.join(MAX_WAIT_FOR_STOP_MILLIS);
  }

  // controls->n4 TX-aware ACCEPT/COMMIT case

  public void testSendMessageTxAwareSuccess() throws JMSException, InterruptedException {
    final SimpleFuture<Boolean> expected = new SimpleFuture<Boolean>();
    final MockJmsBrokerAdapter jmsBrokerAdapter = new MockJmsBrokerAdapter(_mockJmsBlockingQueueFunction);
    LogUtils.setLogLevel(JmsPollingTask.class, Level.TRACE);

    jmsBrokerAdapter.setSessionCallback(new EventCallback() {
      @Override
      public void eventReceived(Object inEvent) throws Exception {
        if (MockJmsSession.SessionEvent.COMMIT.equals(inEvent)) {
          expected.setValue(Boolean.TRUE);
        }
      }
    });

    // The EasyMock mock stays in record state until captureMessageProperties replays it, so it
    // must not be called before then.
    final MockEsbClient mockClient = EasyMock.createMock(MockEsbClient.class);

    final String defaultEsbEndpoint = "endpoint";
    // The processor shares the mock client and the "endpoint" value with the task, so its
    // sendSynchronousNotification calls reach the recorded expectation.
    final Function<IJmsMessageData, Boolean> processor = new EciJmsMuleProcessor(mockClient, defaultEsbEndpoint);

    final JmsPollingTask jmsPollingTask = getTestJmsPollingTask(
        jmsBrokerAdapter,
        mockClient,
        true,
        defaultEsbEndpoint,
        processor
    );
    final Thread jmsPollingThread = new Thread(jmsPollingTask);
    jmsPollingThread.start();

    final SimpleFuture<Boolean> future = this.sendMessageAndReturnFuture(mockClient);
    assertNotNull(future);
    // Completing the captured "txSuccess" future with TRUE is what leads the task to commit, which
    // the session callback turns into expected.
    future.setValue(Boolean.TRUE);

    assertTrue("Expected commit", expected.getValue(30, TimeUnit.SECONDS));

    jmsPollingTask.stop();
    jmsPollingThread.join(MAX_WAIT_FOR_STOP_MILLIS);
  }

  // controls->n4 TX-aware REJECT/ROLLBACK case

  public void testSendMessageTxAwareFailure() throws JMSException, InterruptedException {
    final SimpleFuture<Boolean> expected = new SimpleFuture<Boolean>();
    final MockJmsBrokerAdapter jmsBrokerAdapter = new MockJmsBrokerAdapter(_mockJmsBlockingQueueFunction);
    jmsBrokerAdapter.setSessionCallback(new EventCallback() {
      @Override
      public void eventReceived(Object inEvent) throws Exception {
        if (MockJmsSession.SessionEvent.ROLLBACK.equals(inEvent)) {
          expected.setValue(Boolean.TRUE);
        }
      }
    });

    final MockEsbClient mockClient = EasyMock.createMock(MockEsbClient.class);

    final String defaultEsbEndpoint = "endpoint";
    final Function<IJmsMessageData, Boolean> processor = new EciJmsMuleProcessor(mockClient, defaultEsbEndpoint);

    final JmsPollingTask jmsPollingTask = getTestJmsPollingTask(
        jmsBrokerAdapter,
        mockClient,
        true,
        defaultEsbEndpoint,
        processor
    );

    final Thread jmsPollingThread = new Thread(jmsPollingTask);
    jmsPollingThread.start();

    final SimpleFuture<Boolean> future = this.sendMessageAndReturnFuture(mockClient);
    assertNotNull(future);
    // Completing the future with FALSE leads to a rollback, which is the session event this test's
    // callback waits for.
    future.setValue(Boolean.FALSE);

    assertTrue("Expected commit", expected.getValue(30, TimeUnit.SECONDS));


    jmsPollingTask.stop();
    jmsPollingThread.join(MAX_WAIT_FOR_STOP_MILLIS);
  }

  /**
   * Order matters here: the expectation is recorded and the mock replayed before the message is
   * offered, so the polling thread never meets the mock in record state. After the offer, the
   * five-second sleep gives the task time to call sendSynchronousNotification, so the capture
   * holds a value before it is read.
   */
  private SimpleFuture<Boolean> sendMessageAndReturnFuture(final MockEsbClient inMockClient) throws JMSException, InterruptedException {
    LogUtils.forceLogAtDebug(LOGGER, "sending message");
    final TextMessage textMessage = getMockTextMessage("hello there", true);

    final Capture<Map> capturedProperties = captureMessageProperties(inMockClient);

    sendMessageToQueue(textMessage, JMS_QUEUE_NAME);

    Thread.sleep(MAX_PROGRESSION_STEP_DELAY_MILLIS);

    // The fourth argument of sendSynchronousNotification is a property map, and its "txSuccess"
    // entry is the future the test completes.
    return (SimpleFuture) capturedProperties.getValue().get("txSuccess");
  }

  private static Capture<Map> captureMessageProperties(final MockEsbClient inMockClient) {
    final Capture<Map> capture = new Capture<Map>();
    // Any arguments are accepted any number of times and null is returned, while the fourth
    // argument is captured; replay then switches the mock from recording to answering.
    EasyMock.expect(inMockClient.sendSynchronousNotification(
        EasyMock.anyObject(EsbConfigurationTypeEnum.class),
        EasyMock.anyString(),
        EasyMock.anyObject(),
        EasyMock.capture(capture))).andReturn(null).anyTimes();
    EasyMock.replay(inMockClient);
    return capture;
  }

  @NotNull
  private static JmsPollingTask getTestJmsPollingTask(
      @NotNull final IJmsBrokerAdapter inJmsBrokerAdapter,
      @NotNull final IESBClient inEsbClient,
      final boolean inTransacted) {
    // Passes a null endpoint and uses the constructor without a processor argument.
    return getTestJmsPollingTask(inJmsBrokerAdapter, inEsbClient, inTransacted, null);
  }

  @NotNull
  private static JmsPollingTask getTestJmsPollingTask(
      @NotNull final IJmsBrokerAdapter inJmsBrokerAdapter,
      @NotNull final IESBClient inEsbClient,
      final boolean inTransacted,
      @NotNull final String inDefaultEsbEndpoint) {
    // The eighth argument is false here; in JmsPollingThreadInitializer that position receives
    // _isWaitForSystemReady.
    return new JmsPollingTask(inJmsBrokerAdapter,
        JMS_QUEUE_NAME,
        "connectionId",
        inDefaultEsbEndpoint,
        inTransacted,
        TEST_ESBCONFIGURATIONTYPE,
        inEsbClient,
        false);
  }

  @NotNull
  private static JmsPollingTask getTestJmsPollingTask(
      @NotNull final IJmsBrokerAdapter inJmsBrokerAdapter,
      @NotNull final IESBClient inEsbClient,
      final boolean inTransacted,
      @NotNull final String inDefaultEsbEndpoint,
      final Function<IJmsMessageData, Boolean> inProcessor) {
    // Same as the overload above, plus the processor argument that the ACCEPT and REJECT tests
    // supply.
    return new JmsPollingTask(inJmsBrokerAdapter,
        JMS_QUEUE_NAME,
        "connectionId",
        inDefaultEsbEndpoint,
        inTransacted,
        TEST_ESBCONFIGURATIONTYPE,
        inEsbClient,
        false,
        inProcessor);
  }

  @NotNull
  private static TextMessage getMockTextMessage(@Nullable String inText, boolean inTxAware) throws JMSException {
    final TextMessage textMessage = EasyMock.createMock(TextMessage.class);
    // Each expectation allows any number of calls, so the task may read the text, the txAware
    // property, the id and the redelivery flag as often as it likes. Every mocked message has id
    // "ID" and is never marked redelivered.
    EasyMock.expect(textMessage.getText()).andReturn(inText).anyTimes();
    EasyMock.expect(textMessage.getBooleanProperty("txAware")).andReturn(inTxAware).anyTimes();
    EasyMock.expect(textMessage.getJMSMessageID()).andReturn("ID").anyTimes();
    EasyMock.expect(textMessage.getJMSRedelivered()).andReturn(false).anyTimes();
    EasyMock.replay(textMessage);
    return textMessage;
  }

  @NotNull
  private static ObjectMessage getMockObjectMessage(@Nullable Serializable inObject, boolean inTxAware) throws JMSException {
    final Capture capture = new Capture();
    final ObjectMessage objectMessage = EasyMock.createMock(ObjectMessage.class);
    // This mirrors getMockTextMessage, with getObject returning the given object in place of text.
    EasyMock.expect(objectMessage.getObject()).andReturn(inObject).anyTimes();
    EasyMock.expect(objectMessage.getBooleanProperty("txAware")).andReturn(inTxAware).anyTimes();
    EasyMock.expect(objectMessage.getJMSMessageID()).andReturn("ID").anyTimes();
    EasyMock.expect(objectMessage.getJMSRedelivered()).andReturn(false).anyTimes();
    EasyMock.replay(objectMessage);
    return objectMessage;
  }

  /**
   * Place an inbound message on the queue.
   *
   * @param inMessage   Message to offer
   * @param inQueueName the name of the queue to send the message to
   */
  private void sendMessageToQueue(@NotNull final Message inMessage, @NotNull final String inQueueName) {
    // This resolves the queue through the same function the mock broker adapter received, so the
    // offer lands on the queue the task polls.
    _mockJmsBlockingQueueFunction.apply(inQueueName).offer(inMessage);
  }

  private static final Logger LOGGER = Logger.getLogger(JmsPollingTaskSaTestSuite.class);
  public static final TestEsbConfigurationTypeEnum TEST_ESBCONFIGURATIONTYPE
      = new TestEsbConfigurationTypeEnum("TEST_ESBCONFIGURATIONTYPE");

  /**
   * Bounds the sleeps that let the polling thread progress; MAX_WAIT_FOR_STOP_MILLIS bounds each
   * join after stop.
   */
  private static final long MAX_PROGRESSION_STEP_DELAY_MILLIS = 5000;
  private static final long MAX_WAIT_FOR_STOP_MILLIS = 10000;
  private static final String JMS_QUEUE_NAME = "queueName";

//
// Test mock objects and factories
//

  private final ConcurrentMap<String, MockJmsBlockingQueue> _queueMap = new ConcurrentHashMap<String, MockJmsBlockingQueue>();
  private final Function<String, MockJmsBlockingQueue> _mockJmsBlockingQueueFunction = new Function<String, MockJmsBlockingQueue>() {
    @Override
    public MockJmsBlockingQueue apply(@NotNull final String inQueueName) {
      final MockJmsBlockingQueue newMockJmsBlockingQueue = new MockJmsBlockingQueue(inQueueName);
      // putIfAbsent keeps the first queue stored for a name. For example, the first
      // apply("queueName") stores Q1 and returns it. A later call builds Q2, gets Q1 back and
      // returns Q1, discarding Q2.
      final MockJmsBlockingQueue oldMockJmsBlockingQueue = _queueMap.putIfAbsent(inQueueName, newMockJmsBlockingQueue);
      return oldMockJmsBlockingQueue != null ? oldMockJmsBlockingQueue : newMockJmsBlockingQueue;
    }
  };
}
