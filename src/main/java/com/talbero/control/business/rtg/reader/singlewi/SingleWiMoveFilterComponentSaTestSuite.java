/*
 * Tests how RtgWiMoveFilterComponent and the RTG sequencer decide which single-WI candidate moves
 * reach the sequencer model. The decision depends on move kind, whether a truck is dispatched or
 * in transit, the EMT against the time horizon, priority marking and truck-visit gate stages. Most
 * tests build a one-lane model with RtgModelBuilder and persist it through
 * harness().writeModel(s). Some then adjust persisted entities inside session().openAndRun blocks.
 * Each runs the sequencer and asserts on RtgSequencerResults counts and candidate states. Two
 * tests call maybeExcludeYardMove directly on EasyMock mocks, one of them cycling reset, expect,
 * replay, call and verify for each scenario.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.community.message.Message;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.RtgWiMoveFilterComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove.State;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.GateConfiguration;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.portal.IYardBizFacade;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rtg single wi MoveFilterComponent SA Test Suite.
 */
public class SingleWiMoveFilterComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {
    /**
     * Classpath folder prepended to _testGateConfigFile when the gate-stage tests load the gate
     * configuration XML.
     */
    public static final String TESTDATA_DIR = "testdata/";
    /**
     * Classpath file holding the gate configuration XML that the gate-stage tests load and
     * register under _testGateConfigId.
     */
    final String _testGateConfigFile = "CSP-QUA-Gate_Configuration.xml";
    /**
     * Id used both to delete any leftover gate configuration and to create a fresh one, so each
     * gate-stage test starts from the XML file rather than from a record left by an earlier run.
     */
    final String _testGateConfigId = "QUA_MAIN_V02";
    /**
     * Passed as both the id and the name to Gate.findOrCreateGateById.
     */
    final String _testGateName = "CSPQUA GATE";

