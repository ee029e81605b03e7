/*
 * Checks that the ASC scheduler writes decking history for twin-lift moves loaded from spreadsheet
 * test data. Each test loads its data, runs the scheduler on the block, and takes the first move
 * found for a known unit, which must carry a twin. The test then asserts one twin decking record
 * per unit in CALCULATED phase. After updating the move's start time and running the CHE
 * dispatcher, the same records must be in SELECTED phase. The _needRevisionEnabled flag starts
 * false in setUp; only the revision test sets it, and getAscidConfigProvider reads it to switch
 * revision on.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.atoms.DeckingHistoryRecordPhaseEnum;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DeckingHistoryTwinSaTestSuite extends BaseAscDataTestCase {

	public DeckingHistoryTwinSaTestSuite(final String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		changeModelForYard1111(YARD_MODEL_CODE);
		LOGGER.setLevel(Level.INFO);
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
		_needRevisionEnabled = false;	
	}
	
	@Override
	protected void tearDown() throws Exception {
		// Log4j levels are held in shared logger objects, so they are put back to WARN here;
		// otherwise the DEBUG level set in setUp would stay on for later tests in the same run.
		super.tearDown();
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
	}
	
	/**
	 * Split case: the block's allocation ranges are removed before scheduling, and the expected
	 * decking type is INTRABLOCK_SPLIT.
	 */
	public void testInboundTwinMoveSplit() throws Exception {
		//given
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveSplitSaTestSuite.testTwinMovesWithSplitAreTwinLiftFeasible.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
		// throwIfError turns a failure inside the yard session into an exception here, so a setup
		// problem stops the test before the scheduler runs.
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.removeAllAllocationRangesForBlock(blockGkey)).throwIfError();
		//when
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		//then
		results.assertSuccess();
		// The lookup uses only the first unit id; the twin's visit key comes from
		// move.getTwinUnit(), so both records are checked without a second lookup.
		IAscModel resultsModel = results.getResultsModel();
		IAscMove move = resultsModel.findFirstMoveForUnit(SPLIT_TWIN_MOVE_UNIT_ID1);
		assertNotNull(move);
		assertNotNull(move.getTwinUnit());
		Serializable ufvGkey1 = move.getUnit().getUfvGkey();
		Serializable ufvGkey2 = move.getTwinUnit().getUfvGkey();
		// Right after scheduling, both units' records must be in CALCULATED phase.
		assertTwinDeckingHistoryFields(ufvGkey1, ufvGkey2, DeckingTypeEnum.INTRABLOCK_SPLIT, DeckingHistoryRecordPhaseEnum.CALCULATED);
		assertNotNull(move);
		assertNotNull(move.getMoveGkey());
		// The dispatcher is run only after the move's start time is updated; the second assertion
		// then expects both records to have moved to SELECTED.
		updateAscMoveStartTime(move.getMoveGkey());
		runCheDispatcher();
		assertTwinDeckingHistoryFields(ufvGkey1, ufvGkey2, DeckingTypeEnum.INTRABLOCK_SPLIT, DeckingHistoryRecordPhaseEnum.SELECTED);
	}
	
	
	/**
	 * Refinement case: unlike the split test, allocation ranges are left in place, and the
	 * expected type is INTRABLOCK_REFINEMENT.
	 */
	public void testInboundTwinMoveRefinement() throws Exception {
		//given
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscidMoveRefinementSaTestSuite.testInboundTwinLiftBothDestTempBlockedStatus.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
		//when
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		//then
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		IAscMove move = resultsModel.findFirstMoveForUnit(REFINEMENT_TWIN_MOVE_UNIT_ID1);
		assertNotNull(move);
		assertNotNull(move.getTwinUnit());
		assertNotNull(move.getMoveGkey());
		updateAscMoveStartTime(move.getMoveGkey());
		Serializable ufvGkey1 = move.getUnit().getUfvGkey();
		Serializable ufvGkey2 = move.getTwinUnit().getUfvGkey();
		assertTwinDeckingHistoryFields(ufvGkey1, ufvGkey2, DeckingTypeEnum.INTRABLOCK_REFINEMENT, DeckingHistoryRecordPhaseEnum.CALCULATED);
		runCheDispatcher();
		assertTwinDeckingHistoryFields(ufvGkey1, ufvGkey2, DeckingTypeEnum.INTRABLOCK_REFINEMENT, DeckingHistoryRecordPhaseEnum.SELECTED);
	}
	
	
	/**
	 * Revision case: same flow as the split test, with revision switched on for the scheduler
	 * config.
	 */
	public void testInboundTwinMoveRevision() throws Exception {
		//given
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveRevisionSaTestSuite.testTwinLiftMoveRevision.xlsx";
		Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);		
		// Must be set before the scheduler runs so that getAscidConfigProvider sees it and enables
		// revision.
		_needRevisionEnabled = true;
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.removeAllAllocationRangesForBlock(blockGkey)).throwIfError();
		//when
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		//then
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		IAscMove move = resultsModel.findFirstMoveForUnit(REVISION_TWIN_MOVE_UNIT_ID1);
		assertNotNull(move);
		assertNotNull(move.getTwinUnit());
		Serializable ufvGkey1 = move.getUnit().getUfvGkey();
		Serializable ufvGkey2 = move.getTwinUnit().getUfvGkey();
		assertNotNull(move.getMoveGkey());
		updateAscMoveStartTime(move.getMoveGkey());
		assertTwinDeckingHistoryFields(ufvGkey1, ufvGkey2, DeckingTypeEnum.INTRABLOCK_REVISION, DeckingHistoryRecordPhaseEnum.CALCULATED);
		runCheDispatcher();
		assertTwinDeckingHistoryFields(ufvGkey1, ufvGkey2, DeckingTypeEnum.INTRABLOCK_REVISION, DeckingHistoryRecordPhaseEnum.SELECTED);
	}
	
	
	
	/**
	 * Preposition is enabled for every test in this suite; revision is added only when
	 * _needRevisionEnabled is true.
	 */
	@Override
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		AscTestConfigurationProvider configProvider = super.getAscidConfigProvider();
		if (_needRevisionEnabled) {
			configProvider.setRevisionEnabled(true);
		}
		configProvider.setPrepositionEnabled(true);
		return configProvider;
	}
	
	
	/**
	 * Runs inside a yard session and checks one unit facility visit at a time, using its yard
	 * visit for the thread's current yard to find its decking history.
	 */
	private void assertTwinDeckingHistoryFields(final Serializable inUfvGkey1
												, final Serializable inUfvGkey2
												, final DeckingTypeEnum inDeckingType
												, final DeckingHistoryRecordPhaseEnum inPhase) {
		sessionForYard1111().invokeRunnable(() -> {
			UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(inUfvGkey1);
			UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(inUfvGkey2);
			// retrieve DeckingHistory for ufv1
			UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());
			List<DeckingHistory> historyList1 = DeckingHistory.findDeckingHistoryForUnit(uyv1.getUyvGkey());
			// retrieve DeckingHistory for ufv2
			UnitYardVisit uyv2 = ufv2.getUyvForYard(ContextHelper.getThreadYard());
			List<DeckingHistory> historyList2 = DeckingHistory.findDeckingHistoryForUnit(uyv2.getUyvGkey());
			//assertions
			assertEquals(1, historyList1.size());
			assertEquals(1, historyList2.size());
			DeckingHistory dhRecord1 = historyList1.get(0);
			DeckingHistory dhRecord2 = historyList2.get(0);
			// check the Decking Type field
			assertEquals(inDeckingType.getKey() + " - Twin", dhRecord1.getDhDeckingType());
			assertEquals(inDeckingType.getKey() + " - Twin", dhRecord2.getDhDeckingType());
			// check the twin penalty keys
			DeckingTestUtils.assertTwinPenaltyKeys(dhRecord1);
			DeckingTestUtils.assertTwinPenaltyKeys(dhRecord2);
			// for twin unit, execution time for both records are equal
			assertTrue(dhRecord1.getDhExecutionTime() > 0L);
			assertEquals(dhRecord1.getDhExecutionTime(), dhRecord2.getDhExecutionTime());
			// check the decking phase
			assertEquals(inPhase, dhRecord1.getDhPhase());
			assertEquals(inPhase, dhRecord2.getDhPhase());
		}).throwIfError();
	}
	
	//support flag for setting the need revision enabled command 
	private boolean _needRevisionEnabled = false;

	
	//Unit ids for ASCID split moves	
	private static final String SPLIT_TWIN_MOVE_UNIT_ID1 = "01XYSPLIT1";
	private static final String SPLIT_TWIN_MOVE_UNIT_ID2 = "01XYSPLIT2";
	//Unit ids for ASCID refinement moves
	private static final String REFINEMENT_TWIN_MOVE_UNIT_ID1 = "01XYINTR01";
	private static final String REFINEMENT_TWIN_MOVE_UNIT_ID2 = "01XYINTR01";
	//Unit ids for ASCID Revision moves
	private static final String REVISION_TWIN_MOVE_UNIT_ID1 = "04XY000001";
	private static final String REVISION_TWIN_MOVE_UNIT_ID2 = "04XY000002";
	
	/**
	 * Passed to changeModelForYard1111 in setUp to pick the yard model used by every test here.
	 */
	private static final String YARD_MODEL_CODE = "244608";
	
	/**
	 * Set to INFO in setUp.
	 */
	private static final Logger LOGGER = Logger.getLogger(DeckingHistoryTwinSaTestSuite.class);
	
}
