/*
 * Tests CraneAssignmentDvFactory on small models. Each test builds a model, wraps it in a test
 * shell and takes factory 0. It then either sets up a variable whose checkState must fail with a
 * given message, or checks how createDv pre-assigns an ongoing move. Expected failures are
 * declared through the ExpectedException rule just before the call that throws.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseTestShell;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class CraneAssignmentDvFactorySaTestSuite extends BaseRiseTest implements YardCraneOptimizationMixin {

	/**
	 * A test that declares an expectation passes only if a later statement throws that type with a
	 * message containing the text. Tests that declare none must not throw.
	 */
	@Rule
	public final ExpectedException _expectedException = ExpectedException.none();

	@Test
	public void testCheckValueWithPrecedenceOneAssigned() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
		builder.addPrecedence(builder.move(0), builder.move(1));

		RiseTestShell shell = createTestShell(builder);
		CraneAssignmentDvFactory factory = (CraneAssignmentDvFactory) shell.getDecisionVariableFactory(0);

		CraneAssignmentDv dv = factory.createDv();
		// Move 1 sits in crane 0, slot 0 while its predecessor, move 0, stays unassigned, which
		// trips the first precedence check.
		dv.assignToEmpty(1, 0, 0);

		_expectedException.expect(IllegalStateException.class);
		_expectedException.expectMessage("precedence is violated, preceding move is not assigned");
		factory.checkState(dv);
	}

	@Test
	public void testCheckValueWithPrecedenceOutOfSequence() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
		builder.addPrecedence(builder.move(0), builder.move(1));

		RiseTestShell shell = createTestShell(builder);
		CraneAssignmentDvFactory factory = (CraneAssignmentDvFactory) shell.getDecisionVariableFactory(0);

		CraneAssignmentDv dv = factory.createDv();
		dv.assignToEmpty(1, 0, 0);
		// Move 0 lands in slot 1 after move 1 in slot 0. Since 1 < 0 is false, the sequence check
		// fails.
		dv.assignToEmpty(0, 0, 1);

		_expectedException.expect(IllegalStateException.class);
		_expectedException.expectMessage("precedence violated, moves are out of sequence");
		factory.checkState(dv);
	}

	@Test
	public void testOngoingMove() {
		RtgModelBuilder builder = getModelWithOngoingMove();
		RiseTestShell shell = createTestShell(builder);
		CraneAssignmentDvFactory dvFactory = (CraneAssignmentDvFactory) shell.getDecisionVariableFactory(0);

		CraneAssignmentDv dv = dvFactory.createDv();
		// Move 2 is the ongoing move of crane 0 in the helper model, so createDv alone must have
		// placed it in slot 0.
		CraneAssignmentDv.Assignment assignment = dv.getAssignment(2);
		Assert.assertTrue("ongoing move should be assigned", assignment.isAssigned());
		Assert.assertEquals("unexpected crane index", 0, assignment.getAssignedCrane());
		Assert.assertEquals("unexpected time slot", 0, assignment.getAssignedTimeSlot());
		Assert.assertEquals("unexpected number of moves", 3, dv._assignments.length);
	}

	@Test
	public void testCheckValueOngoingMove() {
		RtgModelBuilder builder = getModelWithOngoingMove();
		RiseTestShell shell = createTestShell(builder);
		YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();

		// The constructor bypasses createDv, so ongoing move 2 stays unassigned while job 1 takes
		// crane 0, slot 0. checkState then fails on the ongoing-move rule.
		CraneAssignmentDv dv = new CraneAssignmentDv(problemData.getJobCount(), problemData.getCraneCount());
		dv.assignToEmpty(1, 0, 0);

		_expectedException.expect(IllegalStateException.class);
		_expectedException.expectMessage("ongoing move must be assigned");
		CraneAssignmentDvFactory dvFactory = (CraneAssignmentDvFactory) shell.getDecisionVariableFactory(0);
		dvFactory.checkState(dv);
	}

	/**
	 * Creates a model containing one crane and three moves. The last move (index 2) is the current move of crane 0,
	 * the other two moves are unassigned.
	 */
	RtgModelBuilder getModelWithOngoingMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
		       .coveringEntireLane()
		       .withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));

		// i runs from 1 to 3, giving three moves with indices 0 to 2, each with the same from and
		// to coordinate.
		for (int i = 1; i < 4; i++) {
			builder.createIntrastackMove()
			       .from(builder.coordinate("A1", i, i, 1))
			       .to(builder.coordinate("A1", i, i, 1));
		}

		// last move will be considered as the current move
		builder.lastMove().asCurrentMoveForCrane(builder.crane(0));
		return builder;
	}
}
