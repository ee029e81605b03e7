package com.talbero.vessel.business.operation;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitYardVisit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's ship bin model test helpers: only what this module calls. Reading a ship file and
 * placing units on a vessel need the host platform's ship data and inventory, so outside it these fail.
 */
public final class ShipBinModelTestUtils {

    private ShipBinModelTestUtils() {
    }

    /** Generates a bin model from the ship file and gives it to the vessel class. @return the model's key */
    @NotNull
    public static Long generateBinModelAndAssociateWithVesselClass(@NotNull final String inVesselClassId, @NotNull final String inShipFileLocation) {
        throw new UnsupportedOperationException("reading ship file " + inShipFileLocation + " for vessel class " + inVesselClassId
                                                + " needs the host platform");
    }

    /** Finds or makes the vessel class and gives it a bin model generated from the ship file. @return the vessel class */
    @NotNull
    public static VesselClass setUpVesselClassWithBinModelFromShipFile(@NotNull final String inVesselClassId, @NotNull final String inShipFileLocation,
                                                                       @Nullable final UserContext inUserContext) throws BizViolation {
        throw new UnsupportedOperationException("reading ship file " + inShipFileLocation + " for vessel class " + inVesselClassId
                                                + " needs the host platform");
    }

    /** Makes a unit of the given equipment on the vessel visit at the given slot. @return the unit's yard visit */
    @NotNull
    public static UnitYardVisit createUnitOnVessel(@NotNull final String inEqId, @NotNull final String inEqTypeId, @NotNull final String inCvId,
                                                   @NotNull final String inVesselSlot, @Nullable final String inLineId, @Nullable final String inVesselClassId)
            throws BizViolation {
        throw new UnsupportedOperationException("placing unit " + inEqId + " on vessel visit " + inCvId + " needs the host platform");
    }
}
