/*
 * Extends a ship bin generator with one method that fills a given ship bin model by running six
 * inherited generation steps in a fixed order, flushing the shared `_hibernateApi` session after
 * each step.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.vessel.business.operation.ShipBinGenerator;
import com.talbero.vessel.business.operation.ShipBinModel;

import org.apache.log4j.Logger;

public class ControlShipBinGenerator extends ShipBinGenerator{
  private static final Logger LOGGER = Logger.getLogger(ControlShipBinGenerator.class);

    public ControlShipBinGenerator(String inN4ConfigFilePropertyName) {
        super(inN4ConfigFilePropertyName);
    }


    /**
     * A null model is ignored without logging or error, and nothing is generated.
     */
    public void fillShipBinModelWithDefault(ShipBinModel inShipBinModel) {
        if(null != inShipBinModel) {
            LOGGER.debug("generateBlockData");
            generateBlockData(inShipBinModel);
            // Flushing after every step pushes that step's pending changes to the database before
            // the next step runs, so later steps' queries can see them.
            _hibernateApi.flush();

            LOGGER.debug("generateSectionData");
            generateSectionData(inShipBinModel);
            _hibernateApi.flush();

            LOGGER.debug("generateStacks");
            generateStacks(inShipBinModel);
            _hibernateApi.flush();

            LOGGER.debug("updateBinNameCache");
            updateBinNameCache(inShipBinModel);
            _hibernateApi.flush();

            LOGGER.debug("createMissingBinAncestors");
            createMissingBinAncestors(inShipBinModel);
            _hibernateApi.flush();

            LOGGER.debug("generateShipBaysAndLids");
            generateShipBaysAndLids(inShipBinModel);
            _hibernateApi.flush();
        }
    }
}
