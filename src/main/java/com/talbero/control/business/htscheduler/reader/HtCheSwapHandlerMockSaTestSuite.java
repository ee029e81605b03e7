/*
 * Tests HtCheSwapHandler with EasyMock partial mocks. Each test mocks some handler methods, leaves
 * the method under test real, and feeds it interface mocks of candidate moves and CHE swaps built
 * by the static helpers below. Swap and CHE mocks come back already replayed, but candidate-move
 * mocks are left in record state, so each test must replay its moves before calling the handler.
 * Fixed counts on the handler's mocked methods check how often the real method consults them, and
 * verify then confirms those counts were met.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCheSwap;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;

public class HtCheSwapHandlerMockSaTestSuite {


    @Test
    public void testCheckIfMoveIsPartOfActiveCheSwapByWaReference() {
        // The first move's WA gkey 10 matches the swap's from-CHE old WA gkey below. The second
        // move's WA gkey 20 matches no field of that swap, because the swap's other fields are
        // null.
        IHtCandidateMove moveAssociatedWithSwapByWa = createCandidateMove(100L, 10L, false, null, null);
        IHtCandidateMove moveAssociatedWithSwapByWa2 = createCandidateMove(200L, 20L, false, null, null);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .addMockedMethod("getActiveCheSwaps")
                                           .addMockedMethod("isN4InitiatedCancelInProgressForCheSwap")
                                           .createMock();

        IHtCheSwap cheSwap = createCheSwap(10L, null, null, null, null);

        // Two calls are expected, one for each checkIfMoveIsPartOfActiveCheSwap call below.
        // times(2) caps the count, so a third call fails during replay.
        EasyMock.expect(htCheSwapHandler.getActiveCheSwaps())
                .andReturn(ImmutableSet.of(cheSwap))
                .times(2);
        // Only one cancel check is allowed across both moves. Because it returns false, it cannot
        // be what makes either move count as part of a swap.
        EasyMock.expect(htCheSwapHandler.isN4InitiatedCancelInProgressForCheSwap(EasyMock.anyObject()))
                .andReturn(false)
                .times(1);

        // cheSwap is left out because createCheSwap has already replayed it.
        EasyMock.replay(htCheSwapHandler, moveAssociatedWithSwapByWa, moveAssociatedWithSwapByWa2);

        Assert.assertTrue(htCheSwapHandler.checkIfMoveIsPartOfActiveCheSwap(moveAssociatedWithSwapByWa));
        Assert.assertFalse(htCheSwapHandler.checkIfMoveIsPartOfActiveCheSwap(moveAssociatedWithSwapByWa2));

        // Verifying the move and swap mocks adds no count check, since all their expectations use
        // anyTimes. Only the handler's fixed counts are enforced here.
        EasyMock.verify(htCheSwapHandler, moveAssociatedWithSwapByWa, moveAssociatedWithSwapByWa2, cheSwap);
    }

    @Test
    public void testCheckIfMoveIsPartOfActiveCheSwapByRelatedWi() {
        // The WA gkey 10 plays no part here. The swap below has every WA field null and can match
        // only through its related WI gkey 100, which equals this move's WI gkey.
        IHtCandidateMove moveAssociatedWithSwapByRelatedWi = createCandidateMove(100L, 10L, false, null, null);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .addMockedMethod("getActiveCheSwaps")
                                           .createMock();

        IHtCheSwap cheSwap = createCheSwap(null, null, null, null, 100L);

        EasyMock.expect(htCheSwapHandler.getActiveCheSwaps())
                .andReturn(ImmutableSet.of(cheSwap))
                .times(1);

        EasyMock.replay(htCheSwapHandler, moveAssociatedWithSwapByRelatedWi);

        Assert.assertTrue(htCheSwapHandler.checkIfMoveIsPartOfActiveCheSwap(moveAssociatedWithSwapByRelatedWi));

        EasyMock.verify(htCheSwapHandler, moveAssociatedWithSwapByRelatedWi, cheSwap);
    }

    @Test
    public void testCheckIfMoveIsPartOfActiveCheSwapDueToCancel() {
        IHtCandidateMove moveAssociatedWithActiveCancel = createCandidateMove(100L, 10L, false, null, null);

        // Both methods that checkIfMoveIsPartOfActiveCheSwap consults are mocked, which isolates
        // how it combines them. No active swap (false) combined with a cancel in progress (true)
        // must still give true.
        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .addMockedMethod("moveHasActiveCheSwap")
                                           .addMockedMethod("isN4InitiatedCancelInProgressForCheSwap")
                                           .createMock();

        EasyMock.expect(htCheSwapHandler.moveHasActiveCheSwap(EasyMock.anyObject()))
                .andReturn(false)
                .times(1);
        EasyMock.expect(htCheSwapHandler.isN4InitiatedCancelInProgressForCheSwap(EasyMock.anyObject()))
                .andReturn(true)
                .times(1);

        EasyMock.replay(htCheSwapHandler, moveAssociatedWithActiveCancel);

        Assert.assertTrue(htCheSwapHandler.checkIfMoveIsPartOfActiveCheSwap(moveAssociatedWithActiveCancel));

        EasyMock.verify(htCheSwapHandler, moveAssociatedWithActiveCancel);
    }

    @Test
    public void testMoveHasActiveCheSwapForDifferentMove() {
        // The swap's WA 22 and related WI 222 match nothing on this move, but the mocked
        // isSwapForMove returning false decides the result. The test therefore checks only that
        // moveHasActiveCheSwap asks isSwapForMove once for the single active swap and returns its
        // answer.
        IHtCandidateMove moveAssociatedWithSwapButNotThisMove = createCandidateMove(100L, 10L, false, null, null);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .addMockedMethod("isSwapForMove")
                                           .addMockedMethod("getActiveCheSwaps")
                                           .createMock();

        IHtCheSwap cheSwap = createCheSwap(22L, null, null, null, 222L);

        EasyMock.expect(htCheSwapHandler.getActiveCheSwaps())
                .andReturn(ImmutableSet.of(cheSwap))
                .times(1);
        EasyMock.expect(htCheSwapHandler.isSwapForMove(EasyMock.anyObject(), EasyMock.anyObject()))
                .andReturn(false)
                .times(1);

        EasyMock.replay(htCheSwapHandler, moveAssociatedWithSwapButNotThisMove);

        Assert.assertFalse(htCheSwapHandler.moveHasActiveCheSwap(moveAssociatedWithSwapButNotThisMove));

        EasyMock.verify(htCheSwapHandler, cheSwap, moveAssociatedWithSwapButNotThisMove);
    }

    @Test
    public void testMoveHasActiveCheSwap() {
        IHtCandidateMove moveAssociatedWithSwap = createCandidateMove(100L, 10L, false, null, null);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .addMockedMethod("isSwapForMove")
                                           .addMockedMethod("getActiveCheSwaps")
                                           .createMock();

        // This time the swap's from-CHE old WA gkey matches the move's WA gkey 10. Even so, the
        // mocked isSwapForMove returning true is what produces the true result.
        IHtCheSwap cheSwap = createCheSwap(10L, null, null, null, null);

        EasyMock.expect(htCheSwapHandler.getActiveCheSwaps())
                .andReturn(ImmutableSet.of(cheSwap))
                .times(1);
        EasyMock.expect(htCheSwapHandler.isSwapForMove(EasyMock.anyObject(), EasyMock.anyObject()))
                .andReturn(true)
                .times(1);

        EasyMock.replay(htCheSwapHandler, moveAssociatedWithSwap);

        Assert.assertTrue(htCheSwapHandler.moveHasActiveCheSwap(moveAssociatedWithSwap));

        EasyMock.verify(htCheSwapHandler, cheSwap, moveAssociatedWithSwap);
    }

    @Test
    public void testIsSwapForMove() {
        IHtCandidateMove moveInSwap = createCandidateMove(100L, 10L, false, null, null);
        // Only the related WI gkey 100 is set, and it matches the move's WI gkey 100 while every
        // WA field stays null.
        IHtCheSwap cheSwap = createCheSwap(null, null, null, null, 100L);

        EasyMock.replay(moveInSwap);

        // With no method mocked, every handler method runs for real, so isSwapForMove is tested
        // directly.
        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .createMock();

        Assert.assertTrue(htCheSwapHandler.isSwapForMove(moveInSwap, cheSwap));

        EasyMock.verify(moveInSwap, cheSwap);
    }

    @Test
    public void testIsSwapForMoveInvolvingTwoMoves() {
        IHtCandidateMove fromMoveInSwap = createCandidateMove(100L, 10L, false, null, null);
        IHtCandidateMove toMoveInSwap = createCandidateMove(200L, 20L, false, null, null);
        // Both old WA gkeys are set. The from-move's WA 10 matches the from-CHE old WA and the
        // to-move's WA 20 matches the to-CHE old WA, so each move is recognised on its own side of
        // the swap.
        IHtCheSwap cheSwap = createCheSwap(10L, null, 20L, null, 100L);

        EasyMock.replay(fromMoveInSwap, toMoveInSwap);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .createMock();

        Assert.assertTrue(htCheSwapHandler.isSwapForMove(fromMoveInSwap, cheSwap));
        Assert.assertTrue(htCheSwapHandler.isSwapForMove(toMoveInSwap, cheSwap));

        EasyMock.verify(fromMoveInSwap, toMoveInSwap, cheSwap);
    }

    @Test
    public void testIsSwapForMoveOldWaRejectedAlready() {
        // Both moves report their WA as aborted or rejected but still carry the old WA gkeys 10
        // and 20, while the swap also names new WAs 30 and 40. Each move is still expected to
        // match through its old WA.
        IHtCandidateMove fromMoveInSwap = createCandidateMove(100L, 10L, true, null, null);
        IHtCandidateMove toMoveInSwap = createCandidateMove(200L, 20L, true, null, null);

        IHtCheSwap cheSwap = createCheSwap(10L, 30L, 20L, 40L, null);

        EasyMock.replay(fromMoveInSwap, toMoveInSwap);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .createMock();

        Assert.assertTrue(htCheSwapHandler.isSwapForMove(fromMoveInSwap, cheSwap));
        Assert.assertTrue(htCheSwapHandler.isSwapForMove(toMoveInSwap, cheSwap));

        EasyMock.verify(fromMoveInSwap, toMoveInSwap, cheSwap);
    }

    @Test
    public void testIsSwapForMoveWithNewWaPreDispatched() {
        // Here the moves carry the swap's new WA gkeys 30 and 40. A match through a new WA field
        // is therefore expected to count just as an old one does.
        IHtCandidateMove fromMoveInSwap = createCandidateMove(100L, 30L, true, null, null);
        IHtCandidateMove toMoveInSwap = createCandidateMove(200L, 40L, true, null, null);

        IHtCheSwap cheSwap = createCheSwap(10L, 30L, 20L, 40L, null);

        EasyMock.replay(fromMoveInSwap, toMoveInSwap);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .createMock();

        Assert.assertTrue(htCheSwapHandler.isSwapForMove(fromMoveInSwap, cheSwap));
        Assert.assertTrue(htCheSwapHandler.isSwapForMove(toMoveInSwap, cheSwap));

        EasyMock.verify(fromMoveInSwap, toMoveInSwap, cheSwap);
    }

    @Test
    public void testIsN4InitiatedCancelInProgressForCheSwapForAbortedMove() {
        // Intended and assigned CHE are both 1 and the WA is aborted or rejected, and the expected
        // result is false. Across the four cancel tests, only a WA that is not aborted or
        // rejected, with an intended CHE present and an assigned CHE different from it (1 vs 2),
        // gives true.
        IHtCandidateMove cancelInProgressMove = createCandidateMove(100L, 30L, true, 1L, 1L);

        EasyMock.replay(cancelInProgressMove);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .createMock();

        Assert.assertFalse(htCheSwapHandler.isN4InitiatedCancelInProgressForCheSwap(cancelInProgressMove));

        EasyMock.verify(cancelInProgressMove);
    }

    @Test
    public void testIsN4InitiatedCancelInProgressForCheSwapInProgress() {
        // The CHEs differ (1 vs 2), but the WA is aborted or rejected, so the expected result is
        // still false.
        IHtCandidateMove cancelInProgressMove = createCandidateMove(100L, 30L, true, 1L, 2L);

        EasyMock.replay(cancelInProgressMove);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .createMock();

        Assert.assertFalse(htCheSwapHandler.isN4InitiatedCancelInProgressForCheSwap(cancelInProgressMove));

        EasyMock.verify(cancelInProgressMove);
    }

    @Test
    public void testIsN4InitiatedCancelInProgressForCheSwapRejectionInProgress() {
        // Only the aborted-or-rejected flag changes from the previous test, and the result turns
        // true.
        IHtCandidateMove cancelInProgressMove = createCandidateMove(100L, 30L, false, 1L, 2L);

        EasyMock.replay(cancelInProgressMove);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .createMock();

        Assert.assertTrue(htCheSwapHandler.isN4InitiatedCancelInProgressForCheSwap(cancelInProgressMove));

        EasyMock.verify(cancelInProgressMove);
    }

    @Test
    public void testIsN4InitiatedCancelInProgressForCheSwapWithNullIntendedChe() {
        // Intended CHE is null, assigned CHE is 2, and the WA is not aborted. The expected result
        // is false, so a missing intended CHE does not count as a cancel in progress here.
        IHtCandidateMove cheSwapMoveWithNoIntendedChe = createCandidateMove(100L, 30L, false, null, 2L);

        EasyMock.replay(cheSwapMoveWithNoIntendedChe);

        HtCheSwapHandler htCheSwapHandler =
                (HtCheSwapHandler) EasyMock.createMockBuilder(HtCheSwapHandler.class)
                                           .createMock();

        Assert.assertFalse(htCheSwapHandler.isN4InitiatedCancelInProgressForCheSwap(cheSwapMoveWithNoIntendedChe));

        EasyMock.verify(cheSwapMoveWithNoIntendedChe);
    }

    private static final Long CHE_POOL_GKEY = 100L;

    /**
     * Every getter is stubbed with anyTimes, so the handler may read any field any number of
     * times, and a null argument leaves that field null. The mock is replayed before it is
     * returned, so a call to any unstubbed method throws.
     */
    private static IHtCheSwap createCheSwap(Long inFromCheOldWaGkey,
                                            Long inFromCheNewWaGkey,
                                            Long inToCheOldWaGkey,
                                            Long inToCheNewWaGkey,
                                            Long inRelatedWiGkey) {
        IHtCheSwap cheSwap = EasyMock.createMock(IHtCheSwap.class);
        EasyMock.expect(cheSwap.getFromCheOldWaGkey()).andReturn(inFromCheOldWaGkey).anyTimes();
        EasyMock.expect(cheSwap.getFromCheNewWaGkey()).andReturn(inFromCheNewWaGkey).anyTimes();
        EasyMock.expect(cheSwap.getToCheOldWaGkey()).andReturn(inToCheOldWaGkey).anyTimes();
        EasyMock.expect(cheSwap.getToCheNewWaGkey()).andReturn(inToCheNewWaGkey).anyTimes();
        EasyMock.expect(cheSwap.getRelatedWiGkey()).andReturn(inRelatedWiGkey).anyTimes();
        EasyMock.replay(cheSwap);
        return cheSwap;
    }

    /**
     * Unlike the other helpers, this one does not replay its mock, so callers must do it. The
     * nested CHE mocks from createHtChe are already replayed, and the move kind is VeslLoad for
     * every move.
     */
    private static IHtCandidateMove createCandidateMove(@NotNull Long inWiGkey,
                                                        @Nullable Long inItvWaGkey,
                                                        boolean inIsAbortedOrRejected,
                                                        @Nullable Long inIntendedCheGkey,
                                                        @Nullable Long inAssignedCheGkey) {

        IHtCandidateMove move = EasyMock.createMock(IHtCandidateMove.class);
        EasyMock.expect(move.getWiItvWorkAssignmentGkey()).andReturn(inItvWaGkey).anyTimes();
        EasyMock.expect(move.getWiEffectiveMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();
        EasyMock.expect(move.getWiGkey()).andReturn(inWiGkey).anyTimes();

        EasyMock.expect(move.isWiItvWorkAssignmentAbortedOrRejected()).andReturn(inIsAbortedOrRejected).anyTimes();

        // A null gkey yields a null CHE rather than a CHE mock holding a null gkey, so the handler
        // sees the CHE as absent.
        if (inIntendedCheGkey != null) {
            EasyMock.expect(move.getIntendedChe()).andReturn(createHtChe(inIntendedCheGkey)).anyTimes();
        } else {
            EasyMock.expect(move.getIntendedChe()).andReturn(null).anyTimes();
        }

        if (inAssignedCheGkey != null) {
            EasyMock.expect(move.getAssignedChe()).andReturn(createHtChe(inAssignedCheGkey)).anyTimes();
        } else {
            EasyMock.expect(move.getAssignedChe()).andReturn(null).anyTimes();
        }

        return move;
    }

    /**
     * Returns a replayed CHE mock whose only stubbed method is getCheGkey.
     */
    protected static IHtChe createHtChe(@NotNull Long inCheGkey) {
        IHtChe htChe = EasyMock.createMock(IHtChe.class);
        EasyMock.expect(htChe.getCheGkey()).andReturn(inCheGkey).anyTimes();
        EasyMock.replay(htChe);
        return htChe;
    }
}
