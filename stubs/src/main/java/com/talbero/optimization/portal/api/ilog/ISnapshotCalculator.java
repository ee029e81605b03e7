package com.talbero.optimization.portal.api.ilog;

import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

/** Stand-in for the optimisation library's snapshot calculator: a named piece of data of a solver model. */
public interface ISnapshotCalculator {

    /**
     * @return the name of the data in the solver model
     */
    String getCalculatorName();

    /**
     * @return the type of the data
     */
    SnapshotCalculatorDataTypeEnum getCalculatorDataType();

    /**
     * @return true if the data is valid
     */
    boolean isValid();

    /**
     * @return true if the data is set
     */
    boolean isDataNotNull();

    /**
     * Gathers a failure for each way the data does not match the setting.
     *
     * @param inCollector the collector of the failures
     * @param inSetting the setting the data must match
     */
    void validateData(AssertionCollector inCollector, ISnapshotCalculatorSetting inSetting);
}
