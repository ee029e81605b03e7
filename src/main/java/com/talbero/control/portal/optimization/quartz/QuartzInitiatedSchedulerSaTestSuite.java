/*
 * Integration tests that configure stored problem solutions, have the solve-job facade schedule
 * background Quartz jobs for every active solution, and check how many jobs exist per problem type
 * and that scheduling again keeps an existing job's trigger. The first setUp in a JVM loads the
 * system problem solutions and the yard test data, guarded by a static flag. Every setUp then
 * loads three problem definitions: ASC, AGV and a generic one under a per-instance unique name.
 * Each test edits one solution inside a Hibernate session, calls solveAllActiveProblemSolutions,
 * resolves the returned names with collectJobDetails and narrows them with filterJobs. tearDown
 * deletes whatever jobs the test left in _jobList.
 */
package com.talbero.control.portal.optimization.quartz;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.XpsImportStateEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultAscSolveContext;
import com.talbero.control.portal.solver.events.DefaultAgvSolveCompletionEvent;
import com.talbero.control.portal.solver.events.DefaultAscSolveCompletionEvent;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzHelper;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.OptimizationField;
import com.talbero.optimization.business.ProblemSolutionUtils;
import com.talbero.optimization.business.ProblemSolveJobFacadeImpl;
import com.talbero.optimization.business.model.JobConfiguration;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.business.schedule.ScheduledSolveCompletionEvent;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.ProblemSolveJobFacade;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.YardBinModel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class QuartzInitiatedSchedulerSaTestSuite extends BaseControlTestCase {
    /**
     * These problem types are the names under which setUpOptimizationExtensions loads the ASC and
     * AGV definitions. filterJobs compares them with each job's "problemType" parameter, so the
     * two uses must stay identical.
     */
    private static final String TEST_ASC_PROBLEM_TYPE = "ASC_SCHEDULER_46525";
    private static final String TEST_AGV_PROBLEM_TYPE = "AGV_SCHEDULER_46525";
    /**
     * These are relative File paths, so they resolve against the working directory of the test
     * run.
     */
    private static final String ASC_TEST_STRATEGY_FILE = "testdata/groovy/asc/AscSolveStrategyStub.groovy";
    private static final String ASC_TEST_DATA_PROVIDER_FILE = "testdata/groovy/TestDataProviderStub.groovy";
    private static final String AGV_TEST_STRATEGY_FILE = "testdata/groovy/agv/AgvSolveStrategyStub.groovy";
    private static final String AGV_TEST_DATA_PROVIDER_FILE = "testdata/groovy/TestDataProviderStub.groovy";
    /**
     * resetTestData reads this XML once to find the origin and destination ASC blocks whose keys
     * the ASC test expects.
     */
    private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAgvIntTest.xml";
    private static final String GENERIC_STRATEGY_FILE = "testdata/groovy/quartz/GenericCallableStrategy.groovy";
    private static final String DATA_PROVIDER_STUB = "testdata/groovy/TestDataProviderStub.groovy";
    private static final Logger LOGGER = Logger.getLogger(QuartzInitiatedSchedulerSaTestSuite.class);

    /**
     * The same name is used for the CHE pool that resetTestData finds or creates and for the
     * predicate value in the AGV tests, so that predicate matches exactly that pool.
     */
    private static final String POOL_NAME = "AGV";
    /**
     * findOrCreateJobConfiguration looks up this id, so every test shares one job configuration
     * row instead of adding a new one each time.
     */
    private static final String JOB_CONFIG_ID = "JCFG_46525";

    /**
     * These are static so that the one-time data and keys outlive any single instance of the
     * class. The instance fields below are refilled by setUp before each test.
     */
    private static boolean _testEnvInitialized;
    private static Serializable _chePoolGkey;
    /**
     * This set holds bin gkeys. A block named as both an origin and a destination is stored only
     * once.
     */
    private static Set<Serializable> _blockKeyList;

    /**
     * Tests keep only these keys and reload the solutions in their own sessions, so no entity is
     * carried across a session boundary.
     */
    private Serializable _ascSolutionGkey;
    private Serializable _agvSolutionGkey;
    private Serializable _genericSolutionGkey;

    private OptimizationTestExtensionManager _optimizationTestExtensionManager;
    /**
     * This holds the job details from the latest collectJobDetails call, and tearDown deletes
     * exactly these jobs.
     */
    private List<QuartzJobDetail> _jobList;

    public QuartzInitiatedSchedulerSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // The flag is static and is set here, so the block below runs once per JVM rather than
        // once per test.
        if (!_testEnvInitialized) {
            _testEnvInitialized = true;          // shared test data is set up only once
            OptimizationTestUtils.loadSystemProvidedProblemSolutions();
            resetTestData();
        }
        // This runs for every test because the generic definition's name comes from
        // getTestProblemName, which gives each instance its own value.
        setUpOptimizationExtensions();
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        // deleteJobs logs a failed deletion and moves on, so one stuck job does not keep the rest
        // from being removed.
        deleteJobs(_jobList);
    }

    /**
     * Schedules the AGV problem solution for the AGV pool and checks that exactly one job is created.
     *
     * @throws BizViolation BizViolation
     */
    public void testScheduleAgvScheduler() throws BizViolation {
        // Opens the session that the whole test runs in. It is closed at the end without a
        // try/finally.
        startHibernateAtYard1111();
        ProblemSolution solution = (ProblemSolution) _hibernateApi.get(ProblemSolution.class, _agvSolutionGkey);
        solution.setSolutionEntity("ChePool");
        // With no predicate, every ChePool is a candidate, so the first check only requires that
        // the test pool is among the keys.
        solution.setSolutionPredicate(null);
        solution.setSolutionJobConfiguration(findOrCreateJobConfiguration());

        // The flush writes the changed entity and job configuration before the keys are looked up.
        _hibernateApi.flush();

        List<Serializable> keys = ProblemSolutionUtils.findEntityKeys(solution);
        assertFalse(keys.isEmpty());
        assertHasKey(keys, _chePoolGkey);

        // This narrows ChePool entities to the pool named POOL_NAME, the one resetTestData
        // created, so exactly one key is expected below.
        SavedPredicate predicate = new SavedPredicate(SavedPredicate.createPredicateValueHolder(
                ArgoField.POOL_NAME,
                PredicateVerbEnum.EQ,
                POOL_NAME,
                POOL_NAME,
                0,
                false,
                PredicateParmEnum.NO_PARM,
                null,
                null));
        solution.setSolutionPredicate(predicate);
        _hibernateApi.flush();

        keys = ProblemSolutionUtils.findEntityKeys(solution);
        assertTrue(keys.size() == 1);
        assertHasKey(keys, _chePoolGkey);

        UserContext testUserContextAtFcy111 = getTestUserContextAtFcy111();
        // The user context is widened to global scope before the facade schedules jobs for it.
        testUserContextAtFcy111.setBroadestAllowedScope(ScopeCoordinates.GLOBAL_SCOPE);
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        ProblemSolveJobFacade solveJobFacade = new ProblemSolveJobFacadeImpl();
        Set<String> jobNames = solveJobFacade.solveAllActiveProblemSolutions(testUserContextAtFcy111, mc);

        // Job names are turned into Quartz job details, then narrowed to the AGV problem type. One
        // matching pool is expected to give one job.
        _jobList = collectJobDetails(jobNames);
        List<QuartzJobDetail> agvJobs = filterJobs(_jobList, TEST_AGV_PROBLEM_TYPE);
        assertEquals(1, agvJobs.size());

        endHibernate();
    }


    /**
     * Schedules the ASC problem solution for the ASC blocks and checks that one job is created per block.
     *
     * @throws BizViolation BizViolation
     */
    public void testScheduleAscScheduler() throws BizViolation {
        startHibernateAtYard1111();
        // This holder is used twice: first as the solution's only predicate, then as a child of
        // the AND predicate built below.
        ValueHolder ascBlockType = SavedPredicate.createPredicateValueHolder(
                YardField.AYBLK_BLOCK_TYPE,
                PredicateVerbEnum.EQ,
                YardBlockTypeEnum.ASC,
                YardBlockTypeEnum.ASC.getKey(),
                0,
                false,
                PredicateParmEnum.NO_PARM,
                null,
                null);
        SavedPredicate blockTypePredicate = new SavedPredicate(ascBlockType);
        ProblemSolution solution = (ProblemSolution) _hibernateApi.get(ProblemSolution.class, _ascSolutionGkey);
        solution.setSolutionEntity("StackBlock");
        solution.setSolutionPredicate(blockTypePredicate);
        solution.setSolutionJobConfiguration(findOrCreateJobConfiguration());

        _hibernateApi.flush();

        // The block-type predicate alone can match ASC blocks beyond the test data, so the code
        // only checks that each test block key is present.
        List<Serializable> keys = ProblemSolutionUtils.findEntityKeys(solution);
        assertFalse(keys.isEmpty());

        for (Serializable blockKey : _blockKeyList) {
            assertHasKey(keys, blockKey);
        }

        // This restricts bin gkeys to the test block keys. The key array is the value and the
        // set's toString is passed alongside it.
        ValueHolder ascBlockKeys = SavedPredicate.createPredicateValueHolder(
                BinField.ABN_GKEY,
                PredicateVerbEnum.IN,
                _blockKeyList.toArray(),
                _blockKeyList.toString(),
                1,
                false,
                PredicateParmEnum.NO_PARM,
                null,
                null);

        // The AND holder has no field or value of its own; its two children, block type and key
        // list, are passed in the last argument.
        SavedPredicate ascBlockPredicate = new SavedPredicate(
                SavedPredicate.createPredicateValueHolder(
                        null,
                        PredicateVerbEnum.AND,
                        null,
                        null,
                        0,
                        false,
                        PredicateParmEnum.NO_PARM,
                        null,
                        new ValueHolder[]{ascBlockType, ascBlockKeys}));
        solution.setSolutionPredicate(ascBlockPredicate);
        _hibernateApi.flush();

        keys = ProblemSolutionUtils.findEntityKeys(solution);
        // With both conditions applied, the key count must equal the test block count exactly. For
        // example, data rows A→B and B→C give the set {A,B,C}, so three keys are expected.
        assertEquals(_blockKeyList.size(), keys.size());
        for (Serializable blockKey : _blockKeyList) {
            assertHasKey(keys, blockKey);
        }

        UserContext testUserContextAtFcy111 = getTestUserContextAtFcy111();
        testUserContextAtFcy111.setBroadestAllowedScope(ScopeCoordinates.GLOBAL_SCOPE);
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        ProblemSolveJobFacade solveJobFacade = new ProblemSolveJobFacadeImpl();
        Set<String> jobNames = solveJobFacade.solveAllActiveProblemSolutions(testUserContextAtFcy111, mc);

        _jobList = collectJobDetails(jobNames);
        List<QuartzJobDetail> ascJobs = filterJobs(_jobList, TEST_ASC_PROBLEM_TYPE);
        // One ASC job is expected per matching block, so the set of three blocks in the example
        // above means three jobs.
        assertEquals(_blockKeyList.size(), ascJobs.size());

        endHibernate();
    }

    /**
     * Verifies that scheduling the same job again does not replace the existing job's trigger -
     * a job is not added if a job of the same name already exists.
     *
     * @throws BizViolation BizViolation
     */
    public void testSchedulingBackgroundJobsNotReplaceExistingJob() throws BizViolation {
        Date beforeStartTime = null;
        Date afterStartTime = null;
        // This first session only edits the generic solution and builds the user context, facade
        // and collector. They are reused after the session ends, so the edit is made in its own
        // session before any solving.
        startHibernateAtYard1111();
        UserContext testUserContextAtFcy111;
        ProblemSolveJobFacade solveJobFacade;
        MessageCollector messageCollector;
        try {
            ProblemSolution genericSolution = (ProblemSolution) _hibernateApi.get(ProblemSolution.class,
                    _genericSolutionGkey);
            // Clearing the predicate and attaching the shared job configuration puts the generic
            // solution into the same state used by the other generic tests.
            genericSolution.setSolutionPredicate(null);
            genericSolution.setSolutionJobConfiguration(findOrCreateJobConfiguration());
            testUserContextAtFcy111 = getTestUserContextAtFcy111();
            testUserContextAtFcy111.setBroadestAllowedScope(ScopeCoordinates.GLOBAL_SCOPE);
            solveJobFacade = new ProblemSolveJobFacadeImpl();
            messageCollector = MessageCollectorFactory.createMessageCollector();
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {

            Set<String> jobNames = solveJobFacade.solveAllActiveProblemSolutions(testUserContextAtFcy111,
                    messageCollector);

            _jobList = collectJobDetails(jobNames);
            // The loop keeps the start time of the last matching job. If no job matched, both
            // times would stay null and compare equal, but the count assertion below fails first
            // in that case.
            for (QuartzJobDetail quartzJobDetail : filterJobs(_jobList, getTestProblemName())) {
                beforeStartTime = quartzJobDetail.getTrigger().getStartTime();
            }
            /* Do this again! */
            jobNames.addAll(solveJobFacade.solveAllActiveProblemSolutions(testUserContextAtFcy111, messageCollector));

            _jobList = collectJobDetails(jobNames);
            for (QuartzJobDetail quartzJobDetail : filterJobs(_jobList, getTestProblemName())) {
                afterStartTime = quartzJobDetail.getTrigger().getStartTime();
            }
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            List<QuartzJobDetail> genericJobs = filterJobs(_jobList, getTestProblemName());
            assertEquals(1, genericJobs.size());
            // Equal start times show that the second call left the first job's trigger in place
            // instead of scheduling a new one.
            assertEquals("Start time of the triggers are different and new job is replaced with existing one...",
                    beforeStartTime, afterStartTime);
        } finally {
            endHibernate();
        }
    }

    /**
     * Testing a Problem Solution with no background jobs to run AND no entities found.
     *
     * @throws BizViolation BizViolation
     */
    public void testSchedulingBackgroundJobsWithNoEntitiesFound() throws BizViolation {
        startHibernateAtYard1111();
        UserContext testUserContextAtFcy111;
        ProblemSolveJobFacade solveJobFacade;
        MessageCollector messageCollector;
        try {
            ProblemSolution genericSolution = (ProblemSolution) _hibernateApi.get(ProblemSolution.class,
                    _genericSolutionGkey);
            // No predicate is set here; the test only checks that exactly one generic job appears
            // after a single call.
            genericSolution.setSolutionPredicate(null);
            genericSolution.setSolutionJobConfiguration(findOrCreateJobConfiguration());
            testUserContextAtFcy111 = getTestUserContextAtFcy111();
            testUserContextAtFcy111.setBroadestAllowedScope(ScopeCoordinates.GLOBAL_SCOPE);
            solveJobFacade = new ProblemSolveJobFacadeImpl();
            messageCollector = MessageCollectorFactory.createMessageCollector();
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            Set<String> jobNames = solveJobFacade.solveAllActiveProblemSolutions(testUserContextAtFcy111,
                    messageCollector);
            // Job details are gathered inside the session, while the assertion runs in a separate
            // session afterwards.
            _jobList = collectJobDetails(jobNames);
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            List<QuartzJobDetail> genericJobs = filterJobs(_jobList, getTestProblemName());
            assertEquals(1, genericJobs.size());
        } finally {
            endHibernate();
        }
    }

    /**
     * Testing a Problem Solution with no entities found, scheduled twice.
     *
     * @throws BizViolation BizViolation
     */
    public void testScheduledBackgroundJobsWithNoEntitiesFound() throws BizViolation {
        startHibernateAtYard1111();
        UserContext testUserContextAtFcy111;
        ProblemSolveJobFacade solveJobFacade;
        MessageCollector messageCollector;
        try {
            ProblemSolution genericSolution = (ProblemSolution) _hibernateApi.get(ProblemSolution.class,
                    _genericSolutionGkey);
            genericSolution.setSolutionPredicate(null);
            genericSolution.setSolutionJobConfiguration(findOrCreateJobConfiguration());
            testUserContextAtFcy111 = getTestUserContextAtFcy111();
            testUserContextAtFcy111.setBroadestAllowedScope(ScopeCoordinates.GLOBAL_SCOPE);
            solveJobFacade = new ProblemSolveJobFacadeImpl();
            messageCollector = MessageCollectorFactory.createMessageCollector();
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // Invoking twice to verify if job is ran in parallel or overlapped and we guard it
            Set<String> jobNames = solveJobFacade.solveAllActiveProblemSolutions(testUserContextAtFcy111,
                    messageCollector);
            _jobList = collectJobDetails(jobNames);
            // The second call runs while the first call's job is still registered. It is expected
            // to add no job and to report a warning instead.
            jobNames.addAll(solveJobFacade.solveAllActiveProblemSolutions(testUserContextAtFcy111, messageCollector));
            _jobList = collectJobDetails(jobNames);
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            List<QuartzJobDetail> genericJobs = filterJobs(_jobList, getTestProblemName());
            assertEquals(1, genericJobs.size());
            // The same collector is passed to both calls, so a warning from either call satisfies
            // this check.
            assertTrue("Job already running...", messageCollector.containsMessageLevel(MessageLevel.WARNING));
        } finally {
            endHibernate();
        }
    }

    /**
     * Testing a Problem Solution with entities found for the AGV pool, scheduled twice.
     *
     * @throws BizViolation BizViolation
     */
    public void testScheduledBackgroundJobsWithEntitiesFound() throws BizViolation {
        startHibernateAtYard1111();
        UserContext testUserContextAtFcy111;
        ProblemSolveJobFacade solveJobFacade;
        MessageCollector messageCollector;
        try {
            ProblemSolution genericSolution = (ProblemSolution) _hibernateApi.get(ProblemSolution.class,
                    _genericSolutionGkey);
            // This variant points the generic solution at ChePool and filters by POOL_NAME, so it
            // schedules against a found entity rather than none.
            genericSolution.setSolutionEntity("ChePool");
            genericSolution.setSolutionPredicate(null);
            genericSolution.setSolutionJobConfiguration(findOrCreateJobConfiguration());

            SavedPredicate predicate = new SavedPredicate(SavedPredicate.createPredicateValueHolder(
                    ArgoField.POOL_NAME,
                    PredicateVerbEnum.EQ,
                    POOL_NAME,
                    POOL_NAME,
                    0,
                    false,
                    PredicateParmEnum.NO_PARM,
                    null,
                    null));
            genericSolution.setSolutionPredicate(predicate);
            testUserContextAtFcy111 = getTestUserContextAtFcy111();
            testUserContextAtFcy111.setBroadestAllowedScope(ScopeCoordinates.GLOBAL_SCOPE);
            solveJobFacade = new ProblemSolveJobFacadeImpl();
            messageCollector = MessageCollectorFactory.createMessageCollector();
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // Invoking twice to verify if job is ran in parallel or overlapped and we guard it
            Set<String> jobNames = solveJobFacade.solveAllActiveProblemSolutions(testUserContextAtFcy111,
                    messageCollector);
            _jobList = collectJobDetails(jobNames);
            jobNames.addAll(solveJobFacade.solveAllActiveProblemSolutions(testUserContextAtFcy111, messageCollector));
            _jobList = collectJobDetails(jobNames);
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            List<QuartzJobDetail> genericJobs = filterJobs(_jobList, getTestProblemName());
            assertEquals(1, genericJobs.size());
            // As in the no-entity case, the repeated call must leave one generic job and record a
            // warning in the shared collector.
            assertTrue("Job already running...", messageCollector.containsMessageLevel(MessageLevel.WARNING));
        } finally {
            endHibernate();
        }
    }

    /**
     * Deletes each job in turn. A DeleteJobException is logged and the loop continues with the
     * next job.
     */
    private void deleteJobs(List<QuartzJobDetail> inJobList) {
        for (QuartzJobDetail job : inJobList) {
            try {
                job.deleteJob();
            } catch (DeleteJobException e) {
                LOGGER.error("Could not delete job", e);
            }
        }
    }

    /**
     * Keeps jobs whose "problemType" parameter equals the given type. A null type returns an empty
     * list, and jobs without that parameter never match because equals(null) is false.
     */
    private List<QuartzJobDetail> filterJobs(List<QuartzJobDetail> inJobList, String inProblemType) {
        List<QuartzJobDetail> list = new ArrayList<QuartzJobDetail>();
        for (QuartzJobDetail job : inJobList) {
            String probtypeId = (String) job.getJobParmValue("problemType");
            if (inProblemType != null && inProblemType.equals(probtypeId)) {
                list.add(job);
            }
        }
        return list;
    }

    /**
     * Each name is looked up in the "DEFAULT" group. Names with no job detail are dropped, so the
     * list can be shorter than the set of names.
     */
    private List<QuartzJobDetail> collectJobDetails(Set<String> inJobNames) {
        List<QuartzJobDetail> list = new ArrayList<QuartzJobDetail>();
        for (String jobName : inJobNames) {
            QuartzJobDetail jobDetail = QuartzHelper.getQuartzJobDetail(jobName, "DEFAULT");
            if (jobDetail != null) {
                list.add(jobDetail);
            }
        }
        return list;
    }

    /**
     * Looks up the configuration by JOB_CONFIG_ID and only builds and saves one when none exists.
     */
    private JobConfiguration findOrCreateJobConfiguration() {
        DomainQuery dq = QueryUtils.createDomainQuery("JobConfiguration")
                .addDqPredicate(PredicateFactory.eq(OptimizationField.JOBCONFIG_ID, JOB_CONFIG_ID));
        JobConfiguration jobConfiguration = (JobConfiguration) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
        if (jobConfiguration == null) {
            jobConfiguration = new JobConfiguration();
            jobConfiguration.setJobconfigId(JOB_CONFIG_ID);
            // Zero minimum cores and memory, a repeat count of 1, and an interval and timeout of
            // 5000 are written only when the row is created. Changing these values later does not
            // affect a row that already exists.
            jobConfiguration.setJobconfigMinCores((long) 0);
            jobConfiguration.setJobconfigMinMemory((long) 0);
            jobConfiguration.setJobconfigRepeatCount((long) 1);
            jobConfiguration.setJobconfigRepeatInterval((long) 5000);
            jobConfiguration.setJobconfigTimeout((long) 5000);
            jobConfiguration.setJobconfigDescription("Test job configuration");

            HibernateApi.getInstance().save(jobConfiguration);
        }
        return jobConfiguration;
    }

    /**
     * Scans until the key is found, and asserts that every key checked along the way is a Long.
     * For example, with keys [5, 7] and inKey 5 only the first entry is checked; with inKey 9 both
     * are checked and the final assertion fails.
     */
    private void assertHasKey(List<Serializable> inKeys, Serializable inKey) {
        boolean found = false;
        for (Object poolKey : inKeys) {
            assertTrue(poolKey instanceof Long);
            if (poolKey.equals(inKey)) {
                found = true;
                break;
            }
        }
        assertTrue("Asserted key[" + inKey + "] was not found in the key list", found);
    }

    /**
     * Runs in its own session. It marks the thread's yard as READY for XPS import and collects the
     * test block and pool keys used by later tests.
     */
    private void resetTestData() throws BizViolation {
        startHibernateAtYard1111();

        List<BasicInterBlockJobTestData> dataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML);

        Yard yard = ContextHelper.getThreadYard();
        yard.setYrdXpsImportState(XpsImportStateEnum.READY);

        YardBinModel model = YardBinModel.downcast(yard.getYrdBinModel());
        // Block names from the XML are resolved in the "STOWAGE_CONTAINERS" bin context of the
        // yard's bin model.
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");

        _blockKeyList = new HashSet<Serializable>();
        for (BasicInterBlockJobTestData data : dataList) {
            String originAscBlockName = data.getOriginAscBlockName();
            AbstractBin originAscBlock = model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
            String destinationAscBlockName = data.getDestinationAscBlockName();
            AbstractBin destinationAscBlock = model.findDescendantBinFromInternalSlotString(destinationAscBlockName, binContext);
            // Both the origin and the destination block of each data row are added; the set
            // removes repeats.
            _blockKeyList.add(originAscBlock.getAbnGkey());
            _blockKeyList.add(destinationAscBlock.getAbnGkey());
        }
        // The pool is found or created under POOL_NAME, and only its gkey is kept for the AGV
        // assertions.
        _chePoolGkey = ControlTestUtils.findOrCreateChePool(POOL_NAME).getPoolGkey();

        endHibernate();
    }

    /**
     * Loads three definitions from strategy and data-provider scripts and stores their solution
     * gkeys for the tests. The ASC and AGV definitions use their default completion-event and
     * solve-context class names.
     */
    protected void setUpOptimizationExtensions() {
        _optimizationTestExtensionManager = new OptimizationTestExtensionManager("test");

        ProblemSolution ascSolution = _optimizationTestExtensionManager.loadProblemDefinition(
                new File(ASC_TEST_STRATEGY_FILE),
                new File(ASC_TEST_DATA_PROVIDER_FILE),
                TEST_ASC_PROBLEM_TYPE,
                getAscTestProblemSolutionType(),
                getAscTestProblemSolveContextType());
        _ascSolutionGkey = ascSolution.getGkey();

        ProblemSolution agvSolution = _optimizationTestExtensionManager.loadProblemDefinition(
                new File(AGV_TEST_STRATEGY_FILE),
                new File(AGV_TEST_DATA_PROVIDER_FILE),
                TEST_AGV_PROBLEM_TYPE,
                getAgvTestProblemSolutionType(),
                getAgvTestProblemSolveContextType());
        _agvSolutionGkey = agvSolution.getGkey();

        // The generic definition uses the per-instance unique problem name together with
        // ScheduledSolveCompletionEvent and BaseSolveContext. This keeps its jobs apart from the
        // ASC and AGV jobs when filtering.
        ProblemSolution genericProblemSolution = _optimizationTestExtensionManager.loadProblemDefinition(
                new File(GENERIC_STRATEGY_FILE),
                new File(DATA_PROVIDER_STUB),
                getTestProblemName(),
                ScheduledSolveCompletionEvent.class.getName(),
                BaseSolveContext.class.getName());
        _genericSolutionGkey = genericProblemSolution.getGkey();
    }

    /**
     * Removes the ASC and AGV definitions by problem type. The generic definition is not removed
     * here.
     */
    protected void tearDownOptimizationExtensions() {
        _optimizationTestExtensionManager.deleteProblemDefinition(TEST_ASC_PROBLEM_TYPE);
        _optimizationTestExtensionManager.deleteProblemDefinition(TEST_AGV_PROBLEM_TYPE);
    }

    /**
     * These four helpers return the class names that are passed as the solution type and the
     * solve-context type when the definitions are loaded.
     */
    private String getAscTestProblemSolutionType() {
        return DefaultAscSolveCompletionEvent.class.getName();
    }

    private String getAgvTestProblemSolutionType() {
        return DefaultAgvSolveCompletionEvent.class.getName();
    }

    private String getAscTestProblemSolveContextType() {
        return DefaultAscSolveContext.class.getName();
    }

    private String getAgvTestProblemSolveContextType() {
        return DefaultAgvSolveContext.class.getName();
    }

    /**
     * This is an instance field, so each instance builds its own name once. setUp and the tests
     * then use the same value.
     */
    private String TEST_PROBLEM_NAME = null;

    public String getTestProblemName() {
        if (TEST_PROBLEM_NAME == null) {
            // The name is created on first use from the "CLUSTER_JOB_TEST" prefix by
            // ArgoTestUtil.getUniqueId.
            TEST_PROBLEM_NAME = ArgoTestUtil.getUniqueId("CLUSTER_JOB_TEST", 5);
        }

        return TEST_PROBLEM_NAME;
    }

    static {
        // At INFO level, the error messages logged by deleteJobs are still written.
        LOGGER.setLevel(Level.INFO);
    }

}
