/*
 * Tests a Groovy work-queue AHT assignment script through GroovyHelper, calling its
 * findPredispatchedChesForWq and assignAhtToWorkQueue methods with work queues and CHEs looked up
 * by short name in yard 1111. Each test first seeds pre-dispatched work instructions, dispatched
 * work or drive instructions in one Hibernate session and ends it so they are stored. It then
 * opens a second session to find the queues and call the script through getPredispatchedMap or
 * getAssignments. setUp resets nine queues to DISCH before each test, because
 * testCheAssignmentsWithLoadQueues switches one of them to LOAD.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.MockDriveTimeManager;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.jetbrains.annotations.NotNull;

/**
 * The unchecked casts of invokeMethod's Object result to generic Maps in getPredispatchedMap and
 * getAssignments are what need this suppression.
 */
@SuppressWarnings("unchecked")
public class WorkQueueAhtAssignmentDataSaTestSuite extends BaseDispatchAdditionalAhtTestCase {

    /**
     * Passes the test name through to the base test case.
     */
    public WorkQueueAhtAssignmentDataSaTestSuite(@NotNull final String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        // The base setup runs before anything here, so the one-time setup and the queue resets
        // below can rely on it.
        super.setUp();
        // Run the one-time setup, unless it has already been done.
        if (!_initialized) {
            // _initialized is static, so it outlives the separate test-case instances and
            // oneTimeSetup runs at most once while the class stays loaded.
            oneTimeSetup();
            _initialized = true;
        }

        // A new helper is built from the script path before every test, so each test gets its own
        // GroovyHelper.
        _groovyHelper = GroovyHelper.create(WQ_AHT_ASSIGNMENT_STRATEGY_GROOVY);

        // Each reset opens and ends its own session, so this runs before any test session is
        // started.
        resetWqType();
    }


    /**
     * Pre-dispatches AGV01 and AGV02 to WQ101_1, AGV03 to WQ101_2 and AGV04 to WQ102_1. With all
     * three queues passed, the expected map has only two entries, WQ101_2 with AGV03 and WQ102_1
     * with AGV04, so the queue holding two pre-dispatched CHEs is left out of the result.
     */
    public void testFindPredispatchedChesForPow() throws BizViolation {
        startHibernateAtYard1111();

        //Pre-dispatch an AHT to each work instruction
        WorkInstruction wi1 = createWorkInstruction("WQ101_1", Long.valueOf(1));
        preDispatchWi(wi1, "AGV01");

        WorkInstruction wi2 = createWorkInstruction("WQ101_1", Long.valueOf(2));
        preDispatchWi(wi2, "AGV02");

        WorkInstruction wi3 = createWorkInstruction("WQ101_2", Long.valueOf(1));
        preDispatchWi(wi3, "AGV03");

        WorkInstruction wi4 = createWorkInstruction("WQ102_1", Long.valueOf(1));
        preDispatchWi(wi4, "AGV04");

        //Close session to ensure wi exists
        endHibernate();

        startHibernateAtYard1111();


        WorkQueue wq1 = WorkQueue.findWorkQueue("WQ101_1");
        WorkQueue wq2 = WorkQueue.findWorkQueue("WQ101_2");
        WorkQueue wq3 = WorkQueue.findWorkQueue("WQ102_1");
        List<WorkQueue> workQueues = new ArrayList<>();
        workQueues.add(wq1);
        workQueues.add(wq2);
        workQueues.add(wq3);

        List<String> cheShortNames = new ArrayList<>();
        cheShortNames.add("AGV01");
        cheShortNames.add("AGV02");
        cheShortNames.add("AGV03");
        cheShortNames.add("AGV04");

        // Each queue maps to a collection of CHEs, and only the first element is checked in the
        // assertions below.
        Map<WorkQueue, Collection<Che>> preDispatched = getPredispatchedMap(workQueues, cheShortNames);

        assertEquals(2, preDispatched.size());
        assertEquals("AGV03", ((Che) preDispatched.get(wq2).toArray()[0]).getCheShortName());
        assertEquals("AGV04", ((Che) preDispatched.get(wq3).toArray()[0]).getCheShortName());

        endHibernate();

    }

