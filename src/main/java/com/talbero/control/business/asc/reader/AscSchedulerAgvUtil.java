package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * This is a class to provide all the utility functions that the AscScheduler requires for AGV related decisions
 *
 */

public class AscSchedulerAgvUtil {

  /**
   * The ASC dispatcher needs to know planned fetch time for AGV moves.  If the AGV is already predispatched, we just use that AGV and the AGV backward chain.
   * If it is not, we have to quote a time for an arbitrary AGV.
   *
   * @param inWorkInstruction The WI to predict an fetch time for
   * @return The predicted fetch time of the WI
   * @throws com.talbero.framework.util.BizViolation In case something goes wrong
   */
  @Nullable
  public Date getAgvPlannedFetchTime(@NotNull WorkInstruction inWorkInstruction, @NotNull Date inEstimatedMoveTime) throws BizViolation {
    // Fills the cached move, twin move and work assignment that every later step reads. Repeated
    // calls for the same WI reuse them.
    populateCachedAhtMovesAndWa(inWorkInstruction);

    IAhtWorker agvWorker = null;
    if (_cachedAhtWa == null) {
      // There is no assignment to take a worker from, so the estimate is made for a placeholder
      // AGV with no real position.
      agvWorker = pickArbitraryAgv(); // Choose an arbitrary AGV since we have not been dispatched yet.
      logDebug("Agv has not yet been dispatched, using an arbitrary Agv to predict transfer time.");
    } else {
      agvWorker = AgvModelHelper.createAgvWorker(_cachedAhtWa.getWorkassignmentChe());
      if (agvWorker == null) {
        LOGGER.warn("A predispatched work assignment was found referencing a work instruction, but there is no Che referencing this work assignment ["
            + ControlUtils.describeWi(inWorkInstruction) + ", " + _cachedAhtMove + ", " + _cachedAhtWa + "]");
        return null; // if there's a WA but can't find an AGV in the AHT tool, we can't move forward.
      } else {
        logDebug("Computing transfer time using worker " + agvWorker);
      }
    }

    IAhtProblemSnapshot agvProblemSnapshot = AgvModelHelper.readAgvModelBasicConfiguration();
    if (agvProblemSnapshot == null) {
      // A missing snapshot throws instead of returning null, unlike the other failure paths.
      throw new IllegalStateException("Agv Problem Snapshot is null. The system may be misconfigured.");
    }

    IAhtModel agvModel = agvProblemSnapshot.getModel();
    agvModel.getWorkers().add(agvWorker);
    agvModel.getMoves().add(_cachedAhtMove);
    if (_cachedAhtTwinMove != null) {
      agvModel.getMoves().add(_cachedAhtTwinMove); // twin moves need to be active in the AHT tool for the jsm planner to process them.
    }

    // Only a predispatched assignment is applied to the model here. If it cannot be applied, no
    // estimate is made. The put-time path attaches the moves instead.
    if (_cachedAhtWa != null) {
      if (!AgvModelHelper.processWorkerAssignment(_cachedAhtWa, agvModel)) {
        LOGGER.warn("Could not process " + _cachedAhtWa.describeWa() + " because AGV[" + agvWorker.getNameKey() + "] is in limbo");
        return null;
      }
    }

    IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
    IAhtJobStepProjectionsProvider agvJobStepProjectionsProvider = (IAhtJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");

    jobStepPlanner.init(agvJobStepProjectionsProvider, agvModel);

    IAhtJobStepType jobStepType = new AhtJobStepType(CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getName());

    // Use the estimated move time from the work instruction. This should have been fed to the algorithm for earlier sequencing.

    if (inEstimatedMoveTime == null) {
      // The check runs after the planner is initialised. A null time yields null, not an
      // exception.
      LOGGER.warn("The WI Estiamted Move Time cannot be null when planning ASC-initiated moves[" + inWorkInstruction.describeWi() + "]");
      return null;
    }
    Collection<String> commandTypeFilter = Arrays.asList(new String[]{"Cancel"});

    // Actions are created for only this move and this worker. All of them are registered on the
    // model before one is selected.
    Map<IAhtControlActionType, Collection<IAhtControlAction>> actions = agvModel.createActionsWithInclusiveFilter(Arrays.asList(_cachedAhtMove), Arrays.asList(agvWorker), null);
    IndexSet<IAhtControlAction> controlActions = agvModel.getControlActions();
    for (Collection<IAhtControlAction> subset : actions.values()) {
      controlActions.addAll(subset);
    }
    // Actions of type Cancel are excluded. If none is left, the backward chain runs with a null
    // control action type.
    IAhtControlAction action = agvModel.findActionWithExclusiveFilter(agvWorker, _cachedAhtMove, commandTypeFilter);
    IAhtControlActionType controlActionType = action != null ? action.getControlActionType() : null;
    AhtJsmBackwardChainRequest backwardChainRequest = new AhtJsmBackwardChainRequest(_cachedAhtMove, inEstimatedMoveTime, AhtJobStepTypeAdapter.getAdapter(jobStepType), controlActionType, null);
    // The return value is not used. The time is read back from the cached move afterwards.
    jobStepPlanner.getBackwardChainReadyTimeEstimateForJob(Arrays.asList(backwardChainRequest));

    Date plannedArrivalTime = _cachedAhtMove.getPlannedArrivalTime(AhtJobStepTypeAdapter.getAdapter(jobStepType).getDriveStage()); // arrival time at the collect stage is what we want.
    // Moves the time earlier by the configured transfer latency.
    return adjustPlannedFetchTime(plannedArrivalTime, agvProblemSnapshot);
  }

  /**
   * For the UI, we need to be able to go from WI->AHT move and get the AHT that is predispatched to that WI, if any
   *
   * @param inWorkInstruction The WI to investigate
   * @return Any predispatched AGV for this WI
   */
  @Nullable
  public Che getAhtForAscWI(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
    populateCachedAhtMovesAndWa(inWorkInstruction);
    // Null when no active assignment exists for the WI or its twin.
    return _cachedAhtWa != null ? _cachedAhtWa.getWorkassignmentChe() : null;
  }

  /**
   * This method is just like the one computing the fetch time, except we have to predict the WI-specific put time.
   * If the WI has a twin, its move is also included in the model.
   *
   * @param inEstimatedMoveTime The estimated move time of the WI. Without a control action, the returned time is five minutes after it.
   * @return The time which the first AHT-move generated from this WI will target for the laden put time.
   *         For twinmoves, only the first move can be predicted.
   * @throws com.talbero.framework.util.BizViolation According to usual circumstances.
   */
  @Nullable
  public Date getAgvPlannedPutTime(@NotNull WorkInstruction inWorkInstruction, @NotNull Date inEstimatedMoveTime) throws BizViolation {
    populateCachedAhtMovesAndWa(inWorkInstruction);

    IAhtWorker agvWorker = null;
    if (_cachedAhtWa == null) {
      agvWorker = pickArbitraryAgv();
    } else {
      agvWorker = AgvModelHelper.createAgvWorker(_cachedAhtWa.getWorkassignmentChe());
      if (agvWorker == null) {
        LOGGER.warn("A predispatched work assignment was found referencing a work instruction, but there is no Che referencing this work assignment ["
            + ControlUtils.describeWi(inWorkInstruction) + ", " + _cachedAhtMove + ", " + _cachedAhtWa + "]");
        return null; // if there's a WA but can't find an AGV in the AHT tool, we can't move forward.
      }
    }

    IAhtProblemSnapshot agvProblemSnapshot = AgvModelHelper.readAgvModelBasicConfiguration();
    if (agvProblemSnapshot == null) {
      throw new IllegalStateException("Agv Problem Snapshot is null. The system may be misconfigured.");
    }

    IAhtModel agvModel = agvProblemSnapshot.getModel();
    agvModel.getWorkers().add(agvWorker);
    agvModel.getMoves().add(_cachedAhtMove);
    if (_cachedAhtTwinMove != null) {
      agvModel.getMoves().add(_cachedAhtTwinMove); // twin moves need to be active in the AHT tool for the jsm planner to process them.
    }

    // The assignment may be null here because no worker was dispatched. Either way, a failure
    // keeps the move by attaching it and its twin directly to the worker.
    if (!AgvModelHelper.processWorkerAssignment(_cachedAhtWa, agvModel)) {
      // do not skip the move altogether. Attach the move to the agv, even if its state is unreadable.
      agvWorker.addNextAssignedMove(_cachedAhtMove);
      if (_cachedAhtTwinMove != null) {
        agvWorker.addNextAssignedMove(_cachedAhtTwinMove);
      }
    }
    IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
    IAhtJobStepProjectionsProvider agvJobStepProjectionsProvider = (IAhtJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");

    jobStepPlanner.init(agvJobStepProjectionsProvider, agvModel);

    // Use the estimated move time from the work instruction. This should have been fed to the algorithm for earlier sequencing.

    if (inEstimatedMoveTime == null) {
      LOGGER.warn("The WI Estiamted Move Time cannot be null when planning ASC-initiated moves[" + inWorkInstruction.describeWi() + "]");
      return null;
    }
    Collection<String> commandTypeFilter = new ArrayList<String>();
    commandTypeFilter.add("Cancel");

    Map<IAhtControlActionType, Collection<IAhtControlAction>> actions = agvModel.createActionsWithInclusiveFilter(Arrays.asList(_cachedAhtMove), Arrays.asList(agvWorker), null);
    IndexSet<IAhtControlAction> controlActions = agvModel.getControlActions();
    for (Collection<IAhtControlAction> subset : actions.values()) {
      controlActions.addAll(subset);
    }
    IAhtControlAction action = agvModel.findActionWithExclusiveFilter(agvWorker, _cachedAhtMove, commandTypeFilter);

    // Default when no usable action exists. For example, an estimated move time of 10:00 gives
    // 10:05.
    Date plannedArrivalTime = DateUtils.addMinutes(inEstimatedMoveTime, 5); // a generic guess about the time overhead
    if (action != null) { // Worker may already be dispatched and 'stuck'. Put time estimating is still a good thing to have, for use in placing AGVs into pools.
      Collection<IAhtControlAction> filteredActions = new ArrayList<IAhtControlAction>();
      filteredActions.add(action);
      jobStepPlanner.updateAllEstimates(filteredActions);
      // Returns the start of the drop-at-row step. If the planner produced no such step, the
      // result is null rather than the default.
      IAhtJobStep step = action.getJobStepEstimate(new AhtJobStepType("ATROWTODROPCNTR"));
      if (step == null) {
        LOGGER.warn("Could not estimate LADEN_AT_ROW time for WI [" + inWorkInstruction.describeWi() + "]");
        return null;
      } else {
        plannedArrivalTime = step.getStartTime(); // This is what we actually want
      }
    }

    return plannedArrivalTime;
  }


  private void populateCachedAhtMovesAndWa(WorkInstruction inWorkInstruction) throws BizViolation {
    // Rebuilds only when the WI differs by equals. A repeat call with the same WI keeps the move
    // and assignment read the first time.
    if (_cachedAscWi == null || !_cachedAscWi.equals(inWorkInstruction)) {
      // Clears every field first so that a twin move or assignment from the previous WI cannot
      // carry over.
      invalidateCachedAhtMovesAndWa();

      _cachedAscWi = inWorkInstruction;
      IAhtMove ahtMove = AgvModelHelper.createAgvMove(inWorkInstruction);
      // The job key is cleared so the move stands alone and is not bound to any AHT job.
      ahtMove.setJobGKey(null); // the move is not tied to an AHT job

      WorkInstruction twinWi = null;
      if (!ahtMove.getRelatedMoveKeys().isEmpty()) {
        // Only the first related key is treated as the twin. If it does not hydrate, there is no
        // twin move and only the primary WI is searched for an assignment.
        twinWi = WorkInstruction.hydrate(ahtMove.getRelatedMoveKeys().get(0));
        if (twinWi != null) {
          _cachedAhtTwinMove = AgvModelHelper.createAgvMove(twinWi);
        }
      }

      // Here we attempt to retrieve a pre-assigned work assignment
      IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
      WorkAssignment ahtWa = finder.findActiveItvWorkAssignment(inWorkInstruction);

      // The assignment may reference the twin rather than this WI, so the twin is searched as a
      // fallback.
      if (ahtWa == null && twinWi != null) {
        ahtWa = finder.findActiveItvWorkAssignment(twinWi);
      }

      _cachedAhtMove = ahtMove;
      _cachedAhtWa = ahtWa;
    }
  }

  private void invalidateCachedAhtMovesAndWa() {
    _cachedAscWi = null;
    _cachedAhtMove = null;
    _cachedAhtTwinMove = null;
    _cachedAhtWa = null;
  }

  private IAhtWorker pickArbitraryAgv() {
    // A new placeholder worker is built on each call, always with the same name and key.
    return new AhtWorker("defaultAGV", "defaultAGV");
  }

  /**
   * Predict what the real fetch time of the AGV to the ASC will be, based on what the AGV planner thinks the fetch time will be, which
   * it uses to perform backward-chaining.
   *
   * @param inPlannedFetchTime Planned fetch time of the AGV, which is also the time the AGV would arrive at its source location if it spent no time
   *                           at anything.
   * @param inProblemSnapshot  Snapshot used in this AGV solve, used to get the latency matrix.
   * @return Planned fetch time of the AGV to the ASC, reduced by the transfer latency.
   */
  private Date adjustPlannedFetchTime(@NotNull Date inPlannedFetchTime, @NotNull IAhtProblemSnapshot inProblemSnapshot) {
    IAhtModel model = inProblemSnapshot.getModel();

    // This calculator is mandatory. Without it the fetch time cannot be adjusted, so this throws.
    BasicDoubleMatrixCalculator transferLatencyCalculator = (BasicDoubleMatrixCalculator) inProblemSnapshot.findCalculator("transfer_type_latency");
    if (transferLatencyCalculator == null) {
      throw new IllegalStateException("The transfer_type_latency calculator could not be found.");
    }
    double[][] latencyData = transferLatencyCalculator.getDataAsDoubleMatrix();
    ITransferType transferEnum = model.getTransferTypes().findByNameKey("AsyncFetchSoft");
    IZoneType zoneType = model.getZoneTypes().findByNameKey("ASC");
    // Rows are indexed by transfer type and columns by zone type. The value is in seconds and is
    // truncated before conversion. For example, 12.7 becomes 12 s, which is 12000 ms.
    long latency = TimeUnit.SECONDS.toMillis((long) latencyData[transferEnum.getZeroBasedIndex()][zoneType.getZeroBasedIndex()]);

    // For example, with a 12 s latency a planned fetch at 10:00:00 becomes 09:59:48.
    return new Date(inPlannedFetchTime.getTime() - latency);
  }

  /**
   * Convenience method for debug logging
   *
   * @param inMessage Debug message
   */
  private void logDebug(String inMessage) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(inMessage);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(AscSchedulerAgvUtil.class.getName());

  /**
   * Cache for a single WI. These four fields are always cleared together and repopulated together.
   */
  private WorkInstruction _cachedAscWi = null;
  private IAhtMove _cachedAhtMove = null;
  private IAhtMove _cachedAhtTwinMove = null;
  private WorkAssignment _cachedAhtWa = null;

}
