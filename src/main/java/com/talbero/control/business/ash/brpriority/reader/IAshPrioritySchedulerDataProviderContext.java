package com.talbero.control.business.ash.brpriority.reader;

import com.talbero.control.business.ash.brpriority.IAshBackreachPrioritySchedulerConfigProvider;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.portal.ISolveContext;

/**
 * The values that the data provider components of the ASH backreach priority scheduler share while they build the
 * scheduler model.
 */
public interface IAshPrioritySchedulerDataProviderContext extends HasTypedMap {

  /** The solve context of the run. */
  TypedKey<ISolveContext> SOLVE_CONTEXT = TypedKey.forClass(ISolveContext.class);

  /** The scheduler model being built. */
  TypedKey<IAshPrioritySchedulerModel> SCHEDULER_MODEL = TypedKey.forClass(IAshPrioritySchedulerModel.class);

  /** The configuration of the run. */
  TypedKey<IAshBackreachPrioritySchedulerConfigProvider> CONFIG_PROVIDER =
      TypedKey.forClass(IAshBackreachPrioritySchedulerConfigProvider.class);
}
