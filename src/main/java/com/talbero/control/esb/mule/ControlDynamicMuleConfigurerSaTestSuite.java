/*
 * Tests ControlDynamicMuleConfigurer by asking it for XML snippets through getXml and checking
 * what comes back. Most tests use the default constructor and only require a non-null snippet. The
 * two TLS tests instead build an EciConfiguration from inline properties text, render the TLS
 * endpoint template and check a connector attribute with XPath. The file-injection test pins the
 * exact injected text, including its line endings.
 */
package com.talbero.control.esb.mule;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.util.XPathEvaluator;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.configuration.ESBConfigSnippetGenerator;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

public class ControlDynamicMuleConfigurerSaTestSuite extends BaseTestCase {
    public ControlDynamicMuleConfigurerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testTlsDirectSnippetGeneration() throws IOException, XpathException, SAXException, AssertionCollectorException {
        assertEciMuleConfigurationXml(ECI_TLS_DIRECT_PROPERTIES,
                                      ImmutableMap.of("/core:mule/jms:activemq-connector/@brokerURL", TLS_EIS_URL)
        );
    }

    /**
     * Same properties without directConnection, so the connector is expected to use the ESB's VM
     * broker URL from ESBServerHelper instead of the adapter's broker URL.
     */
    public void testTlsStoreAndForwardSnippetGeneration() throws IOException, XpathException, SAXException, AssertionCollectorException {
        assertEciMuleConfigurationXml(ECI_TLS_STOREANDFORWARD_PROPERTIES,
                                      ImmutableMap.of("/core:mule/jms:activemq-connector/@brokerURL", ESBServerHelper.getESBVmBrokerURL())
        );
    }

    public void testYardcraneEndpointGeneration() {
        final ESBConfigSnippetGenerator controlDynamicMuleConfigurer = new ControlDynamicMuleConfigurer();
        // No ECI configuration is supplied here; the test only requires the yardcrane endpoint
        // stylesheet to render to something non-null.
        final String xml = controlDynamicMuleConfigurer.getXml("renderEciAdapterTemplate:/esb/yardcrane/eci-yardcrane-endpoints.xsl");
        assertNotNull(xml);
    }

    public void testDbecsrefSnippetGeneration() {
        final ESBConfigSnippetGenerator controlDynamicMuleConfigurer = new ControlDynamicMuleConfigurer();
        final String xml = controlDynamicMuleConfigurer.getXml("renderEciAdapterTemplate:/esb/dbecsref/eci-dbecsref-endpoints.xsl");
        assertNotNull(xml);
    }

    public void testFileInjection() {
        final ESBConfigSnippetGenerator controlDynamicMuleConfigurer = new ControlDynamicMuleConfigurer();
        final String injectedString = controlDynamicMuleConfigurer.getXml("injectFile:/esb/dbecsref/injection-test.txt");
        LogUtils.forceLogAtDebug(LOGGER, String.format("injectedString(%s)", injectedString));
        // The expected value requires both injected lines to end in CR LF, so saving the resource
        // with other line endings makes this test fail.
        assertEquals("this is\r\ninjected\r\n", injectedString);
    }

    public void testTlsEmulationSnippetGeneration() {
        final ESBConfigSnippetGenerator controlDynamicMuleConfigurer = new ControlDynamicMuleConfigurer();
        // Both emulation templates are read from the /testdata tree rather than /esb.
        final String xml = controlDynamicMuleConfigurer.getXml("renderEciAdapterTemplate:/testdata/esb/tls/eci-tls-emulation-endpoints.xsl");
        assertNotNull(xml);
    }

