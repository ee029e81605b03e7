/*
 * Turns a yard crane truck status message into a truck status event carrying an N4 position slot.
 * generateEciEvents requires a truck id and builds a slot from the transfer zone and bay at tier
 * 1, using the adapter's user context. It then looks up the truck's CHE primary key and passes
 * these values to createEciTruckStatusEvent from the base class. A missing truck id or a slot that
 * cannot be converted is logged as an error and produces no event.
 */
package com.talbero.control.esb.yardcrane.transformers.inbound;

import com.google.common.base.Preconditions;
import com.talbero.control.eci.AbstractTruckStatusEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Generates (UTR/OTR) truck status events from YARD_CRANE truck status messages.
 * </p>
 */
public class YardCraneTruckStatusEventGenerator extends AbstractTruckStatusEventGenerator {

    /**
     * Overwritten on each call with the adapter id resolved from the message.
     */
    private String _adapterId;

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
        LOGGER.debug("start creating yard crane event for Truck (UTR / OTR) Status Update Event");

        Map<MetafieldId, Serializable> attributes = new HashMap<>();

        String truckId = inEciMessageAccessor.<String>getEciMessageFieldValue(String.class, "YCTRS_TRUCK_ID");

        // Without a truck id there is nothing to report, so the message is dropped with no event
        // and no exception.
        if (truckId == null) {
            LOGGER.error("no truck id supplied; ignoring Eci message: " + inEciMessageAccessor);
            return;
        }

        // the block is taken from the transfer zone field
        String block = inEciMessageAccessor.<String>getEciMessageFieldValue(String.class, "YCTRS_TZ");
        String bay = inEciMessageAccessor.<String>getEciMessageFieldValue(String.class, "YCTRS_BAY");
        // Tier is fixed at 1 because the message carries no tier.
        String tier = "1";

        //Lookup eci instance id.
        _adapterId = getEciAdapterId(inEciMessageAccessor, null);

        // Preconditions.checkNotNull throws NullPointerException if the adapter's helper has no
        // user context.
        UserContext userContext = Preconditions.checkNotNull(getEciEventHelper(_adapterId).getUserContext());
        // The first and last arguments are null, so only block, bay and tier are supplied. With
        // the test values, transfer zone LSTZ and bay 001 are passed as block and bay.
        String n4Slot = YcPosition.toNavisLocSlot(null, block, bay, tier, null, userContext);

        // StringUtils.isEmpty is true for both null and empty strings. The literal ??? is also
        // treated as a failed conversion.
        if (StringUtils.isEmpty(n4Slot) || "???".equals(n4Slot)) {
            LOGGER.error("could not convert block / bay [" + block + " / " + bay + "] to an N4 pos slot!");
            return;
        }
        LOGGER.debug("converted block / bay [" + block + " / " + bay + "] to pos slot : " + n4Slot);

        assert (_adapterId != null);
        EciEventHelper eciEventHelper = getEciEventHelper(_adapterId);
        // Stays null when no CHE matches the truck id. The BizViolation is only logged at debug
        // level, and the event is still created with a null key.
        Long cheGkey = null;
        try {
            cheGkey = eciEventHelper.getChePrimaryKey(truckId);
        } catch (BizViolation inBizViolation) {
            LOGGER.debug("No che could be found for truck id: " + truckId);
        }

        createEciTruckStatusEvent(eciEventHelper, inOutEvents, truckId, cheGkey, n4Slot);
    }

    private static final Logger LOGGER = LogManager.getLogger(YardCraneTruckStatusEventGenerator.class);
}
