/*
 * Runs the same families of scenarios as the Off suite, but builds models with the NoPending
 * factory builders and uses run names without the Off suffix. Each method builds its model in code
 * and hands it, with a run name, to the inherited runSimulationWithModel, so tests share no state.
 * Two DC methods start with tst instead of test, so a runner that picks methods by a test prefix
 * skips them. Two one-QC DC methods pass 60 and 3000 where the Off suite passes 60 and 4000.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AutoSimSchedulersOnSaTestSuite extends AutomationSimulationTestCase {

    /**
     * @param inName  String of the name of the test.
     */
    public AutoSimSchedulersOnSaTestSuite( final String inName ) {
        super( inName );
    }

    public void testVesselLoadOneQcSimulation() {
        // The run name has no Off suffix, so it differs from the Off suite's run of the same
        // scenario.
        runSimulationWithModel( "testVesselLoadOneQcSimulation",
                AutomationModelFactory.buildVesselLoadOneQcNoPendingModel() );
    }

    public void testVesselLoadRackOneQcSimulation() {
        runSimulationWithModel( "testVesselLoadRackOneQcSimulation",
                AutomationModelFactory.buildVesselLoadRackOneQcNoPendingModel() );
    }

    public void testVesselLoadGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselLoadGroundedOneQcSimulation",
                AutomationModelFactory.buildVesselLoadGroundedOneQcNoPendingModel() );
    }

    public void testVesselTwinLoadOneQcSimulation() {
          runSimulationWithModel( "testVesselTwinLoadOneQcSimulation",
                  AutomationModelFactory.buildVesselTwinLoadOneQcNoPendingModel() );
      }

      public void testVesselTwinLoadGroundedOneQcSimulation() {
          runSimulationWithModel( "testVesselTwinLoadGroundedOneQcSimulation",
                  AutomationModelFactory.buildVesselTwinLoadGroundedOneQcNoPendingModel() );
      }

    public void testVesselDischargeOneQcSimulation() {
        runSimulationWithModel( "testVesselDischargeOneQcSimulation",
                AutomationModelFactory.buildVesselDischargeOneQcNoPendingModel() );
    }

    public void testVesselDischargeRackOneQcSimulation() {
        runSimulationWithModel( "testVesselDischargeRackOneQcSimulation",
                AutomationModelFactory.buildVesselDischargeRackOneQcNoPendingModel() );
    }

    public void testVesselDischargeGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselDischargeGroundedOneQcSimulation",
                AutomationModelFactory.buildVesselDischargeGroundedOneQcNoPendingModel() );
    }

    public void testVesselTwinDischargeOneQcSimulation() {
        runSimulationWithModel( "testVesselTwinDischargeOneQcSimulation",
                AutomationModelFactory.buildVesselTwinDischargeOneQcNoPendingModel() );
    }

    public void testVesselTwinDischargeGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselTwinDischargeGroundedOneQcSimulation",
                AutomationModelFactory.buildVesselTwinDischargeGroundedOneQcNoPendingModel());
    }

    /**
     * The tst prefix keeps this method out of runs that pick methods by a test prefix, though its
     * run name still begins with test.
     */
    public void tstVesselDCCantileverOneQcSimulation() {
        runSimulationWithModel( "testVesselDCCantileverOneQcSimulation",
                AutomationModelFactory.buildVesselDCCantileverOneQcNoPendingModel() );
    }

    public void tstVesselDCOneQcSimulation() {
        // Passes 60 and 3000; the matching Off-suite test passes 60 and 4000.
        runSimulationWithModel( "testVesselDCOneQcSimulation",
                AutomationModelFactory.buildVesselDCOneQcNoPendingModel(),
                60, 3000 );
    }

    public void testVesselDCGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselDCGroundedOneQcSimulation",
                AutomationModelFactory.buildVesselDCGroundedOneQcNoPendingModel(),
                60, 3000 );
    }

    public void testVesselTwinDCOneQcSimulation() {
        // Twin DC tests use the two-argument form here, as in the Off suite.
        runSimulationWithModel( "testVesselTwinDCOneQcSimulation",
                AutomationModelFactory.buildVesselTwinDCOneQcNoPendingModel() );
    }

    public void testVesselTwinDCGroundedOneQcSimulation() {
        runSimulationWithModel( "testVesselTwinDCGroundedOneQcSimulation",
                AutomationModelFactory.buildVesselTwinDCGroundedOneQcNoPendingModel());
    }

    public void testVesselDCTwoQcSimulation() {
        runSimulationWithModel( "testVesselDCTwoQcSimulation",
                AutomationModelFactory.buildVesselDCTwoQcNoPendingModel() );
    }

    public void testVesselDCGroundedTwoQcSimulation() {
        runSimulationWithModel( "testVesselDCGroundedTwoQcSimulation",
                AutomationModelFactory.buildVesselDCGroundedTwoQcNoPendingModel() );
    }
    public void testIntraBlockDeckerSimulation() {
        // This is the suite's only logging change, and DEBUG stays set on that logger after the
        // test ends.
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        // Uses buildIntraBlockDeckerModel, the same builder as the Off suite, not a NoPending
        // variant.
        runSimulationWithModel( "testIntraBlockDeckerSimulation",
                AutomationModelFactory.buildIntraBlockDeckerModel() );
    }
}
