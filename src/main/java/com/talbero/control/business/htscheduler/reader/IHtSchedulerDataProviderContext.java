package com.talbero.control.business.htscheduler.reader;

import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.portal.ISolveContext;

/**
 * The values that the data provider components of the HT scheduler share while they build the scheduler model.
 */
public interface IHtSchedulerDataProviderContext extends HasTypedMap {

    /** The solve context of the run. */
    TypedKey<ISolveContext> SOLVE_CONTEXT = TypedKey.forClass(ISolveContext.class);

    /** The scheduler model being built. */
    TypedKey<IHtSchedulerModel> SCHEDULER_MODEL = TypedKey.forClass(IHtSchedulerModel.class);

    /** The configuration of the run. */
    TypedKey<IHtSchedulerConfigProvider> CONFIG_PROVIDER = TypedKey.forClass(IHtSchedulerConfigProvider.class);

    /** The data accessor of the run. */
    TypedKey<IHtSchedulerDataAccessor> DATA_ACCESSOR = TypedKey.forClass(IHtSchedulerDataAccessor.class);
}
