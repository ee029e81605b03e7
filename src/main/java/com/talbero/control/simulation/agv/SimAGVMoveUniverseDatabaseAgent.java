/*
 * Builds the whole AGV simulation from a database snapshot of one CHE pool. It reads an
 * AhtProblemSnapshot and copies its workers, zones with their queues, waypoints and moves into
 * model agents keyed by gkey. It then creates the process, monitor, scheduler and control-action
 * agents, seeds control actions from the snapshot, and gives the controller the rule resource
 * files for each agent kind before registering every agent. The string ids set here are the names
 * other code looks up. For example, "AGVSnapshotModelAgent" is the key SimAGVMoveModelAgent passes
 * to the world model, and "AGVSchedulerSolveContext" is the key SimAGVSchedulerProcessAgent reads,
 * so renaming one breaks those lookups.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.portal.optimization.IWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.simulation.api.ISimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A specialized simulation agent to setup the simulation using the database.  It is responsible for populating the agents in the
 * simulation IF the population is from the Database. All other population methods would extend from {@link SimAGVAbstractBaseMoveUniverseProcessAgent}
 *
 * @see SimulationController
 */
@SuppressWarnings({"serial"})
public class SimAGVMoveUniverseDatabaseAgent extends SimAGVAbstractBaseMoveUniverseProcessAgent {

    // inChePoolGKey is handed to AhtSnapshotReader in populateAgentsAndData and so picks which
    // pool's data is loaded.
    public SimAGVMoveUniverseDatabaseAgent(String inId, String inModelId, Serializable inChePoolGKey) {
        super(inId, inModelId);
        _chePoolGkey = inChePoolGKey;
    }

