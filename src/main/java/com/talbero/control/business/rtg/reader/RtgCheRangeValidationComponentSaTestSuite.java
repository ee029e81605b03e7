/*
 * Exercises RtgCheRangeValidationComponent, which decides whether a candidate move can be assigned
 * to a crane given the crane's che ranges, and blocks moves that no single crane can reach. Some
 * tests call component methods directly, on EasyMock mocks or on a model built by RtgModelBuilder,
 * wired up through createComponent. Others write the built model with the harness, run the full
 * sequencer, and then inspect the illegal assignments, the blocked moves or the crane's che
 * ranges.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.List;

import org.easymock.Capture;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RtgCheRangeValidationComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testIsAnySingleCraneAbleToPerformMoveNoCranes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// The mock is replayed with no expectations, so any call the component makes on it fails
		// the test; with no cranes in the model, the false answer must come without consulting the
		// move.
		IRtgCandidateMove mockCandidateMove =  createMock(IRtgCandidateMove.class);
		replay(mockCandidateMove);

		RtgCheRangeValidationComponent component = createComponent(builder);

		assertFalse("isAnySingleCraneAbleToPerformMove should return false", component.isAnySingleCraneAbleToPerformMove(mockCandidateMove));
		verify(mockCandidateMove);
	}

	@Test
	public void testBlockMoveForCheRangesMarksIllegalAssignments() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// test scenario:
		// RTG A has a che range that covers block A2
		// RTG B has a che range covering the whole lane
		// Candidate move in block A1 and candidate move in block A2

		// The move in block A1 should not be assignable to RTG A.
		// The move in block A2 should be assignable to both cranes.

		// RTG A
		builder.createCrane().coveringEntireBlock("A2");

		// RTG B
		builder.createCrane().coveringEntireLane();

		// candidate move for block A1
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));

		// candidate move for block A2
		builder.createIntrastackMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("A2", 2, 1, 1));

		// runRtgSequencer receives only the lane name, so the built model has to be written by the
		// harness before the run.
		harness().writeModel(builder);


		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();

		// do not restrict the wi query by che zone
		configProvider.setIsWiQueryRestrictedByCheZone(false);

		// only the move in block A1 should be illegal for one che.
		IRtgModel model =  runRtgSequencer(builder.getLaneName(), configProvider) .assertMoveCount ( 2 ) .getModel ();

		// Each entry pairs a move with a crane that may not take it. Only the A1 move paired with
		// RTG A qualifies, because RTG B covers the whole lane and RTG A covers A2, so the size is
		// 1.
		IllegalAssignments<IRtgMove, IRtgCrane> illegalAssignments = model.getIllegalAssignments();
		assertEquals(1, illegalAssignments.size());
	}

	@Test
	public void testIsMoveAssignableToCrane_Intrastack() {
		IRtgCrane mockCrane = createMock(IRtgCrane.class);
		// mockModel has no expectations, so deciding an intrastack move must not read anything
		// from the model.
		IRtgModel mockModel = createMock(IRtgModel.class);

		// Test scenario is that we have an intrastack move which is accessible to the crane
		// and an intrastack move which is not.

		IRtgCandidateMove accessibleMove = createMock("accessibleMove", IRtgCandidateMove.class);
		IRtgCandidateMove inaccessibleMove = createMock("inaccessibleMove", IRtgCandidateMove.class);

		// once() means each move is asked exactly once whether it is intrastack. For intrastack
		// moves the result follows isMoveAccessibleToCrane alone, with no transfer-zone or stowage
		// lookups expected.
		expect(accessibleMove.isIntrastack()).andReturn(true).once();
		expect(accessibleMove.isMoveAccessibleToCrane(mockCrane)).andReturn(true);

		expect(inaccessibleMove.isIntrastack()).andReturn(true).once();
		expect(inaccessibleMove.isMoveAccessibleToCrane(mockCrane)).andReturn(false);

		// replay ends recording; from here on, calls not recorded above fail immediately.
		replay(mockCrane, mockModel, accessibleMove, inaccessibleMove);

		RtgCheRangeValidationComponent component = createComponent(mockModel);

		assertTrue(component.isMoveAssignableToCrane(accessibleMove, mockCrane));
		assertFalse(component.isMoveAssignableToCrane(inaccessibleMove, mockCrane));

		verify(mockCrane, mockModel, accessibleMove, inaccessibleMove);
	}

	@Test
	public void testIsMoveAssignableToCrane_StowageCoordinateNotAccessible() {
		// These coordinates are bare mocks; only their identity matters, because the crane mock
		// matches isAccessible against stowageCoord.
		ICoordinate tzCoord = createMock(ICoordinate.class);
		ICoordinate stowageCoord = createMock(ICoordinate.class);
		IRtgCrane mockCrane = createMock(IRtgCrane.class);
		// Only the stowage coordinate is expected to be checked. A call to isAccessible with
		// tzCoord would be unexpected and fail, so a failed stowage check must settle the result
		// without testing the transfer zone.
		expect(mockCrane.isAccessible(stowageCoord)).andReturn(false).once();

		IRtgModel mockModel = createMock(IRtgModel.class);

		IRtgCandidateMove mockMove = createMock(IRtgCandidateMove.class);

		expect(mockMove.isIntrastack()).andReturn(false).once();
		// Both coordinates are still fetched exactly once, even though only the stowage one is
		// checked against the crane.
		expect(mockMove.getTransferZoneCoordinate()).andReturn(tzCoord).once();
		expect(mockMove.getStowageBlockCoordinate()).andReturn(stowageCoord).once();

		replay(mockCrane, mockModel, mockMove, tzCoord, stowageCoord);

		RtgCheRangeValidationComponent component = createComponent(mockModel);

		assertFalse(component.isMoveAssignableToCrane(mockMove, mockCrane));

		verify(mockCrane, mockModel, mockMove, tzCoord, stowageCoord);

	}

	@Test
	public void testIsMoveAssignableToCrane_TzNotAccessible() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// A real crane whose only che range is block A1, so the stowage coordinate in A1 is
		// reachable but the transfer-zone coordinate in T1 is not.
		IRtgCrane crane = builder.createCrane().withCheRange(builder.block("A1"));

		IRtgCandidateMove mockMove = createMock(IRtgCandidateMove.class);
		// anyTimes lets the component read the move as often as it needs; the test checks only the
		// outcome.
		expect(mockMove.isIntrastack()).andReturn(false).anyTimes();
		expect(mockMove.getTransferZoneCoordinate()).andReturn(builder.coordinate("T1", 1, 1, 1)).anyTimes();
		expect(mockMove.getStowageBlockCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();

		replay(mockMove);

		RtgCheRangeValidationComponent component = createComponent(builder);

		assertFalse(component.isMoveAssignableToCrane(mockMove, crane));

		verify(mockMove);
	}

	@Test
	public void testIsMoveAssignableToCrane_OutboundMoveIsAccessible() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Note entire lane, so T1 is accessible
		IRtgCrane crane = builder.createCrane().coveringEntireLane();

		IRtgCandidateMove mockMove = createMock(IRtgCandidateMove.class);
		expect(mockMove.isIntrastack()).andReturn(false).anyTimes();
		expect(mockMove.getTransferZoneCoordinate()).andReturn(builder.coordinate("T1", 1, 1, 1)).anyTimes();
		expect(mockMove.getStowageBlockCoordinate()).andReturn(builder.coordinate("A1", 1, 1, 1)).anyTimes();

		replay(mockMove);

		RtgCheRangeValidationComponent component = createComponent(builder);

		// With both T1 and A1 inside the lane-wide range, the move is assignable.
		assertTrue(component.isMoveAssignableToCrane(mockMove, crane));

		verify(mockMove);
	}
	@Test
	public void testSequencerMessageCreatedIfMoveIsNotAccessible() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The builder gives this crane no che range; accessibility is decided instead by the
		// mocked isMoveAccessibleToCrane, which returns false.
		IRtgCrane crane = builder.createCrane();

		// Holds the UserMessage passed to setStateBlocked so its key can be checked after the
		// call.
		Capture<UserMessage> userMessageCapture = new Capture<>();

		IRtgCandidateMove mockMove = createMock(IRtgCandidateMove.class);
		expect(mockMove.isIntrastack()).andReturn(true).anyTimes();
		expect(mockMove.isMoveAccessibleToCrane(crane)).andReturn(false).anyTimes();
		// anyObject ignores the level argument, and once() requires the move to be blocked exactly
		// one time.
		mockMove.setStateBlocked(anyObject(), capture(userMessageCapture));
		expectLastCall().once();

		replay(mockMove);

		RtgCheRangeValidationComponent component = createComponent(builder);

		component.blockMoveForCheRanges(mockMove);

		assertEquals(ControlPropertyKeys.RTG_SEQUENCER_NO_SINGLE_CRANE_CAN_REACH_START_AND_END_COORDINATES, userMessageCapture.getValue().getMessageKey());


		verify(mockMove);
	}

	@Test
	public void testBlockMoveForObstacleMessage() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// A lane-wide crane positioned at stack A1 1,1; the move sits at 10 and the men-working
		// stack at 5 in block A1.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 10, 1, 1))
				.to(builder.coordinate("A1", 10, 2, 1));
		builder.yard().withMenWorking(builder.stack("A1", 5, 1));

		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// getOnlyElement fails unless exactly one candidate move ended up blocked.
		IRtgCandidateMove move = Iterables.getOnlyElement(results.getBlockedCandidateMoves());

		// assertSame compares references, so the blocked move must carry the ControlPropertyKeys
		// constant itself.
		assertSame(ControlPropertyKeys.RTG_SEQUENCER_MOVE_BLOCKED_OBSTACLE, move.getUserMessage().getMessageKey());

		// After the sequencer run, the crane must hold exactly two che ranges, and each must
		// report a last bay index of 4.
		List<IBlockRange> ranges = results.getOnlyCrane().getCheRanges();

		assertEquals("unexpected number of che ranges", 2, ranges.size());
		for (IBlockRange r : ranges) {
			assertEquals("unexpected che range", 4, r.getLastBayIndex());
		}
	}

	@Test
	public void testIsAnyPartOfBlockAccessible() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The che range covers only rows 2 to 3 of T1, so partial coverage of a block counts as
		// accessible, while A1, which is not covered at all, does not.
		IRtgCrane crane = builder.createCrane().withCheRange(builder.rows("T1", 2, 3));

		RtgCheRangeValidationComponent component = createComponent(builder);

		assertFalse(component.isAnyPartOfBlockAccessible(crane, "A1"));
		assertTrue(component.isAnyPartOfBlockAccessible(crane, "T1"));
	}

	@Test
	public void testComponentIsPresentInConfigProvider() {
		// Both getRtgSequencerConfigForSystem and getRtgSequencerSingleWiConfigForSystem must
		// register the component.
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
		assertNotNull(configProvider.getComponent(RtgCheRangeValidationComponent.class));

		RtgSequencerTestConfigProvider configProvider1 = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
		assertNotNull(configProvider1.getComponent(RtgCheRangeValidationComponent.class));
	}


	/**
	 * Builds a component without running it. The model and a fresh IllegalAssignments are stored
	 * in a BasicRtgDataProviderContext, and the same IllegalAssignments instance is set on the
	 * component field, so component and context share one collection. Tests pass either a mock
	 * model or the RtgModelBuilder itself as the IRtgModel.
	 */
	protected RtgCheRangeValidationComponent createComponent(IRtgModel inModel) {
		RtgCheRangeValidationComponent component = new RtgCheRangeValidationComponent();
		IllegalAssignments<IRtgCandidateMove, IRtgCrane> illegalAssignments = new IllegalAssignments<>();

		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		context.putValue(IRtgDataProviderContext.RTG_MODEL, inModel);
		context.putValue(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS, illegalAssignments);

		component._context = context;
		component._illegalAssignments = illegalAssignments;
		return component;
	}
}
