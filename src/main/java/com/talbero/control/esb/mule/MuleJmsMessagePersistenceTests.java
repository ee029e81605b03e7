/*
 * Runs one side of a two-process JMS message check, chosen by the first command-line argument: a
 * receiver that starts a broker listening on TCP port 61200 and drains a BlockingQueue exposed as
 * the Mule client's receiverBuffer property, or a sender that pushes numbered messages through a
 * Mule endpoint. Each side starts its broker, waits for it, loads and starts a Mule context from
 * an XML file with a brokerUrl property, runs its send or receive loop, then stops the context and
 * the broker in that order. All waiting goes through waitForCondition, which polls a supplier
 * until it returns true or a deadline passes.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Preconditions;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.configuration.ESBConfigSnippetGenerator;
import com.talbero.framework.util.LogUtils;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleException;
import org.mule.module.client.MuleClient;
import org.springframework.core.io.ClassPathResource;

/**
 * Investigate sending of a large number of messages and receiving them in a separately started client.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "SameReturnValue", "MethodMayBeStatic", "ConstantConditions"})
public class MuleJmsMessagePersistenceTests {

  public static void main(
      @NotNull final String[] inArgs) throws Exception {

    // Only the first argument is read, as the role name; any further arguments are ignored.
    Preconditions.checkArgument(inArgs.length > 0, "no args");
    // An unknown role makes runClient throw IllegalArgumentException, which escapes main before
    // the final log line.
    new Client(inArgs[0]).runClient();
    LogUtils.forceLogAtInfo(LOGGER, "returning from main");
  }

  private static final Logger LOGGER = Logger.getLogger(MuleJmsMessagePersistenceTests.class);
  private static final String CLIENTTYPE_SENDER = "sender";
  private static final String CLIENTTYPE_RECEIVER = "receiver";

  // Used as the target count on both sides, so the receiver stops after as many messages as the
  // sender sends.
  private static final int MAX_MESSAGE_COUNT = 10000;

  private static final String JMSENDPOINT_SENDER = "tcp://0.0.0.0:61200";
  private static final String JMSENDPOINT_RECEIVER = "tcp://0.0.0.0:61200";
  // Wraps the same TCP address in a failover URL with exponential back-off disabled; only the
  // sender-failover role uses it.
  private static final String JMSENDPOINT_RECEIVER_WITH_FAILOVER =
      "failover:(tcp://0.0.0.0:61200)?useExponentialBackOff=false";

  // Accepted values of the command-line argument; ROLE_RECEIVER and CLIENTTYPE_RECEIVER hold the
  // same text.
  private static final String ROLE_RECEIVER = "receiver";
  private static final String ROLE_SENDER_DIRECT = "sender-direct";
  private static final String ROLE_SENDER_FAILOVER = "sender-failover";
  private static final String ROLE_SENDER_BROKER = "sender-broker";
  

  // Holds one role and its own context and broker managers, so each instance runs a single send or
  // receive cycle.
  private static class Client {

    private void runClient() throws Exception {
      if (ROLE_RECEIVER.equals(_clientType)) {
        doRecv();
      } else if (ROLE_SENDER_DIRECT.equals(_clientType)) {
        doSend(JMSENDPOINT_SENDER);
      } else if (ROLE_SENDER_FAILOVER.equals(_clientType)) {
        doSend(JMSENDPOINT_RECEIVER_WITH_FAILOVER);
      } else if (ROLE_SENDER_BROKER.equals(_clientType)) {
        doSend(getBrokerUrl(CLIENTTYPE_SENDER));
      } else {
        throw new IllegalArgumentException(String.format("unknown clientType(%s)", _clientType));
      }
    }

    private Client(@NotNull final String inClientType) {
      _clientType = inClientType;
    }

    private void doSend(@NotNull final String inBrokerUrl) throws Exception {
      // Configure the context
      Properties properties = new Properties();
      // The property set is passed to the Mule context factory along with the XML file, making the
      // broker URL available to that configuration.
      properties.setProperty("brokerUrl", inBrokerUrl);

      // ---- Start the broker
      startBroker(CLIENTTYPE_SENDER);

      // ---- Configure the context
      _muleTestContextManager.loadMuleContextWithContext(
          null,
          properties,
          "testdata/esb/jms/mule-jms-client-connection-tests-sender.xml");

      // ---- Start the context
      LogUtils.forceLogAtInfo(LOGGER, "starting the 'sender' Mule context...");
      _muleTestContextManager.startMuleContext();
      LogUtils.forceLogAtInfo(LOGGER, "sending messages");
      // Blocks until every message is sent, the context stops, a send fails, or the time limit
      // passes; each of these falls through to the shutdown steps.
      sendMessages(MAX_MESSAGE_COUNT);

      // ---- Stop the context
      LogUtils.forceLogAtInfo(LOGGER, "sending complete; stopping Mule context...");
      _muleTestContextManager.stopMuleContext();

      // ---- All done
      stopBroker();
    }

    private void doRecv() throws Exception {
      // Configure the context
      String receiverBrokerUrl = getBrokerUrl(CLIENTTYPE_RECEIVER);
      Properties properties = new Properties();
      properties.setProperty("brokerUrl", receiverBrokerUrl);

      // --------------- Start the broker
      startBroker(CLIENTTYPE_RECEIVER);

      // ---- Configure the context
      _muleTestContextManager.loadMuleContextWithContext(
          null,
          properties,
          "testdata/esb/jms/mule-jms-client-connection-tests-receiver.xml");

      // ---- Start the context
      LogUtils.forceLogAtInfo(LOGGER, "starting 'receiver' Mule context...");
      _muleTestContextManager.startMuleContext();

      // ---- Receive from the 'receiverBuffer' object
      LogUtils.forceLogAtInfo(LOGGER, "receiving messages");
      recvMessages(MAX_MESSAGE_COUNT);

      // ---- Stop the context
      LogUtils.forceLogAtInfo(LOGGER, "receiving complete; stopping Mule context...");
      _muleTestContextManager.stopMuleContext();

      // ---- All done
      stopBroker();
    }

    @NotNull
    private ESBConfigSnippetGenerator getEsbConfigSnippetGenerator(
        @NotNull final String inClientType) {

      return new ESBConfigSnippetGenerator() {
        @Override
        public String getXml(
            final String inType) {

          if (inClientType.equals(CLIENTTYPE_SENDER)) {
            if ("networks".equals(inType)) {
              return "<networkConnectors>\n" +
                  "    <networkConnector name=\"sender-to-receiver\" uri=\"static:(tcp://0.0.0.0:61200?keepAlive=true" +
                  "&amp;wireFormat.tightEncodingEnabled=false" +
                  "&amp;wireFormat.cacheEnabled=false" +
                  ")?useExponentialBackOff=false\">\n" +
                  "        <dynamicallyIncludedDestinations />\n" +
                  "    </networkConnector>\n" +
                  "</networkConnectors>\n";
            }
          } else if (inClientType.equals(CLIENTTYPE_RECEIVER)) {
            if ("transports".equals(inType)) {
              return "\n" +
                  "<transportConnectors>\n" +
                  "    <transportConnector name=\"openwire\" uri=\"tcp://0.0.0.0:61200\" />\n" +
                  "</transportConnectors>\n";
            }
          }
          return "";
        }

        public String getAttributeValue(
            final String inAttr) {

          if ("brokerName".equals(inAttr)) {
            return getBrokerName(inClientType);
          } else if ("dataDirectory".equals(inAttr)) {
            // Each role keeps its broker data in its own folder, for example <persistent working
            // dir>/esb/amq_sender, so two processes on one host do not share a store.
            return ESBServerHelper.getPersistentWorkingDirectory() + File.separator + "esb" + File.separator + "amq_" + inClientType;
          }

          return "";
        }
      };
    }

    @NotNull
    private String getBrokerUrl(@NotNull final String inClientType) {
      return "vm://" + getBrokerName(inClientType);
    }

    @NotNull
    private String getBrokerName(@NotNull final String inClientType) {
      return "broker-" + inClientType;
    }

    private void sendMessages(
        final int inMessageCount) throws InterruptedException, MuleException {

      // Shared with the lambda across calls, so the count survives each poll made by
      // waitForCondition.
      final LongAdder counter = new LongAdder();

      // This Supplier returns true when a message is processed and its post-condition is satisfied.
      final Supplier<Boolean> c = (() -> {
        MuleClient muleClient = _muleTestContextManager.getMuleClient();
        // Once the context is not started, the loop reports done rather than sending into a
        // stopped context.
        if (!muleClient.getMuleContext().isStarted()) {
          LogUtils.forceLogAtInfo(LOGGER, "sender is done since mule context is not started");
          return true;
        }
        counter.increment();
        // The counter is bumped first, so messages are numbered from 1, e.g. "hi there #1".
        String message = "hi there #" + counter.longValue();
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("sending(%s)", message));
        }
        try {
          muleClient.send("vm://send-flow-endpoint", message, null);

          LogUtils.forceLogAtInfo(LOGGER, String.format("sent(%s) as #%s", message, counter));
          // With inMessageCount 10000, message #10000 takes the else branch and ends the loop
          // without the one-second pause.
          if (counter.intValue() < inMessageCount) {
            Thread.sleep(1000L);
            return false;
          } else {
            LogUtils.forceLogAtInfo(LOGGER, "all messages sent");
            return true;
          }
        } catch (final MuleException | InterruptedException inE) {
          LOGGER.error("caught exception", inE);
          // A send failure ends the whole loop instead of retrying that message.
          return true;
        }
      });
      try {
        // The limit covers the 1 s pause per message plus 20 * 60 * 1000 ms (20 minutes). A timeout
        // is only logged, so doSend still goes on to stop the context and the broker.
        waitForCondition(c, 0L, inMessageCount * 1000L + 20 * 60 * 1000L);
        LogUtils.forceLogAtInfo(LOGGER, "message sender returned");
      } catch (final TimeoutException | InterruptedException inE) {
        LOGGER.error(String.format("caught exception(%s) while waiting for condition(%s)", inE, c));
      }
    }

    @SuppressWarnings({"unchecked"})
    private void recvMessages(
        final int inMaxMessageCount) {

      //noinspection unchecked
      final BlockingQueue<String> receiverBuffer = (BlockingQueue) _muleTestContextManager.getMuleClient().getProperty("receiverBuffer");

      // This Supplier returns true when a message is processed and its post-condition is satisfied.
      final LongAdder counter = new LongAdder();
      final Supplier<Boolean> c = (() -> {
        MuleClient muleClient = _muleTestContextManager.getMuleClient();
        if (!muleClient.getMuleContext().isStarted()) {
          LogUtils.forceLogAtInfo(LOGGER, "receiver is done since mule context is not started");
          return true;
        }
        String message;
        try {
          // The one-second poll makes waitForCondition's zero retry delay safe: an empty queue
          // costs a second per check rather than a busy spin.
          message = receiverBuffer.poll(1000L, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException inE1) {
          LOGGER.error("polling interrupted", inE1);
          // The interrupt flag is set again so the caller's next sleep or wait sees it.
          Thread.currentThread().interrupt();
          return true;
        }
        // A poll that times out does not count toward the total; only real messages bump the
        // counter.
        if (message == null) {
          LOGGER.trace("polling returned nothing");
          return false;
        }
        counter.increment();
        LogUtils.forceLogAtInfo(LOGGER, String.format("received(%s) as #%s", message, counter));
        if (counter.intValue() < inMaxMessageCount) {
          LOGGER.trace("polling returned non-final");
          return false;
        } else {
          LogUtils.forceLogAtInfo(LOGGER, "all messages received");
          return true;
        }
      });
      try {
        // The receiver has a flat 1,200,000 ms limit, not scaled by the message count as the
        // sender's is.
        waitForCondition(c, 0L, 20 * 60 * 1000L);
        LogUtils.forceLogAtInfo(LOGGER, "message receiver returned");
      } catch (final TimeoutException | InterruptedException inE) {
        LOGGER.error(String.format("caught exception(%s) while waiting for condition(%s)", inE, c));
      }
    }

    private void startBroker(
        @NotNull final String inClientType) throws Exception {

      // ---- Configure the broker and the context
      LogUtils.forceLogAtInfo(LOGGER, String.format(
          "starting %s Broker at brokerUrl(%s)",
          inClientType,
          getBrokerUrl(inClientType)));

      _muleTestJmsBrokerManager.startBroker(
          new ClassPathResource("testdata/esb/jms/test-activemq-broker.xml"),
          getEsbConfigSnippetGenerator(inClientType));
      // Checks every 200 ms for up to 10 s; a TimeoutException here leaves doSend or doRecv before
      // any Mule context is loaded.
      waitForCondition(_muleTestJmsBrokerManager::isStarted, 200, 10000);

      LogUtils.forceLogAtInfo(LOGGER, inClientType + " Broker started");
    }

    private void stopBroker() throws Exception {

      LogUtils.forceLogAtInfo(LOGGER, "stopping Broker");
      _muleTestJmsBrokerManager.stopBroker();
      // Stopping is confirmed the same way as starting, by polling until isStarted turns false.
      waitForCondition(() -> !_muleTestJmsBrokerManager.isStarted(), 200, 10000);
      LogUtils.forceLogAtInfo(LOGGER, "Broker stopped");
      
    }

    private final String _clientType;
    /**
     * The context manager refuses a second load while one is loaded, which is another reason each
     * Client runs only one cycle.
     */
    private final MuleTestContextManager _muleTestContextManager = new MuleTestContextManager();
    private final MuleTestJmsBrokerManager _muleTestJmsBrokerManager = new MuleTestJmsBrokerManager();

  }

  private static void waitForCondition(
      @NotNull final Supplier<Boolean> inConditionSupplier,
      final long inRetryTimeMs,
      final long inMaxWaitMs) throws TimeoutException, InterruptedException {

    // The deadline is fixed once, so the time the supplier itself spends counts against
    // inMaxWaitMs.
    long timeoutTimeMs = System.currentTimeMillis() + inMaxWaitMs;
    LogUtils.forceLogAtInfo(LOGGER, String.format("waiting(up to %s ms) for condition(%s)", inMaxWaitMs, inConditionSupplier));
    // A do-while always checks the condition at least once, even when inMaxWaitMs is 0.
    do {
      if (inConditionSupplier.get()) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("condition(%s) satisfied", inConditionSupplier));
        return;
      }
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("sleeping(%s ms)", inRetryTimeMs));
      }
      Thread.sleep(inRetryTimeMs);
    } while (System.currentTimeMillis() < timeoutTimeMs);
    throw new TimeoutException(String.format(
        "wait for(%s) was not satisfied within(%s ms)",
        inConditionSupplier,
        inMaxWaitMs));

  }

}
