package com.talbero.control.business.swap;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * A more sophisticated swap evaluation technique than the BaseLoadPlanSwapStrategy that considers
 * not only the plan order proximity of the swap candidate to the chosen evaluator but also the
 * probable order of move execution, including the performance trajectories of the QC and AGV.
 *
 * Swap selection is delegated to the BaseLoadPlanSwapStrategy and results are evaluated according
 * to some approximate performance heuristics in the case of load moves. If evaluation indicates a potential
 * disruption in sequence trajectory, alternative swaps from a broader search range will be considered.
 *
 */
@SuppressWarnings("unchecked")
public class AdvancedLoadPlanSwapStrategy extends BaseLoadPlanSwapStrategy {


    /**
     * Does what's necessary to calculate the swap(s).
     * Implementations should return what's happen in the end of the method, but if this list is empty, best to not alter it.
     * If the list is non-empty, then caller can add members to it as needed.
     * Cannot return null. Throws exception if there's such a problem.
     *
     * @param inWorkInstruction
     * @return
     */
    @Override
    public List<FlexiblePlanSwap> calculatePlanSwapSequence(@NotNull WorkInstruction inWorkInstruction,
                                                            @Nullable SpreaderOrientation inTandemOrientationOnQc) throws BizViolation {
        // find a candidate content to swap with
        List<FlexiblePlanSwap> swaps = super.calculatePlanSwapSequence(inWorkInstruction, inTandemOrientationOnQc);

        // evaluate the swap plan
        if (swaps.isEmpty()) {
            // An empty result is handed back as is so the caller can add to it.
            return swaps;
        }

        // Only the SEQUENCE grade of the evaluation decides whether a better swap is sought.
        Map<FlexiblePlanSwapAttribute, IFlexiblePlanSwapEvaluator.FitnessGrade> evaluation = evaluate(swaps);
        IFlexiblePlanSwapEvaluator.FitnessGrade grade = evaluation.get(FlexiblePlanSwapAttribute.SEQUENCE);

        // outta here if plan is good enough
        if (IFlexiblePlanSwapEvaluator.FitnessGrade.GOOD.equals(grade)) {
            // A GOOD sequence grade keeps the base swaps unchanged.
            return swaps;
        }

        // else, look for improved swap candidate
        LOGGER.debug(String.format("Swaps determined by the base swap strategy is evaluated to be (%s), attempting advanced swap strategy",
                grade));
        // The list is non-empty here, and only the first swap's candidate is refined.
        WorkInstruction wiChosenForSwap = swaps.get(0).getSwapCandidate();

        // bail if we can't find a swap candidate for this work instruction
        if (wiChosenForSwap == null || inWorkInstruction.getWiSequence() < wiChosenForSwap.getWiSequence()) {
            return swaps;
        }

        // find improved swap candidate
        WorkInstruction improvedSwapCandidate = seekImprovedSwapCandidate(wiChosenForSwap, inWorkInstruction);

        // bail if no improved swap candidate is found
        if (improvedSwapCandidate == null) {
            return swaps;
        }

        // else use
        LOGGER.info("Found a way to improve the base swap results via sequence " + improvedSwapCandidate.getWiSequence());
        // The improved swap is appended after the base swaps rather than replacing them, followed
        // by its twin swap when one exists.
        swaps.add(createSwapCandidate(wiChosenForSwap, improvedSwapCandidate));
        FlexiblePlanSwap twinOfSwapCandidate = getTwinSwapCandidate(wiChosenForSwap, improvedSwapCandidate);
        if (twinOfSwapCandidate != null) {
            swaps.add(twinOfSwapCandidate);
        }

        return swaps;
    }

    @Nullable
    protected WorkInstruction seekImprovedSwapCandidate(@NotNull WorkInstruction inSwapWi, @NotNull WorkInstruction inWorkInstruction) {

        // first, look at the QC Scheduler suggestions
        WorkInstruction improvedSwapCandidate = seekImprovedSwapCandidateUsingQcSchedule(inSwapWi, inWorkInstruction);
        // The AGV time heuristic runs only when the QC schedule yields no candidate.
        if (improvedSwapCandidate != null) {
            return improvedSwapCandidate;
        }

        // when running AGVs on a twistlock-lean yard, use a heuristic time search approach for a
        // better swap candidate
        return seekImprovedSwapCandidateUsingAgvHeuristic(inSwapWi, inWorkInstruction);
    }

