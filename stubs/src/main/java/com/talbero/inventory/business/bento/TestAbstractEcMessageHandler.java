package com.talbero.inventory.business.bento;

import com.talbero.argo.business.atoms.EcAlarmTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.community.bento.BentoNode;
import com.talbero.inventory.business.atoms.TimeFrameEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.handler.HatchClerkData;

import java.util.Map;

/** Stand-in for the host platform's test form of its base handler of equipment-control messages; the handling needs the host platform. */
public class TestAbstractEcMessageHandler {

    private static UnsupportedOperationException hostOnly() {
        // Every public method of this stub throws this exception instead of doing its work,
        // whereas the host platform's handler builds the requests, positions, plans and alarms.
        // Even the query shouldSendMsgToECN4 throws here rather than giving a boolean, so any
        // caller that reaches one of these methods stops with this exception.
        return new UnsupportedOperationException("equipment-control message handling needs the host platform");
    }

    /** Not available: adds a plan to the response. */
    public void addAnyPlanResponse(final String inPlan, final BentoNode inResponse) {
        throw hostOnly();
    }

    /** Not available: adds the unit's plan to the response. */
    public void addContainerPlanToResponse(final Unit inUnit) {
        throw hostOnly();
    }

    /** Not available: builds the request of a position from the expert decker. */
    public BentoNode createBaseBentoForExpertDeckerPositionRequest(final Unit inUnit, final Unit inTwinUnit, final TimeFrameEnum inTimeFrame,
                                                                   final Long inCheId, final int inRequestType, final boolean inFlag1,
                                                                   final boolean inFlag2) {
        throw hostOnly();
    }

    /** Not available: finds the position the expert decker decks the unit to. */
    public Map<Unit, LocPosition> findDeckedPosition(final Unit inUnit, final Unit inTwinUnit, final TimeFrameEnum inTimeFrame, final PointOfWork inPow,
                                                     final Che inChe, final boolean inFlag1, final boolean inFlag2, final boolean inFlag3) {
        throw hostOnly();
    }

    /** Not available: asks the expert decker for a position. */
    public Map<Unit, LocPosition> requestExpertDeckerPosition(final WorkInstruction inWi, final Unit inUnit, final Unit inTwinUnit,
                                                              final TimeFrameEnum inTimeFrame, final boolean inTwin, final Long inCheId,
                                                              final int inRequestType, final String inNote) {
        throw hostOnly();
    }

    /** Not available: registers an alarm in the response. */
    public void registerEcAlarm(final BentoNode inResponse, final EcAlarmTypeEnum inType, final String inSubjectName, final String inLocation,
                                final String inUserId, final String inDescription) {
        throw hostOnly();
    }

    /** Not available: registers an alarm of the type for the data. */
    public void registerEcAlarm(final EcAlarmTypeEnum inType, final HatchClerkData inData) {
        throw hostOnly();
    }

    /** Not available: registers an alarm with the text for the data. */
    public void registerEcAlarm(final String inText, final HatchClerkData inData) {
        throw hostOnly();
    }

    /** Not available: whether the message goes to equipment control. */
    public boolean shouldSendMsgToECN4() {
        throw hostOnly();
    }
}
