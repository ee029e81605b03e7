package com.talbero.control.business.ash.harness;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.N4TestMixin;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.ash.brpriority.AshBackreachPrioritySchedulerTestConfigProvider;
import com.talbero.control.business.ash.brpriority.AshPrioritySchedulerModel;
import com.talbero.control.business.ash.brpriority.IAshBackreachPrioritySchedulerConfigProvider;
import com.talbero.control.business.ash.brpriority.IAshBackreachPrioritySchedulerSolveCompletionEvent;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.control.business.ash.brpriority.reader.AshPrioritySchedulerDataProviderContext;
import com.talbero.control.business.ash.brpriority.reader.IAshPrioritySchedulerDataProviderComponent;
import com.talbero.control.business.ash.brpriority.reader.IAshPrioritySchedulerDataProviderContext;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.portal.solver.context.AshBackreachPrioritySchedulerSolveContext;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.testharness.che.CheBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * This is the mixin that provides helper methods for running AshPriorityScheduler.
 */
public interface AshPrioritySchedulerMixin extends N4Resolver, N4TestMixin {

  /**
   * Only getAshPrioritySchedulerConfigProvider reads this path. The runAshPriorityScheduler
   * overloads take their provider as an argument or use the test provider instead.
   */
  String ASH_PRIORITY_SCHEDULER_CONFIG_PROVIDER_PATH =
      "extension/system/ash/brpriority/AshBackreachPrioritySchedulerConfigProvider.groovy";
  /**
   * The data provider, solve strategy and status handler paths are all wired into every solver
   * built by buildAshPrioritySchedulerSolver.
   */
  String ASH_PRIORITY_SCHEDULER_DATA_PROVIDER_PATH =
      "extension/system/ash/brpriority/AshBackreachPrioritySchedulerDataProvider.groovy";
  String ASH_PRIORITY_SCHEDULER_SOLVE_STRATEGY_PATH =
      "extension/system/ash/brpriority/AshBackreachPrioritySchedulerSolveStrategy.groovy";
  String ASH_PRIORITY_SCHEDULER_SOLVE_STATUS_HANDLER_PATH =
      "extension/system/ash/brpriority/AshBackreachPrioritySchedulerSolveStatusHandler.groovy";

  /**
   * Invokes and runs Ash Priority Scheduler for the supplied Che Pool.
   *
   * @param inChePoolGkey Che Pool Gkey
   */
  default void runAshPriorityScheduler(@NotNull Serializable inChePoolGkey) {
    // This uses the test config provider, not the groovy one at the config provider path. The
    // completion event is thrown away, so callers check the outcome through the assert helpers.
    runAshPriorityScheduler(inChePoolGkey, new AshBackreachPrioritySchedulerTestConfigProvider());
  }

