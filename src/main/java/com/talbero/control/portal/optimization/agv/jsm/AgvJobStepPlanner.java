package com.talbero.control.portal.optimization.agv.jsm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepEstimationRequest;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.IAgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvJobStep;
import com.talbero.control.portal.optimization.agv.model.IAgvJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides algorithmic commands to perform the forward/backward chaining estimation algorithm to find the job step completion time for an AGV worker for given assignments (moves)
 */
public class AgvJobStepPlanner implements IAgvJobStepPlanner, Serializable {

	/**
	 * Quadrant of a job step within a single or twin move execution.
	 */
	private enum JobQuadrantEnum {
		FIRST,
		SECOND,
		THIRD,
		FOURTH
	}

	private static final Logger LOGGER = LogManager.getLogger(AgvJobStepPlanner.class);

	@Override
	public void init(IAgvJobStepProjectionsProvider inProvider, IAgvModel inModel) {
		_provider = inProvider;
		_agvModel = inModel;
	}

	/**
	 * Log a message for tracing in debug
	 *
	 * @param inMsg The message to log
	 */
	private void log(String inMsg) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(inMsg);
		}
	}

	/**
	 * Gets a list of the job state enums, as would be in the old CHE world , for the given AGV
	 *
	 * @param inAgvControlAction The related control action
	 * @return List of CheJobStepState enums
	 */
	private List<CheJobStepStateEnum> getAgvJobStepStates(IAgvControlAction inAgvControlAction) {
		List<CheJobStepStateEnum> jobStepStates = new ArrayList<CheJobStepStateEnum>();
		//The job step type list should be an ordered list for the estimate calculation
		List<IAgvJobStepType> jobStepTypes = inAgvControlAction.getJobStepModelContext().getJobStepSequence();
		for (IAgvJobStepType jobStepType : jobStepTypes) {
			jobStepStates.add(jobStepType.getEnum());
		}
		return jobStepStates;
	}

	/**
	 * Sequentially and recursively calculates the given control actions and all their predecessors up to the free pool.
	 * Only missing estimates are calculated
	 *
	 * @param inAgvControlActions The actions to be calculated
	 * @param inStackDepthLevel   The depth level for the recursive call: the calculation halts and throws an error if the depth level exceeds 10
	 * @throws BizViolation             When a loop occurs in the recursive assignment chain following
	 * @return a collection of AGVs with stale controlActions
	 */
	private Collection<IAgvWorker> updateAllEstimatesAndReturnStaleAGVs(Collection<IAgvControlAction> inAgvControlActions, int inStackDepthLevel) throws BizViolation {

		//Avoid infinite recursion and throw a business exception
		if (inStackDepthLevel > 10 && !inAgvControlActions.isEmpty()) {
			// Calls start at depth 0 and each predecessor level adds one, so the violation fires
			// from depth 11 on. An empty collection never triggers it. The message names the
			// worker of the first action.
			throw BizViolation.create(ControlPropertyKeys.ERROR_JOB_STEP_PLANNER_FAILED_TO_TRAVERSE_ASSIGNMENTS_CHAIN, null, inAgvControlActions.iterator().next().getWorker().getNameKey());
		}

		//A set of AGVs whose ControlAction were marked as stale
		Collection<IAgvWorker> staleAGVs = new ArrayList<IAgvWorker>();

		CodeTimer codeTimer = null;
		if (LOGGER.isTraceEnabled()) {
			codeTimer = new CodeTimer(LOGGER, Level.TRACE);
		}

		int jobStepEstimatesCount = 0;

		//Loop on all the ControlActions and start the forward chaining estimation for each one of them
		for (IAgvControlAction controlAction : inAgvControlActions) {

			//Calculate the estimated completion time for the busy AGV
			Calendar estimationCalendar = Calendar.getInstance();
			// The calendar starts at the current clock time and keeps it when the chosen worker
			// time is null, since setEstimationCalendarTime ignores null dates.
			if (controlAction.getWorker().isBusy()) {
				setEstimationCalendarTime(estimationCalendar, controlAction.getWorker().getLastKnownTime());
			} else {
				//Otherwise start from the worker start time
				setEstimationCalendarTime(estimationCalendar, controlAction.getWorker().getStartTime());
			}

			if (LOGGER.isTraceEnabled()) {
				codeTimer.reportInterval("JSM forward estimation start for[" + controlAction.getNameKey() + "]", true);
			}


			if (controlAction.isUnderway()) {
				//Check if the worker's current job step belongs to the job step sequence of this action
				if (controlAction.getJobStepModelContext().getJobStepSequence().contains(controlAction.getWorker().getJobStepType())) {
					// An existing estimate for the current step is reused as is. Only a missing
					// one is requested from the provider and then checked for staleness.
					if (controlAction.getJobStepEstimate(controlAction.getWorker().getJobStepType()) != null) {
						setEstimationCalendarTime(estimationCalendar, controlAction.getJobStepEstimate(controlAction.getWorker().getJobStepType()).getEstimatedJobStepEnd());
					} else {
						//Estimate the step duration and advance the planning calendar
						AgvJobStepEstimationRequest remainingRequest = new AgvJobStepEstimationRequest(controlAction, controlAction.getWorker().getJobStepType().getEnum(), estimationCalendar.getTime(), false);
						_provider.populateJobStepDuration(remainingRequest);
						IAgvJobStep remainingEstimate = remainingRequest.getControlAction().getJobStepEstimate(controlAction.getWorker().getJobStepType());

						//The job step estimate end time needs to be at least same as the snapshot time.
						if (remainingEstimate.getEstimatedJobStepEnd().after(DateUtils.addSeconds(_agvModel.getSnapshotTime(), (-1 * AgvJobStepTypeAdapter.getAdapter(remainingEstimate.getAgvJobStepType()).getStaleProjectionDelayThreshold())))) {
							// Reached only while the estimate ends after the snapshot time minus
							// the step's stale delay threshold. For example, a 12:00:00 snapshot
							// with a 30 s threshold accepts any end after 11:59:30.
							setEstimationCalendarTime(estimationCalendar, remainingEstimate.getEstimatedJobStepEnd());
						} else {

							//The estimate end time is prior to the snapshot time, marking it as stale
							staleAGVs.add(controlAction.getWorker());
							//Move the calendar time to the current snapshot time
							setEstimationCalendarTime(estimationCalendar, _agvModel.getSnapshotTime());
							Date start = estimationCalendar.getTime();

							//Keep the duration of the stale estimate
							int delta = (int) (remainingEstimate.getEstimatedJobStepEnd().getTime() - remainingEstimate.getEstimatedJobStepStart().getTime()) / 1000;

							estimationCalendar.add(Calendar.SECOND, delta);
							Date end = estimationCalendar.getTime();

							if (LOGGER.isInfoEnabled()) {
								LOGGER.info("Job step [" + remainingEstimate + " is stale");
							}
							//As the estimate is stale, a new prediction is made
							remainingEstimate.setEstimates(start, end);

							if (LOGGER.isInfoEnabled()) {
								LOGGER.info("Stale job step has been updated:" + remainingEstimate);
							}
						}
					}
				} else {
					//If the current job step type is not part of the control action job step context, then the AGV worker is not in a normal state
					if (ControlCommandType.KEEP.equals(controlAction.getControlCommandType())) {
						// Only KEEP actions warn. For other command types, a current step outside
						// the sequence is passed over silently, and estimation starts from the
						// calendar as set above.
						LOGGER.warn("The AGV worker [" + controlAction.getWorker().getNameKey() + "] is in a corrupted job step state");
					}
				}
			}

			try {
				//Loop through the predecessor chain of ControlActions and advance the planning calendar
				IAgvJobStepType nextStep = controlAction.getNextJobStepType();

				// A null next step means no step is left to estimate. When the next step is not in
				// the sequence, lastIndexOf yields -1, listIterator throws, and the catch below
				// logs it.
				if (nextStep != null) {
					//Start the execution using the job step type for which we do not have an estimate
					Iterator<IAgvJobStepType> iter = controlAction.getJobStepModelContext().getJobStepSequence().listIterator(
							controlAction.getJobStepModelContext().getJobStepSequence().lastIndexOf(nextStep));

					while (iter.hasNext()) {
						IAgvJobStepType jobStepType = iter.next();

						//If there is already an estimate for this job step type, advance the calendar to its end and go to the next one
						if (controlAction.getJobStepEstimate(jobStepType) != null) {
							// Steps that already carry an estimate are not recomputed; the
							// calendar only follows their end.
							setEstimationCalendarTime(estimationCalendar, controlAction.getJobStepEstimate(jobStepType).getEstimatedJobStepEnd());
							continue;
						}

						IAgvControlAction precedingControlAction = getPreceedingControlAction(controlAction, jobStepType);
						if (precedingControlAction != null) {

							JobQuadrantEnum quadrant = calculateQuadrant(controlAction, jobStepType);

							//Drive stage needs to resolve: Are the estimate for the preceding move available. if not then need to
							//calculate the estimate for the preceding move first.
							if (getPrecedingTimeEstimate(precedingControlAction, quadrant) == null) {
								List<IAgvControlAction> list = new ArrayList<IAgvControlAction>();
								list.add(precedingControlAction);
								//Recursive call on the predecessor control actions
								staleAGVs.addAll(updateAllEstimatesAndReturnStaleAGVs(list, (inStackDepthLevel + 1)));


								if (LOGGER.isTraceEnabled()) {
									codeTimer.reportInterval("Recursive forward estimation call for[" + controlAction.getNameKey() + "] to [" + precedingControlAction.getNameKey() + "]");
								}
							}

							//Advance the planning calendar time
							setEstimationCalendarTime(estimationCalendar, getPrecedingTimeEstimate(precedingControlAction, quadrant));
						}

						//The recursive call may already have estimated this job step (e.g. through the related action)
						if (controlAction.getJobStepEstimate(jobStepType) != null) {

							setEstimationCalendarTime(estimationCalendar, controlAction.getJobStepEstimate(jobStepType).getEstimatedJobStepEnd());
							continue;
						}

						AgvJobStepEstimationRequest request = null;
						// Workers marked stale earlier in this call, including by the recursive
						// calls, get requests of type UPDATE_BY_JOB_STEP_MANAGER for every later
						// step.
						if (staleAGVs.contains(controlAction.getWorker())) {
							request = new AgvJobStepEstimationRequest(controlAction, jobStepType.getEnum(), estimationCalendar.getTime(), false, new ArrayList<>(), JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
						} else {
							request = new AgvJobStepEstimationRequest(controlAction, jobStepType.getEnum(), estimationCalendar.getTime(), false);
						}
						_provider.populateJobStepDuration(request);
						++jobStepEstimatesCount;
						// The provider is expected to have stored an estimate for this step on the
						// action. Without one this line throws, and the catch below drops the
						// remaining steps of this action.
						setEstimationCalendarTime(estimationCalendar, request.getControlAction().getJobStepEstimate(jobStepType).getEstimatedJobStepEnd());
					}
				}

				if (LOGGER.isTraceEnabled()) {
					codeTimer.reportInterval("JSM forward estimation end for[" + controlAction.getNameKey() + "]", true);
				}

				log("JSM has updated all estimates for: " + controlAction);
			} catch (Exception e) {
				// Any failure is logged here and only abandons the rest of this action; the loop
				// continues with the next action. This includes the depth BizViolation thrown by a
				// nested call, which therefore does not reach the caller.
				LOGGER.error("Couldn't calculate the completion time for the action[" + controlAction.getNameKey() + "]: " + e, e);
			}
		}

		// Built with addAll into a list, so the same worker can appear more than once.
		return staleAGVs;
	}


	@Override
	public void updateAllEstimates(Collection<IAgvControlAction> inAgvControlActions) throws BizViolation {
		//As stale AGVs are ignored at this level, discard the returned collection directly
		updateAllEstimatesAndReturnStaleAGVs(inAgvControlActions, 0);
	}

	/**
	 * Gets the preceding time estimate for control action potential assignment. If not available, returns null
	 *
	 * @param inPrecedingControlAction The preceding control action.
	 * @param inQuadrant               Which quadrant to resolve
	 * @return The preceding time estimate
	 */
	private Date getPrecedingTimeEstimate(
			IAgvControlAction inPrecedingControlAction,
			JobQuadrantEnum inQuadrant) {

		// For FIRST the predecessor's full completion time is used; the other quadrants use the
		// end of a single step of the preceding action.
		if (JobQuadrantEnum.FIRST.equals(inQuadrant)) {
			return inPrecedingControlAction.getEstimatedCompletionTime();
		}

		IAgvJobStepType precedingJobStepType = getPrecedingJobStepType(inPrecedingControlAction, inQuadrant);

		if (precedingJobStepType != null) {
			IAgvJobStep jobStepEstimate = inPrecedingControlAction.getJobStepEstimate(precedingJobStepType);

			if (jobStepEstimate != null) {
				return jobStepEstimate.getEstimatedJobStepEnd();
			}
		}

		return null;
	}

	/**
	 * FOURTH waits for the LadenAtDest step of the preceding action, and every other quadrant
	 * waits for its EmptyAtOrig step. The first matching step in sequence order is returned, or
	 * null when the sequence has none.
	 */
	private IAgvJobStepType getPrecedingJobStepType(IAgvControlAction inPrecedingControlAction,
													JobQuadrantEnum inQuadrant) {
		AgvJobStepTypeAdapter jobStepTypeAdapter = null;
		if (JobQuadrantEnum.FOURTH.equals(inQuadrant)) {
			jobStepTypeAdapter = AgvJobStepTypeAdapter.LadenAtDest;
		} else {
			jobStepTypeAdapter = AgvJobStepTypeAdapter.EmptyAtOrig;
		}

		for (IAgvJobStepType jobStepType : inPrecedingControlAction.getJobStepModelContext().getJobStepSequence()) {
			AgvJobStepTypeAdapter adapter = AgvJobStepTypeAdapter.getAdapter(jobStepType);
			if (adapter.equals(jobStepTypeAdapter)) {
				return jobStepType;
			}
		}

		return null;
	}

	/**
	 * TWIN_FIRST maps empty legs (Idle, EmptyToOrig, EmptyAtOrig) to FIRST and laden legs
	 * (LadenToDest, LadenAtDest) to THIRD. TWIN_SECOND maps them to SECOND and FOURTH. Any other
	 * execution order, and any twin step outside those adapters, gives FIRST.
	 */
	private JobQuadrantEnum calculateQuadrant(
			IAgvControlAction inControlAction,
			IAgvJobStepType inJobStepType) {
		JobQuadrantEnum quadrantEnum = null;

		if (JobExecutionOrderEnum.TWIN_FIRST.equals(inControlAction.getMoveExecutionOrder())) {
			if (AgvJobStepTypeAdapter.Idle.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType)) ||
					AgvJobStepTypeAdapter.EmptyToOrig.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType)) ||
					AgvJobStepTypeAdapter.EmptyAtOrig.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType))) {
				//First Quadrant
				quadrantEnum = JobQuadrantEnum.FIRST;
			} else if (AgvJobStepTypeAdapter.LadenToDest.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType)) ||
					AgvJobStepTypeAdapter.LadenAtDest.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType))) {
				//Third Quadrant
				quadrantEnum = JobQuadrantEnum.THIRD;
			}
		} else if (JobExecutionOrderEnum.TWIN_SECOND.equals(inControlAction.getMoveExecutionOrder())) {
			if (AgvJobStepTypeAdapter.Idle.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType)) ||
					AgvJobStepTypeAdapter.EmptyToOrig.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType)) ||
					AgvJobStepTypeAdapter.EmptyAtOrig.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType))) {
				//Second Quadrant
				quadrantEnum = JobQuadrantEnum.SECOND;
			} else if (AgvJobStepTypeAdapter.LadenToDest.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType)) ||
					AgvJobStepTypeAdapter.LadenAtDest.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType))) {
				//Fourth Quadrant
				quadrantEnum = JobQuadrantEnum.FOURTH;
			}
		} else {
			//For single moves and moves without a relation i.e. the first quadrant
			quadrantEnum = JobQuadrantEnum.FIRST;
		}

		if (quadrantEnum == null) {
			//Defaulting to first quadrant
			quadrantEnum = JobQuadrantEnum.FIRST;
		}

		return quadrantEnum;
	}

	/**
	 * Return the preceding control action for inAgvControlAction.
	 * In the first quadrant return the control action for the preceding move (if any).
	 * Otherwise return the related control action.
	 *
	 * @param inAgvControlAction IAgvControlAction for which to find the preceding control action
	 * @param inJobStepType      The job step type for which the preceding control action is needed
	 * @return the preceding control action
	 */
	private IAgvControlAction getPreceedingControlAction(
			IAgvControlAction inAgvControlAction,
			IAgvJobStepType inJobStepType) {

		if (inJobStepType == null) {
			return null;
		}

		//Steps to or at origin and laden at destination have no preceding control action
		if (!AgvJobStepTypeAdapter.EmptyToOrig.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType)) &&
				!AgvJobStepTypeAdapter.EmptyAtOrig.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType)) &&
				!AgvJobStepTypeAdapter.LadenAtDest.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType))) {

			// For a single move, only the Idle step waits for a preceding action.
			if (JobExecutionOrderEnum.SINGLE.equals(inAgvControlAction.getMoveExecutionOrder()) &&
					!AgvJobStepTypeAdapter.Idle.equals(AgvJobStepTypeAdapter.getAdapter(inJobStepType))) {
				return null;
			}

			JobQuadrantEnum quadrant = calculateQuadrant(inAgvControlAction, inJobStepType);

			if (JobQuadrantEnum.FIRST.equals(quadrant)) {
				IAgvMove precedingMove = null;
				List<IAgvMove> assignedMoves = inAgvControlAction.getWorker().getAssignedMoves();
				// A move already in the worker's queue is preceded by the move before it, and the
				// first queued move by none. A move not yet queued follows the last queued move.
				if (assignedMoves.contains(inAgvControlAction.getMove())) {
					int controlActionMoveIndex = assignedMoves.lastIndexOf(inAgvControlAction.getMove());
					if (controlActionMoveIndex > 0) {
						precedingMove = assignedMoves.get(controlActionMoveIndex - 1);
					}
				} else if (!assignedMoves.isEmpty()) {
					precedingMove = assignedMoves.get(assignedMoves.size() - 1);
				}

				//Find the action of the preceding move; without assigned moves, the related action may precede
				//when it is the first cycle of an idle dispatch and this one the second cycle
				IAgvControlAction preceedingControlAction = null;
				Collection<String> controlActionTypeFilter = new ArrayList<String>();

				if (precedingMove != null) {
					// The preceding move's action is looked up with the same command type as the
					// related action: Cancel when that action is cancelled, Keep otherwise. A
					// missing action is created from the model.
					if ((inAgvControlAction.getRelatedControlAction() != null) && (ControlCommandType.CANCEL.equals(inAgvControlAction.getRelatedControlAction().getControlCommandType()))) {
						controlActionTypeFilter.add("Cancel");
					} else {
						controlActionTypeFilter.add("Keep");
					}

					preceedingControlAction = _agvModel.findActionWithInclusiveFilter(inAgvControlAction.getWorker(), precedingMove, controlActionTypeFilter);
					if (preceedingControlAction == null) {
						preceedingControlAction = _agvModel.createActionWithInclusiveFilter(inAgvControlAction.getWorker(), precedingMove, controlActionTypeFilter);
					}
				} else if (assignedMoves.isEmpty() && inAgvControlAction.getRelatedControlAction() != null) {
					controlActionTypeFilter.add("Dispatch");
					controlActionTypeFilter.add("Idle");
					controlActionTypeFilter.add("SecondCycle");

					Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
					relatedControlActionTypeFilter.add("Dispatch");
					relatedControlActionTypeFilter.add("Idle");
					relatedControlActionTypeFilter.add("FirstCycle");

					// Both filters must match fully: this action as the second cycle of an idle
					// dispatch, and the related action as the first cycle.
					if (inAgvControlAction.getControlActionType().isMatchingAll(controlActionTypeFilter) &&
							inAgvControlAction.getRelatedControlAction().getControlActionType().isMatchingAll(relatedControlActionTypeFilter)) {
						preceedingControlAction = inAgvControlAction.getRelatedControlAction();
					}
				}

				return preceedingControlAction;
			} else {
				//Otherwise return the related control action
				return inAgvControlAction.getRelatedControlAction();
			}
		}

		return null;
	}


	@Override
	public void getForwardChainCompletionTimeEstimateForChe(Collection<IAgvWorker> inAgvWorkers, ControlCommandType inCommandType) throws BizViolation {
		List<IAgvControlAction> relatedControlActions = new ArrayList<IAgvControlAction>();

		Collection<String> commandTypeFilter = new ArrayList<String>();
		String controlCommandType = null;
		// Only CANCEL selects Cancel actions. KEEP and any other value select Keep, the latter
		// after a warning.
		if (ControlCommandType.CANCEL == inCommandType) {
			controlCommandType = "Cancel";
		} else {
			if (ControlCommandType.KEEP != inCommandType) {
				LOGGER.warn("ControlCommandType[" + inCommandType + "] was passed in as parameter. The allowed values are [" + ControlCommandType.KEEP + "," + ControlCommandType.CANCEL + "]");
			}

			controlCommandType = "Keep";
		}

		commandTypeFilter.add(controlCommandType);

		//The objective is to find the last busy worker move that is linked to the action with the requested command type
		for (IAgvWorker worker : inAgvWorkers) {
			if (worker.isBusy()) {
				// Relies on a busy worker having at least one assigned move, since get(-1) throws
				// on an empty list. The estimate is chained from the last move.
				IAgvMove lastMove = worker.getAssignedMoves().get(worker.getAssignedMoves().size() - 1);
				IAgvControlAction action = _agvModel.findActionWithInclusiveFilter(worker, lastMove, commandTypeFilter);

				//Proceed with creating a copy of the assignment to trigger the estimate calculation
				if (action == null) {
					LOGGER.warn("Could not find any[" + controlCommandType + "] control action for the worker["
							+ worker.getNameKey() + " with the last assigned move["
							+ lastMove + "]");

					action = _agvModel.createActionWithInclusiveFilter(worker, lastMove, commandTypeFilter);
				}

				// When no action can be found or created, an existing worker completion time is
				// kept; only a missing one falls back to the start time.
				if (action != null) {
					relatedControlActions.add(action);
				} else if (worker.getEstimatedCompletionTime() == null) {
					//Business bug. Let's assume the AGV worker is idle
					worker.setEstimatedCompletionTime(worker.getStartTime());
				}
			} else {
				// Idle workers are available from their start time, with no forward chaining.
				worker.setEstimatedCompletionTime(worker.getStartTime());
			}
		}

		//Calls updateAllEstimates() to trigger the forward chaining
		updateAllEstimates(relatedControlActions);

		//Now set the estimated completion time for each worker
		for (IAgvControlAction action : relatedControlActions) {
			// Copies the chained completion time to the worker; a null action time is copied as
			// well.
			action.getWorker().setEstimatedCompletionTime(action.getEstimatedCompletionTime());

			log("JSM has calculated the estimated completion time: " + action.getEstimatedCompletionTime() + " for the busy AGV worker[" + action.getWorker().getNameKey() + "]");
		}
	}

	/**
	 * From the AgvMove, for which the ready time needs to be calculated, get the related move and related control action
	 *
	 * @param inOutJsmBackwardChainRequests Stack to which related request will be added
	 * @param inOutRelatedActions           Control actions keyed by move gkey and action type gkey
	 */
	private void createRelatedBackwardChainingRequest(
			Deque<AgvJsmBackwardChainRequest> inOutJsmBackwardChainRequests,
			MultiKeyMap inOutRelatedActions) throws BizViolation {
		AgvJsmBackwardChainRequest result = null;
		AgvJsmBackwardChainRequest inJsmBackwardChainRequest = null;
		IAgvControlAction action = null;
		if (!inOutJsmBackwardChainRequests.isEmpty()) {
			inJsmBackwardChainRequest = inOutJsmBackwardChainRequests.peek();
			// Actions are cached by move gkey and action type gkey. The top request must already
			// be cached, otherwise no twin request is added.
			action = (IAgvControlAction) inOutRelatedActions.get(inJsmBackwardChainRequest.getAgvMove().getGkey(), inJsmBackwardChainRequest.getActionType().getGkey());

			if (action == null) {
				return;
			}

			// Only the first related move key is used, and only when the model still holds that
			// move.
			if ((!inJsmBackwardChainRequest.getAgvMove().getRelatedMoveKeys().isEmpty()) &&
					(_agvModel.getMoves().getByKey(inJsmBackwardChainRequest.getAgvMove().getRelatedMoveKeys().iterator().next()) != null)) {

				IAgvMove twinMove = _agvModel.getMoves().getByKey(inJsmBackwardChainRequest.getAgvMove().getRelatedMoveKeys().iterator().next());

				IAgvControlActionType twinType = findMostRelevantTwinActionType(inJsmBackwardChainRequest.getActionType(), twinMove);
				// An action that already has a related action keeps that link. No new twin action
				// is created then, but a twin request can still be built below.
				if (twinMove != null && twinType != null && action.getRelatedControlAction() == null) {
					//Related actions are needed to override the twin moves relation.
					//create an action for related move: create only for the preceding states
					IAgvControlAction relatedAction = _agvModel.createActionWithInclusiveFilter(action.getWorker(), twinMove, twinType.getStructuredRepresentation().values());
					if (relatedAction == null) {
						throw BizViolation.create(ControlPropertyKeys.ERROR_JSM_CANNOT_FIND_CONTROLACTION_FOR_MOVE, null, twinMove);
					}

					//Connect the actions
					action.setRelatedAction(relatedAction);
					relatedAction.setRelatedAction(action);

					//Add control action to ActionCache for future access
					if (!inOutRelatedActions.containsKey(twinMove.getGkey(), twinType.getGkey())) {
						inOutRelatedActions.put(twinMove.getGkey(), twinType.getGkey(), relatedAction);
					}
				}

				if (JobExecutionOrderEnum.TWIN_FIRST.equals(action.getMoveExecutionOrder())) {
					//Dummy protection : if the size equals 1, it means that we are at the first level of the stack
					if (inOutJsmBackwardChainRequests.size() == 1 &&
							AgvJobStepTypeAdapter.LadenAtDest.equals(inJsmBackwardChainRequest.getTerminalJobStepTypeAdapter())) {
						// Only for the bottom request, a LadenAtDest terminal is cut back to
						// EmptyAtOrig, so the twin request below is always built at the first
						// level.
						inJsmBackwardChainRequest.setTerminalJobStepTypeAdapter(AgvJobStepTypeAdapter.EmptyAtOrig);
					}

					if (!AgvJobStepTypeAdapter.LadenAtDest.equals(inJsmBackwardChainRequest.getTerminalJobStepTypeAdapter())) {
						// With a terminal other than LadenAtDest, the twin move gets a request
						// built with the Idle and EmptyAtOrig adapters. A LadenAtDest terminal
						// yields a twin request only when the stack holds exactly two entries.
						result = new AgvJsmBackwardChainRequest(twinMove, inJsmBackwardChainRequest.getPlannedTime(), AgvJobStepTypeAdapter.Idle, twinType, AgvJobStepTypeAdapter.EmptyAtOrig);
					} else if (inOutJsmBackwardChainRequests.size() == 2) {
						//Safe to assume to dummy protection established higher up in this code
						result = new AgvJsmBackwardChainRequest(twinMove, inJsmBackwardChainRequest.getPlannedTime(), AgvJobStepTypeAdapter.EmptyAtOrig, twinType, null);
					}

				} else if (JobExecutionOrderEnum.TWIN_SECOND.equals(action.getMoveExecutionOrder())) {
					//Dummy protection : if the size equals 1, it means that we are at the first level of the stack
					if (inOutJsmBackwardChainRequests.size() == 1 &&
							AgvJobStepTypeAdapter.LadenAtDest.equals(inJsmBackwardChainRequest.getTerminalJobStepTypeAdapter())) {
						inJsmBackwardChainRequest.setTerminalJobStepTypeAdapter(AgvJobStepTypeAdapter.EmptyAtOrig);
					}

					// The twin move gets a request only when this request's terminal is
					// EmptyAtOrig.
					if (AgvJobStepTypeAdapter.EmptyAtOrig.equals(inJsmBackwardChainRequest.getTerminalJobStepTypeAdapter())) {
						result = new AgvJsmBackwardChainRequest(twinMove, inJsmBackwardChainRequest.getPlannedTime(), AgvJobStepTypeAdapter.EmptyAtOrig, twinType, null);
					}
				}
			}
		}

		if (result != null && result.getAgvMove() != null && result.getActionType() != null) {
			//Add result to the stack of requests
			inOutJsmBackwardChainRequests.push(result);

			//avoid infinite recursion
			//and use 10 stack depth as a protection
			if (inOutJsmBackwardChainRequests.size() >= 10) {
				// The limit counts stack entries, so at most nine requests chain. peek names the
				// move of the request just pushed.
				throw BizViolation.create(ControlPropertyKeys.ERROR_JOB_STEP_PLANNER_FAILED_TO_TRAVERSE_ASSIGNMENTS_CHAIN, null, inOutJsmBackwardChainRequests.peek().getAgvMove().getNameKey());
			}

			//recursive call on the related move
			createRelatedBackwardChainingRequest(inOutJsmBackwardChainRequests, inOutRelatedActions);
		}
	}

	/**
	 * This method find a twin action type that is the most relevant to the prime one for the twin move
	 *
	 * @param inPrimeActionType The action type of the prime move
	 * @param inMove            The twin move
	 * @return the best fitting action type, or null if none is found
	 */
	@Nullable
	private IAgvControlActionType findMostRelevantTwinActionType(@Nullable IAgvControlActionType inPrimeActionType, @Nullable IAgvMove inMove) {
		List<ControlActionTypeCategory> includedCategories = new ArrayList<ControlActionTypeCategory>();
		includedCategories.add(ControlActionTypeCategory.STATUS);
		includedCategories.add(ControlActionTypeCategory.ACTION);
		includedCategories.add(ControlActionTypeCategory.ZONE);
		includedCategories.add(ControlActionTypeCategory.ORDER);

		// Lower scores fit better. A type scoring 10000 or more is never chosen, and on equal
		// scores the first type found is kept.
		int bestFitnessScore = 10000;
		IAgvControlActionType result = null;
		if (inPrimeActionType != null && inMove != null) {
			for (IAgvControlActionType type : _agvModel.getAgvControlActionTypes()) {
				int currentFitnessScore = inPrimeActionType.getFitnessScore(type);

				//Only consider types with a better score than the best one found so far
				if (currentFitnessScore < bestFitnessScore) {
					int partialScore = 0;
					for (ControlActionTypeCategory category : includedCategories) {
						String prevValue = inPrimeActionType.getStructuredRepresentation().get(category);
						String nextValue = type.getStructuredRepresentation().get(category);

						partialScore += category.getFitnessScore(prevValue, nextValue);
					}

					//Only if all primary categories are equal, then consider it as a possible good fit
					if (partialScore == 0) {
						//now check if one can find an action associated to the move and that type
						IAgvControlAction action = _agvModel.createActionWithInclusiveFilter(null, inMove, type.getStructuredRepresentation().values());
						if (action != null) {
							bestFitnessScore = currentFitnessScore;
							result = type;
						}
					}
				}
			}

			return result;
		}

		return result;
	}

	/**
	 * This method implements the backward chaining estimation algorithm which computes the Ready To Go (RTG) time of a move based on a planned arrival date processed at a specific stage of the drive
	 *
	 * @param inJsmBackwardChainRequests List of requests to calculate the ready time estimate
	 * @throws BizViolation            in case of failure to resolve business context during job step estimate calculation
	 */
	@Override
	public void getBackwardChainReadyTimeEstimateForJob(Collection<AgvJsmBackwardChainRequest> inJsmBackwardChainRequests) throws BizViolation {
		List<AgvJsmBackwardChainRequest> sortedRequests = new ArrayList<AgvJsmBackwardChainRequest>();
		MultiKeyMap relatedActions = new MultiKeyMap();

		for (AgvJsmBackwardChainRequest request : inJsmBackwardChainRequests) {
			Collection<String> filter = new ArrayList<String>();
			// Without an action type the filter is empty.
			if (request.getActionType() != null) {
				filter.addAll(request.getActionType().getStructuredRepresentation().values());
			}

			IAgvControlAction action = _agvModel.createActionWithInclusiveFilter(null, request.getAgvMove(), filter);

			// A request needs an action whose job step model resolves the projected adapter.
			// Otherwise the whole call fails with a BizViolation before any time is estimated.
			if (action != null && action.getJobStepModelContext().resolveJobStep(request.getProjectedJobStepTypeAdapter()) != null) {
				// The action's actual type replaces the requested one, so the cache key and later
				// lookups use the same gkey.
				request.setActionType(action.getControlActionType());
				relatedActions.put(request.getAgvMove().getGkey(), request.getActionType().getGkey(), action);

				Deque<AgvJsmBackwardChainRequest> stack = new ArrayDeque<AgvJsmBackwardChainRequest>();
				stack.push(request);
				createRelatedBackwardChainingRequest(stack, relatedActions);

				// ArrayDeque iterates from the most recently pushed element, so each twin request
				// is listed before the request that produced it. The planned-time hand-over in the
				// loop below depends on this order.
				for (AgvJsmBackwardChainRequest relatedRequest : stack) {
					sortedRequests.add(relatedRequest);
				}
			} else {
				throw BizViolation.create(ControlPropertyKeys.ERROR_JSM_CANNOT_FIND_CONTROLACTION_FOR_MOVE, null, request.getAgvMove());
			}
		}

		//The iteration starts from the first
		//The first planned date is set from the outside
		//For a related request, the planned time is the planned arrival time of the previous request
		for (AgvJsmBackwardChainRequest backwardChainRequest : sortedRequests) {
			Calendar estimationCalendar = Calendar.getInstance();
			// A request whose immediate predecessor in the list is its related move takes that
			// move's freshly computed arrival at the predecessor's drive stage as its planned
			// time. This replaces the time given by the caller. Only the first related move key is
			// compared.
			if ((!backwardChainRequest.getAgvMove().getRelatedMoveKeys().isEmpty())
					&& (sortedRequests.lastIndexOf(backwardChainRequest) != 0)
					&& sortedRequests.get(sortedRequests.lastIndexOf(backwardChainRequest) - 1).getAgvMove().getGkey().equals(backwardChainRequest.getAgvMove().getRelatedMoveKeys().iterator().next())) {
				AgvJsmBackwardChainRequest previousRequest = sortedRequests.get(sortedRequests.lastIndexOf(backwardChainRequest) - 1);
				backwardChainRequest.setPlannedTime(previousRequest.getAgvMove().getPlannedArrivalTime(previousRequest.getProjectedJobStepTypeAdapter().getDriveStage()));
			}

			CodeTimer codeTimer = null;
			if (LOGGER.isTraceEnabled()) {
				codeTimer = new CodeTimer(LOGGER, Level.TRACE);
			}

			// A null planned time leaves the calendar at the current clock time.
			Date startTime = backwardChainRequest.getPlannedTime();
			setEstimationCalendarTime(estimationCalendar, startTime);

			if (LOGGER.isTraceEnabled()) {
				codeTimer.reportInterval("JSM backward estimation start for[" + backwardChainRequest.getAgvMove().getNameKey() + "]", true);
			}

			log("Calculating backward chain estimates for move["
					+ backwardChainRequest.getAgvMove().getNameKey() + "] and the action type["
					+ backwardChainRequest.getActionType() + "]"
					+ "\n with planned completion time: " + estimationCalendar.getTime()
					+ " set at[" + backwardChainRequest.getTerminalJobStepTypeAdapter().name() + "]");

			// Without a cached action no step is estimated, and the arrival time set below equals
			// the planned time.
			IAgvControlAction action = (IAgvControlAction) relatedActions.get(backwardChainRequest.getAgvMove().getGkey(), backwardChainRequest.getActionType().getGkey());
			if (action != null) {
				//The job step type list should be an ordered list for the estimate calculation
				List<IAgvJobStepType> jobStepTypes = action.getJobStepModelContext().getJobStepSequence();

				IAgvJobStepType projectedStepType = action.getJobStepModelContext().resolveJobStep(backwardChainRequest.getProjectedJobStepTypeAdapter());
				IAgvJobStepType terminalStepType = action.getJobStepModelContext().resolveJobStep(backwardChainRequest.getTerminalJobStepTypeAdapter());

				//Now find their top of stack job step
				int startIndex = jobStepTypes.lastIndexOf(terminalStepType);
				int stopIndex = jobStepTypes.lastIndexOf(projectedStepType);

				// Walks backward from the terminal step down to, but excluding, the projected
				// step. For example, a terminal at index 4 and a projected step at index 1
				// estimates steps 4, 3 and 2, so the result is the start of step 2. When the
				// terminal step is not in the sequence, lastIndexOf gives -1, nothing is
				// estimated, and the planned time becomes the arrival.
				for (int jobStepIndex = startIndex; jobStepIndex > stopIndex; jobStepIndex--) {
					IAgvJobStepType jobStepType = jobStepTypes.get(jobStepIndex);

					// Each request is anchored at the current calendar time, which is the start of
					// the step estimated just before it.
					AgvJobStepEstimationRequest agvJobEstimateRequest = new AgvJobStepEstimationRequest(action, jobStepType.getEnum(), estimationCalendar.getTime(), true, new ArrayList<>(),
							JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);

					_provider.populateJobStepDuration(agvJobEstimateRequest);

					// A missing estimate leaves the calendar unchanged, so the next earlier step
					// is anchored at the same time.
					if (agvJobEstimateRequest.getControlAction().getJobStepEstimate(jobStepType) != null) {
						//Set the new estimated start time for the given step
						setEstimationCalendarTime(estimationCalendar, agvJobEstimateRequest.getControlAction().getJobStepEstimate(jobStepType).getStartTime());
					} else {
						LOGGER.warn("Backward chain job step estimation returned null value for request["
								+ backwardChainRequest.getAgvMove() + ","
								+ backwardChainRequest.getProjectedJobStepTypeAdapter() + "]");
					}
				}
			}

			//set drive action stage ready time on the computed time by the job step estimate calculation from projected to planned
			backwardChainRequest.getAgvMove().setPlannedArrivalTime(backwardChainRequest.getProjectedJobStepTypeAdapter().getDriveStage(), estimationCalendar.getTime());

			log("JSM has updated the planned ITV arrival time for move["
					+ backwardChainRequest.getAgvMove().getNameKey()
					+ "] at the stage["
					+ backwardChainRequest.getProjectedJobStepTypeAdapter().getDriveStage().getNameKey() + "] to be: "
					+ backwardChainRequest.getAgvMove().getPlannedArrivalTime(backwardChainRequest.getProjectedJobStepTypeAdapter().getDriveStage()));

			if (LOGGER.isTraceEnabled()) {
				codeTimer.reportInterval("JSM backward estimation end for[" + backwardChainRequest.getAgvMove().getNameKey() + "]", true);
			}
		}
	}

	/**
	 * Sets the given calendar estimation time with the given non-null date
	 *
	 * @param inEstimationCalendar Estimation calendar object, on which the times is set
	 * @param inDate               Date to set to the calendar object
	 */
	private void setEstimationCalendarTime(@NotNull Calendar inEstimationCalendar, @Nullable Date inDate) {
		// Null dates are ignored so callers keep the previous calendar time.
		if (inDate != null) {
			inEstimationCalendar.setTime(inDate);
		}
	}

	@Override
	public void createEstimatesUpTo(@NotNull Collection<IAgvControlAction> inOutPotentialAssignments, @NotNull IAgvJobStepType inAgvJobStepType) throws BizViolation {
		//Identify sub contexts
		Collection<IAgvJobStepModelContext> impliedContexts = new ArrayList<IAgvJobStepModelContext>();
		// A context is taken once, and only if its sequence holds the requested step.
		for (IAgvControlAction potentialAssignment : inOutPotentialAssignments) {
			if (!impliedContexts.contains(potentialAssignment.getJobStepModelContext()) && potentialAssignment.getJobStepModelContext().getJobStepSequence().contains(inAgvJobStepType)) {
				impliedContexts.add(potentialAssignment.getJobStepModelContext());
			}
		}

		//Proceed by sub context to model
		//keep a list of processed workers
		Collection<IAgvWorker> grandWorkerList = new ArrayList<IAgvWorker>();
		for (IAgvJobStepModelContext impliedContext : impliedContexts) {
			CodeTimer codeTimer = null;
			if (LOGGER.isTraceEnabled()) {
				codeTimer = new CodeTimer(LOGGER, Level.TRACE);
			}

			if (LOGGER.isTraceEnabled()) {
				codeTimer.reportInterval("JSM bulk estimation start for[" + inAgvJobStepType.getNameKey() + "]", true);
			}

			//Collect the list of potential assignments to process
			List<IAgvControlAction> filteredActions = new ArrayList<IAgvControlAction>();
			List<IAgvWorker> workerListCancel = new ArrayList<IAgvWorker>();
			List<IAgvWorker> workerListKeep = new ArrayList<IAgvWorker>();
			for (IAgvControlAction potentialAssignment : inOutPotentialAssignments) {
				if (potentialAssignment.getJobStepModelContext().equals(impliedContext)) {
					filteredActions.add(potentialAssignment);

					if (!grandWorkerList.contains(potentialAssignment.getWorker())) {
						// Workers whose related action is cancelled are chained against Cancel
						// actions, and all others against Keep actions.
						if ((potentialAssignment.getRelatedControlAction() != null)
								&& ControlCommandType.CANCEL.equals(potentialAssignment.getRelatedControlAction().getControlCommandType())) {
							if (!workerListCancel.contains(potentialAssignment.getWorker())) {
								workerListCancel.add(potentialAssignment.getWorker());
							}

							continue;
						}

						if (!workerListKeep.contains(potentialAssignment.getWorker())) {
							workerListKeep.add(potentialAssignment.getWorker());
						}
					}
				}
			}

			if (!filteredActions.isEmpty()) {

				//Estimate completion time for the AGV workers on all control actions related to this context
				grandWorkerList.addAll(workerListKeep);
				getForwardChainCompletionTimeEstimateForChe(workerListKeep, ControlCommandType.KEEP);

				grandWorkerList.addAll(workerListCancel);
				getForwardChainCompletionTimeEstimateForChe(workerListCancel, ControlCommandType.CANCEL);

				//Take the job steps up to and including the requested job step type
				int stopIndex = impliedContext.getJobStepSequence().lastIndexOf(inAgvJobStepType);
				List<IAgvJobStepType> shortList = impliedContext.getJobStepSequence().subList(0, stopIndex + 1);

				//Recreate estimates for relevant steps
				for (IAgvJobStepType type : shortList) {
					List<AgvJobStepEstimationRequest> requests;
					//Estimate the first step of requested start immediately
					if (impliedContext.getJobStepSequence().lastIndexOf(type) == 0) {
						requests = new ArrayList<AgvJobStepEstimationRequest>();
						for (IAgvControlAction potentialAssignment : filteredActions) {
							// The first step is re-estimated when it is missing, or when the
							// action has a related action even if an estimate exists.
							if ((potentialAssignment.getJobStepEstimate(type) == null)
									||
									(potentialAssignment.getRelatedControlAction() != null)) {
								// The first step's start depends on the action. An underway action
								// starts at the worker start time, and an unassigned one at the
								// worker's chained completion time. An assigned one starts at its
								// own estimated start, else at the preceding action's completion,
								// else at the worker start time.
								if (!potentialAssignment.isUnderway()) {
									if (!potentialAssignment.isAssigned()) {
										requests.add(new AgvJobStepEstimationRequest(potentialAssignment, type.getEnum(), potentialAssignment.getWorker().getEstimatedCompletionTime(), false));
									} else if (potentialAssignment.getEstimatedStartTime()
											!= null) {

										requests.add(new AgvJobStepEstimationRequest(potentialAssignment, type.getEnum(), potentialAssignment.getEstimatedStartTime(), false));
									} else {
										//Jump to the precAction if any
										IAgvControlAction precAction = getPreceedingControlAction(potentialAssignment, potentialAssignment.getNextJobStepType());

										if (precAction != null) {
											requests.add(new AgvJobStepEstimationRequest(potentialAssignment, type.getEnum(), precAction.getEstimatedCompletionTime(), false));
										} else {
											requests.add(new AgvJobStepEstimationRequest(potentialAssignment, type.getEnum(), potentialAssignment.getWorker().getStartTime(), false));
										}
									}
								} else {
									requests.add(new AgvJobStepEstimationRequest(potentialAssignment, type.getEnum(), potentialAssignment.getWorker().getStartTime(), false));
								}
							}
						}
					} else {
						//Otherwise continue down the chain by pushing the estimated completion time of the previous job step
						requests = new ArrayList<AgvJobStepEstimationRequest>();
						for (IAgvControlAction potentialAssignment : filteredActions) {
							//Verify if an estimate already exist
							//if yes discard
							if (potentialAssignment.getJobStepEstimate(type) == null) {
								// Each later step starts at the end of the previous step in the
								// sequence. That step must already have an estimate, normally from
								// the previous pass of this loop.
								requests.add(
										new AgvJobStepEstimationRequest(
												potentialAssignment,
												type.getEnum(),
												potentialAssignment.getJobStepEstimate(impliedContext.getJobStepSequence().get(impliedContext.getJobStepSequence().lastIndexOf(type) - 1)).getEstimatedJobStepEnd(),
												false
										)
								);
							}
						}
					}

					//Compute new estimates for all entries
					if (!requests.isEmpty()) {
						// One batch per step type, so every action has step k estimated before any
						// step k+1 is requested.
						_provider.populateJobStepDurations(requests);
					}
				}
			}

			if (LOGGER.isTraceEnabled()) {
				codeTimer.reportInterval("JSM bulk estimation end for[" + inAgvJobStepType.getNameKey() + "]", true);
			}

			log("JSM has computed job step estimates in bulk for " + filteredActions.size() + " control actions up the job step: " + inAgvJobStepType.getNameKey());
		}
	}


	private IAgvJobStepProjectionsProvider _provider;
	private IAgvModel _agvModel;
}
