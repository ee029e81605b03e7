/*
 * Manages lane change plans for a CHE. It creates them already CONFIRMED, either from a lane or
 * from a stack block's lane, and edits confirmed ones. It promotes a NEW plan by creating a fresh
 * confirmed copy and deleting the original, and it moves plans to COMPLETED or CANCELED. Every
 * method works by loading entities by gkey through HibernateApi and reporting each failed check as
 * a BizViolation keyed by a ControlPropertyKeys message. confirmLcp reuses createLaneChangePlan
 * and the private per-CHE query. The update and status methods only call setters on the loaded
 * entity and make no save call of their own.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.ILaneChangePlanManager;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.atoms.LaneChangePlanTimeFrameEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no fields, so calls share no state beyond what the database holds.
 */
public class LaneChangePlanManagerPea implements ILaneChangePlanManager {

    /**
     * Resolves the origin lane from the origin block and then delegates to createLaneChangePlan.
     * Only a bin recognised as a StackBlock is accepted; any other case reaches the final throw at
     * the end of the method.
     */
    @Override
    public Long createLaneChangePlanBlock(final String inUserID,
                                          @NotNull final Long inCheGkey,
                                          @NotNull final Long inOriginBlockGkey,
                                          @NotNull final Long inDestinationBlockGkey,
                                          final String inPathMessage,
                                          final String inExecutionCriteria,
                                          final String inMessage) throws BizViolation {
        // The @NotNull annotation does not stop a null at runtime, so this explicit check is what
        // rejects a null origin block gkey.
        if (inOriginBlockGkey == null) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_BLOCK_NOT_FOUND, null, inOriginBlockGkey);
        }

        Long originLaneGkey = null;
        AbstractBin originBin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inOriginBlockGkey);
        if (AbstractBin.isBinInstanceOf(originBin, StackBlock.class)) {
            StackBlock originStkBlk = (StackBlock) HibernateApi.getInstance().downcast(originBin, StackBlock.class);
            BinGroup lane = originStkBlk.getStkblkRtgLane();
            // A block with no RTG lane, or a lane with a null gkey, both end in the lane-not-found
            // violation below.
            originLaneGkey = lane != null ? lane.getBgpGkey() : null;
            if (originLaneGkey == null) {
                throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LANE_NOT_FOUND, null, originLaneGkey);
            } else {
                return createLaneChangePlan(inUserID, inCheGkey, originLaneGkey, inOriginBlockGkey,
                        inDestinationBlockGkey, inPathMessage, inExecutionCriteria, inMessage);
            }
        }

        throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_BLOCK_NOT_FOUND, null, inOriginBlockGkey);
    }

    /**
     * Checks in turn that the CHE exists, that the origin lane exists and that the destination is
     * a level-2 bin. It then saves a new plan directly in CONFIRMED status and returns its key.
     * The origin block gkey may be null and is not validated here.
     */
    @Override
    public Long createLaneChangePlan(final String inUserID,
                                     @NotNull final Long inCheGkey,
                                     @NotNull final Long inOriginLaneGkey,
                                     final Long inOriginBlockGkey,
                                     @NotNull final Long inDestinationBlockGkey,
                                     final String inPathMessage,
                                     final String inExecutionCriteria,
                                     final String inMessage) throws BizViolation {
        if (HibernateApi.getInstance().get(Che.class, inCheGkey) == null) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_CHE_NOT_FOUND, null, inCheGkey);
        }

        if (HibernateApi.getInstance().get(BinGroup.class, inOriginLaneGkey) == null) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LANE_NOT_FOUND, null, inOriginLaneGkey);
        }

        AbstractBin block = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inDestinationBlockGkey);
        // Only a bin whose level equals 2 passes. A missing bin, or one at any other level, raises
        // block-not-found with the destination gkey.
        if (block == null || 2 != block.getBinLevel()) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_BLOCK_NOT_FOUND, null, inDestinationBlockGkey);
        }

        LaneChangePlan lcp = new LaneChangePlan(inCheGkey, inOriginLaneGkey, inOriginBlockGkey, inDestinationBlockGkey);
        // The yard comes from the calling thread's context, not from any argument.
        lcp.setLcpYard(ContextHelper.getThreadYard());
        lcp.setLcpCreator(inUserID);
        lcp.setLcpPathMessage(inPathMessage);
        lcp.setLcpExecutionCriteria(inExecutionCriteria);
        lcp.setLcpMessage(inMessage);
        lcp.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);

        HibernateApi.getInstance().save(lcp);
        // The primary key is read only after save, so the generated key is available to return.
        return (Long) lcp.getPrimaryKey();
    }

    /**
     * Rewrites the blocks and texts of a CONFIRMED plan. Both block checks run before the status
     * check, so a plan in another status with a bad block reports block-not-found rather than
     * update-failed.
     */
    @Override
    public void updateLcp(@NotNull final Long inLcpGkey,
                          final Long inOriginBlockGkey,
                          @NotNull final Long inDestinationBlockGkey,
                          final String inPathMessage,
                          final String inExecutionCriteria,
                          final String inMessage) throws BizViolation {
        LaneChangePlan lcp = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class, inLcpGkey);
        if (lcp == null) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_NOT_FOUND, null, inLcpGkey);
        }

        AbstractBin originBlock = null;
        if (inOriginBlockGkey != null) {
            originBlock = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inOriginBlockGkey);
            if (originBlock == null || 2 != originBlock.getBinLevel()) {
                throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_BLOCK_NOT_FOUND, null, inOriginBlockGkey);
            }
        }

        AbstractBin destinationBlock = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inDestinationBlockGkey);
        if (destinationBlock == null || 2 != destinationBlock.getBinLevel()) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_BLOCK_NOT_FOUND, null, inDestinationBlockGkey);
        }

        // Only CONFIRMED plans may be edited. NEW, COMPLETED and CANCELED plans are refused here.
        if (LaneChangePlanStatusEnum.CONFIRMED != lcp.getLcpStatus()) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_UPDATE_FAILED, null, lcp);
        }

        lcp.setLcpOriginBlock(originBlock);
        lcp.setLcpDestinationBlock(destinationBlock);
        lcp.setLcpPathMessage(inPathMessage);
        lcp.setLcpExecutionCriteria(inExecutionCriteria);
        lcp.setLcpMessage(inMessage);
    }

    /**
     * Promotes a NEW plan with time frame T0 or T1. The CHE must have no CONFIRMED plan, and this
     * plan must sort first among the CHE's NEW plans. The returned gkey belongs to a newly created
     * record, not to inLaneChangePlanGkey, which no longer exists afterwards.
     */
    @Override
    public Long confirmLcp(@NotNull Long inLaneChangePlanGkey,
                           @Nullable String inExecutionCriteria,
                           @Nullable String inUserCrossLaneMessage) throws BizViolation {
        LaneChangePlan lcp = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class, inLaneChangePlanGkey);
        if (lcp == null) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_NOT_FOUND, null, inLaneChangePlanGkey);
        }
        if (LaneChangePlanStatusEnum.NEW != lcp.getLcpStatus()) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_CONFIRM_FAILED_STATUS, null, lcp);
        }
        if (LaneChangePlanTimeFrameEnum.T0 != lcp.getLcpTimeFrame() && LaneChangePlanTimeFrameEnum.T1 != lcp.getLcpTimeFrame()) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_CONFIRM_FAILED_TIMEFRAME, null, lcp);
        }

        // Also re-checks that the plan's CHE still exists, throwing CHE-not-found otherwise.
        List<LaneChangePlan> cheLcps = findLaneChangePlansForChe(lcp.getLcpCheGkey());

        List<LaneChangePlan> lcpsWithConfirmedStatus = getLcpsWithStatus(cheLcps, LaneChangePlanStatusEnum.CONFIRMED);
        // This keeps at most one CONFIRMED plan per CHE through this path. For example, a CHE
        // holding one confirmed plan blocks every confirmation until that plan is completed or
        // canceled.
        if (!lcpsWithConfirmedStatus.isEmpty()) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_CONFIRM_FAILED_CHE_HAS_CONFIRMED_LCP,
                    null, lcp, lcp.getLcpChe());
        }

        List<LaneChangePlan> cheLcpsNew = getLcpsWithStatus(cheLcps, LaneChangePlanStatusEnum.NEW);
        // Sorts ascending by the time frame enum's natural order, which is its declaration order.
        // List.sort is stable, so plans with equal time frames keep the query's order.
        cheLcpsNew.sort(new Comparator<LaneChangePlan>() {
            @Override
            public int compare(LaneChangePlan inLcp1, LaneChangePlan inLcp2) {
                return inLcp1.getLcpTimeFrame().compareTo(inLcp2.getLcpTimeFrame());
            }
        });
        // Confirming a NEW plan fails while another NEW plan of the same CHE sorts ahead of it.
        // This forces plans to be confirmed in time-frame order.
        if (!cheLcpsNew.isEmpty() && !cheLcpsNew.get(0).getLaneChangePlanGkey().equals(lcp.getLaneChangePlanGkey())) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_CONFIRM_FAILED_EARLIER_LCP_FOR_CHE,
                    null, lcp, lcp.getLcpChe());
        }

        // A non-empty user message replaces the stored path message before the copy is made. A
        // null or empty message keeps the existing one.
        if (inUserCrossLaneMessage != null && !inUserCrossLaneMessage.isEmpty()) {
            lcp.setLcpPathMessage(inUserCrossLaneMessage);
        }

        // Creator, CHE, origin lane, blocks, path message and message are copied from the NEW
        // plan. The execution criteria comes from the argument and replaces the stored value even
        // when it is null.
        Long confirmedLcpGkey = createLaneChangePlan(
                lcp.getLcpCreator(),
                lcp.getLcpCheGkey(),
                lcp.getLcpOriginLane().getBgpGkey(),
                lcp.getLcpOriginBlock() == null ? null : lcp.getLcpOriginBlock().getAbnGkey(),
                lcp.getLcpDestinationBlock().getAbnGkey(),
                lcp.getLcpPathMessage(),
                inExecutionCriteria,
                lcp.getLcpMessage());

        // The time frame is copied afterwards because createLaneChangePlan takes no time frame.
        LaneChangePlan newLcp = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class, confirmedLcpGkey);
        newLcp.setLcpTimeFrame(lcp.getLcpTimeFrame());

        // Deleting the NEW original leaves only the confirmed copy, so the CHE does not keep both.
        Roastery.getHibernateApi().delete(lcp);

        return confirmedLcpGkey;
    }

    /**
     * Returns the plans whose status equals the given enum, keeping the input order. An empty
     * input gives an empty list.
     */
    private static List<LaneChangePlan> getLcpsWithStatus(List<LaneChangePlan> inCheLcps, LaneChangePlanStatusEnum inLaneChangePlanStatusEnum) {
        List<LaneChangePlan> foundLcps = new ArrayList<>();
        for (LaneChangePlan lcp : inCheLcps) {
            if (lcp.getLcpStatus() == inLaneChangePlanStatusEnum) {
                foundLcps.add(lcp);
            }
        }
        return foundLcps;
    }

    /**
     * Any status other than COMPLETED or CANCELED may be completed, including NEW. Completing the
     * same plan twice raises LCP_COMPLETE_FAILED.
     */
    @Override
    public void completeLcp(@NotNull final Long inLcpGkey) throws BizViolation {
        LaneChangePlan lcp = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class, inLcpGkey);
        if (lcp == null) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_NOT_FOUND, null, inLcpGkey);
        }

        if (LaneChangePlanStatusEnum.COMPLETED == lcp.getLcpStatus() || LaneChangePlanStatusEnum.CANCELED == lcp.getLcpStatus()) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_COMPLETE_FAILED, null, lcp);
        }

        lcp.setLcpStatus(LaneChangePlanStatusEnum.COMPLETED);
    }

    /**
     * The only status rejected is NEW; every other status is set to CANCELED.
     */
    @Override
    public void cancelLcp(@NotNull final Long inLcpGkey) throws BizViolation {
        LaneChangePlan lcp = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class, inLcpGkey);
        if (lcp == null) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_NOT_FOUND, null, inLcpGkey);
        }

        if (LaneChangePlanStatusEnum.NEW == lcp.getLcpStatus()) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_LCP_CANCEL_FAILED_STATUS, null, lcp);
        }

        lcp.setLcpStatus(LaneChangePlanStatusEnum.CANCELED);
    }

    /**
     * Queries every LaneChangePlan without a filter. The result comes from Arrays.asList, so it is
     * fixed-size and add or remove calls throw UnsupportedOperationException.
     */
    @Override
    public List<Long> findAllLcpGkeys() {
        DomainQuery dq = QueryUtils.createDomainQuery("LaneChangePlan");
        Serializable[] serKeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
        // copyOf with Long[].class turns the Serializable keys into a Long array, and each key
        // must be a Long for the copy to succeed.
        return Arrays.asList(Arrays.copyOf(serKeys, serKeys.length, Long[].class));
    }

    /**
     * Throws CHE-not-found for an unknown CHE and returns an empty list when the CHE has no plans.
     */
    @Override
    public List<Long> findLcpGkeysForChe(@NotNull final Long inCheGkey) throws BizViolation {
        List<LaneChangePlan> cheLcps = findLaneChangePlansForChe(inCheGkey);

        List<Long> lcpGkeys = new ArrayList<>();
        for (LaneChangePlan lcp : cheLcps) {
            lcpGkeys.add(lcp.getLaneChangePlanGkey());
        }
        return lcpGkeys;
    }

    /**
     * Shared by confirmLcp and findLcpGkeysForChe. It returns plans in all statuses whose LCP_CHE
     * field equals the given gkey, after confirming that the CHE exists.
     */
    private static List<LaneChangePlan> findLaneChangePlansForChe(@NotNull final Long inCheGkey) throws BizViolation {
        if (HibernateApi.getInstance().get(Che.class, inCheGkey) == null) {
            throw BizViolation.create(ControlPropertyKeys.LCP_MANAGER_CHE_NOT_FOUND, null, inCheGkey);
        }

        DomainQuery dq = QueryUtils.createDomainQuery("LaneChangePlan");
        dq.addDqPredicate(PredicateFactory.eq(ControlField.LCP_CHE, inCheGkey));
        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }
}
