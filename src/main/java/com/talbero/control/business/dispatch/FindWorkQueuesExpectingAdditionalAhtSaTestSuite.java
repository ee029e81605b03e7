/*
 * Integration tests for the Groovy CheDispatchDataProvider script method
 * getWorkQueuesExpectingAdditionalAht, run against persisted data. Each test writes work
 * instructions, drive instructions and assignments inside one sessionForYard1111 runnable. A later
 * session then calls the script with getChePoolGkeyFromContext stubbed to a pool's key and asserts
 * that the result is empty or holds exactly the given queues. The expectations are as follows. A
 * PLANNED drive instruction on a queue adds that queue. The queue is left out if it also has an
 * undispatched, unbypassed instruction, or if the drive instruction is already tied to an
 * assignment, is REPOSITION, CANCELED or UNDERWAY, or the pool is not linked to a dispatcher.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class FindWorkQueuesExpectingAdditionalAhtSaTestSuite extends BaseDispatchAdditionalAhtTestCase {

    /**
     * The flag is static, so it outlives each test instance and oneTimeSetup runs only once per
     * class load instead of before every test.
     */
    private static boolean _initialized;

    public FindWorkQueuesExpectingAdditionalAhtSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The one-time data is created after super.setUp, so it builds on whatever the base class
        // prepares.
        if(!_initialized) {
            oneTimeSetup();
            _initialized = true;
        }
    }

    /**
     * With no instructions written by this test, no queue is expected.
     */
    public void testEmptyWq() {
        assertWqExpectingAdditionAhtIsEmpty();
    }

    public void testWqWithoutDi() {
        // Instructions alone, without a drive instruction, are expected to leave every queue out
        // of the result.
        sessionForYard1111().invokeRunnable(() -> {
            createWorkInstruction("WQ101_1");
            createWorkInstruction("WQ102_1");
            createWorkInstruction("WQ103_1");
        }).throwIfError();
        assertWqExpectingAdditionAhtIsEmpty();
    }

    public void testWqWithDiHavingUndispatchedWi() {
        AtomicReference<Long> wi3Gkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            WorkQueue.findWorkQueue("WQ101_1");
            // wi1 -> COMPLETE, wi2 -> ACCEPTED, wi3 -> UNDISPATCHED
            createWorkInstruction("WQ101_1", WiMoveStageEnum.COMPLETE);
            WorkInstruction wi2 = createWorkInstruction("WQ101_1", WiMoveStageEnum.FETCH_UNDERWAY);
            dispatchWiToChe(wi2, "AGV01", WaStatusEnum.ACCEPTED);
            WorkInstruction wi3 = createWorkInstruction("WQ101_1");
            // Only the key crosses into the next session, which reloads the instruction with
            // hydrate rather than reusing this session's entity.
            wi3Gkey.set(wi3.getWiGkey());
            createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
        }).throwIfError();
        // wi3 has no assignment yet, and it holds WQ101_1 out of the result even though the queue
        // has a PLANNED drive instruction.
        assertWqExpectingAdditionAhtIsEmpty();

        // dispatch the UNDISPATCHED wi to an AGV and set it in REJECTED state
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi3 = WorkInstruction.hydrate(wi3Gkey.get());
            WorkAssignment wa3 = preDispatchWi(wi3, "AGV03");
            // A REJECTED pre-dispatch still counts as undispatched, so the next check again
            // expects an empty result.
            wa3.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
        }).throwIfError();
        assertWqExpectingAdditionAhtIsEmpty();
    }

    public void testWqWithDiHavingUndispatchedBypassedWi() {
        AtomicReference<WorkQueue> workQueue = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            workQueue.set(WorkQueue.findWorkQueue("WQ101_1"));
            WorkInstruction wi3 = createWorkInstruction("WQ101_1");
            // Bypassing the only undispatched instruction lifts the block, so the queue is
            // expected to appear.
            wi3.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
            createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
        }).throwIfError();
        assertWorkQueuesExpectingAdditionalAhtContains(workQueue.get());
    }

    public void testWqWithDiHavingNoUndispatchedWi() {
        AtomicReference<WorkQueue> workQueue = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            workQueue.set(WorkQueue.findWorkQueue("WQ101_1"));
            // wi1 -> COMPLETE, wi2 -> ACCEPTED, wi3 -> pre-dispatched
            createWorkInstruction("WQ101_1", WiMoveStageEnum.COMPLETE);
            WorkInstruction wi2 = createWorkInstruction("WQ101_1", WiMoveStageEnum.FETCH_UNDERWAY);
            WorkInstruction wi3 = createWorkInstruction("WQ101_1", WiMoveStageEnum.FETCH_UNDERWAY);
            dispatchWiToChe(wi2, "AGV01", WaStatusEnum.ACCEPTED);
            // Once wi3 is pre-dispatched, no instruction on the queue is undispatched, and the
            // queue is expected in the result.
            preDispatchWi(wi3, "AGV02");
            createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
        }).throwIfError();
        assertWorkQueuesExpectingAdditionalAhtContains(workQueue.get());
    }

    public void testWqWithJustDi() {
        AtomicReference<WorkQueue> wq1011 = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wq1011.set(WorkQueue.findWorkQueue("WQ101_1"));
            createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
            // WQ101_2 also gets a PLANNED drive instruction, but the expected size of one means
            // only WQ101_1 may appear.
            createDriveInstruction("WQ101_2", DriveInstructionStatusEnum.PLANNED);
        }).throwIfError();

        assertWorkQueuesExpectingAdditionalAhtContains(wq1011.get());
    }

    /**
     * Each of the three queues gets one PLANNED drive instruction, and all three are expected in
     * the result, with size checked as three.
     */
    public void testWqFromDifferentPow() {
        AtomicReference<WorkQueue> wq1011 = new AtomicReference<>();
        AtomicReference<WorkQueue> wq1021 = new AtomicReference<>();
        AtomicReference<WorkQueue> wq1031 = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wq1011.set(WorkQueue.findWorkQueue("WQ101_1"));
            wq1021.set(WorkQueue.findWorkQueue("WQ102_1"));
            wq1031.set(WorkQueue.findWorkQueue("WQ103_1"));
            createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
            createDriveInstruction("WQ102_1", DriveInstructionStatusEnum.PLANNED);
            createDriveInstruction("WQ103_1", DriveInstructionStatusEnum.PLANNED);
        }).throwIfError();
        assertWorkQueuesExpectingAdditionalAhtContains(wq1011.get(), wq1021.get(), wq1031.get());
    }

    public void testWqWithIncorrectDiType() {
        sessionForYard1111().invokeRunnable(() -> {
            WorkQueue.findWorkQueue("WQ101_1");
            DriveInstruction di1 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
            // Changing the type to REPOSITION is enough to keep the queue out.
            di1.setDiType(DriveInstructionTypeEnum.REPOSITION);
        }).throwIfError();

        assertWqExpectingAdditionAhtIsEmpty();
    }

    public void testWqCorrectDiWithNullWqGkey() throws BizViolation {
        sessionForYard1111().invokeRunnable(() -> {
            try {
                // The yard-level position has its remaining arguments null, so any drive
                // instruction created from it has no work queue to report, and an empty result is
                // expected.
                LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                        null, null, null, true);
                DriveInstruction.createDriveInstruction(pos, DriveInstructionTypeEnum.ITV_RECEIVE);
            // the checked exception is registered with the bound message collector
            } catch (BizViolation inBizViolation) {
                MessageCollector mc = TransactionParms.getBoundParms().getMessageCollector();
                mc.registerExceptions(inBizViolation);
            }
        }).throwIfError();
        assertWqExpectingAdditionAhtIsEmpty();
    }

    public void testWqWithAlreadyDispatchedDi() {
        sessionForYard1111().invokeRunnable(() -> {
            DriveInstruction di1 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
            // Linking the drive instruction to an assignment removes its queue, even though the
            // assignment's status is UNKNOWN.
            WorkAssignment wa = createWorkAssignment("AGV01", WaStatusEnum.UNKNOWN);
            dispatchDiToWa(di1, wa);
        }).throwIfError();

        assertWqExpectingAdditionAhtIsEmpty();
    }

    public void testWqWithUnderWayAndRejectedDi() {
        AtomicReference<WorkQueue> wq1011 = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wq1011.set(WorkQueue.findWorkQueue("WQ101_1"));
            // CANCELED and UNDERWAY drive instructions do not count; adding a PLANNED one
            // afterwards brings the same queue into the result.
            createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.CANCELED);
            createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.UNDERWAY);
        }).throwIfError();
        assertWqExpectingAdditionAhtIsEmpty();
        sessionForYard1111().invokeRunnable(() -> createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED)).throwIfError();
        assertWorkQueuesExpectingAdditionalAhtContains(wq1011.get());
    }

    public void testWqForPoolNotLinkedToCheDispatcher() {
        AtomicReference<WorkQueue> wq = new AtomicReference<>();
        // WQ102_1 gets a PLANNED drive instruction in its own session before the pool lookup, so
        // any empty result below is not due to missing data.
        sessionForYard1111().invokeRunnable(() -> createDriveInstruction("WQ102_1", DriveInstructionStatusEnum.PLANNED)).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            //create a AHT_RAIL che pool that is not linked to a che dispatcher
            ChePool chePool = ControlTestUtils.findOrCreateChePool("AHT_RAIL");
            GroovyHelper cheDispatchDataProvider = GroovyHelper.create(
                    "extension/system/dispatch/CheDispatchDataProvider.groovy", new String[]{"getChePoolGkeyFromContext"});
            // With anyTimes, verify passes however many times the script asks for the pool key,
            // including zero.
            cheDispatchDataProvider.expect("getChePoolGkeyFromContext", new Object[0]).andReturn(chePool.getPoolGkey()).anyTimes();
            cheDispatchDataProvider.replay();
            Collection<WorkQueue> workQueues = (Collection<WorkQueue>) cheDispatchDataProvider.invokeMethod("getWorkQueuesExpectingAdditionalAht", new Object[0]);
            cheDispatchDataProvider.verify();
            // The stubbed pool is AHT_RAIL instead of AHT_VESSEL, and no queue is expected for it.
            assertTrue("unexpected number of work queues", workQueues.isEmpty());}).throwIfError();
    }

    private static void dispatchDiToWa(DriveInstruction inDriveInstruction, WorkAssignment inWorkAssignment) {
        inDriveInstruction.setDiWorkAssignment(inWorkAssignment);
        // The flush writes the assignment link to the database before the session ends, so the
        // later lookup sees it.
        HibernateApi.getInstance().flush();
    }

    private void assertWqExpectingAdditionAhtIsEmpty() {
        sessionForYard1111().invokeRunnable(() -> assertTrue(getWorkQueuesExpectingAdditionalAht().isEmpty())).throwIfError();
    }

    /**
     * With no queues passed, the finder still runs but nothing is asserted. Otherwise the size
     * must match exactly and each queue must be present.
     */
    private void assertWorkQueuesExpectingAdditionalAhtContains(WorkQueue... inWorkQueues) {
        sessionForYard1111().invokeRunnable(() -> {
            Collection<WorkQueue> wqExpectingAdditionalAht = getWorkQueuesExpectingAdditionalAht();
            if (inWorkQueues != null && inWorkQueues.length > 0) {
                assertEquals("Expecting work queues requiring additional AHT matches ", inWorkQueues.length, wqExpectingAdditionalAht.size());
                for (WorkQueue wq : inWorkQueues) {
                    // The queues came from earlier sessions, so each one is reloaded by key and
                    // compared against an instance from the current session, like the entries in
                    // the result.
                    wq = WorkQueue.hydrate(wq.getWqGkey());
                    assertTrue("Expecting work queues requiring additional AHT to contain " + wq, wqExpectingAdditionalAht.contains(wq));
                }
            }
        }).throwIfError();
    }

    /**
     * The stub is set up with expect, replay, the script call and then verify, in that order. The
     * AHT_VESSEL pool from createChePool provides the key that the script reads as its context
     * pool.
     */
    private static Collection<WorkQueue> getWorkQueuesExpectingAdditionalAht() {
        ChePool vesselPool = createChePool("AHT_VESSEL");
        GroovyHelper dataProvider = GroovyHelper.create("extension/system/dispatch/CheDispatchDataProvider.groovy", new String[]{"getChePoolGkeyFromContext"});
        dataProvider.expect("getChePoolGkeyFromContext", new Object[0]).andReturn(vesselPool.getPoolGkey()).anyTimes();
        dataProvider.replay();
        assertNotNull(dataProvider);
        Collection<WorkQueue> wqs = (Collection<WorkQueue>) dataProvider.invokeMethod("getWorkQueuesExpectingAdditionalAht", new Object[0]);
        dataProvider.verify();
        return wqs;
    }
}
