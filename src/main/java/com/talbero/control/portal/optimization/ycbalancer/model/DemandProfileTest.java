/*
 * Declares JUnit tests for retrieving and adding demand ranges in DemandProfile, run under the
 * BaseN4Test harness.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.argo.testharness.BaseN4Test;

import org.junit.Assert;
import org.junit.Test;

public class DemandProfileTest extends BaseN4Test {
    @Test
    public void testGetAllDemandRanges() {
        Assert.fail("not yet written");
    }

    @Test
    public void testAddDemandRange() {
        Assert.fail("not yet written");
    }
}
