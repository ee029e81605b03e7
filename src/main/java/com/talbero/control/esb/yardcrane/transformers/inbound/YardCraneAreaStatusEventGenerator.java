/*
 * Turns a yard crane area status message into a stack status bus event. It reads block, bay and
 * cell, then converts them into an N4 slot and a LocPosition. The message is dropped with an error
 * log if the position is missing, is not a YardStack, or has a null or unknown status. The status
 * is mapped to an impediment character: W for available, M for unavailable, a blank for the other
 * cleared states and X otherwise. That character goes into an ECI_AREA_STATUS_UPDATED event for
 * the stack's area name, which is added to the caller's collection.
 */
package com.talbero.control.esb.yardcrane.transformers.inbound;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.yardcrane.impl.AvailableStatus;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YardCraneAreaStatusEventGenerator extends AbstractEciEventGenerator {

  @Override
  public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents,
                                @NotNull final EciMessageAccessor inAreaStatusUpdatePropertiesAccessor) throws BizFailure {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("start creating yard crane event for %s", BusEventTypeEnum.ECI_AREA_STATUS_UPDATED));
    }

    // Only block, bay and cell locate the area; the other arguments to toNavisLocSlot are passed
    // as null.
    final String block = inAreaStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "YCARS_BLOCK");
    final String bay = inAreaStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "YCARS_BAY");
    final String cell = inAreaStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "YCARS_CELL");

    // The adapter id is stored in a field and used again at the end of this call to build the
    // event helper.
    _adapterId = getEciAdapterId(inAreaStatusUpdatePropertiesAccessor, null);

    // A missing user context fails at once with a NullPointerException from checkNotNull, before
    // any conversion is tried.
    final UserContext userContext = (UserContext) Preconditions.checkNotNull(getEciEventHelper(_adapterId).getUserContext());

    final String n4Slot =
        YcPosition.toNavisLocSlot(null, block, bay, cell, null, userContext);

    final LocPosition locPosition =
        YcPosition.createLocPositionFromSlotString(n4Slot, userContext);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(
          String.format(
              "yardCranePosition(%s) converted to N4 position(%s)", n4Slot, locPosition
          )
      );
    }

    // Each rejection below logs and returns without adding anything, so inOutEvents is left
    // unchanged for a message that cannot be placed.
    if (locPosition == null) {
      LOGGER.error(
          String.format(
              "could not convert location(%s) to an N4 location; ignoring",
              n4Slot
          )
      );

      return;
    }

    AbstractBin stackBin = locPosition.getPosBin();

    // Only positions whose bin is a YardStack carry a stack status; any other bin type is ignored.
    if (!AbstractBin.isBinInstanceOf(stackBin, YardStack.class)) {
      LOGGER.error(
          String.format(
              "could not map the location(%s) to an N4 YardStack; ignoring",
              n4Slot
          )
      );

      return;
    }

    String updateArea = locPosition.getPosBin().getAbnName();

    assert updateArea != null;
    // Only the part before the first dot is kept, so a bin name such as 04A.019 becomes 04A; a
    // name with no dot is used unchanged.
    if (updateArea.contains(".")) {
      updateArea = updateArea.substring(0, updateArea.indexOf('.'));
    }

    // The status is read as an Integer, so a missing field arrives as null and is rejected here
    // instead of failing on unboxing.
    Integer yardCraneAreaUpdateStatus = inAreaStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "YCARS_STATUS");

    if (yardCraneAreaUpdateStatus == null) {
      LOGGER.error(
          String.format(
              "received a null AreaStatus value for area(%s); ignoring",
              n4Slot
          )
      );

      return;
    }

    AvailableStatus yardCraneAreaUpdateStatusEnum = AvailableStatus.valueOf(yardCraneAreaUpdateStatus.intValue());

    // A null from valueOf is treated as an unsupported code, and the message is dropped.
    if (yardCraneAreaUpdateStatusEnum == null) {
      LOGGER.error(
          String.format(
              "received an unsupported AreaStatus value(%s) for area:%s; ignoring",
              yardCraneAreaUpdateStatus,
              n4Slot
          )
      );

      return;
    }

    // Only the impediment character goes into this map, which becomes the event's base attributes.
    final Map<MetafieldId, Serializable> baseAttributes = new HashMap<>(16);

    //adjust N4 stack status character
    if (yardCraneAreaUpdateStatusEnum == AvailableStatus.AVAILABLE) {
      // AVAILABLE and UNAVAILABLE get fixed characters; every other status falls through to the
      // last branch.
      baseAttributes.put(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'W');

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("using status character : W for area(%s)", n4Slot));
      }
    } else if (yardCraneAreaUpdateStatusEnum == AvailableStatus.UNAVAILABLE) {
      baseAttributes.put(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, 'M');

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("using status character : M for area(%s)", n4Slot));
      }
    } else {
      //adjust N4 stack status character
      Character statusChar = CLEAR_STACK_STATUS.contains(yardCraneAreaUpdateStatusEnum) ? ' ' : 'X';

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("using status character(%s) for area(%s)", statusChar, n4Slot));
      }

      // AVAILABLE is also in CLEAR_STACK_STATUS but never reaches this branch. Here only
      // AVAILABLE_CHE_OCCUPIED and AVAILABLE_RMG_CLAIMED_OR_WORKING_IN_LANE give a blank, and any
      // other status gives X.
      baseAttributes.put(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, statusChar);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Updating stackstatus for location %s", updateArea));
    }

    assert _adapterId != null;
    // A new helper is built for the adapter id read at the start of this call.
    EciEventHelper yardCraneEventHelper = new EciEventHelper(_adapterId);
    inOutEvents.add(yardCraneEventHelper.createEciStackStatusEvent(
        BusEventTypeEnum.ECI_AREA_STATUS_UPDATED,
        updateArea,
        baseAttributes
    ));

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("finished creating YardCrane Area Status eci events for " + BusEventTypeEnum.ECI_AREA_STATUS_UPDATED);
      LOGGER.debug(String.format("created YardCrane area status eci events for bin name(%s): %s", n4Slot, inOutEvents));
    }
  }

  /**
   * These statuses clear the stack's impediment; membership is checked only in the fallback
   * branch.
   */
  private static final Collection<AvailableStatus> CLEAR_STACK_STATUS =
      EnumSet.of(
          AvailableStatus.AVAILABLE,
          AvailableStatus.AVAILABLE_CHE_OCCUPIED,
          AvailableStatus.AVAILABLE_RMG_CLAIMED_OR_WORKING_IN_LANE
      );

  /**
   * Every call to generateEciEvents overwrites this field, so it holds the adapter id of the most
   * recent message.
   */
  private String _adapterId;

  private static final Logger LOGGER = LogManager.getLogger(YardCraneAreaStatusEventGenerator.class);
}
