/*
 * Concurrency test that sends AGV order position updates to the ECI processing endpoint from many
 * threads at once and asserts that none of the sends failed. It resets the database, reads working
 * AGV orders with both container work-instruction references, and turns each row into an array of
 * values. The rows are shared out among harness threads. Each thread re-sends a message built from
 * its row in a loop until its time limit passes or another thread has finished. A shared flag
 * stops all threads, and a shared adder counts failed sends, which must be zero.
 */
package com.talbero.control.eci.autodb;

import com.google.common.base.Preconditions;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.mule.EsbPayloadEndpointForwarder;
import com.talbero.control.util.ConcurrencyTestHarness;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests deadlocks while inserting (AGV) ORDERS from ECI.
 */
public class AgvOrdersDeadlockTestSuite extends BaseTestCase {

    public AgvOrdersDeadlockTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Verify no deadlocks are encountered via the ECI message flow.
     * Recreate deadlocks by sending concurrent AGV orders.
     *
     * @throws BizViolation 
     */
    public void testRecreateAgvOrdersDeadlocksUsingEciMessages() throws BizViolation {
        // Declared outside the try so the finally block can tear down whatever setUp managed to
        // create.
        EciTestHelper eciTestHelper = null;
        try {

            eciTestHelper = new EciTestHelper();
            // The database is reset before setUp, so the query below reads the helper's test data.
            eciTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET);
            final String teamsEciAdapterId = TEAMS1_TBA;
            eciTestHelper.setUp(this.getClass(), getName(), teamsEciAdapterId);

            // Extract some representative sample AGV orders to emulate the integration.
            EcsDbDatabaseHelper eciDatabaseHelper = eciTestHelper.getEciDatabaseHelper(teamsEciAdapterId);

            // The order of these columns fixes the index layout read in
            // getEciMessageFromEntryValue: 0 is CHE id, 1 is the WA reference, and 2 and 3 are the
            // two work-instruction references.
            String[] fields = {"CHE_ID", "WA_REF", "CONTAINER_WI_REF_1", "CONTAINER_WI_REF_2"};
            // Both work-instruction references are required non-null here, and the newest order
            // versions come first.
            Collection<Map<String, Object>> resultSet = eciDatabaseHelper.queryForList(
                    String.format("select %s from AGV_ORDERS where " +
                                    "CONTAINER_WI_REF_1 is not null and CONTAINER_WI_REF_2 is not null and " +
                                    "STATUS = 'WORKING'" +
                                    "order by ORDER_VERSION desc",
                            String.join(",", Arrays.asList(fields))));
            LogUtils.forceLogAtDebug(LOGGER, String.format("result(%s)", resultSet));

            // Converts each row map into an array in column order, so an array index names the
            // same column in every row.
            Object[][] entryValues = new Object[resultSet.size()][];
            int i = 0;
            for (Map<String, Object> result : resultSet) {
                Object[] entryValue = new Object[fields.length];
                for (int j = 0; j < fields.length; ++j) {
                    entryValue[j] = result.get(fields[j]);
                }
                entryValues[i++] = entryValue;
            }
            //This is a time dependent test.
            assertNoDeadlocksViaEciMessage(TEAMS1_TBA, MAX_THREAD_RUN_TIME_MILLIS, entryValues);
        } finally {
            if (eciTestHelper != null) {
                eciTestHelper.tearDown();
            }
        }
    }

    /**
     * Sends ECI messages concurrently in a tight loop.
     */
    private static void assertNoDeadlocksViaEciMessage(@NotNull String inEciAdapterId,
                                                       long inMaxThreadRuntimeMillis,
                                                       @NotNull Object[]... inEntryValues) {

        // An empty query result fails here with IllegalArgumentException; this also keeps the
        // modulo below from dividing by zero.
        Preconditions.checkArgument(inEntryValues.length > 0);

        // All logged times and per-thread deadlines are measured in milliseconds from this moment.
        final long testLaunchTimeMillis = System.currentTimeMillis();

        // Gives every started thread a distinct number from 1 upward, which picks its row.
        final AtomicInteger atomicThreadSequence = new AtomicInteger();

        // LongAdder lets many threads count failures cheaply; it is read once after all threads
        // return.
        final LongAdder eciMessageDeliveryFailureCountAdder = new LongAdder();

        // Set by the first thread to finish; it ends the other threads' loops and is what the
        // monitor reports as done.
        final AtomicBoolean somebodyDiedFlag = new AtomicBoolean();

        ConcurrencyTestHarness concurrencyTestHarness = new ConcurrencyTestHarness(
                new ConcurrencyTestHarness.IMonitor() {
                    @Override
                    public boolean isDone() {
                        return somebodyDiedFlag.get();
                    }
                },
                new ConcurrencyTestHarness.IThreadRunnerFactory() {
                    @Override
                    @NotNull
                    public Runnable getThreadRunner(@NotNull final ConcurrencyTestHarness.IMonitor inOutMonitor) {

                        return () -> {

                            // Rows are assigned round-robin. With 3 rows, threads 1, 2, 3 and 4
                            // get indexes 1, 2, 0 and 1, so a row is shared once there are more
                            // threads than rows.
                            final int threadSequence = atomicThreadSequence.incrementAndGet();
                            final int threadEntryIndex = threadSequence % inEntryValues.length;
                            final Object[] threadEntryValue = inEntryValues[threadEntryIndex];

                            final String threadName = Thread.currentThread().getName();
                            final long startTimeMillis = System.currentTimeMillis() - testLaunchTimeMillis;
                            LOGGER.debug(String.format("%06d.%s running; threadEntryIndex(%s)", startTimeMillis, threadName, threadEntryIndex));


                            // Each thread's deadline is its own start time plus the limit. A
                            // thread starting 500 ms after launch with a 60000 ms limit stops
                            // sending at 60500 ms.
                            final long maxTimeMillis = startTimeMillis + inMaxThreadRuntimeMillis;
                            try {
                                // The supplier builds a new message on every send, so each message
                                // gets a fresh PTA timestamp.
                                sendEciMessageRepeatedlyInTightLoop(
                                        () -> getEciMessageFromEntryValue(inEciAdapterId, threadEntryValue),
                                        maxTimeMillis);
                            } catch (RuntimeException unexpectedException) {
                                // A runtime exception that escapes the loop is only logged, so the
                                // thread still sets the done flag after it.
                                LOGGER.error("caught unexpected exception", unexpectedException);
                            }

                            final long endTimeMillis = System.currentTimeMillis() - testLaunchTimeMillis;
                            // Whatever the outcome, the thread then sets the shared flag, so the
                            // first thread to finish stops the rest.
                            LOGGER.debug(String.format("%06d.%s %s done", endTimeMillis, threadName, (inOutMonitor.isDone() ? "is" : "not")));

                            // We are done. Let the others thread go.
                            somebodyDiedFlag.lazySet(true);
                        };
                    }

                    // Sends until the shared flag is set or this thread's deadline passes. Each
                    // failed send is counted and the loop carries on.
                    private void sendEciMessageRepeatedlyInTightLoop(@NotNull Supplier<Map<String, Object>> inEciMessageSupplier,
                                                                     long inMaxTimeMillis) {

                        final String threadName = Thread.currentThread().getName();

                        final String esbProcessingEndpoint = "vm://processAutoDbEciWorkerMessageFlowEndpoint";

                        EsbPayloadEndpointForwarder esbPayloadEndpointForwarder = new EsbPayloadEndpointForwarder();
                        // Each thread creates its own forwarder but binds it to the CONTROL ESB
                        // Mule context.
                        esbPayloadEndpointForwarder.setMuleContext(ESBServerHelper.getMuleContext(EsbConfigurationTypeEnum.CONTROL));
                        while (!somebodyDiedFlag.get()) {

                            final long timeNowMillis = System.currentTimeMillis() - testLaunchTimeMillis;
                            if (timeNowMillis < inMaxTimeMillis) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("%06d.%s send", timeNowMillis, threadName));
                                }

                                try {
                                    Object eciResponse = esbPayloadEndpointForwarder.forwardPayload(esbProcessingEndpoint,
                                            inEciMessageSupplier.get());

                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug(String.format("eciResponse(%s)", eciResponse));
                                    }

                                } catch (RuntimeException re) {
                                    LOGGER.error("caught while sending ECI message", re);
                                    eciMessageDeliveryFailureCountAdder.increment();
                                }
                            } else {
                                LOGGER.debug(String.format("%06d.%s timeout tx...", timeNowMillis, threadName));
                                break;
                            }
                        }
                    }

                });

        // Run!
        runConcurrentTests(concurrencyTestHarness);

        long eciMessageDeliveryFailureCount = eciMessageDeliveryFailureCountAdder.longValue();
        LogUtils.forceLogAtInfo(LOGGER, String.format("eciMessageDeliveryFailureCount(%s)", eciMessageDeliveryFailureCount));
        // The test fails if any thread recorded one or more failed sends.
        assertEquals("eci message delivery failure(s) detected", 0L, eciMessageDeliveryFailureCount);
    }

    /**
     * An interrupt is logged and the thread's interrupt flag is set again. A timeout is only
     * logged, so the failure count assertion still runs after either.
     */
    private static void runConcurrentTests(@NotNull ConcurrencyTestHarness inConcurrencyTestHarness) {

        LogUtils.forceLogAtDebug(LOGGER, "running concurrent tests");
        try {
            inConcurrencyTestHarness.runThreads();
        } catch (InterruptedException inE) {
            LOGGER.error("caught", inE);
            Thread.currentThread().interrupt();
        } catch (TimeoutException inE) {
            LOGGER.error("caught", inE);
        }
        LogUtils.forceLogAtDebug(LOGGER, "returned from concurrent tests");
    }

    /**
     * Returns an ECI message ready to be sent to the processing endpoint.
     */
    @NotNull
    private static Map<String, Object> getEciMessageFromEntryValue(@NotNull String inEciAdapterId,
                                                                   @NotNull Object[] inEntryValue) {

        // Destination, door direction and the message type are fixed; only the CHE, WA and
        // work-instruction values come from the row.
        String agvDestination = "NEWPOS";
        String doorDirection = "DD1";
        Date pta = new Timestamp(new Date().getTime());

        String cheId = (String) inEntryValue[0];
        // The WA reference is unboxed into a primitive long, so a null value throws
        // NullPointerException and a non-Long value throws ClassCastException.
        long waGkey = (Long) inEntryValue[1];
        Long wi1Gkey = (Long) inEntryValue[2];
        Long wi2Gkey = (Long) inEntryValue[3];
        // Uses the first work-instruction reference if present, otherwise the second; the query
        // already excludes rows where either is null.
        long wiGkey = (wi1Gkey != null) ? wi1Gkey : wi2Gkey;

        EciMessageAccessor eciMessageAccessor = new EciMessageMutator("agv_orders_update_pos")
                .setEciMessageField("eciAdapterId", inEciAdapterId)
                .setEciMessageField("AGVORD_CHEID", cheId)
                .setEciMessageField("AGVORD_WAREF", waGkey)
                .setEciMessageField("AGVORD_PLANNEDDESTINATION", agvDestination)
                .setEciMessageField("WI_GKEY", wiGkey)
                .setEciMessageField("DEST_DOOR", doorDirection)
                .setEciMessageField("AGVORD_PTA", pta);

        return eciMessageAccessor.getEciMessage();
    }

    private static final Logger LOGGER = Logger.getLogger(AgvOrdersDeadlockTestSuite.class);

    private static final String TEAMS1_TBA = "teams1-tba";

    /**
     * The per-thread sending window, 60000 ms, which is 60 seconds from each thread's start.
     */
    private static final long MAX_THREAD_RUN_TIME_MILLIS = 60000L;
}
