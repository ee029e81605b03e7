/*
 * Builds and runs test simulations through an ISimulationController: the run entry points pick
 * spreadsheet model files and a solver class, the setup helpers read those files into simulation
 * agents and schedule start, end, dispatch and scheduler events, and the start helpers load rule
 * resources and step the controller until it stops or 10000 steps pass. A second group runs an ASC
 * scheduler solve outside the event loop: nextImminentJobs and linkMoveToWorkers cut a model down
 * to its imminent moves, runScheduler creates the solver by reflection, and getCheAssignment
 * copies the solver's order and step times back onto the original model. reportToFile turns agent
 * reports and the event CSV into a workbook, and validateDispatch with calculateMovePurpose
 * decides whether an automated-crane assignment may be dispatched. The only mutable state is the
 * static gkey counter.
 */
package com.talbero.control.simulation;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.BasicAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscExcelBlockFileReader;
import com.talbero.control.portal.optimization.asc.util.AscUnitAndMoveLinker;
import com.talbero.control.portal.optimization.asc.util.AscidResultsDirectoryWriter;
import com.talbero.control.portal.optimization.asc.util.CarmgResultsDirectoryWriter;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.control.simulation.agv.SimAGVAbstractBaseMoveUniverseProcessAgent;
import com.talbero.control.simulation.agv.SimAGVMoveUniverseDatabaseAgent;
import com.talbero.control.simulation.agv.SimAGVMoveUniverseSimpleSpreadsheetProcessAgent;
import com.talbero.control.simulation.agv.SimAGVWorker;
import com.talbero.control.simulation.agv.SimPOW;
import com.talbero.control.simulation.asc.SimAscCancelByEventTypeFilter;
import com.talbero.control.simulation.asc.SimMoveUniverseProcessAgent;
import com.talbero.control.simulation.automation.AutomationSimulation;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.combined.ISchedulerSolver;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.control.simulation.combined.SchedulerSolver;
import com.talbero.control.simulation.combined.SimAscAgvCombinedUtility;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.control.simulation.mule.SimulationMuleHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.ISimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.api.IGraphPathMatrix;
import com.talbero.spatial.business.api.IGraphPathMatrixManager;
import com.talbero.util.excel.ExcelHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated, so every
 * member is reached through the class name.
 */
public class SimulationTestUtils {

	private SimulationTestUtils() {
	}

