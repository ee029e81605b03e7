/*
 * Represents one work instruction being considered as a candidate move, with its identity and move
 * attributes fixed at creation and scheduling state filled in later through setters. create checks
 * the eight required arguments and returns null with a logged warning instead of throwing, while
 * the optional ones pass through unchecked. When an ITV work-assignment gkey is supplied, the
 * constructor wraps it with its status in a BasicWorkAssignment, and the assignment getters read
 * from that object. The work queue, the positions, the effective move kind, the move time and both
 * twin flags start unset. Getters that reach through the work queue or the to-position need
 * setHtWorkQueue or setToPosition to have been called with a non-null value first.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A POJO representing a candidate move.
 */

public class HtCandidateMove implements IHtCandidateMove
{

    /**
     * Returns a new HtCandidateMove if all arguments pass validity checks; otherwise returns null
     *
     * @param inWiGkey                    WI gkey
     * @param inDescription               WI describe
     * @param inWiMoveKind                The WI move kind enum
     * @param inWiMoveStageEnum           The WI move stage enum
     * @param inWiTwinWith                The TwinEnum
     * @param inWiUyvGkey                 The WI's UYV gkey
     * @param inWiUfvGkey                 The WI's UFV gkey
     * @param inPrimaryEqId               The primary equipment id
     * @param inWiItvWorkAssignmentGkey   If provided, this is set as a CandidateMove's itvWorkAssignmentGkey
     * @param inWiItvWorkAssignmentStatus The workAssignmentStatus associated with itvWorkAssignmentGkey
     * @param inAssignedChe               Assigned Che obj
     * @param inIntendedChe               Intended Che obj
     * @param inTwinCompanionWiGkey       WiGkey of the other move in a twin pair, if any
     * @param inWiEcStateItvDispatch      The WI's EC state ITV dispatch flag
     * @param inIsWiUnitPluggedReefer     Indicates whether or not the associated WI's unit is plugged
     * @param inWiNominatedCheGkey        Gkey of the che that may have been nominated for the associated WI
     * @param inUnitGoodsAndCtrWtKg       Weight of the unit's goods and ctr, may be null
     * @return A new HtCandidateMove upon success, null upon failure, see logs for details
     */
    @Nullable
    public static HtCandidateMove create
    (@NotNull Long inWiGkey,
     @NotNull String inDescription,
     @NotNull WiMoveKindEnum inWiMoveKind,
     @NotNull WiMoveStageEnum inWiMoveStageEnum,
     @NotNull TwinWithEnum inWiTwinWith,
     @NotNull Long inWiUyvGkey,
     @NotNull Long inWiUfvGkey,
     @NotNull String inPrimaryEqId,
     @Nullable Long inWiItvWorkAssignmentGkey,
     @Nullable WaStatusEnum inWiItvWorkAssignmentStatus,
     @Nullable IHtChe inAssignedChe,
     @Nullable IHtChe inIntendedChe,
     @Nullable Long inTwinCompanionWiGkey,
     boolean inWiEcStateItvDispatch,
     boolean inIsWiUnitPluggedReefer,
     @Nullable Long inWiNominatedCheGkey,
     @Nullable Double inUnitGoodsAndCtrWtKg
    )
    {
        // The arguments are checked in order, and the first null raises IllegalArgumentException,
        // which is caught so the warning names only that argument. The nullable arguments and the
        // two booleans are never checked here.
        try
        {
            Preconditions.checkArgument(inWiGkey != null, "Cannot create HtCandidateMove; null wi gkey");
            Preconditions.checkArgument(inDescription != null, "Cannot create HtCandidateMove; null description String");
            Preconditions.checkArgument(inWiMoveKind != null, "Cannot create HtCandidateMove; null move kind");
            Preconditions.checkArgument(inWiMoveStageEnum != null, "Cannot create HtCandidateMove; null WiMoveStageEnum");
            Preconditions.checkArgument(inWiTwinWith != null, "Cannot create HtCandidateMove; null TwinWithEnum");
            Preconditions.checkArgument(inWiUyvGkey != null, "Cannot create HtCandidateMove; null UYV gkey");
            Preconditions.checkArgument(inWiUfvGkey != null, "Cannot create HtCandidateMove; null UFV gkey");
            Preconditions.checkArgument(inPrimaryEqId != null, "Cannot create HtCandidateMove; null primaryEqId");
        }
        catch (IllegalArgumentException e)
        {
            LOGGER.warn("Failed to create HtCandidateMove: ", e);
            return null;
        }
        // This line is reached only after all eight checks have passed, so the constructor's
        // checkNotNull guards cannot fire on this path.
        return new HtCandidateMove(inWiGkey,
                inDescription,
                inWiMoveKind,
                inWiMoveStageEnum,
                inWiTwinWith,
                inWiUyvGkey,
                inWiUfvGkey,
                inPrimaryEqId,
                inWiItvWorkAssignmentGkey,
                inWiItvWorkAssignmentStatus,
                inAssignedChe,
                inIntendedChe,
                inTwinCompanionWiGkey,
                inWiEcStateItvDispatch,
                inIsWiUnitPluggedReefer,
                inWiNominatedCheGkey,
                inUnitGoodsAndCtrWtKg);
    }

