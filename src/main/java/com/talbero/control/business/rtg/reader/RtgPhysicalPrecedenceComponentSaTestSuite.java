/*
 * Checks how the physical precedence component links two candidate moves by stacking and overstow
 * rules. Each test stubs two EasyMock moves with a fixed state and fixed coordinates, hands them
 * to createComponent, runs one constraint builder and reads the PrecedenceModel back from the
 * component. The mocks must be replayed before the component runs, because a mock still in record
 * state records calls instead of answering them. The state cases show that BLOCKED moves still
 * take part, while one EXCLUDED move removes every relation the pair would otherwise produce.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Arrays;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Integration tests for {@link RtgPhysicalPrecedenceComponent}.
 */
public class RtgPhysicalPrecedenceComponentSaTestSuite extends BaseN4Test {

	@Test
	public void testStackConstraints() {
		// The builder is used only to make coordinates; no model is written, so these tests touch
		// no persisted yard data.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		// moveA shares the first three coordinate arguments with moveB but has 2 instead of 1 as
		// the last, placing its container directly over moveB's.
		EasyMock.expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 2)).anyTimes();
		// containsKey is stubbed for any TypedKey with anyTimes so the stack builder may query the
		// move as often as it likes; every such query answers false.
		EasyMock.expect(moveA.containsKey((TypedKey) EasyMock.anyObject())).andReturn(false).anyTimes();
		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();
		EasyMock.expect(moveB.containsKey((TypedKey) EasyMock.anyObject())).andReturn(false).anyTimes();

		EasyMock.replay(moveA, moveB);

		// createComponent gives the component a fresh context holding both moves and an empty
		// precedence model, so any relation found afterwards came from this one call.
		RtgPhysicalPrecedenceComponent component = createComponent(moveA, moveB);

		component.createStackConstraints();

		PrecedenceModel<IRtgCandidateMove> precedence;

		precedence = (PrecedenceModel<IRtgCandidateMove>)component.findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);

		// The relation runs from the upper move A to the lower move B, in that argument order,
		// under the STACKED_ON_TOP label.
		Assert.assertTrue(precedence.hasDirectRelation(moveA, moveB, "STACKED_ON_TOP"));

		// Every expectation uses anyTimes, so verify cannot fail for a stub left uncalled;
		// unexpected calls would already have thrown during the run.
		EasyMock.verify(moveA, moveB);
	}

	@Test
	public void testStackConstraintsIncludesBlockedMoves() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		// moveA is BLOCKED yet the STACKED_ON_TOP relation is still expected, so the stack builder
		// must consider blocked moves as well as included ones.
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.BLOCKED).anyTimes();
		EasyMock.expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 2)).anyTimes();
		EasyMock.expect(moveA.containsKey((TypedKey) EasyMock.anyObject())).andReturn(false).anyTimes();
		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();
		EasyMock.expect(moveB.containsKey((TypedKey) EasyMock.anyObject())).andReturn(false).anyTimes();

		EasyMock.replay(moveA, moveB);

		RtgPhysicalPrecedenceComponent component = createComponent(moveA, moveB);

		component.createStackConstraints();

		PrecedenceModel<IRtgCandidateMove> precedence;

		precedence = (PrecedenceModel<IRtgCandidateMove>)component.findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);

		Assert.assertTrue(precedence.hasDirectRelation(moveA, moveB, "STACKED_ON_TOP"));

		EasyMock.verify(moveA, moveB);
	}

	@Test
	public void testStackConstraintsIgnoreExcludedMoves() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 2)).anyTimes();
		EasyMock.expect(moveA.containsKey((TypedKey) EasyMock.anyObject())).andReturn(false).anyTimes();
		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		// With the lower move EXCLUDED no relation is created at all, not even one involving the
		// still included moveA.
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();
		EasyMock.expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();
		EasyMock.expect(moveB.containsKey((TypedKey) EasyMock.anyObject())).andReturn(false).anyTimes();

		EasyMock.replay(moveA, moveB);

		RtgPhysicalPrecedenceComponent component = createComponent(moveA, moveB);

		component.createStackConstraints();

		PrecedenceModel<IRtgCandidateMove> precedence;

		precedence = (PrecedenceModel<IRtgCandidateMove>)component.findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);

		Assert.assertTrue("expecting no precedence relations", precedence.getAllRelations().isEmpty());

		EasyMock.verify(moveA, moveB);
	}

	@Test
	public void testOverstowConstraint() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// No containsKey stub is set on these mocks, so if createOverstowConstraints called it,
		// the mock would throw on that unexpected call and fail the test.
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();
		// moveA ends at exactly the coordinate where moveB starts, (A1, 5, 1, 1), which the
		// comment below reads as placing a container on top of moveB's.
		EasyMock.expect(moveA.getEndCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();
		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();
		// moveB leaves A1 for T1, making it the outbound move that has to go first.
		EasyMock.expect(moveB.getEndCoordinate()).andReturn(builder.coordinate("T1", 5, 1, 1)).anyTimes();

		EasyMock.replay(moveA, moveB);

		RtgPhysicalPrecedenceComponent component = createComponent(moveA, moveB);

		// Only the overstow builder runs here; the stack builder is not called, so no
		// STACKED_ON_TOP relation can mix into the result.
		component.createOverstowConstraints();

		PrecedenceModel<IRtgCandidateMove> precedence;

		precedence = (PrecedenceModel<IRtgCandidateMove>)component.findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);

		// moveA is a move that arrives at row 5; moveB is an outbound
		// move of the bottom container of the stack at row 5; so moveB
		// needs to depart before moveA places a container on top of it
		Assert.assertTrue(precedence.hasDirectRelation(moveB, moveA, "NO_OVERSTOW"));

		EasyMock.verify(moveA, moveB);
	}

	@Test
	public void testOverstowConstraintIncludesBlockedMoves() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();
		EasyMock.expect(moveA.getEndCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();
		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		// BLOCKED on the departing move does not stop the NO_OVERSTOW relation from being created.
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.BLOCKED).anyTimes();
		EasyMock.expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();
		EasyMock.expect(moveB.getEndCoordinate()).andReturn(builder.coordinate("T1", 5, 1, 1)).anyTimes();

		EasyMock.replay(moveA, moveB);

		RtgPhysicalPrecedenceComponent component = createComponent(moveA, moveB);

		component.createOverstowConstraints();

		PrecedenceModel<IRtgCandidateMove> precedence;

		precedence = (PrecedenceModel<IRtgCandidateMove>)component.findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);

		// moveA is a move that arrives at row 5; moveB is an outbound
		// move of the bottom container of the stack at row 5; so moveB
		// needs to depart before moveA places a container on top of it
		Assert.assertTrue(precedence.hasDirectRelation(moveB, moveA, "NO_OVERSTOW"));

		EasyMock.verify(moveA, moveB);
	}

	@Test
	public void tetsOverstowConstraintIgnoreExcludedMoves() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();
		EasyMock.expect(moveA.getEndCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();
		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		// An EXCLUDED departing move leaves the model empty, matching the stack case.
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();
		EasyMock.expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();
		EasyMock.expect(moveB.getEndCoordinate()).andReturn(builder.coordinate("T1", 5, 1, 1)).anyTimes();

		EasyMock.replay(moveA, moveB);

		RtgPhysicalPrecedenceComponent component = createComponent(moveA, moveB);

		component.createOverstowConstraints();

		PrecedenceModel<IRtgCandidateMove> precedence;

		precedence = (PrecedenceModel<IRtgCandidateMove>)component.findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);

		Assert.assertTrue("expecting no precedence relations", precedence.getAllRelations().isEmpty());

		EasyMock.verify(moveA, moveB);
	}

	/**
	 * Builds a component around a new BasicRtgDataProviderContext that holds the given moves and
	 * an empty PrecedenceModel under PRECEDENCE_MODEL. The _context field is set directly, which
	 * works because the test shares the component's package. No other setup runs, so only the
	 * builder methods a test calls are exercised.
	 */
	RtgPhysicalPrecedenceComponent createComponent(IRtgCandidateMove ... inMoves) {
		PrecedenceModel<IRtgCandidateMove> precedenceModel;
		precedenceModel = new PrecedenceModel<IRtgCandidateMove>();

		BasicRtgDataProviderContext context;
		context = new BasicRtgDataProviderContext();
		context.getCandidateMoves().addAll(Arrays.asList(inMoves));
		context.putValue(IRtgDataProviderContext.PRECEDENCE_MODEL, precedenceModel);

		RtgPhysicalPrecedenceComponent component;
		component = new RtgPhysicalPrecedenceComponent();
		component._context = context;

		return component;
	}
}