    @Nullable
    protected WorkInstruction seekImprovedSwapCandidateUsingAgvHeuristic(@NotNull WorkInstruction inWiChosenForSwap,
                                                                         @NotNull WorkInstruction inWorkInstruction) {
        LOGGER.info("Attempting to improve the base swap results for " + inWiChosenForSwap.describeWi() +
                " using AGV arrival time heuristic search");

        Date targetEmt = inWorkInstruction.getWiEstimatedMoveTime();
        Date swapWiAgvArrivalTime = findProjectedAgvArrivalTime(inWiChosenForSwap);
        // Searches the 10 sequences after the chosen candidate and skips the planned WI's own
        // sequence. A candidate at 40 with the planned WI at 45 gives 41 to 50 without 45.
        List<WorkInstruction> wisForSwapImprovement = getNextWorkInstructionsInWqRange(inWiChosenForSwap.getWiWorkQueue().getPrimaryKey(),
                inWiChosenForSwap.getWiSequence() + 1, inWiChosenForSwap.getWiSequence() + SEQUENCE_SEARCH_WINDOW,
                inWorkInstruction.getWiSequence());
        // Results come in ascending sequence, so the nearest acceptable WI after the candidate is
        // returned.
        for (WorkInstruction wi : wisForSwapImprovement) {
            if (evaluateCandidate(inWiChosenForSwap, wi, swapWiAgvArrivalTime, targetEmt)) {
                return wi;
            }
        }
        return null;
    }

    /**
     * Returns the estimated/projected arrival time of the AGV carrying inWorkInstruction.
     *
     * @param inWorkInstruction
     * @return
     */
    @Nullable
    protected Date findProjectedAgvArrivalTime(@NotNull WorkInstruction inWorkInstruction) {
        WorkAssignment agvWa = inWorkInstruction.getWiItvWorkAssignment();
        // A missing or finished AGV assignment has no arrival to project.
        if (agvWa == null || agvWa.isWorkAssignmentFinished()) {
            return null;
        }
        // Copied into a list so the last projection can be indexed.
        List<JobStepProjection> jsps = Lists.newArrayList(agvWa.getWorkassignmentJobStepProjections());
        if (jsps.isEmpty()) {
            return null;
        }
        // the last job step projection start time (arrival at the QC post) is used here
        return jsps.get(jsps.size() - 1).getStartTime();
    }

    protected int getSeqToleranceWindowHalfWidth(@Nullable WorkInstruction inWorkInstruction) {
        // The half-width is 2 for a single WI and 4 for a twinned one.
        return SEQUENCE_TOLERANCE_HALF_WIDTH * getMultiplier(inWorkInstruction);
    }

    protected int getMultiplier(@Nullable WorkInstruction inWorkInstruction) {
        boolean isTwin = inWorkInstruction != null && !TwinWithEnum.NONE.equals(inWorkInstruction.getWiTwinWith());
        return isTwin ? 2 : 1;
    }

    /**
     * These fields are static but not final, so any assignment changes them for every instance.
     * The tolerances are 5 minutes for the victim delay and 2 minutes for the expedited arrival.
     */
    private static int SEQUENCE_TOLERANCE_HALF_WIDTH = 2;
    /**
     * the amount of time that the victim AGV should be delayed relative to the projected arrival time (in ms) of the
     * swap candidate for an AGV based work instruction search improvement to make sense
     */
    private static int VICTIM_AGV_DELAY_TOLERANCE_MS = 300000, VICTIM_AGV_EXPEDITED_ARRIVAL_TIME_CHANGE_TOLERANCE_MS = 120000;


