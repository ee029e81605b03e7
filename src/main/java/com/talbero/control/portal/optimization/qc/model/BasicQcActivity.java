package com.talbero.control.portal.optimization.qc.model;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Specifies work that must be carried out between a day and time frame and is used to generate an agenda of jobs that may not be
 * associated with work items.  ( ex. Crane work or maintenance work without a TP )
 */
public class BasicQcActivity extends AbstractIndexableObject implements IQcActivity {
    private final Serializable _gkey;
    private final Date _readyTime;
    private final Date _dueTime;
    private int _duration;
    private IQcActivityCategory _activityCategory;
    private final Serializable _craneActivityGkey;

    /**
     * Maps a move to the states it affects. It is supplied only by the constructor and is not
     * serialized.
     */
    private transient Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> _affectedMovesFunction;

    /**
     * @param inGkey
     * @param inReadyTime
     * @param inDueTime
     * @param inDuration            in seconds
     * @param inActivityCategory
     * @param inAffectedMoves
     * @param inCraneActivityGkey
     */
    public BasicQcActivity(@NotNull Serializable inGkey,
                           @NotNull Date inReadyTime,
                           @NotNull Date inDueTime,
                           int inDuration,
                           @Nullable IQcActivityCategory inActivityCategory,
                           @NotNull final Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> inAffectedMoves,
                           @Nullable Serializable inCraneActivityGkey) {

        _gkey = inGkey;
        _craneActivityGkey = inCraneActivityGkey;
        _readyTime = Preconditions.checkNotNull(inReadyTime);
        // The due time must be strictly after the ready time. Equal times are rejected, so every
        // activity has a window of at least one millisecond.
        Preconditions.checkArgument(Preconditions.checkNotNull(inDueTime).after(_readyTime), "invalid due time");
        _dueTime = inDueTime;
        // Duration is in seconds and the window in milliseconds, hence the factor 1000. A
        // 120-second duration needs a window of at least 120000 ms, and a duration that exactly
        // fills the window is accepted.
        Preconditions.checkArgument((1000 * inDuration) <= (_dueTime.getTime() - _readyTime.getTime()), "invalid duration");
        _duration = inDuration;
        _activityCategory = inActivityCategory;
        _affectedMovesFunction = Preconditions.checkNotNull(inAffectedMoves);
    }

    @NotNull
    private static String generateSyntheticPrefix() {
        return "SynthCA.";
    }

    @Override
    @NotNull
    public Serializable getGkey() {
        return _gkey;
    }

    @Override
    @NotNull
    public String getNameKey() {
        return _gkey.toString();
    }

    @Override
    @NotNull
    public Date getActivityReadyTime() {
        return _readyTime;
    }    // Time when the crane activity can start.


    @Override
    @NotNull
    public Date getActivityDueTime() {
        return _dueTime.before(_readyTime) ? _readyTime : _dueTime;
    }  // Time by when the QC Activity should complete.

    @Override
    public int getActivityDuration() {
        long maxDuration = getActivityDueTime().getTime() - getActivityReadyTime().getTime();
        // Clamps the stored duration to the window, in whole seconds. With a 90500 ms window, a
        // stored 120 returns 90 and a stored 60 is returned unchanged.
        return (_duration * 1000) > maxDuration ? new Double(maxDuration / 1000).intValue() : _duration;
    }  // Specifies the duration of the crane activity in seconds.

    @Override
    @Nullable
    public Serializable getCraneActivityGkey() {
        return _craneActivityGkey;
    }

    @Override
    @NotNull
    public IQcActivityCategory getActivityCategory() {
        return _activityCategory;
    }

    @Override
    public void setActivityCategory(@NotNull final IQcActivityCategory inActivityCategory) {
        _activityCategory = Preconditions.checkNotNull(inActivityCategory);
    }

    @Override
    @NotNull
    public Map<QcMoveState, QcActivityIncedenceType> getIncidenceTypes(@NotNull IQcMove inAffectedMove) {
        Map<QcMoveState, QcActivityIncedenceType> result = _affectedMovesFunction.apply(Preconditions.checkNotNull(inAffectedMove));

        // ensure that only trolleys in the flow are affected.
        for (QcMoveState state : result.keySet()) {
            // A single state outside the move's flow voids the whole map, not just that entry. For
            // a flow without PORTAL, a result keyed by MAIN and PORTAL yields an empty map.
            if (!inAffectedMove.getMoveFlow().contains(state)) {
                result = null;
            }
        }

        // Callers never get null; a rejected or empty result becomes an empty map.
        return result != null ? result : Collections.<QcMoveState, QcActivityIncedenceType>emptyMap();
    }

    //--------------------------------------------------------------
    // private

    private void readObject(ObjectInputStream inInputStream)
            throws IOException, ClassNotFoundException {

        inInputStream.defaultReadObject();
        // The transient function is not carried across serialization, so a deserialized instance
        // maps every move to an empty map.
        _affectedMovesFunction = new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
            @Override
            public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                return Collections.<QcMoveState, QcActivityIncedenceType>emptyMap();
            }
        };
    }


    //--------------------------------------------------------------
    @Override
    public String toString() {
        return "BasicQcActivity{" +
                "_gkey=" + _gkey +
                ", _readyTime=" + _readyTime +
                ", _dueTime=" + _dueTime +
                ", _duration=" + _duration +
                ", _category=" + _activityCategory +
                '}';
    }

}
