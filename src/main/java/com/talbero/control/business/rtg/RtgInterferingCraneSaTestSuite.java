/*
 * Tests how a yard-crane sequencer marks moves that must wait for another crane. Each test builds
 * its own model on a fresh builder from RtgModelFactory.newBuilderForLaneA, so no state is shared
 * between tests. It then places cranes and intrastack moves along row "A1" and fixes a decision
 * variable by hand. The test shell turns that variable into a Solution, whose crane positions are
 * checked for conflicts. BaseRtgSequencerSolveStrategy then runs setModel, assignMoves and
 * findCraneInterference, in that order in every test. Finally the tests check that each crane's
 * assignments hold its move and which moves carry IRtgMove.WAIT_FOR_CRANE_NAME, naming the crane
 * they wait for.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

/**
 * The class gets createTestShell by inheritance, since it is called unqualified. Only the second
 * coordinate argument varies between cranes and moves; the other arguments stay "A1", 1, 1
 * throughout. In assign, the first argument indexes the move and the second the crane, in creation
 * order; testTwoCranesOneMoveWithNoInterference confirms this, since assign(0, 1, 0) gives
 * theMove0 to theCrane1. The third argument differs exactly where a test name says "different time
 * slot".
 */
public class RtgInterferingCraneSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

	/**
	 * Cranes start at 1 and 4, and both moves run in one slot. Move0 goes 1→5, which passes 4,
	 * where crane1 starts, so move0 is expected to wait for crane1. Move1 goes 4→9, away from
	 * crane0, and gets no flag.
	 */
	@Test
	public void testTwoCranesSameTimeSlotWithInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane theCrane0 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 4, 1, 1))
				.coveringEntireLane();
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 1, 1, 1))
				.to(theBuilder.coordinate("A1", 5, 1, 1));
		IRtgMove theMove1 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 4, 1, 1))
				.to(theBuilder.coordinate("A1", 9, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		theDv.assign(0, 0, 0);
		theDv.assign(1, 1, 0);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		// This check runs on the solution from the shell alone, before the sequencer touches it,
		// so it checks the crane positions and not the interference flags.
		Assert.assertFalse("conflicts are not allowed", theResults.getCranePositions().hasConflicts());

		// The sequencer needs the builder as its model before assignMoves. assignMoves must run
		// before findCraneInterference and before assertAssigned, which reads the assignments that
		// assignMoves fills in.
		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane0, theMove0);
		assertAssigned(theCrane1, theMove1);
		Assert.assertTrue(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		// The stored value is the other crane's che name, compared as a whole string.
		Assert.assertEquals(theMove0.findResource(IRtgMove.WAIT_FOR_CRANE_NAME), theCrane1.getCheName());
		Assert.assertFalse(theMove1.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
	}

	/**
	 * Cranes start far apart, at 1 and 9. Each move starts and ends at the same position (3→3 and
	 * 4→4), so neither move's path reaches the other crane and no move is flagged.
	 */
	@Test
	public void testTwoCranesSameTimeSlotWithNoInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane theCrane0 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 9, 1, 1))
				.coveringEntireLane();
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 3, 1, 1))
				.to(theBuilder.coordinate("A1", 3, 1, 1));
		IRtgMove theMove1 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 4, 1, 1))
				.to(theBuilder.coordinate("A1", 4, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		theDv.assign(0, 0, 0);
		theDv.assign(1, 1, 0);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		Assert.assertFalse("conflicts are not allowed", theResults.getCranePositions().hasConflicts());
		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane0, theMove0);
		assertAssigned(theCrane1, theMove1);
		Assert.assertFalse(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertFalse(theMove1.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
	}

	/**
	 * This setup matches testTwoCranesSameTimeSlotWithNoInterference except for one setting.
	 * MINIMUM_SAFE_CRANE_DISTANCE is set to 1400 on the builder before the moves are created. That
	 * one change makes the expected results the opposite of that test.
	 */
	@Test
	public void testTwoCranesSameTimeSlotWithSafeMoveDistanceWithInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane theCrane0 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 9, 1, 1))
				.coveringEntireLane();
		theBuilder.putValue(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE, 1400L);
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 3, 1, 1))
				.to(theBuilder.coordinate("A1", 3, 1, 1));
		IRtgMove theMove1 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 4, 1, 1))
				.to(theBuilder.coordinate("A1", 4, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		theDv.assign(0, 0, 0);
		theDv.assign(1, 1, 0);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		// Because of the safe-distance setting, the crane positions now report a conflict. The
		// assertion is assertTrue even though its message reads like the other tests'.
		Assert.assertTrue("conflicts are not allowed", theResults.getCranePositions().hasConflicts());
		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane0, theMove0);
		assertAssigned(theCrane1, theMove1);
		// With the distance rule in force, both moves are flagged. The name inside each flag is
		// not checked here.
		Assert.assertTrue(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertTrue(theMove1.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
	}

	/**
	 * These are the same moves as the first test, but crane1 starts at 7 and move1 comes in slot
	 * 1. Move0 in slot 0 runs 1→5 and is not flagged. Move1 (4→9) comes later and is expected to
	 * wait for crane0, so only the later-slot move carries the flag.
	 */
	@Test
	public void testTwoCranesDifferentTimeSlotWithInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane theCrane0 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 7, 1, 1))
				.coveringEntireLane();
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 1, 1, 1))
				.to(theBuilder.coordinate("A1", 5, 1, 1));
		IRtgMove theMove1 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 4, 1, 1))
				.to(theBuilder.coordinate("A1", 9, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		theDv.assign(0, 0, 0);
		theDv.assign(1, 1, 1);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		Assert.assertFalse("conflicts are not allowed", theResults.getCranePositions().hasConflicts());
		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane0, theMove0);
		assertAssigned(theCrane1, theMove1);
		Assert.assertFalse(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertTrue(theMove1.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertEquals(theMove1.findResource(IRtgMove.WAIT_FOR_CRANE_NAME), theCrane0.getCheName());
	}

	/**
	 * There is a single move, 1→7, on crane0, and crane1 sits idle at 7. The idle crane still
	 * counts as interference: the move must wait for crane1 even though crane1 has no work.
	 */
	@Test
	public void testTwoCranesOneMoveWithInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane theCrane0 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 7, 1, 1))
				.coveringEntireLane();
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 1, 1, 1))
				.to(theBuilder.coordinate("A1", 7, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		theDv.assign(0, 0, 0);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		Assert.assertFalse("conflicts are not allowed", theResults.getCranePositions().hasConflicts());

		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane0, theMove0);
		Assert.assertTrue(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertEquals(theMove0.findResource(IRtgMove.WAIT_FOR_CRANE_NAME), theCrane1.getCheName());
	}

	@Test
	public void testTwoCranesOneMoveWithNoInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		// This crane is created without keeping a reference. It takes index 0, so the second crane
		// gets index 1. It still sits at 1 during the test.
		theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 7, 1, 1))
				.coveringEntireLane();
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 3, 1, 1))
				.to(theBuilder.coordinate("A1", 4, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		// Move0 goes to crane index 1, which starts at 7. Its span 3→4 stays short of crane0 at 1,
		// so no flag is expected.
		theDv.assign(0, 1, 0);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		Assert.assertFalse("conflicts are not allowed", theResults.getCranePositions().hasConflicts());

		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane1, theMove0);
		Assert.assertFalse(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
	}

	/**
	 * Cranes start at 1, 4 and 9, and each move takes its own slot, 0, 1 and 2. Move1 (4→2) is
	 * expected to wait for crane0, which worked 1→2 in slot 0. Move2 (3→4) is expected to wait for
	 * crane1, which ended at 2 in slot 1. Each flagged move names only one crane.
	 */
	@Test
	public void testThreeCranesThreeMovesDifferentTimeSlotWithInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane theCrane0 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 4, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane2 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 9, 1, 1))
				.coveringEntireLane();
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 1, 1, 1))
				.to(theBuilder.coordinate("A1", 2, 1, 1));
		IRtgMove theMove1 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 4, 1, 1))
				.to(theBuilder.coordinate("A1", 2, 1, 1));
		IRtgMove theMove2 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 3, 1, 1))
				.to(theBuilder.coordinate("A1", 4, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		theDv.assign(0, 0, 0);
		theDv.assign(1, 1, 1);
		theDv.assign(2, 2, 2);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		Assert.assertFalse("conflicts are not allowed", theResults.getCranePositions().hasConflicts());

		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane0, theMove0);
		assertAssigned(theCrane1, theMove1);
		assertAssigned(theCrane2, theMove2);
		Assert.assertFalse(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertTrue(theMove1.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertEquals(theMove1.findResource(IRtgMove.WAIT_FOR_CRANE_NAME), theCrane0.getCheName());
		Assert.assertTrue(theMove2.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertEquals(theMove2.findResource(IRtgMove.WAIT_FOR_CRANE_NAME), theCrane1.getCheName());
	}

	/**
	 * Move0 (crane0, 1→3) and move2 (crane2, 6→8) share slot 0, and move1 (crane1, 2→7) runs in
	 * slot 1. Move1's span from 2 to 7 covers crane0's end at 3 and reaches toward crane2's end at
	 * 8, so move1 waits for both cranes. Move2 runs inside the 6–9 stretch on its own side and is
	 * not flagged.
	 */
	@Test
	public void testThreeCranesThreeMovesDifferentTimeSlotMiddleCraneWithBothInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane theCrane0 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 4, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane2 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 9, 1, 1))
				.coveringEntireLane();
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 1, 1, 1))
				.to(theBuilder.coordinate("A1", 3, 1, 1));
		IRtgMove theMove1 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 2, 1, 1))
				.to(theBuilder.coordinate("A1", 7, 1, 1));
		IRtgMove theMove2 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 6, 1, 1))
				.to(theBuilder.coordinate("A1", 8, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		theDv.assign(0, 0, 0);
		theDv.assign(1, 1, 1);
		theDv.assign(2, 2, 0);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		Assert.assertFalse("conflicts are not allowed", theResults.getCranePositions().hasConflicts());

		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane0, theMove0);
		assertAssigned(theCrane1, theMove1);
		assertAssigned(theCrane2, theMove2);
		Assert.assertFalse(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertTrue(theMove1.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		// When more than one crane interferes, the names are joined with ", " in crane order,
		// crane0 before crane2. The assertion checks that exact string, so a change in order or
		// separator fails the test.
		String theInterferingCranes = theCrane0.getCheName() + ", " + theCrane2.getCheName();
		Assert.assertEquals(theMove1.findResource(IRtgMove.WAIT_FOR_CRANE_NAME), theInterferingCranes);
		Assert.assertFalse(theMove2.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
	}


	/**
	 * Each move stays near its own crane's start: 1→2, 4→5 and 9→7, in slots 0, 1 and 2. No move's
	 * span reaches another crane, so none of the three is flagged.
	 */
	@Test
	public void testThreeCranesThreeMovesDifferentTimeSlotWithNoInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane theCrane0 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 4, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane2 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 9, 1, 1))
				.coveringEntireLane();
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 1, 1, 1))
				.to(theBuilder.coordinate("A1", 2, 1, 1));
		IRtgMove theMove1 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 4, 1, 1))
				.to(theBuilder.coordinate("A1", 5, 1, 1));
		IRtgMove theMove2 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 9, 1, 1))
				.to(theBuilder.coordinate("A1", 7, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		theDv.assign(0, 0, 0);
		theDv.assign(1, 1, 1);
		theDv.assign(2, 2, 2);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		Assert.assertFalse("conflicts are not allowed", theResults.getCranePositions().hasConflicts());

		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane0, theMove0);
		assertAssigned(theCrane1, theMove1);
		assertAssigned(theCrane2, theMove2);
		Assert.assertFalse(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertFalse(theMove1.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertFalse(theMove2.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
	}

	/**
	 * This is like the first test, but crane1 starts at 7 and move1 runs 4→8 in the same slot.
	 * Each move's path now covers the other's positions: move0 ends at 5, inside move1's 4–8, and
	 * move1 starts at 4, inside move0's 1–5. So each move is expected to wait for the other crane.
	 */
	@Test
	public void testTwoCranesTwoMovesSameTimeSlotWithIntermediatePositionWithInterference() {
		RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane theCrane0 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 1, 1, 1))
				.coveringEntireLane();
		IRtgCrane theCrane1 = theBuilder.createCrane()
				.withLastKnownPosition(theBuilder.coordinate("A1", 7, 1, 1))
				.coveringEntireLane();
		IRtgMove theMove0 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 1, 1, 1))
				.to(theBuilder.coordinate("A1", 5, 1, 1));
		IRtgMove theMove1 = theBuilder.createIntrastackMove()
				.from(theBuilder.coordinate("A1", 4, 1, 1))
				.to(theBuilder.coordinate("A1", 8, 1, 1));
		RiseTestShell theShell = createTestShell(theBuilder);
		CraneAssignmentDv theDv = (CraneAssignmentDv) theShell.createDecisionVariable();
		theDv.assign(0, 0, 0);
		theDv.assign(1, 1, 0);
		Solution theSolution = theShell.buildSolution(theDv);
		final YardCraneResults theResults = (YardCraneResults) theSolution.getResults();
		Assert.assertFalse("conflicts are not allowed", theResults.getCranePositions().hasConflicts());
		BaseRtgSequencerSolveStrategy theRtgSequencer = new BaseRtgSequencerSolveStrategy();
		theRtgSequencer.setModel(theBuilder);
		theRtgSequencer.assignMoves(theSolution);
		theRtgSequencer.findCraneInterference(theSolution);

		assertAssigned(theCrane0, theMove0);
		assertAssigned(theCrane1, theMove1);
		Assert.assertTrue(theMove0.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertEquals(theMove0.findResource(IRtgMove.WAIT_FOR_CRANE_NAME), theCrane1.getCheName());
		Assert.assertTrue(theMove1.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME));
		Assert.assertEquals(theMove1.findResource(IRtgMove.WAIT_FOR_CRANE_NAME), theCrane0.getCheName());
	}

	/**
	 * The check passes on the first assignment of the crane whose move collection contains the
	 * given move. It fails if no assignment holds the move, including when the crane has no
	 * assignments at all. Membership uses the collection's contains, so it relies on the move's
	 * equals.
	 */
	private void assertAssigned(IRtgCrane inCrane, IRtgMove inMove) {
		for (IRtgAssignment eachAssignment : inCrane.getAssignments()) {
			if (eachAssignment.getMoves().contains(inMove)) {
				return;
			}
		}
		// The failure message names the move by container id and the crane by che name. This tells
		// the reader which pairing was missing, rather than showing a bare assertion failure.
		throw new AssertionError("expecting " + inMove.getContainerId() + " to be assigned to crane " + inCrane.getCheName());
	}
}
