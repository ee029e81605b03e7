/*
 * Builds a deferral worker from a special-action record alone and checks its completion estimate
 * against its own start time.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvSpecialActionRecord;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Completion time of a deferral worker read from a special-action record.
 */
public class AhtDeferralWorkerTest {

    /**
     * With no zone, one cycle at the default 30 moves an hour is 120 s after the worker's start.
     */
    @Test
    public void completionIsOneCycleAfterStart() {
        AhtDeferralWorker worker = new AhtDeferralWorker(new AgvSpecialActionRecord("LiftAGV", "Z1", "DSCH"));

        // 3600 s divided by 30 moves gives 120 s per cycle. Comparing with the worker's own start
        // time keeps the expected value independent of the clock.
        assertEquals(DateUtils.addSeconds(worker.getStartTime(), 120), worker.getEstimatedCompletionTime());
    }
}
