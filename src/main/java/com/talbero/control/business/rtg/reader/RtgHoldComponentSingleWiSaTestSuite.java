/*
 * Exercises the hold component of the single-WI RTG sequencer at two levels. Mocked candidate
 * moves probe isHoldCheckRequired and isMoveOnHold directly. The harness tests write a lane-A
 * model, then place an inventory hold on one move's container inside a session, then run the
 * sequencer and check the resulting candidate states. The hold is created after the model is
 * written because it is looked up by the container id of a unit in that model. The cases cover a
 * plain hold, a move the crane has already accepted, rehandles, an EMT filter, and registration of
 * the component in the system config provider.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;

public class RtgHoldComponentSingleWiSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

	@Test
	public void testIsHoldCheckRequired() {
		// EasyMock's verify fails if an expected call was not made, and a call with no recorded
		// expectation fails at once, so each block also fixes which getters the component reads.
		IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
		RtgHoldComponent component = new RtgHoldComponent();

		expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
		expect(move.isIntrastack()).andReturn(false);
		replay(move);
		Assert.assertTrue(component.isHoldCheckRequired(move));
		verify(move);
		reset(move);

		// An EXCLUDED state must short-circuit the check: no isIntrastack expectation is recorded,
		// so reading it here would fail the test.
		expect(move.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED);
		replay(move);
		Assert.assertFalse(component.isHoldCheckRequired(move));
		verify(move);
		reset(move);

		// An INCLUDED move that is intrastack is also exempt from the hold check.
		expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
		expect(move.isIntrastack()).andReturn(true);
		replay(move);
		Assert.assertFalse(component.isHoldCheckRequired(move));
		verify(move);
		reset(move);
	}

	@Test
	public void testNullEventType() {
		IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
		// With no move kind the component reports no hold, and it reads nothing beyond
		// getWiMoveKind.
		expect(move.getWiMoveKind()).andReturn(null);
		replay(move);
		RtgHoldComponent component = new RtgHoldComponent();
		Assert.assertFalse(component.isMoveOnHold(move));
		verify(move);
	}

	@Test
	public void testMoveWithHold() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createInboundMove()
							   .withMoveKind(WiMoveKindEnum.VeslDisch)
							   .withEmt(new Date())
							   .to(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);

		// The hold is created for the discharge event on this move's container, and the sequencer
		// is expected to block the candidate with the has-hold message key.
		session().openAndRun(()-> InventoryTestUtils.createHoldForUnit(EventEnum.UNIT_DISCH.getKey(), move.getContainerId()));

		IRtgCandidateMove candidateMove = runRtgSequencer(builder.getLaneName())
				.getOnlyCandidateMove();
		Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, candidateMove.getState());
		Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_MOVE_HAS_HOLD, candidateMove.getBlockedReason().getMessageKey());
	}

	@Test
	public void testInteractionWithCurrentMove() {
		RtgModelBuilder builder = newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createOutboundMove()
							   .withMoveKind(WiMoveKindEnum.VeslLoad)
							   .from(builder.coordinate("A1", 1, 1, 2));
		harness().writeModel(builder);

		// The truck confirms and the crane accepts the move before any hold exists, which makes it
		// a current move. After the hold is added, the sequencer is still expected to report
		// exactly one current move.
		truckConfirmsAtRow(move);
		craneAcceptsMove(crane, move);

		session().openAndRun(()-> InventoryTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), move.getContainerId()));

		runRtgSequencer(builder.getLaneName())
				.assertCurrentMoveCount(1);
	}

	@Test
	public void testInteractionWithRehandles() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// Two load moves share row and bay and differ only in the last coordinate index. Only
		// topMove's container gets the hold.
		IRtgMove topMove = builder.createOutboundMove()
								  .withMoveKind(WiMoveKindEnum.VeslLoad)
								  .withEmt(new Date())
								  .from(builder.coordinate("A1", 1, 1, 2));
		builder.createOutboundMove()
			   .withMoveKind(WiMoveKindEnum.VeslLoad)
			   .withEmt(new Date())
			   .from(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		session().openAndRun(()-> InventoryTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), topMove.getContainerId()));

		// The held move is expected to be the only BLOCKED candidate, yet the sequencer still
		// produces one REHANDLE move and one TRANSFER_OUT move.
		runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.BLOCKED)
				.assertMoveCount(1, WaMovePurposeEnum.REHANDLE)
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
	}

	@Test
	public void testInteractionWithEmtFilter() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createOutboundMove()
							   .withEmt(builder.nowPlus(1L, TimeUnit.HOURS))
							   .withMoveKind(WiMoveKindEnum.VeslLoad)
							   .from(builder.coordinate("A1", 1, 1, 2));

		final ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(configModel, new N4SetupModel[]{builder});

		session().openAndRun(()-> InventoryTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), move.getContainerId()));

		IRtgCandidateMove candidateMove = runRtgSequencer(builder.getLaneName())
				.getOnlyCandidateMove();
		// The move ends EXCLUDED rather than BLOCKED despite the hold. This matches
		// isHoldCheckRequired returning false for moves that are not INCLUDED.
		Assert.assertEquals(IRtgCandidateMove.State.EXCLUDED, candidateMove.getState());
	}

	@Test
	public void testComponentIsPresentInConfigProvider() {
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(RtgHoldComponent.class));
	}

}
