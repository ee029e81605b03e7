/*
 * Checks every twin pair of AGV moves in a snapshot against weight limits and breaks up pairs that
 * fail. For each twin move not already quarantined, it finds the partner through the first related
 * move key. It then tests the gross-weight difference against an optional pool limit, and
 * otherwise the combined weight against carry and lift limits for the equipment kind. A LOAD pair
 * is quarantined when back-reach twin building is off. In every other failing case the twin link
 * is removed in both directions so the moves schedule as singles. Quarantined keys are collected
 * during the loop and removed from the snapshot only afterwards.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.ControlConfig;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link IAhtTwinMoveWeightLimitHandler}
 */
public class AhtTwinMoveWeightLimitHandler implements IAhtTwinMoveWeightLimitHandler {

    @Override
    public void validate(@NotNull AhtProblemSnapshot inSnapshot, @NotNull CheKindEnum inCheKind) {
        // The limit is looked up once per validation. When it is null, the difference check is
        // skipped but the total-weight check still runs.
        Double twinWeightDiffLimit = resolveTwinCarryWeightDiffLimit(inSnapshot.getAgvPoolKey(), inCheKind);
        // Keys are collected here and removed after the loop, so the snapshot's moves are not
        // changed while being iterated. The set also makes the loop skip a partner already
        // quarantined with its pair.
        Set<Serializable> quarantineMoveKeys = new HashSet<>();
        for (IAhtMove move : inSnapshot.getMoves()) {
            if (isTwin(move) && !quarantineMoveKeys.contains(move.getGkey())) {
                IAhtMove twinMove = resolveTwinPair(inSnapshot, move);
                // A related key whose move is not in the snapshot leaves the pair untouched.
                if (twinMove == null) {
                    continue;
                }
                // The difference check comes first, and the total check runs only when no limit is
                // set or the difference passes. For example, with weights 30000 and 12000 kg and a
                // limit of 15000, the difference is 18000 and fails.
                if (twinWeightDiffLimit != null && exceedsWeightDiffLimit(twinWeightDiffLimit, move, twinMove)) {
                    String msg = composeWeightDiffViolationMessage(move, twinMove, twinWeightDiffLimit);
                    handleWeightViolation(move, twinMove, quarantineMoveKeys, msg);
                } else if (exceedsTotalWeightLimit(move, twinMove, inCheKind)) {
                    String msg = composeTotalWeightLimitViolationMessage();
                    handleWeightViolation(move, twinMove, quarantineMoveKeys, msg);
                }
            }
        }
        removeQuarantineMoves(inSnapshot, quarantineMoveKeys);
    }

    /**
     * When a violation is detected the configuration can affect the behavior in fact that depending on type of the twin move - LOAD or DSCH.
     * it must be quarantined or treated as single move.
     */
    protected void handleWeightViolation(@NotNull IAhtMove inAhtMove, @NotNull IAhtMove inTwinMove, Set<Serializable> inQuarantineMoveKeys, String inViolationMsg) {
        // Only LOAD moves can be quarantined, and only when the back-reach setting is off. Any
        // other move kind is always unlinked instead.
        if (isLoad(inAhtMove)) {
            if (isBuildTwinAtBackreachAllowed()) {
                removeTwinRelation(inAhtMove, inTwinMove, inViolationMsg); // treat as single
            } else {
                // Both keys go into the set, so the partner is skipped when the loop reaches it
                // and both are removed from the snapshot afterwards.
                inQuarantineMoveKeys.add(inAhtMove.getGkey());
                inQuarantineMoveKeys.add(inTwinMove.getGkey());
                quarantineMove(inAhtMove, inViolationMsg);
                quarantineMove(inTwinMove, inViolationMsg);
            }
        } else {
            removeTwinRelation(inAhtMove, inTwinMove, inViolationMsg); // treat as single
        }
    }

    @Nullable
    protected IAhtMove resolveTwinPair(@NotNull AhtProblemSnapshot inSnapshot, @NotNull IAhtMove inAhtMove) {
        // Only the first related key is used as the partner. The result may be null, which
        // validate skips.
        return inSnapshot.getMoves().getByKey(inAhtMove.getRelatedMoveKeys().get(0));
    }

    @Nullable
    protected Double resolveTwinCarryWeightDiffLimit(Serializable inAhtPoolGKey, CheKindEnum inCheKind) {
        IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
        // The limit is resolved per AGV pool and equipment kind.
        Double twinWeightDiffLimit = dbHelper.resolveMinAllowedTwinWeightDiff(inAhtPoolGKey, inCheKind);
        if (twinWeightDiffLimit == null) {
            LOGGER.warn("Twin weight difference limit is null, will not perform twin weight difference validation!");
        }
        return twinWeightDiffLimit;
    }

    protected void removeTwinRelation(@NotNull IAhtMove inMove, IAhtMove inTwinMove, String inReason) {
        // The key is removed from each move's related keys, so neither move refers to the other
        // afterwards. When that was its only related key, isTwin no longer holds for the partner
        // later in the loop.
        LOGGER.warn(String.format("%s, move %s and its companion %s will be scheduled as single-carry", inReason, inMove.getNameKey(), inTwinMove.getNameKey()));
        ((AhtMove) inTwinMove).removeRelatedMoveKey(inMove.getGkey());
        ((AhtMove) inMove).removeRelatedMoveKey(inTwinMove.getGkey());
    }

