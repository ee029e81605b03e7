/*
 * Test-harness fixture that waits for the yard, workflow and decking fixtures, then listens on a
 * Guava event bus for crane inventory model builders and writes each one it receives to the
 * database as the harness's yard user. On one-time setup it fetches the license manager before any
 * model is written. Its purge groups list the data categories tied to this fixture, from equipment
 * and events through units, work instructions, yard and crane slot occupants.
 */
package com.talbero.control.business.craneinventory.harness;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.talbero.argo.testharness.BaseTestFixture;
import com.talbero.argo.testharness.PurgeGroup;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.argo.testharness.toolkit.WorkflowFixture;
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

public class CraneInventoryFixture extends BaseTestFixture {
    /**
     * Single shared instance; the private constructor below prevents any other from being created.
     */
    public static final CraneInventoryFixture INSTANCE = new CraneInventoryFixture();

    private static final Logger LOGGER = Logger.getLogger(CraneInventoryFixture.class);

    private CraneInventoryFixture() {
    }

    @Override
    public List<TestFixture> getDependencies() {
        // Arrays.asList returns a fixed-size list, so callers can read this dependency list but
        // cannot add or remove entries.
        return Arrays.asList(YardFixture.INSTANCE, WorkflowFixture.INSTANCE, DeckingFixture.INSTANCE);
    }

    @Override
    protected void setHarnessProtected(TestHarness inHarness) throws Exception {
        // The license manager is fetched only on the one-time setup pass; the returned manager is
        // discarded, so only the effect of the call matters.
        if (isOneTimeSetup()) {
            SecurityBeanUtils.getLicenseManager();
        }
    }

    /**
     * Guava calls this once for each QuayCraneInventoryModelBuilder posted to an event bus this
     * fixture is registered with.
     */
    @Subscribe
    public void writeCraneInventoryModel(final QuayCraneInventoryModelBuilder inModel) throws InterruptedException, TimeoutException, ExecutionException {
        long start = System.currentTimeMillis();
        (new QuayCraneInventoryModelWriter(inModel,harness().getUserForYard())).writeModelToDatabase();
        // Clamped at zero so a backwards step of the wall clock cannot give a negative elapsed
        // time.
        long duration = Math.max(0, System.currentTimeMillis() - start);
    }

    @Override
    public Set<PurgeGroup> getPurgeGroups() {
        // ImmutableSet keeps the purge groups fixed for every caller.
        return ImmutableSet.of(PurgeGroup.CHE, PurgeGroup.EVENTS, PurgeGroup.UNITS, PurgeGroup.WORK_ASSIGNMENT,
                PurgeGroup.WORK_INSTRUCTION, PurgeGroup.YARD, PurgeGroup.CRANE_SLOT_OCCUPANT);
    }
}
