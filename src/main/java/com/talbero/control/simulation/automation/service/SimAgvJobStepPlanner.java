/*
 * Supplies AGV job-step durations and drive times for simulation, acting as its own projections
 * provider and drive-time manager. Estimation turns every request and its job-step context actions
 * into facts, joins the requests into one superset mutable keyed by control-action gkey, and runs
 * the estimator rules with this planner bound as the dtmFacade global. Rules then reach
 * getDriveTime, which divides a path distance by an AGV speed. Both lookups use copies of the
 * worker and distance maps given at construction.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.jsm.AgvJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAgvJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepEstimationRequest;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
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

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SimAgvJobStepPlanner extends AgvJobStepPlanner
		implements IAgvJobStepProjectionsProvider, IDriveTimeManager {

	/**
	 * Copies the entries of both maps, so later changes to the caller's maps do not reach this
	 * planner.
	 */
	public SimAgvJobStepPlanner(Map<String, SimChe> inWorkers, Map<String, SimPath> inDistanceMatrix,
	                            IAgvModel inModel) {
		init(this, inModel);
		_workers.putAll(inWorkers);
		_distanceMatrix.putAll(inDistanceMatrix);

	}

	/**
	 * The rules write their results into the requests; nothing is returned. A BizViolation from
	 * the rules is logged and not rethrown.
	 */
	@Override
	public void populateJobStepDurations(@NotNull Collection<AgvJobStepEstimationRequest> inOutEstimationRequests) throws BizViolation {

		List<Object> facts = new ArrayList<Object>(); // to which all facts would be added
		Map<Serializable, IRulesThreadManagerMutable> mutables = new HashMap<Serializable, IRulesThreadManagerMutable>(); // to which all mutables would be added

		for(AgvJobStepEstimationRequest item : inOutEstimationRequests) {
			item.setRequestType(JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
			// Two requests with the same gkey leave only the later one in this map, though both
			// stay in facts.
			mutables.put(item.getControlAction().getGkey(), item);
			facts.add(item);

			// Every instruction's context actions are added as facts too, so an action shared by
			// several requests is added once per request.
			for(CheInstructionTypeEnum instruction : item.getCheInstructionSequence()) {
				Collection<IControlAction> instructionContextItems = item.getJobStepContext(instruction);

				for(IControlAction action : instructionContextItems) {
					facts.add(action);
				}
			}
		}

		IRulesThreadManagerMutable mutableSuperSet = new SuperSetRulesThreadManagerMutable(mutables);

		// dtmFacade is this planner, so drive-time calls from the rules land in getDriveTime
		// below.
		Map<String, Object> globalMap = new HashMap<String, Object>();
		globalMap.put("dtmFacade", getDriveTimeManager());
		IResources estimationResources = getEstimationResources();
		AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(estimationResources, mutableSuperSet);
		try {
			agendaKnowledgeHelper.runRules(globalMap, facts);
		} catch(BizViolation inBizViolation) {
			LOGGER.error("Issue populating job step estimates: " + inBizViolation);
		}

		LOGGER.debug("Finished populating job step estimates for " + inOutEstimationRequests.size() + " estimation requests");

	}

	/**
	 * Wraps the request in a one-element list so the same rules path and error handling apply.
	 */
	@Override
	public void populateJobStepDuration(@NotNull AgvJobStepEstimationRequest inOutEstimationRequest) throws BizViolation {
		Collection<AgvJobStepEstimationRequest> collection = new ArrayList<AgvJobStepEstimationRequest>();
		collection.add(inOutEstimationRequest);
		populateJobStepDurations(collection);
	}

	/**
	 * Returns the path distance divided by the AGV speed, e.g. distance 420 at the default speed
	 * 4.2 gives 100. Both times are ignored. Returns MAX_DRIVE_TIME when no path is stored.
	 */
	@Override
	public Double getDriveTime(IWorker inWorker, IAgvWaypoint inWpOrig, IAgvWaypoint inWpDest, CheJobStepStateEnum inJobStepState,
	                           Date inTimeAtOrig, Date inTimeAtDest) throws BizViolation {
		// An unknown name key yields null, which getAgvSpeed turns into the default speed.
		SimChe agv = _workers.get(inWorker.getNameKey());

		double speed = getAgvSpeed(agv);
		// Both endpoints must be SimBin; any other endpoint type fails the cast with
		// ClassCastException.
		SimBin fromBlock = (SimBin) inWpOrig.getEndpoint();
		SimBin toBlock = (SimBin) inWpDest.getEndpoint();
		SimPath origToDestPath = _distanceMatrix.get(SimPath.buildPathId(fromBlock, toBlock));

		if (origToDestPath != null) {
			long distance = origToDestPath.getDistance();
			return distance/speed;
		}

		return MAX_DRIVE_TIME;
	}

	/**
	 * Passes null for both times, which the six-argument version does not use.
	 */
	@Override
	public Double getDriveTime(IWorker inWorker,
	                           IAgvWaypoint inWpOrig,
	                           IAgvWaypoint inWpDest,
	                           CheJobStepStateEnum inJobStepState) throws BizViolation {
		return getDriveTime(inWorker, inWpOrig, inWpDest, inJobStepState, null, null);
	}

	/**
	 * Uses the agvSpeed attribute when it is set. A null AGV or an unset attribute gives
	 * DEFAULT_AGV_SPEED. A non-Double attribute fails the cast.
	 */
	private double getAgvSpeed(SimChe inAgv) {
		double speed = DEFAULT_AGV_SPEED;
		if(inAgv == null) {
			LOGGER.debug("AGV was null. Use default [" + speed + " m/s]  instead");
			return speed;
		}

		Double value = (Double)inAgv.getAttribute("agvSpeed");

		if(value == null) {
			LOGGER.debug("AGV speed was not set for AGV[" + inAgv.getId() + "]."
								 + " Use default [" + speed + " m/s]  instead");
			return speed;
		}
		else {
			speed = value;
			return speed;
		}
	}

	/**
	 * Looked up from Roastery on every call. A Resources instance is switched to CLASSPATH
	 * execution before it is returned.
	 */
	private IResources getEstimationResources() {
		IResources resources = (IResources) Roastery.getBean("jobStepEstimatorResources");
		if(resources instanceof Resources) {
			((Resources)resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
		}

		return resources;
	}

	private IDriveTimeManager getDriveTimeManager() {return this;}

	/**
	 * Keyed by SimPath.buildPathId of the origin and destination bins.
	 */
	private final HashMap<String, SimPath> _distanceMatrix = new HashMap<>();
	/**
	 * Keyed by worker name key, which getDriveTime matches against IWorker.getNameKey.
	 */
	private final HashMap<String, SimChe> _workers = new HashMap<>();

	/**
	 * The debug messages give this speed in m/s.
	 */
	private static final double DEFAULT_AGV_SPEED = 4.2;
	private static final double MAX_DRIVE_TIME = 10000;
	private static final Logger LOGGER = Logger.getLogger(SimAgvJobStepPlanner.class);
}
