/*
 * Simulated rail identified by the id passed to its positionable base, holding lists of assigned
 * SimPOW and SimRailCar objects that start empty.
 */
package com.talbero.control.simulation.automation.model;

import java.util.ArrayList;
import java.util.List;

public class SimRail extends SimPositionable {

    public SimRail(String inRailId) {
        super(inRailId);
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this rail's assignments.
     */
    public List<SimPOW> getAssignedPows() {
        return this._assignedPows;
    }

    public void assignRailcar(SimRailCar inRailCar) {
        this._assignedRailcars.add(inRailCar);
    }

    private List<SimPOW> _assignedPows = new ArrayList<>();
    private List<SimRailCar> _assignedRailcars = new ArrayList<>();

}
