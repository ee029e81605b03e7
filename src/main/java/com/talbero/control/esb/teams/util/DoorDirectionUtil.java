/*
 * Derives the door direction string for AGV, ASC and QC equipment from a work instruction's
 * location data. For AGV the order type picks a helper, and for ASC it is whether the loaded work
 * instruction has an ASC-suitable plan. The unit-bin helper looks up the default door direction of
 * the yard section above the unit's level-4 bin, and the WI-bin helper uses the WI's own door
 * direction. Both map the result to WATERSIDE, LANDSIDE or UNKNOWN. A vessel WI position instead
 * takes the string from TeamsWorkInstructionUtil. The QC variant passes its three inputs to the
 * "teams1" extension transform and returns null if any input is null or the transform gives
 * nothing.
 */
package com.talbero.control.esb.teams.util;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.api.VesselCompoundField;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Util class for generating door direction for the different equipments
 *
 */
public final class DoorDirectionUtil {

  /**
   * Get agv door direction for given {@link WorkInstruction}. all applicable conversions and look ups will be done based on the order type
   *
   * @return door direction for the given WI (AGV) order type
   */
  @NotNull
  public static String getAgvDoorDirection(@NotNull ValueSource inWiValueSource, @NotNull String inOrderType) {
    // Passed into the helpers so that their warnings name the equipment for which the direction
    // came out unknown.
    String unknownDoorDirectionMessagePrefix = "returning unknown AGV door direction";

    // The order type is matched exactly and case-sensitively. A null order type fails both checks,
    // because equals is called on the literal, and falls into the unsupported branch.
    if ("RECEIVE".equals(inOrderType)) {  // for a receive order, the ufv's bin determines the door direction
      return getDoorDirectionFromUfvBin(inWiValueSource, unknownDoorDirectionMessagePrefix);
    } else if ("DELIVER".equals(inOrderType)) {
      // for a deliver order, the WI position determines the door direction
      return getDoorDirectionFromWiBin(inWiValueSource, unknownDoorDirectionMessagePrefix);
    } else {
      LOGGER.warn(String.format("%s : unsupported AGV order type(%s)", unknownDoorDirectionMessagePrefix, inOrderType));
    }
    // Reached only for an unsupported order type, because both supported branches return directly.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Door direction for wi={%s} is unknown", ControlManagerPea.describeWi(inWiValueSource)));
    }
    return "UNKNOWN";
  }

  /**
   * Get asc door direction for given {@link WorkInstruction}. all applicable conversions and look ups will be done based on the plan type
   *
   * @return door direction for the given WI (ASC)
   */
  @NotNull
  public static String getAscDoorDirection(@NotNull ValueSource inWiValueSource) {
    String unknownDoorDirectionMessagePrefix = "returning unknown ASC door direction";
    // The work instruction is loaded by its gkey only so that ControlManagerPea can judge whether
    // its plan suits an ASC.
    final Serializable wiGkey = (Serializable) inWiValueSource.getFieldValue(MovesField.WI_GKEY);
    final WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
    final boolean isAscMove = ControlManagerPea.isAscSuitablePlan(workInstruction);

    if (isAscMove) {
      // for an ASC move, the ufv's last known location bin is used to determine door direction
      return getDoorDirectionFromUfvBin(inWiValueSource, unknownDoorDirectionMessagePrefix);
    } else {
      // otherwise the WI position is used to determine the door direction
      return getDoorDirectionFromWiBin(inWiValueSource, unknownDoorDirectionMessagePrefix);
    }
  }

  @Nullable
  public static String getTeamsQcDoorDirection(@Nullable DoorDirectionEnum inDoorDirectionEnum,
                                               @Nullable CompassDirectionEnum inVesselCompassDirection,
                                               @Nullable Boolean inHighBollardForward) {
    // Each of the three inputs must be non-null. A missing one returns null with a debug log, so
    // callers must handle a null result.
    if (inDoorDirectionEnum == null) {
      LOGGER.debug("door direction enum for ufv is null,cannot find qc order's door direction");
      return null;
    }

    if (inVesselCompassDirection == null) {
      LOGGER.debug("vessel compass direction is null, cannot find qc order's door direction");
      return null;
    }

    if (inHighBollardForward == null) {
      LOGGER.debug("high bollard fwd value is null, cannot find qc order's door direction");
      return null;
    }

    // Packs the three inputs into a value object under metafield ids. That object goes to the
    // transform with the "teams1" key and the QC door-direction metafield as the target.
    final ValueObject inputValues = new ValueObject(null);
    inputValues.setFieldValue(EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION, inDoorDirectionEnum);
    inputValues.setFieldValue(VesselCompoundField.BRTHG_POS_ORIENTATION, inVesselCompassDirection);
    inputValues.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, inHighBollardForward);

    final String doorDirection = (String) EciExtensionUtils.transformN4ToEci(
        "teams1", EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION, inputValues);

    // An empty string from the transform is treated the same as null and is logged as an error.
    if (doorDirection == null || doorDirection.isEmpty()) {
      LOGGER.error(String.format("could not find TEAMS qc's door direction, either the door direction(%s) or the compass direction(%s) or the high bollard indicator(%s) has an unexpected data",
          inDoorDirectionEnum, inVesselCompassDirection, inHighBollardForward));
      return null;
    } else {
      return doorDirection;
    }
  }

  private static String getDoorDirectionFromUfvBin(@NotNull ValueSource inWiValueSource, @Nullable String inUnknownDoorDirectionMessagePrefix) {
    // YARD.equals is called on the constant, so a null location type also takes the non-YARD
    // branch and yields UNKNOWN.
    final LocTypeEnum locTypeEnum = (LocTypeEnum) inWiValueSource.getFieldValue(UnitField.WI_UFV_POS_LOC_TYPE);

    if (LocTypeEnum.YARD.equals(locTypeEnum)) {
      final SectionDoorDirectionEnum sectionDoorDirection = findYardSectionDoorDirection(inWiValueSource);
      // OPPOSITE, ANY and UNKNOWN all map to WATERSIDE. Because findYardSectionDoorDirection
      // returns UNKNOWN when the bin is missing, has the wrong level or has no ancestor section,
      // those cases also end up WATERSIDE rather than UNKNOWN.
      if (SectionDoorDirectionEnum.OPPOSITE.equals(sectionDoorDirection) ||
          SectionDoorDirectionEnum.ANY.equals(sectionDoorDirection) ||
          SectionDoorDirectionEnum.UNKNOWN.equals(sectionDoorDirection)) {
        return "WATERSIDE";
      } else if (SectionDoorDirectionEnum.SAME.equals(sectionDoorDirection)) {
        return "LANDSIDE";
      } else {
        // Reached for any other section value, including a null default door direction from the
        // yard section.
        LOGGER.warn(String.format("%s : unsupported sectionDoorDirection(%s)", inUnknownDoorDirectionMessagePrefix, sectionDoorDirection));
        return "UNKNOWN";
      }
    } else {
      LOGGER.warn(String.format("%s : bin type(%s) other than YARD", inUnknownDoorDirectionMessagePrefix, locTypeEnum));
      return "UNKNOWN";
    }
  }

  private static String getDoorDirectionFromWiBin(@NotNull ValueSource inWiValueSource, @Nullable String inUnknownDoorDirectionMessagePrefix) {
    final LocPosition locPosition = (LocPosition) inWiValueSource.getFieldValue(MovesField.WI_POSITION);
    // Asserts are checked only when the JVM runs with assertions enabled. Otherwise a null
    // position fails at the getPosLocType call below.
    assert locPosition != null;
    if (LocTypeEnum.YARD.equals(locPosition.getPosLocType()) || LocTypeEnum.VESSEL.equals(locPosition.getPosLocType())) {

      // Vessel positions ignore the WI door direction and return whatever string
      // findVesselDoorDirection resolves, so the result is not limited to the three values used
      // elsewhere.
      if (LocTypeEnum.VESSEL.equals(locPosition.getPosLocType())) {
        final Long wiGkey = (Long) inWiValueSource.getFieldValue(MovesField.WI_GKEY);
        assert wiGkey != null;
        return findVesselDoorDirection(wiGkey);
      }
      final DoorDirectionEnum doorDirectionEnum = (DoorDirectionEnum) inWiValueSource.getFieldValue(MovesField.WI_DOOR_DIRECTION);
      assert doorDirectionEnum != null;
      // Yard positions map AFT, ANY and UNKNOWN to WATERSIDE and FWD to LANDSIDE. For example, a
      // yard WI marked FWD yields LANDSIDE.
      if (DoorDirectionEnum.AFT.equals(doorDirectionEnum) ||
          DoorDirectionEnum.ANY.equals(doorDirectionEnum) ||
          DoorDirectionEnum.UNKNOWN.equals(doorDirectionEnum)) {
        return "WATERSIDE";
      } else if (DoorDirectionEnum.FWD.equals(doorDirectionEnum)) {
        return "LANDSIDE";
      } else {
        LOGGER.warn(String.format("%s : unsupported doorDirectionEnum(%s)", inUnknownDoorDirectionMessagePrefix, doorDirectionEnum));
        return "UNKNOWN";
      }

    } else {
      LOGGER.warn(String.format("%s : unsupported PosLocType(%s); must be YARD or VESSEL", inUnknownDoorDirectionMessagePrefix, locPosition.getPosLocType()));
      return "UNKNOWN";
    }
  }

  @Nullable
  private static SectionDoorDirectionEnum findYardSectionDoorDirection(@NotNull ValueSource inWiValueSource) {
    // The gkey of the bin holding the unit's position, looked up so that the section above it can
    // be found.
    final Serializable binGkey = (Serializable) inWiValueSource.getFieldValue(UnitField.WI_UFV_POS_BIN);

    if (binGkey == null) {
      LOGGER.warn(String.format("The last known position bin for WI(%s) is null", ControlManagerPea.describeWi(inWiValueSource)));
      return SectionDoorDirectionEnum.UNKNOWN;
    }

    final AbstractBin posBin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, binGkey);
    // Only level-4 bins are accepted. A bin at any other level gives UNKNOWN, which the caller
    // turns into WATERSIDE.
    if (posBin.getBinLevel() != 4l) {   // position of ufv should be a yard stack
      LOGGER.warn(String.format("bin(%s) is a yard stack", posBin.getAbnName()));
      return SectionDoorDirectionEnum.UNKNOWN;
    }

    // The level-3 ancestor is downcast to YardSection, and that section's default door direction
    // becomes the result.
    final AbstractBin ancestorBinForSection = posBin.findAncestorBinAtLevel(3L);
    if (ancestorBinForSection == null) {
      LOGGER.warn(String.format("no ancestor found for bin(%s)", posBin.getAbnName()));
      return SectionDoorDirectionEnum.UNKNOWN;
    }

    final YardSection yardSection = (YardSection) HibernateApi.getInstance().downcast(ancestorBinForSection, YardSection.class);
    return yardSection.getAcnsnDefaultDoorDirections();
  }

  @NotNull
  private static String findVesselDoorDirection(@NotNull Long inWiGkey) {
    // Loads the work instruction and resolves the outbound carrier visit from its position. Both
    // go to TeamsWorkInstructionUtil, whose string is returned unchanged.
    final WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
    final LocPosition locPosition = workInstruction.getWiPosition();
    final CarrierVisit carrierVisit = locPosition.resolveOutboundCarrierVisit();
    final String teamsVesselDoorDirectionString = TeamsWorkInstructionUtil.findDoorDirectionString(workInstruction, carrierVisit);
    assert teamsVesselDoorDirectionString != null;
    return teamsVesselDoorDirectionString;
  }

  private final static Logger LOGGER = Logger.getLogger(DoorDirectionUtil.class);
}
