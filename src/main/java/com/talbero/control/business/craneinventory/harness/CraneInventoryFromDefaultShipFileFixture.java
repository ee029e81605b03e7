/*
 * Test-harness fixture that waits for the yard and decking fixtures, then writes each crane
 * inventory model builder posted on a Guava event bus to the database as the harness's yard user.
 * Before writing, it sets up the vessel visit from the default ship file. Unlike the plain crane
 * inventory fixture, it does not depend on the workflow fixture. On one-time setup it fetches the
 * license manager, and it lists the same purge groups.
 */
package com.talbero.control.business.craneinventory.harness;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.talbero.argo.testharness.BaseTestFixture;
import com.talbero.argo.testharness.PurgeGroup;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelWriter;
import com.talbero.security.portal.SecurityBeanUtils;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.decking.DeckingFixture;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class CraneInventoryFromDefaultShipFileFixture extends BaseTestFixture {
    /**
     * Single shared instance; the private constructor below prevents any other from being created.
     */
    public static final CraneInventoryFromDefaultShipFileFixture INSTANCE = new CraneInventoryFromDefaultShipFileFixture();

    private static final Logger LOGGER = Logger.getLogger(CraneInventoryFromDefaultShipFileFixture.class);

    private CraneInventoryFromDefaultShipFileFixture() {
    }

    @Override
    public List<TestFixture> getDependencies() {
        // Only yard and decking are required here; a fixed-size list from Arrays.asList.
        return Arrays.asList(YardFixture.INSTANCE, DeckingFixture.INSTANCE);
    }

    @Override
    protected void setHarnessProtected(TestHarness inHarness) throws Exception {
        // The license manager is fetched only on the one-time setup pass, and its return value is
        // dropped.
        if (isOneTimeSetup()) {
            SecurityBeanUtils.getLicenseManager();
        }
    }

    @Subscribe
    public void writeCraneInventoryModel(final QuayCraneInventoryModelBuilder inModel) throws InterruptedException, TimeoutException, ExecutionException {
        long start = System.currentTimeMillis();
        (new QuayCraneInventoryModelWriter(inModel,harness().getUserForYard()).setUpVesselVisitFromDefaultShipFile()).writeModelToDatabase();
        // Clamped at zero so a backwards step of the wall clock cannot give a negative elapsed
        // time.
        long duration = Math.max(0, System.currentTimeMillis() - start);
    }

    @Override
    public Set<PurgeGroup> getPurgeGroups() {
        return ImmutableSet.of(PurgeGroup.CHE, PurgeGroup.EVENTS, PurgeGroup.UNITS, PurgeGroup.WORK_ASSIGNMENT,
                PurgeGroup.WORK_INSTRUCTION, PurgeGroup.YARD, PurgeGroup.CRANE_SLOT_OCCUPANT);
    }
}
