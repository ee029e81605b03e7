/*
 * Test base class that sets up a mock ECI configuration for a fixed system user scope in setUp and
 * removes it in tearDown. In setUp, incoming ECI messages go to an anonymous processor that
 * forwards each map to the router from setEciMessageRouter, or logs a warning and returns null
 * when no router is set. setUpTestDataForMockAdapter replaces the client properties with a single
 * adapter for the default scope and records the previous service-enabled flag.
 * overrideEciServiceToDefaultValue restores that flag, and tearDown always calls it. The adapter
 * setters only affect the configuration if called before setUp, which reads both values when it
 * registers the mock.
 */
package com.talbero.control;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.impl.EciClientPropertyReaderImpl;
import com.talbero.control.eci.client.util.EciClientProperties;
import com.talbero.control.esb.multifacility.EciMultiFacilityMessageGeneratorTestBase;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for writing test cases that need mock ECI configuration setup.
 */
public class BaseMockEciControlTestCase extends BaseControlTestCase {

    public BaseMockEciControlTestCase(@NotNull String inTestName, @NotNull String inMockEciAdapterType, @NotNull String inMockEciAdapterId) {
        super(inTestName);
        _mockEciAdapterType = inMockEciAdapterType;
        _mockEciAdapterId = inMockEciAdapterId;
    }

    protected BaseMockEciControlTestCase(@NotNull String inTestName) {
        // Defaults the mock adapter to type "autodb" with id "autodb1".
        this(inTestName, "autodb", "autodb1");
    }

    /**
     * If set, this router will be driven by the AutoDB mock ECI service to process the messages.
     *
     * @param inEciMessageRouter router that knows how to process (i.e. handle) the ECI messages.
     */
    protected void setEciMessageRouter(@Nullable IEciMapProcessor<?> inEciMessageRouter) {
        // The router can be set or replaced after setUp, because the processor reads this field on
        // every message rather than capturing it once.
        _eciMessageRouter = inEciMessageRouter;
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Enable the AutoDB mock eci configuration.
        ControlTestUtils.enableMockEciConfiguration(ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111", "YRD1111"),
                                                    _mockEciAdapterType, _mockEciAdapterId, new IEciMapProcessor<Object>() {
                    @Override
                    @Nullable
                    public Object processMap(@NotNull Map<String, Object> inReadOnlyMap) {
                        // With no router, the message is only logged and the mock service receives
                        // null as the result.
                        if (_eciMessageRouter != null) {
                            return _eciMessageRouter.processMap(inReadOnlyMap);
                        } else {
                            LOGGER.warn(String.format("mock(%s) adapter(%s) ignored ECI message(%s)", _mockEciAdapterType, _mockEciAdapterId, inReadOnlyMap));
                        }
                        return null;
                    }
                });

        // Load the code extensions for testing.
        OptimizationTestUtils.loadSystemProvidedCodeExtensions();
        // Extensions and problem solutions load only after the mock ECI configuration is enabled.
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    }


    /**
     * Overrides the Eci Client Properties to have only one adapter, OPR1/CPX11/FCY111/YRD1111.
     */
    protected void setUpTestDataForMockAdapter() {
        Map<String, Map<String, Map<String, String>>> adapters = new HashMap<String, Map<String, Map<String, String>>>();

        Map<String, Map<String, String>> adapterEciProperties = new HashMap<String, Map<String, String>>();
        Map<String, String> adapterIds = new HashMap<String, String>();
        Map<String, String> adapterTypes = new HashMap<String, String>();
        // Builds adapter properties for the default scope from the current type and id, using the
        // two named field transformers.
        adapterEciProperties.put(EciClientProperties.ECI_ADAPTER_PROPERTIES.getProperty(), EciMultiFacilityMessageGeneratorTestBase.getAdapterProperties(_defaultScope, getMockEciAdapterType(), getMockEciAdapterId(), "DefaultYcToN4FieldTransformer", "DefaultN4ToYcFieldTransformer"));

        // The outer map is keyed by adapter id, and each value maps a property name to that
        // adapter's settings.
        adapters.put(getMockEciAdapterId(), adapterEciProperties);

        // Both scope maps point the single default scope at this one adapter.
        adapterIds.put(_defaultScope, getMockEciAdapterId());
        adapterTypes.put(_defaultScope, getMockEciAdapterType());

        // Saves the current enabled flag before the override below forces it to true, so
        // overrideEciServiceToDefaultValue can put it back.
        _eciService = _eciClientPropertyReader.isEciServiceEnabled();

        ((EciClientPropertyReaderImpl) _eciClientPropertyReader).overrideEciClientProperties(adapters, adapterIds, adapterTypes, true);
    }

    /**
     * Override the ECI service flag to default value.
     */
    protected void overrideEciServiceToDefaultValue() {
        ((EciClientPropertyReaderImpl) _eciClientPropertyReader).overrideEciClientProperties(null, null, null, _eciService);
    }

    @Override
    protected void tearDown() throws Exception {
        // The finally block runs the ECI cleanup even if the superclass teardown throws, so the
        // mock configuration never carries into the next test.
        try {
            super.tearDown();
        } finally {
            // Clean up ECI configuration for the AutoDB mock service.
            ControlTestUtils.disableMockEciConfiguration();
            // Passing nulls with the saved flag restores only the service-enabled state recorded
            // by setUpTestDataForMockAdapter.
            overrideEciServiceToDefaultValue();
        }
    }

    /**
     * @return current mock ECI type.
     */
    @NotNull
    protected String getMockEciAdapterType() {
        return _mockEciAdapterType;
    }

    /**
     * @return current mock ECI ID.
     */
    @NotNull
    protected String getMockEciAdapterId() {
        return _mockEciAdapterId;
    }

    /**
     * @param inMockEciAdapterType ECI type for mock.
     */
    protected void setMockEciAdapterType(@NotNull String inMockEciAdapterType) {
        _mockEciAdapterType = inMockEciAdapterType;
    }

    /**
     * @param inMockEciAdapterId ECI id.
     */
    protected void setMockEciAdapterId(@NotNull String inMockEciAdapterId) {
        _mockEciAdapterId = inMockEciAdapterId;
    }

    @NotNull
    private String _mockEciAdapterType;
    @NotNull
    private String _mockEciAdapterId;
    @Nullable
    private IEciMapProcessor<?> _eciMessageRouter;
    @NotNull
    private final String _defaultScope = "OPR1/CPX11/FCY111/YRD1111";

    /**
     * Service-enabled flag as it was before setUpTestDataForMockAdapter forced it on.
     */
    private boolean _eciService;
    @NotNull
    private final IEciClientPropertyReader _eciClientPropertyReader = (IEciClientPropertyReader)
            PortalApplicationContext.getBean("eciClientPropertyReader");
    private final static Logger LOGGER = Logger.getLogger(BaseMockEciControlTestCase.class);

}
