package com.talbero.optimization.portal.api.ilog;

import com.talbero.util.excel.CellRangeIterator;

/** Stand-in for the optimisation library's input calculator: data handed to the solver model. */
public interface IIlogInputCalculator extends ISnapshotCalculator {

    /**
     * Takes the data from a spreadsheet cell range.
     *
     * @param inCellRangeFeeder the cell range
     */
    void acceptCellRangeFeeder(CellRangeIterator inCellRangeFeeder);

    /**
     * Writes the data to the solver model's data source.
     *
     * @param inDataSource the data source
     */
    void acceptDataSource(IIlogDataSourceWriter inDataSource);

    /**
     * Reads the data from the solver model's elements.
     *
     * @param inElementParser the element parser
     */
    void acceptElementParser(IIlogElementParser inElementParser);
}
