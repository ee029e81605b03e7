/*
 * Static helpers for building DTLS requests: they check positions and points of work, resolve
 * exchange areas, make ECS reference strings for unit visits and truck transactions, wrap
 * container IDs, and convert between TEU, chassis and stack lengths. They share only constants and
 * one class logger; several methods log through a Logger passed in by the caller instead.
 * setBasicRequestAttributes takes its timestamp from the inherited getTimestamp.
 */
package com.talbero.control.esb.dtls.transformers;

import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.beans.dtls.ChassisLengthEnum;
import com.talbero.control.beans.dtls.ContainerGUID;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerIDBase;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.StackLengthEnum;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.framework.business.atoms.LengthUnitEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DtlsTransformerUtils extends BaseTlsTransformerUtils {


  public static final String UFV_REQUEST_PREFIX = "UFV-";
  public static final String WA_REQUEST_PREFIX = "WA-";
  public static final String DT_REQUEST_PREFIX = "DT-";
  public static final String CHE_STATUS_REQUEST_PREFIX = "CHE_";
  public static final String TV_REQUEST_PREFIX = "TV-";
  public static final String WI_REQUEST_PREFIX = "WI-";
  public static final String WQ_REQUEST_PREFIX = "WQ-";


  public static final String ATT_N4_UFV_GKEY = "N4UfvGkey";
  /**
   * Built from ATT_N4_UFV_GKEY so the key name stays in step with that constant; a gkey of 12345
   * formats as N4UfvGkey=12345.
   */
  public static final String UFV_ECS_REFERENCE_FORMAT = ATT_N4_UFV_GKEY + "=%s";
  public static final String TRAN_ECS_REFERENCE_FORMAT = "N4TranGkey=%s";


  /**
   * A private constructor stops instantiation, since every member is static.
   */
  private DtlsTransformerUtils() {
    // Utility class
  }


  /**
   * Null gives false; otherwise either a plain truck position or a truck position inside an
   * exchange lane counts.
   */
  public static boolean isTruckExchangePosition(@Nullable LocPosition inPos) {

    return inPos != null && (inPos.isTruckPosition() || inPos.isTruckPositionInExchangeLane());
  }


  @Nullable
  public static PointOfWork getValidPowForDtls(@NotNull WorkQueue inWq) {

    // The point of work is reached through the work queue's work shift, and a missing one is
    // rejected right away.
    PointOfWork pow = inWq.getWqPowViaWorkShift();
    if (pow == null) {
      LOGGER.debug("Invalid POW for DTLS request, POW == null");
      return null;
    }

    // Only DTLS dispatch mode is allowed
    if (!PowDispatchModeEnum.A4.equals(pow.getPointofworkDispatchModeEnum())) {
      LOGGER.debug("Invalid POW for DTLS request, POW DispatchMode == " + pow.getPointofworkDispatchModeEnum());
      return null;
    }

    return pow;
  }


  @Nullable
  public static String deriveExchangeAreaFromPosition(@Nullable String inPosSlot) {

    String exchArea = null;

    if (inPosSlot != null) {
      // The slot is first looked up as an exchange area id; only if that fails is it treated as a
      // lane id, so up to two lookups happen.
      if (ExchangeArea.findById(inPosSlot) != null) {
        exchArea = inPosSlot;

      } else {
        // Probably exchange lane, as such try to derive area from it
        ExchangeLane lane = ExchangeLane.findById(inPosSlot);
        // A lane without an area leaves the result null, just as an unknown slot does.
        if (lane != null && lane.getXchlnXcharea() != null) {
          exchArea = lane.getXchlnXcharea().getXchareaId();
        }
      }
    }

    return exchArea;
  }


  public static void updateEcsUnitReference(@Nullable UnitFacilityVisit inUfv, @NotNull Logger inLogger) {

    if (inUfv == null) {
      inLogger.warn("Unable to update ecsUnitReference, because no UFV");

    } else if (inUfv.getUfvEcsUnitReference() == null) {
      inUfv.updateEcsUnitReference(generateGuidForUfv(inUfv));
      inLogger.info(String.format("ecsUnitReference for UFV %s updated to %s", inUfv, inUfv.getUfvEcsUnitReference()));

    } else {
      inLogger.warn(String.format("ecsUnitReference for UFV %s not updated, was already set to %s", inUfv, inUfv.getUfvEcsUnitReference()));
    }
  }


  public static String generateGuidForUfv(@NotNull UnitFacilityVisit inUfv) {

    // The reference is derived only from the UFV gkey, so it stays the same for the same visit.
    return String.format(UFV_ECS_REFERENCE_FORMAT, inUfv.getUfvGkey());
  }


  public static String generateGuidForTruckTransaction(@NotNull TruckTransaction inTran) {

    return String.format(TRAN_ECS_REFERENCE_FORMAT, inTran.getTranGkey());
  }


  @Nullable
  public static String getContainerISOID(@Nullable ContainerIDBase inIdBase) {

    // Returns null when the ID is the GUID variant or any other subclass, not only when it is
    // null.
    return inIdBase != null && inIdBase instanceof ContainerID ? ((ContainerID) inIdBase).getISOID() : null;
  }


  @Nullable
  public static String getContainerGUID(@Nullable ContainerIDBase inIdBase) {

    return inIdBase != null && inIdBase instanceof ContainerGUID ? ((ContainerGUID) inIdBase).getGUID() : null;
  }


  @Nullable
  public static ContainerID createContainerID(@Nullable String inContId) {

    // Null passes through as null; the string itself is not checked.
    if (inContId == null) {
      return null;
    }

    ContainerID containerID = new ContainerID();
    containerID.setISOID(inContId);
    return containerID;
  }


  @Nullable
  public static ContainerGUID createContainerGUID(@Nullable String inGUID) {

    if (inGUID == null) {
      return null;
    }

    ContainerGUID guid = new ContainerGUID();
    guid.setGUID(inGUID);
    return guid;
  }


  public static void setBasicRequestAttributes(@NotNull Request inRequest, @NotNull String inRequestId) {

    inRequest.setRequestID(inRequestId);
    // Request ID and timestamp are set together so that each request built here carries both.
    inRequest.setTimestamp(getTimestamp());
  }


  @NotNull
  public static ChassisLengthEnum convertTeuToChassisLength(@NotNull Integer inTeu) {

    // For simplicity, map 1 TEU to 20 foot, 2 TEU to 40 foot and ALL other to 60 foot
    switch (inTeu) {
      case 1:
        return ChassisLengthEnum.FEET_20;

      case 2:
        return ChassisLengthEnum.FEET_40;

      default:
        return ChassisLengthEnum.FEET_60;
    }
  }


  static int convertChassisLengthToTeu(@NotNull ChassisLengthEnum inLength) {

    // This is not the exact inverse of convertTeuToChassisLength: 30, 40 and 45 foot all give 2
    // TEU, which maps back to 40 foot.
    switch (inLength) {
      case FEET_60:
        return 3;

      case FEET_45:
      case FEET_40:
      case FEET_30:
        return 2;

      case FEET_20:
        return 1;

      default:
        return 0;
    }
  }


  @NotNull
  public static StackLengthEnum convertNomLengthToStackLength(@NotNull EquipNominalLengthEnum inNomLength, @NotNull Logger inLogger) {

    // The cast truncates, so a length of 45.9 feet would match case 45.
    int lengthFt = (int) inNomLength.getValueInUnits(LengthUnitEnum.FEET);

    switch (lengthFt) {

      case 20:
        return StackLengthEnum.FEET_20;

      case 30:
        return StackLengthEnum.FEET_30;

      case 40:
        return StackLengthEnum.FEET_40;

      case 45:
        return StackLengthEnum.FEET_45;

      case 48:
        return StackLengthEnum.FEET_48;

      case 53:
        return StackLengthEnum.FEET_53;

      default:
        // Unsupported lengths are logged as errors but still produce FEET_40, so callers never get
        // null.
        inLogger.error(String.format("Unsupported container length defined for nomLength %s, setting to default 40.", inNomLength));
        return StackLengthEnum.FEET_40;
    }
  }


  /**
   * Used only by getValidPowForDtls; the other logging methods write to the logger their caller
   * passes in.
   */
  private static final Logger LOGGER = Logger.getLogger(DtlsTransformerUtils.class);
}
