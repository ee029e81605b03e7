/*
 * Tests a component that decides whether a carrier may execute a move. The component resolves the
 * worker's key to a che through getHtChe and the move's key to a candidate move through getMove.
 * With no related move keys it delegates to isStraddleEligibleForSingleMove, which rests on a
 * single weight check. With a related key it delegates to isStraddleEligibleForTwinMove, which
 * fetches the twin move and checks twin capability, combined weight and weight difference. Partial
 * mocks stub the helper methods by name, so each level is tested on its own.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests for StraddleEligibilityComponent.
 *
 */
@SuppressWarnings({"unchecked"})
public class StraddleEligibilityComponentMockSaTestSuite {

    // Covers the single-move path: an empty related-key list must route the decision to
    // isStraddleEligibleForSingleMove, and its result must be returned unchanged.
    @Test
    public void testIsStraddleWithoutRelatedMoveEligible() {
        // The partial mock runs the real isStraddleEligibleToExecuteMove but replaces the three
        // named methods, which are matched by name; renaming one of them means the builder no
        // longer finds the method to stub.
        StraddleEligibilityComponent straddleEligibilityComponent = createMockBuilder(StraddleEligibilityComponent.class).addMockedMethod("getHtChe").addMockedMethod("getMove").addMockedMethod("isStraddleEligibleForSingleMove").createMock();

        // Strict mocks: any call not recorded below fails the test, and verify later demands each
        // once() expectation was met exactly.
        IAhtWorker worker = createMock(IAhtWorker.class);
        IAhtMove move = createMock(IAhtMove.class);
        IHtChe che = createMock(IHtChe.class);
        IHtCandidateMove candidateMove = createMock(IHtCandidateMove.class);

        long cheGkey = 1L;
        long wiGkey = 2L;

        // The worker's gkey is what the component passes to getHtChe, so the same value (1) must
        // flow from one expectation to the other.
        expect(worker.getGkey()).andReturn(cheGkey).once();
        expect(straddleEligibilityComponent.getHtChe(cheGkey)).andReturn(che).once();
        // The move's gkey (2) is looked up through getMove to obtain the candidate move that is
        // later handed to the eligibility check.
        expect(move.getMoveGkey()).andReturn(wiGkey).once();
        expect(straddleEligibilityComponent.getMove(wiGkey)).andReturn(candidateMove).once();
        // An empty list is the case that selects the single-move branch; it is read exactly once
        // on this path.
        expect(move.getRelatedMoveKeys()).andReturn(ImmutableList.of()).once();
        // The expected arguments are the che and candidate move resolved above; EasyMock compares
        // mock arguments with equals, which for mocks means the same instances.
        expect(straddleEligibilityComponent.isStraddleEligibleForSingleMove(che, candidateMove)).andReturn(true).once();

        // replay switches every mock from recording expectations to answering calls, and must come
        // before the method under test runs.
        replay(straddleEligibilityComponent, worker, move, che, candidateMove);
        assertTrue("Should match return of isStraddleEligibleForSingleMove",straddleEligibilityComponent.isStraddleEligibleToExecuteMove(worker, move));
        // verify fails if any once() expectation was not consumed, so skipping a lookup or the
        // delegated check breaks the test.
        verify(straddleEligibilityComponent, worker, move, che, candidateMove);
    }