    private HtCandidateMove
            (@NotNull Long inWiGkey,
             @NotNull String inDescription,
             @NotNull WiMoveKindEnum inWiMoveKind,
             @NotNull WiMoveStageEnum inWiMoveStageEnum,
             @NotNull TwinWithEnum inWiTwinWith,
             @NotNull Long inWiUyvGkey,
             @NotNull Long inWiUfvGkey,
             @NotNull String inPrimaryEqId,
             @Nullable Long inWiItvWorkAssignmentGkey,
             @Nullable WaStatusEnum inWiItvWorkAssignmentStatus,
             @Nullable IHtChe inAssignedChe,
             IHtChe inIntendedChe,
             @Nullable Long inTwinCompanionWiGkey,
             boolean inWiEcStateItvDispatch,
             boolean inIsWiUnitPluggedReefer,
             @Nullable Long inWiNominatedCheGkey,
             @Nullable Double inUnitGoodsAndCtrWtKg
            )
    {
        // These lines repeat the required-field checks with checkNotNull, which would throw
        // NullPointerException instead of returning null. Through create the values are already
        // known to be non-null.
        _wiGkey = Preconditions.checkNotNull(inWiGkey, "Cannot create HtCandidateMove; null wi gkey");
        _description = Preconditions.checkNotNull(inDescription, "Cannot create HtCandidateMove; null description String");
        _wiMoveKind = Preconditions.checkNotNull(inWiMoveKind, "Cannot create HtCandidateMove; null move kind");
        _wiMoveStage = Preconditions.checkNotNull(inWiMoveStageEnum, "Cannot create HtCandidateMove; null WiMoveStageEnum");
        _wiTwinWith = Preconditions.checkNotNull(inWiTwinWith, "Cannot create HtCandidateMove; null TwinWithEnum");
        _wiUyvGkey = Preconditions.checkNotNull(inWiUyvGkey, "Cannot create HtCandidateMove; null UYV gkey");
        _wiUfvGkey = Preconditions.checkNotNull(inWiUfvGkey, "Cannot create HtCandidateMove; null UFV gkey");
        _primaryEqId = Preconditions.checkNotNull(inPrimaryEqId, "Cannot create HtCandidateMove; null primaryEqId");
        // Without a gkey there is no assignment object, and both assignment getters return null.
        // With a gkey, BasicWorkAssignment.create cannot return null because its only check is on
        // that gkey. Move purpose is never supplied here, so it is always null.
        _wiItvWorkAssignment = inWiItvWorkAssignmentGkey == null ? null :
                               BasicWorkAssignment.create(inWiItvWorkAssignmentGkey, inWiItvWorkAssignmentStatus, null);
        _intendedChe = inIntendedChe;
        _assignedChe = inAssignedChe;
        _twinCompanionWiGkey = inTwinCompanionWiGkey;
        _wiEcStateItvDispatch = inWiEcStateItvDispatch;
        _isWiUnitPluggedReefer = inIsWiUnitPluggedReefer;
        _wiNominatedCheGkey = inWiNominatedCheGkey;
        _unitGoodsAndCtrWtKg = inUnitGoodsAndCtrWtKg;

    }

