/*
 * Tests RtgObstacleComponent in two ways. Some tests call its package-visible methods directly on
 * a bare component, after setting its _blockGroup, _sections or _obstacles fields by hand. Others
 * write a whole lane built with RtgModelBuilder through the harness, run the sequencer data
 * provider, and inspect the cranes and che ranges it returns. The direct tests cover removing
 * whole blocks from a crane, collecting restricted bay spans per block, clipping a range against a
 * restricted span, and classifying obstacles as left, right or centered by their x coordinate. The
 * end-to-end tests cover men-working stacks and unavailable cranes acting as obstacles, and two
 * static helpers check che range counts and membership.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.Obstacle;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.yard.business.layout.BasicCoordinate;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for RtgObstacleComponent that create fake data. This makes it easier to create unit
 * tests for a variety of validation scenarios.
 */
public class RtgObstacleComponentSaTestSuite
	extends BaseN4Test
	implements RtgMixin
{
	/**
	 * The crane starts with four che ranges in blocks A1, T1, T2 and A2. The test expects the
	 * ranges in the two listed blocks to be removed and the other two to remain.
	 */
	@Test
	public void testRemoveInaccessibleBlocks()
	{
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The four ranges have different shapes: rows, a whole block, a single stack, and rows
		// again. This shows that removal goes by block name and not by the shape of the range.
		final IRtgCrane crane = builder.createCrane()
			.withCheRange(builder.rows("A1", 1, 3))
			.withCheRange(builder.block("T1"))
			.withCheRange(builder.stack("T2", 1, 1))
			.withCheRange(builder.rows("A2", 2, 4));
		// One stowage block and one T block are listed, so removal is checked for both kinds.
		final List<IBlock> inaccessibleBlocks = Arrays.asList(builder.block("A1"), builder.block("T1"));
		final RtgObstacleComponent component = new RtgObstacleComponent();
		// removeInaccessibleBlocks reads _blockGroup, and a component made with the bare
		// constructor only gets it here. This line must therefore come before the call.
		component._blockGroup = builder.getRtgLane();

		//-----------------------------------------------------------------------------------------

		component.removeInaccessibleBlocks(crane, inaccessibleBlocks);

		//-----------------------------------------------------------------------------------------

		Assert.assertEquals(2, crane.getCheRanges().size());
		// The remaining ranges keep the crane's original order: T2 was third and A2 fourth, and
		// they become first and second.
		Assert.assertEquals("T2", crane.getCheRanges().get(0).getBlockName());
		Assert.assertEquals("A2", crane.getCheRanges().get(1).getBlockName());
	}

	/**
	 * Two sections in block A1, at bays 5 and 7, are passed with an unbounded x range. They are
	 * expected to merge into one A1 entry spanning bays 5 to 7, not two single-bay entries.
	 */
	@Test
	public void testFindRestrictedBlockRanges_Span()
	{
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		final RtgObstacleComponent component = new RtgObstacleComponent();
		// Each section is a coordinate built from a single bay row of A1.
		final ICoordinate section5 = new BasicCoordinate(builder.row("A1", 5));
		final ICoordinate section7 = new BasicCoordinate(builder.row("A1", 7));
		component._blockGroup = builder.getRtgLane();
		// index builds a multimap keyed by block name, so both sections sit under "A1" and
		// findRestrictedBlockRanges sees them together.
		component._sections = FluentIterable.of(section5, section7)
			.index(IBlockRange::getBlockName);

		//-----------------------------------------------------------------------------------------

		final Map<String, IBlockRange> map = component.findRestrictedBlockRanges(builder.block("A1"), Range.all());

		//-----------------------------------------------------------------------------------------

		Assert.assertEquals(1, map.size());
		final IBlockRange result = map.get("A1");
		Assert.assertEquals(5, result.getFirstBayIndex());
		Assert.assertEquals(7, result.getLastBayIndex());
	}

	/**
	 * A section in T1 is returned even though only block A1 is passed in. So the map can hold
	 * entries for blocks other than the one requested, each keyed by its block name.
	 */
	@Test
	public void testFindRestrictedBlockRanges_TransferZones()
	{
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		final RtgObstacleComponent component = new RtgObstacleComponent();
		final ICoordinate stowageSection = new BasicCoordinate(builder.row("A1", 5));
		final ICoordinate tzSection = new BasicCoordinate(builder.row("T1", 7));
		component._blockGroup = builder.getRtgLane();
		component._sections = FluentIterable.of(stowageSection, tzSection)
			.index(IBlockRange::getBlockName);

		//-----------------------------------------------------------------------------------------

		final Map<String, IBlockRange> map = component.findRestrictedBlockRanges(builder.block("A1"), Range.all());

		//-----------------------------------------------------------------------------------------

		Assert.assertEquals(2, map.size());
		// Only map membership is checked here; bay spans are left to the span test.
		Assert.assertTrue(map.containsKey("A1"));
		Assert.assertTrue(map.containsKey("T1"));
	}

	/**
	 * The x range argument filters sections before the span is built. Section 5 is shifted by 100
	 * in x and section 7 by 101. The test expects only the section shifted by 101 to fall inside
	 * the range, so the span shrinks to the single bay 7.
	 */
	@Test
	public void testFindRestrictedBlockRanges_FiltersBasedOnXCoord()
	{
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		final RtgObstacleComponent component = new RtgObstacleComponent();
		final ICoordinate section5 = new BasicCoordinate(builder.row("A1", 5))
			.transform(AffineTransformation.translationInstance(100.0, 0.0));
		final ICoordinate section7 = new BasicCoordinate(builder.row("A1", 7))
			.transform(AffineTransformation.translationInstance(101.0, 0.0));

		component._blockGroup = builder.getRtgLane();
		component._sections = FluentIterable.of(section5, section7)
			.index(IBlockRange::getBlockName);

		// greaterThan gives an exclusive lower bound, which is what separates the two shifted x
		// values that are one unit apart.
		final Range<Double> restrictedArea = Range.greaterThan(100.0);

		//-----------------------------------------------------------------------------------------

		final Map<String, IBlockRange> map = component.findRestrictedBlockRanges(builder.block("A1"), restrictedArea);

		//-----------------------------------------------------------------------------------------

		final IBlockRange result = Iterables.getOnlyElement(map.values());
		// First and last bay are both 7, which shows the span comes only from sections that passed
		// the x filter.
		Assert.assertEquals(7, result.getFirstBayIndex());
		Assert.assertEquals(7, result.getLastBayIndex());
	}

	/**
	 * clipRows removes restricted bays from the end of the range they overlap and keeps the rest.
	 * The five cases below trace each overlap situation.
	 */
	@Test
	public void testClipRows()
	{
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		final RtgObstacleComponent component = new RtgObstacleComponent();

		//-----------------------------------------------------------------------------------------

		final IBlockRange range1 = builder.rows("A1", 1, 4);
		final IBlockRange restricted1 = builder.rows("A1", 5, 8);
		// No overlap: bays 1-4 against a restricted 5-8 leave the range unchanged.
		final IBlockRange clipped1 = component.clipRows(range1, restricted1);

		//-----------------------------------------------------------------------------------------

		Assert.assertTrue(range1.isSameRange(clipped1));

		//-----------------------------------------------------------------------------------------

		final IBlockRange range2 = builder.rows("A1", 1, 4);
		final IBlockRange restricted2 = builder.rows("A1", 4, 8);
		// Overlap at the top: bays 1-4 against a restricted 4-8 lose bay 4, leaving 1-3.
		final IBlockRange clipped2 = component.clipRows(range2, restricted2);

		//-----------------------------------------------------------------------------------------

		Assert.assertEquals(1, clipped2.getFirstBayIndex());
		Assert.assertEquals(3, clipped2.getLastBayIndex());

		//-----------------------------------------------------------------------------------------

		final IBlockRange range3 = builder.rows("A1", 5, 8);
		final IBlockRange restricted3 = builder.rows("A1", 1, 3);
		// The restricted span lies wholly below: bays 5-8 against 1-3 stay unchanged.
		final IBlockRange clipped3 = component.clipRows(range3, restricted3);

		//-----------------------------------------------------------------------------------------

		Assert.assertTrue(range3.isSameRange(clipped3));

		//-----------------------------------------------------------------------------------------

		final IBlockRange range4 = builder.rows("A1", 5, 8);
		final IBlockRange restricted4 = builder.rows("A1", 1, 5);
		// Overlap at the bottom: bays 5-8 against a restricted 1-5 lose bay 5, leaving 6-8.
		final IBlockRange clipped4 = component.clipRows(range4, restricted4);

		//-----------------------------------------------------------------------------------------

		Assert.assertEquals(6, clipped4.getFirstBayIndex());
		Assert.assertEquals(8, clipped4.getLastBayIndex());

		//-----------------------------------------------------------------------------------------

		final IBlockRange range5 = builder.range("A1", 1, 8, 3, 4);
		final IBlockRange restricted5 = builder.rows("A1", 7, 10);
		// The range here covers bays 1-8 and cells 3-4. Clipped by bays 7-10, it keeps bays 1-6
		// and cells 3-4, which shows that clipping acts on bays only.
		final IBlockRange clipped5 = component.clipRows(range5, restricted5);

		//-----------------------------------------------------------------------------------------

		Assert.assertEquals(1, clipped5.getFirstBayIndex());
		Assert.assertEquals(6, clipped5.getLastBayIndex());
		Assert.assertEquals(3, clipped5.getFirstCellIndex());
		Assert.assertEquals(4, clipped5.getLastCellIndex());
	}

	/**
	 * The crane sits at x 200, and each obstacle shares its stack, differing only in x. An
	 * obstacle is expected to count as left only when its x is below the crane's.
	 * findLeftAndRightObstacle then stores that obstacle on the crane under OBSTACLE_LEFT.
	 */
	@Test
	public void testFindLeftObstacle()
	{
		//
		// Simulate a north facing RTG
		//

		final double craneX = 200.0;
		final double ignoredY = 19029.0;
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		final IRtgCrane crane = builder.createCrane()
			.withLastKnownPosition(builder.coordinateXY("A1", 1, 1, 1, craneX, -100.0));
		// The same crane is reused in every case. So the early checks that no entry exists also
		// show that earlier calls left no OBSTACLE_LEFT behind.
		final RtgObstacleComponent component = new RtgObstacleComponent();

		//------------------------------------------------------------------------------------------
		// First, test that things that are directly centered on the RTG are not considered left/right

		double xCoordinate = 200.0;
		Obstacle obstacle = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, xCoordinate, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING);
		// An x equal to the crane's 200 is expected to produce no OBSTACLE_LEFT entry.
		component._obstacles = Collections.singletonList(obstacle);

		//-----------------------------------------------------------------------------------------

		component.findLeftAndRightObstacle(crane);

		//-----------------------------------------------------------------------------------------

		Assert.assertFalse(crane.containsKey(RtgObstacleComponent.OBSTACLE_LEFT));

		//------------------------------------------------------------------------------------------
		// Vertices that are on the right hand side should not be considered left

		xCoordinate = 201.0;
		obstacle = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, xCoordinate, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING);
		// An x of 201 is above 200, so the obstacle is on the right and produces no left entry.
		component._obstacles = Collections.singletonList(obstacle);

		//-----------------------------------------------------------------------------------------

		component.findLeftAndRightObstacle(crane);

		//-----------------------------------------------------------------------------------------

		Assert.assertFalse(crane.containsKey(RtgObstacleComponent.OBSTACLE_LEFT));

		//------------------------------------------------------------------------------------------
		// And now a left hand side vertex, let's set up the canary

		xCoordinate = 199.0;
		obstacle = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, xCoordinate, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING);
		// 199 is the first value below 200. The obstacle is expected to be stored as the left
		// obstacle, and the check is by identity.
		component._obstacles = Collections.singletonList(obstacle);

		//-----------------------------------------------------------------------------------------

		component.findLeftAndRightObstacle(crane);

		//-----------------------------------------------------------------------------------------

		Assert.assertSame(obstacle, crane.findResource(RtgObstacleComponent.OBSTACLE_LEFT));

		//------------------------------------------------------------------------------------------
		// If we have multiple vertices on the left, make sure we choose the one furthest away

		Obstacle obstacle1 = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, 199.0, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING, 12.0);
		// The crane already carries OBSTACLE_LEFT from the previous case. The final assertion
		// therefore also checks that the entry is replaced and not kept.
		Obstacle obstacle2 = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, 198.0, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING, 15.0);
		// The two left candidates sit at 199 and 198. The expected winner is obstacle2 at 198, the
		// one further from 200. The constructor's third argument also differs between them but is
		// not varied on its own.
		component._obstacles = Arrays.asList(obstacle1, obstacle2);
		// Arrays.asList gives a fixed-size list whose elements can still be swapped, so shuffle
		// works on it. Shuffling shows the choice does not depend on list order.
		Collections.shuffle(component._obstacles);

		//-----------------------------------------------------------------------------------------

		component.findLeftAndRightObstacle(crane);

		//-----------------------------------------------------------------------------------------

		Assert.assertSame(obstacle2, crane.findResource(RtgObstacleComponent.OBSTACLE_LEFT));
	}

	/**
	 * Mirror of the left test. OBSTACLE_RIGHT is expected only for an obstacle whose x exceeds the
	 * crane's 200, using the same x comparisons even though the obstacle y differs.
	 */
	@Test
	public void testFindRightObstacle()
	{
		//
		// Simulate a south facing RTG
		//

		final double craneX = 200.0;
		final double ignoredY = -23999.0;
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		final IRtgCrane crane = builder.createCrane()
			.withLastKnownPosition(builder.coordinateXY("A1", 1, 1, 1, craneX, -100.0));
		final RtgObstacleComponent component = new RtgObstacleComponent();

		//------------------------------------------------------------------------------------------
		// First, test that things that are directly centered on the RTG are not considered left/right

		double xCoordinate = 200.0;
		Obstacle obstacle = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, xCoordinate, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING);
		// An obstacle centered at 200 is expected to produce no right entry.
		component._obstacles = Collections.singletonList(obstacle);

		//-----------------------------------------------------------------------------------------

		component.findLeftAndRightObstacle(crane);

		//-----------------------------------------------------------------------------------------

		Assert.assertFalse(crane.containsKey(RtgObstacleComponent.OBSTACLE_RIGHT));

		//------------------------------------------------------------------------------------------
		// Left side vertices should not be considered

		xCoordinate = 199.0;
		obstacle = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, xCoordinate, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING);
		// 199 lies left of 200, so the obstacle must not be stored as the right obstacle.
		component._obstacles = Collections.singletonList(obstacle);

		//-----------------------------------------------------------------------------------------

		component.findLeftAndRightObstacle(crane);

		//-----------------------------------------------------------------------------------------

		Assert.assertFalse(crane.containsKey(RtgObstacleComponent.OBSTACLE_RIGHT));

		//-----------------------------------------------------------------------------------------

		xCoordinate = 201.0;
		obstacle = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, xCoordinate, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING);
		// 201 is the first value above 200, and the obstacle is expected to be stored by identity.
		component._obstacles = Collections.singletonList(obstacle);

		//-----------------------------------------------------------------------------------------

		component.findLeftAndRightObstacle(crane);

		//-----------------------------------------------------------------------------------------

		Assert.assertSame(obstacle, crane.findResource(RtgObstacleComponent.OBSTACLE_RIGHT));

		//------------------------------------------------------------------------------------------
		// If we have multiple vertices on the right, make sure we choose the one furthest away

		Obstacle obstacle1 = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, 201.0, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING, 12.0);
		// The candidates sit at 201 and 202. The expected winner is obstacle2 at 202, further from
		// 200, and it replaces the obstacle stored by the previous case.
		Obstacle obstacle2 = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, 202.0, ignoredY),
			Obstacle.ObstacleType.MEN_WORKING, 15.0);
		component._obstacles = Arrays.asList(obstacle1, obstacle2);
		// Shuffling shows the right-side choice does not depend on list order.
		Collections.shuffle(component._obstacles);

		//-----------------------------------------------------------------------------------------

		component.findLeftAndRightObstacle(crane);

		//-----------------------------------------------------------------------------------------

		Assert.assertSame(obstacle2, crane.findResource(RtgObstacleComponent.OBSTACLE_RIGHT));
	}

	/**
	 * The crane is at x 200. An obstacle at 200 or 250 is expected to count as centered, and one
	 * at 251 is not. So the tolerance is a distance of 50 and the boundary is inclusive. Only
	 * offsets above the crane's x are tried.
	 */
	@Test
	public void testIsCraneCenteredOnObstacle()
	{
		//
		// Simulate an RTG facing south
		//

		final double craneX = 200.0;
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		final IRtgCrane crane = builder.createCrane()
			.withLastKnownPosition(builder.coordinateXY("A1", 1, 1, 1, craneX, -100.0));
		final RtgObstacleComponent component = new RtgObstacleComponent();

		// If the crane is directly over an obstacle return true
		double xCoordinate = 200.0;
		Obstacle obstacle = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, xCoordinate, -3209.0),
			Obstacle.ObstacleType.MEN_WORKING);
		// _obstacles is the list the method reads. Each case replaces it, so no earlier obstacle
		// carries over.
		component._obstacles = Collections.singletonList(obstacle);

		//-----------------------------------------------------------------------------------------

		Assert.assertTrue(component.isCraneCenteredOnObstacle(crane));

		//-----------------------------------------------------------------------------------------
		// A small offset should still count as centered

		xCoordinate = 250.0;
		obstacle = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, xCoordinate, -3209.0),
			Obstacle.ObstacleType.MEN_WORKING);
		component._obstacles = Collections.singletonList(obstacle);

		//-----------------------------------------------------------------------------------------

		Assert.assertTrue(component.isCraneCenteredOnObstacle(crane));

		//-----------------------------------------------------------------------------------------
		// Just beyond that offset should not be considered centered

		xCoordinate = 251.0;
		obstacle = new Obstacle(
			builder.coordinateXY("A1", 1, 1, 1, xCoordinate, -3209.0),
			Obstacle.ObstacleType.MEN_WORKING);
		component._obstacles = Collections.singletonList(obstacle);

		//-----------------------------------------------------------------------------------------

		Assert.assertFalse(component.isCraneCenteredOnObstacle(crane));
	}

	/**
	 * The crane stands in A1 but holds ranges only in A2 and T2, and a men-working stack is placed
	 * at A1 bay 10. The run is expected to leave the crane no che ranges, log a warning, and drop
	 * the crane from the returned model.
	 */
	@Test
	public void testDeleteAllRangesForCrane()
	{
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		final YardModel yard = builder.yard();
		builder.createCrane()
			.withLastKnownPosition(yard.stack("A1", 1, 1))
			.withCheRange(yard.block("A2"))
			.withCheRange(yard.block("T2"));
		yard.withMenWorking(yard.stack("A1", 10, 1));

		// The log expectation is registered before the run, so it covers the warning the run is
		// expected to emit.
		_loggers.expect(RtgObstacleComponent.class)
			.withMessage("crane has no remaining che ranges", Level.WARN);

		//-----------------------------------------------------------------------------------------

		harness().writeModel(builder);
		// The model is written through the harness first, and the provider then runs for the same
		// lane name.
		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		//-----------------------------------------------------------------------------------------

		Assert.assertEquals("crane should have been removed from model", 0, model.getCranes().size());
	}

	/**
	 * The range covers bays 1-10 but only cells 2-3, while the men-working stack is at bay 10,
	 * cell 1, outside those cells. The expected result is bays 1-9 with cells 2-3. So the obstacle
	 * still removes bay 10 and the cell bounds are kept, as in the last clipRows case.
	 */
	@Test
	public void testCheRangeCoveringSomeColumns()
	{
		//------------------------------------------------------------------------------------------
		// Create a crane with a che range only covering some columns

		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		final YardModel yard = builder.yard();
		builder.createCrane()
			.withLastKnownPosition(yard.stack("A1", 1, 1))
			.withCheRange(yard.range("A1", 1, 10, 2, 3));

		// This blocks A1 10x1
		yard.withMenWorking(yard.stack("A1", 10, 1));

		//-----------------------------------------------------------------------------------------

		harness().writeModel(builder);
		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		//-----------------------------------------------------------------------------------------

		IRtgCrane crane = Iterables.getOnlyElement(model.getCranes());
		// The model is expected to hold exactly one crane, and its range is matched with
		// isSameRange against the trimmed bounds.
		assertCheRange(crane, yard.range("A1", 1, 9, 2, 3));
	}

	/**
	 * An online crane at A1 bay 1 and an unavailable crane at bay 10 both cover the whole lane.
	 * With offline cranes treated as obstacles and a minimum safety distance set, the online crane
	 * is expected to keep only bays 1-7. The removed bays 8-10 include the offline crane's own
	 * bay.
	 */
	@Test
	public void testObstacleWidthLeft()
	{
		//------------------------------------------------------------------------------------------
		// Obstacle should cut off range to the right of the crane

		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 1, 1));
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 10, 1))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

		//-----------------------------------------------------------------------------------------

		harness().writeModel(builder);

		// The next two tests use the same separation value, so the number of bays cut around an
		// offline crane can be compared across all three.
		final long craneSeparationDistance = 1219L;
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setMinimumCraneSafetyDistance(craneSeparationDistance);
		// Every test in this group sets this flag. The clipped ranges they expect come from the
		// unavailable crane acting as an obstacle.
		configProvider.setOfflineCranesAsObstacles(true);

		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

		//-----------------------------------------------------------------------------------------

		IRtgCrane crane = Iterables.getOnlyElement(model.getCranes());
		// getOnlyElement above fails unless exactly one crane is returned, so the unavailable
		// crane is not among model.getCranes(). Blocks A1 and T1 are expected to be clipped the
		// same way.
		assertCheRangeCount(crane, 2);
		assertCheRange(crane, builder.rows("A1", 1, 7));
		assertCheRange(crane, builder.rows("T1", 1, 7));
	}

	/**
	 * Mirror case: the online crane is at bay 10 and the offline crane at bay 4. A1 and T1 are
	 * expected to keep bays 7-10, so bays 4-6 are cut on the side facing the online crane.
	 */
	@Test
	public void testObstacleWidthRight()
	{
		//------------------------------------------------------------------------------------------
		// Obstacle should cut off range to the left of the crane

		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 10, 1));
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 4, 1))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

		//-----------------------------------------------------------------------------------------

		harness().writeModel(builder);

		final long craneSeparationDistance = 1219L;
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setMinimumCraneSafetyDistance(craneSeparationDistance);
		configProvider.setOfflineCranesAsObstacles(true);

		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

		//-----------------------------------------------------------------------------------------

		IRtgCrane crane = Iterables.getOnlyElement(model.getCranes());
		assertCheRangeCount(crane, 4);
		assertCheRange(crane, builder.rows("A1", 7, 10));
		assertCheRange(crane, builder.rows("T1", 7, 10));
	}

	/**
	 * The online crane at bay 5 sits between offline cranes at bays 1 and 10. Each offline crane
	 * blocks its own bay and two more toward the online crane: bay 1 blocks through 3 and bay 10
	 * blocks from 8, leaving 4-7. This matches the single-sided tests, where bay 4 blocked through
	 * 6 and bay 10 from 8.
	 */
	@Test
	public void testCraneBetweenOfflineCranes()
	{
		//------------------------------------------------------------------------------------------
		// Set up 3 cranes, the center one should be sandwiched between the outer two
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 5, 1));
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 1, 1))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 10, 1))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

		//-----------------------------------------------------------------------------------------

		harness().writeModel(builder);

		final long craneSeparationDistance = 1219L;
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setMinimumCraneSafetyDistance(craneSeparationDistance);
		configProvider.setOfflineCranesAsObstacles(true);

		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

		//-----------------------------------------------------------------------------------------

		IRtgCrane crane = Iterables.getOnlyElement(model.getCranes());
		assertCheRangeCount(crane, 2);
		assertCheRange(crane, builder.rows("A1", 4, 7));
		assertCheRange(crane, builder.rows("T1", 4, 7));
	}

	/**
	 * Same three-crane layout as the previous test; only the separation value changes.
	 */
	@Test
	public void testCraneBetweenOfflineCranes_NoValidRanges()
	{
		//------------------------------------------------------------------------------------------
		// Set up 3 cranes, the center one should be sandwiched between the outer two
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 5, 1));
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 1, 1))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
		builder.createCrane()
			.coveringEntireLane()
			.withLastKnownPosition(builder.stack("A1", 10, 1))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

		//-----------------------------------------------------------------------------------------

		harness().writeModel(builder);

		// With this larger value the cuts from both sides are expected to leave the crane at bay 5
		// no range. As in testDeleteAllRangesForCrane, the crane is then expected to be removed
		// from the model rather than kept with no ranges.
		final long craneSeparationDistance = 3048L;
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setMinimumCraneSafetyDistance(craneSeparationDistance);
		configProvider.setOfflineCranesAsObstacles(true);

		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

		//-----------------------------------------------------------------------------------------
		// Ensure no cranes remain, since the separation distance leaves no valid ranges

		Assert.assertTrue(model.getCranes().isEmpty());
	}

	@Test
	public void testCraneSandwichedBetweenOfflineCranes()
	{
	}

	// ---------------------------------------------------------------------------------------------
	// Test assertions

	static void assertCheRangeCount(final IRtgCrane inCrane, final int inExpectedCount)
	{
		// Counts every che range on the crane. This complements assertCheRange, which only checks
		// that one matching range exists.
		Assert.assertEquals("unexpected che range count", inExpectedCount, inCrane.getCheRanges().size());
	}

	/**
	 * Passes if any range on the crane satisfies isSameRange with the expected one, wherever it
	 * sits in the list. Extra or duplicate ranges are not detected unless assertCheRangeCount is
	 * also called.
	 */
	static void assertCheRange(final IRtgCrane inCrane, final IBlockRange inBlockRange)
	{
		boolean matchFound = inCrane.getCheRanges()
			.stream()
			.anyMatch(inBlockRange::isSameRange);
		Assert.assertTrue("expecting block range: " + inBlockRange, matchFound);
	}
}
