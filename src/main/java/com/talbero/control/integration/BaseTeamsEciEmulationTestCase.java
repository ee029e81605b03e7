package com.talbero.control.integration;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.eci.emulation.BaseEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.teams.emulation.TeamsEmulationTestHelper;
import com.talbero.control.portal.dispatch.CheAssignmentDispatchSolverEvent;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultAscSolveContext;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.workflow.util.WorkflowTestUtils;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Common base for any ECI simulation emulation that is performming the interaction with a Mock Teams ESB.
 */
public abstract class BaseTeamsEciEmulationTestCase extends BaseEciEmulationTestCase {


	/**
	 * Constructor expects all parameters in order to fulfill the super class.
	 *
	 * @param inTestName determines the test name.
	 */
	public BaseTeamsEciEmulationTestCase( @NotNull String inTestName) {
		// Defaults to a TeamsEmulationTestHelper, so subclasses that pass only a name get the
		// Teams emulation.
		this( inTestName, new TeamsEmulationTestHelper());
	}

	/**
	 * Constructor expects all parameters in order to fulfill the super class.
	 *
	 * @param inTestName            determines the test name.
	 * @param inEciEmulationTestHelper receives emulation test helper object.
	 */
	@SuppressWarnings("WeakerAccess")
	public BaseTeamsEciEmulationTestCase( @NotNull String inTestName,
										 @NotNull EciEmulationTestHelper inEciEmulationTestHelper) {
		super( inTestName, inEciEmulationTestHelper, "teams1");

	}

	@SuppressWarnings("unused")
	public static final String INITIATE_JOB_REJECTION = "INITIATE_JOB_REJECTION";
	@SuppressWarnings("WeakerAccess")
	public static final String INITIATE_JOB_ABORT = "INITIATE_JOB_ABORT";
	public static final String ACCEPT_JOB_CANCEL_REQUEST = "ACCEPT_JOB_CANCEL_REQUEST";
	public static final String JOB_EMULATION_TERMINATING_FLAG = "JOB_EMULATION_TERMINATING_FLAG";

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
 	 */
	@Override
	protected void setUp() throws Exception {

		LOGGER.info( "BEGIN test: " + getName());
	    super.setUp();
	    // The flag is static, so it is shared by every test instance in the JVM and this block
	    // runs only for the first setUp. It is set before the loads run, so if one of them throws,
	    // later tests do not retry it.
	    if (!_testEnvInitialized){
		    _testEnvInitialized = true;
		    // Debug logging is switched on once for the control task handlers, dispatcher,
		    // manager, transfer zone provider, mock EC handler and CHE model.
		    Logger.getLogger("com.talbero.control.business.taskhandlers").setLevel( Level.DEBUG);
		    Logger.getLogger(ControlManagerPea.class.getName()).setLevel( Level.DEBUG);
		    Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel( Level.DEBUG);
		    Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel( Level.DEBUG);
		    Logger.getLogger(MockEcHandler.class.getName()).setLevel( Level.DEBUG);
		    Logger.getLogger(Che.class.getName()).setLevel( Level.DEBUG);
		    OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		    resetWorkflowRulesArtifacts();
		    ControlTestUtils.loadSystemProvidedJobStepConfigurations();
	    }
	    // Runs on every setUp, not just the first, because tearDown deletes these problem
	    // definitions after each test.
	    setUpOptimizationExtensions();
	    // The yard model is applied again for each test.
	    changeModelForYard1111( YARD_MODEL_CODE);
    }

	/**
	 * Loads ASC and AGV solver strategy and data provider groovy stubs.
	 */
	protected void setUpOptimizationExtensions() {
		// A new manager is built on each call and replaces the one from the previous test.
		_optimizationTestExtensionManager = new OptimizationTestExtensionManager( "test");
		_optimizationTestExtensionManager.loadProblemDefinition( new File( ASC_TEST_STRATEGY_FILE),
				new File( ASC_TEST_DATA_PROVIDER_FILE),
				TEST_ASC_PROBLEM_TYPE, getTestProblemTypeSolutionClassPath(),
				getAscTestProblemTypeContextClassPath());

		_optimizationTestExtensionManager.loadProblemDefinition( new File( AGV_TEST_STRATEGY_FILE),
				new File( AGV_TEST_DATA_PROVIDER_FILE),
				TEST_AGV_PROBLEM_TYPE, getTestProblemTypeSolutionClassPath(),
				getAgvTestProblemTypeContextClassPath());

	}

