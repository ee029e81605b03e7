/*
 * Runs an automation simulation from a prepared world model and checks its end-of-run metrics.
 * setUp loads the libraries that CplexTestUtil provides, only once because of a static flag, and
 * starts a CodeTimer that tearDown reports on again, so tearDown relies on setUp having run.
 * runSimulationWithModel gives one interval to each scheduler configuration the model holds and
 * registers a repeating event for each of those schedulers, plus QC and OTR. It then starts the
 * run, compares the metrics with the unit count and writes a report file.
 * restoreAutomationSimulation instead rebuilds a simulation from a saved file and time, runs it
 * and logs its full report.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAgvSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAshSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimCarmgSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimUtrSchedulerConfiguration;
import com.talbero.control.simulation.mule.SimulationMuleHelper;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AutomationSimulationTestCase extends BaseTestCase {

	protected static final Logger LOGGER = Logger.getLogger(AutomationSimulationTestCase.class);

	/**
	 * Static, so the library load in setUp happens for the first test only and is skipped for all
	 * later tests while this class stays loaded.
	 */
	private static boolean _testEnvInitialized;

	/**
	 * Created anew in each setUp; tearDown reports on it, so it is null if tearDown runs without a
	 * prior setUp.
	 */
	private CodeTimer _ct;

	public AutomationSimulationTestCase(String inS) {
		super(inS);
	}

	@Override
	public void setUp() {
		_ct = new CodeTimer(LOGGER, Level.INFO);
		_ct.report("Test Starts");

		if (!_testEnvInitialized) {

			CplexTestUtil.loadNeededLibraries();

			_testEnvInitialized = true;
		}
	}

	@Override
	public void tearDown() {
		_ct.report("Test Ends");
	}

	/**
	 * Uses an interval of 60 and an end of 2000, in whatever time unit the simulation uses.
	 */
	protected String runSimulationWithModel(final String inSimulationName, final AutomationWorldModel inWorldModel) {
		return runSimulationWithModel(inSimulationName, inWorldModel, 60, 2000);
	}

	/**
	 * inInterval goes both into each present scheduler configuration and into the spacing of its
	 * repeating event, and inEnd is passed as the end of every repeating event; a model with no
	 * ASC, AGV, ASH, CARMG or UTR configuration still gets the QC and OTR events.
	 */
	protected String runSimulationWithModel(final String inSimulationName, AutomationWorldModel inWorldModel, final int inInterval, int inEnd) {
		String report = "";
		String exception = "";

		// Set all the scheduler intervals to the required interval

		SimAscSchedulerConfiguration ascConfig = (SimAscSchedulerConfiguration) inWorldModel.getConfig("ASC_CFG");
		// A null config means the model has nothing under that key; the same null check later
		// decides whether that scheduler's event is registered, so an interval and an event always
		// go together.
		if (ascConfig != null) {
			ascConfig.setSchedulerRunInterval(inInterval);
		}

		SimAgvSchedulerConfiguration agvConfig = (SimAgvSchedulerConfiguration) inWorldModel.getConfig("AGV_CFG");
		if (agvConfig != null) {
			agvConfig.setSchedulerRunInterval(inInterval);
		}

		SimAshSchedulerConfiguration ashConfig = (SimAshSchedulerConfiguration) inWorldModel.getConfig("ASH_CFG");
		if (ashConfig != null) {
			ashConfig.setSchedulerRunInterval(inInterval);
		}

		SimCarmgSchedulerConfiguration carmgConfig = (SimCarmgSchedulerConfiguration) inWorldModel.getConfig("CARMG_CFG");
		if (carmgConfig != null) {
			carmgConfig.setSchedulerRunInterval(inInterval);
		}

		SimUtrSchedulerConfiguration utrConfig = (SimUtrSchedulerConfiguration) inWorldModel.getConfig("UTR_CFG");
		if (utrConfig != null) {
			utrConfig.setSchedulerRunInterval(inInterval);
		}

		AutomationSimulation controller = new AutomationSimulation(inSimulationName, inWorldModel);
		try {

			controller.setSimulationLogger(LOGGER);
			controller.setSchedulerRunInterval(inInterval);
			if (ascConfig != null) {
				controller.scheduleRepeatingEvent(new SimulationEvent(1L, "ASC_RUN_SCHEDULER"), inInterval, inEnd);
			}
			if (agvConfig != null) {
				controller.scheduleRepeatingEvent(new SimulationEvent(0L, "AGV_RUN_SCHEDULER"), inInterval, inEnd);
			}
			if (ashConfig != null) {
				controller.scheduleRepeatingEvent(new SimulationEvent(0L, "ASH_RUN_SCHEDULER"), inInterval, inEnd);
			}
			if (carmgConfig != null) {
				controller.scheduleRepeatingEvent(new SimulationEvent(1L, "CARMG_RUN_SCHEDULER"), inInterval, inEnd);
			}
			if (utrConfig != null) {
				controller.scheduleRepeatingEvent(new SimulationEvent(0L, "UTR_RUN_SCHEDULER"), inInterval, inEnd);
			}

			// Registered for every model, unlike the five config-gated schedulers above.
			controller.scheduleRepeatingEvent(new SimulationEvent(0L, "QC_RUN_SCHEDULER"), inInterval, inEnd);
			controller.scheduleRepeatingEvent(new SimulationEvent(0L,"OTR_RUN_SCHEDULER"), inInterval, inEnd);

			// SIM_START is scheduled after all repeating events are registered, and get() is
			// called on the result of run() before the metric checks, so the checks read the state
			// after that call returns.
			controller.scheduleEvent(new SimulationEvent(0L, "SIM_START"));
			controller.run().get();




			// Here we should retrieve the metrics and check the gross properties
			// Currently if solve simulation units successfully then we assume all workQueue orders were used
			final int numUnits = inWorldModel.getUnits().size();
			final Collection<ISimulationMetrics> simulationMetrics = controller.getAllMetrics();
			// Example: with 40 units, a non-OTR metric of 38 makes assertEquals throw with the
			// metric type name as its message; that throw is caught below like any other failure.
			for (ISimulationMetrics metric : simulationMetrics) {
				// OTR metrics are not checked against the unit count
				if (metric.getType().name().startsWith("OTR")){
					continue;
				}
				assertEquals(metric.getType().name(), numUnits, metric.getValue());
			}

		} catch (Throwable ex) {
			// getMessage can be null, so toString is used in that case; this keeps the string
			// non-empty whenever something was thrown, which the isEmpty test further down relies
			// on.
			exception = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			LOGGER.error(exception, ex);
		} finally {
			// Written whether the run passed or failed.
			SimulationTestUtils.reportToFile(controller, "");
		}

		// Release references between test cases in this suite
		inWorldModel = null;
		controller = null;

		if (!exception.isEmpty()) {
			// When solving remotely, failures, metric mismatches included, are only logged and the
			// test is not failed.
			if (!SimulationMuleHelper.getInstance().isSolveRemotely()) {
				fail(exception);
			}
		}

		return report;
	}

	/**
	 * Failures here are logged and never passed to fail, so a caller learns of them only from the
	 * log and the returned report.
	 */
	protected String restoreAutomationSimulation(final String inSimulationName, final String inFilePath, final long inTime) {

		String exception = "";
		String report = "";
		// Built without a name or model; the name is set and the state is loaded from inFilePath
		// at inTime before run is called.
		AutomationSimulation controller = new AutomationSimulation();

		try {
			controller.setSimulationName(inSimulationName);
			controller.restore(inFilePath, inTime);
			controller.run().get();

		} catch (Throwable ex) {

			exception = ex.getMessage();

			LOGGER.error(exception, ex);

		} finally {
			// report is still empty here, so reportAll is called on every path, including after a
			// failure.
			if (report.isEmpty()) {
				report = controller.reportAll();
			}
			LOGGER.info(report);
		}

		// Release references between test cases in this suite
		controller = null;
		return report;
	}
}
