package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A type of control action, described by one value per {@link ControlActionTypeCategory}. The values
 * declared here are the ones a name may be built from.
 */
public interface IAhtControlActionType extends IIndexableObject {

    /** ACTION value: dispatch to a move. */
    String DISPATCH = "Dispatch"; //$NON-NLS-1$
    /** ACTION value: park. */
    String PARK = "Park"; //$NON-NLS-1$
    /** ACTION value: defer. */
    String DEFER = "Defer"; //$NON-NLS-1$
    /** ACTION value: keep the current move. */
    String KEEP = "Keep"; //$NON-NLS-1$
    /** ACTION value: cancel the current move. */
    String CANCEL = "Cancel"; //$NON-NLS-1$
    /** STATUS value of an idle worker. */
    String IDLE = "Idle"; //$NON-NLS-1$
    /** STATUS value of a busy worker. */
    String BUSY = "Busy"; //$NON-NLS-1$
    /** ORDER value of a single move. */
    String SINGLE = "Single"; //$NON-NLS-1$
    /** ORDER value of the first of a twin. */
    String FIRST_TWIN = "FirstTwin"; //$NON-NLS-1$
    /** ORDER value of the second of a twin. */
    String SECOND_TWIN = "SecondTwin"; //$NON-NLS-1$
    /** ORDER value of the first move of a cycle. */
    String FIRST_CYCLE = "FirstCycle"; //$NON-NLS-1$
    /** ORDER value of the second move of a cycle. */
    String SECOND_CYCLE = "SecondCycle"; //$NON-NLS-1$
    /** LOCATION value for the waterside end of a transfer zone. */
    String WATERSIDE = ZoneLocationGroupType.WATERSIDE.name(); //$NON-NLS-1$
    /** LOCATION value for the landside end of a transfer zone. */
    String LANDSIDE = ZoneLocationGroupType.LANDSIDE.name(); //$NON-NLS-1$
    /** LOCATION value for the cantilever. */
    String CANTILEVER = ZoneLocationGroupType.CANTILEVER.name(); //$NON-NLS-1$
    /** LOCATION value for a parallel buffer. */
    String PARALLEL = ZoneLocationGroupType.PARALLEL.name(); //$NON-NLS-1$
    /** The value that matches any other. */
    String ANY = ZoneLocationGroupType.UNSPECIFIED.name(); //$NON-NLS-1$
    /** TRANSFER value of an asynchronous transfer. */
    String ASYNCHRONOUS = "Asynchronous"; //$NON-NLS-1$
    /** TRANSFER value of a direct transfer. */
    String DIRECT = "Direct"; //$NON-NLS-1$
    /** ZONE value for the ASC area. */
    String ASC = "ASC"; //$NON-NLS-1$
    /** ZONE value for the quay. */
    String QUAY = "Quay"; //$NON-NLS-1$
    /** ZONE value for the rail area. */
    String RAIL = "Rail"; //$NON-NLS-1$

    /**
     * @return the value of each category for this type
     */
    Map<ControlActionTypeCategory, String> getStructuredRepresentation();

    /**
     * @return whether this type matches any of the given values
     */
    boolean isMatchingAny(@NotNull Collection<String> inActionTypes);

    /**
     * @return whether this type matches all of the given values
     */
    boolean isMatchingAll(@NotNull Collection<String> inActionTypes);

    /**
     * @return how far this type is from the other one; 0 means they agree
     */
    int getFitnessScore(@NotNull IAhtControlActionType inOtherActionType);
}
