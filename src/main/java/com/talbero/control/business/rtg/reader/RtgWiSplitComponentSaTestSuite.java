/*
 * Tests how RtgWiSplitComponent decides whether, and how, a carry work instruction is split at a
 * transfer zone. Each test builds a lane model with RtgModelBuilder and persists it through
 * harness() before any session reads entities by gkey. It then either runs the sequencer or data
 * provider end to end and inspects the resulting work-instruction chain inside a session, or wraps
 * a builder move in an RtgCandidateMove and calls isMoveReadyToSplit directly. Gate-move handling
 * is checked with EasyMock mocks, whose expected calls are confirmed by verify after replay.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class RtgWiSplitComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Passed to the interstack assertion helpers so that they check the split work-instruction
	 * chain, rather than expecting an empty model.
	 */
	static final boolean EXPECT_SPLIT = true;


	@Test
	public void testInterstackMoveOutbound() {
		// The outbound setup returns lane A's builder, so the data provider runs for the lane
		// where the move starts, while the work instruction's position has been changed to stack
		// BB-1-1.
		RtgModelBuilder builderA = doSetupForOneOutboundTest();
		IRtgModel resultA = runRtgSequencerDataProvider(builderA.getLaneName());
		assertInterstackMoveTestResultsOutbound(resultA, EXPECT_SPLIT);
	}

	@Test
	public void testInterstackMoveInbound() {
		// The inbound setup returns lane B's builder, so the data provider runs for the lane that
		// holds the destination stack BB-1-1.
		RtgModelBuilder builderB = doSetupForOneInboundTest();
		IRtgModel resultB = runRtgSequencerDataProvider(builderB.getLaneName());
		assertInterstackMoveTestResultsInbound(resultB, EXPECT_SPLIT);
	}

	@Test
	public void testInboundAsyncSplit() throws InterruptedException {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// -> A1-1-1
		builder.createInboundMove()
			.withMoveKind(WiMoveKindEnum.VeslDisch)
			.to(builder.coordinate("A1", 1, 1, 1))
			.withTruckInTransit();

		// The model must be written before the sequencer runs, because the sequencer reads the
		// persisted work instructions rather than the builder.
		harness().writeModel(builder);

		// The config enables async inbound splitting; the assertion requires that the audit
		// messages of the single candidate move do not contain the queued-split message.
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), getRtgSequencerTestConfigProviderAsyncSplit());
		IRtgCandidateMove move = results.getOnlyCandidateMove();
		Assert.assertFalse(move.getAuditMessages().toString().contains("async move split queued - will be split before next sequencer run"));
	}

	@Test
	public void testIsMoveReadyToSplitMoveInTZ() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// -> T1
		IRtgMove move = builder.createOutboundMove()
			.from(builder.coordinate("A1", 1, 1, 1))
			.withTruckInTz(builder.findBlockByName("T1"));

		harness().writeModels(builder);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();

		session().openAndRun(() -> {
			long wiGkey = move.getCarryWiGkey();
			Che che = getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));;
			WorkInstruction carryWi = getEntity(WorkInstruction.class, wiGkey);

			// The candidate wraps the builder move and receives the persisted carry WI and that
			// WI's ITV as carry CHE, which are the inputs the readiness check is given.
			IRtgCandidateMove candidateMove = new RtgCandidateMove(move);
			candidateMove.setCarryWi(carryWi);
			candidateMove.setCarryChe(carryWi.getWiItv());

			// The component gets the config provider from this context under CONFIG_PROVIDER, and
			// setContext is called before isMoveReadyToSplit.
			IRtgDataProviderContext context = new BasicRtgDataProviderContext();
			context.putValue(IRtgDataProviderContext.CONFIG_PROVIDER, configProvider);

			RtgWiSplitComponent component = new RtgWiSplitComponent();
			component.setContext(context);

			// assert that a move with the truck in the transfer zone can be split
			Assert.assertTrue(component.isMoveReadyToSplit(candidateMove));
		});
	}

	@Test
	public void testIsMoveReadyToSplitMoveInTransit() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// -> truck
		IRtgMove move = builder.createOutboundMove()
			.from(builder.coordinate("A1", 1, 1, 1))
			.withTruckInTransit();

		harness().writeModels(builder);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();

		session().openAndRun(() -> {
			long wiGkey = move.getCarryWiGkey();
			Che che = getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));;
			WorkInstruction carryWi = getEntity(WorkInstruction.class, wiGkey);

			IRtgCandidateMove candidateMove = new RtgCandidateMove(move);
			candidateMove.setCarryWi(carryWi);
			candidateMove.setCarryChe(carryWi.getWiItv());

			IRtgDataProviderContext context = new BasicRtgDataProviderContext();
			context.putValue(IRtgDataProviderContext.CONFIG_PROVIDER, configProvider);

			RtgWiSplitComponent component = new RtgWiSplitComponent();
			component.setContext(context);

			// assert that a move with the truck in transit can be split
			Assert.assertTrue(component.isMoveReadyToSplit(candidateMove));
		});
	}

	@Test
	public void testIsMoveReadyToSplitMovePlanned() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// -> new move
		IRtgMove move = builder.createOutboundMove()
			.from(builder.coordinate("A1", 1, 1, 1));

		harness().writeModels(builder);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();

		session().openAndRun(() -> {
			long wiGkey = move.getCarryWiGkey();
			Che che = getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));;
			WorkInstruction carryWi = getEntity(WorkInstruction.class, wiGkey);

			IRtgCandidateMove candidateMove = new RtgCandidateMove(move);
			candidateMove.setCarryWi(carryWi);
			candidateMove.setCarryChe(carryWi.getWiItv());

			IRtgDataProviderContext context = new BasicRtgDataProviderContext();
			context.putValue(IRtgDataProviderContext.CONFIG_PROVIDER, configProvider);

			RtgWiSplitComponent component = new RtgWiSplitComponent();
			component.setContext(context);

			// assert that a merely planned move is not ready to be split
			Assert.assertFalse(component.isMoveReadyToSplit(candidateMove));
		});
	}

	@Test
	public void testIsUpdateWiTzPositionEnabledForGateMove() {
		// isGateMove is expected exactly once; verify fails if the component does not ask, and the
		// default mock throws if it asks anything else.
		IRtgCandidateMove mockMove = EasyMock.createMock(IRtgCandidateMove.class);
		EasyMock.expect(mockMove.isGateMove()).andReturn(true).once();

		RtgWiSplitComponent component = new RtgWiSplitComponent();
		EasyMock.replay(mockMove);

		Assert.assertFalse(component.isUpdateWiTzPositionEnabled(mockMove));

		EasyMock.verify(mockMove);
	}

	@Test
	public void testComponentMoveFilterForGateMove() {
		IRtgCandidateMove mockMove = EasyMock.createMock(IRtgCandidateMove.class);

		// With these expectations, filter may query state, intrastack and gate flag once each; an
		// INCLUDED, non-intrastack gate move must be rejected.
		EasyMock.expect(mockMove.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).once();
		EasyMock.expect(mockMove.isIntrastack()).andReturn(false).once();
		EasyMock.expect(mockMove.isGateMove()).andReturn(true).once();

		EasyMock.replay(mockMove);
		RtgWiSplitComponent component = new RtgWiSplitComponent();
		Assert.assertFalse("Gate moves must be filtered out for this component", component.filter(mockMove));
		EasyMock.verify(mockMove);
	}

	
	@Test
	public void testMoveSplitForTwinDischarges() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// -> A1-1-1
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTransit();
		
		// -> A1-1-2
		builder.createTwinCarryWithPrevious().to(builder.coordinate("A1", 1, 1, 2));
		
		harness().writeModel(builder);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		session().openAndRun(()-> {
			long carryAGkey = move1.getCarryWiGkey();
			Che che = getEntity(Che.class, (Serializable) move1.getTruck().findResource(RtgModelBuilder.TT_GKEY));;
		    });		
		// Runs the data provider with the default test config; two moves are expected, one for
		// each twin container.
		IRtgModel results = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

		Assert.assertEquals("unexpected number of moves", 2, results.getMoves().size());
	}


	/**
	 * Wraps the builder's first move the same way the readiness tests do, and returns
	 * isMoveReadyToSplit through openAndGet so the entity lookups run inside a session.
	 */
	private boolean getIsMoveReadyToSplitResult(final RtgModelBuilder inBuilderA) {
		final IRtgSequencerConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();

		return session().openAndGet(() -> {
			IRtgMove move = inBuilderA.getMoves().get(0);
			WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());

			IRtgCandidateMove candidateMove = new RtgCandidateMove(move);
			candidateMove.setCarryWi(carryWi);
			candidateMove.setCarryChe(carryWi.getWiItv());

			IRtgDataProviderContext context = new BasicRtgDataProviderContext();
			context.putValue(IRtgDataProviderContext.CONFIG_PROVIDER, configProvider);

			RtgWiSplitComponent component = new RtgWiSplitComponent();
			component.setContext(context);

			// whether the first move of the builder can be split
			return component.isMoveReadyToSplit(candidateMove);
		});
	}

	@NotNull
	private RtgModelBuilder doSetupForOneOutboundTest() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		// A1-1-1 -> truck
		IRtgMove move = builderA.createOutboundMove()
			.withMoveKind(WiMoveKindEnum.YardMove)
			.from(builderA.coordinate("A1", 1, 1, 1))
			.withTruckInTransit();

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		// Move the container to lane B
		session().openAndRun(() -> {
			long wiGkey = move.getCarryWiGkey();
			WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);

			// BB-1-1 is turned into a 20-foot yard position, the form updateWiPosition takes.
			LocPosition posInBlockB = RtgTestUtils.getYardPositionForCoordinate(builderB.coordinate("BB", 1, 1, 1), EquipBasicLengthEnum.BASIC20);
			wi.updateWiPosition(posInBlockB);
		});
		return builderA;
	}

	@NotNull
	private RtgModelBuilder doSetupForOneInboundTest() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		// truck -> BB-1-1
		IRtgMove move = builderB.createInboundMove()
			.withMoveKind(WiMoveKindEnum.YardMove)
			.to(builderB.coordinate("BB", 1, 1, 1))
			.withTruckInTransit();

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		// Move the container to lane B
		session().openAndRun(() -> {
			Long wiGkey = move.getCarryWiGkey();
			WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);

			LocPosition posInBlockB = RtgTestUtils.getYardPositionForCoordinate(builderB.coordinate("BB", 1, 1, 1), EquipBasicLengthEnum.BASIC20);
			wi.updateWiPosition(posInBlockB);
		});
		return builderB;
	}

	/**
	 * For an outbound split, the lift WI's next WI must be the carry WI, and the carry WI must
	 * start in a transfer zone and end outside one.
	 */
	private void assertInterstackMoveTestResultsOutbound(IRtgModel inResultA, boolean inExpectedSplit) {
		session().openAndRun(() -> {
			// Trace logging for the component is enabled before the assertions run.
			LogUtils.setLogLevel(RtgWiSplitComponent.class, Level.TRACE);

			// An empty model yields null, which only the no-split branch accepts.
			IRtgMove moveA = inResultA.getMoves().isEmpty() ? null : inResultA.getMoves().get(0);
			if (inExpectedSplit) {
				Assert.assertTrue(moveA != null);

				WorkInstruction liftWiA = getEntity(WorkInstruction.class, moveA.getLiftWiGkey());
				WorkInstruction carryWiA = getEntity(WorkInstruction.class, moveA.getCarryWiGkey());

				Assert.assertTrue(liftWiA.getNextWorkInstruction() != null);
				Assert.assertEquals(liftWiA.getNextWorkInstruction().getWiGkey(), carryWiA.getWiGkey());

				Assert.assertTrue(carryWiA.getWiFromPosition() != null);
				Assert.assertTrue(carryWiA.getWiFromPosition().isTransferZone());
				Assert.assertTrue(carryWiA.getWiToPosition() != null);
				Assert.assertFalse(carryWiA.getWiToPosition().isTransferZone());

			} else {
				Assert.assertTrue(moveA == null);
			}
		});
	}

	/**
	 * For an inbound split, the lift WI's previous WI must be the carry WI, and the carry WI must
	 * be positioned in a transfer zone and come from outside one.
	 */
	private void assertInterstackMoveTestResultsInbound(IRtgModel inResultA, boolean inExpectedSplit) {
		session().openAndRun(() -> {
			LogUtils.setLogLevel(RtgWiSplitComponent.class, Level.TRACE);

			IRtgMove moveA = inResultA.getMoves().isEmpty() ? null : inResultA.getMoves().get(0);
			if (inExpectedSplit) {
				Assert.assertTrue(moveA != null);

				WorkInstruction liftWiA = getEntity(WorkInstruction.class, moveA.getLiftWiGkey());
				WorkInstruction carryWiA = getEntity(WorkInstruction.class, moveA.getCarryWiGkey());

				Assert.assertTrue(liftWiA.getPreviousWorkInstruction() != null);
				Assert.assertEquals(liftWiA.getPreviousWorkInstruction().getWiGkey(), carryWiA.getWiGkey());

				Assert.assertTrue(carryWiA.getWiPosition() != null);
				Assert.assertTrue(carryWiA.getWiPosition().isTransferZone());
				Assert.assertTrue(carryWiA.getWiFromPosition() != null);
				Assert.assertFalse(carryWiA.getWiFromPosition().isTransferZone());

			} else {
				Assert.assertTrue(moveA == null);
			}
		});
	}

	@NotNull
	private static RtgSequencerTestConfigProvider getRtgSequencerTestConfigProviderAsyncSplit() {
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setAsyncSplittingUsedInbound(true);
		return configProvider;
	}

}
