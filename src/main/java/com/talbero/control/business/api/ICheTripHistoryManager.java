package com.talbero.control.business.api;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.CheTripSegmentTypeEnum;
import com.talbero.control.business.model.CheTripHistory;
import com.talbero.control.business.model.CheTripHistorySegment;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the trip histories of the equipment: opens a history for a work assignment, records its
 * segments from the equipment events and works out their factors, route operations and categories.
 */
public interface ICheTripHistoryManager {

    /** Tells whether relevant. */
    boolean isRelevant(@NotNull String inEcEventType);

    /** Returns relevant trip segment type. */
    CheTripSegmentTypeEnum getRelevantTripSegmentType(@NotNull String inEcEventType, @Nullable CheInstructionTypeEnum inInstructionType, @Nullable Long inEcEventSubType);

    /** Returns relevant trip sement types. */
    List<CheTripSegmentTypeEnum> getRelevantTripSementTypes(@NotNull CheInstructionTypeEnum inCheInstructionType, @NotNull CheJobStepStateEnum inJobStepStateCurrent, @NotNull boolean inIsAdjacentStateNext, @Nullable CheJobStepStateEnum inJobStepStateAdjacent);

    /** Returns start position. */
    LocPosition getStartPosition(@NotNull CheTripHistorySegment inCheTripHistorySegment);

    /** Returns end position. */
    LocPosition getEndPosition(@NotNull CheTripHistorySegment inCheTripHistorySegment);

    /** Returns relevant principal factor keys. */
    Collection<String> getRelevantPrincipalFactorKeys(@NotNull CheInstructionTypeEnum inInstructionTypeEnum, @NotNull CheTripSegmentTypeEnum inTripSegmentTypeEnum);

    /** Finds or computes principal factor values. */
    Map<String, Number> findOrComputePrincipalFactorValues(@NotNull CheTripHistorySegment inCheTripHistorySegment);

    /** Returns relevant route operation keys. */
    Collection<String> getRelevantRouteOperationKeys(@NotNull CheInstructionTypeEnum inInstructionTypeEnum, @NotNull CheTripSegmentTypeEnum inTripSegmentTypeEnum);

    /** Finds or computes route operation values. */
    Map<String, Number> findOrComputeRouteOperationValues(@NotNull CheTripHistorySegment inCheTripHistorySegment);

    /** Returns relevant category keys. */
    Collection<String> getRelevantCategoryKeys(@NotNull CheInstructionTypeEnum inInstructionTypeEnum, @NotNull CheTripSegmentTypeEnum inTripSegmentTypeEnum);

    /** Finds or computes category labels. */
    Map<String, String> findOrComputeCategoryLabels(@NotNull CheTripHistorySegment inCheTripHistorySegment);

    /** Opens che trip history. */
    CheTripHistory openCheTripHistory(@NotNull WorkAssignment inWorkAssignment);

    /** Generates completion code. */
    String generateCompletionCode(@NotNull String inEcEventType);

    /** Records che trip history segment. */
    CheTripHistorySegment recordCheTripHistorySegment(@NotNull EcEvent inEcEvent);
}
