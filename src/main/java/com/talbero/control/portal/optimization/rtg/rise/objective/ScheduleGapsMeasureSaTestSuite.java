/*
 * Checks getMaxGaps against hand-computed values, then builds a three-move, one-crane model and
 * scores three solutions with ScheduleGapsMeasure. The scores are 0 for the default solution, 2
 * after one assignment, and 3 after a second.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

/**
 * Direct testing of the ScheduleGapsMeasure.
 */
public class ScheduleGapsMeasureSaTestSuite extends BaseRiseTest implements YardCraneOptimizationMixin {

	@Test
	public void testMaxGaps() {
		// One job gives a raw sum of 0 for any crane count, so these first four cases show the
		// floor of 1.
		Assert.assertEquals(1L, ScheduleGapsMeasure.getMaxGaps(1, 1));
		Assert.assertEquals(1L, ScheduleGapsMeasure.getMaxGaps(1, 2));
		Assert.assertEquals(1L, ScheduleGapsMeasure.getMaxGaps(2, 2));
		Assert.assertEquals(1L, ScheduleGapsMeasure.getMaxGaps(2, 3));
		// Three jobs and 2 cranes add min(i, 1): 0+1+1 = 2. With 3 or 4 cranes, i stays below the
		// per-job cap, giving 0+1+2 = 3.
		Assert.assertEquals(2L, ScheduleGapsMeasure.getMaxGaps(3, 2));
		Assert.assertEquals(3L, ScheduleGapsMeasure.getMaxGaps(3, 3));
		Assert.assertEquals(3L, ScheduleGapsMeasure.getMaxGaps(3, 4));
		// 0+1+2+3 = 6. A fifth job is capped at 3, giving 9.
		Assert.assertEquals(6L, ScheduleGapsMeasure.getMaxGaps(4, 4));
		Assert.assertEquals(9L, ScheduleGapsMeasure.getMaxGaps(5, 4));
	}
	
	@Test
	public void testEvaluate() {
		RtgModelBuilder theModel = RtgModelFactory.createIntrastackMoves(3);
		theModel.createCrane().coveringEntireLane().withLastKnownPosition(theModel.stack("A2", 1, 1));

		RiseTestShell theTest = createTestShell(theModel);
		ScheduleGapsMeasure theMeasure = new ScheduleGapsMeasure((YardCraneProblemData)theTest.getProblemData());

		Solution theDefaultSoln = theTest.createDefaultSolution();
		Assert.assertEquals(0D, theMeasure.evaluate(theDefaultSoln), 0D);

		// Each case starts from a fresh default decision state, so earlier assignments do not
		// carry over. Only its first variable is changed, and the others keep their defaults.
		DecisionState theOtherDs = theTest.createDefaultDecisionState();
		CraneAssignmentDv theDv1 = (CraneAssignmentDv)theOtherDs.get(0);
		// This single assignment, with third argument 2, is expected to yield 2 gaps.
		theDv1.assign(0, 0, 2);
		
		Solution theSoln1 = theTest.buildSolution(theOtherDs);
		Assert.assertEquals(2D, theMeasure.evaluate(theSoln1), 0D);

		DecisionState ds2 = theTest.createDefaultDecisionState();
		CraneAssignmentDv theDv2 = (CraneAssignmentDv)ds2.get(0);
		theDv2.assign(0, 0, 2);
		// The extra assignment adds one gap, bringing the expected total to 3.
		theDv2.assign(1, 1, 1);

		Solution theSoln2 = theTest.buildSolution(ds2);
		Assert.assertEquals(3D, theMeasure.evaluate(theSoln2), 0D);

	}

}
