package com.talbero.control.portal.optimization.zup;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlTestPurger;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.config.ZupTestConfigProvider;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.portal.api.ilog.IlogUtil;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base test case for Zone Use Planner, starts hibernate and sets up the user context for yard 1111.
 */
public class BaseZoneUsePlannerTestCase extends BaseControlTestCase {

  /**
   * Runs for every test case instance. The yard gkey is read while the session opened by
   * startHibernateAtYard1111 is still open, and that session is closed before setup continues.
   */
  public BaseZoneUsePlannerTestCase(@NotNull String inS) {
    super(inS);

    LOGGER.setLevel(Level.INFO);

    // establish the zup test harness user context
    startHibernateAtYard1111();
    setZupUserContext(getYrd1111().getYrdGkey());
    endHibernate();

    // setup the test case
    try {
      // Any setup failure is logged and rethrown unchecked, so constructing the test case fails.
      oneTimeSetup();
    } catch (Exception e) {
      LOGGER.error("thrown from oneTimeSetup()", e);
      throw new RuntimeException(e);
    }
  }

  protected final void oneTimeSetup() throws Exception {
    // compareAndSet makes the solution loading and the Ilog init run once per loaded class, across
    // instances and threads. If either call throws, the flag stays true and later instances skip
    // the setup.
    if (SETUP_FLAG.compareAndSet(false, true)) {
      LOGGER.info("entering one time setup");
      OptimizationTestUtils.loadSystemProvidedProblemSolutions();
      IlogUtil.initIlogLibrary();
    }
  }

  @Override
  protected void setUp() throws Exception {
    // Steps run in this order: superclass setup, verbose logging, switching the yard to the bin
    // model from getBinModelCode, and then purging the test data with the zup user context.
    super.setUp();
    ZoneUsePlannerTestUtils.setLogsMoreVerbose();

    // change the yard configuration to the Zone Use bin model
    changeModelForYard1111(getBinModelCode());

    // purge the test data
    new ControlTestPurger().doPurge(getZupUserContext());
  }

  @Override
  protected void tearDown() throws Exception {
    // Logging goes back to less verbose before the superclass teardown.
    ZoneUsePlannerTestUtils.setLogsLessVerbose();
    super.tearDown();
  }

  // -------------------------------------------------------------------------
  // config provider overrides
  // -------------------------------------------------------------------------


  /**
   * Wraps the default config provider in a test config provider writing its output below build/testresults.
   * 
   * @return the test config provider
   */
  protected ZupTestConfigProvider getConfigProvider() {
    // Builds a new wrapped provider on every call. Output goes to build/testresults/ followed by
    // the current test name.
    IZupConfigurationProvider configProvider = ZoneUsePlannerTestUtils.getDefaultConfigurationProvider();
    ZupTestConfigProvider testConfigProvider = new ZupTestConfigProvider(configProvider);
    String outputPath = "build/testresults/" + getTestName();
    testConfigProvider.setOutputPath(outputPath);
    return testConfigProvider;
  }

  // -------------------------------------------------------------------------
  // test methods
  // -------------------------------------------------------------------------

  /**
   * Runs the zone use planner with the test config provider for the user context of this test case.
   */
  protected ZoneUsePlannerTestResults runZoneUsePlanner() throws Exception {
    UserContext userContext = getZupUserContext();
    ZoneUsePlannerSolveContext solveContext = createSolveContext(getConfigProvider());
    return ZoneUsePlannerTestUtils.runZoneUsePlanner(userContext, solveContext);
  }

  protected ZoneUsePlannerSolveContext createSolveContext(IZupConfigurationProvider inConfigProvider) {
    ZoneUsePlannerSolveContext solveContext = new ZoneUsePlannerSolveContext();
    solveContext.setConfigProviderOverride(inConfigProvider);
    return solveContext;
  }

  /**
   * Writes the spreadsheet model to the database, runs the ASC scheduler on this thread, then runs
   * the planner through the problem solver client and requires a successful result.
   */
  public void testRunZoneUsePlanner() throws Exception {

    // write the model out to the database
    String filepath = "testdata/ascdata/grandmodel/AscgmScenarioOneSaTestSuite.data.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
        "testdata/ascdata/grandmodel/AscgmScenarioOneSaTestSuite.data.xlsx");
    BaseAscDataTestCase testCase = new BaseAscDataTestCase("");
    Serializable blockGkey = testCase.writeModelToDatabase(excelModel);


    // start ASC in this thread
    AscTestUtils.runAscgmScheduler(getZupUserContext(), new AscSchedulerSolveContext(blockGkey));


    UserContext userContext = getZupUserContext();
    ZoneUsePlannerSolveContext solveContext = createSolveContext(getConfigProvider());
    ZoneUsePlannerCallable callable = new ZoneUsePlannerCallable(userContext, solveContext);
    // Blocks until the solve completes, and throws if it took more than 120 seconds.
    ZoneUsePlannerTestResults results = callable.call();

    results.assertSuccess();

  }

  // -------------------------------------------------------------------------
  // test context getters and setters
  // -------------------------------------------------------------------------

  public final void setZupUserContext(Serializable inYardGkey) {
    // Final because the constructor calls it, so a subclass cannot change its behaviour during
    // construction.
    _zupUserContext = getAdminUserContextForYard(inYardGkey);
  }

  public UserContext getZupUserContext() {
    return _zupUserContext;
  }

  // -------------------------------------------------------------------------
  // overrides
  // -------------------------------------------------------------------------

  public String getBinModelCode() {
    // Subclasses can override this to run against another bin model. setUp applies it to yard
    // 1111.
    return BIN_MODEL_CODE;
  }

  // -------------------------------------------------------------------------
  // member data
  // -------------------------------------------------------------------------

  private UserContext _zupUserContext;

  /**
   * Static, so the flag is shared by every instance of this class and its subclasses.
   */
  private static final AtomicBoolean SETUP_FLAG = new AtomicBoolean();
  // Use a different "base" bin model for all test cases instead of the standard "BIN"
  private static final String BIN_MODEL_CODE = "ZUP";
  private static final Logger LOGGER = Logger.getLogger(BaseZoneUsePlannerTestCase.class);
}
