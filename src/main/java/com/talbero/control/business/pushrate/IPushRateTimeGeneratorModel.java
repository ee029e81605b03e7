package com.talbero.control.business.pushrate;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.craneactivity.DispatchStoppedOffsetForCaProvider;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the inputs for pushrate offset generation. Values that are not plain getters are stored
 * and read through the typed keys below.
 */
public interface IPushRateTimeGeneratorModel extends TypedKeyGetter, TypedKeyPutter {

    // MODEL KEYS
    TypedKey<DispatchStoppedOffsetForCaProvider> DISP_STOPPED_OFFSET_FOR_CA_PROVIDER = TypedKey.create("DISP_STOPPED_OFFSET_FOR_CA_PROVIDER",
            DispatchStoppedOffsetForCaProvider.class);

    /**
     * Map keys are created from the raw Map class. The generic types on these constants are
     * therefore not checked when values are stored.
     */
    TypedKey<Map<WorkShift, Date>> WORK_SHIFT_EFFECTIVE_START_TIME = TypedKey.create("WORK_SHIFT_EFFECTIVE_START_TIME",
            Map.class);

    TypedKey<Map<PointOfWork, Long>> POW_START_OFFSET = TypedKey.create("POW_START_OFFSET", Map.class);

    TypedKey<Map<PointOfWork, Integer>> POW_ADJUSTMENT_MOVE_COUNT = TypedKey.create("POW_ADJUSTMENT_MOVE_COUNT", Map.class);

    TypedKey<Map<Long, RangeSet<Long>>> WS_DISP_DISALLOWED_RANGES = TypedKey.create("WS_DISP_DISALLOWED_RANGE", Map.class);

    TypedKey<Map<PointOfWork, Long>> POW_ADJUSTMENT_COUNT = TypedKey.create("POW_ADJUSTMENT_COUNT", Map.class);

    TypedKey<Boolean> USE_INTERLEAVING_FOR_POW = TypedKey.create("USE_INTERLEAVING_FOR_POW", Boolean.class);

    /**
     * Indexed by POW and move kind, matching the parameters of getPostAdjustmentOffset.
     */
    TypedKey<Table<PointOfWork, WiMoveKindEnum, Integer>> POW_POST_ADJUSTMENT_OFFSET = TypedKey.create("POW_POST_ADJUSTMENT_OFFSET", Table.class);

    TypedKey<IPushRateOffsetWiProvider> PUSH_RATE_WI_PROVIDER = TypedKey.create("PUSH_RATE_WI_PROVIDER", IPushRateOffsetWiProvider.class);

    @Nullable
    @SuppressWarnings("unused")
    default WorkShift getWiWqWs(@NotNull WorkInstruction inWi) {
        return inWi.getWiWorkQueue().getEffectiveWorkShift(getReferenceTime());
    }

    /**
     * Gets the reference time to be used for generating PushRate offsets for the model.  This is the time that other
     * times will be compared relative to.  Typically this is the current time.
     *
     * @return the reference date
     */
    @NotNull
    Date getReferenceTime();

    /**
     * POWs and WIs are added through these methods and read back through the getters below.
     */
    void addPows(@NotNull List<PointOfWork> inPows);

    @SuppressWarnings("unused")
    void setPushRateWiProvider(@NotNull IPushRateOffsetWiProvider inProvider);

    @SuppressWarnings("unused")
    IPushRateOffsetWiProvider getPushRateWiProvider();

    @NotNull
    List<PointOfWork> getPows();

    void addWisForPushRateOffsetCalculation(@NotNull List<WorkInstruction> inWis);

    @NotNull
    List<WorkInstruction> getWisForPushRateOffsetCalculation();

    /**
     * Get all WIs we care about in a provided POW.  For example, if doing a decking calculation, this might be all "deckable" WIs.
     *
     * @param inPow - the POW
     * @return WIs assigned to the given POW
     */
    @NotNull
    List<WorkInstruction> getWisInPowForPushRateOffsetCalculation(@NotNull PointOfWork inPow);

    /**
     * Gets the current time we should start dispatching for a given work shift.
     *
     * @param inWorkShift - the work shift
     * @return the time we should use to start the work shift, or <code>null</code> if no known start time
     */
    @Nullable
    Date getDispatchStartTimeForWorkShift(@NotNull WorkShift inWorkShift);

    /**
     * May return null. Unlike the other lookups, the shift parameter is not marked as not-null.
     */
    @Nullable
    RangeSet<Long> getDispatchDisallowedRangeForWorkShift(WorkShift inWorkShift);

    /**
     * Gets the starting time (offset from current time) for a provided POW.  Generally, this should try to create a reasonable
     * starting time that all moves in the provided POW.  It's really up to each POW implementation to determine what is appropriate.
     *
     * @param inPow - the POW
     * @return Start time offset
     */
    @NotNull
    Long getStartOffsetForPow(@NotNull PointOfWork inPow);

    /**
     * Get the DispatchStoppedOffsetForCaProvider.  This provides us a way of asking how much time (offset from current time) we should
     * add to the pushrate time to account for Movement that will happen in the CA while dispatching in a specific work shift had been stopped
     * due to system-wide congestion level.
     *
     * @return Dispatch Stoppage Offset provider
     */
    @NotNull
    DispatchStoppedOffsetForCaProvider getDispatchStoppedOffsetForCaProvider();

    /**
     * Load and DSCH moves follow the AHT rule according to the capacity of the POW. In the case of a straddle POW, there should be at least 2 moves landed
     * between each Load and DSCH move in a decking cycle. This Eqv AHT Moves to Adjust value should be subtracted from the total number of moves landed for
     * load and DSCH moves to accurately reflect the number of decking cycles completed for load and DSCH moves. This value can be subtracted and NQD moves
     * can be added to the total Decking cycles completed while calculating the push rate offset.
     *
     * @param inPow pow
     * @return Adjusted moves count for POW
     */
    int getEquivalentAhtMovesToAdjust(@NotNull PointOfWork inPow);

    /**
     * Will return the range that blocks the given offset in the provided WI. Straddles and transtainers have limited number of moves that can be completed
     * in a specific tier. When calculating the push rate offset, this tier constraint needs to be taken into consideration. If any of the offset values
     * calculated land in the same tier of a blocked work instruction, We need to adjust that to the first available tier that can be completed.
     *
     * @param inWi Work Instruction
     * @param offset push rate offset
     * @return Range closed at inclusive lower bound and exclusive upper bound
     */
    @Nullable
    Range<Long> getBlockedRangeInWiWsContainingOffset(@NotNull WorkInstruction inWi, @NotNull Long offset);

    boolean shouldUseInterleavingStrategy();

    /**
     * Gives the offset per POW and move kind, so load and discharge can differ within one POW.
     */
    int getPostAdjustmentOffset(@NotNull PointOfWork inPow, @NotNull WiMoveKindEnum inWiMoveKindEnum);
}
