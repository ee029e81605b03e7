/*
 * Integration tests for loading system-provided workflow and rule resources and compiling their
 * resource groups. Each step opens and closes its own Hibernate session through base-class
 * helpers, so later checks read state written by earlier sessions. Purging tests delete all
 * workflow and rule artifacts and check that none remain before forcing a reload. One test
 * compiles two named groups 25 times. Another checks that each system group has exactly one
 * compiled resource whose stored bytes deserialize, fail once altered, and can be recompiled into
 * a new record, and logs per-group timings.
 */
package com.talbero.control.business;

import com.talbero.control.BaseControlTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.InitializationFailure;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.util.JbpmUtils;
import com.talbero.workflow.util.WorkflowTestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;

public class TestLoadingOfSystemSeededWorkflowAndRuleResourcesSaTestSuite extends BaseControlTestCase {

    public TestLoadingOfSystemSeededWorkflowAndRuleResourcesSaTestSuite(String inS) {
        super(inS);
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Passes false as the second load flag, so it only checks that loading runs without an
     * InitializationFailure.
     */
    public void testWorkflowLifeCycleService() {
        callWorkflowLifeCycleService();
    }

    /**
     * Purging first means the load starts from a store verified to hold no CompiledResource,
     * Resource or ResourceGroup rows.
     */
    public void testWorkflowLifeCycleServiceWithInitialPurgeOfAll() {
        deleteAllSystemProvidedWorkflowsAndRules();
        callWorkflowLifeCycleService(true);
    }

    public void testRepeatedCompilationOfResourceGroups() {
        // Each round fetches every group again in a new session, so compilation is repeated on
        // newly loaded entities rather than on one instance.
        for (int i = 0; i < 25; i++) {
            startHibernateAtYard1111();
            String resourceGroupName = "UNLADEN_DISPATCH_VALIDATION";
            ResourceGroup unladenDispatchValidatorResourceGroup = getNamedResourceGroup(resourceGroupName);
            CompiledResource compiledResource =
                    unladenDispatchValidatorResourceGroup.compileResources(getTestUserContext().getUserId());
            // The message carries the round number, e.g. "#3", to show which iteration failed.
            assertNotNull("Compiled attempt #" + i + " to compile resource group " + resourceGroupName, compiledResource);
            assertNotNull("Knowledgebase in compiledResource is null for resource group " + resourceGroupName, compiledResource.getKnowledgeBase());
            endHibernate();

            startHibernateAtYard1111();
            resourceGroupName = "LADEN_DISPATCH_VALIDATION";
            ResourceGroup ladenDispatchValidatorResourceGroup = getNamedResourceGroup(resourceGroupName);
            compiledResource =
                    ladenDispatchValidatorResourceGroup.compileResources(getTestUserContext().getUserId());
            assertNotNull("Compiled attempt #" + i + " to compile resource group " + resourceGroupName, compiledResource);
            assertNotNull("Knowledgebase in compiledResource is null for resource group " + resourceGroupName, compiledResource.getKnowledgeBase());
            endHibernate();
        }
    }

    /**
     * Depends on the purge and forced reload so that each system group has exactly one compiled
     * resource; leftovers from earlier runs would break the single-instance assertion.
     */
    public void testSerializationIssueWithUnmarshallingCompiledResourcesBytes() {
        deleteAllSystemProvidedWorkflowsAndRules();
        callWorkflowLifeCycleService(true);
        Map<String, List<Long>> timings = new HashMap<String, List<Long>>();
        // Unlike the other tests, this uses the plain session start plus a transaction, and it
        // keeps that session open for the whole loop until endHibernate after it.
        startHibernate();
        startTransaction();
        for (ResourceGroup group : ResourceGroup.getSystemResourceGroups()) {
            /*
             * For each system resource group, the initial purge and load of the resource groups should result
             * in precisely one associated compiled resource.
             */
            List<CompiledResource> compiledResources = group.getAssociatedCompiledResourceInstances();
            assertEquals(1, compiledResources.size());
            CompiledResource compiledResource = compiledResources.get(0);

            // First, should have no knowledge base:
            assertNull(compiledResource.getKnowledgeBase());

            // Second, should have a serialized knowledge base byte array:
            byte[] kbBytes = compiledResource.getCrCompiledResourceData();
            // The serialized form must exist and be non-empty before the deserialization timings
            // mean anything.
            assertNotNull(kbBytes);
            assertTrue(kbBytes.length > 0);

            // Third, should be able to get the knowledgeBase from the UNMODIFIED byte array:
            final long startCrToKb = System.currentTimeMillis();
            KnowledgeBase kb = JbpmUtils.getKnowledgeBaseFor(kbBytes);
            final long endCrToKb = System.currentTimeMillis();
            assertNotNull(kb);
            // Wall-clock milliseconds, so fast groups can show 0.
            long crToKbTime = endCrToKb - startCrToKb;

            // Fourth, should NOT be able to get the knowledgeBase from an ALTERED byte array:
            for (int i = 0; i < kbBytes.length; i++ ) {
                // Overwrites the array in place, so the next call works on altered bytes and must
                // return null rather than a knowledge base.
                kbBytes[i] = 0;
            }
            final long startCorruptCrToKb = System.currentTimeMillis();
            KnowledgeBase kb2 = JbpmUtils.getKnowledgeBaseFor(kbBytes);
            final long endCorruptCrToKb =  System.currentTimeMillis();
            assertNull(kb2);
            long corruptCrToKbTime = endCorruptCrToKb - startCorruptCrToKb;

            // Fifth, should be able to re-compile the resource group to get a SECOND instance of CompiledResource:
            final long startRecompileResources = System.currentTimeMillis();
            // Recompiling must give a usable knowledge base at once, and its differing primary key
            // shows that it is a new record, not the old one updated.
            CompiledResource newCompiledResource = group.compileResources(getTestUserContext().getUserId());
            final long endRecompileResources = System.currentTimeMillis();
            long recompileResources = endRecompileResources - startRecompileResources;

            // Should be able to get the knowledge base
            assertNotNull(newCompiledResource.getKnowledgeBase());

            // Should have a different primary key
            assertFalse(compiledResource.getPrimaryKey().equals(newCompiledResource.getPrimaryKey()));

            // The order here (deserialize, corrupt deserialize, recompile) must match the indexes
            // 0, 1 and 2 read by the logging loop below.
            List<Long> timesMs = new ArrayList<Long>();
            timesMs.add(crToKbTime);
            timesMs.add(corruptCrToKbTime);
            timesMs.add(recompileResources);
            // Keyed by description, so groups with equal descriptions overwrite each other's
            // timings.
            timings.put(group.getResgrpDescription(), timesMs);
        }
        endHibernate();
        LOGGER.debug("--------------------- TIMINGS FOR RE-COMPILATION PER RESOURCE GROUP -------------------");
        // HashMap iteration, so log lines are not in group order.
        for (Iterator<String> it = timings.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            List<Long> timesMs = timings.get(key);
            LOGGER.debug("Resource Group : " + key + " \t : CR -> KB (ms) : " + timesMs.get(0)
                    + "\t : corrupt CR -> KB (ms) : " + timesMs.get(1) + " : \t recompile (ms) : " + timesMs.get(2));
        }
    }

    /**
     * Returns the first group with that name; when none exists, fail() throws, so callers never
     * get null back.
     */
    private static ResourceGroup getNamedResourceGroup(String inResourceGroupName) {
        DomainQuery domainQuery = QueryUtils.createDomainQuery("ResourceGroup");
        List<ResourceGroup> resourceGroups =
                HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery.addDqPredicate(
                        PredicateFactory.eq(WorkflowField.RESGRP_NAME, inResourceGroupName)
                ));
        ResourceGroup group = null;
        if (resourceGroups.isEmpty()) {
            fail("Could not find ResourceGroup with name: " + inResourceGroupName);
        } else {
            group = resourceGroups.get(0);
            LOGGER.warn("Found ResourceGroup " + group);
        }
        return group;
    }

