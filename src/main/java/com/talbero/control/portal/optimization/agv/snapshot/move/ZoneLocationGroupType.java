package com.talbero.control.portal.optimization.agv.snapshot.move;

/**
 * Where in a transfer zone a transfer takes place; one constant per registered value of the LOCATION
 * category of {@link ControlActionTypeCategory}, named in upper case, and UNSPECIFIED where none applies.
 */
public enum ZoneLocationGroupType {
    /** The waterside end of the zone. */
    WATERSIDE,
    /** The landside end of the zone. */
    LANDSIDE,
    /** Under the cantilever. */
    CANTILEVER,
    /** A parallel buffer. */
    PARALLEL,
    /** No transfer location type applies. */
    UNSPECIFIED
}
