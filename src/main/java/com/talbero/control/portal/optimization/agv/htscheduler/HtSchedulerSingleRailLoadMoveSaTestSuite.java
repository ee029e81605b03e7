/*
 * Tests that the HT scheduler schedules a single rail load move for an AGV in the "AGV_RAIL" pool.
 * The flow matches the rail discharge test: build the model with racks, write it, lay out the
 * yard, enable logging and run the scheduler for the AGV's owning pool.
 */
package com.talbero.control.portal.optimization.agv.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;

import org.junit.Test;

public class HtSchedulerSingleRailLoadMoveSaTestSuite extends BaseN4Test implements HtSchedulerMixin, HtWorkflowMixin {

    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(CheFixture.INSTANCE, WorkInstructionFixture.INSTANCE, JobStepConfigurationFixture.INSTANCE);
    }

    @Test
    public void testSingleLoadMove() throws BizViolation {
        final WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
        final CheBuilder itv = wiModel.getCheModel().createAgv().withPool("AGV_RAIL");
        // Only a current yard position is set, because the load starts in block A1, and no yard
        // destination is given, unlike the rail discharge move.
        final WiModel.WiBuilder loadMove = wiModel.createRailLoadMove()
                .withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1));

        harness().writeModels(wiModel);
        layoutYard();

        enableSchedulerLogging();

        runHtSchedulerForOwningPool(itv.getCheGkey());

        // The check covers the one load work instruction without naming the AGV.
        assertMoveScheduled(ImmutableList.of(loadMove.getWiGkey()));
    }
}