	/**
	 * Standalone entry point that opens a transaction as the system user, loads the yard whose id
	 * is "RWG" and logs the contents of its "PRIMARY" graph path matrix. The query expects exactly
	 * one matching yard, and the lookup runs inside doInTransaction so the entity is read within
	 * the persistence template's transaction.
	 */
	public static void main(String[] inArgs) {
		PersistenceTemplatePropagationRequired pt = new PersistenceTemplatePropagationRequired(UserContextUtils
                .getSystemUserContext());
		pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				DomainQuery dq = QueryUtils.createDomainQuery("Yard");
				dq.addDqPredicate(PredicateFactory.eq(ArgoField.YRD_ID, "RWG"));
				Yard yard = (Yard) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
				IGraphPathMatrixManager graphPathMatrixManager = (IGraphPathMatrixManager) Roastery.getBean("graphPathMatrixManager");
				final IGraphPathMatrix gpm = graphPathMatrixManager.getGraphPathMatrix(yard.getYrdBinModel(), "PRIMARY");
				gpm.logNetPathMatrixContents();

			}
		});

	}

	/**
	 * Runs an ASC-only simulation over four block models with the light solver, solved remotely,
	 * and returns a text report framed with start time, end time and whole-second duration. The
	 * controller comes from the portal bean "simulationController", so its state belongs to that
	 * bean rather than to this call.
	 */
	public static String runSimulation() {
		Date startTime = new Date();
		String report = "", error = "";
		ISimulationController simController = (ISimulationController) PortalApplicationContext.getBean("simulationController");
		try {
			boolean runRemotely = true;
			String solverClass = SchedulerLightSolver.class.getName();
			SimulationMuleHelper.getInstance().setSolveRemotely(runRemotely);
			final List<String> files = new ArrayList<>();
			files.add(MODEL_M008);
			files.add(MODEL_M009);
			files.add(MODEL_M010);
			files.add(MODEL_M011);
			report = testMultipleBlocks(simController, solverClass, files);
			report = "Combined Simulation starts at " + startTime + "\n" + report;
		} catch (Exception e) {
			// On an exception the message alone is returned; the finally block still runs and
			// rebuilds report, but that value is dropped because this return has already been
			// chosen, so no timing footer is added on this path.
			return e.getMessage();
		} finally {
			// An empty report means testMultipleBlocks never returned, so the controller's own
			// reportAll output is used with the error text in front.
			if (report.isEmpty()) {
				report = error + "\n\nCombined Simulation starts at " + startTime + "\n" + simController.reportAll();
			}
		}
		Date endTime = new Date();
		// Integer division truncates to whole seconds: a 2.9 second run reports 2.
		long duration = (endTime.getTime() - startTime.getTime()) / 1000;
		return report + "\nCombined Simulation ends at " + endTime + "\nTest duration " + duration + " seconds";
	}

	/**
	 * Same flow as runSimulation, but it also loads the small AGV spreadsheet and runs the
	 * combined ASC and AGV simulation. Here an exception's message is kept in error and shown
	 * ahead of the controller report, and the timing footer is still appended.
	 */
	public static String runCombinedSimulation() {
		Date startTime = new Date();
		String report = "", error = "";
		ISimulationController simController = (ISimulationController) PortalApplicationContext.getBean("simulationController");
		try {
			boolean runRemotely = true;
			String solverClass = SchedulerLightSolver.class.getName();
			SimulationMuleHelper.getInstance().setSolveRemotely(runRemotely);
			final List<String> files = new ArrayList<>();
			files.add(MODEL_M008);
			files.add(MODEL_M009);
			files.add(MODEL_M010);
			files.add(MODEL_M011);
			// combinedSimulation shares one snapshot time between the ASC and AGV setup so both
			// read their data against the same clock.
			report = combinedSimulation(simController, solverClass, files, AGV_3C_SMALL);
			report = "Combined Simulation starts at " + startTime + "\n" + report;
		} catch (Exception e) {
			error = e.getMessage();
		} finally {
			if (report.isEmpty()) {
				report = error + "\n\nCombined Simulation starts at " + startTime + "\n" + simController.reportAll();
			}
		}
		Date endTime = new Date();
		long duration = (endTime.getTime() - startTime.getTime()) / 1000;
		return report + "\nCombined Simulation ends at " + endTime + "\nTest duration " + duration + " seconds";
	}

	/**
	 * Builds an automation world model in code rather than from spreadsheets, runs it on a new
	 * AutomationSimulation and returns its report. The controller starts as null so the finally
	 * block can tell a failure during model building, which leaves nothing to report, from a
	 * failure during the run.
	 */
	public static String runAutomationSimulation() {
		Date startTime = new Date();
		String report = "", error = "";
		AutomationSimulation controller = null;
		try {
			boolean runRemotely = true;
			SimulationMuleHelper.getInstance().setSolveRemotely(runRemotely);

			AutomationWorldModel worldModel = AutomationModelFactory.buildVesselDCTwoQcNoPendingModel();
			// Only SimAscSchedulerConfiguration entries are changed; every such entry gets a
			// scheduler run limit of 15 and other config objects are left untouched.
			for (Object config : worldModel.getConfigs()) {
				if (config instanceof SimAscSchedulerConfiguration) {
					final SimAscSchedulerConfiguration ascConfg = (SimAscSchedulerConfiguration) config;
					ascConfg.setSchedulerRunLimit(15);
				}
			}

			controller = new AutomationSimulation("testVesselDCTwoQcSimulation", worldModel);
			controller.setSimulationLogger(LOGGER);

			// SIM_START is placed at time 0 so it comes before the three scheduler events, which
			// start at times 1, 2 and 3 and repeat with the arguments 60 and 3500.
			controller.scheduleEvent(new SimulationEvent(0, "SIM_START"));
			controller.scheduleRepeatingEvent(new SimulationEvent(1, "QC_RUN_SCHEDULER"), 60, 3500);
			controller.scheduleRepeatingEvent(new SimulationEvent(2, "AGV_RUN_SCHEDULER"), 60, 3500);
			controller.scheduleRepeatingEvent(new SimulationEvent(3, "ASC_RUN_SCHEDULER"), 60, 3500);

			// The report is read only after run().get() returns, so reportAll sees the finished
			// run rather than one still in progress.
			controller.run().get();

			report = controller.reportAll();
			report = "Automation Simulation starts at " + startTime + "\n" + report;
		} catch (Exception e) {
			error = e.getMessage();
		} finally {
			if (report.isEmpty()) {
				report = error + "\n\nAutomation Simulation starts at " + startTime + "\n"
						+ (controller == null ? "" : controller.reportAll());
			}
		}
		Date endTime = new Date();
		long duration = (endTime.getTime() - startTime.getTime()) / 1000;
		return report + "\nAutomation Simulation ends at " + endTime + "\nTest duration " + duration + " seconds";
	}

	/**
	 * Combined simulation over eight block models and the 4-QC, 8-ASC alpha spreadsheet. Unlike
	 * runCombinedSimulation, a successful report gets no "starts at" header, only the end and
	 * duration footer.
	 */
	public static String runAlphaSimulation() {
		Date startTime = new Date();
		String report = "", error = "";
		ISimulationController simController = (ISimulationController) PortalApplicationContext.getBean("simulationController");
		try {
			boolean runRemotely = true;
			String solverClass = SchedulerLightSolver.class.getName();
			SimulationMuleHelper.getInstance().setSolveRemotely(runRemotely);
			final List<String> files = new ArrayList<>();
			files.add(MODEL_M008);
			files.add(MODEL_M009);
			files.add(MODEL_M010);
			files.add(MODEL_M011);
			files.add(MODEL_M014);
			files.add(MODEL_M015);
			files.add(MODEL_M016);
			files.add(MODEL_M017);
			report = combinedSimulation(simController, solverClass, files, ALPHA_100L_100D_4QC_8ASC);
		} catch (Exception e) {
			error = e.getMessage();
		} finally {
			if (report.isEmpty()) {
				report = error + "\n\nAlpha Simulation starts at " + startTime + "\n" + simController.reportAll();
			}
		}
		Date endTime = new Date();
		long duration = (endTime.getTime() - startTime.getTime()) / 1000;
		return report + "\nAlpha Simulation ends at " + endTime + "\nTest duration " + duration + " seconds";
	}

	/**
	 * Convenience overload that runs the 01XY model through testTwoAsc.
	 */
	public static String testTwoAsc(ISimulationController inSimController, String inSolverClass) throws Exception {
		return testTwoAsc(inSimController, inSolverClass, MODEL_01XY);
	}

	/**
	 * Wraps the single file in a list so one block goes through the same multi-block path.
	 */
	public static String testTwoAsc(ISimulationController inSimController, String inSolverClass, String inFile) throws Exception {

		final List<String> files = new ArrayList<>();
		files.add(inFile);
		return testMultipleBlocks(inSimController, inSolverClass, files);
	}

	/**
	 * Both setup and start use one controller, so every file's agents and events end up in one
	 * simulation; reportAll is read after startASCSimulation has returned.
	 */
	public static String testMultipleBlocks(ISimulationController inSimController, String inSolverClass, List<String> inFiles) throws Exception {
		Date snapshotTime = new Date();
		setupASCSimulation(inSimController, inSolverClass, inFiles, snapshotTime);
		startASCSimulation(inSimController);
		return inSimController.reportAll();
	}

	/**
	 * Runs the ASC setup, the AGV setup and the combined linking in that order before starting;
	 * setupCombinedSimulation reads the world model that the two setup calls filled.
	 */
	public static String combinedSimulation(ISimulationController inSimController, String inSolverClass, List<String> inFiles, String inAgvFile)
			throws Exception {
		Date snapshotTime = new Date();
		setupASCSimulation(inSimController, inSolverClass, inFiles, snapshotTime);
		setupAGVSimulation(inSimController, inSolverClass, inAgvFile, snapshotTime);
		// Runs after both setups so the world model already holds the AGV data from which ASC
		// moves are created.
		setupCombinedSimulation(inSimController);
		// An empty backup path and the name COMBINED_MULTIPLE_SIMULATION are passed on to the
		// controller.
		startCombinedSimulation(inSimController, "", "COMBINED_MULTIPLE_SIMULATION");
		return inSimController.reportAll();
	}

	/**
	 * Asks the shared SimAscAgvCombinedUtility instance to create ASC moves from the AGV data in
	 * the controller's world model.
	 */
	private static void setupCombinedSimulation(ISimulationController inSimController) {
		SimAscAgvCombinedUtility finder = SimAscAgvCombinedUtility.getInstance();
		finder.createAscMoveFromAgv(inSimController.getWorldModel());
	}

	/**
	 * Reads every block file into one shared agent map, registers those agents once, and schedules
	 * the global start, end and first scheduler events. Each file gets its own solve context and
	 * its own fetch events, one per ASC worker in that file's model.
	 */
	private static void setupASCSimulation(ISimulationController inSimController, String inSolverClass, List<String> inFiles, Date inSnapshotTime)
			throws Exception {
		final IAscModelConfiguration modelConfig = AscTestUtils.getDefaultAscModelConfiguration();
		final UserContext simASCUserContext = UserContextUtils.getSystemUserContext();
		// A single universe agent serves all files; its attributes are set before createAgents,
		// and every file is later populated into the map it returns.
		SimMoveUniverseProcessAgent universeProcessAgent = new SimMoveUniverseProcessAgent("MoveUniverseProcessAgent", "MoveUniverseProcessAgent");
		setUniverseAgent(universeProcessAgent);
		final Map<Serializable, ISimulationAgent> agents = universeProcessAgent.createAgents();
		for (String file : inFiles) {
			AscSchedulerSolveContext solveContext = setSolveContext(simASCUserContext, inSolverClass);
			IAscModel model = populateData(file, inSnapshotTime, modelConfig, universeProcessAgent, agents, solveContext);
			scheduleFetchEvent(inSimController, model);
		}
		// Registration waits until all files are read, so each agent is registered once with the
		// data from every block.
		registerAgents(inSimController, agents);
		SimulationEvent startEvent = new SimulationEvent(0, SimEventType.SIM_START.name());
		// SIM_END is placed at 60 * 60 * 8 = 28800 on the simulation clock.
		SimulationEvent endEvent = new SimulationEvent(60 * 60 * 8L, SimEventType.SIM_END.name());
		inSimController.scheduleEvent(startEvent);
		inSimController.scheduleEvent(endEvent);

		// The first ASC scheduler run is at time 5, after the per-worker fetch events at time 2.
		inSimController.scheduleEvent(new SimulationEvent(5, SimEventType.ASC_RUN_SCHEDULER.name()));

	}

	/**
	 * Sets up the AGV side from a spreadsheet: builds the AGV solve context, lets the spreadsheet
	 * agent fill the controller's world model, and then schedules a dispatch event at time 1 for
	 * each AGV, a first QC event at time 2 for each POW, and an AGV scheduler run at time 2.
	 */
	private static void setupAGVSimulation(ISimulationController inSimController, String inSolverClass, String inDataFile, Date inSnapshotTime)
			throws Exception {
		DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
		solveContext.setProperty("DATA_PROVIDER", TEST_DATA_PROVIDER_FILE);
		solveContext.setProperty("SOLVE_STRATEGY", TEST_STRATEGY_FILE);
		solveContext.setProperty("CONFIG_PROVIDER", TEST_CONFIGURATION_PROVIDER_FILE);
		solveContext.setProperty("PROBLEM_TO_SOLVE", TEST_PROBLEM_TYPE_ID);
		solveContext.setProperty("SOLVER", inSolverClass);
		solveContext.setProperty("USER_CONTEXT", UserContextUtils.getSystemUserContext());
		solveContext.setProperty("PROBLEM_SOLUTION", IAgvSchedulerSolveCompletionEvent.class.getName());

		solveContext.setProperty("ShowStatPanel", Boolean.TRUE);

		// The spreadsheet agent receives the AGV data file, the DTM spreadsheet and the waypoint
		// name pattern.
		SimAGVAbstractBaseMoveUniverseProcessAgent simAGVMoveUniverseProcessAgent = new SimAGVMoveUniverseSimpleSpreadsheetProcessAgent(
				"AGVMoveUniverseSimpleSpreadsheetProcessAgent", "AGVMoveUniverseSimpleSpreadsheetProcessAgent", inDataFile, DTM_SPREADSHEET,
				WAYPOINT_NAME_PATTERN);

		// Must run before the loops below, which read the "AGVsModelAgent" and "POWsModelAgent"
		// maps that this call puts into the world model.
		simAGVMoveUniverseProcessAgent.populateAgentsAndDataFromExcelSheet(inSimController, solveContext, inSnapshotTime);

		// Each value is cast to SimAGVWorker, so any other object type in this map causes a
		// ClassCastException.
		Map<Serializable, Object> workers = (Map<Serializable, Object>) inSimController.getWorldModel().get("AGVsModelAgent");
		for (Object worker : workers.values()) {

			Map<String, Object> attributes = new HashMap<>();
			attributes.put("AgvGkey", ((SimAGVWorker) worker).getGkey());
			SimulationEvent startEvent = new SimulationEvent(1, SimEventType.AGV_FIND_NEXT_DISPATCH.name(), attributes);
			inSimController.scheduleEvent(startEvent);
		}

		// Each POW is keyed in its event by the POWGkey attribute, so one event is scheduled per
		// POW.
		Map<Serializable, Object> pows = (Map<Serializable, Object>) inSimController.getWorldModel().get("POWsModelAgent");
		for (Object pow : pows.values()) {

			Map<String, Object> attributes = new HashMap<>();
			attributes.put("POWGkey", ((SimPOW) pow).getPOWGkey());
			SimulationEvent startEvent = new SimulationEvent(2, "QC_SCHEDULE_FIRST_EVENT", attributes);
			inSimController.scheduleEvent(startEvent);
		}

		SimulationEvent callSchedulerEvent = new SimulationEvent(2, SimEventType.AGV_RUN_SCHEDULER.name());
		inSimController.scheduleEvent(callSchedulerEvent);

	}

	/**
	 * Builds a fresh ASC solve context for the ASC_ID_PROBLEM problem with the given user and
	 * solver class and fixed Groovy data, strategy and config files. A new one is made per block
	 * file, so the block contexts share no properties.
	 */
	private static AscSchedulerSolveContext setSolveContext(UserContext inUserContext, String inSolverClass) {
		AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext();
		solveContext.setProperty("USER_CONTEXT", inUserContext);
		solveContext.setProperty("PROBLEM_TO_SOLVE", "ASC_ID_PROBLEM");
		solveContext.setProperty("SOLVER", inSolverClass);
		solveContext.setProperty("DATA_PROVIDER", "testdata/groovy/asc/id/AscidSnapshotDataProvider.groovy");
		solveContext.setProperty("SOLVE_STRATEGY", "extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy");
		solveContext.setProperty("CONFIG_PROVIDER", "extension/system/asc/id/AscidSchedulerConfigProvider.groovy");
		solveContext.setProperty("PROBLEM_SOLUTION", AscSolveCompletionEvent.class.getName());
		return solveContext;
	}

	/**
	 * Sets the universe agent's attributes: 2 ASCs, a tick interval of 100, a due-date interval of
	 * 60, and both-end work, random service times and the stat panel all off.
	 */
	private static void setUniverseAgent(SimMoveUniverseProcessAgent inUniverseProcessAgent) {
		inUniverseProcessAgent.setAttribute("NumberOfASCs", NUMBER_OF_ASCs);
		inUniverseProcessAgent.setAttribute("ASCSCanDoBothEndWork", Boolean.FALSE);
		inUniverseProcessAgent.setAttribute("RandomServiceTimes", Boolean.FALSE);
		inUniverseProcessAgent.setAttribute("TickInterval", SIMULATION_TICK_INTERVAL);
		inUniverseProcessAgent.setAttribute("DueDateInterval", DUE_DATE_INTERVAL);
		inUniverseProcessAgent.setAttribute("ShowStatPanel", Boolean.FALSE);

	}

	/**
	 * Reads one block spreadsheet into a model at the given snapshot time, checks it with
	 * AscModelAssertions and loads it into the shared agent map with its solve context. The
	 * assertions run before populateData, so a model that fails them never reaches the agents; the
	 * model is returned for scheduleFetchEvent.
	 */
	private static IAscModel populateData(String inFile, Date inSnapshotTime, IAscModelConfiguration inModelConfig,
			SimMoveUniverseProcessAgent inUniverseProcessAgent, Map<Serializable, ISimulationAgent> inAgents, ISolveContext inSolveContext)
			throws Exception {
		AscExcelBlockFileReader reader;
		reader = new AscExcelBlockFileReader(inFile, inSnapshotTime, inModelConfig);
		final IAscModel model = reader.readModel();
		reader = null;
		LOGGER.debug("original snapshot time " + inSnapshotTime);
		new AscModelAssertions(model).doAssert();
		inUniverseProcessAgent.populateData(inAgents, model, inSolveContext);
		return model;
	}

	// set single event for each ASC in the model
	private static void scheduleFetchEvent(ISimulationController inSimController, IAscModel inModel) {
		for (IAscWorker ascWorker : inModel.getWorkers()) {
			Map<String, Object> attributes = new HashMap<>();
			attributes.put("ASCGkey", ascWorker.getGkey());
			inSimController.scheduleEvent(new SimulationEvent(2, SimEventType.ASC_FIND_NEXT_DISPATCH.name(), attributes));
		}

	}

	/**
	 * Registers every agent in the map with the controller; an empty map registers nothing.
	 */
	public static void registerAgents(ISimulationController inSimController, Map<Serializable, ISimulationAgent> inAgents) {
		for (ISimulationAgent agent : inAgents.values()) {
			inSimController.registerAgent(agent);
		}
	}

	/**
	 * Database variant of setupAGVSimulation: the agent reads the CHE pool with the given gkey. It
	 * sets no PROBLEM_SOLUTION, turns the stat panel off and schedules no POW events, only one
	 * dispatch event per AGV at time 1 and an AGV scheduler run at time 2.
	 */
	private static void setupAGVDbSimulation(ISimulationController inSimController, String inSolverClass, Serializable inChePoolGkey, Date inSnapshotTime)
			throws BizViolation {
		DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
		solveContext.setProperty("DATA_PROVIDER", TEST_DATA_PROVIDER_FILE);
		solveContext.setProperty("SOLVE_STRATEGY", TEST_STRATEGY_FILE);
		solveContext.setProperty("CONFIG_PROVIDER", TEST_CONFIGURATION_PROVIDER_FILE);
		solveContext.setProperty("PROBLEM_TO_SOLVE", TEST_PROBLEM_TYPE_ID);
		solveContext.setProperty("SOLVER", inSolverClass);
		solveContext.setProperty("USER_CONTEXT", UserContextUtils.getSystemUserContext());
		solveContext.setProperty("ShowStatPanel", Boolean.FALSE);

		SimAGVMoveUniverseDatabaseAgent simAGVMoveUniverseProcessAgent = new SimAGVMoveUniverseDatabaseAgent("SimAGVMoveUniverseDatabaseAgent",
				"SimAGVMoveUniverseDatabaseAgent", inChePoolGkey);

		// Fills the world model, including the "AGVsModelAgent" map read just below.
		simAGVMoveUniverseProcessAgent.populateAgentsAndData(inSimController, solveContext, inSnapshotTime);

		Map<Serializable, Object> workers = (Map<Serializable, Object>) inSimController.getWorldModel().get("AGVsModelAgent");
		for (Object worker : workers.values()) {

			Map<String, Object> attributes = new HashMap<>();
			attributes.put("AgvGkey", ((SimAGVWorker) worker).getGkey());
			SimulationEvent startEvent = new SimulationEvent(1, SimEventType.AGV_FIND_NEXT_DISPATCH.name(), attributes);
			inSimController.scheduleEvent(startEvent);
		}
		SimulationEvent callSchedulerEvent = new SimulationEvent(2, SimEventType.AGV_RUN_SCHEDULER.name());
		inSimController.scheduleEvent(callSchedulerEvent);
	}

	/**
	 * Loads the ASC rule sets for the model, process and monitor agents, names the run
	 * ASC_SIMULATION, starts it and then steps it by hand. The resource lists and name are set
	 * before start() is called.
	 */
	public static void startASCSimulation(ISimulationController inSimController) throws InterruptedException {
		final List<String> simAscModelAgentBase = new ArrayList<>();
		simAscModelAgentBase.add("testdata/simulation/SimAscModelAgent.drl");
		simAscModelAgentBase.add("testdata/simulation/SimWIModelAgent.drl");
		simAscModelAgentBase.add("testdata/simulation/SimBlocksModelAgent.drl");
		simAscModelAgentBase.add("testdata/simulation/SimInventoryModelAgent.drl");
		simAscModelAgentBase.add("testdata/simulation/SimEventRecordModelAgent.drl");
		simAscModelAgentBase.add("testdata/simulation/SimMoveListModelAgent.drl");
		inSimController.setModelAgentResources(simAscModelAgentBase);
		final List<String> simAscProcessAgentBase = new ArrayList<>();
		simAscProcessAgentBase.add("testdata/simulation/SimAscProcessAgent.drl");
		simAscProcessAgentBase.add("testdata/simulation/SimScheduleProcessAgent.drl");
		inSimController.setProcessAgentResources(simAscProcessAgentBase);
		final List<String> simAscMonitorAgentBase = new ArrayList<>();
		simAscMonitorAgentBase.add("testdata/simulation/SimMonitorAgent.drl");
		inSimController.setMonitorAgentResources(simAscMonitorAgentBase);
		inSimController.setSimulationName("ASC_SIMULATION");
		inSimController.start();
		// Up to 10000 steps with a 100 ms sleep before each, so the loop gives up after at least
		// 1000 seconds of sleep even if SIM_END has not stopped the run.
		for (int i = 0; i < 10000; i++) {
			if (!inSimController.isStopped()) {
				Thread.sleep(100);
				inSimController.step();
			} else {
				break;
			}
		}

		// If the step limit was reached while the controller still runs, it is stopped here so the
		// later reportAll reads a halted simulation.
		if (inSimController.isRunning()) {
			inSimController.stop();
		}
	}

	/**
	 * Combined version of startASCSimulation: loads the ASC rule sets plus the AGV, AGV scheduler
	 * and QC rule sets, sets the backup path and the given name, then uses the same start, step
	 * and stop pattern with the same 10000-step limit.
	 */
	public static void startCombinedSimulation(ISimulationController inSimController, String inFilePath, String inSimulationName)
			throws InterruptedException {
		final List<String> simModelAgentBase = new ArrayList<>();
		simModelAgentBase.add("testdata/simulation/SimAscModelAgent.drl");
		simModelAgentBase.add("testdata/simulation/SimWIModelAgent.drl");
		simModelAgentBase.add("testdata/simulation/SimBlocksModelAgent.drl");
		simModelAgentBase.add("testdata/simulation/SimInventoryModelAgent.drl");
		simModelAgentBase.add("testdata/simulation/SimEventRecordModelAgent.drl");
		simModelAgentBase.add("testdata/simulation/SimMoveListModelAgentCombined.drl");
		simModelAgentBase.add("testdata/simulation/SimAGVControlActionModelAgent.drl");
		simModelAgentBase.add("testdata/simulation/SimAGVModelAgentCombined.drl");
		simModelAgentBase.add("testdata/simulation/SimAGVMoveModelAgent.drl");
		simModelAgentBase.add("testdata/simulation/SimAGVSchedulerModelAgent.drl");
		simModelAgentBase.add("testdata/simulation/SimQCModelAgent.drl");
		inSimController.setModelAgentResources(simModelAgentBase);

		final List<String> simProcessAgentBase = new ArrayList<>();
		simProcessAgentBase.add("testdata/simulation/SimAscProcessAgentCombined.drl");
		simProcessAgentBase.add("testdata/simulation/SimScheduleProcessAgent.drl");
		simProcessAgentBase.add("testdata/simulation/SimAGVSchedulerProcessAgent.drl");
		simProcessAgentBase.add("testdata/simulation/SimAGVProcessAgentCombined.drl");
		simProcessAgentBase.add("testdata/simulation/SimQCProcessAgent.drl");
		inSimController.setProcessAgentResources(simProcessAgentBase);
		final List<String> simMonitorAgentBase = new ArrayList<>();
		simMonitorAgentBase.add("testdata/simulation/SimMonitorAgent.drl");
		simMonitorAgentBase.add("testdata/simulation/SimAGVMonitorAgent.drl");
		simMonitorAgentBase.add("testdata/simulation/SimQCMonitorAgent.drl");
		inSimController.setMonitorAgentResources(simMonitorAgentBase);
		// An empty path is passed through unchanged by the callers combinedSimulation and
		// agvSimulation.
		inSimController.setBackupPath(inFilePath);
		inSimController.setSimulationName(inSimulationName);
		inSimController.start();
		for (int i = 0; i < 10000; i++) {
			if (!inSimController.isStopped()) {
				Thread.sleep(100);
				inSimController.step();
			} else {
				break;
			}
		}

		if (inSimController.isRunning()) {
			inSimController.stop();
		}
	}

	/**
	 * Restores a saved simulation from inFilePath, swaps its end event for one at time 99999 and
	 * runs it to completion with the combined rule sets. The same path is passed on as the backup
	 * path for the resumed run.
	 */
	public static String restoreSimulation(ISimulationController inSimController, String inFilePath, String inSimulationName) throws Exception {
		inSimController.setSimulationName(inSimulationName);
		// Restores with an offset argument of 0.
		inSimController.restore(inFilePath, 0L);
		// Cancelling the restored SIM_END events before scheduling the new one leaves only the end
		// event at 99999, so the resumed run is not cut short at the saved end time.
		inSimController.cancelEvent(new SimAscCancelByEventTypeFilter(SimEventType.SIM_END.name()));
		SimulationEvent stopEvent = new SimulationEvent(99999, SimEventType.SIM_END.name());
		inSimController.scheduleEvent(stopEvent);
		startCombinedSimulation(inSimController, inFilePath, inSimulationName);
		return inSimController.reportAll();
	}

	/**
	 * Runs a combined simulation whose AGV data come from the database CHE pool instead of a
	 * spreadsheet; the snapshot time is taken at the call.
	 */
	public static String agvSimulation(ISimulationController inSimController, String inSolverClass, Serializable inChePoolGkey)
			throws BizViolation, InterruptedException {
		Date snapshotTime = new Date();
		setupAGVDbSimulation(inSimController, inSolverClass, inChePoolGkey, snapshotTime);
		startCombinedSimulation(inSimController, "", "DATABASE_MULTIPLE_SIMULATION");
		return inSimController.reportAll();
	}

	/**
	 * Turns an ASC solve result into one CheAssignment per worker in inModel and, when scheduling
	 * ran, writes the solver's order and step times back onto inModel's own workers and moves.
	 * Result moves are matched to inModel's moves by gkey and result workers to inModel's workers
	 * by name key.
	 */
	public static List<CheAssignment> getCheAssignment(IAscModel inModel, AscSolveCompletionEvent inSolutionEvent) {
		final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final List<CheAssignment> cheAssignments = new ArrayList<>();
		// Without scheduling, each worker's current assigned moves are reported as they stand,
		// each with an empty LocPosition, and inModel is left unchanged.
		if (!inSolutionEvent.isSchedulingRequired()) {
			LOGGER.debug("Asc Scheduler did not run.");
			for (IAscWorker ascWorker : inModel.getWorkers()) {
				CheAssignment cheAssignment = new CheAssignment();
				cheAssignment.setCheGKey(ascWorker.getGkey());
				cheAssignments.add(cheAssignment);
				for (IAscMove ascMove : ascWorker.getAssignedMoves()) {
					CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(ascMove.getGkey(), new LocPosition());
					cheAssignment.addCheUnitAssignment(cheUnitAssignment);
				}
			}
		} else {
			// Each worker first drops its planned moves: a busy worker keeps only its current
			// move, an idle one drops them all at the snapshot time, and the solver's order is
			// then added back.
			IAscModel resultsModel = inSolutionEvent.getResultsModel();
			for (IAscWorker ascWorker : inModel.getWorkers()) {
				int workSeq = 1;
				if (ascWorker.isBusy()) {
					ascWorker.getMutator().unassignAllButCurrentMove();
				} else {
					ascWorker.getMutator().unassignAllMoves(inModel.getSnapshotTime());
				}
				CheAssignment cheAssignment = new CheAssignment();
				cheAssignment.setCheGKey(ascWorker.getGkey());
				cheAssignments.add(cheAssignment);
				// A worker missing from the results model gets an empty move list, so it ends with
				// an assignment that has no unit entries.
				IAscWorker myWorker = resultsModel.getWorkers().findByNameKey(ascWorker.getNameKey());
				List<IAscMove> resultMoves = myWorker == null ? Collections.<IAscMove> emptyList() : myWorker.getAssignedMoves();
				for (IAscMove ascMove : resultMoves) {
					Serializable ascMoveGkey = ascMove.getGkey();
					CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(ascMoveGkey, new LocPosition());
					cheAssignment.addCheUnitAssignment(cheUnitAssignment);
					// The result move is a separate object from inModel's; all writes go to
					// originalAscMove so inModel carries the outcome.
					final IAscMove originalAscMove = inModel.getMoves().getByKey(ascMoveGkey);
					// In-progress moves stay where they are but still use up a sequence number:
					// results [m1 in progress, m2, m3] give m2 sequence 2 and m3 sequence 3.
					if (!originalAscMove.isMoveInProgress()) {
						ascWorker.getMutator().addNextAssignedMove(originalAscMove);
						originalAscMove.getMutator().setAssignedWorker(ascWorker, workSeq);
					}
					workSeq += 1;
					List<IAscMoveStep> moveSteps = originalAscMove.getMoveSteps();
					// With no steps on the original move, steps are built from the result move's
					// workflow operations, each named by operation key plus move gkey, tied to
					// inModel's own operation type of the same gkey, and given the result step's
					// start and end times.
					if (moveSteps == null || moveSteps.isEmpty()) {
						moveSteps = new ArrayList<>();
						List<IAscOperationType> operationTypes = ascMove.getMoveWorkflow().getOperations();
						for (IAscOperationType operationType : operationTypes) {
							BasicAscMoveStep moveStep = new BasicAscMoveStep(operationType.getNameKey() + ascMoveGkey, operationType.getNameKey());
							IAscOperationType originalOperationType = inModel.getOperationTypes().getByKey(operationType.getGkey());
							moveStep.setMoveAndOperationType(originalAscMove, originalOperationType);
							moveStep.setStartTime(ascMove.getMoveStep(operationType.getNameKey()).getStartTime());
							moveStep.setEndTime(ascMove.getMoveStep(operationType.getNameKey()).getEndTime());
							moveSteps.add(moveStep);
							// The end of the "TZWait" step sets the move's transport interchange
							// time, both here and in the copy branch below.
							if ("TZWait".equals(operationType.getNameKey())) {
								originalAscMove.getMutator().setTransportInterchangeTime(moveStep.getEndTime());
							}
						}
						originalAscMove.getMutator().setMoveSteps(moveSteps);
					} else {
						// With existing steps and a result move not in progress, times are copied
						// by list position: original step 0 takes result step 0's times, step 1
						// takes step 1's, and so on.
						if (!ascMove.isMoveInProgress()) {
							int i = 0;
							for (IAscMoveStep moveStep : moveSteps) {
								// A failure on one step, such as the result having fewer steps
								// than the original, is logged and the loop goes on with the next
								// index.
								try {
									IAscMoveStep newMoveStep = ascMove.getMoveSteps().get(i);
									moveStep.setStartTime(newMoveStep.getStartTime());
									moveStep.setEndTime(newMoveStep.getEndTime());
									if ("TZWait".equals(newMoveStep.getOperationType().getNameKey())) {
										originalAscMove.getMutator().setTransportInterchangeTime(moveStep.getEndTime());
										LOGGER.debug("interchange time for Move " + originalAscMove.getGkey() + " is set to "
												+ dateFormat.format(moveStep.getEndTime()));
									}
								} catch (Exception ex) {
									LOGGER.error(ex.getMessage(), ex);
								}
								i += 1;
							}
						}
					}
					// The last figure is whole seconds from the snapshot to the move's end: an end
					// 90.5 seconds after the snapshot logs 90.
					LOGGER.debug("Move " + originalAscMove.getGkey() + " assigned to che " + ascWorker.getGkey() + " start time "
							+ dateFormat.format(originalAscMove.getStartTime()) + " end time " + dateFormat.format(originalAscMove.getEndTime()) + " time "
							+ (originalAscMove.getEndTime().getTime() - inModel.getSnapshotTime().getTime()) / 1000);
				}
			}

		}
		return cheAssignments;
	}

	/**
	 * Distance is the absolute bay coordinate difference divided by 100.0: bays 1250 and 250 give
	 * 10.0; other coordinates are ignored.
	 */
	public static double getDistance(@NotNull IAscWaypoint inFromPosition, @NotNull IAscWaypoint inToPosition) {
		return Math.abs(inFromPosition.getCoordinates().getBayCoord() - inToPosition.getCoordinates().getBayCoord()) / 100.0;
	}

	/**
	 * Builds a new snapshot holding only the IMMINENT moves of inModel together with their steps
	 * and units, copies the other model collections over, and relinks moves to units and workers.
	 * The move and unit objects are the ones from inModel, so clearing their workers and unit move
	 * lists also changes inModel.
	 */
	public static IAscModel nextImminentJobs(IAscModel inModel) {
		BasicAscProblemSnapshot model = new BasicAscProblemSnapshot();
		IndexSet<IAscMove> newMoves = new IndexSet<IAscMove>(1);
		IndexSet<IAscUnit> newUnits = new IndexSet<IAscUnit>(1);
		IndexSet<IAscMoveStep> newMoveSteps = new IndexSet<IAscMoveStep>();
		for (IAscMove ascMove : inModel.getMoves()) {
			// Moves with any other time horizon, or with none, are skipped.
			if (!ControlAscTimeHorizonEnum.IMMINENT.equals(ascMove.getTimeHorizon())) {
				continue;
			}
			LOGGER.debug("move selected " + ascMove.getGkey());
			BasicAscMove basicAscMove = (BasicAscMove) ascMove;
			// Only moves not already in progress lose their worker, so a running move stays with
			// its crane for linkMoveToWorkers to find.
			if (!ascMove.isMoveInProgress()) {
				basicAscMove.clearAssignedWorker();
			}
			newMoves.add(basicAscMove);
			for (IAscMoveStep moveStep : basicAscMove.getMoveSteps()) {
				newMoveSteps.add(moveStep);
			}
			BasicAscUnit ascUnit = (BasicAscUnit) basicAscMove.getUnit();
			// The unit's move list is emptied here and rebuilt by linkMoveToUnits from the
			// selected moves only.
			ascUnit.clearMoves();
			newUnits.add(ascUnit);
		}
		model.setMoves(newMoves);
		model.setUnits(newUnits);
		model.setMoveSteps(newMoveSteps);
		model.setWaypoints(inModel.getWaypoints());
		model.setMoveCategories(inModel.getMoveCategories());
		model.setOperationTypes(inModel.getOperationTypes());
		model.setWorkers(inModel.getWorkers());
		model.setLayout(inModel.getASCLayout());
		model.setTransferTypes(inModel.getTransferTypes());
		model.setMoveWorkflows(inModel.getMoveWorkflows());
		model.setTimeBuckets(inModel.getTimeBuckets());
		// An optional "snapshotDate" property, when present, replaces the model's snapshot time
		// and must be a Date, since it is cast without a check.
		if (inModel.getOptionalProperty("snapshotDate") == null) {
			model.setSnapshotTime(inModel.getSnapshotTime());
		} else {
			model.setSnapshotTime((Date) inModel.getOptionalProperty("snapshotDate"));
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			LOGGER.debug("new snapshot date = " + dateFormat.format(model.getSnapshotTime()));
		}
		// Workers with any assigned moves keep only their current move, so linkMoveToWorkers
		// starts from a clean queue.
		for (IAscWorker ascWorker : model.getWorkers()) {
			if (!ascWorker.getAssignedMoves().isEmpty()) {
				ascWorker.getMutator().unassignAllButCurrentMove();
			}
		}
		linkMoveToUnits(model);
		linkMoveToWorkers(model);
		return model;
	}

	public static void linkMoveToUnits(IAscModel inModel) {
		new AscUnitAndMoveLinker().linkUnitsAndMoves(inModel.getMoves());
	}

	/**
	 * For each worker, gathers the moves naming it as assigned worker, queues them in ascending
	 * sequence order and sets the worker's start waypoint, last known waypoint, state and start
	 * time. The start time is when the worker can next act: the snapshot time if idle, otherwise
	 * the current move's last step time moved forward to no earlier than the snapshot.
	 */
	public static void linkMoveToWorkers(BasicAscProblemSnapshot inSnapshot) {
		LOGGER.debug("Linking Moves to Workers");
		for (IAscWorker ascWorker : inSnapshot.getModel().getWorkers()) {
			// Keyed by assigned sequence, so two moves with the same sequence keep only the later
			// one found.
			NavigableMap<Integer, IAscMove> ascMoves = new TreeMap<Integer, IAscMove>();
			for (IAscMove ascMove : inSnapshot.getModel().getMoves()) {
				if (ascWorker == ascMove.getAssignedWorker()) {
					ascMoves.put(ascMove.getAssignedSequence(), ascMove);
				}
			}

			// Walks the map in ascending key order with higherEntry; the lowest-sequence move
			// becomes current when the worker has none and is also queued, and the current move is
			// not queued a second time.
			for (Map.Entry<Integer, IAscMove> nextMove = ascMoves.firstEntry(); nextMove != null; nextMove = ascMoves.higherEntry(nextMove.getKey())) {
				IAscMove ascMove = nextMove.getValue();
				if (ascWorker.getCurrentMove() == null) {
					ascWorker.getMutator().setCurrentMove(ascMove);
					ascWorker.getMutator().addNextAssignedMove(ascMove);
				} else if (ascMove != ascWorker.getCurrentMove()) {
					ascWorker.getMutator().addNextAssignedMove(ascMove);
				}
			}
			// Both waypoints are reset to the worker's home waypoint.
			ascWorker.getMutator().setStartWaypoint(ascWorker.getHomeWaypoint());
			ascWorker.getMutator().setLastKnownWaypoint(ascWorker.getHomeWaypoint());
			Date snapshotTime = inSnapshot.getSnapshotTime();
			// A worker with no current move is IDLE from the snapshot time on.
			if (ascWorker.getCurrentMove() == null) {
				ascWorker.getMutator().setJobStepStateEnum(CheJobStepStateEnum.IDLE);
				ascWorker.getMutator().setStartTime(snapshotTime); // workers are becoming idle now
			} else {
				final IAscMove ongoingMove = ascWorker.getCurrentMove();
				List<IAscOperationType> wf = ongoingMove.getMoveWorkflow().getOperations();
				// The last step is looked up by the name of the workflow's final operation; an
				// empty operation list fails on this index.
				final IAscMoveStep lastStep = ongoingMove.getMoveStep(wf.get(wf.size() - 1).getNameKey());
				if (lastStep != null) {
					ascWorker.getMutator().setStartTime(lastStep.getStartTime());
				} else {
					ascWorker.getMutator().setStartTime(snapshotTime); // workers are becoming idle now
				}
				// When lastStep is null the start time was just set to the snapshot, so this test
				// is false and lastStep is not read. Example with snapshot 10:00 and last step
				// start 09:50: an end of 10:05 gives a start time of 10:05, while an end of 09:58
				// gives 10:00.
				if (ascWorker.getStartTime().before(snapshotTime)) {
					Date startTime;
					if (lastStep.getEndTime().after(snapshotTime)) {
						startTime = lastStep.getEndTime();// workers are busy
					} else {
						startTime = snapshotTime;
					}
					LOGGER.debug("Adjusting ASC Worker start time from " + ascWorker.getStartTime() + " to " + startTime);
					ascWorker.getMutator().setStartTime(startTime);
				}
			}
		}
	}

	/**
	 * Solves one ASC problem outside the simulation: loads the solver libraries and problem
	 * definition, reads the 01XY model, marks its first seven moves imminent, solves the reduced
	 * model and returns one "che X assigned move Y" line per assignment. Any exception is logged
	 * and whatever text was built so far is returned, possibly empty.
	 */
	public static String runAscScheduler(UserContext inUserContext) {
		StringBuilder result = new StringBuilder();
		try {
			CplexTestUtil.loadNeededLibraries();

			OptimizationTestUtils.loadProblemDefinition(inUserContext, HibernateApi.getInstance(),
					new File("extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy"),
					new File("testdata/groovy/asc/id/AscidSnapshotDataProvider.groovy"),
					new File("testdata/groovy/asc/id/AscidSimulationConfigProvider.groovy"), "ASC_ID_PROBLEM", AscSolveCompletionEvent.class.getName(),
					AscSchedulerSolveContext.class.getName());

			IAscModelConfiguration modelConfiguration = AscTestUtils.getDefaultAscModelConfiguration();
			Date snapshotTime = new Date();

			AscExcelBlockFileReader reader = new AscExcelBlockFileReader("testdata/ascdata/id/simulation/01XY simulation model.xlsx", snapshotTime,
					modelConfiguration);
			final IAscModel model = reader.readModel();
			// The pre-increment stops on the eighth move, so moves 1 to 7 are marked IMMINENT and
			// given the snapshot as their interchange time.
			int count = 0;
			for (IAscMove ascMove : model.getMoves()) {
				if (++count > 7) {
					break;
				}
				BasicAscMove basicAscMove = (BasicAscMove) ascMove;
				basicAscMove.setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
				basicAscMove.setTransportInterchangeTime(model.getSnapshotTime());

			}
			AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext();
			solveContext.setProperty("USER_CONTEXT", inUserContext);
			solveContext.setProperty("PROBLEM_TO_SOLVE", "ASC_ID_PROBLEM");
			// The reduced model is passed in the context, while getCheAssignment below writes the
			// results into the full model; its imminent moves are the same objects as in the
			// reduced one.
			solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", processModel(model));

			SchedulerSolver schedulerIdSolver = new SchedulerSolver();
			ISolveStatusEvent solveStatusEvent = schedulerIdSolver.solve(solveContext);
			AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			List<CheAssignment> cheAssignments = getCheAssignment(model, solutionEvent);
			for (CheAssignment cheAssignment : cheAssignments) {
				for (CheUnitAssignment cheUnitAssignment : cheAssignment.getCheUnitAssignmentList()) {
					result.append("\nche ").append(cheAssignment.getCheGKey()).append(" assigned move ").append(cheUnitAssignment.getUyvGkey());
				}
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		return result.toString();
	}

	private static IAscModel processModel(IAscModel inModel) {
		return nextImminentJobs(inModel);
	}

	/**
	 * Returns the completion event of a successful solve cast to the AGV event type, or null when
	 * the solve reports failure.
	 */
	public static IAgvSchedulerSolveCompletionEvent runAgvScheduler(ISolveContext inSolveContext) throws BizViolation {
		final ISolveStatusEvent solveStatusEvent = runScheduler(inSolveContext);
		if (solveStatusEvent.isSuccess()) {
			return (IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
		} else {
			return null;
		}
	}

	/**
	 * Synchronized on the class, so calls from several threads solve one at a time. The SOLVER
	 * property must name a class with a public no-argument constructor that implements
	 * ISchedulerSolver.
	 */
	public synchronized static ISolveStatusEvent runScheduler(ISolveContext inSolveContext) throws BizViolation {
		// run scheduler

		try {
			final String solverClass = (String) inSolveContext.getProperty("SOLVER");
			LOGGER.debug("runScheduler: " + solverClass);
			// Reflection failures are turned into a BizViolation with the ERROR_SOLVER_TIME_OUT
			// key; a class that loads but does not implement ISchedulerSolver raises a
			// ClassCastException instead.
			final ISchedulerSolver solver = (ISchedulerSolver) Class.forName(solverClass).newInstance();
			final ISolveStatusEvent solveStatusEvent = solver.solve(inSolveContext);
			LOGGER.debug("Scheduler returns solve Status: " + solveStatusEvent.isSuccess());
			// The result writer is chosen from the AUTORMG_TYPE property: only AUTORMG_TYPE_CARMG
			// selects the CARMG writer, and a missing value or any other value selects the ASCID
			// writer.
			final String isCarmgSchedulerStr = (String) inSolveContext.getProperty(AUTORMG_TYPE);
			boolean isCarmg = AUTORMG_TYPE_CARMG.equals(isCarmgSchedulerStr) ? true : false;
			// Results are written only when OPTIONAL_WRITE_RESULT is Boolean.TRUE; a missing
			// property or a string "true" skips writing.
			if (Boolean.TRUE.equals(inSolveContext.getProperty("OPTIONAL_WRITE_RESULT"))) {
				writeSchedulerResult(solveStatusEvent, isCarmg);
			}
			return solveStatusEvent;
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw BizViolation.create(ControlPropertyKeys.ERROR_SOLVER_TIME_OUT, e, null, null, null);
		}
	}

	/**
	 * Writes a solve outcome to a dated folder under build/testresults/simulation. A success
	 * writes the results model only when scheduling was required, after filling the move-step
	 * waypoints; a failure writes the original snapshot. Events whose completion is not an
	 * IAscSchedulerSolution are ignored.
	 */
	public static void writeSchedulerResult(ISolveStatusEvent inEvent, boolean isCarmg) {
		if (inEvent == null) {
			return;
		}
		AscidResultsDirectoryWriter writer = null;
		File parentDirectory = new File("build"); // results are only written when a build directory exists
		boolean writeResult = parentDirectory.isDirectory();
		if (inEvent.getCompletionEvent() instanceof IAscSchedulerSolution && (writeResult)) {
			IAscSchedulerSolution completionEvent = (IAscSchedulerSolution) inEvent.getCompletionEvent();
			// The folder name is the snapshot time in yyyyMMdd.hhmmss form plus the block name; hh
			// is the 12-hour field, so 14:05:09 appears as 020509.
			final String pathname = "build/testresults/simulation/"
					+ DateFormatUtils.format(completionEvent.getSnapshotTime(), "yyyyMMdd.hhmmss") + "."
					+ completionEvent.getOriginalModel().getBlockName();
			File directory = new File(pathname);
			if (inEvent.isSuccess()) {
				LOGGER.debug("Default Solve Status Event return success");
				// If scheduling was required, write out the results model to the output directory
				if (completionEvent.isSchedulingRequired()) {
					AscSchedulerUtils.populateMoveStepWaypoints(completionEvent.getResultsModel());
					writer = isCarmg ? new CarmgResultsDirectoryWriter(directory, completionEvent) : new AscidResultsDirectoryWriter(directory,
							completionEvent);
					writer.writeResults();
				}
			} else {
				LOGGER.debug("Default Solve Status Event return failure");
				// Write the original snapshot to the output directory
				writer = isCarmg ? new CarmgResultsDirectoryWriter(directory, completionEvent.getOriginalSnapshot()) : new AscidResultsDirectoryWriter(
						directory, completionEvent.getOriginalSnapshot());
				writer.writeResults();
			}
		}
	}

	/**
	 * Returns the next number from a counter starting at 1,000,000, so the first call gives
	 * 1,000,001; the atomic increment gives concurrent callers distinct values.
	 */
	public static int getNextGkey() {
		return simGkey.incrementAndGet();
	}

	/**
	 * Builds a workbook with one sheet per reportable agent listed in the world model's "METRICS"
	 * map, plus an "EVENT" sheet read from the run's CSV, then saves it as <simulation name>.xlsx.
	 * A missing CSV throws FileNotFoundException, which is logged, and no workbook is saved.
	 */
	public static void reportToFile(ISimulationController inController, String inPath) {
		try {
			ExcelHandler excel = ExcelHandler.create();
			String reportRow;
			List<Object[]> rows = new ArrayList<>();
			String[] rowArray;
			Object[] csv = null;
			Object[][] sheet = new Object[][]{};
			Object[] row;

			// Only the keys of "METRICS" are used as agent ids; agents that are not IReportable
			// are skipped.
			Map<String, Serializable> agentIds = (Map<String, Serializable>) inController.getWorldModel().get("METRICS");
			for (String agentId : agentIds.keySet()) {
				ISimulationAgent agent = inController.getAgent(agentId);
				if (!(agent instanceof IReportable)) {
					continue;
				}
				IReportable r = (IReportable) agent;
				final String name = agent.getId();
				reportRow = r.report();
				// Each report line becomes a row split on commas, so a report "a,b\nc,d" gives the
				// rows [a,b] and [c,d].
				rowArray = reportRow.split("\\n");
				rows.clear();
				for (int j = 0; j < rowArray.length; j++) {
					csv = rowArray[j].split("\\,");
					rows.add(csv);
				}
				// The column count comes from csv, which holds the last row, but each slot is then
				// replaced by its own row array, so rows keep their own lengths.
				sheet = new Object[rows.size()][csv.length];
				int i = 0;
				for (Object[] ch : rows) {
					row = ch;
					sheet[i] = row;
					i++;
				}
				excel.createSheet(name);
				excel.writeArea(0, 0, sheet);
			}
			// The event CSV must already exist at build/testresults/simulation/<name>.csv, and it
			// is split on commas the same way.
			try (BufferedReader bis = new BufferedReader(new FileReader("build/testresults/simulation/" + inController.getSimulationName() + ".csv"))) {
				String line;
				rows.clear();
				while ((line = bis.readLine()) != null) {
					csv = line.split("\\,");
					rows.add(csv);
				}
			}
			// After an empty CSV, csv still holds the last agent row, or is null if there were
			// none, in which case this line throws a NullPointerException.
			sheet = new Object[rows.size()][csv.length];
			int i = 0;
			for (Object[] ch : rows) {
				row = ch;
				sheet[i] = row;
				i++;
			}
			excel.createSheet("EVENT");
			excel.writeArea(0, 0, sheet);
			// The workbook's default "Sheet1" is activated and removed so only the agent and EVENT
			// sheets remain.
			excel.activateSheet("Sheet1");
			excel.removeSheet();
			// An empty path falls back to the results folder; a non-empty one is joined to the
			// file name as given, so it needs its own trailing separator.
			if (inPath.isEmpty()) {
				inPath = "build/testresults/simulation/";
			}
			excel.saveAs(inPath + inController.getSimulationName() + ".xlsx");
			excel = null;
		} catch (IOException | BizViolation e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Decides whether an assignment may be dispatched. Crane kinds other than automatic RMG always
	 * pass; for an automatic RMG each work item is checked in order, and the first item that
	 * decides ends the check for the whole assignment.
	 */
	public static boolean validateDispatch(SimAssignment inAssignment) {
		if (!inAssignment.getChe().isAutamaticRMG()) {
			return true;
		}
		for (SimWork work : inAssignment.getAssignedWork()) {
			// For a vessel discharge, a completed previous transport work approves the whole
			// assignment at once, and any later work items are not checked.
			if (WiMoveKindEnum.VeslDisch.equals(work.getAttribute("workMoveKind"))) {
				final SimWork transportWork = work.getPrevious();
				if (transportWork != null && WiMoveStageEnum.COMPLETE.equals(transportWork.getAttribute("workMoveStage"))) {
					return true;
				}
				// not yet laden on a transport
				if (transportWork == null || transportWork.getTransportAssignmentConsiderTwins() == null
						|| transportWork.getTransportAssignmentConsiderTwins().isCancellable()) {
					// Reached when the previous transport work is missing, has no transport
					// assignment, or has one that can still be cancelled.
					LOGGER.debug("AGV is not laden for Work Assignment " + inAssignment.getId());
					return false;
				}
			}
			// A twin vessel-load work may only be dispatched from the queue whose id is
			// "Transfer".
			if (WiMoveKindEnum.VeslLoad.equals(work.getAttribute("workMoveKind"))) {
				final boolean twin = work.getTwinCompanion() != null;
				final String queueName = work.getQueue().getId();
				if (twin && !"Transfer".equals(queueName)) {
					return false;
				}
			}
			// For TRANSFER_OUT work, the unit's plans are scanned in order and plans from the same
			// block before this work are counted. For plans [p1 from block A, p2 from block A]
			// with this work being p2, the count reaches 1 and dispatch is refused.
			WaMovePurposeEnum movePurpose = calculateMovePurpose(work);
			if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
				int count = 0;
				for (SimWork plan : work.getUnit().getPlans()) {
					if (plan.equals(work)) {
						if (count > 0) {
							LOGGER.debug("Can only dispatch first ASC Assignment " + inAssignment.getId());
							return false;
						}
						break;
					} else if (work.getFromLocation().getBlock().equals(plan.getFromLocation().getBlock())) {
						count++;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Classifies a move by its source and target blocks. Same block gives INTRASTACK; otherwise a
	 * move from an automatic RMG is TRANSFER_OUT and every other move, including one between two
	 * non-RMG blocks, is TRANSFER_IN.
	 */
	public static WaMovePurposeEnum calculateMovePurpose(SimWork inWork) {
		final SimBin fromLocation = inWork.getFromLocation();
		final SimBin toLocation = inWork.getToLocation();
		final boolean isFromRmg = fromLocation.isAutomaticRMG();
		final boolean isToRmg = toLocation.isAutomaticRMG();
		// The block test comes first, so a move inside one automatic RMG block is INTRASTACK, not
		// TRANSFER_OUT.
		if (fromLocation.getBlock().equals(toLocation.getBlock())) {
			return WaMovePurposeEnum.INTRASTACK;
		}
		if (isToRmg && !isFromRmg) {
			return WaMovePurposeEnum.TRANSFER_IN;
		}
		// Here the target is either RMG together with the source, or not RMG at all: RMG to RMG in
		// different blocks gives TRANSFER_OUT, and non-RMG to non-RMG gives TRANSFER_IN.
		return isFromRmg ? WaMovePurposeEnum.TRANSFER_OUT : WaMovePurposeEnum.TRANSFER_IN;
	}

	/**
	 * Source for getNextGkey; it is static, so numbers keep rising across every simulation in the
	 * same JVM.
	 */
	private static AtomicInteger simGkey = new AtomicInteger(1_000_000);
	/**
	 * Values for the universe agent's NumberOfASCs, TickInterval and DueDateInterval attributes in
	 * setUniverseAgent.
	 */
	protected static final long NUMBER_OF_ASCs = 2;
	protected static final long SIMULATION_TICK_INTERVAL = 100;
	protected static final long DUE_DATE_INTERVAL = 60;
	/**
	 * Solver class names for the SOLVER property, which runScheduler instantiates by reflection.
	 */
	public static final String SCHEDULER_LIGHT_SOLVER = SchedulerLightSolver.class.getName();
	public static final String SCHEDULER_SOLVER = SchedulerSolver.class.getName();
	/**
	 * Block model spreadsheets read by AscExcelBlockFileReader, one block per file; the run
	 * methods combine several of them into one simulation.
	 */
	public static final String MODEL_01XY = "testdata/ascdata/id/simulation/01XY simulation model.xlsx";
	public static final String MODEL_02XY = "testdata/ascdata/id/simulation/02XY simulation model.xlsx";
	public static final String MODEL_M008 = "testdata/ascdata/id/simulation/M008 simulation model.xlsx";
	public static final String MODEL_M009 = "testdata/ascdata/id/simulation/M009 simulation model.xlsx";
	public static final String MODEL_M010 = "testdata/ascdata/id/simulation/M010 simulation model.xlsx";
	public static final String MODEL_M011 = "testdata/ascdata/id/simulation/M011 simulation model.xlsx";
	public static final String MODEL_M014 = "testdata/ascdata/id/simulation/M014 simulation model.xlsx";
	public static final String MODEL_M015 = "testdata/ascdata/id/simulation/M015 simulation model.xlsx";
	public static final String MODEL_M016 = "testdata/ascdata/id/simulation/M016 simulation model.xlsx";
	public static final String MODEL_M017 = "testdata/ascdata/id/simulation/M017 simulation model.xlsx";
	/**
	 * AGV spreadsheets passed to the spreadsheet process agent as its data file.
	 */
	public static final String AGV_3C_100L = "testdata/simulation/3C AGV simulation model - alpha 100 load.xlsx";
	public static final String AGV_3C_60 = "testdata/ascdata/id/simulation/3C AGV simulation model - 60.xlsx";
	public static final String AGV_3C_200 = "testdata/ascdata/id/simulation/3C AGV simulation model - 200.xlsx";
	public static final String AGV_3C_600 = "testdata/ascdata/id/simulation/3C AGV simulation model - 600.xlsx";
	public static final String ALPHA_MASTER_CASE_100L_100D = "testdata/simulation/3C AGV simulation model - alpha - master 100D + 100L case.xlsx";
	public static final String ALPHA_100L_100D_4QC_8ASC = "testdata/simulation/3C AGV simulation model - alpha - 100D + 100L 4 QC 8 ASC.xlsx";
	public static final String ALPHA_AGV_BOTTLENET_30D = "testdata/simulation/3C AGV simulation model - 30 discharges - AGV bottleneck.xlsx";
	public static final String ALPHA_AGV_BOTTLENET_30L = "testdata/simulation/3C AGV simulation model - 30 loads - AGV bottleneck.xlsx";
	public static final String ALPHA_ASC_BOTTLENET_30D = "testdata/simulation/3C AGV simulation model - 30 discharges - single bottleneck ASC.xlsx";
	public static final String ALPHA_ASC_BOTTLENET_30L = "testdata/simulation/3C AGV simulation model - 30 loads - single bottleneck ASC.xlsx";
	public static final String AGV_3C_SMALL = "testdata/ascdata/id/simulation/3C AGV simulation model - small.xlsx";
	public static final String AGV_3C_SIGNLE_LOAD = "testdata/ascdata/id/simulation/single move scenarios/agv sim data single load.xlsx";
	public static final String AGV_3C_SIGNLE_DISCHARGE = "testdata/ascdata/id/simulation/single move scenarios/agv sim data single discharge.xlsx";
	public static final String AGV_3C_SIGNLE_YARD = "testdata/ascdata/id/simulation/single move scenarios/agv sim data single yard.xlsx";
	public static final String MODEL_M008_SIGNLE_LOAD = "testdata/ascdata/id/simulation/single move scenarios/M008 simulation model single load.xlsx";
	public static final String MODEL_M008_SIGNLE_DISCHARGE = "testdata/ascdata/id/simulation/single move scenarios/M008 simulation model single discharge.xlsx";
	public static final String MODEL_M008_SIGNLE_YARD = "testdata/ascdata/id/simulation/single move scenarios/M008 simulation model single yard.xlsx";
	public static final String MODEL_M009_SIGNLE_YARD = "testdata/ascdata/id/simulation/single move scenarios/M009 simulation model single yard.xlsx";
	/**
	 * Problem type and Groovy file paths placed in every AGV solve context built here.
	 */
	public static final String TEST_PROBLEM_TYPE_ID = "SIM_AGV_MULTIPLE_SNAPSHOT_SOLVER";
	public static final String TEST_CONFIGURATION_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsConfigProvider.groovy";
	public static final String TEST_STRATEGY_FILE = "testdata/groovy/agv/sprint3/AgvParamsSolveStrategy.groovy";
	public static final String TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsCombinedSimulationDataProvider.groovy";
	public static final String DTM_SPREADSHEET = "testdata/simulation/3C-YPM.xlsx";
	/**
	 * Waypoint name pattern handed to the spreadsheet agent; for example "W012A" and "W012A-3"
	 * both match it.
	 */
	public static final String WAYPOINT_NAME_PATTERN = "[W,L]0[0-1][0-9][A-Z](-[0-9])?";
	private static final Logger LOGGER = Logger.getLogger(SimulationTestUtils.class);
	/**
	 * Key and values of the solve-context property that runScheduler reads to choose the result
	 * writer.
	 */
	public static final String AUTORMG_TYPE = "AUTORMG_TYPE";
	public static final String AUTORMG_TYPE_CARMG = "AUTORMG_TYPE_CARMG";
	public static final String AUTORMG_TYPE_ASC = "AUTORMG_TYPE_ASC";
}
