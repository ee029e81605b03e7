/*
 * Chooses load swaps when a tandem pair sits on the crane platform. chooseSwaps takes the platform
 * occupant and the request's work instruction and asks the inherited lookup for the next
 * candidate. If that candidate has a tandem partner, it builds two hoist-position-labelled pairs
 * and turns each mismatched position into plan swaps. The platform pair uses the actual spreader
 * orientation, and the next pair uses planned orientations. The candidate query here is narrowed
 * to skip work assignments on the main trolley. Those are found in two steps: put-underway
 * instructions on the crane, then their "QCFL" events whose operational position resolves to the
 * main trolley.
 */
package com.talbero.control.business.swap;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.SpreaderOrientationResolver;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * getSwapCandidate, getTandemWi and createFlexiblePlanSwap are inherited from
 * BaseLoadSwapStrategy; this class supplies the query narrowing, the move stages and the tandem
 * pairing logic.
 */
public class TandemSwapOnPlatformStrategy extends BaseLoadSwapStrategy{

    @Override
    public List<FlexiblePlanSwap> chooseSwaps(@NotNull ILoadSwapRequest inSwapRequest, @NotNull IFlexibleLoadSwapConfiguration inSwapConfig) {
        // The cast assumes castToSubtype yields a LoadSwapRequestByN4; any other subtype would
        // throw ClassCastException here.
        LoadSwapRequestByN4 swapRequestByN4 = (LoadSwapRequestByN4) inSwapRequest.castToSubtype();

        WorkInstruction tandemOccupant = swapRequestByN4.getTandemPlatformOccupant();
        // Without a platform occupant there is no pair to compare against, so no swaps are
        // proposed.
        if (tandemOccupant == null) {
            LOGGER.warn("Tandem occupant on platform is null for " + swapRequestByN4.describeSwap());
            return Collections.emptyList();
        }

        WorkInstruction wi = swapRequestByN4.getWorkInstruction();

        WorkInstruction swapWi = getSwapCandidate(swapRequestByN4, inSwapConfig);

        // A null candidate ends the attempt with an empty list, logged only at debug level.
        if (swapWi == null) {
            LOGGER.debug(String.format("Swap work instruction is null for %s", ControlUtils.describeWi(wi)));
            return Collections.emptyList();
        }

        WorkInstruction tandemToSwapWi = getTandemWi(swapWi);

        // Both checks must hold: the candidate must be flagged as part of a tandem set and its
        // partner must resolve; otherwise swapping a tandem for a single is refused.
        if (swapWi.isPartOfTandemSet() && tandemToSwapWi != null) {
            // The platform pair is labelled with actual hoist positions and the next pair with
            // planned ones, so createSwaps compares real placement against the plan.
            WiTandemPair tandemPairOnPlatform = getTandemPairOnPlatform(swapRequestByN4, tandemOccupant);
            WiTandemPair nextTandemPairToLoad = getNextTandemPairToLoad(swapWi, tandemToSwapWi);

            return createSwaps(nextTandemPairToLoad, tandemPairOnPlatform);
        }
        LOGGER.warn(String.format("Next %s in queue is not a tandem container, swapping tandem with single not supported.", ControlUtils.describeWi(swapWi)));

        return Collections.emptyList();
    }


    @Override
    @Nullable
    protected DomainQuery constructDqToFindSwapCandidate(@NotNull WorkInstruction inForWi, @NotNull IFlexibleLoadSwapConfiguration inSwapConfig) {
        DomainQuery dq = super.constructDqToFindSwapCandidate(inForWi, inSwapConfig);
        // A null base query is passed on unchanged, so no main-trolley filter is added.
        if (dq == null) {
            return null;
        }
        // Exclude work assignments currently carried by the main trolley
        Che qcChe = inForWi.getWiCheWorkAssignment().getWorkassignmentChe();
        Set<Long> waOnMainTrolley = findWaCarriedByMainTrolley(qcChe, inForWi.getWiWorkQueue());
        // An empty set adds no predicate, which avoids building an empty IN list.
        if (!waOnMainTrolley.isEmpty()) {
            PredicateIntf waIsNull = PredicateFactory.isNull(MovesField.WI_CHE_WORK_ASSIGNMENT);
            PredicateIntf waNotIn = PredicateFactoryBase.not(PredicateFactory.in(MovesField.WI_CHE_WORK_ASSIGNMENT, waOnMainTrolley));
            // The explicit null test keeps instructions that have no work assignment, which NOT IN
            // alone could drop under SQL null comparison rules.
            dq.addDqPredicate(PredicateFactoryBase.disjunction().add(waIsNull).add(waNotIn));
        }
        return dq;
    }

