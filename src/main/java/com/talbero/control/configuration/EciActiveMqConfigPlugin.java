package com.talbero.control.configuration;

import com.talbero.argo.business.integration.jms.IActiveMqConfigPlugin;
import com.talbero.control.eci.api.IEciConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the ActiveMQ networkConnector XML that forwards ECI traffic for store-and-forward TLS
 * and DTLS adapters.
 */
public class EciActiveMqConfigPlugin implements IActiveMqConfigPlugin
{
    /**
     * Uses the configuration returned by EciConfigurationHelper; the other constructor lets a test
     * pass its own configuration.
     */
    public EciActiveMqConfigPlugin()
    {
        this(EciConfigurationHelper.getEciConfiguration());
    }

    public EciActiveMqConfigPlugin(@NotNull IEciConfiguration inEciConfiguration)
    {
        _eciConfigurationAccessor = new EciConfigurationAccessor(inEciConfiguration);
    }

    /**
     * Creates xml fragment that consists of the networkConnector elements for all the enabled store-and-forward
     * tls/dtls eci adapters.
     * The fragment look like below,
     * <pre>
     * &lt;networkConnector name="n4-to-TLS-KALMAR-EIS" uri="static:(tcp://eis-host.example:61800?keepAlive=true&amp;amp;wireFormat.tightEncodingEnabled=false&amp;amp;wireFormat.cacheEnabled=false)?useExponentialBackOff=false"&gt;
     *     &lt;dynamicallyIncludedDestinations&gt;
     *         &lt;queue physicalName="TOS.IN"/&gt;
     *         &lt;queue physicalName="TOS.OUT"/&gt;
     *         &lt;topic physicalName="KALMAR.TELEMETRY.N4.OUT"/&gt;
     *   &lt;/dynamicallyIncludedDestinations&gt;
     * &lt;/networkConnector&gt;
     * </pre>
     */
    @NotNull
    @Override
    public String getNetworkConnectorsXmlFragment()
    {
        final StringBuilder sb = new StringBuilder();

        // Only enabled adapters are considered; if none qualify the result is an empty string, not
        // null.
        for (String eciAdapterId : _eciConfigurationAccessor.getEciConfiguration().getEnabledEciAdapterIds())
        {
            String adapterType = _eciConfigurationAccessor.getEciAdapterTypeForId(eciAdapterId);

            // only want to do this for store-and-forward, ie if it's direct-connect then nothin' doin' ...

            if ("tls".equals(adapterType) || "dtls".equals(adapterType))
            {
                String adapterDirectConnection = _eciConfigurationAccessor.getAdapterDirectConnect(eciAdapterId);

                // parseBoolean gives false for null or for anything other than "true" in any
                // letter case, so an adapter without a directConnect value is treated as
                // store-and-forward.
                if (!Boolean.parseBoolean(adapterDirectConnection))
                {
                    String adapterBrokerUrl = _eciConfigurationAccessor.getAdapterJmsBroker(eciAdapterId);

                    String directConnectorUri = String.format(ECSBROKER_CONNECTOR_URI_TEMPLATE, adapterBrokerUrl);

                    // The connector name is "n4-to-" plus the adapter id, e.g. "n4-to-tls1".
                    sb.append(String.format("<networkConnector name=\"n4-to-%s\" uri=\"%s\">\n", eciAdapterId, directConnectorUri));
                    sb.append("     <dynamicallyIncludedDestinations>\n");
                    sb.append("         <queue physicalName=\"TOS.IN\"/>\n");
                    sb.append("         <queue physicalName=\"TOS.OUT\"/>\n");
                    sb.append("         <topic physicalName=\"KALMAR.TELEMETRY.N4.OUT\"/>\n");
                    sb.append("    </dynamicallyIncludedDestinations>\n");
                    sb.append("</networkConnector>\n");
                }
            }
        }
        return sb.toString();
    }

    private final EciConfigurationAccessor _eciConfigurationAccessor;

    /**
     * The ampersands are written as &amp; because the URI is placed inside an XML attribute; once
     * the XML is parsed they read as plain &.
     */
    private static final String ECSBROKER_CONNECTOR_URI_TEMPLATE =
        "static:(%s?keepAlive=true" +
            "&amp;wireFormat.tightEncodingEnabled=false" +  // escaped &amp;
            "&amp;wireFormat.cacheEnabled=false)" + // escaped &amp;
            "?useExponentialBackOff=false";
}
