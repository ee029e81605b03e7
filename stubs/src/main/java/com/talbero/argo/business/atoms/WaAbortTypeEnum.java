package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's WaAbortTypeEnum atoms: only the values and members this module uses. */
public class WaAbortTypeEnum extends AtomizedEnum {

    /** The ABORT_CANNOT_LIFT_AS_TWIN atom. */
    public static final WaAbortTypeEnum ABORT_CANNOT_LIFT_AS_TWIN = new WaAbortTypeEnum("ABORT_CANNOT_LIFT_AS_TWIN", "atom.WaAbortTypeEnum.ABORT_CANNOT_LIFT_AS_TWIN.description", "atom.WaAbortTypeEnum.ABORT_CANNOT_LIFT_AS_TWIN.code", "", "", "");
    /** The ABORT_EXECUTION atom. */
    public static final WaAbortTypeEnum ABORT_EXECUTION = new WaAbortTypeEnum("ABORT_EXECUTION", "atom.WaAbortTypeEnum.ABORT_EXECUTION.description", "atom.WaAbortTypeEnum.ABORT_EXECUTION.code", "", "", "");
    /** The ABORT_ON_DOOR_DIRECTION atom. */
    public static final WaAbortTypeEnum ABORT_ON_DOOR_DIRECTION = new WaAbortTypeEnum("ABORT_ON_DOOR_DIRECTION", "atom.WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION.description", "atom.WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION.code", "", "", "");
    /** The ABORT_ON_NO_TRUCK atom. */
    public static final WaAbortTypeEnum ABORT_ON_NO_TRUCK = new WaAbortTypeEnum("ABORT_ON_NO_TRUCK", "atom.WaAbortTypeEnum.ABORT_ON_NO_TRUCK.description", "atom.WaAbortTypeEnum.ABORT_ON_NO_TRUCK.code", "", "", "");
    /** The ABORT_ON_WRONG_TRUCK atom. */
    public static final WaAbortTypeEnum ABORT_ON_WRONG_TRUCK = new WaAbortTypeEnum("ABORT_ON_WRONG_TRUCK", "atom.WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK.description", "atom.WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK.code", "", "", "");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     * @param inDescriptionResKey the resource key of its description
     * @param inCodeResKey the resource key of its code
     * @param inBackgroundColor its background colour
     * @param inForegroundColor its foreground colour
     * @param inIconIdPath the path of its icon
     */
    protected WaAbortTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
