package com.talbero.control.esb;

import com.talbero.control.esb.api.IJmsBrokerAdapter;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.IProcessingStateTracker;
import com.talbero.control.util.ProcessingStateTimer;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.IServerContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Polling task to fetch messages from a single JMS queue of a single JMS server end-point. Messages are fetched from the broker over this task's 'connection-id/endpoint'
 * and turned into messages for the ESB. These messages are then forwarded in 'processed order' by using the input
 * {@link #_messageDataForwarder} passed at construction time.
 */
public class ForwardingJmsPollingTask implements Runnable, IProcessingStateTracker {

  /**
   * ctor.
   * @param inMessageDataForwarder a sink to collect messages extracted from this thread for forwarding them to the ESB.
   * @param inConnectionId application-defined name for the connection. This name should identify the broker instance from which messages will
   * be read.
   * @param inQueueName the name of the queue from which messages will be fetched.
   * @param inJmsBrokerAdapter adapter.
   * @param inTransacted Should we receive messages transactionally?
   */
  public ForwardingJmsPollingTask(
          @NotNull final Function<IJmsMessageData, Void> inMessageDataForwarder,
          @NotNull final String inConnectionId,
          @NotNull final String inQueueName,
          @NotNull final IJmsBrokerAdapter inJmsBrokerAdapter,
          final boolean inTransacted,
          final int inBatchSize,
          final boolean inWaitForSystemReady) {

    _messageDataForwarder = inMessageDataForwarder;
    _processingStateTimer = new ProcessingStateTimer();
    _connectionId = inConnectionId;
    _consumerStateLock = new ReentrantLock();
    _queueName = inQueueName;
    _jmsBrokerAdapter = inJmsBrokerAdapter;
    _transacted = inTransacted;
    _batchSize = inBatchSize;
    _waitForSystemReady = inWaitForSystemReady;
  }

  @Override
  public String toString() {
    return getDescription();
  }

  @SuppressWarnings("WeakerAccess")
  @NotNull
  public ProcessingStateTimer getProcessingStateTimer() {
    return _processingStateTimer;
  }

  @SuppressWarnings("WeakerAccess")
  @NotNull
  public String getConnectionId() {
    return _connectionId;
  }

  @Override
  public void signalState(@NotNull final String inState) {
    _processingStateTimer.signalState(inState);
  }

  @Override
  public void run() {
    LogUtils.forceLogAtDebug(LOGGER, String.format("starting(%s)", getDescription()));
    try {
      innerRun();
    }
    finally {
      LogUtils.forceLogAtDebug(LOGGER, String.format("stopped(%s)", getDescription()));
    }
  }

  /**
   * To be called by external managers to signal for this task to stop processing messages. Note: the currently active JMS MessageConsumer will be closed
   * and will, as a consequence, trigger the exit of the current wait for incoming messages. The polling loop will not start over.
   */
  public void stop() {
    LogUtils.forceLogAtDebug(LOGGER, String.format("signaling stop(%s)", getDescription()));
    _consumerStateLock.lock();
    try {
      // Setting the flag and closing the consumer under the same lock used by
      // createNewConsumerMaybeNull means no consumer can be created after stop. Closing the
      // consumer makes the blocked receive() return null.
      _stop = true;
      closeConsumer();
    }
    finally {
      _consumerStateLock.unlock();
    }
  }

  @NotNull
  public String getDescription() {
    return String.format("%s(%s)", getConnectionId(), getProcessingStateTimer());
  }

  /**
   * @param inConnection to be silently closed (if not NULL).
   */
  private static void closeConnection(@Nullable Connection inConnection) {
    if (inConnection == null) {
      return;
    }
    try {
      // Each step traces and ignores its own failure, so close() is still attempted if stop()
      // fails.
      inConnection.stop();
    }
    catch (JMSException jmsException) {
      ExceptionUtils.traceIgnoredException(LOGGER, jmsException);
    }
    try {
      inConnection.close();
    }
    catch (JMSException jmsException) {
      ExceptionUtils.traceIgnoredException(LOGGER, jmsException);
    }
  }

  /**
   * @param inSession to be silently closed (if not NULL).
   */
  private static void closeSession(@Nullable Session inSession) {
    if (inSession == null) {
      return;
    }
    try {
      inSession.close();
    }
    catch (JMSException jmsException) {
      ExceptionUtils.traceIgnoredException(LOGGER, jmsException);
    }
  }

  private static void waitForSystemReady(@SuppressWarnings("SameParameterValue") @NotNull String inConnectionId) {
    LogUtils.forceLogAtInfo(LOGGER, "waiting for system to fully initialize");
    final IServerContext application = (IServerContext) PortalApplicationContext.getBean("serverContext");
    // Polls every SYSTEMREADY_POLLWAIT_MILLIS (5 s) until the server is active.
    while (!application.isServerActive()) {
      try {
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("connection(%s) waiting for the server to be fully initialized...", inConnectionId));
        }
        //noinspection BusyWait
        Thread.sleep(SYSTEMREADY_POLLWAIT_MILLIS);
      }
      catch (InterruptedException ignore) {
        LOGGER.error("thread was interrupted while waiting for system ready");
        // Restoring the interrupt flag lets innerRun see it on its first loop check and exit
        // without connecting.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private void innerRun() {
    ConnectionFactory connectionFactory = _jmsBrokerAdapter.getConnectionFactory();

    signalState(STATE_INITIALIZE);

    if (_waitForSystemReady) {
      waitForSystemReady(_connectionId);
    }

    Connection connection = null;
    Session session = null;
    long increment = 0;
    // Each pass builds a new connection, session and consumer. A JMSException ends the pass, and
    // the loop reconnects until stop or interrupt.
    while (!_stop) {
      if (Thread.currentThread().isInterrupted()) {
        LOGGER.error("thread unexpectedly interrupted; leaving");
        break;
      }
      try {
        LogUtils.forceLogAtDebug(LOGGER, String.format("connecting(%s)", getDescription()));
        signalState(STATE_MANAGECONNECTION);
        connection = connectionFactory.createConnection();
        // The counter makes each reconnect use a distinct client ID, e.g. suffixes _0, _1, _2 for
        // successive connections.
        connection.setClientID(String.format("%s_%s_%s", getClass().getSimpleName(), _connectionId, increment++));
        connection.start();
        // A transacted session is committed or rolled back per batch in pumpMessagesForSession.
        // Otherwise messages are acknowledged on receipt.
        session = connection.createSession(_transacted, _transacted?Session.SESSION_TRANSACTED:Session.AUTO_ACKNOWLEDGE);

        //This does not return until the thread running this task is to stop
        pumpMessagesForSession(session);
        // Reached only after a stop. Continuing re-checks _stop, and the finally block still
        // releases the resources.
        continue;
      }
      catch (JMSException jmsException) {
        //the connection should no longer be used.  discard, refresh, and attempt to continue.
        LogUtils.forceLogAtDebug(LOGGER, ExceptionUtils.getCaughtThrowableMessage(jmsException, "discarding connection"));
        // If anything pending... just rollback unsuccessful messages are already rolledback
        // some messages may already be committed and this here will have no effect.
        rollbackTransactionForSession(session);
      }
      finally {
        //Discard all resources and loop-again until signaled to stop
        closeConsumer();
        closeSession(session);
        closeConnection(connection);
      }
    }
  }

  private void rollbackTransactionForSession(@Nullable Session inSession) {
    // Non-transacted sessions have nothing to roll back.
    if (!_transacted || inSession == null) {
      return;
    }
    try {
      inSession.rollback();
    }
    catch (JMSException jmsException) {
      ExceptionUtils.traceIgnoredException(LOGGER, jmsException);
    }
  }

  private void closeConsumer() {
    // Re-entrant, so stop() can call this while already holding the lock.
    _consumerStateLock.lock();
    try {
      if (_consumer != null) {
        _consumer.close();
      }
    }
    catch (JMSException jmsException) {
      ExceptionUtils.traceIgnoredException(LOGGER, jmsException);
    }
    finally {
      // Cleared even when close() fails, so the consumer is never reused after a close attempt.
      _consumer = null;
      _consumerStateLock.unlock();
    }
  }

  /**
   * Creates a new MessageConsumer associated with the incoming session unless this task has been signaled to stop.
   * If this task has indeed stopped, then it this method will return NULL without creating any MessageConsumer at all.
   *
   * @param inSession from which we attempt to consume JMS messages.
   * @return a new MessageConsumer or NULL if this task was signaled to stop.
   * @throws JMSException if our attempt to create a new consumer failed.
   */
  @Nullable
  private MessageConsumer createNewConsumerMaybeNull(@NotNull final Session inSession) throws JMSException {
    _consumerStateLock.lock();
    try {
      if (_stop) {
        return null;
      }
      _consumer = inSession.createConsumer(inSession.createQueue(_queueName));
      return _consumer;
    }
    finally {
      _consumerStateLock.unlock();
    }
  }

  private void pumpMessagesForSession(@NotNull final Session inSession) throws JMSException {
    MessageConsumer consumer = createNewConsumerMaybeNull(inSession);

    while (consumer != null) {
      // Keyed by JMS message ID, so a repeated ID replaces the earlier future and only the later
      // one is awaited.
      Map<String, SimpleFuture<Boolean>> futures = new HashMap<String, SimpleFuture<Boolean>>(2);
      // Read once per batch, so setBatchSize takes effect at the next batch. A value of zero or
      // less receives nothing and settles an empty batch each pass.
      int batchSize = _batchSize;
      try {
        for (int i = 0; i < batchSize; i++) {
          Message message;
          try {
            signalState(STATE_AWAITMESSAGE);
            // Blocks with no timeout. Returns null once the consumer is closed, e.g. by stop().
            message = consumer.receive();

            signalState(STATE_PROCESSMESSAGE);
          }
          catch (javax.jms.IllegalStateException illegalStateException) {
            signalState(STATE_HANDLEEXCEPTION);
            ExceptionUtils.traceIgnoredException(LOGGER, illegalStateException);

            // Here any reference we have on previous broker is worthless recreate connection.
            closeConsumer();
            // The failed receive still counts toward the batch size, because continue advances i.
            consumer = createNewConsumerMaybeNull(inSession);
            if (consumer == null) {
              break;
            }
            continue;
          }
          // Ends the batch early. Messages already received are still settled below.
          if (message == null) {
            LOGGER.trace("null message received from JMS (consumer closed?)");
            // if is interrupted then we were scheduled to stop so we finish with nice goodbyes
            // no other batch will be received but current one needs to be committed below
            break;
          }

          //TODO IJmsMessageData should inherit from an interface, 'IEcsMessageFormat', that is part of the mule->rest system contract

          signalState(STATE_DELIVERMESSAGE);
          String messageID = message.getJMSMessageID();
          if (message.getJMSRedelivered()) {
            String groupId = message.getStringProperty("JMSXGroupID");
            LOGGER.debug("Message is redelivered [id= " + messageID + " group=" + groupId + "]");
          }
          Boolean txAware = (Boolean) message.getBooleanProperty("txAware");
          if (txAware == null) {
            txAware = Boolean.FALSE;
          }
          SimpleFuture<Boolean> successFuture = new SimpleFuture<Boolean>();
          futures.put(messageID, successFuture);
          Map<String, Object> props;
          // Only tx-aware messages on a transacted session hand their future downstream under
          // "txSuccess" to be completed. All others are marked successful once forwarded.
          if (_transacted && txAware) {
            props = Collections.singletonMap("txSuccess", (Object) successFuture);
          } else {
            props = Collections.emptyMap();
          }
          IJmsMessageData jmsMessageData = createJmsMessageData(message, props);
          // The forwarder's return value is not used. Success is reported only through the
          // futures.
          _messageDataForwarder.apply(jmsMessageData);
          if (!(_transacted && txAware)) {
            successFuture.setValue(Boolean.TRUE);
          }

        }
      }
      catch (Throwable e) {
        // When delivery fails mid-batch, the messages already forwarded are still committed or
        // rolled back before the failure is rethrown. A JMSException rethrown here makes innerRun
        // reconnect.
        Boolean success = Boolean.TRUE;
        for (Map.Entry<String, SimpleFuture<Boolean>> entry : futures.entrySet()) {
          SimpleFuture<Boolean> future = entry.getValue();
          if (Boolean.TRUE.equals(success)) {
            try {
              success = future.getValue(SUCCESS_TIMEOUT, TimeUnit.SECONDS);
            }
            catch (BizFailure e1) {
              LOGGER.error("Failed to get success signal for message " + entry.getKey() + " error: " + e1.getMessage());
              success = Boolean.FALSE;
            }
          }
        }
        if (_transacted) {
          if (Boolean.TRUE.equals(success)) {
            inSession.commit();
          } else {
            LOGGER.error("Message processing unsuccessful; rolling back JMS transaction " + futures.size() + "  messages");
            inSession.rollback();
          }
        }
        throw e;
      }

      Boolean success = Boolean.TRUE;
      // Stops awaiting after the first non-TRUE result. Each future waits up to SUCCESS_TIMEOUT
      // seconds, so a batch of 5 slow messages can block for 50 s. A null result or a BizFailure
      // counts as failure.
      for (Map.Entry<String, SimpleFuture<Boolean>> entry : futures.entrySet()) {
        SimpleFuture<Boolean> future = entry.getValue();
        if (Boolean.TRUE.equals(success)) {
          try {
            success = future.getValue(SUCCESS_TIMEOUT, TimeUnit.SECONDS);
          }
          catch (BizFailure e) {
            LOGGER.error("Failed to get success signal for message " + entry.getKey() + " error: " + e.getMessage());
            success = Boolean.FALSE;
          }
        }
      }
      if (_transacted) {
        if (Boolean.TRUE.equals(success)) {
          // The whole batch is committed or rolled back together.
          inSession.commit();
        } else {
          LOGGER.error("Message processing unsuccessful; rolling back JMS transaction " + futures.size() + "  messages");
          inSession.rollback();
        }
      }
    }
  }

  public int getBatchSize() {
    return _batchSize;
  }

  public void setBatchSize(int inSize) {
    _batchSize = inSize;
  }

  @NotNull
  private IJmsMessageData createJmsMessageData(@NotNull final Message inMessage, @Nullable final Map<String, Object> inProperties) {
    return new IJmsMessageData() {
      @Nullable
      @Override
      public Object getPayload() throws IOException, JMSException {
        return _jmsBrokerAdapter.getMessagePayload(inMessage);
      }

      @Nullable
      @Override
      public Map<String, Object> getProperties() throws IOException {
        // The adapter's map is extended in place. Entries in inProperties, such as "txSuccess",
        // overwrite keys of the same name.
        Map<String, Object> messageProperties = _jmsBrokerAdapter.getEsbPropertiesFromMessage(inMessage);
        if (inProperties != null) {
          messageProperties.putAll(inProperties);
        }
        return messageProperties;
      }

      @Nullable
      @Override
      public String getGroupId() {
        return _jmsBrokerAdapter.getGroupId(inMessage);
      }
    };
  }

  private static final Logger LOGGER = Logger.getLogger(ForwardingJmsPollingTask.class);

  public static final String STATE_INITIALIZE = "initialization";
  public static final String STATE_AWAITMESSAGE = "awaitMessage";
  public static final String STATE_PROCESSMESSAGE = "processMessage";
  public static final String STATE_DELIVERMESSAGE = "deliverMessage";
  public static final String STATE_HANDLEEXCEPTION = "handleException";
  public static final String STATE_MANAGECONNECTION = "manageConnection";

  /**
   * Polling wait time before retesting for the system-ready state.
   */
  private static final long SYSTEMREADY_POLLWAIT_MILLIS = 5000;
  /**
   * Seconds to wait for each message's success future.
   */
  private static final long SUCCESS_TIMEOUT = 10;


  @NotNull
  private final Function<IJmsMessageData, Void> _messageDataForwarder;
  @NotNull
  private final ProcessingStateTimer _processingStateTimer;
  @NotNull
  private final String _connectionId;
  @NotNull
  private final Lock _consumerStateLock;
  @NotNull
  private final String _queueName;
  @NotNull
  private final IJmsBrokerAdapter _jmsBrokerAdapter;
  private final boolean _transacted;
  /**
   * Volatile so a setBatchSize call from another thread is seen by the polling thread.
   */
  private volatile int _batchSize;
  /**
   * Used in standard environments where this pumping task is running within a webapp deployed and activated within a fully configured server.
   */
  private final boolean _waitForSystemReady;

  /**
   * Read and written only while holding _consumerStateLock.
   */
  private MessageConsumer _consumer;
  /**
   * Volatile because innerRun checks it without taking the lock.
   */
  private volatile boolean _stop;

}
