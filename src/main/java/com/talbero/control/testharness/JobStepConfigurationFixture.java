/*
 * Makes sure the system-provided job step configurations are loaded into the test environment,
 * through the single shared INSTANCE that the harness sets up.
 */
package com.talbero.control.testharness;

import com.talbero.argo.testharness.BaseTestFixture;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.control.business.ControlTestUtils;

import org.apache.log4j.Logger;

@SuppressWarnings( "serial" )
public class JobStepConfigurationFixture extends BaseTestFixture {

    public final static JobStepConfigurationFixture INSTANCE = new JobStepConfigurationFixture();
    private static final Logger LOGGER = Logger.getLogger( JobStepConfigurationFixture.class );

    /**
     * The constructor is private, so INSTANCE is the only object of this fixture.
     */
    private JobStepConfigurationFixture(){
        // Noop
    }

    @Override
    protected void setHarnessProtected( TestHarness inHarness ) throws Exception {
        // The load runs only when isOneTimeSetup() reports true, so other setup calls leave the
        // configurations alone.
        if (isOneTimeSetup()) {
            ControlTestUtils.loadSystemProvidedJobStepConfigurations();
        }
    }
}
