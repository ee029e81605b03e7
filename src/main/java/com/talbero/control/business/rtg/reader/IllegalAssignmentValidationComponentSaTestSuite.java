/*
 * Tests check when IllegalAssignmentValidationComponent blocks a candidate move. The first two
 * tests use EasyMock mocks and set the component's package-visible _illegalAssignments and _cranes
 * fields directly. They expect a WARN block when every listed crane is illegal for the move, and
 * no call at all when one crane stays legal. testIllegalAssignmentsL2 runs the full RTG sequencer
 * with an extra data provider component that marks every move/crane pair illegal. It then checks
 * that the single move ends BLOCKED with the no-legal-assignments key. The last test checks that
 * both system sequencer configurations contain the component.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.framework.util.internationalization.UserMessage;

import org.apache.log4j.Level;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class IllegalAssignmentValidationComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testBlockMovesWithNoLegalAssignments() {
		String reason1 = "abcXXX";
		String reason2 = "xyzBBB";

		IRtgCrane craneA = EasyMock.createMock("craneA", IRtgCrane.class);
		IRtgCrane craneB = EasyMock.createMock("craneB", IRtgCrane.class);

		// The capture receives the UserMessage passed to setStateBlocked, so the assertions below
		// can inspect the text the component built.
		Capture<UserMessage> message = new Capture<>();
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		// Records the one expected call: a block at Level.WARN with any message. EasyMock.verify
		// at the end fails if the component never makes it.
		move.setStateBlocked(EasyMock.eq(Level.WARN), EasyMock.capture(message));
		EasyMock.expectLastCall();
		EasyMock.replay(move, craneA, craneB);

		IllegalAssignments<IRtgCandidateMove, IRtgCrane> illegalAssignments = new IllegalAssignments<>();
		// Both cranes in _cranes get an illegal assignment, each with a distinct reason, so no
		// crane is left that could legally take the move.
		illegalAssignments.addIllegalAssignment(move, craneA, "abcXXX");
		illegalAssignments.addIllegalAssignment(move, craneB, "xyzBBB");

		IllegalAssignmentValidationComponent component = new IllegalAssignmentValidationComponent();
		component._illegalAssignments = illegalAssignments;
		component._cranes = ImmutableList.of(craneA, craneB);

		component.blockMoveIfNoLegalAssignments(move);

		UserMessage userMessage = message.getValue();

		assertPropertyKey(ControlPropertyKeys.RTG_SEQUENCER_NO_LEGAL_ASSIGNMENTS, userMessage);
		// The message must carry the reason of each illegal crane, here both "abcXXX" and
		// "xyzBBB".
		Assert.assertTrue(userMessage.toString().contains("abcXXX"));
		Assert.assertTrue(userMessage.toString().contains("xyzBBB"));

		EasyMock.verify(move, craneA, craneB);
	}


	@Test
	public void testBlockMovesWithNoLegalAssignments_PositiveCase() {
		String reason1 = "abcXXX";

		IRtgCrane craneA = EasyMock.createMock("craneA", IRtgCrane.class);
		IRtgCrane craneB = EasyMock.createMock("craneB", IRtgCrane.class);

		Capture<UserMessage> message = new Capture<>();
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		// No expectations are recorded before replay, so any call to setStateBlocked on this
		// default mock throws and fails the test.
		EasyMock.replay(move, craneA, craneB);


		IllegalAssignments<IRtgCandidateMove, IRtgCrane> illegalAssignments = new IllegalAssignments<>();
		// Only craneA is illegal and craneB stays legal, so the move must not be blocked.
		illegalAssignments.addIllegalAssignment(move, craneA, "abcXXX");


		IllegalAssignmentValidationComponent component = new IllegalAssignmentValidationComponent();
		component._illegalAssignments = illegalAssignments;
		component._cranes = ImmutableList.of(craneA, craneB);

		component.blockMoveIfNoLegalAssignments(move);

		EasyMock.verify(move, craneA, craneB);
	}


	/**
	 * Given: Level 2 model such that there is no crane that can get to the stack for  the single INBOUND move
	 *
	 * When: RTG Sequencer is run
	 *
	 * Then: The move is BLOCKED
	 * AND:  The reason is  RTG_SEQUENCER_NO_LEGAL_ASSIGNMENTS
	 *
	 */
	@Test
	public void testIllegalAssignmentsL2() {
		RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
		harness().writeModel(builder);

		// This anonymous component fetches the shared ILLEGAL_ASSIGNMENTS resource. It adds an
		// entry for every pair of candidate move and model crane, which leaves the move with no
		// legal crane.
		IRtgDataProviderComponent component = new AbstractRtgDataProviderComponent() {
			@Override
			protected void doRun() {
				IllegalAssignments<IRtgCandidateMove, IRtgCrane> illegalAssignments = findResource(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS);
				for (IRtgCandidateMove m : getCandidateMoves()) {
					for (IRtgCrane c : getRtgModel().getCranes()) {
						illegalAssignments.addIllegalAssignment(m, c, "reason");
					}
				}
			}
		};

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// It must sit before the validation component so the resource is filled by the time
		// validation reads it.
		configProvider.insertComponentBefore(IllegalAssignmentValidationComponent.class, component);

		// The model built above holds exactly one inbound move, so a single candidate is expected.
		IRtgCandidateMove move = runRtgSequencer(builder.getLaneName(), configProvider).getOnlyCandidateMove();

		Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, move.getState());
		assertPropertyKey(ControlPropertyKeys.RTG_SEQUENCER_NO_LEGAL_ASSIGNMENTS, move.getUserMessage());
	}

	@Test
	public void testComponentIsPresentInConfigProvider() {
		// Both the standard and the single-WI system configurations are checked.
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(IllegalAssignmentValidationComponent.class));

		configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(IllegalAssignmentValidationComponent.class));
	}

}
