package com.talbero.yard.business.model;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import java.io.Serializable;

/** Stand-in for the host platform's base test case of yard tests: only what this module calls. */
public abstract class BaseYardTestCase extends BaseArgoTestCase {

    /** Creates a test case. */
    public BaseYardTestCase() {
        super();
    }

    /** Creates the named test case. */
    public BaseYardTestCase(final String inName) {
        super(inName);
    }

    /**
     * Loads a yard and its bin model from a yard file. Not available: reading a yard file needs the host's yard importer.
     *
     * @return the scope of the loaded yard
     */
    protected YardTestScope initYardWithBinModel(final String inYardId, final String inYardFile, final boolean inReplaceExisting,
                                                 final boolean inBuildPaths, final String inBinModelId) {
        throw new UnsupportedOperationException("reading yard file " + inYardFile + " for yard " + inYardId + " needs the host's yard importer");
    }

    /**
     * @return the gkey of a new stored visit of a new unit with the container id and type, in the transit state, at the yard
     * slot where it is in the yard, with the door direction (the last flag is not kept by the stand-in)
     */
    protected Serializable makeUfv(final String inCtrId, final String inEqTypeId, final UfvTransitStateEnum inTransitState, final String inSlot,
                                   final DoorDirectionEnum inDoorDirection, final boolean inFlag) throws BizViolation {
        UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(inCtrId, inEqTypeId, inTransitState, null, null, inSlot);
        ufv.updateCurrentDoorDir(inDoorDirection);
        return ufv.getUfvGkey();
    }
}
