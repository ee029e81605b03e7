/*
 * Exchanges selected field values between a planned vessel load or discharge work instruction and
 * a candidate instruction. The object is built on the planned move, the candidate is set with
 * setSwapCandidate, attributes are marked with enableSwapValue, and persistSwap then writes each
 * move's value onto the other. The two moves and the enabled-attribute set are the shared state.
 * Each attribute maps to a metafield through getMetafield, and its value is checked by the
 * attribute's own checkArgument plus the rules here.
 */
package com.talbero.control.business.swap;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlexiblePlanSwap {

    /**
     * Rejects null and any kind other than vessel load or vessel discharge, so later lookups can
     * rely on one of those two kinds.
     */
    public FlexiblePlanSwap(@NotNull final WorkInstruction inPlannedMove) {
        checkPlanArgument(Preconditions.checkNotNull(inPlannedMove));
        _plannedMove = inPlannedMove;
    }

    @Nullable
    public WorkInstruction getSwapCandidate() {
        return _swapMove;
    }

    public void setSwapCandidate(@NotNull final WorkInstruction inSwapWi) {

        checkPlanArgument(Preconditions.checkNotNull(inSwapWi));

        _swapMove = inSwapWi;
    }

    /** Completes all the swap activities */
    public void persistSwap() {
        // Both maps are built before any field is written, so every value is read from the
        // unchanged moves, and a failed check in either map throws before either move is touched.
        final Map<FlexiblePlanSwapAttribute, Object> primeEntries = getSwapValuesForPlannedMove();
        final Map<FlexiblePlanSwapAttribute, Object> dualEntries = getSwapValuesForSwapCandidateMove();

        LOGGER.trace(String.format("%s values swapped from %s to %s",
                ControlUtils.describeWi(getPlannedMove()), dualEntries, primeEntries));

        for (Entry<FlexiblePlanSwapAttribute, Object> entry : primeEntries.entrySet()) {
            final MetafieldId field = getMetafield(entry.getKey());
            getPlannedMove().setFieldValue(field, entry.getValue());
        }

        // If no candidate is set, no attribute can have been enabled, so both maps are empty and
        // nothing was written above.
        if (getSwapCandidate() != null) {
            LOGGER.trace(String.format("%s values swapped from %s to %s",
                    ControlUtils.describeWi(getSwapCandidate()), primeEntries, dualEntries));

            for (Entry<FlexiblePlanSwapAttribute, Object> entry : dualEntries.entrySet()) {
                final MetafieldId field = getMetafield(entry.getKey());
                getSwapCandidate().setFieldValue(field, entry.getValue());
            }
        }
    }

    /**
     * Indicates all values which must be re-written to the planned move
     */
    public Map<FlexiblePlanSwapAttribute, Object> getSwapValuesForPlannedMove() {
        if (_swapMove == null) {
            // With no candidate there is nothing to take, so the result is an empty, read-only map
            // rather than the modifiable EnumMap below.
            return Collections.unmodifiableMap(Collections.<FlexiblePlanSwapAttribute, Object>emptyMap());
        }

        final Map<FlexiblePlanSwapAttribute, Object> result = new EnumMap<FlexiblePlanSwapAttribute, Object>(FlexiblePlanSwapAttribute.class);

        for (FlexiblePlanSwapAttribute attribute : _swapFields) {
            // Each value is read from the candidate and compared with the planned move's value:
            // SEQUENCE 12 on the candidate and 7 on the planned move gives SEQUENCE=12 here, while
            // 12 on both throws.
            result.put(attribute, getFieldValue(attribute, _swapMove, _plannedMove));
        }

        return result;
    }

    /**
     * Indicates all values which must be set to the swap candidate move
     */
    public Map<FlexiblePlanSwapAttribute, Object> getSwapValuesForSwapCandidateMove() {
        final Map<FlexiblePlanSwapAttribute, Object> result = new EnumMap<FlexiblePlanSwapAttribute, Object>(FlexiblePlanSwapAttribute.class);
        for (FlexiblePlanSwapAttribute attribute : _swapFields) {
            // The candidate is never null here when the set is non-empty, because enableSwapValue
            // refuses to add an attribute until a candidate exists.
            result.put(attribute, getFieldValue(attribute, _plannedMove, _swapMove));
        }

        return result;
    }

    /**
     * Reads the attribute's field from inFromWi and validates it. Unless the attribute may hold
     * equal values, it throws IllegalStateException when inForWi already holds an equal value.
     */
    private Object getFieldValue(@NotNull final FlexiblePlanSwapAttribute inAttribute,
                                 @NotNull final WorkInstruction inFromWi,
                                 @NotNull final WorkInstruction inForWi) {
        final MetafieldId field = getMetafield(inAttribute);

        final Object value = inFromWi.getFieldValue(field);
        checkSwapValueArgument(inAttribute, value);

        if (!ignoreEqualsCheck(inAttribute)) {
            // TODO Nullable check?
            Preconditions.checkState(!Objects.equals(value, inForWi.getFieldValue(field)),
                    "Transient or invalid value swap: %s", value);
        }

        return value;
    }

    /**
     * Indicates the planned move
     */
    @NotNull
    public WorkInstruction getPlannedMove() {
        return _plannedMove;
    }

    /**
     * Marks value for swap
     */
    public void enableSwapValue(@NotNull FlexiblePlanSwapAttribute inFlexiblePlanSwapAttribute) {
        // This guard is what keeps the candidate non-null whenever any attribute is enabled;
        // enabling the same attribute twice has no further effect.
        Preconditions.checkState(_swapMove != null, "Linked swap is not set");
        _swapFields.add(inFlexiblePlanSwapAttribute);
    }

    /**
     * Unmarks value for swap
     */
    public void disableSwapValue(@NotNull FlexiblePlanSwapAttribute inFlexiblePlanSwapAttribute) {
        _swapFields.remove(inFlexiblePlanSwapAttribute);
    }

    /**
     * Indicates attributes whose values may be equal on both moves
     */
    private static boolean ignoreEqualsCheck(FlexiblePlanSwapAttribute inAttribute) {
        // The tandem flags and projected POD may be identical on both moves, so exchanging them is
        // allowed even when nothing changes.
        return FlexiblePlanSwapAttribute.TANDEM_NEXT.equals(inAttribute) ||
                FlexiblePlanSwapAttribute.TANDEM_PREV.equals(inAttribute) ||
                FlexiblePlanSwapAttribute.PROJECTED_POD.equals(inAttribute);
    }

    /** Checks that move could be manipulated */
    private static void checkPlanArgument(@NotNull final WorkInstruction inWi) {
        Preconditions.checkArgument(WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind()) ||
                WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind()), "Move %s kind not supported", inWi.getWiMoveKind());
    }

    @NotNull
    MetafieldId getMetafield(@NotNull final FlexiblePlanSwapAttribute inFlexiblePlanSwapAttribute) {
        // POSITION is resolved from the planned move's kind for both moves: a load uses the WI
        // position field and a discharge the arrival-position compound field.
        switch(inFlexiblePlanSwapAttribute) {
            case SEQUENCE:
                return MovesField.WI_SEQUENCE;
            case POSITION:
                return WiMoveKindEnum.VeslLoad.equals(_plannedMove.getWiMoveKind()) ?
                        MovesField.WI_POSITION : MovesCompoundField.WI_UFV_ARRIVAL_POSITION;
            case TWIN_REF:
                return MovesField.WI_TWIN_WITH;
            case TRANSPORT:
                return MovesField.WI_ITV_WORK_ASSIGNMENT;
            case TANDEM_NEXT:
                return MovesField.WI_IS_TANDEM_WITH_NEXT;
            case TANDEM_PREV:
                return MovesField.WI_IS_TANDEM_WITH_PREVIOUS;
            case PROJECTED_POD:
                return MovesCompoundField.WI_UYV_UFV_UNIT_RTG_PROJ_POD;
        }

        // Reached only for a constant the switch does not list; all seven current constants have a
        // case, so a new constant needs one here.
        throw new IllegalArgumentException(String.format("Swap attribute %s is not supported", inFlexiblePlanSwapAttribute));
    }

    private void checkSwapValueArgument(@NotNull final FlexiblePlanSwapAttribute inFlexiblePlanSwapAttribute,
                                @Nullable final Object inValue) {
        inFlexiblePlanSwapAttribute.checkArgument(inValue);

        switch(inFlexiblePlanSwapAttribute) {
            case TRANSPORT:
                // Transport assignments may be swapped only when the planned move is a discharge,
                // and the planned move is tested even when the value comes from the candidate.
                Preconditions.checkArgument(WiMoveKindEnum.VeslDisch.equals(_plannedMove.getWiMoveKind()),
                        "Transport swap attribute is not allowed for %s", ControlUtils.describeWi(_plannedMove));
                return;
        }
    }

    /**
     * EnumSet and EnumMap both iterate in enum declaration order, so the fields are written in
     * that order.
     */
    private final Set<FlexiblePlanSwapAttribute> _swapFields = EnumSet.noneOf(FlexiblePlanSwapAttribute.class);
    private final WorkInstruction _plannedMove;
    private WorkInstruction _swapMove;
    private static final Logger LOGGER = Logger.getLogger(FlexiblePlanSwap.class);
}
