package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for later specializations
 *
 */
public abstract class AbstractRailTransferZoneDataAccessor implements IRailTransferZoneDeckerDataAccessor {

  /**
   * Creates a RailWiInfo instance with from and to information.
   *
   */
  @Nullable
  protected RailWiInfo makeMoveInfo(@NotNull final ValueHolder inValueHolder) {
    // Subclasses add the from slot only once the rest of the move info has been built.
    RailWiInfo railWiInfoPartial = makeMoveInfoWithoutFromSlot(inValueHolder);
    if (railWiInfoPartial != null) addFromSlotInfoToRailWiInfo(railWiInfoPartial);
    return railWiInfoPartial;
  }

  /**
   * Creates a RailWiInfo instance without a from location.
   *
   */
  @Nullable
  protected RailWiInfo makeMoveInfoWithoutFromSlot(@NotNull final ValueHolder inValueHolder) {

    // Every check below logs an error and returns null, so callers must handle null.
    final Long gkey = (Long) inValueHolder.getEntityPrimaryKey();

    if (gkey == null) {
      LOGGER.error("makeMoveInfo: WI gkey is null");
      return null;
    }

    final WiMoveKindEnum moveKind = (WiMoveKindEnum) inValueHolder.getFieldValue(MovesField.WI_MOVE_KIND);
    final Double moveNumber = (Double) inValueHolder.getFieldValue(MovesField.WI_MOVE_NUMBER);
    if (moveKind == null || moveNumber == null) {
      LOGGER.error("WI not valid - gkey, moveKind, moveNumber: " + gkey + ", " + moveKind + ", " + moveNumber);
      return null;
    }

    // see if wi is for a TBDU
    Long ownerGkey = inValueHolder.isFieldPresent(MovesField.WI_TBD_UNIT) ?
            (Long) inValueHolder.getFieldValue(MovesField.WI_TBD_UNIT) : null;

    boolean isTbdu = false;
    // Without a TBD unit, the owner gkey is read from WI_UYV_UFV.
    if (ownerGkey == null) {
      // not TBDU so must be a UE
      isTbdu = false;
      ownerGkey = (Long) inValueHolder.getFieldValue(MovesCompoundField.WI_UYV_UFV);
    } else {
      isTbdu = true;
    }

    // Neither owner source gave a value.
    if (ownerGkey == null) {
      LOGGER.error("owner gkey not found for WI: " + gkey);
      return null;
    }

    // basic length and equipId will be for either UE or TBDU based on isTbdu
    EquipBasicLengthEnum basicLen;
    String equipId;

    // Length and equip id come from the same source as the owner gkey, so they always describe the
    // same owner.
    if (isTbdu) {
      // get TBDU data
      basicLen = (EquipBasicLengthEnum) inValueHolder.getFieldValue(MovesCompoundField.WI_TBD_UNIT_EQTYPE_BASIC_LENGTH);
      equipId = (String) inValueHolder.getFieldValue(MovesCompoundField.WI_TBD_UNIT_EQUIP_TYPE_ID);
    } else {
      // not a TBDU so get UE data
      basicLen = (EquipBasicLengthEnum) inValueHolder.getFieldValue(MovesCompoundField.WI_PRIMARY_EQ_BASIC_LENGTH);
      equipId = (String) inValueHolder.getFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_ID);
    }

    // Only equipId is required here; basicLen may stay null.
    if (equipId == null) {
      LOGGER.error("equipId is null for WI: " + gkey);
      return null;
    }

    final String toSlot = (String) inValueHolder.getFieldValue(MovesCompoundField.WI_POS_SLOT);
    final Long toLocGkey = (Long) inValueHolder.getFieldValue(MovesCompoundField.WI_POS_LOC_GKEY);
    if (toSlot == null || toLocGkey == null) {
      LOGGER.error("makeMoveInfo() - toSlot information incomplete for wi gkey " + gkey);
      return null;
    }

    // The bin gkey is optional and may be null in the SlotInfo.
    final Long toBinGkey = (Long) inValueHolder.getFieldValue(MovesCompoundField.WI_POS_BIN);

    final SlotInfo toSlotInfo = new SlotInfo(toSlot, toBinGkey, toLocGkey);

    // The from slot is left null here; addFromSlotInfoToRailWiInfo may fill it in later.
    return new RailWiInfo(gkey, equipId, ownerGkey, basicLen, moveKind, null, toSlotInfo, moveNumber, isTbdu);
  }

  /**
   * Modifies the given RailWiInfo parameter by adding the from location if available.
   * This allows later specializations a place to supply this addition without having
   * to also rewrite other features.
   *
   */
  protected abstract void addFromSlotInfoToRailWiInfo(@NotNull final RailWiInfo inOutRailWiInfo);

  /**
   * logger for this class
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractRailTransferZoneDataAccessor.class);

}
