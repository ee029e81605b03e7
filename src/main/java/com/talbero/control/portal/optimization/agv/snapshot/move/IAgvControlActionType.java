package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This is the interface of a scheduled Action type on a specific AGV.
 * Instances must be immutable.
 */
public interface IAgvControlActionType extends IIndexableObject {

    /**
     * Action name strings that isMatchingAny and isMatchingAll take in collections.
     */
    public static final String DISPATCH = "Dispatch"; //$NON-NLS-1$
    public static final String PARK = "Park"; //$NON-NLS-1$
    public static final String DEFER = "Defer"; //$NON-NLS-1$
    public static final String KEEP = "Keep";//$NON-NLS-1$
    public static final String CANCEL = "Cancel"; //$NON-NLS-1$
    public static final String IDLE = "Idle"; //$NON-NLS-1$
    public static final String BUSY = "Busy"; //$NON-NLS-1$
    public static final String RACK = "Rack"; //$NON-NLS-1$
    public static final String DIRECT = "Direct"; //$NON-NLS-1$

    /**
     * These are the ZoneLocationGroupType constant names, so renaming an enum constant changes the
     * string. ANY is the name of UNSPECIFIED.
     */
    public static final String WATERSIDE = ZoneLocationGroupType.WATERSIDE.name(); //$NON-NLS-1$
    public static final String LANDSIDE = ZoneLocationGroupType.LANDSIDE.name(); //$NON-NLS-1$
    public static final String CANTILEVER = ZoneLocationGroupType.CANTILEVER.name(); //$NON-NLS-1$
    public static final String PARALLEL = ZoneLocationGroupType.PARALLEL.name(); //$NON-NLS-1$
    public static final String ANY = ZoneLocationGroupType.UNSPECIFIED.name(); //$NON-NLS-1$

    public static final String SINGLE = "Single"; //$NON-NLS-1$
    public static final String FIRST_CYCLE = "FirstCycle";  //$NON-NLS-1$
    public static final String SECOND_CYCLE = "SecondCycle"; //$NON-NLS-1$
    public static final String FIRST_TWIN = "FirstTwin"; //$NON-NLS-1$
    public static final String SECOND_TWIN = "SecondTwin"; //$NON-NLS-1$

    public static final String ASC = "ASC"; //$NON-NLS-1$
    public static final String QUAY = "Quay"; //$NON-NLS-1$
    public static final String RAIL = "Rail"; //$NON-NLS-1$

    /**
     * These deprecated names join a dispatch with an idle, busy or rack target in one string. They
     * are not built from the separate constants above.
     */
    @Deprecated
    public static final String DISPATCH_TO_IDLE = "DispatchIdle"; //$NON-NLS-1$
    @Deprecated
    public static final String DISPATCH_TO_BUSY = "DispatchBusy"; //$NON-NLS-1$
    @Deprecated
    public static final String DISPATCH_IDLE_TO_RACK = "DispatchIdleRack"; //$NON-NLS-1$
    @Deprecated
    public static final String DISPATCH_BUSY_TO_RACK = "DispatchBusyRack"; //$NON-NLS-1$

    Map<ControlActionTypeCategory, String> getStructuredRepresentation();

    boolean isMatchingAny(@NotNull Collection<String> inActionTypes);

    boolean isMatchingAll(@NotNull Collection<String> inActionTypes);

    /**
     * Provides a level of similarity between two actions. Higher values mean they are more similar.
     */
    public int getFitnessScore(@NotNull IAgvControlActionType inOtherActionType);
}
