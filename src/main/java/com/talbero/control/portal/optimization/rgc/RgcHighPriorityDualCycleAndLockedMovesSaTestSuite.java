/*
 * Runs the RGC scheduler four times against one track plan whose moves are partly locked and
 * partly high priority, with dual cycles for high-priority moves switched on, and checks each
 * worker's move sequence after the last three runs. Between runs it imitates yard progress: it
 * assigns a generic chassis to chosen work instructions, completes the first two moves of each
 * worker, and sets each CHE's last known position to the to-position of that worker's last
 * completed move. setUp purges the track plan first. Database work is done between
 * startHibernateAtYard1111 and endHibernate calls. After each checked solve the moves are split by
 * worker, sorted with RgcMoveEmtComparator and checked for count, head units, and their priority
 * and locked flags.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test suite tests high priority moves' sequencing with dual cycle and locked moves for the SA solver.
 */
public class RgcHighPriorityDualCycleAndLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase {

    /**
     * Hands the test name to BaseRgcSchedulerTestCase unchanged; the constructor does no other
     * work.
     */
    public RgcHighPriorityDualCycleAndLockedMovesSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Runs before each test method: the base setUp comes first, then a session at yard 1111 is
     * opened only to purge the plan named TRACK_PLAN_NAME, so moves left by an earlier run cannot
     * change the per-worker counts asserted later.
     */
    @Override
    protected void setUp() throws Exception {

        // Start Hibernate and move to the context we want
        super.setUp();
        startHibernateAtYard1111();

        // Purge any "old" test data from the DB
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        // The session is closed here so the test method can open its own sessions around each
        // step.
        endHibernate();
    }

