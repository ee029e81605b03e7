package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A type of instruction given to a horizontal transport worker, described by one value per
 * {@link ControlActionTypeCategory}. The values declared here are the ones a name may be built from.
 */
public interface IAhtInstructionType extends IIndexableObject {

    /** ZONE value for the ASC area. */
    String ASC = "ASC";
    /** ZONE value for the quay. */
    String QUAY = "Quay";
    /** ZONE value for the rail area. */
    String RAIL = "Rail";

    /** LOCATION value for the waterside end of a transfer zone. */
    String WATERSIDE = ZoneLocationGroupType.WATERSIDE.name();
    /** LOCATION value for the landside end of a transfer zone. */
    String LANDSIDE = ZoneLocationGroupType.LANDSIDE.name();
    /** LOCATION value for the cantilever. */
    String CANTILEVER = ZoneLocationGroupType.CANTILEVER.name();
    /** LOCATION value for a parallel buffer. */
    String PARALLEL = ZoneLocationGroupType.PARALLEL.name();
    /** LOCATION value that matches any location. */
    String ANY = ZoneLocationGroupType.UNSPECIFIED.name();

    /** ACTION value of a dispatchable container move. */
    String DISPATCH = "Dispatch";
    /** ACTION value of a parking move. */
    String PARK = "Park";

    /** A parking move to the ASC area on the waterside. */
    String PARKING_AT_WATERSIDE_ASC = PARK + WATERSIDE + ASC;

    /** A parking move to the ASC area on the landside. */
    String PARKING_AT_LANDSIDE_ASC = PARK + LANDSIDE + ASC;

    /** A parking move to the waterside of a quay transfer zone. */
    String PARKING_NEAR_QUAY = PARK + WATERSIDE + QUAY;

    /**
     * @return the value of each category for this type
     */
    Map<ControlActionTypeCategory, String> getStructuredRepresentation();

    /**
     * @return whether this type holds any of the given values
     */
    boolean isMatchingAny(@NotNull Collection<String> inKeyParts);

    /**
     * @return whether this type holds all of the given values
     */
    boolean isMatchingAll(@NotNull Collection<String> inKeyParts);
}
