/*
 * Exercises the job step manager and its projections against a persisted yard model: creating,
 * deleting and deduplicating projections, loading system-provided job step configurations, finding
 * and converting transfer-zone reservations, splitting projections when a work assignment becomes
 * laden, resolving job step model chains for twin moves, lock contention between concurrent
 * revisions, and ETA updates. Most tests purge moves, switch the yard 1111 model, build data from
 * XML in one session, then act and assert in later sessions opened with startHibernateAtYard1111
 * and closed with endHibernate. Entities are not carried across sessions; their primary keys are
 * kept and rehydrated, so each step sees what the previous one persisted. Shared helpers compose
 * reservation windows, lay out consecutive projections and compare model chains.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.ArgoLockProvider;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IJobStepContextProvider;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.jsm.AbstractJobStepConfigurationSystemLoader;
import com.talbero.control.business.jsm.JobStepManagerPea;
import com.talbero.control.business.jsm.JobStepPredicateValueSource;
import com.talbero.control.business.jsm.TzReservationConverter;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.business.taskhandlers.WorkAssignmentAbortHandler;
import com.talbero.control.business.taskhandlers.aht.IAhtTaskDelegate;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.jsm.AbstractSystemProvidedJobStepConfigurationFilter;
import com.talbero.control.portal.jsm.IJobStepEstimator;
import com.talbero.control.portal.jsm.IJobStepProvider;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.jsm.SystemProvidedJobStepConfiguration;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepEstimationRequest;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.DBBackedAhtControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.ILifecycleService;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.util.concurrent.NamedThreadFactory;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Unit tests for JobStepManager.
 *
 */
public class JobStepManagerSaTestSuite extends BaseMockEciControlTestCase {

	/**
	 * JUnit 3 style constructor; the string names the test method to run and is handed to the base
	 * case unchanged.
	 */
	public JobStepManagerSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Builds a suite from every public test method of this class by JUnit 3 reflection, so each
	 * test runs on its own instance with a fresh _testDataProvider.
	 */
	public static Test suite() {
		return new TestSuite(JobStepManagerSaTestSuite.class);
	}

	@Override
	protected void setUp() throws Exception {
		// Base setup runs first so the yard and session infrastructure exist before the loaders
		// below touch them.
		super.setUp();

		// Event distribution is switched off for the whole test and switched back on in tearDown,
		// so published events stay local to the test run.
		EventBusTestUtils.setEventDistribution(false);
		// The optimizer's native libraries, the system job step configurations and the problem
		// solutions must be loaded before any scheduler or job step manager call in the tests
		// below.
		CplexTestUtil.loadNeededLibraries();
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		resetWorkflowRulesArtifacts();

		AscTestUtils.setLogsMoreVerbose();

		// Debug logging for the job step package makes projection revisions visible in the test
		// log when an assertion fails.
		Logger.getLogger("com.talbero.control.business.jsm").setLevel(Level.DEBUG);
		Logger.getLogger("com.talbero.control.business.jsm.AscJobStepEstimator").setLevel(Level.DEBUG);

		// Clears the live positionable cache for the yard bound to the current thread inside a
		// yard 1111 session; throwIfError turns any failure into an exception so setUp aborts
		// instead of leaving stale positions behind.
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
	}

	@Override
	public void tearDown() throws Exception {
		// Base teardown runs before event distribution is restored, undoing the setUp change in
		// reverse order.
		super.tearDown();
		EventBusTestUtils.setEventDistribution(true);
	}

	/**
	 * Job step projections has cascade delete relationship with work assignments.
	 */
	public void testJobStepProjectionCrud() throws BizViolation {

		// Starts from an empty move history so the only projections present are the ones this test
		// creates.
		purgeHistory();
		// Yard 1111 - 40535
		changeModelForYard1111("40535");
		// Test data is built in its own session and committed before the dispatch session so the
		// dispatcher sees persisted units and ches.
		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		// There is only one entry in the XML file, so just pick it up at position 0
		BasicInterBlockJobTestData testData = testDataList.get(0);
		endHibernate();

		startHibernateAtYard1111();
		// Dispatching the carry WI yields the AGV work assignment; only its key survives into the
		// later session.
		WorkAssignment wa = testData.dispatchCarryWi();
		Serializable waGKey = wa.getPrimaryKey();

		// Driving the AGV towards the ASC to load is what creates the projections checked below.
		testData.processAhtTravelToAscToLoad(wa);
		endHibernate();

		startHibernateAtYard1111();
		// The assignment is fetched again through its WI because the instance from the previous
		// session is no longer attached.
		wa = testData.getCarryWaFromWi();

		// Guards the cascade check: without projections, an empty result after deletion would
		// prove nothing.
		assertTrue("No projections persisted for work assignment", !wa.getWorkassignmentJobStepProjections().isEmpty());

		// The WI is deleted before its assignment, then flushed so the finder below queries the
		// database after both deletes are applied.
		_hibernateApi.delete(testData.getCarryWi());
		_hibernateApi.delete(wa);
		_hibernateApi.flush();

		// Queried by the saved key because the deleted assignment object can no longer navigate to
		// its projections.
		List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGKey);

		assertTrue("Job step projections are NOT cascade deleted when corresponding WorkAssignment is deleted", projections.isEmpty());

