/*
 * Exercises InterThreadValueHandoffManager from JUnit by running producer and consumer threads
 * that meet on a handoff key, then checking what each side receives, how long it waits and what
 * the manager reports. setUp builds a fresh manager with a 5000 ms wait limit before every test,
 * so keys, adapters and audit processors do not carry over from one test to the next. A failure in
 * a worker thread cannot fail the test by itself, so such failures are gathered in lists or an
 * AssertionCollector and checked on the test thread afterwards. The timing tests run many
 * two-thread scenarios through runHandoffScenario, collect IHandoffResult records and average
 * their wait times in assertResults.
 */
package com.talbero.control.eci.emulation;

import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.AssertionFailedError;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 ** UNIT test
 **
 ** Exercises the handoff behaviour of InterThreadValueHandoffManager.
 **
 */
public class InterThreadValueHandoffManagerSaTestSuite extends BaseTestCase {

    public InterThreadValueHandoffManagerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Runs two producer/consumer exchanges in a row on the same key, so the second exchange only
     * succeeds if the key can be used again after the first one completes.
     */
    public void testAbilityToReuseHandoffKeys() throws AssertionCollectorException {

        final String HANDOFF_KEY = "key";

        // Counts producer runs and gives each run a distinct value, for example value1 and then
        // value2.
        final AtomicInteger atomicInt = new AtomicInteger(0);
        // Producer threads cannot fail the JUnit test directly, so their failures are recorded
        // here and raised on the test thread by doAssert at the end.
        final AssertionCollector assertionCollector = new AssertionCollector();
        Runnable producerTask = new Runnable() {
            @Override
            public void run() {
                // The counter is incremented before the handoff call, so every producer that
                // reaches the handoff has already been counted.
                final int producerValue = atomicInt.incrementAndGet();
                try {
                    _testHandoffManager.handoff(
                            "producer",
                            HANDOFF_KEY,
                            String.format("value%s", producerValue),
                            false,
                            "HANDOFFMODE_ALWAYS_PRODUCER");
                } catch (Throwable ex) {
                    final String FAILURE_MSG = "unexpected exception caught in producer";
                    logCaughtThrowable(FAILURE_MSG, ex);
                    assertionCollector.fail(FAILURE_MSG);
                }
            }
        };


        // Each iteration starts a new producer thread and then blocks the test thread as the
        // consumer, so the two iterations cannot overlap on the key.
        for (int iterationNumber = 1; iterationNumber <= 2; iterationNumber++) {
            final Thread producerThread = new Thread(producerTask);
            producerThread.start();
            String handoffValue;
            try {
                // The consumer's own value is passed but is not checked; the received value is
                // only logged.
                handoffValue = _testHandoffManager.handoff(
                        "consumer",
                        HANDOFF_KEY,
                        "unknown" + 1,
                        false,
                        "HANDOFFMODE_ALWAYS_CONSUMER");
                LogUtils.forceLogAtInfo(LOGGER,
                        String.format("iteration(%s) received value(%s)", iterationNumber, handoffValue));

            } catch (Throwable ex) {
                final String FAILURE_MSG = "unexpected exception caught in consumer";
                logCaughtThrowable(FAILURE_MSG, ex);
                assertionCollector.fail(FAILURE_MSG);
            }
        }
        // Passes only if both producer threads incremented the shared counter, which leaves it at
        // 2.
        assertTrue(atomicInt.get() > 1);
        assertionCollector.doAssert(LOGGER);
    }

