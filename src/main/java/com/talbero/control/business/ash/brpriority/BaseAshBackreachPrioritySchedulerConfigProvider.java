package com.talbero.control.business.ash.brpriority;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.control.business.ash.brpriority.reader.AshCheFilterComponent;
import com.talbero.control.business.ash.brpriority.reader.AshCheProviderComponent;
import com.talbero.control.business.ash.brpriority.reader.CreateAhtMovesComponent;
import com.talbero.control.business.ash.brpriority.reader.CreateWorkerComponent;
import com.talbero.control.business.ash.brpriority.reader.DischargeCandidateMovesComponent;
import com.talbero.control.business.ash.brpriority.reader.FilterMovesComponent;
import com.talbero.control.business.ash.brpriority.reader.IAshPrioritySchedulerDataProviderComponent;
import com.talbero.control.business.ash.brpriority.reader.LoadCandidateMovesComponent;
import com.talbero.control.business.ash.brpriority.reader.TwinCompanionProviderComponent;
import com.talbero.control.business.ash.brpriority.reader.WorkInstructionProviderComponent;
import com.talbero.control.business.ash.brpriority.reader.YardCandidateMovesComponent;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.external.optimization.AbstractConfigurationProvider;
import com.talbero.framework.business.Roastery;

import java.util.Collections;
import java.util.List;

/**
 * The Configuration provider for Ash backreach scheduler problem solver
 */
public class BaseAshBackreachPrioritySchedulerConfigProvider extends AbstractConfigurationProvider implements IAshBackreachPrioritySchedulerConfigProvider {

  /**
   * Returns the list of data components which are used by the solver data provider to build the problem instantiation model.
   */
  @Override
  public List<IAshPrioritySchedulerDataProviderComponent> getDataProviderComponents() {
    // Order here is execution order. The data provider runs each component in turn against one
    // shared context, so a component can only use values put there by components listed before it.
    List<IAshPrioritySchedulerDataProviderComponent> components = Lists.newArrayList();
    components.add(new AshCheProviderComponent());
    components.add(new AshCheFilterComponent());
    components.add(new WorkInstructionProviderComponent());
    components.add(new LoadCandidateMovesComponent());
    components.add(new DischargeCandidateMovesComponent());
    components.add(new YardCandidateMovesComponent());
    components.add(new TwinCompanionProviderComponent());
    components.add(new FilterMovesComponent());
    components.add(new CreateWorkerComponent());
    components.add(new CreateAhtMovesComponent());
    return components;
  }

  /**
   * Indicates whether shuttle move assignment to an AHT worker should consider if it is currently busy
   * in doing other tasks and the planned destination of the worker.
   *
   */
  @Override
  public boolean shouldConsiderBusyShuttle() {
    return true;
  }

  /**
   * Indicates whether moves selected to be assigned to a worker should be validated for having weight or not.
   *
   */
  @Override
  public boolean shouldPerformWeightValidation() {
    return true;
  }

  /**
   * Returns the eligible job step states which needs to be considered for creating a worker
   */
  @Override
  public List<CheJobStepStateEnum> getJobStepsEligibleForScheduleToBusy() {
    // Empty by default, so no job step state is treated as eligible.
    return Collections.emptyList();
  }

  /**
   * Indicates whether backreach availability for the units loaded in ITVs used by this Ash Service
   * should be re-calculated. It's disabled by default.
   *
   */
  @Override
  public boolean shouldAdjustBackreachAvailability() {
    return false;
  }

  /**
   * The location type which specifies the waterside of the yard.
   *
   */
  @Override
  public TransferLocationEnum getWatersideTzLocation() {
    // The solve status handler uses this location as both the start and the end transfer location
    // when pre-dispatching a move.
    return TransferLocationEnum.ROWLOW;
  }

  @Override
  public IDriveTimeManager getDriveTImeManager() {
    // Looked up from the bean registry on every call rather than cached. The solve strategy calls
    // this each time it builds an assignment provider.
    return (IDriveTimeManager) Roastery.getBean("driveTimeManager");
  }
}
