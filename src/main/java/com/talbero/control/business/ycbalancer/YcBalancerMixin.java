package com.talbero.control.business.ycbalancer;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.RequiredFixture;
import com.talbero.argo.testharness.RequiredLogs;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.toolkit.RiseFixture;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.config.YcBalancerTestConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.html2.YcBalancerHtmlBuilder2;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.YcBalancerModelAssertions;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemSetup;
import com.talbero.framework.logger.LoggerControl;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.api.IDataProvider;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.SolveStatusEvent;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.YardFixture;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;

/**
 * A test mixin for running YC Balancer optimization tests.
 */
public interface YcBalancerMixin extends LiveDataCacheMixin {
  /**
   * The path of the YC Balancer data provider in the default class path.
   */
  String YC_BALANCER_DATA_PROVIDER_PATH = "extension/system/ycbalancer/YcBalancerDefaultDataProvider.groovy";

  /**
   * The path of YC Balancer solve strategy in the default class path.
   */
  String YC_BALANCER_SOLVE_STRATEGY_PATH = "extension/system/ycbalancer/YcBalancerDefaultSolveStrategy.groovy";

  /**
   * The path of the YC Balancer status handler in the default class path.
   */
  String YC_BALANCER_STATUS_HANDLER_PATH = "extension/system/ycbalancer/YcBalancerDefaultStatusHandler.groovy";

  /**
   * The path of the YC Balancer config provider in the default class path.
   */
  String YC_BALANCER_CONFIG_PROVIDER_PATH = "extension/system/ycbalancer/YcBalancerDefaultConfigProvider.groovy";


  // --------------------------------------------------------------------------
  // Fixtures and Logging
  // --------------------------------------------------------------------------

  @RequiredFixture
  static TestFixture requireYardFixture() {
    // Returned through @RequiredFixture, so every test class using this mixin gets the yard and
    // rise fixtures without declaring them itself.
    return YardFixture.INSTANCE;
  }

  @RequiredFixture
  static TestFixture requireRiseFixture() {
    return RiseFixture.INSTANCE;
  }

  @RequiredLogs
  static void configureLogs(LoggerControl inLogger) {
    // DEBUG for the balancer packages and the rise search engine, so a failing test leaves the
    // search trace in its log.
    inLogger.setLevel("com.talbero.control.business.ycbalancer", Level.DEBUG);
    inLogger.setLevel("com.talbero.control.portal.optimization.ycbalancer", Level.DEBUG);
    inLogger.setLevel("com.talbero.optimization.rise.search.engine", Level.DEBUG);
  }


  // --------------------------------------------------------------------------
  // Config Provider
  // --------------------------------------------------------------------------


  /**
   * Loads the system config provider and wraps it in a test config provider.
   */
  static YcBalancerTestConfigProvider getConfigProviderForSystem() {
    // Fails with ClassCastException if the groovy script does not produce an
    // IYcBalancerConfigProvider.
    IYcBalancerConfigProvider provider =
        (IYcBalancerConfigProvider) RtgTestUtils.loadGroovy(YC_BALANCER_CONFIG_PROVIDER_PATH);
    return new YcBalancerTestConfigProvider(provider);
  }

  /**
   * Gets the config provider used by the tests.
   */
  static YcBalancerTestConfigProvider getConfigProviderForTests() {
    // Tests currently use the system config unchanged; a change here reaches every test that uses
    // the no-argument runners.
    return getConfigProviderForSystem();
  }


  // --------------------------------------------------------------------------
  // Problem Building
  // --------------------------------------------------------------------------


  /**
   * Builds something we can use to model YC Balancer optimization problems.
   */
  static IProblemSolverBuilder buildYcBalancerProblem() {
    // Sets a plain BaseSolveContext. buildYcBalancer below sets none, and runYcBalancer supplies a
    // YcBalancerSolveContext instead.
    return IProblemSolver.newBuilder()
        .setProblemType("yc_balancer")
        .setSolveContext(new BaseSolveContext())
        .setDataProviderFromPath(YC_BALANCER_DATA_PROVIDER_PATH)
        .setSolveStrategyFromPath(YC_BALANCER_SOLVE_STRATEGY_PATH)
        .setStatusHandlerFromPath(YC_BALANCER_STATUS_HANDLER_PATH);
  }

  /**
   * Creates an IYcBalancerModel object for testing, using the test
   * IYcBalancerConfigProvider. If you need to specify your own config provider, use
   * {@link #runYcBalancerDataProvider(IYcBalancerConfigProvider)}.
   */
  default IYcBalancerModel runYcBalancerDataProvider() {
    return runYcBalancerDataProvider(getConfigProviderForTests());
  }