    /**
     * The producer and the consumer use different keys, so the consumer only receives the
     * producer's value if the equivalence adapter maps one key onto the other.
     */
    public void testHandoffKeyEquivalenceAdapter() throws AssertionCollectorException {

        final String PRODUCER_SENT_HANDOFFVALUE = "producer-sent-handoffvalue";
        final AssertionCollector assertionCollector = new AssertionCollector();
        Runnable producerTask = new Runnable() {
            @Override
            public void run() {
                try {
                    _testHandoffManager.handoff(
                            "producer",
                            "producer-key",
                            PRODUCER_SENT_HANDOFFVALUE,
                            false,
                            "HANDOFFMODE_ALWAYS_PRODUCER");
                } catch (Throwable ex) {
                    final String FAILURE_MSG = "unexpected exception caught in producer";
                    logCaughtThrowable(FAILURE_MSG, ex);
                    assertionCollector.fail(FAILURE_MSG);
                }
            }
        };


        final Thread producerThread = new Thread(producerTask);
        // The adapter is installed before the producer thread starts, so both handoff calls go
        // through it.
        _testHandoffManager.setHandoffKeyEquivalenceAdapter(getTestHandoffKeyEquivalenceAdapter());
        producerThread.start();
        String consumerReceivedHandoffValue;
        try {
            consumerReceivedHandoffValue = _testHandoffManager.handoff(
                    "consumer",
                    "consumer-key",
                    "unknown" + 1,
                    false,
                    "HANDOFFMODE_ALWAYS_CONSUMER");
            LogUtils.forceLogAtInfo(LOGGER,
                    String.format("iteration(%s) received value(%s)", 1, consumerReceivedHandoffValue));

        } catch (Throwable ex) {
            final String FAILURE_MSG = "unexpected exception caught in consumer";
            logCaughtThrowable(FAILURE_MSG, ex);
            assertionCollector.fail(FAILURE_MSG);
            // The failure is raised here, before the return, because Java would not accept
            // consumerReceivedHandoffValue in the assertEquals below while it may still be
            // unassigned.
            assertionCollector.doAssert(LOGGER);
            return;
        }
        // Succeeds only if the consumer's "consumer-key" was resolved to the producer's
        // "producer-key", or the other way round.
        assertEquals(PRODUCER_SENT_HANDOFFVALUE, consumerReceivedHandoffValue);
        assertionCollector.doAssert(LOGGER);
    }

    /**
     * Checks SynchronousQueue on its own, without the handoff manager: two peer threads share a
     * fair queue, and whichever peer enters first sends while the other receives.
     */
    public void testAttemptToReproduceBrokenSynchronizedQueue() throws InterruptedException {

        // The true argument makes the queue fair, so waiting threads are served in FIFO order.
        final SynchronousQueue<String> synchronizedQueue = new SynchronousQueue<String>(true);

        final AtomicInteger numThreadsEntered = new AtomicInteger(0);
        // Only the receiving peer adds to this list, and the test thread reads it only after join,
        // which makes the added element visible without further locking.
        final List<String> receivedValues = new ArrayList<String>(1);
        final String handoffValue = "hello";

        Runnable synchronousQueuePeer = new Runnable() {
            @Override
            public void run() {
                LogUtils.forceLogAtInfo(LOGGER, "peer entered");
                try {
                    // getAndIncrement returns 0 for exactly one peer, so exactly one peer sends
                    // and the other receives, whichever of them is scheduled first.
                    final boolean isFirstThread = (numThreadsEntered.getAndIncrement() == 0);
                    if (isFirstThread) {
                        // Waits up to MAXWAIT_HANDOFF_MSEC for the other peer to take the value;
                        // the boolean result is not checked, and the test relies on the receiver's
                        // list instead.
                        synchronizedQueue.offer(handoffValue, MAXWAIT_HANDOFF_MSEC, TimeUnit.MILLISECONDS);
                        LogUtils.forceLogAtInfo(LOGGER, String.format("sent(%s)", handoffValue));
                    }
                    else {
                        // Returns null if nothing arrives within MAXWAIT_HANDOFF_MSEC, and that
                        // null is still added, so a missed handoff fails the value check rather
                        // than the size check.
                        final String result = synchronizedQueue.poll(MAXWAIT_HANDOFF_MSEC, TimeUnit.MILLISECONDS);
                        LogUtils.forceLogAtInfo(LOGGER, String.format("recieved(%s)", result));
                        receivedValues.add(result);
                    }
                } catch (InterruptedException ex) {
                    logCaughtThrowable("interruption", ex);
                } finally {
                    LogUtils.forceLogAtInfo(LOGGER, "peer finished");
                }
            }
        };


        final Thread[] threads = new Thread[] {new Thread(synchronousQueuePeer, "peer1"),
                                               new Thread(synchronousQueuePeer, "peer2")};

        LogUtils.forceLogAtInfo(LOGGER, "starting threads");
        for (Thread thread : threads) {
            thread.start();
        }

        LogUtils.forceLogAtInfo(LOGGER, "waiting for threads to finish");
        for (Thread thread : threads) {
            thread.join();
        }

        // Confirms that both peers ran, so that the following checks test a real send and receive.
        assertEquals("both peer threads did not run", 2, numThreadsEntered.intValue());
        assertEquals("incorrect number of received value(s)", 1, receivedValues.size());
        assertEquals("incorrect value received", "hello", receivedValues.get(0));
    }