    /**
     * Outbound move with no kind set, accepted by a truck through truckAcceptsMove; the only
     * candidate must carry a real truck rather than ITruck.NO_TRUCK, and the model must hold
     * exactly one truck and one move.
     */
    @Test
    public void testYardMoveWithDispatchedTruck() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));
        harness().writeModel(builder);

        truckAcceptsMove(builder.move(0));

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        ITruck truck = results.getOnlyCandidateMove().getTruck();
        assertNotEquals(ITruck.NO_TRUCK, truck);

        assertEquals(1L, results.getModel().getTrucks().size());
        assertEquals(1L, results.getModel().getMoves().size());
    }

     /**
      * Same model without truckAcceptsMove: the move still reaches the model, but its truck
      * reports not dispatched.
      */
     @Test
    public void testYardMoveWithNoDispatchedTruck() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));
        harness().writeModel(builder);

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        IRtgMove move = results.getOnlyMove();
        assertFalse(move.getTruck().isTruckDispatched());
    }

    /**
     * Rail-load version of the dispatched-truck case, with the same expectations: a real truck on
     * the only candidate, one truck and one move in the model.
     */
    @Test
    public void testRailMoveWithDispatchedTruck() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
               .withMoveKind(WiMoveKindEnum.RailLoad)
               .from(builder.coordinate("A1", 1, 1, 1));
        harness().writeModel(builder);

        truckAcceptsMove(builder.move(0));

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        ITruck truck = results.getOnlyCandidateMove().getTruck();
        assertNotEquals(ITruck.NO_TRUCK, truck);

        assertEquals(1L, results.getModel().getTrucks().size());
        assertEquals(1L, results.getModel().getMoves().size());
    }

     /**
      * Rail load with neither a truck nor an EMT: unlike the yard move above, which reaches the
      * model with an undispatched truck, this candidate is marked EXCLUDED.
      */
     @Test
    public void testRailMoveWithNoDispatchedTruck() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
               .withMoveKind(WiMoveKindEnum.RailLoad)
               .from(builder.coordinate("A1", 1, 1, 1));
        harness().writeModel(builder);

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        IRtgCandidateMove move = results.getOnlyCandidateMove();
        assertFalse(move.isTruckDispatched());
        assertEquals(State.EXCLUDED, move.getState());
    }

    /**
     * Receival whose truck is put in transit by withTruckInTransit: the candidate gets a real
     * truck and the model holds one truck and one move.
     */
    @Test
    public void testRoadMoveWithTruckAtIngateStage() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival)
                .to(builder.coordinate("A1", 5, 1, 1)).withTruckInTransit();
        harness().writeModel(builder);

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        results.getMoveForContainer(builder.move(0).getContainerId());

        ITruck truck = results.getOnlyCandidateMove().getTruck();
        assertNotEquals(ITruck.NO_TRUCK, truck);

        assertEquals(1L, results.getModel().getTrucks().size());
        assertEquals(1L, results.getModel().getMoves().size());
    }

    /**
     * Same Receival without withTruckInTransit: nothing reaches the model, so the check is on the
     * model's move count rather than on a candidate state.
     */
    @Test
    public void testRoadMoveWithTruckNotAtIngateStage() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove()
               .withMoveKind(WiMoveKindEnum.Receival)
               .to(builder.coordinate("A1", 5, 1, 1));
        harness().writeModel(builder);

        // Not dispatching truck

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        assertEquals(0L, results.getModel().getMoves().size());
    }

    /**
     * EMT starts at the current time, then the persisted work instruction's estimated move time is
     * pushed 14 minutes ahead; run without a custom config provider or MOVE_TIME_SOURCE override,
     * the move must still reach the model.
     */
    @Test
    public void testMoveWithEmtWithinHorizon() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
               .withMoveKind(WiMoveKindEnum.VeslLoad)
               .withEmt(new Date())
               .from(builder.coordinate("A1", 1, 1, 1));
        harness().writeModel(builder);

        // The WorkInstruction is looked up by move 0's carry WI gkey, so this session has to run
        // after writeModel has persisted the model.
        session().openAndRun(() -> {
            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey());
            wi.setEstimatedMoveTime(builder.nowPlus(14L, TimeUnit.MINUTES));
        });

        runRtgSequencer(builder.getLaneName())
                .assertMoveCount(1);
    }

    /**
     * Four vessel loads with EMTs 2, 9, 14 and 14 minutes ahead, a 10-minute horizon, and trucks
     * accepting only the first three. The fourth is the only one with neither an accepted truck
     * nor an EMT inside the horizon. The test expects three ACCEPTED, one EXCLUDED and three moves
     * in the model.
     */
    @Test
    public void testMovesWithEmtWithCustomHorizon() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(builder.nowPlus(2, TimeUnit.MINUTES))
                .from(builder.coordinate("A1", 1, 1, 1));
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(builder.nowPlus(9, TimeUnit.MINUTES))
                .from(builder.coordinate("A1", 2, 1, 1));
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(builder.nowPlus(14, TimeUnit.MINUTES))
                .from(builder.coordinate("A1", 3, 1, 1));
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(builder.nowPlus(14, TimeUnit.MINUTES))
                .from(builder.coordinate("A1", 4, 1, 1));
        // Sets InventoryConfig.MOVE_TIME_SOURCE to QUAY_COMMANDER_EMT for this test and writes it
        // together with the model; the later EMT tests use the same setting.
        ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
        harness().writeModels(builder, configModel);

        truckAcceptsMove(builder.move(0));
        truckAcceptsMove(builder.move(1));
        truckAcceptsMove(builder.move(2));

        RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
        // TimeUnit.MINUTES.toSeconds(10L) gives 600 seconds, and this horizon reaches the run only
        // through testConfigProvider.
        testConfigProvider.setTimeHorizonSeconds(TimeUnit.MINUTES.toSeconds(10L));
        runRtgSequencer(builder.getLaneName(), testConfigProvider)
                .assertCandidateMoveCount(3, State.ACCEPTED)
                .assertCandidateMoveCount(1, State.EXCLUDED)
                .assertMoveCount(3);
    }

    /**
     * Vessel discharge with no truck and an EMT 17 minutes ahead, run without a custom config
     * provider: nothing reaches the model.
     */
    @Test
    public void testMoveWithEmtOutsideHorizon() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.VeslDisch)
                .withEmt(builder.nowPlus(17, TimeUnit.MINUTES))
                .to(builder.coordinate("A1", 1, 1, 1));
        ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
        harness().writeModels(configModel, builder);

        runRtgSequencer(builder.getLaneName())
                .assertMoveCount(0);
    }

    /**
     * Rail load with no truck and an EMT 17 minutes ahead gives an empty model, against the
     * 13-minute rail case further down, which is accepted.
     */
    @Test
    public void testRailMoveWithNoTruckWithEmtOutsideHorizon() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.RailLoad)
                .withEmt(builder.nowPlus(17, TimeUnit.MINUTES))
                .from(builder.coordinate("A1", 1, 1, 1));
        ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
        harness().writeModels(configModel, builder);

        runRtgSequencer(builder.getLaneName())
                .assertMoveCount(0);
    }

    /**
     * Vessel-load counterpart of the previous test, with the same 17-minute EMT and the same
     * expected empty model.
     */
    @Test
    public void testVeslLoadMoveWithNoTruckWithEmtOutsideHorizon() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(builder.nowPlus(17, TimeUnit.MINUTES))
                .from(builder.coordinate("A1", 1, 1, 1));
        ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
        harness().writeModels(configModel, builder);

        runRtgSequencer(builder.getLaneName())
                .assertMoveCount(0);
    }

    /**
     * Two vessel loads at the same coordinate, both with an EMT an hour ahead, only one marked for
     * priority. Exactly one candidate is accepted and reaches the model and the other is excluded.
     * The assertions fix only these counts, not which of the two is accepted.
     */
    @Test
    public void testPriorityFetch() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withMarkedForPriority()
                .withEmt(builder.nowPlus(1L, TimeUnit.HOURS))
                .from(builder.coordinate("A1", 1, 1, 1));
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(builder.nowPlus(1L, TimeUnit.HOURS))
                .from(builder.coordinate("A1", 1, 1, 1));
        ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
        harness().writeModels(builder, configModel);

        runRtgSequencer(builder.getLaneName())
                .assertMoveCount(1)
                .assertCandidateMoveCount(1, State.ACCEPTED)
                .assertCandidateMoveCount(1, State.EXCLUDED);
    }


    /**
     * Rail load with an EMT 15 minutes ahead against a 600-second horizon; the check is that
     * running the sequencer and fetching the only candidate log no WARN or ERROR message from
     * RtgCandidateMove.
     */
    @Test
    public void testRailMoveIsExcludedTwice() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
               .from(builder.coordinate("A1", 1, 1, 1))
               .withMoveKind(WiMoveKindEnum.RailLoad)
               .withEmt(builder.nowPlus(15L, TimeUnit.MINUTES));

        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
        configProvider.setTimeHorizonSeconds(TimeUnit.MINUTES.toSeconds(10L));
        harness().writeModel(builder);

                        // The logger expectation is registered before the run, so messages logged
                        // during the run are checked against it.
                        _loggers.expect(RtgCandidateMove.class)
                                                .withNoMessagesAtLevel(Level.WARN)
                                                .withNoMessagesAtLevel(Level.ERROR);

        runRtgSequencer(builder.getLaneName(), configProvider).getOnlyCandidateMove();

    }

    /**
     * Rail load whose truck is in transit and which has no EMT is accepted, the counterpart of the
     * excluded no-truck rail case above.
     */
    @Test
    public void testRailMoveWithDispatchedTruckWithoutEMT() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.RailLoad)
                .withTruckInTransit()
                .from(builder.coordinate("A1", 1, 1, 1));
        harness().writeModel(builder);

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        results.assertCandidateMoveCount(1, State.ACCEPTED);
    }
    /**
     * Rail load without a truck but with an EMT 13 minutes ahead under QUAY_COMMANDER_EMT is
     * accepted; at 17 minutes, in testRailMoveWithNoTruckWithEmtOutsideHorizon, the model stays
     * empty.
     */
    @Test
    public void testRailMoveWithNoDispatchedTruckWithEMT() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.RailLoad)
                .withEmt(builder.nowPlus(13, TimeUnit.MINUTES))
                .from(builder.coordinate("A1", 1, 1, 1));
        ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
        harness().writeModels(builder, configModel);

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        results.assertCandidateMoveCount(1, State.ACCEPTED);
    }

    /**
     * Delivery whose truck transactions sit at the checkdelivery stage, with the visit's next
     * stage set to outgate and the unit placed at the TIPC logical block. No move may reach the
     * model, and the one awaited message must not mention workInstructionPKey.
     */
    @Test
    public void testDeliveryInYardWithTruckNotDispatched() throws TimeoutException, InterruptedException {
        // Removes any gate configuration stored under the same id, so the third session creates it
        // from the XML file.
        session().openAndRun(() -> {
            GateConfiguration testConfiguration = GateConfiguration.findGateConfigurationById(_testGateConfigId);
            if (null != testConfiguration) {
                Serializable[] configurationsToDelete = new Serializable[1];
                configurationsToDelete[0] = testConfiguration.getGateConfigGkey();
                GateConfiguration.deleteGateConfiguration(configurationsToDelete);
            }
        });

        // A separate session confirms that the deletion is visible before the configuration is
        // recreated.
        session().openAndRun(() -> {
            GateConfiguration testConfiguration = GateConfiguration.findGateConfigurationById(_testGateConfigId);
            assertNull( testConfiguration);
        });

        // Loads the XML from the classpath and creates the configuration and a gate that uses it;
        // the Java assert keyword is checked only when assertions are enabled.
        session().openAndRun(() -> {
            String xmlStr = ArgoUtils.loadClasspathFileAsString(TESTDATA_DIR + _testGateConfigFile);
            assert xmlStr != null;

            GateConfiguration testConfiguration = GateConfiguration.findOrCreateGateConfigById(_testGateConfigId, xmlStr);
            assertNotNull("GateConfiguration not found", testConfiguration);

            Gate.findOrCreateGateById(_testGateName, _testGateName, testConfiguration);
        });

        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        new BasicTruck("TRUCK01");
        // Kept as a final local so the session lambdas below can read its truck and carry WI gkey.
        final IRtgMove move = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(builder.coordinate("A1", 5, 1, 1));
        harness().writeModel(builder);

        // A single-element array lets the lambda hand the yard bin model gkey back out, since a
        // lambda cannot assign a local variable.
        final Serializable[] yardBinModelGkey = new Serializable[1];
        session().openAndRun(() -> {
            yardBinModelGkey[0] = ContextHelper.getThreadYard().getYrdBinModel().getAbnGkey();
        });

        IYardBizFacade bizFacade = (IYardBizFacade) PortalApplicationContext.getBean("yardBizFacade");
        // Runs outside openAndRun with the gkey captured above, before the unit is moved to the
        // TIPC logical block position.
        bizFacade.findAndCreateMissingRequiredLogicalBlocks(harness().getUserForYard(), MessageCollectorFactory.createMessageCollector(), yardBinModelGkey[0]);

        session().openAndRun(() -> {
            // The truck visit gkey is read from the move's truck resource keyed by
            // RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY.
            Long tvGkey = (Long) move.getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
            TruckVisitDetails tvD = (TruckVisitDetails) HibernateApi.getInstance().get(TruckVisitDetails.class, tvGkey);
            tvD.setNextStageId("outgate");
            // Every active transaction gets checkdelivery as both current and next stage; the
            // return-to-yard test uses returning and outgate here.
            for(TruckTransaction transaction: tvD.getActiveTransactions()) {
                transaction.setTranStageId("checkdelivery");
                transaction.setTranNextStageId("checkdelivery");
            }
            tvD.setTvdtlsEnteredYard(builder.getReferenceDate());
        });

        session().openAndRun(() -> {
            new RtgCandidateMove(move);
            WorkInstruction testWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getCarryWiGkey());
            UnitFacilityVisit testUfv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, testWi.getWiUfv().getUfvGkey());
            // Sets the unit's last known position to the TIPC logical block's position at the
            // current time.
            testUfv.updateLastKnownPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.TIPC), ArgoUtils.timeNow());
        });

        // Started before the run so messages produced during it can be awaited; the finally block
        // shuts it down even when an assertion fails.
        TestBentoServer server = startServer();

        try {
            RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
            assertNotNull(results);

            results.assertMoveCount(0);

            // Waits up to 200 ms for one message; every message received must have ID 8, and only
            // the first is inspected for content.
            List<Message> messages = server.awaitMessages(1, 200, TimeUnit.MILLISECONDS);
            messages.forEach((m) -> assertEquals(8L, m.getMessageID()));
            Message message = messages.get(0);

            // strip out any non-alpha-numeric characters for comparing content
            String messageStripped = message.getData().toString().replaceAll("[^a-zA-Z0-9]","");
            // With the delivery at checkdelivery, the stripped data must not contain
            // workInstructionPKey, the opposite of the return-to-yard test.
            assertFalse("Expected content not found in joblist bento.", messageStripped.contains("workInstructionPKey"));

        } finally {
            server.shutdown();
        }
    }

    /**
     * Receival whose truck transactions are at the returning stage with next stage outgate, and
     * whose unit is placed at the TIPC logical block. One move must reach the model with its truck
     * not dispatched, and the awaited message must contain workInstructionPKey.
     */
    @Test
    public void testContainerReturnedToYard() throws TimeoutException, InterruptedException {
        // Gate setup repeats testDeliveryInYardWithTruckNotDispatched: delete by id, confirm in a
        // new session, then recreate from the XML.
        session().openAndRun(() -> {
            GateConfiguration testConfiguration = GateConfiguration.findGateConfigurationById(_testGateConfigId);
            if (null != testConfiguration) {
                Serializable[] configurationsToDelete = new Serializable[1];
                configurationsToDelete[0] = testConfiguration.getGateConfigGkey();
                GateConfiguration.deleteGateConfiguration(configurationsToDelete);
            }
        });

        session().openAndRun(() -> {
            GateConfiguration testConfiguration = GateConfiguration.findGateConfigurationById(_testGateConfigId);
            assertNull( testConfiguration);
        });

        session().openAndRun(() -> {
            String xmlStr = ArgoUtils.loadClasspathFileAsString(TESTDATA_DIR + _testGateConfigFile);
            assert xmlStr != null;

            GateConfiguration testConfiguration = GateConfiguration.findOrCreateGateConfigById(_testGateConfigId, xmlStr);
            assertNotNull("GateConfiguration not found", testConfiguration);

            Gate.findOrCreateGateById(_testGateName, _testGateName, testConfiguration);
        });

        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        new BasicTruck("TRUCK01");
        final IRtgMove move = builder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .to(builder.coordinate("A1", 5, 1, 1));
        harness().writeModel(builder);

        final Serializable[] yardBinModelGkey = new Serializable[1];
        session().openAndRun(() -> {
            yardBinModelGkey[0] = ContextHelper.getThreadYard().getYrdBinModel().getAbnGkey();
        });

        IYardBizFacade bizFacade = (IYardBizFacade) PortalApplicationContext.getBean("yardBizFacade");
        bizFacade.findAndCreateMissingRequiredLogicalBlocks(harness().getUserForYard(), MessageCollectorFactory.createMessageCollector(), yardBinModelGkey[0]);

        session().openAndRun(() -> {
            Long tvGkey = (Long) move.getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
            TruckVisitDetails tvD = (TruckVisitDetails) HibernateApi.getInstance().get(TruckVisitDetails.class, tvGkey);
            tvD.setNextStageId("outgate");
            // Active transactions get stage returning and next stage outgate, where the delivery
            // test uses checkdelivery for both.
            for(TruckTransaction transaction: tvD.getActiveTransactions()) {
                transaction.setTranStageId("returning");
                transaction.setTranNextStageId("outgate");
            }
            tvD.setTvdtlsEnteredYard(builder.getReferenceDate());
        });

        session().openAndRun(() -> {
            new RtgCandidateMove(move);
            WorkInstruction testWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getCarryWiGkey());
            UnitFacilityVisit testUfv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, testWi.getWiUfv().getUfvGkey());
            testUfv.updateLastKnownPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.TIPC), ArgoUtils.timeNow());
        });

        TestBentoServer server = startServer();

        try {
            RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
            assertNotNull(results);

            results.assertMoveCount(1);

            // The move is kept even though its truck is not dispatched.
            assertFalse(results.move(0).isTruckDispatched());

            List<Message> messages = server.awaitMessages(1, 200, TimeUnit.MILLISECONDS);
            messages.forEach((m) -> assertEquals(8L, m.getMessageID()));
            Message message = messages.get(0);

            // strip out any non-alpha-numeric characters for comparing content
            String messageStripped = message.getData().toString().replaceAll("[^a-zA-Z0-9]","");
            // Here the stripped data must include workInstructionPKey.
            assertTrue("Expected content not found in joblist bento.", messageStripped.contains("workInstructionPKey"));

        } finally {
            server.shutdown();
        }
    }

    /**
     * The mock is replayed with no expectations, so any call on it fails. With filtering off,
     * which the field shows is the default, maybeExcludeYardMove must return false without
     * touching the move.
     */
    @Test
    public void testYardMoveFiltering_Disabled() {
        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        replay(move);

        RtgWiMoveFilterComponent component = new RtgWiMoveFilterComponent();

        assertFalse("unexpected default value for _yardMoveFilteringEnabled",
                    component._yardMoveFilteringEnabled);
        assertFalse(component.maybeExcludeYardMove(move));
        verify(move);
    }

    @Test
    public void testYardMoveFiltering_Enabled() {
        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        replay(move);
        RtgWiMoveFilterComponent component = new RtgWiMoveFilterComponent();
        component.setYardMoveFilteringEnabled(true);

        // YardMove, not intrastack, no dispatched truck: the move must be excluded through
        // setStateExcluded with any arguments, and the method returns true.
        reset(move);
        // anyTimes lets the component read the move kind any number of times, while isIntrastack
        // and isTruckDispatched are each expected exactly once.
        expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
        expect(move.isIntrastack()).andReturn(false);
        expect(move.isTruckDispatched()).andReturn(false);
        move.setStateExcluded(anyObject(), anyString());
        expectLastCall();
        replay(move);
        assertTrue(component.maybeExcludeYardMove(move));
        verify(move);

        // YardShift goes through the same exclusion path as YardMove.
        reset(move);
        expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.YardShift).anyTimes();
        expect(move.isIntrastack()).andReturn(false);
        expect(move.isTruckDispatched()).andReturn(false);
        move.setStateExcluded(anyObject(), anyString());
        expectLastCall();
        replay(move);
        assertTrue(component.maybeExcludeYardMove(move));
        verify(move);

        // An intrastack move is kept; isTruckDispatched and setStateExcluded are not expected
        // here, so any call to them would fail once isIntrastack returns true.
        reset(move);
        expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
        expect(move.isIntrastack()).andReturn(true);
        replay(move);
        assertFalse(component.maybeExcludeYardMove(move));
        verify(move);

        // A dispatched truck keeps the move, and no exclusion is expected.
        reset(move);
        expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
        expect(move.isIntrastack()).andReturn(false);
        expect(move.isTruckDispatched()).andReturn(true);
        replay(move);
        assertFalse(component.maybeExcludeYardMove(move));
        verify(move);
    }

    /**
     * Same model as testYardMoveWithNoDispatchedTruck but with yard move filtering enabled: the
     * lone candidate is now EXCLUDED and the model is empty, where with filtering off it stays in
     * with an undispatched truck.
     */
    @Test
    public void testYardMoveFiltering_NoDispatchedTruck() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));
        harness().writeModel(builder);
        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
        // The flag is set on the filter component held by configProvider, which the run below
        // receives.
        configProvider.getComponent(RtgWiMoveFilterComponent.class).setYardMoveFilteringEnabled(true);

        runRtgSequencer(builder.getLaneName(), configProvider)
                .assertMoveCount(0)
                .assertCandidateMoveCount(1, State.EXCLUDED);
    }

    /**
     * Constructs and starts a TestBentoServer; callers shut it down in a finally block.
     */
    private TestBentoServer startServer() {
        return new TestBentoServer(8888).start();
    }

    /**
     * Looks up the argoYardUtils bean through Roastery and casts it to IArgoYardUtils.
     */
    private IArgoYardUtils getArgoYardUtils() {
        return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    }

}
