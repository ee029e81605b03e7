/*
 * Static helpers for the yard crane ECI adapter. They classify bay types, render value maps for
 * logs, build BizViolations, fill ECI origin and destination fields from a drive instruction, and
 * unwrap single-map query results. The largest path works out a peer vehicle type for an ASC work
 * instruction: it first asks getUtrPeerWi for the transfer peer, then falls back to the truck
 * visit's chassis profile, whose figures go into a caller-supplied map. The only shared state is
 * the logger and the adapter id, both fixed when the class is initialised.
 */
package com.talbero.control.esb.yardcrane.util;

import com.google.common.base.MoreObjects;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.yardcrane.YcBayType;
import com.talbero.control.esb.yardcrane.api.IYcPosition;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueMap;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.RoadField;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * General helper methods for the yard crane ECI adapter.
 */
public final class YcHelper {

  private YcHelper() {
  }

  /**
   * True only for the HIGH_COL, LOW_COL, HIGH_ROW and LOW_ROW bay types. The input is trimmed
   * before the lookup, so surrounding whitespace does not matter. Null gives false without any
   * lookup, and because each constant is the receiver of equals, a null lookup result also gives
   * false.
   */
  public static boolean isTransferZonePosition(@Nullable String inBayType) {
    if (inBayType == null) {
      return false;
    }
    YcBayType bayType = YcBayType.get(inBayType.trim());
    return YcBayType.HIGH_COL.equals(bayType) ||
        YcBayType.LOW_COL.equals(bayType) ||
        YcBayType.HIGH_ROW.equals(bayType) ||
        YcBayType.LOW_ROW.equals(bayType);
  }


  public static boolean actionTypeContainsColon(@NotNull String inActionType) {
    return inActionType.contains(":");
  }


  /**
   * Builds a string listing all field ids and values of the given value map.
   */
  @NotNull
  public static String valueMapToString(@NotNull ValueMap inValueMap) {
    // Labels the output with the value map's class and adds every field id with its value in the
    // order getFields returns them, e.g. ValueObject{A=1, B=null}. Guava's helper keeps null
    // values by default.
    MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(inValueMap.getClass());
    for (MetafieldId metafieldId : inValueMap.getFields()) {
      toStringHelper.add(metafieldId.getFieldId(), inValueMap.getFieldValue(metafieldId));
    }
    return toStringHelper.toString();
  }


