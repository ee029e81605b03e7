/*
 * Abstract persistent entity for one step of an AscMove, holding a generated key, a
 * CheJobStepStateEnum state, start and end times, and the owning move. Identity rests on the key
 * alone: getPrimaryKey, equals and hashCode all read getAscstepGkey, so two instances are equal
 * only when both carry the same non-null key.
 */
package com.talbero.control.business.asc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

public abstract class AscMoveStepHbr extends HibernatingEntity implements java.io.Serializable {


	public Serializable getPrimaryKey() {
        return getAscstepGkey();
    }


    /**
     * An instance with no key yet equals only itself, even compared with another keyless instance;
     * any AscMoveStepHbr subclass instances with equal keys compare equal.
     */
    public boolean equals(final Object arg) {
        if (this == arg) return true;
        final Object id = this.getAscstepGkey();
        if (id == null) return false;
        if(! (arg instanceof AscMoveStepHbr)) {
            return false;
        }
        AscMoveStepHbr that = (AscMoveStepHbr) arg;
        return id.equals(that.getAscstepGkey());
    }


    /**
     * The identity hash is used while the key is null, so the value changes once setAscstepGkey
     * assigns a key.
     */
    public int hashCode() {
        final Object id = this.getAscstepGkey();
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }


    private Long _ascstepGkey;

    public Long getAscstepGkey() {
        return _ascstepGkey;
    }


    public void setAscstepGkey(final Long inAscstepGkey) {
        _ascstepGkey = inAscstepGkey;
    }

    private CheJobStepStateEnum _ascstepState;
    public CheJobStepStateEnum getAscstepState() {
        return _ascstepState;
    }


    public void setAscstepState(final CheJobStepStateEnum inState) {
        _ascstepState = inState;
    }

    private Date _ascstepStartTime;



    public Date getAscstepStartTime() {
        return _ascstepStartTime;
    }


    public void setAscstepStartTime(final Date inTime) {
        _ascstepStartTime = inTime;
    }

    private Date _ascstepEndTime;

    public Date getAscstepEndTime() {
        return _ascstepEndTime;
    }


    public void setAscstepEndTime(final Date inTime) {
        _ascstepEndTime = inTime;
    }

    private AscMove _ascstepMove;


    public AscMove getAscstepMove() {
        return _ascstepMove;
    }

    public void setAscstepMove(final AscMove inMove) {
        _ascstepMove = inMove;
    }

}
