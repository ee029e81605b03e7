/*
 * Tests CoverageFunctionComponent one step at a time by setting its package-visible _model,
 * _layout and _demandValues fields directly instead of going through run. EasyMock mocks replace
 * the model, the demand values and the coverage function. Their expected call counts tie each test
 * to how many blocks and time frames the component visits. A builder-backed model checks the final
 * sort and indexing.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.Comparators;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverageFunction;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockDemand;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.easymock.Capture;
import org.easymock.CaptureType;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class CoverageFunctionComponentSaTestSuite extends BaseN4Test {
	@Test
	@SuppressWarnings("ConstantConditions")
	public void testRegisterBlocks() {
		// CaptureType.ALL keeps every argument passed to addBalancerBlock, not only the last, so
		// both registered blocks can be inspected.
		Capture<IYcBalancerBlock> blockCapture = new Capture<>(CaptureType.ALL);
		IBlockGroupLayout layout = YardModelFactory.twoTranstainerBlocks();
		IYcBalancerModel model = createMock(IYcBalancerModel.class);
		IDemandValues demandValues = createMock(IDemandValues.class);

		// 12 calls is the two stowage blocks of this layout times the six time frames T0 to T5.
		// createCoverageFunction asks once per frame for demand and once per frame for priority
		// score.
		expect(demandValues.getDemandForBlock(anyObject(), anyObject()))
			.andReturn(1.0).times(12);
		expect(demandValues.getPriorityScoreForBlock(anyObject(), anyObject()))
				.andReturn(1.0).times(12);
		model.addBalancerBlock(capture(blockCapture));
		// There is one addBalancerBlock call per stowage block; verify fails if the filter lets
		// through more or fewer blocks.
		expectLastCall().times(2);

		// replay switches the mocks from recording expectations to checking the calls that are
		// made.
		replay(model, demandValues);
		CoverageFunctionComponent component = new CoverageFunctionComponent();
		// The fields are set by hand because doRun would overwrite them from a context, and no
		// context exists here.
		component._model = model;
		component._layout = layout;
		component._demandValues = demandValues;

		component.registerBlocks();

		List<IYcBalancerBlock> blocks = blockCapture.getValues();
		Assert.assertEquals("unexpected number of coverage functions", 2L, blocks.size());
		blocks.forEach(b -> Assert.assertTrue(b.getBlock().isStowageBlock()));

		// verify fails the test if any expected call was made fewer times than recorded.
		verify(model, demandValues);
	}

	@Test
	@SuppressWarnings("ConstantConditions")
	public void testCreateCoverageFunction() {
		IBlockGroupLayout layout = YardModelFactory.twoTranstainerBlocks();
		IBlock block = layout.block("A1");
		IDemandValues demandValues = createMock(IDemandValues.class);

		// Expectations match arguments by equality. The block looked up again at the
		// createCoverageFunction call must therefore equal this one for every frame.
		expect(demandValues.getDemandForBlock(block, DemandTimeFrame.T0))
			.andReturn(1.0);
		expect(demandValues.getPriorityScoreForBlock(block, DemandTimeFrame.T0))
			.andReturn(1.0);
		expect(demandValues.getDemandForBlock(block, DemandTimeFrame.T1))
			.andReturn(2.0);
		expect(demandValues.getPriorityScoreForBlock(block, DemandTimeFrame.T1))
			.andReturn(1.0);
		expect(demandValues.getDemandForBlock(block, DemandTimeFrame.T2))
			.andReturn(3.0);
		expect(demandValues.getPriorityScoreForBlock(block, DemandTimeFrame.T2))
			.andReturn(1.0);
		expect(demandValues.getDemandForBlock(block, DemandTimeFrame.T3))
			.andReturn(4.0);
		expect(demandValues.getPriorityScoreForBlock(block, DemandTimeFrame.T3))
			.andReturn(1.0);
		expect(demandValues.getDemandForBlock(block, DemandTimeFrame.T4))
			.andReturn(5.0);
		expect(demandValues.getPriorityScoreForBlock(block, DemandTimeFrame.T4))
			.andReturn(1.0);
		expect(demandValues.getDemandForBlock(block, DemandTimeFrame.T5))
			.andReturn(6.0);
		expect(demandValues.getPriorityScoreForBlock(block, DemandTimeFrame.T5))
			.andReturn(1.0);

		replay(demandValues);
		CoverageFunctionComponent component = new CoverageFunctionComponent();
		component._layout = layout;
		component._demandValues = demandValues;

		IBlockCoverageFunction function = component.createCoverageFunction(layout.block("A1"));

		// getDemand is indexed by frame ordinal, so the distinct values 1 to 6 confirm that each
		// frame's demand landed in its own slot.
		Assert.assertEquals(1.0, function.getBlockDemand().getDemand(0), 0d);
		Assert.assertEquals(2.0, function.getBlockDemand().getDemand(1), 0d);
		Assert.assertEquals(3.0, function.getBlockDemand().getDemand(2), 0d);
		Assert.assertEquals(4.0, function.getBlockDemand().getDemand(3), 0d);
		Assert.assertEquals(5.0, function.getBlockDemand().getDemand(4), 0d);
		Assert.assertEquals(6.0, function.getBlockDemand().getDemand(5), 0d);

		verify(demandValues);
	}

	@Test
	@SuppressWarnings({"Convert2MethodRef", "ConstantConditions"})
	public void testCreateBlock() {
		IBlockGroupLayout layout = YardModelFactory.twoTranstainerBlocks();
		IBlockCoverageFunction function = createMock(IBlockCoverageFunction.class);
		IBlockDemand demand = createMock(IBlockDemand.class);

		// anyTimes is used because how often createBlock reads these accessors is not what this
		// test checks.
		expect(function.getBlockDemand()).andReturn(demand).anyTimes();
		expect(demand.getBlock()).andReturn(layout.block("A1")).anyTimes();

		replay(function, demand);
		CoverageFunctionComponent component = new CoverageFunctionComponent();
		// Only the layout is needed, since createBlock uses it to find the block group that gives
		// the lane name.
		component._layout = layout;

		IYcBalancerBlock block = component.createBlock(function);

		Assert.assertSame(function, block.getCoverageFunction());
		// Block A1 sits in block group "A" of this layout, and createBlock takes the lane name
		// from that group.
		Assert.assertEquals("A", block.getLaneName());

		verify(function, demand);
	}

	@Test
	@SuppressWarnings({"Convert2MethodRef", "ConstantConditions"})
	public void testSortBlocksAndAssignIndex() {
		// The builder serves as the model itself, and generateBasicCoverageFunctions fills its
		// balancer blocks before sorting.
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.generateBasicCoverageFunctions();
		CoverageFunctionComponent component = new CoverageFunctionComponent();
		component._model = builder;

		component.sortBlocksAndAssignIndex();

		List<IYcBalancerBlock> blocks = new ArrayList<>(builder.getBalancerBlocks().values());
		// After sorting by assigned index, the loop checks that the indices run 0 to n-1. The
		// name-order check then shows that index order equals name order.
		blocks.sort(Comparator.comparingInt(IYcBalancerBlock::getIndex));
		for (int i = 0, n = blocks.size(); i < n; ++i) {
			Assert.assertEquals(i, blocks.get(i).getIndex());
		}

		// isInOrder accepts equal neighbours, so two blocks with the same name would not fail this
		// check.
		Assert.assertTrue(Comparators.isInOrder(blocks, Comparator.comparing(IYcBalancerBlock::getBlockName)));
	}
}
