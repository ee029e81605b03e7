/*
 * Tests for RtgSortedBlockComponent. The first test sets the lane and a reflecting transformation
 * straight into the component's fields and checks that sortStowageBlocks returns an immutable list
 * of the seven blocks in the order 02G down to 02A. The second test drives doRun through a mocked
 * context and captures the list it stores. The third test checks that both sequencer
 * configurations contain the component.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.testharness.YardModelFactory;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Arrays;
import java.util.List;

import org.easymock.Capture;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.eq;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class RtgSortedBlockComponentSaTestSuite extends BaseN4Test {

	@Test
	public void testSortStowageBlocks() {
		RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.cspvLaneSevenBlocks());
		// Reflect about the y axis to flip the lane
		AffineTransformation transformation = AffineTransformation.reflectionInstance(0.0, 1.0);

		// Setting _transformation and _blockGroup directly lets sortStowageBlocks run without a
		// context or a doRun call.
		RtgSortedBlockComponent component = new RtgSortedBlockComponent();
		component._transformation = transformation;
		component._blockGroup = builder.getRtgLane();
		List<String> expectedBlockNames = Arrays.asList("02G", "02F", "02E", "02D", "02C", "02B", "02A");
		List<IBlock> stowageBlocks = component.sortStowageBlocks();
		// Callers get a list they cannot change, so the test pins the ImmutableList type as well
		// as the contents.
		Assert.assertTrue(stowageBlocks instanceof ImmutableList);
		// Lists.transform gives a lazy view of the block names; the cast assumes each stowage
		// block in this lane is an IBlockRange.
		Assert.assertEquals(expectedBlockNames, Lists.transform(stowageBlocks, block -> ((IBlockRange) block).getBlockName()));
	}

	@Test
	public void testDoRun() {
		RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.twoTranstainerBlocks());
		// An identity transformation leaves positions unchanged, so this test checks only the
		// count of blocks and the context calls, not the order.
		AffineTransformation transformation = new AffineTransformation();

		// The capture records whatever list doRun passes to putValue, so the test can inspect it
		// after the run.
		Capture<List<IBlock>> sortedList = new Capture<>();
		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		// doRun must read the lane and the transform from the context and then store its result
		// under SORTED_STOWAGE_BLOCKS; an unexpected context call fails during replay.
		expect(context.getValue(IRtgDataProviderContext.RTG_LANE)).andReturn(builder.getRtgLane());
		expect(context.getValue(IRtgDataProviderContext.COORDINATE_TRANSFORM)).andReturn(transformation);
		context.putValue(eq(IRtgDataProviderContext.SORTED_STOWAGE_BLOCKS), capture(sortedList));
		expectLastCall();

		replay(context);

		RtgSortedBlockComponent component = new RtgSortedBlockComponent();
		component._context = context;
		component.doRun();

		// The twoTranstainerBlocks yard has two blocks, and the test expects both in the stored
		// list.
		Assert.assertEquals("unexpected number of stowage blocks", 2, sortedList.getValue().size());

		// verify fails if doRun skipped any of the three expected context calls.
		verify(context);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void testComponentIsPresent() {
		// The component must be wired into both the single work instruction configuration and the
		// full configuration.
		RtgSequencerTestConfigProvider singleWiConfigProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
		Assert.assertNotNull(singleWiConfigProvider.getComponent(RtgSortedBlockComponent.class));

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(RtgSortedBlockComponent.class));
	}

}
