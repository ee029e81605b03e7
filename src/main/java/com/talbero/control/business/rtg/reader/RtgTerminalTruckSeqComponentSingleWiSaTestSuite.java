/*
 * Tests RtgTerminalTruckSeqComponent under single-WI RTG sequencing. The isTwinUtr predicate is
 * checked with EasyMock candidate moves. The other tests build lane-A models holding two
 * twin-carried moves, either inbound or vessel-load, then write them through the harness, run the
 * sequencer, and check crane assignment order and TRUCK_SEQ precedence relations. twinCarryInbound
 * and twinCarryVesselLoad supply the fixtures, and assertTrkSeqPrecedence and
 * assertFirstMoveLiftWiGkey share the check that exactly two moves land on the only crane. Each
 * scenario writes its model before runRtgSequencer; updateTrkEcParameters is changed between runs
 * of the same model to flip which move goes first.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.ExcludeMovesComponent;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.function.Predicate;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rtg trkseq single wi tests
 * <p>
 */

public class RtgTerminalTruckSeqComponentSingleWiSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

	/**
	 * The predicate accepts only move0, which is twin-carried and not a gate move; move1 fails as
	 * not twin-carried and move2 fails as a gate move. move0 is EXCLUDED yet still passes, so the
	 * predicate does not filter on state. move1 records no isGateMove expectation, so a default
	 * EasyMock mock fails this test if the predicate asks that question of a non-twin move.
	 */
	@Test
	public void testFilter () {
		IRtgCandidateMove move0 = createMock ( "move0", IRtgCandidateMove.class );
		expect ( move0.getState () ).andReturn ( IRtgCandidateMove.State.EXCLUDED ).anyTimes ();
		expect ( move0.isGateMove () ).andReturn ( false ).anyTimes ();
		expect ( move0.isTruckTwinCarry () ).andReturn ( true ).anyTimes ();

		IRtgCandidateMove move1 = createMock ( "move1", IRtgCandidateMove.class );
		expect ( move1.getState () ).andReturn ( IRtgCandidateMove.State.INCLUDED ).anyTimes ();
		expect ( move1.isTruckTwinCarry () ).andReturn ( false ).anyTimes ();

		IRtgCandidateMove move2 = createMock ( "move2", IRtgCandidateMove.class );
		expect ( move2.getState () ).andReturn ( IRtgCandidateMove.State.INCLUDED ).anyTimes ();
		expect ( move2.isTruckTwinCarry () ).andReturn ( true ).anyTimes ();
		expect ( move2.isGateMove () ).andReturn ( true ).anyTimes ();

		// Switches the mocks from recording to replay; every expectation is anyTimes, so the
		// verify at the end passes whether or not each getter was called.
		replay ( move0, move1, move2 );

		Predicate<IRtgCandidateMove> filter = new RtgTerminalTruckSeqComponent ().isTwinUtr ();

		assertTrue ( filter.test ( move0 ) );
		assertFalse ( filter.test ( move1 ) );
		assertFalse ( filter.test ( move2 ) );

		verify ( move0, move1, move2 );
	}

	@Test
	public void testTwinCarryInbound () {
		// Fixture move 0 carries slot "1" and move 1 carries slot "3", so the two parameter
		// settings below must produce opposite orders.
		RtgModelBuilder builder = twinCarryInbound ();
		// move 0 is twinCarry with front slot
		IRtgMove frontMove = builder.move ( 0 );
		// move 1 is twinCarry with aft slot
		IRtgMove backMove = builder.move ( 1 );
		harness ().writeModel ( builder );
		// move with lower value on the carriage is first
		updateTrkEcParameters ( "0", "2" );
		// Both runs check that the sequencer orders the two assignments and also links them with a
		// direct TRUCK_SEQ precedence from the first to the second.
		RtgSequencerResults results = runRtgSequencer ( builder.getLaneName () );
		results.assertMoveCount ( 2 );
		IRtgMove move0 = results.getOnlyCrane ().getAssignments ().get ( 0 ).getMove ();
		IRtgMove move1 = results.getOnlyCrane ().getAssignments ().get ( 1 ).getMove ();
		assertEquals ( "incorrect move came first", frontMove.getLiftWiGkey (), move0.getLiftWiGkey () );
		assertTrue ( results.getModel ().getPrecedenceModel ().hasDirectRelation ( move0, move1, "TRUCK_SEQ" ) );

		// move with higher value on the carriage is first
		updateTrkEcParameters ( "0", "3" );
		// The written model is reused unchanged, so the reversed order can come only from the
		// changed parameter.
		results = runRtgSequencer ( builder.getLaneName () );
		results.assertMoveCount ( 2 );
		move0 = results.getOnlyCrane ().getAssignments ().get ( 0 ).getMove ();
		move1 = results.getOnlyCrane ().getAssignments ().get ( 1 ).getMove ();
		assertEquals ( "incorrect move came first", backMove.getLiftWiGkey (), move0.getLiftWiGkey () );
		assertTrue ( results.getModel ().getPrecedenceModel ().hasDirectRelation ( move0, move1, "TRUCK_SEQ" ) );
	}

	@Test
	public void testTwinCarryInboundNullCarriageSlot () {
		// With one slot missing no order can be derived, and the test expects not even a single
		// precedence relation to be created.
		RtgModelBuilder builder = twinCarryInbound ();
		// set null slotOnCarrieage
		builder.move ( 0 ).putValue ( RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, null );
		harness ().writeModel ( builder );
		RtgSequencerResults results = runRtgSequencer ( builder.getLaneName () );
		assertTrue ( "there should be no precedence constraints", results.getModel ().getPrecedenceModel ().getAllRelations ().isEmpty () );
	}

	@Test
	public void testTwinCarryInboundSameCarriageSlot () {
		RtgModelBuilder builder = twinCarryInbound ();
		// set same slotOnCarrieage
		builder.move ( 0 ).putValue ( RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1" );
		builder.move ( 1 ).putValue ( RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1" );
		harness ().writeModel ( builder );
		RtgSequencerResults results = runRtgSequencer ( builder.getLaneName () );
		assertTrue ( "there should be no precedence constraints", results.getModel ().getPrecedenceModel ().getAllRelations ().isEmpty () );
	}

	@Test
	public void testPrecedenceWhenBinsAreAbsent () {
		// Clears the to-position bin on both carry WIs so the TRUCK_SEQ ordering must still hold
		// without bin data.
		RtgModelBuilder builder = twinCarryVesselLoad ();
		IRtgMove forwardMove = builder.move ( 0 );
		IRtgMove aftMove = builder.move ( 1 );
		harness ().writeModel ( builder );

		// The entity edits run inside a session so they are stored before the sequencer reads the
		// model.
		session ().openAndRun ( () -> {
			WorkInstruction forwardWi = getEntity ( WorkInstruction.class, forwardMove.getCarryWiGkey () );
			forwardWi.getWiToPosition ().setPosBin ( null );

			WorkInstruction aftWi = getEntity ( WorkInstruction.class, aftMove.getCarryWiGkey () );
			aftWi.getWiToPosition ().setPosBin ( null );
		} );

		RtgSequencerResults results = runRtgSequencer ( builder.getLaneName () ).assertMoveCount ( 2 );
		assertTrkSeqPrecedence ( results );
	}

	@Test
	public void testPrecedenceWhenOneMoveExcluded () {
		RtgModelBuilder builder = twinCarryVesselLoad ();
		harness ().writeModel ( builder );

		// ExcludeMovesComponent is inserted ahead of the truck-seq component, so the truck-seq
		// component sees one move already excluded. The candidate precedence relation is still
		// created. Excluding move 0 leaves no move assigned, while excluding move 1 leaves one.
		ExcludeMovesComponent excludedMoves = new ExcludeMovesComponent ( builder.move ( 0 ).getUfvGkey () );
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests ();
		configProvider.insertComponentBefore ( RtgTerminalTruckSeqComponent.class, excludedMoves );
		RtgSequencerResults results = runRtgSequencer ( builder.getLaneName (), configProvider );
		PrecedenceModel<IRtgCandidateMove> precedenceModel = results.getCandidateMovePrecedenceModel ();
		assertEquals ( "unexpected number of precedence relationships", 1l, precedenceModel.getAllRelations ().size () );
		results.assertMoveCount ( 0 );

		ExcludeMovesComponent excludedMoves1 = new ExcludeMovesComponent ( builder.move ( 1 ).getUfvGkey () );
		RtgSequencerTestConfigProvider configProvider1 = RtgTestUtils.getRtgSequencerSingleWiConfigForTests ();
		configProvider1.insertComponentBefore ( RtgTerminalTruckSeqComponent.class, excludedMoves1 );
		RtgSequencerResults results1 = runRtgSequencer ( builder.getLaneName (), configProvider1 );
		PrecedenceModel<IRtgCandidateMove> precedenceModel1 = results1.getCandidateMovePrecedenceModel ();
		assertEquals ( "unexpected number of precedence relationships", 1l, precedenceModel1.getAllRelations ().size () );
		results1.assertMoveCount ( 1 );
	}

	@Test
	public void testTwinCarryVesselLoadPrecedence () {
		// Same order and precedence checks as the inbound case, applied to two twin-carried
		// vessel-load moves picked from row positions 1 and 3.
		RtgModelBuilder builder = twinCarryVesselLoad ();
		IRtgMove forwardMove = builder.move ( 0 );
		IRtgMove aftMove = builder.move ( 1 );
		harness ().writeModel ( builder );

		// forward move should be first
		updateTrkEcParameters ( "0", "2" );
		RtgSequencerResults results = runRtgSequencer ( builder.getLaneName () );
		assertFirstMoveLiftWiGkey ( results, forwardMove.getLiftWiGkey () );
		assertTrkSeqPrecedence ( results );

		updateTrkEcParameters ( "0", "3" );
		results = runRtgSequencer ( builder.getLaneName () ).assertMoveCount ( 2 );
		assertFirstMoveLiftWiGkey ( results, aftMove.getLiftWiGkey () );
		assertTrkSeqPrecedence ( results );
	}

	@Test
	public void testMoveNoTransferBay () { // A.truck is not at TransferBay
		// Move 1 is an inbound move whose truck is still in transit, twin-carried with a second
		// move.
		RtgModelBuilder builder = newBuilderForLaneA ();
		builder.createCrane ().coveringEntireLane ();
		IRtgMove move1 = builder.createInboundMove ().withTruckInTransit ().to ( builder.coordinate ( "A1", 3, 1, 1 ) );
		builder.createTwinCarryWithPrevious ()
				.to ( builder.coordinate ( "A1", 5, 2, 1 ) );
		harness ().writeModel ( builder );

		// move1 is a truck in transit non TP.
		updateTrkEcParameters ( "1", "0" );
		// The truck's Che is loaded by the key stored under TT_GKEY and moved to the
		// TOSHIPTOCOLLECTCNTR job-step state; both moves must still be assigned.
		session ().openAndRun ( () -> {
			Che truck = getEntity ( Che.class, ( Serializable ) move1.getTruck ().findResource ( RtgModelBuilder.TT_GKEY ) );
			truck.setCheJobStepStateEnum ( CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );
		} );

		RtgSequencerResults results = runRtgSequencer ( builder.getLaneName () );
		results.assertMoveCount ( 2 );
	}

	/**
	 * Fails unless exactly two moves are assigned to the only crane and the first directly
	 * precedes the second under TRUCK_SEQ.
	 */
	protected void assertTrkSeqPrecedence ( RtgSequencerResults inResults ) {
		inResults.assertMoveCount ( 2 );
		IRtgMove move0 = inResults.getOnlyCrane ().getAssignments ().get ( 0 ).getMove ();
		IRtgMove move1 = inResults.getOnlyCrane ().getAssignments ().get ( 1 ).getMove ();
		assertTrue ( "expecting precedence: TRUCK_SEQ", inResults.getModel ().getPrecedenceModel ().hasDirectRelation ( move0, move1, "TRUCK_SEQ" ) );
	}

	/**
	 * Also requires exactly two assignments, then compares the lift WI key of the first with the
	 * expected one.
	 */
	protected void assertFirstMoveLiftWiGkey ( RtgSequencerResults inResults, Long inLiftWiGkey ) {
		inResults.assertMoveCount ( 2 );
		IRtgMove move0 = inResults.getOnlyCrane ().getAssignments ().get ( 0 ).getMove ();
		assertEquals ( inLiftWiGkey, move0.getLiftWiGkey () );
	}

	/**
	 * Builds one crane over the whole lane and an inbound move with slot "1" and truck confirmed
	 * at row; the next inbound move, with slot "3", is twin-carried with it.
	 */
	RtgModelBuilder twinCarryInbound () {
		RtgModelBuilder builder = newBuilderForLaneA ();
		builder.createCrane ().coveringEntireLane ();
		builder.createInboundMove ().to ( builder.coordinate ( "A1", 1, 1, 1 ) ).withSlotOnCarriage ( "1" ).withTruckConfirmedAtRow ();
		builder.createTwinCarryWithPrevious ().withSlotOnCarriage ( "3" ).to ( builder.coordinate ( "A1", 1, 3, 1 ) );
		return builder;
	}

	/**
	 * Builds the outbound counterpart: a VeslLoad move with truck confirmed at row, twin-carried
	 * with a second move, and no slots on carriage.
	 */
	RtgModelBuilder twinCarryVesselLoad () {
		RtgModelBuilder builder = newBuilderForLaneA ();
		builder.createCrane ().coveringEntireLane ();
		builder.createOutboundMove ().withMoveKind ( WiMoveKindEnum.VeslLoad ).from ( builder.coordinate ( "A1", 1, 1, 1 ) ).withTruckConfirmedAtRow ();
		builder.createTwinCarryWithPrevious ().from ( builder.coordinate ( "A1", 1, 3, 1 ) );
		return builder;
	}

}
