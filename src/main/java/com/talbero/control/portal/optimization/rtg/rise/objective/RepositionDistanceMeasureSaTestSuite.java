/*
 * Exercises RepositionDistanceMeasure against small yard models built with RtgModelBuilder. Cranes
 * and moves are added, the model becomes problem data through either a RiseTestShell or
 * createProblemData, and the measure is built from that problem data. One test scores a default
 * solution and a hand-built crane assignment. The others check that the suggested lower bound
 * stays 0 while the suggested upper bound changes with crane count, move count, lane length and an
 * ongoing move. Every assertion uses a delta of 0, so results must match exactly.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

public class RepositionDistanceMeasureSaTestSuite  extends BaseRiseTest implements YardCraneOptimizationMixin {

	@Test
	public void testEvaluate() {
		RtgModelBuilder theModel = RtgModelFactory.newBuilderForLaneA();
		// Two cranes, each covering the whole lane, start from different A1 stacks; the four moves
		// that follow include two identical outbound moves from the same A1 coordinate.
		theModel.createCrane().withLastKnownPosition(theModel.stack("A1", 1, 1)).coveringEntireLane();
		theModel.createCrane().withLastKnownPosition(theModel.stack("A1", 2, 1)).coveringEntireLane();

		theModel.createOutboundMove().from(theModel.coordinate("A1", 3, 1 ,1)).to(theModel.coordinate("T1", 3, 1, 1));
		theModel.createInboundMove().from(theModel.coordinate("T1", 2, 1 ,1)).to(theModel.coordinate("A1", 2, 1, 1));
		theModel.createOutboundMove().from(theModel.coordinate("A1", 3, 1 ,1)).to(theModel.coordinate("T1", 3, 1, 1));
		theModel.createInboundMove().from(theModel.coordinate("T1", 1, 1 ,1)).to(theModel.coordinate("A1", 1, 1, 1));


		RiseTestShell theTest = createTestShell(theModel); 
		RepositionDistanceMeasure theMeasure = new RepositionDistanceMeasure((YardCraneProblemData) theTest.getProblemData());
		
		Solution theSolution = theTest.createDefaultSolution();
		// With no assignments made, the default solution is expected to score exactly 0.
		Assert.assertEquals(0D, theMeasure.evaluate(theSolution), 0D);
		
		// The variable comes from the shell's first factory. The four calls use first arguments 0
		// to 3 once each, with second argument 0 for the first two and 1 for the last two, and the
		// resulting solution is expected to score exactly 1219.
		CraneAssignmentDv theDv = (CraneAssignmentDv) theTest.getDecisionVariableFactory(0).createDv();
		theDv.assign(0, 0, 0);
		theDv.assign(1, 0, 1);
		theDv.assign(2, 1, 2);
		theDv.assign(3, 1, 3);
		
		Solution theOtherSolution =  theTest.buildSolution(theDv);
		
		Assert.assertEquals(1219D, theMeasure.evaluate(theOtherSolution), 0D);
		
	}
	
	@Test
	public void testUpperBound() {
		RtgModelBuilder theModel = RtgModelFactory.createIntrastackMoves(3);
		theModel.createCrane().withLastKnownPosition(theModel.stack("A1", 5, 1)).coveringEntireLane();
		theModel.createCrane().withLastKnownPosition(theModel.stack("A2", 5, 1)).coveringEntireLane();

		// The problem data is created before the lane length is stored, but the measure is only
		// constructed after the length is in the model.
		YardCraneProblemData theProblemData = createProblemData(theModel);
		// This length is above Integer.MAX_VALUE (2147483647), hence the long literal. The
		// expected bound is half the length in long division times 6: 3409340339 / 2 = 1704670169,
		// and 1704670169 × 6 = 10228021014.
		long laneLength = 3409340339L;
		theModel.putValue(IRtgModel.LANE_LENGTH_CM, laneLength);
		
		double expectedUpperBound = 10228021014D;
		
		RepositionDistanceMeasure theMeasure = new RepositionDistanceMeasure(theProblemData);

		Assert.assertEquals(0D, theMeasure.getSuggestedLowerBound(), 0D);
		Assert.assertEquals("upper bound", expectedUpperBound, theMeasure.getSuggestedUpperBound(), 0D);
	}
	
	@Test
	public void testUpperBoundZero() {
		RtgModelBuilder theModel = RtgModelFactory.createIntrastackMoves(2);

		// No cranes are added here, only the two moves, yet the expected upper bound is 1 rather
		// than 0.
		RiseTestShell theTest = createTestShell(theModel);
		YardCraneProblemData theProblemData = (YardCraneProblemData) theTest.getProblemData();
		RepositionDistanceMeasure theMeasure = new RepositionDistanceMeasure(theProblemData);
		Assert.assertEquals(0D, theMeasure.getSuggestedLowerBound(), 0D);
		Assert.assertEquals(1D, theMeasure.getSuggestedUpperBound(), 0D);
	}
	
	@Test
	public void testUpperBoundLimited() {
		RtgModelBuilder theModel = RtgModelFactory.createIntrastackMoves(3);
		theModel.createCrane().withLastKnownPosition(theModel.stack("A1", 5, 1)).coveringEntireLane();
		theModel.createCrane().withLastKnownPosition(theModel.stack("A2", 5, 1)).coveringEntireLane();
		theModel.createCrane().withLastKnownPosition(theModel.stack("A2", 6, 1)).coveringEntireLane();
		theModel.createCrane().withLastKnownPosition(theModel.stack("A2", 7, 1)).coveringEntireLane();

		YardCraneProblemData theProblemData = createProblemData(theModel);
		// A random length in [0, 1000000) makes each run use a different value. The expected bound
		// divides by 2 in long arithmetic before multiplying, so an odd length such as 1001 gives
		// 500 × 9 = 4500.
		long laneLength = (long) (Math.random() * 1E6D);
		theModel.putValue(IRtgModel.LANE_LENGTH_CM, laneLength);
		
		double expectedUpperBound = (laneLength / 2L) * 9D;
		
		RepositionDistanceMeasure theMeasure = new RepositionDistanceMeasure(theProblemData);

		Assert.assertEquals("lower bound", 0D, theMeasure.getSuggestedLowerBound(), 0D);
		Assert.assertEquals("upper bound", expectedUpperBound, theMeasure.getSuggestedUpperBound(), 0D);
	}
	
	
	@Test
	public void testUpperBoundWithOngoingMove() {
		RtgModelBuilder theModel = RtgModelFactory.createIntrastackMoves(3);
		theModel.createCrane().withLastKnownPosition(theModel.stack("A1", 5, 1)).coveringEntireLane();
		// The move's assignment is cleared first, and then the move is made the current move of
		// the only crane.
		theModel.lastMove().setAssignment(null);
		theModel.lastMove().asCurrentMoveForCrane(theModel.lastCrane());

		YardCraneProblemData theProblemData = createProblemData(theModel);
		
		long laneLength = 5904940L;
		theModel.putValue(IRtgModel.LANE_LENGTH_CM, laneLength);
		
		// 885741 × 10 = 8857410, which equals half the lane length times 3: 5904940 / 2 = 2952470,
		// and 2952470 × 3 = 8857410.
		double expectedUpperBound = 885741D * 10D;
		
		RepositionDistanceMeasure theMeasure = new RepositionDistanceMeasure(theProblemData);

		Assert.assertEquals("lower bound", 0D, theMeasure.getSuggestedLowerBound(), 0D);
		Assert.assertEquals("upper bound", expectedUpperBound, theMeasure.getSuggestedUpperBound(), 0D);
	}


}
