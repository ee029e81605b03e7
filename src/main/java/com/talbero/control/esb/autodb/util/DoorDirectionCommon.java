/*
 * Shared helpers for the door-direction utilities. The door and compass enums are mapped onto one
 * local four-value type so that they can be compared directly. That comparison drives the QC
 * door-direction computation from a ValueSource. Also provides FWD/AFT helpers, a level-based
 * ancestor lookup that downcasts the bin to a requested entity class, and debug logging used
 * throughout. Holds no state besides the static logger.
 */
package com.talbero.control.esb.autodb.util;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.api.SpreaderOrientationResolver;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.api.VesselCompoundField;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DoorDirectionCommon {
  /**
   * Common type that lets door and vessel compass directions be compared with ==.
   */
  public enum CardinalDirections {
    NORTH,
    SOUTH,
    EAST,
    WEST;
  }

  /**
   * Maps only the four cardinal door values; FWD, AFT, any other value or null gives null.
   */
  @Nullable
  public static CardinalDirections getCardinalDirectionFromDoorDirectionEnum(@Nullable final DoorDirectionEnum inDoorDirectionEnum) {
    if (DoorDirectionEnum.SOUTH.equals(inDoorDirectionEnum)) {
      return CardinalDirections.SOUTH;
    }
    if (DoorDirectionEnum.NORTH.equals(inDoorDirectionEnum)) {
      return CardinalDirections.NORTH;
    }
    if (DoorDirectionEnum.EAST.equals(inDoorDirectionEnum)) {
      return CardinalDirections.EAST;
    }
    if (DoorDirectionEnum.WEST.equals(inDoorDirectionEnum)) {
      return CardinalDirections.WEST;
    }
    return null;
  }

  /**
   * Same mapping for vessel compass directions; any other value or null gives null.
   */
  @Nullable
  public static CardinalDirections getCardinalDirectionFromCompassDirectionEnum(@Nullable final CompassDirectionEnum inCompassDirectionEnum) {
    if (CompassDirectionEnum.SOUTH.equals(inCompassDirectionEnum)) {
      return CardinalDirections.SOUTH;
    }
    if (CompassDirectionEnum.NORTH.equals(inCompassDirectionEnum)) {
      return CardinalDirections.NORTH;
    }
    if (CompassDirectionEnum.EAST.equals(inCompassDirectionEnum)) {
      return CardinalDirections.EAST;
    }
    if (CompassDirectionEnum.WEST.equals(inCompassDirectionEnum)) {
      return CardinalDirections.WEST;
    }
    return null;
  }

  /**
   * Gives the door direction at the QC from the unit's door direction, the vessel's compass direction and whether its
   * high bollard is forward: HIGHBOLLARD or LOWBOLLARD, or an empty string, which the caller reports, for a door across
   * the vessel or a missing input (a field transformer's null result would hand the ValueSource back). FWD and AFT are
   * taken as they are; a compass door is forward when it matches the vessel's direction and aft when it is opposite.
   */
  @NotNull
  public static String getQcDoorDirection(@NotNull final ValueSource inSource) {
    final DoorDirectionEnum door = (DoorDirectionEnum) inSource.getFieldValue(EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION);
    final Boolean isHighBollardForward = (Boolean) inSource.getFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE);
    final CardinalDirections vesselDirection =
        getCardinalDirectionFromCompassDirectionEnum((CompassDirectionEnum) inSource.getFieldValue(VesselCompoundField.BRTHG_POS_ORIENTATION));
    final CardinalDirections doorDirection = getCardinalDirectionFromDoorDirectionEnum(door);
    // For example, door SOUTH with vessel SOUTH counts as forward, and with vessel NORTH as aft.
    // With vessel EAST it is neither, so the result is "". A null vessel direction lets only FWD
    // or AFT through.
    final boolean isDoorForward = DoorDirectionEnum.FWD.equals(door) || (doorDirection != null && doorDirection == vesselDirection);
    final boolean isDoorAft = DoorDirectionEnum.AFT.equals(door)
        || (doorDirection != null && vesselDirection != null && doorDirection == DoorDirectionUtil.getOppositeCardinalDirection(vesselDirection));
    // A missing bollard flag gives "" even for a FWD or AFT door.
    if (isHighBollardForward == null || !(isDoorForward || isDoorAft)) {
      return "";
    }
    // The result is the enum constant's name, chosen from the bollard side and the forward or aft
    // door.
    return SpreaderOrientationResolver.getSpreaderPositionEnum(isHighBollardForward, isDoorForward).name();
  }

  /**
   * True only for AFT or FWD; compass values and null give false.
   */
  public static boolean isRelativeDirection(DoorDirectionEnum inDoorDirection) {
    return (DoorDirectionEnum.AFT.equals(inDoorDirection) || DoorDirectionEnum.FWD.equals(inDoorDirection));
  }

  /**
   * Swaps FWD and AFT; every other value, including null and compass values, gives UNKNOWN.
   */
  public static DoorDirectionEnum getOppositeDoorDirectionForNonCompassDirection(DoorDirectionEnum inDoorDirection) {
    if(DoorDirectionEnum.FWD.equals(inDoorDirection)) {
      return DoorDirectionEnum.AFT;
    }
    if(DoorDirectionEnum.AFT.equals(inDoorDirection)) {
      return DoorDirectionEnum.FWD;
    }
    return DoorDirectionEnum.UNKNOWN;
  }

  /**
   * Ancestors have lower level numbers. For example, with level 2 requested, a bin at level 4
   * yields its level-2 ancestor, a bin at level 2 yields itself, and a bin at level 1 yields null.
   * Null also results when the ancestor is missing or is not of the requested class.
   */
  @Nullable
  public static <T> T getAncestorEntityForAbstractBin(@Nullable AbstractBin inAbstractBin, final long inBinLevel,
                                                      @NotNull final Class<T> inEntityClass) {
    logValue("getAncestorEntityForAbstractBin", inBinLevel);
    logValue("inAbstractBin", inAbstractBin);
    if (null == inAbstractBin) {
      return null;
    }
    final long binLevel = inAbstractBin.getBinLevel();
    logValue("binLevel", binLevel);
    if (inBinLevel > binLevel) {
      return null;
    }
    AbstractBin ancestorAbstractBin = null;
    if (inBinLevel == binLevel) {
      ancestorAbstractBin = inAbstractBin;
    } else {
      ancestorAbstractBin = inAbstractBin.findAncestorBinAtLevel(inBinLevel);
      logValue("ancestorAbstractBin", ancestorAbstractBin);
      if (null == ancestorAbstractBin) {
        return null;
      }
    }
    // The type check runs before the downcast, so the unchecked cast below only receives matching
    // bins.
    if (!AbstractBin.isBinInstanceOf(ancestorAbstractBin, inEntityClass)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("getAncestorEntityForAbstractBin() ignoring [%s], expecting [%s]",
                                   ancestorAbstractBin.toString(),
                                   inEntityClass.getSimpleName()));
      }
      return null;
    }
    return (T)Roastery.getHibernateApi().downcast(ancestorAbstractBin, inEntityClass);
  }

  /**
   * Formats the message only when debug is enabled, so the many calls in the lookups do no string
   * work at other levels.
   */
  public static void logValue(@NotNull final String inWhat, @Nullable final Object inValue) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s(%s)", inWhat, inValue));
    }
  }

  /**
   * Static initialization runs when the class loads, so declaring the logger after the methods
   * does not affect callers.
   */
  private static final Logger LOGGER = Logger.getLogger(DoorDirectionCommon.class);
}
