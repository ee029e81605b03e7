package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;

/**
 * A specialized simulation agent to setup the simulation using the spreadsheet.  It is responsible for populating the agents in the
 * simulation IF the population is from the spreadsheet. All other population methods would extend from {@link SimAGVAbstractBaseMoveUniverseProcessAgent}
 *
 * @see SimulationController
 */
@SuppressWarnings({"serial"})
public class SimAGVMoveUniverseProcessAgent extends SimAGVAbstractBaseMoveUniverseProcessAgent {

    public SimAGVMoveUniverseProcessAgent(String inId, String inModelId) {
        super(inId, inModelId);
    }

    /**
     * this will return SimulationAgvExcelFileReader instance
     * @return the spreadsheet reader
     */
    @Override
    protected AbstractAgvExcelReader getExcelReader() {
        // A new reader is created on every call. Its spreadsheet is fixed by AGV_MODEL_SPREADSHEET
        // rather than by a constructor argument.
        return new SimulationAgvExcelFileReader(AGV_MODEL_SPREADSHEET);
    }
}
