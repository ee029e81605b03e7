package com.talbero.control.util;

import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicStringVectorCalculator;
import com.talbero.util.excel.CellRangeIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Feeds the cell range parsed by CellRangeIterator into the solver calculators. Integer
 * calculators get an int matrix, double calculators a double matrix, and the string vector
 * calculator a string matrix.
 */
public class BasicCellRangeCalculatorFeeder extends CellRangeIterator implements ICellRangeCalculatorFeeder {

  /**
   * Constructs a new instance from the given array of cell values.
   *
   * @param inStringArray an Object[numRows][numCols] where numRows is the required number of rows, and numCols is the
   *                      number of columns
   * @throws BizViolation on missing column or row headers, or inappropriate row or column header index values
   */
  public BasicCellRangeCalculatorFeeder(@NotNull Object[][] inStringArray) throws BizViolation {
    // Header checks and the BizViolation on bad headers come from CellRangeIterator.
    super(inStringArray);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readData(BasicIntScalarCalculator inOutCalculator) {
    // Even a scalar calculator receives the whole matrix. Picking the value out is left to
    // setDataFromMatrix.
    inOutCalculator.setDataFromMatrix(createPrimitiveIntMatrix());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readData(BasicIntVectorCalculator inOutCalculator) {
    inOutCalculator.setDataFromMatrix(createPrimitiveIntMatrix());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readData(BasicIntMatrixCalculator inOutCalculator) {
    // Matrix calculators take the matrix through setDataAsIntMatrix / setDataAsDoubleMatrix rather
    // than setDataFromMatrix.
    inOutCalculator.setDataAsIntMatrix(createPrimitiveIntMatrix());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readData(BasicDoubleScalarCalculator inOutCalculator) {
    inOutCalculator.setDataFromMatrix(createPrimitiveDoubleMatrix());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readData(BasicDoubleVectorCalculator inOutCalculator) {
    inOutCalculator.setDataFromMatrix(createPrimitiveDoubleMatrix());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readData(BasicDoubleMatrixCalculator inOutCalculator) {
    inOutCalculator.setDataAsDoubleMatrix(createPrimitiveDoubleMatrix());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readData(BasicStringVectorCalculator inOutCalculator) {
    inOutCalculator.setDataFromMatrix(createStringMatrix());
  }
}
