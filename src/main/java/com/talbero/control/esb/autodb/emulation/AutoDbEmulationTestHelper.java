package com.talbero.control.esb.autodb.emulation;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.autodb.emulation.AutoDbHandoffKeyEquivalenceAdapter;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.mule.ITestComponentHandler;
import com.talbero.control.esb.mule.StandardAutoDbEmulationScenarioCallback4;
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
import org.mule.tck.functional.EventCallback;

/**
 * A helper for configuring ESB-based test scenarios for AutoDb inbound handling.
 *
 */
public class AutoDbEmulationTestHelper extends EciEmulationTestHelper {

    /**
     * The AutoDb emulation ECI message router bean: {@value AUTODB_EMULATION_ECI_MESSAGE_ROUTER_BEAN}.
     */
    public static final String AUTODB_EMULATION_ECI_MESSAGE_ROUTER_BEAN = "autodbEmulationEciMessageRouter";

    /**
     * The Order Ready in AutoDb test component: {@value PROCESS_AUTODB_ORDER_READY_TEST_COMPONENT}.
     */
    public static final String PROCESS_AUTODB_ORDER_READY_TEST_COMPONENT = "processOrderReadyTestComponent";

    /**
     * The AutoDb Update Available test component: {@value PROCESS_AUTODB_UPDATE_AVAILABLE_TEST_COMPONENT}.
     */
    public static final String PROCESS_AUTODB_UPDATE_AVAILABLE_TEST_COMPONENT = "processAutoDbUpdateAvailableAutoDbFlowTestComponent";

    /**
     * Start the emulation ESB context for the standard AutoDb environment.
     *
     * @return - the ESB configuration type of the started context
     *
     * @throws BizViolation - in case of failures while starting the context
     */
    public EsbConfigurationTypeEnum startStandardAutoDbEmulationEsbContext() throws BizViolation {
        EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getStandardAutoDbEmulationEsbConfigurationTypeEnum();

        startAutoDbEmulationEsbContext(testEsbConfigurationTypeEnum);

        return testEsbConfigurationTypeEnum;
    }

    /**
     * Start AutoDb emulation ESB context for the specified ESB configuration type with the emulation ESB configuration files.
     *
     * @param inTestEsbConfigurationTypeEnum - whose emulation ESB-based configuration to start
     *
     * @throws BizViolation
     */
    public void startAutoDbEmulationEsbContext(@NotNull EsbConfigurationTypeEnum inTestEsbConfigurationTypeEnum)
            throws BizViolation {
        // Capacity 10 covers the five base files plus the one polling file. The base files always
        // come first, and the polling file, when present, is appended after them.
        final Collection<String> emulationEsbConfigFileCollection = new ArrayList<String>(10);
        emulationEsbConfigFileCollection.addAll(Arrays.asList(ESBCONFIGFILES_AUTODBEMULATION_BASE));
        // With DISABLE_POLLING set, only the polling-job file is left out. The base JDBC, common
        // and flow files are still loaded.
        if (isAllTestingOptionsSet(TestingOptions.DISABLE_POLLING)) {
            LogUtils.forceLogAtInfo(LOGGER, "AUTODB emulation polling disabled by testing option");
        } else {
            emulationEsbConfigFileCollection.addAll(Arrays.asList(ESBCONFIGFILES_AUTODBEMULATION_POLLING));
        }

        loadAndStartEciEmulationEsbContextIfNeeded(inTestEsbConfigurationTypeEnum, emulationEsbConfigFileCollection.toArray(new String[emulationEsbConfigFileCollection.size()]));
    }

