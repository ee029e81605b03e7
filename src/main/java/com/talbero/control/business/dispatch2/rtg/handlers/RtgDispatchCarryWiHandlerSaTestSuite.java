/*
 * Tests RtgDispatchCarryWiHandler in two ways. The first test calls getCarryWiForRtgWi directly on
 * lift work instructions from a written rtg model, checking both chain directions and the null
 * result. The second runs the full rtg dispatcher over a receival move whose truck is not ready.
 * Each model is written through the harness before any entity is looked up inside a session.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.junit.Assert;
import org.junit.Test;

public class RtgDispatchCarryWiHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testGetCarryWiForRtgWi() {
        // The factory builds one inbound move, and an outbound move is appended to it, so the test
        // later reads builder.move(0) as inbound and builder.move(1) as outbound.
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 6, 1, 1))
                .to(builder.coordinate("T1", 6, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 6, 1, 1))
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();
        harness().writeModel(builder);

        // No dispatch context is set, because getCarryWiForRtgWi reads only its two arguments.
        RtgDispatchCarryWiHandler handler = new RtgDispatchCarryWiHandler();

        session().openAndRun(() -> {
            IRtgMove inboundMove = builder.move(0);
            WorkInstruction liftWi = getEntity(WorkInstruction.class, inboundMove.getLiftWiGkey());
            WorkInstruction expectedCarryWi = getEntity(WorkInstruction.class, inboundMove.getCarryWiGkey());
            // For TRANSFER_IN, the handler returns the lift wi's previous work instruction, which
            // should be the move's carry wi.
            Assert.assertEquals("incorrect carry wi", expectedCarryWi, handler.getCarryWiForRtgWi(liftWi, WaMovePurposeEnum.TRANSFER_IN));
            // Expecting null means that INTRASTACK passes neither the inbound nor the outbound
            // check, and that this lift wi is not a gate move, so the method reaches its final
            // return.
            Assert.assertNull("expecting null", handler.getCarryWiForRtgWi(liftWi, WaMovePurposeEnum.INTRASTACK));
        });

        session().openAndRun(() -> {
            IRtgMove outboundMove = builder.move(1);
            WorkInstruction liftWi = getEntity(WorkInstruction.class, outboundMove.getLiftWiGkey());
            WorkInstruction expectedCarryWi = getEntity(WorkInstruction.class, outboundMove.getCarryWiGkey());
            // For TRANSFER_OUT, the direction reverses: the carry wi is the lift wi's next work
            // instruction.
            Assert.assertEquals("incorrect carry wi", expectedCarryWi, handler.getCarryWiForRtgWi(liftWi, WaMovePurposeEnum.TRANSFER_OUT));
        });
    }

    @Test
    public void testGateMoveNotArrived() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
        // The move kind is switched to Receival, and the truck-ready flag is cleared in its own
        // session before the dispatcher runs.
        builder.move(0).withMoveKind(WiMoveKindEnum.Receival);
        harness().writeModel(builder);

        session().openAndRun(() -> {
            RtgMove rtgMove = getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey());
            rtgMove.setRtgmoveTruckReadyForTransfer(false);
        });

        IDispatchRequest request = runRtgDispatcher().getOnlyDispatchRequest();
        // The test expects the dispatch to stop with the truck-not-arrived key instead of
        // succeeding.
        Assert.assertEquals("incorrect failure key", ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED, request.getFailureKey());
    }
}
