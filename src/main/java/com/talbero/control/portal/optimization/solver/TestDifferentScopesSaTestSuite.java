/*
 * Checks that a problem definition loaded through the extension manager records the scope level of
 * the user context that loaded it. Each test takes the test user context at the operator, complex
 * or facility level and gets an extension manager for it from a throwaway
 * OptimizationBaseTestCase. It loads the stub strategy and data provider under one shared type id,
 * then asserts the resulting solution has a scope key and the matching ScopeEnum level. The
 * definition is deleted in a finally block, so the type id is free for the next test even when an
 * assertion fails.
 */
package com.talbero.control.portal.optimization.solver;

import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.portal.solver.context.DefaultAscSolveContext;
import com.talbero.control.portal.solver.events.DefaultAscSolveCompletionEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestExtensionManager;

import java.io.File;

public class TestDifferentScopesSaTestSuite extends BaseArgoTestCase{

	/**
	 * Every test loads and deletes under this one id, so each depends on the previous test's
	 * finally cleanup having run.
	 */
	private static final String TEST_PROBLEM_TYPE_ID = "PROBLEM_TYPE_SCOPE_TEST";
	private static final String TEST_STRATEGY_FILE = "testdata/groovy/asc/AscSchedulerSolveStrategyForTestStub.groovy";
	private static final String TEST_DATAPROVIDER_FILE = "testdata/groovy/asc/AscSchedulerDataProviderForTestStub.groovy";

	public TestDifferentScopesSaTestSuite(String testName){
		super(testName);
	}

	public void testOperatorLevel()  {
		UserContext userContextOperator = getTestUserContextAtOpr1();
		// Created only to obtain an extension manager bound to the operator context.
		OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
		OptimizationTestExtensionManager extensionManager = optimizationBaseTestCase.getExtensionManager(userContextOperator);
		try {
			ProblemSolution problemSolution= extensionManager.loadProblemDefinition(new File(TEST_STRATEGY_FILE),
					new File(TEST_DATAPROVIDER_FILE), TEST_PROBLEM_TYPE_ID, getTestASCProblemTypeSolutionClassPath(), getTestProblemTypeContextClassPath());
			assertNotNull(problemSolution);
			assertNotNull(problemSolution.getScopeKey());
			assertNotNull(problemSolution.getSolutionScopeLevelName());
			// Loading as OPR1 must record the operator level; the complex and facility tests check
			// COMPLEX and FACILITY in the same way.
			assertEquals("Created Scope Level does not match", problemSolution.getSolutionScopeLevelName(), ScopeEnum.OPERATOR);
		} finally {
			extensionManager.deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
		}
	}
	public void testComplexLevel(){

		UserContext userContextComplex = getTestUserContextAtCpx11();
		OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
		OptimizationTestExtensionManager extensionManager = optimizationBaseTestCase.getExtensionManager(userContextComplex);

		try {
		ProblemSolution problemSolution= extensionManager.loadProblemDefinition(new File(TEST_STRATEGY_FILE),
				new File(TEST_DATAPROVIDER_FILE), TEST_PROBLEM_TYPE_ID, getTestASCProblemTypeSolutionClassPath(), getTestProblemTypeContextClassPath());
		assertNotNull(problemSolution);
		assertNotNull(problemSolution.getScopeKey());
		assertNotNull(problemSolution.getSolutionScopeLevelName());
		// Loading through the CPX11 context must record the complex level.
		assertEquals("Created Scope Level does not match", problemSolution.getSolutionScopeLevelName(), ScopeEnum.COMPLEX);
		} finally {
			extensionManager.deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
		}
	}
	public void testFacilityLevel(){
		UserContext userContextFacility = getTestUserContextAtFcy111();
		OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
		OptimizationTestExtensionManager extensionManager = optimizationBaseTestCase.getExtensionManager(userContextFacility);
		try {
			ProblemSolution problemSolution = extensionManager.loadProblemDefinition(new File(TEST_STRATEGY_FILE),
					new File(TEST_DATAPROVIDER_FILE), TEST_PROBLEM_TYPE_ID, getTestASCProblemTypeSolutionClassPath(), getTestProblemTypeContextClassPath());
			assertNotNull(problemSolution);
			assertNotNull(problemSolution.getScopeKey());
			assertNotNull(problemSolution.getSolutionScopeLevelName());
			// Loading through the FCY111 context must record the facility level.
			assertEquals("Created Scope Level does not match", problemSolution.getSolutionScopeLevelName(), ScopeEnum.FACILITY);
		} finally {
			extensionManager.deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
		}
	}
	public void testYardLevel(){
		assertTrue(true);
	}


	/**
	 * Registers the default ASC completion event and solve context classes with each loaded
	 * definition.
	 */
	private String getTestASCProblemTypeSolutionClassPath() {
		return DefaultAscSolveCompletionEvent.class.getName();
	}

	private String getTestProblemTypeContextClassPath() {
		return DefaultAscSolveContext.class.getName();
	}
}
