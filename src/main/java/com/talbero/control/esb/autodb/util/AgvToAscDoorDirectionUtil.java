/*
 * Works out the door-direction string for an AGV work instruction that delivers a unit towards an
 * ASC-served stack. The public entry point walks the AGV instruction's chain to find the inbound
 * ASC instruction. If there is none, it falls back to the transfer-zone association of the AGV
 * destination's block and maps that section's default door setting to HIGHROW or LOWROW. When an
 * ASC instruction is found, its door direction is converted directly or resolved against the
 * destination block, and a rail discharge through a rail transfer point is also adjusted by the
 * bin's closeness to the track plan. Each failed lookup returns a reason-tagged unknown direction,
 * never null.
 */
package com.talbero.control.esb.autodb.util;

import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.AbstractCntrSection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgvToAscDoorDirectionUtil {
  /**
   * Format for the unknown reason when a section's default is neither SAME nor OPPOSITE; the %s
   * receives the enum value, so a missing setting shows as "null".
   */
  private static final String UNSUPPORTED_SECTION_DOOR_DIRECTION_S = "unsupported section door direction(%s)";
  /**
   * Checks run in a fixed order. A non-rail move whose ASC door direction is a supported
   * non-compass value returns at once, before the destination bin is read, so a null bin only
   * matters for the rail case or for compass values.
   */
  @NotNull
  public static String findInboundAscDoorDirectionFromAgvWi(@NotNull WorkInstruction inAgvWi) {
    WorkInstruction inboundAscWi = findInboundAscWiFromAgvWi(inAgvWi);
    DoorDirectionCommon.logValue("inboundAscWi", inboundAscWi);
    // No ASC instruction in the chain means the AGV drops in a transfer zone, so the section
    // defaults of the zone's block decide instead.
    if (null == inboundAscWi) {
      return findInboundAscDoorDirectionFromAgvWiTza(inAgvWi);
    }
    LocPosition inboundAscWiToPosition = inboundAscWi.getWiToPosition();
    DoorDirectionCommon.logValue("inboundAscWiToPosition", inboundAscWiToPosition);
    if (null == inboundAscWiToPosition) {
      return DoorDirectionUtil.getUnknownDoorDirection("inboundAscWiToPosition is null");
    }
    DoorDirectionEnum ascWiDoorDirection = inboundAscWi.getWiDoorDirection();
    DoorDirectionCommon.logValue("ascWiDoorDirection", ascWiDoorDirection);
    WiMoveKindEnum wiMoveKindEnum =  inAgvWi.getWiMoveKind();
    // Only a rail discharge whose ASC leg ends on a rail transfer point takes the track-plan
    // adjustment; other rail discharges are treated like ordinary moves.
    boolean isRailDischViaDirectTp = WiMoveKindEnum.RailDisch.equals(wiMoveKindEnum) &&
            inboundAscWiToPosition.isRailTransferPoint();
    DoorDirectionCommon.logValue("isRailMove", isRailDischViaDirectTp);
    boolean isSupportedNonCompassDoorDirection = DoorDirectionUtil.isSupportedNonCompassDoorDirection(ascWiDoorDirection);
    if (!isRailDischViaDirectTp && isSupportedNonCompassDoorDirection) {
      return DoorDirectionUtil.getAutoDbDoorDirectionFromN4DoorDirectionEnum(ascWiDoorDirection);
    }
    AbstractBin inboundAbsStackBin = inboundAscWiToPosition.getPosBin();
    DoorDirectionCommon.logValue("inboundAscAbsStackBin", inboundAbsStackBin);
    if (null == inboundAbsStackBin) {
      return DoorDirectionUtil.getUnknownDoorDirection("inboundAscAbsStackBin is null");
    }
    // Reaching here with a supported non-compass value implies the rail case, because the non-rail
    // case already returned above.
    if (isSupportedNonCompassDoorDirection) {
      String doorDirectionAsString = DoorDirectionUtil.getAutoDbDoorDirectionFromN4DoorDirectionEnum(ascWiDoorDirection);
      return findStringRailDoorDirectionString(inboundAbsStackBin, doorDirectionAsString);
    }
    // Compass and other values are resolved against the block that holds the destination bin
    // before being converted to a string.
    DoorDirectionEnum doorDirectionEnum =
            DoorDirectionUtil.getDoorDirectionUsingBlock(ascWiDoorDirection, inboundAbsStackBin);
    String doorDirectionAsString = DoorDirectionUtil.getAutoDbDoorDirectionFromN4DoorDirectionEnum(doorDirectionEnum);
    DoorDirectionCommon.logValue("doorDirectionAsString", doorDirectionAsString);
    // A non-rail move returns the block-resolved string unchanged; only the rail case combines it
    // with the track-plan check.
    if (!isRailDischViaDirectTp) {
      return doorDirectionAsString;
    }
    return findStringRailDoorDirectionString(inboundAbsStackBin, doorDirectionAsString);
  }

  /**
   * Follows a chain of lookups: association, then stowage bin, then that bin as a StackBlock, then
   * its first ABM_SECTION descendant, then that section as a container section. The first null or
   * empty step yields an unknown direction naming it.
   */
  @NotNull
  public static String findInboundAscDoorDirectionFromAgvWiTza(@NotNull WorkInstruction inTzaWi) {
    TransferZoneAssociation transferZoneAssociation = findInboundAscTza(inTzaWi);
    DoorDirectionCommon.logValue("transferZoneAssociation", transferZoneAssociation);
    if (null == transferZoneAssociation) {
      return DoorDirectionUtil.getUnknownDoorDirection("transferZoneAssociation is null");
    }
    AbstractBin absStowageBin = transferZoneAssociation.getTzaStowageBin();
    DoorDirectionCommon.logValue("absStowageBin", absStowageBin);
    if (null == absStowageBin) {
      return DoorDirectionUtil.getUnknownDoorDirection("absStowageBin is null");
    }
    StackBlock stowageBinBlock = (StackBlock) Roastery.getHibernateApi().downcast(absStowageBin, StackBlock.class);
    DoorDirectionCommon.logValue("stowageBinBlock", stowageBinBlock);
    if (null == stowageBinBlock) {
      return DoorDirectionUtil.getUnknownDoorDirection("stowageBinBlock is null");
    }
    Collection<AbstractBin> stowageBins = stowageBinBlock.findDescendantsOfBinType(BinType.findBinType("ABM_SECTION"));
    DoorDirectionCommon.logValue("stowageBins", stowageBins);
    if (null == stowageBins || stowageBins.isEmpty()) {
      return DoorDirectionUtil.getUnknownDoorDirection("stowageBins is null or empty");
    }
    // Only the first section returned is consulted, so a block with several sections relies on
    // them sharing a default or on the collection's iteration order.
    AbstractBin absStowageSection = stowageBins.iterator().next();
    DoorDirectionCommon.logValue("absStowageSection", absStowageSection);
    if (null == absStowageSection) {
      return DoorDirectionUtil.getUnknownDoorDirection("absStowageSection is null");
    }
    AbstractCntrSection stowageSection =
            (AbstractCntrSection) Roastery.getHibernateApi().downcast(absStowageSection, AbstractCntrSection.class);
    DoorDirectionCommon.logValue("stowageSection", stowageSection);
    if (null == stowageSection) {
      return DoorDirectionUtil.getUnknownDoorDirection("stowageSection is null");
    }

    SectionDoorDirectionEnum sectionDoorDirectionEnum = stowageSection.getAcnsnDefaultDoorDirections();
    DoorDirectionCommon.logValue("sectionDoorDirectionEnum", sectionDoorDirectionEnum);
    // Only SAME and OPPOSITE are accepted; any other value, including a missing one, becomes an
    // unknown direction.
    if (!(SectionDoorDirectionEnum.SAME.equals(sectionDoorDirectionEnum))
            && (!SectionDoorDirectionEnum.OPPOSITE.equals(sectionDoorDirectionEnum))) {
      return DoorDirectionUtil.getUnknownDoorDirection(String.format(UNSUPPORTED_SECTION_DOOR_DIRECTION_S,
              sectionDoorDirectionEnum));
    }
    // SAME maps to HIGHROW and OPPOSITE to LOWROW.
    return SectionDoorDirectionEnum.SAME.equals(sectionDoorDirectionEnum) ? "HIGHROW" : "LOWROW";
  }

  /**
   * Scans the given instruction and its successors in order. It returns the first one that targets
   * a rail position or rail transfer point, or whose level-2 StackBlock ancestor the yard
   * utilities report as protected. The scan stops with null at the first instruction lacking a
   * to-position or such an ancestor, instead of skipping past it.
   */
  @Nullable
  private static WorkInstruction findInboundAscWiFromAgvWi(@Nullable WorkInstruction inWiChainHead) {
    DoorDirectionCommon.logValue("findInboundAscWiFromAgvWi", inWiChainHead);
    for (WorkInstruction currentWi = inWiChainHead; null != currentWi; currentWi = currentWi.getNextWorkInstruction()) {
      final LocPosition wiToPosition = currentWi.getWiToPosition();
      DoorDirectionCommon.logValue("wiToPosition", wiToPosition);
      if (null == wiToPosition) {
        return null;
      }
      if (wiToPosition.isRailPosition() || wiToPosition.isRailTransferPoint()) {
        DoorDirectionCommon.logValue("finding DoorDirectionFromAgvWi For RAIL WI", currentWi);
        return currentWi;
      }
      // Level 2 is taken as the block level; a bin whose level-2 ancestor is not a StackBlock ends
      // the scan.
      StackBlock stackBlock = DoorDirectionCommon.getAncestorEntityForAbstractBin(wiToPosition.getPosBin(),
              2L, StackBlock.class);
      DoorDirectionCommon.logValue("stackBlock", stackBlock);
      if (null == stackBlock) {
        return null;
      }
      // The bean is fetched from the container on every pass through the loop.
      IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
      if (yardUtils.isBinProtected(stackBlock)) {
        return currentWi;
      }
    }
    // Reached when the chain ends without a rail or protected-block target.
    return null;
  }

  /**
   * The AGV destination's level-2 block must be a transfer-zone block referenced by exactly one
   * association; zero or several associations give null, which the caller reports as unknown.
   */
  @Nullable
  private static TransferZoneAssociation findInboundAscTza(@NotNull WorkInstruction inAgvToAscWi) {
    LocPosition wiToPosition = inAgvToAscWi.getWiToPosition();
    DoorDirectionCommon.logValue("wiToPosition", wiToPosition);
    if (null == wiToPosition) {
      return null;
    }
    StackBlock stackBlockForLocPosition = DoorDirectionCommon.getAncestorEntityForAbstractBin(wiToPosition.getPosBin(),
            2L, StackBlock.class);
    DoorDirectionCommon.logValue("stackBlockForLocPosition", stackBlockForLocPosition);
    if (null == stackBlockForLocPosition) {
      return null;
    }
    boolean isTransferZoneBlock = stackBlockForLocPosition.isTransferZoneBlock();
    DoorDirectionCommon.logValue("isTransferZoneBlock", isTransferZoneBlock);
    if (!isTransferZoneBlock) {
      return null;
    }
    Collection<TransferZoneAssociation> allTzaRefBins =
            TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(stackBlockForLocPosition);
    DoorDirectionCommon.logValue("allTzaRefBins", allTzaRefBins);
    if (null == allTzaRefBins || 1 != allTzaRefBins.size()) {
      return null;
    }
    return allTzaRefBins.iterator().next();
  }

  /**
   * An input already equal to "UNKNOWN" short-circuits. Otherwise the tri-state closeness of the
   * stack bin to the track plan and the direction string together pick the rail door-direction
   * string.
   */
  @NotNull
  private static String findStringRailDoorDirectionString(@NotNull final AbstractBin inAbsStackBin,
                                                          @NotNull final String inDoorDirectionAsString) {
    if ("UNKNOWN".equals(inDoorDirectionAsString)) {
      return DoorDirectionUtil.getUnknownDoorDirection("could not determine the door direction for the TP");
    }
    BooleanTriStateEnum isStackBinCloserToTrackPlan = DoorDirectionUtil.isStackBinCloserToTrackPlan(inAbsStackBin);
    DoorDirectionCommon.logValue("isStackBinCloserToTrackPlan", isStackBinCloserToTrackPlan);
    return DoorDirectionUtil.getAgvRailDoorDirectionString(isStackBinCloserToTrackPlan, inDoorDirectionAsString);
  }

  /**
   * Private constructor; all members are static.
   */
  private AgvToAscDoorDirectionUtil() {
  }
}
