/*
 * Turns a TEAMS area status ECI message into one ECI_AREA_STATUS_UPDATED stack status event. The
 * AREA field is converted to a LocPosition, and the event is keyed on the part of its slot before
 * the first dot. The integer STATUS is mapped to an impediment character and stored as the event's
 * only base attribute. If the area cannot be converted or STATUS is null, a warning is logged and
 * nothing is added to the caller's collection.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AreaStatusEventGenerator extends AbstractEciEventGenerator {

    /**
     * The default constructor uses a helper bound to the TEAMS adapter id "teams1".
     */
    public AreaStatusEventGenerator() {
        super(new EciEventHelper(TEAMS_ADAPTER_ID));
    }
    /**
     * Lets a caller supply its own EciEventHelper to the base class.
     */
    protected AreaStatusEventGenerator(@NotNull final EciEventHelper inEciEventHelper) {
        super(inEciEventHelper);
    }

    /**
     * Creates an ECI_AREA_STATUS_UPDATED bus event for the area given in the ECI message.
     * <p/>
     *
     * @param inOutEvents                             - collection receiving the created {@link com.talbero.framework.events.eventbus.IBusEvent}
     * @param inAreaStatusUpdatePropertiesAccessor    - an {@link com.talbero.control.eci.util.EciMessageAccessor} for the area status message
     * @throws BizFailure
     */
    @Override
    public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents,
                                  @NotNull final EciMessageAccessor inAreaStatusUpdatePropertiesAccessor)
            throws BizFailure {
        LOGGER.debug("start creating event for " + BusEventTypeEnum.ECI_AREA_STATUS_UPDATED);
        String n4AreaUpdateArea = null;

        // Retrieve the TEAMS area
        final String teamsAreaUpdateArea = inAreaStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class,
                "AREA");
        LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(teamsAreaUpdateArea);
        LOGGER.debug("TeamsPosition: " + teamsAreaUpdateArea + " converted to N4 Position: " + locPosition);
        if (locPosition != null) {
            // Only the slot part of the position is used as the key.
            n4AreaUpdateArea = locPosition.getPosSlot();
            // The key is cut at the first dot; a slot such as "01ASC.1.008" becomes "01ASC", and a
            // slot without a dot is kept whole.
            if (n4AreaUpdateArea.contains(".")) {
                n4AreaUpdateArea = n4AreaUpdateArea.substring(0, n4AreaUpdateArea.indexOf('.'));
            }
            LOGGER.debug("Using location: " + n4AreaUpdateArea + " as key for stack status update.");
        } else {
            LOGGER.warn("Could not convert the location (" + teamsAreaUpdateArea + ") to a SPARCS location. Ignoring.");
            // An unconvertible area ends the call before STATUS is read, so no event is produced.
            return;
        }

        final Integer teamsAreaUpdateStatus = inAreaStatusUpdatePropertiesAccessor.getEciMessageFieldValue(
                Integer.class, "STATUS");
        final Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>();
        if (teamsAreaUpdateStatus != null) {
            // The numeric area status becomes the stack status impediment character carried by the
            // event.
            final Character statusChar = TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(teamsAreaUpdateStatus);
            LOGGER.debug("Using status character: (" + statusChar + ") for area " + teamsAreaUpdateArea + ".");
            baseAttributes.put(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, statusChar);

        } else {
            LOGGER.warn("Received a null AreaStatus value for area: " + teamsAreaUpdateArea + ". Ignoring.");
            // A missing STATUS also ends the call with no event.
            return;
        }

        // The event is built with a new helper for TEAMS_ADAPTER_ID, not the one handed to the
        // constructor.
        final EciEventHelper teamsEventHelper = new EciEventHelper(TEAMS_ADAPTER_ID);
        inOutEvents.add(
                    teamsEventHelper.createEciStackStatusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, n4AreaUpdateArea, baseAttributes));

        LOGGER.debug("finish creating event for " + BusEventTypeEnum.ECI_AREA_STATUS_UPDATED);
        LOGGER.debug(String.format("created eci event for bin name(=%s): %s", teamsAreaUpdateArea, inOutEvents));

    }

    private static final String TEAMS_ADAPTER_ID = "teams1";
    private static final Logger LOGGER = LogManager.getLogger(AreaStatusEventGenerator.class);
}
