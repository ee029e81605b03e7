package com.talbero.control.portal;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * {@link ControlUtils#isUtrWorkInstruction(WorkInstruction)} unit tests
 *
 */
public class IsUtrWorkInstructionSaTestSuite extends BaseControlTestCase {

    /**
     * These fixed ids are purged in setUp, so each test starts without a unit or chassis left over
     * from an earlier run.
     */
    private static final String UNIT_ID = "TEST0030003";
    private static final String CHS_ID = "TESTCHS1234";

    // Automated trucks
    private static final String UTR = "UTR01";
    /**
     * The mixed-pool trucks have no gkey field; tests reach them only through the pool set as the
     * POW owner pool.
     */
    private static final String UTR_IN_MIXED_POOL = "UTR07";
    private static final String AGV = "AGV01";
    private static final String AGV_IN_MIXED_POOL = "AGV07";
    private static final String AUTOTRUCK = AGV;

    // Automated RTG
    private static final String RTG = "RTG10";

    // Pools
    private static final String AGV_POOL = "AGV_76384";
    /**
     * Each pool holds only the CHE created for it in setUp. AGV_UTR_POOL holds one AGV and one
     * UTR, NON_AGV_UTR_POOL holds only the RTG, and no CHE joins EMPTY_POOL.
     */
    private static final String AUTOTRUCK_POOL = "ATR_76384";
    private static final String UTR_POOL = "UTR_76384";
    private static final String AGV_UTR_POOL = "AGVUTR_76384";
    private static final String NON_AGV_UTR_POOL = "NONAGVUTR";
    private static final String EMPTY_POOL = "EMPTYPOOL";

    /**
     * Entities are kept as gkeys because every session here ends before the tests run; each step
     * rehydrates inside its own session.
     */
    private Long _uyvGkey;
    private Long _wiGkey;
    // UTR
    private Long _utrGkey;
    // Non UTR
    private Long _agvGkey;
    private Long _autoTruckGkey;

    public IsUtrWorkInstructionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Debug logging on ControlUtils shows the decision path when a case fails.
        Logger.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
        EventBusTestUtils.setEventDistribution(false);
        startHibernateAtYard1111();
        // Purging runs in its own session and is closed before creation starts, so the new unit
        // and chassis with the same ids meet no leftovers.
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeUnit(UNIT_ID);
        ControlTestUtils.purgeUnit(CHS_ID);
        endHibernate();

        startHibernateAtYard1111();
        _utrGkey = ControlTestUtils.initChe(UTR, CheKindEnum.ITV,
                CheLiftOperationalStatusEnum.NONE, CheOperatingModeEnum.TRUCK,
                CheStatusEnum.WORKING, UTR_POOL).getCheGkey();
        _agvGkey = ControlTestUtils.initAgvChe(AGV, AGV_POOL).getCheGkey();
        _autoTruckGkey = ControlTestUtils.initAhtChe(AUTOTRUCK, CheKindEnum.ITV, AUTOTRUCK_POOL).getCheGkey();
        _uyvGkey = ControlTestUtils.createUnitInYard(UNIT_ID, "4200", null).getUyvGkey();
        // This planned yard move is the single WI every test checks. setDispatchMode requires its
        // work queue to reach a POW through a work shift.
        _wiGkey = ControlTestUtils.planUnitYardMove(UnitYardVisit.hydrate(_uyvGkey), null).getWiGkey();
        ControlTestUtils.findOrCreateTestChs(CHS_ID);

        // Mixed pool
        ControlTestUtils.initAgvChe(AGV_IN_MIXED_POOL, AGV_UTR_POOL).getCheGkey();
        ControlTestUtils.initChe(UTR_IN_MIXED_POOL, CheKindEnum.ITV,
                CheLiftOperationalStatusEnum.NONE, CheOperatingModeEnum.TRUCK,
                CheStatusEnum.WORKING, AGV_UTR_POOL).getCheGkey();

        // Automated RTG
        ControlTestUtils.initChe(RTG, CheKindEnum.RTG,
                CheLiftOperationalStatusEnum.NONE, CheOperatingModeEnum.CRANE,
                CheStatusEnum.WORKING, NON_AGV_UTR_POOL).getCheGkey();

        endHibernate();
        // A missing gkey fails here in setup rather than as a hydrate of null inside a test.
        assertNotNull(_utrGkey);
        assertNotNull(_agvGkey);
        assertNotNull(_uyvGkey);
        assertNotNull(_wiGkey);
    }

    /**
     * Unit test for null work instruction.
     */
    public void testNullWorkInstruction() {
        // Null input must give false rather than throw.
        assertIsUtrWi(null, false);
    }

    /**
     * Unit test for WI dispatched to UTR.
     */
    public void testWiDispatchedToUtrChe() {
        // Given
        dispatchToChe(_wiGkey, _utrGkey);

        // When & Then
        assertIsUtrWi(_wiGkey, true);
    }

    /**
     * Unit test of WI dispatched to AGV.
     */
    public void testWiDispatchedToAgv() {
        // Given
        dispatchToChe(_wiGkey, _agvGkey);

        // When & Then
        assertIsUtrWi(_wiGkey, false);
    }

    /**
     * Unit test of WI dispatched to AutoTruck.
     */
    public void testWiDispatchedToAutoTruck() {
        // Given
        dispatchToChe(_wiGkey, _autoTruckGkey);

        // When & Then
        assertIsUtrWi(_wiGkey, false);
    }

    /**
     * Unit test for WI with assigned chassis.
     */
    public void testWiHasAssignedChassis() {
        // Given
        startHibernateAtYard1111();
        WorkInstruction wi = getWorkInstruction();
        // Only the assigned chassis id is set and the WI is not dispatched, so this alone must
        // make it a UTR WI. No chassis with this id is created.
        wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "TESTCHS01");
        endHibernate();

        // When & Then
        assertIsUtrWi(_wiGkey, true);
    }

    /**
     * Unit test for UFV attached to chassis.
     */
    public void testUfvAttachedToChassis() {
        // endHibernate in finally closes the session even when attaching fails, so the assertion
        // below opens a fresh one.
        try {
            // Given
            startHibernateAtYard1111();
            UnitYardVisit uyv = UnitYardVisit.hydrate(_uyvGkey);
            UnitFacilityVisit ufv = uyv.getUyvUfv();
            Unit unit = ufv.getUfvUnit();
            // Relies on the chassis CHS_ID created in setUp.
            getUnitManager().attachEquipment(unit, CHS_ID, EqUnitRoleEnum.CARRIAGE);
        } catch (BizViolation inBv) {
            fail("Error attaching the unit to the carriage" + inBv.getLocalizedMessage());
        } finally {
            endHibernate();
        }
        // When & Then
        assertIsUtrWi(_wiGkey, true);
    }

    /**
     * Unit test for WI with POW without associated WorkShift.
     */
    public void testNullWorkShiftForWorkQueue() {
        // Given
        startHibernateAtYard1111();
        WorkInstruction wi = getWorkInstruction();
        WorkQueue wq = wi.getWiWorkQueue();
        // Clearing the first related shift cuts the link from the WQ to its POW. With no POW the
        // result must be false.
        wq.updateWqFirstRelatedShift(null);
        assertNull("POW should be null", wq.getWqPowViaWorkShift());
        endHibernate();

        // When & Then
        assertIsUtrWi(_wiGkey, false);
    }

    /**
     * Unit test for AGV_UTR dispatch mode with AGV pool.
     */
    public void testPowLinkedToAgvPool() {
        // Given & When
        setDispatchMode(PowDispatchModeEnum.A4, AGV_POOL);

        // Then
        assertIsUtrWi(_wiGkey, false);
    }

    /**
     * Unit test for AGV_UTR dispatch mode with AUTO TRUCK pool.
     */
    public void testPowLinkedToAutoTruckPool() {
        // Given & When
        setDispatchMode(PowDispatchModeEnum.A4, AUTOTRUCK_POOL);

        // Then
        assertIsUtrWi(_wiGkey, false);
    }

    /**
     * Unit test for trucks-only dispatch mode with UTR pool.
     */
    public void testPowLinkedToUtrPool() {
        // Given & When
        setDispatchMode(PowDispatchModeEnum.TRUCKSONLY, UTR_POOL);

        // Then
        assertIsUtrWi(_wiGkey, true);
    }

    /**
     * Unit test for AGV_UTR dispatch mode with an empty pool.
     */
    public void testPowLinkedToEmptyPool() {
        // Given & When
        setDispatchMode(PowDispatchModeEnum.A4, EMPTY_POOL);

        // Then
        assertIsUtrWi(_wiGkey, false);
    }

    /**
     * Unit test for AGV_UTR dispatch mode considering an AGV and UTR in the same pool.
     */
    public void testPowLinkedToMixedAgvUtrPool() {
        // Given & When
        setDispatchMode(PowDispatchModeEnum.A4, AGV_UTR_POOL);

        // Then
        assertIsUtrWi(_wiGkey, false);
    }

    /**
     * Unit test for manual dispatch mode with an automated RTG.
     */
    public void testPowLinkedToNonAgvUtrPool() {
        // Given & When
        setDispatchMode(PowDispatchModeEnum.MANUAL, NON_AGV_UTR_POOL);

        // Then
        assertIsUtrWi(_wiGkey, false);
    }

    /**
     * Loads the test {@link WorkInstruction}.
     *
     * @return the test WI.
     */
    private WorkInstruction getWorkInstruction() {
        return WorkInstruction.hydrate(_wiGkey);
    }

    /**
     * Asserts whether WI work instruction is for UTR or not.
     *
     * @param inWiGkey  WI GKey.
     * @param inExpected expected result.
     */
    private void assertIsUtrWi(final Long inWiGkey, final Boolean inExpected) {
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        Boolean isUtrWi = ControlUtils.isUtrWorkInstruction(wi);
        // A null result from isUtrWorkInstruction fails against either expected value.
        assertEquals("isUtrWorkInstruction should be [" + inExpected + "] for " + wi, inExpected, isUtrWi);
        endHibernate();
    }

    /**
     * Dispatches work instruction to the designated equipment.
     *
     * @param inWiGkey  WI GKey.
     * @param inCheGkey CHE Gkey.
     */
    private void dispatchToChe(final Long inWiGkey, final Long inCheGkey) {
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        assertNotNull("Work instruction should not be null", wi);
        Che che = Che.hydrate(inCheGkey);
        // A new work assignment is made on every call and set as the WI's ITV assignment.
        WorkAssignment wa = WorkAssignment.create(che);
        wi.updateWiItvWorkAssignment(wa);
        // Dispatch fields are updated only for automated ITVs. Any other CHE is linked to the WI
        // only through the work assignment.
        if (che.isAutomatedItv()) {
            getControlDispatcher().updateWorkInstructionDispatchFields(wi, che, null);
        }
        endHibernate();
    }

    /**
     * Sets {@link PointOfWork} dispatch mode and owner pool
     * for work instruction work queue related POW.
     *
     * @param inDispatchMode  new dispatch mode.
     * @param inPoolName owner pool name.
     */
    private void setDispatchMode(final PowDispatchModeEnum inDispatchMode, final String inPoolName) {
        // Given
        startHibernateAtYard1111();
        WorkInstruction wi = getWorkInstruction();
        WorkQueue wq = wi.getWiWorkQueue();
        // The POW is reached through the WQ's work shift, and the test stops here if the planned
        // WQ has none.
        PointOfWork pow = wq.getWqPowViaWorkShift();
        assertNotNull("POW should not be null", pow);
        pow.setPointofworkDispatchModeEnum(inDispatchMode);
        // The pool is found by name or created, so EMPTY_POOL exists with no CHE in it.
        ChePool pool = ControlTestUtils.findOrCreateChePool(inPoolName);
        assertNotNull("ChePool should exist", pool);
        pow.setPointofworkOwnerPool(pool);
        endHibernate();
    }
}
