/*
 * Stands in for a JMS Session in tests. Only queue lookup, single-argument consumer creation, the
 * transacted and acknowledge-mode getters, and commit, rollback and close do any work; every other
 * operation throws UnsupportedOperationException. Queues come from the function given to the
 * constructor, looked up by name, so that function decides whether equal names share one queue
 * instance. Commit, rollback and close each log at trace level and then report a SessionEvent to
 * the optional callback, which lets a test see how the session ended.
 */
package com.talbero.control.esb.jms;

import com.google.common.base.Function;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.esb.listeners.callback.EventCallback;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link Session} implementation for testing.  This implementation understands
 * {@link Queue} instances <i>only</i>.
 */
public class MockJmsSession implements Session {

  /**
   * Stores its arguments as given. The transacted flag and acknowledge mode are only reported back
   * by the getters and change no behaviour here. A null callback means session events are dropped.
   */
  public MockJmsSession(
    boolean inTransacted,
    int inAcknowledgeMode,
    @NotNull Function<String, MockJmsBlockingQueue> inMockJmsBlockingQueueFunction,
    @Nullable EventCallback inSessionCallback) {
    _mockJmsBlockingQueueFunction = inMockJmsBlockingQueueFunction;
    _transacted = inTransacted;
    _acknowledgeMode = inAcknowledgeMode;
    _sessionCallback = inSessionCallback;
    // The guard skips the String.format work when trace logging is off.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format(
        "%s created(transacted(%s),acknowledgeMode(%s),mockJmsBlockingQueueFunction(%s))",
        this.toString(), _transacted, _acknowledgeMode, _mockJmsBlockingQueueFunction));
    }
  }

  @Override
  public BytesMessage createBytesMessage() throws JMSException {
    // The unsupported operations throw the unchecked UnsupportedOperationException rather than
    // JMSException, so callers that catch only JMSException will not catch it.
    throw new UnsupportedOperationException();
  }

  @Override
  public MapMessage createMapMessage() throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Message createMessage() throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public ObjectMessage createObjectMessage() throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public ObjectMessage createObjectMessage(Serializable inSerializable) throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public StreamMessage createStreamMessage() throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public TextMessage createTextMessage() throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public TextMessage createTextMessage(String inMsg) throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getTransacted() throws JMSException {
    // Returns the constructor value. Commit and rollback behave the same whether it is true or
    // false.
    return _transacted;
  }

  @Override
  public int getAcknowledgeMode() throws JMSException {
    return _acknowledgeMode;
  }

  @Override
  public void commit() throws JMSException {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("%s committing", this.toString()));
    }
    // Touches no queue. Apart from logging, its only effect is the COMMIT event sent to the
    // callback.
    notifySessionEvent(SessionEvent.COMMIT);
  }

  @Override
  public void rollback() throws JMSException {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("%s rolling back", this.toString()));
    }
    notifySessionEvent(SessionEvent.ROLLBACK);
  }

  @Override
  public void close() throws JMSException {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("%s closing", this.toString()));
    }
    // No closed flag is kept, so the session keeps working after close. A second close sends a
    // second CLOSED event.
    notifySessionEvent(SessionEvent.CLOSED);
  }

  @Override
  public void recover() throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public MessageListener getMessageListener() throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setMessageListener(MessageListener inMessageListener) throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void run() {
    throw new UnsupportedOperationException();
  }

  @Override
  public MessageProducer createProducer(Destination inDestination) throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public MessageConsumer createConsumer(Destination inDestination) throws JMSException {
    // Each call builds a new consumer for the given destination. The destination is not checked
    // here to be a queue.
    return new MockJmsMessageConsumer(inDestination);
  }

  @Override
  public MessageConsumer createConsumer(
    Destination inDestination, String inMessageSelector) throws
    JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public MessageConsumer createConsumer(
    Destination inDestination, String inMessageSelector, boolean inNoLocal) throws
    JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Queue createQueue(String inQueueName) throws JMSException {
    // Delegates to the name function and casts the result, so the returned MockJmsBlockingQueue
    // must also implement Queue or a ClassCastException follows. A null from the function is
    // returned as null.
    return (Queue) _mockJmsBlockingQueueFunction.apply(inQueueName);
  }

  @Override
  public Topic createTopic(String inTopicName) throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public TopicSubscriber createDurableSubscriber(Topic inTopic, String inSubscriptionName) throws
    JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public TopicSubscriber createDurableSubscriber(
    Topic inTopic, String inSubscriptionName, String inMessageSelector, boolean inNoLocal) throws
    JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public QueueBrowser createBrowser(Queue inQueue) throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public QueueBrowser createBrowser(Queue inQueue, String inMessageSelector) throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public TemporaryQueue createTemporaryQueue() throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public TemporaryTopic createTemporaryTopic() throws JMSException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unsubscribe(String inSubscriptionName) throws JMSException {
    throw new UnsupportedOperationException();
  }

  /**
   * Values passed to the callback, one per call to commit, close or rollback.
   */
  public enum SessionEvent {
    COMMIT,
    CLOSED,
    ROLLBACK
  }

  private void notifySessionEvent(@NotNull final SessionEvent inSessionEvent) {
    // With no callback, commit, rollback and close do nothing beyond logging.
    if (_sessionCallback == null) {
      return;
    }
    // A callback failure is traced as ignored and logged at error, but not rethrown, so commit,
    // rollback and close still return normally. Errors that are not Exceptions still propagate.
    try {
      _sessionCallback.eventReceived(inSessionEvent);
    } catch (Exception e) {
      ExceptionUtils.traceIgnoredException(LOGGER, e);
      LOGGER.error(e);
    }
  }

  private final boolean _transacted;
  private final int _acknowledgeMode;
  private final Function<String, MockJmsBlockingQueue> _mockJmsBlockingQueueFunction;
  private final EventCallback _sessionCallback;
  private static final Logger LOGGER = Logger.getLogger(MockJmsSession.class);
}
