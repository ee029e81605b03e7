/*
 * Builds the JobStepContext that drives job steps for a work assignment. resolveJobStepModel finds
 * the instructions behind the assignment and picks a job step configuration from the first
 * instruction. createJobStepContext then builds the context as a single or twin job and attaches a
 * projections provider and any preceding assignment. It then sorts the stored projections, with
 * the external ones added, into the context in three passes: the configured provider's steps,
 * extension providers polled until none votes yes, and a final pass for whatever is left. The last
 * two passes skip projections already placed, so the order of the passes decides who owns each
 * step.
 */
package com.talbero.control.business.jsm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepContextProvider;
import com.talbero.control.business.api.IJobStepProjectionsProviderWrapper;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.jsm.IJobStepProjectionsProvider;
import com.talbero.control.portal.jsm.IJobStepProvider;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state besides the static logger; every bean is looked up on each call through Roastery
 * or PortalApplicationContext.
 */
public class JobStepContextProviderImpl implements IJobStepContextProvider {

    @Override
    public JobStepContext resolveJobStepModel(WorkAssignment inWorkAssignment, JobStepRevisionReasonEnum inJobStepRevisionReasonEnum) throws BizViolation {
        // Passes an empty external list, so only the projections stored for the assignment get
        // sorted into the context.
        return resolveJobStepModel(inWorkAssignment, inJobStepRevisionReasonEnum, Collections.emptyList());
    }

    /**
     * Returns null when no instruction is found for the assignment, and throws BizViolation when
     * instructions exist but no configuration matches.
     */
    @Override
    @Nullable
    public JobStepContext resolveJobStepModel(WorkAssignment inWorkAssignment, JobStepRevisionReasonEnum inJobStepRevisionReasonEnum,
                                              List<IJobStepProjection> inExternalProjections) throws BizViolation {
        JobStepContext jobStepContext = null;
        List<IJobStepModelInstruction> instructions = findAssociatedInstruction(inWorkAssignment);
        // findAssociatedInstruction ends with an empty list rather than null, but both results
        // lead to the same null return here.
        if (instructions == null || instructions.isEmpty()) {
            return jobStepContext;
        }
        // Builds the message only when info logging is on; the loop variable is unused and the
        // counter i picks each entry, so two instructions print as "#1" and "#2".
        if (LOGGER.isInfoEnabled()) {
            StringBuilder msg = new StringBuilder("Creating JSM context for WA[")
                    .append(inWorkAssignment.getPrimaryKey()).append("]:");
            int i = 0;
            for (final IJobStepModelInstruction ignored : instructions) {
                msg = msg.append("\n instruction #").append(i + 1).append(" : ").append(instructions.get(i));
                i++;
            }
            logInfo(msg.toString());
        }
        // Only the first instruction feeds the predicate check; for a twin pair that is the
        // originally found instruction, not the one with the lower dispatch order.
        JobStepConfiguration jobStepConfiguration = findMatchingJobStepConfiguration(inWorkAssignment, instructions.get(0));

        jobStepContext = createJobStepContext(jobStepConfiguration, inWorkAssignment, instructions, inJobStepRevisionReasonEnum, inExternalProjections);

        return jobStepContext;
    }

