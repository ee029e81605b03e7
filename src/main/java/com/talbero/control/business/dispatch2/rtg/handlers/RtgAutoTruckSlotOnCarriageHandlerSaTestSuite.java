/*
 * Dispatch tests for the slot on carriage handler. Each test writes one move, sets slot "1" on the
 * lift WI's position and runs the RTG dispatcher. Only the outbound move, carried by an auto
 * truck, keeps "1".
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;

import org.junit.Test;

public class RtgAutoTruckSlotOnCarriageHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testOutboundMoveSlotOnCarriagePreserved() {
        RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(1);

        RtgModelBuilder.RtgMoveBuilder move = builder.move(0).useAutoTruck(true);
        harness().writeModel(builder);
        updateSlotOnCarriageForWiPosition(move.getLiftWiGkey(), "1");

        runRtgDispatcher().assertOneDispatchSuccess();
        assertSlotOnCarriageForWiPosition(move.getLiftWiGkey(), "1");
    }

    /**
     * Inbound uses an auto truck too, so only the move direction fails shouldRun and the slot ends
     * up null.
     */
    @Test
    public void testInboundMoveSlotOnCarriageNotPreserved() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);

        RtgModelBuilder.RtgMoveBuilder move = builder.move(0).useAutoTruck(true);
        harness().writeModel(builder);
        updateSlotOnCarriageForWiPosition(move.getLiftWiGkey(), "1");

        runRtgDispatcher().assertOneDispatchSuccess();
        assertSlotOnCarriageForWiPosition(move.getLiftWiGkey(), null);
    }

    /**
     * The intrastack move does not use an auto truck and is not a transfer out, so after dispatch
     * the slot is expected to be null.
     */
    @Test
    public void testIntrastackMoveSlotOnCarriageNotPreserved() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);

        RtgModelBuilder.RtgMoveBuilder move = builder.move(0);
        harness().writeModel(builder);
        updateSlotOnCarriageForWiPosition(move.getLiftWiGkey(), "1");

        runRtgDispatcher().assertOneDispatchSuccess();
        assertSlotOnCarriageForWiPosition(move.getLiftWiGkey(), null);
    }

}