  /**
   * Creates an IYcBalancerModel object for testing, using the given
   * IYcBalancerConfigProvider.
   */
  default IYcBalancerModel runYcBalancerDataProvider(IYcBalancerConfigProvider inConfigProvider) {
    // Invalidate before rebuilding, so the data provider sees yard data the test wrote since the
    // last rebuild rather than a stale cache.
    invalidateLiveDataCache();
    rebuildLiveDataCache();

    IProblemSolver problemSolver = buildYcBalancerProblem()
        .setUserContext(harness().getUserForYard())
        .setConfigProvider(inConfigProvider)
        .buildProblemSolver();

    // create and run data provider
    problemSolver.callDataProvider();
    // Only valid after callDataProvider. The cast requires the groovy data provider to implement
    // IYcBalancerDataProvider.
    IYcBalancerDataProvider dataProvider = (IYcBalancerDataProvider) problemSolver.getDataProvider();
    // A model that breaks its assertions fails the test here, before any solve runs.
    return assertModel(dataProvider.getModel());
  }


  /**
   * Turns collected model violations into an AssertionError so they surface as a test failure.
   * Returns the same model so calls can be chained.
   */
  static IYcBalancerModel assertModel(IYcBalancerModel inModel) {
    try {
      new YcBalancerModelAssertions(inModel).doAssert();
      return inModel;
    }
    catch (AssertionCollectorException e) {
      throw new AssertionError(e);
    }
  }


  /**
   * Returns a problem solver builder. This is needed by some tests where we want to build the
   * problem without invoking all of its components (such as the data provider).
   */
  default IProblemSolverBuilder buildYcBalancer() {
    // Unlike buildYcBalancerProblem this sets no solve context; runYcBalancer adds a
    // YcBalancerSolveContext.
    return IProblemSolver.newBuilder()
        .setProblemType("yc_balancer")
        .setDataProviderFromPath(YC_BALANCER_DATA_PROVIDER_PATH)
        .setSolveStrategyFromPath(YC_BALANCER_SOLVE_STRATEGY_PATH)
        .setStatusHandlerFromPath(YC_BALANCER_STATUS_HANDLER_PATH);
  }

  /**
   * Runs the YC balancer with the default configuration provider.
   */
  default YcBalancerOutput runYcBalancer() {
    return runYcBalancer(getConfigProviderForTests());
  }

  /**
   * Runs the YC balancer with the given config provider and returns its output.
   */
  default YcBalancerOutput runYcBalancer(IYcBalancerConfigProvider inConfigProvider) {
    // Same cache reset as in runYcBalancerDataProvider, so the full solve runs on current yard
    // data.
    invalidateLiveDataCache();
    rebuildLiveDataCache();

    IProblemSolverClient client = buildYcBalancer()
        .setConfigProvider(inConfigProvider)
        .setUserContext(harness().getUserForYard())
        .setSolveContext(new YcBalancerSolveContext())
        .buildClientAndStart();

    // Blocks until the solve completes. Guava rethrows a failed future as
    // UncheckedExecutionException, so an exception inside the solve surfaces here rather than as a
    // status.
    ISolveStatusEvent solveStatusEvent = (ISolveStatusEvent) Futures.getUnchecked(client);
    // Constructing the output asserts the model when the status is success.
    return new YcBalancerOutput(solveStatusEvent);
  }

  /**
   * Runs the YC balancer from a model builder.
   */
  default YcBalancerOutput runYcBalancerSolveStrategy(YcBalancerModelBuilder inModel) {
    // prepare the model
    createYcBalancerProblemData(inModel);

    // create support classes
    IDataProvider dataProvider = (IDataProvider) GroovyHelper
        .create(YC_BALANCER_DATA_PROVIDER_PATH)
        .as(IDataProvider.class);

    // The concrete type is needed to set _model directly and to call runOptimization.
    // createYcBalancerProblemData above completes and asserts inModel in place; its returned
    // problem data is not used here.
    BaseYcBalancerSolveStrategy solveStrategy = (BaseYcBalancerSolveStrategy) GroovyHelper
        .create(YC_BALANCER_SOLVE_STRATEGY_PATH)
        .as(BaseYcBalancerSolveStrategy.class);

    // config solve strategy
    YcBalancerTestConfigProvider configProvider = getConfigProviderForTests();

    // create a problem solver and wire up the components
    IProblemSolver problemSolver = IProblemSolver.newBuilder(dataProvider, solveStrategy, configProvider)
        .buildProblemSolver();

    // Wiring comes first, then _model is replaced with the builder, so the strategy optimizes the
    // hand-built model. The data provider is never called on this path.
    problemSolver.wireComponents();
    solveStrategy._model = inModel;

    // run optimization
    YcBalancerCompletionEvent completionEvent = solveStrategy.runOptimization();

    // build a response
    ISolveStatusEvent solveStatusEvent = new SolveStatusEvent(
        MessageCollectorFactory.createMessageCollector(),
        ISolveStatusEvent.SolveStatusCode.SUCCESS,
        completionEvent);

    // The status is always SUCCESS here, so the output always runs model assertions on the
    // optimized builder.
    return new YcBalancerOutput(solveStatusEvent);
  }

