/*
 * Converts values for four fields into yard-crane form: source and target position slots become
 * IYcPosition objects, a door direction string becomes a CardinalDirectionEnum, and a carriage
 * slot string held in a ValueObject becomes a Short. The two getRequired...ForField overrides tell
 * the base class which input and output class each field uses, and innerTransform dispatches on
 * the same four fields. A position value travels from innerTransform to convertLocPositionToYc,
 * which reads the slot, and then to getPositionAdapter, which picks an equipment length and builds
 * the YcPosition. A failure at any point on that path ends as null. The supported set is a static
 * field, filled once in a static initializer.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.eci.api.IN4EciPositionAdapterDelegate;
import com.talbero.control.esb.yardcrane.api.IYcPosition;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.external.control.eci.AbstractFieldTransformer;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractN4ToYcFieldTransformer extends AbstractFieldTransformer implements IN4EciPositionAdapterDelegate {
    /**
     * Callers only ever get a read-only view through getSupportedFields, so the set stays as the
     * static block fills it.
     */
    private static final Set<MetafieldId> SUPPORTED_FIELD_SET = new HashSet<MetafieldId>(16);

    static {
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ASC_POS_ON_TRUCK);
        SUPPORTED_FIELD_SET.add(InventoryBizMetafield.WI_FROM_POS_SLOT);
        SUPPORTED_FIELD_SET.add(InventoryBizMetafield.WI_TO_POS_SLOT);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CONTAINER_DOOR_DIR);
    }

    /**
     * Both position slots arrive as a whole ValueSource rather than a slot string, because
     * conversion also reads move stage, status and equipment length from it. The carriage slot
     * arrives as a ValueObject that holds the raw string, and every other field falls back to
     * findClassForField.
     */
    @Override
    @NotNull
    protected Class<?> getRequiredInputClassForField(@NotNull final MetafieldId inField) {
        if (InventoryBizMetafield.WI_FROM_POS_SLOT.equals(inField)) {
            return ValueSource.class;
        } else if (InventoryBizMetafield.WI_TO_POS_SLOT.equals(inField)) {
            return ValueSource.class;
        } else if (EciBizMetafield.ECI_CONTAINER_DOOR_DIR.equals(inField)) {
            return String.class;
        } else if (EciBizMetafield.ECI_ASC_POS_ON_TRUCK.equals(inField)) {
            return ValueObject.class;
        }
        return findClassForField(inField);
    }

    /**
     * Mirrors the input mapping; any field outside the four supported ones is declared as String
     * output.
     */
    @Override
    @NotNull
    protected Class<?> getRequiredOutputClassForField(@NotNull MetafieldId inField) {
        if (InventoryBizMetafield.WI_TO_POS_SLOT.equals(inField)) {
            return IYcPosition.class;
        } else if (InventoryBizMetafield.WI_FROM_POS_SLOT.equals(inField)) {
            return IYcPosition.class;
        } else if (EciBizMetafield.ECI_CONTAINER_DOOR_DIR.equals(inField)) {
            return CardinalDirectionEnum.class;
        } else if (EciBizMetafield.ECI_ASC_POS_ON_TRUCK.equals(inField)) {
            return Short.class;
        }

        return String.class;
    }


    /**
     * Transforms the value.
     *
     * @param inField the field
     * @param inValue the value to transform
     * @return the result, <tt>null</tt> if a position or carriage slot can't be converted,
     * or the value as is if the field is not supported.
     */
    @Override
    @Nullable
    protected Object innerTransform(@NotNull final MetafieldId inField, @NotNull final Object inValue) {
        Object convertedValue = inValue;
        // The source slot passes the work instruction's move stage and work assignment status on
        // to YcPosition.create, while the target slot below passes null for both.
        if (InventoryBizMetafield.WI_FROM_POS_SLOT.equals(inField)) {
            final WiMoveStageEnum wiMoveStageEnum =
                    (WiMoveStageEnum) ((ValueSource) inValue).getFieldValue(MovesField.WI_MOVE_STAGE);
            final WaStatusEnum waMoveStageEnum = (WaStatusEnum) (((ValueSource) inValue).getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));
            final Object result = convertLocPositionToYc((ValueSource) inValue, InventoryBizMetafield.WI_FROM_POS_SLOT, wiMoveStageEnum, waMoveStageEnum, getUserContext());
            // convertLocPositionToYc returns the ValueSource itself when the slot is absent or
            // cannot be converted, so any result that is not an IYcPosition becomes null here.
            convertedValue = result instanceof IYcPosition ? (IYcPosition) result : null;
        } else if (InventoryBizMetafield.WI_TO_POS_SLOT.equals(inField)) {
            final Object result = convertLocPositionToYc((ValueSource) inValue, InventoryBizMetafield.WI_TO_POS_SLOT, null, null, getUserContext());
            convertedValue = result instanceof IYcPosition ? (IYcPosition) result : null;
        } else if (EciBizMetafield.ECI_CONTAINER_DOOR_DIR.equals(inField)) {
            // Returns at once instead of going through convertedValue; a null string maps to
            // UNKNOWN.
            return convertEci2EcsDoorDirection((String) inValue);
        } else if (EciBizMetafield.ECI_ASC_POS_ON_TRUCK.equals(inField)) {
            final String ufvSlotOnCarriage = (String) (((ValueObject) inValue)
                    .getFieldValue(InventoryBizMetafield.UFV_SLOT_ON_CARRIAGE));

            log(Level.DEBUG, String.format("Received ufv slot On Carriage as: " + ufvSlotOnCarriage));

            // Stays null when the slot is missing or cannot be parsed. For example, "3" yields 3,
            // but "A3" or "40000" (beyond the Short maximum of 32767) throws
            // NumberFormatException, which is logged and swallowed.
            Short carriageSlot = null;

            if (ufvSlotOnCarriage != null) {
                try {
                    carriageSlot = Short.parseShort(ufvSlotOnCarriage);
                } catch (NumberFormatException nfe) {
                    log(Level.ERROR, String.format("can't convert pos on truck(%s)", ufvSlotOnCarriage));
                }
            }

            return carriageSlot;
        } else {
            // Logged at ERROR level, and the value still passes through unchanged rather than
            // being dropped.
            log(Level.ERROR, "Could not convert value for field [field=" + inField + " value=" + inValue + "]");
            return inValue;
        }

        return convertedValue;
    }

    @Override
    @Nullable
    public Set<MetafieldId> getSupportedFields() {
        // Wraps the shared static set in a new read-only view on each call.
        return Collections.unmodifiableSet(SUPPORTED_FIELD_SET);
    }

    @Override
    @Nullable
    public String getTransferZonePositionPrefix(@NotNull LocPosition inLocPosition) {
        // Always null here, whatever position is given.
        return null;
    }


    /**
     * Compares the string with each DoorDirectionEnum key in turn; a null or unmatched string
     * yields UNKNOWN, so this method never returns null.
     */
    @Nullable
    protected static CardinalDirectionEnum convertEci2EcsDoorDirection(@Nullable String inOrientation) {
        if (inOrientation == null) {
            return CardinalDirectionEnum.UNKNOWN;
        } else if (DoorDirectionEnum.NORTH.getKey().equals(inOrientation)) {
            return CardinalDirectionEnum.NORTH;
        } else if (DoorDirectionEnum.EAST.getKey().equals(inOrientation)) {
            return CardinalDirectionEnum.EAST;
        } else if (DoorDirectionEnum.SOUTH.getKey().equals(inOrientation)) {
            return CardinalDirectionEnum.SOUTH;
        } else if (DoorDirectionEnum.WEST.getKey().equals(inOrientation)) {
            return CardinalDirectionEnum.WEST;
        } else {
            return CardinalDirectionEnum.UNKNOWN;
        }
    }

    /**
     * Converts a N4 locPosition into a Yc position
     * If the supplied value is not a loc position, it is returned as is
     *
     * @param inValue                 a value source
     * @param inLocationMetafield     N4 location metafield to convert
     * @param inWiMoveStageEnum       wi move stage
     * @param inWaStatusEnum          work assignment status
     * @param inUserContext           a user context
     * @return a converted YC position
     */
    @NotNull
    private Object convertLocPositionToYc(
            @NotNull ValueSource inValue,
            @NotNull MetafieldId inLocationMetafield,
            @Nullable WiMoveStageEnum inWiMoveStageEnum,
            @Nullable WaStatusEnum inWaStatusEnum,
            @NotNull UserContext inUserContext) {
        // Starts as null so that an absent slot falls through to the last line and returns the
        // input.
        Object convertedValue = null;
        String locPositionSlot = (String)inValue.getFieldValue(inLocationMetafield);
        if (locPositionSlot != null) {
            convertedValue = getPositionAdapter(inValue, inLocationMetafield, locPositionSlot, inWiMoveStageEnum, inWaStatusEnum, inUserContext);
            // Failure is reported by returning the ValueSource rather than null, and
            // innerTransform then turns it into null.
            if (convertedValue == null) {
                log(Level.ERROR, String.format("can't convert locPosition(%s)", locPositionSlot));
                return inValue;
            }
        }
        return convertedValue == null ? inValue : convertedValue;
    }

    @NotNull
    private static IYcPosition getPositionAdapter(
            @NotNull ValueSource inSource,
            @NotNull MetafieldId inLocationMetafieldId,
            @NotNull String inPositionSlot,
            @Nullable WiMoveStageEnum inWiMoveStageEnum,
            @Nullable WaStatusEnum inWaStatusEnum,
            @NotNull UserContext inUserContext) {
        EquipBasicLengthEnum equipBasicLength = (EquipBasicLengthEnum) (inSource.getFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH));

        // if the primary equipBasicLength is not available, fall back to the value from the ECI param
        if (equipBasicLength == null) {
            equipBasicLength = (EquipBasicLengthEnum) (inSource.getFieldValue(EciBizMetafield.ECI_EQ_BASIC_LENGTH));
        }
        // If neither source has a length, null reaches YcPosition.create. The move stage and
        // status may be null as well, as they are for the target slot.
        return YcPosition.create(inPositionSlot, equipBasicLength, inWiMoveStageEnum, inWaStatusEnum, inUserContext);
    }

}