    /**
     * Pre-dispatches AGV01 to WQ101_1, AGV03 to WQ101_2 and AGV04 to WQ102_1, then asks for
     * assignments for WQ101_2, WQ102_1 and WQ103_1 only.
     */
    public void testCheAssignments() throws BizViolation {
        startHibernateAtYard1111();

        //Pre-dispatch an AHT to each work instruction
        WorkInstruction wi1 = createWorkInstruction("WQ101_1", Long.valueOf(1));
        preDispatchWi(wi1, "AGV01");

        WorkInstruction wi3 = createWorkInstruction("WQ101_2", Long.valueOf(1));
        preDispatchWi(wi3, "AGV03");

        WorkInstruction wi4 = createWorkInstruction("WQ102_1", Long.valueOf(1));
        preDispatchWi(wi4, "AGV04");

        //Close session to ensure wi exists
        endHibernate();

        startHibernateAtYard1111();


        WorkQueue wq1 = WorkQueue.findWorkQueue("WQ101_2");
        WorkQueue wq2 = WorkQueue.findWorkQueue("WQ102_1");
        WorkQueue wq3 = WorkQueue.findWorkQueue("WQ103_1");
        List<WorkQueue> workQueues = new ArrayList<>();
        workQueues.add(wq1);
        workQueues.add(wq2);
        workQueues.add(wq3);

        List<String> cheShortNames = new ArrayList<>();
        cheShortNames.add("AGV01");
        cheShortNames.add("AGV02");
        cheShortNames.add("AGV03");
        cheShortNames.add("AGV04");

        Map<WorkQueue, Che> assignments = getAssignments(workQueues, cheShortNames);

        // Trace: WQ101_2 keeps AGV03 and WQ102_1 keeps AGV04. AGV01 stays held by WQ101_1, which
        // is not in the list, so WQ103_1 is expected to get AGV02, the only CHE with no
        // pre-dispatch.
        assertEquals(3, assignments.size());
        assertEquals("AGV03", assignments.get(wq1).getCheShortName());
        assertEquals("AGV04", assignments.get(wq2).getCheShortName());
        assertEquals("AGV02", assignments.get(wq3).getCheShortName());

        endHibernate();

    }

    /*
     * Verify assignments when one of the queues holding a pre-dispatched AHT is a LOAD queue
     */
    public void testCheAssignmentsWithLoadQueues() throws BizViolation {
        startHibernateAtYard1111();

        //Pre-dispatch an AHT to each work instruction
        WorkInstruction wi1 = createWorkInstruction("WQ101_1", Long.valueOf(1));
        preDispatchWi(wi1, "AGV01");

        WorkInstruction wi3 = createWorkInstruction("WQ101_2", Long.valueOf(1));
        preDispatchWi(wi3, "AGV03");

        WorkInstruction wi4 = createWorkInstruction("WQ102_1", Long.valueOf(1));
        preDispatchWi(wi4, "AGV04");

        //Close session to ensure wi exists
        endHibernate();

        startHibernateAtYard1111();


        WorkQueue wq1 = WorkQueue.findWorkQueue("WQ101_1");
        WorkQueue wq2 = WorkQueue.findWorkQueue("WQ101_2");
        WorkQueue wq3 = WorkQueue.findWorkQueue("WQ102_1");
        WorkQueue wq4 = WorkQueue.findWorkQueue("WQ103_1");

        // Set WQ101_2 to LOAD type
        wq2.updateWqType(WqTypeEnum.LOAD);


        // WQ101_2, now LOAD and holding AGV03, is deliberately left out of the queues passed to
        // the script.
        List<WorkQueue> workQueues = new ArrayList<>();
        workQueues.add(wq1);
        workQueues.add(wq3);
        workQueues.add(wq4);

        List<String> cheShortNames = new ArrayList<>();
        cheShortNames.add("AGV01");
        cheShortNames.add("AGV02");
        cheShortNames.add("AGV03");
        cheShortNames.add("AGV04");

        Map<WorkQueue, Che> assignments = getAssignments(workQueues, cheShortNames);

        // Three entries for three queues, each assigned AGV01, AGV04 or AGV02, means AGV03 stays
        // unassigned while its LOAD queue keeps it.
        assertEquals(3, assignments.size());
        assertEquals("AGV01", assignments.get(wq1).getCheShortName());
        assertEquals("AGV04", assignments.get(wq3).getCheShortName());

        // WQ103_1 has no pre-dispatched AHT and gets one of the remaining CHEs
        assertEquals("AGV02", assignments.get(wq4).getCheShortName());

        endHibernate();

    }