	/**
	 * Unloads ASC and AGV solver strategy and data provider groovy stubs.
	 */
	protected void tearDownOptimizationExtensions() {

		_optimizationTestExtensionManager.deleteProblemDefinition( TEST_ASC_PROBLEM_TYPE);
		_optimizationTestExtensionManager.deleteProblemDefinition( TEST_AGV_PROBLEM_TYPE);

	}

	/**
	 * Purges workflow process instances as the ECI user.
	 */
	protected final void tearDownWorkflowProcessInstances() {

		// The purge runs in its own session as the ECI user, and that session is closed again
		// before returning.
		startHibernateWithEciUser();
		WorkflowTestUtils.purgeWorkflow( ContextHelper.getThreadUserContext(),
				ContextHelper.getThreadMessageCollector());
		endHibernate();

	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {

		// Closes any session the test left open before the extensions are removed and the super
		// class tears down.
		endHibernate();
		// Problem definitions are deleted only when ECI is initialized, even though setUp always
		// loads them.
		if (isEciInitialized()) {
			tearDownOptimizationExtensions();
		}
		super.tearDown();
		LOGGER.info( "END test: " + getName());

	}

	/**
	 * Sets a flag on the emulation scenario shared through the helper. It stays set until changed
	 * again.
	 */
	protected void setRejectScenario( boolean inSetForRejection) {
		getEciEmulationTestHelper().getEciEmulationContext().getEciEmulationScenario()
				.setInitiatingJobRejection( inSetForRejection);
	}

	@SuppressWarnings("SameParameterValue")
	protected void setCancelScenario( boolean inSetForCancel) {
		getEciEmulationTestHelper().getEciEmulationContext().getEciEmulationScenario()
				.setAcceptingJobCancelRequest( inSetForCancel);
	}


	/**
	 * Starts the ASC auto dispatcher for the test problem type.
	 *
	 * @return     the started dispatch job
	 */
	protected QuartzJobDetail startAscAutoDispatch() {

		return ControlTestUtils.startAscAutoDispatch( getEciUserContext(), TEST_ASC_PROBLEM_TYPE);
	}

	/**
	 * Starts the AGV auto dispatcher for the test problem type.
	 *
	 * @return     the started dispatch job
	 */
	protected QuartzJobDetail startAgvAutoDispatch() {

		return ControlTestUtils.startAgvAutoDispatch( getEciUserContext(), TEST_AGV_PROBLEM_TYPE);
	}

		
	
	// --------------------------------------------------------------   	
	// Test Helper Methods
	// ------------------------------------------------------------------
	     	    	
	private String getTestProblemTypeSolutionClassPath() {
		// ASC and AGV use the same solution class. Only their solve context classes differ.
		return CheAssignmentDispatchSolverEvent.class.getName();
	}

	private String getAscTestProblemTypeContextClassPath() {
		return DefaultAscSolveContext.class.getName();
	}

	private String getAgvTestProblemTypeContextClassPath() {
		return DefaultAgvSolveContext.class.getName();
	}

	private static final Logger LOGGER = Logger.getLogger( BaseTeamsEciEmulationTestCase.class );
	private static final String YARD_MODEL_CODE = "40286";


	/**
	 * Names of test auto-dispatch types.
	 */
	private static final String TEST_ASC_PROBLEM_TYPE = "ASC_SCHEDULER_TEST";
	private static final String TEST_AGV_PROBLEM_TYPE = "AGV_SCHEDULER_TEST";


	/**
	 * Definitions for test auto-dispatch types.
	 */
	private static final String ASC_TEST_STRATEGY_FILE = "testdata/groovy/asc/AscSchedulerSolveStrategyForTestStub.groovy";
	private static final String ASC_TEST_DATA_PROVIDER_FILE = "testdata/groovy/asc/AscSchedulerDataProviderForTestStub.groovy";


	/**
	 * Definitions for test auto-dispatch types.
	 */
	private static final String AGV_TEST_STRATEGY_FILE = "testdata/groovy/agv/AgvSchedulerSolveStrategyForTestStub.groovy";
	private static final String AGV_TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/AgvSchedulerDataProviderForTestStub.groovy";


	private OptimizationTestExtensionManager _optimizationTestExtensionManager;

	/**
	 * Static, so it survives the new instance JUnit creates for each test method.
	 */
	private static boolean _testEnvInitialized = false;


}
