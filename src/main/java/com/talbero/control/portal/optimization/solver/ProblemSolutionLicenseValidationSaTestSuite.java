/*
 * Exercises the license checks that run when a problem solver is built from a stored problem
 * definition. Each test runs its steps in separate sessionForYard1111 invocations, in a fixed
 * order. First it forces a license XML for the FCY111 user context. Then it loads a definition
 * from a strategy and data-provider Groovy file pair under a problem type id. Last it builds and
 * starts a solver client from the database. Tests that expect rejection look for the
 * unlicensed-component error key in the solver's message collector, then cancel the client and
 * wait for it. tearDown removes non-system-seeded extensions and restores the development license.
 */
package com.talbero.control.portal.optimization.solver;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.asc.reader.BasicAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.solver.context.DefaultAscSolveContext;
import com.talbero.control.portal.solver.events.DefaultAscSolveCompletionEvent;
import com.talbero.framework.ExtensionField;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.OptimizationField;
import com.talbero.optimization.OptimizationPropertyKeys;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.security.license.LicensingTestUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProblemSolutionLicenseValidationSaTestSuite extends BaseControlTestCase {
	
	/**
	 * Lazily created by getExtensionManager; stays null until the first request.
	 */
	private OptimizationTestExtensionManager _extensionManager = null;

	/**
	 * License with the core, decking and AGV features but no ASC feature, scoped to OPR1, CPX11
	 * and FCY111.
	 */
	private static final String TEST_LICENSE_AGV_ONLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<license>" +
			"  <licensee>UnitTesters, Inc.</licensee>" +
			"  <email>info@unittesters.example</email>" +
			"  <phone>800-555-0100</phone>" +
			"  <product>N4 Marine</product>" +
			"  <feature name=\"CORE_FEAT\" expires=\"NEVER\" />" +
			"  <feature name=\"DECKING\" expires=\"NEVER\" />" +
			"  <feature name=\"AGV\" expires=\"NEVER\" />" +
			"  <scopeName1>OPR1</scopeName1>" +
			"  <scopeName2>CPX11</scopeName2>" +
			"  <scopeName3>FCY111</scopeName3>" +
			"  <buildNumber>1.8.1</buildNumber>" +
			"</license>";

	/**
	 * Identical to TEST_LICENSE_AGV_ONLY except for the added ASC feature, which is the only thing
	 * separating the licensed test from the unlicensed ones.
	 */
	private static final String TEST_LICENSE_ASC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<license>" +
			"  <licensee>UnitTesters, Inc.</licensee>" +
			"  <email>info@unittesters.example</email>" +
			"  <phone>800-555-0100</phone>" +
			"  <product>N4 Marine</product>" +
			"  <feature name=\"CORE_FEAT\" expires=\"NEVER\" />" +
			"  <feature name=\"DECKING\" expires=\"NEVER\" />" +
			"  <feature name=\"AGV\" expires=\"NEVER\" />" +
			"  <feature name=\"ASC\" expires=\"NEVER\" />" +
			"  <scopeName1>OPR1</scopeName1>" +
			"  <scopeName2>CPX11</scopeName2>" +
			"  <scopeName3>FCY111</scopeName3>" +
			"  <buildNumber>1.8.1</buildNumber>" +
			"</license>";

	
	private static final String CUSTOM_PROBLEM_TYPE_ID = "ASC_SCHEDULER_TEST";
	/**
	 * Stub strategy and data provider that replace the production Groovy pair in the custom-code
	 * tests.
	 */
	private static final String CUSTOM_ASC_STRATEGY_FILE = "testdata/groovy/asc/AscSolveStrategyStub.groovy";
	private static final String CUSTOM_ASC_DATAPROVIDER_FILE = "testdata/groovy/asc/AscSchedulerDataProviderForTestStub.groovy";

	/**
	 * Type id for the production ASC scheduler definition; the custom-type tests load under the
	 * literal "ASC_SCHEDULER" instead.
	 */
	public static final String PRODUCTION_ASC_SCHEDULER_PROBLEM_TYPE_ID = "ASC_IDR_SCHEDULER";
	private static final String PRODUCTION_ASC_STRATEGY_FILE = "extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy";
	private static final String PRODUCTION_ASC_DATAPROVIDER_FILE = "extension/system/asc/id/AscidSchedulerDataProvider.groovy";

	public ProblemSolutionLicenseValidationSaTestSuite(final String testName) {
		super(testName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		// Runs in its own session after the base teardown and deletes every extension the test
		// loaded, along with the rows that reference them.
		cleanupNonSystemSeededExtensions();
		// Restores the development license so the license forced by this test does not carry into
		// later tests.
		LicensingTestUtils.revertSystemToDevLicense();
	}

	/**
	 * Under the ASC-enabled license, loads the production definition and expects building and
	 * starting the client to complete; throwIfError rethrows any failure raised inside a session.
	 */
	public void testRunningLicensedProblemTypeAndLicensedCodeExtension() throws InterruptedException, ExecutionException, TimeoutException, IOException, BizViolation {
		// One-element arrays let the lambdas, which may only capture effectively final locals,
		// pass the context and client on to later steps.
		final IProblemSolverClient[] client = new IProblemSolverClient[1];
		final UserContext[] uc = new UserContext[1];

		sessionForYard1111().invokeRunnable(() -> {
			uc[0] = getTestUserContextAtFcy111();
			// Widens the allowed scope to the context's own scope coordinate before the license is
			// forced.
			uc[0].setBroadestAllowedScope(uc[0].getScopeCoordinate());
			LicensingTestUtils.forceUpdateLicense(uc[0], TEST_LICENSE_ASC);
		}).throwIfError();

		// The two class names register the completion event and solve context classes for this
		// problem type; the trailing false is passed straight through to loadProblemDefinition.
		sessionForYard1111().invokeRunnable(() -> OptimizationTestUtils.loadProblemDefinition(uc[0], _hibernateApi, new File(PRODUCTION_ASC_STRATEGY_FILE),
				new File(PRODUCTION_ASC_DATAPROVIDER_FILE), PRODUCTION_ASC_SCHEDULER_PROBLEM_TYPE_ID, getASCProblemTypeSolutionClassPath(), getProblemTypeContextClassPath(), false)
		).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			client[0] = IProblemSolver.newBuilderFromDatabase(uc[0], PRODUCTION_ASC_SCHEDULER_PROBLEM_TYPE_ID, getSolveContext(new BasicAscModelConfiguration()))
					.buildClientAndStart();

		}).throwIfError();
	}
	
	/**
	 * Same three steps under the AGV-only license. The production ASC definition must still yield
	 * a non-null client, and its solver's message collector must hold
	 * ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT, otherwise the test fails.
	 */
	public void testRunningUnlicensedProblemTypeAndUnlicensedCodeExtension() throws InterruptedException, ExecutionException, TimeoutException, IOException, BizViolation {
		final IProblemSolverClient[] client = new IProblemSolverClient[1];
		final UserContext[] uc = new UserContext[1];

		sessionForYard1111().invokeRunnable(() -> {
			uc[0] = getTestUserContextAtFcy111();
			uc[0].setBroadestAllowedScope(uc[0].getScopeCoordinate());
			LicensingTestUtils.forceUpdateLicense(uc[0], TEST_LICENSE_AGV_ONLY);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> OptimizationTestUtils.loadProblemDefinition(uc[0], _hibernateApi, new File(PRODUCTION_ASC_STRATEGY_FILE),
				new File(PRODUCTION_ASC_DATAPROVIDER_FILE), PRODUCTION_ASC_SCHEDULER_PROBLEM_TYPE_ID, getASCProblemTypeSolutionClassPath(), getProblemTypeContextClassPath(), false)
		).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			client[0] = IProblemSolver.newBuilderFromDatabase(uc[0], PRODUCTION_ASC_SCHEDULER_PROBLEM_TYPE_ID, getSolveContext(new BasicAscModelConfiguration()))
					.buildClientAndStart();

			assertNotNull("ProblemSolver unexpectedly null", client[0]);

			MessageCollector solverMc = client[0].getProblemSolver().getMessageCollector();
			if (!solverMc.containsMessage(OptimizationPropertyKeys.ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT)) {
				fail("MessageCollector does not have the expected error message about unlicensed problem solution components!");
			}

			// Cancels with interruption and waits at most 1000 ms, so the started solve is stopped
			// before the session ends.
			client[0].cancel(true);
			client[0].awaitTermination(1000L, TimeUnit.MILLISECONDS);

		}).throwIfError();

	}
	
	
	/**
	 * Loads the production strategy and data provider under "ASC_SCHEDULER" rather than the
	 * production type id. The same unlicensed-component error is expected, so changing the type id
	 * alone does not avoid the check.
	 */
	public void testRunningCustomProblemTypeAndUnlicensedCodeExtension() throws InterruptedException, ExecutionException, TimeoutException {
		final IProblemSolverClient[] client = new IProblemSolverClient[1];
		final UserContext[] uc = new UserContext[1];

		sessionForYard1111().invokeRunnable(() -> {
			uc[0] = getTestUserContextAtFcy111();
			uc[0].setBroadestAllowedScope(uc[0].getScopeCoordinate());
			LicensingTestUtils.forceUpdateLicense(uc[0], TEST_LICENSE_AGV_ONLY);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> OptimizationTestUtils.loadProblemDefinition(uc[0], _hibernateApi, new File(PRODUCTION_ASC_STRATEGY_FILE),
				new File(PRODUCTION_ASC_DATAPROVIDER_FILE), "ASC_SCHEDULER", getASCProblemTypeSolutionClassPath(), getProblemTypeContextClassPath(), false)
		).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			client[0] = IProblemSolver.newBuilderFromDatabase(uc[0], "ASC_SCHEDULER", getSolveContext(new BasicAscModelConfiguration()))
					.buildClientAndStart();
			assertNotNull("ProblemSolver unexpectedly null", client[0]);

			MessageCollector solverMc = client[0].getProblemSolver().getMessageCollector();
			if (!solverMc.containsMessage(OptimizationPropertyKeys.ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT)) {
				fail("MessageCollector does not have the expected error message about unlicensed problem solution components!");
			}

			client[0].cancel(true);
			client[0].awaitTermination(1000L, TimeUnit.MILLISECONDS);

		}).throwIfError();
	}
	
	/**
	 * Loads the stub strategy and data provider under the production type id, registered with the
	 * default ASC event and context classes. Under the AGV-only license the unlicensed-component
	 * error is still expected.
	 */
	public void testRunningUnlicensedProblemTypeAndCustomCodeExtension() throws InterruptedException, ExecutionException, TimeoutException {
		final IProblemSolverClient[] client = new IProblemSolverClient[1];
		final UserContext[] uc = new UserContext[1];

		sessionForYard1111().invokeRunnable(() -> {
			uc[0] = getTestUserContextAtFcy111();
			uc[0].setBroadestAllowedScope(uc[0].getScopeCoordinate());
			LicensingTestUtils.forceUpdateLicense(uc[0], TEST_LICENSE_AGV_ONLY);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> OptimizationTestUtils.loadProblemDefinition(uc[0], _hibernateApi, new File(CUSTOM_ASC_STRATEGY_FILE),
				new File(CUSTOM_ASC_DATAPROVIDER_FILE), PRODUCTION_ASC_SCHEDULER_PROBLEM_TYPE_ID, getTestASCProblemTypeSolutionClassPath(), getTestProblemTypeContextClassPath(), false)
		).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Passes a plain DefaultAscSolveContext, the same class registered by
			// getTestProblemTypeContextClassPath for this definition.
			client[0] = IProblemSolver.newBuilderFromDatabase(uc[0], PRODUCTION_ASC_SCHEDULER_PROBLEM_TYPE_ID, new DefaultAscSolveContext())
					.buildClientAndStart();
			assertNotNull("ProblemSolver unexpectedly null", client[0]);

			MessageCollector solverMc = client[0].getProblemSolver().getMessageCollector();
			if (!solverMc.containsMessage(OptimizationPropertyKeys.ERR_UNLICENSED_PROBLEM_SOLUTION_COMPONENT)) {
				fail("MessageCollector does not have the expected error message about unlicensed problem solution components!");
			}

			client[0].cancel(true);
			client[0].awaitTermination(1000L, TimeUnit.MILLISECONDS);

		}).throwIfError();

	}

	/**
	 * Stub code under "ASC_SCHEDULER" with the AGV-only license is expected to solve. The test
	 * waits for the status event and fails if it reports failure, listing its messages.
	 */
	public void testRunningCustomProblemTypeAndCustomCodeExtension() throws InterruptedException, ExecutionException, TimeoutException {
		final IProblemSolverClient[] client = new IProblemSolverClient[1];
		final UserContext[] uc = new UserContext[1];

		sessionForYard1111().invokeRunnable(() -> {
			uc[0] = getTestUserContextAtFcy111();
			uc[0].setBroadestAllowedScope(uc[0].getScopeCoordinate());
			LicensingTestUtils.forceUpdateLicense(uc[0], TEST_LICENSE_AGV_ONLY);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> OptimizationTestUtils.loadProblemDefinition(uc[0], _hibernateApi, new File(CUSTOM_ASC_STRATEGY_FILE),
				new File(CUSTOM_ASC_DATAPROVIDER_FILE), "ASC_SCHEDULER", getTestASCProblemTypeSolutionClassPath(), getTestProblemTypeContextClassPath(), false)
		).throwIfError();

		client[0] = IProblemSolver.newBuilderFromDatabase(uc[0], "ASC_SCHEDULER", new DefaultAscSolveContext())
				.buildClientAndStart();

		// Blocks for up to 10 seconds; if no event arrives, TimeoutException propagates through
		// the method's throws clause.
		ISolveStatusEvent event = client[0].get(10, TimeUnit.SECONDS);

		if (event.isFailure()) {
			fail("Event reported a failure: " + event.getMessages().getMessages());
		}
	}

	/**
	 * Together with getProblemTypeContextClassPath this names the production pair,
	 * AscSolveCompletionEvent and AscSchedulerSolveContext. The test getters return the Default
	 * variants.
	 */
	private static String getASCProblemTypeSolutionClassPath() {
		return AscSolveCompletionEvent.class.getName();
	}

	private static String getTestASCProblemTypeSolutionClassPath() {
		return DefaultAscSolveCompletionEvent.class.getName();
	}

	/**
	 * Built with an empty argument on the first call and reused after that.
	 */
	private OptimizationTestExtensionManager getExtensionManager() {
		if (_extensionManager == null) {
			_extensionManager = new OptimizationTestExtensionManager("");
		}
		return _extensionManager;
	}

	/**
	 * Builds the context used with the production type, with the given configuration provider set
	 * as its override; the tests pass a fresh BasicAscModelConfiguration.
	 */
	private static AscSchedulerSolveContext getSolveContext(IAscConfigurationProvider configProviderOverride){
		AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext();
		solveContext.setConfigProviderOverride(configProviderOverride);
		return solveContext;
	}

	private static String getProblemTypeContextClassPath() {
		return AscSchedulerSolveContext.class.getName();
	}

	private static String getTestProblemTypeContextClassPath() {
		return DefaultAscSolveContext.class.getName();
	}

	/**
	 * All deletions run in one session. Problem-type links and problem solutions that reference a
	 * non-system-seeded extension are deleted first, then the extensions themselves.
	 */
	private void cleanupNonSystemSeededExtensions(){
		sessionForYard1111().invokeRunnable(() -> {
			// Collects the primary keys of extensions whose system-seeded flag is 0; both
			// reference deletions below use these keys.
			DomainQuery dq = QueryUtils.createDomainQuery("Extension")
					.addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_SYS_SEEDED, 0));
			Serializable[] nonSystemSeededExtensions = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);

			DomainQuery dqProblemTypeExt = QueryUtils.createDomainQuery("ProblemTypeExtension")
					.addDqPredicate(PredicateFactory.in(OptimizationField.PTEXT_EXTENSION, nonSystemSeededExtensions));
			HibernateApi.getInstance().deleteByDomainQuery(dqProblemTypeExt);

			// A problem solution matches if any one of its configuration, data provider, solve
			// strategy or status handler is among those extensions.
			DomainQuery dqProblemSolution = QueryUtils.createDomainQuery("ProblemSolution")
					.addDqPredicate(PredicateFactory.disjunction()
							.add(PredicateFactory.in(OptimizationField.SOLUTION_CONFIGURATION, nonSystemSeededExtensions))
							.add(PredicateFactory.in(OptimizationField.SOLUTION_DATA_PROVIDER, nonSystemSeededExtensions))
							.add(PredicateFactory.in(OptimizationField.SOLUTION_SOLVE_STRATEGY, nonSystemSeededExtensions))
							.add(PredicateFactory.in(OptimizationField.SOLUTION_STATUS_HANDLER, nonSystemSeededExtensions)));
			HibernateApi.getInstance().deleteByDomainQuery(dqProblemSolution);
			// The extensions themselves go last, after the rows that point at them are gone.
			HibernateApi.getInstance().deleteByDomainQuery(dq);

		}).throwIfError();
	}

}