    /**
     * AGV01 is pre-dispatched to WQ101_1, AGV02 to WQ103_1 and AGV03 to WQ101_2. Only WQ101_1 and
     * WQ102_1 are passed, and WQ101_2 stays DISCH after the reset in setUp.
     */
    public void testCheAssignmentsWithOtherQueues() throws BizViolation {
        startHibernateAtYard1111();

        //Pre-dispatch an AHT to each work instruction
        WorkInstruction wi1 = createWorkInstruction("WQ101_1", Long.valueOf(1));
        preDispatchWi(wi1, "AGV01");

        WorkInstruction wi2 = createWorkInstruction("WQ103_1", Long.valueOf(1));
        preDispatchWi(wi2, "AGV02");

        WorkInstruction wi3 = createWorkInstruction("WQ101_2", Long.valueOf(1));
        preDispatchWi(wi3, "AGV03");

        //Close session to ensure wi exists
        endHibernate();

        startHibernateAtYard1111();


        WorkQueue wq1 = WorkQueue.findWorkQueue("WQ101_1");
        WorkQueue wq2 = WorkQueue.findWorkQueue("WQ102_1");
        List<WorkQueue> workQueues = new ArrayList<>();
        workQueues.add(wq1);
        workQueues.add(wq2);


        List<String> cheShortNames = new ArrayList<>();
        cheShortNames.add("AGV01");
        cheShortNames.add("AGV02");
        cheShortNames.add("AGV03");
        cheShortNames.add("AGV04");

        Map<WorkQueue, Che> assignments = getAssignments(workQueues, cheShortNames);

        // Unlike the LOAD-queue test, the expected result moves AGV03 from the omitted DISCH queue
        // WQ101_2 to WQ101_1 instead of keeping AGV01 there. WQ102_1 gets AGV04, and AGV02, still
        // held by WQ103_1, is not handed out.
        assertEquals(2, assignments.size());
        assertEquals("AGV03", assignments.get(wq1).getCheShortName());
        assertEquals("AGV04", assignments.get(wq2).getCheShortName());

        endHibernate();

    }


    /**
     * AGV02 gets an ACCEPTED work assignment on WQ103_1 rather than a pre-dispatch, and only AGV01
     * and AGV02 are offered.
     */
    public void testCheAssignmentsWithActiveWorkAssignments() throws BizViolation {
        startHibernateAtYard1111();

        //Pre-dispatch an AHT to a WQ and dispatch another to elsewhere
        WorkInstruction wi1 = createWorkInstruction("WQ101_1", Long.valueOf(1));
        preDispatchWi(wi1, "AGV01");

        WorkInstruction wi2 = createWorkInstruction("WQ103_1", Long.valueOf(1));
        dispatchWiToChe(wi2, "AGV02", WaStatusEnum.ACCEPTED);

        //Close session to ensure wi exists
        endHibernate();

        startHibernateAtYard1111();

        WorkQueue wq1 = WorkQueue.findWorkQueue("WQ101_1");
        WorkQueue wq2 = WorkQueue.findWorkQueue("WQ102_1");
        List<WorkQueue> workQueues = new ArrayList<>();
        workQueues.add(wq1);
        workQueues.add(wq2);


        List<String> cheShortNames = new ArrayList<>();
        cheShortNames.add("AGV01");
        cheShortNames.add("AGV02");

        Map<WorkQueue, Che> assignments = getAssignments(workQueues, cheShortNames);

        // WQ101_1 keeps its pre-dispatched AGV01, and WQ102_1 is expected to get nothing because
        // AGV02 is busy with accepted work.
        assertEquals("AGV01", assignments.get(wq1).getCheShortName());
        assertNull(assignments.get(wq2));

        endHibernate();

    }

