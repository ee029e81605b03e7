/*
 * Loads a Groovy library extension, runs a solver problem whose Groovy strategy, data and config
 * providers are read from test files, and checks the AhtProblemSnapshot it returns against one
 * read from the AGV Excel spreadsheet. setUp installs the library extension and tearDown deletes
 * it by the same name. Each solver run goes through runProblemSolverAndReturnSolveCompletionEvent,
 * which registers the problem definition, solves with a listener that fails on any non-success
 * status, waits for the result and deletes the definition again in a finally block.
 * compareLibraryGeneratedModelWithExcelModel then checks, per collection, that every name key the
 * library produced is also present in the Excel model. The second scenario solves twice in a row
 * and requires the two snapshots to be equal.
 */
package com.talbero.control.portal.optimization.agv.snapshot.configuration;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.model.IAgvWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;
import com.talbero.control.portal.optimization.agv.util.AgvExcelFileReader;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;

import org.apache.log4j.Logger;

public class AgvLibraryReadConfigurationCalculatorsManualTestSuite extends OptimizationBaseTestCase {

    /**
     * Used for loading the definition, for the solver client and for deleting it again, so all
     * three always refer to the same registration.
     */
    private static final String PROBLEM_TYPE_ID = "AGV_READ_CONFIGURATION_FROM_LIBRARY";
    /**
     * setUp creates and tearDown deletes the extension under this name; changing it in one place
     * only would leave a stale extension behind.
     */
    private static final String LIBRARY_EXT_NAME = "AgvModelConfigurationReaderTest";
    /**
     * These paths are relative, so new File resolves them against the working directory the test
     * is started from.
     */
    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/snapshot/configuration/AgvLibraryReadConfigurationSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/snapshot/configuration/AgvLibraryReadConfigurationDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/snapshot/configuration/AgvLibraryReadConfigurationConfigProvider.groovy";
    private static final String LIBRARY_FILE = "testdata/groovy/agv/alldb/AgvModelConfigurationReaderOld.groovy";


    public AgvLibraryReadConfigurationCalculatorsManualTestSuite(final String inS) {
        super(inS);
    }


    /**
     * Base setup runs before the extension is created because createLibraryCodeExtension reads its
     * user context from getExtensionManager().
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        createLibraryCodeExtension();
    }

    @Override
    protected void tearDown() throws Exception {
        removeLibraryCodeExtension();
    }

    /**
     * Runs one solve and hands the returned snapshot to the Excel comparison; a null event or a
     * null snapshot fails before any comparison starts.
     */
    public void manualTestAgvConfigurationGenerated()
            throws Exception {
        AgvLibrarySolveCompletionEvent solveCompletionEvent =
                runProblemSolverAndReturnSolveCompletionEvent();
        assertNotNull("Solve Completion Event should not be null",
                solveCompletionEvent);
        AhtProblemSnapshot snapshot = solveCompletionEvent.getSnapshot();
        assertNotNull("AhtProblemSnapshot should not be null", snapshot);
        compareLibraryGeneratedModelWithExcelModel(snapshot);
    }

    /**
     * Each call to runProblemSolverAndReturnSolveCompletionEvent loads and then deletes the
     * problem definition, so both solves start from a freshly loaded definition. assertEquals
     * compares the two snapshots through their equals method.
     */
    public void notValidAnyMoreTestAgvConfigurationGeneratedOnce() throws Exception {
        // run the solver to generate AHT configuration model from library
        AhtProblemSnapshot firstSnapshot = null;
        AgvLibrarySolveCompletionEvent solveCompletionEvent =
                runProblemSolverAndReturnSolveCompletionEvent();
        assertNotNull("First Solve Completion Event should not be null",
                solveCompletionEvent);
        firstSnapshot = solveCompletionEvent.getSnapshot();
        assertNotNull("First AhtProblemSnapshot should not be null", firstSnapshot);
        // run again
        AhtProblemSnapshot secondSnapshot = null;
        AgvLibrarySolveCompletionEvent solveCompletionEvent1 =
                runProblemSolverAndReturnSolveCompletionEvent();
        assertNotNull("Second Solve Completion Event should not be null",
                solveCompletionEvent1);
        secondSnapshot = solveCompletionEvent1.getSnapshot();
        assertNotNull("Second AhtProblemSnapshot should not be null", secondSnapshot);
        // compare both snapshots
        assertEquals("Snapshots should be same", firstSnapshot, secondSnapshot);
    }

