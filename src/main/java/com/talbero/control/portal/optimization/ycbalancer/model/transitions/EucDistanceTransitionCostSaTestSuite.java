/*
 * Checks that EucDistanceTransitionCost turns a block-to-block distance in centimeters into whole
 * meters, and that the maximum cost setting does not limit what getTransitionCost returns. Mocks
 * created through EasyMockSupport are replayed and verified together.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.transitions;

import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.yard.business.layout.IBlock;

import org.easymock.EasyMock;
import org.easymock.EasyMockSupport;
import org.junit.Assert;
import org.junit.Test;

public class EucDistanceTransitionCostSaTestSuite extends EasyMockSupport {

	@Test
	public void testGetTransitionCost() {
		// The crane mock gets no expectations, so verifyAll would catch it if the cost calculation
		// ever called the crane.
		IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);

		IYcBalancerBlock balancerBlockA = createMock("balancerBlockA", IYcBalancerBlock.class);
		IYcBalancerBlock balancerBlockB = createMock("balancerBlockB", IYcBalancerBlock.class);
		IBlock blockA = createMock("blockA", IBlock.class);
		IBlock blockB = createMock("blockB", IBlock.class);

		EasyMock.expect(balancerBlockA.getBlock()).andReturn(blockA);
		EasyMock.expect(balancerBlockB.getBlock()).andReturn(blockB);
		// 39444 cm divided by 100 is 394.44 meters, which Math.round brings to 394.
		EasyMock.expect(blockA.distanceTo(blockB)).andReturn(39444.0D);

		replayAll();

		EucDistanceTransitionCost transitionCost = new EucDistanceTransitionCost();

		Assert.assertEquals("unexpected value in meters", 394, transitionCost.getTransitionCost(crane, balancerBlockA, balancerBlockB));

		verifyAll();
	}

	@Test
	public void testDistanceExceedsMaxCost() {
		IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);

		IYcBalancerBlock balancerBlockA = createMock("balancerBlockA", IYcBalancerBlock.class);
		IYcBalancerBlock balancerBlockB = createMock("balancerBlockB", IYcBalancerBlock.class);
		IBlock blockA = createMock("blockA", IBlock.class);
		IBlock blockB = createMock("blockB", IBlock.class);

		EasyMock.expect(balancerBlockA.getBlock()).andReturn(blockA);
		EasyMock.expect(balancerBlockB.getBlock()).andReturn(blockB);
		EasyMock.expect(blockA.distanceTo(blockB)).andReturn(39444.0D);

		replayAll();

		EucDistanceTransitionCost transitionCost = new EucDistanceTransitionCost();

		// The maximum is set below the 394-meter distance on purpose.
		transitionCost.setMaxTransitionCostMeters(300);

		// The result is still 394 because getTransitionCost does not compare against or cap at the
		// maximum; the maximum only serves as a scaling value.
		Assert.assertEquals("unexpected value in meters", 394, transitionCost.getTransitionCost(crane, balancerBlockA, balancerBlockB));

		verifyAll();
	}

	@Test
	public void testSetMaxTransitionCostMeters() {
		EucDistanceTransitionCost transitionCost = new EucDistanceTransitionCost();
		// A new instance starts with a 1000-meter maximum until a setter changes it.
		Assert.assertEquals("unexpected default max transition cost", 1000, transitionCost.getMaxTransitionCost());
		transitionCost.setMaxTransitionCostMeters(1500);
		Assert.assertEquals(1500, transitionCost.getMaxTransitionCost());
	}




}
