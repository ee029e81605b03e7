/*
 * Tests how the RTG sequencer treats an inbound move whose planned slot would sit on an outbound
 * container that has not yet been picked. Most scenario tests follow the same steps: build a
 * lane-A model with one crane covering the whole lane, add moves and a temporarily blocked range,
 * write the model through the harness, register any logger expectation, run the sequencer, and
 * then check the move count, the coordinates and the precedence relations. One test instead drives
 * RtgOverstowDeadlockComponent directly with an EasyMock candidate move. In the other tests the
 * logger expectation is always set before runRtgSequencer, so that messages logged during the run
 * are captured.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.yard.business.layout.BasicCoordinate;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * harness() and runRtgSequencer(...) come from RtgMixin, and _loggers is an inherited member used
 * unqualified; the tests hold no state of their own between them.
 */
public class RtgOverstowDeadlockComponentSaTestSuite extends BaseN4Test
		implements RtgMixin {

	@Test
	public void testNoOverstow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate coord1 = builder.coordinate("A1", 1, 1, 1);
		ICoordinate coord2 = builder.coordinate("A1", 1, 2, 1);
		ICoordinate coordTp = builder.coordinate("T1", 1, 1, 1);

		// This is the baseline: the inbound target coord2 differs from the outbound source coord1
		// in the third argument, so nothing is stacked on the outbound container, no range is
		// blocked and no deadlock message is expected.
		builder.createOutboundMove().withTruckInTransit().from(coord1);
		builder.createInboundMove().withTruckArrivedAt(coordTp).to(coord2);

		harness().writeModel(builder);
		RtgSequencerResults results =
				runRtgSequencer(builder.getLaneName())
						.assertMoveCount(2);

		// move(1) is the inbound move here, because its end is checked against coord2, the inbound
		// destination.
		IRtgMove scheduledMove = results.getMoveForContainer(builder.move(1).getContainerId());
		Assert.assertEquals(coord2, scheduledMove.getEndCoordinate());
	}

	@Test
	public void testInboundMoveWithOneOutboundMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		String outboundContainer = builder.createOutboundMove().withTruckInTransit()
						.from(builder.coordinate("A1", 1, 1, 1)).getContainerId();
		// The inbound destination differs from the outbound source only in the last index, which
		// is the stacking case under test; a truck arrived at T1 makes the inbound truck ready for
		// transfer.
		String inboundContainer = builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 2))
						.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)).getContainerId();
		// Blocking this range removes the nearby slots that the sequencer could otherwise use, so
		// the only free alternative checked below is (1,2,1).
		builder.yard().withTempBlocked(builder.range("A1", 1, 1, 3, 4));

		harness().writeModel(builder);
		// This must be registered before the run so that the warning logged during sequencing
		// satisfies it.
		_loggers.expect(RtgOverstowDeadlockComponent.class).withMessage("possible overstow deadlock");
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
		IRtgMove outboundMove = results.getMoveForContainer(outboundContainer);
		Assert.assertEquals("Unexpected -from- coordinate for outbound move", builder.coordinate("A1", 1, 1, 1), outboundMove.getStartCoordinate());
		IRtgMove inboundMove = results.getMoveForContainer(inboundContainer);
		// The inbound move is redirected from its planned slot (1,1,2) to (1,2,1) and is not left
		// on top of the outbound container.
		Assert.assertEquals("Unexpected -to- coordinate for inbound move", builder.coordinate("A1", 1, 2, 1), inboundMove.getEndCoordinate());

		// No relations are expected, so the conflict is resolved by changing the destination
		// rather than by ordering the outbound move first.
		PrecedenceModel<IRtgMove> precedence = builder.getPrecedenceModel();
		Assert.assertTrue("unexpected precedence relationships",
				precedence.getAllRelations().isEmpty());
	}

	@Test
	public void testInboundMoveWithTwoOutboundMovesDifferentBlocks() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		String outboundContainer1 = builder.createOutboundMove().withTruckInTransit()
						.from(builder.coordinate("A1", 1, 1, 1)).getContainerId();
		// A second outbound move in block A2 leaves the result for block A1 unchanged: the inbound
		// move still ends at (1,2,1), and the move count rises to 3.
		String outboundContainer2 = builder.createOutboundMove().withTruckInTransit()
						.from(builder.coordinate("A2", 2, 1, 1)).getContainerId();
		String inboundContainer = builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 2))
						.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)).getContainerId();
		builder.yard().withTempBlocked(builder.range("A1", 1, 1, 3, 4));

		harness().writeModel(builder);
		_loggers.expect(RtgOverstowDeadlockComponent.class).withMessage("possible overstow deadlock");
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(3);
		IRtgMove outboundMove1 = results.getMoveForContainer(outboundContainer1);
		Assert.assertEquals("Unexpected -from- coordinate for outbound move 1", builder.coordinate("A1", 1, 1, 1), outboundMove1.getStartCoordinate());
		IRtgMove outboundMove2 = results.getMoveForContainer(outboundContainer2);
		Assert.assertEquals("Unexpected -from- coordinate for outbound move 2", builder.coordinate("A2", 2, 1, 1), outboundMove2.getStartCoordinate());
		IRtgMove inboundMove = results.getMoveForContainer(inboundContainer);
		Assert.assertEquals("Unexpected -to- coordinate for inbound move", builder.coordinate("A1", 1, 2, 1), inboundMove.getEndCoordinate());

		PrecedenceModel<IRtgMove> precedence = builder.getPrecedenceModel();
		Assert.assertTrue("unexpected precedence relationships",
				precedence.getAllRelations().isEmpty());
	}

	@Test
	public void testInboundMove40WithOneOutboundMove20() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// A plain container with no move occupies (2,1,1), so the 40-foot inbound target (2,1,2)
		// sits above it, next to the 20-foot outbound container at (1,1,1).
		builder.createContainer(builder.coordinate("A1", 2, 1, 1));
		String outboundContainer = builder.createOutboundMove().withTruckInTransit()
						.from(builder.coordinate("A1", 1, 1, 1)).withLength20().getContainerId();
		String inboundContainer = builder.createInboundMove().to(builder.coordinate("A1", 2, 1, 2))
						.withLength40().withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1)).getContainerId();
		builder.yard().withTempBlocked(builder.range("A1", 1, 1, 3, 4));

		harness().writeModel(builder);
		_loggers.expect(RtgOverstowDeadlockComponent.class).withMessage("possible overstow deadlock");
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
		IRtgMove outboundMove = results.getMoveForContainer(outboundContainer);
		Assert.assertEquals("Unexpected -from- coordinate for outbound move", builder.coordinate("A1", 1, 1, 1), outboundMove.getStartCoordinate());
		IRtgMove inboundMove = results.getMoveForContainer(inboundContainer);
		// The expected destination for the 40-foot move is a BasicCoordinate built from a
		// sub-range of block A1, not a single coordinate from builder.coordinate.
		IBlockRange range = builder.findBlockByName("A1").createSubRange(1, 2, 2, 2, 1, 1);
		ICoordinate expectedCoordinate = new BasicCoordinate(range);
		Assert.assertEquals("Unexpected -to- coordinate for inbound move", expectedCoordinate, inboundMove.getEndCoordinate());

		PrecedenceModel<IRtgMove> precedence = builder.getPrecedenceModel();
		Assert.assertTrue("unexpected precedence relationships",
				precedence.getAllRelations().isEmpty());
	}

	@Test
	public void testInboundMoveWithTwoOutboundMoves() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		String outboundContainer1 = builder.createOutboundMove().withTruckInTransit()
						.from(builder.coordinate("A1", 1, 1, 1)).getContainerId();
		// The second outbound container occupies (1,2,1), the redirect target of the one-outbound
		// test, and the blocked range is changed to end in 4,4, so the expected redirect moves on
		// to (1,3,1).
		String outboundContainer2 = builder.createOutboundMove().withTruckInTransit()
						.from(builder.coordinate("A1", 1, 2, 1)).getContainerId();
		String inboundContainer = builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 2))
						.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)).getContainerId();
		builder.yard().withTempBlocked(builder.range("A1", 1, 1, 4, 4));

		harness().writeModel(builder);
		_loggers.expect(RtgOverstowDeadlockComponent.class).withMessage("possible overstow deadlock");
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(3);
		IRtgMove outboundMove1 = results.getMoveForContainer(outboundContainer1);
		Assert.assertEquals("Unexpected -from- coordinate for outbound move 1", builder.coordinate("A1", 1, 1, 1), outboundMove1.getStartCoordinate());
		IRtgMove outboundMove2 = results.getMoveForContainer(outboundContainer2);
		Assert.assertEquals("Unexpected -from- coordinate for outbound move 2", builder.coordinate("A1", 1, 2, 1), outboundMove2.getStartCoordinate());
		IRtgMove inboundMove = results.getMoveForContainer(inboundContainer);
		Assert.assertEquals("Unexpected -to- coordinate for inbound move", builder.coordinate("A1", 1, 3, 1), inboundMove.getEndCoordinate());

		PrecedenceModel<IRtgMove> precedence = builder.getPrecedenceModel();
		Assert.assertTrue("unexpected precedence relationships",
				precedence.getAllRelations().isEmpty());
	}

	@Test
	public void testNoPossibleStackToCorrectPosition() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		String outboundContainer = builder.createOutboundMove().withTruckInTransit()
						.from(builder.coordinate("A1", 1, 1, 1)).getContainerId();

		builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 2))
						.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)).getContainerId();
		// With this narrower range the assertions below show that no alternative slot remains for
		// the inbound move.
		builder.yard().withTempBlocked(builder.range("A1", 1, 1, 2, 4));

		harness().writeModel(builder);
		_loggers.expect(RtgOverstowDeadlockComponent.class).withMessage("possible overstow deadlock");
		// Only the outbound move is scheduled; the inbound candidate is kept back as BLOCKED
		// rather than placed on the outbound container.
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
		IRtgMove outboundMove = results.getMoveForContainer(outboundContainer);
		Assert.assertEquals("Unexpected -from- coordinate for outbound move", builder.coordinate("A1", 1, 1, 1), outboundMove.getStartCoordinate());
		results.assertCandidateMoveCount(1, IRtgCandidateMove.State.BLOCKED);
		// get(0) relies on the assertion above that exactly one candidate is BLOCKED; the reason's
		// message key identifies why the planned position could not be corrected.
		Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_UNABLE_TO_CORRECT_PLANNED_STOWAGE_POSITION, results.getBlockedCandidateMoves().get(0).getBlockedReason().getMessageKey());
	}

	@Test
	public void testIsInboundMoveLikelyToCauseOverstowDeadlock() {
		// A nice mock returns defaults for calls that are not stubbed, so only these three stubbed
		// answers steer the component's decision.
		IRtgCandidateMove move = EasyMock.createNiceMock(IRtgCandidateMove.class);

		// Each stub is expected once; a state of INCLUDED, an inbound move and a truck ready for
		// transfer together must make the check return true.
		EasyMock.expect(move.getState())
				.andReturn(IRtgCandidateMove.State.INCLUDED)
				.once();
		EasyMock.expect(move.isInbound())
				.andReturn(true)
				.once();
		EasyMock.expect(move.isTruckReadyForTransfer())
				.andReturn(true)
				.once();

		// Expectations must be replayed before the component uses the mock; the verify call at the
		// end then fails if a stubbed call was never made.
		EasyMock.replay(move);
		RtgOverstowDeadlockComponent component = new RtgOverstowDeadlockComponent();
		Assert.assertTrue("Expected isInboundMoveLIkelyToCauseOverstowDeadlock true",
		                  component.isInboundMoveLikelyToCauseOverstowDeadlock(move));
		EasyMock.verify(move);
	}

	@Test
	/**
	 * An inbound move whose truck is still in transit is not reported as a possible overstow deadlock
	 * and keeps its planned destination.
	 */
	public void testDeadlockNotDetectedWhenTruckInTransit() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		String outboundContainer = builder.createOutboundMove().withTruckInTransit()
				.from(builder.coordinate("A1", 1, 1, 1)).getContainerId();
		String inboundContainer = builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 2))
				.withTruckInTransit().getContainerId();
		builder.yard().withTempBlocked(builder.range("A1", 1, 1, 3, 4));

		harness().writeModel(builder);
		// This asserts that the warning is absent, the opposite of the expectation used in the
		// deadlock tests.
		_loggers.expect(RtgOverstowDeadlockComponent.class).withNoMessagesContaining("possible overstow deadlock");
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
		IRtgMove outboundMove = results.getMoveForContainer(outboundContainer);
		Assert.assertEquals("Unexpected -from- coordinate for outbound move", builder.coordinate("A1", 1, 1, 1),
		                    outboundMove.getStartCoordinate());
		IRtgMove inboundMove = results.getMoveForContainer(inboundContainer);
		// The inbound move keeps its planned slot (1,1,2) directly over the outbound source,
		// because no redirect is made while the truck is in transit.
		Assert.assertEquals("Unexpected -to- coordinate for inbound move", builder.coordinate("A1", 1, 1, 2),
		                    inboundMove.getEndCoordinate());

		PrecedenceModel<IRtgMove> precedence = builder.getPrecedenceModel();
		Assert.assertTrue("unexpected precedence relationships",
		                  precedence.getAllRelations().isEmpty());
	}
}
