/*
 * Exercises how a slot on carriage is chosen for the work instructions an automated truck
 * receives: single 20 and 40 moves, twin moves from two rows, a twin inter-block move, and twins
 * where one instruction is already carry underway. Each twin test builds two moves with given door
 * directions and traffic direction, sets the vessel berth side through the first WI, creates one
 * pending dispatch work assignment for both WIs, and then checks the expected slot of each WI
 * while they are swapped to and from position. In every twin assertion the two WIs get slots 1 and
 * 3, never the same one. Which WI gets 1 follows berth side, door directions and traffic
 * direction, except where one of those is unknown, stern-to, both or null, or the twin is
 * inter-block; there the slot follows the truck parameters instead.
 */
package com.talbero.control.business.autotruck;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.testharness.che.CheBuilder;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test cases to test the Slot on Carriage value set on UFV and WI
 */

public class AutoTruckTwinSlotOnCarriageSaTestSuite extends BaseAutoTruckTwinTestCase {

    /**
     * Single outbound move built with true, where the next test passes false. With true, the
     * expected slot follows the truck parameters: 1 under ("1", "2") and 3 under ("1", "3"). These
     * two values are the reference for the later twin cases whose slots track the parameters
     * instead of the swaps.
     */
    @Test
    public void testSlotOnCarriageForSingleOutboundMove20() {

        RtgModelBuilder moveModel = setupSingleRtgOutboundMove(true);
        // The parameters are set before the carry WI is read and before dispatch, so the first
        // slot check already runs under ("1", "2").
        updateTrkEcParameters("1", "2");
        Long
                moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Assert.assertNotNull(moveWiGkey1);

        // The slot is only asserted after a pending ITV_RECEIVE work assignment links the truck to
        // the WI; every test in this file dispatches before its first slot assertion.
        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        // Only the second parameter changes, from "2" to "3", and no new dispatch is made, yet the
        // next check expects slot 3 instead of 1, so the slot is expected to reflect the
        // parameters in force when it is checked.
        updateTrkEcParameters("1", "3");
        assertPositionSlotOnCarriage(moveWiGkey1, "3");
    }

    /**
     * Same steps as the previous test but with false passed to the setup, and a different result:
     * the expected slot is 2 under both parameter pairs.
     */
    @Test
    public void testSlotOnCarriageForSingleOutboundMove40() {

        RtgModelBuilder moveModel = setupSingleRtgOutboundMove(false);
        updateTrkEcParameters("1", "2");
        Long
                moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Assert.assertNotNull(moveWiGkey1);

        // The work assignment covers the single WI only, with the same ITV_RECEIVE purpose as in
        // the 20 case.
        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, WaMovePurposeEnum.ITV_RECEIVE);
        assertPositionSlotOnCarriage(moveWiGkey1, "2");

