/*
 * Tests how the WQManager bean switches work queues between active and inactive, and the checks it
 * runs before doing so. Most tests first write yard, inventory and, where needed, CHE models
 * through the harness. One session then builds queues and work instructions with createWi and
 * returns the test queue's gkey. A later session reloads the queue by that gkey, fetches the bean
 * by name, asserts the precondition queries and calls setWQActivation. Tests that expect a refusal
 * open the session with throwIfError(false) and read the MessageCollector after the runnable
 * returns.
 */
package com.talbero.control;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.business.api.WQManager;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;
import com.talbero.yard.testharness.inventory.InventoryFixture;
import com.talbero.yard.testharness.inventory.InventoryModel;
import com.talbero.yard.testharness.inventory.UfvBuilder;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class WQManagerSaTestSuite extends BaseN4Test {

	/**
	 * These name the boolean activation flag taken by setWQActivation,
	 * isActivationChangeBlockedByAutoChe and WorkQueue.setActive, so call sites read as intent
	 * rather than bare literals.
	 */
	protected static final boolean ACTIVATE_WQ = true;
	protected static final boolean DEACTIVATE_WQ = false;
	/**
	 * These name the reefer-power flag of setWQActivation and isWqWithReefersNeedingPowerFlip;
	 * FLIP_REEFER_POWER and ACTIVATE_WQ are both true, so they give the same argument value.
	 */
	protected static final boolean FLIP_REEFER_POWER = true;
	protected static final boolean IGNORE_REEFER_POWER = false;

	/**
	 * The CHE fixture is listed alongside inventory and yard because the ASC and AGV tests below
	 * create equipment through CheModel.
	 */
	@Override
	protected Collection<TestFixture> getFixtures() {
		return Arrays.asList(InventoryFixture.INSTANCE, YardFixture.INSTANCE, CheFixture.INSTANCE);
	}

	/**
	 * A fresh DISCH queue with no work instructions: every precondition query answers false in
	 * both directions, and each setWQActivation call is visible at once through getActive on the
	 * same entity in the same session.
	 */
	@Test
	public void testSimpleActivateAndDeactivateWQ() {

		session().openAndRun(() -> {
			WorkQueue testQueue = InventoryTestUtils.findOrCreateWorkQueue("SimpleTestWQ", WqTypeEnum.DISCH);

			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");

			// With no reefers, holds or automated CHE on the queue, none of the three guards
			// applies before deactivation.
			Assert.assertFalse(wqManager.isWqWithReefersNeedingPowerFlip(testQueue.getWqGkey(), IGNORE_REEFER_POWER));
			Assert.assertFalse(wqManager.isLoadQueueWithHolds(testQueue.getWqGkey()));
			Assert.assertFalse(wqManager.isActivationChangeBlockedByAutoChe(testQueue.getWqGkey(), DEACTIVATE_WQ));
			wqManager.setWQActivation(testQueue.getWqGkey(), DEACTIVATE_WQ, IGNORE_REEFER_POWER);
			Assert.assertFalse(testQueue.getActive());

			// Passing FLIP_REEFER_POWER here shows the reefer check stays false when the queue has
			// no reefer units, whichever flag is given.
			Assert.assertFalse(wqManager.isWqWithReefersNeedingPowerFlip(testQueue.getWqGkey(), FLIP_REEFER_POWER));
			Assert.assertFalse(wqManager.isLoadQueueWithHolds(testQueue.getWqGkey()));
			Assert.assertFalse(wqManager.isActivationChangeBlockedByAutoChe(testQueue.getWqGkey(), ACTIVATE_WQ));
			wqManager.setWQActivation(testQueue.getWqGkey(), ACTIVATE_WQ, IGNORE_REEFER_POWER);
			Assert.assertTrue(testQueue.getActive());
		});
	}

	/**
	 * Marking the queue's position location type as VESSEL makes deactivation fail with
	 * VISIT_NOT_WORKING, and the queue keeps its active state.
	 */
	@Test
	public void testStateNotWorkingWQ() {
		// throwIfError(false) keeps the reported error from ending invokeRunnable, so the
		// assertions inside it still run and the error can be inspected afterwards.
		PersistenceTemplate pt = session()
				.throwIfError(false)
				.open();

		pt.invokeRunnable(() -> {
			WorkQueue testQueue = InventoryTestUtils.findOrCreateWorkQueue("WorkingStateTestWQ", WqTypeEnum.DISCH);
			testQueue.updateWqPosLocType(LocTypeEnum.VESSEL);


			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			wqManager.setWQActivation(testQueue.getWqGkey(), DEACTIVATE_WQ, IGNORE_REEFER_POWER);
			// The queue was active on creation; this shows the refused call left it unchanged
			// instead of half-applying the toggle.
			Assert.assertTrue(testQueue.getActive());
		});

		// The collector is read only after invokeRunnable has returned, so it holds everything
		// reported during the runnable.
		MessageCollector mc = pt.getMessageCollector();
		Assert.assertTrue(mc.hasError());
		Assert.assertTrue(mc.containsMessage(InventoryPropertyKeys.VISIT_NOT_WORKING));

	}

	/**
	 * Two reefers are stacked in A-1-1 at tiers 1 and 2, both with their queues inactive. Unit
	 * one's instruction sits in the test queue and unit two's in another inactive queue.
	 * Activating the test queue with the flip flag leaves both units with want-powered false,
	 * including unit two, whose own queue stays inactive.
	 */
	@Test
	public void testActivateWQWithReefers() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder unitBuilderOne = invModel.createContainer().withReefer(true, true)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));
		UfvBuilder unitBuilderTwo = invModel.createContainer().withReefer(true, true)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 2));
		// Models must be written before any session opens so that the builders' ufv gkeys refer to
		// stored visits.
		harness().writeModels(yardModel, invModel);

		// Only the gkey leaves this session; the next session reloads the queue with getEntity
		// rather than reusing an entity from a closed session.
		Long testQueueGkey = session().openAndGet(() -> {
			WorkQueue testQueue = InventoryTestUtils.findOrCreateWorkQueue("ActivateReefersTestWQ", WqTypeEnum.LOAD);
			testQueue.setActive(DEACTIVATE_WQ);

			WorkQueue inactiveQueue = InventoryTestUtils.findOrCreateWorkQueue("ActivateReefersInactiveQueue", WqTypeEnum.LOAD);
			inactiveQueue.setActive(DEACTIVATE_WQ);

			createWi(unitBuilderOne, testQueue, WiMoveKindEnum.VeslLoad);
			createWi(unitBuilderTwo, inactiveQueue, WiMoveKindEnum.VeslLoad);
			return testQueue.getWqGkey();
		});

		session().openAndRun(() -> {
			WorkQueue testQueue = getEntity(WorkQueue.class, testQueueGkey);

			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			// No CHE exists in this test, so the auto-CHE guard does not block activation.
			Assert.assertFalse(wqManager.isActivationChangeBlockedByAutoChe(testQueue.getWqGkey(), ACTIVATE_WQ));
			// The flip is needed because a reefer in the queue's own stack is affected by the
			// activation.
			Assert.assertTrue(wqManager.isWqWithReefersNeedingPowerFlip(testQueueGkey, ACTIVATE_WQ));
			wqManager.setWQActivation(testQueueGkey, ACTIVATE_WQ, FLIP_REEFER_POWER);
			Assert.assertTrue(testQueue.getActive());

			Unit unitOne = getEntity(UnitFacilityVisit.class, unitBuilderOne.getUfvGkey()).getUfvUnit();
			Assert.assertFalse(unitOne.getUnitWantPowered());

			Unit unitTwo = getEntity(UnitFacilityVisit.class, unitBuilderTwo.getUfvGkey()).getUfvUnit();
			Assert.assertFalse(unitTwo.getUnitWantPowered());
		});

	}

	/**
	 * Four reefers are stacked in A-1-1, tiers 1 to 4, in the test queue, an inactive queue, an
	 * active queue and the inactive queue again. After deactivating with the flip flag, tiers 1
	 * and 2 want power and tiers 3 and 4 do not. The powering stops at tier 3, whose queue stays
	 * active, so tier 4 is not powered even though its queue is inactive.
	 */
	@Test
	public void testDeactivateWQWithReefers() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder ufvBOne = invModel.createContainer().withReefer(false, false)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));
		UfvBuilder ufvBTwo = invModel.createContainer().withReefer(false, false)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 2));
		UfvBuilder ufvBThree = invModel.createContainer().withReefer(false, false)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 3));
		UfvBuilder ufvBFour = invModel.createContainer().withReefer(false, false)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 4));

		harness().writeModels(yardModel, invModel);

		Long testQueueGkey = session().openAndGet(() -> {
			WorkQueue testQueue = InventoryTestUtils.findOrCreateWorkQueue("DeactivateReefersTestWQ", WqTypeEnum.LOAD);
			WorkQueue inactiveQueue = InventoryTestUtils.findOrCreateWorkQueue("DeactivateReefersInactiveQueue", WqTypeEnum.LOAD);
			// findOrCreateWorkQueue gives an active queue, as the simple test shows; only this one
			// is switched off, so the active queue next to it stays active.
			inactiveQueue.setActive(DEACTIVATE_WQ);
			WorkQueue activeQueue = InventoryTestUtils.findOrCreateWorkQueue("DeactivateReefersActiveQueue", WqTypeEnum.LOAD);

			createWi(ufvBOne, testQueue, WiMoveKindEnum.VeslLoad);
			createWi(ufvBTwo, inactiveQueue, WiMoveKindEnum.VeslLoad);
			createWi(ufvBThree, activeQueue, WiMoveKindEnum.VeslLoad);
			createWi(ufvBFour, inactiveQueue, WiMoveKindEnum.VeslLoad);

			return testQueue.getWqGkey();
		});

		session().openAndRun(() -> {
			WorkQueue testQueue = getEntity(WorkQueue.class, testQueueGkey);

			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");

			// Deactivation needs a flip here because tier 1 belongs to the queue being switched
			// off.
			Assert.assertTrue(wqManager.isWqWithReefersNeedingPowerFlip(testQueueGkey, DEACTIVATE_WQ));
			wqManager.setWQActivation(testQueueGkey, DEACTIVATE_WQ, FLIP_REEFER_POWER);
			Assert.assertFalse(testQueue.getActive());

			Unit unitOne = getEntity(UnitFacilityVisit.class, ufvBOne.getUfvGkey()).getUfvUnit();
			// Unit one's own queue has just been deactivated.
			Assert.assertTrue(unitOne.getUnitWantPowered());

			Unit unitTwo = getEntity(UnitFacilityVisit.class, ufvBTwo.getUfvGkey()).getUfvUnit();
			// Tier 2 sits directly above tier 1 and its queue is already inactive, so it is
			// powered along with tier 1.
			Assert.assertTrue(unitTwo.getUnitWantPowered());

			Unit unitThree = getEntity(UnitFacilityVisit.class, ufvBThree.getUfvGkey()).getUfvUnit();
			// Tier 3 belongs to a queue that stays active, so it keeps want-powered false.
			Assert.assertFalse(unitThree.getUnitWantPowered());

			Unit unitFour = getEntity(UnitFacilityVisit.class, ufvBFour.getUfvGkey()).getUfvUnit();
			// Tier 4's queue is inactive, yet it is not powered because the active unit at tier 3
			// lies between it and tier 1.
			Assert.assertFalse(unitFour.getUnitWantPowered());
		});
	}

	/**
	 * Here the active queue's unit is at the bottom (tier 1), the test queue's at tier 2 and the
	 * inactive queue's at tier 3. The manager still reports that a flip is needed. Yet after
	 * deactivation no unit is marked as wanting power, because a unit belonging to an active queue
	 * lies below them.
	 */
	@Test
	public void testDeactivateWQWithReefersAboveActiveQueue() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder ufvBOne = invModel.createContainer().withReefer(false, false)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));
		UfvBuilder ufvBTwo = invModel.createContainer().withReefer(false, false)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 2));
		UfvBuilder ufvBThree = invModel.createContainer().withReefer(false, false)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 3));

		harness().writeModels(yardModel, invModel);

		Long testQueueGkey = session().openAndGet(() -> {
			WorkQueue testQueue = InventoryTestUtils.findOrCreateWorkQueue("DeactivateAbove-TestWQ", WqTypeEnum.LOAD);
			WorkQueue inactiveQueue = InventoryTestUtils.findOrCreateWorkQueue("DeactivateAbove-InactiveQueue", WqTypeEnum.LOAD);
			inactiveQueue.setActive(DEACTIVATE_WQ);
			WorkQueue activeQueue = InventoryTestUtils.findOrCreateWorkQueue("DeactivateAbove-ActiveQueue", WqTypeEnum.LOAD);

			createWi(ufvBOne, activeQueue, WiMoveKindEnum.VeslLoad);
			createWi(ufvBTwo, testQueue, WiMoveKindEnum.VeslLoad);
			createWi(ufvBThree, inactiveQueue, WiMoveKindEnum.VeslLoad);

			return testQueue.getWqGkey();
		});

		session().openAndRun(() -> {
			WorkQueue testQueue = getEntity(WorkQueue.class, testQueueGkey);

			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");

			Assert.assertFalse(wqManager.isActivationChangeBlockedByAutoChe(testQueue.getWqGkey(), DEACTIVATE_WQ));
			Assert.assertTrue(wqManager.isWqWithReefersNeedingPowerFlip(testQueueGkey, DEACTIVATE_WQ));
			wqManager.setWQActivation(testQueueGkey, DEACTIVATE_WQ, FLIP_REEFER_POWER);
			Assert.assertFalse(testQueue.getActive());

			Unit unitOne = getEntity(UnitFacilityVisit.class, ufvBOne.getUfvGkey()).getUfvUnit();
			Assert.assertFalse(unitOne.getUnitWantPowered());

			Unit unitTwo = getEntity(UnitFacilityVisit.class, ufvBTwo.getUfvGkey()).getUfvUnit();
			Assert.assertFalse(unitTwo.getUnitWantPowered());

			Unit unitThree = getEntity(UnitFacilityVisit.class, ufvBThree.getUfvGkey()).getUfvUnit();
			Assert.assertFalse(unitThree.getUnitWantPowered());
		});
	}

	/**
	 * Unit one sits at A-1-1-1 in a LOAD queue and gets a hold keyed to the UNIT_LOAD event. Unit
	 * two sits at A-2-1-1 in a separate LOAD queue without a hold. isLoadQueueWithHolds is true
	 * only for the first queue.
	 */
	@Test
	public void testWQWithHolds() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder unitBuilderOne = invModel.createContainer().withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));
		UfvBuilder unitBuilderTwo = invModel.createContainer().withCurrentPosition(yardModel.coordinate("A", 2, 1, 1));

		harness().writeModels(yardModel, invModel);

		// Each queue is built in its own session, so the hold created here is stored before the
		// check session reads it.
		Long holdQueueGkey = session().openAndGet(() -> {
			WorkQueue holdQueue = InventoryTestUtils.findOrCreateWorkQueue("HoldTestWQ", WqTypeEnum.LOAD);
			createWi(unitBuilderOne, holdQueue, WiMoveKindEnum.VeslLoad);
			InventoryTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), unitBuilderOne.getUnitId());
			return holdQueue.getWqGkey();
		});

		Long noHoldQueueGkey = session().openAndGet(() -> {
			WorkQueue noHoldQueue = InventoryTestUtils.findOrCreateWorkQueue("NoHoldTestWQ", WqTypeEnum.LOAD);
			createWi(unitBuilderTwo, noHoldQueue, WiMoveKindEnum.VeslLoad);
			return noHoldQueue.getWqGkey();
		});

		session().openAndRun(() -> {
			WorkQueue testQueue = getEntity(WorkQueue.class, holdQueueGkey);

			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			Assert.assertTrue(wqManager.isLoadQueueWithHolds(holdQueueGkey));
			Assert.assertFalse(wqManager.isLoadQueueWithHolds(noHoldQueueGkey));

		});
	}

	/**
	 * An ASC covering every block is assigned to the queue's only instruction.
	 * isActivationChangeBlockedByAutoChe reports the block for deactivation, and setWQActivation
	 * then reports WQ_TOGGLE_BLOCKED_BY_AUTO_CHE instead of applying the change.
	 */
	@Test
	public void testDeactivateWQWithAscDispatched() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		CheModel cheModel = new CheModel(yardModel);
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder unitBuilderOne = invModel.createContainer().withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));
		CheBuilder cheBuilder = cheModel.createAsc().coveringEveryBlock();
		harness().writeModels(yardModel, cheModel, invModel);

		Long testQueueGkey = session().openAndGet(() -> {
			WorkQueue testQueue = InventoryTestUtils.findOrCreateWorkQueue("AscDispatchQueue", WqTypeEnum.LOAD);
			WorkInstruction wi = createWi(unitBuilderOne, testQueue, WiMoveKindEnum.VeslLoad);
			Che asc = getEntity(Che.class, cheBuilder.getCheGkey());
			// Assigning the instruction to the automated machine is what makes the guard apply;
			// without it the queue would toggle freely, as in the simple test.
			wi.updateWiCheWorkAssignment(WorkAssignment.create(asc));
			return testQueue.getWqGkey();
		});

		session().openAndRun(() -> {
			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			Assert.assertTrue(wqManager.isActivationChangeBlockedByAutoChe(testQueueGkey, DEACTIVATE_WQ));

		});

		// A separate session with throwIfError(false) is needed because the refusal is reported as
		// an error, which the check session above does not provoke.
		PersistenceTemplate pt = session()
				.throwIfError(false)
				.open();

		pt.invokeRunnable(() -> {
			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			wqManager.setWQActivation(testQueueGkey, DEACTIVATE_WQ, IGNORE_REEFER_POWER);
		});

		MessageCollector mc = pt.getMessageCollector();
		Assert.assertTrue(mc.hasError());
		Assert.assertTrue(mc.containsMessage(InventoryPropertyKeys.WQ_TOGGLE_BLOCKED_BY_AUTO_CHE));
	}

	/**
	 * The same blocking as the ASC test, but here the work is assigned to an AGV, so an automated
	 * vehicle blocks deactivation just as an automated stacking crane does.
	 */
	@Test
	public void testDeactivateWQWithAutoItvDispatched() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		CheModel cheModel = new CheModel(yardModel);
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder unitBuilderOne = invModel.createContainer().withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));
		CheBuilder cheBuilder = cheModel.createAgv();
		harness().writeModels(yardModel, cheModel, invModel);

		Long testQueueGkey = session().openAndGet(() -> {
			WorkQueue testQueue = InventoryTestUtils.findOrCreateWorkQueue("AutoItvDispatchQueue", WqTypeEnum.LOAD);
			WorkInstruction wi = createWi(unitBuilderOne, testQueue, WiMoveKindEnum.VeslLoad);
			Che agv = getEntity(Che.class, cheBuilder.getCheGkey());
			wi.updateWiCheWorkAssignment(WorkAssignment.create(agv));
			return testQueue.getWqGkey();
		});

		session().openAndRun(() -> {
			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			Assert.assertTrue(wqManager.isActivationChangeBlockedByAutoChe(testQueueGkey, DEACTIVATE_WQ));

		});

		PersistenceTemplate pt = session()
				.throwIfError(false)
				.open();

		pt.invokeRunnable(() -> {
			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			wqManager.setWQActivation(testQueueGkey, DEACTIVATE_WQ, IGNORE_REEFER_POWER);
		});

		MessageCollector mc = pt.getMessageCollector();
		Assert.assertTrue(mc.hasError());
		Assert.assertTrue(mc.containsMessage(InventoryPropertyKeys.WQ_TOGGLE_BLOCKED_BY_AUTO_CHE));

	}

	/**
	 * A DISCH queue whose VeslDisch instruction is assigned to an AGV and whose position is set to
	 * the yard bin at A-1-1-1. With only an AGV in this CHE model, the guard does not block
	 * deactivation, and setWQActivation runs in an ordinary session with no message check.
	 */
	@Test
	public void testDeactivateWQWithAutoItvDispatchedToNonAutoDischarge() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		CheModel cheModel = new CheModel(yardModel);
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder unitBuilderOne = invModel.createContainer().withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));
		CheBuilder cheBuilder = cheModel.createAgv();
		harness().writeModels(yardModel, cheModel, invModel);

		Long testQueueGkey = session().openAndGet(() -> {
			WorkQueue testQueue = InventoryTestUtils.findOrCreateWorkQueue("AutoItvDispatchQueue", WqTypeEnum.DISCH);
			WorkInstruction wi = createWi(unitBuilderOne, testQueue, WiMoveKindEnum.VeslDisch);
			Che agv = getEntity(Che.class, cheBuilder.getCheGkey());
			wi.updateWiCheWorkAssignment(WorkAssignment.create(agv));
			AbstractBin posBin = getEntity(AbstractBin.class, yardModel.coordinate("A", 1, 1, 1).getBinGkey());
			// The position is built from the bin's gkey loaded in this session and the thread's
			// yard; the remaining arguments are passed as they stand.
			wi.updateWiPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(), posBin, "", EquipBasicLengthEnum.BASIC20, 1L));

			return testQueue.getWqGkey();
		});

		session().openAndRun(() -> {
			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			Assert.assertFalse(wqManager.isActivationChangeBlockedByAutoChe(testQueueGkey, DEACTIVATE_WQ));
			wqManager.setWQActivation(testQueueGkey, DEACTIVATE_WQ, IGNORE_REEFER_POWER);
		});

	}
	/**
	 * Two VeslLoad instructions, both built from unit one's visit, are each assigned to a
	 * different AGV. The queue is then made inactive. Activating it is blocked by the automated
	 * equipment, the queue stays inactive and WQ_TOGGLE_BLOCKED_BY_AUTO_CHE is collected.
	 */
	@Test
	public void testActivateWQWithAutoItvDispatched() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		CheModel cheModel = new CheModel(yardModel);
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder unitBuilderOne = invModel.createContainer().withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));
		invModel.createContainer().withCurrentPosition(yardModel.coordinate("A", 2, 1, 1));
		CheBuilder agvBuilderOne = cheModel.createAgv();
		CheBuilder agvBuilderTwo = cheModel.createAgv();
		harness().writeModels(yardModel, cheModel, invModel);

		Long testQueueGkey = session().openAndGet(() -> {
			WorkQueue testQueue = InventoryTestUtils.findOrCreateWorkQueue("AutoItvDispatchQueue", WqTypeEnum.LOAD);
			WorkInstruction wiOne = createWi( unitBuilderOne, testQueue, WiMoveKindEnum.VeslLoad);
			Che agvOne = getEntity(Che.class, agvBuilderOne.getCheGkey());
			wiOne.updateWiCheWorkAssignment(WorkAssignment.create(agvOne));
			WorkInstruction wiTwo = createWi(unitBuilderOne, testQueue, WiMoveKindEnum.VeslLoad);
			Che agvTwo = getEntity(Che.class, agvBuilderTwo.getCheGkey());
			wiTwo.updateWiCheWorkAssignment(WorkAssignment.create(agvTwo));
			// Deactivating happens after the assignments, so the blocked change under test is
			// activation rather than deactivation.
			testQueue.setActive(DEACTIVATE_WQ);
			return testQueue.getWqGkey();
		});

		session().openAndRun(() -> {
			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			Assert.assertTrue(wqManager.isActivationChangeBlockedByAutoChe(testQueueGkey, ACTIVATE_WQ));
		});

		PersistenceTemplate pt = session()
				.throwIfError(false)
				.open();

		pt.invokeRunnable(() -> {
			WQManager wqManager = (WQManager) Roastery.getBean("WQManager");
			wqManager.setWQActivation(testQueueGkey, ACTIVATE_WQ, IGNORE_REEFER_POWER);
			// The queue is reloaded by gkey inside the failing session to confirm that the refused
			// activation did not set it active.
			WorkQueue testQueue = getEntity(WorkQueue.class, testQueueGkey);
			Assert.assertFalse(testQueue.getActive());
		});

		MessageCollector mc = pt.getMessageCollector();
		Assert.assertTrue(mc.hasError());
		Assert.assertTrue(mc.containsMessage(InventoryPropertyKeys.WQ_TOGGLE_BLOCKED_BY_AUTO_CHE));
	}

	/**
	 * Loads the visit by the builder's gkey, so it must run inside an open session after the
	 * models have been written. It takes the visit's yard visit for the thread's yard and creates
	 * a PLANNED instruction in the given queue with the given move kind. The instruction is
	 * returned so callers can attach a CHE work assignment or a position to it.
	 */
	protected WorkInstruction createWi(final UfvBuilder inUfvBuilder, final WorkQueue inWorkQueue, final WiMoveKindEnum inWiMoveKind) {
		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inUfvBuilder.getUfvGkey());
		return InventoryTestUtils.createWorkInstruction(
				ufv.getUyvForYard(ContextHelper.getThreadYard()),
				inWorkQueue,
				inWiMoveKind,
				WiMoveStageEnum.PLANNED
		);
	}

}
