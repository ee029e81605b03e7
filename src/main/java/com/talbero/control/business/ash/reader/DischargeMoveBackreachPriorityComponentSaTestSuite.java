/*
 * Session tests that build a single-trolley quay crane with discharge moves, give its point of
 * work to a new ASH pool, load the moves into an advanced AHT snapshot, and then run the backreach
 * priority component with stubbed lane occupancy. Each test follows the same order: write the
 * model, set up the pool, prepare the snapshot, discharge chosen containers to the backreach, then
 * run and assert. Every run first marks all moves included, so each assertion reflects only the
 * latest run. The stub subclass reports one fixed occupied-lane count for every point of work,
 * treats a container as in backreach only when its work-instruction gkey is in a given list, and
 * turns prefetch off.
 */
package com.talbero.control.business.ash.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtZoneProvider;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * This is a session test suite for discharge move backreach priority component test
 *
 *
 */
public class DischargeMoveBackreachPriorityComponentSaTestSuite extends BaseCraneInventoryTest implements QuayCraneMixin {

	/**
	 * Id of the ASH machine created in setupAhtPool, whose pool becomes the owner of the crane's
	 * point of work.
	 */
	private static final String SH01 = "SH01";

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Checks inclusion of two single discharge moves, one of whose containers is in backreach,
	 * for different numbers of occupied backreach lanes:
	 * <ol>
	 *     <li>With three or two occupied lanes both moves are included</li>
	 *     <li>With one occupied lane only the move with the container in backreach is included</li>
	 *     <li>With no occupied lanes no move is included</li>
	 * </ol>
	 */
	@Test
	public void testPriorityForSingleMoves() throws BizViolation {

		QuayCraneInventoryModelBuilder con1 = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = con1.createDischargeMove();
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = con1.createDischargeMove();

		// The model must be written before setupAhtPool, which loads the point of work by gkey.
		harness().writeModel(con1);

		Long ahtPoolGkey = setupAhtPool(con1.getPowGkey());
		// The same provider instance must be used for prepareSnapshot, which takes its registered
		// moves, and for every run, which passes its moves map to the component.
		AhtZoneProvider zoneProvider = new AhtZoneProvider();
		AhtProblemSnapshot snapshot = prepareSnapshot(ahtPoolGkey, zoneProvider);

		// Only move1's container is discharged to the backreach; move2 stays on the vessel.
		dischargeToBackreach(con1.getPowGkey(), con1.getQcGKey(), move1.getUnitRef(), move1.getTranId(),
				move1.getUnitId(), move1.getPosOnVessel(), true);

		// Three, then two occupied lanes: both moves are expected to stay included.
		runDischargeMoveBackreachPriorityComponent(snapshot, 3, zoneProvider);

		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));

		runDischargeMoveBackreachPriorityComponent(snapshot, 2, zoneProvider);

		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));

		// With one occupied lane only move1, whose container is in the backreach, is expected to
		// stay included.
		runDischargeMoveBackreachPriorityComponent(snapshot, 1, zoneProvider);

		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId()));
		assertMoveIsNotIncluded(snapshot, ImmutableList.of(move2.getUnitId()));

		// With zero occupied lanes both moves are expected to be excluded.
		runDischargeMoveBackreachPriorityComponent(snapshot, 0, zoneProvider);

		assertMoveIsNotIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));
	}

	/**
	 * Checks inclusion of two single discharge moves whose containers are in backreach:
	 * <ol>
	 *     <li>With two occupied lanes both moves are included</li>
	 *     <li>After one of the moves goes to carry underway, both moves are still included with one occupied lane</li>
	 * </ol>
	 */
	@Test
	public void testPriorityForSingleMovesWithCarryUnderwayMove() throws BizViolation {
		QuayCraneInventoryModelBuilder con1 = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = con1.createDischargeMove();
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = con1.createDischargeMove();

		harness().writeModel(con1);

		Long ahtPoolGkey = setupAhtPool(con1.getPowGkey());
		AhtZoneProvider zoneProvider = new AhtZoneProvider();
		AhtProblemSnapshot snapshot = prepareSnapshot(ahtPoolGkey, zoneProvider);

		dischargeToBackreach(con1.getPowGkey(), con1.getQcGKey(), move1.getUnitRef(), move1.getTranId(),
				move1.getUnitId(), move1.getPosOnVessel(), true);
		dischargeToBackreach(con1.getPowGkey(), con1.getQcGKey(), move2.getUnitRef(), move2.getTranId(),
				move2.getUnitId(), move2.getPosOnVessel(), true);

		// Both work-instruction gkeys are listed, so the stub reports both containers as in
		// backreach at two occupied lanes.
		runDischargeMoveBackreachPriorityComponent(snapshot, zoneProvider, 2, ImmutableList.of(move1.getWiGkey(), move2.getWiGkey()));

		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));

		// The stage change runs in its own session so the next run reads move1 as carry underway.
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, move1.getWiGkey());
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		});

		// Now only move2 is listed and occupancy drops to one lane, yet both moves are still
		// expected to be included.
		runDischargeMoveBackreachPriorityComponent(snapshot, zoneProvider, 1, ImmutableList.of(move2.getWiGkey()));

		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));
	}

	/**
	 * Checks inclusion of two pairs of twin discharge moves, the containers of the second pair being in backreach,
	 * for different numbers of occupied backreach lanes:
	 * <ol>
	 *     <li>With two occupied lanes all moves are included</li>
	 *     <li>With one occupied lane only the first pair is included</li>
	 *     <li>With no occupied lanes no move is included</li>
	 * </ol>
	 */
	@Test
	public void testPriorityForTwinMoves() throws BizViolation {
		QuayCraneInventoryModelBuilder con1 = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = con1.createDischargeMove();
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = con1.createDischargeMove();
		// Moves are paired as twins, move1 with move2 and move3 with move4.
		move1.twinWith(move2);
		QuayCraneInventoryModelBuilder.QcMoveBuilder move3 = con1.createDischargeMove();
		QuayCraneInventoryModelBuilder.QcMoveBuilder move4 = con1.createDischargeMove();
		move3.twinWith(move4);

		harness().writeModel(con1);

		Long ahtPoolGkey = setupAhtPool(con1.getPowGkey());
		AhtZoneProvider zoneProvider = new AhtZoneProvider();
		AhtProblemSnapshot snapshot = prepareSnapshot(ahtPoolGkey, zoneProvider);

		// Only the second pair's containers go to the backreach.
		dischargeToBackreach(con1.getPowGkey(), con1.getQcGKey(), move3.getUnitRef(), move3.getTranId(),
				move3.getUnitId(), move3.getPosOnVessel(), true);
		dischargeToBackreach(con1.getPowGkey(), con1.getQcGKey(), move4.getUnitRef(), move4.getTranId(),
				move4.getUnitId(), move4.getPosOnVessel(), true);

		runDischargeMoveBackreachPriorityComponent(snapshot, 2, zoneProvider);

		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId(), move3.getUnitId(), move4.getUnitId()));

		runDischargeMoveBackreachPriorityComponent(snapshot, 1, zoneProvider);

		// With one lane the first pair stays included and the second pair, whose containers were
		// discharged to the backreach, is excluded.
		assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));
		assertMoveIsNotIncluded(snapshot, ImmutableList.of(move3.getUnitId(), move4.getUnitId()));

		runDischargeMoveBackreachPriorityComponent(snapshot, 0, zoneProvider);

		assertMoveIsNotIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId(), move3.getUnitId(), move4.getUnitId()));
	}

	/**
	 * Checks inclusion of discharge moves as their containers are discharged to the backreach one after the other
	 *
	 */
	@Test
	public void testWqTransitionFromLoadToDischarge() throws BizViolation {
		QuayCraneInventoryModelBuilder con1 = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

		QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove1 = con1.createDischargeMove();
		QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove2 = con1.createDischargeMove();

		harness().writeModel(con1);

		Long ahtPoolGkey = setupAhtPool(con1.getPowGkey());
		AhtZoneProvider zoneProvider = new AhtZoneProvider();
		AhtProblemSnapshot snapshot = prepareSnapshot(ahtPoolGkey, zoneProvider);

		// Before any container is discharged, even three occupied lanes leave both moves excluded.
		runDischargeMoveBackreachPriorityComponent(snapshot, 3, zoneProvider);

		assertMoveIsNotIncluded(snapshot, ImmutableList.of(dischargeMove1.getUnitId(), dischargeMove2.getUnitId()));

		dischargeToBackreach(con1.getPowGkey(), con1.getQcGKey(), dischargeMove1.getUnitRef(), dischargeMove1.getTranId(),
				dischargeMove1.getUnitId(), dischargeMove1.getPosOnVessel(), true);

		// After the first discharge, one lane is expected to keep only dischargeMove1.
		runDischargeMoveBackreachPriorityComponent(snapshot, 1, zoneProvider);

		assertMoveIsIncluded(snapshot, ImmutableList.of(dischargeMove1.getUnitId()));
		assertMoveIsNotIncluded(snapshot, ImmutableList.of(dischargeMove2.getUnitId()));

		dischargeToBackreach(con1.getPowGkey(), con1.getQcGKey(), dischargeMove2.getUnitRef(), dischargeMove2.getTranId(),
				dischargeMove2.getUnitId(), dischargeMove2.getPosOnVessel(), true);

		// After both discharges, two lanes are expected to keep both moves.
		runDischargeMoveBackreachPriorityComponent(snapshot, 2, zoneProvider);

		assertMoveIsIncluded(snapshot, ImmutableList.of(dischargeMove1.getUnitId(), dischargeMove2.getUnitId()));
	}

	/**
	 * Marks all moves in the snapshot as included
	 *
	 * @param inSnapshot -- the snapshot that contains the moves
	 */
	private static void resetMoves(final AhtProblemSnapshot inSnapshot) {
		// Marks every move included again so exclusions from an earlier run do not carry into the
		// next one; the string is the reason label passed with the call.
		for (final IAhtMove move : inSnapshot.getMoves()) {
			move.includeMove("Reset");
		}
	}

	/**
	 * Asserts moves with given list are not included in the snapshot
	 * @param inSnapshot -- the snapshot where moves will be verified
	 * @param inMoves -- list of moves that must not be included
	 */
	private static void assertMoveIsNotIncluded(final AhtProblemSnapshot inSnapshot, final List<String> inMoves) {
		// Moves whose name key is not in the list go unchecked, and listed names missing from the
		// snapshot pass silently.
		for (final IAhtMove move : inSnapshot.getMoves()) {
			if (inMoves.contains(move.getNameKey())) {
				Assert.assertTrue(!move.isIncluded());
			}
		}
	}

	/**
	 * Overload with an empty list, so the stub reports no container as in backreach.
	 */
	private void runDischargeMoveBackreachPriorityComponent(AhtProblemSnapshot inSnapshot, int inOccupiedLanes,
															@NotNull final AhtZoneProvider inZoneProvider) {
		runDischargeMoveBackreachPriorityComponent(inSnapshot, inZoneProvider, inOccupiedLanes, Collections.emptyList());
	}

	private void runDischargeMoveBackreachPriorityComponent(AhtProblemSnapshot inSnapshot,
															@NotNull final AhtZoneProvider inZoneProvider,
															int inOccupiedLanes, List<Long> inShouldNotConsiderWiGkeysList) {
		// The reset has to come before the run; otherwise a move excluded earlier would still read
		// as excluded.
		resetMoves(inSnapshot);
		// The component runs inside an open session, on the snapshot and the provider's moves map.
		session().openAndRun(() ->
				new DischargeMoveBackreachPriorityComponentPrefetchDisabled(inOccupiedLanes, inShouldNotConsiderWiGkeysList)
						.processDischargeMoves(inSnapshot, inZoneProvider.getMovesMap())
		);
	}

	private static void assertMoveIsIncluded(final AhtProblemSnapshot inSnapshot, final List<String> inMoves) {
		for (final IAhtMove move : inSnapshot.getMoves()) {
			if (inMoves.contains(move.getNameKey())) {
				// The failure message carries the move's name key to show which move was wrongly
				// excluded.
				Assert.assertTrue("Move is NOT included: " + move.getNameKey(), move.isIncluded());
			}
		}
	}

	private AhtProblemSnapshot prepareSnapshot(final Long inAhtPoolGkey, @NotNull AhtZoneProvider inZoneProvider) {
		return session().openAndGet(() -> {
			// Builds the snapshot from the advanced ASH model configuration, sets the advanced
			// scheduler type and the pool key, lets the provider add its zones, then adds the
			// moves the provider has registered.
			AhtProblemSnapshot snapshot = AgvTestUtils.readAdvancedAshModelConfiguration();
			snapshot.setConfigurationProvider(new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
			snapshot.setAgvPoolKey(inAhtPoolGkey);
			inZoneProvider.provideAgvZones(snapshot);
			snapshot.getMoves().addAll(inZoneProvider.getRegisteredMoves());
			return snapshot;
		});
	}

	private Long setupAhtPool(final Long inPowGkey) {
		return session().openAndGet(() -> {
			// Creates the ASH machine, makes its pool the owner pool of the point of work and
			// returns that pool's gkey.
			Che ash = ControlTestUtils.initAhtChe(SH01, CheKindEnum.ASH);
			PointOfWork pow = getEntity(PointOfWork.class, inPowGkey);
			pow.setPointofworkOwnerPool(ash.getChePool());
			return ash.getChePool().getPoolGkey();
		});
	}

	/**
	 * Test double that replaces the occupancy lookup, the backreach check and the prefetch setting
	 * with fixed answers.
	 */
	private static class DischargeMoveBackreachPriorityComponentPrefetchDisabled extends DischargeMoveBackreachPriorityComponent {

		/**
		 * -1 is only the field's initial value; the constructor always overwrites it.
		 */
		private int _occupiedLanes = -1;
		private List<Long> _containerInBackreachWiGkeyList = new ArrayList<>();

		private DischargeMoveBackreachPriorityComponentPrefetchDisabled(int inOccupiedLanes, List<Long> inShouldNotConsiderWiGkeysList) {
			_occupiedLanes = inOccupiedLanes;
			// A null list is treated as empty, so no container is reported in backreach.
			if (inShouldNotConsiderWiGkeysList != null) {
				_containerInBackreachWiGkeyList.addAll(inShouldNotConsiderWiGkeysList);
			}
		}

		@Override
		protected Map<Long, Integer> findBackreachOccupancy(@NotNull final AhtProblemSnapshot inSnapshot, final List<Long> inPowGkeys) {
			// Every requested point-of-work gkey gets the same count; for example, two gkeys with
			// _occupiedLanes 1 give a map with both keys set to 1.
			Map<Long, Integer> result = new HashMap<>(inPowGkeys.size());
			for (Long powGkey : inPowGkeys) {
				result.put(powGkey, _occupiedLanes);
			}
			return result;
		}

		@Override
		protected boolean isContainerInBackreach(@NotNull final Long inPowGkey, @NotNull final WorkInstruction inWi) {
			// Looks up only the work instruction's gkey; the point-of-work argument is ignored.
			return _containerInBackreachWiGkeyList.contains(inWi.getWiGkey());
		}

		@Override
		protected boolean isPrefetchEnabled(@NotNull final AhtProblemSnapshot inSnapshot) {
			return false;
		}
	}

	/**
	 * Logger returned by getLogger for the base test class.
	 */
	private static final Logger LOGGER = Logger.getLogger(DischargeMoveBackreachPriorityComponentSaTestSuite.class);

}