        updateTrkEcParameters("1", "3");
        // Unlike the move set up with true, switching to ("1", "3") leaves the expected slot at 2,
        // so for this move the parameters do not pick between 1 and 3.
        assertPositionSlotOnCarriage(moveWiGkey1, "2");
    }

    /**
     * Twin with door directions NORTH/NORTH and FWD/FWD, ascending traffic and a portside berth.
     * Its flow is the one the ascending twin tests repeat: assert WI 1, write its slot on its
     * unit, assert WI 2, then swap and clear. For WI 1 the four checks expect 3, 1, 1, 3.
     */
    @Test
    public void testSlotOnCarriageForNorthNorthFwdFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();
        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        // The berth side is set through the first WI only and before dispatch; the later slot
        // checks for both WIs depend on it, as the starboard and unknown-berth variants show.
        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        // The door-direction feasibility assertion runs before any slot check, so a twin that
        // fails it stops the test before the slot logic is reached.
        assertFeasibleTwinsDoorDirections(moveModel);

        // One work assignment carries both WIs on the first move's truck; the slot checks below
        // compare the two WIs on that one truck.
        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        // Unit keys are read after dispatch; they are the targets of the slot writes used to give
        // each check a known starting state.
        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // Confirms WI 1 at 010101 and WI 2 at 030101 before the first slot check, so the positions
        // named in the notes below hold for this round.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        // WI 1 : 010101, WI 2 : 030101, Door directions and traffic direction are same, hence inside Wi
        // is assigned to Slot 3 irrespective of PB/SB
        assertPositionSlotOnCarriage(moveWiGkey1, "3");
        // Writing WI 1's slot 3 onto its unit before WI 2 is checked means WI 2 is asserted while
        // its partner's unit already holds 3, and WI 2 is expected in the other slot, 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside Wi to Carriage
        // WI 2 - 010101, WI 1 : 030101, Door directions and traffic direction are same, inside wi is assigned
        // to slot 1 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // After the swap, null is passed for both units' slots so the next check of WI 1 does not
        // start from the slot written in the previous round.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        // Once WI 1's new slot 1 is written to its unit, WI 2 is expected in 3, keeping the pair
        // split across slots 1 and 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // The swap from position leaves WI 1 in slot 1, the same as after the preceding swap to
        // position; only the next swap to position flips the pair back.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The second swap to position returns WI 1 to 3 and, after that slot is written, WI 2 to
        // 1, matching the first round.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * Same flow with SOUTH/SOUTH doors and AFT/AFT; the expected slots match the NORTH/NORTH
     * FWD/FWD test round by round, with WI 1 at 3, 1, 1, 3.
     */
    @Test
    public void testSlotOnCarriageForSouthSouthAftAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);
        // Positions are asserted before dispatch here, where the first twin test checks them after
        // dispatch; both orders expect 010101 for WI 1 and 030101 for WI 2.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI 1 : 010101, WI 2 : 030101, Door directions and traffic direction are same, hence inside Wi
        // is assigned to Slot 3 irrespective of PB/SB
        assertPositionSlotOnCarriage(moveWiGkey1, "3");
        // Slot 3 goes onto WI 1's unit before WI 2 is checked, so WI 2 is expected in the
        // remaining slot 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside Wi to Carriage
        // WI 2 - 010101, WI 1 : 030101, Door directions are same, inside wi is assigned
        // to slot 1 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // Both unit slots are passed as null after the swap; WI 1 is then expected to have moved
        // from 3 to 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // After the swap from position WI 1 stays at 1 and, once that is written, WI 2 stays at 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position restores WI 1 to 3 and WI 2 to 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * Doors SOUTH/NORTH with AFT/FWD, ascending, portside. WI 1 goes 3, 1, 1, 3 across the four
     * checks, the same sequence as both equal-door cases above even though the two WIs face
     * different ways here.
     */
    @Test
    public void testSlotOnCarriageForSouthNorthAftFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI 1 : 010101, WI 2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "3");
        // WI 1's slot 3 is written to its unit, then WI 2 is expected in the remaining slot 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // Null slots for both units after the swap to position; WI 1 is then expected in 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // The swap from position does not change the expected slots from the previous round: WI 1
        // at 1, WI 2 at 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The last swap to position brings WI 1 back to 3 and WI 2 to 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * NORTH/SOUTH with FWD/AFT, ascending, portside; WI 1 goes 3, 1, 1, 3. The starboard,
     * unknown-berth and stern-side tests further down use these same door directions, so this test
     * is their portside reference.
     */
    @Test
    public void testSlotOnCarriageForNorthSouthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI 1 : 010101, WI 2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "3");
        // Slot 3 is written for WI 1 before WI 2 is expected in 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // With both unit slots passed as null after the swap, WI 1 is expected in 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // The swap from position keeps WI 1 at 1; the slot written in the previous round was
        // cleared first, so the check does not just read it back.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position returns WI 1 to 3 and WI 2 to 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * NORTH/NORTH with AFT/AFT, ascending, portside. Unlike the four tests above, WI 1 starts in
     * slot 1, and the sequence is 1, 3, 3, 1, the reverse of NORTH/NORTH FWD/FWD under the same
     * berth side and traffic.
     */
    @Test
    public void testSlotOnCarriageForNorthNorthAftAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is written to WI 1's unit, then WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap inside Wi is assigned to slot 3 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // After the first swap to position and clearing both units, WI 1 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1,"3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Inside WI is assigned to slot 3 irrespective of PB/SB
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // The swap from position keeps WI 1 at 3 and WI 2 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Inside Wi is assigned to slot 1 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The second swap to position returns WI 1 to 1 and WI 2 to 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");
    }

    /**
     * SOUTH/NORTH with FWD/AFT, ascending, portside; WI 1 goes 1, 3, 3, 1. The UNKNOWN, BOTH and
     * null traffic tests at the end use these same door directions, so this is their ascending
     * reference.
     */
    @Test
    public void testSlotOnCarriageForSouthNorthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is recorded for WI 1 before WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap inside Wi is assigned to slot 3 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // After the swap to position and null slots for both units, WI 1 moves to 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1,"3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Inside WI is assigned to slot 3 irrespective of PB/SB
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // The swap from position leaves WI 1 at 3 and WI 2 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Inside Wi is assigned to slot 1 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The last swap to position brings WI 1 back to 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");
    }

    /**
     * NORTH/SOUTH with AFT/FWD, ascending, portside: WI 1 goes 1, 3, 3, 1, the mirror of
     * NORTH/SOUTH FWD/AFT, which gives 3, 1, 1, 3 under the same berth side and traffic.
     */
    @Test
    public void testSlotOnCarriageForNorthSouthAftFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is written for WI 1, then WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap inside Wi is assigned to slot 3 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // Both units are cleared after the swap to position; WI 1 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1,"3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Inside WI is assigned to slot 3 irrespective of PB/SB
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // The swap from position keeps WI 1 at 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Inside Wi is assigned to slot 1 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position returns WI 1 to 1 and WI 2 to 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");
    }


    /**
     * FWD and AFT are passed as the first pair of door directions and AFT and FWD as the second,
     * so no NORTH or SOUTH value is given; the expected sequence for WI 1 is 1, 3, 3, 1.
     */
    @Test
    public void testSlotOnCarriageForTwinLoadWithRelativeDoorDirections() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        // In this test the positions are checked before the feasibility assertion; both checks
        // still run before dispatch.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");
        assertFeasibleTwinsDoorDirections(moveModel);

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is written to WI 1's unit before WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap inside Wi is assigned to slot 3 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // Cleared units after the swap to position; WI 1 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1,"3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Inside WI is assigned to slot 3 irrespective of PB/SB
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // The swap from position keeps WI 1 at 3 and WI 2 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Inside Wi is assigned to slot 1 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The second swap to position returns WI 1 to 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");
    }

    /**
     * SOUTH/SOUTH with FWD/FWD, ascending, portside: WI 1 goes 1, 3, 3, 1, the opposite of
     * SOUTH/SOUTH AFT/AFT under the same berth side and traffic. The carry-underway and starboard
     * tests below start from this same setup.
     */
    @Test
    public void testSlotOnCarriageForSouthSouthFwdFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        // Positions are asserted just before dispatch, confirming 010101 for WI 1 and 030101 for
        // WI 2.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");
        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI 1 : 010101, WI 2 : 030101, Door directions are same, hence inside Wi
        // is assigned to Slot 1 irrespective of PB/SB
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 goes onto WI 1's unit before WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1,"1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        // WI 2 - 010101, WI 1 : 030101, Door directions are same, inside wi is assigned
        // to slot 3 irrespective of PB/SB
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // Both unit slots are passed as null after the swap to position, and WI 1 is expected in
        // 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // After the swap from position WI 1 stays at 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position brings WI 1 back to 1 and WI 2 to 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");
    }

    /*
        If CarryUnderway Moves UFV Slot On Carriage Should Not Be Changed
     */

    @Test
    public void testSlotOnCarriageNotCalculatedForCarryUnderwayMoves() {

        // Uses the SOUTH/SOUTH FWD/FWD portside setup, where a fresh twin puts WI 1 in 1 and WI 2
        // in 3. Here one WI at a time is marked carry underway with its unit holding slot 3, and
        // only the other WI is checked; no swaps and no position checks are made.
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        // Dispatch happens before either move stage is changed.
        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI 1 is marked carry underway, its unit is given slot 3 and WI 2's unit is given null,
        // so the next check sees one underway WI holding 3 and one WI with no slot.
        updateWiMoveStage(moveWiGkey1, WiMoveStageEnum.CARRY_UNDERWAY);

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        updateUfvSlotOnCarriage(moveUfvGkey2, null);

        // WI 2 is expected in 1, where a fresh SOUTH/SOUTH FWD/FWD twin gives it 3; in this state
        // its underway partner's unit holds 3.
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // WI 1 goes back to PLANNED before WI 2 is marked carry underway, so only one WI is
        // underway at each check.
        updateWiMoveStage(moveWiGkey1, WiMoveStageEnum.PLANNED);
        updateWiMoveStage(moveWiGkey2, WiMoveStageEnum.CARRY_UNDERWAY);

        // The unit slots are flipped as well, WI 1's unit to null and WI 2's to 3, mirroring the
        // first half with the roles reversed.
        updateUfvSlotOnCarriage(moveUfvGkey1, null);
        updateUfvSlotOnCarriage(moveUfvGkey2, "3");

        // WI 1 is expected in 1 while its underway partner holds 3.
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
    }

    /**
     * Starboard version of SOUTH/SOUTH FWD/FWD, ascending. WI 1 goes 1, 3, 3, 1, the same sequence
     * as the portside test, so for these doors and ascending traffic the berth side does not
     * change the expected slots.
     */
    @Test
    public void testStarBoardSlotOnCarriageForSouthSouthFwdFwd() {

        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        // STARBOARD is set on WI 1 before the feasibility check and before dispatch.
        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI 1 : 010101, WI 2 : 030101, Door directions are same for STARBOARD and hence
        // Inside Wi is assigned to Slot 1
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is written for WI 1 before WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1,"1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        // WI 2 - 010101, WI 1 : 030101, Door directions are same for STARBOARD, inside wi is assigned
        // to slot 1
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // Both unit slots are passed as null after the swap to position; WI 1 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // The swap from position keeps WI 1 at 3 and WI 2 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The last swap to position returns WI 1 to 1 and WI 2 to 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");
    }

    /**
     * Starboard with NORTH/SOUTH FWD/AFT, ascending: WI 1 goes 3, 1, 1, 3, matching the portside
     * test with the same doors.
     */
    @Test
    public void testStarBoardSlotOnCarriageForNorthSouthFwdAft() {

        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "3");
        // Slot 3 is written for WI 1, then WI 2 is expected in 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // After the swap to position and null slots, WI 1 is expected in 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // The swap from position leaves WI 1 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position returns WI 1 to 3 and WI 2 to 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * Same door and traffic inputs as the portside and starboard NORTH/SOUTH FWD/AFT tests, which
     * expect 3, 1, 1, 3 for WI 1. With an UNKNOWN berth side the sequence is 1, 1, 3, 3 instead:
     * the swaps no longer move WI 1, and the parameter change does.
     */
    @Test
    public void testUnknownBerthSlotOnCarriageForNorthSouthFwdAft() {

        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.UNKNOWN);
        assertFeasibleTwinsDoorDirections(moveModel);

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // No truck parameters are set before this check; WI 1 is expected in 1, the slot the
        // single 20 move gets under ("1", "2").
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // After the swap to position WI 1 stays in 1, where the portside and starboard versions
        // move it to 1 from 3; with an unknown berth side the swap alone does not change WI 1's
        // slot.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // The parameters are switched to ("1", "3") before the swap from position, and the next
        // check expects WI 1 in 3, the same move from 1 to 3 the single 20 test shows for this
        // change.
        updateTrkEcParameters("1", "3");
        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // Units are cleared after the swap from position; WI 1 is then expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The last swap to position leaves WI 1 at 3 and WI 2 at 1, the parameters still being
        // ("1", "3").
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * STERNSIDETO berth with NORTH/SOUTH FWD/AFT, ascending: WI 1 follows 1, 1, 3, 3 like the
     * UNKNOWN berth case, not the 3, 1, 1, 3 of portside and starboard.
     */
    @Test
    public void testSternSideSlotOnCarriageForNorthSouthFwdAft() {

        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        // The stern-to berth side is set through WI 1, as in the other twin tests.
        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STERNSIDETO);
        assertFeasibleTwinsDoorDirections(moveModel);

        // Parameters ("1", "2") are set explicitly after the feasibility check and before
        // dispatch; WI 1 is then expected in 1.
        updateTrkEcParameters("1", "2");

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is written for WI 1 before WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The swap to position leaves WI 1 at 1 once both units are cleared.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Switching to ("1", "3") before the swap from position is followed by WI 1 being expected
        // in 3.
        updateTrkEcParameters("1", "3");
        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // Both unit slots are passed as null so the check reflects the new parameters rather than
        // the slot written earlier.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position keeps WI 1 at 3 and WI 2 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * First door direction UNKNOWN on a portside berth. WI 1 goes 1, 1, 3, 3, so the expected slot
     * follows the parameter change rather than the swaps, as in the unknown-berth and stern-side
     * cases.
     */
    @Test
    public void testPortSideSlotOnCarriageForUnknownSouthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.UNKNOWN,
                DoorDirectionEnum.SOUTH, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        // Dispatch comes before the parameters are set in this test; the first slot check comes
        // after both.
        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        // Default raw parameter
        updateTrkEcParameters("1", "2");

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is written for WI 1, then WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // After the swap to position and null slots, WI 1 stays at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Switching to ("1", "3") before the swap from position; the next check expects WI 1 in 3.
        updateTrkEcParameters("1", "3");
        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // Both units are cleared after the swap from position before WI 1 is checked.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position keeps WI 1 at 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }


    /**
     * Starboard with the second door direction UNKNOWN and NORTH first, with FWD/AFT; WI 1 follows
     * the same 1, 1, 3, 3 sequence as the portside case with an unknown first door direction.
     */
    @Test
    public void testStarBoardSlotOnCarriageForUnknownSouthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH,
                DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        // As in the previous test, dispatch precedes setting the parameters to ("1", "2").
        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        // Default raw parameter
        updateTrkEcParameters("1", "2");

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is written for WI 1 before WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The swap to position leaves WI 1 at 1 after both units are cleared.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // The parameter switch to ("1", "3") comes before the swap from position.
        updateTrkEcParameters("1", "3");
        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // With cleared units, WI 1 is now expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The last swap to position leaves WI 1 at 3 and WI 2 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * Third door direction UNKNOWN (NORTH/SOUTH, then UNKNOWN/AFT) on a portside berth: WI 1 goes
     * 1, 1, 3, 3, where NORTH/SOUTH FWD/AFT on portside gives 3, 1, 1, 3.
     */
    @Test
    public void testPortSideSlotOnCarriageForNorthSouthUnknownAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);

        // Parameters ("1", "2") are set after the berth side and before the feasibility and
        // position checks.
        updateTrkEcParameters("1", "2");

        assertFeasibleTwinsDoorDirections(moveModel);
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is written for WI 1 before WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1,"1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // After the swap to position and null slots, WI 1 stays at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1,"1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // The switch to ("1", "3") before the swap from position is followed by WI 1 expected in
        // 3.
        updateTrkEcParameters("1", "3");
        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // Units are cleared again after the swap from position.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position keeps WI 1 at 3 and WI 2 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * Starboard counterpart of the previous test; WI 1 again goes 1, 1, 3, 3, so with this unknown
     * door direction the berth side does not change the result.
     */
    @Test
    public void testStartBoardSlotOnCarriageForNorthSouthUnknownAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        // The parameters are set after the feasibility check here, one step later than in the
        // portside counterpart, and still before positions and dispatch.
        updateTrkEcParameters("1", "2");

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // WI1 : 010101, WI2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        // Slot 1 is written for WI 1, then WI 2 is expected in 3.
        updateUfvSlotOnCarriage(moveUfvGkey1,"1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The swap to position leaves WI 1 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1,"1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Switching to ("1", "3") precedes the swap from position; the next check expects WI 1 in
        // 3.
        updateTrkEcParameters("1", "3");
        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        // Both units are cleared before the check under the new parameters.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position keeps WI 1 at 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * Twin inter-block move built with WiModelFactory instead of the row-based setup; the method
     * declares BizViolation so a checked failure in the setup ends the test as an error. WI 1
     * follows 1, 1, 3, 3, tracking the parameters rather than the position swaps.
     */
    @Test
    public void testSlotOnCarriageForInterBlockTwinMove() throws BizViolation {

        WiModel twinInterMove = WiModelFactory.setupOneTwinInterBlockMove();
        // The truck is added to the model before writeModel and layoutYard run; its CHE key, not a
        // move's truck key, is the dispatch target below.
        CheBuilder trkBuilder = twinInterMove.getCheModel().createAutoTruck();

        harness().writeModel(twinInterMove);
        layoutYard();

        // WI keys come from getWiGkey and unit keys from getUfv().getUfvGkey(), unlike the carry
        // WI and unit getters used with the row-based builder.
        Long moveWiGkey1 = twinInterMove.move(0).getWiGkey();
        Long moveWiGkey2 = twinInterMove.move(1).getWiGkey();

        Assert.assertNotNull(moveWiGkey1);
        Assert.assertNotNull(moveWiGkey2);

        String destination1 = "A20021.1";
        String destination2 = "A20022.1";

        // Dispatch uses the truck created above with both WIs and the ITV_RECEIVE purpose.
        createPendingDispatchWa(trkBuilder.getCheGkey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = twinInterMove.move(0).getUfv().getUfvGkey();
        Long moveUfvGkey2 = twinInterMove.move(1).getUfv().getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        // Parameters ("1", "2") are set after dispatch and before any position or slot check.
        updateTrkEcParameters("1", "2");

        // Positions here are yard slots A20021.1 and A20022.1 instead of 010101 and 030101.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "A20021.1", "A20022.1");

        // Under ("1", "2") WI 1 is expected in 1 and, once that is written, WI 2 in 3, the same as
        // the single 20 move.
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Both unit slots are passed as null before the swap rather than after it, so the next
        // round starts with no slot recorded on either unit.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);
        // The swap to position exchanges the positions: WI 1 is now at A20022.1 and WI 2 at
        // A20021.1.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "A20022.1", "A20021.1");

        // WI 1 stays in slot 1 after the exchange, so for this twin the slot follows the
        // parameters, not the positions.
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // The parameters change to ("1", "3") before the units are cleared and the WIs swapped
        // from position.
        updateTrkEcParameters("1", "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);

        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);
        // The swap from position leaves the positions as they were after the previous swap.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "A20022.1", "A20021.1");

        // Under ("1", "3") WI 1 is expected in 3 and, after that is written, WI 2 in 1.
        assertPositionSlotOnCarriage(moveWiGkey1, "3");
        updateUfvSlotOnCarriage(moveUfvGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Units are cleared again before the final swap.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap to position restores the starting positions while WI 1 stays at 3.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "A20021.1", "A20022.1");
        assertPositionSlotOnCarriage(moveWiGkey1, "3");
        updateUfvSlotOnCarriage(moveUfvGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");
    }

    /**
     * Descending traffic, portside, NORTH/NORTH AFT/AFT: WI 1 goes 3, 1, 1, 3, where the ascending
     * portside test with the same doors gives 1, 3, 3, 1; reversing the traffic flips the slots.
     */
    @Test
    public void testDescTrkDirPortsideSlotOnCarriageForNorthNorthAftAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        // In the descending tests dispatch comes before the berth side is set, and no unit slot is
        // written or cleared between checks; both WIs are asserted directly after each swap.
        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        // WI 1 in 3 and WI 2 in 1 are asserted without first writing WI 1's slot on its unit.
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // The swap to position exchanges the two positions, as the next assertion confirms.
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // The swap from position leaves the positions unchanged, and the expected slots stay WI 1
        // in 1 and WI 2 in 3.
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // The second swap to position restores both the positions and the slots of the first
        // check.
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * Descending, portside, SOUTH/SOUTH FWD/FWD: WI 1 goes 3, 1, 1, 3, the reverse of the
     * ascending portside result 1, 3, 3, 1 for the same doors.
     */
    @Test
    public void testDescTrkDirPortsideSlotOnCarriageForSouthSouthFwdFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // After the swap to position WI 1 is at 030101 and expected in slot 1.
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * Descending, portside, NORTH/NORTH FWD/FWD: WI 1 goes 1, 3, 3, 1, where ascending gives 3, 1,
     * 1, 3.
     */
    @Test
    public void testDescTrkDirPortsideSlotOnCarriageForNorthNorthFwdFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap from position keeps WI 1 at 030101 and in slot 3.
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

    }

    /**
     * Descending, portside, SOUTH/SOUTH AFT/AFT: WI 1 goes 1, 3, 3, 1, the reverse of the
     * ascending 3, 1, 1, 3.
     */
    @Test
    public void testDescTrkDirPortsideSlotOnCarriageForSouthSouthAftAft() {

        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // The final swap to position brings WI 1 back to 010101 and slot 1.
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

    }

    /**
     * Descending, portside, NORTH/SOUTH AFT/FWD: WI 1 goes 3, 1, 1, 3, where ascending gives 1, 3,
     * 3, 1.
     */
    @Test
    public void testDescTrkDirPortsideSlotOnCarriageForNorthSouthAftFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // After the swap to position WI 1 is at 030101 and expected in slot 1.
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * Descending, portside, SOUTH/NORTH AFT/FWD: WI 1 goes 1, 3, 3, 1, where ascending gives 3, 1,
     * 1, 3.
     */
    @Test
    public void testDescTrkDirPortsideSlotOnCarriageForSouthNorthAftFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap from position leaves WI 1 at 030101 and in slot 3.
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

    }

    /**
     * Descending, portside, NORTH/SOUTH FWD/AFT: WI 1 goes 1, 3, 3, 1, the reverse of the
     * ascending portside 3, 1, 1, 3.
     */
    @Test
    public void testDescTrkDirPortsideSlotOnCarriageForNorthSouthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // After the swap to position WI 1 is at 030101 and expected in slot 3.
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

    }

    /**
     * Descending, portside, SOUTH/NORTH FWD/AFT: WI 1 goes 3, 1, 1, 3, the reverse of the
     * ascending 1, 3, 3, 1.
     */
    @Test
    public void testDescTrkDirPortsideSlotOnCarriageForSouthNorthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // The final swap to position restores 010101 for WI 1 and slot 3.
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * Descending, starboard, NORTH/NORTH AFT/AFT: WI 1 goes 3, 1, 1, 3, the same as the descending
     * portside test with these doors, so the berth side does not change the result here.
     */
    @Test
    public void testDescTrkDirStarBoardSlotOnCarriageForNorthNorthAftAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        // STARBOARD is set after dispatch, following the order of the other descending tests.
        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * Descending, starboard, SOUTH/SOUTH FWD/FWD: WI 1 goes 3, 1, 1, 3, the reverse of the
     * ascending starboard 1, 3, 3, 1 and the same as descending portside.
     */
    @Test
    public void testDescTrkDirStarBoardSlotOnCarriageForSouthSouthFwdFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * Descending, starboard, NORTH/NORTH FWD/FWD: WI 1 goes 1, 3, 3, 1, matching descending
     * portside.
     */
    @Test
    public void testDescTrkDirStarBoardSlotOnCarriageForNorthNorthFwdFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

    }

    /**
     * Descending, starboard, SOUTH/SOUTH AFT/AFT: WI 1 goes 1, 3, 3, 1, matching descending
     * portside.
     */
    @Test
    public void testDescTrkDirStarBoardSlotOnCarriageForSouthSouthAftAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

    }

    /**
     * Descending, starboard, NORTH/SOUTH AFT/FWD: WI 1 goes 3, 1, 1, 3, matching descending
     * portside.
     */
    @Test
    public void testDescTrkDirStarBoardSlotOnCarriageForNorthSouthAftFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * Descending, starboard, SOUTH/NORTH AFT/FWD: WI 1 goes 1, 3, 3, 1, matching descending
     * portside.
     */
    @Test
    public void testDescTrkDirStarBoardSlotOnCarriageForSouthNorthAftFwd() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

    }

    /**
     * Descending, starboard, NORTH/SOUTH FWD/AFT: WI 1 goes 1, 3, 3, 1, the reverse of the
     * ascending starboard 3, 1, 1, 3 and the same as descending portside.
     */
    @Test
    public void testDescTrkDirStarBoardSlotOnCarriageForNorthSouthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

    }

    /**
     * Descending, starboard, SOUTH/NORTH FWD/AFT: WI 1 goes 3, 1, 1, 3, matching descending
     * portside.
     */
    @Test
    public void testDescTrkDirStarBoardSlotOnCarriageForSouthNorthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.STARBOARD);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * UNKNOWN traffic with SOUTH/NORTH FWD/AFT on a portside berth. Ascending gives 1, 3, 3, 1 and
     * descending 3, 1, 1, 3, while here WI 1 goes 1, 1, 3, 3, changing only when the parameters
     * change.
     */
    @Test
    public void testUnknownTrafficDirForSouthNorthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.UNKNOWN);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        // Dispatch comes before the berth side is set, as in the descending tests, but unit slots
        // are written and cleared as in the ascending ones.
        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        // WI 1 : 010101, WI 2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        // Positions are checked after the units are cleared, confirming the swap exchanged them
        // while WI 1 stays expected in slot 1.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Switching to ("1", "3") before the swap from position is followed by WI 1 expected in 3.
        updateTrkEcParameters("1", "3");
        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        // The swap from position leaves the exchanged positions in place.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        // The final swap restores the positions; WI 1 stays at 3 under the current parameters.
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * BOTH traffic direction with otherwise the same inputs; WI 1 follows 1, 1, 3, 3 exactly as
     * with UNKNOWN traffic.
     */
    @Test
    public void testBothTrafficDirForSouthNorthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.BOTH);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        // WI 1 : 010101, WI 2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // After clearing, the positions are confirmed as exchanged while WI 1 stays at slot 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // The switch to ("1", "3") comes before the swap from position; WI 1 is then expected in
        // 3.
        updateTrkEcParameters("1", "3");
        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap restores the starting positions with WI 1 still at 3.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

    /**
     * null passed as the traffic direction; WI 1 again follows 1, 1, 3, 3, the same as UNKNOWN and
     * BOTH.
     */
    @Test
    public void testNullTrafficDirForSouthNorthFwdAft() {
        RtgModelBuilder moveModel = setupTwinMovesFromDifferentRows(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, null);

        Long moveWiGkey1 = moveModel.move(0).getCarryWiGkey();
        Long moveWiGkey2 = moveModel.move(1).getCarryWiGkey();

        createPendingDispatchWa(moveModel.move(0).getTruckGKey(), moveWiGkey1, moveWiGkey2, WaMovePurposeEnum.ITV_RECEIVE);

        Long moveUfvGkey1 = moveModel.move(0).getUfvGkey();
        Long moveUfvGkey2 = moveModel.move(1).getUfvGkey();

        Assert.assertNotNull(moveUfvGkey1);
        Assert.assertNotNull(moveUfvGkey2);

        updateVesselBerthSide(moveWiGkey1, BerthSideTypeEnum.PORTSIDE);
        assertFeasibleTwinsDoorDirections(moveModel);

        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        // WI 1 : 010101, WI 2 : 030101
        assertPositionSlotOnCarriage(moveWiGkey1, "1");
        updateUfvSlotOnCarriage(moveUfvGkey1, "1");

        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // Swap Inside Wi to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // Units are cleared after the swap and before positions are checked.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        assertPositionSlotOnCarriage(moveWiGkey1, "1");

        updateUfvSlotOnCarriage(moveUfvGkey1, "1");
        assertPositionSlotOnCarriage(moveWiGkey2, "3");

        // An extra null write for both units comes before the parameter change, so the units are
        // already cleared when the swap from position runs; the clear after that swap repeats it.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);

        updateTrkEcParameters("1", "3");
        // Swap Inside WI from carriage
        swapWiFromPosition(moveWiGkey1, moveWiGkey2);

        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertWiPosition(moveWiGkey1, moveWiGkey2, "030101", "010101");

        // Under ("1", "3") WI 1 is expected in 3 after the swap from position.
        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

        // Swap Inside WI to Carriage
        swapWiToPosition(moveWiGkey1, moveWiGkey2);

        // The final swap restores 010101 and 030101 while WI 1 stays at 3 and WI 2 at 1.
        updateUfvSlotOnCarriage(moveUfvGkey1, moveUfvGkey2, null, null);
        assertWiPosition(moveWiGkey1, moveWiGkey2, "010101", "030101");

        assertPositionSlotOnCarriage(moveWiGkey1, "3");

        updateUfvSlotOnCarriage(moveUfvGkey1, "3");
        assertPositionSlotOnCarriage(moveWiGkey2, "1");

    }

}
