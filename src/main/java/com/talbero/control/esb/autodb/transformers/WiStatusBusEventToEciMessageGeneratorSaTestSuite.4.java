package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Checks that WI changes reach the AutoDb tables WORK_INSTRUCTION_STATUS, ASC_ORDERS and
 * AGV_ORDERS, or, for inactive or completed WIs, that they don't.
 */
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {

	private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);

	/**
	 * Reassigned at the start of each test that uses it, so no state carries over between tests.
	 */
	private BasicVesselTwinDschJobTestData _dataVslDsch;

	/**
	 * Setup
	 * 	- Vsl Twin disc job on SA-style che
	 * Test Steps
	 *  - Transition WI (inactive) to next move stage
	 *  - Verify no WI status event
	 */
	public void testInactiveWi() throws BizViolation, InterruptedException {
		// When ECI is not enabled the test returns at once and passes without checking anything.
		if (isTestSkippedBecauseEciNotEnabled()) return;
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// false matches the inactive setup described above; testDiscActiveWqAndFetchUnderwayWi
		// passes true.
		resetDataForVslDisc(false, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);

		String sqlFetchUnderwayWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "FETCH_UNDERWAY");
		assertSqlProducesExactlyOneRecord(sqlFetchUnderwayWisForWiRef);

		startHibernateAtYard1111();
		WorkInstruction wi = _dataVslDsch.getCarryWi1();
		wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		endHibernate();

		String sqlPlannedWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "PLANNED");
		// No PLANNED row is the pass condition. The FETCH_UNDERWAY row checked above shows status
		// rows are written for this WI, so an empty result here means the transition was ignored.
		getAutoDbEciTestMethods().assertEmptyResult(sqlPlannedWisForWiRef, 90000L);
	}

	/**
	 * Setup
	 * 	- Vsl Twin disc job on SA-style che with an inactive WQ
	 * Test Steps
	 *  - Transition WI to next move stages
	 *  - Verify a WI status event for each move stage
	 */
	public void testInactiveWqButWorkingWi() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		resetDataForVslDisc(false, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);

		String sqlFetchUnderwayWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "FETCH_UNDERWAY");
		assertSqlProducesExactlyOneRecord(sqlFetchUnderwayWisForWiRef);

		startHibernateAtYard1111();
		WorkInstruction wi = _dataVslDsch.getCarryWi1();
		// Each stage change is committed in its own session and checked before the next one, so
		// every move stage must produce its own status row.
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();

		String sqlUpdatedWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "CARRY_READY");
		assertSqlProducesExactlyOneRecord(sqlUpdatedWisForWiRef);

		startHibernateAtYard1111();
		WorkInstruction wi1 = _dataVslDsch.getCarryWi1();
		wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		endHibernate();

		String sqlUpdatedWisForWiRef1 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "CARRY_UNDERWAY");
		assertSqlProducesExactlyOneRecord(sqlUpdatedWisForWiRef1);
	}

	/**
	 * Setup
	 * 	- Vsl Twin disc job on SA-style che
	 * Test Steps
	 *  - Verify a WI status event with correct field values are generated
	 */
	public void testDiscActiveWqAndFetchUnderwayWi() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		resetDataForVslDisc(true, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);

		startHibernateAtYard1111();
		WorkInstruction wi = _dataVslDsch.getCarryWi1();
		UnitFacilityVisit ufv = wi.getWiUfv();
		LocPosition locPosition = ufv.getUfvArrivePosition();
		assertNotNull("ufv position is null", locPosition);

		ValueObject posVao = new ValueObject("");
		posVao.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, locPosition);
		// The expected origin slot comes from the adapter's own transform, so the query follows
		// its position format rather than a fixed string.
		String pwi = (String) EciExtensionUtils.transformN4ToEci(getAutoDbEciAdapterId(), InventoryBizMetafield.WI_FROM_POS_SLOT, posVao);
		assertNotNull("transformN4ToEci failed", pwi);
		endHibernate();

		// A discharge in FETCH_UNDERWAY is expected to have no destination slot and the fetch CHE
		// as point of work.
		String sqlGetWisForRefOriginPowNoDest = String.format(
				"select * from WORK_INSTRUCTION_STATUS where container_wi_ref = '%s' and origin_carrier_slot = '%s' and destination_carrier_slot is null and point_of_work = '%s'",
				_dataVslDsch.getCarryWi1Gkey(), pwi, _dataVslDsch.getFetchChe1Name());

		assertSqlProducesExactlyOneRecord(sqlGetWisForRefOriginPowNoDest);
	}

	/**
	 * Verify WI position changes for twin AGV moves. for each WI update, verify that the update has been propagated in ECI.
	 * 1) dispatch AGV move - no verification
	 * 2) create ASC WorkAssignment, based on the AGV move's TP
	 * 3) verify that the AGV and ASC move records have been inserted into ECI - assertions on newly entered records
	 * 4) update ASC WI location, move stage and door direction - assertions on AutoDb
	 * 5) update the AGV WorkInstruction location/move stage - assertions on AGV_ORDERS
	 * 6) complete the first AGV WI - assertions on AGV_ORDERS
	 */
	public void testWiPositionChangesForTwinMoves() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		BasicInterBlockTwinJobTestData data = resetSetup();
		LogUtils.forceLogAtInfo(LOGGER, "dispatch AGV move");
		startHibernateWithUser(getEciUserContext());
		WorkAssignment agvWa = data.dispatchTwinnedCarryWi();
		// Both the AGV and ASC assignments are set to SENDING before commit;
		// waitAndAssertForAutoDbData then expects rows for both WIs.
		agvWa.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "assert that the ASC WI move to position represents a TP");
		startHibernateWithUser(getEciUserContext());
		// The ASC WI's to-position must be a TP, which ties the ASC move to the AGV move
		// dispatched above.
		WorkInstruction wiForAsc = data.getUyv1().getNextWorkInstruction();
		assertNotNull("wiForAsc is null", wiForAsc);
		LocPosition wiToPosition = wiForAsc.getWiToPosition();
		assertNotNull("wiToPosition is null", wiToPosition);
		ControlTestUtils.assertPosIsTp(wiToPosition);
		Serializable wiGkeyForAsc = wiForAsc.getWiGkey();
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "dispatch ASC move");
		startHibernateWithUser(getEciUserContext());
		WorkAssignment ascWa = ControlTestUtils.findOrCreateWorkAssignment(data.getFetchChe1(), wiForAsc);
		ascWa.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS and ASC_ORDERS entries in AutoDb database");
		waitAndAssertForAutoDbData(data.getCarryWi1Gkey(), wiGkeyForAsc);

		// Change the doorDirection in the ASC_ORDERS to "unknown".
		EcsDbDatabaseHelper autodbDatabaseHelper = getAutoDbEciTestMethods().getDatabaseHelper();
		// Set the door direction to UNKNOWN directly in AutoDb, so the HIGHROW check below can
		// pass only if the WI update rewrites ASC_ORDERS.
		String sqlUpdateASCContainerCheForunkown = String.format("update ASC_ORDERS set DOOR_DIRECTION_IN_YARD ='%s' where CONTAINER_WI_REF = '%s'",
				"UNKNOWN", wiGkeyForAsc);
		autodbDatabaseHelper.execute(sqlUpdateASCContainerCheForunkown);

		LogUtils.forceLogAtInfo(LOGGER, "update ASC WI to force an update of ASC_ORDERS");
		startHibernateWithUser(getEciUserContext());
		WorkInstruction ascWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiGkeyForAsc);
		assertNotNull("ascWi is null", ascWi);
		LocPosition ascWiLocPosition = ascWi.getWiPosition();
		assertNotNull("ASC WI position is null", ascWiLocPosition);
		// This is the actual change and will update autodb tables
		String newDestination = "YARD.01ASC.1.008.1";
		EciPosition newEciPosition = new EciPosition((UserContext) Preconditions.checkNotNull(ContextHelper.getThreadUserContext()), newDestination, EquipBasicLengthEnum.BASIC20, null, null);
		assertNotNull("could not convert new position into LocPosition", newEciPosition);
		LocPosition newLocPosition = newEciPosition.getLocPosition();
		// Checks that the new position differs from the current one, so the update is a real
		// change.
		assertFalse("the new position is same with wi's location", ascWiLocPosition.equals(newLocPosition));
		ascWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		LocPosition ascLocPosition = convertToLocPosition(Preconditions.checkNotNull(newEciPosition.getFormattedPosition()));
		// Checks that the position update is a real change.
		assertTrue("work instruction location is same with new location", !ascWi.getWiPosition().equals(ascLocPosition));
		ascWi.updateWiPosition(ascLocPosition);
		Calendar calendar = Calendar.getInstance();
		Date estMoveTimeAsc = calendar.getTime();
		ascWi.setEstimatedMoveTime(estMoveTimeAsc);
		ascWi.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		ascWi.updateWiDoorDirection(DoorDirectionEnum.FWD);

		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "wait for ASC_ORDERS update to reflect new move stage");
		String sqlCarryUnderwayWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", wiGkeyForAsc, "CARRY_UNDERWAY");
		assertSqlProducesExactlyOneRecord(sqlCarryUnderwayWisForWiRef);

		LogUtils.forceLogAtInfo(LOGGER, "wait for ASC_ORDERS update to reflect new door direction");
		// The WI and unit were set to FWD above; the test expects FWD to appear in ASC_ORDERS as
		// HIGHROW.
		String sqlHighrowDoorAscOrdersForWiRef = String.format("select * from ASC_ORDERS where CONTAINER_WI_REF = '%s' and DOOR_DIRECTION_IN_YARD = '%s'", wiGkeyForAsc.toString(), "HIGHROW");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlHighrowDoorAscOrdersForWiRef, 90000L);

		// Verify that ASC_ORDERS.LOC_TO is what we expect
		LogUtils.forceLogAtInfo(LOGGER, "wait for ASC_ORDERS record to reflect planned destination ");
		startHibernateWithUser(getEciUserContext());
		ValueObject toPosVao = new ValueObject("");
		// The expected LOC_TO comes from the planned to-position, not the current position set
		// above. The CHE kind and basic length are given because the transform takes them as
		// input.
		toPosVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, ascWi.getWiToPosition());
		toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
		toPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		String autodbToTz = (String) EciExtensionUtils.transformN4ToEci(getAutoDbEciAdapterId(), InventoryBizMetafield.WI_TO_POS_SLOT, toPosVao);

		endHibernate();
		assertNotNull("autodbToTz is null", autodbToTz);
		assertAscOrdersRecordLocation(wiGkeyForAsc.toString(), autodbToTz);

		LogUtils.forceLogAtInfo(LOGGER, "update AGV WI to force an update of AGV_ORDERS");
		startHibernateWithUser(getEciUserContext());
		WorkInstruction agvWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, data.getCarryWi1Gkey());
		LocPosition agvWiPosition = agvWi.getWiPosition();
		assertNotNull("AGV WI position is null", agvWiPosition);
		assertFalse(newLocPosition.equals(agvWiPosition));
		agvWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		agvWi.getWiItvWorkAssignment().setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);

		LocPosition agvLocPosition = convertToLocPosition("YARD.01ASC.1.008.1");
		agvWi.updateWiPosition(agvLocPosition);
		// The calendar is never changed after getInstance, so this is the same instant as the ASC
		// estimated move time.
		Date estMoveTimeAgv = calendar.getTime();
		agvWi.setEstimatedMoveTime(estMoveTimeAgv);
		agvWi.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS record to reflect planned destination");
		// Verify that AGV_ORDERS.LOC_TO is what we expect
		ValueObject toPosVaoAfter = new ValueObject("");
		// The AGV LOC_TO is expected to match the ASC WI's planned to-position, transformed as for
		// an ASC with a 20-foot unit.
		toPosVaoAfter.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, ascWi.getWiToPosition());
		toPosVaoAfter.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
		toPosVaoAfter.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		String autodbUpdatedToTz = (String) EciExtensionUtils.transformN4ToEci(getAutoDbEciAdapterId(), InventoryBizMetafield.WI_TO_POS_SLOT, toPosVaoAfter);

		assertNotNull(autodbUpdatedToTz);
		assertAgvOrdersRecordLocation(data.getCarryWi1Gkey().toString(), autodbUpdatedToTz, true);
		// Reset both destination doors to UNKNOWN so that a HIGHROW value found by the final query
		// can only come from the COMPLETE update, which must not happen.
		String sqlInitDestDoor = String.format("update AGV_ORDERS set DEST_DOOR_1 = '%1$s', DEST_DOOR_2 = '%1$s' where CONTAINER_ID_1 = '%2$s' and CONTAINER_ID_2 = '%2$s'",
				"UNKNOWN", data.getCarryWi1Gkey());
		autodbDatabaseHelper.execute(sqlInitDestDoor);

		LogUtils.forceLogAtInfo(LOGGER, "verify that completed WIs don't update the database");
		// Update the AGV WI to complete, and verify that the ECI WI position does not get updated
		startHibernateWithUser(getEciUserContext());
		WorkInstruction agvWi1 = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, data.getCarryWi1Gkey());
		agvWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		LocPosition agvLocPosition1 = convertToLocPosition("YARD.01ASC.1.003.1");
		agvWi1.updateWiPosition(agvLocPosition1);
		endHibernate();

		// The record must still hold the YARD.01ASC.1.007.1 location, not the 003 slot just set,
		// because a completed WI must not update AGV_ORDERS.
		assertAgvOrdersRecordLocation(data.getCarryWi1Gkey().toString(), "YARD.01ASC.1.007.1", true);

		String sqlAgvOrdersForTwinDoorDirectionHighrow = String.format(
				"select * from AGV_ORDERS where CONTAINER_WI_REF_1 = '%s' and CONTAINER_WI_REF_2 = '%s' and dest_door_1 = '%3$s' and dest_door_2 = '%3$s'",
				data.getCarryWi1Gkey(), data.getCarryWi2Gkey(), "HIGHROW");

		LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS record to reflect twin door direction updates");
		// Absence can be shown only by waiting, so this passes only after the whole 90000L wait
		// finds no HIGHROW row.
		getAutoDbEciTestMethods().assertEmptyResult(sqlAgvOrdersForTwinDoorDirectionHighrow, 90000L);
	}

	/**
	 * Setup
	 * 	- job on SA-style che
	 * Test Steps
	 *  - Verify a WI status event with correct ECI and AutoDb locationType field values are generated
	 */
	public void testWiLocTypeAndNextLocType() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) return;

		// Create vessel discharge onto AGV data
		startHibernateWithUser(getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		String wiSqlTemplate = "select * from work_instruction_status where container_wi_ref = '%s' and container_qc_loc_type = '%s' and container_next_qc_loc_type = '%s'";
		// Baseline before the move: discharge from the vessel onto an AGV.
		assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, wiGkey, "VESSEL", "AGV"));

		startHibernateWithUser(getEciUserContext());

		// Update the AGV WI position to be on the apron
		Yard threadYard = ContextHelper.getThreadYard();
		assertNotNull(threadYard);
		// APRN is expected to show as APRON in the next location type.
		LocPosition pos = LocPosition.createYardPosition(threadYard, "APRN", null, testData.getUfv().getBasicLength(), true);

		WorkInstruction wi = testData.getCarryWi();
		wi.setFieldValue(MovesField.WI_POSITION, pos);
		endHibernate();

		assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, wiGkey, "VESSEL", "APRON"));

	}

	public void testMultiLiftForQuad() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) return;

		List<WorkInstruction> wiList = setupVeselTestData();
		startHibernateAtYard1111();

		// The quad case needs exactly four WIs, read in list order below.
		assertTrue("Unexpected # of Wis", wiList.size() == 4);
		Serializable wi1Gkey = wiList.get(0).getWiGkey();
		Serializable wi2Gkey = wiList.get(1).getWiGkey();
		Serializable wi3Gkey = wiList.get(2).getWiGkey();
		Serializable wi4Gkey = wiList.get(3).getWiGkey();

		startHibernateAtYard1111();
		// Lift refs 1 to 4 with NEXT/PREV pairs make two twinned pairs. The boolean flags differ
		// only on the first and last WI.
		updateWorkInstructionForLiftRef(wi1Gkey, 1.0d, 1, TwinWithEnum.NEXT, true, false, true, WiMoveStageEnum.CARRY_UNDERWAY);
		updateWorkInstructionForLiftRef(wi2Gkey, 2.0d, 2, TwinWithEnum.PREV, true, true, true, WiMoveStageEnum.CARRY_UNDERWAY);
		updateWorkInstructionForLiftRef(wi3Gkey, 3.0d, 3, TwinWithEnum.NEXT, true, true, true, WiMoveStageEnum.CARRY_UNDERWAY);
		updateWorkInstructionForLiftRef(wi4Gkey, 4.0d, 4, TwinWithEnum.PREV, false, true, true, WiMoveStageEnum.CARRY_UNDERWAY);
		endHibernate();

		assertAutoDbData("CARRY_UNDERWAY", wi1Gkey, wi2Gkey, wi3Gkey, wi4Gkey);

		startHibernateAtYard1111();
		// Re-setting WI_UYV to the UYV it already has, then saving and flushing, produces an
		// update without changing data. The same four gkeys are expected, since wi5 is wi1.
		WorkInstruction wi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		Yard threadYard = ContextHelper.getThreadYard();
		assertNotNull("threadYard is null", threadYard);
		UnitYardVisit uyv5 = wi5.getWiUyv();
		wi5.setFieldValue(MovesField.WI_UYV, uyv5.getUyvGkey());
		_hibernateApi.save(wi5);
		_hibernateApi.flush();
		endHibernate();

		assertAutoDbData("CARRY_UNDERWAY", wi1Gkey, wi5.getWiGkey(), wi3Gkey, wi4Gkey);
	}

}
