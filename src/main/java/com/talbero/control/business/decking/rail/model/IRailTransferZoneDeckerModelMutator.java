package com.talbero.control.business.decking.rail.model;

/**
 * Fills the model of the rail transfer zone decker.
 */
public interface IRailTransferZoneDeckerModelMutator extends IRailTransferZoneDeckerModel {

    /** Adds a move to the model. */
    void addMoveDetails(RailTransferZoneDeckerMove inMove);

    /** Adds the details of a transfer point to the model. */
    void addTpDetails(RailTransferZoneDeckerTp inTpDetails);
}
