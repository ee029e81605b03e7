package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.RgcMoveType;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple wrapper to package rail control moves located very close in space together,
 * to assist in assignment of them to workers.
 */
public class RgcCompositeMoveData {
    /**
     * Every parallel list (moves, times, workers, train and TZ distances) gets its first entry
     * here, so index 0 always refers to the primary move in all of them.
     */
    public RgcCompositeMoveData(@NotNull final IRgcMove inMove, final int inRowIndex,
            final int inColIndex, LineString inAnchorLineString) {
        _theMoves.add(inMove);
        _estimatedMoveTimes.add(0d);
        _assignedWorker.add(null);
        _rowIndex = inRowIndex;
        _colIdx = inColIndex;
        // The move type comes from the primary move only; adding a twin later never changes it.
        _moveType = RailAlignmentUtils.determineMoveType(inMove);
        // Outbound moves take the train-side distance from the start waypoint and the
        // terminal-side distance from the end; other moves swap them, so each distance list holds
        // the same side whatever the direction.
        if(inMove.isOutboundMove()) {
            addDistanceAlongTrackOnTrainInCentimeters(
                //Location of start waypoint on train
                JTSUtils.getDistanceAlongLineString(inAnchorLineString, inMove.getStartWaypoint().getCentroid()));
            addDistanceAlongTrackInTzInCentimeters(
                //Location of end waypoint in terminal
                JTSUtils.getDistanceAlongLineString(inAnchorLineString, inMove.getEndWaypoint().getCentroid()));
        } else {
            addDistanceAlongTrackOnTrainInCentimeters(
                //Location of end waypoint on train
                JTSUtils.getDistanceAlongLineString(inAnchorLineString, inMove.getEndWaypoint().getCentroid()));
            addDistanceAlongTrackInTzInCentimeters(
                //Location of start waypoint in terminal
                JTSUtils.getDistanceAlongLineString(inAnchorLineString, inMove.getStartWaypoint().getCentroid()));
        }
    }


    /**
     * Get a list of all moves involved in this composite. First entry is
     * always the primary move. If subsequent entries are available, they
     * are part of a twin move
     *
     * @return A list of moves
     */
    @NotNull
    public List<IRgcMove> getMoves() {
        return _theMoves;
    }

    /**
     * Convenience method to get the first move. This will always be the
     * primary move
     *
     * @return The primary move of this composite
     */
    @NotNull
    public IRgcMove getFirstMove() {
        return _theMoves.get(0);
    }

    /**
     * A convenience method to get the second move. If this composite move is not a twin move,
     * this call is identical to getFirstMove. Otherwise it returns the associated twin
     *
     * @return The twin move for this composite
     */
    @NotNull
    public IRgcMove getSecondMove() {
        // Both checks are needed: a primary flagged as twin may not have its partner added yet, in
        // which case index 1 does not exist and the primary is returned instead.
        if(isTwin() && _theMoves.size() > 1) {
            return _theMoves.get(1);
        }
        return _theMoves.get(0);
    }

    /**
     * A null argument leaves any earlier list in place rather than clearing it.
     */
    void setPredecessorList(@Nullable List<RgcCompositeMoveData> inPredecessorList) {
        //TODO Should handle the case where the predecessor moves are not mapped anymore
        //rather than relying upon null
        if(inPredecessorList != null) {
            _predecessorList = inPredecessorList;
        }
    }

