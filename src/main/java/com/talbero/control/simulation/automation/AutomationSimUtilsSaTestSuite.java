/*
 * Checks that AutomationSimUtils.getResourcesInPath finds at least one drl file under the process
 * test-data folder on the classpath.
 */
package com.talbero.control.simulation.automation;

import com.talbero.framework.test.BaseTestCase;

import java.util.List;

public class AutomationSimUtilsSaTestSuite extends BaseTestCase {

    /**
     * @param inSuite  String of the name of the test.
     */
    public AutomationSimUtilsSaTestSuite( final String inSuite ) {
        super( inSuite );
    }

    public void testGetResources() {
        List<String> theResources = AutomationSimUtils.getResourcesInPath( "testdata/simulation/automation/process/", "drl" );
        assertNotNull( theResources );
        // A lookup failure returns an empty list rather than throwing, so it shows up here as a
        // failed size check.
        assertTrue( theResources.size() > 0 );
    }

}
