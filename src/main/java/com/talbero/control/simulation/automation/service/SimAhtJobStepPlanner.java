/*
 * Simulation-side job step planner that also acts as its own drive time manager. Estimation
 * requests become rule facts: each request plus the control actions in its per-instruction job
 * step context. These run through a rules helper, which gets this object as the "dtmFacade"
 * global. Drive times are path distances from a copied distance matrix divided by a per-vehicle
 * speed attribute. The constructor must fill the worker and path maps before any estimate or drive
 * time is asked for.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.jsm.AhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepEstimationRequest;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;
import com.talbero.control.portal.optimization.agv.rules.SuperSetRulesThreadManagerMutable;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimPath;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimAhtJobStepPlanner extends AhtJobStepPlanner implements IAhtJobStepProjectionsProvider, IDriveTimeManager {

    public SimAhtJobStepPlanner(Map<String, SimChe> inWorkers, Map<String, SimPath> inDistanceMatrix, IAhtModel inModel) {
        // The inherited init gets this planner itself. The two maps are field initializers, so
        // they already exist here; putAll copies the entries, so later changes to the caller's
        // maps are not seen.
        this.init(this, inModel);
        _workers.putAll(inWorkers);
        _distanceMatrix.putAll(inDistanceMatrix);
    }

    @Override
    public void populateJobStepDurations(@NotNull Collection<AhtJobStepEstimationRequest> inOutEstimationRequests) throws BizViolation {
        // Each request is tagged as a job-step-manager update and indexed by its control action
        // gkey. Two requests with the same gkey both stay facts, but only the later one is kept in
        // the gkey map.
        List<Object> facts = new ArrayList<Object>();
        Map<Serializable, IRulesThreadManagerMutable> mutables = new HashMap<Serializable, IRulesThreadManagerMutable>();
        for (AhtJobStepEstimationRequest item : inOutEstimationRequests) {
            item.setRequestType(JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
            mutables.put(item.getControlAction().getGkey(), item);
            facts.add(item);
            for (CheInstructionTypeEnum instruction : item.getCheInstructionSequence()) {
                Collection<IControlAction> instructionContextItems = item.getJobStepContext(instruction);
                for (IControlAction action : instructionContextItems) {
                    facts.add(action);
                }
            }
        }
        // The rules helper sees every request through this one wrapper built from the gkey map.
        IRulesThreadManagerMutable mutableSuperSet = new SuperSetRulesThreadManagerMutable(mutables);
        Map<String, Object> globalMap = new HashMap<String, Object>();
        // The rules reach drive times through this planner, which getDriveTimeManager returns.
        globalMap.put("dtmFacade", this.getDriveTimeManager());
        IResources estimationResources = getEstimationResources();
        AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(estimationResources, mutableSuperSet);
        try {
            agendaKnowledgeHelper.runRules(globalMap, facts);
        } catch (BizViolation bv) {
            // A rule failure is only logged, so callers get no exception and the debug line below
            // still runs.
            LOGGER.error("Issue populating job step estimates: " + bv);
        }
        LOGGER.debug("Finished populating job step estimates for " + inOutEstimationRequests.size() + " estimation requests");
    }


    @Override
    public void populateJobStepDuration(@NotNull AhtJobStepEstimationRequest inOutEstimationRequest) throws BizViolation {
        // A single request goes through the batch path as a one-element list.
        Collection<AhtJobStepEstimationRequest> collection = new ArrayList<AhtJobStepEstimationRequest>();
        collection.add(inOutEstimationRequest);
        populateJobStepDurations(collection);
    }

    @Override
    @NotNull
    public Double getDriveTime(@NotNull IWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest, @NotNull CheJobStepStateEnum inJobStepState,
                               @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest) throws BizViolation {
        // An unknown name key gives null, which getAhtSpeed turns into the default 4.2.
        SimChe aht = _workers.get(inWorker.getNameKey());
        double speed = getAhtSpeed(aht);
        // Endpoints are cast to SimBin. A quay crane transfer point or vessel location is replaced
        // by its vessel bay bollard, so the path lookup uses the bollard's id.
        SimBin fromBlock = (SimBin) inWpOrig.getEndpoint();
        if (fromBlock.isQcTp() || fromBlock.isVessel()) {
            fromBlock = fromBlock.getVesselBayBollard();
        }
        SimBin toBlock = (SimBin) inWpDest.getEndpoint();
        if (toBlock.isQcTp() || toBlock.isVessel()) {
            toBlock = toBlock.getVesselBayBollard();
        }
        // Same start and end bin: zero drive time, with no matrix lookup.
        if (fromBlock.getId().equals(toBlock.getId())) {
            return 0.0;
        }
        SimPath origToDestPath = _distanceMatrix.get(SimPath.buildPathId(fromBlock, toBlock));
        if (origToDestPath != null) {
            long distance = origToDestPath.getDistance();
            // A long distance divided by a double speed, e.g. 420 at 4.2 gives 100.0.
            return distance / speed;
        }
        // The log lists every matrix entry whose key contains either id, then falls back to 1e4.
        LOGGER.error("Cannot find drive distance path " + fromBlock.getId() + "->" + toBlock.getId() + " possible matches " + getSubset(fromBlock.getId()) + getSubset(toBlock.getId()));
        return MAX_DRIVE_TIME;
    }

    @Override
    public Double getDriveTime(IWorker inWorker, IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest, CheJobStepStateEnum inJobStepState) throws BizViolation {
        return getDriveTime(inWorker, inWpOrig, inWpDest, inJobStepState, null, null);
    }

    @NotNull
    @Override
    public IDriveModel getDriveModel() {
        return null;
    }

    /**
     * AGVs read the "agvSpeed" attribute and other vehicles "ashSpeed". A null vehicle or a
     * missing attribute falls back to 4.2, logged as m/s. A value that is not a Double fails the
     * cast.
     */
    private static double getAhtSpeed(SimChe inAht) {
        double speed = DEFAULT_AHT_SPEED;
        if (inAht == null) {
            LOGGER.debug("AHT was null. Use default [" + DEFAULT_AHT_SPEED + " m/s]  instead");
            return speed;
        }
        Object value = inAht.isAgv() ? inAht.getAttribute("agvSpeed") : inAht.getAttribute("ashSpeed");
        if (value == null) {
            LOGGER.debug("AHT speed was not set for AHT[" + inAht.getId() + "]. " +
                    "Use default [" + DEFAULT_AHT_SPEED + " m/s]  instead");
            return speed;
        }
        speed = (Double) value;
        return speed;
    }


    /**
     * Substring match on path ids, collected into a TreeMap so the log lists the candidates in key
     * order.
     */
    private Map<String, SimPath> getSubset(String inString) {
        SortedMap<String, SimPath> subset = new TreeMap<String, SimPath>();
        for (Map.Entry<String, SimPath> entry : _distanceMatrix.entrySet()) {
            if (entry.getKey().contains(inString)) {
                subset.put(entry.getKey(), entry.getValue());
            }
        }
        return subset;
    }

    private static IResources getEstimationResources() {
        // Only a concrete Resources bean is switched to classpath execution; other implementations
        // are returned unchanged.
        IResources resources = (IResources) Roastery.getBean("jobStepEstimatorResources");
        if (resources instanceof Resources) {
            ((Resources) resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
        }
        return resources;
    }

    private IDriveTimeManager getDriveTimeManager() {
        return this;
    }

    /**
     * Keyed by SimPath.buildPathId of the two bins; filled only in the constructor.
     */
    private final Map<String, SimPath> _distanceMatrix = new HashMap<String, SimPath>();
    /**
     * Keyed by the worker name key that getDriveTime looks up.
     */
    private final Map<String, SimChe> _workers = new HashMap<String, SimChe>();
    private static final double DEFAULT_AHT_SPEED = 4.2;
    /**
     * Drive time returned when no path exists between the two bins.
     */
    private static final double MAX_DRIVE_TIME = 1e4;
    private static final Logger LOGGER = Logger.getLogger(SimAhtJobStepPlanner.class);
}
