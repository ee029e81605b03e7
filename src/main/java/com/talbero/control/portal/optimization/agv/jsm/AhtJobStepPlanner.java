package com.talbero.control.portal.optimization.agv.jsm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepEstimationRequest;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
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
 * Holds only the provider and model references set by init plus a static logger, so every public
 * entry point shares that state and needs init to have run first.
 */
public class AhtJobStepPlanner implements IAhtJobStepPlanner, Serializable {
    /**
     * Must be called before any estimation method, since the other methods dereference both
     * references without null checks.
     */
    @Override
    public void init(IAhtJobStepProjectionsProvider inProvider, IAhtModel inModel) {
        _provider = inProvider;
        _agvModel = inModel;
    }

    /**
     * Emits the message only at trace level; callers still build the string before the level check
     * happens here.
     */
    private void log(String inMsg) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(inMsg);
        }
    }

    /**
     * Maps each job step type in the action's model sequence to its state enum, keeping sequence
     * order; an empty sequence yields an empty list.
     */
    private List<CheJobStepStateEnum> getAgvJobStepStates(IAhtControlAction inAgvControlAction) {
        List<CheJobStepStateEnum> jobStepStates = new ArrayList<>();
        List<IAhtJobStepType> jobStepTypes = inAgvControlAction.getJobStepModelContext().getJobStepSequence();
        for (IAhtJobStepType jobStepType : jobStepTypes) {
            jobStepStates.add(jobStepType.getEnum());
        }
        return jobStepStates;
    }

  /**
   * Updates and fills in job step estimates for all AGV control action's job steps. The caller passes
   * in a collection of IAhtControlAction's.
   * The method requests the estimates from the job step projections provider and returns the AGV workers
   * whose current job step estimate turned out to be stale.
   * Implements the base FORWARD chain algorithm
   *
   * @param inAgvControlActions - AGV control actions to be estimated
   * @param inStackDepthLevel - recursion depth of the call
   */
  private Collection<IAhtWorker> updateAllEstimatesAndReturnStaleAGVs(Collection<IAhtControlAction> inAgvControlActions, int inStackDepthLevel) throws BizViolation {
        // Depth counts nested calls made for preceding actions, starting at 0 from
        // updateAllEstimates, so depths 0 to 10 run and the next level throws, naming the worker
        // of the first action; an empty collection never throws. Because each nested call sits
        // inside the caller's try block, that violation is caught and logged by the calling frame
        // rather than reaching the public caller.
        if (inStackDepthLevel > 10 && !inAgvControlActions.isEmpty()) {
            throw BizViolation.create(ControlPropertyKeys.ERROR_JOB_STEP_PLANNER_FAILED_TO_TRAVERSE_ASSIGNMENTS_CHAIN, null, inAgvControlActions.iterator().next().getWorker().getNameKey());
        }
        // Workers found stale at this level or in any nested call; nested results are appended
        // without a duplicate check, so a worker can appear more than once.
        Collection<IAhtWorker> staleAGVs = new ArrayList<>();
    // Created only when trace logging is on; every later use is behind the same trace check.
    CodeTimer codeTimer = null;
    if (LOGGER.isTraceEnabled()) {
        codeTimer = new CodeTimer(LOGGER, Level.TRACE);
    }
    int jobStepEstimatesCount = 0;

    for (IAhtControlAction controlAction : inAgvControlActions) {
      try {
        // A fresh calendar per action, starting at the current wall-clock time, which stays in
        // place if the worker time chosen below is null.
        Calendar estimationCalendar = Calendar.getInstance();
        // A busy worker is timed from its last known report, an idle one from its start time.
        if (controlAction.getWorker().isBusy()) {
          setEstimationCalendarTime(estimationCalendar, controlAction.getWorker().getLastKnownTime());
        } else {
          setEstimationCalendarTime(estimationCalendar, controlAction.getWorker().getStartTime());
        }

        if (LOGGER.isTraceEnabled()) {
          codeTimer.reportInterval("JSM forward estimation start for[" + controlAction.getNameKey() + "]", true);
        }
        // The agv worker is out in the yard, hence we need to update the rest of his job steps:
        if (controlAction.isUnderway()) {
          // The worker's current step must belong to this action's model; otherwise it is skipped
          // and, for a KEEP action, only a warning is logged.
          if (controlAction.getJobStepModelContext().getJobStepSequence().contains(controlAction.getWorker().getJobStepType())) {
            // An existing estimate for the current step is used as is and its end becomes the
            // start of the next step.
            if (controlAction.getJobStepEstimate(controlAction.getWorker().getJobStepType()) != null) {
              setEstimationCalendarTime(estimationCalendar, controlAction.getJobStepEstimate(controlAction.getWorker().getJobStepType()).getEstimatedJobStepEnd());
            } else {
              // Otherwise the provider is asked for the current step's estimate starting from the
              // worker's time; the result is read back from the action, so if the provider stores
              // nothing the estimate is null and the resulting exception is caught by the
              // per-action handler.
              AhtJobStepEstimationRequest remainingRequest = new AhtJobStepEstimationRequest(controlAction, controlAction.getWorker().getJobStepType().getEnum(), estimationCalendar.getTime(), Boolean.FALSE );
              _provider.populateJobStepDuration(remainingRequest);
              IAhtJobStep remainingEstimate = remainingRequest.getControlAction().getJobStepEstimate(controlAction.getWorker().getJobStepType()); // Updated job step
                // The estimate counts as live if it ends after the snapshot time minus the step
                // type's stale threshold in seconds. Example: snapshot 10:00:00 and threshold 30
                // give a cutoff of 09:59:30; an end of 09:59:45 is live and the chain continues
                // from it, while an end of 09:59:10 is stale.
                if (remainingEstimate.getEstimatedJobStepEnd().after(
                        DateUtils.addSeconds(
                                _agvModel.getSnapshotTime(),
                                -1*AhtJobStepTypeAdapter.getAdapter(remainingEstimate.getAgvJobStepType()).getStaleProjectionDelayThreshold()))) {
                    setEstimationCalendarTime(estimationCalendar, remainingEstimate.getEstimatedJobStepEnd());
                } else {
                    // A stale step keeps its length but is moved to end that long after the
                    // snapshot, and the worker is listed so later requests for it in this call
                    // carry the job step manager update type. Example: start 09:58:00 and end
                    // 09:59:10 give 70 seconds, so with a snapshot of 10:00:00 the new end is
                    // 10:01:10.
                    staleAGVs.add(controlAction.getWorker());
                    setEstimationCalendarTime(estimationCalendar, _agvModel.getSnapshotTime());
                    Date start = estimationCalendar.getTime();
                    // The millisecond difference is cut to whole seconds by the integer division.
                    int delta = (int)(remainingEstimate.getEstimatedJobStepEnd().getTime()-remainingEstimate.getEstimatedJobStepStart().getTime())/1000;
                    estimationCalendar.add(Calendar.SECOND, delta);
                    Date end = estimationCalendar.getTime();
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Job step ["+remainingEstimate+" is stale");
                    }
                    // Only the end is shifted; the start passed back is the step's own
                    // getStartTime value, not the snapshot.
                    remainingEstimate.setEstimates(remainingEstimate.getStartTime(), end);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Stale job step has been updated:" + remainingEstimate);
                    }
                }
            }
          } else if (ControlCommandType.KEEP.equals(controlAction.getControlCommandType())) {
            LOGGER.warn("The AGV worker ["+controlAction.getWorker().getNameKey()+"] is in a corrupted job step"
            + " state");
          }
        }


        // Estimate the job steps starting with the AGV's next job step
        IAhtJobStepType nextStep = controlAction.getNextJobStepType();
        if (nextStep != null) {
          // Iteration starts at the last occurrence of the next step in the sequence; if the next
          // step is not in the sequence, lastIndexOf gives -1, listIterator throws
          // IndexOutOfBoundsException and the per-action handler logs it.
          Iterator<IAhtJobStepType> iter =
              controlAction.getJobStepModelContext().getJobStepSequence().listIterator(
                  controlAction.getJobStepModelContext().getJobStepSequence().lastIndexOf(nextStep));
          while (iter.hasNext()) {
            IAhtJobStepType jobStepType = iter.next();
            // Steps already estimated are reused so that a repeated call only fills gaps; the
            // calendar jumps to their end.
            if (controlAction.getJobStepEstimate(jobStepType) != null) {
              setEstimationCalendarTime(estimationCalendar, controlAction.getJobStepEstimate(jobStepType).getEstimatedJobStepEnd());
            } else {
              // A step may have to wait for another action: the worker's previous move for a
              // first-quadrant Idle step, or the twin action otherwise; the quadrant then decides
              // which of that action's times is the wait point.
              IAhtControlAction precedingControlAction =
                  getPreceedingControlAction(controlAction, jobStepType);
              if (precedingControlAction != null) {
                JobQuadrantEnum quadrant = calculateQuadrant(controlAction, jobStepType);
                // If the wait point is not known yet, the other action is forward-estimated first
                // by a nested call one level deeper, and its stale workers join this list.
                if (getPrecedingTimeEstimate(precedingControlAction, quadrant) == null) {
                  List<IAhtControlAction> list = new ArrayList<>();
                  list.add(precedingControlAction);
                  staleAGVs.addAll(updateAllEstimatesAndReturnStaleAGVs(list, inStackDepthLevel+1));
                  if (LOGGER.isTraceEnabled()) {
                    codeTimer.reportInterval(
                        "Recursive forward estimation call for["
                            + controlAction.getNameKey() + "] to ["
                            + precedingControlAction.getNameKey() + "]");
                  }
                }
                // The other action's time becomes the start of this step; if it is still null, the
                // calendar keeps the previous step's end.
                setEstimationCalendarTime(estimationCalendar, getPrecedingTimeEstimate(precedingControlAction, quadrant));
              }
              // Checked again after the other action was handled, so an estimate that exists by
              // now is reused rather than requested a second time.
              if (controlAction.getJobStepEstimate(jobStepType) != null) {
                setEstimationCalendarTime(estimationCalendar, controlAction.getJobStepEstimate(jobStepType).getEstimatedJobStepEnd());
              } else {
                AhtJobStepEstimationRequest request = null;
                // Requests for a worker marked stale carry the job step manager update type with
                // an empty list; others use the plain form.
                if (staleAGVs.contains(controlAction.getWorker())) {
                   request = new AhtJobStepEstimationRequest(controlAction,
                      jobStepType.getEnum(),
                      estimationCalendar.getTime(),
                      Boolean.FALSE,
                      new ArrayList(), JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
                } else {
                  request = new AhtJobStepEstimationRequest(controlAction,
                                                            jobStepType.getEnum(),
                                                            estimationCalendar.getTime(),
                                                            Boolean.FALSE);
                }
                // Each populated step's end becomes the next step's start; a missing result makes
                // the read below throw, which the per-action handler catches.
                _provider.populateJobStepDuration(request); // Updated job step
                jobStepEstimatesCount++;
                setEstimationCalendarTime(estimationCalendar,
                    request.getControlAction().getJobStepEstimate(jobStepType).getEstimatedJobStepEnd());
              }
            }
          }
        }
        if (LOGGER.isTraceEnabled()) {
            codeTimer.reportInterval(
                    "JSM forward estimation end for["
                            + controlAction.getNameKey() + "]", true);
        }
        log("JSM has updated all estimates for: " + controlAction);

      } catch (Exception e) {
        // TODO: Research if re-throwing the exception is needed. It will "protect" the top levels of code from not being able to calculate the estimate
        LOGGER.error("Couldn't calculate the completion time for the action[" + controlAction.getNameKey() + "]: " + e, e );
      }
    }

    // Holds workers from every action that reached the stale check, including those whose later
    // steps failed and were only logged.
    return staleAGVs;
  }

  /**
   * Runs forward chaining from depth 0 and drops the stale-worker list.
   */
  @Override
  public void updateAllEstimates(Collection<IAhtControlAction> inAgvControlActions) throws BizViolation {
    updateAllEstimatesAndReturnStaleAGVs(inAgvControlActions, 0);
  }

  /**
   * FIRST waits for the whole preceding action to complete; other quadrants wait for the end of
   * one step of the twin action, found by getPrecedingJobStepType. Returns null if that step is
   * missing from the twin's model or has no estimate yet, which makes the forward chain estimate
   * the twin first.
   */
  private Date getPrecedingTimeEstimate(IAhtControlAction inPrecedingControlAction, JobQuadrantEnum inQuadrant) {
    if (JobQuadrantEnum.FIRST.equals(inQuadrant)) {
      return inPrecedingControlAction.getEstimatedCompletionTime();
    } else {
      IAhtJobStepType precedingJobStepType = getPrecedingJobStepType(inPrecedingControlAction, inQuadrant);
      if (precedingJobStepType != null) {
        IAhtJobStep jobStepEstimate = inPrecedingControlAction.getJobStepEstimate(precedingJobStepType);
        if (jobStepEstimate != null) {
          return jobStepEstimate.getEstimatedJobStepEnd();
        }
      }
    }

    return null;
  }

  /**
   * FOURTH, the laden half of a second twin move, waits for the twin's LadenAtDest step; SECOND
   * and THIRD wait for its EmptyAtOrig step. The first matching step in sequence order is
   * returned, or null if none matches.
   */
  private IAhtJobStepType getPrecedingJobStepType(IAhtControlAction inPrecedingControlAction, JobQuadrantEnum inQuadrant) {
    AhtJobStepTypeAdapter jobStepTypeAdapter = null;
    if (JobQuadrantEnum.FOURTH.equals(inQuadrant)) {
      jobStepTypeAdapter = AhtJobStepTypeAdapter.LadenAtDest;
    } else {
      jobStepTypeAdapter = AhtJobStepTypeAdapter.EmptyAtOrig;
    }

    for (IAhtJobStepType jobStepType : inPrecedingControlAction.getJobStepModelContext().getJobStepSequence()) {
      AhtJobStepTypeAdapter adapter = AhtJobStepTypeAdapter.getAdapter(jobStepType);
      if (adapter.equals(jobStepTypeAdapter)) {
        return jobStepType;
      }
    }
    return null;
  }

  /**
   * Places a step in a quadrant by the move's twin order and whether the step is in the empty
   * phase (Idle, EmptyToOrig, EmptyAtOrig) or the laden phase (LadenToDest, LadenAtDest). Example:
   * a TWIN_SECOND move at LadenToDest gives FOURTH; a single move gives FIRST for any step.
   */
  private JobQuadrantEnum calculateQuadrant(IAhtControlAction inControlAction, IAhtJobStepType inJobStepType) {
    JobQuadrantEnum quadrantEnum = null;
    if (JobExecutionOrderEnum.TWIN_FIRST.equals(inControlAction.getMoveExecutionOrder())) { // First
      if (AhtJobStepTypeAdapter.Idle.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))
          || AhtJobStepTypeAdapter.EmptyToOrig.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))
          || AhtJobStepTypeAdapter.EmptyAtOrig.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))) {
        quadrantEnum = JobQuadrantEnum.FIRST; // First - first
      } else if (AhtJobStepTypeAdapter.LadenToDest.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))
          || AhtJobStepTypeAdapter.LadenAtDest.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))) {
        quadrantEnum = JobQuadrantEnum.THIRD; // First - second
      }
    } else if (JobExecutionOrderEnum.TWIN_SECOND.equals(inControlAction.getMoveExecutionOrder())) { // Second
        if (AhtJobStepTypeAdapter.Idle.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))
                || AhtJobStepTypeAdapter.EmptyToOrig.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))
                || AhtJobStepTypeAdapter.EmptyAtOrig.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))) {
            quadrantEnum = JobQuadrantEnum.SECOND; // Second - first
        } else if (AhtJobStepTypeAdapter.LadenToDest.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))
                || AhtJobStepTypeAdapter.LadenAtDest.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))) {
            quadrantEnum = JobQuadrantEnum.FOURTH; // Second - second
        }
    } else {                                                 // Single
      quadrantEnum = JobQuadrantEnum.FIRST; // Single - first
    }
    // This is for the case if the task execution order is not set to either "Single", "Twin First" or "Twin Second"
    if (quadrantEnum == null) {
      quadrantEnum = JobQuadrantEnum.FIRST;
    }
    return quadrantEnum;
  }

  /**
   * Returns the control action that is preceding the provided job step type of the given control action.
   * @param inAgvControlAction AGV control action
   * @param inJobStepType AGV job step type
   * @return preceding control action, or null if there is none
   */
  private IAhtControlAction getPreceedingControlAction(IAhtControlAction inAgvControlAction, IAhtJobStepType inJobStepType) {
      // A null step type has nothing to wait for.
      if (inJobStepType == null) {
          return null;
      }

      // These three step kinds are given no preceding action, so only Idle, LadenToDest and any
      // other adapter reach the checks below.
      if ( AhtJobStepTypeAdapter.EmptyToOrig.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))
              || AhtJobStepTypeAdapter.EmptyAtOrig.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))
              || AhtJobStepTypeAdapter.LadenAtDest.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))
      ) {
          // TODO: Does AGV job step MODEL have scenarios that imply backward chaining of control actions (assuming AGV will maintain cycle 1 -> cycle 2 links)
          return null;
      }

      // For a single move only the Idle step is linked to a preceding action.
      if (JobExecutionOrderEnum.SINGLE.equals(inAgvControlAction.getMoveExecutionOrder()) && !AhtJobStepTypeAdapter.Idle.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepType))) {
          return null;
      }

      // FIRST looks back along the worker's own assigned moves; every other quadrant (second twin
      // Idle, either twin's LadenToDest) returns the related twin action at the end, which may be
      // null.
      JobQuadrantEnum quadrant = calculateQuadrant(inAgvControlAction, inJobStepType);
      if (JobQuadrantEnum.FIRST.equals(quadrant)) {
          IAhtMove precedingMove = null;
          List<IAhtMove> assignedMoves = inAgvControlAction.getWorker().getAssignedMoves();
          // The preceding move is the one right before the last occurrence of this action's move;
          // at index 0 there is none.
          if (assignedMoves.contains(inAgvControlAction.getMove())) {
              int controlActionMoveIndex = assignedMoves.lastIndexOf(inAgvControlAction.getMove());
              if (controlActionMoveIndex > 0) {
                  precedingMove = assignedMoves.get(controlActionMoveIndex - 1);
              }
          } else if (!assignedMoves.isEmpty()) {
              // TODO: the code should never get here, since the call to this function is always prepared with the Control Action assigned to AGV.
              precedingMove = assignedMoves.get(assignedMoves.size() - 1);
          }
          IAhtControlAction preceedingControlAction = null;
          Collection<String> controlActionTypeFilter = new ArrayList<>();
          if ( precedingMove != null) {
                // The preceding action is looked up with the same command kind as this chain,
                // Cancel when the related action is a cancel and Keep otherwise; one is created if
                // none is found, and the result may still be null.
                if (inAgvControlAction.getRelatedControlAction() != null && ControlCommandType.CANCEL.equals(inAgvControlAction.getRelatedControlAction().getControlCommandType())) {
                    controlActionTypeFilter.add("Cancel");
                } else {
                    controlActionTypeFilter.add("Keep");
                }
                preceedingControlAction = _agvModel.findActionWithInclusiveFilter(
                        inAgvControlAction.getWorker(),
                        precedingMove,
                        controlActionTypeFilter);
                if (preceedingControlAction == null) {
                    preceedingControlAction = _agvModel.createActionWithInclusiveFilter(
                            inAgvControlAction.getWorker(),
                            precedingMove,
                            controlActionTypeFilter);
                }
          } else if (assignedMoves.isEmpty() && inAgvControlAction.getRelatedControlAction() != null) {
              // Attempt to link the second cycle action to the first cycle action
              // we already know that we are here from IDLE action
              controlActionTypeFilter.add("Dispatch");
              controlActionTypeFilter.add("Idle");
              controlActionTypeFilter.add("SecondCycle");
              Collection<String> relatedControlActionTypeFilter = new ArrayList<>();
              relatedControlActionTypeFilter.add("Dispatch");
              relatedControlActionTypeFilter.add("Idle");
              relatedControlActionTypeFilter.add("FirstCycle");
              // Links only when this action's type matches all of Dispatch, Idle and SecondCycle
              // and the related action's type matches all of Dispatch, Idle and FirstCycle;
              // otherwise null is returned.
              if (inAgvControlAction.getControlActionType().isMatchingAll(controlActionTypeFilter) &&
                  inAgvControlAction.getRelatedControlAction().getControlActionType().isMatchingAll(relatedControlActionTypeFilter)) {
                  preceedingControlAction = inAgvControlAction.getRelatedControlAction();
              }
          }
          return preceedingControlAction;
      }
      // Non-FIRST quadrants wait on the twin action.
      return inAgvControlAction.getRelatedControlAction();
  }


    /**
     * Forward chain completion time estimation for the given AGV workers. Works under assumption that data in the model has been
     * validated in advance (a call to updateAllEstimates may attempt to resolve potentially corrupted
     * chain of control actions going backwards, but the failure is still possible since at the moment
     * the state of the AGV worker can be inconsistent with the updates provided by AGVs - i.e. we cannot
     * in some cases tell through the assigned moves when the AGV_ASSIGNED control action become assigned
     * to the AGV worker, while the state of the job step suggests we might miss some moves in the chain.
     * @param inAgvWorkers AGV workers to estimate the completion time for
     * @param inCommandType control command type of the actions to look up (KEEP or CANCEL)
     */
    @Override
    public void getForwardChainCompletionTimeEstimateForChe(Collection<IAhtWorker> inAgvWorkers, ControlCommandType inCommandType ) throws BizViolation {
        List<IAhtControlAction> relatedControlActions = new ArrayList<>();
        Collection<String> commandTypeFilter = new ArrayList<>();
        String controlCommandType = null;
        // Only KEEP and CANCEL have filter strings; any other value, including null, is logged and
        // treated as Keep.
        if (ControlCommandType.CANCEL == inCommandType) {
            controlCommandType = "Cancel";
        } else if (ControlCommandType.KEEP == inCommandType) {
            controlCommandType = "Keep";
        } else {
            LOGGER.warn("ControlCommandType["+inCommandType+"] was passed in as parameter. The allowed values are ["+ControlCommandType.KEEP+","+ControlCommandType.CANCEL+"]");
            controlCommandType = "Keep";
        }
        commandTypeFilter.add(controlCommandType);

        // A busy worker's completion comes from the action for its last assigned move; this
        // expects a busy worker to have at least one assigned move, since an empty list makes
        // get(-1) throw.
        for (IAhtWorker worker : inAgvWorkers) {
            if (worker.isBusy()) {
                IAhtMove lastMove = worker.getAssignedMoves().get(worker.getAssignedMoves().size() - 1);
                IAhtControlAction action = _agvModel.findActionWithInclusiveFilter(worker, lastMove, commandTypeFilter);
                if (action == null) {
                    LOGGER.warn("Could not find any["+controlCommandType+"] control action for the worker["+worker.getNameKey()+" with the last assigned move[" + lastMove + "]");
                    action = _agvModel.createActionWithInclusiveFilter(worker, lastMove, commandTypeFilter);
                }
                if (action != null) {
                    relatedControlActions.add(action);
                } else {
                    // With no action, the start time is used only if no completion time exists
                    // yet, or always on a CANCEL pass.
                    if (worker.getEstimatedCompletionTime() == null || ControlCommandType.CANCEL == inCommandType) {
                        worker.setEstimatedCompletionTime(worker.getStartTime());
                    }
                }
            } else {
                // An idle worker completes at its start time.
                worker.setEstimatedCompletionTime(worker.getStartTime());
            }
        }
        // All collected actions are chained in one pass before any worker is updated, so the copy
        // below reads finished estimates.
        updateAllEstimates(relatedControlActions);

        for (IAhtControlAction action : relatedControlActions) {
            // The worker's completion time is whatever the forward chain left on its action.
            action.getWorker().setEstimatedCompletionTime(action.getEstimatedCompletionTime());
            log("JSM has calculated the estimated completion time: " + action.getEstimatedCompletionTime() + " for the busy AGV worker[" + action.getWorker().getNameKey() + "]");
        }
    }

    /**
     * Expands the chain for the request on top of the stack: it finds that request's action in the
     * map, makes sure it is linked both ways to an action for the first related (twin) move,
     * pushes a request for the twin when the twin order and terminal step call for it, then
     * repeats on the new top until no request is made.
     */
    private void createRelatedBackwardChainingRequest(Deque<AhtJsmBackwardChainRequest> inOutJsmBackwardChainRequests, MultiKeyMap inOutRelatedActions) throws BizViolation {
        AhtJsmBackwardChainRequest result = null;
        AhtJsmBackwardChainRequest inJsmBackwardChainRequest = null;
        IAhtControlAction action = null;
        if (!inOutJsmBackwardChainRequests.isEmpty()) {
            inJsmBackwardChainRequest = inOutJsmBackwardChainRequests.peek();
            // Actions are keyed by move gkey then action type gkey; a missing entry ends the
            // expansion.
            action = (IAhtControlAction) inOutRelatedActions.get(
                    inJsmBackwardChainRequest.getAgvMove().getGkey(),
                    inJsmBackwardChainRequest.getActionType().getGkey());
            // Only the first related move key is used, and it must resolve to a move in the model.
            if (action != null &&
                !inJsmBackwardChainRequest.getAgvMove().getRelatedMoveKeys().isEmpty() &&
                _agvModel.getMoves().getByKey(inJsmBackwardChainRequest.getAgvMove().getRelatedMoveKeys().iterator().next()) != null) {
                IAhtMove twinMove = _agvModel.getMoves().getByKey(inJsmBackwardChainRequest.getAgvMove().getRelatedMoveKeys().iterator().next());
                IAhtControlActionType twinType = findMostRelevantTwinActionType(inJsmBackwardChainRequest.getActionType(), twinMove);
                // A link is made only when the action has none yet; an existing link is kept, and
                // the new twin action is stored in the map unless that key already has a value.
                if (twinMove != null && twinType != null && action.getRelatedControlAction() == null) {
                    IAhtControlAction relatedAction = _agvModel.createActionWithInclusiveFilter(
                            action.getWorker(),
                            twinMove,
                            twinType.getStructuredRepresentation().values());
                    // A twin type that matched but yields no action for this worker stops the
                    // whole backward request, since this violation is not caught by the caller.
                    if (relatedAction == null) {
                        throw BizViolation.create(ControlPropertyKeys.ERROR_JSM_CANNOT_FIND_CONTROLACTION_FOR_MOVE, null, twinMove);
                    }
                    action.setRelatedAction(relatedAction);
                    relatedAction.setRelatedAction(action);
                    if (!inOutRelatedActions.containsKey(twinMove.getGkey(), twinType.getGkey())) {
                        inOutRelatedActions.put(twinMove.getGkey(), twinType.getGkey(), relatedAction);
                    }
                }

                // For the first twin move, when the stack holds only the starting request and its
                // terminal is LadenAtDest, that request's own terminal is moved back to
                // EmptyAtOrig. A terminal other than LadenAtDest then chains the twin with the
                // Idle and EmptyAtOrig adapters; a LadenAtDest terminal chains it only when the
                // stack holds exactly two requests.
                if (JobExecutionOrderEnum.TWIN_FIRST.equals(action.getMoveExecutionOrder())) {
                    // If there's only one job step in the queue, that means that the pointer did not
                    // navigate all the way down the chain. So we should assume that laden can not finish
                    // before empties, if the move can't started empty before laden has finished
                    if (inOutJsmBackwardChainRequests.size() == 1 && AhtJobStepTypeAdapter.LadenAtDest.equals(inJsmBackwardChainRequest.getTerminalJobStepTypeAdapter())) {
                        inJsmBackwardChainRequest.setTerminalJobStepTypeAdapter(AhtJobStepTypeAdapter.EmptyAtOrig);
                    }
                    if (!AhtJobStepTypeAdapter.LadenAtDest.equals(inJsmBackwardChainRequest.getTerminalJobStepTypeAdapter())) {
                        // Was LADEN_AT_DEST, end up with EMPTY AT ORIG and then IDLE
                        result = new AhtJsmBackwardChainRequest(twinMove, inJsmBackwardChainRequest.getPlannedTime(), AhtJobStepTypeAdapter.Idle, twinType, AhtJobStepTypeAdapter.EmptyAtOrig);
                    } else if (inOutJsmBackwardChainRequests.size() == 2) {
                        // Re-enqueue related MOVE request starting at EmptyAtOrig
                        result = new AhtJsmBackwardChainRequest(twinMove, inJsmBackwardChainRequest.getPlannedTime(), AhtJobStepTypeAdapter.EmptyAtOrig, twinType, null);
                    }
                } else if (JobExecutionOrderEnum.TWIN_SECOND.equals(action.getMoveExecutionOrder())) {
                    // The second twin move applies the same terminal adjustment and chains its
                    // twin only when the terminal step is EmptyAtOrig.
                    if (inOutJsmBackwardChainRequests.size() == 1 && AhtJobStepTypeAdapter.LadenAtDest.equals(inJsmBackwardChainRequest.getTerminalJobStepTypeAdapter())) {
                        inJsmBackwardChainRequest.setTerminalJobStepTypeAdapter(AhtJobStepTypeAdapter.EmptyAtOrig);
                    }
                    if (AhtJobStepTypeAdapter.EmptyAtOrig.equals(inJsmBackwardChainRequest.getTerminalJobStepTypeAdapter())) {
                        result = new AhtJsmBackwardChainRequest(twinMove, inJsmBackwardChainRequest.getPlannedTime(), AhtJobStepTypeAdapter.EmptyAtOrig, twinType, null);
                    }
                }
            }
        }
        // A request without a move or action type, as when no twin type was found, is dropped and
        // ends the chain.
        if (result != null && result.getAgvMove() != null && result.getActionType() != null) {
            inOutJsmBackwardChainRequests.push(result);
            // The stack is capped below 10 entries; reaching 10 throws with the top move's name,
            // which bounds how far the chain can grow.
            if (inOutJsmBackwardChainRequests.size() >= 10) {
                throw BizViolation.create(ControlPropertyKeys.ERROR_JOB_STEP_PLANNER_FAILED_TO_TRAVERSE_ASSIGNMENTS_CHAIN, null, inOutJsmBackwardChainRequests.peek().getAgvMove().getNameKey());
            }
            // Recurses on the newly pushed request, which is now the top of the stack.
            createRelatedBackwardChainingRequest(inOutJsmBackwardChainRequests, inOutRelatedActions);
        }
    }

    /**
     * Picks the model's action type for a twin move that best fits the given type: its fitness
     * score against the prime type must beat the best so far, its STATUS, ACTION, ZONE and ORDER
     * categories must all score zero, and a trial action with no worker must be creatable for the
     * move. Lower scores win and ties keep the earlier type; candidate scores 5, 3, 3 that all
     * pass end with the first type scoring 3. Null input or no match gives null.
     */
    @Nullable
    private IAhtControlActionType findMostRelevantTwinActionType(@Nullable IAhtControlActionType inPrimeActionType, @Nullable IAhtMove inMove) {
        List<ControlActionTypeCategory> includedCategories = new ArrayList<>();
        includedCategories.add(ControlActionTypeCategory.STATUS);
        includedCategories.add(ControlActionTypeCategory.ACTION);
        includedCategories.add(ControlActionTypeCategory.ZONE);
        includedCategories.add(ControlActionTypeCategory.ORDER);
        int bestFitnessScore = 10000;
        IAhtControlActionType result = null;
        if (inPrimeActionType != null && inMove != null) {
            for (IAhtControlActionType type : _agvModel.getAgvControlActionTypes()) {
                int currentFitnessScore = inPrimeActionType.getFitnessScore(type);
                if (currentFitnessScore < bestFitnessScore) {
                    // smaller the score, the better it is
                    int partialScore = 0;
                    for (ControlActionTypeCategory category : includedCategories) {
                        String prevValue = inPrimeActionType.getStructuredRepresentation().get(category);
                        String nextValue = type.getStructuredRepresentation().get(category);
                        partialScore += category.getFitnessScore(prevValue, nextValue);
                    }
                    if (partialScore == 0) {
                        // We are fine in general. Now have to verify if filter is available for this move
                        IAhtControlAction
                                action =
                                _agvModel.createActionWithInclusiveFilter(null, inMove, type.getStructuredRepresentation().values());
                        if (action != null) {
                            // We have a match!
                            bestFitnessScore = currentFitnessScore;
                            result = type;
                        }
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Creates an action with no worker for the request's move and requires its job step model to
     * resolve the request's projected step; a null action or unresolved step throws a violation
     * naming the move.
     */
    private IAhtControlAction createActionWithInclusiveFilter(@NotNull AhtJsmBackwardChainRequest inAhtJsmBackwardChainRequest, @Nullable Collection<String> inActionTypeFilter) throws BizViolation {
        IAhtControlAction action = _agvModel.createActionWithInclusiveFilter(null, inAhtJsmBackwardChainRequest.getAgvMove(), inActionTypeFilter);
        if (action == null || action.getJobStepModelContext().resolveJobStep(inAhtJsmBackwardChainRequest.getProjectedJobStepTypeAdapter()) == null) {
            throw BizViolation.create(ControlPropertyKeys.ERROR_JSM_CANNOT_FIND_CONTROLACTION_FOR_MOVE, null, inAhtJsmBackwardChainRequest.getAgvMove());
        }
        return action;
    }

    /**
     * Backward chain algorithm that starts with backward sweeping logic that traverses the chain of
     * related moves and updates engineered arrival times for the twin moves
     * @param inJsmBackwardChainRequests backward chain requests to process
     */
    @Override
    public void getBackwardChainReadyTimeEstimateForJob(Collection<AhtJsmBackwardChainRequest> inJsmBackwardChainRequests) throws BizViolation {
        // Requests in processing order: for each input request, its twin chain from the last
        // pushed request back to the request itself.
        List<AhtJsmBackwardChainRequest> sortedRequests = new ArrayList<>();
        MultiKeyMap relatedActions = new MultiKeyMap();
        Collection<String> filter = new ArrayList<>();
        for (AhtJsmBackwardChainRequest request : inJsmBackwardChainRequests) {
            // The filter list is reused across requests and cleared each time; a request without
            // an action type gets an empty filter.
            filter.clear();
            if (request.getActionType() != null) {
                filter.addAll(request.getActionType().getStructuredRepresentation().values());
            }
            IAhtControlAction action = null;
            try {
                action = createActionWithInclusiveFilter(request, filter);
            } catch (BizViolation inViolation) {
                // A request whose move has no matching action or projected step is logged at trace
                // level and skipped, not rethrown.
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Backward chaining is not available for a combination of move["+request.getAgvMove().getNameKey()+"and control action type["+request.getActionType()+"] :" + inViolation);
                }
            }
            if (action != null) {
                // The request takes the actual type of the created action so its map key matches
                // what the expansion and processing look up.
                request.setActionType(action.getControlActionType());
                relatedActions.put(request.getAgvMove().getGkey(), request.getActionType().getGkey(), action);
                // push and iteration both work from the head of the ArrayDeque, so after expansion
                // the loop below adds the last pushed twin request first and the starting request
                // last.
                Deque<AhtJsmBackwardChainRequest> stack = new ArrayDeque<>();
                stack.push(request);
                createRelatedBackwardChainingRequest(stack, relatedActions);
                // First we created the list with the goal to calculate points in time backwards
                for (AhtJsmBackwardChainRequest relatedRequest : stack) {
                    sortedRequests.add(relatedRequest);
                }
            } // TODO: Create interface and implementation of IHtMethods-like class as a singleton that will cache repeating calculated values (like MoveTwin Control Action type, Related Control Action, job step context configuration, etc...)
        }
        // Now we are ready to process request
        for (AhtJsmBackwardChainRequest backwardChainRequest : sortedRequests) {
            Calendar estimationCalendar = Calendar.getInstance();
            // For a move with a twin, when the request just before this one in the list is for
            // that twin, the planned time is replaced by the arrival time this loop already set on
            // the twin's move; this relies on the list order built above. The first request in the
            // list keeps its own planned time.
            if (!backwardChainRequest.getAgvMove().getRelatedMoveKeys().isEmpty() && sortedRequests.lastIndexOf(backwardChainRequest) != 0) {
                // Try to get terminal timestamp from the related move
                if (sortedRequests.get(sortedRequests.lastIndexOf(backwardChainRequest)-1).getAgvMove().getGkey().equals(backwardChainRequest.getAgvMove().getRelatedMoveKeys().iterator().next())) {
                    AhtJsmBackwardChainRequest previousRequest = sortedRequests.get(sortedRequests.lastIndexOf(backwardChainRequest)-1);
                    backwardChainRequest.setPlannedTime(previousRequest.getAgvMove().getPlannedArrivalTime(previousRequest.getProjectedJobStepTypeAdapter().getDriveStage()));
                }
            }
            CodeTimer codeTimer = null;
            if (LOGGER.isTraceEnabled()) {
                codeTimer = new CodeTimer(LOGGER, Level.TRACE);
            }
            // Set the end point in time
            Date startTime = backwardChainRequest.getPlannedTime();
            // The calendar starts at the planned time, the end point to count back from; a null
            // planned time leaves it at the current time.
            setEstimationCalendarTime(estimationCalendar, startTime);
            if (LOGGER.isTraceEnabled() && codeTimer != null) {
                codeTimer.reportInterval(
                        "JSM backward estimation start for["
                                + backwardChainRequest.getAgvMove().getNameKey() + "]", true);
            }
            log("Calculating backward chain estimates for move[" + backwardChainRequest.getAgvMove().getNameKey() +
                    // TODO: Add a marker here when current move model is represented in the estimates table
                    "] and the action type[" + backwardChainRequest.getActionType() + "]\n with planned completion time: " +
                    estimationCalendar.getTime() + " set at[" + backwardChainRequest.getTerminalJobStepTypeAdapter().name() + "]");
            // A request with no mapped action runs no steps, and its move's arrival is set to the
            // unchanged calendar time.
            IAhtControlAction action = (IAhtControlAction) relatedActions.get(backwardChainRequest.getAgvMove().getGkey(), backwardChainRequest.getActionType().getGkey());
            if (action != null) {
                List<IAhtJobStepType> jobStepTypes = action.getJobStepModelContext().getJobStepSequence(); // TODO: Add validation to ensure there's some sequences available
                IAhtJobStepType projectedStepType = action.getJobStepModelContext().resolveJobStep(backwardChainRequest.getProjectedJobStepTypeAdapter());
                IAhtJobStepType terminalStepType = action.getJobStepModelContext().resolveJobStep(backwardChainRequest.getTerminalJobStepTypeAdapter());
                // Steps run from the terminal step's index down to, but not including, the
                // projected step's index; terminal 4 and projected 1 estimate steps 4, 3 and 2 in
                // that order. A terminal step not in the sequence gives -1 and nothing runs; a
                // projected step not in it gives -1 and the loop runs down to index 0.
                int startIndex = jobStepTypes.lastIndexOf(terminalStepType);
                int stopIndex = jobStepTypes.lastIndexOf(projectedStepType);
                for (int jobStepIndex = startIndex; jobStepIndex > stopIndex; jobStepIndex--) {
                    IAhtJobStepType jobStepType = jobStepTypes.get(jobStepIndex);
                    AhtJobStepEstimationRequest agvJobEstimateRequest = new AhtJobStepEstimationRequest(
                            action,
                            jobStepType.getEnum(),
                            estimationCalendar.getTime(),
                            Boolean.TRUE,
                            new ArrayList(),
                            JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
                    _provider.populateJobStepDuration(agvJobEstimateRequest); // TODO: At some point we need to validate that "projectedJobStepType" is among jobStepTypes and that it properly conforms with the backward direction of algo
                    if (agvJobEstimateRequest.getControlAction().getJobStepEstimate(jobStepType) != null) {
                        // Each step's start becomes the end point for the step before it, so after
                        // the loop the calendar holds the start of the step just after the
                        // projected one; a null estimate leaves the calendar unchanged.
                        setEstimationCalendarTime(estimationCalendar, agvJobEstimateRequest.getControlAction().getJobStepEstimate(jobStepType).getStartTime());
                    } else {
                        LOGGER.warn("Backward chain job step estimation returned null value for request[" + backwardChainRequest.getAgvMove() + "," + backwardChainRequest.getProjectedJobStepTypeAdapter() + "]");
                    }
                }// endfor backward chain job step estimates
            } // endif job step estimates found for the control action
            // That time becomes the move's planned arrival at the projected step's drive stage,
            // which a later twin request in this loop may read as its planned time.
            backwardChainRequest.getAgvMove().setPlannedArrivalTime(backwardChainRequest.getProjectedJobStepTypeAdapter().getDriveStage(), estimationCalendar.getTime());
            log("JSM has updated the planned ITV arrival time for move[" + backwardChainRequest.getAgvMove().getNameKey() + "] at the stage[" + backwardChainRequest.getProjectedJobStepTypeAdapter().getDriveStage().getNameKey() + "] to be: " + backwardChainRequest.getAgvMove().getPlannedArrivalTime(backwardChainRequest.getProjectedJobStepTypeAdapter().getDriveStage()));
            if (LOGGER.isTraceEnabled() && codeTimer != null) {
                codeTimer.reportInterval(
                        "JSM backward estimation end for["
                                + backwardChainRequest.getAgvMove().getNameKey() + "]", true);
            }

        } // endfor backward chain of move twins
    }

    /**
     * A null date leaves the calendar as it is, so chains keep the last known point in time
     * instead of failing.
     */
    private void setEstimationCalendarTime(@NotNull Calendar inEstimationCalendar, @Nullable Date inDate) {
        if (inDate != null) {
            inEstimationCalendar.setTime(inDate);
        }
    }

  @Override
  public void createEstimatesUpTo(@NotNull Collection<IAhtControlAction> inOutPotentialAssignments, @NotNull IAhtJobStepType inAgvJobStepType) throws BizViolation {
    // Collects each distinct job step model context that contains the target step; actions whose
    // model lacks it get no estimates here.
    Collection<IAhtJobStepModelContext> impliedContexts = new ArrayList<>();
    for (IAhtControlAction potentialAssignment : inOutPotentialAssignments) {
      if (!impliedContexts.contains(potentialAssignment.getJobStepModelContext()) && potentialAssignment.getJobStepModelContext().getJobStepSequence().contains(inAgvJobStepType)) {
        impliedContexts.add(potentialAssignment.getJobStepModelContext());
      }
    }

    // Workers already refreshed for an earlier context, so a worker handled for one context is not
    // handled again for a later one.
    Collection<IAhtWorker> grandWorkerList = new ArrayList<IAhtWorker>();

    for (IAhtJobStepModelContext impliedContext : impliedContexts) {
        CodeTimer codeTimer = null;
        if (LOGGER.isTraceEnabled()) {
            codeTimer = new CodeTimer(LOGGER, Level.TRACE);
        }
        if (LOGGER.isTraceEnabled() && codeTimer != null) {
            codeTimer.reportInterval(
                    "JSM bulk estimation start for["
                            + inAgvJobStepType.getNameKey() + "]", true);
        }
      List<IAhtControlAction> filteredActions = new ArrayList<>();
      List<IAhtWorker> workerListCancel = new ArrayList<>();
      List<IAhtWorker> workerListKeep = new ArrayList<>();

      for (IAhtControlAction potentialAssignment : inOutPotentialAssignments) {
        if (potentialAssignment.getJobStepModelContext().equals(impliedContext)) {
          filteredActions.add(potentialAssignment);
          if (!grandWorkerList.contains(potentialAssignment.getWorker())) {
              // A worker goes to the cancel list when this action's related action is a CANCEL,
              // otherwise to the keep list; a worker with actions of both kinds in one context can
              // be in both.
              if (potentialAssignment.getRelatedControlAction() != null && ControlCommandType.CANCEL.equals(potentialAssignment.getRelatedControlAction().getControlCommandType())) {
                  if (!workerListCancel.contains(potentialAssignment.getWorker())) {
                      workerListCancel.add(potentialAssignment.getWorker());
                  }
              } else {
                  if (!workerListKeep.contains(potentialAssignment.getWorker())) {
                      workerListKeep.add(potentialAssignment.getWorker());
                  }
              }
          }
        }
      }
      if (!filteredActions.isEmpty()) {
        grandWorkerList.addAll(workerListKeep);
        // The KEEP pass runs before the CANCEL pass, so for a worker in both lists the cancel pass
        // sets the completion time last.
        getForwardChainCompletionTimeEstimateForChe(workerListKeep, ControlCommandType.KEEP);
        grandWorkerList.addAll(workerListCancel);
        getForwardChainCompletionTimeEstimateForChe(workerListCancel, ControlCommandType.CANCEL);

          // Job step planner maintains current job step type synchronized with the model of the control actions
          // required by job step managers and job step estimators, so there's no need to do a separate update
        // Populate the job step durations of the filtered actions up to the requested job step type.
        int stopIndex = impliedContext.getJobStepSequence().lastIndexOf(inAgvJobStepType);
        // stopIndex is at least 0 because the context was chosen for containing the step, so the
        // prefix runs from the first step through the target step inclusive.
        List<IAhtJobStepType> shortList = impliedContext.getJobStepSequence().subList(0, stopIndex+1);

        // Steps are handled in sequence order and each step's requests go out in one batch, so
        // estimates for a step exist before the next step reads them as start times.
        for (IAhtJobStepType type : shortList) {
          List<AhtJobStepEstimationRequest> requests;
          // The first step needs a start time from outside the action; later steps start at the
          // previous step's estimated end.
          if (impliedContext.getJobStepSequence().lastIndexOf(type) == 0) {

            requests = new ArrayList<AhtJobStepEstimationRequest>();
            for (IAhtControlAction potentialAssignment : filteredActions) {
                // An action is estimated again if it has no estimate for this step or if it has a
                // related twin action, whose estimates are redone on every call.
                if (potentialAssignment.getJobStepEstimate(type) == null || potentialAssignment.getRelatedControlAction() != null) {
                    if (!potentialAssignment.isUnderway()) {
                        if (!potentialAssignment.isAssigned()) {
                            // An unassigned action dispatches at its worker's completion time, so
                            // without one the action is logged and skipped.
                            if (potentialAssignment.getWorker().getEstimatedCompletionTime() == null) {
                                LOGGER.error("Failed to create job step estimates for action["+potentialAssignment.getNameKey()+"]");
                                continue;
                            }
                            // Later of snapshot and completion time; snapshot 10:00 with
                            // completion 10:05 gives 10:05, with completion 09:55 gives 10:00.
                            Date dispatchTime = _agvModel.getSnapshotTime().before(potentialAssignment.getWorker().getEstimatedCompletionTime()) ? potentialAssignment.getWorker().getEstimatedCompletionTime(): _agvModel.getSnapshotTime();
                            requests.add(new AhtJobStepEstimationRequest(potentialAssignment,
                                    type.getEnum(),
                                    dispatchTime,
                                    Boolean.FALSE));
                        } else {
                            // An assigned action starts at its own estimated start, else at its
                            // preceding action's completion, else at the worker's start time.
                            if (potentialAssignment.getEstimatedStartTime() != null) {
                                requests.add(new AhtJobStepEstimationRequest(potentialAssignment,
                                        type.getEnum(),
                                        potentialAssignment.getEstimatedStartTime(),
                                        Boolean.FALSE));
                            } else {
                                // getPreceedingControlAction returns null for many step kinds,
                                // such as EmptyToOrig or any non-Idle step of a single move, which
                                // leads to the worker start fallback.
                                IAhtControlAction precAction = getPreceedingControlAction(potentialAssignment, potentialAssignment.getNextJobStepType());
                                if (precAction != null && precAction.getEstimatedCompletionTime() != null) {
                                    requests.add(new AhtJobStepEstimationRequest(potentialAssignment,
                                            type.getEnum(),
                                            precAction.getEstimatedCompletionTime(),
                                            Boolean.FALSE));
                                } else {
                                    requests.add(new AhtJobStepEstimationRequest(potentialAssignment,
                                            type.getEnum(),
                                            potentialAssignment.getWorker().getStartTime(),
                                            Boolean.FALSE));
                                }
                            }
                        }

                    } else {
                        // An action already underway starts at the worker's start time.
                        requests.add(new AhtJobStepEstimationRequest(potentialAssignment,
                                type.getEnum(),
                                potentialAssignment.getWorker().getStartTime(),
                                Boolean.FALSE));
                    }
                }
            }
          } else {
            requests = new ArrayList<AhtJobStepEstimationRequest>();
            for (IAhtControlAction potentialAssignment : filteredActions) {
                if (potentialAssignment.getJobStepEstimate(type) == null || potentialAssignment.getRelatedControlAction() != null) {
                    // The previous step is found by position in the sequence; if it has no
                    // estimate, as when an earlier step was skipped, this action is logged and
                    // gets no estimate for this step either.
                    IAhtJobStep previous = potentialAssignment.getJobStepEstimate(impliedContext.getJobStepSequence().get(impliedContext.getJobStepSequence().lastIndexOf(type) - 1));
                    if (previous != null) {
                        requests.add(new AhtJobStepEstimationRequest(potentialAssignment,
                                type.getEnum(),
                                previous.getEstimatedJobStepEnd(),
                                Boolean.FALSE));
                    } else {
                        LOGGER.error("Failed to create job step estimates for action["+potentialAssignment.getNameKey()+"]");
                    }
                }
            }
          }
            // Empty batches are not sent to the provider.
            if (!requests.isEmpty()) {
                _provider.populateJobStepDurations(requests);
            }
        }
      }
        if (LOGGER.isTraceEnabled() && codeTimer != null) {
            codeTimer.reportInterval(
                    "JSM bulk estimation end for["
                            + inAgvJobStepType.getNameKey() + "]", true);
        }
        // Logged once per context with that context's action count.
        log("JSM has computed job step estimates in bulk for " + filteredActions.size() + " control actions up the job step: " + inAgvJobStepType.getNameKey());
    }
  }

  // ------------------------------------------------------------------------
  // Private constants and variables
  // ------------------------------------------------------------------------

  private enum JobQuadrantEnum {
    /**
     * FIRST covers a single move or the empty phase of the first twin, SECOND the empty phase of
     * the second twin, THIRD the laden phase of the first twin and FOURTH the laden phase of the
     * second twin.
     */
    FIRST, SECOND, THIRD, FOURTH
  }

  private static final Logger LOGGER = LogManager.getLogger(AhtJobStepPlanner.class);
  /**
   * Source of job step estimates; set by init.
   */
  private IAhtJobStepProjectionsProvider _provider;
  /**
   * Model giving snapshot time, moves, action types and lookup or creation of control actions; set
   * by init.
   */
  private IAhtModel _agvModel;
}
