package com.talbero.control.business.decking.rail.model;

import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents all of the Move and TP input data needed by the Rail TZ Decker.
 */
public class RailTransferZoneDeckerModel extends BasicOptionalProperties implements IRailTransferZoneDeckerModelMutator {
    /**
     * Get the TP details.
     * WARNING: This is a Collection, not a List, so the order used here is not guaranteed to be the same as the order
     * used to call addTpDetails() to put the entries into this list.
     *
     * @return A copy of the TP details collection.
     */
    @Override
    public Collection<RailTransferZoneDeckerTp> getTpDetails() {
        // Callers get a copy, so adding to or removing from it does not change the model.
        return new ArrayList<>(_tpDetails);
    }

    /**
     * Get the details for the specified move
     *
     * @param inWiGkey Move to get the details for
     * @return The RailTransferZoneDeckerMove. null if not found
     */
    @Override
    public RailTransferZoneDeckerMove getMove(Long inWiGkey) {
        return _moveDetails.get(inWiGkey); // may return null, but just let caller handle it
    }

    //
    // Methods to allow adding stuff in
    //
    @Override
    public void addMoveDetails(RailTransferZoneDeckerMove inMove) {
        // A second move with the same WI gkey replaces the first, so the last one added wins.
        _moveDetails.put(inMove.getWiGkey(), inMove);
    }

    @Override
    public void addTpDetails(RailTransferZoneDeckerTp inTpDetails) {
        // Duplicates are not checked. Adding the same TP twice makes it appear twice in
        // getTpDetails().
        _tpDetails.add(inTpDetails);
    }

    /**
     * The TPs available to the decker
     */
    private Collection<RailTransferZoneDeckerTp> _tpDetails = new ArrayList<RailTransferZoneDeckerTp>();

    /**
     * Move details, keyed by WI gkey.
     */
    private Map<Long, RailTransferZoneDeckerMove> _moveDetails = new HashMap<Long, RailTransferZoneDeckerMove>();
}
