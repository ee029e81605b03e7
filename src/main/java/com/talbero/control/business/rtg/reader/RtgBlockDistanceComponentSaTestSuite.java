/*
 * Tests the block distance component's two setters separately and checks that it is registered.
 * The max-block-length test drives setMaxBlockLength against EasyMock mocks of the model, the lane
 * and three blocks. The lane-length test uses a real builder for a seven-block lane with the max
 * block length preset. The last test checks that both sequencer configurations include the
 * component.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.easymock.Capture;
import org.easymock.CaptureType;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgBlockDistanceComponentSaTestSuite extends BaseN4Test {

	@Test
	public void testSetMaxBlockLength() {

		IRtgModel model = EasyMock.createMock(IRtgModel.class);
		IBlockGroup blockGroup = EasyMock.createMock(IBlockGroup.class);
		IBlock b1 = EasyMock.createMock("b1", IBlock.class);
		IBlock b2 = EasyMock.createMock("b2", IBlock.class);
		IBlock b3 = EasyMock.createMock("b3", IBlock.class);

		List<IBlock> stowageBlocks = Arrays.asList(b1, b2, b3);
		Capture<Long> value = new Capture<>(CaptureType.ALL);

		// Shuffling the list makes the result independent of block order, so the largest bay count
		// must win wherever it lands.
		Collections.shuffle(stowageBlocks);
		EasyMock.expect(b1.getBayCount()).andReturn(30);
		EasyMock.expect(b2.getBayCount()).andReturn(40);
		// The largest bay count is 50, and a 20 ft slot is 609.6 cm. That gives 50 × 609.6 = 30480
		// cm, the value asserted below with a tolerance of 1.
		EasyMock.expect(b3.getBayCount()).andReturn(50);
		EasyMock.expect(model.getRtgLane()).andReturn(blockGroup);
		EasyMock.expect(blockGroup.getStowageBlocks()).andReturn(stowageBlocks);
		// Set MaxBlockLength
		model.putValue(EasyMock.eq(IRtgModel.MAX_BLOCK_LENGTH_CM), EasyMock.capture(value));
		EasyMock.expectLastCall();
		EasyMock.replay(model, blockGroup, b1, b2, b3);

		RtgBlockDistanceComponent component = new RtgBlockDistanceComponent();

		component.setMaxBlockLength(model);
		Assert.assertEquals(30480.0, value.getValue().longValue(), 1.0);
		EasyMock.verify(model, blockGroup, b1, b2, b3);
	}

	@Test
	public void testSetLaneLength() {
		RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.cspvLaneSevenBlocks());
		long maxBlockLength = 1999; // 19.99 meters
		// setLaneLength reads MAX_BLOCK_LENGTH_CM through findResource, so the value is set here
		// first. This lets the test run setLaneLength without setMaxBlockLength.
		builder.putValue(IRtgModel.MAX_BLOCK_LENGTH_CM, maxBlockLength);
		// The expectation treats 02A and 02G as the blocks with the lowest and highest x
		// coordinates in this lane.
		long expectedLength = (long) (builder.block("02G").getXCoord() -
				builder.block("02A").getXCoord() + maxBlockLength);

		// Set LaneLength
		RtgBlockDistanceComponent component = new RtgBlockDistanceComponent();
		component.setLaneLength(builder);

		Assert.assertEquals(expectedLength,
				(long) builder.findResource(IRtgModel.LANE_LENGTH_CM));
	}

	@Test
	public void testComponentIsPresentInConfigProvider() {
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(RtgBlockDistanceComponent.class));

		configProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(RtgBlockDistanceComponent.class));
	}
}
