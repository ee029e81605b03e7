/*
 * Checks that the feasibility-action composite calculator marks second-cycle actions as available
 * or unavailable for a yard scenario. Each test builds an interblock job and dispatches its carry
 * work instruction in separate sessions, then builds an advanced ASH snapshot from the pool key.
 * It first checks that a feasibility matrix already in the snapshot shows the action as available.
 * It then removes control actions (one cancel action, or all of them), reruns the matching child
 * calculator through a private subclass, and expects the action to be unavailable. A cell counts
 * as feasible when its value is greater than -1.
 */
package com.talbero.control.portal.optimization.ash.calculator;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.autoshuttle.calculators.FeasibilityActionCompositeAdvInputCalculator;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * SA tests for {@link FeasibilityActionCompositeAdvInputCalculator}
 * Test methods of the children calculators, verify this parent calculator has all appropriate child calculators.
 */
@SuppressWarnings({"deprecation", "NonConstantFieldWithUpperCaseName", "MagicNumber", "OverlyLongMethod"})
public class FeasibilityActionAdvInputCalculatorSaTestSuite extends BaseControlTestCase {

	/**
	 * Constructor for tests
	 */
	public FeasibilityActionAdvInputCalculatorSaTestSuite(
			@NotNull String inTestName
	) {
		super(inTestName);
	}

	// --------------------------------------------------------------------------
	/**
	 * Test the action feasibility calculator accuracy
	 *
	 * @throws BizViolation if test fails
	 */
	public void testParkSecondCycleActionEligibility() throws BizViolation {
		changeModelForYard1111("1281681");

		startHibernateAtYard1111();

		TlsInterblockJobTestData ibData = TlsInterblockJobTestData.getTestData();
		ibData.reset();
		// Only the pool's key is kept, because it has to be carried into later sessions that build
		// the snapshot after this session has ended.
		final Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(ibData);
		endHibernate();

		startHibernateAtYard1111();
		// The carry work instruction is dispatched in its own session, which opens only after the
		// pool assignment session has ended.
		ibData.dispatchCarryWi();
		endHibernate();

		startHibernateAtYard1111();
		// The snapshot is built in a third session, after both setup sessions have ended, and it
		// stays in use until the final endHibernate.
		final AhtProblemSnapshot snapshot = AgvTestUtils.initSnapshotForAdvancedAsh(getTestUserContext(), ahtPoolGkey);

		// Remove the cancel
		final Collection<IAhtControlAction> cancelActions = AgvTestUtils.findControlActionForMove(snapshot.getControlActions().getCollection(), ibData.getUnitId(), Collections.singletonList("Cancel"));
		// The cancel action has to exist, because the removal step below takes the first element
		// of this collection and would throw on an empty one.
		assertTrue("Cancel action not found", !cancelActions.isEmpty());

		// This is the baseline: before anything is removed, the ParkSecondCycle row must hold a
		// value of -1 or more for the carry CHE.
		assertParkSecondCycleAction(snapshot, ibData.getCarryCheName(), true);

		((IndexSet) snapshot.getControlActions()).remove((IIndexableObject) cancelActions.iterator().next());

		// Test ParkSecondCycle notification
		final TestFeasibilityActionCompositeAdvInputCalculator feasibilityActionCalculator = new TestFeasibilityActionCompositeAdvInputCalculator();
		// The park calculators are rebuilt from the snapshot after the cancel action has been
		// removed, so the result reflects the reduced action set.
		feasibilityActionCalculator.createFeasParkActionCalculators(snapshot, new AssertionCollector());
		// This reads the first CHE feasibility calculator, so it relies on the park calculator
		// being created first in that list.
		final BasicIntVectorCalculator parkActionCalc = feasibilityActionCalculator.getParkActionCalculator();
		assertNotNull(parkActionCalc);

		// After the removal, the same CHE column must now hold a value below -1's threshold, that
		// is -1 or less.
		assertParkActionData(parkActionCalc.getDataAsIntVector(), snapshot, ibData.getCarryCheName(), false);

		endHibernate();
	}


	public void testDispatchToBusySecondCycleActionEligibility() throws BizViolation {
		changeModelForYard1111("1340321");
		// The same id is used to create the yard unit and later to find its move by name key in
		// the snapshot's moves.
		final String unitId = "TEST1340321";

		final TlsInterblockJobTestData ibData = TlsInterblockJobTestData.getTestData();
		// A one-element array lets the lambda store the key, because lambdas may capture only
		// effectively final locals; later sessions read it back.
		final Serializable[] ahtPoolGkey = new Serializable[1];
		// Each invokeRunnable runs its block in a yard session, and throwIfError makes any failure
		// inside the lambda fail the test.
		sessionForYard1111().invokeRunnable(() -> {
			ibData.reset();
			ahtPoolGkey[0] = AgvTestUtils.assignItvPoolForPow(ibData);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			ibData.dispatchCarryWi();
			// create unit yard occupation conflict
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(unitId, "4200",  "A09A02.A");
			ControlTestUtils.planUnitYardMove(uyv, "A10A02.A");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			final AhtProblemSnapshot snapshot = AgvTestUtils.initSnapshotForAdvancedAsh(getTestUserContext(), ahtPoolGkey[0]);
			final Collection<IAhtControlAction> cancelAction = AgvTestUtils.findControlActionForMove(snapshot.getControlActions().getCollection(), ibData.getUnitId(), Collections.singletonList("Cancel"));
			assertTrue("Cancel action not found", !cancelAction.isEmpty());

			// The baseline reads the snapshot's job matrix row for this action type and expects
			// the conflicting unit's move column to be feasible.
			assertDispatchSecondCycleActionData(findCalculatorDataForJobActionType(snapshot,"DispatchBusySecondCycleWATERSIDEAsynchronous"), snapshot, unitId, true);

			// This clears every control action, not only the cancel action.
			snapshot.getControlActions().clear();

			// Test DispatchBusySecondCycle notification
			final TestFeasibilityActionCompositeAdvInputCalculator feasibilityActionCalculator = new TestFeasibilityActionCompositeAdvInputCalculator();
			feasibilityActionCalculator.createFeasDispatchActionCalculators(snapshot, new AssertionCollector());
			// The calculator is found by a substring of its name, and the lookup returns null when
			// none matches, which is why the assertion follows.
			final BasicIntVectorCalculator dispatchBusySecondCycleCalc = feasibilityActionCalculator.getDispatchSecondCycleActionCalculator();
			assertNotNull(dispatchBusySecondCycleCalc);
			assertDispatchSecondCycleActionData(dispatchBusySecondCycleCalc.getDataAsIntVector(), snapshot, unitId, false);
		}).throwIfError();
	}

