/*
 * Tests LoadMoveBackreachPriorityComponent against a crane-inventory model with a single trolley,
 * yard load moves and an ASH whose pool owns the point of work. Each scenario places moves at yard
 * positions, writes the models through the harness, creates the ASH and pool, and then reads an
 * advanced ASH snapshot filled in by an AhtZoneProvider. The backreach scenarios run the component
 * many times on one shared snapshot. Each run supplies a fixed lane count through a test subclass
 * and first re-includes every move, so exclusions from an earlier run do not carry over. Another
 * scenario drives one move through an ITV receive and a laden dispatch, then expects exactly one
 * pending carry-complete move.
 */
package com.talbero.control.business.ash.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtZoneProvider;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.ash.harness.AutoShuttleWorkflowMixin;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.YardModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LoadMoveBackreachPriorityComponentSaTestSuite extends BaseCraneInventoryTest implements AutoShuttleWorkflowMixin {

	/**
	 * Short name of the ASH that setupAshAndPool creates; completeItvReceiveForMove looks the same
	 * machine up again by this name.
	 */
	private static final String SH01 = "SH01";

	/**
	 * Holds the gkey of the ASH created in setupAshAndPool so lambdas run in later sessions, such
	 * as dispatchLadenShuttle, can read it; it is zero until setupAshAndPool has run.
	 */
	private final AtomicLong _sho1Gkey = new AtomicLong();

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Sets the component's log level to ALL before every test, so its include and exclude
	 * decisions show in the test log.
	 */
	@Before
	public void preRun() {
		LogUtils.setLogLevel(LoadMoveBackreachPriorityComponent.class, Level.ALL);
	}

	@Test
	public void testLoadMoveBackreachPriorityComponent() {
		QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
		YardModel yardModel = builder.getYardModel();

		QcMoveBuilder move1 = builder.createLoadMove();
		move1.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));

		QcMoveBuilder move2 = builder.createLoadMove();
		move2.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 3));

		QcMoveBuilder move3 = builder.createLoadMove();
		move3.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 4));

		// The models must be written before setupAshAndPool, which loads the point of work by the
		// builder's pow gkey.
		harness().writeModels(builder);

		Long ahtPoolGkey = setupAshAndPool(builder.getPowGkey());
		AhtZoneProvider zoneProvider = new AhtZoneProvider();
		// One snapshot and zone provider serve every run below; the provider's moves map is passed
		// to each run.
		AhtProblemSnapshot snapshot = prepareSnapshot(zoneProvider, ahtPoolGkey);

		//Reach fits to stacks
		runLoadMoveBackreachPriorityComponent(snapshot, 3, zoneProvider);
		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId(), move3.getUnitId()));

		//Less than 3 spots. Selection: move1 at stack with 2 moves, move2
		runLoadMoveBackreachPriorityComponent(snapshot, 2, zoneProvider);
		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));
		assertMoveIsNotIncluded(snapshot, ImmutableList.of(move3.getUnitId()));

		//Less than 3 spots. Selection: move1 at stack with 2 moves
		runLoadMoveBackreachPriorityComponent(snapshot, 1, zoneProvider);
		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId()));
		assertMoveIsNotIncluded(snapshot, ImmutableList.of(move2.getUnitId(), move3.getUnitId()));

		//No selection
		runLoadMoveBackreachPriorityComponent(snapshot, 0, zoneProvider);
		// With zero available lanes, each of the three moves is expected to end excluded.
		assertMoveIsNotIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId(), move3.getUnitId()));
	}

	@Test
	public void testBackreachPriorityForTwins() {
		QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
		YardModel yardModel = builder.getYardModel();

		QcMoveBuilder move1 = builder.createLoadMoveLength20();
		move1.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));

		QcMoveBuilder move2 = builder.createLoadMoveLength20();
		move2.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 2));

		// Twinned pairs are always asserted together below, so the component is expected to keep
		// or drop both moves of a twin as a unit.
		move1.twinWith(move2);

		QcMoveBuilder move3 = builder.createLoadMoveLength20();
		move3.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 3));

		QcMoveBuilder move4 = builder.createLoadMoveLength20();
		move4.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 4));

		move3.twinWith(move4);

		harness().writeModel(builder);

		Long ahtPoolGkey = setupAshAndPool(builder.getPowGkey());
		AhtZoneProvider zoneProvider = new AhtZoneProvider();
		AhtProblemSnapshot snapshot = prepareSnapshot(zoneProvider, ahtPoolGkey);

		//Reach fits to stacks
		runLoadMoveBackreachPriorityComponent(snapshot, 3, zoneProvider);
		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId(), move3.getUnitId(), move4.getUnitId()));

		//Less than 3 spots. Selected move3, move4 as they are in stack with 4 moves
		runLoadMoveBackreachPriorityComponent(snapshot, 2, zoneProvider);
		// Even with only 2 lanes, all four moves are still expected to stay included.
		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId(), move3.getUnitId(), move4.getUnitId()));

		//Move1 and move2 are 2 spots away, move3 and move4 are not.
		runLoadMoveBackreachPriorityComponent(snapshot, 1, zoneProvider);
		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));
		assertMoveIsNotIncluded(snapshot, ImmutableList.of(move3.getUnitId(), move4.getUnitId()));

		//No selection
		resetMoves(snapshot);
		runLoadMoveBackreachPriorityComponent(snapshot, 0, zoneProvider);
		assertMoveIsNotIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId(), move3.getUnitId(), move4.getUnitId()));
	}

	@Test
	public void testFetchFakeCarryCompleteMoves() {
		QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
		YardModel yardModel = builder.getYardModel();
		// The config enabling CONTROL_ASH_QUEUE_NEXT_ORDER is written together with the builder at
		// the writeModels call below.
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true);

		// Only move1 is driven through receive and dispatch; the other two load moves stay pending
		// and are not expected to count as carry complete.
		QcMoveBuilder move1 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));

		builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1));

		builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 2, 1, 1));

		harness().writeModels(configModel, builder);
		// The yard is laid out with bollards before the ASH is created and dispatched.
		layoutYard();
		setupAshAndPool(builder.getPowGkey());

		completeItvReceiveForMove(move1.getWiGkey(), _sho1Gkey.get());
		// The laden dispatch returns a work assignment gkey, which is then marked as arrived at
		// its destination for a VeslLoad move; this is the state that
		// fetchPendingCarryCompleteMoves is expected to pick up.
		markArriveAtDestination(dispatchLadenShuttle(), WiMoveKindEnum.VeslLoad);

		session().openAndRun(() -> {
			List<WorkInstruction> wiList = new LoadMoveBackreachPriorityComponent()
					.fetchPendingCarryCompleteMoves(ImmutableSet.of(builder.getPowGkey()));

			// Of the three load moves, only move1 went through receive, dispatch and arrival, so a
			// count of 1 is expected.
			Assert.assertEquals("CARRY_COMPLETE move count must be: ", 1, wiList.size());
		});
	}

	private void layoutYard() {
		session().openAndRun(() -> ControlTestUtils.layoutYardWithBollards());
	}

	/**
	 * Asks the control dispatcher for a laden ITV dispatch of the ASH stored in _sho1Gkey and
	 * returns the gkey of the resulting work assignment; setupAshAndPool must have run first.
	 */
	private Long dispatchLadenShuttle() {
		return session().openAndGet(() -> {
			IControlDispatcher controlDispatcher = (IControlDispatcher) getRoasteryBean("controlDispatcher");
			DispatchResult dr = controlDispatcher.attemptLadenItvDispatchAndReturnDr((Che) getEntity(Che.class, _sho1Gkey.get()));
			return (Long) dr.getWorkassignmentGkey();
		});
	}

	/**
	 * Works in two sessions. The first finds or creates an ITV_RECEIVE work assignment for the ASH
	 * and the instruction, switches its job type to AGV_ROW_RECEIVE and keeps its gkey. The second
	 * session runs that work assignment's workflow and completes it.
	 */
	private void completeItvReceiveForMove(@NotNull Long inWiGkey) {
		// An AtomicLong carries the work assignment gkey out of the first lambda, which cannot
		// assign a local variable.
		var waGkey = new AtomicLong();
		session().openAndRun(() -> {
			Che ash = Che.findCheByShortName(SH01, ContextHelper.getThreadYard());
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
			WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(ash, wi, WaMovePurposeEnum.ITV_RECEIVE); //Call creates WA
			Assert.assertNotNull(wa);
			waGkey.set(wa.getWorkassignmentGkey());
			wa.updateJobType(CheInstructionTypeEnum.AGV_ROW_RECEIVE);
		});

		session().openAndRun(() -> {
			WorkflowExecution we = execute(waGkey.get());
			we.complete();
		});
	}

	/**
	 * Only moves whose name key appears in the list are checked, so an id missing from the
	 * snapshot or an empty list passes without any assertion.
	 */
	private static void assertMoveIsNotIncluded(AhtProblemSnapshot inSnapshot, List<String> inMoves) {
		for (IAhtMove move : inSnapshot.getMoves()) {
			if (inMoves.contains(move.getNameKey())) {
				Assert.assertTrue(!move.isIncluded());
			}
		}
	}

	/**
	 * Checks listed moves the same way as assertMoveIsNotIncluded, so ids absent from the snapshot
	 * are not caught here either.
	 */
	private static void assertMoveIsIncluded(AhtProblemSnapshot inSnapshot, List<String> inMoves) {
		for (IAhtMove move : inSnapshot.getMoves()) {
			if (inMoves.contains(move.getNameKey())) {
				Assert.assertTrue(move.isIncluded());
			}
		}
	}

	/**
	 * Re-includes every move before running, so each call is judged on its own lane count even
	 * though the tests share one snapshot. The lane count becomes the value that the test subclass
	 * reports for every point of work.
	 */
	private void runLoadMoveBackreachPriorityComponent(AhtProblemSnapshot inSnapshot, Integer inAvailableLanes, AhtZoneProvider inZoneProvider) {
		resetMoves(inSnapshot);
		session().openAndRun(() ->
			new TestLoadMoveBackreachPriorityComponent(inAvailableLanes.longValue()).
					processLoadMoves(inSnapshot, inZoneProvider.getMovesMap())
		);
	}

	/**
	 * Calls includeMove with the reason "Reset" on each move in the snapshot, undoing any
	 * exclusion from an earlier run.
	 */
	private static void resetMoves(AhtProblemSnapshot inSnapshot) {
		for (IAhtMove move : inSnapshot.getMoves()) {
			move.includeMove("Reset");
		}
	}

	/**
	 * Loads the advanced ASH configuration, installs an ASH_ADVANCED configuration provider and
	 * the pool key, then lets the zone provider set up zones and add its registered moves. Later
	 * runs pass the same provider's moves map, so the snapshot and the map describe the same
	 * moves.
	 */
	private AhtProblemSnapshot prepareSnapshot(AhtZoneProvider inZoneProvider, Long inAhtPoolGkey) {
		return session().openAndGet(() -> {
			AhtProblemSnapshot snapshot = AgvTestUtils.readAdvancedAshModelConfiguration();
			snapshot.setConfigurationProvider(new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
			snapshot.setAgvPoolKey(inAhtPoolGkey);
			inZoneProvider.provideAgvZones(snapshot);
			snapshot.getMoves().addAll(inZoneProvider.getRegisteredMoves());
			return snapshot;
		});
	}

	/**
	 * Creates ASH SH01 and records its gkey. It makes the ASH's pool the owner pool of the point
	 * of work and returns that pool's gkey, which prepareSnapshot uses as the snapshot's pool key.
	 */
	private Long setupAshAndPool(Long inPowGkey) {
		return session().openAndGet(() -> {
			Che ash = ControlTestUtils.initAhtChe(SH01, CheKindEnum.ASH);
			_sho1Gkey.set(ash.getCheGkey());
			PointOfWork pow = (PointOfWork) getEntity(PointOfWork.class, inPowGkey);
			pow.setPointofworkOwnerPool(ash.getChePool());
			return ash.getChePool().getPoolGkey();
		});
	}

	/**
	 * Replaces the real backreach availability lookup with a constant, so a test controls how many
	 * lanes each point of work reports.
	 */
	private static class TestLoadMoveBackreachPriorityComponent extends LoadMoveBackreachPriorityComponent {

		private Long _availableLanes = -1L;

		private TestLoadMoveBackreachPriorityComponent(Long inAvailableLanes) {
			_availableLanes = inAvailableLanes;
		}

		/**
		 * Maps every point of work gkey it is given to the same lane count; an empty list yields
		 * an empty map.
		 */
		@Override
		protected Map<Long, Long> findBackreachAvailability (@NotNull AhtProblemSnapshot inSnapshot, List<Long> inPowGkeys) {
			Map<Long, Long> occupancyMap = new HashMap<>(inPowGkeys.size());
			for (Long powGkey : inPowGkeys) {
				occupancyMap.put(powGkey, _availableLanes);
			}
			return occupancyMap;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(LoadMoveBackreachPriorityComponentSaTestSuite.class);
}
