/*
 * Runs the light ASC scheduler as a Callable. It builds an IProblemSolver from three fixed Groovy
 * script paths and the supplied solve context, runs it, and casts the completion event to a
 * scheduler solution. When that solution reports that scheduling was required, it writes the
 * results to the configured output directory, dumps the results model to the debug log, and runs
 * the model and results assertions, any of which may throw. Otherwise the solution is returned
 * without these checks.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.control.portal.optimization.asc.id.AscidResultsAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.util.AscModelPrintStreamWriter;
import com.talbero.control.portal.optimization.asc.util.AscidResultsDirectoryWriter;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.ilog.LoggerOutputStream;

import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class AscidSchedulerLightSolver implements Callable<IAscSchedulerSolution> {

	public AscidSchedulerLightSolver(AscSchedulerSolveContext inSolveContext) {
		_solveContext = inSolveContext;
	}

	@Override
	public IAscSchedulerSolution call() throws Exception {
		// The data, config and strategy providers all come from the path fields, so every instance
		// solves with the same scripts and only the solve context differs.
		IProblemSolver solver = IProblemSolver.newBuilder()
				.setDataProviderFromPath(_dataProviderPath)
				.setConfigProviderFromPath(_configProviderPath)
				.setSolveStrategyFromPath(_strategyPath)
				.setSolveContext(_solveContext)
				.setProblemType("light asc scheduler")
				.buildProblemSolver();
		ISolveStatusEvent event = solver.call();
		// The cast assumes the strategy completes with an IAscSchedulerSolution; any other event
		// type makes call() throw ClassCastException.
		IAscSchedulerSolution solution = (IAscSchedulerSolution) event.getCompletionEvent();
		// When no scheduling was required, nothing is written, logged or asserted.
		if (solution.isSchedulingRequired()) {
			writeResultsToFile(solution);
			IAscModel resultsModel = solution.getResultsModel();
			printSolutionToLog(resultsModel);
			new AscModelAssertions(resultsModel).doAssert();
			// The results assertions get the calculators from the original snapshot, not from the
			// results model.
			new AscidResultsAssertions(resultsModel, solution.getOriginalSnapshot().getCalculators()).doAssert();
		}
		return solution;
	}

	private void writeResultsToFile(IAscSchedulerSolution inSolution) {
		// Results are written only when the context carries a config provider override whose
		// output path is non-null; in every other case this method does nothing.
		if (_solveContext.getConfigProviderOverride() != null) {
			String outputPath = _solveContext.getConfigProviderOverride().getOutputPath();
			if (outputPath != null) {
				LOGGER.debug("writing results to " + outputPath);
				new AscidResultsDirectoryWriter(new File(outputPath), inSolution).writeResults();
			}
		}
	}

	protected void printSolutionToLog(IAscModel inModel) {
		// The model is formatted only at debug level, so no printing work is done otherwise.
		if (LOGGER.isDebugEnabled()) {
			LoggerOutputStream outputStream = new LoggerOutputStream(LOGGER);
			// try-with-resources closes the print stream, and any exception while writing is
			// logged as a warning and swallowed, so a printing failure never fails the solve.
			try (PrintStream printStream = new PrintStream(outputStream)) {
				new AscModelPrintStreamWriter(inModel).writeTo(printStream);

			} catch (Exception e) {
				LOGGER.warn("while printing solution to logs",e);
			}
		}
	}

	/**
	 * Default script locations handed to the solver builder on every call.
	 */
	private String _dataProviderPath = "testdata/groovy/asc/id/FastAscDataProvider.groovy";
	private String _strategyPath = "extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy";
	private String _configProviderPath = "testdata/groovy/asc/id/FastAscConfigProvider.groovy";

	private final AscSchedulerSolveContext _solveContext;
	private static final String TEST_PROBLEM_TYPE = "TEST_ASCIDR_SCHEDULER";
	private static final Logger LOGGER = Logger.getLogger(AscidSchedulerLightSolver.class);

}
