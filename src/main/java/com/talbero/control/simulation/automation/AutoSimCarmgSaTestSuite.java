/*
 * Runs CARMG automation simulation scenarios, each built by
 * AutomationModelFactory.buildWorldModelFromFile from a spreadsheet under testdata/simulation and
 * passed to the inherited runSimulationWithModel with a run name and two numbers. Every test takes
 * the same steps in the same order: build the world model, raise chosen log4j loggers to DEBUG,
 * then run. The loggers must be raised before the run for its debug output to appear. The tests
 * differ only in model name, workbook path, which loggers are raised, run name and the first
 * number.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.service.TransferZoneDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.UtrJobStepServiceAgent;
import com.talbero.control.simulation.automation.service.UtrTzDeckerServiceAgent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds no state of its own, so each test depends only on the factory, its workbook and the
 * inherited run method.
 */
public class AutoSimCarmgSaTestSuite extends AutomationSimulationTestCase {

    /**
     * @param inName  String of the name of the test.
     */
    public AutoSimCarmgSaTestSuite( final String inName ) {
        super( inName );
    }

    public void testShortCarmgSimulation() {
        // The model name comes first and the workbook path second; the path is a relative string,
        // so the test depends on that workbook being present where the factory resolves it.
        AutomationWorldModel theWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "ShortCarmgModel", "testdata/simulation/3C Short AutomationModel - CARMG.xlsx" );
        // log4j levels are global per logger name and nothing here resets them, so DEBUG stays on
        // for these loggers in any later test run in the same JVM.
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( TransferZoneDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( UtrTzDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        // Uses the four-argument overload with 60 and 7200; the Off and On suites mostly call a
        // two-argument overload that takes only the run name and the model.
        runSimulationWithModel( "testShortCarmgSimulation", theWorldModel, 60, 7200 );
    }

    public void testOneLoadCarmgSimulation() {
        AutomationWorldModel theWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "OneLoadCarmgModel", "testdata/simulation/3C OneLoad AutomationModel - CARMG.xlsx" );
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        // Unlike the short scenario, this test raises the AutomationSimulation logger instead of
        // the two decker service agent loggers.
        Logger.getLogger( AutomationSimulation.class.getName() ).setLevel( Level.DEBUG );
        runSimulationWithModel( "testOneLoadCarmgSimulation", theWorldModel, 60, 7200 );
    }

    public void testOneDischargeCarmgSimulation() {
        AutomationWorldModel theWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "OneLoadCarmgModel", "testdata/simulation/3C OneDischarge AutomationModel - CARMG.xlsx" );
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( TransferZoneDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( UtrTzDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        runSimulationWithModel( "testOneDischargeCarmgSimulation", theWorldModel, 60, 7200 );
    }

    public void testOneLoadOneDischargeCarmgSimulation() {
        AutomationWorldModel theWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "OneLoadCarmgModel", "testdata/simulation/3C OneLoad-OneDischarge AutomationModel - CARMG.xlsx" );
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( AutomationSimulation.class.getName() ).setLevel( Level.DEBUG );
        // Passes the same run name as the one-load test, so both runs reach runSimulationWithModel
        // under one name.
        runSimulationWithModel( "testOneLoadCarmgSimulation", theWorldModel, 60, 7200 );
    }

    public void testShortCarmgTwinSimulation() {
        AutomationWorldModel inWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "ShortCarmgModelTwin", "testdata/simulation/3C Short AutomationModelTwin - CARMG.xlsx" );
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( TransferZoneDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( UtrTzDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        // Only this test in the class also raises UtrJobStepServiceAgent to DEBUG.
        Logger.getLogger( UtrJobStepServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        // Passes 120 as the first number, where every other test in this class passes 60; the
        // second number stays 7200.
        runSimulationWithModel( "testShortCarmgSimulationTwin", inWorldModel, 120, 7200 );
    }


    public void testOneTwinLoadOneCarmgSimulation() {
        AutomationWorldModel inWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "OneCarmgModelTwin", "testdata/simulation/3C OneTwinLoad OneCrane AutomationModel - CARMG.xlsx" );
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( TransferZoneDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( UtrTzDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        // This run name is shared by all four twin tests below, whatever their workbook.
        runSimulationWithModel( "testOneTwinLoadSimulation", inWorldModel, 60, 7200 );
    }

    /**
     * Differs from the one-crane twin-load test only in model name and workbook; loggers, run name
     * and numbers are the same.
     */
    public void testOneTwinLoadTwoCarmgsSimulation() {
        AutomationWorldModel inWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "TwoCarmgsCarmgModelTwin", "testdata/simulation/3C OneTwinLoad TwoCranes AutomationModel - CARMG.xlsx" );
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( TransferZoneDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( UtrTzDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        runSimulationWithModel( "testOneTwinLoadSimulation", inWorldModel, 60, 7200 );
    }

    /**
     * Identical to the one-crane twin-load test except for the workbook path.
     */
    public void testOneTwinDischOneCarmgSimulation() {
        AutomationWorldModel inWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "OneCarmgModelTwin", "testdata/simulation/3C OneTwinDISCH OneCrane AutomationModel - CARMG.xlsx" );
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( TransferZoneDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( UtrTzDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        runSimulationWithModel( "testOneTwinLoadSimulation", inWorldModel, 60, 7200 );
    }

    public void testOneTwinDischTwoCarmgsSimulation() {
        // Reuses model name OneCarmgModelTwin from the one-crane tests, so the workbook path is
        // all that sets this run apart.
        AutomationWorldModel inWorldModel = AutomationModelFactory.buildWorldModelFromFile(
                "OneCarmgModelTwin", "testdata/simulation/3C OneTwinDISCH TwoCranes AutomationModel - CARMG.xlsx" );
        Logger.getLogger( AutomationSimulationTestCase.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( TransferZoneDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        Logger.getLogger( UtrTzDeckerServiceAgent.class.getName() ).setLevel( Level.DEBUG );
        runSimulationWithModel( "testOneTwinLoadSimulation", inWorldModel, 60, 7200 );
    }
}
