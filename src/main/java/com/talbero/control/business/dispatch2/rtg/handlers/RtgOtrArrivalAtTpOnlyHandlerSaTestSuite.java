/*
 * End-to-end checks that a road move dispatches when its truck is already in transfer zone T1 and
 * the sequencer is configured for transfer-zone arrival. Each test builds lane A with one crane
 * covering the whole lane and a single move at bay 5 of block A1. It writes that model together
 * with the config, then runs the sequencer and the dispatcher in that order. It asserts exactly
 * one sequenced move of the expected purpose and one successful dispatch.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.yard.business.layout.ICoordinate;

import org.junit.Test;

public class RtgOtrArrivalAtTpOnlyHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testInboundOtrArrived() {
        int exchangeBay = 5;

        //BUILD OUT SYSTEM
        RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
        modelBuilder.createCrane().coveringEntireLane();
        ICoordinate rtgPosition = modelBuilder.coordinate("A1", exchangeBay, 1, 1);
        modelBuilder
                .createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .to(rtgPosition)
                .withTruckInTz(modelBuilder.findBlockByName("T1"));

        // The "TRANSFER_ZONE" value selects transfer-zone arrival; it is written in the same call
        // as the model, so both are in place before the sequencer runs.
        ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

        harness().writeModels(configModel, modelBuilder);

        // A receival into the yard is expected to come out of the sequencer as exactly one
        // TRANSFER_IN move.
        runRtgSequencer(modelBuilder.getLaneName())
                .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

        runRtgDispatcher()
                .assertOneDispatchSuccess();

    }

    @Test
    public void testOutboundOtrArrived() {
        int exchangeBay = 5;

        //BUILD OUT SYSTEM
        RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
        modelBuilder.createCrane().coveringEntireLane();
        ICoordinate rtgPosition = modelBuilder.coordinate("A1", exchangeBay, 1, 1);
        // Unlike the inbound case, this move is given an explicit destination at the same bay 5 of
        // T1, with the truck placed in T1's transfer zone.
        modelBuilder
                .createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(rtgPosition)
                .to(modelBuilder.coordinate("T1", exchangeBay, 1, 1))
                .withTruckInTz(modelBuilder.findBlockByName("T1"));

        ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

        harness().writeModels(configModel, modelBuilder);

        // A delivery out of the yard is expected to come out of the sequencer as exactly one
        // TRANSFER_OUT move.
        runRtgSequencer(modelBuilder.getLaneName())
                .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

        runRtgDispatcher()
                .assertOneDispatchSuccess();

    }
}
