/*
 * Tests the door direction and position orientation given to a unit discharged from a vessel onto
 * a QC platform. Each test calls performTest and then assertUfvPosOrientationAndDd. performTest
 * resets the shared fixture and can clear the orientation on the unit's last known position. It
 * then sets the platform block's compass direction, runs the fetch from vessel to main trolley,
 * stamps a starting door direction, moves the unit onto the platform and identifies the container.
 * Every stage runs between its own startHibernateAtYard1111 and endHibernate calls, so entities
 * are reloaded per stage. setUp must run first, since it creates _data.
 */
package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Described test cases for calculation door direction for drayage QC.
 */
public class UfvDoorDirectionAndOrientationSaTestSuite extends BaseControlTestCase {

    /**
     * Shared fixture: replaced for each test in setUp and restored to its default state at the
     * start of every performTest call.
     */
    private BasicVesselDschOnAgvJobTestData _data;

    public UfvDoorDirectionAndOrientationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Platform faces NORTH, orientation is cleared first, and the starting door direction is
     * SOUTH; the expected result is orientation AFT with the door direction still SOUTH.
     */
    public void testUfvDdSouthForPlatformWithCompassNorth() throws BizViolation {
        performTest(CompassDirectionEnum.NORTH, true, DoorDirectionEnum.SOUTH);
        assertUfvPosOrientationAndDd(DoorDirectionEnum.AFT.getKey(), DoorDirectionEnum.SOUTH);
    }

    /**
     * Orientation is left as stored; an EAST platform with an EAST starting door direction expects
     * FWD and EAST.
     */
    public void testUfvDdEastForPlatformWithNullOrientationOnVessel() throws BizViolation {
        performTest(CompassDirectionEnum.EAST, false, DoorDirectionEnum.EAST);
        assertUfvPosOrientationAndDd(DoorDirectionEnum.FWD.getKey(), DoorDirectionEnum.EAST);
    }

    /**
     * An UNKNOWN platform direction expects both orientation and door direction to come out
     * UNKNOWN, even though EAST was set as the starting door direction.
     */
    public void testUfvDdEastForPlatformWithCompassUnknown() throws BizViolation {
        performTest(CompassDirectionEnum.UNKNOWN, false, DoorDirectionEnum.EAST);
        assertUfvPosOrientationAndDd(DoorDirectionEnum.UNKNOWN.getKey(), DoorDirectionEnum.UNKNOWN);
    }

    public void testUfvDdEastForPlatformWithCompassNull() throws BizViolation {
        // A null compass direction is stored on the platform as is and expects the same UNKNOWN
        // results as the UNKNOWN compass case.
        performTest(null, false, DoorDirectionEnum.EAST);
        assertUfvPosOrientationAndDd(DoorDirectionEnum.UNKNOWN.getKey(), DoorDirectionEnum.UNKNOWN);
    }

    /**
     * Across these cases a starting door direction equal to the platform direction expects FWD,
     * and the opposite direction expects AFT.
     */
    public void testUfvDdEastForPlatformWithCompassSouth() throws BizViolation {
        performTest(CompassDirectionEnum.SOUTH, false, DoorDirectionEnum.SOUTH);
        assertUfvPosOrientationAndDd(DoorDirectionEnum.FWD.getKey(), DoorDirectionEnum.SOUTH);
    }

    public void testUfvDdEastForPlatformWithCompassWest() throws BizViolation {
        performTest(CompassDirectionEnum.WEST, false, DoorDirectionEnum.EAST);
        assertUfvPosOrientationAndDd(DoorDirectionEnum.AFT.getKey(), DoorDirectionEnum.EAST);
    }

    public void testUfvDdWestForPlatformWithCompassEast() throws BizViolation {
        performTest(CompassDirectionEnum.EAST, false, DoorDirectionEnum.WEST);
        assertUfvPosOrientationAndDd(DoorDirectionEnum.AFT.getKey(), DoorDirectionEnum.WEST);
    }

    /**
     * WEST platform with a SOUTH starting door direction expects FWD and a door direction of WEST,
     * so here the stored door direction is replaced rather than kept.
     */
    public void testUfvDdSouthForPlatformWithCompassWest() throws BizViolation {
        performTest(CompassDirectionEnum.WEST, false, DoorDirectionEnum.SOUTH);
        assertUfvPosOrientationAndDd(DoorDirectionEnum.FWD.getKey(), DoorDirectionEnum.WEST);
    }


    /**
     * Restores the fixture in its own session so that state written by an earlier scenario does
     * not carry into the next one.
     */
    private void resetData() throws BizViolation {
        startHibernateAtYard1111();
        _data.reset();
        endHibernate();
    }

