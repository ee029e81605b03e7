/*
 * Decides two things about a pair of twin work instructions: whether their door directions suit a
 * vessel load, and whether they must be executed separately instead of being collected together.
 * Every constructor sets _wi and may leave _twinWi null. Both public checks treat a null twin as a
 * single move and give the neutral answer: feasible, and not separate. The separation decision
 * rests on a static helper that compares the two WIs' positions. It first checks whether both are
 * carrier positions, then whether they are in the same block, then whether the row indexes of
 * their yard stacks are equal.
 */
package com.talbero.control.business.autotruck;

import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.YardStack;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoTruckTwinFeasibilityComponent {
    protected final WorkInstruction _wi;
    protected final WorkInstruction _twinWi;

    /**
     * Hydrates both WIs from their keys; a null twin key leaves _twinWi null and skips the second
     * lookup.
     */
    public AutoTruckTwinFeasibilityComponent(@NotNull Long inWiGKey, @Nullable Long inTwinWiGKey) {
        _wi = WorkInstruction.hydrate(inWiGKey);
        _twinWi = inTwinWiGKey == null ? null : WorkInstruction.hydrate(inTwinWiGKey);
    }

    public AutoTruckTwinFeasibilityComponent(@NotNull WorkInstruction inWi) {
        this(inWi, null);
    }

    public AutoTruckTwinFeasibilityComponent(@NotNull WorkInstruction inWi, @Nullable WorkInstruction inTwinWi) {
        _wi = inWi;
        _twinWi = inTwinWi;
    }

    /**
     * @return false if the door directions of twin vessel load wis are such that ITV would have to make a door turn between them,
     * true otherwise
     */
    public boolean doTwinsHaveFeasibleDoorDirections() {
        if (_twinWi == null) {
            LOGGER.trace("Door directions feasibility check is not needed for SINGLE " + _wi.describeWi());
            return true;
        }

        // Only _wi's move kind decides whether the check runs. If _wi is not a vessel load, the
        // pair passes without looking at the twin's kind.
        if (!WiMoveKindEnum.VeslLoad.equals(_wi.getWiMoveKind())) {
            LOGGER.trace("Twins door directions feasibility check is not required for " + _wi.describeWi() + " " + _twinWi.describeWi());
            return true;
        }

        // The result is inverted because ControlUtils answers whether a door turn would be needed,
        // while this method answers whether the directions are feasible.
        return !ControlUtils.shouldItvMakeDoorTurnForTwins(_wi, _twinWi);
    }

    /**
     * Unladen vessel discharge twins are never executed separately.
     * Other twins are executed separately unless they are to or from the same block and the same row.
     * @return true if twins (_wi &amp; _twinWi) should be executed separately
     */
    public boolean shouldExecuteTwinsSeparately() {
        if (_twinWi == null) {
            return false;
        }

        // Each WI is checked on its own, so one unladen vessel discharge, in PLANNED or
        // FETCH_UNDERWAY, is enough to keep the pair together whatever the other WI is.
        if (WiMoveKindEnum.VeslDisch.equals(_wi.getWiMoveKind()) && UNLADEN_MOVE_STAGE_LIST.contains(_wi.getWiMoveStage())) {
            LOGGER.trace("Unladen vessel discharge moves should be collected in one AHT order");
            return false;
        }

        if (WiMoveKindEnum.VeslDisch.equals(_twinWi.getWiMoveKind()) && UNLADEN_MOVE_STAGE_LIST.contains(_twinWi.getWiMoveStage())) {
            LOGGER.trace("Unladen vessel discharge moves should be collected in one AHT order");
            return false;
        }
        // The helper returns false on null positions or a missing yard stack, so such twins end up
        // executed separately.
        boolean executeTwinsSeparately = !areTwinsToOrFromSameBlockAndSameRow(_wi, _twinWi);
        if (executeTwinsSeparately) {
            LOGGER.trace("Twins are not from same block and same row and they must be collected one by one on the same AHT");
        }
        return executeTwinsSeparately;
    }

    protected static boolean areTwinsToOrFromSameBlockAndSameRow(@NotNull WorkInstruction inWi, @Nullable WorkInstruction inTwinWi) {
        if ((inWi.getWiFromPosition() == null) || (inWi.getWiToPosition() == null)) {
            LOGGER.error(inWi.describeWi() + " have null from or to position");
            return false;
        }

        // A null twin is possible because this protected static method can be called with any
        // pair. It returns false instead of throwing.
        if (inTwinWi == null || (inTwinWi.getWiFromPosition() == null) ||
                (inTwinWi.getWiToPosition() == null)) {
            LOGGER.error("twinWi is null or has null from/to position");
            return false;
        }

        // Planned twins are compared by their from positions, others by their to positions
        LocPosition wiPos;
        LocPosition twinPos;
        if (isAnyWiInPlannedStage(inWi, inTwinWi)) {
            wiPos = inWi.getWiFromPosition();
            twinPos = inTwinWi.getWiFromPosition();
        } else {
            wiPos = inWi.getWiToPosition();
            twinPos = inTwinWi.getWiToPosition();
        }

        // Carrier positions are checked before the block test, so two vessel-side positions count
        // as together without any yard stack lookup.
        if (areCarrierPositions(wiPos, twinPos)) {
            LOGGER.debug("Twin discharge/load moves have to be received/delivered in the same WA");
            return true;
        }

        // The block check comes before the stack lookups, so the Roastery bean and stack queries
        // run only for positions in the same ASC block.
        if (!ControlUtils.doPositionsBelongToSameAscBlock(wiPos, twinPos)) {
            LOGGER.trace("Twins to or from different block");
            return false;
        }

        // Find the yard stacks for Wi and twinWi
        IArgoYardUtils yardUtils = ((IArgoYardUtils) Roastery.getBean("argoYardUtils"));
        // The cast through Object compiles whatever the declared return type is. It throws
        // ClassCastException at run time if the object returned is not a YardStack.
        YardStack yardStack1 = (YardStack) (Object) yardUtils.getYardStackForLocPosition(wiPos);
        YardStack yardStack2 = (YardStack) (Object) yardUtils.getYardStackForLocPosition(twinPos);

        if (yardStack1 == null) {
            LOGGER.trace("Could not find the yard stack for Wi position " + wiPos);
            return false;
        }

        if (yardStack2 == null) {
            LOGGER.trace("Could not find the yard stack for Twin Wi position " + twinPos);
            return false;
        }

        // Same row only if the row indexes of wi and twinWi are equal
        Long row1 = getPosRowIndex(yardStack1);
        Long row2 = getPosRowIndex(yardStack2);
        // A null row1 gives false even when row2 is also null. For example, rows 4 and 4 give
        // true, while null and null give false.
        return (row1 != null && row1.equals(row2));
    }

    private static boolean isAnyWiInPlannedStage(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
        // One planned WI is enough to switch both WIs to from-position comparison.
        return inWi.isPlanned() || inTwinWi.isPlanned();
    }

    private static boolean areCarrierPositions(@NotNull LocPosition inWiPos, @NotNull LocPosition inTwinPos) {
        return inWiPos.isCarrierPosition() && inTwinPos.isCarrierPosition();
    }

    private static Long getPosRowIndex(YardStack inYardStack) {
        // Gets the row index from the stack's yard section, so two stacks in the same section
        // always compare as the same row.
        return inYardStack.getYardSection().getAsnRowIndex();
    }

    /**
     * Holds the stages that mark a vessel discharge as unladen; contains matches a stage by
     * equality against exactly these two values.
     */
    private static final Collection<WiMoveStageEnum> UNLADEN_MOVE_STAGE_LIST = Arrays.asList(
            WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY
    );
    private static final Logger LOGGER = Logger.getLogger(AutoTruckTwinFeasibilityComponent.class);
}
