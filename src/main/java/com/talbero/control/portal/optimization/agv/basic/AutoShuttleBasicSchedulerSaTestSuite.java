package com.talbero.control.portal.optimization.agv.basic;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinDschJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.optimization.extension.OptimizationExtensionTypes;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AutoShuttleBasicSchedulerSaTestSuite extends BaseMockEciControlTestCase {

	public AutoShuttleBasicSchedulerSaTestSuite(@NotNull String inS) {
		super(inS);
		// Runs at construction, before any test method, so the data provider and configuration
		// reader extensions already exist when runCustomAshScheduler looks them up by name.
		createCustomAshGroovyExtensions();
	}

	/**
	 * This name is both the extension name and the Groovy file's base name under
	 * testdata/groovy/ash; renaming one means renaming the other, and runCustomAshScheduler passes
	 * the same constant.
	 */
	private static final String TEST_ASH_BASIC_DATA_PROVIDER = "TestAshSchedulerBasicDataProvider";
	private static final String TEST_ASH_BASIC_CONFIGURATION_READER = "TestAshModelBasicConfigurationReader";

	/**
	 * Test Type : One Move Scheduler tests for Auto Shuttle
	 * Feature: <i>AgvBasicScheduler</i> run for an interblock move on a pool of auto shuttles.
	 *
	 * Test steps: 1) Configure the pool, 2) create a move on the pool and 3) Run the Basic Scheduler to optimize the
	 * moves.
	 *
	 * An assert is called to ensure the schedule returns control actions and then an assert is used to check if the
	 * assignment is dispatched for the move.
	 *
	 */
	public void testAhtSchedulerWithAutoShuttle() throws BizViolation {
		changeModelForYard1111("631412");
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAutoShuttles();

		TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
		interBlockJobTestData.reset();

		Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForPow(interBlockJobTestData);

		// put the carry CHE on the origin transfer zone block
		StackBlock wsTz = StackBlock.findStackBlock(interBlockJobTestData.getOriginAscBlockTzName());
		ControlTestUtils.updateAgvLastKnownPos(Arrays.asList(new Che[]{interBlockJobTestData.getCarryChe()}),
				Arrays.asList(new StackBlock[]{wsTz}));
		// The position update is closed out in its own session before the model is read in a fresh
		// one.
		endHibernate();

		startHibernateAtYard1111();
		AhtProblemSnapshot problemSnapshot = AgvTestUtils.readBasicAgvModelConfiguration();

		AhtSnapshotReader dbReader = new AhtSnapshotReader(ahtPoolGKey, Arrays.asList(new CheKindEnum[]{CheKindEnum.ASH}), problemSnapshot);
		IAhtModel modelData = dbReader.readModelFromDatabase();

		// Only ASH kind CHEs are read for the pool, and all auto shuttles were purged first, so
		// exactly one move and one worker must come back.
		assertTrue("Invalid number of moves", modelData.getMoves().size() == 1);
		assertTrue("Invalid number of workers", modelData.getWorkers().size() == 1);
		endHibernate();

		// start the scheduler
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(),
																				   ahtPoolGKey);
		// The cast requires the completion event to be an IAgvSchedulerSolveCompletionEvent; any
		// other event type fails here with a ClassCastException instead of an assert.
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent())
				.getControlActions();

		assertTrue(!controlActions.isEmpty());

		boolean moveDispatched = false;
		for (IAhtControlAction ca : controlActions) {
			// Moves are matched by name key against the unit id, so actions for other moves are
			// ignored.
			if (ca.getMove().getNameKey().equals(interBlockJobTestData.getUnitId())) {
				moveDispatched = true;
				// Control action types are a map keyed by category, with String values for
				// TRANSFER and ACTION.
				String transferType = ca.getControlActionType().getStructuredRepresentation()
										.get(ControlActionTypeCategory.TRANSFER);
				String action = ca.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.ACTION);
				assertTrue("Move is not dispatched", "Dispatch".equals(action));
				// An interblock move via the origin transfer zone is expected as Asynchronous
				// transfer, not a direct hand-off.
				assertTrue("Move should be dispatched for indirect transfer.", "Asynchronous".equals(transferType));
			}
		}
		// This guards against an empty loop result: the list can be non-empty yet hold no action
		// for this unit.
		assertTrue("Scheduler did NOT return an action for the move.", moveDispatched);
		// A fresh session is opened to read the work assignment the scheduler persisted.
		startHibernateAtYard1111();
		WorkAssignment wa = getControlFinder().findFirstPendingWorkAssignmentForChe(interBlockJobTestData.getCarryChe(),
																					WaMovePurposeEnum.ITV_RECEIVE);
		// assert
		assertNotNull(wa);
		// The carry work instruction must be decked with GROUND restriction.
		assertTrue("Decking restriction should be GROUNDED.",
				   DeckingRestrictionEnum.GROUND.equals(interBlockJobTestData.getCarryWi().getWiDeckingRestrict()));
		endHibernate();
	}

	/**
	 * Test Type : Twin Moves Scheduler tests for Auto Shuttle with Vessel Feature: Twins with mis-matched door directions
	 *
	 * Test steps: 1) Configure AHTs 2) create a twin load move on pool of ITVs with mis-matched door direction
	 * 3) Run the custom scheduler to optimize the moves.
	 *
	 * An assert is called to ensure the schedule is successful and then an assert is used to check if each move in the
	 * twin is dispatched to different AHTs.
	 *
	 */
	public void testTwinLoadWithMisMatchedDoorDirection() throws BizViolation {

		changeModelForYard1111("653191");
		LogUtils.setLogLevel(AgendaKnowledgeHelper.class, Level.ALL);
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAhts();

		TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		twinLoadData.reset(true);

		ControlTestUtils.initAhtChe("SH653191", CheKindEnum.ASH);
		ControlTestUtils.layoutYardWithBollards();

		// update door directions so that the fourth one differs from the others
		twinLoadData.updateDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
			DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);

		// Assign ahts and pools with twins to ahts
		Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);
		endHibernate();

		// Run custom ASH scheduler instance
		runCustomAshScheduler(ahtPoolGKey);

		startHibernateAtYard1111();
		// A null work assignment here means the scheduler did not pre-dispatch that half of the
		// twin.
		WorkAssignment firstTwinWa = twinLoadData.getCarryWi1().getWiItvWorkAssignment();
		WorkAssignment secondTwinWa = twinLoadData.getCarryWi2().getWiItvWorkAssignment();

		// Asserts: both moves should have WAs; dispatched to different AHT
		assertTrue("Twin moves are with mis-matched door directions are NOT pre-dispatched",
				   firstTwinWa != null && secondTwinWa != null);
		// Different CHEs mean each container went as a single carry, not as a twin carry.
		assertTrue("Twins with mis-matched door directions should be dispatched to 2 auto shuttles as single-carry",
				   !firstTwinWa.getWorkassignmentChe().equals(secondTwinWa.getWorkassignmentChe()));
		endHibernate();
	}

	/**
	 * Test Type : Twin Moves Scheduler tests for Auto Shuttle with Vessel or Yard Feature: Twin Option Enabled in the
	 * model. Twins moves from Different container blocks of same gang assigned to PoW
	 *
	 * Test steps: 1) Configure AHTs 2) create two twin moves from different Origins on pool of ITVs 3) Run the Basic
	 * Scheduler to optimize the moves.
	 *
	 * An assert is called to ensure the schedule is successful and then an assert is used to check twin move is
	 * dispatched to different AHTs.
	 *
	 */
	public void testTwinsWithDifferentOrigins() throws BizViolation {
		changeModelForYard1111("653192");
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAhts();

		TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getTwinLoadFromDiffOriginData();
		twinLoadData.reset();
		ControlTestUtils.initAhtChe("SH653192", CheKindEnum.ASH);
		ControlTestUtils.layoutYardWithBollards();

		// update door directions to be matching
		twinLoadData.updateDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
				DoorDirectionEnum.AFT);

		Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);
		endHibernate();

		// run the scheduler
		runCustomAshScheduler(ahtPoolGKey);
		startHibernateAtYard1111();
		WorkAssignment firstTwinWa = twinLoadData.getCarryWi1().getWiItvWorkAssignment();
		WorkAssignment secondTwinWa = twinLoadData.getCarryWi2().getWiItvWorkAssignment();

		// Asserts: both moves should have WAs
		assertTrue("Twin moves from different blocks are NOT pre-dispatched",
				   firstTwinWa != null && secondTwinWa != null);
		// Matching doors but different origin blocks must still split the twin over two shuttles.
		assertTrue("Twins moves from different blocks should be dispatched to 2 auto shuttles as single-carry",
				   !firstTwinWa.getWorkassignmentChe().equals(secondTwinWa.getWorkassignmentChe()));

		endHibernate();
	}

	/**
	 * Test Type : Twin Moves Scheduler tests for Auto Shuttle with Vessel or Yard Feature: Twin Option Enabled in the
	 * model. Twins moves from same container block of same gang assigned to PoW.wiTwinIntendedCarry is false
	 *
	 * Test steps: 1) Configure AHTs 2) create a twin moves on pool of ITVs. Update wiTwinIntendedCarry value for twin
	 * moves 3) Run the Basic Scheduler to optimize the moves.
	 *
	 * An assert is called to ensure the schedule is successful and then an assert is used to check twin move is
	 * dispatched to different AHTs as per twin property : wiTwinIntendedCarry = false
	 *
	 */
	public void testSingleBuildTwinWithSameOrigins() throws BizViolation {
		changeModelForYard1111("653192");
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAhts();
		TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		twinLoadData.reset();

		ControlTestUtils.initAhtChe("SH653192", CheKindEnum.ASH);
		// Two shuttles are created so the pair can be split across different carriers.
		ControlTestUtils.initAhtChe("SH653193", CheKindEnum.ASH);
		ControlTestUtils.layoutYardWithBollards();

		// update door directions to be matching
		twinLoadData.updateDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
				DoorDirectionEnum.AFT);

		Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);
		endHibernate();

		// update the twin intents of the moves
		startHibernateAtYard1111();
		twinLoadData.getCarryWi1().updateWiTwinIntendedFetch(false);
		twinLoadData.getCarryWi1().updateWiTwinIntendedCarry(false);
		twinLoadData.getCarryWi1().updateWiTwinIntendedPut(true);
		twinLoadData.getCarryWi2().updateWiTwinIntendedFetch(false);
		twinLoadData.getCarryWi2().updateWiTwinIntendedCarry(false);
		twinLoadData.getCarryWi2().updateWiTwinIntendedPut(true);
		endHibernate();

		runCustomAshScheduler(ahtPoolGKey);
		startHibernateAtYard1111();
		WorkAssignment firstTwinWa = twinLoadData.getCarryWi1().getWiItvWorkAssignment();
		WorkAssignment secondTwinWa = twinLoadData.getCarryWi2().getWiItvWorkAssignment();

		// Asserts: both moves should have WAs
		assertTrue("Twin moves from one block should have been pre-dispatched",
				   firstTwinWa != null && secondTwinWa != null);
		// The split here comes only from wiTwinIntendedCarry being false, since origin and door
		// directions match.
		assertTrue("Twin moves from one block should be dispatched to 2 different auto shuttles if wiTwinIntendedCarry is false",
				   !firstTwinWa.getWorkassignmentChe().equals(secondTwinWa.getWorkassignmentChe()));

		endHibernate();
	}

	/**
	 * Test Type : Twin Moves Scheduler tests for Auto Shuttle with Vessel Feature: Twin Option Enabled in the model.
	 * Twins moves from same import block but to different destinations.
	 *
	 * Test steps: 1) Configure AHTs 2) create a twin moves on pool of ITVs 3) Run the Basic Scheduler to optimize the
	 * moves.
	 *
	 * An assert is called to ensure the schedule is successful and then an assert is used to check twin move is
	 * dispatched to SAME AHT
	 *
	 */
	public void testTwinsWithDifferentDestinations() throws BizViolation {

		changeModelForYard1111("653193");
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAhts();
		TlsVesselTwinDschJobTestData twinDischDataToDiffBlock = setupTwinDischDataToDiffBlock();
		twinDischDataToDiffBlock.reset();

		ControlTestUtils.initAhtChe("SH653193", CheKindEnum.ASH);
		ControlTestUtils.layoutYardWithBollards();

		// update door directions to be matching
		twinDischDataToDiffBlock.updateDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
				DoorDirectionEnum.AFT);

		Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinDischDataToDiffBlock);
		endHibernate();

		// run the scheduler
		runCustomAshScheduler(ahtPoolGKey);
		startHibernateAtYard1111();
		WorkAssignment firstTwinWa = twinDischDataToDiffBlock.getCarryWi1().getWiItvWorkAssignment();
		WorkAssignment secondTwinWa = twinDischDataToDiffBlock.getCarryWi2().getWiItvWorkAssignment();

		// Asserts: both moves should have WAs
		assertTrue("Twin discharges to different destination are NOT pre-dispatched",
				   firstTwinWa != null && secondTwinWa != null);
		// Unlike loads, a discharge twin to different destinations still goes on one shuttle.
		assertTrue("Twins discharges to different destination should be dispatched to one auto shuttle",
				   firstTwinWa.getWorkassignmentChe().equals(secondTwinWa.getWorkassignmentChe()));
		endHibernate();
	}

	/**
	 * Setup to create twin discharge data moving container towards different destination
	 */
	private static TlsVesselTwinDschJobTestData setupTwinDischDataToDiffBlock() {
		// Only the second put CHE, block, transfer zone and destination are overridden; the first
		// destination keeps the test data values.
		TlsVesselTwinDschJobTestData twinDataToDiffdest = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
		twinDataToDiffdest.setPutChe2Name("ASC09W");
		twinDataToDiffdest.setDest2AscBlockName("A09");
		twinDataToDiffdest.setDest2AscBlockTzName("W09");
		twinDataToDiffdest.setDestination2("A09A02.A");
		return twinDataToDiffdest;
	}

	/**
	 * Run Custom Ash Scheduler
	 *
	 */
	private ISolveStatusEvent runCustomAshScheduler(Serializable inAhtPoolGkey) {
		// Only the data provider name is tied to an extension created here; the solve strategy and
		// config provider names are passed as literals and must already resolve elsewhere.
		return AgvTestUtils.runCustomAgvScheduler(inAhtPoolGkey, getTestUserContextAtYrd1111(),
				TEST_ASH_BASIC_DATA_PROVIDER,
				"AgvSchedulerBasicSolveStrategy",
				"AgvSchedulerBasicConfigProvider");
	}

	/**
	 * Create AGV custom Groovy extensions
	 */
	private void createCustomAshGroovyExtensions() {
		startHibernateAtYard1111();
		// Create data provider and configuration reader extensions which we need for basic configuration.
		String dataProviderGroovy =
				TestFileUtils.getFileContentsAsString("testdata/groovy/ash/" + TEST_ASH_BASIC_DATA_PROVIDER + ".groovy");

		// Created at global scope so the scheduler finds it regardless of the yard scope it runs
		// in.
		ExtensionTestUtils.createOrUpdateExtension(
				getTestUserContextAtYrd1111(),
				OptimizationExtensionTypes.OPT_DATA_PROVIDER.getTypeId(),
				ExtensionLanguageEnum.GROOVY,
				TEST_ASH_BASIC_DATA_PROVIDER,
				dataProviderGroovy,
				ScopeCoordinates.GLOBAL_SCOPE
		);

		// The configuration reader is stored as a library code extension, not an optimization
		// extension type.
		AgvTestUtils.createLibraryCodeExtension(getTestUserContextAtYrd1111(),
				TEST_ASH_BASIC_CONFIGURATION_READER, "testdata/groovy/ash/" + TEST_ASH_BASIC_CONFIGURATION_READER + ".groovy");

		endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(AutoShuttleBasicSchedulerSaTestSuite.class);
}
