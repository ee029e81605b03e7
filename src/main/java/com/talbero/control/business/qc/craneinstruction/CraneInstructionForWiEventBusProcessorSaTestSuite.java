/*
 * Tests crane instruction creation with event distribution switched on, checking that the right
 * instructions exist after discharge work instructions are planned. One test turns creation off
 * through the QCCSCI parameter and expects no instruction at the discharge slot. The other plans a
 * quad discharge, waits up to three seconds for four instructions, then matches each one to its
 * WI. Every step runs in its own Hibernate session, and WIs are re-hydrated by primary key in a
 * new session before checking.
 */
package com.talbero.control.business.qc.craneinstruction;

import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class CraneInstructionForWiEventBusProcessorSaTestSuite extends BaseCraneInstructionTestCase {
    /**
     * @param inTestName name of test
     */
    public CraneInstructionForWiEventBusProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Runs after the base setUp, so the shared fixtures and the per-test purge are already in
        // place when distribution is turned on.
        EventBusTestUtils.setEventDistribution(true);
    }

    /**
     * Test scenario -
     * Since the QCCSCI parameter indicates no crane instructions to be created, dont create a CI
     * <p/>
     * Assertions:
     * 1. No crane instruction exists for the discharge position
     */
    public void testCraneInstructionNotAllowed() throws BizViolation {
        String unitId = "RMCU1467876";
        String posSlot = "220102";

        startHibernateAtYard1111();
        // Done in a separate session ahead of planning, so the setting is in place before the WI
        // is planned.
        disallowCreationOfCraneInstruction();
        endHibernate();

        startHibernateAtYard1111();
        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, posSlot, "EQPC");
        // Plans a discharge of the unit from slot 220102 on the point of work for QC_ID1.
        WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch(CV_ID, getPow(), unitPlanDetails);
        endHibernate();

        startHibernateAtYard1111();
        // The WI object came from a closed session, so it is reloaded by primary key before use.
        wi = WorkInstruction.hydrate(wi.getPrimaryKey());
        // No instruction may exist at the WI's from-position, because creation was turned off
        // above.
        assertCraneInstructionDoesNotExist(wi.getWiFromPosition());
        endHibernate();
    }

    /**
     * Test scenario -
     * Plan a quad discharge.
     * <p/>
     * Assertions:
     * 1. Four crane instructions are created
     * 2. Each crane instruction matches its WI, including the presumed wi id.
     */
    public void testCraneInstructionForQuadDischWi() throws Exception {
        startHibernateAtYard1111();

        // Create the units before planning the quad discharge
        new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU7845268", "210102", "EQPC");
        new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU2457445", "210102", "EQPC");
        new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU1654722", "220102", "EQPC");
        new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU5464875", "220102", "EQPC");

        String[] units = new String[]{"RMCU7845268", "RMCU2457445", "RMCU1654722", "RMCU5464875"};
        // Each position pairs with the unit at the same index.
        String[] pos = new String[]{"210102", "230102", "210302", "230302"};

        // Returns the four WI gkeys in the same order as the units and positions.
        Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planQuadDisch(CV_ID, "QC101", units, pos);
        endHibernate();

        startHibernateAtYard1111();
        // The instructions may appear after planning, so this polls every 500 ms for up to 3000 ms
        // until the count reaches 4.
        assertCraneInstructionCount(4, 3000);
        WorkInstruction wi1 = WorkInstruction.hydrate(wiGkeys[0]);
        WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[1]);
        WorkInstruction wi3 = WorkInstruction.hydrate(wiGkeys[2]);
        WorkInstruction wi4 = WorkInstruction.hydrate(wiGkeys[3]);

        // Each instruction is found by its WI's from-position, which must have exactly the slot
        // the instruction was created for.
        CraneInstruction ci1 = assertCraneInstructionExists(wi1.getWiFromPosition());
        CraneInstruction ci2 = assertCraneInstructionExists(wi2.getWiFromPosition());
        CraneInstruction ci3 = assertCraneInstructionExists(wi3.getWiFromPosition());
        CraneInstruction ci4 = assertCraneInstructionExists(wi4.getWiFromPosition());

        // Each instruction must match its own WI, including the presumed WI gkey and unit id.
        assertCraneInstructionPropertiesMatchWi(ci1, wi1);
        assertCraneInstructionPropertiesMatchWi(ci2, wi2);
        assertCraneInstructionPropertiesMatchWi(ci3, wi3);
        assertCraneInstructionPropertiesMatchWi(ci4, wi4);
        endHibernate();
    }
}
