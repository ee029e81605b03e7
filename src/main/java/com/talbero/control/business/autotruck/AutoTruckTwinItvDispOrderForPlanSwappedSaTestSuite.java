/*
 * Tests laden ITV dispatch for twin discharge moves whose yard plans are changed after the twins
 * are loaded. Each test builds a twin model through QuayCraneInventoryModelBuilderFactory and
 * registers it with setupTwinTestDataModel. It then dispatches and completes the unladen twins and
 * checks their starting dispatch order. Next it swaps the two WIs' planned positions, or plans
 * both to one position. Finally it dispatches the shared _agv laden and checks the dispatch order,
 * the WI each work assignment serves, and whether the twins travel separately or together. Where
 * the twins travel separately, the first job must be completed before the same _agv is dispatched
 * again.
 */
package com.talbero.control.business.autotruck;

import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import org.junit.Test;

public class AutoTruckTwinItvDispOrderForPlanSwappedSaTestSuite extends BaseAutoTruckTwinTestCase {

    /**
     * Same block, ascending traffic direction. After swapping the plans, move2 is delivered first.
     */
    @Test
    public void testSameBlockDiffRowsAsc() throws BizViolation {

        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1, 4);
        setupTwinTestDataModel(modelBuilder);

        final QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.move(0);
        final QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.move(1);
        // The laden phase needs the twins already on the truck, so the unladen legs for both moves
        // are dispatched and completed here, against the model's POW and QC keys.
        dispatchAndCompleteUnLadenTwins(move1, move2, modelBuilder.getPowGkey(), modelBuilder.getQcGKey());

