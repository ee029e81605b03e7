/*
 * Drives the YC balancer against small yard models written through the test harness and checks
 * what the resulting model holds: its demand sources, its cranes, whether baseline and recommended
 * solutions exist, and whether the SCHEDULING_NOT_REQUIRED key is set. Most tests finish by
 * confirming that each run left exactly one OptimizationResults record, which is read inside a
 * session. The cache test needs a fixed order: start the ESB, initialize the cache consumer, clear
 * the cache, run, wait, then always shut down the consumer and the ESB. Beans are looked up by
 * name from the shared application context, so ESB and cache state outlive a single test.
 */
package com.talbero.control.business.ycbalancer;

import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.reservationlessdecking.ReservationlessDeckingCacheAdapter;
import com.talbero.control.eventbus.processors.IYcBalancerCacheConsumer;
import com.talbero.control.portal.optimization.ycbalancer.cache.IYcBalancerCache;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandConfidence;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandMapper;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandProfile;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandSource;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.esb.eventbus.EventBusQueueManagerImpl;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.EsbJmsBroadcastConsumer;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.service.ESBLifecycleService;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.HashMap;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

import static com.talbero.argo.business.atoms.WiMoveKindEnum.Delivery;
import static com.talbero.argo.business.atoms.WiMoveKindEnum.VeslDisch;
import static com.talbero.argo.business.atoms.WiMoveKindEnum.VeslLoad;
import static com.talbero.framework.business.atoms.BooleanTriStateEnum.TRUE;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Test coverage about YC Balancer integration
 */
public class BaseYcBalancerStatusHandlerSaTestSuite extends BaseN4Test implements RtgMixin, YcBalancerMixin {

	@Test
	public void testBalancerRunWithThreeMoves() {
		// Three outbound moves should produce three demand sources, which the assertion further
		// down relies on.
		RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(3);
		harness().writeModel(builder);

		// With moves and a crane to cover them, the balancer produces both solutions; the two
		// tests after this one each remove one of those inputs.
		IYcBalancerModel model = runYcBalancer().assertSuccess().getModel();
		assertNotNull("missing baseline solution", model.getBaselineSolution());
		assertNotNull("missing recommended solution", model.getRecommendedSolution());
		assertEquals("unexpected demand", 3, model.getDemandProfile().getAllDemandSources().size());

		// Each balancer run is expected to persist one OptimizationResults record, whether or not
		// scheduling was needed.
		assertOptimizationResultsCount(1);
	}

	@Test
	public void testBalancerWithNoMovesAndNoCranes() {
		YardModel yardModel = YardModelFactory.oneTranstainerBlock();
		harness().writeModel(yardModel);
		// Seeds the reservationless decking cache with an empty result map inside a session before
		// the run, so the cache holds no entries when the balancer reads it.
		session().openAndRun(() -> new ReservationlessDeckingCacheAdapter().writeResultsToCache(new HashMap<>()));

		IYcBalancerModel model = runYcBalancer().assertSuccess().getModel();
		assertTrue("no demand is expected", model.getDemandProfile().getAllDemandSources().isEmpty());
		assertEquals("no cranes expected", 0, model.getCranes().size());
		assertNull("baseline solution", model.getBaselineSolution());
		assertNull("recommended solution", model.getRecommendedSolution());
		// When there is neither demand nor a crane, the model is flagged SCHEDULING_NOT_REQUIRED
		// instead of carrying solutions, which is why both solutions above are null.
		assertTrue(model.containsKey(IYcBalancerModel.SCHEDULING_NOT_REQUIRED));

		assertOptimizationResultsCount(1);
	}

	@Test
	public void testBalancerWithNoMoves() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// One crane over the whole lane but no moves: unlike the no-crane cases, solutions are
		// still built, and they must show zero coverage everywhere.
		builder.createCrane().coveringEntireLane();
		harness().writeModel(builder);