    // Covers the twin path: one related move key must route the decision to
    // isStraddleEligibleForTwinMove with that key.
    @Test
    public void testIsStraddleWithRelatedMoveEligible() {
        StraddleEligibilityComponent straddleEligibilityComponent = createMockBuilder(StraddleEligibilityComponent.class).addMockedMethod("getHtChe").addMockedMethod("getMove").addMockedMethod("isStraddleEligibleForTwinMove").createMock();

        IAhtWorker worker = createMock(IAhtWorker.class);
        IAhtMove move = createMock(IAhtMove.class);
        IHtChe che = createMock(IHtChe.class);
        IHtCandidateMove candidateMove = createMock(IHtCandidateMove.class);

        // Boxed Long values are used here, while the single-path test uses primitives; EasyMock
        // matches the arguments with equals either way.
        Long cheGkey = 1L;
        Long wiGkey = 2L;
        Long twinWiGkey = 3L;

        expect(worker.getGkey()).andReturn(cheGkey).once();
        expect(straddleEligibilityComponent.getHtChe(cheGkey)).andReturn(che).once();
        expect(move.getMoveGkey()).andReturn(wiGkey).once();
        expect(straddleEligibilityComponent.getMove(wiGkey)).andReturn(candidateMove).once();
        // times(2) pins that the twin path reads the related keys twice, while the single path
        // reads them once; reading them a different number of times makes replay or verify fail.
        expect(move.getRelatedMoveKeys()).andReturn(ImmutableList.of(twinWiGkey)).times(2);
        // The twin check receives the resolved che, the candidate move and the related key (3)
        // itself, not a resolved twin move; resolving the twin happens inside that method.
        expect(straddleEligibilityComponent.isStraddleEligibleForTwinMove(che, candidateMove, twinWiGkey)).andReturn(true).once();

        replay(straddleEligibilityComponent, worker, move, che, candidateMove);
        assertTrue("Should match return of isStraddleEligibleForTwinMove",straddleEligibilityComponent.isStraddleEligibleToExecuteMove(worker, move));
        verify(straddleEligibilityComponent, worker, move, che, candidateMove);
    }

    // Only the max-weight helper is stubbed, so a false result from it must make the single-move
    // check return false.
    @Test
    public void testIsStraddleEligibleForSingleMoveOverMaxWeight() {
        StraddleEligibilityComponent straddleEligibilityComponent = createMockBuilder(StraddleEligibilityComponent.class).addMockedMethod("isUnitWithinCheMaxWeight").createMock();
        // Nice mocks answer unrecorded calls with default values, so this test does not restrict
        // what else the single-move check may read from the che or the move.
        IHtChe che = createNiceMock(IHtChe.class);
        IHtCandidateMove candidateMove = createNiceMock(IHtCandidateMove.class);

        expect(straddleEligibilityComponent.isUnitWithinCheMaxWeight(che, candidateMove)).andReturn(false).once();

        replay(straddleEligibilityComponent, che, candidateMove);
        assertFalse("Should return false when isUnitWithinCheMaxWeight returns false", straddleEligibilityComponent.isStraddleEligibleForSingleMove(che, candidateMove));
        verify(straddleEligibilityComponent, che, candidateMove);
    }

    @Test
    public void testIsStraddleEligibleForSingleMove() {
        // Mirror of the previous test with the helper returning true, showing that the single-move
        // result follows the max-weight check.
        StraddleEligibilityComponent straddleEligibilityComponent = createMockBuilder(StraddleEligibilityComponent.class).addMockedMethod("isUnitWithinCheMaxWeight").createMock();
        // Strict mocks here, unlike the over-weight test: the single-move check may not call the
        // che or move directly and must reach them only through isUnitWithinCheMaxWeight.
        IHtChe che = createMock(IHtChe.class);
        IHtCandidateMove candidateMove = createMock(IHtCandidateMove.class);

        expect(straddleEligibilityComponent.isUnitWithinCheMaxWeight(che, candidateMove)).andReturn(true).once();

        replay(straddleEligibilityComponent, che, candidateMove);
        assertTrue("Should return true when isUnitWithinCheMaxWeight returns true", straddleEligibilityComponent.isStraddleEligibleForSingleMove(che, candidateMove));
        verify(straddleEligibilityComponent, che, candidateMove);
    }

    // Twin-capability case: when isCheTwinCapable returns false, the twin check must return false.
    @Test
    public void testIsStraddleEligibleForTwinMoveNotTwinCapable() {
        StraddleEligibilityComponent straddleEligibilityComponent = createMockBuilder(StraddleEligibilityComponent.class).addMockedMethod("getMove").addMockedMethod("isCheTwinCapable").createMock();
        IHtChe che = createNiceMock(IHtChe.class);
        IHtCandidateMove candidateMove = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove twinMove = createNiceMock(IHtCandidateMove.class);
        // The key is resolved through the stubbed getMove; the test requires that lookup once, so
        // the twin move is fetched before capability is checked.
        long twinWiGkey = 1L;

        expect(straddleEligibilityComponent.getMove(twinWiGkey)).andReturn(twinMove).once();
        expect(straddleEligibilityComponent.isCheTwinCapable(che)).andReturn(false).once();

        replay(straddleEligibilityComponent, che, candidateMove, twinMove);
        assertFalse("Should return false if Che is not twin capable", straddleEligibilityComponent.isStraddleEligibleForTwinMove(che, candidateMove, twinWiGkey));
        verify(straddleEligibilityComponent, che, candidateMove, twinMove);
    }