    /**
     * Finds another candidate to replace the swap candidate based on an evaluation QC Scheduler's suggestion for
     * the QC installed on the ITV post.
     * <p/>
     * Returns null if such suggestion does not exist.
     *
     * @param inSwapWi
     * @param inWorkInstruction
     * @return
     */
    @Nullable
    protected WorkInstruction seekImprovedSwapCandidateUsingQcSchedule(@NotNull WorkInstruction inSwapWi, @NotNull WorkInstruction inWorkInstruction) {

        // don't even bother if the suggested qc move is largely ahead of the swap victim
        QcMove origMove = FlexiblePlanSwapUtils.findQcMoveByWi(inWorkInstruction);
        // a null qc move will result in a null return value
        if (origMove == null || origMove.getQcmoveScheduledSequence() > inSwapWi.getWiSequence()
                + getSeqToleranceWindowHalfWidth(inSwapWi)) {
            return null;
        }

        long inPlannedSequence = inWorkInstruction.getWiSequence();
        QcMove swapVictimQcMove = FlexiblePlanSwapUtils.findQcMoveByWi(inSwapWi);
        if (swapVictimQcMove == null) {
            return null;
        }

        LOGGER.info("Attempting to improve the base swap results for " + inSwapWi.describeWi() +
                " using QC Scheduler guided search");
        int scheduledSwapVictimSeq = swapVictimQcMove.getQcmoveScheduledSequence().intValue();

        // the existing swap candidate search criteria is based on the planned sequence.
        // our qc move search is based on the scheduled sequence, so evaluate the candidate with
        // scheduled sequence in mind.
        int seqToleranceHalfWidth = getSeqToleranceWindowHalfWidth(inSwapWi);
        // The search never drops below the victim's planned sequence. With the planned WI at 45,
        // the victim at 40 and a half-width of 2, the window is 43 to 47; with the planned WI at
        // 41 it starts at 40.
        int minSeqSearch = (int) Math.max(inSwapWi.getWiSequence(), inPlannedSequence - seqToleranceHalfWidth);
        int maxSeqSearch = (int) (inPlannedSequence + seqToleranceHalfWidth);

        // walk from the current planned sequence down to the minimum sequence
        for (int i = (int) inPlannedSequence; i >= minSeqSearch; i--) {
            QcMove move = FlexiblePlanSwapUtils.findQcMoveByScheduledSequence(inSwapWi.getWiWorkQueue().getWqGkey(), i);
            if ((move != null) && evaluateCandidate(move, inSwapWi, scheduledSwapVictimSeq)) {
                return move.getQcMoveWorkInstruction();
            }
        }

        // walk from the current planned sequence upwards to maximum sequence
        for (int i = (int) inPlannedSequence; i <= maxSeqSearch; i++) {
            QcMove move = FlexiblePlanSwapUtils.findQcMoveByScheduledSequence(inSwapWi.getWiWorkQueue().getWqGkey(), i);
            if ((move != null) && evaluateCandidate(move, inSwapWi, scheduledSwapVictimSeq)) {
                return move.getQcMoveWorkInstruction();
            }
        }
        return null;
    }

    /**
     * Evaluates the qc move
     *
     * @param inMove
     * @param inWorkInstructionToMatch
     * @param inScheduledSeqToMatch
     * @return
     */
    protected boolean evaluateCandidate(@Nullable QcMove inMove, @NotNull WorkInstruction inWorkInstructionToMatch,
                                        @NotNull int inScheduledSeqToMatch) {
        if (inMove == null) {
            return false;
        }

        WorkInstruction moveWi = inMove.getQcMoveWorkInstruction();
        // Compares the candidate's planned sequence with the victim's scheduled sequence, using
        // the candidate's own twin-based tolerance. With the victim scheduled at 44, a single
        // candidate planned at 42 to 46 passes.
        if (Math.abs(inMove.getQcmovePlannedSequence() - inScheduledSeqToMatch) <= getSeqToleranceWindowHalfWidth(moveWi)) {
            return FlexiblePlanSwapUtils.coreSwapCheck(inWorkInstructionToMatch, moveWi);
        }
        return false;
    }

    /**
     * Evaluates whether inWiToEvaluate is a good substitution for inSwapWi - used to improve the
     * results of load plan swaps.
     *
     * @param inSwapWi
     * @param inWiToEvaluate
     * @param inSwapWiAgvArrivalTime
     * @param inTargetEmtToMatch
     * @return
     */
    protected boolean evaluateCandidate(@NotNull WorkInstruction inSwapWi, @NotNull WorkInstruction inWiToEvaluate,
                                        @Nullable Date inSwapWiAgvArrivalTime, @Nullable Date inTargetEmtToMatch) {

        // Without a projected arrival time, fall back to max(now + 5 minutes, swap WI EMT).
        Date swapWiAgvArrivalTime = inSwapWiAgvArrivalTime != null ? inSwapWiAgvArrivalTime : getAgvArrivalProxy(inSwapWi);
        // A candidate without an EMT takes the swap arrival time, so the 2-minute test below
        // always passes for it.
        Date wiEmt = inWiToEvaluate.getWiEstimatedMoveTime() != null ? inWiToEvaluate.getWiEstimatedMoveTime() : swapWiAgvArrivalTime;

        /**
         * We're looking at the swap candidate's emt as a benchmark for the victim's emt.
         *
         * We'd like to limit the number of victims that don't require time delays on AGVs (arrive at yard ahead of the expected schedule) -
         * hence the added VICTIM_AGV_EXPEDITED_ARRIVAL_TIME_CHANGE_TOLERANCE_MS in the following test.
         */

        if (DateUtils.addMilliseconds(wiEmt, VICTIM_AGV_EXPEDITED_ARRIVAL_TIME_CHANGE_TOLERANCE_MS).after(swapWiAgvArrivalTime)) {
            // Reached only when the candidate's EMT plus 2 minutes is after the swap AGV's
            // arrival. With arrival at 10:00, an EMT of 9:59 passes (10:01) but 9:57 fails (9:59).
            Date agvArrivalTime = findProjectedAgvArrivalTime(inWiToEvaluate);
            // if there's no agv arrival time it means that the old WiToEvaluate's AGV is on its way but has
            // not completed an attach job - in which case we can guarantee that it will arrive in time
            if (agvArrivalTime == null || inTargetEmtToMatch != null
                    && Math.abs(agvArrivalTime.getTime() - inTargetEmtToMatch.getTime()) <= VICTIM_AGV_DELAY_TOLERANCE_MS) {
                // && binds tighter than ||, so a missing AGV arrival time accepts the candidate
                // whatever the target. With an arrival time, a null target rejects it, and
                // otherwise it must lie within 5 minutes of the target on either side.
                return FlexiblePlanSwapUtils.coreSwapCheck(inSwapWi, inWiToEvaluate);
            }
        }
        return false;
    }

