/*
 * Turns N4 work instructions, drive instructions and their related units, queues and truck visits
 * into the field values of AutoDB work-instruction messages. The main path fills a caller-owned
 * message map: loadWisUpdateEciMessageMap checks whether the queue may be updated, writes
 * container and order fields, then adds quay-crane data for vessel queues. Along the way it caches
 * the adapter id under "eciAdapterId" and fills the WIS_GKEYS_CARRY and WIS_GKEYS_LIFT lists.
 * Other entry points write origin and destination positions into value objects, pick the AGV
 * destination and order type, and derive the peer vehicle type and id for ASC orders. Most N4
 * values are turned into AutoDB strings by the adapter's transforms, and services are fetched from
 * the Roastery bean registry on each call.
 */
package com.talbero.control.esb.autodb.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.SpreaderOrientationResolver;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.swap.IFlexibleLoadSwapConfiguration;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.autodb.AbstractN4ToAutoDbFieldTransformer;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.eci.autodb.AutoDbQcWorkQueueStatusUtil;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.business.atoms.LengthUnitEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueMap;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.unit.UnitUtils;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A final class of static helpers that is never instantiated; it holds no mutable state, so
 * everything a call needs comes from its arguments, the persistence layer or looked-up beans.
 */
public final class AutoDbWorkInstructionUtil {
  /**
   * Given the work instruction gkey, find the lift reference by looking for
   * all of the work instructions at the spreader for the given work instruction.
   *
   * @param inWi                Work instruction to look for.
   * @return Lift reference value, or {@code null} if there is no value.
   */
  @Nullable
  public static Long findLiftReferenceForThisWiAndOthersInSpreader(@NotNull final WorkInstruction inWi,
                                                                   @NotNull final Map<String, Object> inOutAutoDbEciWIMessageMap) {
    // The tandem check comes before the twin check, so a WI in a tandem set always reports the
    // tandem minimum even if it is also marked for a twin lift.
    final Collection<WorkInstruction> wiInTandemSet = inWi.getOtherWorkInstructionsInTandemSet();
    assert (wiInTandemSet != null);
    // With a tandem set, the lift reference is the smallest gkey among this WI and the others. For
    // example, WI 105 with partners 103 and 108 gives a reference of 103 and two entries: (105,
    // 103, 103) and (105, 108, 103).
    if (!wiInTandemSet.isEmpty()) {
      final long minWiGkeyInTandem = findMinWiGkeyInLiftedSet(inWi, wiInTandemSet);
      final Collection<Map<String, Object>> messageList = new LinkedList<Map<String, Object>>();
      for (final WorkInstruction tandemWi : wiInTandemSet) {
        messageList.add(ImmutableMap.<String, Object>of("WI_STATUS_PRIMARY_WI", inWi.getWiGkey(),
                                                        "CONTAINERWIREF", Preconditions.checkNotNull(tandemWi.getWiGkey()),
                                                        "LIFTREFERENCE", minWiGkeyInTandem)
        );
      }
      // Replaces any earlier WIS_GKEYS_LIFT value; loadQCData only adds its empty default when
      // this key is absent, so writing it here keeps the list that was built.
      inOutAutoDbEciWIMessageMap.put("WIS_GKEYS_LIFT", messageList);
      return minWiGkeyInTandem;
    }

    // Reached only when the tandem set is empty. A missing twin companion returns null and leaves
    // the map untouched, so loadQCData later stores an empty lift list.
    if (inWi.isTwinLiftAtQCIntended()) {
      final WorkInstruction twinCompanion = inWi.getTwinCompanion();
      if (twinCompanion == null) {
        return null;
      }

      final long wiTwinCompanionGkey = (Long) Preconditions.checkNotNull(twinCompanion.getWiGkey());
      // The twin's lift reference is the smaller of the two gkeys; gkeys 501 and 498 give 498, and
      // the single map entry pairs this WI with its companion.
      final long minWiGkeyInTwin = Math.min((Long) Preconditions.checkNotNull(inWi.getWiGkey()), wiTwinCompanionGkey);
      inOutAutoDbEciWIMessageMap.put("WIS_GKEYS_LIFT", ImmutableList.<Map<String, Object>>of(
              ImmutableMap.<String, Object>of("WI_STATUS_PRIMARY_WI", inWi.getWiGkey(),
                                              "CONTAINERWIREF", wiTwinCompanionGkey,
                                              "LIFTREFERENCE", minWiGkeyInTwin)
      ));
      return minWiGkeyInTwin;
    }

    // Neither tandem nor twin: no lift reference, and WIS_GKEYS_LIFT is left for the caller's
    // default.
    return null;
  }