    /**
     * When the assignment has no job type yet, tries the saved filter predicate of each
     * configuration in query order and takes the first one satisfied; the chosen job type is
     * written onto the assignment and persisted, so later calls skip straight to the lookup by job
     * type in the else branch.
     */
    private JobStepConfiguration findMatchingJobStepConfiguration(WorkAssignment inWorkAssignment, IJobStepModelInstruction inInstruction) throws BizViolation {
        JobStepConfiguration matchingConfiguration = null;
        if (inWorkAssignment.getWorkassignmentJobType() == null) {
            JobStepPredicateValueSource predicateValueSource = getJobStepPredicateValueSource(inWorkAssignment, inInstruction);
            QueryResult queryResult = JobStepConfiguration.findAllFilterPredicates(ContextHelper.getThreadUserContext());
            for (int index = 0; index < queryResult.getTotalResultCount(); index++) {
                // The query rows hold only the predicate key, so each predicate is loaded by that
                // key before it can be evaluated.
                Serializable predicateGKey = (Serializable) queryResult.getValue(index, ControlField.JSC_FILTER_PREDICATE);
                SavedPredicate predicate = (SavedPredicate) Roastery.getHibernateApi().load(SavedPredicate.class, predicateGKey);
                if (executeJobStepPredicate(predicate, predicateValueSource)) {
                    Serializable jscGKey = (Serializable) queryResult.getValue(index, queryResult.getPrimaryKeyField());
                    matchingConfiguration = (JobStepConfiguration) Roastery.getHibernateApi().load(JobStepConfiguration.class, jscGKey);
                    // Stamping and updating the assignment here makes the match stick; a later
                    // change to the predicates no longer affects this assignment.
                    inWorkAssignment.updateJobType(matchingConfiguration.getJscJobType());
                    HibernateApi.getInstance().update(inWorkAssignment);
                    // First match wins, so when predicates overlap the query order decides the
                    // configuration.
                    break;
                }
            }
        } else
            matchingConfiguration = JobStepConfiguration.findJobStepConfigurationBy(ContextHelper.getThreadUserContext(), inWorkAssignment.getWorkassignmentJobType());
        // Reached both when no predicate matched and when no configuration exists for the stored
        // job type.
        if (matchingConfiguration == null) {
            throw BizViolation.create(ControlPropertyKeys.NO_MATCHING_JOB_STEP_CONFIGURATION, null);
        }
        return matchingConfiguration;
    }

    /**
     * Evaluates the saved predicate's executable form against the value source built from the CHE,
     * the instruction and the assignment.
     */
    private boolean executeJobStepPredicate(SavedPredicate inPredicate, JobStepPredicateValueSource inValueSource) {
        PredicateIntf filterCriteria = inPredicate.getExecutablePredicate();
        return filterCriteria.isSatisfiedBy(inValueSource);
    }

    /**
     * Only WorkInstruction and DriveInstruction can be turned into a value source; any other type,
     * or null, is logged and ends in a programming failure.
     */
    private JobStepPredicateValueSource getJobStepPredicateValueSource(WorkAssignment inWorkAssignment, IJobStepModelInstruction inInstruction) {
        JobStepPredicateValueSource predicateValueSource = null;
        if (inInstruction instanceof WorkInstruction) {
            predicateValueSource = new JobStepPredicateValueSource(inWorkAssignment.getWorkassignmentChe(), (WorkInstruction) inInstruction, inWorkAssignment);
        } else if (inInstruction instanceof DriveInstruction) {
            predicateValueSource = new JobStepPredicateValueSource(inWorkAssignment.getWorkassignmentChe(), (DriveInstruction) inInstruction, inWorkAssignment);
        } else {
            if (inInstruction != null)
                LOGGER.error("Unsupported jobstep model instruction type " + inInstruction.getClass().getName() + ". Throwing BizFailure...");
            else
                LOGGER.error("NULL jobstep model instruction parameter received. Throwing BizFailure...");
            throw BizFailure.createProgrammingFailure("Unsupported instruction type..for now only WorkInstruction and DriveInstruction types are supported in Job step model");
        }
        return predicateValueSource;
    }

