/*
 * Tests the range validation in two ways. One test calls blockMoveForCheRanges directly on a
 * mocked intrastack move the crane cannot reach and captures the message the move is blocked with.
 * Two others run the full RTG sequencer over a lane A model where a men-working stack at bay 5
 * cuts the crane off from a move at bay 10, and they check the obstacle message on the single
 * blocked move.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.yard.business.layout.IBlockRange;

import java.util.List;

import org.apache.log4j.Level;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class SingleWiRtgCheRangeValidationComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

	@Test
	public void testSequencerMessageCreatedIfMoveIsNotAccessible() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane();

		// Records the UserMessage passed to setStateBlocked so its key can be checked after the
		// call.
		Capture<UserMessage> userMessageCapture = new Capture();

		IRtgCandidateMove mockMove = EasyMock.createMock(IRtgCandidateMove.class);
		EasyMock.expect(mockMove.isIntrastack()).andReturn(true).anyTimes();
		EasyMock.expect(mockMove.isMoveAccessibleToCrane(crane)).andReturn(false).anyTimes();
		// Once one argument uses a matcher, every argument must, which is why the Level is matched
		// with anyObject. setStateBlocked must then be called exactly once, or verify fails.
		mockMove.setStateBlocked((Level) EasyMock.anyObject(), EasyMock.capture(userMessageCapture));
		EasyMock.expectLastCall().once();

		EasyMock.replay(mockMove);

		// The builder itself serves as the IRtgModel, and the crane was created with no range
		// settings.
		SingleWiRtgCheRangeValidationComponent component = createComponent(builder);
		component.blockMoveForCheRanges(mockMove);

		// An unreachable intrastack move is expected to carry the
		// no-single-crane-reaches-start-and-end key, not the obstacle key.
		Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_NO_SINGLE_CRANE_CAN_REACH_START_AND_END_COORDINATES, userMessageCapture.getValue().getMessageKey());

		EasyMock.verify(mockMove);
	}


	@Test
	public void testBlockMoveForObstacleMessage() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		// bay 10 lies beyond the men working at bay 5, out of the crane's reach
		builder.createIntrastackMove().from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("A1", 10, 2, 1));
		builder.yard().withMenWorking(builder.stack("A1", 5, 1));

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		IRtgCandidateMove move = Iterables.getOnlyElement(results.getBlockedCandidateMoves());
		// assertSame compares identity, so the key stored on the move must be the very
		// ControlPropertyKeys constant.
		Assert.assertSame(ControlPropertyKeys.RTG_SEQUENCER_MOVE_BLOCKED_OBSTACLE, move.getUserMessage().getMessageKey());

		// The crane is expected to end up with exactly two ranges. The first ends at last bay
		// index 4, short of the men-working stack, and the second lies in a block named
		// virtual-TZ.
		List<IBlockRange> ranges = results.getOnlyCrane().getCheRanges();
		Assert.assertEquals("unexpected number of che ranges", 2, ranges.size());
		Assert.assertEquals("unexpected che range", 4, ranges.get(0).getLastBayIndex());
		Assert.assertEquals("virtual-TZ", ranges.get(1).getBlockName());
	}


	@Test
	public void testTransferOutMoveForObstacleMessage() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		// bay 10 lies beyond the men working at bay 5, out of the crane's reach
		builder.createOutboundMove().from(builder.coordinate("A1", 10, 1, 1)).withTruckInTransit();
		builder.yard().withMenWorking(builder.stack("A1", 5, 1));

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// Same obstacle outcome for an outbound move with a truck in transit whose yard start is
		// at bay 10. CHE ranges are not rechecked here.
		IRtgCandidateMove move = Iterables.getOnlyElement(results.getBlockedCandidateMoves());
		Assert.assertSame(ControlPropertyKeys.RTG_SEQUENCER_MOVE_BLOCKED_OBSTACLE, move.getUserMessage().getMessageKey());

	}

	/**
	 * The same IllegalAssignments instance is stored both in the context and in the component's
	 * field, so anything the component records through either route lands in one object. RTG_MODEL
	 * carries the model the crane was created in.
	 */
	protected SingleWiRtgCheRangeValidationComponent createComponent(IRtgModel inModel) {
		SingleWiRtgCheRangeValidationComponent component = new SingleWiRtgCheRangeValidationComponent();

		IllegalAssignments<IRtgCandidateMove, IRtgCrane> illegalAssignments = new IllegalAssignments<>();
		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		context.putValue(IRtgDataProviderContext.RTG_MODEL, inModel);
		context.putValue(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS, illegalAssignments);

		component._context = context;
		component._illegalAssignments = illegalAssignments;
		return component;
	}

}
