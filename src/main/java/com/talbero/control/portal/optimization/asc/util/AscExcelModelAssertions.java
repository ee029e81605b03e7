/*
 * Checks models read from Excel with the inherited assertions, except that the home-waypoint check
 * only logs, at debug level under this class's logger, each worker that has no home waypoint and
 * asserts nothing about it.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import org.apache.log4j.Logger;

public class AscExcelModelAssertions extends AscModelAssertions {


    public AscExcelModelAssertions(IAscModel inModel) {
        super(inModel);
    }

    @Override
    protected Logger getDefaultLogger() {
        return LOGGER;
    }

    @Override
    protected void validateHomeWaypoints() {
        // A missing home waypoint is reported but never treated as an error here.
        for (IAscWorker w : _model.getWorkers()) {
            if (w.getHomeWaypoint() == null) {
                LOGGER.debug("worker does not have a home waypoint: " + w);
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AscExcelModelAssertions.class);
}
