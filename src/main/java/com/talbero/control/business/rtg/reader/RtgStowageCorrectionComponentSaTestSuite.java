package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove.State;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tests of {@link RtgStowageCorrectionComponent}. Functional tests execute the production component through
 * execution of the RTG sequencer.
 */
public class RtgStowageCorrectionComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Tests stowage correction for an inbound move whose planned position is already occupied by a container.
	 * Verifies that the end position is corrected to the next tier.
	 */
	@Test
	public void testStowageCorrectionForInboundMove() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		// Model Setup
		modelBuilder.createCrane().coveringEntireLane();
		ICoordinate originalEndCoord = modelBuilder.coordinate("A1", 1, 1, 1);
		modelBuilder.createInboundMove().withTruckInTransit().to(originalEndCoord);
		// The container sits at the planned end coordinate, so tier 1 is occupied. The expected
		// correction is A1 (1,1,1) to A1 (1,1,2), which is tier 1 to tier 2.
		modelBuilder.createContainer(modelBuilder.coordinate("A1", 1, 1, 1));
		harness().writeModel(modelBuilder);

		// Run sequencer
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		IRtgCandidateMove candidateMove = results.getOnlyCandidateMove();

		// Verify the position was corrected
		IYardStowRequest stowRequest = candidateMove.findResource(RtgStowageCorrectionComponent.STOW_VALIDATION_REQUEST);
		assertTrue("stow validation success", stowRequest.isSuccess());
		assertEquals("end position should be corrected", modelBuilder.coordinate("A1", 1, 1, 2), candidateMove.getEndCoordinate());

		// Verify the lift wi destination was not changed
		session().openAndRun(() -> {
			Long liftWiGkey = candidateMove.getMove().getLiftWiGkey();
			WorkInstruction liftWi = getEntity(WorkInstruction.class, liftWiGkey);
			// Correction changes only the candidate move's end coordinate. The lift WI keeps its
			// planned tier 1.
			assertEquals("unexpected wi.pos.tier", 1, liftWi.getWiToPosition().getPosTier().longValue());
		});
	}

	/**
	 * Tests the case where stow validation fails because the planned stack is temp blocked. The end position is
	 * reassigned to a different stack.
	 */
	@Test
	public void testDeckerCorrectionForInboundMove() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		// Model Setup
		modelBuilder.createCrane().coveringEntireLane();
		ICoordinate originalEndCoord = modelBuilder.coordinate("A1", 1, 1, 1);
		modelBuilder.createInboundMove().withTruckInTransit().to(originalEndCoord);
		modelBuilder.yard().withTempBlocked(originalEndCoord);
		harness().writeModel(modelBuilder);

		// Run sequencer
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName()).assertMoveCount(1);
		IRtgCandidateMove candidateMove = results.getOnlyCandidateMove();

		// Verify the move still fails validation, but the end position has been reassigned
		IYardStowRequest stowRequest = candidateMove.findResource(RtgStowageCorrectionComponent.STOW_VALIDATION_REQUEST);
		// Redecking moves the end position, but the recorded validation request still reports
		// failure.
		assertTrue("stow validation isFailure", stowRequest.isFailure());
		// Bin gkeys are compared because the reassignment is to a different stack, not just
		// another tier.
		assertNotEquals("end position must be a different stack", originalEndCoord.getBinGkey(), candidateMove.getEndCoordinate().getBinGkey());

		// Verify the wi position still refers to the originally planned stack
		session().openAndRun(() -> {
			Long liftWiGkey = candidateMove.getMove().getLiftWiGkey();
			WorkInstruction liftWi = getEntity(WorkInstruction.class, liftWiGkey);
			// The lift WI still points at the originally planned bin, so reassignment is not
			// written to the WI.
			assertEquals("unexpected wi.pos.bin", liftWi.getWiPosition().getPosBin().getAbnGkey(), originalEndCoord.getBinGkey());
		});
	}

	/**
	 * Tests that inbound moves into two different blocks both pass stow validation.
	 */
	@Test
	public void testValidationInTwoBlocks() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		// Model Setup
		modelBuilder.createCrane().coveringEntireLane();
		modelBuilder.createInboundMove().withTruckInTransit().to(modelBuilder.coordinate("A1", 1, 1, 1));
		modelBuilder.createInboundMove().withTruckInTransit().to(modelBuilder.coordinate("A2", 1, 1, 1));
		harness().writeModel(modelBuilder);

		// Run sequencer
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName()).assertMoveCount(2);

		// Verify each move passes validation
		for (IRtgCandidateMove move : results.getCandidateMoves()) {
			// Each move carries its own validation request; both blocks must succeed
			// independently.
			IYardStowRequest stowRequest = move.findResource(RtgStowageCorrectionComponent.STOW_VALIDATION_REQUEST);
			assertTrue(stowRequest.isSuccess());
		}
	}

	/**
	 * Tests isStowValidationRequired directly against a mocked candidate move.
	 */
	@Test
	public void testIsStowValidationRequired() {
		RtgStowageCorrectionComponent sut = new RtgStowageCorrectionComponent();
		IRtgCandidateMove mockMove = createMock(IRtgCandidateMove.class);

		// Case: Excluded move
		expect(mockMove.getState()).andReturn(State.EXCLUDED);
		replay(mockMove);
		Assert.assertFalse(sut.isStowValidationRequired(mockMove));
		verify(mockMove);
		reset(mockMove);

		// Case: Non-trucking move
		expect(mockMove.getState()).andReturn(State.INCLUDED);
		expect(mockMove.getWaMovePurpose()).andReturn(WaMovePurposeEnum.REHANDLE);
		replay(mockMove);
		Assert.assertFalse(sut.isStowValidationRequired(mockMove));
		verify(mockMove);
		reset(mockMove);

		// Case: Trucking move, outbound
		expect(mockMove.getState()).andReturn(State.INCLUDED);
		// A trucking purpose alone is not enough; the isOutbound result decides between the last
		// two cases.
		expect(mockMove.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_OUT);
		expect(mockMove.isOutbound()).andReturn(true);
		replay(mockMove);
		Assert.assertFalse(sut.isStowValidationRequired(mockMove));
		verify(mockMove);
		reset(mockMove);

		// Case: Trucking move, inbound - should require validation
		expect(mockMove.getState()).andReturn(State.INCLUDED);
		expect(mockMove.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_IN);
		expect(mockMove.isOutbound()).andReturn(false);
		replay(mockMove);
		Assert.assertTrue(sut.isStowValidationRequired(mockMove));
		verify(mockMove);
	}

	/**
	 * Tests the internal logic of {@link RtgStowageCorrectionComponent#isRedeckingRequired(IRtgCandidateMove)}.
	 */
	@Test
	public void testIsRedeckingRequired() {
		RtgStowageCorrectionComponent sut = new RtgStowageCorrectionComponent();
		IRtgCandidateMove mockMove = createMock(IRtgCandidateMove.class);
		IYardStowRequest mockSuccessRequest = createMock(IYardStowRequest.class);
		IYardStowRequest mockFailRequest = createMock(IYardStowRequest.class);

		// Stubbing for success & fail responses
		expect(mockSuccessRequest.isFailure()).andReturn(false).anyTimes();
		expect(mockFailRequest.isFailure()).andReturn(true).anyTimes();
		replay(mockSuccessRequest, mockFailRequest);

		// Case: Missing validation response. No redecking required.
		expect(mockMove.getValue(RtgStowageCorrectionComponent.STOW_VALIDATION_REQUEST)).andReturn(null);
		replay(mockMove);
		Assert.assertFalse(sut.isRedeckingRequired(mockMove));
		verify(mockMove);
		reset(mockMove);

		// Case: Validation success
		expect(mockMove.getValue(RtgStowageCorrectionComponent.STOW_VALIDATION_REQUEST)).andReturn(mockSuccessRequest);
		replay(mockMove);
		Assert.assertFalse(sut.isRedeckingRequired(mockMove));
		verify(mockMove);
		reset(mockMove);

		// Case: Validation failure
		expect(mockMove.getValue(RtgStowageCorrectionComponent.STOW_VALIDATION_REQUEST)).andReturn(mockFailRequest);
		replay(mockMove);
		Assert.assertTrue(sut.isRedeckingRequired(mockMove));
		verify(mockMove);
	}

	/**
	 * Stowage validation skips reefer validation, so a reefer container planned outside the reefer row
	 * produces no stowage violations.
	 */
	@Test
	public void testStowValidationSkipsReeferValidation() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		// Model Setup
		modelBuilder.createCrane().coveringEntireLane();
		ICoordinate endCoord = modelBuilder.coordinate("A1", 1, 1, 1);
		// The reefer range is row 4 while the move ends in row 1. Any reefer rule would therefore
		// raise a violation here.
		modelBuilder.addReeferRange(modelBuilder.row("A1", 4));
		modelBuilder.createInboundMove().withReefer(false, true).withTruckInTransit().to(endCoord);
		harness().writeModel(modelBuilder);

		// Run sequencer
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		IRtgCandidateMove candidateMove = results.getOnlyCandidateMove();

		// Verify stow validation still passes.
		IYardStowRequest stowRequest = candidateMove.findResource(RtgStowageCorrectionComponent.STOW_VALIDATION_REQUEST);
		// List equality holds for any empty list implementation the request returns.
		assertEquals("expecting no stowage violations", Collections.emptyList(), stowRequest.getAllViolations());
	}

	/**
	 * All stacks in the block have been temporarily blocked and the inbound move will fail decker validation, so an
	 * error is expected
	 */
	@Test
	public void testIntraBlockDeckerFailure() throws BizViolation {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		// Model Setup
		modelBuilder.createCrane().coveringEntireLane();
		ICoordinate endCoord = modelBuilder.coordinate("A1", 1, 1, 1);
		modelBuilder.createInboundMove().withTruckInTransit().to(endCoord);
		harness().writeModel(modelBuilder);
		// Temp blocking needs the persisted block, so it runs in a session after writeModel.
		session().openAndRun(() -> {
			IBlock block = modelBuilder.getRtgLane().findBlockByName("A1");
			RtgTestUtils.tempBlockAllStacksInBlock(block);
		});

		// Run sequencer
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());

		// With every stack in A1 temp blocked, no corrected position exists, and the move is
		// BLOCKED with the unable-to-correct key.
		results.assertCandidateMoveCount(1, State.BLOCKED);
		assertEquals(ControlPropertyKeys.RTG_SEQUENCER_UNABLE_TO_CORRECT_PLANNED_STOWAGE_POSITION, results.getOnlyCandidateMove().getBlockedReason().getMessageKey());
	}

	/**
	 * This test overrides the component so that redecking is always attempted. The only reefer stacks are outside
	 * the crane's block, so the move is assigned to the FDEC position.
	 */
	@Test
	public void testIntrablockDeckerFailedToDeck() {
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// Replace component to always attempt decker correction.
		configProvider.replaceComponent(RtgStowageCorrectionComponent.class, new RtgStowageCorrectionComponent() {
			@Override
			protected boolean isRedeckingRequired(IRtgCandidateMove inMove) {
				return true;
			}
		});
		// Model Setup
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireBlock("A1");
		modelBuilder.addReeferRange(modelBuilder.rows("A2",1,1));
		IRtgMove intrastackMove = modelBuilder.createIntrastackMove()
				.from(modelBuilder.coordinate("A1", 4, 1, 1))
				.to(modelBuilder.coordinate("A1", 5, 1, 1))
				.withReefer();
		harness().writeModel(modelBuilder);

		runRtgSequencer(modelBuilder.getLaneName(), configProvider);
		session().openAndRun(() ->{
			WorkInstruction liftWi = getEntity(WorkInstruction.class, intrastackMove.getLiftWiGkey());
			// getLocPosForLogicalBlock returns a new object on each call, so the check below
			// compares by equals rather than by identity.
			Assert.assertFalse("the same object should not be returned twice",
					ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC)
					== ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC));
			// With redecking forced and no reachable reefer stack, the lift WI is sent to the FDEC
			// logical block. The crane covers only A1, and the only reefer stacks are in A2 row 1.
			assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), liftWi.getWiToPosition());
		});
	}

	/**
	 * With redecking always attempted, a reefer container is redecked into the only row with reefer stacks.
	 */
	@Test
	public void testIntrablockDeckerPlacesContainerInReeferStack() {
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// Replace component to always attempt decker correction.
		configProvider.replaceComponent(RtgStowageCorrectionComponent.class, new RtgStowageCorrectionComponent() {
			@Override
			protected boolean isRedeckingRequired(IRtgCandidateMove inMove) {
				return true;
			}
		});
		// Model Setup
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireBlock("A1");
		modelBuilder.addReeferRange(modelBuilder.rows("A1",3, 3));
		modelBuilder.createIntrastackMove()
				.from(modelBuilder.coordinate("A1", 4, 1, 1))
				.to(modelBuilder.coordinate("A1", 5, 1, 1))
				.withReefer();
		harness().writeModel(modelBuilder);
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName(), configProvider);

		results.assertCandidateMoveCount(1, State.ACCEPTED);
		// rows("A1", 3, 3) defines a single reefer row, so the redecked end must be at bay index
		// 3.
		assertEquals("only row with reefer stacks", 3, results.getOnlyMove().getEndCoordinate().getFirstBayIndex());
	}

	/**
	 * There are reefer stacks in row 3, but they are outside the crane's CHE range, so redecking fails.
	 */
	@Test
	public void testIntrablockDeckerDecksWithinCheRange() {
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// Replace component to always attempt decker correction.
		configProvider.replaceComponent(RtgStowageCorrectionComponent.class, new RtgStowageCorrectionComponent() {
			@Override
			protected boolean isRedeckingRequired(IRtgCandidateMove inMove) {
				return true;
			}
		});
		// Model Setup
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		// Row 3, the only reefer row, lies outside this CHE range. The decker therefore finds no
		// reefer stack the crane can reach.
		modelBuilder.createCrane().withCheRange(modelBuilder.range("A1", 4, 10,1, 4));
		modelBuilder.addReeferRange(modelBuilder.rows("A1",3, 3));
		IRtgMove intrastackMove = modelBuilder.createIntrastackMove()
				.from(modelBuilder.coordinate("A1", 4, 1, 1))
				.to(modelBuilder.coordinate("A1", 5, 1, 1))
				.withReefer();
		harness().writeModel(modelBuilder);
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName(), configProvider);

		// This confirms the move is BLOCKED before the WI destination is checked.
		results.assertCandidateMoveCount(1, State.BLOCKED); //self check
		session().openAndRun(() ->{
			WorkInstruction liftWi = getEntity(WorkInstruction.class, intrastackMove.getLiftWiGkey());
			assertEquals("move should fail to deck as there are no reefer stacks within che range",
					ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), liftWi.getWiToPosition());
		});
	}

	/**
	 * Verifies that the yard stow validator takes into account a {@link WorkInstruction} whose carry is underway.
	 */
	@Test
	public void testYardStowValidatorConsidersWiCarryUnderway() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		// Model Setup
		modelBuilder.createCrane().coveringEntireLane()
			.withLastKnownPosition(modelBuilder.stack("A1", 10, 1));
		ICoordinate stowConflictCoord = modelBuilder.coordinate("A1", 10, 3, 1);
		ICoordinate tzCoord = modelBuilder.coordinate("T1", 10, 1, 1);
		// This move and the inbound move below are both 40ft moves ending at stowConflictCoord,
		// tier 1.
		modelBuilder.createIntrastackMove()
			.withLength40()
			.from(modelBuilder.coordinate("A1", 3, 3, 1))
			.to(stowConflictCoord);
		modelBuilder.createInboundMove()
			.withLength40().from(tzCoord).to(stowConflictCoord).withTruckArrivedAt(tzCoord)
			.assignTo(modelBuilder.crane(0));
		harness().writeModel(modelBuilder);

		// Run sequencer 1st time
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName()).assertMoveCount(2);

		// Verify the move does not fail validation
		boolean validationFailed = results.getCandidateMoves().stream()
				.map(RtgStowageCorrectionComponent.STOW_VALIDATION_REQUEST).anyMatch(IYardStowRequest::isFailure);
		// On the first run neither move fails validation, although both target the same
		// coordinate.
		assertFalse("not expecting any stow violations", validationFailed);

		// Dispatch the inbound move but do not complete - simulates move carrying
		IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();
		assertEquals(WaMovePurposeEnum.TRANSFER_IN, dispatchRequest.getWaMovePurpose());
		// Advancing the inbound move to lifted leaves its carry underway but not completed.
		advanceMoveLifted(dispatchRequest);

		// Run sequencer 2nd time
		results = runRtgSequencer(modelBuilder.getLaneName());

		// Verify validation succeeds on tier 2
		IRtgCandidateMove m = results.getOnlyCandidateMove();
		IYardStowRequest svr = m.findResource(RtgStowageCorrectionComponent.STOW_VALIDATION_REQUEST);
		assertTrue(svr.isSuccess());
		// The intrastack move is now validated at tier 2, because the carried inbound container's
		// WI is counted at tier 1.
		assertEquals(2, svr.getTier());
	}

	/**
	 * Checks that bypassed moves don't cause an NPE.
	 */
	@Test
	public void testBypassedMovesNPE() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		// Model Setup
		modelBuilder.createCrane().coveringEntireLane();
		modelBuilder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch).to(modelBuilder.coordinate("A1", 1, 1, 1));
		modelBuilder.createInboundMove()
				.from(modelBuilder.coordinate("T1", 5, 1, 1))
				.to(modelBuilder.coordinate("A1", 5, 1, 1))
				.withTruckInTransit();
		// The 40ft container occupies the trucking move's planned end, so that move goes through
		// stowage correction alongside the bypassed move.
		modelBuilder.createContainer(modelBuilder.coordinate("A1", 5, 1, 1)).withLength40();
		harness().writeModel(modelBuilder);

		// Set bypass on the first move's carry wi after writing the model.
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, modelBuilder.move(0).getCarryWiGkey());
			// The bypass is set on the persisted WI after writeModel, so the sequencer reads it
			// from the database.
			wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		});

		// Run sequencer - just make sure there is no exception
		runRtgSequencer(modelBuilder.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
	}

	/**
	 * This is a unit test of getExcludedStacks. It requires mocks for the context, the candidate move and
	 * its start coordinate.
	 */
	@Test
	public void testGetExcludedStacks() {
		IRtgDataProviderContext contextMock = createMock(IRtgDataProviderContext.class);
		IRtgCandidateMove moveMock = createMock(IRtgCandidateMove.class);
		ICoordinate startCoordMock = createMock(ICoordinate.class);

		// A single candidate move means each case below can yield at most one excluded stack.
		expect(contextMock.getCandidateMoves()).andReturn(Collections.singletonList(moveMock)).anyTimes();
		expect(startCoordMock.getBinGkey()).andReturn(2222L).anyTimes();
		replay(contextMock, startCoordMock);

		RtgStowageCorrectionComponent sut = new RtgStowageCorrectionComponent();
		// getExcludedStacks reads candidate moves from _context, so the context must be injected
		// before each call.
		sut._context = contextMock;

		// Exclude inbound moves
		reset(moveMock);
		// Only isOutbound is expected here, and any further call on the mock would fail. This pins
		// that inbound moves are dropped before their state or start coordinate is read.
		expect(moveMock.isOutbound()).andReturn(false);
		replay(moveMock);
		assertTrue("only outbound moves should be considered", sut.getExcludedStacks().isEmpty());
		verify(moveMock);
		reset(moveMock);

		// The state alternatives to INCLUDED below are not exhaustive.

		// Include outbound moves, state INCLUDED
		expect(moveMock.isOutbound()).andReturn(true);
		expect(moveMock.getState()).andReturn(State.INCLUDED);
		expect(moveMock.getStartCoordinate()).andReturn(startCoordMock);
		replay(moveMock);
		assertEquals("unexpected number of excluded stacks", 1, sut.getExcludedStacks().size());
		verify(moveMock);
		reset(moveMock);

		// Include outbound moves, state BLOCKED
		expect(moveMock.isOutbound()).andReturn(true);
		// anyTimes because the state of a BLOCKED move may be read more than once. It is still
		// counted as one excluded stack, the same as INCLUDED.
		expect(moveMock.getState()).andReturn(State.BLOCKED).anyTimes();
		expect(moveMock.getStartCoordinate()).andReturn(startCoordMock);
		replay(moveMock);
		assertEquals("unexpected number of excluded stacks", 1, sut.getExcludedStacks().size());
		verify(moveMock);
		reset(moveMock);

		// Exclude outbound moves with null start coordinate
		expect(moveMock.isOutbound()).andReturn(true);
		expect(moveMock.getState()).andReturn(State.INCLUDED);
		// An outbound move without a start coordinate adds no stack, and no exception is expected.
		expect(moveMock.getStartCoordinate()).andReturn(null);
		replay(moveMock);
		assertEquals("unexpected number of excluded stacks", 0, sut.getExcludedStacks().size());
		verify(moveMock);
	}

	/**
	 * Verifies stowage correction with the PTT/DTR parameter set to "1" and the planned row temp blocked.
	 */
	@Test
	public void testBlockedRowNoLadenGantry() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		modelBuilder.createCrane().coveringEntireLane();
		ICoordinate endCoord = modelBuilder.coordinate("A1", 1, 1, 1);
		modelBuilder.createInboundMove().withTruckInTransit().to(endCoord);

		harness().writeModel(modelBuilder);
		session().openAndRun(() -> {
			// The parameter is set in the same session as the temp block, before the sequencer
			// runs.
			ArgoTestUtil.setPTTDTREcParameter("1");
			IBlock block = modelBuilder.getRtgLane().findBlockByName("A1");
			RtgTestUtils.tempBlockStacksInBlockRange(block.getBlockGkey(), modelBuilder.row("A1", 1));
		});

		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		results.assertCandidateMoveCount(1, State.BLOCKED);
		assertEquals(ControlPropertyKeys.RTG_SEQUENCER_UNABLE_TO_CORRECT_PLANNED_STOWAGE_POSITION, results.getOnlyCandidateMove().getBlockedReason().getMessageKey());
	}


	/**
	 * Verifies stowage correction of a 40ft move with the PTT/DTR parameter set to "1" and the adjacent row
	 * temp blocked.
	 */
	@Test
	public void test40FtAdjacentBlockedRowNoLadenGantry() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		modelBuilder.createCrane().coveringEntireLane();
		ICoordinate endCoord = modelBuilder.coordinate("A1", 1, 1, 1);
		modelBuilder.createInboundMove().withTruckInTransit().withLength40().to(endCoord);

		harness().writeModel(modelBuilder);
		session().openAndRun(() -> {
			ArgoTestUtil.setPTTDTREcParameter("1");
			IBlock block = modelBuilder.getRtgLane().findBlockByName("A1");
			RtgTestUtils.tempBlockStacksInBlockRange(block.getBlockGkey(), modelBuilder.row("A1", 2));
		});

		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		// Only row 2 is temp blocked, yet the 40ft move planned in row 1 still ends BLOCKED with
		// the unable-to-correct key.
		results.assertCandidateMoveCount(1, State.BLOCKED);
		assertEquals(ControlPropertyKeys.RTG_SEQUENCER_UNABLE_TO_CORRECT_PLANNED_STOWAGE_POSITION, results.getOnlyCandidateMove().getBlockedReason().getMessageKey());
	}

	/**
	 * Verifies stowage correction with the PTT/DTR parameter set to "0" and the planned row temp blocked.
	 */
	@Test
	public void testBlockedRowWithLadenGantry() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		modelBuilder.createCrane().coveringEntireLane();
		ICoordinate endCoord = modelBuilder.coordinate("A1", 1, 1, 1);
		modelBuilder.createInboundMove().withTruckInTransit().to(endCoord);

		harness().writeModel(modelBuilder);
		session().openAndRun(() -> {
			ArgoTestUtil.setPTTDTREcParameter("0");
			IBlock block = modelBuilder.getRtgLane().findBlockByName("A1");
			RtgTestUtils.tempBlockStacksInBlockRange(block.getBlockGkey(), modelBuilder.row("A1", 1));
		});

		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		// With the parameter at "0", the same blocked row that blocks the move in
		// testBlockedRowNoLadenGantry does not block it. The move stays a candidate with a
		// corrected end position.
		results.assertCandidateMoveCount(0, State.BLOCKED);

		// the end position is moved out of the blocked row
		assertNotEquals(1, results.getOnlyCandidateMove().getEndCoordinate().getFirstBayIndex());
	}

	/**
	 * Tests the reason code when the crane covering the end block is unavailable.
	 */
	@Test
	public void testDeckingCheRangeNotPresent() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

		modelBuilder.createCrane().coveringEntireBlock("A1");
		modelBuilder.createCrane().withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL).coveringEntireBlock("A2");

		// create stowage conflict
		modelBuilder.createInboundMove()
				.to(modelBuilder.coordinate("A2", 1, 1, 1))
				.withTruckArrivedAt(modelBuilder.coordinate("T2", 1, 1, 1));
		modelBuilder.yard().withTempBlocked(modelBuilder.stack("A2", 1, 1));

		harness().writeModels(modelBuilder);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// This lifts CHE-zone restriction of the WI query for the run. The test expects the A2
		// move to be read as a candidate even though the crane covering A2 is unavailable.
		configProvider.setIsWiQueryRestrictedByCheZone(false);
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName(), configProvider);

		IRtgCandidateMove m = results.getOnlyCandidateMove();
		Assert.assertEquals(State.BLOCKED, m.getState());
		// The reason here is the crane-reach key, not the unable-to-correct key used when no stack
		// is free.
		assertPropertyKey(ControlPropertyKeys.RTG_SEQUENCER_NO_SINGLE_CRANE_CAN_REACH_START_AND_END_COORDINATES, m.getUserMessage());
	}
}
