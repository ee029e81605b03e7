/*
 * Runs two scenarios against the RGC scheduler with three workers named RGC1, RGC2 and RGC3. After
 * the second run they hold 15 moves each, 45 in all. Each scenario loads a layout document and a
 * move document, runs the scheduler once, writes a chassis id onto the work instructions of nine
 * chosen units, and runs it again. RGC2's Che is then set to UNAVAIL and its CheZone rows removed,
 * and later set back to WORKING with the same zones restored. After every run the moves are
 * grouped per worker by object identity, sorted with IRgcMoveEmtComparator, and checked for size,
 * unit id and locked flag at fixed positions.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * It tests the locked moves RGC goes offline scenario, once an RGC goes offline it will not try to complete its
 * moves, instead try to reassign all the work locked or unlocked to another RGC. Unless we are talking about the last
 * moves.
 */
public class RgcLockedMovesRgcGoesOfflineSaTestSuite extends BaseRgcSchedulerTestCase {

    public RgcLockedMovesRgcGoesOfflineSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Only setUp uses this name, to purge the plan. The test methods reach the plan through
     * data.getTrackPlanGkey() after loading the layout, not through this constant.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";


    @SuppressWarnings("unused")
    private static final Logger LOGGER = Logger.getLogger(RgcLockedMovesRgcGoesOfflineSaTestSuite.class);

    /**
     * Layout document read by initLayoutData in both scenarios. It is handed to the
     * RgcSchedulerTestData constructor together with a null second argument.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutRGCGoesOfflineData.xml";
    /**
     * Move document that both scenarios attach with setMoveDataDocument. The tests attach and load
     * it only after the layout from the document above has been loaded and its bracket closed.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES =
            "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";

    /**
     * Before every test, purge the track plan
     *
     * @throws Exception
     */

    @Override
    protected void setUp() throws Exception {
        // The base class setup runs before this class opens its own bracket for the purge.
        super.setUp();
        // The purge runs inside its own start and end pair. That bracket is closed before the test
        // method begins, so each test opens its first bracket with none left open from setUp.
        startHibernateAtYard1111();
        // Clears the plan named TRACK_PLAN_NAME before the test builds a fresh
        // RgcSchedulerTestData and reloads layout and moves into it.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);

        endHibernate();

    }

