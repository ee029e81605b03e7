/*
 * Base test case that, around every test, switches on a mock ECI configuration for a fixed system
 * user context (operator, complex, facility and yard ids) and switches it off afterwards.
 * Subclasses also get a format template and named boolean flags to pass as dispatch arguments.
 */
package com.talbero.control.business.dtls;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;

import org.jetbrains.annotations.NotNull;

public class BaseDtlsUnorderedMoveTestCase extends BaseControlTestCase {
    private static final String UNSOLICITED_S_S = "unsolicited:%s-%s";
    protected static final String SPREADER_S_S = "%s.%s";

    protected static final boolean DISPATCH_ASC = true;
    protected static final boolean DO_NOT_DISPATCH_ASC = false;
    protected static final boolean DISPATCH_SHUTTLE = true;
    protected static final boolean DO_NOT_DISPATCH_SHUTTLE = false;

    public BaseDtlsUnorderedMoveTestCase(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // super.setUp() runs first, so the base fixture exists before the mock configuration is
        // enabled for the given user context.
        ControlTestUtils.enableMockEciConfiguration(ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111",
            "YRD1111"), "dtls", "dtls1", null);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // The mock configuration is disabled only after the base tear-down, so it stays active
        // while that tear-down runs.
        ControlTestUtils.disableMockEciConfiguration();
    }
}
