/*
 * Exercises transfer-zone decking when ASH carriers work between a TZ block and its paired ASC
 * block. Most tests follow one path: find or create the block pair, purge the TZ block's stack
 * status, place ASH CHEs at a TZ position, create load or discharge work instructions, then send a
 * CheAssignment through a TestControlDispatcher bound to the problem definition loaded in setUp,
 * and assert the slot written on each work instruction. Every step runs between
 * startHibernateAtYard1111 and endHibernate, so a later step reads what an earlier one committed.
 * Only primary keys cross a session boundary, and entities are re-hydrated. The vessel visit, QC
 * CHE, Hibernate API and control manager come from the base class, while _ashTasks and _ascTasks
 * advance jobs after dispatch.
 */
package com.talbero.control.business.model.decking;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DeckingDetailsFieldsEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinNameTable;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ITZDeckerModifiedPenaltiesProvider;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 *  The intent of the test cases present in this class is to make sure that TZ Decking SA tests are covered
 *  in automated tests.
 * <p>
 * Purpose of this class is to test algorithms for decking containers.
 * <p>
 * Decking tests for a TZ block paired with an ASC block. Each phase runs in its own session
 * between startHibernateAtYard1111 and endHibernate. Only primary keys are carried from one phase
 * to the next, and WIs are re-hydrated before dispatch.
 * <p>
 * Decking tests for a TZ block worked by ASH machines and paired with an ASC block. Each test
 * varies how many lanes are usable and the order of load (L) and discharge (D) work instructions.
 * The method name's suffix spells out that order, and the test checks the slot picked for every
 * move.
 * <p>
 * Unit test cases for Ash TZ decking service.
 * <p>
 * ASH tier-zone decking tests: each test sets up a stack block and ASH cranes, prepares load and
 * discharge work instructions, and checks the resulting decking positions.
 * <p>
 * Decking tests for a TZ block paired with an ASC block, where ASH machines carry units between
 * them and decking is driven through a test dispatcher.
 * <p>
 * Exercises transfer-zone decking for loads handed from an ASH to the ASC block, checking which TZ
 * slot each load or twin pair is given.
 * <p>
 * Transfer-zone decking tests for ASH carriers. Each test builds its own pair of an ASC block and
 * a TZ block and runs every setup and dispatch step in its own Hibernate session.
 * <p>
 * Places ash trucks at a stack location, loads work instructions for them,
 * dispatches each truck to its unit, and checks the stack slot each unit is picked up from.
 * <p>
 * Tests of transfer-zone slot choice for ASH machines: every job is dispatched through a
 * TestControlDispatcher and the chosen slot is checked on the work instruction.
 * <p>
 * class testing cases in TzDecking
 * <p>
 * Decking tests for ASH carriers in transfer zones. Each case checks the exact slot the decker
 * writes as a work instruction's from-position.
 * <p>
 * Transfer-zone decking tests for twin discharges carried by an ASH. Each step runs in its own
 * Hibernate session so that later steps see what earlier ones wrote. TZ blocks W1 and W2 are
 * paired with ASC blocks 01CMP and 02CMP.
 * <p>
 * Transfer-zone decking tests with ASH carriers. Each test works in stages, and each stage is
 * committed with endHibernate() before the next one starts, so later stages read committed state.
 * <p>
 * Decking tests for ASH transfer zones next to ASC blocks, run against YARD_MODEL_CODE with
 * one-time block setup.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {
	
	// JUnit 3 style constructor: the name passed in selects which test method this instance runs,
	// and it goes unchanged to BaseTzDeckingTestCase.
	public AshTzDeckingSaTestSuite(String inTestName) {
		super(inTestName);
	}

	// Builds the suite by reflection. TestSuite makes one instance of this class per public
	// no-argument method whose name starts with test, so each test gets fresh instance fields.
	// Static fields such as _setupInvokedForAshTest stay shared across those instances.
	public static Test suite() {
		return new TestSuite(AshTzDeckingSaTestSuite.class);
	}

	// Holds the temporal-model setting as read in setUp, before the test body runs, so tearDown
	// can write the same value back when the test ends.
	private boolean _isTzDeckingTemporalModelOn;

	// Runs before each test. The base setup runs first, then one yard session clears moves,
	// decking history, ASH CHEs and the two fixed blocker containers and commits that. After the
	// commit, a complex-scoped session registers the decker problem definition and a yard-scoped
	// session clears the live positionable cache.
	@BeforeTest
    @Override
	protected void setUp() throws Exception {
		super.setUp();
		// Raises this class's log4j logger to DEBUG, so the LOGGER.debug lines in
		// testPowAndSequenceBlockedPenalty are written out; LOGGER is obtained for the same class
		// name.
		Logger.getLogger(AshTzDeckingSaTestSuite.class.getName()).setLevel(Level.DEBUG);
		startHibernateAtYard1111();
		// Starts each test without work instructions or decking history from earlier runs, since
		// the expected slots in every test assume an empty transfer zone.
		purgeMovesAndHistory();
        // ASH CHEs are set up by name in each test through initAhtChe, so existing ASH-kind CHEs
        // are removed first and none carry over from an earlier run.
        ControlTestUtils.purgeChes(CheKindEnum.ASH);
        // TEST_ATTP01 and TEST_ATTP02 are fixed blocker containers that some tests place directly
        // in TZ slots. Tests such as testStackMixPenaltyForDischarges and
        // testUrgencyBlockedPenalty leave TEST_ATTP01 in place, so it is removed here before the
        // next test decks anything.
        InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
        InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP02");
		// Read with the yard 1111 test user context while the purge session is still open, and
		// kept for tearDown.
		_isTzDeckingTemporalModelOn = ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL.isOn(getTestUserContextAtYrd1111());
		// Commits the purge before the next sessions open, so the problem-definition load and the
		// test itself see the cleared state.
		endHibernate();
		// Runs in a session scoped to complex 11. It checks that the default data-provider
		// extension exists at global scope, then registers a problem definition under
		// TEST1_TZ_DECKER, the name almost every TestControlDispatcher in this class is built
		// with. throwIfError rethrows a failure from the lambda, so setUp fails instead of going
		// on.
		sessionForCpx11().invokeRunnable(() -> {
			ExtensionTestUtils.findAndValidateExtension("TransferZoneDeckerDefaultDataProvider", ScopeCoordinates.GLOBAL_SCOPE);
			// The three groovy files supply the solve strategy, a test data provider for
			// non-urgent jobs and the configuration provider. The last two arguments name the
			// completion event class and the solve context class used by this problem definition.
			AutomationTestUtils.loadProblemDefinitionInActiveSession(new File("extension/system/TransferZoneDeckerDefaultSolveStrategy.groovy"),
					new File("testdata/DeckingTest/TZDeckerTestDataProviderNonUrgentJobs.groovy"),
					new File("extension/system/TransferZoneDeckerDefaultConfigurationProvider.groovy"), "TEST1_TZ_DECKER", SlotChoiceCompletionEvent.class.getName(), TransferZoneDeckerSolveContext.class.getName());
		}).throwIfError();
		// Clears the live positionable cache for the thread's yard key in a yard-scoped session,
		// so positions cached during an earlier test are not reused.
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long)ContextHelper.getThreadYardKey())).throwIfError();

	}

	// Runs after each test: the base teardown first, then a yard session that restores two decker
	// settings. The ascending lane order flag is forced back to true, because
	// testLaneAscendingPreferenceSettingFalse turns it off. The temporal-model flag goes back to
	// the value saved in setUp.
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		// Unhook test specific setting, etc.
		startHibernateAtYard1111();
		setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, true);
		setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, _isTzDeckingTemporalModelOn);
		endHibernate();
	}

	/*
	 * Dispatches ASH vehicles to 20' load jobs one at a time and checks the TZ slot picked for each;
	 * the last job is expected to find no decking solution.
	 */
	public void testLoadsLength20() throws Exception {
		// Nine container ids, one per load. Each load is dispatched with its own CheAssignment
		// against TZ block W1, and the last one is expected to find no slot.
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		String equipmentId3 = "TEST0103";
		String equipmentId4 = "TEST0104";
		String equipmentId5 = "TEST0105";
		String equipmentId6 = "TEST0106";
		String equipmentId7 = "TEST0107";
		String equipmentId8 = "TEST0108";
		String equipmentId9 = "TEST0109";

		// First session: find or create ASC block 01CMP and TZ block W1 with the ASH TZ field
		// changes. The commit lets the next session purge statuses on a stored block.
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
		endHibernate();
		startHibernateAtYard1111();
		// Removes any stack status left on W1 and allows WS move kinds on the TZ block. Almost
		// every test takes these two steps before decking, so a blocked or height-limited stack
		// from another test cannot shift the expected slots.
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();
		startHibernateAtYard1111();
		// Checks the block shape the expected slots rely on: the ASC block has max tier 6, and the
		// TZ block has max tier 2 and max z-index 2. The z-index value is the ABN_Z_INDEX_MAX set
		// in getBlockFieldChangesForAshTz, and the TZ slots asserted below only ever end in .1 or
		// .2.
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());
		// Looks up the stack at the block's minimum row and minimum column and confirms it has no
		// status characters, which shows the purge was committed before any decking.
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());
		// Start position for the carriers: a 20-foot yard position in the TZ block itself. Every
		// ASH in this test gets this same last-known position, so all dispatches start from the
		// same point.
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20,  Long.valueOf(1L));
		endHibernate();

		startHibernateAtYard1111();
		// Sets up an ASH-kind CHE named ASH01 and records its last-known position. Only its
		// primary key is carried to the dispatch session; the Che object stays with this one.
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		// Creates a vessel load decked through W1. The arguments are the vessel visit, vessel slot
		// 01.01.82, the QC CHE, yard slot suffix 0011.1, the container id, no pregame number,
		// block prefix 01 and a false final flag.
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
				equipmentId1, null, "01", Boolean.valueOf(false));
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		// Every load in this test gets sequence 1, so sequence does not separate the loads from
		// one another.
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();

		// Single-unit assignment: the unit's yard visit key, the load's to-position and the
		// asynchronous transfer type.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		// Wraps the one unit assignment for the ASH with purpose ITV_RECEIVE. Every CheAssignment
		// in this class uses that purpose, for loads and discharges alike.
		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);

		// One dispatcher built with problem type TEST1_TZ_DECKER, the definition registered in
		// setUp. It is created in this session and reused for all nine dispatches in later
		// sessions.
		IControlDispatcher controlDispatcher = new BaseTzDeckingTestCase.TestControlDispatcher("TEST1_TZ_DECKER");
		// Re-hydrates the load in the current session before dispatch, so the assertion reads this
		// session's copy of the work instruction after the dispatch writes its from-position.
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(cheAssignment);
		// For a load, the chosen TZ slot is its from-position. Expected order in this test:
		// W1A003.1, W1A003.2, W1B003.1, W1B003.2, W1A001.1, W1A001.2, W1B001.1, W1B001.2. Each
		// stack is filled to tier 2 before the next one, and column 003 before column 001.
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		// Second carrier and load 0011.2. The first load's slot W1A003.1 was committed before this
		// dispatch, and this one is expected one tier above it.
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();
		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.2",
				equipmentId2, null, "01", Boolean.valueOf(false));
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();		
		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(cheAssignment);
		// Tier 2 of the stack the first load opened.
		assertEquals("W1A003.2", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh);
		Serializable ash3Key = theAsh3.getPrimaryKey();
		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.3",
				equipmentId3, null, "01", Boolean.valueOf(false));
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();		
		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(cheAssignment);
		// Both tiers of W1A003 are taken, and the next expected slot is tier 1 in lane B of the
		// same column.
		assertEquals("W1B003.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh4 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
		theAsh4.setCheLastKnownLocPos(locForAsh);
		Serializable ash4Key = theAsh4.getPrimaryKey();
		WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.4",
				equipmentId4, null, "01", Boolean.valueOf(false));
		Serializable loadWi4Key = loadWi4.getPrimaryKey();
		Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
		loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash4Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		controlDispatcher.dispatch(cheAssignment);
		// Column 003 is now full in both lanes.
		assertEquals("W1B003.2", loadWi4.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh5 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh);;
		Serializable ash5Key = theAsh5.getPrimaryKey();
		WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.1",
				equipmentId5, null, "01", Boolean.valueOf(false));
		Serializable loadWi5Key = loadWi5.getPrimaryKey();
		Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();
		loadWi5.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash5Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi5 = WorkInstruction.hydrate(loadWi5Key);
		controlDispatcher.dispatch(cheAssignment);
		// With column 003 full, the next load goes to column 001, starting again in lane A at tier
		// 1.
		assertEquals("W1A001.1", loadWi5.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh6 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
		theAsh6.setCheLastKnownLocPos(locForAsh);;
		Serializable ash6Key = theAsh6.getPrimaryKey();
		WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.2",
				equipmentId6, null, "01", Boolean.valueOf(false));
		Serializable loadWi6Key = loadWi6.getPrimaryKey();
		Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();
		loadWi6.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash6Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi6 = WorkInstruction.hydrate(loadWi6Key);
		controlDispatcher.dispatch(cheAssignment);
		// Tier 2 of W1A001.
		assertEquals("W1A001.2", loadWi6.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh7 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh);
		Serializable ash7Key = theAsh7.getPrimaryKey();
		WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.3",
				equipmentId7, null, "01", Boolean.valueOf(false));
		Serializable loadWi7Key = loadWi7.getPrimaryKey();
		Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();
		loadWi7.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash7Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi7 = WorkInstruction.hydrate(loadWi7Key);
		controlDispatcher.dispatch(cheAssignment);
		// Lane B of column 001 is opened next.
		assertEquals("W1B001.1", loadWi7.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh8 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
		theAsh8.setCheLastKnownLocPos(locForAsh);
		Serializable ash8Key = theAsh6.getPrimaryKey();
		WorkInstruction loadWi8= DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.4",
				equipmentId8, null, "01", Boolean.valueOf(false));
		Serializable loadWi8Key = loadWi8.getPrimaryKey();
		Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();
		loadWi8.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		// Adds a height-limit stack status on the TZ block before the eighth load is decked, with
		// range arguments 2, 2, 2, 2 and a final argument of 1. The eighth load is still expected
		// at W1B001.2.
		YardTestUtils.findOrCreateHeightLimitStackStatusForRange(blTzPair._tzBlock, 2L, 2L, 2L, 2L, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash8Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi8 = WorkInstruction.hydrate(loadWi8Key);
		boolean caughtBizViol = false;
		// This dispatch is not inside a try block, so a BizViolation here fails the test; the
		// eighth load must still find a slot.
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1B001.2", loadWi8.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh9 = ControlTestUtils.initAhtChe("ASH09", CheKindEnum.ASH);
		theAsh9.setCheLastKnownLocPos(locForAsh);
		Serializable ash9Key = theAsh6.getPrimaryKey();
		// Ninth load, created after both tiers in lanes A and B of columns 003 and 001 have been
		// assigned.
		WorkInstruction loadWi9= DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0013.1",
				equipmentId9, null, "01", Boolean.valueOf(false));
		Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();
		loadWi9.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash9Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		// Expects dispatch to throw a BizViolation with message key TZWI_NO_SOLUTIONS_FOUND. If
		// dispatch returns normally the flag stays false and assertTrue fails; a different key
		// fails the assertEquals inside the catch.
		caughtBizViol = false;
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		assertTrue(caughtBizViol);
		endHibernate();
	}


	/**
	 * Invokes and verifies the decker.
	 *
	 * @throws Exception if exception occurs
	 */
	public void testLoadsMixedLength() throws Exception {
		// Ten loads on W2. Some containers are re-typed to 4200 before decking. The asserts show
		// those units in column 002, while the others take columns 007 and 005, and the tenth unit
		// finds no slot.
		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0202";
		String equipmentId3 = "TEST0203";
		String equipmentId4 = "TEST0204";
		String equipmentId5 = "TEST0205";
		String equipmentId6 = "TEST0206";
		String equipmentId7 = "TEST0207";
		String equipmentId8 = "TEST0208";
		String equipmentId9 = "TEST0209";
		String equipmentId10 = "TEST0210";

		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		// Uses the 02CMP and W2 pair. Only lanes A and B of W2 appear in this test's expected
		// slots.
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		// Start position for every ASH here, built in the same session as the purge.
		LocPosition locForAsh = LocPosition.createYardPosition(
				ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1l);
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0011.1", equipmentId1, null, //no pregame number
				"02", false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();
		startHibernateAtYard1111();

		// Arrays.asList with one element gives the single-unit list; testLoadsLength20 wraps an
		// explicit array, with the same result.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new BaseTzDeckingTestCase.TestControlDispatcher("TEST1_TZ_DECKER");
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(cheAssignment);
		// On W2 the first 20-foot load is expected in column 007 of lane A, tier 1.
		assertEquals("W2A007.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();

		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0011.2", equipmentId2, null, //no pregame number
				"02", false);
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(cheAssignment);
		// The second load opens lane B of the same column instead of going on W2A007.1.
		assertEquals("W2B007.1", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh);
		Serializable ash3Key = theAsh3.getPrimaryKey();

		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0011.3", equipmentId3, null, //no pregame number
				"02", false);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		// Re-types this container to 4200 inside the session that created its load, before the
		// commit, so the dispatch in the next session sees the new type. This file's own comments
		// call 4200 units 40-footers, and this load is expected in column 002.
		Container.findOrCreateContainer(equipmentId3, "4200", DataSourceEnum.TESTING);
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W2A002.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh4 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
		theAsh4.setCheLastKnownLocPos(locForAsh);
		Serializable ash4Key = theAsh4.getPrimaryKey();

		WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0011.4", equipmentId4, null, //no pregame number
				"02", false);
		Serializable loadWi4Key = loadWi4.getPrimaryKey();
		Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
		loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		controlDispatcher.dispatch(cheAssignment);
		// The fourth load, a plain unit, goes on top of the first at W2A007.2.
		assertEquals("W2A007.2", loadWi4.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh5 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh);
		Serializable ash5Key = theAsh5.getPrimaryKey();

		WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0012.1", equipmentId5, null, //no pregame number
				"02", false);
		Serializable loadWi5Key = loadWi5.getPrimaryKey();
		Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();
		loadWi5.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash5Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi5 = WorkInstruction.hydrate(loadWi5Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W2B007.2", loadWi5.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh6 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
		theAsh6.setCheLastKnownLocPos(locForAsh);
		Serializable ash6Key = theAsh6.getPrimaryKey();

		WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0012.2", equipmentId6, null, //no pregame number
				"02", false);
		Serializable loadWi6Key = loadWi6.getPrimaryKey();
		Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();

		// Sixth container re-typed to 4200; it is expected on top of the first 4200 unit at
		// W2A002.2.
		Container.findOrCreateContainer(equipmentId6, "4200", DataSourceEnum.TESTING);
		loadWi6.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash6Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi6 = WorkInstruction.hydrate(loadWi6Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W2A002.2", loadWi6.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh7 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh);
		Serializable ash7Key = theAsh7.getPrimaryKey();

		WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0012.3", equipmentId7, null, //no pregame number
				"02", false);
		Serializable loadWi7Key = loadWi7.getPrimaryKey();
		Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();

		// Seventh container, also 4200, opens lane B of column 002.
		Container.findOrCreateContainer(equipmentId7, "4200", DataSourceEnum.TESTING);
		loadWi7.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash7Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi7 = WorkInstruction.hydrate(loadWi7Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W2B002.1", loadWi7.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh8 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
		theAsh8.setCheLastKnownLocPos(locForAsh);
		Serializable ash8Key = theAsh6.getPrimaryKey();

		WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0012.4", equipmentId8, null, //no pregame number
				"02", false);
		Serializable loadWi8Key = loadWi8.getPrimaryKey();
		Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();
		loadWi8.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash8Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi8 = WorkInstruction.hydrate(loadWi8Key);
		controlDispatcher.dispatch(cheAssignment);
		// The eighth load is not re-typed and starts a new stack at W2A005.1.
		assertEquals("W2A005.1", loadWi8.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh9 = ControlTestUtils.initAhtChe("ASH9", CheKindEnum.ASH);
		theAsh9.setCheLastKnownLocPos(locForAsh);
		Serializable ash9Key = theAsh6.getPrimaryKey();

		WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0013.1", equipmentId9, null, //no pregame number
				"02", false);
		Serializable loadWi9Key = loadWi9.getPrimaryKey();
		Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();

		// Ninth container is re-typed to 4200 and is expected at W2B002.2. After it, both tiers of
		// lanes A and B in column 002 are assigned.
		Container.findOrCreateContainer(equipmentId9, "4200", DataSourceEnum.TESTING);
		loadWi9.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash9Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi9 = WorkInstruction.hydrate(loadWi9Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W2B002.2", loadWi9.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh10 = ControlTestUtils.initAhtChe("ASH10", CheKindEnum.ASH);
		theAsh10.setCheLastKnownLocPos(locForAsh);
		Serializable ash10Key = theAsh6.getPrimaryKey();

		WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0013.1", equipmentId10, null, //no pregame number
				"02", false);
		Serializable uyv10Key = loadWi10.getWiUyv().getPrimaryKey();

		// The tenth unit is also re-typed to 4200. With the four column-002 slots assigned, its
		// dispatch is expected to fail with TZWI_NO_SOLUTIONS_FOUND, even though W2A005.2 has not
		// been assigned.
		Container.findOrCreateContainer(equipmentId10, "4200", DataSourceEnum.TESTING);
		loadWi10.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv10Key, loadWi10.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash10Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		boolean caughtBizViol = false;
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		assertTrue(caughtBizViol);
		endHibernate();
	}

    // Alternates loads and discharges on W1, checking that a later load can share a stack with a
    // discharge. Expected: load W1A003.1, discharge W1A001.1, load W1A001.2 on top of that
    // discharge, discharge W1B001.1.
    public void testLoadsDischarges() throws Exception {
        String equipmentId1 = "TEST0101";
        String equipmentId2 = "TEST0102";
        String equipmentId3 = "TEST0103";
        String equipmentId4 = "TEST0104";

        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());

        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        // Position shared by every ASH in this test.
        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        endHibernate();

        startHibernateAtYard1111();

        // ASH#1
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);

        theAsh1.setCheLastKnownLocPos(locForAsh);

        Serializable ash1Key = theAsh1.getPrimaryKey();

        // Create a load
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "01", false);
        Serializable loadWi1Key = loadWi1.getPrimaryKey();
        Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();

        loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);

        endHibernate();

        startHibernateAtYard1111();
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the load was routed to the appropriate tz block slot
        assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
        // Reads the load's work-queue order while its session is open. The primitive double
        // outlives endHibernate and is used to place the discharge's queue right after this one.
        double wqLoadOrder = loadWi1.getWiWorkQueue().getWqOrder();

        endHibernate();

        startHibernateAtYard1111();

        // ASH#2
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        Serializable ash2Key = theAsh2.getPrimaryKey();

        // Create a discharge
        WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", equipmentId2, null, "01", false);
        // The discharge helper takes the QC key before the vessel slot, while the load helper
        // takes the vessel slot first.
        Serializable dischWi2Key = dischWi2.getPrimaryKey();
        Serializable uyv2Key = dischWi2.getWiUyv().getPrimaryKey();

        // Discharges are moved to CARRY_READY and saved before they are decked. Every discharge in
        // this class is staged this way, including those made by getPreparedDischargeWIForDecking.
        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi2);
        // Sets the discharge's work-queue order to the load's order plus one. For example, a load
        // order of 3.0 gives 4.0, so the load's queue comes first.
        dischWi2.getWiWorkQueue().setFieldValue(MovesField.WQ_ORDER, wqLoadOrder + 1);

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv2Key, dischWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        // Re-hydrated so the to-position written by the dispatch is read from this session's
        // object.
        dischWi2 = WorkInstruction.hydrate(dischWi2Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the discharge was routed to the appropriate TZ block slot
        assertEquals("W1A001.1", dischWi2.getWiToPosition().getPosSlot());
        // Mark this WI as imminent and definite
        dischWi2.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        dischWi2.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        // Saves the imminent and definite flags set above. The discharge is committed in that
        // state before the next load is decked onto its stack.
        _hibernateApi.update(dischWi2);

        endHibernate();

        startHibernateAtYard1111();

        // ASH#3
        Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
        theAsh3.setCheLastKnownLocPos(locForAsh);
        Serializable ash3Key = theAsh3.getPrimaryKey();

        // Create a load
        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId3, null, "01", false);
        Serializable loadWi3Key = loadWi3.getPrimaryKey();
        Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();

        loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi3 = WorkInstruction.hydrate(loadWi3Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the load was routed to appropriate TZ block position
        assertEquals("W1A001.2", loadWi3.getWiFromPosition().getPosSlot());

        endHibernate();

        startHibernateAtYard1111();

        // ASH#4
        Che theAsh4 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
        theAsh4.setCheLastKnownLocPos(locForAsh);
        Serializable ash4Key = theAsh4.getPrimaryKey();

        // Create a discharge
        WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0012.2", equipmentId4, null, "01", false);
        Serializable dischWi4Key = dischWi4.getPrimaryKey();
        Serializable uyv4Key = dischWi4.getWiUyv().getPrimaryKey();

        // The second discharge, vessel slot 01.01.82 and yard suffix 0012.2, is staged the same
        // way, but its queue order is left as created.
        dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi4);

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv4Key, dischWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        dischWi4 = WorkInstruction.hydrate(dischWi4Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the discharge was routed to the appropriate TZ block
        assertEquals("W1B001.1", dischWi4.getWiToPosition().getPosSlot());

        endHibernate();
    }

    // Checks decking with the first TZ stack temp-blocked and then unblocked. Expected: first
    // discharge W1A003.1, second discharge W1A003.2, and after the block is removed, the load also
    // at W1A003.2.
    public void testLoadsDischargesBlockCase1() throws Exception {
        String equipmentId1 = "TEST0101";
        String equipmentId2 = "TEST0102";
        String equipmentId3 = "TEST0103";

        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());

        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        //set a temp-blocked status for the first slot in the TZ block
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(), StackStatusUtils.getStatusCharsForTempBlocked("", true));

        endHibernate();

        startHibernateAtYard1111();

        // ASH#1
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        // The carrier used for the first discharge is named ASH02. This test sets up carriers
        // named ASH02, ASH04 and ASH01, in that order.
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();

       // Create a discharge
        WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", equipmentId1, null, "01", false);
        Serializable dischWi1Key = dischWi1.getPrimaryKey();
        Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi1);

        endHibernate();

        startHibernateAtYard1111();

        // The dispatcher is created after the commit, in the session that performs the first
        // dispatch, and is reused for the other two.
        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");

        // Dispatch the decker request
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        dischWi1 = WorkInstruction.hydrate(dischWi1Key);
        // The stack at the minimum row and column is temp-blocked, and the discharge is expected
        // at W1A003.1.
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the discharge was routed to the appropriate TZ block slot
        assertEquals("W1A003.1", dischWi1.getWiToPosition().getPosSlot());
        // Mark this WI as imminent and definite
        dischWi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        dischWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        _hibernateApi.update(dischWi1);

        endHibernate();

        startHibernateAtYard1111();

        // ASH#2
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        Serializable ash2Key = theAsh2.getPrimaryKey();

        // Create a discharge
        WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0012.2", equipmentId2, null, "01", false);
        Serializable dischWi2Key = dischWi2.getPrimaryKey();
        Serializable uyv2Key = dischWi2.getWiUyv().getPrimaryKey();

        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi2);

        // Sequence 1 goes to the new discharge and 2 to the earlier one, so the newer discharge
        // ranks first by sequence.
        dischWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
        dischWi1.setFieldValue(MovesField.WI_SEQUENCE, 2L);
        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv2Key, dischWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        dischWi2 = WorkInstruction.hydrate(dischWi2Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the discharge was routed to the appropriate TZ block
        assertEquals("W1A003.2", dischWi2.getWiToPosition().getPosSlot());

        //reset the status
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        // Commits the purge above, so the following load is decked with no blocked stack in W1.
        endHibernate();

        startHibernateAtYard1111();

        // ASH#3
        Che theAsh3 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh3.setCheLastKnownLocPos(locForAsh);
        Serializable ash3Key = theAsh3.getPrimaryKey();

        // Create a load
        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId3, null, "01", false);
        Serializable loadWi3Key = loadWi3.getPrimaryKey();
        Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();

        loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi3 = WorkInstruction.hydrate(loadWi3Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the load was routed to appropriate TZ block position
        assertEquals("W1A003.2", loadWi3.getWiFromPosition().getPosSlot());

        endHibernate();
    }

    // Discharges on W2 with every row except the first temp-blocked, varying each unit's stacking
    // factor. Expected: W2A001.1, W2A003.1, W2A001.2; then, after a STKFACT1 blocker is placed at
    // W2A007.1, W2A003.2.
    public void testStackMixPenaltyForDischarges() throws BizViolation {
        // Nine ids are declared. The discharges use the first three, and the fourth discharge
        // passes TEST0205 as a literal.
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0202";
        String equipmentId3 = "TEST0203";

        String equipmentId4 = "TEST0204";
        String equipmentId5 = "TEST0205";
        String equipmentId6 = "TEST0206";

        String equipmentId7 = "TEST0207";
        String equipmentId8 = "TEST0208";
        String equipmentId9 = "TEST0209";

        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());

        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        endHibernate();

        startHibernateAtYard1111();
        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
        assertNull(stack.getStackStatusChars());

        //setup block status: block every row but the first
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("", true));

        // The ASH position is built in the session that set the block status, and both are
        // committed together below.
        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        //create 2 ashes
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);

        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);

        endHibernate();

        //create discharge 1
        Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);

        // getPreparedDischargeWIForDecking already committed stacking factor STKFCT20. This
        // session overwrites it with STKFCT1 for the first discharge only.
        startHibernateAtYard1111();

        WorkInstruction dischWi = WorkInstruction.hydrate(wiGkey);
        dischWi.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT1");

        endHibernate();

        // verifyDeckingResult opens its own session, dispatches with ASH02 (the helper's carrier
        // for non-load moves) and checks the to-position.
        verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");

        //create discharge 2
        Long wiGkey2 = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "02", 2L);
        // The second discharge keeps STKFCT20, unlike the first unit's STKFCT1, and is expected in
        // a new stack at W2A003.1.
        verifyDeckingResult(wiGkey2, locForAsh, "W2A003.1");

        //create discharge 3
        Long wiGkey3 = getPreparedDischargeWIForDecking(equipmentId3, "2200", "01.05.82", "0013.1", "02", 3L);
        // The third discharge, also STKFCT20, is expected at W2A001.2, on the STKFCT1 unit, rather
        // than on the STKFCT20 unit in W2A003.
        verifyDeckingResult(wiGkey3, locForAsh, "W2A001.2");

        //create an extra container in slot W2A007.1 with STKFACT1 stacking factor and SCTFACTOR1 stacking
        // restriction
        startHibernateAtYard1111();
        // Places container TEST_ATTP01 directly in slot W2A007.1 with stacking factor STKFACT1 and
        // the SCTFACTOR1 argument, tied to the vessel visit and the complex's generic truck visit.
        // This test does not remove it; setUp purges it before the next test.
        DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W2A007.1", "2200", "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));

        endHibernate();

        // The fourth discharge reuses sequence 1 and the first discharge's vessel slot; it is
        // expected on top of W2A003.1.
        Long wiGkey5 = getPreparedDischargeWIForDecking("TEST0205", "2200", "01.01.82", "0011.1", "02", 1L);

        verifyDeckingResult(wiGkey5, locForAsh, "W2A003.2");

    }


  // Five alternating moves, load first, with only the first row of W2 usable, so every expected
  // slot is in lane A. Expected: L W2A007.1, D W2A005.1, L W2A005.2, D W2A001.1, L W2A001.2. Each
  // load after the first goes on top of the discharge just before it.
  public void testLoadDischargePenalty4Stack1LaneCaseLDLDL() throws BizViolation {
    String equipmentId1 = "TEST0201";
    String equipmentId2 = "TEST0202";
    String equipmentId3 = "TEST0203";
    String equipmentId4 = "TEST0204";
    String equipmentId5 = "TEST0205";
    String equipmentId6 = "TEST0206";
    String equipmentId7 = "TEST0207";
    String equipmentId8 = "TEST0208";
    String equipmentId9 = "TEST0209";
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    // Block-shape checks: they confirm the two-tier TZ that the .1 and .2 slots below assume.
    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    assertNull(stack.getStackStatusChars());

    //Block all lanes except the first one
    YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("", true));

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
    // Sequences 1 to 5 follow the order in which the moves are created, unlike testLoadsLength20,
    // where every load has sequence 1.
    verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

    // The discharge after the first load is expected in column 005, between the load's column 007
    // and the lower columns.
    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.02.82", "0021.1", "02", 2L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.03.82", "0012.1", "02", 3L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.2");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.04.82", "0022.1", "02", 4L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.05.82", "0013.1", "02", 5L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A001.2");
  }

  // Same five moves as the one-lane case, but no rows are blocked, so lane B is usable. Expected:
  // L W2A007.1, D W2B001.1, L W2B001.2, D W2B003.1, L W2A005.1. The first discharge opens lane B
  // instead of column 005 of lane A.
  public void testLoadDischargePenalty4Stack2LaneCaseLDLDL() throws BizViolation {
    String equipmentId1 = "TEST0201";
    String equipmentId2 = "TEST0202";
    String equipmentId3 = "TEST0203";
    String equipmentId4 = "TEST0204";
    String equipmentId5 = "TEST0205";
    String equipmentId6 = "TEST0206";
    String equipmentId7 = "TEST0207";
    String equipmentId8 = "TEST0208";
    String equipmentId9 = "TEST0209";
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    assertNull(stack.getStackStatusChars());

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.02.82", "0021.1", "02", 2L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B001.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.03.82", "0012.1", "02", 3L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B001.2");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.04.82", "0022.1", "02", 4L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B003.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.05.82", "0013.1", "02", 5L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");
  }

  // Same sequence on W3, paired with 03CMP. Expected: L W3A007.1, D W3B001.1, L W3C007.1, D
  // W3D001.1, L W3B001.2. Only the last load shares a stack, landing on the first discharge in
  // lane B.
  public void testLoadDischargePenalty4Stack4LaneCaseLDLDL() throws BizViolation {
    String equipmentId1 = "TEST0301";
    String equipmentId2 = "TEST0302";
    String equipmentId3 = "TEST0303";
    String equipmentId4 = "TEST0304";
    String equipmentId5 = "TEST0305";
    String equipmentId6 = "TEST0306";
    String equipmentId7 = "TEST0307";
    String equipmentId8 = "TEST0308";
    String equipmentId9 = "TEST0309";
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    // Uses the 03CMP/W3 pair, so the block prefix passed to the helpers below is 03.
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    assertNull(stack.getStackStatusChars());

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "03", 1L);
    verifyDeckingResult(wiGkey, locForAsh, "W3A007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.02.82", "0021.1", "03", 2L);
    verifyDeckingResult(wiGkey, locForAsh, "W3B001.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.03.82", "0012.1", "03", 3L);
    verifyDeckingResult(wiGkey, locForAsh, "W3C007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.04.82", "0022.1", "03", 4L);
    verifyDeckingResult(wiGkey, locForAsh, "W3D001.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.05.82", "0013.1", "03", 5L);
    verifyDeckingResult(wiGkey, locForAsh, "W3B001.2");
  }

  // A load, two discharges, then two loads, with only lane A usable. Expected: W2A007.1, W2A005.1,
  // W2A005.2 (second discharge on the first), W2A003.1, W2A001.1. The two final loads each open a
  // new stack.
  public void testLoadDischargePenalty4Stack1LaneCaseLDDLL() throws BizViolation {
    String equipmentId1 = "TEST0201";
    String equipmentId2 = "TEST0202";
    String equipmentId3 = "TEST0203";
    String equipmentId4 = "TEST0204";
    String equipmentId5 = "TEST0205";
    String equipmentId6 = "TEST0206";
    String equipmentId7 = "TEST0207";
    String equipmentId8 = "TEST0208";
    String equipmentId9 = "TEST0209";
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    assertNull(stack.getStackStatusChars());

    // Temp-blocks rows from minRow+1 to maxRow across all columns. This leaves lane A, the only
    // letter in this test's expected slots.
    YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("", true));

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.03.82", "0021.1", "02", 2L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId3, "2200", "01.04.82", "0022.1", "02", 3L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.2");

    // The last two loads share vessel slot 01.02.82 and yard suffix 0012.1 and differ only in
    // sequence, 4 and 5.
    wiGkey = getPreparedLoadWIForDecking(equipmentId4, "2200", "01.02.82", "0012.1", "02", 4L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A003.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.02.82", "0012.1", "02", 5L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");
  }

  // Same order on the open W2 block. Expected: L W2A007.1, D W2B001.1, D W2B001.2, L W2A005.1, L
  // W2B007.1. The discharges fill the W2B001 stack, while the loads take columns 007 and 005.
  public void testLoadDischargePenalty4Stack2LaneCaseLDDLL() throws BizViolation {
    String equipmentId1 = "TEST0201";
    String equipmentId2 = "TEST0202";
    String equipmentId3 = "TEST0203";
    String equipmentId4 = "TEST0204";
    String equipmentId5 = "TEST0205";
    String equipmentId6 = "TEST0206";
    String equipmentId7 = "TEST0207";
    String equipmentId8 = "TEST0208";
    String equipmentId9 = "TEST0209";
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    assertNull(stack.getStackStatusChars());

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.03.82", "0021.1", "02", 2L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B001.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId3, "2200", "01.04.82", "0022.1", "02", 3L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B001.2");

    wiGkey = getPreparedLoadWIForDecking(equipmentId4, "2200", "01.02.82", "0012.1", "02", 4L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.02.82", "0012.1", "02", 5L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B007.1");
  }

    /**
     * Load/discharge penalty on the W3 TZ block served by two ASHs.
     *
     * initial   W3A007.1 L
     * then add  W3B001.1 D
     * then add  W3C001.1 D
     * then add  W3D007.1 L
     * then add  W3B001.2 L
     */
    public void testLoadDischargePenalty4Stack4LaneCaseLDDLL() throws BizViolation {

        // Five ids for a load, two discharges and two loads on the four-lane W3 block.
        String loadEqid1 = "TEST0301";
        String loadEqid2 = "TEST0302";
        String loadEqid3 = "TEST0303";
        String loadEqid4 =  "TEST0304";
        String loadEqid5 =  "TEST0305";
        String loadEqid6 =  "TEST0306";
        String loadEqid7 =  "TEST0307";
        String loadEqid8 =  "TEST0308";
        String loadEqid9 =  "TEST0309";
        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        // Uses the 03CMP/W3 pair with four lanes. Compared with the two-lane case, the second
        // discharge opens lane C instead of stacking on W3B001.1.
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
        endHibernate();
        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();
        startHibernateAtYard1111();

        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        endHibernate();

        // initial   W3A007.1 L
        Long wigkey = getPreparedLoadWIForDecking(loadEqid1, "2200", "01.01.82", "0011.1", "03", 1L);

        verifyDeckingResult(wigkey, ashLoc, "W3A007.1");

        // then add  W3B001.1 D
        Long wigkey2 = getPreparedDischargeWIForDecking(loadEqid2, "2200", "01.03.82", "0021.1", "03", 2L);

        verifyDeckingResult(wigkey2, ashLoc, "W3B001.1");

        // then add  W3C001.1 D
        Long wigkey3 = getPreparedDischargeWIForDecking(loadEqid3, "2200", "01.04.82", "0022.1", "03", 3L);

        verifyDeckingResult(wigkey3, ashLoc, "W3C001.1");

        // then add  W3D007.1 L
        Long wigkey4 = getPreparedLoadWIForDecking(loadEqid4, "2200", "01.02.82", "0012.1", "03", 4L);

        verifyDeckingResult(wigkey4, ashLoc, "W3D007.1");

        // then add  W3B001.2 L
        Long wigkey5 =  getPreparedLoadWIForDecking(loadEqid5, "2200", "01.02.82", "0012.1", "03", 5L);

        verifyDeckingResult(wigkey5, ashLoc, "W3B001.2");
    }

    /**
     * StackReach Penalty.
     * Every row of the TZ block except the first is blocked at first.
     *
     * initial   W2A007.1 L
     * then add  W2A005.1 D
     * then add  W2A005.2 D
     *    unblock
     * then       W2B001.1 D
     */
    public void testStackReachPenalty() throws BizViolation {

        // Every move here uses sequence 1, while the load/discharge penalty tests number their
        // moves 1 to 5.
        String loadEqid1 = "TEST0201";
        String loadEqid2 = "TEST0202";
        String loadEqid3 = "TEST0203";
        String loadEqid4 = "TEST0204";
        String loadEqid5 = "TEST0205";
        String loadEqid6 = "TEST0206";
        String loadEqid7 = "TEST0207";
        String loadEqid8 = "TEST0208";
        String loadEqid9 = "TEST0209";
        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        endHibernate();
        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();
        startHibernateAtYard1111();

        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        // block every row except the first one
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));

        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        endHibernate();

        // initial   W2A007.1 L
        Long wigkey = getPreparedLoadWIForDecking(loadEqid1, "2200", "01.01.82", "0011.1", "02", 1L);

        verifyDeckingResult(wigkey, ashLoc, "W2A007.1");

        // then add  W2A005.1 D
        Long wigkey2 = getPreparedDischargeWIForDecking(loadEqid2, "2200", "01.03.82", "0021.1", "02", 1L);

        verifyDeckingResult(wigkey2, ashLoc, "W2A005.1");

        // then add  W2A005.2 D
        Long wigkey3 = getPreparedDischargeWIForDecking(loadEqid3, "2200", "01.04.82", "0022.1", "02", 1L);

        verifyDeckingResult(wigkey3, ashLoc, "W2A005.2");
        // unblock stack
        startHibernateAtYard1111();
        // Purging removes the temp-blocked rows, and WS move kinds are allowed on the TZ block
        // again. The change is committed before the fourth discharge is decked.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();
        // then       W2B001.1 D
        Long wigkey4 = getPreparedDischargeWIForDecking(loadEqid4, "2200", "01.04.82", "0022.1", "02", 1L);

        // With lanes A and B open, the fourth discharge is expected in lane B at W2B001.1.
        verifyDeckingResult(wigkey4, ashLoc, "W2B001.1");
    }

    /**
     * StackMix Penalty for loads.
     * Every row of the TZ block except the first is blocked.
     *
     * initial                 W2A007.1 L
     * then add  TEST0202      W2A005.1 L
     * then add  TEST0203      W2A003.1 L
     * then add  TEST0204      W2A003.2 L (stacking factor STKFCT40)
     * then add  TEST0205      W2A005.2 L
     */
    public void testStackMixPenaltyForLoads() throws BizViolation {

        String loadEqid1 = "TEST0201";
        String loadEqid2 = "TEST0202";
        String loadEqid3 = "TEST0203";
        String loadEqid4 = "TEST0204";
        String loadEqid5 = "TEST0205";
        String loadEqid6 = "TEST0206";
        String loadEqid7 = "TEST0207";
        String loadEqid8 = "TEST0208";
        String loadEqid9 = "TEST0209";
        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        endHibernate();
        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();
        startHibernateAtYard1111();

        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        // block every row except the first one
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));

        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        endHibernate();

        // initial                 W2A007.1 L
        Long wigkey = getPreparedLoadWIForDecking(loadEqid1, "2200", "01.01.82", "0011.1", "02", 1L);

        verifyDeckingResult(wigkey, ashLoc, "W2A007.1");

        // then add  TEST0202      W2A005.1 L
        Long wigkey2 = getPreparedLoadWIForDecking(loadEqid2, "2200", "01.03.82", "0012.1", "02", 2L);

        verifyDeckingResult(wigkey2, ashLoc, "W2A005.1");

        // then add  TEST0203      W2A003.1 L
        Long wigkey3 = getPreparedLoadWIForDecking(loadEqid3, "2200", "01.05.82", "0013.1", "02", 3L);

        verifyDeckingResult(wigkey3, ashLoc, "W2A003.1");

        // then add  TEST0204      W2A003.2 L
        Long wigkey4 = getPreparedLoadWIForDecking(loadEqid4, "2200", "01.01.82", "0011.1", "02", 1L);

        // give this load a different stacking factor
        startHibernateAtYard1111();
        // The helper committed STKFCT10; this separate session replaces it with STKFCT40 before
        // decking, so this load's stacking factor differs from the three before it. It is expected
        // on top of W2A003.1.
        WorkInstruction wi = WorkInstruction.hydrate(wigkey4);
        wi.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT40");
        endHibernate();
        verifyDeckingResult(wigkey4, ashLoc, "W2A003.2");

        // then add  TEST0205      W2A005.2 L
        Long wigkey5 = getPreparedLoadWIForDecking(loadEqid5, "2200", "01.01.82", "0011.1", "02", 1L);

        // The fifth load keeps the helper's STKFCT10 and is expected on top of W2A005.1.
        verifyDeckingResult(wigkey5, ashLoc, "W2A005.2");
    }

    /**
     * Load/discharge penalty on the W2 TZ block with every row except the first blocked.
     *
     * initial   W2A001.1 D
     * then add  W2A001.2 L
     * then add  W2A003.1 D
     * then add  W2A007.1 L
     * then add  W2A005.1 D
     */
    public void testLoadDischargePenalty4Stack1LaneCaseDLDLD() throws BizViolation {

        String loadEqid1 = "TEST0201";
        String loadEqid2 = "TEST0202";
        String loadEqid3 = "TEST0203";
        String loadEqid4 = "TEST0204";
        String loadEqid5 = "TEST0205";
        String loadEqid6 = "TEST0206";
        String loadEqid7 = "TEST0207";
        String loadEqid8 = "TEST0208";
        String loadEqid9 = "TEST0209";
        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        endHibernate();
        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();
        startHibernateAtYard1111();

        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        // block every row except the first one
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));

        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        endHibernate();

        // initial   W2A001.1 D
        Long wigkey = getPreparedDischargeWIForDecking(loadEqid1, "2200", "01.02.82", "0021.1", "02", 1L);

        // Each move is created and committed by a helper and then decked in its own session, so
        // every earlier slot is committed when the next one is chosen.
        verifyDeckingResult(wigkey, ashLoc, "W2A001.1");

        // then add  W2A001.2 L
        Long wigkey2 = getPreparedLoadWIForDecking(loadEqid2, "2200", "01.03.82", "0012.1", "02", 2L);

        verifyDeckingResult(wigkey2, ashLoc, "W2A001.2");

        // then add  W2A003.1 D
        Long wigkey3 = getPreparedDischargeWIForDecking(loadEqid3, "2200", "01.04.82", "0022.1", "02", 3L);

        verifyDeckingResult(wigkey3, ashLoc, "W2A003.1");

        // then add  W2A007.1 L
        Long wigkey4 = getPreparedLoadWIForDecking(loadEqid4, "2200", "01.05.82", "0013.1", "02", 4L);

        verifyDeckingResult(wigkey4, ashLoc, "W2A007.1");

        // then add  W2A005.1 D
        Long wigkey5 = getPreparedDischargeWIForDecking(loadEqid5,  "2200", "01.04.82", "0022.1", "02", 5L);

        verifyDeckingResult(wigkey5, ashLoc, "W2A005.1");
    }

    /**
     * Load/discharge penalty on the unblocked W2 TZ block.
     *
     * initial   W2A001.1 D
     * then add  W2B007.1 L
     * then add  W2A001.2 D
     * then add  W2B005.1 L
     * then add  W2A003.1 D
     */
    public void testLoadDischargePenalty4Stack2LaneCaseDLDLD() throws BizViolation {

        // Five ids; the odd-numbered moves are discharges and the even-numbered ones are loads.
        String loadEqid1 = "TEST0201";
        String loadEqid2 = "TEST0202";
        String loadEqid3 = "TEST0203";
        String loadEqid4 = "TEST0204";
        String loadEqid5 = "TEST0205";
        String loadEqid6 = "TEST0206";
        String loadEqid7 = "TEST0207";
        String loadEqid8 = "TEST0208";
        String loadEqid9 = "TEST0209";
        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        endHibernate();
        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();
        startHibernateAtYard1111();

        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        endHibernate();

        // initial   W2A001.1 D
        Long wigkey = getPreparedDischargeWIForDecking(loadEqid1, "2200", "01.02.82", "0021.1", "02", 1L);

        verifyDeckingResult(wigkey, ashLoc, "W2A001.1");

        // then add  W2B007.1 L
        Long wigkey2 = getPreparedLoadWIForDecking(loadEqid2, "2200", "01.03.82", "0012.1", "02", 2L);

        // The first load opens lane B at column 007, while the discharges stay in lane A.
        verifyDeckingResult(wigkey2, ashLoc, "W2B007.1");

        // then add  W2A001.2 D
        Long wigkey3 = getPreparedDischargeWIForDecking(loadEqid3, "2200", "01.04.82", "0022.1", "02", 3L);

        verifyDeckingResult(wigkey3, ashLoc, "W2A001.2");

        // then add  W2B005.1 L
        Long wigkey4 = getPreparedLoadWIForDecking(loadEqid4, "2200", "01.05.82", "0013.1", "02", 4L);

        verifyDeckingResult(wigkey4, ashLoc, "W2B005.1");

        // then add  W2A003.1 D
        Long wigkey5 = getPreparedDischargeWIForDecking(loadEqid5, "2200", "01.04.82", "0022.1", "02", 5L);

        verifyDeckingResult(wigkey5, ashLoc, "W2A003.1");
    }

	// Alternates discharges and loads on the four-lane W3 block. Expected: D W3A001.1, L W3B007.1,
	// D W3C001.1, L W3D007.1, D W3A001.2. The first four moves each open the next lane in order,
	// and the fifth goes back to lane A on top of the first discharge.
	public void testLoadDischargePenalty4Stack4LaneCaseDLDLD() throws BizViolation {

		String equipmentId1 = "TEST0301";
		String equipmentId2 = "TEST0302";
		String equipmentId3 = "TEST0303";
		String equipmentId4 = "TEST0304";
		String equipmentId5 = "TEST0305";
		String equipmentId6 = "TEST0306";
		String equipmentId7 = "TEST0307";
		String equipmentId8 = "TEST0308";
		String equipmentId9 = "TEST0309";
		startHibernateAtYard1111();

		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

		// Make sure the first stack of the TZ block has no stack status
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// (1) Discharge
		Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "2200", "01.02.82", "0021.1", "03", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W3A001.1");

		// (2) Load
		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "03", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W3B007.1");

		// (3) Discharge
		wiGkey = getPreparedDischargeWIForDecking(equipmentId3, "2200", "01.04.82", "0022.1", "03", 3L);
		verifyDeckingResult(wiGkey, locForAsh, "W3C001.1");

		// (4) Load
		wiGkey = getPreparedLoadWIForDecking(equipmentId4, "2200", "01.05.82", "0013.1", "03", 4L);
		verifyDeckingResult(wiGkey, locForAsh, "W3D007.1");

		// (5) Discharge
		wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "03", 5L);
		verifyDeckingResult(wiGkey, locForAsh, "W3A001.2");
		}

	// Turns off TZ_DECKER_USES_ASCENDING_LANE_ORDER and decks one discharge and one load on W3.
	// With the flag on, testLoadDischargePenalty4Stack4LaneCaseDLDLD expects the same first two
	// moves at W3A001.1 and W3B007.1. Here they are expected at W3D001.1 and W3C007.1, starting
	// from the highest lane letter.
	public void testLaneAscendingPreferenceSettingFalse() throws BizViolation {

		String equipmentId1 = "TEST0301";
		String equipmentId2 = "TEST0302";
		startHibernateAtYard1111();

		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

		// Make sure the first stack of the TZ block has no stack status
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Turn off the ascending lane order preference of the TZ decker
		startHibernateAtYard1111();
		// Set and committed in its own session before any work instruction exists; tearDown sets
		// it back to true.
		setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, false);
		endHibernate();

		Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "2200", "01.02.82", "0021.1", "03", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W3D001.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "03", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W3C007.1");
		}

	// Six 40-foot loads (type 4200), all with sequence 1 and the same vessel slot. Expected:
	// W2A006.1, W2B006.1, W2A006.2, W2B006.2, W2A002.1, W2A002.2. Tier 1 of both lanes in column
	// 006 fills before tier 2, and then column 002 is used.
	public void testTierStackPenaltyLength40LLLL() throws BizViolation {
		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0202";
		String equipmentId3 = "TEST0203";
		String equipmentId4 = "TEST0204";
		String equipmentId5 = "TEST0205";
		String equipmentId6 = "TEST0206";
		String equipmentId7 = "TEST0207";
		String equipmentId8 = "TEST0208";
		String equipmentId9 = "TEST0209";
		startHibernateAtYard1111();

		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		// This test skips the block-shape and empty-stack checks and builds the ASH position in
		// the purge session.
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Six loads of 40 footers
		Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A006.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2B006.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId3, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A006.2");

		wiGkey = getPreparedLoadWIForDecking(equipmentId4, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2B006.2");

		wiGkey = getPreparedLoadWIForDecking(equipmentId5, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A002.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId6, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A002.2");
		}

	// Mixed 40-foot and 20-foot moves. Expected: D 4200 W2A002.1, L 4200 W2B006.1, D 4200
	// W2A002.2, L 2200 W2A007.1, D 2200 W2A005.1. The 4200 units take even columns and the 2200
	// units odd ones, as in testLoadsMixedLength.
	public void testTierStackPenaltyLengthMixedLength() throws BizViolation {

		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0202";
		String equipmentId3 = "TEST0203";
		String equipmentId4 = "TEST0204";
		String equipmentId5 = "TEST0205";
		String equipmentId6 = "TEST0206";
		String equipmentId7 = "TEST0207";
		String equipmentId8 = "TEST0208";
		String equipmentId9 = "TEST0209";
		startHibernateAtYard1111();

		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Mix of 40 and 20 footers, discharges and loads
		Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A002.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "4200", "01.03.82", "0012.1", "02", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W2B006.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId3, "4200", "01.04.82", "0022.1", "02", 3L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A002.2");

		wiGkey = getPreparedLoadWIForDecking(equipmentId4, "2200", "01.05.82", "0013.1", "02", 4L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "02", 5L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");
		}

	// Three loads, then two discharges, with only lane A usable. Expected: loads at W2A007.1,
	// W2A005.1 and W2A003.1, then discharges at W2A001.1 and W2A001.2. The loads fill from column
	// 007 downward, and the discharges share column 001.
	public void testLoadDischargePenalty4Stack1LaneCaseLLLDD() throws BizViolation {

		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0202";
		String equipmentId3 = "TEST0203";
		String equipmentId4 = "TEST0204";
		String equipmentId5 = "TEST0205";
		String equipmentId6 = "TEST0206";
		String equipmentId7 = "TEST0207";
		String equipmentId8 = "TEST0208";
		String equipmentId9 = "TEST0209";
		startHibernateAtYard1111();

		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

		// Make sure the first stack of the TZ block has no stack status
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());

		// Block all lanes except for lane A
		String statusChars = StackStatusUtils.getStatusCharsForTempBlocked("", true);
		// Same row range as the other one-lane tests; here the temp-blocked status string is held
		// in a local first.
		YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow()+1L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), statusChars);

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Three loads, then two discharges, all in lane A
		Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "02", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.05.82", "0013.1", "02", 3L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A003.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.02.82", "0021.1", "02", 4L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "02", 5L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.2");
	}

	// Expected: W2A007.1, W2B007.1, W2A005.1, then discharges at W2A001.1 and W2A001.2. The second
	// load moves to lane B, while the third goes back to lane A.
	public void testLoadDischargePenalty4Stack2LaneCaseLLLDD() throws BizViolation {

		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0202";
		String equipmentId3 = "TEST0203";
		String equipmentId4 = "TEST0204";
		String equipmentId5 = "TEST0205";
		String equipmentId6 = "TEST0206";
		String equipmentId7 = "TEST0207";
		String equipmentId8 = "TEST0208";
		String equipmentId9 = "TEST0209";
		startHibernateAtYard1111();

		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

		// Make sure the first stack of the TZ block has no stack status
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Three loads, then two discharges
		Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "02", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W2B007.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.05.82", "0013.1", "02", 3L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.02.82", "0021.1", "02", 4L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "02", 5L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.2");
	}

    // Expected: loads in column 007 of lanes A, B and C, then the first discharge at W3D001.1 and
    // the second at W3A001.1. Here the two discharges do not share a stack, as they do in the one-
    // and two-lane cases.
    public void testLoadDischargePenalty4Stack4LaneCaseLLLDD() throws BizViolation {

        String equipmentId1 = "TEST0301";
        String equipmentId2 = "TEST0302";
        String equipmentId3 = "TEST0303";
        String equipmentId4 = "TEST0304";
        String equipmentId5 = "TEST0305";
        String equipmentId6 = "TEST0306";
        String equipmentId7 = "TEST0307";
        String equipmentId8 = "TEST0308";
        String equipmentId9 = "TEST0309";

        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();

        startHibernateAtYard1111();
        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        // Compares an int 2 with a long. Java widens the int and calls assertEquals(long, long),
        // so this is the same check as the 2L asserts elsewhere.
        assertEquals(2, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
        assertNull(stack.getStackStatusChars());

        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
                "", EquipBasicLengthEnum.BASIC20, 1L);
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        endHibernate();
        // Prepare load work instructions to check the decking tactic

        Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "03", 1L);
        verifyDeckingResult(wiGkey, locForAsh, "W3A007.1");
        wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "03", 2L);
        verifyDeckingResult(wiGkey, locForAsh, "W3B007.1");
        wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.05.82", "0013.1", "03", 3L);
        verifyDeckingResult(wiGkey, locForAsh, "W3C007.1");
        // Prepare discharge work instructions to check where the discharges are decked
        wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.02.82", "0021.1", "03", 4L);
        verifyDeckingResult(wiGkey, locForAsh, "W3D001.1");
        wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "03", 5L);
        verifyDeckingResult(wiGkey, locForAsh, "W3A001.1");
    }

    // Creates one load in its own committed session and returns its gkey. The equipment type is
    // passed explicitly, where most tests pass null. The sequence comes from the argument and the
    // unit's stacking factor is set to STKFCT10, so loads made here share one stacking factor
    // unless a test overwrites it.
    private Long getPreparedLoadWIForDecking(
            final String inEquipmentId,
            final String inEqType,
            final String inVesselSlot,
            final String inYardSlotSuffix,
            final String inBlockPrefix,
            final Long inWiSeqNumber) throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey,
                inVesselSlot,
                _qcCheKey,
                inYardSlotSuffix,
                inEquipmentId,
                inEqType,
                null,
                inBlockPrefix,
                false);
        loadWi1.getPrimaryKey();
        loadWi1.getWiUyv().getPrimaryKey();

        loadWi1.setFieldValue(MovesField.WI_SEQUENCE, inWiSeqNumber);
        loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT10");

        // Returned as a Long gkey, not the entity, so verifyDeckingResult can hydrate it again in
        // the session it opens.
        Long wiGkey = loadWi1.getWiGkey();
        endHibernate();
        return wiGkey;
    }

    // Discharge counterpart of the load helper. It creates the work instruction in its own session
    // with the explicit type, sets the sequence, stacking factor STKFCT20 and stage CARRY_READY,
    // and saves it before the commit. The underlying helper takes the QC key before the vessel
    // slot.
    private Long getPreparedDischargeWIForDecking(
            final String inEquipmentId,
            final String inEqType,
            final String inVesselSlot,
            final String inYardSlotSuffix,
            final String inBlockPrefix,
            final Long inWiSeqNumber) throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction dischargeWi = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey,
                inVesselSlot,
                inYardSlotSuffix,
                inEquipmentId,
                inEqType,
                null,
                inBlockPrefix,
                false);

        dischargeWi.getWiUyv().getPrimaryKey();

        Long wiGkey = dischargeWi.getWiGkey();

        dischargeWi.setFieldValue(MovesField.WI_SEQUENCE, inWiSeqNumber);
        dischargeWi.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT20");

        // CARRY_READY is the stage every discharge in this class is decked from. The update saves
        // that stage together with the sequence and stacking factor set just above.
        dischargeWi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischargeWi);

        endHibernate();
        return wiGkey;
    }

    // Dispatches one work instruction to an ASH and asserts its TZ slot. It opens a session, picks
    // ASH01 for a vessel load and ASH02 for anything else, sets that carrier's last-known
    // position, builds a single-unit ITV_RECEIVE assignment and a new TEST1_TZ_DECKER dispatcher,
    // and dispatches. It then checks the from-position of a load or the to-position of a
    // discharge. Any other move kind is dispatched but not checked.
    private void verifyDeckingResult(
            final Long inWIGkey,
            final LocPosition inLocForAsh,
            final String inExpectedPosSlot) throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction workInstruction = WorkInstruction.hydrate(inWIGkey);
        // Only two carrier names are used, so within a test every load goes to ASH01 and every
        // discharge to ASH02, each set up again here with the given position.
        String ash = WiMoveKindEnum.VeslLoad.equals(workInstruction.getWiMoveKind())? "ASH01" : "ASH02";
        Che theAsh1 = ControlTestUtils.initAhtChe(ash, CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(inLocForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();

        Serializable uyvGkey = workInstruction.getWiUyv().getPrimaryKey();
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(
                uyvGkey, workInstruction.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");

        // Hydrated again just before dispatch, as in the other tests, so the asserted object is
        // this session's copy after the dispatch.
        workInstruction = WorkInstruction.hydrate(inWIGkey);

        controlDispatcher.dispatch(cheAssignment);

        // A load carries its TZ slot as the from-position, and a discharge carries it as the
        // to-position.
        if (WiMoveKindEnum.VeslLoad.equals(workInstruction.getWiMoveKind())) {
            assertEquals(inExpectedPosSlot, workInstruction.getWiFromPosition().getPosSlot());
        } else if (WiMoveKindEnum.VeslDisch.equals(workInstruction.getWiMoveKind())){
            assertEquals(inExpectedPosSlot, workInstruction.getWiToPosition().getPosSlot());
        }
        endHibernate();
    }

    // Lifts the block right after the first discharge. With the first stack blocked, the discharge
    // goes to W1A003.1; after the block is lifted, a load goes on top of it at W1A003.2. A second
    // discharge is then dispatched with no slot assertion.
    public void testLoadsDischargesBlockCase2() throws Exception {

        String equipmentId1 = "TEST0101";
        String equipmentId2 = "TEST0102";
        String equipmentId3 = "TEST0103";

        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
                "", EquipBasicLengthEnum.BASIC20, 1L);
        // Temp-blocks only the stack at the minimum row and minimum column of W1.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
                blTzPair._tzBlock.getMinRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));
        endHibernate();

        // Dispatch discharge 0011
        startHibernateAtYard1111();
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();
        WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", "TEST0101", null, "01", false);
        Serializable dischWi1Key = dischWi1.getPrimaryKey();
        Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();
        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi1);
        endHibernate();

        startHibernateAtYard1111();
        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

        dischWi1 = WorkInstruction.hydrate(dischWi1Key);
        controlDispatcher.dispatch(cheAssignment);

        // As in BlockCase1, the first discharge is expected at W1A003.1.
        assertEquals("W1A003.1", dischWi1.getWiToPosition().getPosSlot());

        // dispatch load 0102
        dischWi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        dischWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        _hibernateApi.update(dischWi1);

        // Removes the temporary block in the same session that marks the discharge imminent and
        // definite, so both are committed before the load is decked.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        Serializable ash2Key = theAsh2.getPrimaryKey();
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", "TEST0102", null, "01", false);
        Serializable loadWi2Key = loadWi2.getPrimaryKey();
        Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
        loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
        endHibernate();


        startHibernateAtYard1111();
        cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi2 = WorkInstruction.hydrate(loadWi2Key);

        controlDispatcher.dispatch(cheAssignment);
        assertEquals("W1A003.2", loadWi2.getWiFromPosition().getPosSlot());

        // dispatch discharge 0012
        endHibernate();
        startHibernateAtYard1111();
        Che theAsh3 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
        theAsh3.setCheLastKnownLocPos(locForAsh);
        Serializable ash3Key = theAsh3.getPrimaryKey();
        WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0012.2", "TEST0103", null, "01", false);
        Serializable dischWi3Key = dischWi3.getPrimaryKey();
        Serializable uyv3Key = dischWi3.getWiUyv().getPrimaryKey();
        dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi3);

        // Sequence 1 goes to the new discharge and 2 to the earlier one, so the new one ranks
        // first by sequence.
        dischWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
        dischWi1.setFieldValue(MovesField.WI_SEQUENCE, 2L);

        endHibernate();

        startHibernateAtYard1111();
        cheUnitAssignment = new CheUnitAssignment(uyv3Key, dischWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        dischWi3 = WorkInstruction.hydrate(dischWi3Key);

        // Dispatched without an assertion; this step only requires that the dispatch does not
        // throw.
        controlDispatcher.dispatch(cheAssignment);

        endHibernate();
    }
	// ASH task handler that advances a work assignment after dispatch. The twin and overweight
	// tests call processAhtTravelToAscToLoad, and testConsecutiveLoads walks a longer chain of
	// steps.
	private final AshTasks _ashTasks = new AshTasks();

    // Twin loads on an east-facing W2. A single load goes to W2A007.1, and a pair with opposite
    // current door directions goes to W2B007.1 and W2B005.1. After the first load's TZ work
    // instruction is moved to W2A003.1, a same-door pair goes to W2A007.1 and W2A005.1, and
    // another pair to W2B003.1 and W2B001.1, whose decking history is checked. Single loads then
    // follow, and an ASC receives a final pair.
    public void testTwinLoads() throws Exception {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0202";
        String equipmentId3 = "TEST0203";
        String equipmentId4 = "TEST0204";
        String equipmentId5 = "TEST0205";
        String equipmentId6 = "TEST0206";
        String equipmentId7 = "TEST0207";
        String equipmentId8 = "TEST0208";
        String equipmentId9 = "TEST0209";
        String equipmentId10 = "TEST0210";
        String equipmentId11 = "TEST0211";
        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

        // Both blocks get STKBLK_DIRECTION EAST, overriding the SOUTH direction set in
        // getBlockFieldChangesForAshTz.
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", fieldChanges);

        fieldChanges = getBlockFieldChangesForAshTz();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", fieldChanges);
        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, Long.valueOf(1));
        endHibernate();
        startHibernateAtYard1111();
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();

        // The first load is created without setting a sequence; the literal TEST0201 equals
        // equipmentId1.
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", "TEST0201", null, "02", Boolean.FALSE);
        Serializable loadWi1Key = loadWi1.getPrimaryKey();
        Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
        endHibernate();

        startHibernateAtYard1111();

        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");

        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        WorkAssignment wa = controlDispatcher.dispatch(cheAssignment);
        // Advances the ASH's returned work assignment to the travel-to-ASC-to-load step before the
        // slot is asserted.
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        assertEquals("W2A007.1", loadWi1.getWiFromPosition().getPosSlot());
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh23 = ControlTestUtils.initAhtChe("ASH23", CheKindEnum.ASH);
        theAsh23.setCheLastKnownLocPos(locForAsh);
        Serializable ash23Key = theAsh23.getPrimaryKey();

        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", "TEST0202", null, "02", Boolean.FALSE);
        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", "TEST0203", null, "02", Boolean.FALSE);
        Serializable loadWi2Key = loadWi2.getPrimaryKey();
        Serializable loadWi3Key = loadWi3.getPrimaryKey();
        Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
        Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
        // Pairs the two loads as twins. Both get planned door direction FWD, but their units'
        // current door directions are EAST and WEST.
        ControlTestUtils.twinUpPlans(loadWi2, loadWi3);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        endHibernate();

        startHibernateAtYard1111();

        // Twin dispatch: two unit assignments in one CheAssignment, using
        // getAsynchronousTransferTypeRequest(false) instead of the single-unit transfer type used
        // elsewhere.
        CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash23Key, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

        loadWi2 = WorkInstruction.hydrate(loadWi2Key);
        loadWi3 = WorkInstruction.hydrate(loadWi3Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());

        // The pair is expected in columns 007 and 005 of lane B.
        assertEquals("W2B007.1", loadWi2.getWiFromPosition().getPosSlot());
        assertEquals("W2B005.1", loadWi3.getWiFromPosition().getPosSlot());

        endHibernate();

        // move the TZ work instruction of the first load to another column
        startHibernateAtYard1111();
        // Re-hydrates the first load and follows getPreviousWorkInstruction to its TZ work
        // instruction. That instruction's position is moved to W2A003.1 and saved, and the next
        // pair is then expected at W2A007.1, the slot the first load was given.
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        WorkInstruction tzWi = loadWi1.getPreviousWorkInstruction();
        // Builds the position from a slot name, W2A003.1, rather than from a block, as a 20-foot
        // position.
        LocPosition posColumn2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W2A003.1", null, EquipBasicLengthEnum.BASIC20, true);
        tzWi.setFieldValue(MovesField.WI_POSITION, posColumn2);
        _hibernateApi.save(tzWi);
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh45 = ControlTestUtils.initAhtChe("ASH45", CheKindEnum.ASH);
        theAsh45.setCheLastKnownLocPos(locForAsh);
        Serializable ash45Key = theAsh45.getPrimaryKey();
        WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0031.1", equipmentId4, null, "02", Boolean.FALSE);
        WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0032.1", equipmentId5, null, "02", Boolean.FALSE);
        Serializable loadWi4Key = loadWi4.getPrimaryKey();
        Serializable loadWi5Key = loadWi5.getPrimaryKey();
        Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
        Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();
        // Both units of this pair have current door direction EAST, unlike the previous pair.
        ControlTestUtils.twinUpPlans(loadWi4, loadWi5);
        loadWi4.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        endHibernate();

        startHibernateAtYard1111();

        cheUnitAssignment1 = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyv5Key, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash45Key, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

        loadWi4 = WorkInstruction.hydrate(loadWi4Key);
        loadWi5 = WorkInstruction.hydrate(loadWi5Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());

        assertEquals("W2A007.1", loadWi4.getWiFromPosition().getPosSlot());
        assertEquals("W2A005.1", loadWi5.getWiFromPosition().getPosSlot());

        endHibernate();

        startHibernateAtYard1111();
        Che theAsh67 = ControlTestUtils.initAhtChe("ASH67", CheKindEnum.ASH);
        theAsh67.setCheLastKnownLocPos(locForAsh);
        Serializable ash67Key = theAsh67.getPrimaryKey();
        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0031.3", equipmentId6, null, "02", Boolean.FALSE);
        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0032.3", equipmentId7, null, "02", Boolean.FALSE);
        Serializable loadWi6Key = loadWi6.getPrimaryKey();
        Serializable loadWi7Key = loadWi7.getPrimaryKey();
        Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();
        Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();
        ControlTestUtils.twinUpPlans(loadWi6, loadWi7);
        loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi7.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        endHibernate();
        startHibernateAtYard1111();
        cheUnitAssignment1 = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash67Key, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi6 = WorkInstruction.hydrate(loadWi6Key);
        loadWi7 = WorkInstruction.hydrate(loadWi7Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        assertEquals("W2B003.1", loadWi6.getWiFromPosition().getPosSlot());
        assertEquals("W2B001.1", loadWi7.getWiFromPosition().getPosSlot());
        endHibernate();
        // check the alternative slot and its penalties in the decking history
        startHibernateAtYard1111();
        try {
            // Reads the decking history of the sixth load's unit. The first record's details are a
            // JSON string, which Jackson's ObjectMapper parses into a map keyed by a field key
            // plus an index number.
            List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(uyv6Key);
            DeckingHistory dhRecord = historyList.get(0);
            String details = dhRecord.getDhDetails();
            ObjectMapper reader = new ObjectMapper();
            Map<String, Serializable> detailsMap = reader.readValue(details, Map.class);
            // Alternative slot 1 must be W2B005.2 and there must be no alternative 2, so exactly
            // one alternative was recorded for this unit.
            assertEquals("W2B005.2", detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + 1).toString());
            assertNull(detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + 2));
            // The first alternative's penalty map has four entries. Its total of 114 matches 14
            // plus 50 plus 50 from the other three entries, reading 1*50 as 50.
            Map<String, Serializable> scoresMap1 = (Map) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 1);
            assertEquals(4, scoresMap1.size());
            assertNotNull(scoresMap1.get("DISTML"));
            assertEquals("14", scoresMap1.get("DISTML").toString());
            assertNotNull(scoresMap1.get("SEQBLK"));
            assertEquals("1*50", scoresMap1.get("SEQBLK").toString());
            assertNotNull(scoresMap1.get("TZCONG"));
            assertEquals("50", scoresMap1.get("TZCONG").toString());
            assertNotNull(scoresMap1.get("Total Score"));
            assertEquals("114", scoresMap1.get("Total Score").toString());
            endHibernate();
        } catch (IOException e) {
            // If the JSON cannot be parsed, the session is only ended; the assertions above are
            // skipped and the test goes on.
            endHibernate();
        }
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh8 = ControlTestUtils.initAhtChe("ASH8", CheKindEnum.ASH);
        theAsh8.setCheLastKnownLocPos(locForAsh);
        Serializable ash8Key = theAsh8.getPrimaryKey();
        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0033.1", "TEST0208", null, "02", Boolean.FALSE);
        Serializable loadWi8Key = loadWi8.getPrimaryKey();
        Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();
        // temporarily block the first two columns of the first row of the TZ block
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1, StackStatusUtils.getStatusCharsForTempBlocked("", true));
        // Commits the temp block on the first two columns of the first row before the eighth load
        // is decked; that load is expected at W2B001.2.
        endHibernate();

        startHibernateAtYard1111();
        cheUnitAssignment1 = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash8Key, Arrays.asList(cheUnitAssignment1), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi8 = WorkInstruction.hydrate(loadWi8Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        assertEquals("W2B001.2", loadWi8.getWiFromPosition().getPosSlot());
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh9 = ControlTestUtils.initAhtChe("ASH9", CheKindEnum.ASH);
        theAsh9.setCheLastKnownLocPos(locForAsh);
        Serializable ash9Key = theAsh9.getPrimaryKey();
        WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0033.2", "TEST0209", null, "02", Boolean.FALSE);
        Serializable loadWi9Key = loadWi9.getPrimaryKey();
        Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();
        endHibernate();

        startHibernateAtYard1111();
        cheUnitAssignment1 = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash9Key, Arrays.asList(cheUnitAssignment1), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi9 = WorkInstruction.hydrate(loadWi9Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        // With the block still in place, the ninth load is expected at W2A005.2.
        assertEquals("W2A005.2", loadWi9.getWiFromPosition().getPosSlot());
        endHibernate();

        // twin loads with opposite door directions dispatched to an ASC
        startHibernateAtYard1111();
        // An ASC CHE, not an ASH, receives the last twin pair. The pair's planned door directions
        // differ (AFT and FWD), while both units face EAST.
        Che theAsc = ControlTestUtils.initAscChe("ASC1011");
        theAsc.setCheLastKnownLocPos(locForAsh);
        Serializable ascKey = theAsc.getPrimaryKey();
        WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0031.3", "TEST0210", null, "02", Boolean.FALSE);
        WorkInstruction loadWi11 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0032.3", "TEST0211", null, "02", Boolean.FALSE);
        Serializable loadWi10Key = loadWi10.getPrimaryKey();
        Serializable uyv10Key = loadWi10.getWiUyv().getPrimaryKey();
        Serializable uyv11Key = loadWi11.getWiUyv().getPrimaryKey();
        ControlTestUtils.twinUpPlans(loadWi10, loadWi11);
        loadWi10.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi11.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        endHibernate();

        startHibernateAtYard1111();
        cheUnitAssignment1 = new CheUnitAssignment(uyv10Key, loadWi10.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyv11Key, loadWi11.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ascKey, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi10 = WorkInstruction.hydrate(loadWi10Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        assertEquals("W2B003.1", loadWi6.getWiFromPosition().getPosSlot());
        assertEquals("W2B001.1", loadWi7.getWiFromPosition().getPosSlot());
        endHibernate();
    }
    /**
     * This method tests if a crane being dispatched picks correct bay based on stacking follow/avoid sequences.
     */
    public void testStackPenalties() throws Exception {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0202";
        String equipmentId3 = "TEST0203";
        String equipmentId4 = "TEST0204";// Will place 40 at W2B006.2
        String equipmentId5 = "TEST0205";// Will place 20 at W2A001.1
        String equipmentId6 = "TEST0206";// Will place 20 at W2B001.1

        // Blocks 02CMP and W2. Restrictions are purged before the blocker containers are created
        // inside the try block, and its finally removes them.
        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        endHibernate();

        // ***** SETUP ALL RESTRICTIONS (purge existing for the block)*****
        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();

        startHibernateAtYard1111();

        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
                "", EquipBasicLengthEnum.BASIC20, 1L);
        endHibernate();

        try {
            //***** ASH01 HAS CURRENT TASK AS LOAD 20 on equipId1 *****

            startHibernateAtYard1111();
            Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
            theAsh1.setCheLastKnownLocPos(locForAsh);
            Serializable ash1Key = theAsh1.getPrimaryKey();
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                    "0011.1", equipmentId1, null, "02", false);
            Serializable loadWi1Key = loadWi1.getPrimaryKey();
            Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFACT2");
            // Three blocker containers fill TZ slots before any decking: TEST_ATTP01 (2200,
            // STKFACT1) at W2A003.1, TEST_ATTP02 (2200, STKFACT2) at W2B003.1 and TEST_ATTP03
            // (4200, STKFCT45) at W2B005.1. The key of ATTP02's unit visit is kept so a later
            // session can mark it as needing power.
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W2A003.1", "2200", "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            UnitFacilityVisit ufvAtTp2 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP02", "W2B003.1", "2200", "STKFACT2", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            Serializable ufvAtTp2Key = ufvAtTp2.getPrimaryKey();
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP03", "W2B005.1", "4200", "STKFCT45", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            endHibernate();


            startHibernateAtYard1111();
            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key,
                    loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment),
                    WaMovePurposeEnum.ITV_RECEIVE);
            IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");

            loadWi1 = WorkInstruction.hydrate(loadWi1Key);
            controlDispatcher.dispatch(cheAssignment);
            // The first load has STKFACT2, the same factor as ATTP02, and is expected on top of it
            // at W2B003.2.
            assertEquals("W2B003.2", loadWi1.getWiFromPosition().getPosSlot());
            endHibernate();

            //***** ASH02 HAS CURRENT TASK AS LOAD 20 on equipId2 *****
            startHibernateAtYard1111();
            Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
            theAsh2.setCheLastKnownLocPos(locForAsh);
            Serializable ash2Key = theAsh2.getPrimaryKey();
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                    "0011.1", equipmentId2, null, "02", false);
            Serializable loadWi2Key = loadWi2.getPrimaryKey();
            Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            loadWi2.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFACT2");
            loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            endHibernate();

            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv2Key,
                    loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            loadWi2 = WorkInstruction.hydrate(loadWi2Key);
            controlDispatcher.dispatch(cheAssignment);
            // The second STKFACT2 load is expected on top of ATTP01 (STKFACT1) at W2A003.2, since
            // both tiers of W2B003 are now taken.
            assertEquals("W2A003.2", loadWi2.getWiFromPosition().getPosSlot());
            endHibernate();

            //***** ASH03 HAS CURRENT TASK AS LOAD 20 on equipId3 *****
            startHibernateAtYard1111();
            Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
            theAsh3.setCheLastKnownLocPos(locForAsh);
            Serializable ash3Key = theAsh3.getPrimaryKey();
            WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                    "0011.1", equipmentId3, null, "02", false);
            Serializable loadWi3Key = loadWi3.getPrimaryKey();
            Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            loadWi3.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFACT3");
            loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            endHibernate();

            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv3Key,
                    loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            loadWi3 = WorkInstruction.hydrate(loadWi3Key);
            controlDispatcher.dispatch(cheAssignment);
            // A STKFACT3 load, matching no blocker, is expected in the empty stack W2A007.1.
            assertEquals("W2A007.1", loadWi3.getWiFromPosition().getPosSlot());
            endHibernate();

            //***** ASH04 HAS CURRENT TASK AS LOAD 40 on equipId4 *****
            startHibernateAtYard1111();
            Che theAsh4 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
            theAsh4.setCheLastKnownLocPos(locForAsh);
            Serializable ash4Key = theAsh4.getPrimaryKey();
            WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                    "0011.1", equipmentId4, null, "02", false);
            Serializable loadWi4Key = loadWi4.getPrimaryKey();
            Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            loadWi4.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT40");
            loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            // Re-types equipmentId4 to 4200, so the fourth load is decked as a 40-foot move.
            Container.findOrCreateContainer(equipmentId4, "4200", DataSourceEnum.TESTING);

            //***** ASH05 HAS CURRENT TASK AS DISCHARGE 20 on equipId5 *****
            // ready to go
            Che theAsh5 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
            theAsh5.setCheLastKnownLocPos(locForAsh);
            Serializable ash5Key = theAsh5.getPrimaryKey();
            WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", equipmentId5, null, "02", false);
            Serializable dischWi5Key = dischWi5.getPrimaryKey();
            Serializable uyv5Key = dischWi5.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            dischWi5.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT20");
            dischWi5.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            Container.findOrCreateContainer(equipmentId5, "2200", DataSourceEnum.TESTING);
            // The fifth unit (a discharge) and the ATTP02 blocker are both marked as needing
            // power. ATTP02's visit is re-hydrated from its saved key in this session.
            dischWi5.getWiUfv().getUfvUnit().updateRequiresPower(true);
            dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            // Mark the load unit as requiring power.
            ufvAtTp2 = UnitFacilityVisit.hydrate(ufvAtTp2Key);
            ufvAtTp2.getUfvUnit().updateRequiresPower(true);

            //***** ASH06 HAS CURRENT TASK AS DISCHARGE 20 on equipId6 *****
            Che theAsh6 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
            theAsh6.setCheLastKnownLocPos(locForAsh);
            Serializable ash6Key = theAsh6.getPrimaryKey();
            WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", equipmentId6, null, "02", false);
            Serializable dischWi6Key = dischWi6.getPrimaryKey();
            Serializable uyv6Key = dischWi6.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            dischWi6.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT20");
            dischWi6.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            Container.findOrCreateContainer(equipmentId6, "2200", DataSourceEnum.TESTING);
            dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            endHibernate();


            // Decking...
            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv4Key,
                    loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            loadWi4 = WorkInstruction.hydrate(loadWi4Key);
            controlDispatcher.dispatch(cheAssignment);
            // The 40-foot load is expected at W2B006.2.
            assertEquals("W2B006.2", loadWi4.getWiFromPosition().getPosSlot());

            //Purge eq3 place
            loadWi3 = WorkInstruction.hydrate(loadWi3Key);
            // Deletes the third load and purges its unit and the ATTP03 blocker in the same
            // session. This frees W2A007.1 and W2B005.1 before the two discharges are decked.
            loadWi3.purge();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP03");
            endHibernate();


            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv5Key,
                    dischWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash5Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            dischWi5 = WorkInstruction.hydrate(dischWi5Key);
            controlDispatcher.dispatch(cheAssignment);
            // The discharge needing power is expected at W2A001.1, and the other discharge then at
            // W2B001.1.
            assertEquals("W2A001.1", dischWi5.getWiToPosition().getPosSlot());
            endHibernate();

            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv6Key,
                    dischWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash6Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            dischWi6 = WorkInstruction.hydrate(dischWi6Key);
            controlDispatcher.dispatch(cheAssignment);
            assertEquals("W2B001.1", dischWi6.getWiToPosition().getPosSlot());
            endHibernate();
        } finally {
            // Runs whether or not an assertion failed, so the three blocker containers are removed
            // either way.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP02");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP03");
            endHibernate();
        }
    }

    // Calls TransferZoneDeckerInvoker directly, with no CHE or dispatcher, and asserts the slot
    // score after each change to W3's statuses and allowed move kinds. The scores are 1 on the
    // open block, 2 with the first row blocked, 5 with only the first row allowing move kinds, and
    // 2 after yard moves are allowed in two columns. They are then 1 after rail loads are allowed
    // in two more columns, and 1 with a blocker container.
    public void testEmptyStackPenalty() throws Exception {
        String equipmentId1 = "TEST0301";

        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        LocPosition locForAsh;
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
        // Position built in the first session. This test uses W3 and 03CMP with block prefix 03.
        locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
                "", EquipBasicLengthEnum.BASIC20, 1L);
        endHibernate();

        // ***** SETUP ALL RESTRICTIONS (purge existing for the block)
        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();

        //***** ASH01 HAS CURRENT TASK AS LOAD 20 on equipId1 *****
        startHibernateAtYard1111();
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        theAsh1.getPrimaryKey();
        WorkInstruction
                loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                "0011.1", equipmentId1, null, "03", false);
        Serializable loadWi1Key = loadWi1.getPrimaryKey();
        loadWi1.getWiUyv().getPrimaryKey();
        endHibernate();

        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);

        // The invoker takes the list of work instructions, the ASC block's name, the block itself
        // and the undefined transfer type request; the other arguments are null here.
        TransferZoneDeckerInvoker tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        // invoke(false) returns the SlotChoiceCompletionEvent, whose getSlotScore is compared as a
        // long.
        SlotChoiceCompletionEvent scce = tzDecker.invoke(false);

        // If AshTz, ESC_EST_STACK returns a stack that's not in ASC-Block  Hence its penalty of 1
        assertEquals("Score should be 1", 1L, scce.getSlotScore());

        // Now temporarily block the first TZ row
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
                blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(),
                blTzPair._tzBlock.getMaxColumn(), (StackStatusUtils.getStatusCharsForTempBlocked("", true)));

        // Commits the first-row block, so the next invoker, built on a freshly hydrated work
        // instruction, sees it.
        endHibernate();
        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);

        tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        scce = tzDecker.invoke(false);
        // If AshTz,  ESC__NO_STCK_AVAIL now returns a stack that's now not in an allowed TZ row  Hence its penalty of 2
        assertEquals("Score should be 2", 2L, scce.getSlotScore());

        // Purge the status to setup next test set.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        // Now invalidate all the TZ rows except the first one...
        invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

        // The purge and the move-kind invalidation for rows minRow+1 to maxRow are committed
        // together before the next invoke.
        endHibernate();
        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        scce = tzDecker.invoke(false);
        // If AshTz,  ESC__OVERDIG now returns a stack that's not in an allowed TZ method   Hence its penalty of 5
        assertEquals("Score should be 5", 5L, scce.getSlotScore());

        // Allow yard moves in the last two columns of the other TZ rows
        allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMaxColumn() - 1, blTzPair._tzBlock.getMaxColumn(), Arrays.asList(WiMoveKindEnum.YardMove));
        // Commits the yard-move allowance for columns maxColumn-1 to maxColumn of those rows.
        endHibernate();

        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        scce = tzDecker.invoke(false);
        // If it picks from the rows (not the holes,) the penalty  will be an additional 1 (last column).
        assertEquals("Score should be 2", 2L, scce.getSlotScore());

        // Allow rail loads in the first two columns of the next two TZ rows
        allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMinRow() + 2,
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1,
                Arrays.asList(WiMoveKindEnum.RailLoad));

        endHibernate();
        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        scce = tzDecker.invoke(false);
        // If it picks from the first row (rows), the penalty  will be an additional 1 (s_first_row)
        assertEquals("Score should be 1", 1L, scce.getSlotScore());
        endHibernate();

        // Now add an extra blocked stack, to search for a neighbor
        try {
            startHibernateAtYard1111();
            // Blocker TEST_ATTP01 is created at slot W2A003.1 as a 4200 unit; the finally block
            // removes it.
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W2A003.1", "4200", "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            endHibernate();
            startHibernateAtYard1111();
            loadWi1 = WorkInstruction.hydrate(loadWi1Key);
            tzDecker = new TransferZoneDeckerInvoker(
                    Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                    null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

            scce = tzDecker.invoke(false);
            // If it find a neighbor, the penalty will be an additional 1 (s_neighbor)
            assertEquals("Score should be 1", 1L, scce.getSlotScore());
            endHibernate();
        } finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
            endHibernate();
        }
    }

	 // Twenty single loads on W3, all with vessel slot 01.01.82, yard suffix 0011.1 and sequence
	 // 1, each dispatched in its own session. The asserts show column 007 filled across lanes A to
	 // D at tier 1, then tier 2, then column 005. After the max row is temp-blocked, no later
	 // expected slot is in lane D. The sixth and seventh dispatches have no assertion.
	 public void testTierStackPenalty() throws Exception {
		 String equipmentId1 = "TEST0301";
		 String equipmentId2 = "TEST0302";
		 String equipmentId3 = "TEST0303";
		 String equipmentId4 = "TEST0304";
		 String equipmentId5 = "TEST0305";
		 String equipmentId6 = "TEST0306";
		 String equipmentId7 = "TEST0307";
		 String equipmentId8 = "TEST0308";
		 String equipmentId9 = "TEST0309";
		 String equipmentId10 = "TEST0310";
		 String equipmentId11 = "TEST0311";
		 String equipmentId12 = "TEST0312";
		 String equipmentId13 = "TEST0313";
		 String equipmentId14 = "TEST0314";
		 String equipmentId15 = "TEST0315";
		 String equipmentId16 = "TEST0316";
		 String equipmentId17 = "TEST0317";
		 String equipmentId18 = "TEST0318";
		 String equipmentId19 = "TEST0319";
		 String equipmentId20 = "TEST0320";


		 startHibernateAtYard1111();

		 // Create the 03CMP ASC block and the W3 TZ block for ASH trucks
		 DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		 blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		 blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());

		 LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
 			"", EquipBasicLengthEnum.BASIC20, 1L);

		 endHibernate();
		 startHibernateAtYard1111();

		 // Deleting all the previous stack status entries for the block
		 YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		 setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		 endHibernate();
		 startHibernateAtYard1111();

		 // creating 20 trucks. Truck1
		 Che theAsh1 = ControlTestUtils.initAhtChe( "ASH01", CheKindEnum.ASH);
		 // All twenty carriers and loads are created in one session with the same start position.
		 // Their keys are kept for the dispatch sessions below.
		 theAsh1.setCheLastKnownLocPos(locForAsh);
		 Serializable ash1Key = theAsh1.getPrimaryKey();

		 WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0301", null, "03", false);
		 Serializable loadWi1Key = loadWi1.getPrimaryKey();
		 Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();

		 // Truck2
		 Che theAsh2 = ControlTestUtils.initAhtChe( "ASH02", CheKindEnum.ASH);
		 theAsh2.setCheLastKnownLocPos(locForAsh);
		 Serializable ash2Key = theAsh2.getPrimaryKey();

		 WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0302", null, "03", false);
		 Serializable loadWi2Key = loadWi2.getPrimaryKey();
		 Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();

		 // Truck3
		 Che theAsh3 = ControlTestUtils.initAhtChe( "ASH03", CheKindEnum.ASH);
		 theAsh3.setCheLastKnownLocPos(locForAsh);
		 Serializable ash3Key = theAsh3.getPrimaryKey();

		 WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0303", null, "03", false);
		 Serializable loadWi3Key = loadWi3.getPrimaryKey();
		 Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();

		 // Truck4
		 Che theAsh4 = ControlTestUtils.initAhtChe( "ASH04", CheKindEnum.ASH);
		 theAsh4.setCheLastKnownLocPos(locForAsh);
		 Serializable ash4Key = theAsh4.getPrimaryKey();

		 WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0304", null, "03", false);
		 Serializable loadWi4Key = loadWi4.getPrimaryKey();
		 Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();

		 // Truck5
		 Che theAsh5 = ControlTestUtils.initAhtChe( "ASH05", CheKindEnum.ASH);
		 theAsh5.setCheLastKnownLocPos(locForAsh);
		 Serializable ash5Key = theAsh5.getPrimaryKey();

		 WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0305", null, "03", false);
		 Serializable loadWi5Key = loadWi5.getPrimaryKey();
		 Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();

		 // Truck6
		 Che theAsh6 = ControlTestUtils.initAhtChe( "ASH06", CheKindEnum.ASH);
		 theAsh6.setCheLastKnownLocPos(locForAsh);
		 Serializable ash6Key = theAsh6.getPrimaryKey();

		 WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0306", null, "03", false);
		 Serializable loadWi6Key = loadWi6.getPrimaryKey();
		 Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();

		 // Truck7
		 Che theAsh7 = ControlTestUtils.initAhtChe( "ASH07", CheKindEnum.ASH);
		 theAsh7.setCheLastKnownLocPos(locForAsh);
		 Serializable ash7Key = theAsh7.getPrimaryKey();

		 WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0307", null, "03", false);
		 Serializable loadWi7Key = loadWi7.getPrimaryKey();
		 Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();

		 // Truck8
		 Che theAsh8 = ControlTestUtils.initAhtChe( "ASH08", CheKindEnum.ASH);
		 theAsh8.setCheLastKnownLocPos(locForAsh);
		 Serializable ash8Key = theAsh8.getPrimaryKey();

		 WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0308", null, "03", false);
		 Serializable loadWi8Key = loadWi8.getPrimaryKey();
		 Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();

		 // Truck9
		 Che theAsh9 = ControlTestUtils.initAhtChe( "ASH09", CheKindEnum.ASH);
		 theAsh9.setCheLastKnownLocPos(locForAsh);
		 Serializable ash9Key = theAsh9.getPrimaryKey();

		 WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0309", null, "03", false);
		 Serializable loadWi9Key = loadWi9.getPrimaryKey();
		 Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();

		 // Truck10
		 Che theAsh10 = ControlTestUtils.initAhtChe( "ASH10", CheKindEnum.ASH);
		 theAsh10.setCheLastKnownLocPos(locForAsh);
		 Serializable ash10Key = theAsh10.getPrimaryKey();

		 WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0310", null, "03", false);
		 Serializable loadWi10Key = loadWi10.getPrimaryKey();
		 Serializable uyv10Key = loadWi10.getWiUyv().getPrimaryKey();

		 // Truck11
		 Che theAsh11 = ControlTestUtils.initAhtChe( "ASH11", CheKindEnum.ASH);
		 theAsh11.setCheLastKnownLocPos(locForAsh);
		 Serializable ash11Key = theAsh11.getPrimaryKey();

		 WorkInstruction loadWi11 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0311", null, "03", false);
		 Serializable loadWi11Key = loadWi11.getPrimaryKey();
		 Serializable uyv11Key = loadWi11.getWiUyv().getPrimaryKey();

		 // Truck12
		 Che theAsh12 = ControlTestUtils.initAhtChe( "ASH12", CheKindEnum.ASH);
		 theAsh12.setCheLastKnownLocPos(locForAsh);
		 Serializable ash12Key = theAsh12.getPrimaryKey();

		 WorkInstruction loadWi12 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0312", null, "03", false);
		 Serializable loadWi12Key = loadWi12.getPrimaryKey();
		 Serializable uyv12Key = loadWi12.getWiUyv().getPrimaryKey();

		 // Truck13
		 Che theAsh13 = ControlTestUtils.initAhtChe( "ASH13", CheKindEnum.ASH);
		 theAsh13.setCheLastKnownLocPos(locForAsh);
		 Serializable ash13Key = theAsh13.getPrimaryKey();

		 WorkInstruction loadWi13 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0313", null, "03", false);
		 Serializable loadWi13Key = loadWi13.getPrimaryKey();
		 Serializable uyv13Key = loadWi13.getWiUyv().getPrimaryKey();

		 // Truck14
		 Che theAsh14 = ControlTestUtils.initAhtChe( "ASH14", CheKindEnum.ASH);
		 theAsh14.setCheLastKnownLocPos(locForAsh);
		 Serializable ash14Key = theAsh14.getPrimaryKey();

		 WorkInstruction loadWi14 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0314", null, "03", false);
		 Serializable loadWi14Key = loadWi14.getPrimaryKey();
		 Serializable uyv14Key = loadWi14.getWiUyv().getPrimaryKey();

		 // Truck15
		 Che theAsh15 = ControlTestUtils.initAhtChe( "ASH15", CheKindEnum.ASH);
		 theAsh15.setCheLastKnownLocPos(locForAsh);
		 Serializable ash15Key = theAsh15.getPrimaryKey();

		 WorkInstruction loadWi15 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0315", null, "03", false);
		 Serializable loadWi15Key = loadWi15.getPrimaryKey();
		 Serializable uyv15Key = loadWi15.getWiUyv().getPrimaryKey();

		 // Truck16
		 Che theAsh16 = ControlTestUtils.initAhtChe( "ASH16", CheKindEnum.ASH);
		 theAsh16.setCheLastKnownLocPos(locForAsh);
		 Serializable ash16Key = theAsh16.getPrimaryKey();

		 WorkInstruction loadWi16 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0316", null, "03", false);
		 Serializable loadWi16Key = loadWi16.getPrimaryKey();
		 Serializable uyv16Key = loadWi16.getWiUyv().getPrimaryKey();

		 // Truck17
		 Che theAsh17 = ControlTestUtils.initAhtChe( "ASH17", CheKindEnum.ASH);
		 theAsh17.setCheLastKnownLocPos(locForAsh);
		 Serializable ash17Key = theAsh17.getPrimaryKey();

		 WorkInstruction loadWi17 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0317", null, "03", false);
		 Serializable loadWi17Key = loadWi17.getPrimaryKey();
		 Serializable uyv17Key = loadWi17.getWiUyv().getPrimaryKey();

		 // Truck18
		 Che theAsh18 = ControlTestUtils.initAhtChe( "ASH18", CheKindEnum.ASH);
		 theAsh18.setCheLastKnownLocPos(locForAsh);
		 Serializable ash18Key = theAsh18.getPrimaryKey();

		 WorkInstruction loadWi18 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0318", null, "03", false);
		 Serializable loadWi18Key = loadWi18.getPrimaryKey();
		 Serializable uyv18Key = loadWi18.getWiUyv().getPrimaryKey();

		 // Truck19
		 Che theAsh19 = ControlTestUtils.initAhtChe( "ASH19", CheKindEnum.ASH);
		 theAsh19.setCheLastKnownLocPos(locForAsh);
		 Serializable ash19Key = theAsh19.getPrimaryKey();

		 WorkInstruction loadWi19 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0319", null, "03", false);
		 Serializable loadWi19Key = loadWi19.getPrimaryKey();
		 Serializable uyv19Key = loadWi19.getWiUyv().getPrimaryKey();

		 // Truck20
		 Che theAsh20 = ControlTestUtils.initAhtChe( "ASH20", CheKindEnum.ASH);
		 theAsh20.setCheLastKnownLocPos(locForAsh);
		 Serializable ash20Key = theAsh20.getPrimaryKey();

		 WorkInstruction loadWi20 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0320", null, "03", false);
		 Serializable loadWi20Key = loadWi20.getPrimaryKey();
		 Serializable uyv20Key = loadWi20.getWiUyv().getPrimaryKey();

		 // All twenty loads share sequence 1, so sequence does not order them; the dispatch order
		 // below is the order this test sets.
		 loadWi1.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi2.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi3.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi4.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi5.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi6.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi7.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi8.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi9.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi10.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi11.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi12.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi13.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi14.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi15.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi16.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi17.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi18.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi19.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi20.setFieldValue(MovesField.WI_SEQUENCE,  1L);

		 endHibernate();
		 startHibernateAtYard1111();

		 // One dispatcher serves all twenty dispatches. Each dispatch runs in its own session, so
		 // the slot committed by one is in place for the next.
		 IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		 CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A007.1",  loadWi1.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3B007.1",  loadWi2.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3C007.1",  loadWi3.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3D007.1",  loadWi4.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash5Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi5 = WorkInstruction.hydrate(loadWi5Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A007.2",  loadWi5.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash6Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi6 = WorkInstruction.hydrate(loadWi6Key);
		 controlDispatcher.dispatch(cheAssignment);

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash7Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi7 = WorkInstruction.hydrate(loadWi7Key);
		 controlDispatcher.dispatch(cheAssignment);

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash8Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi8 = WorkInstruction.hydrate(loadWi8Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3D007.2",  loadWi8.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash9Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi9 = WorkInstruction.hydrate(loadWi9Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A005.1",  loadWi9.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv10Key, loadWi10.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash10Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi10 = WorkInstruction.hydrate(loadWi10Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A005.2",  loadWi10.getWiFromPosition().getPosSlot());

		 //Marking the stacks of the block's max row as temporarily blocked
		 YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(),
				 blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
				 StackStatusUtils.getStatusCharsForTempBlocked("", true));

		 // Commits the temp block on every column of the max row before load 11 is dispatched.
		 // From here on the expected slots use only lanes A to C.
		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv11Key, loadWi11.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash11Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi11 = WorkInstruction.hydrate(loadWi11Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3B005.1",  loadWi11.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv12Key, loadWi12.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash12Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi12 = WorkInstruction.hydrate(loadWi12Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3B005.2",  loadWi12.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv13Key, loadWi13.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash13Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi13 = WorkInstruction.hydrate(loadWi13Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3C005.1",  loadWi13.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv14Key, loadWi14.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash14Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi14 = WorkInstruction.hydrate(loadWi14Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3C005.2",  loadWi14.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv15Key, loadWi15.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash15Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi15 = WorkInstruction.hydrate(loadWi15Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A003.1",  loadWi15.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv16Key, loadWi16.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash16Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi16 = WorkInstruction.hydrate(loadWi16Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A003.2",  loadWi16.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv17Key, loadWi17.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash17Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi17 = WorkInstruction.hydrate(loadWi17Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A001.1",  loadWi17.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv18Key, loadWi18.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash18Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi18 = WorkInstruction.hydrate(loadWi18Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A001.2",  loadWi18.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv19Key, loadWi19.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash19Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi19 = WorkInstruction.hydrate(loadWi19Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3B003.1",  loadWi19.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv20Key, loadWi20.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash20Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi20 = WorkInstruction.hydrate(loadWi20Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3B003.2",  loadWi20.getWiFromPosition().getPosSlot());

		 endHibernate();
	 }

	// Class logger for debug output of work-queue orders; setUp raises its level to DEBUG.
	private static final Logger LOGGER = Logger.getLogger(AshTzDeckingSaTestSuite.class);

	// Two loads take W1A003.1 and W1A003.2, and a blocker container is then created at W1A003.1. A
	// third load with stacking factor STKFACT2 is decked by a dispatcher bound to a second problem
	// definition loaded from the urgent-jobs data provider, and is expected at W1B003.1.
	public void testUrgencyBlockedPenalty() throws Exception {
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		String equipmentId3 = "TEST0103";


		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
		endHibernate();

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0101",  null, "01", false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		//THis will replan the job to BLOCK W1, bay 003
		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();
		//Second Job
		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();

		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0102",  null, "01", false);
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		//This will replan the job to TZ W1 bay 003 slot 2
		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A003.2", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();

		// Creates TEST_ATTP01 in slot W1A003.1 with factor STKFACT1 in the same session as the
		// third load, so both are committed together.
		DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W1A003.1",
		                                                                               "2200", "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex())

		);


		//Third Job
		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0103",  null, "01", false);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		loadWi3.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFACT2");
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		endHibernate();

		try {
			// Opens a session with the complex 11 user context and loads TEST2_TZ_DECKER from the
			// urgent-jobs data provider. The solve strategy and configuration provider files are
			// the same as in setUp.
			startHibernateWithUser(getTestUserContextAtCpx11());
			AutomationTestUtils.loadProblemDefinitionInActiveSession( new File("extension/system/TransferZoneDeckerDefaultSolveStrategy.groovy"),
			                                                          new File("testdata/DeckingTest/TZDeckerTestDataProviderUrgentJobs.groovy"),
			                                                          new File("extension/system/TransferZoneDeckerDefaultConfigurationProvider.groovy"),
			                                                          "TEST2_TZ_DECKER",
			                                                          SlotChoiceCompletionEvent.class.getName(),
			                                                          TransferZoneDeckerSolveContext.class.getName());
			// A yard session follows for the dispatch. The finally block calls endHibernate once
			// more whether the try completes or fails.
			startHibernateAtYard1111();
			loadWi3 = WorkInstruction.hydrate(loadWi3Key);
			cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
					QueueServerClass.getAsynchronousTransferType());

			// Uses ASH02's key for the third load and a dispatcher bound to TEST2_TZ_DECKER, so
			// this slot is chosen under the urgent-jobs definition.
			cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
			controlDispatcher = new TestControlDispatcher("TEST2_TZ_DECKER");
			controlDispatcher.dispatch(cheAssignment);
			// Expected in lane B of column 003.
			assertEquals("W1B003.1", loadWi3.getWiFromPosition().getPosSlot());
			endHibernate();

		} finally {
			endHibernate();
		}

	}

	// Varies the QC and the sequence between loads on W1. Load 1 (sequence 1) takes W1A003.1, and
	// load 2 from the same QC with sequence 2 takes W1B003.1. Load 3 from QC02 takes W1A001.1 and
	// keeps it when dispatched again. Load 4 is only checked for a larger work-queue order than
	// load 1.
	public void testPowAndSequenceBlockedPenalty() throws Exception {
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		String equipmentId3 = "TEST0103";
		String equipmentId4 = "TEST0104";


		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
		endHibernate();

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0101",  null, "01", false);
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		// Work-queue order of the first load, read while its session is open and compared with
		// load 4's order later.
		double wqOrder1 = loadWi1.getWiWorkQueue().getWqOrder();
		endHibernate();

		//THis will replan the job to BLOCK W1, bay 003
		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();

		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0102",  null, "01", false);
		//Same QC, different sequence
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 2L);

		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		endHibernate();

		//This will replan the job to TZ W1 bay 003, row B
		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1B003.1", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh);
		Serializable ash3Key = theAsh3.getPrimaryKey();

		// Sets up a second QC CHE, QC02. The third load uses it and vessel slot 11.01.82, so it
		// differs from the first two loads in both.
		Che qcCheOther = ControlTestUtils.initQcChe("QC02", "QC02TZ");
		Serializable qcCheOtherKey = qcCheOther.getPrimaryKey();

		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "11.01.82", qcCheOtherKey,
		                                                              "0011.1", "TEST0103",  null, "01", false);
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 2L);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		endHibernate();


		//Third Job, which should plan to go to W1A001.1
		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A001.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();

		//Dispatch it again to see if it assigns it to a different block. Should still end up on W1A001.1
		startHibernateAtYard1111();
		// The same unit is dispatched again with ASH03, and the expected slot stays W1A001.1.
		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A001.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();


		startHibernateAtYard1111();
		// initAhtChe is called with the name ASH03 again for the fourth load.
		Che theAsh4 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh4.setCheLastKnownLocPos(locForAsh);
		Serializable ash4Key = theAsh4.getPrimaryKey();
		// Vessel slot 07.02.82 with sequence 1 on the original QC.
		WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "07.02.82", _qcCheKey, "0011.1",
		                                                              "TEST0104",  null, "01", false);
		loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		Serializable loadWi4Key = loadWi4.getPrimaryKey();
		Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		LOGGER.debug("Order 1" + wqOrder1);
		LOGGER.debug("Order 2" + loadWi4.getWiWorkQueue().getWqOrder());
		// The fourth load's work-queue order must be larger than the first load's. The dispatch
		// that follows is not checked for a slot.
		assertTrue(loadWi4.getWiWorkQueue().getWqOrder().doubleValue() > wqOrder1);
		controlDispatcher.dispatch(cheAssignment);
		endHibernate();
	}

	// Twin discharges bound for different blocks: prefix 02 for the first and 01 for the second,
	// with opposite current door directions. Only the first unit is in the assignment, yet both
	// are expected in W2, at W2A003.1 and W2A001.1. Each follow-on move keeps its own block:
	// 020011.1 for the first and 010011.1 for the second, the block prefix followed by yard suffix
	// 0011.1.
	public void testTwinDischDifferentDoorsToDifferentBlocks() throws Exception {
		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0102";

		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

		DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
		blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());

		endHibernate();

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
		YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);


		// The ASH starts in W1, although both units are expected to be decked in W2.
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair1._tzBlock, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82",
		                                                                    "0011.1", "TEST0201", null, "02", false);
		Serializable dischWi1Key = dischWi1.getPrimaryKey();
		Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

		//Move WI 1 to Carry Ready
		dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		_hibernateApi.update(dischWi1);

		WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82",
		                                                                    "0011.1", "TEST0102", null, "01", false);
		Serializable dischWi2Key = dischWi2.getPrimaryKey();

		//Move WI 2 to Carry Ready
		dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		_hibernateApi.update(dischWi2);

		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

		// twinUpPlans pairs the two discharges after both are staged CARRY_READY and given current
		// door directions WEST and EAST.
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		endHibernate();

		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		dischWi1 = WorkInstruction.hydrate(dischWi1Key);
		dischWi2 = WorkInstruction.hydrate(dischWi2Key);

		IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		controlDispatcher.dispatch(cheAssignment);

		//Here both Twin's should go to their respective blocks, even if just one WI had a request
		assertEquals("W2A003.1", dischWi1.getWiToPosition().getPosSlot());
		assertEquals("W2A001.1", dischWi2.getWiToPosition().getPosSlot());

		// getNextWorkInstruction returns the follow-on move, whose to-position holds the
		// block-prefixed yard slot.
		assertNotNull(dischWi1.getNextWorkInstruction());
		assertEquals("020011.1", dischWi1.getNextWorkInstruction().getWiToPosition().getPosSlot());

		assertNotNull(dischWi2.getNextWorkInstruction());
		assertEquals("010011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());

		endHibernate();

	}


    /**
     *  Multiple ash carriers dispatch to the same tier AND discharge work instructions which will go to diverse blocks.
     */
    public void testTwinDischargeToDifferentBlocks() throws Exception {

        // The first pair is dispatched by ASH01, and the TZ work instructions are then run through
        // findOrCreateRequiredTransferWorkInstruction twice. A second and a third pair follow.
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0102";

        String equipmentId3 = "TEST0203";
        String equipmentId4 = "TEST0104";

        String equipmentId5 = "TEST0205";
        String equipmentId6 = "TEST0206";

        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
        blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

        DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
        blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());

        endHibernate();
        startHibernateAtYard1111();

        YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

        YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

        // (long) 1 supplies the same value as 1L for the position's last argument.
        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair1._tzBlock, "",
                EquipBasicLengthEnum.BASIC20, (long) 1);

        endHibernate();
        startHibernateAtYard1111();

        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();

        //Create the first discharge, bound for block 02.
        WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.1", equipmentId1, null,
                "02", false);
        Serializable dischWi1Key = dischWi1.getPrimaryKey();
        Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi1);

        //Create a second discharge, bound for block 01.
        WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.1", equipmentId2, null,
                "01", false);
        Serializable dischWi2Key = dischWi2.getPrimaryKey();

        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi2);

        // use dischWi1 to find twins
        ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

        endHibernate();
        startHibernateAtYard1111();

        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(
                uyv1Key,
                dischWi1.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key,
                Arrays.asList(cheUnitAssignment),
                WaMovePurposeEnum.ITV_RECEIVE);

        //Rehydrate
        dischWi1 = WorkInstruction.hydrate(dischWi1Key);
        dischWi2 = WorkInstruction.hydrate(dischWi2Key);
        IControlDispatcher controlDispatcher =
                new BaseTzDeckingTestCase.TestControlDispatcher("TEST1_TZ_DECKER");
        controlDispatcher.dispatch(cheAssignment);

        assertEquals("W2A003.1", dischWi1.getWiToPosition().getPosSlot());
        assertEquals("W2A001.1", dischWi2.getWiToPosition().getPosSlot());

        assertNotNull(dischWi1.getNextWorkInstruction());
        assertEquals("020011.1", dischWi1.getNextWorkInstruction().getWiToPosition().getPosSlot());

        assertNotNull(dischWi2.getNextWorkInstruction());
        assertEquals("010011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());

        endHibernate();  // CRITICAL: Start a new DB connection

        startHibernateAtYard1111();
        // Loads both discharges by key through the Hibernate API in a fresh session, so the next
        // call works on the committed state the dispatch left.
        dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi1Key);
        dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi2Key);
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        wiList.add(dischWi1);
        wiList.add(dischWi2);
        Collection<QueueJob> updatedReservations = new ArrayList();
        List<WorkInstruction> tzWiList = null;
        theAsh1 = Che.hydrate(ash1Key);
        // Calls findOrCreateRequiredTransferWorkInstruction on the base class's mock control
        // manager, with REFINE as the redecking preference, the ASH and undefined urgency. The
        // returned list is not checked; the second discharge's follow-on move must still end at
        // 010011.1.
        tzWiList = getMockControlManagerForTwinDecking().findOrCreateRequiredTransferWorkInstruction(wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                TransferZoneRedeckingPreference.REFINE,
                theAsh1, QueueJob.JobUrgency.UNDEFINED);


        assertNotNull(dischWi2.getNextWorkInstruction());
        assertEquals("010011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());

        endHibernate();  // CRITICAL: Start a new DB connection

        startHibernateAtYard1111();
        dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi1Key);
        dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi2Key);
        wiList = new ArrayList<WorkInstruction>();
        wiList.add(dischWi1);
        wiList.add(dischWi2);
        updatedReservations = new ArrayList();
        tzWiList = null;
        theAsh1 = Che.hydrate(ash1Key);
        // Same call through _controlManager; the second discharge's follow-on move must again stay
        // at 010011.1.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                TransferZoneRedeckingPreference.REFINE,
                theAsh1, QueueJob.JobUrgency.UNDEFINED);


        assertNotNull(dischWi2.getNextWorkInstruction());
        assertEquals("010011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());

        endHibernate();  // CRITICAL: Start a new DB connection

        //Now do the same for the second ash carrier for the second tier.
        startHibernateAtYard1111();

        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        Serializable ash2Key = theAsh2.getPrimaryKey();

        //Create the first discharge, bound for block 02.
        WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", equipmentId3, null,
                "02", false);
        Serializable dischWi3Key = dischWi3.getPrimaryKey();
        Serializable uyv3Key = dischWi3.getWiUyv().getPrimaryKey();

        dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi3);

        //Create a second discharge, bound for block 01.
        WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", equipmentId4, null,
                "01", false);
        Serializable dischWi4Key = dischWi4.getPrimaryKey();

        dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi4);

        // Unlike the first pair, this pair gets current door directions WEST and EAST before
        // twinning.
        dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

        // use dischWi3 to find twins
        ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

        endHibernate();
        startHibernateAtYard1111();

        cheUnitAssignment = new CheUnitAssignment(
                uyv3Key,
                dischWi3.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash2Key,
                Arrays.asList(cheUnitAssignment),
                WaMovePurposeEnum.ITV_RECEIVE);

        //Rehydrate
        dischWi3 = WorkInstruction.hydrate(dischWi3Key);
        dischWi4 = WorkInstruction.hydrate(dischWi4Key);

        controlDispatcher.dispatch(cheAssignment);

        // The second pair takes lane B of the same columns, W2B003.1 and W2B001.1, with follow-on
        // slots ending in 0011.2.
        assertEquals("W2B003.1", dischWi3.getWiToPosition().getPosSlot());
        assertEquals("W2B001.1", dischWi4.getWiToPosition().getPosSlot());

        assertNotNull(dischWi3.getNextWorkInstruction());
        assertEquals("020011.2", dischWi3.getNextWorkInstruction().getWiToPosition().getPosSlot());

        assertNotNull(dischWi4.getNextWorkInstruction());
        assertEquals("010011.2", dischWi4.getNextWorkInstruction().getWiToPosition().getPosSlot());


        //Now, get a third ash carrier to grab the third set of twins...

        startHibernateAtYard1111();
        // The carrier for the third pair is set up under the name ASH02, and the key used is
        // theAsh2's.
        Che theAsh3 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh3.setCheLastKnownLocPos(locForAsh);
        Serializable ash3Key = theAsh2.getPrimaryKey();


        WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0012.1", equipmentId5, null,
                "02", false);
        Serializable dischWi5Key = dischWi5.getPrimaryKey();
        Serializable uyv5Key = dischWi5.getWiUyv().getPrimaryKey();

        dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi5);

        //Create a second discharge, bound for block 01.
        WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0012.2", equipmentId6, null,
                "01", false);
        Serializable dischWi6Key = dischWi6.getPrimaryKey();

        dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi6);

        // use dischWi5 to find twins
        ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

        endHibernate();
        startHibernateAtYard1111();

        cheUnitAssignment = new CheUnitAssignment(
                uyv5Key,
                dischWi5.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash3Key,
                Arrays.asList(cheUnitAssignment),
                WaMovePurposeEnum.ITV_RECEIVE);

        //Rehydrate
        dischWi5 = WorkInstruction.hydrate(dischWi5Key);
        dischWi6 = WorkInstruction.hydrate(dischWi6Key);

        controlDispatcher.dispatch(cheAssignment);


        // The third pair goes to columns 007 and 005 of lane A, after the first two pairs took
        // columns 003 and 001 in lanes A and B.
        assertEquals("W2A007.1", dischWi5.getWiToPosition().getPosSlot());
        assertEquals("W2A005.1", dischWi6.getWiToPosition().getPosSlot());

        endHibernate();
    }

	/**********
	 * Tests the locations decked for open-top and tank units (with bottom and
	 * top rail types) in two transfer zones.
	 */
	public void testSecondTierIncompatibleUnits() throws Exception {
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		String equipmentId3 = "TEST0103";
		String equipmentId4 = "TEST0104";

		String equipmentId5 = "TEST0205";
		String equipmentId6 = "TEST0206";
		String equipmentId7 = "TEST0207";
		String equipmentId8 = "TEST0208";

		String equipmentId9 = "TEST0209";
		String equipmentId10 = "TEST0210";
		String equipmentId11 = "TEST0211";
		String equipmentId12 = "TEST0212";

		// Type code for the open-top 20-foot units; 20T0, below, is the type checked with isTank.
		String eqType20Ot = "21U0";

		String cheName1 = "ASH01";
		String cheName2 = "ASH02";
		String cheName3 = "ASH03";
		String cheName4 = "ASH04";

		String cheName5 = "ASH05";
		String cheName6 = "ASH06";
		String cheName7 = "ASH07";
		String cheName8 = "ASH08";

		/**** First set **/

		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP",
				YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
		DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
		blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP",
				YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		// Re-create the blocks facing east.
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", fieldChanges);
		fieldChanges = getBlockFieldChangesForAshTz();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", fieldChanges);

		fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", fieldChanges);
		fieldChanges = getBlockFieldChangesForAshTz();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", fieldChanges);
		endHibernate();

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
		YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
		endHibernate();

		// Verify that there are no status entries for these blocks
		startHibernateAtYard1111();
		// Queries StackStatus rows for the TZ block's bin gkey and expects none, which confirms
		// the purge was committed.
		DomainQuery dq = QueryUtils.createDomainQuery("StackStatus")
				.addDqField(ArgoField.STACKSTATUS_BIN_NAME)
				.addDqField(ArgoField.STACKSTATUS_STATUS_CHARS)
				.addDqPredicate(
						PredicateFactory.eq(ArgoField.STACKSTATUS_BIN,
								blTzPair1._tzBlock.getAbnGkey()));
		QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
		assertEquals(0, qr.getTotalResultCount());

		dq = QueryUtils.createDomainQuery("StackStatus")
				.addDqField(ArgoField.STACKSTATUS_BIN_NAME)
				.addDqField(ArgoField.STACKSTATUS_STATUS_CHARS)
				.addDqPredicate(
						PredicateFactory.eq(ArgoField.STACKSTATUS_BIN,
								blTzPair2._tzBlock.getAbnGkey()));
		qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
		assertEquals(0, qr.getTotalResultCount());
		endHibernate();

		startHibernateAtYard1111();
		LocPosition locForAsh1 = LocPosition.createYardPosition(ContextHelper
				.getThreadYard(), blTzPair1._tzBlock, "",
				EquipBasicLengthEnum.BASIC20, Long.valueOf(1L));
		LocPosition locForAsh2 = LocPosition.createYardPosition(ContextHelper
				.getThreadYard(), blTzPair2._tzBlock, "",
				EquipBasicLengthEnum.BASIC20, Long.valueOf(1L));

		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe(cheName1, CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh1);
		Serializable ash1Key = theAsh1.getPrimaryKey();
		WorkInstruction loadWi1 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0011.1",
						equipmentId1,
						null, "01", Boolean.FALSE);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		// The first container is re-typed to the open-top type 21U0 before decking; it is expected
		// at W1A003.1.
		Container.findOrCreateContainer(equipmentId1,
				eqType20Ot, DataSourceEnum.TESTING);
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		CheUnitAssignment ua1 = new CheUnitAssignment(uyv1Key,
				loadWi1.getWiToPosition(), QueueServerClass
						.getAsynchronousTransferType());

		CheAssignment as1 = new CheAssignment(ash1Key, Arrays.asList(ua1),
				WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher(
				"TEST1_TZ_DECKER");
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(as1);
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe(cheName2, CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh1);
		Serializable ash2Key = theAsh2.getPrimaryKey();
		WorkInstruction loadWi2 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0011.2",
						equipmentId2,
						null, "01", Boolean.FALSE);
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		Serializable ufv2Key = loadWi2.getWiUfv().getPrimaryKey();
		// The second container becomes a 20T0 tank, and updateTankRailType sets its rail type to
		// BOTTOM; it is expected in lane B at W1B003.1.
		String eqType20t = "20T0";
		Container.findOrCreateContainer(equipmentId2,
				eqType20t, DataSourceEnum.TESTING);
		updateTankRailType(ufv2Key, TankRailTypeEnum.BOTTOM);
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		ua1 = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		as1 = new CheAssignment(ash2Key, Arrays.asList(ua1),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(as1);
		assertEquals("W1B003.1", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		// Re-reads the second load in a new session to confirm the tank type and the BOTTOM rail
		// type were committed.
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		EquipType eqType = loadWi2.getWiUfv().getUfvUnit().getPrimaryEq()
				.getEqEquipType();
		assertTrue(eqType.isTank());
		TankRailTypeEnum railType = (TankRailTypeEnum) loadWi2.getWiUfv().getUfvUnit().getFieldValue(UnitField.UFV_PRIMARY_EQ_TANK_RAIL_TYPE);
		assertTrue(TankRailTypeEnum.BOTTOM.equals(railType));
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh3 = ControlTestUtils.initAhtChe(cheName3, CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh1);
		Serializable ash3Key = theAsh3.getPrimaryKey();
		WorkInstruction loadWi3 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0011.3",
						equipmentId3,
						null, "01", Boolean.FALSE);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		ua1 = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		as1 = new CheAssignment(ash3Key, Arrays.asList(ua1),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(as1);
		// A container that is not re-typed is expected at W1A001.1.
		assertEquals("W1A001.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh4 = ControlTestUtils.initAhtChe(cheName4, CheKindEnum.ASH);
		theAsh4.setCheLastKnownLocPos(locForAsh1);
		Serializable ash4Key = theAsh4.getPrimaryKey();
		WorkInstruction loadWi4 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0011.4",
						equipmentId4,
						null, "01", Boolean.FALSE);
		Serializable loadWi4Key = loadWi4.getPrimaryKey();
		Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
		Serializable ufv4Key = loadWi4.getWiUfv().getPrimaryKey();
		Container.findOrCreateContainer(equipmentId4,
				eqType20t, DataSourceEnum.TESTING);
		// The fourth unit is a tank with TOP rails. The check after the commit confirms the rail
		// type before the unit is decked at W1B001.1.
		updateTankRailType(ufv4Key, TankRailTypeEnum.TOP);
		loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		eqType = loadWi4.getWiUfv().getUfvUnit().getPrimaryEq().getEqEquipType();
		assertTrue(eqType.isTank());
		railType = (TankRailTypeEnum) loadWi4.getWiUfv().getUfvUnit().getFieldValue(UnitField.UFV_PRIMARY_EQ_TANK_RAIL_TYPE);
		assertTrue(TankRailTypeEnum.TOP.equals(railType));
		endHibernate();

		startHibernateAtYard1111();
		ua1 = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		as1 = new CheAssignment(ash4Key, Arrays.asList(ua1),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		controlDispatcher.dispatch(as1);
		assertEquals("W1B001.1", loadWi4.getWiFromPosition().getPosSlot());
		endHibernate();

		/**** Second Set ****/

		startHibernateAtYard1111();
		Che theAsh5 = ControlTestUtils.initAhtChe(cheName5, CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh2);
		Serializable ash5Key = theAsh5.getPrimaryKey();
		WorkInstruction loadWi5 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0012.1",
						equipmentId5,
						null, "02", Boolean.FALSE);
		Serializable loadWi5Key = loadWi5.getPrimaryKey();
		Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();

		WorkInstruction loadWi6 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0012.2",
						equipmentId6,
						null, "02", Boolean.FALSE);
		Serializable loadWi6Key = loadWi6.getPrimaryKey();
		Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();
		// Twin pair for block prefix 02, with planned door AFT and current door EAST on both
		// units. Only the second unit is open-top, and the sequences are 1 and 2.
		ControlTestUtils.twinUpPlans(loadWi5, loadWi6);
		loadWi5.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi6.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		Container.findOrCreateContainer(equipmentId6,
				eqType20Ot, DataSourceEnum.TESTING);
		loadWi5.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		loadWi6.setFieldValue(MovesField.WI_SEQUENCE, 2L);

		endHibernate();

		startHibernateAtYard1111();
		CheUnitAssignment ua5 = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		CheUnitAssignment ua6 = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		as1 = new CheAssignment(ash5Key, Arrays.asList(ua5, ua6), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi5 = WorkInstruction.hydrate(loadWi5Key);
		loadWi6 = WorkInstruction.hydrate(loadWi6Key);
		controlDispatcher.dispatch(as1);

		// This must be assigned.
		assertEquals("W2A005.1", loadWi5.getWiFromPosition().getPosSlot());
		// The open-top unit is expected at W2A007.1 and its twin at W2A005.1. The open-top slot is
		// kept in posA7 as the next carrier's start position.
		assertEquals("W2A007.1", loadWi6.getWiFromPosition().getPosSlot());
		LocPosition posA7 = loadWi6.getWiFromPosition();

		// The next ASH starts from the slot of the open-top unit just decked
		endHibernate();


		/*** Third Set ****/

		startHibernateAtYard1111();
		Che theAsh6 = ControlTestUtils.initAhtChe(cheName6, CheKindEnum.ASH);
		// This carrier starts at the open-top unit's slot instead of the block position.
		theAsh6.setCheLastKnownLocPos(posA7);
		Serializable ash6Key = theAsh6.getPrimaryKey();
		WorkInstruction loadWi7 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0013.1",
						equipmentId7,
						null, "02", Boolean.FALSE);
		Serializable loadWi7Key = loadWi7.getPrimaryKey();
		Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();

		WorkInstruction loadWi8 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0013.2",
						equipmentId8,
						null, "02", Boolean.FALSE);
		Serializable loadWi8Key = loadWi8.getPrimaryKey();
		Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();
		ControlTestUtils.twinUpPlans(loadWi7, loadWi8);
		loadWi7.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi8.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		// The second unit of this pair becomes a 20T0 tank, and the pair is expected in lane B at
		// W2B005.1 and W2B007.1.
		Container.findOrCreateContainer(equipmentId8,
				eqType20t, DataSourceEnum.TESTING);
		updateTankRailType(ufv2Key, TankRailTypeEnum.BOTTOM);
		loadWi7.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		loadWi8.setFieldValue(MovesField.WI_SEQUENCE, 2L);

		endHibernate();

		startHibernateAtYard1111();
		ua5 = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		ua6 = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		as1 = new CheAssignment(ash6Key, Arrays.asList(ua5, ua6), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi7 = WorkInstruction.hydrate(loadWi7Key);
		loadWi8 = WorkInstruction.hydrate(loadWi8Key);

		controlDispatcher.dispatch(as1);

		assertEquals("W2B005.1", loadWi7.getWiFromPosition().getPosSlot());
		assertEquals("W2B007.1", loadWi8.getWiFromPosition().getPosSlot());
		endHibernate();

		/*** Fourth Set ****/

		startHibernateAtYard1111();
		Che theAsh7 = ControlTestUtils.initAhtChe(cheName7, CheKindEnum.ASH);
		theAsh7.setCheLastKnownLocPos(locForAsh2);
		Serializable ash7Key = theAsh7.getPrimaryKey();
		WorkInstruction loadWi9 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0031.1",
						equipmentId9,
						null, "02", Boolean.FALSE);
		Serializable loadWi9Key = loadWi9.getPrimaryKey();
		Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();

		WorkInstruction loadWi10 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0031.2",
						equipmentId10,
						null, "02", Boolean.FALSE);
		Serializable loadWi10Key = loadWi10.getPrimaryKey();
		Serializable uyv10Key = loadWi10.getWiUyv().getPrimaryKey();
		// Fourth pair, with containers that are not re-typed and sequences 1 and 2; expected at
		// W2A001.1 and W2A003.1.
		ControlTestUtils.twinUpPlans(loadWi9, loadWi10);
		loadWi9.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi10.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi9.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		loadWi10.setFieldValue(MovesField.WI_SEQUENCE, 2L);

		endHibernate();

		startHibernateAtYard1111();
		ua5 = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		ua6 = new CheUnitAssignment(uyv10Key, loadWi10.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		as1 = new CheAssignment(ash7Key, Arrays.asList(ua5, ua6), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi9 = WorkInstruction.hydrate(loadWi9Key);
		loadWi10 = WorkInstruction.hydrate(loadWi10Key);

		controlDispatcher.dispatch(as1);

		// This must be assigned.
		assertEquals("W2A001.1", loadWi9.getWiFromPosition().getPosSlot());

		// This must also be assigned.
		assertEquals("W2A003.1", loadWi10.getWiFromPosition().getPosSlot());
		endHibernate();

		/*** Last Set ****/
		startHibernateAtYard1111();
		Che theAsh8 = ControlTestUtils.initAhtChe(cheName8, CheKindEnum.ASH);
		theAsh8.setCheLastKnownLocPos(locForAsh2);
		Serializable ash8Key = theAsh8.getPrimaryKey();
		WorkInstruction loadWi11 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0032.1",
						equipmentId11,
						null, "02", Boolean.FALSE);
		Serializable loadWi11Key = loadWi11.getPrimaryKey();
		Serializable uyv11Key = loadWi11.getWiUyv().getPrimaryKey();

		WorkInstruction loadWi12 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0032.2",
						equipmentId12,
						null, "02", Boolean.FALSE);
		Serializable loadWi12Key = loadWi12.getPrimaryKey();
		Serializable uyv12Key = loadWi12.getWiUyv().getPrimaryKey();
		Serializable ufv12Key = loadWi12.getWiUfv().getPrimaryKey();

		ControlTestUtils.twinUpPlans(loadWi11, loadWi12);
		loadWi11.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi12.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		Container.findOrCreateContainer(equipmentId12,
				eqType20t, DataSourceEnum.TESTING);
		// Last pair: the second unit is a tank with TOP rails, and the pair is expected at
		// W2B001.1 and W2B003.1.
		updateTankRailType(ufv12Key, TankRailTypeEnum.TOP);
		loadWi11.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		loadWi12.setFieldValue(MovesField.WI_SEQUENCE, 2L);
		endHibernate();

		startHibernateAtYard1111();
		ua5 = new CheUnitAssignment(uyv11Key, loadWi11.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		ua6 = new CheUnitAssignment(uyv12Key, loadWi12.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		as1 = new CheAssignment(ash8Key, Arrays.asList(ua5, ua6), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi11 = WorkInstruction.hydrate(loadWi11Key);
		loadWi12 = WorkInstruction.hydrate(loadWi12Key);
		controlDispatcher.dispatch(as1);

		// This must be assigned.
		assertEquals("W2B001.1", loadWi11.getWiFromPosition().getPosSlot());
		assertEquals("W2B003.1", loadWi12.getWiFromPosition().getPosSlot());
		endHibernate();

	}

    // Twin discharges whose first unit is bound for block 01, while W1 offers only its first row
    // and has a blocker at W1A001.1. Dispatch goes through manuallyDispatchLadenItv on the ASH
    // after correctWiOnItv is called for both units. Both pairs are expected in W2, and each
    // follow-on move still goes to its own block.
    public void testTwinDischToDiffBlocksFirstBlockUnavailable() throws Exception {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0102";

        String equipmentId3 = "TEST0203";
        String equipmentId4 = "TEST0104";

        try {
            startHibernateAtYard1111();
            DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
            blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

            DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
            blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
            endHibernate();

            startHibernateAtYard1111();
            YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
            setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

            YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
            setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

            LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair1._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

            endHibernate();


            startHibernateAtYard1111();
            // Temp-blocks every row of W1 except the first; TEST_ATTP01 is placed at W1A001.1 in
            // the next session.
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow() + 1, blTzPair1._tzBlock.getMaxRow(), blTzPair1._tzBlock.getMinColumn(), blTzPair1._tzBlock.getMaxColumn(),
                    StackStatusUtils.getStatusCharsForTempBlocked("", true));

            endHibernate();


            startHibernateAtYard1111();
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W1A001.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));

            endHibernate();

            startHibernateAtYard1111();
            Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
            theAsh1.setCheLastKnownLocPos(locForAsh);
            Serializable ash1Key = theAsh1.getPrimaryKey();

            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0201", null, "01", false);
            Serializable dischWi1Key = dischWi1.getPrimaryKey();
            Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi1);

            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0102", null, "02", false);
            Serializable dischWi2Key = dischWi2.getPrimaryKey();
            dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi2);

            dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
            dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
            dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);

            ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

            endHibernate();

            startHibernateAtYard1111();
            // correctWiOnItv is called for each discharge with the ASH, a carry position (AFT for
            // the first, FWD for the second) and the door direction, before the laden dispatch.
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi1, CarryPositionEnum.AFT, DoorDirectionEnum.WEST);
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi2, CarryPositionEnum.FWD, DoorDirectionEnum.EAST);

            endHibernate();

            startHibernateAtYard1111();

            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(),
                    QueueServerClass.getAsynchronousTransferType());
            CheAssignment assignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

            // reload the work instructions in this session
            dischWi1 = WorkInstruction.hydrate(dischWi1Key);
            dischWi2 = WorkInstruction.hydrate(dischWi2Key);

            IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
            // manuallyDispatchLadenItv takes the ASH and returns its work assignment. The asserts
            // then read both discharges' positions from the objects hydrated just above.
            WorkAssignment ladenOriginalItvWa = controlDispatcher.manuallyDispatchLadenItv(theAsh1);
            assertEquals("W2A001.1", dischWi1.getWiToPosition().getPosSlot());
            assertEquals("W2A003.1", dischWi2.getWiToPosition().getPosSlot());
            assertNotNull(dischWi1.getNextWorkInstruction());
            assertEquals("010011.1", dischWi1.getNextWorkInstruction().getWiToPosition().getPosSlot());

            assertNotNull(dischWi2.getNextWorkInstruction());
            assertEquals("020011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());


            endHibernate();

            //------------- send second ash ----------------
            startHibernateAtYard1111();
            theAsh1 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
            theAsh1.setCheLastKnownLocPos(locForAsh);
            ash1Key = theAsh1.getPrimaryKey();

            WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0203", null, "02", false);
            Serializable dischWi3Key = dischWi3.getPrimaryKey();
            Serializable uyv3Key = dischWi3.getWiUyv().getPrimaryKey();

            dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi3);

            WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0104", null, "01", false);
            Serializable dischWi4Key = dischWi4.getPrimaryKey();
            Serializable uyv4Key = dischWi4.getWiUyv().getPrimaryKey();
            dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi4);

            dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
            dischWi3.updateWiDoorDirection(DoorDirectionEnum.WEST);
            dischWi4.updateWiDoorDirection(DoorDirectionEnum.EAST);

            ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

            // dispatch the fourth work instruction ahead of the third
            dischWi4.updateWiItvDispatchOrder(1L);
            // ITV dispatch order 1 for the fourth discharge and 2 for the third puts the fourth
            // first.
            dischWi3.updateWiItvDispatchOrder(2L);

            endHibernate();

            startHibernateAtYard1111();
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi3, CarryPositionEnum.AFT, DoorDirectionEnum.WEST);
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi4, CarryPositionEnum.FWD, DoorDirectionEnum.EAST);

            endHibernate();

            startHibernateAtYard1111();
            dischWi3 = WorkInstruction.hydrate(dischWi3Key);
            dischWi4 = WorkInstruction.hydrate(dischWi4Key);
            ladenOriginalItvWa = controlDispatcher.manuallyDispatchLadenItv(theAsh1);
            // The second pair goes to lane B at W2B003.1 and W2B001.1. The follow-on slots end in
            // 0011.1, since both pairs use that yard suffix.
            assertEquals("W2B003.1", dischWi3.getWiToPosition().getPosSlot());
            assertEquals("W2B001.1", dischWi4.getWiToPosition().getPosSlot());
            assertNotNull(dischWi3.getNextWorkInstruction());
            assertEquals("020011.1", dischWi3.getNextWorkInstruction().getWiToPosition().getPosSlot());

            assertNotNull(dischWi4.getNextWorkInstruction());
            assertEquals("010011.1", dischWi4.getNextWorkInstruction().getWiToPosition().getPosSlot());

            endHibernate();
        } finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP02");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP03");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP04");
            endHibernate();
        }
    }

    // Same twin set-up, but both TZ blocks are limited to their first row, with blockers at
    // W1A001.1, W2A001.1, W2A003.1 and W2A005.1. Both discharges are then expected to carry the
    // slot FDEC instead of a TZ slot.
    public void testTwinDischToDifferentBlocksBothBlocksUnavailable() throws BizViolation {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0102";

        // Declared before the try so the same variable is used in every session inside it.
        Che theAsh1 = null;

        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
        blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

        DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
        blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

        YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair1._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow() + 1, blTzPair1._tzBlock.getMaxRow(), blTzPair1._tzBlock.getMinColumn(), blTzPair1._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair2._tzBlock, blTzPair2._tzBlock.getMinRow() + 1, blTzPair2._tzBlock.getMaxRow(), blTzPair2._tzBlock.getMinColumn(), blTzPair2._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));
        endHibernate();

        try {
            startHibernateAtYard1111();
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W1A001.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP02", "W2A001.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP03", "W2A003.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP04", "W2A005.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));

            endHibernate();

            startHibernateAtYard1111();
            theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
            theAsh1.setCheLastKnownLocPos(locForAsh);
            Serializable ash1Key = theAsh1.getPrimaryKey();

            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0201", null, "01", false);
            Serializable dischWi1Key = dischWi1.getPrimaryKey();
            Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi1);

            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0102", null, "02", false);
            Serializable dischWi2Key = dischWi2.getPrimaryKey();
            dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi2);

            dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
            dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
            dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);

            ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

            endHibernate();

            startHibernateAtYard1111();
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi1, CarryPositionEnum.AFT, DoorDirectionEnum.WEST);
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi2, CarryPositionEnum.FWD, DoorDirectionEnum.EAST);

            endHibernate();

            startHibernateAtYard1111();

            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(),
                    QueueServerClass.getAsynchronousTransferType());
            CheAssignment assignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

            // reload the work instructions in this session
            dischWi1 = WorkInstruction.hydrate(dischWi1Key);
            dischWi2 = WorkInstruction.hydrate(dischWi2Key);

            IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
            WorkAssignment ladenOriginalItvWa = controlDispatcher.manuallyDispatchLadenItv(theAsh1);
            assertEquals("FDEC", dischWi1.getWiToPosition().getPosSlot());
            assertEquals("FDEC", dischWi2.getWiToPosition().getPosSlot());

            endHibernate();


        } finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP02");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP03");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP04");
            endHibernate();
        }
    }
	// ASC task handler that testConsecutiveLoads uses to lift, land and complete the ASC work
	// instruction.
	private final AscTasks _ascTasks = new AscTasks();

	/**
	 * Testing consecutive loads
	 * @throws Exception
	 */
	public void testConsecutiveLoads() throws Exception
	{
		// Runs the first load through the ASC and ASH steps until it is CARRY_UNDERWAY. A second
		// ASH is then expected in the adjacent lane at W1B003.1, and a third, dispatched after the
		// first ASH is laden, at W1B003.2.
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		String equipmentId3 = "TEST0103";
		String equipmentId4 = "TEST0104";
		String equipmentId5 = "TEST0105";
		String equipmentId6 = "TEST0106";
		String equipmentId7 = "TEST0107";
		String equipmentId8 = "TEST0108";
		String equipmentId9 = "TEST0109";

		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

		endHibernate(); // commit

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2, (long) blTzPair._tzBlock.getAbnZIndexMax());

		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		// Unlike the other tests, the first ASH starts at the stack in the first row's max column,
		// built from the YardStack itself.
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMaxColumn());
		assertNull(stack.getStackStatusChars());
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), stack, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		endHibernate(); // commit

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		// create a work instruction for Decking
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0101", null, "01", false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		Serializable ufv1Key = loadWi1.getWiUfv().getPrimaryKey();
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		// Creates a CHE pool, an ASC point of work and an ASC CHE zoned to both blocks, set to
		// WORKING before the ASC move is given a work assignment.
		ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
		PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
		Che cheAsc1 = findOrCreateAscAssignZones("ASC_BLOCK_1", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
		cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

		endHibernate(); // commit
		

		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
		                                                            QueueServerClass.getAsynchronousTransferType());
		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment),
		                                                WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		// The returned work assignment's key is kept so the assignment can be re-hydrated in later
		// sessions.
		WorkAssignment waAsh1 = controlDispatcher.dispatch(cheAssignment);
		Serializable waAsh1Key = waAsh1.getPrimaryKey();
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());

		endHibernate(); // commit

		startHibernateAtYard1111();
		// Loads the unit's facility visit and takes its next work instruction, the ASC move.
		// findOrCreateWorkAssignment ties it to the ASC CHE, and processAscContainerLifted starts
		// it.
		UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufv1Key);
		WorkInstruction ascWi = theUfv.getNextWorkInstruction();
		Serializable ascWiKey = ascWi.getPrimaryKey();
		findOrCreateWorkAssignment(cheAsc1, ascWi);
		_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());

		endHibernate(); // commit

		startHibernateAtYard1111();
		ascWi = WorkInstruction.hydrate(ascWiKey);
		WorkAssignment ascWA = ascWi.getWiCheWorkAssignment();
		// Lands and completes the ASC move, then takes the first ASH through travel to the ASC,
		// exit from origin and arrival. After that the load must be CARRY_UNDERWAY and the ASH at
		// job step ATROWTOCOLLECTCNTR.
		_ascTasks.processAscContainerLanded(ascWA, null, null);
		_ascTasks.processAscOrderCompleted(ascWA, null);
		waAsh1 = WorkAssignment.hydrate(waAsh1Key);
		theAsh1 = Che.hydrate(ash1Key);
		_ashTasks.processAhtTravelToAscToLoad(waAsh1, new Date());
		_ashTasks.processAhtExitedOrigin(waAsh1, new Date());
		_ashTasks.processAhtAtAscToLoad(waAsh1, null, new Date());
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, loadWi1.getWiMoveStage());
		assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, theAsh1.getCheJobStepStateEnum());

		endHibernate(); // commit

		// Second ASH, we should get adjacent lane
		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		// The second ASH starts at the TZ block position, not at the stack used for the first.
		locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "",
		                                           EquipBasicLengthEnum.BASIC20, 1L);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();

		// create a work instruction for Decking
		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.2",
		                                                              "TEST0102", null, "01", false);
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		// Created and dispatched in the same session, unlike the first load.
		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
		                                          QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		WorkAssignment waAsh2 = controlDispatcher.dispatch(cheAssignment);
		waAsh2.getPrimaryKey();
		assertEquals("W1B003.1", loadWi2.getWiFromPosition().getPosSlot());

		endHibernate(); // commit

		// finish first ASH loaded and travelling to unload
		startHibernateAtYard1111();
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		waAsh1 = WorkAssignment.hydrate(waAsh1Key);
		// dispatchItvIfLaden with true returns the laden work assignment. It then gets the
		// travel-to-QC step after processAhtLoadedAtAsc runs on the original one.
		WorkAssignment ladenWa = controlDispatcher.dispatchItvIfLaden(waAsh1, true);
		_ashTasks.processAhtLoadedAtAsc(waAsh1, new Date());
		_ashTasks.processAhtTravelToQcToUnload(ladenWa, new Date());

		endHibernate(); // commit

		// Third ASH, we should get lane with unfinished WI
		startHibernateAtYard1111();
		Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh);
		Serializable ash3Key = theAsh3.getPrimaryKey();

		// create a work instruction for Decking
		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.2",
		                                                              "TEST0103", null, "01", false);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
		                                          QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		WorkAssignment waAsh3 = controlDispatcher.dispatch(cheAssignment);
		waAsh3.getPrimaryKey();
		// The third load shares yard suffix 0011.2 with the second and is expected on top of it at
		// W1B003.2.
		assertEquals("W1B003.2", loadWi3.getWiFromPosition().getPosSlot());

		endHibernate(); // commit
	}


	
	/**
	 * Checks the list of blocking stacks returned from the TZ yard block
	 */
	public void testListOfBlockingStacks()
	{
		// Opens one session and calls getListOfPotentiallyBlockingStacksFromListOfStacks for the
		// first stack of two blocks. Only the last boolean argument changes between each pair of
		// calls.
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		// WA is built from the wheeled TZ defaults. With the last flag true, the first stack's
		// list holds 4 stacks including itself; with it false, only itself.
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
		List<AbstractBin> stacks = blTzPair._tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		List<AbstractBin> blockingStacks = TransferZoneDeckerUtils.getListOfPotentiallyBlockingStacksFromListOfStacks(stacks.get(0), stacks, blTzPair._tzBlock.isStraddleBlock(), false, false, true);
		assertTrue(blockingStacks.contains(stacks.get(0)));
		assertEquals(4, blockingStacks.size());
		blockingStacks = TransferZoneDeckerUtils.getListOfPotentiallyBlockingStacksFromListOfStacks(stacks.get(0), stacks, blTzPair._tzBlock.isStraddleBlock(), false, false, false);
		assertTrue(blockingStacks.contains(stacks.get(0)));
		assertEquals(1, blockingStacks.size());

		// W1 uses the ASH straddle TZ changes. The true case gives 2 stacks, and the false case
		// again only the stack itself.
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
		stacks = blTzPair._tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		blockingStacks = TransferZoneDeckerUtils.getListOfPotentiallyBlockingStacksFromListOfStacks(stacks.get(0), stacks, blTzPair._tzBlock.isStraddleBlock(), false, false, true);
		assertTrue(blockingStacks.contains(stacks.get(0)));
		assertEquals(2, blockingStacks.size());
		blockingStacks = TransferZoneDeckerUtils.getListOfPotentiallyBlockingStacksFromListOfStacks(stacks.get(0), stacks, blTzPair._tzBlock.isStraddleBlock(), false, false, false);
		assertTrue(blockingStacks.contains(stacks.get(0)));
		assertEquals(1, blockingStacks.size());
		endHibernate();
	}

	

	/**
	 * Testing lane occupied penalty
	 *
	 * @throws Exception
	 */
	public void testLaneOccupiedPenalty() throws Exception {
		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0202";
		String equipmentId3 = "TEST0203";
		String equipmentId4 = "TEST0204";
		String equipmentId5 = "TEST0205";

		// A PersistenceTemplate transaction replaces the modified-penalties extension. It deletes
		// the existing one and creates a library extension from the test groovy file, scoped by
		// the operator, complex and facility gkeys joined with dots; gkeys 1, 2 and 3 would give
		// 1.2.3.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				ExtensionTestUtils.deleteExtension("TZDeckerModifiedPenaltiesProvider");
				Facility facility = ContextHelper.getThreadFacility();
				Serializable fcyGkey = facility.getFcyGkey();
				Complex complex = facility.getFcyComplex();
				Serializable cpxGkey = complex.getCpxGkey();
				Serializable oprGkey = complex.getCpxOperator().getOprGkey();
				String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString();
				ExtensionTestUtils.createLibraryGroovyExtension(ContextHelper.getThreadUserContext(),"testdata/DeckingTest/TZDeckerModifiedPenaltiesProvider.groovy", 
																ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress));
			}
		});

		// Sets the modified penalty value for key LANOCC to 10 through the provider in a yard
		// session. throwIfError fails the test if this step throws.
		sessionForYard1111().invokeRunnable(() -> {
			ITZDeckerModifiedPenaltiesProvider modifiedPenaltiesProvider = DeckingTestUtils.getModifiedPenaltiesProvider();
			modifiedPenaltiesProvider.setModifiedPenaltyValue("LANOCC", 10L);
		}).throwIfError();

		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());

		endHibernate(); // commit

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2, (long) blTzPair._tzBlock.getAbnZIndexMax());

		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate(); // commit

		// The five expected slots match testLoadDischargePenalty4Stack2LaneCaseDLDLD move for
		// move: W2A001.1, W2B007.1, W2A001.2, W2B005.1, W2A003.1.
		Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "2200",
		                                               "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");
		Long wiGkey2 = getPreparedLoadWIForDecking(equipmentId2, "2200",
		                                           "01.03.82", "0012.1", "02", 2L);
		verifyDeckingResult(wiGkey2, locForAsh, "W2B007.1");
		Long wiGkey3 = getPreparedDischargeWIForDecking(equipmentId3, "2200",
		                                                "01.04.82", "0022.1", "02", 3L);
		verifyDeckingResult(wiGkey3, locForAsh, "W2A001.2");
		Long wiGkey4 = getPreparedLoadWIForDecking(equipmentId4, "2200",
		                                           "01.05.82", "0013.1", "02", 4L);
		verifyDeckingResult(wiGkey4, locForAsh, "W2B005.1");
		Long wiGkey5 = getPreparedDischargeWIForDecking(equipmentId5, "2200",
		                                                "01.04.82", "0022.1", "02", 5L);
		verifyDeckingResult(wiGkey5, locForAsh, "W2A003.1");
		// Clean-up in a second transaction: it purges TEST0201, calls
		// purgeAddedPositionables(false) on this instance, and restores the system
		// modified-penalties extension at the user's scope.
		pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				InventoryTestUtils.purgeUnitsByEqId("TEST0201");
				AshTzDeckingSaTestSuite.this.purgeAddedPositionables(false);
				ExtensionTestUtils.deleteExtension("TZDeckerModifiedPenaltiesProvider");
				ExtensionTestUtils.createLibraryGroovyExtension(
						ContextHelper.getThreadUserContext(),
						"extension/system/TZDeckerModifiedPenaltiesProvider.groovy",
						ContextHelper.getThreadUserContext().getScopeCoordinate());
			}
		});

	}


    /**
     * Overweight twins dispatched to one ASH are decked to different lanes of the TZ.
     */
    public void testOverWeightTwinsToDifferentLanes() throws BizViolation {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0202";
        String equipmentId3 = "TEST0203";
        String equipmentId4 = "TEST0204";

        // Installs the test CHE weight-limit settings in a yard session before any block work; the
        // last line of the test sets the setting back to null.
        sessionForYard1111().invokeRunnable(() -> InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits()))
                .throwIfError();
        startHibernateAtYard1111();

        //Prepare and create
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();  // For e.g., block pair: 02CMP with W2

        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP",
                YardTestUtils.getDefaultAscBlockFieldChanges());

        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock,true);
        endHibernate();
        startHibernateAtYard1111();
        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section,
                blTzPair._tzBlock.getMinColumn());
        assertNull(stack.getStackStatusChars());
        // PROVIDE LOCATION
        LocPosition locForAsh =
                LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                        blTzPair._tzBlock,
                        "",
                        EquipBasicLengthEnum.BASIC20,
                        Long.valueOf(1));

        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh23 = ControlTestUtils.initAhtChe("ASH23", CheKindEnum.ASH);
        theAsh23.setCheLastKnownLocPos(locForAsh);
        Serializable ash23Key = theAsh23.getPrimaryKey();

        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey,
                "01.01.82", _qcCheKey, "0011.1", equipmentId2, null, "02", false);
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey,
                "01.02.82", _qcCheKey, "0012.1", equipmentId3, null, "02", false);

        Serializable loadWi1Key = loadWi1.getPrimaryKey();
        Serializable loadWi2Key = loadWi2.getPrimaryKey();

        Serializable uyv2Key = loadWi1.getWiUyv().getPrimaryKey();
        Serializable uyv3Key = loadWi2.getWiUyv().getPrimaryKey();
        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        // Both units weigh 30000 kg in goods and container weight. In testTwinLoads the same door
        // set-up without weights puts the pair in one lane (W2B007.1 and W2B005.1). Here the pair
        // is expected in two lanes, at W2A007.1 and W2B007.1.
        loadWi1.getWiUfv().getUfvUnit().updateGoodsAndCtrWtKg(30000d);
        loadWi2.getWiUfv().getUfvUnit().updateGoodsAndCtrWtKg(30000d);

        endHibernate();
        startHibernateAtYard1111();

        CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyv2Key, loadWi1.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferTypeRequest(false));
        CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyv3Key, loadWi2.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferTypeRequest(false));
        CheAssignment cheAssignment = new CheAssignment(ash23Key, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

        loadWi1=WorkInstruction.hydrate(loadWi1Key);
        loadWi2 = WorkInstruction.hydrate(loadWi2Key);
        // TEST1_TZDECKER_PROBLEM_TYPE holds the same TEST1_TZ_DECKER name that the other tests
        // pass as a literal.
        IControlDispatcher controlDispatcher = new BaseTzDeckingTestCase.TestControlDispatcher(TEST1_TZDECKER_PROBLEM_TYPE);
        WorkAssignment wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        assertEquals("W2A007.1",loadWi1.getWiFromPosition().getPosSlot());
        assertEquals("W2B007.1",loadWi2.getWiFromPosition().getPosSlot());

        endHibernate();
        sessionForYard1111().invokeRunnable(() -> setSetting(ArgoConfig.CHE_WEIGHT_LIMITS, null)).throwIfError();
    }

    // Sets the tank rail type on the primary container of a unit facility visit. It hydrates the
    // visit, resolves the Container from the unit's primary equipment, sets EQ_TANK_RAILS and
    // saves it. It needs an open session, and callers commit with endHibernate.
    private void updateTankRailType(Serializable inUfvGKey, TankRailTypeEnum inTankRailType) {
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
        Equipment eq = ufv.getUfvUnit().getPrimaryEq();
        Container ctr = Container.resolveCtrFromEq(eq);
        ctr.setFieldValue(ArgoRefField.EQ_TANK_RAILS, inTankRailType);
        _hibernateApi.update(ctr);
    }

    // Adds four ASC blocks with TZ blocks W1, W2, W3 and WA to the base block set-up, then lays
    // out the yard with bollards. A BizViolation from the layout is logged and not rethrown.
    @Override
    protected void createAllBlocksForTZDeckingTests() {
        super.createAllBlocksForTZDeckingTests();
        // 01CMP and 02CMP differ only in the fourth numeric argument (2 and 4), and 02CMP and
        // 03CMP only in the third. The first three TZ blocks use the ASH straddle field changes,
        // and WA uses the wheeled TZ defaults.
        DeckingTestUtils.findOrCreateAscBlocks("01CMP", TZ_WS_NAME1, 3, 3, 2, 2, NUM_TZ_TIERS, 1, false, TZBlockAssociationEnum.ROWHIGH, true,
                getBlockFieldChangesForAshTz(), false);
        DeckingTestUtils.findOrCreateAscBlocks("02CMP", TZ_WS_NAME2, 3, 3, 2, 4, NUM_TZ_TIERS, 1, false, TZBlockAssociationEnum.ROWHIGH, true,
                getBlockFieldChangesForAshTz(), false);
        DeckingTestUtils.findOrCreateAscBlocks("03CMP", TZ_WS_NAME3, 3, 3, 4, 4, NUM_TZ_TIERS, 1, false, TZBlockAssociationEnum.ROWHIGH, true,
                getBlockFieldChangesForAshTz(), false);
        DeckingTestUtils.findOrCreateAscBlocks("0ACMP", TZ_WS_NAMEA, 3, 3, 4, 4, NUM_TZ_TIERS, 1, false, TZBlockAssociationEnum.ROWHIGH, true,
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges(), false);
        try {
           ControlTestUtils.layoutYardWithBollards();
        } catch (BizViolation e) {
            Logger.getLogger(AshTzDeckingSaTestSuite.class.getName()).error(e.getMessage());
        }
    }

    // Supplies this suite's yard model code to the base class.
    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    // Reports whether the one-time block set-up already ran. A static flag backs it, so the answer
    // holds across the separate instances made for each test.
    @Override
    protected boolean isSetupInvoked() {
        return _setupInvokedForAshTest;
    }

    @Override
    protected void setSetupInvoked(boolean inSetupInvoked) {
        _setupInvokedForAshTest = inSetupInvoked;
    }

    // Field changes shared by every ASH TZ block: the straddle TZ defaults, the position label
    // formats, row names from the alpha bin name table for both standard and alternate row
    // conversions, SOUTH direction and a z-index range of 1 to 2. The max of 2 is what the
    // getAbnZIndexMax asserts expect.
    private FieldChanges getBlockFieldChangesForAshTz() {
        BinNameTable alphaBinNameTable = YardTestUtils.findOrCreateAlphaBinNameTable();
        FieldChanges tzBlockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        tzBlockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, TEST_WSTZ_FULL_POS_FORMAT);
        tzBlockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, TEST_WSTZ_POSITION_FORMAT);
        tzBlockFieldChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, alphaBinNameTable.getBntGkey());
        tzBlockFieldChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, alphaBinNameTable.getBntGkey());
        tzBlockFieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);
        tzBlockFieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MIN,Integer.valueOf(1));
        tzBlockFieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX,Integer.valueOf(2));

        return tzBlockFieldChanges;
    }

    // Static, so the one-time set-up flag is shared by all instances of this class.
    private static boolean _setupInvokedForAshTest = false;
    // Returned by getYardModelCode.
    private static final String YARD_MODEL_CODE = "77569";

    // These block prefixes match the literals 01, 02 and 03 passed to the work instruction
    // helpers.
    private static final String UFV_PREFIX = "TEST";
    private static final String BLOCK_PREFIX1 = "01";
    private static final String BLOCK_PREFIX2 = "02";
    private static final String BLOCK_PREFIX3 = "03";
    private static final String BLOCK_PREFIXA = "0A";
    // TZ block names paired with 01CMP, 02CMP, 03CMP and 0ACMP in
    // createAllBlocksForTZDeckingTests.
    private static final String TZ_WS_NAME1 = "W1";
    private static final String TZ_WS_NAME2 = "W2";
    private static final String TZ_WS_NAME3 = "W3";
    private static final String TZ_WS_NAMEA = "WA";
    // Tier count passed for each TZ block; the TZ max-tier asserts expect this value of 2.
    private static final int NUM_TZ_TIERS = 2;
    // Host label scheme and full UI position format for the TZ blocks, applied in
    // getBlockFieldChangesForAshTz. The full format has a part after a dot, as slots such as
    // W2A007.1 do.
    private static final String TEST_WSTZ_POSITION_FORMAT = "B2R2C3";
    private static final String TEST_WSTZ_FULL_POS_FORMAT = "B2R2C3.T1";

    // File and problem-type names matching the literals used in setUp and
    // testUrgencyBlockedPenalty.
    private static final String TEST1_TZDECKER_DATA_PROVIDER_FILE = "testdata/DeckingTest/TZDeckerTestDataProviderNonUrgentJobs.groovy";
    private static final String TEST1_TZDECKER_PROBLEM_TYPE = "TEST1_TZ_DECKER";
    private static final String TEST2_TZDECKER_DATA_PROVIDER_FILE = "testdata/DeckingTest/TZDeckerTestDataProviderUrgentJobs.groovy";
    private static final String TEST2_TZDECKER_PROBLEM_TYPE = "TEST2_TZ_DECKER";

    // Test and system versions of the modified-penalties provider, matching the paths that
    // testLaneOccupiedPenalty installs and restores.
    private static final String TEST_TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_FILE = "testdata/DeckingTest/TZDeckerModifiedPenaltiesProvider.groovy";
    private static final String DEFAULT_TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_FILE = "extension/system/TZDeckerModifiedPenaltiesProvider.groovy";
    private static final String TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_EXT_NAME = "TZDeckerModifiedPenaltiesProvider";
    private static final String DEFAULT_TZ_DECKER_DATA_PROVIDER_EXT_NAME = "TransferZoneDeckerDefaultDataProvider";

    // Ids of the blocker containers that tests place directly in TZ slots and later purge by id.
    private static final String EQID_ATTP1 = "TEST_ATTP01";
    private static final String EQID_ATTP2 = "TEST_ATTP02";
    private static final String EQID_ATTP3 = "TEST_ATTP03";
    private static final String EQID_ATTP4 = "TEST_ATTP04";

}