    // Case where the che can carry twins but the combined weight is too high; the result must be
    // false.
    @Test
    public void testIsStraddleEligibleForTwinMoveOverMaxWeight() {
        StraddleEligibilityComponent straddleEligibilityComponent = createMockBuilder(StraddleEligibilityComponent.class).addMockedMethod("getMove").addMockedMethod("isCheTwinCapable").addMockedMethod("areTwinUnitsWithinCheMaxWeight").createMock();
        IHtChe che = createNiceMock(IHtChe.class);
        IHtCandidateMove move = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove twinMove = createNiceMock(IHtCandidateMove.class);
        long twinWiGkey = 1L;

        expect(straddleEligibilityComponent.getMove(twinWiGkey)).andReturn(twinMove).once();
        expect(straddleEligibilityComponent.isCheTwinCapable(che)).andReturn(true).once();
        // The twin move returned by getMove is the one that must reach the weight check, together
        // with the original candidate move, in that order.
        expect(straddleEligibilityComponent.areTwinUnitsWithinCheMaxWeight(che, move, twinMove)).andReturn(false).once();

        replay(straddleEligibilityComponent, che, move, twinMove);
        assertFalse("Should return false if twin weight exceeds Che limit", straddleEligibilityComponent.isStraddleEligibleForTwinMove(che, move, twinWiGkey));
        verify(straddleEligibilityComponent, che, move, twinMove);
    }

    // Case where capability and combined weight pass but the weight difference between the two
    // units exceeds the che's allowance.
    @Test
    public void testIsStraddleEligibleForTwinMoveOverMaxWeightDiff() {
        StraddleEligibilityComponent straddleEligibilityComponent = createMockBuilder(StraddleEligibilityComponent.class).addMockedMethod("getMove").addMockedMethod("isCheTwinCapable").addMockedMethod("areTwinUnitsWithinCheMaxWeight").addMockedMethod("isTwinWgtDiffWithinCheLimit").createMock();
        IHtChe che = createNiceMock(IHtChe.class);
        IHtCandidateMove move = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove twinMove = createNiceMock(IHtCandidateMove.class);
        long twinWiGkey = 1L;

        expect(straddleEligibilityComponent.getMove(twinWiGkey)).andReturn(twinMove).once();
        expect(straddleEligibilityComponent.isCheTwinCapable(che)).andReturn(true).once();
        expect(straddleEligibilityComponent.areTwinUnitsWithinCheMaxWeight(che, move, twinMove)).andReturn(true).once();
        // Only this last check fails, so a false result here must be enough to make the whole twin
        // check false.
        expect(straddleEligibilityComponent.isTwinWgtDiffWithinCheLimit(che, move, twinMove)).andReturn(false).once();

        replay(straddleEligibilityComponent, che, move, twinMove);
        assertFalse("Should return false if twin weight diff exceeds Che limit", straddleEligibilityComponent.isStraddleEligibleForTwinMove(che, move, twinWiGkey));
        verify(straddleEligibilityComponent, che, move, twinMove);
    }

    // All three twin checks pass, so the twin check must return true; with the earlier tests this
    // shows the result is true only when every check passes.
    @Test
    public void testIsStraddleEligibleForTwinMove() {
        StraddleEligibilityComponent straddleEligibilityComponent = createMockBuilder(StraddleEligibilityComponent.class).addMockedMethod("getMove").addMockedMethod("isCheTwinCapable").addMockedMethod("areTwinUnitsWithinCheMaxWeight").addMockedMethod("isTwinWgtDiffWithinCheLimit").createMock();
        IHtChe che = createNiceMock(IHtChe.class);
        IHtCandidateMove move = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove twinMove = createNiceMock(IHtCandidateMove.class);
        long twinWiGkey = 1L;

        expect(straddleEligibilityComponent.getMove(twinWiGkey)).andReturn(twinMove).once();
        expect(straddleEligibilityComponent.isCheTwinCapable(che)).andReturn(true).once();
        expect(straddleEligibilityComponent.areTwinUnitsWithinCheMaxWeight(che, move, twinMove)).andReturn(true).once();
        expect(straddleEligibilityComponent.isTwinWgtDiffWithinCheLimit(che, move, twinMove)).andReturn(true).once();

        replay(straddleEligibilityComponent, che, move, twinMove);
        assertTrue("Should return true if move passes all Che limit checks", straddleEligibilityComponent.isStraddleEligibleForTwinMove(che, move, twinWiGkey));
        verify(straddleEligibilityComponent, che, move, twinMove);
    }

