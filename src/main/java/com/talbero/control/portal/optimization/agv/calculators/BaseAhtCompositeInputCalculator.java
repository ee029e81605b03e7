/*
 * Gives composite input calculators no-op defaults for the data source, cell range, element parser
 * and validation hooks, and reports itself valid with non-null data. Its name and data type are
 * taken from the first setting returned by getCalculatorSettings(), which subclasses supply.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import com.talbero.optimization.portal.api.ilog.IIlogElementParser;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.util.excel.CellRangeIterator;

import org.jetbrains.annotations.NotNull;

public abstract class BaseAhtCompositeInputCalculator implements IAhtCompositeInputCalculator {

    public void acceptDataSource(@NotNull final IIlogDataSourceWriter inDataSource) {
    }

    @Override
    public void acceptCellRangeFeeder(@NotNull final CellRangeIterator inCellRangeFeeder) {
    }

    public void acceptElementParser(@NotNull final IIlogElementParser inElementParser) {
    }

    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        // Relies on getCalculatorSettings() being non-empty; on an empty collection the iterator's
        // next() throws NoSuchElementException. Only the first setting counts when there are
        // several.
        return getCalculatorSettings().iterator().next().getCalculatorDataType();
    }

    @Override
    public String getCalculatorName() {
        return getCalculatorSettings().iterator().next().getCalculatorName();
    }

    public boolean isValid() {
        return true;
    }

    public void validateData(final AssertionCollector inCollector, final ISnapshotCalculatorSetting inSetting) {
    }


    public boolean isDataNotNull() {
        return true;
    }
}
