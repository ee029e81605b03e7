package com.talbero.control.business.ycbalancer;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.api.ILaneChangePlanManager;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.atoms.LaneChangePlanTimeFrameEnum;
import com.talbero.control.business.model.LaneChangePlanManagerPea;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests YcbLaneChangePlanPersister against stored lane change plans: each case seeds the database,
 * runs a search or the balancer, and checks which plans are reused, replaced or added.
 */
public class YcbLaneChangePlanPersisterSaTestSuite extends BaseN4Test implements SingleWiRtgMixin, YcBalancerMixin {

	@Override
	protected Collection<TestFixture> getFixtures() {
		// CheFixture is needed so that the CHE records referenced by cranes and plans exist.
		return ImmutableList.of(
				CheFixture.INSTANCE
		);
	}

	@Before
	public void configureLogs() {
		// Debug logging of the persister shows in the test output why a plan was reused, replaced
		// or added.
		_loggers.setLevel(YcbLaneChangePlanPersister.class, Level.DEBUG);
	}

	/**
	 * Runs separate LCP recommendation requests and verifies the resulting plan. Confirms the
	 * recommendation and re-runs the optimization to ensure that the confirmed plan is kept
	 * and moved to the next time frame.
	 */
	@Test
	public void testRecommendationLinksWithConfirmedL2() {
		final RtgModelBuilder builderA = newBuilderForLaneA();
		IRtgCrane craneA = builderA.createCrane().coveringEntireLane().withLastKnownPosition(builderA.stack("A1", 1, 1));

		final RtgModelBuilder builderB = newBuilderForLaneB();
		for (int i = 1; i <= 4; i++) {
			int row = 1, column = 1;
			// All four moves start at the same B coordinate, so their demand falls on block B
			// alone.
			builderB.createOutboundMove()
					.withMoveKind(WiMoveKindEnum.YardMove)
					.from(builderB.coordinate("B", 1, 1, 1)).withEmt(builderB.now());
		}

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		// Each lane is sequenced before the balancer runs on the results.
		runRtgSequencer(builderA.getLaneName());
		runRtgSequencer(builderB.getLaneName());
		IYcBalancerModel model = runYcBalancer().assertSuccess().getModel();
		// One demand source is expected per outbound yard move made in lane B.
		Assert.assertEquals("unexpected demand", 4,model.getDemandProfile().getAllDemandSources().size());
		IDemandValues demandValues = model.getDemandValues();
		// Each of the four moves adds 1.0 of demand to block B. All four have an EMT of now, so
		// the total of 4.0 falls in T0.
		Assert.assertEquals(4.0, demandValues.getDemandForBlock(builderB.block("B"), DemandTimeFrame.T0), 0.0);

		// Crane A covers lane A, which has no work, so the balancer is expected to give it exactly
		// one NEW plan in T0 toward block B.
		Long lcpGkeyNew = (Long) session().openAndGet(() -> {
			LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();

			List<Long> planKeys = lcpManager.findLcpGkeysForChe(craneA.getCheGkey());
			Assert.assertEquals(1, planKeys.size());
			Long lcpNewGkey = planKeys.get(0);

			LaneChangePlan firstLcp = getEntity(LaneChangePlan.class, lcpNewGkey);
			Assert.assertEquals(builderB.block("B").getBlockGkey(), firstLcp.getLcpDestinationBlockGkey());
			Assert.assertEquals(LaneChangePlanStatusEnum.NEW, firstLcp.getLcpStatus());
			Assert.assertEquals(LaneChangePlanTimeFrameEnum.T0, firstLcp.getLcpTimeFrame());
			return lcpNewGkey;
		});


		//Confirm the LCP that was just returned.
		session().openAndRun(() -> {
			ILaneChangePlanManager lcpm = (ILaneChangePlanManager) Roastery.getBean("laneChangePlanManager");

			// Confirming stores the plan under a new key and removes the NEW row, so later lookups
			// must use the returned key rather than lcpGkeyNew.
			Long confirmedLcpGkey = lcpm.confirmLcp(lcpGkeyNew, null, null);

			LaneChangePlan confirmedLcp = getEntity(LaneChangePlan.class, confirmedLcpGkey);
			Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, confirmedLcp.getLcpStatus());
			Assert.assertEquals(LaneChangePlanTimeFrameEnum.T0, confirmedLcp.getLcpTimeFrame());

			Assert.assertNull(getEntity(LaneChangePlan.class, lcpGkeyNew));
		});

