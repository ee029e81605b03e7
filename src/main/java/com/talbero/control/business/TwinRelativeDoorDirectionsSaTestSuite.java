/*
 * Tests how TwinRelativeDoorDirections works out carry positions and door directions for a twin
 * pair of containers on an AGV, and how it decides the quay crane's block direction. Each test
 * opens a Hibernate session at yard 1111 and builds a quay crane CHE and work instructions with
 * the test utilities. setUpInspectInfoForArrangementTest then stages EC events, and optionally
 * spreader fetch events and unit door directions. A new TwinRelativeDoorDirections is then
 * queried, and the answers are checked against the expected enums. Every scenario purges EC events
 * first, and finally blocks reopen a session to purge the test units, so scenarios and reruns
 * start clean.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.decking.BaseTzDeckingTestCase;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Deque;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeTest;

/**
 * Tests TwinRelativeDoorDirections: carry positions and door directions of twin containers on an AGV.
 */
@SuppressWarnings({"JavaDoc", "deprecation"})
public class TwinRelativeDoorDirectionsSaTestSuite extends BaseTzDeckingTestCase {

    // Hands the JUnit test name to the decking base case, which runs that method when the suite
    // executes.
    public TwinRelativeDoorDirectionsSaTestSuite(String inS) {
        super(inS);
    }

