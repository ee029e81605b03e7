/*
 * Tests that the HT scheduler assigns single yard-side moves to the only AGV in "AGV_POOL". One
 * test builds an inter-block move from A1/1/1/1 to A2/1/1/1 and also checks the job step results.
 * The other builds a yard with two ASC blocks and mixed-type end transfer zones, adds an x-ray
 * special block and lays out the yard with that block. It then checks that an x-ray move starting
 * at A1/1/1/1 is given to the AGV.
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
import com.talbero.yard.testharness.SpecialBlockFixture;
import com.talbero.yard.testharness.SpecialBlockModel;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.util.Collection;

import org.junit.Test;

public class HtSchedulerSingleYardMoveSaTestSuite extends BaseN4Test implements HtSchedulerMixin {

    @Override
    protected Collection<TestFixture> getFixtures() {
        // SpecialBlockFixture is needed for the SpecialBlockModel that the x-ray test writes.
        return ImmutableList.of(CheFixture.INSTANCE, WorkInstructionFixture.INSTANCE, JobStepConfigurationFixture.INSTANCE, SpecialBlockFixture.INSTANCE);
    }

    @Test
    public void testSingleYardMove() throws BizViolation {
        final WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
        final CheBuilder itv = wiModel.getCheModel().createAgv().withPool("AGV_POOL");
        final WiModel.WiBuilder yardMove = wiModel.createInterBlockMove()
                .withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1))
                .withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));

        harness().writeModels(wiModel);

        layoutYard();

        runHtSchedulerForOwningPool(itv.getCheGkey());

        assertMoveScheduled(yardMove.getWiGkey(), itv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(yardMove.getWiGkey()));
    }

    @Test
    public void testSingleXrayMove() throws BizViolation {
        final YardModel yardModel = YardModelFactory.twoAscBlockWithMixedTypeEndTzs();
        final CheModel cheModel = new CheModel(yardModel);
        // The x-ray block is added to the same YardModel that the CHE model wraps, so the AGV and
        // the block share one yard.
        final SpecialBlockModel specialBlockModel = new SpecialBlockModel(yardModel).withXray();
        // WiModel is built from the CHE and special block models, so writing wiModel alone writes
        // all of them.
        final WiModel wiModel = new WiModel(cheModel, specialBlockModel);

        final CheBuilder itv = wiModel.getCheModel().createAgv().withPool("AGV_POOL");
        final WiModel.WiBuilder xrayMove = wiModel.createXrayMove()
                .withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1));

        harness().writeModels(wiModel);

        // The x-ray test needs this layout variant, not layoutYard, so the x-ray block is part of
        // the laid-out yard.
        layoutYardWithXrayBlock();

        runHtSchedulerForOwningPool(itv.getCheGkey());

        // Unlike testSingleYardMove, no job step result is checked here, only that the AGV got the
        // move.
        assertMoveScheduled(xrayMove.getWiGkey(), itv.getCheGkey());
    }
}
