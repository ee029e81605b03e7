/*
 * Checks how TlsEciAdapter reports its status against an in-VM, non-persistent ActiveMQ broker,
 * with the broker reached through a JMX RMI connector started on the platform MBean server. Each
 * test opens a MockBroker, installs a mock ECI configuration and adapter factory through
 * setMockProperties, reshapes the broker's queues, then reads getStatus and hands the result to an
 * assertion consumer. MockBroker keeps its queues, producers, consumers and held unacknowledged
 * messages in name-keyed maps. The configuration and factory overrides are static, so the tests
 * must run one at a time, and tearDown calls ControlTestUtils.disableMockEciConfiguration after
 * each test.
 */
package com.talbero.control.eci.tls;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.basetls.api.TlsAdapterMonitoringHelper;
import com.talbero.control.eci.util.AdapterStatusTests;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TlsEciAdapterSaTestSuite extends BaseTestCase {
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        // be sure to disable mock configuration on tear-down
        super.tearDown();
        // This runs after the superclass tear-down, so it follows every test, including those
        // whose helpers leave the adapter factory override in place.
        ControlTestUtils.disableMockEciConfiguration();
    }

    public TlsEciAdapterSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * <h1>TLS ADAPTER STATUS TESTS</h1>
     * the adapter is ACTIVE while its queues exist and ERROR once they are removed
     */
    public void testJmsEciAdapterStatus() throws BizViolation {
        TlsEciAdapter tlsAdapter = getTestTlsAdapter();
        // Try-with-resources closes the broker's session and connection after both status checks,
        // whether they pass or throw.
        try (MockBroker broker = new MockBroker()) {
            String jmxServerConnectorUrl = MockJmxRmiConnector.getTestRmiRegistry();
            String bname = broker.getBrokerName();
            String boname = String.format(TEST_BROKER_MBEAN_ONAME, bname);
            // LONG_BLOCK_TIME is the queue-health function, and both TOS.IN and TOS.OUT are
            // configured. This configuration stays installed for both checks below, because
            // doTlsEciAdapterStatusTest does not reset it.
            setMockProperties(tlsAdapter, TEST_TLS_ADAPTER_NAME, TEST_TLS_ADAPTER_TYPE, TEST_BROKER_URL, jmxServerConnectorUrl, boname, TlsAdapterMonitoringHelper.StatusFunction.LONG_BLOCK_TIME.name(), TOS_IN, TOS_OUT);
            // The first check removes the adapter's queues and then recreates both of them, so the
            // adapter is expected to be ACTIVE.
            doTlsEciAdapterStatusTest(
                tlsAdapter,
                broker,
                new String[] { TOS_IN, TOS_OUT },
                AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ACTIVE));
            // The second check removes the queues again and recreates none, so the adapter is
            // expected to be ERROR.
            doTlsEciAdapterStatusTest(
                tlsAdapter,
                broker,
                null, // no queues are recreated after removal
                AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ERROR));
        }
        catch(Exception e) {
            // Any exception from the setup, the broker or a helper becomes a failure without a
            // message.
            fail();
        }
    }

    /**
     * <h1>TLS ADAPTER STATUS FUNCTION TESTS</h1>
     * checks each queue health function against the state of the mock broker's queues
     */
    public void testJmsEciAdapterStatusFunctions() throws BizViolation {
        TlsEciAdapter tlsAdapter = getTestTlsAdapter();
        // When true, consumeQueue acknowledges each message it receives; when false (!ack), it
        // keeps the messages unacknowledged in the broker's held list.
        boolean ack = true;

        // Nothing is created on this broker connection before the first two checks, which expect
        // ERROR for both missing producers and missing consumers.
        try (MockBroker broker = new MockBroker()) {
            // test missing producers
            doTlsEciAdapterStatusFunctionTest(
                tlsAdapter,
                broker,
                TlsAdapterMonitoringHelper.StatusFunction.NO_PRODUCER,
                AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ERROR));

            // test missing consumers
            doTlsEciAdapterStatusFunctionTest(
                tlsAdapter,
                broker,
                TlsAdapterMonitoringHelper.StatusFunction.NO_CONSUMER,
                AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ERROR));

            // create queue `TOS.IN` and consume, acknowledging the messages
            broker.createQueue(TOS_IN);
            // createQueue sent one greeting message and kept its producer. Draining that message
            // with acknowledgement leaves a consumer open, so TOS.IN now has both a producer and a
            // consumer.
            broker.consumeQueue(TOS_IN, ack);

            doTlsEciAdapterStatusFunctionTest(
                tlsAdapter,
                broker,
                TlsAdapterMonitoringHelper.StatusFunction.NO_PRODUCER,
                AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ACTIVE));

            doTlsEciAdapterStatusFunctionTest(
                tlsAdapter,
                broker,
                TlsAdapterMonitoringHelper.StatusFunction.LARGE_QUEUE_SIZE,
                AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ACTIVE));

            // loadQueue swaps in a new producer, sends 1001 messages to TOS.IN and then closes
            // that producer; the check below expects LARGE_QUEUE_SIZE to report ERROR.
            broker.loadQueue(TOS_IN, 1001);

            doTlsEciAdapterStatusFunctionTest(
                tlsAdapter,
                broker,
                TlsAdapterMonitoringHelper.StatusFunction.LARGE_QUEUE_SIZE,
                AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ERROR));

            // consume without acknowledging to raise the inflight count
            broker.consumeQueue(TOS_IN, !ack);

            // The 1001 messages have been received but are held unacknowledged, which is the state
            // this check expects to be ERROR.
            doTlsEciAdapterStatusFunctionTest(
                tlsAdapter,
                broker,
                TlsAdapterMonitoringHelper.StatusFunction.LARGE_INFLIGHT_COUNT,
                AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ERROR));

            // ack messages and
            // change inflight count from ERROR to ACTIVE
            broker.ack(TOS_IN);
            // The producer closed by the previous load is replaced before these 1000 messages are
            // sent. The acknowledged consume that follows drains them, so nothing is held when the
            // status is read.
            broker.loadQueue(TOS_IN, 1000);
            broker.consumeQueue(TOS_IN, ack);

            doTlsEciAdapterStatusFunctionTest(
                tlsAdapter,
                broker,
                TlsAdapterMonitoringHelper.StatusFunction.LARGE_INFLIGHT_COUNT,
                AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ACTIVE));
            // ack needs a held-message list for TOS.IN; one was created by the unacknowledged
            // consume above, so this lookup finds an entry.
            broker.ack(TOS_IN);
        } catch (Exception e) {
            fail();
        }
    }

    /**
     * Installs a configuration that names only TOS.IN as its inbound queue, together with the
     * given health function, then reads the status and runs the assertion. Exceptions are logged
     * and rethrown so the caller's catch fails the test. The finally block clears only the
     * configuration override; the factory override stays installed.
     */
    private static void doTlsEciAdapterStatusFunctionTest(
            @NotNull TlsEciAdapter inAdapter,
            @NotNull MockBroker inBroker,
            @NotNull TlsAdapterMonitoringHelper.StatusFunction inStatusFunction,
            @NotNull Consumer<EciAdapterStatusEnum> inTest) throws Exception  {
        try {
            // NOTE: this uses static configuration overrides and is NOT junit-parallel-safe!
            String jmxConnectorUrlString = MockJmxRmiConnector.getTestRmiRegistry();
            String bname = inBroker.getBrokerName();
            String boname = String.format(TEST_BROKER_MBEAN_ONAME, bname);

            // The outbound queue is passed as null, so no outboundQueue key is written for this
            // configuration.
            setMockProperties(inAdapter, TEST_TLS_ADAPTER_NAME, TEST_TLS_ADAPTER_TYPE, TEST_BROKER_URL, jmxConnectorUrlString, boname, inStatusFunction.name(), TOS_IN, null);

            EciAdapterStatusEnum status = inAdapter.getStatus();
            LogUtils.forceLogAtInfo(LOGGER, String.format("operationalStatus(%s)", status));
            inTest.accept(status);
        } catch(Exception e) {
            LOGGER.error("doTlsEciAdapterStatusFunctionTest, inStatusFunction:" + inStatusFunction, e);
            throw e;
        }
        finally {
            // Clearing the override here means the next check or test starts without this call's
            // configuration.
            EciConfigurationHelper.setEciConfigurationOverride(null);
        }
    }

    /**
     * Depends on a configuration the caller has already installed, because this helper does not
     * call setMockProperties. It removes the adapter's queues, optionally recreates the given
     * ones, then reads and asserts the status.
     */
    private static void doTlsEciAdapterStatusTest(
            @NotNull TlsEciAdapter inAdapter,
            @NotNull MockBroker inBroker,
            @Nullable String[] inQueues,
            @NotNull Consumer<EciAdapterStatusEnum> inTest) {

        try {
            // remove the queues known for the adapter id before (optionally) recreating them
            inBroker.removeQueues(inAdapter.getAdapterId());
            // A null array leaves the broker with none of the adapter's queues.
            if(inQueues != null) {
                for (String queue : inQueues) {
                    // This creates a new destination, a producer and one message, because
                    // removeQueues dropped the name from the broker's map; without that,
                    // createQueue would return at once.
                    inBroker.createQueue(queue);
                }
            }
            EciAdapterStatusEnum status = inAdapter.getStatus();
            LogUtils.forceLogAtInfo(LOGGER, String.format("operationalStatus(%s)", status));
            inTest.accept(status);
        } catch(Exception e) {
            fail();
        }
    }

    @NotNull
    private static String[] findTlsAdapterQueues(@NotNull String inEciAdapterId) {
        // Returns the inbound queue name and then the outbound queue name, both derived from the
        // adapter id by EciConfigurationHelper.
        return new String[] {
            EciConfigurationHelper.getAdapterInboundQueueName(inEciAdapterId),
            EciConfigurationHelper.getAdapterOutboundQueueName(inEciAdapterId) };
    }

    /**
     * builds a mock ECI configuration for the adapter and installs it together with a factory returning the adapter
     */
    private static void setMockProperties(
            @NotNull IEciAdapter inAdapter,
            @NotNull String inMockEciAdapterId,
            @NotNull String inMockEciAdapterType,
            @Nullable String inJmsBrokerUrl,
            @Nullable String inRmiRegistryUri,
            @Nullable String inBeanUrl,
            @Nullable String inStatusFunction,
            @Nullable String inQueueIn,
            @Nullable String inQueueOut) throws IOException {
        // Each optional argument is written only when it is non-null, so a null leaves that key
        // absent from the configuration.
        Properties mockAdapterProperties = new Properties();

        if(inJmsBrokerUrl != null) {
            mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "brokerUrl"), inJmsBrokerUrl);
        }

        if(inQueueIn != null) {
            mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "inboundQueue"), inQueueIn);
        }

        if(inQueueOut != null) {
            mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "outboundQueue"), inQueueOut);
        }

        if(inBeanUrl != null) {
            // The broker object name comes from TEST_BROKER_MBEAN_ONAME. For example, a broker
            // named localhost gives org.apache.activemq:type=Broker,brokerName=localhost.
            mockAdapterProperties.setProperty(
                    PropertiesAccessor.getPropertyName("com.talbero.eci", "instances", inMockEciAdapterId, "jms-broker-monitoring", "broker-bean-objectname"),
                    inBeanUrl);
        }

        if(inRmiRegistryUri != null) {
            mockAdapterProperties.setProperty(
                    PropertiesAccessor.getPropertyName("com.talbero.eci", "instances", inMockEciAdapterId, "jms-broker-monitoring", "rmi-jmx-server-uri"),
                    inRmiRegistryUri);
        }

        if(inStatusFunction != null) {
            mockAdapterProperties.setProperty(
                    PropertiesAccessor.getPropertyName("com.talbero.eci", "instances", inMockEciAdapterId, "jms-broker-monitoring", "queue-health-function"),
                    inStatusFunction);
        }

        // The type and enabled keys are written for both the mock adapter and a "base" adapter,
        // whether or not the optional arguments are set.
        mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "type"), inMockEciAdapterType);
        mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "enabled"), Boolean.TRUE.toString());
        mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName("base", "type"), "base");
        mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName("base", "enabled"), Boolean.TRUE.toString());
        // With the id testTls, the adapter list becomes "base,testTls".
        mockAdapterProperties.setProperty(EciConfiguration.PROPERTY_ECI_ADAPTERS, String.format("%s,%s", "base", inMockEciAdapterId));

        EciConfiguration mockEciConfiguration = new EciConfiguration(EciConfiguration.getCalculatedEciNodeType(), mockAdapterProperties);

        // Any earlier configuration override is cleared before the factory is swapped, and the new
        // configuration is installed only after the factory, as the last step.
        EciConfigurationHelper.setEciConfigurationOverride(null);
        // Both the mock id and "base" resolve to the same adapter instance; any other id throws
        // IllegalArgumentException.
        EciAdapterHelper.setEciAdapterFactoryOverride(new IEciAdapterFactory() {
            @NotNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends IEciAdapter> T getEciAdapter(@NotNull Class<T> inAdapterClass, @NotNull String inEciAdapterId) throws BizFailure {
                if(inMockEciAdapterId.equals(inEciAdapterId)) {
                    return (T)inAdapter;
                } else if("base".equals(inEciAdapterId)) {
                    return (T)inAdapter;
                } else {
                    throw new IllegalArgumentException(String.format("unsupported mock ECI adapter(%s,%s)", inAdapterClass, inEciAdapterId));
                }
            }
        });
        EciConfigurationHelper.setEciConfigurationOverride(mockEciConfiguration);
    }

    /**
     * Each test builds a new adapter with the mock name and a property source that supplies no
     * values.
     */
    private static TlsEciAdapter getTestTlsAdapter() {
        return new TlsEciAdapter(TEST_TLS_ADAPTER_NAME, GETTABLE);
    }

    /**
     * Returns the local host name, or null after logging when it cannot be resolved.
     */
    private static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            LOGGER.error("could not find local hostname");
        }
        return null;
    }

    /**
     * Answers null for every property name it is asked for.
     */
    private static final PropertyGettable<String> GETTABLE = new PropertyGettable<String>() {
        @Nullable
        @Override
        public String getProperty(@NotNull String inPropertyName) {
            return null;
        }
    };
    private static final String TEST_TLS_ADAPTER_NAME = "testTls";
    private static final String TEST_TLS_ADAPTER_TYPE = "tls";
    /**
     * The %s placeholder is filled with the broker name reported by the MockBroker connection.
     */
    private static final String TEST_BROKER_MBEAN_ONAME = "org.apache.activemq:type=Broker,brokerName=%s";
    /**
     * The ActiveMQ vm transport starts an embedded broker inside this JVM; MockBroker adds
     * broker.persistent=false to this URL.
     */
    private static final String TEST_BROKER_URL = "vm://localhost";
    private static final String TOS_IN = "TOS.IN";
    private static final String TOS_OUT = "TOS.OUT";
    private static final Logger LOGGER = Logger.getLogger(TlsEciAdapterSaTestSuite.class);

    /**
     * Lazily starts a single JMX RMI connector server and shares its address across every test in
     * the JVM.
     */
    private static class MockJmxRmiConnector {
        private static final String PROTOCOL_RMI = "rmi";
        /**
         * Stays null until a started server reports an address; once set, it is returned without
         * starting another server.
         */
        private static String TEST_JMXRMI_URI;

        @Nullable
        protected static String getTestRmiRegistry() throws IOException {
            return (TEST_JMXRMI_URI == null) ? configureRegistryUri() : TEST_JMXRMI_URI;
        }

        @Nullable
        private static String configureRegistryUri() throws IOException {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

            // Port 0 lets the system choose a free port, so the real address is read back from the
            // running server.
            JMXServiceURL url = new JMXServiceURL(PROTOCOL_RMI, "localhost", 0);
            // The server exposes the platform MBean server and is created with a null environment
            // map.
            JMXConnectorServer svr = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbs);
            svr.start();

            JMXServiceURL jmxServiceURL = svr.getAddress();
            // When no address is reported, the cache stays null and null is returned to the
            // caller.
            if(jmxServiceURL != null) {
                TEST_JMXRMI_URI = jmxServiceURL.toString();
            }
            return TEST_JMXRMI_URI;
        }
    }

    /**
     * Wraps one connection and one session to the embedded broker and closes both when the try
     * block ends.
     */
    private static class MockBroker implements AutoCloseable {
        MockBroker() throws Exception {
            _factory = new ActiveMQConnectionFactory(TEST_BROKER_URL + "?broker.persistent=false");
            _connection = _factory.createConnection();
            _connection.start();
            // The session is non-transacted and uses CLIENT_ACKNOWLEDGE. Under JMS, acknowledging
            // one message acknowledges every message the session has consumed so far.
            _session = _connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        }

        /**
         * Opens the broker as the no-argument constructor does, then creates each named queue in
         * order.
         */
        MockBroker(@NotNull String... inQueues) throws Exception {
            this();
            for(String q : inQueues) {
                createQueue(q);
            }
        }

        public final void createQueue(@NotNull String inName) throws JMSException {
            // Repeat calls for a known name do nothing, so each queue gets exactly one greeting
            // message.
            if (_queues.containsKey(inName)) {
                return;
            }
            Destination queue = _session.createQueue(inName);
            _queues.put(inName, queue);

            MessageProducer producer = _session.createProducer(queue);
            _producers.put(inName, producer);

            Message msg = _session.createTextMessage("hello " + inName);
            producer.send(msg);
        }

        @Nullable
        public final String getBrokerName() {
            // Returns null when the connection is not an ActiveMQ connection, and the object name
            // built from it then reads brokerName=null.
            return (_connection instanceof ActiveMQConnection)
                    ? ((ActiveMQConnection) _connection).getBrokerName()
                    : null;
        }

        /**
         * Drains the named queue, either acknowledging each message or holding it for a later ack.
         * An unknown queue name is ignored.
         */
        public final void consumeQueue(@NotNull String inQueue, boolean inAck) throws JMSException {
            if (_queues.containsKey(inQueue)) {
                // One consumer is created per queue and reused by later calls, so messages already
                // delivered to it stay with this consumer.
                if (!_consumers.containsKey(inQueue)) {
                    MessageConsumer consumer = _session.createConsumer(_queues.get(inQueue));
                    _consumers.put(inQueue, consumer);
                }

                Message msg = null;
                do {
                    // Each receive waits up to 1000 ms, so the loop ends at the first one-second
                    // gap with no message.
                    msg = _consumers.get(inQueue).receive(1000);
                    if(!inAck) {
                        if (msg != null) {
                            if (!_messages.containsKey(inQueue)) {
                                _messages.put(inQueue, new ArrayList<>());
                            }
                            _messages.get(inQueue).add(msg);
                        }
                    }
                    else if(msg != null) {
                        msg.acknowledge();
                    }
                } while (msg != null);
            }
        }

        /**
         * The queue must already have a held-message list from an unacknowledged consume;
         * otherwise get returns null and the iterator call throws. Each message is acknowledged
         * and then removed from the list.
         */
        public void ack(@NotNull String inName) throws JMSException {
            Iterator<Message> msg = _messages.get(inName).iterator();
            while(msg.hasNext()) {
                msg.next().acknowledge();
                msg.remove();
            }
        }

        /**
         * Sends the given number of numbered messages through a producer that is closed at the
         * end. Because the stored producer may have been closed by an earlier load, a new one
         * replaces it whenever a producer is already stored for a known queue.
         */
        public void loadQueue(@NotNull String inName, int inCount) throws JMSException {
            if (_queues.containsKey(inName) && _producers.containsKey(inName)) {
                _producers.put(inName, _session.createProducer(_queues.get(inName)));
            }
            for(int i=0; i<inCount; i++) {
                Message msg = _session.createTextMessage("hello:" + i);
                _producers.get(inName).send(msg);
            }
            _producers.get(inName).close();
        }

        public void removeQueues(@NotNull String inEciAdapterId) throws Exception {
            // The monitoring helper purges the adapter's queue-view MBeans and returns the queue
            // names, which this method then forgets locally.
            List<String> queueNames = TlsAdapterMonitoringHelper.purgeQViewMBeans(inEciAdapterId);
            for(String queue : queueNames) {
                // Dropping each name from all four maps lets a later createQueue build the queue
                // afresh.
                _queues.remove(queue);
                _consumers.remove(queue);
                _producers.remove(queue);
                _messages.remove(queue);
            }
        }

        @Override
        public void close() {
            // The session is closed before the connection; a JMS failure is only logged as a
            // warning.
            try {
                if (_session != null) {
                    _session.close();
                }
                if (_connection != null) {
                    _connection.close();
                }
            } catch (JMSException e) {
                LOGGER.warn("could not close mock broker");
            }
        }

        private ConnectionFactory _factory;
        private Connection _connection;
        private Session _session;
        /**
         * Destinations keyed by queue name, which are filled only by createQueue.
         */
        private Map<String, Destination> _queues = new HashMap<>();
        private Map<String, MessageProducer> _producers = new HashMap<>();
        private Map<String, MessageConsumer> _consumers = new HashMap<>();
        /**
         * Received but unacknowledged messages per queue, which are filled by consumeQueue when
         * acknowledgement is off and emptied by ack.
         */
        private Map<String, List<Message>> _messages = new HashMap<>();
    }
}
