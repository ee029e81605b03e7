/*
 * Base test fixture for ASC dispatch tests, layered on BaseDispatchTestCase. It loads an ASC model
 * from a file into the database, runs the scheduler through a BaseAscDataTestCase helper, and
 * checks the dispatch results it gets back. A typical test builds data with writeModelOnly,
 * writeModel or writeModelAndProjections, then calls runAscSchedulerAndAssert. It turns a
 * CheDispatchSolveCompletionEvent into a map keyed by CHE gkey with getUnitDispatchActions, and
 * checks that map with assertOnCheUnitDispatchAction or assertNoDispatchForChe. Most helpers open
 * a Hibernate session with startHibernateAtYard1111 and close it with endHibernate in a finally
 * block. findFirstAscMoveForWorker, findMoveForContainer and getWaFromAscMove open none, so the
 * caller must already hold a session.
 */
package com.talbero.control.portal.optimization.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.dispatch.CheDispatchDataHolder;
import com.talbero.control.portal.dispatch.CheDispatchDataHolderCollection;
import com.talbero.control.portal.dispatch.CheDispatchJobData;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.AscSnapshotWriter;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseAscDispatchTestCase extends BaseDispatchTestCase {

    /**
     * Helper instance created in setUp and used for yard and user context setup, purging test
     * blocks and running the scheduler; it is null until setUp has run.
     */
    protected BaseAscDataTestCase _baseAscDataTestCase;

    public BaseAscDispatchTestCase(@NotNull final String inS) {
        super( inS );
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // The helper gets an empty name because this class uses it only as a delegate and does not
        // run it as a test of its own.
        _baseAscDataTestCase = new BaseAscDataTestCase("");
        // getYardGkey opens and closes its own session, so the yard gkey is read before the
        // helper's context is set.
        _baseAscDataTestCase.setYardAndUserContext(getYardGkey());
        // Runs after the parent setup and the context setup, so each test starts with no moves,
        // move history or decking history left from earlier tests.
        purgeAllRelevantData();
    }

    /**
     * Both purges run in a single session, and endHibernate in finally closes it even when a purge
     * throws.
     */
    protected void purgeAllRelevantData() {
        startHibernateAtYard1111();
        try {
            ControlTestUtils.purgeMovesAndHistory();
            InventoryTestUtils.purgeAllDeckingHistoryRecords();
        }
        finally {
            endHibernate();
        }
    }

    /**
     * Loads the AscMove by gkey and returns its block gkey; the test fails if the gkey is null,
     * the move is missing, or the move has no block gkey.
     */
    protected Serializable findBlockGkey(@NotNull final Serializable inAscMoveGkey) {
        assertNotNull("The asc move gkey should not be null", inAscMoveGkey);
        Serializable blockGkey = null;
        startHibernateAtYard1111();
        try {
            final AscMove firstAscMove = (AscMove) HibernateApi.getInstance().get(AscMove.class, inAscMoveGkey);
            assertNotNull("The asc move should have been found in the database.", firstAscMove);
            blockGkey = firstAscMove.getAscmoveBlockGkey();
        }
        finally {
            endHibernate();
        }
        // The block gkey is checked only after the session has closed, so a missing block fails
        // the test without leaving a session open.
        assertNotNull("The block gkey for this run of the ASC Scheduler could not be found", blockGkey);
        return blockGkey;
    }

    /**
     * Che.findCheByShortName searches within the thread yard, which the session opened here
     * supplies; the test fails if no CHE has that short name.
     */
    protected Serializable findCheGkeyByName(@NotNull final String inCheName) {
        startHibernateAtYard1111();
        try {
            final Che asc = Che.findCheByShortName(inCheName, ContextHelper.getThreadYard());
            assertNotNull("No ASC could be found in the database by name [" + inCheName + "]", asc);
            return asc.getCheGkey();
        }
        finally {
            endHibernate();
        }
    }

    /**
     * Opens no session; writeModelAndProjections calls it while its own session is open around the
     * loaded AscMove.
     */
    protected WorkAssignment getWaFromAscMove(@NotNull final AscMove inAscMove) {
        final WorkAssignment wa = inAscMove.getAscmoveWorkAssignment();
        assertNotNull(
                "The work assignment was not found in the database for an AscMove entity [" + inAscMove + "]",
                wa
        );
        return wa;
    }

    /**
     * An empty list fails before the count is compared, so this helper can only pass for a
     * positive expected count.
     */
    protected void assertAscMoveCreated(final int inNumberOfMoves, @NotNull final List<Serializable> inAscMoveGkeys) {
        assertNotNull("No AscMove entities were found in the database. List is null", inAscMoveGkeys);
        assertFalse("No AscMove entities were found in the database. List is empty", inAscMoveGkeys.isEmpty());
        assertTrue(
                "There should be only one AscMove entity written to the database",
                inAscMoveGkeys.size() == inNumberOfMoves
        );
    }

    /**
     * Finds the entry for inCheGkey and checks several things: the move purpose, that a WA gkey is
     * present, that this WA exists with status UNKNOWN and is the CHE's active WA, and that there
     * is exactly one unit assignment with the expected UYV and a destination. It returns that
     * assignment, or null when the map has no entry for this CHE, so a caller that needs a
     * dispatch must assert the result is not null.
     */
    protected CheUnitAssignment assertOnCheUnitDispatchAction(
            @NotNull final Map<Serializable, CheDispatchJobData> inDispatchActions,
            @NotNull final WaMovePurposeEnum inMovePurpose,
            @NotNull final Serializable inUyvGkey,
            @NotNull final Serializable inCheGkey
    ){
        for (Map.Entry<Serializable, CheDispatchJobData> entry : inDispatchActions.entrySet()) {
            final Serializable dispatchedCheGkey = entry.getKey();
            // Map keys are CHE gkeys, as built by getUnitDispatchActions, and are compared with
            // equals.
            if (inCheGkey.equals(dispatchedCheGkey)) {
                // Found it... but now pull the values from the data holder out and make some assertions
                final CheDispatchJobData jobData = entry.getValue();
                assertEquals("The move purpose for this dispatch is not correct", inMovePurpose, jobData.getWaMovePurposeEnum());

                // Assert that there is a WA gkey associated on this job data
                final Serializable waGkey = jobData.getWorkAssignmentGkey();
                assertNotNull("There should be a WA gkey, but none has been provided.", waGkey);
                // Assert that the WA gkey points to a real active WA in the database
                startHibernateAtYard1111();
                // The database checks need an open session; a BizViolation from the active-WA
                // lookup becomes a test failure, and endHibernate runs either way.
                try {
                    final Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
                    assertNotNull("The che should exist in the database", che);
                    final WorkAssignment dispatchedWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
                    assertNotNull("The work assignment should have been found in the db", dispatchedWa);
                    assertEquals(
                            "The work assignment should be in an UNKNOWN state", 
                            WaStatusEnum.UNKNOWN, 
                            dispatchedWa.getWorkassignmentStatusEnum()
                    );
                    
                    // Make sure the CHE has the correct WA
                    final WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
                    assertNotNull("No WA is active for " + che + " [wa is null]", wa);
                    // The active WA found for the CHE must carry the same gkey as the WA named in
                    // the dispatch job data.
                    assertEquals(
                            "The WA assigned to the CHE is not the same one dispatched [expected=" + wa.describeWa() + "]",
                            wa.getWorkassignmentGkey(),
                            waGkey
                    );
                }
                catch (BizViolation bizViolation) {
                    fail("error thrown when finding active wa for che" + bizViolation.toString());
                }
                finally {
                    endHibernate();
                }

                // Get the Unit Assignments out and check a few things
                assertNotNull(
                        "There should be at least one Unit Assignment. The list is null",
                        jobData.getCheUnitAssignmentList()
                );
                // Exactly one assignment is required, so the get(0) below reads the only entry.
                assertTrue(
                        "There should be only one Unit Assignment",
                        jobData.getCheUnitAssignmentList().size() == 1
                );
                final CheUnitAssignment unitAssignment = jobData.getCheUnitAssignmentList().get(0);
                final Serializable assignmentUyvGkey = unitAssignment.getUyvGkey();
                assertNotNull(
                        "The unit assignment should have a not-null UYV gkey",
                        assignmentUyvGkey
                );
                assertEquals(
                        "The unit assignment does not reference the correct UYV",
                        assignmentUyvGkey,
                        inUyvGkey
                );
                // The destination is only checked for presence; its value is returned to the
                // caller inside the assignment.
                final LocPosition destination = unitAssignment.getDestination();
                assertNotNull(
                        "No destination was provided on the CheUnitAssignment",
                        destination
                );

                return unitAssignment;
            }
        }

        // If we got here, then we found nothing!
        return null;
    }

    protected void assertNoDispatchForChe(
            @NotNull final Map<Serializable, CheDispatchJobData> inDispatchActions,
            @NotNull final Serializable inCheGkey
    ) {
        // Uses an expected workload of 0.
        assertNoDispatchForChe(inDispatchActions, inCheGkey, 0);
    }

    /**
     * For each entry in the map, asserts the key is not inCheGkey and that the CHE's stored
     * workload equals inCheWorkload. The workload check sits inside the loop, so it runs once per
     * entry and not at all when the map is empty.
     */
    protected void assertNoDispatchForChe(
            @NotNull final Map<Serializable, CheDispatchJobData> inDispatchActions,
            @NotNull final Serializable inCheGkey,
            final int inCheWorkload
    ) {
        for (Map.Entry<Serializable, CheDispatchJobData> entry : inDispatchActions.entrySet()) {
            final Serializable dispatchedCheGkey = entry.getKey();
            assertFalse("No dispatch should have been created for the the Che", inCheGkey.equals(dispatchedCheGkey));
            
            // Assert that the che's workload matches the expected workload
            startHibernateAtYard1111();
            try {
                final Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
                assertNotNull("The che should exist in the database [gkey=" + inCheGkey + "]", che);
                final Long cheWorkload = che.getCheWorkLoad();
                // A null workload counts as 0: with a null workload and an expected value of 0 the
                // check passes, while a stored workload of 2 against an expected 0 fails.
                final Long cheWorkloadNullChecked = (cheWorkload == null) ? 0L : cheWorkload;
                // Both sides are boxed Longs compared with equals, so the int expectation is boxed
                // to a Long first.
                assertTrue(
                        "The che workload for " + che + " should be " + inCheWorkload + ", but is " + cheWorkloadNullChecked,
                        new Long(inCheWorkload).equals(cheWorkloadNullChecked)
                );
            }
            finally {
                endHibernate();
            }
        }
    }

    /**
     * Sets the workload of the given CHE in the database.
     */
    protected void setCheWorkload(@NotNull final Serializable inCheGkey, final int inWorkload) {
        startHibernateAtYard1111();
        try {
            // Fails the test when no CHE exists for the gkey; otherwise the workload is set on the
            // entity loaded in this session.
            final Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
            assertNotNull("The che should exist in the database [gkey=" + inCheGkey + "]", che);
            che.setCheWorkLoad(new Long(inWorkload));
        }
        finally {
            endHibernate();
        }
    }


    /**
     * Builds a map from CHE gkey to job data out of the event's data holders and skips every
     * holder whose WORK_ASSIGNMENT_GKEY property is set. The test fails if the holder collection,
     * the list, a CHE gkey or the job data is null, or if the CHE_JOB_DATA property is not a
     * CheDispatchJobData.
     */
    protected Map<Serializable, CheDispatchJobData> getUnitDispatchActions(@NotNull final CheDispatchSolveCompletionEvent inCompletionEvent) {
        final Map<Serializable, CheDispatchJobData> dispatchActionMap = new HashMap<Serializable, CheDispatchJobData>();
        final CheDispatchDataHolderCollection dispatchActionCollection = inCompletionEvent.getCheDispatchDataHolderCollection();
        assertNotNull(
                "Evaluated the CheDispatchSolveCompletionEvent. The data holder collection is null.",
                dispatchActionCollection
        );
        final List<CheDispatchDataHolder> cheDispatchActionList = dispatchActionCollection.getCheDispatchDataHolderList();
        assertNotNull(
                "Evaluated the CheDispatchSolveCompletionEvent. The dispatch action list is null.",
                cheDispatchActionList
        );

        for (CheDispatchDataHolder cheDispatchAction : cheDispatchActionList) {
            // Skip data holders that carry a WA gkey
            if (cheDispatchAction.getProperty("WORK_ASSIGNMENT_GKEY") != null) {
                continue;
            }
            final Serializable cheGkey = cheDispatchAction.getCheGkey();
            assertNotNull(
                    "The che gkey should not be null for any dispatch action.",
                    cheGkey
            );
            final Object cheJobAction = cheDispatchAction.getProperty("CHE_JOB_DATA");
            assertNotNull(
                    "The Che Job Action should not be null",
                    cheJobAction
            );
            assertTrue(
                    "An incorrect object was put in place as a Che Job Action",
                    cheJobAction instanceof CheDispatchJobData
            );
            // HashMap.put replaces an earlier entry, so when two holders share a CHE gkey only the
            // later job data is kept.
            dispatchActionMap.put(cheGkey, (CheDispatchJobData) cheJobAction);
        }

        return dispatchActionMap;
    }


    /**
     * Returns the UYV gkey of the AscMove in its own session; the test fails if the move or its
     * UYV is missing.
     */
    protected Serializable getUyvGkeyFromAscMove(@NotNull final Serializable inAscMoveGkey) {

        startHibernateAtYard1111();
        try{
            // pull out the ASC move from the database
            final AscMove ascMove = (AscMove) HibernateApi.getInstance().get(AscMove.class, inAscMoveGkey);
            // Assert that we found something
            assertNotNull("The asc move could not be found in the database by gkey [" + inAscMoveGkey + "]", ascMove);
            // Assert that the move has a UYV
            final UnitYardVisit uyv = ascMove.getAscmoveUyv();
            assertNotNull("A UYV entity was expected to be in the database [" + ascMove + "]", uyv);
            return uyv.getUyvGkey();

        }
        finally{
            endHibernate();
        }
    }

    /**
     * Wraps findFirstAscMoveForWorker in a session and returns the move's gkey, or null when no
     * move in the block names this CHE as its crane.
     */
    @Nullable
    protected Serializable findFirstAscMoveGkeyForWorker(
            @NotNull final Serializable inBlockGkey,
            @NotNull final Serializable inCheGkey
    ) {
        startHibernateAtYard1111();
        try{
            final AscMove ascMove = findFirstAscMoveForWorker(inBlockGkey, inCheGkey);
            if (ascMove == null) {
                return null;
            }
            return ascMove.getAscmoveGkey();
        }
        finally{
            endHibernate();
        }
    }

    /**
     * Opens no session, so it must run inside one. It returns the first move, in the order
     * findMoves yields them, whose crane gkey equals inCheGkey.
     */
    @Nullable
    protected AscMove findFirstAscMoveForWorker(
            @NotNull final Serializable inBlockGkey,
            @NotNull final Serializable inCheGkey
    ) {
        final Collection<AscMove> moveColl = AscTestUtils.getAscMoveManager().findMoves(inBlockGkey);
        for (AscMove ascMove : moveColl) {
            // The call is made on inCheGkey, so a move whose crane gkey is null simply does not
            // match.
            if (inCheGkey.equals(ascMove.getAscmoveCraneGkey())) {
                return ascMove;
            }
        }
        return null;
    }



    /**
     * Finds the move for a specific container, given a block gkey
     */
    @Nullable
    protected AscMove findMoveForContainer(String inContainerId, Serializable inBlockGkey) {
        // Gets the move manager from the ascMoveManager bean rather than AscTestUtils, and opens
        // no session, so the caller must hold one.
        AscMove foundMove = null;
        IAscMoveManager moveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");

        Collection<AscMove> moves = moveManager.findMoves(inBlockGkey);
        for(AscMove move: moves) {
            UnitFacilityVisit ufv = move.getUfv();

            // Moves with no UFV or no primary equipment id are skipped; the loop stops at the
            // first exact id match, and null is returned when nothing matches.
            if (ufv != null && ufv.getPrimaryEqId() != null && ufv.getPrimaryEqId().equals(inContainerId)) {
                foundMove = move;
                break;
            }
        }
        return foundMove;
    }

    /**
     * Purges the test blocks before opening the write session. It returns the value from
     * AscSnapshotWriter.writeModelToDatabase(true), which writeModelOnly treats as the block gkey.
     */
    protected Serializable writeModelToDatabase(@NotNull final IAscModel inAscModel) throws Exception {
        _baseAscDataTestCase.purgeTestBlocks();

        startHibernateAtYard1111();
        try {
            return new AscSnapshotWriter(inAscModel).writeModelToDatabase(true);
        }
        finally {
            endHibernate();
        }

    }

    /*
     * Creates the model, writes out the moves, and returns
     * the block gkey
     */
    protected Serializable writeModelOnly(@NotNull final String inFilePath) throws Exception {
        // Create the model, write out blocks, and rebuild the live positionable cache
        // Read the model from the Excel file
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
        // Write the model to the database
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        // A short session is opened only to read the yard key from the thread user context, and it
        // is closed before the cache rebuild below runs.
        startHibernateAtYard1111();
        final Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
        endHibernate();
        // Rebuild the live positionable cache for the yard
        YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);
        return blockGkey;
    }

    /*
     * Returns a list of ASC Move gkeys for the moves in the given block
     */
    protected List<Serializable> findMoveGkeys(@NotNull final Serializable inBlockGkey) {
        // The gkeys are copied into a new ArrayList, so the caller gets its own modifiable list
        // rather than the manager's collection.
        List<Serializable> ascMoveGkeys = new ArrayList<>();
        startHibernateAtYard1111();
        try {
            ascMoveGkeys.addAll(AscTestUtils.getAscMoveManager().findMoveGkeys(inBlockGkey));
        } finally {
            endHibernate();
        }
        return ascMoveGkeys;
    }

    /*
     * Creates the model, writes out the moves, and returns
     * a list of ASC Move gkeys for the moves
     */
    protected List<Serializable> writeModel(@NotNull final String inFilePath) throws Exception {
        // The list is non-empty only if writing the model itself created moves;
        // writeModelAndAssert expects the opposite.
        Serializable blockGkey = writeModelOnly(inFilePath);
        return findMoveGkeys(blockGkey);
    }



    /*
     * Writes out the moves and the JobStepProjections, but does not
     * call the scheduler
     */
    protected List<Serializable> writeModelAndProjections(@NotNull final String inFilePath, @NotNull final Date inNow) throws Exception {
        // Create the model, write out blocks, move, and job step projections
        // Create the model and get associated move gkeys
        final List<Serializable> ascMoveGkeys = writeModel(inFilePath);
        // Write out job step projections
        startHibernateAtYard1111();
        // All projections are written in one session. For each move, the WA is taken from the move
        // and projections are written at inNow with reason RESCHEDULING; the test fails if any
        // gkey no longer loads an AscMove.
        try {
            for (Serializable ascMoveGkey : ascMoveGkeys) {
                final AscMove ascMove = (AscMove) HibernateApi.getInstance().get(AscMove.class, ascMoveGkey);
                assertNotNull(
                        "There is no AscMove in the database by the gkey [" + ascMoveGkey + "]",
                        ascMove
                );
                writeJobStepProjections(getWaFromAscMove(ascMove), inNow, JobStepRevisionReasonEnum.RESCHEDULING);
            }
        }
        finally {
            endHibernate();
        }
        return ascMoveGkeys;
    }


    /**
     * Expects exactly one scheduled move.
     */
    protected IAscModel runAscSchedulerAndAssert(@NotNull final Serializable inBlockGkey) throws Exception {
        return runAscSchedulerAndAssert(inBlockGkey, 1);
    }

    /*
     * Runs the scheduler and asserts that the model produces the given number of moves.
     */
    protected IAscModel runAscSchedulerAndAssert(@NotNull final Serializable inBlockGkey, int inNumMoves) throws Exception {
        // Asserts in order: the run succeeded, scheduling was required, a results model exists,
        // its move list is not null, and it holds exactly inNumMoves moves; for example,
        // inNumMoves of 2 against a three-move result fails.
        final AscSchedulerTestResults testResults = runAscidScheduler(inBlockGkey);
        testResults.assertSuccess();
        assertTrue("The scheduler should have scheduled one move.", testResults.isSchedulingRequired());
        final IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull("The scheduler should have ran and produced one move (results model is null)", resultsModel);
        assertNotNull("The scheduler should have ran and produced one move (results model has a null move list)", resultsModel.getMoves());
        assertTrue(
                "The scheduler should have ran and produced " + inNumMoves + " move(s)",
                resultsModel.getMoves().size() == inNumMoves
        );
        return resultsModel;
    }

    /**
     * Writes the model, then requires that no AscMove exists yet for the block, so moves can only
     * come from a later scheduler run. It returns the block gkey for runAscSchedulerAndAssert.
     */
    protected Serializable writeModelAndAssert(@NotNull final String inFilePath) throws Exception {
        // Create the model, write out blocks, and rebuild the live positionable cache
        Serializable blockGkey = writeModelOnly(inFilePath);

        // Assert the test model has no moves
        Collection<Serializable> ascMoveGkeys = null;
        startHibernateAtYard1111();
        try {
            ascMoveGkeys = AscTestUtils.getAscMoveManager().findMoveGkeys(blockGkey);
        } finally{
            endHibernate();
        }
        // The gkeys are read in their own session, and the assertions run after it closes.
        assertNotNull("The list of moves returned from the Asc Move Manager 'findMoveGkeys()' is null", ascMoveGkeys);
        assertTrue("No AscMove entities should have been created in the database (list is not empty)", ascMoveGkeys.isEmpty());
        return blockGkey;
    }




    /**
     * Delegates to the helper built in setUp, so it must not be called before setUp.
     */
    protected AscSchedulerTestResults runAscidScheduler(@NotNull final Serializable inBlockGkey) throws Exception {
        return _baseAscDataTestCase.runAscidScheduler(inBlockGkey);
    }

    /**
     * Counts the moves stored for the block with findMoves inside its own session.
     */
    protected void assertAscMoveCountInDatabase(int inExpectedCount, Serializable inBlockGkey) {
        startHibernateAtYard1111();
        try {
            Collection<AscMove> moves = AscTestUtils.getAscMoveManager().findMoves(inBlockGkey);
            assertEquals("unexpected number of moves in database", inExpectedCount, moves.size());
        } finally {
            endHibernate();
        }
    }




    /**
     * Adds ASC-specific logging on top of the parent's verbose logging.
     */
    @Override
    protected void setLogsMoreVerbose() {
        super.setLogsMoreVerbose();
        AscTestUtils.setLogsMoreVerbose();
    }

    /**
     * Reduces ASC-specific logging along with the parent's logging.
     */
    @Override
    protected void setLogsLessVerbose() {
        super.setLogsLessVerbose();
        AscTestUtils.setLogsLessVerbose();
    }

    /**
     * Returns the gkey of the thread yard set up by startHibernateAtYard1111; the test fails if no
     * yard is bound to the thread.
     */
    private Serializable getYardGkey() {
        startHibernateAtYard1111();

        try {
            final Yard yard = ContextHelper.getThreadYard();
            assertNotNull("Yard should not be null.  Looking for Yard1111", yard);
            return yard.getYrdGkey();
        }
        finally {
            endHibernate();
        }
    }
}
