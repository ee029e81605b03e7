/*
 * Checks how the RGC scheduler strategy narrows an RGC's CHE zone to the gap between the nearest
 * men-working positions on either side of the RGC. A stub subclass supplies the abstract strategy
 * step. The men-working distances are filled in directly, and the original zone is set on an
 * RgcStatus before the restriction runs.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcWorker;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Che zone limits around men working stacks.
 */
public class BaseRgcSchedulerSolveStrategyTest {

    /**
     * Men working positions at 100, 300 and 700 with the RGC at 400 narrow its zone of 0..1000 to 300..700.
     */
    @Test
    public void menWorkingPositionsLimitTheCheZone() {
        // executeStrategy is stubbed only so the abstract class can be instantiated.
        BaseRgcSchedulerSolveStrategy strategy = new BaseRgcSchedulerSolveStrategy() {
            @Override
            public ISolveCompletionEvent executeStrategy() {
                return null;
            }
        };
        // The distances are added in ascending order.
        strategy._menWorkingZoneDistancesAlongTheTrack.add(100.0);
        strategy._menWorkingZoneDistancesAlongTheTrack.add(300.0);
        strategy._menWorkingZoneDistancesAlongTheTrack.add(700.0);
        RgcStatus rgc = new RgcStatus();
        rgc.initializeRgc(1, null, null, true, new RgcWorker(1L, "RGC1"), 1, 100);
        rgc.setOriginalCheZoneStartDistanceAlongTrack(0);
        rgc.setOriginalCheZoneEndDistanceAlongTrack(1000);

        // With the RGC at 400, the nearest position below is 300 and the nearest above is 700. The
        // position at 100 lies outside 300 and does not narrow the zone further.
        strategy.restrictCheZonesDueToAreaStatus(rgc, 400);

        // A delta of 0 requires the exact distances.
        assertEquals(300, rgc.getCheZoneStartDistanceAlongTrack(), 0);
        assertEquals(700, rgc.getCheZoneEndDistanceAlongTrack(), 0);
    }
}
