/*
 * Provides a template for scheduler data reader steps. run stores the given context, asks
 * shouldRun, and then either calls the subclass's doRun or logs a skip at info level, timing the
 * step at debug level. The context stored by run is also what getTypedMap returns, so getModel and
 * getConfigProvider, which look up their resources by key through findResource, depend on run
 * having set it. The other helpers fetch service beans by name on each call, and two public
 * constants hold fixed sets of move stages and WorkAssignment statuses.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.ash.brpriority.IAshBackreachPrioritySchedulerConfigProvider;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.api.ICraneInventoryProvider;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for AsH priority scheduler database/service reader
 */
public abstract class AbstractAshPrioritySchedulerDataProviderComponent implements IAshPrioritySchedulerDataProviderComponent, HasTypedMap, HasN4Resolver {

  /**
   * run calls this only when shouldRun returns true, and always after the context has been set.
   */
  protected abstract void doRun();

  /**
   * By default every run proceeds. Subclasses override this to skip doRun, and they may read the
   * model here because the context is already set.
   */
  protected boolean shouldRun() {
    return true;
  }

  @Override
  public void run(@NotNull IAshPrioritySchedulerDataProviderContext inContext) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("entering: " + getClass().getSimpleName());
    }

    long mark = System.currentTimeMillis();
    // This must come before shouldRun and doRun, since both may read the model and config through
    // the context.
    setContext(inContext);
    if (shouldRun()) {
      doRun();
    } else {
      LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-skipping: " + getClass().getSimpleName());
    }

    if (LOGGER.isDebugEnabled()) {
      // The value is clamped at zero, so a backward clock step never logs a negative duration.
      long elapsed = Math.max(0L, System.currentTimeMillis() - mark);
      LOGGER.debug(getClass().getSimpleName() + " elapsed time: " + elapsed + "ms");
    }
  }

  /**
   * The context itself serves as the typed map, so lookups use whichever context the last run set.
   * It is null before the first run.
   */
  @Override
  public TypedMap getTypedMap() {
    return _context;
  }

  @Override
  public N4Resolver getN4Resolver() {
    return _resolver;
  }

  @Override
  public void setN4Resolver(N4Resolver inResolver) {
    _resolver = inResolver;
  }

  /**
   * The value stored under the model key is cast, so a value of another type there throws
   * ClassCastException.
   */
  protected IAshPrioritySchedulerModel getModel() {
    return (IAshPrioritySchedulerModel) findResource(IAshPrioritySchedulerDataProviderContext.SCHEDULER_MODEL);
  }

  protected IAshBackreachPrioritySchedulerConfigProvider getConfigProvider() {
    return (IAshBackreachPrioritySchedulerConfigProvider) findResource(IAshPrioritySchedulerDataProviderContext.CONFIG_PROVIDER);
  }

  protected void setContext(IAshPrioritySchedulerDataProviderContext inContext) {
    _context = inContext;
  }


  /**
   * Returns true when the WI has no ITV WorkAssignment, or when that WorkAssignment was aborted or
   * rejected.
   */
  protected boolean isMoveNotYetScheduled(@NotNull WorkInstruction inWi) {
    WorkAssignment itvWa = inWi.getWiItvWorkAssignment();
    return (itvWa == null || itvWa.isWorkAssignmentAbortedOrRejected());
  }

  protected QueueServerClass getAsynchronousTransferType() {
    return QueueServerClass.getAsynchronousTransferTypeRequest(true);
  }

  /**
   * The header is followed by each point of work's name and then each of its WIs on its own line.
   * Nothing is logged for an empty map or when debug is off.
   */
  protected void logWis(@NotNull Multimap<PointOfWork, WorkInstruction> inMoveMap, @NotNull String inHeader) {
    if (LOGGER.isDebugEnabled() && !inMoveMap.isEmpty()) {
      StringBuilder wiData = new StringBuilder(inHeader);
      for (PointOfWork pow : inMoveMap.keySet()) {
        wiData.append("PoW: ").append(pow.getPointofworkName());
        for (WorkInstruction wi : inMoveMap.get(pow)) {
          wiData.append("\n").append(wi.describeWi());
        }
      }

      LOGGER.debug(wiData);
    }
  }

  protected void logChes(@NotNull List<Che> inCheList, String inHeader) {
    if (LOGGER.isDebugEnabled() && !inCheList.isEmpty()) {
      StringBuilder cheNames = new StringBuilder(inHeader);
      for (Che che : inCheList) {
        cheNames.append(" " + che.getCheShortName());
      }
      LOGGER.debug(cheNames);
    }

  }

  /**
   * Each call looks the bean up by name, and the result is not cached in this class.
   */
  protected IAgvSchedulerDbHelper getDbHelper() {
    return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
  }

  protected IWiMoveTimePredicateProvider getWiMoveTimePredicateProvider() {
    return (IWiMoveTimePredicateProvider) Roastery.getBean("wiMoveTimePredicateProvider");
  }

  /**
   * Unlike the other bean getters, this one resolves through PortalApplicationContext instead of
   * Roastery.
   */
  protected ICraneInventoryProvider getCraneInventoryProvider() {
    return (ICraneInventoryProvider) PortalApplicationContext.getBean("craneInventoryProvider");
  }

  protected IWiMoveTimeProvider getMoveTimeProvider() {
    return (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
  }


  protected IWorkAssignmentManager getWorkAssignmentManager() {
    return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
  }

  protected IControlManager getControlManager() {
    return (IControlManager) Roastery.getBean("controlManager");
  }

  protected IControlFinder getControlFinder() {
    return (IControlFinder) Roastery.getBean("controlFinder");
  }

  protected IJobStepManager getJobStepManager() {
    return (IJobStepManager) Roastery.getBean("jobStepManager");
  }


  protected IAshPrioritySchedulerDataProviderContext _context;
  /**
   * Defaults to the system resolver until setN4Resolver replaces it.
   */
  protected N4Resolver _resolver = N4Resolver.SYSTEM;
  /**
   * Holds five stages in an ImmutableList, so callers cannot modify it.
   */
  public static final List<WiMoveStageEnum> ACTIVE_MOVE_STAGES = ImmutableList.of(WiMoveStageEnum.NONE, WiMoveStageEnum.PLANNED,
          WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY);
  /**
   * Holds seven statuses. AshCheFilterComponent's delivery WorkAssignment query matches only
   * statuses in this set.
   */
  public static final Set<WaStatusEnum> INCOMPLETE_WA_STATUS_SET = ImmutableSet.of(WaStatusEnum.PENDING_DISPATCH,
          WaStatusEnum.PENDING_REJECTION, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED,
          WaStatusEnum.PENDING_COMPLETION);

  private static final Logger LOGGER = Logger.getLogger(AbstractAshPrioritySchedulerDataProviderComponent.class);
}
