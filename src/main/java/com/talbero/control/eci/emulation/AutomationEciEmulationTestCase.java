/*
 * Prepares an automated ECI emulation test and cleans up after it. setUp logs the test start and
 * runs the base setup. A static flag gates the one-time work, which raises log levels and loads
 * system problem solutions, workflow rules and job step configurations. Every test then deletes
 * all job groups, loads ASC and AHT optimization problem definitions from Groovy test-stub files
 * and switches the yard model. tearDown undoes the per-test parts. The scenario setters flip flags
 * on the shared emulation scenario, which the emulation order responses read when they decide to
 * reject, abort or accept cancels.
 */
package com.talbero.control.eci.emulation;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.dispatch.CheAssignmentDispatchSolverEvent;
import com.talbero.control.portal.solver.context.DefaultAhtSolveContext;
import com.talbero.control.portal.solver.context.DefaultAscSolveContext;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.JobGroupUtils;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.units.UnitManagerPea;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.workflow.util.WorkflowTestUtils;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Supports automated ECI emulation test cases.
 */
public abstract class AutomationEciEmulationTestCase extends BaseEciEmulationTestCase
{

	protected AutomationEciEmulationTestCase(@NotNull String inTestName)
	{
		super(inTestName);
	}

	/**
	 * Uses the given emulation test helper instead of constructing one.
	 */
	protected AutomationEciEmulationTestCase(@NotNull String inTestName, @NotNull EciEmulationTestHelper inEciEmulationTestHelper)
	{
		super(inTestName, inEciEmulationTestHelper);
	}