    /**
     * inIsUfvOrientationNull requests that the orientation on the unit's last known position be
     * removed before the move; inUfvDD is the door direction the unit holds when it reaches the
     * platform.
     */
    private void performTest(@Nullable CompassDirectionEnum inCompassDirection,
                             boolean inIsUfvOrientationNull,
                             @NotNull DoorDirectionEnum inUfvDD) throws BizViolation {

        resetData();

        if (inIsUfvOrientationNull) {
            startHibernateAtYard1111();
            UnitFacilityVisit unitFacilityVisit = _data.getUfv();
            LocPosition locPosition = unitFacilityVisit.getUfvLastKnownPosition();
            String curOrientation = locPosition.getPosOrientation();
            // A non-null orientation is replaced by a position resolved again with a null
            // orientation; an already-null orientation only causes the unchanged position to be
            // set back on the field.
            if (curOrientation != null) {
                updateLocPosition(unitFacilityVisit, locPosition, null);
            } else {
                unitFacilityVisit.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPosition);
            }
            endHibernate();
        }

        startHibernateAtYard1111();

        // make platform with direction
        StackBlock stackBlock = ControlUtils.getQcPlatformBlock(_data.getFetchCheName());
        // The platform block is looked up by the fetch crane's name, and the direction is written
        // unchanged, null included, which is what the null-compass case relies on.
        stackBlock.updateStkblkDirection(inCompassDirection);
        endHibernate();

        startHibernateAtYard1111();
        _data.dispatchCarryWi();
        WorkAssignment fetchWa = _data.initiateQcMove();
        assertNotNull("fetchWa is null", fetchWa);
        // Only the key is kept across sessions; the WorkAssignment object is loaded again by this
        // key in the final stage.
        Long waGkey = fetchWa.getWorkassignmentGkey();
        _data.moveFromVesselToMainTrolley(fetchWa);
        endHibernate();

        startHibernateAtYard1111();
        // The door direction is stamped after the fetch and before the platform move, so the
        // platform step starts from this value.
        _data.getUfv().updateCurrentDoorDir(inUfvDD);
        HibernateApi.getInstance().saveOrUpdate(_data.getUfv());
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
        // wi:     move from main trolley to qc platform
        _data.moveFromMainTrolleyToQcPlatform(wa);

        // The orientation and door direction asserted afterwards are those stored once this
        // identify step has run.
        _data.identifyContainer(wa);
        endHibernate();
    }

    /**
     * Reads the unit in a fresh session and compares the stored orientation key and door direction
     * with the expected values.
     */
    private void assertUfvPosOrientationAndDd(@NotNull String inPosOrientation, @NotNull DoorDirectionEnum inDoorDirection) {
        startHibernateAtYard1111();
        assertEquals(inPosOrientation, _data.getUfv().getUfvLastKnownPosition().getPosOrientation());
        assertEquals(inDoorDirection, _data.getUfv().getUfvDoorDirection());
        endHibernate();
    }

    /**
     * Rebuilds the position from the same location type, id and slot, with the given orientation
     * and the unit's basic length, in the thread's facility. Preconditions.checkNotNull throws
     * NullPointerException when there is no thread facility. If any of type, id or slot is null,
     * an INVALID_YARD_BIN violation is thrown instead.
     */
    private static void updateLocPosition(@NotNull UnitFacilityVisit inUnitFacilityVisit,
                                  @NotNull LocPosition inLocPosition,
                                  @Nullable String inCurOrientation) throws BizViolation {
        LocTypeEnum unitLocType = inLocPosition.getPosLocType();
        String unitLocId = inLocPosition.getPosLocId();
        String unitLocSlot = inLocPosition.getPosSlot();
        if (unitLocType != null && unitLocId != null && unitLocSlot != null) {
            EquipBasicLengthEnum unitBasicLen = inUnitFacilityVisit.getBasicLength();
            LocPosition locPos = LocPosition.resolvePosition(
                    Preconditions.checkNotNull(ContextHelper.getThreadFacility()), unitLocType, unitLocId, unitLocSlot, inCurOrientation, unitBasicLen);
            inUnitFacilityVisit.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPos);
        } else {
            throw BizViolation.create(ArgoPropertyKeys.INVALID_YARD_BIN, null, unitLocSlot, unitLocId);
        }
    }

    // -----------------------------------------------------------------
    // Standard Test Case Methods
    // -----------------------------------------------------------------

    @Override
    protected void setUp() throws Exception {

        super.setUp();

        // Once-per-test set up.
        ControlTestUtils.loadSystemProvidedCodeExtensions();
        // The mock configuration is enabled under the given operator, complex, facility and yard
        // user context, in place for the session stages each test opens.
        ControlTestUtils.enableMockEciConfiguration(
                ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111", "YRD1111"),
                "autodb", "autodb1", null
        );
        OptimizationTestUtils.loadSystemProvidedCodeExtensions();
        // Event distribution is turned off for the test run.
        EventBusTestUtils.setEventDistribution(false);

        _codeTimer.report("BEGIN test: " + getName());

        // Fresh default fixture per test; performTest resets it again before use.
        _data = BasicVesselDschOnAgvJobTestData.getDefaultData();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // Logged after the base teardown, so the END marker follows all cleanup.
        _codeTimer.report("END test: " + getName());
    }

    // -----------------------------------------------------------------
    // Data
    // -----------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(UfvDoorDirectionAndOrientationSaTestSuite.class);
    /**
     * Per-instance timer that logs the BEGIN and END markers of each test through LOGGER.
     */
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
}