    // Private Methods

    /**
     * Default construction is not supported
     */
    private HtCandidateMove()
    {
        // Throwing here means an instance can only be obtained through create, which calls the
        // full constructor.
        throw new UnsupportedOperationException("Default constructor not supported");
    }

    // Public Methods

    /**
     * Gets the WI Gkey associated with this object
     */
    @Override
    @NotNull
    public Long getWiGkey()
    {
        return _wiGkey;
    }

    @Override
    @NotNull
    public String describeWi()
    {
        return _description;
    }

    @Override
    @NotNull
    public WiMoveKindEnum getWiMoveKind()
    {
        return _wiMoveKind;
    }

    /**
     * This returns null until setWiEffectiveMoveKind is called, because the constructor does not
     * derive it from the raw move kind.
     */
    @Override
    @NotNull
    public WiMoveKindEnum getWiEffectiveMoveKind()
    {
        return _wiEffectiveMoveKind;
    }

    @Override
    @NotNull
    public WiMoveStageEnum getWiMoveStage()
    {
        return _wiMoveStage;
    }

    @Override
    @NotNull
    public TwinWithEnum getWiTwinWith()
    {
        return _wiTwinWith;
    }

    /**
     * This delegates to the queue given to setHtWorkQueue. Calling it or getWiWorkQueueType before
     * that throws NullPointerException.
     */
    @Override
    @NotNull
    public Long getWiWorkQueueGkey()
    {
        return _htWorkQueue.getWorkQueueGkey();
    }

    @Override
    @NotNull
    public WqTypeEnum getWiWorkQueueType()
    {
        return _htWorkQueue.getWorkQueueType();
    }

    @Override
    @NotNull
    public Long getWiUyvGkey()
    {
        return _wiUyvGkey;
    }

    @Override
    @NotNull
    public Long getWiUfvGkey()
    {
        return _wiUfvGkey;
    }

    @Override
    @NotNull
    public String getPrimaryEqId()
    {
        return _primaryEqId;
    }

    @Override
    @Nullable
    public Long getWiItvWorkAssignmentGkey()
    {
        // The result is null when no assignment gkey was passed at creation. A status can be null
        // even when a gkey exists, since create accepts a null status.
        return _wiItvWorkAssignment == null ? null : _wiItvWorkAssignment.getWorkAssignmentGkey();
    }

    @Override
    @Nullable
    public WaStatusEnum getWiItvWorkAssignmentStatus()
    {
        return _wiItvWorkAssignment == null ? null : _wiItvWorkAssignment.getWorkAssignmentStatusEnum();
    }

    @Override
    public boolean isWiItvWorkAssignmentAbortedOrRejected()
    {
        // The result is false when there is no assignment or its status is null, and the equals
        // calls are written constant-first so they never dereference a null status. For example,
        // ABORTED gives true, COMPLETE-like or null statuses give false.
        return _wiItvWorkAssignment != null &&
               (WaStatusEnum.REJECTED.equals(_wiItvWorkAssignment.getWorkAssignmentStatusEnum()) ||
                WaStatusEnum.ABORTED.equals(_wiItvWorkAssignment.getWorkAssignmentStatusEnum()));
    }

    /**
     * This checks only that an intended che object was supplied at creation, not anything about
     * its content.
     */
    @Override
    public boolean doesWiHaveIntendedChe()
    { return _intendedChe != null; }

    @Override
    @Nullable
    public Long getTwinCompanionWiGkey()
    {
        return _twinCompanionWiGkey;
    }

    /**
     * Only the companion gkey is cleared, while the twin-with enum and both twin flags keep their
     * current values.
     */
    @Override
    public void clearTwinCompanionWiGkey()
    {
        _twinCompanionWiGkey = null;
    }