    /**
     * Return the ESB configuration type for AutoDb emulation.
     *
     * @return - the ESB configuration type for AutoDb emulation
     */
    @NotNull
    public EsbConfigurationTypeEnum getStandardAutoDbEmulationEsbConfigurationTypeEnum() {
        // The adapter id is looked up again on every call, so each caller gets the type for the
        // single "autodb"/"teams" adapter.
        return getEciEmulationEsbConfigurationTypeEnum(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
    }

    @Override
    @NotNull
    public EsbConfigurationTypeEnum startEmulationScenario() throws BizViolation {
        // The type, default scenario and key equivalence adapter go on the context before
        // super.startEmulationScenario(), so the base start sees them. The ESB context is started
        // after that, and handlers are registered last because they look up beans and test
        // components by this type.
        final EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getStandardAutoDbEmulationEsbConfigurationTypeEnum();

        EciEmulationContext eciEmulationContext = getEciEmulationContext();
        eciEmulationContext.setEsbConfigurationTypeEnum(testEsbConfigurationTypeEnum);
        // A scenario a test has already put on the context is kept. The standard one is only a
        // fallback.
        eciEmulationContext.setDefaultEciEmulationScenarioIfNotDefinedYet(createStandardEmulationScenario());
        eciEmulationContext.setHandoffKeyEquivalenceAdapter(new AutoDbHandoffKeyEquivalenceAdapter());

        super.startEmulationScenario();

        startAutoDbEmulationEsbContext(testEsbConfigurationTypeEnum);

        // The router bean and the order-ready test component are fetched by this type, so this
        // must run after startAutoDbEmulationEsbContext.
        registerHandlers(getDefaultComponentHandlers(testEsbConfigurationTypeEnum));

        return testEsbConfigurationTypeEnum;
    }


    @NotNull
    public MuleTestComponent getAutoDbUpdateAvailableTestComponent() {
        // Resolves the standard type again, so this only finds the component once that context has
        // been started.
        return EsbTestUtils.getTestComponent(getStandardAutoDbEmulationEsbConfigurationTypeEnum(), PROCESS_AUTODB_UPDATE_AVAILABLE_TEST_COMPONENT);
    }

    /**
     * Return the default handlers for Order Ready.
     *
     * @param inEsbConfigurationTypeEnum - the configuration type enum
     * @return - handlers for Order Ready
     */
    @NotNull
    private ITestComponentHandler[] getDefaultComponentHandlers(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum) {
        // Create the response handlers...
        IEciMapProcessor autodbEmulationEciMessageRouter = ControlEsbUtil.getEsbBean(IEciMapProcessor.class, inEsbConfigurationTypeEnum, AUTODB_EMULATION_ECI_MESSAGE_ROUTER_BEAN);
        final EventCallback messageHandler = new StandardAutoDbEmulationScenarioCallback4(getEciEmulationContext(), autodbEmulationEciMessageRouter);
        final MuleTestComponent orderReadyTestComponent = EsbTestUtils.getTestComponent(inEsbConfigurationTypeEnum, PROCESS_AUTODB_ORDER_READY_TEST_COMPONENT);

        // Only the order-ready component gets a handler here. The update-available component is
        // left without one.
        return new ITestComponentHandler[]{
                createTestComponentHandler(messageHandler, orderReadyTestComponent)
        };
    }

    //--------------------------------------------------------------------------
    // PRIVATE CONSTANTS
    //--------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(AutoDbEmulationTestHelper.class);

    private static final String[] ESBCONFIGFILES_AUTODBEMULATION_BASE = {
            "/esb/autodb/eci-autodb-jdbc.xml",
            "/testdata/esb/autodb/eci-autodb-emulation-common.xml",
            "/testdata/esb/autodb/eci-autodb-emulation-common-oracle.xml",
            "/testdata/esb/autodb/eci-autodb-emulation-common-sqlserver.xml",
            "/testdata/esb/autodb/eci-autodb-emulation-flows.xml"
    };
    /**
     * Loaded only when TestingOptions.DISABLE_POLLING is not set.
     */
    private static final String[] ESBCONFIGFILES_AUTODBEMULATION_POLLING = {
            "/testdata/esb/autodb/eci-autodb-emulation-polling-job.xml",
    };

}