    /**
     * The next 2 tests measure handoff performance of SYNCHRONOUS and ASYNCHRONOUS handoff strategies.
     * An arbitrary number of handoff exchanges are created, the participants race to the handoff point after
     *  a given wait time, and an average of wait times is calculated at handoff completion.
     * As such, the performance test is based on human timing accuracy, so tight tolerances are imprudent.
     * The basic observed difference between handoff modes in the tests appears to be a swing from
     *  producer waiting to consumer waiting, i.e., non-signal to signal.
     */

    //TODO: FIX THIS TEST
    public void fixMeTestSlowProducersDontProduceEfficiency() {

        // THIS IS NOT CONSISTENTLY EFFICIENT

        List<IHandoffResult> results = runHandoffScenarioManyTimes(THREADNAME_PRODUCER, 500);
        // Expected averages in milliseconds are, in order: synchronous producer, synchronous
        // consumer, asynchronous producer and asynchronous consumer, each allowed to deviate by up
        // to 3 ms.
        assertResults(results, 0.0, 10.0, 0.0, 10.0, 3.0);
    }

    /**
     * The consumer sleeps SLEEPTIME_SLOWERTHREAD_MSEC before every handoff, so the synchronous
     * producer is expected to wait about that long while the other three averages stay near zero.
     */
    public void testSlowConsumersProduceEfficiency() {

        List<IHandoffResult> results = runHandoffScenarioManyTimes(THREADNAME_CONSUMER, 500);
        assertResults(results, 10.0, 0.0, 0.0, 0.0, 3.0);
    }

    /**
     * Test the handoff manager's ability to catch know about and report illegal multiple participants
     *  with the same role with a TimeoutException and AssertionError, respectively.
     */
    public void testMultipleProducers() throws InterruptedException {

        // The map keys become the thread names, and each thread looks up its own handoff mode by
        // its name.
        Map<String, String> peerDescriptorMap = new HashMap<String, String>();
        peerDescriptorMap.put("producer1", "HANDOFFMODE_ALWAYS_PRODUCER");
        peerDescriptorMap.put("producer2", "HANDOFFMODE_ALWAYS_PRODUCER");
        // Two producers on one key have no consumer to pair with; the helper expects one of them
        // to time out and the manager to record one AssertionError.
        assertProperFailureForIncompatiblePeers(peerDescriptorMap);
    }

    public void testMultipleConsumers() throws InterruptedException {

        Map<String, String> peerDescriptorMap = new HashMap<String, String>();
        peerDescriptorMap.put("consumer1", "HANDOFFMODE_ALWAYS_CONSUMER");
        peerDescriptorMap.put("consumer2", "HANDOFFMODE_ALWAYS_CONSUMER");
        // The consumer-side mirror of testMultipleProducers, with the same expected outcome of one
        // timeout and one recorded AssertionError.
        assertProperFailureForIncompatiblePeers(peerDescriptorMap);

    }

    public void testMismatchedFirstProducerOrConsumer() throws InterruptedException {

        Map<String, String> peerDescriptorMap = new HashMap<String, String>();
        peerDescriptorMap.put("consumerIfFirst", "HANDOFFMODE_FIRST_IS_CONSUMER");
        peerDescriptorMap.put("producerIfFirst", "HANDOFFMODE_FIRST_IS_PRODUCER");
        // One peer acts as consumer if it arrives first and the other as producer if it arrives
        // first, so each arrival order gives two peers with the same role, which must fail the
        // same way.
        assertProperFailureForIncompatiblePeers(peerDescriptorMap);

    }

