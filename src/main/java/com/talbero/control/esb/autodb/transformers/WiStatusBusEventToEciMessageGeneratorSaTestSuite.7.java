package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.NonStackBlock;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import org.apache.log4j.Logger;

/**
 * Checks that changes to work instructions and work queues reach the ECI shared database tables
 * WORK_INSTRUCTION_STATUS, QC_WORK_QUEUE_STATUS and TRIGGER_EVENT_STATUS. Each test returns early
 * when ECI is not enabled. Each change is made in its own hibernate session, and the session is
 * ended before the shared database is polled, so the polled state reflects the ended session.
 */
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {

	public void testDischWIDelete() throws BizViolation {
		// if ECI is not enabled then quit.
		if (isTestSkippedBecauseEciNotEnabled()) return;
		// Load vessel data
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		startHibernateAtYard1111();
		_dataVslDsch.reset();
		endHibernate();
		// The initial row must be PLANNED and have a work queue. Both conditions are reversed in
		// the query after the delete.
		String sqlQuery = String.format("select * from WORK_INSTRUCTION_STATUS " +
				"where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s' and MOVE_STAGE = '%s'" +
				" and WORK_QUEUE IS NOT NULL", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.05.02.82", "PLANNED");
		AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
		// check record got inserted
		autodbEciTestMethods.assertNonEmptyResult(sqlQuery, 90000L);
		// Delete wis
		startHibernateAtYard1111();
		// The domain query has no filter, so this deletes every WorkInstruction in the session's
		// scope, not only the ones created by this test's data.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		_hibernateApi.flush();
		endHibernate();
		// After the delete, the same row is expected with MOVE_STAGE NONE and WORK_QUEUE null. The
		// status row is updated in place, not removed.
		String sqlQuery2 = String.format("select * from WORK_INSTRUCTION_STATUS " +
				"where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s' and MOVE_STAGE = '%s' " +
				"and WORK_QUEUE IS NULL", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.05.02.82", "NONE");
		//check record got updated.
		autodbEciTestMethods.assertNonEmptyResult(sqlQuery2, 90000L);
	}

    private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);

    /**
     * Used only by testDischWIDelete.
     */
    private BasicVesselTwinDschJobTestData _dataVslDsch;
    /**
     * Shared by testContainerQcLocType and testContainerQcNextLocTypeSHOB, and set by each before
     * use.
     */
    private Serializable _wiGkey;

    /**
     * Checks that setting only the estimated move time of a work instruction does not update its
     * WORK_INSTRUCTION_STATUS entry or trigger sequence, while a move stage change does.
     * @throws BizViolation
     * @throws InterruptedException
     */
    public void testNoRedundantWIStatusUpdate() throws BizViolation, InterruptedException {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        // Load BASE vessel data
        LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
        // Runs under the ECI user context instead of the yard 1111 session used elsewhere. The
        // reset happens in that session.
        startHibernateWithUser(getEciUserContext());
        BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData.reset();
        Serializable wiGkey = testData.getCarryWiGkey();
        endHibernate();
        LogUtils.forceLogAtInfo(LOGGER, "step: test data setup complete");
        // check [AutoDB-ECS].[dbo].[WORK_INSTRUCTION_STATUS].UPDATED
        String wisMsSqlTmpl = "select UPDATED from WORK_INSTRUCTION_STATUS" +
                " where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s'";
        // UPDATED of the PLANNED row, captured before any stage change as the first point of
        // comparison.
        Timestamp wisMsPlannedTs = getWisUpdateTsFromSql(
                String.format(wisMsSqlTmpl, wiGkey, "PLANNED"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisMsPlannedTs(%s)", wisMsPlannedTs));
        // This is turned off before the first move stage change, so that the UPDATED values and
        // trigger sequences compared below change only through the steps of this test.
        disableQcWqRefreshBackgroundJobAutoScheduling();
        updateWiMoveStage(wiGkey, WiMoveStageEnum.CARRY_UNDERWAY);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: updateWiMoveStage(%s)", WiMoveStageEnum.CARRY_UNDERWAY));
        Timestamp wisMsCarryTs = getWisUpdateTsFromSql(
                String.format(wisMsSqlTmpl, wiGkey, "CARRY_UNDERWAY"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisMsCarryTs(%s)", wisMsCarryTs));
        assertNotSame(wisMsCarryTs, wisMsPlannedTs);
        // check [AutoDB-ECS].[dbo].[TRIGGER_EVENT_STATUS] for the trigger sequence[s]
        AutoDbEcsTestMethods autoDbEciTestMethods = this.getAutoDbEciTestMethods();
        // This is read after the CARRY_UNDERWAY change, so it is the baseline for the step that
        // only sets the estimated move time. The sequence must equal this value after that step
        // and must differ from it after PUT_UNDERWAY.
        Number wisTriggerSeq1 = autoDbEciTestMethods.getTriggerSequence("WORK_INSTRUCTION_STATUS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisTriggerSeq1(%s)", wisTriggerSeq1));
        // update only the estimated move time; the status entry is expected to stay unchanged
        final Date timeNow = ArgoUtils.timeNow();
        // Only the estimated move time changes and the stage stays CARRY_UNDERWAY. The
        // CARRY_UNDERWAY row's UPDATED must therefore stay at wisMsCarryTs.
        setWiEmt(wiGkey, timeNow);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: setWiEmt(%s)", timeNow));
        // check [AutoDB-ECS].[dbo].[WORK_INSTRUCTION_STATUS].UPDATED
        assertWisUpdTsStaysAt(wiGkey, wisMsCarryTs);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: assertWisUpdTsStaysAt(%s)", wisMsCarryTs));
        // check [AutoDB-ECS].[dbo].[TRIGGER_EVENT_STATUS] for the trigger sequence[s]
        Number wisTriggerSeq2 = autoDbEciTestMethods.getTriggerSequence("WORK_INSTRUCTION_STATUS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisTriggerSeq2(%s)", wisTriggerSeq2));
        assertEquals("WI_STATUS table entry was updated in TRIGGER_EVENT_STATUS table",
                wisTriggerSeq1, wisTriggerSeq2);
        // update the status to put underway
        updateWiMoveStage(wiGkey, WiMoveStageEnum.PUT_UNDERWAY);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: updateWiMoveStage(%s)", WiMoveStageEnum.PUT_UNDERWAY));
        // checking [AutoDB-ECS].[dbo].[WORK_INSTRUCTION_STATUS].UPDATED
        Timestamp wisMsPutTs = getWisUpdateTsFromSql(
                String.format(wisMsSqlTmpl, wiGkey, "PUT_UNDERWAY"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisMsPutTs(%s)", wisMsPutTs));
        assertNotSame(wisMsCarryTs, wisMsPutTs);
        // check [AutoDB-ECS].[dbo].[TRIGGER_EVENT_STATUS] for the trigger sequence[s]
        Number wisTriggerSeq3 = autoDbEciTestMethods.getTriggerSequence("WORK_INSTRUCTION_STATUS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisTriggerSeq3(%s)", wisTriggerSeq3));
        assertNotSame("WI_STATUS table entry was not updated in TRIGGER_EVENT_STATUS table",
                wisTriggerSeq1, wisTriggerSeq3);
    }

    /**
     * Updates a WI of a WQ and waits for it in the ECI shared database.
     *
     * Changes the WQ to inactive and makes sure that its WQ status entry goes to EMPTY.
     * Creates 2 new WIs under the same WQ and makes sure they are not reflected.
     * Changes the WQ to active and makes sure that its WQ status entry goes to WORKING
     * and the new WIs are reflected.
     * @throws BizViolation
     */
    public void testWiWhenWqGoesToActiveToInactive() throws BizViolation {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        LogUtils.forceLogAtInfo(LOGGER, "empty the WORK_INSTRUCTION_STATUS table in the AutoDB ECI Shared Database");
        // Clears rows left by earlier runs, so the later presence and absence checks see only rows
        // produced by this test.
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
        // load vessel
        BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        startHibernateAtYard1111();
        data.reset();
        endHibernate();
        // A separate session from the reset, so the reset data is in place before the WI is
        // changed.
        startHibernateAtYard1111();
        // update the door direction of the first WI
        WorkInstruction wi1 = data.getCarryWi1();
        Serializable wi1Gkey = wi1.getWiGkey();
        LogUtils.forceLogAtInfo(LOGGER, String.format("create and update WI(%s)", wi1Gkey));
        // Changing the door direction gives the WI a change to be reflected. The check below waits
        // up to 90000 ms (90 s) for its row.
        wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
        endHibernate();
        // check inserted into WORK_INSTRUCTION_STATUS in ECI Shared Database
        LogUtils.forceLogAtInfo(LOGGER, String.format("wait for WI(%s) to be reflected in ECI Shared Database", wi1Gkey));
        AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
        autodbEciTestMethods.assertNonEmptyResult(
                String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)", wi1Gkey), 90000L);
        startHibernateAtYard1111();
        // inactivate WQ
        WorkQueue workQueue = data.getCarryWi1().getWiWorkQueue();
        LogUtils.forceLogAtInfo(LOGGER, String.format("inactivate WQ(%s) in N4", workQueue));
        workQueue.setActive(false);
        // The name is taken while the session is still open. It is used for the
        // QC_WORK_QUEUE_STATUS queries after the session has ended.
        String wqName = AutoDbWqId.of(workQueue).toString();
        endHibernate();
        LogUtils.forceLogAtInfo(LOGGER, String.format("wait for WQ(%s) to be reflected as inactive in ECI Shared Database", wqName));
        // An inactive work queue is expected to show WQ_STATUS EMPTY, and a reactivated one
        // WORKING.
        String sqlNotWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", wqName, "EMPTY");
        autodbEciTestMethods.assertNonEmptyResult(sqlNotWorkingQcWqForWq, 90000L);
        startHibernateAtYard1111();
        UnitFacilityVisit wi1Ufv = data.getCarryWi1().getWiUfv();
        // Both new WIs are created while the work queue is inactive. Their status rows must not
        // appear until it is active again.
        WorkInstruction wi2 = createTestWorkInstruction(workQueue, wi1Ufv, WiMoveKindEnum.VeslDisch, false);
        Serializable wi2Gkey = wi2.getWiGkey();
        WorkInstruction wi3 = createTestWorkInstruction(workQueue, wi1Ufv, WiMoveKindEnum.VeslDisch, false);
        Serializable wi3Gkey = wi3.getWiGkey();
        LogUtils.forceLogAtInfo(LOGGER, String.format("create new WIs(%s,%s) for(%s) in N4", wi2Gkey, wi3Gkey, wqName));
        endHibernate();
        String sqlWisForTwoRefIds = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)", wi2Gkey + "," + wi3Gkey);
        LogUtils.forceLogAtInfo(LOGGER, String.format("confirm new WIs(%s,%s) are not reflected in ECI Shared Database", wi2Gkey, wi3Gkey));
        // Absence is checked over a 10000 ms window, much shorter than the 90000 ms used when
        // waiting for rows to appear.
        autodbEciTestMethods.assertEmptyResult(sqlWisForTwoRefIds, 10000L);
        startHibernateAtYard1111();
        // activate WQ
        WorkQueue workQueue1 = data.getCarryWi1().getWiWorkQueue();
        LogUtils.forceLogAtInfo(LOGGER, String.format("reactivate WQ(%s) in N4", workQueue1));
        workQueue1.setActive(true);
        endHibernate();
        LogUtils.forceLogAtInfo(LOGGER, String.format("wait for WQ(%s) to be reflected as active in ECI Shared Database", wqName));
        String sqlWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", wqName, "WORKING");
        autodbEciTestMethods.assertNonEmptyResult(sqlWorkingQcWqForWq, 90000L);
        LogUtils.forceLogAtInfo(LOGGER, String.format("confirm new WIs(%s,%s) are reflected in ECI Shared Database", wi2Gkey, wi3Gkey));
        // This is given a wait of 0 ms. The two WI rows are expected to be present already once
        // WORKING has been observed for the work queue.
        autodbEciTestMethods.assertNonEmptyResult(sqlWisForTwoRefIds, 0L);
    	assertTrue(true);
    }

    /**
     * Checks that the qc loc type of a planned discharge WI is APRON after the unit is moved to the apron.
     * @throws BizViolation
     */
    public void testContainerQcLocType() throws BizViolation {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        // load base vessel data
        BasicVesselDschJobTestData data = BasicVesselDschJobTestData.getVesselDischargeToApronTestData();
        startHibernateAtYard1111();
        data.initYardAndChes();
        data.initUnits();
        // Read inside the session. It is kept in the field because it is needed after the session
        // ends.
        _wiGkey = data.getCarryWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        // After the unit is recorded at APRN, the planned WI's CONTAINER_QC_LOC_TYPE is expected
        // to read APRON.
        getUnitManager().recordAutomatedUnitYardMove(data.getUfv(), "APRN", null ,null);
        endHibernate();

        // check that QC_WORK_QUEUE_STATUS has entries
        this.getAutoDbEciTestMethods().assertNonEmptyResult("select * from qc_work_queue_status",
                90000L);
        // check qc loc type field in WORK_INSTRUCTION_STATUS table is set to Apron
        String sqlStatement = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) " +
                "and MOVE_STAGE = '%s' and CONTAINER_QC_LOC_TYPE = '%s'";
        String sqlFetchUnderwayNextAtAgvWisForWiRef =
                String.format(sqlStatement, _wiGkey, "PLANNED", "APRON");
        this.getAutoDbEciTestMethods().assertNonEmptyResult(
                sqlFetchUnderwayNextAtAgvWisForWiRef, 90000L);
    }

    /**
     * Checks that the next qc loc type of a shift on board WI is VESSEL.
     * @throws BizViolation
     */
    public void testContainerQcNextLocTypeSHOB() throws BizViolation {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        // load base vessel data
        startHibernateAtYard1111();
        BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        data.reset(true);

        _wiGkey = data.getCarryWi1Gkey();
        endHibernate();

        startHibernateAtYard1111();
        MoveInfoBean info = MoveInfoBean.createDefaultMoveInfoBean(WiMoveKindEnum.ShiftOnBoard, ArgoUtils.timeNow());
        CarrierVisit carrierVisit = CarrierVisit.findCarrierVisit(getFcy111(), LocTypeEnum.VESSEL,
                data.getOrigin1CvId());
        assertNotNull("carrierVisit is null", carrierVisit);
        // The visit phase is set to WORKING and committed in its own session, before the unit is
        // loaded to the visit.
        carrierVisit.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
        endHibernate();

        // load the unit to the vessel visit
        startHibernateAtYard1111();
        // The visit was loaded in the previous, ended session. It is refreshed before it is used
        // in this one.
        _hibernateApi.refresh(carrierVisit);
        getUnitManager().loadUnitToOutboundVisit(data.getUfv1(), carrierVisit, info, "070282", "FWD");
        endHibernate();

        // check qc work queue got inserted in QC_WORK_QUEUE_STATUS
        this.getAutoDbEciTestMethods().assertNonEmptyResult("select * from QC_WORK_QUEUE_STATUS",
                90000L);

        // update move kind of both WIs
        startHibernateAtYard1111();
        // Both WIs are reloaded by gkey in the new session. Both move kinds are changed, but only
        // the first WI's row is checked, with MOVE_KIND 'SHOB'.
        WorkInstruction wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, data.getCarryWi1Gkey());
        WorkInstruction wi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, data.getCarryWi2Gkey());
        wi1.updateWiMoveKind(WiMoveKindEnum.ShiftOnBoard);
        wi2.updateWiMoveKind(WiMoveKindEnum.ShiftOnBoard);
        endHibernate();
        // check next qc loc type field in WORK_INSTRUCTION_STATUS table is set to Vessel
        String sqlFetchUnderwayNextAtTruckWisForWi1Ref =
                String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) " +
                        "and MOVE_KIND = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", data.getCarryWi1Gkey(), "SHOB",
                        "VESSEL");
        this.getAutoDbEciTestMethods().assertNonEmptyResult(
                sqlFetchUnderwayNextAtTruckWisForWi1Ref, 90000L);
    }

    /**
     * Checks that the next qc loc type of a discharge WI onto an AGV stays AGV while the WI
     * goes from planned to carry complete at a yard position and then to put underway.
     * @throws BizViolation
     */
    public void testContainerNextQcLocType() throws BizViolation, InterruptedException {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        // load base vessel data
        startHibernateWithUser(getEciUserContext());
        BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData.reset();

        Serializable wiGkey = testData.getCarryWiGkey();
        // check container_next_qc_loc_type in WORK_INSTRUCTION_STATUS for the planned WI
        endHibernate();
        String wiSqlTemplate = "select container_next_qc_loc_type from work_instruction_status " +
                "where container_wi_ref = '%s'  and move_stage='%s' and container_next_qc_loc_type='%s'";
        String wiSqlStatement = String.format(
                wiSqlTemplate, wiGkey, "PLANNED", "AGV");
        // Exactly one row is expected for this WI, stage and next loc type. More than one row
        // fails the size check.
        Collection result1List = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement, 90000L);
        assertNotNull("result1List is null", result1List);
        assertTrue("result1List size is not 1", result1List.size() == 1);

        // create a wheeled heap block and set the WI to carry complete at a position in it
        startHibernateAtYard1111();
        String heapBlockCode = "170824";
        NonStackBlock heap = YardTestUtils.findOrCreateHeapBlock(heapBlockCode);
        // The block is made a wheeled heap and the WI is placed in it. The next qc loc type is
        // still expected to read AGV at CARRY_COMPLETE and at PUT_UNDERWAY.
        heap.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.WHEELED_HEAP);
        // This fails with NullPointerException when the thread has no yard, instead of creating a
        // position without one.
        LocPosition locPosition = LocPosition.
                createYardPosition(Preconditions.checkNotNull(ContextHelper.getThreadYard()), "170824", "A", EquipBasicLengthEnum.BASIC40, true);
        WorkInstruction workInstruction = testData.getCarryWi();
        workInstruction.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
        workInstruction.setFieldValue(MovesField.WI_POSITION, locPosition);
        workInstruction.setEstimatedMoveTime(ArgoUtils.timeNow());
        endHibernate();
        // check container_next_qc_loc_type in WORK_INSTRUCTION_STATUS is updated correctly yard location is edited
        String wiSqlStatement1 = String.format(
                wiSqlTemplate, wiGkey, "CARRY_COMPLETE", "AGV");
        Collection result2 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement1, 90000L);
        assertNotNull("results2 is null", result2);
        assertTrue("results2 size is not 1", result2.size() == 1);

        // check container_next_qc_loc_type in WORK_INSTRUCTION_STATUS is updated correctly when work instruction status is
        // updated
        startHibernateAtYard1111();
        // Fetched again from the test data inside the new session, since the previous session has
        // ended.
        WorkInstruction workInstruction1 = testData.getCarryWi();
        workInstruction1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        workInstruction1.setEstimatedMoveTime(ArgoUtils.timeNow());
        endHibernate();
        String wiSqlStatement2 = String.format(
                wiSqlTemplate, wiGkey, "PUT_UNDERWAY", "AGV");
        Collection result3 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement2, 90000L);
        assertNotNull("result3 is null", result3);
        assertTrue("result3 size is not 1", result3.size() == 1);
    }

}
