/*
 * Tests AutoDbQcWorkQueueStatusUtil on four points: trimming POW names, detecting planned drive
 * instructions for a work queue, deciding whether a queue is working, and the type of the WQSEQ
 * field in the status message map. Each scenario builds data in one Hibernate session at yard
 * 1111, changes it in later sessions, and checks it in a fresh session. Gkeys held in locals carry
 * the entities from one session to the next, and each entity is hydrated again by its gkey. The
 * two session-based tests first purge moves, history and work queues, and testIsQueueWorking also
 * purges the units it creates, so leftover rows cannot change the result.
 */
package com.talbero.control.eci.autodb;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs under the mock ECI control base case, which supplies the Hibernate session helpers and
 * _hibernateApi used below.
 */
public class AutoDbQcWorkQueueStatusUtilSaTestSuite extends BaseMockEciControlTestCase {

    private static final Logger LOGGER = Logger.getLogger(AutoDbQcWorkQueueStatusUtilSaTestSuite.class);

    public AutoDbQcWorkQueueStatusUtilSaTestSuite(String inS) {
        super(inS, "autodb", "autodb1");
    }

    @Override
    protected void setUp() throws Exception {
        // The base setUp must run first so the yard model change is applied on top of the fixture
        // it builds, before every test.
        super.setUp();
        changeModelForYard1111("AdbQcWqStU");
    }

    /**
     * Everything from the first tilde on is dropped: "BC201~" and "BC201~1" both give "BC201", and
     * an empty name comes back empty instead of failing.
     */
    public void testGetAutoDbPowNameFromN4PowName() {
        String inN4PowName = "BC201~";
        String result = AutoDbQcWorkQueueStatusUtil.getAutoDbPowNameFromN4PowName(inN4PowName);
        assertEquals("Incorrect AutoDb POW name", "BC201", result);

        String inN4PowName1 = "BC201~1";
        String result1 = AutoDbQcWorkQueueStatusUtil.getAutoDbPowNameFromN4PowName(inN4PowName1);
        assertEquals("Incorrect AutoDb POW name", "BC201", result1);

        String inN4PowNameEmpty = "";
        String result2 = AutoDbQcWorkQueueStatusUtil.getAutoDbPowNameFromN4PowName(inN4PowNameEmpty);
        assertEquals("Empty String not allowed for POW name", "", result2);
    }

    /**
     * The util counts PLANNED and UNDERWAY drive instructions of this queue only. It starts with
     * one of each (true), then cancels the planned one (still true because of the underway one),
     * then completes the underway one and adds a PLANNED drive instruction that is not tied to the
     * queue (false).
     */
    public void testIsAnyDiPlannedForWorkQueue() throws BizViolation {
        // Setup
        startHibernateAtYard1111();
        // The purge is committed in its own session before any data is created, so instructions
        // left by other tests cannot count for the new queue.
        try {
            ControlTestUtils.purgeMovesAndHistory();
            ControlTestUtils.purgeAllWorkQueues();
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        // The gkeys are declared outside the try so they are still usable after endHibernate, when
        // later sessions hydrate the instructions again.
        final Long wqGkey;
        final Long diOneGkey, diTwoGkey;
        try {
            WorkQueue wq = Preconditions.checkNotNull(InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD));
            wqGkey = wq.getWqGkey();

            LocPosition locPos = Preconditions.checkNotNull(LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(), null, null, null, true));
            DriveInstruction diOne = DriveInstruction.createDriveInstruction(
                    locPos,
                    DriveInstructionTypeEnum.ITV_RECEIVE);
            diOneGkey = diOne.getDiGkey();
            // The drive instruction is tied to the queue only by its gkey, which is what
            // isAnyDiPlannedForWorkQueue looks up.
            diOne.setDiWorkQueueGkey(wq.getWqGkey());
            assertEquals(DriveInstructionStatusEnum.PLANNED, diOne.getDiStatus());

            DriveInstruction diTwo = DriveInstruction.createDriveInstruction(
                    locPos,
                    DriveInstructionTypeEnum.ITV_RECEIVE);
            diTwoGkey = diTwo.getDiGkey();
            diTwo.setDiWorkQueueGkey(wq.getWqGkey());
            // diTwo is moved to UNDERWAY so that one active instruction remains after diOne is
            // cancelled in the next step.
            diTwo.setDiStatus(DriveInstructionStatusEnum.UNDERWAY);

        } finally {
            endHibernate();
        }

        // Should return true because PLANNED drive instruction
        assertAnyDiIsPlannedForWorkQueue(
                wqGkey, true, "atleast one drive instruction is planned for the work queue ");

        // Cancel the DI
        startHibernateAtYard1111();
        try {
            DriveInstruction diOne = DriveInstruction.hydrate(diOneGkey);
            diOne.setDiStatus(DriveInstructionStatusEnum.CANCELED);
        } finally {
            endHibernate();
        }

