/*
 * Checks that changes made to work instructions, work queues, unit visits and vessel berthings
 * reach the AutoDB ECI shared database tables WORK_INSTRUCTION_STATUS, QC_WORK_QUEUE_STATUS,
 * ASC_ORDERS and AGV_ORDERS, with a focus on twin, tandem and multi-lift moves. Most tests follow
 * the same rhythm: open a session at yard 1111 or under the ECI user context, change entities, end
 * the session, then poll the external database with SQL until a row appears, or until the wait
 * ends with no row. The fixtures _dataVslLoad, _dataVslDsch and _wiGkey are inherited fields
 * rather than locals, so one test can leave state that a later test in the same run reuses. Every
 * test calls failIfNoAutoDbOrTeamsEci before anything else, so without that ECI setup it fails
 * rather than touching data.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.QcWorkQueueStatusComponent;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Suite of twin and multi-lift work instruction status tests; each public void test method is one
 * case, and the inherited helpers (resetDataForVslLoad, resetDataForVslDisc, assertAutoDbData,
 * findWiRecords and the SQL wait methods) carry most of the setup and polling.
 */
public class TwinWiStatusBusEventToEciMessageGeneratorSaTestSuite extends BaseWiStatusBusEventToEciMessageGeneratorTestCase {

	/**
	 * The name goes straight to the base class; in the JUnit 3 style this constructor follows, the
	 * name picks which test method runs.
	 */
	public TwinWiStatusBusEventToEciMessageGeneratorSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Runs the queue status refresh job by hand twice, with a registered callback that stalls the
	 * second run after it has read its work instructions, while WI#2 and WI#3 change in between.
	 * The job must still leave WI#1 at COMPLETE and not PUT_UNDERWAY, and exactly one
	 * FETCH_UNDERWAY row for WI#2.
	 */
	public void testRaceConditionBetweenBackgroundJobAndEventBus() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		// Debug logging for the queue status component makes the refresh job's steps show in the
		// test log when this race is diagnosed.
		LogUtils.setLogLevel(QcWorkQueueStatusComponent.class, Level.DEBUG);
		// With scheduling off, the refresh job runs only at the two explicit
		// sendSynchronousNotification calls, so no scheduled run can write rows between the steps
		// below.
		disableQcWqRefreshBackgroundJobAutoScheduling();
		// With event distribution switched off, the rows asserted next have to come from the
		// refresh job invoked by hand.
		EventBusTestUtils.setEventDistribution(false);

		// The load fixture is built only when no earlier test in this run has built it; otherwise
		// the existing instance is reused.
		if(_dataVslLoad == null)
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

		//Setup the test entities
		LogUtils.forceLogAtInfo(LOGGER, "reset data for vessel load");
		// The reset must also fill _wiPhysicalPredecessorGkey; that WI is reloaded later as WI#3,
		// so a null here would break the second half of the test.
		resetDataForVslLoad();
		assertNotNull("_wiPhysicalPredecessorGkey is null", _wiPhysicalPredecessorGkey);

		// Set the WI_1 EMT with in time horizon
		LogUtils.forceLogAtInfo(LOGGER, "set WI EMT within time horizon");
		// Both carry WIs get an estimated move time of now so that the refresh job picks them up;
		// WI#1 is also moved to PUT_UNDERWAY while WI#2 keeps its stage.
		startHibernateAtYard1111();
		final WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
		wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
		wi1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		_dataVslLoad.getCarryWi2().setEstimatedMoveTime(ArgoUtils.timeNow());
		endHibernate();