    /**
     * Each checked round is expected to drop two moves per worker, so the per-worker counts go 15,
     * 13 and 11. The three move lists and worker references are reused across rounds, and the
     * lists are cleared before they are refilled.
     */
    public void testHighPriorityAndLockingSequenceAndExecuting() throws Exception {

        // Initialize the layout data
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();
        // Use the default test configuration
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);
        // Marks the tracks listed in HIGH_PRIORITY_TRACKS as high priority on the plan named
        // TRACK_PLAN_NAME before the first solve.
        setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);
        startHibernateAtYard1111();
        // The finally block calls endHibernate even when a solve, a cast or an assertion throws.
        try {
            // Run the optimization
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            // The completion event is cast to the RGC-specific type to reach the results model;
            // any other event type would throw ClassCastException here.
            RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            // The model is read after this session closes. The loops below open a new session only
            // where they load entities by gkey.
            endHibernate();
            
            // Filled from the to-position of each worker's last completed work instruction and
            // then written to that worker's CHE. They stay null until the second round sets them.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;
            
            // Per-worker move lists, indexed 0 to 2, while the worker names they hold are RGC1 to
            // RGC3.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
            // Set by name from each results model. If a name is absent, the reference keeps its
            // earlier value (null at first), and moves whose assigned worker equals that value
            // land in that list.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            // Assign the generic chassis to the moves of the first-row units
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // These nine units are the ones solve 2 is expected to put at indexes 0 to 2,
                // three per worker.
                if ("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || "TEST010301".equals(unitId) ||
                    "TEST010401".equals(unitId) || "TEST010501".equals(unitId) || "TEST010601".equals(unitId) ||
                    "TEST010701".equals(unitId) || "TEST010801".equals(unitId) || "TEST010901".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi =
                        (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // The work instruction is loaded by the move's gkey inside the open session,
                    // and its assigned chassis field is set to the generic value. endHibernate
                    // below closes that session before solve 2 runs.
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();
            
            startHibernateAtYard1111();
            // Solve 2 runs on the same plan with the chassis now assigned. It is the first result
            // whose sequence is asserted.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            
            // Maps worker names to list indexes: RGC1 to 0, RGC2 to 1, RGC3 to 2. Workers with any
            // other name are ignored.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            
            // Moves are grouped by reference equality with the workers found above, both taken
            // from the same results model. Once all three names are found, moves whose assigned
            // worker is none of them go into no list.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }
            
            // The assertions treat positions 0 to 2 as the first three moves, so they depend on
            // the order RgcMoveEmtComparator produces.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
            
            // Each worker must hold 15 moves. The loops below index up to 14, so a shorter list
            // fails on these size checks first.
            assertTrue(listRgc0Moves.size()==15);
            assertTrue(listRgc1Moves.size()==15);
            assertTrue(listRgc2Moves.size()==15);
            // RGC0
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());
            
            // Indexes 3 to 14 must carry neither flag, so the locked high-priority moves are
            // exactly the first three of the list.
            for (int i=3;i<15;i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }
            // RGC1
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());
            
            for (int i=3;i<15;i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }
            // RGC2
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());
            
            for (int i=3;i<15;i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }
            
            // Next update last completed WIs with last complete positions and re-test
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
            
            startHibernateAtYard1111();
            // One pass over the solve-2 moves does three separate things by unit id: it assigns a
            // chassis to six second-row units, records three to-positions, and completes six
            // moves. The checks are separate ifs, so one unit can match more than one; TEST010201
            // has its position read and is also completed.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST020302".equals(unitId) ||"TEST020303".equals(unitId) ||
                    "TEST020602".equals(unitId) ||"TEST020603".equals(unitId) || 
                    "TEST020902".equals(unitId) ||"TEST020903".equals(unitId)) {
                    
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi =
                        (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
                // TEST010201, TEST010501 and TEST010801 were asserted at index 1 of their worker's
                // list, so each is the later of the two moves completed below. Its to-position
                // becomes that worker's last known position.
                if ("TEST010201".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST010501".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST010801".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }
                // Completes indexes 0 and 1 of each worker's solve-2 list. That is why the next
                // solve expects 13 moves per worker, with the third first-row unit at the head.
                if ("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || 
                    "TEST010401".equals(unitId) || "TEST010501".equals(unitId) || 
                    "TEST010701".equals(unitId) || "TEST010801".equals(unitId)) {
                    
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }
            
            // Writes each recorded position to the CHE loaded by the matching worker's gkey. If no
            // matching unit was found above, the position written is null.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                }
                if ("RGC2".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                }
                if ("RGC3".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            // Chassis assignments, completions and CHE positions are all changed in this one
            // session, which closes before solve 3 runs.
            endHibernate();
            
            startHibernateAtYard1111();
            // Solve 3 reuses the same configuration provider. Below, the worker references are
            // looked up again in its model before the moves are grouped.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }
            
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
            
            // The 15 moves per worker, less the two completed, leave 13.
            assertTrue(listRgc0Moves.size()==13);
            assertTrue(listRgc1Moves.size()==13);
            assertTrue(listRgc2Moves.size()==13);
            // RGC0
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            
            // After the remaining priority unit come the two second-row units that received a
            // chassis. They must be locked but not priority.
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020302"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020303"));
            assertFalse(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());
            
            // Indexes 3 to 12 carry neither flag.
            for (int i=3;i<13;i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }
            // RGC1
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020602"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020603"));
            assertFalse(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());
            
            for (int i=3;i<13;i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }
            // RGC2
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020902"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020903"));
            assertFalse(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());
            
            for (int i=3;i<13;i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }
            
            // Next update last completed WIs with last complete positions and re-test
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
            
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST020303".equals(unitId) || "TEST020603".equals(unitId) || 
                    "TEST02903".equals(unitId)) {
                    
                    // Each matched work instruction gets the generic chassis, as in the earlier
                    // rounds.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi =
                        (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
                if ("TEST020302".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020602".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST020902".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }
                // Completes indexes 0 and 1 of each worker's solve-3 list: the priority head and
                // the first locked second-row move. This leaves 11 moves per worker for solve 4.
                if ("TEST010301".equals(unitId) || "TEST010601".equals(unitId) || 
                    "TEST010901".equals(unitId)|| "TEST020302".equals(unitId) || 
                    "TEST020602".equals(unitId) || "TEST020902".equals(unitId)) {
                    
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }
            
            // Replaces each CHE's last known position, set in the previous round, with the
            // to-position of its worker's latest completed move.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                }
                if ("RGC2".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                }
                if ("RGC3".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();
            
            startHibernateAtYard1111();
            // Solve 4 runs after two completions per worker in each of two rounds.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }
            
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
            
            // The 13 moves per worker, less the two completed, leave 11.
            assertTrue(listRgc0Moves.size()==11);
            assertTrue(listRgc1Moves.size()==11);
            assertTrue(listRgc2Moves.size()==11);
            // RGC0
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020303"));
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            
            for (int i=1;i<11;i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }
            // RGC1
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020603"));
            assertFalse(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            
            for (int i=1;i<11;i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }
            // RGC2
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020903"));
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            
            for (int i=1;i<11;i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }
            
            // The lists are cleared as after the earlier rounds; nothing reads them afterwards.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            // Runs after a normal finish as well, so it follows the endHibernate that ends the
            // last round.
            endHibernate();
        }
    }

    /**
     * Track names passed to setHighPriorityForTrack for the plan.
     */
    private static final String[] HIGH_PRIORITY_TRACKS = new String[]{"TRA"};

    /**
     * Layout document given to RgcSchedulerTestData when it is created.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML                             = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
    /**
     * Move document set on the test data after the layout has been loaded.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES         = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";
    
    private static final Logger LOGGER                          =
        Logger.getLogger(RgcHighPriorityDualCycleAndLockedMovesSaTestSuite.class);
    /**
     * Plan name purged in setUp and passed to setHighPriorityForTrack.
     */
    private static final String TRACK_PLAN_NAME                 = "TRPL1";
}
