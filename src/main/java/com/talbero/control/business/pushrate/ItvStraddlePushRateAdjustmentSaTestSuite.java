/*
 * Checks that a point of work built for a single-trolley quay crane serving straddles, with a
 * straddle carrier added to a pool, is reported to use the interleaving push-rate strategy.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.inventory.business.moves.movetime.PushrateTimeDbHelper;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class ItvStraddlePushRateAdjustmentSaTestSuite extends BaseN4Test {
  @Override
  protected Collection<TestFixture> getFixtures() {
    return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE);
  }

  @Test
  public void testResolveCheKindReturnsAshForSc() {
    final QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    builder.getCheModel().createStraddle().withPool("SC_POOL");
    // The model is written through the harness, then the point of work is read back by gkey in a
    // new session, so the check sees the stored data rather than the builder's objects.
    harness().writeModel(builder);

    session().openAndRun(() -> {
      PointOfWork pow = (PointOfWork) getEntity(PointOfWork.class, builder.getPowGkey());
      Assert.assertTrue(PushrateTimeDbHelper.shouldUseInterleavingStrategy(pow));
    });
  }
}
