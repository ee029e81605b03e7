/*
 * Registers one optimizer worker for each quay crane, AGV or ASC in the snapshot, keyed by che id,
 * which is the key the move component uses to pin a che to a visit. The resource group comes from
 * the che type: an ASC joins WS_ASC when one of its assigned bins is a transfer zone whose first
 * association allows vessel load or discharge, and LS_ASC otherwise.
 */
package com.talbero.control.simulation.automation.model.component;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.worker.BasicZupWorker;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;
import com.talbero.control.portal.optimization.zup.reader.AbstractZupModelReaderComponent;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderContext;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;

import java.util.List;

import org.apache.log4j.Logger;

public class SimZupWorkerComponent extends AbstractZupModelReaderComponent {

    private static final Logger LOGGER = Logger.getLogger(SimZupWorkerComponent.class);

    @Override
    protected void doRun(IZupModelReaderContext inContext) {

        AutomationWorldModel worldModel = (AutomationWorldModel) inContext.getOptionalProperty("OPTIONAL_SNAPSHOT_PROPERTY");
        IZupModel zupModel = inContext.getModel();
        IndexSet<IZupResourceGroup> resourceGroups = zupModel.getResourceGroups();
        IndexSet<IZupWorker> workers = zupModel.getWorkers();

        for(SimChe che : worldModel.getChes()) {
            IZupWorker worker = null;
            IZupResourceGroup resourceGroup = null;
            // cheKind only records that the che matched a known type; a che that matches none is
            // skipped.
            CheKindEnum cheKind = null;
            if(che.isQc()) {
                cheKind = CheKindEnum.QC;
                resourceGroup = resourceGroups.findByNameKey("QC");
            }
            // The type checks are not exclusive, so a later match overwrites the kind an earlier
            // one set.
            if(che.isAgv()) {
                cheKind = CheKindEnum.AGV;
                resourceGroup = resourceGroups.findByNameKey("AGV");
            }
            if(che.isAsc()) {
                // Check if transfer zone
                cheKind = CheKindEnum.ASC;


                for(SimBin bin: che.getAssignedLocations()) {
                    if(bin.isTZ()) {
                        SimTransferZoneAssociation tza = bin.getTransferZoneAssociations().iterator().next();
                            List<WiMoveKindEnum> moveKindAlloweds = (List<WiMoveKindEnum>)tza.getAttribute("tzaMoveKindsAllowed");
                            for(WiMoveKindEnum mka: moveKindAlloweds) {
                                if(WiMoveKindEnum.VeslLoad.equals(mka)||WiMoveKindEnum.VeslDisch.equals(mka)) {
                                    resourceGroup = resourceGroups.findByNameKey("WS_ASC");
                                    // The break leaves only the move-kind loop; the bin loop goes
                                    // on, but nothing resets WS_ASC once it is set.
                                    break;
                                }
                            }
                    }
                }
                // When no qualifying transfer zone was found, the ASC falls back to LS_ASC.
                if(resourceGroup == null) {
                    resourceGroup = resourceGroups.findByNameKey("LS_ASC");
                }
            }
            if(cheKind == null) {
                continue;
            }
            worker = new BasicZupWorker(che.getId(), che.getId(), resourceGroup);
            workers.add(worker);
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
