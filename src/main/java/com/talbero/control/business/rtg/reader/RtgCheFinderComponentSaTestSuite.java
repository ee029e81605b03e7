/*
 * Tests the component that finds the cranes working a lane, drops those that do not qualify, and
 * turns their che zones and positions into model data. Most tests write a yard model through an
 * RtgModelBuilder with harness(), run the data provider for one lane, and check the cranes, che
 * ranges and positions in the resulting IRtgModel. Others first save LaneChangePlan rows or edit
 * CheZone entities inside one session() block, and the provider or a later session then reads
 * them. Unit-level tests call filterChe, findLastKnownPosition, convertRangeMaybeNull and
 * maybeRegisterObstacle directly, using EasyMock mocks or fields set by hand. The live-position
 * tests swap in a component subclass whose position cache is faked.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Comparators;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.portal.CheLastLocation;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.Obstacle;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test suite for {@link RtgCheFinderComponent}.
 */
public class RtgCheFinderComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * A lane with no cranes written must still give a model, with an empty crane list rather than
	 * a failure.
	 */
	@Test
	public void testNoCranes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		harness().writeModel(builder);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		Assert.assertTrue("expecting no cranes", model.getCranes().isEmpty());
	}

	/**
	 * A crane covering the whole lane should come back once, with its gkey and name set, and with
	 * four che ranges that each span the full block containing them.
	 */
	@Test
	public void testSingleCrane() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		harness().writeModel(builder);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		List<IRtgCrane> cranes = model.getCranes();

		Assert.assertEquals("unexpected number of cranes", 1L, cranes.size());

		IRtgCrane myCrane = cranes.get(0);
		Assert.assertEquals("unepxected number of che ranges", 4L, myCrane.getCheRanges().size());
		Assert.assertNotNull("crane gkey should be set", myCrane.getCheGkey());
		Assert.assertEquals("invalid crane name", myCrane.getCheName(), builder.lastCrane().getCheName());
		for (IBlockRange range : myCrane.getCheRanges()) {
			IBlock block = builder.getRtgLane().findBlockContaining(range);
			Assert.assertTrue("range should cover entire block", range.isSameRange(block));
		}
		// The crane also carries its unmodified ranges under ORIGINAL_CHE_RANGE, and they are
		// stored as an ImmutableList.
		Assert.assertTrue("expecting to find original che ranges", myCrane.getValue(IRtgCrane.ORIGINAL_CHE_RANGE) instanceof ImmutableList);
	}

	/**
	 * Two cranes covering the same lane are both kept; overlapping coverage does not cause either
	 * to be dropped, and each gets its own four whole-block ranges.
	 */
	@Test
	public void testMultipleCranes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createCrane().coveringEntireLane();
		harness().writeModel(builder);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		List<IRtgCrane> cranes = model.getCranes();

		Assert.assertEquals("unexpected number of cranes", 2L, cranes.size());
		Assert.assertEquals("unepxected number of che ranges", 4L, cranes.get(0).getCheRanges().size());
		Assert.assertEquals("unepxected number of che ranges", 4L, cranes.get(1).getCheRanges().size());

		// Flattens the ranges of both cranes into one lazy iterable so that each range is checked
		// against its block in one loop.
		Iterable<IBlockRange> allRanges = Iterables.concat(Iterables.transform(cranes, (crane) -> crane.getCheRanges()));
		for (IBlockRange range : allRanges) {
			IBlock block = builder.getRtgLane().findBlockContaining(range);
			Assert.assertTrue("range should cover entire block", range.isSameRange(block));
		}
	}

	/**
	 * Four ranges are given, two in block A1 and two in block T1. The test expects four ranges
	 * back, so ranges in the same block are kept separately and not merged into one range per
	 * block.
	 */
	@Test
	public void testMultipleRangesInSameBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
			   .withCheRange(builder.range("A1", 1, 5, 1, 4))
			   .withCheRange(builder.range("A1", 5, 10, 1, 4))
			   .withCheRange(builder.range("T1", 1, 5, 1, 1))
			   .withCheRange(builder.range("T1", 4, 9, 1, 1));
		harness().writeModel(builder);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		List<IRtgCrane> cranes = model.getCranes();
		Assert.assertEquals("unexpected number of cranes", 1L, cranes.size());

		IRtgCrane crane = cranes.get(0);
		Assert.assertEquals("unexpected number of che ranges", 4L, crane.getCheRanges().size());
	}
	
	/**
	 * Both lanes hold a crane, but reading lane B must return only lane B's crane, so cranes whose
	 * zones lie in another lane are left out.
	 */
	@Test
	public void testIgnoreChesOnDifferentBlock() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		harness().writeModel(builderA);
		harness().writeModel(builderB);
		
		IRtgModel modelB = runRtgSequencerDataProvider(builderB.getLaneName());
		Assert.assertEquals("unexpected number of cranes", 1L, modelB.getCranes().size());
	}

	/**
	 * A range smaller than the block must come back with exactly the bounds that were written, not
	 * widened to the whole block.
	 */
	@Test
	public void testCheRangeBounds() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IBlockRange expectedRange = builder.range("A1", 4, 5, 2, 3);
		builder.createCrane().withCheRange(expectedRange);
		harness().writeModel(builder);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		IBlockRange range = Iterables.getOnlyElement(model.getCranes().get(0).getCheRanges());
		Assert.assertTrue("unexpected che range", expectedRange.isSameRange(range));
	}

	/**
	 * Six cranes are written. The ITV crane is expected to be dropped by kind and the
	 * OFFLINEBREAKDOWN crane by status. The ASC, RMG and RTG cranes, and one left with the
	 * builder's default kind, should remain.
	 */
	@Test
	public void testQueryByCheKind() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ITV);
		builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.OFFLINEBREAKDOWN);
		IRtgCrane crane3 = builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC);
		IRtgCrane crane4 = builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.RMG);
		IRtgCrane crane5 = builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.RTG);
		IRtgCrane crane6 = builder.createCrane().coveringEntireLane();
		harness().writeModel(builder);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		// Collecting names into a set means the count of four holds only if the builder gives each
		// crane a distinct name.
		Set<String> cheNames = model.getCranes()
		                            .stream()
		                            .map(IRtgCrane::getCheName)
		                            .collect(Collectors.toSet());

		Assert.assertEquals("unexpected number of cranes", 4L, cheNames.size());
		Assert.assertTrue("did not find " + crane3, cheNames.contains(crane3.getCheName()));
		Assert.assertTrue("did not find " + crane4, cheNames.contains(crane4.getCheName()));
		Assert.assertTrue("did not find " + crane5, cheNames.contains(crane5.getCheName()));
		Assert.assertTrue("did not find " + crane6, cheNames.contains(crane6.getCheName()));
	}

	/**
	 * Even with che zones covering lane A, a crane whose last known position lies in lane B is
	 * expected to be excluded from lane A's model.
	 */
	@Test
	public void testCraneLkpOutsideLane() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

		// write crane that is on lane A but with last known position on lane B
		builderA.createCrane().coveringEntireLane().withLastKnownPosition(builderB.coordinate("BB", 1, 1, 1));
		harness().writeModels(builderB, builderA);

		IRtgModel model = runRtgSequencerDataProvider(builderA.getLaneName());
		Assert.assertTrue(model.getCranes().isEmpty());
	}

	/**
	 * A crane written with no ranges has no che zones, and without a zone it must not appear in
	 * the model.
	 */
	@Test
	public void testCraneNoRanges() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane rtgCrane = builderA.createCrane();
		harness().writeModels(builderA);

		// Confirms the setup first: the database really holds no CheZone for this crane, so the
		// later empty result comes from the missing zone.
		session().openAndRun(() -> {
			Assert.assertTrue(CheZone.queryAllCheZonesForChe((Che) getEntity(Che.class, rtgCrane.getCheGkey())).isEmpty());
		});

		IRtgModel model = runRtgSequencerDataProvider(builderA.getLaneName());
		Assert.assertTrue(model.getCranes().isEmpty());
	}

	/**
	 * The crane's only zone is created directly on block BB of lane B. Lane A therefore has no
	 * zone for it and the crane must be left out.
	 */
	@Test
	public void testCraneRangesInOtherLane() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

		// write crane that is on lane A but with che range on lane B
		IRtgCrane rtgCrane = builderA.createCrane();
		harness().writeModels(builderA, builderB);

		session().openAndRun(() -> {
			IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
			Che crane = Che.getChe(rtgCrane.getCheGkey());
			// Goes through the control manager bean rather than the builder, so the zone refers to
			// a block outside the crane's own builder lane.
			argoControlManager.createCheZone(
					crane.getCheGkey(),
					builderB.block("BB").getBlockGkey(),
					1L,
					2L,
					1L,
					2L
			);
		});

		IRtgModel model = runRtgSequencerDataProvider(builderA.getLaneName());
		Assert.assertTrue(model.getCranes().isEmpty());
	}

	/**
	 * Checks hasActiveLaneChangePlansForCrane on its own: a DISPATCHED plan counts as active,
	 * while a COMPLETED plan or no plan at all does not.
	 */
	@Test
	public void testHasActiveLaneChangePlan() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

		// All three cranes share the UNAVAIL status, so only the lane change plan differs between
		// them.
		IRtgCrane craneActiveLcp = builderA.createCrane().coveringEntireLane().withProperty(
				IRtgCrane.CHE_STATUS_ENUM,
				CheStatusEnum.UNAVAIL
		);
		IRtgCrane craneCompleteLcp = builderA.createCrane().coveringEntireLane().withProperty(
				IRtgCrane.CHE_STATUS_ENUM,
				CheStatusEnum.UNAVAIL
		);
		IRtgCrane craneNoLcp = builderA.createCrane().coveringEntireLane().withProperty(
				IRtgCrane.CHE_STATUS_ENUM,
				CheStatusEnum.UNAVAIL
		);

		// Lane B is written too so that its bin group exists. The lookup below wraps it in
		// requireNonNull and fails at once if it is missing.
		harness().writeModels(builderA, builderB);

		session().openAndRun(() -> {
			// Finds the gkey of lane B's bin group through the thread yard's bin model. It is
			// passed to each plan as its lane argument, and block A2 of lane A supplies the block
			// gkey.
			AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();
			Long originLaneGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(
					yardBinModel,
					builderB.getLaneName()
			)).getBgpGkey();

			LaneChangePlan dispatchedPlan = new LaneChangePlan(
					craneActiveLcp.getCheGkey(),
					originLaneGkey,
					null,
					builderA.block("A2").getBlockGkey()
			);
			// Only the status differs between the two plans, which shows that the active check
			// depends on the plan status.
			dispatchedPlan.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
			getHibernateApi().save(dispatchedPlan);

			LaneChangePlan completePlan = new LaneChangePlan(
					craneCompleteLcp.getCheGkey(),
					originLaneGkey,
					null,
					builderA.block("A2").getBlockGkey()
			);
			completePlan.setLcpStatus(LaneChangePlanStatusEnum.COMPLETED);
			getHibernateApi().save(completePlan);
		});

		// The component is built without a context; this check needs only an open session to query
		// the saved plans.
		RtgCheFinderComponent cheFinderComponent = new RtgCheFinderComponent();
		session().openAndRun(() -> {
			Assert.assertTrue(cheFinderComponent.hasActiveLaneChangePlansForCrane(craneActiveLcp.getCheGkey()));
			TestCase.assertFalse(cheFinderComponent.hasActiveLaneChangePlansForCrane(craneCompleteLcp.getCheGkey()));
			TestCase.assertFalse(cheFinderComponent.hasActiveLaneChangePlansForCrane(craneNoLcp.getCheGkey()));
		});
	}

	/**
	 * Writes one crane for every CheStatusEnum value and expects only the WORKING, ONLINEREPAIR,
	 * MANUAL and REHANDLE cranes to survive the filter.
	 */
	@Test
	public void testFilterCheByStatusEnum() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		for (CheStatusEnum e : CheStatusEnum.getEnumList()) {
			builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, e);
		}
		harness().writeModel(builder);

		Set<CheStatusEnum> expected = Sets.newHashSet(
				CheStatusEnum.WORKING,
				CheStatusEnum.ONLINEREPAIR,
				CheStatusEnum.MANUAL,
				CheStatusEnum.REHANDLE
		);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		Assert.assertEquals("unexpected number of cranes", expected.size(), model.getCranes().size());

		// Maps each surviving crane to its status, so the set equality also proves that no
		// surviving crane has a status outside the expected four.
		Set<CheStatusEnum> found = model.getCranes()
		                                .stream()
		                                .map(IRtgCrane.CHE_STATUS_ENUM)
		                                .collect(Collectors.toSet());

		Assert.assertEquals("unexpected che status", expected, found);
	}

	/**
	 * An UNAVAIL crane is not among the statuses kept by the status filter above. With a
	 * DISPATCHED lane change plan on lane B, though, the test expects the crane to be kept.
	 */
	@Test
	public void testFilterCheUnavailWithLcp() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneB();
		IRtgCrane crane = builder.createCrane()
		                         .coveringEntireLane()
		                         .withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
		harness().writeModel(builder);

		session().openAndRun(() -> {
			AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();
			Long originLaneGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(
					yardBinModel,
					builder.getLaneName()
			)).getBgpGkey();

			LaneChangePlan p = new LaneChangePlan(
					crane.getCheGkey(),
					originLaneGkey,
					null,
					builder.block("BB").getBlockGkey()
			);
			p.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
			getHibernateApi().save(p);
		});

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		Assert.assertEquals("unexpected number of cranes", 1L, model.getCranes().size());
	}

	/**
	 * With offline cranes enabled as obstacles, an UNAVAIL crane parked at stack A1 bay 5 row 1
	 * should produce exactly one OFFLINE_CRANE obstacle.
	 */
	@Test
	public void testRegisterOfflineCraneObstacles() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate craneCoordinate = builder.coordinate("A1", 5, 1, 1);
		builder.createCrane()
		       .coveringEntireLane()
		       .withLastKnownPosition(craneCoordinate)
		       .withProperty(IRtgCrane.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

		harness().writeModel(builder);

		// The configured safety distance becomes the obstacle radius, as the assertion on 1222.0
		// below shows.
		long minimumSafetyDistance = 1222L;

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setOfflineCranesAsObstacles(true);
		configProvider.setMinimumCraneSafetyDistance(minimumSafetyDistance);

		runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

		// The provider keeps its component instances, so after the run the same component can be
		// fetched and its registered resources read.
		RtgCheFinderComponent component = configProvider.getComponent(RtgCheFinderComponent.class);
		List<Obstacle> obstacles = component.findResource(IRtgDataProviderContext.OBSTACLES);
		Obstacle obstacle = Iterables.getOnlyElement(obstacles);

		AffineTransformation tranformation = component.findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);

		// The expected centre is the crane's stack pushed through the same coordinate transform
		// the component stored. For example, stack A1 bay 5 gives the X of that stack in lane
		// coordinates.
		double exxpectedCoord = builder.yard().stack("A1", 5, 1).transform(tranformation).getXCoord();
		Assert.assertEquals(exxpectedCoord, obstacle.getCenter(), 1e-6);
		Assert.assertEquals(1222.0, obstacle.getRadius(), 0);
		Assert.assertEquals(Obstacle.ObstacleType.OFFLINE_CRANE, obstacle.getType());
	}

	/**
	 * Covers the case where an offline crane has no lane change plan and no usable last known
	 * position. maybeRegisterObstacle must consult both mocked methods and return without failing
	 * when the position is null.
	 */
	@Test
	public void testMaybeRegisterObstacleCraneMissingLastKnownPosition() {
		final Che che = EasyMock.createNiceMock(Che.class);
		EasyMock.expect(che.getCheStatusEnum()).andReturn(CheStatusEnum.UNAVAIL);

		// Partial mock: only the plan lookup and position lookup are replaced, and
		// maybeRegisterObstacle runs its real code.
		RtgCheFinderComponent component = EasyMock.createMockBuilder(RtgCheFinderComponent.class)
		                                          .addMockedMethod("hasActiveLaneChangePlansForCrane")
		                                          .addMockedMethod("findLastKnownPosition")
		                                          .createMock();

		EasyMock.expect(component.hasActiveLaneChangePlansForCrane(EasyMock.anyLong())).andReturn(false);
		EasyMock.expect(component.findLastKnownPosition(EasyMock.anyObject())).andReturn(null);

		// Verify fails if either recorded call or the che status read does not happen, which fixes
		// the order of checks the method must reach.
		EasyMock.replay(component, che);
		component.maybeRegisterObstacle(che);
		EasyMock.verify(component, che);
	}

	/**
	 * Same offline crane setup as the obstacle test, but the crane has a DISPATCHED lane change
	 * plan, and the test expects no obstacle to be registered for it.
	 */
	@Test
	public void testDoNotRegisterOfflineCraneWithLCP() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

		ICoordinate craneCoordinate = builderA.coordinate("A1", 5, 1, 1);
		IRtgCrane crane = builderA.createCrane()
		                          .coveringEntireLane()
		                          .withLastKnownPosition(craneCoordinate)
		                          .withProperty(IRtgCrane.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

		harness().writeModels(builderA, builderB);

		session().openAndRun(() -> {
			AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();
			Long originLaneGkey = Objects.requireNonNull(BinGroup.findBinGroupFromOwningBinAndName(
					yardBinModel,
					builderB.getLaneName()
			)).getBgpGkey();

			LaneChangePlan p = new LaneChangePlan(
					crane.getCheGkey(),
					originLaneGkey,
					null,
					builderA.block("A2").getBlockGkey()
			);
			p.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
			getHibernateApi().save(p);
		});

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		runRtgSequencerDataProvider(builderA.getLaneName(), configProvider);

		RtgCheFinderComponent component = configProvider.getComponent(RtgCheFinderComponent.class);
		List<Obstacle> obstacles = component.findResource(IRtgDataProviderContext.OBSTACLES);
		Assert.assertEquals(0L, obstacles.size());
	}


	/**
	 * A zone whose last row is set to 11 reaches past block A1. convertRangeMaybeNull is expected
	 * to clamp it, giving a range equal to the whole A1 block rather than null.
	 */
	@Test
	public void testConvertRangeExceedsBlockRange() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		harness().writeModel(builder);

		// The zone is changed in one session and read back in a second, so the conversion sees the
		// stored entity and not the object edited here.
		Long cheZoneGkey = session().openAndGet(() -> {
			DomainQuery dq = QueryUtils.createDomainQuery("CheZone")
			                           .addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_SEL_BLOCK, "A1"));
			CheZone cheZone = (CheZone) getHibernateApi().getUniqueEntityByDomainQuery(dq);
			Assert.assertNotNull(cheZone);

			cheZone.setChezoneOrdLastRow(11L);
			return cheZone.getChezoneGkey();
		});

		session().openAndRun(() -> {
			CheZone cheZone = getEntity(CheZone.class, cheZoneGkey);

			// createComponent sets only the lane, which is enough for convertRangeMaybeNull; no
			// context or config is needed.
			RtgCheFinderComponent c = createComponent(builder.getRtgLane());
			IBlockRange range = c.convertRangeMaybeNull(cheZone);
			Assert.assertNotNull("range cannot be null", range);
			Assert.assertEquals("unexpected name", "A1", range.getBlockName());
			Assert.assertTrue("block rane should match", range.isSameRange(builder.getRtgLane().findBlockByName("A1")));
		});
	}

	/**
	 * Renames one of lane B's zones to a block the lane does not have. That zone is expected to be
	 * skipped, while the crane and its remaining single range are kept.
	 */
	@Test
	public void testCheZoneEntityReferencesNonexistentBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneB();
		builder.createCrane().coveringEntireLane();
		harness().writeModel(builder);

		session().openAndRun(() -> {
			DomainQuery dq = QueryUtils.createDomainQuery("CheZone")
			                           .addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_SEL_BLOCK, "BT"));
			CheZone cheZone = (CheZone) getHibernateApi().getUniqueEntityByDomainQuery(dq);
			Assert.assertNotNull(cheZone);
			cheZone.setChezoneSelBlock("BLECH");
		});

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		Assert.assertEquals("unexpected number of cranes", 1L, model.getCranes().size());
		Assert.assertEquals("unexpected number of che ranges", 1L, model.getCranes().get(0).getCheRanges().size());
	}

	/**
	 * A block name with trailing white space, "A1 ", must still match block A1, and the returned
	 * range must carry the trimmed name "A1".
	 */
	@Test
	public void testConvertRangeTrailingWhiteSpace() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		harness().writeModel(builder);

		Long cheZoneGkey = session().openAndGet(() -> {
			DomainQuery dq = QueryUtils.createDomainQuery("CheZone")
			                           .addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_SEL_BLOCK, "A1"));
			CheZone cheZone = (CheZone) getHibernateApi().getUniqueEntityByDomainQuery(dq);
			Assert.assertNotNull(cheZone);

			cheZone.setChezoneSelBlock("A1 ");
			return cheZone.getChezoneGkey();
		});

		session().openAndRun(() -> {
			CheZone cheZone = getEntity(CheZone.class, cheZoneGkey);
			RtgCheFinderComponent c = createComponent(builder.getRtgLane());
			IBlockRange range = c.convertRangeMaybeNull(cheZone);
			Assert.assertNotNull("range cannot be null", range);
			Assert.assertEquals("unexpected name", "A1", range.getBlockName());
		});
	}

	/**
	 * Builds a bare component for direct method tests by setting the package-visible lane field,
	 * skipping the context setup that a full provider run performs.
	 */
	protected RtgCheFinderComponent createComponent(IBlockGroup inLane) {
		RtgCheFinderComponent c = new RtgCheFinderComponent();
		c._lane = inLane;
		return c;
	}

	/**
	 * The che's pool name matches the single configured pool, so filterChe should accept a working
	 * RTG crane.
	 */
	@Test
	public void testFilterCheBasedOnPools() {
		String testPoolName = "TEST_POOL_NAME";
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setRtgChePoolNames(Sets.newHashSet("TEST_POOL_NAME"));
		RtgCheFinderComponent component = createCheFinderComponent(configProvider);

		// Strict mocks throw on any call not recorded here, so filterChe may touch only the pool
		// name, kind, gkey and status of the che.
		ChePool pool = EasyMock.createMock(ChePool.class);
		EasyMock.expect(pool.getPoolName()).andReturn("TEST_POOL_NAME").anyTimes();

		Che che = EasyMock.createMock(Che.class);
		EasyMock.expect(che.getChePool()).andReturn(pool).anyTimes();
		EasyMock.expect(che.getCheKindEnum()).andReturn(CheKindEnum.RTG).anyTimes();
		EasyMock.expect(che.getCheGkey()).andReturn(-1L).anyTimes();
		EasyMock.expect(che.getCheStatusEnum()).andReturn(CheStatusEnum.WORKING).anyTimes();

		EasyMock.replay(pool, che);
		Assert.assertTrue(component.filterChe(che));
		EasyMock.verify(pool, che);
	}

	/**
	 * An empty pool-name set puts no pool restriction on cranes, so a working RTG crane in any
	 * pool is accepted.
	 */
	@Test
	public void testFilterCheWhenPoolNamesIsEmpty() {
		String testPoolName = "TEST_POOL_NAME";
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setRtgChePoolNames(Sets.newHashSet());
		RtgCheFinderComponent component = createCheFinderComponent(configProvider);

		ChePool pool = EasyMock.createMock(ChePool.class);
		EasyMock.expect(pool.getPoolName()).andReturn("TEST_POOL_NAME").anyTimes();

		Che che = EasyMock.createMock(Che.class);
		EasyMock.expect(che.getChePool()).andReturn(pool).anyTimes();
		EasyMock.expect(che.getCheKindEnum()).andReturn(CheKindEnum.RTG).anyTimes();
		EasyMock.expect(che.getCheGkey()).andReturn(-1L).anyTimes();
		EasyMock.expect(che.getCheStatusEnum()).andReturn(CheStatusEnum.WORKING).anyTimes();

		EasyMock.replay(pool, che);
		Assert.assertTrue(component.filterChe(che));
		EasyMock.verify(pool, che);
	}

	/**
	 * The crane is in POOL_1 but only POOL_2 is configured, so filterChe must reject it.
	 */
	@Test
	public void testFilterCheExcludesBasedOnPoolName() {
		String poolOne = "POOL_1";
		String poolTwo = "POOL_2";
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setRtgChePoolNames(Sets.newHashSet("POOL_2"));
		RtgCheFinderComponent component = createCheFinderComponent(configProvider);

		ChePool pool = EasyMock.createMock(ChePool.class);
		// note the crane only returns the wrong pool
		EasyMock.expect(pool.getPoolName()).andReturn("POOL_1").anyTimes();

		Che che = EasyMock.createMock(Che.class);
		EasyMock.expect(che.getChePool()).andReturn(pool).anyTimes();
		// Unlike the accepting tests, this che records isCheOfKind and no gkey. Reaching the pool
		// rejection must not need a gkey call, or the strict mock fails.
		EasyMock.expect(che.isCheOfKind(CheKindEnum.RTG)).andReturn(true).anyTimes();
		EasyMock.expect(che.getCheStatusEnum()).andReturn(CheStatusEnum.WORKING).anyTimes();

		EasyMock.replay(pool, che);
		TestCase.assertFalse(component.filterChe(che));
		EasyMock.verify(pool, che);
	}

	/**
	 * A che with a null last known position gives null and logs a WARN containing the expected
	 * text; _loggers fails the test if that message is missing.
	 */
	@Test
	public void testFindLastKnownPositionWithNull() {
		Che che = new Che();
		che.setCheLastKnownLocPos(null);

		_loggers.expect(RtgCheFinderComponent.class)
		        .withMessage("has null last known position", Level.WARN);

		RtgCheFinderComponent component = new RtgCheFinderComponent();
		Assert.assertNull(component.findLastKnownPosition(che));
	}

	/**
	 * An unknown position has no bin, so findLastKnownPosition returns null and logs a WARN.
	 */
	@Test
	public void testFindLastKnownPositionMissingBin() {
		Che che = new Che();
		che.setCheLastKnownLocPos(LocPosition.getUnknownPosition());

		_loggers.expect(RtgCheFinderComponent.class)
		        .withMessage("last known position does not have a bin", Level.WARN);

		RtgCheFinderComponent component = new RtgCheFinderComponent();
		Assert.assertNull(component.findLastKnownPosition(che));
	}

	/**
	 * The position has a bin, but the coordinate provider returns an empty Optional for it. The
	 * component then logs at DEBUG that the position is outside the lane and returns null.
	 */
	@Test
	public void testFindLastKnownPositionUnrecognizedBin() {
		YardStack yardStack = new YardStack();
		LocPosition position = new LocPosition();
		position.setPosBin(yardStack);

		Che che = new Che();
		che.setCheLastKnownLocPos(position);

		// The coordinate provider is reached only through the context value COORDINATE_PROVIDER,
		// and verify requires that lookup and the coordinate query each to happen once.
		IBinCoordinateProvider coordProvider = EasyMock.createMock(IBinCoordinateProvider.class);
		EasyMock.expect(coordProvider.getCoordinate(EasyMock.anyObject())).andReturn(Optional.empty());

		IRtgDataProviderContext context = EasyMock.createMock(IRtgDataProviderContext.class);
		EasyMock.expect(context.getValue(IRtgDataProviderContext.COORDINATE_PROVIDER)).andReturn(coordProvider);

		EasyMock.replay(coordProvider, context);
		// The logger level is lowered to DEBUG first; otherwise the expected DEBUG message would
		// never be emitted.
		_loggers.setLevel(RtgCheFinderComponent.class, Level.DEBUG);
		_loggers.expect(RtgCheFinderComponent.class)
		        .withMessage("last known position is not in this lane", Level.DEBUG);

		RtgCheFinderComponent component = new RtgCheFinderComponent();
		component._context = context;
		Assert.assertNull(component.findLastKnownPosition(che));
		EasyMock.verify(coordProvider, context);
	}

	/**
	 * Two cranes are written and the first is given an unknown last known position, so only the
	 * second should reach the model.
	 */
	@Test
	public void testFilterOutCheMissingLastKnownPosition() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createCrane().coveringEntireLane();
		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che che = getEntity(Che.class, builder.crane(0).getGkey());
			che.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
		});

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		Assert.assertEquals("unexpected number of cranes", 1L, model.getCranes().size());
	}

	/**
	 * A crane whose time-available property is null is expected to be dropped, leaving only the
	 * other crane.
	 */
	@Test
	public void testFilterOutCheMissingTimeAvailable() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
		       .coveringEntireLane()
		       .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, null);
		builder.createCrane().coveringEntireLane();
		harness().writeModel(builder);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		Assert.assertEquals("unexpected number of cranes", 1L, model.getCranes().size());
	}

	/**
	 * The last known position is stored in yard coordinates but exposed in lane coordinates; for
	 * stack A1 bay 1 row 1 the test expects (0, 0) after the transform.
	 */
	@Test
	public void testLastKnownPositionTransformed() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
		       .coveringEntireLane()
		       .withLastKnownPosition(builder.stack("A1", 1, 1));
		harness().writeModel(builder);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		IRtgCrane crane = Iterables.getOnlyElement(model.getCranes());

		ICoordinate coord = crane.getLastKnownPosition();
		Assert.assertEquals("last known position should be transformed", 0.0, coord.getXCoord(), 1e-8);
		Assert.assertEquals("last known position coordinate should be transformed", 0.0, coord.getYCoord(), 1e-8);
	}

	/**
	 * Cranes at A1 bay 1, A1 bay 5 and A2 bay 1 must come back sorted by the X of their last known
	 * position.
	 */
	@Test
	public void testSortCranesByLastKnownPosition() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A2", 1, 1));

		// The crane list is shuffled before writing, so sorted output cannot come from the order
		// the cranes were created in.
		builder.shuffleCranesList();
		harness().writeModel(builder);

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		Comparator<IRtgCrane> comparator = Comparator.comparingDouble(c -> c.getLastKnownPosition().getXCoord());
		Assert.assertTrue(Comparators.isInOrder(model.getCranes(), comparator));
	}

	/**
	 * Prepares a partial mock for filterChe tests, with the lane change plan check given a false
	 * answer so that no database lookup is needed.
	 */
	RtgCheFinderComponent createCheFinderComponent(IRtgSequencerConfigProvider inConfigProvider) {
		RtgCheFinderComponent component = EasyMock.createMockBuilder(RtgCheFinderComponent.class)
		                                          .addMockedMethod("hasActiveLaneChangePlansForCrane")
		                                          .createMock();
		EasyMock.expect(component.hasActiveLaneChangePlansForCrane(EasyMock.anyObject())).andReturn(false);

		// A fresh context holding only the given config provider, which is where filterChe reads
		// the configured pool names.
		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		context.putValue(IRtgDataProviderContext.CONFIG_PROVIDER, inConfigProvider);
		component.setContext(context);
		return component;
	}

	/**
	 * With the live-position cache enabled, a crane from lane B that the cache places at A1 bay 2
	 * joins lane A's crane, giving two cranes.
	 */
	@Test
	public void testCheLivePositionEnabledAdditionalCheInCache() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane craneA = builderA.createCrane().coveringEntireBlock("A1");

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		IRtgCrane craneB = builderB.createCrane().coveringEntireBlock("BB");

		harness().writeModels(builderA, builderB);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setIsCheLivePositionCacheEnabled(true);
		// Replaces the provider's component with a subclass whose helper is created lazily once
		// and then reused on later calls.
		configProvider.replaceComponent(RtgCheFinderComponent.class, new RtgCheFinderComponent() {
			@Override
			protected CheLivePositionLaneCache getChelivePositionHelper() {
				if (_chelivePositionHelper == null) {
					// The cache is tied to lane A and gets the component's coordinate provider and
					// an empty starting map.
					_chelivePositionHelper = new CheLivePositionLaneCache(builderA.getLaneName(), _coordProvider, new HashMap<>()) {
						@Override
						protected Collection<Che> updateCheListFromCache(List<Serializable> inAllBlockGkeys,
						                                                 Collection<Che> inCheList) {
							// Copies the incoming list before adding crane B, so the caller's
							// collection is not modified.
							List<Che> cheList = new ArrayList<>(inCheList);
							Che che = getEntity(Che.class, craneB.getCheGkey());
							cheList.add(che);

							// Rebuilds the last-location map so that it has an entry, keyed by che
							// gkey, for every che in the returned list, including crane B.
							_cheLastLocationMap = new HashMap<>();
							cheList.forEach(c -> {
								CheLastLocation cheLastLocation = new CheLastLocation();
								cheLastLocation.setCheGkey(c.getCheGkey());
								cheLastLocation.setCheName(c.getCheShortName());
								_cheLastLocationMap.put(c.getCheGkey(), cheLastLocation);
							});
							return cheList;
						}

						@Override
						protected LocPosition getCheLocPosition(Long inCheGKey) {
							// Only crane B gets a cached position, at A1 bay 2 in 20-foot length;
							// every other che gets null.
							if (inCheGKey.equals(craneB.getCheGkey())) {
								return RtgTestUtils.getYardPositionForCoordinate(builderA.coordinate("A1", 2, 1, 1),
								                                                 EquipBasicLengthEnum.BASIC20);
							}
							return null;
						}
					};
				}
				return _chelivePositionHelper;
			}
		});

		RtgSequencerResults results = runRtgSequencer(builderA.getLaneName(), configProvider);
		List<IRtgCrane> cranes = results.getModel().getCranes();
		Assert.assertEquals(2, cranes.size());
		// The order of the two cranes is not checked, so each position may hold either name.
		Assert.assertTrue(cranes.get(0).getCheName().equals(craneA.getCheName()) || cranes.get(0).getCheName().equals(craneB.getCheName()));
		Assert.assertTrue(cranes.get(1).getCheName().equals(craneA.getCheName()) || cranes.get(1).getCheName().equals(craneB.getCheName()));
	}

	/**
	 * Same faked cache as above, but without setIsCheLivePositionCacheEnabled(true). Crane B must
	 * not reach the model, leaving only crane A.
	 */
	@Test
	public void testCheLivePositionNotEnabledAdditionalCheInCache() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane craneA = builderA.createCrane().coveringEntireBlock("A1");

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		IRtgCrane craneB = builderB.createCrane().coveringEntireBlock("BB");

		harness().writeModels(builderA, builderB);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.replaceComponent(RtgCheFinderComponent.class, new RtgCheFinderComponent() {
			@Override
			protected CheLivePositionLaneCache getChelivePositionHelper() {
				if (_chelivePositionHelper == null) {
					_chelivePositionHelper = new CheLivePositionLaneCache(builderA.getLaneName(), _coordProvider, new HashMap<>()) {
						@Override
						protected Collection<Che> updateCheListFromCache(List<Serializable> inAllBlockGkeys,
						                                                 Collection<Che> inCheList) {
							List<Che> cheList = new ArrayList<>(inCheList);

							Che che = getEntity(Che.class, craneB.getCheGkey());
							cheList.add(che);

							_cheLastLocationMap = new HashMap<>();
							cheList.forEach(c -> {
								CheLastLocation cheLastLocation = new CheLastLocation();
								cheLastLocation.setCheGkey(c.getCheGkey());
								cheLastLocation.setCheName(c.getCheShortName());
								_cheLastLocationMap.put(c.getCheGkey(), cheLastLocation);
							});
							return cheList;
						}

						@Override
						protected LocPosition getCheLocPosition(Long inCheGKey) {
							if (inCheGKey.equals(craneB.getCheGkey())) {
								return RtgTestUtils.getYardPositionForCoordinate(builderA.coordinate("A1", 2, 1, 1),
								                                                 EquipBasicLengthEnum.BASIC20);
							}
							return null;
						}
					};
				}
				return _chelivePositionHelper;
			}
		});

		RtgSequencerResults results =runRtgSequencer(builderA.getLaneName(), configProvider);
		List<IRtgCrane> cranes = results.getModel().getCranes();
		Assert.assertEquals(1, cranes.size());
		Assert.assertEquals(cranes.get(0).getCheName(), craneA.getCheName());
	}

	/**
	 * With the cache enabled and crane A cached at A1 bay 2, the model's last known position for
	 * crane A should report first bay index 2.
	 */
	@Test
	public void testCheLivePositionEnabledChePositionFromCache() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane craneA = builderA.createCrane().coveringEntireBlock("A1");

		harness().writeModels(builderA);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setIsCheLivePositionCacheEnabled(true);
		configProvider.replaceComponent(RtgCheFinderComponent.class, new RtgCheFinderComponent() {
			@Override
			protected CheLivePositionLaneCache getChelivePositionHelper() {
				if (_chelivePositionHelper == null) {
					_chelivePositionHelper = new CheLivePositionLaneCache(builderA.getLaneName(), _coordProvider, new HashMap<>()) {
						@Override
						protected Collection<Che> updateCheListFromCache(List<Serializable> inAllBlockGkeys,
						                                                 Collection<Che> inCheList) {
							List<Che> cheList = new ArrayList<>(inCheList);

							// The map is filled from the incoming list only; no extra che is added
							// in this test.
							_cheLastLocationMap = new HashMap<>();
							inCheList.forEach(c -> {
								CheLastLocation cheLastLocation = new CheLastLocation();
								cheLastLocation.setCheGkey(c.getCheGkey());
								cheLastLocation.setCheName(c.getCheShortName());
								_cheLastLocationMap.put(c.getCheGkey(), cheLastLocation);
							});
							return cheList;
						}

						@Override
						protected LocPosition getCheLocPosition(Long inCheGKey) {
							if (inCheGKey.equals(craneA.getCheGkey())) {
								return RtgTestUtils.getYardPositionForCoordinate(builderA.coordinate("A1", 2, 1, 1),
								                                                 EquipBasicLengthEnum.BASIC20);
							}
							return null;
						}
					};
				}
				return _chelivePositionHelper;
			}
		});

		RtgSequencerResults results =runRtgSequencer(builderA.getLaneName(), configProvider);
		List<IRtgCrane> cranes = results.getModel().getCranes();
		Assert.assertEquals(1, cranes.size());
		Assert.assertEquals(2, cranes.get(0).getLastKnownPosition().getFirstBayIndex());
	}

	/**
	 * Same cache setup without enabling it. The test expects bay 1, the position written by the
	 * builder, rather than the cached bay 2.
	 */
	@Test
	public void testCheLivePositionNotEnabledChePositionFromCache() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane craneA = builderA.createCrane().coveringEntireBlock("A1");

		harness().writeModels(builderA);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.replaceComponent(RtgCheFinderComponent.class, new RtgCheFinderComponent() {
			@Override
			protected CheLivePositionLaneCache getChelivePositionHelper() {
				if (_chelivePositionHelper == null) {
					_chelivePositionHelper = new CheLivePositionLaneCache(builderA.getLaneName(), _coordProvider, new HashMap<>()) {
						@Override
						protected Collection<Che> updateCheListFromCache(List<Serializable> inAllBlockGkeys,
						                                                 Collection<Che> inCheList) {
							List<Che> cheList = new ArrayList<>(inCheList);

							_cheLastLocationMap = new HashMap<>();
							inCheList.forEach(c -> {
								CheLastLocation cheLastLocation = new CheLastLocation();
								cheLastLocation.setCheGkey(c.getCheGkey());
								cheLastLocation.setCheName(c.getCheShortName());
								_cheLastLocationMap.put(c.getCheGkey(), cheLastLocation);
							});
							return cheList;
						}

						@Override
						protected LocPosition getCheLocPosition(Long inCheGKey) {
							if (inCheGKey.equals(craneA.getCheGkey())) {
								return RtgTestUtils.getYardPositionForCoordinate(builderA.coordinate("A1", 2, 1, 1),
								                                                 EquipBasicLengthEnum.BASIC20);
							}
							return null;
						}
					};
				}
				return _chelivePositionHelper;
			}
		});

		RtgSequencerResults results =runRtgSequencer(builderA.getLaneName(), configProvider);
		List<IRtgCrane> cranes = results.getModel().getCranes();
		Assert.assertEquals(1, cranes.size());
		Assert.assertEquals(1, cranes.get(0).getLastKnownPosition().getFirstBayIndex());
	}
}
