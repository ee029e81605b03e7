/*
 * Builds and runs a steady-state scenario of vessel discharge moves. Each move's fetch CHE is
 * listed with a QC, its carry CHE as an AGV and its put CHE with the destination ASC block. For
 * ECI emulation it also prepares two lookup maps: one from QC reference id to a fixed sequence of
 * emulated QC steps, and one from transfer-point TEAMS position to QC reference ids. The setup
 * methods give each move its CHE gkeys and register it for bus events, and performScenario runs
 * the moves in parallel within a time limit.
 */
package com.talbero.control.data;

import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.QcData;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.integration.BasicQcDischargeJobExecutionSaTestSuite;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class SteadyStateVesselDischTestData extends AbstractSteadyStateTestData {
    public SteadyStateVesselDischTestData() {
    }

    @Override
    protected void synthesizeSteadyStateTestData() {
        for (BasicQcDischargeJobExecutionSaTestSuite testMove : _testMoves) {
            BasicVesselDschOnAgvJobTestData testData = testMove.getTestData();

            // Each move contributes one destination block with its put CHE, one QC entry that
            // pairs the fetch CHE with the QC TZ slot, its carry CHE as an AGV and its unit id.
            AscBlockData ascBlock = new AscBlockData(testData.getDestinationAscBlockName(), testData.getDestinationAscBlockTzName(), null, testData.getPutCheName());
            QcData qcData = new QcData(testData.getFetchCheName(), testData.getLocSlotQcTz());

            getAscBlocks().add(ascBlock);
            getQcData().add(qcData);
            getAgvChe().add(testData.getCarryCheName());
            getUnits().add(testData.getUnitId());
        }
    }

    @Override
    public void initUnits() throws BizViolation {
        for (BasicQcDischargeJobExecutionSaTestSuite testMove : _testMoves) {
            BasicVesselDschOnAgvJobTestData testData = testMove.getTestData();
            // The gkeys are looked up by fetch, carry and put CHE name; a missing name gives null.
            testData.initUnits(getCheNameGkeyMap().get(testData.getFetchCheName()), getCheNameGkeyMap().get(testData.getCarryCheName()),
                    getCheNameGkeyMap().get(testData.getPutCheName()));
        }
    }

    @Override
    public void initEventCallBack() {
        for (BasicQcDischargeJobExecutionSaTestSuite testMove : _testMoves) {
            MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
            testComponent.addEventCallback(testMove);
        }
    }

    @Override
    public void performScenario(long inMaxTestCompletionTimeSecs) throws InterruptedException, ExecutionException, TimeoutException {
        // Runs at most 5 moves at a time. invokeAll waits for all of them or cancels those still
        // running when the time is up, so get only rethrows a move's failure or cancellation.
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        List<Future<Object>> results = executorService.invokeAll(_testMoves, inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
        executorService.shutdown();
        for (Future<Object> obj : results) {
            obj.get(inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
        }
    }

    @NotNull
    public static SteadyStateVesselDischTestData getTestData(String inTestDataXml, EciEmulationTestHelper inEciEmulationTestHelper) {
        // The provider parses the XML, and the same helper instance is given to every move.
        List<BasicVesselDschOnAgvJobTestData> testDataList = VesselDischargeTestDataProvider.getTestData(inTestDataXml);
        return initializeSteadyStateTestData(testDataList, inEciEmulationTestHelper);
    }

    private static SteadyStateVesselDischTestData initializeSteadyStateTestData(List<BasicVesselDschOnAgvJobTestData> inTestData, EciEmulationTestHelper inEciEmulationTestHelper) {


        List<BasicQcDischargeJobExecutionSaTestSuite> moves = new ArrayList<BasicQcDischargeJobExecutionSaTestSuite>();
        // Both maps are keyed by values from the test data, so duplicate keys overwrite: if two
        // moves have the same QC reference id, only the later move's steps are kept.
        Map<String, EciEmulationQcStepData[]> referenceIdToTeamsStepMap = new HashMap<String, EciEmulationQcStepData[]>();
        Map<String, String[]> gateReferenceMap = new HashMap<String, String[]>();
        for (BasicVesselDschOnAgvJobTestData dischTestData : inTestData) {
            BasicQcDischargeJobExecutionSaTestSuite testMove = new BasicQcDischargeJobExecutionSaTestSuite(dischTestData.getUnitId(), inEciEmulationTestHelper);
            testMove.setTestData(dischTestData);
            referenceIdToTeamsStepMap.put( dischTestData.getQcRefId(), getEmulationSteps(dischTestData));
            // Each transfer-point position maps to a one-element array holding its move's QC
            // reference id; a later move with the same position replaces that array instead of
            // adding to it.
            gateReferenceMap.put(dischTestData.getTeamsPosQcTp(), new  String[] {dischTestData.getQcRefId()});
            moves.add(testMove);
        }
        SteadyStateVesselDischTestData data = new SteadyStateVesselDischTestData();
        // Both maps are stored through setters inherited from the base class before the moves are
        // set.
        data.setReferenceIdToTeamsStepMap( referenceIdToTeamsStepMap);
        data.setHandoffVisitKeyToQcReferencesMap( gateReferenceMap);
        data.setTestMoves(moves);
        return data;
    }

    @NotNull
    private static EciEmulationQcStepData[] getEmulationSteps(@NotNull final BasicVesselDschOnAgvJobTestData inTestData) {
        // Four steps in a fixed order: QC platform, QC portal trolley, AGV, then a step that pairs
        // the AGV position with the QC transfer point.
        return new EciEmulationQcStepData[] {
                new EciEmulationQcStepData(inTestData.getTeamsPosQcPlatform()),
                new EciEmulationQcStepData(inTestData.getTeamsPosQcPortalTrolley()),
                new EciEmulationQcStepData(inTestData.getTeamsPosAgv()),
                new EciEmulationQcStepData(inTestData.getTeamsPosAgv(), inTestData.getTeamsPosQcTp()),
        };
    }

    private void setTestMoves(@NotNull List<BasicQcDischargeJobExecutionSaTestSuite> inTestMoves) {
        // Stores the given list itself, not a copy, so later changes to that list show up here.
        _testMoves = inTestMoves;
    }

    private List<BasicQcDischargeJobExecutionSaTestSuite> _testMoves;
}
