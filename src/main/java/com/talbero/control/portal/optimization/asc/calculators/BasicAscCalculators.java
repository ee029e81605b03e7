/*
 * Ties the generic BasicCalculators container to IAscCalculator elements so it can serve as an
 * IAscCalculators.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.BasicCalculators;

import java.io.Serializable;

/**
 * IAsc implementation of {@code BasicCalculators<IAscCalculator>}
 */
@SuppressWarnings("serial")
public class BasicAscCalculators extends BasicCalculators<IAscCalculator> implements IAscCalculators, Serializable {
  public BasicAscCalculators() {
  }

  /**
   * Passes an existing IAscCalculators to the BasicCalculators constructor.
   */
  public BasicAscCalculators(IAscCalculators inCalculators) {
    super(inCalculators);
  }
}
