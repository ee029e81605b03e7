/*
 * Builds a steady-state vessel-load scenario from XML test data. The static getTestData factory
 * turns each parsed load move into a test-suite move, records that move's emulation steps and gate
 * reference, and stores the list of moves. The instance methods then walk the same list:
 * synthesizeSteadyStateTestData fills the inherited collections, initUnits creates units with
 * equipment keys looked up by name, initEventCallBack registers each move for events, and
 * performScenario runs the moves concurrently under a time limit. The move list is assigned only
 * through the factory, so obtain instances from getTestData.
 */
package com.talbero.control.data;

import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.QcData;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.integration.BasicQcLoadJobExecutionSaTestSuite;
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

public class SteadyStateVesselLoadTestData extends AbstractSteadyStateTestData {

	@Override
	protected void synthesizeSteadyStateTestData() {
		for (BasicQcLoadJobExecutionSaTestSuite testMove : _testMoves) {
			BasicVesselLoadJobTestData testData = testMove.getTestData();
			// Each move adds one entry to each of the four inherited collections. The block entry
			// pairs the origin block with the fetching equipment and passes null as the third
			// argument.
			AscBlockData ascBlock = new AscBlockData(testData.getOriginAscBlockName(), testData.getOriginAscBlockTzName(),
					null, testData.getFetchCheName());
			QcData qcData = new QcData(testData.getPutCheName(), testData.getLocSlotQcTz());
			getAscBlocks().add(ascBlock);
			getQcData().add(qcData);
			getAgvChe().add(testData.getCarryCheName());
			getUnits().add(testData.getUnitId());
		}
	}

	/**
	 * Initializes the units in the steady-state test.
	 *
	 * @throws BizViolation If any of the units cannot be created in the database.
	 */
	@Override
	public void initUnits() throws BizViolation {
		for (BasicQcLoadJobExecutionSaTestSuite testMove : _testMoves) {
			BasicVesselLoadJobTestData testData = testMove.getTestData();
			// Keys are looked up by equipment name in the inherited map, and a name missing from a
			// standard Map yields null for that argument.
			testData.initUnits(getCheNameGkeyMap().get(testData.getFetchCheName()),
					getCheNameGkeyMap().get(testData.getCarryCheName()),
					getCheNameGkeyMap().get(testData.getPutCheName()));
		}
	}

	/**
	 * Registers each test move ({@link BasicQcLoadJobExecutionSaTestSuite}) as an event callback on the test component.
	 */
	@Override
	public void initEventCallBack() {
		for (BasicQcLoadJobExecutionSaTestSuite testMove : _testMoves) {
			// Every move is registered on the same shared test component, which is fetched again
			// on each pass of the loop.
			MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
			testComponent.addEventCallback(testMove);
		}
	}

	@Override
	public void performScenario(long inMaxTestCompletionTimeSecs) throws InterruptedException, ExecutionException, TimeoutException {

		// Five threads means at most five moves run at once. With 12 moves, seven wait for a free
		// thread.
		ExecutorService executorService = Executors.newFixedThreadPool(5);
		// invokeAll blocks until every move has finished or the deadline passes, and it cancels
		// any move still unfinished at that point. The limit covers the whole batch, not each
		// move.
		@SuppressWarnings({"unchecked"}) List<Future<Object>> results = executorService.invokeAll(_testMoves,
				inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		// Nothing is still running here, because invokeAll has already returned. Shutdown only
		// releases the pool threads.
		executorService.shutdown();
		for (Future<Object> obj : results) {
			// A cancelled future means that move missed the overall deadline, so it is reported as
			// a timeout naming the limit.
			if (obj.isCancelled()) {
				throw new TimeoutException("Move did not complete within " + inMaxTestCompletionTimeSecs + " seconds");
			}
			// Every future is already done, so get does not wait. It rethrows any exception the
			// move threw, wrapped in an ExecutionException.
			obj.get(inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		}
	}

	public static SteadyStateVesselLoadTestData getTestData(String inTestDataXml, EciEmulationTestHelper inEciEmulationTestHelper) {
		List<BasicVesselLoadJobTestData> testDataList = VesselLoadTestDataProvider.getTestData(inTestDataXml);
		return initializeSteadyStateTestData(testDataList, inEciEmulationTestHelper);
	}

	private static SteadyStateVesselLoadTestData initializeSteadyStateTestData(
			List<BasicVesselLoadJobTestData> inLoadMoves, EciEmulationTestHelper inEciEmulationTestHelper) {

		Map<String, EciEmulationQcStepData[]> referenceIdToTeamsStepMap = new HashMap<String, EciEmulationQcStepData[]>();
		Map<String, String[]> gateReferenceMap = new HashMap<String, String[]>();
		List<BasicQcLoadJobExecutionSaTestSuite> moves = new ArrayList<BasicQcLoadJobExecutionSaTestSuite>();

		for (BasicVesselLoadJobTestData loadTestData : inLoadMoves) {
			BasicQcLoadJobExecutionSaTestSuite testMove = new BasicQcLoadJobExecutionSaTestSuite(loadTestData.getUnitId(),
					inEciEmulationTestHelper);
			testMove.setTestData(loadTestData);
			// Keyed by QC reference id, so a later move with the same id replaces the earlier
			// move's steps.
			referenceIdToTeamsStepMap.put(loadTestData.getQcRefId(), getEmulationSteps(loadTestData));
			// Keyed by the move's TP position and mapped to a single-element array. A repeated key
			// keeps only the last move's reference.
			gateReferenceMap.put(loadTestData.getTeamsPosQcTp(), new String[]{loadTestData.getQcRefId()});
			moves.add(testMove);
		}
		SteadyStateVesselLoadTestData data = new SteadyStateVesselLoadTestData();
		data.setReferenceIdToTeamsStepMap(referenceIdToTeamsStepMap);
		data.setHandoffVisitKeyToQcReferencesMap(gateReferenceMap);
		data.setTestMoves(moves);
		return data;
	}

	private static EciEmulationQcStepData[] getEmulationSteps(BasicVesselLoadJobTestData inTestData) {
		// The steps follow a fixed order: platform with TP, then main trolley, then destination.
		return new EciEmulationQcStepData[]{
				new EciEmulationQcStepData(inTestData.getTeamsPosQcPlatform(), inTestData.getTeamsPosQcTp()),
				new EciEmulationQcStepData(inTestData.getTeamsPosQcMainTrolley()),
				new EciEmulationQcStepData(inTestData.getTeamsPosDestination())
		};
	}

	private void setTestMoves(List<BasicQcLoadJobExecutionSaTestSuite> inTestMoves) {

		_testMoves = inTestMoves;
	}

	private List<BasicQcLoadJobExecutionSaTestSuite> _testMoves;
}
