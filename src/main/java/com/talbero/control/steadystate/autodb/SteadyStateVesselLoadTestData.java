/*
 * Builds steady-state test data for vessel load moves, each fetched from an origin ASC block,
 * carried by an AGV CHE and put by a QC. getTestData reads the XML through the load data provider.
 * For each unit it creates a test suite bound to the caller's emulation helper, stores its
 * emulation steps under its QC reference ID, and groups reference IDs by QC TP position for the
 * handoff map. The overrides then fill inherited collections, pass each move its CHE keys,
 * register callbacks and run all moves concurrently.
 */
package com.talbero.control.steadystate.autodb;

import com.talbero.control.data.AbstractSteadyStateTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.QcData;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.integration.autodb.BasicQcLoadJobExecutionSaTestSuite;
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

public class SteadyStateVesselLoadTestData extends AbstractSteadyStateTestData {

	@Override
	protected void synthesizeSteadyStateTestData() {
		// Roles reverse from discharge: the origin block pairs with the fetch CHE and the QC entry
		// with the put CHE. No destination block is recorded.
		for (BasicQcLoadJobExecutionSaTestSuite testMove : _testMoves) {
			BasicVesselLoadJobTestData testData = testMove.getTestData();
			AscBlockData ascBlock = new AscBlockData(testData.getOriginAscBlockName(), testData.getOriginAscBlockTzName(), null, testData.getFetchCheName());
			QcData qcData = new QcData(testData.getPutCheName(), testData.getLocSlotQcTz());
			getAscBlocks().add(ascBlock);
			getQcData().add(qcData);
			getAgvChe().add(testData.getCarryCheName());
			getUnits().add(testData.getUnitId());
		}
	}

	@Override
	public void initUnits() throws BizViolation {
		for (BasicQcLoadJobExecutionSaTestSuite testMove : _testMoves) {
			BasicVesselLoadJobTestData testData = testMove.getTestData();
			// Keys go in fetch, carry, put order, here the block's CHE, the AGV and the QC, as
			// recorded in synthesizeSteadyStateTestData.
			testData.initUnits(getCheNameGkeyMap().get(testData.getFetchCheName()),
					getCheNameGkeyMap().get(testData.getCarryCheName()),
					getCheNameGkeyMap().get(testData.getPutCheName()));
		}
	}

	@Override
	public void initEventCallBack() {
		for (BasicQcLoadJobExecutionSaTestSuite testMove : _testMoves) {
			MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
			testComponent.addEventCallback(testMove);
		}
	}

	@Override
	public void performScenario(long inMaxTestCompletionTimeSecs) throws InterruptedException, ExecutionException, TimeoutException {
		ExecutorService executorService = Executors.newFixedThreadPool(5);
		// At most five moves run at once. invokeAll returns once all finish or the limit expires,
		// cancelling the rest, so the get calls below return at once or throw for a cancelled or
		// failed move.
		List<Future<Object>> results = executorService.invokeAll(_testMoves, inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		executorService.shutdown();
		for (Future<Object> obj : results) {
			obj.get(inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		}
	}

	public static SteadyStateVesselLoadTestData getTestData(String inTestDataXml, final EciEmulationTestHelper inEciEmulationTestHelper) {
		List<BasicVesselLoadJobTestData> testDataList = VesselLoadTestDataProvider.getTestData(inTestDataXml);
		return initializeSteadyStateTestData(testDataList, inEciEmulationTestHelper);
	}

	private static SteadyStateVesselLoadTestData initializeSteadyStateTestData(List<BasicVesselLoadJobTestData> inLoadMoves, final EciEmulationTestHelper inEciEmulationTestHelper) {
		Map<String, EciEmulationQcStepData[]> referenceIdToAutoDbStepMap = new HashMap<>();
		Map<String, List<String>> gateReferenceMap = new HashMap<>();
		List<BasicQcLoadJobExecutionSaTestSuite> moves = new ArrayList<>();
		for (BasicVesselLoadJobTestData loadTestData : inLoadMoves) {
			// Each suite overrides the helper getter to return the captured parameter, so all
			// moves share the one helper.
			BasicQcLoadJobExecutionSaTestSuite testMove = new BasicQcLoadJobExecutionSaTestSuite(loadTestData.getUnitId()) {
				@Override
				@NotNull
				protected EciEmulationTestHelper getEciEmulationTestHelper() {
					return inEciEmulationTestHelper;
				}
			};
			testMove.setTestData(loadTestData);
			// A repeated QC reference ID overwrites the earlier steps here but is appended twice
			// to its TP's list below.
			referenceIdToAutoDbStepMap.put(loadTestData.getQcRefId(), getEmulationSteps(loadTestData));

			// A TP not seen yet gives null and starts a new list; later moves with the same TP add
			// their IDs to it.
			List<String> refIds = gateReferenceMap.get(loadTestData.getAutoDbPosQcTp());
			if (refIds == null) {
				refIds = new ArrayList<>();
			}
			refIds.add(loadTestData.getQcRefId());
			gateReferenceMap.put(loadTestData.getAutoDbPosQcTp(), refIds);
			moves.add(testMove);
		}
		SteadyStateVesselLoadTestData data = new SteadyStateVesselLoadTestData();
		data.setReferenceIdToAutoDbStepMap(referenceIdToAutoDbStepMap);
		Map<String, String[]> emulationReferenceMap = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : gateReferenceMap.entrySet()) {
			// With one ID under a TP the array is [id, null]; with two it is filled exactly; with
			// more, toArray allocates a larger array.
			String[] referenceIds = entry.getValue().toArray(new String[2]);
			emulationReferenceMap.put(entry.getKey(), referenceIds);
		}
		data.setHandoffVisitKeyToQcReferencesMap(emulationReferenceMap);
		data.setTestMoves(moves);
		return data;
	}

	private static EciEmulationQcStepData[] getEmulationSteps(BasicVesselLoadJobTestData inTestData) {
		// Three steps in order: QC platform position paired with the QC TP position, main trolley
		// position, then the destination position in ECS format.
		return new EciEmulationQcStepData[]{
				new EciEmulationQcStepData(inTestData.getAutoDbPosQcPlatform(), inTestData.getAutoDbPosQcTp()),
				new EciEmulationQcStepData(inTestData.getAutoDbPosQcMainTrolley()),
				new EciEmulationQcStepData(inTestData.getDestinationPositionEcsFormat())};
	}

	private void setTestMoves(List<BasicQcLoadJobExecutionSaTestSuite> inTestMoves) {
		// Keeps the given list itself rather than copying it. Objects built by getTestData always
		// have it set before any override reads it.
		_testMoves = inTestMoves;
	}

	private List<BasicQcLoadJobExecutionSaTestSuite> _testMoves;
}