    /**
     * Scenario one makes six scheduler runs. Run one is unchecked and is followed by the chassis
     * edit. Run two has every worker working. Runs three and four follow RGC2 going UNAVAIL
     * without its zones. Runs five and six follow RGC2 returning to WORKING with its zones
     * restored. In this scenario the middle three edited units are TEST010501, TEST020502 and
     * TEST020503.
     */
    public void testRgcGoesOfflineAndGetsOnlineBackScenario1() throws Exception {
        // The second constructor argument is null here; the move document is supplied later
        // through setMoveDataDocument rather than at construction.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        // The layout is loaded and its bracket closed before the move document is even set.
        // initMoveData then runs in a separate bracket on the same data object.
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();
        // This bracket stays open into the try block for the first scheduler run. If anything in
        // the try throws before the run's own endHibernate, the finally block closes it.
        startHibernateAtYard1111();

        try {
            // The first run's model is used only to find the moves whose work instructions are
            // edited below. No assertion is made on its assignments.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            // The cast expects the completion event to be an RgcSchedulerSolveCompletionEvent; any
            // other type ends the test with a ClassCastException before a model is read.
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();

            endHibernate();

            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;
            // There is one list per worker. Each run fills, sorts and checks the lists, then
            // clears them, so one run's moves never mix with the next.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
            // Workers are found by name after each run and compared with == against each move's
            // assigned worker. They start null, so if a name is missing from the first lookup,
            // moves with no assigned worker would land in that worker's list.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;
            // Holds the key of RGC2's worker, captured when RGC2 is set UNAVAIL. It is reused
            // later to load the same Che and set it back to WORKING.
            Serializable rgcWorker1Gkey = null;

            // The WorkInstruction loads and field writes below run inside this bracket, apart from
            // any scheduler run.
            startHibernateAtYard1111();

            // Assign a generic chassis to the work instructions of the selected units
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Matching is by exact unit id string against nine ids. A move whose unit is not
                // listed leaves its work instruction untouched.
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) || "TEST020102".equals(unitId) || "TEST020103".equals(unitId) ||
                        "TEST010501".equals(unitId) || "TEST020502".equals(unitId) || "TEST020503".equals(unitId) ||
                        "TEST010701".equals(unitId) || "TEST020702".equals(unitId) || "TEST020703".equals(unitId)) {
                    // The move's WI key selects the WorkInstruction to load, and the result of
                    // HibernateApi.get is cast straight to WorkInstruction.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().
                            get(WorkInstruction.class, wiGkey);
                    // Writes the literal GENERIC_CHESSIS into WI_ASSIGNED_CHASS_ID. The checks
                    // after the next run expect these units' moves to be locked and at the front
                    // of their worker's sorted list.
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            // The edits are closed off here, and the next scheduler run opens its own bracket
            // afterwards.
            endHibernate();

            startHibernateAtYard1111();

            // Second run, the first one checked. All three workers are WORKING and the nine edited
            // work instructions carry the chassis id.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Worker objects come from this run's model, so they are looked up again before moves
            // are grouped. A name that is not found leaves its variable holding the earlier
            // object.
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


            // A move joins a list only when its assigned worker is the very object found above. A
            // move assigned to any other worker, or to none once all three are found, matches no
            // branch and is not counted.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // Sorting by estimated move time is what the position checks below rely on. Moves with
            // no time sort last, and Collections.sort is stable, so equal times keep the order
            // from getIncludedRgcMoves.
            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // The checks expect 15 moves for each worker, 45 in all. The offline runs below are
            // sized against this total.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // RGC1 leads with its three edited units, TEST010101, TEST020102 and TEST020103, all
            // locked. Its remaining twelve moves, positions 3 to 14, are unlocked.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertFalse(listRgc0Moves.get(12).isLocked());
            assertFalse(listRgc0Moves.get(13).isLocked());
            assertFalse(listRgc0Moves.get(14).isLocked());

            // RGC2 leads with eight locked moves. The first five are TEST010401 to TEST020405,
            // which are not among the nine edited ids. Then come its three edited units,
            // TEST010501, TEST020502 and TEST020503, followed by seven unlocked moves.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020404"));
            assertTrue(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020405"));
            assertTrue(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(5).isLocked());
            assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020502"));
            assertTrue(listRgc1Moves.get(6).isLocked());
            assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());
            assertFalse(listRgc1Moves.get(9).isLocked());
            assertFalse(listRgc1Moves.get(10).isLocked());
            assertFalse(listRgc1Moves.get(11).isLocked());
            assertFalse(listRgc1Moves.get(12).isLocked());
            assertFalse(listRgc1Moves.get(13).isLocked());
            assertFalse(listRgc1Moves.get(14).isLocked());

            // RGC3 has the same shape as RGC1: three locked edited units, TEST010701, TEST020702
            // and TEST020703, then twelve unlocked moves.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());



            // The same three lists are reused, so they are emptied before the next run's moves are
            // added.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Only the RGC2 branch in this loop touches the database, loading its Che and changing
            // its status inside this bracket.
            startHibernateAtYard1111();
            //now change the rgc1 to be on unavail and change again, pick one rgc and put it on unavail

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                    // The worker's gkey is used directly as the Che key, so the code relies on the
                    // worker and its Che row sharing one key.
                    rgcWorker1Gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
                    // The status is set on the Che loaded in this bracket, before endHibernate
                    // below, and before the zones are removed.
                    che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            endHibernate();

            // Called with no bracket open at this point. It returns the removed CheZone
            // collection, which is kept so restoreCheZonesForRgcWorker can put the same zones back
            // later.
            Collection<CheZone> cheZones = removeCheZonesForRgcWorker(rgcWorker1);


            startHibernateAtYard1111();

            // Third run: RGC2 is UNAVAIL and has no zones.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            // RGC2 is still looked up by name. listRgc1Moves is filled if any move still points at
            // that worker object, but after this run it is neither sized nor read.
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

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // 20 plus 25 is 45, the total the three lists held after the second run. RGC1 gains
            // five moves and RGC3 gains ten.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            // RGC1 keeps its three locked units at the front. All five extra moves it picked up,
            // along with the rest, are unlocked in this first offline run.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertFalse(listRgc0Moves.get(12).isLocked());
            assertFalse(listRgc0Moves.get(13).isLocked());
            assertFalse(listRgc0Moves.get(14).isLocked());
            assertFalse(listRgc0Moves.get(15).isLocked());
            assertFalse(listRgc0Moves.get(16).isLocked());
            assertFalse(listRgc0Moves.get(17).isLocked());
            assertFalse(listRgc0Moves.get(18).isLocked());
            assertFalse(listRgc0Moves.get(19).isLocked());

            // RGC3 keeps its three locked units first, and all twenty-two moves after them,
            // including the ten taken over, are unlocked.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());
            assertFalse(listRgc2Moves.get(15).isLocked());
            assertFalse(listRgc2Moves.get(16).isLocked());
            assertFalse(listRgc2Moves.get(17).isLocked());
            assertFalse(listRgc2Moves.get(18).isLocked());
            assertFalse(listRgc2Moves.get(19).isLocked());
            assertFalse(listRgc2Moves.get(20).isLocked());
            assertFalse(listRgc2Moves.get(21).isLocked());
            assertFalse(listRgc2Moves.get(22).isLocked());
            assertFalse(listRgc2Moves.get(23).isLocked());
            assertFalse(listRgc2Moves.get(24).isLocked());


            // The lists are emptied so the repeat run below is checked on its own moves only.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();

            // Fourth run, with nothing changed since the third. The same sizes and lock positions
            // are asserted, so the test checks that a repeat run leaves the offline split as it
            // was.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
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

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // The checks again expect 20 for RGC1 and 25 for RGC3, matching the third run.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            // RGC1's locked prefix is still only its own three edited units, as in the third run.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertFalse(listRgc0Moves.get(12).isLocked());
            assertFalse(listRgc0Moves.get(13).isLocked());
            assertFalse(listRgc0Moves.get(14).isLocked());
            assertFalse(listRgc0Moves.get(15).isLocked());
            assertFalse(listRgc0Moves.get(16).isLocked());
            assertFalse(listRgc0Moves.get(17).isLocked());
            assertFalse(listRgc0Moves.get(18).isLocked());
            assertFalse(listRgc0Moves.get(19).isLocked());

            // RGC3 again shows three locked units then twenty-two unlocked, identical to the third
            // run.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());
            assertFalse(listRgc2Moves.get(15).isLocked());
            assertFalse(listRgc2Moves.get(16).isLocked());
            assertFalse(listRgc2Moves.get(17).isLocked());
            assertFalse(listRgc2Moves.get(18).isLocked());
            assertFalse(listRgc2Moves.get(19).isLocked());
            assertFalse(listRgc2Moves.get(20).isLocked());
            assertFalse(listRgc2Moves.get(21).isLocked());
            assertFalse(listRgc2Moves.get(22).isLocked());
            assertFalse(listRgc2Moves.get(23).isLocked());
            assertFalse(listRgc2Moves.get(24).isLocked());


            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // A bracket is opened here only to load RGC2's Che by the saved key and set it back to
            // WORKING.
            startHibernateAtYard1111();

            // rgcWorker1Gkey was set only inside the RGC2 branch of the status loop above, so this
            // load depends on that branch having run.
            Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
            che.setCheStatusEnum(CheStatusEnum.WORKING);
            endHibernate();

            // The zones are restored after the status bracket closes, from the collection saved
            // when they were removed.
            restoreCheZonesForRgcWorker(rgcWorker1, cheZones);

            startHibernateAtYard1111();

            // Fifth run: RGC2 is WORKING again and has its zones back.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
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

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // The checks expect 15 again for the workers, as in the second run. listRgc1Moves is
            // indexed 0 to 14 below, so fewer than 15 moves there fails with
            // IndexOutOfBoundsException.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // RGC1 has returned to the second run's shape: three locked edited units, then twelve
            // unlocked.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertFalse(listRgc0Moves.get(12).isLocked());
            assertFalse(listRgc0Moves.get(13).isLocked());
            assertFalse(listRgc0Moves.get(14).isLocked());

            // On its first run back, RGC2 holds fifteen moves and none is locked. In the second
            // run its first eight were locked.
            assertFalse(listRgc1Moves.get(0).isLocked());
            assertFalse(listRgc1Moves.get(1).isLocked());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertFalse(listRgc1Moves.get(4).isLocked());
            assertFalse(listRgc1Moves.get(5).isLocked());
            assertFalse(listRgc1Moves.get(6).isLocked());
            assertFalse(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());
            assertFalse(listRgc1Moves.get(9).isLocked());
            assertFalse(listRgc1Moves.get(10).isLocked());
            assertFalse(listRgc1Moves.get(11).isLocked());
            assertFalse(listRgc1Moves.get(12).isLocked());
            assertFalse(listRgc1Moves.get(13).isLocked());
            assertFalse(listRgc1Moves.get(14).isLocked());


            // RGC3's list is the same as in the second run.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());




            // The lists are emptied before the last run of this scenario.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();

            // Sixth run, with nothing changed since the fifth. The checks expect RGC2's first
            // eight moves to be locked again, one run after it returned.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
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

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // All three workers are back at 15 each.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertFalse(listRgc0Moves.get(12).isLocked());
            assertFalse(listRgc0Moves.get(13).isLocked());
            assertFalse(listRgc0Moves.get(14).isLocked());

            // RGC2's locked prefix is the same eight units, in the same order, as in the second
            // run: TEST010401 to TEST020405, then TEST010501, TEST020502 and TEST020503.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020404"));
            assertTrue(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020405"));
            assertTrue(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(5).isLocked());
            assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020502"));
            assertTrue(listRgc1Moves.get(6).isLocked());
            assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());
            assertFalse(listRgc1Moves.get(9).isLocked());
            assertFalse(listRgc1Moves.get(10).isLocked());
            assertFalse(listRgc1Moves.get(11).isLocked());
            assertFalse(listRgc1Moves.get(12).isLocked());
            assertFalse(listRgc1Moves.get(13).isLocked());
            assertFalse(listRgc1Moves.get(14).isLocked());


            // RGC3 is unchanged through both runs after RGC2's return.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());


            // The final clear leaves the lists empty, though nothing reads them after this.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

        } finally {
            // Runs on normal exit and when an assertion throws, so a bracket opened inside the try
            // is closed even if a failure comes between its start and end.
            endHibernate();
        }

    }


    /**
     * Scenario two uses the same data and the same six runs. The three units edited for RGC2 are
     * now TEST010401, TEST020402 and TEST020403. Unlike scenario one, RGC1's list changes between
     * the two offline runs, and RGC1 keeps 20 moves after RGC2 returns.
     */
    public void testRgcGoesOfflineAndGetsOnlineBackScenario2() throws Exception {
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();
        startHibernateAtYard1111();

        try {
            // The first run's model again only supplies the moves whose work instructions get the
            // chassis id.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();

            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;
            Serializable rgcWorker1Gkey = null;

            // This bracket wraps the WorkInstruction loads and writes, as in scenario one.
            startHibernateAtYard1111();

            // Only the middle three ids differ from scenario one. Here they are TEST010401,
            // TEST020402 and TEST020403, the units that scenario one found locked on RGC2 without
            // editing them.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) || "TEST020102".equals(unitId) || "TEST020103".equals(unitId) ||
                        "TEST010401".equals(unitId) || "TEST020402".equals(unitId) || "TEST020403".equals(unitId) ||
                        "TEST010701".equals(unitId) || "TEST020702".equals(unitId) || "TEST020703".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().
                            get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            // The edits are closed before the checked run opens its bracket.
            endHibernate();

            startHibernateAtYard1111();

            // Second run, the first one checked, with every worker WORKING.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // The workers are taken from this run's model so the == checks below compare against
            // the right objects.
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


            // The moves are grouped per worker for this run.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The lists are sorted by estimated move time before the position checks.
            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // The checks expect 15 moves per worker, 45 in all, the same split as scenario one's
            // second run.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertFalse(listRgc0Moves.get(12).isLocked());
            assertFalse(listRgc0Moves.get(13).isLocked());
            assertFalse(listRgc0Moves.get(14).isLocked());

            // RGC2 now leads with only its three edited units locked, followed by twelve unlocked
            // moves. Scenario one had eight locked moves here.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertFalse(listRgc1Moves.get(4).isLocked());
            assertFalse(listRgc1Moves.get(5).isLocked());
            assertFalse(listRgc1Moves.get(6).isLocked());
            assertFalse(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());
            assertFalse(listRgc1Moves.get(9).isLocked());
            assertFalse(listRgc1Moves.get(10).isLocked());
            assertFalse(listRgc1Moves.get(11).isLocked());
            assertFalse(listRgc1Moves.get(12).isLocked());
            assertFalse(listRgc1Moves.get(13).isLocked());
            assertFalse(listRgc1Moves.get(14).isLocked());

            // RGC3 matches scenario one at this stage.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());



            // The lists are emptied before RGC2 is taken offline.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Only the RGC2 branch opens database work here, changing that worker's Che status.
            startHibernateAtYard1111();
            //now change the rgc1 to be on unavail and change again, pick one rgc and put it on unavail

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                    // The key is kept for the later switch back to WORKING.
                    rgcWorker1Gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
                    che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            // The status change is closed before the zones are removed outside any bracket.
            endHibernate();

            // The returned zones are held in cheZones until restoreCheZonesForRgcWorker puts them
            // back.
            Collection<CheZone> cheZones = removeCheZonesForRgcWorker(rgcWorker1);


            startHibernateAtYard1111();

            // Third run, with RGC2 UNAVAIL and no zones.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            // Workers are found again in this run's model.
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

            // Moves whose worker matches none of the three objects are not counted.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // Each list is sorted for the checks below.
            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // 20 plus 25 again makes the 45 moves from the second run.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            // RGC1's list begins with its own three edited units, as in scenario one's third run.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertFalse(listRgc0Moves.get(12).isLocked());
            assertFalse(listRgc0Moves.get(13).isLocked());
            assertFalse(listRgc0Moves.get(14).isLocked());
            assertFalse(listRgc0Moves.get(15).isLocked());
            assertFalse(listRgc0Moves.get(16).isLocked());
            assertFalse(listRgc0Moves.get(18).isLocked());
            assertFalse(listRgc0Moves.get(19).isLocked());

            // RGC3 shows three locked units then twenty-two unlocked, the same as scenario one.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());
            assertFalse(listRgc2Moves.get(15).isLocked());
            assertFalse(listRgc2Moves.get(16).isLocked());
            assertFalse(listRgc2Moves.get(17).isLocked());
            assertFalse(listRgc2Moves.get(18).isLocked());
            assertFalse(listRgc2Moves.get(19).isLocked());
            assertFalse(listRgc2Moves.get(20).isLocked());
            assertFalse(listRgc2Moves.get(21).isLocked());
            assertFalse(listRgc2Moves.get(22).isLocked());
            assertFalse(listRgc2Moves.get(23).isLocked());
            assertFalse(listRgc2Moves.get(24).isLocked());


            // The lists are emptied before the repeat offline run.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();

            // Fourth run with nothing changed since the third. The sizes stay the same, but RGC1's
            // lock pattern changes, which is where this scenario departs from scenario one.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            // The workers are looked up again for this run's model.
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


            // The moves are grouped by identity with the objects just found.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The lists are sorted before the positional checks.
            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // The checks expect the same sizes as the third run: 20 and 25.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            // Units TEST020104 through TEST020305 are not among the nine edited ids, yet the
            // checks expect them locked on RGC1 in this run.
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020104"));
            assertTrue(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020105"));
            assertTrue(listRgc0Moves.get(4).isLocked());
            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(5).isLocked());
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020202"));
            assertTrue(listRgc0Moves.get(6).isLocked());
            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(7).isLocked());
            assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(8).isLocked());
            assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST020205"));
            assertTrue(listRgc0Moves.get(9).isLocked());
            assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(10).isLocked());
            assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020302"));
            assertTrue(listRgc0Moves.get(11).isLocked());
            assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(12).isLocked());
            assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020304"));
            assertTrue(listRgc0Moves.get(13).isLocked());
            assertTrue(listRgc0Moves.get(14).getUnit().getUnitId().equals("TEST020305"));
            assertTrue(listRgc0Moves.get(14).isLocked());
            // TEST010401, TEST020402 and TEST020403 were edited for RGC2 in this scenario. After
            // RGC2 went offline they sit on RGC1, right after RGC1's other locked moves.
            assertTrue(listRgc0Moves.get(15).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(15).isLocked());
            assertTrue(listRgc0Moves.get(16).getUnit().getUnitId().equals("TEST020402"));
            assertTrue(listRgc0Moves.get(16).isLocked());
            assertTrue(listRgc0Moves.get(17).getUnit().getUnitId().equals("TEST020403"));
            assertFalse(listRgc0Moves.get(18).isLocked());
            assertFalse(listRgc0Moves.get(19).isLocked());

            // RGC3's list is the same as in the third run; only RGC1 changed.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());
            assertFalse(listRgc2Moves.get(15).isLocked());
            assertFalse(listRgc2Moves.get(16).isLocked());
            assertFalse(listRgc2Moves.get(17).isLocked());
            assertFalse(listRgc2Moves.get(18).isLocked());
            assertFalse(listRgc2Moves.get(19).isLocked());
            assertFalse(listRgc2Moves.get(20).isLocked());
            assertFalse(listRgc2Moves.get(21).isLocked());
            assertFalse(listRgc2Moves.get(22).isLocked());
            assertFalse(listRgc2Moves.get(23).isLocked());
            assertFalse(listRgc2Moves.get(24).isLocked());


            // The lists are emptied before RGC2 is brought back.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // This bracket only reloads RGC2's Che by the saved key.
            startHibernateAtYard1111();

            Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
            // RGC2 returns to WORKING here, before its zones are restored.
            che.setCheStatusEnum(CheStatusEnum.WORKING);

            endHibernate();

            // The zones saved when RGC2 went offline are handed back to the same worker object.
            restoreCheZonesForRgcWorker(rgcWorker1, cheZones);


            startHibernateAtYard1111();

            // Fifth run: RGC2 is WORKING with its zones back.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            // The workers are taken fresh from this run's model.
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


            // The moves are grouped per worker for this run.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The lists are sorted before the size and lock checks.
            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // 20 plus 10 plus 15 is 45. RGC1 keeps the 20 it held while RGC2 was offline, and RGC2
            // gets only 10. In scenario one's fifth run the split was back to 15, 15 and 15.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc1Moves.size() == 10);
            assertTrue(listRgc2Moves.size() == 15);


            // RGC1's locked prefix from the fourth run stays on RGC1, including the three units
            // edited for RGC2.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020104"));
            assertTrue(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020105"));
            assertTrue(listRgc0Moves.get(4).isLocked());
            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(5).isLocked());
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020202"));
            assertTrue(listRgc0Moves.get(6).isLocked());
            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(7).isLocked());
            assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(8).isLocked());
            assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST020205"));
            assertTrue(listRgc0Moves.get(9).isLocked());
            assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(10).isLocked());
            assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020302"));
            assertTrue(listRgc0Moves.get(11).isLocked());
            assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(12).isLocked());
            assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020304"));
            assertTrue(listRgc0Moves.get(13).isLocked());
            assertTrue(listRgc0Moves.get(14).getUnit().getUnitId().equals("TEST020305"));
            assertTrue(listRgc0Moves.get(14).isLocked());
            assertTrue(listRgc0Moves.get(15).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(15).isLocked());
            assertTrue(listRgc0Moves.get(16).getUnit().getUnitId().equals("TEST020402"));
            assertTrue(listRgc0Moves.get(16).isLocked());
            assertTrue(listRgc0Moves.get(17).getUnit().getUnitId().equals("TEST020403"));
            assertFalse(listRgc0Moves.get(18).isLocked());
            assertFalse(listRgc0Moves.get(19).isLocked());

            // All ten of RGC2's moves are unlocked.
            assertFalse(listRgc1Moves.get(0).isLocked());
            assertFalse(listRgc1Moves.get(1).isLocked());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertFalse(listRgc1Moves.get(4).isLocked());
            assertFalse(listRgc1Moves.get(5).isLocked());
            assertFalse(listRgc1Moves.get(6).isLocked());
            assertFalse(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());
            assertFalse(listRgc1Moves.get(9).isLocked());


            // RGC3 is back at 15, with its three locked units first, as in the second run.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());





            // The lists are emptied before the last run.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();

            // Sixth run with nothing changed. The fifth run's split is asserted again, so here
            // RGC2 regains no locked moves one run later, in contrast to scenario one.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            // The workers are looked up in the final model.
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


            // The final grouping of moves by worker.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The lists are sorted for the last checks.
            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());
            // The same 20, 10 and 15 as the fifth run.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc1Moves.size() == 10);
            assertTrue(listRgc2Moves.size() == 15);

            // RGC1's locked prefix and the units in it are unchanged from the fifth run.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020104"));
            assertTrue(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020105"));
            assertTrue(listRgc0Moves.get(4).isLocked());
            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(5).isLocked());
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020202"));
            assertTrue(listRgc0Moves.get(6).isLocked());
            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(7).isLocked());
            assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(8).isLocked());
            assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST020205"));
            assertTrue(listRgc0Moves.get(9).isLocked());
            assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(10).isLocked());
            assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020302"));
            assertTrue(listRgc0Moves.get(11).isLocked());
            assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(12).isLocked());
            assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020304"));
            assertTrue(listRgc0Moves.get(13).isLocked());
            assertTrue(listRgc0Moves.get(14).getUnit().getUnitId().equals("TEST020305"));
            assertTrue(listRgc0Moves.get(14).isLocked());
            assertTrue(listRgc0Moves.get(15).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(15).isLocked());
            assertTrue(listRgc0Moves.get(16).getUnit().getUnitId().equals("TEST020402"));
            assertTrue(listRgc0Moves.get(16).isLocked());
            assertTrue(listRgc0Moves.get(17).getUnit().getUnitId().equals("TEST020403"));
            assertFalse(listRgc0Moves.get(18).isLocked());
            assertFalse(listRgc0Moves.get(19).isLocked());

            // RGC2 still holds only unlocked moves.
            assertFalse(listRgc1Moves.get(0).isLocked());
            assertFalse(listRgc1Moves.get(1).isLocked());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertFalse(listRgc1Moves.get(4).isLocked());
            assertFalse(listRgc1Moves.get(5).isLocked());
            assertFalse(listRgc1Moves.get(6).isLocked());
            assertFalse(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());
            assertFalse(listRgc1Moves.get(9).isLocked());


            // RGC3's list is the same as in the fifth run.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());


            // The lists are emptied at the end of the scenario, though nothing reads them
            // afterwards.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

        } finally {
            // Closes any bracket still open, including one left open when an assertion fails
            // inside the try.
            endHibernate();
        }

    }

    /**
     * Orders moves by estimated move time, ascending, with missing times after all present ones.
     * For example, moves with times T2, none and T1, where T1 compares below T2, sort to T1, T2,
     * none. It is a non-static inner class, so each instance holds a reference to the enclosing
     * test.
     */
    class IRgcMoveEmtComparator implements Comparator<IRgcMove> {
        @Override
        public int compare(@NotNull IRgcMove inRgcMove1, @NotNull IRgcMove inRgcMove2) {
            // When both times are null the moves are treated as equal, so the stable sort keeps
            // them in model order.
            if (inRgcMove1.getEstimatedMoveTime() == null && inRgcMove2.getEstimatedMoveTime() == null) {
                return 0;
            } else if (inRgcMove1.getEstimatedMoveTime() != null && inRgcMove2.getEstimatedMoveTime() == null) {
                return -1;
            } else if (inRgcMove1.getEstimatedMoveTime() == null && inRgcMove2.getEstimatedMoveTime() != null) {
                return 1;
            } else {
                // Both times are present, so the time type's own compareTo decides. The null
                // checks above keep this call from being reached with a missing time.
                return inRgcMove1.getEstimatedMoveTime().compareTo(inRgcMove2.getEstimatedMoveTime());
            }
        }
    }


}
