package com.talbero.inventory.business.bento;

import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's decking-position request of reservationless decking; the decking needs the host platform. */
public class N4PosBentoReq {

    /** Not available: the decking positions come from the host's expert decker. */
    public Map<String, String> getRdsDeckingPositions(final List<RdsUnit> inUnits) {
        // Always throws here, whereas the host platform's request computes the decking positions.
        throw new UnsupportedOperationException("decking positions need the host's expert decker");
    }
}
