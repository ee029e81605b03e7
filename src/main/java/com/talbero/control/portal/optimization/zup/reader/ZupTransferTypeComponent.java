/*
 * Adds three fixed transfer types to the model, named "NO_TRANSFER", "DIRECT_TRANSFER" and
 * "RACK_TRANSFER".
 */
package com.talbero.control.portal.optimization.zup.reader;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.visit.BasicZupTransferType;
import com.talbero.control.portal.optimization.zup.model.visit.IZupTransferType;

import org.apache.log4j.Logger;

public class ZupTransferTypeComponent extends AbstractZupModelReaderComponent {
  @Override
  protected void doRun(IZupModelReaderContext inContext) {
    IndexSet<IZupTransferType> transferTypes = inContext.getModel().getTransferTypes();
    // The transfer types are added in a fixed order each run, so the set receives the same three
    // entries in the same sequence every time.
    transferTypes.add(new BasicZupTransferType("NO_TRANSFER"));
    transferTypes.add(new BasicZupTransferType("DIRECT_TRANSFER"));
    transferTypes.add(new BasicZupTransferType("RACK_TRANSFER"));
  }

  private static final Logger LOGGER = Logger.getLogger(ZupTransferTypeComponent.class);

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }
}