    @Override
    public boolean getWiEcStateItvDispatch()
    {
        return _wiEcStateItvDispatch;
    }

    @Override
    @Nullable
    public Long getWiToPositionBinGkey()
    {
        // This reads _toPosition, so setToPosition must have supplied a non-null position first.
        // The same holds for isWiPlannedToVesselPosition and getMoveToPosBlockGkey.
        return _toPosition.getPosBinGkey();
    }

    @Override
    public boolean isWiPlannedToVesselPosition()
    {
        // The constant-first equals returns false, rather than throwing, when the position's loc
        // type is null.
        return LocTypeEnum.VESSEL.equals(_toPosition.getLocTypeEnum());
    }

    @Override
    public Date getMoveTime()
    {
        // This is null until setMoveTime is called, since creation never sets it.
        return _moveTime;
    }

    @Override
    public void setMoveTime(@NotNull Date inMoveTime)
    {
        _moveTime = inMoveTime;
    }


    @Override
    public Long getMoveToPosBlockGkey()
    {
        // It returns the to-position's block bin gkey, unlike getWiToPositionBinGkey, which
        // returns the position's own bin gkey.
        return _toPosition.getPosBlockBinGkey();
    }

    @Override
    public IHtWorkQueue getHtWorkQueue()
    {
        return _htWorkQueue;
    }

    @Override
    public IHtLocPosition getFromPosition()
    {
        return _fromPosition;
    }

    @Override
    public IHtLocPosition getToPosition()
    {
        return _toPosition;
    }

    @Override
    public IHtLocPosition getUfvLastKnownPosition()
    {
        return _ufvLastKnownPosition;
    }

    @Override
    public Long getWiNominatedCheGkey()
    {
        return _wiNominatedCheGkey;
    }

    @Override
    public boolean isWiUnitPluggedReefer()
    {
        return _isWiUnitPluggedReefer;
    }

    @Override
    public IHtChe getAssignedChe()
    {
        return _assignedChe;
    }

    @Override
    public IHtChe getIntendedChe()
    {
        return _intendedChe;
    }

    @Override
    public boolean getAllowedAsyncIfSecondTwin()
    {
        // The flag is false from creation until setAllowedAsyncIfSecondTwin changes it.
        return _isAllowedAsyncIfSecondTwin;
    }

    @Override
    public Double getUnitGoodsAndCtrWtKg()
    {
        return _unitGoodsAndCtrWtKg;
    }

    @Override
    public void setAllowedAsyncIfSecondTwin(boolean inAllowedAsyncIfSecondTwin)
    {
        _isAllowedAsyncIfSecondTwin = inAllowedAsyncIfSecondTwin;
    }

    @Override
    public boolean mustCollectFirstInTwinPair()
    {
        // The flag is false from creation until setMustCollectFirstInTwinPair changes it.
        return _mustCollectFirstInTwinPair;
    }

    @Override
    public void setMustCollectFirstInTwinPair(boolean inMustCollectFirstInTwinPair)
    {
        _mustCollectFirstInTwinPair = inMustCollectFirstInTwinPair;
    }

    // Setter methods
    public void setWiEffectiveMoveKind(@NotNull final WiMoveKindEnum inEffectiveMoveKind)
    {
        _wiEffectiveMoveKind = inEffectiveMoveKind;
    }

    public void setWiNominatedCheGkey(@NotNull final Long inWiNominatedCheGkey)
    {
        // This replaces the nominated che gkey that was passed at creation, which itself may have
        // been null.
        _wiNominatedCheGkey = inWiNominatedCheGkey;
    }

    public void setHtWorkQueue(IHtWorkQueue inHtWorkQueue)
    {
        // The queue must be set before getWiWorkQueueGkey or getWiWorkQueueType is called, since
        // both dereference it.
        _htWorkQueue = inHtWorkQueue;
    }

    public void setFromPosition(@Nullable IHtLocPosition inPosition)
    {
        _fromPosition = inPosition;
    }

