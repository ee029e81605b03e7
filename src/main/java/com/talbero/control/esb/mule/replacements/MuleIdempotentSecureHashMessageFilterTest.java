/*
 * Runs two Mule idempotent secure-hash filters under concurrent load and checks what each one
 * throws. Each test builds a filter, gives it the MuleContext and stub flow construct from setUp,
 * and hands it to subTestForTheFilteringMessageProcessor. There, harness threads draw random small
 * integers from a shared Monitor and push each one through the filter inside a stub event. Because
 * only 50 distinct values are drawn about 2000 times, the same payload reaches the filter from
 * different threads often. The org.mule.routing filter must yield a RoutingException caused by
 * ObjectAlreadyExistsException, while the same-package IdempotentSecureHashMessageFilter must
 * yield no exception at all.
 */
package com.talbero.control.esb.mule.replacements;

import com.talbero.control.util.ConcurrencyTestHarness;

import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.MuleSession;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.exception.MessagingExceptionHandler;
import org.mule.api.lifecycle.LifecycleState;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.api.routing.MessageInfoMapping;
import org.mule.api.routing.RoutingException;
import org.mule.api.security.Credentials;
import org.mule.api.store.ObjectAlreadyExistsException;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.ReplyToHandler;
import org.mule.management.stats.FlowConstructStatistics;
import org.mule.management.stats.ProcessingTime;
import org.mule.module.client.MuleClient;
import org.mule.processor.AbstractFilteringMessageProcessor;

public class MuleIdempotentSecureHashMessageFilterTest extends TestCase
{
    /**
     * Sorts every throwable from the concurrent run into the one expected kind and everything
     * else; the test passes only with at least one expected throwable and no others.
     */
    public void testBrokenIdempotentSecureHashMessageFilter() throws Exception
    {
        org.mule.routing.IdempotentMessageFilter muleOotbIdempotentMessageFilter = new org.mule.routing.IdempotentSecureHashMessageFilter();
        muleOotbIdempotentMessageFilter.setFlowConstruct(_muleFlowConstruct);
        muleOotbIdempotentMessageFilter.setMuleContext(_muleContext);
        final List<Throwable> observedThrowables = subTestForTheFilteringMessageProcessor(muleOotbIdempotentMessageFilter);

        boolean foundExpectedExecption = false;
        final List<Throwable> unexpectedThrowables = new LinkedList<Throwable>();

        for (final Throwable observedThrowable : observedThrowables)
        {
            // Exact class equality is used, so a subclass of RoutingException, or one whose cause
            // is a subclass of ObjectAlreadyExistsException, is counted as unexpected.
            if (RoutingException.class.equals(observedThrowable.getClass()))
            {
                final Throwable cause = observedThrowable.getCause();
                if (cause != null && ObjectAlreadyExistsException.class.equals(cause.getClass()))
                {
                    foundExpectedExecption = true;
                }
                else
                {
                    unexpectedThrowables.add(observedThrowable);
                }
            }
            else
            {
                unexpectedThrowables.add(observedThrowable);
            }
        }

        // Unexpected throwables are checked first, so a run fails even when the expected exception
        // also appeared.
        if (!unexpectedThrowables.isEmpty())
        {
            fail(String.format("unexpected exception(s) were generated: %s", unexpectedThrowables.toString()));
        }
        assertTrue("out of the box library object did not throw expected exception", foundExpectedExecption);
    }

    /**
     * Any MuleException the filter throws, RoutingException included, lands in the returned list,
     * so this test needs a run with no exceptions at all.
     */
    public void testFixedIdempotentSecureHashMessageFilter() throws Exception
    {
        final IdempotentMessageFilter navisReplacementIdempotentMessageFilter = new IdempotentSecureHashMessageFilter();
        navisReplacementIdempotentMessageFilter.setFlowConstruct(_muleFlowConstruct);
        navisReplacementIdempotentMessageFilter.setMuleContext(_muleContext);

        final List<Throwable> unexpectedThrowables = subTestForTheFilteringMessageProcessor(navisReplacementIdempotentMessageFilter);

        if (!unexpectedThrowables.isEmpty())
        {
            fail(String.format("unexpected exception(s) were generated: %s", unexpectedThrowables.toString()));
        }
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // The true argument starts the client's context; that MuleContext is shared by the filter,
        // every DefaultMuleMessage and every MockMuleEvent.
        final MuleClient muleClient = new MuleClient(true);
        _muleContext = muleClient.getMuleContext();
        // setUp runs before each test method, so each test gets its own context and stub.
        _muleFlowConstruct = new MockFlowConstruct();
    }

