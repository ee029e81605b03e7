/*
 * Wraps a single non-null Date as an IEvent, so a bare point in time can be passed wherever events
 * are expected. Only getEventTimestamp and toString use the stored date. Most other accessors
 * return null, and isEventTwinMove returns false. getEventGkey, getEventChe and the three tandem
 * methods throw UnsupportedOperationException, so callers must not ask this object for identity,
 * CHE or tandem data.
 */
package com.talbero.control.timelines.events;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.story.Note;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A minimal {@link IEvent} implementation that only contains a timestamp.
 */
public class DateOnlyEvent implements IEvent{

    public DateOnlyEvent(Date inDate) {
        // Guava's checkNotNull throws NullPointerException on a null date, so getEventTimestamp
        // and toString never have to deal with null.
        _date = Preconditions.checkNotNull(inDate);
    }

    @NotNull
    @Override
    public Long getEventGkey() {
        // A date-only event has no key, so any caller that needs one gets
        // UnsupportedOperationException rather than a null value.
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public Date getEventTimestamp() {
        return _date;
    }

    @Override
    public String getEventChe() {
        // Unlike the other string accessors this throws instead of returning null, so passing this
        // event to code that reads the CHE, such as EcEventReconciler's compound key, throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getEventUnitId() {
        return null;
    }

    @Override
    public Date getEventWiEmt() {
        return null;
    }

    @Override
    public String getEventOperationalPosId() {
        return null;
    }

    @Override
    public LocTypeEnum getEventLocType() {
        return null;
    }

    @Override
    public Long getEventType() {
        return null;
    }

    @Override
    public Long getEceventSubType() {
        return null;
    }

    @Override
    public String getEventCode() {
        return null;
    }

    @Override
    public String getEventWorkQueue() {
        return null;
    }

    @Override
    public String getEventMoveKind() {
        return null;
    }

    @Override
    public boolean isEventTwinMove() {
        return false;
    }

    @Override
    public Long getEventWaGkey() {
        return null;
    }

    @Override
    public String getEventUnitReference() {
        return null;
    }

    @Override
    public String getEventTransactionId() {
        return null;
    }

    @Override
    public String getEventLocId() {
        return null;
    }

    @Override
    public String getEventLocSlot() {
        return null;
    }

    @Override
    public Note getNote() {
        return null;
    }

    @Override
    public Date getResolutionTime() {
        return null;
    }

    @Override
    public String getChePoolName() {
        return null;
    }

    @Override
    public WaMovePurposeEnum getWaMovePurpose() {
        return null;
    }

    @Override
    public String getEventOperatorName() {
        return null;
    }

    @Override
    public Long getEventFromCheIdName() {
        return null;
    }

    @Override
    public String toString(){
        // Prints only the wrapped date in Date's default format.
        return _date.toString();
    }

    @Override
    public Long getStartDistance() {
        return null;
    }

    @Override
    public Long getTravelDistance() {
        return null;
    }

    @Override
    public void setTandem(IEvent inTandem) {
        // Tandem pairing is not supported: setTandem, getEventIsTandemMove and getTandemPairEvent
        // all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getEventIsTandemMove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IEvent getTandemPairEvent() {
        throw new UnsupportedOperationException();
    }

    private final Date _date;
}
