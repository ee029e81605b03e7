/*
 * On a successful solve, each job assignment from the completion event is turned into a new
 * pending ITV-receive work assignment on the assigned worker's CHE, holding the move and, for a
 * twin, its companion. A failed solve is logged and rethrown as a BizFailure. handleStatusEvent
 * must store the event before preDispatchAssignments reads it. For each assignment, preDispatch
 * hydrates the work instructions, refreshes them to see whether either is already actively
 * dispatched, picks the execution order, and adds the undispatched ones through the control
 * manager. It then flushes Hibernate and builds the job step projection for the new assignment.
 */
package com.talbero.control.business.ash.brpriority;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for the solve status handler of Ash backreach priority scheduler.
 */
public class BaseAshBackreachPrioritySchedulerSolveStatusHandler extends AbstractSolveStatusHandler implements IAshBackreachPrioritySchedulerSolveStatusHandler {
  /**
   * Set only on a successful status event; preDispatchAssignments reads its job assignments, so it
   * must be set before that call.
   */
  private IAshBackreachPrioritySchedulerSolveCompletionEvent _event;

  @Override
  public void handleStatusEvent(@NotNull ISolveStatusEvent inSolveStatusEvent) {
    if (inSolveStatusEvent.isSuccess()) {
      _event = (IAshBackreachPrioritySchedulerSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent();
      preDispatchAssignments();
    } else {
      // On failure no assignment is pre-dispatched; the solver messages are converted to a
      // business violation and thrown to the caller.
      LOGGER.error("Ash backreach priority scheduler error" + inSolveStatusEvent.getMessages());
      throw BizFailure.wrap(CarinaUtils.convertToBizViolation(inSolveStatusEvent.getMessages()));
    }
  }

  protected IAshBackreachPrioritySchedulerDataProvider getDataProvider() {
    return (IAshBackreachPrioritySchedulerDataProvider) this.getProblemSolver().getDataProvider();
  }

  protected IAshPrioritySchedulerModel getModel() {
    return getDataProvider().getSchedulerModel();
  }

  /**
   * Collects the work assignments actually created. Null results (unassigned or fully dispatched
   * moves) are left out, and an exception for one assignment is logged so the rest are still
   * processed.
   */
  protected List<WorkAssignment> preDispatchAssignments() {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    final List<WorkAssignment> waList = new ArrayList<>();
    for (IWorkerJobAssignment assignment : _event.getJobAssignments()) {
      try {
        WorkAssignment wa = preDispatch(assignment);
        if (wa != null) {
          waList.add(wa);
        }
      } catch (Exception e) {
        LOGGER.error("Error in preDispatchAssignments for " + assignment, e);
      }
    }
    ct.reportInterval("preDispatchAssignments");
    return waList;
  }

  /**
   * Pre-dispatch the assigned move and its twin companion, if any, to a new pending work assignment.
   * Moves which are already dispatched are skipped; if both are, nothing is pre-dispatched.
   *
   * @param inAssignment : Job Assignment to execute
   */
  @Nullable
  protected WorkAssignment preDispatch(@NotNull IWorkerJobAssignment inAssignment) {
    // A worker with no job yields no work assignment.
    if (!inAssignment.isJobAssigned()) {
      return null;
    }
    final IAhtMove move = inAssignment.getMove();

    WorkInstruction wi = WorkInstruction.hydrate(move.getGkey());
    // Null unless the move has related move keys.
    WorkInstruction twinWi = resolveTwinCompanionMove(move);

    // Both checks run before any write, so the skip rule and the execution order see the same
    // dispatch state.
    boolean wiAlreadyDispatched = isMoveDispatchedAlready(inAssignment, wi);
    boolean twinCompanionAlreadyDispatched = isMoveDispatchedAlready(inAssignment, twinWi);

    // Examples: single move already dispatched gives null; twin with both halves dispatched gives
    // null; twin with only the main move dispatched continues and adds just the companion as
    // SINGLE.
    if (wiAlreadyDispatched && (twinWi == null || twinCompanionAlreadyDispatched)) {
      return null;
    }

    final Che che = Che.hydrate(inAssignment.getWorker().getGkey());

    Tuple<JobExecutionOrderEnum, JobExecutionOrderEnum> executionOrder = resolveExecutionOrder(twinWi != null, wiAlreadyDispatched, twinCompanionAlreadyDispatched);

    WorkAssignment workAssignment = createPendingWorkAssignment(che);
    if (!wiAlreadyDispatched) {
      preDispatchWiToWa(wi, workAssignment, executionOrder.getFirst());
    }
    if (twinWi != null && !twinCompanionAlreadyDispatched) {
      preDispatchWiToWa(twinWi, workAssignment, executionOrder.getSecond());
    }
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Pre-dispatched unit move[" + move.getNameKey() + "] to: " + workAssignment.describeWa());
    }
    // Pushes the pending pre-dispatch changes to the database before the job step projection for
    // this work assignment is built.
    Roastery.getHibernateApi().flush();
    createJobStepProjections(workAssignment);
    return workAssignment;
  }

