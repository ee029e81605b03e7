/*
 * Builds a pool manager from the factory's fixture controller and checks the resulting pools. Each
 * pool's laden, unladen, unavailable and idle counts must stay non-negative and add up to its
 * total at each change time. The totals of all pools must add up to a fixed fleet size at every
 * time any total changes, and the expected number of pools must exist.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.Iterables;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class BasicAgvPoolManagerSaTestSuite extends BaseTimelineTest {

    public static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.getMaerskMary();

    private IAgvPoolManager _agvPoolManager;
    private static final Logger LOGGER = Logger.getLogger(BasicAgvPoolManagerSaTestSuite.class);

    public void setUp() throws Exception {
        super.setUp();
        // The fixture is obtained from the supplier on each setUp call, and the manager is rebuilt
        // from it.
        _agvPoolManager = new BasicAgvPoolManager(TEST_SUPPLIER.get());
    }

    public void testAllAgvPools() {
        for (IAgvPool p : _agvPoolManager) {
            testAgvPool(p);
        }
    }

    private void testAgvPool(IAgvPool inAgvPool) {
        ICapacityModel total = inAgvPool.getTotal();
        ICapacityModel laden = inAgvPool.getLadenWorking();
        ICapacityModel unladen = inAgvPool.getUnladenWorking();
        ICapacityModel unavailable = inAgvPool.getUnavailable();
        ICapacityModel idle = inAgvPool.getIdle();

        // Holds the sorted union of every change time in the four component series; the total's
        // own change times are not added, so the sum is checked only where a component changes.
        SortedSet<Long> timeSet = new TreeSet<>();

        timeSet.addAll(laden.getTimeSeries().keySet());
        timeSet.addAll(unladen.getTimeSeries().keySet());
        timeSet.addAll(unavailable.getTimeSeries().keySet());
        timeSet.addAll(idle.getTimeSeries().keySet());

        for (Long time : timeSet) {
            //check that number of AGV_LADEN agvs is not negative
            assertTrue("AGV_LADEN pool count is less than zero for " + inAgvPool
                            + " at time: " + new Date(time.longValue()),
                    laden.getOccupancyAtTime(time) >= 0);

            //check that number of AGV_UNLADEN agvs is not negative
            assertTrue("AGV_UNLADEN pool count is less than zero for " + inAgvPool
                            + " at time: " + new Date(time.longValue()),
                    unladen.getOccupancyAtTime(time) >= 0);

            //check that number of AGV_UNAVAILABLE agvs is not negative
            assertTrue("AGV_UNAVAILABLE pool count is less zero than for " + inAgvPool
                            + " at time: " + new Date(time.longValue()),
                    unavailable.getOccupancyAtTime(time) >= 0);

            //check that number of AGV_IDLE agvs is not negative
            assertTrue("AGV_IDLE pool count is less than zero for " + inAgvPool
                            + " at time: " + new Date(time.longValue()),
                    idle.getOccupancyAtTime(time) >= 0);

            // Despite its name, totalTime holds an AGV count; e.g. laden 3, unladen 1, unavailable
            // 0 and idle 2 must match a total of 6.
            int totalTime = laden.getOccupancyAtTime(time)
                    + unladen.getOccupancyAtTime(time)
                    + unavailable.getOccupancyAtTime(time)
                    + idle.getOccupancyAtTime(time);

            assertEquals("Unexpected total agv count for chepool: " + inAgvPool.getPoolID()
                    + " at time: " + time, total.getOccupancyAtTime(time), totalTime );

        }
    }

    public void testTotalAgvCount(){
        List<ICapacityModel> chePoolTotal = new ArrayList<>();
        Iterator<IAgvPool> it = _agvPoolManager.iterator();
        SortedSet<Long> timeSet = new TreeSet<>();
        while (it.hasNext()){
            IAgvPool che = it.next();
            chePoolTotal.add(che.getTotal());
            timeSet.addAll(che.getTotal().getTimeSeries().keySet());
        }

        // At each time any pool's total changes, the totals of all pools are summed. A move
        // between pools raises one total and lowers another at the same instant, so the sum must
        // stay at the expected 62.
        for (Long l : timeSet){
            long t = l;
            int total = 0;
            for (ICapacityModel bcm : chePoolTotal){
                total += bcm.getOccupancyAtTime(t);
            }
            assertEquals("Unexpected number of total agv", 62, total);
        }
    }

    /**
     * Iterables.size walks the manager's iterator, which yields one pool per distinct start-event
     * pool name.
     */
    public void testAgvPoolCount(){
        assertEquals("Unexpected number of AgvPools ", 6,
                Iterables.size(_agvPoolManager));
    }

}
