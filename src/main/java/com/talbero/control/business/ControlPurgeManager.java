/*
 * Builds the purge queries for control-layer data, each pairing a domain query that selects rows
 * to delete with a description key and the settings that govern it. getPurgeQueries derives cutoff
 * dates from settings through the inherited cutoff helpers and fills an ordered map keyed by the
 * string constants below. Each work assignment group builds its work assignment query once and
 * passes it as a subquery to the che swap, job step projection and workflow process instance
 * builders, so those rows are tied to the same work assignments. Drive instructions, histories,
 * lane change plans and ITV moves use their own timestamps instead, and crane instructions follow
 * ended vessel visits with no cutoff at all.
 */
package com.talbero.control.business;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CarrierModeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.framework.business.model.AbstractPurgeManager;
import com.talbero.framework.business.model.PurgeQuery;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.Disjunction;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.workflow.WorkflowField;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class is used to get list of domain queries, description and purge configurations
 * to delete corresponding data on purge
 *
 */
    public class ControlPurgeManager extends AbstractPurgeManager {

    /**
     * Used as a LIKE pattern with "%" appended, so any work assignment identifier that begins with
     * exactly this text matches the accepted QC move query.
     */
    public static final String QC_WORKASSIGNMENT_IDENTIFIER ="unsolicited-eci:qc_commands";

    /**
     * Map keys for the "other" group; every query stored under these keys carries
     * ArgoConfig.PURGE_WORK_ASSIGNMENTS as its only setting and uses that setting's cutoff.
     */
    public static final String CONTROL_PURGE_OTHER_CHE_SWAP = "ControlPurgeOtherCheSwap";
    public static final String CONTROL_PURGE_OTHER_DRIVE_INSTRUCTION = "ControlPurgeOtherDriveInstruction";
    public static final String CONTROL_PURGE_OTHER_JOB_STEP_PROJECTION = "ControlPurgeOtherJobStepProjection";
    public static final String CONTROL_PURGE_OTHER_QC_JOB_STEP_PROJECTION = "ControlPurgeOtherQcJobStepProjection";
    public static final String CONTROL_PURGE_OTHER_WORKFLOW_PROCESS_INSTANCE = "ControlPurgeOtherWorkflowProcessInstance";
    public static final String CONTROL_PURGE_OTHER_QC_WORKFLOW_PROCESS_INSTANCE = "ControlPurgeOtherQCWorkflowProcessInstance";
    public static final String CONTROL_PURGE_OTHER_WORK_ASSIGNMENT = "ControlPurgeOtherWorkAssignment";
    public static final String CONTROL_PURGE_OTHER_WORK_ASSIGNMENT_ACCEPTED_MOVES = "ControlPurgeOtherWorkAssignmentAcceptedMoves";

    /**
     * Map keys for the pending dispatch group; every query stored under these keys carries
     * ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS as its only setting.
     */
    public static final String CONTROL_PURGE_PENDING_CHE_SWAP = "ControlPurgePendingCheSwap";
    public static final String CONTROL_PURGE_PENDING_DRIVE_INSTRUCTION = "ControlPurgePendingDriveInstruction";
    public static final String CONTROL_PURGE_PENDING_JOB_STEP_PROJECTION = "ControlPurgeJobStepProjection";
    public static final String CONTROL_PURGE_PENDING_WORKFLOW_PROCESS_INSTANCE = "ControlPurgePendingWorkflowProcessInstance";
    public static final String CONTROL_PURGE_PENDING_WORK_ASSIGNMENT = "ControlPurgePendingWorkAssignment";

    /**
     * Map keys for the queries not built from a work assignment query; each has its own retention
     * setting, except the crane instruction entry, which has none.
     */
    public static final String CONTROL_PURGE_TRANSFER_TIME_HISTORY ="ControlPurgeTransferTimeHistory";
    public static final String CONTROL_PURGE_CHE_TRIP_HISTORY ="ControlPurgeCheTripHistory";
    public static final String CONTROL_PURGE_CRANE_INSTRUCTION = "ControlPurgeCraneInstruction";
    public static final String CONTROL_PURGE_LANE_CHANGE_PLAN = "ControlPurgeLaneChangePlan";
    public static final String CONTROL_PURGE_ITV_MOVE = "ControlPurgeItvMove";

    /**
     * Returns every control purge query keyed by the constants above; all keys are distinct, so no
     * put replaces an earlier entry and the map ends with eighteen entries.
     */
    @Override
    public Map<String, PurgeQuery> getPurgeQueries(UserContext inUc, long inNowInMilliSeconds) {

        // A LinkedHashMap keeps insertion order, so within each group the che swap, job step
        // projection and workflow process instance entries come before the work assignment entries
        // they are selected through.
        Map<String, PurgeQuery> purgeQueries = new LinkedHashMap<>();

        //We will pick all other work assignments (including accepted QC moves) older than the cutoff date
        addDomainQueriesOtherWorkAssignment(inUc, inNowInMilliSeconds, purgeQueries);

        //We will pick all pending dispatch work assignments older than the cutoff date
        addDomainQueriesForPendingDispatchWorkAssignment(inUc, inNowInMilliSeconds, purgeQueries);

        //TransferTimeHistory and CheTripHistory share one purge setting and therefore one cutoff date
        Date histCutoff = getCutoffDate(inUc, inNowInMilliSeconds, ControlConfig.CONTROL_PURGE_TRIP_AND_TRANSFER_HISTORY);

        // Both history queries receive the same cutoff date but compare it to different fields,
        // the transfer history's begin time and the trip history's created time.
        purgeQueries.put(CONTROL_PURGE_TRANSFER_TIME_HISTORY, createControlPurgeQueryTransferTimeHistory(histCutoff));
        purgeQueries.put(CONTROL_PURGE_CHE_TRIP_HISTORY, createControlPurgeQueryCheTripHistory(histCutoff));

        // Built with no cutoff date, because selection depends only on the phase of the vessel
        // visit the instruction points to.
        purgeQueries.put(CONTROL_PURGE_CRANE_INSTRUCTION, createControlPurgeQueryCraneInstruction());

        // Lane change plans and ITV moves each have their own retention setting, so their cutoffs
        // can differ from each other and from the history cutoff.
        Date lcpCutoff = getCutoffDate(inUc, inNowInMilliSeconds, ControlConfig.CONTROL_PURGE_LANE_CHANGE_PLAN_RETAIN);
        purgeQueries.put(CONTROL_PURGE_LANE_CHANGE_PLAN, createControlPurgeQueryLaneChangePlan(lcpCutoff));

        Date itvMoveCutoff = getCutoffDate(inUc, inNowInMilliSeconds, ControlConfig.CONTROL_PURGE_ITV_MOVE_RETAIN);
        purgeQueries.put(CONTROL_PURGE_ITV_MOVE, createControlPurgeQueryItvMove(itvMoveCutoff));

        return purgeQueries;
    }

    /**
     * Adds the eight "other" entries; they share one cutoff from PURGE_WORK_ASSIGNMENTS and two
     * work assignment queries, one for finished assignments and one for accepted QC moves.
     */
    private void addDomainQueriesOtherWorkAssignment(UserContext inUc, long inNowInMilliSeconds,
                                                     Map<String, PurgeQuery> inOutPurgeQueries) {

        // Every query in this group compares against this one date, so finished assignments and
        // the rows linked to them are selected with the same age limit.
        Date waCutoff = getCutoffDate(inUc, inNowInMilliSeconds, ArgoConfig.PURGE_WORK_ASSIGNMENTS);

        // Selects completed, rejected or aborted work assignments; this one query object is reused
        // as the subquery for the che swap, job step projection and workflow process instance
        // entries and as the work assignment entry itself.
        DomainQuery waDq = createWorkAssignmentQuery(waCutoff);

        // Selects accepted QC move assignments; reused for the QC job step projection, QC workflow
        // process instance and accepted moves entries, but not for che swaps.
        DomainQuery qcWaDq = createWorkAssignmentQueryToDeleteAcceptedQcMoves(waCutoff);

        inOutPurgeQueries.put(CONTROL_PURGE_OTHER_CHE_SWAP, createControlPurgeQueryOtherCheSwap(waDq));
        // Takes the cutoff date rather than a work assignment query, because drive instructions
        // are selected by their own status and change time.
        inOutPurgeQueries.put(CONTROL_PURGE_OTHER_DRIVE_INSTRUCTION, createControlPurgeQueryOtherDriveInstruction(waCutoff));
        inOutPurgeQueries.put(CONTROL_PURGE_OTHER_JOB_STEP_PROJECTION, createControlPurgeQueryOtherJobStepProjection(waDq));
        inOutPurgeQueries.put(CONTROL_PURGE_OTHER_QC_JOB_STEP_PROJECTION, createControlPurgeQueryOtherQcJobStepProjection(qcWaDq));
        inOutPurgeQueries.put(CONTROL_PURGE_OTHER_WORKFLOW_PROCESS_INSTANCE, createControlPurgeQueryOtherWorkflowProcessInstance(waDq));
        inOutPurgeQueries.put(CONTROL_PURGE_OTHER_QC_WORKFLOW_PROCESS_INSTANCE, createControlPurgeQueryOtherQcWorkflowProcessInstance(qcWaDq));
        inOutPurgeQueries.put(CONTROL_PURGE_OTHER_WORK_ASSIGNMENT, createControlPurgeQueryOtherWorkAssignment(waDq));
        inOutPurgeQueries.put(CONTROL_PURGE_OTHER_WORK_ASSIGNMENT_ACCEPTED_MOVES, createControlPurgeQueryOtherWorkAssignmentAcceptedMoves(qcWaDq));

    }

    /**
     * Adds the five pending dispatch entries; they follow the same pattern as the other group but
     * select assignments still in PENDING_DISPATCH.
     */
    private void addDomainQueriesForPendingDispatchWorkAssignment(UserContext inUc, long inNowInMilliSeconds,
                                                                  Map<String, PurgeQuery> inOutPurgeQueries) {

        // Computed with getCutoffDateByHours rather than getCutoffDate, so this group's cutoff
        // comes from a different inherited helper than the other group's.
        Date waCutoff = getCutoffDateByHours(inUc, inNowInMilliSeconds, ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);

        // Shared by the che swap, job step projection, workflow process instance and work
        // assignment entries of this group.
        DomainQuery waDq = createPendingDispatchWorkAssignmentQuery(waCutoff);

        inOutPurgeQueries.put(CONTROL_PURGE_PENDING_CHE_SWAP, createControlPurgeQueryPendingCheSwap(waDq));
        // This drive instruction query has the same predicates as the other group's and differs
        // only in cutoff, so whichever cutoff is later selects a superset of the other; for
        // example, with cutoffs at 10:00 and 14:00, a non-underway instruction changed at 12:00 is
        // matched only by the 14:00 one.
        inOutPurgeQueries.put(CONTROL_PURGE_PENDING_DRIVE_INSTRUCTION, createControlPurgeQueryPendingDriveInstruction(waCutoff));
        inOutPurgeQueries.put(CONTROL_PURGE_PENDING_JOB_STEP_PROJECTION, createControlPurgeQueryPendingJobStepProjection(waDq));
        inOutPurgeQueries.put(CONTROL_PURGE_PENDING_WORKFLOW_PROCESS_INSTANCE, createControlPurgeQueryPendingWorkflowProcessInstance(waDq));
        inOutPurgeQueries.put(CONTROL_PURGE_PENDING_WORK_ASSIGNMENT, createControlPurgeQueryPendingWorkAssignment(waDq));

    }

    /* Purges the CraneInstructions whose slot location is a vessel visit that is no longer active. */
    private PurgeQuery createControlPurgeQueryCraneInstruction() {

        // Matches vessel visits in one of five ended phases; visits of any other carrier mode or
        // in any other phase are not selected.
        DomainQuery inactiveCarrierVisitDq = QueryUtils.createDomainQuery("CarrierVisit")
                .addDqPredicate(PredicateFactory.eq(ArgoField.CV_CARRIER_MODE, CarrierModeEnum.VESSEL))
                .addDqPredicate(PredicateFactory.in(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.DEPARTED,
                        CarrierVisitPhaseEnum.COMPLETE,
                        CarrierVisitPhaseEnum.CLOSED,
                        CarrierVisitPhaseEnum.ARCHIVED,
                        CarrierVisitPhaseEnum.CANCELED));

        // A crane instruction matches when its slot location gkey is among the visits selected
        // above, so instructions slotted on an active vessel visit stay.
        DomainQuery ciDq = QueryUtils.createDomainQuery("CraneInstruction")
                .addDqPredicate(PredicateFactory.subQueryIn(inactiveCarrierVisitDq, ControlField.CI_SLOT_LOC_GKEY));

        // An empty settings list means this entry is not linked to any purge setting.
        return new PurgeQuery(ciDq, ControlPropertyKeys.PURGE_DESCRIPTION_CRANE_INSTRUCTION, new ArrayList<>());
    }

    private PurgeQuery createControlPurgeQueryTransferTimeHistory(Date inCutOffDate) {

        // The comparison is strict, so a row whose begin time equals the cutoff is kept until a
        // later run.
        DomainQuery dq = QueryUtils.createDomainQuery("TransferTimeHistory")
                .addDqPredicate(PredicateFactory.lt(ControlField.TTHISTORY_BEGIN_TIME, inCutOffDate));

        // A one-element list naming the shared history setting; the trip history query below
        // builds the same list.
        List<Config> settings = Stream.of(ControlConfig.CONTROL_PURGE_TRIP_AND_TRANSFER_HISTORY).collect(Collectors.toList());

        return new PurgeQuery(dq, ControlPropertyKeys.PURGE_DESCRIPTION_TRANSFER_TIME_HISTORY, settings);

    }

    private PurgeQuery createControlPurgeQueryCheTripHistory(Date inCutOffDate) {

        // Uses the created time, unlike the transfer history query, which uses begin time against
        // the same cutoff.
        DomainQuery dq = QueryUtils.createDomainQuery("CheTripHistory")
                .addDqPredicate(PredicateFactory.lt(ControlField.CTH_CREATED_TIME, inCutOffDate));

        List<Config> settings = Stream.of(ControlConfig.CONTROL_PURGE_TRIP_AND_TRANSFER_HISTORY).collect(Collectors.toList());

        return new PurgeQuery(dq, ControlPropertyKeys.PURGE_DESCRIPTION_CHE_TRIP_HISTORY, settings);

    }

    private PurgeQuery createControlPurgeQueryLaneChangePlan(Date inCutOffDate) {

        // Rows created before the lane change plan retention cutoff are selected; a plan created
        // exactly at the cutoff is kept.
        DomainQuery dq = QueryUtils.createDomainQuery("LaneChangePlan")
                .addDqPredicate(PredicateFactory.lt(ControlField.LCP_CREATED, inCutOffDate));

        List<Config> settings = Stream.of(ControlConfig.CONTROL_PURGE_LANE_CHANGE_PLAN_RETAIN).collect(Collectors.toList());

        return new PurgeQuery(dq, ControlPropertyKeys.PURGE_DESCRIPTION_LANE_CHANGE_PLAN, settings);

    }

    private PurgeQuery createControlPurgeQueryItvMove(Date inCutOffDate) {

        // Rows created before the ITV move retention cutoff are selected; a move created exactly
        // at the cutoff is kept.
        DomainQuery dq = QueryUtils.createDomainQuery("ItvMove")
                .addDqPredicate(PredicateFactory.lt(ControlField.ITVMOVE_CREATED, inCutOffDate));

        List<Config> settings = Stream.of(ControlConfig.CONTROL_PURGE_ITV_MOVE_RETAIN).collect(Collectors.toList());
        return new PurgeQuery(dq, ControlPropertyKeys.PURGE_DESCRIPTION_ITV_MOVE, settings);

    }

    /**
     * The pending work assignment query is used directly as the purge query; no extra predicate is
     * added.
     */
    private PurgeQuery createControlPurgeQueryPendingWorkAssignment(DomainQuery inWaDq) {

        List<Config> settings = Stream.of(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(inWaDq, ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_WORK_ASSIGNMENT, settings);

    }

    private PurgeQuery createControlPurgeQueryPendingWorkflowProcessInstance(DomainQuery inWaDq) {

        // Selects the workflow process instances attached to the pending assignments chosen by the
        // passed query.
        DomainQuery wpiDq = createWorkFlowProcessInstanceQuery(inWaDq);

        List<Config> settings = Stream.of(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(wpiDq, ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_WORKFLOW_PROCESS_INSTANCE, settings);

    }

    private PurgeQuery createControlPurgeQueryPendingJobStepProjection(DomainQuery inWaDq) {

        DomainQuery jspDq = createJobStepProjectionQuery(inWaDq);

        List<Config> settings = Stream.of(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(jspDq, ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_JOB_STEP_PROJECTION, settings);

    }

    private PurgeQuery createControlPurgeQueryPendingDriveInstruction(Date inCutOffDate) {

        // Same drive instruction query as the other group, built with this group's cutoff.
        DomainQuery waDq = createDriveInstructionQuery(inCutOffDate);

        List<Config> settings = Stream.of(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(waDq, ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_DRIVE_INSTRUCTION, settings);

    }

    /**
     * Purges the accepted QC move assignments themselves with the passed query unchanged.
     */
    private PurgeQuery createControlPurgeQueryOtherWorkAssignmentAcceptedMoves(DomainQuery inQcWaDq) {
        List<Config> settings = Stream.of(ArgoConfig.PURGE_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(inQcWaDq, ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT_ACCEPTED_MOVES, settings);

    }

    /**
     * Purges the completed, rejected or aborted assignments themselves with the passed query
     * unchanged.
     */
    private PurgeQuery createControlPurgeQueryOtherWorkAssignment(DomainQuery inWaDq) {
        List<Config> settings = Stream.of(ArgoConfig.PURGE_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(inWaDq, ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT, settings);

    }

    private PurgeQuery createControlPurgeQueryOtherQcWorkflowProcessInstance(DomainQuery inQcWaDq) {

        // Only workflow process instances attached to accepted QC move assignments are selected
        // here; those of finished assignments come from the entry below.
        DomainQuery wpiDq = createWorkFlowProcessInstanceQuery(inQcWaDq);

        List<Config> settings = Stream.of(ArgoConfig.PURGE_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(wpiDq, ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_QC_WORKFLOW_PROCESS_INSTANCE, settings);

    }

    private PurgeQuery createControlPurgeQueryOtherWorkflowProcessInstance(DomainQuery inWaDq) {

        DomainQuery wpiDq = createWorkFlowProcessInstanceQuery(inWaDq);

        List<Config> settings = Stream.of(ArgoConfig.PURGE_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(wpiDq, ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_WORKFLOW_PROCESS_INSTANCE, settings);

    }

    private PurgeQuery createControlPurgeQueryOtherQcJobStepProjection(DomainQuery inQcWaDq) {

        // Only job step projections of accepted QC move assignments are selected here; those of
        // finished assignments come from the entry below.
        DomainQuery jspDq = createJobStepProjectionQuery(inQcWaDq);

        List<Config> settings = Stream.of(ArgoConfig.PURGE_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(jspDq, ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_QC_JOB_STEP_PROJECTION, settings);

    }

    private PurgeQuery createControlPurgeQueryOtherJobStepProjection(DomainQuery inWaDq) {

        DomainQuery jspDq = createJobStepProjectionQuery(inWaDq);

        List<Config> settings = Stream.of(ArgoConfig.PURGE_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(jspDq, ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_JOB_STEP_PROJECTION, settings);

    }

    private PurgeQuery createControlPurgeQueryOtherDriveInstruction(Date inCutOffDate) {

        // Same drive instruction query as the pending group, built with the PURGE_WORK_ASSIGNMENTS
        // cutoff.
        DomainQuery waDq = createDriveInstructionQuery(inCutOffDate);

        List<Config> settings = Stream.of(ArgoConfig.PURGE_WORK_ASSIGNMENTS).collect(Collectors.toList());
        return new PurgeQuery(waDq, ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_DRIVE_INSTRUCTION, settings);

    }

    private PurgeQuery createControlPurgeQueryOtherCheSwap(DomainQuery inWaDq) {

        // Che swaps are tied only to the finished assignment query; no che swap query is built
        // from the accepted QC move query.
        DomainQuery cheSwapDq = createCheSwapQuery(inWaDq);
        // Lists.newArrayList gives the same one-element list that the Stream collections build
        // elsewhere.
        List<Config> settings = Lists.newArrayList(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
        return new PurgeQuery(cheSwapDq, ControlPropertyKeys.PURGE_DESCRIPTION_OTHER_CHE_SWAP, settings);

    }

    private PurgeQuery createControlPurgeQueryPendingCheSwap(DomainQuery inWaDq) {

        DomainQuery cheSwapDq = createCheSwapQuery(inWaDq);
        List<Config> settings = Lists.newArrayList(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);
        return new PurgeQuery(cheSwapDq, ControlPropertyKeys.PURGE_DESCRIPTION_PENDING_CHE_SWAP, settings);

    }

    /**
     * Finished assignments: status must be one of the three listed and the last status update
     * strictly before the cutoff; assignments in a status not listed here, in the pending query or
     * in the accepted QC query are not selected by any query in this class.
     */
    private DomainQuery createWorkAssignmentQuery(Date inCutOffDate) {

        return QueryUtils.createDomainQuery("WorkAssignment")
                .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM,
                                       WaStatusEnum.COMPLETED,
                                       WaStatusEnum.REJECTED,
                                       WaStatusEnum.ABORTED))
                .addDqPredicate(PredicateFactory.lt(ArgoField.WORKASSIGNMENT_LAST_STATUS_UPDATE, inCutOffDate));

    }

    /**
     * Pending assignments: status PENDING_DISPATCH and last status update strictly before the
     * cutoff.
     */
    private DomainQuery createPendingDispatchWorkAssignmentQuery(Date inCutOffDate) {

        return QueryUtils.createDomainQuery("WorkAssignment")
                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH))
                .addDqPredicate(PredicateFactory.lt(ArgoField.WORKASSIGNMENT_LAST_STATUS_UPDATE, inCutOffDate));

    }

    private DomainQuery createDriveInstructionQuery(Date inCutOffDate) {

       // Any status other than UNDERWAY qualifies, so an instruction still underway is kept
       // however old its change time is.
       return QueryUtils.createDomainQuery("DriveInstruction")
                .addDqPredicate(PredicateFactory.not(PredicateFactory.in(ControlField.DI_STATUS, DriveInstructionStatusEnum.UNDERWAY)))
                .addDqPredicate(PredicateFactory.lt(ControlField.DI_CHANGED, inCutOffDate));
    }

    /**
     * Builds a che swap query from any work assignment query; public, while the other query
     * builders here are private.
     */
    public DomainQuery createCheSwapQuery(DomainQuery inWaDq) {

        // A swap matches if any one of its five work assignment references is in the passed set,
        // for example a swap whose only matching reference is the old assignment of the target
        // CHE; the cast gives the Disjunction type the predicate is added as.
        Disjunction disjuction = (Disjunction) PredicateFactoryBase.disjunction()
                .add(PredicateFactory.subQueryIn(inWaDq, ControlField.CSW_FROM_CHE_NEW_WA))
                .add(PredicateFactory.subQueryIn(inWaDq, ControlField.CSW_FROM_CHE_OLD_WA))
                .add(PredicateFactory.subQueryIn(inWaDq, ControlField.CSW_RELATED_CHE_NEW_WA))
                .add(PredicateFactory.subQueryIn(inWaDq, ControlField.CSW_TO_CHE_NEW_WA))
                .add(PredicateFactory.subQueryIn(inWaDq, ControlField.CSW_TO_CHE_OLD_WA));

        return QueryUtils.createDomainQuery("CheSwap")
                .addDqPredicate(disjuction);

    }

    private DomainQuery createJobStepProjectionQuery(DomainQuery inWaDq) {

        // Selects projections whose work assignment reference is among the assignments chosen by
        // the passed query.
        return QueryUtils.createDomainQuery("JobStepProjection")
                .addDqPredicate(PredicateFactory.subQueryIn(inWaDq, ArgoField.JSP_WORK_ASSIGNMENT));
    }

    private DomainQuery createWorkAssignmentQueryToDeleteAcceptedQcMoves(Date inCutOffDate){

        // All four predicates must hold: status ACCEPTED, identifier starting with the QC prefix,
        // move purpose QC_MOVE and last status update strictly before the cutoff; an accepted
        // assignment whose identifier lacks the prefix is not selected.
        return QueryUtils.createDomainQuery("WorkAssignment")
                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.ACCEPTED))
                .addDqPredicate(PredicateFactory.like(ArgoField.WORKASSIGNMENT_IDENTIFIER, QC_WORKASSIGNMENT_IDENTIFIER +"%"))
                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.QC_MOVE))
                .addDqPredicate(PredicateFactory.lt(ArgoField.WORKASSIGNMENT_LAST_STATUS_UPDATE, inCutOffDate));
    }

    private DomainQuery createWorkFlowProcessInstanceQuery(DomainQuery inWaDq) {

        // The entity type filter keeps the gkey match to instances attached to work assignments,
        // so an instance of another entity type whose gkey happens to equal a selected
        // assignment's gkey is not matched.
        return QueryUtils.createDomainQuery("WorkflowProcessInstance")
                .addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_TYPE, "WorkAssignment"))
                .addDqPredicate(PredicateFactory.subQueryIn(inWaDq, WorkflowField.WPI_ENTITY_GKEY));
    }
}