    /*
     * Deletes all persisted workflow and rule artifacts and verifies that none remain.
     */
    private void deleteAllSystemProvidedWorkflowsAndRules() {
        startHibernateAtYard1111();
        WorkflowTestUtils.deleteAllPersistedWorkflowAndRulesArtifacts();
        endHibernate();

        // Verify that all have been deleted:
        startHibernateAtYard1111();
        // Runs in a new session after the deleting one has ended; all three entity counts must be
        // zero.
        assertTrue(HibernateApi.getInstance().findCountByDomainQuery(QueryUtils.createDomainQuery("CompiledResource")) == 0);
        assertTrue(HibernateApi.getInstance().findCountByDomainQuery(QueryUtils.createDomainQuery("Resource")) == 0);
        assertTrue(HibernateApi.getInstance().findCountByDomainQuery(QueryUtils.createDomainQuery("ResourceGroup")) == 0);
        endHibernate();
    }

    private void callWorkflowLifeCycleService() {
        callWorkflowLifeCycleService(false);
    }

    /**
     * Turns an InitializationFailure into a test failure with its message; the first load flag is
     * always true here.
     */
    private void callWorkflowLifeCycleService(boolean inForeReload) {
        try {
            WorkflowTestUtils.loadSystemProvidedWorkflows(true, inForeReload);
        } catch (InitializationFailure failure) {
            fail(failure.getLocalizedMessage());
        }
    }

    private static final Logger LOGGER = Logger.getLogger(TestLoadingOfSystemSeededWorkflowAndRuleResourcesSaTestSuite.class);
}
