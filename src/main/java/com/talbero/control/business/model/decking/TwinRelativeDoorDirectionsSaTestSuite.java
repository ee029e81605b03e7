/*
 * Exercises the twin door-direction logic of TwinRelativeDoorDirections against a test yard. It
 * calls the class's private static helpers through reflection and its public constructor directly.
 * Each test opens a session with startHibernateAtYard1111 and builds a quay crane, work
 * instructions and units. It then reseeds equipment-control events and unit door directions before
 * asking for the carry positions, door directions and inward or undefined flags of two twinned
 * containers. setUpInspectInfoForArrangementTest is the shared seeding step and purges every event
 * first, so each case sees only what it creates. Most tests end their session in both the success
 * and failure paths and then purge their units in a fresh session in finally.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.TwinRelativeDoorDirections;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Deque;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeTest;

/**
 * This file has tests for the TwinRelativeDoorDirections class.
 */


@SuppressWarnings("unchecked")
public class TwinRelativeDoorDirectionsSaTestSuite extends BaseTzDeckingTestCase {

    /**
     * Class logger; setUp raises the logger of this class's name to DEBUG, and log4j returns the
     * same logger for the class and for its name.
     */
    private static final Logger LOGGER = Logger.getLogger(TwinRelativeDoorDirectionsSaTestSuite.class);

    /**
     * Prefixes are joined into equipment ids, e.g. UFV_PREFIX + BLOCK_PREFIXC + "01" gives
     * "TEST0C01". The block prefixes with "CMP" appended also name the ASC blocks built in
     * createAllBlocksForTZDeckingTests.
     */
    private static final String UFV_PREFIX = "TEST";
    private static final String BLOCK_PREFIXA = "0A";
    private static final String BLOCK_PREFIXB = "0B";
    private static final String BLOCK_PREFIXC = "0C";

    /**
     * Transfer-zone block names; WA, WB and WC are paired with the A, B and C ASC blocks, and WB
     * is also the position the yard units are moved to in testTwinRelativeDoorDirections.
     */
    private static final String TZ_WS_NAMEA = "WA";
    private static final String TZ_SD_NAMEA = "SA";
    private static final String TZ_WS_NAMEB = "WB";
    private static final String TZ_WS_NAMEC = "WC";

    /**
     * Static so it survives across the separate instances JUnit 3 creates for each test method; it
     * is exposed through the isSetupInvoked and setSetupInvoked overrides near the end of the
     * class.
     */
    private static boolean _setupInvokedForTwinsTest = false;

    // When true, generate spreader info for the UFV
    private static final boolean GEN_SPREADER_INFO = true;

    // When true, discharge to QC lane
    private static final boolean DISCHARGE_TO_QCLANE = true;

    /**
     * Returned by getYardModelCode.
     */
    private static final String YARD_MODEL_CODE = "16435";

    /**
     * Creates the suite for the named test.
     */
    public TwinRelativeDoorDirectionsSaTestSuite(String inS) {
        // JUnit 3 uses the name to choose which test method this instance runs.
        super(inS);
    }

    /**
     * Builds a suite of every public test method of this class, each run on its own instance.
     */
    public static Test suite() {
        return new TestSuite(TwinRelativeDoorDirectionsSaTestSuite.class);
    }

