package com.talbero.control.business.pushrate;

import com.talbero.control.business.pushrate.reader.IPushRateTimeGeneratorDataProviderContext;
import com.talbero.optimization.portal.api.IDataProvider;

/**
 * Data provider of the push rate time generator.
 */
public interface IPushRateTimeGeneratorDataProvider extends IDataProvider {
    /** @return the push rate time generator model */
    IPushRateTimeGeneratorModel getPushRateTimeGeneratorModel();

    /** @return the push rate time generator data provider context */
    IPushRateTimeGeneratorDataProviderContext getPushRateTimeGeneratorDataProviderContext();
}
