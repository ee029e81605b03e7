/*
 * Tests how planned crane moves are refined in one stack block. Each test loads a spreadsheet
 * scenario and writes it to the database, which yields the block gkey that later steps use. Some
 * tests then change units, work instructions, CHEs, temp blocks or allocation ranges in separate
 * sessions, and every such session finishes before the next read or scheduler run. Each test then
 * reads the model back or runs the ASCID scheduler, and checks end waypoints, tiers, stacks, twin
 * pairing and move counts. The twin-lift tests share the static _blockGkey, which
 * populateDbWithTwinLiftMove sets before they run the scheduler.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.business.stow2.hazmat.YardHazmatRule;
import com.talbero.yard.business.stow2.hazmat.YardInventorySpatialUtils;
import com.talbero.yard.deckingengine.AbstractRiseDecker;
import com.talbero.yard.deckingengine.IntraBlockDecker;
import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Extends BaseAscDataTestCase, which supplies the session helpers, the spreadsheet-to-database
 * writers, the scheduler runners and the assertions these tests call without defining them here.
 */
public class AscidMoveRefinementSaTestSuite extends BaseAscDataTestCase {

    /**
     * setUp sets this logger to INFO for each test; the hazmat tests later ask for DEBUG on this
     * class so their debug lines with bay and cell can show.
     */
    private static final Logger LOGGER = Logger.getLogger(AscidMoveRefinementSaTestSuite.class);

    /**
     * JUnit 3 style constructor; the name passed through is the test method that is run.
     */
    public AscidMoveRefinementSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Worker name key. test1 checks only the worker with this key, and
	 * testMoveToPartiallyOccupiedStack checks every worker except this one.
	 */
	protected static String	LS_ASC_KEY = "01XYLW";

	/**
	 * These two unit ids are the pair that the twin-lift tests pass to populateDbWithTwinLiftMove.
	 * test1 expects them as the first and second assigned moves. Tests that declare local unitId1
	 * and unitId2 shadow these fields.
	 */
	private static String unitId1 = "01XYINTR01";
	private static String unitId2 = "01XYINTR02";

	private static String _longMoveUnitID	= "01XYSPLIT1";
	/**
	 * Unit whose intrastack move testIntrastackMoveRefinement expects to be moved off its planned
	 * bay.
	 */
	private static String _intraMoveUnitID	= "01XYINTRA2";
	/**
	 * Unit with the floating plan in the floating-plan tests; both tests expect its refined end
	 * waypoint on tier 1.
	 */
	private static String _floatingMoveUnitID = "01XYHANG01";

	/**
	 * testUnspecifiedPlans expects the block-level plan to produce no move, and the section and
	 * stack plans to produce tier-1 moves inside bays 5 to 40.
	 */
	protected static String _toBlockMoveUnitID	= "01XYPBLOK1"; // planned to a block
	protected static String _toSectnMoveUnitID	= "01XYPSCTN2"; // planned to a section
	protected static String _toStackMoveUnitID	= "01XYPSTAK3"; // planned to a stack

	private static String	_toStack40FtMoveUnitID1	= "01XYINB401"; // inbound move to a slot
	private static String	_toStack40FtMoveUnitID2	= "01XYINB402";	// inbound move to a slot
	/**
	 * testMoveToPartiallyOccupiedStack expects this unit, and only this unit among the non-LS
	 * worker's moves, to end in bay 9.
	 */
	protected static String	_toStack20FtMoveUnitID	= "01XYINB403";	// inbound move to a slot

    /**
     * Used only in testDoNotRefineOngoingMoves to report a container lift on a work assignment,
     * the same way a crane event would.
     */
    private final AscTasks _ascTasks = new AscTasks();

    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void setUp() throws Exception {
		// The base setup runs first, so anything it prepares exists before the logging and
		// path-map steps below.
		super.setUp();

        LOGGER.setLevel(Level.INFO);
        // Debug output from the intra-block decker shows which slots were tried while refinement
        // looks for a destination.
        Logger.getLogger(IntraBlockDecker.class).setLevel(Level.DEBUG);
		// The key-to-spreadsheet map is rebuilt for every test, so every getDataPathForTest call
		// in a test sees the same fixed set of keys.
		createDataPathMap();
	}

    /**
     * The intrastack move's final stack is temp-blocked; the move should be refined away from the blocked row.
     *
     * @throws Exception
     */
    public void testForIntrastackTempBlockedStatus() throws Exception {

        // The key has to match an entry in createDataPathMap; the spreadsheet it names holds the
        // temp-blocked intrastack scenario.
        String filepath = getDataPathForTest("testForIntrastackTempBlockedStatus");

        // read model from Excel file
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

        // Write model into ASC DB
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // The model is read back from the database, not taken from the spreadsheet, so the end
        // waypoint checked below is the refined one and not the planned one.
        IAscModel model = readAscidModelFromDatabase(blockGkey);

        // Exactly one intrastack move must survive the read. If refinement failed, the move would
        // be missing and the waypoint checks below would hit a null move.
        assertEquals("unexpected number of INTRASTACK moves", 1, countMoves(model, WaMovePurposeEnum.INTRASTACK));
        IAscMove move = model.findFirstMoveForUnit("01XY000001");
        // The end waypoint's bay index is compared with 29, the row the assertion message names;
        // any other bay passes.
        IAscWaypoint endWaypoint = move.getEndWaypoint();
        assertFalse("move waypoint cannot be in row 29", (endWaypoint.getCoordinates().getBayIndex() == 29));
    }

    /**
     * Two inbounds planned to the same slot. C2 is set to carry underway; after ASCID, C1 keeps its destination and
     * C2 gets no asc move. After CheDispatch, C1's destination is still the same.
     */
    public void testTwoInboundToSameSlot() throws Exception {
        // This path is a literal into the dispatcher test data instead of a key in
        // createDataPathMap, so changing the map does not affect this test.
        String filePath = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testTwoInboundToSameSlot.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        final String unitId1 = "04XY000001"; // C1
        final String unitId2 = "04XY000002"; // C2
        // The work-instruction gkeys are read from the spreadsheet model after
        // writeModelToDatabase. The assertNotNull checks below make the test stop early if the
        // write left them unset.
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("WiGkey should not be null", wiGkey1);
        assertNotNull("WiGkey should not be null", wiGkey2);

        // A one-element array lets the first lambda store the slot name and later lambdas read it;
        // a plain local variable could not be reassigned inside a lambda.
        final Serializable[] posName = new Serializable[1];

        // save C1, C2
        sessionForYard1111().invokeRunnable(()->{
            final WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
            final WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
            // C1's target slot becomes the reference value that the final check after CheDispatch
            // compares against.
            posName[0] = wi1.getWiToPosition().getPosSlot();
            assertTrue("The destination is supposed to be the "+posName[0], posName[0].equals(wi1.getWiToPosition().getPosSlot()));
            // This is the scenario's precondition: both work instructions must start with the same
            // target slot, otherwise the test would not be about a shared slot.
            assertTrue("The destination is supposed to be the "+posName[0], posName[0].equals(wi2.getWiToPosition().getPosSlot()));
        }).throwIfError();

        // Set C2 to CARRY_UNDERWAY
        sessionForYard1111().invokeRunnable(()->{
            final WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
            assertNotNull(wi2);
            // The stage change runs in its own session and throwIfError fails the test on any
            // error, so CARRY_UNDERWAY is in place before the scheduler reads the work
            // instructions.
            wi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        }).throwIfError();

        // ASCID happens
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // assertSuccess fails the test if the scheduler run reported failure, before any moves are
        // looked up.
        results.assertSuccess();

        // Check moves
        sessionForYard1111().invokeRunnable(()->{
            // Each ASC move is looked up by its work-instruction gkey. A work instruction with no
            // ASC move gives null, which is what the check on ascMove2 relies on.
            final AscMove ascMove1 = AscTestUtils.getAscMoveManager().findMoveByWorkInstruction(wiGkey1);
            final AscMove ascMove2 = AscTestUtils.getAscMoveManager().findMoveByWorkInstruction(wiGkey2);

            final LocPosition destinationPos1 = ascMove1.createAscmoveDestinationLocPosition();

            // C2 is carry-underway, so the scheduler must not have created an ASC move for it;
            // ascMove1 is dereferenced above and must exist.
            assertNull(ascMove2);
            // C1 keeps the slot it was planned to, even though C2 also targeted that slot.
            assertEquals(posName[0], destinationPos1.getPosSlot());
        }).throwIfError();

        // CheDispatcher happens
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

        // Verify dests
        sessionForYard1111().invokeRunnable(()->{
            final WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
            assertTrue("The destination is supposed to be the same", posName[0].equals(wi1.getWiToPosition().getPosSlot()));
        }).throwIfError();
    }

    /**
     * Our final destination is temp-blocked; the inbound move should be refined away from the blocked row.
     *
     * @throws Exception
     */
    public void testForInboundTempBlockedStatus() throws Exception {

        // The scenario here is an inbound transfer whose planned slot lies in a temp-blocked row.
        String filepath = getDataPathForTest("testForInboundTempBlockedStatus");

        // read model from Excel file
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

        // Write model into ASC DB
        Serializable blockGkey = writeModelToDatabase(excelModel);

        IAscModel model = readAscidModelFromDatabase(blockGkey);

        // One TRANSFER_IN move must be present after the read. If the move had been dropped
        // instead of refined, this count would be zero.
        assertEquals("unexpected number of TRANSFER_IN moves", 1, countMoves(model, WaMovePurposeEnum.TRANSFER_IN));
        IAscMove move = model.findFirstMoveForUnit("01XY000001");
        // As in the intrastack case, only the bay index of the refined end waypoint is checked
        // against 29; tier and cell are not checked.
        IAscWaypoint endWaypoint = move.getEndWaypoint();
        assertFalse("move waypoint cannot be in row 29", (endWaypoint.getCoordinates().getBayIndex() == 29));
    }

