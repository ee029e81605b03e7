/*
 * Builds steady-state test data for inter-block moves, in which each unit is fetched from an
 * origin ASC block, carried by an AGV CHE and put into a destination ASC block. getTestData turns
 * the XML into one test suite per unit and stores them in _testMoves, which each override then
 * walks. synthesizeSteadyStateTestData records blocks, AGVs and units in the inherited
 * collections, initUnits hands each move the keys of its three CHEs, initEventCallBack registers
 * each move for events, and performScenario runs all moves concurrently under one time limit.
 */
package com.talbero.control.steadystate.autodb;

import com.talbero.control.data.AbstractSteadyStateTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.integration.autodb.AutoDbInterBlockJobExecutionSaTestSuite;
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
		// Each move adds two block entries: the origin block paired with its fetch CHE and the
		// destination block paired with its put CHE. It also adds one carry CHE and one unit, so
		// three moves give six block entries.
		for (AutoDbInterBlockJobExecutionSaTestSuite testMove : _testMoves) {
			BasicInterBlockJobTestData testData = testMove.getTestData();
			getAscBlocks().add(new AscBlockData(testData.getOriginAscBlockName(),
					testData.getOriginAscBlockTzName(), null, testData.getFetchCheName()));
			getAscBlocks().add(new AscBlockData(testData.getDestinationAscBlockName(),
					testData.getDestinationAscBlockTzName(), null, testData.getPutCheName()));
			getAgvChe().add(testData.getCarryCheName());
			getUnits().add(testData.getUnitId());
		}
	}

	@Override
	public void initUnits() throws BizViolation {
		for (AutoDbInterBlockJobExecutionSaTestSuite move : _testMoves) {
			BasicInterBlockJobTestData testData = move.getTestData();
			// The three keys go in fetch, carry, put order, each resolved from its CHE name
			// through the inherited name-to-key map.
			testData.initUnits(getCheNameGkeyMap().get(testData.getFetchCheName()),
					getCheNameGkeyMap().get(testData.getCarryCheName()),
					getCheNameGkeyMap().get(testData.getPutCheName()));
		}
	}

	@Override
	public void setDoorDirectionForAscBlockAndTz() {
		for (AutoDbInterBlockJobExecutionSaTestSuite move : _testMoves) {
			BasicInterBlockJobTestData testData = move.getTestData();
			testData.setDoorDirectionForAscBlockAndTz();
		}
	}

	private void setInterBlockMoves(List<AutoDbInterBlockJobExecutionSaTestSuite> inMoves) {
		// Appends rather than replaces, so moves from repeated calls accumulate.
		_testMoves.addAll(inMoves);
	}

	@Override
	public void initEventCallBack()  {
		MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
		for (AutoDbInterBlockJobExecutionSaTestSuite move : _testMoves) {
			testComponent.addEventCallback(move);
		}
	}

	@Override
	public void performScenario(long inMaxTestCompletionTimeSecs) throws Exception {
		// Up to five moves run at once. invokeAll blocks until every move finishes or the timeout
		// elapses, and it cancels any move still running at that point.
		ExecutorService executorService = Executors.newFixedThreadPool(5);
		List<Future<Object>> results = executorService.invokeAll(_testMoves, inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		executorService.shutdown();
		// The futures are already done here, so get does not wait. It rethrows a move's failure
		// wrapped in ExecutionException and throws CancellationException for a move cut off by the
		// timeout, which fails the scenario.
		for (Future<Object> obj : results) {
			obj.get(inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		}
	}

	public static SteadyStateInterBlockJobTestData getTestData(String inTestDataXml) {
		List<BasicInterBlockJobTestData> testDataList = new InterBlockTestDataProvider().getTestData(inTestDataXml);
		List<AutoDbInterBlockJobExecutionSaTestSuite> moves = new ArrayList<>();
		for (BasicInterBlockJobTestData interBlockTestData : testDataList) {
			// One suite per test-data entry, constructed with that entry's unit ID.
			AutoDbInterBlockJobExecutionSaTestSuite testMove = new AutoDbInterBlockJobExecutionSaTestSuite(interBlockTestData.getUnitId());
			testMove.setTestData(interBlockTestData);
			moves.add(testMove);
		}
		SteadyStateInterBlockJobTestData data = new SteadyStateInterBlockJobTestData();
		data.setInterBlockMoves(moves);
		return data;
	}


	private List<AutoDbInterBlockJobExecutionSaTestSuite> _testMoves = new ArrayList<>();

	private static final Logger LOGGER = Logger.getLogger(SteadyStateInterBlockJobTestData.class);
}
