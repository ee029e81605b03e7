/*
 * Unit and integration tests for the backreach priority scheduler solve status handler. The first
 * five tests drive wiHasActiveItvDispatch with EasyMock work instruction and work assignment
 * mocks, changing one input at a time, and verify afterwards that every call expected once was
 * made. resolveExecutionOrder is checked against combinations of its three boolean flags. The last
 * test builds a twin discharge in the crane inventory model, marks one twin as already dispatched,
 * runs preDispatch on an assignment for that twin and checks what the companion work instruction
 * ends up with.
 */
package com.talbero.control.business.ash.brpriority;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ash.harness.AshPrioritySchedulerMixin;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.WorkerJobAssignment;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.che.CheBuilder;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

import static com.talbero.argo.business.xps.model.Che.hydrate;
import static com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Gains the scheduler and quay crane helper methods used by the last test from its two mixins and
 * the crane inventory base test.
 */
public class AshBrPrioritySolveStatusHandlerSaTestSuite extends BaseCraneInventoryTest implements AshPrioritySchedulerMixin, QuayCraneMixin {

    @Override
    protected Logger getLogger() {
        // Supplies this suite's logger to the base crane inventory test.
        return LOGGER;
    }

    @Test
    public void wiHasActiveItvDispatch() {

        // The ITV mock gets no expectations and is never replayed; it only serves as the non-null
        // ITV the work instruction reports.
        Che itv = createMock(Che.class);

        WorkAssignment itvWa = createMock(WorkAssignment.class);
        // Together with verify below, once() requires the handler to consult the abort or reject
        // state exactly one time.
        expect(itvWa.isWorkAssignmentAbortedOrRejected()).andReturn(FALSE).once();

        WorkInstruction wi = createMock(WorkInstruction.class);
        expect(wi.getWiItvWorkAssignment()).andReturn(itvWa).once();
        // All three work instruction getters are expected once, so the result must come from
        // reading the dispatch flag, the ITV and the work assignment together; true is expected
        // only in this case where all three are valid.
        expect(wi.getWiEcStateItvDispatch()).andReturn(TRUE).once();
        expect(wi.getWiItv()).andReturn(itv).once();

        replay(itvWa, wi);
        assertTrue(new BaseAshBackreachPrioritySchedulerSolveStatusHandler().wiHasActiveItvDispatch(wi));
        verify(itvWa, wi);
    }

    @Test
    public void wiHasActiveItvDispatchWithNullWa() {

        Che itv = createMock(Che.class);

        WorkInstruction wi = createMock(WorkInstruction.class);
        // With no work assignment the result is false, yet the dispatch flag and the ITV are still
        // expected once each, so verify fails unless the handler reads them even when the
        // assignment is missing.
        expect(wi.getWiItvWorkAssignment()).andReturn(null).once();
        expect(wi.getWiEcStateItvDispatch()).andReturn(TRUE).once();
        expect(wi.getWiItv()).andReturn(itv).once();

        replay(wi);
        assertFalse(new BaseAshBackreachPrioritySchedulerSolveStatusHandler().wiHasActiveItvDispatch(wi));
        verify(wi);
    }

    @Test
    public void wiHasActiveItvDispatchWithAbortedWa() {

        Che itv = createMock(Che.class);

        WorkAssignment itvWa = createMock(WorkAssignment.class);
        // Only the abort or reject flag differs from the first test, so that flag alone must turn
        // the result to false.
        expect(itvWa.isWorkAssignmentAbortedOrRejected()).andReturn(TRUE).once();

        WorkInstruction wi = createMock(WorkInstruction.class);
        expect(wi.getWiItvWorkAssignment()).andReturn(itvWa).once();
        expect(wi.getWiEcStateItvDispatch()).andReturn(TRUE).once();
        expect(wi.getWiItv()).andReturn(itv).once();

        replay(itvWa, wi);
        assertFalse(new BaseAshBackreachPrioritySchedulerSolveStatusHandler().wiHasActiveItvDispatch(wi));
        verify(itvWa, wi);
    }

    @Test
    public void wiHasActiveItvDispatchWithNullItv() {

        WorkAssignment itvWa = createMock(WorkAssignment.class);
        // anyTimes lets the handler skip the abort check when the ITV is null, while still passing
        // if it does ask.
        expect(itvWa.isWorkAssignmentAbortedOrRejected()).andReturn(FALSE).anyTimes();

        WorkInstruction wi = createMock(WorkInstruction.class);
        expect(wi.getWiItvWorkAssignment()).andReturn(itvWa).once();
        expect(wi.getWiEcStateItvDispatch()).andReturn(TRUE).once();
        expect(wi.getWiItv()).andReturn(null).once();

        replay(itvWa, wi);
        assertFalse(new BaseAshBackreachPrioritySchedulerSolveStatusHandler().wiHasActiveItvDispatch(wi));
        verify(itvWa, wi);
    }

    @Test
    public void wiHasActiveItvDispatchWithInActiveItvEcDispatchState() {

        Che itv = createMock(Che.class);

        WorkAssignment itvWa = createMock(WorkAssignment.class);
        expect(itvWa.isWorkAssignmentAbortedOrRejected()).andReturn(FALSE).anyTimes();

        WorkInstruction wi = createMock(WorkInstruction.class);
        expect(wi.getWiItvWorkAssignment()).andReturn(itvWa).once();
        // With the dispatch flag false, the ITV and abort checks are allowed but not required,
        // since both are marked anyTimes.
        expect(wi.getWiEcStateItvDispatch()).andReturn(FALSE).once();
        expect(wi.getWiItv()).andReturn(itv).anyTimes();

        replay(itvWa, wi);
        assertFalse(new BaseAshBackreachPrioritySchedulerSolveStatusHandler().wiHasActiveItvDispatch(wi));
        verify(itvWa, wi);
    }

