/*
 * Turns the YC balancer's recommended solution into persisted lane change plans, reusing open
 * plans that still match and deleting the ones no longer needed.
 * persistLaneChangePlanRecommendations runs the steps in order: queryExistingPlans loads the open
 * plans and groups them by crane gkey, findOrCreatePlans walks each crane's decision variable over
 * the demand time frames to claim or create plans, and deleteAllExcept removes unused plans whose
 * status allows it. The fields filled by queryExistingPlans are shared by every later step, so it
 * must run first.
 */
package com.talbero.control.business.ycbalancer;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.atoms.LaneChangePlanTimeFrameEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Takes solution created by YCBalancer and matches it to LaneChangePlans
 */
public class YcbLaneChangePlanPersister implements N4Resolver {

    private static final Logger LOGGER = LogManager.getLogger(YcbLaneChangePlanPersister.class);

    protected final IYcBalancerModel _model;
    /**
     * Open plans found by the last query, in ascending time frame order; used later to pick out
     * new plans and plans to delete.
     */
    protected ImmutableList<LaneChangePlan> _existingPlans;
    /**
     * Per-crane queue of reusable plans, earliest time frame first; matching removes entries from
     * it.
     */
    protected ListMultimap<Long,LaneChangePlan> _matchingPlans;


    public YcbLaneChangePlanPersister(IYcBalancerModel inIYcBalancerModel) {
        _model = inIYcBalancerModel;
    }


    /**
     * Creates {@link LaneChangePlan}s from recommended solution.
     * Existing plans are re-used, if matching.
     * @return collection of newly created plans
     */
    protected Collection<LaneChangePlan> persistLaneChangePlanRecommendations() {
        // The order is required: findOrCreatePlans consumes _matchingPlans and deleteAllExcept
        // needs _existingPlans, both set here.
        queryExistingPlans();
        Set<LaneChangePlan> currentPlans = findOrCreatePlans();
        deleteAllExcept(currentPlans);
        // Taking out every plan equal to an existing one leaves only the plans created in this
        // run.
        currentPlans.removeAll(_existingPlans);
        return currentPlans;
    }

    protected void queryExistingPlans() {
        // Plans in these statuses are never loaded, so they are never reused or deleted.
        LaneChangePlanStatusEnum[] excludedStatuses = {LaneChangePlanStatusEnum.COMPLETED, LaneChangePlanStatusEnum.CANCELED};
        DomainQuery dq = QueryUtils.createDomainQuery("LaneChangePlan")
                .addDqPredicate(PredicateFactoryBase.not(PredicateFactory.in(ControlField.LCP_STATUS, excludedStatuses)))
                .addDqOrdering(Ordering.asc(ControlField.LCP_TIME_FRAME));

        // The ascending time frame order carries into each crane's list, because ArrayListMultimap
        // keeps insertion order per key.
        _existingPlans = ImmutableList.copyOf(getHibernateApi().findEntitiesByDomainQuery(dq));
        if (LOGGER.isDebugEnabled()) LOGGER.debug("found " + _existingPlans.size() + " existing lane change plans");
        _matchingPlans = ArrayListMultimap.create();
        for (LaneChangePlan lcp : _existingPlans) {
            _matchingPlans.put(lcp.getLcpCheGkey(), lcp);
        }
    }

