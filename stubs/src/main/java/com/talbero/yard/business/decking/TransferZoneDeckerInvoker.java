package com.talbero.yard.business.decking;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's invoker of the transfer-zone decker: only what this module calls or overrides. It keeps its settings; the decker run itself needs the host's optimisation engine and fails with UnsupportedOperationException. */
public class TransferZoneDeckerInvoker {

    private final List<WorkInstruction> _workInstructions;
    private final String _blockName;
    private final AbstractBin _stowageBin;
    private final QueueTimeWindow _queueTimeWindow;
    private final Serializable _findNearBinGkey;
    private final QueueServerClass _preferrableTransferType;
    private final List<AbstractBin> _preferredBins;
    private final List<Serializable> _avoidStackKeyList;
    private final Map<String, Object> _rackValidationProperties;
    private WorkInstruction _leadingContextWI;
    private AbstractBin _carryCheLastKnownBin;
    private Che _contextChe;
    private boolean _considerTwinDoorDirections;
    private boolean _deckAsTwins;
    private boolean _hardTzPreference;
    private boolean _tpReservationRequired;
    private boolean _transferringIntoBlock;
    private boolean _twinsToOrFromDifferentBlocks;
    private Boolean _twinDoorDirectionsDifferent;
    private List<Serializable> _nonPreferredStacks;
    private QueueJob.JobUrgency _urgency;
    private DeckingDoorOrientationUtils.DoorConfigurationForTwins _doorConfigForTwins;

    /** Creates the invoker for the work instructions and the stowage block. */
    public TransferZoneDeckerInvoker(final List<WorkInstruction> inWorkInstructions, final String inBlockName, final AbstractBin inStowageBin, final QueueTimeWindow inQueueTimeWindow, final Serializable inFindNearBinGkey, final QueueServerClass inPreferrableTransferType, final List<AbstractBin> inPreferredBins, final List<Serializable> inAvoidStackKeyList, final Map<String, Object> inRackValidationProperties) {
        _workInstructions = inWorkInstructions;
        _blockName = inBlockName;
        _stowageBin = inStowageBin;
        _queueTimeWindow = inQueueTimeWindow;
        _findNearBinGkey = inFindNearBinGkey;
        _preferrableTransferType = inPreferrableTransferType;
        _preferredBins = inPreferredBins;
        _avoidStackKeyList = inAvoidStackKeyList;
        _rackValidationProperties = inRackValidationProperties;
    }

    /** Creates the invoker with its transfer settings: into the block, as twins, the preferred bins, a hard preference. */
    public TransferZoneDeckerInvoker(final List<WorkInstruction> inWorkInstructions, final String inBlockName, final AbstractBin inStowageBin,
                                     final QueueTimeWindow inQueueTimeWindow, final Serializable inFindNearBinGkey,
                                     final QueueServerClass inPreferrableTransferType, final boolean inTransferringIntoBlock,
                                     final boolean inDeckAsTwins, final List<AbstractBin> inPreferredBins, final boolean inHardTzPreference,
                                     final List<Serializable> inAvoidStackKeyList, final Map<String, Object> inRackValidationProperties) {
        this(inWorkInstructions, inBlockName, inStowageBin, inQueueTimeWindow, inFindNearBinGkey, inPreferrableTransferType, inPreferredBins,
             inAvoidStackKeyList, inRackValidationProperties);
        _transferringIntoBlock = inTransferringIntoBlock;
        _deckAsTwins = inDeckAsTwins;
        _hardTzPreference = inHardTzPreference;
    }

    /** Runs the decker with a lock on the block. */
    public SlotChoiceCompletionEvent invoke() throws BizViolation {
        return invoke(true);
    }

    /** Runs the decker. Not available here: it needs the host's optimisation engine. */
    public SlotChoiceCompletionEvent invoke(final boolean inUseLock) throws BizViolation {
        populateLeadingContextWi();
        if (inUseLock) {
            acquireLock(_blockName);
        }
        throw new UnsupportedOperationException("the transfer-zone decker needs the host's optimisation engine");
    }

    /** Takes the first work instruction as the leading context one. */
    protected void populateLeadingContextWi() {
        _leadingContextWI = _workInstructions == null || _workInstructions.isEmpty() ? null : _workInstructions.get(0);
    }

    /** @return the leading context work instruction */
    protected WorkInstruction getLeadingContextWI() {
        return _leadingContextWI;
    }

    /** Locks the named bin for decking. Not available here: it needs the host's lock service. */
    protected void acquireLock(final String inBinName) throws BizViolation {
        throw new UnsupportedOperationException("locking bin " + inBinName + " needs the host's lock service");
    }

    /** @return the score share above which a preferred transfer zone is taken */
    protected double getThresholdForPreferedTzScore() throws BizViolation {
        throw new UnsupportedOperationException("the threshold is a setting of the host's transfer-zone decker");
    }

    /** @return whether the transfer zone can be reached in the yard path model. Not available here. */
    protected boolean isTZAccessibleInYardPathModel(final AbstractBin inTZBlock) throws BizViolation {
        throw new UnsupportedOperationException("the yard path model is the host's");
    }

    /** Sets the last known bin of the carrying machine. */
    public void setCarryCheLastKnownBin(final AbstractBin inBin) {
        _carryCheLastKnownBin = inBin;
    }

    /** Sets the machine the decking is for. */
    public void setContextChe(final Che inChe) {
        _contextChe = inChe;
    }

    /** Sets whether twin door directions count. */
    public void setConsiderTwinDoorDirections(final boolean inValue) {
        _considerTwinDoorDirections = inValue;
    }

    /** Sets whether to deck as twins. */
    public void setDeckAsTwins(final boolean inValue) {
        _deckAsTwins = inValue;
    }

    /** Sets whether the transfer-zone preference is hard. */
    public void setHardTzPreference(final boolean inValue) {
        _hardTzPreference = inValue;
    }

    /** Sets whether a transfer point reservation is required. */
    public void setTpReservationRequired(final boolean inValue) {
        _tpReservationRequired = inValue;
    }

    /** Sets whether the move goes into the block. */
    public void setTransferringIntoBlock(final boolean inValue) {
        _transferringIntoBlock = inValue;
    }

    /** Sets whether the twins go to or come from different blocks. */
    public void setTwinsToOrFromDifferentBlocks(final boolean inValue) {
        _twinsToOrFromDifferentBlocks = inValue;
    }

    /** Sets whether the twins' door directions differ. */
    public void setTwinDoorDirectionsDifferent(final Boolean inValue) {
        _twinDoorDirectionsDifferent = inValue;
    }

    /** Sets the stacks not to prefer. */
    public void setNonPreferredStacks(final List<Serializable> inStacks) {
        _nonPreferredStacks = inStacks;
    }

    /** Sets how the doors of twins are to face. */
    public void setDoorConfigForTwins(final DeckingDoorOrientationUtils.DoorConfigurationForTwins inConfig) {
        _doorConfigForTwins = inConfig;
    }

    /** Sets the urgency of the decking request. */
    public void setUrgency(final QueueJob.JobUrgency inUrgency) {
        _urgency = inUrgency;
    }
}
