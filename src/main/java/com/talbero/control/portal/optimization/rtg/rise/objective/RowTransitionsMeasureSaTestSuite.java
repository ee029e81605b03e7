/*
 * Checks RowTransitionsMeasure on a one-crane lane with four moves. The default solution scores 0,
 * and two hand-built assignments follow. Both assignments give every call second argument 0 and
 * differ only in how first and third arguments pair up. They score 4 and 3, so the total depends
 * on more than which crane the moves share.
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

public class RowTransitionsMeasureSaTestSuite extends BaseRiseTest implements YardCraneOptimizationMixin {

	@Test
	public void testEvaluate() {
		RtgModelBuilder theModel = RtgModelFactory.newBuilderForLaneA();
		// A single crane covers the whole lane, and the moves alternate between the same outbound
		// and inbound coordinates.
		theModel.createCrane().withLastKnownPosition(theModel.stack("A1", 2, 1)).coveringEntireLane();
		theModel.createOutboundMove().from(theModel.coordinate("A1", 1, 1 ,1)).to(theModel.coordinate("T1", 1, 1, 1));
		theModel.createInboundMove().from(theModel.coordinate("T1", 2, 1 ,1)).to(theModel.coordinate("A1", 2, 1, 1));
		theModel.createOutboundMove().from(theModel.coordinate("A1", 1, 1 ,1)).to(theModel.coordinate("T1", 1, 1, 1));
		theModel.createInboundMove().from(theModel.coordinate("T1", 2, 1 ,1)).to(theModel.coordinate("A1", 2, 1, 1));


		RiseTestShell theTest = createTestShell(theModel); 
		RowTransitionsMeasure theMeasure = new RowTransitionsMeasure((YardCraneProblemData) theTest.getProblemData());
		

		Solution theSolution = theTest.createDefaultSolution();
		Assert.assertEquals(0D, theMeasure.evaluate(theSolution), 0D);
		
		CraneAssignmentDv theDv = (CraneAssignmentDv) theTest.getDecisionVariableFactory(0).createDv();
		// First and third arguments run 0 to 3 together, and the total is expected to be 4: one
		// transition per move created here.
		theDv.assign(0, 0, 0);
		theDv.assign(1, 0, 1);
		theDv.assign(2, 0, 2);
		theDv.assign(3, 0, 3);
		
		Solution theOtherSolution =  theTest.buildSolution(theDv);
		
		Assert.assertEquals(4D, theMeasure.evaluate(theOtherSolution), 0D);
		
		// A new variable is taken from the factory, so nothing from the previous assignment
		// carries over.
		CraneAssignmentDv theOtherDv = (CraneAssignmentDv)theTest.getDecisionVariableFactory(0).createDv();
		// The first arguments now run 3 down to 0 against third arguments 0 to 3, which lowers the
		// expected total by one, to 3.
		theOtherDv.assign(3, 0, 0);
		theOtherDv.assign(2, 0, 1);
		theOtherDv.assign(1, 0, 2);
		theOtherDv.assign(0, 0, 3);

		Solution theThirdSolution = theTest.buildSolution(theOtherDv);
		Assert.assertEquals(3D, theMeasure.evaluate(theThirdSolution), 0D);
		
	}
}