    /*
     * Verify assignments when CHEs have a planned or a completed Drive Instruction
     */
    public void testCheAssignmentsWithActiveDriveInstruction() throws BizViolation {
        startHibernateAtYard1111();

        //One AHT has a planned drive instruction, the other a completed one
        DriveInstruction di1 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
        // AGV01 is tied to a PLANNED drive instruction with an UNKNOWN work-assignment status,
        // while AGV02's instruction below is COMPLETE with a COMPLETED status.
        dispatchDiToChe(di1, "AGV01", WaStatusEnum.UNKNOWN);

        DriveInstruction di2 = createDriveInstruction("WQ103_1", DriveInstructionStatusEnum.COMPLETE);
        dispatchDiToChe(di2, "AGV02", WaStatusEnum.COMPLETED);

        //Close session to ensure wi exists
        endHibernate();

        startHibernateAtYard1111();

        WorkQueue wq1 = WorkQueue.findWorkQueue("WQ101_1");
        WorkQueue wq2 = WorkQueue.findWorkQueue("WQ102_1");
        WorkQueue wq3 = WorkQueue.findWorkQueue("WQ103_1");

        List<WorkQueue> workQueues = new ArrayList<>();
        workQueues.add(wq1);
        workQueues.add(wq2);
        workQueues.add(wq3);


        List<String> cheShortNames = new ArrayList<>();
        cheShortNames.add("AGV01");
        cheShortNames.add("AGV02");
        cheShortNames.add("AGV03");

        Map<WorkQueue, Che> assignments = getAssignments(workQueues, cheShortNames);

        // AGV01, with the planned drive instruction, is never used. AGV02, whose drive instruction
        // is complete, takes WQ101_1 and AGV03 takes WQ102_1, so WQ103_1 is expected to have no
        // CHE even though three were offered.
        assertEquals("AGV02", assignments.get(wq1).getCheShortName());
        assertEquals("AGV03", assignments.get(wq2).getCheShortName());
        assertNull(assignments.get(wq3));

        endHibernate();

    }

    /**
     * With a single queue and three idle CHEs, the script must pick one CHE, first without and
     * then with a drive-time manager override.
     */
    public void testClosestCheAssignments() throws BizViolation {
        startHibernateAtYard1111();

        WorkQueue wq1 = WorkQueue.findWorkQueue("WQ101_1");
        IAhtWaypoint wqWaypoint = AgvModelHelper.getQcWaypoint(wq1);

        List<WorkQueue> workQueues = new ArrayList<>();
        workQueues.add(wq1);

        List<String> cheShortNames = new ArrayList<>();
        cheShortNames.add("AGV01");
        cheShortNames.add("AGV02");
        cheShortNames.add("AGV03");

        // No known position for AGV01
        Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
        assertNotNull(agv01);
        agv01.setCheLastKnownLocPos(null);

        // Known position for AGV02
        Che agv02 = Che.findCheByShortName("AGV02", ContextHelper.getThreadYard());
        assertNotNull(agv02);
        LocPosition agv02LastKnownPosition = LocPosition.createLocPosition(ContextHelper.getThreadYard(), null, null);
        // The waypoint is built from the same position's bin, so the drive-time keys set up below
        // refer to this CHE's location.
        IAhtWaypoint agv02Waypoint = AgvModelHelper.createAgvWaypoint(agv02LastKnownPosition.getPosBin());
        agv02.setCheLastKnownLocPos(agv02LastKnownPosition);

        // Known position for AGV03
        Che agv03 = Che.findCheByShortName("AGV03", ContextHelper.getThreadYard());
        assertNotNull(agv03);
        LocPosition agv03LastKnownPosition = LocPosition.createLocPosition(ContextHelper.getThreadYard(), null, null);
        IAhtWaypoint agv03Waypoint = AgvModelHelper.createAgvWaypoint(agv03LastKnownPosition.getPosBin());
        agv03.setCheLastKnownLocPos(agv03LastKnownPosition);

        // All CHEs are waiting idle to be assigned to the WQ.
        Map<WorkQueue, Che> assignments = getAssignments(workQueues, cheShortNames);

        // Before any drive-time override, the single queue is expected to get AGV02 and not AGV01,
        // which has no position.
        assertEquals(1, assignments.size());
        assertEquals("AGV02", assignments.get(wq1).getCheShortName());

        // Make AGV02 closest to WQ WP, AGV03 is next and AGV01 does not have a location
        MultiKeyMap driveTimes = new MultiKeyMap();
        // MultiKeyMap entries are keyed by the pair (from-waypoint name key, to-waypoint name
        // key): 40 for AGV02 to the queue's waypoint and 70 for AGV03.
        driveTimes.put(agv02Waypoint.getNameKey(), wqWaypoint.getNameKey(), 40d);
        driveTimes.put(agv03Waypoint.getNameKey(), wqWaypoint.getNameKey(), 70d);
        IDriveTimeManager mockDriveTimeManager = new MockDriveTimeManager(20d, driveTimes);
        // Replaces the bean under this name in the ROASTERY bean factory, so the script's second
        // call below runs against the mock drive times.
        _groovyHelper.overrideBean(BeanFactoryKeyEnum.ROASTERY, "pbEnabledEciDriveTimeManager",
                                   mockDriveTimeManager);

        // AGV02 is still closer than AGV03
        assignments = getAssignments(workQueues, cheShortNames);

        // With 40 against 70, AGV02 is still expected as the single assignment.
        assertEquals(1, assignments.size());
        assertEquals("AGV02", assignments.get(wq1).getCheShortName());

        endHibernate();

    }

