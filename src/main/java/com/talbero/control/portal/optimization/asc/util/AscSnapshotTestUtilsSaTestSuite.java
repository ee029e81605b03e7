package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.snapshot.AscCalculatorAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.AscProblemSnapshotAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.CompositeAscSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Unit tests to ensure that problem snapshots can be constructed correctly for testing.
 */
public class AscSnapshotTestUtilsSaTestSuite extends BaseAscDataTestCase {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger( AscSnapshotTestUtilsSaTestSuite.class );

	/**
	 * Constructor.
	 * @param inName The name of the test case.
	 */
	public AscSnapshotTestUtilsSaTestSuite(String inName) {
		super( inName );
	}

	/** {@inheritDoc} */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// INFO level lets the filler-unit count logged in testAddFillerUnits show up.
		LOGGER.setLevel( Level.INFO );
	}

	/**
	 * Tests {@link AscSnapshotTestUtils#unassignSnapshotWorkers(com.talbero.control.portal.optimization.asc.snapshot.IAscModel)}.
	 * @throws Exception 
	 */
	public void testUnassignBothWorkers() throws Exception {
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		AscSnapshotTestUtils.unassignSnapshotWorkers( model );
		
		/* Models with unassigned workers should still pass assertions. */
		new AscModelAssertions( model ).doAssert();
		
		/* Workers should not be assigned any moves and should be flagged as not busy. */
		for ( IAscWorker worker : model.getWorkers() ) {
			assertTrue( "worker should not have any moves assigned", worker.getAssignedMoves().isEmpty() );
			assertFalse( "worker should not be busy", worker.isBusy() );
		}
	}

	/**
	 * Tests {@link AscSnapshotTestUtils#removeWorker(com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker, com.talbero.control.portal.optimization.asc.snapshot.IAscModel)}.
	 * @throws Exception 
	 */
	public void testRemoveWorker() throws Exception {
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		
		/* Remove all workers from the model. */
		List<IAscWorker> workers = new ArrayList<IAscWorker>( model.getWorkers().getCollection() );
		for ( IAscWorker worker : workers ) {
			AscSnapshotTestUtils.removeWorker( worker, model );
		}
		assertTrue( "model should not contain any workers", model.getWorkers().isEmpty() );
		
		/* Models without workers should still pass assertions. */
		new AscModelAssertions( model ).doAssert();
	}

	/**
	 * Tests {@link AscSnapshotTestUtils#unassignAllButCurrentMove(com.talbero.control.portal.optimization.asc.snapshot.IAscModel)}.
	 * @throws Exception 
	 */
	public void testUnassignAllButCurrentMove() throws Exception {
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		AscSnapshotTestUtils.unassignAllButCurrentMove( model );
		
		/* Models with one move per worker should still pass assertions. */
		new AscModelAssertions( model ).doAssert();
		
		/* Each worker should contain one assigned move. */
		for ( IAscWorker worker : model.getWorkers() ) {
			assertEquals( "workers should have exactly one assigned move", 1, worker.getAssignedMoves().size() );
			assertTrue( "worker should be busy", worker.isBusy() );
		}
	}

	/**
	 * Tests {@link AscSnapshotTestUtils#addFillerUnits(IAscModel)}.
	 * @throws Exception 
	 */
	public void testAddFillerUnits() throws Exception {
		/* Build a model which has at least one empty bay + stack. */
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		IAscLayout layout = model.getASCLayout();
		IAscBlock stowageBlock = layout.getStowageBlock();
		AscOccupancyHelper occupancyHelper = new AscOccupancyHelper( model );
		
		/* First, add a fake unit to the model. */
		/* This will ensure that the stack is not completely empty. */
		String floatingUnitId = "FAKE111111";
		// These are declared outside the loops so the bay and cell of the stack that was found are
		// still available for the count check below. Both breaks leave them pointing at that
		// stack.
		int bayIndex = 0, cellIndex = 0;
		boolean foundEmptyStack = false;
		for ( bayIndex = stowageBlock.getFirstBayIndex(); bayIndex <= stowageBlock.getLastBayIndex(); bayIndex++ ) {
			for ( cellIndex = stowageBlock.getFirstCellIndex(); cellIndex <= stowageBlock.getLastCellIndex(); cellIndex++ ) {
				if ( occupancyHelper.isStackEmpty( bayIndex, cellIndex ) ) {
					foundEmptyStack = true;
					String waypointId = "Waypoint-FAKE111111";

					/* Create a waypoint, unit and occupant objects for this unit. */
					IAscBlockRange slot = stowageBlock.getSlot( bayIndex, cellIndex, stowageBlock.getLastTierIndex() );
					IAscCoordinates coordinates = new BasicAscCoordinates( slot );
					IAscWaypoint waypoint = new BasicAscWaypoint( "Waypoint-FAKE111111", waypointId, coordinates );
					BasicAscUnit unit = new BasicAscUnit( "fakegkey-" + new Long( model.getUnits().nextIndex() ), floatingUnitId );
					
					/* Add a unit to the top of the stack. */
					occupancyHelper.setOccupiedAt( waypoint );
					unit.setLastKnownWaypoint( waypoint );
					model.getUnits().add( unit );
					model.getWaypoints().add( waypoint );
					// Only the first empty stack found gets the fake unit. This break leaves the
					// cell loop, and the flag check below leaves the bay loop.
					break;
				}
			}

			if ( foundEmptyStack ) {
				break;
			}
		}
		
		assertTrue( "did not find an empty stack", foundEmptyStack );
		new AscModelAssertions( model ).doAssert();

		/* Fill the stack with units. */
		List<IAscUnit> fillerUnits = AscSnapshotTestUtils.addFillerUnits( model );
		LOGGER.info( "created " + fillerUnits.size() + " filler units" );
		new AscModelAssertions( model ).doAssert();
		
		/* Ensure that units and waypoints were added correctly to the model. */
		int unitCounter = 0;
		for ( IAscUnit unit : model.getUnits() ) {
			IAscCoordinates c = unit.getLastKnownWaypoint().getCoordinates();
			if ( c.getBayIndex() == bayIndex && c.getCellIndex() == cellIndex 
					&& !floatingUnitId.equals( unit.getUnitId() ) ) {
				unitCounter++;
			}
		}
		// Every tier except the one holding the fake unit should get a filler unit; for example, a
		// block with 5 tiers should gain 4 filler units in that stack. The fake unit is left out
		// of the count by its unit id.
		assertEquals( "incorrect number of filler units", stowageBlock.getNbrTiers() - 1, unitCounter );
		
		// Writing the filled model checks that it can be persisted; any failure throws and fails
		// the test.
		writeModelToDatabase( model );
	}

    /**
     * Tests {@link AscSnapshotTestUtils#deleteMove(IAscMove, IAscModel)}.
     * @throws Exception 
     */
	public void testDeleteFirstMove() throws Exception {
		{
			/* Choose the first move from the model and delete it. */
			IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
			IndexSet<IAscMove> moves = model.getMoves();
			IAscMove deletedMove = moves.iterator().next();
			AscSnapshotTestUtils.deleteMove( deletedMove, model );
			
			/* The move should be removed from every referencing collection. */
			for ( IAscWorker w : model.getWorkers() ) {
				for ( IAscMove m : w.getAssignedMoves() ) {
					// assertNotSame compares references, so it fails only if this exact move
					// object is still referenced.
					assertNotSame( deletedMove, m );
				}
			}
			
			for ( IAscUnit unit : model.getUnits() ) {
				for ( IAscMove m: unit.getMoves() ) {
					assertNotSame( deletedMove, m );
				}
			}
			
			assertFalse( model.getMoves().containsReference( deletedMove ) );
			
			/* The modified model should still pass assertions. */
			new AscModelAssertions( model ).doAssert();
		}

		{
			/* Check deletion of last move in model. */
			IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
			// A fresh model is read for each case, so earlier deletions do not affect later ones.
			IndexSet<IAscMove> moves = model.getMoves();
			IAscMove lastMove = null;
			// The last move is found by iterating to the end of the set.
			for ( IAscMove m : moves ) {
				lastMove = m;
			}
			final IAscMove deletedMove = lastMove;
			AscSnapshotTestUtils.deleteMove( deletedMove, model );
			
			/* The move should be removed from every referencing collection. */
			for ( IAscWorker w : model.getWorkers() ) {
				for ( IAscMove m : w.getAssignedMoves() ) {
					assertNotSame( deletedMove, m );
				}
			}

			for ( IAscUnit unit : model.getUnits() ) {
				for ( IAscMove m: unit.getMoves() ) {
					assertNotSame( deletedMove, m );
				}
			}

			assertFalse( model.getMoves().containsReference( deletedMove ) );

			/* The modified model should still pass assertions. */
			new AscModelAssertions( model ).doAssert();
		}

		{
			/* Check deletion of middle move in model. */
			IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
			IndexSet<IAscMove> moves = model.getMoves();
			int middleIndex = moves.size() / 2;
			// Indexes are offset by the set's base index. For example, with a base index of 1 and
			// 7 moves, this deletes the move at index 1 + 3 = 4.
			IAscMove deletedMove = moves.getByIndex( moves.getBaseIndex() + middleIndex );
			AscSnapshotTestUtils.deleteMove( deletedMove, model );
			
			/* The move should be removed from every referencing collection. */
			for ( IAscWorker w : model.getWorkers() ) {
				for ( IAscMove m : w.getAssignedMoves() ) {
					assertNotSame( deletedMove, m );
				}
			}

			for ( IAscUnit unit : model.getUnits() ) {
				for ( IAscMove m: unit.getMoves() ) {
					assertNotSame( deletedMove, m );
				}
			}

			assertFalse( model.getMoves().containsReference( deletedMove ) );

			/* The modified model should still pass assertions. */
			new AscModelAssertions( model ).doAssert();
		}
	}

	/**
	 * Tests {@link AscSnapshotTestUtils#deleteAllMoves(IAscModel)}.
	 * TODO Make this more comprehensive...
	 * @throws Exception 
	 */
	public void testDeleteAllMoves() throws Exception {
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		AscSnapshotTestUtils.deleteAllMoves( model );
		
		/* The model should still pass assertions. */
		new AscModelAssertions( model ).doAssert();
	}
	
	/**
	 * Tests {@link AscTestUtils#readDefaultImminentDispatchModel()}.
	 * @throws Exception 
	 */
	public void testDefaultImminentDispatchModel() throws Exception {
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		
		/* Default model should have two active workers. */
		assertTrue( "default model must have two workers", model.getWorkers().size() == 2 );
		
		/* Default model should have four or more moves. */
		assertTrue( "default model must have 4 or more moves", model.getMoves().size() >= 4 );
		
		for ( IAscWorker worker : model.getWorkers() ) {
			/* Each worker should be busy. */
			assertTrue( "workers in the default model must be busy", worker.isBusy() );
		}
	}

	/**
	 * Reads a problem snapshot from the database.
	 * @throws Exception 
	 */
	public void testCopySnapshot() throws Exception {
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		// The returned block gkey is the key used to read the snapshot back.
		Serializable blockGkey = writeModelToDatabase( model );
		
		IAscProblemSnapshot snapshot = readAscidSnapshotFromDatabase( blockGkey );
		new AscProblemSnapshotAssertions( snapshot ).doAssert();
		
		IAscProblemSnapshot snapshot2 = AscSnapshotTestUtils.copySerializableObject( snapshot );
		/* Ensure that problems snapshots loaded from the database can be copied. */
		new AscProblemSnapshotAssertions( snapshot2 ).doAssert();
	}

	/**
	 * Reads a model from the database.
	 * @throws Exception 
	 */
	public void testCopyModel() throws Exception {
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		IAscModel model2 = AscSnapshotTestUtils.copySerializableObject( model );
		// A separate instance is required; the model assertions alone would also pass if the copy
		// returned its argument.
		assertNotSame( "copy method cannot return the same object", model, model2 );
		new AscModelAssertions( model2 ).doAssert();
		
		Serializable blockGkey = writeModelToDatabase( model2 );
		
		IAscModel dbModel = readAscidModelFromDatabase( blockGkey );
		// This copies a model that was read back from the database, not only one built from a
		// file.
		IAscModel dbModel2 = AscSnapshotTestUtils.copySerializableObject( dbModel );

		/* Ensure that models loaded from the database can be copied. */
		new AscModelAssertions( dbModel2 ).doAssert();
	}
	
	/**
	 * Tests the default imminent dispatch calculators on a collection of default models.
	 */
	public void testCalculatorsOnDefaultModels() throws Exception {
		for ( String filepath : AscTestUtils.getImminentDispatchFilepaths() ) {
			IAscModel model = AscTestUtils.readImminentDispatchModel( filepath );
			IAscModelConfiguration modelConfig = AscTestUtils.getDefaultAscModelConfiguration();
			IAscCalculators calculators = AbstractAscDataProvider.createDefaultImminentDispatchCalculators( model, modelConfig );
			IAscProblemSnapshot snapshot = new CompositeAscSnapshot( model, calculators );
			
			/* Ensure that the calculators are working correctly for this snapshot. */
			new AscCalculatorAssertions( snapshot ).doAssert();
			
			/* Now reverse the order of workers in the snapshot and repeat. */
			/* This will ensure that this problem is not unique to the worker order used in the AscTestUtils.readDefaultImminentDispatchModel() method. */
			AscSnapshotTestUtils.reverseWorkers( model );
			// The configuration and calculators are rebuilt after the reversal, so they are
			// created from the reordered workers instead of reusing the earlier objects.
			modelConfig = AscTestUtils.getDefaultAscModelConfiguration();
			calculators = AbstractAscDataProvider.createDefaultImminentDispatchCalculators( model, modelConfig );
			snapshot = new CompositeAscSnapshot( model, calculators );
			
			/* Ensure that the calculators are working correctly for this snapshot. */
			new AscCalculatorAssertions( snapshot ).doAssert();
		}
	}

	/**
	 * Tests that writing a model to the database adds AscMove and AscMoveStep entities.
	 *
	 * @throws Exception if there are problems reading the model or writing to the DB.
	 */
	public void testWritingMoveStepsForSomeMoves() throws Exception {

		String fileContainsMoveSteps = "testdata/ascdata/id/defaultModels/01XY default model.xlsx";
		IAscModel modelWithMoveSteps = AscTestUtils.readImminentDispatchModel(fileContainsMoveSteps);

		Serializable blockGkey = writeModelToDatabase(modelWithMoveSteps);
		assertNotNull("No block gkey was returned after writing this model to the database.", blockGkey);

		IAscMoveManager moveManager = AscTestUtils.getAscMoveManager();
		Collection<AscMove> ascMoves = null;
		int moveStepCount = 0;
		// Both lookups run inside a Hibernate session opened for the test user. The finally block
		// ends the session even when an assertion inside fails.
		startHibernateWithUser(getUserContext());
		try {
			ascMoves = moveManager.findMoves(blockGkey);
			assertNotNull("No AscMove entities could be found after writing the model to the database.", ascMoves);

			for (AscMove ascMove : ascMoves) {
				Collection<AscMoveStep> moveSteps = moveManager.findMoveSteps(ascMove.getAscmoveGkey());
				moveStepCount += moveSteps.size();
			}

		} finally {
			endHibernate();
		}

		// Only the total is checked, so one move with steps is enough and moves without steps are
		// allowed.
		assertTrue("No move steps were found for any moves written to the database.", moveStepCount > 0);
	}
}
