package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;

import java.io.Serializable;

/** Stand-in for the host platform's base of inventory test cases: the host's test case with sessions by yard. */
public abstract class AbstractInventoryTestCase extends BaseArgoTestCase {

    /** Creates an unnamed test case. */
    protected AbstractInventoryTestCase() {
    }

    /** Creates the named test case. */
    protected AbstractInventoryTestCase(final String inName) {
        super(inName);
    }

    /**
     * @return the gkey of a new stored visit of a new unit with the container id, in the transit state, of the category (a
     * refusal fails the test as a BizFailure)
     */
    protected Serializable createUfv(final String inUnitId, final UfvTransitStateEnum inTransitState, final UnitCategoryEnum inCategory) {
        UnitFacilityVisit ufv;
        try {
            ufv = InventoryTestUtils.makeUfv(inUnitId, inTransitState);
        } catch (BizViolation e) {
            throw BizFailure.wrap(e);
        }
        ufv.getUfvUnit().updateCategory(inCategory);
        return ufv.getUfvGkey();
    }
}
