package com.talbero.control.portal.optimization.agv.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;

import org.junit.Test;

/**
 * Test suite for twin load moves.
 * E.g. : Load->Load
 *
 */

public class HtSchedulerTwinLoadMoveSaTestSuite extends BaseN4Test implements HtSchedulerMixin, HtWorkflowMixin {

    /**
     * The same fixtures as the discharge suite are used. No yard fixture is needed because the
     * crane inventory model builds the yard.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(
                CheFixture.INSTANCE,
                CraneInventoryFixture.INSTANCE,
                JobStepConfigurationFixture.INSTANCE
        );
    }
    @Test
    /**
     * Twin load moves are scheduled in one agv that originates from the current location of the first twin load move,
     * then travels to the ASC to pick up the second twin load move and then transported to destination.
     */
    public void testTwinLoadMove() throws BizViolation {
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        // Both units start in block A at neighbouring positions, so the AGV can collect them in
        // one visit to the ASC.
        QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A",1,1,1));
        QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A",1,2,1));

        // Create twin as soon as we know of both items
        loadMove1.twinWith(loadMove2);

        //Yard fixture  should not run as it is already covered in CraneInventoryModelFixture
        harness().writeModels(modelBuilder);
        layoutYard();
        runHtSchedulerForPow(modelBuilder.getPowGkey());

        // Within one block, both twins land in one work assignment on the single AGV.
        assertTwinsScheduled(loadMove1.getWiGkey(), loadMove2.getWiGkey(), agv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(loadMove1.getWiGkey(), loadMove2.getWiGkey()));

    }

    @Test
    /**
     * Twin load moves are scheduled in a agv that originates from the current location of the block of the first twin load move,
     * then travels to fetch the first load move, then travels to block 2 and fetches the next twin load move.
     */
    public void testTwinLoadFromDiffBlock() throws BizViolation {
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withDualTrolleyAndMultipleAscBlocks();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        // The sources are in separate blocks, A1 and A2, so the AGV would have to call at two ASC
        // blocks.
        QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A1",1,1,1));
        QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A2",1,1,1));

        // Create twin as soon as we know of both items
        loadMove1.twinWith(loadMove2);

        //Yard fixture  should not run as it is already covered in CraneInventoryModelFixture
        harness().writeModels(modelBuilder);
        layoutYard();
        runHtSchedulerForPow(modelBuilder.getPowGkey());

        // Across blocks only the first twin gets a work assignment. The second twin is tied to the
        // same AGV only as its intended CHE.
        assertMoveScheduled(loadMove1.getWiGkey(), agv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(loadMove1.getWiGkey()));
        assertMoveIntendedChe(loadMove2.getWiGkey(), agv.getCheGkey());

    }

    @Test
    /**
     * Reschedule twin load moves that got aborted
     *
     */
    public void testRescheduleTwinLoadFromDiffBlockAfterAbort() throws BizViolation {
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withDualTrolleyAndMultipleAscBlocks();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A1",1,1,1));
        QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A2",1,1,1));

        // Create twin as soon as we know both moves
        loadMove1.twinWith(loadMove2);

        //Yard fixture  should not run as it is already covered in CraneInventoryModelFixture
        harness().writeModels(modelBuilder);
        layoutYard();
        runHtSchedulerForPow(modelBuilder.getPowGkey());

        assertMoveScheduled(loadMove1.getWiGkey(), agv.getCheGkey());
        assertMoveIntendedChe(loadMove2.getWiGkey(), agv.getCheGkey());

        // The status is changed inside a session, and the assignment gkey is returned so the
        // workflow can be driven outside it.
        Long waGkey = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, loadMove1.getWiGkey());
            wi.getWiItvWorkAssignment().setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
            return wi.getWiItvWorkAssignment().getWorkassignmentGkey();
        });

        // The workflow runs past the travel-to-ASC-to-load step. The problem code and detail are
        // then set to DESTINATION_UNREACHABLE so that the abort carries a reason.
        WorkflowExecution execution = execute(waGkey);
        execution.advancePast(HandleAgvTravelToAscToLoad.class);
        execution.override(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_UNREACHABLE");
        execution.override(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "DESTINATION_UNREACHABLE");
        execution.abort();

        //Should get rescheduled
        runHtSchedulerForPow(modelBuilder.getPowGkey());
        // After the abort, rerunning the scheduler must give the same result as the first run: the
        // first twin is on the AGV and the second is intended for it.
        assertMoveScheduled(loadMove1.getWiGkey(), agv.getCheGkey());
        assertMoveIntendedChe(loadMove2.getWiGkey(), agv.getCheGkey());
    }
}