    /**
     * Whenever we encounter null arrival times on AGVs, it means that the current AGV chosen for the original swap candidate
     * cannot be delayed beyond a tolerance value of VICTIM_AGV_DELAY_TOLERANCE_MS - therefore in this case, return the proxy
     * AGV arrival time = Max(current time plus the victim AGV delay tolerance, wi emt)
     */
    protected Date getAgvArrivalProxy(@NotNull WorkInstruction inWi) {
        // The proxy is never earlier than 5 minutes from now. A WI without an EMT gets exactly now
        // + 5 minutes.
        Date earliestArrivalTime = DateUtils.addMilliseconds(ArgoUtils.timeNow(), VICTIM_AGV_DELAY_TOLERANCE_MS);
        Date emt = inWi.getWiEstimatedMoveTime() != null ? inWi.getWiEstimatedMoveTime() : earliestArrivalTime;
        return new Date(Math.max(earliestArrivalTime.getTime(), emt.getTime()));
    }

    /**
     * Returns the work instructions of the given inWqGkey that are not put underway or complete, with
     * inStartSequence <= wi.sequence <= inEndSequence && wi.sequence != inExcludeSeq, ordered by sequence
     *
     * @param inWqGkey
     * @param inStartSequence
     * @param inEndSequence
     * @param inExcludeSeq
     * @return
     */
    @NotNull
    protected List<WorkInstruction> getNextWorkInstructionsInWqRange(@NotNull Serializable inWqGkey,
                                                                     @NotNull Long inStartSequence, @NotNull Long inEndSequence,
                                                                     @NotNull Long inExcludeSeq) {
        // Stages PUT_UNDERWAY, PUT_COMPLETE and COMPLETE are excluded. The between bounds include
        // both ends.
        DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWqGkey))
                .addDqPredicate(PredicateFactory.not(PredicateFactory.in(MovesField.WI_MOVE_STAGE,
                        Arrays.asList(WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.PUT_COMPLETE, WiMoveStageEnum.COMPLETE))))
                .addDqPredicate(PredicateFactory.between(MovesField.WI_SEQUENCE, inStartSequence, inEndSequence))
                .addDqPredicate(PredicateFactory.ne(MovesField.WI_SEQUENCE, inExcludeSeq))
                .addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
        // The ascending order matters because callers accept the first match.
        return (List<WorkInstruction>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }

    @NotNull
    private Map<FlexiblePlanSwapAttribute, IFlexiblePlanSwapEvaluator.FitnessGrade> evaluate(@NotNull List<FlexiblePlanSwap> inSwaps) throws BizViolation {
        try {
            IExtension evaluator = Extension.findLibrary(ContextHelper.getThreadUserContext(), _loadSwapEvaluator);
            // A missing library raises NullPointerException, which the BizViolation handler below
            // does not catch.
            Preconditions.checkNotNull(evaluator, "can't locate library " + _loadSwapEvaluator);

            IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
            Object extensionClassInstance = extensionClassProvider.getExtensionClassInstance(evaluator);
            return ((IFlexiblePlanSwapEvaluator) extensionClassInstance).evaluateSwap(inSwaps);
        } catch (BizViolation exc) {
            // The caller guarantees a non-empty list, so get(0) is present.
            LOGGER.error("Failed to evaluate swap plan for " + inSwaps.get(0).getPlannedMove().describeWi());
            throw exc;
        }
    }

    /**
     * This must be set before any swap is evaluated, since it names the evaluator library looked
     * up at that point.
     */
    public void setLoadSwapEvaluator(String inLoadSwapEvaluator) {
        _loadSwapEvaluator = inLoadSwapEvaluator;
    }

    private String _loadSwapEvaluator;

    private static final Logger LOGGER = Logger.getLogger(AdvancedLoadPlanSwapStrategy.class);

    private static int SEQUENCE_SEARCH_WINDOW = 10;

}
