/*
 * Exercises AutomationModelBuilder and the AutomationWorldModel it builds, and also ShortestPath
 * on its own. Each test makes a fresh builder and feeds it blocks and directed paths. It then
 * checks which agents the builder holds, how bins are found through their blocks, and which
 * end-to-end distances buildWorldModel keeps. The tests share no state, so their order does not
 * matter.
 */
package com.talbero.control.simulation.automation.model;

import com.talbero.control.simulation.automation.service.AhtJobStepServiceAgent;
import com.talbero.control.simulation.automation.service.AscSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AshSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.QcSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.TransferZoneDeckerServiceAgent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The builder's rules: which agents a model gets, how bins are looked up, and which shortest paths the distance
 * matrix keeps.
 */
public class AutomationModelBuilderTest {

    /**
     * The first constructor argument picks a base agent set and any further names add groups.
     * "all" has the decker and the ASC scheduler but no ASH scheduler, while "some" plus QC and
     * ASH has the ASH and QC schedulers but no ASC scheduler.
     */
    @Test
    public void agentSetsFollowTheNamedGroups() {
        final AutomationModelBuilder all = new AutomationModelBuilder("all");
        assertTrue(all.containsAgent(TransferZoneDeckerServiceAgent.class.getName()));
        assertTrue(all.containsAgent(AscSchedulerServiceAgent.class.getName()));
        assertFalse(all.containsAgent(AshSchedulerServiceAgent.class.getName()));

        final AutomationModelBuilder some = new AutomationModelBuilder("some", "QC", "ASH");
        assertTrue(some.containsAgent(TransferZoneDeckerServiceAgent.class.getName()));
        assertTrue(some.containsAgent(QcSchedulerServiceAgent.class.getName()));
        assertTrue(some.containsAgent(AshSchedulerServiceAgent.class.getName()));
        assertFalse(some.containsAgent(AscSchedulerServiceAgent.class.getName()));

        // Removing the ASC/AGV agents drops the AHT job step agent but keeps the ASH scheduler
        // that its own group added.
        some.removeAscAgvAgents();
        assertFalse(some.containsAgent(AhtJobStepServiceAgent.class.getName()));
        assertTrue(some.containsAgent(AshSchedulerServiceAgent.class.getName()));
    }

    @Test
    public void blockLookupFindsBlocksAndTheirSlots() {
        final AutomationModelBuilder builder = new AutomationModelBuilder();
        final SimBin block = new SimBin("A01");
        // Only the block is added, yet the slot is still found because it was made with the block
        // as its parent, so lookup goes through a known block to its slots.
        final SimBin slot = new SimBin("A01.2.1.1", block);
        builder.addBlock(block);
        assertSame(block, builder.getBlock("A01"));
        assertSame(slot, builder.getBlock("A01.2.1.1"));
        // An unknown slot id under a known block gives null rather than the block, and a block
        // that was never added also gives null.
        assertNull(builder.getBlock("A01.9.9.9"));
        assertNull(builder.getBlock("B01"));

        // The built world model answers the same lookups as the builder did.
        final AutomationWorldModel model = builder.buildWorldModel();
        assertSame(slot, model.getBlock("A01.2.1.1"));
        assertNull(model.getBlock("A01.9.9.9"));
    }

    @Test
    public void distanceMatrixKeepsShortestPathsBetweenEndPoints() {
        final AutomationModelBuilder builder = new AutomationModelBuilder();
        final SimBin a = new SimBin("A");
        final SimBin c = new SimBin("C");
        final SimBin lane = new SimBin("LANE");
        final SimBin bay = new SimBin("V1-1", new SimBin("V1"));
        // The bay becomes an end point through its own isVessel flag, even though its parent V1 is
        // never added.
        bay.setAttribute("isVessel", Boolean.TRUE);
        builder.addBlock(a).addBlock(c);
        // Through LANE, A reaches C in 5 + 3 = 8, which beats the direct 10, and A reaches the bay
        // in 8 + 7 = 15. The four paths kept are A->C, A->V1-1, C->V1-1 and V1-1->C.
        builder.addPath(new SimPath(a, lane, 5)).addPath(new SimPath(lane, c, 3)).addPath(new SimPath(a, c, 10))
                .addPath(new SimPath(c, bay, 7)).addPath(new SimPath(bay, c, 7));

        final AutomationWorldModel model = builder.buildWorldModel();
        assertEquals(8L, model.getPath("A->C").getDistance());
        assertEquals(15L, model.getPath("A->V1-1").getDistance());
        assertEquals(7L, model.getPath("C->V1-1").getDistance());
        // a lane that is neither a block, a slot of one nor a vessel bin is no end point
        assertNull(model.getPath("A->LANE"));
        assertNull(model.getPath("LANE->C"));
        // paths are directed
        assertNull(model.getPath("C->A"));
        assertEquals(4, model.getPaths().size());
    }

    @Test
    public void laterSearchesStillReachBinsThatPathsOnlyLeadTo() {
        // The bay V is only ever a path target, never a source, and both searches run on one
        // shared ShortestPath instance.
        final SimBin a = new SimBin("A");
        final SimBin c = new SimBin("C");
        final SimBin bay = new SimBin("V");
        final java.util.Map<String, SimPath> direct = new java.util.HashMap<>();
        for (SimPath path : new SimPath[]{new SimPath(a, c, 8), new SimPath(c, bay, 7)}) {
            direct.put(path.getId(), path);
        }
        final ShortestPath shortestPath = new ShortestPath(direct);
        // This search from C runs first and reaches V at 7, and only then does the search from A
        // trace 8 + 7 = 15.
        assertEquals(7L, shortestPath.findShortPath(c).get("C->V").getDistance());
        // the search from C marked V visited; the search from A must not take that over
        assertEquals(15L, shortestPath.findShortPath(a).get("A->V").getDistance());
    }
}
