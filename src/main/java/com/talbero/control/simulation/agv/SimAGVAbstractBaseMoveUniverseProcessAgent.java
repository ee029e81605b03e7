/*
 * Builds a whole AGV simulation from one spreadsheet snapshot. A subclass-supplied Excel reader
 * yields a problem snapshot, and its workers, non-ASC zones with their queues, waypoints and moves
 * are wrapped as model objects inside dedicated model agents. Workers that are already busy get
 * pre-assigned control actions, so the simulation starts from their current work. The rule file
 * lists for the model, process and monitor agents are then handed to the simulation controller,
 * and each agent is registered with it. The job step configurator built from the snapshot is
 * shared state that control action creation depends on, so the snapshot must be read first.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.IWaypoint;
import com.talbero.control.portal.optimization.agv.jsm.ExcelBackedAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;
import com.talbero.control.simulation.combined.SimEventRecordModelAgent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public abstract class SimAGVAbstractBaseMoveUniverseProcessAgent extends AbstractSimulationAgent {

	public SimAGVAbstractBaseMoveUniverseProcessAgent(String inId, String inModelId) {
		super(inId);
		_modelId = inModelId;
		// Attributes live in a concurrent map, so get and put can come from several threads. That
		// map rejects null keys and null values with a NullPointerException.
		_attributes = new ConcurrentHashMap<String, Object>();
	}

    /**
     * Returns no reader by default. Population calls methods on the result straight away, so a
     * subclass that runs population must override this to return a reader.
     */
    protected AbstractAgvExcelReader getExcelReader() {
        //Override this to read custom excel sheet
        return null;
    }

    protected String getModelSpreadsheetPath() {
        return AgvTestUtils.getAgvModelSpreadsheetName();
    }

    protected String getDtmSpreadsheetPath() {
        return AgvTestUtils.getAgvModelSpreadsheetName();
    }

    protected String getWaypointNamePattern() {
        return "A0[0-9][0-9]-WS(-[0-9])?";
    }
	/**
	 * Populates the agents for this simulation.
	 *
	 * @param inSimController the simulation controller
	 * @param inSolveContext the solve context
	 * @param inSnapshotTime snapshot time
	 */
	public void populateAgentsAndDataFromExcelSheet(ISimulationController inSimController,
									   ISolveContext inSolveContext, Date inSnapshotTime) throws Exception {
        SimAGVWorkerModelAgent simAGVWorkerModelAgent =
                new SimAGVWorkerModelAgent("AGVsModelAgent", "AGVsModelAgent", new HashMap<Serializable, Object>());
        AbstractAgvExcelReader reader = getExcelReader();

        // The time override is applied before the model is read; swapping these two calls would
        // read the snapshot before the override is in place.
        reader.overrideSnapshotTime(inSnapshotTime);
        AhtProblemSnapshot snapshot = reader.readAgvModel();
		// The job step configurator is built here from the snapshot's job step models and read
		// later when busy-worker control actions are created, so this must stay before that call.
		_jobStepConfig = new ControlActionJobStepModelConfigurator(snapshot.getJobStepModels().getCollection());
        SimAGVSchedulerSnapshot simSnapshot = new SimAGVSchedulerSnapshot(snapshot);

        // Each worker is wrapped and stored under the wrapper's gkey; the cast assumes every
        // worker from the reader is an AhtWorker.
        for (IAhtWorker agvs : snapshot.getModel().getWorkers()) {
			AhtWorker currentAgv = (AhtWorker) agvs;
			SimAGVWorker simAGVWorker = new SimAGVWorker(currentAgv);
			simAGVWorkerModelAgent.setModelObject(simAGVWorker.getGkey(), simAGVWorker);
		}

		// Create Process agents
		SimAGVWorkerProcessAgent simAGVWorkerProcessAgent = new SimAGVWorkerProcessAgent("AGVsProcessAgent");

		SimPOWModelAgent simPOWModelAgent =
				new SimPOWModelAgent("POWsModelAgent", "POWsModelAgent", new HashMap<Serializable, Object>());
		SimPOWProcessAgent simPOWProcessAgent = new SimPOWProcessAgent("POWsProcessAgent");

		SimPOWMonitorAgent simPOWMonitorAgent = new SimPOWMonitorAgent("POWsMonitorAgent");

        SimPOWQueueModelAgent simPOWQueueModelAgent =
                new SimPOWQueueModelAgent("POWQueueModelAgent", "POWQueueModelAgent", new HashMap<Serializable, Object>());
		SimPOWQueueProcessAgent simPOWQueueProcessAgent = new SimPOWQueueProcessAgent("POWQueueProcessAgent");

		//TODO revisit for multiple POW zone, multiple zone queues from xls
		for (IAhtZone zone : snapshot.getModel().getZones()) {
			AhtZone curAgvZone = (AhtZone) zone;
			// Zones whose type name key is exactly "ASC" get no POW and no queue, and every other
			// zone yields one SimPOW plus one SimPOWQueue. For example, zones of types ASC, X and
			// Y give two POWs and two queues.
			if (!curAgvZone.getZoneType().getNameKey().equals("ASC")) {
				SimPOW simPOW = new SimPOW(curAgvZone);
				Serializable simPOWGkey = simPOW.getPOWGkey();

                Map curAgvZoneQueueMap = zone.getAgvZoneQueueMap();
				//assuming only one queue for the POW
                AhtZoneQueue curAgvZoneQueue = (AhtZoneQueue) curAgvZoneQueueMap.get(curAgvZone.generateAgvZoneQueueName(
                        AGV_ZONE_QUEUE_EXCEL_READ_TYPE_ALL));
                SimPOWQueue simPOWQueue = new SimPOWQueue(curAgvZoneQueue);
                Serializable simPOWQueueGkey = simPOWQueue.getGkey();
				// The queue records its POW's gkey so the two can be matched later by key.
				simPOWQueue.setPowGkey(simPOWGkey);

				simPOWModelAgent.setModelObject(simPOWGkey, simPOW);
                simPOWQueueModelAgent.setModelObject(simPOWQueueGkey, simPOWQueue);
			}
		}

        SimWayPointsModelAgent simWayPointsModelAgent =
                new SimWayPointsModelAgent("WayPointsModelAgent", "WayPointsModelAgent", new HashMap<Serializable, Object>());
        for(IWaypoint waypoint : snapshot.getModel().getWaypoints()) {
            simWayPointsModelAgent.setModelObject(waypoint.getGkey(),waypoint);
        }

		SimAGVMoveModelAgent simAGVMoveModelAgent =
				new SimAGVMoveModelAgent("AGVMovesModelAgent", "AGVMovesModelAgent", new HashMap<Serializable, Object>());
		// Moves come from the snapshot itself rather than from its model, and each is wrapped and
		// keyed by the move's own gkey.
		for (IAhtMove move : snapshot.getMoves()) {
			AhtMove agvMove = (AhtMove) move;
			SimAGVMove simAGVMove = new SimAGVMove(agvMove);
			simAGVMoveModelAgent.setModelObject(agvMove.getGkey(), simAGVMove);
		}

		SimAGVMoveProcessAgent simAGVMoveProcessAgent = new SimAGVMoveProcessAgent("AGVMovesProcessAgent");

		SimAGVSnapshotModelAgent simAGVSnapshotModelAgent =
				new SimAGVSnapshotModelAgent("AGVSnapshotModelAgent", "AGVSnapshotModelAgent", new HashMap<Serializable, Object>());

		// Add Control Actions data
		SimAGVControlActionModelAgent simAGVControlActionsModelAgent =
				new SimAGVControlActionModelAgent("AGVControllerModelAgent", "AGVControllerModelAgent", new HashMap<Serializable, Object>());
        // This runs after the configurator is set, and fills the control action model agent with
        // actions for workers already busy in the snapshot.
        createControlActionsForBusyAGVs(simAGVControlActionsModelAgent, snapshot);

		// Create Scheduler Agents
		SimAGVSchedulerModelAgent simAGVSchedulerModelAgent =
				new SimAGVSchedulerModelAgent("AGVSchedulerModelAgent", "AGVSchedulerModelAgent", new HashMap<Serializable, Object>());
		ISimulationAgent simAGVSchedulerProcessAgent =
				(ISimulationAgent) new SimAGVSchedulerProcessAgent("AGVSchedulerProcessAgent");

        // The snapshot model agent holds both the wrapped snapshot and the solve context under
        // fixed keys, and the monitor agent below is given this same agent.
        simAGVSnapshotModelAgent.setModelObject(SimAGVParams.AGV_SNAPSHOT_GKEY, simSnapshot);
        simAGVSnapshotModelAgent.setModelObject("AGVSchedulerSolveContext", inSolveContext);

        // The stats panel is shown unless the solve context sets ShowStatPanel to false; a null
        // context and a missing property both leave it true.
        Boolean showPanel = true;
        if (inSolveContext != null) {
            showPanel = (Boolean) inSolveContext.getProperty("ShowStatPanel");
        }
        if (showPanel == null) {
            showPanel = true;
        }

        // Create Monitor Agents
        SimAGVMonitorAgent simAGVMonitorAgent =
                new SimAGVMonitorAgent("AGVsMonitorAgent", showPanel, simAGVSnapshotModelAgent);

        //Set model Agent Resources
        List<String> simAgvModelAgentBase = new ArrayList<String>();
        // Model agent rule files; the event record rule file is appended further down, before the
        // list is handed to the controller.
        simAgvModelAgentBase.add(AGV_SIM_CONTROL_ACTION_MODEL_AGENT_DRL);
        simAgvModelAgentBase.add("testdata/simulation/SimAGVModelAgent.drl");
        simAgvModelAgentBase.add("testdata/simulation/SimAGVMoveModelAgent.drl");
        simAgvModelAgentBase.add("testdata/simulation/SimAGVSchedulerModelAgent.drl");
        simAgvModelAgentBase.add("testdata/simulation/SimQCModelAgent.drl");


        //model event record agent
        SimEventRecordModelAgent simEventRecordModelAgent =
                new SimEventRecordModelAgent("EventRecordModelAgent", "EventRecordModelAgent", new HashMap<String, String>());
        simAgvModelAgentBase.add("testdata/simulation/SimEventRecordModelAgent.drl");
        inSimController.setModelAgentResources(simAgvModelAgentBase);

        //set Process Agent Resources
        List<String> simAgvProcessAgentBase = new ArrayList<String>();
        simAgvProcessAgentBase.add("testdata/simulation/SimAGVSchedulerProcessAgent.drl");
        simAgvProcessAgentBase.add("testdata/simulation/SimAGVProcessAgent.drl");
        simAgvProcessAgentBase.add("testdata/simulation/SimQCProcessAgent.drl");
        inSimController.setProcessAgentResources(simAgvProcessAgentBase);

        //set Monitor Agent Resources
        List<String> simAgvMonitorAgentBase = new ArrayList<String>();
        simAgvMonitorAgentBase.add(AGV_SIM_MONITOR_AGENT_DRL);
        simAgvMonitorAgentBase.add("testdata/simulation/SimQCMonitorAgent.drl");
        // All three resource lists are set on the controller before any agent is registered; the
        // sixteen agents created above follow, the event record agent first.
        inSimController.setMonitorAgentResources(simAgvMonitorAgentBase);

        // Register all agents
        inSimController.registerAgent(simEventRecordModelAgent);
        inSimController.registerAgent(simAGVWorkerModelAgent);
        inSimController.registerAgent(simAGVWorkerProcessAgent);
        inSimController.registerAgent(simAGVMoveModelAgent);
        inSimController.registerAgent(simAGVMoveProcessAgent);
        inSimController.registerAgent(simPOWModelAgent);
        inSimController.registerAgent(simPOWProcessAgent);
        inSimController.registerAgent(simPOWMonitorAgent);
        inSimController.registerAgent(simPOWQueueModelAgent);
        inSimController.registerAgent(simPOWQueueProcessAgent);
        inSimController.registerAgent(simAGVSnapshotModelAgent);
        inSimController.registerAgent(simAGVSchedulerProcessAgent);
        inSimController.registerAgent(simAGVSchedulerModelAgent);
        inSimController.registerAgent(simAGVControlActionsModelAgent);
        inSimController.registerAgent(simWayPointsModelAgent);
        inSimController.registerAgent(simAGVMonitorAgent);
    }

    /**
     * Creates one DispatchIdle control action per busy worker, using that worker's first assigned
     * move, and stores each action in the given model agent keyed by the action's gkey. Each
     * action is marked assigned and takes its job step model from the configurator, which must
     * already be set. A BizViolation from the planner is logged and swallowed, so population
     * carries on.
     */
    public void createControlActionsForBusyAGVs(SimAGVControlActionModelAgent inSimAGVControlActionModelAgent,
                                                AhtProblemSnapshot inSnapshot) {
        IAhtJobStepPlanner jobStepPlanner = null;
        try {
            // The planner is fetched from the application context by bean name and initialised
            // with the Excel-backed projections provider and this snapshot before any estimate is
            // requested.
            jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
            jobStepPlanner.init(ExcelBackedAhtJobStepProjectionsProvider.getInstance(), inSnapshot);
            List<IAhtControlAction> list = new ArrayList<IAhtControlAction>();
            for (IAhtWorker agv : inSnapshot.getModel().getWorkers()) {
                if (agv.isBusy()) {
                    // Only the first move in iteration order is used; a busy worker is expected to
                    // have at least one assigned move.
                    IAhtMove currentMove = agv.getAssignedMoves().iterator().next();
                    AhtControlAction agvControlAction = new AhtControlAction(agv, currentMove, new AhtControlActionType("DispatchIdle"));
                    agvControlAction.setJobStepModelContext(_jobStepConfig.findJobStepModel(agvControlAction));
                    agvControlAction.markAssigned();
                    list.add(agvControlAction);
                    SimAGVControlAction action = new SimAGVControlAction(agvControlAction);
                    inSimAGVControlActionModelAgent.setModelObject(action.getGkey(), action);
                }
            }
            // Estimates are updated once for the whole batch and skipped entirely when no worker
            // is busy.
            if (!list.isEmpty()) {
                jobStepPlanner.updateAllEstimates(list);
            }
        } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage(), inBizViolation);
        }
    }

	public Object getAttribute(String inKey) {
		return _attributes.get(inKey);
	}

	public void setAttribute(String inKey, Object inValue) {
		_attributes.put(inKey, inValue);
	}

    /**
     * Resolves the same file name that getModelSpreadsheetPath and getDtmSpreadsheetPath return by
     * default.
     */
    public static final File AGV_MODEL_SPREADSHEET =
            new File(AgvTestUtils.getAgvModelSpreadsheetName());

    public static final File AGV_SIMPLE_MODEL_SPREADSHEET =
            new File("testdata/ascdata/id/simulation/3C AGV simulation model.xlsx");

    private String _modelId;
    private Map<String, Object> _attributes;
    private ISimulationAgent _schedulerAgent;
    /**
     * Null until population has read the snapshot; protected so subclasses can look up job step
     * models afterwards.
     */
    protected ControlActionJobStepModelConfigurator _jobStepConfig;

    private static final String AGV_SIM_MODEL_AGENT_DRL = "testdata/simulation/agv/SimAGVWorkerModelAgent.drl";
    private static final String AGV_SIM_PROCESS_AGENT_DRL = "testdata/simulation/agv/SimAGVWorkerProcessAgent.drl";
    private static final String AGV_SIM_MONITOR_AGENT_DRL = "testdata/simulation/SimAGVMonitorAgent.drl";
    private static final String SIM_POW_MODEL_AGENT_DRL = "testdata/simulation/agv/SimPOWModelAgent.drl";
    private static final String SIM_POW_PROCESS_AGENT_DRL = "testdata/simulation/agv/SimPOWProcessAgent.drl";
    private static final String SIM_POW_QUEUE_MODEL_AGENT_DRL = "testdata/simulation/agv/SimPOWQueueModelAgent.drl";
    private static final String SIM_POW_QUEUE_PROCESS_AGENT_DRL = "testdata/simulation/agv/SimPOWQueueProcessAgent.drl";
    private static final String AGV_SIM_MOVE_MODEL_AGENT_DRL = "testdata/simulation/agv/SimAGVMoveModelAgent.drl";
    private static final String AGV_SIM_MOVE_PROCESS_AGENT_DRL = "testdata/simulation/agv/SimAGVMoveProcessAgent.drl";
    /**
     * Read type the zone turns into the name of the single queue looked up per POW zone.
     */
    private static final String AGV_ZONE_QUEUE_EXCEL_READ_TYPE_ALL = "all";
	private static final String AGV_SIM_CONTROL_ACTION_MODEL_AGENT_DRL = "testdata/simulation/SimAGVControlActionModelAgent.drl";
    private static final Logger LOGGER = Logger.getLogger(SimAGVAbstractBaseMoveUniverseProcessAgent.class);
}
