package com.talbero.optimization.portal.api.ilog;

import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;

/** Stand-in for the optimisation library's setting of a snapshot calculator: only what this module calls. */
public interface ISnapshotCalculatorSetting {

    /** Whether a calculator feeds the model or reads its result. */
    enum SnapshotCalculatorType {
        /** Feeds the model. */
        INPUT,
        /** Reads the model's result. */
        OUTPUT
    }

    /**
     * @return the name of the data in the solver model
     */
    String getCalculatorName();

    /**
     * @return the type of the data
     */
    SnapshotCalculatorDataTypeEnum getCalculatorDataType();

    /**
     * @return whether the calculator feeds the model or reads its result
     */
    SnapshotCalculatorType getCalculatorType();
}
