/*
 * Translates N4 field values (move kinds, queue types, phases, suspend states, event codes,
 * spreader data, positions and work-instruction keys) into the strings and value objects that
 * AutoDB expects. The static initializer fills lookup tables once, and the per-field converters
 * read them. innerTransform picks a converter by metafield and casts the input to the type that
 * getRequiredInputClassForField declares, so the two must stay in step. Position fields go through
 * convertLocPositionToAutoDb and getPositionAdapter, which choose an on-CHE or physical adapter.
 * QC positions without a LocPosition are built component by component. Several converters load a
 * WorkInstruction by gkey through HibernateApi.
 */
package com.talbero.control.eci.autodb;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.api.IN4EciPositionAdapterDelegate;
import com.talbero.control.eci.api.IN4PositionAdapter;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.esb.autodb.util.DoorDirectionCommon;
import com.talbero.control.esb.autodb.util.DoorDirectionUtil;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.external.control.eci.AbstractFieldTransformer;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes itself as the delegate to each N4EciPositionAdapter it creates in getPositionAdapter, so
 * its getTransferZonePositionPrefix is the one that adapter receives.
 */
public class AbstractN4ToAutoDbFieldTransformer extends AbstractFieldTransformer implements IN4EciPositionAdapterDelegate {

  /**
   * The fields this transformer claims, filled once in the static block and exposed read-only by
   * getSupportedFields. A field added here also needs a branch in innerTransform, or it is logged
   * as an error and passed through unchanged. If it takes a whole ValueSource, it also needs an
   * entry in getRequiredInputClassForField.
   */
  private static final Set<MetafieldId> SUPPORTED_FIELD_SET = new HashSet<MetafieldId>(16);

  /**
   * Language translation maps.
   */
  private static final Map<WiMoveKindEnum, String> N42TMAP_WIMOVEKIND; // maps N4 WiMoveKindEnum to AutoDB wi.MOVE_KIND

  private static final Map<WiMoveStageEnum, String> N42TMAP_WIMOVESTAGE; // maps N4 WiMoveStageEnum to AutoDB wi.WI_MOVE_STAGE_ID

  private static final Map<WqTypeEnum, String> N42TMAP_QCWQMOVEKIND;   // maps N4 WqTypeEnum to AutoDB qcwq.MOVE_KIND

  private static final Map<CarrierVisitPhaseEnum, String> N42TMAP_BSVVPHASE; // maps N4 vvs.VV_PHASE to AutoDB bsv.VV_PHASE

  private static final Map<WiSuspendStateEnum, String> N42TMAP_WISUSPENDSTATE; // maps N4 wi.wiSuspendStateEnum to AutoDB wi.WI_SUSPEND_STATE

  private static final Map<Long, String> N42TMAP_OCRSTATUS; // maps N4 EC event type to AutoDB OCR status

  /**
   * Maps vessel classification to the AutoDB classification string. Only three classifications are
   * entered, and any other one makes convertVesselClassificationToAutoDb throw.
   */
  private static final Map<VesselClassificationEnum, String> N42MAP_BSVCLASSIFICATION;

  /**
   * Maps for physical spreader positions
   */
  private static final Map<SpreaderOrientation.SpreaderPositionEnum, String> N42TMAP_SPREADER_POS_IDENTIFIER;
  /**
   * Besides the single-position converters, this table and the spreader table are read directly by
   * the QC trolley and stack builders, both for position components and for the lift mode.
   */
  private static final Map<SpreaderOrientation.HoistPositionEnum, String> N42TMAP_HOIST_POS_IDENTIFIER;

  /**
   * Maps the slot on the carriage to the position on the AGV
   */
  private static final Map<String, String> N42TMAP_SLOTONCARRIAGE;


  /**
   * Looks the kind up in the static table and throws a BizFailure instead of returning null when
   * no entry exists, so callers either get a code or an exception. For example, YardShift and
   * YardMove both yield "YARD", so the AutoDB side cannot tell them apart.
   */
  @NotNull
  public String convertN4WiMoveKindToAutoDb(@NotNull WiMoveKindEnum inN4WiMoveKindEnum) {
    String moveKind = N42TMAP_WIMOVEKIND.get(inN4WiMoveKindEnum);
    if (moveKind == null) {
      throw BizFailure.create(String.format("no corresponding value found for wiMoveKindEnum(%s)",
                                            inN4WiMoveKindEnum.getKey()));
    }

    return (moveKind);
  }

  /**
   * Only DISCH and LOAD have entries, giving "DSCH" and "LOAD". Any other queue type throws a
   * BizFailure naming the enum key.
   */
  @NotNull
  public String convertN4WqTypeToAutoDb(@NotNull WqTypeEnum inN4WqTypeEnum) {
    String wqType = N42TMAP_QCWQMOVEKIND.get(inN4WqTypeEnum);
    if (wqType == null) {
      throw BizFailure.create(String.format("no corresponding value found for wqTypeEnum(%s)",
                                            inN4WqTypeEnum.getKey()));
    }
    return (wqType);
  }

  /**
   * Runs three steps in order, because each step needs the result of the one before: the AGV
   * destination is computed first, the order type is derived from the source plus that
   * destination, and the door direction is derived from the order type. A checked BizViolation
   * from any step is rethrown as an unchecked BizFailure, so innerTransform needs no throws
   * clause.
   */
  @NotNull
  public String convertAgvDoorDirectionToAutoDb(@NotNull ValueSource inSource) {
    try {
      String agvDestination = AutoDbWorkInstructionUtil.getAgvDestination(inSource);
      String agvOrderType = AutoDbWorkInstructionUtil.getAgvOrderType(inSource, agvDestination);
      return DoorDirectionUtil.getAgvDoorDirection(inSource, agvOrderType);
    } catch (BizViolation inBizViolation) {
      throw BizFailure.wrap(inBizViolation);
    }
  }

  /**
   * Unlike the AGV case, the ASC door direction needs no destination or order type and is read
   * straight from the source.
   */
  @NotNull
  public String convertAscDoorDirectionToAutoDb(@NotNull ValueSource inSource) {
    return DoorDirectionUtil.getAscDoorDirection(inSource);
  }