		// Invoke the background job
		LogUtils.forceLogAtInfo(LOGGER, "invoke the background job");
		// The ESB client comes from the bean registry, and the notification sent to the refresh
		// endpoint carries no payload; the job's results are still polled for below instead of
		// being read at once.
		final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
		esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "vm://processQcWqStatusRefreshFlowEndPoint", null);

		// Wait for ECI shared to reflect WI1 details with PUT_UNDER_WAY
		LogUtils.forceLogAtInfo(LOGGER, "confirm WI#1 entered into WORK_INSTRUCTION_STATUS");
		// Polls for up to MAX_WAIT_MILLS until WI#1's row shows PUT_UNDERWAY, proving the first
		// job run wrote both WIs before the race is set up.
		getAutoDbEciTestMethods().assertNonEmptyResult(
						String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi1Gkey(), "PUT_UNDERWAY"), MAX_WAIT_MILLS);

		// Wait for ECI shared to reflect WI2 details with PLANNED state
		LogUtils.forceLogAtInfo(LOGGER, "confirm WI#2 entered into WORK_INSTRUCTION_STATUS");
		getAutoDbEciTestMethods().assertNonEmptyResult(
						String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi2Gkey(), "PLANNED"), MAX_WAIT_MILLS);

		// The same WI#2 PLANNED query as above, built as a string so it can be logged before it is
		// checked again.
		final String confirmWi2IsPlannedSql = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(" + _dataVslLoad.getCarryWi2Gkey() + ") and MOVE_STAGE = '"
				+ "PLANNED" + "'";
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#2 is planned with(%s)", confirmWi2IsPlannedSql));
		getAutoDbEciTestMethods().assertNonEmptyResult(confirmWi2IsPlannedSql, MAX_WAIT_MILLS);

		// Register the test method which fetches the WIs again and delays right after the WI one have been fetched
		LogUtils.forceLogAtInfo(LOGGER, "register eciAutoDbUpdateWiStatusFlowJustAfterGetWisEntries");
		// The callback has to be registered after the first job run and before the second, so only
		// the second run stalls right after reading its work instructions.
		registerWiCompletionCallback("eciAutoDbUpdateWiStatusFlowJustAfterGetWisEntries");

		startHibernateAtYard1111();
		final WorkInstruction wi2 = _dataVslLoad.getCarryWi2();
		LogUtils.forceLogAtInfo(LOGGER, "change WI#2 to fetch underway");
		// WI#2 now moves to FETCH_UNDERWAY in N4 while its ECI row still says PLANNED, so the
		// stalled job holds stale data for it.
		wi2.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

		// WI#3 is the physical predecessor loaded by its gkey; Calendar.add with HOUR and 10 moves
		// its estimated time ten hours ahead, for example 08:00 becomes 18:00 the same day.
		final WorkInstruction wi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiPhysicalPredecessorGkey);
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, 10);
		LogUtils.forceLogAtInfo(LOGGER, "set EMT of WI#3 to 10hr. from now");
		wi3.setEstimatedMoveTime(calendar.getTime());
		endHibernate();


		// Background job reads packet #1 and is delayed, post firing test methods
		LogUtils.forceLogAtInfo(LOGGER, "invoke the background job again");
		// This second run is the one held by the registered callback.
		esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "vm://processQcWqStatusRefreshFlowEndPoint", null);

		// Assert on 3 scenarios
		String isWi1CompletedSql = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(" + _dataVslLoad.getCarryWi1Gkey() + ") and MOVE_STAGE = '" + "COMPLETE" + "'";
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#1 is completed with(%s)", isWi1CompletedSql));
		// Nothing in this method moves WI#1 to COMPLETE, so this row depends on what the second
		// job run and the registered callback write.
		Collection isWi1CompletedResult = getAutoDbEciTestMethods().awaitNonEmptyResult(isWi1CompletedSql, MAX_WAIT_MILLS);
		assertFalse("isWi1CompletedResult is empty for COMPLETE", isWi1CompletedResult.isEmpty());


		String isWi1PutUnderwaySql = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(" + _dataVslLoad.getCarryWi1Gkey() + ") and MOVE_STAGE = '" + "PUT_UNDERWAY" + "'";
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#1 does not move to put underway with(%s)", isWi1PutUnderwaySql));
		// awaitEmptyResult waits until the PUT_UNDERWAY row for WI#1 is gone, so the status row
		// must be replaced and not duplicated.
		Collection isWi1PutUnderwayResult = getAutoDbEciTestMethods().awaitEmptyResult(isWi1PutUnderwaySql, MAX_WAIT_MILLS);
		assertTrue("isWi1PutUnderwayResult is not empty for PUT_UNDERWAY", isWi1PutUnderwayResult.isEmpty());

		String isWi2FetchUnderwaySql = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(" + _dataVslLoad.getCarryWi2Gkey() + ") and MOVE_STAGE = '" + "FETCH_UNDERWAY" + "'";
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#2 is fetch underway with(%s)", isWi2FetchUnderwaySql));
		Collection isWi2FetchUnderwayResult = getAutoDbEciTestMethods().awaitNonEmptyResult(isWi2FetchUnderwaySql, MAX_WAIT_MILLS);
		// Exactly one FETCH_UNDERWAY row is expected; a second row written by the stalled job
		// would make the size 2 and fail.
		assertEquals("isWi2FetchUnderwayResult.size() is not 1", 1, isWi2FetchUnderwayResult.size());
	}

	/**
	 * Moves WI#1 of a fresh discharge fixture onto a work queue marked inactive and expects its
	 * status row to name that queue.
	 */
	public void testWiMovedToInactiveWqFromActiveWq() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		// Unlike the load tests, the discharge fixture is fetched again for each test and assigned
		// to the inherited field.
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		// PLANNED is passed as the move stage for the rebuilt discharge work instructions; the
		// queue type is left null.
		resetDataForVslDisc(true, null, WiMoveStageEnum.PLANNED);
		startHibernateAtYard1111();
		final String inactiveWqName = "inactiveWq";
		// findOrCreateWorkQueue reuses the queue named inactiveWq when a former run created it, so
		// the gkey stays stable across reruns.
		final WorkQueue workQueue1 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), inactiveWqName);
		workQueue1.setActive(false);
		// The gkey is kept so the queue can be loaded again in the next session instead of reusing
		// an object from the ended one.
		final Serializable wqGkey1 = workQueue1.getWqGkey();
		_hibernateApi.save(workQueue1);
		endHibernate();

		startHibernateAtYard1111();
		// Both entities are reloaded by gkey inside the new session before being linked.
		final WorkQueue wq1 = (WorkQueue) _hibernateApi.get(WorkQueue.class, wqGkey1);
		final WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
		wi.updateWiWorkQueue(wq1);
		// Update 'WI_WQ_PKEY' explicitly with 'wi.setFieldValue'
		wi.setFieldValue(MovesField.WI_WQ_PKEY, wq1.getWqPkey());

		// Set position of WI1 to a QC position.
		wi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		// AutoDbWqId is taken while the session is still open because it is built from the loaded
		// queue.
		_hibernateApi.save(wi);
		final AutoDbWqId autodbWqName = AutoDbWqId.of(wq1);
		endHibernate();

		// The expected queue column is matched against AutoDbWqId.toString(), the same form the
		// rows are compared against in the other queue tests.
		final String sqlForWiHasInactiveWq = String.format("select * from work_instruction_status where CONTAINER_WI_REF = '%s' and work_queue='%s'", _dataVslDsch.getCarryWi1Gkey(), autodbWqName.toString());
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlForWiHasInactiveWq, MAX_WAIT_MILLS);
	}

	/**
	 * A discharge WI at FETCH_UNDERWAY whose position is the EQPC logical block must report AGV as
	 * the next QC location type.
	 */
	public void testDischAndContainerQcNextLocTypeForEQPC() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		resetDataForVslDisc(true, null, WiMoveStageEnum.FETCH_UNDERWAY);
		startHibernateAtYard1111();

		final WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
		// The expected row pairs FETCH_UNDERWAY with AGV, so the stage and the EQPC position are
		// both set in this one session.
		wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		wi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		endHibernate();
		final String sqlFetchUnderwayNextAtAgvWisForWiRef = String.format(
						"select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", _dataVslDsch.getCarryWi1Gkey(),
						"FETCH_UNDERWAY", "AGV");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtAgvWisForWiRef, MAX_WAIT_MILLS);

		assertTrue(true);
	}
	/**
	 * With both units given FDEC as destination and 2263 and 22PC equipment types, both discharge
	 * WIs must report TRUCK as the next QC location type.
	 */
	public void testDischAndContainerQcNextLocTypeForFDEC() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// These are static fields on the fixture class, so the 2263 and 22PC types stay in place
		// for any later test in the same JVM that builds this fixture.
		BasicVesselTwinDschJobTestData.UNIT_1_EQUIP_TYPE = "2263";
		BasicVesselTwinDschJobTestData.UNIT_2_EQUIP_TYPE = "22PC";
		// The destinations are set on the fixture before resetDataForVslDisc, so the rebuilt data
		// uses FDEC for both units.
		_dataVslDsch.setDestination1("FDEC");
		_dataVslDsch.setDestination2("FDEC");

		resetDataForVslDisc(true, null, WiMoveStageEnum.FETCH_UNDERWAY);

		final String sqlFetchUnderwayNextAtTruckWisForWi1Ref = String.format(
						"select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", _dataVslDsch.getCarryWi1Gkey(),
						"FETCH_UNDERWAY", "TRUCK");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtTruckWisForWi1Ref, MAX_WAIT_MILLS);

		// Although the variable name says fetch underway, this query looks for WI#2 at PLANNED;
		// only WI#1 is expected at FETCH_UNDERWAY.
		final String sqlFetchUnderwayNextAtTruckWisForWi2Ref = String.format(
				"select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", _dataVslDsch.getCarryWi2Gkey(),
				"PLANNED", "TRUCK");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtTruckWisForWi2Ref, MAX_WAIT_MILLS);
		assertTrue(true);
	}

	/**
	 * <p>
	 * Asserts that stow factor and hazardous updates on the related entities are reflected in WORK_INSTRUCTION_STATUS.
	 * </p>
	 *
	 * @throws BizViolation
	 * @throws InterruptedException
	 */
	
	public void testLoadAndStowFactorForAllTheRelatedEntitiesUpdates() throws BizViolation, InterruptedException {
		// The fixture may come from an earlier test, but resetDataForVslLoad rebuilds its data
		// either way before the checks.
		failIfNoAutoDbOrTeamsEci();

		if(_dataVslLoad == null)
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		resetDataForVslLoad();

		// findWiRecords returns one map per row keyed by lower-case column name, which is why the
		// stage is read under move_stage.
		final List queryForList1 = findWiRecords(_dataVslLoad.getCarryWi1Gkey());
		assertFalse("queryForList1 is empty", queryForList1.isEmpty());
		final Map map = (Map) queryForList1.get(0);
		final String moveStage = (String) map.get("move_stage");
		assertNotNull(moveStage);
		assertEquals(WiMoveStageEnum.FETCH_UNDERWAY.getName(), moveStage);

		// WI#2's row must name unit 1 as its logical predecessor, so WI#1 is the one that goes
		// first.
		final List queryForList2 = findWiRecords(_dataVslLoad.getCarryWi2Gkey());
		assertNotNull(queryForList2);
		final Map map2 = (Map) queryForList2.get(0);
		assertEquals(_dataVslLoad.getUnit1Id(), (String) map2.get("logical_predecessor"));
		startHibernateAtYard1111();
		final Entity wi = (Entity) _hibernateApi.get(WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey());
		// Strict load is switched off in its own session, before the stow factor and hazardous
		// changes are made.
		wi.setFieldValue(MovesField.WI_IS_STRICT_LOAD, Boolean.FALSE);
		endHibernate();

		startHibernateAtYard1111();
		final WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey());

		// The inherited _wiGkey keeps WI#1's gkey for the SQL that runs after this session ends.
		_wiGkey = wi2.getWiGkey();
		final UnitFacilityVisit ufv2 = wi2.getWiUfv();
		final GoodsBase goodsBase2 = ufv2.getUfvUnit().getUnitGoods();
		// Hazardous flag and stow factor change on different entities, the goods and the unit
		// facility visit, in the same session; the row is checked only by its stow factor.
		goodsBase2.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, true);
		final Unit ufvUnit = ufv2.getUfvUnit();
		assertNotNull(ufvUnit);
		final Equipment primaryEq = ufvUnit.getPrimaryEq();
		assertNotNull(primaryEq);
		final String eqId = primaryEq.getEqIdFull();
		ufv2.setFieldValue(InventoryField.UFV_STOW_FACTOR, "StowFactor");

		// A SENDING work assignment for the carry CHE with ITV_DELIVER purpose is attached to WI#1
		// alongside the unit changes.
		final WorkAssignment workAssignment = WorkAssignment.create(_dataVslLoad.getCarryChe(), WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_DELIVER);
		wi2.updateWiItvWorkAssignment(workAssignment);
		endHibernate();
		final String sqlForWiRecords = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_STOW_FACTOR = '%s'", _wiGkey, "StowFactor");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlForWiRecords, MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		final WorkInstruction wi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey());
		final UnitFacilityVisit ufv3 = wi3.getWiUfv();
		// The second round flips hazardous back to false and writes a new stow factor, so the row
		// must follow a later change and not just the first one.
		ufv3.getUfvUnit().getUnitGoods().setFieldValue(InventoryField.GDS_IS_HAZARDOUS, false);
		final String newStowFactor1 = "newStowFactor1";
		ufv3.setFieldValue(InventoryField.UFV_STOW_FACTOR, newStowFactor1);

		endHibernate();
		// Only the new value is queried; a row still holding StowFactor would leave this query
		// empty and time out.
		final String sqlForNewStowFactorRecords = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_STOW_FACTOR = '%s'", _wiGkey, newStowFactor1);
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlForNewStowFactorRecords, MAX_WAIT_MILLS);
	}
	

	/**
	 * <p>
	 * Asserts WORK_INSTRUCTION_STATUS table is updated during a twin load.
	 * </p>
	 * @throws BizViolation
	 */
	
	public void testAutoDbWIStatusTableIsUpdatedDuringTwinLoad() throws BizViolation {
		// Dispatches a twinned carry for its own load fixture, checks that each container gets a
		// relative position on the carrier, then moves both WIs to a bin-less vessel position and
		// expects the earlier value to stay.
		failIfNoAutoDbOrTeamsEci();
		// This test keeps its fixture in a local variable and does not touch _dataVslLoad.
		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		assertNotNull(testData);
		startHibernateAtYard1111();
		// Purge, yard and CHE setup and unit creation happen in one session, ending before the
		// dispatch so the dispatch sees committed units.
		testData.purgeMovesAndHistory();
		testData.initYardAndChes();
		testData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		testData.dispatchTwinnedCarryWi();
		// Each unit yard visit is moved by its own fetch CHE, one ASC move per container of the
		// twin.
		testData.performAscMove(testData.getUyv1(), testData.getFetchChe1());
		testData.performAscMove(testData.getUyv2(), testData.getFetchChe2());
		endHibernate();


		//Assert that the RELATIVE_POS_ON_CARRIER column is populated with a value
		startHibernateAtYard1111();
		// Both to-positions must have a bin, since the relative position on the carrier is taken
		// from it.
		LocPosition originPos1 = testData.getCarryWi1().getWiToPosition();
		assertNotNull("Wi1 to position is null", originPos1);
		assertNotNull("pos bin is null for Wi 1", originPos1.getPosBin());
		LocPosition originPos2 = testData.getCarryWi2().getWiToPosition();
		assertNotNull("Wi2 to position is null", originPos2);
		assertNotNull("pos bin is null for Wi 2", originPos2.getPosBin());
		// The relative positions are computed now, while the bins exist, and kept for the
		// comparison after the positions change.
		String wi1RelPosOnCarrier = AutoDbWorkInstructionUtil.findRelativePositionOnCarrier(testData.getCarryWi1());
		String wi2RelPosOnCarrier = AutoDbWorkInstructionUtil.findRelativePositionOnCarrier(testData.getCarryWi2());
		endHibernate();

		final String sqlStmtForWi =
				"select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and RELATIVE_POS_ON_CARRIER is not null";
		// assertSqlProducesExactlyOneRecord expects one row per container with a non-null relative
		// position, not just at least one.
		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit1Id()));
		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit2Id()));


		//Change to a vessel position without bin and verify RELATIVE_POS_ON_CARRIER keeps the previous value
		startHibernateAtYard1111();
		WorkInstruction wi1 = testData.getCarryWi1();
		WorkInstruction wi2 = testData.getCarryWi2();
		assertNotNull("Work instruction position should not be null", wi1.getWiToPosition());

		final CarrierVisit cv = wi1.getWiToPosition().resolveOutboundCarrierVisit();
		// The slot string 999999.1 gives a vessel position whose bin is null, as asserted next;
		// the door direction key is copied from WI#1.
		LocPosition pos = LocPosition.createVesselPosition(cv, "999999.1", wi1.getWiDoorDirection().getKey());
		assertNotNull("Position should not be null", pos);
		assertNull("Position bin should be null", pos.getPosBin());
		wi1.updateWiPosition(pos);
		// Both twin WIs move to the same bin-less position in one session.
		wi2.updateWiPosition(pos);

		endHibernate();

		final String sqlWisForContainerAtPos =
				"select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and RELATIVE_POS_ON_CARRIER = '%s'";
		// Each row must still carry the relative position computed before the move, so a position
		// without a bin must not overwrite it.
		assertSqlProducesExactlyOneRecord(String.format(sqlWisForContainerAtPos, testData.getUnit1Id(), wi1RelPosOnCarrier));
		assertSqlProducesExactlyOneRecord(String.format(sqlWisForContainerAtPos, testData.getUnit2Id(), wi2RelPosOnCarrier));
	}


	/**
	 * Reads WI#1's door direction on the carrier, turns the vessel around by marking it a barge
	 * and swapping its fore and aft bollards, then expects a different door direction.
	 */
	public void testOrientationOnCarrier() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		dataSet();

		// The estimated move times are set with 30 and FETCH_UNDERWAY before WI#1 is read.
		updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);
		startHibernateAtYard1111();

		final WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
		_wiGkey = wi1.getWiGkey();
		// Tandem-with-next is turned off on WI#1 before the door direction is read.
		wi1.updateWiIsTandemWithNext(false);
		final UnitFacilityVisit ufv = wi1.getWiUfv();
		assertNotNull("unit facility visit is null", ufv);

		// This first direction is taken before the berthing is changed and is the value compared
		// at the end.
		final String doorDirectionW1 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1);
		assertNotNull("orientation is null", doorDirectionW1);
		endHibernate();

		List<?> queryForList = findWiRecords(_wiGkey);
		assertNotNull("queryForList is null", queryForList);
		assertFalse("queryForList is not empty", queryForList.isEmpty());
		Map<?, ?> map = (Map<?, ?>) queryForList.get(0);
		String originCarrierSlot = (String) map.get("origin_carrier_slot");
		// For this load WI the origin slot column is null while the destination slot must match
		// the fixture's AutoDB destination for position 1.
		assertNull("origin_carrier_slot is not null", originCarrierSlot);

		String destinationCarrierSlot = (String) map.get("destination_carrier_slot");

		assertNotNull("destination carrier slot is null", destinationCarrierSlot);
		String actualDestination = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData().getAutoDbPos1Destination();
		assertNotNull("actual destination carrier slot is null", actualDestination);
		assertEquals("destination carrier slot is not correct", actualDestination, destinationCarrierSlot);

		startHibernateAtYard1111();
		final CarrierVisit cv = ufv.getUfvActualObCv();
		assertNotNull("carrier visit is null", cv);
		final VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
		assertNotNull("vvd is null", vvd);
		// The classification change and the bollard swap happen in one session; with aft at 10 and
		// fore at 20 the swap leaves aft at 20 and fore at 10.
		vvd.setFieldValue(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.BARGE);
		final VesselVisitBerthing vvb = vvd.getLastBerthing();
		assertNotNull("vvb is null", vvb);
		final String vvbBollardAft = vvb.getBrthgAbsBollardAft();
		final String vvbBollardFwd = vvb.getBrthgAbsBollardFore();
		// The swap uses the two values read before either write, so no temporary is needed.
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, vvbBollardFwd);
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, vvbBollardAft);
		endHibernate();

		startHibernateAtYard1111();
		// Despite its name, wi2 is WI#1 again, loaded in the new session so its door direction is
		// read against the swapped berthing.
		final WorkInstruction wi2 = _dataVslLoad.getCarryWi1();
		wi2.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);


		final String doorDirectionW2 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi2);
		assertNotNull("orientation is null", doorDirectionW2);
		endHibernate();

		// The two strings must differ; equal strings mean the reversed berthing did not change the
		// door direction.
		assertFalse(String.format("since the ship reversed the values(%s,%s) should be different", doorDirectionW1, doorDirectionW2), doorDirectionW1.equals(doorDirectionW2));

	}

	/**
	 * Checks only that the control manager returns a non-null high-bollard-forward flag for the
	 * last berthing of WI#1's outbound vessel visit.
	 */
	public void testWhenVvbSetToYard() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		if(_dataVslLoad == null)
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

		dataSet();
		startHibernateAtYard1111();

		// The vessel visit is the actual outbound carrier visit of WI#1's unit facility visit,
		// resolved to its details and last berthing.
		final CarrierVisit cv = _dataVslLoad.getCarryWi1().getWiUfv().getUfvActualObCv();
		assertNotNull("cv is null", cv);
		final VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
		assertNotNull("vvd is null", vvd);
		final VesselVisitBerthing vvb = vvd.getLastBerthing();
		assertNotNull("vvb is null", vvb);
		final Boolean result = getControlManager().getHighBollardForwardIndicator(vvb);
		assertNotNull("result is null", result);
		endHibernate();
	}

	/**
	 * Checks the carry reference of a twin pair: with WI gkeys 501 and 502, Math.min gives 501,
	 * and every WIS_GKEYS_CARRY entry must tie WI#1 to primary WI#2 under that reference.
	 */
	public void testCarryRefForTwinWi()  throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		startHibernateAtYard1111();
		_dataVslDsch.reset();
		final WorkInstruction wi1 = _dataVslDsch.getCarryWi1();
		final WorkInstruction wi2 = _dataVslDsch.getCarryWi2();
		// There is only one twin-lift relationship between wi1 and wi2, so expect carry ref to be the smaller wi gkey
		final Long carryRef = Math.min(wi1.getWiGkey(), wi2.getWiGkey());
		// findCarryReference fills this map as well as returning the reference, so it is created
		// empty and read after the session ends.
		final Map<String, Object> wiMessageMap = new HashMap<String, Object>();
		assertEquals("Expecting carry reference to be ", carryRef, AutoDbWorkInstructionUtil.findCarryReference(wi2, wiMessageMap));
		endHibernate();

		// If WIS_GKEYS_CARRY is empty, the loop runs zero times and asserts nothing beyond the
		// returned reference.
		final Collection<Map<String, Object>> carryRefs = (Collection<Map<String, Object>>) wiMessageMap.get("WIS_GKEYS_CARRY");
		for (final Map<String, Object> carryRefMap : carryRefs) {
			assertEquals("Expecting the primary work instruction gkey to be ", wi2.getWiGkey(), carryRefMap.get("WI_STATUS_PRIMARY_WI"));
			assertEquals("Expecting the carry reference to be ", carryRef, carryRefMap.get("CARRYREFERENCE"));
			assertEquals("Expecting the work instruction to be ", wi1.getWiGkey(), carryRefMap.get("CONTAINERWIREF"));
		}

	}

	// When WQ is set to inactive then work instructions should switch to "No control".
	public void testInactiveWi() throws BizViolation, InterruptedException {
		// The first argument to resetDataForVslDisc is false here, where the active-queue tests
		// pass true, with a DISCH queue type and FETCH_UNDERWAY stage.
		failIfNoAutoDbOrTeamsEci();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		resetDataForVslDisc(false, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);
		final String sqlFetchUnderwayWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(),
						"FETCH_UNDERWAY");
		// The FETCH_UNDERWAY row must exist once before the stage goes back to PLANNED.
		assertSqlProducesExactlyOneRecord(sqlFetchUnderwayWisForWiRef);
		startHibernateAtYard1111();
		final WorkInstruction wi = _dataVslDsch.getCarryWi1();
		wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		endHibernate();
		final String sqlPlannedWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(),
						"PLANNED");
		// assertEmptyResult requires that no PLANNED row for WI#1 appears for the whole wait.
		getAutoDbEciTestMethods().assertEmptyResult(sqlPlannedWisForWiRef, MAX_WAIT_MILLS);
	}

	// With an inactive WQ, work instructions that are already being worked are still reflected.
	public void testInactiveWqButWorkingWi() throws BizViolation, InterruptedException {
		// Same setup as the inactive WI test, but here WI#1 moves forward to CARRY_READY and
		// CARRY_UNDERWAY, and each stage must produce exactly one row.
		failIfNoAutoDbOrTeamsEci();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		resetDataForVslDisc(false, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);
		final String sqlFetchUnderwayWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(),
						"FETCH_UNDERWAY");

		assertSqlProducesExactlyOneRecord(sqlFetchUnderwayWisForWiRef);
		startHibernateAtYard1111();
		WorkInstruction wi1 = _dataVslDsch.getCarryWi1();
		// Each stage change gets its own session, so the CARRY_READY row is checked before
		// CARRY_UNDERWAY is written.
		wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();
		final String sqlCarryReadyWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(),
						"CARRY_READY");
		assertSqlProducesExactlyOneRecord(sqlCarryReadyWisForWiRef);
		startHibernateAtYard1111();
		wi1 = _dataVslDsch.getCarryWi1();
		wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		endHibernate();
		final String sqlCarryUnderwayWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'",
						_dataVslDsch.getCarryWi1Gkey(), "CARRY_UNDERWAY");
		assertSqlProducesExactlyOneRecord(sqlCarryUnderwayWisForWiRef);
	}

	/**
	 * With an active DISCH queue and WI#1 at FETCH_UNDERWAY, the row must show the vessel origin
	 * slot, no destination slot and fetch CHE 1 as point of work.
	 */
	public void testDiscActiveWqAndFetchUnderwayWi() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		resetDataForVslDisc(true, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);
		startHibernateAtYard1111();
		final WorkInstruction workInstruction = _dataVslDsch.getCarryWi1();
		final UnitFacilityVisit ufv = workInstruction.getWiUfv();
		final LocPosition locPosition = ufv.getUfvArrivePosition();
		assertNotNull("ufv position is null", locPosition);
		// The ValueObject only carries the arrive position under WI_FROM_POS_SLOT so
		// transformN4ToEci can turn it into the string the ECI row holds.
		final ValueObject posVao = new ValueObject("");
		posVao.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, locPosition);
		final String vesselLocation = (String) EciExtensionUtils.transformN4ToEci(getAutoDbEciAdapterId(), InventoryBizMetafield.WI_FROM_POS_SLOT, posVao);
		assertNotNull("transformN4ToEci failed", vesselLocation);
		endHibernate();

		// The slot is compared with the transformed string, so the test follows the adapter's
		// format rather than a fixed literal.
		final String sqlGetWisForRefOriginPowNoDest = String
						.format("select * from WORK_INSTRUCTION_STATUS where container_wi_ref = '%s' and origin_carrier_slot = '%s' and destination_carrier_slot is null and point_of_work = '%s'",
										_dataVslDsch.getCarryWi1Gkey(), vesselLocation, _dataVslDsch.getFetchChe1Name());

		assertSqlProducesExactlyOneRecord(sqlGetWisForRefOriginPowNoDest);
	}

	public void testWiPositionChangesForTwinMoves() throws BizViolation, InterruptedException {
		// Drives twinned AGV and ASC moves and checks ASC_ORDERS and AGV_ORDERS follow stage, door
		// and position changes, then that a COMPLETE WI no longer changes AGV_ORDERS.
		failIfNoAutoDbOrTeamsEci();
		//Setup the test entities
		BasicInterBlockTwinJobTestData data = resetSetup();

		// Dispatch AGV to fetch the and deliver the twinned containers to the ASC position
		LogUtils.forceLogAtInfo(LOGGER, "dispatch AGV move");
		// These sessions run under the ECI user context, not at yard 1111 as in the other tests.
		startHibernateWithUser(getEciUserContext());
		final WorkAssignment agvWa = data.dispatchTwinnedCarryWi();
		// The AGV work assignment is moved to SENDING right after dispatch, in the same session.
		agvWa.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
		endHibernate();

		// Use LocPosition verification methods to verify the ASC WI's destination is a twin position
		LogUtils.forceLogAtInfo(LOGGER, "assert that the ASC WI move to position represents a TP");
		startHibernateWithUser(getEciUserContext());
		// The ASC WI is the next work instruction of unit yard visit 1; its to-position must be a
		// TP.
		final com.talbero.inventory.business.moves.WorkInstruction wiForAsc = data.getUyv1().getNextWorkInstruction();
		assertNotNull("wiForAsc is null", wiForAsc);
		final LocPosition wiToPosition = wiForAsc.getWiToPosition();
		assertNotNull("wiToPosition is null", wiToPosition);
		ControlTestUtils.assertPosIsTp(wiToPosition);
		// The ASC WI gkey is reused in later sessions and SQL, so it is kept outside the session.
		final Serializable wiGkeyForAsc = wiForAsc.getWiGkey();
		endHibernate();

		// Create an ASC ITV WA to move the ASC WIs on a WQ
		LogUtils.forceLogAtInfo(LOGGER, "dispatch ASC move");
		startHibernateWithUser(getEciUserContext());
		// The ASC work assignment is found or created for fetch CHE 1 and this WI, and also set to
		// SENDING.
		final WorkAssignment ascWa = ControlTestUtils.findOrCreateWorkAssignment(data.getFetchChe1(), wiForAsc);
		ascWa.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
		endHibernate();

		// Wait for the AGV_ORDERS table to be populated
		LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS and ASC_ORDERS entries in AutoDb database");
		// Both AutoDB order tables must hold entries for the AGV carry WI and the ASC WI before
		// they are edited.
		waitAndAssertForAutoDbData(data.getCarryWi1Gkey(), wiGkeyForAsc);

		final EcsDbDatabaseHelper autodbDatabaseHelper = getAutoDbEciTestMethods().getDatabaseHelper();

		// The door is forced to UNKNOWN directly in AutoDB, so a HIGHROW door later can only come
		// from the WI update that follows.
		autodbDatabaseHelper.execute(String.format("update ASC_ORDERS set DOOR_DIRECTION_IN_YARD ='%s' where CONTAINER_WI_REF = '%s'", "UNKNOWN", wiGkeyForAsc));

		// Update the ASC WI, so that we can test that an AGV WI position update causes an update to ASC_ORDERS
		LogUtils.forceLogAtInfo(LOGGER, "update ASC WI to force an update of ASC_ORDERS");
		startHibernateWithUser(getEciUserContext());
		final WorkInstruction ascWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiGkeyForAsc);
		assertNotNull("ascWi is null", ascWi);
		final LocPosition ascWiLocPosition = ascWi.getWiPosition();
		assertNotNull("ASC WI position is null", ascWiLocPosition);

		final String newDestination = "YARD.01ASC.1.008.1";
		// The ECI position needs the thread user context and a basic length; BASIC20 matches the
		// 20-foot length used in the transformations below.
		final EciPosition newEciPosition = new EciPosition(Preconditions.checkNotNull(ContextHelper.getThreadUserContext()), newDestination, EquipBasicLengthEnum.BASIC20);
		assertNotNull("could not convert new position into LocPosition", newEciPosition);
		final LocPosition newLocPosition = newEciPosition.getLocPosition();
		// The new position must differ from the ASC WI's current one, or the update below would
		// not be a change.
		assertFalse("the new position is same with wi's location", ascWiLocPosition.equals(newLocPosition));
		ascWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

		// The formatted ECI position is converted back to a LocPosition so the WI gets a position
		// in the form the ECI side writes.
		final LocPosition ascLocPosition = convertToLocPosition(Preconditions.checkNotNull(newEciPosition.getFormattedPosition()));
		assertTrue("work instruction location is same with new location", !ascWi.getWiPosition().equals(ascLocPosition));
		ascWi.updateWiPosition(ascLocPosition);
		// The same calendar instant is used for both the ASC and the AGV estimated move times.
		final Calendar calendar = Calendar.getInstance();
		final Date estMoveTimeAsc = calendar.getTime();
		ascWi.setEstimatedMoveTime(estMoveTimeAsc);
		// The door is set to FWD on both the unit visit and the WI; the test expects this to show
		// as HIGHROW in ASC_ORDERS.
		ascWi.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		ascWi.updateWiDoorDirection(DoorDirectionEnum.FWD);
		endHibernate();

		// Wait for ECI shared database to be updated with the CARRY_UNDERWAY record
		LogUtils.forceLogAtInfo(LOGGER, "wait for ASC_ORDERS update to reflect new move stage");
		assertSqlProducesExactlyOneRecord(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'",
				wiGkeyForAsc, "CARRY_UNDERWAY"));

		// Wait for ECI shared database to be updated with the HIGHROW record
		LogUtils.forceLogAtInfo(LOGGER, "wait for ASC_ORDERS update to reflect new door direction");
		final String sqlHighrowDoorAscOrdersForWiRef = String.format("select * from ASC_ORDERS where CONTAINER_WI_REF = '%s' and DOOR_DIRECTION_IN_YARD = '%s'",
				wiGkeyForAsc.toString(), "HIGHROW");

		getAutoDbEciTestMethods().assertNonEmptyResult(sqlHighrowDoorAscOrdersForWiRef, MAX_WAIT_MILLS);

		// Also assert that the CONTAINER_TZ is updated
		LogUtils.forceLogAtInfo(LOGGER, "wait for ASC_ORDERS record to reflect planned destination ");
		startHibernateWithUser(getEciUserContext());
		// The expected TZ comes from transforming the ASC WI's to-position with ASC as CHE kind
		// and a 20-foot length.
		final ValueObject toPosVao = new ValueObject("");
		toPosVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, ascWi.getWiToPosition());
		toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
		toPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		final String autodbToTz = (String) EciExtensionUtils.transformN4ToEci(getAutoDbEciAdapterId(), InventoryBizMetafield.WI_TO_POS_SLOT, toPosVao);
		endHibernate();
		assertNotNull("autodbToTz is null", autodbToTz);

		// The ASC_ORDERS row for the ASC WI must carry that transformed TZ as its location.
		assertAscOrdersRecordLocation(wiGkeyForAsc.toString(), autodbToTz);

		LogUtils.forceLogAtInfo(LOGGER, "update AGV WI to force an update of AGV_ORDERS");
		startHibernateWithUser(getEciUserContext());
		final WorkInstruction agvWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, data.getCarryWi1Gkey());
		final LocPosition agvWiPosition = agvWi.getWiPosition();
		assertNotNull("AGV WI position is null", agvWiPosition);
		// The AGV WI's current position must differ from the new destination so moving it there is
		// a real change.
		assertFalse(newLocPosition.equals(agvWiPosition));
		agvWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		// The AGV WI's work assignment gets ITV_DELIVER as move purpose together with the
		// CARRY_UNDERWAY stage.
		agvWi.getWiItvWorkAssignment().setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
		// The AGV WI goes to the same destination string that was given to the ASC WI.
		final LocPosition agvLocPosition = convertToLocPosition(newDestination);
		agvWi.updateWiPosition(agvLocPosition);
		final Date estMoveTimeAgv = calendar.getTime();
		agvWi.setEstimatedMoveTime(estMoveTimeAgv);
		agvWi.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		endHibernate();

		// Assert that the AGV_TZ_TERMINALID_1 is now the planned ASC wi's TZ position, and also is destination door is updated
		LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS record to reflect planned destination");
		// The expected AGV TZ is the ASC WI's planned TZ, computed the same way as before, here
		// outside a session.
		final ValueObject toPosVaoAfter = new ValueObject("");
		toPosVaoAfter.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, ascWi.getWiToPosition());
		toPosVaoAfter.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
		toPosVaoAfter.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		final String autodbUpdatedToTz = (String) EciExtensionUtils.transformN4ToEci(getAutoDbEciAdapterId(), InventoryBizMetafield.WI_TO_POS_SLOT, toPosVaoAfter);
		assertNotNull(autodbUpdatedToTz);
		assertAgvOrdersRecordLocation(data.getCarryWi1Gkey().toString(), autodbUpdatedToTz, true);

		// Reset the destination doors in AGV_ORDERS
		autodbDatabaseHelper.execute(String.format("update AGV_ORDERS set DEST_DOOR_1 = '%1$s', DEST_DOOR_2 = '%1$s' where CONTAINER_WI_REF_1 = '%2$s' or CONTAINER_WI_REF_2 = '%2$s'",
				"UNKNOWN", data.getCarryWi1Gkey()));

		// Try updating WIs that are complete, and assert that the AGV_ORDERS are not changed
		LogUtils.forceLogAtInfo(LOGGER, "verify that completed WIs don't update the database");
		// The destination doors were just reset to UNKNOWN for the row that holds WI#1's gkey. The
		// format repeats its arguments by position, so '%1$s' puts UNKNOWN into both doors and
		// '%2$s' matches WI#1's gkey in either WI reference column. A HIGHROW door after this point
		// could only come from the COMPLETE update below.
		startHibernateWithUser(getEciUserContext());
		final WorkInstruction agvWi1 = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, data.getCarryWi1Gkey());
		// The WI is set to COMPLETE and moved to slot 003 in the same session.
		agvWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		final LocPosition agvLocPosition1 = convertToLocPosition("YARD.01ASC.1.003.1");
		agvWi1.updateWiPosition(agvLocPosition1);
		endHibernate();
		// The expected location is 007 and not the 003 slot just written, so the COMPLETE update
		// must leave the AGV_ORDERS location alone.
		assertAgvOrdersRecordLocation(data.getCarryWi1Gkey().toString(), "YARD.01ASC.1.007.1", true);

		// Assert that the autodb door direction fields are not updated
		final String sqlAgvOrdersForTwinDoorDirectionHighrow = String
						.format("select * from AGV_ORDERS where CONTAINER_WI_REF_1 = '%s' and CONTAINER_WI_REF_2 = '%s' and dest_door_1 = '%3$s' and dest_door_2 = '%3$s'", data.getCarryWi1Gkey(),
										data.getCarryWi2Gkey(), "HIGHROW");
		LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS record to reflect twin door direction updates");
		// The HIGHROW door row must stay absent for the whole wait, since the doors were just
		// reset to UNKNOWN.
		getAutoDbEciTestMethods().assertEmptyResult(sqlAgvOrdersForTwinDoorDirectionHighrow, MAX_WAIT_MILLS);
	}

	// Quad-Load (Multi-Lift) scenario
	// Multi Lift - Quad Wi
	public void testMultiLiftForQuad() throws BizViolation {

		// Four WIs are marked as two twin pairs, NEXT then PREV twice, with lift references 1 to
		// 4, and AutoDB must show the multi-lift references at CARRY_UNDERWAY, also after WI#2's
		// yard visit reference is written again.
		failIfNoAutoDbOrTeamsEci();
		//Setup test data
		List<WorkInstruction> wiList = setupVeselTestData();

		startHibernateAtYard1111();
		// setupVeselTestData must return exactly four WIs; the list order sets which WI gets each
		// lift reference.
		assertTrue("Unexpected # of Wis", wiList.size() == 4);
		final Serializable wi1Gkey = wiList.get(0).getWiGkey();
		final Serializable wi2Gkey = wiList.get(1).getWiGkey();
		final Serializable wi3Gkey = wiList.get(2).getWiGkey();
		final Serializable wi4Gkey = wiList.get(3).getWiGkey();
		startHibernateAtYard1111();

		// Update relative WI's with MEJO Ref and Twin flags and carry underway move stage
		//wi1
		updateWorkInstructionForLiftRef(wi1Gkey, 1d, 1, TwinWithEnum.NEXT, true, false, true, WiMoveStageEnum.CARRY_UNDERWAY);
		//wi2
		updateWorkInstructionForLiftRef(wi2Gkey, 2d, 2, TwinWithEnum.PREV, true, true, true, WiMoveStageEnum.CARRY_UNDERWAY);
		//wi3
		updateWorkInstructionForLiftRef(wi3Gkey, 3d, 3, TwinWithEnum.NEXT, true, true, true, WiMoveStageEnum.CARRY_UNDERWAY);
		//wi4
		updateWorkInstructionForLiftRef(wi4Gkey, 4d, 4, TwinWithEnum.PREV, false, true, true, WiMoveStageEnum.CARRY_UNDERWAY);

		endHibernate();

		// Verify that AUTODB database has the multi-lift refs.
		assertAutoDbData("CARRY_UNDERWAY", wi1Gkey, wi2Gkey, wi3Gkey, wi4Gkey);
		startHibernateAtYard1111();
		// WI#2 is reloaded and its WI_UYV set to the gkey of the yard visit it already has, then
		// saved and flushed.
		final WorkInstruction wi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
		Yard threadYard = ContextHelper.getThreadYard();
		assertNotNull("threadYard is null", threadYard);
		//get UYV for the WI and set it on the WI again
		UnitYardVisit uyv5 = wi5.getWiUyv();
		wi5.setFieldValue(MovesField.WI_UYV, uyv5.getUyvGkey());
		_hibernateApi.save(wi5);
		_hibernateApi.flush();
		endHibernate();

		// wi5's gkey is WI#2's, so the same data must still be in AutoDB after the unchanged
		// reference is written again.
		assertAutoDbData("CARRY_UNDERWAY", wi1Gkey, wi5.getWiGkey(), wi3Gkey, wi4Gkey);
	}

	// MultiLift : Twin-Lift scenario using a Triplet.
	public void testMultiLiftForTriplet() throws BizViolation {
		// Three discharge WIs, two 20-foot units twinned and a 40-foot unit with no twin, must
		// show their multi-lift data at PUT_UNDERWAY.
		failIfNoAutoDbOrTeamsEci();
		//Setup test data
		startHibernateAtYard1111();
		// purgeUnitAndWI runs in its own session so the fixed container ids below start from a
		// clean state.
		purgeUnitAndWI();
		endHibernate();
		startHibernateAtYard1111();
		// The third container uses equipment type 4200 while the first two use 2200.
		final Container ctr1 = Container.findOrCreateContainer("06UH000001", "2200", DataSourceEnum.TESTING);
		final Container ctr2 = Container.findOrCreateContainer("06UH000002", "2200", DataSourceEnum.TESTING);
		final Container ctr3 = Container.findOrCreateContainer("06UH000004", "4200", DataSourceEnum.TESTING);


		final Facility facility = ContextHelper.getThreadFacility();
		assertNotNull("facility is null", facility);
		// The thread data source is set to TESTING before the yard-born units are created.
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
		final UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60363.1", null);
		final UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70251.1", null);
		final UnitFacilityVisit ufv3 = getUnitManager().createYardBornUnit(facility, ctr3, "M80242.1", null);
		final String wqName = "wq";
		final WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);
		// A WORKING status row for the queue is written straight into AutoDB, so the queue counts
		// as working without waiting for it to be reflected.
		insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
		//Create work Instructions
		final WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
		assertNotNull("wi1 is null", wi1);
		final Serializable wi1Gkey = wi1.getWiGkey();
		final WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
		assertNotNull("wi2 is null", wi2);
		final Serializable wi2Gkey = wi2.getWiGkey();
		final WorkInstruction wi3 = createTestWorkInstruction(wq, ufv3, WiMoveKindEnum.VeslDisch, true);
		assertNotNull("wi3 is null", wi3);
		final Serializable wi3Gkey = wi3.getWiGkey();
		endHibernate();
		startHibernateAtYard1111();
		// WI#1 and WI#2 are twinned through NEXT and PREV; WI#3 gets NONE and lift reference 3.
		updateWorkInstructionForLiftRef(wi1Gkey, 1d, 1, TwinWithEnum.NEXT, true, false, true, WiMoveStageEnum.PUT_UNDERWAY);
		updateWorkInstructionForLiftRef(wi2Gkey, 2d, 2, TwinWithEnum.PREV, true, true, true, WiMoveStageEnum.PUT_UNDERWAY);
		updateWorkInstructionForLiftRef(wi3Gkey, 3d, 3, TwinWithEnum.NONE, false, true, false, WiMoveStageEnum.PUT_UNDERWAY);
		endHibernate();
	
		assertAutoDbData("PUT_UNDERWAY", wi1Gkey, wi2Gkey, wi3Gkey);
	}

	// MultiLift : Twin-Lift scenario which is not at CARRY_UNDERWAY.
	public void testMultiLiftForTwin() throws BizViolation, InterruptedException {
		// Two discharge WIs twinned with the same lift reference value 1 go to CARRY_READY, then
		// each to PUT_UNDERWAY in its own session, WI#1 first.
		failIfNoAutoDbOrTeamsEci();
		//Setup test data
		startHibernateAtYard1111();
		purgeUnitAndWI();
		endHibernate();
		startHibernateAtYard1111();
		final Container ctr1 = Container.findOrCreateContainer("06UH000001", "2200", DataSourceEnum.TESTING);
		final Container ctr2 = Container.findOrCreateContainer("06UH000002", "2200", DataSourceEnum.TESTING);

		final Facility facility = ContextHelper.getThreadFacility();
		assertNotNull("facility is null", facility);
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
		final UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60363.1", null);
		final UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70251.1", null);
		final String wqName = "wq";
		final WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);
		insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
		//Create work Instructions
		WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
		assertNotNull("wi1 is null", wi1);
		final Serializable wi1Gkey = wi1.getWiGkey();
		WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
		assertNotNull("wi2 is null", wi2);
		final Serializable wi2Gkey = wi2.getWiGkey();
		endHibernate();
		startHibernateAtYard1111();
		// Both WIs share lift reference value 1 and are told apart by positions 1 and 2.
		updateWorkInstructionForLiftRef(wi1Gkey, 1d, 1, TwinWithEnum.NEXT, false, false, true, WiMoveStageEnum.CARRY_READY);
		updateWorkInstructionForLiftRef(wi2Gkey, 1d, 2, TwinWithEnum.PREV, false, false, true, WiMoveStageEnum.CARRY_READY);
		endHibernate();
		startHibernateAtYard1111();
		// Each WI is loaded again by gkey, because the objects from the creating session are not
		// reused after it ends.
		wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
		wi1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		_wiGkey = wi1.getWiGkey();
		endHibernate();
	
		startHibernateAtYard1111();
		wi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
		wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		// After both sessions _wiGkey holds WI#2's gkey.
		_wiGkey = wi2.getWiGkey();
		endHibernate();
	
		assertAutoDbData("PUT_UNDERWAY", wi1Gkey, wi2Gkey);
	}

	// MultiLift : Tandem-Lift scenario which is not twinned
	public void testMultiLiftForOnlyTandemNotTwinned() throws BizViolation, InterruptedException {
		// Two discharge WIs without a twin relation go to CARRY_READY, then each to PUT_UNDERWAY,
		// and both rows must reach AutoDB.
		failIfNoAutoDbOrTeamsEci();
		//Setup test data
		startHibernateAtYard1111();
		purgeUnitAndWI();
		endHibernate();

		startHibernateAtYard1111();
		//create two units
		final Container ctr1 = Container.findOrCreateContainer("06UH000001", "2200", DataSourceEnum.TESTING);
		final Container ctr2 = Container.findOrCreateContainer("06UH000002", "2200", DataSourceEnum.TESTING);
		final Facility facility = ContextHelper.getThreadFacility();
		assertNotNull("facility is null", facility);
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
		final UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60363.1", null);
		final UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70251.1", null);
		final String wqName = "wq";
		final WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);
		insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
		//Create work Instructions
		final WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
		assertNotNull("wi1 is null", wi1);
		final Serializable wi1Gkey = wi1.getWiGkey();
		final WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
		assertNotNull("wi2 is null", wi2);
		final Serializable wi2Gkey = wi2.getWiGkey();
	
		endHibernate();
		startHibernateAtYard1111();
		//Update two WI with add tandem flags
		updateWorkInstructionForLiftRef(wi1Gkey, 1d, 1, TwinWithEnum.NONE, true, false, false, WiMoveStageEnum.CARRY_READY);
		updateWorkInstructionForLiftRef(wi2Gkey, 1d, 2, TwinWithEnum.NONE, false, false, false, WiMoveStageEnum.CARRY_READY);
		endHibernate();
		//WorkInstructions move stage to PUT_UNDERWAY
		startHibernateAtYard1111();
		final WorkInstruction workInstruction1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
		workInstruction1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		_wiGkey = workInstruction1.getWiGkey();
		endHibernate();
	
		startHibernateAtYard1111();
		final WorkInstruction workInstruction2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
		workInstruction2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		_wiGkey = workInstruction2.getWiGkey();
		endHibernate();
	
		// The expected stage is the enum's key here, where the other multi-lift tests pass it as a
		// string literal.
		assertAutoDbData(WiMoveStageEnum.PUT_UNDERWAY.getKey(), wi1Gkey, wi2Gkey);
	}

	public void testOriginCarrierSlot() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge, move stage PLANNED");
		startHibernateAtYard1111();
		_dataVslDsch.reset();
		endHibernate();

		// Wait for ECI shared to reflect WI details.
		getAutoDbEciTestMethods().assertNonEmptyResult(String
						.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s'", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.05.02.82"),
						MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		final WorkInstruction workInstruction = _dataVslDsch.getCarryWi1();
		final UnitFacilityVisit ufv = workInstruction.getWiUfv();
		final LocPosition locPosition = ufv.getUfvArrivePosition();
		assertNotNull("ufv position is null", locPosition);
		final String newLocPosition = "010284";
		final CarrierVisit cv = ufv.getUfvActualIbCv();
		// The new position is built on the unit's actual inbound carrier visit, so only the slot
		// changes; its six digits 010284 appear as 01.02.84 after the vessel prefix.
		final LocPosition locPositionVessel = LocPosition.createLocPosition(cv, "010284", null);
		assertNotNull("LocPosition is null", locPositionVessel);
		LogUtils.forceLogAtInfo(LOGGER, String.format("changing the Origin Slot of UFV(%s) to(%s)", ufv, locPositionVessel));
		// correctPosition is called with false as its second argument on the unit facility visit.
		ufv.correctPosition(locPositionVessel, false);
		endHibernate();

		// Wait for ECI shared to reflect WI details with new Origin Slot.
		getAutoDbEciTestMethods().assertNonEmptyResult(String
						.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s'", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.01.02.84"),
						MAX_WAIT_MILLS);
	}

	// Disc scenario where user has deleted WIs
	public void testDischWIDelete() throws BizViolation {
		// After deleting every work instruction, WI#1's status row must stay with stage NONE and
		// no work queue instead of being removed.
		failIfNoAutoDbOrTeamsEci();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		startHibernateAtYard1111();
		_dataVslDsch.reset();
		endHibernate();

		// Wait for ECI shared to reflect WI1 details with PLANNED state
		final String sqlQuery = String
				.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s' and MOVE_STAGE = '%s' and WORK_QUEUE IS NOT NULL", _dataVslDsch.getCarryWi1Gkey(),
						"VESSEL.CLAD01.05.02.82", "PLANNED");
		final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		// The PLANNED row with a work queue must exist before the delete, so the later check sees
		// a change.
		autodbEciTestMethods.assertNonEmptyResult(sqlQuery, MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		// Delete all WIs from system
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName()));
		_hibernateApi.flush();
		endHibernate();

		// Wait for ECI shared to reflect WI1 details with NONE state
		final String sqlQuery2 = String
				.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s' and MOVE_STAGE = '%s' and WORK_QUEUE IS NULL", _dataVslDsch.getCarryWi1Gkey(),
						"VESSEL.CLAD01.05.02.82", "NONE");

		// The row is matched by the same WI ref and origin slot as before, now with stage NONE and
		// a null work queue.
		autodbEciTestMethods.assertNonEmptyResult(sqlQuery2, MAX_WAIT_MILLS);
	}

	// When WQ goes from Active to Inactive and back, WIs created while it is inactive are reflected only once it is active again.
	public void testWiWhenWqGoesToActiveToInactive() throws BizViolation {
		// Turns the WI's queue inactive and back active and expects WIs created while it is
		// inactive to appear only after reactivation.
		failIfNoAutoDbOrTeamsEci();
		LogUtils.forceLogAtInfo(LOGGER, "empty the WORK_INSTRUCTION_STATUS table in the AutoDB ECI Shared Database");
		// Emptying WORK_INSTRUCTION_STATUS first keeps rows from earlier tests from satisfying the
		// queries below.
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");

		final BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		startHibernateAtYard1111();
		data.reset();
		endHibernate();

		startHibernateAtYard1111();
		final WorkInstruction wi1 = data.getCarryWi1();
		final Serializable wi1Gkey = wi1.getWiGkey();
		LogUtils.forceLogAtInfo(LOGGER, String.format("create and update WI(%s)", wi1Gkey));
		// The door direction update is a change to the WI made after the reset, so its row is
		// written again.
		wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, String.format("wait for WI(%s) to be reflected in ECI Shared Database", wi1Gkey));
		final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		autodbEciTestMethods
				.assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)", wi1Gkey), MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		final WorkQueue workQueue = data.getCarryWi1().getWiWorkQueue();
		LogUtils.forceLogAtInfo(LOGGER, String.format("inactivate WQ(%s) in N4", workQueue));
		workQueue.setActive(false);

		// The queue's ECI name is taken inside the session and used for both QC_WORK_QUEUE_STATUS
		// queries.
		final String wqName = AutoDbWqId.of(workQueue).toString();
		endHibernate();
		LogUtils.forceLogAtInfo(LOGGER, String.format("wait for WQ(%s) to be reflected as inactive in ECI Shared Database", wqName));
		final String sqlNotWorkingQcWqForWq = String
				.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", wqName,
						"EMPTY");
		// The queue must show EMPTY in QC_WORK_QUEUE_STATUS before new WIs are added, so they are
		// created on a queue already known as inactive.
		autodbEciTestMethods.assertNonEmptyResult(sqlNotWorkingQcWqForWq, MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		final UnitFacilityVisit wi1Ufv = data.getCarryWi1().getWiUfv();
		// Both new WIs use WI#1's unit facility visit and the now inactive queue, with false as
		// the last argument.
		final WorkInstruction wi2 = createTestWorkInstruction(workQueue, wi1Ufv, WiMoveKindEnum.VeslDisch, false);
		final Serializable wi2Gkey = wi2.getWiGkey();
		final WorkInstruction wi3 = createTestWorkInstruction(workQueue, wi1Ufv, WiMoveKindEnum.VeslDisch, false);
		final Serializable wi3Gkey = wi3.getWiGkey();
		LogUtils.forceLogAtInfo(LOGGER, String.format("create new WIs(%s,%s) for(%s) in N4", wi2Gkey, wi3Gkey, wqName));
		endHibernate();

		// The two gkeys are joined with a comma for the IN list, for example 1001,1002.
		final String sqlWisForTwoRefIds = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)",
						wi2Gkey + "," + wi3Gkey);
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm new WIs(%s,%s) are not reflected in ECI Shared Database", wi2Gkey, wi3Gkey));
		// The new WIs must stay absent for MIN_WAIT_MILLS while the queue is inactive.
		autodbEciTestMethods.assertEmptyResult(sqlWisForTwoRefIds, MIN_WAIT_MILLS);

		startHibernateAtYard1111();
		final WorkQueue workQueue1 = data.getCarryWi1().getWiWorkQueue();
		LogUtils.forceLogAtInfo(LOGGER, String.format("reactivate WQ(%s) in N4", workQueue1));
		workQueue1.setActive(true);
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, String.format("wait for WQ(%s) to be reflected as active in ECI Shared Database", wqName));
		final String sqlWorkingQcWqForWq = String
				.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", wqName,
						"WORKING");
		autodbEciTestMethods.assertNonEmptyResult(sqlWorkingQcWqForWq, MAX_WAIT_MILLS);

		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm new WIs(%s,%s) are reflected in ECI Shared Database", wi2Gkey, wi3Gkey));
		// The queue was already seen as WORKING, so the new WIs are checked with a zero wait.
		autodbEciTestMethods.assertNonEmptyResult(sqlWisForTwoRefIds, 0L);
		assertTrue(true);
	}

	/**
	 * Assert that the AutoDB ECI component reports the container QC location correctly for SHOB moves.
	 *
	 * @throws BizViolation
	 */
	
	public void testContainerQcNextLocTypeSHOB() throws BizViolation {
		// Loads WI#1's unit onto its origin vessel as a SHOB move and sets both WIs to
		// ShiftOnBoard; WI#1's row must then show SHOB with VESSEL as next QC location type.
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();
		final BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		data.reset(true);
		_wiGkey = data.getCarryWi1Gkey();
		endHibernate();

		startHibernateAtYard1111();
		final MoveInfoBean info = MoveInfoBean.createDefaultMoveInfoBean(WiMoveKindEnum.ShiftOnBoard, ArgoUtils.timeNow());
		final CarrierVisit carrierVisit = CarrierVisit.findCarrierVisit(getFcy111(), LocTypeEnum.VESSEL, data.getOrigin1CvId());
		assertNotNull("carrierVisit is null", carrierVisit);
		// The vessel visit goes to WORKING in its own session before the unit is loaded onto it.
		carrierVisit.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
		endHibernate();
		startHibernateAtYard1111();
		// The carrier visit was loaded in the previous session, so it is refreshed here before
		// being passed to loadUnitToOutboundVisit.
		_hibernateApi.refresh(carrierVisit);
		// Slot 070282 with FWD on the same vessel visit turns the discharge unit into a shift on
		// board.
		getUnitManager().loadUnitToOutboundVisit(data.getUfv1(), carrierVisit, info, "070282", "FWD");
		endHibernate();
		// Any QC_WORK_QUEUE_STATUS row is enough here; it only shows that the queue side reacted
		// before the WIs change.
		getAutoDbEciTestMethods().assertNonEmptyResult("select * from QC_WORK_QUEUE_STATUS", MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		final WorkInstruction wi1 = (com.talbero.inventory.business.moves.WorkInstruction) _hibernateApi.load(com.talbero.inventory.business.moves.WorkInstruction.class, data.getCarryWi1Gkey());
		final WorkInstruction wi2 = (com.talbero.inventory.business.moves.WorkInstruction) _hibernateApi.load(com.talbero.inventory.business.moves.WorkInstruction.class, data.getCarryWi2Gkey());
		wi1.updateWiMoveKind(WiMoveKindEnum.ShiftOnBoard);
		wi2.updateWiMoveKind(WiMoveKindEnum.ShiftOnBoard);
		endHibernate();
		// Although the variable name says truck, the query expects VESSEL as next location type
		// with move kind SHOB.
		final String sqlFetchUnderwayNextAtTruckWisForWi1Ref = String.format(
						"select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_KIND = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", data.getCarryWi1Gkey(),
						"SHOB", "VESSEL");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtTruckWisForWi1Ref, MAX_WAIT_MILLS);
	}

	/**
	 * In this test WI moved from active work queue to inactive work queue
	 *
	 * @throws BizViolation
	 */
	public void testWiIsMovedFromActiveWqToInactiveWq() throws BizViolation, InterruptedException {
		// WI#1 is first put on a queue named activeWq, then moved to a queue named inActiveWq set
		// inactive, and its row must name the inactive queue.
		failIfNoAutoDbOrTeamsEci();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		//Setup the test entities
		resetDataForVslDisc(true, null, WiMoveStageEnum.PLANNED);
		startHibernateAtYard1111();
		final WorkQueue activeWq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), "activeWq");

		final WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
		// The first move happens in its own session, so the change to the inactive queue below is
		// a second, separate update.
		wi.updateWiWorkQueue(activeWq);
		_hibernateApi.save(activeWq);
		endHibernate();

		startHibernateAtYard1111();
		final WorkQueue inactiveWq = WorkQueue.findOrCreateWorkQueue(Preconditions.checkNotNull(ContextHelper.getThreadYard()).getYrdGkey(), "inActiveWq");

		inactiveWq.setActive(false);

		final WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
		wi1.updateWiWorkQueue(inactiveWq);
		// WI_WQ_PKEY is written explicitly alongside updateWiWorkQueue, as in the other
		// inactive-queue test.
		wi1.setFieldValue(MovesField.WI_WQ_PKEY, inactiveWq.getWqPkey());

		_hibernateApi.save(wi1);

		final String autodbInactiveWqName = AutoDbWqId.of(inactiveWq).toString();
		endHibernate();

		final String sqlForWiHasInactiveWq = String.format("select * from work_instruction_status where CONTAINER_WI_REF = '%s' and work_queue='%s'", _dataVslDsch.getCarryWi1Gkey(), autodbInactiveWqName);
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlForWiHasInactiveWq, MAX_WAIT_MILLS);
	}

	/**
	 * Asserts that the proper format is used to write the position on the carrier for generic carriers, i.e., unresolved booking vessels.
	 *
	 * @throws BizViolation
	 */
	public void testWiDoorDirOnCarrierWithGenCarrier() throws BizViolation {
		// Points a load unit's intended outbound visit at the generic carrier visit and expects
		// the built message map to give LOWBOLLARD or HIGHBOLLARD as orientation on carrier.
		failIfNoAutoDbOrTeamsEci();
		final BasicVesselLoadJobTestData vesselLoadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		startHibernateAtYard1111();
		vesselLoadJobTestData.reset();
		final UnitFacilityVisit ufv = vesselLoadJobTestData.getUfv();
		assertNotNull("ufv is null", ufv);

		// The generic carrier visit is looked up from the thread complex, which must be non-null.
		final CarrierVisit carrierVisit = CarrierVisit.getGenericCarrierVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
		assertNotNull("carrierVisit is null", carrierVisit);
		vesselLoadJobTestData.getUfv().setFieldValue(UnitField.UFV_INTENDED_OB_CV, carrierVisit);
		endHibernate();

		//the door direction on carrier for this WI should not be null - it should be LOWBOLLARD or HIGHBOLLARD
		final Map<String, Object> wiStatusMap = new HashMap<String, Object>();
		// The lambda runs inside a yard-1111 session and fills the map declared outside, which is
		// read after the session ends.
		sessionForYard1111().invokeRunnable(() -> {
			final com.talbero.inventory.business.moves.WorkInstruction wi = vesselLoadJobTestData.getCarryWi();
			AutoDbWorkInstructionUtil.loadWisUpdateEciMessageMap(wiStatusMap, wi, wi.getWiWorkQueue(), true);
		});
		assertFalse(wiStatusMap.isEmpty());
		// The orientation is read under the key CONTAINERORIENTATIONONCARRIER; any other value, or
		// none, fails the test.
		final boolean isLowOrHighBollard =
				"LOWBOLLARD".equals(wiStatusMap.get("CONTAINERORIENTATIONONCARRIER")) || "HIGHBOLLARD".equals(wiStatusMap.get("CONTAINERORIENTATIONONCARRIER"));
		assertTrue("Expecting the orientation on carrier to be either low bollard or high bollard", isLowOrHighBollard);
	}

	/**
	 * The logger sits at the end of the class but is static, so it is ready before any test or
	 * instance field uses it; the static block sets it to DEBUG when the class loads.
	 */
	private static final Logger LOGGER = Logger.getLogger(TwinWiStatusBusEventToEciMessageGeneratorSaTestSuite.class);
	static {
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * LOGGER is static, so it is already set when this instance field is initialised, even though
	 * both are declared after the tests.
	 */
	private CodeTimer _codeTimer = new CodeTimer(TwinWiStatusBusEventToEciMessageGeneratorSaTestSuite.LOGGER);

}
