package com.talbero.control.business.decking.rail.model;

import java.util.Collection;

/**
 * Model of the rail transfer zone decker: the moves to deck and the transfer points they may go to.
 */
public interface IRailTransferZoneDeckerModel {

    /** @return the details of the transfer points */
    Collection<RailTransferZoneDeckerTp> getTpDetails();

    /**
     * @param inWiGkey the gkey of the work instruction of the move
     * @return the move, or null if the model holds none for it
     */
    RailTransferZoneDeckerMove getMove(Long inWiGkey);
}