    @Test
    public void testIsUnitWithinCheMaxWeight() {
        // A real instance is used, so the actual comparison logic of the max-weight check runs
        // rather than a stub.
        StraddleEligibilityComponent straddleEligibilityComponent = new StraddleEligibilityComponent();
        IHtChe che = createMock(IHtChe.class);
        // Nice mocks, yet the once() expectations still apply: verify requires each unit weight to
        // be read exactly once per check.
        IHtCandidateMove underWeightMove = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove equalWeightMove = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove overWeightMove = createNiceMock(IHtCandidateMove.class);

        // With a limit of 10,000 kg, units of 9,999 and 10,000 pass and 10,001 fails. This shows
        // the comparison is inclusive: weight equal to the limit is allowed.
        double cheMaxWeight = 10_000d;

        // anyTimes leaves open how often the che's limit is read; only the unit weights have fixed
        // call counts.
        expect(che.getCheMaximumWeightInKg()).andReturn(cheMaxWeight).anyTimes();
        expect(underWeightMove.getUnitGoodsAndCtrWtKg()).andReturn(cheMaxWeight - 1).once();
        expect(equalWeightMove.getUnitGoodsAndCtrWtKg()).andReturn(cheMaxWeight).once();
        expect(overWeightMove.getUnitGoodsAndCtrWtKg()).andReturn(cheMaxWeight + 1).once();

        replay(che, underWeightMove, equalWeightMove, overWeightMove);
        assertTrue("Unit is within che max weight", straddleEligibilityComponent.isUnitWithinCheMaxWeight(che, underWeightMove));
        assertTrue("Unit is equal to che max weight", straddleEligibilityComponent.isUnitWithinCheMaxWeight(che, equalWeightMove));
        assertFalse("Unit exceeds che max weight", straddleEligibilityComponent.isUnitWithinCheMaxWeight(che, overWeightMove));

        verify(che, underWeightMove, equalWeightMove, overWeightMove);
    }

    @Test
    public void testAreTwinUnitsWithinCheMaxWeight() {
        // A real instance again; the combined weight of the move and its twin is compared against
        // the single che limit.
        StraddleEligibilityComponent straddleEligibilityComponent = new StraddleEligibilityComponent();
        IHtChe che = createMock(IHtChe.class);
        IHtCandidateMove underWeightMove = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove underWeightTwin = createNiceMock(IHtCandidateMove.class);

        IHtCandidateMove equalWeightMove = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove equalWeightTwin = createNiceMock(IHtCandidateMove.class);

        IHtCandidateMove overWeightMove = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove overWeightTwin = createNiceMock(IHtCandidateMove.class);

        double cheMaxWeight = 10_000d;
        // Each unit carries half the limit plus an offset: 4,999 + 4,999 = 9,998 passes, 5,000 +
        // 5,000 = 10,000 passes (inclusive), 5,001 + 5,001 = 10,002 fails.
        double halfCheMaxWeight = cheMaxWeight / 2;

        expect(che.getCheMaximumWeightInKg()).andReturn(cheMaxWeight).anyTimes();
        // Each unit's weight is read exactly once per check, so both the move and its twin must
        // contribute to the sum.
        expect(underWeightMove.getUnitGoodsAndCtrWtKg()).andReturn(halfCheMaxWeight - 1).once();
        expect(underWeightTwin.getUnitGoodsAndCtrWtKg()).andReturn(halfCheMaxWeight - 1).once();
        expect(equalWeightMove.getUnitGoodsAndCtrWtKg()).andReturn(halfCheMaxWeight).once();
        expect(equalWeightTwin.getUnitGoodsAndCtrWtKg()).andReturn(halfCheMaxWeight).once();
        expect(overWeightMove.getUnitGoodsAndCtrWtKg()).andReturn(halfCheMaxWeight + 1).once();
        expect(overWeightTwin.getUnitGoodsAndCtrWtKg()).andReturn(halfCheMaxWeight + 1).once();

        replay(che, underWeightMove, underWeightTwin, equalWeightMove, equalWeightTwin, overWeightMove, overWeightTwin);
        assertTrue("Combined twin weight is under Che limit", straddleEligibilityComponent.areTwinUnitsWithinCheMaxWeight(che, underWeightMove, underWeightTwin));
        assertTrue("Combined twin weight is equal to Che limit", straddleEligibilityComponent.areTwinUnitsWithinCheMaxWeight(che, equalWeightMove, equalWeightTwin));
        assertFalse("Combined twin weight is over Che limit", straddleEligibilityComponent.areTwinUnitsWithinCheMaxWeight(che, overWeightMove, overWeightTwin));

        verify(che, underWeightMove, underWeightTwin, equalWeightMove, equalWeightTwin, overWeightMove, overWeightTwin);
    }