	@Override
	protected void setUp() throws Exception
	{
		// If base setup throws before the problem definitions load, tearDown sees null here and
		// skips deleting definitions that were never created.
		_optimizationTestExtensionManager = null; // this is good to either "start clean" or to "leave the Class alone during tear down"
		LOGGER.info("BEGIN test: " + getName());
		super.setUp();
		// The flag is static, so this block runs once for all test instances of the class, not
		// once per test.
		if (!_testEnvInitialized)
		{
			_testEnvInitialized = true; // don't run this twice

			// Enable debugging code breakpoints in the log...
			String taskHandlersPackageName = "com.talbero.control.business.taskhandlers";
			Logger.getLogger(taskHandlersPackageName).setLevel(Level.DEBUG);

			// deeper debugging into code extensions
			String groovyEsbExtensionsPackageName = "system.esb";
			Logger.getLogger(groovyEsbExtensionsPackageName).setLevel(Level.DEBUG);
			String eciEsbPackage = "com.talbero.control.esb";
			Logger.getLogger(eciEsbPackage).setLevel(Level.DEBUG);
			ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();

			Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(MockEcHandler.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(Che.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(ExecutorTestHelper.class.getName()).setLevel(Level.INFO);
			Logger.getLogger(UnitManagerPea.class.getName()).setLevel(Level.DEBUG);

			OptimizationTestUtils.loadSystemProvidedProblemSolutions();
			resetWorkflowRulesArtifacts();
			ControlTestUtils.loadSystemProvidedJobStepConfigurations();
		}
		// Runs for every test, so job groups left by an earlier test cannot affect this one.
		JobGroupUtils.deleteAllJobGroups();

		setUpOptimizationExtensions();

		changeModelForYard1111(YARD_MODEL_CODE);
	}


	protected void setUpOptimizationExtensions()
	{

		// A new manager is created for every test and stays in the field so
		// tearDownOptimizationExtensions can delete the same two problem types later.
		_optimizationTestExtensionManager = new OptimizationTestExtensionManager("test");

		// Both definitions share the dispatch solver event class as their solution class and
		// differ only in strategy file, data provider file, problem type and context class.
		_optimizationTestExtensionManager.loadProblemDefinition(
				new File(ASC_TEST_STRATEGY_FILE),
				new File(ASC_TEST_DATA_PROVIDER_FILE),
				TEST_ASC_PROBLEM_TYPE,
				getTestProblemTypeSolutionClassPath(),
				getAscTestProblemTypeContextClassPath());

		_optimizationTestExtensionManager.loadProblemDefinition(
				new File(AHT_TEST_STRATEGY_FILE),
				new File(AHT_TEST_DATA_PROVIDER_FILE),
				TEST_AHT_PROBLEM_TYPE,
				getTestProblemTypeSolutionClassPath(),
				getAhtTestProblemTypeContextClassPath());

	}

	protected void tearDownOptimizationExtensions()
	{
		// The field is null when setUp failed before setUpOptimizationExtensions ran.
		if (_optimizationTestExtensionManager != null)
		{
			_optimizationTestExtensionManager.deleteProblemDefinition(TEST_ASC_PROBLEM_TYPE);
			_optimizationTestExtensionManager.deleteProblemDefinition(TEST_AHT_PROBLEM_TYPE);
		}
	}

	protected final void tearDownWorkflowProcessInstances()
	{
		startHibernateWithEciUser();
		WorkflowTestUtils.purgeAllWorkflows();
		endHibernate();
	}

	@Override
	protected void tearDown() throws Exception
	{
		// Ends the session first so the cleanup below starts without an open Hibernate session
		// left by the test.
		endHibernate(); // in case tear-down code (or base class) doesn't restore it
		// Problem definitions are deleted only when isEciInitialized reports true.
		if (isEciInitialized())
			tearDownOptimizationExtensions();
		super.tearDown();
		// Lowers the code extension log level raised by the one-time setup.
		ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
		LOGGER.info("END test: " + getName());
	}

	/**
	 * When true, isForceOrderAbort in the emulation responses returns true.
	 */
	protected void setAbortScenario(boolean inSetForAbort)
	{
		// force job abortion in the emulation
		getEciEmulationTestHelper().getEciEmulationContext().getEciEmulationScenario().setInitiatingJobAbortion(inSetForAbort);
	}

	/**
	 * When true, the initial order gets the rejected command status with the problem description
	 * "emulated rejection case", whatever status it arrived with.
	 */
	protected void setRejectScenario(boolean inSetForRejection)
	{
		// immediate job rejection when next order is received
		getEciEmulationTestHelper().getEciEmulationContext().getEciEmulationScenario().setInitiatingJobRejection(inSetForRejection);
	}

	/**
	 * When true, a canceled order sets the command's canceled status and terminates the job. When
	 * false, an initially canceled order is answered with the entered command status.
	 */
	protected void setCancelScenario(boolean inSetForCancel)
	{
		// handle next incoming cancel request accordingly
		getEciEmulationTestHelper().getEciEmulationContext().getEciEmulationScenario().setAcceptingJobCancelRequest(inSetForCancel);
	}

	/**
	 * Depends on the test ASC problem type loaded in setUp, so it must be called after setUp.
	 */
	protected QuartzJobDetail startAscAutoDispatch()
	{
		return ControlTestUtils.startAscAutoDispatch(getEciUserContext(), TEST_ASC_PROBLEM_TYPE);
	}

	/**
	 * Depends on the test AHT problem type loaded in setUp, so it must be called after setUp.
	 */
	protected QuartzJobDetail startAhtAutoDispatch()
	{
		return ControlTestUtils.startAhtAutoDispatch(getEciUserContext(), TEST_AHT_PROBLEM_TYPE);
	}

	protected ExecutorTestHelper startCheDispatcher()
	{
		return ControlTestUtils.startCheDispatcher(getEciUserContext());
	}

	protected void awaitEciDriveDataProviderCacheReady()
	{
		ControlTestUtils.awaitEciDriveDataProviderCacheReady(CACHE_INITIALIZATION_TIMEOUT);
	}

	@NotNull
	private static String getTestProblemTypeSolutionClassPath()
	{
		return CheAssignmentDispatchSolverEvent.class.getName();
	}

	@NotNull
	private static String getAscTestProblemTypeContextClassPath()
	{
		return DefaultAscSolveContext.class.getName();
	}

	@NotNull
	private static String getAhtTestProblemTypeContextClassPath()
	{
		return DefaultAhtSolveContext.class.getName();
	}

	private static final Logger LOGGER = Logger.getLogger(AutomationEciEmulationTestCase.class);
	/**
	 * Same key that terminateJob sets on the emulation response map. isJobTerminating reports true
	 * once it holds a non-null value.
	 */
	public static final String JOB_EMULATION_TERMINATING_FLAG = "JOB_EMULATION_TERMINATING_FLAG";
	private static final String YARD_MODEL_CODE = "40286";

	private static final long CACHE_INITIALIZATION_TIMEOUT = 60;
	private static final String TEST_ASC_PROBLEM_TYPE = "ASC_SCHEDULER_TEST";
	private static final String TEST_AHT_PROBLEM_TYPE = "AGV_SCHEDULER_TEST";
	private static final String ASC_TEST_STRATEGY_FILE = "testdata/groovy/asc/AscSchedulerSolveStrategyForTestStub.groovy";
	private static final String ASC_TEST_DATA_PROVIDER_FILE = "testdata/groovy/asc/AscSchedulerDataProviderForTestStub.groovy";
	private static final String AHT_TEST_STRATEGY_FILE = "testdata/groovy/agv/AgvSchedulerSolveStrategyForTestStub.groovy";
	private static final String AHT_TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/AgvSchedulerDataProviderForTestStub.groovy";
	/**
	 * Static, so it stays true for all later test instances once the one-time setup has run.
	 */
	private static boolean _testEnvInitialized;
	protected OptimizationTestExtensionManager _optimizationTestExtensionManager;
}
