package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The interface Agv move type.
 */
public interface IAgvInstructionType extends IIndexableObject {

    String ASC = "ASC";
    String QUAY = "Quay";
    String RAIL = "Rail";

    /**
     * Names come from ZoneLocationGroupType constants, so renaming one changes these strings and
     * every parking key built from them, e.g. PARKING_AT_QUAY is "Park" + "PARALLEL" + "Quay" =
     * "ParkPARALLELQuay".
     */
    String WATERSIDE = ZoneLocationGroupType.WATERSIDE.name();
    String LANDSIDE = ZoneLocationGroupType.LANDSIDE.name();
    String CANTILEVER = ZoneLocationGroupType.CANTILEVER.name();
    String PARALLEL = ZoneLocationGroupType.PARALLEL.name();
    /**
     * ANY takes the UNSPECIFIED constant's name, so its string is "UNSPECIFIED", not "ANY".
     */
    String ANY = ZoneLocationGroupType.UNSPECIFIED.name();

    /**
     * DBBackedAgvControlActionPredicate compares an instruction type's name key against this exact
     * literal. Change both together.
     */
    String DISPATCH = "Dispatch";
    String PARK = "Park";

    //A dispatchable container move, meaning a job exists and will be assigned for completion
    String DISPATCHABLE_CONTAINER_MOVE = DISPATCH;

    //An agv instruction to move to a location without a corresponding container move and without a job to assign for completion
    String PARKING_MOVE = PARK;

    //A parking move to the ASC area on the waterside
    String PARKING_AT_WATERSIDE_ASC = PARK + WATERSIDE + ASC;

    //A parking move to the ASC area on the landside
    String PARKING_AT_LANDSIDE_ASC = PARK + LANDSIDE + ASC;

    //A parking move to the rail area at the cantilever
    String PARKING_AT_RAIL = PARK + CANTILEVER + RAIL;

    //A parking move to the quay area in parallel
    String PARKING_AT_QUAY = PARK + PARALLEL + QUAY;

    Map<ControlActionTypeCategory, String> getStructuredRepresentation();

    /**
     * The Agv moveType associated with this move.  Currently this is simply the name key, but could be a combination
     * of information from the record that is not in the main data vector.
     *
     * @param inKeyParts The categories to compare contributing to the move type
     * @return true, if the categories requested contribute to the move type
     */
    boolean isMatchingAny(@NotNull Collection<String> inKeyParts);

    boolean isMatchingAll(@NotNull Collection<String> inKeyParts);

}
