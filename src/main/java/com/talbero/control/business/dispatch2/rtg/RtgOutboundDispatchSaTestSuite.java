/*
 * Parameterized JUnit suite that runs every test once for each of three outbound move kinds
 * (YardMove, VeslLoad, Delivery) and checks how the RTG dispatcher handles one outbound move. Each
 * test builds a lane-A model with a crane covering the whole lane and an outbound move from a yard
 * slot in block "A1" to a position in "T1". It then writes the model through the harness, runs the
 * dispatcher, and checks either the created work assignment or the failure of the only dispatch
 * request. Entity reads are wrapped in session().openAndRun.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class RtgOutboundDispatchSaTestSuite extends BaseN4Test implements RtgMixin {

    /**
     * The name pattern "{0}" labels each run with its move kind. A kind added to this array runs
     * through every test, so tests whose expected failure depends on the kind, such as
     * testTruckNotArrived, must cover it.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> parameters() {
        return Arrays.asList(new Object[][]{
                {WiMoveKindEnum.YardMove}, {WiMoveKindEnum.VeslLoad}, {WiMoveKindEnum.Delivery}
        });
    }

    /**
     * Holds the move kind for the current run; the runner passes it in from one row of
     * parameters().
     */
    private final WiMoveKindEnum _moveKind;

    public RtgOutboundDispatchSaTestSuite(WiMoveKindEnum inWiMoveKind) {
        _moveKind = inWiMoveKind;
    }

    @Test
    public void testBasicSuccessCase() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // One coordinate object serves as both the move's destination and the truck's arrival
        // point, so the truck waits exactly where the move ends.
        ICoordinate tzCoordinate = builder.coordinate("T1", 5, 1, 1);
        builder.createOutboundMove().withMoveKind(_moveKind)
                .from(builder.coordinate("A1", 5, 4, 1))
                .to(tzCoordinate)
                .withTruckArrivedAt(tzCoordinate)
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();
        // The model must be written before the dispatcher runs, because the dispatcher reads the
        // written entities rather than the builder.
        harness().writeModel(builder);
        // assertOneDispatchSuccess returns the single successful request, and its work assignment
        // gkey is then used to load the entity.
        IDispatchRequest request = runRtgDispatcher()
                .assertOneDispatchSuccess();

        // The assignment is loaded inside an open session because the entity read needs one.
        session().openAndRun(() -> {
            WorkAssignment wa = getEntity(WorkAssignment.class, request.getWaGkey());
            Assert.assertNotNull("work assignment should be created by the dispatcher", wa);
            Assert.assertEquals(WaMovePurposeEnum.TRANSFER_OUT, wa.getWorkassignmentMovePurposeEnum());
            Assert.assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
        });
    }

    @Test
    public void testAnotherUnitOnTop() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // This container differs from the move's source only in the last coordinate argument, 2
        // against 1, and the dispatch is expected to fail with the container-on-top key.
        builder.createContainer(builder.coordinate("A1", 5, 4, 2));
        builder.createOutboundMove().withMoveKind(_moveKind)
                .from(builder.coordinate("A1", 5, 4, 1))
                .to(builder.coordinate("T1", 5, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();
        harness().writeModel(builder);
        RtgDispatcherResults results = runRtgDispatcher();
        // getOnlyDispatchRequest is used because exactly one request is expected even though it
        // fails.
        Assert.assertTrue("expecting failure", results.getOnlyDispatchRequest().isDispatchFailed());
        Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_CONTAINER_PRESENT_ON_TOP, results.getOnlyDispatchRequest().getFailureKey());
    }

    @Test
    public void testTruckNotArrived() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().withMoveKind(_moveKind)
                .from(builder.coordinate("A1", 5, 4, 1))
                .to(builder.coordinate("T1", 5, 1, 1))
                .withTruckInTransit()
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();
        harness().writeModel(builder);
        RtgDispatcherResults results = runRtgDispatcher();
        Assert.assertTrue("expecting failure", results.getOnlyDispatchRequest().isDispatchFailed());

        // The expected key depends on the move kind. Delivery expects truck-not-arrived. YardMove
        // and VeslLoad expect truck-not-close-enough-and-no-other-truck-found.
        if (_moveKind.equals(WiMoveKindEnum.Delivery)) {
            Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED, results.getOnlyDispatchRequest().getFailureKey());
        } else {
            Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND, results.getOnlyDispatchRequest().getFailureKey());
        }
    }

    @Test
    public void testNoTruckDispatched() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // No truck call is made here (neither withTruckArrivedAt nor withTruckInTransit), so the
        // move has no truck at all.
        builder.createOutboundMove().withMoveKind(_moveKind)
                .from(builder.coordinate("A1", 5, 4, 1))
                .to(builder.coordinate("T1", 5, 1, 1))
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();
        harness().writeModel(builder);
        IDispatchRequest request = runRtgDispatcher().getOnlyDispatchRequest();
        Assert.assertTrue("expecting failure", request.isDispatchFailed());
        // Only one outcome is ruled out: the failure must not be the exception-thrown key. Any
        // other failure key passes.
        Assert.assertNotEquals(ControlPropertyKeys.RTG_DISPATCHER_EXCEPTION_THROWN, request.getFailureKey());
    }

    @Test
    public void testReeferStillPlugged() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.addReeferRange(builder.rows("A1", 5, 5));
        builder.createOutboundMove().withMoveKind(_moveKind)
                .withReefer(true, true)
                .from(builder.coordinate("A1", 5, 4, 1))
                .to(builder.coordinate("T1", 5, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();
        harness().writeModel(builder);
        RtgDispatcherResults results = runRtgDispatcher();
        IDispatchRequest request = results.getOnlyDispatchRequest();
        Assert.assertTrue("expecting failure", request.isDispatchFailed());
        // The reefer failure is found in the thrown exception's message, not through
        // getFailureKey. The test expects getThrownException to be non-null and its message to
        // contain the property key text.
        Assert.assertTrue(request.getThrownException().getMessage().contains(ControlPropertyKeys.DISPATCH_VALIDATE_REEFER_STILL_PLUGGED.getKey()));

    }

    @Test
    public void testReeferWantsPower() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.addReeferRange(builder.rows("A1", 5, 5));
        builder.createOutboundMove().withMoveKind(_moveKind)
                .withReefer(false, true)
                .from(builder.coordinate("A1", 5, 4, 1))
                .to(builder.coordinate("T1", 5, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();
        harness().writeModel(builder);
        RtgDispatcherResults results = runRtgDispatcher();
        IDispatchRequest request = results.getOnlyDispatchRequest();
        Assert.assertTrue("expecting failure", results.getOnlyDispatchRequest().isDispatchFailed());
        Assert.assertTrue(request.getThrownException().getMessage().contains(ControlPropertyKeys.DISPATCH_VALIDATE_REEFER_WANTS_POWER.getKey()));
    }


    @Test
    public void test40ftReeferWantsPowerOverhangingSlot() {
        // Assume skips the test rather than failing it, so only the VeslLoad run executes.
        Assume.assumeTrue("Different move kinds are equivalent for this test", WiMoveKindEnum.VeslLoad.equals(_moveKind));
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // The reefer range passes 4 and 4, while the move's source has 5 as its second coordinate
        // argument. Combined with withLength40 below, the reefer slot is reached only through the
        // 40-foot length.
        builder.addReeferRange(builder.rows("A1", 4, 4));
        IRtgMove rtgMove = builder.createOutboundMove().withMoveKind(_moveKind)
                .withReefer(false, true)
                .from(builder.coordinate("A1", 5, 1, 1))
                .to(builder.coordinate("T1", 5, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
                .assignTo(builder.lastCrane())
                .withLength40()
                .writeRtgMoveEntity();
        harness().writeModel(builder);

        // This precondition runs before the dispatcher. It confirms through WorkInstructionFact
        // that the lift work instruction counts as stowed in a reefer slot, so the wants-power
        // failure below cannot come from a non-reefer slot.
        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, rtgMove.getLiftWiGkey());
            WorkInstructionFact wiFact = new WorkInstructionFact(wi);
            Assert.assertTrue(wiFact.isReeferStowedInReeferSlot());
        });


        RtgDispatcherResults results = runRtgDispatcher();
        IDispatchRequest request = results.getOnlyDispatchRequest();
        Assert.assertTrue("expecting failure", results.getOnlyDispatchRequest().isDispatchFailed());
        Assert.assertTrue(request.getThrownException().getMessage().contains(ControlPropertyKeys.DISPATCH_VALIDATE_REEFER_WANTS_POWER.getKey()));
    }
}