    /**
     * Tries the sources in a fixed order and returns at the first that yields something: the
     * assignment's own work instructions, its drive instruction, the ASC move's instruction,
     * unladen instructions meant for a different ITV on the same CHE, the QC move's instruction,
     * then carried instructions dispatched to the CHE.
     */
    @Nullable
    private List<IJobStepModelInstruction> findAssociatedInstruction(WorkAssignment inWorkAssignment) throws BizViolation {
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        List<IJobStepModelInstruction> instructionList = new ArrayList<>();
        instructionList.addAll(controlFinder.findWorkInstructionsForWorkAssignment(inWorkAssignment));
        // A lone work instruction may have a scheduled twin-carry companion; the pair is returned
        // in a fresh list with the original first, and constructJobStepContext later orders them
        // by dispatch order.
        if (instructionList.size() == 1) {
            // Casts straight to WorkInstruction, so the finder's list is expected to hold work
            // instructions only.
            WorkInstruction original = (WorkInstruction) instructionList.get(0);
            WorkInstruction twin = controlFinder.findScheduledTwinCarryCompanion(original);
            if (twin != null) {
                List<IJobStepModelInstruction> newList = new ArrayList<>();
                newList.add(original);
                newList.add(twin);
                return newList;
            }
        }
        // With zero or two or more instructions the twin lookup is skipped and the list is
        // returned as found.
        if (!instructionList.isEmpty())
            return instructionList;
        // The drive instruction is tried only when the assignment has no work instructions at all.
        DriveInstruction di = controlFinder.findDriveInstructionForWorkAssignment(inWorkAssignment);
        if (di != null) {
            instructionList.add(di);
            return instructionList;
        }

        IAscMoveManager ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
        AscMove move = ascMoveManager.findMoveByWorkAssignment(inWorkAssignment.getWorkassignmentGkey());
        if (move != null) {
            instructionList.add(move.getAscmoveWorkInstruction());
            return instructionList;
        }

        // Looks up by the assignment's CHE rather than by the assignment itself.
        List<WorkInstruction> wis = controlFinder.findUnladenWisIntendedForADifferentItv(inWorkAssignment.getWorkassignmentChe());
        if (!wis.isEmpty()) {
            for (WorkInstruction wi : wis) {
                instructionList.add(wi);
            }
            return instructionList;
        }

        IQcMoveManager qcMoveManager = (IQcMoveManager) Roastery.getBean("qcMoveManager");
        QcMove qcMove = qcMoveManager.findQcMoveByWorkAssignment(inWorkAssignment.getWorkassignmentGkey());
        if (qcMove != null) {
            instructionList.add(qcMove.getQcMoveWorkInstruction());
            return instructionList;
        }

        // Only instructions in the CARRY_UNDERWAY stage are asked for.
        List<WorkInstruction> otherWis = controlFinder.findWisDispatchedToItvOrChe(inWorkAssignment.getWorkassignmentChe(), Arrays.asList(WiMoveStageEnum.CARRY_UNDERWAY));
        if (!otherWis.isEmpty()) {
            for (WorkInstruction wi : otherWis) {
                // Instructions not being carried are dropped; if none is carried the method still
                // returns here with an empty list, so resolveJobStepModel returns null and the
                // warning below is not logged.
                if (wi.isBeingCarried())
                    instructionList.add(wi);
            }
            return instructionList;
        }
        LOGGER.warn("Unable to find associated work instruction for: " + inWorkAssignment);
        // The empty result makes resolveJobStepModel return null instead of throwing.
        return Collections.emptyList();
    }


    /**
     * The steps run in a set order: construct by instruction pairing, set the reason, make the
     * configured job type the current model, run in the primary order, attach the projections
     * provider, add preceding assignment data, set the configured step provider, then the three
     * projection passes.
     */
    private JobStepContext createJobStepContext(JobStepConfiguration inJobStepConfiguration, WorkAssignment inWorkAssignment, List<IJobStepModelInstruction> inInstructionList,
                                                JobStepRevisionReasonEnum inJobStepRevisionReasonEnum, List<IJobStepProjection> inExternalProjections) throws BizViolation {
        // The configured job type becomes the key under which the instructions are stored.
        JobStepContext jobStepContext = constructJobStepContext(inWorkAssignment, inInstructionList, inJobStepConfiguration.getJscJobType());

        jobStepContext.setJobStepRevisionReason(inJobStepRevisionReasonEnum);

        jobStepContext.setCurrentJobStepModel(inJobStepConfiguration.getJscJobType());

        // By default run the JSM in the primary execution order
        jobStepContext.setCurrentJobStepExecutionOrder(jobStepContext.getPrimaryJobStepExecutionOrder());

        // The provider is built from the primary assignment and set before any projection is
        // sorted.
        setJobStepProjectionsProvider(jobStepContext, inWorkAssignment);

        // Add any missing data about any preceding WorkInstructions
        addPrecedingMoveData(jobStepContext);

        // Stored projections come first and external ones are appended, so a projection can appear
        // twice; membership in the external list alone decides whether it is owned by the external
        // component.
        List<IJobStepProjection> currentProjections = new ArrayList<>(JobStepProjection.findAllProjections(inWorkAssignment.getPrimaryKey()));
        currentProjections.addAll(inExternalProjections);

        // Must be set before initializeJobStepContext, which reads this provider's step list.
        jobStepContext.setJobStepProvider(inJobStepConfiguration.getJscJobStepProvider());

        initializeJobStepContext(jobStepContext, currentProjections, inExternalProjections);

        enrichJobStepContext(jobStepContext, currentProjections, inExternalProjections);

        finalizeJobStepContext(jobStepContext, currentProjections, inExternalProjections);

        return jobStepContext;
    }

