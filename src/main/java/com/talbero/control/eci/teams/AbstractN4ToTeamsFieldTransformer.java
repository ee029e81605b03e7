/*
 * Converts N4 field values into the string codes sent in Teams messages. innerTransform dispatches
 * on the metafield: enum-valued fields are looked up in static translation tables, and an unmapped
 * constant raises a BizFailure. Position and door direction fields receive the whole ValueSource
 * so they can read related fields. Positions are rendered by an N4EciPositionAdapter built from
 * whichever of gkey, length and CHE kind are present, and AGV moves to a vessel or QC stack are
 * redirected to a QC transfer point.
 */
package com.talbero.control.eci.teams;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.IN4PositionAdapter;
import com.talbero.control.esb.autodb.util.DoorDirectionCommon;
import com.talbero.control.esb.teams.util.DoorDirectionUtil;
import com.talbero.control.esb.teams.util.TeamsWorkInstructionUtil;
import com.talbero.external.control.eci.AbstractFieldTransformer;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transforms N4 field values into their Teams representations.
 */
public class AbstractN4ToTeamsFieldTransformer extends AbstractFieldTransformer {

    /**
     * Looks the move kind up in the table built in the static block, so VeslDisch gives DSCH and
     * ShiftOnBoard gives SHOB. A constant with no entry raises a BizFailure naming the enum key
     * instead of returning null.
     */
    @NotNull
    public static String convertN4WiMoveKindToTeams(@NotNull final WiMoveKindEnum inN4WiMoveKindEnum) {
        final String moveKind = N42TMAP_WIMOVEKIND.get(inN4WiMoveKindEnum);
        if (moveKind == null) {
            throw BizFailure.create(String.format("no corresponding value found for wiMoveKindEnum(%s)", inN4WiMoveKindEnum.getKey()));
        }
        return moveKind;
    }

    /**
     * Only DISCH and LOAD are mapped, to DSCH and LOAD, so any other work queue type fails with a
     * BizFailure.
     */
    @NotNull
    public static String convertN4WqTypeToTeams(@NotNull final WqTypeEnum inN4WqTypeEnum) {
        final String wqType = N42TMAP_QCWQMOVEKIND.get(inN4WqTypeEnum);
        if (wqType == null) {
            throw BizFailure.create(String.format("no corresponding value found for wqTypeEnum(%s)", inN4WqTypeEnum.getKey()));
        }
        return wqType;
    }

    /**
     * Derives the AGV destination first, then the order type from that destination, and feeds the
     * order type into the door direction lookup. The checked BizViolation is rethrown unchecked as
     * a BizFailure, so innerTransform needs no throws clause.
     */
    @NotNull
    public static String convertAgvDoorDirectionToTeams(@NotNull final ValueSource inSource) {
        try {
            final String agvDestination = TeamsWorkInstructionUtil.getAgvDestination(inSource);
            final String agvOrderType = TeamsWorkInstructionUtil.getAgvOrderType(inSource, agvDestination);
            return DoorDirectionUtil.getAgvDoorDirection(inSource, agvOrderType);
        } catch (final BizViolation inBizViolation) {
            throw BizFailure.wrap(inBizViolation);
        }
    }

    /**
     * Delegates directly, with no table lookup and no wrapping of failures.
     */
    @NotNull
    public static String convertAscDoorDirectionToTeams(@NotNull final ValueSource inSource) {
        return DoorDirectionUtil.getAscDoorDirection(inSource);
    }

    /**
     * Each mapped stage keeps its own name as the Teams value, and a stage missing from the table
     * fails with a BizFailure.
     */
    @NotNull
    public static String convertWiMoveStageToTeams(@NotNull final WiMoveStageEnum inN4WiMoveStageEnum) {
        final String wiMoveStage = N42TMAP_WIMOVESTAGE.get(inN4WiMoveStageEnum);
        if (wiMoveStage == null) {
            throw BizFailure.create(String.format("no corresponding value found for wiMoveStageEnum(%s)", inN4WiMoveStageEnum.getKey()));
        }
        return wiMoveStage;
    }

    /**
     * Only ARRIVED, WORKING, COMPLETE and DEPARTED are mapped, and other visit phases throw a
     * BizFailure.
     */
    @NotNull
    public static String convertCarrierVisitPhaseToTeams(@NotNull final CarrierVisitPhaseEnum inN4CarrierVisitPhaseEnum) {
        final String cvPhase = N42TMAP_BSVVPHASE.get(inN4CarrierVisitPhaseEnum);
        if (cvPhase == null) {
            throw BizFailure.create(String.format("no corresponding value for cvPhaseEnum(%s)", inN4CarrierVisitPhaseEnum.getKey()));
        }
        return cvPhase;
    }

