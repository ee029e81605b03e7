/*
 * Tests the purge queries that ControlPurgeManager offers: each query's description key and config
 * settings, its query text against hand-built DomainQuery objects, and which rows it actually
 * selects from seeded data. The constructor creates the AHT and QC CHEs, a stack block and a
 * compiled workflow resource in one transaction and keeps their gkeys in fields. Every data check
 * follows the same order: create rows, push the chosen rows before the cutoff (raw JDBC date
 * update, explicit creation date or vessel visit phase change), then run the purge query and
 * compare primary keys. setUp clears moves, history, workflow instances and the test units so
 * counts from earlier runs don't leak in.
 */
package com.talbero.control.purge;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CarrierModeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlPurgeManager;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.CheTripHistory;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.TransferTimeHistory;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.model.PurgeQuery;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.purge.IPurgeManagerTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;

public class ControlPurgeManagerSaTestSuite extends BaseArgoTestCase implements IPurgeManagerTestCase {

    /**
     * Gkey of the stack block found by the QC transfer-zone name; used as the bin for transfer
     * time history and for every default yard position.
     */
    private Serializable _aBinGkey;
    /**
     * Gkey of the CHE that createWa hydrates for ITV_RECEIVE work assignments; set in setupChes,
     * but the CheSwap tests overwrite it before each createWa so each WA lands on the CHE just
     * created.
     */
    private Serializable _ahtGkey;
    /**
     * Gkey of the QC CHE; createWa uses it for every non-ITV_RECEIVE move purpose, and
     * createCraneInstruction looks up its point of work.
     */
    private Serializable _qcGkey;
    /**
     * Gkey of the compiled resource that every created WorkflowProcessInstance points to; set by
     * setupTestResourceGroup.
     */
    private Serializable _crGkey;

