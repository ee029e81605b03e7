/*
 * Models a synthetic event that carries only a note, a unit id, a yard gkey and a resolution time.
 * ServiceEventResolutionHandler fills its package-private fields directly, and every move-related
 * getter answers null or false. Its event code is always "SERV", and it never takes part in a
 * tandem pair.
 */
package com.talbero.control.timelines.events;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.story.Note;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class ServiceEvent implements IEvent {

    /**
     * Package-private so the resolution handler in this package can set them without setters; the
     * gkey is copied from the source event, so a service event and its source share one gkey.
     */
    Long _gkey;
    Date _timestamp;

    String _srvEventType;

    String _unitId;
    String _message;

    Note _note;
    Date _resolutionTime;
    Long _yardGkey;

    @NotNull
    @Override
    public Long getEventGkey() {
        return _gkey;
    }

    @NotNull
    @Override
    public Date getEventTimestamp() {
        return _timestamp;
    }

    @Override
    public String getEventChe() {
        return null;
    }

    @Override
    public String getEventUnitId() {
        return _unitId;
    }

    @Override
    public Long getEventYardGkey() {
        return _yardGkey;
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

    /**
     * A null type keeps service events out of EventTandemDetector's candidate filters, which test
     * for a non-null type before comparing it to 42 or 43.
     */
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
        return "SERV";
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

    /**
     * With a null transaction id, work queue and che, the tandem detector's grouping key
     * concatenates to "nullnullnull", so all service events fall into one group, which the null
     * type then filters out entirely.
     */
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
        return _note;
    }

    @Override
    public Date getResolutionTime() {
        return _resolutionTime;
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
    public Long getStartDistance() {
        return null;
    }

    @Override
    public Long getTravelDistance() {
        return null;
    }

    @Override
    public String toString() {
        return "ServiceEvent[" +
                "_gkey=" + _gkey +
                ", _timestamp=" + _timestamp +
                ", _unitId=" + _unitId +
                ", _note=" + _note +
                ']';
    }

    @Override
    public boolean getEventIsTandemMove() {
        return Boolean.FALSE;
    }

    @Override
    public IEvent getTandemPairEvent() {
        return null;
    }

    /**
     * Empty, so a tandem partner is never recorded and getTandemPairEvent keeps returning null.
     */
    @Override
    public void setTandem(IEvent inTandem) {

    }
}
