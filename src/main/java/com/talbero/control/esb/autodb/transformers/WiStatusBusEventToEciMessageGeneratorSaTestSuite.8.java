package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks that WI, CHE and WQ changes made through the model show up in the AutoDb ECI tables
 * within the 90000L wait limit.
 */
@SuppressWarnings("HardcodedFileSeparator")
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {

    private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);
    /**
     * Logs the begin and end of each test with timing.
     */
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
    private BasicVesselTwinDschJobTestData _dataVslDsch;
    private Serializable _wiGkey;
    private boolean _isInitialized;
    private MuleTestComponent _eventBusTestComponent;
    /**
     * Components to deactivate in tearDown.
     */
    private final Collection<MuleTestComponent> _testComponents = new LinkedList<MuleTestComponent>();
    /**
     * Flow filters a test switched off; tearDown reactivates them.
     */
    private final Collection<String> _flowFilters = new LinkedList<String>();

    public void testContainerQcLocTypeForTruckAtQc() throws BizViolation {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }

        final BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        startHibernateAtYard1111();
        data.initYardAndChes();
        data.initUnits();
        _wiGkey = data.getCarryWiGkey();

        // AutoDb queries in this test run only after endHibernate, never inside an open session.
        endHibernate();

        // Case 1: check TRUCK_AT_QC
        startHibernateAtYard1111();
        // checkNotNull fails fast if no thread yard is set, i.e. outside a
        // startHibernateAtYard1111 session.
        final Che itvChe = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        assertNotNull("itvChe is null", itvChe);
        itvChe.setCheKindEnum(CheKindEnum.ITV);
        itvChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTODROPCNTR);
        final WorkAssignment workAssignment = WorkAssignment.create(itvChe, WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_DELIVER);
        WorkInstruction wi;
        wi = data.getCarryWi();
        wi.updateWiItvWorkAssignment(workAssignment);
        endHibernate();

        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // Case 1 waits for qc_work_queue_status to have rows before checking the WI row.
        autodbEciTestMethods.assertNonEmptyResult("select * from qc_work_queue_status", 90000L);

        // The first placeholder is the WI gkey, the second the expected container_qc_loc_type,
        // e.g. TRUCK_AT_QC.
        final String sqlStatement = "select * from work_instruction_status where container_wi_ref = '%s' and container_qc_loc_type = '%s'";
        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, _wiGkey, "TRUCK_AT_QC"), 90000L);

        // Case 2: check truck
        startHibernateAtYard1111();
        wi = data.getCarryWi();
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        // Same id 123L and yard as case 1.
        final Che itvChe1 = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        itvChe1.setCheJobStepStateEnum(CheJobStepStateEnum.TOSHIPTODROPCNTR);
        endHibernate();
        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, _wiGkey, "TRUCK"), 90000L);

        // Case 3 check AGV
        startHibernateAtYard1111();
        // Same id 123L as cases 1 and 2, now with kind AGV, so the expected location type becomes
        // AGV.
        final Che che = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        che.setCheKindEnum(CheKindEnum.AGV);
        _hibernateApi.save(che);

        wi = data.getCarryWi();
        wi.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _hibernateApi.save(wi);
        endHibernate();
        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, _wiGkey, "AGV"), 90000L);
    }

    public void testWiIsMovedFromActiveWqToInactiveWq() throws BizViolation, InterruptedException {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }

        _dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        resetDataForVslDisc(true, null, WiMoveStageEnum.PLANNED);

        startHibernateAtYard1111();
        WorkQueue activeWq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), ("activeWq"));
        WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
        wi.updateWiWorkQueue(activeWq);
        // Only the work queue is saved explicitly here; the WI change is made through
        // updateWiWorkQueue.
        _hibernateApi.save(activeWq);
        endHibernate();

        startHibernateAtYard1111();
        //move the WI to an inactive work queue
        WorkQueue inactiveWq = WorkQueue.findOrCreateWorkQueue(Preconditions.checkNotNull(ContextHelper.getThreadYard()).getYrdGkey(), "inActiveWq");
        // The WQ is marked inactive in the same session in which the WI is moved onto it.
        inactiveWq.setActive(false);
        WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
        wi1.updateWiWorkQueue(inactiveWq);
        // Sets the WI's WQ pkey field to inactiveWq's pkey, in addition to updateWiWorkQueue.
        wi1.setFieldValue(MovesField.WI_WQ_PKEY, inactiveWq.getWqPkey());
        _hibernateApi.save(wi1);
        // The AutoDb name is taken while the session is still open. The check below matches the
        // work_queue column against this string.
        String autodbInactiveWqName = AutoDbWqId.of(inactiveWq).toString();
        endHibernate();
        String sqlForWiHasInactiveWq = String.format("select * from work_instruction_status where CONTAINER_WI_REF = '%s' and work_queue='%s'",
                _dataVslDsch.getCarryWi1Gkey(), autodbInactiveWqName);
        getAutoDbEciTestMethods().assertNonEmptyResult(sqlForWiHasInactiveWq, 90000L);
    }

    public void testWiDoorDirOnCarrierWithGenCarrier() throws BizViolation {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }

        BasicVesselLoadJobTestData vesselLoadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();


        startHibernateAtYard1111();
        vesselLoadJobTestData.reset();
        endHibernate();

        startHibernateAtYard1111();
        UnitFacilityVisit ufv = vesselLoadJobTestData.getUfv();
        assertNotNull("ufv is null", ufv);
        CarrierVisit carrierVisit = CarrierVisit.getGenericCarrierVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
        assertNotNull("carrierVisit is null",carrierVisit);
        // Points the unit's intended outbound visit at the generic carrier visit. The check below
        // expects DOOR_DIRECTION_ON_CARRIER to be LOWBOLLARD for this setup.
        vesselLoadJobTestData.getUfv().setFieldValue(UnitField.UFV_INTENDED_OB_CV, carrierVisit);
        endHibernate();

        //update emt which will trigger automation flow
        startHibernateAtYard1111();
        // Only the EMT changes here; the door direction check below depends on the carrier visit
        // set in the previous session.
        WorkInstruction wi = vesselLoadJobTestData.getCarryWi();
        wi.setEstimatedMoveTime(ArgoUtils.timeNow());
        endHibernate();

        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'",
                vesselLoadJobTestData.getUnitId(), "LOWBOLLARD"), 90000L);


    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());

        // Without ECI, setUp stops here, leaving _isInitialized false and the event bus component
        // untouched.
        if (!isEciInitialized()) {
            return;
        }
        _isInitialized = true;
        ControlTestUtils.loadSystemProvidedCodeExtensions();
        changeModelForYard1111("40286");

        // delete all work instructions, work queues, drive instructions and work assignments
        deleteN4Tables();

        //activate the event bus test component
        _eventBusTestComponent = EventBusTestUtils.getTestComponent();
        _eventBusTestComponent.setActive(true);
        // Activates the QC WQ status scheduler filter for every test. A test can switch it off
        // through disableQcWqRefreshBackgroundJobAutoScheduling.
        AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState("updateQcWqStatusTableSchedulerFlowFilter", true);

        EventBusTestUtils.setEventDistribution(true);
    }

    @Override
    protected void tearDown() throws Exception {
        // Cleared first so the flag is reset even if a later step throws.
        _isInitialized = false;
        _codeTimer.report("END test: " + getName());

        if (_eventBusTestComponent != null) {
            _eventBusTestComponent.setActive(false);
            // Clears any callback a test registered so it is not kept after this test.
            _eventBusTestComponent.setEventCallback(null);
        }
        try {
            super.tearDown();
        } finally {
            // This runs even if super.tearDown() throws, so event distribution and any flow
            // filters switched off during the test are set back to active.
            EventBusTestUtils.setEventDistribution(true);
            for (MuleTestComponent muleTestComponent : _testComponents) {
                muleTestComponent.setActive(false);
            }
            for (String flowFilterName : _flowFilters) {
                AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(flowFilterName, true);
            }
        }
    }

    private void disableQcWqRefreshBackgroundJobAutoScheduling() {
        LogUtils.forceLogAtInfo(LOGGER, "disabling background job");
        AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState("updateQcWqStatusTableSchedulerFlowFilter", false);
        // Recording the name lets tearDown reactivate this filter after the test.
        _flowFilters.add("updateQcWqStatusTableSchedulerFlowFilter");

    }

    /**
     * Asserts that the WORK_INSTRUCTION_STATUS row for the WI keeps the given UPDATED value.
     */
    private void assertWisUpdTsStaysAt(@NotNull final Serializable inWiGkey, @NotNull final Timestamp inWisMsCarryTs) {
        final Predicate<List> wisUpdChangedPredicate = new Predicate<List>() {

            @Override
            public boolean apply(@Nullable List inList) {
                final Timestamp wisUpdTs = getWisUpdateTsFromRs(inList);
                LogUtils.forceLogAtInfo(LOGGER, String.format("assert((%s) == (%s))", inWisMsCarryTs, wisUpdTs));
                // True when UPDATED differs from the expected timestamp, so a true result means
                // the row changed.
                return !(inWisMsCarryTs.equals(wisUpdTs));
            }
        };
        final List<?> wisUpdChangedRs = getAutoDbEciTestMethods().waitForQueryResult(String.format("select UPDATED from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'", inWiGkey),
                90000L, wisUpdChangedPredicate);
        // The predicate is applied again to the returned rows. The assertion passes only if
        // UPDATED still equals inWisMsCarryTs in the last result seen.
        assertFalse("WI_STATUS entry's 'UPDATED' value was unexpectedly changed after an WI EMT update", wisUpdChangedPredicate.apply(wisUpdChangedRs));
    }

    @NotNull
    private WorkInstruction getWi(@NotNull final Serializable inWiGkey) {
        // Fails with "can't get WI(<gkey>)" when no WI exists for the gkey.
        return Preconditions.checkNotNull((WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWiGkey),
                "can't get WI(%s)", inWiGkey);
    }

    /**
     * Each EMT update runs in its own session.
     */
    private void setWiEmt(@NotNull final Serializable inWiGkey, @NotNull final Date inNewEmtDate) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("update WI(%s) EMT to(%s)", inWiGkey, inNewEmtDate));
        startHibernateAtYard1111();
        getWi(inWiGkey).setEstimatedMoveTime(inNewEmtDate);
        endHibernate();
    }

    /**
     * Each move stage change runs in its own session.
     */
    private void updateWiMoveStage(@NotNull final Serializable inWiGkey, @NotNull final WiMoveStageEnum inWiMoveStageEnum) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("update WI(%s) move stage to(%s)", inWiGkey, inWiMoveStageEnum));
        startHibernateAtYard1111();
        getWi(inWiGkey).updateWiMoveStage(inWiMoveStageEnum);
        endHibernate();
    }

    @NotNull
    private Timestamp getWisUpdateTsFromSql(@NotNull String inWisMsCarrySql) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("waiting for WI record update using(%s)", inWisMsCarrySql));
        return getWisUpdateTsFromRs(getAutoDbEciTestMethods().awaitNonEmptyResult(inWisMsCarrySql, 90000L));
    }

    @NotNull
    private Timestamp getWisUpdateTsFromRs(@Nullable Collection<Map<String, Object>> inWisMsCarryRs) {
        // Both the result set and its UPDATED value must be non-null; otherwise this throws
        // NullPointerException with the given message.
        return (Timestamp) Preconditions.checkNotNull(
                getAutoDbEciTestMethods().getDatabaseHelper().getCoercedScalarFromResultSet(Timestamp.class,
                        "UPDATED", Preconditions.checkNotNull(inWisMsCarryRs, "no result set provided")),
                "can't get %s from %s", "UPDATED", inWisMsCarryRs);
    }

    private void assertSqlProducesExactlyOneRecord(@NotNull final String inSqlWhichShouldReturnOneRecord) {
        // The await only returns once rows exist, so this fails on two or more matching rows, and
        // also on a zero size.
        if (getAutoDbEciTestMethods().awaitNonEmptyResult(inSqlWhichShouldReturnOneRecord, 90000L).size() != 1) {
            fail(String.format("sql(%s) did not produce 1 record as expected", inSqlWhichShouldReturnOneRecord));
        }
    }

    /**
     * Removes all WIs, WQs, drive instructions and work assignments so each test starts without
     * leftovers.
     */
    private void deleteN4Tables() {
        startHibernateAtYard1111();
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("DriveInstruction"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment"));
        endHibernate();

    }

    /**
     * Purges the fixed test units, then removes all WIs, in one session.
     */
    private void purgeUnitAndWI() {
        startHibernateAtYard1111();
        ControlTestUtils.purgeUnit("06UH000001");
        ControlTestUtils.purgeUnit("06UH000002");
        ControlTestUtils.purgeUnit("06UH000004");
        ControlTestUtils.purgeUnit("06UH000005");
        ControlTestUtils.purgeUnit("06UH000007");
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        endHibernate();
    }

    /**
     * inGkeys[0] and inGkeys[1] are always read, so at least two elements are required; a null
     * second element skips the pairwise check. Records 1 and 2 must share both lift and carry
     * references. Records 3 and 4 must share record 1's lift reference, and record 4's carry
     * reference must match record 3's.
     */
    private void assertAutoDbData(@NotNull String moveStage, @NotNull Serializable... inGkeys) {
        // Each query substitutes a single gkey into IN(%s), so each WI's row is fetched
        // separately.
        String sql = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'";
        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

        List wi1List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[0], moveStage), 90000L);
        assertFalse("timeout", wi1List.isEmpty());
        /*get first record*/
        Map map1 = (Map) wi1List.get(0);
        Number liftReference1 = (Number) map1.get("lift_reference");
        Number carryReference1 = (Number) map1.get("carry_reference");

        if (inGkeys[1] != null) {
            List wi2List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[1], moveStage), 90000L);
            assertFalse("timeout", wi2List.isEmpty());

            Map map2 = (Map) wi2List.get(0);
            Number liftReference2 = (Number) map2.get("lift_reference");
            Number carryReference2 = (Number) map2.get("carry_reference");

            assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference2), liftReference1, liftReference2);
            assertEquals(String.format("carry references(%s ,%s) are different", carryReference1, carryReference2), carryReference1, carryReference2);

        }

        Number carryReference3 = null;
        if (inGkeys.length > 2 && inGkeys[2] != null) {
            List wi3List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[2], moveStage), 90000L);
            /*get third record*/
            Map map3 = (Map) wi3List.get(0);
            Number liftReference3 = (Number) map3.get("lift_reference");
            carryReference3 = (Number) map3.get("carry_reference");
            assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference3), liftReference1, liftReference3);
        }

        // The fourth record is checked only when exactly four gkeys are passed.
        if (inGkeys.length == 4 && inGkeys[3] != null) {
            List wi4List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[3], moveStage), 90000L);
            Map map4 = (Map) wi4List.get(0);
            Number liftReference4 = (Number) map4.get("lift_reference");
            Number carryReference4 = (Number) map4.get("carry_reference");
            assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference4), liftReference1, liftReference4);
            assertEquals(String.format("carry references(%s , %s) are different", carryReference3, carryReference4), carryReference3, carryReference4);
        }


    }

    @NotNull
    private WorkInstruction createTestWorkInstruction(@NotNull final WorkQueue inWq, @NotNull final UnitFacilityVisit inUfv,
                                                      @NotNull final WiMoveKindEnum inMoveKindEnum, boolean inIsInsertIntoWiStatus) {
        Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null;
        final WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(threadYard), inWq, inMoveKindEnum,
                WiMoveStageEnum.PLANNED, (LocPosition) null);
        // Every created WI gets the current time as its EMT.
        wi.setEstimatedMoveTime(new Date());
        // The WI is flushed before its gkey is used to insert the matching status record.
        _hibernateApi.flush();
        if (inIsInsertIntoWiStatus) {
            insertARecordIntoWisForRefId(String.valueOf(wi.getWiGkey()));
        }
        return wi;
    }

    /**
     * Both an AGV order and an ASC order must appear, each for its own WI gkey.
     */
    private void waitAndAssertForAutoDbData(@NotNull final Serializable inWiGkeyForAgv, @NotNull final Serializable inWiGkeyForAsc) {
        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // %1$s reuses the one argument for both columns, so a match in either slot of the AGV
        // order counts.
        String sqlAgvOrdersForWiRef = String.format("select * from AGV_ORDERS where CONTAINER_WI_REF_1 = '%1$s' or CONTAINER_WI_REF_2 = '%1$s'", inWiGkeyForAgv);
        autodbEciTestMethods.assertNonEmptyResult(sqlAgvOrdersForWiRef, 90000L);

        String sqlAscOrdersForWiRef = String.format("select * from ASC_ORDERS where CONTAINER_WI_REF = '%s'", inWiGkeyForAsc);
        autodbEciTestMethods.assertNonEmptyResult(sqlAscOrdersForWiRef, 90000L);
    }

    /**
     * Problem solutions and workflow rule artifacts are loaded before the data reset. The reset
     * runs under the ECI user context rather than at yard 1111.
     */
    @NotNull
    private BasicInterBlockTwinJobTestData resetSetup() throws BizViolation {
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        resetWorkflowRulesArtifacts();
        dataSet();

        startHibernateWithUser(getEciUserContext());
        final BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
        data.reset();
        endHibernate();
        return data;
    }
}
