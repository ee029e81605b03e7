/*
 * Computes the door-direction strings for automated AGV, ASC and QC orders, and converts door
 * directions between compass, FWD/AFT and row-based forms. The public entry points take a work
 * instruction's value source, look the WI up through Hibernate and choose a path by order type or
 * position type. Pickups use the unit's current bin, yard drop-offs use the WI's target bin,
 * vessel positions use the carrier, and X-ray moves use the transfer-zone association of the
 * stack's block. Compass directions become FWD or AFT by comparison with the owning stack block's
 * or vessel's cardinal direction, then map to "HIGHROW", "LOWROW" or "NA". Values that cannot be
 * resolved become "UNKNOWN", and tanks without a specific door direction short-circuit to "NA".
 * Rail moves at a transfer point also measure which end of the block lies nearer the track plan,
 * to choose "YARDSIDE" or "TRACKSIDE".
 */
package com.talbero.control.esb.autodb.util;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.DoorDirectionUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.api.VesselCompoundField;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has only static methods, and the private constructor keeps it from being instantiated. Most
 * helpers report failure by returning null, "NA" or "UNKNOWN" rather than throwing. The exceptions
 * are the Preconditions checks, which throw NullPointerException when a required WI or field is
 * missing.
 */
public final class DoorDirectionUtil {
  private static final Logger LOGGER = Logger.getLogger(DoorDirectionUtil.class);
  private static final String RETURNING_UNKNOWN_AGV_DOOR_DIRECTION = "returning unknown AGV door direction";
  private static final String IS_NULL_CANNOT_FIND_QC_ORDERS_DOOR_DIRECTION = "is null; cannot find QC_ORDERS' door direction";

  /**
   * Returns the AGV order door direction for a WI. "RECEIVE" is handled first and reads the unit's
   * current bin. Every other order type requires WI_GKEY, and then the tank rule is applied: if
   * the WI door direction is null, UNKNOWN or ANY and the unit is a tank, the result is "NA".
   * "DELIVER" then reads the WI's target position and "X-RAY" reads the X-ray transfer zone. For
   * example, a DELIVER order for a tank whose WI door direction is ANY returns "NA" before the
   * position is examined.
   */
  @NotNull
  public static String getAgvDoorDirection(@NotNull ValueSource inWiValueSource, @NotNull String inOrderType) {
    // RECEIVE comes before the WI_GKEY precondition, so on this path a missing gkey gives
    // "UNKNOWN" instead of an exception.
    if ("RECEIVE".equals(inOrderType)) {
      return getDoorDirectionFromUfvBin(inWiValueSource);
    }

    // checkNotNull throws NullPointerException with the formatted message when the field is
    // absent. Otherwise it returns the value unchanged.
    Serializable wiGkey = (Serializable) Preconditions.checkNotNull(inWiValueSource.getFieldValue(MovesField.WI_GKEY),
        "missing field(%s) value in(%s)", new Object[] { MovesField.WI_GKEY, inWiValueSource });

    // The door direction is tested first and the database-backed tank check runs only for a
    // non-specific direction, so WIs with FWD, AFT or a cardinal direction skip the lookup.
    if (isWiForTankWithoutDoorDir(wiGkey, (DoorDirectionEnum) inWiValueSource.getFieldValue(MovesField.WI_DOOR_DIRECTION))) {
      return "NA";
    }

    if ("DELIVER".equals(inOrderType)) {
      return getDoorDirectionForAgvFromWiBin(inWiValueSource);
    } else if ("X-RAY".equals(inOrderType)) {
      return getDoorDirectionForXrayMove(inWiValueSource);
    } else {
      LOGGER.error("returning unknown AGV door direction" + String.format("; unsupported AGV order type(%s)", new Object[] { inOrderType }));
    }

    // Only unsupported order types reach this point, because every supported branch above returns.
    return getUnknownDoorDirection(ControlUtils.describeWi(inWiValueSource));
  }

