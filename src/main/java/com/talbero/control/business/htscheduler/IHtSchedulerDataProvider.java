package com.talbero.control.business.htscheduler;

import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderContext;
import com.talbero.optimization.portal.api.IDataProvider;

/**
 * Data provider of the HT scheduler.
 */
public interface IHtSchedulerDataProvider extends IDataProvider {
    /** @return the scheduler model */
    IHtSchedulerModel getSchedulerModel();

    /** @return the data provider context */
    IHtSchedulerDataProviderContext getDataProviderContext();
}
