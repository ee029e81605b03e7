/*
 * Common contract for every calculator: it is initialised with a model and a configuration
 * provider before it is queried.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;

public interface IQcCalculator {
    void init(IQcModel inModel, IQcSchedulerConfigurationProvider inConfigProvider);
}