    public void testAuditEvents() throws TimeoutException, InterruptedException {

        // A synchronized list, because the processor may be called from whatever thread performs
        // the handoff.
        final List<IHandoffAuditEvent<String>> handoffAuditEventList = Collections.synchronizedList(new ArrayList<IHandoffAuditEvent<String>>());
        IHandoffAuditEventProcessor<String> handoffAuditEventProcessor = new IHandoffAuditEventProcessor<String>() {
            @Override
            public void process(@NotNull IHandoffAuditEvent<String>  inHandoffAuditEvent) {
                LOGGER.debug(String.format("receivedEvent(%s)", inHandoffAuditEvent));
                handoffAuditEventList.add(inHandoffAuditEvent);
            }
        };
        // The processor is registered before any handoff so that it sees the enter event of the
        // first call.
        _testHandoffManager.registerHandoffAuditEventProcessor(handoffAuditEventProcessor);

        assertTrue(handoffAuditEventList.isEmpty());
        final String handoffKey = "key";
        // The test relies on an asynchronous producer call returning without a consumer present,
        // and on the manager having emitted both audit events by the time it returns.
        _testHandoffManager.handoff(getName(), "key", "value", true, "HANDOFFMODE_ALWAYS_PRODUCER");
        // Exactly one enter event and one exit event are expected for a single call, in that
        // order.
        assertEquals(2, handoffAuditEventList.size());
        IHandoffAuditEvent<String> firstAuditEvent = handoffAuditEventList.get(0);
        assertEquals(getName(), firstAuditEvent.getActor());
        // The event records the calling thread, which here is the JUnit thread itself.
        assertEquals(Thread.currentThread().getName(), firstAuditEvent.getThreadName());
        assertEquals("key", firstAuditEvent.getHandoffKey());
        assertEquals("HANDOFFMODE_ALWAYS_PRODUCER", firstAuditEvent.getHandoffMode());
        assertEquals(true, firstAuditEvent.isAsynchronous());
        assertEquals("enter", firstAuditEvent.getEventType());

        IHandoffAuditEvent<String> secondAuditEvent = handoffAuditEventList.get(1);
        assertEquals("exit", secondAuditEvent.getEventType());
    }

    /**
     * One producer, "agv", hands the same value to two partners through separate futures, while
     * the test thread consumes them one at a time on per-partner keys.
     */
    public void testTwinHandoffs() throws TimeoutException, InterruptedException, ExecutionException {

        final String handoffValue = "ascTp";
        final String[] handoffPartners = new String[]{"ctr1", "ctr2"};

        // The futures run the producer side; each one completes only when its partner's consumer
        // handoff below has taken place.
        final Future<String>[] agvHandoffFutures = EciEmulationHandshakeUtil.createMultipleSynchronousHandoffFutures(
                _testHandoffManager,
                "agv",
                "HANDOFFMODE_ALWAYS_PRODUCER",
                handoffValue,
                handoffPartners);


        // Partners are consumed in reverse order, ctr2 and then ctr1, so the futures must be able
        // to complete out of creation order.
        for (int partnerNum = handoffPartners.length - 1; partnerNum >= 0 ; partnerNum--) {
            final String expectedValue = handoffPartners[partnerNum];
            LogUtils.forceLogAtInfo(LOGGER, String.format("asc expecting(%s)", expectedValue));
            // The key is built from the shared value and the partner name, for example (ascTp,
            // ctr2), and must match the key each producer future was created with.
            final String handedOffValue = _testHandoffManager.handoff(getName(),
                    EciEmulationHandshakeUtil.getObjectHandoffKey(handoffValue, expectedValue),
                    expectedValue,
                    false,
                    "HANDOFFMODE_ALWAYS_CONSUMER");
            LogUtils.forceLogAtInfo(LOGGER, String.format("asc received(%s)", handedOffValue));
        }

        for (Future<String> agvHandoffFuture : agvHandoffFutures) {
            // get blocks until each producer handoff has finished, so the test cannot end while a
            // producer is still waiting.
            LogUtils.forceLogAtInfo(LOGGER, String.format("agv handed off(%s)", agvHandoffFuture.get()));
        }
    }

    @Override
    protected void setUp() throws Exception {
        // A new manager for each test, with MAXWAIT_HANDOFF_MSEC as its wait limit.
        _testHandoffManager = new InterThreadValueHandoffManager<String, String>(MAXWAIT_HANDOFF_MSEC);
        // Turns off the manager's handoff notification logging to keep test output small.
        _testHandoffManager.setLogHandoffNotificationsEnabled(false);
        super.setUp();
    }

    @NotNull
    private IHandoffKeyEquivalenceAdapter<String> getTestHandoffKeyEquivalenceAdapter() {
        // Treats any existing key as equivalent: the first key to arrive is kept, and the second
        // arrival is mapped onto it.
        return new IHandoffKeyEquivalenceAdapter<String>() {
            @Override
            public String findEquivalentHandoffKey(@NotNull String inHandoffKey,
                                                   @NotNull Collection<String> inExistingHandoffKeys) {
                // Holds the LOGGER monitor while logging, so concurrent calls from producer and
                // consumer log one at a time.
                synchronized (LOGGER) {
                    LogUtils.forceLogAtInfo(LOGGER, String.format("findEquivalentHandoffKey(%s, %s)",
                            inHandoffKey, inExistingHandoffKeys));
                }
                // A null result means no existing key could be found, which is always the case for
                // the first participant to arrive.
                if (inExistingHandoffKeys.isEmpty()) {
                    return null;
                }
                // Returns the first key the collection's iterator yields; with only one waiting
                // key, this is the partner's key.
                return inExistingHandoffKeys.iterator().next();
            }
        };
    }

