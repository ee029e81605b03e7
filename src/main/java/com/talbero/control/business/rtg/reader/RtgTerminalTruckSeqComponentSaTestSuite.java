/*
 * Tests RtgTerminalTruckSeqComponent in two ways. testFilter checks the isTwinUtr predicate
 * directly against EasyMock moves. The other tests build one-crane lane models with a twin-carry
 * pair and write them with the harness. Some then change truck EC parameters, entity fields or
 * candidate moves through a component inserted ahead of RtgTerminalTruckSeqComponent. Each runs
 * the full sequencer and checks the crane's assignment order and the TRUCK_SEQ relations in the
 * precedence model. twinCarryInbound and twinCarryVesselLoad supply the standard pairs, and the
 * assert helpers check two-move results.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.ExcludeMovesComponent;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.function.Predicate;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgTerminalTruckSeqComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Verifies filtering works.
	 */
	@Test
	public void testFilter() {
		// move0 is EXCLUDED yet must pass the filter, because isTwinUtr tests only
		// isTruckTwinCarry and isGateMove and never reads the move state.
		IRtgCandidateMove move0 = EasyMock.createMock("move0", IRtgCandidateMove.class);
		EasyMock.expect(move0.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();
		EasyMock.expect(move0.isGateMove()).andReturn(false).anyTimes();
		EasyMock.expect(move0.isTruckTwinCarry()).andReturn(true).anyTimes();

		// move1 has no isGateMove expectation. The and() in isTwinUtr short-circuits once
		// isTruckTwinCarry is false, so isGateMove is never reached. On a default (non-nice)
		// EasyMock mock an unexpected call would fail the test.
		IRtgCandidateMove move1 = EasyMock.createMock("move1", IRtgCandidateMove.class);
		EasyMock.expect(move1.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(move1.isTruckTwinCarry()).andReturn(false).anyTimes();

		// move2 is a twin carry but also a gate move, so the negated isGateMove term rejects it.
		IRtgCandidateMove move2 = EasyMock.createMock("move2", IRtgCandidateMove.class);
		EasyMock.expect(move2.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		EasyMock.expect(move2.isTruckTwinCarry()).andReturn(true).anyTimes();
		EasyMock.expect(move2.isGateMove()).andReturn(true).anyTimes();

		EasyMock.replay(move0, move1, move2);
		Predicate<IRtgCandidateMove> filter = new RtgTerminalTruckSeqComponent().isTwinUtr();
		Assert.assertTrue(filter.test(move0));
		Assert.assertFalse(filter.test(move1));
		Assert.assertFalse(filter.test(move2));

		// The anyTimes expectations allow zero calls, so verify passes even though getState is
		// never invoked.
		EasyMock.verify(move0, move1, move2);
	}

	/**
	 * Tests inbound twin carry sequencing.
	 */
	@Test
	public void testTwinCarryInbound() {
		RtgModelBuilder builder = twinCarryInbound();
		IRtgMove frontMove = builder.move(0);
		IRtgMove backMove = builder.move(1);

		harness().writeModel(builder);

		// The second parameter value changes between the two runs, "2" here and "3" below. The
		// expected first move flips from frontMove to backMove.
		updateTrkEcParameters("0", "2");
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		results.assertMoveCount(2);
		IRtgMove move0 = results.getOnlyCrane().getAssignments().get(0).getMove();
		IRtgMove move1 = results.getOnlyCrane().getAssignments().get(1).getMove();
		Assert.assertEquals("incorrect move came first", frontMove.getLiftWiGkey(), move0.getLiftWiGkey());
		// The relation is looked up from the first assignment to the second, so it must point in
		// the same direction as the crane's chosen order.
		Assert.assertTrue(results.getModel().getPrecedenceModel().hasDirectRelation(move0, move1, "TRUCK_SEQ"));

		updateTrkEcParameters("0", "3"); // aft first

		RtgSequencerResults results2 = runRtgSequencer(builder.getLaneName());
		results2.assertMoveCount(2);
		IRtgMove move01 = results2.getOnlyCrane().getAssignments().get(0).getMove();
		IRtgMove move11 = results2.getOnlyCrane().getAssignments().get(1).getMove();
		Assert.assertEquals("incorrect move came first", backMove.getLiftWiGkey(), move01.getLiftWiGkey());
		Assert.assertTrue(results2.getModel().getPrecedenceModel().hasDirectRelation(move01, move11, "TRUCK_SEQ"));

	}

	/**
	 * A twin pair with an unknown coordinate gets no truck sequence precedence, while another valid pair
	 * still does.
	 */
	@Test
	public void testNullCoordMixedWithOtherValidMoves() {
		RtgModelBuilder builder = twinCarryInbound();
		// A second pair is added whose truck is still in transit. Only this pair is altered below,
		// so it can be told apart from the valid first pair.
		builder.coordinate("T1", 1, 1, 1);
		IRtgMove move2 = builder.createInboundMove().withTruckInTransit().to(builder.coordinate("A1", 1, 2, 1));
		builder.createTwinCarryWithPrevious().withTruckInTransit().to(builder.coordinate("A1", 1, 4, 1));

		harness().writeModel(builder);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// The anonymous component runs before RtgTerminalTruckSeqComponent and clears move2's
		// start coordinate. That sends doRun into its else branch for this pair, which logs the
		// expected message and adds no relation.
		configProvider.insertComponentBefore(RtgTerminalTruckSeqComponent.class, new AbstractRtgDataProviderComponent() {
			@Override
			protected void doRun() {
				IRtgCandidateMove move = getCandidateMoves().stream()
						.filter((m) -> m.getUfvGkey().equals(move2.getUfvGkey()))
						.findFirst().orElseThrow(AssertionError::new);
				move.setStartCoordinate(null);
			}
		});

		_loggers.expect(RtgTerminalTruckSeqComponent.class).withMessage("Cannot apply truck sequence to twin moves");
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);

		@SuppressWarnings({"unchecked"})
		PrecedenceModel<IRtgMove> precedenceModel = results.getModel().getPrecedenceModel();
		// getOnlyElement fails on zero or several relations, so this proves that only one pair
		// received precedence.
		PrecedenceModel.Relation<IRtgMove> relation = Iterables.getOnlyElement(precedenceModel.getAllRelations());
		Assert.assertTrue(relation.getRelationTypes().contains("TRUCK_SEQ"));
		// The after side's carry WI gkey must match the first pair's move. This ties the single
		// relation to the pair whose coordinates are all known.
		Assert.assertEquals("constraint should be for move0/move1", builder.move(0).getCarryWiGkey(), relation.getAfter().getCarryWiGkey());
	}

	/**
	 * Tests inbound twin carry with a null carriage slot. this exercises a code path that results in two sequence moves
	 * without precedence due to null carriage slots
	 */
	@Test
	public void testTwinCarryInboundNullCarriageSlot() {
		RtgModelBuilder builder = twinCarryInbound();
		// Clearing the carriage slot of one move gives the sequencer too little to order the pair.
		// The expected result is a run that adds no relation of any type.
		builder.move(0).putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, null);

		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// no precedence relations should be seen
		Assert.assertTrue("there should be no precedence constraints", results.getModel().getPrecedenceModel().getAllRelations().isEmpty());
	}

	/**
	 * Verify that when a truck has both moves on the same carriage slot that no sequencing takes place
	 */
	@Test
	public void testTwinCarryInboundSameCarriageSlot() {
		RtgModelBuilder builder = twinCarryInbound();
		// When both moves share slot "1" the pair cannot be ordered by slot, so the whole
		// precedence model must stay empty.
		builder.move(0).putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
		builder.move(1).putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");

		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// no precedence relations should be seen
		Assert.assertTrue("there should be no precedence constraints", results.getModel().getPrecedenceModel().getAllRelations().isEmpty());
	}

	@Test
	public void testPrecedenceWhenBinsAreAbsent() {
		RtgModelBuilder builder = twinCarryVesselLoad();
		IRtgMove forwardMove = builder.move(0);
		IRtgMove aftMove = builder.move(1);
		harness().writeModel(builder);

		// The to-position bins are cleared inside a session, after writeModel and before the run,
		// so the sequencer reads WIs without bins. TRUCK_SEQ must still be produced.
		session().openAndRun(() -> {
			getEntity(WorkInstruction.class, forwardMove.getCarryWiGkey())
					.getWiToPosition().setPosBin(null);

			getEntity(WorkInstruction.class, aftMove.getCarryWiGkey())
					.getWiToPosition().setPosBin(null);
		});
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);

		assertTrkSeqPrecedence(results);
	}

	/**
	 * Precedence is still recorded between the candidate moves when one move has been removed from scope
	 */
	@Test
	public void testPrecedenceWhenOneMoveExcluded() {
		RtgModelBuilder builder = twinCarryVesselLoad();
		harness().writeModel(builder);

		// ExcludeMovesComponent runs before the truck-sequence component. The candidate move still
		// exists when the pair is sequenced, so the relation is recorded on the candidate-move
		// precedence model.
		ExcludeMovesComponent excludedMoves = new ExcludeMovesComponent(builder.move(0).getUfvGkey());
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.insertComponentBefore(RtgTerminalTruckSeqComponent.class, excludedMoves);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);
		@SuppressWarnings({"unchecked"})
		PrecedenceModel<IRtgCandidateMove> precedenceModel = results.getCandidateMovePrecedenceModel();
		Assert.assertEquals("unexpected number of precedence relationships", 1, precedenceModel.getAllRelations().size());
		// Excluding the front move leaves no assigned moves, whereas excluding the back move below
		// leaves one. In both cases exactly one candidate-move relation exists.
		results.assertMoveCount(0);

		// reverse scenario with the back move out of scope
		excludedMoves = new ExcludeMovesComponent(builder.move(1).getUfvGkey());
		// A fresh config provider is built so that the first ExcludeMovesComponent is not still in
		// the chain for the reverse run.
		configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.insertComponentBefore(RtgTerminalTruckSeqComponent.class, excludedMoves);
		results = runRtgSequencer(builder.getLaneName(), configProvider);
		precedenceModel = results.getCandidateMovePrecedenceModel();
		Assert.assertEquals("unexpected number of precedence relationships", 1, precedenceModel.getAllRelations().size());
		results.assertMoveCount(1);
	}

	/**
	 * Tests vessel load with twin carry.
	 */
	@Test
	public void testTwinCarryVesselLoadPrecedence() {
		RtgModelBuilder builder = twinCarryVesselLoad();
		IRtgMove forwardMove = builder.move(0);
		IRtgMove aftMove = builder.move(1);
		harness().writeModel(builder);

		// The same parameter pair used in the inbound test is applied here to vessel loads. The
		// forward move must come first with "2" and the aft move with "3".
		updateTrkEcParameters("0", "2");
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		assertFirstMoveLiftWiGkey(results, forwardMove.getLiftWiGkey());

		assertTrkSeqPrecedence(results);

		updateTrkEcParameters("0", "3");
		results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);

		assertFirstMoveLiftWiGkey(results, aftMove.getLiftWiGkey());

		assertTrkSeqPrecedence(results);
	}

	@Test
	public void testMoveNoTransferBay() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Only the first move gets withTruckInTransit; the twin partner is created without it.
		IRtgMove move1 = builder.createInboundMove().withTruckInTransit().to(builder.coordinate("A1", 3, 1, 1));
		builder.createTwinCarryWithPrevious().to(builder.coordinate("A1", 5, 2, 1));

		harness().writeModel(builder);

		updateTrkEcParameters("1", "0");
		session().openAndRun(() -> {
			// The truck's gkey comes from the builder's TT_GKEY resource and is cast to
			// Serializable to load the Che entity. Its job step state is then set before the run.
			Che truck = getEntity(Che.class, (Serializable) move1.getTruck().<Long>findResource(RtgModelBuilder.TT_GKEY));
				truck.setCheJobStepStateEnum(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2);
		// Both moves must be assigned and both must carry the TRANSFER_IN purpose.
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

	}

	/**
	 * Requires exactly two assignments, then checks for a direct TRUCK_SEQ relation from the first
	 * assigned move to the second.
	 */
	protected void assertTrkSeqPrecedence(RtgSequencerResults inResults) {
		inResults.assertMoveCount(2);
		IRtgMove move0 = inResults.getOnlyCrane().getAssignments().get(0).getMove();
		IRtgMove move1 = inResults.getOnlyCrane().getAssignments().get(1).getMove();
		Assert.assertTrue("expecting precedence: TRUCK_SEQ", inResults.getModel().getPrecedenceModel().hasDirectRelation(move0, move1, "TRUCK_SEQ"));
	}

	/**
	 * Also checks the count of two, so that get(0) is reached only when the expected pair was
	 * assigned.
	 */
	protected void assertFirstMoveLiftWiGkey(RtgSequencerResults inResults, Long inLiftWiGkey) {
		inResults.assertMoveCount(2);
		IRtgMove move0 = inResults.getOnlyCrane().getAssignments().get(0).getMove();
		Assert.assertEquals(inLiftWiGkey, move0.getLiftWiGkey());
	}

	/**
	 * Builds an inbound pair on lane A. The first move has its truck arrived at T1, and its twin
	 * partner leaves the same point for a different A1 coordinate. In the tests, move(0) is the
	 * front move and move(1) the back move.
	 */
	RtgModelBuilder twinCarryInbound() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate tp = builder.coordinate("T1", 1, 1, 1);
		builder.createCrane().coveringEntireLane();

		builder.createInboundMove()
				.from(tp)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(tp);

		builder.createTwinCarryWithPrevious()
				.from(tp)
				.to(builder.coordinate("A1", 1, 3, 1));
		return builder;
	}

	/**
	 * Builds two vessel-load moves from different A1 coordinates to the same T1 point, with the
	 * truck arrived there. move(0) is treated as forward and move(1) as aft.
	 */
	RtgModelBuilder twinCarryVesselLoad() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate tp = builder.coordinate("T1", 1, 1, 1);
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(tp)
				.withTruckArrivedAt(tp);

		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 1, 3, 1))
				.to(tp);
		return builder;
	}



}
