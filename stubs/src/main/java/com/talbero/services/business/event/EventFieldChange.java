package com.talbero.services.business.event;

import java.io.Serializable;

/** Stand-in for the host platform's field change recorded with a service event: only what this module calls. */
public class EventFieldChange extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _evntfcGkey;
    private Event _evntfcEvent;
    private String _evntfcMetafieldId;
    private String _evntfcPrevVal;
    private String _evntfcNewVal;

    /** Creates an empty field change. */
    public EventFieldChange() {
    }

    @Override
    public Serializable getPrimaryKey() {
        return _evntfcGkey;
    }

    /** @return the key of this field change */
    public Long getEvntfcGkey() {
        return _evntfcGkey;
    }

    /** Sets the key of this field change. */
    public void setEvntfcGkey(final Long inEvntfcGkey) {
        _evntfcGkey = inEvntfcGkey;
    }

    /** @return the event this change belongs to */
    public Event getEvntfcEvent() {
        return _evntfcEvent;
    }

    /** Sets the event this change belongs to. */
    public void setEvntfcEvent(final Event inEvntfcEvent) {
        _evntfcEvent = inEvntfcEvent;
    }

    /** @return the id of the changed field */
    public String getEvntfcMetafieldId() {
        return _evntfcMetafieldId;
    }

    /** Sets the id of the changed field. */
    public void setEvntfcMetafieldId(final String inEvntfcMetafieldId) {
        _evntfcMetafieldId = inEvntfcMetafieldId;
    }

    /** @return the value before the change */
    public String getEvntfcPrevVal() {
        return _evntfcPrevVal;
    }

    /** Sets the value before the change. */
    public void setEvntfcPrevVal(final String inEvntfcPrevVal) {
        _evntfcPrevVal = inEvntfcPrevVal;
    }

    /** @return the value after the change */
    public String getEvntfcNewVal() {
        return _evntfcNewVal;
    }

    /** Sets the value after the change. */
    public void setEvntfcNewVal(final String inEvntfcNewVal) {
        _evntfcNewVal = inEvntfcNewVal;
    }

    /** @return the id of the changed field */
    public String getMetafieldId() {
        return _evntfcMetafieldId;
    }

    /** @return the value before the change */
    public String getPrevVal() {
        return _evntfcPrevVal;
    }

    /** @return the value after the change */
    public String getNewVal() {
        return _evntfcNewVal;
    }
}