    /**
     * First pass: each projection whose step belongs to the configured provider is placed under
     * the primary assignment and current model, at its own execution order or else the current
     * one; this pass places without checking what is already present.
     */
    private void initializeJobStepContext(JobStepContext inJobStepContext, List<IJobStepProjection> inAllProjections, List<IJobStepProjection> inExternalProjections) {
        List<CheJobStepStateEnum> steps = inJobStepContext.getJobStepProvider().getJobSteps();
        for (IJobStepProjection projection : inAllProjections) {
            if (steps.contains(projection.getJobStep())) {
                JobExecutionOrderEnum executionOrderEnum = projection.getJobExecutionOrder() != null ? projection.getJobExecutionOrder() : inJobStepContext.getCurrentJobStepExecutionOrder();
                // A projection found in the external list is marked as an external update, any
                // other as a job step manager update.
                JobStepProjectionRequestTypeEnum requestTypeEnum = inExternalProjections.contains(projection) ? JobStepProjectionRequestTypeEnum.UPDATE_BY_EXTERNAL_COMPONENT : JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER;
                inJobStepContext.addOrReplaceProjectionInMap(
                        inJobStepContext.getPrimaryWorkAssignment().getPrimaryKey(),
                        inJobStepContext.getCurrentJobStepModel(),
                        executionOrderEnum,
                        requestTypeEnum,
                        projection
                );
            }
        }
        // Check current step
        if (!inJobStepContext.getPrimaryWorkAssignment().getWorkassignmentStatusEnum().equals(WaStatusEnum.PENDING_DISPATCH)) {
            // Once the assignment is past PENDING_DISPATCH and the CHE's current step belongs to
            // this provider, the current model is recorded as the one in progress.
            CheJobStepStateEnum currentStep = inJobStepContext.getPrimaryWorkAssignment().getWorkassignmentChe().getCheJobStepStateEnum();
            if (steps.contains(currentStep)) {
                inJobStepContext.setOngoingJobStepModel(inJobStepContext.getCurrentJobStepModel());
                // If the instruction in the primary model's slot for the current order is a work
                // instruction carried by this very assignment, that order is taken as ongoing.
                IJobStepModelInstruction currentInstruction = inJobStepContext.getJsmInstruction(inJobStepContext.getPrimaryJobStepModel(), inJobStepContext.getCurrentJobStepExecutionOrder());
                if (currentInstruction != null && currentInstruction instanceof WorkInstruction) {
                    WorkAssignment wa = ((WorkInstruction) currentInstruction).getWiItvWorkAssignment();
                    if (wa != null && inJobStepContext.getPrimaryWorkAssignment().getPrimaryKey().equals(wa.getPrimaryKey())) {
                        inJobStepContext.setOngoingJobStepExecutionOrder(inJobStepContext.getCurrentJobStepExecutionOrder());
                    }
                }
                // Whichever branch ran, the ongoing order ends up set here, falling back to the
                // current order when still unset.
                if (inJobStepContext.getOngoingJobStepExecutionOrder() == null) {
                    inJobStepContext.setOngoingJobStepExecutionOrder(inJobStepContext.getCurrentJobStepExecutionOrder());
                }
            }
        }
    }

