/*
 * Represents a transfer-zone block in the simulation by extending the simulated ASC block. It
 * reports the transfer-zone association of its stack block and carries a graph vertex that stays
 * null until setVertex is called.
 */
package com.talbero.control.simulation.asc;

import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;

/**
 * Holds TZ specific things
 */
public class SimTransferZone extends SimAscBlock {

    private SimVertex _vertex;

    public SimTransferZone(Serializable inBlockGkey, IAscBlock inAscBlock) {
        super(inBlockGkey, inAscBlock);
    }

    public TZBlockAssociationEnum getTransferZoneType() {
        return getStackBlock().getTzAssociation();
    }

    public void setVertex(SimVertex inVertex) {
        _vertex = inVertex;
    }

    public SimVertex getVertex() {
        return _vertex;
    }
}
