/*
 * Adds four fixed resource groups to the model: one QC group, one AGV group and two ASC groups.
 */
package com.talbero.control.portal.optimization.zup.reader;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.worker.BasicZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

import org.apache.log4j.Logger;

public class ZupResourceGroupComponent extends AbstractZupModelReaderComponent {
  @Override
  protected void doRun(IZupModelReaderContext inContext) {
    IZupModel model = inContext.getModel();
    IndexSet<IZupResourceGroup> resourceGroups = model.getResourceGroups();

    // Each group's name is also its gkey, so these four names must stay distinct to remain
    // separate entries.
    resourceGroups.add(new BasicZupResourceGroup("QC", CheKindEnum.QC));

    resourceGroups.add(new BasicZupResourceGroup("AGV", CheKindEnum.AGV));

    // Both ASC groups share the ASC kind, so isAsc holds for each of them; only the name tells
    // "WS_ASC" and "LS_ASC" apart.
    resourceGroups.add(new BasicZupResourceGroup("WS_ASC", CheKindEnum.ASC));
    resourceGroups.add(new BasicZupResourceGroup("LS_ASC", CheKindEnum.ASC));
  }

  private static final Logger LOGGER = Logger.getLogger(ZupResourceGroupComponent.class);

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }
}
