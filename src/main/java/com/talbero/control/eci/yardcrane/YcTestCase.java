/*
 * Base class for yard-crane ECI tests. setUp resolves the adapter id configured for type
 * "yardcrane", builds DB/ECS test methods and a user context for that id, and starts the emulation
 * helper with DB reset and automatic enabling of automation features enabled. When the adapter
 * types are not configured, setUp returns early and the initialized flag stays false;
 * isTestSkippedBecauseYardCraneNotEnabled then logs the test name and returns true. tearDown tears
 * the emulation helper down before calling the superclass.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.yardcrane.emulation.YcEmulationTestHelper;
import com.talbero.control.eci.yardcrane.util.YcDbEcsTestMethods;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class YcTestCase extends BaseAutoJobExecutionTestCase {


    public YcTestCase(@NotNull String inTestName) {
        super(inTestName);
    }
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        String[] eciAdapterTypes = getCandidateEciAdapterTypes();
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(eciAdapterTypes)) {
            // This early return leaves _dbEcsTestMethods and _userContext null and
            // _isEciInitialized false.
            return;
        }
        String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(eciAdapterTypes);

        _dbEcsTestMethods = new YcDbEcsTestMethods(eciAdapterId);
        _userContext = _ycEmulationTestHelper.getEciUserContext(eciAdapterId);
        // The options must be set before the helper's setUp call below.
        _ycEmulationTestHelper.setTestingOptions(
                TestingOptions.ENABLE_DBRESET,
                TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
        _ycEmulationTestHelper.setUp(this.getClass(), getName(), eciAdapterId);
        // The CONTROL ESB context is awaited before code extensions are loaded.
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
        ControlTestUtils.loadSystemProvidedCodeExtensions();
        // The flag is set last, so an exception in any step above leaves it false.
        _isEciInitialized = true;
    }


    @Override
    protected void tearDown() throws Exception {
        // This runs even when setUp returned early without configuring the helper.
        _ycEmulationTestHelper.tearDown();
        super.tearDown();
    }

    @NotNull
    @Override
    protected String[] getCandidateEciAdapterTypes() {
        return new String[] { "yardcrane" };
    }

    protected boolean isTestSkippedBecauseYardCraneNotEnabled(
            @NotNull final Logger inLogger) {
        if (isEciInitialized()) {
            return false;
        }
        // The message includes the test name, so a skipped test shows up in the log.
        LogUtils.forceLogAtInfo(
                inLogger,
                String.format(
                        "test(%s) requiring YC ECI will not run; environment not configured for YC",
                        getName()));
        return true;
    }

    public YcDbEcsTestMethods getDbEcsTestMethods() {
        return _dbEcsTestMethods;
    }

    @Override
    protected boolean isEciInitialized() {
        return _isEciInitialized;
    }
    public EciEmulationTestHelper getYcEmulationTestHelper(){
        return _ycEmulationTestHelper;
    }
    public UserContext getUserContext(){
        return _userContext;
    }

    /**
     * One helper exists per test instance, created with the instance rather than in setUp, so
     * tearDown can always reach it.
     */
    private final EciEmulationTestHelper _ycEmulationTestHelper = new YcEmulationTestHelper();
    private boolean                      _isEciInitialized;
    private UserContext _userContext;
    private YcDbEcsTestMethods _dbEcsTestMethods;


}
