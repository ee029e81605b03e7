package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import org.junit.Test;

/**
 * Each test puts an OTR somewhere relative to its transfer point at T1 bay 5 and checks whether
 * the dispatcher accepts it or which failure it reports.
 */
public class RtgOtrArrivalInTzHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

    /**
     * Tries to dispatch an outbound OTR that has passed its assigned Transfer Point
     * Config: Current TrafficDirection = Ascending
     * Move: A1 --> T1 [TP]
     * Truck position: T1 [T1T1]
     */
    @Test
    public void testOutboundOtrPastTp() {
        // TZ arrival is set to TRANSFER_ZONE in every test of this suite.
        ConfigModel configModel = new ConfigModel()
                .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

        RtgModelBuilder builder = getNewBuilderUniqueBinCode();

        builder.createCrane().coveringEntireLane();

        //A truck WI arrives at the TZ (T1) while
        //the WI is waiting on an outbound RTG move to be executed
        builder.createOutboundMove()
               .withMoveKind(WiMoveKindEnum.Delivery)
               .from(builder.coordinate("A1", 5, 1, 1))  //At bay 5
               .to(builder.coordinate("T1", 5, 1, 1)) //TP is at block location T1
               .withTruckArrivedAt(builder.coordinate("T1", 6, 1, 1)) //At bay 6
               .assignTo(builder.lastCrane())
               .writeRtgMoveEntity();

        harness().writeModels(configModel, builder);
        // Traffic direction is set after the models are written. Under ASCENDING, a truck bay
        // above the TP bay is past the move and a bay below it is before it.
        setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);

        // Truck at bay 6 with the TP at bay 5 under ascending traffic means the truck has passed
        // the move.
        runRtgDispatcher().assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_PAST_MOVE);

    }

    /**
     * Tries to dispatch an outbound OTR that has arrived directly at its TP
     * Move: A1 --> T1 [TP]
     * Truck position: T1 [T1T1]
     *
     */
    @Test
    public void testOutboundOtrAtTp() {
        ConfigModel configModel = new ConfigModel()
                .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

        RtgModelBuilder builder = getNewBuilderUniqueBinCode();

        builder.createCrane().coveringEntireLane();

        //A truck WI arrives at the TZ (T1) while
        //the WI is waiting on an outbound RTG move to be executed
        builder.createOutboundMove()
               .withMoveKind(WiMoveKindEnum.Delivery)
               .from(builder.coordinate("A1", 5, 1, 1))  //At bay 5
               .to(builder.coordinate("T1", 5, 1, 1)) //TP is at block location T1
               .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1)) //At bay 5
               .assignTo(builder.lastCrane())
               .writeRtgMoveEntity();

        harness().writeModels(configModel, builder);
        setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);


        // A truck at exactly the TP bay dispatches.
        runRtgDispatcher().assertOneDispatchSuccess();

    }

    /**
     * Tries to dispatch an outbound OTR that has arrived at T1 before its TP
     * Move: A1 --> T1 [TP]
     * Truck position: T1 [T1T1]
     *
     */
    @Test
    public void testOutboundOtrBeforeTp() {
        ConfigModel configModel = new ConfigModel()
                .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

        RtgModelBuilder builder = getNewBuilderUniqueBinCode();

        builder.createCrane().coveringEntireLane();

        //A truck WI arrives at the TZ (T1) while
        //the WI is waiting on an outbound RTG move to be executed
        builder.createOutboundMove()
               .withMoveKind(WiMoveKindEnum.Delivery)
               .from(builder.coordinate("A1", 5, 1, 1))  //At bay 5
               .to(builder.coordinate("T1", 5, 1, 1)) //TP is at block location T1
               .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1)) //At bay 2
               .assignTo(builder.lastCrane())
               .writeRtgMoveEntity();

        harness().writeModels(configModel, builder);
        setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);

        // Bay 2 is before the TP at bay 5 under ascending traffic. An early arrival is still
        // accepted.
        runRtgDispatcher().assertOneDispatchSuccess();
    }

    /**
     * Tries to dispatch an outbound OTR that has arrived at T1 but is waiting on an
     * move with TP at T1
     * Move: A1 --> T1 [TP]
     * Truck position: T1 [T1T1]
     *
     */
    @Test
    public void testOutboundOtrInCorrectTz() {
        ConfigModel configModel = new ConfigModel()
                .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

        RtgModelBuilder builder = getNewBuilderUniqueBinCode();

        builder.createCrane().coveringEntireLane();

        //A truck WI arrives at the TZ (T1) while
        //the WI is waiting on an outbound RTG move to be executed
        builder.createOutboundMove()
               .withMoveKind(WiMoveKindEnum.Delivery)
               .from(builder.coordinate("A1", 5, 1, 1))  //At bay 5
               .to(builder.coordinate("T1", 5, 1, 1)) //TP is at block location T1
               .withTruckInTz(builder.findBlockByName("T1"))
               .assignTo(builder.lastCrane())
               .writeRtgMoveEntity();

        harness().writeModels(configModel, builder);
        setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);

        // A truck placed anywhere in the correct transfer zone block, with no specific bay,
        // dispatches.
        runRtgDispatcher().assertOneDispatchSuccess();
    }

    /**
     * Tries to dispatch an outbound OTR that has arrived at T2 but is waiting on an
     * move with TP at T1
     * Move: A1 --> T1 [TP]
     * Truck position: T2
     *
     */
    @Test
    public void testOutboundOtrInWrongTz() {
        ConfigModel configModel = new ConfigModel()
                .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

        RtgModelBuilder builder = getNewBuilderUniqueBinCode();

        builder.createCrane().coveringEntireLane();

        //A truck WI arrives at the TZ (T2) while
        //the WI is waiting on an outbound RTG move to be executed
        builder.createOutboundMove()
               .withMoveKind(WiMoveKindEnum.Delivery)
               .from(builder.coordinate("A1", 5, 1, 1))  //At bay 5
               .to(builder.coordinate("T1", 5, 1, 1)) //TP is at block location T1
               .withTruckInTz(builder.findBlockByName("T2"))
               .assignTo(builder.lastCrane())
               .writeRtgMoveEntity();

        harness().writeModels(configModel, builder);
        setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);

        // A truck in T2 while the TP is in T1 is reported as not arrived, not as past the move.
        runRtgDispatcher().assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED);
    }

    /**
     * Tries to dispatch an inbound OTR that has passed its assigned Transfer Point
     * Move: T1 [TP] --> A1
     * Truck position: T1 [T1T1]
     */
    @Test
    public void testInboundOtrPastTp() {
        ConfigModel configModel = new ConfigModel()
                .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

        RtgModelBuilder builder = getNewBuilderUniqueBinCode();

        builder.createCrane().coveringEntireLane();

        //A truck WI arrives at the TZ (T1) while
        //the WI is waiting on an inbound RTG move to be executed
        builder.createInboundMove()
               .withMoveKind(WiMoveKindEnum.Receival)
               .from(builder.coordinate("T1", 5, 1, 1))  //TP is at block location T1
               .to(builder.coordinate("A1", 5, 1, 1))
               .withTruckArrivedAt(builder.coordinate("T1", 6, 1, 1))
               .assignTo(builder.lastCrane())
               .writeRtgMoveEntity();

        harness().writeModels(configModel, builder);
        setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);

        // Inbound moves follow the same ordering rule: bay 6 past a TP at bay 5 fails as past the
        // move.
        runRtgDispatcher().assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_PAST_MOVE);

    }

    @Test
    public void testOTRInTransit() {
        ConfigModel configModel = new ConfigModel()
                .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.createCrane().coveringEntireLane();

        IRtgMove roadMove = builder.createOutboundMove()
                .from(builder.coordinate("A1", 5, 1, 1))  //This is the exact pos in the yard where the container is
                .to(builder.coordinate("T1", 5, 1, 1)) //TP is at block location T1
                .assignTo(builder.lastCrane())
                .withMoveKind(WiMoveKindEnum.Delivery)
                .withTruckInTransit()
                .writeRtgMoveEntity();

        harness().writeModels(configModel, builder);

        // Setting the lift WI slot to "TIP" marks the truck as still travelling. The handler fails
        // such a dispatch before it checks any position.
        session().openAndRun(() -> {
            WorkInstruction liftWi = getEntity(WorkInstruction.class, roadMove.getLiftWiGkey());
            liftWi.getWiPosition().setPosSlot("TIP");
        });

        RtgDispatcherResults results = runRtgDispatcher();

        results.assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED);

        //Move the truck into the TZ and dispatch again
        moveOtrToTZPosition(roadMove);

        runRtgDispatcher().assertOneDispatchSuccess();
    }



    /**
     * Used by the position tests so that their bins use codes unique to this suite.
     */
    private RtgModelBuilder getNewBuilderUniqueBinCode() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.yard().useUniqueBinCodeForThisTestSuite();
        return builder;
    }
}
