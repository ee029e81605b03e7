package com.talbero.control.eci;

import com.talbero.argo.testharness.BaseTestFixture;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.control.business.ControlTestUtils;

import org.apache.log4j.Logger;

/**
 * These are fixtures that set up and tear down mock ECI configurations.  Each ECI adapter type (e.g., yard crane, TLS)
 * has a corresponding MockEciFixture that when injected into the test, this will create a default ECI configuration and
 * make it the session's running configuration.  The test code can initialise the mock component using the methods on
 * {@link ControlTestUtils}
 */
public class MockEciFixture extends BaseTestFixture {

    /**
     * One shared instance per adapter type; the adapter id is the type plus ".1", e.g. "tls.1".
     */
    public static final MockEciFixture YARDCRANE_FIXTURE = new MockEciFixture("yardcrane");
    public static final MockEciFixture TLS_FIXTURE = new MockEciFixture("tls");
    public static final MockEciFixture DTLS_FIXTURE = new MockEciFixture("dtls");
    public static final MockEciFixture AUTODB_FIXTURE = new MockEciFixture("autodb");
    public static final MockEciFixture AUTODB_TEAMS_FIXTURE = new MockEciFixture("teams");

    /**
     * Same AutoDB type as AUTODB_FIXTURE, but with the closest-available CLTP drive time flag on.
     */
    public static final MockEciFixture AUTODB_ALT_CLTP_FIXTURE = new MockEciFixture("autodb", true);

    private static final Logger LOGGER = Logger.getLogger(MockEciFixture.class);

    private final String _adapterType;

    /**
     * Left false by the one-argument constructor, so only AUTODB_ALT_CLTP_FIXTURE turns it on.
     */
    private boolean _useClosestAvailableCltpDriveTime;

    private MockEciFixture(String inAdapterType) {
        _adapterType = inAdapterType;
    }

    private MockEciFixture(String inAdapterType, boolean inUseClosestAvailableCltpDriveTime) {
        _adapterType = inAdapterType;
        _useClosestAvailableCltpDriveTime = inUseClosestAvailableCltpDriveTime;
    }

    @Override
    protected void setHarnessProtected(TestHarness inHarness) throws Exception {
        // Installs the mock configuration as the session's running one; clearHarnessProtected
        // removes it again.
        ControlTestUtils.enableMockEciConfiguration(harness().getUserForYard(), _adapterType, _adapterType.concat(".1"), null, _useClosestAvailableCltpDriveTime);
    }

    @Override
    protected void clearHarnessProtected() throws Exception {
        ControlTestUtils.disableMockEciConfiguration();
    }
}
