/*
 * Base calculator whose model and provider setters ignore their input, so it holds no state of its
 * own. init passes the model, then the configuration provider, to those setters, which gives
 * subclasses that override either setter one entry point.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;

public class AbstractAscCalculator implements IAscCalculator, Serializable {

  public AbstractAscCalculator() {
    super();
  }

  /**
   * Receives the Asc Model; does nothing by default.
   */
  public void setAscModel(final IAscModel inModel){

  }

  public void setAscConfigProvider(final IAscConfigurationProvider inConfigProvider) {
  }

  public void init(final IAscModel inModel, final IAscConfigurationProvider inConfigProvider) {
    setAscModel(inModel);
    setAscConfigProvider(inConfigProvider);
  }

}