    @Test
    public void testIsTwinWgtDiffWithinCheLimit() {
        // The difference calculation is stubbed, so only the comparison against the che's twin
        // allowance is tested here, not how the difference is derived.
        StraddleEligibilityComponent straddleEligibilityComponent = createMockBuilder(StraddleEligibilityComponent.class).addMockedMethod("getWeightDifferenceBetweenContainers").createMock();
        IHtChe che = createMock(IHtChe.class);
        IHtCandidateMove underWeightMove = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove underWeightTwin = createNiceMock(IHtCandidateMove.class);

        IHtCandidateMove equalWeightMove = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove equalWeightTwin = createNiceMock(IHtCandidateMove.class);

        IHtCandidateMove overWeightMove = createNiceMock(IHtCandidateMove.class);
        IHtCandidateMove overWeightTwin = createNiceMock(IHtCandidateMove.class);

        // With an allowance of 1,000 kg, differences of 999 and 1,000 pass and 1,001 fails, so a
        // difference equal to the allowance is still accepted.
        double twinDiffWgtAllowance = 1_000d;

        // The che mock is strict, so reading the allowance is the only che call this check may
        // make; anyTimes leaves the number of reads open.
        expect(che.getCheTwinDiffWgtAllowanceInKg()).andReturn(twinDiffWgtAllowance).anyTimes();
        // Each pair must be passed to the difference helper in move-then-twin order, since the
        // expectation matches arguments by position.
        expect(straddleEligibilityComponent.getWeightDifferenceBetweenContainers(underWeightMove, underWeightTwin)).andReturn(twinDiffWgtAllowance - 1).once();
        expect(straddleEligibilityComponent.getWeightDifferenceBetweenContainers(equalWeightMove, equalWeightTwin)).andReturn(twinDiffWgtAllowance).once();
        expect(straddleEligibilityComponent.getWeightDifferenceBetweenContainers(overWeightMove, overWeightTwin)).andReturn(twinDiffWgtAllowance + 1).once();

        // The partial mock is replayed together with the data mocks, so its stubbed difference
        // values are answered during the three checks below.
        replay(
                straddleEligibilityComponent,
                che,
                underWeightMove,
                underWeightTwin,
                equalWeightMove,
                equalWeightTwin,
                overWeightMove,
                overWeightTwin
        );
        assertTrue("Twin weight diff is under Che limit", straddleEligibilityComponent.isTwinWgtDiffWithinCheLimit(che, underWeightMove, underWeightTwin));
        assertTrue("Twin weight diff is equal to Che limit", straddleEligibilityComponent.isTwinWgtDiffWithinCheLimit(che, equalWeightMove, equalWeightTwin));
        assertFalse("Twin weight diff is over Che limit", straddleEligibilityComponent.isTwinWgtDiffWithinCheLimit(che, overWeightMove, overWeightTwin));

        // Verifying the component as well confirms that each of the three stubbed difference calls
        // happened exactly once.
        verify(
                straddleEligibilityComponent,
                che,
                underWeightMove,
                underWeightTwin,
                equalWeightMove,
                equalWeightTwin,
                overWeightMove,
                overWeightTwin
        );
    }
}