    /**
     * Runs whenever an instance is built, not per setUp, so the CHEs and resource group are
     * created once per instance; the find-or-create steps in setupTestResourceGroup let later
     * instances reuse existing rows.
     */
    public ControlPurgeManagerSaTestSuite(String inS) {
        super(inS);
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                setupChes();
                setupTestResourceGroup();
            }
        });
        // Fails construction if the setup transaction collected any error message, so no test runs
        // with null gkeys in the fields.
        assertTrueResponseSuccess("Setup default data failed", mc);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Clearing before each test keeps the exact counts asserted later (for example 15 job step
        // projections) from picking up rows left by an earlier test.
        clearData();
    }


    /**
     * Fetches each query by name and checks its description key and its config settings; a missing
     * name returns null from the map and fails with a NullPointerException at getDescription
     * rather than an assertion message.
     */
    public void testPurgeQueriesConfigs() {
        UserContext uc = getTestUserContextAtYrd1111();
        ControlPurgeManager manager = new ControlPurgeManager();

        Map<String, PurgeQuery> queries = manager.getPurgeQueries(uc, System.currentTimeMillis());

        PurgeQuery query = queries.get("ControlPurgeOtherDriveInstruction");
        String description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_DRIVE_INSTRUCTION.getKey(), description);
        List<Config> settings = query.getConfigSettings();
        // List equality is element by element, so the query must report exactly this one setting;
        // an extra or missing setting fails the check.
        List<Config> expectedSettings = Collections.singletonList(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeOtherCheSwap");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_CHE_SWAP.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgePendingCheSwap");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_CHE_SWAP.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeOtherJobStepProjection");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_JOB_STEP_PROJECTION.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeOtherQcJobStepProjection");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_QC_JOB_STEP_PROJECTION.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeOtherWorkflowProcessInstance");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_WORKFLOW_PROCESS_INSTANCE.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeOtherQCWorkflowProcessInstance");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_QC_WORKFLOW_PROCESS_INSTANCE.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeOtherWorkAssignment");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeOtherWorkAssignmentAcceptedMoves");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT_ACCEPTED_MOVES.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgePendingDriveInstruction");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_DRIVE_INSTRUCTION.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeJobStepProjection");
        description = query.getDescription().getKey();
        // This query's name has no Pending prefix, yet it is expected to carry the pending job
        // step projection description key and the pending-dispatch setting.
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_JOB_STEP_PROJECTION.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgePendingWorkflowProcessInstance");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_WORKFLOW_PROCESS_INSTANCE.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgePendingWorkAssignment");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_WORK_ASSIGNMENT.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeTransferTimeHistory");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_TRANSFER_TIME_HISTORY.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ControlConfig.CONTROL_PURGE_TRIP_AND_TRANSFER_HISTORY);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeCheTripHistory");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_CHE_TRIP_HISTORY.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ControlConfig.CONTROL_PURGE_TRIP_AND_TRANSFER_HISTORY);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeCraneInstruction");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_CRANE_INSTRUCTION.getKey(), description);
        settings = query.getConfigSettings();
        // The crane instruction query has no config setting at all, matching its query below,
        // which filters on vessel visit phase and carries no date bound.
        assertTrue(settings.isEmpty());

        query = queries.get("ControlPurgeLaneChangePlan");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_LANE_CHANGE_PLAN.getKey(), description);
        settings = query.getConfigSettings();
        // Lane change plans and ITV moves each have their own retain setting, while transfer time
        // and CHE trip history share a single setting.
        expectedSettings = Collections.singletonList(ControlConfig.CONTROL_PURGE_LANE_CHANGE_PLAN_RETAIN);
        assertEquals(expectedSettings, settings);

        query = queries.get("ControlPurgeItvMove");
        description = query.getDescription().getKey();
        assertEquals(ControlPropertyKeys.PURGE_DESCRIPTION_ITV_MOVE.getKey(), description);
        settings = query.getConfigSettings();
        expectedSettings = Collections.singletonList(ControlConfig.CONTROL_PURGE_ITV_MOVE_RETAIN);
        assertEquals(expectedSettings, settings);
    }

    /**
     * Rebuilds by hand the query each purge entry should hold and compares them as text; the
     * expected queries use new Date() for their bounds, so the check depends on verifyQuery
     * leaving date parameter values out of the compared text.
     */
    @SuppressWarnings({"OverlyLongMethod"})
    public void testPurgeDomainQueriesText() {
        ControlPurgeManager manager = new ControlPurgeManager();
        UserContext userContext = getTestUserContextAtYrd1111();
        Map<String, PurgeQuery> queries = manager.getPurgeQueries(userContext, ArgoUtils.timeNowMillis());

        // Finished work assignments: COMPLETED, REJECTED or ABORTED, last updated before the
        // cutoff; all Other queries except the QC ones are built on this subquery.
        DomainQuery waDq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(
                PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM,
                        new Object[]{WaStatusEnum.COMPLETED, WaStatusEnum.REJECTED, WaStatusEnum.ABORTED}))
                .addDqPredicate(PredicateFactory.lt(ArgoField.WORKASSIGNMENT_LAST_STATUS_UPDATE, new Date()));

        // Accepted QC moves whose identifier starts with the prefix that createWa gives to every
        // non-ITV_RECEIVE assignment; these are purged even though ACCEPTED is not a finished
        // status.
        DomainQuery qcWaDq = QueryUtils.createDomainQuery("WorkAssignment")
                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.ACCEPTED))
                .addDqPredicate(PredicateFactory.like(ArgoField.WORKASSIGNMENT_IDENTIFIER, "unsolicited-eci:qc_commands%"))
                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.QC_MOVE))
                .addDqPredicate(PredicateFactory.lt(ArgoField.WORKASSIGNMENT_LAST_STATUS_UPDATE, new Date()));

        // A drive instruction qualifies when its status is anything but UNDERWAY and it changed
        // before the cutoff; the same predicate is expected again for the pending drive
        // instruction query.
        DomainQuery expectedDq = QueryUtils.createDomainQuery("DriveInstruction").addDqPredicate(
                PredicateFactory.not(PredicateFactory.in(ControlField.DI_STATUS, new Object[]{DriveInstructionStatusEnum.UNDERWAY})))
                .addDqPredicate(PredicateFactory.lt(ControlField.DI_CHANGED, new Date()));
        verifyQuery(queries, "ControlPurgeOtherDriveInstruction", expectedDq);

        // The expected CheSwap query is produced by the manager itself from waDq, so this line
        // only checks that the purge entry is built on the finished-WA subquery, not what
        // createCheSwapQuery generates.
        expectedDq = manager.createCheSwapQuery(waDq);
        verifyQuery(queries, "ControlPurgeOtherCheSwap", expectedDq);

        // Job step projections are selected through their work assignment reference being in the
        // WA subquery, so they follow exactly the WAs that would be purged.
        expectedDq = QueryUtils.createDomainQuery("JobStepProjection")
                .addDqPredicate(PredicateFactory.subQueryIn(waDq, ArgoField.JSP_WORK_ASSIGNMENT));
        verifyQuery(queries, "ControlPurgeOtherJobStepProjection", expectedDq);

        expectedDq = QueryUtils.createDomainQuery("JobStepProjection")
                .addDqPredicate(PredicateFactory.subQueryIn(qcWaDq, ArgoField.JSP_WORK_ASSIGNMENT));
        verifyQuery(queries, "ControlPurgeOtherQcJobStepProjection", expectedDq);

        // Workflow instances reference their entity by type name and gkey, so the type must equal
        // the literal WorkAssignment, the same value createWorkflowProcessInstance writes.
        expectedDq = QueryUtils.createDomainQuery("WorkflowProcessInstance")
                .addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_TYPE, "WorkAssignment"))
                .addDqPredicate(PredicateFactory.subQueryIn(waDq, WorkflowField.WPI_ENTITY_GKEY));
        verifyQuery(queries, "ControlPurgeOtherWorkflowProcessInstance", expectedDq);

        expectedDq = QueryUtils.createDomainQuery("WorkflowProcessInstance")
                .addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_TYPE, "WorkAssignment"))
                .addDqPredicate(PredicateFactory.subQueryIn(qcWaDq, WorkflowField.WPI_ENTITY_GKEY));
        verifyQuery(queries, "ControlPurgeOtherQCWorkflowProcessInstance", expectedDq);

        verifyQuery(queries, "ControlPurgeOtherWorkAssignment", waDq);

        verifyQuery(queries, "ControlPurgeOtherWorkAssignmentAcceptedMoves", qcWaDq);

        expectedDq = QueryUtils.createDomainQuery("DriveInstruction")
                .addDqPredicate(PredicateFactory.not(PredicateFactory.in(ControlField.DI_STATUS,
                        new Object[]{DriveInstructionStatusEnum.UNDERWAY})))
                .addDqPredicate(PredicateFactory.lt(ControlField.DI_CHANGED, new Date()));
        verifyQuery(queries, "ControlPurgePendingDriveInstruction", expectedDq);

        // Pending-dispatch WAs last updated before the cutoff; the pending CheSwap, job step
        // projection and workflow instance queries all nest this subquery.
        DomainQuery pendingWaDq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(
                PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH))
                .addDqPredicate(PredicateFactory.lt(ArgoField.WORKASSIGNMENT_LAST_STATUS_UPDATE, new Date()));

        expectedDq = manager.createCheSwapQuery(pendingWaDq);
        verifyQuery(queries, "ControlPurgePendingCheSwap", expectedDq);

        expectedDq = QueryUtils.createDomainQuery("JobStepProjection")
                .addDqPredicate(PredicateFactory.subQueryIn(pendingWaDq, ArgoField.JSP_WORK_ASSIGNMENT));
        verifyQuery(queries, "ControlPurgeJobStepProjection", expectedDq);

        expectedDq = QueryUtils.createDomainQuery("WorkflowProcessInstance")
                .addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_TYPE, "WorkAssignment"))
                .addDqPredicate(PredicateFactory.subQueryIn(pendingWaDq, WorkflowField.WPI_ENTITY_GKEY));
        verifyQuery(queries, "ControlPurgePendingWorkflowProcessInstance", expectedDq);

        verifyQuery(queries, "ControlPurgePendingWorkAssignment", pendingWaDq);

        expectedDq = QueryUtils.createDomainQuery("TransferTimeHistory")
                .addDqPredicate(PredicateFactory.lt(ControlField.TTHISTORY_BEGIN_TIME, new Date()));
        verifyQuery(queries, "ControlPurgeTransferTimeHistory", expectedDq);

        expectedDq = QueryUtils.createDomainQuery("CheTripHistory")
                .addDqPredicate(PredicateFactory.lt(ControlField.CTH_CREATED_TIME, new Date()));
        verifyQuery(queries, "ControlPurgeCheTripHistory", expectedDq);

        // Vessel visits only, in any of five phases taken as finished; no date predicate, so a
        // crane instruction becomes purgeable as soon as its visit reaches one of these phases.
        DomainQuery inactiveCarrierVisitDq = QueryUtils.createDomainQuery("CarrierVisit")
                .addDqPredicate(PredicateFactory.eq(ArgoField.CV_CARRIER_MODE, CarrierModeEnum.VESSEL))
                .addDqPredicate(PredicateFactory.in(ArgoField.CV_VISIT_PHASE, new Object[]{
                        CarrierVisitPhaseEnum.DEPARTED, CarrierVisitPhaseEnum.COMPLETE, CarrierVisitPhaseEnum.CLOSED,
                        CarrierVisitPhaseEnum.ARCHIVED, CarrierVisitPhaseEnum.CANCELED}));

        // Crane instructions match through their slot location gkey being in the inactive visit
        // subquery.
        expectedDq = QueryUtils.createDomainQuery("CraneInstruction")
                .addDqPredicate(PredicateFactory.subQueryIn(inactiveCarrierVisitDq, ControlField.CI_SLOT_LOC_GKEY));
        verifyQuery(queries, "ControlPurgeCraneInstruction", expectedDq);

        expectedDq = QueryUtils.createDomainQuery("LaneChangePlan")
                .addDqPredicate(PredicateFactory.lt(ControlField.LCP_CREATED, new Date()));
        verifyQuery(queries, "ControlPurgeLaneChangePlan", expectedDq);

        expectedDq = QueryUtils.createDomainQuery("ItvMove")
                .addDqPredicate(PredicateFactory.lt(ControlField.ITVMOVE_CREATED, new Date()));
        verifyQuery(queries, "ControlPurgeItvMove", expectedDq);
    }

    /**
     * Looks up the named purge query and asserts its text equals the expected query's text; an
     * unknown name yields null and a NullPointerException at getDomainQuery.
     */
    private void verifyQuery(Map<String, PurgeQuery> inQueryMap, String inQueryName, DomainQuery inExpectedQuery) {
        PurgeQuery pq = inQueryMap.get(inQueryName);
        DomainQuery actualDq = pq.getDomainQuery();

        // Both sides go through the same text rendering so formatting differences cancel and only
        // predicate structure is compared.
        String actualQueryText = ArgoUtils.getQueryTextWithoutDatePars(actualDq);
        String expectedQueryText = ArgoUtils.getQueryTextWithoutDatePars(inExpectedQuery);
        assertEquals(expectedQueryText, actualQueryText);
    }

    /**
     * Will create various Argo objects with different values, and runs through and verifies that they
     * create appropriate purge query objects for each Control-related entity.
     */
    public void testDomainQueries() {
        // Runs the seeded-data checks for each query group, each helper creating its own rows in
        // separate transactions and asserting on the keys the query selects.
        UserContext userContext = getTestUserContextAtYrd1111();
        ControlPurgeManager manager = new ControlPurgeManager();
        // Queries are built once from the current time and reused by every check below.
        Map<String, PurgeQuery> queries = manager.getPurgeQueries(userContext, System.currentTimeMillis());

        // The base time is 5000 ms earlier than the one given to getPurgeQueries; with the same
        // config setting, the date later written to the chosen rows sits before the query's own
        // cutoff, and the lt predicate selects them.
        Date purgeCutoffOtherWa = manager.getCutoffDate(userContext, System.currentTimeMillis() - 5000, ArgoConfig.PURGE_WORK_ASSIGNMENTS);

        verifyControlPurgeOtherWaData(queries, purgeCutoffOtherWa);
        // The QC check runs on top of the rows left by the previous check; its query needs
        // ACCEPTED QC moves with the QC identifier, so the earlier ITV_RECEIVE assignments, whose
        // identifier is empty, cannot match it.
        verifyControlPurgeOtherQcWaData(queries, purgeCutoffOtherWa);

        Date purgeCutoffPendingWa = manager.getCutoffDate(userContext,
                System.currentTimeMillis() - 5000, ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);

        // The pending check also shares the database with the two earlier checks; only
        // pending-dispatch WAs backdated here meet both conditions, so the counts stay exact.
        verifyControlPurgePendingWaData(queries, purgeCutoffPendingWa);

        verifyControlPurgeDriveInstruction(queries.get("ControlPurgeOtherDriveInstruction").getDomainQuery(),
                purgeCutoffOtherWa);

        // Both drive instruction queries use the same predicate, so without clearing, the second
        // run would also see the three rows backdated by the first run: 6 keys against the
        // expected 3, failing the size check.
        clearData();
        verifyControlPurgeDriveInstruction(queries.get("ControlPurgePendingDriveInstruction").getDomainQuery(),
                purgeCutoffPendingWa);

        Date purgeCutoffHistory = manager.getCutoffDate(userContext, System.currentTimeMillis() - 5000,
                ControlConfig.CONTROL_PURGE_TRIP_AND_TRANSFER_HISTORY);

        verifyControlPurgeTransferTimeHistory(queries.get("ControlPurgeTransferTimeHistory").getDomainQuery(),
                purgeCutoffHistory, new Date());

        verifyControlPurgeCheTripHistory(queries.get("ControlPurgeCheTripHistory").getDomainQuery(),
                purgeCutoffHistory, new Date());

        // Crane instructions are picked by vessel visit phase alone, so no cutoff date is passed.
        verifyControlPurgeCraneInstruction(queries.get("ControlPurgeCraneInstruction").getDomainQuery());

        // Lane change plans and ITV moves use a base time 30000 ms earlier, so the creation dates
        // given to their purge rows fall well before their query's cutoff.
        Date purgeCutoffLcp = manager.getCutoffDate(userContext, System.currentTimeMillis() - 30000, ControlConfig.CONTROL_PURGE_LANE_CHANGE_PLAN_RETAIN);

        verifyControlPurgeLaneChangePlan(queries.get("ControlPurgeLaneChangePlan").getDomainQuery(), purgeCutoffLcp, new Date());

        Date purgeCutoffItvMove = manager.getCutoffDate(userContext, System.currentTimeMillis() - 30000, ControlConfig.CONTROL_PURGE_ITV_MOVE_RETAIN);

        verifyControlPurgeItvMove(queries.get("ControlPurgeItvMove").getDomainQuery(), purgeCutoffItvMove, new Date());
    }

    /**
     * Both WAs are ACCEPTED and backdated; ACCEPTED is not among the finished statuses the Other
     * CheSwap query builds on, so no swap may be selected.
     */
    public void testCheSwapNotPurged() {
        UserContext userContext = getTestUserContextAtYrd1111();
        ControlPurgeManager manager = new ControlPurgeManager();
        Map<String, PurgeQuery> queries = manager.getPurgeQueries(userContext, System.currentTimeMillis());
        Date purgeCutoffOtherWa = manager.getCutoffDate(userContext, System.currentTimeMillis() - 5000, ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        // Collects both WA gkeys inside the lambda so the later session can backdate them; the set
        // is final so the lambdas can capture it.
        final Set<Serializable> waToPurge = new HashSet<>();

        sessionForYard1111().invokeRunnable(() -> {
            // Each CHE is created and then stored in _ahtGkey before createWa, because createWa
            // hydrates the CHE from that field for ITV_RECEIVE.
            Che fromChe = ControlTestUtils.initAgvChe("fromChe");
            _ahtGkey = fromChe.getCheGkey();
            Long fromWaGkey = createWa(WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(fromWaGkey);
            waToPurge.add(fromWaGkey);

            Che toChe = ControlTestUtils.initAgvChe("toChe");
            _ahtGkey = toChe.getCheGkey();
            Long toWaGkey = createWa(WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(toWaGkey);
            waToPurge.add(toWaGkey);

            WorkAssignment fromWa = WorkAssignment.hydrate(fromWaGkey);
            WorkAssignment toWa = WorkAssignment.hydrate(toWaGkey);
            //Rescue Che Swap both Work Assignment state is Accepted.
            CheSwap.create(fromChe, fromWa, toChe, toWa, null, null);
        });

        // Backdating uses a raw JDBC update outside the Hibernate session, so it runs in its own
        // session after the one that created the rows, and the query runs in a further session.
        sessionForYard1111().invokeRunnable(() -> updateWaLastDatePriorToCutoff(waToPurge, purgeCutoffOtherWa));

        sessionForYard1111().invokeRunnable(() -> {
            PurgeQuery query = queries.get("ControlPurgeOtherCheSwap");
            DomainQuery cheSwapPurgeQuery = query.getDomainQuery();
            // Returns whole entities; only the count of selected swaps is checked.
            List entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(cheSwapPurgeQuery);
            assertEquals("incorrect che swaps are being purged", 0, entitiesToPurge.size());
        });
    }

    /**
     * One WA is pending dispatch and the other COMPLETED, both backdated; the swap is still
     * selected once, so a single finished WA is enough to make it purgeable.
     */
    public void testPurgeCheSwapWithPendingAndCompletedWas() {
        UserContext userContext = getTestUserContextAtYrd1111();
        ControlPurgeManager manager = new ControlPurgeManager();
        Map<String, PurgeQuery> queries = manager.getPurgeQueries(userContext, System.currentTimeMillis());
        Date purgeCutoffOtherWa = manager.getCutoffDate(userContext, System.currentTimeMillis() - 5000, ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        final Set<Serializable> waToPurge = new HashSet<>();

        sessionForYard1111().invokeRunnable(() -> {
            Che fromChe = ControlTestUtils.initAgvChe("fromChe");
            _ahtGkey = fromChe.getCheGkey();
            Long fromWaGkey = createWa(WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(fromWaGkey);
            waToPurge.add(fromWaGkey);

            Che toChe = ControlTestUtils.initAgvChe("toChe");
            _ahtGkey = toChe.getCheGkey();
            Long toWaGkey = createWa(WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(toWaGkey);
            waToPurge.add(toWaGkey);

            WorkAssignment fromWa = WorkAssignment.hydrate(fromWaGkey);
            WorkAssignment toWa = WorkAssignment.hydrate(toWaGkey);
            //Rescue Che Swap one Work Assignment state is pending other Completed.
            CheSwap.create(fromChe, fromWa, toChe, toWa, null, null);
        });

        // Both WAs are backdated, including the pending one, so the result depends on statuses
        // rather than dates.
        sessionForYard1111().invokeRunnable(() -> updateWaLastDatePriorToCutoff(waToPurge, purgeCutoffOtherWa));

        sessionForYard1111().invokeRunnable(() -> {
            PurgeQuery query = queries.get("ControlPurgeOtherCheSwap");
            DomainQuery cheSwapPurgeQuery = query.getDomainQuery();
            List entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(cheSwapPurgeQuery);
            assertEquals("incorrect che swaps are being purged", 1, entitiesToPurge.size());
        });
    }

    /**
     * Both WAs are in finished statuses and backdated, so exactly one swap must come back.
     */
    public void testPurgeCheSwapWithRejectedAndAbortedWas() {
        UserContext userContext = getTestUserContextAtYrd1111();
        ControlPurgeManager manager = new ControlPurgeManager();
        Map<String, PurgeQuery> queries = manager.getPurgeQueries(userContext, System.currentTimeMillis());
        Date purgeCutoffOtherWa = manager.getCutoffDate(userContext, System.currentTimeMillis() - 5000, ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        final Set<Serializable> waToPurge = new HashSet<>();

        sessionForYard1111().invokeRunnable(() -> {
            Che fromChe = ControlTestUtils.initAgvChe("fromChe");
            _ahtGkey = fromChe.getCheGkey();
            Long fromWaGkey = createWa(WaStatusEnum.REJECTED, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(fromWaGkey);
            waToPurge.add(fromWaGkey);

            Che toChe = ControlTestUtils.initAgvChe("toChe");
            _ahtGkey = toChe.getCheGkey();
            Long toWaGkey = createWa(WaStatusEnum.ABORTED, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(toWaGkey);
            waToPurge.add(toWaGkey);

            WorkAssignment fromWa = WorkAssignment.hydrate(fromWaGkey);
            WorkAssignment toWa = WorkAssignment.hydrate(toWaGkey);
            //Rescue Che Swap Both Work Assignment state either rejected or aborted.
            CheSwap.create(fromChe, fromWa, toChe, toWa, null, null);
        });

        sessionForYard1111().invokeRunnable(() -> updateWaLastDatePriorToCutoff(waToPurge, purgeCutoffOtherWa));

        sessionForYard1111().invokeRunnable(() -> {
            PurgeQuery query = queries.get("ControlPurgeOtherCheSwap");
            DomainQuery cheSwapPurgeQuery = query.getDomainQuery();
            List entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(cheSwapPurgeQuery);
            assertEquals("incorrect che swaps are being purged", 1, entitiesToPurge.size());

        });
    }

    /**
     * Pairs an ACCEPTED WA with an ABORTED one; the swap is selected, showing the accepted side
     * does not hold it back.
     */
    public void testPurgeCheSwapWithRejectedAndAcceptedWas() {
        UserContext userContext = getTestUserContextAtYrd1111();
        ControlPurgeManager manager = new ControlPurgeManager();
        Map<String, PurgeQuery> queries = manager.getPurgeQueries(userContext, System.currentTimeMillis());
        Date purgeCutoffOtherWa = manager.getCutoffDate(userContext, System.currentTimeMillis() - 5000, ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        final Set<Serializable> waToPurge = new HashSet<>();

        sessionForYard1111().invokeRunnable(() -> {
            Che fromChe = ControlTestUtils.initAgvChe("fromChe");
            _ahtGkey = fromChe.getCheGkey();
            Long fromWaGkey = createWa(WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(fromWaGkey);
            waToPurge.add(fromWaGkey);

            Che toChe = ControlTestUtils.initAgvChe("toChe");
            _ahtGkey = toChe.getCheGkey();
            Long toWaGkey = createWa(WaStatusEnum.ABORTED, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(toWaGkey);
            waToPurge.add(toWaGkey);

            WorkAssignment fromWa = WorkAssignment.hydrate(fromWaGkey);
            WorkAssignment toWa = WorkAssignment.hydrate(toWaGkey);
            //Rescue though any one Work Assignment have state either in rejected/aborted will get purged.
            CheSwap.create(fromChe, fromWa, toChe, toWa, null, null);
        });

        sessionForYard1111().invokeRunnable(() -> updateWaLastDatePriorToCutoff(waToPurge, purgeCutoffOtherWa));

        sessionForYard1111().invokeRunnable(() -> {
            PurgeQuery query = queries.get("ControlPurgeOtherCheSwap");
            DomainQuery cheSwapPurgeQuery = query.getDomainQuery();
            List entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(cheSwapPurgeQuery);
            assertEquals("incorrect che swaps are being purged", 1, entitiesToPurge.size());

        });
    }

    /**
     * Same finished statuses as the rejected/aborted case, but nothing is backdated, so both WAs
     * keep their creation-time dates and the swap must not be selected.
     */
    public void testPurgeCheSwapWithWaLastDateAfterCutoff() {
        UserContext userContext = getTestUserContextAtYrd1111();
        ControlPurgeManager manager = new ControlPurgeManager();
        Map<String, PurgeQuery> queries = manager.getPurgeQueries(userContext, System.currentTimeMillis());
        manager.getCutoffDate(userContext, System.currentTimeMillis() - 5000, ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        final Set<Serializable> waToPurge = new HashSet<>();

        sessionForYard1111().invokeRunnable(() -> {
            Che fromChe = ControlTestUtils.initAgvChe("fromChe");
            _ahtGkey = fromChe.getCheGkey();
            Long fromWaGkey = createWa(WaStatusEnum.REJECTED, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(fromWaGkey);
            waToPurge.add(fromWaGkey);

            Che toChe = ControlTestUtils.initAgvChe("toChe");
            _ahtGkey = toChe.getCheGkey();
            Long toWaGkey = createWa(WaStatusEnum.ABORTED, WaMovePurposeEnum.ITV_RECEIVE);
            createWorkflowProcessInstance(toWaGkey);
            waToPurge.add(toWaGkey);

            WorkAssignment fromWa = WorkAssignment.hydrate(fromWaGkey);
            WorkAssignment toWa = WorkAssignment.hydrate(toWaGkey);
            //Rescue Last date of both Work Assignments are after cutoff, CheSwap will not get purged.
            CheSwap.create(fromChe, fromWa, toChe, toWa, null, null);
        });

        sessionForYard1111().invokeRunnable(() -> {
            PurgeQuery query = queries.get("ControlPurgeOtherCheSwap");
            DomainQuery cheSwapPurgeQuery = query.getDomainQuery();
            List entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(cheSwapPurgeQuery);
            assertEquals("incorrect che swaps are being purged", 0, entitiesToPurge.size());

        });
    }


    /**
     * Creates five ITV_RECEIVE WAs in mixed states, backdates only the three marked for purge, and
     * checks the Other job step projection, workflow instance and WA queries against them.
     */
    private void verifyControlPurgeOtherWaData(final Map<String, PurgeQuery> inQueries, final Date inPurge) {
        final Set<Serializable> waToPurge = new HashSet<>();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Pending-dispatch, not backdated and without a workflow instance: excluded by
                // status and by date.
                createWa(WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);

                Long waGkey = createWa(WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE);
                createWorkflowProcessInstance(waGkey);
                waToPurge.add(waGkey);

                // COMPLETED with a workflow instance but left out of the set, so it keeps its
                // creation-time date and must not be selected; it shows the date bound works apart
                // from status.
                waGkey = createWa(WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE);
                createWorkflowProcessInstance(waGkey);

                waGkey = createWa(WaStatusEnum.ABORTED, WaMovePurposeEnum.ITV_RECEIVE);
                waToPurge.add(waGkey);
                createWorkflowProcessInstance(waGkey);

                waGkey = createWa(WaStatusEnum.REJECTED, WaMovePurposeEnum.ITV_RECEIVE);
                waToPurge.add(waGkey);
                createWorkflowProcessInstance(waGkey);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeOtherWaData::create data failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Writes the cutoff-based date into last_status_update of the three chosen WAs
                // only.
                updateWaLastDatePriorToCutoff(waToPurge, inPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeOtherWaData::WA date update failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                PurgeQuery query = inQueries.get("ControlPurgeOtherJobStepProjection");
                DomainQuery jspPurgeQuery = query.getDomainQuery();
                List entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(jspPurgeQuery);
                // Three purgeable ITV_RECEIVE WAs times five default job steps each gives 15
                // projections.
                assertEquals(15, entitiesToPurge.size());

                query = inQueries.get("ControlPurgeOtherWorkflowProcessInstance");
                DomainQuery workflowProcessInstancePurgeQuery = query.getDomainQuery();
                entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(workflowProcessInstancePurgeQuery);
                // One workflow instance per purgeable WA: 3.
                assertEquals(3, entitiesToPurge.size());

                query = inQueries.get("ControlPurgeOtherWorkAssignment");
                DomainQuery waPurgeQuery = query.getDomainQuery();
                Serializable[] purgeKeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(waPurgeQuery);
                // Equal counts plus containsAll in assertKeysToPurge means the selected keys are
                // exactly the expected set, since primary keys are distinct.
                assertEquals(waToPurge.size(), purgeKeys.length);

                assertKeysToPurge(waToPurge, purgeKeys);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeOtherWaData::purge query failed", mc);
    }

    /**
     * Mirrors the previous check for QC moves: only backdated ACCEPTED QC_MOVE WAs should be
     * picked by the accepted-moves queries.
     */
    private void verifyControlPurgeOtherQcWaData(final Map<String, PurgeQuery> inQueries, final Date inPurge) {
        final Set<Serializable> waToPurge = new HashSet<>();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // ABORTED QC move, not backdated, no workflow instance: not ACCEPTED, so the
                // accepted-moves query skips it.
                createWa(WaStatusEnum.ABORTED, WaMovePurposeEnum.QC_MOVE);

                Long waGkey = createWa(WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
                createWorkflowProcessInstance(waGkey);
                waToPurge.add(waGkey);

                // COMPLETED QC move, not backdated; excluded both by status and by date.
                waGkey = createWa(WaStatusEnum.COMPLETED, WaMovePurposeEnum.QC_MOVE);
                createWorkflowProcessInstance(waGkey);

                waGkey = createWa(WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
                waToPurge.add(waGkey);
                createWorkflowProcessInstance(waGkey);

                waGkey = createWa(WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
                waToPurge.add(waGkey);
                createWorkflowProcessInstance(waGkey);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeOtherQcWaData::create data failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                updateWaLastDatePriorToCutoff(waToPurge, inPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeOtherQcWaData::WA date update failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                PurgeQuery query = inQueries.get("ControlPurgeOtherQcJobStepProjection");
                DomainQuery jspPurgeQuery = query.getDomainQuery();
                List entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(jspPurgeQuery);
                // Three purgeable QC WAs times the single MAINTROLLEYPUT step each gives 3
                // projections.
                assertEquals(3, entitiesToPurge.size());

                query = inQueries.get("ControlPurgeOtherQCWorkflowProcessInstance");
                DomainQuery workflowProcessInstancePurgeQuery = query.getDomainQuery();
                entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(workflowProcessInstancePurgeQuery);
                assertEquals(3, entitiesToPurge.size());

                query = inQueries.get("ControlPurgeOtherWorkAssignmentAcceptedMoves");
                DomainQuery waPurgeQuery = query.getDomainQuery();
                Serializable[] keysToDelete = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(waPurgeQuery);
                assertEquals(waToPurge.size(), keysToDelete.length);

                assertKeysToPurge(waToPurge, keysToDelete);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeOtherQcWaData::purge query failed", mc);
    }

    /**
     * Four pending-dispatch WAs, three of them backdated; only those three should be selected by
     * the pending queries.
     */
    private void verifyControlPurgePendingWaData(final Map<String, PurgeQuery> inQueries, final Date inPurge) {
        final Set<Serializable> waToPurge = new HashSet<>();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Long waGkey = createWa(WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
                createWorkflowProcessInstance(waGkey);
                waToPurge.add(waGkey);

                // Has a workflow instance but is not backdated, so it stays out of every pending
                // query result.
                waGkey = createWa(WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
                createWorkflowProcessInstance(waGkey);

                waGkey = createWa(WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
                waToPurge.add(waGkey);
                createWorkflowProcessInstance(waGkey);

                waGkey = createWa(WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
                waToPurge.add(waGkey);
                createWorkflowProcessInstance(waGkey);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgePendingWaData::create data failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                updateWaLastDatePriorToCutoff(waToPurge, inPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgePendingWaData::WA date update failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                PurgeQuery query = inQueries.get("ControlPurgeJobStepProjection");
                DomainQuery jspPurgeQuery = query.getDomainQuery();
                List entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(jspPurgeQuery);
                // Three backdated ITV_RECEIVE WAs times five job steps gives 15; pending WAs from
                // the earlier Other check were never backdated and don't count.
                assertEquals(15, entitiesToPurge.size());

                query = inQueries.get("ControlPurgePendingWorkflowProcessInstance");
                DomainQuery workflowProcessInstancePurgeQuery = query.getDomainQuery();
                entitiesToPurge = HibernateApi.getInstance().findEntitiesByDomainQuery(workflowProcessInstancePurgeQuery);
                assertEquals(3, entitiesToPurge.size());

                query = inQueries.get("ControlPurgePendingWorkAssignment");
                DomainQuery waPurgeQuery = query.getDomainQuery();
                Serializable[] keysToPurge = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(waPurgeQuery);
                assertEquals(waToPurge.size(), keysToPurge.length);

                assertKeysToPurge(waToPurge, keysToPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgePendingWaData::purge query failed", mc);
    }

    /**
     * Creates one drive instruction in each of four statuses, backdates the three non-UNDERWAY
     * ones and checks that the given query returns exactly those three.
     */
    private void verifyControlPurgeDriveInstruction(final DomainQuery inPurgeDq, final Date inPurge) {
        final Set<Serializable> diToPurge = new HashSet<>();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Long diGkey = createDriveInstruction(DriveInstructionStatusEnum.PLANNED);
                diToPurge.add(diGkey);

                diGkey = createDriveInstruction(DriveInstructionStatusEnum.COMPLETE);
                diToPurge.add(diGkey);

                diGkey = createDriveInstruction(DriveInstructionStatusEnum.CANCELED);
                diToPurge.add(diGkey);

                // UNDERWAY is excluded by the status filter and is also left with its
                // creation-time date.
                createDriveInstruction(DriveInstructionStatusEnum.UNDERWAY);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeDriveInstruction::create data failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // The set holds drive instruction gkeys; their changed column gets the
                // cutoff-based date.
                updateDiChangedPriorToCutoff(diToPurge, inPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeDriveInstruction::DI date update failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // The query comes from the caller, so the same check serves both the pending and
                // the Other drive instruction queries.
                Serializable[] keysToPurge = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(inPurgeDq);
                assertEquals(diToPurge.size(), keysToPurge.length);

                assertKeysToPurge(diToPurge, keysToPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeDriveInstruction::purge query failed", mc);
    }

    /**
     * Transfer time history rows get their begin time at creation, so no backdating step is
     * needed: two rows before the cutoff, one at the stay date.
     */
    private void verifyControlPurgeTransferTimeHistory(final DomainQuery inPurgeDq, final Date inPurge, final Date inStay) {
        final Set<Serializable> toPurge = new HashSet<>();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Long gkey = createTransferTimeHistory(inPurge);
                toPurge.add(gkey);

                createTransferTimeHistory(inStay);

                gkey = createTransferTimeHistory(inPurge);
                toPurge.add(gkey);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeTransferTimeHistory::create data failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Exact match by count and containment; the stay row would raise the count to 3.
                Serializable[] keysToPurge = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(inPurgeDq);
                assertEquals(toPurge.size(), keysToPurge.length);

                assertKeysToPurge(toPurge, keysToPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeTransferTimeHistory::purge query failed", mc);
    }

    /**
     * All three trip history rows hang off one ACCEPTED WA; two get a creation time before the
     * cutoff and one the stay date.
     */
    private void verifyControlPurgeCheTripHistory(final DomainQuery inPurgeDq, final Date inPurge, final Date inStay) {
        final Set<Serializable> toPurge = new HashSet<>();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Long waGkey = createWa(WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE);

                // The transaction's bound message collector receives any BizViolation from
                // createCheTripHistory, so a failure surfaces in the assertion after the
                // transaction instead of being thrown.
                MessageCollector mc = TransactionParms.getBoundParms().getMessageCollector();
                // On a BizViolation the helper returns null and null enters the expected set; the
                // failed create is then reported by the message check.
                Long gkey = createCheTripHistory(mc, waGkey, inPurge);
                toPurge.add(gkey);

                createCheTripHistory(mc, waGkey, inStay);

                gkey = createCheTripHistory(mc, waGkey, inPurge);
                toPurge.add(gkey);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeTransferTimeHistory::create data failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Serializable[] keysToPurge = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(inPurgeDq);
                assertEquals(toPurge.size(), keysToPurge.length);

                assertKeysToPurge(toPurge, keysToPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeTransferTimeHistory::purge query failed", mc);
    }

    /**
     * Crane instructions are created on three vessel visits; two visits are then moved to finished
     * phases, and only instructions on those visits may be selected.
     */
    private void verifyControlPurgeCraneInstruction(final DomainQuery inPurgeDq) {
        final Set<Serializable> toPurge = new HashSet<>();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                MessageCollector mc = TransactionParms.getBoundParms().getMessageCollector();
                // Two instructions share PURVIS1 so one phase change must release both; each uses
                // its own unit id from the set clearData removes.
                Long gkey = createCraneInstruction(mc, "PURVIS1", UNIT_ID1);
                toPurge.add(gkey);

                gkey = createCraneInstruction(mc, "PURVIS1", UNIT_ID2);
                toPurge.add(gkey);

                gkey = createCraneInstruction(mc, "PURVIS2", UNIT_ID3);
                toPurge.add(gkey);

                // STAYVIS1 keeps whatever phase it had at creation, so its instruction must stay
                // out of the result.
                createCraneInstruction(mc, "STAYVIS1", UNIT_ID4);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeCraneInstruction::create data failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Phase changes run in a later transaction than the creation; CLOSED and COMPLETE
                // are both in the inactive phase list of the query.
                updateVesselVisitPhase("PURVIS1", CarrierVisitPhaseEnum.CLOSED);

                updateVesselVisitPhase("PURVIS2", CarrierVisitPhaseEnum.COMPLETE);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeCraneInstruction::VV phase update failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Serializable[] keysToPurge = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(inPurgeDq);
                assertEquals(toPurge.size(), keysToPurge.length);

                assertKeysToPurge(toPurge, keysToPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeCraneInstruction::purge query failed", mc);
    }

    /**
     * Three lane change plans for one CHE: two with a creation time before the cutoff, one at the
     * stay date.
     */
    private void verifyControlPurgeLaneChangePlan(final DomainQuery inPurgeDq, final Date inPurge, final Date inStay) {
        final Set<Serializable> toPurge = new HashSet<>();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // The same CHE id is used on every call, so the CHE helper is called with the same
                // name each time the check runs.
                Che someChe = ControlTestUtils.initAgvChe("CHE-1234");
                Long gkey = createLaneChangePlan(someChe.getCheGkey(), inPurge);
                toPurge.add(gkey);

                createLaneChangePlan(someChe.getCheGkey(), inStay);

                gkey = createLaneChangePlan(someChe.getCheGkey(), inPurge);
                toPurge.add(gkey);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeLaneChangePlan::create data failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Serializable[] keysToPurge = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(inPurgeDq);
                assertEquals(toPurge.size(), keysToPurge.length);

                assertKeysToPurge(toPurge, keysToPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeLaneChangePlan::purge query failed", mc);
    }

    /**
     * Unlike the other checks, no count is asserted: the stay move must be absent and the two old
     * moves present, so other matching ITV moves in the table don't fail the test.
     */
    private void verifyControlPurgeItvMove(final DomainQuery inPurgeDq, final Date inPurge, final Date inStay) {
        final Set<Serializable> toPurge = new HashSet<>();
        final List<Serializable> toExclude = new ArrayList<>();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Long gkey = createItvMove(inPurge);
                toPurge.add(gkey);
                // The stay move's gkey goes into a list, used with Collections.disjoint below.
                toExclude.add(createItvMove(inStay));
                gkey = createItvMove(inPurge);
                toPurge.add(gkey);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeLaneChangePlan::create data failed", mc);

        mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Serializable[] keysToPurge = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(inPurgeDq);
                assertKeysToNotPurge(toExclude, keysToPurge);
                assertKeysToPurge(toPurge, keysToPurge);
            }
        });
        assertTrueResponseSuccess("verifyControlPurgeLaneChangePlan::purge query failed", mc);
    }

    /**
     * Verify that the predicted to be purged keys actually yield purge results.
     *
     * @param inExpectedKeys Expected to purge keys.
     * @param inKeysToPurge  Actual keys from purge query.
     */
    private void assertKeysToPurge(Set<Serializable> inExpectedKeys, Serializable[] inKeysToPurge) {
        // Only checks that every expected key is present; extra keys pass, so callers that need an
        // exact match also compare counts.
        assertTrue("Purge query returns wrong entity", Arrays.asList(inKeysToPurge).containsAll(inExpectedKeys));
    }

    private void assertKeysToNotPurge(List<Serializable> inExcludedKeys, Serializable[] inKeysToPurge) {
        // Passes only when no excluded key appears among the returned keys; an empty excluded list
        // always passes.
        assertTrue("Purge query returns wrong entity", Collections.disjoint(inExcludedKeys, Arrays.asList(inKeysToPurge)));
    }

    /**
     * Runs one UPDATE per gkey, setting last_status_update to exactly the given date; an empty set
     * updates nothing. Any exception is passed to assertException with a message naming the step.
     */
    private void updateWaLastDatePriorToCutoff(Set<Serializable> inWaToPurge, Date inLastStatusUpdate) {
        // Writes the date directly through JDBC
        DatabaseHelper dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");
        try {
            JdbcTemplate jt = new JdbcTemplate(dbHelper.getDataSource());
            // The Calendar round trip yields a Date with the same instant as the argument.
            Calendar cal = Calendar.getInstance();
            cal.setTime(inLastStatusUpdate);
            for (Serializable waGkey : inWaToPurge) {
                jt.update("UPDATE xps_workassignment set last_status_update = ? where gkey = ?",
                        new Object[]{cal.getTime(), waGkey});
            }
        } catch (Exception e) {
            assertException(e, "Exception while trying to update WorkAssignment last date.");
        }
    }

    /**
     * Same pattern as the WA update, on the changed column of the drive instruction table; the set
     * holds drive instruction gkeys.
     */
    private void updateDiChangedPriorToCutoff(Set<Serializable> inWaToPurge, Date inDiChanged) {
        // Writes the date directly through JDBC
        DatabaseHelper dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");
        try {
            JdbcTemplate jt = new JdbcTemplate(dbHelper.getDataSource());
            Calendar cal = Calendar.getInstance();
            cal.setTime(inDiChanged);
            for (Serializable waGkey : inWaToPurge) {
                jt.update("UPDATE ctl_drive_instruction set changed = ? where gkey = ?",
                        new Object[]{cal.getTime(), waGkey});
            }
        } catch (Exception e) {
            assertException(e, "Exception while trying to update DriveInstruction changed date.");
        }
    }

    /**
     * ITV_RECEIVE assignments go to the CHE in _ahtGkey with job type AGV_ROW_RECEIVE and an empty
     * identifier; every other purpose goes to the QC CHE with job type QC_MOVE and the identifier
     * that the QC accepted-moves query matches by prefix. Job step projections are created before
     * the gkey is returned.
     */
    private Long createWa(WaStatusEnum inWaStatus, WaMovePurposeEnum inMovePurpose) {
        Che che = inMovePurpose.equals(WaMovePurposeEnum.ITV_RECEIVE) ? Che.hydrate(_ahtGkey) : Che.hydrate(_qcGkey);
        CheInstructionTypeEnum instructionType = inMovePurpose.equals(WaMovePurposeEnum.ITV_RECEIVE)
                ? CheInstructionTypeEnum.AGV_ROW_RECEIVE : CheInstructionTypeEnum.QC_MOVE;
        String waIdentifier = inMovePurpose.equals(WaMovePurposeEnum.ITV_RECEIVE) ? "" : "unsolicited-eci:qc_commands";
        WorkAssignment wa = getWaManager().createPendingDispatchWorkAssignment(che, inMovePurpose);
        assertNotNull(wa);
        // A null status leaves whatever status createPendingDispatchWorkAssignment gave the WA.
        if (inWaStatus != null) wa.setWorkassignmentStatusEnum(inWaStatus);
        wa.setWorkassignmentJobType(instructionType);
        wa.setWorkassignmentIdentifier(waIdentifier);
        createJsp(wa);

        return wa.getWorkassignmentGkey();
    }

    /**
     * Gives each job step a one-minute window following the previous one; five ITV steps starting
     * at t cover t to t+5 minutes.
     */
    private void createJsp(WorkAssignment inWa) {
        Date start = new Date();
        for (CheJobStepStateEnum state : getDefaultJobSteps(inWa)) {
            Date end = ControlTestUtils.incrementByMinute(start, 1);
            JobStepProjection.createJobStepProjection(inWa, state, JobExecutionOrderEnum.SINGLE, start, end);
            start = end;
        }
    }

    /**
     * QC moves get one step and all others five; these sizes produce the 3 and 15 projection
     * counts asserted by the WA checks.
     */
    private List<CheJobStepStateEnum> getDefaultJobSteps(WorkAssignment inWa) {
        boolean isQcWa = WaMovePurposeEnum.QC_MOVE.equals(inWa.getWorkassignmentMovePurposeEnum());
        if (isQcWa) {
            return Collections.singletonList(CheJobStepStateEnum.MAINTROLLEYPUT);
        }
        return Arrays.asList(CheJobStepStateEnum.IDLE, CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
                CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOSHIPTODROPCNTR,
                CheJobStepStateEnum.ATSHIPTODROPCNTR);
    }

    /**
     * Saves a drive instruction with only status, yard and default position set; its gkey is read
     * after the save.
     */
    private Long createDriveInstruction(DriveInstructionStatusEnum inDiStatus) {
        DriveInstruction di = new DriveInstruction();
        di.setDiStatus(inDiStatus);
        di.setDiYard(getYrd1111());
        di.setDiPosition(getDefaultPosition());
        _hibernateApi.save(di);
        return di.getDiGkey();
    }

    /**
     * Static counters, incremented for each workflow instance so every instance gets its own
     * process and session ids, and the values keep growing across test instances in the same JVM.
     */
    private static Long _wpiProcessId = 116759L;
    private static Integer _wpiSessionId = 116759;

    /**
     * Loads the compiled resource created in the constructor and links it to the new workflow
     * instance; the entity type and gkey are what the workflow purge queries filter on.
     */
    private void createWorkflowProcessInstance(Long inWaGkey) {
        CompiledResource cr = (CompiledResource) _hibernateApi.load(CompiledResource.class, _crGkey);
        WorkflowProcessInstance wpi = new WorkflowProcessInstance();
        wpi.setWpiProcessId(_wpiProcessId++);
        wpi.setWpiSessionId(_wpiSessionId++);
        wpi.setWpiProcessName("PURGE");
        wpi.setWpiEntityGkey(inWaGkey);
        wpi.setWpiEntityType("WorkAssignment");
        wpi.setWpiCompiledResource(cr);
        _hibernateApi.save(wpi);
    }

    /**
     * Transfer time history for the AHT CHE at the test stack block, of type ARRIVAL, with the
     * given begin time that the purge query compares against its cutoff.
     */
    private Long createTransferTimeHistory(Date inBeginTime) {
        AbstractBin aBin = StackBlock.hydrate(_aBinGkey);
        Che aht = Che.hydrate(_ahtGkey);
        TransferTimeHistory tth = TransferTimeHistory.create(aBin, aht, inBeginTime, null,
                null, TransferTimeHistoryTypeEnum.ARRIVAL);
        return tth.getTthistoryGkey();
    }

    /**
     * Creates a unit on the named vessel visit, plans its discharge at the QC's point of work and
     * finds or creates the crane instruction for that work instruction. A BizViolation is added to
     * the given collector and null is returned.
     */
    private Long createCraneInstruction(MessageCollector inMc, String inCvId, String inUnitId) {
        Che qc = Che.hydrate(_qcGkey);
        PointOfWork pow = PointOfWork.findPowByChe(qc);
        // Fails at once if the QC set up in the constructor has no point of work, since discharge
        // planning needs it.
        assertNotNull(pow);
        try {
            UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(inUnitId, "4200", inCvId, "010282");
            WorkInstruction wi = ControlTestUtils.planUnitDsch(uyv, null, pow);
            CraneInstruction ci = CraneInstruction.findOrCreateCraneInstruction(wi);
            return ci.getCiGkey();
        } catch (BizViolation inBizViolation) {
            inMc.appendMessage(inBizViolation);
            return null;
        }
    }

    /**
     * Looks up the vessel visit in the test facility and sets its phase; there is no explicit
     * save, so the change depends on the enclosing transaction.
     */
    private void updateVesselVisitPhase(String inCvId, CarrierVisitPhaseEnum inCvPhase) {
        CarrierVisit cv = CarrierVisit.findVesselVisit(getFcy111(), inCvId);
        assertNotNull(cv);
        cv.setCvVisitPhase(inCvPhase);
    }

    /**
     * Uses the same default position as both ends of the trip and then sets the creation time,
     * which is the field the trip history purge query compares.
     */
    private Long createCheTripHistory(MessageCollector inMc, Long inWaGkey, Date inCreatedTime) {
        WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
        LocPosition pos = getDefaultPosition();
        try {
            CheTripHistory history = CheTripHistory.create(wa, pos, pos);
            history.setCthCreatedTime(inCreatedTime);
            return history.getCthGkey();
        } catch (BizViolation inBizViolation) {
            inMc.appendMessage(inBizViolation);
            return null;
        }
    }

    /**
     * The lane and destination block are found or created by fixed names, so repeated calls reuse
     * them; each plan stores the CHE gkey, the origin lane gkey, null and the destination block
     * gkey, with the given creation time.
     */
    private Long createLaneChangePlan(Long inCheGkey, Date inCreatedTime) {
        YardBinModel ybm = YardBinModel.getContextYardBinModel();
        assertNotNull(ybm);
        final String laneName = "PurgeLane";
        final BinGroup rtgLane = BinGroup.findOrCreateBinGroup(ybm, laneName);
        StackBlock destinationBlock = StackBlock.findOrCreateStackBlock(ybm, "YMPSTS");
        assertNotNull(destinationBlock);

        Long originLaneGkey = rtgLane.getBgpGkey();
        Long destinationBlockGkey = destinationBlock.getAbnGkey();

        LaneChangePlan lcp = new LaneChangePlan(inCheGkey, originLaneGkey, null, destinationBlockGkey);
        lcp.setLcpCreated(inCreatedTime);
        HibernateApi.getInstance().save(lcp);
        return lcp.getLaneChangePlanGkey();
    }

    /**
     * Builds an ITV move with fixed placeholder values, saves it, then sets its creation date to
     * the given value, the field the ITV move purge query compares.
     */
    private Long createItvMove(@NotNull Date inCreatedDate) {
        ItvMove move = new ItvMove(1L, 1L, "Test", 1L, new Date(), getYrd1111(),
                WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED, "TestDestination",
                ControlItvMoveTwinCarryTypeEnum.NONE, 1);

        HibernateApi.getInstance().save(move);

        move.setItvmoveCreated(inCreatedDate);

        return move.getItvmoveGkey();
    }

    /**
     * A yard position in the test stack block at slot A with a 40-foot basic length; each call
     * creates a new position object.
     */
    private LocPosition getDefaultPosition() {
        AbstractBin aBin = StackBlock.hydrate(_aBinGkey);
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                aBin, "A", EquipBasicLengthEnum.BASIC40, 1L);
    }

    /**
     * CHE names and the QC transfer-zone name used by setupChes; the transfer-zone name also
     * locates the stack block.
     */
    private static final String AHT = "PUR_AHT";
    private static final String QC = "PUR_QC";
    private static final String QC_TZ = "PURTZ";

    /**
     * Container ids for the crane instruction check; clearData removes units with these ids before
     * each test so they can be created again.
     */
    private static final String UNIT_ID1 = "KRKW1167591";
    private static final String UNIT_ID2 = "KRKW1167592";
    private static final String UNIT_ID3 = "KRKW1167593";
    private static final String UNIT_ID4 = "KRKW1167594";

    /**
     * Finds or creates the system resource group and its version 1 compiled resource, then stores
     * the resource gkey for createWorkflowProcessInstance.
     */
    private void setupTestResourceGroup() {
        ResourceGroup rg = ResourceGroup.getSystemResourceGroupByName("PURGE_TEST");
        if (rg == null) {
            rg = new ResourceGroup();
            rg.setResgrpName("PURGE_TEST");
            rg.setResgrpDescription("PURGE_TEST");
            rg.setResgrpScopeLevel(ScopeCoordinates.GLOBAL_LEVEL);
            rg.setResgrpSystemProvided(true);
            _hibernateApi.save(rg);
        }

        CompiledResource cr = CompiledResource.getCompiledResourcesFor(rg.getResgrpGkey(), 1);
        if (cr == null) {
            cr = new CompiledResource();
            cr.setCrResourceGroup(rg);
            cr.setCrCompiledResourceData("PURGE_RESOURCE".getBytes());
            cr.setCrVersionNumber(1);
            _hibernateApi.save(cr);
        }

        _crGkey = cr.getCrGkey();
    }


    /**
     * Creates the AHT and QC CHEs, then looks up the stack block named like the QC transfer zone;
     * the assertion fails construction if that block is missing.
     */
    private void setupChes() {
        Che aht = ControlTestUtils.initAgvChe(AHT);
        _ahtGkey = aht.getCheGkey();

        Che qc = ControlTestUtils.initQcChe(QC, QC_TZ);
        _qcGkey = qc.getCheGkey();

        StackBlock aBin = StackBlock.findStackBlock(QC_TZ);
        assertNotNull(aBin);
        _aBinGkey = aBin.getAbnGkey();
    }

    /**
     * Looks up the work assignment manager bean by name on every call.
     */
    private IWorkAssignmentManager getWaManager() {
        return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
    }

    /**
     * Runs in its own transaction and removes moves and history, all workflow process instances
     * and the four test units; a failure is reported through the message collector.
     */
    private void clearData() {
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                ControlTestUtils.purgeMovesAndHistory();

                ControlTestUtils.purgeAllWorkflowProcessInstances();
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID1);
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID2);
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID3);
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID4);
            }
        });
        assertTrueResponseSuccess("clearData failed", mc);
    }

}