	// Reads the ParkSecondCycle row of the CHE feasibility matrix, where rows are action types and
	// columns are workers. The null checks are Java assert statements, so they run only when the
	// JVM has assertions enabled.
	private static void assertParkSecondCycleAction(
			@NotNull AhtProblemSnapshot inSnapshot,
			@NotNull String inWorkerName,
			boolean inActionExists) {
		final BasicIntMatrixCalculator matrix = (BasicIntMatrixCalculator) inSnapshot.findCalculator("feas_action_ches");
		assert matrix != null;
		final int[][] matrixData = matrix.getDataAsIntMatrix();
		assert matrixData != null;
		final int[] parkSecondCycleData = matrixData[inSnapshot.getAgvControlActionTypes().findByNameKey("ParkSecondCycle").getZeroBasedIndex()];

		assertParkActionData(parkSecondCycleData, inSnapshot, inWorkerName, inActionExists);
	}

	// Returns the row for the given action type from the job feasibility matrix, whose columns are
	// moves indexed by their zero-based index.
	private static int[] findCalculatorDataForJobActionType(
			@NotNull AhtProblemSnapshot inSnapshot,
			@NotNull String inActionType) {
		final BasicIntMatrixCalculator matrix = (BasicIntMatrixCalculator) inSnapshot.findCalculator("feas_action_jobs");
		assert matrix != null;
		final int[][] matrixData = matrix.getDataAsIntMatrix();
		assert matrixData != null;
		return matrixData[inSnapshot.getAgvControlActionTypes().findByNameKey(inActionType).getZeroBasedIndex()];
	}

	private static void assertParkActionData(
			@NotNull int[] inParkActionData,
			@NotNull AhtProblemSnapshot inSnapshot,
			@NotNull String inWorkerName,
			boolean inActionExists) {
		// The column is the worker's zero-based index, found by name. For example, a cell of 4
		// counts as found, while a cell of -1 counts as not found.
		final int parkAction = inParkActionData[inSnapshot.getWorkers().findByNameKey(inWorkerName).getZeroBasedIndex()];
		final boolean parkActionFound = parkAction > -1;
		assertEquals("ParkSecondCycle not valid", inActionExists, parkActionFound);
	}

	private static void assertDispatchSecondCycleActionData(
			@NotNull int[] inCalculatorData,
			@NotNull AhtProblemSnapshot inSnapshot,
			@NotNull String inMoveNameKey,
			boolean inActionExists) {
		// Same rule as the park check, but the column is the move found by name key, so a value of
		// 0 counts as feasible and -1 does not.
		final int action = inCalculatorData[inSnapshot.getMoves().findByNameKey(inMoveNameKey).getZeroBasedIndex()];
		final boolean actionFound = action > -1;
		assertEquals("DispatchBusySecondCycle not valid", inActionExists, actionFound);
	}

	/**
	 * Test class to expose protected calculators for testing
	 */
	private static class TestFeasibilityActionCompositeAdvInputCalculator extends FeasibilityActionCompositeAdvInputCalculator {
		/**
		 * Each override only delegates to super. Redeclaring the method in this nested class makes
		 * the protected creation method callable from the enclosing test methods.
		 */
		@Override
		protected void createFeasParkActionCalculators(
				@NotNull IAhtModel inModel,
				@NotNull AssertionCollector inAssertionCollector) {
			super.createFeasParkActionCalculators(inModel, inAssertionCollector);
		}

		@Override
		protected void createFeasDispatchActionCalculators(
				@NotNull IAhtModel inModel,
				@NotNull AssertionCollector inAssertionCollector) {
			super.createFeasDispatchActionCalculators(inModel, inAssertionCollector);
		}

		/**
		 * Takes index 0 of the CHE calculator list, so it throws if the park creation has not been
		 * run first.
		 */
		private BasicIntVectorCalculator getParkActionCalculator() {
			return _cheFeasibilityActionCalculators.get(0);
		}

		private BasicIntVectorCalculator getDispatchSecondCycleActionCalculator() {
			// Returns the first job calculator whose name contains the substring, or null when no
			// calculator matches.
			for (BasicIntVectorCalculator calculator : _jobFeasibilityActionCalculators) {
				if (calculator.getCalculatorName().contains("DispatchBusySecondCycle")) {
					return calculator;
				}
			}
			return null;
		}
	}
}
