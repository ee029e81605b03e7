package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.ExcludeMovesComponent;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgRehandleComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testSingleRehandleMoveKind() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// one outbound move, which is blocked by a container with no move
		builder.createOutboundMove().withTruckInTransit().from(builder.coordinate("A1", 1, 1, 1));
		// The fourth coordinate value is the tier, so this container at tier 2 sits on the
		// outbound move at tier 1.
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// a single rehandle move should be generated
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);

		// findFirst().get() throws if there is no rehandle move, but the count assertions above
		// already guarantee there is exactly one.
		IRtgMove rehandleMove = results.getModel().getMoves().stream()
				.filter(m -> m.getWaMovePurpose() == WaMovePurposeEnum.REHANDLE).findFirst().get();
		// A rehandle of a container with no move of its own must be a yard shift.
		Assert.assertEquals(WiMoveKindEnum.YardShift, rehandleMove.getWiMoveKind());
	}

	@Test
	public void testSingleRehandleOutboundWithNoTruckDispatched() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// single blocked outbound move
		builder.createOutboundMove().withTruckInTransit().from(builder.coordinate("A1", 1, 1, 1));
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2));

		// mocking sorting logic to not return a swap candidate if truck is not dispatched
		RtgRehandleComponent rehandleComponent = createMockRehandleComponentWithSwapAllowed(null);
		EasyMock.replay(rehandleComponent);

		RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		testConfigProvider.replaceComponent(RtgRehandleComponent.class, rehandleComponent);
		harness().writeModel(builder);

		// two transfer out moves, no rehandle moved
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), testConfigProvider);
		results.assertMoveCount(2);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
	}

	@Test
	public void testSingleRehandleOutboundWithNoTruckDispatchedWithEmtFar() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// single blocked outbound move
		builder.createOutboundMove().withTruckInTransit().from(builder.coordinate("A1", 1, 1, 1));
		// Differs from the previous test only in the vessel-load kind and an EMT 90 minutes ahead.
		// With these, one rehandle is expected instead of two transfer outs.
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 1, 1, 2))
				.withEmt(builder.nowPlus(90, TimeUnit.MINUTES));

		// mocking sorting logic to not return a swap candidate if truck is not dispatched
		RtgRehandleComponent rehandleComponent = createMockRehandleComponentWithSwapAllowed(null);
		EasyMock.replay(rehandleComponent);

		RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		testConfigProvider.replaceComponent(RtgRehandleComponent.class, rehandleComponent);
		harness().writeModel(builder);

		// one transfer out move and one rehandle move
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), testConfigProvider);
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
	}

	@Test
	public void testNoRehandleWhenTruckSwappingPossible() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// single blocked outbound move
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2)).withTruckInTransit();

		// mocking sorting logic to always return a swap candidate
		RtgRehandleComponent rehandleComponent = createMockRehandleComponentWithSwapAllowed(moveA);
		EasyMock.replay(rehandleComponent);

		harness().writeModel(builder);

		// two transfer out moves, no rehandle moved
		RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		testConfigProvider.replaceComponent(RtgRehandleComponent.class, rehandleComponent);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), testConfigProvider);
		results.assertMoveCount(2);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
		// Because the expectation is anyTimes, verify only confirms that no unexpected mocked call
		// was made. It does not require findSwapCandidate to be called.
		EasyMock.verify(rehandleComponent);
	}

	@Test
	public void testNoRehandleWhenTruckSwappingPossibleTZArrived() {
		// Trucks count as arrived once they are in the transfer zone, so the lower move's truck is
		// placed in block T1 rather than at a coordinate.
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// single blocked outbound move
		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2)).withTruckInTransit();
		// The config model is written together with the lane model, before the sequencer runs.
		harness().writeModels(configModel, builder);

		// two transfer out moves, no rehandle moved
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);
		results.assertMoveCount(2);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);

		//Verify pickup and drop truck are not same
		RtgRehandleComponent rehandleComponent = configProvider.getComponent(RtgRehandleComponent.class);
		// Reads the component's own truck map after the run. assertNotSame compares references, so
		// each truck assigned for a swap must be a different object from the move's own truck. An
		// empty map passes without checking anything.
		Map<IRtgCandidateMove, ITruck> truckMap = rehandleComponent._moveToAssignedTruck;
		Iterator<Map.Entry<IRtgCandidateMove, ITruck>> moveItr = truckMap.entrySet().iterator();
		while (moveItr.hasNext()) {
			Map.Entry<IRtgCandidateMove, ITruck> moveEntry = moveItr.next();
			Assert.assertNotSame(moveEntry.getKey().getTruck(), moveEntry.getValue());
		}
	}

	@Test
	public void testRehandleForContainerWithoutMoveBeforeIntrastackMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// an undispatched intrastack move blocked by cargo with no move
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));
		// Containers without a move above an intrastack pickup still need a rehandle first.
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));

		// one intrastack move and one rehandle move
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.INTRASTACK);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
	}

	@Test
	public void testCreateRehandleforUndispatchedMoveBeforeIntrastackMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// an undispatched intrastack move blocked by an undispatched outbound move
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));
		// The blocking outbound move has no truck, yet it is planned as a transfer out rather than
		// rehandled.
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2));

		// one intrastack move and one transfer out move
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.INTRASTACK);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
	}

	@Test
	public void testNoRehandleForIntrastackMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// dispatched outbound move blocked by undispatched intrastack move
		builder.createOutboundMove().withTruckInTransit().from(builder.coordinate("A1", 1, 1, 1));
		// Even though the intrastack move blocks a dispatched outbound move, it keeps its
		// intrastack purpose and no extra rehandle is added.
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 2)).to(builder.coordinate("A1", 5, 1, 1));

		// one transfer out and one intrastack move
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(1, WaMovePurposeEnum.INTRASTACK);
	}

	@Test
	public void testFailedToDeckForSingleRehandle() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// one outbound move blocked by a container with no move
		IRtgMove move = builder.createOutboundMove().withTruckInTransit().from(builder.coordinate("A1", 1, 1, 1));
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));

		harness().writeModel(builder);

		// temp block all stacks in block A1 to mark all stacks as full
		session().openAndRun(() -> {
			IBlock block = builder.getRtgLane().findBlockByName("A1");
			RtgTestUtils.tempBlockAllStacksInBlock(block);
			// Runs after the block-wide temp block, so this one stack, the move's start stack, is
			// reset again. Swapping the two calls would leave it blocked.
			RtgTestUtils.resetStatusCharsForYardStack(move.getStartCoordinate().getBinGkey());
		});

		// no moved pass validation, one rehandle failed to acquire deck slot
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// With no free deck slot, neither the rehandle nor the move beneath it can be planned, so
		// both candidates end up BLOCKED.
		results.assertCandidateMoveCount(2, IRtgCandidateMove.State.BLOCKED);
	}

	@Test
	public void testFailedToDeckForBlockingOutboundMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// first blocking move will not found a deck, second move is waiting for that trucks
		IRtgMove move = builder.createOutboundMove().withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
				.from(builder.coordinate("A1", 1, 1, 1));
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2)).withTruckInTransit();

		harness().writeModel(builder);

		// temp block all stacks in block A1 to mark all stacks as full
		session().openAndRun(() -> {
			IBlock block = builder.getRtgLane().findBlockByName("A1");
			RtgTestUtils.tempBlockAllStacksInBlock(block);
			RtgTestUtils.resetStatusCharsForYardStack(move.getStartCoordinate().getBinGkey());
		});

		// mocking the rehandle decision to always prefer a rehandle over the planned move
		RtgRehandleComponent rehandleComponent = (RtgRehandleComponent) EasyMock.createMockBuilder(RtgRehandleComponent.class).addMockedMethod("isRehandleInsteadOfPlannedMove").withConstructor().createMock();
		EasyMock.expect(rehandleComponent.isRehandleInsteadOfPlannedMove((IRtgCandidateMove) EasyMock.anyObject(), (List<IRtgCandidateMove>) EasyMock.anyObject()))
				.andReturn(true).anyTimes();
		EasyMock.replay(rehandleComponent);

		// one rehandle is excluded and two transfer outs are accepted since one truck doesn't have an assigned deck slot
		RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		testConfigProvider.replaceComponent(RtgRehandleComponent.class, rehandleComponent);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), testConfigProvider);
		// The rehandle that cannot get a deck slot is excluded. Both transfer outs are still
		// accepted, one of them without an assigned deck slot for its truck.
		results.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);
		results.assertCandidateMoveCount(2, IRtgCandidateMove.State.ACCEPTED);
		EasyMock.verify(rehandleComponent);
	}

	@Test
	public void testNoQueriesForInboundMove() {

		RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
		harness().writeModel(builder);
		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		runRtgSequencer(builder.getLaneName(), configProvider);

		//Assert the count to be 0
		RtgRehandleComponent rehandleComponent = configProvider.getComponent(RtgRehandleComponent.class);
		// A lane with a single inbound move must not trigger any rehandle query.
		Assert.assertEquals("unexpected number of rehandle queries", 0, rehandleComponent._queryCount);
	}

	@Test
	public void testRehandleRequiredForPrecedenceConstraints() {

		//Move below and above
		IRtgCandidateMove moveBelow = EasyMock.createMock("moveBelow", IRtgCandidateMove.class);
		EasyMock.expect(moveBelow.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();

		IRtgCandidateMove moveAbove = EasyMock.createMock("moveAbove", IRtgCandidateMove.class);
		EasyMock.expect(moveAbove.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		// Exactly one audit message, at any level, is expected on the upper move. verify fails if
		// it is logged zero times or twice.
		moveAbove.addAuditMessage(EasyMock.anyObject(Level.class), EasyMock.anyString());
		EasyMock.expectLastCall().once();
		EasyMock.replay(moveBelow, moveAbove);

		//Precedence Model
		PrecedenceModel<IRtgCandidateMove> precedenceModel = new PrecedenceModel<>();
		// The precedence relation is the only reason the call below may return true, because both
		// moves report INCLUDED.
		precedenceModel.addPrecedenceRelation(moveBelow, moveAbove, "test");

		//Set provider context
		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		context.putValue(IRtgDataProviderContext.PRECEDENCE_MODEL, precedenceModel);

		//Component
		RtgRehandleComponent component = new RtgRehandleComponent();
		// Built outside the sequencer, so the precedence model has to be supplied through a
		// context set by hand before the call.
		component.setContext(context);

		//Assert
		Assert.assertTrue("rehandleInsteadOfPlannedMove should be true because of precedence constraints",
				component.isRehandleInsteadOfPlannedMove(moveAbove, Collections.singletonList(moveBelow)));
		EasyMock.verify(moveBelow, moveAbove);
	}

	@Test
	public void testRehandleRequiredForPrecedenceConstraintsTopMoveExcluded() {

		//MoveAbove
		IRtgCandidateMove moveAbove = EasyMock.createMock("moveAbove", IRtgCandidateMove.class);
		// No precedence model is put in this context. A true result must therefore come from the
		// BLOCKED state alone, with an empty list of moves below.
		EasyMock.expect(moveAbove.getState()).andReturn(IRtgCandidateMove.State.BLOCKED).anyTimes();
		EasyMock.replay(moveAbove);

		//Set provider context
		IRtgDataProviderContext context = new BasicRtgDataProviderContext();

		//Component
		RtgRehandleComponent component = new RtgRehandleComponent();
		component.setContext(context);

		//Assert
		Assert.assertTrue("rehandleInsteadOfPlannedMove should be true because top move is not INCLUDED",
				component.isRehandleInsteadOfPlannedMove(moveAbove, Collections.emptyList()));
		EasyMock.verify(moveAbove);
	}

	@Test
	public void testRehandleDeckerChoosesSlotWithinCheRange() {

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The crane reaches only rows 4 to 10 of A1, while the reefer range is row 3 alone. The
		// reefer container blocking row 4 has no reachable slot, so nothing is planned.
		builder.createCrane().withCheRange(builder.rows("A1", 4, 10));
		builder.addReeferRange(builder.rows("A1", 3, 3));
		builder.createOutboundMove().from(builder.coordinate("A1", 4, 1, 1))
				.to(builder.coordinate("T1", 4, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 4, 1, 1));
		builder.createContainer(builder.coordinate("A1", 4, 1, 2)).withReefer();
		harness().writeModel(builder);

		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		//empty solution since we couldn't find a choice
		results.assertMoveCount(0);
	}

	@Test
	public void testRehandleForOutboundTwinCarry() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		ICoordinate tz = builder.coordinate("T1", 1, 1, 1);
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2)).withTruckArrivedAt(tz);
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 1, 1, 1));

		// no truck assigned to twin carry moves
		harness().writeModel(builder);
		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// Without the terminal truck component no truck is assigned to the twin carry. The test
		// shows that this alone does not cause a rehandle.
		configProvider.removeComponent(RtgTerminalTruckSeqComponent.class);

		runRtgSequencer(builder.getLaneName(), configProvider).assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT)
				.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
	}


	@Test
	public void testSwapNotAllowedOntoMultiCarryTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		//TwinCarry with arrived truck
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)); // tw twin
		// The twin carry at row 10, tier 2, sits on the outbound move at row 10, tier 1, which has
		// its own arrived truck. Exactly one rehandle is expected instead of a swap onto the
		// twin-carry truck.
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 10, 1, 2)); // tw twin
		builder.createOutboundMove().from(builder.coordinate("A1", 10, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 10, 1, 1));

		harness().writeModel(builder);
		runRtgSequencer(builder.getLaneName()).assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT)
				.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
	}

	@Test
	public void testRehandleNoOpForOneBlockedMovedInStack() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		//Move below in stack is bypassed
		IRtgMove moveBelow = builder.createOutboundMove().withTruckInTransit().from(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);
		session().openAndRun(() -> {
			// The bypass is set on the persisted work instruction, found by the move's carry WI
			// gkey, inside a session after writeModel.
			WorkInstruction bypassedWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, moveBelow.getCarryWiGkey());
			bypassedWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		});

		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		//we would get 0 rehandles now instead of 1 since the bypassed wi is not considered
		results.assertMoveCount(0);
	}

	@Test
	public void testTwinCarryNoExtraRehandles() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)); // tw twin
		// Here the twin carry is at tier 1, below the row 10 outbound move, so the upper container
		// goes out first and no rehandle is expected.
		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 10, 1, 1)); // tw twin
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 10, 1, 2))
				.withTruckArrivedAt(builder.coordinate("T1", 10, 1, 1));

		harness().writeModel(builder);
		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(3, WaMovePurposeEnum.TRANSFER_OUT).assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
	}

	/**
	 * <pre>
	 * LOADS are numbered
	 * X - is where container should go
	 * * - container with no move
	 * RR - previous twin carry
	 * ER - double cycle move
	 *       2   X    X
	 *       *   *    *
	 *      RR  RR    ER  <-- hatch cover top left
	 *      |   |     |
	 *     _|_ _|_  __|_
	 *       1          <-- trucks
	 */
	@Test
	public void testPrecedenceConstraints1() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		//Double cycles
		IRtgMove moveA = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 1, 1, 2))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)); // tw twin

		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 1, 1, 1)); // tw twin
		harness().writeModel(builder);

		//Rehandle for B should be no good, should do rehandle for A
		ExcludeMovesComponent excludedMoves = new ExcludeMovesComponent(moveA.getUfvGkey());

		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// The exclusion must run before RtgPrecedenceConstraintComponent, so the excluded move is
		// already out when precedence constraints are built.
		configProvider.insertComponentBefore(RtgPrecedenceConstraintComponent.class, excludedMoves);
		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);
		final RtgRehandleComponent rehandleComponent = configProvider.getComponent(RtgRehandleComponent.class);

		// since all moves are excluded, there should be no rehandle queries
		Assert.assertEquals("rehandle component should not execute any queries", 0, rehandleComponent._queryCount);
		// Both moves stay as candidates, but neither reaches the solution.
		Assert.assertEquals("expecting 2 moves (no rehandles)", 2, results.getCandidateMoves().size());
		results.assertMoveCount(0);
	}

	/**
	 * <pre>
	 * LOADS are numbered
	 * X - is where container should go
	 * O - container with  move already assigned
	 * RR - previous twin carry
	 * ER - double cycle move
	 *       X   2  1
	 *       *   OO OO
	 *      RR   ER
	 *      |    |
	 *     _|______
	 *         1       <-- trucks
	 *
	 * Assert: Rehandle is performed to satisfy 1 on top of 2.
	 */
	@Test
	public void testPrecedenceConstraints2() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		//Double cycles
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)); // tw twin

		IRtgMove moveA = builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 1, 1, 2)); // tw twin
		harness().writeModel(builder);

		//Rehandle for B should be no good, should do rehandle for A
		ExcludeMovesComponent excludedMoves = new ExcludeMovesComponent(moveA.getUfvGkey());

		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.insertComponentBefore(RtgPrecedenceConstraintComponent.class, excludedMoves);
		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
	}

	/**
	 * <pre>
	 * LOADS are numbered
	 * M - container with move already assigned
	 * RR - previous twin carry
	 * ER - double cycle move
	 *       M          1
	 *       *           X
	 *      RR  2  
	 *      |   |     
	 *     _|___|__  
	 *         1     <-- trucks
	 *
	 * Assert: Move B must be pickedup first, then Move At
	 */
	@Test
	public void testPrecedenceConstraints3() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		//Double cycles
		IRtgMove moveA = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 1, 1, 3))
				.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1)); // tw twin

		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 1, 1, 1)); // tw twin
		IRtgMove moveB = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);

		//Rehandle for B should be no good, should do rehandle for A
		ExcludeMovesComponent excludedMoves = new ExcludeMovesComponent(moveA.getUfvGkey());

		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.insertComponentBefore(RtgPrecedenceConstraintComponent.class, excludedMoves);
		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		IRtgMove move = results.getMoveForContainer(moveB.getContainerId());
		// moveB's container must get sequence number 2 in its assignment.
		Assert.assertEquals("unexpected sequence number for: " + move, 2, move.getAssignment().getSequence());
	}

	/**
	 * <pre>
	 * LOADS are numbered
	 * M - container with move already assigned
	 * RR - previous twin carry
	 * ER - double cycle move
	 *       2   1
	 *       *   *
	 *      RR  ER
	 *      |   |     <- ascr tracks
	 *     _|_ _|___  <-- trucks
	 *       M   M
	 *
	 * Assert: Must rehandle because of ASCDRT, get move 2 first.
	 */
	@Test
	public void testPrecedenceConstraints4() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		//Double cycles
		IRtgMove moveA = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)); // tw twin

		builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 5, 1, 2)); // tw twin

		IRtgMove moveC = builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));
		harness().writeModel(builder);

		//Rehandle for C should be no good, should do rehandle for A
		ExcludeMovesComponent excludedMoves = new ExcludeMovesComponent(moveA.getUfvGkey());

		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.insertComponentBefore(RtgPrecedenceConstraintComponent.class, excludedMoves);
		configProvider.setAscdrtParameter(10);
		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		IRtgMove move = results.getMoveForContainer(moveC.getContainerId());
		// moveC's container must get sequence number 2 once the ASCDRT parameter is set.
		Assert.assertEquals("unexpected sequence number for: " + move, 2, move.getAssignment().getSequence());
	}


	@Test
	public void testTzArrivedTruckForBelowMove() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// single blocked outbound move
		IRtgMove moveA = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(
				builder.coordinate("A1", 1, 1, 1)).withTruckInTz(builder.findBlockByName("T1"));
		// Each truck is put in its own CHE pool. Together with the vessel-load kind and
		// transfer-zone arrival, one rehandle is expected, unlike the transfer-zone test above
		// that expects none.
		moveA.setTruckChePoolName("PoolA");
		IRtgMove moveB = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2)).withTruckInTransit();
		moveB.setTruckChePoolName("PoolB");
		harness().writeModels(configModel, builder);

		// one rehandle and one transfer out move
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
	}


	@Test
	public void testTzNotArrivedTruckForBelowMove() {

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// single blocked outbound move
		IRtgMove moveA = builder.createOutboundMove().from(
				builder.coordinate("A1", 1, 1, 1)).withTruckInTz(builder.findBlockByName("T1"));
		moveA.setTruckChePoolName("PoolA");
		IRtgMove moveB = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2)).withTruckInTransit();
		moveB.setTruckChePoolName("PoolB");
		// No transfer-zone arrival config and no vessel-load kind here, so the truck in the zone
		// does not lead to a rehandle.
		harness().writeModels(builder);

		// two transfer out moves, no rehandle moved
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
	}

	@Test
	public void testRehandleCheRangeNotPresent() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		//UNAVAIL since model initializer would pick one by default
		builder.createCrane().coveringEntireBlock("A1");
		builder.createCrane().withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL).coveringEntireBlock("A2");
		builder.createOutboundMove().from(builder.coordinate("A2", 1, 1, 1)).withTruckArrivedAt(
				builder.coordinate("T2", 1, 1, 1));
		builder.createContainer(builder.coordinate("A2", 1, 1, 2));

		harness().writeModels(builder);
		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setIsWiQueryRestrictedByCheZone(false); // relaxed mode
		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);

		// both moves are blocked since no single crane can reach their start and end coordinates
		List<IRtgCandidateMove> candidateMoves = results.getCandidateMoves();
		Assert.assertEquals("unexpected number of candidate moves", 2, candidateMoves.size());
		for (IRtgCandidateMove m : candidateMoves) {
			Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, m.getState());
			// Each blocked candidate must carry this specific user message key, not just any
			// BLOCKED reason.
			assertPropertyKey(ControlPropertyKeys.RTG_SEQUENCER_NO_SINGLE_CRANE_CAN_REACH_START_AND_END_COORDINATES,
					m.getUserMessage());
		}
	}

	@Test
	public void testMultiTierLoadsNoRehandleRequiredForTpArrival() {
		arriveTruckForTier1AndAssertNoRehandlesForMultiTierLoads(true);
	}

	@Test
	public void testMultiTierLoadsNoRehandleRequiredForTzArrival() {
		arriveTruckForTier1AndAssertNoRehandlesForMultiTierLoads(false);
	}

	//If tier 1 is arrived for a move as soon as tier 1 is arrived all other
	// moves should be ignore for rehandle. No rehandle required for other moves.
	private void arriveTruckForTier1AndAssertNoRehandlesForMultiTierLoads(final boolean inIsTpArrival) {
		ConfigModel configModel;
		if (inIsTpArrival) {
			configModel = new ConfigModel()
					.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");
		} else {
			configModel = new ConfigModel()
					.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		}

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The crane starts at row 4, where all four stacked loads share one transfer point. Tiers
		// 1 to 4 are created bottom-up.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(
				builder.coordinate("A1", 4, 1, 1));
		ICoordinate transferPoint = builder.coordinate("T1", 4, 1, 1);
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(
				builder.coordinate("A1", 4, 1, 1)).to(transferPoint).withTruckInTransit();
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(
				builder.coordinate("A1", 4, 1, 2)).to(transferPoint).withTruckInTransit();
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(
				builder.coordinate("A1", 4, 1, 3)).to(transferPoint).withTruckInTransit();
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(
				builder.coordinate("A1", 4, 1, 4)).to(transferPoint).withTruckInTransit();
		harness().writeModels(configModel, builder);

		if (inIsTpArrival) {
			//Move UTR to TP position for tier 1
			moveUTRToTpPosition(builder.move(0));
		} else {
			//Move UTR to TZ to position for tier 1
			moveUTRToTZPosition(builder.move(0));
		}

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// All four loads go out as transfer outs once the tier 1 truck is in position. No rehandle
		// is created for tiers 2 to 4.
		results.assertMoveCount(4, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);

	}

	/**
	 * Partial mock: only findSwapCandidate is mocked and the constructor is real, so every other
	 * method runs real code. A null argument means no swap candidate is ever offered. The result
	 * stays in record state until the caller replays it, and anyTimes means verify never fails on
	 * how often it was called.
	 */
	private RtgRehandleComponent createMockRehandleComponentWithSwapAllowed(IRtgCandidateMove inMove) {
		RtgRehandleComponent rehandleComponent = (RtgRehandleComponent) EasyMock.createMockBuilder(RtgRehandleComponent.class).
				addMockedMethod("findSwapCandidate").withConstructor().createMock();
		EasyMock.expect(rehandleComponent.findSwapCandidate((IRtgCandidateMove) EasyMock.anyObject(),
				(List<IRtgCandidateMove>) EasyMock.anyObject())).andReturn(inMove).anyTimes();
		return rehandleComponent;
	}

	@Test
	public void testOutboundMoveWithRehandle() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// A yard-move kind outbound move still counts as a transfer out, and the container above
		// it is rehandled.
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardMove).from(builder.coordinate("A1", 1, 1, 1));
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));
		harness().writeModels(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
	}
}
