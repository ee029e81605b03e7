package com.talbero.control.business.ash.brpriority;

import com.talbero.control.business.ash.brpriority.reader.IAshPrioritySchedulerDataProviderContext;
import com.talbero.optimization.portal.api.IDataProvider;

/**
 * Data provider of the ASH backreach priority scheduler.
 */
public interface IAshBackreachPrioritySchedulerDataProvider extends IDataProvider {
    /** @return the scheduler model */
    IAshPrioritySchedulerModel getSchedulerModel();

    /** @return the data provider context */
    IAshPrioritySchedulerDataProviderContext getDataProviderContext();
}
