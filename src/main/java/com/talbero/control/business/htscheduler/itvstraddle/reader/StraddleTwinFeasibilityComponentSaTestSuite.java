/*
 * Unit tests that pin down, through EasyMock expectations, how StraddleTwinFeasibilityComponent
 * handles a twin pair of candidate moves. Each test builds a partial mock of the component in
 * which only its collaborating methods are replaced, records exactly which getters on the move and
 * position mocks may be read and how often, replays, calls one real component method, and
 * verifies. The first test drives checkStraddleTwinFeasibility through the scheduler model held in
 * the data provider context; the others call scheduleTwinWisToOrFromDifferentBlocksAsSingles
 * directly. What separates the infeasible cases from the feasible ones is whether
 * clearTwinCompanionWiGkeys must run exactly once or must never run.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.reader.HtSchedulerDataProviderContext;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderContext;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtLocPosition;

import java.util.Collection;

import junit.framework.AssertionFailedError;

import org.easymock.EasyMock;
import org.junit.Test;

/**
 * Every mock here is a default EasyMock mock: any call that was not recorded fails at once, while
 * the order of recorded calls is not checked.
 */
public class StraddleTwinFeasibilityComponentSaTestSuite {

    /**
     * Work instruction keys returned by the mocks; key 1 is the move under test and key 2 its
     * twin, since the first test maps 1 to 2 through getTwinWiGkey.
     */
    private static final Long WI_GKEY_MOVE_1 = 1L;
    private static final Long WI_GKEY_MOVE_2 = 2L;
    /**
     * Bin keys handed to shouldScheduleTwinAsSingles; they must differ, because the mock matches
     * recorded arguments by equals and the infeasible cases rely on (BIN_GKEY_1, BIN_GKEY_2) not
     * matching (BIN_GKEY_1, BIN_GKEY_1).
     */
    private static final Long BIN_GKEY_1 = 3L;
    private static final Long BIN_GKEY_2 = 4L;


    /**
     * Checks that a twin key pointing at no move in the model stops the component before the pair
     * check, so scheduleTwinWisToOrFromDifferentBlocksAsSingles is never reached.
     */
    @Test
    public void testNoTwinMoveFoundForTwinWiGkey() {
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();

        IHtSchedulerModel model = EasyMock.createMock(IHtSchedulerModel.class);
        // The model mock is supplied nowhere else, so the component is expected to reach it
        // through this context key after setContext.
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);

        IHtCandidateMove move = EasyMock.createMock(IHtCandidateMove.class);
        // getWiGkey and describeWi are each allowed exactly once; verify fails if the component
        // skips either, and a second read fails as an unexpected call.
        EasyMock.expect(move.getWiGkey()).andReturn(WI_GKEY_MOVE_1).once();
        EasyMock.expect(move.describeWi()).andReturn("Move1").once();

        // Trace: move key 1 gives twin key 2, and getMove(2) returns null, which is the
        // missing-twin case under test.
        EasyMock.expect(model.getTwinWiGkey(WI_GKEY_MOVE_1)).andReturn(WI_GKEY_MOVE_2).once();
        EasyMock.expect(model.getMove(WI_GKEY_MOVE_2)).andReturn(null).once();


        // Only the named method is replaced; checkStraddleTwinFeasibility and setContext still run
        // the real component code on this partial mock.
        StraddleTwinFeasibilityComponent component = EasyMock.createMockBuilder(StraddleTwinFeasibilityComponent.class)
                .addMockedMethod("scheduleTwinWisToOrFromDifferentBlocksAsSingles").createMock();
        // setContext is not mocked, so this call runs for real even in record state and is not
        // recorded as an expectation.
        component.setContext(context);
        // In record state this call records an expectation instead of running the method; the
        // anyObject matchers make it match whatever pair of moves arrives.
        component.scheduleTwinWisToOrFromDifferentBlocksAsSingles(EasyMock.anyObject(IHtCandidateMove.class), EasyMock.anyObject(IHtCandidateMove.class));
        // anyTimes allows zero calls, so verify passes when the method is skipped, while any real
        // call throws and fails the test.
        EasyMock.expectLastCall().andThrow(new AssertionFailedError("Twin move should be null, should not reach this API")).anyTimes();

