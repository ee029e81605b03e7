/*
 * Exercises intra-block and rehandle decking as a JUnit 3 suite. All test methods but one delegate
 * to inherited performTest methods, while the overridden run hooks supply this class's expected
 * slots, scores and penalty changes. Most steps run as a callback passed to
 * PersistenceTemplate.invoke, and the returned MessageCollector must be empty. Callbacks share
 * results through fields because an anonymous class cannot assign the enclosing method's locals,
 * and the penalties one step leaves behind are the ones the next step runs under, so the steps
 * cannot be reordered. After a committed change to yard or unit data, resetDataProviderForYard
 * rebuilds the yard's live positionable cache before the next decking call.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.extension.handler.business.AbstractExtensionHandler;
import com.talbero.extension.handler.business.entityinterception.DefaultEntityInterceptionHandler;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.deckingengine.AbstractRiseDecker;
import com.talbero.yard.deckingengine.IntraBlockDecker;
import com.talbero.yard.deckingengine.RehandleDecker;
import com.talbero.yard.deckingengine.model.DeckingProblemData;
import com.talbero.yard.deckingengine.objective.AbstractDeckingMeasure;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 * Intra-block and rehandle decking tests.
 */
public class IntraBlockDeckingSaTestSuite extends BaseIntraBlockDeckingTestCase {

