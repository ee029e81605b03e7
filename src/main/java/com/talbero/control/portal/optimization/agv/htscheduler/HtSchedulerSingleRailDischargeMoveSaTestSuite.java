/*
 * Tests that the HT scheduler schedules a single rail discharge move for an AGV in the "AGV_RAIL"
 * pool. It builds an inter-block work instruction model with racks, with a move from A1/1/1/1 to
 * A2/1/1/1. It writes the model, lays out the yard, turns on scheduler logging and runs the
 * scheduler for the AGV's owning pool.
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

public class HtSchedulerSingleRailDischargeMoveSaTestSuite extends BaseN4Test implements HtSchedulerMixin, HtWorkflowMixin {

    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(CheFixture.INSTANCE, WorkInstructionFixture.INSTANCE, JobStepConfigurationFixture.INSTANCE);
    }

    @Test
    public void testSingleDischargeMove() throws BizViolation {
        // A model with racks is used, unlike the yard-move tests, and the AGV joins the "AGV_RAIL"
        // pool.
        final WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
        final CheBuilder itv = wiModel.getCheModel().createAgv().withPool("AGV_RAIL");
        final WiModel.WiBuilder dischargeMove = wiModel.createRailDischargeMove()
                .withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1))
                .withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));

        harness().writeModels(wiModel);

        layoutYard();

        // Logging is switched on just before the run, so the output covers only this scheduler
        // pass.
        enableSchedulerLogging();

        runHtSchedulerForOwningPool(itv.getCheGkey());
        
        // This overload checks only the list of work instructions and names no AGV, so it passes
        // whichever CHE takes the move.
        assertMoveScheduled(ImmutableList.of(dischargeMove.getWiGkey()));
    }
}
