/*
 * Exercises laden dispatch of an automated truck that carries a twin pair of ufvs, checking
 * whether both leave on one delivery work assignment or on two in turn. Each test builds a quay
 * crane inventory model from a factory scenario and loads it with setupTwinTestDataModel. It may
 * then change the berth side, the traffic direction or the truck parameters, and puts both ufvs on
 * the truck through either one unladen twin dispatch or separate RTG dispatches; in every test
 * ufv1 ends in slot "1" and ufv2 in slot "3". dispatchLadenItv is then called for the shared _agv,
 * and the returned key is checked for dispatch order, target WI and twin or split handling. When
 * the pair is split, completeItvJob runs before the second dispatchLadenItv so the next call
 * returns the other WI.
 */
package com.talbero.control.business.autotruck;

import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.layout.ICoordinate;

import org.junit.Test;

/**
 * The class inherits _agv and every dispatch and assertion helper from BaseAutoTruckTwinTestCase
 * and declares no fields of its own, so each test depends only on the model its own factory call
 * builds.
 */
@SuppressWarnings({"AssignmentToMethodParameter", "InstanceVariablePrefixedWithM", "InstanceVariableUsedBeforeInitialized", "InstanceVariableNamingConvention", "StaticVariableNamingConvention"})
public class LadenAutoTruckTwinDispatchSaTestSuite extends BaseAutoTruckTwinTestCase {
    // Discharge twins planned to one RTG row with a portside berth stay together: one laden work
    // assignment covers both WIs, with ufv1 ordered 1 and ufv2 ordered 2.
    @Test
    public void testTwinsPlannedToSameRtgRowWithSameDoorDirection() throws BizViolation {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToSameRtgRow();
        setupTwinTestDataModel(builder);
        // The berth side changes after the model is loaded and before any dispatch, so it is
        // already in force when the laden dispatch is decided.
        updateVesselBerthSide(builder.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);
        // The unladen twin dispatch runs through the POW and QC keys of the builder, which leaves
        // ufv1 in carriage slot 1 and ufv2 in slot 3, as the next two assertions check.
        dispatchAndCompleteUnLadenTwins(ufv1, ufv2, builder.getPowGkey(), builder.getQcGKey());
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        // The returned key identifies the delivery work assignment that every following assertion
        // in this test inspects.
        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        assertLadenItvDispatched(itvDeliverWaGKey);
        assertWiFromTpPosition(ufv1.getWiGkey(), ufv2.getWiGkey());   // From TP; each slot has their respective Wi
        assertTwinsDispatchedWithOneItvWa(itvDeliverWaGKey);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
    }