  /**
   * Returns 2 when a UTR peer is found, 0 when there is no truck transaction key, and otherwise 3,
   * because the chassis fallback yields only null or 3. The peer counts when it is dispatched to a
   * chassis or TT, or, logged as unexpected, when its move history's carry or fetch CHE is a UTR
   * of its yard. Example: an outbound WI whose next WI is dispatched to a chassis returns 2 and
   * leaves inOutChsProfValues untouched.
   */
  public static short getAscPeerVehicleTypeForWiAndTransferDirection(@NotNull WorkInstruction inAscWorkInstruction,
                                                                     boolean inTransferOutFlag,
                                                                     Map<MetafieldId, Object> inOutChsProfValues) {
    WorkInstruction utrPeerWi = getUtrPeerWi(inAscWorkInstruction, inTransferOutFlag);

    if (utrPeerWi != null) {
      //try to determine Vehicle Type from the peer transfer WI first
      if (utrPeerWi.isDispatchedToChassisOrTt()) {
        return 2;
      } else {
        Yard wiYard = ControlUtils.getWiYard(utrPeerWi);
        if (wiYard != null && (ControlUtils.isUtrChe(utrPeerWi.getMvhsCarryCheId(), wiYard) || ControlUtils.isUtrChe(utrPeerWi.getMvhsFetchCheId(), wiYard))) {
          LOGGER.error(String.format("UTR peer for ASC was unexpectedly determined from move history for WI(%s)", utrPeerWi));
          return 2;
        }
      }
    }

    //fallback: determine from TT visit chassis profile...
    if (inAscWorkInstruction == null || inAscWorkInstruction.getWiTranGkeyOrNull() == null) {
      return 0;
    }

    Short chassisRelatedAscOrdersPeerVehicleType = getChassisRelatedAscOrdersPeerVehicleType(inAscWorkInstruction.getWiTranGkeyOrNull(), inOutChsProfValues);
    if (chassisRelatedAscOrdersPeerVehicleType != null) {
      return chassisRelatedAscOrdersPeerVehicleType;
    }

    //still unrecognized chassis configuration or issue with retrieving truck transaction:
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format(RETURNING_ASC_VEHICLE_TYPE_S_BECAUSE + "of unrecognized chassis configuration for WI(%s)",
                      Short.valueOf((short) 3), inAscWorkInstruction));
    }
    return 3;
  }


  /**
   * Picks the transfer peer of a crane WI. For outbound transfers it is the next WI. For inbound
   * transfers it is the WI itself when its work assignment's CHE is an ASC, and otherwise the
   * previous WI. Only the inbound branch walks the work assignment to its CHE, so that chain must
   * be non-null there. Package-private so the test suite can call it.
   */
  static WorkInstruction getUtrPeerWi(@NotNull WorkInstruction inAscWorkInstruction, boolean inTransferOutFlag) {
    WorkInstruction utrPeerWi;
    if (inTransferOutFlag) {
      utrPeerWi = inAscWorkInstruction.getNextWorkInstruction();
    } else {
      CheKindEnum craneKind = inAscWorkInstruction.getWiCheWorkAssignment().getWorkassignmentChe().getCheKindEnum();
      utrPeerWi = CheKindEnum.ASC.equals(craneKind) ? inAscWorkInstruction : inAscWorkInstruction.getPreviousWorkInstruction();
    }
    return utrPeerWi;
  }


  /**
   * Returns null, with an error logged, when the truck transaction or its visit details cannot be
   * loaded. A visit without a chassis profile returns 3 and writes nothing. Otherwise the overall
   * length is always stored, even when it is null, and 3 is returned for any chassis count; the
   * count only decides which TEU and crane entries are added.
   */
  @Nullable
  private static Short getChassisRelatedAscOrdersPeerVehicleType(@Nullable Serializable inTranGkey, Map<MetafieldId, Object> inOutChsProfValues) {
    if (inTranGkey == null) {
      return null;
    }
    final TruckTransaction truckTransaction = (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, inTranGkey);
    if (truckTransaction == null) {
      String identifier = String.format("inTranGkey(%s)", inTranGkey);
      LOGGER.error(String.format(LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_FOR_S_S, identifier, "can't retrieve truck transaction"));
      return null;
    }

    final TruckVisitDetails truckVisitDetails = truckTransaction.getTranTruckVisit();
    if (truckVisitDetails == null) {
      LOGGER.error(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckTransaction, "can't retrieve truck visit details"));
      return null;
    }

    final ChassisProfile chassisProfile = truckVisitDetails.getTvdtlsChassisProfile();
    if (chassisProfile == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckVisitDetails, "can't retrieve chassis profile"));
      }
      return (short) 3;
    }

    final int chassisCount = chassisProfile.getChassisCount();
    final Double overallLength = chassisProfile.getChproLengthOverall();
    inOutChsProfValues.put(RoadField.CHPRO_LENGTH_OVERALL, overallLength);
    // With one chassis, the profile's total TEU stands in for chassis 1 TEU, and both entries are
    // written only when it is positive. Example: totalTeu 2 with crane true stores CHASSIS1_TEU 2
    // and CHASSIS1_CRANE true; totalTeu 0 adds nothing beyond the length.
    if (chassisCount == 1) {
      final int totalTeu = chassisProfile.getTotalTeu();
      final Boolean hasCrane = chassisProfile.getChproChassis1Crane();
      if (totalTeu > 0) {
        inOutChsProfValues.put(RoadField.CHPRO_CHASSIS1_TEU, totalTeu);
        inOutChsProfValues.put(RoadField.CHPRO_CHASSIS1_CRANE, hasCrane);
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckTransaction, String.format("chs(%s), %s TEU on 1 chs", chassisProfile, totalTeu)));
      }
    } else if (chassisCount == 2) {
      final Integer chassis1Teu = chassisProfile.getChproChassis1Teu();
      inOutChsProfValues.put(RoadField.CHPRO_CHASSIS1_TEU, chassis1Teu);
      final Boolean chassis1HasCrane = chassisProfile.getChproChassis1Crane();
      inOutChsProfValues.put(RoadField.CHPRO_CHASSIS1_CRANE, chassis1HasCrane);
      final Integer chassis2Teu = chassisProfile.getChproChassis2Teu();
      inOutChsProfValues.put(RoadField.CHPRO_CHASSIS2_TEU, chassis2Teu);
      final Boolean chassis2HasCrane = chassisProfile.getChproChassis2Crane();
      inOutChsProfValues.put(RoadField.CHPRO_CHASSIS2_CRANE, chassis2HasCrane);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckTransaction, String.format("chs(%s), %s/%s TEU on 2 chs", chassisProfile, chassis1Teu, chassis2Teu)));
      }
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT, truckTransaction, String.format("unsupported number of chassis(%s) in(%s)", chassisCount, chassisProfile)));
      }
    }

    return (short) 3;
  }

  /**
   * Creates a {@link BizViolation} whose complaint is decorated by the messages contained in
   * {@code inMessageCollector}, if one is given.
   * @param inComplaint some human-oriented error message
   * @param inMessageCollector collector whose messages are appended to the complaint
   * @return created {@link BizViolation}
   */
  @NotNull
  public static BizViolation newBizViolation(@NotNull String inComplaint, @Nullable MessageCollector inMessageCollector) {
    // Example: complaint "bad order" with a collector whose toString is "X" gives "bad order: X".
    // With no collector the complaint is used unchanged.
    String decoratedComplaint = inMessageCollector == null ? inComplaint : inComplaint + ": " + inMessageCollector.toString();
    return BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, decoratedComplaint);
  }

  @NotNull
  public static BizViolation newBizViolation(@NotNull String inComplaint) {
    return newBizViolation(inComplaint, null);
  }

  /**
   * Writes two ECI fields into inOutValueObject. The destination is the DI's position slot passed
   * through the adapter's N4-to-ECI transform. The origin is a YcPosition built from the CHE's
   * last known slot. The DI needs a position and a work assignment whose CHE has a last known
   * position.
   */
  public static void transformPositionsFromDi(@NotNull ValueObject inOutValueObject, @NotNull DriveInstruction inDriveInstruction, @NotNull UserContext inUserContext) {
    LocPosition diPosition = inDriveInstruction.getDiPosition();
    // A scratch value object holds only the slot and a BASIC20 length as input for the transform
    // and is not kept.
    ValueObject positionVao = new ValueObject("");
    positionVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, diPosition.getPosSlot());
    positionVao.setFieldValue(InventoryField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
    Object driveToPosition = EciExtensionUtils.transformN4ToEci(ECI_ADAPTER_ID, InventoryBizMetafield.WI_TO_POS_SLOT, positionVao);
    assert driveToPosition != null;
    inOutValueObject.setFieldValue(EciBizMetafield.ECI_WI_DESTINATION, driveToPosition);

    String cheLastKnownPos = inDriveInstruction.getDiWorkAssignment().getWorkassignmentChe().getCheLastKnownLocPos().getPosSlot();
    IYcPosition cheOrigin = YcPosition.create(cheLastKnownPos, BinNameTypeEnum.STANDARD, null, null, inUserContext);
    inOutValueObject.setFieldValue(EciBizMetafield.ECI_WI_ORIGIN, cheOrigin);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("calculatePositionsForDi returns(%s)", YcHelper.valueMapToString(inOutValueObject)));
    }
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public static Map extractNonEmptyMapFromSingleEntryCollectionObject(@Nullable Object inQueryResultObject) {
    // Returns the map only when the argument is a Collection with exactly one element and that
    // element is a non-empty Map; anything else, including null, gives null. Example: [{A=1}]
    // returns that same element map, not a copy, while [{}], [m1, m2] or a bare Map give null.
    if (inQueryResultObject instanceof Collection) {
      Collection eciCommandResultList = (Collection) inQueryResultObject;
      if (1 == eciCommandResultList.size()) {
        Object eciCommandResultListEntry = eciCommandResultList.iterator().next();
        if (eciCommandResultListEntry instanceof Map) {
          Map resultMap = (Map) eciCommandResultListEntry;
          if (!resultMap.isEmpty()) {
            return resultMap;
          }
        }
      }
    }
    return null;
  }

  //----------------------------------------------------------------------------
  // declaration of YC static constants

  private static final Logger LOGGER = Logger.getLogger(YcHelper.class);

  public static final String RETURNING_ASC_VEHICLE_TYPE_S_BECAUSE = "returning ASC_VEHICLE_TYPE(%s) because ";
  private static final String LOGMSGTEMPLATE_CANT_DETERMINE_ASC_PEER_FOR_S_S = "unable to determine ASC peer vehicle type for(%s) because(%s)";
  private static final String LOGMSGTEMPLATE_UNKNOWN_CHASSIS_PROFILE_FOR_TT = "fallback for ASC_ORDERS.VEHICLE_TYPE determination due to unsupported chassis profile for(%s): %s";

  /**
   * Resolved once at class initialisation from the adapter type yardcrane and used by
   * transformPositionsFromDi for the N4-to-ECI transform.
   */
  private static final String ECI_ADAPTER_ID = EciConfigurationHelper.getAdapterIdForType("yardcrane");
}
