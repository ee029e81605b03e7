/*
 * Checks that, with four outbound vessel-load moves stacked in one lane position and all bound for
 * one transfer point, the RTG dispatcher sends the crane to the top-tier move whichever move's
 * truck has arrived. Each test calls one shared helper, choosing the arrival mode (transfer point
 * or transfer zone) and which move's truck arrives, with 0 meaning none. The helper writes the
 * config and lane model, may move one truck into position, then runs the sequencer and then the
 * dispatcher. It asserts on the results of both.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgUtrForOutboundMoveFinder;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.AutoRtgWorkflowEmulator;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.yard.business.layout.ICoordinate;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Validates dispatch of internal trucks arriving at transfer zone.
 */
public class RtgDispatchMultiTierSwapSaTestSuite extends BaseN4Test implements RtgMixin {

    /**
     * Runs before each test and raises the dispatch package, the UTR finder classes and the
     * workflow emulator to DEBUG, so a failed assertion comes with their trace.
     */
    @Before
    public void setupLoggers() {
        //Dispatch logs
        _loggers.setLevel("com.talbero.control.business.dispatch2", Level.DEBUG);
        _loggers.setLevel(ControlManagerPea.class, Level.DEBUG);
        _loggers.setLevel(CandidateUtrForOutboundAscMoveFinder.class, Level.DEBUG);
        _loggers.setLevel(RtgUtrForOutboundMoveFinder.class, Level.DEBUG);

        //Sequencer logs
        _loggers.setLevel(AutoRtgWorkflowEmulator.class, Level.DEBUG);
    }

    /**
     * The first five tests use transfer-point arrival with 0 to 4 arrived trucks; the five from
     * testTruckSwapNoTrucksArrivedDispatchAtTZ repeat them with transfer-zone arrival.
     */
    @Test
    public void testTruckSwapNoTrucksArrivedDispatchAtTP() {
        arriveTruckForTierAndAssertDispatchedToTopTier(false, 0); //tier 0 means no trucks arrived.
    }

    @Test
    public void testTruckSwapTruckArrivedForTier1DispatchAtTP() {
        arriveTruckForTierAndAssertDispatchedToTopTier(false, 1);
    }

    @Test
    public void testTruckSwapTruckArrivedForTier2DispatchAtTP() {
        arriveTruckForTierAndAssertDispatchedToTopTier(false, 2);
    }

    @Test
    public void testTruckSwapTruckArrivedForTier3DispatchAtTP() {
        arriveTruckForTierAndAssertDispatchedToTopTier(false, 3);
    }

    @Test
    public void testTruckSwapTruckArrivedForTier4DispatchAtTP() {
        arriveTruckForTierAndAssertDispatchedToTopTier(false, 4);
    }

    @Test
    public void testTruckSwapNoTrucksArrivedDispatchAtTZ() {
        arriveTruckForTierAndAssertDispatchedToTopTier(true, 0); //tier 0 means no trucks arrived.
    }

    @Test
    public void testTruckSwapTruckArrivedForTier1DispatchAtTZ() {
        arriveTruckForTierAndAssertDispatchedToTopTier(true, 1);
    }

    @Test
    public void testTruckSwapTruckArrivedForTier2DispatchAtTZ() {
        arriveTruckForTierAndAssertDispatchedToTopTier(true, 2);
    }

    @Test
    public void testTruckSwapTruckArrivedForTier3DispatchAtTZ() {
        arriveTruckForTierAndAssertDispatchedToTopTier(true, 3);
    }

    @Test
    public void testTruckSwapTruckArrivedForTier4DispatchAtTZ() {
        arriveTruckForTierAndAssertDispatchedToTopTier(true, 4);
    }

    /**
     * @param inIsTransferZoneDispatch move trucks to a TZ dispatch
     * @param inTruckForTier           truck for the 1-based tier number. 0 means no trucks.
     */
    private void arriveTruckForTierAndAssertDispatchedToTopTier(boolean inIsTransferZoneDispatch, int inTruckForTier) {
        // The arrival setting written here must match the positioning call chosen below, so the
        // sequencer treats the moved truck as arrived.
        ConfigModel configModel;
        if (inIsTransferZoneDispatch) {
            configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
        } else {
            configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");
        }

        // The crane spans the whole lane and starts at the source coordinate of the first move.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 4, 1, 1));

        // All four moves share this one transfer point, so each arrived truck is a candidate for
        // whichever move gets dispatched.
        final ICoordinate transferPoint = builder.coordinate("T1", 4, 1, 1);

        //v.vv. move
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 4, 1, 1)).to(transferPoint).withTruckInTransit();

        //v.vv. move
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 4, 1, 2)).to(transferPoint).withTruckInTransit();

        //v.vv. move
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 4, 1, 3)).to(transferPoint).withTruckInTransit();

        //v.vv. move
        final IRtgMove move3 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 4, 1, 4)).to(transferPoint).withTruckInTransit();

        // Config and model must be written before the sequencer or dispatcher runs, since both
        // read this setup.
        harness().writeModels(configModel, new N4SetupModel[]{builder});

        // With no truck at the transfer point, the sequencer is still expected to plan all four
        // transfer-out moves and no rehandles, but every dispatch request must fail.
        if (inTruckForTier == 0) {
            RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
            sequencerResults.assertMoveCount(4, WaMovePurposeEnum.TRANSFER_OUT);
            sequencerResults.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
            RtgDispatcherResults dispatcherResults = runRtgDispatcher();
            dispatcherResults.assertAllFailed();
        } else {
            // The 1-based tier becomes a 0-based index; for example, tier 2 picks move(1), the
            // second move created, whose source differs from the others only in its last
            // coordinate argument, 2.
            IRtgMove moveToArriveTruck = builder.move(inTruckForTier - 1); //convert to index
            // A transfer-zone run parks the truck at a TZ position and a transfer-point run at the
            // TP, matching the arrival setting.
            if (inIsTransferZoneDispatch) {
                moveUTRToTZPosition(moveToArriveTruck);
            } else {
                moveUTRToTpPosition(moveToArriveTruck);
            }
            RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
            sequencerResults.assertMoveCount(4, WaMovePurposeEnum.TRANSFER_OUT);
            sequencerResults.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
            RtgDispatcherResults dispatcherResults = runRtgDispatcher();
            // Exactly one request must succeed and none fail, so the single arrived truck yields
            // one dispatch.
            dispatcherResults.assertDispatchRequestSuccessCount(1);
            dispatcherResults.assertDispatchRequestFailedCount(0);
            // For every arrived tier, 1 through 4, the dispatched unit must be move3's, the last
            // move created, whose source has last argument 4. A tier-1 truck therefore serves the
            // top container, not its own move's.
            Assert.assertEquals(dispatcherResults.getOnlyDispatchRequest().getUfvGkey(), move3.getUfvGkey());
        }
    }
}
