/*
 * Excel AGV configuration reader built on the shared base reader; it adds only the PR job id cell
 * range, looked up by PR_JOBS_IDS and SOLVER INPUT SNAPSHOT, and by default uses Excel-backed
 * waypoints only.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.util.excel.CellRangeIterator;

import java.io.File;

public class AgvExcelConfigurationReader extends AbstractAgvExcelReader {


    public AgvExcelConfigurationReader(File inFile,  boolean inUseExcelBackedWaypointsOnly) {
       super(inFile,inUseExcelBackedWaypointsOnly);
    }

    public AgvExcelConfigurationReader(File inFile) {
      this( inFile,true);
    }

    @Override
    protected CellRangeIterator getPRJobIdRange() {
        return AgvExcelFileReaderUtil.createCellRangeIterator(getExcelHandler(), "PR_JOBS_IDS", "SOLVER INPUT SNAPSHOT");
    }
}