  /**
   * Every entered stage maps to a string equal to its constant name. A stage without an entry
   * still throws rather than falling back to its name.
   */
  @NotNull
  public String convertWiMoveStageToAutoDb(@NotNull WiMoveStageEnum inN4WiMoveStageEnum) {
    String wiMoveStage = N42TMAP_WIMOVESTAGE.get(inN4WiMoveStageEnum);
    if (wiMoveStage == null) {
      throw BizFailure.create(String.format("no corresponding value found for wiMoveStageEnum(%s)",
                                            inN4WiMoveStageEnum.getKey()));
    }
    return (wiMoveStage);
  }

  /**
   * Several N4 phases collapse onto one AutoDB phase. CANCELED and INBOUND are both reported as
   * "DEPARTED", the same as DEPARTED itself. Phases without an entry throw.
   */
  @NotNull
  public String convertCarrierVisitPhaseToAutoDb(@NotNull CarrierVisitPhaseEnum inN4CarrierVisitPhaseEnum) {
    String cvPhase = N42TMAP_BSVVPHASE.get(inN4CarrierVisitPhaseEnum);
    if (cvPhase == null) {
      throw BizFailure.create(String.format("no corresponding value for cvPhaseEnum(%s)",
                                            inN4CarrierVisitPhaseEnum.getKey()));
    }
    return (cvPhase);
  }

  /**
   * Returns only when the classification has an entry; otherwise a BizFailure is thrown, so in
   * practice a value, not null, reaches the caller.
   */
  @Nullable
  public String convertVesselClassificationToAutoDb(@NotNull VesselClassificationEnum inN4VesselClassificationEnum) {
    String vesselClassification = N42MAP_BSVCLASSIFICATION.get(inN4VesselClassificationEnum);
    if (vesselClassification == null) {
      throw BizFailure.create(String.format("no corresponding value for vesselClassificatin(%s)",
                                            inN4VesselClassificationEnum.getKey()));
    }
    return (vesselClassification);
  }

  /**
   * The key must be a Long. A boxed Integer with the same number would not equal any Long key and
   * would throw. Only the two codes entered in the static block are accepted.
   */
  @Nullable
  public String convertEcEventTypeToAutoDb(@NotNull Long inN4EcEventType) {
    String ocrStatus = N42TMAP_OCRSTATUS.get(inN4EcEventType);
    if (ocrStatus == null) {
      throw BizFailure.create(String.format("no corresponding value for ocrStatus(%s)",
                                            inN4EcEventType));
    }
    return (ocrStatus);
  }

  /**
   * BYPASS and SYSTEM_BYPASS both become "BYPASSED", while CANCEL_REQUEST is reported as "NONE",
   * the same as NONE. Any other state throws.
   */
  @NotNull
  public String convertWiSuspendStateToAutoDb(@NotNull WiSuspendStateEnum inN4SuspendStateEnum) {
    String suspendState = N42TMAP_WISUSPENDSTATE.get(inN4SuspendStateEnum);
    if (suspendState == null) {
      throw BizFailure.create(String.format("no corresponding value for wiSuspendStateEnum(%s)",
                                            inN4SuspendStateEnum));
    }
    return (suspendState);
  }

  /**
   * Converts the spreader and hoist positions of the spreader orientation to their AutoDb values
   *
   * @param inValueSource
   * @return
   */
  public ValueSource convertSpreaderOrientationToAutoDb(@NotNull ValueSource inValueSource) {
    // Builds a fresh value object holding only the converted fields. A missing spreader or hoist
    // position in the source leaves that field absent instead of setting null.
    ValueObject vao = new ValueObject("");

    SpreaderOrientation.SpreaderPositionEnum spreaderPosEnum = (SpreaderOrientation.SpreaderPositionEnum) inValueSource.getFieldValue(EciBizMetafield.ECI_SPREADER_POSITION);
    // A present spreader position with no table entry makes convertSpreaderPosToAutoDb throw, so a
    // partly filled result is never returned in that case.
    if (spreaderPosEnum != null) {
      vao.setFieldValue(EciBizMetafield.ECI_SPREADER_POSITION, convertSpreaderPosToAutoDb(spreaderPosEnum));
    }

    SpreaderOrientation.HoistPositionEnum hoistPositionEnum = (SpreaderOrientation.HoistPositionEnum) inValueSource.getFieldValue(EciBizMetafield.ECI_HOIST_POSITION);
    if (hoistPositionEnum != null) {
      vao.setFieldValue(EciBizMetafield.ECI_HOIST_POSITION, convertHoistPosToAutoDb(hoistPositionEnum));
    }

    return vao;

  }

  /**
   * Converts N4 spreader position into corresponding AutoDB Spreader position.
   *
   * @param inSpreaderPosEnum
   * @return
   */
  @NotNull
  public String convertSpreaderPosToAutoDb(@NotNull SpreaderOrientation.SpreaderPositionEnum inSpreaderPosEnum) {
    // Single EnumMap lookup. For example, CENTER gives "C" and HIGHBOLLARD gives "H". An enum
    // constant not entered in the static block throws.
    String spreaderPos = N42TMAP_SPREADER_POS_IDENTIFIER.get(inSpreaderPosEnum);
    if (spreaderPos == null) {
      throw BizFailure.create(String.format("no corresponding value found for spreaderPos(%s)", inSpreaderPosEnum));
    }
    return spreaderPos;
  }

  /**
   * Converts N4 Hoist position into corresponding AutoDB Hoist position.
   *
   * @param inHoistPosEnum
   * @return
   */
  @NotNull
  public String convertHoistPosToAutoDb(@NotNull SpreaderOrientation.HoistPositionEnum inHoistPosEnum) {
    // Same pattern as the spreader lookup. For example, WATERSIDE gives "WS" and LANDSIDE gives
    // "LS".
    String hoistPos = N42TMAP_HOIST_POS_IDENTIFIER.get(inHoistPosEnum);
    if (hoistPos == null) {
      throw BizFailure.create(String.format("no corresponding value found for hoistPos(%s)", inHoistPosEnum));
    }
    return hoistPos;
  }

  /**
   * This transformer supplies no transfer-zone prefix for any position.
   */
  @Override
  @Nullable
  public String getTransferZonePositionPrefix(@NotNull LocPosition inLocPosition) {
    return null;
  }

