package com.talbero.control.business.pushrate;

import com.google.common.collect.Range;
import com.talbero.argo.business.model.craneactivity.DispatchStoppedOffsetForCaProvider;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Stateful and not reusable across sequences: each result depends on the previous WI's cached
 * offset, work queue and base. Work instructions of one pow must be passed in dispatch order to a
 * single instance.
 */
class NextOffsetCalculator {
    NextOffsetCalculator( @NotNull PointOfWork inPow, @NotNull TwinTandemCompanionProvider inTwinTandemCompanionProvider, @NotNull IPushRateTimeGeneratorModel inModel ) {
        this._pow = inPow;
        this._model = inModel;
        this._twinTandemCompanionProvider = inTwinTandemCompanionProvider;
    }

    /**
     * Returns -1 when the WI, its work queue or its twin companion is inactive. In that case no
     * cached state changes, so the next call continues from the last accepted WI.
     */
    protected long getNextOffset( @NotNull WorkInstruction inWi ) {
        final WorkInstruction companionWi = this._twinTandemCompanionProvider.getTwinCompanion( inWi );

        // Scenario where only one of the twin wi is active is not handled
        if ( !PushrateOffsetUtils.isWiWqActive( inWi ) ||
             !PushrateOffsetUtils.isWiActive( inWi ) ||
             ( companionWi != null && !PushrateOffsetUtils.isWiActive( companionWi ) ) ) {
            return -1;
        }

        final int maxAdjustmentCount = getEquivalentAhtMovesToAdjust();
        final long cycleTime = calculateCycleTime();


        long nextOffset;
        if ( this._prevWiOffset == null ) {
            nextOffset = determineEffectiveBaseAndGetInitialOffset( inWi );
        }
        else {
            long offsetToAdd = cycleTime;
            final int postAdjustmentOffset = getPostAdjustmentOffset( inWi );
            // Replaces the cycle time at most once, and only on the call after the adjustment
            // count first equals the maximum.
            if (shouldApplyPostAdjustmentOffsetForWi( inWi )) {
                LOGGER.debug( "applying post adjustment offset of [" + postAdjustmentOffset + "] for " + inWi);
                        offsetToAdd = postAdjustmentOffset;
                        this._postAdjustmentOffsetConsidered = true;
            }
            // Example: previous 100, cycle time 60 gives 160.
            nextOffset = this._prevWiOffset + offsetToAdd;
        }

        long correctedOffset = adjustForUnavailableTimeForDispatch( inWi, nextOffset );

        // A maximum of 0 disables base moving entirely.
        if ( maxAdjustmentCount > 0 && this._adjustmentCount < maxAdjustmentCount ) {

            // If the crane activities had no impact on the offset, move the base offset. Scenario 1 & 2
            // Condition to handle scenario 3 and 4
            // Scenario 1 : No crane activity and first wi found
            // Scenario 2 : No crane activity and not the first wi found
            // Scenario 3 : There was a crane activity blocking and this is the first wi found after the crane activity
            // Scenario 4 : There was 1 or more crane activities blocking, so increment base by one cycle time
            if ( ( this._prevWiOffset == null && this._effectiveBase == correctedOffset ) ||
                 this._baseOffset + cycleTime == correctedOffset ) {
                // Scenario 1 & 2
                LOGGER.trace( "No crane activities, moving the base offset to " + this._baseOffset );
                // Example: base 100, cycle 60, corrected 160 means no crane activity intervened,
                // so the base becomes 160.
                this._baseOffset = correctedOffset;
                this._adjustmentCount++;
            }
            else if ( this._model.shouldUseInterleavingStrategy() && this._adjustmentCount > 0 && !this._adjustmentStoppedDueToCa ) {
                // Scenario 4
                LOGGER.debug( "Incrementing the base offset " + this._baseOffset + " by one cycle time for ASH cases" );
                // Needs interleaving and at least one earlier adjustment. The flag set below stops
                // a second increment through this branch.
                this._baseOffset += cycleTime;
                this._adjustmentStoppedDueToCa = true;
            }
            else {
                // No more adjustments going forward due to CA - Scenario 3
                this._adjustmentStoppedDueToCa = true;
            }
        }

        if ( shouldAdjustOffsetByBaseOffset( inWi, correctedOffset ) ) {
            LOGGER.debug( "Adjusting the calculated offset " + correctedOffset + " to account for base offset - " + this._baseOffset );
            // Example: corrected 400, base 160, effective base 40 gives 280.
            this._prevOffsetIncludingBaseOffset = ( correctedOffset - this._baseOffset + this._effectiveBase );
        }

        this._prevWiOffset = correctedOffset;
        this._prevWi = inWi;
        this._prevWiWq = inWi.getWiWorkQueue();

        // -1 marks that no base-adjusted offset has been recorded yet.
        return this._prevOffsetIncludingBaseOffset != -1 ? this._prevOffsetIncludingBaseOffset : this._prevWiOffset;
    }

    private int getPostAdjustmentOffset( @NotNull WorkInstruction inWi ) {
        return this._model.getPostAdjustmentOffset( this._pow, inWi.getWiMoveKind() );
    }

