package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Routing;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Tests for the work instruction status records written to the ECI autodb tables.
 */
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {

	private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);

	/**
	 * Bollard offsets for the portside berthing in the door direction test.
	 */
	private static final Long FORE_BOLLARD_OFFSET_PORTSIDE = -25L;
	private static final Long AFT_BOLLARD_OFFSET_PORTSIDE = 53L;

	private WorkQueue _dischWq;
	private LocPosition _vesselPosition;
	private UnitYardVisit _uyv;
	private VesselVisitDetails _vvd;
	private BasicVesselTwinDschJobTestData _dataVslDsch;
	/**
	 * Set from the carry WI of the suspend-state test data.
	 */
	private Serializable _wiGkey;


	/**
	 * The stow factor is expected as POL/ISO/freight kind, e.g. "OAK/2200/MTY", with "/R" appended
	 * when the unit requires power and "/O" when it is out of gauge; while the unit is hazardous
	 * the expected value is the plain "06UH000001" instead.
	 */
	public void fixMetestContainerStowFactor() throws BizViolation {
		// Start a transaction at YARD1111.
		startHibernateAtYard1111();
		//Begin with no containers or WI defined
		purgeUnitAndWI();
		endHibernate();

		startHibernateAtYard1111();
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
		UnitFacilityVisit ufv = createUnitFacilityVisit("06UH000001", "2200");
		assertNull(ufv.getUfvStowFactor());

		Long ufvgkey = ufv.getUfvGkey();

		Unit unit = ufv.getUfvUnit();
		assertNotNull("unit is null", unit);
		String unitId = unit.getUnitId();
		unit.updateFreightKind(FreightKindEnum.MTY);
		HibernateApi.getInstance().save(ufv);

		RoutingPoint pol = RoutingPoint.findOrCreateRoutingPoint("OAK", "USOAK");

		Routing unit1Rtg = Routing.createEmptyRouting();
		unit1Rtg.setRtgPOL(pol);
		unit1Rtg.setRtgPOD1(pol);
		unit.setUnitRouting(unit1Rtg);

		_hibernateApi.update(unit);

		String wqName = "wq";
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);
		// The queue is marked WORKING in the QC queue status table before the load WI is created
		// on it.
		insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");

		// Create and save a load work instruction.
		WorkInstruction wi = createTestWorkInstruction(
				wq, ufv, WiMoveKindEnum.VeslLoad, true);
		assertNotNull("wi is null", wi);
		Serializable wiGkey = wi.getWiGkey();

		GoodsBase unitGoods = unit.ensureGoods();
		Hazards unitHazards = unitGoods.getGdsHazards();
		// A hazards entity is created and attached only when the goods have none, so the hazardous
		// flag below is never set on goods without one.
		if (unitHazards == null) {
			Hazards unitHazards2 = Hazards.createHazardsEntity();
			unitHazards2.attachHazardToEntity("GoodsBase", unitGoods.getGdsGkey());
			unitGoods.setFieldValue(UnitField.GDS_HAZARDS, unitHazards2);
		}

		unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.TRUE);
		Serializable unitGoodsGkey = unitGoods.getGdsGkey();
		_hibernateApi.save(unitGoods);

		// Update the work instruction move stage.
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);

		// Commit the current transaction.
		endHibernate();

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		// Wait for the WORK_INSTRUCTION_STATUS record with the expected CONTAINER_STOW_FACTOR
		String sql =
				"select CONTAINER_STOW_FACTOR from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' and CONTAINER_STOW_FACTOR = '%s' ";
		List<?> wisList =
				autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "06UH000001"), 90000L);

		assertTrue("wisList is empty",!wisList.isEmpty());
		assertNotNull("wisList.get(0) is null", wisList.get(0));

		// Check the NULL_UNIT_STOW_FACTOR_ENCOUNTERED service event for the hazardous unit.
		assertServiceEventExists(EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED, unitId, 0);

		startHibernateAtYard1111();
		// The goods are loaded again by gkey because the instance from the earlier transaction
		// belongs to a session that has already ended.
		GoodsBase unitGoods2 = (GoodsBase) _hibernateApi.load(GoodsBase.class, unitGoodsGkey);
		unitGoods2.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.FALSE);
		_hibernateApi.save(unitGoods2);

		// Verify that the UFV stow factor is still not defined.
		assertNull(ufv.getUfvStowFactor());

		// Fetch the original wi, and update its move stage.
		WorkInstruction wiUpdate = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		// A unit change alone is not relied on here: every expected stow factor is awaited only
		// after the WI move stage has also been changed and committed.
		wiUpdate.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.save(wiUpdate);

		endHibernate();

		// Wait for the WORK_INSTRUCTION_STATUS record with the expected CONTAINER_STOW_FACTOR
		List<?> wisList2 =
				autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "OAK/2200/MTY"), 90000L);
		assertTrue("wisList2 is empty", !wisList2.isEmpty());
		assertNotNull("wisList2 is null", wisList2.get(0));

		// Check the NULL_UNIT_STOW_FACTOR_ENCOUNTERED service event for the non-hazardous unit.
		assertServiceEventExists(EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED, unitId, 1);

		startHibernateAtYard1111();
		ufv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvgkey);
		assertNull(ufv.getUfvStowFactor());
		Unit ufvUnit = ufv.getUfvUnit();
		ufvUnit.updateRequiresPower(Boolean.TRUE);
		_hibernateApi.save(ufvUnit);

		endHibernate();
		startHibernateAtYard1111();

		// Update the WI record and verify that the STOW FACTOR containing the REQUIRES_POWER 'R' flag exists.
		wiUpdate = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		wiUpdate.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
		wiUpdate.updateWiIsTandemWithNext(false);
		_hibernateApi.save(wiUpdate);
		endHibernate();
		List<?> wisList3 =
				autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "OAK/2200/MTY/R"), 90000L);
		assertTrue("wisList3 is empty", !wisList3.isEmpty());
		assertNotNull("wisList3 is null", wisList3.get(0));
		assertServiceEventExists(EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED, unitId, 0);


		startHibernateAtYard1111();
		ufv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvgkey);
		assertNull(ufv.getUfvStowFactor());
		ufvUnit = ufv.getUfvUnit();
		// Requires power is cleared before setting out of gauge, so the expected value carries
		// only "O" and not "R" as well.
		ufvUnit.updateRequiresPower(Boolean.FALSE);
		ufvUnit.updateOog(20L, 20L, 20L, 20L, 20L);
		_hibernateApi.save(ufvUnit);

		endHibernate();


		startHibernateAtYard1111();

		// Update the WI record and verify that the STOW FACTOR containing the 'O' flag for oversize exists.
		wiUpdate = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		wiUpdate.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		wiUpdate.updateWiIsTandemWithNext(false);
		_hibernateApi.save(wiUpdate);
		endHibernate();
		List<?> wisList4 =
				autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "OAK/2200/MTY/O"), 90000L);
		assertTrue("wisList3 is empty",!wisList4.isEmpty());
		assertNotNull("wisList3 is null", wisList4.get(0));
		assertServiceEventExists(EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED, unitId, 0);
	}

	/**
	 * Test the work instruction suspend state set to system bypass
	 */

	public void testWorkInstructionSuspendState()  throws BizViolation, InterruptedException {

		// Returns without any checks when ECI is disabled, so the test passes without exercising
		// anything.
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		//Creating bean with the default values
		BasicVesselDschJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		//Create and Initialize the behind WI
		startHibernateAtYard1111();
		dischTestData.reset();
		_wiGkey = dischTestData.getCarryWiGkey();
		endHibernate();

		//change the carry WI stage to FETCH_UNDERWAY
		startHibernateAtYard1111();
		WorkInstruction workInstruction = dischTestData.getCarryWi();
		workInstruction.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		endHibernate();

		//changing user to the ECI user context
		startHibernateWithUser(getEciUserContext());
		// The suspend state is changed under the ECI user context, and the status record is then
		// expected to show hold "BYPASSED".
		dischTestData.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		endHibernate();

		List queryForList = findWiRecords(dischTestData.getCarryWiGkey());

		assertNotNull("queryForList is null", queryForList);
		assertFalse(queryForList.isEmpty());
		Map map = (Map) queryForList.get(0);

		String hold = (String) map.get("hold");
		assertNotNull("hold is null", hold);

		assertEquals("WI_SUSPEND_STATE_BYPASS not equal to hold", "BYPASSED", hold);
	}


	/**
	 * Tests the wi record in WORK_INSTRUCTION_STATUS table.
	 */
	public void testLoadAutoDbEciWIData() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		autodbEciTestMethods.truncateDbEcsTables("WORK_INSTRUCTION_STATUS");

		String containerWiRef = "32683";
		// Insert a record for the reference id
		insertARecordIntoWisForRefId(containerWiRef);
		// Same reference as the record inserted above.
		List queryForList = findWiRecords("32683");
		assertNotNull(queryForList);
		Map map = (Map) queryForList.get(0);

		assertEquals("TEST0000012", (String) map.get("container_id"));
		assertEquals(606L, ((Number) map.get("container_length_cm")).longValue());
		assertEquals(259L, ((Number) map.get("container_height_cm")).longValue());
		assertEquals(2250L, ((Number) map.get("container_weight_kg")).longValue());
		assertEquals("2200", (String) map.get("container_iso"));
		assertEquals("NO", (String) map.get("is_tank"));
		assertEquals("YES", (String) map.get("rack_suitable"));
		assertEquals("NONE", (String) map.get("hold"));
		assertEquals("CLAD-load-02A", (String) map.get("work_queue"));
		assertEquals("QC101", (String) map.get("point_of_work"));
		assertEquals("LOAD", (String) map.get("move_kind"));
		assertEquals("FETCH_UNDERWAY", (String) map.get("move_stage"));
		assertEquals(1L, ((Number) map.get("order_seq")).longValue());
		assertEquals("TEST0000011", (String) map.get("logical_predecessor"));
		assertEquals("TEST0000013", (String) map.get("physical_predecessor"));
		// The expected text is exactly 60 characters long, so this checks that the stow factor
		// column keeps a full 60-character value without cutting it short.
		assertEquals("CONTAINER_STOW_FACTOR field updated to 60 characters from 25", (String) map.get("container_stow_factor"));
		assertEquals(2000L, ((Number) map.get("container_weight_margin_kg")).longValue());
		// Both lift and carry references are expected to equal Long.MAX_VALUE.
		assertEquals(9223372036854775807L, ((Number) map.get("lift_reference")).longValue());
		assertEquals(9223372036854775807L, ((Number) map.get("carry_reference")).longValue());
		assertEquals("NA", (String) map.get("relative_pos_on_carrier"));
		assertEquals("0", (String) map.get("origin_carrier_slot"));
		assertEquals("CLAD01_R01.02.82", (String) map.get("destination_carrier_slot"));
		assertEquals("HIGHBOLLARD", (String) map.get("door_direction_on_carrier"));
		assertEquals(0L, ((Number) map.get("offset_to_bay_center_cm")).longValue());
		assertEquals("AGV", (String) map.get("container_qc_loc_type"));
		assertEquals("Vessel", (String) map.get("container_next_qc_loc_type"));
		assertEquals("UNKNOWN", (String) map.get("has_top_rails"));
		assertEquals("UNKNOWN", (String) map.get("has_bottom_rails"));
	}

	public void testDoorDirectionOnCarrierForDischMove() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		Long binModelGkey = ShipBinModelTestUtils.generateBinModelAndAssociateWithVesselClass("HNKO", "testdata/HAN.HNKO.HANJIN KOBE.nsd");
		assertNotNull("Bin model not found",binModelGkey);

		createBasicTestDataForVesselDischOrShobMove(true);

		startHibernateAtYard1111();
		// Portside berthing from bollard BM002 at offset -25 to BM017 at offset 53.
		ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM002", FORE_BOLLARD_OFFSET_PORTSIDE, "BM017", AFT_BOLLARD_OFFSET_PORTSIDE, BerthSideTypeEnum.PORTSIDE);
		WorkInstruction wi1 = InventoryTestUtils.createWorkInstruction(_uyv, _dischWq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, _vesselPosition);
		Serializable wiGkey = wi1.getPrimaryKey();
		endHibernate();

		// Update the WI in a new transaction
		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey));

		// Setting wi door direction to AFT
		wi.updateWiDoorDirection(DoorDirectionEnum.AFT);

		// Setting estimatedMoveTime to current time + 10mins
		Calendar calendar = Calendar.getInstance();
		// An estimated move time 10 minutes from now.
		calendar.add(Calendar.MINUTE, 10);
		Date estMoveTime = calendar.getTime();

		wi.setEstimatedMoveTime(estMoveTime);

		endHibernate();

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		// After the door direction is set to AFT, the status record is still expected to show
		// "NA".
		String query1 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "KIRU1000001", "NA");
		autodbEciTestMethods.assertNonEmptyResult(query1, 90000L);

		startHibernateAtYard1111();
		wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey));

		// Setting wi door direction to FWD
		wi.updateWiDoorDirection(DoorDirectionEnum.FWD);

		// Setting estimatedMoveTime to current time -1440min (1Day)
		Calendar calendar1 = Calendar.getInstance();
		// -1440 minutes is one day before now.
		calendar1.add(Calendar.MINUTE, -1440);
		Date estMoveTime1 = calendar1.getTime();

		wi.setEstimatedMoveTime(estMoveTime1);
		endHibernate();
		// Waiting for response
		String query2 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "KIRU1000001", "NA");
		autodbEciTestMethods.assertNonEmptyResult(query2, 90000L);
	}

	public void testDischargeForContainerWhichOutOffTheQC() throws BizViolation {

		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		startHibernateAtYard1111();
		//Creating bean with the default values
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		//Create and Initialize the behind WI
		testData.reset();

		WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
		AutoDbWqId autoDbWqId = AutoDbWqId.of(wq);
		endHibernate();

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

		String query1 = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s'", autoDbWqId.toString());
		// After reset, a status row for the carry WI's queue must already exist before any stage
		// changes are made.
		autodbEciTestMethods.assertNonEmptyResult(query1, 90000L);

		startHibernateAtYard1111();
		//move the test Wi to CARRY_READY
		testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();

		// With the carry WI at CARRY_READY, the queue is expected to report EMPTY.
		String sqlNotWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", autoDbWqId.toString(), "EMPTY");
		query1 = sqlNotWorkingQcWqForWq;
		autodbEciTestMethods.assertNonEmptyResult(query1, 90000L);

		startHibernateAtYard1111();
		testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		endHibernate();

		// Moving the WI back to FETCH_UNDERWAY is expected to turn the queue status back to
		// WORKING.
		String sqlWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", autoDbWqId.toString(), "WORKING");
		query1 = sqlWorkingQcWqForWq;
		autodbEciTestMethods.assertNonEmptyResult(query1, 90000L);
	}



	/*
	 * To Verify that ORIGIN_CARRIER_SLOT value is getting populated correctly.
	 * When origin position of ufv changes, origin carrier slot value must be updated with changed value.
	 */
	public void testOriginCarrierSlot()  throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge, move stage PLANNED");
		startHibernateAtYard1111();
		_dataVslDsch.reset();
		endHibernate();

		// The first record must show the arrive position set up by reset before that position is
		// changed.
		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s'", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.05.02.82"), 90000L);

		startHibernateAtYard1111();
		WorkInstruction workInstruction = _dataVslDsch.getCarryWi1();
		UnitFacilityVisit ufv = workInstruction.getWiUfv();
		LocPosition locPosition = ufv.getUfvArrivePosition();
		assertNotNull("ufv position is null", locPosition);
		String newLocPosition = "010284";

		CarrierVisit cv = ufv.getUfvActualIbCv();
		LocPosition locPositionVessel = LocPosition.createLocPosition(cv, newLocPosition, null);
		assertNotNull("LocPosition is null", locPositionVessel);

		LogUtils.forceLogAtInfo(LOGGER, String.format("changing the Origin Slot of UFV(%s) to(%s)", ufv, locPositionVessel));
		ufv.correctPosition(locPositionVessel, false);

		endHibernate();

		// The new position "010284" shows up as "01.02.84" after the vessel prefix, replacing the
		// "05.02.82" slot asserted above.
		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s'", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.01.02.84"), 90000L);

	}
}
