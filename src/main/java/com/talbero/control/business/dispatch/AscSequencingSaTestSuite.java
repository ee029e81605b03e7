/*
 * Integration tests that load ASC snapshot models from spreadsheets into the database, give one
 * unit's work instruction to an idle AGV, record that AGV arriving at the row, then run the ASC
 * scheduler for one block and check which moves it plans and how they are sequenced. Each test
 * follows the same order: read and persist the models, get work instruction keys, pre-dispatch in
 * a Hibernate session opened as the ASC user, run the CHE dispatcher, mark the arrival in a second
 * session, then run the scheduler. Every session is closed in a finally block, so a failed
 * assertion inside one does not leave it open for the next step.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Relies on helpers inherited from BaseAscDataTestCase (model persistence, unit planning, idle AGV
 * lookup, session handling and the two dispatch/scheduling runners); each test calls them in the
 * order described above.
 */
public class AscSequencingSaTestSuite extends BaseAscDataTestCase {

	/**
	 * The test name given here is passed straight to the base test case.
	 */
	public AscSequencingSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// The base fixture is set up first, and only then are logging and event settings changed,
		// so they apply to every test in the suite.
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
		// Event distribution is switched off before any test body runs and is not switched back on
		// in this class.
		EventBusTestUtils.setEventDistribution(false);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
	}

	/*
     * An AGV initiated move whose AGV has arrived, together with an ASC initiated move.
     * The ASC initiated move should be sequenced before the AGV initiated move.
     */
	public void testInterblockAgvInitiatedWithAscInitiatedAgvArrived() throws Exception {
		// Both units come from model01, so both moves belong to the block whose key the scheduler
		// is later run for.
		final String unitID1 = "01XY000001";
		final String unitID2 = "01XY000002";

		String filePath01 = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testInterblockAgvInitiatedMoveWithAscInitiatedMove.xlsx";
		IAscModel model01 = AscTestUtils.readImminentDispatchModel( filePath01);
		// Moves already in the spreadsheet are removed, so the only moves present are those
		// created by planUnitTo below.
		AscSnapshotTestUtils.deleteAllMoves( model01);

		String filepath02 = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
		IAscModel model02 = AscTestUtils.readImminentDispatchModel( filepath02);
		AscSnapshotTestUtils.deleteAllMoves( model02);

		// Only block01's key is kept; model02 is persisted as a second block, but the scheduler is
		// run for block01 alone.
		Serializable block01 = writeModelToDatabase(model01);
		writeModelToDatabase(model02);

		IAscUnit unit1 = model01.getUnits().findByNameKey(unitID1);
		// Only unit1's work instruction key is kept, because only that unit is handed to an AGV;
		// unit2 is planned five seconds later and never gets an AGV, and the test later expects
		// its move to be flagged as ASC initiated.
		Serializable wiGkey1 = planUnitTo(unit1, "M20041.1", new Date());

		IAscUnit unit2 = model01.getUnits().findByNameKey(unitID2);
		planUnitTo(unit2, "M20042.1", DateUtil.getDateSecondsFromNow(5l));

		startHibernateWithAscUser();
		
		try {
			// Assign the work instruction to an idle AGV
			WorkInstruction wi = WorkInstruction.hydrate( wiGkey1);
			Che agv = findIdleAht();
			// The move is pre-dispatched to the idle AGV with purpose ITV_RECEIVE, the same
			// transfer type request is passed in both request positions, and the current time is
			// used; the returned assignment is only logged.
			WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove( wi, agv.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false), null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());
			LOGGER.debug( "created work assignment: " + wa.describeWa());

		} finally {
			endHibernate();
		}

		// The CHE dispatcher runs between the two sessions; the next session then expects the work
		// instruction to carry an ITV work assignment.
		runCheDispatcher();
		
		startHibernateWithAscUser();
		
		try {
			// Mark the AGV as arrived at the row to collect the container
			WorkInstruction wi = WorkInstruction.hydrate( wiGkey1);
			assertNotNull( "agv work instruction cannot be null", wi);
			// The move stage is set to FETCH_UNDERWAY and the AGV's job step to
			// ATROWTOCOLLECTCNTR, so the arrival is recorded both on the work instruction and on
			// the machine.
			wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
			WorkAssignment agvWa = wi.getWiItvWorkAssignment();
			assertNotNull( "agv work assignment cannot be null", agvWa);
			Long waGkey = agvWa.getWorkassignmentGkey();
			String waId = agvWa.getWorkassignmentIdentifier();
			Che agv = agvWa.getWorkassignmentChe();
			agv.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

			String workQueue= wi.getWiWorkQueue().getWqName(); 
			String wiMoveKind = wi.getWiMoveKind().getKey();
			// The arrival event is built from the AGV, the unit id, the work queue name, the move
			// kind key, the work assignment key and id, and the AGV's last known position.
			EcEvent agvArrivalEvent = EcEvent.create("AYCO", new Date(), agv, unitID1, workQueue, wiMoveKind, false, waGkey, waId, null, null, agv.getCheLastKnownLocPos(),null,false);
			assertNotNull( "event for AGV should not be null", agvArrivalEvent);
			// The event timestamp is pushed one minute past the current time, for example a clock
			// reading of 1,000,000 ms gives 1,060,000 ms.
			agvArrivalEvent.setEceventTimestamp( new Date( System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)));
			// Both the event and the AGV are saved before the session ends, so the scheduler run
			// that follows reads the arrival and the new job step state from the database.
			HibernateApi.getInstance().save( agvArrivalEvent);
			HibernateApi.getInstance().save(agv);
		} finally {
			endHibernate();
		}

		AscSchedulerTestResults results = runAscidScheduler(block01);

		results.assertSuccess();
		assertTrue( "should have detected at least one move", results.isSchedulingRequired());

		// Each unit's first planned move is looked up in the results model; the AGV-bound unit
		// must not be flagged ASC initiated, while the other unit must be.
		IAscMove move1 = results.getResultsModel().findFirstMoveForUnit( unitID1);
		assertNotNull( "should have picked up asc move for " + unitID1, move1);
		assertFalse( "move should not be flagged as an asc initiated move", move1.isAscInitiatedMove());

		IAscMove move2 = results.getResultsModel().findFirstMoveForUnit( unitID2);
		assertNotNull( "should have picked up asc move for " + unitID2, move2);
		assertTrue("move should be flagged as an asc initiated move", move2.isAscInitiatedMove());

		// The CHE dispatcher runs again after scheduling, and the assigned sequences are read only
		// after this run.
		runCheDispatcher();

		LOGGER.debug( "Move " + move1.getNameKey() + " (AGV initiated move) sequence: " + move1.getAssignedSequence());
		LOGGER.debug( "Move " + move2.getNameKey() + " (ASC initiated move) sequence: " + move2.getAssignedSequence());

		// A lower assigned sequence means earlier, so a result such as ASC move 1 and AGV move 2
		// passes.
		assertTrue( "ASC initiated move should be sequenced before AGV initiated move", move2.getAssignedSequence() < move1.getAssignedSequence());


	}


	/**
	 * Same setup as the previous test but with only one unit, whose AGV breaks down after
	 * arriving; the scheduler is then expected to find nothing to schedule.
	 */
	public void testAgvInitiatedMoveWhenAgvArrivesAndIsDisabled() throws Exception {
		final String unitID1 = "01XY000001";

		String filePath01 = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testInterblockAgvInitiatedMoveWithAscInitiatedMove.xlsx";
		IAscModel model01 = AscTestUtils.readImminentDispatchModel( filePath01);
		AscSnapshotTestUtils.deleteAllMoves( model01);

		String filepath02 = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
		IAscModel model02 = AscTestUtils.readImminentDispatchModel( filepath02);
		AscSnapshotTestUtils.deleteAllMoves( model02);

		Serializable block01 = writeModelToDatabase(model01);
		writeModelToDatabase(model02);

		IAscUnit unit1 = model01.getUnits().findByNameKey(unitID1);
		// No time is passed when planning this unit, unlike the previous test, which used the
		// current time.
		Serializable wiGkey1 = planUnitTo(unit1, "M20041.1", null);

		startHibernateWithAscUser();
		
		try {
			// Assign the work instruction to an idle AGV
			WorkInstruction wi = WorkInstruction.hydrate( wiGkey1);
			Che agv = findIdleAht();
			WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove( wi, agv.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false), null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());
			LOGGER.debug( "created work assignment: " + wa.describeWa());

		} finally {
			endHibernate();
		}

		runCheDispatcher();
		
		startHibernateWithAscUser();
		
		try {
			// Mark the AGV as arrived at the row to collect the container
			WorkInstruction wi = WorkInstruction.hydrate( wiGkey1);
			assertNotNull( "agv work instruction cannot be null", wi);
			wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
			WorkAssignment agvWa = wi.getWiItvWorkAssignment();
			assertNotNull( "agv work assignment cannot be null", agvWa);
			Long waGkey = agvWa.getWorkassignmentGkey();
			String waId = agvWa.getWorkassignmentIdentifier();
			Che agv = agvWa.getWorkassignmentChe();
			agv.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

			String workQueue= wi.getWiWorkQueue().getWqName(); 
			String wiMoveKind = wi.getWiMoveKind().getKey();
			EcEvent agvArrivalEvent = EcEvent.create("AYCO", new Date(), agv, unitID1, workQueue, wiMoveKind, false, waGkey, waId, null, null, agv.getCheLastKnownLocPos(),null,false);
			assertNotNull( "event for AGV should not be null", agvArrivalEvent);
			agvArrivalEvent.setEceventTimestamp( new Date( System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)));
			HibernateApi.getInstance().save( agvArrivalEvent);
			//Disable AGV
			agv.setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN);
			HibernateApi.getInstance().save( agv);
		} finally {
			endHibernate();
		}

		AscSchedulerTestResults results = runAscidScheduler(block01);

		results.assertSuccess();
		// The scheduler must still succeed, but must report that no scheduling is required.
		assertTrue( "should not have planned anything", !results.isSchedulingRequired());

	}

    /**
     * Several moves for the same vessel. The AGV assigned to the move of the first unit
     * has arrived, so sequencing is performed. The first unit should be sequenced before the second.
     * 
     * @throws Exception
     */
    public void testVesselMovesOneAgvArrived() throws Exception {
        final String unitID1 = "01XY000001";
        final String unitID2 = "01XY000002";

        // This spreadsheet's moves are kept, not deleted, so the moves for both units come from
        // the file and the work instruction key is read from the move itself.
        String filePath01 = "testdata/ascdata/id/singleTestCases/AscSequencingSaTestSuite.testVesselMovesOneAgvArrived.xlsx";
        
        IAscModel model01 = AscTestUtils.readImminentDispatchModel( filePath01);
        
        // The block key is cast to Long here, whereas the other tests keep it as Serializable.
        Long block01 = (Long) writeModelToDatabase(model01);

        // A null key means no move in the model carried a work instruction key for this unit.
        Serializable wiGkey1 = findWiGkeyForContainer(model01, unitID1);
        assertNotNull("A work instruction should have been created for '" + unitID1 + "'", wiGkey1);
       
        startHibernateWithAscUser();

        try {
            // Assign the work instruction to an idle AGV
            WorkInstruction wi = WorkInstruction.hydrate( wiGkey1);
            Che agv = findIdleAht();
            WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove( wi, agv.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false), null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());
            LOGGER.debug( "created work assignment: " + wa.describeWa());

        } finally {
            endHibernate();
        }

        runCheDispatcher();
        
        startHibernateWithAscUser();

        try {
        	// Mark the AGV as arrived at the row to collect the container
            WorkInstruction wi = WorkInstruction.hydrate( wiGkey1);
            assertNotNull( "agv work instruction cannot be null", wi);
            wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
            WorkAssignment agvWa = wi.getWiItvWorkAssignment();
            assertNotNull( "agv work assignment cannot be null", agvWa);
            Long waGkey = agvWa.getWorkassignmentGkey();
            String waId = agvWa.getWorkassignmentIdentifier();
            // The assignment's error details and move purpose are read before the event is built,
            // so the assertions below can check that the event copies both values from the
            // assignment.
            String waErrorDetails = agvWa.getWorkassignmentErrorDetails();
            WaMovePurposeEnum waMovePurpose = agvWa.getWorkassignmentMovePurposeEnum();
            Che agv = agvWa.getWorkassignmentChe();
            agv.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
            String workQueue= wi.getWiWorkQueue().getWqName(); 
            String wiMoveKind = wi.getWiMoveKind().getKey();
            EcEvent agvArrivalEvent = EcEvent.create("AYCO", new Date(), agv, unitID1, workQueue, wiMoveKind, false, waGkey, waId, null, null, agv.getCheLastKnownLocPos(), null, false);
            assertNotNull( "event for AGV should not be null", agvArrivalEvent);
            
            LOGGER.info("eceventWorkAssignmentMovePurposeEnum: " + waMovePurpose.getName());
            LOGGER.info("eceventWorkAssignmentErrorDetails: " + waErrorDetails);
            assertEquals("incorrect eceventWorkAssignmentMovePurposeEnum", waMovePurpose, agvArrivalEvent.getEceventWorkAssignmentMovePurposeEnum());
            assertEquals("incorrect eceventWorkAssignmentErrorDetails", waErrorDetails, agvArrivalEvent.getEceventWorkAssignmentErrorDetails());
            
            // Unlike the other tests, the arrival timestamp is set to the current time rather than
            // one minute ahead.
            agvArrivalEvent.setEceventTimestamp( new Date( System.currentTimeMillis()));
            HibernateApi.getInstance().save( agvArrivalEvent);
            HibernateApi.getInstance().save( agv);
        } finally {
            endHibernate();
        }

        AscSchedulerTestResults results = runAscidScheduler(block01);

        results.assertSuccess();
        assertTrue( "should have detected at least one move", results.isSchedulingRequired());

        IAscMove plannedMove1 = results.getResultsModel().findFirstMoveForUnit( unitID1);
        assertNotNull( "should have picked up asc move for " + unitID1, plannedMove1);
        IAscMove plannedMove2 = results.getResultsModel().findFirstMoveForUnit( unitID2);
        assertNotNull( "should have picked up asc move for " + unitID2, plannedMove2);
        
        //Check sequence info
        runCheDispatcher();
        LOGGER.debug( "Move " + plannedMove1.getUnit().getUnitId() + " sequence: " + plannedMove1.getAssignedSequence() + " transfer time: " + plannedMove1.getTransportInterchangeTime());
        LOGGER.debug( "Move " + plannedMove2.getUnit().getUnitId() + " sequence: " + plannedMove2.getAssignedSequence() + " transfer time: " + plannedMove2.getTransportInterchangeTime());
        // Unit 01XY000001, whose AGV has arrived, must receive the lower sequence, for example 1
        // against 2.
        assertTrue( "Move 01XY000001 should be sequenced before move 01XY000002", plannedMove2.getAssignedSequence() > plannedMove1.getAssignedSequence());
    }
    
    /**
     * Scans the model's moves in order and returns the work instruction key stored under the
     * NEW_WORK_INSTRUCTION_GKEY_PROPERTY optional property of the first move whose unit name key
     * equals the container id; if several moves match, only the first counts, and null is returned
     * when none match. A stored value that is not a Long fails at the cast.
     */
    @Nullable
    protected Long findWiGkeyForContainer(@NotNull IAscModel inAscModel, @NotNull String inContainerId) {
    	for (IAscMove move : inAscModel.getMoves()) {
			if (inContainerId.equals(move.getUnit().getNameKey())) {
				return (Long) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			}
    	}
    	return null;
    }
    
    /**
     * Static logger shared by all tests; setUp raises it to DEBUG, so the debug output of
     * sequences and work assignments is written.
     */
    private static final Logger LOGGER = Logger.getLogger( AscSequencingSaTestSuite.class);
}
