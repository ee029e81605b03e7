/*
 * Checks the dot-split parts of a yard crane ECI position against a maximum length per part and
 * reports every part that is too long in one string. The part kind is fixed by index: 0 is ASC_ID,
 * 1 BAY_TYPE, 2 BLOCK_NAME, and only when more than four parts are given, 3 ROW, 4 COLUMN, 5 TIER
 * and 6 SLOT_POS_ON_CARRIAGE. Parts that are absent, null or the literal text "null" are not
 * checked.
 */
package com.talbero.control.esb.yardcrane.impl;

import com.talbero.control.eci.api.IEciPositionLengthValidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validates the lengths of the components of a yard crane ECI position.
 */
public class YardCranePositionValidator implements IEciPositionLengthValidator {

    private static final Logger LOGGER = Logger.getLogger(YardCranePositionValidator.class);
    /**
     * Name under which YCEciPositionAdapter looks this validator up in the application context
     * before parsing a position.
     */
    public static final String BEAN_ID = "yardCranePositionValidator";

    /**
     * Maximum character count per part kind; a part passes when its length is at most this value.
     */
    private static final Map<LocationEnum, Integer> TYPE_LENGTH_MAP = new EnumMap<LocationEnum, Integer>(LocationEnum.class);

    static {
        TYPE_LENGTH_MAP.put(LocationEnum.ASC_ID, 25);
        TYPE_LENGTH_MAP.put(LocationEnum.BLOCK_NAME, 6);
        TYPE_LENGTH_MAP.put(LocationEnum.COLUMN, 3);
        TYPE_LENGTH_MAP.put(LocationEnum.ROW, 3);
        TYPE_LENGTH_MAP.put(LocationEnum.TIER, 1);
        TYPE_LENGTH_MAP.put(LocationEnum.BAY_TYPE, 10);
        TYPE_LENGTH_MAP.put(LocationEnum.SLOT_POS_ON_CARRIAGE, 1);
    }

    @Override
    @Nullable
    public String getLengthValidationComplaints(@NotNull String... inComponents) {
        // With assertions disabled an empty array gets through, and every check below returns
        // early, giving null.
        assert inComponents.length != 0 : "location components is null";
        Collection<String> validationComplaints = new LinkedList<String>();
        loadValidationComplaints(validationComplaints, LocationEnum.ASC_ID, 0, inComponents);
        loadValidationComplaints(validationComplaints, LocationEnum.BAY_TYPE, 1, inComponents);
        // Example: for TL201.YARD.BLK1234.12.3.2 the block part BLK1234 has 7 characters against a
        // limit of 6, so it adds one complaint, and the other parts pass.
        loadValidationComplaints(validationComplaints, LocationEnum.BLOCK_NAME, 2, inComponents);
        // With exactly four parts, the fourth part is not checked at all.
        if (inComponents.length > 4) { // a slot has been supplied; ensure its components are acceptable
            loadValidationComplaints(validationComplaints, LocationEnum.ROW, 3, inComponents);
            loadValidationComplaints(validationComplaints, LocationEnum.COLUMN, 4, inComponents);
            loadValidationComplaints(validationComplaints, LocationEnum.TIER, 5, inComponents);
            loadValidationComplaints(validationComplaints, LocationEnum.SLOT_POS_ON_CARRIAGE, 6, inComponents);
        }
        // Null means every checked part was within its limit; otherwise the complaints are joined
        // by the list's toString into one bracketed, comma-separated string.
        return validationComplaints.isEmpty() ? null : validationComplaints.toString();
    }


    private static void loadValidationComplaints(@NotNull Collection<String> inOutComplaints,
            @NotNull LocationEnum inLocEnum, int inElementIndex, @NotNull String... inElements) {
        // For example, a five-part position still asks for TIER at index 5 and
        // SLOT_POS_ON_CARRIAGE at index 6, and both calls return here.
        if (inElements.length <= inElementIndex) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("element(%s) to validate at index(%s) not present for(%s)", inLocEnum, inElementIndex, Arrays
                        .toString(inElements)));
            }
            return; // no element to validate at this index
        }
        Integer maxLengthForType = TYPE_LENGTH_MAP.get(inLocEnum);
        // Each kind passed by getLengthValidationComplaints has an entry, so this is reached only
        // for a LocationEnum value missing from TYPE_LENGTH_MAP.
        if (maxLengthForType == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("unrecognized position prefix(%s); no length check performed for(%s)", inLocEnum, Arrays.asList(inElements)));
            }
            return; // we have no idea how to validate the length of this element, so let's skip it
        }
        String componentValue = inElements[inElementIndex];
        if (componentValue == null || componentValue.equalsIgnoreCase("null")){
            LOGGER.debug(String.format("Element %s index position %d is null",inLocEnum,inElementIndex));
            return;
        }
        
        int componentValueLength = componentValue.length();
        // Only excess length is reported; an empty part passes.
        if (componentValueLength > maxLengthForType) {
            inOutComplaints.add(String.format(
                    "the length of the field value for %s(%s) is %s characters, which exceeds the maximum allowed length of %s character%s for %s",
                    inLocEnum, componentValue, componentValueLength, maxLengthForType, maxLengthForType == 1 ? "" : "s", Arrays.asList(inElements)));
        }
    }
}
