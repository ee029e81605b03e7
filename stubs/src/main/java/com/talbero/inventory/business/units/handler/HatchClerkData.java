package com.talbero.inventory.business.units.handler;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.inventory.business.moves.WorkInstruction;

/** Stand-in for the host platform's hatch-clerk data of a discharge message: values kept as set. */
public class HatchClerkData {

    private WorkInstruction _eventWorkInstruction;
    private Che _eventCrane;
    private Che _eventTruck;
    private boolean _eventReplan;
    private String _eventContainerDoorDirection;

    /** Creates empty data. */
    public HatchClerkData() {
    }

    /** @return the work instruction of the event */
    public WorkInstruction getEventWorkInstruction() {
        return _eventWorkInstruction;
    }

    /** @return the crane of the event */
    public Che getEventCrane() {
        return _eventCrane;
    }

    /** @return the truck of the event */
    public Che getEventTruck() {
        return _eventTruck;
    }

    /** @return whether the move is to be planned again */
    public boolean isEventReplan() {
        return _eventReplan;
    }

    /** Sets the door direction of the container. */
    public void setEventContainerDoorDirection(final String inDoorDirection) {
        _eventContainerDoorDirection = inDoorDirection;
    }
}