        // The component is replayed and verified with the plain mocks so its recorded method
        // expectation is active and checked too.
        EasyMock.replay(component, move, model);
        // A one-element list, so each once() expectation above can be met by only this move.
        Collection<IHtCandidateMove> moves = ImmutableList.of(move);
        component.checkStraddleTwinFeasibility(moves);
        // Fails if any once() expectation went unmet, for example if getMove(2) was never asked.
        EasyMock.verify(component, move, model);
    }

    /**
     * Verifies the twin is feasible.
     *
     * Case 1. Discharge - discharge, where both destinations are the same location
     */
    @Test
    public void testFeasibleDischargeTwinMove() {
        // Both the singles decision and the clearing are mocked, so this test checks how the
        // component gathers bin keys and acts on the answer, not the decision rule itself.
        StraddleTwinFeasibilityComponent component = EasyMock.createMockBuilder(StraddleTwinFeasibilityComponent.class)
                .addMockedMethod("shouldScheduleTwinAsSingles")
                .addMockedMethod("clearTwinCompanionWiGkeys")
                .createMock();
        // The first move's destination bin is passed first and the twin's second; both are
        // BIN_GKEY_1 and the mocked answer is false.
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_1, BIN_GKEY_1)).andReturn(false).once();

        IHtCandidateMove dischargeMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition dischargeMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        // Only the first move's kind is read; the twin records no getWiMoveKind, so reading the
        // twin's kind would fail as an unexpected call.
        EasyMock.expect(dischargeMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).times(2);
        // For a discharge only destination positions are read; getFromPosition is recorded on
        // neither move, so touching an origin would fail the test.
        EasyMock.expect(dischargeMove.getToPosition()).andReturn(dischargeMoveToPosition).once();
        EasyMock.expect(dischargeMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();

        IHtCandidateMove twinMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition twinMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(twinMove.getToPosition()).andReturn(twinMoveToPosition).once();
        EasyMock.expect(twinMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();

        // Recording this void call and making it throw on any use means a feasible pair must leave
        // the twin companion keys untouched.
        component.clearTwinCompanionWiGkeys(dischargeMove, twinMove);
        EasyMock.expectLastCall().andThrow(new AssertionFailedError("Feasible discharge twin move, should not clear twin gkeys")).anyTimes();

        EasyMock.replay(component, dischargeMove, dischargeMoveToPosition, twinMove, twinMoveToPosition);
        // Called directly, bypassing checkStraddleTwinFeasibility, so this test needs no context
        // or model.
        component.scheduleTwinWisToOrFromDifferentBlocksAsSingles(dischargeMove, twinMove);
        EasyMock.verify(component, dischargeMove, dischargeMoveToPosition, twinMove, twinMoveToPosition);
    }

    /**
     * Verifies the twin is not feasible.
     *
     * Case 1. Discharge - discharge, where the destinations are different locations
     */
    @Test
    public void testInfeasibleDischargeTwinMove() {
        StraddleTwinFeasibilityComponent component = EasyMock.createMockBuilder(StraddleTwinFeasibilityComponent.class)
                .addMockedMethod("shouldScheduleTwinAsSingles")
                .addMockedMethod("clearTwinCompanionWiGkeys")
                .createMock();
        // Destination bins BIN_GKEY_1 and BIN_GKEY_2 differ here and the mocked decision returns
        // true.
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_1, BIN_GKEY_2)).andReturn(true).once();

        IHtCandidateMove dischargeMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition dischargeMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(dischargeMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).times(2);
        EasyMock.expect(dischargeMove.getToPosition()).andReturn(dischargeMoveToPosition).once();
        EasyMock.expect(dischargeMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();
        // Each move's primary equipment id is read exactly once on this path; the feasible tests
        // record no such call, so reading it there would fail.
        EasyMock.expect(dischargeMove.getPrimaryEqId()).andReturn("dischargeMove").once();


        IHtCandidateMove twinMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition twinMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(twinMove.getToPosition()).andReturn(twinMoveToPosition).once();
        EasyMock.expect(twinMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_2).once();
        EasyMock.expect(twinMove.getPrimaryEqId()).andReturn("twinMove").once();


        // Unlike the feasible case, exactly one call is required, with the first move before the
        // twin in the argument list.
        component.clearTwinCompanionWiGkeys(dischargeMove, twinMove);
        EasyMock.expectLastCall().once();

        EasyMock.replay(component, dischargeMove, dischargeMoveToPosition, twinMove, twinMoveToPosition);
        component.scheduleTwinWisToOrFromDifferentBlocksAsSingles(dischargeMove, twinMove);
        EasyMock.verify(component, dischargeMove, dischargeMoveToPosition, twinMove, twinMoveToPosition);
    }

    /**
     * Verifies the twin is feasible.
     *
     * Case 2. Load - load, where both from locations are the same location
     */
    @Test
    public void testFeasibleLoadTwinMove() {
        StraddleTwinFeasibilityComponent component = EasyMock.createMockBuilder(StraddleTwinFeasibilityComponent.class)
                .addMockedMethod("shouldScheduleTwinAsSingles")
                .addMockedMethod("clearTwinCompanionWiGkeys")
                .createMock();
        // Same shape as the feasible discharge test, but the bin keys now come from origin
        // positions.
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_1, BIN_GKEY_1)).andReturn(false).once();


        IHtCandidateMove loadMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition loadMoveFromPosition = EasyMock.createMock(IHtLocPosition.class);
        // With VeslLoad only origins are read; getToPosition is recorded on neither move, so
        // reading a destination would fail.
        EasyMock.expect(loadMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).times(2);
        EasyMock.expect(loadMove.getFromPosition()).andReturn(loadMoveFromPosition).once();
        EasyMock.expect(loadMoveFromPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();

        IHtCandidateMove twinMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition twinMoveFromPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(twinMove.getFromPosition()).andReturn(twinMoveFromPosition).once();
        EasyMock.expect(twinMoveFromPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();

        // Any clearing call for this feasible load pair throws, so the twin keys must stay set.
        component.clearTwinCompanionWiGkeys(loadMove, twinMove);
        EasyMock.expectLastCall().andThrow(new AssertionFailedError("Feasible load twin move, should not clear twin gkeys")).anyTimes();

        EasyMock.replay(component, loadMove, loadMoveFromPosition, twinMove, twinMoveFromPosition);
        component.scheduleTwinWisToOrFromDifferentBlocksAsSingles(loadMove, twinMove);
        EasyMock.verify(component, loadMove, loadMoveFromPosition, twinMove, twinMoveFromPosition);
    }

    /**
     * Verifies the twin is not feasible.
     *
     * Case 2. Load - load, where the from locations are different locations
     */
    @Test
    public void testInfeasibleLoadTwinMove() {
        StraddleTwinFeasibilityComponent component = EasyMock.createMockBuilder(StraddleTwinFeasibilityComponent.class)
                .addMockedMethod("shouldScheduleTwinAsSingles")
                .addMockedMethod("clearTwinCompanionWiGkeys")
                .createMock();
        // Origin bins BIN_GKEY_1 and BIN_GKEY_2 differ and the mocked decision returns true.
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_1, BIN_GKEY_2)).andReturn(true).once();


        IHtCandidateMove loadMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition loadMoveFromPositoin = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(loadMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).times(2);
        EasyMock.expect(loadMove.getFromPosition()).andReturn(loadMoveFromPositoin).once();
        EasyMock.expect(loadMoveFromPositoin.getPosBinGkey()).andReturn(BIN_GKEY_1).once();
        // As in the discharge case, each move's primary equipment id must be read exactly once
        // when the answer is true.
        EasyMock.expect(loadMove.getPrimaryEqId()).andReturn("loadMove").once();


        IHtCandidateMove twinMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition twinMoveFromPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(twinMove.getFromPosition()).andReturn(twinMoveFromPosition).once();
        EasyMock.expect(twinMoveFromPosition.getPosBinGkey()).andReturn(BIN_GKEY_2).once();
        EasyMock.expect(twinMove.getPrimaryEqId()).andReturn("twinMove").once();

        // Exactly one clearing call is required for the infeasible load pair.
        component.clearTwinCompanionWiGkeys(loadMove, twinMove);
        EasyMock.expectLastCall().once();

        EasyMock.replay(component, loadMove, loadMoveFromPositoin, twinMove, twinMoveFromPosition);
        component.scheduleTwinWisToOrFromDifferentBlocksAsSingles(loadMove, twinMove);
        EasyMock.verify(component, loadMove, loadMoveFromPositoin, twinMove, twinMoveFromPosition);
    }

    /**
     * Verifies the twin is feasible.
     *
     * Case 3. Yard move twins whose destinations are the same and whose origins are the same
     */
    @Test
    public void testFeasibleYardTwinMove() {
        // A yard pair is checked on both ends, so shouldScheduleTwinAsSingles is recorded twice
        // with different argument pairs, and each must be matched once.
        StraddleTwinFeasibilityComponent component = EasyMock.createMockBuilder(StraddleTwinFeasibilityComponent.class)
                .addMockedMethod("shouldScheduleTwinAsSingles")
                .addMockedMethod("clearTwinCompanionWiGkeys")
                .createMock();
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_1, BIN_GKEY_1)).andReturn(false).once(); //checking yard move twin destination position
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_2, BIN_GKEY_2)).andReturn(false).once(); //checking yard move twin origin position


        IHtCandidateMove yardMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition yardMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        IHtLocPosition yardMoveFromPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(yardMove.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).times(2); //once for the source check, another for the destination check
        // Both positions are read on both moves, once each, because the two checks need
        // destination and origin bins.
        EasyMock.expect(yardMove.getToPosition()).andReturn(yardMoveToPosition).once();
        EasyMock.expect(yardMove.getFromPosition()).andReturn(yardMoveFromPosition).once();
        EasyMock.expect(yardMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();
        EasyMock.expect(yardMoveFromPosition.getPosBinGkey()).andReturn(BIN_GKEY_2).once();


        IHtCandidateMove twinMove= EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition twinMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        IHtLocPosition twinMoveFromPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(twinMove.getToPosition()).andReturn(twinMoveToPosition).once();
        EasyMock.expect(twinMove.getFromPosition()).andReturn(twinMoveFromPosition).once();
        EasyMock.expect(twinMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();
        EasyMock.expect(twinMoveFromPosition.getPosBinGkey()).andReturn(BIN_GKEY_2).once();

        // With both answers false the pair is kept, and any clearing call fails the test.
        component.clearTwinCompanionWiGkeys(yardMove, twinMove);
        EasyMock.expectLastCall().andThrow(new AssertionFailedError("Feasible load twin move, should not clear twin gkeys")).anyTimes();

        EasyMock.replay(component, yardMove, yardMoveToPosition, yardMoveFromPosition, twinMove, twinMoveToPosition, twinMoveFromPosition);
        component.scheduleTwinWisToOrFromDifferentBlocksAsSingles(yardMove, twinMove);
        EasyMock.verify(component, yardMove, yardMoveToPosition, yardMoveFromPosition, twinMove, twinMoveToPosition, twinMoveFromPosition);
    }

    /**
     * Verifies the twin is not feasible.
     *
     * Case 3. Yard move twins whose origin is the same but destination is different
     */
    @Test
    public void testInfeasibleYardTwinMoveToPosition() {
        StraddleTwinFeasibilityComponent component = EasyMock.createMockBuilder(StraddleTwinFeasibilityComponent.class)
                .addMockedMethod("shouldScheduleTwinAsSingles")
                .addMockedMethod("clearTwinCompanionWiGkeys")
                .createMock();
        // Trace: destinations BIN_GKEY_1 and BIN_GKEY_2 give true; origins BIN_GKEY_2 and
        // BIN_GKEY_2 give false.
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_1, BIN_GKEY_2)).andReturn(true).once(); //checking yard move twin destination position, which differs
        // Both expectations are once(), so the component must run both checks even when one
        // already returns true; skipping one would leave it unmet at verify.
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_2, BIN_GKEY_2)).andReturn(false).once(); //checking yard move twin origin position, which is the same

        IHtCandidateMove yardMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition yardMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        IHtLocPosition yardMoveFromPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(yardMove.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).times(2); //once for the source check, another for the destination check
        EasyMock.expect(yardMove.getToPosition()).andReturn(yardMoveToPosition).once();
        EasyMock.expect(yardMove.getFromPosition()).andReturn(yardMoveFromPosition).once();
        EasyMock.expect(yardMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();
        EasyMock.expect(yardMoveFromPosition.getPosBinGkey()).andReturn(BIN_GKEY_2).once();
        // The equipment id reads appear here too, since one of the two checks returned true.
        EasyMock.expect(yardMove.getPrimaryEqId()).andReturn("yardMove").once();


        IHtCandidateMove twinMove= EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition twinMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        IHtLocPosition twinMoveFromPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(twinMove.getToPosition()).andReturn(twinMoveToPosition).once();
        EasyMock.expect(twinMove.getFromPosition()).andReturn(twinMoveFromPosition).once();
        // The twin's destination is BIN_GKEY_2, which makes the destination pair (BIN_GKEY_1,
        // BIN_GKEY_2) match the expectation that returns true.
        EasyMock.expect(twinMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_2).once();
        EasyMock.expect(twinMoveFromPosition.getPosBinGkey()).andReturn(BIN_GKEY_2).once();
        EasyMock.expect(twinMove.getPrimaryEqId()).andReturn("twinMove").once();

        // One true answer out of two checks leads to a single clearing call.
        component.clearTwinCompanionWiGkeys(yardMove, twinMove);
        EasyMock.expectLastCall().once();

        EasyMock.replay(component, yardMove, yardMoveToPosition, yardMoveFromPosition, twinMove, twinMoveToPosition, twinMoveFromPosition);
        component.scheduleTwinWisToOrFromDifferentBlocksAsSingles(yardMove, twinMove);
        EasyMock.verify(component, yardMove, yardMoveToPosition, yardMoveFromPosition, twinMove, twinMoveToPosition, twinMoveFromPosition);
    }


    /**
     * Verifies the twin is not feasible.
     *
     * Case 4. Yard move twins whose destination is the same but origin is different
     */
    @Test
    public void testInfeasibleYardTwinMoveFromPosition() {
        StraddleTwinFeasibilityComponent component = EasyMock.createMockBuilder(StraddleTwinFeasibilityComponent.class)
                .addMockedMethod("shouldScheduleTwinAsSingles")
                .addMockedMethod("clearTwinCompanionWiGkeys")
                .createMock();
        // Trace: destinations BIN_GKEY_1 and BIN_GKEY_1 give false; origins BIN_GKEY_1 and
        // BIN_GKEY_2 give true.
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_1, BIN_GKEY_1)).andReturn(false).once(); //checking of the destination position, nothing else to do
        EasyMock.expect(component.shouldScheduleTwinAsSingles(BIN_GKEY_1, BIN_GKEY_2)).andReturn(true).once();  //checking yard move twin origin position, which differs


        IHtCandidateMove yardMove = EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition yardMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        IHtLocPosition yardMoveFromPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(yardMove.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).times(2); //once for the source check, another for the destination check
        EasyMock.expect(yardMove.getToPosition()).andReturn(yardMoveToPosition).once();
        EasyMock.expect(yardMove.getFromPosition()).andReturn(yardMoveFromPosition).once();
        EasyMock.expect(yardMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();
        // Unlike the other yard tests, the first move's origin is BIN_GKEY_1, so the origin pair
        // becomes (BIN_GKEY_1, BIN_GKEY_2) and matches the second expectation.
        EasyMock.expect(yardMoveFromPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();
        EasyMock.expect(yardMove.getPrimaryEqId()).andReturn("yardMove").once();

        IHtCandidateMove twinMove= EasyMock.createMock(IHtCandidateMove.class);
        IHtLocPosition twinMoveToPosition = EasyMock.createMock(IHtLocPosition.class);
        IHtLocPosition twinMoveFromPosition = EasyMock.createMock(IHtLocPosition.class);
        EasyMock.expect(twinMove.getToPosition()).andReturn(twinMoveToPosition).once();
        EasyMock.expect(twinMove.getFromPosition()).andReturn(twinMoveFromPosition).once();
        EasyMock.expect(twinMoveToPosition.getPosBinGkey()).andReturn(BIN_GKEY_1).once();
        // The twin's origin BIN_GKEY_2 is the only differing bin in this test.
        EasyMock.expect(twinMoveFromPosition.getPosBinGkey()).andReturn(BIN_GKEY_2).once();
        EasyMock.expect(twinMove.getPrimaryEqId()).andReturn("twinMove").once();

        // A differing origin alone requires the same single clearing call as a differing
        // destination alone.
        component.clearTwinCompanionWiGkeys(yardMove, twinMove);
        EasyMock.expectLastCall().once();

        EasyMock.replay(component, yardMove, yardMoveToPosition, yardMoveFromPosition, twinMove, twinMoveToPosition, twinMoveFromPosition);
        component.scheduleTwinWisToOrFromDifferentBlocksAsSingles(yardMove, twinMove);
        EasyMock.verify(component, yardMove, yardMoveToPosition, yardMoveFromPosition, twinMove, twinMoveToPosition, twinMoveFromPosition);
    }
}
