package com.talbero.control.simulation.agv;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;
import com.talbero.control.portal.optimization.agv.util.AgvExcelFileReaderUtil;
import com.talbero.util.excel.CellRangeIterator;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * For reading excel sheets with simulation data
 *
 */
public class SimulationAgvExcelFileReader extends AbstractAgvExcelReader {

    /**
     * Constructor
     *
     * @param inFile this file will be used to load data from
     * @param inUseExcelBackedWaypointsOnly if true then only WayPoints auto-generated from excel are used as rest end points
     * @param inWaypointNamePattern pattern of the waypoint names
     */
    public SimulationAgvExcelFileReader(File inFile,
                                    boolean inUseExcelBackedWaypointsOnly, String inWaypointNamePattern) {
        // The superclass is set up first, and the drive-time manager is created only after it.
        super(inFile, inUseExcelBackedWaypointsOnly);
        try {
            // If this fails, the error is logged and swallowed, and the reader is still
            // constructed.
            getNewDriveTimeManagerInstanceWithExcelProvider(inFile, inWaypointNamePattern);
        } catch (Exception e) {
            LOGGER.error("Couldn't open the AGV spreadsheet:" + inFile.getName(), e);
        }
    }

    /**
     * Constructor
     *
     * @param inFile this file will be used to load data from
     * @param inUseExcelBackedWaypointsOnly if true then only WayPoints auto-generated from excel are used as rest end points
     *
     */
    public SimulationAgvExcelFileReader(File inFile,
                                    boolean inUseExcelBackedWaypointsOnly) {
        // Uses the default waypoint name pattern from AgvTestUtils.
        this(inFile, inUseExcelBackedWaypointsOnly,
                AgvTestUtils.ECT_EUROMAX_WAYPOINT_NAME_PATTERN);
    }

    /**
     * Constructor
     *
     * @param inFile this file will be used to load data from
     *
     */
    public SimulationAgvExcelFileReader(File inFile) {
        // Defaults to using only waypoints generated from the spreadsheet as rest end points.
        this(inFile, true);
    }


    /**
     * @return prjobs range iterator
     */
    @Override
    protected CellRangeIterator getPRJobIdRange() {
        // PR job ids come from the sheet named "WI STATS", so renaming that sheet in the workbook
        // breaks this lookup.
        return AgvExcelFileReaderUtil.createCellRangeIteratorFromSheet(getExcelHandler(), "WI STATS");
    }

    private static final Logger LOGGER = Logger.getLogger(SimulationAgvExcelFileReader.class);


}
