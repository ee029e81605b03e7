/*
 * Runs a fixed set of simulation scenarios, each built in code by an AutomationModelFactory
 * builder and passed straight to the inherited runSimulationWithModel under a run name ending in
 * Off. Nothing is read from files, and each method builds its own model, so tests share no state.
 * Most calls use the two-argument form, while the three one-QC DC tests also pass 60 and 4000. The
 * builders here are the ones without the NoPending suffix that the On suite calls, except the
 * intra-block decker model, which both suites build the same way.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AutoSimSchedulersOffSaTestSuite extends AutomationSimulationTestCase {

    /**
     * @param inS  String of the name of the test.
     */
    public AutoSimSchedulersOffSaTestSuite( final String inS ) {
        super( inS );
    }

    public void testVesselLoadOneQcSimulation() {
        // The Off suffix keeps this run's name apart from the run the On suite starts for the same
        // scenario.
        runSimulationWithModel( "testVesselLoadOneQcSimulationOff",
                                AutomationModelFactory.buildVesselLoadOneQcModel() );
    }

    public void testVesselLoadRackOneQcSimulation() {
        runSimulationWithModel( "testVesselLoadRackOneQcSimulationOff",
                                AutomationModelFactory.buildVesselLoadRackOneQcModel() );
    }

    public void testVesselLoadGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselLoadGroundedOneQcSimulationOff",
                                AutomationModelFactory.buildVesselLoadGroundedOneQcModel() );
    }

    public void testVesselDischargeOneQcSimulation() {
        runSimulationWithModel( "testVesselDischargeOneQcSimulationOff",
                                AutomationModelFactory.buildVesselDischargeOneQcModel() );
    }

    public void testVesselDischargeRackOneQcSimulation() {
        runSimulationWithModel( "testVesselDischargeRackOneQcSimulationOff",
                                AutomationModelFactory.buildVesselDischargeRackOneQcModel() );
    }

    public void testVesselDischargeGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselDischargeGroundedOneQcSimulationOff",
                                AutomationModelFactory.buildVesselDischargeGroundedOneQcModel() );
    }

    public void testVesselDCCantileverOneQcSimulation() {
        // Unlike the two-QC DC tests below, the one-QC DC tests use the four-argument form with 60
        // and 4000.
        runSimulationWithModel( "testVesselDCCantileverOneQcSimulationOff",
                                AutomationModelFactory.buildVesselDCCantileverOneQcModel(), 60, 4000 );
    }

    public void testVesselDCOneQcSimulation() {
        runSimulationWithModel( "testVesselDCOneQcSimulationOff",
                                AutomationModelFactory.buildVesselDCOneQcModel(), 60, 4000 );
    }

    public void testVesselDCGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselDCGroundedOneQcSimulationOff",
                                AutomationModelFactory.buildVesselDCGroundedOneQcModel(), 60, 4000 );
    }

    public void testVesselDCTwoQcSimulation() {
        // Two-QC DC models go through the two-argument form, with no numbers passed.
        runSimulationWithModel( "testVesselDCTwoQcSimulationOff",
                                AutomationModelFactory.buildVesselDCTwoQcModel() );
    }

    public void testVesselDCGroundedTwoQcSimulation() {
        runSimulationWithModel( "testVesselDCGroundedTwoQcSimulationOff",
                                AutomationModelFactory.buildVesselDCGroundedTwoQcModel() );
    }

    public void testVesselTwinLoadOneQcSimulation() {
        // Twin-move tests follow the same pattern, each with its own twin builder.
        runSimulationWithModel( "testVesselTwinLoadOneQcSimulationOff",
                                AutomationModelFactory.buildVesselTwinLoadOneQcModel() );
    }

    public void testVesselTwinLoadGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselTwinLoadGroundedOneQcSimulationOff",
                                AutomationModelFactory.buildVesselTwinLoadGroundedOneQcModel() );
    }

    public void testVesselTwinDischargeOneQcSimulation() {
        runSimulationWithModel( "testVesselTwinDischargeOneQcSimulationOff",
                                AutomationModelFactory.buildVesselTwinDischargeOneQcModel() );
    }

    public void testVesselTwinDischargeGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselTwinDischargeGroundedOneQcSimulationOff",
                                AutomationModelFactory.buildVesselTwinDischargeGroundedOneQcModel() );
    }

    public void testVesselTwinDCOneQcSimulation() {
        runSimulationWithModel( "testVesselTwinDCOneQcSimulationOff",
                                AutomationModelFactory.buildVesselTwinDCOneQcModel() );
    }

    public void testVesselTwinDCGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselTwinDCGroundedOneQcSimulationOff",
                                AutomationModelFactory.buildVesselTwinDCGroundedOneQcModel() );
    }


    public void testIntraBlockDeckerSimulation() {
        // Only this test in the suite changes a log level, and DEBUG stays set on that logger for
        // any later test in the same JVM.
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        runSimulationWithModel( "testIntraBlockDeckerSimulationOff",
                                AutomationModelFactory.buildIntraBlockDeckerModel() );
    }
}