    public void setToPosition(@Nullable IHtLocPosition inPosition)
    {
        // Passing null here is accepted, but it makes the three getters that read _toPosition
        // throw until a position is set again.
        _toPosition = inPosition;
    }

    public void setUfvLastKnownPosition(@Nullable IHtLocPosition inPosition)
    {
        _ufvLastKnownPosition = inPosition;
    }

    @Override
    public String toString()
    {
        // Every field is printed, with the nested assignment, ches, queue and positions shown
        // through their own toString output and unset fields shown as null.
        return "HtCandidateMove{" + "_wiGkey=" + _wiGkey +
                ", _description=" + _description +
                ", _wiMoveKind=" + _wiMoveKind +
                ", _wiEffectiveMoveKind=" + _wiEffectiveMoveKind +
                ", _wiMoveStage=" + _wiMoveStage +
                ", _wiTwinWith=" + _wiTwinWith +
                ", _wiUyvGkey=" + _wiUyvGkey +
                ", _wiUfvGkey=" + _wiUfvGkey +
                ", _primaryEqId=" + _primaryEqId +
                ", _wiItvWorkAssignment=" + _wiItvWorkAssignment +
                ", _intendedChe=" + _intendedChe +
                ", _assignedChe=" + _assignedChe +
                ", _twinCompanionWiGkey=" + _twinCompanionWiGkey +
                ", _wiEcStateItvDispatch=" + _wiEcStateItvDispatch +
                ", _moveTime=" + _moveTime +
                ", _htWorkQueue=" + _htWorkQueue +
                ", _fromPosition=" + _fromPosition +
                ", _toPosition=" + _toPosition +
                ", _ufvLastKnownPosition=" + _ufvLastKnownPosition +
                ", _isWiUnitPluggedReefer=" + _isWiUnitPluggedReefer +
                ", _wiNominatedCheGkey=" + _wiNominatedCheGkey +
                ", _isAllowedAsyncIfSecondTwin=" + _isAllowedAsyncIfSecondTwin +
                ", _mustCollectFirTwinPair=" + _mustCollectFirstInTwinPair +
                ", _unitGoodsAndCtrWtKg=" + _unitGoodsAndCtrWtKg +
                '}';
    }

    /**
     * The fields through _wiItvWorkAssignment, plus the two ches, twin companion, dispatch flag,
     * reefer flag, nominated che and weight, are filled by the constructor. The rest start as null
     * or false and are set only through setters.
     */
    private Long _wiGkey;
    private String _description;
    private WiMoveKindEnum _wiMoveKind;
    private WiMoveKindEnum _wiEffectiveMoveKind;
    private WiMoveStageEnum _wiMoveStage;
    private TwinWithEnum _wiTwinWith;
    private Long _wiUyvGkey;
    private Long _wiUfvGkey;
    private String _primaryEqId;
    /**
     * This holds the ITV assignment built from the gkey and status at creation, or null when no
     * gkey was given.
     */
    private IWorkAssignment _wiItvWorkAssignment;
    private IHtChe _intendedChe;
    private IHtChe _assignedChe;
    /**
     * This gkey stays mutable after creation because clearTwinCompanionWiGkey can set it to null.
     */
    private Long _twinCompanionWiGkey;
    private boolean _wiEcStateItvDispatch;
    private Date _moveTime;
    private IHtWorkQueue _htWorkQueue;
    private IHtLocPosition _fromPosition;
    private IHtLocPosition _toPosition;
    private IHtLocPosition _ufvLastKnownPosition;
    private boolean _isWiUnitPluggedReefer; // Whether or not the WI's carried unit is plugged
    private Long _wiNominatedCheGkey;       // Che nominated on a Work Instruction
    private boolean _isAllowedAsyncIfSecondTwin;
    /**
     * Both twin flags start false and change only through their setters.
     */
    private boolean _mustCollectFirstInTwinPair;
    private Double _unitGoodsAndCtrWtKg;   // weight of the unit's goods and ctr, may be null

    /**
     * The logger is used only by create to record why a candidate was rejected.
     */
    private static final Logger LOGGER = Logger.getLogger(HtCandidateMove.class);
}