    /**
     * Last pass: each projection not yet placed is put under the primary model, at its own order
     * or else the primary order, linked to a following projection when one fits.
     */
    private void finalizeJobStepContext(JobStepContext inJobStepContext, List<IJobStepProjection> inAllProjections, List<IJobStepProjection> inExternalProjections) {
        for (IJobStepProjection projection : inAllProjections) {
            JobExecutionOrderEnum executionOrderEnum = projection.getJobExecutionOrder() != null ? projection.getJobExecutionOrder() : inJobStepContext.getPrimaryJobStepExecutionOrder();
            // Placements made earlier in this same loop count, so a projection that appears twice
            // is placed only once.
            if (!isProjectionPresentInTheContext(inJobStepContext, projection)) {
                JobStepProjectionRequestTypeEnum requestType = inExternalProjections.contains(projection) ? JobStepProjectionRequestTypeEnum.UPDATE_BY_EXTERNAL_COMPONENT : JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER;
                // The primary projections already sorted for this order decide whether a found
                // successor may be linked.
                List<IJobStepProjection> classifiedPrimaryProjections =
                        inJobStepContext.getProjectionsFromMap(inJobStepContext.getPrimaryWorkAssignment().getPrimaryKey(), inJobStepContext.getPrimaryJobStepModel(), executionOrderEnum);
                IJobStepProjection optionalNextProjection = null;
                // Scans forward from the projection's last position and stops at the first already
                // placed item. For the list [A placed, B, C, D placed], both B and C find D, which
                // becomes their successor only if D's step is among the classified primary
                // projections.
                for (int j= inAllProjections.lastIndexOf(projection); j < inAllProjections.size(); j++) {
                    final IJobStepProjection item = inAllProjections.get(j);
                    if (isProjectionPresentInTheContext(inJobStepContext, item)) {
                        if (JobStepContext.containsJobStep(classifiedPrimaryProjections, item.getJobStep())) {
                            optionalNextProjection = item;
                        }
                        break;
                    }
                }
                // With no fitting successor the projection is added with a null next projection.
                inJobStepContext.addOrReplaceProjectionInMap(
                        inJobStepContext.getPrimaryWorkAssignment().getPrimaryKey(), inJobStepContext.getPrimaryJobStepModel(), executionOrderEnum,
                        requestType, projection, optionalNextProjection
                );
            }
        }
    }

    /**
     * A projection counts as present when the context already has an owner for its step at its own
     * order, or else at the primary order, which createJobStepContext set equal to the current
     * order.
     */
    private boolean isProjectionPresentInTheContext(JobStepContext inJobStepContext, IJobStepProjection inJobStepProjection) {
        JobExecutionOrderEnum executionOrderEnum = inJobStepProjection.getJobExecutionOrder() != null ? inJobStepProjection.getJobExecutionOrder() : inJobStepContext.getPrimaryJobStepExecutionOrder();
        JobStepProjectionRequestTypeEnum requestTypeEnum = inJobStepContext.getOwnershipEnumForJobStepType(inJobStepProjection.getJobStep(), executionOrderEnum);
        return requestTypeEnum != null;

    }

    /**
     * The wrapper bean builds the projections provider for the primary assignment.
     */
    private void setJobStepProjectionsProvider(JobStepContext inOutJobStepContext, WorkAssignment inPrimaryWorkAssignment) {
        IJobStepProjectionsProviderWrapper providerWrapper = (IJobStepProjectionsProviderWrapper) Roastery.getBean("jobStepProjectionsProviderWrapper");
        IJobStepProjectionsProvider jobStepProjectionsProvider = providerWrapper.initJspProvider(inPrimaryWorkAssignment);
        inOutJobStepContext.setJobStepProjectionsProvider(jobStepProjectionsProvider);
    }