    /**
     * In this method we are going to 'hydrate' the universe with agents
     * {@inheritDoc}
     */
    public void populateAgentsAndData(ISimulationController inSimController, ISolveContext inSolveContext, Date inSnapshotTime) throws BizViolation {

        // Each model agent gets its own fresh empty HashMap, which it keeps by reference as its
        // store.
        SimAGVWorkerModelAgent simAGVWorkerModelAgent = new SimAGVWorkerModelAgent("AGVsModelAgent", "AGVsModelAgent", new HashMap<Serializable, Object>());

        AhtSnapshotReader reader = new AhtSnapshotReader(_chePoolGkey);
        // The database read must come before getSnapshot, which returns what this call loaded.
        reader.readModelFromDatabase();
        AhtProblemSnapshot snapshot = reader.getSnapshot();
        // The snapshot is stamped with the simulation start time passed in, not the time it was
        // read.
        snapshot.setSnapshotTime(inSnapshotTime);
        // The job step configurator is rebuilt from this snapshot's job step models on every
        // population run.
        _jobStepConfig = new ControlActionJobStepModelConfigurator(snapshot.getJobStepModels().getCollection());

        // One wrapper around the snapshot is shared: it is stored in the snapshot model agent
        // below, and SimAGVMoveModelAgent adds newly created moves to the same snapshot's move
        // set.
        SimAGVSchedulerSnapshot simSnapshot = new SimAGVSchedulerSnapshot(snapshot);

        // Every worker is cast to AhtWorker, wrapped, and keyed by the wrapper's gkey.
        for (IAhtWorker agvs : snapshot.getModel().getWorkers()) {
            AhtWorker currentAgv = (AhtWorker) (agvs);
            SimAGVWorker simAGVWorker = new SimAGVWorker(currentAgv);
            simAGVWorkerModelAgent.setModelObject(simAGVWorker.getGkey(), simAGVWorker);
        }

        SimAGVWorkerProcessAgent simAGVWorkerProcessAgent = new SimAGVWorkerProcessAgent("AGVsProcessAgent");

        SimPOWModelAgent simPOWModelAgent = new SimPOWModelAgent("POWsModelAgent", "POWsModelAgent", new HashMap<Serializable, Object>());
        SimPOWProcessAgent simPOWProcessAgent = new SimPOWProcessAgent("POWsProcessAgent");
        SimPOWMonitorAgent simPOWMonitorAgent = new SimPOWMonitorAgent("POWsMonitorAgent");

        SimPOWQueueModelAgent simPOWQueueModelAgent = new SimPOWQueueModelAgent("POWQueueModelAgent", "POWQueueModelAgent",
                new HashMap<Serializable, Object>());
        SimPOWQueueProcessAgent simPOWQueueProcessAgent = new SimPOWQueueProcessAgent("POWQueueProcessAgent");

        // Each zone yields one SimPOW and one SimPOWQueue, built from the zone's queue stored
        // under "all". The queue is tied to its POW by setPowGkey before both are stored under
        // their own gkeys.
        for (IAhtZone zone : snapshot.getModel().getZones()) {
            AhtZone curAgvZone = (AhtZone) zone;

            SimPOW simPOW = new SimPOW(curAgvZone);
            Serializable simPOWGkey = simPOW.getPOWGkey();

            Map curAgvZoneQueueMap = zone.getAgvZoneQueueMap();
            AhtZoneQueue curAgvZoneQueue = (AhtZoneQueue) curAgvZoneQueueMap.get(AGV_ZONE_QUEUE_EXCEL_READ_TYPE_ALL);
            SimPOWQueue simPOWQueue = new SimPOWQueue(curAgvZoneQueue);
            Serializable simPOWQueueGkey = simPOWQueue.getGkey();
            simPOWQueue.setPowGkey(simPOWGkey);

            simPOWModelAgent.setModelObject(simPOWGkey, simPOW);
            simPOWQueueModelAgent.setModelObject(simPOWQueueGkey, simPOWQueue);
        }

        SimWayPointsModelAgent simWayPointsModelAgent = new SimWayPointsModelAgent("WayPointsModelAgent", "WayPointsModelAgent",
                new HashMap<Serializable, Object>());

        // Waypoints are stored as they are, without a simulation wrapper, keyed by their gkey.
        for (IWaypoint waypoint : snapshot.getModel().getWaypoints()) {
            simWayPointsModelAgent.setModelObject(waypoint.getGkey(), waypoint);
        }

        SimAGVMoveModelAgent simAGVMoveModelAgent = new SimAGVMoveModelAgent("AGVMovesModelAgent", "AGVMovesModelAgent", new HashMap<Serializable, Object>());
        // Moves are keyed by the AhtMove gkey, the same key later used by SimAGVMoveModelAgent's
        // completion methods and by the control-action lookups.
        for (IAhtMove move : snapshot.getMoves()) {
            AhtMove agvMove = (AhtMove) move;
            SimAGVMove simAGVMove = new SimAGVMove(agvMove);

            simAGVMoveModelAgent.setModelObject(agvMove.getGkey(), simAGVMove);
        }

        SimAGVMoveProcessAgent simAGVMoveProcessAgent = new SimAGVMoveProcessAgent("AGVMovesProcessAgent");

        SimAGVSnapshotModelAgent simAGVSnapshotModelAgent = new SimAGVSnapshotModelAgent("AGVSnapshotModelAgent", "AGVSnapshotModelAgent",
                new HashMap<Serializable, Object>());

        SimAGVControlActionModelAgent simAGVControlActionsModelAgent = new SimAGVControlActionModelAgent("AGVControllerModelAgent",
                "AGVControllerModelAgent", new HashMap<Serializable, Object>());

        // Control actions are created from the snapshot into the control-action agent before any
        // agent is registered.
        createControlActionsForBusyAGVs(simAGVControlActionsModelAgent, snapshot);

        SimAGVSchedulerModelAgent simAGVSchedulerModelAgent = new SimAGVSchedulerModelAgent("AGVSchedulerModelAgent",
                "AGVSchedulerModelAgent", new HashMap<Serializable, Object>());

        ISimulationAgent simAGVSchedulerProcessAgent = new SimAGVSchedulerProcessAgent("AGVSchedulerProcessAgent");

        simAGVSnapshotModelAgent.setModelObject(SimAGVParams.AGV_SNAPSHOT_GKEY, simSnapshot);

        // The solve context goes into the snapshot agent so the scheduler process agent can fetch
        // it later; a null context is stored as is, and that agent then falls back to a default.
        simAGVSnapshotModelAgent.setModelObject("AGVSchedulerSolveContext", inSolveContext);

        // ShowStatPanel defaults to true both when there is no solve context and when the property
        // is unset; a non-Boolean value would fail the cast.
        Boolean showPanel = true;
        if (inSolveContext != null) {
            showPanel = (Boolean) inSolveContext.getProperty("ShowStatPanel");
        }
        if (showPanel == null) {
            showPanel = true;
        }

        SimAGVMonitorAgent simAGVMonitorAgent = new SimAGVMonitorAgent("AGVsMonitorAgent", showPanel, simAGVSnapshotModelAgent);

        // The rule files are grouped by agent kind and handed to the controller as model, then
        // process, then monitor resources.
        List<String> simAgvModelAgentBase = new ArrayList<String>();
        simAgvModelAgentBase.add("testdata/simulation/SimAGVControlActionModelAgent.drl");
        simAgvModelAgentBase.add("testdata/simulation/SimAGVModelAgent.drl");
        simAgvModelAgentBase.add("testdata/simulation/SimAGVMoveModelAgent.drl");
        simAgvModelAgentBase.add("testdata/simulation/SimAGVSchedulerModelAgent.drl");
        simAgvModelAgentBase.add("testdata/simulation/SimQCModelAgent.drl");

        inSimController.setModelAgentResources(simAgvModelAgentBase);

        List<String> simAgvProcessAgentBase = new ArrayList<String>();
        simAgvProcessAgentBase.add("testdata/simulation/SimAGVSchedulerProcessAgent.drl");
        simAgvProcessAgentBase.add("testdata/simulation/SimAGVProcessAgent.drl");
        simAgvProcessAgentBase.add("testdata/simulation/SimQCProcessAgent.drl");

        inSimController.setProcessAgentResources(simAgvProcessAgentBase);

        List<String> simAgvMonitorAgentBase = new ArrayList<String>();
        simAgvMonitorAgentBase.add("testdata/simulation/SimAGVMonitorAgent.drl");
        simAgvMonitorAgentBase.add("testdata/simulation/SimQCMonitorAgent.drl");

        inSimController.setMonitorAgentResources(simAgvMonitorAgentBase);

        // Every agent created above is registered here; an agent left out of this list would not
        // take part in the simulation.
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

    //  Fields
    private Serializable _chePoolGkey;
    // Key of the zone queue entry that each SimPOWQueue is built from.
    private static final String AGV_ZONE_QUEUE_EXCEL_READ_TYPE_ALL = "all";


}
