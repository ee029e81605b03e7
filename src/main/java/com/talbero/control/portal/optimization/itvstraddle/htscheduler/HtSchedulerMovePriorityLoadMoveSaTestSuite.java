/*
 * Runs the straddle carrier scheduler on crane inventory models of load moves, each starting at a
 * yard coordinate, then checks which moves and straddles it scheduled. Each test builds straddles
 * and moves, twins some moves, writes the models, lays out the yard, and runs the scheduler for
 * the pool read from one straddle before asserting. The first test puts one twin load pair and two
 * single loads against one non-twin-capable straddle and one twin-capable straddle. The second
 * sets two twin pairs with different weight gaps against two straddles given different twin weight
 * tolerances.
 */
package com.talbero.control.portal.optimization.itvstraddle.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.Objects;

import org.junit.Test;

public class HtSchedulerMovePriorityLoadMoveSaTestSuite extends BaseN4Test implements StraddleCarrierSchedulerMixin, HtWorkflowMixin {

    /**
     * Supplies the two fixtures, che and crane inventory, that the base harness is given for this
     * suite.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(
                CheFixture.INSTANCE,
                CraneInventoryFixture.INSTANCE
        );
    }

    @Test
    public void testTwinLoadAndTwoSingleLoadMoves() throws BizViolation {

        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
        // The yard model is kept because every load move below is placed at one of its
        // coordinates.
        final YardModel yardModel = modelBuilder.getYardModel();

        // Both straddles share one pool name, and both are expected to be scheduled from the
        // single pool run; only the second is created twin-capable.
        CheBuilder strad = modelBuilder.getCheModel().createNonTwinCapableStraddle().withPool("GLOBAL_POOL");
        CheBuilder twinCapableStrad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

        // The two single loads are kept without a handle, so no assertion refers to them; the twin
        // pair below uses the same coordinates with the first number changed from 1 to 2.
        modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));
        modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 1, 2, 1));

        QuayCraneInventoryModelBuilder.QcMoveBuilder loadTwinMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 2, 1, 1));
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadTwinMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 2, 2, 1));

        // The pairing is made before the models are written, so the scheduler sees these two as
        // twins.
        loadTwinMove1.twinWith(loadTwinMove2);

        harness().writeModels(modelBuilder);
        layoutYard();

        // If the straddle has no pool, requireNonNull throws a NullPointerException carrying this
        // message instead of failing inside getPoolGkey.
        Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
        runScScheduler(poolGkey);

        // twin moves scheduled
        assertMoveScheduled(loadTwinMove1.getWiGkey());
        assertMoveScheduled(loadTwinMove2.getWiGkey());

        assertCheScheduled(strad.getCheGkey());
        assertCheScheduled(twinCapableStrad.getCheGkey());

        // Beyond each load being scheduled, this requires the two to be scheduled as a twin pair.
        assertTwinMovesScheduled(loadTwinMove1.getWiGkey(), loadTwinMove2.getWiGkey());
    }

    @Test
    public void testTwinLoadPriorityWithTwinWgtDiffs() throws BizViolation {

        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
        final YardModel yardModel = modelBuilder.getYardModel();

        // Tolerances of 5000 kg and 10000 kg; pair one below differs by 23000 - 20000 = 3000 kg,
        // under both, and pair two by 27000 - 20000 = 7000 kg, over 5000 but under 10000.
        CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheTwinDiffWgtToleranceInKg(5000.0);
        modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheTwinDiffWgtToleranceInKg(10000.0);

        // twin1
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadTwinMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1)).withGrossContainerWeight(20000.0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadTwinMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 1, 2, 1)).withGrossContainerWeight(23000.0);

        // twin2
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadTwinMove1Pair2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 2, 1, 1)).withGrossContainerWeight(20000.0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadTwinMove2Pair2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 2, 2, 1)).withGrossContainerWeight(27000.0);

        // twin1
        loadTwinMove1.twinWith(loadTwinMove2);
        // twin2
        loadTwinMove1Pair2.twinWith(loadTwinMove2Pair2);

        harness().writeModels(modelBuilder);
        layoutYard();
        Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
        runScScheduler(poolGkey);

        // Verify moves were scheduled
        assertMoveScheduled(loadTwinMove1.getWiGkey());
        assertMoveScheduled(loadTwinMove2.getWiGkey());
        assertTwinMovesScheduled(loadTwinMove1.getWiGkey(), loadTwinMove2.getWiGkey());

        // Pair two, 7000 kg apart, is still expected to be scheduled as a twin pair.
        assertMoveScheduled(loadTwinMove1Pair2.getWiGkey());
        assertMoveScheduled(loadTwinMove2Pair2.getWiGkey());
        assertTwinMovesScheduled(loadTwinMove1Pair2.getWiGkey(), loadTwinMove2Pair2.getWiGkey());
    }
}
