/*
 * Standalone tests that build a single-trolley quay-crane inventory with one ASH in pool
 * "SHUTTLE", write it through the harness and assign the pool, then run
 * WorkInstructionProviderComponent and check which work instructions land in the model's
 * work-instruction map. The tests cover the plumb flag on a load work queue, a discharge moved to
 * the crane's backreach and a pre-dispatched load. Each read or change runs in its own
 * session().openAndRun block, so a flag set in one block is read back in a later block. The
 * component is replaced by a subclass whose shouldRun returns true, so it runs even when no CHE is
 * ready for scheduling.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.control.business.ash.harness.AshPrioritySchedulerMixin;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class WorkInstructionProviderSaTestSuite extends BaseCraneInventoryTest implements AshPrioritySchedulerMixin,
		QuayCraneMixin {

	private static final Logger LOGGER = Logger.getLogger(WorkInstructionProviderSaTestSuite.class);

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * A load move whose work queue has no plumb flag fails the plumb-load branch of the vessel
	 * predicate and must be missing from the map.
	 */
	@Test
	public void testWorkQueueWithNoPlumbNotEligible() {

		QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
		YardModel yardModel = builder.getYardModel();

		CheBuilder ash1 = builder.getCheModel().createAsh().withPool("SHUTTLE");

		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));

		// The model is written before the pool is assigned and before any session reads it, so the
		// ASH and the moves exist in the database by then.
		harness().writeModel(builder);

		Long ahtPoolGkey = assignAhtPool(ash1, builder);

		session().openAndRun(() -> {

			IAshPrioritySchedulerModel schedulerModel = invokeWiProviderComponent(ahtPoolGkey);
			Multimap<PointOfWork, WorkInstruction> wiMap = schedulerModel.getWiMap();
			assertWiNotFound(wiMap, ImmutableList.of(loadMove1.getWiGkey()));

		});
	}

	@Test
	public void testPlumbForLoadWorkQueue() {

		QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
		YardModel yardModel = builder.getYardModel();

		CheBuilder ash1 = builder.getCheModel().createAsh().withPool("SHUTTLE");

		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));

		harness().writeModel(builder);

		Long ahtPoolGkey = assignAhtPool(ash1, builder);

		session().openAndRun(() -> {
			IAshPrioritySchedulerModel schedulerModel = invokeWiProviderComponent(ahtPoolGkey);
			Multimap<PointOfWork, WorkInstruction> wiMap = schedulerModel.getWiMap();
			assertWiNotFound(wiMap, ImmutableList.of(loadMove1.getWiGkey()));
		});

		// Sets the plumb flag on the load's work queue in its own session, between two runs of the
		// component against the same data.
		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, loadMove1.getWiGkey());
			wi.getWiWorkQueue().setFieldValue(MovesField.WQHAS_WIS_SENT_TO_T_L_S, Boolean.TRUE);
		});

		// With the flag now TRUE, the same load passes the plumb-load predicate and must appear in
		// the map.
		session().openAndRun(() -> {
			IAshPrioritySchedulerModel schedulerModel = invokeWiProviderComponent(ahtPoolGkey);
			Multimap<PointOfWork, WorkInstruction> wiMap = schedulerModel.getWiMap();
			assertWiFound(wiMap, ImmutableList.of(loadMove1.getWiGkey()));
		});

	}

	@Test
	public void testPlumbForDischargeWorkQueue() throws BizViolation {

		QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
		builder.getYardModel();

		CheBuilder ash1 = builder.getCheModel().createAsh().withPool("SHUTTLE");

		QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove = builder.createDischargeMove();
		harness().writeModel(builder);

		Long ahtPoolGkey = assignAhtPool(ash1, builder);

		// Brings the discharge to the crane's backreach; the test expects it visible both before
		// and after the flag is set, matching the discharge-stage branch, which does not read the
		// flag.
		dischargeToBackreach(builder.getPowGkey(), builder.getQcGKey(), dischargeMove.getUnitRef(),
				dischargeMove.getTranId(), dischargeMove.getUnitId(), dischargeMove.getPosOnVessel(), true);

		session().openAndRun(() -> {
			IAshPrioritySchedulerModel schedulerModel = invokeWiProviderComponent(ahtPoolGkey);
			Multimap<PointOfWork, WorkInstruction> wiMap = schedulerModel.getWiMap();
			assertWiFound(wiMap, ImmutableList.of(dischargeMove.getWiGkey()));
		});

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, dischargeMove.getWiGkey());
			wi.getWiWorkQueue().setFieldValue(MovesField.WQHAS_WIS_SENT_TO_T_L_S, Boolean.TRUE);
		});

		session().openAndRun(() -> {
			IAshPrioritySchedulerModel schedulerModel = invokeWiProviderComponent(ahtPoolGkey);
			Multimap<PointOfWork, WorkInstruction> wiMap = schedulerModel.getWiMap();
			assertWiFound(wiMap, ImmutableList.of(dischargeMove.getWiGkey()));
		});
	}

	/**
	 * Sets the plumb flag and pre-dispatches the load to the ASH in one session, then expects the
	 * load in the map on the next run.
	 */
	@Test
	public void testPreDispatchedWiIsVisible() {

		QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
		YardModel yardModel = builder.getYardModel();

		CheBuilder ash1 = builder.getCheModel().createAsh().withPool("SHUTTLE");

		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));

		harness().writeModel(builder);

		Long ahtPoolGkey = assignAhtPool(ash1, builder);

		session().openAndRun(() -> {

			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, loadMove1.getWiGkey());
			wi.getWiWorkQueue().setFieldValue(MovesField.WQHAS_WIS_SENT_TO_T_L_S, Boolean.TRUE);
			preDispatch(loadMove1.getWiGkey(), ash1.getCheGkey());
		});

		session().openAndRun(() -> {
			IAshPrioritySchedulerModel schedulerModel = invokeWiProviderComponent(ahtPoolGkey);
			Multimap<PointOfWork, WorkInstruction> wiMap = schedulerModel.getWiMap();
			assertWiFound(wiMap, ImmutableList.of(loadMove1.getWiGkey()));
		});

	}

	/**
	 * Each key is loaded as an entity in the current session and looked up with containsValue, so
	 * the check relies on WorkInstruction equality between the loaded entity and the map entries.
	 */
	private void assertWiFound(Multimap<PointOfWork, WorkInstruction> inWiMap, List<Serializable> inWiGkeys) {
		for (Serializable wiGkey : inWiGkeys) {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey);
			Assert.assertTrue("Work instruction not found " + wi.describeWi(),
					inWiMap.containsValue(wi));
		}
	}

	/**
	 * The mirror check for instructions that must be filtered out; it gives no message on failure.
	 */
	private void assertWiNotFound(Multimap<PointOfWork, WorkInstruction> inWiMap, List<Serializable> inWiGkeys) {
		for (Serializable wiGkey : inWiGkeys) {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey);
			Assert.assertFalse(inWiMap.containsValue(wi));
		}
	}

	/**
	 * Builds a fresh scheduler model for the pool on every call, so results from earlier sessions
	 * are not carried over.
	 */
	private IAshPrioritySchedulerModel invokeWiProviderComponent(@NotNull Serializable inChePoolGkey) {
		IAshPrioritySchedulerModel model = initSchedulerModel(inChePoolGkey);
		WorkInstructionProviderComponent wiComponent = new TestWorkInstructionProviderComponent();
		invokeDataProviderComponent(wiComponent, model);
		return model;
	}

	private static class TestWorkInstructionProviderComponent extends WorkInstructionProviderComponent {
		@Override
		protected boolean shouldRun() {
			return true;
		}
	}
}
