/*
 * Unit tests for the yard crane assignment tabu restriction, run against the small two-crane
 * scenario that createScenario builds. Each test gets problem data from the mixin's test shell and
 * constructs the restriction from it. The first two tests build real solutions from decision
 * variables and check the per-crane first-assignment list and the permanently forbidden set. The
 * last two partially mock the restriction with EasyMock, so the real isTabu runs against fixed
 * answers from its collaborators; expectations must be recorded before replay and are checked by
 * verify.
 */
package com.talbero.control.portal.optimization.rtg.rise.tabu;

import com.google.common.primitives.Ints;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.AssignToEmptyMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyInt;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 *  Test cases for YC (single) tabu algorithm.
 *
 */
public class YardCraneTabuRestrictionSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

	@Test
	public void testCreateListOfFirstAssignments() {

		RtgModelBuilder builder = createScenario();
		RiseTestShell shouldProxy = createTestShell(builder);
		YardCraneProblemData problemData = (YardCraneProblemData) shouldProxy.getProblemData();


		YardCraneAssignTabuRestriction tabu = new YardCraneAssignTabuRestriction(problemData);

		// The scenario gives crane 0 a current move and crane 1 none, and these asserts expect
		// crane 0 to start at timeslot 1 and crane 1 at timeslot 0.
		Assert.assertEquals("firstAssignableTimeSlot[0]", 1, tabu._firstAssignableTimeslot[0]);
		Assert.assertEquals("firstAssignableTimeSlot[1]", 0, tabu._firstAssignableTimeslot[1]);



		Solution solution = shouldProxy.createDefaultSolution();

		List<Integer> result = tabu.createListOfFirstAssignments(solution);

		// The default solution has no assignments, so each of the two cranes reports -1.
		Assert.assertEquals(Ints.asList(-1, -1), result);

		CraneAssignmentDv craneAssignmentDv = (CraneAssignmentDv) shouldProxy.createDecisionVariable();
		// After this single assignment only the first entry of the list changes from -1, giving
		// [0, -1].
		craneAssignmentDv.assign(0, 0, 1);

		solution = shouldProxy.buildSolution(craneAssignmentDv);

		result = tabu.createListOfFirstAssignments(solution);
		
		Assert.assertEquals(Ints.asList(0, -1), result);

		//Now give crane 1 an assignment.
		craneAssignmentDv = (CraneAssignmentDv) shouldProxy.createDecisionVariable();
		craneAssignmentDv.assign(0, 0, 1);
		// Adding this second assignment fills the second entry as well, so the list becomes [0,
		// 1].
		craneAssignmentDv.assign(1, 1, 0);
		solution = shouldProxy.buildSolution(craneAssignmentDv);

		result = tabu.createListOfFirstAssignments(solution);

		Assert.assertEquals(Ints.asList(0, 1), result);
	}


	@Test
	public void testSetTabuPermanentlyForbidden() {

		RtgModelBuilder builder = createScenario();
		RiseTestShell shouldProxy = createTestShell(builder);
		YardCraneProblemData problemData = (YardCraneProblemData) shouldProxy.getProblemData();

		YardCraneAssignTabuRestriction tabu = new YardCraneAssignTabuRestriction(problemData);

		CraneAssignmentDv craneAssignmentDv = (CraneAssignmentDv) shouldProxy.createDecisionVariable();
		craneAssignmentDv.assign(0, 0, 1);
		Solution solution = shouldProxy.buildSolution(craneAssignmentDv);

		AssignToEmptyMove move = new AssignToEmptyMove(0);
		// With only the first crane assigned, setTabu leaves the permanently forbidden set empty.
		tabu.setTabu(move, solution);

		//We should still have no permanently forbidden moves
		Assert.assertEquals(0, tabu._permanentlyForbidden.size());

		craneAssignmentDv = (CraneAssignmentDv) shouldProxy.createDecisionVariable();
		craneAssignmentDv.assign(0, 0, 1);
		craneAssignmentDv.assign(1, 1, 0);
		solution = shouldProxy.buildSolution(craneAssignmentDv);

		move = new AssignToEmptyMove(0);
		// The same move, applied once both cranes have assignments, makes setTabu add one entry.
		tabu.setTabu(move, solution);


		//Now it should be permanently forbidden.
		Assert.assertEquals(1, tabu._permanentlyForbidden.size());
	}

	@Test
	public void testAssignToEmptyIsTabu() {

		// These values are arbitrary. They are returned by the mocked createListOfFirstAssignments
		// and also stored as a forbidden entry, so isTabu is certain to find a match.
		List<Integer> forbiddenFirstAssignments = Ints.asList(20, 40);

		RtgModelBuilder builder = createScenario();
		RiseTestShell shouldProxy = createTestShell(builder);
		YardCraneProblemData problemData = (YardCraneProblemData) shouldProxy.getProblemData();

		// Partial mock: the real constructor runs with problemData, and only the two named methods
		// are stubbed, so isTabu executes its real code.
		YardCraneAssignTabuRestriction tabu = (YardCraneAssignTabuRestriction) createMockBuilder(YardCraneAssignTabuRestriction.class).
				withConstructor(problemData).
				addMockedMethod("isFirstInSequence").
				addMockedMethod("createListOfFirstAssignments", Solution.class).
				createMock();

		Solution solution = createMock(Solution.class);

		// anyInt is used because the one-argument move leaves the crane and timeslot that isTabu
		// passes here unset by the test.
		expect(tabu.isFirstInSequence(anyInt(), anyInt())).andReturn(true);
		expect(tabu.createListOfFirstAssignments(solution)).andReturn(forbiddenFirstAssignments);
		replay(tabu, solution);

		// Direct field access is not intercepted by the mock, so adding to the set after replay
		// records no expectation.
		tabu._permanentlyForbidden.add(forbiddenFirstAssignments);
		AssignToEmptyMove move = new AssignToEmptyMove(0);
		Assert.assertTrue(tabu.isTabu(move, solution));
		verify(tabu, solution);
	}
	
	@Test
	public void testIsTabuChecksFirstInSequence() {

		RtgModelBuilder builder = createScenario();
		RiseTestShell shouldProxy = createTestShell(builder);
		YardCraneProblemData problemData = (YardCraneProblemData) shouldProxy.getProblemData();

		// Only isFirstInSequence is stubbed. The Solution mock has no expectations, so any call
		// isTabu made on it would fail the test.
		YardCraneAssignTabuRestriction tabu = (YardCraneAssignTabuRestriction) createMockBuilder(YardCraneAssignTabuRestriction.class).
				withConstructor(problemData).
				addMockedMethod("isFirstInSequence").
				createMock();

		Solution solution = createMock(Solution.class);

		// The values only need to match the recorded expectation, because the mocked
		// isFirstInSequence never consults problem data.
		int craneIndex = 3;
		int timeslot = 4;




		expect(tabu.isFirstInSequence(craneIndex, timeslot)).andReturn(false);
		replay(tabu, solution);

		// The third and fourth constructor arguments carry the crane index and timeslot that the
		// expectation above matches exactly.
		AssignToEmptyMove move = new AssignToEmptyMove(0, 0, craneIndex, timeslot);
		Assert.assertFalse(tabu.isTabu(move, solution));
		verify(tabu, solution);		
	}


	/**
	 * Builds lane A with two whole-lane cranes parked at rows 1 and 10, and three intrastack moves
	 * between them.
	 */
	final RtgModelBuilder createScenario() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 1, 1));

		builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 10, 1));

		//Row 2 to 6 are work.
		//Add moves.
		for (int i = 1; i <= 3; i++) {
			// For i = 1..3 this yields rows 2, 4 and 6.
			int row = i * 2;
			builder.createIntrastackMove()
					.from(builder.coordinate("A1", row, 1, 1))
					.to(builder.coordinate("A1", row, 4, 1));
		}

		// Marks move 2 as crane 0's current move and leaves crane 1 without one.
		builder.move(2).asCurrentMoveForCrane(builder.crane(0));
		return builder;
	}
}
