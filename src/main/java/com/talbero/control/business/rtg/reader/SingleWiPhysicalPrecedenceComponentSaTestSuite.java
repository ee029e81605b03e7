/*
 * Checks the overstow pass of SingleWiPhysicalPrecedenceComponent. Each test records two EasyMock
 * candidate moves in lane A and passes them to a component whose context holds an empty
 * PrecedenceModel. It then calls createOverstowConstraints and checks whether a direct NO_OVERSTOW
 * relation with moveB first and moveA second was recorded. The three cases differ only in the
 * moves' purposes and in how one move's coordinates meet the other's.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.singlewi.SingleWiPhysicalPrecedenceComponent;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;

import java.util.Arrays;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class SingleWiPhysicalPrecedenceComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

	@Test
	public void testOverstowConstraint() {
		RtgModelBuilder builder = newBuilderForLaneA();

		// These are default, non-strict mocks. Each recorded getter may be called any number of
		// times, but a call to any other IRtgCandidateMove method fails the test. The overstow
		// pass must therefore work from state, purpose and the two coordinates alone. The mock
		// name shows up in failure messages.
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveA.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).anyTimes();
		// moveA runs from bay 1 to bay 5 in A1, and moveB below starts at that same bay-5
		// coordinate, so moveA's landing spot is moveB's pickup spot.
		EasyMock.expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();
		EasyMock.expect(moveA.getEndCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();

		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveB.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).anyTimes();
		EasyMock.expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();
		EasyMock.expect(moveB.getEndCoordinate()).andReturn(builder.coordinate("A1", 10, 1, 1)).anyTimes();

		// Replay switches both mocks from recording to playback, so it must happen before the
		// component touches them.
		EasyMock.replay(moveA, moveB);

		SingleWiPhysicalPrecedenceComponent component = createComponent(moveA, moveB);
		component.createOverstowConstraints();

		PrecedenceModel<IRtgCandidateMove> precedence = component.findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
		// The argument order matters: the relation is expected with moveB as the first argument
		// and moveA as the second.
		Assert.assertTrue(precedence.hasDirectRelation(moveB, moveA, "NO_OVERSTOW"));

		// Every expectation is anyTimes, so verify cannot fail for a getter that was never called;
		// an unexpected call would already have failed during the run.
		EasyMock.verify(moveA, moveB);
	}

	@Test
	public void testOverstowOntoRehandle() {
		RtgModelBuilder builder = newBuilderForLaneA();

		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveA.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).anyTimes();
		EasyMock.expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();
		EasyMock.expect(moveA.getEndCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();

		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		// moveB is a REHANDLE whose start and end are both the bay-5 coordinate that moveA lands
		// on, and the same relation is still expected as for an ordinary move starting there.
		EasyMock.expect(moveB.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).anyTimes();
		EasyMock.expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();
		EasyMock.expect(moveB.getEndCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();

		EasyMock.replay(moveA, moveB);

		SingleWiPhysicalPrecedenceComponent component = createComponent(moveA, moveB);
		component.createOverstowConstraints();

		PrecedenceModel<IRtgCandidateMove> precedence = component.findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
		Assert.assertTrue(precedence.hasDirectRelation(moveB, moveA, "NO_OVERSTOW"));

		EasyMock.verify(moveA, moveB);
	}

	@Test
	public void testNoOverstowRehandleOnMove() {
		RtgModelBuilder builder = newBuilderForLaneA();

		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveA.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE).anyTimes();
		// moveA is an in-place rehandle at (1, 1, 2), which differs from moveB's start (1, 1, 1)
		// only in the last argument. moveB then leaves bay 1 for bay 5.
		EasyMock.expect(moveA.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 2)).anyTimes();
		EasyMock.expect(moveA.getEndCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 2)).anyTimes();

		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(moveB.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).anyTimes();
		EasyMock.expect(moveB.getStartCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();
		EasyMock.expect(moveB.getEndCoordinate()).andReturn(builder.coordinate("A1", 5, 1, 1)).anyTimes();

		EasyMock.replay(moveA, moveB);

		SingleWiPhysicalPrecedenceComponent component = createComponent(moveA, moveB);
		component.createOverstowConstraints();

		PrecedenceModel<IRtgCandidateMove> precedence = component.findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
		// Here no relation is expected, unlike the previous test, where the rehandle sat at the
		// other move's end coordinate.
		Assert.assertFalse(precedence.hasDirectRelation(moveB, moveA, "NO_OVERSTOW"));

		EasyMock.verify(moveA, moveB);
	}

	/**
	 * Builds a component with nothing but a context. The moves go into the context's candidate
	 * list in argument order, and an empty PrecedenceModel is registered under PRECEDENCE_MODEL,
	 * which the tests read back through findResource after the constraint pass. _context is
	 * assigned directly rather than set up through any other path.
	 */
	SingleWiPhysicalPrecedenceComponent createComponent(IRtgCandidateMove... inMoves) {

		PrecedenceModel<IRtgCandidateMove> precedenceModel = new PrecedenceModel<>();

		BasicRtgDataProviderContext context = new BasicRtgDataProviderContext();
		context.getCandidateMoves().addAll(Arrays.asList(inMoves));
		context.putValue(IRtgDataProviderContext.PRECEDENCE_MODEL, precedenceModel);

		SingleWiPhysicalPrecedenceComponent component = new SingleWiPhysicalPrecedenceComponent();
		component._context = context;
		return component;
	}
}
