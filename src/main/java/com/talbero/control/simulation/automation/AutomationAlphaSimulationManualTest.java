/*
 * Runs the alpha simulation model from a spreadsheet through a manualTest method, which runners
 * selecting the test prefix skip, or from main. It also offers one test that restores a saved
 * simulation run.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;

public class AutomationAlphaSimulationManualTest extends AutomationSimulationTestCase {

    /**
     * @param inS  String of the name of the test.
     */
    public AutomationAlphaSimulationManualTest( final String inS ) {
        super( inS );
    }

    public void manualTestAlphaSimulation() {
        AutomationWorldModel theWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "AlphaModel", "testdata/simulation/3C Alpha AutomationModel.xlsx" );
        runSimulationWithModel( "testAlphaSimulation", theWorldModel );
    }


    /**
     * Runs the alpha model simulation outside of a test runner, then exits.
     *
     * @param inArgs unused
     */
    public static void main( final String[] inArgs ) {
        AutomationAlphaSimulationManualTest theTest = new AutomationAlphaSimulationManualTest( "manual test" );
        // setUp must run before the test body, as a runner would do; it sits outside the try
        // because it throws no checked exception here.
        theTest.setUp();
        theTest.manualTestAlphaSimulation();
        try {
            // tearDown can throw a checked exception; a failure is only logged, and the exit
            // status stays 0.
            theTest.tearDown();
        } catch ( Exception e ) {
            LOGGER.error( e );
        }
        // System.exit ends the JVM even if threads started by the simulation are still alive.
        System.exit( 0 );

    }

    public void testRestore() {
        // Passes a run name, an empty string and 600L unchanged to the inherited restore method.
        restoreAutomationSimulation( "testBetaSmallLTSimulation", "", 600L );
    }
}
