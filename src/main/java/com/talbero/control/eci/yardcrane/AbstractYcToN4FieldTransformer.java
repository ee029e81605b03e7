/*
 * Converts yard crane field values arriving over ECI into the values the N4 side expects, one
 * metafield at a time. getSupportedFields names the seven fields handled here,
 * getRequiredInputClassForField and getRequiredOutputClassForField declare the type each field
 * comes in as and goes out as, and innerTransform does the conversion. Position fields are wrapped
 * in a YCEciPositionAdapter and returned as a new ValueObject holding the converted position and,
 * for crane positions, a position type. Abort codes go through a fixed lookup table, and crane
 * status strings map to one of three CheStatusEnum values.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.autodb.AbstractEciToN4FieldTransformer;
import com.talbero.control.esb.yardcrane.impl.YCEciPositionAdapter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.ValueObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractYcToN4FieldTransformer extends AbstractEciToN4FieldTransformer {

    private static final Logger LOGGER = Logger.getLogger(AbstractYcToN4FieldTransformer.class);

    private static final String YARD_POS_FORMAT = "YARD.%s.%s.%s.%s";
    private static final String QCLANE_POS_FORMAT = "QCLANE.%s.%s";

    /**
     * Fields handled by innerTransform; filled once in the static block below and handed out only
     * through a read-only view.
     */
    private static final Set<MetafieldId> SUPPORTED_FIELD_SET = new HashSet<>(5);

    static {
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION);
        SUPPORTED_FIELD_SET.add(ArgoField.CHE_LAST_KNOWN_LOC_POS);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ABORT_TYPE);
        SUPPORTED_FIELD_SET.add(ArgoField.CHE_STATUS_ENUM);
    }

    /**
     * Lookup from yard crane order problem codes to N4 abort types. Several codes share
     * ABORT_EXECUTION, and any code not listed here also ends up as ABORT_EXECUTION in
     * convertYcAbortCodeToN4AbortType.
     */
    private static final Map<String, WaAbortTypeEnum> YCN4MAP_ABORT_CODE;
    static {
        YCN4MAP_ABORT_CODE = new HashMap<>(3);
        YCN4MAP_ABORT_CODE.put("ABORT_01",WaAbortTypeEnum.ABORT_EXECUTION);
        YCN4MAP_ABORT_CODE.put("ABORT_02",WaAbortTypeEnum.ABORT_EXECUTION);
        YCN4MAP_ABORT_CODE.put("ABORT_03",WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION);
        YCN4MAP_ABORT_CODE.put("ABORT_04",WaAbortTypeEnum.ABORT_EXECUTION);
        YCN4MAP_ABORT_CODE.put("ABORT_05",WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK);
        YCN4MAP_ABORT_CODE.put("ABORT_06",WaAbortTypeEnum.ABORT_ON_NO_TRUCK);
    }

    @Override
    public
    @Nullable
    Set<MetafieldId> getSupportedFields() {
        // A new read-only wrapper is made on each call, so callers cannot add to or remove from
        // the shared static set.
        return Collections.unmodifiableSet(SUPPORTED_FIELD_SET);

    }

    /**
     * Dispatches on the field and casts inValue to a String, ValueObject or ValueSource as that
     * branch requires, so a value of another type fails with a ClassCastException. Position and
     * status branches return a fresh ValueObject keyed by the same field, while the abort branch
     * returns a bare enum.
     */
    @Override
    @Nullable
    protected Object innerTransform(@NotNull final MetafieldId inField,
                                    @NotNull Object inValue) {
        // Defaults to the input, so an unrecognised field is passed back unchanged after the error
        // is logged.
        Object convertedValue = inValue;
        if (EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION.equals(inField)) {

            IEciPositionAdapter adapter = getYCEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION);
            ValueObject transformMap =  new ValueObject(null);

            transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, getEciPosition(adapter));

            // The position type is written only when the adapter recognised the position; for an
            // unknown position the result holds just the converted position.
            if (!adapter.isUnknownPosition()) {
                transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POS_TYPE, adapter.getEciPosType());
            }
            convertedValue = transformMap;
        } else if (EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION.equals(inField)) {

            IEciPositionAdapter adapter = getYCEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
            ValueObject transformMap =  new ValueObject(null);
            transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, getEciPosition(adapter));


            if (!adapter.isUnknownPosition()) {
                transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POS_TYPE, adapter.getEciPosType());
            }
            convertedValue = transformMap;

        } else if (EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION.equals(inField)) {

            // Unlike the crane branches, container positions carry no position type in the result.
            IEciPositionAdapter adapter = getYCEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION);
            ValueObject transformMap =  new ValueObject(null);
            transformMap.setFieldValue(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, getEciPosition(adapter));
            convertedValue = transformMap;

        } else if (EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION.equals(inField)) {

            IEciPositionAdapter adapter = getYCEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION);
            ValueObject transformMap =  new ValueObject(null);
            transformMap.setFieldValue(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, getEciPosition(adapter));
            convertedValue = transformMap;

        } else if (ArgoField.CHE_LAST_KNOWN_LOC_POS.equals(inField)) {

            ValueObject transformMap =  new ValueObject(null);
            // Here the raw value is the position string itself rather than a ValueObject wrapping
            // it.
            IEciPositionAdapter adapter =  new YCEciPositionAdapter(getUserContext(), (String)inValue) ;

            transformMap.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, getEciPosition(adapter));

            if (!adapter.isUnknownPosition()) {
                // The last known location shares the actual-position type field, so both this
                // branch and the ECI_CHE_ACTUAL_ECI_POSITION branch fill
                // ECI_CHE_ACTUAL_ECI_POS_TYPE.
                transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POS_TYPE, adapter.getEciPosType());
            }
            convertedValue =  transformMap;

        } else if (EciBizMetafield.ECI_ABORT_TYPE.equals(inField)) {

            convertedValue = convertYcAbortCodeToN4AbortType((ValueSource) inValue);

        } else if (ArgoField.CHE_STATUS_ENUM.equals(inField)) {
            // AUTO and MANUAL are mapped, any other status is treated as unavailable
            ValueObject transformMap =  new ValueObject(null);
            // Matching ignores case, so "auto" and "Auto" both give WORKING; a null status fails
            // both tests and becomes UNAVAIL.
            if ("AUTO".equalsIgnoreCase((String)inValue)) {
                transformMap.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING);
            } else if ("MANUAL".equalsIgnoreCase((String)inValue)){
                transformMap.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.MANUAL);
            } else  {
                transformMap.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
            }
            convertedValue = transformMap;
        } else {
            log(Level.ERROR, "Could not convert value for field [field=" + inField + " value="  + inValue + "]");
        }

        return convertedValue;
    }

    /**
     * Every position field arrives as a ValueObject holding the position string under the same
     * field id, while the last known location and status arrive as plain strings; any other field
     * falls back to the base class lookup.
     */
    @NotNull
    @Override
    protected Class<?> getRequiredInputClassForField(@NotNull final MetafieldId inField) {

        if (EciBizMetafield.ECI_ABORT_TYPE.equals(inField)) {
            // value object carrying the YC order problem code
            return ValueObject.class;
        } else if (ArgoField.CHE_LAST_KNOWN_LOC_POS.equals(inField) ||
                ArgoField.CHE_STATUS_ENUM.equals(inField)) {

            return String.class;
        } else if (EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION.equals(inField)) {

            return ValueObject.class;
        } else if (EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION.equals(inField)) {

            return ValueObject.class;
        } else if (EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION.equals(inField)) {

            return ValueObject.class;
        } else if (EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION.equals(inField)) {

            return ValueObject.class;
        } else {

            return findClassForField(inField);
        }
    }

    /**
     * Every field that innerTransform wraps in a new ValueObject is declared as ValueSource, and
     * the abort field as the enum it returns directly.
     */
    @NotNull
    @Override
    protected Class<?> getRequiredOutputClassForField(@NotNull final MetafieldId inField) {

        if (EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION.equals(inField)) {

            return ValueSource.class;
        } else if (EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION.equals(inField)) {

            return ValueSource.class;
        } else if (EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION.equals(inField)) {

            return ValueSource.class;
        } else if (EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION.equals(inField)) {

            return ValueSource.class;
        }  else if (ArgoField.CHE_LAST_KNOWN_LOC_POS.equals(inField) ||
                    ArgoField.CHE_STATUS_ENUM.equals(inField)) {

            return ValueSource.class;
        } else if (EciBizMetafield.ECI_ABORT_TYPE.equals(inField)) {

            return WaAbortTypeEnum.class;
        } else {

            return findClassForField(inField);
        }
    }

    /**
     * Reads the position string stored in inValue under the given field and wraps it in an adapter
     * bound to the current user context; the field id passed must match the key the string was
     * stored under.
     */
    @NotNull
    private IEciPositionAdapter getYCEciPositionAdapter (@NotNull ValueObject inValue, MetafieldId inEciBizMetafield) {

        String eciPos = (String) inValue.getFieldValue(inEciBizMetafield);
        return new YCEciPositionAdapter(getUserContext(), eciPos);
    }

    @NotNull
    private WaAbortTypeEnum convertYcAbortCodeToN4AbortType(@NotNull ValueSource inValueSource) {

        // The problem code is read from the ECI_ORDER_PROBLEM_CODE entry, not from the abort type
        // field. For example ABORT_05 yields ABORT_ON_WRONG_TRUCK, while a missing entry gives a
        // null code, a null lookup and so the ABORT_EXECUTION default.
        String problemCode = (String) inValueSource.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_CODE);
        WaAbortTypeEnum abortTypeEnum = YCN4MAP_ABORT_CODE.get(problemCode);

        if (abortTypeEnum == null) {
            log(Level.ERROR, "Could not convert " +  problemCode + " to N4 specific abort type, returning " +
                             WaAbortTypeEnum.ABORT_EXECUTION );
            abortTypeEnum = WaAbortTypeEnum.ABORT_EXECUTION;
        }
        return abortTypeEnum;
    }
}
