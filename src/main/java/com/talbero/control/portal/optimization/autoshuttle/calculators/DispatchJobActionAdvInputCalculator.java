/*
 * Wraps a single dispatch job action calculator as a composite input calculator: run builds that
 * child from the snapshot and returns it in a list, and getCalculatorSettings reports the child's
 * setting. Both obtain the child through the protected factory method
 * getDispatchJobActionCalculator, so a subclass that overrides it changes the calculator built and
 * the setting reported together.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.BaseAhtCompositeInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.aht.calculators.DispatchJobActionInputCalculator;
import com.talbero.control.portal.optimization.aht.calculators.IDispatchJobActionInputCalculator;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DispatchJobActionAdvInputCalculator extends BaseAhtCompositeInputCalculator {

  @Override
  public List<IIlogInputCalculator> run(@NotNull final IAhtModel inModel,
                                        @NotNull final IAhtJobStepPlanner inJobStepPlanner,
                                        @NotNull final AssertionCollector inAssertionCollector) {
    // The list is returned even on failure, so callers get an empty list instead of an exception
    // when the child can't be created.
    List<IIlogInputCalculator> calculators = new ArrayList<>();

    //Run each child calculators inside this.

    try {

      // The cast requires the model to be an AhtProblemSnapshot; a ClassCastException lands in the
      // catch below and yields the empty list.
      IAhtProblemSnapshot snapshot = (AhtProblemSnapshot)inModel;

      //Dispatch Job Action Calculator
      IDispatchJobActionInputCalculator dispatchJobActionCalculator = getDispatchJobActionCalculator();

      calculators.add(dispatchJobActionCalculator.createDispatchJobActionCalculator(snapshot, inAssertionCollector));
    } catch (Exception e) {
      // Only the exception's text is logged, without its stack trace.
      LOGGER.error("Issue running calculator  [DispatchJobActionAdvInputCalculator] because of [" + e + "]");
    }
    return calculators;
  }

  @Override
  public List<BasicInputCalculatorSetting> getCalculatorSettings() {

    return Collections.singletonList(this.getDispatchJobActionCalculator().getDispatchJobActionInputCalculatorSetting());
  }

  /**
   * Returns a new instance on each call, so run and getCalculatorSettings each work with their own
   * object.
   */
  protected IDispatchJobActionInputCalculator getDispatchJobActionCalculator() {
    return new DispatchJobActionInputCalculator();
  }

  private static final Logger LOGGER = LogManager.getLogger(DispatchJobActionAdvInputCalculator.class);
}
