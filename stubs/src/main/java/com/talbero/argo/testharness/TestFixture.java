package com.talbero.argo.testharness;

import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's test fixture contract: only what this module calls. */
public interface TestFixture {

    /**
     * @return the fixtures to set up before this one
     */
    List<TestFixture> getDependencies();

    /**
     * @return the groups of data this fixture can leave behind
     */
    Set<PurgeGroup> getPurgeGroups();

    /**
     * Joins this fixture to the given harness.
     *
     * @param inHarness the harness
     */
    void setHarness(TestHarness inHarness) throws Exception;

    /**
     * Detaches this fixture from its harness.
     */
    void clearHarness() throws Exception;
}
