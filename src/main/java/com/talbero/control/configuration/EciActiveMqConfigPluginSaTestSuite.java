/*
 * Checks the network-connector XML that EciActiveMqConfigPlugin builds from an ECI configuration
 * supplied as properties text. Each test hands a property string to one shared helper. The helper
 * builds an EciConfiguration from it, asks the plugin for its fragment and logs it. It then either
 * requires an empty result or checks XPath expressions against the fragment. The two cases differ
 * only in the tls1 adapter's directConnection flag.
 */
package com.talbero.control.configuration;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.integration.jms.IActiveMqConfigPlugin;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.util.XPathEvaluator;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unit test suite for EciActiveMqConfigPlugin (store-and-forward).
 *
 */
public class EciActiveMqConfigPluginSaTestSuite extends BaseTestCase
{
    public EciActiveMqConfigPluginSaTestSuite(@NotNull String inTestName)
    {
        super(inTestName);
    }

    //----------------------------------------------------------------------------------------------------------------

    //--
    //-- store-and-forward
    //--

    //
    // TLS store-and-forward
    //

    public void testTlsStoreAndForward() throws Exception
    {
        // tls1 has no directConnection property, so it is expected to get a connector named
        // "n4-to-" plus its id. The URI pattern requires the literal "static:(" followed by the
        // dot-escaped broker URL and anything after it.
        assertEciActiveMqConfigPluginNetworkConnectors(
            ECI_TLS_STOREANDFORWARD_PROPERTIES,
            ImmutableMap.of(
                "/networkConnector/@name", "n4-to-tls1",
                "/networkConnector/@uri", "static:\\(" + TLS_EIS_URL_AS_REGEX + ".*"
            )
        );
    }

    //
    // TLS direct
    //

    public void testTlsDirect() throws Exception
    {
        // A null map means no connector is expected. With directConnection=true the only tls
        // adapter is skipped, so the fragment should be an empty string.
        assertEciActiveMqConfigPluginNetworkConnectors(
            ECI_TLS_DIRECT_PROPERTIES,
            null);
    }

    //----------------------------------------------------------------------------------------------------------------

    //--
    //-- Support
    //--

    private static void assertEciActiveMqConfigPluginNetworkConnectors(
        @NotNull String inEciConfigurationProperties,
        @Nullable Map<String, String> inXPathMatchingTests) throws Exception
    {
        // The properties text is turned into bytes with the platform default charset, which is
        // enough for these ASCII-only strings.
        EciConfiguration eciConfiguration = new EciConfiguration(
            EciConfiguration.getCalculatedEciNodeType(),
            new ByteArrayInputStream(inEciConfigurationProperties.getBytes()));

        IActiveMqConfigPlugin eciActiveMqConfigPlugin = new EciActiveMqConfigPlugin(eciConfiguration);

        String networkConnectorsXmlFragment = eciActiveMqConfigPlugin.getNetworkConnectorsXmlFragment();

        LogUtils.forceLogAtInfo(LOGGER, String.format("networkConnectorsXmlFragment(%s)", networkConnectorsXmlFragment));

        // An empty fragment is the only accepted result when no XPath checks are given; any
        // non-empty output fails the test and shows the fragment.
        if (inXPathMatchingTests == null)
        {
            if (!networkConnectorsXmlFragment.isEmpty())
            {
                fail(String.format("unexpected non-empty result(%s)", networkConnectorsXmlFragment));
            }
        }
        else
        {
            new XPathEvaluator(networkConnectorsXmlFragment, null).assertXPathEvaluationResults(
                inXPathMatchingTests);
        }
    }

    //----------------------------------------------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(EciActiveMqConfigPluginSaTestSuite.class);

    private static final String TLS_EIS_URL = "tcp://1.2.3.4:5678";

    private static final String ECI_TLS_BASE_PROPERTIES =
        "com.talbero.eci.adapters=base,tls1\n" +
        "com.talbero.eci.instances.base.type=base\n" +
        "com.talbero.eci.instances.base.enabled=true\n" +
        "com.talbero.eci.instances.tls1.type=tls\n" +
        "com.talbero.eci.instances.tls1.enabled=true\n" +
        "com.talbero.eci.instances.tls1.brokerUrl=" + TLS_EIS_URL + "\n";

    private static final String ECI_TLS_DIRECT_PROPERTIES =
        ECI_TLS_BASE_PROPERTIES +
        "com.talbero.eci.instances.tls1.directConnection=true\n";

    private static final String ECI_TLS_STOREANDFORWARD_PROPERTIES =
        ECI_TLS_BASE_PROPERTIES;

    /**
     * LITERAL makes "." match only a real dot rather than any character.
     */
    private static final Pattern DOT_PATTERN = Pattern.compile(".", Pattern.LITERAL);

    private static final String TLS_EIS_URL_AS_REGEX = DOT_PATTERN.matcher(TLS_EIS_URL).replaceAll(Matcher.quoteReplacement("\\."));
}
