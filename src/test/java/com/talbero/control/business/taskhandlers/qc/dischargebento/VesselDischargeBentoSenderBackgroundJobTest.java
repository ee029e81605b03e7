/*
 * Starts the module once for the class and fires the vessel discharge Bento job on its scheduler,
 * with job data that already holds the unit keys of a previous run. The helpers build that job
 * data and read back whatever the fired job left under the same key. Each test therefore compares
 * the stored set with the set it passed in: a run with a yard replaces it, and a run without one
 * keeps it.
 */
package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.control.business.JobFiring;
import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobDataMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The vessel discharge Bento job, fired on the Quartz scheduler of the module's start: each run remembers in its job
 * data the units it sent, for the next run.
 */
public class VesselDischargeBentoSenderBackgroundJobTest {

    private static ModuleStart _start;

    /**
     * One start serves every test in the class, and its scheduler is the one each test fires the
     * job on; the port property is set before the start.
     */
    @BeforeClass
    public static void startModule() throws Exception {
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    /** A run for a yard with nothing to discharge replaces the last run's units with none. */
    @Test
    public void runReplacesTheLastRunsUnits() throws Exception {
        // Keys 5 and 6 act as the last run's units, and yard key 1 is added; a run for this yard,
        // which has nothing to discharge, is expected to store an empty set.
        final JobDataMap parms = lastRun(5L, 6L);
        parms.put(VesselDischargeBentoSenderBackgroundJob.YARD_GKEY, 1L);
        assertTrue(storedLastRun(parms).isEmpty());
    }

    /** Without a yard the job does nothing and keeps the last run's units. */
    @Test
    public void runWithoutYardKeepsTheLastRunsUnits() throws Exception {
        // Without YARD_GKEY in the job data, the stored set must equal the {5, 6} passed in.
        assertEquals(new HashSet<>(Arrays.asList(5L, 6L)), storedLastRun(lastRun(5L, 6L)));
    }

    /**
     * Stores the keys as a HashSet under LAST_RUN_UFV_GKEYS, the same key that storedLastRun reads
     * back.
     */
    private static JobDataMap lastRun(final Long... inUfvGkeys) {
        final JobDataMap parms = new JobDataMap();
        parms.put(VesselDischargeBentoSenderBackgroundJob.LAST_RUN_UFV_GKEYS, new HashSet<>(Arrays.asList(inUfvGkeys)));
        return parms;
    }

    /** @return the units the run left in its job data (which Quartz keeps for the next run of this stateful job) */
    private static Collection<?> storedLastRun(final JobDataMap inParms) throws Exception {
        // Reads the set from the fired job's detail rather than from inParms, so the test sees
        // what the run stored and not its input.
        return (Collection<?>) JobFiring.fire(_start.getScheduler(), VesselDischargeBentoSenderBackgroundJob.class, inParms)
                .getJobDetail().getJobDataMap().get(VesselDischargeBentoSenderBackgroundJob.LAST_RUN_UFV_GKEYS);
    }
}
