/*
 * Refines the AGV job step projections that the base estimator builds for one work assignment.
 * Before delegating, it checks the running step when the ongoing instruction is rescheduled or its
 * transfer zone reservation changes: a projection still near schedule pins the job start time,
 * while a stale one has its start remembered. For auto shuttles it can also move the job start
 * past the ASC laden-at-row step. After the base estimate it closes an older projection at the
 * current time and restores the remembered start on a stale step. The step sequence is cut by
 * where the instruction model sits in the context's chain (past, ongoing or future).
 */
package com.talbero.external.jsm;

import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.framework.business.Roastery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class HybridJobStepEstimator extends DefaultAgvJobStepEstimator {

    private static final Logger LOGGER = LogManager.getLogger(HybridJobStepEstimator.class);

    /**
     * The base estimate's result only decides which old projection to finalize; the method returns
     * the current projections, which the steps below update in place.
     */
    @Override
    public List<IJobStepProjection> estimateJobStepModel() {
        try {

            // Serves as the reference time for the staleness check and as the finish time given to
            // finalized projections.
            Date now = getCurrentStartTime();

            // These three values are set in the first block and read only after the base estimate,
            // to restore a stale step's start.
            boolean stuckWa = false;
            IJobStepProjection ongoingStep = null;
            Date oldStartDate = null;

            // Runs only when the instruction is ongoing, meaning its index in the model chain
            // equals the ongoing one.
            if ((getJobStepContext().getJobStepRevisionReason().equals(JobStepRevisionReasonEnum.RESCHEDULING)
                    || getJobStepContext().getJobStepRevisionReason().equals(JobStepRevisionReasonEnum.TZ_RESERVATION_UPDATE)) && isCheInstructionOngoing()) {
                // Find the currently running job step for the updated work assignment
                List<IJobStepProjection> ongoingProjections = getJobStepContext().getProjectionsFromMap(getCurrentWorkAssignment().getPrimaryKey(),
                        getJobStepContext().getOngoingJobStepModel(), getJobStepContext().getOngoingJobStepExecutionOrder());
                if (ongoingProjections != null && !ongoingProjections.isEmpty()) {
                    // We have ongoing projections; find the one that corresponds to a current job step execution
                    for (IJobStepProjection projection : ongoingProjections) {
                        // The projection is matched against the CHE's current job step state; the
                        // first match wins.
                        if (projection.getJobStep().equals(getCurrentWorkAssignment().getWorkassignmentChe().getCheJobStepStateEnum())) {
                            ongoingStep = projection;
                            break;
                        }
                    }
                    // Parallel buffer steps skip the staleness check. A projection counts as fresh
                    // when its end lies after now minus the step type's threshold in seconds: with
                    // a 60 s threshold and now at 10:00:00, an end of 09:59:30 is fresh, but
                    // 09:58:00 is stale.
                    if (ongoingStep != null && !CheJobStepStateEnum.ATPARALLELBUFFER.equals(ongoingStep.getJobStep())) {
                        // Verify if this projection is stale

                        if (ongoingStep.getEndTime().after(DateUtils.addSeconds(now,
                                -1 * AhtJobStepTypeAdapter.getAdapter(ongoingStep.getJobStep()).getStaleProjectionDelayThreshold()))) {
                            // The projection is not significantly off-course; we can use it as a baseline
                            getJobStepContext().setJobStartTime(ongoingStep.getStartTime());
                        } else {
                            // We have a stale projection
                            stuckWa = true;
                            // Kept so the matching step in the current projections can be given
                            // this start again after the base estimate.
                            oldStartDate = ongoingStep.getStartTime();
                        }
                    }
                }
            }

            // Cannot clash with the start time set above: that path needs an ongoing instruction,
            // while the sync needs a future one.
            syncContainerTransferStepWithAscProjection();

            List<IJobStepProjection> newProjections = super.estimateJobStepModel();

            List<IJobStepProjection> oldProjections = getCurrentProjections();

            // With nothing new estimated for a non-past instruction, the last old projection is
            // closed at now.
            if (newProjections.isEmpty() && oldProjections != null && !oldProjections.isEmpty() && !isCheInstructionInPast()) {
                // Check if there's an "old" projection we still need to reconcile. This only applies to the last reconciled job step
                finalizeProjectionForCompletedJobStep(oldProjections.size() - 1, now);
            } else if (!newProjections.isEmpty() && oldProjections != null && !oldProjections.isEmpty()
                    && !JobStepContext.containsJobStep(newProjections, oldProjections.get(0).getJobStep())
                    && !getJobStepContext().getJobStepRevisionReason().equals(JobStepRevisionReasonEnum.RESCHEDULING)
                    && !getJobStepContext().getJobStepRevisionReason().equals(JobStepRevisionReasonEnum.TZ_RESERVATION_UPDATE)
                    && !getJobStepContext().getJobStepRevisionReason().equals(JobStepRevisionReasonEnum.PB_EXIT)) {
                // Example: old [A, B, C] and new [B, C], with A no longer estimated; B is found at
                // index 1, so the projection at index 0 (A) is finalized at now.
                for (IJobStepProjection newProjection : newProjections) {
                    if (oldProjections.contains(newProjection)) {
                        finalizeProjectionForCompletedJobStep(oldProjections.lastIndexOf(newProjection) - 1, now);
                        break;
                    }
                }
            }

            // ongoingStep is non-null here, because stuckWa is only set after it was found.
            if (stuckWa && oldProjections != null && !oldProjections.isEmpty()) {
                // Retrieve the first projection from the base estimation that matches the current job step
                IJobStepProjection ongoingEstimate = null;
                for (IJobStepProjection projection : oldProjections) {
                    if (projection.getJobStep().equals(ongoingStep.getJobStep())) {
                        ongoingEstimate = projection;
                        break;
                    }
                }
                // Only AHT steps can be given the remembered start; the estimated end is kept.
                if (ongoingEstimate != null && ongoingEstimate instanceof IAhtJobStep) {
                    // Alter the start time of the job step to fit into our timeline and alleviate issues with overlapping steps
                    ((IAhtJobStep) ongoingEstimate).setEstimates(oldStartDate, ((IAhtJobStep) ongoingEstimate).getEstimatedJobStepEnd());
                }
            }

            if (oldProjections != null) {
                return oldProjections;
            } else {
                return new ArrayList<>();
            }
        } catch (Exception exc) {
            // Any failure in the steps above is logged, and the caller gets an empty list.
            LOGGER.error("Failed to finalize projection for a completed AGV job step: ", exc);
            return Collections.emptyList();
        }
    }

    /**
     * Applies only to auto shuttles when rescheduling a future instruction. Example: the ASC
     * laden-at-row step ends at 10:05 and the AHT at-row-to-collect step starts at 10:02, so the
     * job start moves to 10:05; if the AHT step already starts at or after 10:05, nothing changes.
     */
    private void syncContainerTransferStepWithAscProjection() {
        if (!isAutoShuttle()) {
            return;
        }

        if (getJobStepContext().getJobStepRevisionReason().equals(JobStepRevisionReasonEnum.RESCHEDULING) && isCheInstructionInFuture()) {
            // The finder bean is looked up on every call that passes the checks above.
            final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");

            // Returns early when no ASC work assignment is linked to the primary AGV assignment.
            WorkAssignment ascWa = controlFinder.resolveAscWaFromAgvWa(getJobStepContext().getPrimaryWorkAssignment());
            if (ascWa == null) {
                return;
            }

            JobStepProjection ascLadenStep = JobStepProjection.findJobStepProjection(ascWa.getPrimaryKey(), CheJobStepStateEnum.LADENATROW,
                    JobExecutionOrderEnum.SINGLE);
            Date startTime = getCurrentStartTime();

            if (ascLadenStep != null && ascLadenStep.getEndTime().after(startTime)) {
                // The ASC step has not finished
                JobStepProjection ahtTzStep = JobStepProjection.findJobStepProjection(getJobStepContext().getPrimaryWorkAssignment().getWorkassignmentGkey(),
                        CheJobStepStateEnum.ATROWTOCOLLECTCNTR, getJobStepContext().getPrimaryJobStepExecutionOrder());
                if (ahtTzStep != null && ahtTzStep.getStartTime().before(ascLadenStep.getEndTime())) {
                    // The automation step on AHT begins before the available laden at row is done; we need to sync the two
                    getJobStepContext().setJobStartTime(ascLadenStep.getEndTime());
                }
            }
        }
    }

    /**
     * True when the CHE of the primary work assignment has the ASH kind.
     */
    private boolean isAutoShuttle() {
        return CheKindEnum.ASH.equals(getJobStepContext().getPrimaryWorkAssignment().getWorkassignmentChe().getCheKindEnum());
    }

    /**
     * Find out if the current CHE Instruction Model is from the future (i.e., from a model that has not been started yet)
     */
    protected boolean isCheInstructionInFuture() {
        // A pending dispatch assignment always counts as future, whatever its chain index.
        if (WaStatusEnum.PENDING_DISPATCH.equals(getCurrentWorkAssignment().getWorkassignmentStatusEnum())) {
            return true;
        }
        // An unmatched pair yields -1, so it can never rank as later than a matched one.
        return getIndexInChain(getCurrentJobStepModel(), getCurrentJobExecutionOrder()) > getIndexInChain(getJobStepContext().getOngoingJobStepModel(),
                getJobStepContext().getOngoingJobStepExecutionOrder());
    }

    /**
     * Gets the index of the given job step model/job execution order pair in the chain of job step models and job execution orders
     */
    protected int getIndexInChain(CheInstructionTypeEnum inModel, JobExecutionOrderEnum inOrder) {
        // The two chains are parallel lists, and the orders list must be at least as long as the
        // model list. The search finds the first position where both the model and the order
        // match. After a model match with the wrong order, it narrows both lists past that point
        // and adds the skipped count to offset. Example: models [M1, M2, M1] and orders [SINGLE,
        // SINGLE, FIRST], looking for (M1, FIRST); index 0 has the wrong order, so offset becomes
        // 1, the sublists give index 1, and the result is 2.
        List<CheInstructionTypeEnum> chain = getJobStepContext().getJobStepModelChain();
        List<JobExecutionOrderEnum> orders = getJobStepContext().getExecutionOrderChain();
        // Number of elements skipped by narrowing to sub lists
        int offset = 0;
        int result = chain.indexOf(inModel);
        while (result > -1) {
            if (orders.get(result).equals(inOrder)) {
                result += offset;
                break;
            } else {
                offset += result + 1;
                orders = orders.subList(result+1, orders.size());
                chain = chain.subList(result+1, chain.size());
                result = chain.indexOf(inModel);
            }
        }
        // Stays -1 when no pair matches, because the offset is only added on a match.
        return result;
    }

    /**
     * Find out if the current CHE Instruction Model is from the past (i.e., from a model that is already over)
     */
    protected boolean isCheInstructionInPast() {
        // A pending dispatch assignment is never treated as past.
        if (WaStatusEnum.PENDING_DISPATCH.equals(getCurrentWorkAssignment().getWorkassignmentStatusEnum())) {
            return false;
        }
        return getIndexInChain(getCurrentJobStepModel(), getCurrentJobExecutionOrder()) < getIndexInChain(getJobStepContext().getOngoingJobStepModel(),
                getJobStepContext().getOngoingJobStepExecutionOrder());
    }

    /**
     * Find out if the current CHE Instruction Model is from the current model that appeared in the last estimation
     */
    protected boolean isCheInstructionOngoing() {
        // Also true when both chain indices are -1, since then neither comparison holds.
        return !isCheInstructionInPast() && !isCheInstructionInFuture();
    }

    @Override
    protected List<CheJobStepStateEnum> getCurrentJobStepTypeSequence() {

        // Example with a full sequence [A, B, C, D] and the CHE at B: a normal revision gives [C,
        // D], rescheduling, transfer zone reservation update or parallel buffer exit gives [B, C,
        // D], and a past instruction gives an empty list.
        List<CheJobStepStateEnum> fullSequence =  super.getCurrentJobStepTypeSequence();

        CheJobStepStateEnum currentCheJobStep = getCurrentWorkAssignment().getWorkassignmentChe().getCheJobStepStateEnum();
        // Pending dispatch, unknown status and future instructions keep the whole sequence.
        if (getCurrentWorkAssignment().getWorkassignmentStatusEnum().equals(WaStatusEnum.PENDING_DISPATCH)
                || getCurrentWorkAssignment().getWorkassignmentStatusEnum().equals(WaStatusEnum.UNKNOWN) || isCheInstructionInFuture()) {
            return fullSequence;
        } else if (isCheInstructionOngoing() && !currentCheJobStep.equals(fullSequence.get(fullSequence.size() - 1))
                && !getJobStepContext().getJobStepRevisionReason().equals(JobStepRevisionReasonEnum.RESCHEDULING)
                && !getJobStepContext().getJobStepRevisionReason().equals(JobStepRevisionReasonEnum.TZ_RESERVATION_UPDATE)
                && !getJobStepContext().getJobStepRevisionReason().equals(JobStepRevisionReasonEnum.PB_EXIT)) {
            if (fullSequence.contains(currentCheJobStep)) {
                // Steps already done are dropped, including the current one; the last occurrence
                // is used when a step repeats.
                return fullSequence.subList(fullSequence.lastIndexOf(currentCheJobStep) + 1, fullSequence.size());
            } else {
                return fullSequence;
            }
        } else if (isCheInstructionOngoing() && (JobStepRevisionReasonEnum.RESCHEDULING.equals(getJobStepContext().getJobStepRevisionReason())
                || JobStepRevisionReasonEnum.TZ_RESERVATION_UPDATE.equals(getJobStepContext().getJobStepRevisionReason())
                || JobStepRevisionReasonEnum.PB_EXIT.equals(getJobStepContext().getJobStepRevisionReason()))) {
            if (fullSequence.contains(currentCheJobStep)) {
                // The current step is kept, so its projection can be estimated again.
                return fullSequence.subList(fullSequence.lastIndexOf(currentCheJobStep), fullSequence.size());
            } else {
                return fullSequence;
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Sets the end to the finish date, and if the start would then fall after it, moves the start
     * there too, giving a zero-length step. Example: start 10:10 and finish 10:05 become 10:05 to
     * 10:05. Any projection other than a JobStepProjection is cast to AhtJobStep.
     */
    private void finalizeProjectionForCompletedJobStep(int inComletedStepIndex, Date inFinishDate) {
        IJobStepProjection lastProjection = getCurrentProjections().get(inComletedStepIndex);
        if (lastProjection instanceof JobStepProjection) {
            ((JobStepProjection) lastProjection).updateEndTime(inFinishDate);
            if (lastProjection.getStartTime().after(lastProjection.getEndTime())) {
                ((JobStepProjection) lastProjection).updateStartTime(inFinishDate);
            }
        } else {
            ((AhtJobStep) lastProjection).setEstimates(((AhtJobStep) lastProjection).getEstimatedJobStepStart(), inFinishDate);
            if (lastProjection.getStartTime().after(lastProjection.getEndTime())) {
                ((AhtJobStep) lastProjection).setEstimates(inFinishDate, inFinishDate);
            }
        }
    }


    @Nullable
    protected WorkAssignment getCurrentWorkAssignment(IJobStepModelInstruction inInstruction) {
        // Always returns null, whatever instruction is passed.
        return null;
    }

}