	public IntraBlockDeckingSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Builds the suite from every public method of this class whose name starts with test, so
	 * JUnit runs setUp and tearDown around each of them.
	 */
	public static Test suite() {
		return new TestSuite(IntraBlockDeckingSaTestSuite.class);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		// The flag is read before super.setUp() runs, so it shows whether setup had already
		// happened before this call. Only when it had not are the problem definitions replaced with
		// the rise strategies.
		boolean setupPreviouslyInvoked = _setupInvoked;
		super.setUp();
		if (!setupPreviouslyInvoked) {
			switchToRiseSolveStrategy();
		}
		// Event distribution is switched off and the decking engine, objective and test loggers
		// are set to DEBUG, while the two extension handler loggers are held at WARN so only their
		// warnings and errors are written.
		EventBusTestUtils.setEventDistribution(false);
		Logger logger = Logger.getLogger(IntraBlockDeckingSaTestSuite.class);
		logger.setLevel(Level.DEBUG);
        logger = Logger.getLogger(IntraBlockDecker.class);
		logger.setLevel(Level.DEBUG);
		logger = Logger.getLogger(RehandleDecker.class);
		logger.setLevel(Level.DEBUG);
        logger = Logger.getLogger(AbstractDeckingMeasure.class);
        logger.setLevel(Level.DEBUG);
		logger = Logger.getLogger(AbstractRiseDecker.class);
		logger.setLevel(Level.DEBUG);
		logger = Logger.getLogger(DefaultEntityInterceptionHandler.class);
		logger.setLevel(Level.WARN);
		logger = Logger.getLogger(AbstractExtensionHandler.class);
		logger.setLevel(Level.WARN);
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	public void testDeckIntoStackBlock() throws Exception {
		performTestDeckIntoStackBlock();
	}

	public void testConsiderAllocations() throws Exception {
		performTestConsiderAllocations();
	}

	public void testConsiderAllocationsUseAllocationFilters() throws Exception {
		performTestConsiderAllocationsUseAllocationFilters();
	}

	public void testTwinDeckingConsiderAllocations() throws Exception {
		performTestTwinDeckingConsiderAllocations();
	}

	/**
	 * Walks a chain of penalty changes and intra-block decking requests. Every step checks the
	 * effect of the penalties set by the step before it and then sets the penalties for the next
	 * one. The ROWMIM and ROWMIX values set along the way are still in force when the method
	 * returns.
	 */
	@Override
	protected void runAdditionalIntraBlockDeckingTests() throws BizViolation {
		Logger logger = Logger.getLogger(IntraBlockDeckingSaTestSuite.class);
		logger.setLevel(Level.DEBUG);

		// One template serves every transaction of this method; each invoke runs its callback and
		// returns a collector that must hold no messages for the step to pass.
		final PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				Map<String, String> updatedPenaltiesMap;
				//
				// Make ROWMIM totally restrictive, so decking is expected to fail.
				//
				updatedPenaltiesMap = new HashMap<String, String>();
				updatedPenaltiesMap.put("ROWMIM", DeckingProblemData.getStringForTotallyRestrictingPenalty());
				ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
			}
		});
		// The penalty update is committed in its own transaction before the decking request below
		// reads it.
		assertFalse("runAdditionalIntraBlockDeckingTests(): update penalties", msg.containsMessage());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					// The block key goes into a field so the later callbacks and the lambda can
					// read it; an anonymous class cannot assign a local of the enclosing method.
					_ascBlockKey = ascBlock.getAbnGkey();
					// The search window is the single stack at row 19, column 6; with ROWMIM
					// totally restrictive, the request for the first decking container must come
					// back as fail-to-deck.
					final long theFirstRow = 19;
					final long theLastRow = 19;
					final long theFirstColumn = 6;
					final long theLastColumn = 6;
					final ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_theDeckingUfvKey,
							Arrays.asList(_theDeckingUfvKey), _ascBlockKey,
							theFirstRow, theLastRow, theFirstColumn, theLastColumn,
							null, TimeFrame.CURRENT, false, false, false, false, 0, -1.0, true);
					assertTrue(chosenSlot.isFailToDeck());
					//
					// Relax ROWMIM and make ROWMIX totally restrictive instead.
					//
					Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
					// ROWMIM is relaxed to 0 and ROWMIX made totally restrictive in the same
					// transaction as the failing check, so the next step runs under the swapped
					// pair.
					updatedPenaltiesMap.put("ROWMIM", "0");
					updatedPenaltiesMap.put("ROWMIX", DeckingProblemData.getStringForTotallyRestrictingPenalty());
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
				} catch (BizViolation inBizViolation) {
					// A BizViolation is logged and not rethrown, so the callback returns normally
					// and the collector check below decides the step.
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("runAdditionalIntraBlockDeckingTests(): 1", msg.containsMessage());

		//
		// Basic yard row preferred penalty test
		//
        sessionForYard1111().invokeRunnable(() -> {
            // This step runs through sessionForYard1111 and ends with throwIfError instead of
            // reading a MessageCollector. It asks for the second container in rows 20 to 21 at
            // column 6 and requires a slot even though ROWMIX is totally restrictive.
            StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            _ascBlockKey = ascBlock.getAbnGkey();
            final long theFirstRow = 20;
            final long theLastRow = 21;
            final long theFirstColumn = 6;
            final long theLastColumn = 6;
            final ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv2Gkey,
                    Arrays.asList(_ufv2Gkey), _ascBlockKey,
                    theFirstRow, theLastRow, theFirstColumn, theLastColumn,
                    null, TimeFrame.CURRENT, false, false, false, false, 0, -1.0, true);
            assertFalse(chosenSlot.isFailToDeck());
            Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
            // Both row penalties are then made totally restrictive and stay that way for the rest
            // of this method.
            updatedPenaltiesMap.put("ROWMIM", DeckingProblemData.getStringForTotallyRestrictingPenalty());
            updatedPenaltiesMap.put("ROWMIX", DeckingProblemData.getStringForTotallyRestrictingPenalty());
            ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
        }).throwIfError();

		//
		// Basic calculations tests for TIMDBE
		//
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					// Rows 18 to 19 at column 6 must give the first decking container slot
					// 010356.2 with a score of exactly 950, so any change to how TIMDBE is scored
					// shows up here.
					final long theFirstRow = 18;
					final long theLastRow = 19;
					final long theFirstColumn = 6;
					final long theLastColumn = 6;
					final ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_theDeckingUfvKey,
							Arrays.asList(_theDeckingUfvKey), _ascBlockKey,
							theFirstRow, theLastRow, theFirstColumn, theLastColumn,
							null, TimeFrame.CURRENT, false, false, false, false, 0, -1.0, true);
					assertEquals("010356.2", chosenSlot.getSlotName());
					assertEquals(950L, chosenSlot.getScore());
					Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
					// TIMDBE is made totally restrictive afterwards, so the next transaction
					// repeats the same request under it.
					updatedPenaltiesMap.put("TIMDBE", DeckingProblemData.getStringForTotallyRestrictingPenalty());
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("runAdditionalIntraBlockDeckingTests(): 2", msg.containsMessage());
		//
		// With TIMDBE totally restrictive, decking is expected to fail.
		//
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					final long theFirstRow = 18;
					final long theLastRow = 19;
					final long theFirstColumn = 6;
					final long theLastColumn = 6;
					final ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_theDeckingUfvKey,
							Arrays.asList(_theDeckingUfvKey), _ascBlockKey,
							theFirstRow, theLastRow, theFirstColumn, theLastColumn,
							null, TimeFrame.CURRENT, false, false, false, false, 0, -1.0, true);
					assertTrue(chosenSlot.isFailToDeck());
					Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
					// TIMDBE goes back to 20 once the failure has been confirmed, in the same
					// transaction, so no later step runs with the restrictive value.
					updatedPenaltiesMap.put("TIMDBE", "20");
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("runAdditionalIntraBlockDeckingTests(): 3", msg.containsMessage());
	}

	public void testPreferredFortyFiveDeckingPenalty() throws BizViolation {
		performTestPreferredFortyFiveDeckingPenalty();
	}

	public void testSTKMIXforMultiTier() throws Exception {
		performTestSTKMIXforMultiTier();
	}

	public void testDeckIntoStackBlockAlphaTierNames() throws Exception {
		performTestDeckIntoStackBlockAlphaTierNames();
	}

	public void testRehandleDecking() throws Exception {
		performTestRehandleDecking();
	}

	public void testTwinRehandleDecking() throws Exception {
		performTestTwinRehandleDecking();
	}

	public void testRehandleMultipleContainers() throws BizViolation {
		performTestRehandleMultipleContainers();
	}

	public void testRehandleNoAllocations() throws BizViolation {
		performTestRehandleNoAllocations();
	}

	public void testRehandleMixLength() throws BizViolation {
		performTestRehandleMixLength();
	}

	/**
	 * Checks rehandle decking of one container across widening row windows, then again after its
	 * work instruction becomes a non-definite move, then with STKMIX prohibitive. Each change is
	 * committed before resetDataProviderForYard runs, and the rebuild comes before the next
	 * request.
	 */
	@Override
	protected void runRehandleTestBasicLength20(Long inAscBlockKey, Serializable inUfvGkey,
												Serializable inWiKey) throws BizViolation {
		final PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					//
					// First case
					//
					final long theFirstRow = 19;
					final long theLastRow = 19;
					final long theFirstColumn = 1;
					final long theLastColumn = 9;
					// The key list and the empty exclusion list are reused by both requests in
					// this transaction.
					final List<Serializable> ufvKeyList = new ArrayList<Serializable>();
					ufvKeyList.add(inUfvGkey);
					final ArrayList<Serializable> excludedStacks = new ArrayList<Serializable>();
					ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(inUfvGkey, ufvKeyList,
							theFirstRow, theLastRow, theFirstColumn, theLastColumn,
							excludedStacks, null, TimeFrame.IMMINENT, -1.0, true, null, false);
					// Limited to row 19, columns 1 to 9, the container lands in row 19 with a
					// score of 250.
					assertEquals(19L, chosenSlot.getRowIndex());
					assertEquals(250L, chosenSlot.getScore());

					//
					// Rows 18 to 20
					//
					final long theFirstRow1 = 18;
					final long theLastRow1 = 20;
					chosenSlot = getChosenSlotForRehandleDecking(inUfvGkey, ufvKeyList,
							theFirstRow1, theLastRow1, theFirstColumn, theLastColumn,
							excludedStacks, null, TimeFrame.IMMINENT, -1.0, true, null, false);
					// Opening the window to rows 18 to 20 moves the choice to row 18 with a score
					// of 130, so when both rows are allowed the lower-scoring row 18 is the one
					// returned.
					assertEquals(18L, chosenSlot.getRowIndex());
					assertEquals(130L, chosenSlot.getScore());
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("runRehandleTestBasicLength20(): 1", msg.containsMessage());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					final long theFirstRow2 = 16;
					final long theLastRow2 = 20;
					final long theFirstColumn2 = 1;
					final long theLastColumn2 = 9;
					ChosenSlot chosenSlot2 = getChosenSlotForRehandleDecking(inUfvGkey,
							Arrays.asList(inUfvGkey),
							theFirstRow2, theLastRow2, theFirstColumn2, theLastColumn2,
							new ArrayList<Serializable>(),
							null, TimeFrame.IMMINENT, -1.0, true, null, false);
					// Adding rows 16 and 17 leaves the choice at row 18 with 130; stretching the
					// window to row 22 moves it to slot 040436.1 with a score of 80.
					assertEquals(18L, chosenSlot2.getRowIndex());
					assertEquals(130L, chosenSlot2.getScore());
					final long theFirstRow3 = 16;
					final long theLastRow3 = 22;
					chosenSlot2 = getChosenSlotForRehandleDecking(inUfvGkey,
							Arrays.asList(inUfvGkey),
							theFirstRow3, theLastRow3, theFirstColumn2, theLastColumn2,
							new ArrayList<Serializable>(),
							null, TimeFrame.IMMINENT, -1.0, true, null, false);
					final String slotName = chosenSlot2.getSlotName();
					assertEquals("040436.1", slotName);
					assertEquals(80L, chosenSlot2.getScore());
				}
				catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("runRehandleTestBasicLength20(): 2", msg.containsMessage());
		//
		// Make the rehandle work instruction a non-definite move.
		//
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// The work instruction is loaded by its key and the flag is set through the
				// generic field setter, in a transaction of its own before the cache rebuild.
				WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, inWiKey);
				wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, false);
			}
		});
		assertFalse("runRehandleTestBasicLength20(): 3", msg.containsMessage());
		// The cache is rebuilt only after the flag change is committed, so the next request reads
		// the changed move.
		resetDataProviderForYard();
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					final long theFirstRow3 = 19;
					final long theLastRow3 = 19;
					final long theFirstColumn = 1;
					final long theLastColumn = 9;
					ChosenSlot chosenSlot3 = getChosenSlotForRehandleDecking(inUfvGkey,
							Arrays.asList(inUfvGkey),
							theFirstRow3, theLastRow3, theFirstColumn, theLastColumn,
							new ArrayList<Serializable>(),
							null, TimeFrame.IMMINENT, -1.0, true, null, false);
					// With the move no longer definite, the row 19 request again returns row 19
					// with 250, the same as the first case.
					assertEquals(19L, chosenSlot3.getRowIndex());
					assertEquals(250L, chosenSlot3.getScore());
					//
					// Make STKMIX prohibitive.
					//
					Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
					updatedPenaltiesMap.put("STKMIX", "32767");
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("runRehandleTestBasicLength20(): 2", msg.containsMessage());
		resetDataProviderForYard();
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					//
					// With STKMIX prohibitive, decking is expected to fail.
					//
					final long theFirstRow4 = 19;
					final long theLastRow4 = 19;
					final long theFirstColumn = 1;
					final long theLastColumn = 9;
					final ChosenSlot chosenSlot4 = getChosenSlotForRehandleDecking(inUfvGkey,
							Arrays.asList(inUfvGkey),
							theFirstRow4, theLastRow4, theFirstColumn, theLastColumn,
							new ArrayList<Serializable>(),
							null, TimeFrame.IMMINENT, -1.0, true, null, false);
					assertTrue(chosenSlot4.isFailToDeck());
					//
					// Reset weight.
					//
					Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
					// STKMIX returns to 200 in the same transaction as the failing check, and the
					// cache is rebuilt after this commit as well.
					updatedPenaltiesMap.put("STKMIX", "200");
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("runRehandleTestBasicLength20(): 2", msg.containsMessage());
		resetDataProviderForYard();
	}

	public void testRehandleAndProximityDecking() throws Exception {
		performTestRehandleAndProximityDecking();
	}

	/**
	 * Replaces the intra-block problem definition with the alternative strategy file and fills a
	 * block with containers. It rectifies one container into a known slot and then requires only
	 * that a decking request returns a non-empty slot name. The finally block purges moves,
	 * containers and stack status and deletes the loaded solution even when an assertion fails.
	 */
	public void testSerializingDeckingProblemData() throws Exception {
		removeAddedDefaultProblemSolution();
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					_ascBlockKey = ascBlock.getAbnGkey();
					// The block is turned to face east and 21 containers are created in it. The
					// count is kept in _numStowedContainers so the finally block can purge exactly
					// those containers.
					ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
					_numStowedContainers = 21;
					_ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);
					ControlTestUtils.setupDeckingPenalties();
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("testSerializingDeckingProblemData(): block", msg.containsMessage());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					UserContext userContext = getTestUserContextAtFcy111();
					HibernateApi hibernateApi = HibernateApi.getInstance();
					// The existing definition for the intra-block problem type is deleted before
					// the alternative strategy is loaded with the same data and configuration
					// provider files that the rise strategy uses.
					OptimizationTestUtils.deleteProblemDefinition(userContext, hibernateApi, INTRABLOCKDECKER_PROBLEM_TYPE);
					_altIntraBlockDeckingAddedProblemSolution = OptimizationTestUtils.loadProblemDefinition(userContext, hibernateApi,
							new File(INTRABLOCKDECKER_ALT_STRATEGY_FILE), new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE), new File(INTRABLOCKDECKER_CONFIG_PROVIDER_FILE),
							INTRABLOCKDECKER_PROBLEM_TYPE, SlotChoiceCompletionEvent.class.getName(), IntraBlockDeckerSolveContext.class.getName());
				} catch (IOException inE) {
					LOGGER.error(inE.getMessage());
				}
				// If loading throws an IOException, the field is left unassigned and this
				// assertion fails inside the callback.
				assertNotNull(_altIntraBlockDeckingAddedProblemSolution);
			}
		});
		assertFalse("testSerializingDeckingProblemData(): extension", msg.containsMessage());
		try {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
					// STKPFM is zeroed, and stack statuses, section lengths and allowed move kinds
					// are set on the block. The first three created containers are recorded for
					// the later transactions.
					updatedPenaltiesMap.put("STKPFM", "0");
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
					setStackStatusesForDeckingTest(ascBlock);
					setSectionLengthRealisticValues(ascBlock, 16, 22, 610);
					populateMoveKindsAllowedForAllTZs(ascBlock);
					_ufv1Gkey = _ufvKeyList.get(0);
					_ufv2Gkey = _ufvKeyList.get(1);
					_ufv3Gkey = _ufvKeyList.get(2);

					YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 21);
					section.findAllDescendantBinGkeys(null);
				}
			});
			assertFalse("testSerializingDeckingProblemData(): containers", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// The third container is marked as requiring power in its own transaction,
					// committed before the cache rebuild.
					UnitFacilityVisit ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv3Gkey);
					ufv3.getUfvUnit().updateRequiresPower(true);
				}
			});
			assertFalse("testSerializingDeckingProblemData(): reefer", msg.containsMessage());
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						UnitFacilityVisit deckedUfv = UnitFacilityVisit.hydrate(_ufv1Gkey);
						StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
						// The first container is rectified into tier 1 of the stack at row 19,
						// column 5, keeping its transit state and its inbound and outbound carrier
						// visits, and without erasing its history.
						YardSection yardSection19 = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19L);
						YardStack yardStack1 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection19, 5L);
						RectifyParms parms = new RectifyParms();
						parms.setUfvTransitState(deckedUfv.getUfvTransitState());
						parms.setIbCv(deckedUfv.getUfvActualIbCv());
						parms.setObCv(deckedUfv.getUfvIntendedObCv());
						parms.setEraseHistory(false);
						//
						// Move the container to tier 1 of the stack.
						//
						parms.setSlot(yardStack1.getAbnName() + ".1");
						BaseControlTestCase.getUnitManager().rectifyUfv(deckedUfv, parms);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("\"testSerializingDeckingProblemData(): move container", msg.containsMessage());
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// The window is rows 18 to 20, columns 1 to 9, with 2000 passed where the
						// other calls pass -1.0. No score or exact slot is checked, only that a
						// slot name comes back.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey,
								Arrays.asList(_ufv1Gkey), _ascBlockKey,
								18L, 20L, 1L, 9L,
								new ArrayList<Serializable>(), TimeFrame.CURRENT, false, false, false, false, 0, 2000, true);
						String slotName = chosenSlot.getSlotName();
						assertNotNull(slotName);
						assertFalse(slotName.isEmpty());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("\"testSerializingDeckingProblemData(): " + msg, msg.containsMessage());
		} finally {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// Callbacks share keys and not entities, so the block is hydrated again here
					// before its stack status is purged.
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					//
					// clear pending moves and all their related history
					//
					ControlTestUtils.purgeMovesAndHistory();
					purgeStowedContainers(_numStowedContainers, _ufvKeyList);
					//
					// Purge stack status.
					//
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				}
			});
			assertFalse("testDeckIntoStackBlockAltDataProvider(): finally", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// The null check covers a run that failed before the alternative definition
					// was loaded; the solution is deleted under the Cpx11 user context.
					if (_altIntraBlockDeckingAddedProblemSolution != null) {
						OptimizationTestUtils.deleteProblemSolution(getTestUserContextAtCpx11(), _altIntraBlockDeckingAddedProblemSolution);
					}
				}
			});
			assertFalse("testDeckIntoStackBlockAltDataProvider(): finally", msg.containsMessage());
		}
	}

	/**
	 * Puts the container at tier 1 of the stack at row 19, column 9, with BASIC40 length, as its
	 * last known position. It then checks the rehandle choice for two row windows and, after
	 * clearing stack status in rows 19 to 20, columns 7 to 9, for a window cut down to those
	 * columns.
	 */
	@Override
	protected void runRehandleTestBasicLength40(Long inAscBlockKey, Serializable inUfvGkey) throws BizViolation {
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				StackBlock ascBlock = StackBlock.hydrate(inAscBlockKey);
				YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19L);
				YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 9L);
				// The position is built for the thread's yard on that stack, with BASIC40 length
				// and tier 1, and is written straight into the visit's last known position field.
				LocPosition thePos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), stack, null,
						EquipBasicLengthEnum.BASIC40, Long.valueOf(1L));
				UnitFacilityVisit rehandleUfv40 = UnitFacilityVisit.hydrate(inUfvGkey);
				rehandleUfv40.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, thePos);
			}
		});
		assertFalse("runRehandleTestBasicLength40(): create container", msg.containsMessage());
		// The cache is rebuilt after the position change is committed, so the rehandle requests
		// below see the container at its new place.
		resetDataProviderForYard();
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					final long theFirstRow = 19;
					final long theLastRow = 20;
					final long theFirstColumn = 1;
					final long theLastColumn = 9;
					//
					// Expect a slot on 040371.1 or 040373.1
					//
					final List<Serializable> ufvKeyList = new ArrayList<Serializable>();
					ufvKeyList.add(inUfvGkey);
					ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(inUfvGkey, ufvKeyList,
							theFirstRow, theLastRow, theFirstColumn, theLastColumn,
							new ArrayList<Serializable>(),
							null, TimeFrame.CURRENT, -1.0, true, null, false);
					String slotName = chosenSlot.getSlotName();
					// Either of the two slot names is accepted, but the score must be exactly 170.
					assertTrue("040371.1".equals(slotName) || "040373.1".equals(slotName));
					assertEquals(170L, chosenSlot.getScore());
					//
					// Widening the row range is expected to give the same result.
					//
					final long theFirstRow1 = 18;
					final long theLastRow1 = 20;
					final long theFirstColumn1 = 1;
					final long theLastColumn1 = 9;
					// The list is cleared and refilled with the same key before the second
					// request, so that request also covers this one container only.
					ufvKeyList.clear();
					ufvKeyList.add(inUfvGkey);
					chosenSlot = getChosenSlotForRehandleDecking(inUfvGkey, ufvKeyList,
							theFirstRow1, theLastRow1, theFirstColumn1, theLastColumn1,
							new ArrayList<Serializable>(),
							null, TimeFrame.CURRENT, -1.0, true, null, false);
					slotName = chosenSlot.getSlotName();
					assertTrue("040371.1".equals(slotName) || "040373.1".equals(slotName));
					assertEquals(170L, chosenSlot.getScore());
					StackBlock ascBlock = StackBlock.hydrate(inAscBlockKey);
					// Stack status is purged for rows 19 to 20, columns 7 to 9, and the cache is
					// rebuilt after this commit before the narrower request runs.
					YardTestUtils.purgeStackStatusForRange(ascBlock, 19L, 20L, 7L, 9L);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("runRehandleTestBasicLength40(): 1", msg.containsMessage());
		resetDataProviderForYard();
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					final long theFirstRow = 19;
					final long theLastRow = 20;
					final long theFirstColumn = 7;
					final long theLastColumn = 9;
					final ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(inUfvGkey,
							Arrays.asList(inUfvGkey),
							theFirstRow, theLastRow, theFirstColumn, theLastColumn,
							new ArrayList<Serializable>(),
							null, TimeFrame.CURRENT, -1.0, true, null, false);
					final String slotName = chosenSlot.getSlotName();
					// With the window cut to columns 7 to 9, the choice must be one of two other
					// slots, still with a score of 170.
					assertTrue("040378.1".equals(slotName) || "040377.1".equals(slotName));
					assertEquals(170L, chosenSlot.getScore());
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("runRehandleTestBasicLength40(): 2", msg.containsMessage());
	}

	/**
	 * Sets TIMRHO to 15 in its own transaction and runs findRehandleDeckingSolution twice: once
	 * for a 20 and a 40 together, then for four 20s. The finally block puts TIMRHO back to 0
	 * whether or not the checks pass. The solution maps each container key to a list of chosen
	 * slots, and only the first slot in each list is checked.
	 */
	@Override
	protected void runRehandleTestBasicMultipleContainers(final StackBlock inAscBlock, final Serializable inUfv20Gkey, final Serializable inUfv40Gkey,
														  final Serializable inUfv20n1Gkey, final Serializable inUfv20n2Gkey,
														  final Serializable inUfv20n3Gkey) throws BizViolation {
		try {
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					Map<String, String> updatedPenaltiesMap;
					//
					// Set TIMRHO for this test
					//
					updatedPenaltiesMap = new HashMap<String, String>();
					updatedPenaltiesMap.put("TIMRHO", "15");
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
				}
			});
			assertFalse("runRehandleTestBasicMultipleContainers(): set penalty", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						final List<Serializable> ufvKeyList = new ArrayList<Serializable>();
						ufvKeyList.add(inUfv20Gkey);
						ufvKeyList.add(inUfv40Gkey);
						final long theFirstRow = 1;
						final long theLastRow = 20;
						final long theFirstColumn = 1;
						final long theLastColumn = 9;
						// Rows 1 to 20 and columns 1 to 9 cover the whole window searched, with no
						// excluded stacks.
						Map<Serializable, List<ChosenSlot>> chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
								theFirstRow, theLastRow, theFirstColumn, theLastColumn,
								new ArrayList<Serializable>(),
								null, TimeFrame.CURRENT, -1.0, true, null, false);
						List<ChosenSlot> slots = chosenSlotMap.get(inUfv20Gkey);
						ChosenSlot chosenSlot = slots.get(0);
						String slotName = chosenSlot.getSlotName();
						assertTrue(slotName.startsWith("04037"));
						// In the mixed request, the 20 must land in a slot starting with 04037 and
						// scoring 140, and the 40 in one starting with 04001 and scoring 80.
						assertEquals(140L, chosenSlot.getScore());
						slots = chosenSlotMap.get(inUfv40Gkey);
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue(slotName.startsWith("04001"));
						assertEquals(80L, chosenSlot.getScore());

						//four 20s are expected to get the same result
						ufvKeyList.clear();
						ufvKeyList.add(inUfv20Gkey);
						ufvKeyList.add(inUfv20n1Gkey);
						ufvKeyList.add(inUfv20n2Gkey);
						ufvKeyList.add(inUfv20n3Gkey);
						chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
								theFirstRow, theLastRow, theFirstColumn, theLastColumn,
								new ArrayList<Serializable>(),
								null, TimeFrame.CURRENT, -1.0, true, null, false);
						// Each of the four keys is looked up separately, and each must match the
						// prefix and score that the single 20 had in the mixed request.
						slots = chosenSlotMap.get(inUfv20Gkey);
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue(slotName.startsWith("04037"));
						assertEquals(140L, chosenSlot.getScore());
						slots = chosenSlotMap.get(inUfv20n1Gkey);
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue(slotName.startsWith("04037"));
						assertEquals(140L, chosenSlot.getScore());
						slots = chosenSlotMap.get(inUfv20n2Gkey);
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue(slotName.startsWith("04037"));
						assertEquals(140L, chosenSlot.getScore());
						slots = chosenSlotMap.get(inUfv20n3Gkey);
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue(slotName.startsWith("04037"));
						assertEquals(140L, chosenSlot.getScore());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("runRehandleTestBasicMultipleContainers()", msg.containsMessage());
		} finally {
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					Map<String, String> updatedPenaltiesMap;
					//
					// Reset TIMRHO
					//
					updatedPenaltiesMap = new HashMap<String, String>();
					updatedPenaltiesMap.put("TIMRHO", "0");
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
				}
			});
			assertFalse("runRehandleTestBasicMultipleContainers(): finally", msg.containsMessage());
		}
	}

	/**
	 * Deletes the intra-block and rehandle problem definitions in one transaction, then loads both
	 * again from the rise strategy files in a second, so the loads run only after the deletions
	 * are committed. Both definitions use the intra-block data and configuration provider files
	 * and the same completion event and solve context classes. The loaded solutions are kept in
	 * inherited fields.
	 */
	private void switchToRiseSolveStrategy() throws Exception {
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				OptimizationTestUtils.deleteProblemDefinition(getTestUserContextAtYrd1111(), HibernateApi.getInstance(), INTRABLOCKDECKER_PROBLEM_TYPE);
				OptimizationTestUtils.deleteProblemDefinition(getTestUserContextAtYrd1111(), HibernateApi.getInstance(), REHANDLEDECKER_PROBLEM_TYPE);
			}
		});
		assertFalse("switchToRiseSolveStrategy 1", msg.containsMessage());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				try {
					_intraBlockDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
							new File(INTRABLOCKDECKER_RISE_STRATEGY_FILE),
							new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
							new File(INTRABLOCKDECKER_CONFIG_PROVIDER_FILE),
							INTRABLOCKDECKER_PROBLEM_TYPE, SlotChoiceCompletionEvent.class.getName(), IntraBlockDeckerSolveContext.class.getName());
					_rehandleDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
							new File(REHANDLEDECKER_RISE_STRATEGY_FILE),
							new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
							new File(INTRABLOCKDECKER_CONFIG_PROVIDER_FILE),
							REHANDLEDECKER_PROBLEM_TYPE, SlotChoiceCompletionEvent.class.getName(), IntraBlockDeckerSolveContext.class.getName());
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("switchToRiseSolveStrategy", msg.containsMessage());
	}

	@Override
	void resetDataProviderForYard() {
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
	}

	private final long _theFirstRow = 18;
	private final long _theLastRow = 20;
	private final long _theFirstColumn = 1;
	private final long _theLastColumn = 9;
	/**
	 * Groovy extension files loaded as problem definitions. The paths are relative, so
	 * java.io.File resolves them against the working directory of the test run.
	 */
	private static final String INTRABLOCKDECKER_RISE_STRATEGY_FILE = "extension/system/IntraBlockDeckerSolveStrategy.groovy";
	private static final String REHANDLEDECKER_RISE_STRATEGY_FILE = "extension/system/RehandleDeckerSolveStrategy.groovy";
	private static final String INTRABLOCKDECKER_DATA_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultDataProvider.groovy";
	private static final String INTRABLOCKDECKER_CONFIG_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultConfigurationProvider.groovy";
	/**
	 * Problem type keys under which the definitions are deleted and loaded again.
	 */
	private static final String INTRABLOCKDECKER_PROBLEM_TYPE = "INTRA_BLOCK_DECKER";
	private static final String REHANDLEDECKER_PROBLEM_TYPE = "REHANDLE_DECKER";
	/**
	 * Strategy file that only testSerializingDeckingProblemData loads, in place of the rise
	 * strategy.
	 */
	private static final String INTRABLOCKDECKER_ALT_STRATEGY_FILE = "extension/test/DeckerFakeSolveStrategyToSerilizeProblemData.groovy";
	/**
	 * Containers created by testSerializingDeckingProblemData; set in one callback and read by
	 * later callbacks and the finally block.
	 */
	private List<Long> _ufvKeyList;
	/**
	 * Holds the solution loaded from the alternative strategy so the finally block can delete it;
	 * it stays null if loading did not happen.
	 */
	private ProblemSolution _altIntraBlockDeckingAddedProblemSolution;
	/**
	 * Package-visible and rewritten by several callbacks; later steps of the same test use
	 * whichever value was written last.
	 */
	Long _ascBlockKey;
	/**
	 * Records the messages of BizViolation and IOException exceptions caught inside callbacks.
	 */
	private static final Logger LOGGER = Logger.getLogger(IntraBlockDeckingSaTestSuite.class);
}
