/*
 * Tests RtgReadyToExecuteComponent with EasyMock and against the database through the harness. The
 * mock tests give a context three candidate moves: one excluded, one included that fails the
 * check, and one included that passes. Each test runs a single marking method and expects
 * setReadyToExecute(true) on the passing move only. A further test checks that the system
 * sequencer config contains the component. The last test confirms that, after a real data provider
 * run, both an outbound move with its truck arrived and an intrastack move are ready to execute.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;

import java.util.Arrays;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgReadyToExecuteComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testMarkIntrastackMoves() {
		// createMock gives strict-call mocks, so any call that was not recorded fails the test.
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		IRtgCandidateMove moveC = EasyMock.createMock("moveC", IRtgCandidateMove.class);
		IRtgDataProviderContext context = EasyMock.createMock(IRtgDataProviderContext.class);

		// moveA is excluded, so no isIntrastack call is recorded for it, and asking it would fail
		// the test.
		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED);
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
		// moveB is included but not intrastack, so no setReadyToExecute call is expected on it.
		EasyMock.expect(moveB.isIntrastack()).andReturn(false);
		EasyMock.expect(moveC.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
		EasyMock.expect(moveC.isIntrastack()).andReturn(true);

		// Records the void setReadyToExecute(true) call on moveC as the only marking this test
		// expects.
		moveC.setReadyToExecute(true);
		EasyMock.expectLastCall();

		// The context gives all three moves, and the component picks the included ones through
		// their getState answers.
		EasyMock.expect(context.getCandidateMoves()).andReturn(Arrays.asList(moveA, moveB, moveC));

		EasyMock.replay(moveA, moveB, moveC, context);

		RtgReadyToExecuteComponent component = new RtgReadyToExecuteComponent();
		component.setContext(context);
		// Only markIntrastackMoves runs, not doRun, so no isTruckReadyForTransfer call happens and
		// none is recorded.
		component.markIntrastackMoves();

		// verify fails if any recorded call, such as moveC's setReadyToExecute, did not happen.
		EasyMock.verify(moveA, moveB, moveC, context);
	}

	@Test
	public void testMarkTruckReadyMoves() {
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		IRtgCandidateMove moveB = EasyMock.createMock("moveB", IRtgCandidateMove.class);
		IRtgCandidateMove moveC = EasyMock.createMock("moveC", IRtgCandidateMove.class);
		IRtgDataProviderContext context = EasyMock.createMock(IRtgDataProviderContext.class);

		EasyMock.expect(moveA.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED);
		EasyMock.expect(moveB.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
		EasyMock.expect(moveB.isTruckReadyForTransfer()).andReturn(false);
		EasyMock.expect(moveC.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
		EasyMock.expect(moveC.isTruckReadyForTransfer()).andReturn(true);

		moveC.setReadyToExecute(true);
		EasyMock.expectLastCall();

		EasyMock.expect(context.getCandidateMoves()).andReturn(Arrays.asList(moveA, moveB, moveC));

		EasyMock.replay(moveA, moveB, moveC, context);

		RtgReadyToExecuteComponent component = new RtgReadyToExecuteComponent();
		component.setContext(context);
		// Only markTruckReadyMoves runs, so isIntrastack is never called on these mocks.
		component.markTruckReadyMoves();

		EasyMock.verify(moveA, moveB, moveC, context);
	}

	@Test
	public void testComponentIsPresent() {
		// Checks that the system sequencer config includes this component, so doRun takes part in
		// a real run.
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(RtgReadyToExecuteComponent.class));
	}

	@Test
	public void testWithL2Database() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		// The truck is recorded as arrived at the move's destination T1(1,1,1), which should make
		// this move pass the truck-ready check.
		modelBuilder.createOutboundMove().
				from(modelBuilder.coordinate("A1", 1, 1, 1)).
				to(modelBuilder.coordinate("T1", 1, 1, 1)).
				withTruckArrivedAt(modelBuilder.coordinate("T1", 1, 1, 1));

		// This intrastack move should be marked through the intrastack check rather than the truck
		// check.
		modelBuilder.createIntrastackMove().
				from(modelBuilder.coordinate("A1", 2, 1, 1)).
				to(modelBuilder.coordinate("A1", 2, 2, 1));
		
		harness().writeModel(modelBuilder);

		IRtgModel rtgModel = runRtgSequencerDataProvider(modelBuilder.getLaneName());
		// Both moves must survive the data provider run before their ready flags are checked.
		Assert.assertEquals("unexpected number of moves", 2, rtgModel.getMoves().size());
		for (IRtgMove move : rtgModel.getMoves()) {
			Assert.assertTrue("should be readyToExecute", move.isReadyToExecute());
		}
	}
}
