/*
 * Builds steady-state test data for vessel discharge moves, each fetched by a QC, carried by an
 * AGV CHE and put into a destination ASC block. getTestData reads the XML through the discharge
 * data provider. For each unit it creates a test suite bound to the given emulation helper,
 * records that unit's emulation steps under its QC reference ID, and groups reference IDs by QC TP
 * position into the handoff map. The overrides then walk the stored moves to fill inherited
 * collections, pass CHE keys, set door direction, register event callbacks and run all moves
 * concurrently.
 */
package com.talbero.control.steadystate.autodb;

import com.talbero.control.data.AbstractSteadyStateTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.QcData;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.integration.autodb.BasicQcDischargeJobExecutionSaTestSuite;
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

	@Override
	protected void synthesizeSteadyStateTestData() {
		// Each move records its destination block with the put CHE, its QC with the fetch CHE and
		// QC slot tz, its carry CHE as an AGV and its unit. No origin block is recorded.
		for (BasicQcDischargeJobExecutionSaTestSuite testMove : _testMoves) {
			BasicVesselDschOnAgvJobTestData testData = testMove.getTestData();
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
			testData.initUnits(getCheNameGkeyMap().get(testData.getFetchCheName()),
					getCheNameGkeyMap().get(testData.getCarryCheName()),
					getCheNameGkeyMap().get(testData.getPutCheName()));
		}
	}

	@Override
	public void setDoorDirectionForAscBlockAndTz() {
		for (BasicQcDischargeJobExecutionSaTestSuite testMove : _testMoves) {
			BasicVesselDschOnAgvJobTestData testData = testMove.getTestData();
			// Door direction is set only for the destination block and its tz, the only block this
			// move type records.
			testData.setDoorDirectionForAscBlockAndTz(testData.getDestinationAscBlockName(), testData.getDestinationAscBlockTzName());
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
		ExecutorService executorService = Executors.newFixedThreadPool(5);
		// Five threads serve all moves. Any move unfinished when the limit expires is cancelled,
		// and get in the loop below then throws CancellationException for it, or
		// ExecutionException for a move that failed.
		List<Future<Object>> results = executorService.invokeAll(_testMoves, inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		executorService.shutdown();
		for (Future<Object> obj : results) {
			obj.get(inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		}
	}

	@NotNull
	public static SteadyStateVesselDischTestData getTestData(String inTestDataXml, final EciEmulationTestHelper inEciEmulationTestHelper) {
		List<BasicVesselDschOnAgvJobTestData> testDataList = VesselDischargeTestDataProvider.getTestData(inTestDataXml);
		return initializeSteadyStateTestData(testDataList, inEciEmulationTestHelper);
	}

	private static SteadyStateVesselDischTestData initializeSteadyStateTestData(List<BasicVesselDschOnAgvJobTestData> inTestData, final EciEmulationTestHelper inEciEmulationTestHelper) {
		List<BasicQcDischargeJobExecutionSaTestSuite> moves = new ArrayList<>();
		Map<String, EciEmulationQcStepData[]> referenceIdToAutoDbStepMap = new HashMap<>();
		Map<String, List<String>> gateReferenceMap = new HashMap<>();
		for (BasicVesselDschOnAgvJobTestData dischTestData : inTestData) {
			// The anonymous subclass returns the helper passed to getTestData, so every move built
			// here uses that same helper.
			BasicQcDischargeJobExecutionSaTestSuite testMove = new BasicQcDischargeJobExecutionSaTestSuite(dischTestData.getUnitId()) {
				@Override
				@NotNull
				protected EciEmulationTestHelper getEciEmulationTestHelper() {
					return inEciEmulationTestHelper;
				}
			};
			testMove.setTestData(dischTestData);
			// Keyed by QC reference ID, so a duplicate ID replaces the earlier move's steps, while
			// the gate map below still lists the ID once per move.
			referenceIdToAutoDbStepMap.put(dischTestData.getQcRefId(), getEmulationSteps(dischTestData));

			// Groups reference IDs by QC TP position. For example, two moves with TP T1 and IDs A
			// and B give T1 -> [A, B]; get returns null for a TP not seen yet, which starts a new
			// list.
			List<String> refIds = gateReferenceMap.get(dischTestData.getAutoDbPosQcTp());
			if (refIds == null) {
				refIds = new ArrayList<>();
			}
			refIds.add(dischTestData.getQcRefId());
			gateReferenceMap.put(dischTestData.getAutoDbPosQcTp(), refIds);
			moves.add(testMove);
		}
		SteadyStateVesselDischTestData data = new SteadyStateVesselDischTestData();
		data.setReferenceIdToAutoDbStepMap(referenceIdToAutoDbStepMap);
		Map<String, String[]> emulationReferenceMap = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : gateReferenceMap.entrySet()) {
			// toArray into a two-slot array: a single ID yields [id, null], two IDs fill it
			// exactly, and three or more get a new array of matching length.
			String[] referenceIds = entry.getValue().toArray(new String[2]);
			emulationReferenceMap.put(entry.getKey(), referenceIds);
		}
		data.setHandoffVisitKeyToQcReferencesMap(emulationReferenceMap);
		data.setTestMoves(moves);
		return data;
	}

	@NotNull
	private static EciEmulationQcStepData[] getEmulationSteps(@NotNull BasicVesselDschOnAgvJobTestData inTestData) {
		// Four steps in order: QC platform position, portal trolley position, position on the ITV,
		// then the ITV position again paired with the QC TP position.
		return new EciEmulationQcStepData[]{
				new EciEmulationQcStepData(inTestData.getAutoDbPosQcPlatform()),
				new EciEmulationQcStepData(inTestData.getQcPortalTrolleyPositionEcsFormat()),
				new EciEmulationQcStepData(inTestData.getPosOnItvEcsFormat()),
				new EciEmulationQcStepData(inTestData.getPosOnItvEcsFormat(), inTestData.getAutoDbPosQcTp())
		};
	}

	private void setTestMoves(@NotNull List<BasicQcDischargeJobExecutionSaTestSuite> inTestMoves) {
		// Keeps the given list itself. _testMoves stays null until this runs, which getTestData
		// always does before returning.
		_testMoves = inTestMoves;
	}

	private List<BasicQcDischargeJobExecutionSaTestSuite> _testMoves;
}
