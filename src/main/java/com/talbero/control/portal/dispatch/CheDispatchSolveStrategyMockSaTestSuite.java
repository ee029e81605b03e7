/*
 * Checks how AbstractCheDispatchSolveStrategy combines the decisions of several ASC dispatch
 * evaluators into one. Each check builds a partial mock of the strategy in which only the
 * evaluators getter is mocked. That getter returns nice-mock evaluators with fixed decisions. The
 * check then calls the real evaluateAscDispatchDecision and compares its result with the expected
 * decision.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.dispatch.AscDispatchDecisionType;
import com.talbero.control.business.dispatch.IAscDispatchDecisionEvaluator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.easymock.EasyMock;

/**
 * Easymock supplementary tests for {@link AbstractCheDispatchSolveStrategy} methods.
 */
public class CheDispatchSolveStrategyMockSaTestSuite extends TestCase {

    /**
     * Test the phase of the final ASC dispatch decision evaluation.
     *
     * @throws NoSuchMethodException if the evaluators getter is not declared
     */
    @SuppressWarnings("unchecked")
    public void testEvaluateAscDispatchDecision() throws NoSuchMethodException {
        // The cases expect the strongest decision to win whatever its position:
        // STOP_ALL_DISPATCHES_FOR_THE_ASC over PROCEED_NEXT_MOVE_IN_SEQUENCE over
        // CONTINUE_WITH_CURRENT_DISPATCH. For example, [CONTINUE, PROCEED, STOP] gives STOP,
        // [CONTINUE, PROCEED] gives PROCEED, and three CONTINUE give CONTINUE.
        checkEvaluateAscDispatchDecision(Arrays.asList(AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH,
                AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE),
                AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE);
        checkEvaluateAscDispatchDecision(Arrays.asList(AscDispatchDecisionType.STOP_ALL_DISPATCHES_FOR_THE_ASC,
                AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE),
                AscDispatchDecisionType.STOP_ALL_DISPATCHES_FOR_THE_ASC);
        checkEvaluateAscDispatchDecision(Arrays.asList(AscDispatchDecisionType.STOP_ALL_DISPATCHES_FOR_THE_ASC,
                AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH, AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE),
                AscDispatchDecisionType.STOP_ALL_DISPATCHES_FOR_THE_ASC);
        checkEvaluateAscDispatchDecision(Arrays.asList(AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH,
                AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH, AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH),
                AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH);
        checkEvaluateAscDispatchDecision(Arrays.asList(AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH,
                AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE, AscDispatchDecisionType.STOP_ALL_DISPATCHES_FOR_THE_ASC),
                AscDispatchDecisionType.STOP_ALL_DISPATCHES_FOR_THE_ASC);
    }

    /**
     * Verify the final decision evaluation.
     *
     * @param inEvaluatorDecisions current list of all decisions received from the evaluators
     * @param inExpectedFinalDecision expected decision to be returned as the result of the evaluation
     * @throws NoSuchMethodException if the evaluators getter is not declared
     */
    private void checkEvaluateAscDispatchDecision(final List<AscDispatchDecisionType> inEvaluatorDecisions,
                                                  final AscDispatchDecisionType inExpectedFinalDecision) throws NoSuchMethodException {
        // The getter is looked up by reflection with its AscMove parameter and throws
        // NoSuchMethodException if that signature is not declared on the abstract class itself.
        // Passing the Method object lets the builder mock exactly that method.
        Method getEvaluatorsMethod = AbstractCheDispatchSolveStrategy.class
                .getDeclaredMethod("getAscDispatchDecisionEvaluators", new Class[] { AscMove.class });
        AbstractCheDispatchSolveStrategy solveStrategy = EasyMock.createMockBuilder(AbstractCheDispatchSolveStrategy.class).addMockedMethod(
                getEvaluatorsMethod).createMock();
        AscMove move = EasyMock.createNiceMock(AscMove.class);
        final List<IAscDispatchDecisionEvaluator> evaluators = new ArrayList<>();
        // One evaluator per listed decision, kept in list order, each expected to return its
        // decision from evaluate once.
        inEvaluatorDecisions.forEach(type -> {
            IAscDispatchDecisionEvaluator evaluator = EasyMock.createNiceMock(IAscDispatchDecisionEvaluator.class);
            EasyMock.expect(evaluator.evaluate()).andReturn(type);
            evaluators.add(evaluator);
        });

        EasyMock.expect(solveStrategy.getAscDispatchDecisionEvaluators(move)).andReturn(evaluators);

        // The strategy, the move and every evaluator are switched to replay before the real method
        // runs, so the recorded decisions are returned when it calls them.
        EasyMock.replay(solveStrategy, move);
        EasyMock.replay(evaluators.toArray());

        assertEquals(inExpectedFinalDecision, solveStrategy.evaluateAscDispatchDecision(move));
    }
}