		// A second balancer run must keep the one confirmed plan instead of adding a NEW one, and
		// must move it from T0 to T1.
		model = runYcBalancer().assertSuccess().getModel();
		Assert.assertEquals("unexpected demand", 4,model.getDemandProfile().getAllDemandSources().size());

		session().openAndRun(() -> {
			LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();

			List<Long> planKeys = lcpManager.findLcpGkeysForChe(craneA.getCheGkey());
			Assert.assertEquals(1, planKeys.size());

			LaneChangePlan confirmedLcp = getEntity(LaneChangePlan.class, planKeys.get(0));
			Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, confirmedLcp.getLcpStatus());
			Assert.assertEquals(LaneChangePlanTimeFrameEnum.T1, confirmedLcp.getLcpTimeFrame());
		});
	}

	/**
	 * Tests a scenario where there are no recommendations.  Initialize with a 2 lane model
	 * and then run persistence and confirm that there are no change requests
	 * or planning rows.
	 */
	@Test
	public void testLCPPersistenceWithNoRecommendations() {
		YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
		harness().writeModel(yardModel);

		session().openAndRun(() -> {
			ILaneChangePlanManager laneChangePlanManager = (ILaneChangePlanManager) Roastery.getBean("laneChangePlanManager");

			Assert.assertEquals("Did not expect any existing lane change plans", 0, laneChangePlanManager.findAllLcpGkeys().size());
		});

		YcBalancerModelBuilder model = new YcBalancerModelBuilder(yardModel);

		// The demand is in A1, the crane's own block, so no lane change is expected.
		model.createCrane().withLastKnownPosition(model.stack("A1", 1, 1));
		//We are intentionally crafting this scenario so that we do not
		//receive a recommendation to move crane A to Lane B.
		model.createDemandSource(1.0).withTimeFrame(DemandTimeFrame.T0).distributeToRange(model.stack("A1", 1, 2));

		// No plans may exist and none may be created. Null skips the first-key check.
		runSearchAndAssert(model, 0, 0, null);
	}

	/**
	 * In this test, a single time frame record is created with no existing LCP requests. Then, we assert
	 * that a recommendation is acted upon and a change request is created with NEW status.
	 */
	@Test
	public void testLCPCreationWithNoExistingPlans() {
		YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
		CheModel cheModel = new CheModel(yardModel);
		//We can place this Che anywhere we want, there is designed to be no competition.
		cheModel.createChe(CheKindEnum.RTG).withLastKnownPosition(yardModel.stack("A1", 1, 1));
		// The yard and the CHE are written before the plan table is checked, so the CHE gkey
		// exists when plans refer to it.
		harness().writeModels(yardModel, cheModel);

		session().openAndRun(() -> {
			ILaneChangePlanManager laneChangePlanManager = (ILaneChangePlanManager) Roastery.getBean("laneChangePlanManager");

			Assert.assertEquals("Did not expect any existing lane change plans", 0, laneChangePlanManager.findAllLcpGkeys().size());
		});


		YcBalancerModelBuilder model = new YcBalancerModelBuilder(yardModel);

		String cheName = cheModel.che(0).getCheName();
		Long cheGkey = cheModel.che(0).getCheGkey();
		// The balancer crane carries the stored CHE's gkey so that plans it produces refer to a
		// real CHE.
		model.createCrane(cheName, cheGkey).withLastKnownPosition(model.stack("A1", 1, 1));
		model.createDemandSource(1.0).withTimeFrame(DemandTimeFrame.T0).distributeToRange(model.stack("B1", 1, 2));

		runSearchAndAssert(model, 1, 1, null);
	}

	/**
	 * In this test, we create a matching plan directly in the database and assert that no new plan is created
	 * for the recommendation.
	 */
	@Test
	public void testLCPCreationWithExistingPlanForRecommendation() {
		DemandTimeFrame targetTimeFrame = DemandTimeFrame.T0;
		YcBalancerModelBuilder model = createTestModel(targetTimeFrame);

		Long existingLaneChangePlanGkey = createExistingLaneChangePlan(model.crane(0).getCheGkey(),
				model.block("A1").getBlockGkey(),
				model.block("B1").getBlockGkey(),
				targetTimeFrame, LaneChangePlanStatusEnum.NEW);

		// A matching NEW plan is reused: one row in total, no new gkey, and the stored plan is the
		// one found.
		runSearchAndAssert(model, 1, 0, existingLaneChangePlanGkey);
	}

	/**
	 * Makes sure that an existing matching Lane Change Plan is reused rather than duplicated, and that its
	 * time frame is updated.
	 */
	@Test
	public void testLCPUpdatedWithExistingPlanForRecommendation() {
		DemandTimeFrame timeFrameUpdated = DemandTimeFrame.T0;
		YcBalancerModelBuilder model = createTestModel(timeFrameUpdated);

		DemandTimeFrame timeFrameOriginal = DemandTimeFrame.T1;
		Long existingLaneChangePlanGkey = createExistingLaneChangePlan(model.crane(0).getCheGkey(),
				model.block("A1").getBlockGkey(),
				model.block("B1").getBlockGkey(),
				timeFrameOriginal, LaneChangePlanStatusEnum.NEW);

		session().openAndRun(() -> {
			LaneChangePlan lcp = (LaneChangePlan) Roastery.getHibernateApi().get(LaneChangePlan.class, existingLaneChangePlanGkey);
			Assert.assertEquals(LaneChangePlanTimeFrameEnum.T1, lcp.getLcpTimeFrame());
		});

		runSearchAndAssert(model, 1, 0, existingLaneChangePlanGkey);

		session().openAndRun(() -> {
			LaneChangePlan lcp = (LaneChangePlan) Roastery.getHibernateApi().get(LaneChangePlan.class, existingLaneChangePlanGkey);
			Assert.assertEquals(LaneChangePlanTimeFrameEnum.T0, lcp.getLcpTimeFrame());
		});
	}

	/**
	 * Makes sure that if there is an existing plan that has been cancelled
	 * that a new plan is still able to be persisted.
	 */
	@Test
	public void testLCPCreationWithExistingCancelledPlanForRecommendation() {
		DemandTimeFrame targetTimeFrame = DemandTimeFrame.T0;
		YcBalancerModelBuilder model = createTestModel(targetTimeFrame);

		Long existingLaneChangePlanGkey = createExistingLaneChangePlan(model.crane(0).getCheGkey(),
				model.block("A1").getBlockGkey(),
				model.block("B1").getBlockGkey(),
				targetTimeFrame, LaneChangePlanStatusEnum.CANCELED);

		// A CANCELED plan is not treated as a match, so a new plan is added beside it. The check
		// that the existing key comes first relies on the order returned by findAllLcpGkeys.
		runSearchAndAssert(model, 2, 1, existingLaneChangePlanGkey);
	}

	/**
	 * We want to assert that if there is an existing plan that has already been completed, that we recommend again.
	 */
	@Test
	public void testLCPCreationWithExistingCompletedPlanForRecommendation() {
		DemandTimeFrame targetTimeFrame = DemandTimeFrame.T0;
		YcBalancerModelBuilder model = createTestModel(targetTimeFrame);

		Long existingLaneChangePlanGkey = createExistingLaneChangePlan(model.crane(0).getCheGkey(),
				model.block("A1").getBlockGkey(),
				model.block("B1").getBlockGkey(),
				targetTimeFrame, LaneChangePlanStatusEnum.COMPLETED);

		// A COMPLETED plan that the crane is not linked to does not block a new recommendation, so
		// two rows remain.
		runSearchAndAssert(model, 2, 1, existingLaneChangePlanGkey);
	}

	/**
	 * When the crane is still linked to a just completed plan with the same origin and destination block,
	 * no new LCP is persisted.
	 */
	@Test
	public void testLCPCreationWithJustCompletedPlanForRecommendation() {
		DemandTimeFrame targetTimeFrame = DemandTimeFrame.T0;
		YcBalancerModelBuilder model = createTestModel(targetTimeFrame);

		Long existingLaneChangePlanGkey = createExistingLaneChangePlan(model.crane(0).getCheGkey(),
				model.block("A1").getBlockGkey(),
				model.block("B1").getBlockGkey(),
				targetTimeFrame, LaneChangePlanStatusEnum.COMPLETED);

		model.getCranes().get(0).setLcpGkey(existingLaneChangePlanGkey);

		// Linking the crane to the completed plan is what suppresses a new plan here; without the
		// link the same setup yields a second plan. Null skips the key check.
		runSearchAndAssert(model, 1, 0, null);
	}

	/**
	 * We want to be sure that if there is an existing confirmed plan matching the recommendation
	 * that we do not recommend it twice.
	 */
	@Test
	public void testLCPCreationWithExistingConfirmedPlanForRecommendation() {
		DemandTimeFrame targetTimeFrame = DemandTimeFrame.T0;
		YcBalancerModelBuilder model = createTestModel(targetTimeFrame);

		Long existingLaneChangePlanGkey = createExistingLaneChangePlan(model.crane(0).getCheGkey(),
				model.block("A1").getBlockGkey(),
				model.block("B1").getBlockGkey(),
				targetTimeFrame, LaneChangePlanStatusEnum.CONFIRMED);

		// A matching CONFIRMED plan is kept, and the same recommendation is not stored a second
		// time.
		runSearchAndAssert(model, 1, 0, existingLaneChangePlanGkey);
	}

	/**
	 * We want to be sure that we are able to recommend a new LCP replacing an existing (NEW) LCP that is associated with
	 * a different origin block.
	 */
	@Test
	public void testLCPCreationWithExistingUnmatchedNewPlanForRecommendation() {
		DemandTimeFrame targetTimeFrame = DemandTimeFrame.T0;
		YcBalancerModelBuilder model = createTestModel(targetTimeFrame);

		Long existingLaneChangePlanGkey = createExistingLaneChangePlan(model.crane(0).getCheGkey(),
				model.block("B1").getBlockGkey(),
				model.block("A1").getBlockGkey(),
				targetTimeFrame, LaneChangePlanStatusEnum.NEW);

		RiseTestShell shell = createYcBalancerShell(model);
		runSearch(shell);
		// The persister reads the recommended solution from the model, so the search must produce
		// one before persisting.
		Assert.assertNotNull("Expected recommended solution not found", model.getRecommendedSolution());

		session().openAndRun(() -> {
			YcbLaneChangePlanPersister persister = new YcbLaneChangePlanPersister(model);
			Collection<LaneChangePlan> newLcps = persister.persistLaneChangePlanRecommendations();

			Assert.assertEquals("Unexpected LaneChangePlans found", 1, newLcps.size());
		});

		session().openAndRun(() -> {
			ILaneChangePlanManager laneChangePlanManager = (ILaneChangePlanManager) Roastery.getBean("laneChangePlanManager");
			List<Long> laneChangePlanGkeys = laneChangePlanManager.findAllLcpGkeys();
			Assert.assertEquals("Unexpected number of lane change plans found.", 1, laneChangePlanGkeys.size());
			// The NEW plan with origin and destination swapped is replaced rather than kept: one
			// row remains and it is not the old key.
			Assert.assertNotEquals("Invalid lane change plan found.", existingLaneChangePlanGkey, laneChangePlanGkeys.get(0));
		});
	}

	/**
	 * With an existing (CONFIRMED) LCP associated with a different origin block, the existing plan is kept
	 * and no new plan is created.
	 */
	public void testLCPCreationWithExistingUnmatchedConfirmedPlanForRecommendation() {
		DemandTimeFrame targetTimeFrame = DemandTimeFrame.T0;
		YcBalancerModelBuilder model = createTestModel(targetTimeFrame);

		Long existingLaneChangePlanGkey = createExistingLaneChangePlan(model.crane(0).getCheGkey(),
				model.block("B1").getBlockGkey(),
				model.block("A1").getBlockGkey(),
				targetTimeFrame, LaneChangePlanStatusEnum.CONFIRMED);

		runSearchAndAssert(model, 1, 0, existingLaneChangePlanGkey);
	}

	/**
	 * Runs persistence with an existing NEW plan and expects no new plans to be created.
	 */
	public void testExistingLcpWithNoRecommendations() {
		DemandTimeFrame targetTimeFrame = DemandTimeFrame.T0;
		YcBalancerModelBuilder model = createTestModel(targetTimeFrame);

		Long existingLaneChangePlanGkey = createExistingLaneChangePlan(model.crane(0).getCheGkey(),
				model.block("A1").getBlockGkey(),
				model.block("B1").getBlockGkey(),
				targetTimeFrame, LaneChangePlanStatusEnum.NEW);

		runSearchAndAssert(model, 0, 0, existingLaneChangePlanGkey);
	}

	/**
	 * Builds the shared scenario: one stored RTG in A1, an empty plan table, and 1.0 of demand in
	 * B1 for inTimeFrame. This is enough competition for a lane change recommendation from A1 to
	 * B1.
	 */
	private YcBalancerModelBuilder createTestModel(final DemandTimeFrame inTimeFrame) {
		YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
		CheModel cheModel = new CheModel(yardModel);
		//Put the Che in block A1 so that we can achieve competition with a small number of L2 jobs
		cheModel.createChe(CheKindEnum.RTG).withLastKnownPosition(yardModel.stack("A1", 1, 1));

		harness().writeModels(yardModel, cheModel);

		session().openAndRun(() -> {
			ILaneChangePlanManager laneChangePlanManager = (ILaneChangePlanManager) Roastery.getBean("laneChangePlanManager");

			// Callers rely on the table starting empty, so plan counts in their assertions are
			// exact.
			Assert.assertEquals("Did not expect any existing lane change plans", 0, laneChangePlanManager.findAllLcpGkeys().size());
		});

		YcBalancerModelBuilder model = new YcBalancerModelBuilder(yardModel);

		String cheName = cheModel.che(0).getCheName();
		Long cheGkey = cheModel.che(0).getCheGkey();
		model.createCrane(cheName, cheGkey).withLastKnownPosition(model.stack("A1", 1, 1));
		//We want to create some competition to make sure that the optimizer recommends a lane change plan
		model.createDemandSource(1.0).withTimeFrame(inTimeFrame).distributeToRange(model.stack("B1", 1, 2));

		return model;
	}

	/**
	 * Runs the search, persists its recommendations, and checks the results. inNewLcpCount is the
	 * number of gkeys returned by the persister. inExpectedLcpCount is the total number of stored
	 * plans afterwards. When inFirstLcpGkey is not null, it must be the first gkey listed.
	 */
	private void runSearchAndAssert(YcBalancerModelBuilder inModel, int inExpectedLcpCount, int inNewLcpCount, Long inFirstLcpGkey) {
		RiseTestShell shell = createYcBalancerShell(inModel);
		runSearch(shell);

		session().openAndRun(() -> {
			YcbLaneChangePlanPersister persister = new YcbLaneChangePlanPersister(inModel);
			Collection<LaneChangePlan> newLaneChangePlanGkeys = persister.persistLaneChangePlanRecommendations();
			Assert.assertEquals("Unexpected number of new plans created.", inNewLcpCount, newLaneChangePlanGkeys.size());
		});

		// Totals are read in a second session, opened after the persisting one has closed.
		session().openAndRun(() -> {
			ILaneChangePlanManager laneChangePlanManager = (ILaneChangePlanManager) Roastery.getBean("laneChangePlanManager");
			List<Long> laneChangePlanGkeys = laneChangePlanManager.findAllLcpGkeys();
			Assert.assertEquals("Unexpected number of lane change plans found.", inExpectedLcpCount, laneChangePlanGkeys.size());
			if (inFirstLcpGkey != null) {
				Assert.assertEquals("Invalid first lane change plan found.", inFirstLcpGkey, laneChangePlanGkeys.get(0));
			}
		});
	}

	/**
	 * Stores a plan directly, without the persister, and returns the generated gkey. The origin
	 * lane is taken from the origin block's RTG lane.
	 */
	private Long createExistingLaneChangePlan(long inCraneGkey, long inOriginBlockGkey, long inDestinationBlockGkey,
	                                          DemandTimeFrame inTargetTimeframe, LaneChangePlanStatusEnum inLcpStatus) {

		// The time frame is mapped by constant name, so this relies on DemandTimeFrame and
		// LaneChangePlanTimeFrameEnum sharing names such as T0 and T1.
		LaneChangePlanTimeFrameEnum laneChangeTimeFrame = LaneChangePlanTimeFrameEnum.getEnum(inTargetTimeframe.name());
		Serializable[] existingLaneChangePlanGkey = new Serializable[1];

		return (Long) session().openAndGet(() -> {
			Long originLaneGkey = getLaneGkeyForBlock(inOriginBlockGkey);
			Assert.assertNotNull("Origin lane not found", originLaneGkey);

			LaneChangePlan existingLcp = new LaneChangePlan(
					inCraneGkey,
					originLaneGkey,
					inOriginBlockGkey,
					inDestinationBlockGkey);
			existingLcp.setLcpTimeFrame(laneChangeTimeFrame);
			existingLcp.setLcpStatus(inLcpStatus);
			return (Long) HibernateApi.getInstance().save(existingLcp);
		});

	}

	/**
	 * The block must be a StackBlock with an RTG lane assigned; the lane's gkey is returned.
	 */
	private Long getLaneGkeyForBlock(Long inBlockGkey) throws BizViolation {
		StackBlock stackBlock = getEntity(StackBlock.class, inBlockGkey);
		return stackBlock.getStkblkRtgLane().getBgpGkey();
	}
}