    /**
     * Regression test supporting various peer configuration scenarios for:
     *  - INCOMPATIBLE HANDOFFMODE's
     *  - producer/consumer roles
     *
     * @throws InterruptedException
     */
    private void assertProperFailureForIncompatiblePeers(@NotNull final Map<String, String> inPeerDescriptorMap)
            throws InterruptedException {

        // NOTE: this can consume memory rapidly; make sure log level >= info() for
        //   high volumes! unfortunately, we need trace output to capture all filed
        //   exceptions in the normal run of this code
        final boolean isLogAssertionFailures = LOGGER.isTraceEnabled();
        // Makes the manager log each assertion failure it collects only when trace logging is on.
        _testHandoffManager.getAssertionCollector().setLogAssertionFailures(isLogAssertionFailures);

        // Synchronized lists, because both peer threads may add to them at the same time.
        final List<Throwable> exceptionsThrown = Collections.synchronizedList(new ArrayList<Throwable>(2));
        final List<Throwable> assertionsThrown = Collections.synchronizedList(new ArrayList<Throwable>(2));

        Runnable handoffProducerRunner = new Runnable() {

            @Override
            public void run() {

                final String threadName = Thread.currentThread().getName();
                // Each thread is named after a map key, so the name selects that peer's handoff
                // mode.
                final String peerHandoffMode = inPeerDescriptorMap.get(threadName);
                // This assert only runs when the JVM is started with assertions enabled.
                assert (peerHandoffMode != null) : "misconfiguration";
                try {
                    // Both peers use the same key and value, so only their handoff modes differ.
                    _testHandoffManager.handoff(getName(), "key", "value", false, peerHandoffMode);
                } catch (final TimeoutException | InterruptedException ex) {
                    if (isLogAssertionFailures) {
                        logCaughtThrowable("exception", ex);
                    }
                    // Timeouts and interruptions are recorded for the checks that run after the
                    // joins.
                    exceptionsThrown.add(ex);
                } catch (final AssertionError ae) {
                    if (isLogAssertionFailures) {
                        logCaughtThrowable("assertionError", ae);
                    }
                    // An AssertionError thrown out of handoff is recorded separately from the
                    // manager's own collected failures.
                    assertionsThrown.add(ae);
                }
            }
        };

        // One thread for each map entry, named after its key.
        final Thread[] threads = new Thread[inPeerDescriptorMap.size()];
        int threadNum = 0;
        for (String threadName : inPeerDescriptorMap.keySet()) {
            threads[threadNum++] = new Thread(handoffProducerRunner, threadName);
        }

        LogUtils.forceLogAtInfo(LOGGER, String.format("starting %s peer threads", threads.length));
        for (Thread thread : threads) {
            thread.start();
        }

        LogUtils.forceLogAtInfo(LOGGER, String.format("waiting for %s peer threads to finish", threads.length));
        for (Thread thread : threads) {
            thread.join();
        }

        LOGGER.trace(String.format("final status of handoffManager(%s)", _testHandoffManager));

        // Exactly one peer is expected to fail by timing out; the other one's failure is expected
        // to be recorded inside the manager's AssertionCollector.
        assertEquals(1, exceptionsThrown.size());
        assertEquals(1, _testHandoffManager.getAssertionCollector().getAssertionFailures().size());

        // Compares exact classes, so a subclass of TimeoutException would not match.
        assertEquals(TimeoutException.class, exceptionsThrown.get(0).getClass());
        final Class<?extends Throwable> expectedCaughtThrowableClass = AssertionError.class;
        Class<?extends Throwable> handoffManagerCaughtThrowableClass = Throwable.class;
        // Only the first recorded failure is inspected; the size check above has already required
        // exactly one.
        for (Throwable assertionFailure : _testHandoffManager.getAssertionCollector().getAssertionFailures()) {
            handoffManagerCaughtThrowableClass = assertionFailure.getClass();
            break;
        }

        // isAssignableFrom also accepts subclasses of AssertionError, unlike the exact check for
        // the timeout.
        if (!expectedCaughtThrowableClass.isAssignableFrom(handoffManagerCaughtThrowableClass)) {
            fail(String.format("handoffManager caught unrecognized type of throwable(%s); should have been %s",
                    handoffManagerCaughtThrowableClass, expectedCaughtThrowableClass));
        }
    }

