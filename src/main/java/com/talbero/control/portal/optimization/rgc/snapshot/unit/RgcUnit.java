/*
 * Holds the mutable state of one unit, keyed by a non-null Long gkey: its id, length enum, length
 * and height in millimeters, last known waypoint and a transfer-zone flag. Readers use the
 * IRgcUnit getters and writers use getMutator, which returns the same object, so a change made
 * through the mutator is seen at once by every holder of the unit. The gkey is fixed at
 * construction; the other object fields stay null and the flag stays false until their setters
 * run.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.unit;

import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of IRgcUnit (mutable by design)
 *
 */
public class RgcUnit extends AbstractIndexableObjectWithProperties implements IRgcUnitMutator {


    /**
     * Only the gkey is required at construction. A null key is rejected with a
     * NullPointerException, so the final key is always set.
     */
    public RgcUnit(@NotNull Long inUfvKey) {
        if (inUfvKey == null){ throw new NullPointerException();}

        _ufvGkey = inUfvKey;
    }




    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Serializable getGkey(){

        // Returns the same Long as getUfvGkey, so the unit's index key and its UFV gkey never
        // differ.
        return _ufvGkey;
    }


    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Long getUfvGkey(){

           return _ufvGkey;
    }

    @NotNull
    @Override
    public String getNameKey(){

        // Uses the unit id as the name key, so it is null until setUnitId is called and follows
        // every later call to setUnitId.
        return _unitId;
    }


    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getUnitId() {

        return _unitId;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public EquipBasicLengthEnum getUnitLengthEnum() {
        return _basicLengthEnum;
    }


    /**
     *  {@inheritDoc}
     */
    @Override
    public Long getUnitLengthInMillimeters() {
        return _unitLength;
    }



    /**
     *  {@inheritDoc}
     */
    @Override
    public Long getUnitHeightInMillimeters() {
        return _unitHeight;
    }


    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public IRgcWaypoint getLastKnownWaypoint() {

        // Returns null until setLastKnownWaypoint has run, because the constructor leaves this
        // field unset.
        return _lastKnownWaypoint;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastKnownWaypoint(@NotNull IRgcWaypoint inWaypoint) {

        // Null waypoints are rejected, so once a waypoint is set the field cannot go back to null.
        if (inWaypoint == null) {throw new NullPointerException();}

        _lastKnownWaypoint = inWaypoint;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void setUnitId(String inUnitId) {
        _unitId = inUnitId;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setUnitLengthEnum(EquipBasicLengthEnum inLengthEnum) {
        _basicLengthEnum = inLengthEnum;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setUnitLengthInMillimeters(Long inLength) {
        _unitLength = inLength;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setUnitHeightInMillimeters(Long inHeight) {
        _unitHeight = inHeight;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUnitInTransferZone() {
        return _unitInTransferZone;
    }


    /**
     * set unit in transfer zone
     */
    @Override
    public void setUnitInTransferZone() {
        // The flag can only be raised; no method shown here clears it once it is set.
        _unitInTransferZone = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRgcUnitMutator getMutator(){

        // Returns this same object, so edits made through the mutator change the unit that every
        // reader sees.
        return this;
    }



    @Override
    public String toString() {
        // Shows only the id, gkey and waypoint; the length, height, length enum and transfer flag
        // are left out.
        return "RgcUnit {" +
                "_unitID='" + _unitId + '\'' +
                ", _ufvGkey=" + _ufvGkey +
                ", _lastKnownWaypoint=" + _lastKnownWaypoint +
                '}';
    }


    //property

    /**
     * The gkey of the unit (gkey of corresponding UFV)
     */
    protected final Long _ufvGkey;

    /**
     * The logical unit id
     */
    protected String _unitId;

    /**
     * The last known waypoint for the unit
     */
    protected IRgcWaypoint _lastKnownWaypoint;

    /**
     * Basic length enum
     */
    protected EquipBasicLengthEnum _basicLengthEnum;

    /**
     * Unit length in millimeters
     */
    protected Long _unitLength;

    /**
     * Unit height in millimeters
     */
    protected Long _unitHeight;

    /**
     * unit in transfer zone
     */
    protected Boolean _unitInTransferZone = false;
}