    //------------------------------------------------------------------------------------------------------------------
    // inner class that hands out random payloads to the runner threads.
    private static class Monitor implements ConcurrencyTestHarness.IMonitor
    {
        /**
         * Count of payloads handed out, changed only inside synchronized methods; it can pass
         * DATASET_SIZE because getNextPayload does not check the limit.
         */
        private int _payloadCount;

        /**
         * Set once any runner fails; it makes isDone true, so every runner leaves its loop at its
         * next check.
         */
        private boolean _canceled;

        // implements ConcurrencyTestHarness.IMonitor
        public synchronized boolean isDone()
        {
            // With DATASET_SIZE at 2000 the run ends after 2000 payloads, or earlier on cancel.
            return _payloadCount >= DATASET_SIZE || _canceled;
        }

        public synchronized void cancel()
        {
            _canceled = true;
        }

        public synchronized Object getNextPayload()
        {
            ++_payloadCount;
            // Math.random() lies in [0, 1), so scaling by 50 and truncating gives 0 to 49; for
            // example 0.987 * 50 = 49.35 becomes 49.
            final Integer randomInteger = Double.valueOf(Math.random() * Integer.valueOf(CARDINALITY).doubleValue()).intValue();
            // With an interval of 50, payloads 50, 100, ... 2000 are logged, 40 lines for a full
            // run.
            if ((_payloadCount % PAYLOAD_SAMPLE_INTERVAL) == 0)
            {
                LOGGER.debug(String.format("payload #%d: %d", _payloadCount, randomInteger));
            }
            return randomInteger;
        }
    }

    /**
     * Non-static so it can return the outer test's context and flow construct; only getMessage,
     * getFlowConstruct and getMuleContext return real values.
     */
    private class MockMuleEvent implements MuleEvent
    {
        private final MuleMessage _muleMessage;

        MockMuleEvent(@NotNull final MuleMessage inMuleMessage)
        {
            _muleMessage = inMuleMessage;
        }

        // implements MuleEvent
        public MuleMessage getMessage()
        {
            return _muleMessage;
        }

        /**
         * This and the remaining stub methods return null, zero, false, an empty array or do
         * nothing.
         */
        public Credentials getCredentials()
        {
            return null;
        }

        public byte[] getMessageAsBytes() throws MuleException
        {
            return new byte[0];
        }

        public Object transformMessage() throws TransformerException
        {
            return null;
        }

        public <T> T transformMessage(Class<T> outputType) throws TransformerException
        {
            return null;
        }

        public <T> T transformMessage(DataType<T> outputType) throws TransformerException
        {
            return null;
        }

        public byte[] transformMessageToBytes() throws TransformerException
        {
            return new byte[0];
        }

        public String transformMessageToString() throws TransformerException
        {
            return null;
        }

        public String getMessageAsString() throws MuleException
        {
            return null;
        }

        public String getMessageAsString(String encoding) throws MuleException
        {
            return null;
        }

        public String getId()
        {
            return null;
        }

        public Object getProperty(String name)
        {
            return null;
        }

        public Object getProperty(String name, Object defaultValue)
        {
            return null;
        }

        // implements MuleEvent
        public ImmutableEndpoint getEndpoint()
        {
            return null;
        }

        public MuleSession getSession()
        {
            return null;
        }

        // implements MuleEvent
        public FlowConstruct getFlowConstruct()
        {
            // Returns the test's field, which setUp fills before any event is built.
            return _muleFlowConstruct;
        }

        public boolean isStopFurtherProcessing()
        {
            return false;
        }

        public void setStopFurtherProcessing(boolean stopFurtherProcessing)
        {
        }

        public int getTimeout()
        {
            return 0;
        }

        public void setTimeout(int timeout)
        {
        }

        public OutputStream getOutputStream()
        {
            return null;
        }

        public String getEncoding()
        {
            return null;
        }

        // implements MuleEvent
        public MuleContext getMuleContext()
        {
            return _muleContext;
        }

        public ProcessingTime getProcessingTime()
        {
            return null;
        }

        public MessageExchangePattern getExchangePattern()
        {
            return null;
        }

        public boolean isTransacted()
        {
            return false;
        }

        public URI getMessageSourceURI()
        {
            return null;
        }

        public String getMessageSourceName()
        {
            return null;
        }

        public ReplyToHandler getReplyToHandler()
        {
            return null;
        }

        public Object getReplyToDestination()
        {
            return null;
        }

        public void captureReplyToDestination()
        {
        }

        public boolean isSynchronous()
        {
            return false;
        }
    }

    /**
     * Only getName returns a value; being static, its getMuleContext returns null rather than the
     * test's context.
     */
    private static class MockFlowConstruct implements FlowConstruct
    {
        // implements FlowConstruct
        public String getName()
        {
            return "testFlowConstruct";
        }