    // The scenario matches the previous test except that the two ufvs face AFT and FWD. The
    // expected outcome is identical, so a door direction mismatch alone does not split these
    // twins.
    @Test
    public void testTwinsPlannedToSameRtgRowWithDifferentDoorDirection() throws BizViolation {
        // For AT, door direction is going to be initially aft for first ufv
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToSameRtgRow();
        // Door directions are set on the move builders before setupTwinTestDataModel, so they are
        // in place when the model is loaded.
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0).withCurrentDoorDirection(DoorDirectionEnum.AFT);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1).withCurrentDoorDirection(DoorDirectionEnum.FWD);
        setupTwinTestDataModel(builder);
        // change berth side
        updateVesselBerthSide(builder.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);
        dispatchAndCompleteUnLadenTwins(ufv1, ufv2, builder.getPowGkey(), builder.getQcGKey());
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiFromTpPosition(ufv1.getWiGkey(), ufv2.getWiGkey());   // From TP; each slot has their respective Wi
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        assertLadenItvDispatched(itvDeliverWaGKey);
        assertTwinsDispatchedWithOneItvWa(itvDeliverWaGKey);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
    }

    // Load twins planned from two RTG blocks are each brought to the truck by a separate RTG
    // dispatch, so they do not share a from-TP position. The laden dispatch still keeps them on
    // one work assignment.
    @Test
    public void testTwinsPlannedFromDifferentRtgBlocks() throws BizViolation {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
        setupTwinTestDataModel(builder);
        updateVesselBerthSide(builder.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);
        // findOneRtg supplies the RTG for both separate unladen dispatches; the slots are then
        // checked with assertWiUfvSlotOnCarriage instead of last known position.
        dispatchAndCompleteUnLadenTwinsSeparately(ufv1, ufv2, builder.getCheModel().findOneRtg());
        // The false flag expects the two WIs not to share a from-TP position, in contrast with the
        // same-row cases that use the two-argument form and are commented as sharing one.
        assertWiFromTpPosition(ufv1.getWiGkey(), ufv2.getWiGkey(), false);
        assertWiUfvSlotOnCarriage(ufv1.getWiGkey(), "1");
        assertWiUfvSlotOnCarriage(ufv2.getWiGkey(), "3");

        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        assertLadenItvDispatched(itvDeliverWaGKey);
        assertTwinsDispatchedWithOneItvWa(itvDeliverWaGKey);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
    }

    // Loads from rows 1 and 4 of one block give distinct from-TP positions, yet the twins still
    // leave on one work assignment, the same outcome as the different-block case.
    @Test
    public void testTwinsPlannedFromDifferentRtgRows() throws BizViolation {
        // The only factory difference from the next test is the second row, 4 here against 1
        // there, and that alone decides whether assertWiFromTpPosition expects shared or distinct
        // positions.
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(1, 4); // single block
        setupTwinTestDataModel(builder);
        updateVesselBerthSide(builder.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);
        dispatchAndCompleteUnLadenTwinsSeparately(ufv1, ufv2, builder.getCheModel().findOneRtg());
        assertWiFromTpPosition(ufv1.getWiGkey(), ufv2.getWiGkey(), false);
        assertWiUfvSlotOnCarriage(ufv1.getWiGkey(), "1");
        assertWiUfvSlotOnCarriage(ufv2.getWiGkey(), "3");

        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        assertLadenItvDispatched(itvDeliverWaGKey);
        assertTwinsDispatchedWithOneItvWa(itvDeliverWaGKey);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
    }

    // Both loads come from row 1, so the two-argument assertWiFromTpPosition expects one shared
    // from-TP position, and the dispatch is again a single twin work assignment.
    @Test
    public void testTwinsPlannedFromSameRtgRow() throws BizViolation {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(1, 1); // single block
        setupTwinTestDataModel(builder);
        updateVesselBerthSide(builder.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);
        // ufvs are singles
        dispatchAndCompleteUnLadenTwinsSeparately(ufv1, ufv2, builder.getCheModel().findOneRtg());
        assertWiFromTpPosition(ufv1.getWiGkey(), ufv2.getWiGkey());
        assertWiUfvSlotOnCarriage(ufv1.getWiGkey(), "1");
        assertWiUfvSlotOnCarriage(ufv2.getWiGkey(), "3");

        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        assertLadenItvDispatched(itvDeliverWaGKey);
        assertTwinsDispatchedWithOneItvWa(itvDeliverWaGKey);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
    }

    // Discharge twins planned to rows 1 and 4, with the default berth side and traffic direction,
    // are split. The first laden dispatch targets ufv1, and ufv2 follows only after that job
    // completes.
    @Test
    public void testTwinsPlannedToDifferentRtgRowsAscending() throws BizViolation {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1, 4);
        setupTwinTestDataModel(builder);

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);
        // Dispatch order is asserted before any laden dispatch here, so it must already be set
        // once the unladen twins complete.
        dispatchAndCompleteUnLadenTwins(ufv1, ufv2, builder.getPowGkey(), builder.getQcGKey());
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertWiToTpPosSlot(ufv1.getWiGkey());
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);
        // The first job is completed before dispatching again, so the next dispatchLadenItv call
        // returns the work assignment for the remaining WI.
        completeItvJob(itvDeliverWaGKey);

        // After its job completes, ufv1 is still expected to report slot 1, and ufv2 still waits
        // in slot 3.
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
        assertWiToTpPosSlot(ufv2.getWiGkey());
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        // Once the split pair has been dispatched, each WI is expected to have a null slot on
        // carriage for a next WI.
        assertSlotOnCarriageForNextWi(ufv1.getWiGkey(), null);
        assertSlotOnCarriageForNextWi(ufv2.getWiGkey(), null);
    }

    // This is the same rows 1 and 4 scenario with a portside berth and every block set to
    // DESCENDING traffic. The orders reverse to 2 for ufv1 and 1 for ufv2, so the first laden
    // dispatch targets ufv2 in slot 3.
    @Test
    public void testTwinsPlannedToDifferentRtgRowsDescending() throws BizViolation {

        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1, 4);
        setupTwinTestDataModel(builder);
        updateVesselBerthSide(builder.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);

        // change traffic direction
        setTrafficDirection(builder.getYardModel(), builder.getAllBlocks(), TrafficDirectionEnum.DESCENDING);

        // Traffic direction is changed before the unladen dispatch, and the reversed order
        // asserted below is already in place when that dispatch completes.
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);
        dispatchAndCompleteUnLadenTwins(ufv1, ufv2, builder.getPowGkey(), builder.getQcGKey());
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        assertWiDispatchOrder(ufv1.getWiGkey(), 2L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 1L);
        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
        assertWiToTpPosSlot(ufv2.getWiGkey());
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);
        completeItvJob(itvDeliverWaGKey);

        // After the first job completes, the second dispatch returns ufv1, and the orders stay 2
        // and 1, so completing a job does not renumber the remaining WI.
        itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertWiToTpPosSlot(ufv1.getWiGkey());
        assertWiDispatchOrder(ufv1.getWiGkey(), 2L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 1L);
        assertSlotOnCarriageForNextWi(ufv1.getWiGkey(), null);
        assertSlotOnCarriageForNextWi(ufv2.getWiGkey(), null);
    }

    // Discharge twins go to two RTG blocks with the default berth side. The orders stay 1 then 2,
    // and ufv1, the front one in slot 1, is delivered first on its own assignment.
    @Test
    public void testTwinsPlannedToDifferentRtgBlocksFrontFirst() throws BizViolation {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToDiffRtgBlocks();
        setupTwinTestDataModel(builder);

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);

        dispatchAndCompleteUnLadenTwins(ufv1, ufv2, builder.getPowGkey(), builder.getQcGKey());
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);

        // Should be a wi dispatched to Rtg one of the ufvs
        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);        // because if the two are in two different RTG blocks dont twin
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        completeItvJob(itvDeliverWaGKey);

        // Both ufvs keep their slots after the first job, so ufv2 is still on the truck at slot 3
        // for the second dispatch.
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        // A separate variable holds the second work assignment key, so the first key stays
        // available.
        Long itvDeliverWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);
        // ufv2 is expected at the to-TP slot only for this second dispatch, after the job for ufv1
        // has been completed.
        assertWiToTpPosSlot(ufv2.getWiGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey2, ufv2.getWiGkey());

        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        assertSlotOnCarriageForNextWi(ufv1.getWiGkey(), null);
        assertSlotOnCarriageForNextWi(ufv2.getWiGkey(), null);
    }

    /**
     * The exception here to see the dispatch order based on ufvs being on rtg side or rear
     */
    @Test
    public void testTwinsPlannedToDifferentRtgBlocksRearFirst() throws BizViolation {
        // This uses the same two-block scenario as the front-first test; the portside berth and
        // the parameter values below are the only setup differences, and together they swap the
        // expected order.
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToDiffRtgBlocks();
        setupTwinTestDataModel(builder);
        // update port side
        updateVesselBerthSide(builder.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);
        // With these values the orders become 2 for ufv1 and 1 for ufv2, so ufv2 in slot 3 is
        // delivered first.
        updateTrkEcParameters("1", "0");
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);

        dispatchAndCompleteUnLadenTwins(ufv1, ufv2, builder.getPowGkey(), builder.getQcGKey());
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        assertWiDispatchOrder(ufv1.getWiGkey(), 2L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 1L);

        // With rear being prioritised, rtg2 will be assigned priority 1
        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        // The first laden dispatch goes to ufv2 because it holds order 1, which is the reverse of
        // the front-first test.
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
        assertWiToTpPosSlot(ufv2.getWiGkey());
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);
        completeItvJob(itvDeliverWaGKey);

        // After the first job completes, the second dispatch returns ufv1, and the orders are
        // checked again to show they did not change.
        itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertWiToTpPosSlot(ufv1.getWiGkey());

        assertWiDispatchOrder(ufv1.getWiGkey(), 2L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 1L);
        assertSlotOnCarriageForNextWi(ufv1.getWiGkey(), null);
        assertSlotOnCarriageForNextWi(ufv2.getWiGkey(), null);
    }

    /**
     * Twins planned to different rtg rows that already have transfer work instructions are still dispatched
     * separately.
     */
    @Test
    public void testTwinsPlannedToDifferentRtgRowsAlreadySplitAtTz() throws BizViolation {
        // This is the split rows 1 and 4 scenario, with transfer WIs to bins in rows 1 and 4 of
        // block T created before the laden dispatch. The outcome does not change: ufv1 goes first
        // and ufv2 second, on separate assignments.
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1, 4);
        setupTwinTestDataModel(builder);

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);
        dispatchAndCompleteUnLadenTwins(ufv1, ufv2, builder.getPowGkey(), builder.getQcGKey());
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);

        // Rows 1 and 4 match the rows given to setupTwinDischPlannedToRtgRows(1, 4), so each
        // transfer WI targets the row its ufv was planned to.
        ICoordinate toBin1 = builder.coordinate("T", 1, 1, 1);
        ICoordinate toBin2 = builder.coordinate("T", 4, 1, 1);
        // createTransferWi takes the bin key, so each coordinate is first resolved to its gkey
        // through the yard model.
        Long toBin1GKey = builder.getYardModel().getCoordinateGkey(toBin1);
        Long toBin2GKey = builder.getYardModel().getCoordinateGkey(toBin2);
        createTransferWi(toBin1GKey, ufv1.getWiGkey(), false);
        createTransferWi(toBin2GKey, ufv2.getWiGkey(), false);

        // Even with transfer WIs already in place, the laden dispatch still picks ufv1 by its
        // order of 1 and does not twin the pair.
        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertWiToTpPosSlot(ufv1.getWiGkey());
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);
        completeItvJob(itvDeliverWaGKey);

        itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
        assertWiToTpPosSlot(ufv2.getWiGkey());

        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        assertSlotOnCarriageForNextWi(ufv1.getWiGkey(), null);
        assertSlotOnCarriageForNextWi(ufv2.getWiGkey(), null);
    }

    // In the two-block scenario, only ufv2 gets a transfer WI, to block T2, and only after the job
    // for ufv1 is complete. The second dispatch still targets ufv2, and the orders stay 1 and 2.
    @Test
    public void testTwinsPlannedToDifferentRtgBlocksAlreadySplitAtTz() throws BizViolation {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToDiffRtgBlocks();
        setupTwinTestDataModel(builder);

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1 = builder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2 = builder.move(1);

        dispatchAndCompleteUnLadenTwins(ufv1, ufv2, builder.getPowGkey(), builder.getQcGKey());
        assertUfvLastKnownPosOnTruck(ufv1.getWiGkey(), "1");
        assertUfvLastKnownPosOnTruck(ufv2.getWiGkey(), "3");
        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);

        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1.getWiGkey());
        assertWiToTpPosSlot(ufv1.getWiGkey());
        assertTwinsDispatchedSeparately(itvDeliverWaGKey);
        completeItvJob(itvDeliverWaGKey);

        // The transfer WI is created between the two laden dispatches, so it affects only the
        // dispatch of the remaining ufv2.
        ICoordinate toBin1 = builder.coordinate("T2", 1, 1, 1);
        Long toBin1GKey = builder.getYardModel().getCoordinateGkey(toBin1);
        createTransferWi(toBin1GKey,  ufv2.getWiGkey(), false);

        itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2.getWiGkey());
        assertWiToTpPosSlot(ufv2.getWiGkey());

        assertWiDispatchOrder(ufv1.getWiGkey(), 1L);
        assertWiDispatchOrder(ufv2.getWiGkey(), 2L);
        assertSlotOnCarriageForNextWi(ufv1.getWiGkey(), null);
        assertSlotOnCarriageForNextWi(ufv2.getWiGkey(), null);
    }

    // In an inter-block move with all four factory values set to 1, the WIs share a from-TP
    // position and leave as twins on one work assignment.
    @Test
    public void testInterBlockTwinsPlannedToFromSameRtgRow() throws BizViolation {
        // Across the four inter-block tests, the second value decides the from-TP check (1 gives
        // the shared-position form, 2 the false form) and the fourth decides twinning (1 gives one
        // work assignment, 2 gives separate dispatches).
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 1, 1, 1);
        setupTwinTestDataModel(builder);

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1Builder = builder.move(0);
        Long ufv1Wi = ufv1Builder.getWiGkey();

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2Builder = builder.move(1);
        Long ufv2Wi = ufv2Builder.getWiGkey();

        // Both ufvs are brought to the truck by separate RTG dispatches, yet ufv1 still lands in
        // slot 1 and ufv2 in slot 3.
        dispatchAndCompleteUnLadenTwinsSeparately(ufv1Builder, ufv2Builder, builder.getCheModel().findOneRtg());
        assertWiFromTpPosition(ufv1Wi, ufv2Wi);  // Same TP position for each wi
        assertWiUfvSlotOnCarriage(ufv1Wi, "1");
        assertWiUfvSlotOnCarriage(ufv2Wi, "3");

        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(ufv1Wi, 1L);
        assertWiDispatchOrder(ufv2Wi, 2L);
        assertLadenItvDispatched(itvDeliverWaGKey);
        assertTwinsDispatchedWithOneItvWa(itvDeliverWaGKey);
        // The flag is true here, where both WIs share one assignment, while the split inter-block
        // cases pass false.
        assertWiToTpPosSlot(ufv1Wi, ufv2Wi, true);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1Wi);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2Wi);
    }

    @Test
    public void testInterBlockTwinsPlannedToSameRtgRow() throws BizViolation {
        // With values (1, 2, 1, 1), the from-TP positions differ but the fourth value is still 1,
        // so the twins still ride on one work assignment.
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 2, 1, 1);
        setupTwinTestDataModel(builder);

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1Builder = builder.move(0);
        Long ufv1Wi = ufv1Builder.getWiGkey();

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2Builder = builder.move(1);
        Long ufv2Wi = ufv2Builder.getWiGkey();

        dispatchAndCompleteUnLadenTwinsSeparately(ufv1Builder, ufv2Builder, builder.getCheModel().findOneRtg());
        // The second value of 2 is what turns this check into the false, not-shared form.
        assertWiFromTpPosition(ufv1Wi, ufv2Wi, false);
        assertWiUfvSlotOnCarriage(ufv1Wi, "1");
        assertWiUfvSlotOnCarriage(ufv2Wi, "3");

        Long itvDeliverWaGKey = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(ufv1Wi, 1L);
        assertWiDispatchOrder(ufv2Wi, 2L);
        assertLadenItvDispatched(itvDeliverWaGKey);
        assertTwinsDispatchedWithOneItvWa(itvDeliverWaGKey);
        assertWiToTpPosSlot(ufv1Wi, ufv2Wi, true);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv1Wi);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey, ufv2Wi);
    }

    @Test
    public void testInterBlockTwinsPlannedToDiffRtgRow() throws BizViolation {
        // With values (1, 1, 1, 2), the WIs share a from-TP position yet are dispatched
        // separately, so the fourth value, not the pick-up position, decides twinning here.
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 1, 1, 2);

        setupTwinTestDataModel(builder);

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1Builder = builder.move(0);
        Long ufv1Wi = ufv1Builder.getWiGkey();

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2Builder = builder.move(1);
        Long ufv2Wi = ufv2Builder.getWiGkey();

        dispatchAndCompleteUnLadenTwinsSeparately(ufv1Builder, ufv2Builder, builder.getCheModel().findOneRtg());
        assertWiFromTpPosition(ufv1Wi, ufv2Wi);  // Same TP position for each wi
        assertWiUfvSlotOnCarriage(ufv1Wi, "1");
        assertWiUfvSlotOnCarriage(ufv2Wi, "3");

        // A numbered key is kept for each of the two assignments, because the pair is expected to
        // leave on two.
        Long itvDeliverWaGKey1 = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(ufv1Wi, 1L);
        assertWiDispatchOrder(ufv2Wi, 2L);
        assertLadenItvDispatched(itvDeliverWaGKey1);
        assertTwinsDispatchedSeparately(itvDeliverWaGKey1);             // not a twin move to Rtg
        assertLadenItvDispatchedToWi(itvDeliverWaGKey1, ufv1Wi);

        // Completing the first job lets the next dispatchLadenItv return the assignment for ufv2
        // in slot 3.
        completeItvJob(itvDeliverWaGKey1);
        Long itvDeliverWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey2, ufv2Wi);
        assertWiDispatchOrder(ufv1Wi, 1L);
        assertWiDispatchOrder(ufv2Wi, 2L);
        // This to-TP check runs after both dispatches and passes false, matching the split
        // outcome.
        assertWiToTpPosSlot(ufv1Wi, ufv2Wi, false);
    }

    @Test
    public void testInterBlockTwinsPlannedToFromDiffRtgRow() throws BizViolation {
        // With values (1, 2, 1, 2), both the from-TP position and the destination differ. The
        // result matches the previous test: a split with ufv1 first and ufv2 second.
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 2, 1, 2);
        setupTwinTestDataModel(builder);

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv1Builder = builder.move(0);
        Long ufv1Wi = ufv1Builder.getWiGkey();

        QuayCraneInventoryModelBuilder.QcMoveBuilder ufv2Builder = builder.move(1);
        Long ufv2Wi = ufv2Builder.getWiGkey();

        dispatchAndCompleteUnLadenTwinsSeparately(ufv1Builder, ufv2Builder, builder.getCheModel().findOneRtg());
        assertWiFromTpPosition(ufv1Wi, ufv2Wi, false);
        assertWiUfvSlotOnCarriage(ufv1Wi, "1");
        assertWiUfvSlotOnCarriage(ufv2Wi, "3");

        // Order 1 for ufv1 and 2 for ufv2 are already set at the first laden dispatch and are
        // checked again after the second.
        Long itvDeliverWaGKey1 = dispatchLadenItv(_agv.getCheGkey());
        assertWiDispatchOrder(ufv1Wi, 1L);
        assertWiDispatchOrder(ufv2Wi, 2L);
        assertLadenItvDispatched(itvDeliverWaGKey1);
        assertTwinsDispatchedSeparately(itvDeliverWaGKey1);
        assertLadenItvDispatchedToWi(itvDeliverWaGKey1, ufv1Wi);

        // The job for ufv1 is completed before the second dispatch, which must return the
        // assignment for ufv2.
        completeItvJob(itvDeliverWaGKey1);
        Long itvDeliverWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGKey2, ufv2Wi);
        assertWiDispatchOrder(ufv1Wi, 1L);
        assertWiDispatchOrder(ufv2Wi, 2L);
        // The false flag matches the separate dispatch of the two WIs, as in the previous split
        // inter-block test.
        assertWiToTpPosSlot(ufv1Wi, ufv2Wi, false);
    }
}