		IYcBalancerModel model = runYcBalancer().assertSuccess().getModel();
		assertEquals("unexpected number of cranes", 1, model.getCranes().size());
		assertTrue("expected no demand", model.getDemandProfile().getAllDemandSources().isEmpty());
		assertNotNull("missing baseline solution", model.getBaselineSolution());
		assertNotNull("missing recommended solution", model.getRecommendedSolution());
		assertZeroCoverage(model, model.getBaselineSolution());
		assertZeroCoverage(model, model.getRecommendedSolution());

		assertOptimizationResultsCount(1);
	}

	@Test
	public void testBalancerWithNoCranes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("T1", 1, 1, 1))
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		// Here there is one demand source but no crane, and the model is still flagged
		// SCHEDULING_NOT_REQUIRED with null solutions, so demand alone is not enough to schedule.
		IYcBalancerModel model = runYcBalancer().assertSuccess().getModel();
		assertEquals("unexpected demand", 1, model.getDemandProfile().getAllDemandSources().size());
		assertEquals("no cranes expected", 0, model.getCranes().size());
		assertNull("unexpected value for baseline solution", model.getBaselineSolution());
		assertNull("unexpected value for recommended solution", model.getRecommendedSolution());
		assertTrue(model.containsKey(IYcBalancerModel.SCHEDULING_NOT_REQUIRED));

		assertOptimizationResultsCount(1);
	}

	/**
	 * Checks every balancer block against every DemandTimeFrame, passing the frame's ordinal as
	 * the index into the block's coverage; the zero delta makes the check exact, so any nonzero
	 * coverage fails.
	 */
	void assertZeroCoverage(IYcBalancerModel inModel, Solution inSolution) {
		// The cast assumes the solution's results are YcBalancerResults; any other result type
		// throws ClassCastException.
		YcBalancerResults results = (YcBalancerResults) inSolution.getResults();
		for (IYcBalancerBlock b : inModel.getBalancerBlocks().values()) {
			for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
				assertEquals("unexpected coverage", 0.0, results.getCoverage(b).getCoverageForDemandFrom(t.ordinal()), 0.0);
			}
		}
	}

	/**
	 * Same traversal as assertZeroCoverage, but reads crane capacity per block and time frame
	 * object instead of coverage by ordinal; any nonzero value fails.
	 */
	void assertZeroCapacity(IYcBalancerModel inModel, Solution inSolution) {
		YcBalancerResults results = (YcBalancerResults) inSolution.getResults();
		for (IYcBalancerBlock b : inModel.getBalancerBlocks().values()) {
			for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
				assertEquals("unexpected capacity", 0.0, results.getCraneCapacity(b, t), 0.0);
			}
		}
	}

	/**
	 * The count is read inside an opened session because the OptimizationResults query needs one;
	 * the assertion runs inside that same session.
	 */
	void assertOptimizationResultsCount(int inExpectedCount) {
		session().openAndRun(() -> assertEquals("unexpected count for OptimizationResults",
				inExpectedCount,
				OptimizationTestUtils.getOptimizationResults().size()));
	}

	/**
	 * Runs the yc balancer, replaces the model's demand profile with a test profile and logs the resulting decisions string.
	 */
	public void testDemandProfilePersistenceStringGeneration() {
		YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
		harness().writeModel(yardModel);
		// The run's success is not asserted here; only the OptimizationResults count below is
		// checked before the demand profile is swapped.
		IYcBalancerModel ycBalancerModel = runYcBalancer().getModel();

		session().openAndRun(() -> assertEquals("Balancer run did not create expected OptimizationResults",
				1,
				OptimizationTestUtils.getOptimizationResults().size()));

		// Replaces the demand computed by the run with the fixed profile, so the decisions string
		// below reflects the hand-built demand rather than the yard's moves.
		ycBalancerModel.setDemandProfile(getTestDemandProfile(yardModel));

		// A new handler is used only to turn the model into its decisions string, which is logged
		// at warn level and not asserted.
		BaseYcBalancerStatusHandler baseYbHandler = new BaseYcBalancerStatusHandler();
		String demandStringForCache = baseYbHandler.getDecisions(ycBalancerModel);
		LOGGER.warn(demandStringForCache);

	}

	/**
	 * Runs the yc balancer and checks that the model gets cached for the yard.
	 */
	@Test
	public void testSerializeModelToCache() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// An inbound move into A1 gives the run demand, so the model should carry decision JSON
		// that the cache consumer can pick up.
		builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);
		// The yard gkey comes from the harness user's scope coordinate at YARD level and is the
		// key the cache is checked under.
		Long yardGkey = (Long) harness().getUserForYard().getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue());
		assertNotNull(yardGkey);

		IYcBalancerCacheConsumer ycBalancerConsumer = (IYcBalancerCacheConsumer) PortalApplicationContext.getBean("ycBalancerCacheConsumer");
		IYcBalancerCache ycBalancerCache = (IYcBalancerCache) PortalApplicationContext.getBean("ycBalancerCache");

		//Initializing the ESB
		initEsb();

		// Everything after ESB start sits in try/finally so the consumer and ESB are stopped even
		// when an assertion fails, keeping later tests from inheriting them.
		try {
			ycBalancerConsumer.initialize();
			// Clearing first stops an entry left by an earlier test from satisfying the presence
			// check below.
			ycBalancerCache.clear();
			Assert.assertFalse("cache should not be present for the yard", ycBalancerCache.containsKey(yardGkey));
			IYcBalancerModel model = runYcBalancer().getModel();
			assertTrue(model.containsKey(IYcBalancerModel.DECISION_JSON));

			// The cache is not filled by the run call itself; the test gives it one second, and
			// the next assertions fail if it is still empty by then.
			Thread.sleep(1000);
			assertTrue("Cache should be present for the yard", ycBalancerCache.containsKey(yardGkey));
			assertNotNull("Cached model should be present", ycBalancerCache.get(yardGkey));
		} finally {
			ycBalancerConsumer.shutdown();
			stopEsb();
		}
	}

	@Test
	public void testSerializeModelToCacheSchedulingNotRequired() {
		// A default EasyMock mock throws on any call not expected, so this test proves that, when
		// SCHEDULING_NOT_REQUIRED is TRUE, serializeModelToCache reads only that flag and nothing
		// else from the model.
		IYcBalancerModel model = createMock(IYcBalancerModel.class);
		expect(model.getValue(IYcBalancerModel.SCHEDULING_NOT_REQUIRED)).andReturn(Boolean.TRUE);
		replay(model);

		BaseYcBalancerStatusHandler handler = new BaseYcBalancerStatusHandler();
		// The handler's _model field is set directly, skipping a balancer run; this works because
		// the test shares the handler's package.
		handler._model = model;
		handler.serializeModelToCache();
		// verify fails if the flag was never read, so the handler must actually consult it.
		verify(model);
	}

	void initEsb() throws Exception {
		EventBusQueueManagerImpl queue = (EventBusQueueManagerImpl) PortalApplicationContext.getBean("eventBusQueueManager");
		// Empties the event bus queue first so events queued by earlier tests are not delivered
		// during this one.
		queue.clearQueue();
		ESBLifecycleService esbLifecycleService = (ESBLifecycleService) PortalApplicationContext.getBean("esbLifecycleService");
		// The ESB is initialized only once per application context; later calls skip straight to
		// the broadcast consumer set-up.
		if (!esbLifecycleService.hasInitialized()) {
			LogUtils.forceLogAtInfo(LOGGER, "calling ESBLifecycleService.initialize()...");
			esbLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));
			// Polls once a second: starting at 120, the counter reaches 0 on the 120th failed
			// check and throws, so the wait is at most 119 sleeps, about two minutes.
			int remainingAttempts = 120;
			while (remainingAttempts > 0
					&& !TRUE.equals(ESBServerHelper.isESBContextRunning(EsbConfigurationTypeEnum.CUSTOM, null))) {
				if (--remainingAttempts == 0) {
					throw new AssertionError("ESB did not start running");
				}
				LogUtils.forceLogAtInfo(LOGGER, "waiting for ESB context to start running...");
				Thread.sleep(1000);
			}
		}

		EsbJmsBroadcastConsumer esbJmsBroadcastConsumer = (EsbJmsBroadcastConsumer) PortalApplicationContext.getBean("esbJmsBroadcastConsumer");
		// The JMS broadcast consumer is initialized on every call, even when the ESB was already
		// running.
		esbJmsBroadcastConsumer.initializeJmsBroadcastConsumer();
	}

	/**
	 * Tears down in reverse of start-up: the JMS broadcast consumer and JMS polling threads stop
	 * before the Mule server is stopped.
	 */
	void stopEsb() throws Exception {
		EsbJmsBroadcastConsumer esbJmsBroadcastConsumer = (EsbJmsBroadcastConsumer) PortalApplicationContext.getBean("esbJmsBroadcastConsumer");
		esbJmsBroadcastConsumer.stopJmsBroadcastConsumer();
		ControlTestUtils.stopJmsPollingThreads();

		ESBMuleServerManager esbManager = (ESBMuleServerManager) Roastery.getBean("esbManager");
		esbManager.stopMuleServer();
	}

	/**
	 * Creates a testing demand profile with demand sources distributed over rows of blocks A1, A2, B1 and B2,
	 * adds the demand ranges to demand values and computes the lane totals.
	 */
	private static DemandProfile getTestDemandProfile(YardModel inYardModel) {

		// The mapper writes every distributed source into this profile, which is what the method
		// returns.
		DemandProfile demandProfile = new DemandProfile();

		DemandMapper demandMapper = new DemandMapper(demandProfile);
		// DemandValues is built from the yard model so it has the yard's lanes to total demand
		// into.
		DemandValues demandValues = new DemandValues(inYardModel);

		// ------------ TEST DEMAND DATA ----------------- //

		DemandSource demandSource1 = new DemandSource("testDemand1", 2.0);
		demandSource1.setTimeFrame(DemandTimeFrame.T0);
		demandSource1.setMoveKind(VeslLoad);
		demandSource1.setConfidence(DemandConfidence.HIGH);
		// Each source gets an amount, time frame, move kind and confidence, then is spread over a
		// block's row range; here 2.0 of T0 high-confidence vessel-load demand goes to rows 2 to 5
		// of A1.
		demandMapper.distributeToRange(demandSource1, inYardModel.rows("A1", 2, 5));

		DemandSource demandSource11 = new DemandSource("testDemand2", 2.0);
		demandSource11.setTimeFrame(DemandTimeFrame.T3);
		demandSource11.setMoveKind(VeslLoad);
		demandSource11.setConfidence(DemandConfidence.LOW);
		demandMapper.distributeToRange(demandSource11, inYardModel.rows("A1", 1, 3));

		DemandSource demandSource12 = new DemandSource("testDemand3", 2.0);
		demandSource12.setTimeFrame(DemandTimeFrame.T0);
		demandSource12.setMoveKind(VeslDisch);
		demandSource12.setConfidence(DemandConfidence.HIGH);
		demandMapper.distributeToRange(demandSource12, inYardModel.rows("A1", 1, 4));

		DemandSource demandSource13 = new DemandSource("testDemand4", 2.0);
		demandSource13.setTimeFrame(DemandTimeFrame.T0);
		demandSource13.setMoveKind(VeslLoad);
		demandSource13.setConfidence(DemandConfidence.HIGH);
		demandMapper.distributeToRange(demandSource13, inYardModel.rows("A2", 2, 2));

		// Several sources share the name testDemand but differ in amount, frame, kind or rows, and
		// each is distributed separately.
		DemandSource demandSource2 = new DemandSource("testDemand", 4.0);
		demandSource2.setTimeFrame(DemandTimeFrame.T2);
		demandSource2.setMoveKind(VeslLoad);
		demandSource2.setConfidence(DemandConfidence.MEDIUM);
		demandMapper.distributeToRange(demandSource2, inYardModel.rows("A1", 1, 3));

		DemandSource demandSource21 = new DemandSource("testDemand", 4.0);
		demandSource21.setTimeFrame(DemandTimeFrame.T0);
		demandSource21.setMoveKind(VeslDisch);
		demandSource21.setConfidence(DemandConfidence.MEDIUM);
		demandMapper.distributeToRange(demandSource21, inYardModel.rows("A1", 2, 3));

		DemandSource demandSource22 = new DemandSource("testDemand", 4.0);
		demandSource22.setTimeFrame(DemandTimeFrame.T0);
		demandSource22.setMoveKind(VeslLoad);
		demandSource22.setConfidence(DemandConfidence.HIGH);
		demandMapper.distributeToRange(demandSource22, inYardModel.rows("A1", 2, 5));

		DemandSource demandSource23 = new DemandSource("testDemand", 4.0);
		demandSource23.setTimeFrame(DemandTimeFrame.T2);
		demandSource23.setMoveKind(VeslLoad);
		demandSource23.setConfidence(DemandConfidence.MEDIUM);
		demandMapper.distributeToRange(demandSource23, inYardModel.rows("B1", 1, 2));

		DemandSource demandSource3 = new DemandSource("testDemand", 3.0);
		demandSource3.setTimeFrame(DemandTimeFrame.T0);
		demandSource3.setMoveKind(VeslLoad);
		demandSource3.setConfidence(DemandConfidence.HIGH);
		demandMapper.distributeToRange(demandSource3, inYardModel.rows("A1", 3, 5));

		DemandSource demandSource31 = new DemandSource("testDemand", 2.0);
		demandSource31.setTimeFrame(DemandTimeFrame.T0);
		demandSource31.setMoveKind(VeslLoad);
		demandSource31.setConfidence(DemandConfidence.HIGH);
		demandMapper.distributeToRange(demandSource31, inYardModel.rows("A1", 3, 5));

		DemandSource demandSource32 = new DemandSource("testDemand", 1.0);
		demandSource32.setTimeFrame(DemandTimeFrame.T0);
		demandSource32.setMoveKind(VeslLoad);
		demandSource32.setConfidence(DemandConfidence.HIGH);
		demandMapper.distributeToRange(demandSource32, inYardModel.rows("B1", 3, 3));

		DemandSource demandSource33 = new DemandSource("testDemand", 2.0);
		demandSource33.setTimeFrame(DemandTimeFrame.T2);
		// The one Delivery source, low confidence at T2, lands on row 3 of B1, the same single row
		// as the vessel-load source before it.
		demandSource33.setMoveKind(Delivery);
		demandSource33.setConfidence(DemandConfidence.LOW);
		demandMapper.distributeToRange(demandSource33, inYardModel.rows("B1", 3, 3));

		DemandSource demandSource4 = new DemandSource("testDemand", 5.0);
		demandSource4.setTimeFrame(DemandTimeFrame.T0);
		demandSource4.setMoveKind(VeslDisch);
		demandSource4.setConfidence(DemandConfidence.HIGH);
		demandMapper.distributeToRange(demandSource4, inYardModel.rows("B1", 1, 4));

		DemandSource demandSource41 = new DemandSource("testDemand", 3.0);
		demandSource41.setTimeFrame(DemandTimeFrame.T0);
		demandSource41.setMoveKind(VeslDisch);
		demandSource41.setConfidence(DemandConfidence.HIGH);
		demandMapper.distributeToRange(demandSource41, inYardModel.rows("B1", 2, 4));

		DemandSource demandSource42 = new DemandSource("testDemand", 2.0);
		demandSource42.setTimeFrame(DemandTimeFrame.T3);
		demandSource42.setMoveKind(VeslDisch);
		demandSource42.setConfidence(DemandConfidence.HIGH);
		demandMapper.distributeToRange(demandSource42, inYardModel.rows("B1", 1, 2));

		DemandSource demandSource43 = new DemandSource("testDemand", 2.0);
		demandSource43.setTimeFrame(DemandTimeFrame.T2);
		demandSource43.setMoveKind(VeslDisch);
		demandSource43.setConfidence(DemandConfidence.HIGH);
		// The last source is the only one in block B2.
		demandMapper.distributeToRange(demandSource43, inYardModel.rows("B2", 1, 3));

		// add the demand ranges to the demand values and compute the lane totals

		demandProfile.getAllDemandRanges().forEach(demandValues::addDemand);
		demandValues.computeLaneTotals();

		return demandProfile;
	}
}
