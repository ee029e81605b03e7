/*
 * Base class for JUnit 4 automation simulation tests. Once per class it loads the solver native
 * libraries and sets the simulation package to debug logging. Before each test it stamps a fresh
 * start time and timer, and after each test it reports the timer. runSimulationWithModel puts the
 * scheduler intervals into the model's configs, builds an AutomationSimulation, and schedules a
 * start event and the repeating scheduler events. It runs to completion, writes a report, then
 * logs leftover work and assignments and returns the metrics keyed by type name.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAgvSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAshSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.mule.SimulationMuleHelper;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;

public abstract class AutoSimBetaBaseTestCase {

	@BeforeClass
	public static void setUp() {
		// load the solver libraries
		CplexTestUtil.loadNeededLibraries();

		Logger.getLogger("com.talbero.control.simulation").setLevel(Level.DEBUG);
	}

	@Before
	public void setUpBeforeTest() {
		// Replaces any start time set earlier, so setSimulationStartTime only counts when it is
		// called inside the test body.
		this._simulationStartTime = new Date();
		_ct = new CodeTimer(LOGGER, Level.DEBUG);
	}

	@After
	public void tearDownAfterTest() {
		_ct.report("Test completed");
	}

	protected Map<String, ISimulationMetrics> runSimulationWithModel(String inSimulationName,
			AutomationWorldModel inWorldModel) {
		// Uses the defaults: AHT interval 90, ASC interval 180, end 2000.
		return runSimulationWithModel(inSimulationName, inWorldModel, RUN_AHT_INTERVAL,
				RUN_ASC_INTERVAL, RUN_END);
	}

	protected Map<String, ISimulationMetrics> runSimulationWithModel(String inSimulationName,
			AutomationWorldModel inWorldModel, int inAhtInterval, int inAscInterval, int inEnd) {
		String exception = "";

		// ASC_CFG is not null-checked, unlike AGV and ASH. A model without it throws a
		// NullPointerException on the next line.
		SimAscSchedulerConfiguration ascConfig = (SimAscSchedulerConfiguration) inWorldModel
				.getConfig("ASC_CFG");
		// inAscInterval is used only here. Every repeating event below is timed from
		// inAhtInterval.
		ascConfig.setSchedulerRunInterval(inAscInterval);

		SimAgvSchedulerConfiguration agvConfig = (SimAgvSchedulerConfiguration) inWorldModel
				.getConfig("AGV_CFG");
		// AGV and ASH configs are optional. Their scheduler events are added only when the config
		// exists.
		if (agvConfig != null) {
			agvConfig.setSchedulerRunInterval(inAhtInterval);
		}

		SimAshSchedulerConfiguration ashConfig = (SimAshSchedulerConfiguration) inWorldModel
				.getConfig("ASH_CFG");
		if (ashConfig != null) {
			ashConfig.setSchedulerRunInterval(inAhtInterval);
		}

		// Created outside the try so the finally block can still write its report when run fails.
		AutomationSimulation controller = new AutomationSimulation(inSimulationName, inWorldModel);
		try {
			controller.setSimulationStartTime(_simulationStartTime);
			controller.setBackupInterval(3600L);
			controller.setSimulationLogger(LOGGER);

			controller.scheduleEvent(new SimulationEvent(0L, "SIM_START"));

			// The first event values stagger the schedulers: ASC long-term at 1, AGV or ASH at 3,
			// ASC at 7, QC at inAhtInterval and ZUP at inAhtInterval + 4. With the default 90, QC
			// and ZUP start at 90 and 94. QC repeats every 90 and ZUP every 270, until 2000.
			controller.scheduleRepeatingEvent(new SimulationEvent(inAhtInterval,
					"QC_RUN_SCHEDULER"), inAhtInterval, inEnd);
			controller.scheduleRepeatingEvent(new SimulationEvent(1L,
					"ASC_RUN_LT_SCHEDULER"), inAhtInterval * 3, inEnd);
			controller.scheduleRepeatingEvent(new SimulationEvent(inAhtInterval + 4,
					"ZUP_RUN_SCHEDULER"), inAhtInterval * 3, inEnd);
			if (agvConfig != null) {
				controller.scheduleRepeatingEvent(new SimulationEvent(3L,
						"AGV_RUN_SCHEDULER"), inAhtInterval, inEnd);
			}
			if (ashConfig != null) {
				controller.scheduleRepeatingEvent(new SimulationEvent(3L,
						"ASH_RUN_SCHEDULER"), inAhtInterval, inEnd);
			}
			controller.scheduleRepeatingEvent(new SimulationEvent(7L,
					"ASC_RUN_SCHEDULER"), inAhtInterval, inEnd);

			// get() blocks until the run's result is ready, so the metrics and world model read
			// below are final.
			controller.run().get();
		} catch (Throwable ex) {
			// Some throwables have no message, so toString is used as a fallback to keep the
			// failure text from being empty.
			exception = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			LOGGER.error(exception, ex);
		} finally {
			SimulationTestUtils.reportToFile(controller, "");
		}
		// When solving remotely, an exception is logged but does not fail the test, and metrics
		// are still collected.
		if (!exception.isEmpty() && !SimulationMuleHelper.getInstance().isSolveRemotely()) {
			Assert.fail(exception);

		}

		Collection<ISimulationMetrics> simulationMetrics = controller.getAllMetrics();
		List<SimWork> unCompleteWork = new ArrayList();
		// Gathers every plan that each unit's getAllPlans returns.
		for (SimUnit unit : ((AutomationWorldModel) controller.getWorldModel()).getUnits()) {
			unCompleteWork.addAll(unit.getAllPlans());
		}

		List<SimAssignment> unCompletedAssignment = new ArrayList<SimAssignment>();
		List<SimAssignment> completedAssignment = new ArrayList<SimAssignment>();
		for (SimChe che : ((AutomationWorldModel) controller.getWorldModel()).getChes()) {
			unCompletedAssignment.addAll(che.getPendingAssignments());
			completedAssignment.addAll(che.getCompletedAssignments());
		}

		if (!unCompleteWork.isEmpty()) {
			LOGGER.warn("UnCompleted Work Found ");
			LOGGER.warn(unCompleteWork);
		}

		if (!unCompletedAssignment.isEmpty()) {
			LOGGER.warn("UnCompleted Assignment Found ");
			LOGGER.warn(unCompletedAssignment);
		}

		// Completed assignments are logged at warn level too, next to the pending ones.
		if (!completedAssignment.isEmpty()) {
			LOGGER.warn("Completed Assignment Found ");
			LOGGER.warn(completedAssignment);
		}

		// Safe to drop here, since the metrics were already copied into simulationMetrics.
		controller = null;

		Map<String, ISimulationMetrics> metricsMap = new HashMap<String, ISimulationMetrics>();
		for (ISimulationMetrics metric : simulationMetrics) {
			// Keyed by the enum name. If two metrics have the same type, the later one replaces
			// the earlier.
			metricsMap.put(metric.getType().name(), metric);
		}

		return metricsMap;
	}

	protected Date getSimulationStartTime() {
		// Returns a copy, so a caller who changes it leaves the stored start time as it was.
		return new Date(_simulationStartTime.getTime());
	}

	protected void setSimulationStartTime(Date inSimulationStartTime) {
		this._simulationStartTime = new Date(inSimulationStartTime.getTime());
	}

	/**
	 * Reset by setUpBeforeTest before each test, then passed to the controller when
	 * runSimulationWithModel runs.
	 */
	private Date _simulationStartTime = new Date();
	/**
	 * Created before each test and reported after it, so it is null outside a test.
	 */
	protected CodeTimer _ct;

	private static final int RUN_AHT_INTERVAL = 90;
	private static final int RUN_ASC_INTERVAL = 180;
	private static final int RUN_END = 2000;
	private static final Logger LOGGER = Logger.getLogger(AutoSimBetaBaseTestCase.class);

}
