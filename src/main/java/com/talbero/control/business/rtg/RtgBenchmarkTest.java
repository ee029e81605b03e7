/*
 * Benchmarks the RTG sequencer by building yard models in the builder, writing them through the
 * harness and running the sequencer, the dispatcher or the sequencer data provider against them.
 * The rehandle and megablock scenarios first rebuild and then freeze the live data cache, and then
 * run the data provider 50 times in a row, checking the move count each time. The scenarios share
 * fillWithContainers, which stacks containers over a whole block up to a given tier. The
 * parameterized runner repeats the whole class once per entry returned by data().
 */
package com.talbero.control.business.rtg;

import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class RtgBenchmarkTest extends BaseN4Test implements RtgMixin {

    /**
     * Controls how many parameter sets data() returns, and so how many times the class runs; with
     * 1 each test runs once.
     */
    private static final int TEST_REPEATS = 1;

    private static final Logger LOGGER = Logger.getLogger(RtgBenchmarkTest.class);

    /**
     * Each inner array has length zero, so the runner passes no constructor arguments and only
     * uses the list size as a repeat count.
     */
    @Parameterized.Parameters
    public static Collection<Object[]> data() {
        // One empty parameter set per repetition of the tests
        return Arrays.asList(new Object[TEST_REPEATS][0]);
    }

    @Test
    public void testInboundRoadMoves() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(5);
        // The kind is set on the builder's moves before writeModel, so the stored moves are
        // written as Receival moves.
        builder.getMoves().forEach(m -> m.setWiMoveKind(WiMoveKindEnum.Receival));
        harness().writeModel(builder);
        // The dispatcher runs only after the sequencer has run on the lane this builder created.
        runRtgSequencer(builder.getLaneName());
        runRtgDispatcher();
    }

    /**
     * Outbound move from the bottom of a filled stack in block BB, with extra containers stacked on top.
     */
    public void testRehandles() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneB();
        builder.createCrane().coveringEntireLane();

        // With tier limit 2, every stack in block BB gets containers at tiers 1 and 2, assuming
        // the block's first tier index is 1.
        fillWithContainers(builder, "BB", 2);
        ICoordinate myPosition = builder.coordinate("BB", 5, 1, 1);
        // The fill already put a container at bay 5, cell 1, tier 1; it is removed here so that
        // coordinate is occupied only by the container of the outbound move.
        Iterables.removeIf(builder.getContainers(), c -> c.getContainerPosition().equals(myPosition));
        builder.createOutboundMove()
                .from(myPosition)
                .to(builder.coordinate("BT", 5, 1, 1))
                .withTruckInTransit();
        // With these two, the container being moved has containers at tiers 2, 3 and 4 above it;
        // the expected 4 moves are the outbound move plus one move for each of those three.
        builder.createContainer(builder.coordinate("BB", 5, 1, 3));
        builder.createContainer(builder.coordinate("BB", 5, 1, 4));


        harness().writeModel(builder);

        // The cache is rebuilt after writeModel so it holds the new model, then frozen so every
        // loop iteration reads the same data.
        rebuildLiveDataCache();
        setLiveDataCacheFrozen();

        // Each of the 50 runs must report the same move count, so a result that drifts between
        // runs of the data provider fails the test.
        for (int i = 0; i < 50; i++) {
            IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
            Assert.assertEquals("unexpected number of moves", 4, model.getMoves().size());
        }

    }

    /**
     * Megablock test for rehandle containers.
     */
    public void testRehandleDeckerMegablock() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForMegaBlock();
        builder.createCrane().coveringEntireLane();

        // Filling MB up to tier 3 leaves tiers 2 and 3 above the container removed below, so the
        // expected count of 3 is the outbound move plus two.
        fillWithContainers(builder, "MB", 3);
        ICoordinate myPosition = builder.coordinate("MB", 5, 1, 1);
        Iterables.removeIf(builder.getContainers(), c -> c.getContainerPosition().equals(myPosition));
        builder.createOutboundMove()
               .from(myPosition)
               .to(builder.coordinate("MT", 5, 1, 1))
               .withTruckInTransit();

        harness().writeModel(builder);

        rebuildLiveDataCache();
        setLiveDataCacheFrozen();

        for (int i = 0; i < 50; i++) {
            IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
            Assert.assertEquals("unexpected number of moves", 3, model.getMoves().size());
        }

    }

    /**
     * Megablock test for an inbound move planned to a temporarily blocked stack; the container must be redecked.
     */
    public void testIntrablockDeckerMegablock() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForMegaBlock();
        builder.createCrane().coveringEntireLane();

        fillWithContainers(builder, "MB", 3);
        ICoordinate invalidStowPosition = builder.coordinate("MB", 25, 3, 4);
        ICoordinate tzPosition = builder.coordinate("MT", 25, 1, 1);
        builder.createInboundMove()
                .from(tzPosition)
                .to(invalidStowPosition)
                .withTruckArrivedAt(tzPosition);

        harness().writeModel(builder);
        
        // The stack is marked temporarily blocked in its own session after the model is written
        // and before the cache is rebuilt, so the frozen cache sees it as blocked.
        session().openAndRun(()->{
            YardStack stack = getEntity(YardStack.class, invalidStowPosition.getBinGkey());
            StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack,"for test");
        });

        rebuildLiveDataCache();
        setLiveDataCacheFrozen();

        for (int i = 0; i < 50; i++) {
            IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
            Assert.assertEquals("unexpected number of moves", 1, model.getMoves().size());
            // The only move must not end at the planned stow coordinate, because that stack is
            // blocked.
            Assert.assertFalse("container must be redecked", invalidStowPosition.equals(model.getMoves().get(0).getEndCoordinate()));
        }

    }

    /**
     * Creates one container per bay, cell and tier of the named block, with bays and cells taken
     * inclusive from the block range and tiers running from the block's first tier up to inTier
     * inclusive; if inTier is below the first tier, no containers are created.
     */
    void fillWithContainers(RtgModelBuilder inBuilder, String inBlockName, int inTier) {
        IBlockRange block = inBuilder.getRtgLane().findBlockByName(inBlockName);
        for (int row = block.getFirstBayIndex(); row <= block.getLastBayIndex(); row++) {
            for (int col = block.getFirstCellIndex(); col <= block.getLastCellIndex(); col++) {
                for (int tier = block.getFirstTierIndex(); tier <= inTier; tier++) {
                    inBuilder.createContainer(inBuilder.coordinate(block.getBlockName(), row, col, tier));
                }
            }
        }
    }
}