  static {
    // The static block runs once when the class initializes, so every table is complete before any
    // converter is called. The tables are never changed afterwards.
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
    SUPPORTED_FIELD_SET.add(ArgoField.ECEVENT_TYPE);
    SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION);
    SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_QC_SPREADER_ORIENTATION);
    SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_POSITION_TO_ECS_POSITION);
    SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ASC_POS_ON_TRUCK);
    SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_UNIT_QC_LOC_TYPE);
    SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_UNIT_NEXT_LOC_TYPE);
    SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_TYPE);
    SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_ID);
    SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_POS_ON_AGV);

    // Nine entries but only eight distinct codes, because YardMove and YardShift share "YARD". A
    // reverse lookup from code to kind would therefore be ambiguous.
    N42TMAP_WIMOVEKIND = new HashMap<WiMoveKindEnum, String>(16);  // Currently 9 fields
    N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.Receival, "RECV");
    N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.Delivery, "DLVR");
    N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.VeslDisch, "DSCH");
    N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.VeslLoad, "LOAD");
    N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.RailDisch, "RDSC");
    N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.RailLoad, "RLOD");
    N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.ShiftOnBoard, "SHOB");
    N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.YardMove, "YARD");
    N42TMAP_WIMOVEKIND.put(WiMoveKindEnum.YardShift, "YARD");

    N42TMAP_WIMOVESTAGE = new HashMap<WiMoveStageEnum, String>(16);
    N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.NONE, "NONE");
    N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.CARRY_READY, "CARRY_READY");
    N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.CARRY_UNDERWAY, "CARRY_UNDERWAY");
    N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.CARRY_COMPLETE, "CARRY_COMPLETE");
    N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.COMPLETE, "COMPLETE");
    N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.FETCH_UNDERWAY, "FETCH_UNDERWAY");
    N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.PLANNED, "PLANNED");
    N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.PUT_COMPLETE, "PUT_COMPLETE");
    N42TMAP_WIMOVESTAGE.put(WiMoveStageEnum.PUT_UNDERWAY, "PUT_UNDERWAY");

    N42TMAP_QCWQMOVEKIND = new HashMap<WqTypeEnum, String>(2);
    N42TMAP_QCWQMOVEKIND.put(WqTypeEnum.DISCH, "DSCH");
    N42TMAP_QCWQMOVEKIND.put(WqTypeEnum.LOAD, "LOAD");


    N42TMAP_BSVVPHASE = new HashMap<CarrierVisitPhaseEnum, String>(4);
    N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.ARRIVED, "ARRIVED");
    N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.WORKING, "WORKING");
    N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.COMPLETE, "COMPLETE");
    N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.DEPARTED, "DEPARTED");
    // CANCELED and INBOUND deliberately share the DEPARTED code with DEPARTED, so AutoDB sees
    // three N4 phases as one.
    N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.CANCELED, "DEPARTED");
    N42TMAP_BSVVPHASE.put(CarrierVisitPhaseEnum.INBOUND, "DEPARTED");

    N42MAP_BSVCLASSIFICATION = new HashMap<VesselClassificationEnum, String>(4);
    N42MAP_BSVCLASSIFICATION.put(VesselClassificationEnum.BARGE, "BARGE");
    N42MAP_BSVCLASSIFICATION.put(VesselClassificationEnum.DEEPSEA, "DEEPSEA");
    N42MAP_BSVCLASSIFICATION.put(VesselClassificationEnum.FEEDER, "FEEDER");

    N42TMAP_WISUSPENDSTATE = new HashMap<WiSuspendStateEnum, String>(8);
    N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.NONE, "NONE");
    N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.BYPASS, "BYPASSED");
    // Two N4 states fold into "BYPASSED", and CANCEL_REQUEST on the next lines folds into "NONE".
    N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.SYSTEM_BYPASS, "BYPASSED");
    N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.SUSPEND, "SUSPENDED");
    N42TMAP_WISUSPENDSTATE.put(WiSuspendStateEnum.CANCEL_REQUEST, "NONE");

    // Keys are Long event-type codes. The lookup in convertEcEventTypeToAutoDb matches them only
    // against values boxed as Long.
    N42TMAP_OCRSTATUS = new HashMap<Long, String>(2);  // Currently 2 fields
    N42TMAP_OCRSTATUS.put(46L, "IMAGE_CAPTURED");
    N42TMAP_OCRSTATUS.put(45L, "UNIT_IDENTIFIED");

    // Spreader and hoist tables are EnumMaps keyed by their enum class, so lookups index by
    // ordinal and a null key is never stored.
    N42TMAP_SPREADER_POS_IDENTIFIER = new EnumMap<SpreaderOrientation.SpreaderPositionEnum, String>(SpreaderOrientation.SpreaderPositionEnum.class);
    N42TMAP_SPREADER_POS_IDENTIFIER.put(SpreaderOrientation.SpreaderPositionEnum.CENTER, "C");
    N42TMAP_SPREADER_POS_IDENTIFIER.put(SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD, "H");
    N42TMAP_SPREADER_POS_IDENTIFIER.put(SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD, "L");

    N42TMAP_HOIST_POS_IDENTIFIER = new EnumMap<SpreaderOrientation.HoistPositionEnum, String>(SpreaderOrientation.HoistPositionEnum.class);
    N42TMAP_HOIST_POS_IDENTIFIER.put(SpreaderOrientation.HoistPositionEnum.CENTER, "C");
    N42TMAP_HOIST_POS_IDENTIFIER.put(SpreaderOrientation.HoistPositionEnum.WATERSIDE, "WS");
    N42TMAP_HOIST_POS_IDENTIFIER.put(SpreaderOrientation.HoistPositionEnum.LANDSIDE, "LS");

    // Keys are slot numbers held as strings, "0" to "3". convertAgvOrderPositionOnAgv returns "U"
    // for any key that is not present, so slot "0" and an unknown or missing slot give the same
    // result.
    N42TMAP_SLOTONCARRIAGE = new HashMap<String, String>();
    N42TMAP_SLOTONCARRIAGE.put("0", "U");
    N42TMAP_SLOTONCARRIAGE.put("1", "F");
    N42TMAP_SLOTONCARRIAGE.put("2", "C");
    N42TMAP_SLOTONCARRIAGE.put("3", "R");
  }

  /**
   * Returns a read-only view of the shared static set, so a caller cannot add or remove supported
   * fields.
   */
  @SuppressWarnings("unchecked")
  @Override
  @Nullable
  public Set<MetafieldId> getSupportedFields() {
    return Collections.unmodifiableSet(SUPPORTED_FIELD_SET);
  }

  /**
   * The first matching branch wins. Each branch casts inValue to the class that
   * getRequiredInputClassForField gives for that field, and a mismatch between the two methods
   * would surface as a ClassCastException here. A field with no branch is logged at ERROR and its
   * value is returned as received.
   */
  @Nullable
  @Override
  protected Object innerTransform(@NotNull MetafieldId inField, @NotNull Object inValue) {
    Object convertedValue = inValue;
    if (InventoryBizMetafield.WI_FROM_POS_SLOT.equals(inField)) {
      Object result = convertLocPositionToAutoDb((ValueSource) inValue, InventoryBizMetafield.WI_FROM_POS_SLOT);
      // convertLocPositionToAutoDb returns the input ValueSource when it cannot convert. The
      // instanceof check turns that fallback into null, so a ValueSource never ends up in a
      // String-typed field.
      convertedValue = (result instanceof String) ? (String) result : null;
    } else if (InventoryBizMetafield.WI_TO_POS_SLOT.equals(inField)) {
      Object result = convertLocPositionToAutoDb((ValueSource) inValue, InventoryBizMetafield.WI_TO_POS_SLOT);
      convertedValue = (result instanceof String) ? (String) result : null;
    } else if (MovesField.WI_MOVE_KIND.equals(inField)) {
      convertedValue = convertN4WiMoveKindToAutoDb((WiMoveKindEnum) inValue);
    } else if (MovesField.WQ_TYPE.equals(inField)) {
      convertedValue = convertN4WqTypeToAutoDb((WqTypeEnum) inValue);
    } else if (MovesField.WI_DOOR_DIRECTION.equals(inField)) {
      convertedValue = convertAgvDoorDirectionToAutoDb((ValueSource) inValue);
    } else if (UnitField.UFV_DOOR_DIRECTION.equals(inField)) {
      convertedValue = convertAscDoorDirectionToAutoDb((ValueSource) inValue);
    } else if (EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION.equals(inField)) {
      // The QC door direction needs no table or exception wrapping and comes straight from
      // DoorDirectionCommon.
      convertedValue = DoorDirectionCommon.getQcDoorDirection((ValueSource) inValue);
    } else if (MovesField.WI_MOVE_STAGE.equals(inField)) {
      convertedValue = convertWiMoveStageToAutoDb((WiMoveStageEnum) inValue);
    } else if (MovesField.WI_SUSPEND_STATE.equals(inField)) {
      convertedValue = convertWiSuspendStateToAutoDb((WiSuspendStateEnum) inValue);
    } else if (ArgoField.CV_VISIT_PHASE.equals(inField)) {
      convertedValue = convertCarrierVisitPhaseToAutoDb((CarrierVisitPhaseEnum) inValue);
    } else if (VesselField.VVD_CLASSIFICATION.equals(inField)) {
      convertedValue = convertVesselClassificationToAutoDb((VesselClassificationEnum) inValue);
    } else if (ArgoField.ECEVENT_TYPE.equals(inField)) {
      convertedValue = convertEcEventTypeToAutoDb((Long) inValue);
    } else if (EciBizMetafield.ECI_QC_SPREADER_ORIENTATION.equals(inField)) {
      convertedValue = convertSpreaderOrientationToAutoDb((ValueSource) inValue);
    } else if (EciBizMetafield.ECI_POSITION_TO_ECS_POSITION.equals(inField)) {
      // The ECI position is read from ECI_LOC_POSITION, not from the work-instruction from or to
      // slot used by the position branches above.
      convertedValue = convertEciPositionToEcsPosition((ValueSource) inValue, EciBizMetafield.ECI_LOC_POSITION);
    } else if (EciBizMetafield.ECI_UNIT_QC_LOC_TYPE.equals(inField)) {
      convertedValue = convertContainerQcLocType((Serializable) inValue);
    } else if (EciBizMetafield.ECI_UNIT_NEXT_LOC_TYPE.equals(inField)) {
      // The value is a work-instruction gkey, which convertLocationTypeToAutoDb uses to load the
      // WI.
      convertedValue = convertLocationTypeToAutoDb((Long) inValue);
    } else if (EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_TYPE.equals(inField)) {
      convertedValue = convertAscOrderPeerVehicleType((ValueSource) inValue);
    }
    else if (EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_ID.equals(inField)) {
      convertedValue = convertAscOrderPeerVehicleId((ValueSource) inValue);
    } else if (EciBizMetafield.ECI_POS_ON_AGV.equals(inField)) {
      convertedValue = convertAgvOrderPositionOnAgv((ValueSource) inValue);
    } else {
      log(Level.ERROR, "Could not convert value for field [field=" + inField + " value=" + inValue + "]");
    }
    return convertedValue;
  }

  /**
   * Returns the type of the peer vehicle for the ASC order's work instruction and transfer direction.
   *
   * @param inValueSource
   * @return
   */
  protected short convertAscOrderPeerVehicleType(@NotNull ValueSource inValueSource) {
    // Each of the three inputs is required. Guava's checkNotNull throws a NullPointerException
    // with the formatted message when the gkey is absent, when no WorkInstruction exists for it,
    // or when the transfer-out flag is absent. The short result is what
    // getRequiredOutputClassForField declares as Short for this field.
    Serializable ascWiGkey = (Serializable) Preconditions.checkNotNull(inValueSource.getFieldValue(MovesField.WI_GKEY), "missing field(%s)", MovesField.WI_GKEY);

    WorkInstruction ascWorkInstruction = (WorkInstruction) Preconditions.checkNotNull(HibernateApi.getInstance().get(WorkInstruction.class, ascWiGkey), "can't find WI(%s)", ascWiGkey);

    // Unboxing to a primitive boolean is only reached after checkNotNull has rejected null, so it
    // cannot fail with a bare NullPointerException.
    boolean transferOutFlag = (Boolean) Preconditions.checkNotNull(inValueSource.getFieldValue(EciBizMetafield.ECI_ASC_ORDER_TRANSFER_OUT_FLAG), "missing field(%s)", EciBizMetafield.ECI_ASC_ORDER_TRANSFER_OUT_FLAG);

    return AutoDbWorkInstructionUtil.getAscPeerVehicleTypeForWiAndTransferDirection(ascWorkInstruction, transferOutFlag);
  }

  /**
   * Returns the id of the peer vehicle for the ASC order's work instruction and transfer direction.
   *
   * @param inValueSource
   * @return
   */
  protected String convertAscOrderPeerVehicleId(@NotNull ValueSource inValueSource) {

    // Uses the same inputs and checks as convertAscOrderPeerVehicleType and differs only in the
    // final util call, which returns the peer vehicle id rather than its type.
    Serializable ascWiGkey = (Serializable) Preconditions.checkNotNull(inValueSource.getFieldValue(MovesField.WI_GKEY), "missing field(%s)", MovesField.WI_GKEY);

    WorkInstruction ascWorkInstruction = (WorkInstruction) Preconditions.checkNotNull(HibernateApi.getInstance().get(WorkInstruction.class, ascWiGkey), "can't find WI(%s)", ascWiGkey);

    boolean transferOutFlag = (Boolean) Preconditions.checkNotNull(inValueSource.getFieldValue(EciBizMetafield.ECI_ASC_ORDER_TRANSFER_OUT_FLAG), "missing field(%s)", EciBizMetafield.ECI_ASC_ORDER_TRANSFER_OUT_FLAG);

    return AutoDbWorkInstructionUtil.getAscPeerVehicleIdForWiAndTransferDirection(ascWorkInstruction, transferOutFlag);
  }

  /**
   * returns the positon of the agv on its carriage.
   * Either front, rear or center
   *
   * @param inValue
   * @return
   */
  public Object convertAgvOrderPositionOnAgv(@NotNull ValueSource inValue) {
    // Reads the slot on the carriage as a string and maps it through the slot table. For example,
    // "2" gives "C" and "3" gives "R".
    String slotPosOnCarriage = (String) inValue.getFieldValue(ControlField.POS_SLOT_ON_CARRIAGE);

    if (N42TMAP_SLOTONCARRIAGE.containsKey(slotPosOnCarriage)) {
      String posOnAgv = N42TMAP_SLOTONCARRIAGE.get(slotPosOnCarriage);
      log(Level.DEBUG, String.format("calculated the slot position on the carriage (%s)" +
          " using slot position on carriage of WI/UFV(%s)", posOnAgv, slotPosOnCarriage));
      return posOnAgv;
    }
    log(Level.DEBUG, String.format("cannot determine the slot position on carriage" +
        " using values (%s)", inValue));
    // Fallback when the slot is absent or not one of "0" to "3". It returns the same code as slot
    // "0", so a caller cannot distinguish the two.
    return "U";
  }

  /*
 * Converts the ECI position to the AutoDb position equivalent.
 */
  @Nullable
  protected ValueSource convertEciPositionToEcsPosition(
      @NotNull ValueSource inValue,
      @NotNull MetafieldId inEciLocPosition) {
    // Takes one of two paths. With a LocPosition present, it converts it like the WI slot fields.
    // Without one, it rebuilds the AutoDB position from the QC name, trolley, hoist and spreader
    // fields in the value source.
    EciPosType eciPosType = (EciPosType) inValue.getFieldValue(EciBizMetafield.ECI_POS_TYPE);

    LocPosition locPosition = (LocPosition) inValue.getFieldValue(inEciLocPosition);

    if (locPosition == null) {
            /*
                    When locPosition is null, the derived position cannot directly use locPosition to determine which autodb position context to use.
                    In such cases, it's required to use the stored eciPosType and its associated properties to deduces the AutoDb equivalent position.
             */
      if (EciPosType.QCSTACK == eciPosType) {
        // QCSTACK goes to the stack builder. Every other type, including a null type, goes to the
        // trolley builder, which logs and returns null when the type is null.
        return getEcsStackPositionFromEciQcPositionVao(inValue);
      } else {
        return getEcsTrolleyPositionFromEciQcPositionVao(inValue);
      }
    }
    Object result = convertLocPositionToAutoDb(inValue, inEciLocPosition);
    ValueObject vao = new ValueObject("");
    // A non-String result means conversion failed and the input came back. The caller then gets an
    // empty value object with no ECS position instead of null.
    if (!(result instanceof String)) {
      return vao;
    }
    String autodbPosition = (String) result;
    vao.setFieldValue(EciBizMetafield.ECI_ECS_POSITION, autodbPosition);
    // For a QC platform position, the AutoDB position string just produced is parsed again by
    // AutoDbEciPositionAdapter to obtain the spreader orientation, which is returned next to the
    // position. This needs a thread user context; the assert guards that only when assertions are
    // enabled.
    if (EciPosType.QCPLATFORM == eciPosType) {
      UserContext threadUserContext = ContextHelper.getThreadUserContext();
      assert threadUserContext != null;
      IEciPositionAdapter autodbPositionAdapter = new AutoDbEciPositionAdapter(threadUserContext, autodbPosition);
      SpreaderOrientation spreaderOrientation = autodbPositionAdapter.getSpreaderOrientation();
      vao.setFieldValue(EciBizMetafield.ECI_QC_SPREADER_ORIENTATION, spreaderOrientation);
    }
    return vao;
  }


  /**
   * These ten fields receive the whole ValueSource so their converters can read several fields.
   * Every other field takes the class that findClassForField reports. The list must match the
   * casts in innerTransform.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  @Override
  protected Class<?> getRequiredInputClassForField(@NotNull MetafieldId inField) {
    if (InventoryBizMetafield.WI_FROM_POS_SLOT.equals(inField)) {
      return ValueSource.class;
    }
    if (InventoryBizMetafield.WI_TO_POS_SLOT.equals(inField)) {
      return ValueSource.class;
    }
    if (MovesField.WI_DOOR_DIRECTION.equals(inField)) {
      return ValueSource.class;
    }
    if (UnitField.UFV_DOOR_DIRECTION.equals(inField)) {
      return ValueSource.class;
    }
    if (EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION.equals(inField)) {
      return ValueSource.class;
    }
    if (EciBizMetafield.ECI_POSITION_TO_ECS_POSITION.equals(inField)) {
      return ValueSource.class;
    }
    if (EciBizMetafield.ECI_ASC_POS_ON_TRUCK.equals(inField)) {
      return ValueSource.class;
    }
    if (EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_TYPE.equals(inField)) {
      return ValueSource.class;
    }

    if (EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_ID.equals(inField)) {
      return ValueSource.class;
    }
    if (EciBizMetafield.ECI_POS_ON_AGV.equals(inField)) {
      return ValueSource.class;
    }

    return findClassForField(inField);
  }

  /**
   * The spreader-orientation and ECS-position fields return value objects, the ASC
   * position-on-truck and peer-vehicle-type fields return Short, and every other supported field
   * returns String.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  @Override
  protected Class<?> getRequiredOutputClassForField(@NotNull MetafieldId inField) {
    if (EciBizMetafield.ECI_QC_SPREADER_ORIENTATION.equals(inField) || EciBizMetafield.ECI_POSITION_TO_ECS_POSITION.equals(inField)) {
      return ValueSource.class;
    }
    if (EciBizMetafield.ECI_ASC_POS_ON_TRUCK.equals(inField)) {
      return Short.class;
    }
    if (EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_TYPE.equals(inField)) {
      return Short.class;
    }

    return String.class;
  }

  /**
   * Converts the Position for the specified location position metafield id.
   *
   * @param inValue
   * @return
   */
  @SuppressWarnings("unchecked")
  @NotNull
  private Object convertLocPositionToAutoDb(@NotNull ValueSource inValue, @NotNull MetafieldId inLocationMetafield) {
    // Returns either a converted String or the unchanged input ValueSource, which callers treat as
    // the failure marker. With no LocPosition in the source, convertedValue stays null, the AGV
    // substitution is skipped, and the input is returned.
    String convertedValue = null;

    LocPosition locPosition = (LocPosition) inValue.getFieldValue(inLocationMetafield);

    // handle normal successful cases
    if (locPosition != null) {
      IN4PositionAdapter adapter = getPositionAdapter(inValue, inLocationMetafield, locPosition);
      convertedValue = adapter.getPosition();
      // An adapter that flags the position as unsupported, or yields no string, is treated like a
      // missing conversion: it is logged and the input comes back.
      if (adapter.isUnsupportedPosition() || convertedValue == null) {
        log(Level.ERROR, String.format("can't convert locPosition(%s)", locPosition));
        return inValue;
      }
    }

    // For an AGV or autotruck, a converted position starting with VESSEL, QCSTACK or QCPLATFORM is
    // replaced by "QCTP." plus the work queue's shift point-of-work name. For example,
    // "QCSTACK.Q1.C" with point of work "P1" becomes "QCTP.P1". Other CHE kinds keep the converted
    // position.
    CheKindEnum cheKind = (CheKindEnum) inValue.getFieldValue(ArgoField.CHE_KIND_ENUM);

    // For AGVs, a destination on the vessel, QC stack or QC platform is substituted with the QCTP
    if (cheKind != null && Che.AGV_AUTOTRUCK_CHE_KINDS.contains(cheKind) && convertedValue != null &&
        (convertedValue.startsWith("VESSEL") ||
            convertedValue.startsWith("QCSTACK") ||
            convertedValue.startsWith("QCPLATFORM"))) {
      final String originalPosition = convertedValue;
      convertedValue = "QCTP." + inValue.getFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME);
      log(Level.DEBUG, String.format("substituting AGV job with QCTP(%s) since destination is VESSEL or QCSTACK(%s)",
          convertedValue, originalPosition));
    }

    return convertedValue != null ? convertedValue : inValue;
  }

  /**
   * Converts the next location for  specified location type metafield id.
   *
   * @param inWiGkey
   * @return The converted value. The location type
   */
  @Nullable
  private String convertLocationTypeToAutoDb(@NotNull Serializable inWiGkey) {
    // Loads the WI by gkey and returns null when the WI or its position is missing. Only vessel
    // load and vessel discharge moves produce a type, so every other move kind also yields null.
    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
    if (wi != null && wi.getWiPosition() != null) {
      String locType = null;

      WiMoveKindEnum wiMoveKinkEnum = wi.getWiMoveKind();
      LocPosition locPosition = wi.getWiPosition() ;
      // A vessel load whose WI position is on the vessel gives "VESSEL"; any other position is
      // treated as "APRON".
      if (WiMoveKindEnum.VeslLoad.equals(wiMoveKinkEnum)) {
        if (locPosition.isVesselPosition() ) {
          locType = "VESSEL";
        }
        else {
          locType = "APRON";
        }
      }
      if (WiMoveKindEnum.VeslDisch.equals(wiMoveKinkEnum))
      {
        // Order of the checks decides the result. An EQPC position is "AGV" before apron is
        // tested, apron comes next, then protected yard or associated transfer zones give "AGV",
        // and everything else is "TRUCK".
        if (locPosition.isEQPC()) {
          locType = "AGV";
        }
        else if (locPosition.isApron()) {
          locType = "APRON";
        }
        else if (locPosition.isProtectedYardPosition() || locPosition.isTransferZoneWithAssociations()) {
          locType = "AGV";
        }
        else {
          locType = "TRUCK";
        }
      }
      if (locType != null) {
        log(Level.DEBUG, "AbstractN4ToAutoDbFieldTransformer: Transform LocPos["+locPosition.toString()+"] of "+ wi.describeWi() +" to '"+locType+"'");
      }
      return locType;
    }
    return null;
  }


  /**
   * The ValueSource contains the necessary information required to convert to the position representation of the target system.
   *
   * @param inSource
   * @param inLocationMetafieldId
   * @param inPosition
   * @return position adapter
   */
  @NotNull
  private IN4PositionAdapter getPositionAdapter(@NotNull ValueSource inSource,
                                                @NotNull MetafieldId inLocationMetafieldId,
                                                @NotNull LocPosition inPosition) {
    // The on-CHE adapter is used only when shouldConvertToOnChePosition agrees. Otherwise the
    // physical adapter gets the position, the basic length, the CHE kind, the WI gkey and this
    // transformer as its delegate.
    boolean convertToOnChePosition = shouldConvertToOnChePosition(inLocationMetafieldId, inSource);
    if (convertToOnChePosition) {
      Serializable cheGkey = (Serializable) inSource.getFieldValue(ArgoField.CHE_GKEY);
      // shouldConvertToOnChePosition already returned false when the CHE gkey was missing, so it
      // is present here.
      assert cheGkey != null;
      return new N4EciPositionOnCheAdapter(getUserContext(), cheGkey, null, null);
    }
    // The unit's primary equipment basic length is preferred. ECI_EQ_BASIC_LENGTH is only
    // consulted when that is absent, and both may be null.
    EquipBasicLengthEnum basicLengthEnum = (EquipBasicLengthEnum) inSource.getFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH);
    if (basicLengthEnum == null) {
      basicLengthEnum = (EquipBasicLengthEnum) inSource.getFieldValue(EciBizMetafield.ECI_EQ_BASIC_LENGTH);
    }
    CheKindEnum cheKind = (CheKindEnum) inSource.getFieldValue(ArgoField.CHE_KIND_ENUM);
    Serializable wiGkey = (Serializable) inSource.getFieldValue(MovesField.WI_GKEY);
    return new N4EciPositionAdapter(getUserContext(), inPosition, basicLengthEnum, cheKind, wiGkey, this);
  }

  /**
   * The method determines whether the position to convert should appear as a position on the CHE or if it should be converted to a normal physical position
   *
   * @param inLocationMetafieldId
   * @param inValueSource
   * @return
   */
  protected boolean shouldConvertToOnChePosition(@NotNull MetafieldId inLocationMetafieldId,
                                                 @NotNull ValueSource inValueSource) {
    // For the CARRY_UNDERWAY move stage only the WI FROM position is converted to a position on the CHE
    if (!InventoryBizMetafield.WI_FROM_POS_SLOT.equals(inLocationMetafieldId)) {
      log(Level.DEBUG, "shouldConvertToOnChePosition: For carry underway moves, only from position will be converted to a che position");
      return false;
    }
    // Each missing input (CHE gkey, CHE kind, move stage) returns false. True only when all three
    // are present, the CHE is a yard crane, and the stage is CARRY_UNDERWAY. For example, a yard
    // crane carrying the container converts its from slot to an on-CHE position, while its to slot
    // always stays physical.
    Serializable cheGkey = (Serializable) inValueSource.getFieldValue(ArgoField.CHE_GKEY);
    if (cheGkey == null) {
      log(Level.DEBUG, "shouldConvertToOnChePosition: Che gkey is required to convert to a on che position");
      return false;
    }
    CheKindEnum cheKind = (CheKindEnum) inValueSource.getFieldValue(ArgoField.CHE_KIND_ENUM);
    if (cheKind == null) {
      log(Level.DEBUG, "shouldConvertToOnChePosition: cheKind not available, unable to determine if N4EciPositionOnCheAdapter should be used");
      return false;
    }
    WiMoveStageEnum wiMoveStageEnum = (WiMoveStageEnum) inValueSource.getFieldValue(MovesField.WI_MOVE_STAGE);
    if (wiMoveStageEnum == null) {
      log(Level.DEBUG, "shouldConvertToOnChePosition: WiMoveStageEnum not available, unable to determine if N4EciPositionOnCheAdapter should be used");
      return false;
    }
    return Che.isYardCrane(cheKind) && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiMoveStageEnum);
  }

  /**
   * Converts the given EciPosition VAO to the corresponding ECS Position VAO.
   *
   * @param inEciQcPositionVao
   * @return
   */
  @Nullable
  protected ValueObject getEcsTrolleyPositionFromEciQcPositionVao(@NotNull ValueSource inEciQcPositionVao) {

    // Requires the QC name, position type, trolley type, hoist position and spreader position; any
    // null is logged and gives null. Only the QCSPREADER type adds components, so other types
    // yield an empty value object.
    String qcId = (String) inEciQcPositionVao.getFieldValue(EciBizMetafield.ECI_QC_NAME);
    if (qcId == null) {
      log(Level.ERROR, "getEcsPosition: Qc Id  is null");
      return null;
    }
    EciPosType eciPosType = (EciPosType) inEciQcPositionVao.getFieldValue(EciBizMetafield.ECI_POS_TYPE);
    if (eciPosType == null) {
      log(Level.ERROR, "getEcsPosition: Null eciPosType for crane [qcId=" + qcId + "]");
      return null;
    }

    EciCraneTrolleyType eciCraneTrolleyType = (EciCraneTrolleyType) inEciQcPositionVao.getFieldValue(EciBizMetafield.ECI_CRANE_TROLLEY_TYPE);
    if (eciCraneTrolleyType == null) {
      log(Level.ERROR, "getEcsPosition: Null eciCraneTrolleyType for crane [qcId=" + qcId + "]");
      return null;

    }

    SpreaderOrientation.HoistPositionEnum hoistPosition = (SpreaderOrientation.HoistPositionEnum) inEciQcPositionVao.getFieldValue(EciBizMetafield.ECI_HOIST_POSITION);
    if (hoistPosition == null) {
      log(Level.ERROR, "getEcsPosition: Null hoistPosition for crane [qcId=" + qcId + "]");
      return null;
    }

    SpreaderOrientation.SpreaderPositionEnum spreaderPosition = (SpreaderOrientation.SpreaderPositionEnum) inEciQcPositionVao.getFieldValue(EciBizMetafield.ECI_SPREADER_POSITION);
    if (spreaderPosition == null) {
      log(Level.ERROR, "getEcsPosition: Null spreaderPosition for crane [qcId=" + qcId + "]");
      return null;
    }

    List<String> positions = new LinkedList<String>();
    if (EciPosType.QCSPREADER == eciPosType) {
      positions.add("QCSPREADER");
      positions.add(qcId);
      // A main trolley yields QCSPREADER, the QC name, "M", the hoist code and the spreader code.
      // For example, WATERSIDE and CENTER on crane Q1 give QCSPREADER, Q1, M, WS, C.
      if (EciCraneTrolleyType.MAIN == eciCraneTrolleyType) {
        positions.add("M");
        String ecsHoistPosition = N42TMAP_HOIST_POS_IDENTIFIER.get(hoistPosition);
        if (ecsHoistPosition == null) {
          log(Level.ERROR, "getEcsPosition: Invalid Hoist position for Main Trolley. EciQcPosition[qcId=" + qcId + ", HoistPosition=" + hoistPosition + "]");
          return null;
        }
        positions.add(ecsHoistPosition);
        String ecsSpreaderPosition = N42TMAP_SPREADER_POS_IDENTIFIER.get(spreaderPosition);
        if (ecsSpreaderPosition == null) {
          log(Level.ERROR, "getEcsPosition: Invalid Spreader position for Main Trolley. EciQcPosition[qcId=" + qcId + ",SpreaderPosition=" + spreaderPosition + "]");
          return null;
        }
        positions.add(ecsSpreaderPosition);
      } else if (EciCraneTrolleyType.PORTAL == eciCraneTrolleyType) {
        positions.add("P");
        positions.add("C");
        String ecsSpreaderPosition = N42TMAP_SPREADER_POS_IDENTIFIER.get(spreaderPosition);
        if (ecsSpreaderPosition == null) {
          log(Level.ERROR, "getEcsPosition: Invalid Spreader position for Portal Trolley. EciQcPosition[qcId=" + qcId + ", SpreaderPosition=" + spreaderPosition + "]");
          return null;
        }
        positions.add(ecsSpreaderPosition);
      }
    }

    ValueObject vao = new ValueObject("");
    if (positions.isEmpty()) {
      return vao;
    }
    String autodbPosition = N4EciPositionAdapter.joinComponents(positions.toArray(new String[positions.size()]));
    vao.setFieldValue(EciBizMetafield.ECI_ECS_POSITION, autodbPosition);

    // The lift mode uses the mapped codes of the actual hoist and spreader positions, so for a
    // portal trolley it can reflect a hoist position other than the "C" written into the position
    // string.
    vao.setFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, AutoDbEciPositionAdapter.getEciCraneLiftMode(N42TMAP_HOIST_POS_IDENTIFIER.get(hoistPosition), N42TMAP_SPREADER_POS_IDENTIFIER.get(spreaderPosition)));
    return vao;
  }

  /**
   * Converts the given EciPosition VAO to the corresponding ECS Position VAO.
   *
   * @param inEciQcPositionVao
   * @return
   */
  @Nullable
  protected ValueObject getEcsStackPositionFromEciQcPositionVao(@NotNull ValueSource inEciQcPositionVao) {

    // Does not need the trolley type. The hoist position is required but used only for the lift
    // mode, never in the position string.
    String qcId = (String) inEciQcPositionVao.getFieldValue(EciBizMetafield.ECI_QC_NAME);
    if (qcId == null) {
      log(Level.ERROR, "getEcsPosition: Qc Id  is null");
      return null;
    }
    EciPosType eciPosType = (EciPosType) inEciQcPositionVao.getFieldValue(EciBizMetafield.ECI_POS_TYPE);
    if (eciPosType == null) {
      log(Level.ERROR, "getEcsPosition: Null eciPosType for crane [qcId=" + qcId + "]");
      return null;
    }
    SpreaderOrientation.HoistPositionEnum hoistPosition = (SpreaderOrientation.HoistPositionEnum) inEciQcPositionVao.getFieldValue(EciBizMetafield.ECI_HOIST_POSITION);
    if (hoistPosition == null) {
      log(Level.ERROR, "getEcsPosition: Null hoistPosition for crane [qcId=" + qcId + "]");
      return null;
    }

    SpreaderOrientation.SpreaderPositionEnum spreaderPosition = (SpreaderOrientation.SpreaderPositionEnum) inEciQcPositionVao.getFieldValue(EciBizMetafield.ECI_SPREADER_POSITION);
    if (spreaderPosition == null) {
      log(Level.ERROR, "getEcsPosition: Null spreaderPosition for crane [qcId=" + qcId + "]");
      return null;
    }

    List<String> positions = new LinkedList<String>();
    // Only QCSTACK yields components: QCSTACK, the QC name and the spreader code, e.g. Q1 with
    // LOWBOLLARD gives QCSTACK, Q1, L. convertEciPositionToEcsPosition calls this only for
    // QCSTACK, so the empty result comes from other callers.
    if (EciPosType.QCSTACK == eciPosType) {
      positions.add("QCSTACK");
      positions.add(qcId);
      String ecsSpreaderPosition = N42TMAP_SPREADER_POS_IDENTIFIER.get(spreaderPosition);
      if (ecsSpreaderPosition == null) {
        log(Level.ERROR, "getEcsPosition: Invalid Spreader position for QCSTACK. EciQcPosition[qcId=" + qcId + ",SpreaderPosition=" + spreaderPosition + "]");
        return null;
      }
      positions.add(ecsSpreaderPosition);
    }

    ValueObject vao = new ValueObject("");
    if (positions.isEmpty()) {
      return vao;
    }
    String autodbPosition = N4EciPositionAdapter.joinComponents(positions.toArray(new String[0]));
    vao.setFieldValue(EciBizMetafield.ECI_ECS_POSITION, autodbPosition);

    vao.setFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, AutoDbEciPositionAdapter.getEciCraneLiftMode(N42TMAP_HOIST_POS_IDENTIFIER.get(hoistPosition), N42TMAP_SPREADER_POS_IDENTIFIER.get(spreaderPosition)));
    return vao;
  }

  /**
   * Gets container's location type for Qc work queues
   *
   * @param inWiGkey
   * @return The converted value.
   */
  @Nullable
  protected static String convertContainerQcLocType(@NotNull Serializable inWiGkey) {
    // Loads the WI by gkey and classifies its from position. A vessel position gives "VESSEL" and
    // an apron gives "APRON". Otherwise the CHE of the ITV work assignment decides: an AGV or
    // autotruck gives "AGV", and a UTR gives "TRUCK_AT_QC" for a vessel load whose CHE is at the
    // ship-to-drop step, or "TRUCK" otherwise. Any other case gives null.
    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
    if (wi != null) {
      LocPosition locPosition = wi.getWiFromPosition();
      if (locPosition.isVesselPosition()) {
        return "VESSEL";
      } else if (locPosition.isApron()) {
        return "APRON";
      } else   {
        // The ITV CHE is obtained through the ITV work assignment
        WorkAssignment itvWorkAssignment = wi.getWiItvWorkAssignment();
        if (null != itvWorkAssignment) {
          Che itvWaChe = itvWorkAssignment.getWorkassignmentChe();
          if (null != itvWaChe) {
            if (itvWaChe.isAgvOrAutoTruck()) {
              return "AGV";
            }
            if (itvWaChe.isUtrChe()) {
              // Both conditions must hold. For example, a UTR on a vessel discharge, or on a load
              // at another job step, is reported as plain "TRUCK".
              if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) && CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(itvWaChe.getCheJobStepStateEnum())) {
                return "TRUCK_AT_QC";
              }
              return "TRUCK";
            }
          }
        }
      }
    }
    return null;
  }
}
