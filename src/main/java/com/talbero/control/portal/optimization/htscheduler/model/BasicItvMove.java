package com.talbero.control.portal.optimization.htscheduler.model;

import com.google.common.base.Preconditions;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A Basic POJO representing an ITV Move.
 * Only the snapshot time can be changed after creation.
 */
public class BasicItvMove implements IItvMove {

    /**
     * Returns a new BasicItvMove if all arguments pass validity checks; otherwise returns null
     * @param inItvMoveGkey The gkey of the ITV move
     * @param inWiGkey The Gkey of the associated WorkInstruction object
     * @param inMoveStatus The move's current status enum
     * @param inSnapshotTime The snapshot time for this object
     * @param inStartTime The move's start time
     * @param inCheGkey The gkey of the che associated with the move
     * @return Returns a new BasicItvMove or null
     */
    public static BasicItvMove create(@NotNull Long inItvMoveGkey, @NotNull Long inWiGkey, @NotNull ControlItvMoveStatusEnum inMoveStatus,
                              @NotNull Date inSnapshotTime, @NotNull Date inStartTime,  @NotNull Long inCheGkey) {
        // The checks run in argument order, so only the first null argument is named in the log. A
        // null argument is turned into a null return instead of an exception.
        try {
            Preconditions.checkArgument(inItvMoveGkey != null, "Cannot create BasicItvMove; null Itv Move Gkey");
            Preconditions.checkArgument(inWiGkey != null, "Cannot create BasicItvMove; null WI Gkey");
            Preconditions.checkArgument(inMoveStatus != null, "Cannot create BasicItvMove; null Move Status");
            Preconditions.checkArgument(inSnapshotTime != null, "Cannot create BasicItvMove; null Snapshot Time");
            Preconditions.checkArgument(inStartTime != null, "Cannot create BasicItvMove; null Start Time");
            Preconditions.checkArgument(inCheGkey != null, "Cannot create BasicItvMove; null Che Gkey");
        }
        catch (IllegalArgumentException e) {
            // The warning carries the check's message, which names the missing field. Callers must
            // test the result for null.
            LOGGER.warn("Failed to create BasicItvMove: ", e);
            return null;
        }
        // This is reached only when all six arguments are non-null.
        return new BasicItvMove(inItvMoveGkey, inWiGkey, inMoveStatus, inSnapshotTime, inStartTime, inCheGkey);
    }

    /**
     * The constructor is private, so create is the only way in. The constructor itself does no
     * null checks.
     */
    private BasicItvMove(@NotNull Long inItvMoveGkey, @NotNull Long inWiGkey, @NotNull ControlItvMoveStatusEnum inMoveStatus,
            @NotNull Date inSnapshotTime, @NotNull Date inStartTime,  @NotNull Long inCheGkey) {
        _itvMoveGkey = inItvMoveGkey;
        _wiGkey = inWiGkey;
        _moveStatus = inMoveStatus;
        _snapshotTime = inSnapshotTime;
        _startTime = inStartTime;
        _cheGkey = inCheGkey;
    }

    /**
     *  Gkey of this itvMove
     */
    @Override
    public Long getItvMoveGkey() {return _itvMoveGkey;}

    /**
     * Gkey of this itvMove's associated WorkInstruction object
     */
    @Override
    public Long getWiGkey() {return _wiGkey;}

    /**
     * The status associated with this itvMove
     */
    @Override
    public ControlItvMoveStatusEnum getMoveStatus() {return _moveStatus;}

    /**
     * The snapshot time associated with this itvMove
     */
    @Override
    public Date getSnapshotTime() {return _snapshotTime;}

    /**
     * The start time of this itvMove
     */
    @Override
    public Date getStartTime() {return _startTime;}

    /**
     * The che gkey associated with this Itv Move object
     */
    @Override
    public Long getCheGkey() {return _cheGkey;}

    /**
     * Resets the snapshot time of this object
     * @param inSnapshotTime The time to set this object's snapshot time
     */
    @Override
    public void setSnapshotTime(@NotNull Date inSnapshotTime) {
        // The snapshot time is the only field that changes after construction. The other five are
        // set once in the constructor.
        _snapshotTime = inSnapshotTime;
    }

    /**
     * These fields are not final, but nothing in this class reassigns any of them except
     * _snapshotTime.
     */
    private Long _itvMoveGkey;
    private Long _wiGkey;
    private ControlItvMoveStatusEnum _moveStatus;
    private Date _snapshotTime;
    private Date _startTime;
    private Long _cheGkey;
    private static final Logger LOGGER = Logger.getLogger(BasicItvMove.class);
}
