/*
 * Fills the reader model's transfer type set with seven fixed named types. doRun only calls
 * createTransferTypes, which writes straight into the model taken from the component's context.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

public class AscTransferTypeComponent
    extends AbstractAscModelReaderComponent {

  protected
  @Override
  void doRun(IAscModelReaderContext inContext)
      throws
      BizViolation {

    createTransferTypes();

  }

  protected
  void createTransferTypes() {

    // The set belongs to the shared model, so later readers see these types once this runs.
    IndexSet<ITransferType> transferTypes = getContext().getModel().getTransferTypes();
    // Each BasicTransferType receives only its name; the types are added in this fixed order.
    transferTypes.add(new BasicTransferType("Void"));
    transferTypes.add(new BasicTransferType("SyncHard"));
    transferTypes.add(new BasicTransferType("AsyncPutHard"));
    transferTypes.add(new BasicTransferType("AsyncFetchHard"));
    transferTypes.add(new BasicTransferType("SyncSoft"));
    transferTypes.add(new BasicTransferType("AsyncFetchSoft"));
    transferTypes.add(new BasicTransferType("AsyncPutSoft"));

  }

  protected
  @Override
  Logger getLogger() {

    return LOGGER;

  }

  private static final Logger LOGGER = Logger.getLogger(AscTransferTypeComponent.class);

}