    protected Set<LaneChangePlan> findOrCreatePlans() {
        Solution solution = _model.getRecommendedSolution();
        // With no solution nothing is kept, so deleteAllExcept then deletes every existing plan
        // whose status allows it.
        if (solution == null) {
            return Collections.emptySet();
        }
        Set<LaneChangePlan> currentPlans = new HashSet<>();
        DecisionState decisionState = solution.getDecisionState();
        for (IYcBalancerCrane crane : _model.getCranes()) {
            // The decision state is indexed by crane index, and its entry is cast to YcBalancerDv.
            YcBalancerDv dv = (YcBalancerDv) decisionState.get(crane.getIndex());
            IYcBalancerBlock prevBlock = dv.getStartBlock();
            for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
                // A time frame with no assigned block counts as a move, from prevBlock to the
                // block assigned in the next frame. For example, with start block A, nothing at T1
                // and block B at T2, the plan is A to B in T1's frame, and prevBlock then becomes
                // B.
                if (dv.getAssignedBlockAtTime(t) == null) {
                    IYcBalancerBlock nextBlock = dv.getAssignedBlockAtTime(t.next());
                    LaneChangePlanTimeFrameEnum targetTimeFrame = t.asPersistentEnum();
                    LaneChangePlan plan = findMatchingPlanMaybeNull(crane.getCheGkey(),
                            prevBlock.getBlockGkey(),
                            nextBlock.getBlockGkey(),
                            targetTimeFrame);
                    // A new plan is created only when no existing plan matched and the crane has
                    // no lane change plan gkey; otherwise this move gets no plan.
                    if (plan == null && !crane.getLcpGkey().isPresent()) {
                        plan = createNewLaneChangePlan(crane.getCheGkey(),
                                prevBlock.getBlockGkey(),
                                nextBlock.getBlockGkey(),
                                targetTimeFrame);
                    }
                    if (plan != null) {
                        currentPlans.add(plan);
                    }
                    prevBlock = nextBlock;
                }
            }
        }
        return currentPlans;
    }


    protected LaneChangePlan findMatchingPlanMaybeNull(@NotNull Long inCraneGkey,
                                                   @NotNull Long inOriginBlockGkey,
                                                   @NotNull Long inDestinationBlockGkey,
                                                   @NotNull LaneChangePlanTimeFrameEnum inTimeFrame) {
        // note Plans are sorted by time frame
        List<LaneChangePlan> possibleMatches = _matchingPlans.get(inCraneGkey);
        // The list has been used up or cleared, so there is nothing to reuse.
        if (possibleMatches.isEmpty()) {
            return null;
        }
        // Only the head of the list, the earliest remaining plan, is compared, so the plans must
        // match this crane's moves in order.
        LaneChangePlan testPlan = possibleMatches.get(0);
        // note origin is lane gkey
        if (Objects.equals(testPlan.getLcpOriginLaneGkey(),getBinGroupGkey(inOriginBlockGkey)) &&
                Objects.equals(testPlan.getLcpDestinationBlockGkey(),inDestinationBlockGkey)) {
            // The list is a live view of the multimap, so this removal makes the next plan in the
            // list the candidate for this crane's next move.
            possibleMatches.remove(0);
            if (LOGGER.isDebugEnabled()) LOGGER.debug("found a matching lane change plan " + testPlan.describeLcp() + ", with (new) TimeFrame " + inTimeFrame);
            // A reused plan takes the time frame of the new solution, even if it was planned for a
            // different frame.
            testPlan.setLcpTimeFrame(inTimeFrame);
            return testPlan;
        } else {
            // plan no longer feasible; drop all remaining candidates for this crane
            possibleMatches.clear();
            // After the clear, every later move of this crane also finds no match; the unmatched
            // plans go on to deleteAllExcept.
            return null;
        }
    }

    /**
     * Create new LaneChangePlan based on given parameters and persist it.
     * @return new plan
     */
    protected LaneChangePlan createNewLaneChangePlan(Long inCraneGkey, Long inOriginBlockGkey, Long inDestinationBlockGkey, LaneChangePlanTimeFrameEnum inTimeFrame) {
        Long originLaneGkey = getBinGroupGkey(inOriginBlockGkey);
        // The plan stores both the origin block and its lane, which matching compares against.
        LaneChangePlan lcp = new LaneChangePlan(inCraneGkey,originLaneGkey,inOriginBlockGkey,inDestinationBlockGkey);
        lcp.setLcpTimeFrame(inTimeFrame);
        // The new plan is saved at once, before any unused plans are deleted.
        getHibernateApi().save(lcp);
        if (LOGGER.isDebugEnabled()) LOGGER.debug("created a new lane change plan " + lcp.describeLcp());
        return lcp;
    }

    protected Long getBinGroupGkey(Long inBlockGkey) {
        // The cast assumes the gkey belongs to a StackBlock; the block's RTG lane supplies the bin
        // group gkey.
        StackBlock stackBlock = (StackBlock)getEntity(StackBlock.class, inBlockGkey);
        return stackBlock.getStkblkRtgLane().getBgpGkey();
    }


    protected void deleteAllExcept(Collection<LaneChangePlan> inPlans) {
        // Removing the kept plans leaves the existing plans that matched no move, including those
        // cleared during matching.
        Set<LaneChangePlan> toDelete = Sets.newHashSet(_existingPlans);
        toDelete.removeAll(inPlans);
        HibernateApi hapi = getHibernateApi();
        for (LaneChangePlan p : toDelete) {
            if (isDeleteAllowed(p)) {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("deleting " + p.describeLcp());
                hapi.delete(p);
            }
        }
    }

    /**
     * @return true, if it's allowed to delete the given plan
     */
    protected boolean isDeleteAllowed(LaneChangePlan inPlan) {
        // Completed and canceled plans are never loaded by queryExistingPlans, so in practice the
        // plans protected from deletion here are the confirmed and dispatched ones.
        return !((inPlan.getLcpStatus() == LaneChangePlanStatusEnum.CONFIRMED)
                || (inPlan.getLcpStatus() == LaneChangePlanStatusEnum.DISPATCHED)
                || (inPlan.getLcpStatus() == LaneChangePlanStatusEnum.COMPLETED)
                || (inPlan.getLcpStatus() == LaneChangePlanStatusEnum.CANCELED));
    }

}
