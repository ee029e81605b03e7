/*
 * Unit tests that check SystemResourceUsageProbe and SystemResourceUsageMonitor against the live
 * JVM. The tests use real sleeps, CPU loops and allocations, so their timing and memory assertions
 * depend on the machine running them. Every test uses the two fields at the bottom, a probe and a
 * monitor built around that same probe, so calls made on the monitor and readings taken by the
 * probe share one set of snapshots and registered resource types. JUnit 3 builds a new TestCase
 * instance for each test method, so no state carries over from one test to the next.
 */
package com.talbero.control.util;

import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

/**
 * SystemResourceUsageMonitorTests
 * tests for {@link SystemResourceUsageMonitor}
 */
public class SystemResourceUsageMonitorTests extends TestCase {
    /**
     * Checks that each probe mutator returns the probe itself, so calls can be chained.
     * observeFinalResourceUsage only succeeds here because observeInitialResourceUsage ran first;
     * in the other order it throws IllegalStateException.
     */
    public void testProbeCallChaining() {
        final SystemResourceUsageProbe setObservedProbeInstance =
                _systemResourceUsageProbe.registerObservedResources(
                        SystemResourceUsageProbe.RESOURCE_CLOCK_TIME_MILLIS
                );
        assertSame(_systemResourceUsageProbe, setObservedProbeInstance);

        final SystemResourceUsageProbe initialObserverProbeInstance =
                _systemResourceUsageProbe.observeInitialResourceUsage();
        assertSame(_systemResourceUsageProbe, initialObserverProbeInstance);

        final SystemResourceUsageProbe finalObserverProbeInstance =
                _systemResourceUsageProbe.observeFinalResourceUsage();
        assertSame(_systemResourceUsageProbe, finalObserverProbeInstance);

        // reset nulls both snapshots and also clears the registered resource types.
        _systemResourceUsageProbe.reset();
    }

    /**
     * Checks that both rule-registration methods return the monitor itself; the same limit of 1.0
     * MB is passed to both only to get a return value to compare.
     */
    public void testMonitorCallChaining() {
        final SystemResourceUsageMonitor maxAllowedInstance =
                _systemResourceUsageMonitor.registerMaximumDeltaAllowedRule(
                        SystemResourceUsageProbe.RESOURCE_MEMORY_MB, 1.0
                );
        assertSame(_systemResourceUsageMonitor, maxAllowedInstance);

        final SystemResourceUsageMonitor minAllowedInstance =
                _systemResourceUsageMonitor.registerMinimumDeltaAllowedRule(
                        SystemResourceUsageProbe.RESOURCE_MEMORY_MB, 1.0
                );
        assertSame(_systemResourceUsageMonitor, minAllowedInstance);

        _systemResourceUsageMonitor.reset();
    }

    /**
     * Two clock readings taken about one second apart must differ by more than 900 ms.
     */
    public void testClockTimeMillisGetter() throws InterruptedException {
        Long initialClockTimeMillis =
                _systemResourceUsageProbe.getCurrentResourceUsage(
                        Long.class,
                        SystemResourceUsageProbe.RESOURCE_CLOCK_TIME_MILLIS
                );
        assertNotNull(initialClockTimeMillis);
        Thread.sleep(1000);
        Long finalClockTimeMillis =
                _systemResourceUsageProbe.getCurrentResourceUsage(
                        Long.class,
                        SystemResourceUsageProbe.RESOURCE_CLOCK_TIME_MILLIS
                );
        assertNotNull(finalClockTimeMillis);

        LogUtils.forceLogAtInfo(
                LOGGER,
                String.format(
                        "initialClockTimeMillis(%s), finalClockTimeMillis(%s)",
                        initialClockTimeMillis, finalClockTimeMillis
                )
        );

        // Requiring 900 rather than 1000 leaves slack for timer granularity.
        assertTrue(900 < finalClockTimeMillis - initialClockTimeMillis);
    }

    /**
     * Despite the local names, these readings are process CPU time in nanoseconds, and they must
     * strictly increase after the loop below.
     */
    public void testCpuTimeMillisGetter() throws InterruptedException {
        Long initialCpuTimeMillis =
                _systemResourceUsageProbe.getCurrentResourceUsage(
                        Long.class,
                        SystemResourceUsageProbe.RESOURCE_CPU_TIME_NANOS
                );
        // On a JVM whose OperatingSystemMXBean is not the com.sun.management one, the probe
        // returns null and the test fails at this assertion.
        assertNotNull(initialCpuTimeMillis);
        //  burn CPU time
        double sum = 0;
        // Ten rounds of about two million add-and-divide steps, each round followed by a 100 ms
        // sleep; only the loop consumes CPU time, the sleeps do not.
        for (int j = 0; 10 > j; ++j) {
            for (int i = 0; 2 * 1000 * 1000 >= i; ++i) {
                sum += (double) i;
                sum /= (double) i;
            }
            Thread.sleep(100);
        }
        Long finalCpuTimeMillis =
                _systemResourceUsageProbe.getCurrentResourceUsage(
                        Long.class,
                        SystemResourceUsageProbe.RESOURCE_CPU_TIME_NANOS
                );
        assertNotNull(finalCpuTimeMillis);

        LogUtils.forceLogAtInfo(
                LOGGER,
                String.format(
                        "initialCpuTimeMillis(%s), finalCpuTimeMillis(%s)",
                        initialCpuTimeMillis, finalCpuTimeMillis
                )
        );

        assertTrue(initialCpuTimeMillis < finalCpuTimeMillis);
    }