  /**
   * Loads a map with names and values prepared for a work instruction document.
   *
   * @param inOutWisEciMessageMap  Map to be populated with names and values for a WorkInstruction in the WIS document.
   * @param inWi                   Work instruction for which the map is being created.
   * @param inWorkQueue            Work queue of the work instruction, may be {@code null}.
   * @param inIsWiNeededToBeUpdated If {@code true}, the map is loaded even for an inactive vessel work queue.
   * @throws BizViolation If an unexpected error is encountered.
   */
  public static void loadWisUpdateEciMessageMap(@NotNull final Map<String, Object> inOutWisEciMessageMap,
                                                @NotNull final WorkInstruction inWi,
                                                @Nullable final WorkQueue inWorkQueue,
                                                final boolean inIsWiNeededToBeUpdated)
          throws BizViolation {
    // The map is logged before and after loading, so comparing the two debug lines shows exactly
    // which entries the load added.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("loadWisUpdateEciMessageMap(%s,%s) called with(%s)",
                                 inWi.describeWi(),
                                 inWorkQueue,
                                 inOutWisEciMessageMap
      ));
    }
    // May return without changing the map when the queue is an inactive vessel queue and no update
    // is forced.
    innerLoadWisEciMessageMap(inOutWisEciMessageMap, inWi, inWorkQueue, inIsWiNeededToBeUpdated);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("loadWisUpdateEciMessageMap(%s,%s) returns with(%s)",
                                 inWi.describeWi(),
                                 inWorkQueue,
                                 inOutWisEciMessageMap
      ));
    }
  }

  /**
   * Does WI reflect a discharge that is in progress?
   * @param inWorkQueue   Work queue for discharge-in-progress test.
   * @param inWi          WI for discharge-in-progress test.
   * @return  == true if a discharge is in progress.
   */
  public static boolean isDischargeInProgress(@NotNull final WorkQueue inWorkQueue, @NotNull final WorkInstruction inWi) {
    // Only discharge queues qualify. For them the stages FETCH_UNDERWAY, CARRY_READY and
    // CARRY_UNDERWAY count as in progress, so a discharge that has been fetched but not yet put
    // keeps getting updates even if its queue is inactive.
    if (WqTypeEnum.DISCH.equals(inWorkQueue.getWqType())) {
      final WiMoveStageEnum wiMoveStage = inWi.getWiMoveStage();
      if (WiMoveStageEnum.FETCH_UNDERWAY.equals(wiMoveStage) ||
              WiMoveStageEnum.CARRY_READY.equals(wiMoveStage) ||
              WiMoveStageEnum.CARRY_UNDERWAY.equals(wiMoveStage)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create a BizViolation instance for a processing error.
   *
   * @param inComplaint          Brief summary of the issue.
   * @param inMessageCollector   Collector of detailed messages describing the issue.
   * @return An instance the BizViolation exception class.
   */
  @NotNull
  public static BizViolation newBizViolation(@NotNull final String inComplaint,
                                             @Nullable final MessageCollector inMessageCollector) {
    // The collector's string form is appended after ": " only when a collector is given; for
    // example, "bad WI" with a collector becomes "bad WI: " followed by that collector's text.
    final String decoratedComplaint = null == inMessageCollector ? inComplaint : inComplaint + ": " + inMessageCollector;
    return BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, decoratedComplaint);
  }

  /**
   * Create a BizViolation instance for a processing error. Delegates to full method version.
   *
   * @param inComplaint Brief summary of the issue.
   * @return An instance the BizViolation exception class.
   */
  @NotNull
  public static BizViolation newBizViolation(@NotNull final String inComplaint) {
    return newBizViolation(inComplaint, null);
  }

  /**
   * Helper method that adds position-based details to the provided ValueObject. Delegates work to
   * {@link #transformN4ToEciField(com.talbero.framework.metafields.MetafieldId, Object, Class, java.util.Map, com.talbero.framework.util.ValueMap)}.
   * The from / to position, CHE kind, CHE gkey, primary equipment basic length, work shift POW name
   * and WI move stage are used to calculate the values for the from position, to position fields.
   *
   * @param inOutValueObject    ValueObject populated so far for the given Wi.
   * @param inWorkInstruction  WorkInstruction for which above details are being added.
   * @param inChe              Che for which above details are being added.
   */
  public static void calculatePositionsForWi(@NotNull final ValueObject inOutValueObject,
                                             @NotNull final WorkInstruction inWorkInstruction,
                                             @NotNull final Che inChe) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("calculatePositionsForWi(%s,%s,%s)",
                                 valueMapToString(inOutValueObject),
                                 inWorkInstruction,
                                 inChe.getCheKindEnum()
      ));
    }
    // QC orders carry no origin or destination positions, so the value object is returned
    // unchanged for a QC CHE.
    final CheKindEnum cheKindEnum = inChe.getCheKindEnum();
    if (CheKindEnum.QC.equals(cheKindEnum)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("does not need from-to positions for qc_orders");
      }
      return;
    }

    final UnitFacilityVisit wiUfv = inWorkInstruction.getWiUfv();
    // Only checked when assertions are enabled; without them a null UFV fails with a
    // NullPointerException on the next line.
    assert (wiUfv != null) : "wiUfv is null";
    final LocPosition ufvLastKnownPos = wiUfv.getUfvLastKnownPosition();

    final WorkAssignment wiCheWorkAssignment = inWorkInstruction.getWiCheWorkAssignment();
    final WaMovePurposeEnum waMovePurposeEnum =
            wiCheWorkAssignment == null ? null : wiCheWorkAssignment.getWorkassignmentMovePurposeEnum();

    // For intrastack or outbound ASC work the unit's last known position is the origin, because it
    // shows where the container actually is. Any other purpose, including a WI without a work
    // assignment, uses the WI's from position.
    final LocPosition wiFromPosition;
    if (isIntrastackOrOutboundMove(waMovePurposeEnum)) {
      wiFromPosition = ufvLastKnownPos;
    } else {
      wiFromPosition = inWorkInstruction.getWiFromPosition();
    }
    assert (wiFromPosition != null) : "wiFromPosition is null";
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("ufvLastKnownPos(%s), wiFromPosition(%s)", ufvLastKnownPos, wiFromPosition));
    }
    final EquipBasicLengthEnum basicLength = wiUfv.getBasicLength(); // i.e. 20, 40, 45
    final WorkQueue wiWorkQueue = inWorkInstruction.getWiWorkQueue();
    // The POW name stays null when the WI has no work queue or the queue resolves no POW through
    // its work shift; the transform then gets a null name.
    final PointOfWork wqPowViaWorkShift = (wiWorkQueue == null) ? null : wiWorkQueue.getWqPowViaWorkShift();
    String powName = null;
    if (wqPowViaWorkShift != null) {
      powName = wqPowViaWorkShift.getPointofworkName();
    }
    final WiMoveStageEnum wiMovestage = inWorkInstruction.getWiMoveStage();

    // Results are gathered here and copied into the value object only at the end. A field whose
    // transform fails is simply left out, and any value already in the object for that field stays
    // as it was.
    final Map<MetafieldId, Object> valuesToSet = new HashMap<MetafieldId, Object>(16);

    final boolean isAgvDeliver;
    final boolean isAgvReceive;
    // For AGVs and auto trucks the move purpose comes from the caller's value object, not from the
    // WI's work assignment read above. A missing purpose is logged with a stack-trace marker, but
    // processing continues with both flags false, so both positions are computed.
    if (inChe.isAgvOrAutoTruck()) {
      final WaMovePurposeEnum movePurposeEnum =
              (WaMovePurposeEnum) inOutValueObject.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("using movePurposeEnum(%s) for AGV WI(%s)", movePurposeEnum, inWorkInstruction));
      }
      if (movePurposeEnum == null) {
        final Throwable marker =
                new Throwable(String.format("missing movePurposeEnum value for AGV WI(%s)",
                                            inWorkInstruction));
        LOGGER.error("please fix caller to pass required value", marker);
      }
      isAgvDeliver = WaMovePurposeEnum.ITV_DELIVER.equals(movePurposeEnum);
      isAgvReceive = WaMovePurposeEnum.ITV_RECEIVE.equals(movePurposeEnum);
    } else {
      isAgvDeliver = false;
      isAgvReceive = false;
    }

    // The from-bin gkey is recorded whenever the from position has a bin, even for an AGV deliver
    // order whose origin string is skipped.
    if (wiFromPosition.getPosBin() != null) {
      valuesToSet.put(InventoryBizMetafield.WI_FROM_POS_BIN, wiFromPosition.getPosBin().getAbnGkey());
    }

    // From position is not set for AGV deliver order.
    if (!isAgvDeliver) {
      // A fresh value object carries everything the adapter's position transform reads: the slot,
      // the CHE kind and gkey, the basic length, the POW name and the move stage.
      final ValueObject fromPosVao = new ValueObject("");
      fromPosVao.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, wiFromPosition);
      fromPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, cheKindEnum);
      fromPosVao.setFieldValue(ArgoField.CHE_GKEY, inChe.getCheGkey());
      fromPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, basicLength);
      fromPosVao.setFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, powName);
      fromPosVao.setFieldValue(MovesField.WI_MOVE_STAGE, wiMovestage);
      // The origin is stored only when the transform returns a String; otherwise
      // transformN4ToEciField logs the failure and ECI_WI_ORIGIN is not set.
      transformN4ToEciField(InventoryBizMetafield.WI_FROM_POS_SLOT,
                            EciBizMetafield.ECI_WI_ORIGIN,
                            String.class,
                            valuesToSet,
                            fromPosVao
      );
    }

    // To position is not set for AGV receive order.
    if (!isAgvReceive) {
      // The to position is needed only when the destination is computed; an AGV receive order
      // skips both this check and the transform.
      final LocPosition wiToPosition = inWorkInstruction.getWiToPosition();
      assert (wiToPosition != null) : "wiToPosition is null";
      final ValueObject toPosVao = new ValueObject("");
      toPosVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, wiToPosition);
      toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, cheKindEnum);
      toPosVao.setFieldValue(ArgoField.CHE_GKEY, inChe.getCheGkey());
      toPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, basicLength);
      toPosVao.setFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, powName);
      toPosVao.setFieldValue(MovesField.WI_MOVE_STAGE, wiMovestage);
      transformN4ToEciField(InventoryBizMetafield.WI_TO_POS_SLOT,
                            EciBizMetafield.ECI_WI_DESTINATION,
                            String.class,
                            valuesToSet,
                            toPosVao
      );
    }

    // Truck details are added only when the WI is linked to a truck transaction and that
    // transaction can be loaded by its gkey.
    final Serializable wiTruckTransactionGkey = inWorkInstruction.getWiTranGkeyOrNull();
    if (wiTruckTransactionGkey != null) {
      final TruckTransaction truckTransaction =
              (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class,
                                                                wiTruckTransactionGkey
              );
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("truckTransaction(%s)", truckTransaction));
      }
      if (truckTransaction != null) {
        final Number positionOnTruck = truckTransaction.getPositionOnTruck();
        final Number ctrCenterToChassisBackMm = truckTransaction.getTranCtrCenterToChassisBackMm();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("truckPositionInteger(%s), ctrCenterToChassisBackMm(%s)",
                                     positionOnTruck,
                                     ctrCenterToChassisBackMm
          ));
        }
        // If either value is present, both are written, so a missing partner is stored as null.
        // For example, a position on the truck of 2 with a null centre offset on a Receival writes
        // 2 and null to the two arrival fields.
        if (positionOnTruck != null || ctrCenterToChassisBackMm != null) {
          final WiMoveKindEnum wiMoveKindEnum = inWorkInstruction.getWiMoveKind();
          // Receival fills the arrival fields and Delivery fills the departure fields; any other
          // move kind is logged and its truck details are dropped.
          if (WiMoveKindEnum.Receival.equals(wiMoveKindEnum)) {
            valuesToSet.put(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS, positionOnTruck);
            valuesToSet.put(EciBizMetafield.ECI_UNIT_ARRIVAL_CENTER_TO_CHASSIS_BACK_MM, ctrCenterToChassisBackMm);
          } else if (WiMoveKindEnum.Delivery.equals(wiMoveKindEnum)) {
            valuesToSet.put(EciBizMetafield.ECI_UNIT_DEPARTURE_TRUCK_POS, positionOnTruck);
            valuesToSet.put(EciBizMetafield.ECI_UNIT_DEPARTURE_CENTER_TO_CHASSIS_BACK_MM, ctrCenterToChassisBackMm);
          } else {
            LOGGER.warn(String.format("ignoring truck transaction details for unknown wiMoveKind(%s) for WI(%s)",
                                      wiMoveKindEnum,
                                      inWorkInstruction
            ));
          }
        }
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("setting valuesToSet(%s)", valuesToSet));
    }

    // TODO can we avoid this explicit set operation?
    for (Map.Entry<MetafieldId, Object> valueToSet : valuesToSet.entrySet()) {
      inOutValueObject.setFieldValue(valueToSet.getKey(), valueToSet.getValue());
    }
  }

  public static boolean isIntrastackOrOutboundMove(@Nullable final WaMovePurposeEnum inWaMovePurposeEnum) {
    // A null purpose is treated as neither intrastack nor outbound, so callers without a work
    // assignment fall back to the WI's own from position.
    return inWaMovePurposeEnum != null &&
            (AscMove.isIntrastack(inWaMovePurposeEnum) || AscMove.isOutbound(inWaMovePurposeEnum));
  }

  /**
   * Calculates the destination position value for the given DriveInstruction.
   * Uses the same ValueObject that is used by document mutators.
   * @param inOutValueObject      Value object that holds values for DriveInstruction.
   * @param inDriveInstruction    Drive instruction for which values are to be calculated.
   */
  public static void calculatePositionsForDi(@NotNull final ValueObject inOutValueObject,
                                             @NotNull final DriveInstruction inDriveInstruction) {
    // Only a destination is computed for a drive instruction; the value object's origin field is
    // not touched.
    final LocPosition diPosition = inDriveInstruction.getDiPosition();
    final ValueObject positionVao = new ValueObject("");
    positionVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, diPosition);
    // The CHE kind is fixed to AGV for every drive instruction, whatever vehicle it belongs to.
    positionVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV);

    // Hard coded 20-foot container length.
    positionVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);

    // The WQ POW name is only set when the drive instruction has a WQ gkey.
    Long wqGkey = inDriveInstruction.getDiWorkQueueGkey();
    WorkQueue wq = null;
    if (wqGkey != null) {
      // The queue is loaded by gkey; if it cannot be found, the POW name stays unset and the
      // transform runs without it. The name comes from WQ_POW_NAME, not from the work-shift POW
      // used for work instructions.
      wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, inDriveInstruction.getDiWorkQueueGkey());
    }
    if (wq != null) {
      String wqPowName = (String) wq.getFieldValue(MovesCompoundField.WQ_POW_NAME);
      positionVao.setFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, wqPowName);
    }

    // The adapter id is looked up again on every call; unlike the WIS path, there is no map here
    // to cache it in.
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
    // A null transform result throws NullPointerException and a non-String result throws
    // ClassCastException, so a bad position stops the call rather than leaving the destination
    // unset.
    final String autodbDriveToPosition =
            (String) Preconditions.checkNotNull(EciExtensionUtils.transformN4ToEci(eciAdapterId,
                                                                                   InventoryBizMetafield.WI_TO_POS_SLOT,
                                                                                   positionVao
            ));
    inOutValueObject.setFieldValue(EciBizMetafield.ECI_WI_DESTINATION, autodbDriveToPosition);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("calculatePositionsForDi returns(%s)", valueMapToString(inOutValueObject)));
    }
  }

  /**
   * Based on moveStage, laden/empty status of the CHE is returned.
   * @param inWiMoveStageEnum   WI's move stage enum that determines laden/non-laden status of the CHE.
   * @return                    == true if CHE is laden.
   */
  public static boolean isCheLadenBasedOnMoveStage(@Nullable final WiMoveStageEnum inWiMoveStageEnum) {
    // Laden stages are CARRY_UNDERWAY, CARRY_COMPLETE, PUT_UNDERWAY and PUT_COMPLETE; a null stage
    // is not in the set, so it counts as not laden.
    return MOVESTAGES_FOR_LADENCHE.contains(inWiMoveStageEnum);
  }

  /**
   * Chooses between the already calculated origin and destination strings. For example, with no
   * drive instruction, FETCH_UNDERWAY picks the origin (the AGV is going to pick up), while
   * CARRY_UNDERWAY picks the destination. A null choice throws a BizViolation even if the other
   * field has a value.
   */
  @NotNull
  public static String getAgvDestination(@NotNull final ValueSource inCalculatedEciWiValueSource) throws BizViolation {
    final Object diGkey = inCalculatedEciWiValueSource.getFieldValue(ControlField.DI_GKEY);
    final WiMoveStageEnum wiMoveStage = (WiMoveStageEnum) inCalculatedEciWiValueSource.getFieldValue(
            MovesField.WI_MOVE_STAGE);
    final Object wiOrigin = inCalculatedEciWiValueSource.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);
    final Object wiDestination = inCalculatedEciWiValueSource.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION);
    final String destination;
    // If there is a DriveInstruction or the AGV is in a laden move stage,
    // AgvDestination is same as WI Destination
    if (diGkey != null || isCheLadenBasedOnMoveStage(wiMoveStage)) {
      destination = (String) wiDestination;
    }
    else {
      destination = (String) wiOrigin;
    }

    if (destination == null) {
      final String complaint =
              AGV_DESTINATION_COULD_NOT_BE_DETERMINED +
                      String.format(" from diGkey(%s), wiGkey(%s), wiMoveStage(%s), wiOrigin(%s), wiDestination(%s)",
                                    diGkey,
                                    inCalculatedEciWiValueSource.getFieldValue(MovesField.WI_GKEY),
                                    wiMoveStage,
                                    wiOrigin,
                                    wiDestination
                      );
      LOGGER.error(complaint);
      // The complaint starts with AGV_DESTINATION_COULD_NOT_BE_DETERMINED, so callers can match
      // that prefix in the violation message.
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }
    return destination;
  }

  /**
   * Returns the AGV destination for the ECS; a QC transfer point is mapped to its AutoDB POW name.
   * @param inCalculatedEciWiValueSource   Source of the calculated ECI work instruction values.
   * @return                               The AGV destination for the ECS.
   * @throws BizViolation                  If the AGV destination could not be determined.
   */
  @NotNull
  public static String getEcsAgvDestination(@NotNull final ValueSource inCalculatedEciWiValueSource) throws BizViolation {
    // Any BizViolation from getAgvDestination propagates unchanged.
    final String n4AgvDestination = getAgvDestination(inCalculatedEciWiValueSource);
    // Only QC transfer-point destinations are renamed to their AutoDB POW name; all other
    // destinations pass through as N4 gave them.
    if (AutoDbPositionHelper.isQcTp(n4AgvDestination)) {
      return AutoDbQcWorkQueueStatusUtil.getAutoDbPowNameFromN4PowName(n4AgvDestination);
    }
    return n4AgvDestination;
  }

  /**
   * Gets a string indicating any door direction of the container on its carrier.
   * @param inWorkInstruction   Work instruction in consideration.
   * @return                    HIGHBOLLARD, LOWBOLLARD, NA for tanks, or UNKNOWN if the direction cannot be determined.
   */
  @NotNull
  public static String findDoorDirectionOnCarrierString(@NotNull final WorkInstruction inWorkInstruction) {
    final UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
    // The carrier visit is searched only for vessel discharge and load WIs with a known position;
    // every other move kind ends up as UNKNOWN here.
    final LocPosition locPosition = findLocPosition(inWorkInstruction, ufv);
    final CarrierVisit carrierVisit = locPosition == null ? null : ControlUtils.findCarrierVisit(inWorkInstruction,
                                                                                                 locPosition,
                                                                                                 ufv
    );
    if (carrierVisit == null) {
      LOGGER.error(String.format("unknown door direction since unknown CarrierVisit referenced for WI(%s)", inWorkInstruction));
      return UNKNOWN;
    }

    // Get the berthing of the vessel visit pointed to by the position's carrier visit.
    final VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(carrierVisit);
    if (vvd == null) {
      LOGGER.error("unknown door direction since VesselVisitDetail is null for CarrierVisit: " +
              carrierVisit);
      return UNKNOWN;
    }
    final VesselVisitBerthing vvb = vvd.getLastBerthing();
    if (vvb == null) {
      LOGGER.error("unknown door direction since VesselVisitBerthing is null for CarrierVisit: " +
              carrierVisit);
      return UNKNOWN;
    }

    final DoorDirectionEnum doorDirection;
    // For a discharge, the door direction comes from the unit's facility visit as stowed on the
    // ship; a missing or non-specific value yields UNKNOWN.
    if (WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind())) {
      doorDirection = ufv != null ? ufv.getUfvDoorDirection() : null;
      if (doorDirection == null || DoorDirectionUtil.isNonSpecificDoorDirection(doorDirection)) {
        LOGGER.warn(String.format("Ship bin model default door direction is probably not set, " +
                        "door direction on Ship (%s) for UFV (%s) is unknown ",
                doorDirection, ufv));
        return UNKNOWN;
      }
    } else {
      // For other moves, the WI's own door direction is used. When it is non-specific, a tank
      // returns NA. A non-tank is passed on to the quay mapping, which yields UNKNOWN for any
      // value other than FWD or AFT.
      doorDirection = inWorkInstruction.getWiDoorDirection();
      if (DoorDirectionUtil.isNonSpecificDoorDirection(doorDirection)) {
        if ((ufv == null) || ufv.getUfvUnit() == null) {
          LOGGER.error("unknown door direction since Ufv is null for WorkInstruction: " +
                  inWorkInstruction);
          return UNKNOWN;
        }
        boolean isTank = ufv.getUfvUnit().isPrimaryEqTank();
        if (isTank) {
          LOGGER.debug(String.format("is equipment type a tank type for %s", inWorkInstruction));
          return NA;
        }
      }
    }

    // The control manager supplies the berthing's high-bollard-forward indicator, which may be
    // null and then produces UNKNOWN.
    return findDoorDirectionOnQuayString(getControlManager().getHighBollardForwardIndicator(vvb),
                                         inWorkInstruction,
                                         doorDirection
    );
  }

  /**
   * Returns the VEHICLE_TYPE that is to be assembled into an ASC order.
   * @param inAscWorkInstruction    Work instruction for which the vehicle type is to be determined.
   * @param inTransferOutFlag       If eq to {@code true}, the ASC is performing an "outbound transfer"—that is, the ASC
   * is passing a container off to a peer vehicle.  When {@code false}, the ASC is performing an "inbound transfer", picking
   * up a container from a peer vehicle.
   * @return                        Indicates if UTR, ITV, or Unknown.
   */
  public static short getAscPeerVehicleTypeForWiAndTransferDirection(@NotNull final WorkInstruction inAscWorkInstruction,
                                                                     final boolean inTransferOutFlag) {
    // Returns a numeric vehicle-type code through a fixed order of checks: UTR work first, then a
    // chassis waiting at the transfer point, then the gate truck configuration, and finally the
    // peer ITV. The first check that decides wins.
    Preconditions.checkNotNull(inAscWorkInstruction,
                               "getAscPeerVehicleTypeForWiAndTransferDirection(): inAscWorkInstruction should not be null");

    final WorkInstruction utrPeerWi;
    if (inTransferOutFlag) {
      // Look first for UTR work.
      utrPeerWi = inAscWorkInstruction.getNextWorkInstruction();
    } else {
      // For an inbound transfer the ASC WI itself is the UTR candidate, so that candidate is never
      // null. The transfer-point chassis search below therefore runs only for outbound transfers
      // that have no next WI.
      utrPeerWi = inAscWorkInstruction;
    }
    if (utrPeerWi != null) {
      // A candidate dispatched to a chassis or truck-trailer returns 2 straight away.
      if (utrPeerWi.isDispatchedToChassisOrTt()) {
        return 2;
      }

      // TODO: It is risky to search for a UTR work and assume that the prior work of that UTR
      // was on the peer chassis transporter.
      final Yard wiYard = ControlUtils.getWiYard(utrPeerWi);
      // Falls back to the move history: if the carry or fetch CHE is a UTR in the WI's yard, the
      // type is also 2, and an error is logged because this route is not expected.
      if (null != wiYard &&
              (ControlUtils.isUtrChe(utrPeerWi.getMvhsCarryCheId(), wiYard) ||
                      ControlUtils.isUtrChe(utrPeerWi.getMvhsFetchCheId(), wiYard))) {
        LOGGER.error(String.format("UTR peer for ASC was unexpectedly determined from move history for WI(%s)",
                                   utrPeerWi));
        return 2;
      }
    } else if (!inAscWorkInstruction.isGateMove()) {
      // Look for a friendly chassis in the TP slot first.
      final LocPosition wiToPos = inAscWorkInstruction.getWiToPosition();
      // Throws IllegalStateException for a WI that has no to position.
      Preconditions.checkState(wiToPos != null, "null wiToPos");
      //noinspection AssertWithSideEffects
      assert (wiToPos != null);
      final List<UnitFacilityVisit> ufvList = getUnitFinder().findAllUfvByPosition(wiToPos);
      // Zero or several UFVs at the transfer point decide nothing and are only logged; the checks
      // below then run. Exactly one UFV that is a chassis or internal chassis returns 2.
      if (ufvList.isEmpty()) {
        LOGGER.debug(String.format("No Chassis found at the TP (%s) for WI(%s)",
                                   wiToPos,
                                   inAscWorkInstruction
        ));
      } else if (ufvList.size() > 1) {
        // Too many UFVs at the position. Something is wrong with this scenario.
        LOGGER.debug(String.format("too many UFVs (%s) found at (%s) ", ufvList, wiToPos));
      } else {
        final UnitFacilityVisit ufv = ufvList.get(0);
        final Unit ufvUnit = ufv.getUfvUnit();
        if (ufvUnit.isChassis() || ufvUnit.isInternalChassis()) {
          // If we found a chassis at the ASC TP, this is an ASC drop-off to a Chassis
          LOGGER.debug(String.format("Found a Chassis in (%s) ", wiToPos));
          return 2;
        }
      }
    }
    // For a gate move, use the chassis configuration of the truck transaction, else return UNKNOWN
    if ( inAscWorkInstruction.isGateMove()) {
      final Short chassisRelatedAscOrdersPeerVehicleType =
              getChassisRelatedAscOrdersPeerVehicleType(inAscWorkInstruction.getWiTranGkeyOrNull());
      if (chassisRelatedAscOrdersPeerVehicleType != null) {
        return chassisRelatedAscOrdersPeerVehicleType;
      } else {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("returning ASC_VEHICLE_TYPE(%s) because of unrecognized chassis configuration for WI(%s)",
                                     (short) 3,
                                     inAscWorkInstruction
          ));
        }
        return 3;
      }
    }
    // The ITV peer is the next WI for an outbound transfer and the previous WI for an inbound one.
    final WorkInstruction itvPeerWorkInstruction;
    if(inTransferOutFlag){
      itvPeerWorkInstruction =  inAscWorkInstruction.getNextWorkInstruction();
    }
    else {
      itvPeerWorkInstruction =  inAscWorkInstruction.getPreviousWorkInstruction();
    }
    // No peer, or a peer that is already carried or put and is itself an outbound ASC move,
    // returns 0.
    if (itvPeerWorkInstruction == null || (itvPeerWorkInstruction.isCarryOrPutComplete()&& ControlUtils.isOutboundAscMove(itvPeerWorkInstruction.getWiFromPosition(), itvPeerWorkInstruction.getWiToPosition()))) {
      // If there is no peer vehicle WI, return UNKNOWN
      LOGGER.debug(String.format("returning ASC_VEHICLE_TYPE(%s) because no peer work instruction found for WI(%s)",
                                 (short) 0,
                                 inAscWorkInstruction
      ));
      return 0;
    }
    final Che peerWiItv = itvPeerWorkInstruction.getWiItv();
    // A peer without an ITV, or with an automated ITV, returns 1. A manned ITV-kind CHE returns 2,
    // and any other CHE kind returns 0 with an error logged.
    if (peerWiItv == null) {
      // No ITV is assigned to the peer work instruction.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning ASC_VEHICLE_TYPE(%s) because WI(%s) has null WiItv",
                                   (short) 1,
                                   itvPeerWorkInstruction
        ));
      }
      return 1;
    } else {
      if(peerWiItv.isAutomatedItv()){
        return 1;
      }
      else if (peerWiItv.isCheOfKind(CheKindEnum.ITV)) {
        return 2;
      } else {
        LOGGER.error(String.format("returning ASC_VEHICLE_TYPE(%s) because WI(%s) has unsupported WiItv.CheKind(%s)",
                                   (short) 0,
                                   itvPeerWorkInstruction,
                                   peerWiItv.getCheKindEnum()
        ));
        return 0;
      }
    }

  }

  /**
   * Returns the ID of an AGV/ITV or UTR associated with an ASC work instruction.
   *
   * @param inAscWorkInstruction    Work instruction being executed by the ASC.
   * @param inTransferOutFlag       If eq to {@code true}, the ASC is performing an "outbound transfer"—that is, the ASC
   * is passing a container off to a peer vehicle.  When {@code false}, the ASC is performing an "inbound transfer", picking
   * up a container from a peer vehicle.
   * @return                        The ID of the peer AGV/UTR or {@code null} indicating an unknown value.
   */
  public static String getAscPeerVehicleIdForWiAndTransferDirection(@NotNull final WorkInstruction inAscWorkInstruction,
                                                                    final boolean inTransferOutFlag) {
    Preconditions.checkNotNull(inAscWorkInstruction,
                               "getAscPeerVehicleIdForWiAndTransferDirection(): inAscWorkInstruction should not be null");
    // The transfer side decides which end of the ASC move the peer vehicle stands at: the to
    // position when handing off, the from position when picking up.
    final LocPosition position = inTransferOutFlag
                                 ? inAscWorkInstruction.getWiToPosition()
                                 : inAscWorkInstruction.getWiFromPosition();
    Preconditions.checkState(position != null, "asc wi has no position. unable to compute ORIG_VEHICLE_ID / DEST_VEHICLE_ID columns");
    // Rack positions have no peer vehicle, so the id is null before any other lookup.
    if (position.isRack()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("asc to / from position is a rack. DEST_VEHICLE_ID / ORIG_VEHICLE_ID being set to " +
          "null.");
      }
      return null;
    }
    // A gate move with a transaction returns the truck licence number, which may itself be null. A
    // gate move without a transaction is logged and then searched like any other WI.
    if (inAscWorkInstruction.isGateMove()) {
      // return the peer truck license number if this work instruction was created by a gate move
      if (inAscWorkInstruction.getWiTranGkeyOrNull() != null) {
        return getPeerVehicleLicenseNumberFromTruckVisit(inAscWorkInstruction.getWiTranGkeyOrNull());
      } else {
        LOGGER.error(String.format("asc wi gkey=(%s)(%s)", inAscWorkInstruction.getWiGkey(),
          " is a gate move that does not have a transaction gkey"));
      }
    }
    // UTR work is checked first: the ITV of the UTR work instruction, then the carry and fetch CHEs
    // from its move history.
    final WorkInstruction utrPeerWi;
    if(inTransferOutFlag){
      utrPeerWi =  inAscWorkInstruction.getNextWorkInstruction();
    }
    else {
      utrPeerWi =  inAscWorkInstruction;
    }
    // The UTR candidate's ITV short name wins. After that, the move history's carry CHE is tried
    // before its fetch CHE, and each counts only if it is a UTR in the WI's yard.
    if (utrPeerWi != null) {
      final Che itvChe = utrPeerWi.getWiItv();
      if (itvChe != null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("utr work instruction has itv che (%s)", itvChe.getCheShortName()));
        }
        return itvChe.getCheShortName();
      }

      // TODO: It is risky to search for a UTR work and assume that the prior work of that UTR
      // was on the peer chassis transporter.
      final Yard wiYard = ControlUtils.getWiYard(utrPeerWi);
      if (null != wiYard) {
        if (ControlUtils.isUtrChe(utrPeerWi.getMvhsCarryCheId(), wiYard)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("utr carry che is an itv (%s), and it is the asc peer vehicle id",
                                       utrPeerWi.getMvhsCarryCheId()
            ));
          }
          return utrPeerWi.getMvhsCarryCheId();
        }
        if (ControlUtils.isUtrChe(utrPeerWi.getMvhsFetchCheId(), wiYard)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("utr fetch che is an itv (%s), and it is the asc peer vehicle id",
                                       utrPeerWi.getMvhsFetchCheId()
            ));
          }
          return utrPeerWi.getMvhsFetchCheId();
        }
      }
    }

    // Otherwise use the ITV of the peer work instruction.
    final WorkInstruction agvPeerWorkInstruction;
    // Same peer choice as for the vehicle type: the next WI when handing off, the previous WI when
    // picking up. Its ITV short name is the last fallback before null.
    if(inTransferOutFlag){
      agvPeerWorkInstruction =  inAscWorkInstruction.getNextWorkInstruction();
    }
    else {
      agvPeerWorkInstruction =  inAscWorkInstruction.getPreviousWorkInstruction();
    }
    if (agvPeerWorkInstruction != null) {
      final Che peerWiItv = agvPeerWorkInstruction.getWiItv();
      if (peerWiItv != null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("asc peer wi has an itv (%s), and it is being used as the " +
            "asc peer vehicle id", peerWiItv.getCheShortName()));
        }
        return peerWiItv.getCheShortName();
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("unable to compute peer vehicle ID for  ASC work instruction gkey=" + inAscWorkInstruction.getWiGkey());
    }
    return null;
  }

  /**
   * Determines and returns the kind of AGV/ITV order being sent to a vehicle.  The correlations are made from a
   * variety of clues present for the work instruction.
   *
   *
   * @param inWiValueSource         Source of work instruction details.
   * @param inAgvDestination        Destination of the AGV.
   * @return                        AGV order type indicator.
   */
  @NotNull
  public static String getAgvOrderType(@NotNull final ValueSource inWiValueSource, @NotNull final String inAgvDestination) {
    // First check with destination. If destination is at certain locations, we do not need to check move Kind
    final String agvOrderType;
    final Object discriminator;

    // Destinations that are X-ray, recharge or maintenance points decide the order type on their
    // own, before any drive-instruction or move-purpose data is read.
    if (AutoDbPositionHelper.isXray(inAgvDestination)) {
      agvOrderType = "X-RAY";
      discriminator = inAgvDestination;
    } else if (AutoDbPositionHelper.isRech(inAgvDestination)) {
      agvOrderType = "RECHARGE";
      discriminator = inAgvDestination;
    } else if (AutoDbPositionHelper.isMaint(inAgvDestination)) {
      agvOrderType = "MAINTENANCE";
      discriminator = inAgvDestination;
    } else {
      final DriveInstructionStatusEnum diStatusEnum =
              (DriveInstructionStatusEnum) inWiValueSource.getFieldValue(ControlField.DI_STATUS);
      // A present drive-instruction status means a drive instruction exists. Its type then
      // decides: SERVICING gives RECHARGE, ITV_RECEIVE gives RECEIVE, and any other type gives
      // REPOSITION.
      if (diStatusEnum != null) {
        // If there is a drive instruction, we will base AGV order type on that especially when DI type is
        // RECEIVE or RECHARGE.
        final DriveInstructionTypeEnum diTypeEnum =
                (DriveInstructionTypeEnum) inWiValueSource.getFieldValue(ControlField.DI_TYPE);
        if (DriveInstructionTypeEnum.SERVICING.equals(diTypeEnum)) {
          // The destination is the discriminator for the recharge case.
          agvOrderType = "RECHARGE";
          discriminator = inAgvDestination;
        } else if (DriveInstructionTypeEnum.ITV_RECEIVE.equals(diTypeEnum)) {
          agvOrderType = "RECEIVE";
          discriminator = diTypeEnum;
        } else {
          agvOrderType = "REPOSITION";
          discriminator = diStatusEnum;
        }
      } else {

        final WaMovePurposeEnum waMovePurposeEnum =
                (WaMovePurposeEnum) inWiValueSource.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        // Without a drive instruction, the work assignment's purpose maps ITV_DELIVER to DELIVER
        // and ITV_RECEIVE to RECEIVE.
        if (WaMovePurposeEnum.ITV_DELIVER.equals(waMovePurposeEnum)) {
          agvOrderType = "DELIVER";
          discriminator = waMovePurposeEnum;
        } else if (WaMovePurposeEnum.ITV_RECEIVE.equals(waMovePurposeEnum)) {
          agvOrderType = "RECEIVE";
          discriminator = waMovePurposeEnum;
        } else {
          LOGGER.warn(String.format("unexpected waMovePurposeEnum(%s), basing AGV order type on WI move stage", waMovePurposeEnum));
          // Last fallback: a laden move stage means DELIVER, otherwise RECEIVE. For example, a
          // null purpose with PUT_UNDERWAY gives DELIVER, and one with FETCH_UNDERWAY gives
          // RECEIVE.
          final WiMoveStageEnum wiMoveStageEnum =
                  (WiMoveStageEnum) inWiValueSource.getFieldValue(MovesField.WI_MOVE_STAGE);
          discriminator = wiMoveStageEnum;
          if (AutoDbWorkInstructionUtil.isCheLadenBasedOnMoveStage(wiMoveStageEnum)) {
            agvOrderType = "DELIVER";
          } else {
            agvOrderType = "RECEIVE";
          }
        }
      }
    }
    // The discriminator is only used in this log line; it records which clue decided the order
    // type.
    LOGGER.debug(String.format("AGV order type: %s => %s", discriminator, agvOrderType));
    return agvOrderType;
  }

  /**
   * Send a synchronous ESB notification to an AutoDB message endpoint.
   * The notification will be given Join-JDBC treatment.
   *
   * @param inAutoDbMessageEndpoint   Integration framework string that identifies
   * the ESB communication endpoint.
   * @param inEciMessageType          Message type of the payload (i.e. WORK_INSTRUCTION_STATUS) to
   * be sent to the external system.
   * @param inMapPayload              Message content for the external system.
   * @return                          Value returned by the external system.  May be {@code null}.
   */
  @Deprecated
  @Nullable
  public static Object sendSynchronousNotificationToAutoDb(
          @NotNull final String inAutoDbMessageEndpoint,
          @NotNull final String inEciMessageType,
          @NotNull final Map<String, Object> inMapPayload) {
    // The payload is copied into a new HashMap before the message type is set, so the caller's map
    // is not changed. The options ask the ESB to join the current JDBC transaction.
    return ((IESBClient) Roastery.getBean("esbClient"))
            .sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                                         inAutoDbMessageEndpoint,
                                         new EciMessageMutator(new HashMap<String, Object>(inMapPayload))
                                                 .setEciMessageType(inEciMessageType)
                                                 .getEciMessage(),
                                         ImmutableMap.<String, Object>of("n4TxMode", "JOIN_JDBC"),
                                         -1
            );
  }

  private AutoDbWorkInstructionUtil() {
    // prevent instantiation
  }

  private static void innerLoadWisEciMessageMap(@NotNull final Map<String, Object> inOutWisEciMessageMap,
                                                @NotNull final WorkInstruction inWi,
                                                @Nullable final WorkQueue inWorkQueue,
                                                final boolean inForceLoadForInactiveWq) throws BizViolation {
    // An update is skipped only if all of these hold: the queue is a vessel queue, no discharge is
    // in progress, no update is forced, and the queue is inactive. For example, an inactive vessel
    // load queue is skipped with the force flag off and loaded with it on.
    if (inWorkQueue != null && LocTypeEnum.VESSEL.equals(inWorkQueue.getWqPosLocType()) &&
            !isDischargeInProgress(inWorkQueue, inWi) && !inForceLoadForInactiveWq && !inWorkQueue.getActive()) {
      LOGGER.warn(String.format("inactive WorkQueue(%s); WI(%s) will not be updated",
                                inWorkQueue.getWqName(),
                                inWi.describeWi()
      ));
      return;
    }

    // Each required lookup throws a BizViolation naming the missing field, and it does so before
    // anything is written to the map.
    final UnitFacilityVisit ufv = findWiUfv(inWi);
    // The sequence is narrowed to int; a value beyond the int range throws
    // IllegalArgumentException from convertToInt.
    final Integer orderSeq = findWiSequence(inWi);
    final Unit unit = findUfvUnit(ufv);
    final Double unitGoodsAndCtrWtKg = findUnitGoodsAndCtrWtKg(unit);
    final Equipment eq = findPrimaryEq(unit);
    @NotNull final String eqId = eq.getEqIdFull();
    final EquipType eqEquipType = findEqEquipType(eq);
    @NotNull final String containerIso = eqEquipType.getEqtypId();
    // Both values are read in millimetres despite the variable names, and are converted to
    // centimetres below.
    final Long containerLengthCm = eq.getEqLengthMm();
    final Long containerHeightCm = eq.getEqHeightMm();
    if (containerLengthCm == null || containerHeightCm == null) {
      throw newEciProcessingException(String.format("EqLengthMm and/or EqHeightMm from Equipment(%s)",
                                                    eq.getPrimaryKey()
      ));
    }
    // Millimetres are divided down to centimetres and then narrowed by convertToInt. A fractional
    // result loses its fraction through intValue, so 6058 mm becomes 605.8 and then 605.
    final Integer containerLengthCmInt =
            convertToInt(UnitUtils.convertTo(containerLengthCm, LengthUnitEnum.MILLIMETERS, LengthUnitEnum.CENTIMETERS));
    final Integer containerHeightCmInt =
            convertToInt(UnitUtils.convertTo(containerHeightCm, LengthUnitEnum.MILLIMETERS, LengthUnitEnum.CENTIMETERS));
    final boolean isTank = eqEquipType.isTank();
    final String isTankString = isTank ? "YES" : "NO";
    // Rack suitability is evaluated with a null argument, and the result is sent as the text YES
    // or NO.
    final boolean isRackSuitable = (new WorkInstructionFact(inWi)).isRackSuitable(null);
    final String isRankSuitableString = isRackSuitable ? "YES" : "NO";
    final String logicalPredecessor;
    final String physicalPredecessor;
    final Integer marginWeightKg;
    final String stowFactor;
    // Predecessors, margin weight and stow factor are computed only for vessel loads; for every
    // other move kind these fields are sent as null.
    if (WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind())) {
      logicalPredecessor = findLogicalPredecessorEquipmentIdForLoadWi(inWi);
      physicalPredecessor = findPhysicalPredecessorEquipmentIdForLoadWi(inWi);
      marginWeightKg = convertToInt(InventoryControlUtils.findMarginWeight(unitGoodsAndCtrWtKg));
      stowFactor = ControlUtils.calculateWiStowFactor(inWi, ufv, unit, eqId);
    } else {
      logicalPredecessor = null;
      physicalPredecessor = null;
      marginWeightKg = null;
      stowFactor= null;
    }

    // The AutoDB queue id comes from the WI's own work queue, not from the queue passed in, so the
    // two may differ.
    final AutoDbWqId autoDbWqId = AutoDbWqId.of(inWi.getWiWorkQueue());

    // Container reference may not exist.
    final Container container = Container.findContainerWithoutValidation(eqId);
    final String topTankRail;
    final String bottomTankRail;
    // Tank rail flags need a container reference. Without one, both flags are UNKNOWN even for a
    // tank.
    if (container != null) {
      TankRailTypeEnum tankRailTypeEnum = container.getEqTankRails();
      topTankRail = containerTankRailType(tankRailTypeEnum, TankRailTypeEnum.TOP);
      bottomTankRail = containerTankRailType(tankRailTypeEnum, TankRailTypeEnum.BOTTOM);
    } else {
      topTankRail = UNKNOWN;
      bottomTankRail = UNKNOWN;
    }

    final String eciAdapterId;
    if (inOutWisEciMessageMap.containsKey("eciAdapterId")) {
      // An adapter id the caller already put in the map is used as is, with no lookup.
      eciAdapterId = (String) inOutWisEciMessageMap.get("eciAdapterId");
    } else {
      // The adapter id is cached in the map so that it is looked up only once.
      eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
      inOutWisEciMessageMap.put("eciAdapterId", eciAdapterId);
    }

    // Let's set ECI message type if caller has not already done it.
    if(!inOutWisEciMessageMap.containsKey("ECIMESSAGETYPE")) {
      inOutWisEciMessageMap.put("ECIMESSAGETYPE", "work_instruction_status");
    }
    // findHold, findMoveKindForAutoDb and findMoveStageForEcs may throw a BizViolation while this
    // chain runs. findCarryReference also writes WIS_GKEYS_CARRY into the same map as a side
    // effect.
    new EciMessageMutator(inOutWisEciMessageMap)
            .setEciMessageField("CONTAINERID", eqId)
            .setEciMessageField("CONTAINERWIREF", inWi.getWiGkey())
            .setEciMessageField("CONTAINERLENGTHCM", containerLengthCmInt)
            .setEciMessageField("CONTAINERHEIGHTCM", containerHeightCmInt)
            .setEciMessageField("CONTAINERWEIGHTKG", convertToInt(unitGoodsAndCtrWtKg))
            .setEciMessageField("CONTAINERISO", containerIso)
            .setEciMessageField("ISTANK", isTankString)
            .setEciMessageField("RACKSUITABLE", isRankSuitableString)
            .setEciMessageField("HOLD", findHold(eciAdapterId, inWi))
            .setEciMessageField("ORDERSEQ", orderSeq)
            .setEciMessageField("MOVEKIND", findMoveKindForAutoDb(eciAdapterId, inWi))
            .setEciMessageField("MOVESTAGE", findMoveStageForEcs(eciAdapterId, inWi))
            .setEciMessageField("CONTAINERSTOWFACTOR", stowFactor)
            .setEciMessageField("CONTAINERWEIGHTMARGINKG", marginWeightKg)
                    // TODO: Should we rename to LOGICALPREDECESSORKEY instead of referring to it as EquipmentId
            .setEciMessageField("LOGICALPREDECESSOR", logicalPredecessor)
            .setEciMessageField("PHYSICALPREDECESSOR", physicalPredecessor)
            .setEciMessageField("CARRYREFERENCE", findCarryReference(inWi, inOutWisEciMessageMap))
            .setEciMessageField("WORKQUEUE", autoDbWqId.toString())
            .setEciMessageField("WIS_HASTOPRAILS", topTankRail)
            .setEciMessageField("WIS_HASBOTTOMRAILS", bottomTankRail);
    // POINTOFWORK is written only when a queue was passed in, and quay-crane data only when that
    // queue is on a vessel.
    if (inWorkQueue != null) {
      inOutWisEciMessageMap.put("POINTOFWORK", findPointOfWork(inWorkQueue));
      if (LocTypeEnum.VESSEL.equals(inWorkQueue.getWqPosLocType())) {
        loadQCData(inOutWisEciMessageMap, eciAdapterId, inWi, ufv);
      }
    }
  }

  public static int convertToInt(@NotNull final Number inValue) {
    // The range check uses the double value. For example, 3000000000 is above Integer.MAX_VALUE
    // and throws IllegalArgumentException, while 12.7 passes and becomes 12 through intValue.
    final double doubleValue = inValue.doubleValue();
    if (doubleValue < Integer.MIN_VALUE || doubleValue > Integer.MAX_VALUE) {
      final String exceptionMessage = String.format("value out of range(%s) for java.lang.Integer", inValue);
      LOGGER.error(exceptionMessage);
      throw new IllegalArgumentException(exceptionMessage);
    }

    return inValue.intValue();
  }

  private static <K> void transformN4ToEciField(@NotNull final MetafieldId inN4Metafield,
                                                @NotNull K inEciValueKey,
                                                @NotNull final Class<?> inEciMetafieldType,
                                                @NotNull final Map<K, Object> inOutTargetEciMap,
                                                @NotNull final ValueMap inN4ValueMap) {
    // The adapter id is looked up on every call, so calculatePositionsForWi repeats the lookup for
    // its origin and destination.
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
    final Object transformedEciValue = EciExtensionUtils.transformN4ToEci(eciAdapterId, inN4Metafield, inN4ValueMap);
    // isInstance is false for null, so a null transform result is logged like a wrong type, and
    // the target map keeps no entry for the key.
    if (!inEciMetafieldType.isInstance(transformedEciValue)) {
      LOGGER.error(String.format("failed to transform(%s) into(%s) for(%s); transformed type(%s) is not of expected type(%s)",
                                 inN4Metafield,
                                 inEciValueKey,
                                 valueMapToString(inN4ValueMap),
                                 (transformedEciValue == null ? null : transformedEciValue.getClass()),
                                 inEciMetafieldType
      ));
      return;
    }

    inOutTargetEciMap.put(inEciValueKey, transformedEciValue);
  }

  /**
   * Creates a string representation of the provided instance.  The string is suitable for
   * logging purposes.
   *
   * @param inValueMap            Object to be rendered to a string.
   * @return                      String representation of the provided object's internal state.
   */
  @NotNull
  private static String valueMapToString(@NotNull final ValueMap inValueMap) {
    // Used only for logging; it lists every field of the value map with its qualified id and
    // value.
    final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(inValueMap.getClass());
    for (final MetafieldId metafieldId : inValueMap.getFields()) {
      toStringHelper.add(metafieldId.getQualifiedId(), inValueMap.getFieldValue(metafieldId));
    }

    return toStringHelper.toString();
  }

  /**
   * Analyzes a TankRailTypeEnum value to determine if a rail is present for a given position
   * or not.
   *
   * @param inContainerTankRailTypeEnum Container's tank railing configuration.  May be {@code null} indicating
   * "unknown" configuration.
   * @param inWhichTankRailType         The rail position (top or bottom) being inquired about.
   * @return                            A {@link AutoDbWorkInstructionUtil#YES} or {@link AutoDbWorkInstructionUtil#NO} value,
   *                                    depending upon whether the railing exists or not.  {@link AutoDbWorkInstructionUtil#UNKNOWN}
   *                                    is returned when the {@link Container} has an unknown railing configuration.
   */
  @NotNull
  private static String containerTankRailType(@Nullable final TankRailTypeEnum inContainerTankRailTypeEnum,
                                              @NotNull final TankRailTypeEnum inWhichTankRailType) {
    // A null rail configuration gives UNKNOWN. BOTH gives YES for either rail, and a single rail
    // gives YES only for the matching position. For example, TOP asked about BOTTOM gives NO.
    if( inContainerTankRailTypeEnum == null) {
      return UNKNOWN;
    }
    if (!TankRailTypeEnum.BOTH.equals(inContainerTankRailTypeEnum) &&
            !inWhichTankRailType.equals(inContainerTankRailTypeEnum)){
      return NO;
    }
    return YES;
  }

  @NotNull
  private static BizViolation newEciProcessingException(@NotNull final String inExceptionMessage) {
    // Logs when the violation is built, not when it is thrown; callers must throw the returned
    // value themselves.
    LOGGER.error(String.format("generating BizViolation(%s)", inExceptionMessage));
    return BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, inExceptionMessage);
  }

  /**
   * This function resolves LocPosition of the given work instruction.
   * The resolved LocPosition is used for CarrierVisit determination for the work instruction.
   * In case of VeslDisch, ufv's arrivePosition is returned,
   * In case of VeslLoad, WI's position is returned.
   * In other cases, null value is returned.
   * @param inWi                    Work instruction under consideration.
   * @param inUnitFacilityVisit        UFV for the work instruction.
   * @return                        LocPosition of the work instruction.
   */
  @Nullable
  private static LocPosition findLocPosition(@NotNull final WorkInstruction inWi, @Nullable UnitFacilityVisit inUnitFacilityVisit) {
    // The position is the one tied to the vessel: the unit's arrival position for a discharge and
    // the WI position for a load. For a discharge, a null UFV argument falls back to the WI's own
    // UFV.
    @NotNull final WiMoveKindEnum wiMoveKindEnum = inWi.getWiMoveKind();
    final LocPosition locPosition;
    if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
      final UnitFacilityVisit ufv = (inUnitFacilityVisit != null) ? inUnitFacilityVisit : inWi.getWiUfv();
      locPosition = ufv.getUfvArrivePosition();
    } else if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
      locPosition = inWi.getWiPosition();
    } else {
      return null;
    }
    if (locPosition == null) {
      LOGGER.warn(String.format("LocPosition is null for the inWi: %s", ControlUtils.describeWi(inWi)));
    }
    return locPosition;
  }

  /**
   * Gets a string indicating the container door direction on the quay.
   * Algorithm:
   * Container is oriented High Bollard only if (*):
   * * Door direction is "FWD", AND
   * * The quay is oriented "HIGH BOLLARD", OR
   * * Door direction is "AFT", AND
   * * The quay is oriented "LOW BOLLARD
   * (*) unless the quay is oriented UNKNOWN.
   * @param inFwdOffsetGreaterThanAftOffsetIndicator   Quay's bollard orientation.
   * @param inWorkInstruction                         Work instruction being considered.
   * @param inDoorDirectionEnum                       The container's door direction.
   * @return                    a string indicating the container door direction on the quay.
   */
  @NotNull
  private static String findDoorDirectionOnQuayString(@Nullable final Boolean inFwdOffsetGreaterThanAftOffsetIndicator,
                                                      @NotNull final WorkInstruction inWorkInstruction,
                                                      @Nullable final DoorDirectionEnum inDoorDirectionEnum) {
    // HIGHBOLLARD when the indicator equals "door is FWD", otherwise LOWBOLLARD. For example, true
    // with FWD gives HIGHBOLLARD, true with AFT gives LOWBOLLARD, and false with AFT gives
    // HIGHBOLLARD. A null indicator or a door that is neither FWD nor AFT gives UNKNOWN.
    final boolean doorDirectionIsAft = DoorDirectionEnum.AFT.equals(inDoorDirectionEnum);
    final boolean doorDirectionIsFwd = DoorDirectionEnum.FWD.equals(inDoorDirectionEnum);
    if (inFwdOffsetGreaterThanAftOffsetIndicator != null && (doorDirectionIsAft || doorDirectionIsFwd)) {
      // The usual case.
      return inFwdOffsetGreaterThanAftOffsetIndicator.booleanValue() == doorDirectionIsFwd ? HIGH_BOLLARD : LOW_BOLLARD;
    } else {
      // Probably the case that the model default door direction is not set.
      LOGGER.error(String.format("Ship bin model default door direction is probably not set, " +
          "door direction(%s) for WI(%s) is unknown ",
        (inDoorDirectionEnum == null) ? null : inDoorDirectionEnum.getKey(), ControlUtils.describeWi(inWorkInstruction)));
      return UNKNOWN;
    }
  }

  /**
   * Called only for vessel queues, after the common fields are set. The lift reference is computed
   * first so that WIS_GKEYS_LIFT may already be filled before the empty default is considered.
   */
  private static void loadQCData(@NotNull Map<String, Object> inOutAutoDbEciWIMessageMap,
                                 @NotNull String inEciAdapterId,
                                 @NotNull WorkInstruction inWorkInstruction,
                                 @NotNull UnitFacilityVisit inUnitFacilityVisit) {
    @NotNull final WiMoveKindEnum wiMoveKindEnum = inWorkInstruction.getWiMoveKind();
    final Long liftReference = findLiftReferenceForThisWiAndOthersInSpreader(inWorkInstruction, inOutAutoDbEciWIMessageMap);
    final String relativePositionOnCarrier = findRelativePositionOnCarrier(inWorkInstruction);
    final String containerQcLocType = findContainerQcLocType(inEciAdapterId, inWorkInstruction);
    final String containerNextQcLocType = findContainerNextQcLocType(inEciAdapterId, inWorkInstruction);
    final String originCarrierSlot;
    final String destinationCarrierSlot;
    final String doorDirectionOnCarrier;
    // Shift-on-board moves have ship slots at both ends, so they get origin and destination slots
    // and a door direction of NA. A load has only a destination slot, a discharge only an origin
    // slot, and both resolve the door direction. Other move kinds send nulls.
    if (WiMoveKindEnum.ShiftOnBoard.equals(wiMoveKindEnum)) {
      originCarrierSlot = findOriginCarrierSlot(inEciAdapterId, inUnitFacilityVisit);
      destinationCarrierSlot = findDestinationCarrierSlot(inEciAdapterId, inWorkInstruction);
      doorDirectionOnCarrier = NA;
    } else if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
      originCarrierSlot = null;
      doorDirectionOnCarrier = findDoorDirectionOnCarrierString(inWorkInstruction);
      destinationCarrierSlot = findDestinationCarrierSlot(inEciAdapterId, inWorkInstruction);
    } else if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
      originCarrierSlot = findOriginCarrierSlot(inEciAdapterId, inUnitFacilityVisit);
      destinationCarrierSlot = null;
      doorDirectionOnCarrier = findDoorDirectionOnCarrierString(inWorkInstruction);
    } else {
      originCarrierSlot = null;
      destinationCarrierSlot = null;
      doorDirectionOnCarrier = null;
    }

    // Ensures WIS_GKEYS_LIFT is always present, as an empty list, when no tandem or twin entries
    // were written.
    if (!inOutAutoDbEciWIMessageMap.containsKey("WIS_GKEYS_LIFT")) {
      inOutAutoDbEciWIMessageMap.put("WIS_GKEYS_LIFT", Collections.emptyList());
    }

    new EciMessageMutator(inOutAutoDbEciWIMessageMap)
            .setEciMessageField("LIFTREFERENCE", liftReference)
            .setEciMessageField("WIS_ORIGINCARRIERSLOT", originCarrierSlot)
            .setEciMessageField("WIS_CONTAINERQCLOCTYPE", containerQcLocType)
            .setEciMessageField("WIS_CONTAINERNEXTQCLOCTYPE", containerNextQcLocType)
            .setEciMessageField("OFFSETTOBAYCENTERCM", findBayBerthLoc(inWorkInstruction))
            .setEciMessageField("CONTAINERORIENTATIONONCARRIER", doorDirectionOnCarrier)
            .setEciMessageField("RELATIVEPOSITIONONCARRIER", relativePositionOnCarrier)
            .setEciMessageField("WIS_DESTINATIONCARRIERSLOT", destinationCarrierSlot);

  }

  @Nullable
  public static String findRelativePositionOnCarrier(@NotNull final WorkInstruction inWorkInstruction) {
    // A completed move returns the DO_NOT_UPDATE marker so the value already held in AutoDB is
    // kept.
    if (inWorkInstruction.isWiMoveComplete()) {
      return "DO_NOT_UPDATE";
    }
    final WiMoveKindEnum wiMoveKindEnum = inWorkInstruction.getWiMoveKind();
    if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum) || WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
        // A single lift, with no twin and no tandem set, is always CENTER for both hoist and
        // spreader, with no orientation lookup.
        if(TwinWithEnum.NONE.equals(inWorkInstruction.getWiTwinWith()) && !inWorkInstruction.isPartOfTandemSet()){
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("it is a single move for WorkInstruction(%s)", inWorkInstruction.getWiGkey()));
          }
          return AUTO_DB_FIELD_TRANSFORMER.convertHoistPosToAutoDb(SpreaderOrientation.HoistPositionEnum.CENTER) +
                  "." + AUTO_DB_FIELD_TRANSFORMER.convertSpreaderPosToAutoDb(SpreaderOrientation.SpreaderPositionEnum.CENTER);
        }
        // Twin and tandem lifts take the spreader orientation resolved for the WI; an UNKNOWN
        // hoist or spreader position gives null after logging an error.
        final SpreaderOrientation spreaderOrientation = SpreaderOrientationResolver.getSpreaderOrientation(inWorkInstruction);
        final SpreaderOrientation.HoistPositionEnum hoistPositionEnum = spreaderOrientation.getHoistPosition();
        if ( SpreaderOrientation.HoistPositionEnum.UNKNOWN == hoistPositionEnum){
          LOGGER.error(String.format(LOGMESGTEMPLATE_UNKNOWN_HOIST_POSITION, inWorkInstruction.getWiGkey()));
          return null;
        }
        final SpreaderOrientation.SpreaderPositionEnum spreaderPositionEnum = spreaderOrientation.getSpreaderPosition();
        if ( SpreaderOrientation.SpreaderPositionEnum.UNKNOWN == spreaderPositionEnum){
          LOGGER.error(String.format(LOGMESGTEMPLATE_UNKNOWN_SPREADER_POSITION, inWorkInstruction.getWiGkey()));
          return null;
        }
        // The result is the AutoDB hoist code and the AutoDB spreader code joined by a dot.
        return AUTO_DB_FIELD_TRANSFORMER.convertHoistPosToAutoDb(hoistPositionEnum) + "." +
                AUTO_DB_FIELD_TRANSFORMER.convertSpreaderPosToAutoDb(spreaderPositionEnum);

    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("relativePositionOnCarrier is null, since wiMoveKindEnum(%s)", wiMoveKindEnum));
      }
    }
    // Move kinds other than vessel load and discharge have no relative position on the carrier.
    return null;
  }

  /**
   * Finds the scheduled twin carry companion of the given work instruction and records the carry
   * reference in the message map.
   *
   * @param inWi                        The work instruction for searching its twin.
   * @param inOutAutoDbEciWIMessageMap  The map passed to the EAI script needs to be updated for twin information.
   * @return                            The Carry Reference value of the given two work instructions, which is the
   *                                    smaller of the two GKEYs, or {@code null} if there is no companion.
   * @throws BizViolation  If the carry companion cannot be determined.
   */
  @Nullable
  public static Long findCarryReference(@NotNull final WorkInstruction inWi,
                                        @NotNull final Map<String, Object> inOutAutoDbEciWIMessageMap)
          throws BizViolation {

    // The companion comes from the control finder's scheduled twin-carry search, which may throw a
    // BizViolation. With no companion, an empty WIS_GKEYS_CARRY list is stored so the key is
    // always present.
    WorkInstruction wiCompanion = findTwinCarryCompanion(inWi);
    if (wiCompanion == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("carryReference is null since the WI(%s) is not twinned", inWi.describeWi()));
      }
      inOutAutoDbEciWIMessageMap.put("WIS_GKEYS_CARRY", Collections.emptyList());
      return null;
    }

    final long wiCompanionGkey = (Long) Preconditions.checkNotNull(wiCompanion.getWiGkey());
    // The carry reference is the smaller gkey of the pair; WIs 712 and 709 both report 709, so
    // twin partners share one reference.
    final long carryRef = Math.min((Long) Preconditions.checkNotNull(inWi.getWiGkey()), wiCompanionGkey);

    final Map<String, Object> messageMap = ImmutableMap.<String, Object>of(
            "WI_STATUS_PRIMARY_WI", inWi.getWiGkey(),
            "CONTAINERWIREF", wiCompanionGkey,
            "CARRYREFERENCE", carryRef
    );
    inOutAutoDbEciWIMessageMap.put("WIS_GKEYS_CARRY", Collections.<Map<String, Object>>singletonList(messageMap));

    return carryRef;
  }

  private static long findMinWiGkeyInLiftedSet(
          @NotNull final WorkInstruction inWi,
          @NotNull final Iterable<WorkInstruction> inWiSet) {
    // The search starts from the given WI's own gkey, so the result is never larger than it, even
    // if the other WIs all have bigger gkeys.
    long minWiGkey = inWi.getWiGkey();
    for (final WorkInstruction theWi : inWiSet) {
      final long theWiGkey = (Long) Preconditions.checkNotNull(theWi.getWiGkey());
      if (theWiGkey < minWiGkey) {
        minWiGkey = theWiGkey;
      }
    }

    return minWiGkey;
  }

  /**
   * Finds the carrier slot of the last known or, failing that, the arrival vessel position of the ufv.
   *
   * @param inUfv               Unit whose position is under consideration.
   * @return  The carrier slot string of the unit, or {@code null} if it cannot be determined.
   */
  @Nullable
  private static String findOriginCarrierSlot(@NotNull final String inEciAdapterId,
                                              @NotNull final UnitFacilityVisit inUfv) {
    final LocPosition lastPosition = inUfv.getUfvLastKnownPosition();
    final LocPosition arrivalPosition = inUfv.getUfvArrivePosition();
    final LocPosition locPosition;
    // A vessel last-known position is preferred. A vessel arrival position is used next, with a
    // warning. With neither, there is no origin slot.
    if (null != lastPosition && lastPosition.isVesselPosition()) {
      locPosition = lastPosition;
    } else if (null != arrivalPosition && arrivalPosition.isVesselPosition()) {
      LOGGER.warn("Last known position for " + inUfv + " is null or not a vessel position. using Ufv arrival position to determine Origin Carrier Slot.");
      locPosition = arrivalPosition;
    } else {
      LOGGER.warn("Last known position for " + inUfv + " is null or not a vessel position. Cannot determine " +
        "Origin Carrier Slot.");
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("For " + inUfv + " Last known position for ufv is " + lastPosition + " and arrive " +
          "position is " + inUfv.getUfvArrivePosition());
      }
      locPosition = null;
    }
    if (locPosition == null) {
      LOGGER.warn(String.format("locPosition is null for ufv(%s)", inUfv));
      return null;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Using " + locPosition + " of " + inUfv + " for determining Origin Carrier Slot");
    }
    // Only the slot is passed to the transform; a non-String result gives null instead of an
    // error.
    final ValueObject posVao = new ValueObject("");
    posVao.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, locPosition);
    final Object transformationResult =
            EciExtensionUtils.transformN4ToEci(inEciAdapterId, InventoryBizMetafield.WI_FROM_POS_SLOT, posVao);
    if (!(transformationResult instanceof String)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("failure creating ECI position for(%s)", locPosition));
      }
      return null;
    }

    return transformationResult.toString();
  }

  /**
   * Finds the carrier slot for the position pointed to by the WI.
   *
   * @param inWorkInstruction       Work instruction whose position is under consideration.
   * @return  The carrier slot string, or {@code null} if it cannot be determined.
   */
  @Nullable
  private static String findDestinationCarrierSlot(@NotNull final String inEciAdapterId,
                                                   @NotNull final WorkInstruction inWorkInstruction) {
    LocPosition locPosition = inWorkInstruction.getWiPosition();
    if (locPosition == null) {
      LOGGER.warn(String.format("locPosition is null for WI(%s)", inWorkInstruction));
      return null;
    }
    // A completed load whose WI position is not on the vessel falls back to the unit's last known
    // position. If that is not on a vessel either, null is returned.
    if (inWorkInstruction.isWiMoveComplete() && WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind())
        && !LocTypeEnum.VESSEL.equals(locPosition.getPosLocType())) {
        // For a completed load WI whose position is not a vessel position, fall back to the
        // UFV's last known position.
        final UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
        locPosition = ufv.getUfvLastKnownPosition();
        if (!LocTypeEnum.VESSEL.equals(locPosition.getPosLocType())) {
          LOGGER.warn(String.format("For completed %s neither WI location or UFV location is vessel",
              inWorkInstruction.describeWi()));
          return null;
        }
    }
    final ValueObject posVao = new ValueObject("");
    posVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, locPosition);
    final Object transformationResult =
        EciExtensionUtils.transformN4ToEci(inEciAdapterId, InventoryBizMetafield.WI_TO_POS_SLOT, posVao);
    if (!(transformationResult instanceof String)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("failure creating ECI position for(%s)", locPosition));
      }
      return null;
    }

    return transformationResult.toString();
  }

  @Nullable
  private static String findContainerQcLocType(@NotNull final String inEciAdapterId,
                                               @NotNull final WorkInstruction inWi) {
    @NotNull final WiMoveKindEnum wiMoveKindEnum = inWi.getWiMoveKind();
    // A completed load returns DO_NOT_UPDATE. Otherwise a missing from position gives null. The
    // transform itself is keyed by the WI gkey, not by the position.
    if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)
        && inWi.isWiMoveComplete()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("container_qc_loc_type is null, because the WI(%s) is completed",
            inWi.describeWi()));
      }
      return "DO_NOT_UPDATE";
    }
    final LocPosition locPosition = inWi.getWiFromPosition();
    if (null == locPosition) {
      LOGGER.warn(String.format("locPosition is null for WI(%s)", inWi.describeWi()));
      return null;
    }
    final Object transformationResult =
            EciExtensionUtils.transformN4ToEci(inEciAdapterId, EciBizMetafield.ECI_UNIT_QC_LOC_TYPE, inWi.getWiGkey());
    if (!(transformationResult instanceof String)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("failure creating ECI position for(%s)", locPosition));
      }
      return null;
    }

    return transformationResult.toString();
  }

  @Nullable
  private static String findContainerNextQcLocType(@NotNull final String inEciAdapterId,
                                                   @NotNull final WorkInstruction inWi) {
    // Any completed WI returns DO_NOT_UPDATE. So does a discharge at CARRY_COMPLETE, PUT_UNDERWAY
    // or PUT_COMPLETE, since the unit has already left the quay crane.
    if (inWi.isWiMoveComplete()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("containerNextQcLocType is not going to be updated, because %s move stage is %s",
            inWi, inWi.getWiMoveStage().getKey()));
      }
      return "DO_NOT_UPDATE";
    }

    if (WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind())
        && MOVESTAGES_FOR_DONOTUPDATE_NEXTQCLOCTYPE_DSCH.contains(inWi.getWiMoveStage())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(
            "containerNextQcLocType is not going to be updated, because %s move stage is %s for %s",
            inWi, inWi.getWiMoveStage().getKey(), inWi.getWiMoveKind().getKey()));
      }
      return "DO_NOT_UPDATE";
    }
    // A null result passes through the cast and is returned as null; a non-String result throws
    // ClassCastException.
    final String transformationResult = (String) EciExtensionUtils.transformN4ToEci(inEciAdapterId,
                                                                                    EciBizMetafield.ECI_UNIT_NEXT_LOC_TYPE,
                                                                                    inWi.getWiGkey());
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("ContainerNextQcLocType is going to be updated to(%s)",
          transformationResult));
    }
    return transformationResult;
  }

  @Nullable
  private static String findPhysicalPredecessorEquipmentIdForLoadWi(@NotNull final WorkInstruction inLoadWorkInstruction) {
    // The finder bean is looked up on each call. A missing predecessor gives a null equipment id.
    final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
    return getEquipmentIdForWi(controlFinder.findPhysicalPredecessorForLoadWi(inLoadWorkInstruction));
  }

  @Nullable
  private static String findLogicalPredecessorEquipmentIdForLoadWi(@NotNull final WorkInstruction inLoadWorkInstruction) {
    final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
    return getEquipmentIdForWi(controlFinder.findLogicalPredecessorForLoadWi(inLoadWorkInstruction));
  }

  @Nullable
  private static WorkInstruction findTwinCarryCompanion(@NotNull final WorkInstruction inWi) throws BizViolation {
    // Any BizViolation from the finder propagates to findCarryReference and from there to the WIS
    // load.
    final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
    return controlFinder.findScheduledTwinCarryCompanion(inWi);
  }

  @Nullable
  private static String getEquipmentIdForWi(@Nullable final WorkInstruction inWorkInstruction) {
    // Null-tolerant, so both predecessor lookups can pass their finder results straight through.
    if (inWorkInstruction == null) {
      return null;
    }
    return inWorkInstruction.getPrimaryEqId();
  }

  @NotNull
  private static String findHold(@NotNull final String inEciAdapterId, @NotNull final WorkInstruction inWi)
          throws BizViolation {
    // A WI without a suspend state cannot be sent, so it throws a BizViolation.
    WiSuspendStateEnum suspendState = inWi.getWiSuspendState();
    if (suspendState == null) {
      final String complaint = String.format(ERRMSG_TEMPLATE_NULLFIELDVALUE, MovesField.WI_SUSPEND_STATE);
      LOGGER.error(complaint);
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }
    if (WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind())) {
      // For a non-strict vessel load on hold, the FlexibleLoadSwapConfiguration library can list
      // states that may still be swapped. Such a state is reported as NONE, so AutoDB sees no
      // hold. Strict loads and other move kinds keep their real state.
      if (!inWi.getWiIsStrictLoad() && !WiSuspendStateEnum.NONE.equals(suspendState)) {
        final IFlexibleLoadSwapConfiguration iFlexibleLoadSwapConfiguration = (IFlexibleLoadSwapConfiguration) ExtensionUtils.getLibrary(ContextHelper.getThreadUserContext(),
                                                                                                                                          "FlexibleLoadSwapConfiguration"
        );
        if (iFlexibleLoadSwapConfiguration != null) {
          Collection<WiSuspendStateEnum> suspendStatesAllowedToSwap =
                  IFlexibleLoadSwapConfiguration.getSuspendStatesAllowedToSwap(iFlexibleLoadSwapConfiguration);
          if (suspendStatesAllowedToSwap.contains(suspendState)) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(
                      "findHold: "
                              + suspendState
                              + " for "
                              + inWi.describeWi()
                              + " is allowed for flexible load swapping according to "
                              + "FlexibleLoadSwapConfiguration"
                              + ", updating to "
                              + WiSuspendStateEnum.NONE);
            }
            suspendState = WiSuspendStateEnum.NONE;
          }
        }
      }
    }
    // A null transform result throws NullPointerException, so every WIS message carries a hold
    // value.
    return (String) Preconditions.checkNotNull(EciExtensionUtils.transformN4ToEci(inEciAdapterId,
                                                                                  MovesField.WI_SUSPEND_STATE,
                                                                                  suspendState
    ));
  }

  @NotNull
  private static String findMoveKindForAutoDb(@NotNull final String inEciAdapterId,
                                              @NotNull final WorkInstruction inWi) throws BizViolation {
    // A null move kind throws a BizViolation before the transform is tried.
    final WiMoveKindEnum moveKindEnum = inWi.getWiMoveKind();
    if (moveKindEnum == null) {
      final String complaint = String.format(ERRMSG_TEMPLATE_NULLFIELDVALUE, MovesField.WI_MOVE_KIND);
      LOGGER.error(complaint);
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }
    return (String) Preconditions.checkNotNull(EciExtensionUtils.transformN4ToEci(inEciAdapterId,
                                                                                  MovesField.WI_MOVE_KIND,
                                                                                  moveKindEnum
    ));
  }

  @Nullable
  private static String findPointOfWork(@NotNull final WorkQueue inWorkQueue) {
    final PointOfWork pow = inWorkQueue.getWqPowViaWorkShift();
    if (pow == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("pow is null for WorkQueue(%s)", inWorkQueue));
      }
      return null;
    }

    final String powName = pow.getPointofworkName();
    if (powName == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("pow name is null for WorkQueue(%s)", inWorkQueue));
      }
      return null;
    }

    // The text from the last "~" onward is dropped only when the "~" is not the first character.
    // "A~B~C" becomes "A~B", while "~X" and "A" are returned whole.
    final int virtualPowIdx = powName.lastIndexOf("~");
    return virtualPowIdx > 0 ? powName.substring(0, virtualPowIdx) : powName;
  }

  @NotNull
  private static String findMoveStageForEcs(@NotNull final String inEciAdapterId,
                                            @NotNull final WorkInstruction inWi) throws BizViolation {
    // A null move stage throws a BizViolation; a null transform result throws
    // NullPointerException.
    final WiMoveStageEnum wiMoveStage = inWi.getWiMoveStage();
    if (wiMoveStage == null) {
      final String complaint = String.format(ERRMSG_TEMPLATE_NULLFIELDVALUE, MovesField.WI_MOVE_STAGE);
      LOGGER.error(complaint);
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }
    return (String) Preconditions.checkNotNull(EciExtensionUtils.transformN4ToEci(inEciAdapterId,
                                                                                  MovesField.WI_MOVE_STAGE,
                                                                                  wiMoveStage
    ));
  }

  @Nullable
  private static Short getChassisRelatedAscOrdersPeerVehicleType(@Nullable final Serializable inTranGkey) {
    // Returns a type code from the truck's chassis data, or null so that the caller falls back to
    // 3. Each missing link (transaction gkey, transaction, truck visit, chassis profile) ends the
    // search with null.
    if (inTranGkey == null) {
      return null;
    }

    final TruckTransaction truckTransaction =
            (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, inTranGkey);
    if (truckTransaction == null) {
      final String identifier = String.format("inTranGkey(%s)", inTranGkey);
      LOGGER.error(String.format(LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_FOR_S_S,
                                 identifier,
                                 "can't retrieve truck transaction"
      ));
      return null;
    }

    final TruckVisitDetails truckVisitDetails = truckTransaction.getTranTruckVisit();
    if (truckVisitDetails == null) {
      LOGGER.error(String.format(LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_FOR_S_S,
                                 truckTransaction,
                                 "can't retrieve truck visit details"
      ));
      return null;
    }

    // The visit's overall chassis length is tried before the chassis profile; a length in the
    // 30-foot window returns 5.
    final Short vehTypeFromTvdtlsChassisLength =
            getAscOrdersPeerVehicleTypeFromChassisLength(truckVisitDetails.getTvdtlsChassisLengthOverall());
    if (vehTypeFromTvdtlsChassisLength != null) {
      return vehTypeFromTvdtlsChassisLength;
    }

    final ChassisProfile chassisProfile = truckVisitDetails.getTvdtlsChassisProfile();
    if (chassisProfile == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_FOR_S_S,
                                   truckVisitDetails,
                                   "can't retrieve chassis profile"
        ));
      }
      return null;
    }

    final Short vehTypeFromChsproChassisLength =
            getAscOrdersPeerVehicleTypeFromChassisLength(chassisProfile.getChproLengthOverall());
    if (vehTypeFromChsproChassisLength != null) {
      return vehTypeFromChsproChassisLength;
    }

    // With one chassis, 1 TEU gives 4 and 2 TEU gives 6. With two chassis, the TEU pairs (1,1),
    // (1,2) and (2,1) give 7, 8 and 9. Any other count or combination gives null.
    final int chassisCount = chassisProfile.getChassisCount();
    if (chassisCount == 1) {
      final int totalTeu = chassisProfile.getTotalTeu();
      if (totalTeu == 1) {
        return (short) 4;
      } else if (totalTeu == 2) {
        return (short) 6;
      }

      // Ambiguous mapping
      if (LOGGER.isDebugEnabled()) {
        final String detail = String.format("chs(%s), %s TEU on 1 chs", chassisProfile, totalTeu);
        LOGGER.debug(String.format(LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_FOR_S_S, truckTransaction, detail));
      }
      return null;
    } else if (chassisCount == 2) {
      final int chassis1Teu = chassisProfile.getChproChassis1Teu();
      final int chassis2Teu = chassisProfile.getChproChassis2Teu();
      if (chassis1Teu == 1 && chassis2Teu == 1) {
        return (short) 7;
      } else if (chassis1Teu == 1 && chassis2Teu == 2) {
        return (short) 8;
      } else if (chassis1Teu == 2 && chassis2Teu == 1) {
        return (short) 9;
      }

      // Ambiguous mapping
      if (LOGGER.isDebugEnabled()) {
        final String detail = String.format("chs(%s), %s/%s TEU on 2 chs",
                                            chassisProfile,
                                            chassis1Teu,
                                            chassis2Teu
        );
        LOGGER.debug(String.format(LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_FOR_S_S, truckTransaction, detail));
      }
      return null;
    }

    // Ambiguous mapping
    if (LOGGER.isDebugEnabled()) {
      final String detail = String.format("unsupported number of chassis(%s) in(%s)", chassisCount, chassisProfile);
      LOGGER.debug(String.format(LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_FOR_S_S, truckTransaction, detail));
    }
    return null;
  }

  @Nullable
  private static String getPeerVehicleLicenseNumberFromTruckVisit(@Nullable final Serializable inTranGkey) {
    // Looks up the truck visit through the transaction; a missing gkey, transaction or visit gives
    // null. The licence number itself may also be null.
    if (inTranGkey == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("null gate transaction gkey. unable to find asc order peer vehicle id from the gate");
      }
      return null;
    }

    final TruckTransaction truckTransaction =
      (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, inTranGkey);
    if (truckTransaction == null) {
      final String identifier = String.format("inTranGkey(%s)", inTranGkey);
      LOGGER.error(String.format(LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_LICENSE_NBR_FOR_S_S,
        identifier,
        "there is no truck transaction"
      ));
      return null;
    }

    final TruckVisitDetails truckVisitDetails = truckTransaction.getTranTruckVisit();
    if (truckVisitDetails == null) {
      LOGGER.error(String.format(LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_LICENSE_NBR_FOR_S_S,
        truckTransaction,
        "can't retrieve truck visit details"
      ));
      return null;
    }

    return truckVisitDetails.getTruckLicenseNbr();
  }

  @Nullable
  private static Short getAscOrdersPeerVehicleTypeFromChassisLength(@Nullable final Double inChassisLengthOverallMeters) {
    // Both bounds are inclusive. For example, 9.0 m lies inside 7.144 to 11.144 and gives 5, while
    // 12.2 m or a null length gives null.
    if (inChassisLengthOverallMeters != null &&
            inChassisLengthOverallMeters >= MIN_30FTCHASSIS_LENGTH_METERS &&
            inChassisLengthOverallMeters <= MAX_30FTCHASSIS_LENGTH_METERS) {
      return (short) 5;
    }

    return null;
  }

  @NotNull
  private static UnitFacilityVisit findWiUfv(@NotNull final WorkInstruction inWorkInstruction)
          throws BizViolation {
    // A WI without a UFV cannot be described, so it throws a BizViolation that names the WI's
    // primary key.
    final UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
    if (ufv == null) {
      throw newEciProcessingException(String.format("Ufv from WorkInstruction(%s)",
                                                    inWorkInstruction.getPrimaryKey()
      ));
    }

    return ufv;
  }

  private static int findWiSequence(@NotNull final WorkInstruction inWi)
          throws BizViolation {
    // A null sequence throws a BizViolation; a sequence beyond the int range throws
    // IllegalArgumentException in convertToInt.
    final Long wiSeq = inWi.getWiSequence();
    if (wiSeq == null) {
      throw newEciProcessingException(String.format("exception:Sequence from WorkInstruction(%s)",
                                                    inWi.getPrimaryKey()
      ));
    }

    return convertToInt(wiSeq);
  }

  private static int findBayBerthLoc(@NotNull final WorkInstruction inWorkInstruction) {
    IControlManager controlManager = getControlManager();
    // The offset from the queue centre is read in centimetres and narrowed to int; a value beyond
    // the int range throws IllegalArgumentException.
    final long bayBerthLocCm = controlManager.findWiOffsetFromWqCenterInCm(inWorkInstruction, null);
    return convertToInt(bayBerthLocCm);
  }

  @NotNull
  private static Unit findUfvUnit(@NotNull final UnitFacilityVisit inUfv) throws BizViolation {
    // Like the other find helpers below, this turns a missing link into a BizViolation that names
    // the owner's primary key.
    final Unit unit = inUfv.getUfvUnit();
    if (unit == null) {
      throw newEciProcessingException(String.format("UfvUnit from UnitFacilityVisit(%s)",
                                                    inUfv.getPrimaryKey()
      ));
    }

    return unit;
  }

  @NotNull
  private static Double findUnitGoodsAndCtrWtKg(@NotNull final Unit inUnit) throws BizViolation {
    // The combined goods and container weight is required; it feeds CONTAINERWEIGHTKG and, for
    // loads, the margin weight.
    final Double unitGoodsAndCtrWtKg = inUnit.getUnitGoodsAndCtrWtKg();
    if (unitGoodsAndCtrWtKg == null) {
      throw newEciProcessingException(String.format("GoodsAndCtrWtKg from Unit(%s)",
                                                    inUnit.getPrimaryKey()
      ));
    }

    return unitGoodsAndCtrWtKg;
  }

  @NotNull
  private static Equipment findPrimaryEq(@NotNull final Unit inUnit) throws BizViolation {
    final Equipment eq = inUnit.getPrimaryEq();
    if (eq == null) {
      throw newEciProcessingException(String.format("PrimaryEq from Unit(%s)", inUnit.getPrimaryKey()));
    }

    return eq;
  }

  @NotNull
  private static EquipType findEqEquipType(@NotNull final Equipment inEq) throws BizViolation {
    // The equipment type supplies the ISO code and the tank flag; without it, no WIS message is
    // built.
    final EquipType eqEquipType = inEq.getEqEquipType();
    if (eqEquipType == null) {
      throw newEciProcessingException(String.format("EquipType from Equipment(%s)", inEq.getPrimaryKey()));
    }

    return eqEquipType;
  }

  @NotNull
  private static IControlManager getControlManager() {
    // Looked up on each call rather than held in a field.
    return (IControlManager) Roastery.getBean("controlManager");
  }

  @NotNull
  private static UnitFinder getUnitFinder() {
    return (UnitFinder) Roastery.getBean("unitFinder");
  }

  private static final Category LOGGER = Logger.getLogger(AutoDbWorkInstructionUtil.class);

  /// Misc literals
  private static final String LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_FOR_S_S =
          "unable to determine ASC peer vehicle type for(%s) because(%s)";
  private static final String LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_LICENSE_NBR_FOR_S_S =
    "unable to determine ASC peer vehicle licnese number for(%s) because(%s)";
  /**
   * Public so that callers can recognise the message prefix that getAgvDestination uses in its
   * violation.
   */
  public static final String AGV_DESTINATION_COULD_NOT_BE_DETERMINED = "AGV destination could not be determined";
  private static final String ERRMSG_TEMPLATE_NULLFIELDVALUE = "null value for field(%s)";
  private static final String LOGMESGTEMPLATE_UNKNOWN_SPREADER_POSITION =
          "spreader position for WorkInstruction(%s) is unknown";
  private static final String LOGMESGTEMPLATE_UNKNOWN_HOIST_POSITION =
          "hoist position for WorkInstruction(%s) is unknown";
  public static final String RETURNING_ASC_VEHICLE_TYPE_S_BECAUSE =
    "returning ASC_VEHICLE_TYPE(%s) because ";

  /**
   * Literal values sent to AutoDB for door direction, tank rails and yes-or-no fields.
   */
  private static final String NA = "NA";
  private static final String UNKNOWN = "UNKNOWN";
  private static final String YES = "YES";
  private static final String NO = "NO";
  private static final String HIGH_BOLLARD = "HIGHBOLLARD";
  private static final String LOW_BOLLARD = "LOWBOLLARD";
  private static final String COULD_NOT_DETERMINE_CONTAINER_QC_LOC_TYPE_FOR_WI_S =
          "could not determine the container_qc_loc_type for WI(%s)";
  private static final double METERS_PER_FOOT = 3.28084;
  private static final double LENGTH_METERS_30FTCHASSIS = 9.143999707392009; // (30.0 / METERS_PER_FOOT)
  private static final double TOLERANCE_30FTCHASSIS_LENGTH_METERS = 2.0;
  /**
   * The 30-foot window is the nominal length plus or minus the tolerance: 9.144 − 2.0 = 7.144 m
   * and 9.144 + 2.0 = 11.144 m. These two bounds are the values the length check reads.
   */
  private static final double MIN_30FTCHASSIS_LENGTH_METERS = 7.143999707392009; // 9.143999707392009 - 2.0
  private static final double MAX_30FTCHASSIS_LENGTH_METERS = 11.143999707392009; // 9.143999707392009 + 2.0
  /**
   * Stages in which the CHE carries the container. They drive both the AGV destination choice and
   * the fallback AGV order type.
   */
  private static final Collection<WiMoveStageEnum> MOVESTAGES_FOR_LADENCHE =
    ImmutableSet.of(WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE, WiMoveStageEnum.PUT_UNDERWAY,
                    WiMoveStageEnum.PUT_COMPLETE);
  /**
   * Discharge stages after the carry is done, in which the next QC location type is no longer
   * sent.
   */
  private static final Collection<WiMoveStageEnum> MOVESTAGES_FOR_DONOTUPDATE_NEXTQCLOCTYPE_DSCH =
          ImmutableSet.of(
                  WiMoveStageEnum.CARRY_COMPLETE,
                  WiMoveStageEnum.PUT_UNDERWAY,
                  WiMoveStageEnum.PUT_COMPLETE
          );
  /**
   * A single shared transformer turns hoist and spreader positions into their AutoDB codes.
   */
  private static final AbstractN4ToAutoDbFieldTransformer AUTO_DB_FIELD_TRANSFORMER =
          new AbstractN4ToAutoDbFieldTransformer();
}