    @Override
    protected List<WiMoveStageEnum> getWiMoveStagesToFindNextInSequence() {
        // Returns PUT_COMPLETE and COMPLETE in an unmodifiable list so callers cannot change the
        // shared stage selection.
        return Collections.unmodifiableList(Lists.newArrayList(WiMoveStageEnum.PUT_COMPLETE, WiMoveStageEnum.COMPLETE));
    }

    /**
     * Returns gkeys of active work assignments on this crane and work queue whose latest-recorded
     * events place them on the main trolley; returns an empty set when the crane has no
     * put-underway work.
     */
    protected Set<Long> findWaCarriedByMainTrolley(@NotNull Che inQcChe, @NotNull WorkQueue inWq) {
        // Selects put-underway instructions on this crane and queue that are not flagged
        // almost-current and whose assignment status is active.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PUT_UNDERWAY))
                .addDqPredicate(PredicateFactory.ne(MovesField.WI_IS_ALMOST_CURRENT, true))
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE, inQcChe.getCheGkey()))
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWq.getWqGkey()))
                .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WorkAssignment.ACTIVE_WA_STATUSES));
        List<WorkInstruction> wiOnQc = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        if (wiOnQc.isEmpty()) {
            return Collections.emptySet();
        }
        LOGGER.debug(String.format("Found the following work instructions %s handled by %s", wiOnQc, inQcChe));
        List<Long> allActiveWaOnQc = new ArrayList<>();
        for (WorkInstruction wi : wiOnQc) {
            allActiveWaOnQc.add(wi.getWiCheWorkAssignment().getWorkassignmentGkey());
        }

        // The ordering is newest first with gkey as tie-breaker, but every row is checked
        // independently below, so the resulting set does not depend on it.
        DomainQuery ecEventDq = QueryUtils.createDomainQuery("EcEvent")
                .addDqField(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)
                .addDqField(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID)
                .addDqField(ArgoField.ECEVENT_TYPE_DESCRIPTION)
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, inQcChe.getCheId()))
                .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, allActiveWaOnQc))
                .addDqOrderings(new Ordering[]{Ordering.desc(ArgoField.ECEVENT_TIMESTAMP), Ordering.asc(ArgoField.ECEVENT_GKEY)});
        QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(ecEventDq);
        Set<Long> waGkeyOnMainTrolley = new HashSet<>();
        for (int i = 0; i < qr.getCurrentResultCount(); i++) {
            ValueHolder event = qr.getValueHolder(i);
            Long waGkey = (Long) event.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY);
            String opsPosId = (String) event.getFieldValue(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID);
            String type = (String) event.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION);

            // An assignment is included if any one of its "QCFL" events resolves to the main
            // trolley; a null position never counts, and a duplicate gkey is absorbed by the set.
            if ("QCFL".equals(type) && isOpsPosMainTrolley(opsPosId)) {
                waGkeyOnMainTrolley.add(waGkey);
            }
        }
        LOGGER.debug(String.format("Found the following work assignment %s on main trolley ", waGkeyOnMainTrolley));
        return waGkeyOnMainTrolley;
    }

    private static boolean isOpsPosMainTrolley(String inOpsPosId) {
        if (inOpsPosId == null) {
            return false;
        }
        UserContext userContext = ContextHelper.getThreadUserContext();
        // The position is parsed with a BASIC20 length, and only its trolley is read from it.
        EciPosition eciPosition = new EciPosition(userContext, inOpsPosId, EquipBasicLengthEnum.BASIC20);
        return EciCraneTrolleyType.MAIN.equals(eciPosition.getQcTrolley());
    }

    /**
     * Pairs each platform container with the next-pair container planned for the same hoist
     * position and emits swaps only where they differ; returns empty when both pairs are equal.
     */
    private List<FlexiblePlanSwap> createSwaps(@NotNull WiTandemPair inNextTandemPairToLoad, @NotNull WiTandemPair inTandemPairOnPlatform) {
        // Equality is order-sensitive: a pair (A WATERSIDE, B LANDSIDE) is not equal to (B
        // LANDSIDE, A WATERSIDE), so only an identically built pair short-circuits here.
        if (inNextTandemPairToLoad.equals(inTandemPairOnPlatform)) {
            LOGGER.debug(String.format("Next tandem pair to load [%s] is same as the one on platform [%s]", inNextTandemPairToLoad, inTandemPairOnPlatform));
            return Collections.emptyList();
        }
        WorkInstruction wi = inTandemPairOnPlatform.getWi();
        WorkInstruction tandemWi = inTandemPairOnPlatform.getTandemWi();

        // Example: platform A at WATERSIDE and B at LANDSIDE, next pair C at LANDSIDE and D at
        // WATERSIDE; swapForWi becomes D and swapForTandemWi becomes C.
        WorkInstruction swapForWi = inNextTandemPairToLoad.getWiMatchingHoistPos(inTandemPairOnPlatform.getWiHoistPos());
        WorkInstruction swapForTandemWi = inNextTandemPairToLoad.getWiMatchingHoistPos(inTandemPairOnPlatform.getTandemWiHoistPos());

        // Do not swap the tandem occupant with the other container already on the platform
        if (wi.equals(swapForTandemWi)) {
            // Example: platform A at WATERSIDE and B at LANDSIDE, next pair A at LANDSIDE and C at
            // WATERSIDE; swapForTandemWi would be A, so it is redirected to C.
            swapForTandemWi = swapForWi;
        }

        // Each createFlexiblePlanSwap call returns a list, so both calls are merged into one
        // result.
        List<FlexiblePlanSwap> flexiblePlanSwaps = new ArrayList<>(4);

        if (!wi.equals(swapForWi)) {
            flexiblePlanSwaps.addAll(createFlexiblePlanSwap(wi, swapForWi));
        }
        // The second swap is skipped when the tandem already matches or when an identical
        // candidate and planned-move pairing was added by the first call.
        if (!tandemWi.equals(swapForTandemWi) && !swapPairExists(flexiblePlanSwaps, tandemWi, swapForTandemWi)) {
            flexiblePlanSwaps.addAll(createFlexiblePlanSwap(tandemWi, swapForTandemWi));
        }
        return flexiblePlanSwaps;
    }


    private static WiTandemPair getTandemPairOnPlatform(@NotNull LoadSwapRequestByN4 inSwapReq, @NotNull WorkInstruction inTandemOccupant) {
        SpreaderOrientation.HoistPositionEnum wiActualHoistPos = inSwapReq.getActualSpreaderOrientation().getHoistPosition();
        // The occupant is taken to sit opposite the request's container; a position other than
        // WATERSIDE or LANDSIDE maps to UNKNOWN.
        SpreaderOrientation.HoistPositionEnum tandemOnPlatformActualHoistPos = getOppositeHoistPosition(wiActualHoistPos);

        return getWiTandemPair(inSwapReq.getWorkInstruction(), wiActualHoistPos, inTandemOccupant, tandemOnPlatformActualHoistPos);
    }

    private static WiTandemPair getNextTandemPairToLoad(@NotNull WorkInstruction inSwapWi, @NotNull WorkInstruction inTandemToSwapWi) {
        // Planned hoist positions come from the resolver for each instruction on its own, so both
        // may resolve to the same position.
        SpreaderOrientation.HoistPositionEnum swapWiPlannedHoistPos = SpreaderOrientationResolver.getSpreaderOrientation(inSwapWi).getHoistPosition();
        SpreaderOrientation.HoistPositionEnum tandemWiPlannedHoistPos = SpreaderOrientationResolver.getSpreaderOrientation(inTandemToSwapWi).getHoistPosition();

        return getWiTandemPair(inSwapWi, swapWiPlannedHoistPos, inTandemToSwapWi, tandemWiPlannedHoistPos);
    }

    /**
     * Matches in one direction only: inWi must be the swap candidate and inSwapWi the planned
     * move.
     */
    private static boolean swapPairExists(List<FlexiblePlanSwap> inSwaps, @NotNull WorkInstruction inWi, @NotNull WorkInstruction inSwapWi) {
        for (FlexiblePlanSwap swap : inSwaps) {
            if (inWi.equals(swap.getSwapCandidate()) && inSwapWi.equals(swap.getPlannedMove())) {
                return true;
            }
        }
        return false;
    }

    private static WiTandemPair getWiTandemPair(@NotNull WorkInstruction inWi, @NotNull SpreaderOrientation.HoistPositionEnum inWiHoistPos,
                                                @NotNull WorkInstruction inTandemWi, @NotNull SpreaderOrientation.HoistPositionEnum inTandemHoistPos) {

        return new WiTandemPair(inWi, inWiHoistPos, inTandemWi, inTandemHoistPos);
    }

    private static SpreaderOrientation.HoistPositionEnum getOppositeHoistPosition(@NotNull SpreaderOrientation.HoistPositionEnum inHoistPosEnum) {
        if (SpreaderOrientation.HoistPositionEnum.WATERSIDE.equals(inHoistPosEnum)) {
            return SpreaderOrientation.HoistPositionEnum.LANDSIDE;
        } else if (SpreaderOrientation.HoistPositionEnum.LANDSIDE.equals(inHoistPosEnum)) {
            return SpreaderOrientation.HoistPositionEnum.WATERSIDE;
        }
        return SpreaderOrientation.HoistPositionEnum.UNKNOWN;
    }

    /**
     * Immutable pairing of two work instructions, each tagged with its hoist position on the
     * spreader.
     */
    private static class WiTandemPair {
        private final WorkInstruction _wi;
        private final WorkInstruction _tandemWi;
        private final SpreaderOrientation.HoistPositionEnum _wiHoistPos;
        private final SpreaderOrientation.HoistPositionEnum _tandemWiHoistPos;

        WiTandemPair(@NotNull WorkInstruction inWi, @NotNull SpreaderOrientation.HoistPositionEnum inWiHoistPos, @NotNull WorkInstruction inTandemWi, @NotNull SpreaderOrientation.HoistPositionEnum inTandemWiHoistPos) {
            _wi = inWi;
            _wiHoistPos = inWiHoistPos;
            _tandemWi = inTandemWi;
            _tandemWiHoistPos = inTandemWiHoistPos;
        }

        SpreaderOrientation.HoistPositionEnum getWiHoistPos() {
            return _wiHoistPos;
        }

        SpreaderOrientation.HoistPositionEnum getTandemWiHoistPos() {
            return _tandemWiHoistPos;
        }

        WorkInstruction getWi() {
            return _wi;
        }

        WorkInstruction getTandemWi() {
            return _tandemWi;
        }

        /**
         * Any position that is not the first instruction's position, including UNKNOWN, falls back
         * to the tandem instruction.
         */
        WorkInstruction getWiMatchingHoistPos(@NotNull SpreaderOrientation.HoistPositionEnum inHoistPositionEnum) {
            if (inHoistPositionEnum.equals(_wiHoistPos)) {
                return getWi();
            }
            return getTandemWi();
        }

        @Override
        public boolean equals(Object inOtherObj) {
            if (this == inOtherObj) {
                return true;
            }

            if (inOtherObj instanceof WiTandemPair) {
                WiTandemPair other = (WiTandemPair) inOtherObj;
                // All four fields must match in the same slots, so swapping the members' order
                // makes two pairs unequal.
                return this.getWi().equals(other.getWi()) &&
                        this.getWiHoistPos().equals(other.getWiHoistPos()) &&
                        this.getTandemWi().equals(other.getTandemWi()) &&
                        this.getTandemWiHoistPos().equals(other.getTandemWiHoistPos());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            return String.format("%s - %s and tandem %s - %s", ControlUtils.describeWi(getWi()), getWiHoistPos(),
                    ControlUtils.describeWi(getTandemWi()), getTandemWiHoistPos());
        }
    }

    private static final Logger LOGGER = Logger.getLogger(TandemSwapOnPlatformStrategy.class);
}
