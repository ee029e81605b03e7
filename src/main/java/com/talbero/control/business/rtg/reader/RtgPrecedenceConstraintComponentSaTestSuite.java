/*
 * Unit tests for RtgPrecedenceConstraintComponent, driving its propagatePrecedence,
 * excludeUnnecessaryRehandles and doRun methods against candidate moves that are mostly EasyMock
 * mocks. Each test records the state reads and state changes it expects on the mocks, replays
 * them, builds a component through one of the two createBlockedMoveComponent helpers, runs one
 * component method, and then calls verify so that a missing expected call fails the test. A call
 * with no recorded expectation fails as soon as it is made. Precedence tests link moves through a
 * PrecedenceModel handed to the component, while rehandle tests rely only on each move's state,
 * purpose and start coordinate.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.framework.util.internationalization.UserMessage;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class RtgPrecedenceConstraintComponentSaTestSuite extends BaseN4Test {
    /**
     * Blocking a predecessor must block its included successor: moveA precedes moveB and is
     * BLOCKED, so the component is expected to read moveB's state and call setStateBlocked on it
     * exactly once.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Test
    public void testPropagateBlockedMovesSimpleCase() {
        IRtgCandidateMove moveA = createMock("moveA", IRtgCandidateMove.class);
        expect(moveA.getState()).andReturn(IRtgCandidateMove.State.BLOCKED).anyTimes();

        IRtgCandidateMove moveB = createMock("moveB", IRtgCandidateMove.class);
        // times(2) both requires two reads and caps them; the mock keeps answering INCLUDED even
        // after being blocked, so a third read by the component would be an unexpected call and
        // fail the test.
        expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).times(2);

        // The level and message are matched with anyObject, so only the call and its count are
        // checked; the casts give the matchers the parameter types.
        moveB.setStateBlocked((Level) anyObject(), (UserMessage) anyObject());
        expectLastCall().once();

        // replay switches the mocks from recording to checking, so every expectation above must be
        // set before this line.
        replay(moveA, moveB);

        PrecedenceModel<IRtgCandidateMove> precedence = new PrecedenceModel<>();
        // Predecessor comes first and successor second, matching the direction the block travels
        // here, from moveA to moveB.
        precedence.addPrecedenceRelation(moveA, moveB, "relation");

        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(precedence, moveA, moveB);

        // The argument names the state being pushed along precedence relations; in this test only
        // BLOCKED predecessors should spread.
        component.propagatePrecedence(IRtgCandidateMove.State.BLOCKED);

        // verify fails if any once or times(2) expectation was not met, for example if moveB was
        // never blocked.
        verify(moveA, moveB);


    }

    /**
     * Propagation must reach past the first successor: in the chain moveA, moveB, moveC, moveC
     * must be blocked even though the mocked moveB keeps reporting INCLUDED, so reaching moveC
     * cannot depend on re-reading moveB's state.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Test
    public void testPropagateBlockedMovesFindsAllDependentMoves() {
        IRtgCandidateMove moveA = createMock("moveA", IRtgCandidateMove.class);
        expect(moveA.getState()).andReturn(IRtgCandidateMove.State.BLOCKED).anyTimes();

        IRtgCandidateMove moveB = createMock("moveB", IRtgCandidateMove.class);
        expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).times(2);

        moveB.setStateBlocked((Level) anyObject(), (UserMessage) anyObject());
        expectLastCall().once();

        IRtgCandidateMove moveC = createMock("moveC", IRtgCandidateMove.class);
        expect(moveC.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).times(2);

        moveC.setStateBlocked((Level) anyObject(), (UserMessage) anyObject());
        expectLastCall().once();


        replay(moveA, moveB, moveC);

        PrecedenceModel<IRtgCandidateMove> precedence = new PrecedenceModel<>();
        precedence.addPrecedenceRelation(moveA, moveB, "relation");
        // The second relation makes moveC a successor of moveB only, with no direct link to the
        // blocked moveA.
        precedence.addPrecedenceRelation(moveB, moveC, "relation");

        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(precedence, moveA, moveB, moveC);

        component.propagatePrecedence(IRtgCandidateMove.State.BLOCKED);

        verify(moveA, moveB, moveC);
    }

    /**
     * An EXCLUDED successor of a blocked move is left alone; moveB records no setStateBlocked, so
     * any attempt to block it fails the test.
     */
    @Test
    public void testPropagateBlockedMovesIgnoresExcludedMoves() {
        IRtgCandidateMove moveA = createMock("moveA", IRtgCandidateMove.class);
        expect(moveA.getState()).andReturn(IRtgCandidateMove.State.BLOCKED).anyTimes();

        IRtgCandidateMove moveB = createMock("moveB", IRtgCandidateMove.class);
        // anyTimes lets the component read this state as often as it likes, including not at all.
        expect(moveB.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();

        replay(moveA, moveB);

        PrecedenceModel<IRtgCandidateMove> precedence = new PrecedenceModel<>();
        precedence.addPrecedenceRelation(moveA, moveB, "relation");

        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(precedence, moveA, moveB);

        component.propagatePrecedence(IRtgCandidateMove.State.BLOCKED);

        verify(moveA, moveB);
    }

    /**
     * A successor that is already BLOCKED must not be blocked again; no setter is recorded for
     * moveB, so a second block would be an unexpected call.
     */
    @Test
    public void testPropagateBlockedMovesWithTwoBlockedMoves() {
        IRtgCandidateMove moveA = createMock("moveA", IRtgCandidateMove.class);
        expect(moveA.getState()).andReturn(IRtgCandidateMove.State.BLOCKED).anyTimes();

        IRtgCandidateMove moveB = createMock("moveB", IRtgCandidateMove.class);
        expect(moveB.getState()).andReturn(IRtgCandidateMove.State.BLOCKED).anyTimes();

        replay(moveA, moveB);

        PrecedenceModel<IRtgCandidateMove> precedence = new PrecedenceModel<>();
        precedence.addPrecedenceRelation(moveA, moveB, "relation");

        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(precedence, moveA, moveB);

        component.propagatePrecedence(IRtgCandidateMove.State.BLOCKED);

        verify(moveA, moveB);
    }

    /**
     * A single included rehandle with no other candidate moves is excluded, shown by the one
     * expected setStateExcluded call.
     */
    @Test
    public void testExcludeRehandleNoMoves() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        IRtgCandidateMove rehandle = createMock("rehandle", IRtgCandidateMove.class);
        expect(rehandle.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
        expect(rehandle.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).anyTimes();
        // All start coordinates use "A1" from the lane A builder; the tests vary only the numeric
        // arguments to place moves relative to each other.
        expect(rehandle.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 2)).anyTimes();

        rehandle.setStateExcluded((Level) anyObject(), anyString());
        expectLastCall().once();

        replay(rehandle);

        // No precedence model is stored for the rehandle tests, so the moves-only helper is used.
        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(rehandle);

        component.excludeUnnecessaryRehandles();

        verify(rehandle);
    }

    /**
     * The rehandle at (1, 1, 2) is still excluded when the only other move, at (1, 1, 1), is
     * itself EXCLUDED, so that move does not prevent the exclusion.
     */
    @Test
    public void testExcludeRehandleAboveExcludedMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        IRtgCandidateMove rehandle = createMock("rehandle", IRtgCandidateMove.class);
        expect(rehandle.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
        expect(rehandle.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).anyTimes();
        expect(rehandle.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 2)).anyTimes();

        rehandle.setStateExcluded((Level) anyObject(), anyString());
        expectLastCall().once();

        IRtgCandidateMove moveA = createMock("moveA", IRtgCandidateMove.class);
        expect(moveA.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();
        expect(moveA.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).anyTimes();
        expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();

        replay(rehandle, moveA);

        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(rehandle, moveA);

        component.excludeUnnecessaryRehandles();

        verify(rehandle, moveA);
    }

    /**
     * Two included rehandles at (1, 1, 3) and (1, 1, 2) are each expected to be excluded once, so
     * one rehandle does not protect another in the same stack.
     */
    @Test
    public void testExcludeTwoRehandlesInSameStack() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        IRtgCandidateMove rehandleA = createMock("rehandleA", IRtgCandidateMove.class);
        expect(rehandleA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
        expect(rehandleA.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).anyTimes();
        expect(rehandleA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 3)).anyTimes();
        rehandleA.setStateExcluded((Level) anyObject(), anyString());
        expectLastCall().once();

        IRtgCandidateMove rehandleB = createMock("rehandleB", IRtgCandidateMove.class);
        expect(rehandleB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
        expect(rehandleB.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).anyTimes();
        expect(rehandleB.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 2)).anyTimes();
        rehandleB.setStateExcluded((Level) anyObject(), anyString());
        expectLastCall().once();

        replay(rehandleA, rehandleB);

        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(rehandleA, rehandleB);

        component.excludeUnnecessaryRehandles();

        verify(rehandleA, rehandleB);

    }

    /**
     * An EXCLUDED rehandle is skipped: no start coordinate is recorded, so reading it would be an
     * unexpected call, and setStateExcluded is not expected either.
     */
    @Test
    public void testExcludeRehandleDoesNotVisitExcludedRehandles() {
        IRtgCandidateMove rehandle = createMock("rehandle", IRtgCandidateMove.class);
        expect(rehandle.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();
        expect(rehandle.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).anyTimes();

        replay(rehandle);

        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(rehandle);

        component.excludeUnnecessaryRehandles();

        verify(rehandle);
    }

    /**
     * moveB at (2, 1, 1) is INCLUDED but differs from the rehandle at (1, 1, 2) in the first
     * numeric argument, and the rehandle is still excluded, so moveB does not prevent the
     * exclusion.
     */
    @Test
    public void testExcludeRehandlesOnlyLooksAtMovesBelow() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        IRtgCandidateMove rehandleA = createMock("rehandleA", IRtgCandidateMove.class);
        expect(rehandleA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
        expect(rehandleA.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).anyTimes();
        expect(rehandleA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 2)).anyTimes();

        rehandleA.setStateExcluded((Level) anyObject(), anyString());
        expectLastCall().once();

        IRtgCandidateMove moveB = createMock("moveB", IRtgCandidateMove.class);
        expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
        expect(moveB.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).anyTimes();
        expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 2, 1, 1)).anyTimes();

        replay(rehandleA, moveB);

        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(rehandleA, moveB);

        component.excludeUnnecessaryRehandles();

        verify(rehandleA, moveB);
    }

    /**
     * Exclusion spreads like blocking: with moveA EXCLUDED before moveB,
     * propagatePrecedence(EXCLUDED) must call setStateExcluded once on the included moveB.
     */
    @Test
    public void testPropagateExcludedMoves() {
        IRtgCandidateMove moveA = createMock("moveA", IRtgCandidateMove.class);
        expect(moveA.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();

        IRtgCandidateMove moveB = createMock("moveB", IRtgCandidateMove.class);
        expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).times(2);
        // The String cast gives the matcher the type of setStateExcluded's reason argument, unlike
        // the UserMessage taken by setStateBlocked.
        moveB.setStateExcluded((Level) anyObject(), (String) anyObject());
        expectLastCall().once();

        replay(moveA, moveB);

        PrecedenceModel<IRtgCandidateMove> precedence = new PrecedenceModel<>();
        precedence.addPrecedenceRelation(moveA, moveB, "relation");
        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(precedence, moveA, moveB);
        component.propagatePrecedence(IRtgCandidateMove.State.EXCLUDED);

        verify(moveA, moveB);
    }

    /**
     * doRun covers mixed states along the chain moveA BLOCKED, moveB EXCLUDED, moveC INCLUDED. The
     * test expects moveC to end up BLOCKED rather than EXCLUDED, while moveB, which records no
     * setters, must not be changed.
     */
    @Test
    public void testMixedExcludedAndBlockedMoves() {

        IRtgCandidateMove moveA = createMock("moveA", IRtgCandidateMove.class);
        expect(moveA.getState()).andReturn(IRtgCandidateMove.State.BLOCKED).anyTimes();
        expect(moveA.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).anyTimes();

        IRtgCandidateMove moveB = createMock("moveB", IRtgCandidateMove.class);
        expect(moveB.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();
        expect(moveB.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).anyTimes();
        // Intentionally using real class so we can check the state property
        IRtgCandidateMove moveC = new RtgCandidateMove(new BasicRtgMove(CheInstructionTypeEnum.ASC_INTRASTACK));

        // moveC is a real object, so it is left out of replay and verify.
        replay(moveA, moveB);

        PrecedenceModel<IRtgCandidateMove> precedence = new PrecedenceModel<>();
        precedence.addPrecedenceRelation(moveA, moveB, "relation");
        precedence.addPrecedenceRelation(moveB, moveC, "relation");

        RtgPrecedenceConstraintComponent component = createBlockedMoveComponent(precedence, moveA, moveB, moveC);

        component.doRun();

        verify(moveA, moveB);

        // The assertion comes after verify, so a failed mock expectation is reported before a
        // wrong final state.
        Assert.assertTrue(moveC.getState() == IRtgCandidateMove.State.BLOCKED);

    }

    /**
     * Builds a component over a fresh context whose candidate list holds the given moves in
     * argument order; with no arguments the list stays empty.
     */
    protected RtgPrecedenceConstraintComponent createBlockedMoveComponent(IRtgCandidateMove... inMoves) {
        IRtgDataProviderContext context = new BasicRtgDataProviderContext();
        context.getCandidateMoves().addAll(Arrays.asList(inMoves));
        RtgPrecedenceConstraintComponent c = new RtgPrecedenceConstraintComponent();
        // The component's _context field is set directly, which works because the test sits in the
        // component's package.
        c._context = context;
        return c;
    }

    /**
     * Adds a precedence model on top of the moves-only helper. Overloads are picked by the first
     * argument: calls starting with a PrecedenceModel come here, and calls passing only moves go
     * to the varargs helper above. The raw PrecedenceModel parameter accepts the typed models
     * built in the tests.
     */
    protected RtgPrecedenceConstraintComponent createBlockedMoveComponent(PrecedenceModel inModel, IRtgCandidateMove... inMoves) {
        RtgPrecedenceConstraintComponent c =createBlockedMoveComponent(inMoves);
        // putValue stores the model under the PRECEDENCE_MODEL key, which is how the propagation
        // tests hand their relations to the component.
        c.putValue(IRtgDataProviderContext.PRECEDENCE_MODEL, inModel);
        return c;
    }
}
