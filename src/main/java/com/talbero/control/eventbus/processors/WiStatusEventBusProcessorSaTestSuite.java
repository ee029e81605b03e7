package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.teams.util.TeamsWorkInstructionUtil;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.sql.Date;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Integration tests for how work instruction changes are written to the Teams tables
 * work_instruction_status, qc_work_queue_status, agv_orders and asc_orders. Every test is skipped
 * unless setUp finds ECI initialised.
 */
public class WiStatusEventBusProcessorSaTestSuite extends TeamsTestCase {
	private static final Logger LOGGER = Logger.getLogger(WiStatusEventBusProcessorSaTestSuite.class);

	private static final String YARD_MODEL_CODE = "40286";
	/**
	 * Used both as the event wait timeout and as the polling deadline in the SQL checks.
	 */
	private static final int MAX_TEST_COMPLETION_TIME_SECS = 200;

	private static final String CNTR1 = "06UH000001";
	private static final String CNTR2 = "06UH000002";
	private static final String CNTR3 = "06UH000004";
	private static final String CNTR4 = "06UH000005";
	private static final String CNTR5 = "06UH000007";
	private static final String CAN_BLOCK_1_CELL_POS = "M60363.1";
	private static final String CAN_BLOCK_2_CELL_POS = "M70251.1";
	private static final String CAN_BLOCK_3_CELL_POS = "M80242.1";
	private static final String CAN_BLOCK_4_CELL_POS = "M90242.1";

	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
	private BasicVesselTwinDschJobTestData _dataVslDsch;
	private BasicVesselTwinLoadJobTestData _dataVslLoad;
	/**
	 * The WorkInstruction key the event listener matches. While it is null, a WorkInstruction
	 * listener never completes.
	 */
	private Serializable _wiCarry1Gkey;
	/**
	 * Set in setUp only when ECI is initialised, and cleared in tearDown.
	 */
	private boolean _isInitialized;

	static{
		// Forces debug logging for the class, so the polling and event messages are written.
		LOGGER.setLevel(Level.DEBUG);
	}

	public WiStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

    /**
     * Non-vessel moves finally update Teams records also. So this test makes sure about it.
     * @throws BizViolation
     * @throws InterruptedException
     */
	public void testWIStatusYard() throws BizViolation, InterruptedException{
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}

        LOGGER.info("truncate work_instruction_status table");
        // Clears only work_instruction_status. The other Teams tables keep their rows for this
        // test.
        getDatabaseHelper().execute("truncate TABLE WORK_INSTRUCTION_STATUS");

        resetDataForYard();

        String sqlStatment = "select * from WORK_INSTRUCTION_STATUS";

        List wiStatusViaJdbc = getDatabaseHelper().queryForList(sqlStatment);