  /**
   * Runs the search directly, using the model from the shell's problem data.
   */
  default SearchResult runSearch(RiseTestShell inShell) {
    // create support classes
    IDataProvider dataProvider = (IDataProvider) GroovyHelper
        .create(YC_BALANCER_DATA_PROVIDER_PATH)
        .as(IDataProvider.class);

    BaseYcBalancerSolveStrategy solveStrategy = (BaseYcBalancerSolveStrategy) GroovyHelper
        .create(YC_BALANCER_SOLVE_STRATEGY_PATH)
        .as(BaseYcBalancerSolveStrategy.class);

    // config solve strategy
    YcBalancerTestConfigProvider configProvider = getConfigProviderForTests();

    // create a problem solver and wire up the components
    IProblemSolver problemSolver = IProblemSolver.newBuilder(dataProvider, solveStrategy, configProvider)
        .buildProblemSolver();

    // Same wiring-then-model order as runYcBalancerSolveStrategy. The model is taken from the
    // shell, so the search and the shell share one model.
    problemSolver.wireComponents();
    YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.getProblemData();
    solveStrategy._model = problemData.getModel();

    // run search
    try {
      return solveStrategy.runSearch(inShell);
    }

    catch (ExecutionException | TimeoutException | InterruptedException e) {
      // Checked search failures are rethrown unchecked so callers need no throws clause; the
      // original stays as the cause.
      throw new RuntimeException(e);
    }
  }


  /**
   * Creates a rise shell from a YC Balancer problem.
   */
  default RiseTestShell createYcBalancerShell(YcBalancerModelBuilder inModel) {
    // The builder is completed and asserted before the shell is built.
    return createYcBalancerShell(createYcBalancerProblemData(inModel));
  }

  /**
   * Creates a rise shell from a YC Balancer problem.
   */
  default RiseTestShell createYcBalancerShell(YcBalancerProblemData inProblemData) {
    YcBalancerProblemSetup setup = new YcBalancerProblemSetup(inProblemData);
    return new RiseTestShell(setup).withAllChecksEnabled();
  }

  /**
   * Completes the model builder and creates problem data from it.
   */
  default YcBalancerProblemData createYcBalancerProblemData(YcBalancerModelBuilder inModel) {
    // Order matters: coverage functions create the balancer blocks, setIndices then numbers the
    // cranes and those blocks, and lanes are added before the model is asserted.
    inModel.generateBasicCoverageFunctions();
    inModel.setIndices();
    inModel.addLanesToModel();
    assertModel(inModel);

    return new YcBalancerProblemData(inModel);
  }

  /**
   * Writes the HTML from a shell to build/testresults.
   */
  default File writeHtmlFile(RiseTestShell inShell) {
    YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.getProblemData();
    IYcBalancerModel model = problemData.getModel();
    // Both solutions must already be filled in, for example by a search; otherwise a
    // NullPointerException with these messages is thrown.
    Preconditions.checkNotNull(model.getBaselineSolution(), "baselineSolution cannot be null");
    Preconditions.checkNotNull(model.getRecommendedSolution(), "recommendedSolution cannot be null");

    String filename = BaseN4Test.getTestName() + ".html";
    // Relative to the working directory. The file name comes from the current test name, so each
    // test writes its own file and a rerun reuses the same name.
    File outputDir = new File("build/testresults");
    File targetFile = new File(outputDir, filename);
    try {
      new YcBalancerHtmlBuilder2(inShell).write(targetFile);
    }

    catch (IOException e) {
      throw new UncheckedIOException(e);
    }


    return targetFile;
  }
}
