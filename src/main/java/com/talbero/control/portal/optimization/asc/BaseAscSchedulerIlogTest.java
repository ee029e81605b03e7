/*
 * Base JUnit test for ASC scheduler runs on the CPLEX-backed solver. It loads native libraries
 * once per class and builds a test configuration on top of the fast Groovy config provider, with a
 * short search limit and a per-test output directory. It then runs either the ASCID or the CARMG
 * light solver on a model passed in through the solve context. Further helpers change a model
 * before a run: they add move categories, shuffle the move order, clear worker home waypoints and
 * tag every move with a move kind.
 */
package com.talbero.control.portal.optimization.asc;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.carmg.CarmgSchedulerLightSolver;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.extension.invocation.dynamiccode.groovy.DefaultGroovyScriptParser;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

public class BaseAscSchedulerIlogTest extends TestCase {

	static {
		// The static initializer runs once when the class loads, before any test, so the libraries
		// are present for every subclass.
		CplexTestUtil.loadNeededLibraries();
	}

	protected String getTestName() {
		// For example "MyTest.testFoo"; this keeps the output directories of different tests
		// apart.
		return getClass().getSimpleName() + "." + getName();
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Raising the solver's logger to DEBUG makes its printSolutionToLog actually write the
		// results model.
		Logger.getLogger(AscidSchedulerLightSolver.class).setLevel(Level.DEBUG);
	}

	/**
	 * Each call parses the Groovy config again through getDefaultConfigProvider and wraps a fresh
	 * instance, so changes one caller makes to the returned provider don't reach the next call.
	 */
	protected AscTestConfigurationProvider getAscidConfigProvider() throws Exception {
		IAscConfigurationProvider baseProvider = getDefaultConfigProvider();
		AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(baseProvider);

		// Sets a search time limit of 15, a single search worker thread, and turns off time-based
		// constraints in the move precedence calculator.
		configProvider.setSearchEngineTimeLimit(15);
		configProvider.setSearchEngineNumWorkerThreads(1);
		configProvider.findCalculator(AscMovePrecedenceTree.class).setTimeBasedConstraintsEnabled(false);
		// Gives each test its own directory, such as build/testresults/MyTest.testFoo.
		String outputPath = "build/testresults/" + getTestName();
		configProvider.setOutputPath(outputPath, true);

		return configProvider;
	}

	protected IAscConfigurationProvider getDefaultConfigProvider() throws Exception {
		Resource resource = ResourceUtils.loadResource("testdata/groovy/asc/id/FastAscConfigProvider.groovy");
		final String resourceName = resource.getFilename();
		// The script is compiled and a new instance is created from it; try-with-resources closes
		// the stream, and a script that yields anything other than an IAscConfigurationProvider
		// makes the cast throw.
		try (final InputStream is = resource.getInputStream()) {
			return (IAscConfigurationProvider) new DefaultGroovyScriptParser()
					.parseGroovy(resourceName, ByteStreams.toByteArray(is)).newInstance();
		}
	}

	protected IAscSchedulerSolution runAscidScheduler(IAscModel inModel) throws Exception {
		return runAscidScheduler(inModel, getAscidConfigProvider());
	}

	protected IAscSchedulerSolution runAscidScheduler(IAscModel inModel, IAscConfigurationProvider inConfigProvider) throws Exception {
		// The model reaches the solver only through the OPTIONAL_SNAPSHOT_PROPERTY context
		// property; the context is created with id 0L.
		AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(0L, inConfigProvider);
		solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", inModel);
		return new AscidSchedulerLightSolver(solveContext).call();
	}

	protected IAscSchedulerSolution runCarmgScheduler(IAscModel inModel) throws Exception {
		return runCarmgScheduler(inModel, getAscidConfigProvider());
	}

	protected IAscSchedulerSolution runCarmgScheduler(IAscModel inModel, IAscConfigurationProvider inConfigProvider) throws Exception {
		AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(0L, inConfigProvider);
		// The home waypoints are cleared on the caller's own model, in place, before the CARMG
		// solver gets it.
		solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", clearHomeWaypoints(inModel));
		return new CarmgSchedulerLightSolver(solveContext).call();
	}

	protected IAscModel readExcelModel(String inPath) {
		return AscTestUtils.readImminentDispatchModel(inPath);
	}

	protected IAscMoveCategory addCategory(IAscModel inModel, String inName, CheInstructionTypeEnum inEnum) {
		IAscMoveCategory category = new BasicAscMoveCategory(inName);
		category.setOptionalProperty("CHE_INSTRUCTION_TYPE_ENUM", inEnum);

		inModel.getMoveCategories().add(category);
		return category;
	}

	/**
	 * The same model is reordered in place and returned. Collections.shuffle uses its default
	 * random source, so the order can differ from run to run.
	 */
	protected IAscModel shuffleMoves(IAscModel inModel) {
		List<IAscMove> moves = Lists.newArrayList(inModel.getMoves());
		inModel.getMoves().clear();
		Collections.shuffle(moves);
		inModel.getMoves().addAll(moves);

		return inModel;
	}

	/**
	 * The model is changed in place: every worker loses its home waypoint.
	 */
	protected IAscModel clearHomeWaypoints(IAscModel inModel) {
		for (IAscWorker w : inModel.getWorkers()) {
			w.getMutator().setHomeWaypoint(null);
		}
		return inModel;
	}

	/**
	 * Every move in the model receives the same move kind.
	 */
	protected void setWiMoveKind(IAscModel inExcelModel, WiMoveKindEnum inMoveKind) {
		for (IAscMove iMove : inExcelModel.getMoves()) {
			iMove.getMutator().setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", inMoveKind);
		}
	}

}