    @Test
    public void resolveExecutionOrder() {

        Tuple<JobExecutionOrderEnum , JobExecutionOrderEnum> order;

        // Only the combination true, false, false yields a twin pair ordered TWIN_FIRST then
        // TWIN_SECOND; setting the second or third flag, or clearing the first, gives SINGLE for
        // both halves.
        order = new BaseAshBackreachPrioritySchedulerSolveStatusHandler().resolveExecutionOrder(true, false, false);
        Assert.assertTrue(JobExecutionOrderEnum.TWIN_FIRST.equals(order.getFirst()) && JobExecutionOrderEnum.TWIN_SECOND.equals(order.getSecond()) );


        order = new BaseAshBackreachPrioritySchedulerSolveStatusHandler().resolveExecutionOrder(true, true, false);
        Assert.assertTrue(JobExecutionOrderEnum.SINGLE.equals(order.getFirst()) && JobExecutionOrderEnum.SINGLE.equals(order.getSecond()) );

        order = new BaseAshBackreachPrioritySchedulerSolveStatusHandler().resolveExecutionOrder(true, false, true);
        Assert.assertTrue(JobExecutionOrderEnum.SINGLE.equals(order.getFirst()) && JobExecutionOrderEnum.SINGLE.equals(order.getSecond()) );


        order = new BaseAshBackreachPrioritySchedulerSolveStatusHandler().resolveExecutionOrder(false, false, false);
        Assert.assertTrue(JobExecutionOrderEnum.SINGLE.equals(order.getFirst()) && JobExecutionOrderEnum.SINGLE.equals(order.getSecond()) );

    }


    @Test
    public void testPreDispatchTwinDischargePartiallyDispatchedAlready() throws BizViolation {
        QuayCraneInventoryModelBuilder modelBuilder = craneInvBuilderWithSingleTrolley();
        // Two shuttles in the same pool: ash1 will already hold the first twin, while ash2
        // receives the new assignment.
        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        CheBuilder ash2 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");

        QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20();
        QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20();

        // Twinning the two 20-length discharges makes them companions, which is what lets
        // preDispatch on one of them affect the other.
        dischargeMove2.twinWith(dischargeMove1);

        harness().writeModels(modelBuilder);
        assignAhtPool(ash1, modelBuilder);

        session().openAndRun(() -> {
            // Marks the first twin as already dispatched by setting the same three facts that
            // wiHasActiveItvDispatch reads: an ITV, an ITV_RECEIVE work assignment and an active
            // dispatch flag.
            Che itv1 = hydrate(ash1.getCheGkey());

            WorkAssignment itvWa1 = getWorkAssignmentManager().createWorkAssignment(itv1, WaMovePurposeEnum.ITV_RECEIVE);

            WorkInstruction wi1 = getEntity(WorkInstruction.class, dischargeMove1.getWiGkey());
            wi1.updateWiItv(itv1);
            wi1.updateWiItvWorkAssignment(itvWa1);
            wi1.updateWiEcStateItvDispatch(true);
        });

        session().openAndRun(() -> {
            IAhtMove ahtMove = createMock(IAhtMove.class);
            expect(ahtMove.getGkey()).andReturn(dischargeMove1.getWiGkey()).anyTimes();
            // The move under assignment is the first twin, with the second twin listed as its
            // related move, so the dispatch reaches the companion work instruction.
            expect(ahtMove.getRelatedMoveKeys()).andReturn(ImmutableList.of(dischargeMove2.getWiGkey())).anyTimes();
            expect(ahtMove.getNameKey()).andReturn(dischargeMove1.getUnitId()).anyTimes();

            IAhtWorker ahtWorker = createMock(IAhtWorker.class);
            expect(ahtWorker.getGkey()).andReturn(ash2.getCheGkey()).anyTimes();

            // Assigns ash2 to the first twin and marks the assignment as assigned before
            // preDispatch runs.
            WorkerJobAssignment assignment = new WorkerJobAssignment(ahtMove, ahtWorker, 40.0);
            assignment.markAssigned();

            // Partial mock: only getWatersideTzLocation is replaced, returning ROWLOW, so
            // preDispatch and every other method of the handler run as real code.
            BaseAshBackreachPrioritySchedulerSolveStatusHandler handler = createMockBuilder(BaseAshBackreachPrioritySchedulerSolveStatusHandler.class).addMockedMethod("getWatersideTzLocation").createMock();
            expect(handler.getWatersideTzLocation()).andReturn(TransferLocationEnum.ROWLOW).anyTimes();
            replay(ahtMove, ahtWorker, handler);
            //execute the pre dispatch logic
            handler.preDispatch(assignment);

        });

        session().openAndRun(() -> {
            // A third session reads back the second twin's work instruction, which preDispatch
            // must have given a work assignment.
            WorkInstruction wi2 = getEntity(WorkInstruction.class, dischargeMove2.getWiGkey());
            assertNotNull(wi2.getWiItvWorkAssignment());
            //since the other twin move was already dispatched, the dispatch flag should be set to SINGLE
            assertEquals(JobExecutionOrderEnum.SINGLE.convertTo() , wi2.getWiItvDispatchOrder());
        });
    }


    private static final Logger LOGGER = Logger.getLogger(AshBrPrioritySolveStatusHandlerSaTestSuite.class);
}
