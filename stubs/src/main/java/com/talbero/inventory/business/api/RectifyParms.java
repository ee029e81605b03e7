/*
 * Holds rectify settings in private fields set through setters. Only the event note, message
 * collector, position, slot and transit state can be read back, so the erase-history flag, event
 * to record, both carrier visits and the visit state are write-only here.
 */
package com.talbero.inventory.business.api;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;

/** Stand-in for the host platform's parameters of a unit rectify: values kept as set. */
public class RectifyParms {

    private Boolean _eraseHistory;
    private String _eventNote;
    private EventEnum _eventToRecord;
    private CarrierVisit _ibCv;
    private MessageCollector _messageCollector;
    private CarrierVisit _obCv;
    private LocPosition _position;
    private String _slot;
    private UfvTransitStateEnum _ufvTransitState;
    private UnitVisitStateEnum _unitVisitState;

    /** Sets the erase history. */
    public void setEraseHistory(final Boolean inEraseHistory) {
        _eraseHistory = inEraseHistory;
    }

    /** @return the event note */
    public String getEventNote() {
        return _eventNote;
    }

    /** Sets the event note. */
    public void setEventNote(final String inEventNote) {
        _eventNote = inEventNote;
    }

    /** Sets the event to record. */
    public void setEventToRecord(final EventEnum inEventToRecord) {
        _eventToRecord = inEventToRecord;
    }

    /** Sets the ib cv. */
    public void setIbCv(final CarrierVisit inIbCv) {
        _ibCv = inIbCv;
    }

    /** @return the message collector */
    public MessageCollector getMessageCollector() {
        return _messageCollector;
    }

    /** Sets the message collector. */
    public void setMessageCollector(final MessageCollector inMessageCollector) {
        _messageCollector = inMessageCollector;
    }

    /** Sets the ob cv. */
    public void setObCv(final CarrierVisit inObCv) {
        _obCv = inObCv;
    }

    /** @return the position */
    public LocPosition getPosition() {
        return _position;
    }

    /** Sets the position. */
    public void setPosition(final LocPosition inPosition) {
        _position = inPosition;
    }

    /** @return the slot */
    public String getSlot() {
        return _slot;
    }

    /** Sets the slot. */
    public void setSlot(final String inSlot) {
        _slot = inSlot;
    }

    /** @return the ufv transit state */
    public UfvTransitStateEnum getUfvTransitState() {
        return _ufvTransitState;
    }

    /** Sets the ufv transit state. */
    public void setUfvTransitState(final UfvTransitStateEnum inUfvTransitState) {
        _ufvTransitState = inUfvTransitState;
    }

    /** Sets the unit visit state. */
    public void setUnitVisitState(final UnitVisitStateEnum inUnitVisitState) {
        _unitVisitState = inUnitVisitState;
    }
}