    /**
     * Builds the definition, attaches the status listener, starts the solve and blocks for its
     * result. Any failure to load, solve or wait still reaches the finally block, so the
     * definition is never left registered for the next run.
     */
    private AgvLibrarySolveCompletionEvent runProblemSolverAndReturnSolveCompletionEvent() throws InterruptedException, BizViolation, TimeoutException, ExecutionException {
        try {
            AgvLibrarySolveCompletionEvent solveCompletionEvent = null;
            ProblemSolverClient client = createProblemDefinition();
            ProblemSolverStatusEventListener solverStatusEventListener = createSolverStatusEventListener();
            client.solve(solverStatusEventListener);
            // The wait is bounded at 120 seconds; the TimeoutException and ExecutionException this
            // may raise are passed on to the caller.
            ISolveStatusEvent solveStatusEvent = client.get(120L, TimeUnit.SECONDS);

            // The cast holds because createProblemDefinition registers
            // AgvLibrarySolveCompletionEvent as the completion event class for this problem type.
            solveCompletionEvent = (AgvLibrarySolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            assertNotNull("Solve Completion Event should not be null",
                    solveCompletionEvent);

            return solveCompletionEvent;
        } finally {
            deleteProblemDefinition();
        }
    }

    /**
     * Registers the strategy, data provider and config provider scripts under PROBLEM_TYPE_ID,
     * naming AgvLibrarySolveCompletionEvent as the class of the completion event. The client is
     * bound to the same ID, so it must be created only after the load.
     */
    private ProblemSolverClient createProblemDefinition() {
        getExtensionManager().loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(DATA_PROVIDER_FILE),
                new File(CONFIG_PROVIDER_FILE),
                PROBLEM_TYPE_ID,
                AgvLibrarySolveCompletionEvent.class.getName(), null);

        return new ProblemSolverClient(getUserContext(), PROBLEM_TYPE_ID);
    }

