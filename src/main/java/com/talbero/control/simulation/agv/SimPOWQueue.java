/*
 * Wraps an AhtZoneQueue for the simulation, passing through its gkey and name, and separately
 * carries the gkey of the POW the queue belongs to, which is set only through setPowGkey.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class SimPOWQueue implements Serializable
{

    public SimPOWQueue( @NotNull AhtZoneQueue inAgvZoneQueue )
    {
        _agvZoneQueue = inAgvZoneQueue;
    }

    public SimPOWQueue( @NotNull Serializable inPOWQueueGkey, @NotNull String inStrPOWQueueName )
    {
        _agvZoneQueue = new AhtZoneQueue( inPOWQueueGkey, inStrPOWQueueName );
    }

    /**
     * Leaves the zone queue null, so getGkey and getNameKey throw NullPointerException on an
     * instance built this way.
     */
    public SimPOWQueue()
    {
        _agvZoneQueue = null;
    }

    public Serializable getAgvPowGkey() {
        return _agvPowGkey;
    }

    public void setPowGkey( Serializable inGkey ) {
        _agvPowGkey = inGkey;
    }

        public Serializable getGkey()
    {
        return _agvZoneQueue.getGkey();
    }

    public String getNameKey()
    {
        return _agvZoneQueue.getNameKey();
    }

    private AhtZoneQueue  _agvZoneQueue;
    private Serializable  _agvPowGkey;
}
