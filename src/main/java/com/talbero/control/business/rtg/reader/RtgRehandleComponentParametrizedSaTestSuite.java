/*
 * Checks that the RTG sequencer adds rehandle moves for containers stacked above an outbound move,
 * once for each outbound move kind. Each test builds a lane A model with one crane over the whole
 * lane. It places outbound moves and plain containers at rising tiers of stack A1, writes the
 * model through the harness, runs the sequencer on that lane and counts the resulting moves by
 * purpose. Two tests swap in a partly mocked rehandle component whose swap search returns no
 * candidate.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Runs the rehandle tests for each outbound move kind to verify that the rehandles are generated as per the moveKind.
 */
@RunWith(Parameterized.class)
public class RtgRehandleComponentParametrizedSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Set once per instance by the constructor and given to every outbound move a test creates, so
	 * all expected counts must hold for each move kind alike.
	 */
	private final WiMoveKindEnum _outboundMoveKind;

	/**
	 * JUnit builds one instance per row, so every test runs three times, once per move kind; the
	 * name pattern labels each run with its kind.
	 */
	@Parameterized.Parameters(name = "{0}")
	static public Collection<Object[]> data() {
		return Arrays.asList(new Object[][]
				{
						{WiMoveKindEnum.YardMove},
						{WiMoveKindEnum.VeslLoad},
						{WiMoveKindEnum.Delivery}
				});
	}

	public RtgRehandleComponentParametrizedSaTestSuite(@NotNull WiMoveKindEnum inOutBoundMoveKind) {
		_outboundMoveKind = inOutBoundMoveKind;
	}

	@Test
	public void testSingleRehandle() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();
		// Tier 1 holds the outbound move and tier 2 a container with no move of its own. The
		// expected two moves are the transfer out plus one rehandle that clears tier 2, even
		// though the truck is still in transit.
		modelBuilder.createOutboundMove()
					.withTruckInTransit()
					.from(modelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(_outboundMoveKind);
		modelBuilder.createContainer(modelBuilder.coordinate("A1", 1, 1, 2));

		// Every test writes the model before running the sequencer, which is then given only the
		// lane name.
		harness().writeModel(modelBuilder);

		RtgSequencerResults sequencerResults = runRtgSequencer(modelBuilder.getLaneName());

		sequencerResults.assertMoveCount(2);
		sequencerResults.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		sequencerResults.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
	}

	/**
	 * Stack contains 2 moves: the lower one's truck has arrived, the upper one's truck is in transit.
	 * Expect a rehandle of the upper container so that the lower move can be done, with no swap candidate found.
	 */
	@Test
	public void testCreateRehandleForTruckInTransitWithNoSwap() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		modelBuilder.createCrane().coveringEntireLane();

		modelBuilder.createOutboundMove()
					.from(modelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(_outboundMoveKind)
					.withTruckArrivedAt(modelBuilder.coordinate("T1", 1, 1, 1));

		modelBuilder.createOutboundMove()
					.from(modelBuilder.coordinate("A1", 1, 1, 2)).withMoveKind(_outboundMoveKind)
					.withTruckInTransit();

		// A null swap candidate leaves the upper move with nothing to trade places with, so it has
		// to be rehandled. Replay must come before the run so the mock answers calls instead of
		// recording them.
		final RtgRehandleComponent rehandleComponent = createMockRehandleComponentWithSwapAllowed(null);
		EasyMock.replay(rehandleComponent);

		final RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// Only the rehandle component is replaced; every other component comes from the shared
		// test configuration.
		testConfigProvider.replaceComponent(RtgRehandleComponent.class, rehandleComponent);

		harness().writeModel(modelBuilder);

		RtgSequencerResults sequencerResults = runRtgSequencer(modelBuilder.getLaneName(), testConfigProvider);

		sequencerResults.assertMoveCount(2);
		sequencerResults.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		sequencerResults.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
		// The expectation allows any number of calls, so verify passes whether or not the
		// sequencer asked for a swap candidate.
		EasyMock.verify(rehandleComponent);
	}

	@Test
	public void testTwoRehandleMovesWithNoWorkInstruction() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		modelBuilder.createOutboundMove()
					.withTruckInTransit().withMoveKind(_outboundMoveKind)
					.from(modelBuilder.coordinate("A1", 1, 1, 1));
		// Two containers with no moves, at tiers 2 and 3 above the tier 1 move, give 3 moves: one
		// transfer out and two rehandles.
		modelBuilder.createContainer(modelBuilder.coordinate("A1", 1, 1, 2));
		modelBuilder.createContainer(modelBuilder.coordinate("A1", 1, 1, 3));

		harness().writeModel(modelBuilder);

		RtgSequencerResults sequencerResults = runRtgSequencer(modelBuilder.getLaneName());

		sequencerResults.assertMoveCount(3);
		sequencerResults.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.REHANDLE);
	}


	@Test
	public void testRehandleForContainersWithoutWorkInstructionsInStack() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		modelBuilder.createOutboundMove()
					.withTruckInTransit().withMoveKind(_outboundMoveKind)
					.from(modelBuilder.coordinate("A1", 1, 1, 1));
		modelBuilder.createContainer(modelBuilder.coordinate("A1", 1, 1, 2));
		modelBuilder.createContainer(modelBuilder.coordinate("A1", 1, 1, 3));
		// The move at tier 4 is on top and leaves as a transfer out itself. Only the two
		// containers between it and the tier 1 move are rehandled, giving 4 moves, 2 of each
		// purpose.
		modelBuilder.createOutboundMove()
					.withTruckInTransit().withMoveKind(_outboundMoveKind)
					.from(modelBuilder.coordinate("A1", 1, 1, 4));

		harness().writeModel(modelBuilder);

		RtgSequencerResults sequencerResults = runRtgSequencer(modelBuilder.getLaneName());

		sequencerResults.assertMoveCount(4);
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.REHANDLE);
	}

	/**
	 * Rehandles should be created for the containers above a move whose truck has already arrived.
	 */
	@Test
	public void testCreateRehandleWhenTruckArrivedforAnyOtherMove() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate coord1 = modelBuilder.coordinate("T1", 1, 1, 1);
		modelBuilder.createCrane().coveringEntireLane();

		modelBuilder.createOutboundMove()
					.from(modelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(_outboundMoveKind)
					.withTruckArrivedAt(coord1);
		// The arrived truck at tier 1 makes the two in-transit moves above it blockers. They are
		// rehandled rather than transferred out, giving 1 transfer out and 2 rehandles.
		modelBuilder.createOutboundMove()
					.from(modelBuilder.coordinate("A1", 1, 1, 2)).withMoveKind(_outboundMoveKind)
					.withTruckInTransit();
		modelBuilder.createOutboundMove()
					.from(modelBuilder.coordinate("A1", 1, 1, 3)).withMoveKind(_outboundMoveKind)
					.withTruckInTransit();

		harness().writeModel(modelBuilder);

		// Here the mock is built after writeModel; it only has to be registered and replayed
		// before the sequencer runs.
		final RtgRehandleComponent rehandleComponent = createMockRehandleComponentWithSwapAllowed(null);
		EasyMock.replay(rehandleComponent);

		final RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		testConfigProvider.replaceComponent(RtgRehandleComponent.class, rehandleComponent);

		RtgSequencerResults sequencerResults = runRtgSequencer(modelBuilder.getLaneName(), testConfigProvider);

		sequencerResults.assertMoveCount(3);
		sequencerResults.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.REHANDLE);
		EasyMock.verify(rehandleComponent);
	}

	/**
	 * Verify that no rehandles are created when the trucks are in transit.
	 */
	@Test
	public void testNoRehandlesWhenTrucksAreInTransit() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		modelBuilder.createOutboundMove()
					.from(modelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(_outboundMoveKind)
					.withTruckInTransit();
		modelBuilder.createOutboundMove()
					.from(modelBuilder.coordinate("A1", 1, 1, 2)).withMoveKind(_outboundMoveKind)
					.withTruckInTransit();
		modelBuilder.createOutboundMove()
					.from(modelBuilder.coordinate("A1", 1, 1, 3)).withMoveKind(_outboundMoveKind)
					.withTruckInTransit();

		harness().writeModel(modelBuilder);

		// With no truck waiting, each of the three stacked moves is expected as a plain transfer
		// out and no rehandle appears.
		RtgSequencerResults sequencerResults = runRtgSequencer(modelBuilder.getLaneName());

		sequencerResults.assertMoveCount(3);
		sequencerResults.assertMoveCount(3, WaMovePurposeEnum.TRANSFER_OUT);
	}

	private RtgRehandleComponent createMockRehandleComponentWithSwapAllowed(final IRtgCandidateMove inMove) {
		// This is a partial mock. Only findSwapCandidate is replaced, and withConstructor uses the
		// no-argument constructor, so every other method keeps its real behaviour.
		final RtgRehandleComponent rehandleComponent = EasyMock.createMockBuilder(RtgRehandleComponent.class)
				.addMockedMethod("findSwapCandidate")
				.withConstructor()
				.createMock();
		// Any move with any list yields inMove, any number of times. The cast is needed because
		// anyObject(List.class) has the raw List type.
		EasyMock.expect(rehandleComponent.findSwapCandidate(EasyMock.anyObject(IRtgCandidateMove.class), (List<IRtgCandidateMove>)EasyMock.anyObject(List.class)))
				.andReturn(inMove).anyTimes();
		return rehandleComponent;
	}
}
