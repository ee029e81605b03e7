package com.talbero.control.business.ras;

import com.talbero.control.business.rgc.RgcSchedulerTestData;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests for the WGTTHQ penalty. Each test loads RasBasicLayout.xml with one moves file, sets the
 * WGTTHQ penalty, sets unit weights and runs the solver. It then checks which units end up planned
 * on the railcar and in which slots.
 */
public class RasWgtthqSaTestSuite extends RasBaseWgtthqTestCase {

	public RasWgtthqSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}


	public void testWgtthqPltf40Two20s() throws Exception {
		final String MOVES_XML = "testdata/rasdata/RasPltf40Two20sMoves.xml";
		_data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", MOVES_XML);
		// This flag is set on the new _data before initTestData() runs, so the loaded data is
		// built with it on.
		_data._avoidRailCarPlatformDuplication = true;
    	initTestData();
		runTestWgtthqPltf40Two20s();
	}

	//Platform40 with 2 20s
	public void testWgtthqPltf40Two20NOB() {
		String railcarId = "RASRC1";
		String loadListUnit1 = "RASU000001";
		String loadListUnit2 = "RASU000002";

		create40ftPltfWithNOBAndTwoOnTp();

		// Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		//First test case: Unit1 is not planned, Unit2 is planned
		updateWeight(loadListUnit1, HEAVY_WEIGHT);
		updateWeight(loadListUnit2, LIGHT_WEIGHT);

		runSolver();

		verifyUnitNotPlanned(_ufv20sGKeys, loadListUnit1);
		verifyUnitPlanned(_ufv20sGKeys, loadListUnit2, railcarId, null);

		// purgeWis() runs before the second case, so both cases solve from the same starting
		// point.
		purgeWis();
		//Second test case: both units are planned
		updateWeight(loadListUnit1, MIDDLE_WEIGHT);
		updateWeight(loadListUnit2, LIGHT_WEIGHT);

		runSolver();

		verifyUnitPlanned(_ufv20sGKeys, loadListUnit1, railcarId, null);
		verifyUnitPlanned(_ufv20sGKeys, loadListUnit2, railcarId, null);

	}


	//Platform40 with one 20 on board, WGTTHQ case
	public void testWgtthqPltf40One20OnBoard()
	{
		String railcarId1 = "RASRC1";
		String loadListUnitId = "RLOD000001";

		create40ftPlatformWithNoUnitsOnBoardAndOneUnitInTp();

		//one on board unit
		final String onBoardunitId = "RLOD000002";
		create20ftUnitOnRailcar(railcarId1, onBoardunitId, "1B1");

		// The helper expects the load list unit to be left off at 60000 against the 20000 unit
		// already on the car, and planned at 40000.
		runTestWgtthqAndVerifyUnitPlanned40ftPltf(loadListUnitId,onBoardunitId,railcarId1);
	}


	//Platform40 with one 20 planned, WGTTHQ case
	public void testWgtthqPltf40One20Planned()
	{
		String loadListUnitId = "RLOD000001";
		String railcarId1 = "RASRC1";
		String trainId ="RAS_TRAN_OUT";


		create40ftPlatformWithNoUnitsOnBoardAndOneUnitInTp();

		//one planned unit
		final String plannedUnitId = "RLOD000002";
		// The train visit is looked up by the key "RAS_TRAN_OUT", and its getCvdCv() is
		// passed in. The planned unit then belongs to the same outbound train the solver works on.
		plan20ftUnitOnRailcar(railcarId1, plannedUnitId, "T002001.1", "1B1",_data.getTrainVisits().get(trainId).getCvdCv());

		runTestWgtthqAndVerifyUnitPlanned40ftPltf(loadListUnitId,plannedUnitId,railcarId1);
	}


	/**
	 * A single 40 at 60000 with penalty 20 is expected to be planned. The 20s tests expect the
	 * same weight against a 20000 unit to be left off.
	 */
	public void testWgtthqPltf40One40NotOnBoard()
	{
		final String MOVES_XML = "testdata/rasdata/RasPltf40EmptyWith40ftUnitOnTp.xml";
		_data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", MOVES_XML);
		initTestData();
		String loadListUnit1 = "RLOD000001";
		final String railcarId1 = "RASRC1";

		runWgtthqAndVerifyOne40PlannedOn40ftPltf(loadListUnit1,railcarId1);
	}


	//Platform60 with 3 20's and middle one on board
	public void testWgtthqPltf60Three20OneOnBoard()
	{
		final String railcarId1 = "RC3201";
		final String onBoardUnitOnMiddleSlot = "RLOD000001";
		final String loadListUnit1 = "RLOD000002";
		final String loadListUnit2 = "RLOD000003";

		// The middle slot 1B2 is taken before the solve, so only the outer slots 1B1 and 1B3 are
		// open to the load list units.
		create60ftPlatformNoneOnBoardAndTwoOnTp();

		//One on board unit
		create20ftUnitOnRailcar(railcarId1, onBoardUnitOnMiddleSlot, "1B2");

		runWgtthqAndVerifyPltf60MiddleUnitOnBoard(railcarId1,onBoardUnitOnMiddleSlot,loadListUnit1,loadListUnit2);
	}


	//Platform60 with 3 20's, middle one on board and one planned
	public void testWgtthqPltf60Three20OneOnBoardAndOnePlanned()
	{
		final String trainId ="RAS_TRAN_OUT";
		final String railcarId ="RC3201";
		final String onBoardUnitOnMiddleSlot = "RLOD000001";
		final String plannedUnitId = "RLOD000002";
		final String loadListUnit = "RLOD000003";

		create60ftPlatformWithNoneOnBoardAndOneUnitOnTp();

		// One on board unit
		create20ftUnitOnRailcar(railcarId, onBoardUnitOnMiddleSlot, "1B2");

		// One planned unit
		plan20ftUnitOnRailcar(railcarId, plannedUnitId, "T002001.1", "1B1",_data.getTrainVisits().get(trainId).getCvdCv());

		runWgtthqAndVerifyPltf60MiddleOnBoardAndOnePlannedOrOnBoard(railcarId,onBoardUnitOnMiddleSlot,plannedUnitId,loadListUnit);
	}


	//Platform60 with 3 20's with 2 onboard
	public void testWgtthqPltf60Three20TwoOnBoard()
	{
		final String trainId ="RAS_TRAN_OUT";
		final String railcarId ="RC3201";
		final String onBoardUnitOnMiddleSlot = "RLOD000001";
		final String onBoardUnitOnFirstSlot= "RLOD000002";
		final String loadListUnit = "RLOD000003";

		create60ftPlatformWithNoneOnBoardAndOneUnitOnTp();

		// One on board unit first
		create20ftUnitOnRailcar(railcarId, onBoardUnitOnMiddleSlot, "1B2");

		// One on board unit second on 1st slot
		create20ftUnitOnRailcar(railcarId, onBoardUnitOnFirstSlot, "1B1");

		runWgtthqAndVerifyPltf60MiddleOnBoardAndOnePlannedOrOnBoard(railcarId,onBoardUnitOnMiddleSlot,onBoardUnitOnFirstSlot,loadListUnit);
	}

	//Platform60 with one 20 and one 40 not on board
	public void testWgtthqPltf60One20One40NotOnBoard()
	{
		final String trainId ="RAS_TRAN_OUT";
		final String railcarId ="RC3201";
		final String loadList40ftUnit = "RLOD400002";
		final String loadList20ftUnit = "RLOD000001";


		create60ftPlatformWithOne20AndOne40OnTp();

		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		// The 20 is five times as heavy as the 40 (200000 against 40000). Only the 20 is always
		// expected on the car.
		updateWeight(loadList40ftUnit, MIDDLE_WEIGHT);
		updateWeight(loadList20ftUnit, EXTREME_WEIGHT);

		List<Long> ufvGkeys = _ufv20sGKeys;
		ufvGkeys.addAll(_ufv40sGKeys);

		runSolver(ufvGkeys,_data.getTrainVisits().get(trainId).getPrimaryKey());

		verifyUnitPlanned(ufvGkeys, loadList20ftUnit, railcarId, null);
		// The 40 is expected on the platform only if the 20 is not in the middle slot
		if(!isUnitPlannedOnSlot(_ufv20sGKeys,loadList20ftUnit,"1B2")) {
			verifyUnitPlanned(ufvGkeys, loadList40ftUnit, railcarId, null);
		}
	}

	//Platform60 with one 40 on board and one 20 not on board
	public void testWgtthqPltf60One40OnBoardAndOne20NotOnBoard()
	{
		final String trainId ="RAS_TRAN_OUT";
		final String railcarId1 = "RC3201";
		final String onBoard40ftUnit = "RLOD400002";
		final String loadList20ftUnit = "RLOD000003";

		// This test reuses the one-unit-on-Tp moves file and then puts a 40 on board at 1B1,
		// rather than using a file built for this case.
		create60ftPlatformWithNoneOnBoardAndOneUnitOnTp();

		//One on board unit
		create40ftUnitOnRailcar(railcarId1, onBoard40ftUnit, "1B1");

		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		updateWeight(onBoard40ftUnit, LIGHT_WEIGHT);
		updateWeight(loadList20ftUnit, HEAVY_WEIGHT);

		List<Long> ufvGkeys = _ufv20sGKeys;
		ufvGkeys.addAll(_ufv40sGKeys);

		runSolver(ufvGkeys,_data.getTrainVisits().get(trainId).getPrimaryKey());

		// With the 40 on board from 1B1, the 20 is expected in slot 1B3, not just anywhere on the
		// car.
		verifyUnitPlanned(ufvGkeys, loadList20ftUnit, railcarId1, "1B3");
	}

	//Platform60 with one 20 on board on the last slot and one 40 not on board
	public void testWgtthqPltf60One20OnBoardOnLastSlotAndOne40NotOnBoard()
	{
		final String trainId ="RAS_TRAN_OUT";
		final String railcarId1 = "RC3201";
		final String loadList40ftUnit = "RLOD400001";
		final String onBoard20ftUnit = "RLOD000002";

		// Platform60ft with none on board and one 40ft unit on Tp
		create60ftPlatformWithNoneOnBoardAndOne40ftUnitOnTp();

		create20ftUnitOnRailcar(railcarId1, onBoard20ftUnit, "1B3");

		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		updateWeight(onBoard20ftUnit, LIGHT_WEIGHT);
		updateWeight(loadList40ftUnit, HEAVY_WEIGHT);

		List<Long> ufvGkeys = _ufv40sGKeys;

		runSolver(ufvGkeys,_data.getTrainVisits().get(trainId).getPrimaryKey());

		verifyUnitPlanned(ufvGkeys, loadList40ftUnit, railcarId1, null);
	}



	//Platform60 with one 40 on board on the first slot and one 20 not on board
	public void testWgtthqPltf60One40OnBoardOnFirstSlotAndOne20NotOnBoard()
	{
		final String trainId ="RAS_TRAN_OUT";
		final String railcarId1 = "RC3201";
		final String onBoard40ftUnit = "RLOD000002";
		final String loadListUnit = "RLOD000003";


		create60ftPlatformWithNoneOnBoardAndOneUnitOnTp();

		create40ftUnitOnRailcar(railcarId1, onBoard40ftUnit, "1B1");


		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		updateWeight(onBoard40ftUnit, LIGHT_WEIGHT);
		updateWeight(loadListUnit, HEAVY_WEIGHT);

		List<Long> ufvGkeys = _ufv20sGKeys;

		runSolver(ufvGkeys,_data.getTrainVisits().get(trainId).getPrimaryKey());

		verifyUnitPlanned(ufvGkeys, loadListUnit, railcarId1, null);
	}

	//Platform60 with one 20 on board on the first slot and one 40 not on board
	public void testWgtthqPltf60One20OnBoardOnFirstSlotAndOne40NotOnBoard()
	{
		final String trainId ="RAS_TRAN_OUT";
		final String railcarId1 = "RC3201";
		final String loadList40ftUnit = "RLOD400001";
		final String onBoard20ftUnit = "RLOD000002";

		// Platform60ft with none on board and one 40ft unit on Tp
		create60ftPlatformWithNoneOnBoardAndOne40ftUnitOnTp();


		create20ftUnitOnRailcar(railcarId1, onBoard20ftUnit, "1B1");

		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		updateWeight(onBoard20ftUnit, LIGHT_WEIGHT);

		updateWeight(loadList40ftUnit, HEAVY_WEIGHT);

		List<Long> ufvGkeys = _ufv40sGKeys;

		runSolver(ufvGkeys,_data.getTrainVisits().get(trainId).getPrimaryKey());

		verifyUnitPlanned(ufvGkeys, loadList40ftUnit, railcarId1, null);
	}


	//Platform60 with 60ft planned with 1 20, 1 40 has to be planned on remaining capacity.
	public void testWgtthqPltf60One20PlannedOnFirstSlotAndOne40NotOnBoard()
	{
		final String trainId ="RAS_TRAN_OUT";
		final String railcarId1 = "RC3201";
		final String loadList40ftUnit = "RLOD400001";
		final String onBoard20ftUnit = "RLOD000002";


		// Platform60ft with none on board and one 40ft unit on Tp
		create60ftPlatformWithNoneOnBoardAndOne40ftUnitOnTp();

		plan20ftUnitOnRailcar(railcarId1, onBoard20ftUnit, "T002001.1", "1B1",_data.getTrainVisits().get(trainId).getCvdCv());


		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		// The planned 20 is at 40000 and the 40 is at 200000, a 5:1 split. The 40 is still
		// expected to be planned on the remaining 40 ft.
		updateWeight(onBoard20ftUnit, MIDDLE_WEIGHT);

		updateWeight(loadList40ftUnit, EXTREME_WEIGHT);

		List<Long> ufvGkeys = _ufv20sGKeys;
		ufvGkeys.addAll(_ufv40sGKeys);

		runSolver(ufvGkeys,_data.getTrainVisits().get(trainId).getPrimaryKey());

		verifyUnitPlanned(ufvGkeys, loadList40ftUnit, railcarId1, null);
	}


	//Platform60 with 60ft planned with 1 40, other 20 should be on remaining capacity
	public void testWgtthqPltf60One40PlannedAndOne20NotOnBoard()
	{
		final String trainId ="RAS_TRAN_OUT";
		final String railcarId1 = "RC3201";
		final String planned40ftUnit = "RLOD400002";
		final String loadListUnit = "RLOD000003";


		create60ftPlatformWithNoneOnBoardAndOneUnitOnTp();

		plan40ftUnitOnRailcar(railcarId1, planned40ftUnit, "T002001.1", "1B1",_data.getTrainVisits().get(trainId).getCvdCv());


		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		// Both the already planned 40 and the 20 at 200000 are expected on the car after the
		// solve. The solve must keep the planned 40 as it is.
		updateWeight(planned40ftUnit, MIDDLE_WEIGHT);

		updateWeight(loadListUnit, EXTREME_WEIGHT);

		List<Long> ufvGkeys = _ufv20sGKeys;
		ufvGkeys.addAll(_ufv40sGKeys);

		runSolver(ufvGkeys,_data.getTrainVisits().get(trainId).getPrimaryKey());

		verifyUnitPlanned(ufvGkeys, loadListUnit, railcarId1, null);
		verifyUnitPlanned(ufvGkeys, planned40ftUnit, railcarId1, null);
	}



	//Platform60 with none on board and three 20s on Tp, 1B1 and 1B3 are either both planned or both empty
	public void testWgtthqPltf60Three20NotOnBoard()
	{
		final String loadListUnit1 = "RLOD000001";
		final String loadListUnit2 = "RLOD000002";
		final String loadListUnit3 = "RLOD000003";
		final String railcarId1 = "RC3201";

		create60ftPlatformWithNoneOnBoardAndThreeUnitOnTp();


		//Penalty for WGTTHQ = 10
		updateRasPenaltyValue("WGTTHQ", "10");

		updateWeight(loadListUnit1, MIDDLE_WEIGHT);

		updateWeight(loadListUnit2, EXTREME_WEIGHT);
		updateWeight(loadListUnit3, EXTREME_WEIGHT);

		List<Long> ufvList = _ufv20sGKeys;

		runSolverFor20sAndTrainId("RAS_TRAN_OUT");

		// Only the pairing of 1B1 with 1B3 is checked. No single unit is required to be planned.
		verifyAllOrNoSlotsHavePlan(ufvList,"1B1","1B3");

	}


	/*
	 * Common utility methods for the test cases
	 */

	private void runWgtthqAndVerifyPltf60MiddleOnBoardAndOnePlannedOrOnBoard(String inRailcarId1,String inOnBoardUnitOnMiddleSlot,String inPlannedOrOnBoardUnitId,String inLoadListUnit){
		updateWeight(inOnBoardUnitOnMiddleSlot, EXTREME_WEIGHT);

		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		updateWeight(inPlannedOrOnBoardUnitId, LIGHT_WEIGHT);
		updateWeight(inLoadListUnit, HEAVY_WEIGHT);
		runSolverFor20sAndTrainId("RAS_TRAN_OUT");

		// The load list unit should not be planned
		List<Long> ufvList = _ufv20sGKeys;

		verifyUnitNotPlanned(ufvList,inLoadListUnit);

		// Lower the weight of the load list unit
		updateWeight(inPlannedOrOnBoardUnitId, LIGHT_WEIGHT);
		updateWeight(inLoadListUnit, MIDDLE_WEIGHT);

		runSolverFor20sAndTrainId("RAS_TRAN_OUT");
		verifyUnitPlanned(ufvList, inPlannedOrOnBoardUnitId, inRailcarId1, null);
		verifyUnitPlanned(ufvList, inLoadListUnit, inRailcarId1, null);
	}

	private void runWgtthqAndVerifyPltf60MiddleUnitOnBoard(String inRailcarId1,String inOnBoardUnitOnMiddleSlot,String inLoadListUnit1,String inLoadListUnit2)
	{
		// The middle unit at 200000 is five times the 40000 load list unit. The first round only
		// checks that the outer slots are planned together or left empty together.
		updateWeight(inOnBoardUnitOnMiddleSlot, EXTREME_WEIGHT);

		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		updateWeight(inLoadListUnit1, MIDDLE_WEIGHT);
		updateWeight(inLoadListUnit2, EXTREME_WEIGHT);

		runSolverFor20sAndTrainId("RAS_TRAN_OUT");
		List<Long> ufvList =_ufv20sGKeys;

		verifyAllOrNoSlotsHavePlan(_ufv20sGKeys,"1B1","1B3");

		updateWeight(inLoadListUnit1, LIGHT_WEIGHT);
		updateWeight(inLoadListUnit2, MIDDLE_WEIGHT);

		// Weights drop to 20000 and 40000 (2:1) and plans are purged before the second solve. Both
		// units are then expected on the car.
		purgeWis();
		runSolverFor20sAndTrainId("RAS_TRAN_OUT");
		verifyUnitPlanned(ufvList, inLoadListUnit1, inRailcarId1, null);
		verifyUnitPlanned(ufvList, inLoadListUnit2, inRailcarId1, null);
	}


	private void runTestWgtthqPltf40Two20s()
	{
		final String unitId1 = "RASU000001";
		final String unitId2 = "RASU000002";

		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		updateWeight(unitId1, MIDDLE_WEIGHT);
		updateWeight(unitId2, EXTREME_WEIGHT);

		// Weights are 40000 and 200000 (1:5) on a 40 ft platform. Slots 1B1 and 1B2 must be
		// planned together or left empty together.
		runSolverFor20sAndTrainId("RAS_TRAN_OUT");
		String railcarId1 = "RASRC1";

		List<Long> ufvList =_ufv20sGKeys;
		verifyAllOrNoSlotsHavePlan(ufvList,"1B1","1B2");

		// This second solve with the same weights is followed by purgeWis(), so its result is
		// never checked.
		runSolverFor20sAndTrainId("RAS_TRAN_OUT");

		purgeWis();

		updateWeight(unitId1, LIGHT_WEIGHT);
		updateWeight(unitId2, MIDDLE_WEIGHT);

		runSolverFor20sAndTrainId("RAS_TRAN_OUT");
		verifyUnitPlanned(ufvList, unitId1, "RASRC1", null);
		verifyUnitPlanned(ufvList, unitId2, "RASRC1", null);
	}


	/**
	 * The first unit is at 60000 against 20000 and is expected off. At 40000 against 20000 it is
	 * expected on. No purgeWis() runs in between.
	 */
	private void runTestWgtthqAndVerifyUnitPlanned40ftPltf(@NotNull String inUnitId1,@NotNull String inUnitId2,@NotNull String inRailcarId)
	{
		List<Long> ufvList= _ufv20sGKeys;
		//Penalty for WGTTHQ =20
		updateRasPenaltyValue("WGTTHQ", "20");

		updateWeight(inUnitId1, HEAVY_WEIGHT);
		updateWeight(inUnitId2, LIGHT_WEIGHT);

		runSolverFor20sAndTrainId("RAS_TRAN_OUT");
		verifyUnitNotPlanned(ufvList, inUnitId1);

		updateWeight(inUnitId1, MIDDLE_WEIGHT);
		updateWeight(inUnitId2, LIGHT_WEIGHT);

		runSolverFor20sAndTrainId("RAS_TRAN_OUT");
		verifyUnitPlanned(ufvList, inUnitId1, inRailcarId, null);
	}

	private void runWgtthqAndVerifyOne40PlannedOn40ftPltf(String inUnitId,String inRailcarId)
	{
		//Penalty for WGTTHQ = 20
		updateRasPenaltyValue("WGTTHQ", "20");

		updateWeight(inUnitId, HEAVY_WEIGHT);

		// Only the 40 ft unit keys are passed to the solver here.
		List<Long> ufvList = _ufv40sGKeys;

		runSolver(ufvList,_data.getTrainVisits().get("RAS_TRAN_OUT").getPrimaryKey());

		verifyUnitPlanned(ufvList, inUnitId, inRailcarId, null);
	}

	/*
	 * utility methods to create platforms
	 */
	private void create60ftPlatformNoneOnBoardAndTwoOnTp()
	{
		final String MOVES_XML = "testdata/rasdata/RasPltf60NoneOnBoardTwoOnTp.xml";
		_data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", MOVES_XML);
    	initTestData();
	}

	private void create60ftPlatformWithNoneOnBoardAndThreeUnitOnTp()
	{
		final String MOVES_XML = "testdata/rasdata/RasPltf60EmptyThree20OnTp.xml";
		_data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", MOVES_XML);
    	initTestData();
	}

	private void create60ftPlatformWithNoneOnBoardAndOneUnitOnTp()
	{
		final String MOVES_XML = "testdata/rasdata/RasPltf60EmptyOneOnTp.xml";
		_data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", MOVES_XML);
    	initTestData();
	}

	private void create60ftPlatformWithNoneOnBoardAndOne40ftUnitOnTp()
	{
		final String MOVES_XML = "testdata/rasdata/RasPltf60EmptyOne40ftOnTp.xml";
		_data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", MOVES_XML);
    	initTestData();
	}

	private void create60ftPlatformWithOne20AndOne40OnTp()
	{
		final String MOVES_XML = "testdata/rasdata/RasPltf60One20One40.xml";
		_data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", MOVES_XML);
    	initTestData();
	}

	private static final Logger LOGGER = Logger.getLogger(RasWgtthqSaTestSuite.class);

}
