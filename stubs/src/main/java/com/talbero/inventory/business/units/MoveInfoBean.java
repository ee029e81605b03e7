package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.inventory.business.moves.MoveEvent;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

/** Stand-in for the host platform's details of a unit move (kind, time, restow reason): values kept as set. */
public class MoveInfoBean {

    private final WiMoveKindEnum _moveKind;
    private final Date _moveTime;
    private String _restowReason;

    private MoveInfoBean(final WiMoveKindEnum inMoveKind, final Date inMoveTime) {
        _moveKind = inMoveKind;
        _moveTime = inMoveTime;
    }

    /** @return the details of a move of the kind at the time */
    public static MoveInfoBean createDefaultMoveInfoBean(final WiMoveKindEnum inMoveKind, final Date inMoveTime) {
        return new MoveInfoBean(inMoveKind, inMoveTime);
    }

    /** @return the details of the move that the event records */
    public static MoveInfoBean extractMoveInfoFromMoveEvent(final MoveEvent inEvent) {
        MoveInfoBean info = new MoveInfoBean(inEvent.getMveMoveKind(), inEvent.getEventTime());
        info.setRestowReason(inEvent.getMveRestowReason());
        return info;
    }

    /** @return the move kind */
    public WiMoveKindEnum getMoveKind() {
        return _moveKind;
    }

    /** @return the move time */
    public Date getMoveTime() {
        return _moveTime;
    }

    /** @return the restow reason */
    @Nullable
    public String getRestowReason() {
        return _restowReason;
    }

    /** Sets the restow reason. */
    public void setRestowReason(@Nullable final String inRestowReason) {
        _restowReason = inRestowReason;
    }
}