    private boolean shouldApplyPostAdjustmentOffsetForWi( @NotNull WorkInstruction inWi ) {
        if ( this._postAdjustmentOffsetConsidered ) {
            LOGGER.trace( "Post adjustment offset already considered" );
            return false;
        }

        final int maxAdjustmentCount = getEquivalentAhtMovesToAdjust();
        final int postAdjustmentOffset = getPostAdjustmentOffset( inWi );
        if ( postAdjustmentOffset > 0 && maxAdjustmentCount > 0 ) {
            return this._adjustmentCount == maxAdjustmentCount;
        }

        LOGGER.trace( "Post adjustment offset = " + postAdjustmentOffset + "; max adjustment count " + maxAdjustmentCount );
        return false;
    }

    protected boolean shouldAdjustOffsetByBaseOffset( @NotNull WorkInstruction inWi, long inOffset ) {
        // No need to adjust for base if base offset hasn't been set yet or the offset calculated is not greater than the base offset
        if ( getEquivalentAhtMovesToAdjust() == 0 || this._baseOffset == 0 || inOffset <= this._baseOffset ) {
            return false;
        }
        // Once an offset including the base offset has been recorded, every later offset is adjusted as well.

        // If we dont consider the crane activity when determining whether the offset needs to be adjusted, we might have a case
        // where crane activity was considered when correctedOffset was determined, so the offset appears to be > than the base.
        // But hypothetically, if no crane activity is considered, then the corrected offset might still be less than the base
        // offset meaning the base adjusted offsets here can just be the correctedOffset.
        final long expectedRelativeOffset = inOffset - this._baseOffset + this._effectiveBase;
        // Compares with and without crane-activity blocking at the nominal position. A difference
        // means blocking, not the base, pushed the offset past the base.
        final long correctedRelativeOffset = adjustForShiftCraneActivityBlockedForDispatch( inWi, expectedRelativeOffset );

        return this._prevOffsetIncludingBaseOffset != -1 ||
               inOffset <= this._prevOffsetIncludingBaseOffset ||
               expectedRelativeOffset != correctedRelativeOffset;
    }

    /**
     * Keeps the nominal start while pushing the effective base back by the pre-WQ gap. Example:
     * start 300, pre-WQ 120, no block gives base 180 and offset 300. Start 50 clamps the base to
     * 0, giving offset 120. With no pre-WQ gap but a block [0,90] and start 300, the base is 210
     * and the offset 300.
     */
    protected long determineEffectiveBaseAndGetInitialOffset( @NotNull final WorkInstruction inWi ) {

        long nextOffset = getStartOffsetForPow();
        long preWqOffset = getPreWqOffset( inWi.getWiWorkQueue() );
        this._effectiveBase = nextOffset;
        // If the work queue has a pre WQ time, then all effective results are 'nominal' and need to be
        // normalized against the pre-wq offset.
        if ( preWqOffset > 0 ) {
            final Range<Long> blockedRange = this._model.getBlockedRangeInWiWsContainingOffset( inWi, preWqOffset );
            if ( blockedRange == null ) {
                this._effectiveBase = Math.max( 0, nextOffset - preWqOffset );
                nextOffset = preWqOffset + this._effectiveBase;
            }
            else {
                final Long nominalStart = blockedRange.upperEndpoint();
                this._effectiveBase = Math.max( 0, nextOffset - nominalStart );
                nextOffset = nominalStart + this._effectiveBase;
            }
        }
        else {
            final Range<Long> blockedRange = this._model.getBlockedRangeInWiWsContainingOffset( inWi, 0L );
            if ( blockedRange != null ) {
                final long intervalLength = blockedRange.upperEndpoint() - blockedRange.lowerEndpoint();
                this._effectiveBase = Math.max( 0, nextOffset - intervalLength );
                nextOffset = this._effectiveBase + intervalLength;
            }
        }
        // Both bases start equal, so nominal offset equals offset until the base moves.
        this._baseOffset = this._effectiveBase;
        return nextOffset;
    }

    public long getBaseOffset(){
        return _baseOffset;
    }

    protected long getStartOffsetForPow() {
        return this._model.getStartOffsetForPow( this._pow );
    }

    protected long calculateCycleTime() {
        final long effectivePushRate = getEffectivePushrate();
        return PushrateOffsetUtils.getCycleTimeInSeconds( effectivePushRate );
    }

    protected long getEffectivePushrate() {
        return PushrateOffsetUtils.getPowPushrate( getPow() );
    }

    private PointOfWork getPow() {
        return this._pow;
    }

    protected long adjustForUnavailableTimeForDispatch( @NotNull WorkInstruction inWi, long inOffset ) {
        long offset = inOffset;
        // Skipped for the first WI because its initial offset already includes the pre-WQ gap.
        if ( this._prevWiOffset != null ) {
            long preWqOffset = getPreWqOffset( inWi.getWiWorkQueue() );
            offset = inOffset + preWqOffset;
        }

        return adjustForShiftCraneActivityBlockedForDispatch( inWi, offset );
    }