  protected Tuple<JobExecutionOrderEnum, JobExecutionOrderEnum> resolveExecutionOrder(boolean inIsTwin, boolean inIsWiDispatchedAlready, boolean inIsTwinCompanionDispatchedAlready) {
    // Only a twin whose halves are both undispatched gets TWIN_FIRST for the main move and
    // TWIN_SECOND for the companion. Example: inputs (true, false, true) fall through to SINGLE,
    // since only the main move is added.
    if (inIsTwin && !inIsWiDispatchedAlready && !inIsTwinCompanionDispatchedAlready) {
      return Tuple.create(JobExecutionOrderEnum.TWIN_FIRST, JobExecutionOrderEnum.TWIN_SECOND);
    }

    return Tuple.create(JobExecutionOrderEnum.SINGLE, JobExecutionOrderEnum.SINGLE);
  }

  protected void preDispatchWiToWa(@NotNull WorkInstruction inWi, @NotNull WorkAssignment inWorkAssignment, @NotNull JobExecutionOrderEnum inOrderEnum) {
    // The waterside transfer location comes from the config provider, so subclasses can change it
    // there.
    getControlManager().preDispatchUnitMoveToPendingAssignment(
        inWi,
        inWorkAssignment,
        inOrderEnum,
        true,
        getWatersideTzLocation(),
        getAsynchronousTransferTypeRequest(),
        getWatersideTzLocation(),
        getAsynchronousTransferTypeRequest()); //used same STP for both start and end locations.
  }

  protected WorkAssignment createPendingWorkAssignment(@NotNull final Che inItv) {
    return getWorkAssignmentManager().createPendingDispatchWorkAssignment(inItv, WaMovePurposeEnum.ITV_RECEIVE);
  }

  protected QueueServerClass getAsynchronousTransferTypeRequest() {
    return QueueServerClass.getAsynchronousTransferTypeRequest(true);
  }

  /**
   * A null instruction, such as the missing companion of a non-twin, counts as not dispatched.
   */
  protected boolean isMoveDispatchedAlready(@NotNull IWorkerJobAssignment inAssignment, @Nullable WorkInstruction inWorkInstruction) {
    if (inWorkInstruction == null) return false;

    // Reloads the instruction's state from the database so the check does not rely on a stale copy
    // held in the session.
    getHibernateApi().refresh(inWorkInstruction);
    boolean hasActiveDispatch = wiHasActiveItvDispatch(inWorkInstruction);
    if (hasActiveDispatch) {
      String msg = String.format("Move %s is already dispatched to %s, ignoring the job assignment %s", inWorkInstruction.getPrimaryEqId(), inWorkInstruction.getWiItvWorkAssignment().describeWa(), inAssignment);
      LogUtils.forceLogAtDebug(LOGGER, msg);
    }
    return hasActiveDispatch;
  }

  protected boolean wiHasActiveItvDispatch(@NotNull WorkInstruction inWorkInstruction) {
    final WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
    // Active means the ITV dispatch flag is TRUE (null counts as false), an ITV is set, and the
    // ITV work assignment exists and is neither aborted nor rejected.
    return Boolean.TRUE.equals(inWorkInstruction.getWiEcStateItvDispatch()) && inWorkInstruction.getWiItv() != null && itvWa != null && !itvWa.isWorkAssignmentAbortedOrRejected();
  }

  protected void createJobStepProjections(@NotNull final WorkAssignment inWa) {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    getJobStepManager().createOrUpdateJobStepProjection(inWa, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
    ct.reportInterval("createJobStepProjections");
  }

  protected boolean isTwin(@NotNull final IAhtMove inMove) {
    // A move is treated as a twin only when it has at least one related move key.
    return !inMove.getRelatedMoveKeys().isEmpty();
  }

  protected WorkInstruction resolveTwinCompanionMove(@NotNull final IAhtMove inMove) {
    if (!isTwin(inMove)) {
      return null;
    }
    // Only the first related key is used as the companion; any further keys are ignored.
    return WorkInstruction.hydrate(inMove.getRelatedMoveKeys().get(0));
  }

  protected TransferLocationEnum getWatersideTzLocation() {
    return getConfigProvider().getWatersideTzLocation();
  }

  protected IAshBackreachPrioritySchedulerConfigProvider getConfigProvider() {
    return (IAshBackreachPrioritySchedulerConfigProvider) this.getProblemSolver().getConfigurationProvider();
  }

  protected IWorkAssignmentManager getWorkAssignmentManager() {
    return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
  }

  protected IControlManager getControlManager() {
    return (IControlManager) Roastery.getBean("controlManager");
  }

  protected IJobStepManager getJobStepManager() {
    return (IJobStepManager) Roastery.getBean("jobStepManager");
  }

  private static final Logger LOGGER = Logger.getLogger(BaseAshBackreachPrioritySchedulerSolveStatusHandler.class);
}