    /**
     * Only a list of exactly two work instructions makes a twin context; anything else, including
     * a non-work second instruction or three or more entries, becomes SINGLE using the first
     * instruction alone.
     */
    private static JobStepContext constructJobStepContext(WorkAssignment inWorkAssignment, List<IJobStepModelInstruction> inInstructionList, CheInstructionTypeEnum inJobType) {
        JobStepContext jobStepContext = null;
        IJobStepModelInstruction instruction = inInstructionList.get(0);
        if (instruction instanceof WorkInstruction) {
            WorkInstruction wi1 = (WorkInstruction) instruction;
            // A missing dispatch order counts as 1 for the first and 2 for the second instruction,
            // so when both are missing the list order decides.
            long wiDispOrder1 = wi1.getWiItvDispatchOrder() != null ? wi1.getWiItvDispatchOrder().longValue() : 1L;
            if (inInstructionList.size() == 2) {
                IJobStepModelInstruction instruction2 = inInstructionList.get(1);
                if (instruction2 instanceof WorkInstruction) {
                    WorkInstruction wi2 = (WorkInstruction) instruction2;
                    long wiDispOrder2 = wi2.getWiItvDispatchOrder() != null ? wi2.getWiItvDispatchOrder().longValue() : 2L;
                    // When the second instruction's ITV assignment is this assignment, the primary
                    // order is TWIN_BOTH; otherwise it goes by which instruction dispatches first.
                    if (wi2.getWiItvWorkAssignment() != null && wi2.getWiItvWorkAssignment().getPrimaryKey().equals(inWorkAssignment.getPrimaryKey())) {
                        jobStepContext = new JobStepContext(inWorkAssignment, inJobType, JobExecutionOrderEnum.TWIN_BOTH);
                    } else if (wiDispOrder1 < wiDispOrder2) {
                        jobStepContext = new JobStepContext(inWorkAssignment, inJobType, JobExecutionOrderEnum.TWIN_FIRST);
                    } else {
                        jobStepContext = new JobStepContext(inWorkAssignment, inJobType, JobExecutionOrderEnum.TWIN_SECOND);
                    }
                    // The slots are filled by dispatch order, not list order, so TWIN_FIRST always
                    // holds the lower order and ties put the second instruction first.
                    if (wiDispOrder1 < wiDispOrder2) {
                        jobStepContext.putJsmInstruction(inJobType, JobExecutionOrderEnum.TWIN_FIRST, wi1);
                        jobStepContext.putJsmInstruction(inJobType, JobExecutionOrderEnum.TWIN_SECOND, wi2);
                    } else {
                        jobStepContext.putJsmInstruction(inJobType, JobExecutionOrderEnum.TWIN_FIRST, wi2);
                        jobStepContext.putJsmInstruction(inJobType, JobExecutionOrderEnum.TWIN_SECOND, wi1);
                    }
                    return jobStepContext;
                }
            }

        }
        // Also reached for a drive instruction or a single work instruction.
        jobStepContext = new JobStepContext(inWorkAssignment, inJobType, JobExecutionOrderEnum.SINGLE);
        jobStepContext.putJsmInstruction(inJobType, JobExecutionOrderEnum.SINGLE, instruction);
        return jobStepContext;
    }


    /**
     * Records the job already running on the CHE as the ongoing one, but only while the primary
     * assignment awaits dispatch and the CHE is not IDLE.
     */
    private void addPrecedingMoveData(@NotNull JobStepContext inOutJSContext) throws BizViolation {
        WorkAssignment primaryWa = inOutJSContext.getPrimaryWorkAssignment();
        if (!WaStatusEnum.PENDING_DISPATCH.equals(primaryWa.getWorkassignmentStatusEnum())
                || CheJobStepStateEnum.IDLE.equals(primaryWa.getWorkassignmentChe().getCheJobStepStateEnum())) {
            return;
        }
        // The CHE's active assignment wins; only when there is none is the first pending
        // ITV_DELIVER assignment taken.
        WorkAssignment precedingWa = getControlFinder().findActiveWorkAssignmentForChe(primaryWa.getWorkassignmentChe());
        // There is no current active WA
        if (precedingWa == null) {
            // Get the first pending dispatched ITV_DELIVER WA
            precedingWa = getControlFinder().findFirstPendingWorkAssignmentForChe(primaryWa.getWorkassignmentChe(),
                    WaMovePurposeEnum.ITV_DELIVER);
        }
        // Stops when there is no such assignment, when it is the primary itself, when it is
        // pending rejection, or when its job type is null or equal to the primary's.
        if (precedingWa == null || precedingWa.equals(primaryWa)
                || WaStatusEnum.PENDING_REJECTION.equals(precedingWa.getWorkassignmentStatusEnum())
                || !(precedingWa.getWorkassignmentJobType() != null && !precedingWa.getWorkassignmentJobType().equals(primaryWa.getWorkassignmentJobType())))
            return;
        CheInstructionTypeEnum jobType = precedingWa.getWorkassignmentJobType();
        inOutJSContext.setOngoingJobStepModel(jobType);
        // Resolves the preceding assignment's instructions the same way as for the primary; an
        // empty result gives order SINGLE and stores no instruction.
        List<IJobStepModelInstruction> precedingMoves = findAssociatedInstruction(precedingWa);
        // More than one preceding instruction is treated as TWIN_SECOND, otherwise SINGLE.
        JobExecutionOrderEnum jobOrder = precedingMoves.size() > 1 ? JobExecutionOrderEnum.TWIN_SECOND : JobExecutionOrderEnum.SINGLE;
        inOutJSContext.setOngoingJobStepExecutionOrder(jobOrder);
        inOutJSContext.putWorkAssignment(jobType, jobOrder, precedingWa);
        for (IJobStepModelInstruction instruction : precedingMoves) {
            inOutJSContext.putJsmInstruction(jobType, jobOrder, instruction);
        }
    }


