/*
 * Builds a one-crane lane with four moves and checks RowTransitionCraneCountMeasure on two
 * solutions. The default solution scores 0. A decision variable that puts every call on second
 * argument 0 scores 1.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

public class RowTransitionCraneCountMeasureSaTestSuite extends BaseRiseTest implements YardCraneOptimizationMixin {

	@Test
	public void testEvaluate() {
		RtgModelBuilder theModel = RtgModelFactory.newBuilderForLaneA();
		// Only one crane is created, so the measure's upper bound here is 1.
		theModel.createCrane().withLastKnownPosition(theModel.stack("A1", 2, 1)).coveringEntireLane();
		theModel.createOutboundMove().from(theModel.coordinate("A1", 1, 1 ,1)).to(theModel.coordinate("T1", 1, 1, 1));
		theModel.createInboundMove().from(theModel.coordinate("T1", 2, 1 ,1)).to(theModel.coordinate("A1", 2, 1, 1));
		theModel.createOutboundMove().from(theModel.coordinate("A1", 1, 1 ,1)).to(theModel.coordinate("T1", 1, 1, 1));
		theModel.createInboundMove().from(theModel.coordinate("T1", 2, 1 ,1)).to(theModel.coordinate("A1", 2, 1, 1));


		RiseTestShell theTest = createTestShell(theModel); 
		// The measure needs the shell's problem data, cast to YardCraneProblemData, for its
		// crane-count bound.
		RowTransitionCraneCountMeasure theMeasure = new RowTransitionCraneCountMeasure((YardCraneProblemData) theTest.getProblemData());
		

		Solution theSolution = theTest.createDefaultSolution();
		Assert.assertEquals(0D, theMeasure.evaluate(theSolution), 0D);
		
		CraneAssignmentDv theDv = (CraneAssignmentDv) theTest.getDecisionVariableFactory(0).createDv();
		// All four calls use second argument 0 and first and third arguments 0 to 3 in step; this
		// is the same assignment used in RowTransitionsMeasureSaTestSuite.
		theDv.assign(0, 0, 0);
		theDv.assign(1, 0, 1);
		theDv.assign(2, 0, 2);
		theDv.assign(3, 0, 3);
		
		Solution theOtherSolution =  theTest.buildSolution(theDv);
		
		// That same assignment gives a total of 4 in RowTransitionsMeasureSaTestSuite. This
		// measure still returns 1, because it counts cranes with transitions rather than the
		// transitions themselves.
		Assert.assertEquals(1D, theMeasure.evaluate(theOtherSolution), 0D);
	}
	

}
