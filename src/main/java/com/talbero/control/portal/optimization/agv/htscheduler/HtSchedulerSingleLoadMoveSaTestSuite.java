/*
 * Tests that the HT scheduler assigns a single quay crane load move, taken from yard coordinate
 * A/1/1/1, to the only AGV in "AGV_POOL". Each test builds a dual-trolley crane inventory, writes
 * it, lays out the yard and runs the scheduler for the crane's point of work. One test clears the
 * work instruction's destination bin first. The last test schedules the move, then resets the work
 * assignment's status, runs its workflow past the AGV travel-to-ASC step, aborts it with a
 * destination problem code and runs the scheduler again. It expects the same AGV to be given the
 * same move a second time.
 */
package com.talbero.control.portal.optimization.agv.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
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
 * HtWorkflowMixin is added here because testRescheduleAfterAbort drives the AGV workflow through
 * execute.
 */
public class HtSchedulerSingleLoadMoveSaTestSuite extends BaseN4Test implements HtSchedulerMixin, HtWorkflowMixin {

    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE, JobStepConfigurationFixture.INSTANCE);
    }

    @Test
    public void testSingleLoadMove() throws BizViolation {
        final QuayCraneInventoryModelBuilder craneModelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
        final YardModel yard = craneModelBuilder.getYardModel();
        final CheBuilder itv = craneModelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        // The load container needs a current yard position, because a load move starts in the yard
        // and ends at the vessel.
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = craneModelBuilder.createLoadMove()
                .withCurrentYardPosition(yard.coordinate("A", 1, 1, 1));

        harness().writeModels(craneModelBuilder);

        layoutYard();
        runHtSchedulerForPow(craneModelBuilder.getPowGkey());

        assertMoveScheduled(loadMove1.getWiGkey(), itv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(loadMove1.getWiGkey()));
    }

    @Test
    public void testLoadWithNullVesselPosBin() throws BizViolation {
        final QuayCraneInventoryModelBuilder craneModelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
        final YardModel yard = craneModelBuilder.getYardModel();
        final CheBuilder itv = craneModelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = craneModelBuilder.createLoadMove()
                .withCurrentYardPosition(yard.coordinate("A", 1, 1, 1));

        harness().writeModels(craneModelBuilder);
        layoutYard();

        session().openAndRun(() -> {
            WorkInstruction loadWi = getEntity(WorkInstruction.class, loadMove1.getWiGkey());
            // The bin is cleared on the work instruction's destination (vessel) position in a
            // separate session, before the scheduler runs.
            loadWi.getWiToPosition().setPosBin(null);
        });

        runHtSchedulerForPow(craneModelBuilder.getPowGkey());
        assertMoveScheduled(loadMove1.getWiGkey(), itv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(loadMove1.getWiGkey()));
    }

    @Test
    public void testRescheduleAfterAbort() throws BizViolation {
        final QuayCraneInventoryModelBuilder craneModelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
        final YardModel yard = craneModelBuilder.getYardModel();
        final CheBuilder itv = craneModelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = craneModelBuilder.createLoadMove()
                .withCurrentYardPosition(yard.coordinate("A", 1, 1, 1));

        harness().writeModels(craneModelBuilder);
        layoutYard();

        // The first run creates the ITV work assignment that the rest of the test reads and
        // aborts.
        runHtSchedulerForPow(craneModelBuilder.getPowGkey());

        assertMoveScheduled(loadMove1.getWiGkey(), itv.getCheGkey());

        // The session returns the gkey of the assignment so the workflow can be started outside
        // the session.
        Long waGkey = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, loadMove1.getWiGkey());
            // The status is set to UNKNOWN before the workflow is executed, and this value
            // persists when the session ends.
            wi.getWiItvWorkAssignment().setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
            return wi.getWiItvWorkAssignment().getWorkassignmentGkey();
        });

        WorkflowExecution workflowExecution = execute(waGkey);
        // The workflow must pass the AGV travel-to-ASC-to-load handler before the abort, so the
        // abort happens while the AGV is already moving to the block.
        workflowExecution.advancePast(HandleAgvTravelToAscToLoad.class);
        // Both the problem code and the detail are set to the same text before abort, so the abort
        // carries a destination-unreachable reason.
        workflowExecution.override(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_UNREACHABLE");
        workflowExecution.override(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "DESTINATION_UNREACHABLE");
        workflowExecution.abort();

        // The second run must schedule the aborted move again for the same AGV, because it is the
        // only AGV in the pool.
        runHtSchedulerForPow(craneModelBuilder.getPowGkey());
        assertMoveScheduled(loadMove1.getWiGkey(), itv.getCheGkey());
    }
}
