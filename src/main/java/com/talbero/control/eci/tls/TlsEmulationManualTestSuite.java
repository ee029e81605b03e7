/*
 * Starts a standard TLS emulation ESB context for the emulated adapter tls1 around a test that
 * only writes a debug log line. As a result, running testOne exercises the emulation set-up and
 * tear-down in the helper.
 */
package com.talbero.control.eci.tls;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.tls.emulation.TlsEmulationTestHelper;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TlsEmulationManualTestSuite extends BaseControlTestCase {
    public TlsEmulationManualTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testOne() {
        LogUtils.forceLogAtDebug(LOGGER, "running testOne");
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _eciEmulationTestHelper.setUp(getClass(), getName(), TLS_1);
        EciEmulationTestHelper.getEciEmulationEsbConfigurationTypeEnum(TLS_1);
        _eciEmulationTestHelper.startStandardTlsEmulationEsbContext();
    }

    @Override
    protected void tearDown() throws Exception {
        // The helper is torn down before the superclass, which is the reverse of the order used in
        // setUp.
        _eciEmulationTestHelper.tearDown();
        super.tearDown();
    }

    private static final Logger LOGGER = Logger.getLogger(TlsEmulationManualTestSuite.class);
    private final TlsEmulationTestHelper _eciEmulationTestHelper = new TlsEmulationTestHelper();
    private static final String TLS_1 = "tls1";
}