        // The baseline before the swap is move1 at order 1 and move2 at order 2. The later asserts
        // show how the swap changes this.
        assertWiDispatchOrder(move1.getWiGkey(), 1L);
        assertWiDispatchOrder(move2.getWiGkey(), 2L);
        // In ascending traffic the swap flips the order: move1 goes from 1 to 2 and move2 from 2
        // to 1. The first laden dispatch therefore targets move2.
        swapWiToPosition(move1.getWiGkey(), move2.getWiGkey());

        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(move1.getWiGkey(), 2L);
        assertWiDispatchOrder(move2.getWiGkey(), 1L);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, move2.getWiGkey());
        assertWiToTpPosSlot(move2.getWiGkey());
        // The two WIs still point to different rows, so each is dispatched with its own laden work
        // assignment.
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);

        // Completing the first laden job lets the same _agv be dispatched again, this time to the
        // remaining WI.
        completeItvJob(itvDeliverWaGKey);
        itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        // The order set after the swap stays in place for the second dispatch, so move1 is served
        // last.
        assertWiDispatchOrder(move1.getWiGkey(), 2L);
        assertWiDispatchOrder(move2.getWiGkey(), 1L);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, move1.getWiGkey());
        assertWiToTpPosSlot(move1.getWiGkey());
    }

    /**
     * Traffic Direction : Descending. After swapping the plans, move1 is delivered first.
     */
    @Test
    public void testSameBlockDiffRowsDesc() throws BizViolation {

        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1, 4);
        setupTwinTestDataModel(modelBuilder);
        // The berth side is set on the vessel reached through move1's WI, and the traffic
        // direction is set on every block in the yard model. Together these reverse the initial
        // order, as the next asserts show.
        updateVesselBerthSide(modelBuilder.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);
        setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.DESCENDING);

        final QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.move(0);
        final QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.move(1);
        dispatchAndCompleteUnLadenTwins(move1, move2, modelBuilder.getPowGkey(), modelBuilder.getQcGKey());

        // Before any swap, this setup already gives move2 order 1 and move1 order 2, the reverse
        // of the ascending case.
        assertWiDispatchOrder(move1.getWiGkey(), 2L);
        assertWiDispatchOrder(move2.getWiGkey(), 1L);
        // Swapping here flips the order back: move1 becomes 1 and move2 becomes 2, so move1 is
        // delivered first.
        swapWiToPosition(move1.getWiGkey(), move2.getWiGkey());

        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(move1.getWiGkey(), 1L);
        assertWiDispatchOrder(move2.getWiGkey(), 2L);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, move1.getWiGkey());
        assertWiToTpPosSlot(move1.getWiGkey());
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);

        completeItvJob(itvDeliverWaGKey);
        itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(move1.getWiGkey(), 1L);
        assertWiDispatchOrder(move2.getWiGkey(), 2L);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, move2.getWiGkey());
        assertWiToTpPosSlot(move2.getWiGkey());
    }

    /**
     * As both are planned to use same row, the tp position used will be same.
     *
     * @throws com.talbero.framework.util.BizViolation
     */
    @Test
    public void testSameBlockDiffRowsAscModifyPlanToSameRow() throws BizViolation {

        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1, 4);
        setupTwinTestDataModel(modelBuilder);

        final QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.move(0);
        final QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.move(1);
        dispatchAndCompleteUnLadenTwins(move1, move2, modelBuilder.getPowGkey(), modelBuilder.getQcGKey());

        // These checks record where each twin sits on the truck after the unladen leg: "1" for
        // move1 and "3" for move2.
        assertUfvLastKnownPosOnTruck(move1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(move2.getWiGkey(), "3");
        assertWiDispatchOrder(move1.getWiGkey(), 1L);
        assertWiDispatchOrder(move2.getWiGkey(), 2L);

        // Unlike a swap, planning both WIs to one position leaves the order unchanged at move1 = 1
        // and move2 = 2.
        planBothWisToSamePosition(move1.getWiGkey(), move2.getWiGkey());
        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(move1.getWiGkey(), 1L);
        assertWiDispatchOrder(move2.getWiGkey(), 2L);
        // Both WIs must resolve to the same TP position, which is what lets them share one
        // delivery.
        assertWiFromTpPosition(move1.getWiGkey(), move2.getWiGkey());
        assertLadenItvDispatched(itvDeliverWaGKey);
        // Only one work assignment is created for both twins, so the next two asserts check both
        // WIs against the same key.
        assertTwinsDispatchedWithOneItvWa(itvDeliverWaGKey);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, move1.getWiGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, move2.getWiGkey());
    }

    /**
     * Different Blocks, Different RTGs.
     * Plan of inside move and outside move should be swapped and checked for dispatchability.
     */
    @Test
    public void testDiffRtgBlockAsc() throws BizViolation {
        // In this model the twins are planned to different blocks served by different RTGs, not to
        // rows of one block.
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToDiffRtgBlocks();
        setupTwinTestDataModel(modelBuilder);

        final QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.move(0);
        final QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.move(1);
        dispatchAndCompleteUnLadenTwins(move1, move2, modelBuilder.getPowGkey(), modelBuilder.getQcGKey());

        assertUfvLastKnownPosOnTruck(move1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(move2.getWiGkey(), "3");

        assertWiDispatchOrder(move1.getWiGkey(), 1L);
        assertWiDispatchOrder(move2.getWiGkey(), 2L);
        // Here the swap leaves the dispatch order unchanged: move1 stays at 1 and move2 at 2. So
        // move1 is delivered first, unlike in the same-block ascending test.
        swapWiToPosition(move1.getWiGkey(), move2.getWiGkey());

        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(move1.getWiGkey(), 1L);
        assertWiDispatchOrder(move2.getWiGkey(), 2L);
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, move1.getWiGkey());

        completeItvJob(itvDeliverWaGKey);

        // The second dispatch gets its own key, and the asserts that follow tie it to move2.
        Long itvDeliverWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(move1.getWiGkey(), 1L);
        assertWiDispatchOrder(move2.getWiGkey(), 2L);
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);
        assertWiToTpPosSlot(move2.getWiGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey2, move2.getWiGkey());
    }

    /**
     * Same as the ascending case, with the laden ITVs dispatched manually.
     *
     * @throws BizViolation
     */
    @Test
    public void testSameBlockDiffRowsAscManualLadenDispatch() throws BizViolation {

        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1, 4);
        setupTwinTestDataModel(modelBuilder);

        final QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.move(0);
        final QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.move(1);
        dispatchAndCompleteUnLadenTwins(move1, move2, modelBuilder.getPowGkey(), modelBuilder.getQcGKey());

        assertWiDispatchOrder(move1.getWiGkey(), 1L);
        assertWiDispatchOrder(move2.getWiGkey(), 2L);
        swapWiToPosition(move1.getWiGkey(), move2.getWiGkey());

        // Manual dispatch goes through performManualLadenItvDispatch, but the expected results
        // match the automatic ascending test exactly: move2 first, with separate work assignments.
        Long itvDeliverWaGKey = performManualLadenItvDispatch(_agv.getCheGkey());
        assertWiDispatchOrder(move1.getWiGkey(), 2L);
        assertWiDispatchOrder(move2.getWiGkey(), 1L);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, move2.getWiGkey());
        assertWiToTpPosSlot(move2.getWiGkey());
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);

        completeItvJob(itvDeliverWaGKey);
        // The second manual dispatch, made after the first job completes, goes to move1 at order
        // 2.
        itvDeliverWaGKey = performManualLadenItvDispatch(_agv.getCheGkey());
        assertWiDispatchOrder(move1.getWiGkey(), 2L);
        assertWiDispatchOrder(move2.getWiGkey(), 1L);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, move1.getWiGkey());
        assertWiToTpPosSlot(move1.getWiGkey());
    }
}