  /**
   * Invokes and runs Ash Priority Scheduler for the supplied Che Pool.
   *
   * @param inChePoolGkey Che Pool Gkey.
   * @param inConfigProvider configProvider
   * @return Optimization Result
   */
  default IAshBackreachPrioritySchedulerSolveCompletionEvent runAshPriorityScheduler(Serializable inChePoolGkey,
                                                                                     IAshBackreachPrioritySchedulerConfigProvider inConfigProvider) {

    // buildClientAndStart launches the solve right away. The config provider, user and solve
    // context must all be set on the builder before it is called.
    IProblemSolverClient client = buildAshPrioritySchedulerSolver().
        setConfigProvider(inConfigProvider).
        setUserContext(harness().getUserForYard()).
        setSolveContext(createAshPrioritySchedulerSolveContext(inChePoolGkey)).
        buildClientAndStart();

    // This blocks until the solve finishes. A failed solve is thrown as an unchecked exception
    // (ExecutionError for an Error), not returned as a status.
    ISolveStatusEvent solveStatusEvent = (ISolveStatusEvent) Futures.getUnchecked(client);

    // If the handler produces a different completion event type, this cast throws
    // ClassCastException. A null event is returned as null.
    return (IAshBackreachPrioritySchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
  }

  /**
   * Creates and returns a problem solver builder for the optimization engine
   *
   * @return IProblemSolverBuilder
   */
  default IProblemSolverBuilder buildAshPrioritySchedulerSolver() {
    return IProblemSolver.newBuilder().
        setProblemType(ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER.getId()).
        setDataProviderFromPath(ASH_PRIORITY_SCHEDULER_DATA_PROVIDER_PATH).
        setSolveStrategyFromPath(ASH_PRIORITY_SCHEDULER_SOLVE_STRATEGY_PATH).
        setStatusHandlerFromPath(ASH_PRIORITY_SCHEDULER_SOLVE_STATUS_HANDLER_PATH);
  }

  /**
   * Creates and returns a solve context for the optimization engine
   *
   * @return ISolveContext
   */
  default ISolveContext createAshPrioritySchedulerSolveContext(@NotNull Serializable inChePoolGkey) {
    // Only the pool gkey is set, so the scheduler's scope is limited to that one CHE pool.
    AshBackreachPrioritySchedulerSolveContext solveContext = new AshBackreachPrioritySchedulerSolveContext();
    solveContext.setChePoolGkey(inChePoolGkey);

    return solveContext;
  }

  /**
   * Creates and returns an instance of {@code IAshBackreachPrioritySchedulerConfigProvider} based on the provider file
   * path.
   *
   * @return IAshBackreachPrioritySchedulerConfigProvider
   */
  default IAshBackreachPrioritySchedulerConfigProvider getAshPrioritySchedulerConfigProvider() {
    try {
      return ArgoTestUtil.createGroovyClassInstance(ASH_PRIORITY_SCHEDULER_CONFIG_PROVIDER_PATH);
    } catch (IOException | BizViolation e) {
      // Checked IO and BizViolation failures are rethrown unchecked, so callers need no throws
      // clause.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Asserts if the move exists, and is scheduled to any ITV.
   *
   * @param inWiGkeys wi gkeys
   */
  default void assertMoveScheduled(@NotNull List<Serializable> inWiGkeys) {
    // The entity lookups and the work assignment navigation all happen inside the one session
    // opened here.
    session().openAndRun(() -> {
      for (Serializable wiGkey : inWiGkeys) {
        WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
        Assert.assertNotNull("Move is not scheduled " + wi.describeWi(), wi.getWiItvWorkAssignment());
      }
    });
  }

  /**
   * Asserts if the move exists, and is not scheduled to any ITV.
   *
   * @param inWiGkeys wi gkeys
   */
  default void assertMoveNotScheduled(@NotNull List<Serializable> inWiGkeys) {
    session().openAndRun(() -> {
      for (Serializable wiGkey : inWiGkeys) {
        WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
        Assert.assertNull("Move must not be scheduled " + wi.describeWi(), wi.getWiItvWorkAssignment());
      }
    });
  }

  /**
   * Asserts if the twin moves are scheduled to different ITV work assignments
   *
   * @param inWiGkey1 wi1 gkey
   * @param inWiGkey2 wi2 gkey
   */
  default void assertTwinsScheduledToDifferentWa(@NotNull Serializable inWiGkey1, @NotNull Serializable inWiGkey2){
    session().openAndRun(() -> {
      WorkInstruction wi1 = getEntity(WorkInstruction.class, inWiGkey1);
      WorkInstruction wi2 = getEntity(WorkInstruction.class, inWiGkey2);
      // This also fails when both moves are unscheduled, because null equals null.
      Assert.assertNotEquals("Itv WA must be different", wi1.getWiItvWorkAssignment(), wi2.getWiItvWorkAssignment());
    });
  }

  /**
   * Assigns cranes to the same pool as ash. It returns Ash pool gkey.
   *
   * @param inAsh Ash Che
   * @param inModels Quay Cranes
   * @return Pool Gkey
   */
  default Long assignAhtPool(CheBuilder inAsh, QuayCraneInventoryModelBuilder... inModels) {
    // Every given crane's point of work gets the ash's pool as its owner pool. With no models,
    // nothing is changed and only the pool gkey is returned.
    return session().openAndGet(() -> {
      Che ash = getEntity(Che.class, inAsh.getCheGkey());
      Assert.assertNotNull(ash);
      for (QuayCraneInventoryModelBuilder model : inModels) {
        PointOfWork pow = getEntity(PointOfWork.class, model.getPowGkey());
        pow.updatePointofworkOwnerPool(ash.getChePool());
      }
      // The ash must already belong to a pool, because its gkey is read directly here.
      return ash.getChePool().getPoolGkey();
    });
  }

  /**
   * Enables or disables auto dispatch for the ash che
   * @param inCheGkey ash che gkey
   * @param inSuspendAutoDispatch true to suspend, false to resume
   */
  default void updateSuspendAutoDispatch(Long inCheGkey, boolean inSuspendAutoDispatch) {
    session().openAndRun(() -> {
      Che ash = getEntity(Che.class, inCheGkey);
      ash.setCheSuspendAutoDispatch(inSuspendAutoDispatch);
    });
  }

  /**
   * Returns ash priority scheduler solve context
   * @param inChePoolGkey Che Pool Gkey
   * @return AshBackreachPrioritySchedulerSolveContext
   */
  default AshBackreachPrioritySchedulerSolveContext getSolveContext(@NotNull Serializable inChePoolGkey) {
    // This builds the same pool-only context as createAshPrioritySchedulerSolveContext, typed
    // concretely for callers that need the subclass.
    AshBackreachPrioritySchedulerSolveContext solveContext = new AshBackreachPrioritySchedulerSolveContext();
    solveContext.setChePoolGkey(inChePoolGkey);

    return solveContext;
  }

  /**
   * Predispatches a move to an itv, as Ash Scheduler looks only for unassigned moves i.e. moves w/o a WA. Moves
   * that have a pending WA set are also skipped.
   * @param inWiGkey wi gkey
   * @param inCheGkey itv gkey
   * @return the pending work assignment
   */
  default WorkAssignment preDispatch(@NotNull Serializable inWiGkey, @NotNull Serializable inCheGkey) {
    // Unlike the other helpers, this opens no session of its own. The lookups and dispatch run in
    // whatever session the caller already holds.
    Che che = getEntity(Che.class, inCheGkey);
    WorkInstruction wi = getEntity(WorkInstruction.class, inWiGkey);
    // Pending ITV_RECEIVE assignment: a move attached to it counts as assigned, so the scheduler
    // leaves it out of its candidates.
    WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(
        che, WaMovePurposeEnum.ITV_RECEIVE);
    QueueServerClass asynchronousTransferType = QueueServerClass.getAsynchronousTransferTypeRequest(true);

    // The same transfer location and async queue class are used for both ends of the transfer.
    getControlManager().preDispatchUnitMoveToPendingAssignment(
        wi, workAssignment, JobExecutionOrderEnum.SINGLE, true,
        TransferLocationEnum.ROWLOW, asynchronousTransferType,
        TransferLocationEnum.ROWLOW, asynchronousTransferType);

    return workAssignment;
  }

  /**
   * Returns Work Assignment manager
   * @return IWorkAssignmentManager
   */
  default IWorkAssignmentManager getWorkAssignmentManager() {
    return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
  }

  /**
   * Returns Control Manager
   * @return IControlManager
   */
  default IControlManager getControlManager() {
    return (IControlManager) Roastery.getBean("controlManager");
  }

  /**
   * Returns work instruction
   * @param inWiGkey wi gkey
   * @return WorkInstruction
   */
  default WorkInstruction getWi(@NotNull Serializable inWiGkey){
    return getEntity(WorkInstruction.class, inWiGkey);
  }

  /**
   * Returns a scheduler model
   * @param inChePoolGkey Che Pool Gkey
   * @return IAshPrioritySchedulerModel
   */
  default IAshPrioritySchedulerModel initSchedulerModel(@NotNull Serializable inChePoolGkey) {
    // The model's time is captured once, now. Components run against this model all see that same
    // instant.
    return new AshPrioritySchedulerModel(inChePoolGkey, ArgoUtils.timeNow());
  }

  /**
   * Run the groovy class component
   * @param inComponent IAshPrioritySchedulerDataProviderComponent
   * @param inModel IAshPrioritySchedulerModel
   */
  default void invokeDataProviderComponent(@NotNull IAshPrioritySchedulerDataProviderComponent inComponent,
                                           @NotNull IAshPrioritySchedulerModel inModel) {
    IAshPrioritySchedulerDataProviderContext dataProviderContext = new AshPrioritySchedulerDataProviderContext();
    // The data provider components read their inputs from these two keys, so both must be present
    // before run is called.
    dataProviderContext.putValue(IAshPrioritySchedulerDataProviderContext.SOLVE_CONTEXT,
        getSolveContext(inModel.getChePoolGkey()));
    dataProviderContext.putValue(IAshPrioritySchedulerDataProviderContext.SCHEDULER_MODEL, inModel);

    // run the component being tested
    inComponent.run(dataProviderContext);
  }

}