        assertNotNull("There is not any record in the work_instruction_status table in teams database", wiStatusViaJdbc);
	}

    /**
     * Vessel discharge moves only update Teams records. Other types of moves do not update any data in Teams.
     * This test makes sure about it.
     * @throws BizViolation
     * @throws InterruptedException
     */
	public void testDisch() throws BizViolation, InterruptedException{
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}

        _dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        // make sure there is no records about wis in teams before tests
        deleteTeamsTables();

        SimpleFuture<Void> testCompletion = new SimpleFuture();
        listenForEvent(testCompletion, "WorkInstruction");
        // A null work queue type keeps the type that the discharge reset set up.
        resetDataForVslDisc(true, null, WiMoveStageEnum.FETCH_UNDERWAY);

        testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

        final Serializable gkey = _dataVslDsch.getCarryWi1Gkey();
        List queryForList = findWiRecords(true, gkey);
        assertNotNull(queryForList);
        Map map = (Map) queryForList.get(0);
        // Only the first matching row is inspected.
        String moveStage = (String) map.get("move_stage");
        assertNotNull(moveStage);
        assertEquals(WiMoveStageEnum.FETCH_UNDERWAY.getName(), moveStage);
	}

    /**
     * Vessel load moves only update Teams records to achieve move planning. However, any type of move set
     * from FETCH_UNDERWAY to COMPLETE changes only work_instruction_status table.
     * This test makes sure about it.
     * @throws BizViolation
     */
	public void testLoad() throws BizViolation{
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}

        // The twin-load data is created only when missing, then reset by resetDataForVslLoad
        // through dataSet.
        if(_dataVslLoad == null){
            _dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        }
        deleteTeamsTables();

        getTestComponent();
        SimpleFuture<Void> testCompletion = new SimpleFuture();
        listenForEvent(testCompletion, "WorkInstruction");

        resetDataForVslLoad();

        testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

        final Serializable gkey1 = _dataVslLoad.getCarryWi1Gkey();
        List queryForList1 = findWiRecords(true, gkey1);
        assertNotNull(queryForList1);
        Map map = (Map) queryForList1.get(0);
        String moveStage = (String) map.get("move_stage");
        assertNotNull(moveStage);
        assertEquals(WiMoveStageEnum.FETCH_UNDERWAY.getName(), moveStage);

        final Serializable gkey2 = _dataVslLoad.getCarryWi2Gkey();
        List queryForList2 = findWiRecords(true, gkey2);
        assertNotNull(queryForList2);
        Map map2 = (Map) queryForList2.get(0);
        final String predecessorUnitId = _dataVslLoad.getUnit1Id();
        // The second carry WI's logical predecessor is expected to be the first unit's id.
        assertEquals(predecessorUnitId, (String) map2.get("logical_predecessor"));
	}

    /**
     * WI orientation is changed to update destination_carrier_slot.
     * There are some cases must be checked. first case: twin unit.
     * @throws BizViolation
     */
    public void testOrientationOnCarrier() throws BizViolation {
        if (!_isInitialized) {
            LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
            return;
        }
        deleteTeamsTables();
        dataSet();
        SimpleFuture<Void> testCompletion = new SimpleFuture();
        listenForEvent(testCompletion, "WorkInstruction");
        //to make workInstruction's data up to date.
        updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);

        startHibernateAtYard1111();
        WorkInstruction wi1 =  _dataVslLoad.getCarryWi1();
        _wiCarry1Gkey = wi1.getWiGkey();
        // The first carry WI is saved with no tandem link to the next move before its door
        // direction is computed.
        wi1.updateWiIsTandemWithNext(false);   // twin un-twin

        UnitFacilityVisit ufv = wi1.getWiUfv();
        assertNotNull("unit facility visit is null", ufv);
        CarrierVisit cv = ufv.getUfvActualObCv();
        assertNotNull("carrier visit is null", cv);

        final String doorDirectionW1 = TeamsWorkInstructionUtil.findDoorDirectionString(wi1, cv);
        assertNotNull("orientation is null", doorDirectionW1);
        endHibernate();

        testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

        final Serializable gkey = _wiCarry1Gkey;
        List queryForList = findWiRecords(true, gkey);
        assertNotNull(queryForList);
        Map map = (Map) queryForList.get(0);
        String originCarrierSlot = (String) map.get("origin_carrier_slot");
        // A load WI is expected to have no origin carrier slot in its row.
        assertNull("origin_carrier_slot is not null", originCarrierSlot);
        String destinationCarrierSlot = (String) map.get("destination_carrier_slot");

        assertNotNull("destiantion carrier slot is null", destinationCarrierSlot);
        // The expected slot is read again from the shared twin-load test data.
        String actualDestination = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData().getTeamsPos1Destination();
        assertNotNull("actual destination carrier slot is null", actualDestination);
        assertEquals("destination carrier slot is not correct", actualDestination, destinationCarrierSlot);


        // reverse the vessel and make new query
        startHibernateAtYard1111();
        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull(vvd);
        // The vessel visit is reclassified as a barge, and its aft and fore bollards are swapped
        // to reverse the berthing. The door direction computed afterwards is expected to differ
        // from the first one.
        vvd.setFieldValue(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.BARGE);

        VesselVisitBerthing vvb = vvd.getLastBerthing();
        assertNotNull(vvb);
        final String vvbBollardAft = vvb.getBrthgAbsBollardAft();
        final String vvbBolladFwd  = vvb.getBrthgAbsBollardFore();
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, vvbBolladFwd);
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, vvbBollardAft);
        endHibernate();

        //calculate new orientation
        startHibernateAtYard1111();
        WorkInstruction wi2 =  _dataVslLoad.getCarryWi1();
        // The move stage is updated again before the door direction is recomputed.
        wi1.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
        final String doorDirectionW2 = TeamsWorkInstructionUtil.findDoorDirectionString(wi2, cv);
        assertNotNull("orientation is null", doorDirectionW2);
        endHibernate();

        // check if orientation has been changed
        assertNotSame(String.format("since the ship reversed the values(%s,%s) should be different", doorDirectionW1, doorDirectionW2), doorDirectionW1, doorDirectionW2);
    }

    /**
     * Checks that a high bollard forward indicator can be computed for the last berthing of the
     * load carry WI's outbound vessel visit.
     */
    public void testWhenVvbSetToYard() throws BizViolation {
        if (!_isInitialized) {
            LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
            return;
        }
        if (_dataVslLoad == null) {
            _dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        }
        dataSet();

        startHibernateAtYard1111();

        CarrierVisit cv =  _dataVslLoad.getCarryWi1().getWiUfv().getUfvActualObCv();
        assertNotNull(cv);
        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull(vvd);
        VesselVisitBerthing vvb = vvd.getLastBerthing();
        assertNotNull(vvb);

        // check that the high bollard forward indicator can be resolved for the berthing
        IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
        Boolean result = controlManager.getHighBollardForwardIndicator(vvb);
        assertNotNull(result);
        endHibernate();
    }

    /**
     * Runs the discharge WI on an inactive LOAD work queue, then moves the WI to CARRY_READY. No
     * CARRY_READY row may appear. Because the check only returns false at its deadline, this test
     * always waits the full 200 seconds.
     */
    public void testInactiveWi() throws BizViolation, InterruptedException{
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
        _dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        // make sure there is no records about wis in teams before tests
        deleteTeamsTables();

        SimpleFuture<Void> testCompletion = new SimpleFuture();
        listenForEvent(testCompletion, "WorkInstruction");
        resetDataForVslDisc(false, WqTypeEnum.LOAD, WiMoveStageEnum.FETCH_UNDERWAY);

        testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

        // A fresh future is registered for the second update.
        testCompletion = new SimpleFuture();
        listenForEvent(testCompletion, "WorkInstruction");
        startHibernateAtYard1111();

        WorkInstruction wi = _dataVslDsch.getCarryWi1();
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        endHibernate();
        testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

        String sqlStatement = String.format("select * from WORK_INSTRUCTION_STATUS where container_wi_ref = '%s' and move_stage = '%s'",
                _dataVslDsch.getCarryWi1Gkey(), "CARRY_READY");

        assertFalse("should not update wi", checkUpdatedRecordFromSqlStatement(sqlStatement));
    }

    /**
     * With an inactive DISCH work queue, a FETCH_UNDERWAY discharge WI must still produce exactly
     * one work_instruction_status row.
     */
    public void testInactiveWqButWorkingWi() throws BizViolation, InterruptedException{
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
        _dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        // make sure there is no records about wis in teams before tests
        deleteTeamsTables();

        SimpleFuture<Void> testCompletion = new SimpleFuture();
        listenForEvent(testCompletion, "WorkInstruction");
        resetDataForVslDisc(false, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);

        testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

        String sqlStatement = String.format("select * from WORK_INSTRUCTION_STATUS where container_wi_ref = '%s'", _dataVslDsch.getCarryWi1Gkey());

        assertTrue("should update wi=" + _dataVslDsch.getCarryWi1Gkey(), checkUpdatedRecordFromSqlStatement(sqlStatement));
    }

    /**
     * With an active DISCH work queue, a FETCH_UNDERWAY discharge WI must produce exactly one
     * work_instruction_status row.
     */
    public void testDiscActiveWqAndFetchUnderwayWi() throws BizViolation, InterruptedException{
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
        _dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        // make sure there is no records about wis in teams before tests
        deleteTeamsTables();

        SimpleFuture<Void> testCompletion = new SimpleFuture();
        listenForEvent(testCompletion, "WorkInstruction");

        resetDataForVslDisc(true, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);

        testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

        String sqlStatement = String.format("select * from WORK_INSTRUCTION_STATUS where container_wi_ref = '%s'", _dataVslDsch.getCarryWi1Gkey());

        assertTrue("should update wi", checkUpdatedRecordFromSqlStatement(sqlStatement));
    }

    /**
     * When twin moves set move status to CARRY or COMPLETE for agv, update both destination of Wis
     */
	public void testWiPositionChangesForTwinMoves() throws BizViolation {
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}

		BasicInterBlockTwinJobTestData data = resetSetup();

		// dispatch a work instruction in order to complete flow for the first phase
		// real flow is Agv and Asc(Agv nad Lifter for Asc in IB), blocks in between. Making basic first phase is enough for TIB
		SimpleFuture<Void> testCompletion1 = new SimpleFuture();

		listenForEvent(testCompletion1, "WorkAssignment");

		startHibernateWithUser(getEciUserContext());
		// Dispatches the twinned carry WI. The WorkAssignment listener completes on the next
		// assignment update.
		data.dispatchTwinnedCarryWi();
		Serializable wiGkeyForAgv = data.getCarryWi1().getWiGkey();
		endHibernate();

		testCompletion1.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

		// Set Status of Asc wi to PUT_UNDERWAY
		SimpleFuture<Void> testCompletion2 = new SimpleFuture();
		listenForEvent(testCompletion2, "WorkAssignment");
		startHibernateWithUser(getEciUserContext());
		// The ASC WI is the next work instruction on the first unit's yard visit.
		WorkInstruction wiForAsc = data.getUyv1().getNextWorkInstruction();
		Serializable wiGkeyForAsc = wiForAsc.getWiGkey();

		// check tripled to pos. it will be checked again in easy way
		ControlTestUtils.assertPosIsTp(wiForAsc.getWiToPosition());

		endHibernate();

		startHibernateWithUser(getEciUserContext());
		// Creating the work assignment for the fetch CHE raises the WorkAssignment update that the
		// second future waits for.
		ControlTestUtils.findOrCreateWorkAssignment(data.getFetchChe1(), wiForAsc); // create
																					// work
																					// assignment
		endHibernate();

		testCompletion2.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

		// Both order tables must hold a row for these WIs before the door directions are reset.
		waitAndAssertForTeamsData(wiGkeyForAgv, wiGkeyForAsc);

		// Reset the door direction in asc_orders, w/o updating planned
		String newDestination = "YARD.01ASC.1.008.1";
		// Clears the door direction in the ASC order, leaving the planned destination as it is. A
		// WATERSIDE value found later can then only come from a new write triggered by the WI
		// update.
		updateTeams(String.format("update asc_orders set door_direction_in_yard ='%s' where container_wi_ref = '%s' ", "UNKNOWN", wiGkeyForAsc.toString()));
		startHibernateWithUser(getEciUserContext());
		WorkInstruction ascWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiGkeyForAsc);
		assertNotNull(ascWi);
		LocPosition ascWiLocPosition = ascWi.getWiPosition();
		assertNotNull("asc wi position is null", ascWiLocPosition);
		EciPosition newEciPosition = new EciPosition(getEciUserContext(), "YARD.01ASC.1.008.1", EquipBasicLengthEnum.BASIC20);
		assertNotNull("could not convert new position into LocPosition", newEciPosition);
		LocPosition newLocPosition = newEciPosition.getLocPosition();
		// The new position must differ from the WI's current one, so that updateWiPosition is a
		// real change.
		assertFalse("the new position is same with wi's location", ascWiLocPosition.equals(newLocPosition));
		ascWi.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		LocPosition ascLocPosition = convertToLocPosition(newEciPosition.getFormattedPosition());

		// Same reason: the update below must change the position for the processor to react.
		assertTrue("work instruction location is same with new location", !ascWi.getWiPosition().equals(ascLocPosition));
		ascWi.updateWiPosition(ascLocPosition);
		endHibernate();

		assertTrue(checkUpdatedRecordFromSqlStatement(String.format("select * from work_instruction_status where container_wi_ref = %s and move_stage='%s' ", wiGkeyForAsc, WiMoveStageEnum.PUT_UNDERWAY.getKey())));
		// check door direction by using from_position and to_position value wi table is watersied, asc orders destination is updated, door direction is
		// waterside
        assertOrderDoorDirection(String.format("select * from asc_orders where container_wi_ref = '%s' and door_direction_in_yard = '%s'", wiGkeyForAsc.toString(), "WATERSIDE"));
        // converting value back to new and check agv orders position ( because position is same with yard) First change DD then update wi's position
		startHibernateWithUser(getEciUserContext());
		ValueObject toPosVao = new ValueObject(null);
		toPosVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, ascWi.getWiToPosition());
		toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
		toPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		// Builds the expected planned destination by converting the WI's to-position into its ECI
		// form for a 20-foot ASC move. The value is used in the asc_orders check below.
		String teamsToTz = (String) EciExtensionUtils.transformN4ToEci("teams1", InventoryBizMetafield.WI_TO_POS_SLOT, toPosVao);
		endHibernate();
		assertAscOrdersRecordLocation(wiGkeyForAsc.toString(), teamsToTz);

		// now check agv orders destination door direction and position
		startHibernateWithUser(getEciUserContext());

		Serializable carryWi1Gkey = data.getCarryWi1Gkey();
		Serializable carryWi2Gkey = data.getCarryWi2Gkey();

		WorkInstruction agvWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, carryWi1Gkey);
		LocPosition agvWiPosition = agvWi.getWiPosition();
		assertNotNull("wi position is null", agvWiPosition);

		// The AGV WI must not already be at the new position, so that the update below is a real
		// change.
		assertFalse(newLocPosition.equals(agvWiPosition));
		agvWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		LocPosition agvLocPosition = convertToLocPosition("YARD.01ASC.1.008.1");
		agvWi.updateWiPosition(agvLocPosition);
		endHibernate();

		toPosVao = new ValueObject(null);
		toPosVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, ascWi.getWiToPosition());
		toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
		toPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		// Recomputed after the AGV WI moved. The AGV order's planned destination is expected to
		// equal the ASC WI's converted to-position.
		final String teamsUpdatedToTz = (String) EciExtensionUtils.transformN4ToEci("teams1", InventoryBizMetafield.WI_TO_POS_SLOT, toPosVao);
		assertAgvOrdersRecordLocation(carryWi1Gkey.toString(), teamsUpdatedToTz, true);

		// Both door columns are set to UNKNOWN, so the final WATERSIDE check reflects the write
		// made after the COMPLETE update.
		updateTeams(String.format("update agv_orders set dest_door_1='%s', dest_door_2='%s' where container_wi_ref_1 = '%s' and container_wi_ref_2 = '%s'", "UNKNOWN",
				"UNKNOWN", carryWi1Gkey, carryWi2Gkey));

		startHibernateWithUser(getEciUserContext());
		agvWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, carryWi1Gkey);
		agvWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		// update Agv's wi position to correct position( check if position and door direction are from teams)
		LocPosition agvLocPosition1 = convertToLocPosition("YARD.01ASC.1.003.1");
		agvWi.updateWiPosition(agvLocPosition1);
		endHibernate();

		// The planned destination checked here is not the position just written.
		assertAgvOrdersRecordLocation(carryWi1Gkey.toString(), "YARD.01ASC.1.007.1", true);
		// yes comparison is correct
		assertOrderDoorDirection(String.format("select * from agv_orders where  container_wi_ref_1 = '%s' and container_wi_ref_2 = '%s'  and dest_door_1 = '%s' and dest_door_2 = '%s' ",
                carryWi1Gkey.toString(), carryWi2Gkey.toString(), "WATERSIDE", "WATERSIDE"));

	}

    /**
     * Just checking if wi loc type and next loc type are updating or not after set loc position
     */
	public void testWiLocTypeAndNextLocType() throws BizViolation {
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}

		deleteTeamsTables();

		// Agv is not dispatched (job assignment is moved to finish just yet)
		String wiSqlStatement = "select * from work_instruction_status where container_wi_ref = '%s' and container_qc_loc_type = '%s' and container_next_qc_loc_type = '%s'";
		startHibernateWithUser(getEciUserContext());
		BasicVesselDschJobTestData dataVslDschJob = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dataVslDschJob.reset();
		final Serializable wiGkey = dataVslDschJob.getCarryWiGkey();
		endHibernate();

		String sqlStatement = String.format(wiSqlStatement, wiGkey, "VESSEL", "AGV");

		// Before any position change, the row must show VESSEL as the location type and AGV as the
		// next one.
		findUpdatedRecordsFromSqlStatement(true, sqlStatement);

		startHibernateWithUser(getEciUserContext());
		// APRN is passed as the yard slot name for a position of the unit's basic length.
		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "APRN", null, dataVslDschJob.getUfv().getBasicLength(), true);
		WorkInstruction wi = dataVslDschJob.getCarryWi();
		wi.setFieldValue(MovesField.WI_POSITION, pos);

		endHibernate();
		sqlStatement = String.format(wiSqlStatement, wiGkey, "VESSEL", "APRON");

		// QC_LOC_TYPE have to be equal to VESSEL and next loc type have to be equal to APRON
		findUpdatedRecordsFromSqlStatement(true, sqlStatement);
	}

    /**
     * Makes sure if quad moves get multiLift value and is updated in the work_instruction_status table
     * @throws BizViolation BizViolation
     */
	public void testMultiLiftForQuad() throws BizViolation {
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
		// make sure there is no records about wis in teams before tests
		deleteTeamsTables();

		startHibernateAtYard1111();
		// Purge any units from CMPH ....
		purgeUnitAndWI();
		endHibernate();

		startHibernateAtYard1111();

		Container ctr1 = Container.findOrCreateContainer(CNTR1, "2200", DataSourceEnum.TESTING);
		Container ctr2 = Container.findOrCreateContainer(CNTR2, "2200", DataSourceEnum.TESTING);
		Container ctr3 = Container.findOrCreateContainer(CNTR3, "2200", DataSourceEnum.TESTING);
		Container ctr4 = Container.findOrCreateContainer(CNTR4, "2200", DataSourceEnum.TESTING);
		Container ctr5 = Container.findOrCreateContainer(CNTR5, "2200", DataSourceEnum.TESTING);

		//
		// Roll these units into can blocks
		//
		UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager");
		Facility facility = ContextHelper.getThreadFacility();
		// Units and containers created below are tagged with the TESTING data source.
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

		// create 4 ufvs one for each CAN block bay
		UnitFacilityVisit ufv1 = unitManager.createYardBornUnit(facility, ctr1, CAN_BLOCK_1_CELL_POS, null);
		UnitFacilityVisit ufv2 = unitManager.createYardBornUnit(facility, ctr2, CAN_BLOCK_2_CELL_POS, null);
		UnitFacilityVisit ufv3 = unitManager.createYardBornUnit(facility, ctr3, CAN_BLOCK_3_CELL_POS, null);
		UnitFacilityVisit ufv4 = unitManager.createYardBornUnit(facility, ctr4, CAN_BLOCK_4_CELL_POS, null);
		// this unit is used for get yardVisit
		UnitFacilityVisit ufv5 = unitManager.createYardBornUnit(facility, ctr5, CAN_BLOCK_4_CELL_POS, null);
		//
		// create a dummy work queue
		//
		String wqName = "wq";
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		// The queue must be active for the qc_work_queue_status row below to matter.
		wq.setActive(true);

		// qc_work_queue_status records are keep status about wis. Without this record and with active records in work_queue table it goes unexpected branch
		insertIntoQcWqStatusTeams(wqName);

		// create a work instruction for truck pad
		WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi1);
		Serializable wi1Gkey = wi1.getWiGkey();

		WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi2);
		Serializable wi2Gkey = wi2.getWiGkey();

		WorkInstruction wi3 = createTestWorkInstruction(wq, ufv3, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi3);
		Serializable wi3Gkey = wi3.getWiGkey();

		WorkInstruction wi4 = createTestWorkInstruction(wq, ufv4, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi4);
		Serializable wi4Gkey = wi4.getWiGkey();

		endHibernate();

		String sql = "select * from work_instruction_status where container_wi_ref = %s and move_stage = '%s'";

		// Each new WI's seeded row is expected to be readable at PLANNED before the stages change.
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi1Gkey, WiMoveStageEnum.PLANNED.getKey()));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi2Gkey, WiMoveStageEnum.PLANNED.getKey()));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi3Gkey, WiMoveStageEnum.PLANNED.getKey()));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi4Gkey, WiMoveStageEnum.PLANNED.getKey()));

		startHibernateAtYard1111();

		// wi1 multi_lift = 1
		wi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		// All four WIs share move number 1.0, with sequences 1 to 4, so they form one lift. They
		// alternate twin NEXT and twin PREV, and are tandem-linked in order.
		wi1.setFieldValue(MovesField.WI_MOVE_NUMBER, 1d);
		wi1.setFieldValue(MovesField.WI_SEQUENCE, 1);
		wi1.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NEXT);
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.FALSE);
		wi1.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi1.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		wi1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.saveOrUpdate(wi1);
		// Flushed after each WI so every change reaches the database on its own.
		_hibernateApi.flush();
		// wi2 multi_lift =-1
		wi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Gkey);
		wi2.setFieldValue(MovesField.WI_MOVE_NUMBER, 1d);
		wi2.setFieldValue(MovesField.WI_SEQUENCE, 2);
		wi2.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.PREV);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.saveOrUpdate(wi2);
		_hibernateApi.flush();

		// wi3 multi_lift = 1
		wi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi3Gkey);
		wi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 1d);
		wi3.setFieldValue(MovesField.WI_SEQUENCE, 3);
		wi3.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NEXT);
		wi3.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
		wi3.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);
		wi3.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi3.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		wi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.saveOrUpdate(wi3);
		_hibernateApi.flush();

		// wi4 multi_lift = -1
		wi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi4Gkey);
		wi4.setFieldValue(MovesField.WI_MOVE_NUMBER, 1d);
		wi4.setFieldValue(MovesField.WI_SEQUENCE, 4);
		wi4.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.PREV);
		wi4.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.FALSE);
		wi4.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);
		wi4.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi4.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		wi4.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.saveOrUpdate(wi4);
		_hibernateApi.flush();

		endHibernate();
		// check wi1, wi3 gets 1 for multilift and wi2, wi4 gets -1    -> lift_reference
		Serializable[] gkeys = { wi1Gkey, wi2Gkey, wi3Gkey, wi4Gkey};
		final String moveStage = WiMoveStageEnum.CARRY_UNDERWAY.getKey();
		assertTeamsData(gkeys, moveStage);

        // let check if the multiLift is updated after carrier visit change
        sql = "select * from work_instruction_status where container_id = '%s'";
		assertTeamsData(gkeys, WiMoveStageEnum.CARRY_UNDERWAY.getKey());

		// change the yard visit of the first work instruction
		startHibernateAtYard1111();
		wi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		// Index 1 now holds wi1's own gkey, so the following assertTeamsData compares wi1 with
		// itself at indexes 0 and 1.
		gkeys[1] = wi1.getWiGkey();
		UnitYardVisit uyv = ufv5.getUyvForYard(ContextHelper.getThreadYard());
		// Moves wi1 onto the yard visit of ufv5, which sits in the same cell as ufv4. This lets
		// the test observe how the lift references react to a changed yard visit.
		wi1.setFieldValue(MovesField.WI_UYV, uyv.getUyvGkey());
		_hibernateApi.saveOrUpdate(wi1);
		_hibernateApi.flush();

		endHibernate();

		// now all multilifts are completed what happens to lift reference. this can be checked only looking quality of teams data
        sql = "select * from work_instruction_status where container_id = '%s'";
		assertTeamsData(gkeys, WiMoveStageEnum.CARRY_UNDERWAY.getKey());
	}

	/**
	 * Two quad moves where two of moves have been affected by swapping agv after move stage update. Two moves get reference one two and 2 others get reference
	 * 2
	 * 
	 * @throws BizViolation
	 *             BizViolation
	 */
	public void testQuadMovesWhenAgvSwappedByTeams() throws BizViolation {
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
		// make sure there is no records about wis in teams before tests
		deleteTeamsTables();

		startHibernateAtYard1111();
		// Purge any units from CMPH ....
		purgeUnitAndWI();
		endHibernate();

		startHibernateAtYard1111();

		Container ctr1 = Container.findOrCreateContainer(CNTR1, "2200", DataSourceEnum.TESTING);
		Container ctr2 = Container.findOrCreateContainer(CNTR2, "2200", DataSourceEnum.TESTING);
		Container ctr3 = Container.findOrCreateContainer(CNTR3, "2200", DataSourceEnum.TESTING);
		Container ctr4 = Container.findOrCreateContainer(CNTR4, "2200", DataSourceEnum.TESTING);
		Container ctr5 = Container.findOrCreateContainer(CNTR5, "2200", DataSourceEnum.TESTING);

		//
		// Roll these units into can blocks
		//
		UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager");
		Facility facility = ContextHelper.getThreadFacility();
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

		// create 4 ufvs one for each CAN block bay
		assert facility != null;
		UnitFacilityVisit ufv1 = unitManager.createYardBornUnit(facility, ctr1, CAN_BLOCK_1_CELL_POS, null);
		UnitFacilityVisit ufv2 = unitManager.createYardBornUnit(facility, ctr2, CAN_BLOCK_2_CELL_POS, null);
		UnitFacilityVisit ufv3 = unitManager.createYardBornUnit(facility, ctr3, CAN_BLOCK_3_CELL_POS, null);
		UnitFacilityVisit ufv4 = unitManager.createYardBornUnit(facility, ctr4, CAN_BLOCK_4_CELL_POS, null);

		//
		// create a dummy work queue
		//
		String wqName = "wq";
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);

		// qc_work_queue_status records are keep status about wis. Without this record and with active records in work_queue table it goes unexpected branch
		insertIntoQcWqStatusTeams(wqName);

		// create a work instruction for truck pad
		WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi1);
		Serializable wi1Gkey = wi1.getWiGkey();

		WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi2);
		Serializable wi2Gkey = wi2.getWiGkey();

		WorkInstruction wi3 = createTestWorkInstruction(wq, ufv3, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi3);
		Serializable wi3Gkey = wi3.getWiGkey();

		WorkInstruction wi4 = createTestWorkInstruction(wq, ufv4, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi4);
		Serializable wi4Gkey = wi4.getWiGkey();

		endHibernate();

		String sql = "select * from work_instruction_status where container_wi_ref = %s and move_stage = '%s'";

		checkUpdatedRecordFromSqlStatement(String.format(sql, wi1Gkey, WiMoveStageEnum.PLANNED.getKey()));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi2Gkey, WiMoveStageEnum.PLANNED.getKey()));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi3Gkey, WiMoveStageEnum.PLANNED.getKey()));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi4Gkey, WiMoveStageEnum.PLANNED.getKey()));

		startHibernateAtYard1111();

		// wi1 multi_lift = 1
		wi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		wi1.setFieldValue(MovesField.WI_MOVE_NUMBER, 1d);
		wi1.setFieldValue(MovesField.WI_SEQUENCE, 1);
		wi1.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NEXT);
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.FALSE);
		wi1.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi1.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		wi1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.saveOrUpdate(wi1);
		_hibernateApi.flush();
		// wi2 multi_lift =-1
		wi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Gkey);
		wi2.setFieldValue(MovesField.WI_MOVE_NUMBER, 1d);
		wi2.setFieldValue(MovesField.WI_SEQUENCE, 2);
		wi2.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.PREV);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.saveOrUpdate(wi2);
		_hibernateApi.flush();

		// wi3 multi_lift = 1
		wi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi3Gkey);
		wi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 1d);
		wi3.setFieldValue(MovesField.WI_SEQUENCE, 3);
		wi3.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NEXT);
		wi3.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
		wi3.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);
		wi3.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi3.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		wi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.saveOrUpdate(wi3);
		_hibernateApi.flush();

		// wi4 multi_lift = -1
		wi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi4Gkey);
		wi4.setFieldValue(MovesField.WI_MOVE_NUMBER, 1d);
		wi4.setFieldValue(MovesField.WI_SEQUENCE, 4);
		wi4.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.PREV);
		wi4.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.FALSE);
		wi4.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);
		wi4.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi4.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		wi4.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.saveOrUpdate(wi4);
		_hibernateApi.flush();

		endHibernate();
		// check wi1, wi3 gets 1 for multilift and wi2, wi4 gets -1    -> lift_reference
		Serializable[] gkeys = { wi1Gkey, wi2Gkey, wi3Gkey, wi4Gkey};
		final String moveStage = WiMoveStageEnum.CARRY_UNDERWAY.getKey();
		assertTeamsData(gkeys, moveStage);
	}

    /**
     * Tests if triplet moves get multiLift value and is updated in the work_instruction_status table.
     * @throws BizViolation BizViolation
     */
	public void testMultiLiftForTriplet() throws BizViolation {
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
		// make sure there is no records about wis in teams before tests
		deleteTeamsTables();

		startHibernateAtYard1111();
		// Purge any units from CMPH ....
		purgeUnitAndWI();
		endHibernate();

		startHibernateAtYard1111();

		Container ctr1 = Container.findOrCreateContainer(CNTR1, "2200", DataSourceEnum.TESTING);
		Container ctr2 = Container.findOrCreateContainer(CNTR2, "2200", DataSourceEnum.TESTING);
		// An ISO starting 42, unlike the 22 of the other two, so this unit differs in length and
		// makes the third move of the triplet.
		Container ctr3 = Container.findOrCreateContainer(CNTR3, "4200", DataSourceEnum.TESTING); // tripled container

		//
		// Roll these units into can blocks
		//
		UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager");
		Facility facility = ContextHelper.getThreadFacility();
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

		// create one ufv for each CAN block bay
		UnitFacilityVisit ufv1 = unitManager.createYardBornUnit(facility, ctr1, CAN_BLOCK_1_CELL_POS, null);
		UnitFacilityVisit ufv2 = unitManager.createYardBornUnit(facility, ctr2, CAN_BLOCK_2_CELL_POS, null);
		UnitFacilityVisit ufv3 = unitManager.createYardBornUnit(facility, ctr3, CAN_BLOCK_3_CELL_POS, null);

		//
		// create a dummy work queue
		//
		String wqName = "wq";
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);

		// qc_work_queue_status records are keep status about wis. Without this record and with active records in work_queue table it goes unexpected branch
		insertIntoQcWqStatusTeams(wqName);

		// create a work instruction for truck pad
		WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi1);
		Serializable wi1Gkey = wi1.getWiGkey();

		WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi2);
		Serializable wi2Gkey = wi2.getWiGkey();

		WorkInstruction wi3 = createTestWorkInstruction(wq, ufv3, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi3);
		Serializable wi3Gkey = wi3.getWiGkey();

		endHibernate();

		String sql = "select * from work_instruction_status where container_wi_ref = %s ";

		checkUpdatedRecordFromSqlStatement(String.format(sql, wi1Gkey));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi2Gkey));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi3Gkey));

		startHibernateAtYard1111();

		// wi1 multi_lift = 1
		wi1 = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, wi1Gkey);
		wi1.setFieldValue(MovesField.WI_SEQUENCE, 1);
		wi1.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NEXT);
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.FALSE);
		wi1.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		// dispatch carry move
		wi1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		
		// wi2 multi_lift = -1
		wi2 = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, wi2Gkey);
		wi2.setFieldValue(MovesField.WI_SEQUENCE, 2);
		wi2.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.PREV);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		// dispatch carry move
		wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		
		// wi3 multi_lift = 0
		wi3 = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, wi3Gkey);
		wi3.setFieldValue(MovesField.WI_SEQUENCE, 3);
		// Not twinned but tandem with the previous move. The assertion below still expects its
		// lift reference to equal wi1's.
		wi3.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NONE);
		wi3.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.FALSE);
		wi3.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);
		wi3.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.FALSE);

		// dispatch carry move
		wi3.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		
		endHibernate();
		Serializable[] gkeys = { wi1Gkey, wi2Gkey, wi3Gkey};
		assertTeamsData(gkeys, WiMoveStageEnum.PUT_UNDERWAY.getKey());
	}

    /**
     * Assuming two moves don't create a twin. For example from quay to can block there is always different tier. If these
     * two moves are on the dispatch they will get multiLift value. These multiLift are updated in the
     * work_instruction_status table in Teams database.
     * @throws BizViolation BizViolation
     */
	public void testMultiLiftForTwin() throws BizViolation {
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
		// make sure there is no records about wis in teams before tests
		deleteTeamsTables();

		startHibernateAtYard1111();
		// Purge any units from CMPH ....
		purgeUnitAndWI();
		endHibernate();

		startHibernateAtYard1111();

		Container ctr1 = Container.findOrCreateContainer(CNTR1, "2200", DataSourceEnum.TESTING);
		Container ctr2 = Container.findOrCreateContainer(CNTR2, "2200", DataSourceEnum.TESTING);

		//
		// Roll these units into can blocks
		//
		UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager");
		Facility facility = ContextHelper.getThreadFacility();
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

		// create one ufv for each CAN block bay
		UnitFacilityVisit ufv1 = unitManager.createYardBornUnit(facility, ctr1, CAN_BLOCK_1_CELL_POS, null);
		UnitFacilityVisit ufv2 = unitManager.createYardBornUnit(facility, ctr2, CAN_BLOCK_2_CELL_POS, null);

		//
		// create a dummy work queue
		//
		String wqName = "wq";
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);

		// qc_work_queue_status records are keep status about wis. Without this record and with active records in work_queue table it goes unexpected branch
		insertIntoQcWqStatusTeams(wqName);

		// create a work instruction for truck pad
		WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi1);
		Serializable wi1Gkey = wi1.getWiGkey();

		WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi2);
		Serializable wi2Gkey = wi2.getWiGkey();

		endHibernate();

		String sql = "select * from work_instruction_status where container_wi_ref = %s ";

		checkUpdatedRecordFromSqlStatement(String.format(sql, wi1Gkey));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi2Gkey));

		startHibernateAtYard1111();

		// wi1 multi_lift = 1
		wi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		wi1.setFieldValue(MovesField.WI_SEQUENCE, 1);
		wi1.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NEXT);
		// Twin flags are set but both tandem flags are false. The test still expects both rows to
		// share lift and carry references.
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.FALSE);
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.FALSE);
		wi1.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi1.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);

		// wi2 multi_lift = 2
		wi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Gkey);
		wi2.setFieldValue(MovesField.WI_SEQUENCE, 2);
		wi2.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.PREV);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.FALSE);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.FALSE);
		wi2.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);

		endHibernate();
		
		SimpleFuture<Void> testCompletion = new SimpleFuture();
		listenForEvent(testCompletion, "WorkInstruction");
		startHibernateAtYard1111();
		wi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		wi1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		// Assigned before the session ends, so the listener registered just above can match this
		// WI's update.
		_wiCarry1Gkey = wi1.getWiGkey();
		endHibernate();
		testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);
		
		testCompletion = new SimpleFuture();
		listenForEvent(testCompletion, "WorkInstruction");
		startHibernateAtYard1111();
		wi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Gkey);
		wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		// Switched to wi2 so the second wait completes on wi2's update instead of wi1's.
		_wiCarry1Gkey = wi2.getWiGkey();
		endHibernate();
		testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);
		
		Serializable[] gkeys = { wi1Gkey, wi2Gkey};
		assertTeamsData(gkeys, WiMoveStageEnum.PUT_UNDERWAY.getKey());
	}

    /**
     * Assuming "twin_with" is not twin but tandem and "intended_fetch" is false. For example the move which is not twinned
     * went to can block and fetched another tandem. Although there is tandem moves with twin_with it does not have twinned
     * flag and these two moves do not keep twin relation, so they must not get multiLift value.
     * @throws BizViolation BizViolation
     */
	public void testMultiLiftForOnlyTandemNotTwinned() throws BizViolation {
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
		// make sure there is no records about wis in teams before tests
		deleteTeamsTables();

		startHibernateAtYard1111();
		// Purge any units from CMPH ....
		purgeUnitAndWI();
		endHibernate();

		startHibernateAtYard1111();

		Container ctr1 = Container.findOrCreateContainer(CNTR1, "2200", DataSourceEnum.TESTING);
		Container ctr2 = Container.findOrCreateContainer(CNTR2, "2200", DataSourceEnum.TESTING);

		//
		// Roll these units into can blocks
		//
		UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager");
		Facility facility = ContextHelper.getThreadFacility();
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

		// create one ufv for each CAN block bay
		UnitFacilityVisit ufv1 = unitManager.createYardBornUnit(facility, ctr1, CAN_BLOCK_1_CELL_POS, null);
		UnitFacilityVisit ufv2 = unitManager.createYardBornUnit(facility, ctr2, CAN_BLOCK_2_CELL_POS, null);

		//
		// create a dummy work queue
		//
		String wqName = "wq";
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);

		// qc_work_queue_status records are keep status about wis. Without this record and with active records in work_queue table it goes unexpected branch
		insertIntoQcWqStatusTeams(wqName);

		// create a work instruction for truck pad
		WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi1);
		Serializable wi1Gkey = wi1.getWiGkey();

		WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi2);
		Serializable wi2Gkey = wi2.getWiGkey();

		endHibernate();

		String sql = "select * from work_instruction_status where container_wi_ref = %s ";

		checkUpdatedRecordFromSqlStatement(String.format(sql, wi1Gkey));
		checkUpdatedRecordFromSqlStatement(String.format(sql, wi2Gkey));

		startHibernateAtYard1111();

		// wi1 twin_tandem = -1
		wi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		wi1.setFieldValue(MovesField.WI_SEQUENCE, 1);
		// No twin link and no intended fetch; the WIs are tied only by the tandem flags.
		wi1.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NONE);
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
		wi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.FALSE);
		wi1.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.FALSE);

		// wi2 twin_tandem = -1 (The only difference when comparing wi1 twin_tandem field.
		wi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Gkey);
		wi2.setFieldValue(MovesField.WI_SEQUENCE, 2);
		wi2.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NONE);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.FALSE);
		wi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);
		wi2.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.FALSE);

		// CRIO flushes and checks if DriveInstruction is modified, but database is not saved to update the wi. That's why we have to update position before modifying wi2
		// anything. Otherwise wi1 position updates happens first then wi2 and those are processed as same and only one wi record is saved and it is wi2
		endHibernate();
		
		SimpleFuture<Void> testCompletion = new SimpleFuture();
		listenForEvent(testCompletion, "WorkInstruction");
		startHibernateAtYard1111();
		wi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		wi1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		_wiCarry1Gkey = wi1.getWiGkey();
		endHibernate();
		testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);
		
		testCompletion = new SimpleFuture();
		listenForEvent(testCompletion, "WorkInstruction");
		startHibernateAtYard1111();
		wi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Gkey);
		wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		_wiCarry1Gkey = wi2.getWiGkey();
		endHibernate();
		testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);
		
		Serializable[] gkeys = { wi1Gkey, wi2Gkey};
		assertTeamsData(gkeys, WiMoveStageEnum.PUT_UNDERWAY.getKey());
	}

    /**
     * Tests the stow factor written to work_instruction_status for a hazardous and a non-hazardous unit, and after a
     * strict load change on the work instruction.
     * @throws BizViolation BizViolation
     */
	public void testStowFactor() throws BizViolation {
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
		// make sure there is no records about wis in teams before tests
		deleteTeamsTables();

		startHibernateAtYard1111();
		// Purge any units from CMPH ....
		purgeUnitAndWI();
		endHibernate();

		startHibernateAtYard1111();

		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

		// creating ufv and required information
		UnitFacilityVisit ufv = createUnitFacilityVisit();
		// The stow factor value is checked against the work_instruction_status row later in the
		// test.
		ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "StowFactor");
		Unit unit = ufv.getUfvUnit();
		assertNotNull(unit);

		String wqName = "wq";
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);

		// qc_work_queue_status records are keep status about wis. Without this record and with active records in work_queue table it goes unexpected branch
		insertIntoQcWqStatusTeams(wqName);

		// create a work instruction for truck pad
		WorkInstruction wi = createTestWorkInstruction(wq, ufv, WiMoveKindEnum.VeslLoad);
		assertNotNull(wi);
		Serializable wiGkey = wi.getWiGkey();

		GoodsBase unitGoods = unit.ensureGoods();
		Hazards unitHazards = unitGoods.getGdsHazards();

		// A Hazards entity is created and attached only when the goods have none. Either way the
		// goods are then flagged hazardous.
		if (unitHazards == null) {
			unitHazards = Hazards.createHazardsEntity();
			unitHazards.attachHazardToEntity("GoodsBase", unitGoods.getGdsGkey());
			unitGoods.setFieldValue(UnitField.GDS_HAZARDS, unitHazards);
		}
		unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.TRUE);
		Serializable unitGoodsGkey = unitGoods.getGdsGkey();
		// Saves the goods with the hazardous flag in the same session as the stage change below.
		_hibernateApi.saveOrUpdate(unitGoods);

		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
		endHibernate();

		String sql = "select container_stow_factor from work_instruction_status where container_wi_ref = %s and container_stow_factor='%s' ";
		// While the goods are hazardous, the stow factor row is expected to hold "06UH000001", the
		// same string as CNTR1, rather than the ufv's "StowFactor".
		List wisList = findUpdatedRecordsFromSqlStatement(true, String.format(sql, wiGkey, "06UH000001"));

		assertTrue(!wisList.isEmpty());
		assertNotNull(wisList.get(0));

		startHibernateAtYard1111();
		// false flag is set on the unit
		unitGoods = (GoodsBase)_hibernateApi.load(GoodsBase.class, unitGoodsGkey);
		unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.FALSE);
		_hibernateApi.saveOrUpdate(unitGoods);
		WorkInstruction wiUpdate = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkey);
		// Completing the WI raises a new update after the hazardous flag was cleared.
		wiUpdate.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		_hibernateApi.saveOrUpdate(wiUpdate);
		endHibernate();

		// Once the hazardous flag is false, the row is expected to carry the ufv's own stow factor
		// value.
		wisList = findUpdatedRecordsFromSqlStatement(true, String.format(sql, wiGkey, "StowFactor"));

		assertTrue(!wisList.isEmpty());
		assertNotNull(wisList.get(0));
		// Now assure that a simple change like work instruction does not reset stowFactor
		startHibernateAtYard1111();
		WorkInstruction wiStrict = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkey);
		// Only the strict-load flag changes. No stage update follows.
		wiStrict.setFieldValue(MovesField.WI_IS_STRICT_LOAD, Boolean.TRUE);
		endHibernate();

		// After only the strict-load flag changes, the query again looks for "06UH000001".
		wisList = findUpdatedRecordsFromSqlStatement(true, String.format(sql, wiGkey, "06UH000001"));

		assertTrue(!wisList.isEmpty());
		assertNotNull(wisList.get(0));

	}

    /**
     * Create unitFacilityVisit and needed data
     * @return unitFacilityVisit
     * @throws BizViolation BizViolation
     */
	private UnitFacilityVisit createUnitFacilityVisit() throws BizViolation {
		Container ctr1 = Container.findOrCreateContainer(CNTR1, "2200", DataSourceEnum.TESTING);

		Facility facility = ContextHelper.getThreadFacility();
		CarrierVisit cv = CarrierVisit.findOrCreateVesselVisit(facility, "vvId");

		UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager");

		// The unit arrives on the facility's generic truck visit and leaves on vessel visit
		// "vvId".
		UnitFacilityVisit ufv = unitManager.createContainerizedUnit(null, facility, CarrierVisit.getGenericTruckVisit(facility.getFcyComplex()), cv, ctr1, null, null, null);
		assertNotNull(ufv);

		// Rectifying to S40_YARD at the first can block cell puts the unit in the yard, as a load
		// work instruction needs.
		RectifyParms parms = new RectifyParms();
		parms.setUfvTransitState(UfvTransitStateEnum.S40_YARD);
		parms.setSlot(CAN_BLOCK_1_CELL_POS);
		unitManager.rectifyUfv(ufv, parms);

		return ufv;
	}

    /**
     * Update WI suspend state to system bypass and check if the hold value gets BYPASSED
     * @throws BizViolation BizViolation
     * @throws InterruptedException InterruptedException
     */
	public void testWorkInstructionSuspendState() throws BizViolation, InterruptedException {
		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
		// make sure there is no records about wis in teams before tests
		deleteTeamsTables();

		BasicVesselDschJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();

		startHibernateAtYard1111();
		dischTestData.reset();
		// Tracked for the listener before the stage change below.
		_wiCarry1Gkey = dischTestData.getCarryWiGkey();
		endHibernate();

		SimpleFuture<Void> testCompletion = new SimpleFuture();
		listenForEvent(testCompletion, "WorkInstruction");
		startHibernateAtYard1111();
		WorkInstruction workInstruction = dischTestData.getCarryWi();
		workInstruction.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();
		testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);
		
		testCompletion = new SimpleFuture();
		listenForEvent(testCompletion, "WorkInstruction");
		startHibernateWithUser(getEciUserContext());
		// The suspend state change runs under the ECI user. The row's hold column is then expected
		// to read BYPASSED.
		dischTestData.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		endHibernate();
        testCompletion.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);

        final Serializable wiGkey = dischTestData.getCarryWiGkey();
        List queryForList = findWiRecords(true, wiGkey);
        assertNotNull(queryForList);
        Map map = (Map) queryForList.get(0);
        String hold = (String) map.get("hold");
        assertNotNull(hold);
        assertEquals("BYPASSED", hold);
    }

    /**
     * Here all fields of WorkInstructionStatus are checked if it is filled correctly after insert a record into WISW table.
     * @throws BizViolation BizViolation
     */
	public void testLoadTeamsEciWIData() throws BizViolation {
		if(!_isInitialized){
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}
		// clear old data in table to ensure new data
		getDatabaseHelper().execute("truncate table work_instruction_status");

		String containerWiRef = "32683";
		// A fixed ref that needs no matching WI, because the row is written directly.
		insertARecordIntoWISWithForRefId(containerWiRef);

        List queryForList = findWiRecords(true, containerWiRef);
        assertNotNull(queryForList);
        Map map = (Map) queryForList.get(0);
        assertEquals("TEST0000012", (String) map.get("container_id"));

		// The expected ints are autoboxed to Integer. These asserts hold only while the driver
		// returns these columns as Integer; a Long or BigDecimal value would not be equal.
		assertEquals(606, map.get("container_length_cm"));
		assertEquals(259, map.get("container_height_cm"));
		assertEquals(2250, map.get("container_weight_kg"));
		// 2200 is inserted as a number but read back as the string "2200", so it relies on the
		// column's implicit conversion. container_stow_factor and origin_carrier_slot work the
		// same way: 0 is inserted and "0" is read.
		assertEquals("2200", (String) map.get("container_iso"));
		assertEquals("No", (String) map.get("is_tank"));
		assertEquals("Yes", (String) map.get("rack_suitable"));
		assertEquals("None", (String) map.get("hold"));
		assertEquals("CLAD-load-02A", (String) map.get("work_queue"));
		assertEquals("QC101", (String) map.get("point_of_work"));
		assertEquals("LOAD", (String) map.get("move_kind"));
		assertEquals("FETCH_UNDERWAY", (String) map.get("move_stage"));
		assertEquals(1, map.get("order_seq"));
		assertEquals("TEST0000011", (String) map.get("logical_predecessor"));
		assertEquals("TEST0000013", (String) map.get("physical_predecessor"));
		assertEquals("0", (String) map.get("container_stow_factor"));
		assertEquals(2000, map.get("container_weight_margin_kg"));
		assertEquals(0, map.get("lift_reference"));
		assertEquals(0, map.get("carry_reference"));
		assertEquals("Na", (String) map.get("relative_pos_on_carrier"));
		assertEquals("0", (String) map.get("origin_carrier_slot"));
		assertEquals("CLAD01_R01.02.82", (String) map.get("destination_carrier_slot"));
		assertEquals("HIGHBOLLARD", (String) map.get("door_direction_on_carrier"));
		assertEquals(0, map.get("offset_to_bay_center_cm"));
		assertEquals("AGV", (String) map.get("container_qc_loc_type"));
		assertEquals("Vessel", (String) map.get("container_next_qc_loc_type"));
		assertEquals("UNKNOWN", (String) map.get("has_top_rails"));
		assertEquals("UNKNOWN", (String) map.get("has_bottom_rails"));
	}

    /**
     * insert a record into work_instruction_status table to check All the Wis fields are around correct position.
     * @param inContainerWiRef wi gkey id
     */
	private void insertARecordIntoWISWithForRefId(String inContainerWiRef) {

        // MERGE keyed on container_wi_ref. If a row already exists, only container_id is rewritten
        // and every other column keeps its old value. Only a missing row gets the full set of
        // fixed values that testLoadTeamsEciWIData asserts. The format supplies the ref twice:
        // once for the source row and once for the inserted value. The statement ends with a
        // semicolon because SQL Server requires a MERGE to be terminated.
        final String sqlInsertWi = "merge into work_instruction_status target_table " //
                + "using (select %s container_wi_ref ) source_table " //
                + "on (source_table.container_wi_ref = target_table.container_wi_ref) " //
                + "when  matched then " //
                + "update " //
                + "set container_id = 'TEST0000012' " //
                + "when not matched then " //
                + "insert  (container_id, container_wi_ref, container_length_cm," //
                + "container_height_cm,container_weight_kg,container_iso," //
                + "is_tank,rack_suitable,hold,work_queue,point_of_work," //
                + "move_kind,move_stage,order_seq, " //
                + "logical_predecessor,   physical_predecessor,container_stow_factor,   " //
                + "container_weight_margin_kg,lift_reference,carry_reference,   " //
                + "relative_pos_on_carrier,origin_carrier_slot,destination_carrier_slot, " //
                + "door_direction_on_carrier,           offset_to_bay_center_cm," //
                + "container_qc_loc_type,container_next_qc_loc_type, has_top_rails, has_bottom_rails) " //
                + " values " //
                + "('TEST0000012',%s, 606, 259, 2250, 2200, 'No', 'Yes', 'None', 'CLAD-load-02A', 'QC101', 'LOAD', 'FETCH_UNDERWAY', 1, " //
                + "'TEST0000011', 'TEST0000013', 0,  2000, 0, 0, 'Na', 0, 'CLAD01_R01.02.82', " //
                + "              'HIGHBOLLARD',0, 'AGV', 'Vessel', 'UNKNOWN', 'UNKNOWN'  " //
                + ");";

		// Both placeholders take the same ref, so the match key and the inserted container_wi_ref
		// always agree.
		getDatabaseHelper().execute(String.format(sqlInsertWi, inContainerWiRef, inContainerWiRef));
	}

    /**
     * purge units and wis which are created in this test class
     */
	private void purgeUnitAndWI() {
		// Purges the five suite containers and every WorkInstruction in its own session. Callers
		// in this class open a yard session around it as well.
		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit(CNTR1);
		ControlTestUtils.purgeUnit(CNTR2);
		ControlTestUtils.purgeUnit(CNTR3);
		ControlTestUtils.purgeUnit(CNTR4);
		ControlTestUtils.purgeUnit(CNTR5);
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		endHibernate();
	}

    /**
     * Check if Teams table  contains records with same lift and carry values. So checking data with sql statement and
     * compare lift and carry values.
     * @param inGkeys      work keys
     * @param inMoveStage  move stage value
     */
	private void assertTeamsData(Serializable[] inGkeys, String inMoveStage) {
		// Checks the lift and carry rules for up to four WIs. Index 1 must match index 0 in both
		// lift and carry. Index 2 must match index 0 in lift. Index 3 must match index 0 in lift
		// and index 2 in carry. Example: lifts 1,1,1,1 with carries 1,1,2,2 pass.
		String sql = "select * from work_instruction_status where container_wi_ref = %s and move_stage='%s' ";

		List wi1List = findUpdatedRecordsFromSqlStatement(true, String.format(sql, inGkeys[0], inMoveStage));

		Map map1 = (Map)wi1List.get(0);
		Integer liftReference1 = (Integer)map1.get("lift_reference");
		Integer carryReference1 = (Integer)map1.get("carry_reference");

		// inGkeys[1] is read unconditionally, so callers must pass at least two entries. A null
		// entry at index 1, 2 or 3 skips that comparison.
		if (inGkeys[1] != null) {
			List wi2List = findUpdatedRecordsFromSqlStatement(true, String.format(sql, inGkeys[1], inMoveStage));
			Map map2 = (Map)wi2List.get(0);
			Integer liftReference2 = (Integer)map2.get("lift_reference");
			Integer carryReference2 = (Integer)map2.get("carry_reference");

			assertEquals(liftReference1, liftReference2);
			assertEquals(carryReference1, carryReference2);
		}

		Integer carryReference3 = null;
		// With three entries, as in the triplet test, only the lift of the third row is compared;
		// its carry reference is read but not asserted.
		if (inGkeys.length > 2) {
			if (inGkeys[2] != null) {
				List wi3List = findUpdatedRecordsFromSqlStatement(true, String.format(sql, inGkeys[2], inMoveStage));
				Map map3 = (Map)wi3List.get(0);
				Integer liftReference3 = (Integer)map3.get("lift_reference");
				carryReference3 = (Integer)map3.get("carry_reference");

				assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference3), liftReference1, liftReference3);
			}
		}

		if (inGkeys.length == 4) {
			if (inGkeys[3] != null) {
				List wi4List = findUpdatedRecordsFromSqlStatement(true, String.format(sql, inGkeys[3], inMoveStage));
				Map map4 = (Map)wi4List.get(0);
				Integer liftReference4 = (Integer)map4.get("lift_reference");
				Integer carryReference4 = (Integer)map4.get("carry_reference");

				assertEquals(liftReference1, liftReference4);
				assertEquals(carryReference3, carryReference4);
			}
		}

	}

    /**
     * Updating table in Teams with the given sql statement.
     * @param inStatement sql statement
     */
	private void updateTeams(String inStatement) {
		// Passes no parameters, so the statement must be complete with its values already
		// formatted in.
		jdbcUpdate(inStatement, null);
	}

    /**
     * insert a record into QC_WORK_QUEUE_STATUS table
     * @param inWqName WORK_QUEUE
     */
	private void insertIntoQcWqStatusTeams(String inWqName) {

		// Eleven columns map one to one onto the eleven values below. start_time and end_time both
		// get the current date.
		String insertSqlStatment = "insert into qc_work_queue_status(work_queue, move_kind," //
		        + " above_below, qc_id, vessel_visit, vessel_bay, wq_seq, configuration, start_time," //
		        + " end_time, wq_status)  values" //
		        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		Object[] object = { inWqName, "mkind", "a", "qcid", "vv", "vb", 1, "conf", new Date(new java.util.Date().getTime()),
		        new Date(new java.util.Date().getTime()), "status" };

		jdbcUpdate(insertSqlStatment, object);

	}

    /**
     * Update Teams table with given values
     * @param inStatement sql statement
     * @param inObjects object array values
     */
	private void jdbcUpdate(@NotNull String inStatement, @Nullable Object[] inObjects) {
		SimpleFuture<Void> simpleFuture = new SimpleFuture();
		try {
			JdbcTemplate jdbcTemplate = new JdbcTemplate(getDatabaseHelper().getDataSource());
			// A null inObjects runs the statement without bound parameters. A DataAccessException
			// is logged with the statement and rethrown as a BizFailure.
			jdbcTemplate.update(inStatement, inObjects);
		} catch (DataAccessException e) {
			LOGGER.error("jtExecute: failed sql = " + inStatement, e);
			throw BizFailure.wrap(e);
		}
		try {
			// The future is local and never set, so this wait always runs the full 20 seconds and
			// ends in the caught BizFailure. Every call to jdbcUpdate therefore adds a fixed
			// 20-second pause after the statement runs. Removing it changes the timing the later
			// assertions see.
			simpleFuture.getValue(20, TimeUnit.SECONDS);
		} catch (BizFailure bizFailure) {
			LOGGER.debug("expected timeout happened");
		}
		LogUtils.forceLogAtInfo(LOGGER, "record is inserted");
	}

    /**
     * This method creates a wi for give values, and calls an insert into table with this wi values.
     * @param inWq work queue
     * @param inUfv      unitFacilityVisit
     * @param inMoveKindEnum move kind like discharge, load, dtour etc.
     * @return WorkInstruction
     */
	private WorkInstruction createTestWorkInstruction(@NotNull WorkQueue inWq, @NotNull UnitFacilityVisit inUfv, @NotNull WiMoveKindEnum inMoveKindEnum) {

		LocPosition locPosition = null;

		// The WI starts PLANNED with no position. The estimated move time is set to now.
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(ContextHelper.getThreadYard()), inWq, inMoveKindEnum, WiMoveStageEnum.PLANNED, locPosition);
		wi.setEstimatedMoveTime(new java.util.Date());

		// insert the matching work_instruction_status record directly
		insertARecordIntoWISWithForRefId(wi.getWiGkey().toString());

		// Flushes the new WI together with the status row seeded by its gkey. Callers then read
		// the gkey and look the row up.
		_hibernateApi.flush();
		return wi;
	}

    /**
     * Wait a few seconds and check if Teams orders are created for given wis.
     * @param inWiGkeyForAgv agv gkey
     * @param inWiGkeyForAsc asc gkey
     */
	private void waitAndAssertForTeamsData(@NotNull Serializable inWiGkeyForAgv, @NotNull Serializable inWiGkeyForAsc) {
		// Wait a few seconds and check if ASC_Order and AGV_orders are created for given Wis
		// if any order is not created the test fails
		findUpdatedRecordsFromSqlStatement(true, String.format("select * from agv_orders with(readpast)  where (container_wi_ref_1 = '%s' or  container_wi_ref_2 = '%s')",
		        inWiGkeyForAgv, inWiGkeyForAgv));

		// readpast is a SQL Server table hint. Rows locked by an open transaction are skipped
		// instead of waited on, and the poll simply tries again.
		findUpdatedRecordsFromSqlStatement(true, String.format("select * from asc_orders with(readpast) where container_wi_ref = '%s'", inWiGkeyForAsc));
	}

    /**
     * This method deletes all data in database has been related with WI's previously. Then create wi for BasicInterBlockTwinJobTestData
     * @return  basicInterBlockTwinJobTestData
     * @throws BizViolation BizViolation
     */
	private BasicInterBlockTwinJobTestData resetSetup() throws BizViolation {

		// Solutions and workflow rules are reloaded before any data is reset. getTestComponent is
		// called so the event component exists before the first listener is registered.
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		resetWorkflowRulesArtifacts();
		// Create events
		getTestComponent();

		dataSet();
		// Truncation comes after dataSet, so Teams rows left from its deletes and reset are
		// cleared as well before the inter-block data is reset.
		deleteTeamsTables(); // make sure there is no records about wis in teams before tests

		startHibernateWithUser(getEciUserContext());
		BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
		data.reset();
		endHibernate();

		return data;
	}

    /**
     * converting value to LocPosition from given string wiToPosition value.
     * @param inWiToPosition wi position
     * @return  LocPosition
     */
	private LocPosition convertToLocPosition(@NotNull String inWiToPosition) {
		EciPosition wiNewToPosition = new EciPosition(getEciUserContext(), inWiToPosition, EquipBasicLengthEnum.BASIC20);
		// Positions are always converted for the ECI user with a 20-foot basic length.
		assertNotNull(wiNewToPosition);
		return wiNewToPosition.getLocPosition();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_codeTimer.report("BEGIN test: " + getName());
		LOGGER.setLevel(Level.DEBUG);
		// Tests run only when ECI is initialised. In every other case _isInitialized stays false
		// and each test returns at its first check. When ECI is available, code extensions are
		// loaded and the yard model is switched before any test body runs.
		if (isEciInitialized()) {
			_isInitialized = true;
			ControlTestUtils.loadSystemProvidedCodeExtensions();
			changeModelForYard1111(YARD_MODEL_CODE);
		}

	}

	@Override
	protected void tearDown() throws Exception {
		// Cleared after every test, so the next test depends on its own setUp to enable it.
		_isInitialized = false;
		_codeTimer.report("END test: " + getName());
		super.tearDown();
	}

    /**
     * truncate Teams tables which are created to work_instruction_status. Otherwise, these records can affect
     * other test like carrier orientation
     */
    private void deleteTeamsTables() {
		LOGGER.info("truncate work_instruction_status table");
		getDatabaseHelper().execute("truncate TABLE WORK_INSTRUCTION_STATUS");
		
		LOGGER.info("truncate qc_work_queue_status table");
		getDatabaseHelper().execute("truncate TABLE qc_work_queue_status");
		
		LOGGER.info("truncate agv_orders table");
		getDatabaseHelper().execute("truncate TABLE agv_orders");
		
		LOGGER.info("truncate asc_orders table");
		getDatabaseHelper().execute("truncate TABLE asc_orders");
	}

	/**
	 * Register an event listener with the specified test completion future. The future will complete with null when an
	 * update event for the tracked <tt>WI</tt> is raised, or when a <tt>WorkAssignment</tt> update event is raised.
	 * 
	 * @param inTestCompletion
	 *            test completion future
	 * @param inEntityName
	 *            event name
	 */
	private void listenForEvent(@NotNull final SimpleFuture<Void> inTestCompletion, @NotNull final String inEntityName) {
		// Each call replaces the single callback on the test component. Only the most recently
		// registered future can be completed.
		getTestComponent().setEventCallback(new EventCallback() {
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
				LOGGER.debug("The context " + inContext);
				MuleMessage message = inContext.getMessage();
				Assert.assertTrue(message.getPayload() instanceof BaseBusEvent);

				BaseBusEvent event = (BaseBusEvent) message.getPayload();

				if ("WorkInstruction".equals(inEntityName)) {
					// This branch completes only when _wiCarry1Gkey is set and equals the updated
					// entity's primary key. A test must assign _wiCarry1Gkey before the event
					// arrives, or the callback ignores the update and getValue waits the full
					// timeout.
					if (_wiCarry1Gkey != null) {
						// match test entity and event entity names
						if (inEntityName.equals(event.getPrimaryEntityName())) {
							// match gate and event CRUD operations
							if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(event.getEventType())) {
								// match test gate and event gates
								if (_wiCarry1Gkey.equals(event.getEntityPrimaryKey())) {
									inTestCompletion.setValue(null); // signal completion to test thread
								}
							}
						}
					}
				}

				// Unlike the WorkInstruction branch, any WorkAssignment update completes the
				// future, whichever entity key it carries.
				if ("WorkAssignment".equals(inEntityName)) {
					if (inEntityName.equals(event.getPrimaryEntityName())) {
						if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(event.getEventType())) {
							inTestCompletion.setValue(null); // signal completion to test thread
						}
					}
				}

			}
		});
	}

	/**
	 * update wiEstimatedMoveTime to show data is up to date.
	 * 
	 * @param inMinute
	 *            minute
	 * @param inWiMoveStageEnum
	 *            move stage
	 */
	private void updateWiEstMoveTime(int inMinute, WiMoveStageEnum inWiMoveStageEnum) {
		startHibernateAtYard1111();

		WorkInstruction wi = _dataVslLoad.getCarryWi1();
		// Records the key that the WorkInstruction listener matches against. Without it the
		// listener never completes the future.
		_wiCarry1Gkey = wi.getWiGkey();
		
		wi.updateWiMoveStage(inWiMoveStageEnum);
		
		// make current time plus the given minutes the estimated move time
		Calendar calendar = Calendar.getInstance();
		// A positive inMinute puts the estimated move time in the future and a negative one puts
		// it in the past. For example, 30 gives now plus 30 minutes, and -1430 gives now minus 23
		// h 50 min.
		calendar.add(Calendar.MINUTE, inMinute);
		java.util.Date estMoveTime = calendar.getTime();

		wi.setEstimatedMoveTime(estMoveTime);
		endHibernate();

	}

    /**
     * delete all records from table and reset BasicVesselTwinLoadJobTestData.
     * @throws BizViolation BizViolation
     */
	private void dataSet() throws BizViolation {
		// purge WIs created outside this test to avoid conflicts
		startHibernateWithUser(getEciUserContext());
		// Removes every WorkInstruction, WorkQueue, DriveInstruction and WorkAssignment, not only
		// those made by this suite. Then the twin-load data is created if missing and reset.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"));
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("DriveInstruction"));
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment"));
		
		if (_dataVslLoad == null) {
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		}
		_dataVslLoad.reset();
		endHibernate();
	}

    /**
     * select records from work_instruction_status with given value.
     * @param inThereIsRecord inThereIsRecord
     * @param inWiGkey        inWiGkey
     * @return List           List of updateRecords
     * @throws BizFailure BizFailure
     */
	private List findWiRecords(boolean inThereIsRecord, @NotNull Serializable inWiGkey) throws BizFailure {
		LOGGER.info("select work_instruction_status table");

        // The gkey is quoted as a string literal in the lookup.
        String sqlStatment = String.format("select * from WORK_INSTRUCTION_STATUS where container_wi_ref = '%s'", inWiGkey);
        return findUpdatedRecordsFromSqlStatement(inThereIsRecord, sqlStatment);
    }

    /**
     * checks if asc_orders table contains counterRecord which is established by WIs location.
     * @param inWiGkey     inWiGkey
     * @param inPosition   wi location
     */
	private void assertAscOrdersRecordLocation(@NotNull String inWiGkey, @NotNull String inPosition) {
		// Passes only when exactly one ASC order has this WI ref and planned destination.
		String ascOrder = "select * from asc_orders where container_wi_ref = '%s' and planned_destination = '%s'";
		assertTrue(checkUpdatedRecordFromSqlStatement(String.format(ascOrder, inWiGkey, inPosition)));
	}

    /**
     * checks if agv_orders table contains counterRecord which is established by WIs location and move status.
     * @param inWiGkey             inWiGkey
     * @param inPosition           position
     * @param inIsThereRecord      inIsThereRecord
     */
	private void assertAgvOrdersRecordLocation(@NotNull String inWiGkey, @NotNull String inPosition, boolean inIsThereRecord) {
		String agvOrder = "select * from agv_orders where ( container_wi_ref_1 = '%s' or container_wi_ref_2 = '%s') and planned_destination = '%s' ";
		// inIsThereRecord reverses the expectation. When it is false, the lookup must time out
		// without finding exactly one row.
		assertTrue(checkUpdatedRecordFromSqlStatement(String.format(agvOrder, inWiGkey, inWiGkey, inPosition)) == inIsThereRecord);
	}

    /**
     * checks if the given statement finds exactly one record.
     * @param inStatement statement
     */
	private void assertOrderDoorDirection(@NotNull String inStatement) {
		assertTrue(checkUpdatedRecordFromSqlStatement(inStatement));
	}

	/**
	 * Checks if system contains any record for given sqlStatement in given time. Default time is 200 Seconds.
	 */
	private boolean checkUpdatedRecordFromSqlStatement(@NotNull String inSqlStatment) {

		DatabaseHelper databaseHelper = getDatabaseHelper();
		// The deadline is 200 s × 1000 = 200,000 ms from now. With the 2-second sleep in
		// waitForDatabaseUpdate, an empty result is polled about 100 times. A check that expects
		// no row, as in testInactiveWi, always waits the whole 200 seconds before returning false.
		long giveUpTimeMillis = System.currentTimeMillis() + (MAX_TEST_COMPLETION_TIME_SECS * 1000);
		List queryForList = databaseHelper.queryForList(inSqlStatment);

		while (queryForList.isEmpty()) {
			if (System.currentTimeMillis() >= giveUpTimeMillis) {
                return false;
            }
			waitForDatabaseUpdate(inSqlStatment);
			queryForList = databaseHelper.queryForList(inSqlStatment);
		}
		// The query runs once more after the loop, and the result counts only if exactly one row
		// matches. Two or more rows return false at once, with no further waiting. So a duplicate
		// work_instruction_status or order row fails a check that expects one record.
		return databaseHelper.queryForList(inSqlStatment).size() == 1;
	}

    /**
     * checks if Wis in work_instruction_status table updated or not after database commitment to wait until it happen or not.
     * If there is no result in given time, test manager will fail the test due to
     * @param inThereIsRecord if there is a record after update
     * @param inSqlStatment sql statement
     * @return List
     */
    @Nullable
    private List findUpdatedRecordsFromSqlStatement(boolean inThereIsRecord, @NotNull String inSqlStatment) {

        DatabaseHelper databaseHelper = getDatabaseHelper();
        long giveUpTimeMillis = System.currentTimeMillis() + (MAX_TEST_COMPLETION_TIME_SECS * 1000);
        List queryForList = databaseHelper.queryForList(inSqlStatment);
        // Polls until the query returns rows. On timeout it calls fail when inThereIsRecord is
        // true; otherwise it returns null. Callers that pass true go straight to get(0), because
        // an empty or null result never reaches them.
        while (queryForList.isEmpty()) {
            queryForList = databaseHelper.queryForList(inSqlStatment);

            if (System.currentTimeMillis() >= giveUpTimeMillis) {
                if (inThereIsRecord) {
                    fail(String.format("timed out while waiting for results from(%s)", inSqlStatment));
                }
                return null;
            }
            waitForDatabaseUpdate(inSqlStatment);
        }
        return queryForList;
    }

    /**
     * Waiting for database update If there is no result for given sqlStatement in given thread sleep time period.
     * @param inSqlStatment inSqlStatment
     */
    private void waitForDatabaseUpdate(String inSqlStatment) {
		try {
			LOGGER.debug(String.format("no results from(%s); sleeping...", inSqlStatment));
			Thread.sleep(2000);
		} catch (InterruptedException interruptedException) {
			LOGGER.error("wait interrupted", interruptedException);
			throw BizFailure.wrap(interruptedException);
		}

	}

    /**
     * Rest data for yard moves
     */
	private void resetDataForYard() throws BizViolation {
		startHibernateWithUser(getEciUserContext());
		// Resets the intra-block yard job data under the ECI user, so that a non-vessel move
		// exists.
		BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();
	}

    /**
     * For vessel discharge moves, with free CHE and in two hours time frame, WI updates work_instruction_status table record
     * @param inWqActive active or not
     * @param inWqTypeEnum wq type enum
     * @param inWiMoveStageEnum wi move stage
     * @throws BizViolation BizViolation
     */
	private void resetDataForVslDisc(boolean inWqActive, @Nullable WqTypeEnum inWqTypeEnum, @NotNull WiMoveStageEnum inWiMoveStageEnum) throws BizViolation {
		startHibernateWithUser(getEciUserContext());

		// Remove WIs
		final DomainQuery dq1 = QueryUtils.createDomainQuery("WorkInstruction");
		_hibernateApi.deleteByDomainQuery(dq1);

		// Remove WQs
		final DomainQuery dq2 = QueryUtils.createDomainQuery("WorkQueue");
		_hibernateApi.deleteByDomainQuery(dq2);

		// Reset data for discharge
		_dataVslDsch.reset();
		endHibernate();

		// Update data for discharge
		startHibernateWithUser(getEciUserContext());
		WorkInstruction wi = _dataVslDsch.getCarryWi1();
		// Set before the updates below so that the WorkInstruction listener registered by the
		// caller recognises this WI's update events.
		_wiCarry1Gkey = wi.getWiGkey();

		// Create work_Instruction data into TEAMS
		insertARecordIntoWISWithForRefId(_wiCarry1Gkey.toString());

		WorkQueue dschWq = wi.getWiWorkQueue();
		// Callers choose whether the work queue is active, which testInactiveWi and
		// testInactiveWqButWorkingWi depend on.
		dschWq.setActive(inWqActive);

		// set fetch
		wi.updateWiMoveStage(inWiMoveStageEnum);

		// A null type leaves the work queue type as the discharge reset created it.
		if (inWqTypeEnum != null) {
			dschWq.updateWqType(inWqTypeEnum);
		}

		// make current time plus two hours the estimated move time
		Calendar calendar = Calendar.getInstance();
		// The estimated move time is two hours from now.
		calendar.add(Calendar.HOUR, 2);
		java.util.Date estMoveTime = calendar.getTime();

		wi.setEstimatedMoveTime(estMoveTime);
		endHibernate();

	}

    /**
     * Rest data for vessel load moves. But wi moveStage and estimatedMoveTime are updated to avoid side effects.
     * @throws BizViolation BizViolation
     */
	private void resetDataForVslLoad() throws BizViolation {

		dataSet();
		// move the estimated move time into the past to execute moves
        updateWiEstMoveTime(-1430, WiMoveStageEnum.FETCH_UNDERWAY);

		startHibernateAtYard1111();
		HibernateApi hibernateApi = HibernateApi.getInstance();
		WorkInstruction wi = _dataVslLoad.getCarryWi1();

		
		//  Create work_Instruction data into TEAMS
		insertARecordIntoWISWithForRefId(wi.getWiGkey().toString());


		wi.updateWiDoorDirection(DoorDirectionEnum.AFT);
		WorkInstruction wi2 = _dataVslLoad.getCarryWi2();
		
		//   Create work_Instruction data into TEAMS
		insertARecordIntoWISWithForRefId(wi2.getWiGkey().toString());

		wi2.updateWiDoorDirection(DoorDirectionEnum.AFT);

		// The new WI uses wi2's yard visit and work queue, with move number and sequence one
		// higher. Example: move 4.0 and sequence 7 on wi2 give 5.0 and 8.
		WorkInstruction wiPhysicalPredecessor = WorkInstruction.createWorkInstruction(wi2.getWiUyv(), wi2.getWiMoveNumber().doubleValue() + 1.0, wi2.getWiWorkQueue(), wi2.getWiSequence().intValue() + 1);

		hibernateApi.saveOrUpdate(wiPhysicalPredecessor);
		hibernateApi.flush();

		// put the predecessor at wi2's position in order to make assignments
		wiPhysicalPredecessor.updateWiPosition(wi2.getWiPosition());
		wiPhysicalPredecessor.updateWiDoorDirection(DoorDirectionEnum.AFT);
		// The predecessor is placed one tier below wi2, for example tier 3 becomes 2. When wi2 has
		// no tier, the predecessor's tier is left as created.
		final Long tier = (Long)wi2.getField(MovesCompoundField.WI_POS_TIER);
		if (tier != null) {
			wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_TIER, tier - 1L);
		}
		// Copies wi2's position gkey, bin, yard visit and estimated move time. This leaves the
		// tier as the only position difference between the two WIs.
		wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_GKEY, wi2.getField(MovesCompoundField.WI_POS_GKEY));
		wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_BIN, wi2.getField(MovesCompoundField.WI_POS_BIN));
		wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_UYV, wi2.getField(MovesCompoundField.WI_UYV));
		wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_ESTIMATED_MOVE_TIME, wi2.getField(MovesCompoundField.WI_ESTIMATED_MOVE_TIME));

		endHibernate();

	}

}
