package com.talbero.yard.business.decking;

import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host platform's solve context of the transfer-zone decker: only what this module calls. */
public class TransferZoneDeckerSolveContext extends BaseSolveContext {

    /** Data about a transfer zone that a caller may ask for. */
    public enum TzDataOption {
        /** The stacks of the zone. */
        STACKS,
        /** The number of future jobs. */
        FUTURE_JOB_COUNT,
        /** The traffic regime. */
        TRAFFIC_REGIME
    }

    private final List<ValueObject> _contextWis;
    private final List<QueueTimeWindow> _timeWindows;
    private final Serializable _transferZone;
    private final boolean _transferIn;
    private final TimeFrame _timeFrame;
    private final Serializable _unitPosition;
    private final QueueServerClass _transferType;
    private final boolean _hardTzPreference;
    private final List<?> _preferredBins;
    private final List<?> _avoidBins;
    private final boolean _deckAsTwins;
    private final QueueJob.JobUrgency _urgency;
    private final boolean _groundedTz;
    private final Map<String, Object> _rackValidationProperties;
    private final Set<TzDataOption> _requiredTzDataOptions = EnumSet.noneOf(TzDataOption.class);

    /** Creates the context. */
    public TransferZoneDeckerSolveContext(final List<ValueObject> inContextWis, final List<QueueTimeWindow> inTimeWindows, final Serializable inTransferZone, final boolean inTransferIn, final TimeFrame inTimeFrame, final Serializable inUnitPosition, final QueueServerClass inTransferType, final boolean inHardTzPreference, final List<?> inPreferredBins, final List<?> inAvoidBins, final boolean inDeckAsTwins, final QueueJob.JobUrgency inUrgency, final boolean inGroundedTz) {
        this(inContextWis, inTimeWindows, inTransferZone, inTransferIn, inTimeFrame, inUnitPosition, inTransferType, inHardTzPreference, inPreferredBins, inAvoidBins, inDeckAsTwins, inUrgency, inGroundedTz, null);
    }

    /** Creates the context with rack validation properties. */
    public TransferZoneDeckerSolveContext(final List<ValueObject> inContextWis, final List<QueueTimeWindow> inTimeWindows, final Serializable inTransferZone, final boolean inTransferIn, final TimeFrame inTimeFrame, final Serializable inUnitPosition, final QueueServerClass inTransferType, final boolean inHardTzPreference, final List<?> inPreferredBins, final List<?> inAvoidBins, final boolean inDeckAsTwins, final QueueJob.JobUrgency inUrgency, final boolean inGroundedTz, final Map<String, Object> inRackValidationProperties) {
        _contextWis = inContextWis;
        _timeWindows = inTimeWindows;
        _transferZone = inTransferZone;
        _transferIn = inTransferIn;
        _timeFrame = inTimeFrame;
        _unitPosition = inUnitPosition;
        _transferType = inTransferType;
        _hardTzPreference = inHardTzPreference;
        _preferredBins = inPreferredBins;
        _avoidBins = inAvoidBins;
        _deckAsTwins = inDeckAsTwins;
        _urgency = inUrgency;
        _groundedTz = inGroundedTz;
        _rackValidationProperties = inRackValidationProperties;
    }

    /** Asks for the given transfer-zone data. */
    public void addRequiredTzDataOption(final TzDataOption inOption) {
        _requiredTzDataOptions.add(inOption);
    }
}