    public void testYcEmulationEndpointsGeneration() {
        final ESBConfigSnippetGenerator controlDynamicMuleConfigurer = new ControlDynamicMuleConfigurer();
        final String xml = controlDynamicMuleConfigurer.getXml("renderEciAdapterTemplate:/testdata/esb/yardcrane/eci-yc-emulation-endpoints.xsl");
        assertNotNull(xml);
    }
    public void testAutoDbSnippetGeneration() {
        final ESBConfigSnippetGenerator controlDynamicMuleConfigurer = new ControlDynamicMuleConfigurer();
        // Unlike the other keys, this one names a snippet directly instead of a directive with a
        // resource path; the output is force-logged at info so it shows in test logs.
        final String xml = controlDynamicMuleConfigurer.getXml("outboundAutoDbJdbcConnector");
        LogUtils.forceLogAtInfo(LOGGER, String.format("xml(\n%s\n)", xml));
        assertNotNull(xml);
    }

    // renders the TLS endpoint template for the given ECI properties and checks the xpath results
    private static void assertEciMuleConfigurationXml(@NotNull String inEciConfigurationProperties,
                                                      @NotNull Map<String, String> inXpathMatchingTests) throws IOException, SAXException, XpathException, AssertionCollectorException {
        // The properties text is turned into bytes with the platform default charset and parsed as
        // the ECI configuration for the node type that EciConfiguration calculates.
        final EciConfiguration eciConfiguration =
            new EciConfiguration(EciConfiguration.getCalculatedEciNodeType(),
                                    new ByteArrayInputStream(inEciConfigurationProperties.getBytes()));
        final ESBConfigSnippetGenerator controlDynamicMuleConfigurer = new ControlDynamicMuleConfigurer(eciConfiguration);
        // The template path is fixed, so every caller checks the TLS endpoint snippet.
        final String xml = controlDynamicMuleConfigurer.getXml("renderEciAdapterTemplate:/esb/tls/eci-tls-endpoints.xsl");
        assertNotNull(xml);
        // Each map key is an XPath whose prefixes resolve through ECICONFIGXML_NAMESPACE_MAP, and
        // each value is the result expected for it; XPathEvaluator asserts them all.
        new XPathEvaluator(xml, ECICONFIGXML_NAMESPACE_MAP).assertXPathEvaluationResults(inXpathMatchingTests);
    }

    private static final Logger LOGGER = Logger.getLogger(ControlDynamicMuleConfigurerSaTestSuite.class);

    private static final String TLS_EIS_URL = "tcp://1.2.3.4:5678";

    /**
     * Two adapters, base and tls1, are both enabled; tls1 carries the broker URL that the direct
     * test expects back.
     */
    private static final String ECI_TLS_BASE_PROPERTIES =
        "com.talbero.eci.adapters=base,tls1\n" +
        "com.talbero.eci.instances.base.type=base\n" +
        "com.talbero.eci.instances.base.enabled=true\n" +
        "com.talbero.eci.instances.tls1.type=tls\n" +
        "com.talbero.eci.instances.tls1.enabled=true\n" +
        "com.talbero.eci.instances.tls1.brokerUrl=" + TLS_EIS_URL + "\n";

    private static final String ECI_TLS_DIRECT_PROPERTIES =
        ECI_TLS_BASE_PROPERTIES + "com.talbero.eci.instances.tls1.directConnection=true\n";

    /**
     * Store-and-forward is the base set with no directConnection key at all, so that test covers
     * the key being absent rather than false.
     */
    private static final String ECI_TLS_STOREANDFORWARD_PROPERTIES =
        ECI_TLS_BASE_PROPERTIES;

    /**
     * Prefixes used by the test XPaths; a path such as /core:mule/jms:activemq-connector needs
     * both the core and jms entries.
     */
    private static final ImmutableMap<String, String> ECICONFIGXML_NAMESPACE_MAP =
        ImmutableMap.<String,String>builder()
                .put("core", "http://www.mulesoft.org/schema/mule/core")
                .put("vm", "http://www.mulesoft.org/schema/mule/core")
                .put("mulexml", "http://www.mulesoft.org/schema/mule/xml")
                .put("jms", "http://www.mulesoft.org/schema/mule/jms")
                .put("spring", "http://www.springframework.org/schema/beans")
                .put("quartz", "http://www.mulesoft.org/schema/mule/quartz")
                .put("xsi", "http://www.w3.org/2001/XMLSchema-instance")
                .build();

}
