package com.talbero.control.util;

import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicStringVectorCalculator;

/**
 * Feeds the cells of a range into the calculators of a solver input.
 */
public interface ICellRangeCalculatorFeeder {

  /**
   * Reads the range's data into the calculator.
   *
   * @param inOutCalculator the calculator that takes the data
   */
  void readData(BasicIntScalarCalculator inOutCalculator);

  /**
   * Reads the range's data into the calculator.
   *
   * @param inOutCalculator the calculator that takes the data
   */
  void readData(BasicIntVectorCalculator inOutCalculator);

  /**
   * Reads the range's data into the calculator.
   *
   * @param inOutCalculator the calculator that takes the data
   */
  void readData(BasicIntMatrixCalculator inOutCalculator);

  /**
   * Reads the range's data into the calculator.
   *
   * @param inOutCalculator the calculator that takes the data
   */
  void readData(BasicDoubleScalarCalculator inOutCalculator);

  /**
   * Reads the range's data into the calculator.
   *
   * @param inOutCalculator the calculator that takes the data
   */
  void readData(BasicDoubleVectorCalculator inOutCalculator);

  /**
   * Reads the range's data into the calculator.
   *
   * @param inOutCalculator the calculator that takes the data
   */
  void readData(BasicDoubleMatrixCalculator inOutCalculator);

  /**
   * Reads the range's data into the calculator.
   *
   * @param inOutCalculator the calculator that takes the data
   */
  void readData(BasicStringVectorCalculator inOutCalculator);
}