    private ProblemSolverStatusEventListener createSolverStatusEventListener() {
        // Any status other than SUCCESS fails the test and includes the event's messages, so a
        // solver error shows up with its cause instead of just a missing result.
        return new ProblemSolverStatusEventListener(false) {
            @Override
            public void onEvent(ISolveStatusEvent inEvent) {
                if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(inEvent.getSolveStatusCode())) {
                    Assert.fail("Solve Method failed: " + inEvent.getMessages());
                }
            }
        };
    }

    /**
     * Exceptions are swallowed because this runs in a finally block; a failing delete must not
     * replace the exception that ended the solve.
     */
    private void deleteProblemDefinition() {
        try {
            getExtensionManager().deleteProblemDefinition(PROBLEM_TYPE_ID);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Reads the reference model from the integration spreadsheet and checks each snapshot
     * collection in turn. Each check first requires the library collection to be non-empty, so an
     * empty result cannot pass because there is nothing to loop over. Matching goes one way only:
     * every library name key must be found in the Excel map, while extra Excel entries are not
     * checked.
     */
    private void compareLibraryGeneratedModelWithExcelModel(AhtProblemSnapshot inLibrarySnapshot) throws BizViolation {
        AbstractAgvExcelReader excelReader = new AgvExcelFileReader(
                new File(AgvTestUtils.getAgvModelIntegrationSpreadsheetName()));

        AhtProblemSnapshot excelSnapshot = excelReader.readAgvModel();
        assertNotNull("Excel Generated Agv Model is null!", excelSnapshot);

        //Move Kinds
        assertTrue(inLibrarySnapshot.getMoveKinds().size() > 0);
        for (IMoveKind moveKind : inLibrarySnapshot.getMoveKinds()) {
            assertTrue("Could not match: " + moveKind, excelSnapshot.getMoveKinds().containsKey(moveKind.getNameKey()));
        }

        //AgvDriveStages
        assertTrue(inLibrarySnapshot.getAgvDriveStages().size() > 0);
        for (IAhtDriveStage driveStage : inLibrarySnapshot.getAgvDriveStages()) {
            assertTrue("Could not match: " + driveStage, excelSnapshot.getAgvDriveStages().containsKey(driveStage.getNameKey()));
        }

        //Transfer Types
        assertTrue(inLibrarySnapshot.getTransferTypes().size() > 0);
        for (ITransferType transferType : inLibrarySnapshot.getTransferTypes()) {
            assertTrue("Could not match: " + transferType, excelSnapshot.getTransferTypes().containsKey(transferType.getNameKey()));
        }

        //Job Step Types
        assertTrue(inLibrarySnapshot.getJobStepTypes().size() > 0);
        for (IAhtJobStepType jobStepType : inLibrarySnapshot.getJobStepTypes()) {
            assertTrue("Could not match: " + jobStepType, excelSnapshot.getJobStepTypes().containsKey(jobStepType.getNameKey()));
        }

        //Job Step Models
        assertTrue(inLibrarySnapshot.getJobStepModels().size() > 0);
        // Job step models are compared only by count, so two lists with different entries but the
        // same size pass this check.
        assertEquals(inLibrarySnapshot.getJobStepModels().size(), excelSnapshot.getJobStepModels().size());

        //AGV Control Action Types
        //AGV dispatch rack types are skipped
        assertTrue(inLibrarySnapshot.getAgvControlActionTypes().size() > 0);
        for (IAhtControlActionType actionType : inLibrarySnapshot.getAgvControlActionTypes()) {
            // These two action types are skipped by name; every other library action type must
            // have a matching key in the Excel model.
            if ("DispatchIdleRack".equals(actionType.getNameKey()) || "DispatchBusyRack".equals(actionType.getNameKey()))
                continue;
            assertTrue("Could not match: " + actionType, excelSnapshot.getAgvControlActionTypes().containsKey(actionType.getNameKey()));
        }

        //Zone Types
        assertTrue(inLibrarySnapshot.getZoneTypes().size() > 0);
        for (IZoneType zoneType : inLibrarySnapshot.getZoneTypes()) {
            assertTrue("Could not match: " + zoneType, excelSnapshot.getZoneTypes().containsKey(zoneType.getNameKey()));
        }

        //Periods
        assertTrue(inLibrarySnapshot.getPeriods().size() > 0);
        for (IPeriod period : inLibrarySnapshot.getPeriods()) {
            assertTrue("Could not match: " + period, excelSnapshot.getPeriods().containsKey(period.getNameKey()));
        }

        //Parking Types
        assertTrue(inLibrarySnapshot.getParkingTypes().size() > 0);
        for (IAhtInstructionType parkingType : inLibrarySnapshot.getParkingTypes()) {
            assertTrue("Could not match: " + parkingType, excelSnapshot.getParkingTypes().containsKey(parkingType.getNameKey()));
        }

        //Deferral Types
        assertTrue(inLibrarySnapshot.getDeferralTypes().size() > 0);
        for (IAgvWorkerType deferralType : inLibrarySnapshot.getDeferralTypes()) {
            assertTrue("Could not match: " + deferralType, excelSnapshot.getDeferralTypes().containsKey(deferralType.getNameKey()));
        }

        //Profile Map
        assertTrue(inLibrarySnapshot.getProfileNames().size() > 0);
        for (IAhtSchedulerParameterProfile profileName : inLibrarySnapshot.getProfileNames()) {
            assertTrue("Could not match: " + profileName, excelSnapshot.getProfileNames().containsKey(profileName.getNameKey()));
        }

        //Traffic Regime Map
        assertTrue(inLibrarySnapshot.getTrafficRegimeNames().size() > 0);
        for (IAhtTrafficRegime trafficRegimeName : inLibrarySnapshot.getTrafficRegimeNames()) {
            assertTrue("Could not match: " + trafficRegimeName, excelSnapshot.getTrafficRegimeNames().containsKey(trafficRegimeName.getNameKey()));
        }

        //Empty Maneuver Characteristics Map
        assertTrue(inLibrarySnapshot.getEmptyManeuverCharacteristics().size() > 0);
        // The key check comes before the lookup, so a missing key fails with a readable message
        // instead of an unboxing NullPointerException from get returning null.
        for (Map.Entry<String, Double> snapshotManeuverCharacteristic : inLibrarySnapshot.getEmptyManeuverCharacteristics().entrySet()) {
            assertTrue("Map Key could not be found: " + snapshotManeuverCharacteristic.getKey(),
                    excelSnapshot.getEmptyManeuverCharacteristics().containsKey(snapshotManeuverCharacteristic.getKey()));

            double snapshotManeuverCharacteristicValue = snapshotManeuverCharacteristic.getValue();
            double excelManeuverCharacteristicValue = excelSnapshot.getEmptyManeuverCharacteristics().get(snapshotManeuverCharacteristic.getKey());
            // Besides the key, the value stored under it must equal the Excel value; for example a
            // library value of 2.5 against an Excel value of 2.5 under the same key passes.
            assertEquals("Map Value did not match!", snapshotManeuverCharacteristicValue, excelManeuverCharacteristicValue);
        }

        //Laden Maneuver Characteristics Map
        assertTrue(inLibrarySnapshot.getLadenManeuverCharacteristics().size() > 0);
        // Same key-then-value check as the empty maneuver map, applied to the laden maneuver
        // characteristics.
        for (Map.Entry<String, Double> snapshotManeuverCharacteristic : inLibrarySnapshot.getLadenManeuverCharacteristics().entrySet()) {
            assertTrue("Map Key could not be found: " + snapshotManeuverCharacteristic.getKey(),
                    excelSnapshot.getLadenManeuverCharacteristics().containsKey(snapshotManeuverCharacteristic.getKey()));

            double snapshotManeuverCharacteristicValue = snapshotManeuverCharacteristic.getValue();
            double excelManeuverCharacteristicValue = excelSnapshot.getLadenManeuverCharacteristics().get(snapshotManeuverCharacteristic.getKey());
            assertEquals("Map Value did not match!", snapshotManeuverCharacteristicValue, excelManeuverCharacteristicValue);
        }

        //Action Staging Through Periods Map
        assertTrue(inLibrarySnapshot.getActionStagingThroughPeriods().size() > 0);
        // From here on the per-action and per-move-kind maps are checked only against the library
        // snapshot itself: each action type (or move kind) it defines must have an entry in the
        // map, and Excel is not consulted.
        for (IAhtControlActionType actionType : inLibrarySnapshot.getAgvControlActionTypes()) {
            assertTrue("Could not match: " + actionType, inLibrarySnapshot.getActionStagingThroughPeriods().containsKey(actionType.getNameKey()));
        }

        //Action Contribution to PM Count Map
        assertTrue(inLibrarySnapshot.getActionContributionToPMCount().size() > 0);
        // Same check as above: each library action type must be a key of the PM count contribution
        // map.
        for (IAhtControlActionType actionType : inLibrarySnapshot.getAgvControlActionTypes()) {
            assertTrue("Could not match: " + actionType, inLibrarySnapshot.getActionContributionToPMCount().containsKey(actionType.getNameKey()));
        }

        //Move Kinds Priority Profiles Map
        assertTrue(inLibrarySnapshot.getMoveKindPriorityProfiles().size() > 0);
        // Every move kind of the library snapshot needs a priority profile entry under its name
        // key.
        for (IMoveKind moveKind : inLibrarySnapshot.getMoveKinds()) {
            assertTrue("Could not match: " + moveKind, inLibrarySnapshot.getMoveKindPriorityProfiles().containsKey(moveKind.getNameKey()));
        }

        //Early Fetch Penalties Map
        assertTrue(inLibrarySnapshot.getEarlyFetchPenalties().size() > 0);
        // Early fetch penalties must cover every library action type; late fetch and transition
        // penalties below follow the same rule.
        for (IAhtControlActionType actionType : inLibrarySnapshot.getAgvControlActionTypes()) {
            assertTrue("Could not match: " + actionType, inLibrarySnapshot.getEarlyFetchPenalties().containsKey(actionType.getNameKey()));
        }

        //Late Fetch Penalties Map
        assertTrue(inLibrarySnapshot.getLateFetchPenalties().size() > 0);
        for (IAhtControlActionType actionType : inLibrarySnapshot.getAgvControlActionTypes()) {
            assertTrue("Could not match: " + actionType, inLibrarySnapshot.getLateFetchPenalties().containsKey(actionType.getNameKey()));
        }

        //Transition Penalties Map
        assertTrue(inLibrarySnapshot.getTransitionPenalties().size() > 0);
        for (IAhtControlActionType actionType : inLibrarySnapshot.getAgvControlActionTypes()) {
            assertTrue("Could not match: " + actionType, inLibrarySnapshot.getTransitionPenalties().containsKey(actionType.getNameKey()));
        }

    }


    /**
     * Reads the library Groovy source from LIBRARY_FILE and creates or updates a global-scope
     * LIBRARY extension with it, using the extension manager's test user context.
     */
    private void createLibraryCodeExtension() {
        UserContext userContext = getExtensionManager().getTestUserContext();
        String groovy = TestFileUtils.getFileContentsAsString(LIBRARY_FILE);
        // Logs the full Groovy source at info level, so the log shows exactly which library code a
        // run used.
        LOGGER.info(groovy);
        ExtensionTestUtils.createOrUpdateExtension(
                userContext, "LIBRARY", ExtensionLanguageEnum.GROOVY, LIBRARY_EXT_NAME, groovy,
                ScopeCoordinates.GLOBAL_SCOPE);
    }

    /**
     * Deletes only by name, so it removes whatever extension currently holds LIBRARY_EXT_NAME.
     */
    private void removeLibraryCodeExtension() {
        ExtensionTestUtils.deleteExtension(LIBRARY_EXT_NAME);
    }

    private static final Logger LOGGER = Logger.getLogger(AgvLibraryReadConfigurationCalculatorsManualTestSuite.class);


}
