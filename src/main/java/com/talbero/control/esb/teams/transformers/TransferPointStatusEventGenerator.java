package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.TransferPointStatusUpdateUtil;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueObject;

import java.util.Collection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Event Generator for ARGO transfer point status update. This class generates the TP status update
 */

public class TransferPointStatusEventGenerator extends AbstractEciEventGenerator {
    /**
     * Uses the fixed "teams1" adapter id.
     */
    public TransferPointStatusEventGenerator() throws BizFailure {
        super(new EciEventHelper(TEAMS_ADAPTER_ID));
    }

    /**
     * Builds the base helper from the supplied adapter instead of the fixed id.
     */
    public TransferPointStatusEventGenerator(@NotNull IEciAdapter inTeamsEciAdapter ) throws BizFailure {
        super(new EciEventHelper(inTeamsEciAdapter));
    }

    /**
     * Generates a transfer point status update event from the inbound message.
     * @param inOutEvents - The generated bus events
     * @param inEciMessageAccessor - The inbound message
     */
    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
        LOGGER.debug("Attempting to generate ECI event based on update or insert");

        // Both fields are fetched through the required accessor; the remaining checks run only on
        // these two values.
        String transferPointParam = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "TRANSFERPOINTID");
        String laneTypeParam = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "LANETYPE");

        // Each of the three checks below logs a warning and returns with no event added, so a bad
        // message is dropped rather than raising BizFailure.
        LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(transferPointParam);

        // Continue if the location was able to be translated to a location
        if (locPosition == null) {
            LOGGER.warn("Could not convert the location (" + transferPointParam + ") to a SPARCS location. Ignoring.");
            return;
        }

        // The parsed lane type only serves to reject bad input; the event carries the raw
        // laneTypeParam string.
        TransferPointStatusUpdateUtil.TransferPointStatusLaneType laneType = TransferPointStatusUpdateUtil.validateLaneType(laneTypeParam);
        if (laneType == null) {
            LOGGER.warn("Invalid lane type (" + laneTypeParam + ") supplied. Ignoring.");
            return;
        }

        // Check to make sure that the location is actually a Transfer point. Let's make sure we have a sensible
        // message passed in.
        if (!TransferPointStatusUpdateUtil.validatePosition(locPosition)) {
            LOGGER.warn("Position supplied " + locPosition + " is not a transfer point. Ignoring.");
            return;
        }

        // The user context for the lookup comes from the fixed "teams1" id, whichever constructor
        // was used.
        UserContext uc = EciConfigurationHelper.getUserContext(TEAMS_ADAPTER_ID);
        // Look up the abstract bin gkey and name for the transfer point location
        ValueObject abstractBinGkeyAndName = TransferPointStatusUpdateUtil.getAbstractBinGkeyAndName(uc, locPosition);

        // Generate an event for the status update...
        LOGGER.debug("Generating ECI event for TP status update for TEAMS position passed" + transferPointParam);
        EciEventHelper teamsEventHelper = new EciEventHelper(TEAMS_ADAPTER_ID);
        IBusEvent event = teamsEventHelper.createEciTransferPointStatusEvent(BusEventTypeEnum.ECI_TRANSFER_POINT_STATUS_UPDATED, abstractBinGkeyAndName, laneTypeParam);
        LOGGER.debug("Generated the following event : " + event);
        // At most one event is added per message, and only after all three checks pass.
        inOutEvents.add(event);
    }

    private static final String TEAMS_ADAPTER_ID = "teams1";
    private static final Logger LOGGER = LogManager.getLogger(TransferPointStatusEventGenerator.class);
}
