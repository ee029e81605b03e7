package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.agv.jsm.IAgvJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAgvJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.AgvJobStepType;
import com.talbero.control.portal.optimization.agv.model.AgvWorker;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class used to manage some of the 'not-quite-AGV' work that is done for ASC-initiated moves.
 *
 */
public class AscSchedulerAgvUtil {

  /**
   * Estimates an AGV's 'Planned Fetch Time' for a given workInstruction.  This is used when an AGV is assigned
   * a work instruction (or twin), but that move may not be conventionally 'dispatched' directly to an AGV itinerary.
   * <p>
   *   Instead, the 'Planned Fetch Time' is used for coordination against the ASC side-cycle, and the ASC is
   *   primarily responsible for getting these moves executed.  The AGV is responsible only for providing
   *   interchange resources around the ASC.
   * </p>
   * <p>
   * In order to make the call as to whether LIFTSVOY moves can be executed, we need to have some estimate of the time
   * at which the AGV might be expected to come back to the quayside after drop-off/pick-up.  This method
   * attempts to make appropriate queries and calls to produce _some_ reasonable estimate for this time.
   * </p>
   *
   * @param inWorkInstruction The asc-initiated WI in question.  Must not be null.
   * @param inEstimatedMoveTime The estimated move time (EMT) for the work instruction.  This is either left Nav's EMT as
   *                            provided in the WI, or the modified value by the 'current ASC time calculator'.
   *                            This value must not be null, and must return a valid date object.
   *
   * @return Either the estimated time for planned fetch, or null in the case that this wi cannot be predispatched.
   * @throws BizViolation on any unexpected error, such as unexpected input errors.
   */
  @Nullable
  public Date getAgvPlannedFetchTime(@NotNull WorkInstruction inWorkInstruction, @NotNull Date inEstimatedMoveTime) throws BizViolation {
    // Built first so the warning below can describe it. It is also the move the planner later
    // writes its planned times onto.
    IAgvMove agvMove = AgvModelHelper.createAgvMove(inWorkInstruction);

    IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
    // A scheduled twin-carry companion, if any, travels as a second move on the same AGV.
    WorkInstruction twinWi = finder.findScheduledTwinCarryCompanion(inWorkInstruction);
    IAgvMove twinMove = null;
    if (twinWi != null) {
      twinMove = AgvModelHelper.createAgvMove(twinWi);
    }


    //
    // Longer-term, we would need to perform full-blown AGV dispatch cycles per-agv, to assign this move
    // to the appropriate AGV.  For now, we will largely treat this move like a predispatched AGV move, and
    // populate estimates accordingly.
    //

    // Find the pre-assigned AGV as usual, but if it is not found, just pick the first AGV we can.
    IAgvWorker agvWorker = null;
    // A predispatched AGV has an active ITV work assignment for this WI. Without one, the estimate
    // uses a placeholder worker with no queued moves.
    WorkAssignment agvWa = finder.findActiveItvWorkAssignment(inWorkInstruction);
    if (agvWa == null) {
      // Worst case at this point, pick an arbitrary AGV.
      agvWorker = pickArbitraryAgv();
      if (agvWorker == null) {
        LOGGER.warn("No AGV could be found in the yard.  Need at least one working AGV to plan moves.");
        return null;
      }
    } else {
      // An assignment whose CHE yields no worker gives no basis for an estimate, so null is
      // returned instead of substituting the placeholder.
      agvWorker = AgvModelHelper.createAgvWorker(agvWa.getWorkassignmentChe());
      if (agvWorker == null) {
        LOGGER.warn("A predispatched work assignment was found referencing a work instruction, but there is no Che referencing this work assignment ["
            + ControlManagerPea.describeWi(inWorkInstruction) + ", " + agvMove + ", " + agvWa + "]");
        return null;
      }
    }


    // AGV PSS
    IAgvProblemSnapshot agvProblemSnapshot = AgvModelHelper.readAgvModelBasicConfiguration();
    // The basic configuration supplies the distance matrices and calculators the estimate depends
    // on. Without it no time can be computed, so this throws instead of returning null.
    if (agvProblemSnapshot == null) {
      // It is REQUIRED in this case to have an agv model snapshot in order to make meaningful time calculations.
      // We need a basic configuration, with things like distance matrices, etc.
      throw new IllegalStateException("Agv Problem Snapshot is null. The system may be misconfigured.");
    }


    // Only a predispatched AGV gets the move queued, with the main move ahead of the twin. The
    // placeholder worker stays empty.
    if (agvWa != null) {
      // Move is pre-dispatched, treat as such
      agvWorker.addNextAssignedMove(agvMove);
      if (twinMove != null) {
        agvWorker.addNextAssignedMove(twinMove);
      }
    }

    // Update model so that it accurately reflects desired inputs, and register to PSS.
    agvProblemSnapshot.getModel().getWorkers().add(agvWorker);
    // The move and its twin must be in the model before the planner is initialised with it, or the
    // planner has no record of them.
    agvProblemSnapshot.getModel().getMoves().add(agvMove);
    if (twinMove != null) {
      agvProblemSnapshot.getModel().getMoves().add(twinMove);
    }


    // Configure job step planner
    UserContext userContext = ContextHelper.getThreadUserContext();
    ContextHelper.getYardKey(userContext);
    // The planner is initialised with this snapshot's model, so each call plans against its own
    // copy of the worker and moves.
    IAgvJobStepPlanner jobStepPlanner = (IAgvJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
    IAgvJobStepProjectionsProvider agvJobStepProjectionsProvider = (IAgvJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");
    // @note:  We would need to update the model to apply to each move instead, if we actually had > 1 move, or if we tried to record
    // timeline data for multiple moves simultaneously (we aren't currently).
    jobStepPlanner.init(agvJobStepProjectionsProvider, agvProblemSnapshot.getModel());

    // @fixme:  At the very least, we should do the following:
    // * pre-recompute allocated durations at the time we plan
    // * compile the itinerary before the JSM invoked within that method call.

    // It doesn't really matter what jobstep type we use, because the jobstep only impacts the assumed geographical location of the ast,
    // but not velocity/acc/dec _estimates_.
    IAgvJobStepType jobStepType = new AgvJobStepType(CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getName());

    // Specify move's target arrival time
    Date wiEMT = inEstimatedMoveTime;
    // The parameter is declared not-null, but a null is still handled by returning null, the same
    // as a WI that cannot be predispatched.
    if (wiEMT == null) {
      LOGGER.warn("The WI Estiamted Move Time cannot be null when planning ASC-initiated moves[" + inWorkInstruction.describeWi() + "]");
      return null;
    }
    // Backward chaining works back from the EMT as the target time, using the adapter for the
    // chosen job step type.
    AgvJsmBackwardChainRequest backwardChainRequest =
        new AgvJsmBackwardChainRequest(agvMove,
            wiEMT,
            AgvJobStepTypeAdapter.getAdapter(jobStepType),
            null,
            null);

    // Invoke Job Step Planner
    jobStepPlanner.getBackwardChainReadyTimeEstimateForJob(Arrays.asList(backwardChainRequest));

    // The planned fetch time is the accumulated travel time of the move, adjusted by the transport latency.
    Date plannedArrivalTime = agvMove.getPlannedArrivalTime(AgvJobStepTypeAdapter.getAdapter(jobStepType).getDriveStage());
    Date adjustedPlannedFetchTime = adjustPlannedFetchTime(plannedArrivalTime, agvProblemSnapshot);

    // Null is returned only on the early exits above. Otherwise this is the arrival time less the
    // ASC transfer latency.
    return adjustedPlannedFetchTime;
  }

  /**
   * Returns a default AGV worker.  Usually called when there is not currently an AGV assigned to any moves, so it is
   * more or less guaranteed that we cannot find a pre-dispatched work assignment.
   *
   * @return A default agv worker.
   */
  @Nullable
  private IAgvWorker pickArbitraryAgv() {
    // Always a new worker with the placeholder id and name "defaultAGV". It is unknown to the
    // model until the caller adds it.
    return new AgvWorker("defaultAGV", "defaultAGV");
  }

  /**
   * Accounts for delay in transport between the symmetric move that we must conceptually use to estimate AGV arrival times
   * and the two 'sub-moves' that we really care for detailed Control execution:
   *
   * a) QCFS interchange for imminent fetches
   * b) QC row interchange (or QC waterside 'interchange')
   *
   * It is important to model both of these components of movement because they are the primary driver of the planning for ASC moves.  Clearly, the
   * time between QCFS and row should be nearly arbitrary, and should be minimized as much as possible.  Similarly, QC fetch and UC delivery times
   * should be close together for data recording.  However, to estimate the time t=h+b+c (self-similar durations), we need a reference point from which
   * to measure the 'book ends'.  This new point is the top of the ASC, based on the assumption that the ASC is at the top of the yard when not at the
   * quayside.  This point is specified to be the canonical reference point for ASC timings.
   * <p>
   * One final detail is that ASC assumes that a move can be _delayed_, or _held_, indefinitely prior to assignment.  Thus, planned fetches are
   * conceptually fixed, and this time will be reported to users as the effective 'Planned Fetch Time'.
   * </p>
   *
   *
   * @param inPlannedFetchTime The arrival time
   * @param inProblemSnapshot The agv problem snapshot _with the model fully initialized_.
   *
   * @return The adjusted fetch time for display, etc.
   */
  private Date adjustPlannedFetchTime(@NotNull Date inPlannedFetchTime, @NotNull IAgvProblemSnapshot inProblemSnapshot) {
    // Workflow:
    // 1) read transfer type calculator
    // 2) convert "AsyncFetchSoft" transfer type into index j
    // 3) take latency from ASC zone as column k
    // 4) apply k -> k' conversion for drivezones (zero-indexed) and subtract from latency time.

    // The team is currently assuming that the TTFi2ASC + TTASC2QCFS duration is 0.  h is the TTQCFS2H duration.
    // b is the TTFi2ASC duration.  c = TTFi2QCFS.  t is the total arrival time.

    IAgvModel model = inProblemSnapshot.getModel();

    // The latency table must be registered under this name in the snapshot, or planning cannot
    // continue.
    BasicDoubleMatrixCalculator transferLatencyCalculator = (BasicDoubleMatrixCalculator) inProblemSnapshot.findCalculator("transfer_type_latency");
    if (transferLatencyCalculator == null) {
      throw new IllegalStateException("The transfer_type_latency calculator could not be found.");
    }

    // Rows are indexed by transfer type and columns by zone type, both zero-based.
    double[][] latencyData = transferLatencyCalculator.getDataAsDoubleMatrix();

    // The cell used is the "AsyncFetchSoft" transfer type against the "ASC" zone type, both looked
    // up in the model by name key.
    ITransferType transferEnum = (ITransferType) model.getTransferTypes().findByNameKey("AsyncFetchSoft");
    IZoneType zoneType = (IZoneType) model.getZoneTypes().findByNameKey("ASC");

    // Seconds->Millis conversion
    long latency = TimeUnit.SECONDS.toMillis((long ) latencyData[transferEnum.getZeroBasedIndex()][zoneType.getZeroBasedIndex()]);

    // The fetch time is moved earlier by the latency. An arrival 30 s into the minute with 12 s of
    // latency gives 18 s into the minute.
    return new Date(inPlannedFetchTime.getTime() - latency);
  }



  private static final Logger LOGGER = Logger.getLogger(AscSchedulerAgvUtil.class.getName());
}
