/*
 * Step type of an AGV job, tied to a CheJobStepStateEnum value through getEnum; its string
 * constants name the AGV's states. Except for IDLE, PARKING and WAIT_AT_PBUFFER, each state is
 * built from TO or AT, a place (row, ship or rail) and whether the AGV collects or drops a
 * container.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.IIndexableObject;

import org.jetbrains.annotations.NotNull;

public interface IAgvJobStepType extends IIndexableObject {

    public static final String IDLE = "IDLE"; //$NON-NLS-1$
    /**
     * EMPTY constants use the collect-container strings and LADEN constants use the drop-container
     * strings, for each of the three places.
     */
    public static final String EMPTY_TO_ROW = "TOROWTOCOLLECTCNTR";  //$NON-NLS-1$
    public static final String EMPTY_AT_ROW = "ATROWTOCOLLECTCNTR"; //$NON-NLS-1$
    public static final String LADEN_TO_ROW = "TOROWTODROPCNTR"; //$NON-NLS-1$
    public static final String LADEN_AT_ROW = "ATROWTODROPCNTR"; //$NON-NLS-1$
    public static final String EMPTY_TO_SHIP = "TOSHIPTOCOLLECTCNTR"; //$NON-NLS-1$
    public static final String EMPTY_AT_SHIP = "ATSHIPTOCOLLECTCNTR"; //$NON-NLS-1$
    public static final String LADEN_TO_SHIP = "TOSHIPTODROPCNTR"; //$NON-NLS-1$
    public static final String LADEN_AT_SHIP = "ATSHIPTODROPCNTR"; //$NON-NLS-1$
    public static final String EMPTY_TO_RAIL = "TORAILTOCOLLECTCNTR"; //$NON-NLS-1$
    public static final String EMPTY_AT_RAIL = "ATRAILTOCOLLECTCNTR"; //$NON-NLS-1$
    public static final String LADEN_TO_RAIL = "TORAILTODROPCNTR"; //$NON-NLS-1$
    public static final String LADEN_AT_RAIL = "ATRAILTODROPCNTR"; //$NON-NLS-1$
    /**
     * The constant is named PARKING but its value is "REPOSITIONING".
     */
    public static final String PARKING = "REPOSITIONING"; //$NON-NLS-1$
    public static final String WAIT_AT_PBUFFER = "ATPARALLELBUFFER";//$NON-NLS-1$

    /**
     * Returns the matching job step state; the annotation marks the result as never null.
     */
    @NotNull
    CheJobStepStateEnum getEnum();
}
