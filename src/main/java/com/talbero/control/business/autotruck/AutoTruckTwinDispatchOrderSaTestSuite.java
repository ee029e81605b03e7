/*
 * Exercises the choice AutoTruckTwinDispatchOrderComponent makes about which twin work instruction
 * goes first, for twin moves to different blocks, to different rows and to the same row, and for
 * moves from different blocks, from the same row and from different rows. Each test builds a twin
 * move model with a setup helper from the base test case and creates a pending dispatch WA for the
 * move's truck. It then changes the TrkEc parameters, the slots on carriage, the berth side or the
 * traffic direction, and asserts which move's work instruction is expected first. Settings build
 * up within a test, so each assertion depends on every update made before it.
 */
package com.talbero.control.business.autotruck;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import org.junit.Test;

public class AutoTruckTwinDispatchOrderSaTestSuite extends BaseAutoTruckTwinTestCase {

    @Test
    public void testDispatchOrderPlannedToDifferentBlocks() {
        final RtgModelBuilder builder = setupTwinMovesToDifferentBlocks();

        final Long ufvGKey1 = builder.move(0).getUfvGkey();
        final Long ufvGKey2 = builder.move(1).getUfvGkey();

        createPendingDispatchWa(builder.move(0).getTruckGKey(), builder.move(0).getCarryWiGkey(), WaMovePurposeEnum.ITV_RECEIVE);
        // Both carry WIs are put in CARRY_UNDERWAY. In that stage, if a slot is set,
        // calculatePosOnTruckForOutboundMoves reads the slot from the WI's from position instead
        // of asking the unit control manager.
        updateWiMoveStage(builder.move(0).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(builder.move(1).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

        updateTrkEcParameters("1", "2");
        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        // With parameters 1,2 and slots 1 and 3, move 0 is expected first. Swapping the slots in
        // the next step flips the expectation to move 1, so for twins to different blocks the slot
        // order picks the first move.
        assertNextWiToDispatch(builder, builder.move(0));

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "3", "1");
        assertNextWiToDispatch(builder, builder.move(1));

        // Changing the second parameter to 3 while the slots stay 3 and 1 expects move 0, the
        // reverse of the previous case. The parameter value therefore inverts which slot is served
        // first.
        updateTrkEcParameters("1", "3");
        assertNextWiToDispatch(builder, builder.move(0));

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        assertNextWiToDispatch(builder, builder.move(1));
    }

    @Test
    public void testDispatchOrderPlannedToDifferentRow() {
        final RtgModelBuilder builder = setupTwinMovesToDifferentRows();

        final Long ufvGKey1 = builder.move(0).getUfvGkey();
        final Long ufvGKey2 = builder.move(1).getUfvGkey();

        updateTrkEcParameters("1", "2");
        updateWiMoveStage(builder.move(0).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(builder.move(1).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        createPendingDispatchWa(builder.move(0).getTruckGKey(), builder.move(0).getCarryWiGkey(), WaMovePurposeEnum.ITV_RECEIVE);

        // For twins to different rows, move 0 stays first whichever way the slots are set. Until a
        // traffic direction is set in this test, the slot order does not decide the sequence.
        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        assertNextWiToDispatch(builder, builder.move(0));
        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "3", "1");
        assertNextWiToDispatch(builder, builder.move(0));

        updateTrkEcParameters("1", "3");
        assertNextWiToDispatch(builder, builder.move(0));

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        assertNextWiToDispatch(builder, builder.move(0));

        // Switching to DESCENDING traffic and restoring parameters 1,2 flips the expectation to
        // move 1 while the slots are still 1 and 3. It stays move 1 through every later slot and
        // parameter change.
        setTrafficDirection(builder, TrafficDirectionEnum.DESCENDING);
        updateTrkEcParameters("1", "2");

        assertNextWiToDispatch(builder, builder.move(1));

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "3", "1");
        assertNextWiToDispatch(builder, builder.move(1));
        updateTrkEcParameters("1", "3");
        assertNextWiToDispatch(builder, builder.move(1));

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        assertNextWiToDispatch(builder, builder.move(1));
    }

    @Test
    public void testDispatchOrderPlannedToSameRow() {
        RtgModelBuilder builder = setupTwinMovesToSameRow();
        final Long ufvGKey1 = builder.move(0).getUfvGkey();
        final Long ufvGKey2 = builder.move(1).getUfvGkey();

        createPendingDispatchWa(builder.move(0).getTruckGKey(), builder.move(0).getCarryWiGkey(), WaMovePurposeEnum.ITV_RECEIVE);

        updateWiMoveStage(builder.move(0).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(builder.move(1).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

        updateTrkEcParameters("1", "2");
        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        // Same-row twins expect the same sequence as twins to different blocks: the slot order
        // picks the first move and parameter value 3 reverses it.
        assertNextWiToDispatch(builder, builder.move(0));

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "3", "1");
        assertNextWiToDispatch(builder, builder.move(1));

        updateTrkEcParameters("1", "3");
        assertNextWiToDispatch(builder, builder.move(0));

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        assertNextWiToDispatch(builder, builder.move(1));
    }

    @Test
    public void testDispatchOrderPlannedFromDifferentBlocks() {
        final RtgModelBuilder builder = setupTwinMovesFromDifferentBlocks();

        final IRtgMove move1 = builder.move(0);
        final IRtgMove move2 = builder.move(1);

        final Long wiGKey1 = move1.getCarryWiGkey();
        final Long wiGKey2 = move2.getCarryWiGkey();

        // Here the WA covers both carry WIs. The move stages and slots are never updated, so the
        // expected order depends only on the berth side, the traffic direction and the TrkEc
        // parameters.
        createPendingDispatchWa(builder.move(0).getTruckGKey(), wiGKey1, wiGKey2, WaMovePurposeEnum.ITV_RECEIVE);

        updateVesselBerthSide(wiGKey1, BerthSideTypeEnum.STARBOARD);

        setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
        updateTrkEcParameters("1", "2");
        // Parameters 1,2 expect the second WI first, and changing to 1,3 in the next step expects
        // the first WI.
        assertNextWiToDispatch(move1, move2, wiGKey2);

        updateTrkEcParameters("1", "3");
        assertNextWiToDispatch(move1, move2, wiGKey1);
    }

    @Test
    public void testDispatchOrderPlannedFromSameRow() {
        final RtgModelBuilder builder = setupTwinMovesFromSameRow();

        final IRtgMove move1 = builder.move(0);
        final IRtgMove move2 = builder.move(1);

        final Long wiGKey1 = move1.getCarryWiGkey();
        final Long wiGKey2 = move2.getCarryWiGkey();

        createPendingDispatchWa(builder.move(0).getTruckGKey(), wiGKey1, wiGKey2, WaMovePurposeEnum.ITV_RECEIVE);

        // The berth side is PORTSIDE and no traffic direction is set, unlike the STARBOARD and
        // ASCENDING case for different blocks. The expected order for each parameter value is
        // still the same there as here.
        updateVesselBerthSide(wiGKey1, BerthSideTypeEnum.PORTSIDE);

        updateTrkEcParameters("1", "2");
        assertNextWiToDispatch(move1, move2, wiGKey2);

        updateTrkEcParameters("1", "3");
        assertNextWiToDispatch(move1, move2, wiGKey1);
    }

    @Test
    public void testDispatchOrderPlannedFromDifferentRow() {
        final RtgModelBuilder builder = setupTwinMovesFromDifferentRows();

        final IRtgMove move1 = builder.move(0);
        final IRtgMove move2 = builder.move(1);

        final Long wiGKey1 = move1.getCarryWiGkey();
        final Long wiGKey2 = move2.getCarryWiGkey();

        final Long ufvGKey1 = builder.move(0).getUfvGkey();
        final Long ufvGKey2 = builder.move(1).getUfvGkey();

        // Unlike the other from-tests, both WIs are moved to CARRY_UNDERWAY and slots are set. The
        // expectations mirror testDispatchOrderPlannedToDifferentRow: move 0 under the initial
        // direction and move 1 after switching to DESCENDING, whatever the slot order.
        updateWiMoveStage(wiGKey1, WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(wiGKey2, WiMoveStageEnum.CARRY_UNDERWAY);

        updateTrkEcParameters("1", "2");
        createPendingDispatchWa(builder.move(0).getTruckGKey(), wiGKey1, wiGKey2, WaMovePurposeEnum.ITV_RECEIVE);


        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        assertNextWiToDispatch(builder, builder.move(0));
        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "3", "1");
        assertNextWiToDispatch(builder, builder.move(0));

        updateTrkEcParameters("1", "3");
        assertNextWiToDispatch(builder, builder.move(0));

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        assertNextWiToDispatch(builder, builder.move(0));

        setTrafficDirection(builder, TrafficDirectionEnum.DESCENDING);
        updateTrkEcParameters("1", "2");

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "3", "1");
        assertNextWiToDispatch(builder, builder.move(1));
        updateTrkEcParameters("1", "3");
        assertNextWiToDispatch(builder, builder.move(1));

        updateUfvSlotOnCarriage(ufvGKey1, ufvGKey2, "1", "3");
        assertNextWiToDispatch(builder, builder.move(1));
    }
}
