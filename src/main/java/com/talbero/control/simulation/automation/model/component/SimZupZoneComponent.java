/*
 * Creates the zones the move component looks up: one QC_ zone per quay crane id and one WS_ASC_
 * zone per ASC block that is not a transfer zone. Ids are first collected into a sorted map, so
 * zones are added in id order and a repeated id yields only one zone.
 */
package com.talbero.control.simulation.automation.model.component;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.waypoint.BasicZupZone;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.reader.AbstractZupModelReaderComponent;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderContext;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;

import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class SimZupZoneComponent extends AbstractZupModelReaderComponent {

    private static final Logger LOGGER = Logger.getLogger(SimZupZoneComponent.class);

    @Override
    protected void doRun(IZupModelReaderContext inContext) {

        AutomationWorldModel worldModel = (AutomationWorldModel) inContext.getOptionalProperty("OPTIONAL_SNAPSHOT_PROPERTY");
        IZupModel zupModel = inContext.getModel();
        IndexSet<IZupZone> zones = zupModel.getZones();

        // The same map serves both passes and is cleared between them.
        SortedMap<String, String> sortedZone = new TreeMap<String, String>();
        for(SimChe che : worldModel.getChes()) {
            if(che.isQc()) {
                sortedZone.put(che.getId(), che.getId());
            }
        }
        for(String qc : sortedZone.values()) {
            zones.add(new BasicZupZone("QC_"+qc));
        }

        sortedZone.clear();
        for(SimBin block : worldModel.getBlocks()) {
            // Boolean.TRUE.equals treats a missing isAsc attribute as false; transfer-zone bins
            // are left out because the move component resolves them to the zone of their
            // associated stowage bin.
            if(Boolean.TRUE.equals(block.getAttribute("isAsc")) && !block.isTZ()) {
                sortedZone.put(block.getId(), block.getId());
            }
        }

        for(String asc : sortedZone.values()) {
            zones.add(new BasicZupZone("WS_ASC_"+asc));
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