        public MessagingExceptionHandler getExceptionListener()
        {
            return null;
        }

        public FlowConstructStatistics getStatistics()
        {
            return null;
        }

        public MessageInfoMapping getMessageInfoMapping()
        {
            return null;
        }

        public MessageProcessorChain getMessageProcessorChain()
        {
            return null;
        }

        public LifecycleState getLifecycleState()
        {
            return null;
        }

        public MuleContext getMuleContext()
        {
            return null;
        }
    }

    /**
     * Drives the given filter from many threads until the Monitor is done or cancelled and returns
     * every throwable the runners recorded.
     */
    private List<Throwable> subTestForTheFilteringMessageProcessor(
        @NotNull final AbstractFilteringMessageProcessor inFilteringMessageProcessor)
        throws Exception
    {
        final MuleIdempotentSecureHashMessageFilterTest.Monitor monitor = new MuleIdempotentSecureHashMessageFilterTest.Monitor();

        // Synchronized because all runner threads add to it concurrently.
        final List<Throwable> throwableList = Collections.synchronizedList(new LinkedList<Throwable>());

        final ConcurrencyTestHarness.IThreadRunnerFactory runnerFactory = new ConcurrencyTestHarness.IThreadRunnerFactory()
        {
            @Override
            @NotNull
            public Runnable getThreadRunner(@NotNull final ConcurrencyTestHarness.IMonitor inOutMonitor)
            {
                return new Runnable()
                {
                    public void run()
                    {
                        LOGGER.debug(String.format("running(%s)", Thread.currentThread().getName()));

                        Object payload = null;
                        while (true)
                        {
                            // The done check, wait and payload draw share one lock on the Monitor,
                            // so draws are counted one at a time.
                            synchronized (monitor)
                            {
                                if (monitor.isDone()) break;

                                try
                                {
                                    // wait releases the Monitor lock and blocks until some other
                                    // code calls notify or notifyAll on that Monitor.
                                    monitor.wait();
                                }
                                catch (InterruptedException interruptedException)
                                {
                                    // An interrupt is recorded like a filter error and cancels the
                                    // whole run.
                                    throwableList.add(interruptedException);
                                    interruptedException.printStackTrace();
                                    monitor.cancel();
                                }

                                payload = monitor.getNextPayload();
                            }

                            // Built outside the lock, so filter calls from different threads
                            // overlap, which is what exposes concurrent duplicate handling.
                            final MuleMessage muleMessage = new DefaultMuleMessage(payload, _muleContext);

                            try
                            {
                                inFilteringMessageProcessor.process(new MuleIdempotentSecureHashMessageFilterTest.MockMuleEvent(muleMessage));
                            }
                            catch (MuleException muleException)
                            {
                                throwableList.add(muleException);

                                // RoutingException is still recorded but not printed, since the
                                // first test counts on it.
                                if (! RoutingException.class.equals(muleException.getClass()))
                                {
                                    muleException.printStackTrace();
                                }
                                // The first MuleException from any thread ends the run for all
                                // threads.
                                monitor.cancel();
                            }
                        }

                        LOGGER.debug(String.format("done(%s)", Thread.currentThread().getName()));
                    }
                };
            }
        };

        final Properties properties = new Properties();
        // The keys are literal strings, so they must match exactly what ConcurrencyTestHarness
        // looks up; the values are boxed as Long and Integer.
        properties.put("PROPERTYNAME_THREAD_NOTIFICATION_INTERVAL", 20L);
        properties.put("PROPERTYNAME_THREAD_COUNT", 16);

        final ConcurrencyTestHarness concurrencyTestHarness =
            new ConcurrencyTestHarness(monitor, runnerFactory, properties);

        concurrencyTestHarness.runThreads();

        // The list is returned as it stands once runThreads returns.
        return throwableList;
    }

    private static final Logger LOGGER = Logger.getLogger(MuleIdempotentSecureHashMessageFilterTest.class);

    /**
     * Every 50th payload is logged at debug level.
     */
    private static final int PAYLOAD_SAMPLE_INTERVAL = 50;
    /**
     * Number of payloads after which isDone reports true.
     */
    private static final long DATASET_SIZE = 2000L;
    /**
     * Number of distinct payload values, 0 to 49; far fewer than DATASET_SIZE, so duplicates are
     * frequent.
     */
    private static final int CARDINALITY = 50;

    //------------------------------------------------------------------------------------------------------------------
    // INSTANCE DATA
    private MuleContext _muleContext = null;
    /**
     * Set by setUp and read by both filters through MockMuleEvent and by the runners when building
     * messages.
     */
    private FlowConstruct _muleFlowConstruct = null;


}
