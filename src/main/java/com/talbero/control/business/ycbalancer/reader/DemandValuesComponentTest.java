/*
 * Holds a JUnit test for creating demand values, run on the BaseN4Test harness with the
 * yard-cycle-balancer and RTG mixins.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;

import org.junit.Assert;
import org.junit.Test;

public class DemandValuesComponentTest extends BaseN4Test implements YcBalancerMixin, RtgMixin {

	@Test
	public void testCreateDemandValues() {
		Assert.fail("not yet written");
	}
}
