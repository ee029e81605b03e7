/*
 * Tests how pairs of twin work instructions (WIs) are dispatched to an unladen automated truck,
 * for vessel loads and inter-block yard moves, using setup, dispatch and assertion helpers
 * inherited from the base test case. Each test builds a quay crane inventory model through a
 * factory, may edit door direction or vessel slot per move, passes the builder to
 * setupTwinTestDataModel, then reads both WI keys back from the builder. Two flows appear. In the
 * first, one ITV_RECEIVE work assignment (WA) holds both WIs and dispatchTwinItvReceive dispatches
 * it. In the second, one WI is dispatched alone, its RTG transfer-out move and ITV job are
 * completed, and the other WI is then dispatched with dispatchLadenItv on the same truck. Most
 * checks are about which carriage slot, "1" or "3", each WI's previous WI is given.
 */
package com.talbero.control.business.autotruck;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.testharness.che.CheBuilder;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Every test except the last dispatches to the inherited _agv truck. The private helper at the
 * bottom is the only non-test member defined here.
 */
public class UnladenAutoTruckTwinDispatchSaTestSuite extends BaseAutoTruckTwinTestCase {
    
    /**
     * Both WIs come from the same RTG row with the factory's default door directions and are
     * dispatched together in one WA. The expected slots are "3" for the first WI and "1" for the
     * second, the reverse of the next test.
     */
    @Test
    public void testTwinLoadDispatchFromSameRowSameDoorDir() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
        setupTwinTestDataModel(modelBuilder);
        
        // Keys are read from move(0) and move(1) in that order, so wiGkey1 always names the
        // builder's first move in every test.
        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();