    protected void removeQuarantineMoves(@NotNull AhtProblemSnapshot inSnapshot, @NotNull Set<Serializable> inMoveKeys) {
        for (Serializable moveKey : inMoveKeys) {
            inSnapshot.getMoves().removeByGkey(moveKey);
        }
    }

    protected void quarantineMove(@NotNull IAhtMove inMove, String inReason) {
        IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
        // If no work instruction is found, nothing is logged or recorded, but validate still
        // removes the move from the snapshot.
        WorkInstruction wi = WorkInstruction.hydrate(inMove.getGkey());
        if (wi != null) {
            String msg = String.format("Move %s will not be considered for scheduling - %s", wi.describeWi(), inReason);
            LOGGER.warn(msg);
            dbHelper.recordServiceEventForMoveCreationFailure(wi, msg);
        }
    }

    protected String composeWeightDiffViolationMessage(@NotNull IAhtMove inMove, @NotNull IAhtMove inTwinMove, Double inLimit) {
        WorkInstruction.hydrate(inMove.getGkey());
        Double weightDifference = resolveTwinWeightDiff(inMove, inTwinMove);
        return String.format("Twin weight diff %s exceeds the limit %s", weightDifference, inLimit);
    }

    protected String composeTotalWeightLimitViolationMessage() {
        return "Total weight combined with its companion exceeds the limit";
    }

    protected boolean exceedsWeightDiffLimit(@NotNull Double inLimit, @NotNull IAhtMove inMove, @NotNull IAhtMove inTwinMove) {
        Double weightDiff = resolveTwinWeightDiff(inMove, inTwinMove);
        // The comparison is strict, so a difference exactly equal to the limit passes.
        return weightDiff > inLimit;
    }

    protected boolean exceedsTotalWeightLimit(@NotNull IAhtMove inMove, @NotNull IAhtMove inTwinMove, CheKindEnum inCheKind) {
        UnitFacilityVisit ufv = resolveUfv(inMove.getGkey()); //it supposed to be valid move for the twin pair creation
        UnitFacilityVisit ufvTwin = resolveUfv(inTwinMove.getGkey());
        // A missing facility visit for the first move counts as over the limit. The partner's
        // visit is passed as found, and both the carry and the lift checks must pass.
        boolean weightWithinLimit = (ufv != null)
                && InventoryControlUtils.isWeightWithinLimitForHandling(inCheKind, CheUnitHandlingTypeEnum.CARRY, ufv, ufvTwin)
                && InventoryControlUtils.isWeightWithinLimitForHandling(inCheKind, CheUnitHandlingTypeEnum.LIFT, ufv, ufvTwin);
        return !weightWithinLimit;
    }

    protected Double resolveTwinWeightDiff(@NotNull IAhtMove inMove, @NotNull IAhtMove inTwinMove) {
        Double moveCtrWeight = resolveUfvGrossWeight(inMove.getGkey());
        Double twinMoveCtrWeight = resolveUfvGrossWeight(inTwinMove.getGkey());
        // Missing weights count as 0.0. For example, with one move at 25000 kg and no weight for
        // the partner, the difference is 25000.
        return Math.abs(moveCtrWeight - twinMoveCtrWeight);
    }

    protected Double resolveUfvGrossWeight(@NotNull Serializable inMoveGkey) {
        UnitFacilityVisit ufv = resolveUfv(inMoveGkey);
        return (ufv != null && ufv.getUfvUnit() != null && ufv.getUfvUnit().getUnitGoodsAndCtrWtKg() != null)
                ? ufv.getUfvUnit().getUnitGoodsAndCtrWtKg().doubleValue() : 0.0;
    }

    @Nullable
    protected UnitFacilityVisit resolveUfv(@NotNull Serializable inMoveGkey) {
        WorkInstruction wi = WorkInstruction.hydrate(inMoveGkey);
        // The facility visit is reached through the work instruction's yard visit. It is null when
        // either link is missing.
        return (wi != null && wi.getWiUyv() != null) ? wi.getWiUyv().getUyvUfv() : null;
    }

    protected boolean isTwin(@NotNull IAhtMove inMove) {
        // A move must also be a concrete AhtMove, because removeTwinRelation casts both moves to
        // that type.
        return !inMove.getRelatedMoveKeys().isEmpty() && inMove instanceof AhtMove;
    }

    protected boolean isLoad(@NotNull IAhtMove inMove) {
        // Only a move kind whose name key is exactly LOAD counts as a load.
        return "LOAD".equals(inMove.getMoveKind().getNameKey());
    }

    protected boolean isBuildTwinAtBackreachAllowed() {
        // The setting is read from the current thread's user context on each call.
        return ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY.isOn(ContextHelper.getThreadUserContext());
    }

    static private final Logger LOGGER = LogManager.getLogger(AhtTwinMoveWeightLimitHandler.class);
}
