/*
 * Runs the balancer data provider on lane model A and checks block crane limits. Limits are
 * unbounded by default, and 10 when a configured instance replaces the component. Values set after
 * the run through the instance the run used change the model that the run already returned.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.portal.optimization.ycbalancer.config.YcBalancerTestConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class MaxCranesComponentSaTestSuite extends BaseN4Test implements YcBalancerMixin, RtgMixin {

  @Test
  public void testDefaultNoLimit() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    harness().writeModel(builder);

    IYcBalancerModel model = runYcBalancerDataProvider();

    for (IYcBalancerBlock block : model.getBalancerBlocks().values()) {
      // The default constructor leaves the baseline at Integer.MAX_VALUE, which the run writes to
      // every block.
      Assert.assertEquals(Integer.MAX_VALUE, block.getCraneLimit());
    }
  }

  @Test
  public void testSetBaseline() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    harness().writeModel(builder);

    YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
    // This instance is swapped in before the run, so the run uses it with its baseline of 10.
    configProvider.replaceComponent(MaxCranesComponent.class, new MaxCranesComponent(10));

    IYcBalancerModel model = runYcBalancerDataProvider(configProvider);

    for (IYcBalancerBlock block : model.getBalancerBlocks().values()) {
      Assert.assertEquals(10, block.getCraneLimit());
    }
  }

  @Test
  public void testSetMaxCranesForAllBlocks() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    harness().writeModel(builder);

    YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
    // This is the instance the run uses, so once the run stores the model, its setters reach the
    // blocks of the returned model.
    MaxCranesComponent maxCranes = configProvider.getComponent(MaxCranesComponent.class);

    IYcBalancerModel model = runYcBalancerDataProvider(configProvider);

    // Called after the run, since before it the component holds no model.
    maxCranes.setMaxCranesForAllBlocks(10);

    for (IYcBalancerBlock block : model.getBalancerBlocks().values()) {
      Assert.assertEquals(10, block.getCraneLimit());
    }
  }

  @Test
  public void testSetMaxCranesForBlocks() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    harness().writeModel(builder);

    YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
    MaxCranesComponent maxCranes = configProvider.getComponent(MaxCranesComponent.class);

    IYcBalancerModel model = runYcBalancerDataProvider(configProvider);

    maxCranes.setMaxCranesForBlocks(new String[]{"A1"}, 4);
    // Touches only A2, so A1 keeps the limit of 4 set above.
    maxCranes.setMaxCranesForBlocks(new String[]{"A2"}, 13);
    Map<String, IYcBalancerBlock> blocks = model.getBalancerBlocks();
    Assert.assertEquals(4, blocks.get("A1").getCraneLimit());
    Assert.assertEquals(13, blocks.get("A2").getCraneLimit());
  }
}
