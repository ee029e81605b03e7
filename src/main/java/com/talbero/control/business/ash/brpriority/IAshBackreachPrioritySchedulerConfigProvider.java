package com.talbero.control.business.ash.brpriority;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.control.business.ash.brpriority.reader.IAshPrioritySchedulerDataProviderComponent;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;

/**
 * Configuration of the ASH backreach priority scheduler.
 */
public interface IAshBackreachPrioritySchedulerConfigProvider extends IConfigurationProvider {
  /** @return the data provider components */
  List<IAshPrioritySchedulerDataProviderComponent> getDataProviderComponents();

  /** @return whether to consider busy shuttle */
  boolean shouldConsiderBusyShuttle();

  /** @return whether to perform weight validation */
  boolean shouldPerformWeightValidation();

  /** @return the job steps eligible for schedule to busy */
  List<CheJobStepStateEnum> getJobStepsEligibleForScheduleToBusy();

  /** @return the waterside tz location */
  TransferLocationEnum getWatersideTzLocation();

  /** @return the drive time manager */
  IDriveTimeManager getDriveTImeManager();

  /** @return whether to adjust backreach availability */
  boolean shouldAdjustBackreachAvailability();
}
