/*
 * Runs the carmg scheduler as a Callable. call() builds an IProblemSolver from the three path
 * fields and the solve context given to the constructor, runs it, and casts the completion event
 * to an IAscSchedulerSolution. Only when that solution reports that scheduling is required does it
 * go on to the follow-up steps: it writes results to the override output path, logs the results
 * model at debug level, and runs two assertion checks. The solve context is the only state
 * supplied from outside; the resource paths are fixed when the fields are initialized.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.util.AscModelPrintStreamWriter;
import com.talbero.control.portal.optimization.asc.util.CarmgResultsDirectoryWriter;
import com.talbero.control.portal.optimization.carmg.CarmgModelAssertions;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.ilog.LoggerOutputStream;

import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class CarmgSchedulerLightSolver implements Callable<IAscSchedulerSolution> {

  /**
   * Constructor.
   * @param inSolveContext solve context
   */
  public CarmgSchedulerLightSolver(AscSchedulerSolveContext inSolveContext) {
    _solveContext = inSolveContext;
  }

  /**
   * Solve.
   * @return Solution from call.
   * @throws Exception for any error
   */
  @Override
  public IAscSchedulerSolution call() throws Exception {
    UserContextUtils.getSystemUserContext();

    // Data, config and strategy are loaded from the path fields, and the constructor's context is
    // passed through unchanged.
    IProblemSolver problemSolver = IProblemSolver.newBuilder()
                                                 .setProblemType("carmg scheduler light solver")
                                                 .setDataProviderFromPath(_dataProviderPath)
                                                 .setConfigProviderFromPath(_configProviderPath)
                                                 .setSolveStrategyFromPath(_strategyPath)
                                                 .setSolveContext(_solveContext)
                                                 .buildProblemSolver();

    ISolveStatusEvent event = problemSolver.call();
    // The cast requires the completion event to be an IAscSchedulerSolution; any other type throws
    // ClassCastException here.
    IAscSchedulerSolution solution = (IAscSchedulerSolution) event.getCompletionEvent();

    // If there is scheduling required, we write results to file, check assertions and print results to logs
    if (solution.isSchedulingRequired()) {
      // The results are written before the assertions run, so the output exists even if a later
      // check throws.
      writeResultsToFile(solution);
      IAscModel resultsModel = solution.getResultsModel();
      printSolutionToLog(resultsModel);
      new CarmgModelAssertions(resultsModel).doAssert();
      // This check needs the calculators from the original snapshot as well as the results model.
      new CarmgResultsAssertions(resultsModel, solution.getOriginalSnapshot().getCalculators()).doAssert();
    }

    return solution;
  }

  /**
   * Results are written only when the context has a config override whose output path is non-null;
   * otherwise nothing is written or logged.
   */
  private void writeResultsToFile(IAscSchedulerSolution inSolution) {
    if (_solveContext.getConfigProviderOverride() != null) {
      String outputPath = _solveContext.getConfigProviderOverride().getOutputPath();
      if (outputPath != null) {
        LOGGER.debug("writing results to " + outputPath);
        new CarmgResultsDirectoryWriter(new File(outputPath), inSolution).writeResults();
      }
    }
  }

  /**
   * print solution to logger at debug level
   * @param inModel carmg model
   */
  protected void printSolutionToLog(IAscModel inModel) {
    // Because of this guard, the stream and writer are never built when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LoggerOutputStream outputStream = new LoggerOutputStream(LOGGER);
      // Try-with-resources closes the PrintStream after writing. Any exception is logged as a
      // warning rather than rethrown, so a printing failure never aborts call().
      try (PrintStream printStream = new PrintStream(outputStream)) {
        new AscModelPrintStreamWriter(inModel).writeTo(printStream);
      } catch (Exception e) {
        LOGGER.warn("while printing solution to logs", e);
      }
    }
  }

  /**
   * These are resource paths handed to the solver builder in call().
   */
  private String _dataProviderPath = "testdata/groovy/asc/id/FastAscDataProvider.groovy";
  private String _strategyPath = "extension/system/asc/carmg/CarmgSchedulerIlogSolveStrategy.groovy";
  private String _configProviderPath = "testdata/groovy/asc/id/FastAscConfigProvider.groovy";
  private final AscSchedulerSolveContext _solveContext;

  private static final String TEST_PROBLEM_TYPE = "TEST_CARMG_SCHEDULER";
  private static final Logger LOGGER = Logger.getLogger(CarmgSchedulerLightSolver.class);

}