    /**
     * Returns BARGE, DEEPSEA or FEEDER for those classifications, and any other classification
     * throws a BizFailure.
     */
    @Nullable
    public static String convertVesselClassificationToTeams(@NotNull final VesselClassificationEnum inN4VesselClassificationEnum) {
        final String vesselClassification = N42MAP_BSVCLASSIFICATION.get(inN4VesselClassificationEnum);
        if (vesselClassification == null) {
            throw BizFailure.create(String.format("no corresponding value for vesselClassificatin(%s)", inN4VesselClassificationEnum.getKey()));
        }
        return vesselClassification;
    }

    /**
     * The event sub type arrives as a numeric code. Only the two codes in the OCR status table are
     * mapped, and any other code throws a BizFailure.
     */
    @Nullable
    public static String convertEcEventSubTypeToTeams(@NotNull final Long inN4EcSubEventType) {
        final String ocrStatus = N42TMAP_OCRSTATUS.get(inN4EcSubEventType);
        if (ocrStatus == null) {
            throw BizFailure.create(String.format("no corresponding value for ocrStatus(%s)", inN4EcSubEventType));
        }
        return ocrStatus;
    }

    /**
     * The error message formats the enum itself rather than its key, unlike the other converters.
     */
    @NotNull
    public static String convertWiSuspendStateToTeams(@NotNull final WiSuspendStateEnum inN4SuspendStateEnum) {
        final String suspendState = N42TMAP_WISUSPENDSTATE.get(inN4SuspendStateEnum);
        if (suspendState == null) {
            throw BizFailure.create(String.format("no corresponding value for wiSuspendStateEnum(%s)", inN4SuspendStateEnum));
        }
        return suspendState;
    }
        
    /**
     * Compares the field with each supported metafield in turn, and the casts mirror
     * getRequiredInputClassForField: position and door direction fields arrive as a whole
     * ValueSource, while the others arrive as their enum or Long. An unrecognised field is logged
     * at ERROR and its value is returned unchanged instead of failing.
     */
    @Override
    @Nullable
    protected Object innerTransform(@NotNull final MetafieldId inField, @NotNull final Object inValue) {
        Object convertedValue = inValue;
        if (InventoryBizMetafield.WI_FROM_POS_SLOT.equals(inField)) {
            convertedValue = convertLocPositionToTeams((ValueSource) inValue, InventoryBizMetafield.WI_FROM_POS_SLOT);
        } else if (InventoryBizMetafield.WI_TO_POS_SLOT.equals(inField)) {
            convertedValue = convertLocPositionToTeams((ValueSource) inValue, InventoryBizMetafield.WI_TO_POS_SLOT);
        } else if (MovesField.WI_MOVE_KIND.equals(inField)) {
            convertedValue = convertN4WiMoveKindToTeams((WiMoveKindEnum) inValue);
        } else if (MovesField.WQ_TYPE.equals(inField)) {
            convertedValue = convertN4WqTypeToTeams((WqTypeEnum) inValue);
        } else if (MovesField.WI_DOOR_DIRECTION.equals(inField)) {
            convertedValue = convertAgvDoorDirectionToTeams((ValueSource) inValue);
        } else if (UnitField.UFV_DOOR_DIRECTION.equals(inField)) {
            convertedValue = convertAscDoorDirectionToTeams((ValueSource) inValue);
        } else if (EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION.equals(inField)) {
            // QC door direction has no local helper and is computed straight from the value
            // source.
            convertedValue = DoorDirectionCommon.getQcDoorDirection((ValueSource) inValue);
        } else if (MovesField.WI_MOVE_STAGE.equals(inField)) {
            convertedValue = convertWiMoveStageToTeams((WiMoveStageEnum) inValue);
        } else if (MovesField.WI_SUSPEND_STATE.equals(inField)) {
            convertedValue = convertWiSuspendStateToTeams((WiSuspendStateEnum)inValue);
        } else if (ArgoField.CV_VISIT_PHASE.equals(inField)) {
            convertedValue = convertCarrierVisitPhaseToTeams((CarrierVisitPhaseEnum) inValue);
        } else if (VesselField.VVD_CLASSIFICATION.equals(inField)) {
            convertedValue = convertVesselClassificationToTeams((VesselClassificationEnum) inValue);
        } else if (ArgoField.ECEVENT_SUB_TYPE.equals(inField)) {
            convertedValue = convertEcEventSubTypeToTeams((Long) inValue);
        } else {
            log(Level.ERROR, "Could not convert value for field [field=" + inField + " value=" + inValue + "]");
        }
        return convertedValue;
    }

