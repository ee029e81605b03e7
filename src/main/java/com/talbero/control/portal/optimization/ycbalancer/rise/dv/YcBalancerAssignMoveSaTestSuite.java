/*
 * Checks how YcBalancerAssignMove changes a crane's six per-time-frame block assignments on small
 * yards. A move within the same lane switches block at the move's time frame. A move across lanes
 * leaves that frame null while the crane is between blocks, and the new block starts one frame
 * later. undoMove restores the saved frames. Simple getters return the stored or fixed values.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the {@link YcBalancerAssignMove} class.
 */
public class YcBalancerAssignMoveSaTestSuite extends BaseN4Test implements YcBalancerMixin {

    /**
     * Test when a crane is moved within the same lane
     */
    @Test
    public void testExecuteMoveSameLane() {
        // The test name shows that A1 and A2 are in the same lane, so no null transit frame is
        // expected.
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());

        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)); // index 0
        builder.createCrane().withLastKnownPosition(builder.stack("A2", 1, 1)); // index 1

        RiseTestShell shell = createYcBalancerShell(builder);

        final IYcBalancerBlock blockA1 = builder.getBalancerBlocks().get("A1");
        final IYcBalancerBlock blockA2 = builder.getBalancerBlocks().get("A2");

        // In the default state each crane sits at its start block in every frame, as the untouched
        // dv1 array below shows.
        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerDv dv0 = (YcBalancerDv) state.get(0);
        YcBalancerDv dv1 = (YcBalancerDv) state.get(1);

        YcBalancerAssignMove move = new YcBalancerAssignMove();

        // move crane 0 from A1 to A2
        move.setMoveProperties(0, DemandTimeFrame.T1, blockA1, blockA2);
        move.executeMove(state);
        shell.checkDecisionState(state);
        // Worked example: crane 0 starts in A1 and the move is at T1, ordinal 1. Slot 0 keeps A1
        // and slots 1 to 5 become A2.
        Assert.assertArrayEquals(
                "unexpected dv0",
                new IYcBalancerBlock[] {blockA1, blockA2, blockA2, blockA2, blockA2, blockA2},
                dv0.getAssignedBlocks());
        // Crane 1 was not targeted, so all six of its slots stay at its start block, A2.
        Assert.assertArrayEquals(
                "unexpected dv1",
                new IYcBalancerBlock[] {blockA2, blockA2, blockA2, blockA2, blockA2, blockA2},
                dv1.getAssignedBlocks());

        // move crane 1 from A2 to A1
        move.setMoveProperties(1, DemandTimeFrame.T2, blockA2, blockA1);
        move.executeMove(state);
        shell.checkDecisionState(state);
        Assert.assertArrayEquals(
                "unexpected dv0",
                new IYcBalancerBlock[] {blockA1, blockA2, blockA2, blockA2, blockA2, blockA2},
                dv0.getAssignedBlocks());
        // The second move is at T2, ordinal 2, so crane 1 keeps A2 in slots 0 and 1 and takes A1
        // from slot 2 on.
        Assert.assertArrayEquals(
                "unexpected dv1",
                new IYcBalancerBlock[] {blockA2, blockA2, blockA1, blockA1, blockA1, blockA1},
                dv1.getAssignedBlocks());

    }

    @Test
    public void testExecuteMoveDifferentLane() throws Exception {
        // The test name shows that A1 and B1 are in different lanes, so moving between them goes
        // through a null frame.
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(
                YardModelFactory.twoRtgLanesWithoutTzs()
        );

        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)); // index 0

        RiseTestShell shell = createYcBalancerShell(builder);

        final IYcBalancerBlock blockA1 = builder.getBalancerBlocks().get("A1");
        final IYcBalancerBlock blockB1 = builder.getBalancerBlocks().get("B1");
        final IYcBalancerBlock blockA2 = builder.getBalancerBlocks().get("A2");

        // set a base decision state initially set to start block
        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerDv dv0 = (YcBalancerDv) state.get(0);

        YcBalancerAssignMove move = new YcBalancerAssignMove();

        // move crane 0 from A1 to B1
        move.setMoveProperties(0, DemandTimeFrame.T0, blockA1, blockB1);
        move.executeMove(state);
        shell.checkDecisionState(state);
        // The move is at T0 across lanes, so slot 0 is null while the crane travels and B1 applies
        // from slot 1.
        Assert.assertArrayEquals(
                "unexpected dv0",
                new IYcBalancerBlock[] {null, blockB1, blockB1, blockB1, blockB1, blockB1},
                dv0.getAssignedBlocks());

        // move crane 0 from B1 to A2
        move.setMoveProperties(0, DemandTimeFrame.T2, blockB1, blockA2);
        move.executeMove(state);
        shell.checkDecisionState(state);
        // This move is at T2 from B1 to A2, also across lanes. Slot 2 becomes null, slots 3 to 5
        // hold A2, and slots 0 and 1 are untouched.
        Assert.assertArrayEquals(
                "unexpected dv0",
                new IYcBalancerBlock[] {null, blockB1, null, blockA2, blockA2, blockA2},
                dv0.getAssignedBlocks());

        // undo the move
        move.undoMove(state);
        // The undo restores only slots 2 to 5, saved by the second execute, and returns them to
        // B1. Slots 0 and 1 were never changed by that move.
        Assert.assertArrayEquals(
                "unexpected dv0",
                new IYcBalancerBlock[] {null, blockB1, blockB1, blockB1, blockB1, blockB1},
                dv0.getAssignedBlocks());

    }

    @Test
    public void testGetDvIndex() {
        YcBalancerAssignMove move = new YcBalancerAssignMove();
        // Null time frame and blocks are accepted here because setMoveProperties only stores them
        // and nothing executes the move.
        move.setMoveProperties(32, null, null, null);
        // getDvIndex returns -1 even though crane index 32 is set.
        Assert.assertEquals(-1L, move.getDvIndex());
    }

    @Test
    public void testCraneIndex() {
        YcBalancerAssignMove move = new YcBalancerAssignMove();
        move.setMoveProperties(32, null, null, null);
        // The crane index is returned exactly as stored, with no check against any problem size.
        Assert.assertEquals(32L, move.getCraneIndex());
    }

}