    /**
     * Base setup runs first; afterwards DEBUG logging is switched on for this class before every
     * test.
     */
    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        Logger.getLogger(TwinRelativeDoorDirectionsSaTestSuite.class.getName()).setLevel(Level.DEBUG);
    }

    /**
     * Tests for TwinRelativeDoorDirections private getEciPositionForPutContainerOnAgv().
     */
    public void testGetEciPositionsForPutContainersOnAgv() {

        // Ids "TEST0C01" and "TEST0C02"; the finally block purges the same ids whether the body
        // passes or fails.
        String equipId1 = UFV_PREFIX + BLOCK_PREFIXC + "01";
        String equipId2 = UFV_PREFIX + BLOCK_PREFIXC + "02";

        try {
            startHibernateAtYard1111();

            // A two-trolley crane (last argument false), so it has a platform block; initQcChe
            // also turns its transfer-zone and platform blocks SOUTH.
            Che qcChe = initQcChe("ZC011", "ZC01TZ", false);
            Serializable qcCheKey = qcChe.getPrimaryKey();
            // Pending inserts are flushed before the crane key is used to build work instructions.
            HibernateApi.getInstance().flush();

            // Two discharge instructions from the crane platform to block 0C, in slots "0011.1"
            // and "0012.1"; only their final flag differs.
            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0011.1", equipId1, null, BLOCK_PREFIXC, true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0012.1", equipId2, null, BLOCK_PREFIXC, false);
            assertNotNull(dischWi2);

            // Without spreader info, the UNKNOWN doors go straight into the put events and are
            // expected back unchanged with carry AFT then FWD.
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    !GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // With spreader info, the put events carry UNKNOWN doors, while AFT is written to both
            // units and crane fetch events are added. The expected AFT/AFT result must come from
            // those.
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Carry order reversed to FWD then AFT, with doors AFT then FWD; both pairs are
            // expected back unchanged.
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Both units store the compass value NORTH, yet AFT is expected on the vehicle;
            // initQcChe has pointed the crane's blocks SOUTH.
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Mixed case with one unit UNKNOWN and the other AFT; each is expected to keep its own
            // value, so one unknown twin does not change the other.
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Same values as the third case but without spreader info, so the doors reach the
            // result only through the put events.
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    !GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Doors FWD then AFT with carry AFT then FWD, expected unchanged.
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // The session is closed here on success and in the catch on failure, so the finally
            // block can always open a new one.
            endHibernate();
        }
        catch (Exception inE) {
            // Closing the session before fail() keeps the cleanup in finally from running inside
            // the failed session.
            endHibernate();
            fail("testGetCurrentContainersArrangementOnAgv() - exception thrown " + inE);
        } finally {
            // Cleanup runs in its own session and purges both units.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipId1);
            InventoryTestUtils.purgeUnitsByEqId(equipId2);
            endHibernate();
        }
    }

    /**
     * Runs one arrangement case. It seeds events and door directions for both instructions, then
     * calls the private helper once per instruction. It compares each returned EciPosition's carry
     * position and door direction on the vehicle with the expected pair. Seeded and expected
     * values are separate parameters because they can differ, as in the NORTH-to-AFT case.
     * Reflection exceptions are thrown on to the calling test, whose catch turns them into a
     * failure.
     */
    private static void doOneCntrArrangementTest(WorkInstruction inDischWi1, WorkInstruction inDischWi2,
                                                 Che inQcChe,
                                                 CarryPositionEnum inCarryPos1, CarryPositionEnum inCarryPos2,
                                                 DoorDirectionEnum inDoors1, DoorDirectionEnum inDoors2,
                                                 CarryPositionEnum inExpectedCarry1, CarryPositionEnum inExpectedCarry2,
                                                 DoorDirectionEnum inExpectedDoor1, DoorDirectionEnum inExpectedDoor2,
                                                 Boolean inGenSpreaderInfo, EcEventContextEnum inEcEventContext)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        setUpInspectInfoForArrangementTest(inDischWi1, inDischWi2, inQcChe, inCarryPos1, inCarryPos2, inDoors1, inDoors2,
                                           inGenSpreaderInfo, inEcEventContext);
        EciPosition eciPosition1 = invokeGetEciPositionForPutContainerOnAgv(inDischWi1);
        // A null result fails here, before any field is read.
        assertNotNull("doOneCntrArrangementTest couldn't get eciPosition1", eciPosition1);
        assertEquals("doOneCntrArrangementTest", inExpectedCarry1, eciPosition1.getCarryPositionOnItv());
        assertEquals("doOneCntrArrangementTest", inExpectedDoor1, eciPosition1.getDoorDirectionOnItv());
        EciPosition eciPosition2 = invokeGetEciPositionForPutContainerOnAgv(inDischWi2);
        assertNotNull("doOneCntrArrangementTest couldn't get eciPosition2", eciPosition2);
        assertEquals("doOneCntrArrangementTest", inExpectedCarry2, eciPosition2.getCarryPositionOnItv());
        assertEquals("doOneCntrArrangementTest", inExpectedDoor2, eciPosition2.getDoorDirectionOnItv());
    }

    /**
     * Puts the event and door state read by the code under test into a known condition. All events
     * are purged first, so earlier cases never leak in. The context picks the put event made for
     * each unit: a discharge put to the QC lane, a discharge put to an AGV, or a yard put to an
     * AGV. A null context creates no put event, so only the purge and any spreader setup take
     * effect.
     */
    private static void setUpInspectInfoForArrangementTest(WorkInstruction inWi1, WorkInstruction inWi2,
                                                           @Nullable Che inQcChe,
                                                           CarryPositionEnum inCarryPos1, CarryPositionEnum inCarryPos2,
                                                           DoorDirectionEnum inDoors1, DoorDirectionEnum inDoors2,
                                                           Boolean inGenSpreaderInfo,
                                                           @Nullable EcEventContextEnum inEcEventContext) {
        ControlTestUtils.purgeAllEcEvents();

        // Events are keyed by each unit's primary equipment id, e.g. "TEST0C01".
        String equipId1 = inWi1.getWiUfv().getPrimaryEqId();
        String equipId2 = inWi2.getWiUfv().getPrimaryEqId();

        // With spreader info, the put events get UNKNOWN doors and the caller's doors go onto the
        // units below; e.g. gen=true and inDoors1=AFT gives ecEventDoors1=UNKNOWN and unit door
        // AFT. With gen=true and a null crane, the doors are written to neither place.
        DoorDirectionEnum ecEventDoors1 = inGenSpreaderInfo ? DoorDirectionEnum.UNKNOWN : inDoors1;
        DoorDirectionEnum ecEventDoors2 = inGenSpreaderInfo ? DoorDirectionEnum.UNKNOWN : inDoors2;

        // create whatever ecEvent situation will be used.
        if (EcEventContextEnum.QC_LANE.equals(inEcEventContext)) {
            createEcEventForDischargePutToQcLane(inQcChe, equipId1, inCarryPos1, ecEventDoors1);
            createEcEventForDischargePutToQcLane(inQcChe, equipId2, inCarryPos2, ecEventDoors2);
        }
        else if (EcEventContextEnum.QC_AGV.equals(inEcEventContext)) {
            // Both units are put on the vehicle returned by initLiftAgvChe("AGVSTB").
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), equipId1, inCarryPos1, ecEventDoors1);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), equipId2, inCarryPos2, ecEventDoors2);
        }
        else if (EcEventContextEnum.FORCE_AGV.equals(inEcEventContext)) {
            // Forced yard moves have no crane, so this branch uses the yard-put helper instead.
            createEcEventForYardPutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), equipId1, inCarryPos1, ecEventDoors1);
            createEcEventForYardPutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), equipId2, inCarryPos2, ecEventDoors2);
        }

        // With spreader info and a QC, create the QC fetch events and put the door directions on the UFVs.
        if (inGenSpreaderInfo && inQcChe != null) {
            // The spreader position is derived from the carry position. AFT gives "H", and any
            // other value, FWD or UNKNOWN, gives "L". The fetch details therefore become "M.C.H"
            // or "M.C.L".
            String spreaderPos1 = CarryPositionEnum.AFT.equals(inCarryPos1) ? "H" : "L";
            String spreaderPos2 = CarryPositionEnum.AFT.equals(inCarryPos2) ? "H" : "L";
            createEcEventForDischargeFetchFromVessel(equipId1, inQcChe, "M.C." + spreaderPos1);
            createEcEventForDischargeFetchFromVessel(equipId2, inQcChe, "M.C." + spreaderPos2);
            // Unlike the event doors, these keep the caller's value as given, including compass
            // values such as NORTH.
            inWi1.getWiUfv().updateCurrentDoorDir(inDoors1);
            inWi2.getWiUfv().updateCurrentDoorDir(inDoors2);
        }
    }

    /**
     * Calls the private getEciPositionForPutContainerOnAgv(WorkQueue, UnitFacilityVisit) by
     * reflection. setAccessible is needed to reach a private member, and the null receiver
     * requires the method to be static. A renamed method or changed parameter list throws
     * NoSuchMethodException. Anything the method itself throws arrives wrapped in
     * InvocationTargetException.
     */
    @NotNull
    private static EciPosition invokeGetEciPositionForPutContainerOnAgv(@NotNull WorkInstruction inWi)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = TwinRelativeDoorDirections.class.getDeclaredMethod("getEciPositionForPutContainerOnAgv",
                                                                      WorkQueue.class, UnitFacilityVisit.class);
        m.setAccessible(true);
        return (EciPosition) m.invoke(null, inWi.getWiWorkQueue(), inWi.getWiUfv());
    }

    @NotNull
    private static Deque<EciPosition> invokeGetContainersArrangementOnAgvFromLocPositionsOnVessel(LocPosition inPos1,
               LocPosition inPos2, @NotNull DoorDirectionEnum inDoorDirection1, @NotNull DoorDirectionEnum inDoorDirection2)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method m = TwinRelativeDoorDirections.class.getDeclaredMethod("getContainersArrangementOnAgvFromLocPositionsOnVessel",
                                      LocPosition.class, LocPosition.class, DoorDirectionEnum.class, DoorDirectionEnum.class);
        m.setAccessible(true);
        return (Deque<EciPosition>) m.invoke(null, inPos1, inPos2, inDoorDirection1, inDoorDirection2);
    }

    /**
     * Tests for TwinRelativeDoorDirections private getEciPositionForPutContainerOnAgv() with discharge to the QC lane.
     */
    public void testGetEciPositionForPutContainerOnQcLane() {
        // Runs the AGV test's door cases with QC-lane put events and spreader info always on; the
        // case without spreader info is left out. The ids match that test, which purges them in
        // its finally.
        String equipId1 = UFV_PREFIX + BLOCK_PREFIXC + "01";
        String equipId2 = UFV_PREFIX + BLOCK_PREFIXC + "02";

        try {
            startHibernateAtYard1111();

            // Crane "QC011" with transfer zone "QC01TZ", set up the same way as the AGV test's
            // crane.
            Che qcChe = initQcChe("QC011", "QC01TZ", false);
            Serializable qcCheKey = qcChe.getPrimaryKey();
            HibernateApi.getInstance().flush();

            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0011.1", equipId1, null, BLOCK_PREFIXC, true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0012.1", equipId2, null, BLOCK_PREFIXC, false);
            assertNotNull(dischWi2);

            // Even with spreader info, UNKNOWN doors on the units are expected back as UNKNOWN.
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_LANE);

            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_LANE);

            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_LANE);

            // As in the AGV test, NORTH stored on the units is expected back as AFT.
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_LANE);

            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_LANE);

            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, EcEventContextEnum.QC_LANE);

            endHibernate();
        }
        catch (Exception inE) {
            endHibernate();
            fail("testGetCurrentContainersArrangementOnAgv() - exception thrown " + inE);
        } finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipId1);
            InventoryTestUtils.purgeUnitsByEqId(equipId2);
            endHibernate();
        }
    }

    /**
     * Tests for TwinRelativeDoorDirections private getEciPositionForPutContainerOnAgv() for forced yard moves.
     */
    public void testGetEciPositionForForceContainerOnAgvYardMove() {
        // Ids "TEST0C03" and "TEST0C04", so these units do not collide with the discharge units.
        String equipId3 = UFV_PREFIX + BLOCK_PREFIXC + "03";
        String equipId4 = UFV_PREFIX + BLOCK_PREFIXC + "04";

        try {
            startHibernateAtYard1111();

            // Inter-block moves from block 0B to 0C with the same slot name on both sides;
            // !DISCHARGE_TO_QCLANE supplies false for the last flag.
            WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
                    _vesselVisitKey, "0011.1", "0011.1", equipId3, null, BLOCK_PREFIXB, BLOCK_PREFIXC, !DISCHARGE_TO_QCLANE);
            WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
                    _vesselVisitKey, "0012.1", "0012.1", equipId4, null, BLOCK_PREFIXB, BLOCK_PREFIXC, !DISCHARGE_TO_QCLANE);

            // There is no crane, so no fetch events can be made and spreader info stays off. The
            // FORCE_AGV yard put events alone carry the values, which are expected back unchanged
            // in both carry orders.
            doOneCntrArrangementTest(yardWi1, yardWi2, null,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, EcEventContextEnum.FORCE_AGV);

            doOneCntrArrangementTest(yardWi1, yardWi2, null,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    !GEN_SPREADER_INFO, EcEventContextEnum.FORCE_AGV);

            endHibernate();
        }
        catch (Exception inE) {
            endHibernate();
            fail("testGetEciPositionForPutContainerOnAgvYardMove() - exception thrown " + inE);
        } finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipId3);
            InventoryTestUtils.purgeUnitsByEqId(equipId4);
            endHibernate();
        }
    }

    /**
     * Tests TwinRelativeDoorDirections private determineBlockQcDirection(inQcShortName).
     */
    public void testDetermineBlockDirAtQc() throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, BizViolation {

        startHibernateAtYard1111();

        StackBlock qcPlatformBlock;

        // The flag is flipped between the two halves, so the same crane name is built first as
        // single-trolley and then as two-trolley.
        boolean isSingleTrolleyCase = true;
        // For the single-trolley crane, initQcChe returns normally only if the platform lookup
        // throws BizViolation; a null return would fail its assertNotNull.
        Che qcCheNoPlatform = initQcChe("ZC011", "ZC01TZ", isSingleTrolleyCase);
        HibernateApi.getInstance().flush();
        try {
            // A BizViolation here is treated as no platform, so both ways of reporting a missing
            // platform reach the assertNull below.
            qcPlatformBlock = ControlUtils.getQcPlatformBlock(qcCheNoPlatform.getCheShortName());
        }
        catch (BizViolation inBv) {
            qcPlatformBlock = null;
        }
        assertNull("testDetermineBlockDirAtQc() - expected no platform block", qcPlatformBlock);
        // With no platform block the direction is still expected SOUTH, the direction initQcChe
        // gave the crane's transfer-zone block.
        CompassDirectionEnum dirNoPlatform = invokeDetermineBlockDirAtQc(qcCheNoPlatform.getCheShortName());
        assertEquals("testDetermineBlockDirAtQc() - expected SOUTH instead of " + dirNoPlatform,
                CompassDirectionEnum.SOUTH, dirNoPlatform);

        isSingleTrolleyCase = false;
        // Rebuilds the same crane name as two-trolley; the assertion below needs a platform block
        // to exist now.
        Che qcCheWPlatform = initQcChe("ZC011", "ZC01TZ", isSingleTrolleyCase);
        HibernateApi.getInstance().flush();
        assertNotNull("testDetermineBlockDirAtQc() - expected platform block",
                ControlUtils.getQcPlatformBlock(qcCheWPlatform.getCheShortName()));
        CompassDirectionEnum dirWithPlatform = invokeDetermineBlockDirAtQc(qcCheWPlatform.getCheShortName());
        assertEquals("testDetermineBlockDirAtQc() - expected SOUTH instead of " + dirWithPlatform,
                CompassDirectionEnum.SOUTH, dirWithPlatform);

        endHibernate();
    }

    /**
     * Calls the private static determineBlockQcDirection(String) by reflection with the crane
     * short name, with the same access and exception rules as the other reflection helpers.
     */
    @NotNull
    private static CompassDirectionEnum invokeDetermineBlockDirAtQc(@NotNull String inQcShortName)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = TwinRelativeDoorDirections.class.getDeclaredMethod
                ("determineBlockQcDirection", String.class);
        m.setAccessible(true);
        return (CompassDirectionEnum) m.invoke(null, inQcShortName);
    }

    /**
     * Tests for TwinRelativeDoorDirections constructor TwinRelativeDoorDirections(WorkInstruction, WorkInstruction).
     */
    public void testTwinRelativeDoorDirections() {
        // Ids 0C 01 to 04 serve the discharge and yard units, and 0A 05 and 06 the load units.
        String equipId1 = UFV_PREFIX + BLOCK_PREFIXC + "01";
        String equipId2 = UFV_PREFIX + BLOCK_PREFIXC + "02";
        String equipId3 = UFV_PREFIX + BLOCK_PREFIXC + "03";
        String equipId4 = UFV_PREFIX + BLOCK_PREFIXC + "04";
        String equipId5 = UFV_PREFIX + BLOCK_PREFIXA + "05";
        String equipId6 = UFV_PREFIX + BLOCK_PREFIXA + "06";
        // Named true flags; the call sites pass them negated, e.g. !expectUndefined, to supply
        // false, so each argument reads as an expectation.
        boolean expectDoorsUndefined = true;
        boolean expectUndefined = true;
        boolean expectFirstTwinInward = true;
        boolean expectSecondTwinInward = true;
        boolean genSpreaderInfo = GEN_SPREADER_INFO;

        try {
            DeckingTestUtils.BlockTZPair blTzPair;
            startHibernateAtYard1111();

            // Builds ASC block 0ACMP and wheeled transfer zone WA. It purges the block's existing
            // transfer-zone associations, then finds or creates a ROWHIGH link between the two.
            blTzPair = new DeckingTestUtils.BlockTZPair();
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIXA + "CMP",
                                                                      YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEA,
                                                                     YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock,
                                                              TZBlockAssociationEnum.ROWHIGH);
            // Setup is split over three sessions: first the block link, then the stack status and
            // move-kind flag for WA, then the crane and work.
            endHibernate();

            startHibernateAtYard1111();
            ControlTestUtils.initializeStackStatusForBlock(TZ_WS_NAMEA);
            // WS move kinds are allowed on the WA transfer zone before any load plans use block
            // 0A.
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

            endHibernate();

            startHibernateAtYard1111();
            Che qcChe = initQcChe("ZC011", "ZC01TZ", false);
            Serializable qcCheKey = qcChe.getPrimaryKey();
            HibernateApi.getInstance().flush();

            // Two loads from block 0A to vessel slots "01.01.82" and "01.03.82", twinned by
            // twinUpPlans before the null checks.
            WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                    _vesselVisitKey, "01.01.82", qcCheKey, "0011.1", equipId5, null, BLOCK_PREFIXA, true);
            WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                    _vesselVisitKey, "01.03.82", qcCheKey, "0012.1", equipId6, null, BLOCK_PREFIXA, true);
            ControlTestUtils.twinUpPlans(loadWi5, loadWi6);
            assertNotNull(loadWi5);
            assertNotNull(loadWi6);

            // now since it is a load, just set the door directions direct from the plan.
            loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi6.updateWiDoorDirection(DoorDirectionEnum.AFT);
            // With a null context and no spreader info, the seeding step only purges events. The
            // carry and door arguments therefore seed nothing, and the result rests on the plan
            // doors set above: defined, and neither twin inward.
            doOneTwinRelativeDoorDirectionsTest(qcChe, loadWi5, loadWi6,
                    !expectDoorsUndefined, !expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !genSpreaderInfo, null);

            // The final flag sends dischWi1 to the QC lane and dischWi2 elsewhere.
            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0011.1", equipId1, null, BLOCK_PREFIXC, DISCHARGE_TO_QCLANE);
            assertNotNull(dischWi1);
            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0012.1", equipId2, null, BLOCK_PREFIXC, !DISCHARGE_TO_QCLANE);
            assertNotNull(dischWi2);

            // Carried FWD then AFT with doors FWD then AFT: both flags are expected defined and
            // neither twin inward.
            doOneTwinRelativeDoorDirectionsTest(qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, !expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !genSpreaderInfo, EcEventContextEnum.QC_AGV);

            // Swapping the doors to AFT then FWD for the same carry order is expected to make both
            // twins inward.
            doOneTwinRelativeDoorDirectionsTest(qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, !expectUndefined, expectFirstTwinInward, expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    !genSpreaderInfo, EcEventContextEnum.QC_AGV);

            // Swapping the carry order instead, AFT then FWD with doors FWD then AFT, is also
            // expected to make both inward. The expectation therefore follows doors relative to
            // carry position, not doors alone.
            doOneTwinRelativeDoorDirectionsTest(qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, !expectUndefined, expectFirstTwinInward, expectSecondTwinInward,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !genSpreaderInfo, EcEventContextEnum.QC_AGV);

            // UNKNOWN carry positions are expected to make the whole pair undefined, with neither
            // twin inward.
            doOneTwinRelativeDoorDirectionsTest(qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.UNKNOWN, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    !genSpreaderInfo, EcEventContextEnum.QC_AGV);

            // Known carry positions but UNKNOWN doors: only the doors are expected undefined, not
            // the pair overall.
            doOneTwinRelativeDoorDirectionsTest(qcChe, dischWi1, dischWi2,
                    expectDoorsUndefined, !expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    !genSpreaderInfo, EcEventContextEnum.QC_AGV);

            // Spreader info with a null context: there are no put events, so the fetch events and
            // the FWD and AFT unit doors must give a defined, not-inward pair.
            doOneTwinRelativeDoorDirectionsTest(qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, !expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, null);

            // start trying yard moves.
            WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
                    _vesselVisitKey, "0011.1", "0011.1", equipId3, null, BLOCK_PREFIXB, BLOCK_PREFIXC, false);
            WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
                    _vesselVisitKey, "0012.1", "0012.1", equipId4, null, BLOCK_PREFIXB, BLOCK_PREFIXC, false);
            // The yard units get their door directions directly on the unit, FWD and AFT, because
            // no crane or plan supplies them.
            yardWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
            yardWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

            // Yard pair with no events and no crane: expected defined from the unit doors alone.
            doOneTwinRelativeDoorDirectionsTest(null, yardWi1, yardWi2,
                    !expectDoorsUndefined, !expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !genSpreaderInfo, null);

            // Moves only the second unit into yard slot "0C0012.1", and the pair is still expected
            // defined.
            yardWi2.getWiUfv().correctPosition(LocPosition.createYardPosition(
                    getYrd1111(), "0C0012.1", null, EquipBasicLengthEnum.BASIC20, true), true);

            doOneTwinRelativeDoorDirectionsTest(null, yardWi1, yardWi2,
                    !expectDoorsUndefined, !expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !genSpreaderInfo, null);
            // 2nd is done, 1st is not.

            yardWi1.getWiUfv().correctPosition(LocPosition.createYardPosition(
                    getYrd1111(), TZ_WS_NAMEB, null, EquipBasicLengthEnum.BASIC20, true), true);
            // Both units are now placed at transfer zone WB, and both moves are marked
            // CARRY_UNDERWAY.
            yardWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            yardWi2.getWiUfv().correctPosition(LocPosition.createYardPosition(
                    getYrd1111(), TZ_WS_NAMEB, null, EquipBasicLengthEnum.BASIC20, true), true);
            yardWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            // While underway with no put events, the pair is expected undefined even though the
            // unit doors are still known.
            doOneTwinRelativeDoorDirectionsTest(null, yardWi1, yardWi2,
                    !expectDoorsUndefined, expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !genSpreaderInfo, null);

            // Repeated unchanged: the purge and reseed leave the same state, so the same result is
            // expected.
            doOneTwinRelativeDoorDirectionsTest(null, yardWi1, yardWi2,
                    !expectDoorsUndefined, expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !genSpreaderInfo, null);

            // FORCE_AGV yard put events with carry FWD then AFT are expected to make the underway
            // pair defined again.
            doOneTwinRelativeDoorDirectionsTest(null, yardWi1, yardWi2,
                    !expectDoorsUndefined, !expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !genSpreaderInfo, EcEventContextEnum.FORCE_AGV);

            // Changes the second instruction's own position, not the unit's, to the yard slot.
            // With events purged again by the null context, the pair is expected undefined.
            yardWi2.updateWiPosition(LocPosition.createYardPosition(
                    getYrd1111(), "0C0012.1", null, EquipBasicLengthEnum.BASIC20, true));
            doOneTwinRelativeDoorDirectionsTest(null, yardWi1, yardWi2,
                    !expectDoorsUndefined, expectUndefined, !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !genSpreaderInfo, null);

            endHibernate();
        }
        catch (Exception inE) {
            endHibernate();
            fail("testCalcSpreaderOffsetCompDir() - exception thrown " + inE);
        } finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipId1);
            InventoryTestUtils.purgeUnitsByEqId(equipId2);
            endHibernate();
        }
    }

    /**
     * Seeds state the same way as the arrangement cases, then builds a TwinRelativeDoorDirections
     * for the pair through its public constructor. It checks four flags: doors undefined, whole
     * pair undefined, and each twin inward. Each assertion message includes the expected value,
     * which shows which flag failed. No reflection is involved, so no checked exceptions are
     * declared.
     */
    private static void doOneTwinRelativeDoorDirectionsTest(@Nullable Che inQcChe, WorkInstruction inWi1, WorkInstruction inWi2,
                                                            boolean inExpectDoorsUndef, boolean inExpectUndef,
                                                            boolean inExpect1stTwinInward, boolean inExpect2ndTwinInward,
                                                            CarryPositionEnum inCp1, CarryPositionEnum inCp2,
                                                            DoorDirectionEnum inDd1, DoorDirectionEnum inDd2,
                                                            boolean inGenSpreaderInfo, EcEventContextEnum inEcEventContext) {
        setUpInspectInfoForArrangementTest(inWi1, inWi2, inQcChe, inCp1, inCp2, inDd1, inDd2, inGenSpreaderInfo,
                                           inEcEventContext);
        TwinRelativeDoorDirections twinRelDoors = new TwinRelativeDoorDirections(inWi1, inWi2);
        assertEquals("doOneTwinRelativeDoorDirectionsTest() doors - " + inExpectDoorsUndef, inExpectDoorsUndef, twinRelDoors.areDoorsUndefined());
        assertEquals("doOneTwinRelativeDoorDirectionsTest() overall - " + inExpectUndef, inExpectUndef, twinRelDoors.isUndefined());
        assertEquals("doOneTwinRelativeDoorDirectionsTest() #1 - " + inExpect1stTwinInward, inExpect1stTwinInward, twinRelDoors.isFirstTwinInward());
        assertEquals("doOneTwinRelativeDoorDirectionsTest() #2 - " + inExpect2ndTwinInward, inExpect2ndTwinInward, twinRelDoors.isSecondTwinInward());
    }

    /**
     * @param inQcName               Qc name
     * @param inQcTzName             QC TZ name
     * @param inIsSingleTrolleyCase  True if 1 trolley case
     * @return Qc crane Che
     */
    @NotNull
    private static Che initQcChe(String inQcName, String inQcTzName, boolean inIsSingleTrolleyCase) {
        // Creates the crane, then turns its transfer-zone and platform blocks SOUTH. A
        // BizViolation from either lookup is swallowed and that block is left unchanged, so a
        // crane without a platform still returns normally. The assertNotNull calls fail only when
        // a lookup returns null without throwing.
        Che qcChe = ControlTestUtils.initQcChe(inQcName, inQcTzName, inIsSingleTrolleyCase);
        // Flushes the new crane before its blocks are looked up by short name.
        HibernateApi.getInstance().flush();
        StackBlock qcTzBlock = null;
        try {
            // Change the direction of the QC TZ block to SOUTH.
            qcTzBlock = ControlUtils.getQcTransferZoneBlock(qcChe.getCheShortName());
            assertNotNull("initQcChe(): qcTzBlock was unexpectedly null", qcTzBlock);
            qcTzBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        }
        catch (BizViolation inBv) {
            qcTzBlock = null;
        }
        // add SOUTH direction to platform block.
        StackBlock qcPlatformBlock = null;
        try {
            qcPlatformBlock = ControlUtils.getQcPlatformBlock(qcChe.getCheShortName());
            assertNotNull("initQcChe(): qcPlatformBlock was unexpectedly null", qcPlatformBlock);
            qcPlatformBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        }
        catch (BizViolation inBv) {
            qcPlatformBlock = null;
        }
        return qcChe;
    }

    /**
     * Tests TwinRelativeDoorDirections private
     * getContainersArrangementOnAgvFromLocPositionsOnVessel(LocPosition, LocPosition, DoorDirectionEnum, DoorDirectionEnum).
     */
    public void testGetContainersArrangementOnAgvFromLocPositionsOnVessel() throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, BizViolation {

        startHibernateAtYard1111();

        // Vessel visit "CVT1784" with a class built from a ship file; both are created in one
        // session, before the positions are made in a second.
        String cvId = "CVT1784";

        // The vessel class, with its bin model, is read from the ship file under testdata.
        VesselClass vesselClass = ControlTestUtils.setUpVesselClassWithBinModelFromShipFile("C11",
                        "testdata/APL.C11.nsd", ContextHelper.getThreadUserContext());

        CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(cvId, vesselClass.getVesclassId(),
                "L1784", ContextHelper.getThreadFacility());
        endHibernate();

        startHibernateAtYard1111();

        DoorDirectionEnum doors1 = DoorDirectionEnum.AFT;
        DoorDirectionEnum doors2 = DoorDirectionEnum.FWD;

        // Vessel slots "011082" and "031082" carry the doors' keys; the first is expected to ride
        // FWD on the vehicle and the second AFT.
        LocPosition pos1 = LocPosition.createVesselPosition(vesselVisit, "011082", doors1.getKey(), true);
        LocPosition pos2 = LocPosition.createVesselPosition(vesselVisit, "031082", doors2.getKey(), true);

        Deque<EciPosition> eciPositions = invokeGetContainersArrangementOnAgvFromLocPositionsOnVessel(pos1, pos2, doors1, doors2);
        // Doors AFT then FWD are expected back unchanged, along with carry positions FWD then AFT.
        assertEciPositions(eciPositions, CarryPositionEnum.FWD, CarryPositionEnum.AFT, doors1, doors2);

        // The same positions relabelled as YARD are expected to give UNKNOWN in every field,
        // though two entries are still returned.
        pos1.setPosLocType(LocTypeEnum.YARD);
        pos2.setPosLocType(LocTypeEnum.YARD);
        eciPositions = invokeGetContainersArrangementOnAgvFromLocPositionsOnVessel(pos1, pos2, doors1, doors2);
        assertEciPositions(eciPositions, CarryPositionEnum.UNKNOWN, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN);

        // Back on VESSEL but with no bin, every field is again expected UNKNOWN. So the
        // expectations require both a vessel location type and a bin for a known arrangement.
        pos1.setPosLocType(LocTypeEnum.VESSEL);
        pos2.setPosLocType(LocTypeEnum.VESSEL);
        pos1.setPosBin(null);
        pos2.setPosBin(null);
        eciPositions = invokeGetContainersArrangementOnAgvFromLocPositionsOnVessel(pos1, pos2, doors1, doors2);
        assertEciPositions(eciPositions, CarryPositionEnum.UNKNOWN, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN);

        endHibernate();
    }

    /**
     * Requires exactly two entries and compares the head of the deque with the first expectation
     * and the tail with the second. The size check runs first, so an empty deque fails before
     * getFirst or getLast could throw. Calling equals on the expected value tolerates a null
     * actual field.
     */
    private void assertEciPositions(Deque<EciPosition> inEciPos, CarryPositionEnum inExpCarryPos1, CarryPositionEnum inExpCarryPos2,
                                    DoorDirectionEnum inDoors1, DoorDirectionEnum inDoors2) {
        assertEquals("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()",
                2, inEciPos.size());
        assertTrue("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()",
                inExpCarryPos1.equals(inEciPos.getFirst().getCarryPositionOnItv()));
        assertTrue("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()",
                inExpCarryPos2.equals(inEciPos.getLast().getCarryPositionOnItv()));
        assertTrue("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()",
                inDoors1.equals(inEciPos.getFirst().getDoorDirectionOnItv()));
        assertTrue("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()",
                inDoors2.equals(inEciPos.getLast().getDoorDirectionOnItv()));
    }

    /**
     * Reports whether one-time setup has already run, using the static flag so every instance of
     * the suite gets the same answer.
     */
    @Override
    protected boolean isSetupInvoked() {
        return _setupInvokedForTwinsTest;
    }

    /**
     * Stores the flag in the static field, shared by all instances.
     */
    @Override
    protected void setSetupInvoked(boolean inSetupInvoked) {
        _setupInvokedForTwinsTest = inSetupInvoked;
    }

    /**
     * Create blocks needed for TZ Decking tests.
     */
    @Override
    protected void createAllBlocksForTZDeckingTests() {
        // Adds three ASC block and transfer-zone pairs, 0ACMP/WA, 0BCMP/WB and 0CCMP/WC, each
        // linked ROWHIGH; the C block differs from A and B only in its fifth argument. A
        // BizViolation from the bollard layout is logged under the DeckingTestUtils logger name
        // and not rethrown, so block setup still completes.
        super.createAllBlocksForTZDeckingTests();
        DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIXA + "CMP", TZ_WS_NAMEA,  3, 5, 2, 5, END_TZ_ROWS_START_AT, false,
                TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIXB + "CMP", TZ_WS_NAMEB,  3, 5, 2, 5, END_TZ_ROWS_START_AT, false,
                TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIXC + "CMP", TZ_WS_NAMEC,  3, 5, 4, 5, END_TZ_ROWS_START_AT, false,
                TZBlockAssociationEnum.ROWHIGH, false);
        try {
            ControlTestUtils.layoutYardWithBollards();
        } catch (BizViolation e) {
            Logger.getLogger(DeckingTestUtils.class.getName()).error(e.getMessage());
        }
    }

    /**
     * Selects which put event setUpInspectInfoForArrangementTest creates for each unit; passing
     * null instead creates none.
     */
    enum EcEventContextEnum {
        QC_LANE,
        QC_AGV,
        FORCE_AGV
    }

    /**
     * Create the discharge fetch EC event of a container from the vessel by the QC.
     *
     * @param inUnitIdName    UFV id
     * @param inQc            Qc Che for discharge fetch
     * @param inSpreaderPosDetails This string goes to ECEVENT_POS_OPERATIONAL_POS_ID,
     *                             used to represent the spreader position, e.g. "M.C.H" or "M.C.L"
     * @return  EcEvent for the discharge fetch
     */
    private static EcEvent createEcEventForDischargeFetchFromVessel(String inUnitIdName, Che inQc, String inSpreaderPosDetails) {
        // The unit id is used as-is as the event's equipment key.
        String equipKey = inUnitIdName;
        // An event of type "QCFL", stamped with the current time and raised by the crane, with its
        // remaining fields left null, false, zero or empty.
        EcEvent evt = EcEvent.create("QCFL", new Date(), inQc, equipKey, null, null, false, 0L, "", "", "", null, null, false);
        String posOpPrefix = EciPosType.QCSPREADER.toString();
        // The operational position id joins the QCSPREADER type name, the crane short name and the
        // details with dots. For an AFT carry it is the type name, then the short name, then
        // "M.C.H".
        String posOpPosId = posOpPrefix + "." + inQc.getCheShortName() + "." + inSpreaderPosDetails;
        evt.setEceventPosOperationalPosId(posOpPosId);
        // The event is saved and flushed, so it is in the database before the code under test
        // looks for it.
        HibernateApi.getInstance().save(evt);
        HibernateApi.getInstance().flush();
        return evt;
    }

    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }
}