    /**
     * With no CHEs offered, the script is expected to return an empty map rather than an entry
     * with a null CHE.
     */
    public void testNoIdleChes() {
        List<String> cheShortNames = new ArrayList<>();
        List<WorkQueue> wqs = new ArrayList<>();
        startHibernateAtYard1111();
        final WorkQueue wq1 = WorkQueue.findWorkQueue("WQ101_1");
        wqs.add(wq1);

        Map<WorkQueue, Che> assignedChes = getAssignments(wqs, cheShortNames);
        endHibernate();

        // The size check runs after the session is ended, since it only reads the returned map.
        assertEquals(0, assignedChes.size());

    }


    /**
     * Resolves each short name to a Che in the thread's yard and passes the script the queues,
     * those CHEs and a new empty list as its third argument. The result maps each queue to the
     * CHEs pre-dispatched to it.
     */
    private Map<WorkQueue, Collection<Che>> getPredispatchedMap(List<WorkQueue> inWorkQueues, List<String> inCheShortnames) {
        List<Che> ches = new ArrayList<>();
        List<Che> allPredispatchedChes = new ArrayList<>();
        inCheShortnames.forEach(name -> ches.add(Che.findCheByShortName(name, ContextHelper.getThreadYard())));
        Object[] args = {inWorkQueues, ches, allPredispatchedChes};
        // invokeMethod returns Object, so the map type here rests on what the script returns, not
        // on a compile-time check.
        return (Map<WorkQueue, Collection<Che>>) _groovyHelper.invokeMethod("findPredispatchedChesForWq", args);
    }

    /**
     * Unlike getPredispatchedMap, the script gets CHE gkeys (Long) instead of Che entities, in the
     * same order as the names, plus the list of queues.
     */
    private Map<WorkQueue, Che> getAssignments(List<WorkQueue> inWorkQueues, List<String> inCheShortnames) {
        List<Long> ches = new ArrayList<>();
        inCheShortnames.forEach(name -> ches.add(Che.findCheByShortName(name, ContextHelper.getThreadYard()).getCheGkey()));
        Object[] args = {inWorkQueues, ches};
        // The result maps each queue to at most one Che, and queues left without a CHE come back
        // as no entry, so get returns null.
        return (Map<WorkQueue, Che>) _groovyHelper.invokeMethod("assignAhtToWorkQueue", args);
    }

    /**
     * Covers the three queues for each of 101, 102 and 103, so any type change a test makes is
     * undone before the next test.
     */
    private void resetWqType() {
        resetWqTypeToDischarge("WQ101_1");
        resetWqTypeToDischarge("WQ101_2");
        resetWqTypeToDischarge("WQ101_3");
        resetWqTypeToDischarge("WQ102_1");
        resetWqTypeToDischarge("WQ102_2");
        resetWqTypeToDischarge("WQ102_3");
        resetWqTypeToDischarge("WQ103_1");
        resetWqTypeToDischarge("WQ103_2");
        resetWqTypeToDischarge("WQ103_3");
    }

    /**
     * Uses its own session so the type change is ended and stored before the test opens a new
     * session.
     */
    private void resetWqTypeToDischarge(String inWqName) {
        startHibernateAtYard1111();
        final WorkQueue wq = WorkQueue.findWorkQueue(inWqName);
        wq.updateWqType(WqTypeEnum.DISCH);
        endHibernate();
    }

    /**
     * Script path handed to GroovyHelper.create in setUp for every test.
     */
    private static String WQ_AHT_ASSIGNMENT_STRATEGY_GROOVY = "extension/system/dispatch/WorkQueueAhtAssignmentStrategy.groovy";

    /**
     * Set in setUp and used by the helper methods and by testClosestCheAssignments for the bean
     * override.
     */
    private GroovyHelper _groovyHelper;
    /**
     * Static so it is shared across the per-test instances; it is set once oneTimeSetup has run.
     */
    private static boolean _initialized;


}
