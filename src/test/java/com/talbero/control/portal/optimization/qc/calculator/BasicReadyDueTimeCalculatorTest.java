/*
 * Builds QC moves on a model builder with EMTs given in seconds from the builder's reference time.
 * It initialises a move time calculator and the ready/due calculator together, through a proxy
 * configuration that answers only getCalculators. Both are registered in one collection, because
 * the ready/due results rest on the 80 s plus 50 s cycle of the move time calculator. Times are
 * read back relative to the reference time, so every expected value is in seconds.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.BasicCalculators;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.lang.reflect.Proxy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Ready and due times of QC moves, as the QC scheduler gets them after initialising its calculators on the model.
 * Cycle times are 80 s laden and 50 s unladen on both trolleys, so one cycle is 130 s.
 */
public class BasicReadyDueTimeCalculatorTest {

    /**
     * There is one builder per test instance, and every move and arrival is placed relative to its
     * reference time.
     */
    private final QcModelBuilder _model = new QcModelBuilder();
    /**
     * Set by init and reused when a test initialises the calculator a second time.
     */
    private IQcSchedulerConfigurationProvider _config;

    /**
     * Moves take optimistic back-to-back starts in EMT order (no EMT last); a move is ready at the earlier and due at
     * the later of its EMT and that start, each shifted by the laden times of the trolleys before the asked one.
     */
    @Test
    public void readyAndDueFollowEmtAndOptimisticSequence() {
        // Made first but with the later EMT, so the order of starts comes from the EMTs, not from
        // the order the moves were added.
        IQcMove late = move(500);
        IQcMove early = move(100);
        // With no EMT set, this move sorts after both timed moves.
        IQcMove noEmt = _model.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        IReadyDueTimeCalculator calculator = init();

        // early goes first with optimistic start 0 and EMT 100, so ready is min(100, 0) = 0 and
        // due is max(100, 0) = 100.
        assertTimes(calculator, QcMoveState.PORTAL, early, 0, 100);
        // late starts one cycle later, at 80 + 50 = 130 s. Ready is min(500, 130) = 130 and due is
        // max(500, 130) = 500.
        assertTimes(calculator, QcMoveState.PORTAL, late, 130, 500);
        // the main trolley starts after the portal's laden time (80 s)
        assertTimes(calculator, QcMoveState.MAIN, late, 130 + 80, 500 + 80);
        // without an EMT: ready at the reference time, due at 10000 s
        assertEquals(_model.getReferenceTime(), calculator.getReadyTime(QcMoveState.PORTAL, noEmt));
        // 10000 s from the reference time is the due time given to a move that has no EMT.
        assertEquals(_model.toAbsoluteTime(10000), calculator.getDueTime(QcMoveState.PORTAL, noEmt));
    }

    /** EMTs within 20 s are ordered by transport arrival where the arrivals are more than 20 s apart. */
    @Test
    public void closeEmtsAreOrderedByArrival() {
        // The EMTs 1000 and 1010 are within 20 s of each other, while the arrivals at 300 and 100
        // are 200 s apart, so arrival decides the order.
        IQcMove laterArrival = move(1000);
        laterArrival.setTransportArrival(_model.addArrival(300, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET));
        IQcMove earlierArrival = move(1010);
        earlierArrival.setTransportArrival(_model.addArrival(100, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET));
        IReadyDueTimeCalculator calculator = init();

        // earlierArrival goes first despite its later EMT: start 0, so ready is min(1010, 0) = 0
        // and due is 1010.
        assertTimes(calculator, QcMoveState.PORTAL, earlierArrival, 0, 1010);
        // laterArrival starts one cycle later, at 130, so ready is 130 and due is max(1000, 130) =
        // 1000.
        assertTimes(calculator, QcMoveState.PORTAL, laterArrival, 130, 1000);
    }

    /** A trolley that is not in the move's flow has no time: the calculator refuses it. */
    @Test
    public void trolleyOutsideFlowIsRefused() {
        // This flow leaves MAIN out, which is the trolley the test asks for.
        IQcMove toPlatform = _model.addMove(QcMoveFlow.LOAD_TO_PLATFORM);
        toPlatform.setEmt(_model.toAbsoluteTime(100));
        IReadyDueTimeCalculator calculator = init();
        try {
            // Only the ready time is asked; the refusal of the due time for MAIN is not checked
            // here.
            calculator.getReadyTime(QcMoveState.MAIN, toPlatform);
            fail("MAIN is not in " + toPlatform.getMoveFlow());
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    /**
     * Initialised again for a later run, the calculator drops the optimistic start of a move whose step on the trolley
     * is now complete: its times on that trolley follow its EMT alone.
     */
    @Test
    public void laterRunForgetsMoveCompletedOnTrolley() {
        // In the first run this move takes start 0 and pushes late's optimistic start to 130.
        move(100);
        IQcMove late = move(500);
        IReadyDueTimeCalculator calculator = init();
        // late moves on to MAIN, so its PORTAL step is complete when the calculator is initialised
        // again on the same model and configuration.
        late.setCurrentMoveState(QcMoveState.MAIN);
        ((IQcCalculator) calculator).init(_model, _config);

        // Without an optimistic start on PORTAL, ready and due both equal the EMT of 500; before
        // the second init they were 130 and 500.
        assertTimes(calculator, QcMoveState.PORTAL, late, 500, 500);
    }

    /**
     * Every helper move goes through the platform, so both the portal and main trolleys are in its
     * flow.
     */
    private IQcMove move(final int inEmt) {
        IQcMove move = _model.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        move.setEmt(_model.toAbsoluteTime(inEmt));
        return move;
    }

    /** Initialises the move-time and the ready/due calculators on the model, as the scheduler's set-up does. */
    private IReadyDueTimeCalculator init() {
        // Both calculators go into one collection, which the proxy configuration hands back to
        // each calculator's init.
        final BasicCalculators<IQcCalculator> calculators = new BasicCalculators<IQcCalculator>();
        calculators.addCalculator(IQcMoveTimeCalculator.NAME_KEY, new BasicQcMoveTimeCalculator(80, 50));
        calculators.addCalculator(IReadyDueTimeCalculator.NAME_KEY, new BasicReadyDueTimeCalculator());
        // Any other configuration method throws, so a test fails loudly if a calculator's init
        // needs more than getCalculators.
        _config = (IQcSchedulerConfigurationProvider) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IQcSchedulerConfigurationProvider.class},
                (inProxy, inMethod, inArgs) -> {
                    if ("getCalculators".equals(inMethod.getName())) {
                        return calculators;
                    }
                    throw new UnsupportedOperationException(inMethod.getName());
                });
        // Every calculator in the collection is initialised with the same model and configuration,
        // not just the one returned.
        for (IQcCalculator calculator : calculators) {
            calculator.init(_model, _config);
        }
        // Looked up by name in the same collection, so the returned instance is the one that was
        // just initialised.
        return calculators.getByName(IReadyDueTimeCalculator.NAME_KEY);
    }

    private void assertTimes(final IReadyDueTimeCalculator inCalculator, final QcMoveState inTrolley, final IQcMove inMove,
                             final int inReady, final int inDue) {
        // Converted to seconds relative to the reference time so the expected values read as
        // offsets. The message names the move if a check fails.
        assertEquals("ready " + inMove, inReady, _model.toRelativeTime(inCalculator.getReadyTime(inTrolley, inMove)));
        assertEquals("due " + inMove, inDue, _model.toRelativeTime(inCalculator.getDueTime(inTrolley, inMove)));
    }
}
