package com.talbero.yard.business.decking;

import com.talbero.inventory.business.TimeFrame;
import com.talbero.optimization.portal.BaseSolveContext;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's solve context of the intra-block decker (what to deck, where): only what this module calls. */
public class IntraBlockDeckerSolveContext extends BaseSolveContext implements IIntraBlockDeckerSolveContext {

    private final List<Serializable> _ufvKeys;
    private final Serializable _blockKey;
    private final long _minRow;
    private final long _maxRow;
    private final long _minColumn;
    private final long _maxColumn;
    private final List<Serializable> _excludedStacks;
    private final List<Serializable> _avoidStacks;
    private final TimeFrame _timeFrame;
    private final boolean[] _flags;
    private final long _numberOfCheJobs;
    private final double _cheMaxOverheightLimit;
    private long _preferredRowIndexToStartDecking = -1L;
    private List<RowColumnRange> _cheRanges;
    private boolean _isProximityDecking;

    /** Creates the context. The flags are, in order: skip reefer validation, rehandle, dump it close, container from the waterside, container from the landside, extended logging, consider allocations, twin decking. */
    public IntraBlockDeckerSolveContext(final List<Serializable> inUfvKeys, final Serializable inBlockKey, final long inMinRow, final long inMaxRow, final long inMinColumn, final long inMaxColumn, final List<Serializable> inExcludedStacks, final List<Serializable> inAvoidStacks, final TimeFrame inTimeFrame, final boolean inSkipReeferValidation, final boolean inIsRehandle, final boolean inIsDumpItClose, final boolean inIsCntrFromWS, final boolean inIsCntrFromLS, final long inNumberOfCheJobs, final double inCheMaxOverheightLimit, final boolean inUseExtendedLogging, final boolean inConsiderAllocations, final boolean inIsTwinDecking) {
        _ufvKeys = inUfvKeys;
        _blockKey = inBlockKey;
        _minRow = inMinRow;
        _maxRow = inMaxRow;
        _minColumn = inMinColumn;
        _maxColumn = inMaxColumn;
        _excludedStacks = inExcludedStacks;
        _avoidStacks = inAvoidStacks;
        _timeFrame = inTimeFrame;
        _flags = new boolean[]{inSkipReeferValidation, inIsRehandle, inIsDumpItClose, inIsCntrFromWS, inIsCntrFromLS, inUseExtendedLogging, inConsiderAllocations, inIsTwinDecking};
        _numberOfCheJobs = inNumberOfCheJobs;
        _cheMaxOverheightLimit = inCheMaxOverheightLimit;
        setProperty("deckingContainerKeys", inUfvKeys);
    }

    /** Creates the context without the twin flag (off). */
    public IntraBlockDeckerSolveContext(final List<Serializable> inUfvKeys, final Serializable inBlockKey, final long inMinRow, final long inMaxRow,
                                        final long inMinColumn, final long inMaxColumn, final List<Serializable> inExcludedStacks,
                                        final List<Serializable> inAvoidStacks, final TimeFrame inTimeFrame, final boolean inSkipReeferValidation,
                                        final boolean inIsRehandle, final boolean inIsDumpItClose, final boolean inIsCntrFromWS, final boolean inIsCntrFromLS,
                                        final long inNumberOfCheJobs, final double inCheMaxOverheightLimit, final boolean inUseExtendedLogging,
                                        final boolean inConsiderAllocations) {
        this(inUfvKeys, inBlockKey, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks, inAvoidStacks, inTimeFrame,
             inSkipReeferValidation, inIsRehandle, inIsDumpItClose, inIsCntrFromWS, inIsCntrFromLS, inNumberOfCheJobs, inCheMaxOverheightLimit,
             inUseExtendedLogging, inConsiderAllocations, false);
    }

    /** Creates the context without the allocation and twin flags (both off). */
    public IntraBlockDeckerSolveContext(final List<Serializable> inUfvKeys, final Serializable inBlockKey, final long inMinRow, final long inMaxRow,
                                        final long inMinColumn, final long inMaxColumn, final List<Serializable> inExcludedStacks,
                                        final List<Serializable> inAvoidStacks, final TimeFrame inTimeFrame, final boolean inSkipReeferValidation,
                                        final boolean inIsRehandle, final boolean inIsDumpItClose, final boolean inIsCntrFromWS, final boolean inIsCntrFromLS,
                                        final long inNumberOfCheJobs, final double inCheMaxOverheightLimit, final boolean inUseExtendedLogging) {
        this(inUfvKeys, inBlockKey, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks, inAvoidStacks, inTimeFrame,
             inSkipReeferValidation, inIsRehandle, inIsDumpItClose, inIsCntrFromWS, inIsCntrFromLS, inNumberOfCheJobs, inCheMaxOverheightLimit,
             inUseExtendedLogging, false, false);
    }



    /** Sets the row at which decking is to start. */
    public void setPreferredRowIndexToStartDecking(final long inRowIndex) {
        _preferredRowIndexToStartDecking = inRowIndex;
    }

    /** Sets the row and column ranges the CHEs may work in. */
    public void setCheRanges(final List<RowColumnRange> inCheRanges) {
        _cheRanges = inCheRanges;
    }

    /** Sets whether the decking is proximity decking. */
    public void setIsProximityDecking(final boolean inIsProximityDecking) {
        _isProximityDecking = inIsProximityDecking;
    }
}
