/*
 * Checks that two inter-block yard moves linked as twins are scheduled together on one AGV. Each
 * test builds a WiModel with one AGV in pool "AGV_POOL" and two 20-length moves from block A1 to
 * block A2, sitting in adjacent columns at both ends, and twins them. It then writes the models,
 * lays out the yard, runs the scheduler for the AGV's owning pool and asserts both moves landed on
 * that AGV. The two tests differ only in the factory that builds the model: one has racks, the
 * other synchronous transfer only.
 */
package com.talbero.control.portal.optimization.agv.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;

import org.junit.Test;

/**
 * Test suite for scheduling twin yard moves on AGVs.
 *
 */

public class HtSchedulerTwinYardMoveSaTestSuite extends BaseN4Test implements HtSchedulerMixin {

    /**
     * The work-instruction fixture takes the place of the crane-inventory fixture used by the
     * sibling suites, matching the WiModel-based setup below.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(
                CheFixture.INSTANCE,
                WorkInstructionFixture.INSTANCE,
                JobStepConfigurationFixture.INSTANCE
        );
    }

    @Test
    /**
     * Test for twin yard moves with racks. Source and destination blocks have racks.
     * Expected result: The yard moves destined to the same destination block are scheduled in the same AGV.
     */
     public void testTwinYardMove() throws BizViolation {

        final WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
        CheBuilder agv = wiModel.getCheModel().createAgv()
                                .withPool("AGV_POOL");
        // The two moves differ only in the column coordinate (1 for this move, 2 for the next), so
        // the pair starts side by side in A1 and ends side by side in A2.
        WiModel.WiBuilder yardMove1 = wiModel.createInterBlockMove20()
                                             .withCurrentYardPosition(wiModel.getYard().coordinate("A1",1,1,1))
                                             .withDestinationYardPosition(wiModel.getYard().coordinate("A2",1,1,1));
        WiModel.WiBuilder yardMove2 = wiModel.createInterBlockMove20()
                                             .withCurrentYardPosition(wiModel.getYard().coordinate("A1",1,2,1))
                                             .withDestinationYardPosition(wiModel.getYard().coordinate("A2",1,2,1));
        // The twin link is set on the builders before writeModels, so it is part of what gets
        // written.
        yardMove1.twinWith(yardMove2);

        harness().writeModels(wiModel);
        layoutYard();
        // The scheduler is scoped through the AGV's gkey and its owning pool, rather than by a POW
        // gkey as in the quay-crane suites.
        runHtSchedulerForOwningPool(agv.getCheGkey());

        assertTwinsScheduled(yardMove1.getWiGkey(), yardMove2.getWiGkey(), agv.getCheGkey());
        // The list gives the first twin's gkey, then the second's.
        assertWaJsmResult(ImmutableList.of(yardMove1.getWiGkey(), yardMove2.getWiGkey()));
    }

    @Test
    /**
     * Test for twin yard moves without racks. Source and destination blocks do not have racks.
     * Expected result: The yard moves destined to the same destination block are scheduled in the same AGV.
     */
    public void testTwinYardMoveWithNoRacks() throws BizViolation {

        // This factory is the only change from the rack case; the moves, twinning and assertions
        // that follow are the same.
        final WiModel wiModel = WiModelFactory.interBlockWiModelWithSynchronousTransferOnly();

        CheBuilder agv = wiModel.getCheModel().createAgv().withPool("AGV_POOL");
        WiModel.WiBuilder yardMove1 = wiModel.createInterBlockMove20()
                                             .withCurrentYardPosition(wiModel.getYard().coordinate("A1",1,1,1))
                                             .withDestinationYardPosition(wiModel.getYard().coordinate("A2",1,1,1));
        WiModel.WiBuilder yardMove2 = wiModel.createInterBlockMove20()
                                             .withCurrentYardPosition(wiModel.getYard().coordinate("A1",1,2,1))
                                             .withDestinationYardPosition(wiModel.getYard().coordinate("A2",1,2,1));
        yardMove1.twinWith(yardMove2);

        harness().writeModels(wiModel);
        layoutYard();
        runHtSchedulerForOwningPool(agv.getCheGkey());

        assertTwinsScheduled(yardMove1.getWiGkey(), yardMove2.getWiGkey(), agv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(yardMove1.getWiGkey(), yardMove2.getWiGkey()));
    }
}
