/*
 * Tests getInventoryInStack on a small transtainer block loaded through the test harness. The
 * tests cover tier ordering, immutability of the returned list and reuse of the same instance on
 * repeated lookups. Each test builds an InventoryModel, writes it with harness().writeModel and
 * then does the lookup inside session().openAndRun.
 */
package com.talbero.control.business.rtg.reader.context;

import com.google.common.collect.Comparators;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.inventory.InventoryFixture;
import com.talbero.yard.testharness.inventory.InventoryModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.testng.AssertJUnit;

/**
 * Tests for {@link BasicRtgDataProviderContext}.
 */
public class BasicRtgDataProviderContextSaTestSuite extends BaseN4Test {

    /**
     * Yard and inventory fixtures that the InventoryModel and the yard block rely on.
     */
    protected Collection<TestFixture> getFixtures() {
        return Arrays.asList(YardFixture.INSTANCE, InventoryFixture.INSTANCE);
    }

    /**
     * Verifies that the returned list of UFVs is sorted in ascending tier order
     */
    @Test
    public void testGetInventoryInStack_Sorted() {
        InventoryModel model = new InventoryModel(YardModelFactory.smallTranstainerBlock());
        // Containers are created at tiers 3, 1, 2 in stack A/1/1, so the ordering check fails if
        // the result simply follows creation order.
        model.createContainer()
             .withCurrentPosition(model.coordinate("A", 1, 1, 3));
        model.createContainer()
             .withCurrentPosition(model.coordinate("A", 1, 1, 1));
        model.createContainer()
             .withCurrentPosition(model.coordinate("A", 1, 1, 2));
        harness().writeModel(model);

        session().openAndRun(() -> {
            BasicRtgDataProviderContext context = new BasicRtgDataProviderContext();

            // The stack gkey comes from the same first three coordinate parts used for the
            // containers.
            List<UnitFacilityVisit> ufvs = context.getInventoryInStack(model.stack("A", 1, 1).getBinGkey());

            // isInOrder accepts equal neighbours, and the expected tier sequence here is 1, 2, 3.
            Assert.assertTrue(Comparators.isInOrder(ufvs, Comparator.comparingInt(ufv -> ufv.getUfvLastKnownPosition().getPosTier().intValue())));
        });
    }

    /**
     * Verifies that the returned inventory list is immutable
     */
    @Test
    public void testGetInventoryInStack_ImmutableList() {
        InventoryModel model = new InventoryModel(YardModelFactory.smallTranstainerBlock());
        model.createContainer()
             .withCurrentPosition(model.coordinate("A", 1, 1, 1));
        harness().writeModel(model);

        session().openAndRun(() -> {
            BasicRtgDataProviderContext context = new BasicRtgDataProviderContext();

            List<UnitFacilityVisit> ufvs = context.getInventoryInStack(model.stack("A", 1, 1).getBinGkey());

            // Checks the concrete Guava type, which the context produces by copying the query
            // result.
            Assert.assertTrue(ufvs instanceof ImmutableList);
        });
    }

    /**
     * Verifies that the same inventory list instance is returned for repeated lookups of the same stack
     */
    @Test
    public void testGetInventoryInStack_CachedResults() {
        InventoryModel model = new InventoryModel(YardModelFactory.smallTranstainerBlock());
        model.createContainer()
             .withCurrentPosition(model.coordinate("A", 1, 1, 1));
        harness().writeModel(model);

        session().openAndRun(() -> {
            BasicRtgDataProviderContext context = new BasicRtgDataProviderContext();

            List<UnitFacilityVisit> ufvs = context.getInventoryInStack(model.stack("A", 1, 1).getBinGkey());

            // assertSame checks identity, not equality, so it passes only if the second call is
            // served from the cache rather than from a fresh copy.
            AssertJUnit.assertSame(ufvs, context.getInventoryInStack(model.stack("A", 1, 1).getBinGkey()));
        });
    }
}
