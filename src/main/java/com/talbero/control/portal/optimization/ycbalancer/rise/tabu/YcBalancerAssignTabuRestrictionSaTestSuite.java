/*
 * Tests the crane reversal rule. Most tests build a one-crane model in a two-lane yard with the
 * crane at A1, clear the restriction, set tenure 1, and record an A1-to-B1 move at T1. The reverse
 * move is tabu at iteration 1 and free at 2. A move from B1 to another block, or a reverse move in
 * a later time frame, is not tabu. The last test takes a tabu structure from the shell's tabu
 * service and checks that it applies this rule to assign moves.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.tabu;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerAssignMove;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.tabu.TabuRestriction;
import com.talbero.optimization.rise.tabu.TabuService;
import com.talbero.optimization.rise.tabu.TabuStructure;
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

public class YcBalancerAssignTabuRestrictionSaTestSuite extends BaseN4Test implements YcBalancerMixin {
	@Test
	public void testReversalTabu() {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
		RiseTestShell shell = createYcBalancerShell(builder);

		YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();
		YcBalancerAssignTabuRestriction restriction = new YcBalancerAssignTabuRestriction(problemData);
		// Without clear the array holds zeros, which would make every move tabu at iteration zero.
		restriction.clear();
		restriction.setTenure(1);
		YcBalancerDv dv = (YcBalancerDv) shell.createDecisionVariable();
		Solution solution = shell.buildSolution(dv, new DecisionVariable[0]);

		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
		builder.getBalancerBlock("B2");

		YcBalancerAssignMove fakeAssign = new YcBalancerAssignMove();
		fakeAssign.setMoveProperties(0, DemandTimeFrame.T1, blockA1, blockB1);

		// setTabu runs before the iteration is advanced, so the expiry is the starting iteration
		// plus the tenure of 1.
		restriction.setTabu(fakeAssign, solution);
		restriction.setIteration(1);

		YcBalancerAssignMove tabuAssign = new YcBalancerAssignMove();
		tabuAssign.setMoveProperties(0, DemandTimeFrame.T1, blockB1, blockA1);
		Assert.assertTrue(restriction.isTabu(tabuAssign, solution));

		restriction.setIteration(2);
		// At iteration 2 the stored expiry has passed.
		Assert.assertFalse(restriction.isTabu(tabuAssign, solution));
	}

	@Test
	public void testDifferentBlockAllowed() {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
		RiseTestShell shell = createYcBalancerShell(builder);

		YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();
		YcBalancerAssignTabuRestriction restriction = new YcBalancerAssignTabuRestriction(problemData);
		restriction.clear();
		restriction.setTenure(1);
		YcBalancerDv dv = (YcBalancerDv) shell.createDecisionVariable();
		Solution solution = shell.buildSolution(dv, new DecisionVariable[0]);

		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
		IYcBalancerBlock blockB2 = builder.getBalancerBlock("B2");

		YcBalancerAssignMove fakeAssign = new YcBalancerAssignMove();
		fakeAssign.setMoveProperties(0, DemandTimeFrame.T1, blockA1, blockB1);

		restriction.setTabu(fakeAssign, solution);
		restriction.setIteration(1);

		YcBalancerAssignMove differentBlock = new YcBalancerAssignMove();
		// The B1-to-B2 candidate reads the B2 entry, which was never set.
		differentBlock.setMoveProperties(0, DemandTimeFrame.T1, blockB1, blockB2);
		Assert.assertFalse(restriction.isTabu(differentBlock, solution));
	}

	@Test
	public void testLaterTimeAllowed() {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
		RiseTestShell shell = createYcBalancerShell(builder);

		YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();
		YcBalancerAssignTabuRestriction restriction = new YcBalancerAssignTabuRestriction(problemData);
		restriction.clear();
		restriction.setTenure(1);
		YcBalancerDv dv = (YcBalancerDv) shell.createDecisionVariable();
		Solution solution = shell.buildSolution(dv, new DecisionVariable[0]);

		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
		builder.getBalancerBlock("B2");

		YcBalancerAssignMove fakeAssign = new YcBalancerAssignMove();
		fakeAssign.setMoveProperties(0, DemandTimeFrame.T1, blockA1, blockB1);

		restriction.setTabu(fakeAssign, solution);
		restriction.setIteration(1);

		YcBalancerAssignMove laterTime = new YcBalancerAssignMove();
		// Same crane and blocks as the reversal, but the T2 slot is separate from T1.
		laterTime.setMoveProperties(0, DemandTimeFrame.T2, blockB1, blockA1);
		Assert.assertFalse(restriction.isTabu(laterTime, solution));
	}

	@Test
	public void testTabuDvAssociation() throws Exception {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
		RiseTestShell shell = createYcBalancerShell(builder);

		YcBalancerDv dv = (YcBalancerDv) shell.createDecisionVariable();
		Solution solution = shell.buildSolution(dv, new DecisionVariable[0]);
		TabuService tabuService = (TabuService) shell.findResource(RiseResources.TABU_SERVICE);
		// The pooled structure is cleared, but its tenure is left as the service configured it.
		TabuStructure tabuStructure = tabuService.getTabuStructurePool().acquire();
		tabuStructure.forEach(TabuRestriction::clear);

		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
		builder.getBalancerBlock("B2");

		YcBalancerAssignMove fakeAssign = new YcBalancerAssignMove();
		fakeAssign.setMoveProperties(0, DemandTimeFrame.T1, blockA1, blockB1);

		YcBalancerAssignMove tabuAssign = new YcBalancerAssignMove();
		tabuAssign.setMoveProperties(0, DemandTimeFrame.T1, blockB1, blockA1);
		Assert.assertFalse(tabuStructure.isTabu(tabuAssign, solution));
		tabuStructure.setTabu(fakeAssign, solution);
		// With no iteration change, the same structure that allowed the move before setTabu now
		// rejects it, showing it handles assign moves through this reversal rule.
		Assert.assertTrue(tabuStructure.isTabu(tabuAssign, solution));
	}

}
