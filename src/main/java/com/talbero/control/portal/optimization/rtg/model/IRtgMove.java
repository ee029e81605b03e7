/*
 * Contract for a single yard crane move as the optimizer sees it. It covers the identifiers of the
 * move and of its lift and carry work instructions, container length, timing and ordering values,
 * priority marks, and the move's assignment to a crane. Many getters are @Nullable, so consumers
 * must handle missing sequence and timing data. The two default methods derive assignment state
 * only from getAssignment, so they always reflect whatever setAssignment last stored.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.collect.Range;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.jetbrains.annotations.Nullable;

/**
 * Defines the set of move data used by the algorithm.
 */
public interface IRtgMove extends TypedKeyPutter, TypedKeyGetter, ResourceFinder, IRtgMoveCommon, IIndexableObject {

    TypedKey<Long> LIFT_WI_PKEY = TypedKey.longKey("LIFT_WI_PKEY");
    void setContainerId(String inContainerId);

    TypedKey<String> SECTION_NAME = TypedKey.stringKey("SECTION_NAME");
    TypedKey<String> ORIGIN_BIN_NAME = TypedKey.stringKey("ORIGIN_BIN_NAME");
    TypedKey<String> DESTINATION_BIN_NAME = TypedKey.stringKey("DESTINATION_BIN_NAME");

    /**
     * Null until a gkey has been set.
     */
    @Nullable
    Long getRtgMoveGkey();

    void setRtgMoveGkey(Long inWiPkey);

    @Nullable
    Long getCarryWiGkey();

    void setCarryWiGkey(Long inCarryWiGkey);

    @Nullable
    Long getLiftWiGkey();

    void setLiftWiGkey(Long inLiftWiGkey);

    @Override
    @Nullable
    Long getUfvGkey();

    void setUfvGkey(Long inUfvGkey);

    EquipNominalLengthEnum getNominalLength();

    void setNominalLength(EquipNominalLengthEnum inNominalLength);

    EquipBasicLengthEnum getBasicLength();

    void setBasicLength(EquipBasicLengthEnum inBasicLength);

    void setWiMoveKind(WiMoveKindEnum wiMoveKind);

    @Nullable
    IRtgAssignment getAssignment();

    void setAssignment(IRtgAssignment inAssignment);

    /**
     * True for any assignment, whether the move is being worked now or is queued behind the
     * current move.
     */
    default boolean isAssigned() {
        return getAssignment() != null;
    }

    /**
     * Uses reference equality. The result is true only when the crane's current assignment is the
     * very object this move holds, so an equal but distinct assignment yields false. Also requires
     * getCrane() to be non-null once an assignment is set.
     */
    default boolean isCurrentMove() {
        IRtgAssignment assignment = getAssignment();
        if(assignment != null){
            return assignment == assignment.getCrane().getCurrentAssignment();
        } else {
            return false;
        }
    }

    boolean isMarkedForPriority();

    /**
     * Takes no argument. The interface offers no way to clear the mark once set.
     */
    void setMarkedForPriority();

    boolean isInboundReefer();

    @Nullable
    Long getPowJobListPriority();

    void setPowJobListPriority(Long inPowJobListPriority);

    @Nullable
    Double getWiWqOrder();

    void setWiWqOrder(Double inWiWqOrder);

    @Nullable
    Long getEstimatedMoveTime();

    void setEstimatedMoveTime(Long inDispatchSequence);

    @Nullable
    Long getCarryCheDispatchTime();

    void setCarryCheDispatchTime(Long inDispatchSequence);

    @Nullable
    Long getWiActualSequence();

    void setWiActualSequence(Long inActualSequence);

    @Nullable
    Long getWiSequence();

    void setWiSequence(Long inSequence);

    /**
     * A Guava Range of integers. Null means the move has no target time window.
     */
    @Nullable
    Range<Integer> getTargetTimeRange();

    TypedKey<Boolean> URGENT_ROAD_MOVE = TypedKey.booleanKey("URGENT_ROAD_MOVE");

    TypedKey<Boolean> IS_REEFER = TypedKey.booleanKey("IS_REEFER");

    TypedKey<Boolean> IS_SECOND_TWIN = TypedKey.booleanKey("IS_SECOND_TWIN");

    TypedKey<Boolean> IS_DIFFERENT_LANE_SECOND_TWIN = TypedKey.booleanKey("IS_DIFFERENT_LANE_SECOND_TWIN");

    /**
     * A plain int, so it always has a value even when no block index has been set.
     */
    int getBlockIndex();

    void setBlockIndex(int blockIndex);

    TypedKey<String> WAIT_FOR_CRANE_NAME = TypedKey.stringKey("WAIT_FOR_CRANE_NAME");

    TypedKey<Long> OTR_ENTERED_YARD_TIME = TypedKey.longKey("OTR_ENTERED_YARD_TIME");
}