    protected long adjustForShiftCraneActivityBlockedForDispatch( @NotNull final WorkInstruction inWi, final long inOffset ) {
        // Blocked ranges are looked up relative to the effective base. Example: base 40, offset
        // 160 checks 120. A block ending at 150 then returns 190.
        Long offsetToCheck = inOffset - this._effectiveBase ;
        Long adjustForShiftOffset = adjustForShiftTimeUnavailableForDispatch( inWi, offsetToCheck );
        // When no block moved the offset, the caller's value is returned untouched.
        if ( adjustForShiftOffset.compareTo( offsetToCheck ) != 0 ) {
            adjustForShiftOffset = adjustForShiftOffset + this._effectiveBase ;
            return adjustForShiftOffset;
        }
        return inOffset;
    }

    /**
     * First WI: previous queue's pre (only before any offset exists) plus post stop time plus this
     * queue's pre. Queue change: this pre plus the previous queue's post. Same queue: 0.
     */
    protected long getPreWqOffset( @NotNull WorkQueue inWq ){
        Long preWqCaDuration = getDispatchStoppedOffsetForCaProvider().getPreWqDispatchStoppedSecs( inWq.getWqPkey() );
        long prevWqPreWqCaDuration = 0;
        long prevWqPostCaDuration = 0;
        if ( this._prevWiWq == null ) {
            if ( this._prevWiOffset == null ){
                prevWqPreWqCaDuration = getDispatchStoppedOffsetForCaProvider().getPreWqDispatchStoppedSecondsForPreviousWq( inWq.getWqPkey() );
            }
            prevWqPostCaDuration = getDispatchStoppedOffsetForCaProvider().getPostWqDispatchStoppedSecondsForPreviousWq( inWq.getWqPkey());
            return prevWqPreWqCaDuration + prevWqPostCaDuration + preWqCaDuration;
        }
        if ( !this._prevWiWq.equals( inWq ) ) {
                Long posWqCaDuration = getDispatchStoppedOffsetForCaProvider().getPostWqDispatchStoppedSecs( this._prevWiWq.getWqPkey() );
                return preWqCaDuration + posWqCaDuration;
        }

        return 0;
    }

    private DispatchStoppedOffsetForCaProvider getDispatchStoppedOffsetForCaProvider() {
        return this._model.getDispatchStoppedOffsetForCaProvider();
    }

    protected long adjustForShiftTimeUnavailableForDispatch( @NotNull WorkInstruction inWi, long inOffset ) {
        final Range<Long> range = this._model.getBlockedRangeInWiWsContainingOffset( inWi, inOffset );
        // Null means the offset falls in no blocked range.
        if ( range == null ) {
            return inOffset;
        }

        return range.upperEndpoint();
    }

    protected int getEquivalentAhtMovesToAdjust() {
        return this._model.getEquivalentAhtMovesToAdjust( getPow() );
    }

    protected long getAdjustmentCount() {
        return this._adjustmentCount;
    }

    protected boolean isAdjustmentStoppedDueToCa() {
        return this._adjustmentStoppedDueToCa;
    }

    // Container used to cache recently calculated values that are needed for next iteration.
    protected Long _prevOffsetIncludingBaseOffset = -1L;
    protected WorkQueue _prevWiWq;
    protected WorkInstruction _prevWi;
    // Contains the nominal offset (ie: offset before adjustments were made for ca)
    // for the most recently calculated wi offset; null until the first offset is calculated
    protected Long _prevWiOffset;
    private final PointOfWork _pow;
    private final IPushRateTimeGeneratorModel _model;
    private final TwinTandemCompanionProvider _twinTandemCompanionProvider;
    private static final Logger LOGGER = Logger.getLogger( NextOffsetCalculator.class );


    /**
     * Contains the effective base (always less or equal to the nominal start time). Based on this definition, the following usages are:
     * <br />
     * nominal offset = base + relative offset. <br/>
     * relative offset = nominal offset - base.
     */
    protected long _effectiveBase;
    /**
     * The adjusted effective base offset (always greater or equal to the nominal start time. In order to determine the adjusted 'effective'
     * points, the following formula can be used <br/>
     * <code>
     *     nominal offset = offset - _baseOffset + _effectiveBase
     * <code/>
     * When the _baseOffset is the same as the _effectiveBase, then the nominal offset = offset. <br />
     * When initializing _baseOffset from the pow, the nominalStartTime and the effectiveStartTime will be the same as we want the 'real' start frame
     * assigned to the first work instruction.
     * When we consider the adjustment for crane activities, we increment based on offset. Let us say offset for wis are 100, 200, 300, 400 and let us say we have
     * one crane activity block between 200 and 300. At this point, our _baseOffset is 100, and the _effectiveBase is presumably 40. If we assume normal push rate value
     * of 60 seconds, then the nominal offsets should be 100, 160, 220, 280, 340 (for 5 wis). The _baseOffsets should only be incremented when there has been 2 or more
     * adjacent crane activities blocks.
     */
    protected long _baseOffset;
    protected long _adjustmentCount;
    /**
     * Once set it is never cleared, so scenario 4 can apply at most once.
     */
    protected boolean _adjustmentStoppedDueToCa;
    protected boolean _postAdjustmentOffsetConsidered;
}