    /**
     * Determine if this composite move can be safely scheduled to rails. By default, ensure
     * that all predecessors have been assigned to rails, otherwise this move is not accessible
     *
     * @return true if this move is accessible
     */
    boolean isAccessible() {
        // An empty predecessor list makes this move accessible at once.
        for(RgcCompositeMoveData compositeMove : _predecessorList) {
            if(!compositeMove.hasBeenScheduled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This composite move has been scheduled and should not be rescheduled
     *
     * @return True if scheduled
     */
    public boolean hasBeenScheduled() {
        return _scheduled;
	}

    public void setScheduled(boolean inScheduled) {
        _scheduled = inScheduled;
    }

    public boolean isLoad() {
		return _moveType == RgcMoveType.LOADBOTTOM || _moveType == RgcMoveType.LOADTOP;
	}

    public boolean isDischarge() {
        return _moveType == RgcMoveType.DISCHARGEBOTTOM || _moveType == RgcMoveType.DISCHARGETOP;
	}

    /**
     * Twin status is read from the primary move alone, not from how many moves have been added.
     */
    public boolean isTwin() {
        return _theMoves.get(0).isTwinMove();
    }

    public boolean isPriority() {
        return _theMoves.get(0).isPriority();
    }

    public boolean isTctSlackMove() {
        return _isTctSlackMove;
    }

    public void setTctSlackMove(boolean inIsTctSlack) {
        _isTctSlackMove = inIsTctSlack;
    }

    public RgcMoveType getMoveType() {
		return _moveType;
	}

    /**
	 * Get the row index for this move. It is located in the provided dwell grid
	 * 
	 * @return - The row index for this move
	 */
	public int getRowIndex() {
		return _rowIndex;
	}

	/**
	 * Get the column index for this move. It is located in the provided dwell
	 * grid
	 * 
	 * @return - The column index for this move
	 */
	public int getColIdx() {
		return _colIdx;
	}


    /**
     * Add a twin move to this composite data
     *
     * @param inTwinMove The move to add
     */
    public void addTwinMove(@NotNull final IRgcMove inTwinMove, LineString inAnchorLineString) {
	    // Appends index 1 to every parallel list, matching the constructor. The getters only ever
	    // read indices 0 and 1, so a third call adds entries nothing reads.
	    _theMoves.add(inTwinMove);
        _estimatedMoveTimes.add(0d);
        _assignedWorker.add(null);
        if(inTwinMove.isOutboundMove()) {
            addDistanceAlongTrackOnTrainInCentimeters(
                //Location of start waypoint on train
                JTSUtils.getDistanceAlongLineString(inAnchorLineString, inTwinMove.getStartWaypoint().getCentroid()));
            addDistanceAlongTrackInTzInCentimeters(
                //Location of end waypoint in terminal
                JTSUtils.getDistanceAlongLineString(inAnchorLineString, inTwinMove.getEndWaypoint().getCentroid()));
        } else {
            addDistanceAlongTrackOnTrainInCentimeters(
                //Location of end waypoint on train
                JTSUtils.getDistanceAlongLineString(inAnchorLineString, inTwinMove.getEndWaypoint().getCentroid()));
            addDistanceAlongTrackInTzInCentimeters(
                //Location of start waypoint in terminal
                JTSUtils.getDistanceAlongLineString(inAnchorLineString, inTwinMove.getStartWaypoint().getCentroid()));
        }
	}

    public double getFirstEmt() {
        return _estimatedMoveTimes.get(0);
    }

    /**
     * Falls back to the primary's time when there is no partner, so callers can treat every
     * composite as having two moves.
     */
    public double getSecondEmt() {
        if(isTwin() && _theMoves.size() > 1) {
            return _estimatedMoveTimes.get(1);
        }
        return _estimatedMoveTimes.get(0);
    }

    public void setFirstEmt(double inTime, IRgcWorker inWorker) {
        _estimatedMoveTimes.set(0, inTime);
        _assignedWorker.set(0, inWorker);
    }

    /**
     * Does nothing when there is no partner, so the primary's time and worker are never
     * overwritten here.
     */
    public void setSecondEmt(double inTime, IRgcWorker inWorker) {
        if(isTwin() && _theMoves.size() > 1) {
            _estimatedMoveTimes.set(1, inTime);
            _assignedWorker.set(1, inWorker);
        }
    }

    @Nullable
    public IRgcWorker getFirstWorker() {
        return _assignedWorker.get(0);
    }

    /**
     * Unlike the other second-move getters, this returns null rather than the first value when
     * there is no partner.
     */
    @Nullable
    public IRgcWorker getSecondWorker() {
        if(isTwin() && _theMoves.size() > 1) {
            return _assignedWorker.get(1);
        }
        return null;
    }


    public void addDistanceAlongTrackOnTrainInCentimeters(double inDistanceAlongTrack) {
        _distanceAlongTrackOnTrainInCentimeters.add(inDistanceAlongTrack);
    }

    public void addDistanceAlongTrackInTzInCentimeters(double inDistanceAlongTrack) {
        _distanceAlongTrackInTzInCentimeters.add(inDistanceAlongTrack);
    }

    public double getDistanceAlongTrackFirstMoveOnTrainInCentimeters() {
        return _distanceAlongTrackOnTrainInCentimeters.get(0);
    }

    public double getDistanceAlongTrackSecondMoveOnTrainInCentimeters() {
        if(isTwin() && _theMoves.size() > 1) {
            return _distanceAlongTrackOnTrainInCentimeters.get(1);
        }
        return _distanceAlongTrackOnTrainInCentimeters.get(0);
    }

    public double getDistanceAlongTrackFirstMoveInTzInCentimeters() {
        return _distanceAlongTrackInTzInCentimeters.get(0);
    }

    public double getDistanceAlongTrackSecondMoveInTzInCentimeters() {
        if(isTwin() && _theMoves.size() > 1) {
            return _distanceAlongTrackInTzInCentimeters.get(1);
        }
        return _distanceAlongTrackInTzInCentimeters.get(0);
    }

    /**
     * Covers both train and TZ points. For a single move the second getters repeat the first, so
     * only two values count. With train 1200 and TZ 4500, furthest is 4500 and least is 1200.
     */
    public double getFurthestDistanceAlongTrack() {
        return Math.max(
                Math.max(getDistanceAlongTrackFirstMoveInTzInCentimeters(), getDistanceAlongTrackSecondMoveInTzInCentimeters()),
                Math.max(getDistanceAlongTrackFirstMoveOnTrainInCentimeters(), getDistanceAlongTrackSecondMoveOnTrainInCentimeters())
        );
    }

    public double getLeastDistanceAlongTrack() {
        return Math.min(
                Math.min(getDistanceAlongTrackFirstMoveInTzInCentimeters(), getDistanceAlongTrackSecondMoveInTzInCentimeters()),
                Math.min(getDistanceAlongTrackFirstMoveOnTrainInCentimeters(), getDistanceAlongTrackSecondMoveOnTrainInCentimeters())
        );
    }

    public int getAvailableWork() {
        return _availableWork;
    }

    public void setAvailableWork(int inWork) {
        _availableWork = inWork;
    }

    public int getInitialWork() {
        return _initialWork;
    }

    public void setInitialWork(int inWork) {
        _initialWork = inWork;
    }

    public boolean isActive() {
        return _isActive;
    }

    public void setIsActive(boolean inIsActive) {
        _isActive = inIsActive;
    }

    /**
     * All three must hold. A move with no work left is not schedulable even if the scheduled flag
     * was cleared through setScheduled.
     */
    public boolean isSchedulable() {
        return !_scheduled && _isActive && _availableWork > 0;
    }

    /**
     * Only the type check looks at the argument; the twin, scheduled and work checks apply to this
     * move. Twins never qualify as dual cycle partners.
     */
    public boolean isDualCycleMoveForMove(@NotNull final RgcCompositeMoveData inCompositeMove) {
        //Do an initial cycle check
        boolean isDualCycle = (inCompositeMove.isDischarge() && isLoad()) ||
            (inCompositeMove.isLoad() && isDischarge());

        return isDualCycle && !isTwin() && !_scheduled && _availableWork > 0;
    }

    /**
     * The work counters start at 0, so isSchedulable stays false and resetMoveStatus restores 0
     * until this runs. A twin flagged but without its partner gets 1, not 2.
     */
    public void initializeStatus() {
        //Twin moves carry two units of work, single moves one
        int work = isTwin() && _theMoves.size() > 1 ? 2 : 1;
        _initialWork = work;
        _availableWork = work;
        _scheduled = false;
        _isActive = true;
        _isTctSlackMove = false;
    }

    public void markMoveAsScheduled() {
        //If we schedule this move, reflect this in its status
        _scheduled = true;
        // Zeroing the work keeps this move out of isSchedulable and dual cycle pairing even if the
        // flag is changed later.
        _availableWork = 0;
    }

    /**
     * Restores the work recorded by initializeStatus. The TCT slack flag is kept unless asked, so
     * a reset can leave compensation moves marked.
     */
    public void resetMoveStatus(boolean inClearTctStatus) {
        _scheduled = false;
        _availableWork = _initialWork;
        if(inClearTctStatus) {
            _isTctSlackMove = false;
        }
    }

    @Override
    public String toString() {
        return "Move " + getFirstMove().getNameKey() + " Type: " + getMoveType().name() +
            " row: " + getRowIndex() + " col: " + getColIdx();
    }

    private List<IRgcMove> _theMoves = new ArrayList<IRgcMove>();
    private List<Double> _estimatedMoveTimes = new ArrayList<Double>();
    private List<IRgcWorker> _assignedWorker = new ArrayList<IRgcWorker>();
    //List of all moves that should be executed *before* this move. They are stored as composite moves
    private List<RgcCompositeMoveData> _predecessorList = new ArrayList<RgcCompositeMoveData>();
    //Flag for whether this move has been scheduled
    private boolean _scheduled;
    //Holds the move type of this composite move
    private RgcMoveType _moveType;
    //Identifies the row against the grid
    private int _rowIndex;
    //Identifies the col against the grid
    private int _colIdx;
    //All move distances are measured from the manual anchor (head of the train in our use case)
    //In the case of twin moves, holds distance along the touch and go waypoints
    private List<Double> _distanceAlongTrackOnTrainInCentimeters = new ArrayList<Double>();
    //Holds distance along the track for discharges(towards the TZ). For twins this will have
    //a value for both entries, one for the touch and one for the go
    private List<Double> _distanceAlongTrackInTzInCentimeters = new ArrayList<Double>();
    //Is this a tct assignment move created as compensation for a safety check stop
    private boolean _isTctSlackMove;
    //A stateful variable to indicate how much work is left for this move, 0 is no work, 1 is half done, 2 is fully
    //available for scheduling.
    private int _availableWork;
    //Retains how much work we initially assigned to this move to determine if it is a twin move to reset it
    private int _initialWork;
    //Determines if this move is still being considered for scheduling
    private boolean _isActive;
}
