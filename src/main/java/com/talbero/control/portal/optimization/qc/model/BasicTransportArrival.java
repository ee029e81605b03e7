/*
 * Carries the identity, arrival state, arrival date and an optional work-assignment key of one
 * transport arriving at the crane. Identity is the gkey, a random UUID unless one is passed in,
 * and the name key is its string form. Cloning copies the object through
 * AscSchedulerUtils.copySerializableObject and then gives the copy a new gkey, so a clone never
 * shares its identity with the source.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.google.common.base.Preconditions;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicTransportArrival extends AbstractIndexableObject implements ITransportArrival, Cloneable {

    private Serializable _gkey;

    private ArrivalState _arrivalState;

    private Date _arrivalDate;

    private Long _waGkey;

    /**
     * Counts clones made from this instance, so each clone gets its own suffix.
     */
    private final AtomicInteger _idCounter = new AtomicInteger(0);

    /**
     * Without an explicit key a random UUID serves as gkey.
     */
    public BasicTransportArrival() {
        this(UUID.randomUUID());
    }

    public BasicTransportArrival(Date inArrivalDate, ArrivalState inArrivalState) {
        this();
        setArrivalTime(inArrivalDate);
        setArrivalState(inArrivalState);
    }

    /**
     * A clone's gkey is the source key plus ".clone" and the counter value, e.g. a source key k
     * cloned twice gives k.clone1 and then k.clone2.
     */
    @Override
    public BasicTransportArrival clone() {
        BasicTransportArrival clone = AscSchedulerUtils.copySerializableObject(this);
        clone._gkey =  _gkey.toString() + ".clone" + _idCounter.incrementAndGet();
        return clone;
    }


    /**
     * A null key fails the Guava checkNotNull at once instead of later in getNameKey or clone,
     * which both call toString on it.
     */
    public BasicTransportArrival(Serializable inGkey) {
        _gkey = Preconditions.checkNotNull(inGkey);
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
    public Date getArrivalTime() {
        return _arrivalDate;
    }

    @Override
    @NotNull
    public ArrivalState getArrivalState()
    {
        return _arrivalState;
    }

    @Override
    public void setArrivalTime(@Nullable Date inDate) {
        _arrivalDate = inDate;
    }

    @Override
    public void setArrivalState(@NotNull ArrivalState inArrivalState)
    {
        _arrivalState = inArrivalState;
    }

    @Override
    @Nullable
    public Long getArrivalWaGkey() {
        return _waGkey;
    }

    @Override
    public void setArrivalWaGkey(Long inWaGkey) {
        _waGkey = inWaGkey;
    }

    @Override
    public String toString() {
        return "BasicTransportArrival{" +
                "_gkey=" + _gkey +
                ", _arrivalState=" + _arrivalState +
                ", _arrivalDate=" + _arrivalDate +
                '}';
    }
}
