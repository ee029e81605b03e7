/*
 * Maps 20, 40 and 45 feet to nominal lengths and fetches the unitManager bean from Roastery.
 */
package com.talbero.inventory.business.api;

import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.framework.business.Roastery;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's cargo helpers of inventory: only what this module calls. */
public final class InventoryCargoUtils {

    private InventoryCargoUtils() {
    }

    /** @return the nominal length of the length in feet (20, 40, 45), or null for another */
    @Nullable
    public static EquipNominalLengthEnum convertToEquipmentNominalLength(@Nullable final Integer inLengthFeet) {
        if (inLengthFeet == null) {
            return null;
        }
        switch (inLengthFeet) {
            case 20:
                return EquipNominalLengthEnum.NOM20;
            case 40:
                return EquipNominalLengthEnum.NOM40;
            case 45:
                return EquipNominalLengthEnum.NOM45;
            default:
                return null;
        }
    }

    /** @return the host's unit manager bean */
    public static UnitManager getMngr() {
        return (UnitManager) Roastery.getBean("unitManager");
    }
}
