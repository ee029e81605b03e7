/*
 * Runs the straddle carrier scheduler on crane inventory models whose discharge moves are at the
 * quay crane backreach, then checks which moves and straddles it scheduled. Each test takes the
 * same steps in order: build straddles and moves with the model builder, twin chosen moves, write
 * the models through the harness, lay out the yard, read the pool gkey from a straddle, run the
 * scheduler for that pool, then assert. The first test mixes one twin pair and two single moves
 * with one non-twin-capable straddle. The second uses two twin pairs with different weight gaps
 * against straddles given different twin weight tolerances.
 */
package com.talbero.control.portal.optimization.itvstraddle.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.Objects;

import org.junit.Test;

public class HtSchedulerMovePriorityDischargeMoveSaTestSuite extends BaseN4Test implements StraddleCarrierSchedulerMixin, HtWorkflowMixin {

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
    public void testTwinDischargeAndTwoSingleDischargeMoves() throws BizViolation {

        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
        modelBuilder.getYardModel();

        // Both straddles get the same pool name, and the assertions below expect both to be
        // scheduled from one pool run; only the second is created twin-capable.
        CheBuilder strad = modelBuilder.getCheModel().createNonTwinCapableStraddle().withPool("GLOBAL_POOL");
        CheBuilder twinCapableStrad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

        // These two single moves stay in the model next to the twin pair, but they are kept
        // without a handle and no assertion refers to them.
        modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach();
        modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach();

        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeTwinMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach();
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeTwinMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach();

        // The pairing is made before the models are written, so it is part of what the scheduler
        // reads.
        dischargeTwinMove1.twinWith(dischargeTwinMove2);

        harness().writeModels(modelBuilder);
        layoutYard();

        // If the straddle has no pool, requireNonNull throws a NullPointerException carrying this
        // message before getPoolGkey is reached.
        Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
        runScScheduler(poolGkey);

        // twin moves scheduled
        assertMoveScheduled(dischargeTwinMove1.getWiGkey());
        assertMoveScheduled(dischargeTwinMove2.getWiGkey());

        assertCheScheduled(strad.getCheGkey());
        assertCheScheduled(twinCapableStrad.getCheGkey());

        // Each move being scheduled on its own is not enough here; this also requires the two to
        // be scheduled as a twin pair.
        assertTwinMovesScheduled(dischargeTwinMove1.getWiGkey(), dischargeTwinMove2.getWiGkey());
    }

    @Test
    public void testTwinDischargePriorityWithTwinWgtDiffs() throws BizViolation {

        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
        modelBuilder.getYardModel();

        // Tolerances of 5000 kg and 10000 kg; pair one below differs by 23000 - 20000 = 3000 kg,
        // under both, and pair two by 27000 - 20000 = 7000 kg, over 5000 but under 10000.
        CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheTwinDiffWgtToleranceInKg(5000.0);
        modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheTwinDiffWgtToleranceInKg(10000.0);

        // twin1
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeTwinMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach().withGrossContainerWeight(20000.0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeTwinMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach().withGrossContainerWeight(23000.0);

        // twin2
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeTwinMove1Pair2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach().withGrossContainerWeight(20000.0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeTwinMove2Pair2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach().withGrossContainerWeight(27000.0);

        // twin1
        dischargeTwinMove1.twinWith(dischargeTwinMove2);
        // twin2
        dischargeTwinMove1Pair2.twinWith(dischargeTwinMove2Pair2);

        harness().writeModels(modelBuilder);
        layoutYard();
        Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
        runScScheduler(poolGkey);

        // Verify moves were scheduled
        assertMoveScheduled(dischargeTwinMove1.getWiGkey());
        assertMoveScheduled(dischargeTwinMove2.getWiGkey());
        assertTwinMovesScheduled(dischargeTwinMove1.getWiGkey(), dischargeTwinMove2.getWiGkey());

        // Pair two, with its 7000 kg gap, is still expected to be scheduled as a twin pair.
        assertMoveScheduled(dischargeTwinMove1Pair2.getWiGkey());
        assertMoveScheduled(dischargeTwinMove2Pair2.getWiGkey());
        assertTwinMovesScheduled(dischargeTwinMove1Pair2.getWiGkey(), dischargeTwinMove2Pair2.getWiGkey());
    }
}
