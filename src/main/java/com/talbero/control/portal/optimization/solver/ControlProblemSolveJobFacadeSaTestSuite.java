/*
 * Exercises the problem-solve job facade's scheduling against a database. Each scenario activates
 * the yards under a user context's scope, saves a job configuration, and creates solutions of one
 * test problem type from Groovy strategy and data-provider stubs. It then asks the facade to
 * schedule either every active solution or a chosen list of solution keys, and counts the returned
 * job names that contain the test problem type id. The test pool must exist before any solution
 * filtered by pool name is saved. Scenarios end by deleting their solutions, the problem type and
 * the job configuration so the next one starts from the same data.
 */
package com.talbero.control.portal.optimization.solver;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.XpsImportStateEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.OptimizationField;
import com.talbero.optimization.business.ProblemSolutionUtils;
import com.talbero.optimization.business.model.JobConfiguration;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.business.model.ProblemType;
import com.talbero.optimization.portal.ProblemSolveJobFacade;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlProblemSolveJobFacadeSaTestSuite extends BaseArgoTestCase {

  /**
   * The static block below raises this logger to DEBUG so the scheduled-job count logged in
   * testSchedulingOfSolutions is written out.
   */
  private static final Logger LOGGER = Logger.getLogger(ControlProblemSolveJobFacadeSaTestSuite.class);

  // Enable debug logging for this test class
  static {
    LOGGER.setLevel(Level.DEBUG);
  }


  /**
   * Key of the pool found or created by ControlTestUtils.findOrCreateChePool; once it is set,
   * setUpChePool does no further database work for this instance.
   */
  private Serializable _chePoolGkey;

  /**
   * Problem type id given to every test solution; scheduled jobs count toward the expected number
   * only if their name contains this text.
   */
  private static final String TEST_PROBLEM_TYPE_ID = "TEST_PROBLEM_TYPE_ID";

 /**
  * Pool name that setUpChePool finds or creates and that the optional solution predicate matches
  * with EQ, so that predicate selects this one pool.
  */
 private static final String TEST_POOL_NAME = "AGV";

  // Strategy & DataProvider Files that are used for the testing
  private static final String TEST_STRATEGY_FILE = "testdata/groovy/SimpleDataProviderTestSolveStrategyStub.groovy";
  private static final String TEST_DATAPROVIDER_FILE = "testdata/groovy/SimpleDataProviderTestDataProviderStub.groovy";

  /**
   * The default construtor for the test suite.
   *
   * @param inS The test to execute
   */
  public ControlProblemSolveJobFacadeSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Initialize the environment for the test.
   *
   * @throws Exception if unexpected failure
   */
  @Override
  public void setUp() throws Exception {
    super.setUp();

    // Creates the pool in the yard-1111 context before any scenario runs; the later setUpChePool
    // call made while creating solutions is then a no-op.
    setUpChePool(getTestUserContextAtYrd1111());

  }

  /**
   * Test for overriding RUNNING scoped problem types with the same underlying entity( the base class for the problem type)
   */
  public void testOverridingScopedScheduling() {
    testOverridingScopedScheduling(false);
  }

  /**
   * Runs the override scenario with explicit solution keys: each complex-scope solution on its own
   * schedules nothing, while the facility-scope one schedules one job.
   */
  public void testOverridingScopedSchedulingForSelected() {
    testOverridingScopedSchedulingForSelected(false, true);
  }


  /**
   * Test scheduling a RUNNING problem solution defined at global scope.
   */
  public void testGloballyScopedScheduling() {
    testGloballyScopedScheduling(false);
  }

  /**
   * Test scheduling multiple RUNNING problem solutions of the same problem type.
   */
  public void testSameProblemTypeScheduling() {
    testSameProblemTypeScheduling(false);
  }

  /**
   * Test scheduling RUNNING problem solutions for selected solutions
   */

  public void testSameProblemTypeSchedulingForSelected() {
    testSameProblemTypeScheduling(false,true);
  }

  /**
   * A solution saved as inactive must not be scheduled, whether all active solutions are requested
   * or its key is passed explicitly.
   */
  public void testSchedulingInactiveProblemSolution() {
    testSchedulingInactiveProblemSolution(false);
  }

  public void testSchedulingInactiveProblemSolutionForSelected() {
    testSchedulingInactiveProblemSolution(true);
  }

  /**
   * A solution saved without a job configuration must yield no scheduled test job in either mode.
   */
  public void testSchedulingProblemSolutionWithNoConfig() {
    testSchedulingProblemSolutionNoConfig(false);
  }

  public void testSchedulingProblemSolutionWithNoConfigForSelected() {
    testSchedulingProblemSolutionNoConfig(true);
  }

  /**
   * Two active solutions share one job configuration; scheduling all active solutions expects both
   * test jobs, while passing only the first solution's key expects one.
   */
  private void testSameProblemTypeScheduling(boolean inSetSolutionEntityAndPredicate,boolean inForSelected) {
    UserContext userContext = getTestUserContext();
    userContext.setBroadestAllowedScope(userContext.getScopeCoordinate());

    // activateYard queries through HibernateApi.getInstance(), so it is called between
    // startHibernate and endHibernate.
    startHibernate();
    activateYard(userContext);
    endHibernate();

    JobConfiguration jc = createTestJobConfiguration(userContext, String.valueOf(System.currentTimeMillis()));
    List<ProblemSolution> ps = createTestProblemSolutionsAndConfig(2, jc, userContext, false);

    if(!inForSelected)
    {
        testSchedulingOfSolutions(2, userContext);
    }
     else
    {
       testSchedulingOfSolutions(1, userContext,Arrays.asList(ps.get(0).getGkey()));
    }

    deleteTestProblemSolutionsAndConfig(2, jc.getJobconfigGkey(), userContext);
  }

  private void testSchedulingProblemSolutionNoConfig(boolean inForSelected) {

    UserContext userContext = getTestUserContext();
    userContext.setBroadestAllowedScope(userContext.getScopeCoordinate());

    startHibernate();
    activateYard(userContext);
    endHibernate();

    // A null job configuration is passed straight to setSolutionJobConfiguration, so the saved
    // solution has none.
    List<ProblemSolution> ps = createTestProblemSolutionsAndConfig(1, null, userContext, false);
    if(!inForSelected)
    {
        testSchedulingOfSolutions(0, userContext);
    }
    else
    {
       testSchedulingOfSolutions(0, userContext,Arrays.asList(ps.get(0).getGkey()));
    }

    deleteTestProblemSolutions(2, userContext);
    // deleteTestProblemType first sweeps any solution of the test type still present, then removes
    // the type itself.
    deleteTestProblemType(userContext);

  }


  /**Test scheduling solutions where the solution is not active
   */
  private void testSchedulingInactiveProblemSolution(boolean inForSelected) {

    UserContext userContext = getTestUserContext();

    userContext.setBroadestAllowedScope(userContext.getScopeCoordinate());

    startHibernate();
    activateYard(userContext);
    endHibernate();

    JobConfiguration jc = createTestJobConfiguration(userContext, String.valueOf(System.currentTimeMillis()));
    // Calls the five-argument overload directly to pass inIsActive as false; the four-argument
    // overload always saves solutions as active.
    List<ProblemSolution> ps = createTestProblemSolutionsWithSameConfigs(1, userContext, jc, false,false);

    if(!inForSelected)
    {
        testSchedulingOfSolutions(0, userContext);
    }
    else
      {
          testSchedulingOfSolutions(0, userContext,Arrays.asList(ps.get(0).getGkey()));
    }


    deleteTestProblemSolutionsAndConfig(1, jc.getJobconfigGkey(), userContext);
  }


  /**
   * Test scheduling multiple RUNNING problem solutions of the same problem type.
   *
   * @param inSetSolutionEntityAndPredicate
   */

  private void testSameProblemTypeScheduling(boolean inSetSolutionEntityAndPredicate) {
    testSameProblemTypeScheduling(inSetSolutionEntityAndPredicate,false);
  }

  /**
   * Test scheduling a RUNNING problem solution defined at global scope.
   *
   * @param inSetSolutionEntityAndPredicate
   */
  private void testGloballyScopedScheduling(boolean inSetSolutionEntityAndPredicate) {
    // In a global context activateYard adds no scope predicate, so every yard is activated; one
    // solution is expected to be scheduled.
    UserContext userContext = getTestUserContextGlobal();

    userContext.setBroadestAllowedScope(userContext.getScopeCoordinate());

    startHibernate();
    activateYard(userContext);
    endHibernate();

    JobConfiguration jc = createTestJobConfiguration(userContext, String.valueOf(System.currentTimeMillis()));

    createTestProblemSolutionsAndConfig(1, jc, userContext, false);
    testSchedulingOfSolutions(1, userContext);

    deleteTestProblemSolutionsAndConfig(1, jc.getJobconfigGkey(), userContext);
  }


  /**
   * Test the overriding of problem solvers when including them via the entity / predicate specification approach
   */
  private void testOverridingScopedScheduling(boolean inSetSolutionEntityAndPredicate) {
   testOverridingScopedScheduling(inSetSolutionEntityAndPredicate, false);
  }


  /**
   * Test the overriding of problem solvers when including them via the entity / predicate specification approach
   */
  private void testOverridingScopedScheduling(boolean inSetSolutionEntityAndPredicate,boolean inForSelected)

  {
    // Builds two solutions at the complex scope and one at the facility scope, all of the same
    // problem type and the same job configuration.
    UserContext userContext = getTestUserContextAtCpx11();

    userContext.setBroadestAllowedScope(userContext.getScopeCoordinate());

    startHibernateAtCpx11();

    activateYard(userContext);
    endHibernate();
    JobConfiguration jc = createTestJobConfiguration(userContext, String.valueOf(System.currentTimeMillis()));

    List<ProblemSolution> psComplex = createTestProblemSolutionsAndConfig(2, jc, userContext, inSetSolutionEntityAndPredicate);


    UserContext userContextFac = getTestUserContextAtFcy111();
    userContextFac.setBroadestAllowedScope(userContextFac.getScopeCoordinate());
    List<ProblemSolution> psFac = createTestProblemSolutionsAndConfig(1, jc, userContextFac, inSetSolutionEntityAndPredicate);

    // Checks the premise of the scenario: facility is the more specific level, so its solution is
    // expected to override the two complex-scope ones.
    assertTrue(ScopeEnum.FACILITY.getScopeLevel() > ScopeEnum.COMPLEX.getScopeLevel());

    if(!inForSelected)
    {
        // Scheduling all active solutions from the complex context yields a single test job in
        // total, not three.
        testSchedulingOfSolutions(1, userContext);
    }
    else
    {
        // All three calls use the complex-scope context; each complex solution alone yields no
        // job, and the facility solution alone yields exactly one.
        testSchedulingOfSolutions(0, userContext,Arrays.asList(psComplex.get(0).getGkey()));
        testSchedulingOfSolutions(0, userContext,Arrays.asList(psComplex.get(1).getGkey()));

        testSchedulingOfSolutions(1, userContext,Arrays.asList(psFac.get(0).getGkey()));
    }

    // deleteTestProblemSolutions removes definitions by problem type id, one per call, not by key;
    // the following type deletion sweeps any solution of the type still left.
    deleteTestProblemSolutions(1, userContext);
    deleteTestProblemSolutions(2, userContextFac);
    deleteTestProblemType(userContext);
    deleteTestJobConfig(jc.getJobconfigGkey(), userContext);
  }

  /**
   * Test the overriding of problem solvers when including them via the entity / predicate specification approach
   *
   * @param inSetSolutionEntityAndPredicate
   * @param inForSelected
   */
  private void testOverridingScopedSchedulingForSelected(boolean inSetSolutionEntityAndPredicate,boolean inForSelected) {
    testOverridingScopedScheduling(inSetSolutionEntityAndPredicate,inForSelected);
  }

  /**
   * Test the overriding of problem solvers when including them via the entity / prediacte specification approach
   *
   * @param inSetSolutionEntityAndPredicate
   */
  private void testOverridingScopedSchedulingForSelected(boolean inSetSolutionEntityAndPredicate) {
   testOverridingScopedScheduling(inSetSolutionEntityAndPredicate,false);
  }

  /**
   * Create a test Problem Type and solutions for that problem type
   *
   * @param inNumProblemSolsToCreate - number of problem solutions that need to be created
   * @param inJobConfiguratioToUse   - the job configuration that this should run with
   * @param inUserContext            - The user contetx that this should run within
   * @param inSetSolutionEntityAndPredicate
   */
  @NotNull
  private List<ProblemSolution> createTestProblemSolutionsAndConfig(int inNumProblemSolsToCreate,
                                                                    @NotNull final JobConfiguration inJobConfiguratioToUse,
                                                                    @NotNull final UserContext inUserContext,
                                                                    boolean inSetSolutionEntityAndPredicate) {

    List<ProblemSolution> testSolutions = createTestProblemSolutionsWithSameConfigs(inNumProblemSolsToCreate,
        inUserContext,
        inJobConfiguratioToUse, inSetSolutionEntityAndPredicate);
    // A Java assert is evaluated only when assertions are enabled at runtime, unlike the JUnit
    // asserts used elsewhere.
    assert (testSolutions.size() == inNumProblemSolsToCreate);

    return testSolutions;

  }

  /**
   * Solutions are deleted before the problem type they belong to, and the job configuration last.
   */
  private void deleteTestProblemSolutionsAndConfig(int inNumProblemSols, @NotNull final Serializable inJobConfigGkey,
                                                   @NotNull final UserContext inUserContext) {
    deleteTestProblemSolutions(inNumProblemSols, inUserContext);
    deleteTestProblemType(inUserContext);
    deleteTestJobConfig(inJobConfigGkey, inUserContext);
  }


  private void testSchedulingOfSolutions(int inExpectedNumProblemSolsToBeScheduled, @NotNull final UserContext inUserContext) {
      testSchedulingOfSolutions(inExpectedNumProblemSolsToBeScheduled,inUserContext,null);
  }


  /**
   * A null gkeysOfSolutionsToRun schedules every active solution, with true as the third argument;
   * a list schedules only those keys. Only job names containing TEST_PROBLEM_TYPE_ID are counted,
   * so jobs for other solutions already in the database do not affect the check. If the facade
   * collected any message, the count is not checked at all and the test only requires that no
   * message is SEVERE.
   */
  private void testSchedulingOfSolutions(int inExpectedNumProblemSolsToBeScheduled, @NotNull final UserContext inUserContext,@Nullable List<Serializable> gkeysOfSolutionsToRun) {
    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

    ProblemSolveJobFacade facade = (ProblemSolveJobFacade) PortalApplicationContext.getBean("problemSolveJobFacade");

    Set<String> jobsScheduled;
    if(gkeysOfSolutionsToRun != null)
    {
        jobsScheduled = facade.solveProblemSolutionsFor(inUserContext, messageCollector, gkeysOfSolutionsToRun);
    }
    else
     {
           jobsScheduled = facade.solveAllActiveProblemSolutions(inUserContext, messageCollector, true);
    }

    if (!messageCollector.containsMessage()) {
      assertNotNull(jobsScheduled);

      int testJobsScheduled =0;

      for(String jobName: jobsScheduled){

        if(jobName.contains(TEST_PROBLEM_TYPE_ID))
        {testJobsScheduled++;}
      }

      LOGGER.debug("test Jobs scheduled  : " + testJobsScheduled + " : expected # of test jobs to be scheduled : " + inExpectedNumProblemSolsToBeScheduled +
          " : details of all jobs scheduled: " + jobsScheduled);

      assertTrue(testJobsScheduled == inExpectedNumProblemSolsToBeScheduled);

      // With an explicit list, a positive expectation must equal the list size: the facility
      // solution's single key with expected 1 passes, while calls expecting 0 skip this check.
      if(gkeysOfSolutionsToRun != null && inExpectedNumProblemSolsToBeScheduled >0)
      {
          assertEquals(inExpectedNumProblemSolsToBeScheduled,gkeysOfSolutionsToRun.size());

      }

    } else {
      assertFalse(messageCollector.containsMessageLevel(MessageLevel.SEVERE));
    }
  }

  /**
   * Four-argument form that always saves the created solutions as active.
   */
  private List<ProblemSolution> createTestProblemSolutionsWithSameConfigs(int inNumProblemSolsToCreate,
                                                                          @NotNull final UserContext inUserContext,
                                                                          @NotNull final JobConfiguration inJobConfiguration,
                                                                          boolean inSetSolutionEntityAndPredicate) {

    return createTestProblemSolutionsWithSameConfigs(inNumProblemSolsToCreate, inUserContext, inJobConfiguration, inSetSolutionEntityAndPredicate, true);
  }


  /**
   * Each pass loads a fresh definition from the same stub files under TEST_PROBLEM_TYPE_ID and
   * saves it in its own session. For n = 2 the loop runs with i = 1 and 2 and returns two
   * solutions in creation order; for n = 0 it returns an empty list.
   */
  private List<ProblemSolution> createTestProblemSolutionsWithSameConfigs(int inNumProblemSolsToCreate,
                                                                          @NotNull final UserContext inUserContext,
                                                                          @Nullable final JobConfiguration inJobConfiguration,
                                                                          boolean inSetSolutionEntityAndPredicate,
                                                                          boolean inIsActive)
  {
    // The pool must exist before saving so that the pool-name predicate can resolve to it when
    // entity keys are looked up below.
    setUpChePool(inUserContext);

    //Create a new problem type and also a test problem that will be inserted into the database and run
    OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
    OptimizationTestExtensionManager extensionManager = optimizationBaseTestCase.getExtensionManager(inUserContext);

    List<ProblemSolution> problemSolutions = new ArrayList<ProblemSolution>();
    for (int i = 1; i < inNumProblemSolsToCreate + 1; i++) {
      // The completion-event class name passed here is the nested
      // BasicProblemSolveCompletionEvent.
      ProblemSolution problemSolution = extensionManager.loadProblemDefinition(
          new File(TEST_STRATEGY_FILE),
          new File(TEST_DATAPROVIDER_FILE),
          TEST_PROBLEM_TYPE_ID,
          getTestProblemTypeSolutionClassPath(),
          null,
          true);

      problemSolution.setSolutionJobConfiguration(inJobConfiguration);

      // Restricts the solution to the ChePool entity whose POOL_NAME equals TEST_POOL_NAME.
      if (inSetSolutionEntityAndPredicate) {
        problemSolution.setSolutionEntity("ChePool");

        SavedPredicate predicate = new SavedPredicate(SavedPredicate.createPredicateValueHolder(ArgoField.POOL_NAME, PredicateVerbEnum.EQ, TEST_POOL_NAME, TEST_POOL_NAME, 0, false, PredicateParmEnum.NO_PARM, null, null));

        problemSolution.setSolutionPredicate(predicate);
      }

      problemSolution.setSolutionIsActive(inIsActive);

      startHibernateWithUser(inUserContext);
      _hibernateApi.saveOrUpdate(problemSolution);
      // Flushing writes the saved solution to the database before
      // ProblemSolutionUtils.findEntityKeys looks up matching entities.
      _hibernateApi.flush();

      if(inSetSolutionEntityAndPredicate){
      List<Serializable> keys = ProblemSolutionUtils.findEntityKeys(problemSolution);
      // Exactly one key is expected: the single pool set up by setUpChePool is the only match for
      // the name predicate.
      assertTrue(keys.size() == 1);
      }

      endHibernate();

      assertNotNull(problemSolution);
      problemSolutions.add(problemSolution);
    }
    return problemSolutions;
  }


  /**
   * Saves the configuration in its own session under the given context; callers pass the current
   * time in milliseconds as the id and later use getJobconfigGkey to delete it.
   */
  private JobConfiguration createTestJobConfiguration(UserContext inUserContext, String inJobConfigId) {
    JobConfiguration jc = new JobConfiguration();
    jc.setJobconfigDescription("test");
    jc.setJobconfigId(inJobConfigId);
    jc.setJobconfigMinCores(1L);
    jc.setJobconfigMinMemory(1l);
    jc.setJobconfigRepeatCount(10l);
    jc.setJobconfigTimeout(3600l);
    jc.setJobconfigDescription("test");
    jc.setJobconfigRepeatInterval(10l);

    startHibernateWithUser(inUserContext);
    _hibernateApi.save(jc);
    _hibernateApi.flush();
    endHibernate();

    assertNotNull(jc);
    return jc;
  }

  /**
   * Opens its own session at yard 1111 whatever the caller's context; the type's key is read
   * directly, so a problem type with the given id must exist.
   */
  private void deleteStragglineProblemSolutionsAssociatedWith(@NotNull final String inProblemTypeId) {
    DomainQuery problemTypeQuery = QueryUtils.createDomainQuery("ProblemType");
    problemTypeQuery.addDqPredicate(PredicateFactory.eq(OptimizationField.PROBTYPE_ID, inProblemTypeId));

    // Need to start Hibernate to perform the deletion..
    startHibernateAtYard1111();
    ProblemType type = (ProblemType) _hibernateApi.getUniqueEntityByDomainQuery(problemTypeQuery);

    // ...and then look for any transient problems that will prevent us from deleting the problem type.
    DomainQuery solutionsForType = QueryUtils.createDomainQuery("ProblemSolution").addDqPredicate(
        PredicateFactory.eq(OptimizationField.SOLUTION_PROBLEM_TYPE, type.getGkey()));
    List<ProblemSolution> solutions = HibernateApi.getInstance().findEntitiesByDomainQuery(solutionsForType);
    if (solutions != null && !solutions.isEmpty()) {
      LOGGER.debug("Deleting these straggling problem solutions " + solutions +
                      " to allow for safe deletion of problem type " + type);

      for (ProblemSolution ps : solutions) {
        _hibernateApi.delete(ps, true);
      }
    }
    _hibernateApi.flush();
    endHibernate();
  }


  /**
   * Straggling solutions are removed first so the type deletion is not blocked by them, then
   * pending changes are flushed in a session under the caller's context.
   */
  private void deleteTestProblemType(UserContext inUserContext) {
    OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
    OptimizationTestExtensionManager extensionManager = optimizationBaseTestCase.getExtensionManager(inUserContext);
    deleteStragglineProblemSolutionsAssociatedWith(TEST_PROBLEM_TYPE_ID);
    extensionManager.deleteProblemType(TEST_PROBLEM_TYPE_ID);
    startHibernateWithUser(inUserContext);
    _hibernateApi.flush();
    endHibernate();
  }


  /**
   * Each pass deletes one problem definition of TEST_PROBLEM_TYPE_ID through the extension manager
   * while keeping the type; inNumProblemSols sets how many passes run.
   */
  private void deleteTestProblemSolutions(int inNumProblemSols, UserContext inUserContext) {
    OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
    OptimizationTestExtensionManager extensionManager = optimizationBaseTestCase.getExtensionManager(inUserContext);

    for (int i = 1; i < inNumProblemSols + 1; i++) {
      extensionManager.deleteProblemDefinitionButNotProblemType(TEST_PROBLEM_TYPE_ID);
    }

    startHibernateWithUser(inUserContext);
    _hibernateApi.flush();
    endHibernate();

  }


  private void deleteTestJobConfig(Serializable inGkey, UserContext inUserContext) {
    startHibernateWithUser(inUserContext);
    // Loads the job configuration by key in the caller's context and deletes it.
    _hibernateApi.delete(_hibernateApi.load(JobConfiguration.class, inGkey));
    _hibernateApi.flush();
    endHibernate();

  }


  /**
   * Class name stored as the test problem type's completion event; the nested class implements
   * ISolveCompletionEvent and declares no members.
   */
  private String getTestProblemTypeSolutionClassPath() {
    return BasicProblemSolveCompletionEvent.class.getName();
  }

  private static class BasicProblemSolveCompletionEvent implements ISolveCompletionEvent {

  }

  private void setUpChePool(@NotNull final UserContext inUserContext) {
    // Only the first call reaches the database; the key lives in an instance field.
    if (_chePoolGkey == null) {
      startHibernateWithUser(inUserContext);

      _chePoolGkey = ControlTestUtils.findOrCreateChePool(TEST_POOL_NAME).getPoolGkey();
      _hibernateApi.flush();
      endHibernate();
    }
  }
  /**
   * Sets every yard under the context's most specific scope to ACTIVE with XPS import state READY,
   * using the session the caller has opened.
   */
  public static void activateYard(UserContext inUserContext) {
    ScopeCoordinates scopeCoordinate = inUserContext.getScopeCoordinate();
    int mostSpecificScopeLevel = scopeCoordinate.getMostSpecificScopeLevel();

    MetafieldId cpxOpr = ArgoField.CPX_OPERATOR;
    MetafieldId fcyCpx = ArgoField.FCY_COMPLEX;
    MetafieldId yrdFcy = ArgoField.YRD_FACILITY;
    MetafieldId yrdCpx = MetafieldIdFactory.getCompoundMetafieldId(yrdFcy, fcyCpx);
    MetafieldId yrdOpr = MetafieldIdFactory.getCompoundMetafieldId(yrdCpx, cpxOpr);

    // Levels 3 and 4 filter by the yard's facility, level 2 by the facility's complex, level 1 by
    // that complex's operator. Global leaves the metafield null so every yard matches; an
    // unexpected level is logged and also leaves it null, so all yards are changed. For example, a
    // level-2 context compares yard.facility.complex with its level-2 coordinate.
    MetafieldId scopeLevelMetafield = null;
    if (ScopeCoordinates.SCOPE_LEVEL_4.intValue() == mostSpecificScopeLevel || ScopeCoordinates.SCOPE_LEVEL_3.intValue() == mostSpecificScopeLevel) {
      scopeLevelMetafield = yrdFcy;
    } else if (ScopeCoordinates.SCOPE_LEVEL_2.intValue() == mostSpecificScopeLevel) {
      scopeLevelMetafield = yrdCpx;
    } else if (ScopeCoordinates.SCOPE_LEVEL_1.intValue() == mostSpecificScopeLevel) {
      scopeLevelMetafield = yrdOpr;
    } else if (ScopeCoordinates.GLOBAL_LEVEL.intValue() != mostSpecificScopeLevel) {
      LOGGER.error(String.format("Unexpected scope level %d", mostSpecificScopeLevel));
    }

    DomainQuery dq = QueryUtils.createDomainQuery("Yard");
    if (scopeLevelMetafield != null) {
      dq.addDqPredicate(PredicateFactory.eq(scopeLevelMetafield,
          scopeCoordinate.getScopeLevelCoord(mostSpecificScopeLevel)));
    }

    List<Yard> yards = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for (Yard yard : yards) {
      yard.setLifeCycleState(LifeCycleStateEnum.ACTIVE);
      yard.setYrdXpsImportState(XpsImportStateEnum.READY);
    }
  }

}
