/*
 * Records which occupant holds each slot of a vessel, addressed by 1-based bay, stack and tier.
 * Every dimension gets one extra array slot so positions index directly, and every slot starts as
 * SimParams.NOT_OCCUPIED. Reads and writes outside the valid ranges never touch the array: writes
 * are dropped and reads report NOT_OCCUPIED.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.simulation.asc.SimParams;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class SimVessel {
    public SimVessel(@NotNull Serializable inVesselGkey, @NotNull String inVesselId, int inNumberOfBays, int inNumberOfStacks, int inMaxTier) {
        _numberOfBays = inNumberOfBays;
        _numberOfStacks = inNumberOfStacks;
        _maxTier = inMaxTier;
        _vesselGkey = inVesselGkey;
        // With 10 bays the first dimension has 11 slots, 0..10. Index 0 of each dimension is
        // allocated but cannot be reached through setOccupantAt or getOccupantAt.
        _occupants = new Serializable[inNumberOfBays + 1][inNumberOfStacks + 1][inMaxTier + 1];
        _vesselId = inVesselId;
        setAllPositionsNotOccupied();
    }

    /**
     * Fills every slot, including the unreachable index-0 ones, so no cell is ever null. It can be
     * called again later to clear the whole vessel.
     */
    public void setAllPositionsNotOccupied() {
        // initialize to not occupied
        for (int i=0; i<=_numberOfBays; i++) {
            for (int j=0; j<=_numberOfStacks; j++) {
                for (int k=0; k<=_maxTier; k++) {
                    _occupants[i][j][k] = SimParams.NOT_OCCUPIED;
                }
            }
        }
    }

    public void setOccupantAt(int inBay, int inStack, int inTier, Serializable inOccupantId) {
        // A write with any coordinate at 0, negative or above its maximum is silently ignored.
        if ( (inBay > 0  && inBay <= _numberOfBays) && (inStack > 0 && inStack <= _numberOfStacks) && (inTier > 0 && inTier <= _maxTier)) {
            _occupants[inBay][inStack][inTier] = inOccupantId;
        }
    }

    public Serializable getOccupantAt(int inBay, int inStack, int inTier) {
        if ( (inBay > 0  && inBay <= _numberOfBays) && (inStack > 0 && inStack <= _numberOfStacks) && (inTier > 0 && inTier <= _maxTier)) {
            return _occupants[inBay][inStack][inTier];
        } else {
            // An out-of-range read looks the same to a caller as an empty slot.
            return SimParams.NOT_OCCUPIED;
        }
    }

    public int getNumberOfBays() {
        return _numberOfBays;
    }

    public int getNumberOfStacks() {
        return _numberOfStacks;
    }

    public int getMaxTier() {
        return _maxTier;
    }

    public String getVesselId() {
        return _vesselId;
    }

    /**
     * Package-private and without a getter, so only classes in this package read it.
     */
    Serializable _vesselGkey;
    private Serializable[][][] _occupants;
    private int _maxTier;
    private int _numberOfStacks;
    private int _numberOfBays;
    private String _vesselId;


}