  /**
   * Returns the ASC order door direction. If the block owning the WI's target position is the
   * stowage side of at least one transfer-zone association, the target position decides the
   * direction. Otherwise the unit's current bin decides it, as for an AGV RECEIVE. Tanks with no
   * specific WI door direction give "NA" before either path runs.
   */
  @NotNull
  public static String getAscDoorDirection(@NotNull ValueSource inWiValueSource) {
    Serializable wiGkey = (Serializable) Preconditions.checkNotNull(inWiValueSource.getFieldValue(MovesField.WI_GKEY),
        "missing field(%s) value in(%s)", new Object[] { MovesField.WI_GKEY, inWiValueSource });

    if (isWiForTankWithoutDoorDir(wiGkey, (DoorDirectionEnum) inWiValueSource.getFieldValue(MovesField.WI_DOOR_DIRECTION))) {
      return "NA";
    }

    // get returns null when no WI has this gkey; the precondition below turns that into an
    // exception.
    WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
    AbstractYardBlock wiBlock = ControlUtils.getOwnerBlock(workInstruction.getWiPosition());
    Preconditions.checkNotNull(workInstruction, "can't find WI(%s)", new Object[] { wiGkey });
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("getAscDoorDirection describeWi(%s)", new Object[] { workInstruction.describeWi() }));
    }
    if (wiBlock != null) {
      // The block's gkey is used as the stowage bin, so only associations that point at this block
      // as their stowage side are counted.
      List<TransferZoneAssociation> associations = TransferZoneAssociation.findAllTZAssociationsForStowageBin(
          wiBlock.getAbnGkey());
      if (!associations.isEmpty())
        return getDoorDirectionForAscFromWiBin(inWiValueSource);
    }
    return getDoorDirectionFromUfvBin(inWiValueSource);
  }

  /**
   * Returns the QC order door direction string, or null when it cannot be determined. All four
   * inputs are required, and any null gives null with a debug message. A tank flagged with a
   * specified door direction, or a door direction of ANY, gives "NA" whatever the vessel's
   * orientation. Any other combination is handed to the autodb adapter's N4-to-ECI transformation,
   * which turns the door direction, berthing orientation and high-bollard-forward flag into the QC
   * string.
   */
  @Nullable
  public static String getAutoDbQcDoorDirection(@Nullable DoorDirectionEnum inDoorDirection, @Nullable CompassDirectionEnum inVesselCompassDirection, @Nullable Boolean inHighBollardForward,
      @Nullable Boolean inIsTankWithSpecifiedDoorDirection) {
    if (null == inDoorDirection) {
      LOGGER.debug("inDoorDirection is null; cannot find QC_ORDERS' door direction");
      return null;
    }
    if (null == inVesselCompassDirection) {
      LOGGER.debug("inVesselCompassDirection is null; cannot find QC_ORDERS' door direction");
      return null;
    }
    if (null == inHighBollardForward) {
      LOGGER.debug("inHighBollardForward is null; cannot find QC_ORDERS' door direction");
      return null;
    }

    if (null == inIsTankWithSpecifiedDoorDirection) {
      LOGGER.debug("inIsTankWithSpecifiedDoorDirection is null; cannot find QC_ORDERS' door direction");
      return null;
    }

    String doorDirectionAtQc;
    // Here "NA" needs no adapter lookup, so it is returned even when no autodb adapter
    // transformation covers the combination.
    if ((inIsTankWithSpecifiedDoorDirection.booleanValue()) || (DoorDirectionEnum.ANY.equals(inDoorDirection))) {
      doorDirectionAtQc = "NA";
    } else {
      // The value object carries only the three fields the QC door-direction transformation reads,
      // keyed by the metafields the adapter expects.
      ValueObject inputValues = new ValueObject("");
      inputValues.setFieldValue(EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION, inDoorDirection);
      inputValues.setFieldValue(VesselCompoundField.BRTHG_POS_ORIENTATION, inVesselCompassDirection);
      inputValues.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, inHighBollardForward);
      String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
      doorDirectionAtQc = (String) EciExtensionUtils.transformN4ToEci(eciAdapterId, EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION, inputValues);
    }
    // isEmpty is true for both null and "", so a transformation that yields either is treated as a
    // failed mapping.
    if (StringUtils.isEmpty(doorDirectionAtQc)) {
      LOGGER.error(String.format("could not find AutoDb QC door direction - either the UFV door direction(%s), the vessel compass direction(%s) or the high bollard forward indicator(%s) have unexpected values", new Object[] {
          inDoorDirection, inVesselCompassDirection, inHighBollardForward }));

      return null;
    }

    return doorDirectionAtQc;
  }

  /**
   * Maps a unit's door direction to FWD or AFT relative to the vessel for a load. A UFV already at
   * FWD or AFT is returned as is, even when the WI is null. For a cardinal door direction, the
   * WI's door direction must be FWD or AFT. That value only gates the conversion and shows up in
   * the log, and the answer comes from comparing the UFV's cardinal direction with the vessel's.
   * Example: vessel NORTH and UFV door NORTH gives FWD, UFV SOUTH gives AFT, and UFV EAST gives
   * null.
   */
  @Nullable
  public static DoorDirectionEnum convertUfvDoorDirectionToFwdOrAftForVesselLoad(@NotNull UnitFacilityVisit inUfv, @NotNull WorkInstruction inLoadWI, @NotNull CompassDirectionEnum inVesselCompassDirection) {
    // The @NotNull annotations are not enforced at run time, so nulls are still checked and
    // answered with a warning and null.
    if (null == inUfv) {
      LOGGER.warn("ufv was null");
      return null;
    }

    DoorDirectionEnum ufvDoorDirection = inUfv.getUfvDoorDirection();

    if (null == ufvDoorDirection) {
      LOGGER.warn(String.format("ufvDoorDirectionEnum is null for UFV(%s)", new Object[] { inUfv.getUfvGkey() }));

      return null;
    }

    // FWD and AFT are already vessel-relative and need no compass comparison.
    if ((DoorDirectionEnum.AFT.equals(ufvDoorDirection)) || (DoorDirectionEnum.FWD.equals(ufvDoorDirection))) {
      return ufvDoorDirection;
    }

    if (null == inLoadWI) {
      LOGGER.warn("work instruction was null");
      return null;
    }

    DoorDirectionEnum wiDoorDirection = inLoadWI.getWiDoorDirection();

    if (null == wiDoorDirection) {
      LOGGER.warn("cannot compare DoorDirection for load with null WI DoorDirection");
      return null;
    }

    if ((!DoorDirectionEnum.FWD.equals(wiDoorDirection)) && (!DoorDirectionEnum.AFT.equals(wiDoorDirection))) {
      LOGGER.warn("cannot compare DoorDirection for load with WI DoorDirection (" + wiDoorDirection + ") not FWD or AFT");

      return null;
    }

    LOGGER.debug(String.format("attempting to map UFV(%s) door direction to FWD or AFT using load WorkInstruction(%s)", new Object[] {
        inUfv, inLoadWI.describeWi() }));

    LOGGER.debug("vesselCompassDirection " + inVesselCompassDirection);
    // Either conversion can yield null for values with no cardinal equivalent, and those cases are
    // rejected below.
    DoorDirectionCommon.CardinalDirections vesselCardinalDirection = DoorDirectionCommon.getCardinalDirectionFromCompassDirectionEnum(inVesselCompassDirection);

    LOGGER.debug("vesselCardinalDirection" + vesselCardinalDirection);
    DoorDirectionCommon.CardinalDirections ufvCardinalDirection = DoorDirectionCommon.getCardinalDirectionFromDoorDirectionEnum(ufvDoorDirection);

    LOGGER.debug("ufvCardinalDirection" + ufvCardinalDirection);
    if (null == vesselCardinalDirection) {
      LOGGER.warn("vesselCardinalDirection is null");

      return null;
    }

    if (null == ufvCardinalDirection) {
      LOGGER.warn("ufvCardinalDirection is null");

      return null;
    }

    // Equal directions mean the door faces the bow side, so the result is FWD. Opposite directions
    // give AFT. A perpendicular pair matches neither and falls through to null.
    DoorDirectionCommon.CardinalDirections reversedVesselCardinalDirection = getOppositeCardinalDirection(vesselCardinalDirection);

    if (ufvCardinalDirection == vesselCardinalDirection)
      return DoorDirectionEnum.FWD;
    if (ufvCardinalDirection == reversedVesselCardinalDirection) {
      return DoorDirectionEnum.AFT;
    }

    LOGGER.debug("UfvCardinalDirection " + ufvCardinalDirection + " does not match VesselCardinalDirection "
        + vesselCardinalDirection + " given the expected DoorDirection " + wiDoorDirection + ".");

    return null;
  }

  /**
   * Flips NORTH/SOUTH and EAST/WEST. Any other input, including null, gives null, because every
   * comparison is by identity against the four constants.
   */
  @Nullable
  public static DoorDirectionCommon.CardinalDirections getOppositeCardinalDirection(@NotNull DoorDirectionCommon.CardinalDirections inCardinalDirection) {
    if (DoorDirectionCommon.CardinalDirections.NORTH == inCardinalDirection)
      return DoorDirectionCommon.CardinalDirections.SOUTH;
    if (DoorDirectionCommon.CardinalDirections.EAST == inCardinalDirection)
      return DoorDirectionCommon.CardinalDirections.WEST;
    if (DoorDirectionCommon.CardinalDirections.SOUTH == inCardinalDirection)
      return DoorDirectionCommon.CardinalDirections.NORTH;
    if (DoorDirectionCommon.CardinalDirections.WEST == inCardinalDirection) {
      return DoorDirectionCommon.CardinalDirections.EAST;
    }
    return null;
  }

  /**
   * Converts a cardinal door direction into FWD or AFT relative to the stack block that owns the
   * bin. It finds the StackBlock ancestor with level argument 2 and compares the block's compass
   * direction with the door's cardinal direction. The same direction gives FWD and the exact
   * opposite gives AFT. A perpendicular direction, a missing block or an unconvertible value gives
   * null. Example: block direction EAST with door WEST gives AFT.
   */
  @Nullable
  static DoorDirectionEnum getDoorDirectionUsingBlock(@NotNull DoorDirectionEnum inDoorDirection, @NotNull AbstractBin inBin) {
    StackBlock stackBlock = DoorDirectionCommon.getAncestorEntityForAbstractBin(inBin, 2L, StackBlock.class);
    DoorDirectionCommon.logValue("stackBlock", stackBlock);

    if (null == stackBlock) {
      LOGGER.error("stackBlock is null");
      return null;
    }

    CompassDirectionEnum stkblkDirection = stackBlock.getStkblkDirection();
    DoorDirectionCommon.logValue("stkblkDirection", stkblkDirection);

    DoorDirectionCommon.CardinalDirections stkblkCardinalDirection = DoorDirectionCommon.getCardinalDirectionFromCompassDirectionEnum(stkblkDirection);

    DoorDirectionCommon.logValue("stkblkCardinalDirection", stkblkCardinalDirection);

    DoorDirectionCommon.CardinalDirections ufvCardinalDirection = DoorDirectionCommon.getCardinalDirectionFromDoorDirectionEnum(inDoorDirection);

    DoorDirectionCommon.logValue("ufvCardinalDirection", ufvCardinalDirection);

    if (null == stkblkCardinalDirection) {
      LOGGER.warn("stkblkCardinalDirection is null");

      return null;
    }

    if (null == ufvCardinalDirection) {
      LOGGER.warn("ufvCardinalDirection is null");

      return null;
    }

    // The explicit four-way condition below pairs each direction with its opposite, matching
    // getOppositeCardinalDirection.
    if (stkblkCardinalDirection == ufvCardinalDirection)
      return DoorDirectionEnum.FWD;
    if (((DoorDirectionCommon.CardinalDirections.NORTH == stkblkCardinalDirection) && (DoorDirectionCommon.CardinalDirections.SOUTH == ufvCardinalDirection))
        || ((DoorDirectionCommon.CardinalDirections.SOUTH == stkblkCardinalDirection) && (DoorDirectionCommon.CardinalDirections.NORTH == ufvCardinalDirection))
        || ((DoorDirectionCommon.CardinalDirections.EAST == stkblkCardinalDirection) && (DoorDirectionCommon.CardinalDirections.WEST == ufvCardinalDirection))
        || ((DoorDirectionCommon.CardinalDirections.WEST == stkblkCardinalDirection) && (DoorDirectionCommon.CardinalDirections.EAST == ufvCardinalDirection))) {
      return DoorDirectionEnum.AFT;
    }
    return null;
  }

  /**
   * Maps FWD to "HIGHROW", AFT to "LOWROW" and ANY to "NA". Every other value, including null and
   * cardinal directions, becomes "UNKNOWN". Each test calls equals on the enum constant, so a null
   * argument reaches the else branch without a NullPointerException.
   */
  static String getAutoDbDoorDirectionFromN4DoorDirectionEnum(@Nullable DoorDirectionEnum inDoorDirectionEnum) {
    String autodbDoorDirection;
    if (DoorDirectionEnum.FWD.equals(inDoorDirectionEnum)) {
      autodbDoorDirection = "HIGHROW";
    } else if (DoorDirectionEnum.AFT.equals(inDoorDirectionEnum)) {
      autodbDoorDirection = "LOWROW";
    } else if (DoorDirectionEnum.ANY.equals(inDoorDirectionEnum)) {
      autodbDoorDirection = "NA";
    } else {
      String unknownDoorDirComplaint = String.format("doorDirectionEnum(%s)", new Object[] { inDoorDirectionEnum });
      autodbDoorDirection = getUnknownDoorDirection(unknownDoorDirComplaint);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("inDoorDirectionEnum(%s) => autodbDoorDirection(%s)", new Object[] { inDoorDirectionEnum, autodbDoorDirection }));
    }

    return autodbDoorDirection;
  }

  /**
   * True only for ANY, FWD and AFT, the three values getAutoDbDoorDirectionFromN4DoorDirectionEnum
   * maps to something other than "UNKNOWN". Callers use it to decide whether a value still needs
   * block-relative conversion or must be rejected.
   */
  static boolean isSupportedNonCompassDoorDirection(@Nullable DoorDirectionEnum inDoorDirectionEnum) {
    if (inDoorDirectionEnum == null) {
      return false;
    }

    return (DoorDirectionEnum.ANY.equals(inDoorDirectionEnum)) || (DoorDirectionEnum.FWD.equals(inDoorDirectionEnum)) || (DoorDirectionEnum.AFT.equals(inDoorDirectionEnum));
  }

  /**
   * Always returns "UNKNOWN". The complaint appears only in the debug log, which keeps the reason
   * visible without changing the result.
   */
  @NotNull
  static String getUnknownDoorDirection(@NotNull String inComplaint) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("returning unknown door direction (%s)", new Object[] { inComplaint }));
    }

    return "UNKNOWN";
  }

  /**
   * Null, UNKNOWN and ANY count as non-specific, and every other value counts as specific. This is
   * the door-direction half of the tank-without-door-direction rule.
   */
  public static boolean isNonSpecificDoorDirection(@Nullable DoorDirectionEnum inDoorDir) {
    return (inDoorDir == null) || (DoorDirectionEnum.UNKNOWN.equals(inDoorDir)) || (DoorDirectionEnum.ANY.equals(inDoorDir));
  }

  /**
   * Turns a row-based door direction into a rail side, using which end of the block lies nearer
   * the track plan. A TRUE flag with "HIGHROW", or a FALSE flag with "LOWROW", gives "YARDSIDE".
   * Every other combination, for example TRUE with "LOWROW", gives "TRACKSIDE". An unknown closer
   * side or an "UNKNOWN" direction gives "UNKNOWN". The caller in this class filters out "NA"
   * before calling, since "NA" would otherwise fall through to "TRACKSIDE".
   */
  @NotNull
  public static String getAgvRailDoorDirectionString(@NotNull BooleanTriStateEnum inIsStackBinCloserToTrackPlan, @NotNull String inDoorDirectionAsString) {
    if (BooleanTriStateEnum.NULL.equals(inIsStackBinCloserToTrackPlan)) {
      return getUnknownDoorDirection("the closer side to track plan is unknown");
    }
    if ("UNKNOWN".equals(inDoorDirectionAsString)) {
      return getUnknownDoorDirection("the block door direction is unknown");
    }
    if ((((BooleanTriStateEnum.TRUE.equals(inIsStackBinCloserToTrackPlan)) && ("HIGHROW".equals(inDoorDirectionAsString))))
        || (((BooleanTriStateEnum.FALSE.equals(inIsStackBinCloserToTrackPlan)) && ("LOWROW".equals(inDoorDirectionAsString))))) {
      return "YARDSIDE";
    }
    return "TRACKSIDE";
  }

  /**
   * Decides whether the low-index end of the bin's stack block lies nearer the track plan. The
   * track plan is the stowage bin of the first transfer-zone association whose transfer-zone bin
   * is this block. For a straddle block, the ends are the stacks at the minimum and maximum column
   * of the bin's section. Otherwise they are the sections at the block's minimum and maximum row.
   * Any missing block, association, bin or polygon gives NULL.
   */
  @NotNull
  public static BooleanTriStateEnum isStackBinCloserToTrackPlan(@NotNull AbstractBin inStackBin) {
    StackBlock stackBlock = DoorDirectionCommon.getAncestorEntityForAbstractBin(inStackBin, 2L, StackBlock.class);
    DoorDirectionCommon.logValue("stackBlock", stackBlock);
    if (stackBlock == null) {
      LOGGER.error("stackBlock is null");
      return BooleanTriStateEnum.NULL;
    }

    // The block is looked up as the transfer-zone side of the association, so its stowage bin is
    // the track plan it serves.
    List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(stackBlock.getAbnGkey());

    DoorDirectionCommon.logValue("tzaList", tzaList);
    if (tzaList.isEmpty()) {
      LOGGER.warn("there is not any transfer zone association");
      return BooleanTriStateEnum.NULL;
    }

    // When several associations exist, only the first one in the returned list decides the track
    // plan.
    AbstractBin trackPlan = tzaList.get(0).getTzaStowageBin();
    DoorDirectionCommon.logValue("trackPlan", trackPlan);
    if (trackPlan == null) {
      LOGGER.warn("trackPlan is null");
      return BooleanTriStateEnum.NULL;
    }

    Geometry trackPlanPolygon = trackPlan.getAbnPolygon();
    DoorDirectionCommon.logValue("trackPlan", trackPlan);
    if (trackPlanPolygon == null) {
      LOGGER.warn("bad polygon for TrackPlan block");
      return BooleanTriStateEnum.NULL;
    }

    // compare the bins at both ends of the block to see which end lies nearer the track plan
    AbstractBin binAtStartIndex;
    AbstractBin binAtEndIndex;
    if (stackBlock.isStraddleBlock()) {
      // Level argument 3 takes the YardSection ancestor of the given bin. In a straddle block the
      // column ends are measured within that one section.
      YardSection yardSection = DoorDirectionCommon.getAncestorEntityForAbstractBin(inStackBin, 3L, YardSection.class);
      assert (yardSection != null) : "yardSection is null";
      DoorDirectionCommon.logValue("straddle block", stackBlock);

      // The min and max are cast to int for the index lookup. The stacks at those two column
      // indexes stand for the two ends.
      int startIndex = (int) BinModelHelper.getMinColumn(yardSection);
      int endIndex = (int) BinModelHelper.getMaxColumn(yardSection);
      binAtStartIndex = YardStack.findYardStackFromSectionAndColumnIndex(yardSection, startIndex);
      if (binAtStartIndex == null) {
        LOGGER.warn(String.format("YardStack is null for %s and row index(%s)", new Object[] { yardSection, Integer.valueOf(startIndex) }));
        return BooleanTriStateEnum.NULL;
      }
      binAtEndIndex = YardStack.findYardStackFromSectionAndColumnIndex(yardSection, endIndex);
      if (binAtEndIndex == null) {
        LOGGER.warn(String.format("YardStack is null for  %s and row index(%s)", new Object[] { yardSection, Integer.valueOf(endIndex) }));
        return BooleanTriStateEnum.NULL;
      }

    } else {
      DoorDirectionCommon.logValue("non straddle block", stackBlock);

      // For a non-straddle block, the ends are whole sections at the block's first and last row.
      int startIndex = (int) stackBlock.getMinRow();
      int endIndex = (int) stackBlock.getMaxRow();
      binAtStartIndex = YardSection.findYardSectionFromBlockAndRowIndex(stackBlock, startIndex);
      if (binAtStartIndex == null) {
        LOGGER.warn(String.format("YardSection is null for %s and row index(%s)", new Object[] { stackBlock, Integer.valueOf(startIndex) }));
        return BooleanTriStateEnum.NULL;
      }
      binAtEndIndex = YardSection.findYardSectionFromBlockAndRowIndex(stackBlock, endIndex);
      if (binAtEndIndex == null) {
        LOGGER.warn(String.format("YardSection is null for %s and row index(%s)", new Object[] { stackBlock, Integer.valueOf(endIndex) }));
        return BooleanTriStateEnum.NULL;
      }

    }

    Geometry polygonForStartBin = binAtStartIndex.getAbnPolygon();
    if (polygonForStartBin == null) {
      LOGGER.warn(String.format("bad polygon for %s", new Object[] { binAtStartIndex }));
      return BooleanTriStateEnum.NULL;
    }

    Geometry polygonForEndBin = binAtEndIndex.getAbnPolygon();
    if (polygonForEndBin == null) {
      LOGGER.warn(String.format("bad polygon for %s", new Object[] { binAtEndIndex }));
      return BooleanTriStateEnum.NULL;
    }

    // DistanceOp.distance is the minimum distance between the two geometries, and it is 0 when
    // they touch or overlap.
    double distanceFromStartIndexToTrackPlan = new DistanceOp(polygonForStartBin, trackPlanPolygon).distance();
    double distanceFromEndIndexToTrackPlan = new DistanceOp(polygonForEndBin, trackPlanPolygon).distance();

    // A strict comparison, so equal distances give FALSE. Example: start 4.0 and end 12.5 gives
    // TRUE, meaning the min-index end is nearer the track plan.
    return distanceFromStartIndexToTrackPlan < distanceFromEndIndexToTrackPlan ? BooleanTriStateEnum.TRUE : BooleanTriStateEnum.FALSE;
  }

  /**
   * Works out the door direction a unit will have in the stowage block after a move from a
   * transfer-zone block. It needs the TZ block's compass direction and traffic direction. Only
   * ASCENDING and DESCENDING traffic is handled, and that is delegated to
   * pickDoorDirAtTzBasedOnTrafficDirection. A missing value or any other traffic direction gives
   * null.
   */
  @Nullable
  public static DoorDirectionEnum computeDoorDirectionForMoveFromTzToStowage(@NotNull StackBlock inTzBlock, @NotNull DoorDirectionEnum inDoorDirectionOnChe) {
    CompassDirectionEnum tzBlockDoorDirection = inTzBlock.getStkblkDirection();
    TrafficDirectionEnum tzTrafficDirection = inTzBlock.queryTrafficDirection();
    if ((tzBlockDoorDirection == null) || (tzTrafficDirection == null)) {
      LOGGER.trace("Could not determine door direction, returning null for TZ block direction " + tzBlockDoorDirection + ", traffic direction " + tzTrafficDirection + ", " + inDoorDirectionOnChe + " from computeDoorDirectionForMoveFromTzToStowage");

      return null;
    }

    if ((TrafficDirectionEnum.ASCENDING.equals(tzTrafficDirection)) || (TrafficDirectionEnum.DESCENDING.equals(tzTrafficDirection))) {
      return pickDoorDirAtTzBasedOnTrafficDirection(tzBlockDoorDirection, tzTrafficDirection, inDoorDirectionOnChe);
    }

    LOGGER.debug("Unsupported traffic direction " + tzTrafficDirection + " for " + inTzBlock.getBlockName() + ", returning null from computeDoorDirectionForMoveFromTzToStowage");

    return null;
  }

  /**
   * Reverses pickDoorDirAtTzBasedOnTrafficDirection: from a cardinal door direction in the block,
   * it derives FWD or AFT on the truck. compassToDoor is the door direction that points the way
   * the block faces. Ascending traffic gives FWD only when the door matches that direction.
   * Descending traffic gives FWD whenever it does not match. Example: block NORTH, ASCENDING,
   * current door SOUTH gives AFT. An UNKNOWN block direction or a non-cardinal current direction
   * returns UNKNOWN.
   */
  @NotNull
  public static DoorDirectionEnum computeDoorDirOnItvBasedOnTzTrafficDir(@NotNull CompassDirectionEnum inTzBlockDirection, @NotNull TrafficDirectionEnum inTzTrafficDirection, @NotNull DoorDirectionEnum inDoorDirectionCurrent) {
    DoorDirectionEnum doorDir = DoorDirectionEnum.UNKNOWN;
    if ((CompassDirectionEnum.UNKNOWN.equals(inTzBlockDirection)) || (!InventoryControlUtils.isCardinalDoorDirection(inDoorDirectionCurrent))) {
      LOGGER.debug("Door direction on block is " + inDoorDirectionCurrent + ", so unable to calculate UFV door direction on CHE inside computeDoorDirOnItvBasedOnTzTrafficDir");

      return doorDir;
    }

    DoorDirectionEnum compassToDoor = DoorDirectionUtils.getDoorDirFromCompassDir(inTzBlockDirection);

    // Any traffic direction other than ASCENDING or DESCENDING fails both tests and gives AFT.
    if (((TrafficDirectionEnum.ASCENDING.equals(inTzTrafficDirection)) && (inDoorDirectionCurrent.equals(compassToDoor)))
        || ((TrafficDirectionEnum.DESCENDING.equals(inTzTrafficDirection)) && (!inDoorDirectionCurrent.equals(compassToDoor)))) {
      doorDir = DoorDirectionEnum.FWD;
      LOGGER.trace("Picked door direction - " + doorDir + " for TZ " + inTzBlockDirection + ", " + inTzTrafficDirection + ", current - " + inDoorDirectionCurrent + " inside computeDoorDirOnItvBasedOnTzTrafficDir");
    } else {
      doorDir = DoorDirectionEnum.AFT;
      LOGGER.trace("Picked door direction - " + doorDir + " for TZ " + inTzBlockDirection + ", " + inTzTrafficDirection + ", current - " + inDoorDirectionCurrent + " inside computeDoorDirOnItvBasedOnTzTrafficDir");
    }

    return doorDir;
  }

  /**
   * Picks the cardinal door direction a unit will have at the transfer zone from its FWD or AFT
   * orientation on the truck. FWD with ASCENDING traffic, or AFT with DESCENDING, gives the door
   * direction matching the block's compass direction. Every other pairing gives the value
   * getOppositeDoorDirFromCompassDir returns for it. A truck orientation other than FWD or AFT
   * returns UNKNOWN without looking at the traffic.
   */
  @NotNull
  public static DoorDirectionEnum pickDoorDirAtTzBasedOnTrafficDirection(@NotNull CompassDirectionEnum inTzBlockDirection, @NotNull TrafficDirectionEnum inTzTrafficDirection, @NotNull DoorDirectionEnum inDoorDirectionOnChe) {
    DoorDirectionEnum doorDir = DoorDirectionEnum.UNKNOWN;
    if ((!DoorDirectionEnum.FWD.equals(inDoorDirectionOnChe)) && (!DoorDirectionEnum.AFT.equals(inDoorDirectionOnChe))) {
      LOGGER.debug("Door direction on truck is " + inDoorDirectionOnChe + ", so unable to calculate UFV door direction inside pickDoorDirAtTzBasedOnTrafficDirection");

      return doorDir;
    }

    if (((DoorDirectionEnum.FWD.equals(inDoorDirectionOnChe)) && (TrafficDirectionEnum.ASCENDING.equals(inTzTrafficDirection)))
        || ((DoorDirectionEnum.AFT.equals(inDoorDirectionOnChe)) && (TrafficDirectionEnum.DESCENDING.equals(inTzTrafficDirection)))) {
      doorDir = DoorDirectionUtils.getDoorDirFromCompassDir(inTzBlockDirection);
      LOGGER.trace("Picked door direction - " + doorDir + " for TZ " + inTzBlockDirection + ", " + inTzTrafficDirection + ", " + inDoorDirectionOnChe + " inside pickDoorDirAtTzBasedOnTrafficDirection");
    } else {
      doorDir = DoorDirectionUtils.getOppositeDoorDirFromCompassDir(inTzBlockDirection);
      LOGGER.trace("Picked door direction (opposite) - " + doorDir + " for TZ " + inTzBlockDirection + ", " + inTzTrafficDirection + ", " + inDoorDirectionOnChe + " inside pickDoorDirAtTzBasedOnTrafficDirection");
    }

    return doorDir;
  }

  /**
   * Derives the door direction from the unit's current position, for pickups. Only YARD or RAILCAR
   * positions are handled. A cardinal UFV door direction is made block-relative through the
   * position bin and then mapped to a row string. Non-rail moves return that string. So do rail
   * moves whose last known position is not a rail transfer point. Rail moves at a transfer point
   * go through the track-plan distance check and come back as "YARDSIDE" or "TRACKSIDE".
   */
  @NotNull
  private static String getDoorDirectionFromUfvBin(@NotNull ValueSource inWiValueSource) {
    LocTypeEnum locTypeEnum = (LocTypeEnum) inWiValueSource.getFieldValue(UnitField.WI_UFV_POS_LOC_TYPE);

    if ((!LocTypeEnum.YARD.equals(locTypeEnum)) && (!LocTypeEnum.RAILCAR.equals(locTypeEnum))) {
      String unknownDoorDirComplaint = String.format("bin type(%s) other than YARD", new Object[] { locTypeEnum });

      return getUnknownDoorDirection(unknownDoorDirComplaint);
    }

    Serializable wiGkey = (Serializable) inWiValueSource.getFieldValue(MovesField.WI_GKEY);

    if (null == wiGkey) {
      return getUnknownDoorDirection("The WIGkey is null");
    }

    WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiGkey);

    WiMoveKindEnum wiMoveKindEnum = workInstruction.getWiMoveKind();
    assert (wiMoveKindEnum != null) : "wiMoveKindEnum is null";

    // The bin is the UFV's position bin from the value source, not the WI's target bin, so
    // direction follows where the unit stands now.
    Serializable binGkey = (Serializable) inWiValueSource.getFieldValue(UnitField.WI_UFV_POS_BIN);

    if (null == binGkey) {
      String unknownDoorDirComplaint = String.format("the last known position bin for WI(%s) is null", new Object[] { ControlUtils.describeWi(inWiValueSource) });

      return getUnknownDoorDirection(unknownDoorDirComplaint);
    }

    UnitFacilityVisit ufv = workInstruction.getWiUfv();
    DoorDirectionEnum ufvDoorDirection = ufv.getUfvDoorDirection();
    DoorDirectionCommon.logValue("ufvDoorDirection for ufvGkey:" + ufv.getUfvGkey(), ufvDoorDirection);

    // Here the tank rule tests the UFV's own door direction, not the WI's, because the unit's
    // current orientation is what this path reports.
    if (isWiForTankWithoutDoorDir(wiGkey, ufvDoorDirection)) {
      return "NA";
    }

    if (null == ufvDoorDirection) {
      String unknownDoorDirComplaint = String.format("ufvDoorDirectionEnum is null for UFV(%s)", new Object[] { ufv.getUfvGkey() });

      return getUnknownDoorDirection(unknownDoorDirComplaint);
    }

    // ANY, FWD and AFT pass through unchanged. Cardinal values are compared against the owning
    // block and may come back null.
    DoorDirectionEnum ufvDoorDirectionEnum = computeDoorDirectionToSupportedValue(ufvDoorDirection, binGkey);

    if (!isSupportedNonCompassDoorDirection(ufvDoorDirectionEnum)) {
      String unknownDoorDirComplaint = "unsupported ufvDoorDirectionEnum " + ufvDoorDirectionEnum + ", calculated for " + ufvDoorDirection;

      return getUnknownDoorDirection(unknownDoorDirComplaint);
    }

    String agvOrdersDoorDirection = getAutoDbDoorDirectionFromN4DoorDirectionEnum(ufvDoorDirectionEnum);

    // RailDisch and RailLoad are the only move kinds that continue on to the rail-side
    // calculation.
    boolean isWiMoveKindForRail = (WiMoveKindEnum.RailDisch.equals(wiMoveKindEnum)) || (WiMoveKindEnum.RailLoad.equals(wiMoveKindEnum));

    if (!isWiMoveKindForRail) {
      return agvOrdersDoorDirection;
    }

    LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
    if (ufvLastKnownPosition == null) {
      return getUnknownDoorDirection("ufvLastKnownPos is null");
    }

    boolean isRailPosition = ufvLastKnownPosition.isRailTransferPoint();

    if (!isRailPosition) {
      return agvOrdersDoorDirection;
    }

    // The rail-side mapping needs "HIGHROW" or "LOWROW"; with "UNKNOWN" or "NA" it would give a
    // misleading side.
    if (("UNKNOWN".equals(agvOrdersDoorDirection)) || ("NA".equals(agvOrdersDoorDirection))) {
      return getUnknownDoorDirection("could not determine the door direction for the TP");
    }

    BooleanTriStateEnum isStackBinCloserToTrackPlan = isStackBinCloserToTrackPlan((AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, binGkey));

    DoorDirectionCommon.logValue("isStackBinCloserToTrackPlan", isStackBinCloserToTrackPlan);

    return getAgvRailDoorDirectionString(isStackBinCloserToTrackPlan, agvOrdersDoorDirection);
  }

  /**
   * Returns the direction unchanged when it is already ANY, FWD or AFT. Otherwise it loads the bin
   * and converts through getDoorDirectionUsingBlock. It returns null when the bin is missing or
   * the comparison finds no match.
   */
  @Nullable
  private static DoorDirectionEnum computeDoorDirectionToSupportedValue(@NotNull DoorDirectionEnum inDoorDirection, @NotNull Serializable inBinGkey) {
    if (isSupportedNonCompassDoorDirection(inDoorDirection)) {
      return inDoorDirection;
    }
    AbstractBin posBin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inBinGkey);
    if (null == posBin) {
      LOGGER.warn("posBin is null");
      return null;
    }
    return getDoorDirectionUsingBlock(inDoorDirection, posBin);
  }

  /**
   * Derives the ASC door direction from the WI's target position. Only YARD and VESSEL positions
   * are accepted. Vessel targets take the carrier-side string. Yard targets use the WI door
   * direction, converted relative to the target bin's block when it is cardinal, and reject
   * anything that is not ANY, FWD or AFT at the end.
   */
  @NotNull
  private static String getDoorDirectionForAscFromWiBin(@NotNull ValueSource inWiValueSource) {
    LocPosition locPosition = (LocPosition) inWiValueSource.getFieldValue(MovesField.WI_POSITION);

    assert (null != locPosition);

    if ((!LocTypeEnum.YARD.equals(locPosition.getPosLocType())) && (!LocTypeEnum.VESSEL.equals(locPosition.getPosLocType()))) {
      String unknownDoorDirComplaint = String.format("unsupported PosLocType(%s); must be YARD or VESSEL", new Object[] { locPosition.getPosLocType() });

      return getUnknownDoorDirection(unknownDoorDirComplaint);
    }

    if (LocTypeEnum.VESSEL.equals(locPosition.getPosLocType())) {
      Serializable wiGkey = (Long) inWiValueSource.getFieldValue(MovesField.WI_GKEY);
      assert (null != wiGkey);

      return findVesselDoorDirection(wiGkey);
    }

    DoorDirectionEnum wiDoorDirectionEnum = (DoorDirectionEnum) inWiValueSource.getFieldValue(MovesField.WI_DOOR_DIRECTION);

    if (null == wiDoorDirectionEnum) {
      String unknownDoorDirComplaint = String.format("wiDoorDirectionEnum is null for wiGkey(%s)", new Object[] { inWiValueSource.getFieldValue(MovesField.WI_GKEY) });

      return getUnknownDoorDirection(unknownDoorDirComplaint);
    }

    // Only cardinal values are converted. A non-cardinal value such as UNKNOWN skips the
    // conversion and is rejected by the supported-value check below.
    if (InventoryControlUtils.isCardinalDoorDirection(wiDoorDirectionEnum)) {
      Serializable binGkey = (Serializable) inWiValueSource.getFieldValue(UnitField.WI_POS_BIN);

      if (null == binGkey) {
        String unknownDoorDirComplaint = String.format("the last known position bin for WI(%s) is null", new Object[] { ControlUtils.describeWi(inWiValueSource) });

        return getUnknownDoorDirection(unknownDoorDirComplaint);
      }

      wiDoorDirectionEnum = computeDoorDirectionToSupportedValue(wiDoorDirectionEnum, binGkey);
    }

    if (!isSupportedNonCompassDoorDirection(wiDoorDirectionEnum)) {
      String unknownDoorDirComplaint = String.format("unsupported wiDoorDirectionEnum(%s)", new Object[] { wiDoorDirectionEnum });

      return getUnknownDoorDirection(unknownDoorDirComplaint);
    }

    return getAutoDbDoorDirectionFromN4DoorDirectionEnum(wiDoorDirectionEnum);
  }

  /**
   * Derives the AGV door direction from the WI's target position. A missing position throws, and a
   * type other than YARD or VESSEL gives "UNKNOWN". Vessel targets use the carrier-side string.
   * Yard targets run a transactional lookup that chooses the rail or ASC rule by move kind, and a
   * null result becomes "UNKNOWN".
   */
  @NotNull
  private static String getDoorDirectionForAgvFromWiBin(@NotNull ValueSource inWiValueSource) {
    LocPosition locPosition = (LocPosition) Preconditions.checkNotNull(inWiValueSource.getFieldValue(MovesField.WI_POSITION),
        "missing field(%s) value in(%s)", new Object[] { MovesField.WI_POSITION, inWiValueSource });

    if ((!LocTypeEnum.YARD.equals(locPosition.getPosLocType())) && (!LocTypeEnum.VESSEL.equals(locPosition.getPosLocType()))) {
      String unknownDoorDirComplaint = String.format("unsupported PosLocType(%s); must be YARD or VESSEL", new Object[] { locPosition.getPosLocType() });

      return getUnknownDoorDirection(unknownDoorDirComplaint);
    }

    if (LocTypeEnum.VESSEL.equals(locPosition.getPosLocType())) {
      Serializable wiGkey = (Long) inWiValueSource.getFieldValue(MovesField.WI_GKEY);
      assert (null != wiGkey);

      return findVesselDoorDirection(wiGkey);
    }

    // The gkey is cast to Long here, so the WI_GKEY value must be a Long on this path.
    String autodbDoorDir = findAutoDbAgvOrderDoorDirectionString((Long) inWiValueSource.getFieldValue(MovesField.WI_GKEY));

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("autodbDoorDir(%s)", new Object[] { autodbDoorDir }));
    }

    if (null == autodbDoorDir) {
      return getUnknownDoorDirection("autodbDoorDir is null");
    }

    return autodbDoorDir;
  }

  /**
   * Runs the AGV door-direction lookup in its own persistence transaction under the autodb
   * adapter's user context. Errors collected in the MessageCollector are converted and logged but
   * not rethrown. The callback's result is returned in every case. A null gkey returns null before
   * any transaction starts.
   */
  @Nullable
  private static String findAutoDbAgvOrderDoorDirectionString(@Nullable final Long inWiGkey) {
    LOGGER.debug(String.format("inWiGkey(%s)", new Object[] { inWiGkey }));
    if (null == inWiGkey) {
      return null;
    }

    // the lookup runs in its own transaction under the autodb adapter's user context
    CarinaPersistenceCallback cpc = new CarinaPersistenceCallback() {
      // Runs inside the template's transaction; setResult is what makes the value available to
      // getResult after invoke returns.
      protected void doInTransaction() {
        setResult(DoorDirectionUtil.findAutoDbAgvOrderDoorDirectionStringInTransaction(inWiGkey));
      }
    };
    PersistenceTemplate pt = new PersistenceTemplate(EciAdapterHelper.getUserContext(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams")));

    MessageCollector mc = pt.invoke(cpc);
    if (mc.hasError()) {
      BizViolation bvFromMc = CarinaUtils.convertToBizViolation(mc);
      assert (null != bvFromMc);
      LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(bvFromMc, "ignored"), bvFromMc);
    }

    return (String) cpc.getResult();
  }

  /**
   * Hydrates the WI and picks the rule by move kind. RailLoad uses the rail-load door direction
   * from AgvToRailDoorDirectionUtil. Every other move kind uses the inbound ASC direction from
   * AgvToAscDoorDirectionUtil. checkNotNull throws when the WI cannot be hydrated, and that error
   * surfaces through the template's MessageCollector.
   */
  @NotNull
  private static String findAutoDbAgvOrderDoorDirectionStringInTransaction(@NotNull Long inWiGkey) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("findAutoDbAgvOrderDoorDirectionString(%s)", new Object[] { inWiGkey }));
    }

    WorkInstruction workInstruction = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey),
        "can't hydrate WI(%s)", new Object[] { inWiGkey });
    assert (workInstruction != null);
    WiMoveKindEnum wiMoveKindEnum = workInstruction.getWiMoveKind();

    String autodbDoorDir;
    if (WiMoveKindEnum.RailLoad.equals(wiMoveKindEnum))
      autodbDoorDir = AgvToRailDoorDirectionUtil.findRailLoadDoorDirectionFromAgvWi(workInstruction);
    else {
      autodbDoorDir = AgvToAscDoorDirectionUtil.findInboundAscDoorDirectionFromAgvWi(workInstruction);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("autodbDoorDir(%s)", new Object[] { autodbDoorDir }));
    }

    return autodbDoorDir;
  }

  /**
   * Loads the WI and returns the carrier-side door-direction string AutoDbWorkInstructionUtil
   * computes for it.
   */
  @NotNull
  private static String findVesselDoorDirection(@NotNull Serializable inWiGkey) {
    WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);

    return AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(workInstruction);
  }

  /**
   * True only when the WI has a UFV whose unit's primary equipment is a tank. A missing UFV or
   * unit counts as not a tank. A WI that cannot be found throws NullPointerException from the
   * precondition.
   */
  private static boolean isWiForTank(@NotNull Serializable inWiGkey) {
    WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
    Preconditions.checkNotNull(workInstruction, "WI(%s) is null", new Object[] { inWiGkey });
    UnitFacilityVisit unitFacilityVisit = workInstruction.getWiUfv();
    boolean isTank = false;
    if (unitFacilityVisit != null) {
      Unit unit = unitFacilityVisit.getUfvUnit();
      if ((unit != null) && (unit.isPrimaryEqTank())) {
        isTank = true;
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("is equipment type a tank type(%s) for %s", new Object[] { Boolean.valueOf(isTank), workInstruction }));
    }

    return isTank;
  }

  /**
   * The && order means the WI is only fetched for the tank test when the door direction is null,
   * UNKNOWN or ANY.
   */
  private static boolean isWiForTankWithoutDoorDir(@NotNull Serializable inWiGkey, @Nullable DoorDirectionEnum inDoorDir) {
    return (isNonSpecificDoorDirection(inDoorDir)) && (isWiForTank(inWiGkey));
  }

  /**
   * Derives the X-ray door direction from the WI's target stack. The position's bin must be a
   * YardStack. That stack's section default door-direction setting and its owning block decide the
   * orientation. A missing position or a bin that is not a stack gives "NA".
   */
  @NotNull
  private static String getDoorDirectionForXrayMove(@NotNull ValueSource inWiValueSource) {
    LocPosition locPosition = (LocPosition) inWiValueSource.getFieldValue(MovesField.WI_POSITION);
    if (locPosition == null) {
      LOGGER.warn("WI Position is Null " + locPosition);
      return "NA";
    }

    AbstractBin posBin = locPosition.getPosBin();

    if ((posBin != null) && (AbstractBin.isBinInstanceOf(posBin, YardStack.class))) {
      YardStack yardStack = YardStack.downcast(posBin);
      YardSection section = yardStack.getYardSection();

      SectionDoorDirectionEnum sectionDoorEnum = section.getAcnsnDefaultDoorDirections();
      StackBlock block = yardStack.getOwningBlock();

      return findOrientationForXrayTzBlock(sectionDoorEnum, block);
    }

    LOGGER.warn("Found invalid bin " + posBin);
    return "NA";
  }

  /**
   * Only a transfer-zone block with an association in group "XRAY" yields an orientation. The
   * first such association in list order wins. Blocks without one, and null or non-TZ blocks, give
   * "NA".
   */
  @NotNull
  private static String findOrientationForXrayTzBlock(@NotNull SectionDoorDirectionEnum inSectionDoorEnum, @NotNull StackBlock inBlock) {
    if ((inBlock != null) && (inBlock.isTransferZoneBlock())) {
      List<TransferZoneAssociation> associations = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(inBlock.getAbnGkey());

      if (!associations.isEmpty()) {
        for (TransferZoneAssociation assoc : associations) {
          if ("XRAY".equals(assoc.getTzaGroupName())) {
            return getRelativeOrientation(inSectionDoorEnum, assoc);
          }
        }
      }

      LOGGER.warn("Provided block (" + inBlock.getBlockName() + ") is not an X-Ray TZ block or does not have the correct group name (" + "XRAY" + ")");

      return "NA";
    }

    LOGGER.warn("Provided block is Null or not a TransferZoneBlock" + inBlock);
    return "NA";
  }

  /**
   * With SAME, ROWHIGH maps to "HIGHROW" and ROWLOW to "LOWROW". OPPOSITE swaps the pair, so
   * ROWHIGH gives "LOWROW". Any other section setting or association location leaves the initial
   * "NA".
   */
  @NotNull
  private static String getRelativeOrientation(@NotNull SectionDoorDirectionEnum inSectionDoorEnum, @NotNull TransferZoneAssociation inAssoc) {
    String orientation = "NA";
    if (SectionDoorDirectionEnum.SAME.equals(inSectionDoorEnum)) {
      if (TZBlockAssociationEnum.ROWHIGH.equals(inAssoc.getTzaLocation()))
        orientation = "HIGHROW";
      else if (TZBlockAssociationEnum.ROWLOW.equals(inAssoc.getTzaLocation())) {
        orientation = "LOWROW";
      }
    } else if (SectionDoorDirectionEnum.OPPOSITE.equals(inSectionDoorEnum)) {
      if (TZBlockAssociationEnum.ROWHIGH.equals(inAssoc.getTzaLocation()))
        orientation = "LOWROW";
      else if (TZBlockAssociationEnum.ROWLOW.equals(inAssoc.getTzaLocation())) {
        orientation = "HIGHROW";
      }
    }
    return orientation;
  }

  private DoorDirectionUtil() {
  }
}
