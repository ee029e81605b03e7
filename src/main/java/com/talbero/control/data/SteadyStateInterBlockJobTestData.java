/*
 * Builds and runs a steady-state scenario made of several inter-block moves, each a test suite
 * wrapping one BasicInterBlockJobTestData. getTestData parses XML into these moves.
 * synthesizeSteadyStateTestData gathers the blocks, AGVs and units the moves need, initUnits gives
 * each move its CHE gkeys, and initEventCallBack registers every move for bus events.
 * performScenario then runs the moves in parallel within a time limit.
 */
package com.talbero.control.data;

import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.integration.BasicInterBlockJobExecutionSaTestSuite;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SteadyStateInterBlockJobTestData extends AbstractSteadyStateTestData {
    @Override
    protected void synthesizeSteadyStateTestData() {

        // Each move adds two block entries, the origin block with its fetch CHE and the
        // destination block with its put CHE, plus its carry CHE as an AGV and its unit id; moves
        // that share a block add that block again.
        for (BasicInterBlockJobExecutionSaTestSuite testMove : _testMoves) {

            BasicInterBlockJobTestData testData = testMove.getTestData();

            getAscBlocks().add(new AscBlockData(testData.getOriginAscBlockName(), testData.getOriginAscBlockTzName(), null, testData.getFetchCheName()));
            getAscBlocks().add(new AscBlockData(testData.getDestinationAscBlockName(), testData.getDestinationAscBlockTzName(), null, testData.getPutCheName()));
            getAgvChe().add(testData.getCarryCheName());
            getUnits().add(testData.getUnitId());

        }


    }

    @Override
    public void initUnits() throws BizViolation {
        for (BasicInterBlockJobExecutionSaTestSuite move : _testMoves) {
            BasicInterBlockJobTestData testData = move.getTestData();
            // Passes the gkeys looked up by fetch, carry and put CHE name; a name missing from the
            // map gives null.
            testData.initUnits(getCheNameGkeyMap().get(testData.getFetchCheName()), getCheNameGkeyMap().get(testData.getCarryCheName()),
                    getCheNameGkeyMap().get(testData.getPutCheName()));
        }
    }

    private void setInterBlockMoves(List<BasicInterBlockJobExecutionSaTestSuite> inMoves) {

        _testMoves.addAll(inMoves);
    }

    @Override
    public void initEventCallBack() {
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        for (BasicInterBlockJobExecutionSaTestSuite move : _testMoves) {
            // Each move object is registered directly as a callback on the one shared test
            // component.
            testComponent.addEventCallback( move);
        }
    }

    @Override
    public void performScenario(long inMaxTestCompletionTimeSecs) throws Exception {
        // Runs at most 5 moves at a time. invokeAll returns once every move has finished or the time
        // limit has passed, cancelling any move still running, so each get returns at once. Its role
        // is to rethrow a failed move's exception as an ExecutionException.
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        try {
            List<Future<Object>> results = executorService.invokeAll(_testMoves, inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
            for (Future<Object> obj : results) {
                obj.get(inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
            }
        } finally {
            // shutdownNow runs in the finally block, so the pool threads stop even when invokeAll
            // is interrupted or a get throws.
            executorService.shutdownNow();
        }
    }


    public static SteadyStateInterBlockJobTestData getTestData(String inTestDataXml) {

        // One move is made per parsed entry, and each move is constructed with that entry's unit
        // id.
        List<BasicInterBlockJobTestData> testDataList = new InterBlockTestDataProvider().getTestData(inTestDataXml);
        List<BasicInterBlockJobExecutionSaTestSuite> moves = new ArrayList<BasicInterBlockJobExecutionSaTestSuite>();
        for (BasicInterBlockJobTestData interBlockTestData : testDataList) {
            final BasicInterBlockJobExecutionSaTestSuite testMove = new BasicInterBlockJobExecutionSaTestSuite(interBlockTestData.getUnitId());
            testMove.setTestData(interBlockTestData);
            moves.add(testMove);
        }



        final SteadyStateInterBlockJobTestData data = new SteadyStateInterBlockJobTestData();
        data.setInterBlockMoves(moves);
        return data;
    }


    /**
     * Filled by setInterBlockMoves; the same list feeds synthesis, unit setup, callbacks and
     * execution.
     */
    private List<BasicInterBlockJobExecutionSaTestSuite> _testMoves = new ArrayList<BasicInterBlockJobExecutionSaTestSuite>();

    private static final Logger LOGGER = Logger.getLogger(SteadyStateInterBlockJobTestData.class);
}