    // JUnit 3 builds the suite by reflection from every public method whose name begins with
    // "test".
    public static Test suite() {
        return new TestSuite(TwinRelativeDoorDirectionsSaTestSuite.class);
    }

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        // The base setUp has to run first, because it prepares what the tests rely on. Only after
        // that is DEBUG logging turned on for loggers named after this class.
        super.setUp();
        Logger.getLogger(TwinRelativeDoorDirectionsSaTestSuite.class.getName()).setLevel(Level.DEBUG);
    }
    
    /**
     * Checks the carry positions and door directions of two discharged twin containers put on an AGV.
     */
    public void testGetEciPositionsForPutContainersOnAgv() {
        // Ids are built as prefix + block + number, so equipId1 is "TEST0C01" and equipId2 is
        // "TEST0C02". The finally block purges units by exactly these ids.
        String equipId1 = UFV_PREFIX + BLOCK_PREFIXC + "01";
        String equipId2 = UFV_PREFIX + BLOCK_PREFIXC + "02";

        // Any exception ends the session and fails the test. Whatever happens, the finally block
        // opens a fresh session to purge both units.
        try {
            // Hibernate
            startHibernateAtYard1111();
            // Passing false means this is not the single-trolley case. initQcChe also sets the
            // crane's TZ and platform blocks to SOUTH.
            Che qcChe = initQcChe("ZC011", "ZC01TZ", false);
            Serializable qcCheKey = qcChe.getPrimaryKey();
            // Flushing writes the CHE out before its primary key is handed to the work-instruction
            // factory below.
            HibernateApi.getInstance().flush();

            // Two discharge work instructions are created at slots "0011.1" and "0012.1" in block
            // "0C". They differ only in their unit id, their slot and the final flag. All seven
            // scenarios below reuse this pair.
            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipId1, null, "0C", true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0012.1", equipId2, null, "0C", false);
            assertNotNull(dischWi2);

            // START: unknown doors
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe, CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, !GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // START: known doors
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe, CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // START: doors swap CarryPos in twin
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe, CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // START: NORTH vs AFT equals
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe, CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // VVD has unknown, so default to trolley (or block).
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe, CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT, GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // START: double-skewed containers at trolley end
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe, CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, !GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // START: double-skewed containers spanning trolley
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe, CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // The success path closes its session here, and finally then opens its own session for
            // cleanup.
            endHibernate();
        } catch (Exception inE) { // ensure no other exceptions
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
     * Sets up the EC events for the two work instructions and checks the resulting
     * carry positions and door directions on the AGV.
     */
    private void doOneCntrArrangementTest(
                 WorkInstruction inDischWi1, WorkInstruction inDischWi2, Che inQcChe,
                 CarryPositionEnum inCarryPos1, CarryPositionEnum inCarryPos2,
                 DoorDirectionEnum inDoors1, DoorDirectionEnum inDoors2,
                 CarryPositionEnum inExpectedCarry1, CarryPositionEnum inExpectedCarry2,
                 DoorDirectionEnum inExpectedDoor1, DoorDirectionEnum inExpectedDoor2,
                 Boolean inGenSpreaderInfo, EcEventContextEnum inEcEventContext)
                 throws NoSuchMethodException, IllegalAccessException,
                 InvocationTargetException {

        // The expected values only hold for the events staged here. The staging step purges all
        // earlier EC events first, so one scenario cannot leak into the next even though the same
        // work instructions are reused.
        setUpInspectInfoForArrangementTest(
                inDischWi1, inDischWi2, inQcChe,
                inCarryPos1, inCarryPos2, inDoors1, inDoors2,
                inGenSpreaderInfo, inEcEventContext);

        // The first work instruction gets its own query through a new TwinRelativeDoorDirections.
        // Its carry position and door direction must match the first pair of expectations.
        EciPosition eciPosition1 = getEciPositionForPutContainerOnAgv(inDischWi1);
        assertNotNull("doOneCntrArrangementTest couldn't get eciPosition1", eciPosition1);
        assertEquals("doOneCntrArrangementTest", inExpectedCarry1, eciPosition1.getCarryPositionOnItv());
        assertEquals("doOneCntrArrangementTest", inExpectedDoor1, eciPosition1.getDoorDirection());

        // The second query is independent of the first and is checked against the second pair of
        // expectations.
        EciPosition eciPosition2 = getEciPositionForPutContainerOnAgv(inDischWi2);
        assertNotNull("doOneCntrArrangementTest couldn't get eciPosition2", eciPosition2);
        assertEquals("doOneCntrArrangementTest", inExpectedCarry2, eciPosition2.getCarryPositionOnItv());
        assertEquals("doOneCntrArrangementTest", inExpectedDoor2, eciPosition2.getDoorDirection());
    }

    // ------------------------------------------------------------------------------------
    // Helper methods:

    private static void setUpInspectInfoForArrangementTest(
        WorkInstruction inWi1, WorkInstruction inWi2, @Nullable Che inQcChe,
        CarryPositionEnum inCarryPos1, CarryPositionEnum inCarryPos2,
        DoorDirectionEnum inDoors1, DoorDirectionEnum inDoors2,
        Boolean inGenSpreaderInfo,
        @Nullable EcEventContextEnum inEcEventContext) {
        // Every test reuses its work instructions across scenarios, so all EC events are removed
        // before new ones are created.
        ControlTestUtils.purgeAllEcEvents();

        // The events are tied to containers by the primary equipment id of each work instruction's
        // unit facility visit.
        String equipId1 = inWi1.getWiUfv().getPrimaryEqId();
        String equipId2 = inWi2.getWiUfv().getPrimaryEqId();

        // When spreader info is generated, the put events carry UNKNOWN doors and the real doors
        // are written onto the units further down. Otherwise the put events carry the doors
        // themselves. For example, in the "known doors" case inDoors1 is AFT and GEN_SPREADER_INFO
        // is true, so the event gets UNKNOWN and the unit gets AFT.
        DoorDirectionEnum ecEventDoors1 = inGenSpreaderInfo ? DoorDirectionEnum.UNKNOWN : inDoors1;
        DoorDirectionEnum ecEventDoors2 = inGenSpreaderInfo ? DoorDirectionEnum.UNKNOWN : inDoors2;

        // The context decides which kind of put event is created. A null context matches no
        // branch, so only spreader events, if any, remain after the purge.
        if (EcEventContextEnum.QC_LANE.equals(inEcEventContext)) {
            // generate an event for same WI pushed to qc lane
            createEcEventForDischargePutToQcLane(
                    inQcChe, equipId1, inCarryPos1, ecEventDoors1);
            // The second container's lane event uses the same QC, with its own carry position and
            // doors.
            createEcEventForDischargePutToQcLane(
                    inQcChe, equipId2, inCarryPos2, ecEventDoors2);
        } else if (EcEventContextEnum.QC_AGV.equals(inEcEventContext)) {
            // generate an event for same WI pushed to agv
            createEcEventForDischargePutToAgv(
                    ControlTestUtils.initLiftAgvChe("AGVSTB"), equipId1, inCarryPos1, ecEventDoors1);
            // Both AGV events use the CHE set up under "AGVSTB", so the two containers are
            // reported on one AGV.
            createEcEventForDischargePutToAgv(
                    ControlTestUtils.initLiftAgvChe("AGVSTB"), equipId2, inCarryPos2, ecEventDoors2);
        } else if (EcEventContextEnum.FORCE_AGV.equals(inEcEventContext)) {
            // generate an event for another WI forced to agv
            createEcEventForYardPutToAgv(
                    ControlTestUtils.initLiftAgvChe("AGVSTB"), equipId1, inCarryPos1, ecEventDoors1);
            // The forced-AGV branch works like the discharge AGV branch but creates yard put
            // events. Yard tests reach it with a null QC.
            createEcEventForYardPutToAgv(
                    ControlTestUtils.initLiftAgvChe("AGVSTB"), equipId2, inCarryPos2, ecEventDoors2);
        }

        // Spreader fetch events need a QC, so callers that pass a null CHE, as the yard tests do,
        // skip this step even when the flag is set.
        if (inGenSpreaderInfo && inQcChe != null) {
            // An AFT carry position maps to "H", and FWD or UNKNOWN maps to "L". Carries of AFT
            // then FWD therefore give the spreader strings "M.C.H" and "M.C.L".
            String spreaderPos1 = CarryPositionEnum.AFT.equals(inCarryPos1) ? "H" : "L";
            String spreaderPos2 = CarryPositionEnum.AFT.equals(inCarryPos2) ? "H" : "L";
            // One fetch-from-vessel event is created per container on the QC, carrying the
            // spreader string built above.
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(equipId1, inQcChe, "M.C." + spreaderPos1);
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(equipId2, inQcChe, "M.C." + spreaderPos2);
            // With spreader info, the door directions reach the test through the units' current
            // door direction and not through the put events.
            inWi1.getWiUfv().updateCurrentDoorDir(inDoors1);
            inWi2.getWiUfv().updateCurrentDoorDir(inDoors2);
        }
    }

    // Each call builds a new TwinRelativeDoorDirections, so no state carries over between queries.
    // It passes the work instruction's work queue and unit facility visit.
    @NotNull
    private EciPosition getEciPositionForPutContainerOnAgv(@NotNull WorkInstruction inWi) {
        TwinRelativeDoorDirections twinRelDoors = new TwinRelativeDoorDirections();
        return twinRelDoors.getEciPositionForPutContainerOnAgv(inWi.getWiWorkQueue(), inWi.getWiUfv());
    }

    // Builds a new instance as well. As assertEciPositions checks, the first element of the
    // returned deque belongs to inPos1 and the last to inPos2.
    @NotNull
    private Deque<EciPosition> getContainersArrangementOnAgvFromLocPositionsOnVessel(
        LocPosition inPos1, LocPosition inPos2,
        @NotNull DoorDirectionEnum inDoorDirection1, @NotNull DoorDirectionEnum inDoorDirection2) {

        TwinRelativeDoorDirections twinRelDoors = new TwinRelativeDoorDirections();
        return twinRelDoors.getContainersArrangementOnAgvFromLocPositionsOnVessel(
                inPos1, inPos2, inDoorDirection1, inDoorDirection2);
    }

    // --------------------------------------------------------------------------------
    // Discharge put container on qclane test

    /**
     * Checks qc/lane CarryPosititon assignment for discharging twins.  Note, the EC events
     * are what changes the carry positions on the ITVs in these tests, not the work queue
     * changes.  Thus, the work queue changes are really only of consequence if needing
     * to trigger force-agv.
     *
     */
    public void testGetEciPositionForPutContainerOnQcLane() {
        
        // These are the same ids as in the AGV test ("TEST0C01", "TEST0C02"), purged again in
        // finally.
        String equipId1 = UFV_PREFIX + BLOCK_PREFIXC + "01";
        String equipId2 = UFV_PREFIX + BLOCK_PREFIXC + "02";

        try {
            // Hibernate
            startHibernateAtYard1111();
            // A crane named "QC011" with TZ "QC01TZ" is used here. initQcChe again sets its blocks
            // to SOUTH.
            Che qcChe = initQcChe("QC011", "QC01TZ", false);
            Serializable qcCheKey = qcChe.getPrimaryKey();
            HibernateApi.getInstance().flush();

            // The discharge pair matches the AGV test: slots "0011.1" and "0012.1" in block "0C",
            // differing only in the final flag.
            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipId1, null, "0C", true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0012.1", equipId2, null, "0C", false);
            assertNotNull(dischWi2);

            // START: unknown doors
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, GEN_SPREADER_INFO,
                    EcEventContextEnum.QC_LANE);

            // START: known doors
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, GEN_SPREADER_INFO,
                    EcEventContextEnum.QC_LANE);

            // START: doors swap CarryPos in twin
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, GEN_SPREADER_INFO,
                    EcEventContextEnum.QC_LANE);

            // START: NORTH vs AFT equals
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, GEN_SPREADER_INFO,
                    EcEventContextEnum.QC_LANE);

            // Discharge twin where vessel does not define door directions
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT, GEN_SPREADER_INFO ,
                    EcEventContextEnum.QC_LANE) ;

            // START: double-skewed containers at trolley end
            doOneCntrArrangementTest(dischWi1, dischWi2, qcChe,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, GEN_SPREADER_INFO,
                    EcEventContextEnum.QC_LANE) ;
            // Closes the working session before finally opens one for cleanup.
            endHibernate();
        } catch (Exception inE) { // ensure no other exceptions
            endHibernate();
            fail("testGetCurrentContainersArrangementOnAgv() - exception thrown " + inE);
        } finally {
            // Cleanup runs in its own session whether the test passed or failed.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipId1);
            InventoryTestUtils.purgeUnitsByEqId(equipId2);
            endHibernate();
        }
    }

    // --------------------------------------------------------------------------------
    // Force container twin to agv test

    public void testGetEciPositionForForceContainerOnAgvYardMove() {
        // This test uses separate ids, "TEST0C03" and "TEST0C04".
        String equipId3 = UFV_PREFIX + BLOCK_PREFIXC + "03";
        String equipId4 = UFV_PREFIX + BLOCK_PREFIXC + "04";

        try {
            // Hibernate
            startHibernateAtYard1111();

            // These are inter-block moves from "0B" to "0C" at the same slot for source and
            // target. No QC is involved, so the scenarios pass a null CHE and no spreader events
            // are created.
            WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", equipId3, null, "0B", "0C", false);
            WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1", "0012.1", equipId4, null, "0B", "0C", false);

            // Yard AFT probably does not make sense if specified by vessel doors
            doOneCntrArrangementTest(yardWi1, yardWi2, null,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, !GEN_SPREADER_INFO,
                    EcEventContextEnum.FORCE_AGV);

            // The second forced-AGV scenario swaps both the carry positions and the doors. The
            // expected values equal the inputs here too.
            doOneCntrArrangementTest(yardWi1, yardWi2, null,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, !GEN_SPREADER_INFO,
                    EcEventContextEnum.FORCE_AGV);
            // Ends the working session. finally reopens one to purge the two units.
            endHibernate();
        } catch (Exception inE) { // ensure no other exceptions
            endHibernate();
            fail("testGetEciPositionForPutContainerOnAgvYardMove() - exception thrown " + inE);
        } finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipId3);
            InventoryTestUtils.purgeUnitsByEqId(equipId4);
            endHibernate();
        }
    }

    // --------------------------------------------------------------------------------
    // Determine TZ block at QC tests

    /**
     * Try creating unit in a Che's block with no platform, and one with a platform.
     * <p/>
     * Creation in 1st case should have failed, before we send the exception to the client of this.
     *
     */
    public void testDetermineBlockDirAtQc() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, BizViolation {
        // Stays null unless the platform lookup returns a block.
        StackBlock qcPlatformBlock;
        startHibernateAtYard1111();

        // Case 1 has no platform.  In case 2, create one

        // Case 1: no platform, single trolley
        boolean isSingleTrolleyCase = true;
        // A single-trolley crane is set up for case 1. initQcChe catches a BizViolation from the
        // platform lookup, so a crane without a platform can still be initialised.
        Che qcCheNoPlatform = initQcChe("ZC011", "ZC01TZ", isSingleTrolleyCase);
        HibernateApi.getInstance().flush();

        // This last creation should have failed.  Verify platform was not found
        qcPlatformBlock = null;
        // If getQcPlatformBlock throws a BizViolation, the variable keeps its null, so the
        // assertion accepts either a thrown violation or a null return.
        try {
            qcPlatformBlock = ControlUtils.getQcPlatformBlock(qcCheNoPlatform.getCheShortName());
        } catch (BizViolation inBv) {
            // do nothing - already null
        }
        assertNull("testDetermineBlockDirAtQc() - expected no platform block", qcPlatformBlock);

        // Get discharging ContainersArrangementOnAgv.  This shouldn't bomb and yell at us.
        // But, in general, should revert to trolley arrangement - SOUTH
        CompassDirectionEnum dirNoPlatform = determineBlockDirAtQc(qcCheNoPlatform.getCheShortName());
        // SOUTH is the direction initQcChe wrote onto the crane's blocks, and it is expected even
        // without a platform.
        assertEquals("testDetermineBlockDirAtQc() - expected SOUTH instead of " + dirNoPlatform, CompassDirectionEnum.SOUTH, dirNoPlatform);

        // Case 2: Same as case 1, but create platform, which should be at SOUTH.
        Che qcCheWPlatform = initQcChe("ZC011", "ZC01TZ", false);
        // Flushes the second CHE so the platform lookup below can find it by short name.
        HibernateApi.getInstance().flush();
        // A BizViolation here is not caught. It propagates out of the test method, which declares
        // it, and fails the test.
        assertNotNull("testDetermineBlockDirAtQc() - expected platform block", ControlUtils.getQcPlatformBlock(qcCheWPlatform.getCheShortName()));

        // Get discharging ContainersArrangementOnAgv, with a platform present
        CompassDirectionEnum dirWithPlatform = determineBlockDirAtQc(qcCheWPlatform.getCheShortName());
        // With a platform present the answer must still be SOUTH, matching the direction initQcChe
        // set on both blocks.
        assertEquals("testDetermineBlockDirAtQc() - expected SOUTH instead of " + dirWithPlatform, CompassDirectionEnum.SOUTH, dirWithPlatform);

        // This test has no finally block, so the session is closed only on the success path.
        endHibernate();
    }

    // A new TwinRelativeDoorDirections resolves the block direction from the QC's short name
    // alone.
    @NotNull
    private CompassDirectionEnum determineBlockDirAtQc(@NotNull String inQcShortName) {
        TwinRelativeDoorDirections twinRelDoors = new TwinRelativeDoorDirections();
        return twinRelDoors.determineBlockQcDirection(inQcShortName);
    }

    // --------------------------------------------------------------------------------
    // Door relativity tests

    public void testTwinRelativeDoorDirections() {
        // Ids "TEST0C01" through "TEST0C04" are for discharge and yard moves in block 0C.
        String equipId1 = UFV_PREFIX + BLOCK_PREFIXC + "01";
        String equipId2 = UFV_PREFIX + BLOCK_PREFIXC + "02";
        String equipId3 = UFV_PREFIX + BLOCK_PREFIXC + "03";
        String equipId4 = UFV_PREFIX + BLOCK_PREFIXC + "04";
        // Ids "TEST0A05" and "TEST0A06" are for the load pair from block 0A. All six are purged in
        // finally.
        String equipId5 = UFV_PREFIX + BLOCK_PREFIXA + "05";
        String equipId6 = UFV_PREFIX + BLOCK_PREFIXA + "06";

        // These flags are all true so that call sites read as named expectations. Passing a flag
        // negated gives false.
        boolean expectDoorsUndefined = true;
        boolean expectUndefined = true;
        boolean expectFirstTwinInward = true;
        boolean expectSecondTwinInward = true;
        final boolean genSpreaderInfo = true;

        // On any exception the session is ended and the test fails. finally then purges all six
        // units in a fresh session.
        try {
            // Hibernate at 1111
            startHibernateAtYard1111();

            // create local "0A" block.  Needed a few times over
            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            // Finds or creates ASC block "0ACMP" with default ASC field values, and wheeled TZ
            // block "WA" with default wheeled-TZ values.
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

            // First, purge all ABN TZ associations, then create one.
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());

            // Create the ABN to TZ associations
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
            // Ending the session commits the blocks and their ROWHIGH association before the next
            // session relies on them.
            endHibernate();

            // Start a new Hibernate session to flush these bin map creations to the DB
            startHibernateAtYard1111();

            // Stack status is set up for the wheeled TZ "WA", and the WS move kind is then allowed
            // on that TZ block.
            ControlTestUtils.initializeStackStatusForBlock(TZ_WS_NAMEA);
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

            // The stack-status and move-kind changes are committed before the CHE and work
            // instructions are created.
            endHibernate();

            // Hibernate again
            startHibernateAtYard1111();
            // The QC is created only after the yard layout for 0A has been committed.
            Che qcChe = initQcChe("ZC011", "ZC01TZ", false);
            Serializable qcCheKey = qcChe.getPrimaryKey();
            // Flushes so the CHE's key can be used for the load work instructions.
            HibernateApi.getInstance().flush();

            // Create load WIs for block 0A
            WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", qcCheKey, "0011.1", equipId5, null, "0A", true);
            // The second load work instruction goes to vessel slot "01.03.82", beside the first
            // one's "01.01.82", and both come from block "0A".
            WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", qcCheKey, "0012.1", equipId6, null, "0A", true);
            // Twinning the two plans makes them a pair, which is what TwinRelativeDoorDirections
            // evaluates.
            ControlTestUtils.twinUpPlans(loadWi5, loadWi6);

            assertNotNull(loadWi5);
            assertNotNull(loadWi6);

            WorkInstruction dischWi1, dischWi2;

            // Set doors that differ of these flat bed unit to each other
            loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);
            // With carry FWD/AFT, the doors FWD/AFT each face their own end of the AGV, so neither
            // twin is expected to be inward. The reverse, doors AFT/FWD on the same carries, is
            // the inward case tested further down.
            loadWi6.updateWiDoorDirection(DoorDirectionEnum.AFT);
            // First twin should be outward

            doOneTwinRelativeDoorDirectionsTest(
                    qcChe, loadWi5, loadWi6,
                    !expectDoorsUndefined, !expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, null);

            // The discharge pair is created only after the load-pair check, in the same session.
            dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipId1, null, "0C", true);
            assertNotNull(dischWi1);
            dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0012.1", equipId2, null, "0C", false);
            assertNotNull(dischWi2);

            // With a QC_AGV context, carry FWD/AFT and doors FWD/AFT, nothing is undefined and
            // both twins are outward, the same result as the load pair.
            doOneTwinRelativeDoorDirectionsTest(
                    qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, !expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Case 1: inward doors. Nothing is undefined at this point.
            doOneTwinRelativeDoorDirectionsTest(
                    qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, !expectUndefined,
                    expectFirstTwinInward, expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                    !GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Case 2: Doors inward, but carry position have flipped. So, still nothing is undefined.
            doOneTwinRelativeDoorDirectionsTest(
                    qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, !expectUndefined,
                    expectFirstTwinInward, expectSecondTwinInward,
                    CarryPositionEnum.AFT, CarryPositionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Case 3: no door directions assigned.  This will cause AGV trolley, and CarryPositions unknown for all
            doOneTwinRelativeDoorDirectionsTest(
                    qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.UNKNOWN, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    !GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Case 4: doors unknown, carry positions known.
            doOneTwinRelativeDoorDirectionsTest(
                    qcChe, dischWi1, dischWi2,
                    expectDoorsUndefined, !expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN,
                    !GEN_SPREADER_INFO, EcEventContextEnum.QC_AGV);

            // Case 5: spreader info, but no EC event context.
            doOneTwinRelativeDoorDirectionsTest(
                    qcChe, dischWi1, dischWi2,
                    !expectDoorsUndefined, !expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    GEN_SPREADER_INFO, null);

            // Case 6: two twins for yard move.  First and second should be outward.
            final WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", equipId3, null, "0B", "0C", false);
            // The second yard move sits at slot "0012.1", next to the first at "0011.1", both
            // moving from 0B to 0C.
            final WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1", "0012.1", equipId4, null, "0B", "0C", false);

            // With no spreader events or put events for these moves, the units' current door
            // directions are the door data available here.
            yardWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
            yardWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

            // A null CHE and a null context mean only the EC purge runs. Setup creates no events
            // at all.
            doOneTwinRelativeDoorDirectionsTest(
                    null, yardWi1, yardWi2,
                    !expectDoorsUndefined, !expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, null);

            // Case 7: Use same work instructions, but correct yardWi2 to be 20-foot.  Should impact twin-size test.
            yardWi2.getWiUfv().correctPosition(LocPosition.createYardPosition(getYrd1111(), "0C0012.1", null, EquipBasicLengthEnum.BASIC20, true), true);

            // Case 7: yardWi2 was corrected to a 20-foot basic length at "0C0012.1". The
            // expectations stay those of case 6.
            doOneTwinRelativeDoorDirectionsTest(
                    null, yardWi1, yardWi2,
                    !expectDoorsUndefined, !expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, null);

            // Case 8: Now, put both units on the WB block with the carry underway.  Expect outward doors.
            yardWi1.getWiUfv().correctPosition(LocPosition.createYardPosition(getYrd1111(), "WB", null, EquipBasicLengthEnum.BASIC20, true), true);
            // Both units are moved onto the wheeled TZ "WB" as 20-foot, and their moves are marked
            // CARRY_UNDERWAY. This is the state in which the overall result is expected to be
            // undefined while the doors stay defined.
            yardWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            yardWi2.getWiUfv().correctPosition(LocPosition.createYardPosition(getYrd1111(), "WB", null, EquipBasicLengthEnum.BASIC20, true), true);
            // Both work instructions need this stage for case 8. yardWi1 was set just above.
            yardWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            // Case 8: isUndefined is expected true, while the door check stays defined and neither
            // twin is inward.
            doOneTwinRelativeDoorDirectionsTest(
                    null, yardWi1, yardWi2,
                    !expectDoorsUndefined, expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, null);

            // Case 9: Same as case #8.
            doOneTwinRelativeDoorDirectionsTest(
                    null, yardWi1, yardWi2,
                    !expectDoorsUndefined, expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, null);

            // Case 10: Same as case #8 but with FORCE_AGV.
            doOneTwinRelativeDoorDirectionsTest(
                    null, yardWi1, yardWi2,
                    !expectDoorsUndefined, !expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, EcEventContextEnum.FORCE_AGV);

            // Case 11: Update yardWi2's position to the yard slot.
            yardWi2.updateWiPosition(LocPosition.createYardPosition(getYrd1111(), "0C0012.1", null, EquipBasicLengthEnum.BASIC20, true));

            // After yardWi2's planned position is moved back to "0C0012.1", the overall result is
            // still expected to be undefined.
            doOneTwinRelativeDoorDirectionsTest(
                    null, yardWi1, yardWi2,
                    !expectDoorsUndefined, expectUndefined,
                    !expectFirstTwinInward, !expectSecondTwinInward,
                    CarryPositionEnum.FWD, CarryPositionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                    !GEN_SPREADER_INFO, null);

            // End final hibernate session
            endHibernate();
        } catch (Exception inE) { // ensure no other exceptions
            endHibernate();
            // The exception message names another method, but the failure itself is what marks the
            // test as failed.
            fail("testCalcSpreaderOffsetCompDir() - exception thrown " + inE);
        } finally {
            // The cleanup session purges all six units, including the two load units from block
            // 0A.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipId1);
            InventoryTestUtils.purgeUnitsByEqId(equipId2);
            InventoryTestUtils.purgeUnitsByEqId(equipId3);
            InventoryTestUtils.purgeUnitsByEqId(equipId4);
            InventoryTestUtils.purgeUnitsByEqId(equipId5);
            InventoryTestUtils.purgeUnitsByEqId(equipId6);
            endHibernate();
        }
    }

    // Stages events and unit doors for a pair of work instructions, then builds
    // TwinRelativeDoorDirections from that pair. Four flags are checked: doors undefined, overall
    // undefined, first twin inward and second twin inward. Unlike doOneCntrArrangementTest, it
    // checks no carry positions.
    private static void doOneTwinRelativeDoorDirectionsTest(
            @Nullable Che inQcChe, WorkInstruction inWi1, WorkInstruction inWi2,
            boolean inExpectDoorsUndef, boolean inExpectUndef,
            boolean inExpect1stTwinInward, boolean inExpect2ndTwinInward,
            CarryPositionEnum inCp1, CarryPositionEnum inCp2,
            DoorDirectionEnum inDd1, DoorDirectionEnum inDd2,
            boolean inGenSpreaderInfo, EcEventContextEnum inEcEventContext) {

        // Setup UDC and EC events for "discharging" Wis
        setUpInspectInfoForArrangementTest(inWi1, inWi2, inQcChe,
                inCp1, inCp2, inDd1, inDd2, inGenSpreaderInfo, inEcEventContext);

        // The pair constructor works from the work instructions as they stand after the staging
        // step. Each assertion message carries the expected value, which shows which flag failed.
        TwinRelativeDoorDirections twinRelDoors = new TwinRelativeDoorDirections(inWi1, inWi2);
        assertEquals("doOneTwinRelativeDoorDirectionsTest() doors - " + inExpectDoorsUndef, inExpectDoorsUndef, twinRelDoors.areDoorsUndefined());
        assertEquals("doOneTwinRelativeDoorDirectionsTest() overall - " + inExpectUndef, inExpectUndef, twinRelDoors.isUndefined());
        assertEquals("doOneTwinRelativeDoorDirectionsTest() #1 - " + inExpect1stTwinInward, inExpect1stTwinInward, twinRelDoors.isFirstTwinInward());
        assertEquals("doOneTwinRelativeDoorDirectionsTest() #2 - " + inExpect2ndTwinInward, inExpect2ndTwinInward, twinRelDoors.isSecondTwinInward());
    }

    // -------------------------------------------------------------------------------------------
    // Nuther time-saving helper

    // Set block direction to south
    @NotNull
    private static Che initQcChe(String inQcName, String inQcTzName, boolean inIsSingleTrolleyCase) {
        // Creates the crane through ControlTestUtils, then flushes so the block lookups by short
        // name find it.
        final Che qcChe = ControlTestUtils.initQcChe(inQcName, inQcTzName, inIsSingleTrolleyCase);
        HibernateApi.getInstance().flush();

        // Set TZ orientation to SOUTH.  We merely want to ensure a non-null value for the TZ block.
        StackBlock qcTzBlock = null;
        // A BizViolation from the TZ lookup is caught and leaves the variable null, so setup goes
        // on without changing that block.
        try {
            qcTzBlock = ControlUtils.getQcTransferZoneBlock(qcChe.getCheShortName());
            assertNotNull("initQcChe(): qcTzBlock was unexpectedly null", qcTzBlock);
            qcTzBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        }
        catch (BizViolation inBv) {
            // The variable is not read after this point, so only skipping the direction update
            // takes effect.
            qcTzBlock = null;
        }

        // The platform block gets the same SOUTH direction. A crane without a platform reaches the
        // catch below.
        StackBlock qcPlatformBlock = null;
        try {
            qcPlatformBlock = ControlUtils.getQcPlatformBlock(qcChe.getCheShortName());
            assertNotNull("initQcChe(): qcPlatformBlock was unexpectedly null", qcPlatformBlock);
            qcPlatformBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        }

        catch (BizViolation inBv) {
            // Catching the violation is what lets testDetermineBlockDirAtQc set up its crane
            // without a platform.
            qcPlatformBlock = null;
        }
       // The flushed CHE is returned whether or not its blocks were found.
       return qcChe;
    }

    public void testGetContainersArrangementOnAgvFromLocPositionsOnVessel()
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, BizViolation {

        // Builds the vessel class with its bin model from the ship file, creates a visit
        // "CVT1785", and commits both before the positions are made.
        startHibernateAtYard1111();
         String cvId = "CVT1785";
        VesselClass vesselClass = ControlTestUtils.setUpVesselClassWithBinModelFromShipFile("C11", "testdata/APL.C11.nsd",
                ContextHelper.getThreadUserContext());
        CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(cvId, vesselClass.getVesclassId(), "L1785", ContextHelper.getThreadFacility());
        // Ending the session commits the vessel visit before vessel positions are created against
        // it.
        endHibernate();

        startHibernateAtYard1111();
        DoorDirectionEnum doors1 = DoorDirectionEnum.AFT;
        DoorDirectionEnum doors2 = DoorDirectionEnum.FWD;
        // Vessel positions at slots "011082" and "031082" are created, each given the key of its
        // door direction.
        LocPosition pos1 = LocPosition.createVesselPosition(vesselVisit, "011082", doors1.getKey(), true);
        LocPosition pos2 = LocPosition.createVesselPosition(vesselVisit, "031082", doors2.getKey(), true);
        Deque<EciPosition> eciPositions = getContainersArrangementOnAgvFromLocPositionsOnVessel(pos1, pos2, doors1, doors2);
        // Doors AFT and FWD give carries FWD and AFT, so the container with AFT doors is carried
        // FWD. The doors come back unchanged.
        assertEciPositions(eciPositions, CarryPositionEnum.FWD, CarryPositionEnum.AFT, doors1, doors2);

        // The same positions as YARD type yield UNKNOWN for every carry position and door.
        pos1.setPosLocType(LocTypeEnum.YARD);
        pos2.setPosLocType(LocTypeEnum.YARD);
        eciPositions = getContainersArrangementOnAgvFromLocPositionsOnVessel(pos1, pos2, doors1, doors2);
        assertEciPositions(eciPositions, CarryPositionEnum.UNKNOWN, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN);

        pos1.setPosLocType(LocTypeEnum.VESSEL);
        pos2.setPosLocType(LocTypeEnum.VESSEL);
        // Back on VESSEL type but with the bin cleared, the result is again UNKNOWN everywhere.
        pos1.setPosBin(null);
        pos2.setPosBin(null);
        eciPositions = getContainersArrangementOnAgvFromLocPositionsOnVessel(pos1, pos2, doors1, doors2);
        assertEciPositions(eciPositions, CarryPositionEnum.UNKNOWN, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN);

        // No finally block surrounds this test, so the session is closed only when every assertion
        // passes.
        endHibernate();
    }

    // Exactly two positions are required. The first element is checked against the first
    // expectations and the last against the second. equals is called on the expected value, so a
    // null from the result fails the assertion and does not throw.
    private void assertEciPositions(Deque<EciPosition> inEciPos,
                                    CarryPositionEnum inExpCarryPos1, CarryPositionEnum inExpCarryPos2,
                                    DoorDirectionEnum inDoors1, DoorDirectionEnum inDoors2) {
        assertEquals("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()", 2, inEciPos.size());
        assertTrue("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()",
                inExpCarryPos1.equals(inEciPos.getFirst().getCarryPositionOnItv()));
        assertTrue("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()",
                inExpCarryPos2.equals(inEciPos.getLast().getCarryPositionOnItv()));
        assertTrue("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()",
                inDoors1.equals(inEciPos.getFirst().getDoorDirection()));
        assertTrue("testGetContainersArrangementOnAgvFromLocPositionsOnVessel()",
                inDoors2.equals(inEciPos.getLast().getDoorDirection()));
    }



    // The base class reads the setup flag through this override. Because the flag is static, it
    // outlives each test instance JUnit creates.
    @Override
    protected boolean isSetupInvoked() {
        return _setupInvokedForTwinsTest;
    }

    // The base class writes the flag here, and later test instances see it.
    @Override
    protected void setSetupInvoked(boolean inSetupInvoked) {
        _setupInvokedForTwinsTest = inSetupInvoked;
    }

    /**
     * Creates the ASC blocks "0A", "0B" and "0C" with their wheeled TZ blocks,
     * then lays out the yard with bollards.
     */
    @Override
    protected void createAllBlocksForTZDeckingTests() {
        // The base blocks are created first, then ASC blocks "0A", "0B" and "0C" with wheeled TZs
        // WA, WB and WC. "0CCMP" differs from the other two only in its fifth argument, 4 in place
        // of 2.
        super.createAllBlocksForTZDeckingTests();
        DeckingTestUtils.findOrCreateAscBlocks("0ACMP", TZ_WS_NAMEA, 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0BCMP", TZ_WS_NAMEB, 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0CCMP", TZ_WS_NAMEC, 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);

        try {
            // A BizViolation from the bollard layout is logged and swallowed, so block creation is
            // not undone.
            ControlTestUtils.layoutYardWithBollards();
        } catch (BizViolation e) {
            // The error goes to the logger named after DeckingTestUtils, not this class.
            Logger.getLogger(DeckingTestUtils.class.getName()).error(e.getMessage());
        }
    }

   @Override
   protected String getYardModelCode() {
        // The base class uses this code to choose the yard model.
        return YARD_MODEL_CODE;
    }

    private static final Logger LOGGER = Logger.getLogger(TwinRelativeDoorDirectionsSaTestSuite.class);

    // Combined with a block prefix and a two-digit number to form each test equipment id, such as
    // "TEST0A05".
    private static final String UFV_PREFIX = "TEST";
    private static final String BLOCK_PREFIXA = "0A";
    private static final String BLOCK_PREFIXB = "0B";
    private static final String BLOCK_PREFIXC = "0C";
    private static final String TZ_WS_NAMEA = "WA";  // wheeled TZ of "0A"
    private static final String TZ_SD_NAMEA = "SA";
    private static final String TZ_WS_NAMEB = "WB";  // wheeled TZ of "0B"
    private static final String TZ_WS_NAMEC = "WC";  // wheeled TZ of "0C"

    // Backs isSetupInvoked and setSetupInvoked. It starts false in a new JVM.
    private static boolean _setupInvokedForTwinsTest = false;

    private static final String YARD_MODEL_CODE = "16435";

    // Call sites pass either this or its negation, so each scenario states plainly whether
    // spreader info is generated.
    private static final boolean GEN_SPREADER_INFO = true;

    private static final boolean DISCHARGE_TO_QCLANE = true;
    // Chooses which put events setUpInspectInfoForArrangementTest creates: QC lane, discharge onto
    // an AGV, or a yard move forced onto an AGV. A null value creates none.
    enum EcEventContextEnum {
        QC_LANE,
        QC_AGV,
        FORCE_AGV
    }
}