    /**
     * Moves from a cantilever transfer zone should be refined close to their start stack.
     */
    public void testRefineFromCantileverTz() throws  Exception{
        final String containerId1="01XYINBC01";
        final String containerId2="01XYINBC02";

        // One persistence template runs all three transactions below with the yard user context.
        // Each invoke returns its own message collector.
        final PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        // update decking penalties
       MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Map<String, String> updatedPenaltiesMap = new HashMap<>();
                // Only this one decking penalty is overridden, with the value 10 given as a
                // string. The other penalties keep whatever setting they already had.
                updatedPenaltiesMap.put("TIMRHO", "10");
                // The penalty change is committed before the model is read, so refinement of both
                // moves sees the new value.
                ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
            }
        });
        assertFalse("testRefineFromCantileverTz(): refine penalty", msg.containsMessage());

        String filepath = getDataPathForTest("testRefineFromCantileverTz");

        // read model from Excel file
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

        // Write model into ASC DB
        Serializable blockGkey = writeModelToDatabase(excelModel);

        IAscModel model = readAscidModelFromDatabase(blockGkey);

        // Both containers must produce TRANSFER_IN moves, one each, before their start-to-end
        // distances are measured.
        assertEquals("unexpected number of TRANSFER_IN moves", 2, countMoves(model, WaMovePurposeEnum.TRANSFER_IN));
        IAscMove move = model.findFirstMoveForUnit(containerId1);

        IAscWaypoint startWaypoint = move.getStartWaypoint();
        IAscWaypoint endWaypoint = move.getEndWaypoint();

        //distance check
        final Long startStackKey1 = (Long) startWaypoint.getBinGkey();
        final Long endStackKey1 = (Long) endWaypoint.getBinGkey();

        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                YardStack  startStack = YardStack.hydrate(startStackKey1);
                YardStack endStack = YardStack.hydrate(endStackKey1);
                final Geometry startPolygon=startStack.getAbnPolygon();
                final  Geometry endPolygon=endStack.getAbnPolygon();
                // JTS Geometry.distance returns the minimum distance between the two stack
                // polygons. It is 0 when they touch or overlap.
                final double dist = startPolygon.distance(endPolygon);
                // The first container's end stack must lie less than 700 polygon-coordinate units
                // from its start stack.
                TestCase.assertTrue("Distance should be length of 20' container, bur was "+dist,dist<700);
            }
        });
        // The collector holds messages from the transaction. A failed assertion inside the
        // callback is expected to show up here rather than pass silently.
        assertFalse("testRefineFromCantileverTz(): refine penalty", msg.containsMessage());

        // The same move variable is reused for the second container; its start and end waypoints
        // are taken fresh.
        move = model.findFirstMoveForUnit(containerId2);

       startWaypoint = move.getStartWaypoint();
       endWaypoint = move.getEndWaypoint();

        //distance check
        final Long startStackKey2 = (Long) startWaypoint.getBinGkey();
        final Long endStackKey2 = (Long) endWaypoint.getBinGkey();

        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                YardStack  startStack = YardStack.hydrate(startStackKey2);
                YardStack endStack = YardStack.hydrate(endStackKey2);
                final Geometry startPolygon=startStack.getAbnPolygon();
                final  Geometry endPolygon=endStack.getAbnPolygon();
                final double dist = startPolygon.distance(endPolygon);
                // Below 0.1 means the polygons touch or overlap, so the second container must end
                // in its start stack or in one directly adjoining it.
                TestCase.assertTrue("Distance should be 0, but was "+dist,dist<0.1);
            }
        });
        assertFalse("testRefineFromCantileverTz(): refine penalty", msg.containsMessage());


    }

    /**
     * An inbound move that cannot be decked is left out of the model and raises a schedule error event.
     *
     * @throws Exception
     */
    public void testInboundRefinementFailToDeck() throws Exception {

        String filepath = getDataPathForTest("testInboundRefinementFailToDeck");

        // read model from Excel file
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

        // Write model into ASC DB
        Serializable blockGkey = writeModelToDatabase(excelModel);

        IAscModel model = readAscidModelFromDatabase(blockGkey);

        // The undeckable inbound move must not appear in the model read back at all.
        assertEquals("inbound move should not be included", 0, model.getMoves().size());
        // The dropped move must be counted as blocked or deferred, once, and not vanish without
        // trace.
        assertBlockedOrDeferredCount(1, model);

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        // check for service event
        assertServiceEventExists(EventEnum.CHE_SCHEDULE_ERROR, "01XYLW", 1);
    }

    /**
     * Do not plan a move whose destination is the current position
     *
     * @throws Exception
     */
    public void testDoNotRefineToCurrentPosition() throws Exception {

        String filepath = getDataPathForTest("testDoNotRefineToCurrentPosition");

        // read model from Excel file
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

        // Write model into ASC DB
        Serializable blockGkey = writeModelToDatabase(excelModel);

        IAscModel model = readAscidModelFromDatabase(blockGkey);

        // In this scenario the only refined destination would be the unit's current position, so
        // no move may be produced.
        assertEquals("no valid moves should be detected", 0, model.getMoves().size());
        // The suppressed move is counted once as blocked or deferred.
        assertBlockedOrDeferredCount(1, model);
    }

    /**
	 * Verify that we do refine intrastack moves
	 *
	 * @throws Exception
	 */
	public void testIntrastackMoveRefinement() throws Exception {

        String filePath = getDataPathForTest("testIntrastackMoveRefinement");

		// read model from Excel file
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		// Write model into ASC DB
		Serializable blockGkey = writeModelToDatabase(excelModel);

		IAscModel model = readAscidModelFromDatabase(blockGkey);

		IAscMove move = model.findFirstMoveForUnit(_intraMoveUnitID);
		// findFirstMoveForUnit returns null when the unit has no move, so this check gives a clear
		// message before the bay index is read.
		assertNotNull("cannot find move for " + _intraMoveUnitID, move);

		// Planned bay 25 is rejected; any other bay index counts as refined.
		assertFalse("move should be refined to another bay", (25 == move.getEndWaypoint().getCoordinates().getBayIndex()));
	}

	/**
	 * Verify that a floating plan is dropped to tier 1.
	 *
	 * @throws Exception
	 */
	public void testFloatingPlanShouldNotChange() throws Exception {
		// The key testFloatingPlan maps to the test2 spreadsheet in createDataPathMap.
		String filePath = getDataPathForTest("testFloatingPlan");

		// read model from Excel file
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		// Write model into ASC DB
		Serializable blockGkey = writeModelToDatabase(model);

		// Prints the CHE ranges and moves of the spreadsheet model for diagnosis; no assertion
		// depends on the output.
		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);

		// A manual session under the test user context: decking penalties are set, then every
		// stack status in the block is cleared from min to max row and column.
		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(),
				block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		// Ending the session commits the penalty setup and the status purge before the next
		// session and the model read.
		endHibernate();
		// Runs in a fresh session: the floating unit's facility visit gets a stacking factor field
		// value of TEST before the model is read.
		sessionForYard1111().invokeRunnable(()->{
            IAscUnit unit1 = model.getUnits().findByNameKey(_floatingMoveUnitID);
            // The facility-visit gkey is read from the spreadsheet unit's optional property; the
            // assertNotNull that follows fails if that visit cannot be hydrated.
            Serializable ufvGkey = (Serializable) unit1.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            assertNotNull(ufv);

            ufv.setFieldValue(InventoryField.UFV_STACKING_FACTOR, "TEST");
        }).throwIfError();

		// read model form database
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IAscMove theFloatingMove = dbModel.findFirstMoveForUnit(_floatingMoveUnitID);
		assertNotNull(theFloatingMove);
		// The floating plan must end on tier 1. Its bay is not checked here, unlike in
		// testFloatingPlanShouldChange.
		assertTrue((theFloatingMove.getEndWaypoint().getCoordinates().getTierIndex()) == 1);
	}

	/**
	 * Same setup as testFloatingPlanShouldNotChange on the test4 spreadsheet, but without setting
	 * a stacking factor. Refinement is expected to move the floating plan to bay 15 on tier 1.
	 */
	public void testFloatingPlanShouldChange() throws Exception {
		String filePath = getDataPathForTest("testFloatingPlan4");

		// read model from Excel file
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		// Write model into ASC DB
		Serializable blockGkey = writeModelToDatabase(model);

		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);

		startHibernateWithUser(getUserContext());
		ControlTestUtils.setupDeckingPenalties();
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(),
				block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		endHibernate();

		// read model form database
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		IAscMove theFloatingMove = dbModel.findFirstMoveForUnit(_floatingMoveUnitID);
		assertNotNull(theFloatingMove);
		// Bay 15 is checked together with tier 1, so both the stack chosen and the drop to the
		// ground tier are fixed by this scenario.
		assertEquals(15,theFloatingMove.getEndWaypoint().getCoordinates().getBayIndex());

		assertTrue((theFloatingMove.getEndWaypoint().getCoordinates().getTierIndex()) == 1);
	}

	public void testFloatingContainersDroppedToValidTier() throws Exception {
		String filePath = getDataPathForTest("testFloatingContainersDroppedToValidTier");
		final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// The session is closed in finally, so a failing assertion inside the block does not leave
		// it open for the scheduler run.
		startHibernateAtYard1111();
		try {
			final IAscMove move = excelModel.findFirstMoveForUnit("01XYHANG02");
			Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			assertNotNull("WorkInstruction Gkey should not be null", wiGkey);
			WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiGkey);
			// HANG02's work instruction is set to CARRY_UNDERWAY, but the test still expects a
			// move for it ending on tier 1.
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		}
		finally {
			endHibernate();
		}
		// Run scheduler
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultModel = results.getResultsModel();
		// Both floating units must still produce a move each, two in total; neither may be dropped
		// or merged.
		assertEquals("Result model should have two moves planned.", 2, resultModel.getMoves().size());
		IAscMove move1 = resultModel.findFirstMoveForUnit("01XYHANG01");
		assertNotNull("There should be a move created for unit [01XYHANG01] ", move1);
		IAscMove move2 = resultModel.findFirstMoveForUnit("01XYHANG02");
		assertNotNull("There should be a move created for unit [01XYHANG02] ", move2);
		// Both moves must end on tier 1, whatever their planned tiers were in the spreadsheet.
		assertEquals("Move for unit [01XYHANG01] should be planned on tier 1.", 1,
				move1.getEndWaypoint().getCoordinates().getTierIndex());
		assertEquals("Move for unit [01XYHANG02] should be planned on tier 1.", 1,
				move2.getEndWaypoint().getCoordinates().getTierIndex());
	}

	public void testDoNotRefineOngoingMoves() throws Exception {
		String filePath = getDataPathForTest("testDoNotRefineOngoingMoves");
		final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		final String loadCntrId="01XYCNTR01";
		final String inboundCntrId="01XYHANG01";

		// First scheduler run: it plans the vessel load move and the inbound move whose tier is
		// checked now and again after the second run.
		final AscSchedulerTestResults results = runAscidScheduler( blockGkey);

		results.assertSuccess();
		final IAscModel resultModel = results.getResultsModel();

		//verify the plan for move 1
		final Serializable outgoingAscMoveGkey = resultModel.findFirstMoveForUnit(loadCntrId).getMoveGkey();
		final Serializable incomingAscMoveGkey = resultModel.findFirstMoveForUnit(inboundCntrId).getMoveGkey();
        final IAscMove move1 = resultModel.findFirstMoveForUnit(inboundCntrId);
        // Before any dispatch, the first run plans the inbound container on tier 4. The final
        // check expects that tier to be unchanged.
        assertEquals("Move for unit [01XYHANG01] should be planned on tier 4.", 4,
                move1.getEndWaypoint().getCoordinates().getTierIndex());

		//1. dispatch the vessel load move
		startHibernateAtYard1111();
		try {
			AscMove moveEntity = AscMove.get(outgoingAscMoveGkey);
			assertNotNull("cannot find asc move: " + outgoingAscMoveGkey, moveEntity);
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity,  false);

		} finally {
			endHibernate();
		}
		// Only the work-assignment gkey leaves the session. The next session, opened under the ASC
		// user, hydrates the assignment again by this key.
		Serializable vslLoadWaGkey = null;
		//2. get the work assignment of the vessel load move and report its container lifted
		startHibernateAtYard1111();
		try {
			AscMove moveEntity = AscMove.get(outgoingAscMoveGkey);
			assertNotNull("cannot find asc move: " + outgoingAscMoveGkey, moveEntity);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull(wa);
			vslLoadWaGkey = wa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}
		// The lift is reported under the ASC user context. The two nulls and the current time are
		// the remaining arguments of processAscContainerLifted.
		startHibernateWithAscUser();
		try {
			WorkAssignment wa=WorkAssignment.hydrate(vslLoadWaGkey);
			Date liftTime = Calendar.getInstance().getTime();
			_ascTasks.processAscContainerLifted(wa, null,null, liftTime);
		} finally {
			endHibernate();
		}
		// With the load container lifted, the inbound move is dispatched too, so it is in progress
		// when the scheduler runs again.
		startHibernateAtYard1111();
		try {
			AscMove  incomingMoveEntity = AscMove.get(incomingAscMoveGkey);
			assertNotNull(incomingMoveEntity);
			AscTestUtils.dispatchAscMoveTestsOnly(incomingMoveEntity, false);
		} finally {
			endHibernate();
		}

		//3. we do another ASC assignment, this time lifted move is deselected, and existing inbound move should not be refined
		final AscSchedulerTestResults results3 = runAscidScheduler( blockGkey);

		results3.assertSuccess();

		//verify the plan for move 2
		startHibernateWithAscUser();
		try {
			// The move is fetched again by the gkey saved from the first run. It must still have a
			// work assignment and must still target tier 4.
			AscMove moveEntity = AscMove.get(incomingAscMoveGkey);
			assertNotNull(moveEntity);
			WorkAssignment incomingAscWa=moveEntity.getAscmoveWorkAssignment();
			assertNotNull(incomingAscWa);
			assertEquals("Move for unit [01XYHANG01] should still be planned on tier 4.", 4L,
					moveEntity.getAscmoveDestTier().longValue());
		}finally {
			endHibernate();
		}
	}
	public void testFloatingContainerStackIsFullPlanForSection() throws Exception {
		String filePath = getDataPathForTest("testFloatingContainerStackIsFullPlanForSection");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The scheduler runs on the written data; the checks below compare its result with the
		// unit position from the spreadsheet.
		final AscSchedulerTestResults results = runAscidScheduler( blockGkey);
		results.assertSuccess();

        IAscWaypoint originalStackWayPoint=null;
        String unitAtStack = "01XYHANG02";
        // Scans the spreadsheet units for HANG02 and keeps its last known waypoint. If the id
        // appeared twice, the later unit would win.
        for (IAscUnit unit :excelModel.getUnits()) {
            if(unitAtStack.equals(unit.getUnitId())){
                originalStackWayPoint = unit.getLastKnownWaypoint();
            }
        }
        assertNotNull("Unit 01XYHANG02 should have a last known waypoint defined:",originalStackWayPoint);

        final IAscMove newUnitMove = results.getResultsModel().findFirstMoveForUnit("01XYHANG01");
        assertNotNull("Unit 01XYHANG01 should have a move planned:", newUnitMove);

        // The new unit is planned to a section, and its refined end must be a different stack from
        // the one HANG02 already occupies.
        assertFalse("Unit 01XYHANG01 should be planned to a stack other than the stack of unit 01XYHANG02.",
                newUnitMove.getEndWaypoint().isSameStack(originalStackWayPoint));

    }

	/**
	 * Verify refinement of moves planned to a block, a section and a stack
	 */
	public void testUnspecifiedPlans() throws Exception {
		String filePath = getDataPathForTest("testUnspecifiedPlans");
		// read model from xlsx file
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);
		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);
		// As in the floating-plan tests, penalties are set and all stack statuses in the block are
		// purged in one session that ends before the model read.
		startHibernateWithUser(getUserContext());

		ControlTestUtils.setupDeckingPenalties();
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(),
				block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		endHibernate();

		// read model form database
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		IAscMove thePlanToBlockMove = dbModel.findFirstMoveForUnit(_toBlockMoveUnitID);
		// A move planned only to a block must not appear in the model read back.
		assertNull(thePlanToBlockMove);
		IAscMove thePlanToSectnMove = dbModel.findFirstMoveForUnit(_toSectnMoveUnitID);
		assertNotNull(thePlanToSectnMove);
		int bayIndex = thePlanToSectnMove.getEndWaypoint().getCoordinates().getBayIndex();
		// Both bounds are inclusive, so bays 5 and 40 pass; the stack plan below is held to the
		// same range and to tier 1.
		assertTrue(5 <= bayIndex && bayIndex <= 40);
		assertTrue((thePlanToSectnMove.getEndWaypoint().getCoordinates().getTierIndex()) == 1);
		IAscMove thePlanToStackMove = dbModel.findFirstMoveForUnit(_toStackMoveUnitID);
		assertNotNull(thePlanToStackMove);
		int bayIndex1 = thePlanToStackMove.getEndWaypoint().getCoordinates().getBayIndex();
		assertTrue(5 <= bayIndex1 && bayIndex1 <= 40);
		assertTrue((thePlanToStackMove.getEndWaypoint().getCoordinates().getTierIndex()) == 1);
	}

	/**
	 * Verify refinement of a move planned to a full stack without a tier
	 */
	public void testMovePlannedToFullStackNoTier() throws Exception {
		String filePath = getDataPathForTest("testMovePlannedToFullStackNoTier");
		// read model from xlsx file
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);
		AscTestUtils.printCheRanges(model);
		AscTestUtils.printMoves(model);
		startHibernateWithUser(getUserContext());

		ControlTestUtils.setupDeckingPenalties();
		StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
		YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(),
				block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
		endHibernate();

		// read model form database
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		// The unit planned to a full stack without a tier must still get a move, refined to a
		// ground-tier slot in bays 5 to 40.
		IAscMove thePlanToStackMove = dbModel.findFirstMoveForUnit(_toStackMoveUnitID);
		assertNotNull(thePlanToStackMove);
		int bayIndex = thePlanToStackMove.getEndWaypoint().getCoordinates().getBayIndex();
		// bayIndex is read twice in a row; the second read gives the value the range check uses.
		bayIndex = thePlanToStackMove.getEndWaypoint().getCoordinates().getBayIndex();
		assertTrue(5 <= bayIndex && bayIndex <= 40);
		assertTrue(thePlanToStackMove.getEndWaypoint().getCoordinates().getTierIndex() == 1);
	}
	/**
	 * Hazmat stack refinement restrictions must be honored
	 *
	 * @throws Exception
	 */
	public void testRefineHazMat() throws Exception {
		String filepath = getDataPathForTest("testRefineHazMat");

		// read model from Excel file
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

		// Write model into ASC DB
		Serializable blockGkey = writeModelToDatabase(excelModel);

        // Turns on debug logging for the hazmat rule, spatial utils, this suite and the rise
        // decker while the hazardous cargo is refined.
        LogUtils.setLogLevel(YardHazmatRule.class , Level.DEBUG);
        LogUtils.setLogLevel(YardInventorySpatialUtils.class, Level.DEBUG);
        LogUtils.setLogLevel(AscidMoveRefinementSaTestSuite.class, Level.DEBUG);
        LogUtils.setLogLevel(AbstractRiseDecker.class, Level.DEBUG);
        // The hazard helpers use HibernateApi directly, so they need this open session. finally
        // ends it even when a helper throws.
        startHibernateWithAscUser();
		try {
			// Each of the two containers gets its own class and UN number. The refinement must
			// then respect the hazmat segregation between them.
			setUpHazMatForOneCntr(excelModel, "01XY000001", "5.2", "1567");
            setUpHazMatForOneCntr(excelModel, "01XY000002", "2.1", "1568");
        } finally {
			endHibernate();
		}
		// read model form database and get the first move
		IAscModel model = readAscidModelFromDatabase(blockGkey);

		// Exactly one of the two hazmat moves must survive, and none may be counted as blocked or
		// deferred.
		assertEquals("valid moves should be detected", 1, model.getMoves().size());
		assertBlockedOrDeferredCount(0, model);
        Thread.sleep(2000);
        // getByIndex(1) is used right after the set is asserted to hold one move, so it reads that
        // single move.
        LOGGER.debug("testRefineHazMat: bay(1), cell(1) - " + model.getMoves().getByIndex(1).getEndWaypoint().getCoordinates().getFirstBayIndex()
                + "," +  model.getMoves().getByIndex(1).getEndWaypoint().getCoordinates().getFirstCellIndex());
        int bayIndex = model.getMoves().getByIndex(1).getEndWaypoint().getCoordinates().getFirstBayIndex();
        int cellIndex = model.getMoves().getByIndex(1).getEndWaypoint().getCoordinates().getFirstCellIndex();

        // The check fails only when the end is both bay 29 and cell 1; bay 29 in any other cell
        // passes.
        assertFalse("Expected cellIndex == 4", bayIndex == 29 && cellIndex == 1);

 		// Run scheduler
		AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		results2.assertSuccess();
		IAscModel resultsModel2 = results2.getResultsModel();

		assertAscMoveCountInModel(resultsModel2, ControlAscTimeHorizonEnum.IMMINENT, 1);
	}

	/**
	 * Hazmat stack refinement restrictions must be honored
	 *  We want to make sure that Rfr is also taken into consideration, testRefineHazMat() above ignores Rfr!
	 * @throws Exception
	 */
	public void testRefineHazMatRfr() throws Exception {
		String filepath = getDataPathForTest("testRefineHazMatRfr");

		// read model from Excel file
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

		// Write model into ASC DB
		Serializable blockGkey = writeModelToDatabase(excelModel);

        LogUtils.setLogLevel(YardHazmatRule.class , Level.DEBUG);
        LogUtils.setLogLevel(YardInventorySpatialUtils.class, Level.DEBUG);
        LogUtils.setLogLevel(AscidMoveRefinementSaTestSuite.class, Level.DEBUG);
        LogUtils.setLogLevel(AbstractRiseDecker.class, Level.DEBUG);
        startHibernateWithAscUser();
		try {
			setUpHazMatForOneCntr(excelModel, "01XY000001", "5.2", "1567");
			// Same as testRefineHazMat, but both containers are also marked as needing power, so
			// reefer limits apply on top of the hazmat limits.
			setUpRfrForOneCntr(excelModel, "01XY000001");
			setUpHazMatForOneCntr(excelModel, "01XY000002", "2.1", "1568");
			setUpRfrForOneCntr(excelModel, "01XY000002");
		} finally {
			endHibernate();
		}
		// read model form database and get the first move
		IAscModel model = readAscidModelFromDatabase(blockGkey);

		// The expected outcome matches the non-reefer case: one move, nothing blocked or deferred,
		// and not bay 29 cell 1.
		assertEquals("valid moves should be detected", 1, model.getMoves().size());
		assertBlockedOrDeferredCount(0, model);
        Thread.sleep(2000);
        LOGGER.debug("testRefineHazMatRfr: bay(1), cell(1) - " + model.getMoves().getByIndex(1).getEndWaypoint().getCoordinates().getFirstBayIndex()
                + "," +  model.getMoves().getByIndex(1).getEndWaypoint().getCoordinates().getFirstCellIndex());
        int bayIndex = model.getMoves().getByIndex(1).getEndWaypoint().getCoordinates().getFirstBayIndex();
        int cellIndex = model.getMoves().getByIndex(1).getEndWaypoint().getCoordinates().getFirstCellIndex();

        assertFalse("Expected cellIndex == 4", bayIndex == 29 && cellIndex == 1);

 		// Run scheduler
		AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		results2.assertSuccess();
		IAscModel resultsModel2 = results2.getResultsModel();

		assertAscMoveCountInModel(resultsModel2, ControlAscTimeHorizonEnum.IMMINENT, 1);
	}

    public void testNullPointerExceptionForOverlapCheZone() throws Exception {
        String filePath = getDataPathForTest("testNullPointerExceptionForOverlapCheZone");

        // read model from Excel file
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        // Write model into ASC DB
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // The spreadsheet model is checked for one IMMINENT move before the door direction
        // changes, so the zero count later comes from the change.
        assertAscMoveCountInModel(excelModel, ControlAscTimeHorizonEnum.IMMINENT, 1);
        // The door direction is set to UNKNOWN in its own committed session before the model is
        // read.
        changeUfvDoorDirection(excelModel, "04XY000001", DoorDirectionEnum.UNKNOWN);

        IAscModel model = readAscidModelFromDatabase(blockGkey);
        // With the door direction UNKNOWN, the read must not fail. It must drop the imminent move
        // and record it as one blocked move.
        assertAscMoveCountInModel(model, ControlAscTimeHorizonEnum.IMMINENT, 0);
        assertBlockedMoveCount(1, model);
    }

	/**
	 * Needs an open session, which the calling test opens. The facility visit is found through the
	 * spreadsheet unit's stored gkey, and its unit is marked as requiring power.
	 */
	private void setUpRfrForOneCntr(IAscModel inExcelModel, String inCntrId) {
		IAscUnit modelUnit = inExcelModel.getUnits().findByNameKey(inCntrId);
		Serializable ufvGkey = (Serializable)modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
		UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
		assertNotNull("Ufv does not exist", ufv);
		ufv.getUfvUnit().updateRequiresPower(true);
	}
	/**
	 * Needs an open session from the caller. It finds the facility visit through the spreadsheet
	 * unit's gkey property and attaches a hazard with the given class and UN number.
	 */
	private void setUpHazMatForOneCntr(IAscModel inExcelModel, String inCntrId, String inImdgClass, String inUnNumber) throws BizViolation {
		IAscUnit modelUnit = inExcelModel.getUnits().findByNameKey(inCntrId);
		Serializable ufvGkey = (Serializable)modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
		UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
		assertNotNull("Ufv does not exist", ufv);
		ControlTestUtils.attachHazardsToUnit(ufv , inImdgClass, inUnNumber);
	}
    /**
     * Unlike the two helpers above, this one opens and checks its own session, so callers must not
     * already hold one.
     */
    private void changeUfvDoorDirection(IAscModel inModel, String inUnitId, final DoorDirectionEnum inDoorDirectionEnum) {
        IAscUnit modelUnit = inModel.getUnits().findByNameKey(inUnitId);
        final Serializable ufvGkey = (Serializable)modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        assertNotNull(ufvGkey);
        sessionForYard1111().invokeRunnable(()->{
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            assertNotNull(ufv);
            ufv.updateCurrentDoorDir(inDoorDirectionEnum);
        }).throwIfError();
    }
	public void test1() throws Exception {

		String filepath = getDataPathForTest("test1");

		// read model from Excel file
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

		// Write model into ASC DB
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// run scheduler;
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		final IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		// Only the worker whose key equals LS_ASC_KEY is checked. It must have two moves, for
		// unitId1 and then unitId2, both ending on tier 1.
		for (IAscWorker worker : workers) {
			if (LS_ASC_KEY.equals(worker.getNameKey())) {
				assertTrue(worker.getAssignedMoves().size() == 2);
				IAscMove move1 = worker.getAssignedMoves().get(0);
				IAscMove move2 = worker.getAssignedMoves().get(1);
				assertEquals(unitId1,move1.getUnit().getUnitId());
				assertEquals(unitId2,move2.getUnit().getUnitId());
				assertEquals(1,move1.getEndWaypoint().getCoordinates().getTierIndex());
				assertEquals(1,move2.getEndWaypoint().getCoordinates().getTierIndex());
			}
		}
	}

	public void testMoveToPartiallyOccupiedStack() throws Exception {

		String filepath = getDataPathForTest("testMoveToPartiallyOccupiedStack");

		// read model from Excel file
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

		// Write model into ASC DB
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// run scheduler;
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		final IAscModel resultsModel = testResults.getResultsModel();

		IndexSet<IAscWorker> workers = resultsModel.getWorkers();
		for (IAscWorker worker : workers) {
			// Every worker except the LS one must have exactly three assigned moves. Of these,
			// only the 20-foot inbound may end in bay 9.
			if (!LS_ASC_KEY.equals(worker.getNameKey())) {
				assertTrue(worker.getAssignedMoves().size() == 3);
				for (IAscMove ascMove : worker.getAssignedMoves()) {
					if(_toStack20FtMoveUnitID.equals(ascMove.getUnit().getUnitId())) {
						assertEquals(9, ascMove.getEndWaypoint().getCoordinates().getBayIndex());
					}
					else {
						assertNotSame(9, ascMove.getEndWaypoint().getCoordinates().getBayIndex());
					}
				}
			}
		}
	}

    public void testEdgeOfCheZone40() throws Exception {

        String filepath = getDataPathForTest("testEdgeOfCheZone40");

        // read model from Excel file
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

        // Write model into ASC DB
        Serializable blockGkey = writeModelToDatabase(excelModel);

        AtomicBoolean moveUpdated = new AtomicBoolean(false);
        // read config settings
        final AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        // read model from database
        final IAscModel model = readAscidModelFromDatabase(blockGkey, configProvider);

        // The move at the edge of the CHE zone is counted as deferred, once, rather than refined.
        assertDeferredMoveCount(1, model);
    }

    // When a floating move is refined, the end of one move and the start of the next must match.
	public void testStartAndEndWaypointShouldMatchWhenRefinigFloatingMove() throws Exception {
		final String filePath = getDataPathForTest("testFloatingContainersDroppedToValidTier2");
		final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		final Serializable blockGkey = writeModelToDatabase(excelModel);

		// Run first scheduler to drop the floating containers.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultModel = results.getResultsModel();
		assertEquals("Result model should have two moves planned.",  2, resultModel.getMoves().size());

		IAscMove move1 = resultModel.findFirstMoveForUnit("01XYHANG01");
		assertNotNull("There should be a move created for unit [01XYHANG01] ", move1);
		IAscMove move2 = resultModel.findFirstMoveForUnit("01XYHANG02");
		assertNotNull("There should be a move created for unit [01XYHANG02] ", move2);

		assertEquals("Move for unit [01XYHANG01] should be planned on tier 1.", 1, move1.getEndWaypoint().getCoordinates().getTierIndex());
		assertEquals("Move for unit [01XYHANG02] should be planned on tier 1.", 1, move2.getEndWaypoint().getCoordinates().getTierIndex());

		// 2. Create a next move for container 01XYHANG01.
		startHibernateAtYard1111();
		final IAscMove move = excelModel.findFirstMoveForUnit("01XYHANG01");
		Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull("WorkInstruction Gkey should not be null", wiGkey);
		WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiGkey);
		UnitYardVisit uyv = wi.getWiUyv();
		// The new work instruction's move number is HANG01's current one plus 1.0, so it comes
		// after the existing move.
		Double moveNum = wi.getWiMoveNumber() + 1.0;
		WorkQueue wq = wi.getWiWorkQueue();
		// The sequence number comes from the same work queue, so the new work instruction joins
		// that queue after its existing entries.
		int seq = wq.getNextSequenceNbrForNewWi();
		// Builds a yard position from a fixed position name and the visit's basic length; it is
		// the follow-up move's destination.
		LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
				"M10341.1",
				null,
				uyv.getUyvUfv().getBasicLength(),
				false);
		WorkInstruction.createWorkInstruction(uyv, moveNum, wq, seq, toPos);

		//Write changes to database.
		endHibernate();

		//3. Run scheduler again
		AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		results2.assertSuccess();
		IAscModel resultModel2 = results2.getResultsModel();
		// Three moves are expected: the two drops plus the new follow-up move for HANG01.
		assertEquals("Result model should have two moves planned.",  3, resultModel2.getMoves().size());

		// Check the moves for unit 01XYHANG01.
		List<IAscMove> moves = resultModel2.getUnits().findByNameKey("01XYHANG01").getMoves();
		assertTrue("unexpected number of moves for 01XYHANG01", moves.size() == 2);
		// moves.get(0) must be the TRANSFER_IN drop. The asserts after it tie that move's end tier
		// to the start tier of moves.get(1).
		assertEquals("unexpected move purpose(0)", WaMovePurposeEnum.TRANSFER_IN, moves.get(0).getMovePurpose());

		assertNotNull("There should be a move created for unit [01XYHANG01] ", moves);
		assertEquals("Move for unit [01XYHANG01] should be planned to tier 1.", 1, moves.get(0).getEndWaypoint().getCoordinates().getTierIndex());
		// The follow-up move must start on tier 1, where the first move put the container, not on
		// the floating tier that was planned.
		assertEquals("Move for unit [01XYHANG01] should be planned from tier 1.", 1, moves.get(1).getStartWaypoint().getCoordinates().getTierIndex());
	}

    public void testRefineFromCantileverTzToWholeBlock() throws  Exception{
        final String containerId1="01XYINBC01"; // should be refined to whole block

        String filepath = getDataPathForTest("testRefineFromCantileverTz2");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // The stacking factor is set to TEST and committed before the first read; all three reads
        // below use it.
        sessionForYard1111().invokeRunnable(()-> {
            IAscUnit unit1 = excelModel.getUnits().findByNameKey(containerId1);
            Serializable ufvGkey = (Serializable) unit1.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            assertNotNull(ufv);
            ufv.setFieldValue(InventoryField.UFV_STACKING_FACTOR, "TEST");
        }).throwIfError();

        IAscModel model = readAscidModelFromDatabase(blockGkey);

        assertEquals("unexpected number of TRANSFER_IN moves", 1, countMoves(model, WaMovePurposeEnum.TRANSFER_IN));
        IAscMove move = model.findFirstMoveForUnit(containerId1);
        int refinedRow = move.getEndWaypoint().getCoordinates().getBayIndex();
        // With all CHEs active, the refined destination is at bay 36 or above.
        assertTrue("Refined move waypoint expected to be close to row 36 but got "+refinedRow,  refinedRow >= 36);

        //if we suspend this che, the move stays near row 36
        String checkId="01XYLW";

        // Suspends auto-dispatch on the LW CHE, then reads again; the destination must still be at
        // bay 36 or above.
        setCheSuspendAutoDispatch(checkId, true);

        model = readAscidModelFromDatabase(blockGkey);

        assertEquals("unexpected number of TRANSFER_IN moves", 1, countMoves(model, WaMovePurposeEnum.TRANSFER_IN));
        move = model.findFirstMoveForUnit(containerId1);
        refinedRow = move.getEndWaypoint().getCoordinates().getBayIndex();
        assertTrue("Refined move waypoint expected to be close to row 36 but got "+refinedRow,  refinedRow >= 36);

        // Auto-dispatch is restored on LW so that in the next step only the LY CHE is suspended.
        setCheSuspendAutoDispatch(checkId, false);

        //if we suspend a different che, move will be refined to a different stack
        setCheSuspendAutoDispatch("01XYLY",true);
        model = readAscidModelFromDatabase(blockGkey);

        assertEquals("unexpected number of TRANSFER_IN moves", 1, countMoves(model, WaMovePurposeEnum.TRANSFER_IN));
        move = model.findFirstMoveForUnit(containerId1);

        refinedRow = move.getEndWaypoint().getCoordinates().getBayIndex();
        assertTrue("Refined move waypoint expected to be close to row 24 but got  "+refinedRow,  refinedRow <= 24);

    }

    // Both twin destinations temp-blocked: the pair is refined to new bays and stays twinned
    public void testAscTwinLiftMoveRefinement() throws Exception {

        // Writes the scenario and sets the static _blockGkey that the scheduler call below runs
        // on.
        IAscModel excelModel = populateDbWithTwinLiftMove("testInboundTwinLiftTempBlocked", unitId1, unitId2);
        int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId1);
        int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId2);

        // get the wiGkeys
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        assertNotNull(wiGkey2);

        AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        // Results are read per work instruction, not per unit, because the pair may end up as one
        // twin move.
        final ICandidateMove wiMove1 = results.getCandidateMoveForWi(wiGkey1);
        final ICandidateMove wiMove2 = results.getCandidateMoveForWi(wiGkey2);
        int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
        int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();
        final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
        assertNotSame(initialBayIndex1, finalBayIndex1);
        assertNotSame(initialBayIndex2, finalBayIndex2);
        // Each candidate must name the other as its twin-lift companion, so the pairing holds in
        // both directions after refinement.
        assertEquals("Expected twin reference to candidate move 2 ", wiMove2, wiMove1.getTwinLiftCompanion());
        assertEquals("Expected twin reference to candidate move 1 ", wiMove1, wiMove2.getTwinLiftCompanion());
        // The twinned pair produces a single ASC move, and that move must carry the twin-lift
        // fields.
        assertEquals("There should be one ascmove created ", 1, ascMoves.size());
        assertTwinLiftAscMoveFields(ascMoves.getByIndex(1));
    }

    // If we fail to find a twin ganged deck position, but we can deck them as singles, we should schedule them as singles
    public void testAscTwinLiftMoveRefinementFailedToTwinDeckScheduledAsSingles() throws Exception {
        IAscModel excelModel = populateDbWithTwinLiftMove("testInboundTwinLiftTempBlocked", unitId1, unitId2);
        int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId1);
        int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId2);

        // get the wiGkeys
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        assertNotNull(wiGkey2);

        //temp block ranges so the pair cannot be twin-decked
        tempBlockAscBlockForRange("M1XY", 1, 9, 1, 4);
        tempBlockAscBlockForRange("M1XY", 11, 20, 1, 4);
        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        final ICandidateMove wiMove1 = results.getCandidateMoveForWi(wiGkey1);
        final ICandidateMove wiMove2 = results.getCandidateMoveForWi(wiGkey2);
        int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
        int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();
        final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
        assertNotSame(initialBayIndex1, finalBayIndex1);
        assertNotSame(initialBayIndex2, finalBayIndex2);
        // When they cannot be twin-decked, the two units get two separate ASC moves. Neither move
        // may keep twin-lift fields.
        assertEquals("There should be two ascmoves created ", 2, ascMoves.size());
        for (IAscMove ascMove : ascMoves) {
            assertNoTwinLiftAscMoveFields(ascMove);
        }
    }

    // One twin destination temp-blocked: the pair is refined to twin-feasible slots
    public void testTwinLiftMoveWithOneContainerNeedingRefinementDeckedToTwinFeasibleSlots() throws Exception {

        // In this scenario only one destination is temp-blocked, yet both bays are expected to
        // change so the pair stays twin-feasible.
        IAscModel excelModel = populateDbWithTwinLiftMove("testInboundTwinLiftOneEndpointTempBlocked", unitId1, unitId2);
        int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId1);
        int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId2);

        // get the wiGkeys
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        assertNotNull(wiGkey2);

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        final ICandidateMove wiMove1 = results.getCandidateMoveForWi(wiGkey1);
        final ICandidateMove wiMove2 = results.getCandidateMoveForWi(wiGkey2);
        int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
        int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();
        final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
        assertNotSame(initialBayIndex1, finalBayIndex1);
        assertNotSame(initialBayIndex2, finalBayIndex2);
        assertEquals("Expected twin reference to candidate move 2 ", wiMove2, wiMove1.getTwinLiftCompanion());
        assertEquals("Expected twin reference to candidate move 1 ", wiMove1, wiMove2.getTwinLiftCompanion());
        // Again one ASC move carries the twin pair, with the twin-lift fields set.
        assertEquals("There should be one ascmove created ", 1, ascMoves.size());
        assertTwinLiftAscMoveFields(ascMoves.getByIndex(1));
    }

    // If we fail to find a twin ganged deck position, but we can deck them as singles, we should schedule them as singles
    public void testTwinLiftWithOneContainerNeedingRefinementFailToTwinDeckDetwinned() throws Exception {

        IAscModel excelModel = populateDbWithTwinLiftMove("testInboundTwinLiftOneEndpointTempBlocked", unitId1, unitId2);
        int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId1);
        int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId2);

        // get the wiGkeys
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        assertNotNull(wiGkey2);

        //temp block ranges so the pair cannot be twin-decked
        tempBlockAscBlockForRange("M1XY", 1, 9, 1, 4);
        tempBlockAscBlockForRange("M1XY", 11, 18, 1, 4);
        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        final ICandidateMove wiMove1 = results.getCandidateMoveForWi(wiGkey1);
        final ICandidateMove wiMove2 = results.getCandidateMoveForWi(wiGkey2);
        int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
        int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();
        final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
        // After de-twinning, the unit whose destination was valid keeps its planned bay; only the
        // other one is refined.
        assertEquals(initialBayIndex1, finalBayIndex1);
        assertNotSame(initialBayIndex2, finalBayIndex2);
        assertEquals("There should be two ascmoves created ", 2, ascMoves.size());
        for (IAscMove ascMove : ascMoves) {
            assertNoTwinLiftAscMoveFields(ascMove);
        }
    }

    // Both destinations need a tier drop: bays stay the same and the pair stays twinned
    public void testTwinLiftMoveDroppedTierForBothPlannedDestinations() throws Exception {

        IAscModel excelModel = populateDbWithTwinLiftMove("testInboundTwinLiftBothNeedingDropToValidTier", unitId1, unitId2);
        int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId1);
        int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId2);

        // get the wiGkeys
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        assertNotNull(wiGkey2);

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        final ICandidateMove wiMove1 = results.getCandidateMoveForWi(wiGkey1);
        final ICandidateMove wiMove2 = results.getCandidateMoveForWi(wiGkey2);
        int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
        int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();
        final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
        // Only the tiers needed correcting, so both bays must stay as planned and the pair stays
        // twinned as one ASC move.
        assertEquals(initialBayIndex1, finalBayIndex1);
        assertEquals(initialBayIndex2, finalBayIndex2);
        assertEquals("Expected twin reference to candidate move 2 ", wiMove2, wiMove1.getTwinLiftCompanion());
        assertEquals("Expected twin reference to candidate move 1 ", wiMove1, wiMove2.getTwinLiftCompanion());
        assertEquals("There should be one ascmove created ", 1, ascMoves.size());
        assertTwinLiftAscMoveFields(ascMoves.getByIndex(1));
    }

    // One destination is floating: the pair is twin-decked to a new slot
    public void testTwinLiftMoveFloatingDestinationForOneUnitTwinDeckedToNewSlot() throws Exception {

        IAscModel excelModel = populateDbWithTwinLiftMove("testInboundTwinLiftOneNeedingDropToValidTier", unitId1, unitId2);
        int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId1);
        int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId2);

        // get the wiGkeys
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        assertNotNull(wiGkey2);

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        final ICandidateMove wiMove1 = results.getCandidateMoveForWi(wiGkey1);
        final ICandidateMove wiMove2 = results.getCandidateMoveForWi(wiGkey2);
        int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
        int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();
        final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
        // With one destination floating, both bays change: the pair moves to a new twin slot
        // instead of being split.
        assertNotSame(initialBayIndex1, finalBayIndex1);
        assertNotSame(initialBayIndex2, finalBayIndex2);
        assertEquals("Expected twin reference to candidate move 2 ", wiMove2, wiMove1.getTwinLiftCompanion());
        assertEquals("Expected twin reference to candidate move 1 ", wiMove1, wiMove2.getTwinLiftCompanion());
        assertEquals("There should be one ascmove created ", 1, ascMoves.size());
        assertTwinLiftAscMoveFields(ascMoves.getByIndex(1));
    }
    // If we fail to find a twin ganged deck position, but we can deck them as singles, we should schedule them as singles
    public void testTwinLiftMoveWithOneFloatingDestinationFailedToTwinDeckDetwinned() throws Exception {

        IAscModel excelModel = populateDbWithTwinLiftMove("testInboundTwinLiftOneNeedingDropToValidTier", unitId1, unitId2);
        int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId1);
        int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId2);

        // get the wiGkeys
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        assertNotNull(wiGkey2);

        //temp block ranges so the pair cannot be twin-decked
        tempBlockAscBlockForRange("M1XY", 1, 9, 1, 4);
        tempBlockAscBlockForRange("M1XY", 11, 18, 1, 4);
        //also temp-block tiers 2-4 of row 19
        tempBlockAscBlockForRange("M1XY", 19, 19, 2, 4);
        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        final ICandidateMove wiMove1 = results.getCandidateMoveForWi(wiGkey1);
        final ICandidateMove wiMove2 = results.getCandidateMoveForWi(wiGkey2);
        int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
        int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();
        final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
        // The unit with the valid destination keeps its bay; only the floating one is refined, and
        // the moves are split into two.
        assertEquals(initialBayIndex1, finalBayIndex1);
        assertNotSame(initialBayIndex2, finalBayIndex2);
        assertEquals("There should be two ascmoves created ", 2, ascMoves.size());
        for (IAscMove ascMove : ascMoves) {
            assertNoTwinLiftAscMoveFields(ascMove);
        }
    }
    // One destination needs bumping down, one needs bumping up: the pair is twin-decked to a new twin slot
    public void testTwinLiftMoveRequiringOneBumpUpAndOneBumpDownTwinDeckedToNewTwinSlot() throws Exception {

        IAscModel excelModel = populateDbWithTwinLiftMove("testInboundTwinLiftOneBumpUpOneBumpDown", unitId1, unitId2);
        int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId1);
        int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId2);

        // get the wiGkeys
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        assertNotNull(wiGkey2);

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        final ICandidateMove wiMove1 = results.getCandidateMoveForWi(wiGkey1);
        final ICandidateMove wiMove2 = results.getCandidateMoveForWi(wiGkey2);
        int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
        int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();
        final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
        // One destination needs a lower tier and the other a higher tier; both bays change and the
        // pair stays twinned.
        assertNotSame(initialBayIndex1, finalBayIndex1);
        assertNotSame(initialBayIndex2, finalBayIndex2);
        assertEquals("Expected twin reference to candidate move 2 ", wiMove2, wiMove1.getTwinLiftCompanion());
        assertEquals("Expected twin reference to candidate move 1 ", wiMove1, wiMove2.getTwinLiftCompanion());
        assertEquals("There should be one ascmove created ", 1, ascMoves.size());
        assertTwinLiftAscMoveFields(ascMoves.getByIndex(1));
    }
    // If we fail to find a twin ganged deck position, but we can deck them as singles, we should schedule them as singles
    public void testTwinLiftMoveRequiringOneBumpUpAndOneBumpDownFailedToTwinDeckDetwinned() throws Exception {

        IAscModel excelModel = populateDbWithTwinLiftMove("testInboundTwinLiftOneBumpUpOneBumpDown", unitId1, unitId2);
        int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId1);
        int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, unitId2);

        // get the wiGkeys
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(unitId1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(unitId2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        assertNotNull(wiGkey2);

        // These temp blocks stop any twin slot in this scenario, so the pair is split.
        tempBlockAscBlockForRange("M1XY", 1, 9, 1, 4);
        tempBlockAscBlockForRange("M1XY", 11, 20, 1, 4);
        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        final ICandidateMove wiMove1 = results.getCandidateMoveForWi(wiGkey1);
        final ICandidateMove wiMove2 = results.getCandidateMoveForWi(wiGkey2);
        int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
        int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();
        final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
        // Unlike the other split cases, both bays change here, because each unit still needs its
        // own refinement.
        assertNotSame(initialBayIndex1, finalBayIndex1);
        assertNotSame(initialBayIndex2, finalBayIndex2);
        assertEquals("There should be two ascmoves created ", 2, ascMoves.size());
        for (IAscMove ascMove : ascMoves) {
            assertNoTwinLiftAscMoveFields(ascMove);
        }

    }

    // C1 is refined within its stack to tier 2; after C1's move is started, its work assignment status stays unknown
    public void testOccupiedContainerRefinedToFloatingPosAndDroppedToValidTier() throws Exception {

        String filePath = getDataPathForTest("testOccupiedContainerRefinedToFloatingPosAndDroppedToValidTier");
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        final String unitId1 = "04XY000001"; // C1
        final String unitId2 = "04XY000002"; // C2
        final Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit("04XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        final Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit("04XY000002").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("WiGkey should not be null", wiGkey1);
        assertNotNull("WiGkey should not be null", wiGkey2);


        IAscMove move1 = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(move1);
        IAscWaypoint endWaypoint1 = move1.getEndWaypoint();
        IAscMove move2 = excelModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(move2);
        IAscWaypoint endWaypoint2 = move2.getEndWaypoint();
        // In the plan, C1 and C2 target the same bay, C1 on tier 1 and C2 on tier 2; the refined
        // tier is checked against C2's planned tier later.
        assertEquals(endWaypoint1.getCoordinates().getBayIndex(), endWaypoint2.getCoordinates().getBayIndex());
        assertTrue((endWaypoint1.getCoordinates().getTierIndex()) == 1);
        assertTrue((endWaypoint2.getCoordinates().getTierIndex()) == 2);

        //allocate the whole block to C1's ufv
        sessionForYard1111().invokeRunnable(() -> {
            Long ufvGkey = (Long) excelModel.getUnits().findByNameKey("04XY000001").getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            assertNotNull(ufv);

            YardTestUtils.removeAllAllocationRangesForBlock(blockGkey);
            YardTestUtils.removeAllAllocationGroups();
            StackBlock ascBlock = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv, ascBlock);
        }).throwIfError();

        //set C2's move stage to carry underway
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
            assertNotNull(wi2);
            // C2 is carry-underway, so its move keeps its plan while C1 is refined around it.
            wi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        }).throwIfError();


        //set C1's stacking factor
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
            assertNotNull(wi1);
            // C1's facility visit gets a stacking factor field value of TEST, committed before the
            // scheduler runs.
            wi1.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR,  "TEST");
        }).throwIfError();


        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        final IAscModel resultModel = results.getResultsModel();
        final ICandidateMoveCollection candidateMoves = results.getCandidateMoves();

        // Both work instructions must still give candidate moves, two in total.
        assertEquals("unexpected number of candidate moves", 2, candidateMoves.size());

        final IAscMove revisedMove = candidateMoves.findByWiGkey(wiGkey1).getSnapshotMove();
        assertNotNull(revisedMove);

        IAscWaypoint revisedEndWaypoint = revisedMove.getEndWaypoint();
        assertNotNull(revisedEndWaypoint);
        assertEquals("Revised position should be in the same stack ", endWaypoint1.getCoordinates().getBayIndex(), revisedEndWaypoint.getCoordinates().getBayIndex());
        // C1 stays in its stack and ends on the tier C2 was planned to, which is tier 2.
        assertEquals("Expected the revised position tier at 2",revisedEndWaypoint.getCoordinates().getTierIndex(), endWaypoint2.getCoordinates().getTierIndex() );


        // invokeCallable returns the ASC move gkey from the session. Setting a start time marks
        // C1's move as started before the dispatcher runs.
        final Long ascMoveGkey = (Long)sessionForYard1111().invokeCallable(()->{
            //mark C1's move as started
            AscMove ascMove = findMoveForContainer("04XY000001", blockGkey);
            assertNotNull(ascMove);
            ascMove.setAscmoveStartTime(new Date());
            return ascMove.getAscmoveGkey();
        }).throwIfError().getResult();

        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

        //make sure C1's work assignment status is still unknown
        assertWaStatusForAscMove(ascMoveGkey ,WaStatusEnum.UNKNOWN);
    }

    public void testMoveToOccupiedSlotRefinedToDifferentStack() throws Exception {
        final String filePath = getDataPathForTest("testRefinedMoveWithinAllocationRange");
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        // The scenario writes one ASC move. Its planned destination stack is saved so the refined
        // stack can be compared against it.
        assertAscMoveCountInDatabase(1, blockGkey);
        final IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(move);
        final Long oldDestStackGkey = getDestinationStackGkey(move);
        assertNotNull(oldDestStackGkey);

        // The block gkey is looked up by the spreadsheet's block name, so the later sessions can
        // hydrate the block.
        final Long ascBlockGkey = getAscBlockGkey(excelModel.getBlockName());

        // Force the container's allocation range below the block's max tier
        sessionForYard1111().invokeRunnable(() -> {
            // Remove all other allocation groups
            YardTestUtils.removeAllAllocationGroups();

            StackBlock ascBlock = StackBlock.hydrate(ascBlockGkey);
            assertNotNull(ascBlock);

            // Creating a range - rows 3-4, tiers 1-4
            BlockRange ufvAllocationRange = new BlockRange(ascBlock, 3, 4, 1, 1, 1, 4);
            // Requires the allocation range's last tier to be below the block's maximum tier. This
            // forces the refinement to another stack instead of a higher tier.
            assertTrue(ascBlock.getMaxTier() > ufvAllocationRange.getBrLastTierIndex());
            createAllocationGroupForUfv(move.getUnit(), ufvAllocationRange);
        }).throwIfError();

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        assertEquals(1, resultsModel.getMoves().size());
        sessionForYard1111().invokeRunnable(()->{
            IAscMove resultsMove = resultsModel.getMoves().getByIndex(1);
            AscMove ascMove = AscMove.hydrate(resultsMove.getMoveGkey());
            assertNotNull(ascMove);

            // Verify the move was not refined to the original stack
            assertFalse("The move should be refined to different stack", oldDestStackGkey.longValue() == ascMove.getAscmoveDestYardStackGkey().longValue());
            // Verify that a refinement to B3 found
            StackBlock ascBlock = StackBlock.hydrate(ascBlockGkey);
            assertNotNull(ascBlock);
            // The refined destination must be the stack at row 3, column 1 of the block, found by
            // row and column.
            AbstractBin stack3 = ascBlock.findStackByRowAndColumn(3L, 1L);
            assertNotNull(stack3);
            assertEquals(stack3.getAbnGkey().longValue(), ascMove.getAscmoveDestYardStackGkey().longValue());

        }).throwIfError();
    }

    public void testMoveToOccupiedSlotRefinedInSameStackFittingAllocationRange() throws Exception {
        final String filePath = getDataPathForTest("testRefinedMoveWithinAllocationRange");
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        assertAscMoveCountInDatabase(1, blockGkey);
        final IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(move);
        final Long oldDestStackGkey = getDestinationStackGkey(move);
        assertNotNull(oldDestStackGkey);

        // Force the container's allocation range to rows 3-4, tiers 1-5
        sessionForYard1111().invokeRunnable(() -> {
            // Remove all other allocation groups
            YardTestUtils.removeAllAllocationGroups();

            // Here the block is found by name inside the session instead of through a gkey looked
            // up beforehand.
            StackBlock ascBlock = StackBlock.findStackBlock(excelModel.getBlockName());
            assertNotNull(ascBlock);

            // Creating a range - rows 3-4, tiers 1-5
            BlockRange ufvAllocationRange = new BlockRange(ascBlock, 3, 4, 1, 1, 1, 5);
            createAllocationGroupForUfv(move.getUnit(), ufvAllocationRange);
        }).throwIfError();

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
        IAscModel resultModel = results.getResultsModel();
        assertEquals(1, resultModel.getMoves().size());
        sessionForYard1111().invokeRunnable(()-> {
            IAscMove resultsMove = resultModel.getMoves().getByIndex(1);
            AscMove ascMove = AscMove.hydrate(resultsMove.getMoveGkey());
            assertNotNull(ascMove);
            // Verify the move stays in the same stack
            assertEquals("The move should be refined to same stack", oldDestStackGkey, ascMove.getAscmoveDestYardStackGkey());
            // Verify the move was decked on tier 5
            assertEquals(5L, ascMove.getAscmoveDestTier().longValue());
        }).throwIfError();
    }

    public void testNoSlotInAllocationRangeMoveFtd() throws Exception {
        final String filePath = getDataPathForTest("testRefinedMoveWithinAllocationRange");
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        assertAscMoveCountInDatabase(1, blockGkey);
        final IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(move);
        final Long oldDestStackGkey = getDestinationStackGkey(move);
        assertNotNull(oldDestStackGkey);

        // Force the container's allocation range to B4, tiers 1-4. There's no valid slot for the container within the allocation range.
        sessionForYard1111().invokeRunnable(() -> {
            // Remove all other allocation groups
            YardTestUtils.removeAllAllocationGroups();

            StackBlock ascBlock = StackBlock.findStackBlock(excelModel.getBlockName());
            assertNotNull(ascBlock);
            // The range is a single row whose tiers are all taken in this scenario, so no slot
            // fits.
            BlockRange ufvAllocationRange = new BlockRange(ascBlock, 4, 4, 1, 1, 1, 4);
            createAllocationGroupForUfv(move.getUnit(), ufvAllocationRange);
        }).throwIfError();

        // Run scheduler
        runAscidScheduler(blockGkey).assertSuccess();
        // When no slot in the allocation range fits, the scheduler removes the move, and the block
        // has no ASC moves left.
        assertAscMoveCountInDatabase(0, blockGkey);
    }

    public void testTwinMoveRefinedToSlotInAllocationRange() throws Exception {
        final IAscModel excelModel = populateDbWithTwinLiftMove("testTwinMoveRefinedToSlotInAllocationRange", unitId1, unitId2);
        // Before scheduling, the database holds two ASC moves, one per container.
        assertAscMoveCountInDatabase(2, _blockGkey);
        final IAscMove move = excelModel.findFirstMoveForUnit("01XYINTR01");
        assertNotNull(move);
        final IAscMove twinMove = excelModel.findFirstMoveForUnit("01XYINTR02");
        assertNotNull(twinMove);
        final Long oldDestMoveStackGkey = getDestinationStackGkey(move);
        assertNotNull(oldDestMoveStackGkey);
        final Long oldDestTwinMoveStackGkey = getDestinationStackGkey(twinMove);
        assertNotNull(oldDestTwinMoveStackGkey);

        // Create allocation groups for the two containers and verify that, in refinement,
        // the plan is placed on the container's allocation range
        sessionForYard1111().invokeRunnable(() -> {
            // Remove all other allocation groups
            YardTestUtils.removeAllAllocationGroups();

            StackBlock ascBlock = StackBlock.findStackBlock(excelModel.getBlockName());
            assertNotNull(ascBlock);
            // Creating a range - B19-20, T1,2
            BlockRange ufvAllocationRange = new BlockRange(ascBlock, 19, 20, 1, 1, 1, 2);
            createAllocationGroupForUfv(move.getUnit(), ufvAllocationRange);
            // Creating a range - B18-19, T1,2
            BlockRange twinUfvAllocationRange = new BlockRange(ascBlock, 18, 19, 1, 1, 1, 2);
            createAllocationGroupForUfv(twinMove.getUnit(), twinUfvAllocationRange);
        }).throwIfError();

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey).assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        // Refinement merges the two into a single twin move; the checks below cover both of its
        // destination stacks.
        assertEquals(1, resultsModel.getMoves().size());
        sessionForYard1111().invokeRunnable(() ->{
            IAscMove resultMove = resultsModel.getMoves().getByIndex(1);
            AscMove ascMove = AscMove.hydrate(resultMove.getMoveGkey());
            assertNotNull(ascMove);
            // This overload takes the move gkey instead of a model move; it is called inside the
            // session that hydrated the move.
            assertTwinLiftAscMoveFields(ascMove.getAscmoveGkey());
            // Verify the moves stay in their original stacks
            assertEquals("The move should be refined to the same stack", oldDestMoveStackGkey.longValue(), ascMove.getAscmoveDestYardStackGkey().longValue());
            assertEquals("The move should be refined to the same stack", oldDestTwinMoveStackGkey.longValue(), ascMove.getAscmoveTwinLiftDestYardStackGkey().longValue());
            // Both units keep their planned stacks, and the twin move is decked on tier 2.
            assertEquals(2L, ascMove.getAscmoveDestTier().longValue());
        }).throwIfError();
    }

    public void testTwinMoveNoSlotInAllocationRangeFtd() throws Exception {
        final IAscModel excelModel = populateDbWithTwinLiftMove("testTwinMoveRefinedToSlotInAllocationRange", unitId1, unitId2);
        assertAscMoveCountInDatabase(2, _blockGkey);
        final IAscMove move = excelModel.findFirstMoveForUnit("01XYINTR01");
        assertNotNull(move);
        final IAscMove twinMove = excelModel.findFirstMoveForUnit("01XYINTR02");
        assertNotNull(twinMove);

        // Create allocation groups on the two containers, each corresponds to a single position. No refinement possible
        sessionForYard1111().invokeRunnable(() -> {
            // Remove all other allocation groups
            YardTestUtils.removeAllAllocationGroups();

            StackBlock ascBlock = StackBlock.findStackBlock(excelModel.getBlockName());
            assertNotNull(ascBlock);
            // Creating range - B20, T1,1
            BlockRange ufvAllocationRange = new BlockRange(ascBlock, 20, 20, 1, 1, 1, 1);
            createAllocationGroupForUfv(move.getUnit(), ufvAllocationRange);
            // Creating range - B19, T1,1
            BlockRange twinUfvAllocationRange = new BlockRange(ascBlock, 19, 19, 1, 1, 1, 1);
            createAllocationGroupForUfv(twinMove.getUnit(), twinUfvAllocationRange);
        }).throwIfError();

        // Run scheduler
        runAscidScheduler(_blockGkey).assertSuccess();
        // Each range is a single slot and no refinement fits, so both moves are removed.
        assertAscMoveCountInDatabase(0, _blockGkey);
    }

    public void testDeTwinMovesRefinedToNonTwinSlots() throws Exception {

        final IAscModel excelModel = populateDbWithTwinLiftMove("testTwinMoveRefinedToSlotInAllocationRange", unitId1, unitId2);
        assertAscMoveCountInDatabase(2, _blockGkey);
        final IAscMove move = excelModel.findFirstMoveForUnit("01XYINTR01");
        assertNotNull(move);
        final IAscMove twinMove = excelModel.findFirstMoveForUnit("01XYINTR02");
        assertNotNull(twinMove);
        final Long oldDestMoveStackGkey = getDestinationStackGkey(move);
        assertNotNull(oldDestMoveStackGkey);
        final Long oldDestTwinMoveStackGkey = getDestinationStackGkey(twinMove);
        assertNotNull(oldDestTwinMoveStackGkey);
        final Long ascBlockGkey = getAscBlockGkey(excelModel.getBlockName());

        sessionForYard1111().invokeRunnable(() -> {
            YardTestUtils.removeAllAllocationGroups();
            StackBlock ascBlock = StackBlock.hydrate(ascBlockGkey);
            assertNotNull(ascBlock);
            // Creating a range - B20-21, T1,1
            BlockRange ufvAllocationRange = new BlockRange(ascBlock, 20, 21, 1, 1, 1, 1);
            createAllocationGroupForUfv(move.getUnit(), ufvAllocationRange);
            // Creating a range - B18-19, T1,1
            BlockRange twinUfvAllocationRange = new BlockRange(ascBlock, 18, 19, 1, 1, 1, 1);
            createAllocationGroupForUfv(twinMove.getUnit(), twinUfvAllocationRange);
        }).throwIfError();

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey).assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        // The ranges here do not offer a twin-feasible pair of slots, so the scheduler returns two
        // separate moves, neither with twin-lift fields.
        assertEquals(2, resultsModel.getMoves().size());
        for(IAscMove resultMove : resultsModel.getMoves()) {
            assertNoTwinLiftAscMoveFields(resultMove);
        }
        sessionForYard1111().invokeRunnable(() -> {
            StackBlock ascBlock = StackBlock.hydrate(ascBlockGkey);
            assertNotNull(ascBlock);
            // Verify that a refinement was done, to different slots
            IAscMove resultMove1 = resultsModel.findFirstMoveForUnit("01XYINTR01");
            assertNotNull(resultMove1);
            IAscMove resultMove2 = resultsModel.findFirstMoveForUnit("01XYINTR02");
            assertNotNull(resultMove2);

            AbstractBin stack18 = ascBlock.findStackByRowAndColumn(18L, 1L);
            assertNotNull(stack18);
            AbstractBin stack21 = ascBlock.findStackByRowAndColumn(21L, 1L);
            assertNotNull(stack21);
            assertFalse("The move should be refined to different stack", oldDestMoveStackGkey.equals(stack21.getAbnGkey()));
            // unitId1 must end in the stack at row 21 and unitId2 in the stack at row 18, both on
            // tier 1, and each stack must differ from the one planned.
            assertEquals(stack21.getAbnGkey(), resultMove1.getEndWaypoint().getBinGkey());
            assertEquals(1, resultMove1.getEndWaypoint().getCoordinates().getTierIndex());
            assertFalse("The move should be refined to different stack", oldDestTwinMoveStackGkey.equals(stack18.getAbnGkey()));
            assertEquals(stack18.getAbnGkey(), resultMove2.getEndWaypoint().getBinGkey());
            assertEquals(1, resultMove2.getEndWaypoint().getCoordinates().getTierIndex());
        }).throwIfError();
    }

    public void testTwinOneMoveFailedToRefine() throws Exception {

        final IAscModel excelModel = populateDbWithTwinLiftMove("testTwinMoveOneContainerToRefine", unitId1, unitId2);
        assertAscMoveCountInDatabase(2, _blockGkey);
        final IAscMove move = excelModel.findFirstMoveForUnit("01XYINTR01");
        assertNotNull(move);
        final IAscMove twinMove = excelModel.findFirstMoveForUnit("01XYINTR02");
        assertNotNull(twinMove);

        // Create allocation groups on the two containers, each corresponds to a single position
        sessionForYard1111().invokeRunnable(() -> {
            // Remove all other allocation groups
            YardTestUtils.removeAllAllocationGroups();

            StackBlock ascBlock = StackBlock.findStackBlock(excelModel.getBlockName());
            assertNotNull(ascBlock);

            // Creating a range -  B20, T1,1
            BlockRange ufvAllocationRange = new BlockRange(ascBlock, 20, 20, 1, 1, 1, 1);
            createAllocationGroupForUfv(move.getUnit(), ufvAllocationRange);
            // Creating a range - B19, T1,1
            BlockRange twinUfvAllocationRange = new BlockRange(ascBlock, 19, 19, 1, 1, 1, 1);
            createAllocationGroupForUfv(twinMove.getUnit(), twinUfvAllocationRange);
        }).throwIfError();

        // Run scheduler
        AscSchedulerTestResults results = runAscidScheduler(_blockGkey).assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        // Only one container can be refined inside its single-slot range. Its move is kept without
        // twin-lift fields and the other move is deferred.
        assertEquals(1, resultsModel.getMoves().size());
        IAscMove ascMove = resultsModel.getMoves().getByIndex(1);
        assertNoTwinLiftAscMoveFields(ascMove);
        assertDeferredMoveCount(1, resultsModel);
    }

    public void testDetwinOneTwinRefinedToNonAdjacentSlot() throws Exception {

        final IAscModel excelModel = populateDbWithTwinLiftMove("testTwinMoveOneContainerToRefine", unitId1, unitId2);
        assertAscMoveCountInDatabase(2, _blockGkey);

        final IAscMove move = excelModel.findFirstMoveForUnit("01XYINTR01");
        assertNotNull(move);
        final IAscMove twinMove = excelModel.findFirstMoveForUnit("01XYINTR02");
        assertNotNull(twinMove);
        final Long ascBlockGkey = getAscBlockGkey(excelModel.getBlockName());

        sessionForYard1111().invokeRunnable(() -> {
            // Remove all other allocation groups
            YardTestUtils.removeAllAllocationGroups();
            StackBlock ascBlock = StackBlock.hydrate(ascBlockGkey);
            assertNotNull(ascBlock);

            // First round: each container's range covers tiers 1 to 2 of one row, so refinement
            // can stack upward but not sideways.
            BlockRange ufvAllocationRange = new BlockRange(ascBlock, 20, 20, 1, 1, 1, 2);
            createAllocationGroupForUfv(move.getUnit(), ufvAllocationRange);
            // Creating a range - B19, T1,2
            BlockRange twinUfvAllocationRange = new BlockRange(ascBlock, 19, 19, 1, 1, 1, 2);
            createAllocationGroupForUfv(twinMove.getUnit(), twinUfvAllocationRange);
        }).throwIfError();


        AscSchedulerTestResults results = runAscidScheduler(_blockGkey).assertSuccess();
        IAscModel resultModel = results.getResultsModel();
        // The scheduler leaves two separate moves in the database, each checked by gkey for
        // missing twin-lift fields.
        assertAscMoveCountInDatabase(2, _blockGkey);
        for (IAscMove resultMove : resultModel.getMoves()) {
            assertNoTwinLiftAscMoveFields(resultMove.getMoveGkey());
        }

        sessionForYard1111().invokeRunnable(() -> {
            IAscMove ascMove = resultModel.findFirstMoveForUnit("01XYINTR01");
            assertNotNull(ascMove);

            StackBlock ascBlock = StackBlock.hydrate(ascBlockGkey);
            assertNotNull(ascBlock);
            AbstractBin bin = ascBlock.findStackByRowAndColumn(20L, 1L);
            assertNotNull(bin);
            // In the first round unitId1 is refined within row 20 to tier 2.
            assertEquals(bin.getAbnGkey(), ascMove.getEndWaypoint().getBinGkey());
            assertEquals(2, ascMove.getEndWaypoint().getCoordinates().getTierIndex());
        }).throwIfError();

        // Second round: the ranges are replaced so that unitId1 may use rows 20 to 21 on tier 1
        // only.
        sessionForYard1111().invokeRunnable(()-> {
            YardTestUtils.removeAllAllocationGroups();
            StackBlock ascBlock = StackBlock.hydrate(ascBlockGkey);
            assertNotNull(ascBlock);
            BlockRange ufvAllocationRange = new BlockRange(ascBlock, 20, 21, 1, 1, 1, 1);
            createAllocationGroupForUfv(move.getUnit(), ufvAllocationRange);
            BlockRange twinUfvAllocationRange = new BlockRange(ascBlock, 19, 19, 1, 1, 1, 2);
            createAllocationGroupForUfv(twinMove.getUnit(), twinUfvAllocationRange);
        }).throwIfError();

        AscSchedulerTestResults results1 = runAscidScheduler(_blockGkey).assertSuccess();
        IAscModel resultModel1 = results1.getResultsModel();
        assertAscMoveCountInDatabase(2, _blockGkey);
        for (IAscMove resultMove : resultModel1.getMoves()) {
            assertNoTwinLiftAscMoveFields(resultMove.getMoveGkey());
        }

        sessionForYard1111().invokeRunnable(() -> {
            IAscMove ascMove = resultModel1.findFirstMoveForUnit("01XYINTR01");
            assertNotNull(ascMove);

            StackBlock ascBlock = StackBlock.hydrate(ascBlockGkey);
            assertNotNull(ascBlock);
            AbstractBin bin = ascBlock.findStackByRowAndColumn(21L, 1L);
            assertNotNull(bin);
            // In the second round unitId1 is refined to the stack at row 21, tier 1. The moves
            // stay separate because rows 21 and 19 do not adjoin.
            assertEquals(bin.getAbnGkey(), ascMove.getEndWaypoint().getBinGkey());
            assertEquals(1, ascMove.getEndWaypoint().getCoordinates().getTierIndex());
        }).throwIfError();
    }
    //-----------------
    //Private helpers
    //------------------
    @NotNull
    private IAscModel populateDbWithTwinLiftMove(@NotNull String inMethodName, @NotNull String inUnit1, @NotNull String inUnit2) throws BizViolation {

        // Writes the scenario, stores the block gkey in the static _blockGkey that the twin tests
        // pass to the scheduler, and then runs the twin-lift update on the two named units.
        String filePath = getDataPathForTest(inMethodName);
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // Write model into ASC DB
        _blockGkey = writeModelToDatabase(excelModel);
        // Runs after the write, so it acts on the work instructions that the write created for the
        // two units.
        updateWiTwinLiftSuitable(excelModel, inUnit1, inUnit2);

        return excelModel;
    }
    /**
     * Opens and ends its own session under the ASC user. It fails the test if no CHE with that
     * short name exists in the thread's yard.
     */
    private void setCheSuspendAutoDispatch(@NotNull String inWorker, boolean inSuspendStatus) {
        startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName(inWorker, ContextHelper.getThreadYard());
            assertNotNull("che cannot be null: " + inWorker, che);
            che.setCheSuspendAutoDispatch(inSuspendStatus);
        } finally {
            endHibernate();
        }
    }
    /**
     * Hydrating the block by gkey in a later session gives the same block that findStackBlock
     * returns here by name.
     */
    private Long  getAscBlockGkey(@NotNull String inBlockName) {
    return (Long)sessionForYard1111().invokeCallable(()-> {
        StackBlock ascBlock = StackBlock.findStackBlock(inBlockName);
        assertNotNull(ascBlock);
        return ascBlock.getAbnGkey();
    }).throwIfError().getResult();
}
    /**
     * Needs an open session from the caller. It creates an allocation group for the unit's
     * facility visit that covers exactly the one range given.
     */
    private void createAllocationGroupForUfv(@NotNull IAscUnit inUnit, @NotNull BlockRange inUfvAllocationRange){
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate((Serializable)inUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY"));
        YardTestUtils.createTestAllocationGroupForUfv(ufv, Collections.singletonList(inUfvAllocationRange), true, true, true, false);
    }
    /**
     * Reads the spreadsheet move's stored ASC move gkey and returns the destination stack gkey
     * from the database in its own session.
     */
    private Long getDestinationStackGkey(@NotNull IAscMove inMove) {

           return (Long) sessionForYard1111().invokeCallable(() -> {
                AscMove ascMove = AscMove.hydrate((Serializable) inMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));
                assertNotNull(ascMove);
                return ascMove.getAscmoveDestYardStackGkey();
            }).throwIfError().getResult();

    }

	//Helpers
	protected void createDataPathMap() {
        // Each key is the name a test passes to getDataPathForTest, and several keys differ from
        // their spreadsheet names. The twin-lift entries point into a separate test-case folder.
        _dataPathMap = new HashMap<>();
		_dataPathMap.put("test1", "testdata/ascdata/id/singleTestCases/AscDualIntrastackSaTestSuite.xlsx");
		_dataPathMap.put("testRefineHazMat","testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testRefineHazMat.xlsx");
		_dataPathMap.put("testRefineHazMatRfr","testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testRefineHazMatRfr.xlsx");
        _dataPathMap.put("testDoNotRefineOngoingMoves","testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testDoNotRefineOngoingMoves.xlsx");
        _dataPathMap.put("testDoNotRefinePluggedReefer","testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testDoNotRefinePluggedReefer.xlsx");
        _dataPathMap.put("testNullPointerExceptionForOverlapCheZone","testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testNullPointerExceptionForOverlapCheZone.xlsx");
        _dataPathMap.put("testDoNotRefineToCurrentPosition" , "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testDoNotRefineToCurrentPosition.xlsx");
		_dataPathMap.put("testFloatingContainersDroppedToValidTier" , "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testFloatingContainersDroppedToValidTier.xlsx");
		_dataPathMap.put("testFloatingContainerStackIsFullPlanForSection" , "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testFloatingContainerStackIsFull.xlsx");
		_dataPathMap.put("testFloatingPlan", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.test2.xlsx");
		_dataPathMap.put("testFloatingPlan4", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.test4.xlsx");
		_dataPathMap.put("testForInboundTempBlockedStatus", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testForInboundTempBlockedStatus.xlsx");
		_dataPathMap.put("testForIntrastackTempBlockedStatus", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testForIntrastackTempBlockedStatus.xlsx");
		_dataPathMap.put("testInboundRefinementFailToDeck" , "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testInboundRefinementFailToDeck.xlsx");
		_dataPathMap.put("testIntrastackMoveRefinement", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testIntrastackMoveRefinement.xlsx");
		_dataPathMap.put("testMovePlannedToFullStackNoTier", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testMoveToFullStackNoTier.xlsx");
		_dataPathMap.put("testUnspecifiedPlans", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.test3.xlsx");
        _dataPathMap.put("testMoveToPartiallyOccupiedStack", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testMoveToPartiallyOccupiedStack.xlsx");
        _dataPathMap.put("testEdgeOfCheZone40", "testdata/ascdata/id/singleTestCases/AscidMoveRefinementSaTestSuite.testEdgeOfCheZone40.xlsx");
		_dataPathMap.put("testFloatingContainersDroppedToValidTier2", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testFloatingContainersDroppedToValidTier2.xlsx");
        _dataPathMap.put("testRefineFromCantileverTz", "testdata/ascdata/id/singleTestCases/AscidMoveRefinementSaTestSuite.testRefinementFromCantileverTz.xlsx");
        _dataPathMap.put("testRefineFromCantileverTz2","testdata/ascdata/id/singleTestCases/AscidMoveRefinementSaTestSuite.testRefinementFromCantileverTz2.xlsx");

        _dataPathMap.put("testInboundTwinLiftTempBlocked","testdata/ascdata/id/twinLiftTestCases/AscidMoveRefinementSaTestSuite.testInboundTwinLiftBothDestTempBlockedStatus.xlsx");
        _dataPathMap.put("testInboundTwinLiftOneEndpointTempBlocked","testdata/ascdata/id/twinLiftTestCases/AscidMoveRefinementSaTestSuite.testInboundTwinLiftOneDestTempBlockedStatus.xlsx");
        _dataPathMap.put("testInboundTwinLiftBothNeedingDropToValidTier","testdata/ascdata/id/twinLiftTestCases/AscidMoveRefinementSaTestSuite.testInboundTwinLiftBothNeedingDropToValidTier.xlsx");
        _dataPathMap.put("testInboundTwinLiftOneNeedingDropToValidTier","testdata/ascdata/id/twinLiftTestCases/AscidMoveRefinementSaTestSuite.testInboundTwinLiftOneNeedingDropToValidTier.xlsx");
        _dataPathMap.put("testInboundTwinLiftOneBumpUpOneBumpDown","testdata/ascdata/id/twinLiftTestCases/AscidMoveRefinementSaTestSuite.testInboundTwinLiftRefineOneBumpUpOneBumpDown.xlsx");
        _dataPathMap.put("testOccupiedContainerRefinedToFloatingPosAndDroppedToValidTier","testdata/ascdata/id/singleTestCases/AscidMoveRefinementSaTestSuite.testOccupiedContainerRefinedToFloatingPosAndDroppedToValidTier.xlsx");
        _dataPathMap.put("testRefinedMoveWithinAllocationRange", "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testRefinedMoveMaxTierWithinAllocationRange.xlsx");
        _dataPathMap.put("testTwinMoveRefinedToSlotInAllocationRange","testdata/ascdata/id/twinLiftTestCases/AscidMoveRefinementSaTestSuite.testTwinMoveRefinedToSlotInAllocationRange.xlsx");
        _dataPathMap.put("testTwinMoveOneContainerToRefine","testdata/ascdata/id/twinLiftTestCases/AscidMoveRefinementSaTestSuite.testTwinMoveOneContainerToRefine.xlsx");

    }
    /**
	 * Block written by populateDbWithTwinLiftMove
	 */
	private static Serializable _blockGkey = null;
}
