package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;
import com.talbero.control.portal.optimization.agv.util.AgvSimpleExcelFileReader;

/**
 * A specialized simulation agent to setup the simulation using the spreadsheet.  It is responsible for populating the agents in the
 * simulation IF the population is from the spreadsheet. All other population methods would extend from {@link SimAGVAbstractBaseMoveUniverseProcessAgent}
 *
 * @see SimulationController
 */
@SuppressWarnings({"serial"})
public class SimAGVMoveUniverseSimpleSpreadsheetProcessAgent extends SimAGVAbstractBaseMoveUniverseProcessAgent {

    // The two paths and the pattern are kept as given, with no null check. The reader and the
    // three getter overrides all return these same values to the base class.
    public SimAGVMoveUniverseSimpleSpreadsheetProcessAgent(String inId, String inModelId, String inModelSpreadsheet, String inDtmSpreadsheet, String inWaypointNamePattern) {
        super(inId, inModelId);
        _modelSpreadsheetPath = inModelSpreadsheet;
        _dtmSpreadsheetPath = inDtmSpreadsheet;
        _wpNamePattern = inWaypointNamePattern;
    }

 // Returns the specialized reader

    @Override
    protected AbstractAgvExcelReader getExcelReader() {
        // The same three values are passed on every call, so whether a reader is reused depends on
        // AgvSimpleExcelFileReader.
        return AgvSimpleExcelFileReader.getInstance(_modelSpreadsheetPath, _dtmSpreadsheetPath, _wpNamePattern);
    }

    @Override
    protected String getModelSpreadsheetPath() {
        return _modelSpreadsheetPath;
    }

    @Override
    protected String getDtmSpreadsheetPath() {
        return _dtmSpreadsheetPath;
    }

    @Override
    protected String getWaypointNamePattern() {
        return _wpNamePattern;
    }

    private String _modelSpreadsheetPath;
    private String _dtmSpreadsheetPath;
    private String _wpNamePattern;




}
