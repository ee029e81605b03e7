/*
 * Checks createBlockGroupLayout on a yard of two RTG lanes without TZs. The layout must contain 2
 * block groups with 4 blocks in all. A second call on the same component must return the very same
 * group instances. Equal but newly created objects would not pass.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.Sets;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class YcBalancerInitializationComponentSaTestSuite extends BaseN4Test implements YcBalancerMixin, RtgMixin{

	/**
	 * If the input model (yard) and component are unchanged, subsequent calls to
	 * YcBalancerInitializationComponent.createBlockGroupLayout should return the same block groups.
	 */
	@Test
	public void testCreateBlockGroupLayout() {
		// Two RTG lanes in this yard model give the expected 2 groups and 4 blocks.
		YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
		harness().writeModel(yardModel);

		// createBlockGroupLayout reads the thread yard, so it runs inside a session.
		session().openAndRun(() -> {
			YcBalancerInitializationComponent component = new YcBalancerInitializationComponent();
			IBlockGroupLayout layout1 = component.createBlockGroupLayout();
			Assert.assertEquals(2, layout1.getBlockGroups().size());
			Assert.assertEquals(4, layout1.getAllBlocks().size());
			// An identity set compares by reference, so containsAll below passes only if the
			// second layout reuses the first layout's group objects.
			Set<IBlockGroup> groups = Sets.newIdentityHashSet();
			groups.addAll(layout1.getBlockGroups());

			IBlockGroupLayout layout2 = component.createBlockGroupLayout();
			Assert.assertTrue(groups.containsAll(layout2.getBlockGroups()));
		});
	}



}