    /**
     * The constructor turns GC-before-read on, and a fresh probe has requested no GCs yet.
     */
    public void testMemoryUsageGcRequests() {
        assertTrue(_systemResourceUsageProbe.isDoGcBeforeReadingMemoryUsed());
        assertEquals(0, _systemResourceUsageProbe.getNumberOfGcsRequested());
        _systemResourceUsageProbe.getCurrentResourceUsage(
                Double.class,
                SystemResourceUsageProbe.RESOURCE_MEMORY_MB
        );
        // The first memory reading also performs a warm-up reading, so with GC enabled the count
        // here is 4 (2 per reading).
        assertTrue(0 < _systemResourceUsageProbe.getNumberOfGcsRequested());

        _systemResourceUsageProbe.setDoGcBeforeReadingMemoryUsed(false);
        assertFalse(_systemResourceUsageProbe.isDoGcBeforeReadingMemoryUsed());
        final int numberOfGcsDone = _systemResourceUsageProbe.getNumberOfGcsRequested();
        _systemResourceUsageProbe.getCurrentResourceUsage(
                Double.class,
                SystemResourceUsageProbe.RESOURCE_MEMORY_MB
        );
        // With GC turned off, a further memory reading leaves the count unchanged.
        assertEquals(numberOfGcsDone, _systemResourceUsageProbe.getNumberOfGcsRequested());

    }

    /**
     * Allocating 1000 short formatted strings into a linked list between the two readings must
     * show up as a strictly larger memory figure in MB. With GC on, garbage is collected before
     * each reading, so only live data counts.
     */
    public void testMemoryMbGetter() throws InterruptedException {
        Double initialMemoryMb =
                _systemResourceUsageProbe.getCurrentResourceUsage(
                        Double.class,
                        SystemResourceUsageProbe.RESOURCE_MEMORY_MB
                );
        assertNotNull(initialMemoryMb);
        //  consume memory
        Collection<String> bigStringCollection = new LinkedList<String>();
        for (int i = 0; 1000 > i; ++i) {
            bigStringCollection.add(String.format("bigString%s", i));
        }
        Double finalMemoryMb =
                _systemResourceUsageProbe.getCurrentResourceUsage(
                        Double.class,
                        SystemResourceUsageProbe.RESOURCE_MEMORY_MB
                );
        assertNotNull(finalMemoryMb);

        LogUtils.forceLogAtInfo(
                LOGGER,
                String.format(
                        "initialMemoryMb(%s), finalMemoryMb(%s)",
                        initialMemoryMb, finalMemoryMb
                )
        );

        assertTrue(initialMemoryMb < finalMemoryMb);
    }

    /**
     * A maximum clock delta of 0 cannot be met after a one-second sleep, so exactly one violation
     * is expected, and its text must contain the bound "<= 0".
     */
    public void testFailedClockAssertion() throws InterruptedException {
        _systemResourceUsageMonitor.registerMaximumDeltaAllowedRule(
                SystemResourceUsageProbe.RESOURCE_CLOCK_TIME_MILLIS,
                0
        );
        _systemResourceUsageMonitor.start();
        Thread.sleep(1000);
        final List<String> violations = _systemResourceUsageMonitor.getResourceUsageRuleViolations();
        assertEquals(1, violations.size());
        final String expectedComplaint = violations.get(0);
        if (!expectedComplaint.contains("<= 0")) {
            fail(String.format("expected complaint(%s) does not look right", expectedComplaint));
        }
    }

    /**
     * "UNKNOWN" makes the probe's getCurrentUsage log an error and store null. The expected
     * message text matches the one getDeltaResourceUsage builds when either snapshot value is
     * null.
     */
    public void testUnknownResourceType() {
        _systemResourceUsageMonitor.registerMaximumDeltaAllowedRule("UNKNOWN", 0);
        _systemResourceUsageMonitor.start();
        _systemResourceUsageMonitor.stop();

        try {
            _systemResourceUsageMonitor.getResourceUsageRuleViolations();
            fail("expected exception not thrown");
        } catch (final IllegalArgumentException expectedIllegalArgumentException) {
            final String expectedComplaint = expectedIllegalArgumentException.getMessage();
            assertTrue(expectedComplaint.contains("difference not possible"));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(SystemResourceUsageMonitorTests.class);
    /**
     * The monitor is given this same probe instance, so both objects work on the same shared
     * readings.
     */
    private final SystemResourceUsageProbe _systemResourceUsageProbe = new SystemResourceUsageProbe();
    private final SystemResourceUsageMonitor _systemResourceUsageMonitor =
            new SystemResourceUsageMonitor(_systemResourceUsageProbe);
}
