/*
 * Tests that the HT scheduler assigns a single quay crane discharge move to the only available
 * AGV. Each test builds a dual-trolley crane inventory with one AGV in "AGV_POOL" and one
 * discharge move, writes the model, lays out the yard and runs the scheduler for the crane's point
 * of work. Both tests then check that the move went to that AGV and that the work assignment job
 * step results cover that one work instruction. The second test first clears the unit's last known
 * position bin in a session, to show that scheduling still succeeds without it.
 */
package com.talbero.control.portal.optimization.agv.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;

import org.junit.Test;

/**
 * Only HtSchedulerMixin is implemented, because these tests use no workflow execution.
 */
public class HtSchedulerSingleDischargeMoveSaTestSuite extends BaseN4Test implements HtSchedulerMixin {

    @Override
    protected Collection<TestFixture> getFixtures() {
        // CraneInventoryFixture backs the QuayCraneInventoryModelBuilder that both tests write.
        return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE, JobStepConfigurationFixture.INSTANCE);
    }

    @Test
    public void testSingleDischargeMove() throws BizViolation {
        final QuayCraneInventoryModelBuilder craneModelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
        // The AGV is created from the crane builder's own CHE model, so it is written with the
        // crane inventory in a single writeModels call.
        final CheBuilder itv = craneModelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        final QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove = craneModelBuilder.createDischargeMove();

        harness().writeModels(craneModelBuilder);

        // The yard is laid out after the models are written and before the scheduler runs.
        layoutYard();
        // The run is scoped to the crane's point of work, taken from the builder, not to an AGV
        // pool.
        runHtSchedulerForPow(craneModelBuilder.getPowGkey());

        assertMoveScheduled(dischargeMove.getWiGkey(), itv.getCheGkey());
        // The expected list holds one work instruction, matching the single discharge move
        // created.
        assertWaJsmResult(ImmutableList.of(dischargeMove.getWiGkey()));
    }

    @Test
    public void testDischargeWithNullVesselPosBin() throws BizViolation {
        final QuayCraneInventoryModelBuilder craneModelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
        final CheBuilder itv = craneModelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        final QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove = craneModelBuilder.createDischargeMove();

        harness().writeModels(craneModelBuilder);

        layoutYard();
        // The bin is cleared in its own session, after layout and before the scheduler, so the
        // scheduler reads the cleared value.
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, dischargeMove.getUfv().getUfvGkey());
            // Only the bin of the unit's last known position is nulled, and the rest of the
            // position stays unchanged.
            ufv.getUfvLastKnownPosition().setPosBin(null);
        });

        runHtSchedulerForPow(craneModelBuilder.getPowGkey());

        assertMoveScheduled(dischargeMove.getWiGkey(), itv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(dischargeMove.getWiGkey()));
    }
}
