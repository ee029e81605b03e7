/*
 * JUnit tests for dispatching an intrastack move whose source slot is buried under other
 * containers in block "A1". Each test writes the model and runs the sequencer, whose expected move
 * count is always one more than the number of containers above the source. The tests then
 * dispatch, complete the dispatched move, and repeat. The topmost blocking container is dispatched
 * first as a YardShift rehandle linked to a shift target, and the buried move's own YardMove comes
 * last. After each dispatch the tests check that the moved unit has exactly one current work
 * instruction, which catches duplicate instructions.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.junit.Assert;
import org.junit.Test;

public class RtgRehandleDispatchSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testRehandleContainerNoExistingWorkInstruction() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // The intrastack move goes from slot (1,1,1) to (5,1,1) and, unlike outbound moves, is not
        // followed by writeRtgMoveEntity.
        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 5, 1, 1));
        // The container sits at the source's coordinates with last argument 2, directly above the
        // unit to be moved, which forces a rehandle.
        RtgModelBuilder.RtgContainer container = builder.createContainer(builder.coordinate("A1", 1, 1, 2));
        harness().writeModel(builder);
        // Two moves are expected: the intrastack move plus one for the single container above its
        // source.
        runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        IDispatchRequest request= runRtgDispatcher()
                .assertOneDispatchSuccess();
        // The move purpose is read from the request itself, and the check confirms the first
        // dispatch is the rehandle, not the buried move.
        Assert.assertEquals("unexpected move purpose", WaMovePurposeEnum.REHANDLE, request.getWaMovePurpose());
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, container.getUfvGkey());
            // Exactly one current work instruction must exist on the blocking container, even
            // though none existed before the dispatch.
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
    }

    @Test
    public void testDispatchMultiConsecutiveRehandles() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // The crane covers only block "A1", which holds both the source and destination slots.
        builder.createCrane().coveringEntireBlock("A1");

        IRtgMove move = builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1));

        // Four containers are stacked at last arguments 2 to 5 above the source. rehandleCntr4 is
        // topmost and must be moved first.
        RtgModelBuilder.RtgContainer rehandleCntr1 = builder.createContainer(builder.coordinate("A1", 1, 1, 2));
        RtgModelBuilder.RtgContainer rehandleCntr2 = builder.createContainer(builder.coordinate("A1", 1, 1, 3));
        RtgModelBuilder.RtgContainer rehandleCntr3 = builder.createContainer(builder.coordinate("A1", 1, 1, 4));
        RtgModelBuilder.RtgContainer rehandleCntr4 = builder.createContainer(builder.coordinate("A1", 1, 1, 5));

        harness().writeModel(builder);

        // Five moves are expected: four rehandles plus the intrastack move.
        runRtgSequencer(builder.getLaneName()).assertMoveCount(5);

        RtgDispatcherResults dispatcherResults = runRtgDispatcher();
        IDispatchRequest dispRequest = dispatcherResults.assertOneDispatchSuccess();
        // The work instruction gkey is read from the first entry of the request list, which
        // assertOneDispatchSuccess has already limited to a single success.
        Long rehandleWi4Gkey = dispatcherResults.getDispatchRequests().get(0).getWiGkey();
        Assert.assertNotNull("Rehandle WorkInstruction not found!", rehandleWi4Gkey);
        session().openAndRun(() -> {
            WorkInstruction rehandleWi4 = HibernateApi.getInstance().get(WorkInstruction.class, rehandleWi4Gkey);
            // A rehandle must be a YardShift with a shift target work instruction set. The final
            // check at the end of this test expects the opposite for the real move.
            Assert.assertEquals("Rehandle WorkInstruction had wrong move kind!", WiMoveKindEnum.YardShift, rehandleWi4.getWiMoveKind());
            Assert.assertNotNull("Rehandle WorkInstruction does not have the shift target set!", rehandleWi4.getWiYardShiftTargetWi());
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, rehandleCntr4.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        // Completing the dispatched move clears the top container, so the next sequencer run must
        // report one fewer move, 4 here.
        completeDispatchedMove(dispRequest);

        // The same cycle of sequence, dispatch, check and complete repeats below for each
        // container, top down: 3, then 2, then 1.
        runRtgSequencer(builder.getLaneName()).assertMoveCount(4);

        dispatcherResults = runRtgDispatcher();
        dispRequest = dispatcherResults.assertOneDispatchSuccess();
        Long rehandleWi3Gkey = dispatcherResults.getDispatchRequests().get(0).getWiGkey();
        Assert.assertNotNull("Rehandle WorkInstruction not found!", rehandleWi3Gkey);
        session().openAndRun(() -> {
            WorkInstruction rehandleWi3 = HibernateApi.getInstance().get(WorkInstruction.class, rehandleWi3Gkey);
            Assert.assertEquals("Rehandle WorkInstruction had wrong move kind!", WiMoveKindEnum.YardShift, rehandleWi3.getWiMoveKind());
            Assert.assertNotNull("Rehandle WorkInstruction does not have the shift target set!", rehandleWi3.getWiYardShiftTargetWi());
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, rehandleCntr3.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        completeDispatchedMove(dispRequest);

        runRtgSequencer(builder.getLaneName()).assertMoveCount(3);
        dispatcherResults = runRtgDispatcher();
        dispRequest = dispatcherResults.assertOneDispatchSuccess();
        Long rehandleWi2Gkey = dispatcherResults.getDispatchRequests().get(0).getWiGkey();
        Assert.assertNotNull("Rehandle WorkInstruction not found!", rehandleWi2Gkey);
        session().openAndRun(() -> {
            WorkInstruction rehandleWi2 = HibernateApi.getInstance().get(WorkInstruction.class, rehandleWi2Gkey);
            Assert.assertEquals("Rehandle WorkInstruction had wrong move kind!", WiMoveKindEnum.YardShift, rehandleWi2.getWiMoveKind());
            Assert.assertNotNull("Rehandle WorkInstruction does not have the shift target set!", rehandleWi2.getWiYardShiftTargetWi());
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, rehandleCntr2.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        completeDispatchedMove(dispRequest);

        runRtgSequencer(builder.getLaneName()).assertMoveCount(2);

        dispatcherResults = runRtgDispatcher();
        dispRequest = dispatcherResults.assertOneDispatchSuccess();
        Long rehandleWi1Gkey = dispatcherResults.getDispatchRequests().get(0).getWiGkey();
        Assert.assertNotNull("Rehandle WorkInstruction not found!", rehandleWi1Gkey);
        session().openAndRun(() -> {
            WorkInstruction rehandleWi1 = HibernateApi.getInstance().get(WorkInstruction.class, rehandleWi1Gkey);
            Assert.assertEquals("Rehandle WorkInstruction had wrong move kind!", WiMoveKindEnum.YardShift, rehandleWi1.getWiMoveKind());
            Assert.assertNotNull("Rehandle WorkInstruction does not have the shift target set!", rehandleWi1.getWiYardShiftTargetWi());
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, rehandleCntr1.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        completeDispatchedMove(dispRequest);

        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);

        dispatcherResults = runRtgDispatcher();
        dispRequest = dispatcherResults.assertOneDispatchSuccess();
        Long actualWiGkey = dispatcherResults.getDispatchRequests().get(0).getWiGkey();
        Assert.assertNotNull("Actual move's WorkInstruction not found!", actualWiGkey);
        session().openAndRun(() -> {
            WorkInstruction actualWi= HibernateApi.getInstance().get(WorkInstruction.class, actualWiGkey);
            // Once every blocker is gone, the dispatched instruction is the intrastack move
            // itself, as a YardMove with no shift target.
            Assert.assertEquals("Actual move's WorkInstruction had wrong move kind!",WiMoveKindEnum.YardMove, actualWi.getWiMoveKind());
            Assert.assertNull("Actual move's WorkInstruction had a related WI set", actualWi.getWiYardShiftTargetWi());
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        completeDispatchedMove(dispRequest);
    }

    @Test
    public void testDispatchMultiRehandleSkipRtgSequencerRun() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireBlock("A1");

        IRtgMove move = builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1));

        RtgModelBuilder.RtgContainer rehandleCntr1 = builder.createContainer(builder.coordinate("A1", 1, 1, 2));
        RtgModelBuilder.RtgContainer rehandleCntr2 = builder.createContainer(builder.coordinate("A1", 1, 1, 3));
        RtgModelBuilder.RtgContainer rehandleCntr3 = builder.createContainer(builder.coordinate("A1", 1, 1, 4));
        RtgModelBuilder.RtgContainer rehandleCntr4 = builder.createContainer(builder.coordinate("A1", 1, 1, 5));

        harness().writeModel(builder);

        runRtgSequencer(builder.getLaneName()).assertMoveCount(5);

        //verify the first rehandle is dispatched
        IDispatchRequest dispRequest = runRtgDispatcher().assertOneDispatchSuccess();
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, rehandleCntr4.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        completeDispatchedMove(dispRequest);

        // getFirstSuccessfulDispatchRequest does not require exactly one request, so only the work
        // instruction count on rehandleCntr3 shows that the right container was dispatched.
        dispRequest = runRtgDispatcher().getFirstSuccessfulDispatchRequest();
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, rehandleCntr3.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        completeDispatchedMove(dispRequest);

        dispRequest = runRtgDispatcher().getFirstSuccessfulDispatchRequest();
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, rehandleCntr2.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        completeDispatchedMove(dispRequest);

        // After three rehandles without resequencing, two moves remain: rehandleCntr1 and the
        // intrastack move.
        runRtgSequencer(builder.getLaneName()).assertMoveCount(2);

        dispRequest = runRtgDispatcher().assertOneDispatchSuccess();
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, rehandleCntr1.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        completeDispatchedMove(dispRequest);

        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);

        // With every blocker cleared, the last dispatch must belong to the intrastack move's own
        // unit, which is looked up through move.getUfvGkey().
        dispRequest = runRtgDispatcher().assertOneDispatchSuccess();
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
        });
        completeDispatchedMove(dispRequest);
    }
}
