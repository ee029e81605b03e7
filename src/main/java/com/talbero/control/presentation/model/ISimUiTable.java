package com.talbero.control.presentation.model;

import com.talbero.framework.util.ValueHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.List;

public interface ISimUiTable {

	/**
	 * Gets a list of ValueHolder, populating the table.
	 *
	 * @param inSourceName the name of this source table
	 * @param inController the simulation controller
	 * @return a list of ValueHolders to be used to populate the table
	 */
    List<? extends ValueHolder> createTableList(final String inSourceName, final ISimulationController inController);

    /**
     * Each constant's name is compared with the running simulation's name, and its ordinal becomes
     * the row primary key in SimSharedUiTableManager. Renaming constants changes which row
     * matches, and reordering them changes the keys.
     */
    enum SimulationCases {
        AutoSimSchedulersOffSaTestSuite_testVesselLoadGroundedOneQcSimulation,
        Beta_600_Moves,
        Beta_Twin_600_Moves,
        Beta_Small_50_Moves,
        Long_Term_600_Moves_and_Housekeeping,
        Long_Term_600_Twin_Moves_and_Housekeeping,
        Long_Term_Small_50_Moves,
        Advanced_600_Moves,
        Advanced_Twin_600_Moves,
        Advanced_Small_50_Moves,
        Advanced_Long_Term_600_Moves_and_Housekeeping,
        Advanced_Long_Term_Twin_600_Moves_and_Housekeeping,
        Advanced_Long_Term_Small_50_Moves,
        Advanced_MultiVessel_150_moves,
        Imminent_Database,
        Long_Term_Database,
        Advanced_Imminent_Database,
        Advanced_Long_Term_Database,
   }
}
