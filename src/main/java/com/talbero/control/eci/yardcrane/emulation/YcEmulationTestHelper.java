/*
 * Starts the yard-crane emulation ESB context from a fixed set of configuration files, adding the
 * polling-job file unless the DISABLE_POLLING testing option is set. startEmulationScenario starts
 * that context, then looks up the emulation context bean under the same configuration type. It
 * installs that bean on the helper and tells it the configuration type before handing over to the
 * inherited scenario start. The configuration type always comes from the adapter id configured for
 * the "yardcrane" type, so each entry point here works against the same ESB configuration.
 */
package com.talbero.control.eci.yardcrane.emulation;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Common emulation test logic for YC Emulation test suites.
 */
public class YcEmulationTestHelper extends EciEmulationTestHelper {

    /**
     * Starts the standard YardCrane emulation ESB context.
     * @return the EsbConfigurationTypeEnum of the started emulation context
     */
    public EsbConfigurationTypeEnum startStandardYardCraneEmulationEsbContext() throws BizViolation {
        EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getStandardYardCraneEmulationEsbConfigurationTypeEnum();
        startYardCraneEmulationEsbContext(testEsbConfigurationTypeEnum);
        return testEsbConfigurationTypeEnum;
    }

    public void startYardCraneEmulationEsbContext(@NotNull final EsbConfigurationTypeEnum inTestEsbConfigurationTypeEnum)
            throws BizViolation {
        // Starts with the four base files, which are always loaded, and holds at most five paths
        // after the optional polling file.
        final Collection<String> emulationEsbConfigFileCollection = new ArrayList<>(8);
        emulationEsbConfigFileCollection.addAll(Arrays.asList(ESBCONFIGFILES_YC_EMULATION_BASE));

        //Add polling job one if polling not disabled.
        if (isAllTestingOptionsSet(TestingOptions.DISABLE_POLLING)) {
            // With polling disabled, only the base files are loaded, and the skip is logged at
            // info level even when info logging is otherwise off.
            LogUtils.forceLogAtInfo(LOGGER, "YardCrane emulation polling disabled by testing option");
        } else {
            emulationEsbConfigFileCollection.addAll(Arrays.asList(ESBCONFIGFILES_YC_EMULATION_POLLING));
        }

        // The collection is converted to an array because the ESB loader takes the file list as
        // String[].
        final String[] emulationEsbConfigFiles =
                emulationEsbConfigFileCollection.toArray(new String[emulationEsbConfigFileCollection.size()]);
        // The configuration type decides which ESB context is loaded and started; the "IfNeeded"
        // behaviour comes from the inherited helper.
        loadAndStartEciEmulationEsbContextIfNeeded(inTestEsbConfigurationTypeEnum, emulationEsbConfigFiles);
    }
    /**
     * Returns the standard test EsbConfigurationTypeEnum for the YardCrane emulation.
     *
     * @return the test EsbConfigurationTypeEnum for the YardCrane emulation
     */
    public EsbConfigurationTypeEnum getStandardYardCraneEmulationEsbConfigurationTypeEnum() {
        // Resolves the adapter id configured for "yardcrane" and maps it to its emulation
        // configuration type.
        return getEciEmulationEsbConfigurationTypeEnum(EciConfigurationHelper.getAdapterIdForType("yardcrane"));

    }

    @Override
    @NotNull
    public EsbConfigurationTypeEnum startEmulationScenario() throws BizViolation {
        // The ESB context is started first because the emulation context bean is then looked up
        // under this same configuration type.
        EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getStandardYardCraneEmulationEsbConfigurationTypeEnum();
        startYardCraneEmulationEsbContext(testEsbConfigurationTypeEnum);

        final EciEmulationContext eciEmulationContext = ControlEsbUtil.getEsbBean(
                EciEmulationContext.class, testEsbConfigurationTypeEnum, "yc-eci-emulation-context");
        // The context is installed and given its configuration type before the inherited scenario
        // start runs.
        setEciEmulationContext(eciEmulationContext);
        eciEmulationContext.setEsbConfigurationTypeEnum(testEsbConfigurationTypeEnum);

        super.startEmulationScenario();

        return testEsbConfigurationTypeEnum;
    }


    @NotNull
    public MuleTestComponent getYardCraneUpdateAvailableTestComponent() {
        // Finds the test component by its constant name in the standard yard-crane emulation
        // configuration.
        return EsbTestUtils.getTestComponent(
                getStandardYardCraneEmulationEsbConfigurationTypeEnum(), PROCESS_YC_UPDATE_AVAILABLE_TEST_COMPONENT
        );
    }

    /**
     * Bean and component names published as constants for callers to look up in the emulation ESB
     * context.
     */
    public static final String YC_EMULATION_ECI_MESSAGE_ROUTER_BEAN = "yc-emulation-eci-message-router";
    public static final String PROCESS_YC_UPDATE_AVAILABLE_TEST_COMPONENT = "yc-process-update-available-test-component";

    private static final Logger LOGGER = Logger.getLogger(YcEmulationTestHelper.class);

    /**
     * Loaded on every start, in this order.
     */
    private static final String[] ESBCONFIGFILES_YC_EMULATION_BASE = {
            "/testdata/esb/yardcrane/eci-yc-emulation-endpoints.xml",
            "/testdata/esb/yardcrane/eci-yc-emulation-common.xml",
            "/testdata/esb/yardcrane/eci-yc-emulation-scenario.xml",
            "/testdata/esb/yardcrane/eci-yc-emulation-sql.xml"
    };

    /**
     * Added after the base files only when DISABLE_POLLING is not set.
     */
    private static final String[] ESBCONFIGFILES_YC_EMULATION_POLLING = {
            "/testdata/esb/yardcrane/eci-yc-emulation-polling-job.xml"
    };
}
