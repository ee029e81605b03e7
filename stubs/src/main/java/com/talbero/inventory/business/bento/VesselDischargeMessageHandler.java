package com.talbero.inventory.business.bento;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import org.jetbrains.annotations.Nullable;
import com.talbero.inventory.business.atoms.TimeFrameEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.handler.HatchClerkData;

import java.util.List;

/** Stand-in for the host platform's handler of vessel-discharge messages from equipment control; the handling needs the host platform. */
public class VesselDischargeMessageHandler {

    /** @return the exception of an operation that needs the host platform */
    protected static UnsupportedOperationException hostOnly() {
        return new UnsupportedOperationException("vessel-discharge message handling needs the host platform");
    }

    /** Not available: handles the message in the yard. */
    public Message processMessage(final Message inMessage, final Yard inYard) {
        throw hostOnly();
    }

    /** Not available: reads the request into hatch-clerk data. */
    public int parseBentoMessage(final BentoNode inRequest, final BentoNode inResponse, final List<HatchClerkData> inOutData) {
        throw hostOnly();
    }

    /** Not available: handles the request. */
    public void processBentoMessage(final BentoNode inRequest, final BentoNode inResponse) {
        throw hostOnly();
    }

    /** Not available: checks the data before handling. */
    public int onPreProcess(final List<HatchClerkData> inData) {
        throw hostOnly();
    }

    /** Not available: handles the discharge of one container. */
    public int handleDischargeContainer(final HatchClerkData inData, final List<HatchClerkData> inAllData) {
        throw hostOnly();
    }

    /** Not available: handles one container. */
    public int processContainer(final HatchClerkData inData, final List<HatchClerkData> inAllData) {
        throw hostOnly();
    }

    /** Not available: handles a twin discharge. */
    public int handleTwin(final HatchClerkData inData1, final HatchClerkData inData2) {
        throw hostOnly();
    }

    /** Not available: handles a discharge from another point of work. */
    public void handleDischargeFromWrongPow(final List<HatchClerkData> inData) {
        throw hostOnly();
    }

    /** Not available: whether the discharge comes from another point of work. */
    public boolean isDischargeFromWrongPow(final List<HatchClerkData> inData) {
        throw hostOnly();
    }

    /** Not available: swaps a floating position. */
    public LocPosition handleSwapFloatingPosition(final LocPosition inPosition, final HatchClerkData inData, final TimeFrameEnum inTimeFrame,
                                                  final boolean inTwin) {
        throw hostOnly();
    }

    /** Not available: splits a twin instruction. */
    public void deTwinWorkInstruction(final HatchClerkData inData) {
        throw hostOnly();
    }

    /** Not available: discharges to an outside truck. */
    public void dischargeToExternalTruck(final HatchClerkData inData) {
        throw hostOnly();
    }

    /** Not available: whether the move is planned again. */
    public boolean shouldReplanMove(final HatchClerkData inData) {
        throw hostOnly();
    }

    /** Not available: whether the twin move is planned again. */
    public boolean shouldReplanTwinMove(final HatchClerkData inData1, final HatchClerkData inData2) {
        throw hostOnly();
    }

    /** Not available: flags the moves for planning again where needed. */
    public void testFlagForReplanIfRequired(final HatchClerkData inData1, final HatchClerkData inData2) {
        throw hostOnly();
    }

    /** Moves the units to an apron position: the position is made first, and a failure there stops the move. */
    public void updateUfvToApron(final HatchClerkData inData, final boolean inTwin, final Unit inUnit, final Unit inTwinUnit) throws BizViolation {
        LocPosition apron = createApronPosition(null, inData, inTwin);
        updateUfvPosition(inData, inTwin, inUnit, inTwinUnit, apron, true);
    }

    /** Not available: makes the apron position of the named apron block. */
    protected LocPosition createApronPosition(final String inApronBlockName, final HatchClerkData inData, final boolean inTwin) throws BizViolation {
        throw hostOnly();
    }

    /** Not available: puts the units at the discharge position. */
    protected void updateUfvPosition(final HatchClerkData inData, final boolean inTwin, final Unit inUnit, final Unit inTwinUnit,
                                     final LocPosition inPosition, final boolean inSamePositionForTwins) {
        throw hostOnly();
    }

    /** Not available: updates the lift history flags of the vessel. */
    public void updateVesselLiftHistoryFlagsIfNeeded(final HatchClerkData inData) {
        throw hostOnly();
    }

    /** Not available: cancels the instruction. */
    public boolean cancelWorkInstruction(final WorkInstruction inWi, final boolean inFlag) {
        throw hostOnly();
    }

    /** Not available: whether the response includes the plan. */
    public boolean shouldBentoResponseIncludePlan() {
        throw hostOnly();
    }

    /** Not available: whether the message goes to equipment control. */
    public boolean shouldSendMsgToECN4() {
        throw hostOnly();
    }

    /** @return whether the yard bin of a discharge is valid for the host: no bin is; another needs the host platform */
    public boolean dischargeYardBinValidForN4(@Nullable final AbstractBin inBin) {
        if (inBin == null) {
            return true;
        }
        throw hostOnly();
    }

    /** Sets the actual sequence of the data's instruction; no data, nothing to do; otherwise needs the host platform. */
    public void setWiActualSequence(@Nullable final HatchClerkData inData) {
        if (inData != null) {
            throw hostOnly();
        }
    }

    /** Deletes the extra moves of the data's unit; no data, nothing to do; otherwise needs the host platform. */
    public void findAndDeleteExtraMoves(@Nullable final HatchClerkData inData) {
        if (inData != null) {
            throw hostOnly();
        }
    }

    /** Completes the crane's entry for the data; no data, nothing to do; otherwise needs the host platform. */
    public void completeCraneEntry(@Nullable final HatchClerkData inData) {
        if (inData != null) {
            throw hostOnly();
        }
    }

    /** This handler does not implement finding the crane's shift. */
    public Object findMyCraneShift(final int inIndex, @Nullable final Object inCrane) {
        throw new UnsupportedOperationException("Unimplemented Method findMyCraneShift");
    }

    /** This handler does not implement updating the quay-crane status of a point of work. */
    public void updatePowQcStatus(final int inStatus, @Nullable final Object inPow, @Nullable final Object inCrane) {
        throw new UnsupportedOperationException("Unimplemented Method updatePowQcStatus");
    }

    /** Not available: whether the two containers make a valid twin. */
    public boolean validateTwinContainers(final HatchClerkData inData1, final HatchClerkData inData2) {
        throw hostOnly();
    }
}