    private void logCaughtThrowable(@NotNull String inDescriptor, @NotNull Throwable inThrowable) {
        // Logs the descriptor, the exception's simple class name and its message, and passes the
        // throwable on so that the stack trace is logged as well.
        LOGGER.error(String.format("caught %s(%s(%s))",
                inDescriptor, inThrowable.getClass().getSimpleName(), inThrowable.getMessage()), inThrowable);
    }

    @NotNull
    private List<IHandoffResult> runHandoffScenarioManyTimes(@NotNull String inSlowerThreadName, int inTimesToRun) {

        // Receives one result for each scenario run, in run order.
        List<IHandoffResult> results = new ArrayList<IHandoffResult>();

        // Locations alternate by index: i=0 gives "synchronous.container0", i=1 gives
        // "asynchronous.container1", so 500 runs give 250 of each mode.
        final String[] locations = new String[] { LOCATION_SYNCHRONOUS, LOCATION_ASYNCHRONOUS };
        _testHandoffManager.setLogHandoffNotificationsEnabled(false);
        for (int i = 0; i < inTimesToRun; i++) {
            // The container id serves both as the value handed off and as part of a key that is
            // unique for each run, so no run reuses an earlier key.
            final String containerId = String.format("container%s", i);
            final String handoffKey = String.format("%s.%s", locations[i%locations.length], containerId);
            runHandoffScenario(
                    results,
                    handoffKey,
                    containerId,
                    THREADNAME_PRODUCER,
                    THREADNAME_CONSUMER,
                    inSlowerThreadName,
                    null);
        }

        return results;
    }