    /**
     * Reads the position stored under the given from or to slot metafield and renders it through a
     * position adapter. If the slot holds no position, the ValueSource itself is returned
     * unchanged.
     */
    private Object convertLocPositionToTeams(ValueSource inValue, MetafieldId inLocationMetafield) {
        String convertedValue = null;
        LocPosition locPosition = (LocPosition) inValue.getFieldValue(inLocationMetafield);
        if (locPosition != null) {
            IN4PositionAdapter adapter = getPositionAdapter(inValue, locPosition);
            convertedValue = adapter.getPosition();
        }

        // for an AGV a vessel or QC stack position is replaced by the QC transfer point of the work queue's POW
        CheKindEnum cheKind = (CheKindEnum) inValue.getFieldValue(ArgoField.CHE_KIND_ENUM);
        // Applies only to AGV work that already resolved to a position. A position starting with
        // VESSEL or QCSTACK becomes QCTP. followed by the POW name, so POW Q1 gives QCTP.Q1, while
        // other positions pass through.
        if (cheKind != null && CheKindEnum.AGV.equals(cheKind) && convertedValue != null) {
            if (convertedValue.startsWith("VESSEL") || convertedValue.startsWith("QCSTACK")) {
                final String originalPosition = convertedValue;
                convertedValue = "QCTP." + inValue.getFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME);
                log(Level.DEBUG, String.format("substituting AGV job with QCTP(%s) since destination is VESSEL or QCSTACK(%s)", convertedValue, originalPosition));
            }
        }
        return convertedValue != null ? convertedValue : inValue;
    }

    /**
     * Picks the most specific adapter the source supports. The work instruction gkey wins whenever
     * it is present; otherwise the choice falls to equipment length plus CHE kind, then length
     * alone, then the bare position. A CHE kind without a length therefore falls through to the
     * bare position adapter.
     */
    private IN4PositionAdapter getPositionAdapter(ValueSource inSource, LocPosition inPosition) {
        // prefer the work instruction gkey when present
        Serializable wiGkey = (Serializable) inSource.getFieldValue(MovesField.WI_GKEY);
        if (wiGkey != null) {
            return new N4EciPositionAdapter(getUserContext(), inPosition, wiGkey);
        }
        EquipBasicLengthEnum length = (EquipBasicLengthEnum) inSource.getFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH);
        CheKindEnum cheKind = (CheKindEnum) inSource.getFieldValue(ArgoField.CHE_KIND_ENUM);
        if (length != null && cheKind != null) {
            return new N4EciPositionAdapter(getUserContext(), inPosition, length, cheKind);
        } else if (length != null) {
            return new N4EciPositionAdapter(getUserContext(), inPosition, length);
        }
        return new N4EciPositionAdapter(getUserContext(), inPosition);
    }

    /**
     * Each call wraps the shared static set in a new unmodifiable view, so callers cannot change
     * which fields the transformer claims.
     */
    @Nullable
    @Override
    public Set<MetafieldId> getSupportedFields() {
        return Collections.unmodifiableSet(SUPPORTED_FIELD_SET);
    }

    /**
     * These five fields need the whole ValueSource because their conversions read sibling fields;
     * every other field defers to findClassForField.
     */
    @Override
    protected Class getRequiredInputClassForField(@NotNull MetafieldId inField) {
        if (InventoryBizMetafield.WI_FROM_POS_SLOT.equals(inField)) {
            return ValueSource.class;
        }

        if (InventoryBizMetafield.WI_TO_POS_SLOT.equals(inField)) {
            return ValueSource.class;
        }

        if (MovesField.WI_DOOR_DIRECTION.equals(inField)) {
            return ValueSource.class;
        }

        if (UnitField.UFV_DOOR_DIRECTION.equals(inField)){
            return ValueSource.class;
        }

        if (EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION.equals(inField)) {
            return ValueSource.class;
        }

        return findClassForField(inField);
    }

    /**
     * Every field is declared to produce a String.
     */
    @Override
    protected Class getRequiredOutputClassForField(@NotNull MetafieldId inField) {
        return String.class;
    }

    /**
     * Must stay in step with the branches of innerTransform. A field listed here but not handled
     * there would be logged as unconvertible and passed through.
     */
    private static final Set<MetafieldId> SUPPORTED_FIELD_SET = new HashSet<MetafieldId>();

    static {
        SUPPORTED_FIELD_SET.add(InventoryBizMetafield.WI_FROM_POS_SLOT);
        SUPPORTED_FIELD_SET.add(InventoryBizMetafield.WI_TO_POS_SLOT);
        SUPPORTED_FIELD_SET.add(MovesField.WI_MOVE_KIND);
        SUPPORTED_FIELD_SET.add(MovesField.WQ_TYPE);
        SUPPORTED_FIELD_SET.add(MovesField.WI_DOOR_DIRECTION);
        SUPPORTED_FIELD_SET.add(UnitField.UFV_DOOR_DIRECTION);
        SUPPORTED_FIELD_SET.add(MovesField.WI_MOVE_STAGE);
        SUPPORTED_FIELD_SET.add(MovesField.WI_SUSPEND_STATE);
        SUPPORTED_FIELD_SET.add(ArgoField.CV_VISIT_PHASE);
        SUPPORTED_FIELD_SET.add(VesselField.VVD_CLASSIFICATION);
        SUPPORTED_FIELD_SET.add(ArgoField.ECEVENT_SUB_TYPE);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION);
    }    

    /**
     * Translation tables from N4 enums or codes to Teams strings. They are filled once in the
     * static block below and only read afterwards, and any key missing from a table makes the
     * matching convert method throw.
     */
    private static final Map<WiMoveKindEnum, String> N42TMAP_WIMOVEKIND;
    private static final Map<WiMoveStageEnum, String> N42TMAP_WIMOVESTAGE;
    private static final Map<WqTypeEnum, String> N42TMAP_QCWQMOVEKIND;
    private static final Map<CarrierVisitPhaseEnum, String> N42TMAP_BSVVPHASE;
    private static final Map<VesselClassificationEnum, String> N42MAP_BSVCLASSIFICATION;
    private static final Map<WiSuspendStateEnum, String> N42TMAP_WISUSPENDSTATE;
    private static final Map<Long, String> N42TMAP_OCRSTATUS;

    static {
        // The same Teams code can appear in several tables: DSCH and LOAD serve both move kinds
        // and work queue types, and COMPLETE serves both move stage and visit phase.
        N42TMAP_WIMOVEKIND = new HashMap<WiMoveKindEnum, String>();
        N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.Receival, "RECV");
        N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.Delivery, "DLVR");
        N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.VeslDisch, "DSCH");
        N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.VeslLoad, "LOAD");
        N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.RailDisch, "RDSC");
        N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.RailLoad, "RLOD");
        N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.ShiftOnBoard, "SHOB");
        N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.YardMove, "YARD");
        N42TMAP_WIMOVESTAGE = new HashMap<WiMoveStageEnum, String>();
        N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.NONE, "NONE");
        N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.CARRY_READY, "CARRY_READY");
        N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.CARRY_UNDERWAY, "CARRY_UNDERWAY");
        N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.CARRY_COMPLETE, "CARRY_COMPLETE");
        N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.COMPLETE, "COMPLETE");
        N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.FETCH_UNDERWAY, "FETCH_UNDERWAY");
        N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.PLANNED, "PLANNED");
        N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.PUT_COMPLETE, "PUT_COMPLETE");
        N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.PUT_UNDERWAY, "PUT_UNDERWAY");
        N42TMAP_QCWQMOVEKIND = new HashMap<WqTypeEnum, String>();
        N42TMAP_QCWQMOVEKIND.put(WqTypeEnum.DISCH, "DSCH");
        N42TMAP_QCWQMOVEKIND.put(WqTypeEnum.LOAD, "LOAD");
        N42TMAP_BSVVPHASE = new HashMap<CarrierVisitPhaseEnum, String>();
        N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.ARRIVED, "ARRIVED");
        N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.WORKING, "WORKING");
        N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.COMPLETE, "COMPLETE");
        N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.DEPARTED, "DEPARTED");
        N42MAP_BSVCLASSIFICATION = new HashMap<VesselClassificationEnum, String>();
        N42MAP_BSVCLASSIFICATION.put(VesselClassificationEnum.BARGE, "BARGE");
        N42MAP_BSVCLASSIFICATION.put(VesselClassificationEnum.DEEPSEA, "DEEPSEA");
        N42MAP_BSVCLASSIFICATION.put(VesselClassificationEnum.FEEDER, "FEEDER");
        N42TMAP_WISUSPENDSTATE = new HashMap<WiSuspendStateEnum, String>();
        N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.NONE, "NONE");
        // Five suspend states collapse onto three Teams values. BYPASS and SYSTEM_BYPASS both
        // become BYPASSED, and CANCEL_REQUEST is reported as NONE, so this table cannot be
        // inverted.
        N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.BYPASS, "BYPASSED");
        N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.SYSTEM_BYPASS, "BYPASSED");
        N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.SUSPEND, "SUSPENDED");
        N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.CANCEL_REQUEST, "NONE");
        N42TMAP_OCRSTATUS = new HashMap<Long, String>();
        N42TMAP_OCRSTATUS.put(46L, "IMAGE_CAPTURED");
        N42TMAP_OCRSTATUS.put(45L, "UNIT_IDENTIFIED");
    }
    
}
