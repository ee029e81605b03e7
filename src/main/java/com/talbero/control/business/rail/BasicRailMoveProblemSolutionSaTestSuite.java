/*
 * Checks that the system-provided problem solutions are installed and that the rail move
 * predispatcher runs. setUp loads those solutions before each test. The lookup helper opens a
 * Hibernate session at yard 1111 and scans the returned solutions for one whose problem type id
 * equals the requested enum id. It always ends the session in a finally block. The execution test
 * relies on the invoker throwing when the solve fails or ends in any status other than success.
 */
package com.talbero.control.business.rail;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Purpose: Test out basic solution problems available for business rule based problems
 *
 */
public class BasicRailMoveProblemSolutionSaTestSuite extends BaseArgoTestCase {

	public BasicRailMoveProblemSolutionSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Loads the system provided problem solutions before each test
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();
		ControlTestUtils.loadSystemProvidedProblemSolutions();
	}

	public void testSystemSeededRailMovePredispatcherInstalled() {
		isSystemSeededProblemSolutionInstalled(ControlProblemTypeEnum.RAIL_MOVE_PREDISPATCHER);
	}

	public void testSystemSeededRailTzDeckerInstalled() {
		isSystemSeededProblemSolutionInstalled(ControlProblemTypeEnum.RAIL_TZ_DECKER);
	}

	protected void isSystemSeededProblemSolutionInstalled(@NotNull ControlProblemTypeEnum inProblemType) {
		startHibernateAtYard1111();
		try {
			List<ProblemSolution> problemSolutions = OptimizationTestUtils.getSystemProvidedProblemSolutions();
			assertTrue("No system seeded were returned problem solutions", (problemSolutions != null && !problemSolutions.isEmpty()));

			boolean found = false;
			for (ProblemSolution solution : problemSolutions) {
				// Matching is by id string equality, so a solution counts only if its problem type
				// id equals the enum's id exactly; the loop stops at the first match.
				if (inProblemType.getId().equals(solution.getSolutionProblemType().getProbtypeId())) {
					found = true;
					break;
				}
			}

			assertTrue("The system seeded " + inProblemType.getId() + " was not found", found);
		} finally {
			endHibernate();
		}
	}

	public void testBasicExecutionOfRailMovePredispatcherProblemSolution() throws Exception {
		startHibernateAtYard1111();
		try {
			// Track plan key 1 is wrapped in a new solve context, and the invoker waits up to one
			// hour and throws on failure or any non-success status, so reaching the assert means
			// the solve succeeded.
			ISolveStatusEvent statusEvent =
					RailMovePredispatcherTestInvoker.runRailMovePredispatcher(ContextHelper.getThreadUserContext(), 1L);
			assertNotNull("The status event returned from the Rail Move Predispatcher should not be null", statusEvent);
		} finally {
			endHibernate();
		}
	}
}
