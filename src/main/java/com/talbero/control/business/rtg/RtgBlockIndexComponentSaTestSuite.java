/*
 * Tests RtgBlockIndexComponent in three ways: through the full sequencer data provider on a
 * written model, by calling assignBlockIndex directly on an unwritten builder model, and by
 * checking that both system sequencer configurations include the component. The direct test uses
 * the seven-block CSPV lane so that the expected indices for several blocks can be compared.
 */
package com.talbero.control.business.rtg;

import com.google.common.collect.Iterables;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

public class RtgBlockIndexComponentSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testDoRun() {
        // Lane A with one intrastack move inside block A2; the index is read from the model the
        // data provider returns.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createIntrastackMove()
                .from(builder.coordinate("A2", 1, 1, 1))
                .to(builder.coordinate("A2", 2, 1, 1));
        harness().writeModel(builder);
        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
        IRtgMove move = Iterables.getOnlyElement(model.getMoves());
        // From input 2, index will be 1
        Assert.assertEquals(1, move.getBlockIndex());

    }

    @Test
    public void testAssignBlockIndex() {

        // The builder is passed straight to the component as the model, so no model is written and
        // no data provider runs; the constructor sorts the stowage blocks itself.
        RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.cspvLaneSevenBlocks());

        //Build the Crane and RTG moves
        IRtgCrane crane0 = builder.createCrane().withLastKnownPosition(builder.stack("02C",89, 1));
        // Crane positions are chosen in blocks 02C and 02E so that cranes in two different blocks
        // get checked.
        IRtgCrane crane1 = builder.createCrane().withLastKnownPosition(builder.stack("02E",165, 1));

        IRtgMove move0 = builder.createIntrastackMove()
                .from(builder.coordinate("02D", 127, 1, 1))
                .to(builder.coordinate("02D", 127, 2, 1));
        // Marked as the current move of builder.crane(1), so its index comes from the
        // getCurrentMoves half of the loop, not from the planned moves.
        IRtgMove move1 = builder.createIntrastackMove()
                .from(builder.coordinate("02E", 165, 1, 1))
                .to(builder.coordinate("02E", 165, 2, 1))
                .asCurrentMoveForCrane(builder.crane(1));

        RtgBlockIndexComponent component = new RtgBlockIndexComponent(builder);
        component.assignBlockIndex();

        // Check if the Index for cranes is correct
        Assert.assertEquals("unexpected block index" ,2 ,crane0.getBlockIndex());
        Assert.assertEquals("unexpected block index" , 4, crane1.getBlockIndex());

        // Check if the Index for Moves is correct
        Assert.assertEquals("unexpected block index" ,3 ,move0.getBlockIndex());
        // The move and crane1 are both in block 02E, so they share index 4.
        Assert.assertEquals("unexpected block index" , 4, move1.getBlockIndex());

    }

    /**
     * Tests if RTG Block Index Component is present.
     */
    @Test
    public void testComponentIsPresent() {
        // Both the single work instruction configuration and the standard system configuration
        // must contain the component.
        RtgSequencerTestConfigProvider singleWiConfigProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
        Assert.assertNotNull(singleWiConfigProvider.getComponent(RtgBlockIndexComponent.class));
        RtgSequencerTestConfigProvider configProviderForSystem = RtgTestUtils.getRtgSequencerConfigForSystem();
        Assert.assertNotNull(configProviderForSystem.getComponent(RtgBlockIndexComponent.class));
    }

}