    /**
     * Splits the results by mode, averages the producer and consumer times for each mode, and
     * checks each of the four averages against its expected value.
     */
    private void assertResults(@NotNull List<IHandoffResult> inOutHandoffResults,
                               final double inExpectedSynchronousProducerWaitMsecAvg,
                               final double inExpectedSynchronousConsumerWaitMsecAvg,
                               final double inExpectedAsynchronousProducerWaitMsecAvg,
                               final double inExpectedAsynchronousConsumerWaitMsecAvg,
                               final double inMaxDeviationTolerance) {

        final long nResults = inOutHandoffResults.size();
        LogUtils.forceLogAtInfo(LOGGER,
                String.format("%s: %d total results:", getName(), nResults));

        // Sums are kept as long milliseconds and converted to double only when averaging.
        long producerSynchTime = 0;
        long producerAsynchTime = 0;

        long consumerSynchTime = 0;
        long consumerAsynchTime = 0;

        int nSynchronous = 0;
        int nAsynchronous = 0;

        for (IHandoffResult handoffResult : inOutHandoffResults) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("result(%s)", handoffResult));
            }
            // Each result goes into exactly one of the two buckets, so nSynchronous plus
            // nAsynchronous equals nResults.
            if (handoffResult.isAsynchronous()) {
                producerAsynchTime += handoffResult.getProducerHandoffTimeMsec();
                consumerAsynchTime += handoffResult.getConsumerHandoffTimeMsec();
                nAsynchronous++;
            }
            else {
                producerSynchTime += handoffResult.getProducerHandoffTimeMsec();
                consumerSynchTime += handoffResult.getConsumerHandoffTimeMsec();
                nSynchronous++;
            }
        }

        // For example, a synchronous producer total of 2600 ms over 250 runs gives an average of
        // 10.4 ms.
        final double actualSynchronousProducerWaitMsecAvg = (double)producerSynchTime / (double)nSynchronous;
        final double actualSynchronousConsumerWaitMsecAvg = (double)consumerSynchTime / (double)nSynchronous;
        final double actualAsynchronousProducerWaitMsecAvg = (double)producerAsynchTime / (double)nAsynchronous;
        final double actualAsynchronousConsumerWaitMsecAvg = (double)consumerAsynchTime / (double)nAsynchronous;
        LogUtils.forceLogAtInfo(LOGGER,
                String.format(REPORTTEMPLATE_LOCATION_SUMMARY, nSynchronous, LOCATION_SYNCHRONOUS,
                        actualSynchronousProducerWaitMsecAvg, actualSynchronousConsumerWaitMsecAvg));
        LogUtils.forceLogAtInfo(LOGGER,
                String.format(REPORTTEMPLATE_LOCATION_SUMMARY, nAsynchronous, LOCATION_ASYNCHRONOUS,
                        actualAsynchronousProducerWaitMsecAvg, actualAsynchronousConsumerWaitMsecAvg));

        // Reports the first average that falls outside the tolerance; the checks after it are not
        // reached.
        assertRoughValue("SynchronousProducerWaitMsecAvg", inExpectedSynchronousProducerWaitMsecAvg,
                actualSynchronousProducerWaitMsecAvg, inMaxDeviationTolerance);
        assertRoughValue("SynchronousConsumerWaitMsecAvg", inExpectedSynchronousConsumerWaitMsecAvg,
                actualSynchronousConsumerWaitMsecAvg, inMaxDeviationTolerance);
        assertRoughValue("AsynchronousProducerWaitMsecAvg", inExpectedAsynchronousProducerWaitMsecAvg,
                actualAsynchronousProducerWaitMsecAvg, inMaxDeviationTolerance);
        assertRoughValue("AsynchronousConsumerWaitMsecAvg", inExpectedAsynchronousConsumerWaitMsecAvg,
                actualAsynchronousConsumerWaitMsecAvg, inMaxDeviationTolerance);
    }

    private void assertRoughValue(@NotNull String inMessage,
                                  double inExpectedRoughValue,
                                  double inActualValue,
                                  double inTolerance)
    throws AssertionFailedError {
        // The deviation is signed, but the check uses its absolute size: with expected 10 and
        // tolerance 3, an actual 12.5 passes while 13.5 or 6.5 fails.
        final double deviation = inActualValue - inExpectedRoughValue;
        if (Math.abs(deviation) > inTolerance) {
            fail(String.format("deviation(%s) of actual value(%s) from expected value(%s) exceeded tolerance(%s) for(%s)",
                    deviation, inActualValue, inExpectedRoughValue, inTolerance, inMessage));
        }
    }

    private void runHandoffScenario(
            @NotNull final List<IHandoffResult> inOutResults,
            @NotNull final String inHandoffKey,
            @NotNull final String inHandoffValue,
            @NotNull final String inProducerThreadName,
            @NotNull final String inConsumerThreadName,
            @NotNull final String inSlowerThreadName,
            @Nullable final String inHandoffModeOverride) {

        // test resources
        final String handoffDescription = String.format("%s.%s", inHandoffKey, inHandoffValue);
        // Each thread writes its own entry, keyed by its thread name; the result object reads the
        // entries after both threads have been joined.
        final ConcurrentMap<String, Long> threadTimes = new ConcurrentHashMap<String, Long>();
        // Holds each thread's received value under its thread name, plus the name of the first
        // thread to arrive under threadNameKey.
        final ConcurrentMap<String, String> threadValues = new ConcurrentHashMap<String, String>();
        // The handoff mode comes from the key's prefix, and both threads use the same mode.
        final boolean isAsynchronousHandoff = isAsynchronousHandoffLocation(inHandoffKey);
        final String threadNameKey = "threadName";

        Runnable handoffTask = new Runnable() {
            @Override
            public void run() {

                final String threadName = Thread.currentThread().getName();
                final boolean isProducerThread = threadName.equals(inProducerThreadName);
                final boolean isSlowerThread = threadName.equals(inSlowerThreadName);
                // putIfAbsent keeps only the first write, so this records which thread reached
                // this line first, not which one was started first.
                threadValues.putIfAbsent(threadNameKey, threadName);
                String handoffPartnerId = String.format("%s(%s)", threadName, handoffDescription);

                final String handoffMode;
                // When an override is given, both threads use that mode; otherwise the mode
                // follows the thread's role.
                if (inHandoffModeOverride != null) {
                    handoffMode = inHandoffModeOverride;
                }
                else {
                    handoffMode = (isProducerThread ? "HANDOFFMODE_ALWAYS_PRODUCER" :
                            "HANDOFFMODE_ALWAYS_CONSUMER" );
                }

                String handedOffValue;
                try {
                    if (isSlowerThread) {
                        // The sleep comes before startTime is taken, so the slower thread's delay
                        // is not counted in its own wait time, only in its partner's.
                        Thread.sleep(SLEEPTIME_SLOWERTHREAD_MSEC);
                    }
                    final long startTime = System.currentTimeMillis();
                    handedOffValue = _testHandoffManager.handoff(getName(), inHandoffKey, inHandoffValue,
                            isAsynchronousHandoff, handoffMode);
                    // Measures only the handoff call itself, in milliseconds.
                    threadTimes.putIfAbsent(threadName, System.currentTimeMillis() - startTime);
                    threadValues.putIfAbsent(threadName, handedOffValue);
                    } catch (InterruptedException | TimeoutException ex) {
                        logCaughtThrowable("exception", ex);
                        // On failure, the thread stores no time or value, so that role's entries
                        // stay absent from the maps.
                        return;
                    }
                LOGGER.trace(String.format("%s: handedOff(%s)", handoffPartnerId, handedOffValue));
            }
        };


        // Thread names double as role identifiers: the task compares its name with the producer,
        // consumer and slower-thread names.
        final Thread[] partnerThreads = new Thread[] {
                new Thread(handoffTask, inProducerThreadName),
                new Thread(handoffTask, inConsumerThreadName) };

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: starting threads", handoffDescription));
        }
        // 0 or 1, so either partner may be started first
        final int randomizedStartingIndex = (int)(Math.random() + 0.5);
        for (int i = 0; i < partnerThreads.length; i++) {
            // With index 1, i=0 starts the consumer (slot 1) and i=1 starts the producer (slot 0).
            partnerThreads[(i + randomizedStartingIndex) % partnerThreads.length].start();
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: waiting for threads to finish", handoffDescription));
        }
        for (Thread thread : partnerThreads) {
            try {
                thread.join();
            } catch (InterruptedException interruptedException) {
                // After logging, the loop moves on to join the next thread.
                Thread.interrupted();
                LOGGER.error(String.format("caught, ignored interrupted exception(%s) while waiting for thread(%s) to complete",
                        interruptedException.getMessage(), thread));
            }
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: all threads ended", handoffDescription));
        }
        // The result reads the maps on each call rather than copying values, which is consistent
        // here because both threads have already ended.
        inOutResults.add(new IHandoffResult(){

            @Override
            public Boolean isAsynchronous() { return isAsynchronousHandoff; }

            @Override
            public String getFirstThreadName() { return threadValues.get(threadNameKey); }

            @Override
            public Long getProducerHandoffTimeMsec() { return threadTimes.get(inProducerThreadName); }

            @Override
            public Long getConsumerHandoffTimeMsec() { return threadTimes.get(inConsumerThreadName); }

            @Override
            public String getProducerHandoffValue() { return threadValues.get(inProducerThreadName); }

            @Override
            public String getConsumerHandoffValue() { return threadValues.get(inConsumerThreadName); }

            @Override
            public String toString() {
                return String.format(
                        "%s(%s), %s(%s), %s(%s)",
                        getFirstThreadName(),
                        isAsynchronous(),
                        getProducerHandoffValue(), getProducerHandoffTimeMsec(),
                        getConsumerHandoffValue(), getConsumerHandoffTimeMsec());
            }
        });
    }

    private boolean isAsynchronousHandoffLocation(@NotNull String inHandoffLocation) {
        // A prefix match, which separates "asynchronous.x" from "synchronous.x" because the latter
        // does not begin with "asynchronous".
        return inHandoffLocation.startsWith(LOCATION_ASYNCHRONOUS);
    }

    /**
     * A per-run record of one scenario; the times and values are boxed and are null for a role
     * whose thread stored nothing.
     */
    private interface IHandoffResult {
        Boolean isAsynchronous();
        String getFirstThreadName();
        Long getProducerHandoffTimeMsec();
        Long getConsumerHandoffTimeMsec();
        String getProducerHandoffValue();
        String getConsumerHandoffValue();
    }

    private static final Logger LOGGER = Logger.getLogger(InterThreadValueHandoffManagerSaTestSuite.class);

    private static final String THREADNAME_PRODUCER = "producerThread";
    private static final String THREADNAME_CONSUMER = "consumerThread";
    private static final String LOCATION_ASYNCHRONOUS = "asynchronous";
    private static final String LOCATION_SYNCHRONOUS = "synchronous";

    /**
     * The format takes the number of runs, the location name and then the producer and consumer
     * averages.
     */
    private static final String REPORTTEMPLATE_LOCATION_SUMMARY = "\t%s %s: producerWaitMsec=%s, consumerWaitMsec=%s (average)";

    /**
     * The slower thread's sleep before each handoff in runHandoffScenario, which sets the roughly
     * 10 ms wait the timing tests expect from its partner.
     */
    private static final long SLEEPTIME_SLOWERTHREAD_MSEC = 10;

    /**
     * The wait limit in milliseconds for the manager and for the SynchronousQueue offer and poll.
     */
    private final static Long MAXWAIT_HANDOFF_MSEC = 5000L;
    /**
     * Replaced by setUp before each test.
     */
    private InterThreadValueHandoffManager<String, String> _testHandoffManager;
}