        // The berth side is set through the first WI only. The load tests set PORTSIDE, while the
        // yard-move tests and the ash test never call this.
        updateVesselBerthSide(wiGkey1, BerthSideTypeEnum.PORTSIDE);
        // create WA and dispatch it
        final Long waGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);
        // Only wiGkey1 is passed to the dispatch helper. The checks that follow still expect the
        // pending WA created above, which holds both WIs, to be dispatched and linked to each of
        // them.
        dispatchTwinItvReceive(wiGkey1, _agv.getCheGkey());
        assertWaIsDispatched(waGkey, WaMovePurposeEnum.ITV_RECEIVE);
        assertWiLinkedToWa(waGkey, wiGkey1);
        assertWiLinkedToWa(waGkey, wiGkey2);
        // verify both TWIN wis assigned to the same truck with the correct pos 
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2, 
                null, null);
        // verify slot at carriage for each wi
        assertSlotOnCarriageForPrevWi(wiGkey1, "3");
        // With the default door directions, the first move expects slot "3" and its twin expects
        // slot "1".
        assertSlotOnCarriageForPrevWi(wiGkey2, "1");
        // verify pos for twin wis
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2, 
                null, null);
    }

    /**
     * Same setup as the previous test, except that both moves have current door direction SOUTH
     * and planned direction FWD. This change alone swaps the expected slots: "1" for the first WI
     * and "3" for the second.
     */
    @Test
    public void testTwinLoadDispatchFromSameRowDiffDoorDir() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
        modelBuilder.move(0).withCurrentDoorDirection(DoorDirectionEnum.SOUTH).withPlannedDoorDirection(DoorDirectionEnum.FWD);
        modelBuilder.move(1).withCurrentDoorDirection(DoorDirectionEnum.SOUTH).withPlannedDoorDirection(DoorDirectionEnum.FWD);
        setupTwinTestDataModel(modelBuilder);

        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();
        updateVesselBerthSide(wiGkey1, BerthSideTypeEnum.PORTSIDE);
        // create WA and dispatch it
        final Long waGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);
        dispatchTwinItvReceive(wiGkey1, _agv.getCheGkey());
        assertWaIsDispatched(waGkey, WaMovePurposeEnum.ITV_RECEIVE);
        assertWiLinkedToWa(waGkey, wiGkey1);
        assertWiLinkedToWa(waGkey, wiGkey2);
        // verify both TWIN wis assigned to the same truck with the correct pos
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2, 
                null, null);
        // verify slot at carriage for each wi
        assertSlotOnCarriageForPrevWi(wiGkey1, "1");
        assertSlotOnCarriageForPrevWi(wiGkey2, "3");
        // verify pos for twin wis
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2, 
                null, null);
    }
    
    /**
     * An inter-block yard move whose four factory arguments are all 1. No berth side is set.
     * Dispatch is checked with assertItvDispatched plus an explicit count of 2 WIs on the WA, not
     * with assertWaIsDispatched and a purpose.
     */
    @Test
    public void testTwinYardMoveDispatchFromSameRowToSameRow() {
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 1, 1, 1);
        setupTwinTestDataModel(modelBuilder);
        final Long wiGkey1 = modelBuilder.move(0).getWiGkey();
        final Long wiGkey2 = modelBuilder.move(1).getWiGkey();
        // create WA and dispatch it
        final Long waGkey = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);
        dispatchTwinItvReceive(wiGkey1, _agv.getCheGkey());
        assertItvDispatched(waGkey);
        assertItvWaWiCount(waGkey, 2);
        assertWiLinkedToWa(waGkey, wiGkey1);
        assertWiLinkedToWa(waGkey, wiGkey2);
        // verify both TWIN wis assigned to the same truck with the correct pos
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2,
                null, null);
        // verify slot at carriage for each wi
        assertSlotOnCarriageForPrevWi(wiGkey1, "1");
        // The expected slots match the different-door-direction load test: "1" for the first WI
        // and "3" for the second.
        assertSlotOnCarriageForPrevWi(wiGkey2, "3");
        // verify pos for twin wis
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2, 
                null, null);
    }
    
    /**
     * The factory receives 1 and 4. Here the twins are not dispatched together: each gets its own
     * WA, and the first WI goes first.
     */
    @Test
    public void testTwinLoadDispatchFromSameBlockRows14() {
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(1, 4);
        // The vessel slots differ per move: "010201" for the first move and "030201" for the
        // second. testTwinLoadFromDiffBlocksWithPos1AftOnVessel swaps these two values.
        modelBuilder.move(0).withSlotOnVessel("010201");
        modelBuilder.move(1).withSlotOnVessel("030201");
        setupTwinTestDataModel(modelBuilder);
        
        final Long wiGkey1 = modelBuilder.move(0).getWiGkey();
        final Long wiGkey2 = modelBuilder.move(1).getWiGkey();
        updateVesselBerthSide(wiGkey1, BerthSideTypeEnum.PORTSIDE);
        
        // dispatch moves one after another
        final Long itvReceiveWaGkey1 = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        // This pending WA holds only wiGkey1 and is dispatched directly, so the count check that
        // follows expects exactly 1 WI.
        dispatchPendingWa(itvReceiveWaGkey1);
        assertWaIsDispatched(itvReceiveWaGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertItvWaWiCount(itvReceiveWaGkey1, 1);
        assertWiLinkedToWa(itvReceiveWaGkey1, wiGkey1);
        //assert twins lost
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2, 
                null, null);
        // Dispatched alone from this setup, the first WI expects slot "3". The second WI,
        // dispatched later, expects "1".
        assertSlotOnCarriageForPrevWi(wiGkey1, "3");
        
        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey1);
        
        // The ITV job is completed only after the RTG's transfer-out move for the same WI. The
        // second WI is then required to have no previous WI before its own dispatch.
        completeItvJob(itvReceiveWaGkey1);
        assertNullPrevWi(wiGkey2);
        // dispatch second laden ITV
        Long itvReceiveWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        // This WA is checked with assertItvDispatched, which takes no purpose. It came from
        // dispatchLadenItv, not from createPendingDispatchWa with ITV_RECEIVE.
        assertItvDispatched(itvReceiveWaGKey2);
        assertItvWaWiCount(itvReceiveWaGKey2, 1);
        assertWiLinkedToWa(itvReceiveWaGKey2, wiGkey2);
        // After the laden dispatch, the second WI expects slot "1", completing the "3" then "1"
        // order of this test.
        assertSlotOnCarriageForPrevWi(wiGkey2, "1");

        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey2);
        completeItvJob(itvReceiveWaGKey2);
    }

    /**
     * Mirrors the rows 1/4 test with factory arguments 4 and 1. The pending WA is built for
     * wiGkey2 instead of wiGkey1, and the expected slots become "1" for wiGkey2, dispatched first,
     * then "3" for wiGkey1.
     */
    @Test
    public void testTwinLoadDispatchFromSameBlockRows41() {
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(4, 1);
        modelBuilder.move(0).withSlotOnVessel("010201");
        modelBuilder.move(1).withSlotOnVessel("030201");
        setupTwinTestDataModel(modelBuilder);
        
        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();
        updateVesselBerthSide(wiGkey1, BerthSideTypeEnum.PORTSIDE);
        
        // dispatch moves one after another
        final Long itvReceiveWaGkey1 = createPendingDispatchWa(_agv.getCheGkey(), wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);
        dispatchPendingWa(itvReceiveWaGkey1);
        assertWaIsDispatched(itvReceiveWaGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertItvWaWiCount(itvReceiveWaGkey1, 1);
        assertWiLinkedToWa(itvReceiveWaGkey1, wiGkey2);
        //assert twins lost
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2,
                null, null);
        assertSlotOnCarriageForPrevWi(wiGkey2, "1");

        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey2);
        
        completeItvJob(itvReceiveWaGkey1);
        // Here the first WI is the one still waiting, so it must have no previous WI.
        assertNullPrevWi(wiGkey1);
        // dispatch second laden ITV
        Long itvReceiveWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGKey2);
        assertItvWaWiCount(itvReceiveWaGKey2, 1);
        assertWiLinkedToWa(itvReceiveWaGKey2, wiGkey1);
        assertSlotOnCarriageForPrevWi(wiGkey1, "3");

        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey1);
        completeItvJob(itvReceiveWaGKey2);
    }
    
    /**
     * A twin load from two different RTG blocks, using the same vessel slots as the rows tests.
     * wiGkey2 is dispatched first and expects slot "1". wiGkey1 expects "3" after the first job
     * completes. The first WA's WI count is not checked in this test.
     */
    @Test
    public void testTwinLoadDispatchFromDiffBlocks() {
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
        //vessel moves, pos1 and pos3
        modelBuilder.move(0).withSlotOnVessel("010201");
        modelBuilder.move(1).withSlotOnVessel("030201");
        setupTwinTestDataModel(modelBuilder);
                
        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();
        updateVesselBerthSide(wiGkey1, BerthSideTypeEnum.PORTSIDE);
        
        // dispatch moves one after another
        final Long itvReceiveWaGkey1 = createPendingDispatchWa(_agv.getCheGkey(), wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);
        dispatchPendingWa(itvReceiveWaGkey1);
        assertWaIsDispatched(itvReceiveWaGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertWiLinkedToWa(itvReceiveWaGkey1, wiGkey2);
        //assert twins lost
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2, 
                null, null);
        assertSlotOnCarriageForPrevWi(wiGkey2, "1");

        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey2);
                
        completeItvJob(itvReceiveWaGkey1);
        assertNullPrevWi(wiGkey1);
        // dispatch second laden ITV
        Long itvReceiveWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGKey2);
        assertItvWaWiCount(itvReceiveWaGKey2, 1);
        assertWiLinkedToWa(itvReceiveWaGKey2, wiGkey1);
        assertSlotOnCarriageForPrevWi(wiGkey1, "3");
        
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey1);
        completeItvJob(itvReceiveWaGKey2);
    }

    /**
     * Same different-block setup, but with the vessel slots swapped: move(0) is at "030201" and
     * move(1) at "010201". wiGkey1 is dispatched first and expects slot "1", and wiGkey2 later
     * expects "3".
     */
    @Test
    public void testTwinLoadFromDiffBlocksWithPos1AftOnVessel() {
        //to force pos1 on truck get aft vessel move first
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
        modelBuilder.move(0).withSlotOnVessel("030201");
        modelBuilder.move(1).withSlotOnVessel("010201");
        setupTwinTestDataModel(modelBuilder);

        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();
        updateVesselBerthSide(wiGkey1, BerthSideTypeEnum.PORTSIDE);

        // dispatch moves one after another
        final Long itvReceiveWaGkey1 = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        dispatchPendingWa(itvReceiveWaGkey1);
        assertWaIsDispatched(itvReceiveWaGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertWiLinkedToWa(itvReceiveWaGkey1, wiGkey1);
        //assert twins lost
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2,
                null, null);
        assertSlotOnCarriageForPrevWi(wiGkey1, "1");

        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey1);

        completeItvJob(itvReceiveWaGkey1);
        assertNullPrevWi(wiGkey2);
        // dispatch second laden ITV
        Long itvReceiveWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGKey2);
        assertItvWaWiCount(itvReceiveWaGKey2, 1);
        assertWiLinkedToWa(itvReceiveWaGKey2, wiGkey2);
        assertSlotOnCarriageForPrevWi(wiGkey2, "3");

        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey2);
        completeItvJob(itvReceiveWaGKey2);
    }

    // yard move
    @Test
    public void testTwinYardMoveDispatchFromRows14() {
        // An inter-block yard move built with arguments 1, 4, 1, 1 and no berth side. wiGkey1 goes
        // first and expects slot "1", while in the load rows 1/4 test the first WI expected "3".
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 4, 1, 1);
        setupTwinTestDataModel(modelBuilder);
        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();        
        final Long itvReceiveWaGkey1 = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        
        dispatchPendingWa(itvReceiveWaGkey1);
        assertWaIsDispatched(itvReceiveWaGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertItvWaWiCount(itvReceiveWaGkey1, 1);
        assertWiLinkedToWa(itvReceiveWaGkey1, wiGkey1);
        //assert twins lost
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2,
                null, null);
        assertSlotOnCarriageForPrevWi(wiGkey1, "1");
        
        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey1);
                
        completeItvJob(itvReceiveWaGkey1);
        assertNullPrevWi(wiGkey2);
        // dispatch second laden ITV
        final Long itvReceiveWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGKey2);
        assertItvWaWiCount(itvReceiveWaGKey2, 1);
        assertWiLinkedToWa(itvReceiveWaGKey2, wiGkey2);
        assertSlotOnCarriageForPrevWi(wiGkey2, "3");
        completeItvJob(itvReceiveWaGKey2);
    }
    
    @Test
    public void testTwinYardMoveDispatchFromRows41() {
        // Arguments 4, 1, 1, 1 swap the first two values of the previous test. wiGkey2 is
        // dispatched first and expects slot "1", and wiGkey1 later expects "3".
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(4, 1, 1, 1);
        setupTwinTestDataModel(modelBuilder);
        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();
        final Long itvReceiveWaGkey1 = createPendingDispatchWa(_agv.getCheGkey(), wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);
        
        dispatchPendingWa(itvReceiveWaGkey1);
        assertWaIsDispatched(itvReceiveWaGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertItvWaWiCount(itvReceiveWaGkey1, 1);
        assertWiLinkedToWa(itvReceiveWaGkey1, wiGkey2);
        //assert twins lost
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2,
                null, null);
        assertSlotOnCarriageForPrevWi(wiGkey2, "1");
        
        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey2);
                
        completeItvJob(itvReceiveWaGkey1);
        assertNullPrevWi(wiGkey1);
        // dispatch second laden ITV
        final Long itvReceiveWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGKey2);
        assertItvWaWiCount(itvReceiveWaGKey2, 1);
        assertWiLinkedToWa(itvReceiveWaGKey2, wiGkey1);
        assertSlotOnCarriageForPrevWi(wiGkey1, "3");
        
        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey1);
        completeItvJob(itvReceiveWaGKey2);
    }
    
    @Test
    public void testTwinYardMoveFromDiffBlocksDispatch() {
        // A yard twin from different RTG blocks, built by its own factory method. wiGkey1 is
        // dispatched first and expects slot "1"; wiGkey2 follows with "3".
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupInterBlockYardTwinPlannedFromDiffRtgBlocks();
        setupTwinTestDataModel(modelBuilder);
        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();
        final Long itvReceiveWaGkey1 = createPendingDispatchWa(_agv.getCheGkey(), wiGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        
        dispatchPendingWa(itvReceiveWaGkey1);
        assertWaIsDispatched(itvReceiveWaGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertItvWaWiCount(itvReceiveWaGkey1, 1);
        assertWiLinkedToWa(itvReceiveWaGkey1, wiGkey1);
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2,
                null, null);
        assertSlotOnCarriageForPrevWi(wiGkey1, "1");

        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey1);

        completeItvJob(itvReceiveWaGkey1);
        assertNullPrevWi(wiGkey2);
        // dispatch second laden ITV
        final Long itvReceiveWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGKey2);
        assertItvWaWiCount(itvReceiveWaGKey2, 1);
        assertWiLinkedToWa(itvReceiveWaGKey2, wiGkey2);
        assertSlotOnCarriageForPrevWi(wiGkey2, "3");

        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey2);
        completeItvJob(itvReceiveWaGKey2);
    }

    @Test
    public void testYardTwinFromDiffBlocks2ndMoveDispatchedFirst() {
        // Same setup as the previous test with the dispatch order reversed: wiGkey2 first,
        // expecting "1", then wiGkey1, expecting "3". Checked across every split-dispatch test,
        // the first-dispatched WI expects slot "1" in all of them except
        // testTwinLoadDispatchFromSameBlockRows14.
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupInterBlockYardTwinPlannedFromDiffRtgBlocks();
        setupTwinTestDataModel(modelBuilder);

        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();
        final Long itvReceiveWaGkey1 = createPendingDispatchWa(_agv.getCheGkey(), wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        dispatchPendingWa(itvReceiveWaGkey1);
        assertWaIsDispatched(itvReceiveWaGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertItvWaWiCount(itvReceiveWaGkey1, 1);
        assertWiLinkedToWa(itvReceiveWaGkey1, wiGkey2);
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2,
                null, null);
        assertSlotOnCarriageForPrevWi(wiGkey2, "1");

        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey2);

        completeItvJob(itvReceiveWaGkey1);
        assertNullPrevWi(wiGkey1);
        // dispatch second laden ITV
        final Long itvReceiveWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGKey2);
        assertItvWaWiCount(itvReceiveWaGKey2, 1);
        assertWiLinkedToWa(itvReceiveWaGKey2, wiGkey1);
        assertSlotOnCarriageForPrevWi(wiGkey1, "3");

        // complete transfer pad
        completePrevTransferOutMove(modelBuilder.getCheModel().findOneRtg(), wiGkey1);
        completeItvJob(itvReceiveWaGKey2);
    }
    
    /**
     * A same-row twin load with current door direction AFT and planned direction FWD, dispatched
     * to an ash CHE created from the builder instead of _agv. Both WIs still join one WA, but the
     * expected slot on carriage is null for each of them.
     */
    @Test
    public void testNonAutoTruckTwinLoadDispatch() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
        modelBuilder.move(0).withCurrentDoorDirection(DoorDirectionEnum.AFT).withPlannedDoorDirection(DoorDirectionEnum.FWD);
        modelBuilder.move(1).withCurrentDoorDirection(DoorDirectionEnum.AFT).withPlannedDoorDirection(DoorDirectionEnum.FWD);
        // The ash is created before setupTwinTestDataModel runs, the same ordering this suite uses
        // for every other builder edit.
        CheBuilder ash = modelBuilder.getCheModel().createAsh();
        setupTwinTestDataModel(modelBuilder);
        
        final Long wiGkey1 = (modelBuilder.move(0)).getWiGkey();
        final Long wiGkey2 = (modelBuilder.move(1)).getWiGkey();
        // create WA and dispatch it
        final Long waGkey = createPendingDispatchWa(ash.getCheGkey(), wiGkey1, wiGkey2, WaMovePurposeEnum.ITV_RECEIVE);
        // Both creating and dispatching the WA use the ash key, so _agv plays no part in this
        // test.
        dispatchTwinItvReceive(wiGkey1, ash.getCheGkey());
        assertWaIsDispatched(waGkey, WaMovePurposeEnum.ITV_RECEIVE);
        assertWiLinkedToWa(waGkey, wiGkey1);
        assertWiLinkedToWa(waGkey, wiGkey2);
        // verify both TWIN wis assigned to the same truck with the correct pos
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);
        // verify slot at carriage for each wi
        assertSlotOnCarriageForPrevWi(wiGkey1, null);
        assertSlotOnCarriageForPrevWi(wiGkey2, null);
        // verify pos for twin wis
        assertTwinWisPosOnTruck(wiGkey1, wiGkey2, null, null);
    }

    /**
     * Loads the WI inside its own session with openAndRun, fails if no WI exists for the key, then
     * requires that it has no previous work instruction. The split-dispatch tests call it on the
     * WI still waiting after the first ITV job completes.
     */
    private void assertNullPrevWi(@NotNull final Long inWiGkey) {
        session().openAndRun(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Assert.assertNotNull(wi);
            Assert.assertNull(wi.getPreviousWorkInstruction());
        });
    }
}
