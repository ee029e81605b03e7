package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Each test changes work instruction related entities in short Hibernate sessions. It then polls
 * WORK_INSTRUCTION_STATUS for the record that should follow from those changes. Every test returns
 * early, and so passes, when ECI is not enabled.
 */
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {



	private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);

	private BasicVesselTwinLoadJobTestData _dataVslLoad;

	/**
	 * This field is set by the tests that inspect a single carry work instruction and is used in
	 * their status queries.
	 */
	private Serializable _wiGkey;


	/**
	 * Test invokes vessel visit load work instruction related methods and checks whether the work instruction status
	 * record of the unit's WI follows the stow factor updates
	 */
	public void testLoadAndStowFactorForAllTheRelatedEntitiesUpdates() throws BizViolation, InterruptedException {


		if (isTestSkippedBecauseEciNotEnabled()) return;

		// Reuse the twin-load data if this instance already holds it, otherwise fetch it.
		if (_dataVslLoad == null) {
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		}

		//Step-1 Start with a clean slate
		resetDataForVslLoad();

		List queryForList = findWiRecords(_dataVslLoad.getCarryWi1Gkey());
		assertFalse("queryForList1 is empty", queryForList.isEmpty());

		// Rows come back as maps keyed by column name, and only the first row is checked.
		Map wiRecResultMap = (Map) queryForList.get(0);
		String moveStageResult = (String) wiRecResultMap.get("move_stage");
		assertNotNull(moveStageResult);
		assertEquals(WiMoveStageEnum.FETCH_UNDERWAY.getName(), moveStageResult);

		queryForList = findWiRecords(_dataVslLoad.getCarryWi2Gkey());
		assertNotNull(queryForList);
		wiRecResultMap = (Map) queryForList.get(0);
		// In the twin load the second work instruction names unit 1 as its logical predecessor.
		assertEquals(_dataVslLoad.getUnit1Id(), (String) wiRecResultMap.get("logical_predecessor"));


		startHibernateAtYard1111();

		Entity wi = (Entity) _hibernateApi.get(WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey());
		wi.setFieldValue(MovesField.WI_IS_STRICT_LOAD, Boolean.FALSE);

		// Closing the session here commits the strict-load change on its own, before the hazard
		// and stow factor edits are made in a fresh session.
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey());

		_wiGkey = workInstruction.getWiGkey();

		UnitFacilityVisit ufv = workInstruction.getWiUfv();
		GoodsBase unitGoods = ufv.getUfvUnit().getUnitGoods();

		//Update the goods with hazards
		unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, true);

		final Unit ufvUnit = ufv.getUfvUnit();

		assertNotNull(ufvUnit);
		final Equipment primaryEq = ufvUnit.getPrimaryEq();
		assertNotNull(primaryEq);
		final String eqId = primaryEq.getEqIdFull();
		ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "StowFactor");

		WorkAssignment workAssignment = WorkAssignment.create(_dataVslLoad.getCarryChe(), WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_DELIVER);
		workInstruction.updateWiItvWorkAssignment(workAssignment);
		endHibernate();

		// This polls until a matching row appears or the 90000 limit passes.
		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_STOW_FACTOR = '%s'", _wiGkey, eqId), 90000);

		startHibernateAtYard1111();
		workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey());
		ufv = workInstruction.getWiUfv();
		unitGoods = ufv.getUfvUnit().getUnitGoods();

		//Update the goods WITHOUT hazards
		unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, false);
		final String newStowFactor = "newStowFactor1";
		ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "newStowFactor1");

		endHibernate();
		// After hazards are cleared, the status row is expected to carry the new stow factor
		// value.
		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_STOW_FACTOR = '%s'", _wiGkey, newStowFactor), 90000);

	}



	public void testAutoDbWIStatusTableIsUpdatedDuringTwinLoad() throws BizViolation {
		if(isTestSkippedBecauseEciNotEnabled()) return;

		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		assertNotNull(testData);

		startHibernateAtYard1111();
		BaseCntrMoveTestData.purgeMovesAndHistory();
		testData.initYardAndChes();
		testData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		// Dispatch and both ASC moves run in one session so both twins reach fetch together before
		// their positions are checked.
		testData.dispatchTwinnedCarryWi();
		testData.performAscMove(testData.getUyv1(), testData.getFetchChe1());
		testData.performAscMove(testData.getUyv2(), testData.getFetchChe2());

		endHibernate();


		//confirm position bins are set at fetch
		startHibernateAtYard1111();
		LocPosition originPos1 = testData.getCarryWi1().getWiToPosition();
		assertNotNull("Wi1 to position is null", originPos1);
		assertNotNull("pos bin is null for Wi 1", originPos1.getPosBin());

		LocPosition originPos2 = testData.getCarryWi2().getWiToPosition();
		assertNotNull("Wi2 to position is null", originPos2);
		assertNotNull("pos bin is null for Wi 2", originPos2.getPosBin());

		endHibernate();


		// With the position bins set at fetch, each unit must already have exactly one status row
		// with a relative position on the carrier.
		String sqlStmtForWi = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and RELATIVE_POS_ON_CARRIER is not null";

		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit1Id()));
		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit2Id()));


		//clear position bins
		LocPosition afterPos1;
		LocPosition afterPos2;

		startHibernateAtYard1111();
		afterPos1 = testData.getCarryWi1().getWiToPosition();
		assertNotNull("Wi1 to position is null", afterPos1);
		afterPos1.setPosBin(null);

		afterPos2 = testData.getCarryWi2().getWiToPosition();
		assertNotNull("Wi2 to position is null", afterPos2);
		afterPos2.setPosBin(null);

		endHibernate();



		//TEST THAT POSITION ON CARRIER IS SET
		startHibernateAtYard1111();
		// Touching the estimated move time is the change that should regenerate the status rows
		// after the bins were cleared. The expected values below must then come without the
		// position bins.
		testData.getCarryWi1().setEstimatedMoveTime(ArgoUtils.timeNow());
		testData.getCarryWi2().setEstimatedMoveTime(ArgoUtils.timeNow());

		endHibernate();

		// Test That the Relative Position on Carrier is set properly on each WI for the unit
		sqlStmtForWi = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and RELATIVE_POS_ON_CARRIER = '%s'";
		// Each twin gets its own relative position: unit 1 is expected as "C.L" and unit 2 as
		// "C.H". Exactly one row per container is allowed, so a leftover row from the earlier
		// fetch would fail this.
		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit1Id(), "C.L"));
		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit2Id(), "C.H"));


	}

	/** Tests that a move completion does not leave a second WorkInstructionStatus record for the work instruction
	 */
	public void testAutoDbWIStatusTableIsUnchangedDuringMoveCompletion() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled())
			return;

		startHibernateWithUser(getEciUserContext());

		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		String wiSqlTemplate = "select * from work_instruction_status where RELATIVE_POS_ON_CARRIER = '%s' and CONTAINER_QC_LOC_TYPE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
		String wiSqlStatement = String.format(wiSqlTemplate, "C.C", "VESSEL", "AGV");
		// Before completion exactly one row must match the discharge onto AGV: "C.C", from VESSEL
		// to AGV.
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		endHibernate();

		String wiSqlTemplate2 = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and RELATIVE_POS_ON_CARRIER = '%s' and CONTAINER_QC_LOC_TYPE = '%s' and  CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
		String wiSqlStatement2 = String.format(wiSqlTemplate2, wiGkey, "C.C", "VESSEL", "AGV");
		// The query is narrowed to this work instruction reference. Completing the move must leave
		// exactly one matching row, so a second status record fails the test.
		assertSqlProducesExactlyOneRecord(wiSqlStatement2);
	}

	/**
	 * This tests verifies that changing the InboundCv for a UFV does not have effect on the ORIGIN_CARRIER_SLOT of the WI
	 */
	public void testAutoDbWIStatusTableIsUnchangedForWrongIbCarrier() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled())
			return;

		startHibernateWithUser(getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		String originCarrierSlotAtStart = testData.getOriginPositionEcsFormat();
		endHibernate();

		// The gkey is rendered with String.valueOf and compared as a quoted string here.
		String wiSqlTemplate = "select * from work_instruction_status where CONTAINER_WI_REF = '%s'";
		String wiSqlStatement = String.format(wiSqlTemplate, String.valueOf(wiGkey));
		List result = getAutoDbEciTestMethods().awaitNonEmptyResult(wiSqlStatement, 90000);
		int resultSize = result.size();
		//assert that a single record exists for the test data
		assertEquals(1, resultSize);

		Map resultEntry = (Map) result.get(0);
		String originCarrierSlot = (String) resultEntry.get("ORIGIN_CARRIER_SLOT");
		//Assert that the OriginCarrierSlot of the WI output is the same as the OriginCarrierSlot of the UFV
		assertEquals(originCarrierSlotAtStart, originCarrierSlot);

		startHibernateAtYard1111();
		//Move the unit's inbound carrier to the generic truck visit
		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
		LocPosition truckPosition = LocPosition.createTruckPosition(truckVisit, null, null);
		testData.getUfv().updateActualIbCv(truckVisit);
		testData.getUfv().updateArrivePosition(truckPosition);
		// The flush writes the inbound carrier and arrival position changes before the session
		// ends.
		HibernateApi.getInstance().flush();
		endHibernate();

		//query again with the initial statement
		wiSqlTemplate = "select * from work_instruction_status where CONTAINER_WI_REF = '%s'";
		wiSqlStatement = String.format(wiSqlTemplate, String.valueOf(wiGkey));
		//result set is expected to have one row only
		result = getAutoDbEciTestMethods().awaitNonEmptyResult(wiSqlStatement, 90000);
		resultSize = result.size();
		assertEquals(1, resultSize);

		resultEntry = (Map) result.get(0);
		String originCarrierSlotAtEnd = (String) resultEntry.get("ORIGIN_CARRIER_SLOT");
		LOGGER.warn("Original OriginCarrierSlot: " + originCarrierSlotAtStart + ". Final OriginCarrierSlot: " + originCarrierSlotAtEnd);
		//assert that the OriginCarrierSlot is left unchanged
		assertEquals(originCarrierSlotAtStart, originCarrierSlotAtEnd);

	}

	public void testOrientationOnCarrier() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		dataSet();
		updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);


		startHibernateAtYard1111();

		WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
		_wiGkey = wi1.getWiGkey();
		wi1.updateWiIsTandemWithNext(false);

		UnitFacilityVisit ufv = wi1.getWiUfv();
		assertNotNull("unit facility visit is null", ufv);
		CarrierVisit cv = ufv.getUfvActualObCv();
		assertNotNull("carrier visit is null", cv);
		String doorDirectionW1 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1, cv);
		assertNotNull("orientation is null", doorDirectionW1);

		endHibernate();

		List<?> queryForList = findWiRecords(_wiGkey);

		assertNotNull("queryForList is null", queryForList);
		assertFalse("queryForList is not empty", queryForList.isEmpty());

		Map<?, ?> wiRecResultMap = (Map) queryForList.get(0);
		String originCarrierSlot = (String) wiRecResultMap.get("origin_carrier_slot");
		// A load starts in the yard, so no origin carrier slot is expected, only a destination
		// slot on the vessel.
		assertNull("origin_carrier_slot is not null", originCarrierSlot);

		String destinationCarrierSlot = (String) wiRecResultMap.get("destination_carrier_slot");
		assertNotNull("destination carrier slot is null", destinationCarrierSlot);
		String actualDestination = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData().getAutoDbPos1Destination();
		assertNotNull("actual destination carrier slot is null", actualDestination);
		assertEquals("destination carrier slot is not correct", actualDestination, destinationCarrierSlot);

		startHibernateAtYard1111();

		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
		assertNotNull("vvd is null", vvd);
		// The vessel visit is reclassified as a barge in the same session that reverses its
		// berthing.
		vvd.setFieldValue(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.BARGE);
		VesselVisitBerthing vvb = vvd.getLastBerthing();
		assertNotNull("vvb is null", vvb);

		String vvbBollardAft = vvb.getBrthgAbsBollardAft();
		String vvbBollardFwd = vvb.getBrthgAbsBollardFore();

		// Swapping the aft and fore bollards reverses the berthing orientation. The door direction
		// computed afterwards is therefore expected to differ from the one found before.
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, vvbBollardFwd);
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, vvbBollardAft);

		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction wi2 = _dataVslLoad.getCarryWi1();

		wi1.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

		String doorDirectionW2 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi2, cv);
		assertNotNull("orientation is null", doorDirectionW2);

		endHibernate();

		assertNotSame(String.format("since the ship reversed the values(%s,%s) should be different", doorDirectionW1, doorDirectionW2), doorDirectionW1, doorDirectionW2);

	}

	public void testOrientationOnCarrierForTankContainer() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		dataSet();
		updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);

		startHibernateAtYard1111();

		WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
		_wiGkey = wi1.getWiGkey();
		wi1.updateWiIsTandemWithNext(false);
		// The work instruction door direction is the input under test. AFT here is expected to
		// show as HIGHBOLLARD, FWD as LOWBOLLARD, and UNKNOWN or ANY as NA.
		wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);

		//set the unit to be a TD equipment
		UnitFacilityVisit ufv = wi1.getWiUfv();
		// The "T20" type is put in the TD iso group so the primary equipment is treated as a tank
		// container for the door direction rules.
		EquipType equipType = EquipType.findOrCreateEquipType("T20");
		equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
		Equipment equipment = ufv.getUfvUnit().getPrimaryEq();
		equipment.setFieldValue(ArgoRefField.EQ_EQUIP_TYPE, equipType);

		//set a current DoorDirection on the unit
		ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);

		assertNotNull("unit facility visit is null", ufv);
		CarrierVisit cv = ufv.getUfvActualObCv();
		assertNotNull("carrier visit is null", cv);
		endHibernate();


		// The container id is fixed and has to match the unit of carry WI 1 in the twin-load data.
		String query = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "HIGHBOLLARD");

		getAutoDbEciTestMethods().assertNonEmptyResult(query, 90000);

		//Let's take the DoorDirection out of the Work Instruction
		startHibernateAtYard1111();
		wi1 = _dataVslLoad.getCarryWi1();
		wi1.updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);
		endHibernate();

		//Door direction on carrier is expected as NA
		query = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "NA");
		getAutoDbEciTestMethods().assertNonEmptyResult(query, 90000);

		//Put a DoorDirection on the WI
		startHibernateAtYard1111();
		wi1 = _dataVslLoad.getCarryWi1();
		wi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		endHibernate();

		//Door direction on carrier is expected as LOWBOLLARD
		query = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "LOWBOLLARD");
		getAutoDbEciTestMethods().assertNonEmptyResult(query, 90000);


		startHibernateAtYard1111();
		wi1 = _dataVslLoad.getCarryWi1();
		wi1.updateWiDoorDirection(DoorDirectionEnum.ANY);
		endHibernate();

		//Door direction on carrier is expected as NA
		query = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "NA");
		getAutoDbEciTestMethods().assertNonEmptyResult(query, 90000);


	}

	/**Checks that the high bollard forward indicator can be resolved from the last berthing of the vessel visit
	 */
	public void testWhenVvbSetToYard()  throws BizViolation{

		if (isTestSkippedBecauseEciNotEnabled()) return;

		if (_dataVslLoad == null) {
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		}
		dataSet();

		startHibernateAtYard1111();
		CarrierVisit cv = _dataVslLoad.getCarryWi1().getWiUfv().getUfvActualObCv();
		assertNotNull("cv is null", cv);
		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
		assertNotNull("vvd is null", vvd);
		VesselVisitBerthing vvb = vvd.getLastBerthing();
		assertNotNull("vvb is null", vvb);
		// Only checks that an indicator can be resolved at all, not its value.
		Boolean result = getControlManager().getHighBollardForwardIndicator(vvb);
		assertNotNull("result is null", result);
		endHibernate();

	}
}
