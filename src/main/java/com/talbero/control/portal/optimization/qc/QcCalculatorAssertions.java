/*
 * Checks a QC model against the calculators that will be used to solve it, reporting failures
 * through the AssertionCollector hook doAssertProtected. The occupancy and ready/due calculators
 * are looked up by their name keys and cast, so the supplied calculator set must hold both. The
 * checks run in this order: occupancy of ongoing moves in each state, arrival count against the
 * moves entering the transfer zone, transfer-zone occupancy at the start, and ready/due ordering.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.qc.calculator.IOccupancyCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IReadyDueTimeCalculator;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Date;

/**
 * This class asserts various conditions that are useful for testing.
 *
 */
public class QcCalculatorAssertions extends AssertionCollector {

  private final IQcModel _model;
  private final ICalculators<IQcCalculator> _calculators;

  public QcCalculatorAssertions(final IQcModel inModel, final ICalculators<IQcCalculator> inCalculators) {
    _model = inModel;
    _calculators = inCalculators;
  }

  @Override
  protected void doAssertProtected() {
    validateInitialOccupancy();
    validateCorrectNumberOfArrivals();
    validateInitialTzOccupancy();
    //for now, we only want to ensure that the ready-due times are not inverted
    validateReadyDueTimes();
  }

  /**
   * Asserts that the occupancy within each move state does not exceed the move state capacity.
   */
  protected void validateInitialOccupancy() {
    // Sums each ongoing move's contribution in its current state. For example, two ongoing moves
    // in one state contributing 1 each give a count of 2 there, which must not exceed that state's
    // maximum occupancy; states with no ongoing moves count 0.
    final Multiset<QcMoveState> set = HashMultiset.create(_model.getMoveStates().size());
    final IOccupancyCalculator calc = (IOccupancyCalculator)_calculators.getByName(IOccupancyCalculator.NAME_KEY);
    for (IQcMove m : _model.getMoves()) {
      if (m.isOngoingMove()) {
        final int consumed = calc.getMoveOccupancyContribution(m.getCurrentMoveState(), m);
        set.add(m.getCurrentMoveState(), consumed);
      }
    }
    for (QcMoveState s : _model.getMoveStates()) {
      final int count = set.count(s);
      assertTrue("ongoing moves exceed capacity for state: " + s,
          count <= calc.getMaxOccupancy(s));
    }
  }

  /**
   * Asserts that the number of arrivals is equal to the number of transport moves.
   */
  protected void validateCorrectNumberOfArrivals() {
    final IOccupancyCalculator calc = (IOccupancyCalculator)_calculators.getByName(IOccupancyCalculator.NAME_KEY);
    int moveCount = 0;
    int arrivalCount = 0;
    for (IQcMove m : _model.getMoves()) {
      if (m.getMoveFlow().contains(QcMoveState.TZ)) {
        // Moves through TZ are weighed by the absolute value of their TZ contribution, so a
        // contribution of -1 counts the same as 1.
        moveCount += Math.abs(calc.getMoveOccupancyContribution(QcMoveState.TZ, m));
      }
    }
    for (ITransportArrival a : _model.getTransportArrivals()) {
      // Each arrival counts at least once: a contribution of 2 adds 2, while 0 or a negative value
      // adds 1. The two totals must match exactly, so both surplus arrivals and missing arrivals
      // fail.
      arrivalCount += Math.max(calc.getTransportOccupancyContribution(a), 1);
    }
    assertEquals("number of arrivals cannot handle the number of moves entering the tz", moveCount, arrivalCount);
  }

  /**
   * Asserts that the ready and due times are ordered correctly.
   */
  protected void validateReadyDueTimes() {
    final IReadyDueTimeCalculator calc = (IReadyDueTimeCalculator)_calculators.getByName(
      IReadyDueTimeCalculator.NAME_KEY);
    for (IQcMove m : _model.getMoves()) {
      // Only the trolley states of each flow are checked. Equal ready and due times pass, because
      // only a ready time after the due time fails.
      for (QcMoveState t : m.getMoveFlow().trolleys()) {
        final Date readyTime = calc.getReadyTime(t, m);
        final Date dueTime = calc.getDueTime(t, m);
        assertTrue("ready time must come before dueTime", !readyTime.after(dueTime));
      }
    }
  }

  /**
   * Asserts that the initial conditions for moves entering the tz does not exceed maximum occupancy
   */
  protected void validateInitialTzOccupancy() {
    final IOccupancyCalculator calc = (IOccupancyCalculator)_calculators.getByName(IOccupancyCalculator.NAME_KEY);
    final int maxOccupancy = calc.getMaxOccupancy(QcMoveState.TZ);
    int tzOccupancy = 0;
    // Counts the arrivals already in the transfer zone at the start, one each whatever their
    // occupancy contribution. The total must stay strictly below the maximum: with a maximum of 3,
    // two waiting arrivals pass and three fail.
    for (ITransportArrival a : _model.getTransportArrivals()) {
      if (a.getArrivalState() == ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) {
        ++tzOccupancy;
      }
    }
    assertTrue("initial conditions in transfer zone indicate too many AGVs in tz; " + tzOccupancy,
               tzOccupancy < maxOccupancy);
  }

}