    /**
     * Just execute all the Extension JobStepProvider and collect the steps they respond with.
     *
     * @param inJobStepContext An editable JobStepContext
     */
    private void enrichJobStepContext(JobStepContext inJobStepContext, List<IJobStepProjection> inAllProjections, List<IJobStepProjection> inExternalProjections) {
        // Polls the extension providers in repeated passes and ends only after a pass with no yes
        // vote, so a provider that keeps voting yes keeps the loop going.
        List<IExtension> providerExtensions = JobStepConfiguration.fetchJobStepProviderBy(ContextHelper.getThreadUserContext());
        boolean result = true;
        while (result) {
            result = executeProviders(providerExtensions, inJobStepContext, inAllProjections, inExternalProjections);
        }
    }

    /**
     * Hands the context to each IJobStepProvider extension in order and stops at the first yes
     * vote, after placing that provider's unplaced projections. Other extension types are skipped,
     * and the return value is the last vote evaluated.
     */
    private boolean executeProviders(List<IExtension> inProviderExtensions, JobStepContext inJobStepContext, List<IJobStepProjection> inAllProjections, List<IJobStepProjection> inExternalProjections) {
        boolean result = false;
        IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
        try {
            for (IExtension extension : inProviderExtensions) {
                Object extensionInstance = extensionClassProvider.getExtensionClassInstance(extension);
                if (extensionInstance instanceof IJobStepProvider) {
                    IJobStepProvider provider = (IJobStepProvider) extensionInstance;
                    // The provider gets the context before voting, so its vote can depend on what
                    // earlier passes placed.
                    provider.setJobStepContext(inJobStepContext);
                    result = provider.vote();
                    if (result) {
                        List<CheJobStepStateEnum> steps = provider.getJobSteps();
                        if(inAllProjections != null) {
                            for (IJobStepProjection projection : inAllProjections) {
                                // Only projections not yet present and whose step this provider
                                // claims are placed, under the current model at their own order or
                                // else the current one.
                                if (!isProjectionPresentInTheContext(inJobStepContext, projection) && steps.contains(projection.getJobStep())) {
                                    JobExecutionOrderEnum executionOrderEnum = projection.getJobExecutionOrder() != null ? projection.getJobExecutionOrder() : inJobStepContext.getCurrentJobStepExecutionOrder();
                                    JobStepProjectionRequestTypeEnum requestTypeEnum = inExternalProjections.contains(projection) ? JobStepProjectionRequestTypeEnum.UPDATE_BY_EXTERNAL_COMPONENT : JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER;
                                    inJobStepContext.addOrReplaceProjectionInMap(inJobStepContext.getPrimaryWorkAssignment().getPrimaryKey(), inJobStepContext.getCurrentJobStepModel(), executionOrderEnum, requestTypeEnum, projection);
                                }
                            }
                        }
                        // Stopping after the first yes makes the outer loop start a new pass from
                        // the first provider.
                        break;
                    }

                }
            }
        } catch (BizViolation bizViolation) {
            // The violation is logged and swallowed, and the vote value at that point is returned.
            LOGGER.error(bizViolation);
        }
        return result;
    }

    /**
     * Checks the level again, so callers that already checked pay only one extra test.
     */
    private void logInfo(String inMessage) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inMessage);
        }
    }

    /**
     * Looks up the finder bean on each call instead of keeping a reference.
     */
    private static IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }


    /**
     * Shared by all instances for the info, warn and error messages above.
     */
    private static final Logger LOGGER = Logger.getLogger(JobStepContextProviderImpl.class);
}