        // Should return true because still UNDERWAY drive instruction
        assertAnyDiIsPlannedForWorkQueue(
                wqGkey, true, "atleast one drive instruction is planned for the work queue ");

        // Plan another drive and complete the underway one
        startHibernateAtYard1111();
        try {
            LocPosition locPos = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(), null, null, null, true);
            // diThree gets no work queue gkey, so although it is PLANNED, the false result below
            // shows that only instructions of the queried queue count.
            DriveInstruction diThree = DriveInstruction.createDriveInstruction(
                    locPos,
                    DriveInstructionTypeEnum.REPOSITION);
            assertEquals(DriveInstructionStatusEnum.PLANNED, diThree.getDiStatus());

            DriveInstruction diTwo = DriveInstruction.hydrate(diTwoGkey);
            diTwo.setDiStatus(DriveInstructionStatusEnum.COMPLETE);
        } finally {
            endHibernate();
        }

        // Should return false because neither an UNDERWAY nor a PLANNED drive instruction
        assertAnyDiIsPlannedForWorkQueue(
                wqGkey, false, "no drive instruction is planned for the work queue ");
    }

    /**
     * The queue is working while it holds an active work instruction or drive instruction. The
     * test moves through these states: load fetch underway (true), a drive instruction only
     * (true), nothing active (false), a carry-ready discharge (true), then that discharge bypassed
     * and pushed later (false).
     */
    public void testIsQueueWorking() throws BizViolation {
        // Setup
        startHibernateAtYard1111();
        try {
            ControlTestUtils.purgeMovesAndHistory();
            ControlTestUtils.purgeAllWorkQueues();
            InventoryTestUtils.purgeUnitsByEqId("ufv001");
            InventoryTestUtils.purgeUnitsByEqId("ufv002");
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        final WorkQueue wq;
        final Long wqGkey;
        Long wiGkey;
        try {
            wq = Preconditions.checkNotNull(InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD));
            wqGkey = wq.getWqGkey();
            // The queue is made active and given a name before any work instruction is attached to
            // it.
            wq.setActive(true);
            wq.updateWqName("testWorkQueue");

            UnitFacilityVisit ufv = Preconditions.checkNotNull(InventoryTestUtils.makeUfv("ufv001", UfvTransitStateEnum.S40_YARD));
            UnitYardVisit uyv = Preconditions.checkNotNull(ufv.getUyvForYard(ContextHelper.getThreadYard()));
            // createWorkInstruction only takes a yard move, so kind and stage are changed right
            // after to make it an underway vessel-load fetch.
            WorkInstruction wi = Preconditions.checkNotNull(InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED));
            wiGkey = wi.getWiGkey();
            wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
            wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

            // An estimated move time of now keeps this work instruction inside any time window the
            // util applies.
            wi.setEstimatedMoveTime(new Date());
        } finally {
            endHibernate();
        }

        // Should return TRUE because active WI planned
        assertIsQueueWorking(
                wqGkey,
                true,
                "WQ should be in working status since a work instruction is planned for it");

        // Add a drive instruction to the work queue and complete the work instruction
        startHibernateAtYard1111();
        final Long diGkey;
        try {
            LocPosition locPos = Preconditions.checkNotNull(LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(), null, null, null, true));
            DriveInstruction di = Preconditions.checkNotNull(DriveInstruction.createDriveInstruction(
                    locPos,
                    DriveInstructionTypeEnum.ITV_RECEIVE));
            di.setDiWorkQueueGkey(wqGkey);
            diGkey = di.getDiGkey();

            WorkInstruction wi = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey));
            // Completing the work instruction leaves the new drive instruction as the only active
            // item, so the next true result must come from it.
            wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        } finally {
            endHibernate();
        }

        // Should return TRUE because active DI exists
        assertIsQueueWorking(wqGkey, true,
                "WQ should be in working status because an actve di is planned for it"
        );

        // Cancel the only active drive instruction
        startHibernateAtYard1111();
        try {
            DriveInstruction di = DriveInstruction.hydrate(diGkey);
            // With the work instruction complete and the only drive instruction cancelled, the
            // queue has nothing active.
            di.updateDiStatus(DriveInstructionStatusEnum.CANCELED);
        } finally {
            endHibernate();
        }

        // Should return FALSE because no active work instructions/drive instructions
        assertIsQueueWorking(wqGkey, false,
                "WQ should not be in working status because no active work instruction or drive instruction is planned for it"
        );

        // Add a carry-ready discharge work instruction whose unit sits on the apron
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = Preconditions.checkNotNull(InventoryTestUtils.makeUfv("ufv002", UfvTransitStateEnum.S40_YARD));
            UnitYardVisit uyv = Preconditions.checkNotNull(ufv.getUyvForYard(ContextHelper.getThreadYard()));
            WorkInstruction wi = Preconditions.checkNotNull(InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED));
            wiGkey = wi.getWiGkey();

            // The APRN logical block must exist before getLocPosForLogicalBlock can return an
            // apron position for the unit.
            assertNotNull(YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN));

            LocPosition apronPos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
            wi.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
            wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            // The unit's last known position is set to the apron, together with VeslDisch and
            // CARRY_READY, so the instruction looks like a discharge waiting to be carried.
            wi.getWiUfv().updateLastKnownPositionForCargo(apronPos);
            wi.setEstimatedMoveTime(new Date());
            // The changes are saved explicitly before the session ends, and the stage check
            // confirms CARRY_READY was kept.
            _hibernateApi.save(wi);
            assertEquals("Wrong WI move stage", WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
        } finally {
            endHibernate();
        }

        // Should return TRUE because active WI planned
        assertIsQueueWorking(wqGkey, true,
                "WQ should be in working status since a work instruction is planned for it");

        // Bypass the work instruction and move its estimated time 65 minutes into the future
        startHibernateAtYard1111();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            // BYPASS and a time 65 * 60 * 1000 = 3,900,000 ms ahead are applied together, so the
            // false result below shows only that the two combined take the instruction out of the
            // working set.
            wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
            wi.setEstimatedMoveTime(new Date(System.currentTimeMillis() + 65 * 60 * 1000));
            _hibernateApi.save(wi);
        } finally {
            endHibernate();
        }

        // Should return FALSE because no active work instructions/drive instructions
        assertIsQueueWorking(wqGkey, false,
                "WQ should not be in working status because no active work instruction or drive instruction is planned for it"
        );
    }

    /**
     * The WQSEQ value the util writes must be a Double equal to the queue's order, not some other
     * numeric type.
     */
    public void testEciMessageWqSeqIsDouble() throws BizViolation{
        // Create the test data, including a work queue
        startHibernateAtYard1111();
        // Unlike the other tests, this setup has no try/finally, so a failure here leaves the
        // session open.
        final BasicVesselDschOnAgvJobTestData data = BasicVesselDschOnAgvJobTestData.getDefaultData();
        data.initYardAndChes();
        data.initUnits();

        // The queue is read from the carry work instruction of the default discharge data and used
        // after its session has ended.
        final WorkQueue workQueue = data.getCarryWi().getWiWorkQueue();
        assertNotNull("WorkQueue must not be null", workQueue);
        endHibernate();

        // Load the work queue status message fields into the map
        Map<String, Object> autodbEciQcWqStatusMessageMap = new HashMap<>(16);
        startHibernateAtYard1111();
        // STARTTIME is put in the map before loadQcWqSmsg is called, so the util receives a map
        // that already holds that entry.
        autodbEciQcWqStatusMessageMap.put("STARTTIME", new Date());
        AutoDbQcWorkQueueStatusUtil.loadQcWqSmsg(workQueue, autodbEciQcWqStatusMessageMap);
        endHibernate();

        assertTrue("WQ Data should include a field for WQ Sequence", autodbEciQcWqStatusMessageMap.containsKey("WQSEQ"));
        // An exact class check is used because assertEquals alone would not show whether the value
        // is a Double or some other numeric type.
        assertSame("WQ Sequence should be a Double", Double.class, autodbEciQcWqStatusMessageMap.get("WQSEQ").getClass());
        assertEquals("WQ Sequence should equal value in map", workQueue.getWqOrder(), autodbEciQcWqStatusMessageMap.get("WQSEQ"));
    }

    /**
     * Opens its own session, hydrates the queue by gkey and checks it. Callers must therefore have
     * ended their session and committed their changes first.
     */
    private void assertIsQueueWorking(Long inWqGkey, boolean inExpectedIsWorking, String inMsg) {
        startHibernateAtYard1111();
        try {
            WorkQueue wq = WorkQueue.hydrate(inWqGkey);
            boolean actualIsWorking = AutoDbQcWorkQueueStatusUtil.isQueueWorking(
                    wq, "powName", "vvRef", null);

            assertEquals(inMsg, inExpectedIsWorking, actualIsWorking);
        } finally {
            endHibernate();
        }
    }

    /**
     * Unlike assertIsQueueWorking, it passes the gkey straight to the util without hydrating the
     * queue. It still needs its own session for the util's lookup.
     */
    private void assertAnyDiIsPlannedForWorkQueue(Long inWqGkey, boolean inExpectedIsPlanned, String inMsg) {
        startHibernateAtYard1111();
        try {
            boolean actualIsPlanned = AutoDbQcWorkQueueStatusUtil.isAnyDiPlannedForWorkQueue(inWqGkey);

            assertEquals(inMsg, inExpectedIsPlanned, actualIsPlanned);
        } finally {
            endHibernate();
        }
    }
}