		endHibernate();
	}

	public void testJspUniqueness() throws BizViolation {
		// Key kept outside the sessions so the anonymous callback below can rehydrate the
		// assignment.
		Serializable unladenWaGKey = null;

		purgeHistory();

		startHibernateAtYard1111();

		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		assertTrue("Problem setting up inter-block test data", !testDataList.isEmpty());
		BasicInterBlockJobTestData testData = testDataList.get(0);

		endHibernate();

		startHibernateAtYard1111();

		// Dispatch and travel to the ASC produce the TOROWTOCOLLECTCNTR projection that the
		// duplicate attempt collides with.
		WorkAssignment unladenWa = testData.dispatchCarryWi();
		unladenWaGKey = unladenWa.getPrimaryKey();
		testData.processAhtTravelToAscToLoad(unladenWa);
		endHibernate();

		// Try to create another JSP to see if system allows for creating duplicate JSP
		final Serializable finalWaGKey = unladenWaGKey;
		// The template is invoked without throwIfError, so the duplicate violation is gathered
		// into the returned MessageCollector rather than thrown.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Confirms the original projection exists for the same assignment, job step state
				// and SINGLE order before trying to add a second one.
				JobStepProjection driveStep = JobStepProjection.findJobStepProjection(finalWaGKey, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
				assertNotNull(driveStep);
				WorkAssignment wa = WorkAssignment.hydrate(finalWaGKey);
				// Same assignment, same state, same execution order as the existing projection;
				// creation is expected to be rejected with a duplicate message.
				JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
			}
		});

		// Passes only when the collector holds the duplicate job step projection key, so an error
		// with any other key does not satisfy it.
		assertTrue("System allows to create duplicate JSP", msg.containsMessage(ArgoPropertyKeys.DUPLICATE_JOB_STEP_PROJECTION));
	}

	/**
	 * To ensure the system properly loads system provided Job step configurations
	 *
	 */
	public void testSystemProvidedJobStepConfigurationLoader() throws Exception {

		// Configurations are global, so every step here runs under the global user rather than the
		// yard 1111 user.
		startHibernateWithGlobalUser();

		// The estimator and provider extensions named by the test bean definition must exist
		// before the loader creates the configuration that refers to them.
		ControlTestUtils.findOrCreateExtension(JOB_STEP_ESTIMATOR_EXT_ID, ControlExtensionTypes.CTL_JOB_STEP_ESTIMATOR.getTypeId(), JOB_STEP_ESTIMATOR_GROOVY);
		ControlTestUtils.findOrCreateExtension(JOB_STEP_PROVIDER_EXT_ID, ControlExtensionTypes.CTL_JOB_STEP_PROVIDER.getTypeId(), JOB_STEP_PROVIDER_GROOVY);

		endHibernate();

		startHibernateWithGlobalUser();

		// Definition uses Filter1, matching AGVs whose move kind is Delivery or VeslLoad.
		SystemProvidedJobStepConfiguration beanDefinition = getTestSystemProvidedJobStepConfiguration();
		// Mock Job step configuration loader, to ensure specific loader functionality can be separately tested
		mockJobStepConfigurationSystemLoader(beanDefinition);
		endHibernate();

		startHibernateWithGlobalUser();
		// Looked up by the same id the definition was given and the current user's scope; a null
		// result means the loader did not persist it.
		JobStepConfiguration jobStepConfiguration =
				JobStepConfiguration.findSystemProvidedJobStepConfiguration(JOB_STEP_CONFIGURATION_ID, ContextHelper.getThreadUserContext().getScopeCoordinate());
		assertNotNull("Job step configuration was not loaded", jobStepConfiguration);
		assertNotNull("Job step configuration has NO filter predicate", jobStepConfiguration.getJscFilterPredicate());
		endHibernate();

		// Disturb Job step configuration definition (Change job step filter criteria)
		startHibernateWithGlobalUser();
		// Swapping in Filter2 and reloading the same id checks that the loader updates an existing
		// configuration instead of leaving the first filter in place.
		beanDefinition.setFilterPredicate(new TestSystemProvidedJobStepConfigurationFilter2());
		mockJobStepConfigurationSystemLoader(beanDefinition);
		endHibernate();

		// Validate if Job step configuration is changed
		startHibernateWithGlobalUser();
		// Fetched afresh in a new session so the assertions read the persisted filter, not the
		// in-memory definition.
		jobStepConfiguration =
				JobStepConfiguration.findSystemProvidedJobStepConfiguration(JOB_STEP_CONFIGURATION_ID, ContextHelper.getThreadUserContext().getScopeCoordinate());
		assertNotNull("Job step configuration was not loaded", jobStepConfiguration);
		SavedPredicate updatedFilter = jobStepConfiguration.getJscFilterPredicate();
		assertNotNull("Job step configuration has NO filter predicate", updatedFilter);

		// An unsaved AGV and WI are enough, since the predicate is evaluated in memory against a
		// JobStepPredicateValueSource.
		Che agv = new Che();
		agv.updateCheKindEnum(CheKindEnum.AGV);
		WorkInstruction wi = new WorkInstruction();
		wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.Delivery);

		// Delivery is the one move kind Filter2 accepts, together with the AGV che kind, so this
		// must match.
		assertTrue("Test Job step config filter criteria is not set up correctly, system fails to match the WorkInstruction with move kind WiMoveKindEnum.Delivery",
				updatedFilter.getExecutablePredicate().isSatisfiedBy(new JobStepPredicateValueSource(agv, wi, new WorkAssignment())));

		// RailDisch appears in neither filter's move-kind list, so the predicate must reject it
		// while the che kind still matches.
		wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.RailDisch);
		assertFalse("System wrongly matches the Job step configuration for unexpected move kind - WiMoveKindEnum.RailDisch",
				updatedFilter.getExecutablePredicate().isSatisfiedBy(new JobStepPredicateValueSource(agv, wi, new WorkAssignment())));
		endHibernate();
	}


	/**
	 * Test method to verify all system provided job step configuration available in test path are valid.
	 *
	 */
	public void testSystemProvidedJobStepConfigurationBeanDefinition() {

		// The extension lifecycle service is initialised in standalone faceless mode before any
		// extension lookup done during validation.
		ILifecycleService extensionLifecycleService = (ILifecycleService) PortalApplicationContext.getBean("codeExtensionLifecycleService");
		extensionLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));

		// Gathers every bean of type SystemProvidedJobStepConfiguration, including beans in
		// ancestor factories, so each shipped configuration gets checked.
		String[] beanNames = BeanFactoryUtil.beanNamesIncludingAncestors(PortalApplicationContext.getBeanFactory(), SystemProvidedJobStepConfiguration.class);

		startHibernateWithGlobalUser();

		// Problems are collected across all beans instead of failing on the first, so one run
		// reports every invalid definition.
		StringBuilder validationErrors = new StringBuilder();
		for (String bean : beanNames) {
			SystemProvidedJobStepConfiguration jobStepConfiguration = (SystemProvidedJobStepConfiguration) PortalApplicationContext.getBean(bean);
			validateSystemJobStepConfigurationBean(validationErrors, bean, jobStepConfiguration);
		}
		endHibernate();

		// An empty builder means every bean passed; otherwise the full list is logged before the
		// single failure.
		if (validationErrors.length() > 0) {
			LOGGER.error(validationErrors);
			fail("Validated all system provided Job step configuration bean definition, some beans have problems");
		}
	}

	private void testJSPFromDB(final Timestamp inDbTime, final int inSecondsApart) {
		// Each call to this helper runs in its own transaction; throwIfError makes assertion
		// errors inside the callback fail the calling test.
		PersistenceTemplate<Void> pt1 = new PersistenceTemplate<Void>(getTestUser());
		CarinaPersistenceCallback<Void> cb1 = new CarinaPersistenceCallback<Void>() {
			@Override
			protected void doInTransaction() {
				String testCheName = "AGV0";
				Yard yard = getYrd1111();
				// Registers the Che entity with the XPS database manager before a Che is found or
				// created in this transaction.
				XpsDbManagerId.registerEntity(Che.class, 11);
				// Reuses AGV0 if it already exists, so both calls from testFetchJSPFromDB attach a
				// new assignment to the same che.
				Che che = Che.findOrCreateChe(testCheName, yard, true);
				final WorkAssignment workAssignment = WorkAssignment.create(che);

				// With db time T, the expected end equals T, the end of the TOROWTOCOLLECTCNTR
				// projection.
				Date expectedEndTime = new Date(inDbTime.toInstant().toEpochMilli());
				JobStepProjection jsp = JobStepProjection.createJobStepProjection(workAssignment,
						CheJobStepStateEnum.TOROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
				// First projection spans T minus inSecondsApart up to T; with 60 that is T-60s to
				// T.
				jsp.updateStartTime(new Date(inDbTime.toInstant().minusSeconds(inSecondsApart).toEpochMilli()));
				jsp.updateEndTime(expectedEndTime);

				// The second projection starts two seconds before the first one; with 60 it spans
				// T-62s to T-2s, so it starts earlier but ends earlier.
				Date expectedStartTime = new Date(inDbTime.toInstant().minusSeconds(inSecondsApart + 2).toEpochMilli());
				JobStepProjection jsp1 = JobStepProjection.createJobStepProjection(workAssignment,
						CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
				jsp1.updateStartTime(expectedStartTime);
				jsp1.updateEndTime(new Date(inDbTime.toInstant().minusSeconds(2).toEpochMilli()));

				IJobStepManager jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");
				// The manager must report T, which is the later of the two ends (T against T-2s).
				Date foundEndTime = jobStepManager.findProjectedEndTime(workAssignment);
				assertEquals(expectedEndTime, foundEndTime);

				// Both states are requested; the test expects the ATROWTOCOLLECTCNTR projection,
				// the one with the earlier start, at index 0.
				List<JobStepProjection> projections = JobStepProjection.findJobStepProjections(workAssignment.getWorkassignmentGkey(),
						new CheJobStepStateEnum[]{CheJobStepStateEnum.TOROWTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTOCOLLECTCNTR});
				assertEquals(2, projections.size());
				assertEquals(expectedStartTime, projections.get(0).getStartTime());
			}
		};
		pt1.throwIfError().invoke(cb1);
	}

	public void testFetchJSPFromDB() {
		// Instants are built in a fixed named zone so the epoch millis stay the same whatever the
		// JVM's default zone is.
		ZoneId gmt = ZoneId.of("America/Los_Angeles");
		testJSPFromDB(new Timestamp(ZonedDateTime.of(2016, 11, 6, 8, 30,
				0, 0, gmt).toInstant().toEpochMilli()), 60);
		// The second run puts T 32 minutes after the first and widens the gap to 300 seconds, so
		// the first projection spans T-300s to T and the second T-302s to T-2s.
		testJSPFromDB(new Timestamp(ZonedDateTime.of(2016, 11, 6, 9, 2,
				 0, 0, gmt).toInstant().toEpochMilli()), 5 * 60);
	}

	/**
	 * Appends one line per problem found to inMessages and never throws; an empty builder after
	 * the call means the bean is valid.
	 */
	private void validateSystemJobStepConfigurationBean(StringBuilder inMessages, String inBeanId, SystemProvidedJobStepConfiguration inBeanDefinition) {

		// One provider is used for both the job step provider and the estimator instantiation
		// below.
		IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");

		if (inBeanDefinition.getId() == null) {
			inMessages.append("\nBean ").append(inBeanId).append(" has NULL Id");
		}
		if (inBeanDefinition.getJobType() == null) {
			inMessages.append("\nBean ").append(inBeanId).append(" has NULL or invalid Job type");
		}

		// An empty or null id is reported once and the extension lookup is skipped.
		String jobStepProviderId = inBeanDefinition.getJobStepProviderId();
		if (StringUtils.isEmpty(jobStepProviderId)) {
			inMessages.append("\nBean ").append(inBeanId).append(" has NULL Job step provider");
		} else {
			IExtension jobStepProviderExt = null;
			// When the lookup throws, its message is appended and the extension stays null, so the
			// no-matching-extension line below is appended as well.
			try {
				jobStepProviderExt = JobStepConfiguration.findJobStepProviderExtension(ContextHelper.getThreadUserContext(), jobStepProviderId);
			} catch (BizViolation violation) {
				inMessages.append("\nBean ").append(inBeanId).append(" has Job step provider Id ").append(jobStepProviderId).append(" but there is NO matching Extension - ")
						.append(violation.getLocalizedMessage());
			}
			if (jobStepProviderExt == null) {
				inMessages.append("\nBean ").append(inBeanId).append(" has Job step provider Id ").append(jobStepProviderId).append(" but there is NO matching Extension");
			} else {
				Object jobStepProvider = null;
				try {
					// A failed instantiation leaves the instance null and appends the violation
					// text without a bean prefix.
					jobStepProvider = extensionClassProvider.getExtensionClassInstance(jobStepProviderExt);
				} catch (BizViolation inViolation) {
					inMessages.append(inViolation.getLocalizedMessage());
				}
				// instanceof is false for null, so a failed instantiation also yields the
				// does-not-implement line.
				if (!(jobStepProvider instanceof IJobStepProvider)) {
					inMessages.append("\nJob step provider for the Bean ").append(inBeanId).append(" does NOT implement IJobStepProvider");
				}
			}
		}

		// The estimator goes through the same lookup, instantiate and type check sequence as the
		// provider, against IJobStepEstimator.
		String jobStepEstimatorId = inBeanDefinition.getEstimatorId();
		if (StringUtils.isEmpty(jobStepEstimatorId)) {
			inMessages.append("\nBean ").append(inBeanId).append(" has NULL Job step estimator");
		} else {
			IExtension jobStepEstimatorExt = null;
			try {
				jobStepEstimatorExt = JobStepConfiguration.findJobStepEstimatorExtension(ContextHelper.getThreadUserContext(), jobStepEstimatorId);
			} catch (BizViolation violation) {
				inMessages.append("\nBean ").append(inBeanId).append(" has Job step estimator Id ").append(jobStepEstimatorId).append(" but there is NO matching Extension - ")
						.append(violation.getLocalizedMessage());
			}
			if (jobStepEstimatorExt == null) {
				inMessages.append("\nBean ").append(inBeanId).append(" has Job step estimator Id ").append(jobStepEstimatorId).append(" but there is NO matching Extension");
			} else {
				Object jobStepEstimator = null;
				try {
					jobStepEstimator = extensionClassProvider.getExtensionClassInstance(jobStepEstimatorExt);
				} catch (BizViolation inViolation) {
					inMessages.append(inViolation.getLocalizedMessage());
				}
				if (!(jobStepEstimator instanceof IJobStepEstimator)) {
					inMessages.append("\nJob step estimator for the Bean ").append(inBeanId).append(" does NOT implement IJobStepEstimator");
				}
			}
		}
	}

	/**
	 * Builds the definition used by the loader test; the id must equal JOB_STEP_CONFIGURATION_ID
	 * because the test looks the loaded configuration up by that constant.
	 */
	private SystemProvidedJobStepConfiguration getTestSystemProvidedJobStepConfiguration() {
		SystemProvidedJobStepConfiguration definition = new SystemProvidedJobStepConfiguration();
		definition.setId("TEST_JS_CONFIG");
		// Takes whichever job type is first in the enum list; the loader test asserts only loading
		// and filtering, not the type.
		definition.setJobType((CheInstructionTypeEnum) CheInstructionTypeEnum.getEnumList().get(0));
		definition.setDescription("TEST CONFIGURATION");

		// The estimator and provider ids refer to the extensions registered at the start of the
		// loader test.
		definition.setEstimatorId(JOB_STEP_ESTIMATOR_EXT_ID);
		definition.setJobStepProviderId(JOB_STEP_PROVIDER_EXT_ID);
		definition.setFilterPredicate(new TestSystemProvidedJobStepConfigurationFilter1());
		return definition;
	}

	/**
	 * To verify that JSP.findTransferPointReservations fetches all transfer point wait JSPs of a list of work instructions.
	 *
	 */
	public void testTransferPointReservationFinder() throws Exception {
		purgeHistory();

		// Yard 1111 - Twin
		changeModelForYard1111("4222301");

		// Keys are declared outside the sessions so the finder session can refer to the WI after
		// the set-up session ends.
		Serializable ascWaGKey = null;
		Serializable agvWaGKey = null;
		Serializable ascWiGKey = null;

		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		BasicInterBlockJobTestData testData = testDataList.get(0);
		endHibernate();

		startHibernateAtYard1111();
		// The AGV side of the transfer: dispatching and driving to the ASC creates the AGV wait
		// step at the transfer zone.
		WorkAssignment agvWa = testData.dispatchCarryWi();
		agvWaGKey = agvWa.getPrimaryKey();
		testData.processAhtTravelToAscToLoad(agvWa);

		// Position the ASC execution
		WorkInstruction ascWi = testData.getMoveTo1stTz();
		ascWiGKey = ascWi.getPrimaryKey();

		WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
		ascWaGKey = ascWa.getPrimaryKey();
		// Generate some JSPs done by ASC
		createDefaultJobStepProjections(ascWa, Arrays.asList(CheJobStepStateEnum.EMPTYTOROW, CheJobStepStateEnum.LADENTOROW,
				CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.IDLE), new Date(), true);
		// Set ASC job type as outbound as it is inter-block move
		ascWa.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_OUTBOUND);

		// Flushed so the finders below read the projections just created in this session.
		_hibernateApi.flush();

		JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(ascWaGKey, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
		JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(agvWaGKey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		// Linking the AGV wait step to the ASC wait step as CONCURS is what ties the two machines'
		// projections into one transfer-zone reservation.
		agvWaitStep.setFieldValue(ArgoField.JSP_RELATED_PROJECTION, ascWaitStep);
		agvWaitStep.setFieldValue(ArgoField.JSP_RELATION_TYPE, JobStepProjectionRelationTypeEnum.CONCURS);
		endHibernate();

		startHibernateAtYard1111();
		// Queried by the ASC WI key with every validation option enabled.
		Map<Serializable, List<QueueJob>> reservations = getJobStepManager().findTransferPointReservations(Arrays.asList(ascWiGKey),
				QueueTimeWindow.ValidationOption.ALL);
		boolean reservationFound = false;

		// Any queue job whose window has both a start and an end counts; the map may hold more
		// than one entry.
		for (Map.Entry<Serializable, List<QueueJob>> entry : reservations.entrySet()) {
			Iterator<QueueJob> itr = entry.getValue().iterator();
			while (itr.hasNext()) {
				QueueTimeWindow window = itr.next().getReservationWindow();
				// If a window has both start & end time, consider it a valid reservation window
				if (window.getStart() != null && window.getEnd() != null) {
					reservationFound = true;
				}
			}
		}
		endHibernate();

		assertTrue("Finder did not fetch the reservation though system has required projections set up for both ASC & AGV wait job steps.",
				reservationFound);

	}

	/**
	 * To verify TzReservationConverter translates time window reservation to job step projections as per job step projection rules.
	 *
	 */
	public void testTzReservationConverter() throws Exception {

		Serializable agvWaGKey = null;
		Serializable ascWaGKey = null;

		purgeHistory();

		changeModelForYard1111("450051");

		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		endHibernate();

		startHibernateAtYard1111();
		// The AGV assignment comes from the first (and only) inter-block data entry.
		WorkAssignment agvWa = testDataList.get(0).dispatchCarryWi();
		agvWaGKey = agvWa.getPrimaryKey();

		// Generate AGV JSPs
		Date jobStartTime = new Date();
		createDefaultJobStepProjections(agvWa, Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
				CheJobStepStateEnum.TOSHIPTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR), jobStartTime, false);
		// The job type decides which job step rules the converter applies to this assignment.
		agvWa.setWorkassignmentJobType(CheInstructionTypeEnum.AGV_ROW_RECEIVE);
		endHibernate();

		// Convert a time window reservation to job step projections.
		startHibernateAtYard1111();
		agvWa = WorkAssignment.hydrate(agvWaGKey);
		// Window runs from now to now plus five minutes.
		Date reservationStart = Calendar.getInstance().getTime();
		// Reservation window is 5 minutes
		Date reservationEnd = ControlTestUtils.incrementByMinute(reservationStart, 5);
		QueueTimeWindow reservationWindow = new QueueTimeWindow(reservationStart, reservationEnd);

		// The converter returns the revised projections keyed in a map; only the values are
		// inspected.
		Collection<JobStepProjection> revisedProjections = new TzReservationConverter().transformTzReservationToProjections(agvWa,
				reservationWindow).values();
		// Only the AGV wait projection is revised because no ASC projections exist yet for this
		// move.
		assertTrue(!revisedProjections.isEmpty() && revisedProjections.size() == 1);

		JobStepProjection agvProjection = revisedProjections.iterator().next();
		// Alone, the AGV projection must take exactly the reservation start and end.
		assertTrue("Without ASC projection, AGV projection should reflect the whole reservation window",
				agvProjection.getStartTime().compareTo(reservationStart) == 0 && agvProjection.getEndTime().compareTo(reservationEnd) == 0);
		endHibernate();

		// Create ASC JSPs which occurs before AGV JSPs
		startHibernateAtYard1111();
		// The ASC assignment is reached through the WI that carries the container to the first
		// transfer zone.
		WorkAssignment ascWa = testDataList.get(0).getMoveTo1stTz().getWiCheWorkAssignment();
		ascWaGKey = ascWa.getPrimaryKey();

		// ASC job steps starts prior to AGV job steps
		jobStartTime = ControlTestUtils.incrementByMinute(jobStartTime, -10);
		createDefaultJobStepProjections(ascWa, Arrays.asList(CheJobStepStateEnum.EMPTYTOROW, CheJobStepStateEnum.LADENTOROW,
				CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.IDLE), jobStartTime, false);
		ascWa.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_OUTBOUND);
		endHibernate();

		// Convert a time window reservation to job step projections.
		startHibernateAtYard1111();
		agvWa = WorkAssignment.hydrate(agvWaGKey);
		// New window starts two minutes after the previous one and again lasts five minutes.
		reservationStart = ControlTestUtils.incrementByMinute(reservationStart, 2);
		reservationEnd = ControlTestUtils.incrementByMinute(reservationStart, 5);
		reservationWindow = new QueueTimeWindow(reservationStart, reservationEnd);

		// With ASC projections present, both the AGV and the ASC wait projections are revised.
		revisedProjections = new TzReservationConverter().transformTzReservationToProjections(agvWa, reservationWindow).values();
		assertTrue("System does not revise both AGV & ASC projections as per new reservation.", revisedProjections.size() == 2);

		Iterator<JobStepProjection> iter = revisedProjections.iterator();
		// The earliest start and latest end of the two revised projections must reproduce the
		// reservation window exactly.
		QueueTimeWindow projectedReservation = composeReservationWindow(iter.next(), iter.next());
		assertTrue("Revised projections does not coincide with new reservation window",
				projectedReservation.getStart().compareTo(reservationStart) == 0 && projectedReservation.getEnd().compareTo(reservationEnd) == 0);
		endHibernate();

		// Link AGV TZ wait projection with ASC TZ projection as concurrency dependencies.
		startHibernateAtYard1111();
		// Adds the CONCURS link and converts the same window again; the result must be unchanged
		// by the explicit link.
		JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(ascWaGKey, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
		JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(agvWaGKey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		agvWaitStep.setFieldValue(ArgoField.JSP_RELATED_PROJECTION, ascWaitStep);
		agvWaitStep.setFieldValue(ArgoField.JSP_RELATION_TYPE, JobStepProjectionRelationTypeEnum.CONCURS);
		endHibernate();

		// Convert a time window reservation to job step projections.
		startHibernateAtYard1111();
		agvWa = WorkAssignment.hydrate(agvWaGKey);
		revisedProjections = new TzReservationConverter().transformTzReservationToProjections(agvWa, reservationWindow).values();
		assertTrue("System does not revise both AGV & ASC projections as per new reservation.", revisedProjections.size() == 2);
		iter = revisedProjections.iterator();
		projectedReservation = composeReservationWindow(iter.next(), iter.next());
		assertTrue("Revised projections does not coincide with new reservation window",
				projectedReservation.getStart().compareTo(reservationStart) == 0 && projectedReservation.getEnd().compareTo(reservationEnd) == 0);
		endHibernate();

	}

	/**
	 * To verify TzReservationConverter translates time window reservation to job step projections when ASC move is initiated.
	 *
	 */
	public void testTzReservationConverterForAscInitiatedMove() throws Exception {

		Serializable ascWaGKey = null;
		BasicInterBlockJobTestData interBlockJobTestData = null;

		purgeHistory();

		changeModelForYard1111("475491");

		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		interBlockJobTestData = testDataList.get(0);
		endHibernate();

		startHibernateAtYard1111();

		// Block ASC Rack Row
		StackBlock tzBlock = StackBlock.findStackBlock(interBlockJobTestData.getOriginAscBlockTzName());
		assertNotNull(tzBlock);

		// Every ABM_STACK descendant of this row is temporarily blocked before the ASC is
		// dispatched.
		YardSection tzRow = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, 21L);
		assertNotNull(tzRow);

		tempBlockBins(tzRow);

		// Racks are set up on the TZ block after the row is blocked and before dispatch.
		ControlTestUtils.setupRacks(interBlockJobTestData.getOriginAscBlockTzName());

		endHibernate();

		startHibernateAtYard1111();
		// The WI goes straight to the ASC; an already active assignment for that che and WI is
		// reused.
		WorkAssignment ascWa = dispatchWiToAsc(interBlockJobTestData.getFetchChe(), interBlockJobTestData.getCarryWi());
		ascWaGKey = ascWa.getPrimaryKey();

		// Moves the ASC to lift the container, leaving only ASC-side projections for the
		// converter.
		interBlockJobTestData.processAscMovingToLiftContainer(ascWa);

		endHibernate();

		// Convert a time window reservation to job step projections.
		startHibernateAtYard1111();
		ascWa = WorkAssignment.hydrate(ascWaGKey);
		// Window starts 30 minutes from now and lasts five minutes.
		Date reservationStart = ControlTestUtils.incrementByMinute(new Date(), 30);
		Date reservationEnd = ControlTestUtils.incrementByMinute(reservationStart, 5);
		QueueTimeWindow reservationWindow = new QueueTimeWindow(reservationStart, reservationEnd);

		Collection<JobStepProjection> revisedProjections = new TzReservationConverter().transformTzReservationToProjections(ascWa, reservationWindow).values();
		// Only one projection comes back because no AGV assignment exists for this move.
		assertTrue(!revisedProjections.isEmpty() && revisedProjections.size() == 1);

		// 1 projection for ASC only
		JobStepProjection ascWaitStep = revisedProjections.iterator().next();
		// The single revised projection must be the ASC LADENATROW step and span the whole window.
		assertEquals("Only ASC job step should exist.", CheJobStepStateEnum.LADENATROW, ascWaitStep.getJspJobStepState());
		assertTrue("Without AGV projection, ASC projection should reflect the whole reservation window",
				ascWaitStep.getStartTime().compareTo(reservationStart) == 0 && ascWaitStep.getEndTime().compareTo(reservationEnd) == 0);
		endHibernate();

	}

	/**
	 *  To verify that reviseJobStepProjection modifies both ASC/AGV projections properly when
	 *  time window is a TZ reservation updated by the ASC/AGV scheduler. This test emulates the
	 *  use case when the reservation is initiated by the ASC scheduler.
	 *
	 */
	public void testTzReservationUpdateForAscInitiatedMove() throws Exception {
		Serializable ascWaGKey = null;
		Serializable agvWaGKey = null;
		Serializable agvPoolGKey = null;
		Serializable ascBlockToSchedule = null;
		BasicInterBlockJobTestData interBlockJobTestData = null;

		// Each test uses its own yard model code, so data from one test's model does not leak into
		// another.
		changeModelForYard1111("475492");

		purgeHistory();

		startHibernateAtYard1111();
		// try/finally closes the session even when an assertion fails, so the scheduler run below
		// does not start inside an open session.
		try {
			List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
			interBlockJobTestData = testDataList.get(0);
			// The pool key is taken while the session is open so the AGV scheduler can be run
			// later outside it.
			agvPoolGKey = interBlockJobTestData.getCarryChe().getChePool().getPrimaryKey();
			StackBlock originBlock = StackBlock.findStackBlock(interBlockJobTestData.getOriginAscBlockName());
			assertNotNull(originBlock);
			ascBlockToSchedule = originBlock.getPrimaryKey();
			// Sets the move time four minutes ahead and puts the point of work in A4 mode under
			// the AGV pool, which lets the schedulers pick the move up.
			activateMove(interBlockJobTestData.getCarryWi(), ControlTestUtils.incrementByMinute(new Date(), 4), interBlockJobTestData.getCarryChe().getChePool());

		} finally {
			endHibernate();
		}

		// ASC scheduling runs outside any session with the yard 1111 user, limited to the origin
		// block.
		ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), ascBlockToSchedule);

		startHibernateAtYard1111();
		try {
			// A pending TRANSFER_OUT assignment for the fetch che shows the ASC scheduler produced
			// work.
			WorkAssignment ascWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getFetchChe(), WaMovePurposeEnum.TRANSFER_OUT);
			assertNotNull("ASC work assignment is not created", ascWa);
			ascWaGKey = ascWa.getPrimaryKey();

		} finally {
			endHibernate();
		}

		// The AGV pool is scheduled only after the ASC assignment exists, so the AGV plan is built
		// against ASC projections.
		ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

		startHibernateAtYard1111();
		try {
			WorkAssignment agvWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
			assertNotNull("No AGV Work assignment created", agvWa);
			agvWaGKey = agvWa.getPrimaryKey();
			// Logged before revision so it can be compared with the after-revision log below.
			JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(agvWa.getPrimaryKey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
					JobExecutionOrderEnum.SINGLE);
			LogUtils.forceLogAtInfo(LOGGER, "AGV wait step before revision=" + agvWaitStep);

		} finally {
			endHibernate();
		}

		/*
		 * Verify that AGV/ASC projection windows are recalculated if ASC projection falls outside the reservation window.
		 *
		 * When the projection window is updated with new reservation window then AGV projections needs to be updated
		 * to align with ASC projections.
		 *
		 */
		Date reservationStart = null;
		Date reservationEnd = null;
		startHibernateAtYard1111();
		try {
			JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(ascWaGKey, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
			// New reservation window is 5 minutes
			reservationStart = ControlTestUtils.incrementByMinute(ascWaitStep.getStartTime(), 10);
			reservationEnd = ControlTestUtils.incrementByMinute(reservationStart, 5);

			LogUtils.forceLogAtInfo(LOGGER, "RESERVATION: START=" + reservationStart + ", END=" + reservationEnd + ", NOW=" + new Date());

			QueueTimeWindow reservationWindow = new QueueTimeWindow(reservationStart, reservationEnd);
			WorkAssignment ascWa = WorkAssignment.hydrate(ascWaGKey);
			// Revision is requested on the ASC assignment only; the AGV checks below show whether
			// it spread to the linked AGV step.
			getJobStepManager().reviseJobStepProjection(ascWa, reservationWindow, new Date());

		} finally {
			endHibernate();
		}

		// Both values are set inside the try, so null here means the revision session failed
		// before computing them.
		assertNotNull("The updated reservation start time should not be null", reservationStart);
		assertNotNull("The updated reservation end time should not be null", reservationEnd);

		startHibernateAtYard1111();
		try {
			JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(ascWaGKey, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
			LogUtils.forceLogAtInfo(LOGGER, "ASC wait step after revision=" + ascWaitStep);

			// Start must be equal to or after the window start and end equal to or before the
			// window end.
			assertTrue("ASC TZ wait step cannot start before assigned reservation window start time",
					ascWaitStep.getStartTime().compareTo(reservationStart) == 0 || ascWaitStep.getStartTime().after(reservationStart));

			assertTrue("ASC TZ wait step cannot go beyond assigned reservation window end time",
					ascWaitStep.getEndTime().compareTo(reservationEnd) == 0 || ascWaitStep.getEndTime().before(reservationEnd));

			// The AGV wait step was not revised directly, so its containment shows the ASC
			// revision was carried to it.
			JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(agvWaGKey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
			LogUtils.forceLogAtInfo(LOGGER, "AGV wait step after revision=" + agvWaitStep);

			assertTrue("AGV TZ wait step cannot start before assigned reservation window start time",
					agvWaitStep.getStartTime().compareTo(reservationStart) == 0 || agvWaitStep.getStartTime().after(reservationStart));

			assertTrue("AGV TZ wait step cannot go beyond assigned reservation window end time",
					agvWaitStep.getEndTime().compareTo(reservationEnd) == 0 || agvWaitStep.getEndTime().before(reservationEnd));

		} finally {
			endHibernate();
		}
	}


	/**
	 * To verify that reviseJobStepProjection modifies both ASC/AGV projections properly when
	 * time window is a TZ reservation updated by the AGV scheduler. This test emulates the
	 * use case when reservation is initiated as part of the AGV optimization flow to ensure
	 * time window changed by a reservation window is properly propagated to corresponding
	 * scheduled ASC move.
	 */
	public void testTzReservationUpdateForAgvInitiatedMove() throws Exception {

		Serializable agvWaGKey = null;
		Serializable ascWaGKey = null;

		Serializable agvPoolGKey = null;
		Serializable ascBlockToSchedule = null;
		BasicInterBlockJobTestData interBlockJobTestData = null;

		purgeHistory();

		changeModelForYard1111("475493");

		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		interBlockJobTestData = testDataList.get(0);
		agvPoolGKey = interBlockJobTestData.getCarryChe().getChePool().getPrimaryKey();
		StackBlock originBlock = StackBlock.findStackBlock(interBlockJobTestData.getOriginAscBlockName());
		assertNotNull(originBlock);
		ascBlockToSchedule = originBlock.getPrimaryKey();
		// Activated in the same session that gathers the keys, before either scheduler runs.
		activateMove(interBlockJobTestData.getCarryWi(), ControlTestUtils.incrementByMinute(new Date(), 4), interBlockJobTestData.getCarryChe().getChePool());
		endHibernate();

		// Here the AGV pool is scheduled first, so the AGV projection exists before any ASC plan.
		ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

		startHibernateAtYard1111();
		WorkAssignment agvWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull("AGV work assignment is not created", agvWa);
		agvWaGKey = agvWa.getPrimaryKey();

		JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(agvWaGKey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		// The window starts ten minutes after the AGV wait start and lasts five minutes.
		Date reservationStart = ControlTestUtils.incrementByMinute(agvWaitStep.getStartTime(), 10);
		Date reservationEnd = ControlTestUtils.incrementByMinute(reservationStart, 5);
		LogUtils.forceLogAtInfo(LOGGER, "RESERVATION: START=" + reservationStart + ", END=" + reservationEnd + ", NOW=" + new Date());

		QueueTimeWindow reservationWindow = new QueueTimeWindow(reservationStart, reservationEnd);

		// Revised on the AGV assignment while no ASC assignment exists.
		getJobStepManager().reviseJobStepProjection(agvWa, reservationWindow, new Date());
		endHibernate();

		startHibernateAtYard1111();

		agvWaitStep = JobStepProjection.findJobStepProjection(agvWaGKey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		// Both AGV bounds must lie inside the window, inclusive at each end.
		assertTrue("Without ASC projection, AGV projection should reflect the whole reservation window",
				agvWaitStep.getStartTime().compareTo(reservationStart) == 0 || agvWaitStep.getStartTime().after(reservationStart));

		assertTrue("Without ASC projection, AGV projection should reflect the whole reservation window",
				agvWaitStep.getEndTime().compareTo(reservationEnd) == 0 || agvWaitStep.getEndTime().before(reservationEnd));

		endHibernate();

		// ASC scheduling runs after the AGV revision, so it plans against an already moved AGV
		// wait step.
		ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), ascBlockToSchedule);

		startHibernateAtYard1111();
		WorkAssignment ascWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getFetchChe(), WaMovePurposeEnum.TRANSFER_OUT);
		assertNotNull("ASC work assignment is not created", ascWa);
		ascWaGKey = ascWa.getPrimaryKey();

		JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(ascWaGKey, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
		// The ASC assignment is revised with the same window so both sides can be checked against
		// one reservation.
		getJobStepManager().reviseJobStepProjection(ascWa, reservationWindow, new Date());

		endHibernate();

		startHibernateAtYard1111();

		// Verify that ASC projections should be updated as per updated AGV projections.
		ascWaitStep = JobStepProjection.findJobStepProjection(ascWaGKey, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
		LogUtils.forceLogAtInfo(LOGGER, "ASC wait step after revision=" + ascWaitStep);

		assertTrue("ASC TZ wait step cannot start before assigned reservation window start time",
				ascWaitStep.getStartTime().compareTo(reservationStart) == 0 || ascWaitStep.getStartTime().after(reservationStart));

		assertTrue("ASC TZ wait step cannot go beyond assigned reservation window end time",
				ascWaitStep.getEndTime().compareTo(reservationEnd) == 0 || ascWaitStep.getEndTime().before(reservationEnd));

		agvWaitStep = JobStepProjection.findJobStepProjection(agvWaGKey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		LogUtils.forceLogAtInfo(LOGGER, "AGV wait step after revision=" + agvWaitStep);

		assertTrue("AGV TZ wait step cannot start before assigned reservation window start time",
				agvWaitStep.getStartTime().compareTo(reservationStart) == 0 || agvWaitStep.getStartTime().after(reservationStart));

		assertTrue("AGV TZ wait step cannot go beyond assigned reservation window end time",
				agvWaitStep.getEndTime().compareTo(reservationEnd) == 0 || agvWaitStep.getEndTime().before(reservationEnd));
		endHibernate();
	}

	/**
	 * To verify that TZ reservation finder returns reservation window consisting of both AGV & ASC projections.
	 *
	 */
	public void testTzReservationFinderForAscInitiatedMove() throws Exception {

		Serializable ascWaGKey = null;
		Serializable ascWiGKey = null;

		Serializable agvPoolGKey = null;
		Serializable ascBlockToSchedule = null;
		BasicInterBlockJobTestData interBlockJobTestData = null;

		changeModelForYard1111("475494");

		purgeHistory();

		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		interBlockJobTestData = testDataList.get(0);
		agvPoolGKey = interBlockJobTestData.getCarryChe().getChePool().getPrimaryKey();
		StackBlock originBlock = StackBlock.findStackBlock(interBlockJobTestData.getOriginAscBlockName());
		assertNotNull(originBlock);
		ascBlockToSchedule = originBlock.getPrimaryKey();

		// Racks on the TZ block are set up before activation in the same session.
		ControlTestUtils.setupRacks(interBlockJobTestData.getOriginAscBlockTzName());
		activateMove(interBlockJobTestData.getCarryWi(), ControlTestUtils.incrementByMinute(new Date(), 3), interBlockJobTestData.getCarryChe().getChePool());
		endHibernate();

		ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), ascBlockToSchedule);

		startHibernateAtYard1111();
		WorkAssignment ascWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getFetchChe(), WaMovePurposeEnum.TRANSFER_OUT);
		assertNotNull("ASC work assignment is not created", ascWa);
		ascWaGKey = ascWa.getPrimaryKey();
		endHibernate();

		// The che dispatcher runs between scheduling and the assertions.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		startHibernateAtYard1111();
		ascWa = WorkAssignment.hydrate(ascWaGKey);
		// Expects status UNKNOWN for the ASC assignment after the dispatcher run.
		assertEquals("ASC work assignment is not dispatched", WaStatusEnum.UNKNOWN, ascWa.getWorkassignmentStatusEnum());

		// Find AGV reservation window without AGV WI.
		WorkInstruction ascWi = getControlFinder().findRelatedAscWi(interBlockJobTestData.getCarryWi());
		ascWiGKey = ascWi.getPrimaryKey();
		QueueTimeWindow reservationWindow = findReservationForWi(ascWi, true);
		JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(ascWaGKey, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);

		// Start of the window must equal the ASC wait start exactly.
		assertTrue("TZ reservation window start time should coincide with ASC TZ wait step projection start time",
				ascWaitStep.getStartTime().compareTo(reservationWindow.getStart()) == 0);

		Date now = new Date();
		// Expected end: ASC wait end plus 450 s when it lies in the future, else now plus 600 s;
		// with a wait ending one minute from now the expected end is now+510 s.
		Date reservationEnd = ascWaitStep.getEndTime().after(now) ? DateUtils.addSeconds(ascWaitStep.getEndTime(), 450) : DateUtils.addSeconds(now, 600);
		// The two bounds put the window end within 10 s on either side of the expected end,
		// exclusive at both edges.
		Date actualEndMin = DateUtils.addSeconds(reservationWindow.getEnd(), -10);
		Date actualEndMax = DateUtils.addSeconds(reservationWindow.getEnd(), 10);
		assertTrue("TZ reservation window end time should coincide with ASC TZ wait step projection end time",
				actualEndMin.before(reservationEnd) && actualEndMax.after(reservationEnd));

		endHibernate();

		// Scheduling the AGV pool now adds the AGV wait step to the reservation.
		ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

		// Find AGV reservation window with AGV WI.
		startHibernateAtYard1111();
		WorkAssignment agvWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull("No AGV Work assignment created", agvWa);
		// Looked up by the AGV carry WI; the helper fails if nothing is found.
		reservationWindow = findReservationForWi(interBlockJobTestData.getCarryWi(), true);
		assertNotNull(reservationWindow);

		JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(agvWa.getPrimaryKey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
				JobExecutionOrderEnum.SINGLE);
		ascWaitStep = JobStepProjection.findJobStepProjection(ascWaGKey, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);

		LogUtils.forceLogAtInfo(LOGGER, "Reservation window found with AGV WI: Start=" + reservationWindow.getStart() + ", End=" + reservationWindow.getEnd());
		LogUtils.forceLogAtInfo(LOGGER, "ASC wait step..." + ascWaitStep);
		LogUtils.forceLogAtInfo(LOGGER, "AGV wait step..." + agvWaitStep);

		// Start time should coincide with either of ASC or AGV wait step projection start time as per composed reservation window formation.
		Date reservationStart = ascWaitStep.getStartTime().before(agvWaitStep.getStartTime()) ? ascWaitStep.getStartTime() : agvWaitStep.getStartTime();
		reservationEnd = ascWaitStep.getEndTime().after(agvWaitStep.getEndTime()) ? ascWaitStep.getEndTime() : agvWaitStep.getEndTime();

		assertTrue("TZ reservation window start time should coincide with either of ASC or AGV TZ wait step projection start time",
				reservationStart.compareTo(reservationWindow.getStart()) == 0);

		// End time should coincide with either of ASC or AGV wait step projection end time as per composed reservation window formation.
		assertTrue("TZ reservation window end time should coincide with either of ASC or AGV TZ wait step projection end time",
				reservationEnd.compareTo(reservationWindow.getEnd()) == 0);

		// Verify the same finder method with ASC WI as input generates the same result
		ascWi = WorkInstruction.hydrate(ascWiGKey);
		reservationWindow = findReservationForWi(ascWi, true);
		assertNotNull(reservationWindow);
		LogUtils.forceLogAtInfo(LOGGER, "Reservation window found with ASC WI: Start=" + reservationWindow.getStart() + ", End=" + reservationWindow.getEnd());

		assertTrue("TZ reservation window start time should coincide with either of ASC or AGV TZ wait step projection start time",
				reservationStart.compareTo(reservationWindow.getStart()) == 0);

		assertTrue("TZ reservation window end time should coincide with either of ASC or AGV TZ wait step projection end time",
				reservationEnd.compareTo(reservationWindow.getEnd()) == 0);

		endHibernate();
	}

	/**
	 * To verify that TZ reservation finder returns reservation window for system initiated AGV move consisting of AGV projections.
	 *
	 */
	public void testTzReservationFinderForAgvInitiatedMove() throws Exception {

		Serializable agvWaGKey = null;

		Serializable agvPoolGKey = null;
		BasicInterBlockJobTestData interBlockJobTestData = null;

		changeModelForYard1111("508691");

		purgeHistory();

		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		interBlockJobTestData = testDataList.get(0);
		agvPoolGKey = interBlockJobTestData.getCarryChe().getChePool().getPrimaryKey();
		// Only the AGV pool is scheduled in this test, so no ASC assignment is created.
		activateMove(interBlockJobTestData.getCarryWi(), ControlTestUtils.incrementByMinute(new Date(), 4), interBlockJobTestData.getCarryChe().getChePool());
		endHibernate();

		ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

		startHibernateAtYard1111();
		WorkAssignment agvWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull("No AGV Work assignment created", agvWa);
		agvWaGKey = agvWa.getPrimaryKey();
		endHibernate();

		// Dispatching happens before the wait step is altered, so the altered times are what the
		// finder reads.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		startHibernateAtYard1111();
		agvWa = WorkAssignment.hydrate(agvWaGKey);

		// Move the AGV wait step projection into the future
		JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(agvWaGKey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		// Moving the wait step to start ten minutes ahead and last five keeps its end in the
		// future for the end check below.
		Date future = DateUtils.addMinutes(ArgoUtils.timeNow(), 10);
		agvWaitStep.updateStartTime(future);
		agvWaitStep.updateEndTime(DateUtils.addMinutes(future, 5));
		endHibernate();

		startHibernateAtYard1111();
		agvWa = WorkAssignment.hydrate(agvWaGKey);
		assertEquals("AGV work assignment is not dispatched", WaStatusEnum.UNKNOWN, agvWa.getWorkassignmentStatusEnum());

		// Find AGV reservation for AGV wait step.
		WorkInstruction ascWi = getControlFinder().findRelatedAscWi(interBlockJobTestData.getCarryWi());
		assertNotNull(ascWi);
		QueueTimeWindow reservationWindow = findReservationForWi(ascWi, true);
		assertNotNull(reservationWindow);

		agvWaitStep = JobStepProjection.findJobStepProjection(agvWaGKey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		LogUtils.forceLogAtInfo(LOGGER, "Reservation window found with AGV WI: Start=" + reservationWindow.getStart() + ", End=" + reservationWindow.getEnd());
		LogUtils.forceLogAtInfo(LOGGER, "AGV wait step..." + agvWaitStep);

		// Start must equal the AGV wait start exactly.
		assertTrue("TZ reservation window start time should coincide with AGV TZ wait step projection start time",
				agvWaitStep.getStartTime().compareTo(reservationWindow.getStart()) == 0);

		Date now = new Date();
		// Unlike the ASC-initiated case no 450 s is added: the expected end is the AGV wait end
		// when in the future, else now plus 600 s, again within 10 s on either side.
		Date reservationEnd = agvWaitStep.getEndTime().after(now) ? agvWaitStep.getEndTime() : DateUtils.addSeconds(now, 600);
		Date actualEndMin = DateUtils.addSeconds(reservationWindow.getEnd(), -10);
		Date actualEndMax = DateUtils.addSeconds(reservationWindow.getEnd(), 10);
		assertTrue("TZ reservation window end time should coincide with AGV TZ wait step projection end time",
				actualEndMin.before(reservationEnd) && actualEndMax.after(reservationEnd));

		endHibernate();
	}

	/**
	 * To verify that TZ reservation finder returns an expired window if move for a WI is aborted before acting on a dispatched drive step.
	 *
	 */
	public void testTzReservationForAbortedMove() throws Exception {

		Serializable agvWaGKey = null;

		Serializable agvPoolGKey = null;
		BasicInterBlockJobTestData interBlockJobTestData = null;

		changeModelForYard1111("517461");

		purgeHistory();

		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		interBlockJobTestData = testDataList.get(0);
		agvPoolGKey = interBlockJobTestData.getCarryChe().getChePool().getPrimaryKey();
		activateMove(interBlockJobTestData.getCarryWi(), ControlTestUtils.incrementByMinute(new Date(), 4), interBlockJobTestData.getCarryChe().getChePool());
		endHibernate();

		ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

		startHibernateAtYard1111();
		WorkAssignment agvWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull("No AGV Work assignment created", agvWa);
		agvWaGKey = agvWa.getPrimaryKey();
		endHibernate();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		startHibernateAtYard1111();
		agvWa = WorkAssignment.hydrate(agvWaGKey);
		assertEquals("AGV work assignment is not dispatched", WaStatusEnum.UNKNOWN, agvWa.getWorkassignmentStatusEnum());

		// A reservation must exist before the abort for the expired-window check to mean anything.
		QueueTimeWindow reservationWindow = findReservationForWi(interBlockJobTestData.getCarryWi(), true);
		assertNotNull("No TZ reservation found", reservationWindow);

		// Abort AGV WA & WI
		WorkAssignmentAbortHandler.abortDispatch(agvWa, null, "TEST RESERVATION FOR ABORTED WA");
		interBlockJobTestData.getCarryWi().updateWiEcStateItvDispatch(false);
		endHibernate();

		startHibernateAtYard1111();
		// inMustExist is false so the helper does not fail on a missing window, but the next line
		// dereferences it, so a window must still come back.
		reservationWindow = findReservationForWi(interBlockJobTestData.getCarryWi(), false);
		// Both ends lying before now is what marks the window as expired.
		assertTrue("System should return an expired time window for an aborted WA", reservationWindow.getStart().before(new Date()) &&
				reservationWindow.getEnd().before(new Date()));
		endHibernate();
	}

	/**
	 * To verify that TZ reservation finder uses latest JSP instead of using the cached JSPs if revision is requested.
	 *
	 */
	public void testTzReservationFinderWithBadJspData() throws Exception {

		Serializable ascWaGKey = null;
		Serializable ascWiGKey = null;
		Serializable agvPoolGKey = null;
		Serializable ascBlockToSchedule = null;
		BasicInterBlockJobTestData interBlockJobTestData = null;

		changeModelForYard1111("475494");

		purgeHistory();

		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		interBlockJobTestData = testDataList.get(0);
		agvPoolGKey = interBlockJobTestData.getCarryChe().getChePool().getPrimaryKey();
		StackBlock originBlock = StackBlock.findStackBlock(interBlockJobTestData.getOriginAscBlockName());
		assertNotNull(originBlock);
		ascBlockToSchedule = originBlock.getPrimaryKey();

		ControlTestUtils.setupRacks(interBlockJobTestData.getOriginAscBlockTzName());
		activateMove(interBlockJobTestData.getCarryWi(), ControlTestUtils.incrementByMinute(new Date(), 4), interBlockJobTestData.getCarryChe().getChePool());
		endHibernate();

		ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), ascBlockToSchedule);

		startHibernateAtYard1111();
		WorkAssignment ascWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getFetchChe(), WaMovePurposeEnum.TRANSFER_OUT);
		assertNotNull("ASC work assignment is not created", ascWa);
		ascWaGKey = ascWa.getPrimaryKey();
		endHibernate();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		startHibernateAtYard1111();
		ascWa = WorkAssignment.hydrate(ascWaGKey);
		assertEquals("ASC work assignment is not dispatched", WaStatusEnum.UNKNOWN, ascWa.getWorkassignmentStatusEnum());

		// Calculate original reservation window
		WorkInstruction ascWi = getControlFinder().findRelatedAscWi(interBlockJobTestData.getCarryWi());
		ascWiGKey = ascWi.getPrimaryKey();
		// Reservation computed from the projections as scheduled, kept for comparison.
		QueueTimeWindow reservationWindow = findReservationForWi(ascWi, true);

		// Introduce discrepancy with Che ASC LADENATROW - Not in JSP data
		interBlockJobTestData.getFetchChe().setCheJobStepStateEnum(CheJobStepStateEnum.LADENATROW);

		// Calculate reservation again - Based on introduced JSP discrepancy
		ascWi = getControlFinder().findRelatedAscWi(interBlockJobTestData.getCarryWi());
		// The ASC WI records the fetch che as its carry che, matching the altered che state.
		ascWi.updateMvhsCarryCheIndex(interBlockJobTestData.getFetchChe().getCheId());

		endHibernate();

		startHibernateAtYard1111();
		// Queried in a new session so the che state changes are persisted when the finder runs.
		QueueTimeWindow reservationWindow1 = findReservationForWi(interBlockJobTestData.getCarryWi(), true);

		// Window start must move away from the stale value, lie in the past, and span at least
		// LONG_TIME_WINDOW milliseconds.
		assertTrue("TZ reservation window start must be different from stale JSP data", reservationWindow1.getStart().compareTo(reservationWindow.getStart()) != 0);
		assertTrue("TZ reservation window start time should be in the past", new Date().after(reservationWindow1.getStart()));
		assertTrue("TZ reservation duration must be long", (reservationWindow1.getEnd().getTime() - reservationWindow1.getStart().getTime()) >= LONG_TIME_WINDOW);

		// ASC che state is reset to IDLE before the AGV pool is scheduled.
		interBlockJobTestData.getFetchChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		endHibernate();

		ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
		startHibernateAtYard1111();
		WorkAssignment agvWa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		Serializable agvWaGkey = agvWa.getPrimaryKey();
		assertNotNull("No AGV Work assignment created", agvWa);
		endHibernate();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		startHibernateAtYard1111();
		agvWa = WorkAssignment.hydrate(agvWaGkey);
		assertEquals("AGV work assignment is not dispatched", WaStatusEnum.UNKNOWN, agvWa.getWorkassignmentStatusEnum());

		// Calculate reservation again - Based on introduced JSP discrepancy
		reservationWindow = findReservationForWi(interBlockJobTestData.getCarryWi(), true);


		// Same discrepancy on the AGV side: the carry che reports ATROWTOCOLLECTCNTR regardless of
		// its projections.
		interBlockJobTestData.getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		endHibernate();

		// Calculate reservation again - Based on introduced JSP discrepancy
		startHibernateAtYard1111();
		reservationWindow1 = findReservationForWi(interBlockJobTestData.getCarryWi(), true);

		assertTrue("TZ reservation window start must be different from stale JSP data", reservationWindow1.getStart().compareTo(reservationWindow.getStart()) != 0);
		assertTrue("TZ reservation window start time should be in the past", new Date().after(reservationWindow1.getStart()));
		assertTrue("TZ reservation duration must be long", (reservationWindow1.getEnd().getTime() - reservationWindow1.getStart().getTime()) >= LONG_TIME_WINDOW);

		// Now update AGV JSP as well. Now we will have stale data compared to Che states
		JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(agvWa.getPrimaryKey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
				JobExecutionOrderEnum.SINGLE);
		JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(ascWaGKey, CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);

		// Both wait steps are collapsed to single past instants, ASC 70 s ago and AGV 60 s ago.
		Date expiredAgv = DateUtils.addSeconds(new Date(), -60);
		Date expiredAsc = DateUtils.addSeconds(new Date(), -70);
		agvWaitStep.updateTimeStamps(expiredAgv, expiredAgv);
		ascWaitStep.updateTimeStamps(expiredAsc, expiredAsc);

		endHibernate();

		startHibernateAtYard1111();
		// now is captured before the finder runs, so the duration check below measures from a
		// moment no later than the window's computation.
		Date now = ArgoUtils.timeNow();
		reservationWindow1 = findReservationForWi(interBlockJobTestData.getCarryWi(), true);

		// Start must be within one second of the ASC instant, the earlier of the two collapsed
		// steps.
		assertTrue("TZ reservation window start must be the same as stale JSP data", DateUtil.areDatesWithinSeconds(reservationWindow1.getStart(), expiredAsc, 1));
		assertTrue("TZ reservation window end must be different from stale JSP data", reservationWindow1.getEnd().compareTo(expiredAgv) != 0);
		assertTrue("TZ reservation window end time should be in the present", new Date().before(reservationWindow.getEnd()));
		// Window end must lie at least 600000 ms after the captured now.
		assertTrue("TZ reservation duration must be long", (reservationWindow1.getEnd().getTime() - now.getTime()) >= 600000L);
		endHibernate();
	}

	/**
	 * Opens and closes its own session, so callers must call it while no session is open.
	 */
	private void purgeHistory() {
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		ControlTestUtils.purgeAllAscs();
		// All CheZone rows are deleted through a domain query, not only those of the current yard
		// model.
		HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("CheZone"));
		// ASC moves are cleared through the ASC move manager in the same session as the other
		// purges.
		getAscMoveManager().deleteMoves();
		endHibernate();
	}

	/**
	 * Returns the first queue job's window for the WI, or null when the map has no entry or an
	 * empty list; inMustExist turns a missing window into a test failure.
	 */
	private QueueTimeWindow findReservationForWi(WorkInstruction inWi, boolean inMustExist) {

		// Called with a single-key list and every validation option, the same call the transfer
		// point finder test makes.
		Map<Serializable, List<QueueJob>> reservationMap = getJobStepManager().findTransferPointReservations(Arrays.asList(inWi.getPrimaryKey()),
				QueueTimeWindow.ValidationOption.ALL);

		// The map is keyed by WI primary key, so the same key is used to read it back.
		List<QueueJob> reservations = reservationMap.get(inWi.getPrimaryKey());

		QueueTimeWindow reservation = reservations != null && !reservations.isEmpty() ? reservations.get(0).getReservationWindow() : null;

		if (inMustExist && reservation == null) {
			fail("No TZ reservation found for WI=" + inWi.describeWi());
		}

		return reservation;
	}

	/**
	 * Prepares a WI for the schedulers; callers must have an open session since the WI is saved
	 * here.
	 */
	private void activateMove(WorkInstruction inWi, Date inEmt, ChePool inAgvPool) {
		// Set EMT for scheduling
		inWi.setEstimatedMoveTime(inEmt);

		// Set AGV pool dispatch mode as A4 to auto-dispatch work assignments.
		PointOfWork pow = inWi.getWiWorkQueue().getWqPowViaWorkShift();
		assertNotNull(pow);
		// A4 mode with the AGV pool as owner lets the che dispatcher assign work for this point of
		// work automatically.
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		pow.setPointofworkOwnerPool(inAgvPool);
		// Only the WI is passed to saveOrUpdate.
		_hibernateApi.saveOrUpdate(inWi);
	}

	/**
	 * Job step projections needs to be split into 2 as soon as the WA project steps contains TOROWTODROPCNTR job step.
	 */
	public void testSplitJobStepProjections() throws BizViolation {
		purgeHistory();

		changeModelForYard1111("450052");

		startHibernateAtYard1111();

		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		assertTrue("Problem setting up inter-block test data", !testDataList.isEmpty());
		BasicInterBlockJobTestData testData = testDataList.get(0);

		endHibernate();

		// Runs the shared split check on inter-block data; the auto-shuttle test reuses the same
		// check with TLS data.
		assertBasicJsmFlow(testData);
	}

	/**
	 * Dispatches, loads the AGV, then dispatches the laden leg, asserting that five projections
	 * split three to the unladen and two to the laden assignment and are linked.
	 */
	private void assertBasicJsmFlow(BasicInterBlockJobTestData inTestData) throws BizViolation {
		Serializable unladenWaGKey = null;
		Serializable ladenWaGKey = null;
		startHibernateAtYard1111();

		WorkAssignment unladenWa = inTestData.dispatchCarryWi();
		unladenWaGKey = unladenWa.getPrimaryKey();

		// Arrival and loading happen in the dispatch session, before the projections are counted.
		inTestData.arriveAgvAtAscToLoad();
		inTestData.completeAscLoadContainerOnAgv();
		endHibernate();

		startHibernateAtYard1111();
		unladenWa = WorkAssignment.hydrate(unladenWaGKey);

		// WorkAssignment will have all JSPs initially
		LOGGER.debug("Unladen WA job type ::  " + unladenWa.getWorkassignmentJobType());
		// Every projection is logged at debug to diagnose a wrong count.
		Iterator<JobStepProjection> itr = unladenWa.getWorkassignmentJobStepProjections().iterator();
		while (itr.hasNext()) {
			LOGGER.debug(itr.next());
		}
		// All five job steps sit on the unladen assignment before the laden dispatch.
		assertTrue("Unladen WA does not have all job steps projected", unladenWa.getWorkassignmentJobStepProjections().size() == 5);

		endHibernate();

		startHibernateAtYard1111();

		// Introduce ITV carry step only if WA has any ITV move
		WorkAssignment ladenWa = getControlDispatcher().dispatchItvIfLaden(inTestData.getCarryWaFromWi(), true);

		ladenWaGKey = ladenWa.getPrimaryKey();

		endHibernate();

		startHibernateAtYard1111();
		unladenWa = WorkAssignment.hydrate(unladenWaGKey);

		// Verify job steps are split between unladen WA and laden WA
		assertTrue("Job step are not properly moved from unladen WA to laden WA", unladenWa.getWorkassignmentJobStepProjections().size() == 3);

		ladenWa = WorkAssignment.hydrate(ladenWaGKey);
		assertTrue("Laden WA does not have all job steps projected after splitting from unladen WA", ladenWa.getWorkassignmentJobStepProjections().size() == 2);

		List<JobStepProjection> unladenSteps = JobStepProjection.findAllProjections(unladenWaGKey);
		// Takes the last element of findAllProjections for the unladen assignment as its final
		// step.
		JobStepProjection lastUnladenStep = unladenSteps.get(unladenSteps.size() - 1);
		JobStepProjection firstLadenStep = JobStepProjection.findFirstJobStep(ladenWa);

		// Verify if 2 work assignments are properly linked
		assertTrue("Last job step of unladen WA does not point to the laden WA job step",
				firstLadenStep != null && CheJobStepStateEnum.TOROWTODROPCNTR.equals(firstLadenStep.getJobStep())
				&& lastUnladenStep.getJspRelatedProjection().equals(firstLadenStep));

		endHibernate();
	}

	/**
	 * To verify Cached Job step projection provider provides a job step estimate.
	 *
	 */
	public void testCachedJobStepProjectionProvider() throws BizViolation {
		Serializable unladenWaGKey = null;
		purgeHistory();
		changeModelForYard1111("450053");
		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		assertTrue("Problem setting up inter-block test data", !testDataList.isEmpty());
		BasicInterBlockJobTestData testData = testDataList.get(0);
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment unladenWa = testData.dispatchCarryWi();
		unladenWaGKey = unladenWa.getPrimaryKey();
		endHibernate();

		startHibernateAtYard1111();
		unladenWa = WorkAssignment.hydrate(unladenWaGKey);
		// The AGV move and worker are in-memory models built from the carry WI and che; the move
		// is queued as the worker's next assignment.
		IAhtMove agvMove = AgvModelHelper.createAgvMove(testData.getCarryWi());
		IAhtWorker agvWorker = AgvModelHelper.createAgvWorker(testData.getCarryChe());
		agvWorker.addNextAssignedMove(agvMove);
		// The AGV_ROW_RECEIVE configuration supplies the filter predicate wrapped by the control
		// action predicate.
		JobStepConfiguration rowReceiveJsc = JobStepConfiguration.findJobStepConfigurationBy(ContextHelper.getThreadUserContext(), CheInstructionTypeEnum.AGV_ROW_RECEIVE);
		IAhtControlActionPredicate controlActionPredicate = new DBBackedAhtControlActionPredicate(rowReceiveJsc.getJscFilterPredicate());
		// Three job step types; index 1 is TOROWTOCOLLECTCNTR, the step estimated and asserted
		// below.
		List<IAhtJobStepType> jobStepTypes = new ArrayList<>();
		jobStepTypes.add(new AhtJobStepType(CheJobStepStateEnum.IDLE.getName()));
		jobStepTypes.add(new AhtJobStepType(CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getName()));
		jobStepTypes.add(new AhtJobStepType(CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getName()));
		//Model context with row receive configuration
		IAhtJobStepModelContext modelContext = new AhtJobStepModelContext(CheInstructionTypeEnum.AGV_ROW_RECEIVE.getName(),
				CheInstructionTypeEnum.AGV_ROW_RECEIVE.getName(), controlActionPredicate, jobStepTypes);
		//Control action with above created move, user and model context
		IAhtControlAction agvControlAction = new AhtControlAction(agvWorker, agvMove, new AhtControlActionType("DispatchIdle"));
		// The model context must be attached before the estimation request is built from the
		// control action.
		agvControlAction.setJobStepModelContext(modelContext);
		//calling job step estimator request for 1st job step of job step configuration
		AhtJobStepEstimationRequest estimationRequest= new AhtJobStepEstimationRequest(agvControlAction, CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
				Calendar.getInstance().getTime(), Boolean.FALSE, new ArrayList(), JobStepProjectionRequestTypeEnum.READ);
		IAhtJobStepProjectionsProvider agvJobStepProjectionsProvider = (IAhtJobStepProjectionsProvider)Roastery.getBean("agvJobStepProjectionsProvider");
		// The provider writes the estimate onto the request's control action.
		agvJobStepProjectionsProvider.populateJobStepDuration(estimationRequest);
		endHibernate();
		// The check reads the in-memory control action after the session is closed; a null
		// estimate means the provider produced none.
		assertNotNull(estimationRequest.getControlAction().getJobStepEstimate(jobStepTypes.get(1)));

	}

	/**
	 * To verify the basic twin load with Main & fetch vehicles loading containers to same origin block
	 *
	 */
	public void testTwinLoadSameOriginJobStepModel() throws BizViolation {
		// Expected order: one AGV row receive, two ASC outbound jobs for the two containers from
		// the shared block, then one vessel delivery.
		List<CheInstructionTypeEnum> referenceModel = Arrays.asList(
				CheInstructionTypeEnum.AGV_ROW_RECEIVE,
				CheInstructionTypeEnum.ASC_OUTBOUND,
				CheInstructionTypeEnum.ASC_OUTBOUND,
				CheInstructionTypeEnum.AGV_VSL_DELIVER
		);

		BasicVesselTwinLoadJobTestData twinData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

		// Yard 1111 - outbound
		changeModelForYard1111("TWINKRK1");
		startHibernateAtYard1111();
		twinData.initYardAndChes();
		twinData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		// Dispatching the twinned carry WI yields one assignment covering both containers.
		WorkAssignment agvWi = twinData.dispatchTwinnedCarryWi();

		IJobStepContextProvider contextProvider = (IJobStepContextProvider) Roastery.getBean("jobStepContextProvider");
		// The model chain is resolved as if the job steps were progressing.
		JobStepContext jsc = contextProvider.resolveJobStepModel(agvWi, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		// On mismatch both chains are logged before failing, so the log shows where they diverge.
		if (!validateJobStepModelChain(referenceModel, jsc.getJobStepModelChain())) {
			logJobStepModel("Expected Model::", referenceModel);
			logJobStepModel("Actual Model::", jsc.getJobStepModelChain());
			fail("Job step model is not correct.");
		}
		endHibernate();
	}

	/**
	 * To verify the basic twin load with Main & fetch vehicles loading containers to different origin block
	 *
	 */
	public void testTwinLoadDifferentOriginJobStepModel() throws BizViolation {
		// With different origin blocks the AGV receives at each block, giving two row receive and
		// ASC outbound pairs before delivery.
		List<CheInstructionTypeEnum> referenceModel = Arrays.asList(
				CheInstructionTypeEnum.AGV_ROW_RECEIVE,
				CheInstructionTypeEnum.ASC_OUTBOUND,
				CheInstructionTypeEnum.AGV_ROW_RECEIVE,
				CheInstructionTypeEnum.ASC_OUTBOUND,
				CheInstructionTypeEnum.AGV_VSL_DELIVER
		);

		Map<String, BasicVesselTwinLoadJobTestData> twinDataMap =
				TwinCntrMoveDataProvider.getVesselTwinLoadTestData("testdata/jsm/VesselTwinLoadDifferentOriginTestData.xml");

		// Yard 1111 - outbound
		changeModelForYard1111("TWINKRK2");
		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData twinData = twinDataMap.get("101");
		twinData.initYardAndChes();
		twinData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction agvWi = twinData.getCarryWi1();
		// Only the first carry WI is dispatched, yet the resolved chain must still cover both
		// origin blocks.
		CheUnitAssignment first = new CheUnitAssignment(agvWi.getWiUyv().getUyvGkey(), agvWi.getWiPosition());
		List<CheUnitAssignment> dispatch = new ArrayList<>();
		dispatch.add(first);
		// ITV_RECEIVE dispatch of the single unit assignment to the twin data's carry che.
		WorkAssignment agvWa = getControlDispatcher().dispatch(dispatch, twinData.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE);

		IJobStepContextProvider contextProvider = (IJobStepContextProvider) Roastery.getBean("jobStepContextProvider");
		JobStepContext jsc = contextProvider.resolveJobStepModel(agvWa, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		if (!validateJobStepModelChain(referenceModel, jsc.getJobStepModelChain())) {
			logJobStepModel("Expected Model::", referenceModel);
			logJobStepModel("Actual Model::", jsc.getJobStepModelChain());
			fail("Job step model is not correct.");
		}
		endHibernate();
	}

	/**
	 * To verify the basic twin discharge with main & fetch vehicles destinations blocks are same
	 *
	 */
	public void testTwinDischargeSameDestinationJobStepModel() throws BizViolation {
		// Discharge mirrors the load: vessel receive, one row delivery, then two ASC inbound jobs
		// at the shared block.
		List<CheInstructionTypeEnum> referenceModel = Arrays.asList(
				CheInstructionTypeEnum.AGV_VSL_RECEIVE,
				CheInstructionTypeEnum.AGV_ROW_DELIVER,
				CheInstructionTypeEnum.ASC_INBOUND,
				CheInstructionTypeEnum.ASC_INBOUND
		);

		Map<String, BasicVesselTwinDschJobTestData> twinDataMap =
				TwinCntrMoveDataProvider.getVesselTwinDischargeTestData("testdata/jsm/VesselTwinDischargeSameDestinationTestData.xml");

		// Yard 1111 - inbound
		changeModelForYard1111("TWINKRK3");
		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData twinData = twinDataMap.get("101");
		twinData.initYardAndChes();
		twinData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment agvWi = twinData.dispatchTwinnedCarryWi();

		IJobStepContextProvider contextProvider = (IJobStepContextProvider) Roastery.getBean("jobStepContextProvider");
		JobStepContext jsc = contextProvider.resolveJobStepModel(agvWi, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		if (!validateJobStepModelChain(referenceModel, jsc.getJobStepModelChain())) {
			logJobStepModel("Expected Model::", referenceModel);
			logJobStepModel("Actual Model::", jsc.getJobStepModelChain());
			fail("Job step model is not correct.");
		}
		endHibernate();
	}

	/**
	 * To verify the basic twin discharge with main & fetch vehicles destinations blocks are different
	 *
	 */
	public void testTwinDischargeDifferentDestinationJobStepModel() throws BizViolation {
		// With different destination blocks each container gets its own row delivery and ASC
		// inbound.
		List<CheInstructionTypeEnum> referenceModel = Arrays.asList(
				CheInstructionTypeEnum.AGV_VSL_RECEIVE,
				CheInstructionTypeEnum.AGV_ROW_DELIVER,
				CheInstructionTypeEnum.ASC_INBOUND,
				CheInstructionTypeEnum.AGV_ROW_DELIVER,
				CheInstructionTypeEnum.ASC_INBOUND
		);

		Map<String, BasicVesselTwinDschJobTestData> twinDataMap =
				TwinCntrMoveDataProvider.getVesselTwinDischargeTestData("testdata/jsm/VesselTwinDischargeDifferentDestinationTestData.xml");

		// Yard 1111 - inbound
		changeModelForYard1111("TWINKRK4");
		startHibernateAtYard1111();
		// delete all moves and AGV setup
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		ControlTestUtils.purgeAllAscs();
		endHibernate();

		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData twinData = twinDataMap.get("101");
		twinData.initYardAndChes();
		twinData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment agvWi = twinData.dispatchTwinnedCarryWi();

		IJobStepContextProvider contextProvider = (IJobStepContextProvider) Roastery.getBean("jobStepContextProvider");
		JobStepContext jsc = contextProvider.resolveJobStepModel(agvWi, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		if (!validateJobStepModelChain(referenceModel, jsc.getJobStepModelChain())) {
			logJobStepModel("Expected Model::", referenceModel);
			logJobStepModel("Actual Model::", jsc.getJobStepModelChain());
			fail("Job step model is not correct.");
		}
		endHibernate();
	}

	/**
		To verify the basic inter block twin move, with same source & destination
	 */
	public void testTwinInterBlockSameSourceAndDestination() throws BizViolation {
		// Same-block inter-block twin: one receive, two outbound, one delivery, two inbound.
		List<CheInstructionTypeEnum> referenceModel = Arrays.asList(
				CheInstructionTypeEnum.AGV_ROW_RECEIVE,
				CheInstructionTypeEnum.ASC_OUTBOUND,
				CheInstructionTypeEnum.ASC_OUTBOUND,
				CheInstructionTypeEnum.AGV_ROW_DELIVER,
				CheInstructionTypeEnum.ASC_INBOUND,
				CheInstructionTypeEnum.ASC_INBOUND
		);

		Map<String, BasicInterBlockTwinJobTestData> twinDataMap =
				TwinCntrMoveDataProvider.getInterBlockTwinTestData("testdata/jsm/InterBlockTwinSameSourceAndDestinationTestData.xml");

		changeModelForYard1111("TWINKRK5");

		startHibernateAtYard1111();
		BasicInterBlockTwinJobTestData twinData = twinDataMap.get("101");
		twinData.initYardAndChes();
		twinData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment agvWi = twinData.dispatchTwinnedCarryWi();

		IJobStepContextProvider contextProvider = (IJobStepContextProvider) Roastery.getBean("jobStepContextProvider");
		JobStepContext jsc = contextProvider.resolveJobStepModel(agvWi, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		if (!validateJobStepModelChain(referenceModel, jsc.getJobStepModelChain())) {
			logJobStepModel("Expected Model::", referenceModel);
			logJobStepModel("Actual Model::", jsc.getJobStepModelChain());
			fail("Job step model is not correct.");
		}
		endHibernate();
	}

	/**
		To verify the basic inter block twin move, with different source & destination
	 */
	public void testTwinInterBlockDifferentSourceAndDestination() throws BizViolation {
		// Different blocks at both ends double the receive and delivery legs, giving eight
		// entries.
		List<CheInstructionTypeEnum> referenceModel = Arrays.asList(
				CheInstructionTypeEnum.AGV_ROW_RECEIVE,
				CheInstructionTypeEnum.ASC_OUTBOUND,
				CheInstructionTypeEnum.AGV_ROW_RECEIVE,
				CheInstructionTypeEnum.ASC_OUTBOUND,
				CheInstructionTypeEnum.AGV_ROW_DELIVER,
				CheInstructionTypeEnum.ASC_INBOUND,
				CheInstructionTypeEnum.AGV_ROW_DELIVER,
				CheInstructionTypeEnum.ASC_INBOUND
		);

		Map<String, BasicInterBlockTwinJobTestData> twinDataMap =
				TwinCntrMoveDataProvider.getInterBlockTwinTestData("testdata/jsm/InterBlockTwinDifferentOriginAndDestinationTestData.xml");

		changeModelForYard1111("TWINKRK6");

		startHibernateAtYard1111();
		BasicInterBlockTwinJobTestData twinData = twinDataMap.get("101");
		twinData.initYardAndChes();
		twinData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		// As in the different-origin load test, only the first carry WI is dispatched.
		WorkInstruction agvWi = twinData.getCarryWi1();
		CheUnitAssignment first = new CheUnitAssignment(agvWi.getWiUyv().getUyvGkey(), agvWi.getWiPosition());
		List<CheUnitAssignment> dispatch = new ArrayList<>();
		dispatch.add(first);
		WorkAssignment agvWa = getControlDispatcher().dispatch(dispatch, twinData.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE);

		IJobStepContextProvider contextProvider = (IJobStepContextProvider) Roastery.getBean("jobStepContextProvider");
		JobStepContext jsc = contextProvider.resolveJobStepModel(agvWa, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		if (!validateJobStepModelChain(referenceModel, jsc.getJobStepModelChain())) {
			logJobStepModel("Expected Model::", referenceModel);
			logJobStepModel("Actual Model::", jsc.getJobStepModelChain());
			fail("Job step model is not correct.");
		}
		endHibernate();
	}

	public void testArgoLockHeldForJobStepProgression() throws Exception {
		// Any Timeout value will do, not required to change
		long timeOutInSecs = 10;
		// Setup a thread that will get blocked for a JSP Argo lock
		ThreadFactory threadFactory = new NamedThreadFactory(Executors.defaultThreadFactory(), "testArgoLockHeldForJobStepProgression");

		// Three threads for two invokers, so neither waits for a free thread.
		ExecutorService executorService = Executors.newFixedThreadPool(3, threadFactory);
		try {
			// Dispatches the carry WI and brings the AGV to the ASC, so both invokers revise the
			// same assignment.
			BasicInterBlockJobTestData interBlockJobTestData = setUpDataForArgoLockTest("543061");

			// We will have 2 invoker threads to validate lock works here.
			JsmInvoker invoker1 = new JsmInvoker(getTestUserContextAtYrd1111(), (Long) interBlockJobTestData.getCarryWaGkey(), new Date(),
					JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION, true);
			// The second invoker revises for rescheduling with no delay, while the first is still
			// sleeping.
			JsmInvoker invoker2 = new JsmInvoker(getTestUserContextAtYrd1111(), (Long) interBlockJobTestData.getCarryWaGkey(), new Date(),
					JobStepRevisionReasonEnum.RESCHEDULING, false);

			Future<Object> results1 = executorService.submit(invoker1);
			// Pause between submissions so the first invoker is already in its transaction when
			// the second starts.
			sleep(2);
			Future<Object> results2 = executorService.submit(invoker2);

			// Results are read in reverse order so the second invoker's answer is taken while the
			// first is still sleeping.
			Boolean couldNotGetLockForRescheduling = (Boolean) results2.get(timeOutInSecs, TimeUnit.SECONDS);
			Boolean couldNotGetLockForJobStepProgression = (Boolean) results1.get(timeOutInSecs, TimeUnit.SECONDS);

			// The rescheduling invoker must see the UPDATE_JOB_STEP_PROJECTION lock held on the
			// che.
			assertTrue("Che is NOT locked for JSP update for reason=" + JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION + " and is available for update ="
					+ JobStepRevisionReasonEnum.RESCHEDULING, couldNotGetLockForRescheduling);
			// The progression invoker must report the lock as not held when it checks after its
			// own revision.
			assertTrue("Could not acquire lock on Che for JSP update for reason=" + JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION,
					!couldNotGetLockForJobStepProgression);
		} catch (Exception e) {
			LOGGER.error(e);
			failOnException("Error while executing test.", e);
		} finally {
			// Shutting down lets running tasks finish but accepts no new ones, so threads end once
			// both invokers return.
			executorService.shutdown();
		}
	}

	public void testArgoLockNoContention() throws Exception {
		// Any Timeout value will do, not required to change
		long timeOutInSecs = 10;
		ThreadFactory threadFactory = new NamedThreadFactory(Executors.defaultThreadFactory(), "testArgoLockHeldForJobStepProgression");

		ExecutorService executorService = Executors.newFixedThreadPool(3, threadFactory);
		try {
			BasicInterBlockJobTestData interBlockJobTestData = setUpDataForArgoLockTest("543061");

			// We will have 2 invoker threads to validate lock works here.
			JsmInvoker invoker1 = new JsmInvoker(getTestUserContextAtYrd1111(), (Long) interBlockJobTestData.getCarryWaGkey(), new Date(),
					JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION, false);
			// TZ_RESERVATION_UPDATE is used here alongside job step progression on the same
			// assignment.
			JsmInvoker invoker2 = new JsmInvoker(getTestUserContextAtYrd1111(), (Long) interBlockJobTestData.getCarryWaGkey(), new Date(),
					JobStepRevisionReasonEnum.TZ_RESERVATION_UPDATE, false);

			Future<Object> results1 = executorService.submit(invoker1);
			Future<Object> results2 = executorService.submit(invoker2);

			Boolean couldNotGetLockForJobStepProgression =  (Boolean) results1.get(timeOutInSecs, TimeUnit.SECONDS);
			Boolean couldNotGetLockForTzReservationUpdate = (Boolean) results2.get(timeOutInSecs, TimeUnit.SECONDS);

			// Both invokers must report the che lock as not held.
			assertTrue("Che is locked, NOT available for JSP update for reason=" + JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION,
					!couldNotGetLockForJobStepProgression);
			assertTrue("Che is locked, NOT available for JSP update for reason=" + JobStepRevisionReasonEnum.TZ_RESERVATION_UPDATE,
					!couldNotGetLockForTzReservationUpdate);

		} catch (Exception e) {
			LOGGER.error(e);
			failOnException("Error while executing test.", e);
		} finally {
			executorService.shutdown();
		}
	}

	public void testJsmForAutoShuttle() throws BizViolation {

		purgeHistory();
		// Yard 1111 - TLS
		changeModelForYard1111("631421");

		startHibernateAtYard1111();
		BasicInterBlockJobTestData data = TlsInterblockJobTestData.getTestData();
		// Data is reset in a session before the shared flow opens sessions of its own.
		data.reset();
		endHibernate();

		assertBasicJsmFlow(data);
	}


	/**
	 * To verify basic job step projections are created when ITV receive drive step is dispatched.
	 */
	public void testJspForWaWithItvReceiveDi() throws Exception {

		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();

		WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
		// Requesting an extra AHT for the work queue is what creates the ITV receive drive
		// instruction found next.
		getControlManager().requestAdditionalAhtForWorkQueue(wq);

		// Looked up by work queue key; null means no drive instruction was created.
		DriveInstruction di = getControlFinder().findItvReceiveDriveInstructionToDispatch(wq.getWqGkey());
		assertNotNull("Expecting a new drive instruction to be created", di);

		endHibernate();

		startHibernateAtYard1111();
		// The drive instruction is rehydrated by key in the new session before dispatch to the
		// carry che.
		WorkAssignment wa = getControlDispatcher().dispatchDriveInstruction(testData.getCarryChe(), DriveInstruction.hydrate(di.getPrimaryKey()));
		// Travelling to reposition is timestamped with the current time and creates the
		// projections counted below.
		getAgvTasks().processAhtTravelToRepos(wa, ArgoUtils.timeNow());

		assertNotNull("Expecting a work assignment for " + testData.getCarryChe(), wa);

		List<JobStepProjection> projections = JobStepProjection.findAllProjections(wa.getWorkassignmentGkey());

		assertFalse("Job step projections should not be empty ", projections.isEmpty());
		// Five projections in a fixed order: idle, to and at the ship to collect, then to and at
		// the row to drop.
		assertEquals("Job step projections should have 5 projections", 5, projections.size());
		assertEquals("The first job step state should be ", CheJobStepStateEnum.IDLE, projections.get(0).getJspJobStepState());
		assertEquals("The second job step state should be ", CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, projections.get(1).getJspJobStepState());
		assertEquals("The third job step state should be ", CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, projections.get(2).getJspJobStepState());
		assertEquals("The fourth job step state should be ", CheJobStepStateEnum.TOROWTODROPCNTR, projections.get(3).getJspJobStepState());
		assertEquals("The last job step state should be ", CheJobStepStateEnum.ATROWTODROPCNTR, projections.get(4).getJspJobStepState());
		endHibernate();
	}

	public void testUpdateJspEta(){
		startHibernateAtYard1111();
		WorkAssignment wa;
		Date updatedEta;

		try {
			// Che 1 in the thread's yard is found or created, then given an accepted ITV_DELIVER
			// assignment.
			Che agv = Che.findOrCreateChe(1L, ContextHelper.getThreadYard());
			wa  = WorkAssignment.create(agv, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER);
			// Three projections are created directly, so the ETA update has one matching
			// TOROWTODROPCNTR projection and two others.
			JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.TOROWTODROPCNTR, JobExecutionOrderEnum.SINGLE);
			JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.ATROWTODROPCNTR, JobExecutionOrderEnum.SINGLE);
			JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.ATPARALLELBUFFER, JobExecutionOrderEnum.SINGLE);
			updatedEta = new Date();
			// The manager is constructed directly, not taken from the bean registry as elsewhere
			// in this suite.
			IJobStepManager jobStepManager = new JobStepManagerPea();
			jobStepManager.updateJspEta(wa, CheJobStepStateEnum.TOROWTODROPCNTR, updatedEta);
		}finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			// Fetched in a new session by the saved assignment key; the ETA must be within one
			// second of the value set.
			JobStepProjection jsp = (JobStepProjection) JobStepProjection.findJobStepProjection(wa.getWorkassignmentGkey(), CheJobStepStateEnum.TOROWTODROPCNTR).get(0);
			assertTrue(DateUtil.areDatesWithinSeconds(updatedEta, jsp.getEta(), 1));
		}finally {
			endHibernate();
		}
	}

	public void testUpdateEtaWhenJspDoesNotExist(){
		startHibernateAtYard1111();
		try {
			Che agv = Che.findOrCreateChe(1L, ContextHelper.getThreadYard());
			// No projection is created, so the update runs against an assignment with none.
			WorkAssignment wa  = WorkAssignment.create(agv, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER);
			Date updatedEta = new Date();
			IJobStepManager jobStepManager = new JobStepManagerPea();
			// Any exception from the update fails the test; success means the missing projection
			// is tolerated.
			jobStepManager.updateJspEta(wa, CheJobStepStateEnum.TOROWTODROPCNTR, updatedEta);
		}catch (Exception inE){
			fail("updating the Eta when the JSP does the exist should not throw an exception");
		}finally {
			endHibernate();
		}

	}

	/**
	 * Shared set-up for both lock tests: purges, switches to the given model, loads data and
	 * brings the AGV to the ASC with its WI dispatched.
	 */
	private BasicInterBlockJobTestData setUpDataForArgoLockTest(String inYardModelCode) throws BizViolation {
		purgeHistory();

		changeModelForYard1111(inYardModelCode);

		startHibernateAtYard1111();

		List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml(TEST_DATA_XML);
		BasicInterBlockJobTestData interBlockJobTestData = testDataList.get(0);

		endHibernate();

		// Dispatch WI and book ASC container transfer
		startHibernateAtYard1111();
		// The returned assignment is not kept; the lock tests read its key through getCarryWaGkey.
		interBlockJobTestData.dispatchCarryWi();
		interBlockJobTestData.arriveAgvAtAscToLoad();
		endHibernate();

		return interBlockJobTestData;
	}

	// Invoker class to create/update Job step projection.
	private static class JsmInvoker implements Callable<Object> {
		private UserContext _userContext;
		private Long _waGKey;
		/**
		 * Passed to the manager as the horizon for the projection update.
		 */
		private Date _horizonDate;
		private JobStepRevisionReasonEnum _reason;
		/**
		 * When true the invoker sleeps ten seconds after revising, still inside its transaction.
		 */
		private boolean _addDelay;

		private JsmInvoker(UserContext inUserContext, Long inWaGKey, Date inHorizonDate, JobStepRevisionReasonEnum inReason, boolean inAddDelay) {
			_userContext = inUserContext;
			_waGKey = inWaGKey;
			_horizonDate = inHorizonDate;
			_reason = inReason;
			_addDelay = inAddDelay;
		}

		@Override
		public Object call() throws Exception {
			// A new template per call binds the given user context to the pool thread, which has
			// none of its own.
			PersistenceTemplate template = new PersistenceTemplate(_userContext);
			template.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					IJobStepManager jsm = ((IJobStepManager) Roastery.getBean("jobStepManager"));
					try {
						WorkAssignment wa = WorkAssignment.hydrate(_waGKey);
						// Revision for the given reason is attempted before the lock state is
						// read.
						jsm.createOrUpdateJobStepProjection(wa, _horizonDate, _reason);

						// Lock state is read for the UPDATE_JOB_STEP_PROJECTION type keyed by the
						// che's short name.
						boolean isLocked = ArgoLockProvider.isLocked(LockTypeEnum.UPDATE_JOB_STEP_PROJECTION, wa.getWorkassignmentChe().getCheShortName());
						// The boolean becomes the template result, which the Future delivers and
						// the tests cast to Boolean.
						setResult(isLocked ? true : false);

						if (_addDelay) {
							// Next invocation should hit the lock as we are sleeping the requesting thread.
							Thread.sleep(10 * 1000L);
						}
					} catch (Exception e) {

					}
				}
			});

			// Returns whatever result the callback set.
			return template.getResult();
		}
	}

	/**
	 * Marks every ABM_STACK descendant of the given bin as temporarily blocked in the thread's
	 * yard.
	 */
	private void tempBlockBins(AbstractBin inBin) {
		List<AbstractBin> bins = inBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin bin : bins) {
			StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), bin ,null);
		}
	}

	/**
	 * Static so callers need no test instance; returns an existing active assignment for the che
	 * and WI, else dispatches a new TRANSFER_OUT one.
	 */
	public static WorkAssignment dispatchWiToAsc(@NotNull Che inAsc, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {

		// Reusing an existing assignment keeps a second call from creating a second assignment for
		// the same work.
		WorkAssignment workAssignment = ControlTestUtils.getActiveWaForCheAndWi(inAsc, inWorkInstruction);
		if (workAssignment != null) {
			return workAssignment;
		}

		// One unit assignment built from the WI's unit and position, wrapped in a single-element
		// list for the ASC.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), inWorkInstruction.getWiPosition());
		CheAssignment cheAssignment = new CheAssignment(inAsc.getCheGkey(), Collections.singletonList(cheUnitAssignment), WaMovePurposeEnum.TRANSFER_OUT);

		workAssignment = getControlDispatcher().dispatch(cheAssignment);
		return workAssignment;
	}

	/**
	 * Joins the chain names with "->" after the message, for example "Expected Model::A->B->C";
	 * reading element 0 first means an empty list throws.
	 */
	private void logJobStepModel(String inMessage, List<CheInstructionTypeEnum> inJobStepModelChain) {
		StringBuilder modelChain = new StringBuilder(inMessage + inJobStepModelChain.get(0).getName());
		for (int i = 1; i < inJobStepModelChain.size(); i++) {
			modelChain.append("->").append(inJobStepModelChain.get(i).getName());
		}
		// Forced to info so the chain shows even when the logger's level is higher.
		LogUtils.forceLogAtInfo(LOGGER, modelChain);
	}

	// Both models must contain the same job types in the same order
	private boolean validateJobStepModelChain(List<CheInstructionTypeEnum> inReferenceModel, List<CheInstructionTypeEnum> inTestModel) {
		// A length mismatch returns false before the loop, so the loop never indexes past the
		// shorter list.
		if (inReferenceModel.size() != inTestModel.size()) {
			return false;
		}
		for (int index = 0; index < inReferenceModel.size(); index++) {
			// For a reference of A,B and a test chain of B,A the first index differs and false is
			// returned.
			if (!inReferenceModel.get(index).equals(inTestModel.get(index))) {
				return false;
			}
		}
		return true;
	}

	// Composes a window from the earliest start and the latest end of the two projections
	private QueueTimeWindow composeReservationWindow(JobStepProjection inProjection, JobStepProjection inOtherProjection) {
		// Earlier start wins; for 10:00-10:05 and 10:03-10:10 the result is 10:00-10:10. On equal
		// starts or ends the other projection's value is taken, which is the same instant.
		Date startTime = inProjection.startsBefore(inOtherProjection.getStartTime()) ? inProjection.getStartTime() : inOtherProjection.getStartTime();
		Date endTime = inProjection.endsAfter(inOtherProjection.getEndTime()) ? inProjection.getEndTime() : inOtherProjection.getEndTime();
		return new QueueTimeWindow(startTime, endTime);
	}

	private void mockJobStepConfigurationSystemLoader(SystemProvidedJobStepConfiguration inBeanDefinition) {
		// Runs under the system user; the collector is created fresh and its messages are not read
		// afterwards.
		UserContext userContext = UserContextUtils.getSystemUserContext();
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		new MockJobStepConfigurationSystemLoader(inBeanDefinition).loadAllSystemProvidedJobStepConfigurations(userContext, messageCollector);
	}

	// Loads only the given bean definition instead of all system provided configurations
	private class MockJobStepConfigurationSystemLoader extends AbstractJobStepConfigurationSystemLoader {
		/**
		 * The single definition this loader creates or updates.
		 */
		SystemProvidedJobStepConfiguration _jobStepConfigurationBeanDefinition;

		MockJobStepConfigurationSystemLoader(SystemProvidedJobStepConfiguration inBeanDefinition) {
			_jobStepConfigurationBeanDefinition = inBeanDefinition;
		}

		@Override
		public void loadAllSystemProvidedJobStepConfigurations(UserContext inUserContext, MessageCollector inMessageCollector) {
			// Reuses the base loader's create-or-update path, so a second load with the same id
			// changes the stored configuration, which the loader test depends on.
			createOrUpdateJobStepConfiguration(inUserContext, inMessageCollector, _jobStepConfigurationBeanDefinition);
		}
	}

	// Filter matching AGVs with Delivery or VeslLoad moves
	private class TestSystemProvidedJobStepConfigurationFilter1 extends AbstractSystemProvidedJobStepConfigurationFilter {
		@Override
		protected ValueHolder[] configureFilter() {
			// The che-kind condition is identical in both test filters; they differ only in the
			// move-kind entry.
			ValueHolder cheKind = createPredicateValueHolder(ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.EQ, CheKindEnum.AGV, 0, false,
					PredicateParmEnum.NO_PARM, null, null);
			// IN over Delivery and VeslLoad, so either kind passes this entry.
			ValueHolder moveKind = createPredicateValueHolder(MovesField.WI_MOVE_KIND, PredicateVerbEnum.IN,
					new WiMoveKindEnum[]{WiMoveKindEnum.Delivery, WiMoveKindEnum.VeslLoad}, 1, false, PredicateParmEnum.NO_PARM, null, null);
			return new ValueHolder[]{cheKind, moveKind};
		}
	}

	// Filter matching AGVs with Delivery moves only
	private class TestSystemProvidedJobStepConfigurationFilter2 extends AbstractSystemProvidedJobStepConfigurationFilter {
		@Override
		protected ValueHolder[] configureFilter() {
			ValueHolder cheKind = createPredicateValueHolder(ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.EQ, CheKindEnum.AGV, 0, false,
					PredicateParmEnum.NO_PARM, null, null);
			// EQ on Delivery alone, narrower than Filter1's list.
			ValueHolder moveKind = createPredicateValueHolder(MovesField.WI_MOVE_KIND, PredicateVerbEnum.EQ, WiMoveKindEnum.Delivery, 1, false,
					PredicateParmEnum.NO_PARM, null, null);
			return new ValueHolder[]{cheKind, moveKind};
		}
	}

	// Creates consecutive 5 minute projections, optionally linking each to its predecessor
	private void createDefaultJobStepProjections(WorkAssignment inWa, List<CheJobStepStateEnum> inJobSteps, Date inBaseTime, boolean inSetRelatedProjection) {
		JobStepProjection previousProjection = null;
		Date startTime = inBaseTime;
		for (CheJobStepStateEnum jobStep : inJobSteps) {
			// With a base of 10:00 and three steps the spans are 10:00-10:05, 10:05-10:10 and
			// 10:10-10:15.
			Date endTime = ControlTestUtils.incrementByMinute(startTime, 5);
			// createOrUpdate means calling this twice for the same assignment and state moves the
			// existing projection rather than adding a second.
			JobStepProjection jsp = JobStepProjection.createOrUpdateJobStepProjection(inWa, jobStep, JobExecutionOrderEnum.SINGLE, startTime, endTime);
			// The first projection has no predecessor, so only later ones get the SUCCEEDS link,
			// and only when linking is requested.
			if (previousProjection != null && inSetRelatedProjection) {
				jsp.setFieldValue(ArgoField.JSP_RELATED_PROJECTION, previousProjection);
				jsp.setFieldValue(ArgoField.JSP_RELATION_TYPE, JobStepProjectionRelationTypeEnum.SUCCEEDS);
			}
			previousProjection = jsp;
			// Each step starts where the previous one ended, so the spans have no gaps or
			// overlaps.
			startTime = endTime;
		}
	}

	private IAscMoveManager getAscMoveManager() {
		// Used by purgeHistory to delete ASC moves.
		return ((IAscMoveManager) Roastery.getBean("ascMoveManager"));
	}

	/**
	 * Static lookup of the AGV task delegate used to drive an assignment through its travel
	 * states.
	 */
	private static IAhtTaskDelegate getAgvTasks() {
		return ((IAhtTaskDelegate) Roastery.getBean("agvTasks"));
	}

	/**
	 * Per-instance provider; JUnit 3 creates one instance per test method, so each test gets its
	 * own.
	 */
	private InterBlockTestDataProvider _testDataProvider = new InterBlockTestDataProvider();
	/**
	 * Must match the id given in getTestSystemProvidedJobStepConfiguration, since the loader test
	 * finds the configuration by this value.
	 */
	private static final String JOB_STEP_CONFIGURATION_ID = "TEST_JS_CONFIG";
	private static final String JOB_STEP_ESTIMATOR_EXT_ID = "TestSystemProvidedJobStepEstimator";
	private static final String JOB_STEP_PROVIDER_EXT_ID = "TestSystemProvidedJobStepProvider";
	/**
	 * Groovy sources registered as extensions under the two ids above.
	 */
	private static final String JOB_STEP_ESTIMATOR_GROOVY = "testdata/groovy/jsm/TestSystemProvidedJobStepEstimator.groovy";
	private static final String JOB_STEP_PROVIDER_GROOVY = "extension/system/jsm/AscOutboundJSProvider.groovy";
	/**
	 * Holds a single inter-block entry; tests read only index 0 of the parsed list.
	 */
	private static final String TEST_DATA_XML = "testdata/OneInterBlockTestData.xml";
	/**
	 * Compared against differences of getTime values, so it is a duration in milliseconds.
	 */
	private static final long LONG_TIME_WINDOW = 599400L;

	private static final Logger LOGGER = Logger.getLogger(JobStepManagerSaTestSuite.class);


}
