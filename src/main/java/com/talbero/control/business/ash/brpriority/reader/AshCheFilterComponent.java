/*
 * Decides which shuttles the scheduler may plan for, and reports whether a shuttle is busy with a
 * delivery. doRun registers the component with the model as its ongoing-work provider, loads a map
 * from CHE key to the key of that CHE's active ITV delivery WorkAssignment, and then filters the
 * model's CHE list into the ready list. CHEs absent from the map always pass. Busy ones pass only
 * when schedule-to-busy is configured, their WorkAssignment status allows it or cannot be loaded,
 * and their job step state is eligible. isBusy and getOngoingWorkInstruction read the same map, so
 * they only reflect data loaded by a run.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AshCheFilterComponent extends AbstractAshPrioritySchedulerDataProviderComponent
        implements IAshOngoingWorkAssignmentProvider {

  @Override
  public boolean isBusy(@NotNull Che inChe) {
    // The map is keyed by CHE primary key, which matches the CHE gkeys stored by
    // fetchActiveDeliverWorkAssignments.
    return _cheWaMap.containsKey(inChe.getPrimaryKey());
  }

  @Override
  public WorkInstruction getOngoingWorkInstruction(@NotNull Che inChe) {
    // An idle shuttle has no ongoing work, so null is returned without any lookup.
    if (!isBusy(inChe)) {
      return null;
    }

    // Loads the WorkAssignment by its stored key, then asks the control finder for the WI that
    // refers to it.
    WorkAssignment activeDeliverWa = (WorkAssignment) getEntity(WorkAssignment.class, _cheWaMap.get(inChe.getPrimaryKey()));
    return getControlFinder().findWiForWa(activeDeliverWa);
  }

  @Override
  protected void doRun() {
    getModel().setOngoingWorkProvider(this);
    // The fetch must precede filterChes, because the eligibility checks read the map it fills.
    fetchActiveDeliverWorkAssignments();
    filterChes();
  }

  @Override
  protected boolean shouldRun() {
    // With no CHEs there is nothing to filter, so run skips doRun: the map stays unloaded and
    // nothing is registered with the model.
    return !getModel().getCheList().isEmpty();
  }

  protected void filterChes() {
    // Keeps the model's CHE order, and each CHE is tested on its own.
    List<Che> filteredCheList = getModel().getCheList().stream().filter(inChe -> isAvailableForScheduling(inChe))
            .collect(Collectors.toList());
    getModel().addChesReadyForScheduling(filteredCheList);
    logChes(filteredCheList, "Ches eligible for scheduling...: ");
    if (filteredCheList.isEmpty()) {
      LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no eligible Ches found for scheduling.");
    }
  }


  /**
   * A CHE is considered available for scheduling if:
   * 1. It has no active delivery WA (i.e busy=false)
   * 2. If busy, schedule-to-busy must be enabled, the active delivery WA (if any) must be in pending_completion / completed
   * and the CHE job step state must be eligible for schedule-to-busy
   *
   * @param inAsh the shuttle to check
   * @return true if the shuttle may be scheduled
   */
  protected boolean isAvailableForScheduling(@NotNull Che inAsh) {
    // if it's not in active delivery work query return true
    if (!_cheWaMap.containsKey(inAsh.getPrimaryKey())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Shuttle is Idle, eligible for scheduling:" + inAsh.getCheShortName());
      }
      return true;
    }

    // Example: a CHE that has a map entry while the busy-shuttle option is off is rejected here,
    // whatever its WorkAssignment status or job step.
    if (!considerBusyShuttle()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Shuttle is busy, schedule-to-busy is NOT enabled, shuttle will not be considered for scheduling:" + inAsh.getCheShortName());
      }
      return false;
    }

    if (!isCheWaStatusEligibleForScheduleToBusy(inAsh)) {
      return false;
    }

    // the active deliver wa is eligible for schedule-to-busy or missing, so the job step state decides
    boolean isJobStepEligibleForScheduleToBusy = isCheJobStepEligible(inAsh);
    if (!isJobStepEligibleForScheduleToBusy) {
      LOGGER.debug("Shuttle is busy, job step state is not eligible schedule-to-busy: " + inAsh.getCheShortName() + ", " +
              "Job step state: " + inAsh.getCheJobStepStateEnum());
    }
    return isJobStepEligibleForScheduleToBusy;
  }


  protected boolean isCheWaStatusEligibleForScheduleToBusy(@NotNull Che inAsh) {
    // The WorkAssignment is reloaded by key. When getEntity returns null, the shuttle is treated
    // as having no active WorkAssignment.
    final WorkAssignment activeDeliverWa = (WorkAssignment) getEntity(WorkAssignment.class, _cheWaMap.get(inAsh.getPrimaryKey()));
    if (activeDeliverWa == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Shuttle has no active WorkAssignment, its eligible for schedule-to-busy:" + inAsh.getCheShortName());
      }
      return true;
    }

    // Only PENDING_COMPLETION or COMPLETED pass. For example, a SENT or ACCEPTED assignment keeps
    // the shuttle from being scheduled.
    boolean isEligible = WaStatusEnum.PENDING_COMPLETION.equals(activeDeliverWa.getWorkassignmentStatusEnum()) ||
            WaStatusEnum.COMPLETED.equals(activeDeliverWa.getWorkassignmentStatusEnum());
    if (!isEligible && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Shuttle is busy, its active WorkAssignment status is not eligible schedule-to-busy:" + activeDeliverWa.describeWa());
    }

    return isEligible;
  }


  protected boolean isCheJobStepEligible(@NotNull Che inAsh) {
    // An empty configured list makes every job step state eligible
    List<CheJobStepStateEnum> eligibleJobStepStates = getConfigProvider().getJobStepsEligibleForScheduleToBusy();
    // The configured list is fetched on every call, once for each busy CHE that reaches this
    // check.
    return eligibleJobStepStates.isEmpty() || eligibleJobStepStates.contains(inAsh.getCheJobStepStateEnum());
  }


  /**
   * Loads the CHE to WorkAssignment map for ITV delivery WAs in an incomplete status
   * that still have a WorkInstruction referring to them.
   */

  protected void fetchActiveDeliverWorkAssignments() {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

    // Selects the CHE of each WorkAssignment that has ITV delivery purpose and a status in
    // INCOMPLETE_WA_STATUS_SET.
    DomainQuery activeDeliverWaQuery = QueryUtils.createDomainQuery("WorkAssignment")
            .addDqField(ArgoField.WORKASSIGNMENT_CHE)
            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.ITV_DELIVER))
            .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, INCOMPLETE_WA_STATUS_SET));

    // OuterQueryMetafieldId correlates this subquery with the outer row, so the exists check is
    // evaluated per WorkAssignment gkey.
    DomainQuery waHasActiveWi = QueryUtils.createDomainQuery("WorkInstruction")
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY)));
    activeDeliverWaQuery.addDqPredicate(PredicateFactory.subQueryExists(waHasActiveWi));
    QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(activeDeliverWaQuery);
    // Each row gives the WorkAssignment's primary key and its CHE. If one CHE has several matching
    // rows, put overwrites, so the last row read wins.
    for(int i = 0; i< qr.getTotalResultCount(); i++){
      Serializable waGkey = (Serializable)qr.getValue(i, qr.getPrimaryKeyField());
      Serializable cheGkey = (Serializable)qr.getValue(i, ArgoField.WORKASSIGNMENT_CHE);
      _cheWaMap.put(cheGkey, waGkey);
    }

    logActiveDeliverWaData();
    ct.reportInterval("fetchActiveDeliverWorkAssignments");
  }


  /**
   * WorkAssignments are reloaded for logging only when debug is on, so these lookups cost nothing
   * otherwise.
   */
  protected void logActiveDeliverWaData() {
    if (LOGGER.isDebugEnabled() && !_cheWaMap.isEmpty()) {
      StringBuilder cheWaLogger = new StringBuilder("Active delivery WA info...");
      for(Serializable waGkey : _cheWaMap.values()){
        WorkAssignment wa = (WorkAssignment) getEntity(WorkAssignment.class, waGkey);
        cheWaLogger.append("\n").append(wa.describeWa());
      }
      LOGGER.debug(cheWaLogger);
    }
  }

  /**
   * Reads the schedule-to-busy switch from the config provider on each call.
   */
  protected boolean considerBusyShuttle(){
    return getConfigProvider().shouldConsiderBusyShuttle();
  }

  /**
   * Keys are CHE gkeys and values are WorkAssignment gkeys. fetchActiveDeliverWorkAssignments
   * fills it, isBusy, getOngoingWorkInstruction and the eligibility checks read it, and nothing in
   * this class clears it.
   */
  protected final Map<Serializable, Serializable> _cheWaMap = new HashMap<>();

  private static final Logger LOGGER = Logger.getLogger(AshCheFilterComponent.class);
}
