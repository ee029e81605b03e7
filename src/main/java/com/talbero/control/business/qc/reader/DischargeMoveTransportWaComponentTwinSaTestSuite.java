/*
 * Reruns every inherited discharge transport test with all moves set to twin, by marking the
 * model's moves just before the inherited database write persists them.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.model.IQcModel;

import org.jetbrains.annotations.NotNull;

public class DischargeMoveTransportWaComponentTwinSaTestSuite extends DischargeMoveTransportWaComponentSaTestSuite {

  public DischargeMoveTransportWaComponentTwinSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected Long writeModelToDatabase(final IQcModel inModel) throws Exception {
    setAllMovesToTwin(inModel);
    return super.writeModelToDatabase(inModel);
  }
}
