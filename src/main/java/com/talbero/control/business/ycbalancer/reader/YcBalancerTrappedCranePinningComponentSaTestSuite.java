/*
 * Builds a lane-A yard model with RtgModelBuilder, places RTG cranes at block coordinates, writes
 * the model with the test harness, runs the YC balancer data provider, and checks which blocks
 * were pinned for chosen cranes. In these cases, a crane standing between two other cranes in the
 * same block is pinned to that block. Cranes split across blocks, or in a block holding only two
 * cranes, get no pinned blocks. A confirmed lane change plan for the middle crane adds the plan's
 * destination block after the block the crane stands in.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.yard.business.model.StackBlock;

import java.util.List;
import java.util.Objects;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * The base test and the two mixins supply harness(), session(), runYcBalancerDataProvider() and
 * the entity helpers that every test uses.
 */
public class YcBalancerTrappedCranePinningComponentSaTestSuite extends BaseN4Test implements YcBalancerMixin, RtgMixin {


	@Test
	public void testThreeCranesOneBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Cranes at 1, 5 and 9 in block A1 give the crane at 5 a neighbour on each side in the
		// same block, and only that crane is checked.
		builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
		IRtgCrane trappedCrane = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));
		builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 9, 1, 1));

		// runYcBalancerDataProvider takes no builder, so the crane positions must be written here
		// before the provider can see them.
		harness().writeModel(builder);

		IYcBalancerModel ycModel = runYcBalancerDataProvider();

		// requireNonNull turns a crane missing from the balancer model into a NullPointerException
		// rather than a failed assertion; only the first pinned block is checked, so extra entries
		// would still pass.
		List<IYcBalancerBlock> pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(trappedCrane.getCheGkey())).getPinnedBlocks();
		Assert.assertEquals("A1", pinnedBlocks.get(0).getBlockName());
	}

	/**
	 * Two copies of the one-block case, in A1 and A2, check that each middle crane is pinned to
	 * its own block and not to the other.
	 */
	@Test
	public void testSixCranesTwoBlocks() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
		IRtgCrane trappedCraneA1 = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));
		builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 9, 1, 1));

		builder.createCrane().withLastKnownPosition(builder.coordinate("A2", 1, 1, 1));
		IRtgCrane trappedCraneA2 = builder.createCrane().withLastKnownPosition(builder.coordinate("A2", 5, 1, 1));
		builder.createCrane().withLastKnownPosition(builder.coordinate("A2", 9, 1, 1));
		harness().writeModel(builder);

		IYcBalancerModel ycModel = runYcBalancerDataProvider();


		List<IYcBalancerBlock> pinnedBlocksA1 = Objects.requireNonNull(ycModel.findCraneByGkey(trappedCraneA1.getCheGkey())).getPinnedBlocks();
		Assert.assertEquals("A1", pinnedBlocksA1.get(0).getBlockName());

		List<IYcBalancerBlock> pinnedBlocksA2 = Objects.requireNonNull(ycModel.findCraneByGkey(trappedCraneA2.getCheGkey())).getPinnedBlocks();
		Assert.assertEquals("A2", pinnedBlocksA2.get(0).getBlockName());
	}

	/**
	 * The crane at A2 position 5 has one neighbour in A2 and the other in A1, and the test expects
	 * no crane at all to be pinned.
	 */
	@Test
	public void testThreeCranesTwoBlocks() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		IRtgCrane leftCrane = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
		IRtgCrane trappedCrane = builder.createCrane().withLastKnownPosition(builder.coordinate("A2", 5, 1, 1));
		IRtgCrane rightCrane = builder.createCrane().withLastKnownPosition(builder.coordinate("A2", 9, 1, 1));

		harness().writeModel(builder);

		IYcBalancerModel ycModel = runYcBalancerDataProvider();

		List<IYcBalancerBlock> pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(leftCrane.getCheGkey())).getPinnedBlocks();
		TestCase.assertTrue(pinnedBlocks.isEmpty());

		pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(trappedCrane.getCheGkey())).getPinnedBlocks();
		TestCase.assertTrue(pinnedBlocks.isEmpty());

		pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(rightCrane.getCheGkey())).getPinnedBlocks();
		TestCase.assertTrue(pinnedBlocks.isEmpty());
	}

	/**
	 * With two cranes in one block, neither has a neighbour on both sides, and neither is pinned.
	 */
	@Test
	public void testTwoCranesOneBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		IRtgCrane leftCrane = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
		IRtgCrane trappedCrane = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));

		harness().writeModel(builder);

		IYcBalancerModel ycModel = runYcBalancerDataProvider();

		List<IYcBalancerBlock> pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(leftCrane.getCheGkey())).getPinnedBlocks();
		TestCase.assertTrue(pinnedBlocks.isEmpty());

		pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(trappedCrane.getCheGkey())).getPinnedBlocks();
		TestCase.assertTrue(pinnedBlocks.isEmpty());
	}

	@Test
	public void testTrappedCraneWithActiveLcp() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
		IRtgCrane trappedCrane = builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));
		builder.createCrane().withLastKnownPosition(builder.coordinate("A1", 9, 1, 1));

		harness().writeModel(builder);

		// The plan is saved in its own session, so it is stored before the provider runs in a
		// separate call.
		session().openAndRun(() -> {
				// The origin lane is read from block A1's stored entity, which is why the lookup
				// runs inside the session.
				Long originLaneGkey = getLaneGkeyForBlock(builder.block("A1").getBlockGkey());
			LaneChangePlan p = new LaneChangePlan(
					trappedCrane.getCheGkey(),
					originLaneGkey,
					builder.block("A1").getBlockGkey(),
					builder.block("A2").getBlockGkey());
			// The plan is marked CONFIRMED, the status under which this test expects the
			// destination block to be added.
			p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
			getHibernateApi().save(p);
		});

		IYcBalancerModel ycModel = runYcBalancerDataProvider();

		List<IYcBalancerBlock> pinnedBlocks = Objects.requireNonNull(ycModel.findCraneByGkey(trappedCrane.getCheGkey())).getPinnedBlocks();
		// The size check makes order matter: A1, where the crane stands, must come first, then A2,
		// the plan's destination.
		Assert.assertEquals(2, pinnedBlocks.size());
		Assert.assertEquals("A1", pinnedBlocks.get(0).getBlockName());
		Assert.assertEquals("A2", pinnedBlocks.get(1).getBlockName());
	}

	/**
	 * Loads the StackBlock by gkey and returns its RTG lane's gkey; a block without a lane makes
	 * this throw a NullPointerException.
	 */
	private Long getLaneGkeyForBlock(Long inBlockGkey) {
		StackBlock stackBlock = getEntity(StackBlock.class, inBlockGkey);
		return stackBlock.getStkblkRtgLane().getBgpGkey();
	}

}
