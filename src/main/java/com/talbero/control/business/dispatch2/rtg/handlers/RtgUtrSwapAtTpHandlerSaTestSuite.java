/*
 * Tests how the RTG dispatcher lets an outbound move whose truck is still in transit take over a
 * transfer-zone slot where another truck has already arrived. Each test builds a lane model
 * through RtgModelBuilder and writes it with harness().writeModel. It sets the decking row
 * tolerance and any entity changes inside session().openAndRun, then runs the dispatcher. It then
 * checks one of three things: the destination bin of the in-transit move's lift work instruction,
 * that the first dispatch request failed, or which truck the resulting carry work instruction
 * uses. Every getEntity call sits inside an openAndRun block, apart from model building and the
 * dispatcher runs.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgDispatchTestConfigProvider;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Assert;
import org.junit.Test;

public class RtgUtrSwapAtTpHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

    /**
     * The in-transit move targets T1 at 5, and the other move's truck has already arrived at its
     * own target, T1 at 7. That is 2 apart with tolerance 2, so one dispatch must succeed and move
     * the in-transit lift WI's destination to targetTz2.
     */
    @Test
    public void testSwapWithInRange() {
        RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

        modelBuilder.createCrane().coveringEntireLane();
        ICoordinate targetTz1 = modelBuilder.coordinate("T1", 5, 1, 1);
        ICoordinate targetTz2 = modelBuilder.coordinate("T1", 7, 1, 1);

        // Kept so its lift WI gkey can be reloaded after the dispatcher has run.
        IRtgMove fromTier1t1 = modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 5, 1, 1))
                .to(targetTz1)
                .withTruckInTransit()
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();

        // Supplies the arrived truck that the in-transit move may take over; both moves share the
        // one lane-wide crane.
        modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 7, 1, 1))
                .to(targetTz2)
                .assignTo(modelBuilder.lastCrane())
                .withTruckArrivedAt(targetTz2)
                .writeRtgMoveEntity();

        harness().writeModel(modelBuilder);

        // The tolerance is stored after the model is written, so it is in place only by the time
        // the dispatcher runs.
        session().openAndRun(() -> {
            ControlTestUtils.createOrUpdateDeckingRowTolerance(2);
        });

        runRtgDispatcher().assertOneDispatchSuccess();

        session().openAndRun(() -> {
            WorkInstruction swappedWi =
                    getEntity(WorkInstruction.class, fromTier1t1.getLiftWiGkey());

            // A match with targetTz2's bin gkey means the lift WI was redirected from targetTz1 to
            // the slot where the second truck waits.
            LocPosition destinationPos = swappedWi.getWiToPosition();
            Assert.assertEquals(
                    targetTz2.getBinGkey(),
                    destinationPos.getPosBin().getAbnGkey()
            );
        });
    }

    /**
     * Same two moves, but the second truck arrived at T1 8, not at its target T1 7. Measured from
     * the in-transit target T1 5 that is 3 apart, beyond tolerance 2, so the first dispatch
     * request must fail.
     */
    @Test
    public void testSwapWithNoTruckInRange() {
        session().openAndRun(() -> {
            ControlTestUtils.createOrUpdateDeckingRowTolerance(2);
        });

        RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

        modelBuilder.createCrane().coveringEntireLane();
        ICoordinate targetTz1 = modelBuilder.coordinate("T1", 5, 1, 1);
        ICoordinate targetTz2 = modelBuilder.coordinate("T1", 7, 1, 1);

        modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 5, 1, 1))
                .to(targetTz1)
                .withTruckInTransit()
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();

        modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 7, 1, 1))
                .to(targetTz2)
                .assignTo(modelBuilder.lastCrane())
                .withTruckArrivedAt(modelBuilder.coordinate("T1", 8, 1, 1))
                .writeRtgMoveEntity();

        harness().writeModel(modelBuilder);

        // get(0) expects at least one dispatch request; an empty list throws
        // IndexOutOfBoundsException instead of failing the assertion.
        RtgDispatcherResults results =  runRtgDispatcher();
        Assert.assertTrue("expecting failure",
                results.getDispatchRequests().get(0).isDispatchFailed());
    }

    /**
     * Same layout and tolerance as testSwapWithInRange, which succeeds, so the expected failure
     * comes only from moving the arrived truck into another pool.
     */
    @Test
    public void testSwapWithTtInRangeFromDifferentPool() {
        RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

        modelBuilder.createCrane().coveringEntireLane();
        ICoordinate targetTz1 = modelBuilder.coordinate("T1", 5, 1, 1);
        ICoordinate targetTz2 = modelBuilder.coordinate("T1", 7, 1, 1);

        modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 5, 1, 1))
                .to(targetTz1)
                .withTruckInTransit()
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();

        IRtgMove fromTier1t2 = modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 7, 1, 1))
                .to(targetTz2)
                .assignTo(modelBuilder.lastCrane())
                .withTruckArrivedAt(targetTz2)
                .writeRtgMoveEntity();

        harness().writeModel(modelBuilder);

        session().openAndRun(() -> {
            ControlTestUtils.createOrUpdateDeckingRowTolerance(2);
        });

        session().openAndRun(() -> {
            // The truck's Che gkey is read from the truck resource under RtgModelBuilder.TT_GKEY
            // and cast to Serializable for getEntity.
            Che che = getEntity(Che.class,
                    (Serializable) fromTier1t2.getTruck().findResource(RtgModelBuilder.TT_GKEY));

            // findOrCreateChePool reuses "Test Pool" if it already exists, so the test does not
            // depend on a fresh pool.
            ChePool chePool = ControlTestUtils.findOrCreateChePool("Test Pool");
            che.updateChePoolEntity(chePool);
        });

        RtgDispatcherResults results =  runRtgDispatcher();
        Assert.assertTrue("expecting failure",
                results.getDispatchRequests().get(0).isDispatchFailed());
    }

    /**
     * The arrived truck belongs to a lane B move, yet its last known position is set to T1 6 in
     * lane A. That is 1 from the in-transit target T1 5, within tolerance 2, and its job step is
     * TOROWTOCOLLECTCNTR. The dispatcher must still reject the swap.
     */
    @Test
    public void testSwapWithTtInRangeWorkingOnAMoveInDifferentBlock() {
        RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

        modelBuilder.createCrane().coveringEntireLane();
        ICoordinate targetTz1 = modelBuilder.coordinate("T1", 6, 1, 1);

        modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 5, 1, 1))
                .to(modelBuilder.coordinate("T1", 5, 1, 1))
                .withTruckInTransit()
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();

        // A separate builder for lane B; both models are written before the sessions that change
        // the tolerance and the truck.
        RtgModelBuilder modelBuilderB = RtgModelFactory.newBuilderForLaneB();

        ICoordinate targetTz2 = modelBuilderB.coordinate("BT", 5, 1, 1);
        modelBuilderB.createCrane().coveringEntireLane();

        IRtgMove fromTier1t2 = modelBuilderB.createOutboundMove()
                .from(modelBuilderB.coordinate("BB", 5, 1, 1))
                .to(targetTz2)
                .assignTo(modelBuilder.lastCrane())
                .withTruckArrivedAt(targetTz2)
                .writeRtgMoveEntity();

        harness().writeModel(modelBuilder);

        harness().writeModel(modelBuilderB);
        session().openAndRun(() -> {
            ControlTestUtils.createOrUpdateDeckingRowTolerance(2);
        });

        session().openAndRun(() -> {
            Che che = getEntity(Che.class, (Serializable)
                    fromTier1t2.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            // The lane A coordinate is turned into a yard position for a 20-foot basic length,
            // which then becomes the truck's last known position.
            LocPosition locPos = RtgTestUtils.getYardPositionForCoordinate(targetTz1, EquipBasicLengthEnum.BASIC20);
            che.setCheLastKnownLocPos(locPos);
            che.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        });

        RtgDispatcherResults results =  runRtgDispatcher();
        Assert.assertTrue("expecting failure",
                results.getDispatchRequests().get(0).isDispatchFailed());
    }

    /**
     * Two arrived trucks compete: T1 6 arrived 5 minutes ago and T1 7 arrived 10 minutes ago. With
     * tolerance 3, both are within range of T1 5, at distances 1 and 2. The expected winner is T1
     * 7: the truck that has waited longer, not the nearer one.
     */
    @Test
    public void testSwapWhenCompetingTTsInRange() {
        RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

        modelBuilder.createCrane().coveringEntireLane();
        ICoordinate targetTz1 = modelBuilder.coordinate("T1", 5, 1, 1);
        ICoordinate targetTz2 = modelBuilder.coordinate("T1", 6, 1, 1);
        ICoordinate targetTz3 = modelBuilder.coordinate("T1", 7, 1, 1);

        IRtgMove fromTier1t1 = modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 5, 1, 1))
                .to(targetTz1)
                .withTruckInTransit()
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();

        modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 6, 1, 1))
                .to(targetTz2)
                .assignTo(modelBuilder.lastCrane())
                .withTruckArrivedAt(targetTz2, DateUtils.addMinutes(ArgoUtils.timeNow(), -5))
                .writeRtgMoveEntity();

        modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 7, 1, 1))
                .to(targetTz3)
                .assignTo(modelBuilder.lastCrane())
                .withTruckArrivedAt(targetTz3, DateUtils.addMinutes(ArgoUtils.timeNow(), -10))
                .writeRtgMoveEntity();

        harness().writeModel(modelBuilder);

        session().openAndRun(() -> {
            ControlTestUtils.createOrUpdateDeckingRowTolerance(3);
        });

        // Exactly one dispatch must succeed; the losing truck's slot stays with its own move.
        runRtgDispatcher().assertOneDispatchSuccess();

        session().openAndRun(() -> {
            WorkInstruction swappedWi =
                    getEntity(WorkInstruction.class, fromTier1t1.getLiftWiGkey());

            LocPosition destinationPos = swappedWi.getWiToPosition();
            Assert.assertEquals(
                    targetTz3.getBinGkey(),
                    destinationPos.getPosBin().getAbnGkey()
            );
        });
    }

    /**
     * Two cranes cover the lane. rm1 is a vessel load in transit to T1 1, and rm2 is a twin carry
     * on the second crane to T1 10. A further vessel load from A1 10 targets T1 10, but its truck
     * has arrived at T1 1, and a twin carry follows it. The test passes when the dispatch request
     * for rm1's lift WI has a non-null WA gkey.
     */
    @Test
    public void testSwapForFirstTwin() {
        RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

        final ICoordinate tz1 = modelBuilder.coordinate("T1", 1, 1, 1);
        final ICoordinate tz2 = modelBuilder.coordinate("T1", 10, 1, 1);

        modelBuilder.createCrane().coveringEntireLane();

        final IRtgMove rm1 = modelBuilder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(modelBuilder.coordinate("A1", 1, 1, 1))
                .to(tz1)
                .withTruckInTransit()
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();


        modelBuilder.createCrane().coveringEntireLane();

        final IRtgMove rm2 = modelBuilder.createTwinCarryWithPrevious()
                .from(modelBuilder.coordinate("A1", 10, 1, 1))
                .to(tz2)
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();

        modelBuilder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(modelBuilder.coordinate("A1", 10, 1, 1))
                .to(tz2)
                .withTruckArrivedAt(tz1)
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();

        modelBuilder.createTwinCarryWithPrevious()
                .from(modelBuilder.coordinate("A1", 10, 2, 1))
                .to(tz2)
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();


        // This config runs the dispatcher a single time with two worker threads, unlike the
        // no-argument runRtgDispatcher calls in the other tests.
        RtgDispatchTestConfigProvider configProvider = new RtgDispatchTestConfigProvider();
        configProvider.setWorkerThreadCount(2);
        configProvider.setRunOnce(true);

        harness().writeModel(modelBuilder);

        session().openAndRun(() -> {
            final RtgMove rtgMove2 = getEntity(RtgMove.class, rm2.getRtgMoveGkey());
            // Stores rm1's gkey as a decimal string in rm2's preceding moves, so rm2 is recorded
            // as depending on rm1.
            rtgMove2.setRtgmovePrecedingMoves(String.valueOf(rm1.getRtgMoveGkey()));
        });

        RtgDispatcherResults results =  runRtgDispatcher(configProvider);

        session().openAndRun(() -> {
            final List<IDispatchRequest> requests = results.getDispatchRequests();

            // findFirst().get() throws NoSuchElementException if no request matches rm1's lift WI,
            // so a missing request ends the test with an error rather than an assertion failure.
            final Long wagkey = requests.stream()
                    .filter(r -> r.getWiGkey().equals(rm1.getLiftWiGkey()))
                    .findFirst()
                    .get()
                    .getWaGkey();

            Assert.assertNotNull(wagkey);
        });
    }

    /**
     * The crane's last known position is A1 4, and the first move goes from A1 4 to transfer point
     * T1 4 with its truck in transit. The second builder call only supplies a truck that has
     * arrived at that same transfer point. After dispatch, the carry WI that follows the first
     * move's lift WI must use that arrived truck.
     */
    @Test
    public void testSwapWithTruckBeforeWiSplit() {

        RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

        modelBuilder
                .createCrane()
                .coveringEntireLane()
                .withLastKnownPosition(modelBuilder.coordinate("A1", 4, 1, 1));

        ICoordinate transferPoint = modelBuilder.coordinate("T1", 4, 1, 1);

        modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 4, 1, 1))
                .to(transferPoint)
                .withTruckInTransit()
                .assignTo(modelBuilder.lastCrane())
                .writeRtgMoveEntity();

        modelBuilder.createOutboundMove()
                .from(modelBuilder.coordinate("A1", 4, 2, 1))
                .withTruckArrivedAt(transferPoint);

        harness().writeModel(modelBuilder);

        runRtgDispatcher().assertOneDispatchSuccess();

        session().openAndRun(() -> {

            final WorkInstruction liftWi = getEntity(WorkInstruction.class, modelBuilder.move(0).getLiftWiGkey());
            // The lift WI's next work instruction is the carry leg whose ITV is checked.
            final WorkInstruction carryWi = liftWi.getNextWorkInstruction();

            // move(1) is the second move created above, whose truck arrived at transferPoint.
            final Long expectedTruckGkey = (Long) modelBuilder.move(1).getTruck().findResource(RtgModelBuilder.TT_GKEY);
            Assert.assertEquals("unexpected truck for carry wi", expectedTruckGkey, carryWi.getWiItv().getCheGkey());
        });

        // The lane's sequencer must then report one move, which is also the current move.
        runRtgSequencer(modelBuilder.getLaneName()).assertMoveCount(1).assertCurrentMoveCount(1);
    }

}
