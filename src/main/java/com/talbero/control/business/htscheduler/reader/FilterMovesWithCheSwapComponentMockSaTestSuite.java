/*
 * Exercises FilterMovesWithCheSwapComponent through EasyMock partial mocks. Each test builds a
 * scheduler model, either a real HtSchedulerModel or a mock, stores it in a
 * HtSchedulerDataProviderContext under SCHEDULER_MODEL and attaches that context to a component
 * with selected methods mocked. The shouldRun tests vary the ready moves and the swap flag, the
 * collect test injects a mocked HtCheSwapHandler through getCheSwapHandler, and the filter and
 * execution tests capture what is passed to removeAcceptedMove. Every test replays its mocks
 * before calling the component and verifies them afterwards, so a missing or unexpected call fails
 * the test.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.HtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.Collection;
import java.util.Date;

import org.easymock.Capture;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * A test class for {@link FilterMovesWithCheSwapComponent}.
 */
public class FilterMovesWithCheSwapComponentMockSaTestSuite {
    @Test
    public void testShouldRunWithNoMoves() {
        // A CHE is added but no work instructions, so the ready-move collection stays empty and
        // shouldRun must return false.
        final IHtSchedulerModel model = new HtSchedulerModel(CHE_POOL_GKEY, new Date());
        // The CHE mock has no expectations, so replaying and verifying it checks that shouldRun
        // never calls into the CHE itself.
        final IHtChe che = createMock(HtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();

        // Only isItvLoadSwapAtWatersideEnabled is mocked, so shouldRun runs its real code against
        // the model placed in the context below.
        FilterMovesWithCheSwapComponent component = createMockBuilder(FilterMovesWithCheSwapComponent.class)
                .addMockedMethod("isItvLoadSwapAtWatersideEnabled")
                .createMock();
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        component.setContext(context);

        // anyTimes is needed because the empty move list makes the negated OR false, and the &&
        // short-circuits, so the flag may never be read; a plain once expectation would then fail
        // verify.
        expect(component.isItvLoadSwapAtWatersideEnabled()).andReturn(Boolean.TRUE).anyTimes();

        replay(component, che);
        Assert.assertFalse(component.shouldRun());
        verify(component, che);
    }

    @Test
    public void testShouldRunWithSwapNotEnabled() {
        final IHtSchedulerModel model = new HtSchedulerModel(CHE_POOL_GKEY, new Date());
        final IHtChe che = createMock(HtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        final IHtCandidateMove move = createMock(IHtCandidateMove.class);
        // With both lists non-empty, the swap flag alone decides the result.
        model.addWisReadyForScheduling(ImmutableMultimap.<Long, IHtCandidateMove>of(1L,move));
        final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();

        FilterMovesWithCheSwapComponent component = createMockBuilder(FilterMovesWithCheSwapComponent.class)
                .addMockedMethod("isItvLoadSwapAtWatersideEnabled")
                .createMock();
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        component.setContext(context);

        // No anyTimes here: with both lists filled, shouldRun always evaluates the flag, so
        // exactly one call is expected.
        expect(component.isItvLoadSwapAtWatersideEnabled()).andReturn(Boolean.FALSE);

        replay(component, che);
        Assert.assertFalse(component.shouldRun());
        verify(component, che);
    }

    @Test
    public void testShouldRun() {
        final IHtSchedulerModel model = new HtSchedulerModel(CHE_POOL_GKEY, new Date());
        final IHtChe che = createMock(HtChe.class);
        model.addChesReadyForScheduling(ImmutableList.of(che));
        final IHtCandidateMove move = createMock(IHtCandidateMove.class);
        model.addWisReadyForScheduling(ImmutableMultimap.<Long, IHtCandidateMove>of(1L,move));
        final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();

        FilterMovesWithCheSwapComponent component = createMockBuilder(FilterMovesWithCheSwapComponent.class)
                .addMockedMethod("isItvLoadSwapAtWatersideEnabled")
                .createMock();
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        component.setContext(context);

        expect(component.isItvLoadSwapAtWatersideEnabled()).andReturn(Boolean.TRUE);

        replay(component, che);
        // Non-empty moves, non-empty CHEs and an enabled flag are the only combination that yields
        // true.
        Assert.assertTrue(component.shouldRun());
        verify(component, che);
    }

    @Test
    public void testCollectMovesWithActiveCheSwap() {
        final IHtSchedulerModel model = new HtSchedulerModel(CHE_POOL_GKEY, new Date());
        final IHtCandidateMove move1 = createMock(IHtCandidateMove.class);
        // The gkey stubs use anyTimes because the mocked swap check never reads them; they only
        // keep a stray call from failing the test.
        expect(move1.getWiItvWorkAssignmentGkey()).andReturn(10L).anyTimes();
        final IHtCandidateMove move2 = createMock(IHtCandidateMove.class);
        expect(move2.getWiItvWorkAssignmentGkey()).andReturn(20L).anyTimes();
        model.addWisReadyForScheduling(ImmutableMultimap.<Long, IHtCandidateMove>of(1L,move1,2L,move2));

        // Built without a constructor, so EasyMock skips HtCheSwapHandler's constructor and its
        // init, and no data accessor or active-swap lookup is needed.
        HtCheSwapHandler swapHandler = createMockBuilder(HtCheSwapHandler.class)
                .addMockedMethod("checkIfMoveIsPartOfActiveCheSwap")
                .createMock();
        // move1 is reported as part of an active swap and move2 is not, so only move1 should
        // survive the filter.
        expect(swapHandler.checkIfMoveIsPartOfActiveCheSwap(move1)).andReturn(Boolean.TRUE);
        expect(swapHandler.checkIfMoveIsPartOfActiveCheSwap(move2)).andReturn(Boolean.FALSE);

        final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();

        FilterMovesWithCheSwapComponent component = createMockBuilder(FilterMovesWithCheSwapComponent.class)
                .addMockedMethod("getCheSwapHandler")
                .createMock();
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        component.setContext(context);

        // times(1) pins the handler to one creation per collect call, not one per move.
        expect(component.getCheSwapHandler()).andReturn(swapHandler).times(1);

        replay(component, swapHandler, move1, move2);
        final Collection<IHtCandidateMove> movesWithCheSwap = component.collectMovesWithActiveCheSwap();
        // Two ready moves go in and one comes out: move1 passes the check and move2 is dropped.
        Assert.assertEquals(1, movesWithCheSwap.size());
        Assert.assertTrue(movesWithCheSwap.contains(move1));

        verify(component, swapHandler, move1, move2);
    }

    @Test
    public void testFilterMovesWithActiveCheSwapPlan() {
        final IHtCandidateMove move1 = createMock(IHtCandidateMove.class);
        final Capture<IHtCandidateMove> moveToRemoveCapture = new Capture<>();
        final Capture<String> reasonCapture = new Capture<>();

        // A mocked model lets the test capture the removal call instead of depending on
        // HtSchedulerModel's internals.
        final IHtSchedulerModel model = createMock(IHtSchedulerModel.class);
        // Calling the void method while recording registers one expected call; the captures keep
        // the move and reason that the component actually passes.
        model.removeAcceptedMove(capture(moveToRemoveCapture), capture(reasonCapture));
        expectLastCall();

        final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();

        FilterMovesWithCheSwapComponent component = createMockBuilder(FilterMovesWithCheSwapComponent.class)
                .addMockedMethod(METHOD_COLLECT_MOVES_WITH_ACTIVE_CHE_SWAP)
                .addMockedMethod("getModel")
                .createMock();
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        component.setContext(context);

        // The collect step is stubbed to a single move, so filterMovesWithActiveCheSwapPlan must
        // make exactly one removal.
        expect(component.collectMovesWithActiveCheSwap()).andReturn(ImmutableList.of(move1));
        expect(component.getModel()).andReturn(model).anyTimes();

        replay(component, move1, model);
        component.filterMovesWithActiveCheSwapPlan();
        Assert.assertEquals(move1, moveToRemoveCapture.getValue());
        // The reason text must match the literal in the component exactly; changing that string
        // breaks this assertion.
        Assert.assertEquals("it has active CheSwap", reasonCapture.getValue());

        verify(component, move1, model);
    }

    /**
     * Runs doRun end to end with only the handler factory and getModel mocked, so the real collect
     * and filter steps run together; shouldRun is bypassed by calling doRun directly.
     */
    @Test
    public void testComponentExecution() {
        final IHtCandidateMove move1 = createMock(IHtCandidateMove.class);
        expect(move1.getWiItvWorkAssignmentGkey()).andReturn(10L).anyTimes();
        final IHtCandidateMove move2 = createMock(IHtCandidateMove.class);
        expect(move2.getWiItvWorkAssignmentGkey()).andReturn(20L).anyTimes();

        final Capture<IHtCandidateMove> moveToRemoveCapture = new Capture<>();
        final Capture<String> reasonCapture = new Capture<>();

        final IHtSchedulerModel model = createMock(IHtSchedulerModel.class);
        // Expected once, because collectMovesWithActiveCheSwap reads the ready moves a single time
        // and filtering uses the collected list.
        expect(model.getWiReadyForScheduling()).andReturn(ImmutableMultimap.of(1L, move1, 2L, move2));
        model.removeAcceptedMove(capture(moveToRemoveCapture), capture(reasonCapture));
        expectLastCall();

        HtCheSwapHandler swapHandler = createMockBuilder(HtCheSwapHandler.class)
                .addMockedMethod("checkIfMoveIsPartOfActiveCheSwap")
                .createMock();
        expect(swapHandler.checkIfMoveIsPartOfActiveCheSwap(move1)).andReturn(Boolean.TRUE);
        expect(swapHandler.checkIfMoveIsPartOfActiveCheSwap(move2)).andReturn(Boolean.FALSE);

        final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();

        FilterMovesWithCheSwapComponent component = createMockBuilder(FilterMovesWithCheSwapComponent.class)
                .addMockedMethod("getCheSwapHandler")
                .addMockedMethod("getModel")
                .createMock();
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        component.setContext(context);

        expect(component.getCheSwapHandler()).andReturn(swapHandler).times(1);
        expect(component.getModel()).andReturn(model).anyTimes();

        replay(swapHandler, component, model, move1, move2);
        component.doRun();
        // Only move1 is removed; a second removal call would exceed the single recorded
        // expectation and fail verify.
        Assert.assertEquals(move1, moveToRemoveCapture.getValue());
        Assert.assertEquals("it has active CheSwap", reasonCapture.getValue());

        verify(swapHandler, component, model, move1, move2);
    }

    /**
     * Used only as the pool gkey for the HtSchedulerModel constructor.
     */
    private static final Long CHE_POOL_GKEY = 100L;
    /**
     * addMockedMethod matches by name string, so renaming collectMovesWithActiveCheSwap in the
     * component requires updating this constant.
     */
    private static final String METHOD_COLLECT_MOVES_WITH_ACTIVE_CHE_SWAP = "collectMovesWithActiveCheSwap";
}
